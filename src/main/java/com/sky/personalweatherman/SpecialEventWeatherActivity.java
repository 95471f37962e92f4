/*
 * Shows the forecast for one saved special event. onCreate reads the specialEvent passed in the
 * launching intent, fills the header views with its name, place, times and daily figures, and
 * highlights values that cross the user's alert thresholds. Moonrise, moonset and noon times come
 * from a cache file or a download through AstronomyInfo, in a runnable posted to the UI handler,
 * so they appear after the rest of the screen. The event's hourly rows feed a RecyclerView
 * adapter, which also receives the event's start and end times, and the list scrolls to a position
 * passed in the intent. The floating button rebuilds the list from
 * getDayElementHourlySpecialEvent, which reloads whole days of hourly data, and jumps to the row
 * at the event's start time. A failure while building the screen relaunches the app's launch
 * activity on a cleared task.
 */
package com.sky.personalweatherman;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * State shared between onCreate, its posted runnables and the button listener lives in these
 * fields.
 */
public class SpecialEventWeatherActivity extends AppCompatActivity implements Serializable {
    /**
     * Astronomy results for the event date, filled by the posted runnable from the cache file or
     * from a download.
     */
    LinkedHashMap<String, String> astronomyData;
    AstronomyInfo astronomyInfo;
    RecyclerView listView;
    CustomListAdaptor listAdaptor;
    /**
     * Row to scroll to once the list is laid out. It is read from the intent, and the button
     * resets it to the row that matches the event's start time.
     */
    private int scroll_position=0;
    /**
     * Set to true when the astronomy runnable ends, whether or not the lookup succeeded, because
     * it is assigned in a finally block.
     */
    Boolean bAstronomyInfo=false;
    /**
     * Sentence naming the lowest-AQI window, built only when AirPollutants returns a list. It
     * stays empty otherwise.
     */
    String sLowestAQI="";
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Day-level pattern that turns the event start into the date key for the astronomy cache and
     * download.
     */
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);
    /**
     * Matches the "Date" values of hourly rows (weekday, day/month/year, a spaced dash, 24-hour
     * time) and is used to parse the ends of the AQI window.
     */
    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH);

    /**
     * Keeps only hour and minute, so a row at 07:00 yields "07:00".
     */
    DateTimeFormatter dtfTime = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before setContentView inflates the layout, so the views pick up its
        // attributes.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specialevent_weather);
        // Replaces the process-wide default locale, so the DecimalFormat built next uses US
        // symbols such as a period for decimals.
        Locale.setDefault(new Locale("en", "US"));
        DecimalFormat df = new DecimalFormat("0.00");
        Intent myIntent = getIntent(); // gets the previously created intent

        // The event arrives as a Serializable extra under this key, and the cast expects the
        // sender to have stored a specialEvent.
        specialEvent spevent = (specialEvent) myIntent.getExtras().get("imw.specialeventweather");

        // Supplies the alert thresholds and special-event icons. Its context is set before any
        // threshold or icon lookup below.
        specialEventConditions alertConditions = new specialEventConditions();
        alertConditions.setContext(SpecialEventWeatherActivity.this);


        // Date key shared by the astronomy cache check, cache read and download.
        String event_date = formatter.format(spevent.getldtFromTime());

        Boolean bHasAQI=false;
        // The caller passes the position as a string extra, so it is parsed here. Without the
        // extra, the list starts at the top.
        if(myIntent.hasExtra("sky_scrollposition")) {
            scroll_position = Integer.parseInt(myIntent.getExtras().getString("sky_scrollposition"));
        } else {
            Log.i("position", "not found");
        }

        listView = findViewById(R.id.listviewID);

        final TextView txtCurrent = findViewById(R.id.txtCurrent);
        final TextView txtDate = findViewById(R.id.txtDate);
        final TextView txtTime = findViewById(R.id.txtTime);

        TextView txtLocationEvent = findViewById(R.id.txtLocationEvent);
        TextView txtLocationCountryEvent = findViewById(R.id.txtLocationCountryEvent);

        final ImageView imgCurrent = findViewById(R.id.imgCurrentIcon);
        final TextView txtTempLow = findViewById(R.id.txtTempLow);
        final TextView txtTempHigh = findViewById(R.id.txtTempHigh);
        final TextView txtRainProbability = findViewById(R.id.txtRainProbability);
        final TextView txtWind = findViewById(R.id.txtWind);
        final TextView txtSunrise = findViewById(R.id.txtSunrise);
        final TextView txtSunset = findViewById(R.id.txtSunset);
        final TextView txtMoonphase = findViewById(R.id.txtMoonphase);
        final TextView txtMoonrise = findViewById(R.id.txtMoonrise);
        final TextView txtMoonset = findViewById(R.id.txtMoonset);


        final TextView txtNoon = findViewById(R.id.txtNoon);

       final FloatingActionButton btnShare = findViewById(R.id.btnShareEvent);


        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);



        // Final so the icon choice below can compare the event name against weekday names.
        final String day = spevent.getEvent_name();
        txtCurrent.setText(spevent.getEvent_name());

        // The stored from/to strings use "EEE dd/MM/yyyy HH:mm". The date is reformatted with a
        // month name and each time is cut to HH:mm, so an event from 18:30 to 21:00 shows "18:30
        // to 21:00".
        String event_display_date=LocalDateTime.parse(spevent.getFromTime(), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH)).format(DateTimeFormatter.ofPattern("EEE dd MMM yyyy",Locale.ENGLISH));
        String event_time_from=LocalDateTime.parse(spevent.getFromTime(), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH)).format(DateTimeFormatter.ofPattern("HH:mm",Locale.ENGLISH));
        String event_time_to=LocalDateTime.parse(spevent.getToTime(), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH)).format(DateTimeFormatter.ofPattern("HH:mm",Locale.ENGLISH));


        String[] loc = MainActivity.formatAddress(spevent.getLocation());
        txtLocationEvent.setText(loc[0]); //Suburb Area
        txtLocationCountryEvent.setText(loc[1]); //Country

        txtDate.setText(event_display_date);
        txtTime.setText(event_time_from + " to " + event_time_to);

        // Same view as imgCurrent, looked up again for the icon logic.
        ImageView imgEventIcon = findViewById(R.id.imgCurrentIcon);





        try {
            String low, high;

            // Get the units selected by the user
            String sUnits = MainActivity.getUnits(getApplicationContext());

            // Stored temperatures are rounded to whole degrees, after passing through
            // convertCelsiusFarenheit when the unit is not "C". For example, 21.6 becomes "22".
            if (sUnits.equals("C")) {
                low = String.valueOf(Math.round(Double.parseDouble(spevent.getLow_temp())));
                high = String.valueOf(Math.round(Double.parseDouble(spevent.getHigh_temp())));

            } else {
                low = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(spevent.getLow_temp()))));
                high = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(spevent.getHigh_temp()))));
            }


            txtTempLow.setText(low + "\u00B0");
            txtTempHigh.setText(high + "\u00B0");


            double rain_val = 0, wind;
            String rain;

            rain_val = Double.parseDouble(spevent.getRain_probability());

            // The probability is multiplied by 100 for display, so 0.35 shows as "35% ". An
            // intensity above 0.1 is rounded to one decimal: 0.26 gives Math.round(2.6)/10 = 0.3,
            // and the text ends "(0.3mm)".
            rain = MainActivity.roundDouble(rain_val * 100) + "% ";
            if (Double.parseDouble(spevent.getRain_intensity()) > 0.1) {
                rain += "(" + String.valueOf((double) Math.round(Double.parseDouble(spevent.getRain_intensity()) * 10) / 10) + "mm)";
            }
            txtRainProbability.setText(rain);

            // The numeric wind value is kept for the alert check below. The text view shows
            // getWindAnalysis's wording instead of the number.
            wind = Double.parseDouble(spevent.getWind());

            //  Convert the wind gusts(speed) to text analysis
            txtWind.setText(weatherHandler.getWindAnalysis(spevent.getWind()));
            txtSunrise.setText(spevent.getSunriseTime());
            txtSunset.setText(spevent.getSunsetTime());
            // Moon phase is scaled the same way, so 0.5 shows as "50%".
            txtMoonphase.setText(String.valueOf(Math.round(Double.parseDouble(spevent.getMoonPhase())*100))+"%");

            // Use a handler to run this process
            final Handler aiHandler = new Handler();
            // Download the data and display on the screen
            final Runnable aiThread = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Load the data to the wrapper to download it
                        astronomyInfo = new AstronomyInfo(getApplicationContext(), event_date, currentLocation.address, currentLocation.lat, currentLocation.lng);

                        // Check whether the data is saved on the astronomy data file
                        if (astronomyInfo.doesAstronomyDataExist(currentLocation.address, event_date))
                            // Get the astronomy data from the file
                            astronomyData = astronomyInfo.getAstronomyData(currentLocation.address, event_date);
                        else
                            // Download Astronomy Data from the internet to show
                            astronomyData = astronomyInfo.downloadAstronomyData(event_date, currentLocation.address, currentLocation.lat, currentLocation.lng);

                        // MOON TIMES
                        // Moon Rise Time
                        txtMoonrise.setText(astronomyData.get(AstronomyInfo.getKey(AstronomyInfo.MOONRISE)));
                        // Moon Set Time
                        txtMoonset.setText(astronomyData.get(AstronomyInfo.getKey(AstronomyInfo.MOONSET)));

                        // Meridiem/Noon Time
                        String meridiem = astronomyData.get(AstronomyInfo.getKey(AstronomyInfo.NOON));
                        txtNoon.setText(meridiem);
                        // END MOON TIME

                    } catch (Exception e) {
                        // A failure skips the remaining setText calls, and the exception is only
                        // logged.
                        e.printStackTrace();
                    } finally {
                        bAstronomyInfo = true;
                    }
                }
            };

            aiHandler.post(aiThread);

            // check for low temperature
            if (Double.parseDouble(low) < alertConditions.getAlertValue("Low Temp")) {
                txtTempLow.setTextColor(getApplicationContext().getResources().getColor(R.color.alert));
                txtTempLow.setTypeface(null, Typeface.BOLD);

            }
            // Check for high temperature
            if (Double.parseDouble(high) > alertConditions.getAlertValue("High Temp")) {
                txtTempHigh.setTextColor(getApplicationContext().getResources().getColor(R.color.alert));
                txtTempHigh.setTypeface(null, Typeface.BOLD);

            }

            // Check low temperature against the high temperature alert
            if (Double.parseDouble(low) > alertConditions.getAlertValue("High Temp")) {
                txtTempLow.setTextColor(getApplicationContext().getResources().getColor(R.color.alert));
                txtTempLow.setTypeface(null, Typeface.BOLD);

            }
            // Check high temperature against the low temperature alert
            if (Double.parseDouble(high) < alertConditions.getAlertValue("Low Temp")) {
                txtTempHigh.setTextColor(getApplicationContext().getResources().getColor(R.color.alert));
                txtTempHigh.setTypeface(null, Typeface.BOLD);

            }
            // Check for rain probability
            if (rain_val > alertConditions.getAlertValue("Rain Probability")) {
                txtRainProbability.setTextColor(getApplicationContext().getResources().getColor(R.color.alert));
                txtRainProbability.setTypeface(null, Typeface.BOLD);
            }
            // Check for rain intensity
            if (Double.parseDouble(spevent.getRain_intensity()) > alertConditions.getAlertValue("Rain")) {
                txtRainProbability.setTextColor(getApplicationContext().getResources().getColor(R.color.alert));
                txtRainProbability.setTypeface(null, Typeface.BOLD);
            }
            // Check for wind speed
            if (wind > alertConditions.getAlertValue("Wind")) {
                txtWind.setTextColor(getApplicationContext().getResources().getColor(R.color.alert));
                txtWind.setTypeface(null, Typeface.BOLD);
            }

            // Set icon for weather
            if (spevent.getIcon() != 0) {
                imgEventIcon.setImageResource(spevent.getIcon());
            } else {
                // Set icons for default and special events
                if(day.equals("Monday") || day.equals("Tuesday") || day.equals("Wednesday") || day.equals("Thursday") || day.equals("Friday")
                        || day.equals("Saturday") || day.equals("Sunday") || day.equals("Weekend") ){
                    imgEventIcon.setImageResource(spevent.getIcon());
                }else{

                    // Any other event name gets an icon that alertConditions picks from that name.
                    imgEventIcon.setImageResource(alertConditions.getSpecialEventIcon(day));

                }
            }



        // Without hourly rows the method returns after the toast. The list stays empty and the
        // button gets no listener.
        ArrayList<LinkedHashMap<String,String>> listData = spevent.getHourlyWeather();

            if ((listData == null) || listData.isEmpty()) {
                Toast.makeText(this, "Event has expired...", Toast.LENGTH_LONG).show();
                return;
            }


            // A non-null list marks that an AQI sentence can be built, and its first and last rows
            // bound the window.
            ArrayList<LinkedHashMap<String,String>> lst_AQI = AirPollutants.getLowestAQIHours(spevent.getHourlyWeather());
            if(!(lst_AQI==null)){
                    bHasAQI=true;
            }

            listAdaptor = new CustomListAdaptor(this, listData, spevent.getldtFromTime(), spevent.getldtToTime());


            // Stable ids are declared before setAdapter, because RecyclerView rejects this change
            // once the adapter has observers.
            listAdaptor.setHasStableIds(true);


            LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(getApplicationContext());
            linearLayoutManager2.setOrientation(LinearLayoutManager.VERTICAL);
            listView.setLayoutManager(linearLayoutManager2);
            listView.setItemAnimator(new DefaultItemAnimator());
            listView.setAdapter(listAdaptor);

            // The scroll is posted so it runs after the adapter and layout manager are attached.
            // Position 0 needs no scroll.
            if (scroll_position != 0) {

                final int finalPosition = scroll_position;
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.scrollToPosition(finalPosition);
                    }
                });


            }



        if(bHasAQI) {
            // The window ends come from the first and last rows, so rows at 06:00 and 09:00 give
            // "between 06:00 - 09:00". The AQI category comes from the first row only.
            String time1=LocalDateTime.parse(lst_AQI.get(0).get("Date"), dtf).format(dtfTime);
            String time2=LocalDateTime.parse(lst_AQI.get(lst_AQI.size() - 1).get("Date"), dtf).format(dtfTime);

            sLowestAQI = "The Air Quality will be " + AirPollutants.getAQI(Integer.parseInt(lst_AQI.get(0).get("aqi"))) +
                    " between " + time1 + " - " + time2 + ".\n";
        }


            // Share button reloads the list with the full days' hourly weather
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Format the start and end dates

                        String start_date = spevent.getldtFromTime().toLocalDate().format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH));
                        String end_date = spevent.getldtToTime().toLocalDate().format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH));


                        // Re-create the weather according to day
                        specialEvent dWeather = getDayElementHourlySpecialEvent(start_date, end_date, spevent);
                        // Get the hourly weather data from the result
                        ArrayList<LinkedHashMap<String, String>> day_data = dWeather.getHourlyWeather();

                        // Re-initialise the list position
                        scroll_position = 0;

                        // Get the event's start time
                        LocalTime fromTime = spevent.getldtFromTime().toLocalTime();

                        Log.i("Sky", "From time "+fromTime.toString());
                        // Find the row which matches the time
                        for (int i = 0; i < day_data.size(); i++) {
                            if (day_data.get(i).get("Date").contains(fromTime.toString())) {
                                scroll_position = i;
                                break;
                            }
                        }


                        // Update the list view with new weather
                        listAdaptor = new CustomListAdaptor(SpecialEventWeatherActivity.this, day_data, spevent.getldtFromTime(), spevent.getldtToTime());
                        listAdaptor.setHasStableIds(true);

                        if (scroll_position != 0) {

                            final int finalPosition = scroll_position;
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.scrollToPosition(finalPosition);
                                }
                            });


                        }

                        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(getApplicationContext());
                        linearLayoutManager2.setOrientation(LinearLayoutManager.VERTICAL);
                        listView.setLayoutManager(linearLayoutManager2);
                        listView.setItemAnimator(new DefaultItemAnimator());
                        listView.setAdapter(listAdaptor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }catch (Exception e) {
            // Go to home page
            e.printStackTrace();
            //Restart the activity

            Intent mStartActivity = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
            // The two flags clear the existing task, so the launch activity starts fresh instead
            // of returning to this screen.
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mStartActivity);
        }


    }







    /**
     * Inserts null placeholders in place. At i=5 a null goes in at index 5 and shifts later rows,
     * then at i=10 another, so after the first five rows every fifth slot is null with four rows
     * in between.
     */
    private void addBannerAdvertRows(ArrayList<LinkedHashMap<String, String>> weather) {
        for (int i = 0; i < weather.size(); i++) {
            if (i != 0 && i % 5 == 0) {

                weather.add(i, null);
            }
        }
    }



    /**
     * Rebuilds a specialEvent that spans whole days at the event's location. It combines the
     * hourly rows for startDate from 00:00 to 23:00, plus endDate's rows when the dates differ,
     * with the daily figures of startDate. Returns null if any step throws, for example on a
     * missing daily entry or a non-numeric icon.
     */
    public specialEvent getDayElementHourlySpecialEvent(String startDate, String endDate,specialEvent spevent) {
        try {
            specialEventManager specialEventManager = new specialEventManager(getApplicationContext(),spevent.getLocation()) ;
            // Get the hourly weather
            hourlyWeather hWeather = specialEventManager.gethWeather();
            ArrayList<LinkedHashMap<String, String>> hourlyWeatherFiltered = hWeather.getHourlyWeatherFromDate(startDate, "00:00", "23:00");

            ArrayList<LinkedHashMap<String, String>> hourlyWeatherFilteredTemp = new ArrayList<>();





            // Add all the hourly weather data
            hourlyWeatherFiltered.addAll(!startDate.equals(endDate) ? hWeather.getHourlyWeatherFromDate(endDate, "00:00", "23:00") : hourlyWeatherFilteredTemp);

            dailyWeather dWeatherDownloader = specialEventManager.gethWeather().getDailyWeather();
            // day_element supplies the icon and the date for the weekday name. The other figures
            // come from the first row of getWeather for the same date.
            LinkedHashMap<String, String> day_element = dWeatherDownloader.getDayWeather(startDate);

            if (hourlyWeatherFiltered == null)
                return null;

            // Collect day information from the daily list
            String tempHigh = "", tempLow = "", summary = "", icon = "", rainProbability = "", rainIntensity = "",
                    windGusts = "",  moonPhase = "",  sunriseTime = "", sunsetTime = "";
            summary = dWeatherDownloader.getWeather(startDate).get(0).get("Summary");
            tempHigh = dWeatherDownloader.getWeather(startDate).get(0).get("Temperature High");
            tempLow = dWeatherDownloader.getWeather(startDate).get(0).get("Temperature Low");
            rainProbability = dWeatherDownloader.getWeather(startDate).get(0).get("Precipitation Probability");
            rainIntensity = dWeatherDownloader.getWeather(startDate).get(0).get("Precipitation Intensity");
            windGusts = dWeatherDownloader.getWeather(startDate).get(0).get("Wind Gusts");
            moonPhase = dWeatherDownloader.getWeather(startDate).get(0).get("Moon Phase");
            sunriseTime = dWeatherDownloader.getWeather(startDate).get(0).get("Sunrise Time");
            sunsetTime = dWeatherDownloader.getWeather(startDate).get(0).get("Sunset Time");
            moonPhase = dWeatherDownloader.getWeather(startDate).get(0).get("Moon Phase");

            icon = day_element.get("Icon");


            // The full weekday name, such as "Saturday", becomes the event name. It matches the
            // weekday list that onCreate checks when choosing an icon.
            String dayName=LocalDate.parse(day_element.get("Date"), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH)).format(DateTimeFormatter.ofPattern("EEEE",Locale.ENGLISH));
            /*
            Convert a day to  specialEvent type
             */

            specialEvent daySpecialEvent = new specialEvent(dayName, startDate + " - 00:00", startDate + " - 23:00", hourlyWeatherFiltered);
            // The icon string is parsed as an int resource id. A non-numeric value throws, and the
            // method returns null.
            daySpecialEvent.setIcon(Integer.parseInt(icon));
            daySpecialEvent.setLocation(currentLocation.address);
            daySpecialEvent.setDay_summary(summary);
            daySpecialEvent.setHigh_temp(tempHigh);
            daySpecialEvent.setLow_temp(tempLow);
            daySpecialEvent.setRain_probability(rainProbability);
            daySpecialEvent.setRain_intensity(rainIntensity);
            daySpecialEvent.setWind(windGusts);
            daySpecialEvent.setSunriseTime(sunriseTime);
            daySpecialEvent.setSunsetTime(sunsetTime);
            daySpecialEvent.setMoonPhase(moonPhase);

            return daySpecialEvent;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
