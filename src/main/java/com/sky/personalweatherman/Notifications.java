/*
 * Schedules, replaces and cancels an AlarmManager broadcast to NotificationReceiver for one event.
 * The constructor fixes a request code from the event's id. setAlarm builds the intent and
 * PendingIntent, keeps the manager and intent in fields, and then either schedules a one-off or
 * repeating alarm from an "H:mm" or "HH:mm" time and an interval word, or cancels it. cancelAlarm
 * reuses those fields, so it depends on setAlarm having run on the same instance first.
 * updateAlarm only swaps the stored time and interval for the next setAlarm call.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.time.LocalTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;

public class Notifications implements Serializable {

    /**
     * All fields are transient, so serializing an instance writes none of this state. id is the
     * PendingIntent request code that ties each alarm to its event.
     */
    private transient int id;
    private transient Context context;
    private transient String notification_period;
    private transient eventHandler event;
    private transient android.app.AlarmManager manager;
    private transient PendingIntent pendingIntent;
    private transient Intent alarmIntent;
    private transient Activity activity;
    private transient String notification_interval;

    public Notifications(eventHandler event, int tempNotifId, String notification_period, String notification_interval, Activity act, Context context){
        this.notification_interval = notification_interval;
        this.notification_period = notification_period;
        this.activity = act;
        this.context = context;
        this.event = event;
        // The first three characters of the event id must be digits: "123abc" gives request code
        // 123, while a shorter or non-numeric prefix throws from the constructor. Events sharing a
        // prefix share one PendingIntent, so scheduling one replaces the other's alarm.
        this.id = Integer.parseInt(event.getId().substring(0,3));
    }

    public Boolean cancelAlarm(Context context){
        try {
            // Rebuilds the PendingIntent with the same request code and intent so it matches the
            // scheduled one, then cancels both the alarm and the PendingIntent. manager and
            // alarmIntent are only assigned in setAlarm. Before that, this call throws, which is
            // caught and reported as false.
            pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            manager.cancel(pendingIntent);
            pendingIntent.cancel();
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }

    }
    public Context getContext(){
        return context;
    }

    public void updateAlarm(String notification_period, String notification_interval){
        // Only the stored values change; no alarm is touched until setAlarm runs again with them.
        this.notification_period = notification_period;
        this.notification_interval = notification_interval;
        Log.d("alarm","updated");
    }

    public Boolean setAlarm(Boolean state){
        // A false state turns the call into a cancel. The result is always true; a time string
        // LocalTime cannot parse throws out of the method instead.
        manager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmIntent = new Intent(context, NotificationReceiver.class);

        // Only an event not yet marked as set is scheduled here; a set event is only ever
        // cancelled, in the else branch below.
        if(!event.isNotificationSet) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(bos);
                // The whole event is serialized to bytes so the receiver can rebuild it from the
                // intent extra. If writing fails, the extra is left off and the alarm is still
                // scheduled.
                out.writeObject(event);
                out.flush();
                byte[] eventBytes = bos.toByteArray();
                alarmIntent.putExtra("sky.notification", eventBytes);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    bos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            // FLAG_UPDATE_CURRENT keeps an existing PendingIntent for this request code but
            // replaces its extras with the freshly serialized event.
            pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // A period of "-1" means no notification: nothing is scheduled, and any alarm is
            // cancelled below.
            if (state && !notification_period.equals("-1")) {

                // LocalTime.parse needs two hour digits: "9:30" becomes "09:30", while a
                // five-character "10:30" is left alone.
                if(notification_period.length()==4){
                    notification_period = "0"+notification_period;
                }
                LocalTime time = LocalTime.parse(notification_period);

                // Starts from now and overwrites only hour and minute, so the date is today and
                // seconds and milliseconds keep the current clock's values.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());

                calendar.set(Calendar.HOUR_OF_DAY, time.getHour());
                calendar.set(Calendar.MINUTE, time.getMinute());

                if(notification_interval.equals("minute") || notification_interval.equals("hour") || notification_interval.equals("day") || notification_interval.equals("week")) {
                    Log.d("Alarm", "Set at repeating");
                    if(notification_interval.equals("minute")){
                        // INTERVAL_FIFTEEN_MINUTES is 900000 ms, so dividing by 15 repeats every
                        // 60000 ms, one minute. The minute and hour cases keep today's time even
                        // if it has already passed.
                        manager.setRepeating(android.app.AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), android.app.AlarmManager.INTERVAL_FIFTEEN_MINUTES / 15, pendingIntent);
                    }else if (notification_interval.equals("hour")) {
                        manager.setRepeating(android.app.AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), android.app.AlarmManager.INTERVAL_HOUR, pendingIntent);
                    }else if (notification_interval.equals("day")){
                        // A daily time that has already passed today starts tomorrow at that
                        // time.
                        if(Calendar.getInstance().after(calendar)){
                            calendar.add(Calendar.DATE,1);
                        }
                        manager.setRepeating(android.app.AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), android.app.AlarmManager.INTERVAL_DAY, pendingIntent);
                    }else if(notification_interval.equals("week")){
                        if(Calendar.getInstance().after(calendar)){
                            calendar.add(Calendar.DATE,1);
                        }
                        calendar.set(Calendar.DAY_OF_WEEK,calendar.get(Calendar.DAY_OF_WEEK));

                        // As for daily alarms, a time already passed moves to tomorrow. The repeat
                        // length is seven INTERVAL_DAY periods.
                        manager.setRepeating(android.app.AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),android.app.AlarmManager.INTERVAL_DAY * 7,pendingIntent);
                    }
                }else if(notification_interval.equals("-1")) {
                    if (!notification_period.equals("-1")) {
                        Log.d("Alarm", "Set at once off");
                        // A time that has already passed today is the next occurrence, tomorrow.
                        if(Calendar.getInstance().after(calendar)){
                            calendar.add(Calendar.DATE,1);
                        }
                        manager.set(android.app.AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    }
                }
                Log.d(event.getTag() +" alarm_trigger",calendar.getTime().toString());
            }else{
                manager.cancel(pendingIntent);
                Log.d("alarm","cancelled");
            }
        }else{
            // For an already-set event, only the "-1"/"-1" pair acts: it cancels the alarm and
            // records "-1" as the event's trigger time in the CSV file. Any other pair leaves the
            // alarm as it is.
            if(notification_interval.equals("-1") && notification_period.equals("-1")) {
                pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                manager.cancel(pendingIntent);
                Log.d("alarm_cancelled",pendingIntent.toString());
                try{
                    new CSVhandler(context).writeTriggerTimeEventFile(event.getTag(),"-1");
                }catch(Exception e){
                    e.printStackTrace();
                }

            }

        }

        return true;

    }



}
