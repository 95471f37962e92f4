/*
 * Drives a home-screen widget that shows the next rain period at the user's default location.
 * onUpdate builds a RemoteViews for every placed instance of this provider and wires click and
 * refresh broadcasts back to this same class. It then loads cached weather, resolves the default
 * location, builds a "Today" event from the current hour and asks specialEventManager for its
 * "Rain" entries, showing the first one or an empty layout. onReceive reruns onUpdate on refresh,
 * and on click repeats the lookup and opens SplashScreenActivity with a serialized
 * specialEventHandler. The fields are shared scratch state, so weatherData must be loaded before
 * getCurrentWeather, which must run before getCurrentWeatherEventHours.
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
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

public class WidgetRainProvider extends AppWidgetProvider {

    /**
     * Extra key that the click branch of onReceive reads, defaulting to 0 when absent.
     */
    public static final String EXTRA_ITEM = "com.sky.personalweatherman.stackwidget.EXTRA_ITEM";

    FirebaseAnalytics mFirebaseAnalytics;
    private AlarmNotificationManager alarmNotificationManager;

    /**
     * The fields from here down are overwritten on each onUpdate or click pass rather than kept
     * between passes.
     */
    private eventHandler currentEvent;
    private hourlyWeather hourlyWeatherList;
    private CSVhandler csvHandler;
    private ArrayList<specialEvent> eventEntries;
    private specialEventManager eventManager;
    private String today_raw_weather;
    private specialEventConditions eventConditions;

    private Context context;

    private String lat;
    private String lng;
    private String address;

    /**
     * Action set on the per-instance click intent in onUpdate and matched in onReceive.
     */
    private static final String ACTION_CLICK = "ACTION_CLICK";

    private LinkedHashMap<String, String> weatherData;

    /**
     * Action of the refresh intent attached to the refresh buttons and the first-run layout.
     */
    public static final String REFRESH_ACTION
            = "com.sky.personalweatherman.REFRESH_ACTION";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The base class dispatches the standard widget broadcasts, such as APPWIDGET_UPDATE to
        // onUpdate, before the custom actions below are checked.
        super.onReceive(context, intent);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // Forces a US English default locale for any locale-dependent formatting done later in
        // this process.
        Locale.setDefault(new Locale("en", "US"));

        if (intent.getAction().equals(REFRESH_ACTION)) {
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                // These ids are the array onUpdate put on the refresh intent; they only gate the
                // call, since onUpdate redraws every instance of this provider regardless.
                int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
                    Toast.makeText(context, "Sky has been updated", Toast.LENGTH_SHORT).show();
                }
            }
        }

        if (intent.getAction().equals(ACTION_CLICK))
        {
            int appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            int viewIndex = intent.getIntExtra(EXTRA_ITEM, 0);

            try {

                // Stored because getCurrentWeather and getCurrentWeatherEventHours read the
                // context field, not a parameter.
                this.context = context;

                CSVhandler csvHandler = new CSVhandler(context);

                mFirebaseAnalytics.logEvent("WidgetRainClick", new Bundle());

                // The cached weather is loaded when the stored read date passes the check, else the
                // map starts empty; getCurrentWeather looks up the default location in it.
                weatherData = csvHandler.readValidWeatherData();

                // Null means no default location is saved, in which case a click opens nothing.
                today_raw_weather = this.getCurrentWeather();

                if (today_raw_weather != null)
                {
                    currentEvent = this.getCurrentWeatherEventHours();

                    if (currentEvent == null) {
                        Log.d("WidgetError", "Today is empty");
                        // Thrown only to reach the catch below, which prints the trace, so no
                        // activity is started.
                        throw new Exception("currentEvent is empty");
                    }

                    eventManager = new specialEventManager(context, currentEvent.getLocation());

                    eventEntries = eventManager.getSpecialEntries("Rain", currentEvent.getLocation() ,"","");

                    // lat and lng here are the fields getCurrentWeather just filled from the saved
                    // default location.
                    specialEventHandler sehobj = new specialEventHandler("Rain", currentEvent.getLocation(), lat, lng,
                            null, null, currentEvent.getId(), null, currentEvent.getTimeZone(), eventEntries);

                    Intent intent2 = new Intent(context, SplashScreenActivity.class);

                    Bundle b = new Bundle();
                    b.putSerializable("specialevent", sehobj);
                    intent2.putExtra("sky.message", b);
                    // Starting an activity from a broadcast receiver's non-activity context needs
                    // a new task.
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Encoding the intent, extras included, into its data URI makes it differ
                    // under Intent.filterEquals from intents with other extras, so it is not
                    // treated as the same intent.
                    intent2.setData(Uri.parse(intent2.toUri(Intent.URI_INTENT_SCHEME)));
                    context.startActivity(intent2);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        ComponentName thisWidget = new ComponentName(context, WidgetRainProvider.class);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        this.context = context;

        eventConditions = new specialEventConditions();

        // Iterates every instance of this provider, not just the appWidgetIds passed in, so a
        // refresh from one instance redraws all of them.
        for (int appWidgetId : appWidgetManager.getAppWidgetIds(thisWidget))
        {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_rain_2);

            Intent intent = new Intent(context, WidgetRainProvider.class);
            intent.setAction(ACTION_CLICK);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and replaces its extras
            // with this intent's.
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.idCurrentWeather, pendingIntent2);

            Intent clickIntent = new Intent(context, WidgetRainProvider.class);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

            Intent intent_refresh = new Intent(context,
                    WidgetRainProvider.class);

            intent_refresh.setAction(REFRESH_ACTION);

            // Carries the ids this call received; onReceive requires the array to be non-empty
            // before calling onUpdate again.
            intent_refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent refresh_pending = PendingIntent.getBroadcast(context, 0, intent_refresh, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.btnRefresh, refresh_pending);
            remoteViews.setOnClickPendingIntent(R.id.btnRefreshConnection, refresh_pending);
            // Tapping the first-run layout also sends the refresh, so a retry happens once a
            // default location exists.
            remoteViews.setOnClickPendingIntent(R.id.layout_firstrun, refresh_pending);

            try {
                csvHandler = new CSVhandler(context);

                // When offline, layout_empty is shown and pushed at once, skipping the data path
                // for this instance.
                if (!CheckConnection.checkConnection(context)) {
                    remoteViews.setViewVisibility(R.id.layout_weather, View.GONE);
                    remoteViews.setViewVisibility(R.id.layout_empty, View.VISIBLE);

                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                    continue;
                }

                remoteViews.setViewVisibility(R.id.layout_weather, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.layout_empty, View.GONE);

                // Must be loaded before getCurrentWeather, which looks up the default address in
                // this map.
                weatherData = csvHandler.readValidWeatherData();

                today_raw_weather = this.getCurrentWeather();

                // Null only when no default location is saved, which selects the first-run layout
                // below.
                if (today_raw_weather != null)
                {
                    currentEvent = this.getCurrentWeatherEventHours();

                    if (currentEvent != null) {
                        eventManager = new specialEventManager(context, currentEvent.getLocation());
                    } else {
                        Log.d("WidgetError", "Today is empty");
                        throw new Exception("currentEvent is empty");
                    }

                } else {

                    remoteViews.setViewVisibility(R.id.layout_firstrun, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.layout_weather, View.GONE);
                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

                    continue;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // The view is not pushed.
                continue;
            }

            // Reaching here means currentEvent and eventManager were both set by this iteration's
            // try block.
            Log.i("CurrentEventLocation", currentEvent.getLocation());

            eventEntries = eventManager.getSpecialEntries("Rain", currentEvent.getLocation(),"","");

            // An inactive event skips the push, so the widget keeps whatever it showed before.
            if (!currentEvent.isActive())
            {
                Log.d("Error", "Could not get current weather");
                continue;
            }

            if (eventEntries == null || eventEntries.isEmpty()) {
                Log.i("Rain", "Empty");
                remoteViews.setViewVisibility(R.id.layoutRainElements, View.GONE);
                remoteViews.setViewVisibility(R.id.layoutEmpty, View.VISIBLE);
            }
            else
            {
                remoteViews.setViewVisibility(R.id.layoutRainElements, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.layoutEmpty, View.GONE);

                // Only the first entry is shown; for an entry from 14:00 to 16:00 on Tuesday 5
                // March this gives "Tue 05/03" and "14:00 to 16:00".
                String day = eventEntries.get(0).getldtFromTime()
                        .format(DateTimeFormatter.ofPattern("EEE dd/MM", Locale.ENGLISH));

                String fromTime = eventEntries.get(0).getldtFromTime().format(DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH));
                String toTime = eventEntries.get(0).getldtToTime().format(DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH));

                String time;

                // When the entry's start and end format to the same minute, a single time is shown
                // instead of a range.
                if (!fromTime.equals(toTime)) {
                    time = fromTime + " to " + toTime;
                } else {
                    time = fromTime;
                }

                // The probability is stored as a fraction string, so "0.35" becomes 35.0 before
                // MainActivity.roundDouble and gets "% " appended.
                String rainData = MainActivity.roundDouble(Double.parseDouble(eventEntries.get(0).getRain_probability())*100) + "% ";

                // Rounds the intensity to one decimal: 1.26 gives round(12.6) = 13, then 1.3.
                double mm = Math.round(Double.parseDouble(eventEntries.get(0).getRain_intensity()) * 10.0) / 10.0;

                // Amounts that round to 0.1 or less are hidden; 0.14 rounds to 0.1 and is dropped,
                // while 0.15 rounds to 0.2 and is shown.
                if (mm > 0.1) {
                    rainData += "(" + mm + "mm)";
                }

                remoteViews.setTextViewText(R.id.txtDay, day);
                remoteViews.setTextViewText(R.id.txtTime, time);
                remoteViews.setTextViewText(R.id.txtRainProbability, rainData);

            }

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Reads the "timezone" string from the weather JSON; invalid JSON or a missing key is caught
     * and yields an empty string.
     */
    public String getCurrentTimeZone(String json)
    {
        try {

            JSONObject jObj = new JSONObject(json);

            return jObj.getString("timezone");

        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    // Builds a "Today" event from the current hour until 23:00 at the default location
    public eventHandler getCurrentWeatherEventHours()
    {
        String rainFormat = "EEE dd/MM/yyyy";
        DateTimeFormatter rainDF = DateTimeFormatter.ofPattern(rainFormat, Locale.ENGLISH);

        String timeFormat = "HH:mm";
        DateTimeFormatter timeDF = DateTimeFormatter.ofPattern(timeFormat, Locale.ENGLISH);

        String dateFormat = "EEE dd/MM";
        SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.ENGLISH);

        // Offline it shows a toast and returns null, which both callers turn into an exception.
        if(!CheckConnection.checkConnection(context)) {
            Toast.makeText(context , "Internet connection not available", Toast.LENGTH_LONG).show();
            return null;
        }

        // The zone comes from the location's weather JSON, so "today" and the start hour follow
        // the location's clock, not the device's.
        ZoneId zoneId = ZoneId.of(getCurrentTimeZone(today_raw_weather));

        ZonedDateTime zdt = Instant.now().atZone(zoneId);

        // Truncating to the hour means 14:37 at the location gives a start time of 14:00.
        String startTime = timeDF.format(zdt.truncatedTo(ChronoUnit.HOURS));
        String endTime = "23:00";

        LinkedHashMap<String, String> currentEventDetails = new LinkedHashMap<>();

        DateTimeFormatter dateDF = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
        // The same date is used as both start and end, so the event never spans midnight.
        String date = dateDF.format(zdt);

        currentEventDetails.put("Event", "Today");
        currentEventDetails.put("Start Date", date);
        currentEventDetails.put("End Date", date);
        currentEventDetails.put("Start Time", startTime);
        currentEventDetails.put("End Time", endTime);
        // currentLocation was filled by getCurrentWeather, which therefore has to run before this
        // method.
        currentEventDetails.put("Location", currentLocation.address);
        currentEventDetails.put("Lat", currentLocation.lat);
        currentEventDetails.put("Lng", currentLocation.lng);
        currentEventDetails.put("Notification Interval", "-1");
        currentEventDetails.put("Notification Period", "-1");
        currentEventDetails.put("id", "12345");
        currentEventDetails.put("NotiType", "Event");
        currentEventDetails.put("LastTrigger", "-1");

        // processEvent's result decides the outcome: true returns the event, false returns null.
        eventHandler currentEvent = new eventHandler(null, context, currentEventDetails, today_raw_weather);
        boolean currentEventResult = currentEvent.processEvent();

        if (currentEventResult) {
            return currentEvent;
        }

        return null;
    }

    // Returns the raw weather of the default location, from the cache when possible
    private String getCurrentWeather()
    {
        try {

            SyncResult syncResult = new SyncResult();
            weatherHandler w = new weatherHandler();

            CSVhandler settings = new CSVhandler(context);

            // Offline it returns an empty string with a toast rather than null.
            if (!CheckConnection.checkConnection(context)) {
                Toast.makeText(context, "Internet connection not available"
                        , Toast.LENGTH_LONG).show();
                return "";
            }

            // The setting holds "address;lat;lng"; fewer than three parts throws on the index
            // access, which the catch turns into an empty string.
            String defaultLocationDetailsStr = settings.readSettingsFile("DefaultLocationDetails");

            if (defaultLocationDetailsStr == null || defaultLocationDetailsStr.equals(""))
            {
                return null;
            } else
            {
                String[] dl = defaultLocationDetailsStr.split(";");

                address = dl[0];
                lat = dl[1];
                lng = dl[2];

                // Also copied into currentLocation because getCurrentWeatherEventHours reads the
                // location from there.
                currentLocation.address = dl[0];
                currentLocation.lat = dl[1];
                currentLocation.lng = dl[2];

                String today_weather = "";

                if (weatherData.containsKey(currentLocation.address)) {
                    // A cached entry is used only when it is longer than 1000 characters; anything
                    // shorter is fetched again through MainActivity.getRawWeather.
                    if (weatherData.get(currentLocation.address).length() > 1000) {
                        Log.d("Sky", "Found Current Weather. Avoided API call");
                        // A cached "internet_error" marker triggers a full weatherUpdate and a
                        // reread of the cache through readWeatherData.
                        if (!weatherData.get(currentLocation.address).equals("internet_error")) {
                            today_weather = weatherData.get(currentLocation.address);
                        } else {
                            Log.d("CurrentLocationWeather", "Invalid. calling again");
                            weatherUpdate weatherUpdate = new weatherUpdate(context);
                            weatherUpdate.processWeather();

                            weatherData = settings.readWeatherData();

                            // After the reread, a direct fetch happens only when the address is
                            // still absent from the map.
                            if (!weatherData.containsKey(currentLocation.address)) {
                                today_weather = MainActivity.getRawWeather(context, currentLocation.address, today_weather);
                            }
                        }
                    } else {
                        Log.d("Calling", "Current Weather API");
                        today_weather = MainActivity.getRawWeather(context, currentLocation.address, today_weather);
                    }
                }
                else {
                    Log.d("Calling", "Current Weather API");
                    today_weather = MainActivity.getRawWeather(context, currentLocation.address, today_weather);
                }

                return today_weather;

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }
}
