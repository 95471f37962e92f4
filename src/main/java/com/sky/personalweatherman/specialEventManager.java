/*
 * Turns a place name into hourly and daily weather and answers requests for lists of specialEvent
 * entries selected by an event id string. Raw weather text comes first from a location-keyed cache
 * read through CSVhandler, otherwise from MainActivity.getRawWeather, and updatehWeather turns it
 * into hWeather, dWeather and timeZone. Each public lookup calls updatehWeather when the requested
 * place differs from the stored location, so the weather fields describe the place last loaded.
 * Place details from the location file (address, coordinates, country code) feed AirPollutants,
 * Tides and Holidays. getSpecialEntries dispatches on the id and turns an empty result or any
 * exception into null.
 */
package com.sky.personalweatherman;

import android.content.Context;
import android.util.Log;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Instances hold state for one place at a time, so callers sharing an instance see whichever place
 * was requested last.
 */
public class specialEventManager implements Serializable {
    private Context context;

    /**
     * Daily view taken from hWeather in updatehWeather; the Weekly branch reads summaries,
     * temperatures, wind and sun and moon times from it.
     */
    private dailyWeather dWeather;
    /**
     * Weather for the place in location; set by updatehWeather, and set to null by the callers
     * that assign its result when an update fails.
     */
    private hourlyWeather hWeather;
    /**
     * Time zone of the loaded daily weather, copied onto Weekly entries and handed to Tides.
     */
    private String timeZone;
    /**
     * Last id passed to getSpecialEntries, used in its log lines and returned by getEventName.
     */
    private String eventName;
    private String location;
    /**
     * Filled by readLocationDetails from the location file and used for air quality, tides and
     * holidays.
     */
    String address="";
    String country="";
    String lat="";
    String lng="";
    String country_code="";
    /**
     * Built lazily with address, lat and lng, reused across calls, and cleared when updatehWeather
     * moves to another known place so it is rebuilt for the new coordinates.
     */
    private AirPollutants airPollutants;

    private CSVhandler csvHandler;
    private weatherHandler weatherHandler;
    /**
     * Maps a location name to its raw weather text; the Tides path replaces its contents with the
     * tide file's data.
     */
    private LinkedHashMap<String, String> weatherData;

    /**
     * Order matters: the cache must be loaded before gethWeather so updatehWeather can hit it, and
     * location details must be read before AirPollutants is built from them.
     */
    public specialEventManager(Context context, String location) {
        this.context = context;
        this.location = location;

        try {
            csvHandler = new CSVhandler(context);
            weatherHandler = new weatherHandler();

            // Load cached weather json data
            // A stale cache starts empty, so updatehWeather fetches the weather.
            weatherData = csvHandler.readValidWeatherData();

            // Get details of the location
            Log.i("seM", "started with address " + location);
            // A place already in the location file has its details read at once.
            if (csvHandler.doesLocationExist(location)) {
                Log.i("seM", "found " + location);
                readLocationDetails(location);
            } else {
                Log.i("seM", "did not find " + location);
                // The lookup answers through a callback that only writes the location file, so
                // this object keeps the initial address, lat, lng and country_code for the rest of
                // construction.
                weatherHandler.getLocationDetails(location, new weatherAsyncResponse() {
                    @Override
                    public void processFinish(String data) {
                        // Expects at least five ";"-separated fields, e.g. "a;1.0;2.0;Z;CC" gives
                        // lat 1.0, lng 2.0, time zone Z and country code CC. Field 0 is not read.
                        String[] locationArray = data.split(";");
                        String address = location;
                        String locationLat = locationArray[1];
                        String locationLng = locationArray[2];
                        String locationTimeZone = locationArray[3];
                        String countryCode = locationArray[4];
                        // Persists the query string with its coordinates, time zone and country
                        // code; no field of this object changes here.
                        csvHandler.writeLocationFile(location, locationLat, locationLng, locationTimeZone, countryCode);
                    }
                });
            }
            // hWeather is still null here, so this goes to updatehWeather; the place equals
            // this.location, so readLocationDetails is not repeated.
            hWeather = gethWeather();
            if (hWeather == null) {
                // Without weather, whether from a network error or a failed lookup, construction
                // ends with airPollutants unset.
                return;
            }
            // Premium users get air quality data added to the hourly weather
            if (MainActivity.checkIfPremiumVersion(context)) {
                if (airPollutants == null) {
                    Log.i("AQI", "Getting aqi data for " + address);
                    airPollutants = new AirPollutants(context, address, lat, lng);
                    if (airPollutants.loadAQIData()) {
                        ArrayList<LinkedHashMap<String, String>> airPollutantEntries = airPollutants.getAirPollutantData(address);
                        if (airPollutantEntries != null) {
                            // Merges the pollutant rows into the hourly weather so later event
                            // queries can see them.
                            hWeather.addAQIData(airPollutantEntries);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends construction with a logged trace, leaving the remaining fields as
            // they were.
            e.printStackTrace();
        }
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getEventName() {
        return eventName;
    }
    public String getLocation() {
        return location;
    }

    public hourlyWeather gethWeather() {
        if (hWeather != null) {
            return hWeather;
        }
        // First use, or use after a failed update, loads weather for the stored location.
        return updatehWeather(location);
    }

    /**
     * Cache first, then network. An "internet_error" response, or any failure of the lookup,
     * returns null and is neither cached nor persisted. On success this replaces hWeather,
     * dWeather, timeZone and location, and for another place found in the location file also
     * address, lat, lng, country_code and the air quality.
     */
    public hourlyWeather updatehWeather(String location) {
        Log.d("seM", "Getting new hWeather for " + location);
        String rawWeather = "";
        try {
            // A cache hit needs no network call and writes nothing.
            if (weatherData.containsKey(location)) {
                rawWeather = weatherData.get(location);
            } else {
                rawWeather = MainActivity.getRawWeather(context, location, "");
                if (rawWeather.equals("internet_error")) {
                    return null;
                }
                // A fresh download is stored in memory and written through csvHandler to its
                // weather file, so later reads of this place hit the cache.
                weatherData.put(location, rawWeather);
                LinkedHashMap<String, String> linkedWeatherEntry = new LinkedHashMap<>();
                linkedWeatherEntry.put(location, rawWeather);
                csvHandler.writeWeatherData(csvHandler.weatherFile, linkedWeatherEntry, true);
            }
            // Also covers a cached value equal to the error marker.
            if (rawWeather.equals("internet_error")) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Build the hourly weather object from the raw weather data
        hWeather = new hourlyWeather(rawWeather);
        dWeather = hWeather.getDailyWeather();
        hWeather.setLocation(location);
        timeZone = dWeather.getTime_zone();
        // Only a move to a different place already in the location file refreshes the details; for
        // a place missing from the file, address, lat, lng and country_code keep the previous
        // place's values.
        if (!location.equals(this.location) && csvHandler.doesLocationExist(location)) {
            // Tides, Holidays and Air Quality follow the new place too.
            readLocationDetails(location);
            // Forces the air quality object to be rebuilt with the new coordinates on next use.
            airPollutants = null;
        }
        // Reached only on success; each failure path returns earlier and leaves location on the
        // previous place.
        this.location = location;
        return hWeather;
    }

    /** Sets address, lat, lng and country_code from the location file's entry for location. */
    private void readLocationDetails(String location) {
        // Missing keys in this entry come back as null and are stored as null.
        LinkedHashMap<String, String> linkedLocationEntry = csvHandler.getLocationDetails(location);

        address = linkedLocationEntry.get("Address");

        lat = linkedLocationEntry.get("Lat");
        lng = linkedLocationEntry.get("Lng");
        // Only logs; the null values stay and reach AirPollutants and Tides as they are.
        if (lat == null || lng == null) {
            Log.i("seM", "lat or lng null");
        }
        country_code = linkedLocationEntry.get("CountryCode");
    }

    /**
     * Delegates to the five-argument form with the same id, location, date and days arguments.
     */
    public ArrayList<specialEvent> getSpecialEntries(String id, String location, String eventDate, String daysAhead) {
        return getSpecialEntries(id, location, "", eventDate, daysAhead);
    }

    public ArrayList<specialEvent> getSpecialEventDayActivites(String date, String defaultLocation) {
        // Returns the activities for the given date
        ArrayList<specialEvent> dayRangeActivites = null;
        // Use the given location if none is set, otherwise switch to it when it differs
        if (location == null) {
            // This branch stores the name but does not load weather for it.
            location = defaultLocation;
        } else {
            if (!this.location.equals(defaultLocation)) {
                Log.i("seM", "Location was " + location + " changing to " + defaultLocation);
                // If the update fails hWeather becomes null, the call below throws, the catch logs
                // it and the method returns null.
                hWeather = updatehWeather(defaultLocation);
            }
        }

        try {
            Log.i("SkyActivity", "Getting activities for the day");
            // The date string goes to hWeather unchanged, so it must be in the form hWeather
            // expects.
            dayRangeActivites = hWeather.getSpecialEventActivities(date, context);

            if (dayRangeActivites == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dayRangeActivites;
    }

    public ArrayList<specialEvent> getSpecialEventDayRangeActivites(String startDate, String endDate, String defaultLocation) {
        // Collects the activities for every day from startDate to endDate inclusive

        ArrayList<specialEvent> overallActivities = new ArrayList<>();
        ArrayList<specialEvent> dayRangeActivites = new ArrayList<>();
        // Pattern is abbreviated English weekday, then day/month/year; a date in any other form
        // makes parse throw, and the catch returns the still-empty list rather than null.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);
        // Use the given location if none is set, otherwise switch to it when it differs
        if (location == null) {
            location = defaultLocation;
        } else {
            if (!this.location.equals(defaultLocation)) {
                Log.i("seM", "Location was " + location + " changing to " + defaultLocation);
                hWeather = updatehWeather(defaultLocation);
            }
        }

        try {
            Log.i("SkyActivity", "Getting activities for the day range " + startDate + " " + endDate);
            LocalDate localStartDate = LocalDate.parse(startDate, formatter);
            LocalDate localEndDate = LocalDate.parse(endDate, formatter);

            // Inclusive range: start and end seven days apart give 7, and the loop reads 8 days.
            // A day without activities (null) adds nothing. An end date before the start makes
            // the loop run zero times, so the method returns null.
            int daysBetween = (int) ChronoUnit.DAYS.between(localStartDate, localEndDate);
            Log.i("Sky", "days between is " + daysBetween);
            for (int i = 0; i <= daysBetween; i++) {
                // Each day is formatted back into the same pattern before hWeather reads it.
                dayRangeActivites = hWeather.getSpecialEventActivities(formatter.format(localStartDate), context);
                if (dayRangeActivites != null) {
                    overallActivities.addAll(dayRangeActivites);
                }
                localStartDate = localStartDate.plusDays(1);
            }
            // Callers get null instead of an empty list when no day had activities.
            if (overallActivities.isEmpty()) {
                return null;
            }
        } catch (Exception e) {
            // An exception part-way through returns the activities gathered so far.
            e.printStackTrace();
        }
        return overallActivities;
    }

    /**
     * Each branch sets dayRangeActivites; the checks at the end turn null or empty into null, and
     * any exception not handled inside a branch returns null.
     */
    public ArrayList<specialEvent> getSpecialEntries(String id, String notificationLocation, String additionalInformation, String eventDate, String daysAhead) {
        // Based on specialEvents filtered for qualities of that event
        Log.i("Sky", "Getting entries for " + id);
        // Starts as an empty list, so a branch that adds nothing, such as Tides with no tide info,
        // reaches the final check and returns null.
        ArrayList<specialEvent> dayRangeActivites = new ArrayList<>();
        LocalDate localDate = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);
        String endDate = localDate.format(formatter);
        try {
            eventName = id;
            if (id.equals("Tides")) {
                // Tide data replaces the weather cache only when the tide file's last read date is
                // valid; in the Tides case the plain place switch below is skipped, so otherwise
                // hWeather stays on the previous place.
                if (csvHandler.checkLastReadOtherWeatherDateValid(csvHandler.tideWeatherFile)) {
                    weatherData = csvHandler.readOtherWeatherData(csvHandler.tideWeatherFile);
                    hWeather = updatehWeather(notificationLocation);
                }
            } else if (!notificationLocation.equals(location)) {
                // Otherwise keep hWeather updated with current location
                Log.i("seM", "Location was " + this.location + " changing to " + notificationLocation);
                // A failed switch sets hWeather to null; the first branch that uses it throws and
                // the outer catch returns null.
                hWeather = updatehWeather(notificationLocation);
            }

            if (id.equals("Tomorrow Activities")) {
                LocalDate tomorrowLocalDate = LocalDate.now().plusDays(1);
                DateTimeFormatter tomorrowFormatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);
                String tomorrow = tomorrowLocalDate.format(tomorrowFormatter);
                // After a successful switch the location field equals notificationLocation, so the
                // day method does not reload.
                dayRangeActivites = getSpecialEventDayActivites(tomorrow, location.toString());
            } else if (id.equals("Weekly Activities")) {
                String startDate = LocalDate.now().format(formatter);
                // Covers today through the same weekday one week ahead, both ends included.
                endDate = LocalDate.now().plusDays(7).format(formatter);
                dayRangeActivites = getSpecialEventDayRangeActivites(startDate, endDate, notificationLocation);
            } else if (id.equals("Weekend Activities")) {
                ArrayList<specialEvent> weekendEntry = hWeather.getWeekendWeather(context);
                // The range runs from the first weekend entry's start to the last entry's end; an
                // empty weekend list throws at get(0) and the outer catch returns null.
                String startDate = weekendEntry.get(0).getldtFromTime().toLocalDate().format(formatter);
                endDate = weekendEntry.get(weekendEntry.size() - 1).getldtToTime().toLocalDate().format(formatter);
                Log.i("Sky", "Start weekend " + startDate + " End weekend " + endDate);
                dayRangeActivites = getSpecialEventDayRangeActivites(startDate, endDate, notificationLocation);
            } else if (id.equals("Weekend")) {
                // These ids return hWeather's own lists without further filtering.
                dayRangeActivites = hWeather.getWeekendWeather(context);
            } else if (id.equals("Camping")) {
                dayRangeActivites = hWeather.getCampingNights(context);
            } else if (id.equals("Cold Days")) {
                dayRangeActivites = hWeather.getColdDays(context);
            } else if (id.equals("Tomorrow")) {
                dayRangeActivites = hWeather.getDayAhead();
            } else if (id.equals("Weekly")) {
                // Build a whole-day entry for each day of the weekly weather, except the last
                ArrayList<LinkedHashMap<String, String>> weeklyWeather = dWeather.getWeeklyWeather();
                // With eight daily entries, i runs from 0 to 6, giving seven entries.
                for (int i = 0; i < weeklyWeather.size() - 1; i++) {
                    LinkedHashMap<String, String> linkedWeatherListEntry = weeklyWeather.get(i);
                    String day = linkedWeatherListEntry.get("Date");
                    DateTimeFormatter defaultFormatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);
                    // Each Date value must match the weekday dd/MM/yyyy pattern or parse throws
                    // and the whole method returns null.
                    LocalDate localDate1 = LocalDate.parse(day, defaultFormatter);
                    DateTimeFormatter readableFormatter = DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH);
                    // EEEE gives the full English weekday name, passed as the entry's first
                    // constructor argument.
                    String readableDate = localDate1.format(readableFormatter);
                    // Each value comes from the first row that dWeather returns for this day.
                    String day_summary = dWeather.getWeather(day).get(0).get("Summary");
                    String high_temp = dWeather.getWeather(day).get(0).get("Temperature High");
                    String low_temp = dWeather.getWeather(day).get(0).get("Temperature Low");
                    String rain_probability = dWeather.getWeather(day).get(0).get("Precipitation Probability");
                    String rain_intensity = dWeather.getWeather(day).get(0).get("Precipitation Intensity");
                    String wind = dWeather.getWeather(day).get(0).get("Wind Gusts");
                    String sunrise_time = dWeather.getWeather(day).get(0).get("Sunrise Time");
                    String sunset_time = dWeather.getWeather(day).get(0).get("Sunset Time");
                    String moon_phase = dWeather.getWeather(day).get(0).get("Moon Phase");

                    // Get hours of weather from hourlyData
                    ArrayList<LinkedHashMap<String, String>> hourlyList = hWeather.getHourlyWeatherFromDate(day, "00:00", "23:00");
                    if (hourlyList == null) {
                        // A day with no hourly rows is skipped rather than added without hours.
                        continue;
                    }
                    // The entry spans the whole day, from 00:00 to 23:00 of that date.
                    specialEvent entry = new specialEvent(readableDate, day + " - 00:00",
                            day + " - 23:00", hourlyList);
                    // Add weekly data to entry creation
                    entry.setIcon(Integer.parseInt(linkedWeatherListEntry.get("Icon")));
                    entry.setDay_summary(day_summary);
                    entry.setHigh_temp(high_temp);
                    entry.setLow_temp(low_temp);
                    entry.setRain_probability(rain_probability);
                    entry.setRain_intensity(rain_intensity);
                    entry.setWind(wind);
                    entry.setTimeZone(timeZone);
                    entry.setLocation(notificationLocation);
                    entry.setMoonPhase(moon_phase);
                    entry.setSunriseTime(sunrise_time);
                    entry.setSunsetTime(sunset_time);
                    dayRangeActivites.add(entry);
                }

            } else if (id.equals("Tides")) {
                try {
                    // Uses lat, lng and timeZone of the current place together with its hourly
                    // weather.
                    Tides tides = new Tides(lat, lng, timeZone, hWeather);
                    ArrayList<LinkedHashMap<String, String>> tideInfo = tides.processTideInfo();

                    if (tideInfo == null) {
                        // A null tide result leaves the empty list, which the final check turns
                        // into null.
                        Log.d("tide-info", "Empty");
                    } else {
                        dayRangeActivites = hWeather.getSpecialEventEntries(id, tideInfo);
                        Log.d("TideSize", String.valueOf(dayRangeActivites.size()));
                    }
                } catch (Exception e) {
                    // Errors here are handled locally and likewise end in an empty list and a null
                    // result.
                    e.printStackTrace();
                }
            } else if (id.equals("Severe Weather")) {
                // Build the entries from the severe weather hours
                ArrayList<LinkedHashMap<String, String>> severeWeatherList = hWeather.getSevereWeather(context);
                if (severeWeatherList != null) {
                    dayRangeActivites = hWeather.getSpecialEventEntries(id, severeWeatherList);
                } else {
                    dayRangeActivites = null;
                }
            } else if (id.equals("Holidays")) {
                // Build the entries from the holidays of the location's country
                try {
                    // The country code comes from readLocationDetails for the current place.
                    Holidays holidays = new Holidays(country_code, hWeather);
                    dayRangeActivites = holidays.processHolidayInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                    dayRangeActivites = null;
                }
            } else if (id.equals("Air Quality")) {
                // Get AQI data from the AirPollutants class
                if (airPollutants == null) {
                    // Reuses the existing object unless updatehWeather cleared it after a change
                    // of place.
                    airPollutants = new AirPollutants(context, address, lat, lng);
                }
                Log.i("AQI", "Loading AQI data for seM");
                if (!airPollutants.loadAQIData()) {
                    Log.i("AQI", "Null");
                    // The thrown exception is caught by the outer handler, which returns null.
                    throw new Exception("seM entries null");
                } else {
                    // Get relevant entries and return them (if any)
                    ArrayList<LinkedHashMap<String, String>> airPollutantData = airPollutants.getAirPollutantData(address);
                    if (airPollutantData == null) {
                        dayRangeActivites = null;
                    } else {
                        // Entries are appended in the order Good, Fair, Moderate, Poor. An empty
                        // list stands in when Good returns null, so the later addAll calls have a
                        // list to add to.
                        dayRangeActivites = hWeather.getAirPollutantEntries(airPollutantData, hourlyWeather.AQI_GOOD);
                        ArrayList<specialEvent> aqiEvents = new ArrayList<>();
                        if (dayRangeActivites == null) {
                            dayRangeActivites = aqiEvents;
                        }
                        // Add the remaining entries to the list
                        aqiEvents = hWeather.getAirPollutantEntries(airPollutantData, hourlyWeather.AQI_FAIR);
                        if (aqiEvents != null) {
                            dayRangeActivites.addAll(aqiEvents);
                        }
                        aqiEvents = hWeather.getAirPollutantEntries(airPollutantData, hourlyWeather.AQI_MODERATE);
                        if (aqiEvents != null) {
                            dayRangeActivites.addAll(aqiEvents);
                        }
                        aqiEvents = hWeather.getAirPollutantEntries(airPollutantData, hourlyWeather.AQI_POOR);
                        if (aqiEvents != null) {
                            dayRangeActivites.addAll(aqiEvents);
                        }
                    }
                }
            } else {
                // Other events are built from the hours that suit the event
                ArrayList<LinkedHashMap<String, String>> eventListEntry = hWeather.getSpecialEventHours(id, context);
                if (eventListEntry != null) {
                    dayRangeActivites = hWeather.getSpecialEventEntries(id, eventListEntry);
                } else {
                    dayRangeActivites = null;
                }
            }
            // Null and empty both become null, so callers need only a null test.
            if (dayRangeActivites == null) {
                Log.i("Sky", eventName + " was null");
                return null;
            } else if (dayRangeActivites.size() == 0) {
                Log.i("Sky", eventName + " was null");
                return null;
            }
        } catch (Exception e) {
            // Covers failures such as a null hWeather, bad date or icon text, and an empty weekend
            // list.
            e.printStackTrace();
            return null;
        }
        Log.i("Sky", "Completed entries for " + id);
        return dayRangeActivites;
    }
}
