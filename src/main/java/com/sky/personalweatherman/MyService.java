/*
 * Runs as a long-lived foreground Android service that keeps a notification showing the current
 * temperature and upcoming weather for a saved location, arms repeating broadcast alarms, and can
 * track the device's position. On creation it reads the saved location type and details from the
 * settings file into static fields. It then fetches weather from the cache or the weather API,
 * posts the notification and arms an hourly and a five-hourly alarm. A receiver for the
 * location-type action turns fused location updates on or off; each fix is reverse-geocoded, saved
 * back to the settings file and broadcast with that same action. The static current_address,
 * current_lat and current_lng fields are the shared state that the weather lookup and the
 * notification text read, and the service schedules its own restart about a second after it is
 * destroyed or its task is removed.
 */
package com.sky.personalweatherman;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.Serializable;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Works both as a started service, since onStartCommand returns START_STICKY, and as a bound one
 * through LocalBinder, which hands the client this instance directly.
 */
public class MyService extends Service implements Serializable{

    public final static String MYSERVICE_ACTION = ".SKYSERVICE";

    /**
     * Created once per instance and returned from every onBind, so all clients bound to the same
     * instance share this binder.
     */
    IBinder mBinder = new LocalBinder();

    /**
     * Used in both directions: the receiver registered in onCreate listens for it, and the
     * location callback sends it with a LocationType extra of "current" after saving a new
     * position.
     */
    public static final String SKY_LOCATION_TYPE_UPDATE = "com.sky.personalweatherman.action.LOCATION_TYPE_UPDATE";
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregisterReceiver throws for a receiver that is not registered.
     */
    BroadcastReceiver mReceiver;

    /**
     * Refreshed by each getCurrentTemp call and read by getWeatherAhead straight afterwards, so
     * getMyNotification depends on that call order.
     */
    private hourlyWeather currentHourlyWeather;

    /**
     * Static, so it outlives a single instance within the process; setupService arms the
     * five-hourly alarm only while it is false, and onDestroy clears it so the next instance arms
     * the alarm again.
     */
    public static boolean isServiceRunning = false;
    public static final String SKYSERVICE_WEATHER_MONITOR_ACTION = "com.sky.personalweatherman.SKY_WEATHER_MONITOR";
    /**
     * Request code for the weather monitor PendingIntent; with the same code, the same receiver
     * intent and FLAG_UPDATE_CURRENT, each setupWeatherMonitor call replaces the earlier alarm
     * instead of adding a second one.
     */
    public static final int serviceWeatherMonitorID = 8652;

    /**
     * Serves as the notification channel ID; creating a channel again with an existing ID does not
     * reset the importance the user or the system already holds for it.
     */
    private static final String CHANNEL_ID = "Sky Weather Notification";
    public static final int JOB_ID = 1;

    /**
     * Maps an address to its raw weather response; getWeatherData loads it from the cache file,
     * and its API callbacks add new entries.
     */
    private LinkedHashMap<String, String> weatherData;


    /**
     * Read from the settings file by getDefaultLocation; onCreate calls equals on it, so it must
     * already hold a value by the time that check runs.
     */
    public static String default_location_type;
    /**
     * Set from the settings file in getDefaultLocation and from reverse geocoding in the location
     * callbacks; the address string is also the key into weatherData.
     */
    public static String current_address;
    public static String current_lat;
    public static String current_lng;

// ----- These variables are in case getting location by current position is needed

    private LocationCallback myLocationCallback;
    /**
     * Built in onCreate and reused by every requestLocationUpdates call, so it has to exist before
     * any update is requested.
     */
    private LocationRequest locationRequest;

//------

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("SkyService","onCreate");


//      need to have the notification showing
        currentHourlyWeather = getCurrentWeather();

        // getMyNotification loads location and weather again on its own. Notification ID 1 is also
        // used by the notify calls inside it, so those calls update this same foreground
        // notification instead of adding another.
        startForeground(1, getMyNotification());
        // setupService arms the five-hourly alarm only once per process, while setupWeatherMonitor
        // arms the hourly monitor again on every create, replacing the earlier one.
        setupService();
        setupWeatherMonitor();


        // Reacts only to the location-type action. It reloads the saved settings first so the
        // static fields match the file, then starts or stops fused updates. Any other lowercased
        // value only reloads the settings and rebuilds the notification.
        mReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                Log.i("SkyService","Receiver received");
                if (SKY_LOCATION_TYPE_UPDATE.equals(intent.getAction())){
                    String locationTypeExtra = intent.getStringExtra("LocationType");
                    // A broadcast without the LocationType extra is ignored entirely, and the
                    // settings are not reloaded.
                    if (locationTypeExtra == null){
                        return;
                    }
                    // Lowercasing lets values such as "Current" or "OTHER" match the branches
                    // below.
                    String updatedLocationType = locationTypeExtra.toLowerCase();
                    Log.i("SkyService","Location type changed to "+ updatedLocationType);
                    // Refreshes default_location_type and the current_* fields from the settings
                    // file before either branch runs.
                    getDefaultLocation();

                    if (updatedLocationType.equals("other")){
                        Log.i("SkyService","Stopping current location");

                        stopLocationUpdates();
                    }
                    else if (updatedLocationType.equals("current")){
                        Log.i("SkyService","Starting location monitor");

                        // The location callback sends this action with "current" after each fix,
                        // so this branch runs again on every fix; the fused client replaces an
                        // earlier request that was made with the same callback.
                        requestLocationUpdates();
                    }

                    // On Android O and later this also posts the rebuilt notification under ID 1;
                    // on older versions it only builds it.
                    getMyNotification();
                }
            }
        };

        //        set up intentReceiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SKY_LOCATION_TYPE_UPDATE);
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app, such as the one
        // the location callback sends.
        registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

//      ---- LOCATION COMPONENT ----


        myLocationCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult){
                super.onLocationResult(locationResult);
                Log.i("SkyService","Getting location update");
                if (locationResult != null && locationResult.getLocations().size() > 0){
                    // A LocationResult lists its locations from oldest to newest, so the last
                    // index is the newest fix; for example, a batch of three uses index 2.
                    int latestLocationIndex = locationResult.getLocations().size() - 1;
                    double updateLatitude = locationResult.getLocations().get(latestLocationIndex).getLatitude();
                    double updateLongitude = locationResult.getLocations().get(latestLocationIndex).getLongitude();

                    Geocoder geocoder = new Geocoder(getApplicationContext());
                    try{
                        // Asks for at most one address; getFromLocation is a blocking lookup that
                        // runs here on the main looper thread, the thread the callback is
                        // delivered on.
                        List<Address> addresses = geocoder.getFromLocation(updateLatitude,updateLongitude,1);
                        if (addresses!= null){
                            // The address text takes the form "locality, country", for example
                            // "Paris, France".
                            currentLocation.address = addresses.get(0).getLocality()+", "+addresses.get(0).getCountryName();
                            currentLocation.lat = String.valueOf(updateLatitude);
                            currentLocation.lng = String.valueOf(updateLongitude);

                            current_address = currentLocation.address;
                            current_lat = currentLocation.lat;
                            current_lng = currentLocation.lng;

                            Log.i("SkyService","Current location update success");
                            Log.i("SkyService","New address " + currentLocation.address );

                            CSVhandler csvHandler = new CSVhandler(getApplicationContext());
                            // Saved as two settings entries, with the details joined by ";" so
                            // getDefaultLocation can split them back; for example "Paris,
                            // France;48.85;2.35".
                            csvHandler.writeSettingsFile("DefaultLocationType", "current");
                            csvHandler.writeSettingsFile("DefaultLocationDetails",current_address+";"+current_lat+";"+ current_lng);


//                                set up broadcaster to let other parts of app know to reschedule alarm
                            Intent currentLocationIntent = new Intent(SKY_LOCATION_TYPE_UPDATE);
                            currentLocationIntent.putExtra("LocationType","current");
                            // This service's own receiver also gets this broadcast and, because
                            // the type is "current", reloads the file just written and requests
                            // updates again.
                            sendBroadcast(currentLocationIntent);


                        }
                        else {
                            Log.i("SkyService","Error with geocoder");
                        }
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }

                }
                else{
                    Log.i("SkyService","Error locationResult");
                    Log.i("SkyService","Context "+getApplicationContext());
                    return;
                }
            }
        };
        // Asks for fused updates about every 300000 ms, which is 5 minutes, at high accuracy; the
        // same request object serves every later request.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(300000); //interval is 5 mins
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


        // Relies on default_location_type having been read from the settings file earlier in
        // onCreate, through getCurrentWeather. Tracking starts here only when the saved type is
        // "current".
        if (default_location_type.equals("current")){
            requestLocationUpdates();
        }

    }

    /**
     * Arms a repeating RTC_WAKEUP alarm that fires MyWeatherMonitorReceiver every hour. The
     * Calendar only wraps the current time, so the first trigger is simply now plus 1000 ms. Since
     * API 19 a repeating alarm set this way is inexact, so the system may shift its delivery.
     */
    private void setupWeatherMonitor(){

//        check weather for current location
//        if there is a change in weather, throw notification

        AlarmManager monitor = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        Intent intents = new Intent(getApplicationContext(), MyWeatherMonitorReceiver.class);

        PendingIntent monitorIntent = PendingIntent.getBroadcast(getApplicationContext(),serviceWeatherMonitorID,intents,PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(System.currentTimeMillis());

        monitor.setRepeating(AlarmManager.RTC_WAKEUP,calendar1.getTimeInMillis()+1000,AlarmManager.INTERVAL_HOUR,monitorIntent);
    }

    /**
     * Arms the five-hourly alarm for alarmNotificationManagerReceiver, first firing one second
     * from now. The static flag keeps repeated start commands in the same process from setting the
     * alarm again and pushing its first trigger forward.
     */
    private void setupService() {

        Log.d("SkyService", "Starting");
        if (MyService.isServiceRunning == true){
            Log.i("SkyService","Already Running");
            return;
        }

        MyService.isServiceRunning = true;
        // Run alarmNotificationManagerReceiver every 5 hrs
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(getApplicationContext(), alarmNotificationManagerReceiver.class);
        // The request code comes from AlarmNotificationManager, so any code that builds a
        // PendingIntent with this code and this receiver refers to the same alarm.
        PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), AlarmNotificationManager.alarmNotificationManagerID, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // The interval is 5 × 3,600,000 = 18,000,000 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis()+1000, AlarmManager.INTERVAL_HOUR*5, pIntent);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        Log.i("SkyService", "Start command");
        // Calls startForeground again on every start request; because the ID is 1 each time, the
        // existing notification is updated rather than duplicated.
        startForeground(1, getMyNotification());

        setupService();

        //START_STICKY is used for services that are explicitly started and stopped as needed
        return START_STICKY;
    }

    /**
     * Clears the flag first so the next instance arms the alarm again, then detaches its
     * callbacks, and finally schedules a one-shot restart one second later on the elapsed-time
     * clock.
     */
    @Override
    public void onDestroy() {
        // code to execute when the service is shutting down
        isServiceRunning = false;
        // The location callback and the receiver would otherwise keep this destroyed instance.
        stopLocationUpdates();
        unregisterReceiver(mReceiver);

        Log.i("SkyService","destroyed");
        // Targets this same service class, and FLAG_ONE_SHOT lets the PendingIntent be used only
        // once.
        Intent restartIntent = new Intent(getApplicationContext(), this.getClass());
        restartIntent.setPackage(getPackageName());

        PendingIntent restartService = PendingIntent.getService(getApplicationContext(), 1, restartIntent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarm=(AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so if the device is asleep the restart waits
        // until it wakes.
        alarm.set(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime()+1000,restartService);
        super.onDestroy();

    }

    /**
     * Schedules the same one-second restart as onDestroy and onTaskRemoved. All three build
     * matching PendingIntents with request code 1, so setting the alarm again replaces a pending
     * restart rather than adding another.
     */
    private void restartService(){
        Intent restartIntent = new Intent(getApplicationContext(), this.getClass());

        restartIntent.setPackage(getPackageName());

        PendingIntent restartService = PendingIntent.getService(getApplicationContext(), 1, restartIntent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarm=(AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime()+1000,restartService);
    }

    /**
     * Runs when the app's task is removed from recents, and schedules the same one-second restart
     * as onDestroy.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent){

        // Restarting Service if it gets terminated.
        Log.i("SkyService","Task removed, now restarting");
        Intent restartIntent = new Intent(getApplicationContext(), this.getClass());
        restartIntent.setPackage(getPackageName());

        PendingIntent restartService = PendingIntent.getService(getApplicationContext(), 1, restartIntent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarm=(AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime()+1000,restartService);

        super.onTaskRemoved(rootIntent);
    }

//    After this the service is binded

    public class LocalBinder extends Binder {
        /**
         * Gives a client bound in the same process a direct reference to this service.
         */
        public MyService getServerInstance() {
            return MyService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Reloads location and weather through getCurrentTemp, then chooses one of four builds: with
     * or without weather data, on Android O and later or on older versions. On O and later it also
     * creates the channel and posts the notification under ID 1 itself; on older versions it only
     * returns the built notification. Any exception is logged and yields null.
     */
    private Notification getMyNotification(){
        try{

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashScreenActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            Log.i("SkyService","Notification with location "+current_address);

            // Holds the temperature with a degree sign and the icon resource ID as text; it is
            // null when there is no weather, or {"Sky", cloud drawable ID} if formatting failed.
            String[] currentTemperature = getCurrentTemp();
            Notification n;

//        Create the notification details
            if (currentTemperature != null){
                String temp = currentTemperature[0];
                // Maps the hourly weather icon to a small monochrome-style drawable for the status
                // bar.
                int notIcon = getNotificationIcon(currentTemperature[1]);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel uses minimum importance; on O and later the channel's importance
                    // governs, so the builder's PRIORITY_HIGH below does not raise it.
                    int importance = NotificationManager.IMPORTANCE_MIN;
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Sky Service", importance);
                    // VISIBILITY_PRIVATE keeps the notification's content hidden on a secure lock
                    // screen.
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(channel);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

                    builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setOnlyAlertOnce(true)
                            .setContentIntent(contentIntent)
                            .setSmallIcon(notIcon)
                    ;

                    // Must run after getCurrentTemp, because it reads the currentHourlyWeather
                    // that call just refreshed.
                    String diffWeather = getWeatherAhead();
                    Log.i("SkyService",temp+" "+diffWeather);
                    if (temp != null && diffWeather != null){
                        // The title reads like "18° in " followed by the first element that
                        // MainActivity.formatAddress returns for current_address.
                        builder.setContentTitle(temp + " in " + MainActivity.formatAddress(current_address)[0])
                                .setContentText("Expect " +diffWeather+" weather ahead");
                    }
                    else{
                        builder.setContentTitle("Monitoring the Sky")
                                .setContentText("at your service.");
                    }
                    // Add as notification
                    n = builder.build();
                    // Posting under ID 1, the ID given to startForeground, replaces the foreground
                    // notification in place, and setOnlyAlertOnce keeps later updates silent.
                    notificationManager.notify(1, n);

                } else {
                    // Before O the builder's own priority applies, so PRIORITY_MIN keeps the
                    // notification low; the title here leaves out the address.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                            .setOnlyAlertOnce(true)
                            .setSmallIcon(notIcon)
                            .setContentIntent(contentIntent)
                            .setPriority(NotificationCompat.PRIORITY_MIN); //set priority of notification

                    String diffWeather = getWeatherAhead();
                    if (temp != null && diffWeather != null){
                        builder.setContentTitle(temp + " outside")
                                .setContentText("Expect " +diffWeather+" weather ahead");
                    }
                    else{
                        builder.setContentTitle("Monitoring the Sky")
                                .setContentText("Click for more details");
                    }
                    n = builder.build();
                }

            }
            else{
                // With no weather data, the same channel setup is used with the plain cloud icon
                // and fixed text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_MIN;
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Sky Service", importance);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(channel);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

                    builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setOnlyAlertOnce(true)
                            .setContentIntent(contentIntent)
                            .setSmallIcon(R.drawable.cloud_not)
                    ;
                    builder.setContentTitle("Monitoring the Sky")
                            .setContentText("at your service.");

                    // Add as notification
                    n = builder.build();
                    notificationManager.notify(1, n);

                } else {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                            .setOnlyAlertOnce(true)
                            .setSmallIcon(R.drawable.cloud_not)
                            .setContentIntent(contentIntent)
                            .setPriority(NotificationCompat.PRIORITY_MIN); //set priority of notification

                    builder.setContentTitle("Monitoring the Sky")
                            .setContentText("Click for more details");
                    n = builder.build();
                }
            }


            return n;
        }
        catch (Exception e){
            e.printStackTrace();
            // Any failure while building the notification yields null to the caller.
            return null;
        }
    }

    /**
     * The argument is a mipmap resource ID written as decimal text, as getCurrentTemp stores it. A
     * non-numeric string makes Integer.valueOf throw, which getMyNotification's catch turns into
     * null. Any ID not listed falls to the app icon; the {"Sky", cloud drawable} fallback, for
     * example, carries a drawable ID and so reaches the default case.
     */
    private int getNotificationIcon(String currentIcon){

        switch (Integer.valueOf(currentIcon)){
            case R.mipmap.sun:{
                return R.drawable.sunny_not;
            }

            case R.mipmap.cloudy:{
                return R.drawable.cloud_not;
            }

            case R.mipmap.partly_cloud:{
                return R.drawable.partly_cloud_not;
            }

            case R.mipmap.fog:{
                return R.drawable.fog_not;

            }

            case R.mipmap.rainy:{
                return R.drawable.rainy_not;

            }

            case R.mipmap.wind:{
                return R.drawable.windy_not;

            }

            case R.mipmap.moonlit:{
                return R.drawable.night_clear_not;
            }

            case R.mipmap.partly_cloudy_night:{
                return R.drawable.night_cloud_not;
            }

            case R.mipmap.snow:{
                return R.drawable.snow_not;
            }
            default:{
                return R.drawable.ic_icon;
            }
        }
    }

    /**
     * Reads the location type and the "address;lat;lng" details into the static fields and returns
     * the address. For example, "Paris, France;48.85;2.35" gives address "Paris, France", lat
     * "48.85" and lng "2.35". If there is no details entry, or if reading or splitting fails, it
     * returns "other".
     */
    private String getDefaultLocation (){
        try{
            CSVhandler csvHandler = new CSVhandler(getApplicationContext());


            // The type is stored before the details are read, so it is updated even when the
            // details are missing.
            default_location_type = csvHandler.readSettingsFile("DefaultLocationType");

            String default_location_string = csvHandler.readSettingsFile("DefaultLocationDetails");
            if (default_location_string != null) {
                String[] locationDetails = default_location_string.split(";");
                default_location_string = locationDetails[0];
                current_address = default_location_string;
                current_lat = locationDetails[1];
                current_lng = locationDetails[2];
                return default_location_string;
            }

        }

        catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("SkyService","Error getting default location");
        return "other";
    }

    /**
     * Loads the location and then the raw weather string, and wraps the string in hourlyWeather
     * only if that has a first hourly element; otherwise it returns null.
     */
    private hourlyWeather getCurrentWeather(){

        if (getDefaultLocation() != null){

            String current_weather_string  = getWeatherData();

            if (current_weather_string != null){
                hourlyWeather hWeather = new hourlyWeather(current_weather_string);
                if (hWeather.getHourlyWeatherElement(0)!= null){
                    return hWeather;
                }
                else{
                    Log.i("Current","hWeather null");
                }
            }
            else{
                Log.i("Current","weather null");
            }

        }
        else {
            Log.i("Current","location null");
        }
        return null;
    }

    /**
     * Refreshes currentHourlyWeather, a side effect getMyNotification relies on, then formats the
     * temperature in the user's unit, rounded to whole degrees. The stored value is handled as
     * Celsius: in "C" it is rounded directly, so "17.6" becomes "18°"; otherwise it first goes
     * through MainActivity.convertCelsiusFarenheit.
     */
    private String[] getCurrentTemp(){

        try{
            String[] currentTemp = new String[2];
            currentHourlyWeather = getCurrentWeather();
            if (currentHourlyWeather != null){
                String temp = currentHourlyWeather.getCurrentTemperature();

                String unit = MainActivity.getUnits(this);

                String formattedTemp = unit.equals("C")? String.valueOf(Math.round(Double.parseDouble(temp))): String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(temp))));
                Log.i("SkyService-Receiver","Current temp is "+formattedTemp);

                // (char) 0x00B0 is the degree sign appended to the number.
                currentTemp[0] = formattedTemp+(char) 0x00B0;
                currentTemp[1] = currentHourlyWeather.getCurrentIcon();
            }
            else {
                Log.i("SkyService-Receiver","Error with current temp");

                return null;
            }
            return currentTemp;
        }
        catch (Exception e) {
            e.printStackTrace();
            // On any exception the title falls back to "Sky" and the icon to the cloud drawable
            // ID, which getNotificationIcon maps to its default.
            return new String[] {"Sky",String.valueOf(R.drawable.cloud_not)};
        }
    }

    /**
     * Reads the cached currentHourlyWeather without refreshing it, so it reflects the most recent
     * getCurrentTemp call.
     */
    private String getWeatherAhead(){
        if (currentHourlyWeather != null && currentHourlyWeather.getHourlyWeatherList().size() > 4){
            // Takes the summary of hourly element 4, the fifth entry, as the weather ahead. With
            // fewer entries there is none, and the notification falls back to its plain text.
            return currentHourlyWeather.getHourlyWeatherElement(4).get("Summary").toLowerCase();
        }
        else {
            return null;
        }

    }

    /**
     * Returns the raw weather response for current_address. It takes the still-valid cached entry
     * when one longer than 1000 characters exists; otherwise it calls the weather API, and the
     * callback's response is carried out through SyncResult to the return statement. When offline
     * or on any error it returns the empty string.
     */
    private String getWeatherData(){
        try{
            final SyncResult syncResult = new SyncResult();
            weatherHandler weatherAPIhandler = new weatherHandler();

//            Checking historical weather data is still valid
            final CSVhandler csvHandler = new CSVhandler(this.getApplicationContext());
            // Reloads the map on every call with the cache entries that the CSV handler still
            // counts as valid, keyed by address.
            this.weatherData = csvHandler.readValidWeatherData();

//            checking internet connection, if no connection exit
            if (!CheckConnection.checkConnection(getApplicationContext())){
                // The toast appears on each offline lookup, since every notification build runs
                // this check.
                Toast.makeText(getApplicationContext(), "Internet connection not available", Toast.LENGTH_LONG).show();
                return "";
            }

//            if current weather already computed from previously then use previous result
//            responses of 1000 characters or less are not reused
            if (this.weatherData.containsKey(current_address) && (this.weatherData.get(current_address)).length() > 1000){
                Log.d("Found", "Current Weather. Avoided API call");
                // When the cached text equals "internet_error", the cache is refreshed through
                // weatherUpdate and reread with readWeatherData. The API is called directly only
                // if the address is still missing after that.
                if (this.weatherData.get(current_address).equals("internet_error")){
                    Log.d("CurrentLocationWeather","Invalid. calling again");
                    weatherUpdate updateHandler = new weatherUpdate(this.getApplicationContext());
                    updateHandler.processWeather();
                    this.weatherData = csvHandler.readWeatherData();
                    if (!this.weatherData.containsKey(current_address)){
                        // The callback stores the response in the in-memory map, writes it to the
                        // weather file under the address key, and hands it to SyncResult for the
                        // return below.
                        weatherAPIhandler.processWeatherAPI(current_lat, current_lng, new weatherAsyncResponse() {

                            @Override
                            public void processFinish(String weather_response) {
                                weatherData.put(current_address,weather_response);
                                LinkedHashMap <String,String> returnedWeather = new LinkedHashMap<String,String>();
                                returnedWeather.put(current_address,weather_response);
                                csvHandler.writeWeatherData(csvHandler.weatherFile,returnedWeather, true);

                                syncResult.setResult(weather_response);

                            }
                        });
                        return syncResult.getResult();
                    }
                }
                // Returns the entry for the address, either from the first read or from the reread
                // map.
                return this.weatherData.get(current_address);
            }
            else{
                Log.d("Calling", "Current Weather API");
                // weatherElement holds only this address, so only the new response is written to
                // the file, while weatherData keeps the full map in memory.
                final LinkedHashMap<String, String> weatherElement = new LinkedHashMap<String, String>();

                weatherAPIhandler.processWeatherAPI(current_lat, current_lng, new weatherAsyncResponse() {

                    @Override
                    public void processFinish(String weather_response) {
                        weatherElement.put(current_address,weather_response);

                        weatherData.put(current_address,weather_response);
                        csvHandler.writeWeatherData(csvHandler.weatherFile, weatherElement, true);
                        syncResult.setResult(weather_response);

                    }
                });

                return syncResult.getResult();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Detaches myLocationCallback from the fused client. Errors are logged and swallowed, so
     * onDestroy goes on to unregister the receiver and schedule the restart.
     */
    private void stopLocationUpdates(){
        try {
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
            fusedLocationProviderClient.removeLocationUpdates(myLocationCallback);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Needs fine or coarse location permission and returns quietly without it. Updates arrive on
     * the main looper, so myLocationCallback runs on the main thread, and locationRequest must
     * already be built.
     */
    private void requestLocationUpdates(){
        try{

            Log.d("SkyService", "Getting location update");

            // Either permission is enough; it stops only when both are denied.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.i("SkyService","Permission issue");
                return;
            }

            Log.i("SkyService","requesting location updates");
            LocationServices.getFusedLocationProviderClient(getApplicationContext()).requestLocationUpdates(locationRequest,myLocationCallback, Looper.getMainLooper());
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Works as a one-shot form of the location callback: it takes the last known location,
     * reverse-geocodes it and saves it as the default; when no location is cached it falls back to
     * continuous updates.
     */
    private void getCurrentLocationDetails() {
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("SkyService","Location permission issue");
            return;
        }
        else{
            Log.i("SkyService","Getting last known location");

            // getLastLocation is called twice, once for the success listener and once for the
            // failure listener below; listeners added without an executor run on the main thread.
            LocationServices.getFusedLocationProviderClient(getApplicationContext()).getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // A null location means the fused provider has no cached fix yet.
                    if(location != null){

                        Log.d("SkyService","Last Known Lat "+ String.valueOf(location.getLatitude()));
                        Log.d("SkyService","Last Known Lng "+ String.valueOf(location.getLongitude()));
                        double updateLatitude = location.getLatitude();
                        double updateLongitude = location.getLongitude();

                        Geocoder geocoder = new Geocoder(getApplicationContext());
                        try {
                            List<Address> addresses = geocoder.getFromLocation(updateLatitude, updateLongitude, 1);
                            if (addresses != null) {
                                currentLocation.address = addresses.get(0).getLocality() + ", " + addresses.get(0).getCountryName();
                                currentLocation.lat = String.valueOf(updateLatitude);
                                currentLocation.lng = String.valueOf(updateLongitude);

                                current_address = currentLocation.address;
                                current_lat = currentLocation.lat;
                                current_lng = currentLocation.lng;
                                Log.i("SkyService","Address "+ currentLocation.address);

                            } else {
                                Log.i("SkyService","Error with geocoder");
                            }
//                            Handles writing the address to the config file

                            CSVhandler csvHandler = new CSVhandler(getApplicationContext());
                            // Uses the same "address;lat;lng" format that getDefaultLocation
                            // splits.
                            csvHandler.writeSettingsFile("DefaultLocationType", "current");
                            csvHandler.writeSettingsFile("DefaultLocationDetails",currentLocation.address+";"+currentLocation.lat+";"+ currentLocation.lng);

                            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                            Intent monitorIntent = new Intent(getApplicationContext(),MyWeatherMonitorReceiver.class);
                            PendingIntent pMonitorIntent = PendingIntent.getBroadcast(getApplicationContext(), serviceWeatherMonitorID, monitorIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    else {
                        Log.i("SkyService","Failed to get last location");
                        Log.i("SkyService","Calling location update");
                        // With no cached fix, continuous updates take over, and myLocationCallback
                        // saves the first fix that arrives.
                        requestLocationUpdates();
                    }
                }
            });
            // The failure listener only logs, so nothing is saved when the lookup fails.
            LocationServices.getFusedLocationProviderClient(getApplicationContext()).getLastLocation().addOnFailureListener( new OnFailureListener() {
                @Override
                public void onFailure (Exception e){
                    Log.i("SkyService","Failed ");
                    e.printStackTrace();
                }
            });

        }
    }

}
