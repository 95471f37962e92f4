/*
 * Shows weather-based "special event" entries for one chosen filter and location, and lets the
 * user create, edit or remove a repeating notification for that filter. onCreateView wires the
 * views, ads and fragment-result listeners, then runs a first fetch. processSpecialEvent stores
 * the filter name in selectedItemText and fills the RecyclerView from specialEventManager on a
 * posted Runnable. The two notification dialogs pass that filter, the shown location and the
 * fetched eventEntries to setSpecialAlarm or cancelSpecialAlarm. Those write rows through
 * CSVhandler and keep the cached specialEventNotificationList, in which rows are matched by exact
 * Event and Location text. The notification button only opens a dialog after a fetch has passed
 * its checks and set bFirstRun.
 */
package com.sky.personalweatherman;

import static android.app.Activity.RESULT_OK;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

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
import com.google.android.gms.ads.MobileAds;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * Fragment for the filter screen; every field it reads for alarms is filled by processSpecialEvent
 * or by the dialogs, so none of that state outlives the view.
 */
public class SpecialFragment extends Fragment implements Serializable {

    public static final transient String EXTRA_MESSAGE = "imw.specialeventweather";

    /**
     * Becomes true only when processSpecialEvent gets past its connection and Pro checks; until
     * then the notification button shows a hint instead of a dialog.
     */
    private transient Boolean bFirstRun = false;
    private transient TextInputEditText txtLocation;
    private transient RelativeLayout progressWorking;
    private transient TextView txtInternetError;

    private transient View rootView;
    private transient  CustomCardSpecialEventAdaptor listAdaptor;
    /**
     * Entries from the last fetch; null makes the empty-state layout show, and the list is handed
     * to setSpecialAlarm and cancelSpecialAlarm when an alarm is armed or cleared.
     */
    private transient ArrayList<specialEvent> eventEntries;
    private transient String timeZone;
    private transient RecyclerView listView;
    private transient Place place;
    /**
     * Built once in onCreateView with currentLocation.address; later calls pass the shown location
     * text, and getTimeZone is read after each fetch and by the alarm methods.
     */
    private transient specialEventManager seM;
    /**
     * Stored notification row for the current filter and location, or an empty map when there is
     * none; callers test isEmpty() rather than null.
     */
    private transient LinkedHashMap<String, String> notificationInfo;
    /**
     * Cached rows of the special event file, keyed by column name ("Event", "Location", "id",
     * "NotiType", "LocationType", "Notification Period", "Notification Interval", "Lat", "Lng");
     * reread after each write so index lookups match the file.
     */
    private transient ArrayList<LinkedHashMap<String, String>> specialEventNotificationList;
    private transient SwipeRefreshLayout swipeRefreshLayout;
    private transient FragmentManager parentFragmentManager;
    private LinkedHashMap<String, String> weatherData;
    /**
     * Picks which widgets the confirm button reads: true sends the clock time and repeat spinner
     * with "Time", false sends the two "Before" spinners with "Before".
     */
    private transient boolean isNotificationTimeBased;
    private transient FirebaseAnalytics mFirebaseAnalytics;

    private transient String notificationIntervalText;
    private transient String location;
    private transient String countryCode;
    private transient boolean isNotificationSet;
    /**
     * Filter name captured from txtSpecialEvent when a fetch starts; it is the event key for
     * notification lookups, except for "Air Quality", which gets the pollutant type prefixed.
     */
    private transient String selectedItemText;
    private transient int spinnerCount;
    /**
     * Pollutant type picked in the air quality dialog; joined as "<type> Air Quality" to form that
     * filter's notification key.
     */
    private String selectedAQIType;


    TextView txtSpecialEvent;

    transient TextView txtEmpty;
    private ImageView btnEdit;

    transient TextView txtSpecialEventExplanation;
    /**
     * Filter names that btnEdit may open in SpecialEventConfigActivity; any other name only gets a
     * toast.
     */
    private List<String> editableEventList;
    private transient ImageView btnShareEvent;
    private FloatingActionButton btnNotification;
    transient TextView txtEmptyExplanation;
    transient List<String> notificationIntervalList;


    CSVhandler csvhandler;
    transient EditText txtNotificationPeriod;
    /**
     * Supplies the filter lists and the empty-state icon for a filter; needs setContext before
     * getEventList.
     */
    transient specialEventConditions specialEventConditions_2;
    private AdView adView;

    transient RelativeLayout layoutEmptyEvent;
    private ImageView imgCloud;

    private InterstitialAd interstitialAd;

    transient ImageView imgEmptyIcon;
    private transient AdView layoutBottomAdvert;

    /**
     * Forecast text delivered by the "raw_weather" or "key" results; when it is non-empty,
     * processSpecialEvent hands it to the manager's five-argument getSpecialEntries.
     */
    String raw_weather;
    /**
     * Either "current" or "other", driven by the update checkbox; saved with the alarm row and
     * read back when a dialog is prefilled.
     */
    String location_type;
    /**
     * Walkthrough controller; each tooltip step replaces it with a fresh TourGuide, so it must be
     * non-null before the first cleanUp call.
     */
    TourGuide mTourGuideHandler;



    /**
     * Binds every view and listener, then starts the first fetch for "Weekly Activities". The
     * result listeners are registered with this fragment as lifecycle owner, so they deliver only
     * while the fragment is at least started.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // attachToRoot is false because the fragment host adds the returned view to the container
        // itself.
        this.rootView = inflater.inflate(R.layout.special_layout, container, false);
        // Changes the default locale for the whole process, so later default-locale formatting
        // anywhere in the app uses US English.
        Locale.setDefault(new Locale("en", "US"));

        txtLocation = (TextInputEditText) rootView.findViewById(R.id.txtLocationSpecialEvent);
        txtInternetError = (TextView) rootView.findViewById(R.id.txtInternetError);
        this.listView = (RecyclerView) rootView.findViewById(R.id.listviewID);
        this.layoutEmptyEvent = rootView.findViewById(R.id.layoutEmptyEvent);
        this.txtEmpty = rootView.findViewById(R.id.txtEmpty);
        this.txtEmptyExplanation = rootView.findViewById(R.id.txtEmptyExplanation);
        this.imgEmptyIcon = rootView.findViewById(R.id.imgEmpty);
        this.imgCloud = rootView.findViewById(R.id.imgLogoCloud);
        this.layoutBottomAdvert = rootView.findViewById(R.id.bottom_advert);
        this.btnEdit = rootView.findViewById(R.id.btnEdit);
        this.btnNotification = rootView.findViewById(R.id.btnNotification);
        progressWorking = (RelativeLayout) rootView.findViewById(R.id.progressWorking);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        this.txtSpecialEvent = rootView.findViewById(R.id.txtSpecialEvent);
        this.txtNotificationPeriod = rootView.findViewById(R.id.txtNotificationPeriod);

        this.notificationIntervalList = new ArrayList<>();
        this.txtSpecialEventExplanation = rootView.findViewById(R.id.txtSpecialEventExplanation);
        // Interval names "hour", "day" and "week", the same words the dialogs' limit checks
        // compare against.
        notificationIntervalList.add("hour");
        notificationIntervalList.add("day");
        notificationIntervalList.add("week");
        parentFragmentManager = getParentFragmentManager();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>
                (getContext(),R.layout.spinner_item,notificationIntervalList);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Places.initialize(getContext(), "YOUR_PLACES_API_KEY");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        // The context has to be set before getEventList and the other lookups that follow.
        specialEventConditions_2 = new specialEventConditions();
        specialEventConditions_2.setContext(getContext());

        specialEventConditions_2.getEventList();

        // Opens the filter picker for a result; the choice comes back in onActivityResult under
        // GET_FILTER_REQUEST_CODE (600).
        txtSpecialEvent.setOnClickListener(new View.OnClickListener(){
               public void onClick(View v){

                  final Bundle mBundle = new Bundle();
                   mFirebaseAnalytics.logEvent("Filters_Click", mBundle);

                   Intent intent = new Intent(getContext(), ActivityFilters.class);

                  startActivityForResult(intent, GET_FILTER_REQUEST_CODE);
               }
        });

        this.editableEventList = specialEventConditions_2.getEditableEventList();

        // The logo gives a second way into the same filter picker, logged under the same analytics
        // event.
        imgCloud.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){

                final Bundle mBundle = new Bundle();
                mFirebaseAnalytics.logEvent("Filters_Click", mBundle);

                Intent intent = new Intent(getContext(), ActivityFilters.class);

                startActivityForResult(intent, GET_FILTER_REQUEST_CODE);
            }
        });




        // Premium users get no banner. For everyone else the banner and an interstitial are loaded
        // here.
        if (MainActivity.checkIfPremiumVersion(getContext()) == true){
            layoutBottomAdvert.setVisibility(View.GONE);
        } else {
            MobileAds.initialize(getContext(), getContext().getResources().getString(R.string.admob_app_id));
            adView = (AdView) rootView.findViewById(R.id.bottom_advert);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            interstitialAd = new InterstitialAd(getContext());
            interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());

            // Loading a new interstitial as soon as one closes keeps an ad ready for the next time
            // one is shown.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {

                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });
        }

        // The manager is tied to the address known at creation; changed locations reach it only
        // through the location argument of each fetch.
        this.seM = new specialEventManager(getContext(), currentLocation.address);
        this.notificationInfo = new LinkedHashMap<>();

        try{
            // Field copy used by the dialogs and setSpecialAlarm; cancelSpecialAlarm builds its
            // own instance.
            csvhandler = new CSVhandler(getContext());
        } catch(Exception e){
            e.printStackTrace();
        }

        // Not focusable, so a tap goes to the click listener that opens LocationActivity instead
        // of raising a keyboard.
        txtLocation.setFocusable(false);

        isNotificationSet = false;

        // Only keeps the forecast text; onActivityResult later reuses it when a filter comes back
        // from ActivityFilters.
        getActivity().getSupportFragmentManager().setFragmentResultListener("raw_weather", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String s, Bundle bundle) {
                Log.i("Sky", "Raw weather is set");
                raw_weather = bundle.getString("raw_weather");
            }
        });

        // Walkthrough hook: at position "1" the filter tooltip chain starts, once only. The
        // preferences hold the strings "true" and "false", not booleans.
        getActivity().getSupportFragmentManager().setFragmentResultListener("filters", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String s, Bundle bundle) {
                String position = bundle.getString("position");
                Log.i("Sky", "Walkthrough Filters Now on position " + position);
                if (position.equals("1")){


                    if(mTourGuideHandler == null) {

                        mTourGuideHandler = new TourGuide(getActivity());
                    }

                    String walkthroughPreference = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Sky_Walkthrough", "false");
                    String walkthroughFilterShown = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Sky_Walkthrough_Filters_Shown", "false");

                    if (walkthroughPreference.equals("true") && walkthroughFilterShown.equals("false")) {
                        // The shown flag is saved before the tooltip is displayed, so a second "1"
                        // result cannot start the chain again even if the first run is cut short.
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("Sky_Walkthrough_Filters_Shown", "true").apply();

                        showFilterTooltip();
                    }

                }
            }
        });

        // The spinner is stopped straight away because processSpecialEvent only posts the fetch;
        // progressWorking shows the real progress.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                processSpecialEvent();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Offline taps stop here; before any fetch, a hint is shown; otherwise "Air Quality" gets
        // the pollutant dialog and every other filter gets the general one.
        btnNotification.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                final Bundle mBundle = new Bundle();
                mFirebaseAnalytics.logEvent("Filters_SetNotification_Click", mBundle);

                if(CheckConnection.checkConnection(getContext()) == false){
                    Toast.makeText(getContext(), "Internet connection not available", Toast.LENGTH_LONG).show();
                    return;
                }


                if(bFirstRun == false){
                    Toast.makeText(getContext(), "Try Jogging a special event before creating a notification", Toast.LENGTH_SHORT).show();
                }else {

                    if (selectedItemText.equals("Air Quality")) {
                        showAirPollutantNotificaitonDialog();
                    } else{
                        showSpecialEventNotificaitonDialog();
                    }
                }
            }
        });

        // Non-premium users are sent to the Pro poster; premium users can edit only the filters
        // listed in editableEventList.
        btnEdit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                final Bundle mBundle = new Bundle();
                mFirebaseAnalytics.logEvent("Filters_Customize_Click", mBundle);

                if(MainActivity.checkIfPremiumVersion(getContext()) == false){

                    Intent intent = new Intent(getActivity(), ActivityProPoster.class);
                    startActivity(intent);

                } else {

                    if (editableEventList.contains(selectedItemText)) {

                        Intent intent = new Intent(getContext(), SpecialEventConfigActivity.class);
                        intent.putExtra("SelectedEvent", selectedItemText);
                        startActivity(intent);

                    } else {
                        Toast.makeText(getContext(), selectedItemText + " conditions cannot be customized", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Stored notification rows are loaded only when the launching intent carries extras;
        // otherwise the cache starts empty until a dialog rereads the file.
        try {
            CSVhandler csv = new CSVhandler(getContext());
            if(getActivity().getIntent().getExtras() != null){
                Bundle b = (Bundle) getActivity().getIntent().getExtras().get("imw.eventweather");
                this.specialEventNotificationList = csv.readSpecialEventFile();
            } else{
                this.specialEventNotificationList = new ArrayList<>();
            }

            // Cached weather is loaded only when CSVhandler reports the last read date as valid.
            if (csv.checkLastReadWeatherDateValid() == true) {
                weatherData = csv.readWeatherData();
            }

        } catch(Exception e){
            e.printStackTrace();
        }
        txtLocation.setText(currentLocation.address);

        // Default filter for the first fetch; processSpecialEvent copies this text into
        // selectedItemText.
        txtSpecialEvent.setText("Weekly Activities");
        processSpecialEvent();

        this.spinnerCount = 0;

        // Result from the filter list: "bundleKey" is the filter name, "location" overrides the
        // shown place, "raw_weather" supplies forecast text, and any "alert" value opens the
        // notification dialog afterwards.
        getActivity().getSupportFragmentManager().setFragmentResultListener("key", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String resultKey, Bundle bundle) {
                // This is called when the Fragment's result is set
                String key = bundle.getString("bundleKey");

                Log.d("Result", key);
                // Pro-only filters are blocked for free users before any fetch; the label is reset
                // and nothing else in the bundle is used.
                if(specialEventConditions.isProEvent(key)){

                    if(MainActivity.checkIfPremiumVersion(getContext()) == false){
                        Intent intent = new Intent(getActivity(), ActivityProPoster.class);
                        startActivity(intent);

                        txtSpecialEvent.setText("Weekly");
                        return;

                    }
                }

                raw_weather = bundle.getString("raw_weather");
                if (bundle.getString("location") != null){
                    txtLocation.setText(bundle.getString("location"));
                } else{
                    txtLocation.setText(currentLocation.address);
                }
                Log.d("SpinnerText", "Location "+txtLocation.getText().toString());
                txtSpecialEvent.setText(key);

                // A null or empty forecast both fall back to the plain fetch, which behaves the
                // same as passing "".
                if(raw_weather != null && !raw_weather.equals("")){
                    processSpecialEvent(raw_weather);
                }else{
                    processSpecialEvent();
                }

                // By this point processSpecialEvent has already set selectedItemText to the new
                // key, but eventEntries changes only when the posted fetch runs.
                if(bundle.getString("alert") != null){

                    if (key.equals("Air Quality")) {
                        showAirPollutantNotificaitonDialog();
                    } else{
                        showSpecialEventNotificaitonDialog();
                    }
                }
            }
        });

        // Location picking needs a connection; the chosen address comes back under request code
        // 200.
        txtLocation.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                if(CheckConnection.checkConnection(getContext()) == false){

                    Toast.makeText(getContext(), "Internet connection not available", Toast.LENGTH_LONG).show();

                }else {
                    Intent intent = new Intent(getContext(), LocationActivity.class);
                    startActivityForResult(intent, 200);
                }
            }
        });



        return rootView;
    }

    /**
     * Dialog for every filter except air quality. It has a "Before" mode (a count and an interval
     * unit) and a "Time" mode (a clock time and a repeat interval), and prefills them from the
     * stored row for the current filter and location.
     */
    private void showSpecialEventNotificaitonDialog(){

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.specialevent_notification);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Button btnTimeMode = dialog.findViewById(R.id.btnNotificationTime);
        Button btnBeforeMode = dialog.findViewById(R.id.btnNotificationBefore);
        Button btnCancel = dialog.findViewById(R.id.btnNotificationCancel);
        TextView txtMessage = dialog.findViewById(R.id.txtMessage);
        RelativeLayout layoutNotificationTime = dialog.findViewById(R.id.layoutNotificationTime);
        EditText txtNotificationTime = dialog.findViewById(R.id.txtNotificationTime);
        Spinner spinner_notificationRepeat = dialog.findViewById(R.id.spinner_notificationRepeat);
        RelativeLayout layoutNotificationBefore = dialog.findViewById(R.id.layoutNotificationBefore);
        Spinner spinner_notificationBefore = (Spinner) dialog.findViewById(R.id.spinner_notificationBefore);
        Spinner spinner_notificationBeforeInterval = (Spinner) dialog.findViewById(R.id.spinner_notificationBeforeInterval);

        // The "Before" count list comes from array_notification_interval; both interval spinners
        // use array_repeat_interval through separate adapters.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.array_notification_interval, R.layout.spinner_notification);

        final ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(getContext(), R.array.array_repeat_interval, R.layout.spinner_notification);
        final ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(getContext(), R.array.array_repeat_interval, R.layout.spinner_notification);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_notificationBefore.setAdapter(adapter);
        spinner_notificationBeforeInterval.setAdapter(adapter2);
        spinner_notificationRepeat.setAdapter(adapter3);

        final CheckBox checkUpdateNotification = dialog.findViewById(R.id.checkUpdateNotificiation);

        // Free users never see the checkbox, so location_type keeps whatever the prefill below
        // sets.
        if(MainActivity.checkIfPremiumVersion(getContext()) == false){
            checkUpdateNotification.setVisibility(View.GONE);
        }

        Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
        txtNotificationTime.setFocusable((false));

        // Rereads the file so the lookup below sees rows written since the last fetch.
        specialEventNotificationList = csvhandler.readSpecialEventFile();

        notificationInfo = checkForSpecialEventNotification(selectedItemText, txtLocation.getText().toString(), specialEventNotificationList);

        // Registered before the prefill calls setChecked, so those calls also update location_type
        // through this listener.
        checkUpdateNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b){
                if(b){
                    location_type = "current";
                } else{
                    location_type = "other";
                }
            }

        });

        txtMessage.setText(selectedItemText + " Alert");

        if (!notificationInfo.isEmpty()){
            isNotificationSet = true;
        }else{
            isNotificationSet = false;
        }

        // Mode and widgets follow the stored NotiType; a stored type other than "Time" or "Before"
        // leaves both layouts as the XML defines them.
        if(isNotificationSet == true){

            String notiType = notificationInfo.get("NotiType");
            location_type = notificationInfo.get("LocationType");

            if(location_type.equals("current")){
                checkUpdateNotification.setChecked(true);
            } else{
                checkUpdateNotification.setChecked(false);
            }

            // In "Time" mode the stored period is the clock text, and the repeat spinner is set
            // from the stored interval name.
            if(notiType.equals("Time")){
                isNotificationTimeBased = true;
                layoutNotificationTime.setVisibility(View.VISIBLE);
                layoutNotificationBefore.setVisibility(View.GONE);

                txtNotificationTime.setText(notificationInfo.get("Notification Period"));
                spinner_notificationRepeat.setSelection(getSpinnerId(spinner_notificationRepeat, notificationInfo.get("Notification Interval")));

            } else if(notiType.equals("Before")){

                isNotificationTimeBased = false;
                layoutNotificationBefore.setVisibility(View.VISIBLE);
                layoutNotificationTime.setVisibility(View.GONE);
                String notificationPeriod = notificationInfo.get("Notification Period");
                String notificationInterval = notificationInfo.get("Notification Interval");

                // The time field gets the next whole hour: at 14:37 this gives 15:37, truncated to
                // 15:00, shown as "15:00".
                LocalDateTime notiDateTime = LocalDateTime.now().plusHours(1).truncatedTo(ChronoUnit.HOURS);
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
                String dateString = notiDateTime.format(formatter);

                txtNotificationTime.setText(dateString);
                spinner_notificationBefore.setSelection(getSpinnerId(spinner_notificationBefore, notificationPeriod));
                spinner_notificationBeforeInterval.setSelection(getSpinnerId((spinner_notificationBeforeInterval), notificationInterval));

            }
        } else{
            // A new alarm starts in "Before" mode with Cancel hidden, since there is no row to
            // remove, and defaults to the current location.
            layoutNotificationTime.setVisibility(View.GONE);
            layoutNotificationBefore.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.GONE);
            isNotificationTimeBased = false;

            LocalDateTime notiDateTime = LocalDateTime.now().plusHours(1).truncatedTo(ChronoUnit.HOURS);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
            String dateString = notiDateTime.format(formatter);

            txtNotificationTime.setText(dateString);
            checkUpdateNotification.setChecked(true);
            location_type = "current";
        }

        txtNotificationTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The picker opens at the current hour with minute 0 in 24-hour mode.
                final Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minutes = calendar.get(Calendar.MINUTE);

                TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int h, int m) {
                        // Picking 7:45 stores "07:00" because the minute is overwritten.
                        calendar.set(Calendar.HOUR_OF_DAY, h);
                        // Only whole hours are used
                        calendar.set(Calendar.MINUTE, 0);
                        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                        txtNotificationTime.setText(format.format(calendar.getTime()));
                    }
                };
                // Create TimePickerDialog

                TimePickerDialog dialog = new TimePickerDialog(getContext(), listener, hour, 0, true);
                dialog.show();

            }
        });

        // The two mode buttons only swap layouts and the flag; nothing is saved until Confirm.
        btnTimeMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                layoutNotificationBefore.setVisibility(View.GONE);
                layoutNotificationTime.setVisibility((View.VISIBLE));
                isNotificationTimeBased = true;
            }
        });

        btnBeforeMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                layoutNotificationBefore.setVisibility(View.VISIBLE);
                layoutNotificationTime.setVisibility((View.GONE));
                isNotificationTimeBased = false;
            }
        });

        // Removes the stored row and disarms the alarm for the current filter and location, then
        // closes.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                cancelSpecialAlarm();
                dialog.dismiss();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The range check reads the "Before" spinners even in "Time" mode. "day" above 7
                // or "week" above 1 is rejected, so "day"/8 and "week"/2 fail, while any "hour"
                // count passes. The count text must parse as an integer.
                String notificationIntervalText = spinner_notificationBeforeInterval.getSelectedItem().toString();
                String notificationTextBefore = spinner_notificationBefore.getSelectedItem().toString();

                if((notificationIntervalText.equals("day") && Integer.parseInt(notificationTextBefore) > 7) || notificationIntervalText.equals("week") && Integer.parseInt(notificationTextBefore) > 1){
                    Toast.makeText(getContext(), "Your notification is too far ahead in time", Toast.LENGTH_SHORT).show();
                }else {

                    // Before-mode passes the count and unit; time-mode passes the clock text and
                    // the repeat name, and setSpecialAlarm turns "none" into "-1".
                    if (isNotificationTimeBased == false) {

                        setSpecialAlarm(spinner_notificationBefore.getSelectedItem().toString(), spinner_notificationBeforeInterval.getSelectedItem().toString(), "Before", eventEntries, location_type);

                    } else {
                        setSpecialAlarm(txtNotificationTime.getText().toString(), spinner_notificationRepeat.getSelectedItem().toString(), "Time", eventEntries, location_type);
                    }

                    // Tells the parent's "updateList" listener to refresh; the same bundle is
                    // reused for an analytics event named after the filter.
                    Bundle bundle = new Bundle();
                    bundle.putString("bundleKey", "none");
                    parentFragmentManager.setFragmentResult("updateList", bundle);

                    mFirebaseAnalytics.logEvent("SpecialAlarm_" + selectedItemText, bundle);

                    dialog.dismiss();
                }

            }
        });

        dialog.show();

    }


    /**
     * Air quality version of the alarm dialog: it has only the "Before" mode, plus a radio to
     * cancel, and keys its record on "<pollutant type> Air Quality", so each pollutant can carry
     * its own alarm.
     */
    private void showAirPollutantNotificaitonDialog(){

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.airpollutant_notification);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        final RadioGroup radioGroup_Notification = (RadioGroup) dialog.findViewById(R.id.radioGroup_Notification);
        final RadioButton radio_notifyBefore = dialog.findViewById(R.id.radioNotifyBefore);

        final Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner_AQIType);
        final Spinner spinner_notificationBefore = (Spinner) dialog.findViewById(R.id.spinner_notificationBefore);
        final Spinner spinner_notificationBeforeInterval = (Spinner) dialog.findViewById(R.id.spinner_notificationBeforeInterval);
        final RadioButton radioCancelNotification = dialog.findViewById(R.id.radioCancelNotification);

        final Button btnConfirm = dialog.findViewById(R.id.btnConfirm);

        final CheckBox checkUpdateNotification = dialog.findViewById(R.id.checkUpdateNotificiation);
        // Rereads the file so the spinner listener matches rows written since the last fetch.
        specialEventNotificationList = csvhandler.readSpecialEventFile();

        checkUpdateNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            public void onCheckedChanged(CompoundButton compoundButton, boolean b){
                if(b){
                    location_type = "current";
                } else{
                    location_type = "other";
                }
            }

        });

        // A Spinner reports its first selection once it is laid out, so this lookup and prefill
        // also run when the dialog opens, not just when the user changes the type.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id){

                if(true) {

                    // The chosen type is kept in a field because setSpecialAlarm and
                    // cancelSpecialAlarm rebuild the same key from it.
                    selectedAQIType = parent.getItemAtPosition(pos).toString();
                    notificationInfo = checkForSpecialEventNotification(selectedAQIType + " " + selectedItemText, txtLocation.getText().toString(), specialEventNotificationList);

                    if (!notificationInfo.isEmpty()) {
                        isNotificationSet = true;
                    } else {
                        isNotificationSet = false;
                    }

                    // Each type change switches back to notify-before, so cancel has to be picked
                    // again for the new type.
                    radioGroup_Notification.check(R.id.radioNotifyBefore);


                    // Cancel is allowed only when this type has a stored row; the stored "Before"
                    // count and unit are restored into the spinners.
                    if (isNotificationSet == true) {
                        radioCancelNotification.setEnabled(true);
                        location_type = notificationInfo.get("LocationType");
                        if(location_type.equals("current")){
                            checkUpdateNotification.setChecked(true);
                        } else {
                            checkUpdateNotification.setChecked(false);
                        }
                        if(notificationInfo.get("NotiType").equals("Before")){

                            String notificationPeriod = notificationInfo.get("Notification Period");
                            String notificationInterval = notificationInfo.get("Notification Interval");
                            spinner_notificationBefore.setSelection(getSpinnerId(spinner_notificationBefore, notificationPeriod));
                            spinner_notificationBeforeInterval.setSelection(getSpinnerId((spinner_notificationBeforeInterval), notificationInterval));
                        }
                    }else{
                        radioCancelNotification.setEnabled(false);
                        checkUpdateNotification.setChecked(true);
                        location_type = "current";
                    }
                } else{
                    Log.d("SpinnerText", "First trigger "+selectedItemText);
                    spinnerCount++;

                }


            }

            public void onNothingSelected(AdapterView<?> parent){}

        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                String notificationIntervalText = spinner_notificationBeforeInterval.getSelectedItem().toString();
                String notificationTextBefore = spinner_notificationBefore.getSelectedItem().toString();

                // Stricter than the general dialog: "day" above 4 is rejected, so "day"/5 fails
                // here but passes there; "week" above 1 still fails.
                if((notificationIntervalText.equals("day") && Integer.parseInt(notificationTextBefore) > 4) || notificationIntervalText.equals("week") && Integer.parseInt(notificationTextBefore) > 1){
                    Toast.makeText(getContext(), "Your notification is too far ahead in time", Toast.LENGTH_SHORT).show();
                }else {

                    // With neither radio checked nothing is saved, but the list refresh and
                    // analytics below still run.
                    if (radio_notifyBefore.isChecked()) {
                        // Set Alarm
                        setSpecialAlarm(spinner_notificationBefore.getSelectedItem().toString(), spinner_notificationBeforeInterval.getSelectedItem().toString(), "Before", eventEntries, location_type);
                    } else if (radioCancelNotification.isChecked()) {
                        // Cancel alarm
                        cancelSpecialAlarm();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("bundleKey", "none");
                    parentFragmentManager.setFragmentResult("updateList", bundle);

                    mFirebaseAnalytics.logEvent("SpecialAlarm", bundle);

                    dialog.dismiss();
                }
            }
        });

        dialog.show();

    }

    /**
     * An empty string means no preloaded forecast, so the four-argument fetch is used.
     */
    public void processSpecialEvent(){

        processSpecialEvent("");
    }

    /**
     * The Pro check reads the filter shown in txtSpecialEvent, which selectedItemText is refreshed
     * from further down. Only after the connection check passes does this set bFirstRun, show
     * progress and post the fetch. Any exception is logged and swallowed.
     */
    public void processSpecialEvent(String raw_weather){


        try {
            if(CheckConnection.checkConnection(getContext()) == false){

                Toast.makeText(getContext(), "Internet connection not available", Toast.LENGTH_LONG).show();

            } else {

                if (specialEventConditions.isProEvent(txtSpecialEvent.getText().toString())) {
                    if (MainActivity.checkIfPremiumVersion(getContext()) == false) {
                        Intent intent = new Intent(getActivity(), ActivityProPoster.class);
                        startActivity(intent);

                        txtSpecialEvent.setText("Weekly");
                        return;

                    }
                }

                if (MainActivity.checkIfPremiumVersion(getContext()) == false) {
                    loadInterstitialAdvert();
                }


                progressWorking.setVisibility(View.VISIBLE);

                this.bFirstRun = true;

                this.selectedItemText = txtSpecialEvent.getText().toString();
                // The Handler is bound to the calling thread's looper, so the fetch runs later on
                // that same thread after the current message, and the views it touches are updated
                // there.
                Handler mHandler = new Handler();

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // null and "" both take the four-argument fetch; only non-empty text goes
                        // through the five-argument overload with the forecast.
                        if (raw_weather == null) {
                            eventEntries = seM.getSpecialEntries(selectedItemText, txtLocation.getText().toString(), "", "");
                        } else {
                            if (raw_weather.equals("")) {
                                eventEntries = seM.getSpecialEntries(selectedItemText, txtLocation.getText().toString(), "", "");
                            } else {
                                eventEntries = seM.getSpecialEntries(selectedItemText, txtLocation.getText().toString(), raw_weather, "", "");
                            }
                        }


                        // Time zone is read after the fetch so it belongs to the location just
                        // loaded.
                        timeZone = seM.getTimeZone();
                        progressWorking.setVisibility(View.GONE);

                        // null means nothing to show: the adapter is dropped and the empty layout
                        // gets the filter's icon. A non-null list, even an empty one, goes to the
                        // RecyclerView.
                        if (eventEntries == null) {
                            listView.setAdapter(null);
                            layoutEmptyEvent.setVisibility(View.VISIBLE);
                            imgEmptyIcon.setImageResource(specialEventConditions_2.getSpecialEventIcon(selectedItemText));
                            listView.setVisibility(View.GONE);

                        } else {
                            layoutEmptyEvent.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            listAdaptor = new CustomCardSpecialEventAdaptor(getActivity(), eventEntries);
                            // Stable ids let the RecyclerView keep item identity between adapter
                            // updates for animations.
                            listAdaptor.setHasStableIds(true);
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
                            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

                            listView.setLayoutManager(linearLayoutManager);


                            listView.setItemAnimator(new DefaultItemAnimator());
                            listView.setAdapter(listAdaptor);
                            // Looks up the cached list, not the file, so the notification state
                            // matches what was last read.
                            notificationInfo = checkForSpecialEventNotification(selectedItemText, txtLocation.getText().toString(), specialEventNotificationList);

                            if (!notificationInfo.isEmpty()) {
                                isNotificationSet = true;
                            } else {
                                isNotificationSet = false;
                            }


                        }
                    }
                });

                // Logged right away with the filter name as the event name, before the posted
                // fetch has run.
                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent(selectedItemText, bundle);
            }
        }catch(Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Request 200 returns a location under "Address" and refetches without forecast text; request
     * 600 returns a filter under "Filter" and refetches with the stored raw_weather, which takes
     * the plain path when it is null or empty.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 200){
            if(resultCode == RESULT_OK) {
                Log.d("SpinnerText", "Processing Activity Result");
                this.txtLocation.setText(data.getExtras().get("Address").toString());
                processSpecialEvent();
            }

        }else if(requestCode == GET_FILTER_REQUEST_CODE){

            if(resultCode == RESULT_OK) {
                String filter = data.getStringExtra("Filter");
                Log.i("Sky", "Filter result "+filter);

                if(filter != null){
                    this.selectedItemText = filter;
                    this.txtSpecialEvent.setText(filter);
                    processSpecialEvent(raw_weather);
                }

            }

        }


    }




    /**
     * Changes only the shown text; the next fetch or alarm uses it, and no fetch is started here.
     */
    public void setLocation(String text){

        this.txtLocation.setText(text);
    }

    /**
     * Saves or updates the notification row for the current filter and shown location, then arms
     * its alarm. period is a count for "Before" or a clock time for "Time"; repeatInterval "none"
     * is stored as "-1". Offline calls only show a toast, and any exception is logged.
     */
    private void setSpecialAlarm(String period, String repeatInterval, String notiType, ArrayList<specialEvent> eventEntries, String locationType){

        try {

            if(CheckConnection.checkConnection(getContext()) == false){

                Toast.makeText(getContext(), "Internet connection not available", Toast.LENGTH_LONG).show();

            } else {

                String notificationId = "";
                String event = this.selectedItemText;
                ArrayList<specialEvent> eventEntriesFull = eventEntries;

                // Air quality alarms use the pollutant-specific key and only the entries for that
                // pollutant.
                if (event.equals("Air Quality")) {

                    event = selectedAQIType + " " + event;
                    eventEntries = AirPollutants.filterAQIEntries(eventEntriesFull, selectedAQIType);
                }

                // Looked up before any write, so for an existing row it still holds the original
                // id.
                LinkedHashMap<String, String> specialEventNotification = checkForSpecialEventNotification(event, txtLocation.getText().toString(), specialEventNotificationList);

                weatherHandler wH = new weatherHandler();

                String todaysNotiTime = period;
                if (repeatInterval.equals("none")) {
                    repeatInterval = "-1";
                }

                String latitude = "";
                String longitude = "";
                String timeZone = "";
                this.location = txtLocation.getText().toString();

                // Use stored location details if known, otherwise look them up and store them for later
                if (csvhandler.doesLocationExist(location) == true) {

                    LinkedHashMap<String, String> locations = csvhandler.getLocationDetails(location);
                    String address = locations.get("Address");
                    latitude = locations.get("Lat");
                    longitude = locations.get("Lng");
                    timeZone = locations.get("TimeZone");
                    String countryCode = locations.get("CountryCode");

                } else {

                    // A place that is not saved is taken as the current one (the only place the
                    // manager loads without the location file): its coordinates come from
                    // currentLocation and its time zone from the loaded forecast. The lookup is
                    // asynchronous and keyed on the shown place; its result is written to the
                    // location file only. The reply is split on ';', and fields 1 to 4 are lat,
                    // lng, time zone and country code.
                    latitude = currentLocation.lat;
                    longitude = currentLocation.lng;
                    timeZone = seM.getTimeZone();
                    wH.getLocationDetails(location, new weatherAsyncResponse() {
                        @Override
                        public void processFinish(String output) {

                            String[] returnArray = output.split(";");
                            String address = location;

                            String lat = returnArray[1];
                            String lng = returnArray[2];
                            String timeZone = returnArray[3];
                            String countryCode = returnArray[4];

                            csvhandler.writeLocationFile(location, lat, lng, timeZone, countryCode);

                        }
                    });

                }

                // The fresh id is the current thread's CPU time in milliseconds as text; it is
                // later parsed with Integer.parseInt as the alarm's int id.
                notificationId = String.valueOf(SystemClock.currentThreadTimeMillis());

                // An event/location pair already in the cached list is edited in place and keeps
                // its stored id, which its alarm is armed under. Otherwise a new row is written
                // with the fresh id and "-1" in the field after notiType.
                if (checkSpecialEventExists(event, txtLocation.getText().toString(), specialEventNotificationList) != -1) {

                    notificationId = specialEventNotification.get("id");
                    csvhandler.editSpecialEventFile(event, txtLocation.getText().toString(), locationType, event, txtLocation.getText().toString(), todaysNotiTime, repeatInterval, latitude, longitude, notiType);

                } else {

                    csvhandler.writeSpecialEventFile(event, txtLocation.getText().toString(), todaysNotiTime, repeatInterval, latitude, longitude, notificationId, notiType, "-1", timeZone, locationType);
                }

                // Reread so the cache now includes this row for later lookups and for cancel.
                specialEventNotificationList = csvhandler.readSpecialEventFile();


                // The handler gets the possibly filtered entries and the converted repeat value;
                // passing true to setAlarm arms the alarm under the chosen id.
                specialEventHandler s = new specialEventHandler(event, this.txtLocation.getText().toString(), latitude, longitude, period, repeatInterval, notificationId, notiType, timeZone, eventEntries);
                specialEventNotifications rS = new specialEventNotifications(s, Integer.parseInt(notificationId), this.getActivity(), getContext());
                rS.setAlarm(true);
                Log.d(event, "special event set");

                isNotificationSet = true;

                Toast.makeText(getContext(), "Notification Updated Successfully", Toast.LENGTH_LONG).show();

            }

        } catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the same key as setSpecialAlarm, disarms the alarm under the stored id, deletes the
     * row from the file and removes it from the cache. Locals hide the fields of the same names,
     * so the "Air Quality" prefix never changes selectedItemText. Offline calls only show a toast.
     */
    private void cancelSpecialAlarm(){
        try {

            if(CheckConnection.checkConnection(getContext()) == false){

                Toast.makeText(getContext(), "Internet connection not available", Toast.LENGTH_LONG).show();

            } else {

                CSVhandler csvhandler = new CSVhandler(getContext());
                ArrayList<specialEvent> eventEntriesFull = this.eventEntries;
                ArrayList<specialEvent> eventEntries = this.eventEntries;
                String selectedItemText = this.selectedItemText;

                if (selectedItemText.equals("Air Quality")) {

                    selectedItemText = selectedAQIType + " " + selectedItemText;

                    eventEntries = AirPollutants.filterAQIEntries(eventEntriesFull, selectedAQIType);
                }

                LinkedHashMap<String, String> specialEventNotification = checkForSpecialEventNotification(selectedItemText, this.txtLocation.getText().toString(), specialEventNotificationList);

                String id = specialEventNotification.get("id");
                String location = specialEventNotification.get("Location");
                String period = specialEventNotification.get("Notification Period");
                String repeatInterval = specialEventNotification.get("Notification Interval");
                String latitude = specialEventNotification.get("Lat");
                String longitude = specialEventNotification.get("Lng");

                // Only the id, key and entries matter for disarming, so period and repeat are "-1"
                // and the type is null.
                specialEventHandler s = new specialEventHandler(selectedItemText, location, latitude, longitude, "-1", "-1", id, null, seM.getTimeZone(), eventEntries);
                specialEventNotifications rS = new specialEventNotifications(s, Integer.parseInt(id), this.getActivity(), getContext());
                rS.setAlarm(false);
                csvhandler.deleteSpecialEventNotification(selectedItemText, txtLocation.getText().toString());
                int index = this.checkSpecialEventExists(selectedItemText, txtLocation.getText().toString(), specialEventNotificationList);

                specialEventNotificationList.remove(index);

                Toast.makeText(getContext(), "Notification Removed Successfully", Toast.LENGTH_LONG).show();

                isNotificationSet = false;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Linear scan for the first row whose Event and Location both equal the arguments exactly;
     * "Air Quality" rows must be looked up with the prefixed key. It returns the cached map object
     * itself, or a new empty map when nothing matches.
     */
    public LinkedHashMap<String, String> checkForSpecialEventNotification(String event, String location, ArrayList<LinkedHashMap<String, String>> specialEventNotificationList){

        if(specialEventNotificationList.isEmpty()){
            return new LinkedHashMap<>();
        }

        for(int i=0;i<specialEventNotificationList.size();i++){
            LinkedHashMap<String, String> eventNotification = specialEventNotificationList.get(i);

            if(eventNotification.get("Event").equals(event) && eventNotification.get("Location").equals(location)){
                return eventNotification;
            }
        }
        return new LinkedHashMap<>();
    }

    /**
     * Same match rule as checkForSpecialEventNotification, but returns the row's position, or -1
     * when the list is empty or nothing matches.
     */
    public int checkSpecialEventExists(String event, String location, ArrayList<LinkedHashMap<String, String>> specialEventNotificationList){

        if(specialEventNotificationList.isEmpty()){
            return -1;
        }

        for(int i=0;i<specialEventNotificationList.size();i++){
            LinkedHashMap<String, String> eventNotification = specialEventNotificationList.get(i);

            if(eventNotification.get("Event").equals(event) && eventNotification.get("Location").equals(location)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds an item by its toString text; an unknown value gives 0, so a stored interval missing
     * from the array selects the first entry.
     */
    public int getSpinnerId(Spinner spinner, String value){

        SpinnerAdapter adapter = spinner.getAdapter();
        int n = adapter.getCount();
        for(int i=0;i<n;i++){
            if(adapter.getItem(i).toString().equals(value)){
                return i;
            }
        }
        return 0;
    }

    public void displayLocation(){

        Log.d("Location", this.txtLocation.getText().toString());
    }

    /**
     * Sets the checkable flag on every item of the navigation menu, in menu order.
     */
    public static void setCheckable(BottomNavigationView view, boolean b) {
        Menu menu = view.getMenu();
        for (int i = 0, j = menu.size(); i < j; i++) {
            menu.getItem(i).setCheckable(b);
        }
    }

    private void loadInterstitialAdvert(){

    }


    /**
     * mFirebaseAnalytics is set in onCreateView, which always runs before onResume.
     */
    public void onResume(){
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getSimpleName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Shared by startActivityForResult and onActivityResult, so both ends must use this value.
     */
    public static final int GET_FILTER_REQUEST_CODE = 600;


    /**
     * First walkthrough step. It clears the previous guide and, after 1000 ms, points at the
     * filter label; a tap on the overlay goes on to the alert step on btnNotification, then the
     * customize step on btnEdit.
     */
    private void showFilterTooltip(){

        Log.i("Sky", "Showing filter tooltip");

        mTourGuideHandler.cleanUp();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                mTourGuideHandler = TourGuide.init(getActivity()).with(TourGuide.Technique.CLICK);

                View myView = getLayoutInflater().inflate(R.layout.layout_tooltip, null, false);
                TextView txtMessage = myView.findViewById(R.id.txtMessage);
                txtMessage.setText("Click here to view and apply a weather filter.");

                // The tooltip uses the inflated layout_tooltip view; the colours and width only
                // style its frame.
                ToolTip toolTip = new ToolTip().setBackgroundColor(Color.parseColor("#ffffff")).setTextColor(Color.parseColor("#1138f7")).setShadow(false).setWidth(ViewGroup.LayoutParams.MATCH_PARENT).setCustomView((ViewGroup)myView);

                Overlay overlay = new Overlay().setStyle(Overlay.Style.CIRCLE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTourGuideHandler.cleanUp();
                        showNotificationTooltip();
                    }
                });

                mTourGuideHandler.setPointer(new Pointer());
                mTourGuideHandler.setToolTip_2(toolTip);
                mTourGuideHandler.setOverlay(overlay);
                mTourGuideHandler.playOn(txtSpecialEvent);

            }
        }, 1000);
    }

    /**
     * Second step: after 500 ms it points at the notification button, and a tap on the overlay
     * moves on to the customize tooltip.
     */
    final void showNotificationTooltip(){

        Log.i("Sky", "Showing alert tooltip");
        mTourGuideHandler.cleanUp();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                mTourGuideHandler = TourGuide.init(getActivity()).with(TourGuide.Technique.CLICK);

                View myView = getLayoutInflater().inflate(R.layout.layout_tooltip, null, false);
                TextView txtMessage = myView.findViewById(R.id.txtMessage);
                txtMessage.setText("You can set a weather alert for each weather filter here.");

                ToolTip toolTip = new ToolTip().setBackgroundColor(Color.parseColor("#ffffff")).setTextColor(Color.parseColor("#1138f7")).setShadow(false).setGravity(Gravity.TOP | Gravity.LEFT).setCustomView((ViewGroup)myView);
                Overlay overlay = new Overlay().setStyle(Overlay.Style.CIRCLE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTourGuideHandler.cleanUp();
                        showCustomizationTooltip();
                    }
                });

                mTourGuideHandler.setPointer(new Pointer());
                mTourGuideHandler.setToolTip_2(toolTip);
                mTourGuideHandler.setOverlay(overlay);
                mTourGuideHandler.playOn(btnNotification);
            }
        }, 500);
    }


    /**
     * Last step; it does not call cleanUp first because the previous overlay click already did,
     * and its own overlay click ends the walkthrough.
     */
    private void showCustomizationTooltip(){

        Log.i("Sky", "Showing customize tooltip");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                mTourGuideHandler = TourGuide.init(getActivity()).with(TourGuide.Technique.CLICK);

                View myView = getLayoutInflater().inflate(R.layout.layout_tooltip, null, false);

                TextView txtMessage = myView.findViewById(R.id.txtMessage);
                txtMessage.setText("Click here to customize a weather filter.");

                ToolTip toolTip = new ToolTip().setBackgroundColor(Color.parseColor("#ffffff")).setTextColor(Color.parseColor("#1138f7")).setShadow(false).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL).setCustomView((ViewGroup)myView);
                Overlay overlay = new Overlay().setStyle(Overlay.Style.CIRCLE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTourGuideHandler.cleanUp();

                    }
                });

                mTourGuideHandler.setPointer(new Pointer());
                mTourGuideHandler.setToolTip_2(toolTip);
                mTourGuideHandler.setOverlay(overlay);
                mTourGuideHandler.playOn(btnEdit);
            }
        }, 500);

    }

}
