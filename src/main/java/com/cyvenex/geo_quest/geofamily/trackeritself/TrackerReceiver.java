/*
 * Turns Google Play services geofence and activity-recognition broadcasts into in-process local
 * broadcasts. onReceive dispatches by action to handleGeofenceResult or handleActivityResult, and
 * drops everything while the app's operation mode is 1. A geofence event yields its transition
 * type, the triggering request ids parsed as integers, and the triggering location. An activity
 * result yields the full probable list plus one chosen activity, with ON_FOOT refined to walking
 * or running where possible.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.parse.Parse;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class TrackerReceiver extends BroadcastReceiver {

    private final String logTag = getClass().getSimpleName();

    /**
     * Returns null when there is no event or no triggering list. Otherwise it returns the request
     * ids in the same order as the triggering geofences.
     */
    private String[] extractRequestIds(Intent intent) {
        // First, get the Geofencing API event from the Intent.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent == null) {
            return null;
        }

        List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();

        if (triggeredGeofences == null)
            return null;

        String[] requestIds = new String[triggeredGeofences.size()];
        for (int i = 0; i < triggeredGeofences.size(); i++) {
            Geofence geofence = triggeredGeofences.get(i);
            requestIds[i] = geofence.getRequestId();
        }

        return requestIds;
    }

    /**
     * Sends nothing when the intent carries no activity-recognition result.
     */
    private void handleActivityResult(Context context, Intent intent) {

        if (!ActivityRecognitionResult.hasResult(intent))
            return;

        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        if (result == null)
            return;

        // The whole candidate list is forwarded so that listeners can inspect every detected
        // activity, not only the chosen one.
        ArrayList<DetectedActivity> detectedActivities = (ArrayList<DetectedActivity>) result.getProbableActivities();
        DetectedActivity probableActivity = result.getMostProbableActivity();

        // ON_FOOT is replaced by the most confident WALKING or RUNNING entry if one exists.
        // Example: ON_FOOT 80, WALKING 60 and RUNNING 20 gives WALKING.
        if (probableActivity.getType() == DetectedActivity.ON_FOOT) {
            DetectedActivity detectedActivity = findBestActivity(result.getProbableActivities());
            if (detectedActivity != null)
                probableActivity = detectedActivity;
        }

        Intent activityResultIntent = new Intent();
        activityResultIntent.setAction("com.cyvenex.geo_quest.geofamily.trackeritself.action.CTVTSDTCTRSLT");
        activityResultIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.EXTCTVTSEITSA", detectedActivities);
        activityResultIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.EXTPRBBLCTVTIVYEA", probableActivity);

        // LocalBroadcastManager delivers only to receivers registered within this process.
        activityResultIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        LocalBroadcastManager.getInstance(context).sendBroadcast(activityResultIntent);
    }

    /**
     * Drops intents whose event is missing or has an error, and any transition other than enter,
     * exit or dwell.
     */
    private void handleGeofenceResult(Context context, Intent intent) {
        if (null == intent)
            return;

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent == null) {
            return;
        } else {
            if (geofencingEvent.hasError()) {
                return;
            }
        }

        int transitionType = geofencingEvent.getGeofenceTransition();

        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_EXIT:
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                break;

            default:
                return;
        }

        String[] triggeredGeofenceRequestIds = extractRequestIds(intent);
        if (triggeredGeofenceRequestIds == null)
            return;

        // Request ids must be decimal integer strings, because Integer.parseInt throws
        // NumberFormatException on any other text.
        ArrayList<Integer> triggeredGeofenceIds = new ArrayList<>();
        for (String strId : triggeredGeofenceRequestIds)
            triggeredGeofenceIds.add(Integer.parseInt(strId));

        Location triggeringLocation = geofencingEvent.getTriggeringLocation();

        Intent localIntent = new Intent();
        localIntent.setAction("com.cyvenex.geo_quest.geofamily.trackeritself.action.GFNCTRNSTNRSLT");
        localIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JXTGFNCTRNSTNOITVNTTNEA", transitionType);
        localIntent.putIntegerArrayListExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JXTGFNCZNTPDSSEA", triggeredGeofenceIds);
        localIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JXTGFNCLCTNOITNEA", triggeringLocation);

        localIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }


    /**
     * Returns null when no walking or running entry has confidence above 0. The strict comparison
     * keeps the first entry on a tie, so with WALKING 40 and RUNNING 40, WALKING is chosen.
     */
    private DetectedActivity findBestActivity(List<DetectedActivity> detectedActivities) {

        int minConfidence = 0;
        DetectedActivity detectedActivity = null;

        for (DetectedActivity activity : detectedActivities) {

            if (activity.getType() == DetectedActivity.WALKING || activity.getType() == DetectedActivity.RUNNING) {
                if (activity.getConfidence() > minConfidence) {
                    minConfidence = activity.getConfidence();
                    detectedActivity = activity;
                }
            }
        }
        return detectedActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((intent == null) || (intent.getAction() == null))
            return;

        // The application comes from Parse's stored context and is cast to MyApplication.
        // Operation mode 1 disables both handlers.
        MyApplication app = (MyApplication) Parse.getApplicationContext();
        if (app.getOperationMode() == 1)
            return;

        String action = intent.getAction();

        // Actions other than the geofence and activity-recognition ones are ignored.
        if ("com.cyvenex.geo_quest.geofamily.trackeritself.action.PNDNGJBCTNGFNCTRNSTNOITNEN".equals(action))
            handleGeofenceResult(context, intent);

        else

        if ("com.cyvenex.geo_quest.geofamily.trackeritself.action.PNDNGJBCTNCTVTSEITDTCTTSN".equals(action))
            handleActivityResult(context, intent);
    }
}
