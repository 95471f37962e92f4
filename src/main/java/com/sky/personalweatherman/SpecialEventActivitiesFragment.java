/*
 * Shows, for one of the next seven days picked in a spinner, the special-event activities at the
 * current address as a horizontal card list, plus a summary of that day's hourly forecast from
 * 05:00 to 23:00. A map from day name to date, built from today, supplies both the spinner labels
 * and the date string passed to the event manager and its hourly weather source. Choosing a day or
 * pulling to refresh runs processSpecialEvent, which replaces the list adapter. Weather rows are
 * reduced to low, high, peak rain chance, total rain and peak gust, then converted, rounded and
 * coloured against the alert thresholds. The share button turns the activities currently loaded
 * into plain text.
 */
package com.sky.personalweatherman;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Java serialization skips every field marked transient, so views, the manager, the adapter and
 * the ads are never written; only the unmarked fields can be serialized.
 */
public class SpecialEventActivitiesFragment extends Fragment implements Serializable {
    public static final transient String EXTRA_MESSAGE = "imw.specialeventweather";
    transient Button btnClose;
    transient ImageView btnShare;
    transient Button btnWeatherDetails;

    transient TextView txtEmpty;

    transient RelativeLayout layoutEmptyEvent;
    transient RelativeLayout layoutEmpty;
    private TextView txtTempLow;
    private TextView txtTempHigh;
    private TextView txtPrecipProb;
    private TextView txtWind;
    /**
     * Holds the day name right after a spinner pick, then the matching date string once
     * processSpecialEvent runs.
     */
    private  transient String selectedItemText;
    private transient specialEventManager seM;
    private transient View rootView;
    private transient Spinner spinner_DayOfWeek;
    /**
     * Rows keyed by "Temperature", "Precipitation Probability", "Precipitation Intensity" and
     * "Wind Gusts"; the aggregate getters read it, so getDayWeatherElements must fill it with at
     * least one row before they are called.
     */
    private ArrayList<LinkedHashMap<String, String>> hourlyWeatherList;
    private transient RecyclerView listView;
    private transient RelativeLayout progressWorking;

    private transient SwipeRefreshLayout swipeRefreshLayout;
    private transient InterstitialAd interstitialAd;
    private transient FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Last activity list loaded; the share button reads it, and a null or empty result clears
     * bActivitiesAvailable.
     */
    private transient ArrayList<specialEvent> specialEventActivties;
    private transient CustomCardSpecialEventActivityAdaptor listAdaptor;
    private boolean bActivitiesAvailable;
    private  transient AdView adViewTop;
    /**
     * Source of the alert thresholds that getAlertValue looks up by name in getDayWeatherElements.
     */
    private specialEventConditions se;
    /**
     * Rises from 0 to 1 on the spinner's first callback and then stays there, so that callback is
     * the only one ignored.
     */
    private transient int spinnerCount = 0;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.specialevent_dayactivities, container, false);
        // Changes the default locale of the whole process, not only of this fragment.
        Locale.setDefault(new Locale("en","US"));


        spinner_DayOfWeek = rootView.findViewById(R.id.spinner_daysOfWeek);
        listView = rootView.findViewById(R.id.listviewID);
        progressWorking = rootView.findViewById(R.id.progressWorking);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefresh);
        layoutEmptyEvent = rootView.findViewById(R.id.layoutEmptyEvent);
        txtEmpty = rootView.findViewById(R.id.txtEmpty);
        btnShare = rootView.findViewById(R.id.btnShareEvent);
        txtTempHigh = rootView.findViewById(R.id.txtTempHigh);
        txtTempLow = rootView.findViewById(R.id.txtTempLow);
        txtPrecipProb = rootView.findViewById(R.id.txtRainProbability);
        txtWind = rootView.findViewById(R.id.txtWind);
        adViewTop = rootView.findViewById(R.id.adTop);
        se = new specialEventConditions();
        // Ads load only on API level 26 and above; on older devices the banner is hidden.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            MobileAds.initialize(getContext(),getResources().getString(R.string.admob_app_id));
            AdRequest adRequest = new AdRequest.Builder().build();
            adViewTop.loadAd(adRequest);
        }
        else {        adViewTop.setVisibility(View.GONE);
        }

        // Init all default alert values
        specialEventConditions sec = new specialEventConditions();
        sec.setContext(getContext());
        // Every later activity lookup passes the current address again alongside the date.
        seM = new specialEventManager(getContext(), currentLocation.address);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        // Load days
        LinkedHashMap<String, String> dayDates = getDayDatesMap();

        List<CharSequence> days = new ArrayList<CharSequence>();
        // The map keeps insertion order, so the spinner lists today first and then the six days
        // after it.
        for (Map.Entry m:dayDates.entrySet()) {
            days.add((CharSequence) m.getKey());
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(),R.layout.spinner_daysofweek_item,days);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner_DayOfWeek.setAdapter(adapter);
        // The first key is today's name, so this selects index 0; getSpinnerId would also fall
        // back to 0 if no item matched.
        spinner_DayOfWeek.setSelection(getSpinnerId(spinner_DayOfWeek,
                dayDates.keySet().iterator().next()));

        progressWorking.setVisibility(View.VISIBLE);

        // The selected day name is turned back into its date string through the map before the
        // lookup.
        specialEventActivties = seM.getSpecialEventDayActivites(getDateFromDay(spinner_DayOfWeek.getSelectedItem().toString()), currentLocation.address);
        // A null list and an empty list are handled alike: the empty layout shows and sharing is
        // turned off.
        if (specialEventActivties==null) {
            listView.setAdapter(null);
            layoutEmptyEvent.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            bActivitiesAvailable = false;
            progressWorking.setVisibility(View.GONE);
        }
        else {
            if (specialEventActivties.isEmpty()) {
                listView.setAdapter(null);
                layoutEmptyEvent.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                bActivitiesAvailable = false;
                progressWorking.setVisibility(View.GONE);

            } else {
                // The adapter receives this fragment and the parent FragmentManager, and the
                // horizontal layout manager makes the cards scroll sideways.
                listAdaptor = new CustomCardSpecialEventActivityAdaptor(getActivity(), this,getParentFragmentManager(), specialEventActivties);
                LinearLayoutManager layoutmanager = new LinearLayoutManager(getContext());
                layoutmanager.setOrientation(LinearLayoutManager.HORIZONTAL);
                listView.setLayoutManager(layoutmanager);
                listView.setItemAnimator(new DefaultItemAnimator());
                listView.setAdapter(listAdaptor);
                progressWorking.setVisibility(View.GONE);
                bActivitiesAvailable = true;
            }

        }

        //Get hourly weather
        getDayWeatherElements();

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // bActivitiesAvailable is set only after a non-empty load, so past this guard the
                // list has at least one item for get(0).
                if (!bActivitiesAvailable) {
                    Toast.makeText(getContext(), "Nothing to share for "+ spinner_DayOfWeek.getSelectedItem().toString(),Toast.LENGTH_SHORT).show();
                    return;
                }
                // The location in the heading comes from the first activity only.
                String shareMessage = "Sky is sharing with you Special Event activities for " + spinner_DayOfWeek.getSelectedItem().toString() + " (" + specialEventActivties.get(0).getLocation() + ")" + "\n\n";
                for (int i = 0; i < specialEventActivties.size(); i++) {
                    specialEvent sel = specialEventActivties.get(i);
                    // Items are numbered from 1, and a fromTime whose time part is 14:30 gives "2.
                    // <name> starting at 14:30" for the second item.
                    shareMessage = shareMessage + (i + 1) + ". " + sel.getEvent_name() + " starting at " + formatDateToTime(sel.getFromTime()) + "\n";
                }
                shareMessage = shareMessage + "\n" + "Download Sky Weatherman www.forecast-app.example";

                Bundle bundle = new Bundle();
                bundle.putString("Share","SpecialEventActivities");
                mFirebaseAnalytics.logEvent("Share",bundle);

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                shareIntent.setType("text/plain");
                // Sends the text as text/plain through ACTION_SEND, leaving the choice of
                // receiving app to the system.
                startActivity(shareIntent);


            }
        });

        spinner_DayOfWeek.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Discard the first trigger fired when the spinner is initialised.
                if (spinnerCount >0)
                {
                    // Stores the day name; processSpecialEvent then replaces it with the date
                    // string.
                    selectedItemText = adapterView.getItemAtPosition(i).toString();
                    processSpecialEvent("");
                    // Called here because processSpecialEvent redraws the weather only when the
                    // day has activities, so days without any still get their forecast.
                    getDayWeatherElements();
                }
                else {
                Log.d("SpinnerText", "First trigger "+selectedItemText);
                    // Skips the selection callback triggered when the adapter and initial
                    // selection are set up.
                    spinnerCount++;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });



        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                processSpecialEvent("");
                // Stops the refresh spinner as soon as processSpecialEvent returns, whether or not
                // anything was loaded.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    /**
     * Expects English text in the pattern "EEE dd/MM/yyyy HH:mm" and keeps only the time, so a
     * value ending in 07:05 yields "07:05"; any other shape throws DateTimeParseException.
     */
    private String formatDateToTime(String d) {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm",Locale.ENGLISH);
        DateTimeFormatter dtfParse = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm",Locale.ENGLISH);
        LocalDateTime ldt = LocalDateTime.parse(d,dtfParse);
       return dtf.format(ldt);
    }
    /**
     * Linear search by string equality over the adapter items; returns 0 when nothing matches or
     * the adapter is empty.
     */
    public int getSpinnerId(Spinner spinner, String searchTerm) {
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(searchTerm)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Rebuilds the map from the current clock on each call and returns null for a name that is not
     * one of the next seven days.
     */
    private String getDateFromDay(String day) {
        LinkedHashMap<String, String> daydates = getDayDatesMap();
        return daydates.get(day);

    }
    private LinkedHashMap<String, String> getDayDatesMap() {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy",Locale.ENGLISH);
        DateTimeFormatter dtfDay = DateTimeFormatter.ofPattern("EEEE",Locale.ENGLISH);
        LinkedHashMap<String, String> dates = new LinkedHashMap<>();

        LocalDate ld = LocalDate.now();
        for (int i = 0; i < 7; i++) {  // map the next 7 day names to their dates
            // Key is the full English day name such as "Tuesday", value the short name plus day,
            // month and year; seven consecutive days never repeat a name, so no entry is
            // overwritten.
            dates.put(dtfDay.format(ld),dtf.format(ld));
            ld = ld.plusDays(1);
        }
        return dates;
    }

    private boolean getDayWeatherElements() {
        // Fetches the selected day's hourly rows between 05:00 and 23:00.
        hourlyWeatherList =seM.gethWeather().getHourlyWeatherFromDate(getDateFromDay(spinner_DayOfWeek.getSelectedItem().toString()),"05:00","23:00");
        // A day without hourly rows (none left, or none in the forecast) leaves the views as they are.
        if (hourlyWeatherList == null || hourlyWeatherList.isEmpty()) {
            return false;
        }

        // The aggregates are read as Celsius and converted by MainActivity only when the stored
        // units are not "C".
        double dblTempLow = Double.parseDouble(getLow_temp());
        String stringTempLow = getLow_temp();
        double dblTempHigh = Double.parseDouble(getHigh_temp());
        String stringTempHigh = getHigh_temp();
        if (!MainActivity.getUnits(getContext()).equals("C")) {
            stringTempLow = MainActivity.convertCelsiusFarenheit(stringTempLow);
            dblTempLow = Double.parseDouble(stringTempLow);
            stringTempHigh = MainActivity.convertCelsiusFarenheit(stringTempHigh);
            dblTempHigh = Double.parseDouble(stringTempHigh);
        }

        // Round to unit accuracy
        stringTempHigh= String.valueOf(Math.round(dblTempHigh));
        // Math.round rounds halves upward, so 21.5 shows as 22 and -3.5 as -3.
        stringTempLow = String.valueOf(Math.round(dblTempLow));

        //set temperature
        txtTempLow.setText(stringTempLow + "\u00B0");

        txtTempHigh.setText(stringTempHigh + "\u00B0");

        // Get rain percentage.
        double rainProb = Double.parseDouble(getRain_probability());
        // The probability is a fraction, so a peak of 0.35 is shown as roundDouble(35.0) followed
        // by "% ".
        String rainProbDisplay = MainActivity.roundDouble(rainProb * 100) + "% ";

        // Get the amount
        double rain = Math.round(Double.parseDouble(getRain_intensity())*10.0)/10.0;

        // Only show the amount when there is something to report
        if (rain>0.1)
        {
            // The rain total is rounded to one decimal before this test: 0.12 + 0.05 = 0.17
            // becomes 0.2 and adds "(0.2mm)", while 0.07 becomes 0.1, which is not above 0.1, so
            // no amount is shown.
            rainProbDisplay = rainProbDisplay  + "(" + rain +"mm)";
        }

        //set precipitation probability
        txtPrecipProb.setText(rainProbDisplay);

        //set wind
        double dblWind = Double.parseDouble(getWind());
        // The wind text comes from the peak gust string, and dblWind holds the same value for the
        // alert check below.
        String strWindAnalysis =weatherHandler.getWindAnalysis(getWind());
        txtWind.setText(strWindAnalysis);


        // Have a look for out of bounds
        // check temperature both low and high
        if (Double.parseDouble(stringTempLow)  < se.getAlertValue("Low Temp") || Double.parseDouble(stringTempLow)  > se.getAlertValue("High Temp")) {
            // The low reading is flagged when it falls outside the band from "Low Temp" to "High
            // Temp", compared as the rounded value in the display unit.
            txtTempLow.setTextColor(getContext().getResources().getColor(R.color.alert));
            txtTempLow.setTypeface(null, Typeface.BOLD);
        }
        else {
            // Each check sets both colour and typeface in both branches, so switching days clears
            // highlighting left by the previous day.
            txtTempLow.setTextColor(getContext().getResources().getColor(R.color.darkgrey));
            txtTempLow.setTypeface(null, Typeface.NORMAL);
        }

        if (Double.parseDouble(stringTempHigh)  > se.getAlertValue("High Temp") || Double.parseDouble(stringTempHigh)  < se.getAlertValue("Low Temp")) {
            // The high reading gets the same band test as the low one.
            txtTempHigh.setTextColor(getContext().getResources().getColor(R.color.alert));
            txtTempHigh.setTypeface(null, Typeface.BOLD);
        }
        else {
            txtTempHigh.setTextColor(getContext().getResources().getColor(R.color.darkgrey));
            txtTempHigh.setTypeface(null, Typeface.NORMAL);
        }

        // Check rain probability and rain amount
        if (rainProb > se.getAlertValue("Rain Probability")  ||  rain > se.getAlertValue("Rain") )
        {
            // rainProb is still the raw fraction, not the percentage shown, and rain is the
            // rounded total.
            txtPrecipProb.setTextColor(getContext().getResources().getColor(R.color.alert));
            txtPrecipProb.setTypeface(null, Typeface.BOLD);
        }
        else {
            txtPrecipProb.setTextColor(getContext().getResources().getColor(R.color.darkgrey));
            txtPrecipProb.setTypeface(null, Typeface.NORMAL);
        }

        //Check wind
       if (dblWind > se.getAlertValue("Wind")  )
        {
            // Compares the peak gust over the window with the "Wind" threshold.
            txtWind.setTextColor(getContext().getResources().getColor(R.color.alert));
            txtWind.setTypeface(null, Typeface.BOLD);
        }
        else {
            txtWind.setTextColor(getContext().getResources().getColor(R.color.darkgrey));
            txtWind.setTypeface(null, Typeface.NORMAL);
        }

        // Callers in this class ignore the returned flag.
        return true;
    }


    /**
     * Reloads the activities for the spinner's current day; any exception is printed and
     * swallowed, so a failed load leaves the screen as it was at the point of failure.
     */
    public void processSpecialEvent(String message)
    {
        try {


            // When offline it returns before the progress indicator is shown, and the list keeps
            // its previous contents.
            if (CheckConnection.checkConnection(getContext()) == false) {
                Toast.makeText(getContext(), "Internet connection not available", Toast.LENGTH_LONG).show();
                return;
            }

            progressWorking.setVisibility(View.VISIBLE);
            selectedItemText = getDateFromDay(spinner_DayOfWeek.getSelectedItem().toString());
        Log.d("SpinnerText", "Process "+selectedItemText);

            specialEventActivties = seM.getSpecialEventDayActivites(selectedItemText, currentLocation.address);
            if (specialEventActivties==null) {
                listView.setAdapter(null);
                layoutEmptyEvent.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                bActivitiesAvailable = false;
                progressWorking.setVisibility(View.GONE);
            }
            else {
                if (specialEventActivties.isEmpty()) {
                    listView.setAdapter(null);
                    layoutEmptyEvent.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    bActivitiesAvailable = false;
                    progressWorking.setVisibility(View.GONE);

                } else {

                    // Reverses the empty state that an earlier empty load may have left visible.
                    layoutEmptyEvent.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    listAdaptor = new CustomCardSpecialEventActivityAdaptor(getActivity(), this, getParentFragmentManager(),specialEventActivties);
                    LinearLayoutManager layoutmanager = new LinearLayoutManager(getContext());
                    layoutmanager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    listView.setLayoutManager(layoutmanager);
                    listView.setItemAnimator(new DefaultItemAnimator());
                    listView.setAdapter(listAdaptor);
                    bActivitiesAvailable = true;
                    progressWorking.setVisibility(View.GONE);
                    // The weather summary is redrawn here only on the non-empty path.
                    getDayWeatherElements();
                    Bundle bundle = new Bundle();
                    // Logs an analytics event named after the date string, with no parameters.
                    mFirebaseAnalytics.logEvent(selectedItemText, bundle);

                }

            }
        }
        catch (Exception ex) {ex.printStackTrace(); }

    }

 /**
  * Peak probability over all rows, starting from 0.0; rows of 0.1, 0.4 and 0.2 give "0.4". A row
  * without the key makes parseDouble throw.
  */
 public String getRain_probability() {
        double dblMax = 0.0;
        for (int i = 0; i < hourlyWeatherList.size(); i++) {
            double dblTemp = Double.parseDouble(hourlyWeatherList.get(i).get("Precipitation Probability"));
            if (dblTemp > dblMax)
                dblMax = dblTemp;
        }
        return String.valueOf(dblMax);
    }

    /**
     * Sums the intensity of every row in the window, so 0.1, 0.0 and 0.3 give "0.4".
     */
    public String getRain_intensity() {
        double dblTotal =0.0;
        for (int i = 0; i < hourlyWeatherList.size(); i++) {
            double dblTemp = Double.parseDouble(hourlyWeatherList.get(i).get("Precipitation Intensity"));


            dblTotal = dblTotal + dblTemp;

        }
        return String.valueOf(dblTotal);
    }

    /**
     * Peak gust over the rows, floored at 0.0, returned as a string for getWindAnalysis and the
     * alert check.
     */
    public String getWind() {
        double dblMax = 0.0;
        for (int i = 0; i < hourlyWeatherList.size(); i++) {
            double dblTemp = Double.parseDouble(hourlyWeatherList.get(i).get("Wind Gusts"));
            if (dblTemp > dblMax)
                dblMax = dblTemp;
        }
        return String.valueOf(dblMax);
    }



    /**
     * Seeded from the first row rather than 0.0 so an all-negative day still gets its real
     * maximum: -5 and -2 give "-2.0". An empty list makes get(0) throw.
     */
    public String getHigh_temp() {
        double dblMax = Double.parseDouble(hourlyWeatherList.get(0).get("Temperature"));
        for (int i = 0; i < hourlyWeatherList.size(); i++) {
            double dblTemp = Double.parseDouble(hourlyWeatherList.get(i).get("Temperature"));
            if (dblTemp > dblMax)
                dblMax = dblTemp;
        }
        return String.valueOf(dblMax);
    }

    /**
     * Mirror of getHigh_temp, seeded the same way: -5 and -2 give "-5.0", and an empty list makes
     * get(0) throw.
     */
    public String getLow_temp() {
        double dblMin = Double.parseDouble(hourlyWeatherList.get(0).get("Temperature"));
        for (int i = 0; i < hourlyWeatherList.size(); i++) {
            double dblTemp = Double.parseDouble(hourlyWeatherList.get(i).get("Temperature"));
            if (dblTemp < dblMin)
                dblMin = dblTemp;
        }
        return String.valueOf(dblMin);
    }



}
