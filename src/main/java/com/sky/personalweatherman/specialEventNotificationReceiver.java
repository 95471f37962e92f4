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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The alarm of a filter alert (set by specialEventNotifications) lands here, with the alert's
 * specialEventHandler serialized in "imw.specialNotification". As NotificationReceiver does for
 * day events, it updates the alert's trigger in specialevents.csv, then posts the first upcoming
 * entry; the notification opens SplashScreenActivity with the handler as "specialevent".
 */
public class specialEventNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!CheckConnection.checkConnection(context)) {
            return;
        }

        specialEventHandler seH;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(intent.getByteArrayExtra("imw.specialNotification"))) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!NotificationReceiver.isExpectedClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in special notification");
                }
                return super.resolveClass(desc);
            }
        }) {
            seH = (specialEventHandler) in.readObject();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        String eventType = seH.getEvent_type();
        ArrayList<specialEvent> entries = seH.getEventEntries();
        boolean bHasEntries = entries != null && !entries.isEmpty();

        //Update trigger time before notification is posted
        try {
            CSVhandler csvHandler = new CSVhandler(context);
            String triggered = csvHandler.readTriggerTimeSpecialEventFile(eventType, seH.getLocation());
            if (seH.getType().equals("Before")) {
                // The trigger is the start of the entry told about, in the place's time, which
                // specialEventNotifications reads to tell when that entry goes away. Each entry
                // is told once.
                if (!bHasEntries || entries.get(0).getFromTime().equals(triggered)) {
                    Log.d(eventType, "already told about " + triggered);
                    return;
                }
                csvHandler.writeTriggerTimeSpecialEventFile(eventType, seH.getLocation(), entries.get(0).getFromTime());
            } else {
                // "Time": the period is the time of day, and the interval how often it repeats.
                LocalDateTime ldt = LocalDateTime.now();
                DateTimeFormatter dtf = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);
                if (!triggered.equals("-1")) {//Previously Triggered
                    LocalDateTime ldt_triggered = LocalDateTime.parse(triggered, dtf);
                    String interval = seH.getNotification_interval();
                    LocalDateTime ldt_after = NotificationReceiver.nextTrigger(ldt_triggered, interval);//null: a once-off alert ("-1") is not told again
                    if (ldt_after == null || ldt.isBefore(ldt_after)) {//too soon
                        Log.d(eventType, "already triggered at " + triggered);
                        return;
                    }
                    csvHandler.writeTriggerTimeSpecialEventFile(eventType, seH.getLocation(), ldt_after.format(dtf));
                } else {
                    String firstTrigger = ldt.format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH)) + " " + seH.getNotification_period();
                    csvHandler.writeTriggerTimeSpecialEventFile(eventType, seH.getLocation(), firstTrigger);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Nothing coming up for this filter, so there is nothing to tell.
        if (!bHasEntries) {
            return;
        }

        specialEvent entry = entries.get(0);
        DateTimeFormatter dayTime = DateTimeFormatter.ofPattern("EEE HH:mm", Locale.ENGLISH);
        String titleText = eventType + "  " + entry.getldtFromTime().format(dayTime) + " to " + entry.getldtToTime().format(dayTime);
        String detailText = entry.getWeatherString(entry);

        Intent splashScreenIntent = new Intent(context, SplashScreenActivity.class);
        Bundle passBundle = new Bundle();
        passBundle.putSerializable("specialevent", seH);
        splashScreenIntent.putExtra("sky.message", passBundle);
        PendingIntent contentIntent = PendingIntent.getActivity(context, seH.getId(), splashScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Share Weather
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, titleText + " (" + seH.getLocation() + ")\n" + detailText + "\n\nDownload Sky Weatherman www.weather-app.example");
        share.setType("text/plain");
        PendingIntent contentShareIntent = PendingIntent.getActivity(context, seH.getId(), share, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
        bts.bigText(detailText);
        bts.setBigContentTitle(titleText);
        bts.setSummaryText(eventType + " Alert (" + seH.getLocation() + ")");

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext(), eventType);
        notificationBuilder.setSmallIcon(R.drawable.ic_icon)
                .setContentTitle(titleText)
                .setContentText(detailText)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(bts)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .addAction(R.drawable.share, "Share Weather", contentShareIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Update Notification channel if running Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(eventType, "sky notification", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(eventType);
        }

        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());//unique ID for each notification
    }
}
