/*
 * Stand-in for Google Play services' ActivityRecognitionClient (see LocationServices.java for
 * why). There is no activity sensor here: requestActivityUpdates and removeActivityUpdates do
 * nothing; results come from whoever sends the intent the app names (see
 * ActivityRecognitionResult for the extras).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ActivityRecognitionClient {

    public ActivityRecognitionClient(Context context) {
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        return Tasks.forResult(null);
    }
}
