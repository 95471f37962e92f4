/*
 * Schedules weather notifications for saved events and special events. setupEventNotifications
 * reads the event file and gives each event raw weather from a cache keyed by location name. It
 * fetches and caches any location that is missing, then builds an eventHandler per event.
 * setupSpecialEventNotifications reads that same cache, the weatherData field, for each active
 * special event. It picks weather entries by event name and sets an alarm through
 * specialEventNotifications. createSpecialAlarm adds one new special event to the file and sets
 * its alarm, using checkSpecialEventExists to refuse a repeated name and location pair.
 */
package com.sky.personalweatherman;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class AlarmNotificationManager implements Serializable {

    /**
     * eventHandler objects built by setupEventNotifications; those for locations that had to be
     * fetched are appended only when the fetch callback runs.
     */
    private ArrayList<eventHandler> eventList;
    private Context context;

    /**
     * Raw weather text keyed by location name, filled by setupEventNotifications and its fetch
     * callbacks and then read by setupSpecialEventNotifications; it stays null until
     * setupEventNotifications has run.
     */
    private LinkedHashMap<String, String> weatherData;

    /**
     * Rows of the special event file, reloaded by checkSpecialEventExists and createSpecialAlarm;
     * each row maps column names such as Event and Location to their values.
     */
    private ArrayList<LinkedHashMap<String, String>> specialEventNotificationList;

    public static final int alarmNotificationManagerID = 9981;

    /**
     * Hourly forecast of the special event currently being processed; replaced for each event.
     */
    private hourlyWeather hWeather;

    //Air pollutants
    private AirPollutants airPollutants;
    /**
     * AQI rows for the current special event's location, or null when none were loaded.
     */
    private ArrayList<LinkedHashMap<String, String>> aqiData;

    public AlarmNotificationManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the rows read from the event file, not the handlers, which go to the eventList
     * field. On any exception it prints the error and returns the list as it stands, which is
     * still the empty one made below if the failure came before the event file was read.
     */
    public ArrayList<eventHandler> setupEventNotifications() {
        try {
            Log.d("SkyService", "AlarmNotificationManager Setting Events");
            final CSVhandler csvhandler = new CSVhandler(context);
            weatherHandler handler = new weatherHandler();
            ArrayList<LinkedHashMap<String, String>> eventList = new ArrayList<>();
            // Starts empty so the lookups below never meet null; cached data is used only while
            // the weather file's last read date is valid, otherwise every event's location is
            // fetched again.
            weatherData = new LinkedHashMap<>();
            if (csvhandler.checkLastReadWeatherDateValid()) {
                weatherData = csvhandler.readWeatherData();
            }

            this.eventList = new ArrayList<>();
            eventList = csvhandler.readEventFile();
            // Each event is matched to weather by its Location value: a cached location is
            // processed at once, any other starts a fetch by the event's Lat and Lng.
            for (final LinkedHashMap<String, String> event : eventList) {
                if (weatherData.containsKey(event.get("Location"))) {
                    String rawWeather = weatherData.get(event.get("Location"));
                    //Process weather now
                    Log.d("found", "raw weather.");
                    Log.d("processing", "event");
                    eventHandler currentEventHandler = new eventHandler(null, context, event, rawWeather);
                    currentEventHandler.processEvent();
                    Log.d("processing", "event done");
                    this.eventList.add(currentEventHandler);
                } else {
                    Log.d("calling", "weather");
                    // The callback parameter weatherData hides the field of the same name, which
                    // is why the cache is reached through AlarmNotificationManager.this below.
                    handler.processWeatherAPI(event.get("Lat"), event.get("Lng"), new weatherAsyncResponse() {
                        @Override
                        public void processFinish(String weatherData) {
                            // A fetch that reports internet_error adds nothing: that event gets no
                            // handler and its location is not cached.
                            if (!weatherData.equals("internet_error")) {
                                //Cache the fetched weather for this location
                                Log.d("calling", "weather done");
                                // The one-entry map lets writeWeatherData store just this
                                // location; the field gets it too, so later lookups for the same
                                // location find it once this callback has run.
                                LinkedHashMap<String, String> dummy = new LinkedHashMap<>();
                                dummy.put(event.get("Location"), weatherData);
                                AlarmNotificationManager.this.weatherData.put(event.get("Location"), weatherData);
                                csvhandler.writeWeatherData(csvhandler.weatherFile, dummy, true);
                                //Process weather now
                                Log.d("processing", "event");
                                eventHandler currentEventHandler = new eventHandler(null, context, event, weatherData);
                                currentEventHandler.processEvent();
                                Log.d("processing", "event done");
                                AlarmNotificationManager.this.eventList.add(currentEventHandler);
                            }
                        }
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return eventList;
    }

    /**
     * For each special event with an active period, this builds its weather entries and sets its
     * alarm. weatherData must already be set by setupEventNotifications. Otherwise the lookup
     * below throws for every event. An event that throws is skipped; the others still get their
     * alarms.
     */
    public void setupSpecialEventNotifications() {
        try {
            final CSVhandler csvhandler = new CSVhandler(context);
            ArrayList<LinkedHashMap<String, String>> specialEvents = csvhandler.readSpecialEventFile();
            weatherHandler handler = new weatherHandler();
            ArrayList<LinkedHashMap<String, String>> hours = new ArrayList<>();
            ArrayList<specialEvent> weather = null;
            //Get last known location details
            String lastLocationDetails = csvhandler.readSettingsFile("DefaultLocationDetails");
            String[] lastKnownLocationDetails = lastLocationDetails.split(";");
            String lastKnownLocation = lastKnownLocationDetails[0];
            String lastKnownLocationLat = lastKnownLocationDetails[1];
            String lastKnownLocationLng = lastKnownLocationDetails[2];

            // The try is inside the loop, so an event that throws is logged and the loop carries
            // on with the next one.
            for (int i = 0; i < specialEvents.size(); i++) try {
                LinkedHashMap<String, String> event = specialEvents.get(i);
                String eventName = event.get("Event");
                String eventLocation = event.get("Location");
                String notificationPeriod = event.get("Notification Period");
                String interval = event.get("Notification Interval");
                String lat = event.get("Lat");
                String lng = event.get("Lng");
                String id = event.get("id");
                String notiType = event.get("NotiType");
                String locationType = event.get("LocationType");
                Log.i("AlarmNotManager", eventName + " LocationType " + locationType + " LastKnownLoc " + lastKnownLocation);
                // A Notification Period of -1 marks an event with no alarm; such events are read,
                // but nothing is built or set for them.
                if (!notificationPeriod.equals(-1 + "")) {
                    //Set up alarm for special event
                    //If location type is current, update location to last known location
                    if (locationType.equals("current") && !lastKnownLocation.equals(eventLocation)) {
                        Log.i("AlarmNotManager", "Updating " + eventName + " from " + eventLocation + " to " + lastKnownLocation);
                        csvhandler.editSpecialEventFile(eventName, eventLocation, "current", eventName, lastKnownLocation, notificationPeriod, interval, lastKnownLocationLat, lastKnownLocationLng, notiType);
                        eventLocation = lastKnownLocation;
                        lat = lastKnownLocationLat;
                        lng = lastKnownLocationLng;
                    }
                    String rawWeather;
                    if (weatherData.containsKey(eventLocation)) {
                        rawWeather = weatherData.get(eventLocation);
                    } else {
                        // Locations missing from the cache are fetched through MainActivity; the
                        // result is not put into weatherData, so a second event at the same
                        // location fetches again.
                        rawWeather = MainActivity.getRawWeather(context, eventLocation, "");
                    }
                    hWeather = new hourlyWeather(rawWeather);
                    // Air quality is loaded again for each event, at that event's location.
                    airPollutants = null;
                    aqiData = null;
                    //Weather data is available. Get alarm event times
                    if (MainActivity.checkIfPremiumVersion(context)) {
                        // Each event's hourly weather gets the AQI data of its own location.
                        if (airPollutants == null) {
                            airPollutants = new AirPollutants(context, eventLocation, lat, lng);
                            Log.i("AQI", "Loading AQI for AlarmNotificationManager");
                            if (airPollutants.loadAQIData()) {
                                aqiData = airPollutants.getAirPollutantData(eventLocation);
                                hWeather.addAQIData(aqiData);
                                Log.i("AlarmNotMan", "AQI Data added for " + eventLocation);
                            }
                        }
                    }
                    dailyWeather daily = hWeather.getDailyWeather();
                    // Stays -1 when the name matches none of the cases in the switch below.
                    int eventType = -1;
                    // The pollutant type is the first word of the event name. If no AQI data
                    // loaded, weather keeps whatever the previous iteration left, which was
                    // emptied at the end of that iteration, or dropped when that event threw.
                    if (eventName.contains("Air Quality")) {
                        // For premium users the objects loaded above are reused; otherwise AQI is
                        // loaded here, for this event's location only.
                        if (airPollutants==null) {
                                airPollutants = new AirPollutants(context, eventLocation, lat, lng);
                                if (airPollutants.loadAQIData()) {
                                    aqiData = airPollutants.getAirPollutantData(eventLocation);
                                }
                            }
                            // E.g. "Ozone Air Quality" gives Ozone, and filterAQIEntries uses it
                            // to keep the matching entries out of all AQI entries.
                            String[] airPollutantType = eventName.split(" ");
                            String pollutantType = airPollutantType[0];
                        if (aqiData != null) {
                            ArrayList<specialEvent> specialAQIEvents = hWeather.getAirPollutantEntries(aqiData, hourlyWeather.AQI_ALL);
                            // An empty list, rather than the previous event's list, when
                            // getAirPollutantEntries returns null.
                            weather = new ArrayList<>();
                            if (specialAQIEvents != null) {
                                weather = AirPollutants.filterAQIEntries(specialAQIEvents, pollutantType);
                            }
                        }

                    } else {
                        // Maps the fixed event names to codes 0 to 6 by exact, case-sensitive
                        // match; any other name keeps -1 and is handled by the special hours
                        // lookup after the second switch.
                        switch (eventName) {
                            case "Weekend": {
                                eventType = 0;
                                break;
                            }
                            case "Weekly": {
                                eventType = 1;
                                break;
                            }
                            case "Tides": {
                                eventType = 2;
                                break;
                            }
                            case "Camping": {
                                eventType = 3;
                                break;
                            }
                            case "Cold Days": {
                                eventType = 4;
                                break;
                            }
                            case "Tomorrow": {
                                eventType = 5;
                                break;
                            }
                            case "Severe Weather": {
                                eventType = 6;
                                break;
                            }
                        }
                        switch (eventType) {
                            case 0: {
                                weather = hWeather.getWeekendWeather(context);
                                break;
                            }
                            case 1: {
                                weather = new ArrayList<>();
                                // Builds one entry per forecast day, covering 00:00 to 23:00. Days
                                // without hourly data are skipped. A non-numeric "Icon" throws,
                                // and the loop's catch then skips this event.
                                ArrayList<LinkedHashMap<String, String>> weeklyDays = daily.getWeeklyWeather();
                                for (int d = 0; d < weeklyDays.size(); d++) {
                                    LinkedHashMap<String, String> day = weeklyDays.get(d);
                                    String date = day.get("Date");
                                    // Each lookup takes the first row that getWeather returns for
                                    // the date; an empty result throws, and the loop's catch skips
                                    // the event.
                                    String day_details = daily.getWeather(date).get(0).get("Summary");
                                    String high_temp = daily.getWeather(date).get(0).get("Temperature High");
                                    String low_temp = daily.getWeather(date).get(0).get("Temperature Low");
                                    String rain_probability = daily.getWeather(date).get(0).get("Precipitation Probability");
                                    String rain_intensity = daily.getWeather(date).get(0).get("Precipitation Intensity");
                                    String wind_gusts = daily.getWeather(date).get(0).get("Wind Gusts");
                                    ArrayList<LinkedHashMap<String, String>> hourListForDay = hWeather.getHourlyWeatherFromDate(date, "00:00", "23:00");
                                    if (hourListForDay != null) {
                                        // For a date D the entry runs from "D - 00:00" to "D -
                                        // 23:00" and holds that day's hourly rows.
                                        specialEvent entry = new specialEvent("Weekly Forecast", date + " - 00:00", date + " - 23:00", hourListForDay);
                                        entry.setIcon(Integer.parseInt(day.get("Icon")));
                                        entry.setDay_summary(day_details);
                                        entry.setHigh_temp(high_temp);
                                        entry.setLow_temp(low_temp);
                                        entry.setRain_probability(rain_probability);
                                        entry.setRain_intensity(rain_intensity);
                                        entry.setWind(wind_gusts);
                                        weather.add(entry);
                                    }
                                }
                                break;
                            }
                            case 2: {
                                //Tides
                                try {
                                    // Tide failures are caught here rather than by the loop, so
                                    // the alarm is still set, with weather left as it was.
                                    Tides tides = new Tides(lat, lng, hWeather.time_zone, hWeather);
                                    hours = tides.processTideInfo();
                                    hours = tides.processTideInfo();
                                    // No tide data leaves weather unchanged for this event.
                                    if (hours == null) {
                                        Log.d("tide-info", "Empty");
                                    } else {
                                        weather = hWeather.getSpecialEventEntries("Tides", hours);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case 3: {
                                //Camping nights
                                weather = hWeather.getCampingNights(context);
                                break;
                            }
                            case 4: {
                                //Cold nights/days
                                weather = hWeather.getColdDays(context);
                                break;
                            }
                            case 5: {
                                //Full tomorrow
                                weather = hWeather.getDayAhead();
                                break;
                            }
                            case 6: {
                                //Severe Weather
                                ArrayList<LinkedHashMap<String, String>> severe = hWeather.getSevereWeather(context);
                                weather = hWeather.getSpecialEventEntries("Severe Weather", severe);
                                break;
                            }
                        }

                        //Severe weather and events without a dedicated handler are also looked up by their special hours
                        if (eventType == 6 || eventType == -1) {
                            Log.i("AlarmNotMan", "Getting special hours for " + eventName);
                            hours = hWeather.getSpecialEventHours(eventName, context);
                            if (hours != null) {
                                weather = hWeather.getSpecialEventEntries(eventName, hours);
                            }
                        }
                    }
                    // weather may be null here, for example on the first event when no branch
                    // assigned it, and it is passed on as it is.
                    specialEventHandler sEvent = new specialEventHandler(eventName, eventLocation,
                            lat, lng, notificationPeriod, interval, id, notiType,
                            hWeather.time_zone, weather);

                    //set up notification using specialEventHandler object
                    specialEventNotifications notify = new specialEventNotifications(sEvent, Integer.parseInt(id), null, context);
                    notify.setAlarm(true);

                    Log.d("special_event", "set");
                    // The lists are emptied only after setAlarm, so the alarm is set from the full
                    // entries.
                    if (hours != null) {
                        hours.clear();
                    }
                    if (weather != null) {
                        weather.clear();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // As at the end of an iteration: the next event starts without these entries.
                weather = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Returns true only when the alarm was set. No connection, an existing event with the same
     * name and location, or any exception gives false; the connection check comes first, before
     * the file is read.
     */
    public boolean createSpecialAlarm(String eventName, String location, String period, String interval, String notificationType, String locationType) {
        try {
            final CSVhandler csvhandler = new CSVhandler(context);
            if (!CheckConnection.checkConnection(context)) {
                Toast.makeText(context, "Internet connection not available", Toast.LENGTH_LONG).show();
                Log.e("SkyAlarm", "Error creating alarm. No internet");
                return false;
            }
            weatherHandler handler = new weatherHandler();
            specialEventManager manager = new specialEventManager(context, location);
            // The id is the current thread's CPU time in milliseconds, as text; it is written to
            // the file and later parsed as the int alarm ID.
            String id = String.valueOf(SystemClock.currentThreadTimeMillis());
            ArrayList<specialEvent> weather = new ArrayList<>();

            //Check if alarm already exists for calling function
            if (checkSpecialEventExists(eventName, location) != -1) {
                //Alarm already exists, ignore the call
                Log.d("SkyAlarm", eventName + " alarm already exists");
                return false;
            }

            //Get location details
            String locationAddress, eventLocation, lat, lng, time_zone;
            // A location that is not saved is taken as the current one (every caller passes it,
            // and it is the only place MainActivity's getRawWeather finds without the location
            // file): its coordinates come from currentLocation and its time zone from the
            // manager's forecast. The callback's lat, lng and time_zone are its own locals and do
            // not reach these variables.
            lat = "";
            lng = "";
            time_zone = "";
            // A saved location supplies its coordinates and time zone from the locations file
            // straight away.
            if (csvhandler.doesLocationExist(location)) {
                //Location already exists, just pull location details from saved places locations file
                LinkedHashMap<String, String> dataEntry = csvhandler.getLocationDetails(location);
                locationAddress = dataEntry.get("Address");
                lat = dataEntry.get("Lat");
                lng = dataEntry.get("Lng");
                time_zone = dataEntry.get("TimeZone");
                String cc = dataEntry.get("CountryCode");
            } else {
                lat = currentLocation.lat;
                lng = currentLocation.lng;
                time_zone = manager.getTimeZone();
                //Location was not saved before. Retrieve location details and save them
                handler.getLocationDetails(location, new weatherAsyncResponse() {
                    @Override
                    public void processFinish(String details) {
                        // The reply is split on ';' and fields 1 to 4 are taken as latitude,
                        // longitude, time zone and country code; with fewer than five fields this
                        // throws inside the callback and the location is not saved.
                        String[] locationList = details.split(";");
                        String address = location;
                        String lat = locationList[1];
                        String lng = locationList[2];
                        String time_zone = locationList[3];
                        String cc = locationList[4];
                        csvhandler.writeLocationFile(location, lat, lng, time_zone, cc);
                    }
                });
            }
            //Add alarm to special events file
            csvhandler.writeSpecialEventFile(eventName, location, period, interval, lat, lng, id, notificationType, "-1", time_zone, locationType);
            specialEventNotificationList = csvhandler.readSpecialEventFile();
            weather = manager.getSpecialEntries(eventName, location, "", "");

            eventLocation = location;
            //Create special event handler object
            specialEventHandler sEvent = new specialEventHandler(eventName, eventLocation, lat, lng, period, interval, id, notificationType, time_zone, weather);
            //set up notification using specialEventHandler object
            specialEventNotifications notify = new specialEventNotifications(sEvent, Integer.parseInt(id), null, context);
            // The alarm ID is the same id that was written to the file, so
            // setupSpecialEventNotifications later uses the same ID for this event.
            notify.setAlarm(true);

            Log.d("SkyAlarm", eventName + " special event set");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the file index of the first row whose Event and Location equal the arguments
     * exactly, or -1 when none does or the file has no rows. The file is read again on each call;
     * if reading throws, the rows from an earlier call are searched instead.
     */
    public int checkSpecialEventExists(String eventName, String location) {
        try {
            CSVhandler handler = new CSVhandler(context);
            specialEventNotificationList = handler.readSpecialEventFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (specialEventNotificationList.isEmpty()) {
            return -1;
        }
        for (int e = 0; e < specialEventNotificationList.size(); e++) {
            LinkedHashMap<String, String> event = specialEventNotificationList.get(e);
            String event_name = event.get("Event");
            String event_location = event.get("Location");
            if (event_name.equals(eventName) && event_location.equals(location)) {
                return e;
            }
        }
        return -1;
    }
}
