/*
 * Receives activity-recognition results, turns the most probable detected type into a label, and
 * keeps the current activity, the previous one and their timings in the default shared preferences
 * under the keys defined in backgroundAwarenessService. A result whose label matches the stored
 * current activity only logs how long it has been running. A new label closes the old activity,
 * stores its total duration and starts timing the new one. Writing the new label last is what
 * wakes backgroundAwarenessService, which listens for that key and posts the notification.
 */
package com.sky.personalweatherman;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class awarenessService extends IntentService{
    protected static final String TAG = "Activity";
    /**
     * The five labels getActivityString can return; backgroundAwarenessService checks both sides
     * of a change against this list before naming them in a notification.
     */
    static final String[] POSSIBLE_ACTIVITIES = {"Still", "Walking", "Jogging", "Driving", "Cycling"};
    public static final int JOB_ID = 1;
    public String lastActivity;

    public awarenessService(){
        super("Activity");
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("SkyActivity", "Handling intent");
        if(ActivityRecognitionResult.hasResult(intent)) {
            Log.d("SkyActivity", "Found result");
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();
            String currentActivity = getActivityString(getApplicationContext(), mostProbableActivity.getType());
            // Types with no label, such as UNKNOWN, are dropped, so they neither end the current
            // activity nor restart its timer.
            if(currentActivity.equals("")){
                return;
            }
            lastActivity = getLastActivityPref();
            String curentActivityP = getCurrentActivityPref();
            // On the first labelled result nothing is stored yet, so the stored label reads as
            // "-1" and differs from any real label; "-1" is then written as the last activity.
            if(!currentActivity.equals(curentActivityP)) {
                // The end time is stored before the total is computed because
                // getDetectedActivityTotalTime reads both bounds back from preferences; afterwards
                // the new activity starts at this same result time and the end is reset to "0".
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(backgroundAwarenessService.ACTIVITY_END_TIME, String.valueOf(result.getTime())).apply();

                String totalTime = getDetectedActivityTotalTime();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(backgroundAwarenessService.ACTIVITY_TOTAL_TIME, totalTime).apply();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(backgroundAwarenessService.ACTIVITY_START_TIME, String.valueOf(result.getTime())).apply();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(backgroundAwarenessService.ACTIVITY_END_TIME, "0").apply();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(backgroundAwarenessService.LAST_ACTIVITY, curentActivityP).apply();
                // Kept as the last write: backgroundAwarenessService reacts only to this key, so
                // by the time it runs, the last activity and total time it reads are already
                // stored.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(backgroundAwarenessService.DETECTED_ACTIVITY, currentActivity).apply();
                Log.i("SkyActivity", curentActivityP + " total time "+getDetectedActivityTotalTime()+" minutes");
            }else{
                Log.i("SkyActivity", "Currently "+getCurrentActivityPref()+" for "+getCurrentActivityRunningTime());
            }
        }
    }

    /**
     * Elapsed time since the stored start, formatted with an HH:mm:ss pattern that treats the
     * millisecond difference as a point in time; it is only used for the log line when the
     * activity has not changed.
     */
    private String getCurrentActivityRunningTime() {
        long beginTime = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(backgroundAwarenessService.ACTIVITY_START_TIME, "0"));
        long currentTime = Calendar.getInstance().getTimeInMillis();
        Date beginDate = new Date(beginTime);
        Date endDate = new Date(currentTime);
        SimpleDateFormat inDF = new SimpleDateFormat("HH:mm:ss");

       return inDF.format(endDate.getTime() - beginDate.getTime());
    }

    /**
     * The millisecond difference as hours, minutes and seconds. For example, 90000 ms gives
     * "00:01:30", and hours go past 24 for activities lasting over a day.
     */
    private String getDetectedActivityTotalTime() {
        long beginTime = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(backgroundAwarenessService.ACTIVITY_START_TIME, "0"));
        long endTime = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(backgroundAwarenessService.ACTIVITY_END_TIME, "0"));
        Date beginDate = new Date(beginTime);
        Date endDate = new Date(endTime);
        long millis = endDate.getTime() - beginDate.getTime();

        // Hours are not wrapped, while minutes and seconds are taken modulo 60, so 3723000 ms
        // gives "01:02:03".
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60);
    }
    private String getLastActivityPref(){
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(backgroundAwarenessService.LAST_ACTIVITY, "-1");
    }

    private String getCurrentActivityPref(){
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(backgroundAwarenessService.DETECTED_ACTIVITY, "-1");
    }

    /**
     * Builds one "label: confidence" line per detected activity and skips UNKNOWN; a type with no
     * label, such as TILTING, still gets a line with an empty label.
     */
    private String getActivityList(List<DetectedActivity> detectedActivities){
        StringBuilder buffer = new StringBuilder();
        for(DetectedActivity activity : detectedActivities){
            if(activity.getType() == DetectedActivity.UNKNOWN){
                continue;
            }
            buffer.append(getActivityString(getApplicationContext(), activity.getType()) + ": "+
                    activity.getConfidence()+"\n");
        }
        return buffer.toString();
    }

    /**
     * ON_FOOT and WALKING both map to "Walking", so a switch between those two types is not seen
     * as a new activity; any type not listed returns the empty string, which onHandleIntent treats
     * as no result.
     */
    static String getActivityString(Context context, int detectedActivityType){
        context.getResources();
        switch(detectedActivityType){
            case DetectedActivity.ON_BICYCLE:
                return "Cycling";
            case DetectedActivity.ON_FOOT:
                return "Walking";
            case DetectedActivity.RUNNING:
                return "Jogging";
            case DetectedActivity.STILL:
                return "Still";
            case DetectedActivity.WALKING:
                return "Walking";
            case DetectedActivity.IN_VEHICLE:
                return "Driving";
        }
        return "";
    }
}
