/*
 * Fetches a country's public holidays for the current year from a web holiday service and turns
 * the ones not yet past into specialEvent entries carrying that day's weather. The constructor
 * starts the setupHolidayData background task and waits for its result, so raw_HolidayResult holds
 * the response text once construction returns. processHolidayInfo must then be called to parse
 * that JSON array. It pulls hourly rows and the daily summary from the hourlyWeather given to the
 * constructor, and it also creates the holidaySummary map that getHoliday reads.
 */
package com.sky.personalweatherman;

import android.os.AsyncTask;
import android.util.Log;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.chrono.ChronoLocalDate;
import java.time.format.DateTimeFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Holidays implements Serializable {
    /** The holiday service; the system property weatherman.holidays points it elsewhere. */
    static String HOST = System.getProperty("weatherman.holidays", "https://holidays.abstractapi.com/v1/");

    private String country;
    /**
     * Sent as the api_key query parameter in every request built by doInBackground.
     */
    private String key="YOUR_ABSTRACTAPI_KEY";
    /**
     * Raw response body; processHolidayInfo expects a JSON array of objects that each have name
     * and date fields.
     */
    private String raw_HolidayResult;
    /**
     * Rebuilt on each processHolidayInfo call and overwritten for every holiday checked, so
     * afterwards it holds the hourly rows of the last holiday examined.
     */
    private ArrayList<LinkedHashMap<String,String>> holidayInfo;
   /**
    * Created by processHolidayInfo; getHoliday throws a NullPointerException if it is called
    * before then.
    */
   private LinkedHashMap<String,String> holidaySummary;

   private hourlyWeather hWeather;

   private String timeZone;
    public Holidays(String country, hourlyWeather hWeather) throws Exception {
        this.country=country;
        this.hWeather=hWeather;
        getHolidayInfo(country);
    }

    public void setRaw_HolidayResult(String raw_HolidayResult){
        this.raw_HolidayResult=raw_HolidayResult;
    }



    /**
     * Runs the task and blocks on get() until it finishes, returning either the response text or
     * "Unable to get data". An interrupted wait or a failed task surfaces as the declared
     * Exception.
     */
    public String getHolidayInfo(String country) throws Exception {
        return  new setupHolidayData().execute(country).get();
    }

    /**
     * Reads the whole response body line by line and joins the lines with no separator. Any
     * failure while connecting or reading is printed, and whatever was read so far is returned,
     * possibly an empty string. Callers therefore see errors as short or empty text rather than as
     * an exception.
     */
    public String getURLresult(String urlAddress) throws IOException {
        StringBuilder buffer = new StringBuilder();
        BufferedReader reader = null;

        try {
            URL url = new URL(urlAddress);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            reader=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String temp;

            while ((temp = reader.readLine())!= null){
                buffer.append(temp);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {
            // The reader is still null when the connection failed before a stream was opened.
            if (reader!=null){
                try {
                    reader.close();

                }catch (IOException e){
                    e.printStackTrace();

                }
            }
        }
        return  buffer.toString();
    }

    public ArrayList<specialEvent> processHolidayInfo() throws JSONException {
        dailyWeather dW = hWeather.getDailyWeather();
        // An empty or non-array response makes this throw JSONException before any event is built.
        JSONArray jsonArray=new JSONArray(raw_HolidayResult);
        JSONObject obj;
        String close,open;
        String forecast="";
        String date;
        String wind="";
        String moon_phase="";
        String sunriseTime="",sunsetTime="";
        // The service's dates put the month first. Events and weather lookups use the day-first
        // display form, with the short English weekday name in front.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.ENGLISH);
        DateTimeFormatter formatter1 = DateTimeFormatter.ofPattern("dd/MM/yyyy",Locale.ENGLISH);
        DateTimeFormatter displayFormantter=DateTimeFormatter.ofPattern("EEE dd/MM/yyyy",Locale.ENGLISH);
        String name;
        ArrayList<specialEvent> specialEvents=new ArrayList<>();
        specialEvent holiday;
        LocalDate date2;
        holidayInfo=new ArrayList<>();
        holidaySummary=new LinkedHashMap<>();


        for (int i =0 ;i<jsonArray.length();i++){
            obj=jsonArray.getJSONObject(i);
            name=obj.getString("name").toString();
            date=obj.getString("date").toString();
            // A date that does not match MM/dd/yyyy throws DateTimeParseException, which is
            // unchecked and ends the whole call.
            date2= LocalDate.parse(date, formatter);


            // Holidays that have already passed are skipped
            if (ChronoLocalDate.from(Instant.now().atZone(ZoneId.systemDefault()).toLocalDateTime()).isAfter(date2)){
                Log.d(name,date+" ignoring");
            }else {
                // Reaching here means the date is today or later; a holiday falling today is kept
                // because the check uses isAfter.
                date=displayFormantter.format(date2);
                // Start and end cover the whole day from midnight to the last hour, the same range
                // asked of getHourlyWeatherFromDate.
                String startDate=date+" - 00:00";
                String endDate=date+" - 23:00";

                date=displayFormantter.format(date2);
                // A null result leaves the holiday out. An empty list still produces an event, with
                // blank daily values.
                holidayInfo=hWeather.getHourlyWeatherFromDate(date,"00:00","23:00");
                if (holidayInfo != null) {
                    Log.d("HolidaySize", String.valueOf(holidayInfo.size()));
                    if (holidayInfo.size() != 0) {
                        // Daily values come from the first row that dailyWeather returns for the
                        // same display date.
                        forecast = dW.getWeather(date).get(0).get("Summary");
                        Log.d(name, "Summary: " + forecast);

                        close = dW.getWeather(date).get(0).get("Temperature High");
                        open = dW.getWeather(date).get(0).get("Temperature Low");


                        close = dW.getWeather(date).get(0).get("Precipitation Probability");
                        open = dW.getWeather(date).get(0).get("Precipitation Intensity");


                        wind = dW.getWeather(date).get(0).get("Wind Gusts");
                        sunriseTime = dW.getWeather(date).get(0).get("Sunrise Time");
                        sunsetTime = dW.getWeather(date).get(0).get("Sunset Time");
                        moon_phase = dW.getWeather(date).get(0).get("Moon Phase");
                    } else {
                        // Reset so that values from an earlier holiday do not carry over into this
                        // one.
                        forecast = wind = sunriseTime = sunsetTime = moon_phase = "";
                    }
                    // Each kept holiday becomes one event, with the holiday icon and the location
                    // of the hourly forecast.
                    holiday = new specialEvent(name, startDate, endDate, holidayInfo);
                    holiday.setIcon(R.mipmap.holidays);
                    holiday.setDay_summary(forecast);
                    holiday.setWind(wind);
                    holiday.setLocation(hWeather.getLocation());
                    holiday.setSunriseTime(sunriseTime);
                    holiday.setSunsetTime(sunsetTime);
                    holiday.setMoonPhase(moon_phase);
                    specialEvents.add(holiday);
                }
            }
        }

        return specialEvents;
    }

    public String getHoliday(String date){

        // An absent date yields the literal text "not found" rather than null.
        if (holidaySummary.containsKey(date)){
            return holidaySummary.get(date);
        }else {
            return "not found";
        }

    }

    /**
     * Fetches the holiday list off the main thread. Only doInBackground does any work, and its
     * result reaches callers through get() in getHolidayInfo.
     */
    private class setupHolidayData extends AsyncTask<String,Void,String> {



        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                String country=strings[0];

                String address="";
                Calendar calendar=Calendar.getInstance();
                // The year comes from the device clock, so only holidays of the current calendar
                // year are requested.
                String year=String.valueOf(calendar.get(Calendar.YEAR));
                address=HOST+"?api_key="
                        +key+"&country="+country+"&year="+year;

            // Stores the text on the outer object before returning it, so processHolidayInfo can
            // read it after get() returns.
            setRaw_HolidayResult(getURLresult(address));
                return raw_HolidayResult;

            }catch (Exception e){
                e.printStackTrace();
                // Returned on any exception raised here; raw_HolidayResult is not updated in that
                // case.
                return "Unable to get data";
            }

        }

        @Override
        protected void onPostExecute(String s) {


        }
    }
}
