/*
 * Runs the first-launch tutorial: a six-page ViewPager with a row of indicator dots, a skip
 * button, location setup and Play Billing purchase handling. The user cannot swipe past the first
 * page until bMoveForward is true. That happens when the settings file already holds a
 * DefaultLocationType, when a location picker returns with request code 200, or when location
 * permission (request code 1) is granted. A granted permission starts a one-shot fused location
 * request, reverse-geocodes the fix, saves it through CSVhandler and then looks up coordinates,
 * time zone and country code via weatherHandler. The location data is shared through the
 * csvHandler field, the lat/lng fields and the currentLocation fields.
 */
package com.sky.personalweatherman;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.LinkedHashMap;
import java.util.List;

public class TutorialActivity extends AppCompatActivity {

    ViewPager viewPager;
    LinearLayout layoutPagerDots;
    private ImageView[] ivArrayDotsPager;
    TutorialAdaptor tutorialAdaptor;
    /**
     * Gate for leaving the first page; onPageScrolled reads it, and only code paths that confirm a
     * location set it, always to true.
     */
    boolean bMoveForward = false;
    TextView btnSkipTour;
    ImageView btnClose;
    Button btnGoPro;
    CSVhandler csvHandler;
    /**
     * Coordinates from the latest fused location fix, kept as strings so the nested
     * getLastLocation callback can read them after onLocationResult returns.
     */
    String lat, lng;
    /**
     * Set only by onActivityResult and returned by getSavedLocation; null until a picker result
     * arrives.
     */
    String savedLocation;
    BillingClient billingClient;

    /**
     * An OK response with a non-null list sends each purchase to handlePurchase; cancellations and
     * all other codes are only logged.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
                for(Purchase purchase: purchases) {
                    handlePurchase(purchase);
                }
            } else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
                Log.i("Nudge", "User cancelled purchase");
            } else {
                //Handle any other error codes.
                Log.i("Nudge", "User did not completed purchase");
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        viewPager = findViewById(R.id.view_pager);
        layoutPagerDots = findViewById(R.id.pager_dots);
        btnSkipTour = findViewById(R.id.btnSkipTour);

        // If construction fails, csvHandler stays null; the later writes in getCurrentLocation sit
        // inside try blocks, so the resulting exception is caught and printed.
        try {
            csvHandler = new CSVhandler(getApplicationContext());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        tutorialAdaptor = new TutorialAdaptor(getApplicationContext(), this, viewPager);

        // Must run before the next line, which indexes the dot array that this call creates.
        setupPagerIndidcatorDots();
        ivArrayDotsPager[0].setImageResource(R.drawable.selected_dot);

        viewPager.setAdapter(tutorialAdaptor);

        try {
            CSVhandler csVhandler = new CSVhandler(getApplicationContext());

            // A non-empty DefaultLocationType means a location was set up on an earlier run, so
            // the user may move on or skip straight away.
            if(!csVhandler.readSettingsFile("DefaultLocationType").equals("")){
                //they have a default location so show the skip button
                btnSkipTour.setVisibility(View.VISIBLE);
                bMoveForward = true;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Once the first page is dragged more than halfway (positionOffset > 0.5 at
                // position 0), the pager jumps to page 1 if the gate is open. Otherwise it
                // animates back. For example, position 0 with offset 0.6 and bMoveForward false
                // calls setCurrentItem(0, true).
                if(positionOffset > 0.5 && position == 0) {
                    if (bMoveForward) {
                        viewPager.setCurrentItem(1);

                    } else {
                        Log.i("Permission", "Issue");
                        viewPager.setCurrentItem(position, true);
                    }
                }else if(position == 1 && bMoveForward){
                    btnSkipTour.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Every dot is reset and then the selected one is marked. The array has six
                // entries, so the adapter must not offer more than six pages or the index would be
                // out of range.
                for (int i = 0; i < ivArrayDotsPager.length; i++) {
                    ivArrayDotsPager[i].setImageResource(R.drawable.unselected_dot);
                }
                ivArrayDotsPager[position].setImageResource(R.drawable.selected_dot);}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        btnSkipTour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK tells the launching activity that the tutorial finished normally.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The check is repeated on each resume so a location saved elsewhere while this screen was
        // hidden opens the gate. It never closes the gate again.
        try {
            CSVhandler csVhandler = new CSVhandler(getApplicationContext());

            if(!csVhandler.readSettingsFile("DefaultLocationType").equals("")){
                //they have a default location so show the skip button
                btnSkipTour.setVisibility(View.VISIBLE);
                bMoveForward = true;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setupPagerIndidcatorDots() {
        // Fixed count of six dots, matching the index range used by onPageSelected.
        ivArrayDotsPager = new ImageView[6];

        for (int i = 0; i < ivArrayDotsPager.length; i++) {

            ivArrayDotsPager[i] = new ImageView(this);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so the 5-pixel gap between dots is not scaled for screen
            // density.
            params.setMargins(5, 0, 5, 0);

            ivArrayDotsPager[i].setLayoutParams(params);

            ivArrayDotsPager[i].setImageResource(R.drawable.unselected_dot);
            ivArrayDotsPager[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clicking a dot only sets its alpha to 1; it does not change the page.
                    v.setAlpha(1);

                }
            });

            layoutPagerDots.addView(ivArrayDotsPager[i]);
            // Called inside the loop so the dot row stays drawn above the pager after each dot is
            // added.
            layoutPagerDots.bringToFront();
        }
    }

    public boolean checkLocationPermissionsOnly() {

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

        }

        return false;
    }

    /**
     * Public so other code holding this activity can end the tutorial the same way the skip button
     * does.
     */
    public void closeTutorial() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Only the first SKU in the list is offered. An empty list makes get(0) throw; that exception
     * is caught here and only printed.
     */
    private void launchPurchaseFlow(List<SkuDetails> skuDetailsList) {

        try {
            //Select the first item from the list
            SkuDetails skuDetails = skuDetailsList.get(0);
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            BillingResult responseCode = billingClient.launchBillingFlow(this, purchaseParams);
            // 0 is BillingResponseCode.OK. Any other code is turned into an exception so that it
            // reaches the same catch block and is logged.
            if (responseCode.getResponseCode() == 0) {
                Log.i("Nudge", "Purchase screen success");
            } else {
                throw new Exception("Error launching purchase screen");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The listener below runs only after Play answers the acknowledgement. The premium flag is
     * written to default SharedPreferences only when that answer is OK.
     */
    private void handlePurchase(Purchase mPurchase) {
        new SQLGooglePlayTokenHandler(getApplicationContext());
        AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.i("Nudge", "Purchase acknowledgement failed");
                    return;
                }
                Log.i("Nudge", "Purchase successful!");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                // apply() writes asynchronously, so an immediate read elsewhere may briefly still
                // see the old value.
                editor.putString("Purchase_State", "premium").apply();
            }
        };

        // Only completed, not-yet-acknowledged purchases are acknowledged. Pending or already
        // acknowledged ones pass through with no change.
        if (mPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !mPurchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(mPurchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, mAcknowledgePurchaseResponseListener);

        }

    }

    //handler for when a location change has been returned
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 200 is handled only with RESULT_OK. Of the returned types, only "current"
        // and "Other" are stored; any other type is ignored.
        if (requestCode == 200 && resultCode == RESULT_OK) {

            try {
                // A missing extra makes get(...) return null, and toString() then throws; the
                // catch below absorbs it and leaves the settings unchanged.
                String strType = data.getExtras().get("Type").toString();

                if (strType.equals("current") || strType.equals("Other")) {

                    //Updating the location the user has selected to check weather
                    String strCity = data.getExtras().get("Address").toString();
                    savedLocation = strCity; //city to store for later
                    String strLat = data.getExtras().get("Lat").toString();
                    String strLng = data.getExtras().get("Lng").toString();

                    currentLocation.address = strCity;
                    currentLocation.lat = strLat;
                    currentLocation.lng = strLng;

                    CSVhandler csVhandler = new CSVhandler(getApplicationContext());
                    csVhandler.writeSettingsFile("DefaultLocationType", strType);
                    // Details are stored as address;lat;lng, for example "Springfield,
                    // US;39.8;-89.6". An address that itself contains ';' would shift the fields
                    // for anything that splits on it.
                    csVhandler.writeSettingsFile("DefaultLocationDetails", strCity + ";" + strLat + ";" + strLng);
                    // The gate is opened before the page change so onPageScrolled does not animate
                    // the pager back to the first page.
                    bMoveForward = true;
                    viewPager.setCurrentItem(1, true);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    //receiving location permission result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 is handled, and only the first grant result is examined. An empty
        // array means the dialog was dismissed, and nothing happens.
        if(requestCode == 1) {

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length >= 1) {

                // permission was granted,
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.i("Permission", "Granted");
                    // Set before setCurrentItem for the same reason as in onActivityResult:
                    // otherwise the scroll listener would snap back to page 0.
                    bMoveForward = true;
                    getCurrentLocation();
                    viewPager.setCurrentItem(1, true);


                }
                // permission denied
                else {

                    // On denial the gate stays closed, so the user stays on the first page until
                    // permission is granted another way.
                    Toast.makeText(this, "Oops, we need your location to setup", Toast.LENGTH_LONG).show();

                }
            }
        }

    }



    public void getCurrentLocation() {
        LocationRequest mLocationRequest = new LocationRequest();

        Log.d("Location", "Getting current");

        // Requests a high-accuracy fix every 10 seconds, or as often as every 3 seconds. Because
        // the callback removes itself on its first result, only one fix is used in practice.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(3000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Without fine location permission the method returns silently; no request is made and no
        // toast is shown.
        if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("Location", "No Permission to get Location");
            return;
        }
        Toast.makeText(this, "Getting your current location", Toast.LENGTH_LONG).show();
        LocationServices.getFusedLocationProviderClient(TutorialActivity.this).requestLocationUpdates(mLocationRequest, new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        super.onLocationResult(locationResult);
                        // Removing the callback before doing any work makes this a one-shot
                        // request, even if later steps throw.
                        LocationServices.getFusedLocationProviderClient(TutorialActivity.this).removeLocationUpdates(this);

                        if (locationResult != null && locationResult.getLocations().size() > 0) {

                            // The last entry in the result's list is taken as the most recent fix.
                            int latestLocationIndex = locationResult.getLocations().size() - 1;
                            lat = String.valueOf(locationResult.getLocations().get(latestLocationIndex).getLatitude());
                            lng = String.valueOf(locationResult.getLocations().get(latestLocationIndex).getLongitude());

                            //retrieve address now

                            Geocoder geocoder = new Geocoder(TutorialActivity.this.getApplicationContext());

                            //set an initial address while we wait

                            try {
                                // Asks for at most one address. An empty list makes get(0) throw,
                                // and an I/O failure also throws; both are caught, and
                                // currentLocation.address then keeps its previous value.
                                List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(lat), Double.parseDouble(lng), 1);

                                if (addresses != null) {
                                    // Address is stored as "locality, country name"; either part
                                    // can be the text "null" if the geocoder omits it.
                                    currentLocation.address = addresses.get(0).getLocality() + ", " + addresses.get(0).getCountryName();
                                    Log.i("Sky", "I got your address first as " + currentLocation.address);
                                }
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }


                            // The permission is re-checked because getLastLocation requires it;
                            // the method returns if neither fine nor coarse location is granted.
                            if (ActivityCompat.checkSelfPermission(TutorialActivity.this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(TutorialActivity.this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }

                            // The returned Location is used only as a non-null signal. The saved
                            // coordinates are the lat/lng from the update above, not this
                            // location's values.
                            LocationServices.getFusedLocationProviderClient(TutorialActivity.this).getLastLocation().addOnSuccessListener(new OnSuccessListener<android.location.Location>() {
                                @Override
                                public void onSuccess(android.location.Location location) {
                                    if (location != null) {

                                        try {
                                            csvHandler.writeSettingsFile("DefaultLocationType", "current");
                                            // Same address;lat;lng layout as written in
                                            // onActivityResult, with "current" as the type.
                                            csvHandler.writeSettingsFile("DefaultLocationDetails", currentLocation.address + ";" + lat + ";" + lng);
                                            writeLocationToFile(currentLocation.address);

                                        }
                                        catch (Exception e){
                                            e.printStackTrace();
                                        }

                                        // The shared coordinates are updated only when
                                        // getLastLocation returned a location, after the settings
                                        // write was attempted.
                                        currentLocation.lat = lat;
                                        currentLocation.lng = lng;

                                        Log.i("Sky", "I got your address as " + currentLocation.address);

                                    }
                                }
                            });

                        } else {
                            Log.d("Location", "Current Location Error");
                        }
                    }
                },
                Looper.getMainLooper());


    }

    private void writeLocationToFile(String strAddress){

        //get location details as our outside source

        try {
            // The weatherHandler lookup is keyed by currentLocation.address rather than by the
            // strAddress argument.
            new weatherHandler().getLocationDetails(currentLocation.address, new weatherAsyncResponse() {
                @Override
                public void processFinish(String output) {
                    // The reply must have at least five ';'-separated fields: index 1 latitude, 2
                    // longitude, 3 time zone, 4 country code; index 0 is not read. For example,
                    // "X;51.5;-0.12;Europe/London;GB" gives cityLat "51.5" and countryCode "GB".
                    String[] split = output.split(";");
                    String strAddress = currentLocation.address;
                    String cityLat = split[1];
                    String cityLng = split[2];
                    String timeZone = split[3];
                    String countryCode = split[4];

                    csvHandler.writeLocationFile(currentLocation.address, cityLat, cityLng, timeZone, countryCode);

                    // An address already stored is not written again; its saved details are
                    // fetched and logged instead.
                    if(!csvHandler.doesLocationExist(strAddress)){
                        csvHandler.writeLocationFile(strAddress, split[1],split[2],timeZone,countryCode);
                    } else {
                        //we have found a match so output the details
                        Log.i("Sky", "found " + strAddress + " now getting details");

                        // The map is read by the keys "Address" and "Lat"; those keys must match
                        // what CSVhandler stores.
                        LinkedHashMap<String,String> foundLocationDetails = csvHandler.getLocationDetails(strAddress);

                        Log.i("Sky","Address");
                        Log.i("Sky", foundLocationDetails.get("Address"));
                        Log.i("Sky","Lat");
                        Log.i("Sky", foundLocationDetails.get("Lat"));

                    }
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the city text from the last picker result handled in onActivityResult, or null if
     * none has arrived.
     */
    public String getSavedLocation(){
        return savedLocation;
    }



}
