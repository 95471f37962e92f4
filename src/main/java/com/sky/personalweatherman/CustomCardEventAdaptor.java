/*
 * Shows the saved events as cards sorted by eventHandler's natural order. Binding fills each card
 * with the event name, a date and time range in the event's own time zone, the location and, for
 * an active event, its first weather entry with alert highlighting against thresholds from the
 * adapter's specialEventConditions. A card's menu button either deletes the event, also removing
 * its stored record and notification for day events, or opens AddEditEventActivity through the
 * fragment. Tapping a card re-processes the event and opens EventWeatherActivity when a forecast
 * is available, or shows a toast otherwise.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;

public class CustomCardEventAdaptor extends RecyclerView.Adapter<CustomCardEventAdaptor.MyViewHolder> {

    private Activity activity;
    private Context context;
    private Fragment fragment;
    private FragmentManager parentFragmentManager;
    private final ArrayList<eventHandler> eventList;
    DateTimeFormatter format_short_date = DateTimeFormatter.ofPattern("EEE dd MMM", Locale.ENGLISH);
    private AdView adViewHolder;
    /**
     * Adapter-wide field overwritten by each holder's constructor, so it refers to the layout of
     * the most recently created holder.
     */
    LinearLayout layoutTempCurrent;
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * One threshold source shared by every row.
     */
    specialEventConditions conditions;


    public CustomCardEventAdaptor(Activity activity, Fragment fragment, Context context, ArrayList<eventHandler> list) {
        // Sorts the caller's list in place, so the caller sees the new order too; eventHandler
        // must implement Comparable for this to compile.
        Collections.sort(list);
        this.activity = activity;
        this.fragment = fragment;
        // getParentFragmentManager throws IllegalStateException when the fragment is not attached,
        // so the adapter must be built from an attached fragment.
        this.parentFragmentManager = fragment.getParentFragmentManager();
        this.eventList = list;
        this.context = context;

        conditions = new specialEventConditions();
        conditions.setContext(this.context);

        Log.d("Card", "Started");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_eventrow, parent, false);
        Log.d("Card", "ViewHolder");
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        final eventHandler event = this.eventList.get(position);

        // A null entry returns at once, leaving whatever a recycled holder showed before.
        if (event == null) {
            return;
        }

        String eventName = event.getTag();
        holder.txt_eventName.setText(eventName);

        // ZoneId.of throws for an unknown zone id, so every event needs a valid time zone string.
        ZonedDateTime todayDate = Instant.now().atZone(ZoneId.of(event.getTimeZone()));

        //Format String into Local Datetime object for General Functions
        LocalDateTime localEventStartDate = LocalDateTime.parse(event.getFormatted_startDate() + " " + event.getStart_time(), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH));

        //To display active card appropriately on CardView
        String startDate = format_short_date.format(LocalDate.parse(event.getFormatted_startDate(), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH)));
        // Both dates are shortened to weekday, day and month abbreviation; equal results are
        // treated as a single-day event.
        String endDate = format_short_date.format(LocalDate.parse(event.getFormatted_endDate(), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH)));

        // Once the current time in the event's zone passes the start, the active start time
        // replaces the planned start; its text uses " - " between date and time and only its HH:mm
        // part is shown.
        if (startDate.equals(endDate)) {
            holder.txtDate.setText(startDate);
            if (todayDate.toLocalDateTime().isAfter(localEventStartDate)) {
                String activeStartTime = LocalDateTime.parse(event.getActive_start_time(), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH)).format(DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH));
                holder.txtTime.setText(activeStartTime + " to " + event.getEnd_time());
            } else {
                holder.txtTime.setText(event.getStart_time() + " to " + event.getEnd_time());
            }
        } else {
            // Multi-day events use both lines: the start date and time followed by "to" in
            // txtDate, the end date and time in txtTime.
            if (todayDate.toLocalDateTime().isAfter(localEventStartDate)) {
                String activeStartTime = LocalDateTime.parse(event.getActive_start_time(), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH)).format(DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH));
                holder.txtDate.setText(startDate + " " + activeStartTime + " to");
            } else {
                holder.txtDate.setText(startDate + " " + event.getStart_time() + " to");
            }
            holder.txtTime.setText(endDate + " " + event.getEnd_time());
        }

        // Only the first part returned by formatAddress is shown.
        String tmp = MainActivity.formatAddress(event.getLocation())[0];
        holder.txt_location.setText(tmp);
        // Inactive events hide the weather block with INVISIBLE, keeping its space in the layout,
        // show a placeholder image and overwrite txtTime with the planned times, replacing the
        // active start time and, for multi-day events, the end date set above.
        if (!event.isActive()) {

            holder.weatherElementLayout.setVisibility(View.INVISIBLE);
            holder.img_weather.setImageResource(R.mipmap.looking);
            holder.txtTime.setText(event.getStart_time() + " to " + event.getEnd_time());

        } else {

            holder.weatherElementLayout.setVisibility(View.VISIBLE);
            // Icon is a drawable resource id stored as text on the first weather entry.
            holder.img_weather.setImageResource(Integer.parseInt(event.getWeather(0, "Icon")));

            String minTemperature;
            String maxTemperature;

            // Only the units setting "C" shows the stored values directly; any other setting
            // converts them with convertCelsiusFarenheit before rounding.
            if (MainActivity.getUnits(context).equals("C")) {
                minTemperature = String.valueOf(Math.round(Double.parseDouble(event.getTemp_low())));
                maxTemperature = String.valueOf(Math.round(Double.parseDouble(event.getTemp_high())));
            } else {

                minTemperature = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(event.getTemp_low()))));
                maxTemperature = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(event.getTemp_high()))));
            }

            String minTemperatureText = minTemperature + "\u00B0";
            String maxTemperatureText = maxTemperature + "\u00B0";

            holder.txtTempLow.setText(minTemperatureText);
            holder.txtTempHigh.setText(maxTemperatureText);

            double rainProb = Double.parseDouble(event.getPrecipProb());
            double rainInt = Double.parseDouble(event.getPrecipInt());
            // Rounds the intensity to one decimal: 1.84 becomes 18.4, rounds to 18, then 1.8.
            rainInt = Math.round(rainInt * 10);
            rainInt = rainInt / 10;

            String rainProb2 = MainActivity.roundDouble(rainProb * 100) + "% ";
            // An amount of 0.1 or less after rounding is not shown.
            if (rainInt > 0.1) rainProb2 += "(" + rainInt + "mm)";

            holder.txt_RainProbability.setText(rainProb2);

            // The gust text comes from the parsed double, so a stored "12" reaches getWindAnalysis
            // as "12.0".
            double windValue = Double.parseDouble(event.getWindGusts());

            tmp = weatherHandler.getWindAnalysis(String.valueOf(windValue)) + " (" + event.getAvgWindDirectionText() + ")";

            holder.txt_WindGusts.setText(tmp);

            // Compares the rounded, displayed values after any unit conversion. The comparisons
            // are strict, so a value equal to a threshold is not highlighted. A recycled row first
            // gets the plain style back.
            for (TextView value : new TextView[]{holder.txtTempLow, holder.txtTempHigh, holder.txt_RainProbability, holder.txt_WindGusts}) {
                value.setTextColor(holder.plainColour);
                value.setTypeface(null, Typeface.NORMAL);
            }
            // Each temperature is checked against both limits, so a low above the high limit or a
            // high below the low limit is highlighted too; with a low limit of 0, a displayed low
            // of -1 turns bold.
            if (Double.parseDouble(minTemperature) < conditions.getAlertValue("Low Temp")) {
                holder.txtTempLow.setTextColor(this.context.getResources().getColor(R.color.alert));
                holder.txtTempLow.setTypeface(null, Typeface.BOLD);
            }
            if (Double.parseDouble(minTemperature) > conditions.getAlertValue("High Temp")) {
                holder.txtTempLow.setTextColor(this.context.getResources().getColor(R.color.alert));
                holder.txtTempLow.setTypeface(null, Typeface.BOLD);
            }
            if (Double.parseDouble(maxTemperature) < conditions.getAlertValue("Low Temp")) {
                holder.txtTempHigh.setTextColor(this.context.getResources().getColor(R.color.alert));
                holder.txtTempHigh.setTypeface(null, Typeface.BOLD);
            }
            if (Double.parseDouble(maxTemperature) > conditions.getAlertValue("High Temp")) {
                holder.txtTempHigh.setTextColor(this.context.getResources().getColor(R.color.alert));
                holder.txtTempHigh.setTypeface(null, Typeface.BOLD);
            }
            // The probability is compared as the stored fraction and the intensity after rounding;
            // either one highlights the rain text.
            if (rainProb > conditions.getAlertValue("Rain Probability")) {
                holder.txt_RainProbability.setTextColor(this.context.getResources().getColor(R.color.alert));
                holder.txt_RainProbability.setTypeface(null, Typeface.BOLD);
            }
            if (rainInt > conditions.getAlertValue("Rain")) {
                holder.txt_RainProbability.setTextColor(this.context.getResources().getColor(R.color.alert));
                holder.txt_RainProbability.setTypeface(null, Typeface.BOLD);
            }
            // Wind is compared as the raw parsed gust value, not the analysis text.
            if (windValue > conditions.getAlertValue("Wind")) {
                holder.txt_WindGusts.setTextColor(this.context.getResources().getColor(R.color.alert));
                holder.txt_WindGusts.setTypeface(null, Typeface.BOLD);
            }
        }

        // Listeners are set again on every bind, replacing those from the holder's previous row,
        // so each captures the current event and position.
        holder.btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v.getId() == R.id.btnMore) {
                    PopupMenu popup = new PopupMenu(activity, v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            LinkedHashMap<String, String> eventDetails;
                            switch (item.getItemId()) {

                                case R.id.delete_event:
                                    eventDetails = event.getEvent();
                                    Bundle bundle = new Bundle();
                                    // The event's own name is part of the analytics event name,
                                    // giving one analytics name per user event.
                                    mFirebaseAnalytics.logEvent("Event_Delete_" + eventDetails.get("Event"), bundle);
                                    CSVhandler ch = null;
                                    try {
                                        ch = new CSVhandler(activity.getApplicationContext());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Only events of Type "day" are removed from CSV storage,
                                    // other types only leave the list; a day event's notification
                                    // is cancelled too unless its Notification Interval is "-1".
                                    if (eventDetails.get("Type").equals("day")) {
                                        ch.deleteEvent(eventDetails.get("Event"));
                                        if (!eventDetails.get("Notification Interval").equals("-1")) {
                                            ch.removeDayNotification(eventDetails.get("Event"));
                                            // A fresh eventHandler built from the stored details
                                            // carries the id and notification settings that
                                            // removeDayNotification reads.
                                            removeDayNotification(new eventHandler(activity, context, eventDetails, ""));
                                        }

                                    }

                                    // Removal uses the bind-time position; setting this adapter
                                    // again on the listviewID RecyclerView rebinds every row, so
                                    // the positions captured by the listeners match the shortened
                                    // list.
                                    eventList.remove(position);
                                    RecyclerView rv = activity.findViewById(R.id.listviewID);
                                    rv.setAdapter(CustomCardEventAdaptor.this);


                                    return true;

                                case R.id.edit_event:
                                    eventDetails = event.getEvent();
                                    Intent intent = new Intent(activity, AddEditEventActivity.class);
                                    intent.putExtra("imw.eventweather", new eventHandler(activity, activity.getApplicationContext(), eventDetails, ""));
                                    // Starting through the fragment sends the result, with request
                                    // code 0, to the fragment rather than the activity; the event
                                    // is passed directly as the extra, while a row tap wraps it in
                                    // a Bundle under the same key.
                                    fragment.startActivityForResult(intent, 0);

                            }
                            return true;
                        }
                    });

                    // Menu items are inflated from the popup menu resource before the popup is
                    // shown.
                    popup.getMenuInflater()
                            .inflate(R.menu.listview_eventrow_popupmenu, popup.getMenu());

                    popup.show();
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!CheckConnection.checkConnection(context)) {
                    Toast.makeText(context, "Internet connection not available", Toast.LENGTH_LONG).show();
                    return;
                }

                // setContext runs before processEvent, and isActive and isExpired are read only
                // after processEvent has run on this handler.
                eventHandler h = eventList.get(position);
                h.setContext(context);

                h.processEvent();

                // An inactive or expired event stops here with a toast and opens nothing.
                if (!h.isActive() || h.isExpired()) {
                    Toast.makeText(context, "Weather forecast is not available", Toast.LENGTH_SHORT).show();
                } else {
                    // Delivering eventHandler to eventActivity
                    Intent intent = new Intent(activity, EventWeatherActivity.class);

                    Bundle b = new Bundle();

                    // The handler goes in a Bundle under "event", and the Bundle under
                    // "imw.eventweather", so EventWeatherActivity must unwrap both levels.
                    b.putSerializable("event", h);


                    intent.putExtra("imw.eventweather", b);

                    // Start the activity
                    activity.startActivity(intent);
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        return eventList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        LinearLayout weatherElementLayout;

        TextView txt_eventName;
        TextView txtDate;
        TextView txtTime;
        TextView txt_location;
        TextView txt_location_country;
        ImageView img_weather;
        TextView txt_Summary;
        TextView txtTempLow;
        TextView txtTempHigh;
        TextView txtTempCurrent;
        TextView txt_RainProbability;
        TextView txt_WindGusts;
        ImageView btnMore;
        /**
         * Text colours of the low temperature view as inflated, used to reset all four weather
         * values before alert styling.
         */
        ColorStateList plainColour;

        /**
         * Instantiating instance of views.
         * @param v Instance of current row's view
         */
        public MyViewHolder(final View v) {
            super(v);

            txt_eventName			= v.findViewById(R.id.txtCurrent);
            txtDate                 = v.findViewById(R.id.txtDate);
            txtTime                 = v.findViewById(R.id.txtTime);
            txt_location		    = v.findViewById(R.id.txtLocationEvent);
            txt_location_country    = v.findViewById(R.id.txtLocationCountryEvent);
            img_weather			    = v.findViewById(R.id.imgCurrentIcon);
            txtTempLow              = v.findViewById(R.id.txtTempLow);
            txtTempHigh             = v.findViewById(R.id.txtTempHigh);
            txtTempCurrent          = v.findViewById(R.id.txtTempCurrent);
            txt_RainProbability		= v.findViewById(R.id.txtRainProbability);
            txt_WindGusts			= v.findViewById(R.id.txtWind);
            btnMore                 = v.findViewById(R.id.btnMore);
            // Captured before any bind changes the colour, so it holds the layout's default style.
            plainColour             = txtTempLow.getTextColors();

            layoutTempCurrent		= v.findViewById(R.id.layout_tempCurrent);
            weatherElementLayout    = v.findViewById(R.id.layout_weatherElements);
        }
    }

    /**
     * Cancels the alarm for a day event by building a Notifications object from the handler's id,
     * period and interval and calling setAlarm(false); Integer.parseInt throws
     * NumberFormatException when the id is not a whole number.
     */
    public void removeDayNotification(eventHandler handler) {

        String id = handler.getId();
        String period = handler.getNotification_period();
        String interval = handler.getNotification_interval();

        Notifications notification = null;
        notification = new Notifications(handler, Integer.parseInt(id), period, interval, activity, context);

        notification.setAlarm(false);
    }
}
