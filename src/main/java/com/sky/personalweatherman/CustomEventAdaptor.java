/*
 * Fills a ListView row for each scheduled event, showing its tag, start date, time range, the
 * first part of its address and, when active, icon, temperatures, rain and wind gusts, with values
 * past alert thresholds drawn bold in the alert colour. The constructor sorts the caller's list by
 * eventHandler's natural order and prepares specialEventConditions for the thresholds, and getView
 * then renders a freshly inflated row for each position. Inactive events show a red expired or
 * not-yet-available notice instead of weather. removeDayNotification cancels an event's alarm
 * through Notifications.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class CustomEventAdaptor extends ArrayAdapter {

    private AdView adViewHolder;
    private final Activity activity;
    private final ArrayList<eventHandler> eventList;
    DecimalFormat df = new DecimalFormat("0.00");
    DateTimeFormatter format_short_date = DateTimeFormatter.ofPattern("EEE dd/MM/yy", Locale.ENGLISH);
    private specialEventConditions se;
    private final Fragment fragment;
    private final FragmentManager parentFragmentManager;

    public CustomEventAdaptor(Activity activity, Fragment fragment, ArrayList<eventHandler> eventList) {
        super(activity, R.layout.listview_eventrow, eventList);
        // Sorts the caller's list in place using eventHandler's own compareTo, so the list and the
        // row positions share that order.
        Collections.sort(eventList);
        this.activity = activity;
        this.fragment = fragment;
        this.parentFragmentManager = fragment.getParentFragmentManager();
        this.eventList = eventList;
        se = new specialEventConditions();
        se.setContext(getContext());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater=activity.getLayoutInflater();
        // Each call inflates a new row; the recycled view argument is not used, so no state
        // carries over between rows.
        View rowView = inflater.inflate(R.layout.cardview_eventrow, null,true);

        TextView txtCurrent = (TextView) rowView.findViewById(R.id.txtCurrent);
        TextView txtDate = (TextView) rowView.findViewById(R.id.txtDate);
        TextView txtTime = (TextView) rowView.findViewById(R.id.txtTime);
        TextView txtLocation = (TextView) rowView.findViewById(R.id.txtLocationEvent);
        TextView txtLocationCountry = (TextView) rowView.findViewById(R.id.txtLocationCountryEvent);
        ImageView imgCurrentIcon = (ImageView) rowView.findViewById(R.id.imgCurrentIcon);
        TextView txtTempLow = (TextView) rowView.findViewById(R.id.txtTempLow);
        TextView txtTempHigh = (TextView) rowView.findViewById(R.id.txtTempHigh);
        TextView txtRainProbability = (TextView) rowView.findViewById(R.id.txtRainProbability);
        TextView txtWind = (TextView) rowView.findViewById(R.id.txtWind);
        TextView txtSummary = (TextView) rowView.findViewById(R.id.txtSummary);
        eventHandler handler = eventList.get(position);
        txtCurrent.setText(handler.getTag());
        // Current time is taken in the event's own time zone, so "already started" is judged by
        // the event location's clock, not the device's.
        ZonedDateTime localTimeZone = Instant.now().atZone(ZoneId.of(handler.getTimeZone()));
        LocalDateTime startingDateTime = LocalDateTime.parse(handler.getFormatted_startDate()+" "+handler.getStart_time(), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm"
                ,Locale.ENGLISH));
        txtDate.setText(LocalDate.parse(handler.getFormatted_startDate(), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy"
        ,Locale.ENGLISH)).format(format_short_date));
        // Once the scheduled start has passed, the range begins at getActive_start_time instead of
        // the scheduled start time.
        if(localTimeZone.toLocalDateTime().isAfter(startingDateTime)) {
            txtTime.setText(handler.getActive_start_time()+" to " + handler.getEnd_time());
        } else {
            txtTime.setText(handler.getStart_time()+" to " + handler.getEnd_time());
        }
        // formatAddress returns an array, and only its first element is shown on this line.
        txtLocation.setText(MainActivity.formatAddress(handler.getLocation())[0]);

        // INVISIBLE keeps the weather block's space in the row, unlike GONE. The time line is
        // reset to the scheduled start, which overrides the active start time set above.
        if(!handler.isActive()) {
            LinearLayout weatherElements = (LinearLayout) rowView.findViewById(R.id.layout_weatherElements);
            weatherElements.setVisibility(View.INVISIBLE);
            imgCurrentIcon.setImageResource(R.mipmap.looking);
            if(handler.isExpired())
                txtSummary.setText("This weather forecast has expired");
            else
                txtSummary.setText("This weather forecast is not yet available");
            txtSummary.setTextColor(Color.RED);
            txtTime.setText(handler.getStart_time()+" to " + handler.getEnd_time());
        } else {

            // Weather slot 0's "Icon" value holds a drawable resource id stored as a string; a
            // non-numeric value would make parseInt throw.
            imgCurrentIcon.setImageResource(Integer.parseInt(handler.getWeather(0,"Icon")));

            String tempLow = "";
            String tempHigh = "";
            if(MainActivity.getUnits(getContext()).equals("C")) {
                // Rounded to whole degrees before display and before the alert checks, e.g. "21.5"
                // shows as 22°. In Fahrenheit mode the value is converted from Celsius first.
                tempLow = String.valueOf(Math.round(Double.parseDouble(handler.getTemp_low())));
                tempHigh = String.valueOf(Math.round(Double.parseDouble(handler.getTemp_high())));
            } else {
                tempLow = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(handler.getTemp_low()))));
                tempHigh = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(handler.getTemp_high()))));
            }

            String suffix = "\u00B0";
            txtTempLow.setText(tempLow+suffix);
            txtTempHigh.setText(tempHigh+suffix);

            double rainProb = Double.parseDouble(handler.getPrecipProb());
            String tmp = MainActivity.roundDouble(rainProb * 100.0) + "% ";
            // Rounded to one decimal, e.g. 0.46 becomes 0.5 and appends "(0.5mm)". Values rounding
            // to 0.1 or less append nothing.
            double rainVal = Math.round(Double.parseDouble(handler.getPrecipInt())*10.0)/10.0 ;
            if(rainVal > 0.1) {
                tmp += "(" + rainVal + "mm)";
            }
            txtRainProbability.setText(tmp);

            // Wind gusts, not mean wind, drive both the wind label and the wind alert.
            double wind = Double.parseDouble(handler.getWindGusts());
            txtWind.setText(weatherHandler.getWindAnalysis(String.valueOf(wind)));
            txtSummary.setText(handler.getDay_summary());

            // Both temperatures are tested against both the low and high thresholds, so a too-warm
            // low or a too-cold high is highlighted as well.
            if(Double.parseDouble(tempLow) < se.getAlertValue("Low Temp")) {
                txtTempLow.setTextColor(getContext().getResources().getColor(R.color.alert));
                txtTempLow.setTypeface(null, Typeface.BOLD);
            }

            if(Double.parseDouble(tempLow) > se.getAlertValue("High Temp")) {
                txtTempLow.setTextColor(getContext().getResources().getColor(R.color.alert));
                txtTempLow.setTypeface(null, Typeface.BOLD);
            }
            if(Double.parseDouble(tempHigh) < se.getAlertValue("Low Temp")) {
                txtTempHigh.setTextColor(getContext().getResources().getColor(R.color.alert));
                txtTempHigh.setTypeface(null, Typeface.BOLD);
            }
            if(Double.parseDouble(tempHigh) > se.getAlertValue("High Temp")) {
                txtTempHigh.setTextColor(getContext().getResources().getColor(R.color.alert));
                txtTempHigh.setTypeface(null, Typeface.BOLD);
            }
            if(rainProb > se.getAlertValue("Rain Probability")) {
                txtRainProbability.setTextColor(getContext().getResources().getColor(R.color.alert));
                txtRainProbability.setTypeface(null, Typeface.BOLD);
            }
            if(rainVal > se.getAlertValue("Rain")) {
                txtRainProbability.setTextColor(getContext().getResources().getColor(R.color.alert));
                txtRainProbability.setTypeface(null, Typeface.BOLD);
            }
            if(wind > se.getAlertValue("Wind")) {
                txtWind.setTextColor(getContext().getResources().getColor(R.color.alert));
                txtWind.setTypeface(null, Typeface.BOLD);
            }
        }

        ImageView btnMore = (ImageView) rowView.findViewById(R.id.btnMore);

        return rowView;
    }

    /**
     * Rebuilds a Notifications object from the event's id, period and interval and calls
     * setAlarm(false) on it. The id must parse as an int, or parseInt throws before any alarm is
     * touched.
     */
    public void removeDayNotification(eventHandler handler) {
        String id =  handler.getId();
        String event_period = handler.getNotification_period();
        String event_interval = handler.getNotification_interval();
        Notifications eventNotification = new Notifications(handler, Integer.parseInt(id), event_period, event_interval, activity, this.getContext());
        eventNotification.setAlarm(false);
    }
}
