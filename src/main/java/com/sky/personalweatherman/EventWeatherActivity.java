/*
 * Shows the forecast for one event. It reads an event object from a nested bundle in the launching
 * intent and fills the header with place, date, time, temperatures, rain and wind. Values that
 * cross the thresholds from specialEventConditions are highlighted, and the event's hourly rows
 * are listed in a RecyclerView. The rounded temperature strings, the current rain and wind label
 * texts and an air-quality sentence built from the lowest-AQI hours feed the plain-text share
 * button. With no hourly data a toast is shown and setup stops early; an exception inside the main
 * try block relaunches the app's launch activity instead.
 */
package com.sky.personalweatherman;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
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

public class EventWeatherActivity extends AppCompatActivity implements Serializable {

    AstronomyInfo astronomyInfo;
    LinkedHashMap<String, String> astronomyData;
    private FirebaseAnalytics mFirebaseAnalytics;
    CustomListAdaptor listAdaptor;
    RecyclerView listView;
    /**
     * Row index to jump to once the list is laid out; it stays 0, meaning no scroll, unless the
     * intent carries "sky_scrollposition".
     */
    private int scroll_position = 0;
    Boolean bAstronomyInfo = false;
    /**
     * Stays empty when no lowest-AQI window is found, so the share text then simply has no
     * air-quality line.
     */
    String sLowestAQI = "";
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);
    /**
     * Matches the "Date" values in the hourly maps, e.g. a weekday abbreviation, dd/MM/yyyy, then
     * " - HH:mm"; dtfTime keeps only the HH:mm part for display.
     */
    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH);
    DateTimeFormatter dtfTime = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_weather);

        // Sets the process-wide default locale, so later default-locale formatting in this process
        // also uses US English.
        Locale.setDefault(new Locale("en", "US"));
        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        // Get the intent that started this activity and extract the event
        Intent intent = getIntent();
        // The event travels inside a Bundle stored under "imw.eventweather", with the event itself
        // under "event"; the intent must carry both, since neither lookup is guarded.
        Bundle bundleEventWeatherExtras = (Bundle) getIntent().getExtras().get("imw.eventweather");
        eventHandler event = (eventHandler) bundleEventWeatherExtras.get("event");

        // Given this activity as context before its alert values and icons are looked up below.
        specialEventConditions specialEventConditions = new specialEventConditions();
        specialEventConditions.setContext(EventWeatherActivity.this);

        String sStartTime = formatter.format(event.getldtFromTime());

        Boolean bLowestAQI = false;

        if (intent.hasExtra("sky_scrollposition")) {
            // The extra is a string, not an int, so it must hold a decimal integer; it is parsed
            // outside any try block.
            scroll_position = Integer.parseInt(intent.getExtras().getString("sky_scrollposition"));
        } else {
            Log.i("position", "not found");
        }

        //hook component to xml
        listView = (RecyclerView) findViewById(R.id.listviewID);

        TextView txtCurrent = (TextView) findViewById(R.id.txtCurrent);
        TextView txtDate = (TextView) findViewById(R.id.txtDate);
        TextView txtTime = (TextView) findViewById(R.id.txtTime);
        TextView txtLocationEvent = (TextView) findViewById(R.id.txtLocationEvent);
        TextView txtLocationCountryEvent= (TextView) findViewById(R.id.txtLocationCountryEvent);
        ImageView imgCurrentIcon = (ImageView) findViewById(R.id.imgCurrentIcon);
        TextView txtTempLow = (TextView) findViewById(R.id.txtTempLow);
        TextView txtTempHigh = (TextView) findViewById(R.id.txtTempHigh);
        TextView txt_RainProbability = (TextView) findViewById(R.id.txtRainProbability);
        TextView txt_WindGusts = (TextView) findViewById(R.id.txtWind);
        TextView txtSunrise = (TextView) findViewById(R.id.txtSunrise);
        TextView txtSunset = (TextView) findViewById(R.id.txtSunset);
        TextView txtMoonphase = (TextView) findViewById(R.id.txtMoonphase);
        TextView txtMoonrise = (TextView) findViewById(R.id.txtMoonrise);
        TextView txtMoonset = (TextView) findViewById(R.id.txtMoonset);
        TextView txtNoon = (TextView) findViewById(R.id.txtNoon);

        FloatingActionButton btnShareEvent = (FloatingActionButton) findViewById(R.id.btnShareEvent);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        String tag = event.getTag();
        txtCurrent.setText(event.getTag());

        // Start date must be dd/MM/yyyy and is redisplayed as weekday abbreviation, day, month and
        // year separated by spaces. The start and end times below must be two-digit HH:mm, and the
        // round trip only validates them. Any parse failure here is outside the try blocks.
        final String sDate = LocalDate.parse(event.getStart_date(), DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH)).format(DateTimeFormatter.ofPattern("EEE dd MM yyyy", Locale.ENGLISH));
        final String fromTime = new String(LocalTime.parse( event.getStart_time(), DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)).format(DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)));
        final String toTime = new String(LocalTime.parse( event.getEnd_time(), DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)).format(DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)));

        try {
            if (event.getLocation() != null) {

                // formatAddress yields at least two parts: index 0 fills the location line and
                // index 1 the country line.
                String[] address = MainActivity.formatAddress(event.getLocation());

                txtLocationEvent.setText(address[0]);
                txtLocationCountryEvent.setText(address[1]);
            }
            else {
                // A missing location is only logged by the catch below; both address labels keep
                // their layout defaults and setup continues.
                throw new Exception("Event location is empty");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        txtDate.setText(sDate);
        txtTime.setText(fromTime + " to " + toTime);

        ImageView imgEventIcon = ((ImageView) findViewById(R.id.imgCurrentIcon));

        try {
            final String temp_low;
            final String temp_high;

            // Event temperatures are converted only when the unit is not "C", then rounded to
            // whole degrees, e.g. 18.6 becomes "19".
            if (MainActivity.getUnits(getApplicationContext()).equals("C")) {
                temp_low = String.valueOf(Math.round(Double.parseDouble(event.getTemp_low())));
                temp_high = String.valueOf(Math.round(Double.parseDouble(event.getTemp_high())));
            } else {
                temp_low = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(event.getTemp_low()))));
                temp_high = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(event.getTemp_high()))));
            }

            txtTempLow.setText(temp_low + "\u00B0");
            txtTempHigh.setText(temp_high + "\u00B0");

            double rainProb = Double.parseDouble(event.getPrecipProb());
            // Precipitation probability is a fraction, so 0.35 is shown as 35 via roundDouble,
            // followed by "% ".
            String sRainProb = MainActivity.roundDouble(rainProb * 100)+ "% ";

            double rain = Double.parseDouble(event.getPrecipInt());

            // Above 0.1 the amount is appended rounded to one decimal: 2.46 → round(24.6) = 25 →
            // 2.5 → "(2.5mm)".
            if (rain > 0.1) {

                double dInches = Math.round(Double.parseDouble(event.getPrecipInt()) * 10.0) / 10.0;

                sRainProb = sRainProb + "(" + dInches + "mm)";
            }
            txt_RainProbability.setText(sRainProb);

            double windgusts = Double.parseDouble(event.getWindGusts());
            // The label text comes from getWindAnalysis, while the alert check below uses the raw
            // gust number.
            txt_WindGusts.setText(weatherHandler.getWindAnalysis(event.getWindGusts()));

            // Highlight values that cross the alert thresholds
            if (Double.parseDouble(temp_low) < specialEventConditions.getAlertValue("Low Temp")) {
                txtTempLow.setTextColor(getApplicationContext().getResources().getColor(R.color.alert));
                txtTempLow.setTypeface(null, Typeface.BOLD);
            }

            if (Double.parseDouble(temp_high) > specialEventConditions.getAlertValue("High Temp")) {
                txtTempHigh.setTextColor(getApplicationContext().getResources().getColor(R.color.alert));
                txtTempHigh.setTypeface(null, Typeface.BOLD);
            }

            if (Double.parseDouble(temp_low) > specialEventConditions.getAlertValue("High Temp")) {
                txtTempLow.setTextColor(getApplicationContext().getResources().getColor(R.color.alert));
                txtTempLow.setTypeface(null, Typeface.BOLD);
            }

            if (Double.parseDouble(temp_high) < specialEventConditions.getAlertValue("Low Temp")) {
                txtTempHigh.setTextColor(getApplicationContext().getResources().getColor(R.color.alert));
                txtTempHigh.setTypeface(null, Typeface.BOLD);
            }

            // The raw fraction (0.35, not 35) is compared with the "Rain Probability" alert value.
            if (rainProb > specialEventConditions.getAlertValue("Rain Probability")) {
                txt_RainProbability.setTextColor(getApplicationContext().getResources().getColor(R.color.alert));
                txt_RainProbability.setTypeface(null, Typeface.BOLD);
            }

            if (rain > specialEventConditions.getAlertValue("Rain")) {
                txt_RainProbability.setTextColor(getApplicationContext().getResources().getColor(R.color.alert));
                txt_RainProbability.setTypeface(null, Typeface.BOLD);
            }

            if (windgusts > specialEventConditions.getAlertValue("Wind")) {
                txt_WindGusts.setTextColor(getApplicationContext().getResources().getColor(R.color.alert));
                txt_WindGusts.setTypeface(null, Typeface.BOLD);
            }

            //Create ArrayList of all hourly weather data
            ArrayList<LinkedHashMap<String, String>> eventHours = event.getHourlyWeather();

            // Stopping here skips the list, the icon, the scroll and the share listener, so the
            // share button does nothing.
            if (eventHours == null || eventHours.isEmpty()) {
                Toast.makeText(this, "Event has expired...", Toast.LENGTH_LONG).show();
                return;
            }

            // Get the lowest AQI hours
            ArrayList<LinkedHashMap<String, String>> lowestAQIHours = AirPollutants.getLowestAQIHours(event.getHourlyWeather());

            // Only non-null is checked; when set, the list is also read at its first and last
            // entries below, so it must then hold at least one hour.
            if (lowestAQIHours != null) {
                bLowestAQI = true;
            }

            // The adapter gets the event's start and end times along with the hourly rows.
            listAdaptor = new CustomListAdaptor(this, eventHours, event.getldtFromTime(), event.getldtToTime() );
            listAdaptor.setHasStableIds(true);

            // Set the LayoutManager
            final LinearLayoutManager layoutmanager = new LinearLayoutManager(getApplicationContext());
            layoutmanager.setOrientation(LinearLayoutManager.VERTICAL);

            listView.setLayoutManager(layoutmanager);
            listView.setItemAnimator( new DefaultItemAnimator());
            listView.setAdapter(this.listAdaptor);

            // Icon choice: a non-zero current-hour icon or a weekday/"Weekend" tag uses the
            // event's day icon; any other tag gets the special-event icon for that tag.
            if (event.getCurrentHourIcon() != 0) {
                imgEventIcon.setImageResource(event.getDayIcon());  // get the midday hour for the icon

            } else {

                // Check if the events are the 'default' at the bottom of the page...they get default icons / text
                if (tag.equals("Monday") || tag.equals("Tuesday") || tag.equals("Wednesday") ||
                        tag.equals("Thursday") || tag.equals("Friday") || tag.equals("Saturday") || tag.equals("Sunday") || tag.equals("Weekend") ) {
                    imgEventIcon.setImageResource(event.getDayIcon());  // get the midday hour for the icon
                }
                else {
                    imgEventIcon.setImageResource(specialEventConditions.getSpecialEventIcon(tag));
                 }
            }

            if (scroll_position != 0 ) {
                // the main activity is saying it needs to scroll so let's scroll!!!

                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.scrollToPosition(scroll_position);
                    }
                });
            }

            if (bLowestAQI) {

                // convert the DateTime

                String sLowestAQIStartDate =  LocalDateTime.parse(lowestAQIHours.get(0).get("Date"), dtf).format(dtfTime);

                String sLowestAQIEndDate =  LocalDateTime.parse(lowestAQIHours.get(lowestAQIHours.size() - 1).get("Date"), dtf).format(dtfTime);

                // The sentence uses the first hour's "aqi" value and spans from the first hour's
                // time to the last one's, e.g. "between 06:00 - 09:00".
                sLowestAQI =    "The Air Quality will be " + AirPollutants.getAQI(Integer.parseInt(lowestAQIHours.get(0).get("aqi"))) + " between " + sLowestAQIStartDate + " - " + sLowestAQIEndDate + ".\n";
            }

            // Share the event details as text
            btnShareEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String imgDescription = "Sky is sharing with you the " + event.getTag() + " event (" + event.getLocation() + ") ";
                    imgDescription = imgDescription + "on " + sDate + " " + fromTime + "-" + toTime + "\n\n";
                    imgDescription = imgDescription + "Temperatures will range from " + temp_low + "\u00B0" + " to " + temp_high + "\u00B0" + ".\n";
                    // Reads the label texts at click time, so the shared rain text includes the
                    // "(…mm)" suffix when one was added.
                    imgDescription = imgDescription + "Precipitation expectation is " + txt_RainProbability.getText().toString() + "\n";
                    imgDescription = imgDescription + "The wind will be " + txt_WindGusts.getText().toString() + ".\n";
                    imgDescription = imgDescription + sLowestAQI;

                    imgDescription = imgDescription + "\nDownload Sky Weatherman www.weatherapp.example";

                    Bundle bundle = new Bundle();
                    bundle.putString("Share", "SpecialEventHours");
                    // The analytics event is logged before the share intent is started.
                    mFirebaseAnalytics.logEvent("ShareEventHours", bundle);

                    // Set up Intent and send your text
                    Intent myIntent = new Intent();
                    myIntent.setAction(Intent.ACTION_SEND);
                    myIntent.putExtra(Intent.EXTRA_TEXT, imgDescription);
                    myIntent.setType("text/plain");
                    // A bare ACTION_SEND with text/plain, so the system decides which apps can
                    // receive it.
                    startActivity(myIntent);
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the block above restarts the app from its launch activity; CLEAR_TASK
            // together with CLEAR_TOP drops the existing back stack.
            Intent i = getApplicationContext().getPackageManager()
                    .getLaunchIntentForPackage(getApplicationContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }

    }

    /**
     * Inserts null markers into the given list in place, at indexes that are multiples of 5 in the
     * growing list. The loop bound rereads the size, so inserted entries are counted. Trace for 10
     * rows: a null goes in at 5 and another at 10, giving 12 entries. That leaves five real rows
     * before the first marker and four before each later one.
     */
    private void addBannerAdvertRows(ArrayList<LinkedHashMap<String, String>> eventHours) {

        //Loop through the elements
        for (int i = 0; i < eventHours.size(); i++) {

            if (i != 0) {
                // Dividing the element index so after every 5 elements the div == 0 then add the advert
                int div = (i % 5);

                // if the divisor is 0 then add the advert
                if (div == 0) {
                    // Add a null to identify it!!!
                    eventHours.add(i, null);
                }
            }
        }
    }

}
