/*
 * Shows the events screen: a horizontal strip with "Now" and "Tomorrow" weather cards and a
 * vertical list of saved events, each paired with raw weather JSON for its location. onCreateView
 * loads cached weather from CSVhandler, picks the raw weather for the current location, parses it
 * into hourly and daily weather and calls processScreen, then registers listeners and posts
 * setupEventList to the main looper. Other screens reach it through fragment result keys
 * ("events", "eventList", "RefreshEventList"), and it sends category requests to the special
 * fragment under "key". Events whose location has no cached weather are fetched asynchronously,
 * appended to the weather CSV and added to eventList, which MainActivity also holds. Dynamic links
 * can create an event or open a special category.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * Declared Serializable; the tab widgets below are transient, so Java serialization skips them.
 */
public class EventFragment extends Fragment implements Serializable{


    private DecimalFormat decimalFormat;

    /**
     * Key used both to read the startup bundle from the activity intent and to wrap the event
     * bundle passed to EventWeatherActivity.
     */
    public static final String EXTRA_MESSAGE = "imw.eventweather";

    //variables containing results from weather API
    private LinkedHashMap<String,String> todays_weather;
    /**
     * Daily summaries that processScreen looks up by a date string in "EEE dd/MM/yyyy" form; the
     * Now and Tomorrow builders read their "Date" entry, so processScreen must fill these first.
     */
    private LinkedHashMap<String,String> tomorrow_weather;

    //RecyclerViews
    private RecyclerView listView;

    /**
     * Horizontal list holding the Now and Tomorrow cards; tapping it opens the Now event in
     * EventWeatherActivity.
     */
    private RecyclerView layoutCurrentWeather;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * layoutEmpty replaces listView when there are no events; the four buttons each send one
     * category to the special fragment.
     */
    private RelativeLayout layoutEmpty,btnWeekend,btnWeekly,btn_Wind,btn_Rain;

    //UI objects for Tomorrow's weather on Event page
    private TextView txtDate,txtSummary,txtTempLow,txtTempHigh,txtLocation,txtRainProb,txtWindGusts,txtInternetError;

    private ImageView imgCurrentIcon;

    //freq objects
    private ArrayList<eventHandler> eventList;
    /**
     * Parsed from today_raw_weather in onCreateView; dWeather is taken from it, and a null
     * dWeather makes the app relaunch.
     */
    private hourlyWeather hWeather;
    private dailyWeather dWeather;

    //freq variables
    private String current_location,current_timeZone;
    /**
     * Read from the "ShowFutureDayEvents" setting; when false the list shows only events whose
     * isActive() is true.
     */
    private boolean bShowFutureDayEvents;

    //heading
    private TextView heading;
    private Double lng,lat;

    //variables to lookup current weather for task
    private String startupLocation,today_raw_weather="";

    private LinkedHashMap<String,String> uniqueLocations;

    //Google Analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    //Google AdMob
    private InterstitialAd interstitialAd;
    /**
     * Hidden for premium users, loaded with an ad request otherwise.
     */
    private AdView layoutBottomAdvert;

    //Floating Action Button
    private FloatingActionButton btnAdd_Event;

    private EditText specialEvent_txtLocation,input;

    /**
     * Manager used to post category results under "key" for the special fragment.
     */
    FragmentManager parentFragmentManager;

    private CustomCardEventAdaptor eventAdaptor;
    private CustomCardCurrentWeatherAdaptor currentWeatherAdaptor;

    /**
     * Map from a location address to its raw weather JSON, loaded from CSV; read by
     * getCurrentWeather and setupEventList and extended by the async weather callback.
     */
    private LinkedHashMap<String,String> weatherData;
    private PendingIntent myPendingIntent;
    Bundle bundle;

    private Fragment eventFragment;
    /**
     * Replaced by TooltipRunnable when a tooltip is shown and cleaned up by TooltipCleanUpListener
     * or before the next tooltip.
     */
    TourGuide mTourGuideHandler;

    //Tabs
    private transient TabLayout tabLayout;
    private transient ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,Bundle savedInstanceState) {

        decimalFormat = new DecimalFormat("0.00");

        View view = inflater.inflate(R.layout.event_layout, container, false);
        listView = (RecyclerView) view.findViewById(R.id.listviewID);
        layoutEmpty = (RelativeLayout) view.findViewById(R.id.layoutEmpty);
        imgCurrentIcon = (ImageView) view.findViewById(R.id.imgCurrentIcon);
        txtDate = (TextView) view.findViewById(R.id.txtDate);
        txtLocation = (TextView) view.findViewById(R.id.txtLocationEvent);

        txtSummary = (TextView) view.findViewById(R.id.txtSummary);
        txtTempLow = (TextView) view.findViewById(R.id.txtTempLow);
        txtTempHigh = (TextView) view.findViewById(R.id.txtTempHigh);
        txtRainProb = (TextView) view.findViewById(R.id.txtRainProbability);
        txtWindGusts = (TextView) view.findViewById(R.id.txtWind);
        txtInternetError = (TextView) view.findViewById(R.id.txtInternetError);

        layoutCurrentWeather =(RecyclerView) view.findViewById(R.id.layout_current);

        btnAdd_Event = (FloatingActionButton) view.findViewById(R.id.btnAddEvent);

        btnWeekend = (RelativeLayout) view.findViewById(R.id.btnWeekend);
        btnWeekly = (RelativeLayout) view.findViewById(R.id.btnWeekly);
        btn_Rain = (RelativeLayout) view.findViewById(R.id.btnRain);
        btn_Wind = (RelativeLayout) view.findViewById(R.id.btnWind);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);

        layoutBottomAdvert = (AdView) view.findViewById(R.id.bottom_advert);

        uniqueLocations = new LinkedHashMap<>();

        // Created up front so showAddEventTooltip can call cleanUp on it before TooltipRunnable
        // installs a new one.
        mTourGuideHandler = new TourGuide(getActivity());

        startupLocation ="";


        //main task
        try {

            CSVhandler csv = new CSVhandler(getContext());
            // Cached weather is loaded only when the CSV's last-read date passes the check.
            // Otherwise weatherData starts empty, and each place's weather is fetched when needed.
            weatherData = csv.readValidWeatherData();

            // Kept as a field; any failure in the CSV read or here is only logged, and setup
            // continues.
            bundle = getActivity().getIntent().getExtras();

        }
        catch (Exception ex){
            Log.i("Sky","Error here");
            ex.printStackTrace();
        }

        //Google Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        parentFragmentManager = getParentFragmentManager();

        // Local bundle shadows the field; it logs a screen view with the class's simple name as
        // both screen name and class.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getSimpleName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);


        //Pro version and advert check
        if(MainActivity.checkIfPremiumVersion(getContext())){
            layoutBottomAdvert.setVisibility(View.GONE);
        }
        else{
            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(getContext(), getContext().getResources().getString(R.string.admob_app_id));

            layoutBottomAdvert.loadAd(new AdRequest.Builder().build());

            interstitialAd = new InterstitialAd(getContext());
            interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });

        }

        //Walkthrough
        getActivity().getSupportFragmentManager().setFragmentResultListener("events", this, new FragmentResultListener() {
            // Fires when another screen reports the pager position; only position "3" matters
            // here.
            @Override
            public void onFragmentResult(String requestKey, Bundle bundle) {
                String result = bundle.getString("position");
                Log.i("Sky","Walkthrough Events Now on position " + result);
                // Compared as a string; a bundle without "position" gives null, and the equals
                // call then throws.
                if(result.equals("3")){
                    if(mTourGuideHandler == null){
                        mTourGuideHandler = new TourGuide(getActivity());
                    }

                    // Both flags are stored as the strings "true"/"false" and default to "false".
                    String walkthroughStatus = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Sky_Walkthrough","false");
                    String eventWalkthroughStatus = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Sky_Walkthrough_Events_Shown","false");
                    // The tooltip shows once: the overall walkthrough must be on, and the events
                    // flag is set to "true" before showing, so later visits skip it.
                    if(walkthroughStatus.equals("true") && eventWalkthroughStatus.equals("false")){
                        //show
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("Sky_Walkthrough_Events_Shown","true").apply();
                        showAddEventTooltip();
                    }


                }
            }
        });

        //verify internet connection
        if(!CheckConnection.checkConnection(getContext())){
            // Request code 100 routes a RESULT_OK return from NoConnection to onActivityResult,
            // which refreshes the list and sets up special event notifications.
            startActivityForResult(new Intent(getActivity(),NoConnection.class),100);
        }
        else {

            //check connection and get weather
            Bundle eventFragmentBundle = (Bundle) getActivity().getIntent().getExtras().get(EXTRA_MESSAGE);
            if (eventFragmentBundle.containsKey("currentWeather")) {
                Log.i("Sky", "Found current weather in " + "EventFragment");
                today_raw_weather = (String) eventFragmentBundle.get("currentWeather");
                startupLocation = (String) eventFragmentBundle.get("startupLocation");
            }
            // "internet_error" is the sentinel the weather fetch leaves in place of a JSON body.
            // Without weather NoConnection stays up, and its refresh relaunches the app.
            if (today_raw_weather.equals("internet_error") || today_raw_weather.equals("")) {
                startActivityForResult(new Intent(getActivity(), NoConnection.class), 100);
            }
            else {
                // A null or empty startupLocation adopts the current address and reuses the
                // startup weather, as does a matching address. A different address means the
                // device is now elsewhere, so weather for the current address is looked up again;
                // with startup "A" and current "B", getCurrentWeather fetches for "B".
                if (startupLocation == null) {
                    startupLocation = currentLocation.address;
                    hWeather = new hourlyWeather(today_raw_weather);
                }
                else if(startupLocation.equals("")){
                    startupLocation = currentLocation.address;
                    hWeather = new hourlyWeather(today_raw_weather);
                } else if (startupLocation.equals(currentLocation.address)) {
                    Log.d("StartupLocation", startupLocation);

                    hWeather = new hourlyWeather(today_raw_weather);
                }
                //new location detected
                else {
                    Log.d("NewLocation", "detected");
                    today_raw_weather = getCurrentWeather();
                    hWeather = new hourlyWeather(today_raw_weather);
                }

                // Daily weather derived from the hourly parse; processScreen dereferences it, so
                // it runs only when this is non-null.
                dWeather = hWeather.getDailyWeather();


                //final check before main task
                if (dWeather != null) {
                    processScreen();
                } else {
                    //reload all data
                    Intent i = getContext().getPackageManager()
                            .getLaunchIntentForPackage(getContext().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }
            }
        }

        // Taken from the JSON "timezone" field, or "" when the raw weather doesn't parse; used as
        // the time zone of deep-link events.
        current_timeZone = getCurrentTimeZone(today_raw_weather);

        //Dynamic Links
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getActivity().getIntent())
                .addOnSuccessListener(getActivity(), new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                            String link = deepLink.toString();
                            Log.i("DeepLink",link);
                            if(link.contains("?event")){
                                readDeepLinkEvents(link);
                            }
                            else if(link.contains("?special")){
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

        //handler to update the location label
        getActivity().getSupportFragmentManager().setFragmentResultListener("eventList", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle bundle) {
                String bundleKey = bundle.getString("bundleKey");
                String raw_weather = bundle.getString("raw_weather");
                if(bundle.getString("location")!=null) {
                    txtLocation.setText(bundle.getString("location"));
                }
            }
        });

        //handler to allow other screens to refresh the event list
        getActivity().getSupportFragmentManager().setFragmentResultListener("RefreshEventList", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle bundle) {
                refreshEventList();
            }
        });

        //Event List
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                setupEventList();
            }
        };

        new Handler().post(myRunnable);



        //Click handler for Current Weather
        layoutCurrentWeather.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!CheckConnection.checkConnection(getContext())){
                    Toast.makeText(getContext(),"Internet connection not available",Toast.LENGTH_LONG).show();
                }
                else{

                    //advert
                    if(!MainActivity.checkIfPremiumVersion(getContext())){
                        loadInterstitialAdvert();
                    }

                    eventHandler event = getCurrentWeatherEventHours();
                    event.processEvent();

                    Intent intent = new Intent(getActivity(),EventWeatherActivity.class);

                    Bundle b = new Bundle();
                    b.putSerializable("event", event);
                    intent.putExtra(EXTRA_MESSAGE, b);

                    startActivity(intent);

                }

            }
        });

        //Click handler for Weekend btn
        btnWeekend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!CheckConnection.checkConnection(getContext())){
                    Toast.makeText(getContext(),"Internet connection not available",Toast.LENGTH_LONG).show();
                }
                else{
                    //data
                    ((MainActivity)getActivity()).moveToSpecialFragment();

                    Bundle result = new Bundle();
                    result.putString("bundleKey", "Weekend");
                    result.putString("location",currentLocation.address);
                    result.putString("raw_weather",today_raw_weather);
                    parentFragmentManager.setFragmentResult("key", result);
                }

            }
        });


        //Click handler for Weekly btn
        btnWeekly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!CheckConnection.checkConnection(getContext())){
                    Toast.makeText(getContext(),"Internet connection not available",Toast.LENGTH_LONG).show();
                }
                else{
                    ((MainActivity)getActivity()).moveToSpecialFragment();

                    //data
                    Bundle result = new Bundle();
                    result.putString("bundleKey", "Weekly");
                    result.putString("location",currentLocation.address);
                    result.putString("raw_weather",today_raw_weather);
                    parentFragmentManager.setFragmentResult("key", result);
                }

            }
        });

        //Click handler for Wind btn
        btn_Wind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!CheckConnection.checkConnection(getContext())){
                    Toast.makeText(getContext(),"Internet connection not available",Toast.LENGTH_LONG).show();
                }
                else{
                    ((MainActivity)getActivity()).moveToSpecialFragment();

                    //data
                    Bundle result = new Bundle();
                    result.putString("bundleKey", "Windy");
                    result.putString("location",currentLocation.address);
                    result.putString("raw_weather",today_raw_weather);
                    parentFragmentManager.setFragmentResult("key", result);
                }

            }
        });

        //Click handler for Rain btn
        btn_Rain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!CheckConnection.checkConnection(getContext())){
                    Toast.makeText(getContext(),"Internet connection not available",Toast.LENGTH_LONG).show();
                }
                else{
                    ((MainActivity)getActivity()).moveToSpecialFragment();

                    //data
                    Bundle result = new Bundle();
                    result.putString("bundleKey", "Rain");
                    result.putString("location",currentLocation.address);
                    result.putString("raw_weather",today_raw_weather);
                    parentFragmentManager.setFragmentResult("key", result);
                }

            }
        });

        // Non-premium users see the pro poster instead of the add screen.
        btnAdd_Event.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //non-premium users are shown the pro poster
                if(!MainActivity.checkIfPremiumVersion(getContext())){
                    Intent intent = new Intent(getActivity(),ActivityProPoster.class);
                    startActivity(intent);
                }
                else {
                    openAddActivity(v);
                }

            }
        });


        //swipe down to refresh
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        setupEventList();

                        swipeRefreshLayout.setRefreshing(false);
                    }
                }

        );

        return view;

    }

    //read deeplink - Special events
    private void readDeepLinkSpecialEvent(String link) {

        try{
            link = link.substring(link.indexOf("?special%3D")+1,link.indexOf("&"));
            link = link.substring(link.indexOf("%3D")+3);
            Log.i("DeepLink",link);
            Toast.makeText(getActivity(),link,Toast.LENGTH_LONG);

            //create special event
            ((MainActivity)getActivity()).moveToSpecialFragment();


            //data
            Bundle result = new Bundle();
            result.putString("bundleKey", link);
            result.putString("location",currentLocation.address);
            result.putString("raw_weather",today_raw_weather);
            parentFragmentManager.setFragmentResult("key", result);
            //end create special event
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Extracts the value the same way as the special link, then splits it on ";" into six parts:
     * name with "-" for spaces, date as eight digits ddMMyyyy, start hour, end hour, notification
     * interval and notification period.
     */
    private void readDeepLinkEvents(String link) {
        try{
            link = link.substring(link.indexOf("?event%3D")+1,link.indexOf("&"));
            link = link.substring(link.indexOf("%3D")+3);
            Log.i("DeepLink",link);
            Toast.makeText(getActivity(),link,Toast.LENGTH_LONG);
            String[] details = link.split(";");

            // Date digits are regrouped to dd/MM/yyyy; hours get ":00" appended, so "09" becomes
            // "09:00". Fewer than six parts throws and is caught below.
            String eventName = details[0].replace("-"," ");
            String eventDate = details[1].substring(0,2) + "/" + details[1].substring(2,4) + "/" + details[1].substring(4);
            String startTime = details[2] + ":00";
            String endTime = details[3] + ":00";
            String noti_interval = details[4] + ":00";
            String noti_period = details[5];

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.ENGLISH);
            LocalDateTime eventDateTime = LocalDateTime.parse(eventDate + " " + startTime,formatter);
            LocalDateTime currentDateTime = LocalDateTime.now();

            // Compared in the device's default time zone; an event whose start has passed is
            // refused with a toast.
            if(currentDateTime.isAfter(eventDateTime)){
                Toast.makeText(getActivity(),eventName + " has expired.",Toast.LENGTH_LONG).show();
            }
            else {
                // The event takes the device's current location and the weather's time zone, not
                // values from the link. On success the list is rebuilt and a dialog confirms; a
                // duplicate name shows createEvent's toast instead.
                if (createEvent(eventName, currentLocation.address, currentLocation.lat, currentLocation.lng, current_timeZone, eventDate,
                        startTime, endTime, noti_interval, noti_period, "-1")) {
                    refreshEventList();
                    Dialog dialog = new Dialog(getActivity());
                    dialog.setContentView(R.layout.deeplink_event_created);
                    TextView txtMessage = (TextView) dialog.findViewById(R.id.txtEventDetails);
                    txtMessage.setText("The " + eventName + " event has been created.");
                    dialog.show();
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

    }

    //remove event
    public void removeEvent(int posn){
        eventList.remove(posn);
        Log.d("Event","Removed successfully");
    }

    /**
     * Duplicates are detected by event name alone. The stored id is
     * SystemClock.currentThreadTimeMillis, the calling thread's CPU time, and the start date is
     * written twice. Returns true after writing, false on a duplicate or any exception.
     */
    private boolean createEvent(String eventName, String address,String lat,String lng,String timeZone,String strtDateString, String strtTimeString,
                                String endTimeString, String noti_interval, String noti_period,String lastTrigger) {
        try{
            CSVhandler csv = new CSVhandler(getContext());
            //read event file to check duplicates;
            if(!csv.doesEventExist(eventName)) {

                csv.writeEventFile(eventName,strtDateString, strtTimeString, endTimeString, address, lat, lng, noti_period, noti_interval,
                        String.valueOf(SystemClock.currentThreadTimeMillis()), "Event",
                        "-1", lastTrigger,timeZone, strtDateString);

                //log event - create event
                mFirebaseAnalytics.logEvent("CreatedEvent" + "_" + eventName, new Bundle());

                return true;
            }
            else {
                Toast.makeText(getContext(),eventName+ " already exists.", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            return false;
        }

    }

    private String getCurrent_timeZone() {
        String time_zone = "";
        try{
            //check if lat/lng has been found
            //connect to CSV handler
            final CSVhandler csv = new CSVhandler(getContext());
            weatherHandler wh = new weatherHandler();
            if(csv.doesLocationExist(currentLocation.address)){
                LinkedHashMap<String,String> locations = csv.getLocationDetails(currentLocation.address);
                String address = locations.get("Address");

                String lat = locations.get("Lat");
                String lng = locations.get("Lng");
                time_zone = locations.get("TimeZone");
                String countryCode = locations.get("CountryCode");
            }
            else {
                //add location information to file
                wh.getLocationDetails(currentLocation.address,new weatherAsyncResponse(){

                    @Override
                    public void processFinish(String output) {
                        String[] locations_details = output.split(";");
                        String address = currentLocation.address;
                        String lat = locations_details[1];
                        String lng = locations_details[2];
                        String timeZone = locations_details[3];
                        String countryCode = locations_details[4];

                        csv.writeLocationFile(currentLocation.address,lat,lng,timeZone,countryCode);

                    }});


            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }


        return time_zone;
    }

    /**
     * Requires dWeather to be non-null. Offline, it shows a toast and returns before any view
     * changes. Otherwise it shows the event list taken from MainActivity (filtered unless future
     * events are enabled) and builds the Now/Tomorrow strip in the weather's own time zone.
     */
    private void processScreen(){



        SimpleDateFormat formatter = new SimpleDateFormat("EEE dd/MM/yyyy",Locale.ENGLISH);

        DateTimeFormatter tomorrowFormatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy",Locale.ENGLISH);

        try{

            //verify internet connection
            if(!CheckConnection.checkConnection(getContext())){
                Toast.makeText(getContext(),"Internet connection not available",Toast.LENGTH_LONG).show();
                return;
            }

            currentLocation getLocation = new currentLocation(getContext(), this);

            weatherHandler wh = new weatherHandler();

            current_location = currentLocation.address;

            // Read settings
            bShowFutureDayEvents = Boolean.parseBoolean(new CSVhandler(getContext()).readSettingsFile("ShowFutureDayEvents"));

            // Uses the list MainActivity holds; it may be null here, which the branch below shows
            // as the empty state.
            eventList = ((MainActivity)getActivity()).eventList;
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        txtInternetError.setVisibility(View.GONE);
        layoutCurrentWeather.setVisibility(View.VISIBLE);
        btnAdd_Event.setVisibility(View.VISIBLE);
        btnWeekend.setVisibility(View.VISIBLE);
        btnWeekly.setVisibility(View.VISIBLE);
        if(eventList!=null) {
            //Event list processing
            //dont show events happening 1 day + into the future

            if (eventList.isEmpty()) {
                layoutEmpty.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {



                listView.setVisibility(View.VISIBLE);
                layoutEmpty.setVisibility(View.GONE);
                // The filtered list is a new copy, so later additions to eventList don't reach
                // this adapter.
                if (bShowFutureDayEvents) {
                    eventAdaptor = new CustomCardEventAdaptor(getActivity(), EventFragment.this, getContext(), eventList);
                } else {
                    eventAdaptor = new CustomCardEventAdaptor(getActivity(), EventFragment.this, getContext(), getEventListNoFutureEvents());

                }
                LinearLayoutManager llm = new LinearLayoutManager(getContext());
                llm.setOrientation(RecyclerView.VERTICAL);
                listView.setLayoutManager(llm);

                listView.setItemAnimator(new DefaultItemAnimator());
                listView.setAdapter(eventAdaptor);
            }
        }
        else{
            layoutEmpty.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        //Tabs
        viewPager = getActivity().findViewById(R.id.view_pager);
        tabLayout = getActivity().findViewById(R.id.tab_layout);


        //current weather adaptor
        if(dWeather.getTime_zone() != null && dWeather.getDayWeatherIndex(0) != null) {

            GregorianCalendar localCalendar = new GregorianCalendar(TimeZone.getTimeZone(dWeather.getTime_zone()));

            // "Today" is the date in the forecast's zone, not the device's; near midnight in a
            // zone ahead of the device, today and tomorrow both shift one day forward.
            ZonedDateTime today_uk = ZonedDateTime.now(ZoneId.of(dWeather.getTime_zone()));

            String today = tomorrowFormatter.format(today_uk);
            // Looks up the day whose key matches the formatted date, such as "Mon dd/MM/yyyy"; a
            // miss leaves the map null.
            todays_weather = dWeather.getDayWeather(today);

            //get details for tomorrow / get the next day
            String tomorrow = tomorrowFormatter.format(today_uk.plusDays(1));

            tomorrow_weather = dWeather.getDayWeather(tomorrow);



            ArrayList<eventHandler> todayList = new ArrayList<>();

            // A missing day map or a null event from being offline raises NullPointerException in
            // the builders or processEvent, which restarts the app; the adapter is still set with
            // whatever cards were added.
            try {
                eventHandler currentWeatherHourly = getCurrentWeatherEventHours();
                currentWeatherHourly.processEvent();

                eventHandler tomorrowWeatherHourly = getTomorrowWeatherEventHours();
                tomorrowWeatherHourly.processEvent();

                todayList.add(currentWeatherHourly);
                todayList.add(tomorrowWeatherHourly);
            }
            catch (NullPointerException ex){
                //reload all data
                ((MainActivity)getActivity()).restartApp();
            }


            currentWeatherAdaptor =
                    new CustomCardCurrentWeatherAdaptor(getActivity(),
                            EventFragment.this, getContext(), todayList);


            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            llm.setOrientation(RecyclerView.HORIZONTAL);
            layoutCurrentWeather.setLayoutManager(llm);

            layoutCurrentWeather.setItemAnimator(new DefaultItemAnimator());
            layoutCurrentWeather.setAdapter(currentWeatherAdaptor);
        }
        else{
            //reload all data
            ((MainActivity)getActivity()).restartApp();
        }

    }

    /**
     * Keeps events whose isActive() is true in a new list; later changes to eventList are not
     * reflected in it.
     */
    private ArrayList<eventHandler> getEventListNoFutureEvents() {
        ArrayList<eventHandler> eventMax24HoursAway = new ArrayList<>();
        for(eventHandler event:eventList){
            if(event.isActive()){
                eventMax24HoursAway.add(event);
            }
        }

        return eventMax24HoursAway;
    }


    //get current timezone
    public String getCurrentTimeZone(String raw_weather)
    {
        String timezone = "";
        try {

            JSONObject jsonResult = new JSONObject(raw_weather);
            timezone = jsonResult.getString("timezone");

        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        return timezone;
    }

    //Creates an event for current weather report
    public eventHandler getCurrentWeatherEventHours(){

        DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm",Locale.ENGLISH);
        DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm",Locale.ENGLISH);
        SimpleDateFormat formatter = new SimpleDateFormat("EEE dd/MM/yyyy - HH:mm",Locale.ENGLISH);

        if(!CheckConnection.checkConnection(getContext())){
            Toast.makeText(getContext(),"Internet connection not available",Toast.LENGTH_LONG).show();
            return null;
        }

        ZoneId current_timeZone = ZoneId.of(getCurrentTimeZone(today_raw_weather));

        ZonedDateTime today = Instant.now().atZone(current_timeZone);
        String dtNow = dayFormatter.format(today);
        ZonedDateTime startDateTime = today.truncatedTo(ChronoUnit.HOURS);
        //start time
        String startTime = timeFormatter.format(startDateTime);

        LinkedHashMap<String,String> event = new LinkedHashMap<>();

        //event date from weather report
        String reportedDate =  todays_weather.get("Date");

        //date in dd/MM/yyyy format
        DateTimeFormatter filterDateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy",Locale.ENGLISH);
        //reformat date from api
        DateTimeFormatter reportedFormatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy",Locale.ENGLISH);
        // The report's "EEE dd/MM/yyyy" date is reparsed and reformatted as "dd/MM/yyyy" to match
        // saved events.
        String startDate = filterDateFormatter.format(LocalDate.parse(reportedDate,reportedFormatter));

        Log.d("startDate",startDate);
        Log.d("startTime",startTime);

        event.put("Event","Now");
        event.put("Start Date",startDate);
        event.put("End Date",startDate);
        event.put("Start Time",startTime);
        event.put("End Time","23:00");
        event.put("Location",currentLocation.address);
        event.put("Lat",currentLocation.lat);
        event.put("Lng",currentLocation.lng);
        event.put("Notification Interval","-1");
        event.put("Notification Period","-1");
        // Fixed id and "-1" notification fields mark this as a display-only event, distinct from
        // saved ones.
        event.put("id","12345");
        event.put("NotiType","Event");
        event.put("LastTrigger","-1");

        return new eventHandler(getActivity(),getContext(),event,today_raw_weather);
    }

    /**
     * Returns raw weather for the current address, or "" when offline or on any exception.
     */
    private String getCurrentWeather(){
        String weather = "";
        try{
            SyncResult syncResult = new SyncResult();
            weatherHandler wh = new weatherHandler();
            CSVhandler csv = new CSVhandler(getContext());
            if(!CheckConnection.checkConnection(getContext())){
                Toast.makeText(getContext(),"Internet connection not available",Toast.LENGTH_LONG).show();
            }
            else{
                //check already have current location weather
                if(weatherData.containsKey(currentLocation.address) && weatherData.get(currentLocation.address).length()>1000){
                    Log.d("Sky","Found Current Weather. Avoided API call");
                    if(!weatherData.get(currentLocation.address).equals("internet_error")) {
                        return weatherData.get(currentLocation.address);
                    }
                    else{
                        //call weather api .. not optimized
                        Log.d("CurrentLocationWeather","Invalid. calling again");
                        weatherUpdate wu = new weatherUpdate(getContext());
                        wu.processWeather();

                        //try get current location again
                        weatherData = csv.readWeatherData();
                        if(!weatherData.containsKey(currentLocation.address)){
                            weather = MainActivity.getRawWeather(getContext(),currentLocation.address,"");
                        }
                    }
                }
                else {
                    Log.d("Calling","Current Weather API");
                    // Fetches raw weather for the current address through MainActivity; the result
                    // is returned as is.
                    weather = MainActivity.getRawWeather(getContext(),currentLocation.address,"");
                }

            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return weather;
    }

    private void setCurrentTempToolbar(){
        String temp_c = hWeather.getHourlyWeatherElement(0).get("Temperature");
        String temp = temp_c;
        if(MainActivity.getUnits(getContext()).equals("F")){
            temp = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(temp_c))));
        }


        ((MainActivity)getActivity()).setToolbarTitle("Sky (" + MainActivity.roundDouble(Double.parseDouble(temp)) + "° outside)");
    }

    //Creates an event for tomorrow's weather report
    public eventHandler getTomorrowWeatherEventHours(){

        SimpleDateFormat formatter = new SimpleDateFormat("EEE dd/MM/yyyy - HH:mm",Locale.ENGLISH);
        DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm",Locale.ENGLISH);

        if(!CheckConnection.checkConnection(getContext())){
            Toast.makeText(getContext(),"Internet connection not available",Toast.LENGTH_LONG).show();
            return null;
        }

        ZoneId current_timeZone = ZoneId.of(getCurrentTimeZone(today_raw_weather));

        ZonedDateTime today = Instant.now().atZone(current_timeZone);

        LinkedHashMap<String,String> event = new LinkedHashMap<>();

        //event date from weather report
        String reportedDate =  tomorrow_weather.get("Date");

        //date in dd/MM/yyyy format
        DateTimeFormatter filterDateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy",Locale.ENGLISH);
        //reformat date from api
        DateTimeFormatter reportedFormatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy",Locale.ENGLISH);
        String startDate = filterDateFormatter.format(LocalDate.parse(reportedDate,reportedFormatter));

        event.put("Event","Tomorrow");
        event.put("Start Date",startDate);
        event.put("End Date",startDate);
        event.put("Start Time","00:00");
        event.put("End Time","23:00");
        event.put("Location",currentLocation.address);
        event.put("Lat",currentLocation.lat);
        event.put("Lng",currentLocation.lng);
        event.put("Notification Interval","-1");
        event.put("Notification Period","-1");
        // Fixed id with "-1" notification fields, as for the Now event, so it is never treated as
        // a saved event.
        event.put("id","6789");
        event.put("NotiType","Event");
        event.put("LastTrigger","-1");

        return new eventHandler(getActivity(),getContext(),event,today_raw_weather);
    }

    /**
     * Rebuilds eventList from the event file. Locations with cached weather are processed
     * immediately. Others are fetched asynchronously, appended to the weather CSV, and added to
     * eventList in the callback, which sets the list's adapter again so that they show.
     */
    public void setupEventList(){
        try {
            // Each call rebuilds the list from the event file, so it can be used both for first
            // setup and for refreshes.
            SyncResult syncResult = new SyncResult();
            final CSVhandler csv = new CSVhandler(getContext());
            weatherHandler wh = new weatherHandler();
            //list of saved events
            ArrayList<LinkedHashMap<String,String>> event = csv.readEventFile();
            // A new list replaces the old one; MainActivity gets this same object at the end, and
            // async callbacks keep adding to it.
            eventList = new ArrayList<eventHandler>();
            bShowFutureDayEvents = Boolean.parseBoolean(csv.readSettingsFile("ShowFutureDayEvents"));

            //check if empty
            if (event.isEmpty()) {
                //event list empty
                Log.d("EventList","Empty");
                {
                    listView.setVisibility(View.GONE);
                    layoutEmpty.setVisibility(View.VISIBLE);
                }

            }
            else{

                //use cached weather for the event location, otherwise call the weather API
                for (final LinkedHashMap eventItem : event) {

                    // Lookup is keyed by the event's "Location" address; a hit is processed right
                    // away on this thread.
                    if (weatherData.containsKey(eventItem.get("Location"))) {
                        String rawWeather = weatherData.get(eventItem.get("Location"));
                        Log.d((String) eventItem.get("Location"), "found raw weather.");
                        Log.d("processing", "event");
                        eventHandler eventObj = new eventHandler(getActivity(), getContext(), eventItem, rawWeather);

                        eventObj.processEvent();
                        Log.d("processing", "event done");

                        eventList.add(eventObj);
                    } else {
                        Log.d((String) eventItem.get("Location"), "calling weather");
                        // Fetched by the event's lat/lng. Events sharing an uncached location each
                        // start a fetch, because this loop finishes before any callback stores a
                        // result.
                        wh.processWeatherAPI((String) eventItem.get("Lat"), (String) eventItem.get("Lng"), new weatherAsyncResponse() {
                            @Override
                            public void processFinish(String raw_weather) {
                                // "internet_error" is the fetch's failure sentinel; it opens
                                // NoConnection with request code 100 instead of adding the event.
                                if (raw_weather.equals("internet_error")) {
                                    // no internet exit loop
                                    Intent intent = new Intent(getActivity(), NoConnection.class);
                                    startActivityForResult(intent, 100);
                                } else {
                                    Log.d("calling", "weather done");
                                    LinkedHashMap<String, String> newWeatherRecord = new LinkedHashMap<>();
                                    newWeatherRecord.put((String) eventItem.get("Location"), raw_weather);
                                    // Stored in memory and appended to the weather CSV (append
                                    // flag true), so later rebuilds and runs find it in the cache.
                                    weatherData.put((String) eventItem.get("Location"), raw_weather);
                                    //write to CSV file for later usage
                                    csv.writeWeatherData(csv.weatherFile, newWeatherRecord, true);

                                    Log.d("processing", "event");
                                    eventHandler eventObj = new eventHandler(getActivity(), getContext(), eventItem, raw_weather);
                                    eventObj.processEvent();
                                    Log.d("processing", "event done");

                                    eventList.add(eventObj);
                                    // A new adapter is built from the list as it stands, filtered
                                    // when future events are hidden, so the added event shows.
                                    eventAdaptor = new CustomCardEventAdaptor(getActivity(), EventFragment.this, getContext(), bShowFutureDayEvents ? eventList : getEventListNoFutureEvents());
                                    listView.setAdapter(eventAdaptor);
                                }

                            }
                        });
                    }
                }



                // Shows the events processed so far; uncached ones arrive later through the
                // callbacks above.
                listView.setVisibility(View.VISIBLE);
                layoutEmpty.setVisibility(View.GONE);
                if(bShowFutureDayEvents) {
                    eventAdaptor = new CustomCardEventAdaptor(getActivity(), EventFragment.this, getContext(), eventList);
                }
                else{
                    // When filtering, the adapter gets a copy taken now. The weather callbacks
                    // set a new one that holds the events they add.
                    eventAdaptor = new CustomCardEventAdaptor(getActivity(), EventFragment.this, getContext(), getEventListNoFutureEvents());
                }
                LinearLayoutManager llm = new LinearLayoutManager(getContext());
                llm.setOrientation(RecyclerView.VERTICAL);
                listView.setLayoutManager(llm);
                listView.setItemAnimator(new DefaultItemAnimator());
                listView.setAdapter(eventAdaptor);
                //share the running list with MainActivity
                ((MainActivity)getActivity()).eventList = eventList;

            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }


    }


    //Add/Edit Event
    public void openAddActivity(View view)
    {
        if(!CheckConnection.checkConnection(getContext())){
            Toast.makeText(getContext(),"Internet connection not available",Toast.LENGTH_LONG).show();
        }
        else{
            Intent intent = new Intent(getActivity(),AddEditEventActivity.class);
            startActivityForResult(intent,0);
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only successful returns count. Request code 0 (add/edit screen) and 100 (NoConnection)
        // both rebuild the list; 100 also sets up special event notifications.
        if (resultCode == Activity.RESULT_OK)
        {

            // refresh event list
            refreshEventList();


            if(requestCode == 100){
                //from no connection - setup special event notifications
                AlarmNotificationManager alarmNotificationManager = new AlarmNotificationManager(getContext());
                alarmNotificationManager.setupSpecialEventNotifications();
            }

        }
    }

    /**
     * Logs a screen view each time the fragment resumes.
     */
    @Override
    public void onResume(){
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getSimpleName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * After setupEventList, replaces its adapter with one over the full eventList whatever the
     * filter setting; at this point the list holds only cached-weather events, and async callbacks
     * replace the adapter again as they finish.
     */
    private void refreshEventList() {
        //refresh event list
        setupEventList();
        if(eventList!= null && !eventList.isEmpty()){
            listView.setVisibility(View.VISIBLE);
            layoutEmpty.setVisibility(View.GONE);
            eventAdaptor = new CustomCardEventAdaptor(getActivity(),this,getContext(),eventList);
            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            llm.setOrientation(RecyclerView.VERTICAL);
            listView.setLayoutManager(llm);
            listView.setItemAnimator(new DefaultItemAnimator());
            listView.setAdapter(eventAdaptor);
        }
        else{
            listView.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.VISIBLE);
        }
    }


    private void loadBannerAdBottom() {
    }


    private void loadInterstitialAdvert() {
    }


    //tutorial
    private void showAddEventTooltip(){
        Log.i("Sky","Showing event tooltip");
        mTourGuideHandler.cleanUp();
        new Handler().postDelayed(new TooltipRunnable(this), 500);

    }

    /**
     * Static nested class, so it holds only the fragment passed in rather than an implicit outer
     * reference.
     */
    private static class TooltipRunnable implements Runnable{
        final EventFragment fragment;
        TooltipRunnable(EventFragment f){
            fragment = f;
        }
        @Override
        public void run(){
            // Replacing the field lets later cleanUp calls act on the guide that is actually
            // shown.
            fragment.mTourGuideHandler = TourGuide.init(fragment.getActivity()).with(TourGuide.Technique.CLICK);
            LayoutInflater inflater = fragment.getLayoutInflater();
            View v = inflater.inflate(R.layout.layout_tooltip,null,false);
            TextView txtMessage = (TextView)v.findViewById(R.id.txtMessage);
            txtMessage.setText("Click here to track the weather for a custom period.");

            ToolTip toolTip = new ToolTip()
                    .setBackgroundColor(Color.parseColor("#ffffff"))
                    .setTextColor(Color.parseColor("#1138f7"))
                    .setShadow(false)
                    .setGravity(Gravity.TOP|Gravity.LEFT)
                    .setCustomView((ViewGroup)v);

            // Tapping the circular overlay clears the guide through TooltipCleanUpListener.
            Overlay overlay = new Overlay().setStyle(Overlay.Style.CIRCLE);
            overlay.setOnClickListener(new TooltipCleanUpListener(fragment));

            Pointer pointer = new Pointer();
            pointer.setColor((Color.parseColor("#1138f7")));
            fragment.mTourGuideHandler.setPointer(pointer);

            fragment.mTourGuideHandler.setToolTip_2(toolTip);
            fragment.mTourGuideHandler.setOverlay(overlay);
            // Anchors pointer, tooltip and overlay on the add event button.
            fragment.mTourGuideHandler.playOn(fragment.btnAdd_Event);
        }
    }
}
