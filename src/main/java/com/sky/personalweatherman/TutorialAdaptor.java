/*
 * Builds the pages of a six-slide onboarding ViewPager. Every slide inflates the same
 * tutorialslide layout, reveals only the section that matches its position, and wires up all of
 * the layout's buttons. Those buttons cover the location permission or a location picker, a test
 * weather notification, saving alert timing preferences, opening filter customization, a one-time
 * in-app purchase through Play Billing, and saving temperature units before the activity's
 * closeTutorial is called. Purchase state flows from the Be Pro click, which builds billingClient,
 * through launchPurchaseFlow to purchasesUpdatedListener and then handlePurchase, so billingClient
 * must be built before those later steps run. triggerAlert reads the static currentLocation fields
 * and may fill them from the saved settings file.
 */
package com.sky.personalweatherman;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.List;

public class TutorialAdaptor extends PagerAdapter implements ActivityCompat.OnRequestPermissionsResultCallback{
    /**
     * Only this array's length is used in the shown code; its six entries fix getCount at six,
     * which matches the six cases in instantiateItem's switch.
     */
    public int[] imageArray = {R.drawable.calendar, R.drawable.calendar, R.drawable.calendar, R.drawable.calendar, R.drawable.calendar, R.drawable.calendar};
    Context context;
    Activity activity;
    /**
     * Left null if the CSVhandler constructor throws, because the constructor catches and only
     * prints the exception.
     */
    CSVhandler csvHandler;
    ViewPager viewPager;
    LayoutInflater inflater;
    /**
     * Set to true only by checkLocationPermissions, and only when the permission is already
     * granted at the time of the check.
     */
    private boolean bLocationRequestGranted;
    private static boolean bLocationNeeded;
    /**
     * Null until Be Pro is tapped; each tap builds a new client and replaces this one, and
     * launchPurchaseFlow and handlePurchase use whichever client is stored at that moment.
     */
    BillingClient billingClient;
    /**
     * Receives the outcome of a launched billing flow; an OK result with a non-null list sends
     * each purchase to handlePurchase, while cancellation and every other code are only logged.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
                for (Purchase purchase : purchases){
                    //handle purchase
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
                Log.i("Nudge", "User cancelled purchase");
            } else {
                // handle any other error codes
                Log.i("Nudge", "User did not completed purchase");
            }
        }
    };
    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Keeps the context, activity and pager for later page building and click handling; analytics
     * is obtained once here and shared by all listeners.
     */
    public TutorialAdaptor(Context Context, Activity currentActivity, ViewPager viewpagerTutorial) {

        context = Context;
        activity = currentActivity;
        viewPager = viewpagerTutorial;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(Context);

        try {
            csvHandler = new CSVhandler(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return imageArray.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view itself as the page key, so a plain identity
        // comparison is enough to match a page to its view.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast relies on the object being the root view returned by instantiateItem, which
        // must be a RelativeLayout.
        container.removeView((RelativeLayout)object);
    }

    /**
     * Each page inflates the full layout that holds all six sections and every control, and then
     * makes visible only the section for this position. All listeners are attached on every page
     * whatever its position, so a button works on whichever slide shows it.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.tutorialslide, container, false);
        // The event list comes from specialEventConditions and feeds both the filter grid and the
        // event spinner.
        specialEventConditions event = new specialEventConditions();
        event.setContext(context);
        //Locate and Inflate variables
        Button btnFindMe = view.findViewById(R.id.btnFindMe);
        Button btnOtherLocation = view.findViewById(R.id.btnOtherLocation);
        GridView grid = view.findViewById(R.id.gridviewFilters);
        Button btnBePro = view.findViewById(R.id.btnBePro);
        Button btnCustomizeFilters = view.findViewById(R.id.btnCustomizeFilters);

        //Trigger Test Alert
        Button btnTriggerAlert = view.findViewById(R.id.btnTriggerAlert);
        final ProgressBar progressAlert = view.findViewById(R.id.progressAlert);
        final Spinner spinner = view.findViewById(R.id.specialevents);
        Button btnSetAlerts = view.findViewById(R.id.btnSetAlerts);

        Button btnClose = view.findViewById(R.id.btnClose);
        final ToggleButton toggleTempUnits = view.findViewById(R.id.toggleTempUnits);
        final Spinner spinner_notificationBeforeRain = view.findViewById(R.id.spinner_notificationBeforeRain);
        final Spinner spinner_notificationBeforeIntervalRain = view.findViewById(R.id.spinner_notificationBeforeIntervalRain);
        final Spinner spinner_notificationBeforeSevere = view.findViewById(R.id.spinner_notificationBeforeSevere);
        final Spinner spinner_notificationBeforeIntervalSevere = view.findViewById(R.id.spinner_notificationBeforeIntervalSevere);
        final Spinner spinner_notificationBeforeWeekend = view.findViewById(R.id.spinner_notificationBeforeWeekend);
        final Spinner spinner_notificationBeforeIntervalWeekend = view.findViewById(R.id.spinner_notificationBeforeIntervalWeekend);

        //Prepare Spinners
        ArrayAdapter<CharSequence> spinnerAdapterNotificationBefore = ArrayAdapter.createFromResource(context, R.array.array_notification_interval, R.layout.spinner_notification);
        ArrayAdapter<CharSequence> spinnerAdapterNotificationBeforeIntervalRain = ArrayAdapter.createFromResource(context, R.array.array_repeat_interval, R.layout.spinner_notification);
        ArrayAdapter<CharSequence> spinnerAdapterNotificationBeforeIntervalSevere = ArrayAdapter.createFromResource(context, R.array.array_repeat_interval, R.layout.spinner_notification);
        // The events are copied into a new list, and that single copy backs both the grid's
        // FilterAdapter and the event spinner's adapter.
        ArrayList events = new ArrayList<>(event.getEventList());

        FilterAdapter filterAdapter = new FilterAdapter(activity, R.layout.filter_card, events, false);
        spinnerAdapterNotificationBefore.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //Apply Adapters
        grid.setAdapter(filterAdapter);
        spinner_notificationBeforeRain.setAdapter(spinnerAdapterNotificationBefore);
        spinner_notificationBeforeSevere.setAdapter(spinnerAdapterNotificationBefore);
        spinner_notificationBeforeWeekend.setAdapter(spinnerAdapterNotificationBefore);
        spinner_notificationBeforeIntervalRain.setAdapter(spinnerAdapterNotificationBeforeIntervalRain);
        spinner_notificationBeforeIntervalSevere.setAdapter(spinnerAdapterNotificationBeforeIntervalSevere);
        // The Weekend interval spinner reuses the Severe interval adapter; both adapters are built
        // from the same repeat-interval array.
        spinner_notificationBeforeIntervalWeekend.setAdapter(spinnerAdapterNotificationBeforeIntervalSevere);
        ArrayAdapter adapter = new ArrayAdapter<>(context, R.layout.spinner_daysofweek_item, events);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // getSpinnerId returns the index of the entry whose text matches the label, or 0 if none
        // does; for example, if "5" were missing from the interval array, the spinner would fall
        // back to its first entry.
        spinner_notificationBeforeRain.setSelection(getSpinnerId(spinner_notificationBeforeRain,"5"));
        spinner_notificationBeforeIntervalRain.setSelection(getSpinnerId(spinner_notificationBeforeIntervalRain,"hour"));
        spinner_notificationBeforeSevere.setSelection(getSpinnerId(spinner_notificationBeforeSevere,"3"));
        spinner_notificationBeforeIntervalSevere.setSelection(getSpinnerId(spinner_notificationBeforeIntervalSevere,"day"));
        spinner_notificationBeforeWeekend.setSelection(getSpinnerId(spinner_notificationBeforeWeekend,"3"));
        spinner_notificationBeforeIntervalWeekend.setSelection(getSpinnerId(spinner_notificationBeforeIntervalWeekend,"day"));
        spinner.setSelection(getSpinnerId(spinner,"Rain"));

        RelativeLayout specificLayout;
        // Positions 0 to 5 each map to one named section; any other position leaves specificLayout
        // null.
        switch(position){
            case 0:
                specificLayout = view.findViewById(R.id.layoutTutorialOne);
                break;
            case 1:
                specificLayout = view.findViewById(R.id.layoutTutorialTwo);
                break;
            case 2:
                specificLayout = view.findViewById(R.id.layoutTutorialThree);
                break;
            case 3:
                specificLayout = view.findViewById(R.id.layoutTutorialFour);
                break;
            case 4:
                specificLayout = view.findViewById(R.id.layoutTutorialFive);
                break;
            case 5:
                specificLayout = view.findViewById(R.id.layoutTutorialSix);
                break;
            default:
                specificLayout = null;
                break;
        }

        //Hide location permissions if already set
        if (position == 0){
            try {
                LinearLayout layoutLocation = specificLayout.findViewById(R.id.layoutLocation);
                String defaultLocation = new CSVhandler(context).readSettingsFile("DefaultLocationType");

                if (defaultLocation == null || defaultLocation.equals("")){
                    //No default location set - show location layout
                    layoutLocation.setVisibility(View.VISIBLE);
                }else{
                    //Default location set - hide
                    layoutLocation.setVisibility(View.GONE);
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        // Makes this position's section visible; the other five sections keep whatever visibility
        // the layout gives them.
        specificLayout.setVisibility(View.VISIBLE);
        //Click Listeners

        btnFindMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CSVhandler handler = new CSVhandler(context);
                    String defaultLocation = handler.readSettingsFile("DefaultLocationType");

                    Bundle bundle = new Bundle();
                    mFirebaseAnalytics.logEvent("Tutorial_Location_Current_Click", bundle);

                    if (defaultLocation != null && !defaultLocation.equals("")){
                        //Location permission already provided
                        //proceed to next
                        Toast.makeText(context, "Great, we have your location. Let's move on", Toast.LENGTH_SHORT).show();
                    } else{
                        //Check permission!
                        checkLocationPermissions();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        btnOtherLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("Tutorial_Location_Other_Click", bundle);

                // Request code 200 routes the picker's result to the hosting activity's
                // onActivityResult, not to this adapter.
                Intent i = new Intent(context, LocationActivity.class);
                Log.i("Result", "Activity " + activity.toString());
                activity.startActivityForResult(i, 200);
            }
        });

        btnTriggerAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressAlert.setVisibility(View.VISIBLE);
                //Trigger Dummy alert
                Bundle bundle = new Bundle();
                // The event name ends with the selected spinner label, for example
                // "Tutorial_Trigger_Alert_Rain".
                mFirebaseAnalytics.logEvent("Tutorial_Trigger_Alert" + "_" + spinner.getSelectedItem().toString(), bundle);
                // triggerAlert is called directly on the click, so the progress bar is hidden
                // again as soon as it returns.
                triggerAlert(spinner.getSelectedItem().toString(), progressAlert);
                progressAlert.setVisibility(View.GONE);
            }
        });

        btnSetAlerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get spinner values
                String spinnerValue_notificationBeforeRain =  spinner_notificationBeforeRain.getSelectedItem().toString();
                String spinnerValue_notificationBeforeIntervalRain =  spinner_notificationBeforeIntervalRain.getSelectedItem().toString();
                String spinnerValue_notificationBeforeSevere =  spinner_notificationBeforeSevere.getSelectedItem().toString();
                String spinnerValue_notificationBeforeIntervalSevere =  spinner_notificationBeforeIntervalSevere.getSelectedItem().toString();
                String spinnerValue_notificationBeforeWeekend =  spinner_notificationBeforeWeekend.getSelectedItem().toString();
                String spinnerValue_notificationBeforeIntervalWeekend =  spinner_notificationBeforeIntervalWeekend.getSelectedItem().toString();

                //Add values to preferences
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Sky:Rain:AlertBefore", spinnerValue_notificationBeforeRain).apply();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Sky:Rain:AlertInterval", spinnerValue_notificationBeforeIntervalRain).apply();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Sky:Severe:AlertBefore", spinnerValue_notificationBeforeSevere).apply();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Sky:Severe:AlertInterval", spinnerValue_notificationBeforeIntervalSevere).apply();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Sky:Weekend:AlertBefore", spinnerValue_notificationBeforeWeekend).apply();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Sky:Weekend:AlertInterval", spinnerValue_notificationBeforeIntervalWeekend).apply();

                Toast.makeText(context, "Congratulations! Your weather alerts have been set successfully!", Toast.LENGTH_SHORT).show();
            }
        });

        btnCustomizeFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("Tutorial_Customize", bundle);
                Intent i = new Intent(context, SpecialEventConfigActivity.class);
                // NEW_TASK is set because the activity is started from the stored context rather
                // than through the activity; the config screen opens with "Rain" preselected.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("SelectedEvent", "Rain");
                context.startActivity(i);
            }
        });


        //below is for when purchase flow will happen
        btnBePro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The location address is appended directly to the event name; if it is null,
                // string concatenation adds the text "null".
                mFirebaseAnalytics.logEvent("Onboarding_Purchase_BePro_Click" + currentLocation.address, bundle);
                // The billing library requires enablePendingPurchases to be called before the
                // client is built.
                billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases().build();


                billingClient.startConnection(new BillingClientStateListener() {

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // Only a successful setup goes on to the product query; any other setup
                        // result does nothing.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                            // Queries the one-time product ids as INAPP products.
                            builder.setSkusList(GooglePlaySKUList.getSkuOnceOff()).setType(BillingClient.SkuType.INAPP);
                            billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                                    // launchPurchaseFlow uses the first entry of the returned
                                    // list; an empty or null list throws inside its try block, and
                                    // the exception is caught and printed.
                                    launchPurchaseFlow(list);
                                }
                            });
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected()  {
                    }
                });
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //SAVE SETTINGS!
                if (toggleTempUnits.isChecked()){
                    csvHandler.writeSettingsFile("Units", "F");
                } else{
                    csvHandler.writeSettingsFile("Units", "C");
                }

                //close the tutorial activity
                ((TutorialActivity)activity).closeTutorial();
            }
        });

        // The view is added to the pager and then returned as the page key that isViewFromObject
        // compares against.
        container.addView(view);
        return view;
    }

    /**
     * Returns true and records the flag when fine location is already granted. Otherwise it
     * requests the permission with request code 1 and returns false at once, because the user's
     * answer arrives later through the activity's permission callback.
     */
    public boolean checkLocationPermissions() {

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; request the permission
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
            return false;
        } else {
            bLocationRequestGranted = true;
            return true;
        }
    }

    /**
     * Works only while a connection is available and shows a toast otherwise. It writes the alert
     * row to the special-event CSV file, builds a specialEventHandler from the same values, and
     * schedules it through specialEventNotifications. For "Air Quality" it keeps only the "Poor"
     * entries and titles the alert "Poor Air Quality", and an interval of "none" is stored as
     * "-1".
     */
    private void setSpecialAlarm(String specialType, String alertBefore, String alertInterval, String alertInterval2, ArrayList<specialEvent> specialEvents) {
        try {
            if (!CheckConnection.checkConnection(context)) {
                Toast.makeText(context, "Internet connection not available", Toast.LENGTH_LONG).show();
            } else {
                String alertTitle = specialType;
                //For air quality, only keep the "Poor" entries
                if (specialType.equals("Air Quality")) {
                    alertTitle = "Poor " + specialType;
                    specialEvents = AirPollutants.filterAQIEntries(specialEvents, "Poor");
                }

                new weatherHandler();
                if (alertInterval.equals("none")) {
                    alertInterval = "-1";
                }

                String address = currentLocation.address;
                // The id is this thread's CPU time in milliseconds, kept as a string; it is parsed
                // back to an int to serve as the notification id.
                String alertId = String.valueOf(SystemClock.currentThreadTimeMillis());

                //write into csv file
                csvHandler.writeSpecialEventFile(alertTitle, address, alertBefore, alertInterval, "", "", alertId, alertInterval2, "-1", "", "current");

                specialEventHandler sEH = new specialEventHandler(alertTitle, address, "", "", alertBefore, alertInterval, alertId, alertInterval2, "", specialEvents);
                specialEventNotifications sEN = new specialEventNotifications(sEH, Integer.parseInt(alertId), activity, context);
                sEN.setAlarm(true);

                Toast.makeText(context, "Weather Alert Set Successfully", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes sure currentLocation is filled, falling back to the saved DefaultLocationDetails, and
     * returns silently if neither source has a location. It then fetches the entries for the
     * chosen condition, keeps only "Poor" entries for Air Quality, and sends a notification for
     * the first entry, or the fallback message when nothing remains.
     */
    private void triggerAlert(String eventCondition, ProgressBar pBar){
        ArrayList<specialEvent> textList;
        String currLoc = currentLocation.address;
        specialEvent forecast = null;
        if (currLoc == null) {
            String address = csvHandler.readSettingsFile("DefaultLocationDetails");
            if (address == null || address.equals("")) {
                //No coordinates set - cannot proceed
                return;
            } else {
                //We retrieve values from settings directly!
                String[] locationTokens = address.split(";");
                currentLocation.address = locationTokens[0];
                currentLocation.lat = locationTokens[1];
                currentLocation.lng = locationTokens[2];
            }
        }

        currLoc = currentLocation.address;

        //get the top event
        pBar.setVisibility(View.VISIBLE);
        specialEventManager specialInfo = new specialEventManager(context, currLoc);
        textList = specialInfo.getSpecialEntries(eventCondition, currLoc, "", "");

        //No events, so we send a notification to let the user know
        if (textList == null) {
            // A null list means no entries were found; passing "none" as fromTime tells
            // sendTriggerNotification to use the fallback text without reading an event.
            sendTriggerNotification(eventCondition, null, "none", "none");
            pBar.setVisibility(View.GONE);
        } else {
            if (eventCondition.contains("Air Quality")) {
                textList = AirPollutants.filterAQIEntries(textList, "Poor");
                pBar.setVisibility(View.GONE);
            }
            //check if filtered air quality has no results
            if (textList == null) {
                sendTriggerNotification(eventCondition, null, "none", "none");
                pBar.setVisibility(View.GONE);
            } else {
                // The first entry in the list is treated as the top event and supplies the time
                // range.
                forecast = textList.get(0);
                sendTriggerNotification(eventCondition, forecast, forecast.getFromTime(), forecast.getToTime());
                pBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The title is the event name plus a time range formatted as "EEE HH:mm", for example "Rain
     * Mon 14:00 to Tue 09:00". When fromTime is "none", specialEventObject is never read, so null
     * is accepted and the title is the event name followed by two spaces.
     */
    private void sendTriggerNotification(String eventString, specialEvent specialEventObject, String fromTime, String toTime){
        String beginTime = "";
        String endTime = "";
        String textMessage = "";
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("EEE HH:mm");

        Intent intent = new Intent(context, SplashScreenActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 3333, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (fromTime.equals("none")) {
            textMessage = "Hey, look's like there are no " + eventString + " alerts coming up. Try another filter";
        } else {
            beginTime = specialEventObject.getldtFromTime().format(dtf);
            endTime = specialEventObject.getldtToTime().format(dtf);
            textMessage = specialEventObject.getWeatherString(specialEventObject);
        }

        String time = "";
        // beginTime stays empty only on the "none" branch, and in that case no time range is added
        // to the title.
        if (!beginTime.equals("")) {
            time = beginTime + " to " + endTime;
        } else {
            time = "";
        }

        Intent myIntent = new Intent();
        myIntent.setType("text/plain");
        // The builder starts with the event name as its channel id; on Android 8 and later this is
        // replaced by the "LS_" channel created below.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context.getApplicationContext(), eventString);

        NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
        s.setBigContentTitle(eventString + "  " + time);
        b.setContentTitle(eventString + "  " + time);
        s.setSummaryText(eventString + " Alert");
        b.setSmallIcon(R.drawable.ic_icon);
        b.setContentText(textMessage);
        b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        b.setAutoCancel(true);
        b.setPriority(NotificationCompat.PRIORITY_MAX);
        b.setStyle(s);
        b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later require a channel; each event name gets its own channel, for example
        // "LS_Rain", all sharing the visible name "sky notification".
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "LS_" + eventString;// The id of the channel.
            CharSequence name = "sky notification";// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            mNotifyMgr.createNotificationChannel(mChannel);
            // Create a notification and set the notification channel.
            b.setChannelId(CHANNEL_ID);
        }
        // The id comes from the current time cast to int, so successive test alerts normally show
        // as separate notifications instead of replacing one another.
        mNotifyMgr.notify((int)System.currentTimeMillis(), b.build());
    }

    /**
     * Does a linear search comparing each item's toString with the value; returns 0 when nothing
     * matches or the adapter is empty.
     */
    public int getSpinnerId(Spinner spinner, String value){
        SpinnerAdapter adapter = spinner.getAdapter();

        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(value)){
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.i("Here", "Here");
    }

    /**
     * Launches the purchase screen for the first product in the list; a non-OK launch code is
     * turned into an exception and printed like any other error. A successful purchase is reported
     * later through purchasesUpdatedListener.
     */
    private void launchPurchaseFlow(List<SkuDetails> skuDetailsList){
        try {
            SkuDetails skuDetails = skuDetailsList.get(0);

            BillingFlowParams billingParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            int responseCode = billingClient.launchBillingFlow(activity, billingParams).getResponseCode();

            if (responseCode == BillingClient.BillingResponseCode.OK) {
                Log.i("Nudge", "Purchase screen success");
            } else {
                throw new Exception("Error launching purchase screen");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Acknowledges a purchase only when it is PURCHASED and not yet acknowledged. When the
     * acknowledgement returns OK, it logs Purchase_Success and stores "premium" under
     * Purchase_State; purchases that are pending or already acknowledged leave that preference
     * untouched here.
     */
    private void handlePurchase(Purchase purchase) {
        SQLGooglePlayTokenHandler sqlGP = new SQLGooglePlayTokenHandler(context);
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new
                AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // handle acknowledgment of purchase here
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.i("Nudge", "Purchase acknowledgement failed");
                            return;
                        }
                        Log.i("Nudge", "Purchase successful!");
                        Bundle bundle = new Bundle();
                        mFirebaseAnalytics.logEvent("Purchase_Success", bundle);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Purchase_State", "premium").apply();
                    }
                };

        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                //this will acknowledge purchase
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }
}
