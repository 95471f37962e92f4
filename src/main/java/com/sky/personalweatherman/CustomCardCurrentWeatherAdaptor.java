/*
 * Binds a list of eventHandler entries to weather cards in a RecyclerView. onCreateViewHolder
 * inflates the card layout, and MyViewHolder caches its views. onBindViewHolder fills one card
 * from its event: the location from the shared current address, the icon, summary and temperature
 * for the "Now" or "Tomorrow" tag, and low and high temperatures converted to the chosen units and
 * coloured against alert limits from specialEventConditions. Tapping an active card checks the
 * network, processes the event and opens EventWeatherActivity with it. Missing event data makes
 * the hosting MainActivity restart the app.
 */
package com.sky.personalweatherman;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

public class CustomCardCurrentWeatherAdaptor extends RecyclerView.Adapter<CustomCardCurrentWeatherAdaptor.MyViewHolder> {

    private Fragment fragment;
    private Activity activity;
    private Context context;
    /**
     * The caller owns this list; the adapter only reads it by position, so the caller must notify
     * the adapter after changing it.
     */
    private final ArrayList<eventHandler>eventList;
    /**
     * Source of the High Temp and Low Temp alert limits used to colour the temperatures.
     */
    specialEventConditions specialEvents;

    public CustomCardCurrentWeatherAdaptor(Activity activity, Fragment fragment, Context context, ArrayList<eventHandler> mEventList) {

        this.activity = activity;
        this.fragment = fragment;
        this.context = context;
        this.eventList = mEventList;
        //Special event reference
        specialEvents = new specialEventConditions();
        specialEvents.setContext(context);
        // Sets the default locale for the whole process, not just this adapter, so later
        // default-locale formatting and parsing use US conventions.
        Locale locale = new Locale("en", "US");
        Locale.setDefault(locale);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_currenteventrow_new, parent, false);
        return new MyViewHolder(v);
    }

    /**
     * Cards are recycled, so the branches below set visibility, colour and the click listener on
     * each bind rather than relying on what an earlier bind left.
     */
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") final int myPos) {
        final eventHandler currentEventHandler = eventList.get(myPos);
        // A null entry stops the bind and restarts the app instead of showing an empty card.
        if (currentEventHandler == null) {
            ((MainActivity) activity).restartApp();
            return;
        }
        final String tag = currentEventHandler.getTag();
        holder.txt_eventName.setText(tag);

        //Format location name
        try {
            // Throwing here sends a missing shared address into the same restart as a formatting
            // failure; after the catch the bind goes on with the rest of the card.
            if (currentLocation.address == null) throw new Exception("current location null, restarting");
            String[] address = MainActivity.formatAddress(currentLocation.address);
            holder.txt_location.setText(address[0]);
            holder.txt_location_country.setText(address[1]);
        } catch (Exception e) {
            ((MainActivity) activity).restartApp();
        }
        // Inactive events hide the weather details and show the placeholder icon, and a tap
        // opens nothing.
        if (!currentEventHandler.isActive()) {
            holder.linearLayout.setVisibility(View.INVISIBLE);
            holder.img_weather.setImageResource(R.mipmap.looking);
            holder.itemView.setOnClickListener(null);
        } else{
            holder.linearLayout.setVisibility(View.VISIBLE);
            //Check if icon exists
            int currentHourIcon = currentEventHandler.getCurrentHourIcon();

            // An hourly icon value of 0 means there is no hourly icon, so the day icon is used
            // instead.
            if (tag.equals("Now")) {
                //Current icon
                if (currentHourIcon != 0) {
                    holder.img_weather.setImageResource(currentEventHandler.getCurrentHourIcon());
                } else{
                    holder.img_weather.setImageResource(currentEventHandler.getDayIcon());
                }
                // The summary and temperature come from the first hourly entry, so a null hourly
                // list restarts the app before they are read.
                if (currentEventHandler.getHourlyWeather() == null) {
                    ((MainActivity) activity).restartApp();
                    return;
                }
                holder.txtSummary.setText(currentEventHandler.getHourlyWeather().get(0).get("Summary"));
                if (MainActivity.getUnits(context).equals("C")) {
                    // Temperatures are stored as Celsius text and rounded for display, e.g. "21.6"
                    // shows as 22; for other units the text is converted first.
                    String currentTemp = String.valueOf(Math.round(Double.parseDouble(currentEventHandler.getHourlyWeather().get(0).get("Temperature"))));
                    holder.txtCurrentTemp.setText(currentTemp);
                } else {
                    String currentTemp = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(currentEventHandler.getHourlyWeather().get(0).get("Temperature")))));
                    holder.txtCurrentTemp.setText(currentTemp);
                }
            }
            // Tomorrow shows the day icon and summary and uses the day's high as its headline
            // temperature; other tags fill only the low and high below.
            if (tag.equals("Tomorrow")){
                //Tomorrow icon
                holder.img_weather.setImageResource(currentEventHandler.getDayIcon());
                holder.txtSummary.setText(currentEventHandler.getDay_summary());
                if (MainActivity.getUnits(context).equals("C")) {
                    String currentTemp = String.valueOf(Math.round(Double.parseDouble(currentEventHandler.getTemp_high())));
                    holder.txtCurrentTemp.setText(currentTemp);
                } else {
                    String currentTemp = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(currentEventHandler.getTemp_high()))));
                    holder.txtCurrentTemp.setText(currentTemp);
                }
            }

            String temp_low, temp_high;
            if (MainActivity.getUnits(context).equals("C")){
                temp_low = String.valueOf(Math.round(Double.parseDouble(currentEventHandler.getTemp_low())));
                temp_high = String.valueOf(Math.round(Double.parseDouble(currentEventHandler.getTemp_high())));
            }
            else{
                temp_low = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(currentEventHandler.getTemp_low()))));
                temp_high = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(currentEventHandler.getTemp_high()))));
            }

            // The rounded values are whole numbers in text, e.g. "-3", so they parse back to ints
            // for the alert checks before the degree sign is added.
            int temp_low_int = Integer.parseInt(temp_low);
            int temp_high_int = Integer.parseInt(temp_high);
            temp_low = temp_low + "°";
            temp_high = temp_high + "°";
            holder.txtTempLow.setText(temp_low);
            holder.txtTempHigh.setText(temp_high);

            // The probability is a fraction, so it is scaled by 100, e.g. 0.35 to about 35, and
            // rounded by MainActivity.roundDouble.
            String precipProb = MainActivity.roundDouble(Double.parseDouble(currentEventHandler.getPrecipProb()) * 100) + "% ";
            // Rounds the intensity to one decimal place: 1.26 times 10 is 12.6, which rounds to
            // 13, and 13 divided by 10 gives 1.3.
            double precipInt = Math.round(Double.parseDouble(currentEventHandler.getPrecipInt()) * 10) / 10.0d;
            String windBft = weatherHandler.getWindAnalysis(String.valueOf(Double.parseDouble(currentEventHandler.getWindGusts())));
            String windDirection = currentEventHandler.getCurrentWindDirection();

            // A low above the High Temp limit or below the Low Temp limit gets the alert colour.
            // With limits 0 and 30, a low of -2 is flagged and 12 is not. The check uses the value
            // in the displayed units.
            if (temp_low_int > specialEvents.getAlertValue("High Temp") || temp_low_int < specialEvents.getAlertValue("Low Temp")) {
                holder.txtTempLow.setTextColor(context.getResources().getColor(R.color.alert));
                holder.txtTempLow.setTypeface(null, Typeface.BOLD);
            } else {
                // Resetting the colour matters because a recycled card may still carry the alert
                // colour from an earlier bind.
                holder.txtTempLow.setTextColor(context.getResources().getColor(R.color.black));
                holder.txtTempLow.setTypeface(null, Typeface.BOLD);
            }
            // Same check for the high, whose normal colour is grey rather than black.
            if (temp_high_int < specialEvents.getAlertValue("Low Temp") || temp_high_int > specialEvents.getAlertValue("High Temp")) {
                holder.txtTempHigh.setTextColor(context.getResources().getColor(R.color.alert));
                holder.txtTempHigh.setTypeface(null, Typeface.BOLD);
            } else {
                holder.txtTempHigh.setTextColor(context.getResources().getColor(R.color.quantum_grey900));
                holder.txtTempHigh.setTypeface(null, Typeface.BOLD);
            }


            // The listener is set again on every bind and opens the event this card shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Without a network the tap only shows a toast, so nothing is processed or
                    // opened.
                    if (!CheckConnection.checkConnection(context)){
                        Toast.makeText(context, "Internet connection not available", Toast.LENGTH_LONG).show();
                        return;
                    }
                    //Send EventHandler to Weather Activity
                    eventHandler clickedEventHandler = currentEventHandler;
                    // clickedEventHandler is the same object as the list entry, so processEvent
                    // changes the entry this card was bound from before it is serialized.
                    clickedEventHandler.processEvent();

                    Intent myEventIntent = new Intent(activity, EventWeatherActivity.class);

                    Bundle bundle = new Bundle();
                    // The receiving activity must read the bundle under the extra key
                    // "imw.eventweather" and the event under "event".
                    bundle.putSerializable("event", clickedEventHandler);
                    myEventIntent.putExtra("imw.eventweather",bundle);
                    activity.startActivity(myEventIntent);
                }
            });
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public int getItemCount() {
        // There is one card per list entry, null entries included; binding a null entry restarts
        // the app.
        return eventList.size();
    }

    /**
     * The holder keeps its own card's views, so each bind fills the card it is given.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView txt_eventName;
        TextView txt_location;
        TextView txt_location_country;
        TextView txtTempLow;
        TextView txtTempHigh;
        TextView txtTempCurrent;
        TextView txt_RainProbability;
        TextView txt_WindGusts;
        TextView txtSummary;
        TextView txtDate;
        TextView txtCurrentTemp;
        ImageView img_weather;
        ImageView btnMore;
        TextView txtTime;
        LinearLayout linearLayout;
        LinearLayout layoutTempCurrent;

        /**
         * Each view is looked up once here, so later binds reuse these references without
         * searching the layout again.
         */
        MyViewHolder(View view) {
            super(view);
            txt_eventName = (TextView) view.findViewById(R.id.txtCurrent);
            txt_location = (TextView) view.findViewById(R.id.txtLocationEvent);
            txt_location_country = (TextView) view.findViewById(R.id.txtLocationCountryEvent);
            img_weather = (ImageView) view.findViewById(R.id.imgCurrentIcon);
            txtTempLow = (TextView) view.findViewById(R.id.txtTempLow);
            txtTempHigh = (TextView)view.findViewById(R.id.txtTempHigh);
            txtTempCurrent = view.findViewById(R.id.txtTempCurrent);
            txt_RainProbability = (TextView) view.findViewById(R.id.txtRainProbability);
            txt_WindGusts = (TextView) view.findViewById(R.id.txtWind);
            txtSummary = (TextView) view.findViewById(R.id.txtCurrentDaySummary);
            txtCurrentTemp = (TextView) view.findViewById(R.id.txtCurrentTemp);
            btnMore = (ImageView) view.findViewById(R.id.btnMore);
            linearLayout = view.findViewById(R.id.layout_weatherElements);
            layoutTempCurrent = view.findViewById(R.id.layout_tempCurrent);


        }
    }

    //Method to remove a Notification for a place before saving
    public void removeDayNotification(eventHandler eventEntry){
        //Create NotificationScheduler object to remove pending intents
        String eventId = eventEntry.getId();
        String period = eventEntry.getNotification_period();
        String interval = eventEntry.getNotification_interval();
        // The event id must be decimal text, e.g. "12" gives 12; anything else throws
        // NumberFormatException to the caller.
        int id = Integer.parseInt(eventId);
        Notifications notifyHandler = new Notifications(eventEntry, id, period, interval, activity, context);
        notifyHandler.setAlarm(false);
    }
}
