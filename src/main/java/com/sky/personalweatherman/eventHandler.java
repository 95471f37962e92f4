/*
 * Wraps one user event, given as string fields plus raw weather text, and derives the weather
 * figures and alarm state shown for it. processEvent parses the forecasts, adds air-quality data
 * for premium users, and classes the event as too far ahead, not yet available, expired or active
 * against the current hour in the forecast's time zone. For an active event it cuts the hourly
 * forecast to the event window, caches summary values, and arms or cancels an alarm through
 * Notifications. Most getters read those cached results, so processEvent must succeed first.
 * Transient fields are not serialized; setContext restores the context.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class eventHandler implements Serializable, Comparable {
    transient DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH);
    transient DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);

    /**
     * The map passed to the constructor, kept as-is and handed back by getEvent; every other field
     * is copied out of it or derived.
     */
    private LinkedHashMap<String, String> event;
    private String raw_weather;

    /**
     * Both flags start false and are changed only by processEvent; bContainsHours is also set for
     * expired events so they count as timed.
     */
    private boolean bActive, bContainsHours;
    ArrayList<LinkedHashMap<String, String>> eventList;
    /**
     * fromTime is the start date plus start time; toTime is the end date at a fixed 23:00, not at
     * end_time.
     */
    private LocalDateTime localTime_fromTime, localTime_toTime;
    private transient Notifications notificationManager;
    public Boolean isNotificationSet=false;
    private boolean bExpired=false;
    private transient Activity activity;
    private transient Context context;

    private String tag, start_date, end_date, start_time, end_time, location, lat, lng, id,
            notiType, recreate;
    /**
     * "-1" in these two fields means no notification; the alarm logic checks for that value rather
     * than for null or empty.
     */
    private String notification_period, notification_interval;



    //weather retrieve
    private ArrayList<LinkedHashMap<String, String>> weather;
    private transient hourlyWeather hWeather;
    /**
     * The hourly rows between the event's start and end, filled only for active events; the
     * temperature, rain, wind and cloud getters all loop over it.
     */
    private ArrayList<LinkedHashMap<String, String>> hourlyWeatherList;
    private String active_start_time, timeZone, day_summary, temp_current, humidity_current, temp_high,
            temp_low, precipProb, precipInt, windGusts, windDirection, summary_current, cloudCover;

    /**
     * Reads every field from the map by fixed key names. "Notification Interval" must be present,
     * and so must "Notification Period" when the interval is not "0", because both are read with
     * equals and a missing key throws NullPointerException. Example: interval "0" gives period and
     * interval "-1"; interval "30" with period "" gives period "-1" and interval "30".
     */
    public eventHandler(Activity activity, Context context, LinkedHashMap<String, String> data, String raw_weather){

        this.event = data;
        this.raw_weather = raw_weather;
        bContainsHours=false;
        this.isNotificationSet=false;
        bExpired=false;

        this.activity = activity;
        this.context = context;


        this.tag = event.get("Event");
        this.start_date = event.get("Start Date");
        this.end_date = event.get("End Date");
        this.start_time = event.get("Start Time");
        this.end_time = event.get("End Time");
        this.location = event.get("Location");
        this.lat = event.get("Lat");
        this.lng = event.get("Lng");
        this.id = event.get("id");
        this.notiType = event.get("NotiType");
        this.recreate = event.get("Recreate");
        if(event.get("Notification Interval").equals("0")){
            //if notification interval is 0, then don't bother. This might be because users can
            //want weather details only for one day without notification
            this.notification_period = "-1";    //remove notification
            this.notification_interval = "-1";
            this.isNotificationSet = false;
        } else {
            if(event.get("Notification Period").equals(""))
            {   //if there is no notification period then no notification
                this.notification_period = "-1";
            } else {
                this.notification_period = event.get("Notification Period");
            }
            this.notification_interval = event.get("Notification Interval");
        }
    }

    public LinkedHashMap<String, String> getEvent(){
        return event;
    }

    public void setContext(Context context){
        this.context = context;
    }
    /**
     * Returns true when the event was classified and its data cached, false when any step throws.
     * The exception is logged and swallowed, so a bad date, zone, id or weather value leaves the
     * fields partly set.
     */
    public boolean processEvent(){
        try{
            Log.d("Processing", tag);
            boolean retVal = false;

            dailyWeather daily_weather = new dailyWeather(raw_weather);
            hWeather = new hourlyWeather(raw_weather);
            // Air-quality rows are merged into the hourly data only for premium users and only
            // when loadAQIData reports success.
            if(MainActivity.checkIfPremiumVersion(this.context)) {
                AirPollutants air_data = new AirPollutants(context, location, lat, lng);
                if (air_data.loadAQIData()) hWeather.addAQIData(air_data.getAirPollutantData(location));
            }

            timeZone = hWeather.time_zone;
            // The first hourly row is treated as the current hour for the start time, temperature,
            // humidity and summary below.
            active_start_time = hWeather.getHourlyWeatherElement(0).get("Date");
            this.temp_current = MainActivity.roundDouble(Double.parseDouble(hWeather.getHourlyWeatherElement(0).get("Temperature")));
            this.humidity_current = MainActivity.roundDouble(Double.parseDouble(hWeather.getHourlyWeatherElement(0).get("Humidity")));
            this.summary_current = hWeather.getHourlyWeatherElement(0).get("Summary");

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
            LocalDate ldStart_date = LocalDate.parse(start_date, formatter);
            LocalDate ldEnd_date = LocalDate.parse(end_date, formatter);
            localTime_fromTime = LocalDateTime.parse(start_date + " " + start_time, DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.ENGLISH));
            // toTime uses 23:00 of the end date, while the expiry check below uses the real end
            // time parsed on the next line.
            localTime_toTime = LocalDateTime.parse(end_date + " " + "23:00", DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.ENGLISH));
            LocalDateTime localTime_toTime2 = LocalDateTime.parse(end_date + " " + end_time, DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.ENGLISH));

            // "Now" is taken in the forecast's own zone and truncated to the hour, so the checks
            // below compare event times with the location's local clock; an unknown zone id throws
            // and makes the method return false.
            ZonedDateTime localTime = ZonedDateTime.now(ZoneId.of(timeZone)).truncatedTo(ChronoUnit.HOURS);
            LocalDate ld_current_date = LocalDate.parse(localTime.toLocalDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH)));
            LocalDateTime ldt_current_time = localTime.toLocalDateTime();

            // Events more than seven days ahead have no forecast yet. Example: today and a start
            // date eight days later give 8, so the event stays inactive.
            if(ChronoUnit.DAYS.between(ld_current_date, ldStart_date) > 7) {
                //more than 7 days
                bActive=false;
                Log.d(tag, "not available. More than 7 days ahead");
            } else if(ChronoUnit.DAYS.between(ld_current_date, ldStart_date) == 7 && ldt_current_time.getHour() <= localTime_toTime2.getHour()){
                //Time difference between current date and start date is 1 week, but the start time for the event
                //data is not yet collected.
                bActive=false;
                Log.d("tag", "Weather details not yet available");
            } else if(ldt_current_time.isAfter(localTime_toTime2)){
                bActive=false;
                bExpired=true;
                Log.d(tag, "Expired, end time");
                bContainsHours=true;

                // A notification counts as set unless both fields are "-1", so one real value is
                // enough to go on to cancel the alarm.
                if(!(this.notification_interval.equals("-1") && this.notification_period.equals("-1"))){
                    //there was a notification set for this event, but it has expired now, so we remove it.
                    Log.d("Event expired", "Alarm cancelled");
                    // The id must parse as an int; it is used as the alarm's number.
                    notificationManager = new Notifications(this, Integer.parseInt(id), notification_period,
                            notification_interval, this.activity,this.context);
                    notificationManager.setAlarm(false);
                    isNotificationSet=false;
                }
            }
            else{
                // Active: the forecast covers the event, so the hourly window and its summaries
                // are built here.
                bActive=true;

                this.weather = daily_weather.getWeather(start_date); //weather array, index 0 is weather of the start date
                // bContainsHours stays false only when start_time is "0".
                if(!start_time.equals("0")) bContainsHours = true;

                //day summary will be the same for all hours and day.
                LinkedHashMap<String, String> weather = daily_weather.getWeather(start_date).get(0);

                //new Weather handler
                hourlyWeatherList  = hWeather.getHourlyWeatherFromDate(
                        getFormatted_startDate(),
                        getFormatted_endDate(),
                        start_time,
                        end_time);

                this.day_summary = weather.get("Summary");
                // These values are cached in fields, but the public getters of the same names
                // recompute them from hourlyWeatherList on every call.
                this.temp_high = getTemp_high();
                this.temp_low = getTemp_low();
                this.precipProb = getPrecipProb();
                this.precipInt = getPrecipInt();
                this.windGusts = getWindGusts();
                this.cloudCover = getCloudCover();
                if(!(this.notification_interval.equals("-1") && this.notification_period.equals("-1"))){
                    //if the event has  a set notification period, then create a notification
                    notificationManager = new Notifications(this, Integer.parseInt(id), notification_period,
                            notification_interval, this.activity,this.context);
                    notificationManager.setAlarm(true);
                    isNotificationSet = true;
                }
                // Runs even when the alarm was armed just above. If the interval is "-1" but the
                // period is not, the one-off alarm stays: setAlarm(false) on a set notification
                // cancels only a "-1"/"-1" pair. isNotificationSet is cleared.
                if(notificationManager != null){
                    if(notification_interval.equals("-1")){
                        //if the notification interval is -1, then we cancel it.
                        notificationManager.setAlarm(false);
                        isNotificationSet = false;
                    }
                }
            }

            retVal=true; //data processing successful
            return retVal;
        } catch (Exception e){
            Log.d("Err", "Error appearing here");
            e.printStackTrace();
        }

        return false; //data processing failed
    }

    public LocalDateTime getldtFromTime(){
        return localTime_fromTime;
    }
    public LocalDateTime getldtToTime(){
        return localTime_toTime;
    }
    public String getRaw_weather(){
        return raw_weather;
    }
    public String getLat(){
        return lat;
    }
    public String getLng(){
        return lng;
    }
    //get the daily icon of the start date.
    public int getDayIcon(){
        if(hWeather == null) return R.drawable.logo2_cloud;
        return Integer.parseInt(hWeather.getDailyWeather().getWeather(start_date).get(0).get("Icon"));
    }

    public int getCurrentHourIcon() {
        try {
            if(hWeather == null) return R.drawable.logo;

            // Truncates the first hourly row's time to the whole hour and drops the weekday,
            // giving the "dd/MM/yyyy - HH:mm" key getSingleHourlyWeatherFromTime looks up.
            String closest_hour_start = LocalDateTime.parse(hWeather.getHourlyWeatherElement(0).get("Date"), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH))
                    .truncatedTo(ChronoUnit.HOURS)
                    .format(DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm", Locale.ENGLISH));

            int icon = Integer.parseInt(hWeather.getSingleHourlyWeatherFromTime(closest_hour_start).get("Icon"));
            // An icon value of 0 is shown as the sun image; any failure in the lookup returns the
            // logo.
            if (icon == 0)
                return R.mipmap.sun;
            else
                return icon;
        } catch (Exception e) {
            e.printStackTrace();
            return R.drawable.logo;
        }
    }

    public String getActive_start_time(){
        return active_start_time;
    }
    public String getTimeZone(){
        return timeZone;
    }
    public String getDay_summary(){
        return day_summary;
    }
    public String getTemp_current(){
        return temp_current;
    }
    public String getHumidity_current () {
        return humidity_current;
    }
    /**
     * Maximum "Temperature" over the window, seeded from the first row, so an empty window throws.
     * Example: 12.5, 15.0 and 9.0 give "15.0".
     */
    public String getTemp_high() {
        double highest = Double.parseDouble(hourlyWeatherList.get(0).get("Temperature"));
        for(int i = 0; i < hourlyWeatherList.size(); i++){
            double temperature = Double.parseDouble(hourlyWeatherList.get(i).get("Temperature"));
            if(temperature > highest)
                highest = temperature;
        }
        return String.valueOf(highest);
    }
    /**
     * Minimum "Temperature" over the window, seeded from the first row like getTemp_high.
     */
    public String getTemp_low() {
        double lowest = Double.parseDouble(hourlyWeatherList.get(0).get("Temperature"));
        for(int i = 0; i < hourlyWeatherList.size(); i++){
            double temperature = Double.parseDouble(hourlyWeatherList.get(i).get("Temperature"));
            if(temperature < lowest)
                lowest = temperature;
        }
        return String.valueOf(lowest);
    }
    public String getAvgWindDirectionText(){
        return hourlyWeather.convertWindDirectionText(getAvgWindDirection());
    }
    /**
     * Uses the first row of the event window, not the forecast's current hour.
     */
    public String getCurrentWindDirection(){
        return hourlyWeather.convertWindDirectionText(hourlyWeatherList.get(0).get("Wind Direction"));
    }
    /**
     * Adds up the hourly intensities rather than averaging them. Example: 1.0, 2.0 and 0.5 give
     * "3.5".
     */
    public String getPrecipInt(){
        double total = 0;
        for(int i = 0; i < hourlyWeatherList.size(); i++){
            total = total + Double.parseDouble(hourlyWeatherList.get(i).get("Precipitation Intensity"));
        }
        return String.valueOf(total);
    }
    public String getPrecipProb(){
        return highest("Precipitation Probability");
    }
    public String getWindGusts(){
        return highest("Wind Gusts");
    }
    /**
     * Plain arithmetic mean of the degree values. Example: 90 and 180 give "135.0"; an empty
     * window divides 0 by 0 and returns "NaN".
     */
    public String getAvgWindDirection(){
        double total = 0;
        for(int i = 0; i < hourlyWeatherList.size(); i++){
            total= total + Double.parseDouble(hourlyWeatherList.get(i).get("Wind Direction"));
        }
        return String.valueOf(total/hourlyWeatherList.size());
    }
    public String getSummary_current() {
        return summary_current;
    }
    public String getCloudCover() {
        return highest("Cloud Cover");
    }
    /**
     * The window's highest hourly value of the key. Starting at 0 means the result is never
     * below 0.
     */
    private String highest(String key){
        double highest = 0;
        for(int i = 0; i < hourlyWeatherList.size(); i++){
            double value = Double.parseDouble(hourlyWeatherList.get(i).get(key));
            if(value > highest)
                highest = value;
        }
        return String.valueOf(highest);
    }
    public String getRecreate(){ return recreate; }
    public Boolean getNotificationSet(){
        return isNotificationSet;
    }
    public boolean containHours(){
        return bContainsHours;
    }
    public Notifications getNotificationManager(){
        return this.notificationManager;
    }
    public String getId(){
        return id;
    }
    public boolean isActive(){
        return bActive;
    }
    public boolean isExpired() {return bExpired;}
    /**
     * Returns null for inactive events and for events without hours, so callers must check for
     * null.
     */
    public ArrayList<LinkedHashMap<String, String>> getHourlyWeather(){
        Log.d(tag, String.valueOf(bActive) + " active");
        if(!isActive()) return null;

        //only events that carry hour data return the hourly list
        if(bContainsHours)
            return hourlyWeatherList;
        else {
            Log.d("Error", "No hourly weather");
            return null;
        }
    }
    public hourlyWeather gethWeather() {return hWeather;}
    /**
     * Clears both notification fields to "-1" before cancelling, so a later processEvent sees no
     * notification and does not arm the alarm again. Returns false without doing anything when no
     * notification was set.
     */
    public Boolean cancelNotification(){
        if(this.isNotificationSet){
            Log.d("Cancel-event", tag);
            this.notification_interval="-1";
            this.notification_period="-1";
            this.isNotificationSet=false;
            Log.d("Alarmed_Cancelled", String.valueOf(notificationManager.setAlarm(false)));
            return true;
        } else {
            return false;
        }
    }
    public Context getContext()
    {
        return context;
    }


    /**
     * Index 0 is the start date's daily row; inactive events return a fixed message instead of a
     * value.
     */
    public String getWeather(int index, String key){
        if(!isActive()) return "Event not active";    //inactive event
        return weather.get(index).get(key);
    }
    public void setWeather(ArrayList<LinkedHashMap<String, String>> weather){
        this.weather = weather;
    }
    public String getTag(){
        return tag;
    }
    public String getLocation(){
        return location;
    }
    public String getStart_date(){
        return start_date;
    }


    /**
     * Reparses the stored "dd/MM/yyyy" date and prefixes the English weekday abbreviation, the
     * form the hourly lookup expects.
     */
    public String getFormatted_startDate(){
        return (DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH).format(LocalDate.parse(start_date, DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH)))).toString();
    }
    /**
     * Only the three-letter English weekday of the start date.
     */
    public String getFormatted_ShortStartDate(){
        return (DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH).format(LocalDate.parse(start_date, DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH)))).toString();
    }
    public String getFormatted_endDate(){
        return (DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH).format(LocalDate.parse(end_date, DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH)))).toString();
    }
    public String getStart_time(){
        return  start_time;
    }
    public String getEnd_time(){
        return end_time;
    }
    public String getNotification_period(){
        return notification_period;
    }
    public String getNotification_interval(){
        return notification_interval;
    }

    /**
     * Both inputs use "EEE dd/MM/yyyy HH:mm". The output is fromDate's date and time, then " to "
     * and toDate's time only; toDate's date is dropped, so it suits pairs that checkSameDayTime
     * accepts. Example: from 09:00 and to 17:30 on one day give that day followed by "09:00 to
     * 17:30".
     */
    public static String getFormattedSameDayTime(String fromDate, String toDate){
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);
        DateTimeFormatter formatter2 = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);
        DateTimeFormatter formatter3 = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
        return  LocalDateTime.parse(fromDate, formatter2).format(formatter)
                + " "
                + LocalDateTime.parse(fromDate, formatter2).format(formatter3)
                + " to " + LocalDateTime.parse(toDate, formatter2).format(formatter3);
    }

    /**
     * Compares only the calendar dates of the two values; their times do not matter.
     */
    public static boolean checkSameDayTime(String fromDate, String toDate){
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);
        DateTimeFormatter formatter2 = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
        LocalDateTime startDate = LocalDateTime.parse(fromDate, formatter);
        LocalDateTime startDate2 = LocalDateTime.parse(toDate, formatter);

        if(startDate.format(formatter2).equals(startDate2.format(formatter2)))
            return  true;
        else
            return false;
    }

    @Override
    public int compareTo(Object o) {
        // Orders by start date and time, so processEvent must have set localTime_fromTime on both
        // events. It returns only -1 or 1: an earlier start gives -1, and an equal or later one
        // gives 1.
        eventHandler secondEvent = (eventHandler) o;
        if (this.getldtFromTime().compareTo(secondEvent.getldtFromTime()) < 0){
            return -1;
        } else return 1;
    }

    public String getWeatherString() {
        // Sums the window's rain and rounds it to one decimal. Example: 3.46 becomes 34.6, rounds
        // to 35, then 3.5.
        double rainfall = (((double) Math.round(Double.parseDouble(getPrecipInt())*10)/10));
        String high_temp = "";
        String low_temp = "";

        // Temperatures are rounded in the user's chosen unit; anything other than "C" is converted
        // first.
        if(MainActivity.getUnits(context).equals("C")) {
            //output in C
            low_temp = String.valueOf(Math.round(Double.parseDouble(getTemp_low())));
            high_temp = String.valueOf(Math.round(Double.parseDouble(getTemp_high())));
        }
        else {
            low_temp = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(getTemp_low()))));   // C to F
            high_temp = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(getTemp_high()))));
        }
        String tempCategory = "";
        String precipCategory = "";

        // Rainfall bands: up to 0.2 is none, up to 1 drizzle, up to 2 light, up to 5 moderate, up
        // to 10 heavy, up to 16 very heavy, and above 16 the text is empty. Example: 3.5 gives
        // "moderate rain".
        precipCategory = ( rainfall <= 0.2 ? "no rainfall" :
                rainfall <= 1 ? "a slight drizzle" :
                        rainfall <= 2 ? "light rainfall" :
                                rainfall <= 5 ? "moderate rain" : rainfall <= 10 ? "heavy rainfall" :
                                        rainfall <= 16 ? "very heavy rainfall" : "");


        // hT is the rounded high in whichever unit was chosen above. Example: 23.6 rounds to 24
        // and falls in "Warm".
        int hT = Integer.parseInt(high_temp);  //highest temp of the day or current
        //what category does it fall into?
        tempCategory = hT <= 0 ? "Freezing" : hT <=10 ? "Cold" : hT <= 16 ? "Chilly" :
                hT <= 20 ? "Cool" : hT <= 26 ? "Warm" : hT <= 30 ? "Hot" :
                        hT <= 40 ? "Very hot" : "Extremely hot";

        // The wind wording comes from getWindAnalysis on the highest gust, lowercased.
        return tempCategory + " temperatures with " + (precipCategory.equals("") ? "" : precipCategory)
                +" and " + weatherHandler.getWindAnalysis(getWindGusts()).toLowerCase() + " wind.";
    }




}
