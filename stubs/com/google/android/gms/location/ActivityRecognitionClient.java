/*
 * Stand-in for Google Play services' ActivityRecognitionClient (see LocationServices.java for
 * why). There is no activity sensor here: requestActivityUpdates only keeps the PendingIntent
 * until removeActivityUpdates; results come from whoever sends the intent it names (see
 * ActivityRecognitionResult for the extras).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public class ActivityRecognitionClient {

    private static final Set<PendingIntent> REQUESTS = new HashSet<>();

    public ActivityRecognitionClient(Context context) {
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        synchronized (REQUESTS) {
            REQUESTS.add(callbackIntent);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        synchronized (REQUESTS) {
            REQUESTS.remove(callbackIntent);
        }
        return Tasks.forResult(null);
    }
}
