/*
 * Shows forecast days as selectable cards, each built from a string map holding the date, rain
 * chance and amount, high and low temperature and an icon resource id. Binding colours rain and
 * temperature text with the alert colour when values pass thresholds from the
 * specialEventConditions in the shared conditions field. clickPosition tracks the one selected
 * row: tapping another row moves the selection and redraws every row, while tapping the selected
 * row asks the hosting SpecialEventActivitiesFragmentNew for that day's hourly special event and
 * opens SpecialEventWeatherActivity if it is active. Every tap needs a network connection, then
 * passes the day's date to the fragment.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class CustomCardDayElementAdaptor extends RecyclerView.Adapter<CustomCardDayElementAdaptor.MyViewHolder> {

    /**
     * Intent extra key under which the chosen special event is handed to
     * SpecialEventWeatherActivity.
     */
    public static final transient String	EXTRA_MESSAGE = "imw.specialeventweather";
    private final Activity context;
    private ArrayList<LinkedHashMap<String, String>> dayElementList;
    private Fragment fragment;
    /**
     * Index of the selected row; it starts at 0, so the first day is outlined before any tap.
     */
    private int clickPosition = 0;
    DateTimeFormatter format_short_date = DateTimeFormatter.ofPattern("EEE dd/MM/YY", Locale.ENGLISH);
    private AdView adViewHolder;
    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Map of the row most recently bound; it is overwritten on every bind, and the Icon lookup for
     * rows other than the first reads it.
     */
    LinkedHashMap<String, String> element;
    String tmp = "";
    /**
     * Replaced by every new view holder, so binding relies on a holder having been created first,
     * which onCreateViewHolder does before any bind.
     */
    specialEventConditions conditions;


    public CustomCardDayElementAdaptor(Activity context, Fragment fragment, final ArrayList<LinkedHashMap<String, String>> list) {
        this.context = context;
        this.fragment = fragment;
        this.dayElementList = list;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
        // Sets the default locale of the whole process, not just this adapter, to US English.
        Locale.setDefault(new Locale("en", "US"));
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dayelement_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        holder.setIsRecyclable(true);

        element = this.dayElementList.get(position);
        // Every Date value must match this pattern, a weekday abbreviation followed by
        // day/month/four-digit year; anything else makes LocalDate.parse throw
        // DateTimeParseException and the bind fails.
        DateTimeFormatter format = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);

        String date = element.get("Date");

        // The probability is stored as a fraction, since it is multiplied by 100 for display, and
        // the alert threshold is compared against that fraction.
        double rainValue = Double.parseDouble(this.dayElementList.get(position).get("Precipitation Probability"));
        if (rainValue > conditions.getAlertValue("Rain Probability")) {
            holder.txtPrecip.setTextColor(this.context.getResources().getColor(R.color.alert));
        } else {
            holder.txtPrecip.setTextColor(this.context.getResources().getColor(R.color.quantum_grey800));
        }
        double rainInt = Double.parseDouble(this.dayElementList.get(position).get("Precipitation Intensity"));
        // Rounds to one decimal place: 2.46 becomes 24.6, rounds to 25, then 2.5.
        rainInt = Math.round(rainInt * 10);
        rainInt = rainInt/ 10;
        // This if/else sets the colour again, so it keeps the alert colour for either test.
        if (rainInt > conditions.getAlertValue("Rain") || rainValue > conditions.getAlertValue("Rain Probability")) {
            holder.txtPrecip.setTextColor(this.context.getResources().getColor(R.color.alert));
        } else {
            holder.txtPrecip.setTextColor(this.context.getResources().getColor(R.color.quantum_grey800));
        }

        tmp = MainActivity.roundDouble(rainValue * 100) + "% ";
        // The amount is only shown above 0.1 after rounding, so 0.14 (rounded to 0.1) shows no
        // amount while 0.16 shows "(0.2mm)".
        if (rainInt > 0.1) tmp += "(" + rainInt + "mm)";

        holder.txtPrecip.setText(tmp);

        Double tempHigh = Double.parseDouble(this.dayElementList.get(position).get("Temperature High"));
        Double tempLow = Double.parseDouble(this.dayElementList.get(position).get("Temperature Low"));
        boolean alertFlag = false;

        // Unlike the rain checks these comparisons are inclusive, and they use the raw values
        // before any rounding or unit conversion.
        if (tempHigh >= conditions.getAlertValue("High Temp")) {
            alertFlag = true;
        } else if (tempLow <= conditions.getAlertValue("Low Temp")) {
            alertFlag = true;
        }

        if (alertFlag) {
            holder.txtDayTemp.setTextColor(this.context.getResources().getColor(R.color.alert));
        } else {
            holder.txtDayTemp.setTextColor(this.context.getResources().getColor(R.color.black));
        }
        // The temperatures are rounded to whole numbers here, so a non-"C" display converts the
        // already rounded value, e.g. 21.6 becomes 22 before conversion; the second rounding in
        // the "C" branch leaves the value unchanged.
        String maxTemp = String.valueOf(Math.round(Double.parseDouble(this.dayElementList.get(position).get("Temperature High"))));
        String minTemp = String.valueOf(Math.round(Double.parseDouble(this.dayElementList.get(position).get("Temperature Low"))));
        String minTemperature;
        String maxTemperature;
        if (MainActivity.getUnits(context).equals("C")) {
            minTemperature = String.valueOf(Math.round(Double.parseDouble(minTemp)));
            maxTemperature = String.valueOf(Math.round(Double.parseDouble(maxTemp)));
        } else {
            minTemperature = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(minTemp))));
            maxTemperature = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(maxTemp))));
        }
        // Renders low first, then high, e.g. "12° / 22°".
        tmp = minTemperature + "" + "\u00B0 / " + maxTemperature + "\u00B0";
        holder.txtDayTemp.setText(tmp);


        // Both branches read the same map for the first row, since element was taken from this
        // position.
        if (position == 0) {
            LocalDate parsedDate = LocalDate.parse(this.dayElementList.get(0).get("Date"), format);
            String dayName = parsedDate.format(DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH));
            holder.txtDay.setText(dayName);
            // Icon holds a drawable resource id as a decimal string; Integer.parseInt throws
            // NumberFormatException on anything else.
            holder.imgDayIcon.setImageResource(Integer.parseInt(this.dayElementList.get(0).get("Icon")));
        } else {
            LocalDate parsedDate = LocalDate.parse(date, format);
            String dayName = parsedDate.format(DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH));
            holder.txtDay.setText(dayName);
            holder.imgDayIcon.setImageResource(Integer.parseInt(this.element.get("Icon")));
        }

        // Runs on every rebind of the selected row, so the analytics event fires again each time.
        // It never fires for the first row. Any other row loses the outline.
        if (position == clickPosition) {
            holder.layoutCardView.setStrokeColor(this.context.getResources().getColor(R.color.lightgrey));
            holder.layoutCardView.setStrokeWidth(5);

            Bundle bundle = new Bundle();
            if (position > 0) mFirebaseAnalytics.logEvent("WeeklyDayClick", bundle);
        } else {
            holder.layoutCardView.setStrokeWidth(0);
        }

        // The listener keeps the position from bind time; the notifyDataSetChanged after a
        // selection change rebinds every row, so the captured positions stay current.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a connection the tap changes nothing, neither the selection nor the
                // fragment.
                if (!CheckConnection.checkConnection(context)) {
                    Toast.makeText(context, "Internet connection not available", Toast.LENGTH_LONG).show();
                    return;
                }

                Bundle bundle = new Bundle();

                mFirebaseAnalytics.logEvent("WeeklyDayHourlyClick", bundle);
                LinkedHashMap<String, String> dayElement = null;
                dayElement = dayElementList.get(position);
                ((SpecialEventActivitiesFragmentNew) fragment).getDayWeatherElements(dayElement.get("Date"));

                ((SpecialEventActivitiesFragmentNew) fragment).setSelectedItemText(dayElement.get("Date"));
                ((SpecialEventActivitiesFragmentNew) fragment).processSpecialEvent("");

                // Only a second tap on the already selected row goes on to the hourly view; it
                // first calls loadInterstitialAdvert with false.
                if (clickPosition == position) {
                    ((SpecialEventActivitiesFragmentNew) fragment).loadInterstitialAdvert(false);
                    for (int h = 0; h < dayElementList.size(); h++) {

                        LinkedHashMap<String, String> ele = dayElementList.get(h);
                        // Matches the tapped row's Date. Only the first match whose event is
                        // active is opened, then the method returns.
                        if (ele.get("Date").contains(dayElement.get("Date"))) {
                            LocalDate parsedDate = LocalDate.parse(ele.get("Date"), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH));
                            String dayName;
                            // Redirect to hourly weather elements
                            dayName = parsedDate.format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH));

                            // The special event is looked up by the date text in the same pattern;
                            // SpecialEventWeatherActivity receives it under EXTRA_MESSAGE only
                            // when it is active.
                            specialEvent sev = ((SpecialEventActivitiesFragmentNew) fragment).getDayElementHourlySpecialEvent(dayName);


                            if (sev.isActive()) {
                                Log.i("Sky", "Opening " + dayName);
                                Intent intent = new Intent(context, SpecialEventWeatherActivity.class);
                                intent.putExtra(EXTRA_MESSAGE, sev);
                                context.startActivity(intent);
                                return;
                            }
                        }

                    }

                } else {
                    // A tap on another row only moves the selection; the full redraw clears the
                    // old outline, draws the new one and logs WeeklyDayClick when that row is
                    // rebound.
                    clickPosition = position;
                    notifyDataSetChanged();
                }

            }
        });

    }



    @Override
    public int getItemCount() {
        // A null list returns no rows and restarts the app through its launch intent with
        // CLEAR_TOP and CLEAR_TASK, which removes the activities of the current task; the thrown
        // and caught exception only serves to print a stack trace.
        if (dayElementList == null) {
            // The list was lost, so the app is relaunched
            try {
                throw new Exception("Sky has been restarted");
            } catch (Exception e) {
                e.printStackTrace();
                Intent i = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
            }
            return 0;
        }
        return dayElementList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id only identifies an item while the list order stays the
        // same.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the view type gives each row its own type, so holders are never
        // reused between positions and each position gets its own holder and its own
        // specialEventConditions.
        return position;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        String sDate;
        TextView txtDay, txtPrecip;
        ImageView imgDayIcon;
        RelativeLayout layoutHolder;
        TextView txtDayTemp;
        TextView txtDayText;
        MaterialCardView layoutCardView;

        public MyViewHolder(final View v) {
            super(v);

            conditions = new specialEventConditions();
            conditions.setContext(context);

            layoutHolder = (RelativeLayout) v.findViewById(R.id.layoutInnerDayElement);
            layoutCardView = (MaterialCardView) v.findViewById(R.id.layoutDayElement);
            txtDay = (TextView) v.findViewById(R.id.dayelement_text);
            // Alias of txtDay.
            txtDayText = txtDay;
            txtPrecip = (TextView) v.findViewById(R.id.txtPrecip);
            txtDayTemp = (TextView) v.findViewById(R.id.txtDayTemp);
            imgDayIcon = (ImageView) v.findViewById(R.id.imgDayElement);

        }
    }
}
