/*
 * Builds one list row per special event, showing its name, its date and time span, an icon, and
 * either a "not available" notice or the forecast figures. The adapter holds the same list it
 * hands to ArrayAdapter, and getView reads the entry at the requested position from it. Times
 * arrive as strings and are reformatted, temperatures are shown in the unit returned by
 * MainActivity.getUnits, and alert thresholds come from a specialEventConditions instance that
 * each row creates for itself.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SpecialEventAdaptor extends ArrayAdapter {
    private final Activity context;
    private DecimalFormat df=new DecimalFormat("0.00");
    /**
     * Same list passed to super, so the adapter's row count and the position lookups in getView
     * refer to one set of entries.
     */
    private final ArrayList<specialEvent>specialEventEntries ;
    public SpecialEventAdaptor(Activity context, ArrayList<specialEvent> specialEventEntries){
        super(context,R.layout.specialevent_row, specialEventEntries);
        this.context=context;

        this.specialEventEntries=specialEventEntries;

    }
    @Override
    public View getView(int position, View view, ViewGroup parent){
        LayoutInflater inflater=this.context.getLayoutInflater();
        // A new row is inflated on each call, and with no parent it is not attached here.
        View rowView=inflater.inflate(R.layout.specialevent_row,null,false);
        // Created per row and given the activity before any icon or threshold lookups below.
        specialEventConditions specialEventConditions = new specialEventConditions();
        specialEventConditions.setContext(context);

        specialEvent itemValue=specialEventEntries.get(position);


        // Get component id
        TextView txtCurrentEvent =  rowView.findViewById(R.id.txtCurrent);
        TextView txtCurrentDay = rowView.findViewById(R.id.txtDate);
        TextView txtCurrentTime =  rowView.findViewById(R.id.txtToTime);
        TextView txtCurrentSummary =  rowView.findViewById(R.id.txtSummary);
        TextView txtCurrentTempLow =  rowView.findViewById(R.id.txtTempLow);
        TextView txtCurrentTempHigh = rowView.findViewById(R.id.txtTempHigh);
        TextView txtCurrentRainProb =  rowView.findViewById(R.id.txtRainProbability);
        TextView txtCurrentWind = rowView.findViewById(R.id.txtWind);
        ImageView currentWeatherIcon =(ImageView) rowView.findViewById(R.id.imgCurrentIcon);
        LinearLayout LinearLayoutweatherElements = (LinearLayout) rowView.findViewById(R.id.layout_weatherElements);

        String specialEventName = specialEventEntries.get(position).getEvent_name();
        txtCurrentEvent.setText(specialEventName);
        String from = itemValue.getFromTime();
        String to = itemValue.getToTime();

            // Both from and to must match this pattern, a short English weekday followed by
            // day/month/year and 24-hour time, or parse throws and the row is not built.
            DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);

            // set from & to
            if(specialEvent.checkSameDayTime(from,to)){
                // set date
                DateTimeFormatter dateOutputFormatter = DateTimeFormatter.ofPattern("EEE dd/MM", Locale.ENGLISH);
                String dateString = LocalDateTime.parse(from, inputFormatter).format(dateOutputFormatter);

                // from Time
                DateTimeFormatter fromTimeOutputFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
                String fromTimeString = LocalDateTime.parse(from, inputFormatter).format(fromTimeOutputFormatter);
                // to Time
                DateTimeFormatter toTimeOutputFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
                String toTimeString = LocalDateTime.parse(to, inputFormatter).format(toTimeOutputFormatter);
                txtCurrentDay.setText(dateString);
                txtCurrentTime.setText(fromTimeString + " to " + toTimeString);

            } else{
                // from date time
                DateTimeFormatter fromDateTimeOutputFormatter = DateTimeFormatter.ofPattern("EEE dd/MM HH:mm", Locale.ENGLISH);
                String fromDateTimeString = LocalDateTime.parse(from, inputFormatter).format(fromDateTimeOutputFormatter);
                // to  date time
                DateTimeFormatter toDateTimeOutputFormatter = DateTimeFormatter.ofPattern("EEE dd/MM HH:mm", Locale.ENGLISH);
                String toDateTimeString = LocalDateTime.parse(to, inputFormatter).format(toDateTimeOutputFormatter);
                txtCurrentDay.setText(fromDateTimeString + " to");
                txtCurrentTime.setText(toDateTimeString);
            }

            // Set icon
            if(itemValue.getIcon() != 0){
                currentWeatherIcon.setImageResource(itemValue.getIcon());
            } else if(specialEventName.equals("Monday") || specialEventName.equals("Tuesday") ||
                      specialEventName.equals("Wednesday") || specialEventName.equals("Thursday") ||
                      specialEventName.equals("Friday") || specialEventName.equals("Saturday") ||
                      specialEventName.equals("Sunday") || specialEventName.equals("Weekend")) {
                currentWeatherIcon.setImageResource(itemValue.getIcon());
                Log.d("position",String.valueOf(position));
            } else {
                // get New Icon
                currentWeatherIcon.setImageResource(specialEventConditions.getSpecialEventIcon(specialEventName));
            }

            // Inactive events hide the whole weather block and show only a notice, so none of the
            // figures or alerts below are applied.
            if(!itemValue.isActive()){
                LinearLayoutweatherElements.setVisibility(View.GONE);
                txtCurrentSummary.setText("The weather for this date is not yet available");
            } else {
                // set summary
                txtCurrentSummary.setText(itemValue.getDay_summary());


                // get units
                String units = MainActivity.getUnits(context);
                // Stored temperatures are treated as Celsius: "C" rounds them directly, and any
                // other unit converts through MainActivity first. For example "21.6" rounds to 22
                // and is shown as "22°".
                String low = "";
                String high = "";
                if(units.equals("C")) {
                    low = String.valueOf(Math.round(Double.parseDouble(itemValue.getLow_temp())));
                    high = String.valueOf(Math.round(Double.parseDouble(itemValue.getHigh_temp())));
                } else {
                    String lowF = MainActivity.convertCelsiusFarenheit(itemValue.getLow_temp());
                    low = String.valueOf(Math.round(Double.parseDouble(lowF)));
                    String highF = MainActivity.convertCelsiusFarenheit(itemValue.getHigh_temp());
                    high = String.valueOf(Math.round(Double.parseDouble(highF)));
                }
                txtCurrentTempLow.setText(low + "°");
                txtCurrentTempHigh.setText(high + "°");
                // Probability is a fraction, so 0.35 is scaled to 35 before roundDouble, and "% "
                // is appended.
                double rainProbability = Double.parseDouble(itemValue.getRain_probability());
                String rainPopUp = MainActivity.roundDouble(rainProbability*100) + "% ";
                // Rounded to one decimal place, so 0.26 becomes 0.3 and "(0.3mm)" is added. A
                // value of 0.14 becomes 0.1, which is not above 0.1, so no amount is shown.
                double rainIntensity = Math.round(Double.parseDouble(itemValue.getRain_intensity())
                        * 10.0) / 10.0;
                if(rainIntensity > 0.1) {
                    rainPopUp = rainPopUp + "(" + rainIntensity + "mm" + ")";
                }
                txtCurrentRainProb.setText(rainPopUp);


                // The numeric wind value feeds only the alert check, while the displayed text
                // comes from weatherHandler.
                double wind = Double.parseDouble(itemValue.getWind());
                String windtext = weatherHandler.getWindAnalysis(itemValue.getWind());
                txtCurrentWind.setText(windtext);

                // Comparisons use the rounded values as displayed, in the selected unit, against
                // the configured thresholds. Checking each of low and high against both limits
                // highlights a field whenever its value lies below the low limit or above the high
                // limit.
                if(Double.parseDouble(low) < specialEventConditions.getAlertValue("Low Temp")){
                    txtCurrentTempLow.setTextColor(getContext().getResources().getColor(R.color.alert));
                    txtCurrentTempLow.setTypeface(null, Typeface.BOLD);
                }
                if(Double.parseDouble(high) > specialEventConditions.getAlertValue("High Temp")){
                    txtCurrentTempHigh.setTextColor(getContext().getResources().getColor(R.color.alert));
                    txtCurrentTempHigh.setTypeface(null, Typeface.BOLD);
                }
                if(Double.parseDouble(low) > specialEventConditions.getAlertValue("High Temp")){
                    txtCurrentTempLow.setTextColor(getContext().getResources().getColor(R.color.alert));
                    txtCurrentTempLow.setTypeface(null, Typeface.BOLD);
                }
                if(Double.parseDouble(high) < specialEventConditions.getAlertValue("Low Temp")){
                    txtCurrentTempHigh.setTextColor(getContext().getResources().getColor(R.color.alert));
                    txtCurrentTempHigh.setTypeface(null, Typeface.BOLD);
                }

                // The raw fraction, not the scaled percentage, is compared here.
                if(rainProbability > specialEventConditions.getAlertValue("Rain Probability")){
                    txtCurrentRainProb.setTextColor(getContext().getResources().getColor(R.color.alert));
                    txtCurrentRainProb.setTypeface(null, Typeface.BOLD);
                }
                // Both rain checks style the same field, so either one exceeding its limit is
                // enough to mark it.
                if(rainIntensity > specialEventConditions.getAlertValue("Rain")){
                    txtCurrentRainProb.setTextColor(getContext().getResources().getColor(R.color.alert));
                    txtCurrentRainProb.setTypeface(null, Typeface.BOLD);
                }
                if(wind > specialEventConditions.getAlertValue("Wind")){
                    txtCurrentWind.setTextColor(getContext().getResources().getColor(R.color.alert));
                    txtCurrentWind.setTypeface(null, Typeface.BOLD);
                }

            }


        // The row is returned whether or not the weather block was filled.
        return rowView;
    }
}
