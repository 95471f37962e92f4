/*
 * Turns a list of hourly forecast maps into RecyclerView rows that show the hour, a rounded
 * temperature and an icon. Each map is read by the keys "Date" (pattern "EEE dd/MM/yyyy - HH:mm"),
 * "Temperature" (Celsius, as text) and "Icon" (a resource id, as text). When the device is online,
 * tapping a row logs an analytics event and asks the host fragment to load an interstitial ad. It
 * then asks the fragment for that day's special event and opens SpecialEventWeatherActivity only
 * if the event is active. The fragment passed in is cast to SpecialEventActivitiesFragmentNew on
 * every tap.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class CustomCardHourElementAdaptor extends RecyclerView.Adapter<CustomCardHourElementAdaptor.MyViewHolder> {

    private final Activity context;
    /**
     * Held by reference: getItemCount and the click handler read this list when they run, not when
     * the adapter was built.
     */
    private ArrayList<LinkedHashMap<String, String>> hourElementList;
    /**
     * Intent extra key under which the clicked day's specialEvent is handed to
     * SpecialEventWeatherActivity.
     */
    public static final transient String EXTRA_MESSAGE = "imw.specialeventweather";
    /**
     * Shared adapter field that each bind overwrites with the map of the row being bound.
     */
    LinkedHashMap<String, String> element;
    private int clickPosition = 0;
    specialEventConditions se;
    private Fragment fragment;
    private AdView adViewHolder;
    String tmp = "";
    DateTimeFormatter format_short_date = DateTimeFormatter.ofPattern("EEE dd/MM/YY", Locale.ENGLISH);


    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Besides storing its arguments, the constructor changes the process-wide default locale to
     * en-US, which affects every later locale-dependent call in the app.
     */
    public CustomCardHourElementAdaptor(Activity context, Fragment fragment, ArrayList<LinkedHashMap<String, String>> hourElementList) {
        this.context = context;
        this.fragment = fragment;
        this.hourElementList = hourElementList;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Locale locale = new Locale("en", "US");
        Locale.setDefault(locale);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hourelement_row, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }



    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.setIsRecyclable(true);
        String temp = "";
        String text;

        element = hourElementList.get(position);
        // The stored "Date" must match this pattern exactly or parse throws
        // DateTimeParseException; only the HH:mm part is shown, so a stored time of 14:00 displays
        // as "14:00".
        DateTimeFormatter format_full_date = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH);
        DateTimeFormatter format_short_time = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);


        // Position 0 reads list index 0 directly, which is the same map already held in element,
        // so both branches produce the same row.
        if (position==0){
            LocalDateTime localDate = LocalDateTime.parse(hourElementList.get(0).get("Date"), format_full_date);
            text = localDate.format(format_short_time);
            holder.txtTime.setText(text);
            temp = element.get("Temperature");
            // The "Icon" text is parsed as an int resource id; text that is not a number throws
            // NumberFormatException.
            holder.imgHourIcon.setImageResource(Integer.parseInt(hourElementList.get(0).get("Icon")));
        }else{
            LocalDateTime localDate = LocalDateTime.parse(element.get("Date"), format_full_date);
            text = localDate.format(format_short_time);
            holder.txtTime.setText(text);
            temp = element.get("Temperature");
            holder.imgHourIcon.setImageResource(Integer.parseInt(element.get("Icon")));
        }

        // Temperatures are stored in Celsius; convert when another unit is selected
        if (MainActivity.getUnits(context).equals("C")) {
            // Math.round rounds halves up, so 21.5 shows as 22 and -0.5 shows as 0.
            text = String.valueOf(Math.round(Double.parseDouble(temp)));
        } else {
            // Any unit setting other than "C" converts from Celsius first, then rounds the
            // converted value.
            text = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(temp))));
        }
        holder.txtTemp.setText(text);
        // The listener captures position as it was at bind time, and a new listener replaces the
        // old one on every bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckConnection.checkConnection(context)) {
                    String dateTime;
                    Bundle bundle = new Bundle();
                    mFirebaseAnalytics.logEvent("HourlyClick",  bundle);

                    ((SpecialEventActivitiesFragmentNew)fragment).loadInterstitialAdvert(false);

                    DateTimeFormatter format_full_date = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH);
                    DateTimeFormatter outputFormat = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);

                    // Parsing with the full pattern into a LocalDate drops the time, then the date
                    // is reformatted as "EEE dd/MM/yyyy", the day key passed to
                    // getDayElementHourlySpecialEvent.
                    LocalDate localDate = LocalDate.parse(hourElementList.get(position).get("Date"), format_full_date);
                    dateTime = localDate.format(outputFormat);
                    specialEvent s = ((SpecialEventActivitiesFragmentNew) fragment).getDayElementHourlySpecialEvent(dateTime);

                    // If the day's event is inactive, the tap only logs analytics and triggers the
                    // ad load.
                    if (s.isActive()) {
                        Intent myIntent = new Intent(context, SpecialEventWeatherActivity.class);
                        myIntent.putExtra(EXTRA_MESSAGE, s);
                        // The scroll position is passed as text, not as an int extra.
                        myIntent.putExtra("sky_scrollposition", String.valueOf(position));
                        context.startActivity(myIntent);

                    }
                } else {
                    Toast.makeText(context, "Internet connection not available", Toast.LENGTH_LONG).show();
                }
            }
        });

    }
    @Override
    public int getItemCount() {
        return hourElementList.size();
    }

    @Override
    public long getItemId(int position) {
        // Using the position as the id means ids follow list order rather than row content.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView never reuses a holder from one
        // position for another.
        return position;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        String sDate;

        TextView txtHourText;
        private TextView txtTemp, txtTime;
        ImageView imgHourIcon;

        /**
         * Each new holder finds its own views; it also points the adapter-level se at a new
         * instance.
         */
        MyViewHolder(View view) {
            super(view);
            se = new specialEventConditions();
            se.setContext(context);

            txtTemp = (TextView) view.findViewById(R.id.hourelement_text);
            txtTime = (TextView) view.findViewById(R.id.txtTime);
            imgHourIcon = (ImageView) view.findViewById(R.id.imgHourElement);

        }
    }
}
