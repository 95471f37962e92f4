/*
 * Runs as a sticky, bindable service that registers for activity-recognition updates delivered to
 * awarenessService and turns the changes that service records into notifications. The two services
 * meet only through the default shared preferences: awarenessService writes the activity labels
 * and timings, and this class listens for the detected-activity key and reads them back. onCreate
 * registers the preference listener and requests updates, and onDestroy removes both, so the two
 * must stay paired. A notification is posted only for a change of label that one of the message
 * branches recognises.
 */
package com.sky.personalweatherman;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class backgroundAwarenessService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    private Context context;
    /**
     * These strings are preference keys shared with awarenessService, not values; the detected and
     * last activity keys are literally "0" and "-1".
     */
    public static String ACTIVITY_START_TIME = ".ACTIVITY_START";
    public static String ACTIVITY_END_TIME = ".ACTIVITY_END";
    public static String DETECTED_ACTIVITY = "0";
    public static String LAST_ACTIVITY = "-1";
    public static String ACTIVITY_TOTAL_TIME = ".ACTIVITY_TOTAL";
    static final long DETECTION_INTERVAL_IN_MILLISECONDS = 30 * 1000;

    String lastActivity = "";

    private ActivityRecognitionClient mActivityRecognitionClient;
    private PendingIntent mPendingIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener is registered before updates are requested, so a detection that arrives
        // right after the request is still seen.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        mActivityRecognitionClient = new ActivityRecognitionClient(this);
        String currentActivityString = PreferenceManager.getDefaultSharedPreferences(this).getString(DETECTED_ACTIVITY, "");
        lastActivity = PreferenceManager.getDefaultSharedPreferences(this).getString(LAST_ACTIVITY, "");
        requestUpdatesHandler();
    }

    public void requestUpdatesHandler() {

        // A missing permission is only logged; the request below goes ahead either way.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("SkyActivity", "Activity permission issue");
        }
        // Results arrive by starting awarenessService through the PendingIntent, with an interval
        // of 1000 ms.
        Task<Void> task = mActivityRecognitionClient.requestActivityUpdates(1000, getActivityDetectionPendingIntent());
        Log.d("SkyActivity", "Requesting updates");
        task.addOnSuccessListener((new OnSuccessListener<Void>() {

            @Override
            public void onSuccess(Void arg0) {
                Toast.makeText(
                        getApplicationContext(),
                        "Activity successfully registered",
                        Toast.LENGTH_SHORT).show();
                // Runs the notification check once on registration, so a change already stored by
                // an earlier run is reported without waiting for the next detection.
                updateDetectedActivitiesList();
            }
        }));

        task.addOnFailureListener(new OnFailureListener() {

            @Override
            public void onFailure(Exception arg0) {
                Log.d("SkyActivity", "Failed " + arg0);
                Toast.makeText(
                        getApplicationContext(),
                        "Activity failed to register",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls return the same PendingIntent;
     * it is kept in mPendingIntent because removing updates must pass that same intent.
     */
    private PendingIntent getActivityDetectionPendingIntent() {
        Intent intent = new Intent(getApplicationContext(), awarenessService.class);
        mPendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return mPendingIntent;
    }

    /**
     * Reads the current and last labels written by awarenessService and picks a message for the
     * transition. Equal labels or an empty current label post nothing, and so does a pair outside
     * the list, for example a last activity of "-1" after the first detection. Walking to Jogging
     * falls to the generic branch, giving "You were Walking now Jogging for 00:04:10 minutes",
     * where the total is the HH:mm:ss string stored by awarenessService.
     */
    protected void updateDetectedActivitiesList() {
        String currentActivity = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(DETECTED_ACTIVITY, "0");
        lastActivity = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(LAST_ACTIVITY, "-1");
        String message = "";
        if (TextUtils.equals(currentActivity, "")) {
            Log.d("SkyActivity", "Unknown");
            return;
        }
        if (TextUtils.equals(currentActivity, lastActivity)) {
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "SkyActivity");
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // A last activity of "0" gives a plain "You are ..." message with no duration.
        if (TextUtils.equals(lastActivity, "0")) {
            bigTextStyle.bigText("You are " + currentActivity);
            message = "You are " + currentActivity;
        } else {
            String totalTime = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(ACTIVITY_TOTAL_TIME, "0");
            // For example, last "Still", current "Walking" and a stored total of "00:12:05" give
            // "Now you're moving. You were still for 00:12:05 minutes".
            if(lastActivity.equals("Still") && currentActivity.equals("Walking")){
                message = "Now you're moving. You were still for "+totalTime+" minutes";
                bigTextStyle.bigText("Now you're moving. You were still for "+totalTime+" minutes");
            }else if(lastActivity.equals("Still") && currentActivity.equals("Driving")){
                message = "Off you go. You were still for "+totalTime+" minutes";
                bigTextStyle.bigText("Off you go. You were still for "+totalTime+" minutes");
            }else if(lastActivity.equals("Walking") && currentActivity.equals("Still")){
                message = "Did you enjoy your walk for "+totalTime+" minutes";
                bigTextStyle.bigText("Did you enjoy your walk for "+totalTime+" minutes");
            }else if(lastActivity.equals("Walking") && currentActivity.equals("Driving")){
                message = "You walked for "+totalTime+" minutes";
                bigTextStyle.bigText("You walked for "+totalTime+" minutes");
            }else if(lastActivity.equals("Driving") && currentActivity.equals("Still")){
                message = "Hope you enjoyed your drive for "+totalTime+" minutes";
                bigTextStyle.bigText("Hope you enjoyed your drive for "+totalTime+" minutes");
            }else if(ArrayUtils.contains(awarenessService.POSSIBLE_ACTIVITIES, lastActivity) && ArrayUtils.contains(awarenessService.POSSIBLE_ACTIVITIES, currentActivity)){
                message = "You were "+lastActivity+" now "+currentActivity+" for "+totalTime+" minutes";
                bigTextStyle.bigText("You were "+lastActivity+" now "+currentActivity+" for "+totalTime+" minutes");
            }else {
                return;
            }

        }
        bigTextStyle.setBigContentTitle("Sky Activity");
        bigTextStyle.setSummaryText("Detected Activity");
        builder.setSmallIcon(R.drawable.ic_icon);
        builder.setContentTitle("Sky Activity");
        builder.setContentText(message);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setStyle(bigTextStyle);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification is shown only on a channel, so the "SkyActivity" channel the
        // builder names is created here before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("SkyActivity", "SkyActivity", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("SkyActivity");
        }
        // The id comes from the current time, so each transition posts a separate notification
        // instead of replacing the previous one.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the detected-activity key triggers a check; awarenessService writes it after the
        // last activity and total time, so those values are current when read.
        if (key.equals(DETECTED_ACTIVITY)) {
            //Promt notifiction
            updateDetectedActivitiesList();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and registers for updates again.
        return START_STICKY;
    }

    /**
     * Lets a component in the same process that binds to the service get this instance directly,
     * for example to call removeActivityUpdatesButtonHandler.
     */
    public class LocalBinder extends Binder {
        public backgroundAwarenessService getServerInstance() {
            return backgroundAwarenessService.this;
        }
    }

    IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Cancels the registration made through mPendingIntent, so it relies on
     * getActivityDetectionPendingIntent having run from onCreate; only toasts report the outcome.
     */
    public void removeActivityUpdatesButtonHandler() {
        Task<Void> task = mActivityRecognitionClient.removeActivityUpdates(
                mPendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Toast.makeText(
                        getApplicationContext(),
                        "Removed activity updates successfully!",
                        Toast.LENGTH_SHORT).show();
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(getApplicationContext(), "Failed to remove activity updates!",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Undoes both registrations made in onCreate.
        removeActivityUpdatesButtonHandler();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }
}
