/*
 * Parses a weather JSON string that has a "timezone" field and a "currently" object into string
 * fields, and also keeps the same values in an insertion-ordered map keyed by display labels. Each
 * getter returns its value prefixed with a label. Parsing happens once in the constructor; any
 * failure is logged and leaves every field from that point on null.
 */
package com.sky.personalweatherman;

import android.util.Log;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class currentWeather {
    public String time;
    public String summary;
    public String precipitation_probability;
    public String precipitation_intensity;
    public String temperature;
    public String real_temperature;
    public String humidity;
    public String wind_speed;
    public String wind_gust;
    public String cloud_cover;
    private String raw_weather = "";
    /**
     * Insertion order is the display order: time, summary, precipitation, temperatures, humidity,
     * wind and cloud cover.
     */
    private LinkedHashMap<String, String> currentWeatherList;
    public String time_zone;


    public currentWeather(String weather) {
        try {
            // Creating a LinkedHashMap object
            currentWeatherList = new LinkedHashMap<String, String>();
            JSONObject rootObject = new JSONObject(weather);

             // Extract root objects
            time_zone = rootObject.getString("timezone");
            JSONObject currently = rootObject.getJSONObject("currently");
            //Parse values
            time = setTime(currently.getString("time"));
            summary = currently.getString("summary");

            // getString also returns numeric JSON values as their text, so these fields hold the
            // numbers as strings.
            precipitation_intensity = currently.getString("precipIntensity");
            precipitation_probability = currently.getString("precipProbability");

            temperature = currently.getString("temperature");
            real_temperature = currently.getString("apparentTemperature");

            humidity = currently.getString("humidity");

            wind_speed = currently.getString("windSpeed");
            wind_gust = currently.getString("windGust");
            cloud_cover = currently.getString("cloudCover");
            // insert items to HashMap
            currentWeatherList.put("Time", time);
            currentWeatherList.put("Summary", summary);
            currentWeatherList.put("Precipitation Probability", precipitation_probability);
            currentWeatherList.put("Precipitation Intensity", precipitation_intensity);
            currentWeatherList.put("Temperature", temperature);
            currentWeatherList.put("Real Feel", real_temperature);
            currentWeatherList.put("Humidity", humidity);
            currentWeatherList.put("Wind Speed", wind_speed);
            currentWeatherList.put("Wind Gusts", wind_gust);
            currentWeatherList.put("Cloud Cover", cloud_cover);
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
    }

    public LinkedHashMap<String, String> getCurrentWeather() {
        return currentWeatherList;
    }


    /**
     * Converts epoch seconds to local time in time_zone; for example, "0" with zone "UTC" gives
     * "Thu 01/01/1970 - 00:00". The day name follows the default locale, and an unknown zone id
     * throws, which the constructor catches.
     */
    private String setTime(String unixSeconds) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm");
        Instant instant = Instant.ofEpochSecond(Long.parseLong(unixSeconds));
        return instant.atZone(ZoneId.of(time_zone)).format(formatter);
    }

    //Getter methods
    public String getTime() {
        // After a failed parse the field is null and string concatenation yields "Time: null"; the
        // other getters behave the same way.
        return "Time: "+time;
    }

    public String getSummary() {
        return "Summary: "+summary;
    }

    public String getPrecipitation_probability() {
        return "Precipitation Probability: "+precipitation_probability;
    }

    public String getPrecipitation_intensity() {
        return "Precipitation Intensity: "+precipitation_intensity;
    }

    public String getTemperature() {
        return "Temperature: "+temperature;
    }

    public String getReal_temperature() {
        return "Real feel: "+real_temperature;
    }

    public String getHumidity() {
        return "Humidity: "+humidity;
    }

    public String getWind_speed() {
        return "Wind Speed: "+wind_speed;
    }

    public String getWind_gust() {
        return "Wind Gusts: "+wind_gust;
    }

    public String getCloud_cover() {
        return "Cloud Cover: "+cloud_cover;
    }
}
