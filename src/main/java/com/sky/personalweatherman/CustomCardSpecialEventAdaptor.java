/*
 * Binds a list of special events to RecyclerView cards. Each card shows the event's name, time
 * span and icon, and, when its forecast is active, low and high temperature, rain and wind, with
 * any value past an alert threshold drawn bold in the alert colour. The constructor sorts the
 * caller's list by start time and, for non-premium users, loads an interstitial ad that reloads
 * after each close. Each MyViewHolder construction writes its views and a fresh
 * specialEventConditions into adapter fields, which onBindViewHolder then fills for the row at the
 * given position. Pro events are masked for non-premium users, and tapping an active event opens
 * SpecialEventWeatherActivity with that event.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

public class CustomCardSpecialEventAdaptor extends RecyclerView.Adapter<CustomCardSpecialEventAdaptor.MyViewHolder> {

    /**
     * Key under which the clicked specialEvent is put into the Intent that starts
     * SpecialEventWeatherActivity.
     */
    public static final transient String EXTRA_MESSAGE = "imw.specialeventweather";
    /**
     * These view fields belong to the adapter rather than the holder: MyViewHolder's constructor
     * assigns them, and onBindViewHolder writes through them.
     */
    TextView txt_EventName;
    TextView txt_Summary;
    TextView txt_FromTime;
    TextView txt_ToTime;
    TextView txt_Rain;
    TextView txt_Wind;
    TextView txtTempLow;
    TextView txtTempHigh;
    ImageView img_event;
    LinearLayout layout_weather_elements;
    String event_name;
    specialEvent event;
    String tmp = "";
    /**
     * Source of alert thresholds and fallback icons; it is replaced with a new instance, given the
     * activity as context, every time a MyViewHolder is built.
     */
    specialEventConditions se;
    int advertCount = 0;
    int RandomCount = new Random().nextInt(2)+1;
    FirebaseAnalytics mFirebaseAnalytics;
    private final ArrayList<specialEvent> specialEventEntries;
    private final Activity context;
    /**
     * Uses day name, day and month only ("EEE dd MMM"), so the "Today"/"Tomorrow" checks compare
     * strings in this form and never the year.
     */
    DateTimeFormatter dtFormatter;

    DateTimeFormatter format_short_date = DateTimeFormatter.ofPattern("EEE dd/MM/YY", Locale.ENGLISH);
    private AdView adViewHolder;
    private InterstitialAd interstitialAd;

    public CustomCardSpecialEventAdaptor(Activity context, ArrayList<specialEvent> specialEventEntries) {
        this.context = context;
        this.specialEventEntries = specialEventEntries;
        // Changes the JVM-wide default locale to en-US, not just this adapter's, each time an
        // adapter is constructed.
        Locale.setDefault(new Locale("en", "US"));
        dtFormatter = DateTimeFormatter.ofPattern("EEE dd MMM", Locale.ENGLISH);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        for (int i = 0; i < specialEventEntries.size(); i++) {
            specialEvent event = specialEventEntries.get(i);
        }
        // Orders events by getldtFromTime ascending. A null event sorts before the other, and any
        // exception while comparing, such as a null start time, ranks o1 after o2.
        class StartTimeComparator implements Comparator<specialEvent> {
            @Override
            public int compare(specialEvent o1, specialEvent o2) {
                if (o1 == null) return -1;
                if (o2 == null) return 1;
                try{
                    if(o1.getldtFromTime().compareTo(o2.getldtFromTime()) < 0) return  -1;
                    return (o1.getldtFromTime().compareTo(o2.getldtFromTime()) > 0) ? 1 : 0;
                }catch(Exception NullPointerException) {
                    return 1;
                }
            }
        }
        // Sorts the list passed in, in place, so the caller's list and this adapter share the
        // start-time order from here on.
        Collections.sort(specialEventEntries, new StartTimeComparator());

        try{
            // Premium users never get an interstitial. A failure to build or load it is only
            // printed, so construction still completes.
            if (!MainActivity.checkIfPremiumVersion(context)) {
                if (context != null) {
                    interstitialAd = new InterstitialAd(context);
                    interstitialAd.setAdUnitId(context.getResources().getString(R.string.admob_interstitial_id));
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                    // Requests a fresh ad after each close, so that a loaded ad is on hand for the
                    // next display.
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            AdRequest adRequest = new AdRequest.Builder().build();
                            interstitialAd.loadAd(adRequest);
                        }
                    });
                } else {
                    throw new Exception("Context is null for interstitial");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Inflate the custom view
        View eventView = layoutInflater.inflate(R.layout.specialevent_row, parent,false);
        // Return a new holder instance
        return new MyViewHolder(eventView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        // Combined with getItemViewType returning the position, each row keeps its own holder and
        // is never reused for another position.
        holder.setIsRecyclable(false);
        event = specialEventEntries.get(position);
        event_name = specialEventEntries.get(position).getEvent_name();
        // Non-premium users see a placeholder for pro events: the weather block is hidden, the
        // generic cloud icon is shown, and a tap opens ActivityProPoster. The early return skips
        // all date, weather and normal click handling.
        if(specialEventConditions.isProEvent(event_name)&&!MainActivity.checkIfPremiumVersion(context)) {
            txt_EventName.setText("PRO Filter");
            txt_FromTime.setText("A premium weather filter goes here.");
            txt_ToTime.setText("Click here to unlock it now.");
            layout_weather_elements.setVisibility(View.GONE);
            img_event.setImageResource(R.mipmap.bluecloud);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ActivityProPoster.class);
                    context.startActivity(intent);
                }
            });
            return;
        }
        txt_EventName.setText(event_name);

        String startDateTime = event.getFromTime();
        String endDateTime = event.getToTime();
        // Event times arrive as, for example, "Mon 05/08/2024 14:30"; the four strings below split
        // each end into a day label ("EEE dd MMM") and a clock time ("HH:mm").
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm",Locale.ENGLISH);
        LocalDateTime startDateLocal = LocalDateTime.parse(startDateTime,inputFormatter);
        String formattedStartDateTime = startDateLocal.format(DateTimeFormatter.ofPattern("EEE dd MMM",Locale.ENGLISH));
        String formattedEndDateTime = LocalDateTime.parse(endDateTime,inputFormatter).format(DateTimeFormatter.ofPattern("EEE dd MMM",Locale.ENGLISH));
        String startDateTimetime = LocalDateTime.parse(startDateTime,inputFormatter).format(DateTimeFormatter.ofPattern("HH:mm",Locale.ENGLISH));
        String endDateTimeTime = LocalDateTime.parse(endDateTime,inputFormatter).format(DateTimeFormatter.ofPattern("HH:mm",Locale.ENGLISH));
        // If specialEvent.checkSameDayTime holds, the From line gets one day label and the To line
        // the time range. With equal start and end times, such as 14:30 and 14:30, the To line
        // reads "at 14:30"; otherwise it reads, for example, "09:00 to 17:00".
        if(specialEvent.checkSameDayTime(startDateTime,endDateTime)) {
            if(formattedStartDateTime.equals(LocalDate.now().format(dtFormatter))) {
                txt_FromTime.setText("Today");
            } else if(formattedStartDateTime.equals(LocalDate.now().plusDays(1).format(dtFormatter))) {
                txt_FromTime.setText("Tomorrow");
            } else {
                txt_FromTime.setText(formattedStartDateTime);
            }
            if(startDateTimetime.equals(endDateTimeTime)) {
                txt_ToTime.setText("at "+startDateTimetime);
            } else {
                txt_ToTime.setText(startDateTimetime + " to " + endDateTimeTime);
            }
        } else {
            // Events spanning days put a full label on each line, e.g. "Today 22:00 to" on the
            // From line and "Tomorrow 06:00" on the To line. Days that are neither today nor
            // tomorrow get "EEE dd MMM HH:mm".
            String startDate = formattedStartDateTime;
            if(startDate.equals(LocalDate.now().format(dtFormatter))) {
                startDate = "Today" + " " + startDateTimetime + " to";
            } else if(startDate.equals(LocalDate.now().plusDays(1).format(dtFormatter))) {
                startDate = "Tomorrow" + " " + startDateTimetime + " to";
            } else {
                startDate = LocalDateTime.parse(startDateTime, inputFormatter).format(DateTimeFormatter.ofPattern("EEE dd MMM HH:mm", Locale.ENGLISH)) + " to";
            }
            String endDate = formattedEndDateTime;
            if(endDate.equals(LocalDate.now().format(dtFormatter))) {
                endDate = "Today" + " " + endDateTimeTime;
            } else if(endDate.equals(LocalDate.now().plusDays(1).format(dtFormatter))) {
                endDate = "Tomorrow" + " " + endDateTimeTime;
            } else {
                endDate = LocalDateTime.parse(endDateTime, inputFormatter).format(DateTimeFormatter.ofPattern("EEE dd MMM HH:mm", Locale.ENGLISH));
            }
            txt_FromTime.setText(startDate);
            txt_ToTime.setText(endDate);

        }


        // A non-zero icon from the event wins. For day-name events, "Weekend" and "Tomorrow" the
        // zero icon is passed as is; any other name falls back to specialEventConditions' icon for
        // that name.
        if(event.getIcon()!=0) {
            img_event.setImageResource(event.getIcon());
        } else {
            if(event_name.equals("Monday")||event_name.equals("Tuesday")||event_name.equals("Wednesday")||event_name.equals("Thursday")
            ||event_name.equals("Friday")||event_name.equals("Saturday")||event_name.equals("Sunday")||event_name.equals("Weekend")
                    || event_name.equals("Tomorrow")) {
                img_event.setImageResource(event.getIcon());
                Log.d("position", String.valueOf(position));
            } else {
                img_event.setImageResource(se.getSpecialEventIcon(event_name));
            }
        }

        if(event.isActive()) {
            txt_Summary.setText(event.getDay_summary());
            // Temperatures
            String tempLow = "";
            String tempHigh = "";
            if(MainActivity.getUnits(context).equals("C")) {
                // Temperatures are rounded to whole degrees before display, e.g. "12.6" shows as
                // 13°. In Fahrenheit mode the Celsius strings are converted first, so the alert
                // checks below compare the displayed unit's whole numbers.
                tempLow = String.valueOf(Math.round(Double.parseDouble(event.getLow_temp())));
                tempHigh = String.valueOf(Math.round(Double.parseDouble(event.getHigh_temp())));
            } else {
                tempLow = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(event.getLow_temp()))));
                tempHigh = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(event.getHigh_temp()))));
            }

            String suffix = "\u00B0";
            txtTempLow.setText(tempLow+suffix);
            txtTempHigh.setText(tempHigh+suffix);

            // Rain
            double rainProb = Double.parseDouble(event.getRain_probability());
            // Rain probability is a fraction scaled to percent and formatted by
            // MainActivity.roundDouble. The alert check further down compares the unscaled
            // fraction.
            tmp = MainActivity.roundDouble(rainProb * 100.0) + "% ";
             // Intensity is rounded to one decimal, e.g. 0.46 becomes 0.5 and adds "(0.5mm)". A
             // rounded value of exactly 0.1 or less adds nothing, because the test is strictly
             // greater.
             double rainVal = Math.round(Double.parseDouble(event.getRain_intensity())*10.0)/10.0 ;
            if(rainVal > 0.1) {
                tmp += "(" + rainVal + "mm)";
            }
            txt_Rain.setText(tmp);

            // Wind
            double wind = Double.parseDouble(event.getWind());
            // The label combines weatherHandler's description of the raw wind string with the
            // event's direction text. The parsed number above is used only for the wind alert.
            String windText = weatherHandler.getWindAnalysis(event.getWind())+" ("+event.getWindDirectionAnalysis()+")";
            txt_Wind.setText(windText);

            // Each temperature is checked against both thresholds, so a low above the high
            // threshold, or a high below the low threshold, is also highlighted.
            if(Double.parseDouble(tempLow) < se.getAlertValue("Low Temp")) {
                txtTempLow.setTextColor(context.getResources().getColor(R.color.alert));
                txtTempLow.setTypeface(null, Typeface.BOLD);
            }
            if(Double.parseDouble(tempHigh) > se.getAlertValue("High Temp")) {
                txtTempHigh.setTextColor(context.getResources().getColor(R.color.alert));
                txtTempHigh.setTypeface(null, Typeface.BOLD);
            }
            if(Double.parseDouble(tempLow) > se.getAlertValue("High Temp")) {
                txtTempLow.setTextColor(context.getResources().getColor(R.color.alert));
                txtTempLow.setTypeface(null, Typeface.BOLD);
            }
            if(Double.parseDouble(tempHigh) < se.getAlertValue("Low Temp")) {
                txtTempHigh.setTextColor(context.getResources().getColor(R.color.alert));
                txtTempHigh.setTypeface(null, Typeface.BOLD);
            }
            if(rainProb > se.getAlertValue("Rain Probability")) {
                txt_Rain.setTextColor(context.getResources().getColor(R.color.alert));
                txt_Rain.setTypeface(null, Typeface.BOLD);
            }
            if(rainVal > se.getAlertValue("Rain")) {
                txt_Rain.setTextColor(context.getResources().getColor(R.color.alert));
                txt_Rain.setTypeface(null, Typeface.BOLD);
            }
            if(wind > se.getAlertValue("Wind")) {
                txt_Wind.setTextColor(context.getResources().getColor(R.color.alert));
                txt_Wind.setTypeface(null, Typeface.BOLD);
            }
        } else {
            // Without an active forecast the weather block is removed from the layout (GONE) and
            // only the summary text remains.
            layout_weather_elements.setVisibility(View.GONE);
            txt_Summary.setText("The weather for this date is not yet available");
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (!CheckConnection.checkConnection(context)) {
                        Toast.makeText(context, "Internet connection not available", Toast.LENGTH_LONG).show();
                    } else {
                        Bundle params = new Bundle();
                        mFirebaseAnalytics.logEvent("Filters_EventHourlyClick", params);
                        if (!MainActivity.checkIfPremiumVersion(context))
                            loadInterstitialAdvert();

                        // Looks the event up again by the position captured at bind time rather
                        // than reading the shared event field, which later binds overwrite.
                        specialEvent event = specialEventEntries.get(position);
                        if (event.isActive()) {

                            Intent intent = new Intent(context, SpecialEventWeatherActivity.class);
                            // This putExtra call only compiles if specialEvent is Serializable or
                            // Parcelable; the receiving activity reads it back under
                            // EXTRA_MESSAGE.
                            intent.putExtra(EXTRA_MESSAGE, event);
                            context.startActivity(intent);
                        } else Log.i("Sky", event.getEvent_name() + " is not active");
                    }
                }catch(Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        return specialEventEntries.size();
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so RecyclerView calls
        // onCreateViewHolder for each position rather than sharing holders between positions.
        return position;
    }

    public void loadInterstitialAdvert(){
    }

    /** View Holder Class **/
    class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Besides looking up the row's views, the constructor points the adapter-wide view fields
         * and se at this holder, and onBindViewHolder relies on that when it fills in the row.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
            se = new specialEventConditions();
            se.setContext(context);
            txt_EventName = itemView.findViewById(R.id.txtCurrent);
            txt_FromTime = itemView.findViewById(R.id.txtDate);
            txt_ToTime = itemView.findViewById(R.id.txtToTime);
            txt_Summary = itemView.findViewById(R.id.txtSummary);
            txtTempLow = itemView.findViewById(R.id.txtTempLow);
            txtTempHigh = itemView.findViewById(R.id.txtTempHigh);
            txt_Rain = itemView.findViewById(R.id.txtRainProbability);
            txt_Wind = itemView.findViewById(R.id.txtWind);
            img_event = itemView.findViewById(R.id.imgCurrentIcon);
            layout_weather_elements = itemView.findViewById(R.id.layout_weatherElements);


        }
    }
}
