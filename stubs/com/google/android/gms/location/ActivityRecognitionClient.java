// Stand-in for com.google.android.gms.location.ActivityRecognitionClient (play-services-location):
// keeps the PendingIntents asked for activity updates. There is no activity sensing here; a
// test hands a result to them with the stand-in-only deliverStandInResult.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionClient {
    private static final List<PendingIntent> REQUESTED = new ArrayList<>();
    private static Context appContext;

    ActivityRecognitionClient(Context context) {
        synchronized (REQUESTED) {
            if (appContext != context.getApplicationContext()) {
                // Another application instance (a new test run): the old requests are gone.
                REQUESTED.clear();
                appContext = context.getApplicationContext();
            }
        }
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        synchronized (REQUESTED) {
            REQUESTED.remove(callbackIntent);
            REQUESTED.add(callbackIntent);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        synchronized (REQUESTED) {
            REQUESTED.remove(callbackIntent);
        }
        return Tasks.forResult(null);
    }

    /** Stand-in only, for tests: sends the result to every PendingIntent asked for updates. */
    public static void deliverStandInResult(Context context, ActivityRecognitionResult result) {
        List<PendingIntent> targets;
        synchronized (REQUESTED) {
            targets = new ArrayList<>(REQUESTED);
        }
        for (PendingIntent pi : targets) {
            Intent fillIn = new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result);
            try {
                pi.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException ignored) {
                // The receiver is gone.
            }
        }
    }
}
