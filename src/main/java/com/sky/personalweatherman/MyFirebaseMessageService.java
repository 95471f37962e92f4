/*
 * Turns each incoming cloud message into a high-priority system notification built from the
 * message's notification title and body, which opens SplashScreenActivity when tapped.
 */
package com.sky.personalweatherman;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("FirebaseCloudMessanger","Message Received");

        // Tapping the notification opens the app; the pending intent cannot be filled in by others.
        Intent intent = new Intent(this, SplashScreenActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The title doubles as the channel ID given to the builder; on O and later it is replaced
        // below.
        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this, remoteMessage.getNotification().getTitle());

        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(remoteMessage.getNotification().getBody());
        bigTextStyle.setBigContentTitle(remoteMessage.getNotification().getTitle());
        bigTextStyle.setSummaryText(remoteMessage.getNotification().getTitle());

        notificationCompat.setSmallIcon(R.drawable.ic_launcher);
        notificationCompat.setContentTitle(remoteMessage.getNotification().getTitle());
        notificationCompat.setContentText(remoteMessage.getNotification().getBody());
        notificationCompat.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationCompat.setStyle(bigTextStyle);
        notificationCompat.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // A message without a title goes to the "sky notification" channel.
            String channelId = remoteMessage.getNotification().getTitle() != null ? remoteMessage.getNotification().getTitle() : "sky notification";

            // Creating a channel whose ID already exists does not add another, so messages with
            // the same title share one channel.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "sky notification", NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(notificationChannel);
            // setChannelId replaces the builder's title-based ID, so a message without a title
            // still gets a channel.
            notificationCompat.setChannelId(channelId);
        }

        // The ID is the current time in milliseconds cast to int, which keeps only the low 32
        // bits. Successive messages therefore usually get distinct IDs and do not replace each
        // other.
        notificationManager.notify((int) System.currentTimeMillis(), notificationCompat.build());

    }
}
