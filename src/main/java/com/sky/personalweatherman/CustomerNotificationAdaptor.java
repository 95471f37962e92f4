/*
 * Fills a ListView with saved notification entries, each a map of strings such as "Event",
 * "Location", "NotiType" and "Notification Period", and lets the user delete or edit an entry from
 * a popup menu. getView builds each row afresh, turning the map's schedule fields into a sentence
 * and its occurrence fields into a next-occurrence line. Deleting removes the stored record
 * through CSVhandler and cancels the alarm through removeDayNotification or
 * deleteSpecialNotification. It then drops the map from the list and reattaches this adapter so
 * the rows are rebuilt. Editing hands the entry to AddEditEventActivity, started from the fragment
 * so that the result returns there.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class CustomerNotificationAdaptor extends ArrayAdapter{
    private final Activity activity;
    private final ArrayList<LinkedHashMap<String, String>> notificationList;
    private String aqiType;
    DecimalFormat df = new DecimalFormat("0.00");
    private ArrayList<specialEvent> specialEventEntries;
    private specialEventManager seM;
    private DateTimeFormatter format_short_date = DateTimeFormatter.ofPattern("EEE dd/MM HH:mm", Locale.ENGLISH);
    FirebaseAnalytics mFirebaseAnalytics;
    private final Fragment fragment;


    public CustomerNotificationAdaptor(Activity activity, Fragment fragment,
                                       ArrayList<LinkedHashMap<String, String>> notificationList, ArrayList<specialEvent> specialEventEntries) {
        // The list is passed to ArrayAdapter as its backing list, so removing a map from
        // notificationList also shortens the count the adapter reports.
        super(activity, R.layout.listview_eventrow, notificationList);
        this.activity = activity;
        this.fragment = fragment;
        this.notificationList = notificationList;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A new row is inflated on every call and the recycled view passed in is not reused, so
        // each row starts from the layout's defaults.
        View rowView = inflater.inflate(R.layout.listview_notificationrow, null, true);
        TextView txtNotificationName = (TextView) rowView.findViewById(R.id.txtNotificationName);
        TextView txtLocation = (TextView) rowView.findViewById(R.id.txtLocationNotification);
        TextView txtLocationCountry = (TextView) rowView.findViewById(R.id.txtLocationCountryNotification);
        TextView txtNotificationPeriod = (TextView) rowView.findViewById(R.id.txtNotificationPeriod);
        TextView txtFirstOccurence = (TextView)rowView.findViewById(R.id.txtFirstOccurence);
        LinkedHashMap<String, String> event = notificationList.get(position);
        String type = notificationList.get(position).get("NotiType");

        String strProperty = event.get("Event");
        txtNotificationName.setText(strProperty);
        seM = new specialEventManager(getContext(), event.get("Location"));
        // The first part returned is shown as the location and the second as the country; the
        // first is reused in the occurrence text.
        String[] locationDetails = MainActivity.formatAddress(event.get("Location"));
        txtLocation.setText(locationDetails[0]);
        txtLocationCountry.setText(locationDetails[1]);
        // strProperty held the event name until now and is reused for the schedule text; if a
        // period is set and the type is none of Time, Event or Before, the name is shown here
        // again.
        String strPeriod = event.get("Notification Period");
        // A period of "0" or "-1" means no notification, whatever the type.
        if (strPeriod.equals("0") || strPeriod.equals("-1"))
            strProperty = "No notification set";
        else if (type.equals("Time") || type.equals("Event")) {
            // An interval of "-1" marks a one-off and "hour" gives "Every hour"; any other value,
            // for example interval "day" with period "08:00", gives "Every day at 08:00".
            if (!event.get("Notification Interval").equals("-1")) {
                if (event.get("Notification Interval").equals("hour"))
                    strProperty = "Every " + event.get("Notification Interval");
                else
                    strProperty = "Every " + event.get("Notification Interval") + " at " + event.get("Notification Period");
            } else
                strProperty = "At " + event.get("Notification Period") + " once off";
        } else if (type.equals("Before"))
            strProperty = event.get("Notification Period") + " " + event.get("Notification Interval") + "(s) before an occurence";

        txtNotificationPeriod.setText(strProperty);

        String strOccurence = event.get("EventOccurrences");
        String strNextOccurence = "";
        // An empty "EventOccurrences" leaves the line blank, "0" reports that none were found, and
        // any other value shows the next occurrence from "FromTime" and "ToTime".
        if (!strOccurence.equals("")) {
            if (event.get("EventOccurrences").equals("0"))
                strNextOccurence = "There are no occurences found in " + locationDetails[0];
            else
            {
                // When both times fall on the same day, specialEvent formats them together;
                // otherwise each is parsed with the stored pattern, which has no dash unlike the
                // hourly data, and reprinted without the year.
                if (specialEvent.checkSameDayTime(event.get("FromTime"), event.get("ToTime")) == true)
                    strNextOccurence = "Next occurence " + specialEvent.getFormattedSameDayTime(event.get("FromTime"), event.get("ToTime"));
                else {
                    strNextOccurence = "Next occurence " + format_short_date.format(LocalDateTime.parse(event.get("FromTime"), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH)));
                    strNextOccurence += " to " + format_short_date.format(LocalDateTime.parse(event.get("ToTime"), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH)));
                }
                strNextOccurence+=" in " + locationDetails[0];
            }
        }
        txtFirstOccurence.setText(strNextOccurence);

        ImageView btnMore = (ImageView)rowView.findViewById(R.id.btnMore);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btnMore) {
                    PopupMenu popup = new PopupMenu(CustomerNotificationAdaptor.this.activity, v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            CSVhandler csVhandler = null;
                            LinkedHashMap<String, String> event;
                            switch (item.getItemId()) {
                                case R.id.delete_event:
                                    // position is the one this row was built with; rebuilding the
                                    // rows after a delete gives each remaining row's listener its
                                    // new position.
                                    event = notificationList.get(position);
                                    //delete notification
                                    try {
                                        // A failure to open the CSV store is only printed, and
                                        // csVhandler stays null.
                                        csVhandler = new CSVhandler(getContext());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Entries of type "day" are removed by name alone, and any
                                    // other type by name and location; each removal is followed by
                                    // cancelling its alarm.
                                    if (event.get("Type").equals("day")) {
                                        csVhandler.removeDayNotification(event.get("Event"));
                                        removeDayNotification(event);
                                    } else {
                                        csVhandler.deleteSpecialEventNotification(event.get("Event"), event.get("Location"));
                                        deleteSpecialNotification(event);
                                    }
                                    //delete from list
                                    notificationList.remove(position);
                                    //refresh list
                                    ListView listNotification = activity.findViewById(R.id.notificationlistviewID);
                                    // Setting the adapter again makes the ListView rebuild all
                                    // rows from the shortened list.
                                    listNotification.setAdapter(CustomerNotificationAdaptor.this);

                                    break;
                                case R.id.edit_event:
                                    event = notificationList.get(position);
                                    // Only entries whose "Type" is not "special" open the editor;
                                    // special events get a toast instead.
                                    if (event.get("Type").equals("special")) {
                                        Toast.makeText(CustomerNotificationAdaptor.this.activity, "You can only edit a custom event", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Intent newEditEvent = new Intent(CustomerNotificationAdaptor.this.activity, AddEditEventActivity.class);
                                        newEditEvent.putExtra("imw.eventweather", new eventHandler(CustomerNotificationAdaptor.this.activity, getContext(), event, ""));
                                        // The editor is started through the fragment with request
                                        // code 0, so the fragment's onActivityResult receives the
                                        // result.
                                        fragment.startActivityForResult(newEditEvent, 0);
                                    }
                                    break;
                                default:

                            }

                            // Every menu click is reported as handled, including ids with no case.
                            return true;
                        }
                    });
                    popup.getMenuInflater().inflate(R.menu.listview_notificationrow_popupmenu, popup.getMenu());
                    popup.show();
                }
            }

        });
        return rowView;
    }

    /**
     * Cancels a special event's alarm by building a handler with "-1" times and nulls for the
     * rest, which carries only the name, location, coordinates and id into
     * specialEventNotifications.
     */
    private void deleteSpecialNotification(LinkedHashMap<String, String> event) {
        String strNotificationID = event.get("id");
        String strEventName = event.get("Event");
        String strLocation = event.get("Location");
        String strNotificationPeriod = event.get("Notification Period");
        String strNotificationInterval = event.get("Notification Interval");
        String strLat = event.get("Lat");
        String strLng = event.get("Lng");
        //Cancel notification alarm
        specialEventHandler seH = new specialEventHandler(strEventName, strLocation, strLat, strLng, "-1", "-1", strNotificationID, null, null, null);
        // The "id" must be a decimal integer string, because it is parsed as the notification id.
        specialEventNotifications notifyEvent = new specialEventNotifications(seH, Integer.parseInt(strNotificationID), activity, getContext());
        notifyEvent.setAlarm(false);
    }

    /**
     * Cancels a day notification's alarm by rebuilding an eventHandler from the whole map and
     * pairing it with the stored id, period and interval.
     */
    public void removeDayNotification(LinkedHashMap<String, String> event)
    {
        String strNotificationID = event.get("id");
        String strNotificationPeriod = event.get("Notification Period");
        String strNotificationInterval = event.get("Notification Interval");
        eventHandler eH = new eventHandler(activity, getContext(), event, "");
        Notifications notification = new Notifications(eH, Integer.parseInt(strNotificationID), strNotificationPeriod, strNotificationInterval, activity, getContext());
        notification.setAlarm(false);
    }
}
