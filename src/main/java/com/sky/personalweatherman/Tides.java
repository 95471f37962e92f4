/*
 * Fetches a week of tide extremes for one coordinate and attaches each to the matching hourly
 * weather row. The constructor stores the coordinates, zone and hourly source, then fetches right
 * away through a background task it waits on, leaving the raw JSON in raw_tideResult.
 * processTideInfo must run next: it parses that JSON, converts each time to the local zone rounded
 * down to the hour, tags the weather row and fills the summary that getTideType reads.
 */
package com.sky.personalweatherman;

import android.os.AsyncTask;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tides implements Serializable {
    /** The tide service; the system property weatherman.tides points it elsewhere. */
    static String HOST = System.getProperty("weatherman.tides", "https://www.worldtides.info/api/v2");

    private ArrayList < LinkedHashMap<String, String> > tideHourlyInfo;
    /**
     * Filled only by processTideInfo, so getTideType before that call finds it null.
     */
    private LinkedHashMap<String, String> tideSummary; // tide time -> tide type
    private String raw_tideResult, timeZone, lat, lng;
    private String key = "YOUR_WORLDTIDES_API_KEY";
    private hourlyWeather hWeather;

    public Tides(String lat, String lng, String timezone, hourlyWeather hWeather) throws Exception {
        this.lat = lat;
        this.lng = lng;
        this.timeZone = timezone;
        this.hWeather = hWeather;

        getTideInfo(lat,lng);
    }

    public void setRaw_TideResult(String raw_tideResult){
        this.raw_tideResult = raw_tideResult;
    }

    public String getTideInfo(String lat, String lng) throws Exception {
        // get() blocks the calling thread until doInBackground returns, so callers receive the
        // body, "request_error" or "Unable to get data" directly.
        return new setupTideData().execute(lat,lng).get();
    }

    private class setupTideData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String tide_URL=null;
            try {
                // strings[0] is latitude and strings[1] longitude, in the order passed to execute.
                tide_URL = HOST + "?extremes&days=7&lat="+ strings[0] + "&lon="+ strings[1] + "&key=YOUR_WORLDTIDES_API_KEY";
                String tide_result = getURLresult(tide_URL);
                // retry once when the first request failed
                if("request_error".equals(tide_result)){
                    // If the retry fails too, raw_tideResult holds "request_error", which
                    // processTideInfo then fails to parse as JSON.
                    setRaw_TideResult(getURLresult(tide_URL));
                }else{
                    setRaw_TideResult(tide_result);
                }
                return raw_tideResult;

            } catch (Exception e) {
                e.printStackTrace();
                return "Unable to get data";
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(String s) {
        }
    }

    /**
     * Joins the body's lines with no separator; any failure, including an error status that makes
     * getInputStream throw, returns "request_error" rather than throwing.
     */
    public String getURLresult(String url) throws IOException {
        StringBuilder result = new StringBuilder();
        String line;
        BufferedReader streamReader = null;
        HttpURLConnection conn = null;
        try {
            URL tide_URL= new URL(url);
            conn = (HttpURLConnection) tide_URL.openConnection();
            streamReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while ((line = streamReader.readLine()) != null) {
                result.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "request_error";

        } finally {

            if(streamReader != null){
                try {
                    streamReader.close();
                }
                catch(IOException ioe){
                    ioe.printStackTrace();
                }
            }
        }
        return result.toString();

    }

    public ArrayList < LinkedHashMap<String, String> > processTideInfo() throws JSONException {

        LocalDateTime localDateTime;

        // Tide times are read as Africa/Dakar and converted to the local time zone
        ZoneId timezone_From = ZoneId.of("Africa/Dakar");
        ZoneId timezone_To = ZoneId.of(timeZone);

        JSONObject rawJSON = new JSONObject(raw_tideResult);
        JSONArray tideData = (JSONArray) rawJSON.get("extremes");

        DateTimeFormatter dtDate_From = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm", Locale.ENGLISH);
        DateTimeFormatter dtDate_To = DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm", Locale.ENGLISH);

        String tideTime = "", type = "";

        tideHourlyInfo = new ArrayList<>();
        tideSummary = new LinkedHashMap<>();
        LinkedHashMap<String, String> tidedata;

        for (int i = 0; i < tideData.length(); i++) {
            JSONObject tide = tideData.getJSONObject(i);
            // Keeps yyyy-MM-ddTHH:mm and drops seconds and any offset; a shorter string throws.
            tideTime = tide.getString("date").substring(0,16);
            localDateTime = LocalDateTime.parse(tideTime, dtDate_From);
            // Example: an extreme at 14:37 in the source zone, with a target zone two hours ahead,
            // becomes 16:37, is truncated to 16:00 and is formatted as dd/MM/yyyy - 16:00 for the
            // hourly lookup.
            tideTime = localDateTime.atZone(timezone_From).withZoneSameInstant(timezone_To).toLocalDateTime().truncatedTo(ChronoUnit.HOURS).format(dtDate_To);

            type = tide.getString("type") + " tide";

            tidedata = hWeather.getSingleHourlyWeatherFromTime(tideTime);

            // Extremes with no hourly row for that hour are left out of both the list and the
            // summary.
            if (tidedata != null) {
                tidedata.put("TideType", type);
                tideHourlyInfo.add(tidedata);
                // Two extremes in one hour both reach the list, but the summary keeps only the
                // later type.
                tideSummary.put(tideTime, type);
            }

        }

        return tideHourlyInfo;
    }

    /**
     * time must use the dd/MM/yyyy - HH:mm form with minutes 00 to match a key.
     */
    public String getTideType(String time){
        if (tideSummary.containsKey(time))
            return tideSummary.get(time);
        else
            return "not found";
    }
}
