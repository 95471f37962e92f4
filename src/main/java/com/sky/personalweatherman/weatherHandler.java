package com.sky.personalweatherman;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Fetches forecasts, place details, air quality, astronomy and map weather from the weather server
 * and describes weather values in words.
 */
public class weatherHandler {

    /**
     * The weather server's address, the only place it is set: the system property
     * "weatherman.server", else the stand-in server on this machine
     * (stubs/weatherserver/WeatherServer.java, port 8765).
     */
    static String SERVER = System.getProperty("weatherman.server", "http://localhost:8765");

    /**
     * Calls back on the main thread with the forecast JSON, or "internet_error" on any failure.
     */
    public void processWeatherAPI(String lat, String lng, weatherAsyncResponse response) {
        fetch("/forecast?lat=" + lat + "&lng=" + lng, "internet_error", response);
    }

    /**
     * The forecast JSON, or "internet_error" on any failure, on the calling thread.
     */
    public String getWeatherData(String lat, String lng) {
        String answer = get("/forecast?lat=" + lat + "&lng=" + lng);
        return answer != null ? answer : "internet_error";
    }

    /**
     * Calls back on the main thread with "address;lat;lng;timeZone;countryCode". An unknown place
     * or a failure is only logged, with no callback: every caller reads fields 1 to 4 unchecked.
     */
    public void getLocationDetails(String address, weatherAsyncResponse response) {
        fetch("/geocode?q=" + Uri.encode(address), null, response);
    }

    /**
     * Hourly rows from the current hour: Date ("EEE dd/MM/yyyy HH:mm"), aqi (1-5), co, no, no2,
     * o3, so2, pm2_5, pm10, nh3 (µg/m3), or null on failure.
     */
    public ArrayList<LinkedHashMap<String, String>> getAirPollutantData(String lat, String lng, String address) {
        return rows("/air?lat=" + lat + "&lng=" + lng, "Date", "aqi", "co", "no", "no2", "o3", "so2", "pm2_5", "pm10", "nh3");
    }

    /**
     * date is "yyyy-MM-dd". The map holds Date ("EEE dd/MM/yyyy"), Location and the 13 values in
     * AstronomyInfo's column order, or is null on failure.
     */
    public LinkedHashMap<String, String> getAstronomyInfo(String date, String address, String lat, String lng) {
        ArrayList<LinkedHashMap<String, String>> rows = rows("/astronomy?date=" + date + "&lat=" + lat + "&lng=" + lng,
                "sunrise", "sunset", "solar_noon", "day_length", "sun_alt", "sun_dist", "sun_azimuth",
                "moonrise", "moonset", "moon_alt", "moon_dist", "moon_azimuth", "moon_angle");
        if (rows == null)
            return null;

        LinkedHashMap<String, String> info = new LinkedHashMap<>();
        info.put("Date", LocalDate.parse(date).format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH)));
        info.put("Location", address);
        info.putAll(rows.get(0));
        return info;
    }

    /**
     * "name;temperature (°C);summary;precipitation (mm/h);wind (m/s)" at the point, or null.
     */
    public String getGoogleClickLocationWeather(String lat, String lng) {
        return get("/point?lat=" + lat + "&lng=" + lng);
    }

    /**
     * Points around lat/lng with Lat, Lng, Temp (°C), Name, Precipitation Intensity (mm/h, "-1"
     * when dry) and Wind Speed (m/s), or null on failure.
     */
    public ArrayList<LinkedHashMap<String, String>> getGoogleMapSurroundingLocationWeather(String lat, String lng) {
        return rows("/area?lat=" + lat + "&lng=" + lng, "Lat", "Lng", "Temp", "Name", "Precipitation Intensity", "Wind Speed");
    }

    /**
     * Beaufort words for a wind speed in m/s, with the speed, e.g. "Moderate 6 m/s".
     */
    public static String getWindAnalysis(String speed) {
        String[] words = {"Calm", "Light air", "Light", "Gentle", "Moderate", "Fresh", "Strong", "Near gale",
                "Gale", "Strong gale", "Storm", "Violent storm", "Hurricane"};
        double[] limits = {0.5, 1.6, 3.4, 5.5, 8, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7};
        double value = Double.parseDouble(speed);
        int force = 0;
        while (force < limits.length && value >= limits[force])
            force++;
        return words[force] + " " + Math.round(value) + " m/s";
    }

    /**
     * Precipitation intensity in mm/h.
     */
    public static String getPrecipAnalysis(String intensity) {
        double value = Double.parseDouble(intensity);
        return value <= 0 ? "No rain" : value < 0.5 ? "Drizzle" : value < 2.5 ? "Light rain"
                : value < 7.6 ? "Moderate rain" : value < 50 ? "Heavy rain" : "Violent rain";
    }

    /**
     * Relative humidity in whole percent.
     */
    public static String getHumidityAnalysis(String percent) {
        double value = Double.parseDouble(percent);
        return value < 30 ? "Dry" : value < 60 ? "Comfortable" : value < 80 ? "Humid" : "Very humid";
    }

    /**
     * Cloud cover in whole percent.
     */
    public static String getCloudCoverAnalysis(String percent) {
        double value = Double.parseDouble(percent);
        return value < 10 ? "Clear sky" : value < 40 ? "Mostly clear" : value < 70 ? "Partly cloudy"
                : value < 90 ? "Mostly cloudy" : "Overcast";
    }

    /**
     * UV index as a whole number.
     */
    public static String getUVAnalysis(String index) {
        return hourlyWeather.getUVIndexMeaning(index) + " UV";
    }

    /**
     * Gets path on a background thread and hands the answer, or error when it fails, to response
     * on the main thread. A null error means no callback on failure.
     */
    private static void fetch(final String path, final String error, final weatherAsyncResponse response) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer = get(path);
                final String output = answer != null ? answer : error;
                if (output == null)
                    return;

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        response.processFinish(output);
                    }
                });
            }
        }).start();
    }

    /**
     * The server's answer to path, lines joined with "\n", or null on any failure.
     */
    private static String get(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder answer = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                answer.append(answer.length() > 0 ? "\n" : "").append(line);
            reader.close();
            return answer.toString();
        } catch (Exception e) {
            Log.e("weatherHandler", path + ": " + e);
            return null;
        }
    }

    /**
     * The answer's lines as maps of keys to their ";"-separated fields, or null on failure.
     */
    private static ArrayList<LinkedHashMap<String, String>> rows(String path, String... keys) {
        String answer = get(path);
        if (answer == null)
            return null;

        ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<>();
        for (String line : answer.split("\n")) {
            String[] fields = line.split(";");
            LinkedHashMap<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < keys.length; i++)
                row.put(keys[i], fields[i]);
            rows.add(row);
        }
        return rows;
    }
}
