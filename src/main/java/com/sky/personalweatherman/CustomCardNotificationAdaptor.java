/*
 * Shows the user's saved weather alerts as cards in a RecyclerView. Each card gives the event
 * name, the place split into town and country, a sentence on when the alert fires and, for premium
 * users, the next matching occurrence looked up through specialEventManager. For non-premium users
 * banner ad rows are mixed in, so getItemCount, getItemViewType and onBindViewHolder must agree on
 * one row-to-notification mapping. Each card's menu deletes an alert from the CSV store and its
 * scheduled alarm, or opens the special fragment or the day-alert activity for editing; tapping a
 * card opens the matching fragment. The first bound card also anchors a two-step walkthrough
 * tooltip that runs once, gated by shared preferences.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Random;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

public class CustomCardNotificationAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final transient String EXTRA_MESSAGE = "imw.specialeventweather";
    /**
     * View type for a notification card; onCreateViewHolder and getItemViewType use these two
     * values to pick the layout and the holder class.
     */
    private static final int LAYOUT_NORMAL = 0;
    private static final int LAYOUT_AD = 1;
    /**
     * Scratch field overwritten by every onBindViewHolder call, so outside a bind it holds the map
     * of whichever row was bound last, not the map of any particular card.
     */
    LinkedHashMap<String, String> event;
    /**
     * Occurrences found for the row being bound; null when the manager returns null, which
     * onBindViewHolder treats like an empty list.
     */
    ArrayList<specialEvent> specialEventEntries;
    /**
     * Reformats occurrence times to a weekday and 24-hour time only, with English day names
     * whatever the device locale.
     */
    private DateTimeFormatter format_short_date = DateTimeFormatter.ofPattern("EEE HH:mm", Locale.ENGLISH);
    /**
     * Text buffer reused within one bind, first for the name, then the period sentence, then the
     * next-occurrence sentence.
     */
    String tmp = "";
    // Special Events Manager
    private specialEventManager seM;
    String notification_type;
    private AdView adViewHolder;
    int advertCount = 0;
    /**
     * nextInt(3 - 1) is nextInt(2), giving 0 or 1, so this field is 1 or 2.
     */
    int RandomCount = new Random().nextInt(3 - 1) + 1;
    /**
     * The same list object the caller passed in; the constructor sorts it in place and the delete
     * action removes from it, so the caller sees both changes.
     */
    private ArrayList<LinkedHashMap<String, String>> notificationList;
    FirebaseAnalytics mFirebaseAnalytics;
    CSVhandler csvHandler;
    LinkedHashMap<String, String> weatherData;
    private Activity activity;
    private Fragment fragment;
    private FragmentManager parentFragmentManager;
    /**
     * Stays null for premium users, since the constructor only creates it for non-premium ones.
     */
    private InterstitialAd interstitialAd;
    /**
     * Holder last bound at notification index 0; triggerTooltip anchors the walkthrough on its
     * card and does nothing while this is null.
     */
    private MyViewHolder firstElement;
    /**
     * Replaced by a fresh TourGuide each time a tooltip step is shown, after cleanUp on the
     * previous one.
     */
    TourGuide mTourGuideHandler;


    /**
     * Holder for a notification card; aqiType keeps the first word of an Air Quality event name so
     * the found occurrences can be filtered by that type.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView layoutNotification;
        TextView txtNotificationName;
        TextView txtNotificationLocation;
        TextView txtNotificationCountryLocation;
        TextView txtFirstOccurence;
        TextView txtNotificationPeriod;
        ImageView imgNotificationIcon;
        ImageView btnMore;
        String aqiType;

        MyViewHolder(View view) {
            super(view);
            layoutNotification = view.findViewById(R.id.layoutNotification);
            txtNotificationName = view.findViewById(R.id.txtNotificationName);
            txtNotificationLocation = view.findViewById(R.id.txtLocationNotification);
            txtNotificationCountryLocation = view.findViewById(R.id.txtLocationCountryNotification);
            txtNotificationPeriod = view.findViewById(R.id.txtNotificationPeriod);
            txtFirstOccurence = view.findViewById(R.id.txtFirstOccurence);
            btnMore = view.findViewById(R.id.btnMore);
            imgNotificationIcon = view.findViewById(R.id.imgNotificationIcon);
        }

    }

    /**
     * Holder for an ad row; its banner gets a new ad request each time the row is bound.
     */
    class MyAdViewHolder extends RecyclerView.ViewHolder {
        AdView adViewBetween;

        public MyAdViewHolder(View view) {
            super(view);
            adViewBetween = view.findViewById(R.id.adBanner);
        }

    }

    /**
     * The fragment must be attached, since getParentFragmentManager throws an
     * IllegalStateException otherwise. Each map is read for its "Event", "Location", "Type",
     * "NotiType", "id", "Notification Period" and "Notification Interval" keys elsewhere in this
     * class.
     */
    public CustomCardNotificationAdaptor(Activity activity, Fragment fragment, ArrayList<LinkedHashMap<String, String>> notificationList, TourGuide mTourGuideHandler) {
        this.activity = activity;
        this.fragment = fragment;
        this.parentFragmentManager = fragment.getParentFragmentManager();
        this.notificationList = notificationList;

        // Item ids are simply the adapter positions, see getItemId.
        setHasStableIds(true);
        // Firebase Event tracker
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        // Store the walkthrough tooltip
        this.mTourGuideHandler = mTourGuideHandler;

        // Read data from CSV
        try {
            // A failing read is only printed, leaving weatherData null; construction still goes
            // on.
            csvHandler = new CSVhandler(activity.getApplicationContext());
            weatherData = csvHandler.readWeatherData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Load and init ads
        MobileAds.initialize(activity, activity.getResources().getString(R.string.admob_app_id));

        // Sorting notifications by name
        class EventNameComparator implements Comparator<LinkedHashMap<String, String>> {
            /**
             * Orders maps by their "Event" text with String.compareTo, which is case-sensitive, so
             * uppercase names sort before lowercase ones.
             */
            public int compare(LinkedHashMap<String, String> k1, LinkedHashMap<String, String> k2) {
                if (k1.get("Event").compareTo(k2.get("Event")) < 0) return -1;
                else return 1;
            }
        }
        // Sorting happens only here, so entries added to the list later keep their insertion place
        // until a new adapter is built.
        Collections.sort(notificationList, new EventNameComparator());

        // For non-premium users one interstitial is loaded at once, and the listener below queues
        // the next load each time one is closed.
        if (!MainActivity.checkIfPremiumVersion(this.activity)) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(activity.getResources().getString(R.string.admob_interstitial_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Prepare the next one
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type comes from getItemViewType, so ad rows only appear for non-premium users.
        if (viewType == LAYOUT_NORMAL) { // Check view type
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listview_notificationrow, parent, false);
            return new MyViewHolder(itemView);
        } else { // View type advert
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listview_eventrow_advert, parent, false);
            return new MyAdViewHolder(itemView);
        }

    }

    /**
     * Binds one row. An ad row just requests a banner; a notification row is mapped to a list
     * index by subtracting the ad rows before it, e.g. row 7 minus 7 / 3 = 2 gives index 5. The
     * texts and icon are filled and the menu and card click listeners are wired, both capturing
     * that index, so after a list change the adapter is set again on the RecyclerView to rebind
     * every row.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, final int row) {
        // Rows past an ad row show the notification one place further back in the list.
        final int position = MainActivity.checkIfPremiumVersion(activity) ? row : row - row / 3;
        try {

            if (rawHolder.getItemViewType() == LAYOUT_AD) {
                ((MyAdViewHolder) rawHolder).adViewBetween.loadAd(new AdRequest.Builder().build());
            } else {

                MyViewHolder holder = (MyViewHolder) rawHolder;

                // Index 0 is the first notification, since row 0 is never an ad row; that card
                // becomes the walkthrough anchor.
                if (position == 0) {
                    this.firstElement = holder;
                    // checkWalkthroughNeeded also marks the tooltip as shown, so binding row 0
                    // again later does not show it a second time.
                    if(checkWalkthroughNeeded()){
                        showNotificationsTooltip(firstElement.layoutNotification);
                    }
                }
                // Get the object data for the specific row
                event = notificationList.get(position);

                Log.i("Sky", "Notification item " + event.get("Event"));

                // NotiType decides the sentence shape below: "Time" and "Event" give a repeat or
                // once-off time, "Before" gives a lead time.
                notification_type = notificationList.get(position).get("NotiType");
                tmp = event.get("Event");
                holder.txtNotificationName.setText(tmp);
                seM = new specialEventManager(activity.getApplicationContext(), event.get("Location"));
                // Split into location and country
                String[] location_formatted = MainActivity.formatAddress(event.get("Location"));
                // formatAddress returns the place first and the country second; an array shorter
                // than two throws and ends this bind through the outer catch.
                String location = location_formatted[0];
                String location_country = location_formatted[1];
                holder.txtNotificationLocation.setText(location);
                holder.txtNotificationCountryLocation.setText(location_country);

                // Describe when the notification will sound
                String tmpTime = event.get("Notification Period");
                // A period of "0" or "-1" means no alert time is stored, whatever the type.
                if (tmpTime.equals("0") || tmpTime.equals("-1")) {
                    tmp = "No notification set";
                } else {
                    if (notification_type.equals("Time") || notification_type.equals("Event")) {
                        // An interval of "-1" means the alert fires once at the stored period;
                        // "hour" leaves the period out and reads "Every hour", while any other
                        // interval X reads "Every X at " plus the period.
                        if (!event.get("Notification Interval").equals("-1")) {
                            if (event.get("Notification Interval").equals("hour")) {
                                tmp = "Every " + event.get("Notification Interval");
                            } else {
                                tmp = "Every " + event.get("Notification Interval") + " at " + event.get("Notification Period");
                            }
                        } else {
                            tmp = "At " + event.get("Notification Period") + " once off";
                        }
                    } else if (notification_type.equals("Before")) {
                        // For example period "2" and interval "hour" read "2 hour(s) before an
                        // occurence".
                        tmp = event.get("Notification Period") + " " + event.get("Notification Interval") + "(s) before an occurence";
                    }
                }
                holder.txtNotificationPeriod.setText(tmp);

                // Get the next occurence of the special event
                // Check if AQI Event

                if (event.get("Event").contains("Air Quality")) {
                    // Air Quality names are split on spaces: the first word is the AQI type and
                    // the second and third words form the event name passed to the manager, e.g.
                    // "X Air Quality" gives type "X" and name "Air Quality". Fewer than three
                    // words throw and end the bind through the outer catch.
                    String text = event.get("Event");
                    String[] text_splitted = text.split(" ");
                    String aqiEventName = text_splitted[1] + " " + text_splitted[2];
                    holder.aqiType = text_splitted[0];
                    specialEventEntries = seM.getSpecialEntries(aqiEventName, event.get("Location"), "", "");
                    // The filter only runs on a real list; a null result falls through to the "no
                    // occurrences" text below.
                    if (specialEventEntries != null) {
                        specialEventEntries = AirPollutants.filterAQIEntries(specialEventEntries, holder.aqiType);
                    }

                } else {
                    specialEventEntries = seM.getSpecialEntries(event.get("Event"), event.get("Location"), "", "");
                }
                // Null and empty results get the same text; day-event alerts ("Event" type) get an
                // empty string because their card shows a fixed line instead.
                if (specialEventEntries == null) {
                    if (notification_type.equals("Event")) {
                        tmp = "";
                    } else {
                        tmp = "No occurences found in " + location;
                    }
                } else if (specialEventEntries.size() == 0) {
                    if (notification_type.equals("Event")) {
                        tmp = "";
                    } else {
                        tmp = "No occurences found in " + location;
                    }
                } else if (specialEventEntries.size() > 0) {
                    // Only the first entry is shown, so the order returned by the manager decides
                    // which occurrence counts as next.
                    specialEvent tmpEvent = specialEventEntries.get(0);
                    tmp = "Next occurence ";

                    // A range within one day uses the same-day format from specialEvent; otherwise
                    // both ends are parsed from the "EEE dd/MM/yyyy HH:mm" form and shortened to
                    // weekday and time, so the date itself is dropped.
                    if (specialEvent.checkSameDayTime(tmpEvent.getFromTime(), tmpEvent.getToTime())) {
                        tmp += specialEvent.getFormattedSameDayTime(tmpEvent.getFromTime(), tmpEvent.getToTime());
                    } else {
                        tmp += format_short_date.format(LocalDateTime.parse(tmpEvent.getFromTime(), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH)));
                        tmp += " to " + format_short_date.format(LocalDateTime.parse(tmpEvent.getToTime(), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH)));
                    }
                    tmp += " in " + location;
                }

                // Day-event cards keep the layout's default icon; only the other types set an icon
                // chosen from the event name.
                if (notification_type.equals("Event")) {
                    holder.txtFirstOccurence.setText("Day Event occurence for " + location);

                } else {
                    // Non-premium users see an upgrade prompt, so the occurrence text built above
                    // reaches the card only for premium users.
                    if (!MainActivity.checkIfPremiumVersion(activity)) {
                        holder.txtFirstOccurence.setText("Become a PRO user and see the next occurrence here.");
                    } else {
                        holder.txtFirstOccurence.setText(tmp);
                    }
                    holder.imgNotificationIcon.setImageResource(specialEvent.getSpecialEventIcon(event.get("Event")));
                }


                // Popup menu to edit or delete the alert
                holder.btnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is attached only to btnMore, so this check holds for every
                        // click it receives.
                        if (v.getId() == R.id.btnMore) {
                            PopupMenu popupMenu = new PopupMenu(activity, v);
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        // Deleting removes the entry from the CSV file and calls
                                        // setAlarm(false) on an alarm object rebuilt from the map,
                                        // taking the day path only when "Type" is "day" and the
                                        // special path for any other value.
                                        case R.id.delete_alert:
                                            // DISMISS ALERT

                                            LinkedHashMap<String, String> notification = notificationList.get(position);

                                            // Track event
                                            Bundle params = new Bundle();
                                            mFirebaseAnalytics.logEvent("Notifications_Delete_" + notification.get("Event"), params);


                                            // Remove entry from the csv file
                                            CSVhandler csvHandler = null;
                                            try {
                                                csvHandler = new CSVhandler(activity.getApplicationContext());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (notification.get("Type").equals("day")) {
                                                csvHandler.removeDayNotification(notification.get("Event"));
                                                removeDayNotification(notification);
                                            } else {
                                                csvHandler.deleteSpecialEventNotification(notification.get("Event"), notification.get("Location"));
                                                deleteSpecialNotification(notification);
                                            }

                                            // Update interface
                                            notificationList.remove(position);
                                            // Setting the adapter again makes the RecyclerView
                                            // rebind all rows, so each listener captures a fresh
                                            // index after the removal instead of one that now
                                            // points one row too far.
                                            RecyclerView rv = activity.findViewById(R.id.notificationlistviewID);
                                            rv.setAdapter(CustomCardNotificationAdaptor.this);
                                            break;
                                        // For a special alert the event name, location and an
                                        // "alert" value of "edit" go to the special fragment as a
                                        // fragment result under "key"; a day alert opens
                                        // AddEditEventActivity with an eventHandler built from the
                                        // row map, started from the fragment with request code 0
                                        // so the result returns to that fragment.
                                        case R.id.edit_alert:
                                            // Track event
                                            Bundle params1 = new Bundle();
                                            mFirebaseAnalytics.logEvent("Notifications_Edit_Alert", params1);

                                            LinkedHashMap<String, String> notification1 = notificationList.get(position);
                                            String eventName1 = notification1.get("Event");
                                            // Every Air Quality variant opens the same "Air
                                            // Quality" screen, so the type word is dropped here.
                                            if (eventName1.contains("Air Quality")) {
                                                eventName1 = "Air Quality";

                                            }
                                            String location = notification1.get("Location");
                                            // Move to the specific special fragment
                                            if (notification1.get("Type").equals("special")) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("bundleKey", eventName1);
                                                bundle.putString("location", location);
                                                bundle.putString("alert", "edit");
                                                // The result is set before switching fragments;
                                                // FragmentManager keeps it until a listener for
                                                // "key" is registered, so the special fragment can
                                                // still receive it when it starts.
                                                parentFragmentManager.setFragmentResult("key", bundle);
                                                ((MainActivity) activity).moveToSpecialFragment();
                                            } else {
                                            // Start an activity for day weather alerts
                                            LinkedHashMap<String, String> data  = notificationList.get(position);
                                            // Move to the edit alert day activity
                                            Intent intent = new Intent(activity, AddEditEventActivity.class);
                                            // SEND THE EVENT OBJECT
                                            intent.putExtra("imw.eventweather", new eventHandler(activity, activity.getApplicationContext(), data, ""));
                                            // start the new activity;
                                            fragment.startActivityForResult(intent, 0);
                                            }
                                            break;
                                    }
                                    // Returning true marks every menu click as handled, including
                                    // ids not matched above.
                                    return true;
                                }
                            });
                            popupMenu.getMenuInflater().inflate(R.menu.listview_notificationrow_popupmenu, popupMenu.getMenu());
                            popupMenu.show();
                        }
                    }
                });
                // When the user clicks the item, they are moved to the special or day event fragment
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    // Opening a screen needs a connection; without one only a toast is shown.
                    // Special alerts send the event name and location the same way the edit path
                    // does but without the "alert" flag, while day alerts open the event fragment
                    // with no arguments.
                    @Override
                    public void onClick(View view) {
                        // Check internet connection
                        if (!CheckConnection.checkConnection(activity.getApplicationContext())) {
                            Toast.makeText(activity.getApplicationContext(), "Internet connection not available", Toast.LENGTH_LONG).show();
                        } else {
                            LinkedHashMap<String, String> notification = notificationList.get(position);

                            // Track event
                            Bundle params = new Bundle();
                            mFirebaseAnalytics.logEvent("Notifications_" + CustomCardNotificationAdaptor.this.event.get("Event") + "_Click", params);

                            String eventName = notification.get("Event");
                            if (eventName.contains("Air Quality")) {
                                eventName = "Air Quality";

                            }
                            String location = notification.get("Location");
                            // Open Special Fragment
                            if (notification.get("Type").equals("special")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("bundleKey", eventName);
                                bundle.putString("location", location);
                                parentFragmentManager.setFragmentResult("key", bundle);
                                ((MainActivity) activity).moveToSpecialFragment();

                            } else {
                                // Open Day Fragment
                                ((MainActivity) activity).moveToEventFragment();
                            }
                        }

                    }
                });
            }

        } catch (Exception e) {
            // A failure while binding is only printed; the row keeps whatever was set before the
            // failure.
            e.printStackTrace();
        }
    }

    /**
     * With 6 notifications this gives 6 + (6 - 2) / 2 = 8 rows, two of them ads at rows 3 and 6;
     * with 3 or fewer there are no ad rows, so an ad row never ends the list.
     */
    @Override
    public int getItemCount() {
        // Non-premium lists also count their ad rows, one after the third notification and then
        // after every second one, so no notification is left out.
        return MainActivity.checkIfPremiumVersion(activity) ? notificationList.size() : notificationList.size() + Math.max(0, notificationList.size() - 2) / 2;
    }

    /**
     * Builds a specialEventHandler from the row's event, location and coordinates, with "-1" for
     * the two time fields and nulls for the rest, then calls setAlarm(false) on a
     * specialEventNotifications keyed by the numeric id; a non-numeric "id" throws
     * NumberFormatException.
     */
    private void deleteSpecialNotification(LinkedHashMap<String, String> notification) {
        String id = notification.get("id");
        String eventName = notification.get("Event");
        String location = notification.get("Location");
        String notificationPeriod = notification.get("Notification Period");
        String notificationInterval = notification.get("Notification Interval");
        String lat = notification.get("Lat");
        String lng = notification.get("Lng");
        specialEventHandler specialEvent = new specialEventHandler(eventName, location, lat, lng, "-1", "-1", id, null, null, null);
        specialEventNotifications notifications = new specialEventNotifications(specialEvent, Integer.parseInt(id), activity, activity.getApplicationContext());
        notifications.setAlarm(false);
    }

    /**
     * Day alerts follow the same pattern, but the eventHandler is built from the whole row map and
     * the Notifications object also gets the stored period and interval along with the numeric id.
     */
    public void removeDayNotification(LinkedHashMap<String, String> notification) {
        String id = notification.get("id");
        String notificationPeriod = notification.get("Notification Period");
        String notificationInterval = notification.get("Notification Interval");
        eventHandler event = new eventHandler(activity, activity.getApplicationContext(), notification, "");
        Notifications notifications = new Notifications(event, Integer.parseInt(id), notificationPeriod, notificationInterval, activity, activity.getApplicationContext());
        notifications.setAlarm(false);

    }
    /**
     * Only delegates to RecyclerView.Adapter, which throws if called after an observer is
     * registered; the constructor calls it before the adapter is attached.
     */
    @Override
    public void setHasStableIds(boolean hasStableIds) {

        super.setHasStableIds(hasStableIds);
    }

    @Override
    public int getItemViewType(int position) {
        if (MainActivity.checkIfPremiumVersion(activity)) {
            return LAYOUT_NORMAL;
        }
        // Every third row after row 0 is an ad, so rows 3, 6, 9 and so on, matching the row - row
        // / 3 mapping in onBindViewHolder.
        return position % 3 == 0 && position > 0 ? LAYOUT_AD : LAYOUT_NORMAL;
    }

    /**
     * Ids equal positions, so an id follows the row and not the notification; after a removal the
     * same id can belong to a different alert.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public void loadInterstitialAdvert() {
    }




    /*
            This tooltip is shown before the explanation tooltip
     */
    private void showNotificationsTooltip(MaterialCardView layoutNotification) {
        // First walkthrough step: after a 500 ms delay on a Handler bound to the calling thread's
        // Looper, it points a circle overlay and tooltip at the given card, and clicking the
        // overlay clears it and starts the explanation step.
        Log.i("Sky", "Showing notifications tooltip");
        // The old guide is cleaned up before the delay so its overlay does not linger while the
        // new one is pending.
        mTourGuideHandler.cleanUp();

        // Trigger after a delay
        new Handler().postDelayed(new Runnable() {
            public void run() {


                // A new guide is built on each run; the overlay listener below reaches it through
                // the field, which is reassigned here.
                mTourGuideHandler = TourGuide.init(activity).with(TourGuide.Technique.CLICK);
                LayoutInflater inflater1 = activity.getLayoutInflater();
                View tooltip = inflater1.inflate(R.layout.layout_tooltip, null, false);
                TextView txtMessage = (TextView) tooltip.findViewById(R.id.txtMessage);
                txtMessage.setText("View all your weather filter alerts here and the next occurrence time(s).");
                ToolTip toolTip = new ToolTip();
                toolTip.setBackgroundColor(Color.parseColor("#ffffff"));
                toolTip.setGravity(Gravity.CENTER);
                toolTip.setTextColor(Color.parseColor("#1138f7"));
                toolTip.setShadow(false);
                toolTip.setCustomView((ViewGroup) tooltip);

                Overlay overlay = new Overlay();
                overlay.setStyle(Overlay.Style.CIRCLE);
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing this step before chaining the next keeps only one overlay on
                        // screen at a time.
                        mTourGuideHandler.cleanUp();
                        showNotificationsExplanationTooltip(layoutNotification);

                    }
                });

                Pointer pointer = new Pointer();
                pointer.setColor(Color.parseColor("#1138f7"));


                mTourGuideHandler.setPointer(pointer);
                mTourGuideHandler.setToolTip_2(toolTip);
                mTourGuideHandler.setOverlay(overlay);
                mTourGuideHandler.playOn(layoutNotification);
            }
        }, 500);
    }

    /*
     * This tooltip is shown after the notifications tooltip
     *
     */
    private void showNotificationsExplanationTooltip(MaterialCardView layoutNotification){
        // Second and last step, with the same delay and styling as the first and pointing at the
        // same card; its overlay click only clears the guide, which ends the walkthrough.
        Log.i("Sky", "Showing notifications explanation tooltip");
        mTourGuideHandler.cleanUp();

        // Trigger after a delay
        new Handler().postDelayed(new Runnable() {
            public void run() {

                mTourGuideHandler = TourGuide.init(activity).with(TourGuide.Technique.CLICK);
                LayoutInflater inflater1 = activity.getLayoutInflater();
                View tooltip = inflater1.inflate(R.layout.layout_tooltip, null, false);
                TextView txtMessage = (TextView) tooltip.findViewById(R.id.txtMessage);
                txtMessage.setText("The blue block will show you when to expect a notification for each weather event.");
                ToolTip toolTip = new ToolTip();
                toolTip.setBackgroundColor(Color.parseColor("#ffffff"));
                toolTip.setGravity(Gravity.CENTER);
                toolTip.setTextColor(Color.parseColor("#1138f7"));
                toolTip.setShadow(false);
                toolTip.setCustomView((ViewGroup) tooltip);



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
                mTourGuideHandler.setToolTip_2(toolTip);
                mTourGuideHandler.setOverlay(overlay);
                mTourGuideHandler.playOn(layoutNotification);
            }
        }, 500);
    }

    private boolean checkWalkthroughNeeded() {
        // Both flags are stored as the strings "true" and "false", not booleans, and missing keys
        // read as "false".
        String walkthroughNeeded = PreferenceManager.getDefaultSharedPreferences(activity).getString("Sky_Walkthrough", "false");
        Log.i("Sky", "Checking if Notification Walkthrough needed");

        if (walkthroughNeeded.equals("true")) {

            // Need to check if this tooltip was shown
            String tooltipShown = PreferenceManager.getDefaultSharedPreferences(activity).getString("Sky_Walkthrough_Notification_Shown", "false");
            // The shown flag is written before returning true, so this returns true only once
            // until the flag is reset; a caller that gets true must show the tooltip or the step
            // is skipped for good.
            if(tooltipShown.equals("false")){
                // Never shown, mark it as shown and show it
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("Sky_Walkthrough_Notification_Shown", "true").apply();

                return true;
            }else{
                return false;
            }

        }else{
            // Walkthrough not needed
            return false;
        }
    }

    /**
     * Starts the walkthrough on a card that is already bound, going through the same one-time
     * check as binding row 0; it returns early while no first card exists.
     */
    public void triggerTooltip(){
        if(firstElement == null){
            return;
        }
        if(checkWalkthroughNeeded()){
            showNotificationsTooltip(firstElement.layoutNotification);
        }
    }
}
