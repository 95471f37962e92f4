/*
 * Declares the views and data holders for a tide screen, including a line chart, but no methods,
 * so nothing here inflates a layout, assigns a field or loads data; each field stays null until
 * other code sets it.
 */
package com.sky.personalweatherman;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.format.DateTimeFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TidesFragment extends Fragment implements Serializable{
    private View v;
    private RelativeLayout layoutCurrentWeather;
    private ImageView imgCurrentIcon, imgCurrentMoonphase, imgCurrentDayIcon;
    private TextView txtCurrentNoon, txtCurrentHumidity, txtCurrentVisibility, txtCurrentPressure, txtCurrentMoonphase,
            txtCurrentDaySummary, txtCurrentWindGusts, txtCurrentUV, txtWind, txtCurrentCloudCover, txtTempRange,
            txtPrecipProb, txtCurrentSunrise, txtCurrentSunset, txtCurrentMoonrise, txtCurrentMoonset;
    private LineChart lineChartTides;
    private CardView layoutCurrentLayout, layoutCurrentDayDetails;

    private dailyWeather dWeather;
    /**
     * Same type that Tides queries for the weather row of each tide hour.
     */
    private hourlyWeather hWeather;

    private AstronomyInfo astronomyInfo;

    private DateTimeFormatter dtDate;
    private weatherHandler weatherHandler;

    private specialEventManager seM;
    private specialEventConditions se;
    private LinkedHashMap<String, String> weatherData;
    /**
     * Same shape as the list Tides.processTideInfo returns: one LinkedHashMap per hourly row.
     */
    private ArrayList<LinkedHashMap<String, String>> elementMap;
    private LinkedHashMap<String, String> astronomyData;
    private String today_raw_weather;
    private FragmentManager parentFragmentManager;
    private Bundle bundle;
    private TabsAdapter tabsAdapter;
    private TabLayout tabLayout;
    private FirebaseAnalytics mFirebaseAnalytics;


}
