/*
 * Schedules and supplies the app's tip notifications. checkTipsAlarmSet asks AlarmManager whether
 * a TipsReceiver broadcast is already pending. When none is, setNextAlarmTip schedules one at the
 * start of an hour, zero to five days ahead, and records that time under the NextTip setting.
 * getNextTipNotification reads that setting back, and getRandomTip picks the text. Both alarm
 * methods build the same intent with TipsReceiver.TipsReceiverID, so the pending check finds the
 * alarm that setNextAlarmTip set.
 */
package com.sky.personalweatherman;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.GregorianCalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class AppTips {

    Context context;
    CSVhandler csvHandler;

    /**
     * formatter and sdf share one pattern, so sdf can turn a Date into text that formatter parses
     * back into a LocalDateTime; the round trip drops seconds.
     */
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm");
    SimpleDateFormat sdf = new SimpleDateFormat("EEE dd/MM/yyyy HH:mm");
    Calendar calendar;
    TimeZone localTimeZone;

    /**
     * Number of possible day offsets for the next tip, so the offset is 0 to 5 days.
     */
    public static final int INTERVAL_TIPS = 6;

    public AppTips(Context context) {
        this.context = context;
        // The Calendar is taken once, here, so setNextAlarmTip measures from the moment this
        // object was created, not from the time of the call.
        calendar = Calendar.getInstance();
        try {
            // If this throws, the error is printed and csvHandler stays null.
            csvHandler = new CSVhandler(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks one tip at random, using a new Random on each call.
     */
    public static String getRandomTip() {
        String tips[] = {"Isn't it just like having a personal weatherman?",
                "Create a day event for the future, with the date set as either your birthday or a family members, so that you can plan the perfect event.",
                "Create a day event that repeats itself each year, like a birthday, and choose the option of recreating this event once it expires. Then you will never have to remember to check the weather for this day again.",
                "Plan your important dates and times of travel by setting a day event with your travelling times, to be notified the night before your travels, so that you can prepare yourself.",
                "Got an important event coming up? Set up a day event, and choose your event times, so that you can quickly check this events weather whenever you need.",
                "Interested in the weather for a certain period each day? Just setup a day event with the times that you would want to monitor, and leave the rest up to Sky.",
                "Did you know that you can create a day event, and choose a time to be notified about this events weather, before the actual event happens?",
                "Did you know that you can create a repeating notification for a day event that you created? This will help you plan yourself perfectly.",
                "Sky knows the importance of weekends, so you can quickly check the weekend weather each week by just clicking the weekend shortcut button.",
                "Did you know that you can create multiple day events, with times that you choose, from any location in the world?",
                "Time is everything. That's why you can create a weather event, for the times that matter to you.",
                "No more scrolling through days and hours of weather forecasts to find the times that you were looking for.",
                "Create a notification for the weekend weather, and notify yourself each Wednesday evening, to plan the perfect weekend.",
                "Create a notification for the weeks weather ahead every Sunday evening, so that you can plan your week better.",
                "How about creating a notification 1 day before it rains? Then there is no way that you will be caught without an umbrella.",
                "Check out the huge list of Special Events available for you in the special events screen, to give you all sorts of upcoming weather events.",
                "Keen to go fishing soon? Notify yourself each morning on the tides for the day.",
                "Looking for a time to fly that new kite? Use the Kiting special event to find the perfect time.",
                "There is nothing like a clear night. Use the Moonlit and Stargazing special event to find the perfect evening.",
                "Waiting to hit the beach? Use the Beach special event to get the perfect tan.",
                "Did you know that you can create a Jogging special event notification, and remind yourself the night before, so that you monitor the weather?",
                "Planning a trip with friends or family? Share the trip weather event that you created, so that you pack appropriately.",
                "Interested in knowing when is the next cold day ahead? Check out the Cold Day special event available.",
                "Did you know that you can notify yourself before a day event or special event occurs?",
                "Spoil your loved one, by using the Outdoor Evening special event, and plan something special.",
                "Nothing is fresher than a morning sunrise. Why not set a Sunrise special event notification for the night before?",
                "There is something magical about a Sunset. Check out the Sunset special event, and then enjoy it with a deep breath."
        };
        Random random = new Random();
        // The bound 27 equals the number of tips, so every index can be drawn; adding or removing
        // a tip needs this bound changed to match.
        return tips[random.nextInt(27)];
    }

    public void checkTipsAlarmSet() {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context, TipsReceiver.class);
            // FLAG_NO_CREATE returns null instead of creating the PendingIntent, so a non-null
            // result means a TipsReceiver broadcast with this ID is still registered.
            PendingIntent pending = PendingIntent.getBroadcast(context, TipsReceiver.TipsReceiverID, alarmIntent, PendingIntent.FLAG_NO_CREATE);
            boolean isAlarmSet = (pending != null);
            if (isAlarmSet) {
                // The time logged is the one stored by the last setNextAlarmTip call.
                Log.d("Tips", "Alarm is already setup for " + getNextTipNotification());
            } else {
                Log.d("Tips", "Alarm is not set. Setting now");
                setNextAlarmTip();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getNextTipNotification() {
        return csvHandler.readSettingsFile("NextTip");
    }

    public void setNextAlarmTip() {
        Log.d("Tips", "Setting the next tip");
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context, TipsReceiver.class);
            // FLAG_UPDATE_CURRENT gives back the same PendingIntent, so setting the alarm again
            // replaces the earlier tip alarm rather than adding a second one.
            PendingIntent pending = PendingIntent.getBroadcast(context, TipsReceiver.TipsReceiverID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Date currDate = calendar.getTime();
            LocalDateTime currDateTime = LocalDateTime.parse(sdf.format(currDate), formatter);
            // days is 0 to 5. E.g. a base time of 14:37 with days 2 becomes 14:00 two days later,
            // while days 0 gives 14:00 on the same day, which is before the base time.
            int days = new Random().nextInt(INTERVAL_TIPS);
            currDateTime = currDateTime.truncatedTo(ChronoUnit.HOURS).plusDays(days);
            // The local time is placed in the device's default zone to get the epoch milliseconds
            // that RTC_WAKEUP needs.
            ZonedDateTime selectedDateTime = ZonedDateTime.of(currDateTime, ZoneId.systemDefault());
            Calendar cal = GregorianCalendar.from(selectedDateTime);
            long alarmTime = cal.getTimeInMillis();
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pending);
            Log.d("Tips", "Set next tip to show at " + selectedDateTime);
            // Stored in formatter's pattern, which is the text getNextTipNotification returns.
            csvHandler.writeSettingsFile("NextTip", formatter.format(selectedDateTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
