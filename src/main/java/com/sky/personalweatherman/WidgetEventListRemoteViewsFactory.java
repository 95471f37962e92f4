/*
 * Builds the rows of the event-list home-screen widget, each showing an event with its forecast.
 * On each onDataSetChanged it reloads cached weather through CSVhandler and reads the saved
 * events. Each event whose location already has cached weather becomes a processed eventHandler,
 * and the list is then sorted. getCount and getViewAt render rows from that list. For an event
 * with no cached weather, setupEventList starts an asynchronous fetch that stores the result in
 * weatherData and the weather file, so that event only gets a row on a later refresh.
 */
package com.sky.personalweatherman;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;

public class WidgetEventListRemoteViewsFactory implements
        RemoteViewsService.RemoteViewsFactory {

    /**
     * Formats the date label in getViewAt, after the event's full date string has been parsed into
     * a LocalDate.
     */
    DateTimeFormatter format_short_date = DateTimeFormatter.ofPattern("EEE dd/MM/YY", Locale.ENGLISH);
    private final Context context;
    private weatherHandler wHandler;
    /**
     * Rebuilt by setupEventList on each refresh and read by position in getCount and getViewAt, so
     * it stays null until onDataSetChanged has run once.
     */
    private ArrayList<eventHandler> eventList;
    private CSVhandler csvhandler;
    /**
     * Maps an event's "Location" value to its raw weather text. It is loaded from the weather file
     * on refresh, and fetch callbacks add to it.
     */
    private LinkedHashMap<String, String> weatherData;

    private specialEventConditions se;
    private int mAppWidgetId;
    private AlarmNotificationManager alarmNotificationManager;

    public WidgetEventListRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        // Falls back to INVALID_APPWIDGET_ID when the binding intent carries no widget id.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        Log.d("Widget", "Factory");
    }

    /**
     * Any exception is printed and swallowed, which leaves the helper fields null.
     * onDataSetChanged recreates csvhandler and wHandler, but not se or alarmNotificationManager.
     */
    @Override
    public void onCreate() {

        try {
            csvhandler = new CSVhandler(context);
            wHandler = new weatherHandler();
            se = new specialEventConditions();
            se.setContext(context);
            alarmNotificationManager = new AlarmNotificationManager(context);

            Log.d("Widget", "Factory started");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }



    /**
     * Needs weatherData to be loaded first, because each event is matched against it by its
     * "Location" value.
     */
    public void setupEventList() {

        try {

            ArrayList<LinkedHashMap<String, String>> fileContent = csvhandler.readEventFile();
            // Assigned only after readEventFile succeeds; if reading throws, the previous list is
            // kept.
            eventList = new ArrayList<>();
            if (fileContent.isEmpty()) {
                Log.d("EventList", "Empty");
            } else {
                for (LinkedHashMap<String,String> event: fileContent  ) {
                    if(weatherData.containsKey(event.get("Location"))){

                        String rawWeather = weatherData.get(event.get("Location"));
                        Log.d(event.get("Location"), "found raw weather.");
                        Log.d("processing", "event");
                        // The event is built from its CSV row plus the cached weather for its
                        // location, then processed before being stored for rendering.
                        eventHandler newEvent = new eventHandler(null,context, event, rawWeather);
                        newEvent.processEvent();
                        Log.d("processing", "event done");
                        eventList.add(newEvent);
                        // Skips the fetch below because this event already has weather.
                        continue;
                    }
                    // No cached weather for this location: fetch it and cache it for the next refresh
                    Log.d(event.get("Location"), "calling weather");
                    // The callback runs later with the fetched text and does not add the event to
                    // eventList, so the event appears only after the next refresh reads the cache.
                    wHandler.processWeatherAPI(event.get("Lat"), event.get("Lng"), new weatherAsyncResponse() {
                        @Override
                        public void processFinish(String rawWeather) {
                            // On the "internet_error" result nothing is cached, so the next
                            // refresh tries the fetch again.
                            if(rawWeather.equals("internet_error")){
                                Log.d("Internet", "Error");
                            } else {
                                Log.d("calling", "weather done");
                                LinkedHashMap<String, String> weatherEvent = new LinkedHashMap<>();
                                weatherEvent.put(event.get("Location"), rawWeather);
                                // Caches the result both in memory and in the weather file, so
                                // later events with the same location skip the fetch while
                                // weatherData still holds it.
                                weatherData.put(event.get("Location"), rawWeather);
                                csvhandler.writeWeatherData(csvhandler.weatherFile, weatherEvent, true);
                            }
                        }
                    });


                }

            }
        } catch (Exception ex) {
            // An exception partway through leaves eventList holding only the events added before
            // the failure.
            ex.printStackTrace();
        }
    }

    /**
     * Handlers are recreated on each refresh. weatherData is reloaded while the last weather read
     * is still valid; otherwise it starts empty and each event's weather is fetched.
     */
    @Override
    public void onDataSetChanged() {

        try {
            csvhandler = new CSVhandler(context);
            wHandler = new weatherHandler();
            weatherData = csvhandler.readValidWeatherData();
            Log.d("Widget", "Factory started");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.d("Widget", "Dataset Changed");
        // Building must finish before the sort, and Collections.sort orders rows by eventHandler's
        // natural ordering.
        setupEventList();
        Collections.sort(eventList);


    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return eventList.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // The row's txtTime is set more than once below, and the last call wins. An inactive event
        // always shows its planned start time. An active event shows its active start time once
        // the current time in its zone passes the start.
        eventHandler event = eventList.get(position);

        final RemoteViews item_rv = new RemoteViews(context.getPackageName(),
                R.layout.widget_event);

        item_rv.setTextViewText(R.id.txtCurrent, eventList.get(position).getTag());
        item_rv.setTextViewText(R.id.txtTime, eventList.get(position).getStart_time()+ " to " + eventList.get(position).getEnd_time());

        ZonedDateTime current_date_and_time = Instant.now().atZone(ZoneId.of(event.getTimeZone())); // Gets the current date & time in the event's time zone.
        // Joins the formatted start date, which is in "EEE dd/MM/yyyy" form, with the "HH:mm"
        // start time so the result can be compared with the current local time of the event's
        // zone.
        LocalDateTime eventDate = LocalDateTime.parse(event.getFormatted_startDate() + " " + event.getStart_time(), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH));

        LocalDate formattedDate = LocalDate.parse(event.getFormatted_startDate(), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH));

        item_rv.setTextViewText(R.id.txtDate, format_short_date.format(formattedDate));

        if(current_date_and_time.toLocalDateTime().isAfter(eventDate)){
            item_rv.setTextViewText(R.id.txtTime, event.getActive_start_time()+ " to " + event.getEnd_time());
        }else {
            item_rv.setTextViewText(R.id.txtTime, event.getStart_time() + " to " + event.getEnd_time());
        }
        item_rv.setTextViewText(R.id.txtLocationEvent, MainActivity.formatAddress(event.getLocation())[0]);
        // With no usable forecast, the detail elements are hidden and a placeholder icon is shown.
        // The summary then says whether the forecast has expired or is not yet available.
        if (!event.isActive()) {
            Log.d(event.getTag(), "not active");
            item_rv.setViewVisibility(R.id.eventElements, View.GONE);
            item_rv.setImageViewResource(R.id.imgCurrentIcon, R.mipmap.looking);
            if(event.isExpired()){
                item_rv.setTextViewText(R.id.txtSummary, "This weather forecast has expired");
            } else {
                item_rv.setTextViewText(R.id.txtSummary, "Weather is not yet available");
            }
            item_rv.setTextViewText(R.id.txtTime, event.getStart_time()+ " to " + event.getEnd_time());
        } else {
            Log.d(event.getTag(), "is active");

            // The weather's "Icon" value is stored as a drawable resource id in text form.
            item_rv.setImageViewResource(R.id.imgCurrentIcon, Integer.parseInt(event.getWeather(0, "Icon")));

            String tempLow;
            String tempHigh;

            // Temperatures are stored in Celsius. They are converted only when the unit setting is
            // not "C", then rounded to whole degrees, so 21.6 becomes "22°".
            if (MainActivity.getUnits(context).equals("C")) {
                tempLow = String.valueOf(Math.round(Double.parseDouble(event.getTemp_low())));
                tempHigh = String.valueOf(Math.round(Double.parseDouble(event.getTemp_high())));
            } else {
                tempLow = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(event.getTemp_low()))));
                tempHigh = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(event.getTemp_high()))));
            }

            String tl = tempLow + "°";
            String th = tempHigh + "°";

            item_rv.setTextViewText(R.id.txtTempLow, tl);
            item_rv.setTextViewText(R.id.txtTempHigh, th);

            // Precipitation probability is a fraction, and it is multiplied by 100 for display, so
            // 0.35 is passed to roundDouble as 35.
            double rainProb = (Double.parseDouble(event.getPrecipProb()));
            String rainProbText = MainActivity.roundDouble(rainProb * 100) + "% ";
            // Rounds to one decimal: 2.46 becomes 24.6, rounds to 25, and gives 2.5. The amount is
            // appended only above 0.1, so 0.14, which rounds to 0.1, adds nothing.
            double rainIntensity = Math.round(10.0 * Double.parseDouble(event.getPrecipInt())) / 10.0;

            if (rainIntensity > 0.1) {
                rainProbText += "(" + rainIntensity + "mm)";
            }
            item_rv.setTextViewText(R.id.txtRainProbability, rainProbText);

            double windGust = (Double.parseDouble(event.getWindGusts()));
            item_rv.setTextViewText(R.id.txtWind, weatherHandler.getWindAnalysis(String.valueOf(windGust)));

            item_rv.setTextViewText(R.id.txtSummary, event.getDay_summary());

            //Check alert conditions
            if (Double.parseDouble(tempLow) < se.getAlertValue("Low Temp")) {
                item_rv.setTextColor(R.id.txtTempLow, context.getResources().getColor(R.color.alert));
            }
            if (Double.parseDouble(tempLow) > se.getAlertValue("High Temp")) {
                item_rv.setTextColor(R.id.txtTempLow, context.getResources().getColor(R.color.alert));
            }
            if (Double.parseDouble(tempHigh) < se.getAlertValue("Low Temp")) {
                item_rv.setTextColor(R.id.txtTempHigh, context.getResources().getColor(R.color.alert));
            }
            if (Double.parseDouble(tempHigh) > se.getAlertValue("High Temp")) {
                item_rv.setTextColor(R.id.txtTempHigh, context.getResources().getColor(R.color.alert));
            }
            // Compares the raw fraction, not the percentage shown in the text.
            if (rainProb > se.getAlertValue("Rain Probability")) {
                item_rv.setTextColor(R.id.txtRainProbability, context.getResources().getColor(R.color.alert));
            }
            if (rainIntensity > se.getAlertValue("Rain")) {
                item_rv.setTextColor(R.id.txtRainProbability, context.getResources().getColor(R.color.alert));
            }
            if (windGust > se.getAlertValue("Wind")) {
                item_rv.setTextColor(R.id.txtWind, context.getResources().getColor(R.color.alert));
            }


        }

        // Next, we set a fill-intent which will be used to fill-in the pending intent template
        // which is set on the collection view in WidgetEventProvider.
        Bundle extras = new Bundle();
        // Uses the same key as WidgetEventProvider.EXTRA_ITEM. This fill-in is merged into the
        // list's ACTION_CLICK template, so the broadcast carries the tapped row's position.
        extras.putInt("com.sky.personalweatherman.stackwidget.EXTRA_ITEM", position);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        // Make it possible to distinguish the individual on-click
        // action of a given item
        item_rv.setOnClickFillInIntent(R.id.layoutEventItem, fillInIntent);


        return item_rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // You can create a custom loading view (for instance when getViewAt() is slow.) If you
        // return null here, you will get the default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single widget_event layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // A row's id is its position in the sorted list.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
