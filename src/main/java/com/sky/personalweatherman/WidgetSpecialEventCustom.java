/*
 * Shows a home-screen widget with the next occurrence of a chosen special event for the saved
 * default location. The event defaults to "Rain" and is stored per widget. onUpdate builds the
 * views for every instance of this provider and wires three click broadcasts back to this class:
 * click, refresh and edit. It then loads the raw weather with getCurrentWeather, builds a "Today"
 * event with getCurrentWeatherEventHours, and asks specialEventManager for matching entries.
 * onReceive handles those broadcasts: refresh and update re-run onUpdate, edit opens
 * WidgetSpecialEventConfig, and click rebuilds the event and hands it to SplashScreenActivity. The
 * methods pass data through instance fields and the static currentLocation, so context and
 * weatherData must be set before getCurrentWeather, and that must run before
 * getCurrentWeatherEventHours.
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
import android.preference.PreferenceManager;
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

public class WidgetSpecialEventCustom extends AppWidgetProvider {

    /**
     * Action of the broadcast sent when the current-weather view is tapped; onReceive answers it
     * by opening the splash screen with the event.
     */
    private static final String ACTION_CLICK = "ACTION_CLICK";
    public static final String EXTRA_ITEM = "com.sky.personalweatherman.stackwidget.EXTRA_ITEM";

    public static final String EDITSPECIALEVENT_ACTION = "com.sky.personalweatherman.EDITSPECIAL_ACTION";
    public static final String REFRESH_ACTION = "com.sky.personalweatherman.REFRESH_ACTION";
    /**
     * Extra key under which the widget id is handed to WidgetSpecialEventConfig.
     */
    public static final String SPECIALEVENTWIDGET_ID = "com.sky.personalweatherman.SPECIALEVENT_WIDGETID";

    private Context context;
    FirebaseAnalytics mFirebaseAnalytics;
    private LinkedHashMap<String, String> weatherData;
    private hourlyWeather hourlyWeatherList;
    private eventHandler currentEvent;

    // Event elements
    private String address, lat, lng;
    /**
     * Raw weather JSON for the default location, as returned by getCurrentWeather: null when no
     * location is saved, "" when offline or on failure.
     */
    private String today_raw_weather;

    private CSVhandler csvHandler;
    private AlarmNotificationManager alarmNotificationManager;
    private specialEventManager seM;
    private ArrayList<specialEvent> eventEntries;
    private specialEventConditions se;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Initialise firebase analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // Sets the process-wide default locale to US English, which affects any later formatting
        // that does not name its own locale.
        Locale.setDefault(new Locale("en", "US"));

        String event_name = "Rain"; // Default rain
        // Stays 0 when the intent carries no widget id; 0 is also
        // AppWidgetManager.INVALID_APPWIDGET_ID.
        int appWidgetId = 0;

        if(intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            // The event name is kept per widget under "WidgetSpecialEvent:<id>", for example
            // "WidgetSpecialEvent:17" for widget 17, and falls back to "Rain".
            event_name = PreferenceManager.getDefaultSharedPreferences(context).getString("WidgetSpecialEvent" + ":" + appWidgetId, "Rain");
        } else {
            // Without a widget ID, fall back to the event name stored without the widget ID
            event_name = PreferenceManager.getDefaultSharedPreferences(context).getString("WidgetSpecialEvent", "Rain");
        }

        // Refresh broadcasts carry the id array that onUpdate put in the intent; onUpdate still
        // redraws every instance of this provider, not just those ids.
        if (intent.getAction().equals(REFRESH_ACTION)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
                    Toast.makeText(context, "Sky has been updated", Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
                }
            }
        }
        else if (intent.getAction().equals(EDITSPECIALEVENT_ACTION)) {
            Intent configIntent = new Intent(context, WidgetSpecialEventConfig.class);
            // Only a real id is forwarded; with the default 0 the config activity gets no id
            // extra.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                configIntent.putExtra(SPECIALEVENTWIDGET_ID, appWidgetId);
            }
            intent.removeExtra(AppWidgetManager.EXTRA_APPWIDGET_ID);

            configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            configIntent.setData(Uri.parse(configIntent.toUri(Intent.URI_INTENT_SCHEME)));  // Used to stop extras retaining in all intents.
            context.startActivity(configIntent);
        }

        // Tap path: it rebuilds the same today event that onUpdate uses and starts
        // SplashScreenActivity with a specialEventHandler in a bundle under "sky.message", key
        // "specialevent".
        if (intent.getAction().equals(ACTION_CLICK)) {
            int viewIndex = intent.getIntExtra(EXTRA_ITEM, 0);

            try {
                // Must be set first, because getCurrentWeather and getCurrentWeatherEventHours
                // read the context field for settings, connectivity checks and toasts.
                this.context = context;

                CSVhandler csvHandler = new CSVhandler(context);

                mFirebaseAnalytics.logEvent("WidgetSpecialEventClick", new Bundle());

                // Check if there is any data in the weather sync
                weatherData = csvHandler.readValidWeatherData();

                // A null result (no default location saved) silently skips the tap; an empty
                // string passes this check and fails later inside getCurrentWeatherEventHours.
                today_raw_weather = getCurrentWeather();
                if(today_raw_weather != null) {

                    // Get the current weather data (today_raw_weather)
                    currentEvent = getCurrentWeatherEventHours();
                    if (currentEvent == null) {
                        Log.d("WidgetError", "Today is empty");
                        throw new Exception("currentEvent is empty");
                    } else {
                        seM = new specialEventManager(context, currentEvent.getLocation());

                        eventEntries = seM.getSpecialEntries(event_name, currentEvent.getLocation(), "", "");

                        // lat and lng are the fields filled by getCurrentWeather from the saved
                        // location.
                        specialEventHandler sEvent = new specialEventHandler(event_name, currentEvent.getLocation(), lat, lng, null, null, currentEvent.getId(), null, currentEvent.getTimeZone(), eventEntries);

                        Intent ourIntend = new Intent(context, SplashScreenActivity.class);
                        Bundle args = new Bundle();
                        args.putSerializable("specialevent", sEvent);
                        ourIntend.putExtra("sky.message", args);
                        ourIntend.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ourIntend.setData(Uri.parse(ourIntend.toUri(Intent.URI_INTENT_SCHEME)));  // Used to stop extras retaining in all intents.
                        context.startActivity(ourIntend);
                    }
                }


            } catch (Exception e) {
                // Any failure, including the "currentEvent is empty" exception above, ends here
                // and no activity is started.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), WidgetSpecialEventCustom.class.getName());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        this.context = context;

        String event_name = "Rain"; // Default rain
        se = new specialEventConditions();

        // Redraws every instance of this provider; the appWidgetIds argument is only used as the
        // refresh extra.
        int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(thisAppWidget);
        for (int widgetId : allWidgetIds2) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget__specialevent_custom);

            // Register an onClickListener
            Intent intent = new Intent(context, WidgetSpecialEventCustom.class);

            intent.setAction(ACTION_CLICK);
            // Request code widgetId and the unique data URI keep one PendingIntent per widget, so
            // FLAG_UPDATE_CURRENT for one widget does not overwrite another widget's id extra.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(R.id.idCurrentWeather, pendingIntent);

            // Register onClickListeners for the refresh and edit buttons
            intent = new Intent(context, WidgetSpecialEventCustom.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

            intent = new Intent(context, WidgetSpecialEventCustom.class);
            intent.setAction(REFRESH_ACTION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // Request code 0 and no data URI make all widgets share one refresh PendingIntent;
            // each pass replaces its extras with the latest appWidgetIds.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.btnRefresh, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.btnRefreshConnection, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.layout_firstrun, pendingIntent);
            intent = new Intent(context, WidgetSpecialEventCustom.class);
            intent.setAction(EDITSPECIALEVENT_ACTION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Request code widgetId keeps a separate edit PendingIntent per widget, each carrying
            // its own id.
            pendingIntent = PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.btnEditSpecialEvent, pendingIntent);

            // Get the event_name from preferences
            event_name = PreferenceManager.getDefaultSharedPreferences(context).getString("WidgetSpecialEvent" + ":" + widgetId, "Rain");

            // Step 1: Check if we have a connection
            try {
                csvHandler = new CSVhandler(context);
                // Offline: shows layout_empty, pushes the views and moves on to the next widget
                // without reading weather.
                if(!CheckConnection.checkConnection(context)) {
                    remoteViews.setViewVisibility(R.id.layout_weather, View.GONE);
                    remoteViews.setViewVisibility(R.id.layout_empty, View.VISIBLE);
                    appWidgetManager.updateAppWidget(widgetId, remoteViews);
                    continue;
                }

                remoteViews.setViewVisibility(R.id.layout_weather, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.layout_empty, View.GONE);

                // Step 2: Check if we have synced the weather details already
                weatherData = csvHandler.readValidWeatherData();

                // If no weather data have been captured then show that it is the first run
                today_raw_weather = getCurrentWeather();
                // null means no default location is saved yet, so the first-run layout is shown;
                // that layout's click triggers a refresh.
                if(today_raw_weather == null) {
                    remoteViews.setViewVisibility(R.id.layout_firstrun, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.layout_weather, View.GONE);
                    appWidgetManager.updateAppWidget(widgetId, remoteViews);
                    continue;
                }

                // Get the current weather data (today_raw_weather)
                currentEvent = getCurrentWeatherEventHours();
                if (currentEvent == null) {
                    Log.d("WidgetError", "Today is empty");
                    // getCurrentWeatherEventHours returns null when offline or when processEvent
                    // fails; the catch below then skips this widget.
                    throw new Exception("currentEvent is empty");
                }

                // Step 3: Update the TODAYS weather icon with data from the current weatherEvent
                seM = new specialEventManager(context, currentEvent.getLocation());
            } catch (Exception e) {
                e.printStackTrace();
                // For a failed widget this pass never calls updateAppWidget, so its RemoteViews,
                // including the click wiring, are not pushed.
                continue;
            }

            // Runs only after the try above succeeded, so seM and currentEvent belong to this
            // widget's pass.
            eventEntries = seM.getSpecialEntries(event_name, currentEvent.getLocation(), "", "");

            if (!currentEvent.isActive()) {
                Log.d("Error", "Could not get current weather");
                // Pushes the views with layout_weather visible but with no event icon or times
                // filled in.
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
                continue;
            }
            else {

                // Check for null before isEmpty() to avoid a NullPointerException
                if (eventEntries != null && !eventEntries.isEmpty()) {

                    // Only the first entry in the list is displayed.
                    remoteViews.setViewVisibility(R.id.layoutRainElements, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.layoutEmpty, View.GONE);

                    // First get the icon depending on the event.
                    if (eventEntries.get(0).getEvent_name().equals("High tide")) {
                        remoteViews.setImageViewResource(R.id.imgCurrentIcon, se.getSpecialEventIcon("High tide"));
                    } else if (eventEntries.get(0).getEvent_name().equals("Low tide")) {
                        remoteViews.setImageViewResource(R.id.imgCurrentIcon, se.getSpecialEventIcon("Low tide"));
                    } else {
                        remoteViews.setImageViewResource(R.id.imgCurrentIcon, se.getSpecialEventIcon(event_name));
                    }

                    // Now on to the time
                    String from_day = eventEntries.get(0).getldtFromTime().format(DateTimeFormatter.ofPattern("EEE dd/MM", Locale.ENGLISH));
                    String from_hour_min = eventEntries.get(0).getldtFromTime().format(DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH));
                    String to_hour_min = eventEntries.get(0).getldtToTime().format(DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH));

                    // Safety check
                    if (!from_hour_min.equals(to_hour_min)) {
                        from_hour_min += " to " + to_hour_min;
                    }

                    remoteViews.setTextViewText(R.id.txtDay, from_day);
                    remoteViews.setTextViewText(R.id.txtTime, from_hour_min);
                }
                else {
                    Log.i(event_name, "Empty");
                    remoteViews.setViewVisibility(R.id.layoutRainElements, View.GONE);
                    remoteViews.setViewVisibility(R.id.layoutEmpty, View.VISIBLE);
                    // With no entries, the empty layout still shows the configured event's icon.
                    remoteViews.setImageViewResource(R.id.imgCurrentIcon, se.getSpecialEventIcon(event_name));
                }
            }

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * Returns the "timezone" string of the raw weather JSON, or "" when the text is empty, not
     * JSON or has no such field; ZoneId.of rejects "" with an exception.
     */
    public String getCurrentTimeZone(String rawWeatherData) {
        try {
            return new JSONObject(rawWeatherData).getString("timezone");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Builds a synthetic "Today" event covering the current hour to 23:00, in the weather's own
     * time zone, at currentLocation. It lets eventHandler process it against today_raw_weather.
     * Returns null when offline or when processing fails. Needs context and today_raw_weather set
     * and currentLocation filled by getCurrentWeather.
     */
    public eventHandler getCurrentWeatherEventHours() {
        DateTimeFormatter dtDayFormat = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);         // Day of the week format
        DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd/MM", Locale.ENGLISH);

        LinkedHashMap<String, String> eventEntry = null;

        // Check if we have a connection
        if(!CheckConnection.checkConnection(context)) {
            Toast.makeText(context, "Internet connection not available", Toast.LENGTH_LONG).show();
            return null;
        }

        // Step 1. Get current time
        ZoneId zone = ZoneId.of(getCurrentTimeZone(today_raw_weather));
        ZonedDateTime dt = Instant.now().atZone(zone);  // With day light saving
        // The current time is truncated to the hour, so 14:37 local time becomes a start time of
        // "14:00".
        ZonedDateTime roundedDT = dt.truncatedTo(ChronoUnit.HOURS);

        String startTime = timeFormat.format(roundedDT);

        // Step 2: Build the event entry for today
        eventEntry = new LinkedHashMap<String, String>();

        // Uses dt rather than roundedDT; truncating to the hour never changes the day, so both
        // give the same date.
        String dateTime = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH).format(dt);
        eventEntry.put("Event", "Today");
        eventEntry.put("Start Date", dateTime);
        eventEntry.put("End Date", dateTime);
        eventEntry.put("Start Time", startTime);
        eventEntry.put("End Time", "23:00");
        eventEntry.put("Location", currentLocation.address);
        eventEntry.put("Lat", currentLocation.lat);
        eventEntry.put("Lng", currentLocation.lng);
        eventEntry.put("Notification Interval", "-1");
        eventEntry.put("Notification Period", "-1");
        eventEntry.put("id", "12345");
        eventEntry.put("NotiType", "Event");
        eventEntry.put("LastTrigger", "-1");

        // step 3: Create an eventHandler object
        eventHandler evHandler = new eventHandler(null, context, eventEntry, today_raw_weather);
        // The event is returned only when processEvent reports success.
        boolean isProcessed = evHandler.processEvent();

        if (isProcessed)
            return evHandler;
        else
            return null;
    }

    /**
     * Returns the raw weather text for the saved default location. The result is null when no
     * location is saved, the cached text when it is usable, or a fresh API result otherwise. It
     * also fills address, lat, lng and the static currentLocation, which
     * getCurrentWeatherEventHours reads. Expects weatherData to be already set.
     */
    private String getCurrentWeather() {
        try {
            SyncResult syncResult = new SyncResult();
            weatherHandler handleWeather = new weatherHandler();

            CSVhandler csvHandler = new CSVhandler(context);
            if(!CheckConnection.checkConnection(context)) {
                Toast.makeText(context, "Internet connection not available", Toast.LENGTH_LONG).show();
                // Offline returns "" rather than null, so callers that test only for null keep
                // going.
                return "";
            }

            // Read the default location details
            String locationCSVResult = csvHandler.readSettingsFile("DefaultLocationDetails");

            if(locationCSVResult == null || locationCSVResult.equals("")) {
                return null;
            }

            // Expected format is "address;lat;lng"; fewer than three parts throw an index
            // exception, which is caught below and gives "".
            String [] locationDetails = locationCSVResult.split(";");
            address = locationDetails[0];
            lat = locationDetails[1];
            lng = locationDetails[2];
            currentLocation.address = address;
            currentLocation.lat = lat;
            currentLocation.lng = lng;

            // Use the synced weather for the location if it is present and long enough, otherwise call the API
            if(!weatherData.containsKey(currentLocation.address) || weatherData.get(currentLocation.address).length() <= 1000) {
                Log.d("Calling", "Current Weather API");
                return MainActivity.getRawWeather(context, currentLocation.address, "");
            } else {
                Log.d("Sky", "Found Current Weather. Avoided API call");
                if(weatherData.get(currentLocation.address).equals("internet_error")) {
                    Log.d("CurrentLocationWeather", "Invalid. calling again");
                    weatherUpdate wUpdate = new weatherUpdate(context);
                    wUpdate.processWeather();
                    weatherData = csvHandler.readWeatherData();
                    if(!weatherData.containsKey(currentLocation.address)) {
                        return MainActivity.getRawWeather(context, currentLocation.address, "");
                    }
                }
                else {
                    return weatherData.get(currentLocation.address);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returned after any caught exception.
        return "";
    }

}
