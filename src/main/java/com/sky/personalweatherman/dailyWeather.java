/*
 * Turns a weather JSON feed's daily forecast into a list of ordered string maps, one per day from
 * today onward, with dates and times rendered in the feed's own time zone. The constructor does
 * all the parsing: it reads the zone first, then builds each day's map while overwriting the
 * public fields, so those fields end up holding the last day that was kept. Lookup methods then
 * find a day by index or by a substring of its "Date" entry. The sunrise and sunset helpers read
 * the second kept day and round its time down to the hour, so it can be matched against hourly
 * entries passed in by the caller.
 */
package com.sky.personalweatherman;

import android.util.Log;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class dailyWeather implements Serializable {

    /**
     * One map per kept day, in feed order; each map's insertion order matches the put calls in the
     * constructor.
     */
    private ArrayList<LinkedHashMap<String,String>> dailyWeatherList;
    private String raw_weather = "";
    public String time_zone;
    public String date;
    public String summary;
    public int icon;
    public String iconString;
    public String sunriseTime;
    public String sunsetTime;
    public String moonPhase;
    public String precipitation_intensity;
    public String precipitation_probability;
    public String precipitation_max_time;
    public String temperature_high;
    public String temperature_low;
    public String real_temperature;
    public String humidity;
    public String wind_speed;
    public String wind_gust;
    public String cloud_cover;
    public String visibility;
    public String pressure;
    public String uvIndex;
    private hourlyWeather hWeather;
    /**
     * Formats a date as an English weekday abbreviation followed by dd/MM/yyyy; dates are stored,
     * parsed back and matched in this form.
     */
    static final DateTimeFormatter dtfDate = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy",Locale.ENGLISH);

    /**
     * Any parse failure is caught and logged, leaving the list with only the days added before the
     * failure; a missing "timezone" or "daily" leaves it empty.
     */
    public dailyWeather(String JSONweather){
        try {
            this.dailyWeatherList = new ArrayList<LinkedHashMap<String, String>>();
            final JSONObject obj = new JSONObject(JSONweather);
            // Must be read before the loop, because setDate and setTime build a ZoneId from this
            // field.
            this.time_zone = obj.getString("timezone");

            final JSONObject JSONDailyData = obj.getJSONObject("daily");

            JSONArray JSONDaily = (JSONArray) JSONDailyData.get("data");
            for(int i = 0; i < JSONDaily.length(); i++){

                final JSONObject JSONDailyWeather = JSONDaily.getJSONObject(i);
                LinkedHashMap<String,String> daily_element = new LinkedHashMap<>();
                String sTempDate = JSONDailyWeather.getString("time");

                // Converts the epoch-seconds "time" into the shared date text so it can be checked
                // against today.
                date = setDate(sTempDate);
                // Days earlier than today are skipped, so index 0 is today only if the feed
                // includes today.
                if (isDateValid(date)) {

                    summary = JSONDailyWeather.getString("summary");
                    String sTempIcon = JSONDailyWeather.getString("icon");
                    icon = getDailyIcon(sTempIcon);
                    iconString = JSONDailyWeather.getString("icon");
                    sunriseTime = setTime(JSONDailyWeather.getString("sunriseTime"));
                    sunsetTime = setTime(JSONDailyWeather.getString("sunsetTime"));
                    moonPhase = (JSONDailyWeather.getString("moonPhase"));
                    precipitation_intensity = JSONDailyWeather.getString("precipIntensity");
                    // Numeric values are read as text, and any comma is turned into a dot, so a
                    // value written with a comma decimal separator reads as, for example, "0.35".
                    precipitation_probability = JSONDailyWeather.getString("precipProbability").replace(",", ".");
                    // Starts empty so that, when the key is absent, setTime returns "-" instead of
                    // parsing a timestamp.
                    precipitation_max_time = "";
                    if (JSONDailyWeather.has("precipIntensityMaxTime"))
                        precipitation_max_time = JSONDailyWeather.getString("precipIntensityMaxTime").replace(",", ".");
                    precipitation_max_time = setTime(precipitation_max_time);
                    temperature_high = JSONDailyWeather.getString("temperatureHigh").replace(",", ".");
                    temperature_low = JSONDailyWeather.getString("temperatureLow").replace(",", ".");
                    real_temperature = JSONDailyWeather.getString("apparentTemperatureHigh").replace(",", ".");
                    humidity = JSONDailyWeather.getString("humidity");
                    wind_speed = JSONDailyWeather.getString("windSpeed").replace(",", ".");
                    wind_gust = JSONDailyWeather.getString("windGust").replace(",", ".");
                    cloud_cover = JSONDailyWeather.getString("cloudCover");
                    visibility = JSONDailyWeather.getString("visibility");
                    pressure = JSONDailyWeather.getString("pressure");
                    uvIndex = JSONDailyWeather.getString("uvIndex");

                    daily_element.put("Date", date);
                    daily_element.put("Summary", summary);
                    daily_element.put("Icon", String.valueOf(icon));
                    daily_element.put("Sunrise Time", sunriseTime);
                    daily_element.put("Sunset Time", sunsetTime);
                    daily_element.put("Moon Phase", moonPhase);
                    daily_element.put("Precipitation Probability", precipitation_probability);
                    daily_element.put("Precipitation Intensity", precipitation_intensity);
                    daily_element.put("Precipitation Intensity Max", precipitation_max_time);
                    daily_element.put("Temperature High", temperature_high);
                    daily_element.put("Temperature Low", temperature_low);
                    daily_element.put("Real Feel", real_temperature);
                    daily_element.put("Humidity", humidity);
                    daily_element.put("Wind Speed", wind_speed);
                    daily_element.put("Wind Gusts", wind_gust);
                    daily_element.put("Cloud Cover", cloud_cover);
                    daily_element.put("Visibility", visibility);
                    daily_element.put("Pressure", pressure);
                    daily_element.put("UV", uvIndex);

                    // Only days that pass the date check reach the list, and each is a fresh map.
                    this.dailyWeatherList.add(daily_element);
                }
            }

        } catch (final Exception e) {
            // Only the exception's message is logged; the constructor still returns normally.
            Log.e("Error", e.getMessage());
        }
    }

    public String getTime_zone(){return this.time_zone;}

    /**
     * Parses the date, formats it and parses it again, then returns true when today, in the
     * device's default zone, is the same day or earlier. Unparseable text throws, which the
     * constructor's catch absorbs.
     */
    public boolean isDateValid(String sDate){
        String rFDate = dtfDate.format(LocalDate.parse(sDate,dtfDate));
        return !(LocalDate.now().isAfter(LocalDate.parse(rFDate,dtfDate)));
    }

    /**
     * Indexes the kept days directly, so index 0 is the first day that passed the date check.
     */
    public LinkedHashMap<String,String> getDayWeatherElement(Integer index){
        return dailyWeatherList.get(index);
    }

    /**
     * Matches by substring, so a short key such as "Mon" returns the first Monday; returns null
     * when nothing matches.
     */
    public String getDayWeatherDate(String date){
        for(LinkedHashMap<String,String> day: dailyWeatherList){
            if(day.get("Date").contains(date)){
                return day.get("Date");
            }
        }
        return null;
    }

    public String getIconString(){return this.iconString;}

    /**
     * Maps the feed's icon keyword to a drawable id. "sleet" shares the rain image, and any
     * keyword not listed, such as "clear-day", falls to the sun image.
     */
    public int getDailyIcon(String icon){
        int num;
        switch (icon){
            case "rain":
                num = R.mipmap.rainy;
                break;
            case "sleet":
                num = R.mipmap.rainy;
                break;
            case "fog":
                num = R.mipmap.fog;
                break;
            case "snow":
                num = R.mipmap.snow;
                break;
            case "cloudy":
                num = R.mipmap.cloudy;
                break;
            case "wind":
                num = R.mipmap.windy;
                break;
            case "partly-cloudy-day":
                num = R.mipmap.partly_cloud;
                break;
            case "clear-night":
                num = R.mipmap.moonlit;
                break;
            case "partly-cloudy-night":
                num = R.mipmap.partly_cloudy_night;
                break;
            default:
                num = R.mipmap.sun;
        }
        return num;
    }

    /**
     * Uses the same substring match as getDayWeatherDate and parses that day's stored "Moon Phase"
     * text; returns null when no date matches.
     */
    public Double getMoonPhase(String date){
        for(LinkedHashMap<String,String> day: dailyWeatherList){
            if(day.get("Date").contains(date)){
                return Double.parseDouble(day.get("Moon Phase"));
            }
        }
        return null;
    }


    /**
     * Buckets the phase into moon images by upper-inclusive ranges; for example 0.45 falls in
     * (0.40, 0.55] and gives full_moon. A value of 0, a negative value or anything above 0.99 also
     * reaches the final branch and gets full_moon.
     */
    public static int getMoonphaseIcon(Double moonPhase){
        int rValue;
        if (0 < moonPhase && 0.16 >= moonPhase)
            rValue = R.mipmap.moon1;
        else if (0.16 < moonPhase && 0.30 >= moonPhase)
            rValue = R.mipmap.moon2;
        else if (0.30 < moonPhase && 0.40 >= moonPhase)
            rValue = R.mipmap.moon3;
        else if (0.40 < moonPhase && 0.55 >= moonPhase)
            rValue = R.mipmap.full_moon;
        else if (0.55 < moonPhase && 0.7 >= moonPhase)
            rValue = R.mipmap.moon5;
        else if (0.7 < moonPhase && 0.85 >= moonPhase)
            rValue = R.mipmap.moon6;
        else if (0.85 < moonPhase && 0.99 >= moonPhase)
            rValue = R.mipmap.moon7;
        else
            rValue = R.mipmap.full_moon;
        return rValue;
    }


    /**
     * Same lookup as getDayWeatherElement: a direct index into the kept days.
     */
    public LinkedHashMap<String,String> getDayWeatherIndex(Integer index){
        return dailyWeatherList.get(index);
    }

    /**
     * Returns the whole map of the first day whose "Date" contains the text, or null.
     */
    public LinkedHashMap<String,String> getDayWeather(String date){
        for(LinkedHashMap<String,String> day: dailyWeatherList){
            if(day.get("Date").contains(date)){
                return day;
            }
        }
        return null;
    }

    public int size(){return this.dailyWeatherList.size();}

    /**
     * Because of the break, the returned list has at most one entry, and it is empty when nothing
     * matches.
     */
    public ArrayList<LinkedHashMap<String,String>> getWeather(String date){
        ArrayList<LinkedHashMap<String,String>> rValue = new ArrayList<LinkedHashMap<String, String>>();
            for(LinkedHashMap<String, String> i : dailyWeatherList){
                if(i.get("Date").contains(date)){
                    rValue.add(i);
                    break;
                }
            }
        return rValue;
    }

    /**
     * Returns the internal list itself, so changes made by the caller show up here.
     */
    public ArrayList<LinkedHashMap<String,String>> getWeeklyWeather(){return this.dailyWeatherList;}


    /**
     * Reads the second kept day, so the list needs at least two entries. The stored sunrise is
     * truncated to the hour: "06:47" becomes "06:00".
     */
    public String getSunriseTime(){
        DateTimeFormatter dtfFullDate = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm",Locale.ENGLISH);
        DateTimeFormatter dtfTime = DateTimeFormatter.ofPattern("HH:mm",Locale.ENGLISH);
        LinkedHashMap<String,String> today = dailyWeatherList.get(1);
        LocalTime time = LocalTime.parse(today.get("Sunrise Time"), dtfTime).truncatedTo(ChronoUnit.HOURS);

        return dtfTime.format(time);
    }

    /**
     * Joins the second kept day's date with its sunrise hour, giving text such as "Tue dd/MM/yyyy
     * - 06:00". The date is parsed and formatted again with the same pattern.
     */
    public String getSunriseDateTime(){
        DateTimeFormatter dtfFullDate = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm",Locale.ENGLISH);
        DateTimeFormatter dtfDate = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy",Locale.ENGLISH);
        DateTimeFormatter dtfTime = DateTimeFormatter.ofPattern("HH:mm",Locale.ENGLISH);
        LinkedHashMap<String,String> today = dailyWeatherList.get(1);
        LocalTime time = LocalTime.parse(today.get("Sunrise Time"), dtfTime).truncatedTo(ChronoUnit.HOURS);


        return dtfDate.format(LocalDate.parse(today.get("Date"), dtfDate)) + " - " + dtfTime.format(time);

    }

    /**
     * Like getSunriseTime but for sunset, so "19:58" becomes "19:00".
     */
    public String getSunsetTime(){
        DateTimeFormatter dtfFullDate = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm",Locale.ENGLISH);
        DateTimeFormatter dtfTime = DateTimeFormatter.ofPattern("HH:mm",Locale.ENGLISH);
        LinkedHashMap<String,String> today = dailyWeatherList.get(1);
        LocalTime time = LocalTime.parse(today.get("Sunset Time"), dtfTime).truncatedTo(ChronoUnit.HOURS);

        return dtfTime.format(time);
    }

    /**
     * Filters caller-supplied hourly maps, keeping every one whose "Time" contains the sunrise
     * hour, for example "06:00". Each map must have a "Time" entry.
     */
    public ArrayList<LinkedHashMap<String,String>> getSunriseWeather(ArrayList<LinkedHashMap<String,String>> todayWeatherList) {
        final String sunriseTime = getSunriseTime();
        ArrayList<LinkedHashMap<String,String>> rValue = new ArrayList<LinkedHashMap<String,String>>();
        for(LinkedHashMap<String,String> t: todayWeatherList){
            Log.d("time", t.get("Time"));
            if(t.get("Time").contains(sunriseTime)){
                rValue.add(t);
            }
        }
        return rValue;
    }

    /**
     * Treats sDate as epoch seconds and renders it as a calendar date in the feed's zone, so the
     * day boundary follows the forecast location and not the device.
     */
    private String setDate(String sDate){
        DateTimeFormatter dtfDate = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy",Locale.ENGLISH);
        ZoneId zone = ZoneId.of(this.time_zone);

        return (Instant.ofEpochSecond(Long.parseLong(sDate)).atZone(zone)).format(dtfDate);
    }

    /**
     * An empty input gives "-". Any other value is read as epoch seconds and shown as a 24-hour
     * time in the feed's zone.
     */
    private String setTime(String sSunTime){

        DateTimeFormatter dtfTime = DateTimeFormatter.ofPattern("HH:mm",Locale.ENGLISH);
        String rSunTime = "";
        if(sSunTime.equals(""))
            rSunTime = "-";
        else{
            ZoneId zone = ZoneId.of(this.time_zone);
            rSunTime = (Instant.ofEpochSecond(Long.parseLong(sSunTime)).atZone(zone)).format(dtfTime);
        }
        return rSunTime;
    }
}
