package com.sky.personalweatherman;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Refreshes weather.csv: the forecast of the default place and of every event's place.
 */
public class weatherUpdate {

    // Hours a weather.csv stays fresh.
    public static final int UPDATE_INTERVAL = 3;

    private Context context;

    public weatherUpdate(Context context) {
        this.context = context;
    }

    /**
     * Fetches every forecast on the calling thread, then rewrites weather.csv with a new timestamp
     * and saves "LastWeatherUpdate". A place whose fetch fails is left out, and callers fetch it
     * when they need it. Returns false, leaving the file as it was, when no forecast came.
     */
    public boolean processWeather() {
        try {
            CSVhandler csvHandler = new CSVhandler(context);
            weatherHandler handler = new weatherHandler();

            // Place name -> {lat, lng}; the default place is saved as "address;lat;lng".
            LinkedHashMap<String, String[]> places = new LinkedHashMap<>();
            String[] defaultLocation = csvHandler.readSettingsFile("DefaultLocationDetails").split(";");
            if (defaultLocation.length >= 3) {
                places.put(defaultLocation[0], new String[]{defaultLocation[1], defaultLocation[2]});
            }
            for (LinkedHashMap<String, String> event : csvHandler.readEventFile()) {
                places.put(event.get("Location"), new String[]{event.get("Lat"), event.get("Lng")});
            }

            LinkedHashMap<String, String> weatherData = new LinkedHashMap<>();
            for (Map.Entry<String, String[]> place : places.entrySet()) {
                String weather = handler.getWeatherData(place.getValue()[0], place.getValue()[1]);
                if (weather.equals("internet_error")) {
                    Log.d("Weather", "Update failed for " + place.getKey());
                } else {
                    weatherData.put(place.getKey(), weather);
                }
            }
            if (weatherData.isEmpty()) {
                return false;
            }

            csvHandler.writeWeatherData(csvHandler.weatherFile, weatherData, false);
            csvHandler.writeSettingsFile("LastWeatherUpdate", new SimpleDateFormat("EEE dd/MM/yyyy HH", Locale.ENGLISH).format(Calendar.getInstance().getTime()));
            Log.d("Weather", "Updated " + weatherData.size() + " places");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
