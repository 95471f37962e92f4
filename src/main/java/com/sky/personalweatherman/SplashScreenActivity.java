/*
 * Startup screen that decides where the app opens and gathers what the main screen needs. onCreate
 * sends the user to a no-connection screen or, on a first run, to the tutorial. Their results come
 * back through onActivityResult, which resumes at processScreen or getLocationDetails.
 * getLocationDetails reads the saved location settings and either uses the saved place at once or
 * asks for location permission and a live fix through getCurrentLocation. Both paths run
 * processEvents and getCurrentWeather against the shared weatherData cache and the static
 * currentLocation fields, then start MainActivity with a bundle under "imw.eventweather" and
 * finish.
 */
package com.sky.personalweatherman;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.time.LocalDate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class SplashScreenActivity extends AppCompatActivity implements Serializable {
    /**
     * Starts false for each new activity instance, so a fresh launch always goes through
     * checkLocationPermissions once before any location is read.
     */
    private boolean bLocationRequestGranted = false;
    /**
     * Filled by processEvents with one processed eventHandler per event; only the current-location
     * path passes it on to MainActivity, under "eventList".
     */
    private ArrayList<eventHandler> eventList;
    /**
     * Cached weather text keyed by location address, as read from the CSV store; getCurrentWeather
     * and processEvents look places up here before calling the weather API, and processEvents adds
     * fetched entries back.
     */
    private LinkedHashMap<String,String> weatherData;
    private Address myAddress;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Trace fireBaseTrace = null;
        // Times the whole of onCreate under "AppStartup"; it is stopped at the end of the method,
        // after any activity launch has been requested but before that activity runs.
        fireBaseTrace = FirebasePerformance.startTrace("AppStartup");
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        Locale locale = new Locale("en", "US");
        // Forcing en-US as the process default makes locale-dependent formatting and parsing later
        // in the app behave the same on every device.
        Locale.setDefault(locale);
        try {
            // Without a connection, NoConnection is opened with request code 100; a RESULT_OK
            // answer reaches onActivityResult, which calls processScreen directly and skips the
            // first-run and location steps.
            if (!CheckConnection.checkConnection(getApplicationContext())) {
                Intent intent = new Intent(SplashScreenActivity.this, NoConnection.class);
                startActivityForResult(intent, 100);
            } else {
                // runState 1 (stored version matches) and 2 (some other stored version) both go to
                // getLocationDetails; only 0, meaning no stored version, takes the first-run path.
                int runState = checkRunFirstTime();
                Log.i("Sky", "Version detection is " + String.valueOf(runState));
                if (runState == 0) {
                    LocalDate currentDate = LocalDate.now();
                    // The trial end is stored as LocalDate's ISO year-month-day text for tomorrow,
                    // and the purchase state is set to "trial".
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("SkyTrial", LocalDate.now().plusDays(1).toString()).apply();
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("Purchase_State", "trial").apply();


                    //Show tutorial
                    Intent tutoIntent = new Intent(SplashScreenActivity.this, TutorialActivity.class);
                    // Request code 200 makes onActivityResult continue with getLocationDetails
                    // once the tutorial returns RESULT_OK; any other result leaves the splash
                    // screen as it is.
                    startActivityForResult(tutoIntent, 200);
                } else {
                    getLocationDetails();
                }
            }
        } catch (Exception e) {
            // Any failure here is only logged, and the trace below is still stopped.
            e.printStackTrace();
        }
        fireBaseTrace.stop();
    }

    /**
     * Reads "SkyVersion" with default "0": returns 1 when it equals the build version string, 0
     * when the key is absent or holds "0", and 2 for any other value, e.g. a stored "2.8" gives 2.
     */
    private int checkRunFirstTime() {
        String versionFetch = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("SkyVersion", "0");
        Log.i("Sky", "Current version " + versionFetch + " Build version 2.90149");
        if ("2.90149".equals(versionFetch)) {
            return 1;
        }
        if (versionFetch.equals("0")) {
            return 0;
        }
        return 2;
    }

    private void getLocationDetails() {
        try {
            CSVhandler csvHandler = new CSVhandler(getApplicationContext());
            // A stale cache starts empty, so the place's and the events' weather is fetched.
            weatherData = csvHandler.readValidWeatherData();
            // These two settings are the pair written by getCurrentLocation's success path: the
            // type "current" and the details "address;lat;lng".
            String locationMode = csvHandler.readSettingsFile("DefaultLocationType");
            String locationDetails = csvHandler.readSettingsFile("DefaultLocationDetails");
            // When details were saved, splitting on ";" gives the address, latitude and longitude
            // at positions 0, 1 and 2.
            String[] locationTokens = locationDetails.split(";");
            Log.d("LocationSky", locationMode);
            // An empty location type counts as "current", so a device with no saved setting also
            // asks for a live fix.
            if (locationMode.equals("current") || locationMode.equals("")) {
                String locToken = Arrays.toString(locationTokens);
                Log.d("LocationSky", "Current - location tokens " + locToken + " length is " + String.valueOf(locToken.length()));

                // Arrays.toString of the tokens is "[]" exactly when nothing is saved: "" splits
                // to one empty token, which prints as "[]" of length 2, while "A;1;2" prints as
                // "[A, 1, 2]".
                if (locToken.length() == 2) {
                    // The loop runs at most twice: if permission is missing,
                    // checkLocationPermissions asks for it and the loop ends; if it is already
                    // granted, the flag is set and the second pass reads the location.
                    while (true) {
                        // bLocationRequestGranted is set only by checkLocationPermissions, and
                        // only when fine location is already granted. Otherwise the answer to the
                        // request goes on in onRequestPermissionsResult.
                        if (!bLocationRequestGranted) {
                            Log.d("LocationSky", "Waiting for permission");
                            if (!checkLocationPermissions()) break;
                        } else {
                            if (currentLocation.isLocationEnabled(getApplicationContext())) {
                                Log.d("LocationSky", "Permission granted");
                                getCurrentLocation();
                            } else {
                                // enableLocationDialog returns true in every case, so
                                // getCurrentLocation is requested even while the location-settings
                                // dialog is showing.
                                if (enableLocationDialog())
                                    getCurrentLocation();
                            }
                            break;
                        }
                    }
                } else {
                    // A location was saved earlier, so it can stand in when device location is
                    // switched off.
                    Log.d("LocationSky", "Current but location off");
                    while (true) {
                        if (!bLocationRequestGranted) {
                            Log.d("LocationSky", "Waiting for permission");
                            if (!checkLocationPermissions()) break;
                        } else {
                            if (currentLocation.isLocationEnabled(getApplicationContext())) {
                                Log.d("LocationSky", "Getting current location");

                            } else {
                                // With device location off, the saved place fills the shared
                                // currentLocation fields and processScreen opens MainActivity from
                                // it.
                                currentLocation.address = locationTokens[0];
                                currentLocation.lat = locationTokens[1];
                                currentLocation.lng = locationTokens[2];
                                Log.d("LocationSky", "using " + currentLocation.address);
                                processScreen();
                            }
                            getCurrentLocation();
                            break;
                        }
                    }
                }
            } else {
                // Any other type is treated as a fixed place: the saved tokens are used with no
                // permission or GPS step, and fewer than three tokens throws, which the catch
                // below logs.
                currentLocation.address = locationTokens[0];
                currentLocation.lat = locationTokens[1];
                currentLocation.lng = locationTokens[2];
                Log.d("CurrentLocation", currentLocation.address);
                processScreen();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses whatever currentLocation holds; unlike the getCurrentLocation path, it refills
     * eventList through processEvents but does not add it to the bundle.
     */
    private void processScreen() {
        try {
            //Do weather analysis
            processEvents();
            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
            // A Dynamic Link that opened the app is read by the tabs from MainActivity's intent.
            mainIntent.putExtras(getIntent());
            Bundle myBundle = new Bundle();
            Log.i("Sky", "Calling current weather process Screen");
            // An empty string here means no connection or an error while fetching the weather.
            String currentWeather = getCurrentWeather();
            Bundle extras = getIntent().getExtras();

            // Only four keys of the nested "sky.message" bundle are carried over, and AddEvent's
            // own value is replaced by the marker "Open".
            if (extras != null){
                Bundle bundle = (Bundle) extras.get("sky.message");
                if (bundle != null) {
                    Log.d("Bundle","Not Empty");
                    if (bundle.getSerializable("CurrentWeather") != null) {
                        myBundle.putSerializable("CurrentWeather", bundle.getSerializable("CurrentWeather"));
                        Log.d("CurrentWeather","Found");
                    }
                    if (bundle.getSerializable("AddEvent") != null) {
                        myBundle.putSerializable("AddEvent", "Open");
                        Log.d("AddEvent","Found");
                    }
                    if (bundle.getSerializable("event") != null) {
                        myBundle.putSerializable("event", bundle.getSerializable("event"));
                        Log.d("Event","Found");
                    }
                    if (bundle.getSerializable("specialevent") != null) {
                        myBundle.putSerializable("specialevent", bundle.getSerializable("specialevent"));
                    }

                }
            }
            // A top-level "open_pro" string extra of any value becomes the marker "pro" in the
            // bundle.
            if (getIntent().getStringExtra("open_pro") != null) {
                Log.i("Sky", "Splash received PRO");
                myBundle.putSerializable("open_pro", "pro");
            }
            myBundle.putSerializable("currentWeather", currentWeather);
            myBundle.putSerializable("startupLocation", currentLocation.address);
            // MainActivity reads all of this from the single "imw.eventweather" bundle, next to
            // the copied original extras.
            mainIntent.putExtra("imw.eventweather", myBundle);
            startActivityForResult(mainIntent, 100);
            // Calling finish() right after the launch removes the splash screen from the back
            // stack.
            finish();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the raw weather text for currentLocation.address, or "" when offline or on an error;
     * when offline a toast also tells the user.
     */
    private String getCurrentWeather(){
        try {
            new SyncResult();
            new weatherHandler();
            CSVhandler csvHandler = new CSVhandler(getApplicationContext());

            if (!CheckConnection.checkConnection(getApplicationContext())) {
                Toast.makeText(getApplicationContext(), "Internet connection not available",Toast.LENGTH_LONG).show();
                return "";
            }
            // A cached entry counts only if it is longer than 1000 characters; e.g. an
            // 800-character entry, or none at all, triggers MainActivity.getRawWeather for the
            // address.
            if (!weatherData.containsKey(currentLocation.address) || weatherData.get(currentLocation.address).length() <= 1000) {
                Log.d("Calling", "Current Weather API");
                return MainActivity.getRawWeather(getApplicationContext(), currentLocation.address,"");
            }
            //no API call
            Log.d("Sky", "Found Current Weather. Avoided API call");
            if (!weatherData.get(currentLocation.address).equals("internet_error")) {
                return weatherData.get(currentLocation.address);
            }
            Log.d("CurrentLocationWeather", "Invalid. calling again");
            new weatherUpdate(getApplicationContext()).processWeather();
            weatherData = csvHandler.readWeatherData();
            if (!weatherData.containsKey(currentLocation.address)) {
                return MainActivity.getRawWeather(getApplicationContext(), currentLocation.address,"");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Processes the events before returning, so a caller can hand eventList on filled. Each event
     * from the event file is matched to weatherData by its "Location". On a miss, weather is
     * fetched by "Lat"/"Lng" and the event is appended when that fetch completes, after the cached
     * ones.
     */
    public void processEvents(){
        // The anonymous Runnable is invoked with run(), so the loop runs synchronously on the
        // caller's thread; only the weather fetches for uncached events complete later.
        new Runnable() {
            @Override
            public void run() {
                try {
                    CSVhandler csvhandler = new CSVhandler(getApplicationContext());
                    final weatherHandler weatherHandler1 = new weatherHandler();
                    // A fresh list on each call, so events from an earlier call are dropped, while
                    // fetch callbacks still pending from that call add to the new list.
                    eventList = new ArrayList<>();
                    Log.d("Reading","event file");
                    List<LinkedHashMap<String,String>> eventDetailsList = csvhandler.readEventFile();

                    for (final LinkedHashMap<String, String> event : eventDetailsList) {
                        // The cache lookup uses the event's "Location" text, which must match the
                        // key under which the weather was stored.
                        if (weatherData.containsKey(event.get("Location"))) {
                            final String eventWeather = weatherData.get(event.get("Location"));
                            eventHandler eventObj = new eventHandler(SplashScreenActivity.this, getApplicationContext(), event, eventWeather);
                            eventObj.processEvent();
                            Log.d("processing","event done");

                            eventList.add(eventObj);
                        }else {
                            Log.d("calling", "weather");
                            weatherHandler1.processWeatherAPI(event.get("Lat"), event.get("Lng"), new weatherAsyncResponse() {
                                @Override
                                public void processFinish(String output) {
                                    // A failed fetch drops the event: it is neither cached nor
                                    // added to eventList.
                                    if (output.equals("internet_error")) {
                                        return;
                                    }
                                    Log.d("calling", "weather done");
                                    LinkedHashMap<String, String> temp = new LinkedHashMap<>();
                                    temp.put(event.get("Location"), output);
                                    // The result goes into the in-memory cache, so later lookups
                                    // in weatherData find it, and it is also written to the
                                    // weather file as a one-entry map.
                                    weatherData.put(event.get("Location"), output);
                                    csvhandler.writeWeatherData(csvhandler.weatherFile, temp, true);
                                    eventHandler eventObj = new eventHandler(SplashScreenActivity.this, getApplicationContext(), event, output);
                                    eventObj.processEvent();
                                    Log.d("processing","event done");
                                    eventList.add(eventObj);
                                }

                            });
                        }
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }.run();
    }
    /**
     * Requests fine location with request code 1 and returns false when it is missing, leaving the
     * rest to onRequestPermissionsResult; when it is already granted it sets
     * bLocationRequestGranted and returns true.
     */
    public boolean checkLocationPermissions(){

        if (ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.ACCESS_FINE_LOCATION},1);
            return false;
        }
        bLocationRequestGranted = true;
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {

            // An empty grantResults, as when the request is interrupted, does nothing and leaves
            // the splash screen open.
            if (grantResults.length >= 1){
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getCurrentLocation();
                }else {
                    // On denial the splash screen closes, and no other route into the app is
                    // taken.
                    Toast.makeText(SplashScreenActivity.this,"Location permissions denied", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }
    /**
     * Asks for one high-accuracy fix and, once it arrives, geocodes it, processes events and
     * weather, saves it as the default location and opens MainActivity.
     */
    public void getCurrentLocation(){
        LocationRequest locationRequest = new LocationRequest();

        // Updates come every 10000 ms and never faster than 3000 ms, but only the first result is
        // used because the callback unregisters itself.
        locationRequest.setInterval(10000);

        locationRequest.setFastestInterval(3000);

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Without fine or coarse permission, nothing happens and no screen is opened.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Log.d("Sky","Getting current location");
        LocationServices.getFusedLocationProviderClient(SplashScreenActivity.this)
                .requestLocationUpdates(locationRequest, new LocationCallback(){
                    @Override
                    public void onLocationResult(@NonNull LocationResult lr) {
                        super.onLocationResult(lr);

                        // Removing the callback first makes this a one-shot request, so further
                        // updates do not start MainActivity again.
                        LocationServices.getFusedLocationProviderClient(SplashScreenActivity.this)
                                .removeLocationUpdates(this);
                        if (lr != null && lr.getLocations().size() > 0) {
                            // The last location in the batch is the newest one, e.g. with three
                            // locations index 2 is used.
                            int latestlocationIndex = lr.getLocations().size() - 1;
                            double latitude = lr.getLocations().get(latestlocationIndex).getLatitude();
                            double longitude = lr.getLocations().get(latestlocationIndex).getLongitude();
                            Geocoder geocoder = new Geocoder(getApplicationContext());
                            List<Address> addresses = null;
                            try {
                                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                                if (addresses != null) {
                                    // The address becomes "Locality, CountryName"; an empty
                                    // address list makes get(0) throw, which is caught, and the
                                    // previous currentLocation.address is kept.
                                    currentLocation.address = addresses.get(0).getLocality() + ", " + addresses.get(0).getCountryName();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The coordinates are stored even when geocoding failed.
                            currentLocation.lat = String.valueOf(latitude);
                            currentLocation.lng = String.valueOf(longitude);

                            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            // MainActivity is launched from this last-known-location callback; its
                            // location is only logged, while the fix above supplies
                            // currentLocation. A null last location ends the flow with no screen
                            // opened.
                            LocationServices.getFusedLocationProviderClient(SplashScreenActivity.this).getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    if (location != null) {
                                        Log.d("Sky","Lat " + String.valueOf(location.getLatitude()));
                                        Log.d("Sky","Lng " + String.valueOf(location.getLongitude()));

                                        // The events are processed before eventList is put into
                                        // the bundle below; one whose weather must be fetched
                                        // joins the list only when that fetch completes.
                                        processEvents();
                                        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                                        mainIntent.putExtras(getIntent());
                                        Bundle myBundle = new Bundle();
                                        Bundle extras = getIntent().getExtras();
                                        if (extras != null){
                                            Bundle bundle = (Bundle) extras.get("sky.message");
                                            if (bundle != null) {
                                                if (bundle.getSerializable("CurrentWeather") !=null) {
                                                    myBundle.putSerializable("CurrentWeather", bundle.getSerializable("CurrentWeather"));
                                                    Log.d("Sky","Current weather found");
                                                }
                                                if (bundle.getSerializable("AddEvent") != null) {
                                                    myBundle.putSerializable("AddEvent", "Open");
                                                }
                                                if (bundle.getSerializable("event") !=null ) {
                                                    myBundle.putSerializable("event", bundle.getSerializable("event"));
                                                    Log.d("Event","Found");
                                                }
                                                if (bundle.getSerializable("specialevent") != null) {
                                                    Log.d("SpecialEvent","Received");
                                                    myBundle.putSerializable("specialevent", bundle.getSerializable("specialevent"));
                                                }
                                            }
                                        }else {
                                            Log.d("Sky","Bundle Empty");
                                        }

                                        Log.i("Sky", "Calling current weather");
                                        // getCurrentWeather runs here on the callback's thread and
                                        // may call the weather API for the new address.
                                        myBundle.putSerializable("currentWeather", getCurrentWeather());
                                        myBundle.putSerializable("eventList", eventList);
                                        myBundle.putSerializable("startupLocation", currentLocation.address);
                                        try {
                                            //Save last location
                                            CSVhandler csvHandler = new CSVhandler(getApplicationContext());
                                            csvHandler.writeSettingsFile("DefaultLocationType","current");
                                            // Saving "current" plus "address;lat;lng" lets the
                                            // next getLocationDetails skip the empty-details
                                            // branch and fall back to these tokens if device
                                            // location is off.
                                            csvHandler.writeSettingsFile("DefaultLocationDetails", currentLocation.address + ";" + currentLocation.lat + ";" + currentLocation.lng);
                                        }catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        mainIntent.putExtra("imw.eventweather", myBundle);
                                        // It is started with startActivity, so no result comes
                                        // back to onActivityResult, unlike processScreen's launch.
                                        startActivity(mainIntent);
                                        finish();
                                    }
                                }
                            });
                        }
                    }
                }, Looper.getMainLooper());
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 covers both NoConnection and processScreen's MainActivity launch, and code 200
        // is the tutorial; results other than RESULT_OK are ignored.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            processScreen();
        }
        else if (requestCode == 200 && resultCode ==RESULT_OK) {
            getLocationDetails();
        }
    }

    /**
     * AsyncTask that registers the same one-shot location request as getCurrentLocation and fills
     * currentLocation and my_Address from its callback.
     */
    public class loadCurrentLocation extends AsyncTask<String, Address, Address>{
        Address my_Address = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Address doInBackground(String... strings) {
            LocationRequest locationRequest = new LocationRequest();

            locationRequest.setInterval(10000);

            locationRequest.setFastestInterval(3000);

            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            LocationServices.getFusedLocationProviderClient(SplashScreenActivity.this)
                    .requestLocationUpdates(locationRequest, new LocationCallback() {
                        @Override
                        public void onLocationResult(@NonNull LocationResult lr) {
                            super.onLocationResult(lr);


                            LocationServices.getFusedLocationProviderClient(SplashScreenActivity.this)
                                    .removeLocationUpdates(this);
                            if (lr != null && lr.getLocations().size() > 0) {
                                int latestlocationIndex = lr.getLocations().size() - 1;
                                double latitude = lr.getLocations().get(latestlocationIndex).getLatitude();
                                double longitude = lr.getLocations().get(latestlocationIndex).getLongitude();
                                List<Address> addresses = null;
                                Geocoder geocoder = new Geocoder(getApplicationContext());
                                try {
                                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                                    if (addresses != null) {
                                        currentLocation.address = addresses.get(0).getLocality() + ", " + addresses.get(0).getCountryName();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                currentLocation.lat = String.valueOf(latitude);
                                currentLocation.lng = String.valueOf(longitude);
                                my_Address = addresses.get(0);
                            }
                        }
                    }, Looper.getMainLooper());

            return my_Address;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
        }
    }
    /**
     * Reads the device location switch through LocationManager on API 28 and later, and before
     * that through Settings.Secure.LOCATION_MODE, which defaults to off when unset.
     */
    private boolean enableLocationDialog(){
        boolean gps_enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            gps_enabled = lm.isLocationEnabled();
        }else {
            int checkGpsState = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            gps_enabled = checkGpsState != Settings.Secure.LOCATION_MODE_OFF;
        }
        Log.d("Check",String.valueOf(gps_enabled));
        if (!gps_enabled){
            // The dialog is shown without waiting for an answer, so the method goes on to return
            // true whatever the switch state.
            new AlertDialog.Builder(SplashScreenActivity.this)
                    .setTitle("Location is disabled")
                    .setMessage("Please enable your location so that we can get your current location weather")
                    .setPositiveButton("Open location settings",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int which) {
                                    // FLAG_ACTIVITY_NEW_TASK is needed because the settings screen
                                    // is started from the application context, not from the
                                    // activity.
                                    getApplicationContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                            })
                    .setNegativeButton("Exit",null)
                    .show();
        }
        return true;
    }
}
