/*
 * Stand-in for Google Play services' ActivityRecognitionResult (see LocationServices.java for
 * why). The sender of the intent puts the result in its extras: "activity_type" (int, a
 * DetectedActivity type; its presence means there is a result), "activity_confidence" (int 0-100,
 * default 100) and "activity_time" (long, epoch milliseconds, default now).
 */
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {

    private final DetectedActivity activity;
    private final long time;

    private ActivityRecognitionResult(DetectedActivity activity, long time) {
        this.activity = activity;
        this.time = time;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra("activity_type");
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return new ActivityRecognitionResult(new DetectedActivity(intent.getIntExtra("activity_type", DetectedActivity.UNKNOWN),
                intent.getIntExtra("activity_confidence", 100)), intent.getLongExtra("activity_time", System.currentTimeMillis()));
    }

    public DetectedActivity getMostProbableActivity() {
        return activity;
    }

    public long getTime() {
        return time;
    }
}
