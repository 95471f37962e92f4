/*
 * Parses a forecast JSON string into an ordered list of hourly maps with fixed key names. Each map
 * is stamped with an "EEE dd/MM/yyyy - HH:mm" key in the forecast's own time zone, and only hours
 * from the current hour onward are kept. A dailyWeather built from the same JSON supplies sunrise,
 * sunset, moon phase and per-day summaries. Lookup methods slice the hour list by matching those
 * text keys, and the event methods test each hour against thresholds from specialEventConditions,
 * then merge consecutive matching hours into specialEvent objects. Air-quality values are copied
 * into the hourly maps by addAQIData, and the AQI filters depend on it having run first.
 */
package com.sky.personalweatherman;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built once from the forecast JSON. Every other method reads the hour list the constructor fills,
 * or for air quality adds keys to it, and most also need the time_zone and dWeather the
 * constructor sets.
 */
public class hourlyWeather implements Serializable {

    /**hourlyWeather -  Use this class to construct an hour weather object**/

    private ArrayList<LinkedHashMap<String, String>> hourlyWeatherList;
    /**
     * Daily forecast parsed from the same JSON; it supplies the sunrise and sunset texts, moon
     * phases and the per-day maps that events copy their summaries from.
     */
    private dailyWeather dWeather;
    /**
     * location is assigned only through setLocation and is copied onto every specialEvent built
     * here; units holds the JSON flags.units value.
     */
    private String location, units;
    private String raw_weather = "";

    /**
     * Scratch fields the constructor overwrites for each kept hour, so once it finishes they hold
     * the last kept hour's values. date is overwritten for every hour in the feed, including
     * skipped ones.
     */
    public String summary, date, temperature, humidity, wind_direction, wind_speed, wind_gust,
                  precipitation_probability, precipitation_intensity, uvIndex, time_zone, sunriseTime,
                  precipitation_max_time, cloud_cover, real_temperature;
    /**
     * Mipmap resource id chosen by getIcon for the last kept hour.
     */
    public int icon;
    /**
     * Set only after the whole hourly array was parsed; it stays false when the constructor caught
     * an exception.
     */
    public boolean bProcessingComplete = false;

    //AQI Events
    private ArrayList<LinkedHashMap<String, String>> airPollutantData;
    /**
     * Set by addAQIData once its loop finishes without an exception, even when no entry matched;
     * getAirPollutantEntries and getSpecialEventActivities branch on it.
     */
    private boolean bContainsAQIData = false;

    /**
     * Locale.ENGLISH keeps the "EEE" weekday abbreviations the same across device locales, which
     * the string matching of stored dates relies on. Static, as DateTimeFormatter is not
     * serializable.
     */
    static final DateTimeFormatter dtfDateTime = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH);
    /**
     * Turns a date-time into its "EEE dd/MM/yyyy" date text, the form that dailyWeather lookups
     * and the date window methods expect.
     */
    static final DateTimeFormatter dtfDate = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);
    /**
     * Used with dtfDate in the constructor to split an hour key into a date and a time.
     */
    static final DateTimeFormatter dtfTime = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);


    /**
     * Any exception, such as a missing JSON key, an unknown zone id or a non-array "data", is
     * caught and logged, leaving bProcessingComplete false. If dailyWeather's constructor throws,
     * hourlyWeatherList is still null when later list methods run.
     */
    public hourlyWeather(String weather) {
        try {

            // Built first, so dWeather is set even if the hourly part of the JSON fails to parse.
            dWeather = new dailyWeather(weather);
            hourlyWeatherList = new ArrayList<LinkedHashMap<String, String>>();

            // The string is parsed again here for the time zone, flags and hourly block.
            JSONObject weatherObject = new JSONObject(weather);

            // time_zone must be a region id accepted by ZoneId.of, since every later
            // ZoneId.of(time_zone) call relies on it.
            time_zone = weatherObject.getString("timezone");
            JSONObject flags = weatherObject.getJSONObject("flags");

            // flags.units is required; a feed without it throws before the loop, and the hourly
            // list stays empty.
            units = flags.getString("units");
            // Now is taken in the forecast's zone, not the device's, so the hour filter below
            // compares against the forecast location's wall clock.
            ZonedDateTime zDateTime = Instant.now().atZone(ZoneId.of(time_zone));

            // Formatting and parsing back keeps only the date; the time line below keeps hours and
            // minutes and drops seconds.
            LocalDate currentDate = LocalDate.parse(dtfDate.format(zDateTime.toLocalDateTime()), dtfDate);
            LocalTime currentTime = LocalTime.parse(dtfTime.format(zDateTime.toLocalDateTime()), dtfTime);

            JSONObject  hourWeather = weatherObject.getJSONObject("hourly");
            // get returns Object, so a "data" value that is not an array throws
            // ClassCastException, which the catch below absorbs.
            JSONArray hourWeatherData = (JSONArray) hourWeather.get("data");

            for (int i = 0; i < hourWeatherData.length(); i++) {
                JSONObject hourObject = hourWeatherData.getJSONObject(i);
                LinkedHashMap<String, String> hourlyElement = new LinkedHashMap<>();
                // setTime turns the epoch-seconds "time" into the hour key; the field date is
                // reused to hold that key.
                date = setTime(hourObject.getString("time"));

                // The key is parsed back to split it into a date and a time for the comparison
                // below.
                LocalDate Date_Date = LocalDate.parse(dtfDate.format(LocalDateTime.parse(date, dtfDateTime)), dtfDate);
                LocalTime dTime = LocalTime.parse(dtfTime.format(LocalDateTime.parse(date, dtfDateTime)), dtfTime);

                // Keeps hours on later dates, and on today only those at or after the current
                // hour. With the clock at 14:37 the truncated time is 14:00, so 13:00 is dropped
                // and 14:00 is kept; index 0 is therefore the current hour when the feed contains
                // it.
                if(!(currentDate.isAfter(Date_Date) || (currentDate.isEqual(Date_Date) && currentTime.truncatedTo(ChronoUnit.HOURS).isAfter(dTime))))   {
                    summary = hourObject.getString("summary");
                    // getIcon runs before the map is built, so the stored "Icon" is a resource id
                    // in text form.
                    icon = getIcon(hourObject.getString("icon"));
                    // Commas become dots so that later Double.parseDouble calls accept the text;
                    // humidity, cloud cover and UV index are stored as read.
                    precipitation_intensity = hourObject.getString("precipIntensity").replace(",", ".");
                    precipitation_probability = hourObject.getString("precipProbability").replace(",", ".");
                    temperature = hourObject.getString("temperature").replace(",", ".");
                    real_temperature = hourObject.getString("apparentTemperature").replace(",", ".");
                    humidity = hourObject.getString("humidity");
                    wind_speed = hourObject.getString("windSpeed").replace(",", ".");
                    wind_gust = hourObject.getString("windGust").replace(",", ".");
                    wind_direction = hourObject.getString("windBearing").replace(",", ".");
                    cloud_cover = hourObject.getString("cloudCover");
                    uvIndex = hourObject.getString("uvIndex");

                    // Every reader in this class looks values up by these exact key strings, so
                    // renaming one here means changing all of its lookups.
                    hourlyElement.put("Date", date);
                    hourlyElement.put("Summary", summary);
                    hourlyElement.put("Icon", String.valueOf(icon));
                    hourlyElement.put("Precipitation Probability", precipitation_probability);
                    hourlyElement.put("Precipitation Intensity", precipitation_intensity);
                    hourlyElement.put("Temperature", temperature);
                    hourlyElement.put("Real Feel", real_temperature);
                    hourlyElement.put("Humidity", humidity);
                    hourlyElement.put("Wind Speed", wind_speed);
                    hourlyElement.put("Wind Gusts", wind_gust);
                    hourlyElement.put("Wind Direction", wind_direction);
                    hourlyElement.put("Cloud Cover", cloud_cover);
                    hourlyElement.put("UV", uvIndex);

                    // Entries keep the feed's order. The index-range slicing in the window methods
                    // and the run merging in getSpecialEventEntries rely on that order being
                    // ascending hour by hour.
                    hourlyWeatherList.add(hourlyElement);
                }



            }
            //End for loop

            Log.d("done", "processing hWeather");

            bProcessingComplete = true;

        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }

    }

    /**
     * Returns the temperature of the first kept hour, which is the current hour when the feed has
     * it, by looking up index 0's own key. An empty list throws IndexOutOfBoundsException.
     */
    public String getCurrentTemperature() {
        Date result = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH);
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH);
        LocalDateTime ldt = LocalDateTime.parse(sdf.format(result), dtf);
        ldt = ldt.truncatedTo(ChronoUnit.HOURS);

        return getHourlyWeatherFromDateTime(hourlyWeatherList.get(0).get("Date")).get("Temperature");
    }
    /**
     * Returns index 0's icon resource id as text; an empty list throws.
     */
    public String getCurrentIcon() {
        return (hourlyWeatherList.get(0).get("Icon"));
    }

    /**
     * Linear scan comparing whole keys with equals, so inputDateTime must be exactly "EEE
     * dd/MM/yyyy - HH:mm". Returns the shared map itself, or null when no key matches, and logs
     * every comparison.
     */
    public LinkedHashMap<String, String> getHourlyWeatherFromDateTime(String inputDateTime) {

        for(int i = 0; i < hourlyWeatherList.size(); i++) {
            LinkedHashMap<String, String> hourElement = hourlyWeatherList.get(i);
            Log.i("hourlyWeather", "Looking for " + hourElement.get("Date") + " and " + inputDateTime);

            if(hourElement.get("Date").equals(inputDateTime)) {
                return hourElement;
            }
        }
        Log.i("hourlyWeather", "Error could not find date-time");
        return null;
    }

    /**
     * Same exact-key scan as above, but it returns the list position, or null when the key is
     * absent; addAQIData uses the null to skip pollutant rows that have no matching hour.
     */
    public Integer getHourlyWeatherIndexFromDateTime(String inputDateTime) {

        for(int i = 0; i < hourlyWeatherList.size(); i++) {
            LinkedHashMap<String, String> hourElement = hourlyWeatherList.get(i);

            if(hourElement.get("Date").equals(inputDateTime)) {
                return i;
            }
        }
        return null;
    }


    //Converts epoch seconds to "EEE dd/MM/yyyy - HH:mm" in the forecast's time zone
    private String setTime(String inputTime) {

        // Long.parseLong needs a whole number of seconds. A decimal or empty "time" throws
        // NumberFormatException, which the constructor's catch absorbs, ending the parse.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH);
        Instant instant = Instant.ofEpochSecond(Long.parseLong(inputTime));
        // Formatting in the forecast's zone makes the key show local wall-clock time there, which
        // is what the sunrise and sunset text matching elsewhere compares against.
        ZonedDateTime zdt = instant.atZone(ZoneId.of(time_zone));

        return zdt.format(dtf);
    }

    public dailyWeather getDailyWeather() {
        return dWeather;
    }


    //------------------------------------------
    public String getLocation() {
        return location;
    }
    /**
     * Events copy the location when they are created, so set it before building events that should
     * carry it.
     */
    public void setLocation(String newLocation) {
        this.location = newLocation;
    }

    /**
     * Maps the feed's icon name to a mipmap id. Rain and sleet share one image, and any name not
     * listed keeps the sun default.
     */
    public int getIcon(String weatherIcon) {
        int icon = R.mipmap.sun;
        switch (weatherIcon) {
            case "rain":
                icon = R.mipmap.rainy;
                break;
            case "snow":
                icon = R.mipmap.snow;
                break;
            case "sleet":
                icon = R.mipmap.rainy;
                break;
            case "fog":
                icon = R.mipmap.fog;
                break;
            case "wind":
                icon = R.mipmap.windy;
                break;
            case "cloudy":
                icon = R.mipmap.cloudy;
                break;
            case "partly-cloudy-day":
                icon = R.mipmap.partly_cloud;
                break;
            case "partly-cloudy-night":
                icon = R.mipmap.partly_cloudy_night;
                break;
            case "clear-night":
                icon = R.mipmap.moonlit;
                break;
        }
        return icon;
    }


    /**
     * Returns null when the list is missing or empty, and an index out of range throws.
     */
    public LinkedHashMap<String, String> getHourlyWeatherElement(Integer index) {

        if(hourlyWeatherList == null) {
            return null;
        }

        if(hourlyWeatherList.isEmpty()) {
            return null;
        }

        // index is unboxed here, so passing null throws NullPointerException.
        return hourlyWeatherList.get(index);
    }

    /**
     * Substring test against each candidate in turn. Returns true on the first hit and false for
     * an empty array; an empty string in times matches any date.
     */
    public boolean stringContainsAcceptableTime(String date, String[] times) {
        for(int i = 0; i < times.length; i++) {
            if(date.contains(times[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * dateIn is "EEE dd/MM/yyyy" and the times are "HH:mm". Returns null when the window has
     * already ended in the forecast zone and an empty list when the start hour is not in the list.
     * Otherwise it returns the shared maps from the start hour through the end hour inclusive.
     */
    public ArrayList<LinkedHashMap<String, String>> getHourlyWeatherFromDate(String dateIn, String startTime, String endTime) {
        LocalDateTime dtSTime, dtETime, curTime;
        // No " - " separator here, because dateIn and the times are joined with a single space
        // below.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);
        String curTable = "";

        ArrayList<LinkedHashMap<String, String>> listHourlyWeather = new ArrayList<>();

        //Convert to a date time format to determine which table to compare with
        dtSTime = LocalDateTime.parse(dateIn + " " + startTime, dtf);
        // Both ends are parsed only for the time comparisons; the list search below matches text,
        // not these values.
        dtETime = LocalDateTime.parse(dateIn + " " + endTime, dtf);

        //Get the current date and align start of window to current time if necessary
        curTime = ZonedDateTime.now(ZoneId.of(time_zone)).truncatedTo(ChronoUnit.HOURS).toLocalDateTime();

        // Once the window has begun, the start becomes the full key of the current hour, such as
        // "Mon dd/MM/yyyy - 09:00", which the substring test below then matches exactly. Because
        // the list starts at the current hour, this usually selects index 0.
        if(curTime.isAfter(dtSTime)) {
            DateTimeFormatter dtToPrint = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH);

            startTime = dtToPrint.format(curTime);
        }

        // A window whose end hour is already past yields null rather than an empty list; callers
        // such as getSevereWeather test for null.
        if(curTime.isAfter(dtETime)) {
            return null;
        }

        boolean bStartComputed = false;
        // id counts the entries scanned; -1 marks a start or end that has not been found yet.
        int id = 0, startTimeId = -1, endTimeId = -1;

        /**
         * After calculating the start and end times for this event list the times
         * have to be determined and computed before additional code is ran to add
         * event objects
         */

        for(LinkedHashMap<String, String> map : hourlyWeatherList) {

            curTable = map.get("Date");
            // Only entries on dateIn are considered. "HH:mm" text contains a colon, so it can only
            // match the time part of a key, never the date part.
            if(curTable.contains(dateIn)) {
                if(curTable.contains(dateIn) && curTable.contains(startTime)) {
                    startTimeId = id;
                    bStartComputed = true;
                }
                /**End time can only be detected if start time has already been detected**/
                if(bStartComputed == true && curTable.contains(endTime)) {
                    // The end test runs in the same iteration as the start test, so equal start
                    // and end times give a one-hour window.
                    endTimeId = id;
                    // Breaking here skips the id increment, so id stays at the end entry's index.
                    break;
                }
            }
            id++;
        }


        //Edge case that in this detector has an error due to a start date not having an end date
        if(startTimeId != -1 && endTimeId == -1) {
            // When no end hour was found, the loop ran to completion, so id equals the list size
            // and the window stretches to the last entry, possibly past dateIn. With 48 entries
            // and the start at index 40, the end becomes 47.
            endTimeId = id - 1;
        }


        //Compute
        if(endTimeId != -1 && startTimeId == -1) {
            startTimeId = 0;
        }

        if(startTimeId != -1 && endTimeId != -1) {
            // The range is inclusive and adds the same map objects held by hourlyWeatherList, so
            // changes made through the result also change the stored hours.
            for(int i = startTimeId; i <= endTimeId; i++) {
                listHourlyWeather.add(hourlyWeatherList.get(i));
            }
        }

        return listHourlyWeather;
    }


    //Variant for a window whose start and end fall on different dates
    //EEE dd/MM/yyyy HH:mm
    public ArrayList<LinkedHashMap<String, String>> getHourlyWeatherFromDate(String dateStart, String dateEnd, String startTime, String endTime) {
        // dateStart and dateEnd are "EEE dd/MM/yyyy" and the times are "HH:mm". The return rules
        // match the single-date overload, but the scan is not limited to one date, and the start
        // must match on date and time together.
        LocalDateTime dtFStartTime, dtFEndTime, curTime;
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);
        String dtFullString = "";

        ArrayList<LinkedHashMap<String, String>> listHourlyWeather = new ArrayList<>();

        //Convert to a date time format to determine which table to compare with
        dtFStartTime = LocalDateTime.parse(dateStart + " " + startTime, dtf);
        dtFEndTime = LocalDateTime.parse(dateEnd + " " + endTime, dtf);

        //Get the current date and align start of window to current time if necessary
        curTime = ZonedDateTime.now(ZoneId.of(time_zone)).truncatedTo(ChronoUnit.HOURS).toLocalDateTime();

        // Once the window has started, it starts at the current hour, on the current date.
        if(curTime.isAfter(dtFStartTime)) {
            DateTimeFormatter dtfPrint = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH);

            startTime = dtfPrint.format(curTime);
            // The start date also moves to the current date, so a window that began on an earlier
            // day is searched from the current hour.
            dateStart = dtfDate.format(curTime);
        }

        if(curTime.isAfter(dtFEndTime)) {
            return null;
        }

        boolean bStartComputed = false;
        int id = 0, startTimeId = -1, endTimeId = -1;

        /**After calculating the start and end times for this event list the times
         * have to be determined and computed before additional code is ran to add
         * event objects
         */

        for(LinkedHashMap<String, String> map : hourlyWeatherList) {
            dtFullString = map.get("Date");

            // With the start rewritten to a full key, the date and time tests together match only
            // the current hour's entry.
            if(dtFullString.contains(dateStart) && dtFullString.contains(startTime)) {
                startTimeId = id;
                bStartComputed = true;
            }
            /**End of end time can only be detected if start time has already been detected**/
            if(bStartComputed == true && dtFullString.contains(dateEnd) && dtFullString.contains(endTime)) {
                // The end must contain both dateEnd and endTime, so a window spanning midnight
                // ends on the later date rather than at the first matching clock time.
                endTimeId = id;
                break;
            }
            id++;
        }

        //Edge case that in this detector has an error due to a start date not having an end date
        if(startTimeId != -1 && endTimeId == -1) {
            // As in the single-date overload, a missing end hour extends the window to the list's
            // last entry.
            endTimeId = id - 1;
        }


        //Compute
        if(endTimeId != -1 && startTimeId == -1) {
            startTimeId = 0;
        }

        if(startTimeId != -1 && endTimeId != -1) {
            for(int i = startTimeId; i <= endTimeId; i++) {
                listHourlyWeather.add(hourlyWeatherList.get(i));
            }
        }

        return listHourlyWeather;
    }

    /** Given a date-time string (dd/MM/yyyy - HH:mm) return a specific array element
     * if it exists
     */
    public LinkedHashMap<String, String> getSingleHourlyWeatherFromTime(String dateTimeString) {

        // The input has no weekday, so entries are matched by substring: a key "Mon dd/MM/yyyy -
        // 15:00" contains "dd/MM/yyyy - 15:00".
        DateTimeFormatter dtfPattern = DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm", Locale.ENGLISH);
        LocalDateTime ldtDateTime = LocalDateTime.parse(dateTimeString, dtfPattern);
        // The requested hour is placed in the forecast's zone so it can be compared with that
        // zone's current hour.
        ZonedDateTime zdt = ldtDateTime.atZone(ZoneId.of(time_zone));


        for(LinkedHashMap<String, String> map : hourlyWeatherList) {
            String dateTimeEntry = map.get("Date");
            ZonedDateTime tmpZdt = ZonedDateTime.now(ZoneId.of(time_zone)).truncatedTo(ChronoUnit.HOURS);


            // A requested hour earlier than the current hour makes every iteration continue, so
            // past hours return null. The current hour itself is not after the request and is
            // still searched.
            if(tmpZdt.isAfter(zdt)) {
                continue;
            }

            if(dateTimeEntry.contains(dateTimeString)) {
                return map;
            }

        }

        return null;
    }


    //EEE dd/MM/yyyy - HH:mm
    public ArrayList<LinkedHashMap<String, String>> getHourlyWeatherFromTime(String startDateTime, String endDateTime) {
        // Both arguments must be full keys, "EEE dd/MM/yyyy - HH:mm". Unlike the date overloads, a
        // missing start or end yields an empty list rather than extending to the list's end.
        ArrayList<LinkedHashMap<String, String>> listHourlyWeather = new ArrayList<>();

        LocalDateTime ldtStart = LocalDateTime.parse(startDateTime, DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH));

        LocalDateTime ldtEnd = LocalDateTime.parse(endDateTime, DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH));

        ZonedDateTime zdtStart = ldtStart.atZone(ZoneId.of(time_zone));
        ZonedDateTime zdtEnd = ldtEnd.atZone(ZoneId.of(time_zone));
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH", Locale.ENGLISH);

        // A past start is only logged. Since the constructor dropped hours before the current one,
        // such a start is found only when it is the current hour, as with 14:00 checked at 14:37.
        if(ZonedDateTime.now(ZoneId.of(time_zone)).isAfter(zdtStart)) {

            int currentHour = ZonedDateTime.now(ZoneId.of(time_zone)).getHour();
            int startHour = Integer.parseInt(dtf.format(zdtStart));

            if(currentHour > startHour) {
                Log.d("Expired", "Start time");
            }
        }


        if(ZonedDateTime.now(ZoneId.of(time_zone)).isAfter(zdtEnd)) {
            int currentHour = ZonedDateTime.now(ZoneId.of(time_zone)).getHour();
            int endHour = Integer.parseInt(dtf.format(zdtEnd));

            // A null result needs both conditions: now is after the end, and the current hour of
            // day is above the end's hour of day. An end at 14:00 checked at 14:37 passes, and so
            // does an end on an earlier day with a later clock hour, such as 23:00 checked at
            // 10:00, which is then searched normally.
            if(currentHour > endHour) {
                Log.d("Expired", "End time");
                return null;
            }
        }


        int id = 0, startTimeId = -1, endTimeId = -1;
        boolean bStartTimeComputed = false;

        //Find start and end time id's
        for(LinkedHashMap<String, String> map : hourlyWeatherList) {
            String curTable = map.get("Date");

            // Because both sides are full keys, this substring test is an exact match.
            if(curTable.contains(startDateTime)) {
                startTimeId = id;
                bStartTimeComputed = true;
            }

            /** End time can only be detected if the start time has already been computed**/
            if(bStartTimeComputed == true && curTable.contains(endDateTime)) {
                // There is no extension of the kind the date overloads use, so an end not found
                // after the start leaves endTimeId at -1 and the result empty.
                endTimeId = id;
                break;
            }

            id++;
        }

        //Compute event entries to store in list
        if(startTimeId != -1 && endTimeId != -1) {
            for(int i = startTimeId; i <= endTimeId; i++) {
                listHourlyWeather.add(hourlyWeatherList.get(i));
            }
        }

        return listHourlyWeather;

    }

    /**
     * Text dump of every kept hour as "key: value" lines with a blank gap between hours; it
     * includes the pollutant keys once addAQIData has added them.
     */
    public String getWeeklyHourlyWeather() {

        StringBuilder allListItems = new StringBuilder();

        for(int i = 0; i < hourlyWeatherList.size(); i++) {
            Map<String, String> map = hourlyWeatherList.get(i);

            for (Map.Entry<String, String> entry : map.entrySet())
            {
                allListItems.append(entry.getKey() + ": " + entry.getValue() + "\n");
            }
            allListItems.append("\n\n");
        }

        return allListItems.toString();
    }

    public ArrayList<LinkedHashMap<String, String>> getHourlyWeatherList() {
        return hourlyWeatherList;
    }

    /********************************
     * CAMPING ARRAY
     * Create a list of when the camping requirements have been met from sunset to sunrise
     * EEE dd/MM/yyyy - HH:mm
     */
    public ArrayList<specialEvent> getCampingNights(Context context) {
        specialEventConditions sec = new specialEventConditions();
        sec.setContext(context);

        // One sunrise text and one sunset text from dailyWeather are matched against every day's
        // keys. A night is found only when those texts appear inside entry keys; if no key
        // contains the sunset text, the result is null.
        String sunriseTime = dWeather.getSunriseTime();
        String sunsetTime = dWeather.getSunsetTime();

        ArrayList<LocalDateTime> listCampingNights = new ArrayList<>();
        ArrayList<specialEvent> listEvents = new ArrayList<specialEvent>();

        DateTimeFormatter dtfToEventFormat = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);

        String curTable = "";

        int id = 0;
        int startTimeId = -1;
        int endTimeId = -1;
        boolean bStartTimeComputed = false;

        for(LinkedHashMap<String, String> map : hourlyWeatherList) {

            // An entry containing the sunset text opens a night, and curTable keeps its key so the
            // event date can be taken from it.
            if(map.get("Date").contains(sunsetTime)) {
                curTable = map.get("Date");
                startTimeId = id;
                bStartTimeComputed = true;
            }

            //Compute end time
            if(map.get("Date").contains(sunriseTime) && bStartTimeComputed == true) {
                // The sunrise hour closes the night only after a sunset has been seen.
                endTimeId = id;
            }

            id++;

            // Both ids must exceed 0 in the test below, so a sunset at index 0 never starts a
            // night. The reset to 0 after each evaluation keeps the test false until the next
            // sunset and sunrise pair is found.
            boolean bCampingConditionReached = false;

            //Compute camping event after finding a sunset and sunrise time
            if(startTimeId > 0 && endTimeId > 0) {

                bCampingConditionReached = false;
                int i = startTimeId;

                // Checks every hour from the sunset entry up to, but not including, the sunrise
                // entry; the first failing hour stops the check, and no event is made.
                while(i < endTimeId) {
                    LinkedHashMap<String, String> hourEntry = hourlyWeatherList.get(i);

                    // Stored values are text with dots as decimal separators. A non-numeric value
                    // throws NumberFormatException out of this method.
                    double hourlyTemperature = Double.parseDouble(hourEntry.get("Temperature"));
                    double precipProbability = Double.parseDouble(hourEntry.get("Precipitation Probability"));
                    double precipIntensity = Double.parseDouble(hourEntry.get("Precipitation Intensity"));
                    double windGusts = Double.parseDouble(hourEntry.get("Wind Gusts"));

                    /**Checking conditions, if one of the conditions is not met for the hour
                     * then break statement is called and start/end times reset
                     */
                    if (hourlyTemperature > sec.getSpecialEventCondition("Camping", "Temperature")
                            && precipProbability <= sec.getSpecialEventCondition("Camping", "Precipitation Probability")
                            && precipIntensity <= sec.getSpecialEventCondition("Camping", "Precipitation Intensity")
                            && windGusts <= sec.getSpecialEventCondition("Camping", "Wind Gusts"))
                         {
                            // Temperature must be strictly above its threshold, while the other
                            // three may equal theirs; with a threshold of 10, an hour at exactly
                            // 10 fails.
                            bCampingConditionReached = true;
                            i++;
                    }
                    else {
                        bCampingConditionReached = false;
                        break;
                    }
                }

                //Report to the array the camping nights
                if(bCampingConditionReached == true) {

                    //Extract dates from sunset and sunrise times
                    LocalDateTime fromTime = LocalDateTime.parse(curTable, DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH));
                    // The event runs from the sunset on the night's first date to the sunrise on
                    // the following date.
                    LocalDateTime toTime = fromTime.plusDays(1);

                    String summaryTime = dtfToEventFormat.format(fromTime);
                    // Event times are rebuilt as full keys so that getHourlyWeatherFromTime can
                    // match them exactly.
                    String fromTimeString = dtfToEventFormat.format(fromTime) + " - " + sunsetTime;
                    String toTimeString = dtfToEventFormat.format(toTime) + " - " + sunriseTime;

                    //Array to store hour weather in the event
                    ArrayList<LinkedHashMap<String, String>> listHourEvent = getHourlyWeatherFromTime(fromTimeString, toTimeString);

                    //Creation of special event
                    String day_summary = dWeather.getWeather(summaryTime).get(0).get("Summary");
                    // Daily fields are read from the first map that dWeather.getWeather returns
                    // for the sunset's date.
                    String temp_max = dWeather.getWeather(summaryTime).get(0).get("Temperature High");
                    String temp_min = dWeather.getWeather(summaryTime).get(0).get("Temperature Low");
                    String precipProbability = dWeather.getWeather(summaryTime).get(0).get("Precipitation Probability");
                    String precipIntensity = dWeather.getWeather(summaryTime).get(0).get("Precipitation Intensity");
                    String windGusts = dWeather.getWeather(summaryTime).get(0).get("Wind Gusts");
                    String sunriseT = dWeather.getWeather(summaryTime).get(0).get("Sunrise Time");
                    String sunsetT = dWeather.getWeather(summaryTime).get(0).get("Sunset Time");
                    String moonPhase = dWeather.getWeather(summaryTime).get(0).get("Moon Phase");
                    specialEvent newEvent = new specialEvent("Camping", fromTimeString, toTimeString, listHourEvent);
                    newEvent.setDay_summary(day_summary);
                    newEvent.setWind(windGusts);
                    newEvent.setLocation(this.location);
                    newEvent.setSunriseTime(sunriseT);
                    newEvent.setSunsetTime(sunsetT);
                    newEvent.setMoonPhase(moonPhase);
                    listEvents.add(newEvent);

                    bCampingConditionReached = false;
                }

                // Reset so the next sunset starts a fresh night; the ids go to 0, which the > 0
                // test treats as unset.
                bStartTimeComputed = false;
                startTimeId = 0;
                endTimeId = 0;
            } //End if
        } //end for loop

        // When no night qualifies the result is null rather than an empty list;
        // getSpecialEventActivities checks for that.
        if(listEvents.isEmpty()) {
            return null;
        }
        else {
            return listEvents;
        }

    }

    /*****************************************************
     * Create a list of when the cold days requirements have been met
     * EEE dd/MM/yyyy - HH:mm
     * Every hour from sunrise to sunset must stay at or below the maximum temperature
     *****************************************************/



    public ArrayList<specialEvent> getColdDays(Context context) {
        // Everything sits inside one try, so any exception, including a failed parse or a missing
        // daily entry, prints a stack trace and returns null, the same result as finding no cold
        // day.
        try{
            Log.i("Sky", "Looking for Cold Days");
        specialEventConditions sec = new specialEventConditions();
        sec.setContext(context);

        String sunriseTime = dWeather.getSunriseTime();
        String sunsetTime = dWeather.getSunsetTime();

        // Today's sunrise is built from the device's local date and clock, not the forecast's
        // zone, combined with the same sunrise text used for every day.
        LocalDateTime currentSunriseTime = LocalDateTime.parse(LocalDate.now().format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH)) + " - " + sunriseTime, DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH));

        LocalDateTime currentTime = LocalDateTime.now();

        boolean bSunriseTimeByPassed = false;

        ArrayList<LocalDateTime> listColdDays = new ArrayList<>();
        ArrayList<specialEvent> listEvents = new ArrayList<specialEvent>();

        DateTimeFormatter dtfToEventFormat = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);
        boolean firstDay = true;

        String curTable = "";

        int id = 0;
        int startTimeId = -1;
        int endTimeId = -1;
        boolean bStartTimeComputed = false;

        /** Bypass sunrise time if today's sunrise has already passed */
        if(currentTime.isAfter(currentSunriseTime)) {
            Log.i("Sky", "Bypassing sunrise time for today");
            // When the device clock is past today's sunrise, the first day starts at the first
            // kept hour instead of waiting for a sunrise entry the constructor has already
            // dropped.
            bSunriseTimeByPassed = true;
        }


        for(LinkedHashMap<String, String> map : hourlyWeatherList) {

            //When today's sunrise has passed, the first available hour starts the day instead

            if(bSunriseTimeByPassed == true && bStartTimeComputed == false) {
               // Runs only on the first iteration and makes index 0 the start of the first day;
               // the else branch keeps that same entry from also being tested as a sunrise.
               curTable = map.get("Date");
               startTimeId = 0;
               bStartTimeComputed = true;
               bSunriseTimeByPassed = false;
            }

            else if(map.get("Date").contains(sunriseTime)) {
                // Later days open at the entry that contains the sunrise text.
                curTable = map.get("Date");
                startTimeId = id;
                bSunriseTimeByPassed = false;
                bStartTimeComputed = true;
            }



            //Compute end time
            if(map.get("Date").contains(sunsetTime) && bStartTimeComputed == true) {
                // The sunset hour closes the day; with the start at index 0 and the sunset at
                // index 5, hours 0 to 4 are checked below.
                endTimeId = id;
            }

            id++;

            boolean bColdDayConditionReached = false;

            //Compute cold day event after finding a sunrise and sunset time
            if(startTimeId > -1 && endTimeId > -1) {

                // Unlike camping, index 0 counts as a valid start here because the unset marker is
                // -1.
                bColdDayConditionReached = false;
                int i = startTimeId;

                while(i < endTimeId) {
                    LinkedHashMap<String, String> hourEntry = hourlyWeatherList.get(i);

                    // Temperatures are rounded to the nearest whole number before comparing, so
                    // 4.5 becomes 5 and is tested as 5 against the maximum.
                    double hourlyTemperature =  Math.round(Double.parseDouble(hourEntry.get("Temperature")));

                    /**Checking conditions, if one of the conditions is not met for the hour
                     * then break statement is called and start/end times reset
                     */
                    if (hourlyTemperature <= sec.getSpecialEventCondition("Cold Days", "Temperature Max")) {
                        // Every hour from the start up to the sunset entry must be at or below the
                        // maximum; one warmer hour ends the check with no event.
                        bColdDayConditionReached = true;
                        i++;
                    }
                    else {
                        bColdDayConditionReached = false;
                        break;
                    }
                }

                //Report the cold day to the array
                if(bColdDayConditionReached == true) {
                    //Extract date from sunrise time
                    LocalDateTime fromTime = LocalDateTime.parse(curTable, DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH));

                    String summaryTime = dtfToEventFormat.format(fromTime);
                    Log.i("Sky", "Found a cold day on " + summaryTime);


                    // From and to are the sunrise and the sunset on the start entry's date.
                    String fromTimeString = dtfToEventFormat.format(fromTime) + " - " + sunriseTime;
                    String toTimeString = dtfToEventFormat.format(fromTime) + " - " + sunsetTime;

                    //The first cold day starts from the first available hour
                    ArrayList<LinkedHashMap<String, String>> listHourEvent;

                    // firstDay is cleared only when an event is reported, so whichever cold day is
                    // reported first starts at index 0's key, even if it is not the first day
                    // scanned.
                    if(firstDay) {
                        fromTimeString = hourlyWeatherList.get(0).get("Date");
                        listHourEvent = getHourlyWeatherFromTime(fromTimeString, toTimeString);
                        firstDay = false;
                    }
                    else {
                        listHourEvent = getHourlyWeatherFromTime(fromTimeString, toTimeString);
                    }

                    //Creation of special event
                    String day_summary = dWeather.getWeather(summaryTime).get(0).get("Summary");
                    String temp_max = dWeather.getWeather(summaryTime).get(0).get("Temperature High");
                    String temp_min = dWeather.getWeather(summaryTime).get(0).get("Temperature Low");
                    String precipProbability = dWeather.getWeather(summaryTime).get(0).get("Precipitation Probability");
                    String precipIntensity = dWeather.getWeather(summaryTime).get(0).get("Precipitation Intensity");
                    String windGusts = dWeather.getWeather(summaryTime).get(0).get("Wind Gusts");
                    String sunriseT = dWeather.getWeather(summaryTime).get(0).get("Sunrise Time");
                    String sunsetT = dWeather.getWeather(summaryTime).get(0).get("Sunset Time");
                    String moonPhase = dWeather.getWeather(summaryTime).get(0).get("Moon Phase");

                    specialEvent newEvent = new specialEvent("Cold Days", fromTimeString, toTimeString, listHourEvent);
                    newEvent.setDay_summary(day_summary);
                    newEvent.setWind(windGusts);
                    newEvent.setLocation(this.location);
                    newEvent.setSunriseTime(sunriseT);
                    newEvent.setSunsetTime(sunsetT);
                    newEvent.setMoonPhase(moonPhase);

                    listEvents.add(newEvent);

                    bColdDayConditionReached = false;
                }

                // All markers go back to -1 so the next sunrise starts a new day; the bypass flag
                // stays off, so only the first day can start without a sunrise entry.
                endTimeId = -1;
                bSunriseTimeByPassed = false;
                bStartTimeComputed = false;
                startTimeId = -1;
            } //End if
        } //end for loop

        if(listEvents.isEmpty()) {
            return null;
        }
        else {
            return listEvents;
        }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }




    /***************
     * Remember if it's day or night. All day and night events need a start and end date for the algorithm
     * Use Sunrise and Sunset time for day and night events. For evening events get sunset time to
     * current day at 00:00. For mid morning get start sunrise time to current day at 00:00
     */

    /***** AIR QUALITY ********/
    public boolean addAQIData(ArrayList<LinkedHashMap<String, String>> data) {
        try {
            for (int i = 0; i < data.size(); i++) {
                // Each row's "Date" is "EEE dd/MM/yyyy HH:mm". Splitting on spaces gives three
                // parts, which are rejoined with " - " to form the hourly key, so "Mon dd/MM/yyyy
                // 14:00" becomes "Mon dd/MM/yyyy - 14:00".
                LinkedHashMap<String, String> map = data.get(i);

                //Split date "EEE dd/MM/yyyy HH:mm"
                String[] dateTimeAQI = map.get("Date").split(" ");

                //Find the matching hourly entry ("EEE dd/MM/yyyy - HH:mm") and copy the pollutant values into it
                Integer dWeatherId = getHourlyWeatherIndexFromDateTime(dateTimeAQI[0] + " " + dateTimeAQI[1] + " - " + dateTimeAQI[2]);

                // Rows with no matching hour, such as those before the current hour, are skipped.
                if(dWeatherId != null) {
                    // The nine pollutant values are added to the shared hourly map, so every list
                    // that holds this map, including event hour lists already built, sees them.
                    hourlyWeatherList.get(dWeatherId).put("aqi", map.get("aqi"));
                    hourlyWeatherList.get(dWeatherId).put("pm2_5", map.get("pm2_5"));
                    hourlyWeatherList.get(dWeatherId).put("pm10", map.get("pm10"));
                    hourlyWeatherList.get(dWeatherId).put("co", map.get("co"));
                    hourlyWeatherList.get(dWeatherId).put("no", map.get("no"));
                    hourlyWeatherList.get(dWeatherId).put("no2", map.get("no2"));
                    hourlyWeatherList.get(dWeatherId).put("so2", map.get("so2"));
                    hourlyWeatherList.get(dWeatherId).put("o3", map.get("o3"));
                    hourlyWeatherList.get(dWeatherId).put("nh3", map.get("nh3"));

                    // The whole input list is kept for getSpecialEventActivities, but only once at
                    // least one row has matched.
                    airPollutantData = data;
                }
            }

            //All entries were processed without an error
            Log.i("AQI", "Added successfully");
            bContainsAQIData = true;
        }
        catch (Exception e) {
            // An exception, such as a row whose date splits into fewer than three parts, returns
            // false and leaves bContainsAQIData unset; rows handled before it keep the values they
            // added.
            e.printStackTrace();
            return false;
        }

        return true;
    }



    //Values of the aqi filter
    public static final int AQI_ALL = 0;
    /**
     * These filter values are compared for equality with the integer parsed from each hour's
     * "aqi"; AQI_ALL, 0, accepts any value.
     */
    public static final int AQI_GOOD = 1;
    public static final int AQI_MODERATE = 2;
    public static final int AQI_FAIR = 3;
    public static final int AQI_POOR = 4;

    public ArrayList<specialEvent> getAirPollutantEntries(ArrayList<LinkedHashMap<String, String>> array, int aqi) {
                // Passes an empty day filter, so hours on every date are considered.
                return getAirPollutantEntries(array, aqi, "");
    }

    /**
     * Converts the hourly entries matching the aqi filter (AQI_ALL accepts every value) into special events,
     * limited to entries whose date contains dayFilter unless it is empty
     */
    public ArrayList<specialEvent> getAirPollutantEntries(ArrayList<LinkedHashMap<String, String>> array, int aqiFilter, String dayFilter) {
        specialEventConditions secSEC = new specialEventConditions();
        String sunriseTime = dWeather.getSunriseTime();
        String sunsetTime = dWeather.getSunsetTime();

        ArrayList<LinkedHashMap<String, String>> listEvents = new ArrayList<>();

        DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);

        boolean bFilterByDay = false;

        if (!dayFilter.equals("")) {
            bFilterByDay = true;
        }


        // Pollutant values are merged in on first use only; once the flag is set, a different
        // array passed later is not merged.
        if(!bContainsAQIData) {
           addAQIData(array);
        }

    	for(int i = 0; i < hourlyWeatherList.size(); i++) {

            LinkedHashMap<String, String> map = hourlyWeatherList.get(i);

            if(bFilterByDay) {
				// The day filter is a substring of the hour key, so "Mon dd/MM/yyyy" selects that
				// date's hours.
				if(!map.get("Date").contains(dayFilter)) {
					continue;
				}
			}

    		String strAqi = map.get("aqi");

    		// The scan stops at the first hour without an "aqi" value, so later hours are not
    		// considered even if they have one.
    		if(strAqi == null) {
    			break;
			}

    		// Integer.parseInt throws for non-integer text such as "2.0", and the exception leaves
    		// this method.
    		int aqi = Integer.parseInt(strAqi);

    		if(aqiFilter == AQI_ALL) {
    			//Accept all values
				listEvents.add(map);
			}
			else if(aqi == aqiFilter){
    			//Accept this value and store in a temp array
				listEvents.add(map);
			}

		}

        if(listEvents.isEmpty()) {
			// No matching hour gives null, which getSpecialEventActivities skips.
			return null;
		}

		//Name of the event for the given aqi filter
		String eventName = "";
		// AQI_ALL has no case, so the name stays empty and those events are named " AQI".
		switch(aqiFilter) {
			case AQI_GOOD:
				eventName = "Good";
				break;

			case AQI_MODERATE:
				eventName = "Moderate";
				break;

			case AQI_FAIR:
				eventName = "Fair";
				break;

			case AQI_POOR:
				eventName = "Poor";
				break;
		}

    	// Matching hours are merged into one event per run of consecutive hours, and the "AQI" in
    	// the name gives each event the AQI icon.
    	return getSpecialEventEntries(eventName + " AQI", listEvents);

    }


    /**
     * Changes the zone used by later lookups only; keys already built keep the zone that was in
     * effect when the constructor ran.
     */
    public void setTime_zone(String tz) {
        this.time_zone = tz;
    }

    /**
     * Returns hourly maps, not events. It collects hours that break a fixed or configured limit
     * and, on days whose total precipitation intensity reaches the configured value, every hour of
     * that day with intensity of at least 0.4.
     */
    public ArrayList<LinkedHashMap<String, String>> getSevereWeather(Context requester) {

        ArrayList<LinkedHashMap<String, String>> listSevereWeatherEvents = new ArrayList<>();

        specialEventConditions sec = new specialEventConditions();
        sec.setContext(requester);

        Double min_temp = sec.getSpecialEventCondition("Severe Weather", "Temperature");
        Double precip_prob = sec.getSpecialEventCondition("Severe Weather", "Precipitation Probability");
        Double precip_intensity = sec.getSpecialEventCondition("Severe Weather", "Precipitation Intensity");
        Double wind_gust = sec.getSpecialEventCondition("Severe Weather", "Wind Gusts");
        Double max_temp = sec.getSpecialEventCondition("Severe Weather", "Temperature Max");

        // Each daily date is expanded to its 00:00 to 23:00 window. A day already over gives null
        // and is skipped, and a day with no 23:00 entry extends to the end of the list.
        for(int i = 0; i < dWeather.getWeeklyWeather().size(); i++) {
            ArrayList<LinkedHashMap<String, String>> listWeatherElement = getHourlyWeatherFromDate(dWeather.getWeeklyWeather().get(i).get("Date"), "00:00", "23:00");

            if(listWeatherElement == null) {
                continue;
            }

            double totalPrecipIntensity = 0;

            for(int j = 0; j < listWeatherElement.size(); j++) {
                double pIntensity = Double.parseDouble(listWeatherElement.get(j).get("Precipitation Intensity"));
                double windGusts  = Double.parseDouble(listWeatherElement.get(j).get("Wind Gusts"));
                double temp       = Double.parseDouble(listWeatherElement.get(j).get("Temperature"));

                //Extreme Weather
                if(pIntensity >= 10.0) {
                    // The rules form one if-else chain, so an hour is added at most once here. An
                    // intensity of 10.0 or more is a fixed limit; gusts, high temperature and low
                    // temperature are then tested against configured values.
                    listSevereWeatherEvents.add(listWeatherElement.get(j));
                }

                else if(windGusts >= wind_gust) {
                    listSevereWeatherEvents.add(listWeatherElement.get(j));
                }

                else if(temp >= max_temp) {
                    listSevereWeatherEvents.add(listWeatherElement.get(j));
                }

                else if(temp <= min_temp) {
                    listSevereWeatherEvents.add((listWeatherElement.get(j)));
                }

                // Every hour's intensity is summed, whether or not the hour was added above.
                totalPrecipIntensity += pIntensity;
            }

            // For hourly intensities 0.5, 0.3 and 2.0 the total is 2.8. With a configured value of
            // 2.5, the 0.5 and 2.0 hours are added again here, so an hour can appear twice in the
            // result.
            if(totalPrecipIntensity >= precip_intensity) {
                for(int j = 0; j < listWeatherElement.size(); j++) {
                    if(Double.parseDouble(listWeatherElement.get(j).get("Precipitation Intensity")) >= 0.4) {
                        listSevereWeatherEvents.add(listWeatherElement.get(j));
                    }
                }
            }
        }
        // Returns an empty list, not null, when nothing qualifies.
        return listSevereWeatherEvents;
    }

    /***** Weekend Weather *******/
    public ArrayList<specialEvent> getWeekendWeather(Context context) {
        //EEE dd/MM/yyyy HH:mm
        Calendar rightNow = Calendar.getInstance();
        ArrayList<specialEvent> specialEventList = new ArrayList<>();

        DateTimeFormatter dtfInput = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);

        // The weekend start day is a preference holding a full English weekday name and defaults
        // to Saturday; a value not covered by the switch leaves dayString empty.
        String weekendStart = PreferenceManager.getDefaultSharedPreferences(context).getString(MainActivity.WEEKEND_START_DAY, "Saturday");
        int curDay = rightNow.get(Calendar.DAY_OF_WEEK);

        String dayString = "";

        switch(weekendStart){
            case "Sunday":
                dayString = "Sun";
                break;

            case "Monday":
                dayString = "Mon";
                break;

            case "Tuesday":
                dayString = "Tue";
                break;

            case "Wednesday":
                dayString = "Wed";
                break;

            case "Thursday":
                dayString = "Thu";
                break;

            case "Friday":
                dayString = "Fri";
                break;

            case "Saturday":
                dayString = "Sat";
                break;
        }

        // dailyWeather resolves the three-letter day to a dated "EEE dd/MM/yyyy" string, which is
        // parsed so that one day can be added for the second weekend day.
        String selectedDay = dWeather.getDayWeatherDate(dayString);

        LocalDate curSelectedLocalDate = LocalDate.parse(selectedDay, DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH));
        LocalDate nextLocalDate = curSelectedLocalDate.plusDays(1);

        String dayCheck1 = dtfInput.format(curSelectedLocalDate);
        String dayCheck2 = dtfInput.format(nextLocalDate);


        // Daily details for each weekend day come from the first map that dWeather.getWeather
        // returns for that date.
        String day_summary = dWeather.getWeather(dayCheck1).get(0).get("Summary");
        String temp_max = dWeather.getWeather(dayCheck1).get(0).get("Temperature High");
        String temp_min = dWeather.getWeather(dayCheck1).get(0).get("Temperature Low");
        String precipProbability = dWeather.getWeather(dayCheck1).get(0).get("Precipitation Probability");
        String precipIntensity = dWeather.getWeather(dayCheck1).get(0).get("Precipitation Intensity");
        String windGusts = dWeather.getWeather(dayCheck1).get(0).get("Wind Gusts");
        String sunriseDayT = dWeather.getWeather(dayCheck1).get(0).get("Sunrise Time");
        String sunsetDayT = dWeather.getWeather(dayCheck1).get(0).get("Sunset Time");
        String moonPhaseDay = dWeather.getWeather(dayCheck1).get(0).get("Moon Phase");


        String day_summary2 = dWeather.getWeather(dayCheck2).get(0).get("Summary");
        String temp_max2 = dWeather.getWeather(dayCheck2).get(0).get("Temperature High");
        String temp_min2 = dWeather.getWeather(dayCheck2).get(0).get("Temperature Low");
        String precipProbability2 = dWeather.getWeather(dayCheck2).get(0).get("Precipitation Probability");
        String precipIntensity2 = dWeather.getWeather(dayCheck2).get(0).get("Precipitation Intensity");
        String windGusts2 = dWeather.getWeather(dayCheck2).get(0).get("Wind Gusts");
        String sunriseT2 = dWeather.getWeather(dayCheck2).get(0).get("Sunrise Time");
        String sunsetT2 = dWeather.getWeather(dayCheck2).get(0).get("Sunset Time");
        String moonPhase2 = dWeather.getWeather(dayCheck2).get(0).get("Moon Phase");

        /** Gets the hourly entries**/
        ArrayList<LinkedHashMap<String, String>> listDayWeather = getHourlyWeatherFromDate(dayCheck1, "05:00", "23:00");
        // Each event is titled with the full English weekday name and covers 05:00 to 23:00. Its
        // hour list is null when that day's 23:00 has already passed in the forecast zone, and it
        // starts at the current hour once 05:00 has passed.
        specialEvent se = new specialEvent(curSelectedLocalDate.format(DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH)), dayCheck1 + " - 05:00", dayCheck1 + " - 23:00", listDayWeather);
        se.setLocation(this.location);
        se.setDay_summary(day_summary);
        se.setSunriseTime(sunriseDayT);
        se.setSunsetTime(sunsetDayT);
        se.setMoonPhase(moonPhaseDay);
        se.setWind(windGusts);
        se.setLocation(this.location);
        // The daily icon is stored as text and parsed back to a resource id.
        se.setIcon(Integer.parseInt(dWeather.getWeather(dayCheck1).get(0).get("Icon")));


        ArrayList<LinkedHashMap<String, String>> listDay2Weather = getHourlyWeatherFromDate(dayCheck2, "05:00", "23:00");
        specialEvent se2 = new specialEvent(nextLocalDate.format(DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH)), dayCheck2 + " - 05:00", dayCheck2 + " - 23:00", listDay2Weather);
        se2.setLocation(this.location);
        se2.setDay_summary(day_summary2);
        se2.setSunriseTime(sunriseT2);
        se2.setSunsetTime(sunsetT2);
        se2.setMoonPhase(moonPhase2);
        se2.setWind(windGusts2);
        se2.setLocation(this.location);
        se2.setIcon(Integer.parseInt(dWeather.getWeather(dayCheck2).get(0).get("Icon")));

        // Two events are returned, the start day first.
        specialEventList.add(se);
        specialEventList.add(se2);

        return specialEventList;
    }

    /**
     * Builds the special event for tomorrow's weather
     *
     */
    public ArrayList<specialEvent> getDayAhead() {
        //EEE dd/MM/yyyy HH:mm
        Calendar rightNow = Calendar.getInstance();
        ArrayList<specialEvent> specialEventList = new ArrayList<>();

        DateTimeFormatter dtfInput = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);

        // Tomorrow is taken from the device's date, not the forecast's zone.
        LocalDate selectedLocalDate = LocalDate.now().plusDays(1);
        String selectedDay = selectedLocalDate.format(dtfInput);


        String day_summary = dWeather.getWeather(selectedDay).get(0).get("Summary");
        String temp_max = dWeather.getWeather(selectedDay).get(0).get("Temperature High");
        String temp_min = dWeather.getWeather(selectedDay).get(0).get("Temperature Low");
        String precipProbability = dWeather.getWeather(selectedDay).get(0).get("Precipitation Probability");
        String precipIntensity = dWeather.getWeather(selectedDay).get(0).get("Precipitation Intensity");
        String windGusts = dWeather.getWeather(selectedDay).get(0).get("Wind Gusts");
        String sunriseDayT = dWeather.getWeather(selectedDay).get(0).get("Sunrise Time");
        String sunsetDayT = dWeather.getWeather(selectedDay).get(0).get("Sunset Time");
        String moonPhaseDay = dWeather.getWeather(selectedDay).get(0).get("Moon Phase");
        String humidity = dWeather.getWeather(selectedDay).get(0).get("Humidity");

        /** Gets the hourly entries**/
        ArrayList<LinkedHashMap<String, String>> listDayWeather = getHourlyWeatherFromDate(selectedDay, "00:00", "23:00");

        // The event type is the full weekday name, such as "Tuesday".
        DateTimeFormatter dtfPrint = DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH);
        String eventType = dtfPrint.format(selectedLocalDate);

        // The event covers the whole day, 00:00 to 23:00.
        specialEvent se = new specialEvent(eventType, selectedDay + " - 00:00", selectedDay + " - 23:00", listDayWeather);
        se.setLocation(this.location);
        se.setDay_summary(day_summary);
        se.setSunriseTime(sunriseDayT);
        se.setSunsetTime(sunsetDayT);
        se.setMoonPhase(moonPhaseDay);
        se.setWind(windGusts);
        se.setLocation(this.location);
        se.setIcon(Integer.parseInt(dWeather.getWeather(selectedDay).get(0).get("Icon")));

        specialEventList.add(se);

        Log.i("AQI-Check", "Day ahead " + String.valueOf(this.bContainsAQIData));

        return specialEventList;
    }

	/**
	 * day is in "EEE dd/MM/yyyy" form. It is passed as the date of
	 * getSpecialEventHours, used as the day filter for air quality, and matched as a substring of
	 * each camping and cold-day event's from time. Any exception that is not caught per activity
	 * makes this method return null.
	 */
	public ArrayList<specialEvent> getSpecialEventActivities(String day, Context context) {
		try {
            // The list of activity names comes from a specialEventConditions with no context set;
            // the activity methods called below build their own instances and set the context on
            // them.
            specialEventConditions sec = new specialEventConditions();

            //Gets different specialEvents entries to get a list of special event objects
            ArrayList<specialEvent> listSpecialEvents = new ArrayList<>();

            //Go through each of the events and determine the ones given on the requested day
            for(String eventName : sec.lstActivityEvents) {

                // Camping and Cold Days are computed over the whole forecast and then narrowed to
                // the requested day by a substring match on each event's from time.
                if(eventName.equals("Camping"))   {

                    //Get camping nights
                    ArrayList<specialEvent> listCamping = getCampingNights(context);

                    specialEvent curEventName = null;

                    if(listCamping != null) {
                        for (specialEvent event : listCamping) {
                            // Later matches overwrite earlier ones, so at most one event per day
                            // is kept, the last matching one.
                            if (event.getFromTime().contains(day)) {
                                curEventName = event;
                            }
                        }

                        // The list is created fresh by each getCampingNights call, so clearing it
                        // drops only this local result.
                        listCamping.clear();

                        if(curEventName != null) {
                            listSpecialEvents.add(curEventName);
                        }
                    }
                 }

                 else if(eventName.equals("Cold Days")) {
                    //Get cold days
                    ArrayList<specialEvent> listColdDays = getColdDays(context);

                    specialEvent curEventName = null;

                    if(listColdDays != null) {
                        for (specialEvent event : listColdDays) {
                            if (event.getFromTime().contains(day)) {
                                curEventName = event;
                            }
                        }

                        listColdDays.clear();

                        if(curEventName != null) {
                            listSpecialEvents.add(curEventName);
                        }
                    }


                 }

                 else if(eventName.equals("Air Quality")) {

                    Log.i("AQI-Event", "processing air quality");

                // Air-quality events need addAQIData to have run before this call; otherwise
                // nothing is added for this activity.
                if (!bContainsAQIData) {
                    Log.i("AQI-Event", "Could not find air pollutant data");
                }
                else {
					Log.i("AQI-Event", "Found air pollutant data");

					Log.i("AQI-hWeather", "Start");

					// airPollutantData holds the last array passed to addAQIData that matched at
					// least one hour.
					ArrayList<LinkedHashMap<String, String>> array = airPollutantData;

					if(array != null) {
						ArrayList<specialEvent> listSpecialAirQualityEntries;

						for(int i = 0; i < array.size(); i++) {
							LinkedHashMap<String, String> map = array.get(i);
						}

						Log.i("AQI-hWeather", "End");

						if(array != null) {
							//Finds the array elements in the current list that belong to the given aqi
							listSpecialAirQualityEntries = getAirPollutantEntries(array, AQI_GOOD, day);
							// Filters are applied in the order good, fair, moderate, poor, and
							// their events are appended in that order; each call merges its own
							// matching hours into runs.
							if(listSpecialAirQualityEntries != null) {
								for (specialEvent event : listSpecialAirQualityEntries) {
									listSpecialEvents.add(event);
								}
							}

							listSpecialAirQualityEntries = getAirPollutantEntries(array, AQI_FAIR, day);
							if(listSpecialAirQualityEntries != null) {
								for (specialEvent event : listSpecialAirQualityEntries) {
									listSpecialEvents.add(event);
								}
							}

							listSpecialAirQualityEntries = getAirPollutantEntries(array, AQI_MODERATE, day);
							if(listSpecialAirQualityEntries != null) {
								for (specialEvent event : listSpecialAirQualityEntries) {
									listSpecialEvents.add(event);
								}
							}

							listSpecialAirQualityEntries = getAirPollutantEntries(array, AQI_POOR, day);
							if(listSpecialAirQualityEntries != null) {
								for (specialEvent event : listSpecialAirQualityEntries) {
									listSpecialEvents.add(event);
								}
							}
						}
					}
                 }
                }
                 else {

                    //Get list by activity
                    try {
                        // Other activities go through the day-limited hour scan, then runs of
                        // matching hours become events; an exception here skips only this
                        // activity.
                        ArrayList<LinkedHashMap<String, String>> listSpecialEventEntry =  getSpecialEventHours(eventName, day, context);

                        if(listSpecialEventEntry != null) {
                            for (specialEvent event : getSpecialEventEntries(eventName, listSpecialEventEntry)) {
                                listSpecialEvents.add(event);
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                 }
            }

            return listSpecialEvents;
		}
		catch (Exception e) {
			// An exception outside the per-activity catch, such as from the camping or air-quality
			// steps, discards everything gathered so far and returns null.
			e.printStackTrace();
		}
		return null;
	}


    /**
     * Gets the hours that is required to complete the special event check. This check must be ran in this class as the algorithm require supporting methods
     * and the class is the only one to have access to them
     */

	public ArrayList<LinkedHashMap<String, String>> getSpecialEventHours(String eventEntry, Context context) {
        // Scans every kept hour for eventEntry and returns the shared maps that pass its
        // time-of-day filter and thresholds, or null when none pass or the event is unknown.
        Log.i("SkyActivity", "hWeather Getting entries for " + eventEntry);

		specialEventConditions secSEC = new specialEventConditions();
		secSEC.setContext(context);

		ArrayList<LinkedHashMap<String, String>> newHourlyWeatherList = new ArrayList<>();
		Boolean bEntryValid = false;
		Boolean isValid = bEntryValid;

		DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH);
		DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
		DateTimeFormatter dtfTime = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);

        // One sunrise and one sunset from dailyWeather serve every day in the list. They are
        // parsed as ISO "HH:mm" text, and their hours drive the day, night, Sunrise and Sunset
        // tests for all dates.
        String sunriseTime = dWeather.getSunriseTime();
		String sunsetTime = dWeather.getSunsetTime();

        int sunriseHour = LocalTime.parse(sunriseTime).getHour();
        int sunsetHour = LocalTime.parse(sunsetTime).getHour();

		// An unknown event name returns null before any threshold is read.
		if(!secSEC.getSpecialEvent(eventEntry)) {
			Log.d(eventEntry, "does not exist");
			return null;
		}

        // The thresholds are boxed Doubles, and each case compares only the ones it needs.
        Double min_temp = secSEC.getSpecialEventCondition(eventEntry, "Temperature");
        Double precip_prob = secSEC.getSpecialEventCondition(eventEntry, "Precipitation Probability");
        Double precip_intensity = secSEC.getSpecialEventCondition(eventEntry, "Precipitation Intensity");
        Double humidity = secSEC.getSpecialEventCondition(eventEntry, "Humidity");
        Double wind_gust = secSEC.getSpecialEventCondition(eventEntry, "Wind Gusts");
        Double cloud_cover = secSEC.getSpecialEventCondition(eventEntry, "Cloud Cover");
        Double UV = secSEC.getSpecialEventCondition(eventEntry, "UV");

        //Check if units are in fahrenheit
        if(MainActivity.getUnits(context).equals("F")) {
            // Thresholds are converted from Celsius when the app shows Fahrenheit, and so is each
            // hour's temperature below, so both sides compare in the same unit after rounding.
            min_temp = (double) Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(String.valueOf(min_temp))));
        }

        //Determine the various requirements needed that this event will need
        //Temperature
        //Precipitation Probability
        //Precipitation Intensity
        //Humidity
        //Wind gusts
        //Cloud Cover

        Double temp = 0.0,
                precipProb = 0.0,
                precipIntensity = 0.0,
                gusts = 0.0,
                precip_humid = 0.0,
                cloudiness = 0.0,
                uvi = 0.0;

        //Premium version required for this query
        boolean bIsPremiumVersion = MainActivity.checkIfPremiumVersion(context);

		// The value variables are declared outside the loop, so if parsing fails for an hour, the
		// previous hour's values, or 0.0 for the first hour, are tested instead.
		for(LinkedHashMap<String, String> weatherData : hourlyWeatherList) {

            try {
				temp = Double.parseDouble(weatherData.get("Temperature"));

				// getUnits is queried for every hour, and the hour's temperature is converted the
				// same way as the thresholds.
				if (MainActivity.getUnits(context).equals("F")) {
					temp = (double) Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(String.valueOf(temp))));
				}

				precipProb = Double.parseDouble(weatherData.get("Precipitation Probability"));
				precipIntensity = Double.parseDouble(weatherData.get("Precipitation Intensity"));
				precip_humid = Double.parseDouble(weatherData.get("Humidity"));
				gusts = Double.parseDouble(weatherData.get("Wind Gusts"));
				cloudiness = Double.parseDouble(weatherData.get("Cloud Cover"));
                uvi = Double.parseDouble(weatherData.get("UV"));

			}
		catch (Exception e) {
            Log.d("Error", e.getMessage());
            e.printStackTrace();
		}

        String curDateString = weatherData.get("Date");
        // Keys are parsed again here, so an entry whose "Date" is not in the key format throws out
        // of the method.
        LocalDateTime curDateTime = LocalDateTime.parse(curDateString, dateTimeFormat);

        String dateToFormat = dateFormat.format(curDateTime);

		// The moon phase is looked up by the hour's "dd/MM/yyyy" date, without the weekday.
		Double moon_phase = dWeather.getMoonPhase(dateToFormat);


        // curHour is the entry's clock hour, compared with the sunrise and sunset hours in several
        // cases.
        int curHour = LocalDateTime.parse(curDateString, dateTimeFormat).getHour();

		//Check if event is a daily event
		if(secSEC.isDayEvent(eventEntry)) {
			//Skip this entry if it's not day time
			if(!isTimeDay(curDateString, sunriseTime, sunsetTime)) {
				continue;
			}
		}
		// Day events keep hours from the sunrise hour through the sunset hour, and night events
		// keep the rest; with sunrise 06:10 and sunset 19:40, day runs from 06:00 through 19:00.
		if(secSEC.isNightEvent(eventEntry)) {
			//Skip this entry if it's not night time
			if(isTimeDay(curDateString, sunriseTime, sunsetTime)) {
				continue;
			}
		}
        // Evening events pass sunrise as 00:00, so only hours after the sunset hour remain; with
        // sunset at 19:40 that is 20:00 to 23:00.
        if(secSEC.isEveningEvent(eventEntry)) {
            if(isTimeDay(curDateString, "00:00", sunsetTime)) {
                continue;
            }
        }
		// Mid-morning events keep hours from two hours after sunrise onward, as checked by
		// isTimeMidMorning.
		if(secSEC.isMidMorningEvent(eventEntry)) {
            if(!isTimeMidMorning(curDateTime, sunriseTime)) {
                continue;
            }
		}

		// Skips hours with the poorest air quality for the premium version
		if(bIsPremiumVersion && (weatherData.containsKey("aqi") && Integer.parseInt(weatherData.get("aqi")) == 4)) {
			// With the premium flag on, an hour whose "aqi" is 4 is rejected whatever the event;
			// without pollutant data the key is absent and the switch runs.
			isValid = false;
		}
		else {
			switch (eventEntry) {
				case "Picnic":
                    // The maximum is read for each hour inside the case and converted in the same
                    // way as the minimum.
                    Double max_temp = secSEC.getSpecialEventCondition(eventEntry, "Temperature Max");
                    //Get value in farenheit

                    if(MainActivity.getUnits(context).equals("F")) {
                        max_temp = (double) Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(String.valueOf(max_temp))));
                    }

                    // Picnic needs the temperature between the minimum and maximum inclusive, with
                    // rain chance, rain intensity and gusts at or under their limits.
                    if(temp >= min_temp &&
                            temp <= max_temp &&
                            precipProb <= precip_prob &&
                            precipIntensity <= precip_intensity &&
                            gusts <= wind_gust) {
                            isValid = true;
                    }

					break;

                case "Stargazing":
                    // Stargazing ignores temperature and wind.
                    if(precipProb <= precip_prob &&
                        precipIntensity <= precip_intensity &&
                        cloudiness <= cloud_cover) {
                        isValid = true;
                    }

                    break;

                case "Beach":
                    Double maxTemp = secSEC.getSpecialEventCondition(eventEntry, "Temperature Max");
                    if(MainActivity.getUnits(context).equals("F")) {
                        maxTemp = (double) Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(String.valueOf(maxTemp))));
                    }

                    if(temp >= min_temp &&
                            temp <= maxTemp &&
                            precipProb <= precip_prob &&
                            precipIntensity <= precip_intensity &&
                            gusts <= wind_gust &&
                            cloudiness <= cloud_cover) {
                        isValid = true;
                    }

                    break;

                case "Jogging":
                    Double maxT = secSEC.getSpecialEventCondition(eventEntry, "Temperature Max");

                    if(MainActivity.getUnits(context).equals("F")) {
                        maxT = (double) Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(String.valueOf(maxT))));
                    }
                    if(temp >= min_temp &&
                            temp <= maxT &&
                            precipProb <= precip_prob &&
                            precipIntensity <= precip_intensity &&
                            gusts <= wind_gust &&
                            precip_humid <= humidity) {
                                isValid = true;
                    }
                    break;

                case "Sunscreen":
                    // Sunscreen only needs the UV index to reach the threshold.
                    if(uvi >= UV) {
                        isValid = true;
                    }
                    break;

                case "Kiting":
                    // Kiting needs gusts at or above the threshold, the reverse of the other
                    // outdoor cases.
                    if(temp >= min_temp &&
                        precipProb <= precip_prob &&
                        precipIntensity <= precip_intensity &&
                        gusts >= wind_gust) {
                        isValid = true;
                    }
                    break;

                case "Drying Laundry":
                    if(temp >= min_temp &&
                            precipProb <= precip_prob &&
                            precipIntensity <= precip_intensity &&
                            gusts <= wind_gust &&
                            precip_humid <= humidity) {
                        isValid = true;
                    }
                    break;

                case "Photoshoot":
                    Double max_temp1 = secSEC.getSpecialEventCondition(eventEntry, "Temperature Max");
                    //Get value in farenheit

                    if(MainActivity.getUnits(context).equals("F")) {
                        max_temp1 = (double) Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(String.valueOf(max_temp1))));
                    }

                    if(temp >= min_temp &&
                            temp <= max_temp1 &&
                            precipProb <= precip_prob &&
                            precipIntensity <= precip_intensity &&
                            gusts <= wind_gust) {
                        isValid = true;
                    }
                    break;

                case "Sunrise":
                    // Sunrise and Sunset match only the entry whose clock hour equals that of the
                    // sunrise or sunset text, such as the 06:00 entry for a sunrise at 06:10.
                    if(curHour == sunriseHour && (cloudiness <= cloud_cover)) {
                        isValid = true;
                    }
                    break;

                case "Sunset":
                    if(curHour == sunsetHour && (cloudiness <= cloud_cover)) {
                        isValid = true;
                    }
                    break;

                case "Outdoor Evening":
                    // Outdoor Evening accepts the sunset hour and the five hours after it; with
                    // sunset at 19:xx that is 19:00 to 23:00, since hours never exceed 23.
                    if(((curHour >= sunsetHour && curHour <= (sunsetHour + 5)) && temp >= min_temp &&
                            precipProb <= precip_prob &&
                            precipIntensity <= precip_intensity &&
                            gusts <= wind_gust)
                            )  {
                            //TODO: Put in timecount to count for A(n) event in a short amount of time.
                            // Can't be after an event for X hours and most be before an event witin X hours
                            isValid = true;
                    }

                    break;

                case "Moonlit":
                   // Moonlit needs a phase inside isMoonOn's band and cloud cover at or under the
                   // limit.
                   if(isMoonOn(dWeather, dateToFormat)) {
                       if(cloudiness <= cloud_cover) {
                           isValid = true;
                       }
                   }
                   break;

                case "Serene Day":
                    Double max_temp2 = secSEC.getSpecialEventCondition(eventEntry, "Temperature Max");

                    if(MainActivity.getUnits(context).equals("F")) {
                        max_temp2 = (double) Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(String.valueOf(max_temp2))));
                    }

                    if(temp >= min_temp &&
                            temp <= max_temp2 &&
                            precipProb <= precip_prob &&
                            precipIntensity <= precip_intensity &&
                            gusts <= wind_gust &&
                            precip_humid <= humidity &&
                            cloudiness <= cloud_cover) {
                        isValid = true;
                    }
                    break;
                case "Sunny":
                    if(cloudiness <= cloud_cover) {
                        isValid = true;
                    }
                    break;

                case "Windy":
                    if(gusts >= wind_gust) {
                        isValid = true;
                    }
                    break;

                case "Rain Dance":
                    // Rain Dance needs both chance and intensity at or above their thresholds,
                    // whereas Rain below accepts either one.
                    if(precipProb >= precip_prob &&
                            precipIntensity >= precip_intensity) {
                        isValid = true;
                    }
                    break;

                case "Rain":
                    if(precipProb >= precip_prob ||
                            precipIntensity >= precip_intensity) {
                        isValid = true;
                    }
                    break;

                case "Magical Rainbow":
                    if(precipProb >= precip_prob &&
                            precipIntensity >= precip_intensity &&
                            cloudiness <= cloud_cover) {
                        isValid = true;
                    }
                    break;

                // Frizzy Hair needs humidity at or above the threshold, unlike Jogging and Drying
                // Laundry, which cap it.
                case "Frizzy Hair":
                    if(temp >= min_temp &&
                            gusts >= wind_gust &&
                            precip_humid >= humidity)  { isValid = true; }
                    break;

                case "Cold Nights":
                    // Cold Nights reuses the "Temperature" threshold as an upper limit.
                    if(temp <= min_temp) {
                        isValid = true;
                    }
                    break;

                case "Temperature Extremes":
                    Double temp_max = secSEC.getSpecialEventCondition(eventEntry, "Temperature Max");

                    if(MainActivity.getUnits(context).equals("F")) {
                        temp_max = (double) Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(String.valueOf(temp_max))));
                    }

                    // Temperature Extremes accepts either side of the band: at or below the
                    // minimum, or at or above the maximum.
                    if(temp <= min_temp || temp >= temp_max) {
                        isValid = true;
                    }
                    break;

                case "New Moon":
                    // New Moon accepts a phase from 0.0 to 0.03 inclusive.
                    if(moon_phase >= 0.0 && moon_phase <= 0.03) {
                        isValid = true;
                    }
                    break;

                // Names without a case pass the time filters but are never accepted.
                default:
                    break;
            }
		}


		//Did algo find a valid entry, report back to array
		if(isValid) {
			// isValid is reset after each accepted hour so it does not carry over to the next one;
			// rejected hours never set it.
			newHourlyWeatherList.add(weatherData);
			isValid = false;
		}
	}

		if(newHourlyWeatherList.isEmpty()) {
            return null;
        }
        else {
            Log.i("Sky", "hWeather Completed entries for " + eventEntry);
            return newHourlyWeatherList;
		}
	}


    //Get all special events from a list with a specific day
    public ArrayList<LinkedHashMap<String, String>> getSpecialEventHours(String eventEntry, String date, Context context) {

        // Applies the same rules as the whole-list overload, restricted to the hours that
        // getHourlyWeatherFromDate returns for date, which is "EEE dd/MM/yyyy".
        specialEventConditions secSEC = new specialEventConditions();
        secSEC.setContext(context);

        ArrayList<LinkedHashMap<String, String>> listHourlyWeatherSpecialEvents = new ArrayList<>();

        // The window starts at the current hour when the day is already under way and, without a
        // 23:00 entry, runs to the end of the list.
        ArrayList<LinkedHashMap<String, String>> listDayHours = getHourlyWeatherFromDate(date, "00:00", "23:00");
        Boolean bEntryValid = false;
        Boolean isValid = bEntryValid;

        DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH);
        DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);

        String sunriseTime = dWeather.getSunriseTime();
        String sunsetTime = dWeather.getSunsetTime();

        int sunriseHour = LocalTime.parse(sunriseTime).getHour();
        int sunsetHour = LocalTime.parse(sunsetTime).getHour();

        if(!secSEC.getSpecialEvent(eventEntry)) {
            Log.d(eventEntry, "does not exist");
            return null;
        }

        Double min_temp = secSEC.getSpecialEventCondition(eventEntry, "Temperature");
        Double precip_prob = secSEC.getSpecialEventCondition(eventEntry, "Precipitation Probability");
        Double precip_intensity = secSEC.getSpecialEventCondition(eventEntry, "Precipitation Intensity");
        Double humidity = secSEC.getSpecialEventCondition(eventEntry, "Humidity");
        Double wind_gust = secSEC.getSpecialEventCondition(eventEntry, "Wind Gusts");
        Double cloud_cover = secSEC.getSpecialEventCondition(eventEntry, "Cloud Cover");
        Double UV = secSEC.getSpecialEventCondition(eventEntry, "UV");

        //Check if units are in fahrenheit
        if(MainActivity.getUnits(context).equals("F")) {
            min_temp = (double) Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(String.valueOf(min_temp))));
        }

        //Determine the various requirements needed that this event will need
        //Temperature
        //Precipitation Probability
        //Precipitation Intensity
        //Humidity
        //Wind gusts
        //Cloud Cover

        Double temp = 0.0,
                precipProb = 0.0,
                precipIntensity = 0.0,
                gusts = 0.0,
                precip_humid = 0.0,
                cloudiness = 0.0,
                uvi = 0.0;

        // Unlike the whole-list overload, there is no air-quality rejection and no default case
        // here.
        for(LinkedHashMap<String, String> weatherData : listDayHours) {

            try {
                temp = Double.parseDouble(weatherData.get("Temperature"));

                if (MainActivity.getUnits(context).equals("F")) {
                    temp = (double) Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(String.valueOf(temp))));
                }

                precipProb = Double.parseDouble(weatherData.get("Precipitation Probability"));
                precipIntensity = Double.parseDouble(weatherData.get("Precipitation Intensity"));
                precip_humid = Double.parseDouble(weatherData.get("Humidity"));
                gusts = Double.parseDouble(weatherData.get("Wind Gusts"));
                cloudiness = Double.parseDouble(weatherData.get("Cloud Cover"));
                uvi = Double.parseDouble(weatherData.get("UV"));

            }
            catch (Exception e) {
                Log.d("Error", e.getMessage());
                e.printStackTrace();
            }

            String curDateString = weatherData.get("Date");
            LocalDateTime curDateTime = LocalDateTime.parse(curDateString, dateTimeFormat);

            String dateToFormat = dateFormat.format(curDateTime);

            Double moon_phase = dWeather.getMoonPhase(dateToFormat);


            int curHour = LocalDateTime.parse(curDateString, dateTimeFormat).getHour();

            //Check if event is a daily event
            if(secSEC.isDayEvent(eventEntry)) {
                //Skip this entry if it's not day time
                if(!isTimeDay(curDateString, sunriseTime, sunsetTime)) {
                    continue;
                }
            }
            if(secSEC.isNightEvent(eventEntry)) {
                //Skip this entry if it's not night time
                if(isTimeDay(curDateString, sunriseTime, sunsetTime)) {
                    continue;
                }
            }
            // The mid-morning and evening filters run in the reverse order of the other overload;
            // since each one can only skip hours, the outcome is the same.
            if(secSEC.isMidMorningEvent(eventEntry)) {
                if(!isTimeMidMorning(curDateTime, sunriseTime)) {
                    continue;
                }
            }
            if(secSEC.isEveningEvent(eventEntry)) {
                if(isTimeDay(curDateString, "00:00", sunsetTime)) {
                    continue;
                }
            }


            switch(eventEntry) {
                case "Picnic":
                    Double max_temp = secSEC.getSpecialEventCondition(eventEntry, "Temperature Max");

                    if(MainActivity.getUnits(context).equals("F")) {
                        max_temp = (double) Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(String.valueOf(max_temp))));
                    }

                    if(temp >= min_temp &&
                            temp <= max_temp &&
                            precipProb <= precip_prob &&
                            precipIntensity <= precip_intensity &&
                            gusts <= wind_gust) {
                        isValid = true;
                    }

                    break;

                case "Stargazing":
                    if(precipProb <= precip_prob &&
                            precipIntensity <= precip_intensity &&
                            cloudiness <= cloud_cover) {
                        isValid = true;
                    }

                    break;

                case "Beach":
                    Double maxTemp = secSEC.getSpecialEventCondition(eventEntry, "Temperature Max");
                    if(MainActivity.getUnits(context).equals("F")) {
                        maxTemp = (double) Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(String.valueOf(maxTemp))));
                    }

                    if(temp >= min_temp &&
                            temp <= maxTemp &&
                            precipProb <= precip_prob &&
                            precipIntensity <= precip_intensity &&
                            gusts <= wind_gust &&
                            cloudiness <= cloud_cover) {
                        isValid = true;
                    }

                    break;

                case "Jogging":
                    Double maxT = secSEC.getSpecialEventCondition(eventEntry, "Temperature Max");

                    if(MainActivity.getUnits(context).equals("F")) {
                        maxT = (double) Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(String.valueOf(maxT))));
                    }
                    if(temp >= min_temp &&
                            temp <= maxT &&
                            precipProb <= precip_prob &&
                            precipIntensity <= precip_intensity &&
                            gusts <= wind_gust &&
                            precip_humid <= humidity) {
                        isValid = true;
                    }
                    break;

                case "Sunscreen":
                    if(uvi >= UV) {
                        isValid = true;
                    }
                    break;

                case "Kiting":
                    if(temp >= min_temp &&
                            precipProb <= precip_prob &&
                            precipIntensity <= precip_intensity &&
                            gusts >= wind_gust) {
                        isValid = true;
                    }
                    break;

                case "Drying Laundry":
                    if(temp >= min_temp &&
                            precipProb <= precip_prob &&
                            precipIntensity <= precip_intensity &&
                            gusts <= wind_gust &&
                            precip_humid <= humidity) {
                        isValid = true;
                    }
                    break;

                case "Photoshoot":
                    Double max_temp1 = secSEC.getSpecialEventCondition(eventEntry, "Temperature Max");
                    //Get value in farenheit

                    if(MainActivity.getUnits(context).equals("F")) {
                        max_temp1 = (double) Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(String.valueOf(max_temp1))));
                    }

                    if(temp >= min_temp &&
                            temp <= max_temp1 &&
                            precipProb <= precip_prob &&
                            precipIntensity <= precip_intensity &&
                            gusts <= wind_gust) {
                        isValid = true;
                    }
                    break;

                case "Sunrise":
                    if(curHour == sunriseHour && (cloudiness <= cloud_cover)) {
                        isValid = true;
                    }
                    break;

                case "Sunset":
                    if(curHour == sunsetHour && (cloudiness <= cloud_cover)) {
                        isValid = true;
                    }
                    break;

                case "Outdoor Evening":
                    if(((curHour >= sunsetHour && curHour <= (sunsetHour + 5)) && temp >= min_temp &&
                            precipProb <= precip_prob &&
                            precipIntensity <= precip_intensity &&
                            gusts <= wind_gust)
                            )  {
                        //TODO: Put in timecount to count for A(n) event in a short amount of time.
                        // Can't be after an event for X hours and most be before an event witin X hours
                        isValid = true;
                    }

                    break;

                case "Moonlit":
                    if(isMoonOn(dWeather, dateToFormat)) {
                        if(cloudiness <= cloud_cover) {
                            isValid = true;
                        }
                    }
                    break;

                case "Serene Day":
                    Double max_temp2 = secSEC.getSpecialEventCondition(eventEntry, "Temperature Max");

                    if(MainActivity.getUnits(context).equals("F")) {
                        max_temp2 = (double) Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(String.valueOf(max_temp2))));
                    }

                    if(temp >= min_temp &&
                            temp <= max_temp2 &&
                            precipProb <= precip_prob &&
                            precipIntensity <= precip_intensity &&
                            gusts <= wind_gust &&
                            precip_humid <= humidity &&
                            cloudiness <= cloud_cover) {
                        isValid = true;
                    }
                    break;
                case "Sunny":
                    if(cloudiness <= cloud_cover) {
                        isValid = true;
                    }
                    break;

                case "Windy":
                    if(gusts >= wind_gust) {
                        isValid = true;
                    }
                    break;

                case "Rain Dance":
                    if(precipProb >= precip_prob &&
                            precipIntensity >= precip_intensity) {
                        isValid = true;
                    }
                    break;

                case "Rain":
                    if(precipProb >= precip_prob ||
                            precipIntensity >= precip_intensity) {
                        isValid = true;
                    }
                    break;

                case "Magical Rainbow":
                    if(precipProb >= precip_prob &&
                            precipIntensity >= precip_intensity &&
                            cloudiness <= cloud_cover) {
                        isValid = true;
                    }
                    break;

                case "Frizzy Hair":
                    if(temp >= min_temp &&
                            gusts >= wind_gust &&
                            precip_humid >= humidity)  { isValid = true; }
                    break;

                case "Cold Nights":
                    if(temp <= min_temp) {
                        isValid = true;
                    }
                    break;

                case "Temperature Extremes":
                    Double temp_max = secSEC.getSpecialEventCondition(eventEntry, "Temperature Max");

                    if(MainActivity.getUnits(context).equals("F")) {
                        temp_max = (double) Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(String.valueOf(temp_max))));
                    }

                    if(temp <= min_temp || temp >= temp_max) {
                        isValid = true;
                    }
                    break;

                case "New Moon":
                    if(moon_phase >= 0.0 && moon_phase <= 0.03) {
                        isValid = true;
                    }
                    break;
            }


            //Did algo find a valid entry, report back to array
            if(isValid) {
                // Accepted hours keep list order, which getSpecialEventEntries needs in order to
                // merge consecutive hours.
                listHourlyWeatherSpecialEvents.add(weatherData);
                isValid = false;
            }
        }

        if(listHourlyWeatherSpecialEvents.isEmpty()) {
            return null;
        }
        else {
            return listHourlyWeatherSpecialEvents;
        }
    }


	/**
	 * Merges consecutive hourly entries into special events
	 */
	public ArrayList<specialEvent> getSpecialEventEntries(String eventEntry, ArrayList<LinkedHashMap<String, String>> array) {

		// array must be in ascending hourly order. Each maximal run in which every key is one hour
		// after the previous one becomes one event, from the run's first key to its last.
		ArrayList<specialEvent> listSpecialEventEntry = new ArrayList<>();
		DateTimeFormatter dtfOutputTime = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH);

		//Converts the array of LinkedHashmap into specialEvent objects for reporting
		String startDate;
		String endDate = "";
		String curDate;
		String curTime;
		String sunriseT;
		String sunsetT;


		String summary;
		String maxTemp;
		String minTemp;
		String rainProb;
		String rainIntensity;
		String wind_gusts;
		String moonPhase;

		LinkedHashMap<String, String> map;
		String[] startSepDate;
		String[] endSepDate = null;
		String dtKey;

		int i = 0;
		int x = 0;

		// An empty array returns an empty list.
		while(i < array.size()) {

			map = array.get(i);
			startDate = map.get("Date");

			//convert mapStartDate to a date time format to subtract date when event ends
			startSepDate = startDate.split(" ");
			curDate = startSepDate[0];
			curTime = startSepDate[1];

			//EEE dd/MM/yyyy - HH:mm
			//Merge hours that follow each other

			x = i;

			// Walks forward while the next entry's key equals the current key plus one hour. For
			// keys 10:00, 11:00, 12:00 and 15:00 on one date, the first pass ends at 12:00 and the
			// second at 15:00, giving two events.
			while(x < array.size()) {
				endDate = array.get(x).get("Date");
				endSepDate = endDate.split(" ");

				String hourTest = endSepDate[1];
				String periodTest = endSepDate[3];

				//EEE dd/MM/yyyy - HH:mm
				LocalDateTime ldt = LocalDateTime.parse(endDate, DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH));
				ldt = ldt.plusHours(1);

				String newEndDate = dtfOutputTime.format(ldt);

				//Compare current date-time of current table with to the next date's
				if(x < array.size() - 1) {
					// A gap ends the run at x, and i is set to x so that the i++ below resumes at
					// the entry after the run.
					if (!newEndDate.equals(array.get(x + 1).get("Date"))) {
						i = x;
						//Exit this loop
						break;
					}
				}
				else if (!newEndDate.equals(array.get(x).get("Date"))) {
					// On the last entry the key plus one hour never equals the key itself, so this
					// branch always ends the run there.
					i = x;
					//Exit this loop
					break;
				}

				//Loop through this whole cycle of hours until
                x++;
			}

			// Splitting "EEE dd/MM/yyyy - HH:mm" on spaces gives the weekday, the date, the dash
			// and the time, so the first two rebuild the end entry's date for the daily lookup.
			dtKey = endSepDate[0] + " " + endSepDate[1];

			// Hours are fetched again from hourlyWeatherList using the run's first and last keys,
			// so the event's hour list comes from the stored hours rather than from the input
			// array.
			ArrayList<LinkedHashMap<String, String>> list_hours = getHourlyWeatherFromTime(startDate, endDate);
			specialEvent se;

			//Add specific information if it's a tide or other event gets sent here. If the type is equal to tides it's high or low

			if(eventEntry.equals("Tides")) {
				// Tide entries take their event name from the map's "TideType" value.
				se = new specialEvent(map.get("TideType"), startDate, endDate, list_hours);
			}
			else {
				se = new specialEvent(eventEntry, startDate, endDate, list_hours);
			}

			// Daily details come from the run's end date, so a run that crosses midnight reports
			// the later day.
			summary = dWeather.getWeather(dtKey).get(0).get("Summary");
			maxTemp = dWeather.getWeather(dtKey).get(0).get("Temperature High");
			minTemp = dWeather.getWeather(dtKey).get(0).get("Temperature Low");
			rainProb = dWeather.getWeather(dtKey).get(0).get("Precipitation Probability");
			rainIntensity = dWeather.getWeather(dtKey).get(0).get("Precipitation Intensity");
			wind_gusts = dWeather.getWeather(dtKey).get(0).get("Wind Gusts");
			moonPhase = dWeather.getWeather(dtKey).get(0).get("Moon Phase");
			sunriseT = dWeather.getWeather(dtKey).get(0).get("Sunrise Time");
			sunsetT = dWeather.getWeather(dtKey).get(0).get("Sunset Time");

			se.setDay_summary(summary);
			se.setMoonPhase(moonPhase);
			se.setLocation(this.location);
			se.setSunriseTime(sunriseT);
			se.setSunsetTime(sunsetT);

			//Special case for AQI
			if(eventEntry.contains("AQI")) {
				// Names containing "AQI" get the air-quality icon; no icon is set here for other
				// events.
				se.setIcon(R.mipmap.aqi);

			}

			listSpecialEventEntry.add(se);
            // i++ moves past the run's last entry, where i was left by the inner loop.
            i++;
		}

		return listSpecialEventEntry;
	}

    private Boolean isMoonOn(dailyWeather dWeather, String time) {
        // The band is inclusive at both ends and is compared with the value getMoonPhase returns
        // for the date.
        Double minMoonPhase = 0.3;
        Double maxMoonPhase = 0.75;

        Double moonPhase = dWeather.getMoonPhase(time);

        if(moonPhase >= minMoonPhase && moonPhase <= maxMoonPhase) {
            return true;
        }
        return false;
    }

    //Determine if the hour of the given date-time is day or night

    private Boolean isTimeDay(String hourlyDateTime, String sunriseTime, String sunsetTime) {
        //hourlyDateTime toString "EEE dd/MM/yyyy - HH:mm"
        DateTimeFormatter dtfFormat = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH);
        // Compares whole clock hours only and ignores the minutes of the entry, the sunrise and
        // the sunset, so with sunrise at 06:50 the 06:00 entry counts as day.
        DateTimeFormatter dtfTime = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);

        //Hour of the hourly entry
        int hourly = LocalDateTime.parse(hourlyDateTime, dtfFormat).getHour();
        //Hour of sunrise
        int sunrise = LocalTime.parse(sunriseTime).getHour();
        //Hour of sunset
        int sunset = LocalTime.parse(sunsetTime).getHour();

        if(hourly < sunrise) {
            //Before sunrise it only counts as day when the hour is not before sunset
            if(hourly > sunrise || hourly < sunset) {
                // For an hour before the sunrise hour, this test reduces to hourly < sunset, so
                // the result is true only when the sunset hour is not later than that hour.
                return false;
            }
            return true;
        }

        /** Only reached when the hour is not before sunrise,
         * thus if hour is past sunset it is not day time **/

        if ((hourly < sunrise) || (hourly > sunset)) {
            // From the sunrise hour on, the sunset hour itself still counts as day, and the hour
            // after it does not.
            return false;
        }

        return true;
    }

    private Boolean isTimeMidMorning(LocalDateTime ldtTime, String sunriseTime) {
        DateTimeFormatter dtfFormat = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH);
        DateTimeFormatter dtfDateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);

        DateTimeFormatter dtfTime = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);

        // This parse must succeed for the check to run; a sunrise date-time in any other format
        // throws DateTimeParseException.
        LocalDateTime sunriseDateTime = LocalDateTime.parse(this.dWeather.getSunriseDateTime(), dtfFormat);
        // sunriseTime must be "HH:mm". Adding two hours gives the mid-morning start: 06:20 becomes
        // 08:20, so the 08:00 entry is rejected and 09:00 is accepted.
        LocalTime sunriseTimeValue = LocalTime.parse(sunriseTime, dtfTime);

        //Mid morning starts 2 hours after the sunrise
        LocalTime sunriseTimePlusHours = sunriseTimeValue.plusHours(2);

        //Check if the hour is after the mid morning start
        LocalTime hourlyTimeValue = LocalTime.parse(dtfTime.format(ldtTime), dtfTime);

        // LocalTime.plusHours wraps at midnight, so a sunrise at 22:30 gives 00:30, and every hour
        // from 01:00 on passes.
        if(hourlyTimeValue.isBefore(sunriseTimePlusHours)) {
            //Too early in the day
            return false;
        }

        return true;

    }





    /*****************
     * Converts a wind bearing in degrees to an arrow and compass direction
     */
    private final static String[] arrow = {
            "\u2193 N",
            "\u2199 NE",
            "\u2190 E",
            "\u2196 SE",
            "\u2191 S",
            "\u2197 SW",
            "\u2192 W",
            "\u2198 NW"};

    /**
     * bearing is degrees as text and must not be negative, because % keeps the sign and the array
     * index would then be negative. For 100 degrees, 100 / 45 = 2.22 rounds to 2, giving the "E"
     * entry. Values from 337.5 up to but not including 360 round to 8 and wrap to the "N" entry.
     */
    public static String convertWindDirectionText(String bearing) {
        // Text that is not a number throws NumberFormatException. A bearing of 360 divides to 8.0,
        // which % 8.0 turns into 0, so it lands on the "N" entry without the wrap below.
        double conditionedInteger = Double.parseDouble(bearing);
        // The remainder is taken before rounding, so 350 gives 7.78, which rounds to 8. Rounding
        // to the nearest 45-degree step centres each label, so 22 degrees is still "N" and 23 is
        // "NE".
        int arrowIndex = Math.toIntExact(Math.round(conditionedInteger / 45.0 % 8.0));

        // An index of 8 can only come from rounding up near 360 and maps back to "N".
        if(arrowIndex >= 8) {
            return arrow[0];
        }
        return arrow[arrowIndex];
    }

    /**
     * UVIndex must be integer text, so "3.5" throws NumberFormatException. The bands are 0 to 2
     * Low, 3 to 6 Moderate, 7 to 8 High, 9 to 10 Very High and above 10 Extreme, while negatives
     * give N/A; 7, for example, gives High.
     */
    public static String getUVIndexMeaning(String UVIndex) {
        String uvIndexMeaning = "";
        int UVIndexInt = Integer.parseInt(UVIndex);

        if(UVIndexInt >= 0 && UVIndexInt <= 2) { uvIndexMeaning = "Low"; }
        else if(UVIndexInt > 2 && UVIndexInt <= 6) { uvIndexMeaning = "Moderate"; }
        else if(UVIndexInt > 6 && UVIndexInt <= 8) { uvIndexMeaning = "High"; }
        else if(UVIndexInt > 8 && UVIndexInt <= 10) { uvIndexMeaning = "Very High"; }
        else if(UVIndexInt > 10) { uvIndexMeaning = "Extreme"; }
        else { uvIndexMeaning = "N/A"; }
        return uvIndexMeaning;
    }




}
