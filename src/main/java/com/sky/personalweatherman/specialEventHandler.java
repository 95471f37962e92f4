package com.sky.personalweatherman;

import android.app.Activity;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Settings for one special-event notification. It is Serializable, but activity is transient, so
 * after deserialization getActivity() returns null until setActivity() is called.
 */
public class specialEventHandler implements Serializable {

    private transient Activity activity;

    // The type of special event
    private String event_type;

    // The location the event is taking place at
    private String location;
    // Latitudinal and longitudinal coordinates of the location
    private String lat;
    private String lng;
    // The period of time leading up to an event the user wishes to be notified for adverse conditions
    // Ie user wants to be notified about a day on the beach or surfing 3 days before
    private String notification_period;
    // How often the user wants to be notified about an event over the period
    // Ie user wants to be notified every day for 3 days or every 2 days for just after 1 week etc
    private String notification_interval;
    // The ID for each event type, taken from the first three characters of the given id
    private int id;
    private String type;
    private String timeZone;
    private ArrayList<specialEvent> eventEntries;

    public specialEventHandler(String event_type, String location,
                               String lat, String lng, String notification_period, String notification_interval,
                               String id, String type, String timeZone, ArrayList<specialEvent> eventEntries) {
        this.event_type = event_type;
        Log.d("seH", location);
        this.location = location;
        this.lat = lat;
        this.lng = lng;
        this.notification_period = notification_period;
        this.notification_interval = notification_interval;

        // Only the first three characters are parsed, e.g. "123abc" gives 123 and "007x" gives 7.
        // An id shorter than three characters, or one whose first three are not an integer, makes
        // the constructor throw.
        this.id = Integer.parseInt(id.substring(0,3));

        this.type = type;
        this.timeZone = timeZone;
        this.eventEntries = eventEntries;
    }

    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getLng() {
        return lng;
    }

    public String getLat() {
        return lat;
    }

    public String getLocation() {
        return location;
    }

    public String getEvent_type() {
        return event_type;
    }

    public String getNotification_period() {
        return notification_period;
    }

    /**
     * Returns the stored list itself, so changes made by callers also change this handler's
     * entries.
     */
    public ArrayList<specialEvent> getEventEntries() {
        return eventEntries;
    }

    public String getNotification_interval() {
        return notification_interval;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
