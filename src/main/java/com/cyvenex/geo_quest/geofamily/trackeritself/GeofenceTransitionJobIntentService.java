package com.cyvenex.geo_quest.geofamily.trackeritself;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Détection de l'entrée et de sortie de la zone géographique en tâche de fond.
 * Appelée lorsque la limite de géofence a été détectée.
 */
public class GeofenceTransitionJobIntentService extends JobIntentService {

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
   * Contruit le travaille à effectuer.
   */
  public static void enqueueWork(Context context, String action, Intent intent) {
    Intent intentForGeofenceTransitionJobIntentService = new Intent(context, GeofenceTransitionJobIntentService.class);
    // Only this action is enqueued. Any other action is ignored without error.
    switch (action) {
      case "com.cyvenex.geo_quest.geofamily.trackeritself.action.JBISCTNGFNCTRNSTNOITNEN":
        intentForGeofenceTransitionJobIntentService.setAction("com.cyvenex.geo_quest.geofamily.trackeritself.action.JBISCTNGFNCTRNSTNOITNEN");
        intentForGeofenceTransitionJobIntentService.putExtra(Intent.EXTRA_INTENT, intent);
        // Job id 700 must stay distinct from other JobIntentService ids, such as 800 for
        // activities.
        JobIntentService.enqueueWork(context, GeofenceTransitionJobIntentService.class, 700, intentForGeofenceTransitionJobIntentService);
        break;
      default:
        break;
    }
  }

  private String[] extractRequestIds(Intent intent) {
    String[] requestIds;
    List<Geofence> triggeringGeofences = GeofencingEvent.fromIntent(intent).getTriggeringGeofences();
    // The array is sized and filled in the order of the triggering geofences, so broadcast ids
    // keep that order.
    requestIds = new String[triggeringGeofences.size()];
    for (int i = 0; i < triggeringGeofences.size(); i++) {
      requestIds[i] = triggeringGeofences.get(i).getRequestId();
    }
    return requestIds;
  }

  /**
   * Envoie l'entrée ou la sortie de la géofence. Si il y a une erreur quitte la tâche.
   */
  private void broadcastTransition(Intent intent) {
    // The geofencing event is the intent wrapped by enqueueWork, not the job intent itself.
    Intent intentForGeofencingEvent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
    // getGeofencingEvent si de l'intent défonction
    GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intentForGeofencingEvent);
    // Vérification si c'est une erreur
    if (geofencingEvent.hasError()) {
      // Error events end the work with no broadcast, so receivers never learn of them.
      return;
    }
    // Etablir la transition
    int transition = geofencingEvent.getGeofenceTransition();
    // Enter, exit and dwell share one path. Receivers tell them apart by the transition extra.
    switch (transition) {
      case Geofence.GEOFENCE_TRANSITION_ENTER:
      case Geofence.GEOFENCE_TRANSITION_EXIT:
      case Geofence.GEOFENCE_TRANSITION_DWELL:
      // Extraction des identifiants de la transition géofence
      String[] arrayRequestId = extractRequestIds(intentForGeofencingEvent);
      // Transformation en integer
      ArrayList<Integer> arrayListRequestId = new ArrayList<>();
      for (String requestId : arrayRequestId) {
        // Every request id must be a decimal integer string, for example "42". Otherwise
        // Integer.parseInt throws NumberFormatException and nothing is broadcast.
        arrayListRequestId.add(Integer.parseInt(requestId));
      }
      // Extraction de la localisation
      Location triggeringLocation = geofencingEvent.getTriggeringLocation();
      // Information de construction pour le bradcast
      Intent intentForBroadcastTransition = new Intent();
      intentForBroadcastTransition.setAction("com.cyvenex.geo_quest.geofamily.trackeritself.action.JBISCTNGFNCTRNSTNOITNEN");
      intentForBroadcastTransition.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.action.JXTGFNCTRNSTNOITVNTTNEA", transition);
      intentForBroadcastTransition.putIntegerArrayListExtra("com.cyvenex.geo_quest.geofamily.trackeritself.action.JXTGFNCZNTPDSSEA", arrayListRequestId);
      intentForBroadcastTransition.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.action.JXTGFNCLCTNOITNEA", triggeringLocation);
      // Only dynamically registered receivers get this broadcast. Those are the only kind
      // LocalBroadcastManager delivers to.
      intentForBroadcastTransition.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
      // Broadcast les informations de géofence
      LocalBroadcastManager.getInstance(this).sendBroadcast(intentForBroadcastTransition);
      break;
      default:
        // Type de géofence non pris en compte
        break;
    }
  }

  @Override
  protected void onHandleWork(Intent intent) {
    if (intent != null && intent.getAction() != null) {
      String action = intent.getAction();
      switch (action) {
        case "com.cyvenex.geo_quest.geofamily.trackeritself.action.JBISCTNGFNCTRNSTNOITNEN":
          // Vérification si l'application fonctionne
          if (((MyApplication) getApplicationContext()).isActivated()) {
            broadcastTransition(intent);
          }
          break;
        default:
          break;
      }
    }
  }
}
