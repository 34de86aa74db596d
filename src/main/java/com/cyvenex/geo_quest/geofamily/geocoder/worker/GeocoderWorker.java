/*
 * Runs geocoding lookups on a WorkManager background thread and reports each outcome to the
 * caller's ResultReceiver. enqueue copies the request fields from a Bundle into work Data. It
 * turns a LatLng into JSON where needed and stores the receiver and any Location in static maps
 * keyed by the new request's id. doWork takes the Location out of its map, reads the Data back,
 * asks Geocoder for at most one address and passes the outcome to sendResult. sendResult echoes
 * the request fields, removes the receiver and notifies it, while onStopped clears both map
 * entries if the work is stopped.
 */
package com.cyvenex.geo_quest.geofamily.geocoder.worker;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyvenex.geo_quest.geofamily.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import app.util.AppUtils;

/**
 * Resolves addresses through the Geocoder, from a location, from a latitude/longitude pair or
 * from an address string.
 */
public class GeocoderWorker extends Worker {
  /**
   * Schedules nothing and stores nothing when the bundle is null or the task string matches no
   * case. Values missing from the bundle arrive as Bundle defaults (0, null, 0L) and are copied
   * into Data as they are.
   */
  public static void enqueue(
      final Context context, final String geocodingTask, Bundle dataBundle) {
    if (dataBundle == null) {
      return;
    }

    int requestCode =
        dataBundle.getInt("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_CRE");
    String requestCaseExtn =
        dataBundle.getString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_EXT_ECRE");
    String requestMsg =
        dataBundle.getString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_MSG_MRE");
    long moveDuration =
        dataBundle.getLong("com.cyvenex.geo_quest.geofamily.geocoder.MN_MV_ACC_STY_TM_TSAMME");
    // Only a matched case sets this, and it gates both the map writes and the enqueue call.
    boolean validParams = false;

    // Data cannot hold Parcelables, so the receiver is kept in memory, keyed by the work id of
    // the request it belongs to.
    ResultReceiver receiver =
        dataBundle.getParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_RSLT_RCVR_RRE");
    Location requestLocation = null;
    final Data.Builder workerParams = new Data.Builder();
    final Gson gsonInstance = new Gson();

    // Each case writes the task string itself into Data, so that doWork can take the same branch
    // on the worker side.
    switch (geocodingTask) {
      case "com.cyvenex.geo_quest.geofamily.geocoder.action.WRKCTNLCTNTDDRSSFTCHFATLA":
        // The Location is also kept only in memory, keyed by the work id of this request.
        requestLocation = dataBundle.getParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_LCTN_DT_DLE");
        workerParams.putString(KEY_GEOCODING_TASK, geocodingTask);
        workerParams.putInt("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_CRE", requestCode);
        workerParams.putString(
            "com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_EXT_ECRE", requestCaseExtn);
        workerParams.putString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_MSG_MRE", requestMsg);
        workerParams.putLong(
            "com.cyvenex.geo_quest.geofamily.geocoder.MN_MV_ACC_STY_TM_TSAMME", moveDuration);
        validParams = true;
        break;
      // The address string is written into Data under the key it was read from, and doWork reads
      // it back with that key.
      case "com.cyvenex.geo_quest.geofamily.geocoder.action.WRKCTNDDRSSERTLCTNFTCHFLTA":
        workerParams.putString(KEY_GEOCODING_TASK, geocodingTask);
        workerParams.putInt("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_CRE", requestCode);
        workerParams.putString(
            "com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_EXT_ECRE", requestCaseExtn);
        workerParams.putString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_MSG_MRE", requestMsg);
        workerParams.putLong(
            "com.cyvenex.geo_quest.geofamily.geocoder.MN_MV_ACC_STY_TM_TSAMME", moveDuration);
        workerParams.putString(
            "com.cyvenex.geo_quest.geofamily.geocoder.ETR_DDRSSR_DT_DAE",
            dataBundle.getString("com.cyvenex.geo_quest.geofamily.geocoder.ETR_DDRSSR_DT_DAE"));
        validParams = true;
        break;
      case "com.cyvenex.geo_quest.geofamily.geocoder.action.WRKCTNLATLNGDUTTDDRSSFTCHFATLA":
        workerParams.putString(KEY_GEOCODING_TASK, geocodingTask);
        workerParams.putInt("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_CRE", requestCode);
        workerParams.putString(
            "com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_EXT_ECRE", requestCaseExtn);
        workerParams.putString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_MSG_MRE", requestMsg);
        workerParams.putLong(
            "com.cyvenex.geo_quest.geofamily.geocoder.MN_MV_ACC_STY_TM_TSAMME", moveDuration);
        // A LatLng is a Parcelable, which Data cannot hold, so Gson turns it into a JSON string
        // that doWork parses back into a LatLng.
        workerParams.putString(
            KEY_LAT_LNG_JSON,
            gsonInstance.toJson(
                (LatLng)
                    dataBundle.getParcelable(
                        "com.cyvenex.geo_quest.geofamily.geocoder.ETR_LTLN_DT_DLE")));
        validParams = true;
        break;
      default:
        break;
    }
    // Both maps are filled before enqueue is called, so the entries for this id already exist when
    // doWork runs on a WorkManager thread. For the two tasks without a Location, a null is stored
    // under the id.
    if (validParams) {
      OneTimeWorkRequest simpleRequest =
          new OneTimeWorkRequest.Builder(GeocoderWorker.class)
              .setInputData(workerParams.build())
              .build();
      resultReceivers.put(simpleRequest.getId(), receiver);
      locations.put(simpleRequest.getId(), requestLocation);
      WorkManager.getInstance(context.getApplicationContext()).enqueue(simpleRequest);
    }
  }

  /**
   * These keys are used only inside work Data and never in the reply Bundle.
   */
  private static final String KEY_GEOCODING_TASK = "LCLKCTN";
  private static final String KEY_LAT_LNG_JSON = "LCLKLTTDLGTDJSN";
  /**
   * Shared by every worker in the process and wrapped with synchronizedMap, because enqueue runs
   * on the caller's thread while doWork and onStopped run on WorkManager threads. The entries live
   * only in memory, so a run after a process restart finds no receiver or Location.
   */
  private static final Map<UUID, ResultReceiver> resultReceivers =
      Collections.synchronizedMap(new HashMap<UUID, ResultReceiver>());
  private static final Map<UUID, Location> locations =
      Collections.synchronizedMap(new HashMap<UUID, Location>());

  /**
   * Builds the reply Bundle for the given task. The Location and LatLng tasks echo the request
   * code, extension, message and move duration together with their input point, and every task
   * gets the result text under one common key.
   */
  private synchronized void sendResult(
      int resultCode,
      String message,
      String geocodingTask,
      int requestCode,
      String requestCaseExtn,
      String requestMsg,
      long moveDuration,
      Location location,
      LatLng latLng) {
    Bundle bundle = new Bundle();
    switch (geocodingTask) {
      case "com.cyvenex.geo_quest.geofamily.geocoder.action.WRKCTNDDRSSERTLCTNFTCHFLTA":
        // Only the result message is returned for address string lookups.
        break;
      case "com.cyvenex.geo_quest.geofamily.geocoder.action.WRKCTNLCTNTDDRSSFTCHFATLA":
        bundle.putParcelable(
            "com.cyvenex.geo_quest.geofamily.geocoder.ETR_LCTN_DT_DLE",
            location);
        bundle.putInt("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_CRE", requestCode);
        bundle.putString(
            "com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_EXT_ECRE", requestCaseExtn);
        bundle.putString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_MSG_MRE", requestMsg);
        bundle.putLong(
            "com.cyvenex.geo_quest.geofamily.geocoder.MN_MV_ACC_STY_TM_TSAMME", moveDuration);
        break;
      case "com.cyvenex.geo_quest.geofamily.geocoder.action.WRKCTNLATLNGDUTTDDRSSFTCHFATLA":
        bundle.putParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_LTLN_DT_DLE", latLng);
        bundle.putInt("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_CRE", requestCode);
        bundle.putString(
            "com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_EXT_ECRE", requestCaseExtn);
        bundle.putString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_MSG_MRE", requestMsg);
        bundle.putLong(
            "com.cyvenex.geo_quest.geofamily.geocoder.MN_MV_ACC_STY_TM_TSAMME", moveDuration);
        break;
    }
    bundle.putString("com.cyvenex.geo_quest.geofamily.geocoder.RSLT_DDRSSR_ITM_STR_KY_KSIAR", message);
    // The receiver is removed rather than read, so a second call for the same id finds null and
    // sends nothing. Nothing is sent either if onStopped already dropped the entry.
    ResultReceiver receiver = resultReceivers.remove(getId());
    if (receiver != null) {
      receiver.send(resultCode, bundle);
    }
  }

  /**
   * Drops this request's Location and ResultReceiver when WorkManager stops the worker, so they are
   * not held after the work ends.
   */
  @Override
  public void onStopped() {
    super.onStopped();
    locations.remove(getId());
    resultReceivers.remove(getId());
  }

  public GeocoderWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  /**
   * Returns Result.success() on every path, found or not, so failure reaches the caller only as
   * result code 0 in the receiver callback.
   */
  @NonNull
  @Override
  public Result doWork() {
    List<Address> addresses = null;
    Address address = null;
    LatLng latLng = null;
    Data receivedTask = getInputData();
    // The Location is removed rather than read, so the map drops it as soon as this run has it. It
    // is null for tasks that stored none.
    final Location location = locations.remove(getId());
    final String geocodingTask = receivedTask.getString(KEY_GEOCODING_TASK);
    // 255 and Long.MIN_VALUE apply only if the key is absent from Data. enqueue writes both keys
    // for every task it accepts.
    int requestCode = receivedTask.getInt("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_CRE", 255);
    String requestCaseExtn =
        receivedTask.getString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_EXT_ECRE");
    String requestMsg = receivedTask.getString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_MSG_MRE");
    long moveDuration =
        receivedTask.getLong(
            "com.cyvenex.geo_quest.geofamily.geocoder.MN_MV_ACC_STY_TM_TSAMME", Long.MIN_VALUE);
    Context context = getApplicationContext();
    // Geocoder uses the device's default locale, so the returned address lines follow that locale.
    Geocoder geocoder = new Geocoder(context, Locale.getDefault());

    final Gson gsonInstance = new Gson();

    switch (geocodingTask) {
      case "com.cyvenex.geo_quest.geofamily.geocoder.action.WRKCTNLCTNTDDRSSFTCHFATLA":
        // Without network or a stored Location no lookup is made. addresses stays null and the
        // not-identified result is sent.
        if (location != null && AppUtils.isNetworkAvailable(context)) {
        try {
          // The point comes from the Location stored by enqueue for this request, not from Data.
          // At most one address is requested.
          addresses =
              geocoder.getFromLocation(
              location.getLatitude(), location.getLongitude(), 1);
          } catch (IOException anIoException) {
            anIoException.printStackTrace();
          }
        }
        break;
      case "com.cyvenex.geo_quest.geofamily.geocoder.action.WRKCTNDDRSSERTLCTNFTCHFLTA":
        // An IOException here is caught without logging. addresses stays null and the
        // not-identified message is sent.
        if (AppUtils.isNetworkAvailable(context)) {
        try {
          addresses =
              geocoder.getFromLocationName(
              receivedTask.getString(
                    "com.cyvenex.geo_quest.geofamily.geocoder.ETR_DDRSSR_DT_DAE"),
              1);
          } catch (IOException ignored) {
          }
        }
        break;
      case "com.cyvenex.geo_quest.geofamily.geocoder.action.WRKCTNLATLNGDUTTDDRSSFTCHFATLA":
        // The JSON is parsed only inside this network check, so without a network latLng stays
        // null and the reply carries a null LatLng.
        if (AppUtils.isNetworkAvailable(context)) {
          try {
            latLng = gsonInstance.fromJson(receivedTask.getString(KEY_LAT_LNG_JSON), LatLng.class);
            addresses =
                geocoder.getFromLocation(
                    latLng.latitude, latLng.longitude, 1);
          } catch (IOException anIoException) {
            anIoException.printStackTrace();
          }
        }
        break;
    }

      // An empty list is handled like a failed lookup, with result code 0 and the not-identified
      // string.
      if (addresses == null || addresses.size() == 0) {
      sendResult(
            0,
          context.getString(R.string.Address_not_identified_for_the_coordinates),
          geocodingTask,
            requestCode,
          requestCaseExtn,
          requestMsg,
            moveDuration,
          location,
          latLng);
      return Result.success();
      }
        // Only the first address is used, and the request limit of 1 means at most one comes back.
        address = addresses.get(0);
          ArrayList<String> addressFragments = new ArrayList<String>();
          for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            addressFragments.add(address.getAddressLine(i));
          }

        // Fragments are joined with the platform line separator, so the lines "A" and "B" become
        // "A" and "B" on two lines of one string. Result code 1 marks a found address.
        sendResult(
                1,
                TextUtils.join(
                  Objects.requireNonNull(System.getProperty("line.separator")),
                  addressFragments),
            geocodingTask,
                requestCode,
            requestCaseExtn,
            requestMsg,
                moveDuration,
            location,
            latLng);
        return Result.success();
  }
}
