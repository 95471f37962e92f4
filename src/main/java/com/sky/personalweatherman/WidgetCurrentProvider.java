/*
 * Drives a home-screen widget that shows the current weather and a three-day outlook for the saved
 * place, and opens the splash screen with a current-weather event when it is tapped. onUpdate
 * reads cached forecasts from CSV. getCurrentWeather then picks or fetches the raw JSON for the
 * saved place. getCurrentWeatherEventHours wraps that JSON into an event running from the current
 * hour to 23:00, and the parsed figures fill the RemoteViews. Fields carry state between these
 * calls, so context and weatherData must be set before getCurrentWeather, which must run before
 * getCurrentWeatherEventHours because it sets address, lat and lng.
 */
package com.sky.personalweatherman;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

public class WidgetCurrentProvider extends AppWidgetProvider {
    /**
     * Set by onReceive and onUpdate before any helper runs, because getCurrentWeather and
     * getCurrentWeatherEventHours read it for toasts, CSV access and connection checks.
     */
    private Context context;
    /**
     * today_raw_weather holds the forecast JSON for the saved place. getCurrentWeather fills lat,
     * lng and address from the saved settings, and they are copied into the event built by
     * getCurrentWeatherEventHours.
     */
    private String today_raw_weather, lat, lng, address;
    private CSVhandler csvHandler;
    private eventHandler currentEvent;
    private specialEventConditions specialConditions;
    /**
     * Holds the last parsed hourly forecast, which getWeatherAhead reads.
     */
    private hourlyWeather hourlyWeatherList;
    private AlarmNotificationManager alarmNotificationManager;
    /**
     * Maps each place name to its stored forecast text read from CSV; getCurrentWeather looks the
     * saved place up in it, so it has to be loaded first.
     */
    private LinkedHashMap<String,String> weatherData;
    /**
     * Action of the broadcast sent by the refresh buttons; its intent carries the widget ids under
     * EXTRA_APPWIDGET_IDS.
     */
    public static final String REFRESH_ACTION = "com.sky.personalweatherman.REFRESH_ACTION";
    public static final String EXTRA_ITEM = "com.sky.personalweatherman.stackwidget.EXTRA_ITEM";
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Action of the broadcast sent when the current-weather area is tapped.
     */
    private static final String ACTION_CLICK = "ACTION_CLICK";

    /**
     * Handles the two custom broadcasts after the base class has dispatched the standard widget
     * ones; a single intent matches at most one of the two action checks.
     */
    @Override
    public void onReceive(Context context, Intent intent){
        super.onReceive(context, intent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Sets the process-wide default locale to US English, so later default-locale formatting
        // and parsing in this process follow it.
        Locale.setDefault(new Locale("en", "US"));

        if (intent.getAction().equals(REFRESH_ACTION)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    // onUpdate redraws every instance of this provider, not only the ids passed
                    // here, because it loops over getAppWidgetIds.
                    this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);

                    Toast.makeText(context, "Sky has been updated",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        if (intent.getAction().equals(ACTION_CLICK)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            int viewIndex = intent.getIntExtra(EXTRA_ITEM, 0);

            try {
                // The helpers read the context field, so it is stored before they are called.
                this.context = context;
                CSVhandler csvHandler = new CSVhandler(context);

                mFirebaseAnalytics.logEvent("WidgetCurrentClick", new Bundle());

                // weatherData must be loaded before getCurrentWeather, which looks the saved place
                // up in it.
                weatherData = csvHandler.readValidWeatherData();
                today_raw_weather = getCurrentWeather();

                // getCurrentWeather returns "" when offline, which passes this check.
                // getCurrentWeatherEventHours then sees the same missing connection and returns
                // null, and the exception below ends the tap handling.
                if(today_raw_weather != null) {
                    currentEvent = getCurrentWeatherEventHours();
                    if(currentEvent == null){
                        Log.d("WidgetError", "Today is empty");
                        throw new Exception("currentEvent is empty");
                    }

                    // The event goes into a bundle under "CurrentWeather", and the bundle goes
                    // under "sky.message"; putSerializable requires eventHandler to be
                    // Serializable.
                    Intent openSplash = new Intent(context, SplashScreenActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("CurrentWeather",currentEvent);
                    openSplash.putExtra("sky.message", bundle);
                    // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK.
                    openSplash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The intent's own URI, extras included, becomes its data, so intents with
                    // different extras compare unequal.
                    openSplash.setData(Uri.parse(openSplash.toUri(Intent.URI_INTENT_SCHEME)));

                    context.startActivity(openSplash);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the views of every placed instance of this provider. A failure while reading the
     * weather skips only that widget. An exception in the drawing code after that inner try
     * reaches the outer catch and ends the loop, leaving later widgets unchanged.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            // There may be multiple widgets active, so update all of them
            super.onUpdate(context, appWidgetManager, appWidgetIds);

            ComponentName thisWidget = new ComponentName(context, WidgetCurrentProvider.class);

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            this.context = context;

            specialConditions = new specialEventConditions();
            specialConditions.setContext(context);

            // Created once per update and reused for every widget in the loop below.
            alarmNotificationManager = new AlarmNotificationManager(context);

            // The loop covers all placed instances, whatever appWidgetIds holds.
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            for (int appWidgetId : allWidgetIds) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_current);

                Intent intent = new Intent(context, WidgetCurrentProvider.class);
                intent.setAction(ACTION_CLICK);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                // Intents that differ only in extras match the same PendingIntent, and putting the
                // intent's own URI in its data keeps this click intent distinct. The refresh
                // intent below has its own action, so both can share request code 0.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

                // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and replaces its
                // extras with these.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                remoteViews.setOnClickPendingIntent(R.id.idCurrentWeather, pendingIntent);

                Intent configIntent = new Intent(context, WidgetCurrentProvider.class);
                configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                // The refresh broadcast carries the ids this update was called with, and onReceive
                // passes them back into onUpdate.
                Intent refreshIntent = new Intent(context, WidgetCurrentProvider.class).setAction(REFRESH_ACTION).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

                configIntent.setData(Uri.parse(configIntent.toUri(Intent.URI_INTENT_SCHEME)));

                PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0,
                        refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The same refresh PendingIntent serves the refresh button, the offline layout's
                // button and the first-run layout.
                remoteViews.setOnClickPendingIntent(R.id.btnRefresh, refreshPendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.btnRefreshConnection, refreshPendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.layout_firstrun, refreshPendingIntent);

                try {
                    csvHandler = new CSVhandler(context);

                    // When offline, the empty layout with its refresh button is shown, and the
                    // loop moves to the next widget without touching notifications or weather.
                    if (!CheckConnection.checkConnection(context)) {
                        remoteViews.setViewVisibility(R.id.layout_weather, View.GONE);
                        remoteViews.setViewVisibility(R.id.layout_empty, View.VISIBLE);
                        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                        continue;
                    }

                    remoteViews.setViewVisibility(R.id.layout_weather, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.layout_empty, View.GONE);

                    //Set and reset notifications
                    alarmNotificationManager.setupEventNotifications();
                    alarmNotificationManager.setupSpecialEventNotifications();

                    //Read weather data from file - do it here to resync or will display old data
                    weatherData = csvHandler.readValidWeatherData();

                    today_raw_weather = getCurrentWeather();
                    // The first-run layout appears when no place is saved yet or the weather could
                    // not be read (null), and offers to load it again.
                    if (today_raw_weather == null) {
                        remoteViews.setViewVisibility(R.id.layout_firstrun, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.layout_weather, View.GONE);
                        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                        continue;
                    } else {
                        // Also reached with "" when the connection drops between the two checks;
                        // getCurrentWeatherEventHours then returns null and this widget is
                        // skipped. JSON without a valid timezone makes it throw, and the catch
                        // below handles that too.
                        currentEvent = getCurrentWeatherEventHours();
                        if(currentEvent == null){
                            Log.d("WidgetError", "Today is empty");
                            throw new Exception("currentEvent is empty");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                // An inactive event still pushes the views, so click handlers and layout
                // visibility apply even though no figures are filled in.
                if (!currentEvent.isActive()) {
                    Log.d("Error", "Could not get current weather");
                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                    continue;
                }

                // Parsed from the same raw JSON as the event; the daily and hourly lookups below
                // all come from it.
                hourlyWeatherList = new hourlyWeather(today_raw_weather);
                String currentTemperature = hourlyWeatherList.getCurrentTemperature();

                int currentHourIcon = currentEvent.getCurrentHourIcon();

                if(currentHourIcon == 0){ //If no current hour icon - just get day icon
                    currentHourIcon = currentEvent.getDayIcon();
                }

                remoteViews.setImageViewResource(R.id.imgCurrentIcon, currentHourIcon);

                // Sorts the icon into three background choices; any other icon makes no setInt
                // call.
                switch (currentHourIcon){
                    case R.mipmap.sun:
                    case R.mipmap.moon:
                        remoteViews.setInt(R.drawable.rectangle_white, "drawable", R.drawable.event_blueback);
                        break;
                    case R.mipmap.cloudy:
                    case R.mipmap.partly_cloudy_night:
                    case R.mipmap.partly_cloud:
                        Log.i("HERE", "HERE");
                        remoteViews.setInt(R.drawable.rectangle_white, "android:drawable", R.drawable.event_greylightback);
                        break;
                    case R.mipmap.rainy:
                    case R.mipmap.storm:
                        remoteViews.setInt(R.drawable.rectangle_white, "drawable", R.drawable.event_greyback);
                        break;
                }

                DateTimeFormatter formatterDetailed = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);
                DateTimeFormatter formatterDay = DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH);

                // Index 0 of the daily list supplies today's low and high, and indexes 1 to 3
                // supply the next three days in the outlook row.
                dailyWeather weatherAhead = hourlyWeatherList.getDailyWeather();

                String rawDate1 =  weatherAhead.getDayWeatherIndex(1).get("Date");
                // Dates are stored as weekday, day, month and year, and reformatting with "EEE"
                // leaves only the three-letter day name, such as "Mon".
                String day1 = LocalDate.parse(rawDate1, formatterDetailed).format(formatterDay);

                String rawDate2 =  weatherAhead.getDayWeatherIndex(2).get("Date");
                String day2 = LocalDate.parse(rawDate2, formatterDetailed).format(formatterDay);

                String rawDate3 =  weatherAhead.getDayWeatherIndex(3).get("Date");
                String day3 = LocalDate.parse(rawDate3, formatterDetailed).format(formatterDay);

                // Icons are stored as resource ids in text, so they are parsed to int for
                // setImageViewResource; a non-numeric entry throws into the outer catch.
                int day1icon =  Integer.parseInt(weatherAhead.getDayWeatherIndex(1).get("Icon"));
                int day2icon =  Integer.parseInt(weatherAhead.getDayWeatherIndex(2).get("Icon"));
                int day3icon =  Integer.parseInt(weatherAhead.getDayWeatherIndex(3).get("Icon"));

                String day1low =  weatherAhead.getDayWeatherIndex(1).get("Temperature Low");
                String day2low =  weatherAhead.getDayWeatherIndex(2).get("Temperature Low");
                String day3low =  weatherAhead.getDayWeatherIndex(3).get("Temperature Low");

                String day1high =  weatherAhead.getDayWeatherIndex(1).get("Temperature High");
                String day2high =  weatherAhead.getDayWeatherIndex(2).get("Temperature High");
                String day3high =  weatherAhead.getDayWeatherIndex(3).get("Temperature High");

                //Set text for day before choosing conversion
                remoteViews.setTextViewText(R.id.txtDay1, day1);
                remoteViews.setTextViewText(R.id.txtDay2, day2);
                remoteViews.setTextViewText(R.id.txtDay3, day3);

                remoteViews.setImageViewResource(R.id.imgDay1Icon, day1icon);
                remoteViews.setImageViewResource(R.id.imgDay2Icon, day2icon);
                remoteViews.setImageViewResource(R.id.imgDay3Icon, day3icon);

                String todayTempLowString;
                String todayTempHighString;
                String currentTemperatureString;
                String day1low_string;
                String day2low_string;
                String day3low_string;

                String day1high_string;
                String day2high_string;
                String day3high_string;

                //Choose units and convert accordingly
                if (MainActivity.getUnits(context).equals("C")) {
                    //Convert weather into string
                    todayTempLowString = String.valueOf(Math.round(Double.parseDouble(weatherAhead.getDayWeatherElement(0).get("Temperature Low"))));
                    todayTempHighString = String.valueOf(Math.round(Double.parseDouble(weatherAhead.getDayWeatherElement(0).get("Temperature High"))));
                    currentTemperatureString = String.valueOf(Math.round(Double.parseDouble(currentTemperature)));

                    // In Celsius the stored values are only rounded. Math.round rounds halves
                    // upward, so 12.5 gives 13 and -2.5 gives -2.
                    day1low_string = String.valueOf(Math.round(Double.parseDouble(day1low)));
                    day2low_string = String.valueOf(Math.round(Double.parseDouble(day2low)));
                    day3low_string = String.valueOf(Math.round(Double.parseDouble(day3low)));

                    day1high_string = String.valueOf(Math.round(Double.parseDouble(day1high)));
                    day2high_string = String.valueOf(Math.round(Double.parseDouble(day2high)));
                    day3high_string = String.valueOf(Math.round(Double.parseDouble(day3high)));

                } else {
                    //Convert weather into string
                    todayTempLowString = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(weatherAhead.getDayWeatherIndex(0).get("Temperature Low")))));
                    todayTempHighString = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(weatherAhead.getDayWeatherIndex(0).get("Temperature High")))));
                    // convertCelsiusFarenheit takes and returns text, and its result is parsed and
                    // rounded the same way as in the Celsius branch.
                    currentTemperatureString = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(currentTemperature))));

                    //Convert all future day temperatures
                    day1low_string = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(day1low))));
                    day2low_string = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(day2low))));
                    day3low_string = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(day3low))));

                    day1high_string = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(day1high))));
                    day2high_string = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(day2high))));
                    day3high_string = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(day3high))));

                }

                //add degree signs (today's low/high stay numeric for the alert checks below)
                currentTemperatureString = currentTemperatureString + "\u00b0";

                day1low_string = day1low_string + "\u00b0";
                day2low_string = day2low_string + "\u00b0";
                day3low_string = day3low_string + "\u00b0";

                day1high_string = day1high_string + "\u00b0";
                day2high_string = day2high_string + "\u00b0";
                day3high_string = day3high_string + "\u00b0";

                remoteViews.setTextViewText(R.id.txtTempLow, todayTempLowString + "\u00b0");
                remoteViews.setTextViewText(R.id.txtTempHigh, todayTempHighString + "\u00b0");
                remoteViews.setTextViewText(R.id.tempCurrent, currentTemperatureString);

                // Each outlook cell reads low/high with degree signs, for example "8°/15°".
                remoteViews.setTextViewText(R.id.txtDay1Temp, day1low_string + "/" + day1high_string);
                remoteViews.setTextViewText(R.id.txtDay2Temp, day2low_string + "/" + day2high_string);
                remoteViews.setTextViewText(R.id.txtDay3Temp, day3low_string + "/" + day3high_string);

                // The probability is stored as a fraction, so 0.37 times 100 gives the shown
                // percentage. A trailing space is left before the optional amount.
                double precip_prob_double = Double.parseDouble(currentEvent.getPrecipProb());
                String precip_prob = MainActivity.roundDouble(precip_prob_double * 100) + "% ";
                // Rounds the intensity to one decimal: 2.46 becomes 24.6, rounds to 25 and divides
                // back to 2.5. A value of 0.14 becomes 0.1, which fails the test below, so no
                // amount is shown.
                double precip_int_round = (double) Math.round(Double.parseDouble(currentEvent.getPrecipInt()) * 10) / 10;

                //If a value of rain was input
                if (precip_int_round > 0.1) {
                    precip_prob = precip_prob + "(" + precip_int_round + "mm)";
                }
                remoteViews.setTextViewText(R.id.txtRainProbability, precip_prob);

                // The wind figure is the gust value, used both for the text and for the wind alert
                // below.
                double currentWindSpeed = Double.parseDouble(currentEvent.getWindGusts());
                String currentWindSpeedString = weatherHandler.getWindAnalysis(String.valueOf(currentWindSpeed)) + " (" + currentEvent.getCurrentWindDirection() +")";
                remoteViews.setTextViewText(R.id.txtWind, currentWindSpeedString);

                //Set current alerts text colours if outside limits
                if (Double.parseDouble(todayTempLowString) < specialConditions.getAlertValue("Low Temp")
                        || Double.parseDouble(todayTempLowString) > specialConditions.getAlertValue("High Temp")) {
                    // The limits are compared with the rounded values in the shown unit, so with
                    // Fahrenheit the converted figures are tested. A low above the High Temp limit
                    // is flagged as well.
                    remoteViews.setTextColor(R.id.txtTempLow, context.getResources().getColor(R.color.alert));
                } else {
                    remoteViews.setTextColor(R.id.txtTempLow, context.getResources().getColor(R.color.darkgrey));
                }

                //Set current alerts text colours if outside limits
                if (Double.parseDouble(todayTempHighString) < specialConditions.getAlertValue("Low Temp")
                        || Double.parseDouble(todayTempHighString) > specialConditions.getAlertValue("High Temp")) {
                    remoteViews.setTextColor(R.id.txtTempHigh, context.getResources().getColor(R.color.alert));
                } else {
                    remoteViews.setTextColor(R.id.txtTempHigh, context.getResources().getColor(R.color.darkgrey));
                }


                // The raw fraction, such as 0.37, is compared with the Rain Probability limit, and
                // the one-decimal amount in mm with the Rain limit.
                if (precip_prob_double > specialConditions.getAlertValue("Rain Probability")
                        || precip_int_round > specialConditions.getAlertValue("Rain")) {
                    remoteViews.setTextColor(R.id.txtRainProbability, context.getResources().getColor(R.color.alert));
                } else {
                    remoteViews.setTextColor(R.id.txtRainProbability, context.getResources().getColor(R.color.darkgrey));
                }

                // The gust speed read above is tested against the Wind limit.
                if (currentWindSpeed > specialConditions.getAlertValue("Wind")) {
                    remoteViews.setTextColor(R.id.txtWind, context.getResources().getColor(R.color.alert));
                } else {
                    remoteViews.setTextColor(R.id.txtWind, context.getResources().getColor(R.color.darkgrey));
                }

                // The summary four hourly steps ahead comes back lowercased and gets a capital
                // first letter here, as in "Cloudy weather ahead".
                String weatherAheadText = getWeatherAhead();
                weatherAheadText = weatherAheadText.substring(0, 1).toUpperCase() + weatherAheadText.substring(1);

                if (weatherAheadText != null) {
                    remoteViews.setTextViewText(R.id.txtWeatherAhead, weatherAheadText + " weather ahead");
                } else {
                    remoteViews.setViewVisibility(R.id.txtWeatherAhead,View.GONE);
                }
                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "Summary" of hourly element 4 from the last parsed hourly list and lowercases it.
     * Returns null only when no list has been parsed in this instance.
     */
    private String getWeatherAhead() {
        if (hourlyWeatherList != null){
            LinkedHashMap<String,String> fourHoursAhead = hourlyWeatherList.getHourlyWeatherElement(4);

            return fourHoursAhead.get("Summary").toLowerCase();
        }
        return null;

    }

    /**
     * Reads the top-level "timezone" string from the forecast JSON. On a parse failure or missing
     * key it prints the trace and returns "", which ZoneId.of in the caller rejects with an
     * exception.
     */
    public String getCurrentTimeZone(String rawWeather){
        try{
            JSONObject data = new JSONObject(rawWeather);
            return data.getString("timezone");
        } catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Builds a one-day event from the current hour to 23:00 in the forecast's own time zone and
     * lets eventHandler process it against today_raw_weather. Needs context, today_raw_weather,
     * address, lat and lng set first, which getCurrentWeather does. Returns null when offline or
     * when processEvent fails.
     */
    public eventHandler getCurrentWeatherEventHours(){
        DateTimeFormatter formatterDetailed = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);
        DateTimeFormatter formatterTime = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
        SimpleDateFormat formatterNoYear = new SimpleDateFormat("EEE dd/MM", Locale.ENGLISH);

        if(!CheckConnection.checkConnection(context)){
            Toast.makeText(context, "Internet connection not available", Toast.LENGTH_LONG).show();
            return null;
        }

        //Getting current time and zone
        ZoneId currentZone = ZoneId.of(getCurrentTimeZone(today_raw_weather));
        // Now is taken in the forecast's zone, not the device's, so the start hour and the date
        // match the forecast location.
        ZonedDateTime now = Instant.now().atZone(currentZone);
        // Truncating to the hour turns 14:37 into 14:00, which is formatted below as "14:00".
        ZonedDateTime truncatedTime = now.truncatedTo(ChronoUnit.HOURS);

        //Format time to string so it works with API features --> also shows current time (eg, now = 2pm, event start = 2pm, end = 11pm)
        //This allows for a very specific event window that capture data based on the current hour
        String currentTimeString = formatterTime.format(truncatedTime);

        LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
        // Start and end date are both today in that zone, formatted dd/MM/yyyy.
        String todayString = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH).format(now);

        data.put("Event", "Today");
        data.put("Start Date",todayString);
        data.put("End Date", todayString);
        data.put("Start Time", currentTimeString); //This is for consistency with the API entering times
        data.put("End Time", "23:00");
        data.put("Location", address);
        data.put("Lat", lat);
        data.put("Lng", lng);
        // The notification settings and LastTrigger are -1 and the id is fixed; this method only
        // builds the event in memory and does not save it.
        data.put("Notification Interval", "-1");
        data.put("Notification Period", "-1");
        data.put("id", "12345");
        data.put("NotiType", "Event");
        data.put("LastTrigger", "-1");

        //Making a fake event that will create an 'instant weather' from data
        eventHandler thisHourToEnd = new eventHandler(null, context, data, today_raw_weather);

        // processEvent returning false gives null, which both callers treat as a failure.
        if (!thisHourToEnd.processEvent()) return null;

        return thisHourToEnd;
    }

    /**
     * Returns raw forecast JSON for the saved place, which becomes currentLocation. A cached entry
     * of 1000 characters or fewer counts as missing, and the API is called instead. Returns null
     * when no place is saved or on any exception, "" when offline.
     */
    private String getCurrentWeather() {
        try {
            SyncResult syncResult = new SyncResult();
            weatherHandler handler = new weatherHandler();
            CSVhandler csvHandler = new CSVhandler(context);

            // Offline returns "" rather than null, so onUpdate does not show the first-run layout
            // and fails later at the event step instead.
            if(!CheckConnection.checkConnection(context)){
                Toast.makeText(context, "Internet connection not available", Toast.LENGTH_LONG).show();
                return "";
            }

            // The saved place is stored as "address;lat;lng".
            String defaultLocationDetails = csvHandler.readSettingsFile("DefaultLocationDetails");
            // An empty setting means no place has been saved yet.
            if (defaultLocationDetails.equals("")) {
                return null;
            }
            // "Town;1.5;2.5" gives address Town, lat 1.5 and lng 2.5. Fewer than three parts
            // throws, and the catch turns that into null.
            String[] dl = defaultLocationDetails.split(";");
            currentLocation.address = address = dl[0];
            currentLocation.lat = lat = dl[1];
            currentLocation.lng = lng = dl[2];

            //No data found from CSV or out of date
            if (!weatherData.containsKey(currentLocation.address) ||
                weatherData.get(currentLocation.address).length() <= 1000) {

                Log.d("Calling", "Current Weather API");
                return MainActivity.getRawWeather(context, currentLocation.address, "");
            } else {
                Log.d("Sky", "Found Current Weather. Avoided API call");
                if(weatherData.get(currentLocation.address).equals("internet_error")){
                    Log.d("CurrentLocationWeather", "Invalid. calling again");
                    weatherUpdate updater = new weatherUpdate(context);
                    updater.processWeather();
                    weatherData = csvHandler.readWeatherData();

                    if(!weatherData.containsKey(currentLocation.address)) {
                        return MainActivity.getRawWeather(context, currentLocation.address, "");
                    }
                }
                // Returns the cached JSON without a network call.
                return weatherData.get(currentLocation.address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
