/*
 * Takes activity-recognition intents passed to enqueueWork, wraps each original intent inside a
 * new one, and handles it on a background worker. onHandleWork checks the action and whether the
 * application reports itself activated, then broadcastActivities extracts the recognition result.
 * If the most probable activity is on-foot, pickMostConfidentActivity narrows it to walking or
 * running. The list of probable activities and the chosen activity are then sent as a local
 * broadcast under the same action string.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivitiesJobIntentService extends JobIntentService {

  private final String tag = getClass().getSimpleName();

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onStopCurrentWork() {
    return super.onStopCurrentWork();
  }

  /**
   * Class for clients to access.
   */
  public static void enqueueWork(Context context, String action, Intent intent) {
    Intent intentForActivitiesJobIntentService = new Intent(context, ActivitiesJobIntentService.class);
    // Only this one action string is enqueued; any other action is dropped silently and no work is
    // scheduled.
    switch (action) {
      case "com.cyvenex.geo_quest.geofamily.trackeritself.actionJBSICTNCTVTSEITDTCTTSN":
        intentForActivitiesJobIntentService.setAction("com.cyvenex.geo_quest.geofamily.trackeritself.actionJBSICTNCTVTSEITDTCTTSN");
        // The caller's intent is nested as EXTRA_INTENT because broadcastActivities reads the
        // recognition result back from that extra.
        intentForActivitiesJobIntentService.putExtra(Intent.EXTRA_INTENT, intent);
        // JobIntentService expects the same job id every time work is enqueued for the same
        // service class.
        JobIntentService.enqueueWork(context, ActivitiesJobIntentService.class, 800, intentForActivitiesJobIntentService);
        break;
      default:
        break;
    }
  }

  private void broadcastActivities(Intent intent) {
    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
    ArrayList<DetectedActivity> arrayListDetectedActivity = (ArrayList<DetectedActivity>) result.getProbableActivities();
    DetectedActivity detectedActivity = result.getMostProbableActivity();
    // Une activitée "à pied" est précisée en marche ou course
    if (detectedActivity.getType() == DetectedActivity.ON_FOOT) {
      // Retenir la marche ou la course au meilleur taux de confiance, s'il y en a une
      DetectedActivity detectedActivityMostConfidence = pickMostConfidentActivity(result.getProbableActivities());
      // When no walking or running entry has confidence above zero, the generic on-foot activity
      // is broadcast unchanged.
      if (detectedActivityMostConfidence != null) {
        detectedActivity = detectedActivityMostConfidence;
      }
    }
    // Broadcast des activitées rapatrier
    Intent intentForBroadcast = new Intent();
    intentForBroadcast.setAction("com.cyvenex.geo_quest.geofamily.trackeritself.actionJBSICTNCTVTSEITDTCTTSN");
    intentForBroadcast.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.action.EXTCTVTSEITSA", arrayListDetectedActivity);
    intentForBroadcast.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.action.EXTPRBBLCTVTIVYEA", detectedActivity);
    // Only receivers registered at runtime get this broadcast, not receivers declared in the
    // manifest.
    intentForBroadcast.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intentForBroadcast);
  }

  /**
   * Recherche, parmi les activitées probables, la marche ou la course au taux de
   * confiance le plus élevé (supérieur à 0). Retourne null si aucune n'est trouvée.
   */
  private DetectedActivity pickMostConfidentActivity(List<DetectedActivity> probableActivities) {
    // Starting at zero means an entry with confidence 0 is never picked, and because the test is
    // strict, ties keep the earlier entry. Example: WALKING 40 then RUNNING 55 gives RUNNING.
    int confidence = 0;
    DetectedActivity activityToReturn = null;
    for (DetectedActivity detectedActivity : probableActivities) {
      if (detectedActivity.getType() != DetectedActivity.RUNNING && detectedActivity.getType() != DetectedActivity.WALKING) {
        // Skip si ni course ni marche
        continue;
      }
      // Si un taux de confiance supérieur
      if (detectedActivity.getConfidence() > confidence) {
        confidence = detectedActivity.getConfidence();
        activityToReturn = detectedActivity;
      }
    }
    return activityToReturn;
  }

  @Override
  protected void onHandleWork(Intent intent) {
    // A null intent or a missing action leads to no work and no broadcast.
    if (intent != null && intent.getAction() != null) {
      String action = intent.getAction();
      switch (action) {
        case "com.cyvenex.geo_quest.geofamily.trackeritself.actionJBSICTNCTVTSEITDTCTTSN":
          // Vérification si l'application fonctionne
          if (((MyApplication) getApplicationContext()).isActivated()) {
            broadcastActivities(intent);
          }
          break;
        default:
          break;
      }
    }
  }
}
