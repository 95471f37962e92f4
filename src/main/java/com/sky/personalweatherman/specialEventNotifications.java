package com.sky.personalweatherman;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.GregorianCalendar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Every field is transient, so a serialized instance carries no state. The alarm payload is the
 * handler seH, serialized separately in setAlarm.
 */
public class specialEventNotifications implements Serializable {

    private transient Context context;
    private transient AlarmManager manager;
    private transient Intent alarmIntent;
    private transient String notification_period;
    private transient String notification_interval;
    private transient String location;
    private transient int id;
    private transient String type;

    private transient Activity activity;
    private transient specialEventHandler seH;
    private transient PendingIntent pendingIntent;

    /**
     * Copies period, interval, location, id and type out of seH once. Later changes to seH are not
     * seen until updateAlarm is called.
     */
    public specialEventNotifications(specialEventHandler seH, int notification_id, Activity activity, Context context)
    {
        this.seH = seH;
        this.notification_interval = seH.getNotification_interval();
        this.notification_period = seH.getNotification_period();
        this.activity = activity;
        this.context = context;
        this.location = seH.getLocation();
        this.id = seH.getId();
        this.type = seH.getType();
        seH.setActivity(activity);
    }

    /**
     * Depends on manager and alarmIntent from an earlier setAlarm call. If either is missing, the
     * exception is caught and false is returned.
     */
    public Boolean cancelAlarm(Context ctx)
    {
        try
        {
           // The same request code (id) and receiver intent as in setAlarm give back the
           // PendingIntent that setAlarm scheduled, so the cancel hits that alarm.
           this.pendingIntent = PendingIntent.getBroadcast(ctx, this.id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
           manager.cancel(pendingIntent);
           pendingIntent.cancel();
           return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }


    public Context getContext() { return this.context; }


    /**
     * Only stores the new values. Nothing is rescheduled until setAlarm runs again.
     */
    public void updateAlarm(String potentialNewNP, String potentialNewNI)
    {
        this.notification_period = potentialNewNP;
        this.notification_interval = potentialNewNI;
        Log.d("alarm","updated");
    }


    /*
     * Uses the period and interval set by the user to calculate when
     * the alarm for the special event should go off.
     * If both are "-1" the alarm is cancelled instead.
     */
    public Boolean setAlarm(Boolean status)
    {
        manager =(AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
        alarmIntent = new Intent(context, specialEventNotificationReceiver.class);
        /*
         * Count down notifications
         * i.e. tell the user 6 hours
         * before a weather condition
         */
        if(!this.notification_period.equals("-1") || !this.notification_interval.equals("-1")) // If a value has been set
        {
            ByteArrayOutputStream bos = null;
            ObjectOutputStream objectOutput = null;
            byte[] seh_array;

            // If serialization fails, the extra is left unset but the alarm is still scheduled
            // below.
            try // translate to byte array to be passed in pending intent
            {
                bos = new ByteArrayOutputStream();
                objectOutput = new ObjectOutputStream(bos);
                objectOutput.writeObject(this.seH);
                objectOutput.flush();
                seh_array = bos.toByteArray();

                alarmIntent.putExtra("imw.specialNotification",seh_array);
            }
            catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    bos.close();
                } catch (IOException ex) {

                    ex.printStackTrace();
                }
            }

            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this id,
            // so rescheduling carries the fresh seH bytes.
            this.pendingIntent = PendingIntent.getBroadcast(context, this.id, alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            if(status)
            {
                // check special event type. i.e. time or before

                if (this.type.equals("Time"))

                {
                    /*
                     * Use the localtime data type to get a calendar
                     * instance and also know where to set intents
                     *
                     *
                     * localtime has no date so only the hour and
                     * minute of today are set on the calendar
                     */
                    LocalTime lt = LocalTime.parse(notification_period); // for Time events the notification_period holds the time entered
                    // Keeps today's date and the current seconds; only the hour and minute are
                    // replaced.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    cal.set(Calendar.HOUR_OF_DAY, lt.getHour()); // use calendar to get time set by user
                    cal.set(Calendar.MINUTE, (lt.getMinute()));


                    // Any interval not listed here and not "-1" schedules nothing, but the method
                    // still returns true.
                    if(this.notification_interval.equals("minute") || this.notification_interval.equals("hour")
                            || this.notification_interval.equals("day") || this.notification_interval.equals("week"))
                    {

                        if(this.notification_interval.equals("minute")){
                            this.manager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),60*1000, this.pendingIntent);
                        }
                        else if(this.notification_interval.equals("hour")){
                            this.manager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),1000 * 60 * 60, this.pendingIntent);
                        }
                        else if(this.notification_interval.equals("day"))
                        {
                            /*
                             * This is a seperate case because
                             * method needs to first check if
                             * current time has past the set time,
                             * in which case the first alarm is
                             * tomorrow at the set time
                             */
                            if(Calendar.getInstance().after(cal))
                            {
                                cal.add(Calendar.DATE,1);
                            }
                            this.manager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),1000 * 60 * 60 *24, this.pendingIntent);
                        }
                        else if(this.notification_interval.equals("week"))
                        {
                            // A start time already passed today is pushed to the same time
                            // tomorrow.
                            if(Calendar.getInstance().after(cal))
                            {
                                cal.add(Calendar.DATE,1);
                            }
                            this.manager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),1000L * 60 * 60 * 24 * 7,this.pendingIntent);
                        }

                        Log.d("special_alarm_set",this.seH.getEvent_type() + " every " + this.notification_period+" " + this.notification_interval);

                    }
                    else if (this.notification_interval.equals("-1"))
                    {
                        // alarm set once off, tomorrow if the time has already passed today
                        if(Calendar.getInstance().after(cal))
                        {
                            cal.add(Calendar.DATE,1);
                        }
                        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), pendingIntent);
                        Log.d("special_alarm_set",this.seH.getEvent_type() + " once off at " + this.notification_period);
                    }

                }
                else if (type.equals("Before"))
                {
                    /*
                     * Again build on the foot print laid
                     * for Time type alarms but use the
                     * event entries to get the actual day
                     * for the alarm to go off on
                     */

                    /*
                     * Take information about the first
                     * event that is to happen. I.e. when
                     * the weather includes information for
                     * this noticeable event
                     */

                    ArrayList<specialEvent> lsee = this.seH.getEventEntries();

                    // With no entries, no alarm is set and false is returned. A still-valid last
                    // trigger is taken to mean the forecast no longer shows the event.
                    if(lsee==null || lsee.isEmpty())
                    {
                        try {
                                CSVhandler csVhandler = new CSVhandler(this.getContext());
                                String last_trigger = csVhandler.readTriggerTimeSpecialEventFile(seH.getEvent_type(),seH.getLocation());
                                Log.d("SkyAlarm",seH.getEvent_type()+ " last trigger " +last_trigger);

                                /*
                                 * If there are no entries for the event but the last
                                 * trigger time is still set and valid, the weather
                                 * is taken to have changed
                                 */
                                if(!last_trigger.equals("-1") && specialEvent.isLastTriggerValid(last_trigger, this.seH.getTimeZone())) // if there is a last trigger and is still valid
                                {

                                    Log.d("SkyAlarm",seH.getEvent_type()+ " weather changed");
                                    // The trigger is reset before the user is informed, so a later
                                    // run with no entries does not notify again.
                                    csVhandler.writeTriggerTimeSpecialEventFile(seH.getEvent_type(),seH.getLocation(),"-1"); // reset trigger time value
                                    Intent resultIntent = new Intent(this.context, SplashScreenActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("specialevent",this.seH);
                                    resultIntent.putExtra("sky.message", bundle);
                                    specialEvent.informWeatherChanged(getContext(), this.seH.getId(), resultIntent, this.seH.getEvent_type(), this.seH.getLocation());

                                }

                        }

                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        Log.d("SkyAlarm",this.seH.getEvent_type() +" not set. No entries found");
                        return false;
                    }

                    // Only the earliest entry is used. Its from-time must match the pattern below,
                    // in English day names.
                    String first_occurance = lsee.get(0).getFromTime();
                    LocalDateTime occurances = LocalDateTime.parse(first_occurance, DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH));  // get actual date time
                    // The entry time is read in the place's zone, then converted to the phone's
                    // zone. For example, 15:00 at UTC+2 becomes 13:00 on a UTC+0 phone.
                    ZonedDateTime sourceZoned = ZonedDateTime.of(occurances, ZoneId.of(this.seH.getTimeZone())); // combine the datetime with the place's timezone
                    ZonedDateTime targetTz = sourceZoned.withZoneSameInstant(ZoneId.systemDefault()); // return datetime in terms of the phone's zone

                    // The period must be a whole number here; Long.parseLong throws otherwise. For
                    // example, 13:00 with period "3" and interval "hour" gives 10:00. An unknown
                    // interval leaves the time unchanged.
                    if(notification_interval.equals("minute"))
                    {  targetTz = targetTz.minusMinutes(Long.parseLong(notification_period)); }
                    else if(notification_interval.equals("hour"))
                    {  targetTz = targetTz.minusHours(Long.parseLong(notification_period));  }
                    else if(notification_interval.equals("day"))
                    {  targetTz = targetTz.minusDays(Long.parseLong(notification_period));  }
                    else if(notification_interval.equals("week"))
                    {  targetTz = targetTz.minusWeeks(Long.parseLong(notification_period)); }

                    GregorianCalendar.from(targetTz);
                    // getInstance uses the phone's default zone, the same zone targetTz was
                    // converted to, so the date and time copied below mean the same wall-clock
                    // time.
                    Calendar cl = Calendar.getInstance();

                    cl.setTimeInMillis(System.currentTimeMillis() + 5 *1000);
                    cl.set(targetTz.getYear(), targetTz.getMonthValue() - 1, targetTz.getDayOfMonth(), targetTz.getHour(), targetTz.getMinute());
                    SimpleDateFormat df = new SimpleDateFormat("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);
                    String date = df.format(cl.getTime());
                    Log.d("ALARM_TIME",this.seH.getEvent_type() + " " + date);
                    manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,cl.getTimeInMillis(), pendingIntent);
                    Log.d("special_alarm_set",this.seH.getEvent_type() + " " + targetTz.toString());


                }
                return true;
            }
            else{
                manager.cancel(pendingIntent);

                Log.d("alarm","cancelled");
            }

        }
        else // no value set, so cancel the alarm
        {
            // Builds a matching PendingIntent when none exists yet, so the cancel still finds an
            // alarm set in an earlier session with the same id.
            if(this.pendingIntent == null)
            {
                this.pendingIntent = PendingIntent.getBroadcast(context, this.id, alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            }
            manager.cancel(pendingIntent);
            Log.d("alarm_cancelled", pendingIntent.toString());
            try {
                // Clears the stored trigger time so that no earlier trigger is seen as current.
                new CSVhandler(context).writeTriggerTimeSpecialEventFile(seH.getEvent_type(), seH.getLocation(), "-1");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return true;

    }

}
