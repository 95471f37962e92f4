/*
 * Builds a home weather screen for the location held in the shared currentLocation. onCreateView
 * binds the views, sets up adverts for non-premium users and falls back to a saved default place.
 * It then calls refreshActivitiesScreen, which loads the week's day cards, the activity cards for
 * selectedItemText and, through getDayWeatherElements, the chosen day's details and two-day hourly
 * strip. Fields such as dWeather, elementMap, hourlyWeatherList and seM are filled by that refresh
 * and read later by click listeners and the public getters, so those only work after a refresh.
 * Fragment results carry weather and filter names to other screens, deep links can create events
 * or open a filter, and a chain of tooltips walks first-time users through the screen.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

public class SpecialEventActivitiesFragmentNew extends Fragment implements Serializable {
    /**
     * Tooltip controller shared by the walkthrough steps; each overlay click calls cleanUp on it
     * before the next step replaces or reuses it.
     */
    TourGuide mTourGuideHandler;

    private RelativeLayout progressWorking;
    private FragmentManager parentFragmentManager;
    private RecyclerView listView;
    /**
     * Activity cards for the selected day, refilled inside posted runnables by
     * refreshActivitiesScreen and processSpecialEvent; a null or empty result clears and hides
     * listView instead.
     */
    private ArrayList<specialEvent> specialEventActivties;
    /**
     * One summary map per forecast day built by getDayElements (Date, Icon, peak rain probability,
     * summed rain intensity, low and high temperature); getDayWeatherElements finds the selected
     * day here by matching its Date string.
     */
    private ArrayList<LinkedHashMap<String, String>> elementMap;
    private CustomCardDayElementAdaptor dayElementAdaptor;
    private CustomCardHourElementAdaptor hourElementAdaptor;
    private CustomCardSpecialEventActivityAdaptor listAdaptor;
    private AirPollutants airPollutants;
    private LinkedHashMap<String, String> airPollutantDayData;
    /**
     * Raw weather text read from the launching intent; it is forwarded in fragment results so
     * other screens reuse it, and null, empty or "internet_error" sends the user to the
     * NoConnection screen.
     */
    private String today_raw_weather;
    RelativeLayout layoutEmpty, layoutEmptyEvent;
    TextView txtEmpty;
    /**
     * Intent extra key under which a specialEvent is handed to SpecialEventWeatherActivity by the
     * two day-card click listeners.
     */
    public static final String EXTRA_MESSAGE = "imw.specialeventweather";
    private RecyclerView dayElementLayout;
    private RecyclerView hourElementLayout;
    /**
     * Hourly maps for the selected day followed by the next day, set by getDayWeatherElements; the
     * public rain, wind and temperature getters scan this list, so it must be set before they are
     * called.
     */
    private ArrayList<LinkedHashMap<String, String>> hourlyWeatherList;
    private TextView txtCurrentHumidity, txtCurrentSunrise, txtCurrentSunset, txtCurrentCloudCover,  txtCurrentUV, txtCurrentVisibility, txtCurrentDaySummary;
    private TextView txtCurrentWindGusts, txtCurrentPressure, txtCurrentDayDate, txtAQI, txtCurrentMoonset, txtCurrentMoonrise, txtCurrentMoonphase, txtCurrentNoon;
    private TextView txtTempRange, txtTempCurrent, txtTempLow, txtTempHigh;
    /**
     * Selected day in "EEE dd/MM/yyyy" form, the key format used by every forecast lookup here;
     * refreshActivitiesScreen resets it to today on each run.
     */
    private String selectedItemText;
    /**
     * Time zone taken from seM during each refresh and passed to createEvent when a deep link
     * creates an event.
     */
    private String current_timeZone;
    CSVhandler csvHandler;
    private ImageView imgCurrentIcon, imgCurrentMoonphase, imgCurrentDayIcon;
    ImageView btnShare;
    Button btnClose, btnRadar;
    private Button btnWeatherDetails;
    private BottomAppBar bottomAppBar;
    private specialEventManager seM;
    private weatherHandler weatherHandler_2;
    /**
     * Daily forecast built by getDayElements; besides the per-day maps it supplies the zone that
     * today() uses, so it must be loaded before dates are derived.
     */
    private dailyWeather dWeather;
    private specialEventConditions se;
    private RelativeLayout layoutCurrentWeather;
    private Bundle bundle;
    private AstronomyInfo astronomyInfo;
    private LinkedHashMap<String, String> astronomyData;
    private CardView layoutCurrentDayDetails, layoutNextRain, layoutCurrentLayout, layoutTrial;
    private RelativeLayout layoutBottomAdvert;
    /**
     * Records whether the last list load found any activity cards; it is set inside the posted
     * runnables, so it changes only after they run.
     */
    private boolean bActivitiesAvailable;
    private FirebaseAnalytics mFirebaseAnalytics;
    private TextView txtNextRainDate, txtNextRainProb, txtTrialDate, txtWind, txtPrecipProb;
    private AdView bottomAdView, adView;
    private InterstitialAd interstitialAd;
    private SwipeRefreshLayout swipeRefreshLayout;
    ScrollView scrollView;
    private BottomNavigationView bottomNavigationView;
    /**
     * Fragment handed to the activity card adapter and saved in onSaveInstanceState; set to this
     * fragment in onCreateView.
     */
    Fragment myFragment;
    private View v;
    private int spinnerCount = 0;


    /**
     * Binds every view, then sets adverts, location, startup weather, listeners and first-run
     * defaults in that order; the refresh needs currentLocation set first, and the listeners need
     * the fields the refresh fills.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.activities_layout_new, container, false);
        // Sets the process-wide default locale to English (US), so any formatting or parsing that
        // relies on the default locale uses English day and month names like the explicit patterns
        // here.
        Locale.setDefault(new Locale("en", "US"));
        listView = v.findViewById(R.id.listviewID);
        progressWorking = v.findViewById(R.id.progressWorking);
        layoutEmptyEvent= v.findViewById(R.id.layoutEmptyEvent);
        txtEmpty=v.findViewById(R.id.txtEmpty);
        txtPrecipProb=v.findViewById(R.id.txtRainProbability);
        txtWind=v.findViewById(R.id.txtWind);
        scrollView=v.findViewById(R.id.scrollLayout);
        dayElementLayout = v.findViewById(R.id.layout_days);
        hourElementLayout = v.findViewById(R.id.layout_hours);
        imgCurrentIcon = v.findViewById(R.id.imgCurrentIcon);
        layoutCurrentWeather = v.findViewById(R.id.layoutEventType);
        txtCurrentDayDate = v.findViewById(R.id.txtCurrentDayDate);
        txtTempCurrent = v.findViewById(R.id.txtTempCurrent);
        txtCurrentDaySummary = v.findViewById(R.id.txtCurrentDaySummary);
        txtCurrentSunrise = v.findViewById(R.id.txtSunrise);
        txtCurrentSunset = v.findViewById(R.id.txtSunset);
        txtCurrentHumidity = v.findViewById(R.id.txtCurrentHumidity);
        txtCurrentCloudCover = v.findViewById(R.id.txtCurrentClouds);
        txtCurrentWindGusts = v.findViewById(R.id.txtCurrentWind);
        txtCurrentPressure = v.findViewById(R.id.txtCurrentPressure);
        txtCurrentUV = v.findViewById(R.id.txtCurrentUV);
        txtCurrentVisibility = v.findViewById(R.id.txtCurrentVisibility);
        txtCurrentMoonset = v.findViewById(R.id.txtMoonset);
        txtCurrentMoonrise = v.findViewById(R.id.txtMoonrise);
        txtCurrentMoonphase = v.findViewById(R.id.txtMoonphase);
        txtCurrentNoon = v.findViewById(R.id.txtNoon);
        txtNextRainDate = v.findViewById(R.id.txtNextRainDate);
        txtNextRainProb = v.findViewById(R.id.txtNextRainProb);
        layoutNextRain = v.findViewById(R.id.layoutNextRain);
        imgCurrentDayIcon = v.findViewById(R.id.imgCurrentDayIcon);
        layoutCurrentDayDetails= v.findViewById(R.id.layoutCurrentDayDetails);
        layoutCurrentLayout=v.findViewById(R.id.specialLayout);
        layoutBottomAdvert = v.findViewById(R.id.layoutBottomAdvert);
        bottomNavigationView = v.findViewById(R.id.bottomNav_view);
        // A null tint list lets the bottom menu icons keep their own colours instead of the menu's
        // selection tint.
        bottomNavigationView.setItemIconTintList(null);
        layoutTrial=v.findViewById(R.id.layoutTrial);
        txtTrialDate=v.findViewById(R.id.txtTrialDate);
        // With no item checkable, the bottom menu never keeps a selected state; its entries act as
        // plain buttons that open other screens.
        setCheckable(bottomNavigationView, false);
        myFragment = SpecialEventActivitiesFragmentNew.this;

        // Created up front so the "home" result listener and the first tooltip step have a handler
        // even before TourGuide.init replaces it.
        mTourGuideHandler = new TourGuide(getActivity());

        // Premium users lose the bottom advert area; the following branch handles everyone else,
        // so exactly one of the two layouts applies.
        if (com.sky.personalweatherman.MainActivity.checkIfPremiumVersion(getContext())) {
            layoutBottomAdvert.setVisibility(View.GONE);
        }

        // Non-premium users see the trial card, a banner loaded into adTop and an interstitial
        // whose close listener requests a fresh ad, so one is ready again after each showing.
        if (!com.sky.personalweatherman.MainActivity.checkIfPremiumVersion(getContext())) {
            layoutTrial.setVisibility(View.VISIBLE);
            adView = (AdView) v.findViewById(R.id.adTop);
            AdRequest adRequest2 = new AdRequest.Builder().build();
            adView.loadAd(adRequest2);
            interstitialAd = new InterstitialAd(getContext());
            interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_id));
            AdRequest adRequest3 = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest3);
            interstitialAd.setAdListener(new AdListener() {
                public void onAdClosed() {
                    // Code to be executed when the interstitial ad is closed
                    AdRequest adRequest4 = new AdRequest.Builder()
                            .build();
                    interstitialAd.loadAd(adRequest4);
                }
            });
         } else {
            layoutTrial.setVisibility(View.GONE);
         }
            try {
            // Extras may be null when the activity was launched without them; the check further
            // down skips the startup-weather block in that case.
            bundle = getActivity().getIntent().getExtras();
            weatherHandler_2 = new weatherHandler();
            csvHandler = new CSVhandler(getContext());
                // The saved default is one string split on ";" into address, latitude and
                // longitude, for example "Place;12.5;-3.25" gives address "Place", lat "12.5" and
                // lng "-3.25"; with fewer than three parts the array access throws and the catch
                // below takes over.
                if (currentLocation.address == null) {
                    //get the default location
                    String locationDetails =csvHandler.readSettingsFile("DefaultLocationDetails");
                    if(locationDetails==null || locationDetails.equals("")) {
                        // With no saved default location the fragment has no view, and none of the
                        // listeners below are set up; only what onResume uses is: its analytics,
                        // and the manager its refresh asks (with no place it finds nothing).
                        seM = new specialEventManager(getContext(), null);
                        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                        return null;
                    } else {
                        String[] locationArray=locationDetails.split(";");
                        currentLocation.address = locationArray[0];//add DefaultLocation
                        currentLocation.lat =locationArray[1];//add DefaultLat;
                        currentLocation.lng =locationArray[2];//add DefaultLng;
                    }

                }

              } catch (Exception e) {
                // Any failure while reading extras or the saved location is only logged, and setup
                // continues with whatever currentLocation already holds.
                e.printStackTrace();
            }
            // From here on the manager is built for the resolved address; the early return above
            // is the only path that builds it with a null place.
            se=new specialEventConditions();
            seM = new specialEventManager(getContext(), currentLocation.address);
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            //get parent fragment manager
            parentFragmentManager = getParentFragmentManager();
            // Without a connection the NoConnection screen is started with request code 100;
            // onActivityResult refreshes the screen when it returns RESULT_OK.
            if (!CheckConnection.checkConnection(getContext())) {
                Intent intent = new Intent(getActivity(), NoConnection.class);
                startActivityForResult(intent, 100);
            } else {
                String selectedLocation="";
                //read the startup weather passed in the launching intent, if any
                if (bundle != null) {
                    // The startup data sits in a nested Bundle under "imw.eventweather" inside the
                    // intent extras, holding "currentWeather" and "startupLocation".
                    bundle=(Bundle) getActivity().getIntent().getExtras().get("imw.eventweather");
                    if (bundle.containsKey("currentWeather")) {
                        today_raw_weather = (String) bundle.get("currentWeather");
                        selectedLocation = (String) bundle.get("startupLocation");
                        if (today_raw_weather==null) {
                            Log.i("Sky","home screen result is null");
                        } else {
                            // Publishing the raw weather under "raw_weather" lets listeners on the
                            // parent fragment manager reuse it without fetching it again.
                            Bundle result = new Bundle();
                            result.putString("raw_weather", today_raw_weather);
                            parentFragmentManager.setFragmentResult("raw_weather", result);
                        }
                    }
                }
            // Missing, empty or "internet_error" startup weather is treated like no connection and
            // routes to the same request-code-100 screen.
            if (today_raw_weather == null) {
                Intent intent = new Intent(getActivity(), NoConnection.class);
                startActivityForResult(intent, 100);
            } else if (today_raw_weather.equals("internet_error")|| today_raw_weather.equals("")) {
                Intent intent = new Intent(getActivity(), NoConnection.class);
                startActivityForResult(intent, 100);
            }
            if (selectedLocation==null) {
                selectedLocation=currentLocation.address;
            } else if (selectedLocation.equals("")) {
                selectedLocation=currentLocation.address;
            }
            }
        // The first refresh runs here; onResume runs another one each time the fragment resumes,
        // so the screen is rebuilt on every return to it.
        try {
            refreshActivitiesScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
            //get values from home screen
           getActivity().getSupportFragmentManager().setFragmentResultListener("home", this, new FragmentResultListener() {
                @Override
                public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                     // Results under "home" report which page is showing; on position "0" the
                     // walkthrough starts only when "Sky_Walkthrough" is "true" and
                     // "Sky_Walkthrough_Home_Shown" is still "false".
                     String position = result.getString("position");
                    Log.i("Sky", "Home Now on position " + position);
                    if (position.equals("0")) {
                        Log.i("Sky", "Yes I am on position 0");
                        if (mTourGuideHandler == null) {
                            mTourGuideHandler = new TourGuide(getActivity());
                        }
                        String show_walkthrough=PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Sky_Walkthrough", "false");
                        //get value of whether home shown
                        String shown_walkthrough=PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Sky_Walkthrough_Home_Shown", "false");
                        // The shown flag is written before the first tooltip appears, so the
                        // walkthrough runs at most once even if this result arrives again.
                        if (show_walkthrough.equals("true") && shown_walkthrough.equals("false")) {
                            //set to true; only run once
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("Sky_Walkthrough_Home_Shown", "true").apply();
                            showWeeklyForecastTooltip();
                        }
                    }
                }
            });



        // Reads any dynamic link attached to the launching intent; success with null data means
        // there was no link, and failures are only logged.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getActivity().getIntent())
                .addOnSuccessListener(getActivity(), new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                            String link=deepLink.toString();
                            Log.i("DeepLink",link);
                            // A link containing "?event" is checked first, so a link that also
                            // contains "?special" is handled as an event.
                            if (link.contains("?event")) {
                                //we have an event type; create the event and move to events screen
                                readDeepLinkEvents(link);
                            } else if (link.contains("?special")) {
                                //show activities filter
                                readDeepLinkSpecialEvent(link);
                            }
                        }
                   }
                })
                .addOnFailureListener(getActivity(), new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w("DeepLink", "getDynamicLink:onFailure", e);
                    }
                });

        // Posted to the main-thread queue, so the next-rain card fills in after onCreateView
        // returns.
        getNextRainInfo();

        // Advances the run counter on each onCreateView and may show the rating dialog.
        checkIfAppRated();

        // Tapping the trial card logs "Home_Trial_Click" and opens ActivityProPoster.
        layoutTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("Home_Trial_Click", bundle);
                Intent intent = new Intent(getActivity(), ActivityProPoster.class);
                startActivity(intent);
            }
        });

            // Premium users jump to the special fragment with bundleKey "Rain"; a fragment result
            // set before the receiver is listening is kept by the fragment manager until a
            // listener for "key" is started.
            layoutNextRain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!com.sky.personalweatherman.MainActivity.checkIfPremiumVersion (getContext())) {
                        loadInterstitialAdvert(true);
                        Intent intent = new Intent(getActivity(), ActivityProPoster.class);
                        startActivity(intent);
                    } else {
                        ((MainActivity) getActivity()).moveToSpecialFragment();
                        Bundle result = new Bundle();
                        result.putString("bundleKey", "Rain");
                        result.putString("location", currentLocation.address);
                        result.putString("raw_weather", today_raw_weather);
                        parentFragmentManager.setFragmentResult("key", result);
                    }
                }
            });

        //if first time running app, set some defaults
        if (checkRunFirstTime()==0) {
            // Retrieve the handler that will receive events from the UI thread
            Handler handler = new Handler();
            // Post a Runnable that will be added to the handler message queue
            // and subsequently run
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //create the default special alarms
                     try {
                        // Runs only when checkRunFirstTime returned 0, i.e. no version was stored
                        // yet. Each timing preference is read with "false" as the marker for
                        // unset; unset values fall back to 5 hours for rain, 4 days for severe
                        // weather and 3 days for weekends.
                        String Time_Rain_Before=PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Sky:Rain:AlertBefore","false");
                        String Time_Rain_Interval=PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Sky:Rain:AlertInterval","false");
                        String Time_Severe_Before=PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Sky:Severe:AlertBefore","false");
                        String Time_Severe_Interval=PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Sky:Severe:AlertInterval","false");
                        String Time_Weekend_Before=PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Sky:Weekend:AlertBefore","false");
                        String Time_Weekend_Interval=PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Sky:Weekend:AlertInterval","false");

                        if (Time_Rain_Before.equals("false")) {
                                 Time_Rain_Before="5";//5 hours
                        }
                        if (Time_Rain_Interval.equals("false")) {
                                 Time_Rain_Interval="hour";
                        }
                        if (Time_Severe_Before.equals("false")) {
                            Time_Severe_Before="4";//4 days
                        }
                        if (Time_Severe_Interval.equals("false")) {
                            Time_Severe_Interval="day";
                        }
                        if (Time_Weekend_Before.equals("false")) {
                            Time_Weekend_Before="3";//3 days
                        }
                        if (Time_Weekend_Interval.equals("false")) {
                            Time_Weekend_Interval="day";
                        }
                        // Creates ten default alarms for the current address; all use "Before"
                        // with an amount and unit except "Tomorrow", which uses "Time" with
                        // "19:00" and "day".
                        AlarmNotificationManager alarmNotificationManager=new AlarmNotificationManager(getContext());
                        alarmNotificationManager.createSpecialAlarm("Rain",currentLocation.address,Time_Rain_Before,Time_Rain_Interval,"Before","current");
                        alarmNotificationManager.createSpecialAlarm("Tomorrow",currentLocation.address,"19:00","day","Time","current");
                        alarmNotificationManager.createSpecialAlarm("Weekend",currentLocation.address,Time_Weekend_Before,Time_Weekend_Interval,"Before","current");
                        alarmNotificationManager.createSpecialAlarm("Windy",currentLocation.address,"3","hour","Before","current");
                        alarmNotificationManager.createSpecialAlarm("Severe Weather",currentLocation.address,Time_Severe_Before,Time_Severe_Interval,"Before","current");
                        alarmNotificationManager.createSpecialAlarm("Poor Air Quality",currentLocation.address,"5","hour","Before","current");
                        alarmNotificationManager.createSpecialAlarm("New Moon",currentLocation.address,"1","day","Before","current");
                        alarmNotificationManager.createSpecialAlarm("Sunscreen",currentLocation.address,"3","hour","Before","current");
                        alarmNotificationManager.createSpecialAlarm("Temperature Extremes",currentLocation.address,"1","day","Before","current");
                        alarmNotificationManager.createSpecialAlarm("Stargazing",currentLocation.address,"3","hour","Before","current");
                        //favourite activities by default
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("Sky:Tomorrow Activities:Favourite", "true").apply();
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("Sky:Weekend Activities:Favourite", "true").apply();
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("Sky:Rain:Favourite", "true").apply();
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("Sky:Severe Weather:Favourite", "true").apply();
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("Sky:Cold Days:Favourite", "true").apply();
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("Sky:Serene Day:Favourite", "true").apply();
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("Sky:Temperature Extremes:Favourite", "true").apply();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Every branch returns true; weekend and tomorrow open the special fragment for all users,
        // while radar opens for premium users only and sends others to the pro poster.
        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                if (item.getItemId() == R.id.menu_radar_map) {
                    //move to radar map activity
                    //set analytics
                    Bundle bundle = new Bundle();
                    mFirebaseAnalytics.logEvent("Home_Radar_Click", bundle);

                    // Non-premium users go to the pro poster instead of the radar screen.
                    if (!com.sky.personalweatherman.MainActivity.checkIfPremiumVersion(getContext())) {
                        loadInterstitialAdvert(true);
                        Intent intent = new Intent(getActivity(), ActivityProPoster.class);
                        startActivity(intent);
                    } else {
                        //move to the screen
                        Intent intent = new Intent(getContext(), RadarFragment.class);
                        startActivity(intent);
                    }

                } else if(item.getItemId() == R.id.menu_weekend) {
                    //move to weekend activity
                    //set analytics
                    Bundle bundle = new Bundle();
                    mFirebaseAnalytics.logEvent("Home_Weekend_Click", bundle);
                    // Non-premium users call the advert hook first, then take the same path as
                    // premium users.
                    if (!com.sky.personalweatherman.MainActivity.checkIfPremiumVersion(getContext())) {
                        //if not a premium user, show the interstitial ad
                        loadInterstitialAdvert(true);
                    }

                    //move to the special events screen
                    ((MainActivity) getActivity()).moveToSpecialFragment();
                    Bundle result = new Bundle();
                    result.putString("bundleKey", "Weekend Activities");
                    result.putString("location",currentLocation.address);
                    result.putString("raw_weather",today_raw_weather);
                    parentFragmentManager.setFragmentResult("key", result);
                } else if(item.getItemId() == R.id.menu_tomorrow) {
                    //move to tomorrow activity
                    //set analytics
                    Bundle bundle = new Bundle();
                    mFirebaseAnalytics.logEvent("Home_Tomorrow_Click", bundle);
                    if (!com.sky.personalweatherman.MainActivity.checkIfPremiumVersion(getContext())) {
                        //if not a premium user, show the interstitial ad
                        loadInterstitialAdvert(true);
                    }
                    //move to the special events screen
                    ((MainActivity) getActivity()).moveToSpecialFragment();
                    Bundle result = new Bundle();
                    result.putString("bundleKey", "Tomorrow Activities");
                    result.putString("location",currentLocation.address);
                    result.putString("raw_weather",today_raw_weather);
                    parentFragmentManager.setFragmentResult("key", result);
                }
                return true;
            }
        });

            // Converts the shown day label back into a forecast key and opens
            // SpecialEventWeatherActivity for that day when the built event is active.
            layoutCurrentDayDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The label is written by getDayWeatherElements as "EEEE, dd MMM" with no
                    // year.
                    String value=txtCurrentDayDate.getText().toString();

                    Bundle bundle = new Bundle();
                    mFirebaseAnalytics.logEvent("Home_CurrentDay_Click", bundle);

                    // An empty label means no day has been drawn yet, so today's key is used;
                    // otherwise the current year is appended before parsing and the date is
                    // reformatted to "EEE dd/MM/yyyy".
                    if (value.equals("")) {
                        value=LocalDate.now().format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH));
                    } else {
                        LocalDate currentDate = LocalDate.parse(value +" "+ LocalDate.now().getYear(), DateTimeFormatter.ofPattern("EEEE, dd MMM yyyy", Locale.ENGLISH));
                        value = currentDate.format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH));
                    }
                    try {
                        //The selected day's weather elements are retrieved and passed to the special event weather screen
                        specialEvent wEvent =getDayElementHourlySpecialEvent(value);
                        // A null event is turned into an exception so the catch below only logs it
                        // and no screen opens.
                        if (wEvent==null) {
                            throw new Exception("hourly weather null");
                        } else {
                            if (wEvent.isActive()) {
                                Context context = getContext();

                                Intent intent = new Intent(context, SpecialEventWeatherActivity.class);
                                intent.putExtra(EXTRA_MESSAGE, wEvent);
                                getContext().startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Same behaviour as the current-day card: the shown date becomes a key, the hourly
            // event is built and opened when active.
            layoutCurrentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String value=txtCurrentDayDate.getText().toString();

                    Bundle bundle = new Bundle();
                    mFirebaseAnalytics.logEvent("Home_CurrentDay_Click", bundle);

                    if (value.equals("")) {
                        value=LocalDate.now().format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH));
                    } else {
                        LocalDate currentDate = LocalDate.parse(value +" "+ LocalDate.now().getYear(), DateTimeFormatter.ofPattern("EEEE, dd MMM yyyy", Locale.ENGLISH));
                        value = currentDate.format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH));
                    }
                    try {
                        //The selected day's weather elements are retrieved and passed to the special event weather screen
                        specialEvent wEvent =getDayElementHourlySpecialEvent(value);
                        if (wEvent==null) {
                            throw new Exception("hourly weather is null");
                        } else {
                            if (wEvent.isActive()) {
                                Context context = getContext();
                                Intent intent = new Intent(context, SpecialEventWeatherActivity.class);
                                intent.putExtra(EXTRA_MESSAGE, wEvent);
                                getContext().startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        return v;
    }

    public void loadInterstitialAdvert(boolean showAdvert) {
    }
    /**
     * When doesAppLiteExist reports the lite app, shows a dialog whose button sends ACTION_DELETE
     * for the package in the URI, which asks the system to uninstall that package, then closes the
     * dialog.
     */
    private void CheckLiteVersionInstalled() {
        if (com.sky.personalweatherman.MainActivity.doesAppLiteExist(getContext())) {

            Dialog d = new Dialog(getContext());
            d.setContentView(R.layout.dialog_uninstall_liteversion);
            Button btnUninstall = (Button) d.findViewById(R.id.btnUninstallLite);
            btnUninstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //show the uninstall guide
                    Log.i("Sky", "Requesting to uninstall lite version");
                    Uri packageURI = Uri.parse("package:com.sky.personalweatherman");
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    startActivity(uninstallIntent);
                    d.dismiss();
                }
            });
            d.show();
        } else {
            Log.i("Sky", "Lite Version not detected");
        }
    }
    /**
     * Rebuilds the whole screen in order: day cards (which also load dWeather), today's key, the
     * posted activity-list load, time zone, toolbar title and the selected day's details.
     * getDayElements must run first, because today() reads the forecast's zone from dWeather.
     */
    private void refreshActivitiesScreen() {
        try {
            new specialEventConditions().setContext(getContext());
            Log.i("ActivityScreen", "refreshing activities");
            // Replaces the day summaries; the day cards, the day details lookup and the date keys
            // below all depend on this call having run.
            elementMap = getDayElements();

            if (elementMap == null) {
                ((MainActivity) getActivity()).restartApp();
            }
            // Horizontal strip of day cards; the adapter receives this fragment along with the
            // summaries.
            dayElementAdaptor = new CustomCardDayElementAdaptor(getActivity(), SpecialEventActivitiesFragmentNew.this, elementMap);
            dayElementAdaptor.setHasStableIds(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
            ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
            dayElementLayout.setLayoutManager(layoutManager);
            dayElementLayout.setItemAnimator(new DefaultItemAnimator());
            dayElementLayout.setAdapter(dayElementAdaptor);

            //add in current day details
            LocalDate currentDate = today();
            // Uses the forecast's zone through today(), so the key names the place's current day
            // rather than the device's.
            selectedItemText = currentDate.format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH));

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            //add dates to spinner
            LinkedHashMap<String, String> dateMap = getDayDatesMap();
            List<Object> dateList = new ArrayList<Object>();
            // adding each element from the ArrayList
            for (Map.Entry<String, String> entry : dateMap.entrySet()) {
                dateList.add(entry.getKey());
            }
            ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.spinner_daysofweek_item, dateList);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The spinner is shown here and hidden in every branch of the posted runnable.
            progressWorking.setVisibility(View.VISIBLE);
            Handler handler = new Handler();

            // load the activities for the selected day
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs after refreshActivitiesScreen returns, on the same thread, so the time
                    // zone, toolbar and day details below are set before the activity list fills
                    // in.
                    specialEventActivties = seM.getSpecialEventDayActivites(selectedItemText, currentLocation.address);
                    if (specialEventActivties == null) {
                        listView.setAdapter(null);
                        listView.setVisibility(View.GONE);
                        bActivitiesAvailable = false;
                        progressWorking.setVisibility(View.GONE);
                    } else  {
                        if (specialEventActivties.isEmpty()) {
                            listView.setAdapter(null);
                            listView.setVisibility(View.GONE);
                            bActivitiesAvailable = false;
                            progressWorking.setVisibility(View.GONE);
                        } else {
                            // Falls back to the parent fragment only if myFragment has not been
                            // set yet.
                            if (myFragment == null) {
                                myFragment = getParentFragment();
                            }
                            // The adapter receives the parent fragment manager so each card can
                            // post results to other fragments.
                            listAdaptor = new CustomCardSpecialEventActivityAdaptor(getActivity(), myFragment, parentFragmentManager, specialEventActivties);
                            listAdaptor.setHasStableIds(true);

                            //The layout manager handles the placement and behaviour of views as they are scrolled onto and off the screen.
                            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
                            //set the layout manager to horizontal
                            ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
                            listView.setLayoutManager(layoutManager);

                            listView.setItemAnimator(new DefaultItemAnimator());

                            listView.setAdapter(listAdaptor);
                            progressWorking.setVisibility(View.GONE);
                            bActivitiesAvailable = true;
                        }
                    }
                }
            });
            //set the current weather details
            current_timeZone=seM.getTimeZone();

            // The toolbar title reads the first hourly temperature from seM, so it reflects the
            // manager's data.
            setCurrentTempToolbar();
            // Draws the details for today's key; a failure here asks the activity to restart the
            // app.
            try {
                    getDayWeatherElements(selectedItemText);
            } catch (Exception e) {
                e.printStackTrace();
                ((MainActivity) getActivity()).restartApp();
            }
        } catch (Exception e) {
            ((MainActivity) getActivity()).restartApp();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
       }

       /**
        * Compares the stored "SkyVersion" with the version string in code and writes the new value
        * whenever they differ, so only the first call after an install or update returns 0 or 2,
        * and later calls return 1.
        */
       private int checkRunFirstTime() {
           //checks whether the app is running for the first time as well as when the version number changes
        /*
        returns 0 if first time installed run
        returns 1 if not first time running
        returns 2 if not first time running but version changed
         */
           String versionString = "2.90149";
        String retVal = "0";
        SharedPreferences sP=PreferenceManager.getDefaultSharedPreferences(getContext());
        retVal=sP.getString("SkyVersion","0");
        //compare the version codes versionString and retVal
        if (versionString.equals(retVal)) {
            //versions match
            return 1;
        } else {
            //version codes do not match; update the stored version string
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("SkyVersion", versionString).apply();
            // A stored value of "0" (the default when nothing is saved) means no version was ever
            // recorded, so this is the first run.
            if (retVal.equals("0")) {
                return 0;
            }
            return 2;
        }
    }

    /**
     * Opens the special fragment with the filter named in the link, along with the current address
     * and startup weather.
     */
    private void readDeepLinkSpecialEvent(String link) {
        try {
            // The link carries an encoded query: the text from just after "?" in "?special%3D" up
            // to the first "&" is kept, so "…?special%3DRain&x" gives "special%3DRain". With no
            // "&", substring throws and the catch logs it.
            String special= link.substring(link.indexOf("?special%3D")+1,link.indexOf("&"));
            // Skips past the encoded "=" (three characters), so "special%3DRain" becomes "Rain".
            String filter=special.substring(special.indexOf("%3D")+3);
            Log.i("DeepLink",filter);
            Toast.makeText(getActivity(), filter, Toast.LENGTH_LONG);
            ((MainActivity) getActivity()).moveToSpecialFragment();
            Bundle result = new Bundle();
            // The filter taken from the link is sent as the filter key; the location always
            // comes from currentLocation.
            result.putString("bundleKey", filter);
            result.putString("location",currentLocation.address);
            result.putString("raw_weather",today_raw_weather);
            parentFragmentManager.setFragmentResult("key", result);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Creates an event described by a deep link, unless its start time has passed, then switches
     * to the events fragment, asks it to reload through "RefreshEventList" and shows a
     * confirmation dialog.
     */
    private void readDeepLinkEvents(String link) {
        try {
            //event details are separated by ';': name;date(ddMMyyyy);start;end;alert;location
            String event= link.substring(link.indexOf("?event%3D")+1,link.indexOf("&"));
            String details=event.substring(event.indexOf("%3D")+3);
            Log.i("DeepLink",details);
            Toast.makeText(getActivity(), details, Toast.LENGTH_LONG);
            // Six ';'-separated fields are needed; fewer makes an index access throw, which the
            // catch below logs without creating anything.
            String[] eventValues=details.split(";");
            String eventName=eventValues[0].replace("-"," ");
            // The eight-digit ddMMyyyy field gets slashes after its second and fourth characters
            // to match the "dd/MM/yyyy" pattern.
            String eventDate = eventValues[1].substring(0, 2) + "/" + eventValues[1].substring(2, 4) + "/" + eventValues[1].substring(4);
            // Start, end and alert fields are whole hours; "10" becomes "10:00".
            String eventStartTime = eventValues[2] + ":" + "00";
            String eventEndTime = eventValues[3] + ":" + "00";
            String eventAlertTime = eventValues[4] + ":" + "00";
            String eventLocation = eventValues[5];
            // Expiry depends only on the start date and time, compared with the device clock.
            LocalDateTime localDateTime = LocalDateTime.parse(eventDate + " " + eventStartTime, DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.ENGLISH));
            if (LocalDateTime.now().isAfter(localDateTime)) {
                Toast.makeText(getActivity(), eventName + " has expired.", Toast.LENGTH_LONG);
            } else {
                // The event is stored for the current location's coordinates and zone, with the
                // link's location text kept as a separate field and alert units "-1".
                if (createEvent(eventName, currentLocation.address, currentLocation.lat, currentLocation.lng, current_timeZone, eventDate, eventStartTime, eventEndTime, eventAlertTime, eventLocation, "-1")) {
                    ((MainActivity) getActivity()).moveToEventFragment();
                    Bundle result = new Bundle();
                    result.putString("bundleKey", "bundle");
                    parentFragmentManager.setFragmentResult("RefreshEventList", result);
                    Dialog d = new Dialog(getActivity());
                    d.setContentView(R.layout.deeplink_event_created);
                    TextView txtEventDetails=(TextView) d.findViewById(R.id.txtEventDetails);
                    txtEventDetails.setText("The " + eventName + " event has been created.");
                    d.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true only when a new event was written; an existing name shows a toast and returns
     * false, and a write failure is logged and also returns false.
     */
    private boolean createEvent (String eventName, String location, String eventLat, String eventLng, String eventTimeZone, String eventDate, String eventStartTime, String eventEndTime, String eventAlertTime, String eventLocation, String alertUnits) {
        try {
            //check if event already exists
            CSVhandler csvHandler=new CSVhandler(getContext());
            // Duplicates are judged by event name alone.
            if (!csvHandler.doesEventExist(eventName)) {
                //create an event
                try {
                    // The value written after the alert time is
                    // SystemClock.currentThreadTimeMillis, the calling thread's running time in
                    // milliseconds; the event date is passed in two positions.
                    csvHandler.writeEventFile(eventName, eventDate, eventStartTime, eventEndTime, location, eventLat, eventLng, eventLocation, eventAlertTime, String.valueOf(SystemClock.currentThreadTimeMillis()), "Event", "-1", alertUnits, eventTimeZone, eventDate);
                    //trigger analytics code
                    mFirebaseAnalytics.logEvent ("DayEvent_"+eventName, new Bundle());
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                //acknowledge event exists
                Toast.makeText(getContext(), eventName + " already exists.", Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Only stores the key; processSpecialEvent or getDayWeatherElements must be called to redraw,
     * and the next refreshActivitiesScreen sets it back to today.
     */
    public void setSelectedItemText(String itemText) {
        selectedItemText = itemText;
    }

    /**
     * Reads the raw weather for the current address, stores the parsed daily forecast in dWeather
     * and reduces each day's hours to one summary map.
     */
    private ArrayList<LinkedHashMap<String, String>> getDayElements() {
        ArrayList<LinkedHashMap<String, String>> weather = new ArrayList<>();
        try {
            CSVhandler csvHandler=new CSVhandler(getContext());
            String dateClicked = "";
            String rawDailyWeather = "";
            // The empty date string is passed to getRawWeather as the date argument.
            rawDailyWeather = MainActivity.getRawWeather(getContext(), currentLocation.address, dateClicked);
            hourlyWeather hWeather = new hourlyWeather(rawDailyWeather);
            // Assigning dWeather here is a side effect that today(), getDayWeatherElements and
            // getDayElementHourlySpecialEvent rely on.
            dWeather = hWeather.getDailyWeather();
            ArrayList<LinkedHashMap<String, String>> wList = dWeather.getWeeklyWeather();
            for (int i = 0; i < wList.size(); i++) {
                LinkedHashMap<String, String> weatherElement = wList.get(i);
                LinkedHashMap<String, String> dayWeatherElement = new LinkedHashMap<>();
                String date =   weatherElement.get("Date");
                //get the minimum temperature and maximum temperature
                ArrayList<LinkedHashMap<String, String>> hourlyWeatherList = hWeather.getHourlyWeatherFromDate(date, "00:00", "23:00");
                // Low and high both start from the first hour, so a day with no hourly entries
                // throws and ends the loop, and only the days already added are returned.
                double minimum_temp = Double.parseDouble(hourlyWeatherList.get(0).get("Temperature"));
                double maximum_temp = Double.parseDouble(hourlyWeatherList.get(0).get("Temperature"));
                double rain_probability = 0.0;
                double rain_intensity = 0.0;
                 // For hours with temperatures 10, 14 and 8, probabilities 0.2, 0.6 and 0.1 and
                 // intensities 0.5, 1.0 and 0, the summary holds low 8.0, high 14.0, probability
                 // 0.6 and intensity 1.5.
                 for (int j = 0; j < hourlyWeatherList.size(); j++) {
                    LinkedHashMap<String, String> hMap_2 = hourlyWeatherList.get(j);
                    double current_temp = Double.parseDouble(hMap_2.get("Temperature"));
                    double current_rain_probability = Double.parseDouble(hMap_2.get("Precipitation Probability"));
                    double current_rain_intensity = Double.parseDouble(hMap_2.get("Precipitation Intensity"));
                    if (current_temp < minimum_temp) {
                        minimum_temp = current_temp;
                    }
                    if (current_temp > maximum_temp) {
                        maximum_temp = current_temp;
                    }
                    if (current_rain_probability > rain_probability) {
                        rain_probability = current_rain_probability;
                    }
                    // Intensity is summed over the day's hours, while probability keeps the single
                    // highest hour.
                    rain_intensity = rain_intensity+current_rain_intensity;
                }
                // Values are stored as String.valueOf(double), for example "14.0", and read back
                // with Double.parseDouble.
                dayWeatherElement.put("Date", date);
                dayWeatherElement.put("Icon", weatherElement.get("Icon"));
                dayWeatherElement.put("Precipitation Probability", String.valueOf(rain_probability));
                dayWeatherElement.put("Precipitation Intensity", String.valueOf(rain_intensity));
                dayWeatherElement.put("Temperature Low", String.valueOf(minimum_temp));
                dayWeatherElement.put("Temperature High", String.valueOf(maximum_temp));
                weather.add(dayWeatherElement);
            }
        } catch (Exception e) {
            // A failure part-way is only logged; the method then returns the days built so far,
            // possibly none.
            e.printStackTrace();
        }
        return weather;
    }

    /**
     * Keeps only the time of a "EEE dd/MM/yyyy HH:mm" string, so a value ending " 07:30" gives
     * "07:30"; other shapes throw a parse exception.
     */
    private String formatDateToTime(String dateToFormat) {
        DateTimeFormatter dtf=DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
        DateTimeFormatter dformatter=DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);
        LocalDateTime dateTime=LocalDateTime.parse(dateToFormat, dformatter);
        return dtf.format(dateTime);
    }
    /**
     * Returns the position of the first entry whose text equals the given text, or 0 when none
     * does, so a miss looks the same as a match on the first entry.
     */
    public int getSpinnerId(Spinner spin, String text){
        int index = 0;
        SpinnerAdapter adap = spin.getAdapter();
        // Loop through the values of the spinner adapter
        for(int i = 0; i < adap.getCount(); i++){
            // Check if the current value matches the passed in text
            if(adap.getItem(i).toString().equals(text)){
                // Set the spinner adapter index
                index = i;
                break; // terminate loop
            }
        }
        return index;
    }

    /**
     * Looks up a short day name such as "Mon" in the seven-day map; a name outside that map gives
     * null.
     */
    private String getDateFromDay(String dayString){
        LinkedHashMap<String,String> datesMap = getDayDatesMap();
        return datesMap.get(dayString);
    }
    /** Today at the forecast's place, or on the device while no forecast (and so no zone) is loaded. */
    private LocalDate today() {
        return dWeather == null || dWeather.getTime_zone() == null ? LocalDate.now() : LocalDate.now(ZoneId.of(dWeather.getTime_zone()));
    }
    /**
     * Maps each short day name to its full key for seven days starting today; the seven names
     * differ, so no key is overwritten, and insertion order keeps today first.
     */
    private LinkedHashMap<String,String> getDayDatesMap() {
        DateTimeFormatter dateFormatter=DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);
        DateTimeFormatter dayFormatter=DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH);
        LinkedHashMap<String,String> dMap=new LinkedHashMap<String,String>();
        LocalDate currentDate = today();
        for (int i = 0; i < 7; i++) {
            dMap.put(dayFormatter.format(currentDate),dateFormatter.format(currentDate));
            currentDate = currentDate.plusDays(1);
        }
        return dMap;
    }
    /**
     * Draws the details for one day key: two days of hourly data, that day's summary, astronomy
     * times, temperatures, conditions with alert colours and the hourly strip. Any failure stops
     * the drawing at that point and is only logged.
     */
    public boolean getDayWeatherElements(String dateString) {
        try {
            LinkedHashMap<String, String> dWeatherMap;
            //load the hourly weather array adapter
            DateTimeFormatter formatter=DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);
            // The next day's key is needed so the hourly strip continues past midnight.
            LocalDate localDate = LocalDate.parse(dateString,formatter);
            String nextDate=localDate.plusDays(1).format(formatter);

            hourlyWeather hWeather = seM.gethWeather();
            // The list holds the selected day's hours followed by the next day's, so its first
            // entry is the earliest hour returned for the selected day.
            hourlyWeatherList = hWeather.getHourlyWeatherFromDate(dateString, "00:00", "23:00");
            ArrayList<LinkedHashMap<String, String>> nextDayhWeatherList=hWeather.getHourlyWeatherFromDate(nextDate, "00:00", "23:00");
            hourlyWeatherList.addAll(nextDayhWeatherList);
            dWeatherMap = dWeather.getDayWeather(dateString);
            LinkedHashMap<String, String> cDayWeatherMap = new LinkedHashMap<>();
            //get high low temp details
            for (int i=0; i<elementMap.size();i++) {
                // Low and high come from the summaries in elementMap; if no Date matches, the map
                // stays empty and the parse below throws into the catch.
                if (elementMap.get(i).get("Date").equals(dateString)) {
                    cDayWeatherMap=elementMap.get(i);
                    break;
                }
            }
            Handler handler4 = new Handler();
            // Posted to run after the rest of this method; it uses stored astronomy data for the
            // place and date when present and downloads it otherwise.
            handler4.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        astronomyInfo = new AstronomyInfo(getContext(), dateString, currentLocation.address, currentLocation.lat, currentLocation.lng);
                        if (astronomyInfo.doesAstronomyDataExist(currentLocation.address, dateString)) {
                            astronomyData = astronomyInfo.getAstronomyData(currentLocation.address, dateString);
                        } else {
                            astronomyData = astronomyInfo.downloadAstronomyData(dateString, currentLocation.address, currentLocation.lat, currentLocation.lng);
                        }
                        txtCurrentMoonrise.setText(astronomyData.get(AstronomyInfo.getKey(AstronomyInfo.MOONRISE)));
                        txtCurrentMoonset.setText(astronomyData.get(AstronomyInfo.getKey(AstronomyInfo.MOONSET)));
                        String todayNoon=astronomyData.get(AstronomyInfo.getKey(AstronomyInfo.NOON));
                        txtCurrentNoon.setText(todayNoon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            String temperatureLow;
            String temperatureHigh;
            String temperatureCurrent;
            String humidity;
            String clouds;
            String wind;
            String uv;
            String visibility;
            String pressure;
            // Under "C" the stored values are shown rounded; any other unit runs them through
            // convertCelsiusFarenheit first, e.g. 14.6 shows as 15 after Math.round.
            if (com.sky.personalweatherman.MainActivity.getUnits(getContext()).equals("C")) {
               temperatureLow = String.valueOf(Math.round(Double.parseDouble((cDayWeatherMap.get("Temperature Low")))));
               temperatureHigh = String.valueOf(Math.round(Double.parseDouble(cDayWeatherMap.get("Temperature High"))));
               temperatureCurrent = String.valueOf(Math.round(Double.parseDouble(hourlyWeatherList.get(0).get("Temperature"))));
            } else {
                temperatureLow = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(cDayWeatherMap.get("Temperature Low")))));
                temperatureHigh = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(cDayWeatherMap.get("Temperature High")))));
                temperatureCurrent = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(hourlyWeatherList.get(0).get("Temperature")))));
            }
            txtTempCurrent.setText(temperatureCurrent+"° right now");
            // The "Icon" field is a drawable resource id; it is parsed and set on the image
            // directly.
            double iconCode =  Integer.valueOf(hourlyWeatherList.get(0).get("Icon"));
            imgCurrentIcon.setImageResource((int) iconCode);

            LocalDate cDate = LocalDate.parse(dateString,DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH));
            String cdStr=cDate.format(DateTimeFormatter.ofPattern("EEEE, dd MMM", Locale.ENGLISH));
            // Written without a year; the day-card click listeners append the current year to
            // parse it back.
            txtCurrentDayDate.setText(cdStr);
            txtCurrentDaySummary.setText(dWeatherMap.get("Summary"));

            txtCurrentSunrise.setText(dWeatherMap.get("Sunrise Time"));
            txtCurrentSunset.setText(dWeatherMap.get("Sunset Time"));

            imgCurrentDayIcon.setImageResource(Integer.valueOf(dWeatherMap.get("Icon")));

            // Moon phase is a fraction scaled by 100, so 0.25 becomes 25 before roundDouble and
            // the "%" suffix.
            String moonPhase= String.valueOf(MainActivity.roundDouble(Double.parseDouble(dWeatherMap.get("Moon Phase"))*100))+ "% ";
            txtCurrentMoonphase.setText(moonPhase);

            //Humidity
            double dHumidity = Double.parseDouble(dWeatherMap.get("Humidity"))*100;
            // Humidity is also a fraction, so 0.82 becomes 82 and is compared against
            // se.getAlertValue("Humidity") after scaling.
            humidity = MainActivity.roundDouble(dHumidity)+ "% ";
            txtCurrentHumidity.setText(humidity);
            if (dHumidity >= se.getAlertValue("Humidity")) {
                txtCurrentHumidity.setTextColor(getContext().getResources().getColor(R.color.alert));
            } else {
                txtCurrentHumidity.setTextColor(getContext().getResources().getColor(R.color.quantum_grey800));
            }
            // Gusts are compared numerically before the value is replaced by the text from
            // getWindAnalysis.
            Double wind_gust = Double.parseDouble(dWeatherMap.get("Wind Gusts"));
            if (wind_gust >= se.getAlertValue("Wind")) {
                txtCurrentWindGusts.setTextColor(getContext().getResources().getColor(R.color.alert));
            } else {
                txtCurrentWindGusts.setTextColor(getContext().getResources().getColor(R.color.quantum_grey800));
            }
            wind= weatherHandler.getWindAnalysis(dWeatherMap.get("Wind Gusts"));
            txtCurrentWindGusts.setText(wind);
            clouds = MainActivity.roundDouble(Double.parseDouble(dWeatherMap.get("Cloud Cover"))*100)+ "% ";
            txtCurrentCloudCover.setText(clouds);
            // Pressure and visibility are truncated by an int cast, so 1013.7 shows as "1013".
            pressure = String.valueOf((int) Double.parseDouble(dWeatherMap.get("Pressure")));

            txtCurrentPressure.setText(pressure);
            uv = dWeatherMap.get("UV");
            // UV is compared as a number first, then replaced by the meaning text from
            // getUVIndexMeaning.
            if (Double.parseDouble(uv) >= se.getAlertValue("UV")) {
                txtCurrentUV.setTextColor(getContext().getResources().getColor(R.color.alert));
            } else {
                txtCurrentUV.setTextColor(getContext().getResources().getColor(R.color.quantum_grey800));
            }

            uv = hourlyWeather.getUVIndexMeaning(uv) ;
            txtCurrentUV.setText(uv);
            double dVisibility = Double.parseDouble(dWeatherMap.get("Visibility"));
            visibility = String.valueOf((int) dVisibility);
            txtCurrentVisibility.setText(visibility);

            //rainfall or precip
            double rainFall = Double.parseDouble(dWeatherMap.get("Precipitation Probability"));
            String probRain = MainActivity.roundDouble(rainFall*100)+ "% ";
            // Rounds intensity to one decimal: 0.26 × 10 = 2.6 rounds to 3, divided by 10 gives
            // 0.3.
            double rainIntensity = (double)Math.round(Double.parseDouble(dWeatherMap.get("Precipitation Intensity"))*10)/10;
            txtPrecipProb.setText(probRain);
            // Probability is compared as an unscaled fraction; intensity is checked only when
            // probability is under its threshold, and either one turns the text the alert colour.
            if(rainFall>se.getAlertValue("Rain Probability")) { //it is raining
                txtPrecipProb.setTextColor(getContext().getResources().getColor((R.color.alert)));
            } else if(rainIntensity>se.getAlertValue("Rain")) {
                txtPrecipProb.setTextColor(getContext().getResources().getColor(R.color.alert));
            } else {
                txtPrecipProb.setTextColor(getContext().getResources().getColor(R.color.quantum_grey800));
            }
            //set list view
            hourElementAdaptor = new CustomCardHourElementAdaptor(getActivity(), SpecialEventActivitiesFragmentNew.this, hourlyWeatherList);
            // The hourly strip is built last, from the two-day list above.
            hourElementAdaptor.setHasStableIds(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
            ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
            hourElementLayout.setLayoutManager(layoutManager);
            hourElementLayout.setItemAnimator(new DefaultItemAnimator());
            hourElementLayout.setAdapter(hourElementAdaptor);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onResume() {
        // Logs a screen-view event named after this class, then rebuilds the screen, so the date
        // selection returns to today every time the fragment resumes.
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, this.getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getClass().getSimpleName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        refreshActivitiesScreen();
    }

    /**
     * Builds a specialEvent covering "<key> - 00:00" to "<key> - 23:00" for one day key, titled
     * with the full weekday name and filled with that day's hourly list and summary values; any
     * exception returns null.
     */
    public specialEvent getDayElementHourlySpecialEvent(String dateClicked) {
        specialEvent wEvent = null;
        try {
            hourlyWeather hWeather = seM.gethWeather();
            ArrayList<LinkedHashMap<String, String>> hourlyWeatherList = hWeather.getHourlyWeatherFromDate(dateClicked, "00:00", "23:00");
            LinkedHashMap<String, String> dWeatherMap = dWeather.getDayWeather(dateClicked);

            if (hourlyWeatherList == null) {
                wEvent=null;
            } else {
                // Each summary value is taken from the first map returned by dWeather.getWeather
                // for the key.
                String summary=dWeather.getWeather(dateClicked).get(0).get("Summary");
                String high_temp=dWeather.getWeather(dateClicked).get(0).get("Temperature High");
                String low_temp=dWeather.getWeather(dateClicked).get(0).get("Temperature Low");
                String rain_probability=dWeather.getWeather(dateClicked).get(0).get("Precipitation Probability");
                String rain_intensity=dWeather.getWeather(dateClicked).get(0).get("Precipitation Intensity");
                String wind=dWeather.getWeather(dateClicked).get(0).get("Wind Gusts");
                String moonPhase=dWeather.getWeather(dateClicked).get(0).get("Moon Phase");
                String sunrise=dWeather.getWeather(dateClicked).get(0).get("Sunrise Time");
                String sunset=dWeather.getWeather(dateClicked).get(0).get("Sunset Time");
                String moonRise=dWeather.getWeather(dateClicked).get(0).get("Moon Phase");

                LocalDate currentDate = LocalDate.parse(dWeatherMap.get("Date"), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH));
                String title_day=currentDate.format(DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH));
                // The hourly list passed in is the one for this day only, not the two-day list
                // stored in the field.
                wEvent = new specialEvent(title_day,dateClicked+" - 00:00",dateClicked+" - 23:00", hourlyWeatherList);
                wEvent.setIcon(Integer.parseInt(dWeatherMap.get("Icon")));
                wEvent.setLocation(currentLocation.address);
                wEvent.setDay_summary(summary);
                wEvent.setHigh_temp(high_temp);
                wEvent.setLow_temp(low_temp);
                wEvent.setRain_probability(rain_probability);
                wEvent.setRain_intensity(rain_intensity);
                wEvent.setWind(wind);
                wEvent.setSunriseTime(sunrise);
                wEvent.setSunsetTime(sunset);
                wEvent.setMoonPhase(moonPhase);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return wEvent;
    }
    /**
     * Reloads the activity cards and day details for selectedItemText; the performance trace is
     * stopped on every path, including the offline path and the catch.
     */
    public void processSpecialEvent(String bundleKey) {
        //set analytics
        Trace myTrace = FirebasePerformance.startTrace("ProcessSpecialEventActivity");
        try {
            // Offline, nothing is reloaded.
            if (!CheckConnection.checkConnection(getContext())) {
                Toast.makeText(getContext(),"Internet connection not available",Toast.LENGTH_LONG);
                myTrace.stop();
            } else {
                Handler handler = new Handler();
                // getParentFragment returns null when this fragment is attached straight to an
                // activity, and that value goes to the adapter as is.
                Fragment myFragment=getParentFragment();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the refresh path, this load also toggles layoutEmptyEvent and
                        // makes listView visible again when cards exist.
                        specialEventActivties = seM.getSpecialEventDayActivites(selectedItemText, currentLocation.address);
                        if (specialEventActivties == null) {
                            listView.setAdapter(null);
                            layoutEmptyEvent.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            bActivitiesAvailable = false;
                            progressWorking.setVisibility(View.GONE);
                        } else {
                            if (specialEventActivties.isEmpty()) {
                                listView.setAdapter(null);
                                layoutEmptyEvent.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                                bActivitiesAvailable = false;
                                progressWorking.setVisibility(View.GONE);
                            } else {
                                layoutEmptyEvent.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                                listAdaptor = new CustomCardSpecialEventActivityAdaptor(getActivity(), myFragment, getParentFragmentManager(), specialEventActivties);
                                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
                                //set the layout manager to horizontal
                                ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
                                listView.setLayoutManager(layoutManager);
                                listView.setItemAnimator(new DefaultItemAnimator());
                                listView.setAdapter(listAdaptor);
                                bActivitiesAvailable = true;
                            }
                        }
                    }
                });
                //get the selected date details
                getDayWeatherElements(selectedItemText);
                Bundle bundle = new Bundle();
                // The analytics event is named by the selected date key itself.
                mFirebaseAnalytics.logEvent(selectedItemText, bundle);
                myTrace.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
            myTrace.stop();
        }
    }
    /**
     * The title takes the form "Sky (<temp>° <place>)", with "Sky Pro" for premium users; any
     * failure sets the plain "Sky " title.
     */
    private void setCurrentTempToolbar(){ //sets the toolbar title with the current temp and place
        try {
            if (currentLocation.address == null) {
                return;
            }
            String addressArray[]=com.sky.personalweatherman.MainActivity.formatAddress(currentLocation.address);
            if (addressArray==null) {
                return;
            }
            String placeName=addressArray[0];
            // The temperature is the first hourly element held by seM.
            String currentTemp = seM.gethWeather().getHourlyWeatherElement(0).get("Temperature");
            // Fahrenheit is converted and rounded here; Celsius passes through unchanged to
            // roundDouble below.
            if (com.sky.personalweatherman.MainActivity.getUnits(getContext()).equals("F")) {
                currentTemp  = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(currentTemp))));
            }
            String appName="Sky ";

            if (com.sky.personalweatherman.MainActivity.checkIfPremiumVersion(getContext())) {
                appName="Sky Pro ";
            }
            ((MainActivity) getActivity()).setToolbarTitle(appName+"("+com.sky.personalweatherman.MainActivity.roundDouble(Double.parseDouble(currentTemp))+"° "+placeName+")");
        } catch (Exception e) {
            e.printStackTrace();
            ((MainActivity) getActivity()).setToolbarTitle("Sky ");
        }
    }
    /**
     * Highest hourly probability across the two-day list, starting from 0; for hours at 0.1, 0.7
     * and 0.3 it returns "0.7".
     */
    public String getRain_probability() {
        double lRainProb = 0;
        for (int i=0; i<hourlyWeatherList.size();i++ ) {
            double prob = Double.parseDouble(hourlyWeatherList.get(i).get("Precipitation Probability"));
            if (prob>lRainProb) {
                lRainProb = prob;
            }
        }
        return String.valueOf(lRainProb);
    }
    /**
     * Sum of every hourly intensity in the two-day list; 0.5, 0 and 1.2 give "1.7".
     */
    public String getRain_intensity() {
        double lRainInt = 0;
        for (int i=0; i<hourlyWeatherList.size();i++ ) {
            double intensity = Double.parseDouble(hourlyWeatherList.get(i).get("Precipitation Intensity"));
            lRainInt = lRainInt+intensity;
        }
        return String.valueOf(lRainInt);
    }
    /**
     * Highest hourly gust across the two-day list, starting from 0.
     */
    public String getWind() {
        double lWind = 0;
        for (int i=0; i<hourlyWeatherList.size();i++ ) {
            double wind = Double.parseDouble(hourlyWeatherList.get(i).get("Wind Gusts"));
            if (wind>lWind) {
                lWind = wind;
            }
        }
        return String.valueOf(lWind);
    }
    /**
     * The loop covers the whole two-day list, so the result is the highest temperature of the
     * selected day and the following day.
     */
    public String getHigh_temp() {
        //get the highest temp for that day
        double maxTemp=Double.parseDouble(hourlyWeatherList.get(0).get("Temperature"));
        //loop list to determine highest temp
        for (int i=0; i < hourlyWeatherList.size(); i++) {
            LinkedHashMap<String,String> hElement=hourlyWeatherList.get(i);
            double currentTemp=Double.parseDouble(hElement.get("Temperature"));
            if (currentTemp > maxTemp) {
                maxTemp = currentTemp;
            }
        }
        return String.valueOf(maxTemp);
    }
    /**
     * Like getHigh_temp, the minimum is taken across both days in hourlyWeatherList, starting from
     * its first entry.
     */
    public String getLow_temp() {
        //get the lowest temp for that day
        double minTemp=Double.parseDouble(hourlyWeatherList.get(0).get("Temperature"));
        //loop hourly list to determine lowest temp
        for (int i=0; i < hourlyWeatherList.size(); i++) {
            LinkedHashMap<String,String> hElement=hourlyWeatherList.get(i);
            double currentTemp=Double.parseDouble(hElement.get("Temperature"));
            if (currentTemp < minTemp) {
                minTemp = currentTemp;
            }
        }
        return String.valueOf(minTemp);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the NoConnection screen uses request code 100; the screen refreshes only when it
        // returns RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                refreshActivitiesScreen();
            }
        }
    }
     /**
      * Sets the checkable flag on every item of the navigation menu.
      */
     public static void setCheckable(BottomNavigationView bottomNavigationView, boolean checkable) {
    final Menu menu = bottomNavigationView.getMenu();
    for (int i = 0; i < menu.size(); i++) {
        final MenuItem item = menu.getItem(i);
        item.setCheckable(checkable);
    }
}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores myFragment in the saved state under "Sky Filters" through the parent fragment
        // manager while it is added.
        if (myFragment.isAdded()) {
            //save the fragment's instance
            parentFragmentManager.putFragment(outState, "Sky Filters", myFragment);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    private void getNextRainInfo() {
        // Retrieve the handler that will receive events from the UI thread
        Handler handler3 = new Handler();
        // Posted so the next-rain card fills after onCreateView; non-premium users get a prompt
        // instead of data.
        handler3.post(new Runnable() {
            @Override
            public void run() {
                if (!com.sky.personalweatherman.MainActivity.checkIfPremiumVersion(getContext())) {
                    txtNextRainDate.setText("Click here to unlock this feature.");
                    txtNextRainProb.setText("");
                } else {
                    //get the first rain notification
                    ArrayList<specialEvent> eventsList = seM.getSpecialEntries("Rain", currentLocation.address, "", "");
                    // Only the first "Rain" entry returned by seM is shown.
                    if (eventsList == null || eventsList.isEmpty()) {
                        txtNextRainDate.setText("No rain found for the week ahead.");
                        txtNextRainProb.setText("");
                    } else {
                        //get the first element
                        String timeString = eventsList.get(0).getFromTime();
                        // The entry's start is parsed from "EEE dd/MM/yyyy HH:mm".
                        LocalDateTime dateTime = LocalDateTime.parse(timeString, DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH));
                        String timeOfDay = LocalTime.from(dateTime).format(DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH));
                        String dayName = dateTime.format(DateTimeFormatter.ofPattern("EEE, dd MMM HH:mm", Locale.ENGLISH));
                        // Today and tomorrow are judged by the device date, and those days show as
                        // "Today HH:mm" or "Tomorrow HH:mm"; other days keep the "EEE, dd MMM
                        // HH:mm" form.
                        if (dateTime.toLocalDate().atStartOfDay().toLocalDate().equals(LocalDate.now())) {
                            dayName="Today "+timeOfDay;
                        } else if (LocalDate.now().plusDays(1).equals(dateTime.toLocalDate())) {
                            //set to be tomorrow
                            dayName="Tomorrow "+timeOfDay;
                        }

                        txtNextRainDate.setText(dayName);
                        // The probability is a fraction scaled by 100, so 0.45 becomes 45 before
                        // roundDouble and "%".
                        String probRain = MainActivity.roundDouble(Double.parseDouble(eventsList.get(0).getRain_probability()) * 100) + "% ";
                        txtNextRainProb.setText(probRain);
                    }
                }
            }
        });
    }

    /**
     * Starts the four-step walkthrough: weekly strip, current-day card, activity list, hourly
     * strip. Each overlay click cleans up and schedules the next step.
     */
    private void showWeeklyForecastTooltip() {
        //scroll to the weekly layout
       scrollView.scrollTo(0,0);
       // Posting after scrollTo lets the scroll finish before the one-second delayed tooltip is
       // placed on the day strip.
       scrollView.post(new Runnable() {
           @Override
           public void run() {

               //scroll successful. Show tooltip
               Log.i("Sky", "Showing weekly tooltip");
               //clean up any existing tooltips
               mTourGuideHandler.cleanUp();

               // Create the animation on top of the view
               new Handler().postDelayed(new Runnable() {
                   public void run() {
                       mTourGuideHandler = TourGuide.init(getActivity()).with(TourGuide.Technique.CLICK);
                       View myView = getLayoutInflater().inflate(R.layout.layout_tooltip, null, false);
                       TextView txtMessage = (TextView) myView.findViewById(R.id.txtMessage);
                       txtMessage.setText("Hi. You can scroll through the weekly forecast and click for more details.");
                       ToolTip mToolTip = new ToolTip();
                       mToolTip.setBackgroundColor(Color.parseColor("#ffffff"));
                       mToolTip.setTextColor(Color.parseColor("#1138f7"));
                       mToolTip.setShadow(false);
                       mToolTip.setCustomView((ViewGroup) myView);
                       Overlay overlay = new Overlay();
                       overlay.setStyle(Overlay.Style.CIRCLE);
                       // Clicking the overlay ends this step and moves to the current-day card.
                       overlay.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                                mTourGuideHandler.cleanUp();
                               //trigger the next tooltip
                               showCurrentDayDetailsTooltip();
                           }
                       });
                       Pointer pointer = new Pointer();
                       pointer.setColor(Color.parseColor("#1138f7"));

                       mTourGuideHandler.setPointer(pointer);
                       mTourGuideHandler.setToolTip_2(mToolTip);
                       mTourGuideHandler.setOverlay(overlay);

                       mTourGuideHandler.playOn(dayElementLayout);
                   }
               }, 1000); //1 second delay

           }
       });
    }

    /**
     * Second walkthrough step, shown after 500 ms on the current-day card; the existing handler is
     * reused unless it is null.
     */
    private void showCurrentDayDetailsTooltip() {
        Log.i("Sky", "Showing current day tooltip");
        // Create the animation on top of the view
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (mTourGuideHandler==null) {
                    mTourGuideHandler = TourGuide.init(getActivity()).with(TourGuide.Technique.CLICK);
                }
                View myView = getLayoutInflater().inflate(R.layout.layout_tooltip, null, false);
                TextView txtMessage = (TextView) myView.findViewById(R.id.txtMessage);
                txtMessage.setText("Click here for a detailed hourly forecast.");
                ToolTip mToolTip = new ToolTip();
                mToolTip.setBackgroundColor(Color.parseColor("#ffffff"));
                mToolTip.setTextColor(Color.parseColor("#1138f7"));
                mToolTip.setShadow(false);
                mToolTip.setCustomView((ViewGroup) myView);
                Overlay overlay = new Overlay();
                overlay.setStyle(Overlay.Style.CIRCLE);
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTourGuideHandler.cleanUp();
                        //trigger the next tooltip
                        showActivitiesTooltip();

                    }
                });
                Pointer pointer = new Pointer();
                pointer.setColor(Color.parseColor("#1138f7"));
                mTourGuideHandler.setPointer(pointer);
                mTourGuideHandler.setToolTip_2(mToolTip);
                mTourGuideHandler.setOverlay(overlay);
                mTourGuideHandler.playOn(layoutCurrentDayDetails);
            }
        }, 500);
    }

    /**
     * Third step: scrolls to the bottom, then after 500 ms points at the activity list.
     */
    private void showActivitiesTooltip() {
       Log.i("Sky", "Showing activities tooltip");
       scrollView.post(new Runnable() {
           @Override
           public void run() {

               //scroll to the activities layout
               scrollView.fullScroll(ScrollView.FOCUS_DOWN);

               // Create the animation on top of the view
               new Handler().postDelayed(new Runnable() {
                   public void run() {
                       mTourGuideHandler = TourGuide.init(getActivity()).with(TourGuide.Technique.CLICK);
                       View myView = getLayoutInflater().inflate(R.layout.layout_tooltip, null, false);
                       TextView txtMessage = (TextView) myView.findViewById(R.id.txtMessage);
                       txtMessage.setText("You can find weather filters that suit the selected day's weather conditions here.");
                       ToolTip mToolTip = new ToolTip();
                       mToolTip.setBackgroundColor(Color.parseColor("#ffffff"));
                       mToolTip.setTextColor(Color.parseColor("#1138f7"));
                       mToolTip.setShadow(false);
                       mToolTip.setCustomView((ViewGroup) myView);
                       Overlay overlay = new Overlay();
                       overlay.setStyle(Overlay.Style.CIRCLE);
                       overlay.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                               mTourGuideHandler.cleanUp();
                               showHourlyTooltip();
                           }
                       });
                       Pointer pointer = new Pointer();
                       pointer.setColor(Color.parseColor("#1138f7"));
                       mTourGuideHandler.setPointer(pointer);
                       mTourGuideHandler.setToolTip_2(mToolTip);
                       mTourGuideHandler.setOverlay(overlay);
                       mTourGuideHandler.playOn(listView);
                   }
               }, 500);
           }
       });
    }

    /**
     * Last step: scrolls to the bottom and points at the hourly strip; its overlay click only
     * cleans up, ending the chain.
     */
    private void showHourlyTooltip() {
        Log.i("Sky", "Showing hourly tooltip");

       //scroll to the bottom of the layout
       scrollView.post(new Runnable() {
           @Override
           public void run() {
               scrollView.fullScroll(ScrollView.FOCUS_DOWN);

               // Create the animation on top of the view
               new Handler().postDelayed(new Runnable() {
                   public void run() {
                       mTourGuideHandler = TourGuide.init(getActivity()).with(TourGuide.Technique.CLICK);
                       View myView = getLayoutInflater().inflate(R.layout.layout_tooltip, null, false);
                       TextView txtMessage = (TextView) myView.findViewById(R.id.txtMessage);
                       txtMessage.setText("View and click the next 48 hours forecast here.");
                       ToolTip mToolTip = new ToolTip();
                       mToolTip.setBackgroundColor(Color.parseColor("#ffffff"));
                       mToolTip.setTextColor(Color.parseColor("#1138f7"));
                       mToolTip.setShadow(false);
                       mToolTip.setCustomView((ViewGroup) myView);
                       Overlay overlay = new Overlay();
                       overlay.setStyle(Overlay.Style.CIRCLE);
                       overlay.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                               mTourGuideHandler.cleanUp();
                           }
                       });
                       Pointer pointer = new Pointer();
                       pointer.setColor(Color.parseColor("#1138f7"));
                       mTourGuideHandler.setPointer(pointer);
                       mTourGuideHandler.setToolTip_2(mToolTip);
                       mTourGuideHandler.setOverlay(overlay);
                       mTourGuideHandler.playOn(hourElementLayout);
                   }
               }, 500);
           }
       });

    }

    /**
     * Counts runs in "SkyRuns" (default "1") and shows the rating dialog when the stored count is
     * 2 or 5. Starting from nothing, the second and fifth runs show it, and the count stops rising
     * at 6.
     */
    private void checkIfAppRated() {
        try {
            // capture the startup running configuration
            String totalRunsString=PreferenceManager.getDefaultSharedPreferences(getContext()).getString("SkyRuns","1");
            // A stored value that is not a number throws, and the catch only logs it.
            int totalRuns= Integer.parseInt(totalRunsString);
            Log.i("Sky","CheckAppRated "+totalRuns);
            // The count is raised before the dialog shows, so each of these two values triggers
            // the dialog only once.
            if (totalRuns==2 || totalRuns==5) {
                totalRuns=totalRuns+1;
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("SkyRuns", String.valueOf(totalRuns)).apply();
                //show rating dialog
                final Dialog d = new Dialog(getContext());
                d.setContentView(R.layout.dialog_rating_suggest);
                d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                Button btnRateNow = (Button) d.findViewById(R.id.btnRate);
                btnRateNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent_rate = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.sky.personalweatherman"));
                        startActivity(intent_rate);
                        d.dismiss();
                    }
                });
                d.show();
            } else {
                // Counts of 6 or more are left unchanged, so after that no dialog appears and
                // nothing more is written.
                if (totalRuns<6) {
                    totalRuns = totalRuns + 1;
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("SkyRuns", String.valueOf(totalRuns)).apply();
                }
            }
        } catch (Exception e){
             e.printStackTrace();
        }
    }
}
