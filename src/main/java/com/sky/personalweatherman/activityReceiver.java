/*
 * Receives Awareness API fence broadcasts and logs the TRUE, FALSE or UNKNOWN state of the fence
 * keyed "sitting_at_work"; fences with other keys are ignored. sendNotification posts a
 * fixed-text, maximum-priority notification on its own channel, and it uses the context field.
 */
package com.sky.personalweatherman;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.awareness.fence.FenceState;

import java.io.Serializable;

public class activityReceiver extends BroadcastReceiver implements Serializable {
    public static final String ACTION_FENCE = "ACTION_FENCE";
    private Context context;

    public static final String KEY_SITTING_AT_WORK = "sitting_at_work";

    @Override
    public void onReceive(Context context, Intent intent) {
        // FenceState.extract reads the fence key and state from the broadcast intent's extras.
        FenceState fenceState = FenceState.extract(intent);
        Log.d("SkyActivity", "Fence received");
        if (TextUtils.equals(fenceState.getFenceKey(), KEY_SITTING_AT_WORK)) {
            switch(fenceState.getCurrentState()) {
                case FenceState.TRUE:
                    Log.i("SkyActivity", "Headphones plugged in");
                    break;
                case FenceState.FALSE:
                    Log.i("SkyActivity", "Headphones plugged out");
                    break;
                case FenceState.UNKNOWN:
                    Log.i("SkyActivity", "Unknown state");
                    break;
            }
        }
    }

    private void sendNotification() {

        // The id comes from the clock cut down to an int, so separate calls usually get different
        // ids and their notifications stack instead of replacing each other.
        int notificationId = (int) System.currentTimeMillis();
        String channelName = "ActivityFence";
        String channelTitle = "sky notification";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channelName);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText("WALKING");
        style.setBigContentTitle("Fence Walking");
        style.setSummaryText("Fence");

        builder.setSmallIcon(R.drawable.ic_icon);

        builder
                .setContentTitle("Fence")
                .setContentText("Fence")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(style);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26 (Oreo); on older versions the builder's priority
        // alone sets how the notification is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // We are running on Oreo and above... Create NotificationChannel
            NotificationChannel channel = new NotificationChannel(
                    channelName,
                    channelTitle,
                    NotificationManager.IMPORTANCE_HIGH);

            manager.createNotificationChannel(channel);
            builder.setChannelId(channelName); // Channel ID
        }

        Notification notification = builder.build();

        manager.notify(notificationId, notification);
    }
}
