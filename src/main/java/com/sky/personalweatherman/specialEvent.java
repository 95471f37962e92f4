/*
 * Models a named weather event over a time window, built from a list of hourly forecast rows held
 * as string maps keyed by names such as "Temperature", "Wind Gusts" and "Date". Every aggregate
 * (average, high, low, maximum, sum) is recomputed from those rows on each call. The analysis
 * methods turn an aggregate into a descriptor word, and getWeatherString joins several into one
 * sentence. The constructor normalises start and end times to the "EEE dd/MM/yyyy HH:mm" pattern,
 * and all later parsing relies on that. Static helpers format time windows, check whether a
 * trigger time has passed, post a "weather changed" notification and map event names to icons and
 * comments.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Comparable is used raw, so compareTo casts its argument to specialEvent, and comparing against
 * any other type throws ClassCastException.
 */
public class specialEvent implements Serializable, Comparable  {
    private String event_name;
    private String tide_type;
    /**
     * Holds the start time in "EEE dd/MM/yyyy HH:mm" form, without the dash the constructor's
     * input carries; getldtFromTime parses it back with that exact pattern.
     */
    private String fromTime;
    /**
     * Must be a valid zone id before getHourlyWeatherFromDate runs, because that method passes it
     * to ZoneId.of, which throws on null or on an unknown id.
     */
    private String timeZone;
    private String toTime;
    private String day_summary;
    /**
     * Filled only by setHigh_temp; getHigh_temp ignores this field and computes from the hourly
     * rows. The same holds for low_temp, rain_probability, rain_intensity and wind.
     */
    private String high_temp;
    private String low_temp;
    private String rain_probability;
    private String rain_intensity;
    private String wind;
    private int icon;
    private String sunriseTime;
    private String sunsetTime;
    private String moonPhase;
    private String humidity;
    private String location;
    /**
     * One map per forecast hour, in list order; the aggregate getters read numeric strings from it
     * by key, and getHourlyWeatherFromDate relies on the list being in time order.
     */
    private ArrayList<LinkedHashMap<String, String>> hourlyWeather_2;
    /**
     * Becomes false when the event is built with no hourly rows; callers can test isActive before
     * using the aggregate getters, which fail or return NaN on an empty list.
     */
    private boolean bActive=true;
    public Boolean isNotificationSet;
    private Context context;
    private Activity activity;
    private String id;
    private String notification_interval;
    private Notifications notificationManager;
    private Integer notification_period;

    /**
     * The times arrive as "EEE dd/MM/yyyy - HH:mm" and are stored without the dash, so "... -
     * 12:30" is stored as "... 12:30". The hourly list is kept by reference, not copied.
     */
    public specialEvent(String event_name,  String fromTime, String toTime, ArrayList<LinkedHashMap<String, String>> hourlyWeather_2 ) {
        this.event_name = event_name;
        DateTimeFormatter format1= DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);
        DateTimeFormatter format2= DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH);
        // LocalDateTime.parse throws DateTimeParseException if the text does not fit the dashed
        // pattern, so a wrongly formatted start or end aborts construction.
        LocalDateTime ldtFrom= LocalDateTime.parse(fromTime,format2);
        this.fromTime =ldtFrom.format(format1);
        LocalDateTime ldtTo= LocalDateTime.parse(toTime,format2);
        this.toTime =ldtTo.format(format1);
        this.hourlyWeather_2 = hourlyWeather_2;
        // An empty list marks the event inactive; the null case is not handled here, and a null
        // list throws NullPointerException on size().
        if(hourlyWeather_2.size()==0){
            bActive=false;
        }else{
            bActive=true;
        }
    }

    public boolean isActive() {
        return bActive;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSunriseTime() {
        return sunriseTime;
    }

    public String getSunsetTime() {
        return sunsetTime;
    }


    public void setSunriseTime(String sunriseTime) {
        this.sunriseTime = sunriseTime;
    }

    public void setSunsetTime(String sunsetTime) {
        this.sunsetTime = sunsetTime;
    }

    public void setTimeZone(String timeZone){
        this.timeZone=timeZone;
    }

    public void setHumidity(String humidity){
        this.humidity=humidity;
    }

    public String getTimeZone(){
        return  this.timeZone;
    }

    public String getDay_summary(){
        return this.day_summary;
    }

    /**
     * Sums every row's "Temperature" and divides by the row count. For example, rows 10, 14 and 18
     * give "14.0". A missing key makes parseDouble throw NullPointerException.
     */
    public String getAvg_temp(){
        double avg_temp=0;
        for(int i=0;i<hourlyWeather_2.size();i++) {
            avg_temp = avg_temp + Double.parseDouble(hourlyWeather_2.get(i).get("Temperature"));
        }
        // With an empty list the division is 0.0/0, which gives NaN, so the method returns "NaN"
        // instead of throwing.
        avg_temp=avg_temp/hourlyWeather_2.size();
        return String.valueOf(avg_temp);
    }

    public String getAvgWindDirection(){
        double avg_windDirection=0;
        for(int i=0;i<hourlyWeather_2.size();i++) {
            avg_windDirection = avg_windDirection + Double.parseDouble(hourlyWeather_2.get(i).get("Wind Direction"));
        }
        avg_windDirection=avg_windDirection/hourlyWeather_2.size();
        return String.valueOf(avg_windDirection);
    }

    public  String getAvg_CloudCover(){
        double avg_CloudCover=0;
        for(int i=0;i<hourlyWeather_2.size();i++) {
            avg_CloudCover = avg_CloudCover + Double.parseDouble(hourlyWeather_2.get(i).get("Cloud Cover"));
        }
        avg_CloudCover=avg_CloudCover/hourlyWeather_2.size();
        return String.valueOf(avg_CloudCover);
    }

    /**
     * Averages "Wind Gusts", the same computation getAvgWind performs. getWind instead returns the
     * maximum gust.
     */
    public String getAvg_wind(){
        double avg_wind=0;
        for(int i=0;i<hourlyWeather_2.size();i++) {
            avg_wind = avg_wind + Double.parseDouble(hourlyWeather_2.get(i).get("Wind Gusts"));
        }
        avg_wind=avg_wind/hourlyWeather_2.size();
        return String.valueOf(avg_wind);
    }

    public String getAvg_humidity(){
        double avg_humidity=0;
        for(int i=0;i<hourlyWeather_2.size();i++) {
            avg_humidity = avg_humidity + Double.parseDouble(hourlyWeather_2.get(i).get("Humidity"));
        }
        avg_humidity=avg_humidity/hourlyWeather_2.size();
        return String.valueOf(avg_humidity);
    }

    /**
     * Seeds the running maximum with row 0, so an empty list throws IndexOutOfBoundsException. The
     * loop then scans all rows, including row 0 again. Rows 12, 19 and 15 give "19.0"; getLow_temp
     * mirrors this with the minimum.
     */
    public String getHigh_temp(){
        double high_temp = Double.parseDouble(hourlyWeather_2.get(0).get("Temperature"));;
        for(int i=0;i<hourlyWeather_2.size();i++) {
            double temp=Double.parseDouble(hourlyWeather_2.get(i).get("Temperature"));
            if(temp>high_temp){
                high_temp=temp;
            }
        }
        return String.valueOf(high_temp);
    }

    public String getLow_temp(){
        double low_temp = Double.parseDouble(hourlyWeather_2.get(0).get("Temperature"));;
        for(int i=0;i<hourlyWeather_2.size();i++) {
            double temp=Double.parseDouble(hourlyWeather_2.get(i).get("Temperature"));
            if(temp<low_temp){
                low_temp=temp;
            }
        }
        return String.valueOf(low_temp);
    }

    /**
     * The maximum starts at 0.0, so an empty list, or rows that are all zero or negative, yield
     * "0.0".
     */
    public String getRain_probability(){
        double max_probability = 0.0;
        for(int i=0;i<hourlyWeather_2.size();i++) {
            double probability=Double.parseDouble(hourlyWeather_2.get(i).get("Precipitation Probability"));
            if(probability>max_probability){
                max_probability=probability;
            }
        }
        return String.valueOf(max_probability);
    }

    /**
     * Returns the sum of hourly intensities across the window, not their mean. Rows 0.2, 0.5 and
     * 0.8 give about 1.5, and getPrecipAnalysis and getWeatherString both treat this total as the
     * event's rainfall.
     */
    public String getRain_intensity(){
        double rain_quantity = 0;
        for(int i=0;i<hourlyWeather_2.size();i++) {
            rain_quantity +=Double.parseDouble(hourlyWeather_2.get(i).get("Precipitation Intensity"));
        }
        return String.valueOf(rain_quantity);
    }

    /**
     * Takes the highest gust across the rows, starting from 0.0. getWeatherString uses this peak,
     * while getWindAnalysis uses the average.
     */
    public String getWind(){
        double max_wind=0.0;
        for(int i=0;i<hourlyWeather_2.size();i++) {
            double wind=Double.parseDouble(hourlyWeather_2.get(i).get("Wind Gusts"));
            if(wind>max_wind){
                max_wind=wind;
            }
        }
        return String.valueOf(max_wind);
    }

    public String getAvgWind(){
        double avg_wind=0;
        for(int i=0;i<hourlyWeather_2.size();i++) {
            double wind=Double.parseDouble(hourlyWeather_2.get(i).get("Wind Gusts"));
            avg_wind=avg_wind+wind;
        }
        avg_wind=avg_wind/hourlyWeather_2.size();
        return String.valueOf(avg_wind);
    }

    public String getWindDirectionAnalysis(){
        // Passes the mean bearing as a string to hourlyWeather.convertWindDirectionText. Bearings
        // are averaged arithmetically, so rows of 350 and 10 average to 180.
        return  hourlyWeather.convertWindDirectionText(getAvgWindDirection());
    }

    /**
     * Maps the mean gust to a band, with upper bounds inclusive. A mean of 10.5 falls in (9,12]
     * and gives "Fresh breeze". Values up to 5 give "Still". An empty list gives NaN, and because
     * every comparison with NaN is false, it reaches the final branch and returns "".
     */
    public String getWindAnalysis(){
        Double windspeed=Double.parseDouble(getAvgWind());
       if(windspeed>=0 & windspeed<=3 ){
           return  "Still";
       }else if(windspeed>3 & windspeed<=5){
           return "Still";
       }else if(windspeed> 5 & windspeed<=9 ){
           return "Gentle breeze";
       }else if(windspeed>9 & windspeed<=12){
           return "Fresh breeze";
       }else if(windspeed>12 & windspeed<=14){
           return "Moderate wind";
       }else if(windspeed> 14 & windspeed<=17){
           return "Strong wind";
       }else if(windspeed>17 & windspeed<=20){
           return "Heavy wind";
       }else if(windspeed>20){
           return  "Extreme wind";
       }else{
           return "";
       }

    }

    /**
     * Cloud cover is compared on a 0 to 1 scale. An average of 0.5 gives "Partly Cloudy", and 0.9
     * gives "Overcast". NaN or a negative value also lands in the final branch, "Overcast".
     */
    public String getCloudCoverAnalysis(){
        Double cloudCover=Double.parseDouble(getAvg_CloudCover());
        if(cloudCover>= 0 && cloudCover<=0.4){
            return "Clear";
        }else if(cloudCover>0.4 && cloudCover<=0.6){
            return "Partly Cloudy";
        }else if(cloudCover>0.6 && cloudCover<=0.86){
            return "Mostly Cloudy";
        }else{
            return "Overcast";
        }
    }

    /**
     * Humidity is compared as a fraction. An average of 0.7 gives "a bit humid". NaN fails every
     * test and returns "very humid".
     */
    public String getHumidityAnalysis(){
        Double humidity=Double.parseDouble(getAvg_humidity());
        if(humidity >= 0 && humidity<=0.5){
            return  "very dry";
        }else if(humidity>0.50 && humidity<=0.65){
            // An average above 0.5 and up to 0.65 produces an empty descriptor, so callers must
            // handle a blank word.
            return "";
        }else if(humidity>0.65 && humidity<=0.75){
            return "a bit humid";
        }else  if(humidity>0.75 && humidity<=0.9){
            return "humid";
        }else{
            return "very humid";
        }

    }

    /**
     * Thresholds are upper-inclusive and read in order. An average of 18 passes <=16 as false,
     * then <=20 as true, and gives "cool". An empty list gives NaN, which fails every test and
     * returns "extremely hot".
     */
    public String getTempAnalysis(){

        double temp=Double.parseDouble(getAvg_temp());
        if (temp<=0){
            return "freezing";
        }else if(temp<=10){
            return "cold";
        }else if(temp<=16){
            return "chilly";
        }else if(temp<=20){
            return "cool";
        }else if(temp<=26){
            return "warm";
        }else if(temp<=30){
            return "hot";
        }else if(temp<=40){
            return "very hot";
        }else{
            return "extremely hot";
        }
    }

    public String getPrecipAnalysis(){
        double precip=Double.parseDouble(getRain_intensity());
        // Rounds the summed rainfall to one decimal before the bands are tested. A total of 0.24
        // becomes 0.2 and gives "none expected", while 0.26 becomes 0.3 and gives "a possible
        // drizzle".
        precip=Math.round(precip*10)/10.0;
        if(precip<=0.2){
            return "none expected";
        }else if(precip <=0.7){
            return "a possible drizzle" ;
        }else if(precip<=1.5){
            return "a light drizzle" ;
        }else if(precip<=2){
            return "gentle rain" ;
        }else if(precip<=5){
            return "heavy rain" ;
        }else if(precip<=10){
            return  "very heavy rain";
        }else if(precip<=15){
            return "severe rain" ;
        }else{
            return  "possible flooding";
        }
    }

    /**
     * Reads every value from the event passed in, but takes the unit setting from this object's
     * context field. For example, a 18.6 high in "C" rounds to 19 and gives "Cool", and a rain
     * total of 1.44 rounds to 1.4 and adds " with light rainfall". With a peak-gust descriptor
     * appended, this gives "Cool temperatures with light rainfall and <descriptor> wind."
     */
    public String getWeatherString(specialEvent specialEvent){
        double daily_rain = Double.parseDouble(specialEvent.getRain_intensity());
        daily_rain=Math.round(daily_rain*10)/10.0;
        String low_temp;
        String high_temp;
        // Any unit string other than "C" converts both extremes with
        // MainActivity.convertCelsiusFarenheit before rounding to whole numbers.
        String units= MainActivity.getUnits(context);
        if(units.equals("C")) {
            low_temp = String.valueOf(Math.round(Double.parseDouble(specialEvent.getLow_temp())));
            high_temp = String.valueOf(Math.round(Double.parseDouble(specialEvent.getHigh_temp())));
        }else{
            low_temp= String.valueOf(Math.round(Double.parseDouble( MainActivity.convertCelsiusFarenheit(specialEvent.getLow_temp()))));
            high_temp=  String.valueOf(Math.round(Double.parseDouble( MainActivity.convertCelsiusFarenheit(specialEvent.getHigh_temp()))));
        }

        String temp_analysis="";
        // The band is chosen from the rounded high in whichever unit was selected above, and the
        // same numeric thresholds apply in either unit.
        if (Integer.parseInt(high_temp)<=0){
            temp_analysis=temp_analysis+"Freezing";
        }else if(Integer.parseInt(high_temp)<=10){
            temp_analysis=temp_analysis+"Cold";
        }else if(Integer.parseInt(high_temp)<=16){
            temp_analysis=temp_analysis+"Chilly";
        }else if(Integer.parseInt(high_temp)<=20){
            temp_analysis=temp_analysis+"Cool";
        }else if(Integer.parseInt(high_temp)<=26){
            temp_analysis=temp_analysis+"Warm";
        }else if(Integer.parseInt(high_temp)<=30){
            temp_analysis=temp_analysis+"Hot";
        }else if(Integer.parseInt(high_temp)<=40){
            temp_analysis=temp_analysis+"Very hot";
        }else{
            temp_analysis=temp_analysis+"Extremely hot";
        }
        temp_analysis= temp_analysis +" temperatures";

        // Rain bands here differ from getPrecipAnalysis: the boundaries are 1 and 16 instead of
        // 0.7, 1.5 and 15. A total of 0.9 gives " with a slight drizzle" here and "a light
        // drizzle" there.
        if(daily_rain <=0.2){
            temp_analysis=temp_analysis+" with no rainfall";
        }else if(daily_rain <=1){
            temp_analysis=temp_analysis+ " with a slight drizzle" ;
        }else if(daily_rain <=2){
            temp_analysis=temp_analysis+ " with light rainfall" ;
        }else if(daily_rain<=5){
            temp_analysis=temp_analysis+" with moderate rain" ;
        }else if(daily_rain<=10){
            temp_analysis=temp_analysis+" with heavy rainfall" ;
        }else if(daily_rain<=16){
            temp_analysis=temp_analysis+" with very heavy rainfall" ;
        }else{
            temp_analysis=temp_analysis+" with " ;
        }

        String wind_analysis="";
        // Uses the peak gust from getWind and lowercases the descriptor returned by
        // weatherHandler, so it reads mid-sentence.
        wind_analysis=weatherHandler.getWindAnalysis(specialEvent.getWind()).toLowerCase();

        return temp_analysis + " and " + wind_analysis +" wind.";

    }

    /**
     * Matches the exact, case-sensitive name and returns "" for anything unlisted. Each phrase
     * ends with a space, so a caller can append text directly.
     */
    public static String getEventComment(String event_name){
        String comment="";
        if (event_name.equals("Windy")){
            comment="Hold your hat ";
        }else if(event_name.equals("Frizzy Hair")){
            comment="A heartfelt smile trumps a Frizzy Hair ";
        }else if(event_name.equals("Camping")){
            comment= "Time to toast those marshmallows ";
        }else if(event_name.equals("Cold Nights")){
            comment= "Brrr, there's a cold night ahead ";
        }else if(event_name.equals("Cold Days")){
                comment="Brrr, there's a cold day ahead ";
        }else if(event_name.equals("Tomorrow")){
            comment= "Move forward with purpose ";

        }else if(event_name.equals("Drying Laundry")){
            comment= "Quick, hang up your laundry ";
        }else if(event_name.equals("Kiting")){
                comment= "When was the last time that you did something for the first time ";

        }else if(event_name.equals("Magical Rainbow")){
                comment= "Be a rainbow in someone's cloud ";

        }else if(event_name.equals("Moonlit")){
            comment= "Let the moon light your way ";

        }else    if(event_name.equals("Photoshoot")){
            comment= "Snap, time for a photoshoot ";

        }else    if(event_name.equals("Picnic")){
            comment= "Yum, it's picnic time ";

        }else    if(event_name.equals("Beach")){
            comment="It's time to shine ";

        }else    if(event_name.equals("Rain")){
            comment="Take out your umbrella ";

        }else    if(event_name.equals("Rain Dance")){
            comment="Learn to dance in the rain ";

        }else    if(event_name.equals("Outdoor Evening")){
            comment="Love is in the air ";

        }else    if(event_name.equals("Jogging")){
            comment= "Everyday is a good day when you go for a run ";

        }else    if(event_name.equals("Stargazing")){
            comment="Look up into the past ";

        }else    if(event_name.equals("Sunrise")){
            comment="A new sunrise, a new beginning ";

        }else    if(event_name.equals("Sunset")){
                comment="Take a deep breath ";

        }else   if(event_name.equals("Tides")){
            comment= "Seas the day ";

        }else   if(event_name.equals("Weekend")) {
            comment = "Let the weekend begin ";
        }else   if(event_name.equals("Weekly")) {
            comment = "Goals without a plan, are just a wish ";
        }
        return comment;
    }

    /**
     * Parses the normalised string the constructor stored; compareTo calls this on both events for
     * every comparison.
     */
    public LocalDateTime getldtFromTime(){
        DateTimeFormatter format1= DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);
        return LocalDateTime.parse(this.fromTime,format1);
    }

    public LocalDateTime getldtToTime(){
        DateTimeFormatter format1= DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);
        return LocalDateTime.parse(this.toTime,format1);
    }

    /**
     * Only the dd/MM/yyyy parts are compared and clock times are ignored. A window from 23:00 to
     * 01:00 the next day returns false, while one from 00:00 to 23:59 on the same date returns
     * true.
     */
    public static boolean checkSameDayTime(String fromTime, String toTime){
        DateTimeFormatter format1= DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);
        DateTimeFormatter format2= DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
        LocalDateTime ldtFrom= LocalDateTime.parse(fromTime,format1);
        LocalDateTime ldtTo= LocalDateTime.parse(toTime,format1);
        if(ldtFrom.format(format2).equals(ldtTo.format(format2))){
            return true;
        }else{
            return false;
        }

    }

    /**
     * Builds a short label from two "EEE dd/MM/yyyy HH:mm" strings. The date comes from the start
     * only. For example, 12:30 to 18:30 on a day that is not today yields "<EEE dd MMM> 12:30 to
     * 18:30".
     */
    public static String getFormattedSameDayTime(String fromTime, String toTime){
        DateTimeFormatter format1= DateTimeFormatter.ofPattern("EEE dd MMM", Locale.ENGLISH);
        DateTimeFormatter format2= DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
        DateTimeFormatter format3= DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);
        String date= LocalDateTime.parse(fromTime, format3).format(format1);
        String fromTime_2=LocalDateTime.parse(fromTime, format3).format(format2);
        String toTime_2=LocalDateTime.parse(toTime,format3).format(format2);

        String output=date+" ";

        SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        String today=sdf.format(cal.getTime());

        // Compares against the device clock's current day in the same "EEE dd MMM" form. A match
        // replaces the date with "Today ", even though the event times may belong to another zone.
        if(today.equals(date)){
            output="Today ";
        }
        // Equal clock times collapse to a single time, so a window from 07:00 to 07:00 shows
        // "Today 07:00" rather than a range.
        if(fromTime_2.equals(toTime_2)){
            output=output+fromTime_2;
        }else {
            output=output + fromTime_2 + " to " + toTime_2;
        }

        return output;
    }

    public String getTide_type(){
        return this.tide_type;
    }

    public void setTide_type(String tide_type){
        this.tide_type=tide_type;
    }


    public String getMoonPhase(){
        return this.moonPhase;
    }

    public void setMoonPhase(String moonPhase){
        this.moonPhase=moonPhase;
    }

    public void setDay_summary(String day_summary) {
        this.day_summary = day_summary;
    }

    public void setHigh_temp(String high_temp) {
        this.high_temp = high_temp;
    }

    public void setLow_temp(String low_temp) {
        this.low_temp = low_temp;
    }

    public void setRain_probability(String rain_probability) {
        this.rain_probability = rain_probability;
    }

    public void setRain_intensity(String rain_intensity) {
        this.rain_intensity = rain_intensity;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }

    public String getFromTime() {
        return fromTime;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getIcon() {
        return icon;
    }

    public String getToTime() {
        return toTime;
    }

    public ArrayList<LinkedHashMap<String, String>>getHourlyWeather(){
        return this.hourlyWeather_2;
    }

    public String getEvent_name() {
        return event_name;
    }

    /**
     * Posts the notification only for premium users and returns silently otherwise. Its tapping
     * action opens intentToLaunch, and its "Share" action sends the comment text as plain text.
     */
    public static  void informWeatherChanged(Context c, int requestCode, Intent intentToLaunch, String tagName, String fromTime){
        Boolean bPremiumUser = MainActivity.checkIfPremiumVersion(c);
        if(bPremiumUser == false) return;

        String comment="Looks like the "+ tagName +" weather changed.";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c.getApplicationContext(),tagName);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, comment);
        shareIntent.setType("text/plain");
        Log.d(tagName," informing that no longer valid");
        // Request code 1 is fixed, so with FLAG_UPDATE_CURRENT every call reuses one share
        // PendingIntent and replaces its text with the latest tag's comment.
        PendingIntent pendingIntentShare = PendingIntent.getActivity(c, 1,shareIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentScreen=
                PendingIntent.getActivity(c, requestCode, intentToLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
        bigTextStyle.bigText(comment);
        bigTextStyle.setBigContentTitle(tagName+" notification"+" ("+ fromTime +")");
        bigTextStyle.setSummaryText(tagName);
        mBuilder.setSmallIcon(R.drawable.ic_icon);
        mBuilder.setContentTitle(tagName+" notification"+" ("+ fromTime +")");
        mBuilder.setContentText(comment);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setStyle(bigTextStyle);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mBuilder.addAction(R.drawable.share, "Share", pendingIntentShare);
        mBuilder.setContentIntent(pendingIntentScreen);

        NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // On API 26 and above, a channel whose id is the tag name is created before notify.
            // Creating an existing channel again leaves its settings unchanged, so later
            // importance changes here do not apply to that channel.
            NotificationChannel channel = new NotificationChannel(tagName, "sky notification", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId(tagName);
        }
        // The id is the current millisecond time cast to int, so separate calls normally post
        // separate notifications instead of replacing one.
        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }

    /**
     * Reads fromTime2 as a local time in the given zone and shifts it to the device zone. For
     * example, 18:00 in a zone two hours ahead of the device becomes 16:00. The method returns
     * true at 15:59 and false from 16:00 on.
     */
    public static boolean isLastTriggerValid(String fromTime2, String timezone) {
        Calendar calendar = Calendar.getInstance();
        calendar.getTimeZone();

        DateTimeFormatter utc = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);
        SimpleDateFormat nonUTC = new SimpleDateFormat("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);

        // translate the fromTime from the location timezone to the device timezone
        ZonedDateTime zdt=LocalDateTime.parse(fromTime2, utc).atZone(ZoneId.of(timezone)).withZoneSameInstant(ZoneId.systemDefault());

        // translate the current time to a local datetime
        String currentTime=nonUTC.format(calendar.getTime());
        // Formatting the device time and parsing it back drops seconds, so the comparison works at
        // minute precision against the shifted start.
        LocalDateTime ldtCurrent= LocalDateTime.parse(currentTime,utc);

        // The test is strict, so the exact trigger minute already counts as no longer valid.
        if(ldtCurrent.isBefore(zdt.toLocalDateTime())){
            Log.d("SkyAlarm","Last Trigger still valid");
            return true;
        }else return false;
    }

    /**
     * Returns the hourly rows for one day between two clock times. It returns null if the window
     * has fully passed in the event's zone, and an empty list if no starting row matches. The
     * returned list is new, but its maps are the same objects as in the stored list.
     */
    public ArrayList<LinkedHashMap<String, String>> getHourlyWeatherFromDate(String Date, String fromTime, String toTime) {
        ArrayList<LinkedHashMap<String, String>> hourly_weather_all = this.hourlyWeather_2;
        ArrayList<LinkedHashMap<String, String>> hourly_weather = new ArrayList<>();
        // Date must be "EEE dd/MM/yyyy" and the times must be "HH:mm" so the joined text matches
        // this pattern; otherwise parse throws.
        LocalDateTime ldtFrom = LocalDateTime.parse(Date + " " + fromTime, DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH));

        LocalDateTime ldtTo = LocalDateTime.parse(Date + " " + toTime, DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH));
//handle events that are partly expired when displaying them
        // e.g. event was supposed to happen from 12:30 to 18:30 but now is 16.30, so it is a forecast that will not display the first two hours
        LocalDateTime currentLocationTime = ZonedDateTime.now(ZoneId.of(this.timeZone)).truncatedTo(ChronoUnit.HOURS).toLocalDateTime();

        // Both sides are local times in the event's zone, truncated to the hour. If the window
        // began at 12:30 and the current location time rounds down to 16:00, fromTime is replaced
        // with that hour's text in the dashed pattern before rows are matched.
        if (currentLocationTime.isAfter(ldtFrom)) {
            fromTime = currentLocationTime.format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH));
            Log.d("ExpiredStart", fromTime);
        }
        // check if the end time is expired, if it is return null and do not display
        if (currentLocationTime.isAfter(ldtTo)) {
            Log.d("Expired", "End time");
            return null;
        }
//select all the forecast between the fromTime and toTime;
        int startIndex = -1;
        int endIndex = -1;
        int jStart = 0;
        boolean bFrom = false;
        boolean bTo = false;
        // Walks the rows in order, with jStart tracking the current index. A row counts only if
        // its "Date" text contains the day string, and the start row is one that also contains
        // fromTime.
        for (LinkedHashMap<String, String> hourly : hourly_weather_all) {
            String Date2 = hourly.get("Date");
            if (Date2.contains(Date)) {
                if (Date2.contains(Date) && Date2.contains(fromTime)) {
                    bFrom = true;
                    startIndex = jStart;
                }
                // The end is accepted only once a start has been seen. The row matching both start
                // and end is the same row when the two times are equal, which gives a one-row
                // result.
                if (bFrom & Date2.contains(toTime)) {
                    bTo = true;
                    endIndex = jStart;
                }
                if (bTo) {
                    break;
                }
            } else if (bFrom) {
                // the date's rows have ended
                break;
            }
            jStart++;
        }
        // if a startIndex is found and an endIndex not already found, get the date's last hourly forecast

        if (startIndex != -1 & endIndex == -1) {
            // After a break on the first row past the date, jStart still holds that row's index,
            // so jStart - 1 is the date's last row. If the loop ran off the list, jStart equals
            // the size and the last row is taken.
            endIndex = jStart - 1;
        }
//if only an end index is found, start from the first forecast
        if (endIndex != -1 & startIndex == -1) {

            startIndex = 0;
        }

//combine all the items between the start and end index
        if (startIndex != -1 & endIndex != -1) {
            // Copies rows from start to end inclusive. For example, indices 3 to 5 add three
            // hourly entries.
            for (int i = startIndex; i <= endIndex; i++) {
                hourly_weather.add(this.hourlyWeather_2.get(i));
            }
        }
        return hourly_weather;
    }

    @Override
    public int compareTo(Object o) {
        // Orders events by start time. For Camping, equal start times return 0; for any other
        // name, equal start times return 1. The name checked is always this object's, never the
        // argument's.
        specialEvent compareSpeEvent=(specialEvent)o;
        if(this.getEvent_name().equals("Camping")){
            if(this.getldtFromTime().compareTo(compareSpeEvent.getldtFromTime())<0){
                return -1;
            }else if(this.getldtFromTime().compareTo(compareSpeEvent.getldtFromTime())>0) {
            return 1;
        }else{
            return 0;
        }
        }else if(this.getldtFromTime().compareTo(compareSpeEvent.getldtFromTime())<0){
            return -1;
        }else{
            return 1;
        }
    }

    /**
     * The substring checks run before the switch, so any name containing "Air Quality" or "Tide",
     * such as "Tides", gets its icon there. Other names need an exact match in the switch.
     */
    public static int getSpecialEventIcon(String eventName) {
        if(eventName.contains("Air Quality")){
            return R.mipmap.aqi;
        }else if(eventName.contains("Tide")){
            return R.mipmap.high_tide;
        }
        switch(eventName) {
            case "Severe Weather":
                return R.mipmap.storm;
            case "Weekend Activities":
                return R.mipmap.weekendactivity;
            case "Weekly Activities":
                return R.mipmap.weeklyactivity;
            case "Sunny":
                return R.mipmap.sun;
            case "Tomorrow Activities":
                return R.mipmap.tomorrowactivity;
            case "Drying Laundry":
                return R.mipmap.clothes;
            case "Rain":
                return R.mipmap.rainy;
            case "Rain Dance":
                return R.mipmap.raindance;
            case "Stargazing":
                return R.mipmap.stars;
            case "Outdoor Evening":
                return R.mipmap.romanticevening;
            case "Jogging":
                return R.mipmap.running;
            case "Kiting":
                return R.mipmap.kiting;
            case "New Moon":
                return R.mipmap.newmoon;
            case "Temperature Extremes":
                return R.mipmap.temperature;
            case "Sunrise":
                return R.mipmap.sunrise;
            case "Sunset":
                return R.mipmap.sunset;
            case "Magical Rainbow":
                return R.mipmap.rainbow;
            case "Moonlit":
                return R.mipmap.moon;
            case "Frizzy Hair":
                return R.mipmap.hairday;
            case "Sunscreen":
                return R.mipmap.sunscreen;
            case "Windy":
                return R.mipmap.windy;
            case "Picnic":
                return R.mipmap.picnic;
            case "Photoshoot":
                return R.mipmap.photoshoot;
            case "Serene Day":
                return R.mipmap.happyday;
            case "Cold Days":
                return R.mipmap.coldday;
            case "Cold Nights":
                return R.mipmap.cuddly;
            case "Camping":
                return R.mipmap.camping;
            case "Beach":
                return R.mipmap.beach;
            case "Weekend":
                return R.mipmap.weekend;
        }
        // Any name that is neither matched by a substring nor listed in the switch, including one
        // that differs only in case, falls back to the generic notification icon.
        return R.mipmap.notification;
    }


}
