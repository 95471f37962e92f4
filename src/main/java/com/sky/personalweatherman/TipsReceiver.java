/*
 * Posts a tip notification on each broadcast unless AppTips says the next tip is still in the
 * future. An empty next-tip time, or any exception while checking it, counts as due. A posted tip
 * opens SplashScreenActivity when tapped, and AppTips then schedules the next one.
 */
package com.sky.personalweatherman;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TipsReceiver extends BroadcastReceiver implements Serializable {
    Calendar c;
    TimeZone localTimeZone;
    public static int TipsReceiverID = 5656;
    static Context context;
    CSVhandler csvHandler;
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm");
    SimpleDateFormat sdf = new SimpleDateFormat("EEE dd/MM/yyyy HH:mm");

    @Override
    public void onReceive(Context context, Intent intent) {

        // Static, so every instance shares the context of the most recent broadcast.
        TipsReceiver.context = context;
        c = Calendar.getInstance();
        localTimeZone = c.getTimeZone();

        AppTips appTips = new AppTips(context);

        String nextTip;

        try {
            csvHandler = new CSVhandler(context);
            nextTip = appTips.getNextTipNotification();

            // An empty string skips the due check and goes straight to notifying.
            if (!nextTip.equals("")){
                Date dateObj = c.getTime();
                // The current time is formatted and parsed with the same pattern, so both sides
                // are compared to the minute. nextTip must use "EEE dd/MM/yyyy HH:mm".
                String time = sdf.format(dateObj);

                // Example: now 09:15 and a tip set for 09:30 on the same day gives d1 before d2,
                // so nothing is posted; at 09:30 the times are equal and the tip is due.
                LocalDateTime d1 = LocalDateTime.parse(time, formatter);
                LocalDateTime d2 = LocalDateTime.parse(nextTip, formatter);

                if (d1.isBefore(d2)){
                    Log.d("Tips", "not due. Only due on " + nextTip);
                    return;
                }
            }

        } catch (Exception e) {
            // A parse failure falls through to posting the tip.
            e.printStackTrace();
        }

        Log.d("Tips", "Notifying you now");

        Intent notificationIntent = new Intent(context,SplashScreenActivity.class);
        Bundle bundle = new Bundle();
        int reqCode = 0;
        // Request code 0 with FLAG_UPDATE_CURRENT makes every tip share and update one
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, reqCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String tipText = AppTips.getRandomTip();
        String tipTitle = "Tips";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(),"Tips");

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(tipText);
        bigStyle.setBigContentTitle(tipTitle);
        bigStyle.setSummaryText(tipTitle);


        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(tipTitle);
        builder.setContentText(tipText);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setStyle(bigStyle);
        builder.setContentIntent(contentIntent);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the id must match the one given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "Tips";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "sky notification", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(notificationChannel);

            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        // A fresh id per post keeps earlier tips from being replaced.
        nm.notify((int) System.currentTimeMillis(), builder.build());

        // Reached only when a tip was posted; the early return leaves the schedule unchanged.
        appTips.setNextAlarmTip();

    }
}
