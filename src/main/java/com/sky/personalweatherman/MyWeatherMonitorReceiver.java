/*
 * Builds and posts the ongoing weather notification each time a broadcast arrives. onReceive
 * stores the Context, then getMyNotification reads the default location from settings, gets cached
 * or freshly fetched raw weather, derives a rounded temperature and icon, and takes a lower-cased
 * summary from the hourly forecast. getCurrentTemp must run before getWeatherAhead because it
 * fills currentHourlyWeather, which getWeatherAhead reuses instead of fetching again. Location and
 * weather land in static fields that the rest of the app can read. When location or weather is
 * missing the generic "Monitoring the Sky" text is posted, while an exception escaping to
 * onReceive is printed and nothing is posted.
 */
package com.sky.personalweatherman;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.LocationCallback;

import java.util.LinkedHashMap;

public class MyWeatherMonitorReceiver extends BroadcastReceiver{
    public MyWeatherMonitorReceiver() {
        Log.i("SkyService-Receiver","Weather monitor receiver constructor");

    }

    public static final String SKYSERVICE_WEATHER_MONITOR_ACTION = "com.sky.personalweatherman.SKY_WEATHER_MONITOR";
    public static final String MYSERVICE_ACTION = ".SKYSERVICE";
    private static final String CHANNEL_ID = "skyChannel";
    public static final int serviceWeatherMonitorID = 8652;
    public static boolean isServiceRunning =false;

    /**
     * Set at the start of each onReceive and used by every helper below, so none of them can run
     * before a broadcast has been received.
     */
    private Context context;

    /**
     * Static, so the last default location read by any instance stays visible to other classes;
     * getLocationDetails overwrites all three together.
     */
    public static String current_address;
    public static String current_lat;
    public static String current_lng;

    private LocationCallback myLocationCallback;
    /**
     * Address-keyed raw weather strings from the CSV cache, reloaded on every getWeatherData call.
     */
    private LinkedHashMap<String,String> weatherData;

    private String currentTemp ="";
    /**
     * Last forecast summary, written only on the Android O and later path.
     */
    private String sWeatherAhead = "";

    //Weather
    private hourlyWeather currentHourlyWeather;



    @Override
    public void onReceive(Context context, Intent intent) {
        // Every exception from building the notification, number parsing errors included, ends
        // here: it is printed and the broadcast finishes without posting anything.
        try {
            Log.i("SkyService-Receiver", "Receiver received " + context);
            this.context = context;

            loadNotificaiton();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Posts under the fixed id 1, so each broadcast replaces the previous weather notification
     * instead of adding another.
     */
    private void loadNotificaiton(){
        Notification notification = getMyNotification();

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(1, notification);
    }

    private Notification getMyNotification(){
        Intent openActivity = new Intent(context, SplashScreenActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openActivity, 0);

        // Without weather or location there is no temperature, and the plain text below is shown.
        String[] weatherData = getCurrentTemp();
        String cTemp = weatherData != null ? weatherData[0] : null;
        String icon = weatherData != null ? weatherData[1] : null;
        int notificationIcon;

        // getNotificationIcon is only called when an icon string exists; otherwise the cloud
        // drawable is used.
        notificationIcon = icon != null ? getNotificationIcon(icon) : R.drawable.cloud_not;

        Log.i("SkyService-Receiver", "Sending notification update");
        Notification notification;

        // On O and later the channel's importance, not the builder priority, decides how the
        // notification is shown, so IMPORTANCE_MIN is what keeps it quiet there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chan_ID = CHANNEL_ID;
            String chan_Name = "Sky Service";
            // Creating the channel on every build is harmless because registering an existing
            // channel id again does not change its importance.
            NotificationChannel notificationChannel = new NotificationChannel(chan_ID, chan_Name, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(notificationChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, chan_ID);

            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(notificationIcon);

            // currentHourlyWeather is normally already filled by getCurrentTemp above, so this
            // reads the same forecast without a second fetch.
            String desc = getWeatherAhead();
            sWeatherAhead = desc;

            if(cTemp != null && desc != null){
                // current_address was set by getLocationDetails during getCurrentTemp; only the
                // first element of formatAddress's result is shown, giving a title such as "22° in
                // <place>".
                builder.setContentTitle(cTemp + " in " + MainActivity.formatAddress(current_address)[0]);
                builder.setContentText("Expect " + sWeatherAhead + " weather soon");
            }
            else{
                builder.setContentTitle("Monitoring the Sky");
                builder.setContentText("Click for more details");
            }

            notification = builder.build();
        }
        else{
            // Before O there is no channel, so PRIORITY_MIN on the builder is what keeps the
            // notification low in the shade.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(notificationIcon)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_MIN);

            String desc = getWeatherAhead();

            if(cTemp != null && desc != null){
                builder.setContentTitle(cTemp + " in " + MainActivity.formatAddress(current_address)[0]);
                builder.setContentText("Expect " + desc + " weather ahead");
            }
            else{
                builder.setContentTitle("Monitoring the Sky");
                builder.setContentText("Click for more details");
            }
            notification = builder.build();
        }

        return notification;
    }

    /**
     * The icon string holds a mipmap resource id in decimal form; it is parsed and matched against
     * the mipmap ids to pick the matching notification drawable, with ic_icon for any id not
     * listed. A non-numeric string throws NumberFormatException, which reaches the catch in
     * onReceive.
     */
    private int getNotificationIcon(String iconName){
        switch (Integer.valueOf(iconName)) {
            case R.mipmap.sun:
                return R.drawable.sunny_not;

            case R.mipmap.snow:
                return R.drawable.snow_not;

            case R.mipmap.cloudy:
                return R.drawable.cloud_not;

            case R.mipmap.partly_cloud:
                return R.drawable.partly_cloud_not;

            case R.mipmap.rainy:
                return R.drawable.rainy_not;

            case R.mipmap.wind:
                return R.drawable.windy_not;

            case R.mipmap.fog:
                return R.drawable.fog_not;

            case R.mipmap.partly_cloudy_night:
                return R.drawable.night_cloud_not;

            case R.mipmap.moonlit:
                return R.drawable.night_clear_not;

            default:
                return R.drawable.ic_icon;
        }
    }

    /**
     * Reads DefaultLocationDetails as "address;lat;lng" and copies the parts into both
     * currentLocation and this class's statics; for "Town;1.5;2.5" current_address becomes "Town"
     * and current_lat "1.5". Fewer than three parts throws ArrayIndexOutOfBoundsException, which
     * is caught and gives false, so no weather is fetched. The location type is only logged.
     */
    private boolean getLocationDetails() {
        try {
            CSVhandler csVhandler = new CSVhandler(context);
            String type = csVhandler.readSettingsFile("DefaultLocationType");
            String details = csVhandler.readSettingsFile("DefaultLocationDetails");
            String[] dataStringsArray = details.split(";");
            currentLocation.address = dataStringsArray[0];
            currentLocation.lat = dataStringsArray[1];
            currentLocation.lng = dataStringsArray[2];

            current_address = dataStringsArray[0];
            current_lat = dataStringsArray[1];
            current_lng = dataStringsArray[2];

            Log.i("SkyService-Receiver","Location Type "+ type + " with " + current_address);
            return true;

        }
        catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when the location cannot be read, when getWeatherData returns null, or when
     * parsing throws; the empty string getWeatherData returns after its own exception passes the
     * null check and goes to the hourlyWeather constructor.
     */
    private hourlyWeather getCurrentWeather(){
        try {
            if(getLocationDetails()){
                String weatherString = getWeatherData();
                if(weatherString != null){
                    return new hourlyWeather(weatherString);
                }
                else{
                    Log.i("SkyService-Receiver","weather null");
                    return null;
                }
            }
            else{
                Log.i("SkyService-Receiver","location null");
                return null;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns {temperature with a degree sign, icon string}, or null without weather. The stored
     * temperature is rounded as is when the unit setting is "C", otherwise it is first passed
     * through convertCelsiusFarenheit; in C, "21.6" gives "22°". It also stores the parsed
     * forecast in currentHourlyWeather for getWeatherAhead.
     */
    private String[]  getCurrentTemp(){
        hourlyWeather weather;
        String[] wd = new String[2];

        weather = getCurrentWeather();
        currentHourlyWeather = weather;
        if(weather != null){
            String temp = weather.getCurrentTemperature();

            if(MainActivity.getUnits(context).equals("C")){
                temp = String.valueOf(Math.round(Double.parseDouble(temp)));//Temp in C
            }
            else{
                temp = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(weather.getCurrentTemperature()))));//Temp in F
            }

            Log.i("SkyService-Receiver","Current temp is "+ temp);

            wd[0] = temp+"°";
            wd[1] = currentHourlyWeather.getCurrentIcon();
            return wd;
        }
        else{
            Log.i("SkyService-Receiver","Error with current temp");
            return null;
        }
    }

    /**
     * Takes the "Summary" entry of hourly element 4 and lower-cases it for the "Expect ...
     * weather" text. If getCurrentTemp left no forecast it tries one more fetch, and returns null
     * only when that also fails.
     */
    private String getWeatherAhead(){
        if(currentHourlyWeather != null){
            int hourSeleced = 4;
            LinkedHashMap<String, String> weather = currentHourlyWeather.getHourlyWeatherElement(hourSeleced);
            Log.i("SkyService-Receiver","Summary is ok");
            return weather.get("Summary").toLowerCase();
        }
        else if((currentHourlyWeather = getCurrentWeather())!= null){
            int hourSeleced = 4;
            LinkedHashMap<String, String> weather = currentHourlyWeather.getHourlyWeatherElement(hourSeleced);
            Log.i("SkyService-Receiver","Summary is ok");
            return weather.get("Summary").toLowerCase();
        }
        else {
            Log.i("SkyService-Receiver","Weather ahead null");
            return  null;
        }
    }

    /**
     * Returns the raw weather string for current_address, null when offline, or "" when anything
     * throws; current_address must already be set by getLocationDetails. The connection is checked
     * before the cache, so without internet even cached data is not returned and a toast is shown
     * instead. A cache entry is used only if it is longer than 1000 characters; a shorter entry or
     * a missing address leads to a fresh MainActivity.getRawWeather call.
     */
    private String getWeatherData(){

        try {
            final SyncResult weatherResult = new SyncResult();
            weatherHandler wh = new weatherHandler();
            final CSVhandler csVhandler = new CSVhandler(context);
            weatherData = csVhandler.readValidWeatherData();
            if(!CheckConnection.checkConnection(context)){
                Toast.makeText(context, "Internet connection not available", Toast.LENGTH_LONG).show();
                return null;
            }

            if(weatherData.containsKey(current_address) && weatherData.get(current_address).length() > 1000) {
                Log.d("Found", "Current Weather. Avoided API call");

                if (weatherData.get(current_address).equals("internet_error")) {
                    Log.d("SkyService-Receiver", "Invalid. calling again");
                    final weatherUpdate wu = new weatherUpdate(context);
                    wu.processWeather();
                    weatherData = csVhandler.readWeatherData();
                    if (!weatherData.containsKey(current_address)) {
                        weatherResult.setResult(MainActivity.getRawWeather(context,current_address, ""));
                    }
                    weatherResult.setResult(weatherData.get(current_address));
                } else {
                    weatherResult.setResult(weatherData.get(current_address));

                }
            } else {

                Log.d("Calling", "Current Weather API");
                LinkedHashMap<String, String> weatherLocalData = new LinkedHashMap<>();
                weatherResult.setResult(MainActivity.getRawWeather(context,current_address, ""));

            }
            return weatherResult.getResult();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        return "";

    }

    /**
     * Does the same work as loadNotificaiton under the same id 1, so either call replaces the
     * notification the other posted.
     */
    private void sendNotificationUpdate(){
        Log.i("SkyService-Receiver","Sending notification");

        //SEND NOTIFICATION
        Notification notification = getMyNotification();

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(1, notification);
    }
}
