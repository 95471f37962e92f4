/*
 * Shows hourly forecasts in a RecyclerView, where each hour is a map of string values keyed by
 * names such as "Date", "Temperature" and "aqi". Unless MainActivity reports the premium version,
 * a banner ad row is placed after every few hours. getItemCount and getItemViewType decide how
 * many rows there are and which of them are ads, and onCreateViewHolder inflates the matching
 * layout. onBindViewHolder maps a row back to its hour, formats each value, and marks in the alert
 * colour and bold any value past a threshold from specialEventConditions. Hours outside the range
 * given to the constructor show their time in the alert colour, and a tap on the AQI text toggles
 * the pollutant panel using one flag shared by every row.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class CustomListAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types returned by getItemViewType and read back in onCreateViewHolder and
     * onBindViewHolder; any type other than LAYOUT_NORMAL gets the advert layout.
     */
    private static final int LAYOUT_AD = 1;
    private static final int LAYOUT_NORMAL = 0;
    /**
     * One map per hour, in display order; the adapter reads from this list and does not change it.
     */
    private final ArrayList<LinkedHashMap<String, String>> weatherInfo;
    private final Activity context;
    private DecimalFormat decimalFormat;
    /**
     * Held by the adapter, not by a row, so a tap on any row's AQI text flips the same flag; it
     * starts false.
     */
    boolean bShowAQI_Detail = false;
    /**
     * Bounds of the period of interest, both inclusive: an hour exactly on either bound keeps the
     * primary colour.
     */
    LocalDateTime fromDateTime;
    LocalDateTime toDateTime;
    /**
     * Source of the alert thresholds, looked up by names such as "UV", "Low Temp" and "Wind".
     */
    private specialEventConditions se;

    public CustomListAdaptor(Activity context, ArrayList<LinkedHashMap<String, String>> weatherInfo, LocalDateTime fromDateTime, LocalDateTime toDateTime)
    {
        super();
        this.context=context;
        this.weatherInfo = weatherInfo;
        this.decimalFormat = new DecimalFormat("0.00");
        // The conditions object gets the activity here, before any row is bound and reads a
        // threshold from it.
        this.se = new specialEventConditions();
        this.se.setContext(context);
        this.fromDateTime = fromDateTime;
        this.toDateTime = toDateTime;
        // Mobile Ads is started with the app id from resources each time an adapter is built,
        // before any ad row can request an ad.
        MobileAds.initialize(context, context.getResources().getString(R.string.admob_app_id));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row;
        // viewType comes from getItemViewType, so without premium, positions 4, 8, 12 and so on
        // get the advert layout and all others get the hour layout.
        if(viewType == LAYOUT_NORMAL)
        {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_row, parent, false);
            return new MyViewHolder(row);
        }
        else
        {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_eventrow_advert, parent, false);
            return new MyAdViewHolder(row);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // An ad row is an extra position, counted in getItemCount on top of weatherInfo.size().
        if(holder.getItemViewType() == LAYOUT_AD)
        {
            ((MyAdViewHolder)holder).adViewBetween.loadAd(new AdRequest.Builder().build());
        }
        else {
            // Without premium the ad rows at positions 4, 8, 12... come before this one, so the
            // hour shown is the position less those rows.
            if(!MainActivity.checkIfPremiumVersion(context))
                position -= position / 4;
            final MyViewHolder layoutHolder = (MyViewHolder) holder;
            // create a DateTimeFormatter that specifies the pattern
            LocalDateTime dt = LocalDateTime.parse(weatherInfo.get(position).get("Date"), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", Locale.ENGLISH));

            //show only the time of day
            String date2Check = dt.format(DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH));
            // The time is coloured as an alert when the hour lies before fromDateTime or after
            // toDateTime.
            if (dt.isBefore(fromDateTime) || dt.isAfter(toDateTime))
                layoutHolder.txt_dateTime.setTextColor(context.getResources().getColor(R.color.alert));
            else
                layoutHolder.txt_dateTime.setTextColor(context.getResources().getColor(R.color.colorPrimary));

            layoutHolder.txt_dateTime.setText(date2Check);
            layoutHolder.txt_summary.setText(weatherInfo.get(position).get("Summary"));
            // The "Icon" value is a drawable resource id stored as a decimal string.
            layoutHolder.hourIcon.setImageResource(Integer.valueOf(weatherInfo.get(position).get("Icon")));
            // UV must be a whole-number string, because Integer.parseInt rejects decimals; the
            // same raw string also feeds the text meaning on the next line.
            int iUV = Integer.parseInt(weatherInfo.get(position).get("UV"));
            layoutHolder.txtUV.setText(hourlyWeather.getUVIndexMeaning(weatherInfo.get(position).get("UV")));
            // The listener sets the panel's visibility from the flag's value before the tap and
            // then flips it, so the first tap on any row hides the panel and the next one shows
            // it.
            layoutHolder.txtAQI.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bShowAQI_Detail)
                        layoutHolder.layoutAQIDetails.setVisibility(View.VISIBLE);
                    else
                        layoutHolder.layoutAQIDetails.setVisibility(View.GONE);

                    bShowAQI_Detail = !bShowAQI_Detail;
                }
            });

            // Temperatures are rounded to whole degrees, so 21.6 shows as 22, and the alert checks
            // below compare the rounded value.
            Long temperature;
            Long realFeelTemp;
            // Stored temperatures are Celsius and are converted only when the unit setting is not
            // "C".
            if (MainActivity.getUnits(context).equals("C")) {
                temperature = Math.round(Double.parseDouble(weatherInfo.get(position).get("Temperature")));
                realFeelTemp = Math.round(Double.parseDouble(weatherInfo.get(position).get("Real Feel")));
            } else {
                temperature = Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(weatherInfo.get(position).get("Temperature"))));
                realFeelTemp = Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(weatherInfo.get(position).get("Real Feel"))));
            }

            String realFeel = "Real feel: " + realFeelTemp;
            layoutHolder.txt_realfeel.setText(realFeel);
            //Get values
            double rainProb = Double.parseDouble(weatherInfo.get(position).get("Precipitation Probability"));
            // Probability is stored as a fraction, so 0.35 is scaled to 35 before rounding and
            // shown with a percent sign, while the alert check below compares the unscaled 0.35.
            String rainStr = MainActivity.roundDouble(rainProb * 100) + "% ";
            Double inches = Double.parseDouble(weatherInfo.get(position).get("Precipitation Intensity"));
            // Humidity and cloud cover are fractions too, turned into whole percents: 0.816
            // becomes 82.
            Long humidity = Math.round(Double.parseDouble(weatherInfo.get(position).get("Humidity")) * 100);
            // Gusts are rounded to a whole number before the alert check and the wind text lookup.
            Long wind = Math.round(Double.parseDouble(weatherInfo.get(position).get("Wind Gusts")));
            Long clouds = Math.round(Double.parseDouble(weatherInfo.get(position).get("Cloud Cover")) * 100);
            // Null when the hour has no air quality data, which hides the whole AQI block below.
            String sAQI = weatherInfo.get(position).get("aqi");
            // A recycled holder may still show another hour's alerts, so every value starts plain.
            for (TextView alertText : new TextView[]{layoutHolder.txtUV, layoutHolder.txt_temp, layoutHolder.txtRain,
                    layoutHolder.txt_humidity, layoutHolder.txtWind, layoutHolder.txtAQIPM25, layoutHolder.txtAQIPM10,
                    layoutHolder.txtAQICO, layoutHolder.txtAQINO, layoutHolder.txtAQIO3, layoutHolder.txtAQISO2}) {
                alertText.setTextColor(layoutHolder.plainColour);
                alertText.setTypeface(null, Typeface.NORMAL);
            }
            layoutHolder.txtAQI.setTextColor(layoutHolder.plainColour);
            //set alert values
            if (iUV >= se.getAlertValue("UV")) {
                layoutHolder.txtUV.setTextColor(context.getResources().getColor(R.color.alert));
                layoutHolder.txtUV.setTypeface(null, Typeface.BOLD);
            }
            // Temperature alerts on either side of the band: with limits 5 and 30, both 3 and 31
            // are flagged but 30 is not.
            if (temperature < se.getAlertValue("Low Temp") || temperature > se.getAlertValue("High Temp")) {
                layoutHolder.txt_temp.setTextColor(context.getResources().getColor(R.color.alert));
                layoutHolder.txt_temp.setTypeface(null, Typeface.BOLD);
            }
            if (rainProb > se.getAlertValue("Rain Probability")) {
                layoutHolder.txtRain.setTextColor(context.getResources().getColor(R.color.alert));
                layoutHolder.txtRain.setTypeface(null, Typeface.BOLD);
            }
            // Both rain checks style the same view, so a high probability or a high intensity
            // alone is enough to flag it.
            if (inches > se.getAlertValue("Rain")) {
                layoutHolder.txtRain.setTextColor(context.getResources().getColor(R.color.alert));
                layoutHolder.txtRain.setTypeface(null, Typeface.BOLD);
            }
            if (humidity > se.getAlertValue("Humidity")) {
                layoutHolder.txt_humidity.setTextColor(context.getResources().getColor(R.color.alert));
                layoutHolder.txt_humidity.setTypeface(null, Typeface.BOLD);
            }
            if (wind > se.getAlertValue("Wind")) {
                layoutHolder.txtWind.setTextColor(context.getResources().getColor(R.color.alert));
                layoutHolder.txtWind.setTypeface(null, Typeface.BOLD);
            }

            String tempHTML = String.valueOf(temperature);
            layoutHolder.txt_temp.setText(tempHTML);
            String rainHTML = String.valueOf(rainStr);
            // Intensity is rounded to one decimal: 0.26 becomes 0.3 and is appended, while 0.14
            // becomes 0.1 and is left out because it is not above 0.1.
            Double rainTypeInches = (Math.round(inches*10)/10.0);
            if (rainTypeInches > 0.1)
                rainHTML = rainHTML + " (" + rainTypeInches + "mm)</b>";
            layoutHolder.txtRain.setText(Html.fromHtml(rainHTML));
            String humidityHTML = humidity + "%";
            layoutHolder.txt_humidity.setText(Html.fromHtml(humidityHTML));
            // The wind text joins the description for the rounded gust speed with the direction
            // converted from the stored value.
            String windHTML = weatherHandler.getWindAnalysis(String.valueOf(wind)) + " (" + hourlyWeather.convertWindDirectionText(weatherInfo.get(position).get("Wind Direction")) + ")";
            layoutHolder.txtWind.setText(Html.fromHtml(windHTML));
            String cloudsHTML = clouds + "%";
            layoutHolder.txt_clouds.setText(Html.fromHtml(cloudsHTML));

            if (sAQI != null) {
                layoutHolder.layoutAQI.setVisibility(LinearLayout.VISIBLE);
                // The overall index is parsed as a double for the alert check but as an int for
                // its text below, so it must be a whole-number string.
                if (Double.parseDouble(sAQI) >= se.getAlertValue("AQI")) {
                    layoutHolder.txtAQI.setTextColor(context.getResources().getColor(R.color.alert));
                    layoutHolder.txtAQI.setTypeface(null, Typeface.BOLD);
                }
                String aqiHTML = AirPollutants.getAQI(Integer.parseInt(sAQI));
                layoutHolder.txtAQI.setText(Html.fromHtml(aqiHTML));

                // When "aqi" is present, these pollutant values must be numeric strings, since
                // each one is parsed for its alert check and a missing one throws.
                String PM25 = weatherInfo.get(position).get("pm2_5");
                String PM10 = weatherInfo.get(position).get("pm10");
                String CO = weatherInfo.get(position).get("co");
                String NO = weatherInfo.get(position).get("no");
                String O3 = weatherInfo.get(position).get("o3");
                String SO2 = weatherInfo.get(position).get("so2");
                // Pollutant limits come from AirPollutants rather than from the alert settings;
                // NO2 and NH3 have no check and are never styled here.
                if (Double.parseDouble(PM25) > AirPollutants.getAQIAlert("pm2_5")) {
                    layoutHolder.txtAQIPM25.setTextColor(context.getResources().getColor(R.color.alert));
                    layoutHolder.txtAQIPM25.setTypeface(null, Typeface.BOLD);
                }
                if (Double.parseDouble(PM10) > AirPollutants.getAQIAlert("pm10")) {
                    layoutHolder.txtAQIPM10.setTextColor(context.getResources().getColor(R.color.alert));
                    layoutHolder.txtAQIPM10.setTypeface(null, Typeface.BOLD);
                }
                if (Double.parseDouble(CO) > AirPollutants.getAQIAlert("co")) {
                    layoutHolder.txtAQICO.setTextColor(context.getResources().getColor(R.color.alert));
                    layoutHolder.txtAQICO.setTypeface(null, Typeface.BOLD);
                }
                if (Double.parseDouble(NO) > AirPollutants.getAQIAlert("no")) {
                    layoutHolder.txtAQINO.setTextColor(context.getResources().getColor(R.color.alert));
                    layoutHolder.txtAQINO.setTypeface(null, Typeface.BOLD);
                }
                if (Double.parseDouble(O3) > AirPollutants.getAQIAlert("o3")) {
                    layoutHolder.txtAQIO3.setTextColor(context.getResources().getColor(R.color.alert));
                    layoutHolder.txtAQIO3.setTypeface(null, Typeface.BOLD);
                }
                if (Double.parseDouble(SO2) > AirPollutants.getAQIAlert("so2")) {
                    layoutHolder.txtAQISO2.setTextColor(context.getResources().getColor(R.color.alert));
                    layoutHolder.txtAQISO2.setTypeface(null, Typeface.BOLD);
                }

                // Each label is read back from the view, up to any value an earlier bind put after
                // it, and this hour's value is appended after it.
                String PM25HTML = layoutHolder.txtAQIPM25.getText().toString().split(" ")[0] + " <b>" + PM25;
                // A view reading, for example, "PM10 12.3" keeps the first word "PM10" and gets
                // the new value added in bold, so each label must be a single word.
                String PM10HTML = layoutHolder.txtAQIPM10.getText().toString().split(" ")[0] + " <b>" + PM10;
                String COHTML = layoutHolder.txtAQICO.getText().toString().split(" ")[0] + " <b>" + CO;
                String NOHTML = layoutHolder.txtAQINO.getText().toString().split(" ")[0] + " <b>" + NO;
                String O3HTML = layoutHolder.txtAQIO3.getText().toString().split(" ")[0] + " <b>" + O3;
                String NO2HTML = layoutHolder.txtAQINO2.getText().toString().split(" ")[0] + " <b>" + weatherInfo.get(position).get("no2");
                String SO2HTML = layoutHolder.txtAQISO2.getText().toString().split(" ")[0] + " <b>" + SO2;
                String NH3HTML = layoutHolder.txtAQINH3.getText().toString().split(" ")[0] + " <b>" + weatherInfo.get(position).get("nh3");

                layoutHolder.txtAQIPM25.setText(Html.fromHtml(PM25HTML));
                layoutHolder.txtAQIPM10.setText(Html.fromHtml(PM10HTML));
                layoutHolder.txtAQICO.setText(Html.fromHtml(COHTML));
                layoutHolder.txtAQINO.setText(Html.fromHtml(NOHTML));
                layoutHolder.txtAQIO3.setText(Html.fromHtml(O3HTML));
                layoutHolder.txtAQINO2.setText(Html.fromHtml(NO2HTML));
                layoutHolder.txtAQISO2.setText(Html.fromHtml(SO2HTML));
                layoutHolder.txtAQINH3.setText(Html.fromHtml(NH3HTML));
            }
            else {
                // The block is hidden explicitly so that a recycled row which last showed an hour
                // with air quality data does not keep it.
                layoutHolder.layoutAQI.setVisibility(LinearLayout.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Premium users get no ad rows; otherwise position 0 is always an hour and every later
        // multiple of 4 is an ad.
        if(MainActivity.checkIfPremiumVersion(context))
            return LAYOUT_NORMAL;
        else if(position % 4 == 0 && position > 0)
            return LAYOUT_AD;
        else
            return LAYOUT_NORMAL;
    }

    @Override
    public int getItemCount() {
        // Without premium an ad row follows the first four hours and then every three more.
        if(MainActivity.checkIfPremiumVersion(context))
            return weatherInfo.size();
        // With 10 hours this gives 10 + 8 / 3 = 12 rows, with ads at 4 and 8, and row 11 maps back
        // to hour 11 - 2 = 9, the last one.
        return weatherInfo.size() + (weatherInfo.size() - 2) / 3;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, with ad rows counted.
        return position;
    }

    /**
     * Holds the views of one hourly row, looked up once at inflation so that binding does not
     * search the layout again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView txt_dateTime;
        TextView txt_summary;
        ImageView hourIcon;
        TextView txt_temp;
        TextView txt_realfeel;
        TextView txtRain;
        TextView txt_humidity;
        TextView txtWind;
        TextView txt_clouds;
        TextView txtAQI;
        TextView txtUV;
        LinearLayout layoutAQI;
        RelativeLayout layoutAQIDetails;
        TextView txtAQIPM25;
        TextView txtAQIPM10;
        TextView txtAQICO;
        TextView txtAQINO;
        TextView txtAQIO3;
        TextView txtAQINO2;
        TextView txtAQISO2;
        TextView txtAQINH3;
        ColorStateList plainColour;

        public MyViewHolder(View row)
        {
            super(row);
            txt_dateTime = (TextView)row.findViewById(R.id.txtCurrent);
            txt_summary = (TextView)row.findViewById(R.id.txtDate);
            hourIcon = (ImageView)row.findViewById(R.id.imgCurrentIcon);
            txt_temp=(TextView)row.findViewById(R.id.txtTemp);
            txt_realfeel=(TextView)row.findViewById(R.id.txtRealFeel);
            txtRain = (TextView)row.findViewById(R.id.txtRain);
            txt_humidity=(TextView)row.findViewById(R.id.txtHumidity);
            txtWind = (TextView)row.findViewById(R.id.txtWind);
            txt_clouds=(TextView)row.findViewById(R.id.txtCloud);
            txtAQI = (TextView)row.findViewById(R.id.txtAQI);
            txtUV = (TextView)row.findViewById(R.id.txtUV);
            layoutAQI = (LinearLayout)row.findViewById(R.id.layoutAQIInner);
            layoutAQIDetails = (RelativeLayout)row.findViewById(R.id.layoutAQIDetail);

            txtAQIPM25 = (TextView)row.findViewById(R.id.txtAQIPM2_5);
            txtAQIPM10 = (TextView)row.findViewById(R.id.txtAQIPM10);
            txtAQICO = (TextView)row.findViewById(R.id.txtAQICO);
            txtAQINO = (TextView)row.findViewById(R.id.txtAQINO);
            txtAQIO3 = (TextView)row.findViewById(R.id.txtAQIO3);
            txtAQINO2 = (TextView)row.findViewById(R.id.txtAQINO2);
            txtAQISO2 = (TextView)row.findViewById(R.id.txtAQISO2);
            txtAQINH3 = (TextView)row.findViewById(R.id.txtAQINH3);
            // The layout's own text colour, which values within their limits keep.
            plainColour = txtUV.getTextColors();
        }
    }

    /**
     * Holds the banner of an ad row; loading happens in onBindViewHolder.
     */
    class MyAdViewHolder extends RecyclerView.ViewHolder {
        AdView adViewBetween;

        public MyAdViewHolder(View row){
            super(row);
            adViewBetween = (AdView)row.findViewById(R.id.adBanner);
        }
    }
}
