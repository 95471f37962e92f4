/*
 * Lets the user choose a location either through the Places autocomplete overlay or from the
 * device's current position, and hands the choice back to the calling screen. Tapping the text
 * field opens autocomplete under request code 100. A returned place is labelled, saved to the
 * location file and sent back at once. The current-location button first asks for fine location
 * under request code 1 when needed. getCurrentLocation then takes one fix, fills address, lat, lng
 * and the text field, and saves it as the default in the settings file, after which the user
 * presses Confirm. Both paths copy address and coordinates into currentLocation's static fields.
 */
package com.sky.personalweatherman;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.textfield.TextInputEditText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class LocationActivity extends AppCompatActivity implements Serializable  {

    TextInputEditText txtOtherLocation;
    Button btnCurrentLocation, btnConfirm;
    ImageView btnDeleteLocation;

    ListView listLocations;

    CSVhandler csvHandler;
    /**
     * Filled only by the current-location path and read by the Confirm button; the autocomplete
     * path uses the place's own values instead.
     */
    String address, lat, lng;

    Place place;

    private ArrayList<LinkedHashMap<String,String>> locationList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the layout is inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        txtOtherLocation = (TextInputEditText) findViewById(R.id.txtOtherLocation);
        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnCurrentLocation = (Button) findViewById(R.id.btnCurrentLocation);

        // The field cannot take focus, so a tap goes to the click listener below instead of
        // opening the keyboard.
        txtOtherLocation.setFocusable(false);

        try {
            // A failure here is only printed. Later reads and writes of the location and settings
            // files all go through this handler.
            csvHandler = new CSVhandler(getApplicationContext());
        }catch (Exception e){
            e.printStackTrace();
        }

        // Places must be initialised before the autocomplete intent below is built.
        Places.initialize(getApplicationContext(), "YOUR_PLACES_API_KEY");

        txtOtherLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Set the fields to specify which types of place data to
                    // return after the user has made a selection.
                    List<Place.Field> fields = Arrays.asList(Place.Field.ADDRESS, Place.Field.LAT_LNG, Place.Field.NAME);

                    // Start the autocomplete intent.
                    Intent intent = new Autocomplete.IntentBuilder(
                            AutocompleteActivityMode.OVERLAY, fields)
                            .build(getApplicationContext());
                    // Code 100 is the one onActivityResult checks for a returned place.
                    startActivityForResult(intent, 100);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

        btnCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without fine location, request 1 asks for it and onRequestPermissionsResult
                // gets the fix once granted.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission
                        .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(LocationActivity.this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }else {
                    getCurrentLocation();
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Confirm goes ahead only when there is both a visible label and non-blank
                    // coordinates from a current-location fix.
                    if (txtOtherLocation.getText().toString().equals("") || (lat.equals("")||lng.equals(""))) {
                        Toast.makeText(getApplicationContext(), "Please select a location before confirming", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent();
                        // The Type extra is "current" here and "Other" on the autocomplete path,
                        // which lets the caller tell the two apart.
                        intent.putExtra("Type", "current");
                        intent.putExtra("Address",address );
                        intent.putExtra("Lat", lat);
                        intent.putExtra("Lng", lng);

                        // currentLocation's static fields get the same values as the result
                        // intent.
                        currentLocation.address=address;
                        currentLocation.lat=lat;
                        currentLocation.lng=lng;

                        // RESULT_OK plus finish delivers the intent to the screen that started
                        // this one.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled overlay matches neither branch and leaves the screen as it was.
        if (requestCode == 100 && resultCode == RESULT_OK){
            Toast.makeText(this, "Setting your location", Toast.LENGTH_LONG).show();
            Place place = Autocomplete.getPlaceFromIntent(data);
            this.place=place;
            LatLng latLng= place.getLatLng();
            // The geocoder only shapes the visible label, using locality, then sub-locality, then
            // country, or is the Places address when the geocoder fails or finds nothing. The intent
            // and currentLocation use the Places address and coordinates.
            Geocoder geocoder=new Geocoder(this, Locale.getDefault());

            try {
                try {
                    List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    Address locationAddress = addresses.get(0);
                    if (locationAddress.getLocality()!=null){
                        // When a locality is present the label reads locality, comma, country
                        // name, for example "Town, Country". The sub-locality branch is reached
                        // only when locality is null.
                        txtOtherLocation.setText(locationAddress.getLocality()+", "+locationAddress.getCountryName());
                    }else if (locationAddress.getSubLocality()!=null){
                        txtOtherLocation.setText(locationAddress.getSubLocality()+", "+ locationAddress.getCountryName());
                    }else {
                        txtOtherLocation.setText(locationAddress.getCountryName());
                    }
                } catch (Exception e){
                    txtOtherLocation.setText(place.getAddress());
                }
                weatherHandler handler = new weatherHandler();
                Intent intent = new Intent();
                intent.putExtra("Type", "Other");
                intent.putExtra("Address", place.getAddress());
                // Coordinates are passed as decimal strings from String.valueOf, the same string
                // form used on the current-location path.
                intent.putExtra("Lat", String.valueOf(latLng.latitude));
                intent.putExtra("Lng", String.valueOf(latLng.longitude));

                currentLocation.address=place.getAddress();
                currentLocation.lat= String.valueOf(latLng.latitude);
                currentLocation.lng= String.valueOf(latLng.longitude);

                // Adds the place to the saved location file unless it is already there.
                writeLocationToFile(place.getAddress());

                setResult(RESULT_OK, intent);
                // Unlike the current-location path, no Confirm press is needed here.
                finish();

            } catch (Exception e){
                e.printStackTrace();
            }
        } else if (resultCode == AutocompleteActivity.RESULT_ERROR){
            // This branch checks only the result code. It clears the label and place, so a later
            // Confirm press sees nothing selected.
            Status status = Autocomplete.getStatusFromIntent(data);
            Toast.makeText(getApplicationContext(), status.getStatusMessage(), Toast.LENGTH_LONG).show();
            txtOtherLocation.setText("");
            place=null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty results array, as when the request is interrupted, does nothing. A denial
        // closes the screen without setting a result.
        if (requestCode == 1) {
            if (grantResults.length >= 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getCurrentLocation();
                } else {
                    Toast.makeText(this, "Location permissions denied", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

        }
    }

    /**
     * Requests high-accuracy updates every 10 seconds, and no faster than every 3, with callbacks
     * on the main thread. The callback removes itself on its first result, so only one fix is
     * used.
     */
    public void getCurrentLocation() {
        LocationRequest locationRequest = new LocationRequest();
        Log.d("Location","Getting current");
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(3000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Checked again because the method is public and location updates need the permission;
        // without it, nothing happens beyond a log line.
        if (ActivityCompat.checkSelfPermission(
                getApplicationContext(), android.Manifest.permission
                        .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            Log.d("Location","No Permission to get Location");
            return;
        }

        Toast.makeText(this, "Getting your current location", Toast.LENGTH_LONG).show();

        LocationServices.getFusedLocationProviderClient(this)
                .requestLocationUpdates(locationRequest, new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        super.onLocationResult(locationResult);

                        // Only a single fix is needed
                        LocationServices.getFusedLocationProviderClient(LocationActivity.this)
                                .removeLocationUpdates(this);

                        if (locationResult != null && locationResult.getLocations().size() > 0){
                            // When a batch holds several fixes, the last one in the list is used.
                            int lastLocIndex = locationResult.getLocations().size() - 1;
                            lat=String.valueOf(locationResult.getLocations().get(lastLocIndex).getLatitude());
                            lng=String.valueOf(locationResult.getLocations().get(lastLocIndex).getLongitude());

                            Geocoder geocoder=new Geocoder(getApplicationContext());
                            List<Address> addrList = null;
                            try {
                                // A geocoder error or an empty result is only printed, leaving
                                // address unchanged.
                                addrList = geocoder.getFromLocation(Double.parseDouble(lat),Double.parseDouble(lng), 1);
                                if (addrList!=null){
                                    address = addrList.get(0).getLocality()+", "+addrList.get(0).getCountryName();
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }

                            // The location client needs a permission check before getLastLocation;
                            // either fine or coarse location is enough here.
                            if (ActivityCompat.checkSelfPermission(
                                    getApplicationContext(), android.Manifest.permission
                                            .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                    && ActivityCompat.checkSelfPermission(
                                    getApplicationContext(), android.Manifest.permission
                                            .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){

                                return;
                            }
                            // Settings are written only when a last location is available. The
                            // values stored are the address, lat and lng from the fix above, not
                            // this location object.
                            LocationServices.getFusedLocationProviderClient(LocationActivity.this)
                                    .getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    if (location != null){
                                        try {
                                            csvHandler.writeSettingsFile("DefaultLocationType", "current");
                                            // The details are joined with ';', for example "Town,
                                            // Country;12.5;-3.25".
                                            csvHandler.writeSettingsFile("DefaultLocationDetails", address + ";" + lat + ";" + lng);
                                            // Also adds the address to the saved location list.
                                            writeLocationToFile(address);

                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        // Filling the field lets the Confirm check pass.
                                        txtOtherLocation.setText(address);


                                    }

                                }
                            });
                        } else{
                            Log.d("Location","Current Location Error");
                        }
                    }
                }, Looper.getMainLooper());
    }

    /**
     * Resolves details for the address and adds it to the location file unless it is already
     * there. The callback output must have at least five ';'-separated parts: parts 1 and 2 are
     * stored, with part 3 as the time zone ID and part 4 as the country code.
     */
    private void writeLocationToFile(String address){
        try {
            weatherHandler handler = new weatherHandler();
            // The location details arrive later through processFinish, and the file is written
            // only then.
            handler.getLocationDetails(address, new weatherAsyncResponse() {
                @Override
                public void processFinish(String output) {
                    // For example, output "x;1.5;2.5;Area/City;CC" stores 1.5 and 2.5 with time
                    // zone "Area/City" and code "CC"; part 0 is not used.
                    String [] details = output.split(";");
                    String timezoneID = details [3];
                    String countryCode = details [4];

                    // The existence check runs when the callback fires, so an address already in
                    // the file is not stored twice.
                    if (
                        !csvHandler.doesLocationExist(address)
                    ){
                        csvHandler.writeLocationFile(address, details[1], details[2], timezoneID,
                                countryCode);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
