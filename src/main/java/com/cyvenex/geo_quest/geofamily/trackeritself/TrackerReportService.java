/*
 * Runs the foreground service that turns device location into reports for a paired controller. A
 * CursorLoader supplies the tracker row, and applyTrackingState and updateTrackingInterval pick a
 * mode: 0 idle, 1 regular, 2 enforced, 3 SOS or 4 Track Me. That mode's interval goes to the fused
 * location client, and handleLocationUpdate filters each fix, decides which report causes apply
 * and hands the fix to GeocoderWorker, whose result returns through WayPointAddressResultReceiver
 * to be stored offline or pushed with earlier unsent points. Geofence transitions arrive as local
 * broadcasts in TrackerEventReceiver, which keeps per-zone states and confirms exits after a delay
 * on messageHandler. Power-key toggles and a free-fall accelerometer reading tie into SOS, and
 * serviceMode is persisted so a system restart resumes the same mode.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.OverallReceiver;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TransparentActivity;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.database.WaypointContentUri;
import com.cyvenex.geo_quest.geofamily.geocoder.worker.GeocoderWorker;
import com.cyvenex.geo_quest.geofamily.geofence.ZoneData;
import com.cyvenex.geo_quest.geofamily.parsepush.worker.TrackersCheckWorker;
import com.cyvenex.geo_quest.geofamily.swversion.SwUpdateVersion;
import com.cyvenex.geo_quest.geofamily.trackeritself.googlemapselevation.GoogleMapsElevationResult;
import com.cyvenex.geo_quest.geofamily.trackerlist.TrackerListAdapter;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.CircularZone;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.OverallJobIntentService;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import config.TrackingTimes;
import crypto.CipherUtils;
import events.TrackerServiceEvent;
import http.HttpRequestBuilder;
import app.settings.PrefsHelper;
import app.util.AppUtils;
import app.util.CustomToast;
import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerReportService extends Service implements LookupCallback,Handler.Callback,Loader.OnLoadCompleteListener<Cursor>, SensorEventListener {
    private final String tag = getClass().getSimpleName();

    /**
     * Shared timeout for uncertain-location and rapid requests: 210 s, that is 210000 ms, after
     * which messageHandler receives 100001 or 100002 on handlerThread.
     */
    private static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(210L);
    /**
     * Fixes stamped 24 h or more in the past fail isValidLocation, and resolveLocationTime never
     * returns a time older than now minus this value.
     */
    public static final long MAX_AGE_MILLIS = TimeUnit.HOURS.toMillis(24L);

    private static final long ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1L);
    /**
     * Stays null until updateNotificationText first runs, because the notificationPending path in
     * onStartCommand builds a local Notification without storing it here; every
     * startForeground(NOTIFICATION_ID, notification) call is therefore guarded by a null check.
     */
    private Notification notification; // Latest status notification
    /**
     * Runs trackMeExpiryRunnable and sosExpiryRunnable on handlerThread. It is created in onCreate
     * only when Play services are available, so expiry scheduling assumes onCreate took that path.
     */
    private Handler workHandler;

    /**
     * Both stay null when Play services are missing; requestLocationUpdates, removeLocationUpdates
     * and requestLocationUpdatesWithSettings return early in that case.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * One shared high-accuracy request whose interval, fastest interval and max wait time are
     * rewritten by requestLocationUpdates before each registration.
     */
    private LocationRequest locationRequest;
    /**
     * A blank placeholder from onCreate until the loader delivers exactly one row. After that,
     * each single-row load replaces it, and the previous value is used for change detection.
     */
    private TrackerItem trackerItem;
    /**
     * Current tracking mode: 0 with no paired tracker username, 1 regular interval, 2 while
     * enfTrkExpTS lies in the future, 3 while an SOS start time is stored, 4 while a Track Me
     * start time is stored. storeTrackingMode persists it as TRK_TRS_STT, and a system restart
     * reads that value back.
     */
    private int serviceMode;
    /**
     * Latest most-probable activity from the activity-result broadcast. Each WayPoint records its
     * type, and 4 (DetectedActivity.UNKNOWN) is used while it is null.
     */
    private DetectedActivity detectedActivity;
    private CursorLoader trackerLoader;
    /**
     * Holds the loader's latest cursor through changeCursor; onLoadComplete ignores results while
     * it is null.
     */
    private TrackerListAdapter trackerListLoader = null;
    private GeofencingClient geofencingClient;
    private PendingIntent geofencePendingIntent;
    /**
     * Rebuilt from the tracker's zones by buildGeofences right before each addGeofences call, and
     * cleared whenever zones are removed or the tracker is unpaired.
     */
    private List<Geofence> geofenceList;
    private TrackerEventReceiver trackerEventReceiver;
    private ScreenPowerReceiver screenReceiver = null;
    /**
     * Bit 1 is set after each report is queued and bit 2 on each activity result. It is reset to 0
     * when an interval is reapplied and after each push in WayPointAddressResultReceiver.
     */
    int sentFlags = 0;

    /**
     * Created once in onCreate and cancelled in onDestroy. Its tasks only post messages to
     * messageHandler, so no tracking state is touched on the Timer thread.
     */
    private Timer timer = null;
    private TimerTask uncertainTimeoutTask = null;
    private TimerTask rapidTimeoutTask = null;
    private TimerTask powerKeyTask = null;
    /**
     * Interval in seconds currently applied to location updates. It is 30 during rapid, uncertain
     * or retry tracking and 0 in mode 0; updateTrackingInterval compares against it to avoid
     * re-registering an unchanged interval.
     */
    private int reportIntervalSec;
    /**
     * Minimum distance from lastLocation that a regular (cause 0) or Track Me (cause 6) report
     * needs; 0 disables the check, as in SOS and rapid tracking.
     */
    private int minMovementMeters;
    /**
     * Counts inaccurate fixes during retries. It is 1 right after a rapid or uncertain request
     * starts, and the 100001 and 100002 timeouts restore the interval only while it is still
     * exactly 1.
     */
    private int retryCount = 0;
    /**
     * Bit set of tracking requests in progress: 1 retrying after an inaccurate fix, 2 an
     * uncertain-location request (command 3), 4 a rapid request (startRapidTracking). Any set bit
     * makes updateTrackingInterval keep the 30 s interval in mode 1.
     */
    private int trackingFlags = 0;
    /**
     * Set after the inaccurate-fix retries run out. The next inaccurate fix then just clears the
     * request flags without retrying again, and any report that gets through clears it.
     */
    private boolean locationUncertain = false;
    /**
     * Single background thread shared by workHandler and messageHandler, so expiry runnables,
     * timer messages and zone-exit confirmations run one at a time on it.
     */
    private HandlerThread handlerThread;

    /**
     * Uses this service as its Handler.Callback. Message codes 0 to 6 confirm a zone exit for that
     * zone id; 100001, 100002 and 100003 are the uncertain, rapid and power-key timeouts.
     */
    Handler messageHandler;

    /**
     * One state per zone id 0 to 6 (0 home, 1 to 3 care zones, 4 to 6 no-go zones, as assigned in
     * buildGeofences). Zone ids from outside that range would throw ArrayIndexOutOfBoundsException
     * here and in resetZoneStates.
     */
    private final int[] zoneStates = { 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Created with a null handler, so onReceiveResult runs on whatever thread sends the result;
     * that method therefore reposts its work to the main looper.
     */
    private final WayPointAddressResultReceiver addressResultReceiver = new WayPointAddressResultReceiver(null);
    /**
     * Non-null means geofences are registered. Callers set it to null before removeGeofences so
     * the next rebuild re-registers.
     */
    private GeofencingRequest geofencingRequest = null;
    /**
     * Set true only in onLocationSettingsOk and false whenever updates are removed or
     * re-requested. While true and not forced by a location-settings command, applyTrackingState
     * skips reapplying the mode.
     */
    private boolean locationUpdatesActive = false;
    /**
     * Set after the first loader result has run applyTrackingState. Until then, onStartCommand
     * keeps the service in the foreground but ignores commands.
     */
    private boolean initialized = false;
    /**
     * Marks a deliberate stop. When it is false, onDestroy broadcasts a request to OverallReceiver
     * and stores the mode; when true it only removes the foreground notification.
     */
    private boolean stopping = false;
    /**
     * Set when the location settings check fails; startRapidTracking uses it to rerun
     * applyTrackingState instead of starting a new request.
     */
    private boolean locationError = false;
    /**
     * Set on a system restart with a null intent, so the next tracker load refreshes the
     * notification text once.
     */
    private boolean pendingZoneUpdate = false;

    private SensorManager sensorManager = null;
    private Sensor pressureSensor = null;
    private Sensor accelerometer = null;
    /**
     * Blocks repeated free-fall triggers; cleared by a runnable 2000 ms later or when SOS ends.
     */
    private boolean shakeDebounce = false;
    /**
     * Baseline pressure for SensorManager.getAltitude, loaded from preferences in onCreate. While
     * it is null, altitude falls back to the elevation lookup and WayPoint duplicate checks skip
     * the altitude comparison.
     */
    Float seaLevelPressure = null;
    /**
     * Barometric altitude in meters from the latest single pressure sample; reset to null whenever
     * the pressure listener is registered again.
     */
    private Float pressureAltitude = null;
    /**
     * Command 23 resets the baseline and its read timestamp only while this is false.
     */
    private boolean seaLevelChecked = false;
    private int seaLevelSampleCount = 0;

    /**
     * Rounded elevation in meters from the last lookup, or null when none succeeded. It is cleared
     * before each new lookup and by onComplete.
     */
    private Integer lastAltitude = null;
    /**
     * True while one elevation lookup is in flight, so handleLocationUpdate starts at most one at
     * a time. It is cleared by onComplete, onResult, or a rejected submission.
     */
    boolean elevationPending = false;
    /**
     * Single worker thread, so elevation lookups run in submission order;
     * shutdownElevationExecutor stops it in onDestroy.
     */
    private final ExecutorService elevationExecutor = Executors.newSingleThreadExecutor();
    /**
     * Elevation results are posted here so onResult runs on the main thread, the same thread as
     * the location callback.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Removed from mainHandler when a waypoint is sent while a lookup is pending, and at shutdown;
     * nothing is done while it is null.
     */
    Runnable elevationTimeout = null;
    /**
     * Number of SOS reports sent under the current SOS request. It is persisted as TRK_SS_RQ_SQ_DX
     * and added to 4096 or 8192 to form the SOS cause extra.
     */
    private int sosSequence = 0;
    /**
     * Network position last rejected as a jump; the same position is rejected again until a
     * different network fix arrives.
     */
    private LatLng lastNetworkLatLng = null;

    /**
     * Posted on workHandler when Track Me starts or is restored, delayed until its start plus
     * duration.
     */
    private final Runnable trackMeExpiryRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable can fire after the tracker row is gone, and then it does nothing.
            if (trackerItem == null) return;

            MyApplication app = (MyApplication) getApplicationContext();
            Context appCtx = getApplicationContext();

            // With the main activity open it posts event 9 for the activity to handle. Otherwise
            // it sends this service mode 20 with command 12, which returns Track Me to mode 1 or
            // 2.
            if (app.isMainActivityOpen()) {
                EventBus.getDefault().post(new TrackerServiceEvent(9, 0, ""));
            } else {
                Intent intent = new Intent(appCtx, TrackerReportService.class);
                intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 12);
                AppUtils.startForegroundServiceCompat(appCtx, intent, tag + " mTrackMeDurationExpiryRunnable");
            }

            final String titleText = appCtx.getString(R.string.Expiration);
            final String bodyText = appCtx.getString(R.string.Track_Me_period_has_expiredD);
            // Notification 60 is shown in both branches; the power-key SOS path cancels it before
            // starting a new SOS.
            AppUtils.showTrackerNotification(appCtx, titleText, bodyText, "", 60, trackerItem);
        }
    };

    /**
     * Posted when SOS starts, delayed by SOS_MAX_DURATION_MILLIS, or rescheduled from the stored
     * start time in applyTrackingState.
     */
    private final Runnable sosExpiryRunnable = new Runnable() {
        @Override
        public void run() {
            if (trackerItem == null) return;

            MyApplication app = (MyApplication) getApplicationContext();
            Context appCtx = getApplicationContext();

            // Foreground activity: event 7 with value 1 lets the activity end SOS.
            if (app.isMainActivityForeground()) {
                EventBus.getDefault().post(new TrackerServiceEvent(7, 1, ""));
            } else if (AppUtils.isServiceRunning(appCtx, TrackerReportService.class)) {
                Intent intent = new Intent(appCtx, TrackerReportService.class);
                intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 7);
                AppUtils.startForegroundServiceCompat(appCtx, intent, tag + " mSosMaxDurationExpiryRunnable 1");
            } else {
                // The service is gone: clear the SOS start time and stop the telephony service
                PrefsHelper.putLong(appCtx, "TRK_SS_STRT_TS", 0L);
                if (AppUtils.isServiceRunning(appCtx, SosTelephonyService.class)) {
                    AppUtils.startForegroundServiceCompat(appCtx,
                            SosTelephonyService.createIntent(appCtx, 7, /* sosRequestId */ 0, /* trackerItem */ null),
                            tag + " mSosMaxDurationExpiryRunnable 2");
                }
            }

            final String titleText = appCtx.getString(R.string.Expiration);
            final String bodyText = appCtx.getString(R.string.The_SOS_period_has_expiredD);
            AppUtils.showTrackerNotification(appCtx, titleText, bodyText, "", 60, trackerItem);
        }
    };


    /**
     * Bits from ZoneData.getZoneTypeIdMask for zones the device is currently inside. Together with
     * pendingZoneMask it decides whether GpsPingService is stopped or signalled.
     */
    private int activeZoneMask = 0;
    /**
     * Zone masks with an exit confirmation message still pending on messageHandler. A bit is set
     * when an exit is armed and cleared on re-entry or confirmation.
     */
    private int pendingZoneMask = 0;
    /**
     * Delay before a zone exit is confirmed: 60 s. An ENTER for the same zone within that time
     * removes the message and cancels the exit.
     */
    private long zoneDwellMillis = TimeUnit.SECONDS.toMillis(60L);

    /**
     * Stationary time gathered since the last report, sent as the last-moving value with the next
     * report and then reset to 0.
     */
    long accumulatedMillis = 0L;
    /**
     * Wall-clock time of the last report or movement check. 0 means no start point, so the next
     * stationary period adds nothing to accumulatedMillis.
     */
    long lastMoveMillis = 0L;

    /**
     * Time of the last counted screen toggle; 0 means no press window is open. It is set by
     * startPowerKeyTimer and cleared by cancelPowerKeyTimer.
     */
    private long lastPowerPressMillis = 0L;
    private int powerPressCount = 0;

    /**
     * Used both as the ongoing notification id and as the request code of its content
     * PendingIntent.
     */
    private static final int NOTIFICATION_ID = 10000123;
    /**
     * Geofence and activity-recognition PendingIntents use distinct request codes, so
     * FLAG_UPDATE_CURRENT on one never replaces the other.
     */
    private static final int PENDING_INTENT_ID_FOR_GEOFENCING = 20000;
    private static final int PENDING_INTENT_ID_FOR_ACTIVITY_RECOGNITION = 10000;

    /**
     * Set by the success callback of an activity update request and cleared by a successful
     * removal; it gates removeActivityUpdates on the unpair path and in command 19.
     */
    boolean activityUpdatesActive = false;


    /**
     * Speed in m/s between the last two accepted fixes. isValidLocation compares new speeds with
     * it to spot network jumps, and 0 disables that check.
     */
    private float speed = 0.0F;
    /**
     * Baseline for speed, outlier and minimum-movement checks. It may be seeded from the saved
     * last position with time 0.
     */
    private Location lastLocation = null;
    /**
     * Consecutive fixes rejected for excessive speed; the 11th in a row is adopted as the new
     * baseline.
     */
    private int outlierCount = 0;

    /**
     * Set by the ping-invalid local broadcast. While it is set, geofence transitions reset zone
     * states instead of arming exits or reporting dwell; EXIT and DWELL handling clear it again.
     */
    private boolean gpsPingInvalid = false;


    /**
     * Text of the ongoing notification; also handed to GpsPingService and OverallJobIntentService
     * so their notifications match.
     */
    private String statusText = "";
    /**
     * Set by command 16 before a rapid request. The first rapid fix afterwards skips the elevation
     * lookup and clears it.
     */
    private boolean restartPending = false;
    /**
     * Set in onCreate and on a system restart, so the next onStartCommand posts the foreground
     * notification before anything else.
     */
    private boolean notificationPending = false;
    /**
     * Timestamp of the last reported WayPoint other than cause 4; 0 hides the "Location sent"
     * summary line.
     */
    private long lastSentMillis = 0L;
    /**
     * Builders are created once and reused, so each rebuild replaces only the fields set in
     * buildStatusNotification.
     */
    private NotificationCompat.Builder compatBuilder = null;
    private Notification.Builder notificationBuilder = null;

    /**
     * Registered on the main looper, so handleLocationUpdate and every field it touches run on the
     * main thread.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            super.onLocationResult(result);

            for (Location location : result.getLocations()) {
            }

            // Only the newest fix of a result is processed, so when setMaxWaitTime batches fixes
            // the earlier ones in the same result are not reported.
            Location last = result.getLastLocation();
            if (last != null) {
                handleLocationUpdate(last);
            }
        }
    };

    /**
     * Decides whether a fix may update the baseline and be reported. It rejects fixes with no
     * accuracy, fixes 24 h or more old, fixes not at least a second newer than the baseline,
     * implausible speeds and repeated network jumps. Rejections can still move state: outliers are
     * counted and the 11th becomes the baseline.
     */
    private boolean isValidLocation(Location location) {
        boolean networkMatch = false;
        // A fix with no accuracy estimate is never accepted.
        if (!location.hasAccuracy()) return false;

        Context appContext = getApplicationContext();
        LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

        // The network comparison runs only when the network provider is enabled.
        if (lm != null && lm.isProviderEnabled("network")) {
            int status = AppUtils.getLocationType(this);
            // Only location types 1 and 4 from AppUtils.getLocationType turn on the comparison
            // with the last network fix.
            boolean useCheck = status == 1 || status == 4;
            if (useCheck) {
                try {
                    Location net = lm.getLastKnownLocation("network");
                    if (net != null) {
                        LatLng nLatLng = new LatLng(net.getLatitude(), net.getLongitude());
                        LatLng cLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                        // Exact coordinate equality with the last known network fix marks this
                        // position as network-derived.
                        if (nLatLng.equals(cLatLng)) {
                            networkMatch = true;
                            // A network position already rejected as a jump is rejected again, so
                            // a stuck network fix keeps being dropped.
                            if (lastNetworkLatLng != null && cLatLng.equals(lastNetworkLatLng)) {
                                return false;
                            }
                        } else {
                            // A different network fix ends the jump suppression.
                            lastNetworkLatLng = null;
                        }
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        // Fixes without speed get 0, so the getSpeed comparison below never reads an undefined
        // value.
        if (!location.hasSpeed()) location.setSpeed(0.0F);

        // Example: with now at T, a fix stamped T minus 86400000 ms or earlier is dropped.
        if (location.getTime() <= System.currentTimeMillis() - MAX_AGE_MILLIS) return false;

        // With no in-memory baseline (first fix after start), the saved last position is used as a
        // timeless baseline.
        if (lastLocation == null) {
            LatLng loc = PrefsHelper.getLastLocation(this);
            Location saved = new Location(LocationManager.GPS_PROVIDER);
            if (loc == null) {
                // With no saved position either, the very first fix is accepted unchecked.
                return true;
            }
            saved.setLatitude(loc.latitude);
            saved.setLongitude(loc.longitude);
            // Time 0 makes the first comparison skip both the speed test and the not-newer
            // rejection, because both require lastLocation.getTime() > 0.
            saved.setTime(0L);
            speed = 0.0F;
            lastLocation = saved;
        }

        float distance = lastLocation.distanceTo(location);
        // The long division truncates to whole seconds: fixes 1999 ms apart count as 1 s, and
        // fixes less than 1000 ms apart give 0, which the branch below rejects.
        float time = (location.getTime() - lastLocation.getTime()) / 1000L;
        boolean maxSpeedExceeded = false;
        float currentSpeed = 0.0F;
        // 125 m/s is 450 km/h. A 1500 m jump in 10 s gives 150 m/s and counts as an outlier; in
        // airplane mode the limit rises to 333.33 m/s.
        float maxSpeed = 125.0F;

        if (time > 0.0F && lastLocation.getTime() > 0L) {
            if (AppUtils.isAirplaneModeOn(this)) maxSpeed = 333.33334F; // 1200 km/h
            currentSpeed = distance / time;
            if (currentSpeed >= maxSpeed || (location.getSpeed() >= maxSpeed)) {
                maxSpeedExceeded = true;
            }
        } else if (lastLocation.getTime() > 0L) {
            // The fix is not at least one whole second newer than a real baseline, so it is
            // dropped as a duplicate or out-of-order fix.
            return false;
        }

        // Outliers are always rejected, but a long run of them can move the baseline.
        if (maxSpeedExceeded) {
            ++outlierCount;
            // After more than 10 consecutive outliers, the 11th fix is saved as the last position.
            // Unless it looks like a network jump it also becomes the baseline, so later fixes
            // near it pass; the fix itself is still rejected.
            if (outlierCount > 10) {
                LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
                PrefsHelper.saveLastLocation(this, loc);
                // 22.222223 m/s is 80 km/h
                if (networkMatch && speed != 0.0F && currentSpeed >= 22.222223F && currentSpeed >= speed * 2.0F) {
                    lastNetworkLatLng = loc;
                    lastMoveMillis = 0L;
                    lastLocation.setTime(System.currentTimeMillis());
                    return false;
                }
                // Adopting the outlier: its computed speed becomes the reference and the counter
                // restarts.
                speed = currentSpeed;
                lastLocation = location;
                outlierCount = 0;
            }
            return false;
        }

        // A network-matched fix at 80 km/h or more and at least twice the previous speed, for
        // example 30 m/s after 12 m/s, is treated as a network jump. It is remembered in
        // lastNetworkLatLng and rejected, and the baseline time moves to now so the next speed is
        // measured from this moment.
        if (networkMatch && speed != 0.0F && currentSpeed >= 22.222223F && currentSpeed >= speed * 2.0F) {
            LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
            lastNetworkLatLng = loc;
            lastMoveMillis = 0L;
            lastLocation.setTime(System.currentTimeMillis());
            return false;
        }
        // Any accepted fix ends a run of outliers.
        outlierCount = 0;
        return true;
    }


    /**
     * Success path of requestLocationUpdatesWithSettings: registers updates at the requested
     * interval, marks them active, clears the error flag and starts activity recognition at a
     * matching interval.
     */
    private void onLocationSettingsOk(long mediumIntervalSec, LocationSettingsResponse response) {
        response.getLocationSettingsStates();
        requestLocationUpdates(mediumIntervalSec);
        locationUpdatesActive = true;
        locationError = false;
        scheduleActivityUpdates(mediumIntervalSec);
    }

    /**
     * ResolvableApiException means the user can fix the settings, so notification 59 asks for high
     * accuracy; any other failure only shows a toast. Either way locationError lets the next rapid
     * request or forced state change retry.
     */
    private void onLocationSettingsFailed(Exception e) {
        locationUpdatesActive = false;
        locationError = true;

        if (e instanceof ResolvableApiException) {
            String title = getString(R.string.Alert);
            String msg = getString(R.string.SENTENCE_To_get_the_accurate_location_for_your_safetyC_set_to_high_accuracy);
            AppUtils.showTrackerNotification(
                    this, title, msg, "",
                    59, trackerItem);
        } else {
            String msg = getString(R.string.Please_exit_the_app_and_run_it_againD);
            CustomToast.showLong(this, msg);
        }
    }


    /**
     * Last-location callback used when enforced tracking starts in mode 1. It sends one cause-7
     * report if accuracy is within 2000 m; a null or coarser fix is dropped silently.
     */
    private void sendFirstLocation(Location location) {
        if (location != null && location.getAccuracy() <= 2000.0F) {
            sendLocationReport(location, 7, "", accumulatedMillis);
            accumulatedMillis = 0L;
            lastMoveMillis = System.currentTimeMillis();
            sentFlags = sentFlags | 1;
        }
    }

    /**
     * Seeds both the saved last position and the in-memory baseline from the fused last location,
     * with speed 0 because no earlier fix exists to compare with.
     */
    private void setInitialLocation(Location location) {
        if (location != null) {
            PrefsHelper.saveLastLocation(this, new LatLng(location.getLatitude(), location.getLongitude()));
            speed = 0.0F;
            lastLocation = location;
        }
    }

    /**
     * Handles a current-location request (command 9 or 16). It switches to 30 s updates with no
     * movement threshold and arms the 210 s rapid timeout.
     */
    private void startRapidTracking() {
        // SOS already reports on its own schedule, so a rapid request only retries a failed
        // settings check.
        if (serviceMode == 3) {
            if (locationError) {
                locationError = false;
                applyTrackingState(null);
            }
            return;
        }
        if ((trackingFlags & 4) == 0) {
            // retryCount 1 is what the 100002 timeout checks before restoring the interval;
            // inaccurate-fix retries raise it and keep rapid mode running past the timeout.
            retryCount = 1;
            trackingFlags = trackingFlags | 4;
            reportIntervalSec = 30; /* Rapid */
            minMovementMeters = 0;
            applyRapidInterval(30);
            requestActivityUpdates();
            scheduleRapidTimeout();
        } else {
            // A repeated request while rapid tracking is running only retries after a settings
            // failure.
            if (locationError) {
                locationError = false;
                applyTrackingState(null);
            }
        }
    }

    /**
     * Re-derives the whole tracking state from preferences and the tracker row. It seeds the
     * baseline, re-registers or removes geofences, reconciles stored SOS and Track Me start times
     * with their expiry, picks serviceMode, reschedules the expiry runnable and applies that
     * mode's interval and notification text. It runs on the first loader result and on
     * location-settings commands 19 and 24.
     */
    private void applyTrackingState(Bundle extra) {
        boolean isReceivedFromLocationEnablingDialog = false;
        if (extra != null) {
            int val = extra.getInt("JGCTNCSENG");
            // Values 19 and 24 come from the location-settings commands; they force the interval
            // to be reapplied even while updates are already active.
            if (val == 19 || val == 24) {
                isReceivedFromLocationEnablingDialog = true;
            }
        }

        // Without either location permission nothing is changed, not even geofences.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Seeds lastLocation before the first update arrives; a failure is ignored.
        Task<Location> last = locationClient.getLastLocation();
        last.addOnSuccessListener(this::setInitialLocation);
        last.addOnFailureListener(TrackerReportService::onIgnoredError);

        if (trackerItem == null) {
            return;
        }

        // A paired tracker with zones gets a fresh geofence registration.
        if (!TextUtils.isEmpty(trackerItem.trackerUsername) && trackerItem.getTotalZonesCount() > 0) {
            // The previous registration is removed first, so re-adding does not leave stale zones
            // behind.
            if (geofencingRequest != null) {
                geofencingRequest = null;
                geofencingClient.removeGeofences(getGeofencePendingIntent())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                /*
                                 * Nothing to do
                                 */
                            }
                        });
            }

            geofenceList.clear();
            if (trackerItem != null) {
                buildGeofences();
            }

            if (geofenceList.size() > 0 &&
                    geofencingRequest == null) {
                // INITIAL_TRIGGER_ENTER with INITIAL_TRIGGER_DWELL makes zones the device is
                // already inside report right after registration.
                geofencingRequest = new GeofencingRequest.Builder()
                        .addGeofences(geofenceList)
                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL)
                        .build();

                geofencePendingIntent = getGeofencePendingIntent();

                geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                /*
                                 * Nothing to do
                                 */
                            }
                        });

                // Zone ids returned by getDisabledZoneIdList are reset to state 0.
                ArrayList<Integer> list = trackerItem.getDisabledZoneIdList();
                trackerEventReceiver.resetZoneStates(list);
            }
        } else if (!TextUtils.isEmpty(trackerItem.trackerUsername) && trackerItem.getTotalZonesCount() == 0) {
            if (geofencingRequest != null) {
                geofencingRequest = null;
                geofencingClient.removeGeofences(getGeofencePendingIntent())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                /*
                                 * Nothing to do
                                 */
                            }
                        });
            }
            geofenceList.clear();
            ArrayList<Integer> list = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                list.add(i);
            }
            trackerEventReceiver.resetZoneStates(list);

            if (AppUtils.isServiceRunning(this, GpsPingService.class)) {
                Intent intent = new Intent(this, GpsPingService.class);
                stopService(intent);
                activeZoneMask = 0;
                gpsPingInvalid = false;
                pendingZoneMask = 0;
            }
        }

        // With updates already running, the mode and interval are kept unless a location-settings
        // command forced this call.
        if (locationUpdatesActive && !isReceivedFromLocationEnablingDialog) {
            return;
        }

        Context cntx = getApplicationContext();
        // Default -1 for SOS and 0 for Track Me: the -1 case below stops any SOS still running and
        // clears both stored start times.
        long sosStartTime = PrefsHelper.getLong2(cntx, "TRK_SS_STRT_TS", -1L);
        long trkMeStartTime = PrefsHelper.getLong2(cntx, "TRK_TRKME_STRT_TS", 0L);
        // Track Me falls back to a 120 s interval and a 0 s duration when nothing was stored.
        int trkMeInterval = PrefsHelper.getInt2(cntx, "TRK_TRKME_INTRVL", 120);
        int trkMeDuration = PrefsHelper.getInt2(cntx, "TRK_TRKME_DRTN", 0);
        int enfTrkInterval = 0;
        // Expiry tests treat anything ending within EXPIRY_MARGIN_MILLIS of now as already
        // expired, so a timer is never armed for a moment that has almost passed.
        long margin = TrackingTimes.EXPIRY_MARGIN_MILLIS;

        if (sosStartTime == -1L) {
            // No stored SOS start time: stop any running SOS and clear both timers
            if (AppUtils.isServiceRunning(this, SosTelephonyService.class)) {
                Intent intent = SosTelephonyService.createIntent(this, 8,
                        /* sosRequestId */ 0, /* trackerItem */ null);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }

                if (accelerometer != null) {
                    sensorManager.unregisterListener(this, accelerometer);
                    accelerometer = null;
                    shakeDebounce = false;
                }
            }

            PrefsHelper.putLong(getApplicationContext(), "TRK_SS_STRT_TS", 0L);
            workHandler.removeCallbacks(sosExpiryRunnable);
            PrefsHelper.putLong(getApplicationContext(), "TRK_TRKME_STRT_TS", 0L);
            workHandler.removeCallbacks(trackMeExpiryRunnable);

            sosStartTime = 0L;
            trkMeStartTime = 0L;
        } else if (sosStartTime == 0L) { // No SOS: check Track Me expiry
            // Example: a start S with duration 3600 counts as expired once S + 3600000 <= now +
            // margin, and the stored start is cleared.
            if (trkMeStartTime != 0L && (trkMeStartTime + TimeUnit.SECONDS.toMillis(trkMeDuration)) <= (System.currentTimeMillis() + margin)) {
                PrefsHelper.putLong(getApplicationContext(), "TRK_TRKME_STRT_TS", 0L);
                workHandler.removeCallbacks(trackMeExpiryRunnable);
                trkMeStartTime = 0L;
            }
        } else { // SOS expiry check
            // Expired SOS: SosTelephonyService gets command 7 with the tracker, the shake listener
            // is dropped and both start times are cleared.
            if (sosStartTime + TrackingTimes.SOS_MAX_DURATION_MILLIS <= (System.currentTimeMillis() + margin)) {
                Intent intent = SosTelephonyService.createIntent(this, 7,
                        /* sosRequestId */ 0, trackerItem);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }

                if (accelerometer != null) {
                    sensorManager.unregisterListener(this, accelerometer);
                    accelerometer = null;
                    shakeDebounce = false;
                }

                PrefsHelper.putLong(getApplicationContext(), "TRK_SS_STRT_TS", 0L);
                workHandler.removeCallbacks(sosExpiryRunnable);
                PrefsHelper.putLong(getApplicationContext(), "TRK_TRKME_STRT_TS", 0L);
                workHandler.removeCallbacks(trackMeExpiryRunnable);

                sosStartTime = 0L;
                trkMeStartTime = 0L;
            }
        }

        // SOS still running: mode 3, with the expiry runnable posted for the remaining time.
        if (sosStartTime != 0L && sosStartTime + TrackingTimes.SOS_MAX_DURATION_MILLIS > (System.currentTimeMillis() + margin)) {
            serviceMode = 3;
            storeTrackingMode();
            workHandler.removeCallbacks(sosExpiryRunnable);
            // Example: if SOS started 600000 ms ago and the maximum were 1800000 ms, the runnable
            // would fire 1200000 ms from now.
            long delay = (sosStartTime + TrackingTimes.SOS_MAX_DURATION_MILLIS) - System.currentTimeMillis();
            workHandler.postDelayed(sosExpiryRunnable, delay);

            // SOS takes precedence over Track Me, so a stored Track Me start is dropped.
            if (trkMeStartTime > 0L) {
                PrefsHelper.putLong(getApplicationContext(), "TRK_TRKME_STRT_TS", 0L);
                workHandler.removeCallbacks(trackMeExpiryRunnable);
            }
            EventBus.getDefault().post(new TrackerServiceEvent(2, serviceMode, ""));

        } else if (trkMeStartTime != 0L && (trkMeStartTime + TimeUnit.SECONDS.toMillis(trkMeDuration)) > (System.currentTimeMillis() + margin)) {
            // Track Me still running: mode 4, with its expiry runnable posted for the remaining
            // seconds.
            serviceMode = 4;
            storeTrackingMode();
            workHandler.removeCallbacks(trackMeExpiryRunnable);
            long delay = (trkMeStartTime + TimeUnit.SECONDS.toMillis(trkMeDuration)) - System.currentTimeMillis();
            workHandler.postDelayed(trackMeExpiryRunnable, delay);
            EventBus.getDefault().post(new TrackerServiceEvent(2, serviceMode, ""));
        } else {
            // No SOS or Track Me: an unpaired tracker is mode 0 with interval 0, a future
            // enfTrkExpTS gives mode 2, and anything else gives mode 1.
            if (TextUtils.isEmpty(trackerItem.trackerUsername)) {
                serviceMode = 0;
                reportIntervalSec = 0;
            } else {
                long t = trackerItem.enfTrkExpTS;
                if (t != 0L && t > System.currentTimeMillis()) {
                    serviceMode = 2;
                } else {
                    serviceMode = 1;
                }
            }

            storeTrackingMode();
        }

        // Each mode applies its own interval and movement threshold through applyReportInterval,
        // then sets the ongoing notification text.
        if (serviceMode == 1) {
            int itv = trackerItem.rptTmIntvlInSec;
            reportIntervalSec = itv;
            minMovementMeters = trackerItem.rptMinMovInMeter;
            applyReportInterval(itv);

            // Modes 1 and 2 show the privacy-protection text outside the permitted weekday and
            // time range.
            if (trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                updateNotificationText(getString(R.string.GeoFamily_BFor_SafeguardB));
            } else {
                updateNotificationText(getString(R.string.Privacy_protection_is_under_wayD));
            }
        } else if (serviceMode == 2) {
            // A stored interval of 0 means none was set; entry 1 of
            // enforcedTrackTimeIntervalValueSet is used and written back, so later reads agree.
            enfTrkInterval = PrefsHelper.getInt2(getApplicationContext(), "ENF_TRK_TIME_INTERVAL", 0);
            if (enfTrkInterval == 0) {
                enfTrkInterval = getResources().getIntArray(R.array.enforcedTrackTimeIntervalValueSet)[1];
                PrefsHelper.putInt(getApplicationContext(), "ENF_TRK_TIME_INTERVAL", enfTrkInterval);
            }

            reportIntervalSec = enfTrkInterval;
            minMovementMeters = trackerItem.rptMinMovInMeter;
            applyReportInterval(enfTrkInterval);

            if (trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                updateNotificationText(getString(R.string.GeoFamily_BFor_SafeguardB));
            } else {
                updateNotificationText(getString(R.string.Privacy_protection_is_under_wayD));
            }
        } else if (serviceMode == 3) {
            // Request id and sequence are restored, so SOS reports continue their numbering after
            // a restart.
            int sosRequestId = PrefsHelper.getInt2(getApplicationContext(), "TRK_SS_RQ_CS_ID", 0);
            sosSequence = PrefsHelper.getInt2(getApplicationContext(), "TRK_SS_RQ_SQ_DX", 0);

            // SOS always reports at the scheme's interval with no movement threshold.
            reportIntervalSec = trackerItem.sosScheme.sosLocRptTmItvlInSec;
            minMovementMeters = 0;
            applyReportInterval(reportIntervalSec);
            updateNotificationText(getString(R.string.SOS_In_Progress));

            // Command 4 with the stored request id starts the SOS telephony side again, so a
            // service restart during SOS resumes it.
            Intent intent = SosTelephonyService.createIntent(this, 4, sosRequestId, trackerItem);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

            // The accelerometer is registered only once per SOS; onSensorChanged watches it for
            // free fall.
            if (accelerometer == null) {
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if (accelerometer != null) {
                    shakeDebounce = false;
                    // SENSOR_DELAY_NORMAL sampling with a maximum report latency of 200000
                    // microseconds (0.2 s).
                    sensorManager.registerListener(this, accelerometer,
                            SensorManager.SENSOR_DELAY_NORMAL, 200000);
                }
            }
        } else if (serviceMode == 4) {
            reportIntervalSec = trkMeInterval;
            minMovementMeters = trackerItem.rptMinMovInMeter;
            applyReportInterval(trkMeInterval);
            updateNotificationText(getString(R.string.Track_Me_In_Progress));
        }

        // Event 2 tells listeners the current serviceMode after every full evaluation.
        EventBus.getDefault().post(new TrackerServiceEvent(2, serviceMode, ""));
    }

    /**
     * Reposts the ongoing notification when the system no longer shows it. Nothing is posted when
     * the service channel is missing or blocked on Android 8 and later, or when notifications are
     * disabled on Android 7.
     */
    private void ensureNotificationVisible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // On Android 8 and later a missing or IMPORTANCE_NONE channel means nothing would
            // show, so no repost is attempted.
            NotificationChannel ch = nm.getNotificationChannel("FSNCID-TRK");
            if (ch == null || ch.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return;
            }

            boolean active = false;
            // The notification counts as present only if an active notification carries
            // NOTIFICATION_ID.
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                if (sbn.getId() == NOTIFICATION_ID) {
                    active = true;
                    break;
                }
            }
            if (!active) {
                updateNotificationStatus();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null || !nm.areNotificationsEnabled()) {
                return;
            }

            boolean active = false;
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                if (sbn.getId() == NOTIFICATION_ID) {
                    active = true;
                    break;
                }
            }
            if (!active) {
                updateNotificationStatus();
            }
        } else {
            // Before Android 7.0: only the app-level notification switch can be checked
            boolean enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
            if (!enabled) {
                updateNotificationStatus();
            }
        }
    }

    /**
     * Stops activity recognition for the broadcast PendingIntent. Without the required permission
     * it shows notification 71 and leaves the registration in place.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    final void removeActivityUpdates() {
        // The action and request code 10000 match requestActivityUpdates and
        // scheduleActivityUpdates, so getBroadcast returns the same PendingIntent and the removal
        // targets the registered request.
        Intent intent = new Intent(this, TrackerReceiver.class);
        intent.setAction("com.cyvenex.geo_quest.geofamily.trackeritself.action.PNDNGJBCTNCTVTSEITDTCTTSN");

        // On Android 12 and later the intent must be mutable so activity results can be filled in;
        // FLAG_UPDATE_CURRENT keeps a single shared PendingIntent.
        PendingIntent pending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getBroadcast(this, PENDING_INTENT_ID_FOR_ACTIVITY_RECOGNITION,
                        intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getBroadcast(this, PENDING_INTENT_ID_FOR_ACTIVITY_RECOGNITION,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // From Android 10 activity recognition is a runtime permission; earlier versions check the
        // Play services permission string instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showTrackerNotification(
                        this,
                        getString(R.string.Alert),
                        getString(R.string.SENTENCE_Required_permissions_must_be_granted),
                        ""
                        , 71,
                        null);
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, "com.google.android.gms.permission.ACTIVITY_RECOGNITION") != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showTrackerNotification(
                        this,
                        getString(R.string.Alert),
                        getString(R.string.SENTENCE_Required_permissions_must_be_granted),
                        ""
                        , 71,
                        null);
                return;
            }
        }

        Task<Void> task = ActivityRecognition.getClient(this).removeActivityUpdates(pending);
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                /*
                 * Nothing to do
                 */
            }
        });

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            // activityUpdatesActive is cleared only after the removal succeeds.
            @Override
            public void onSuccess(Void v) {
                activityUpdatesActive = false;
            }
        });
    }

    /**
     * Recomputes the interval for the current mode and reapplies it only if it differs from
     * reportIntervalSec, so an unchanged interval does not restart the location request. Mode 2
     * falls back to mode 1 or 0 once its enforced period has passed.
     */
    private void updateTrackingInterval() {
        int previousInterval = reportIntervalSec;
        int intervalToApply = 0;
        switch (serviceMode) {
            case 0:
                // Mode 0 leaves intervalToApply at 0, so any nonzero current interval is replaced
                // by 0 and location updates are removed.
                minMovementMeters = trackerItem.rptMinMovInMeter;
                break;
            case 1:
                // Regular mode keeps the 30 s rapid interval while an uncertain or rapid request
                // is in progress.
                if ((trackingFlags & 2) != 2 && (trackingFlags & 4) != 4) {
                    intervalToApply = trackerItem.rptTmIntvlInSec;
                    minMovementMeters = trackerItem.rptMinMovInMeter;
                } else {
                    intervalToApply = 30;
                    minMovementMeters = 0;
                }
                break;
            case 2:
                // Enforced mode holds only while enfTrkExpTS lies in the future; otherwise the
                // mode drops and is persisted here.
                long t = trackerItem.enfTrkExpTS;
                if (t != 0L && t > System.currentTimeMillis()) {
                    int enfInterval = PrefsHelper.getInt2(getApplicationContext(), "ENF_TRK_TIME_INTERVAL", 0);
                    if (enfInterval == 0) {
                        enfInterval = getResources().getIntArray(R.array.enforcedTrackTimeIntervalValueSet)[1];
                        PrefsHelper.putInt(getApplicationContext(), "ENF_TRK_TIME_INTERVAL", enfInterval);
                    }
                    intervalToApply = enfInterval;
                    minMovementMeters = trackerItem.rptMinMovInMeter;
                } else {
                    // An unpaired tracker leaves intervalToApply at 0, which removes location
                    // updates.
                    if (TextUtils.isEmpty(trackerItem.trackerUsername)) {
                        serviceMode = 0;
                    } else {
                        serviceMode = 1;
                        intervalToApply = trackerItem.rptTmIntvlInSec;
                    }
                    storeTrackingMode();
                    minMovementMeters = trackerItem.rptMinMovInMeter;
                }
                break;
            case 3:
                // SOS uses the scheme interval and never a movement threshold.
                intervalToApply = trackerItem.sosScheme.sosLocRptTmItvlInSec;
                minMovementMeters = 0;
                break;
            case 4:
                // Track Me reads its interval from preferences, 120 s by default.
                intervalToApply = PrefsHelper.getInt2(getApplicationContext(), "TRK_TRKME_INTRVL", 120);
                minMovementMeters = trackerItem.rptMinMovInMeter;
                break;
            // Any mode outside 0 to 4 throws, so a corrupt persisted TRK_TRS_STT surfaces here.
            default:
                throw new IllegalStateException("Unexpected value: " + serviceMode);
        }
        if (intervalToApply != previousInterval) {
            reportIntervalSec = intervalToApply;
            applyReportInterval(intervalToApply);
        }
    }

    /**
     * Restarts location updates at interval seconds: the old request is removed first, then a new
     * one goes through the settings check. An interval of 0 only removes updates.
     */
    private void applyReportInterval(int interval) {
        if (interval != 0) {
            startOrStopLocationUpdates(0L);
        }
        sentFlags = 0;
        // Cleared here and set again only in onLocationSettingsOk, so a failed settings check
        // leaves it false.
        locationUpdatesActive = false;
        startOrStopLocationUpdates(interval);
    }

    /**
     * Zero means stop; any other value goes through the asynchronous settings check before
     * registration.
     */
    private void startOrStopLocationUpdates(long val) {
        if (val != 0L) {
            requestLocationUpdatesWithSettings(val);
        } else {
            removeLocationUpdates();
        }
    }

    /**
     * Requests activity detection as fast as possible; it runs before each report so the next
     * WayPoint gets a fresh activity type.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private void requestActivityUpdates() {
        Intent intent = new Intent(this, TrackerReceiver.class);
        intent.setAction("com.cyvenex.geo_quest.geofamily.trackeritself.action.PNDNGJBCTNCTVTSEITDTCTTSN");

        PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getBroadcast(this, PENDING_INTENT_ID_FOR_ACTIVITY_RECOGNITION,
                        intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getBroadcast(this, PENDING_INTENT_ID_FOR_ACTIVITY_RECOGNITION,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showTrackerNotification(
                        this,
                        getString(R.string.Alert),
                        getString(R.string.SENTENCE_Required_permissions_must_be_granted),
                        ""
                        , 71,
                        null);
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, "com.google.android.gms.permission.ACTIVITY_RECOGNITION") != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showTrackerNotification(
                        this,
                        getString(R.string.Alert),
                        getString(R.string.SENTENCE_Required_permissions_must_be_granted),
                        ""
                        , 71,
                        null);
                return;
            }
        }

        // 0 ms asks for the fastest detection; scheduleActivityUpdates later slows it to track the
        // report interval.
        Task<Void> task = ActivityRecognition.getClient(this).requestActivityUpdates(0L, pendingIntent);
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                boolean isApiException = e instanceof ApiException;
            }
        });

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                activityUpdatesActive = true;
            }
        });
    }

    /**
     * intervalSec is in seconds. Examples: 60 gives 50 s, 300 gives 290 s, and anything above 600 gives
     * 590 s. Values of 20 or less are used unchanged, and 0 or less removes activity updates.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private void scheduleActivityUpdates(long intervalSec) {
        // Detection interval: capped at 10 minutes and set 10 seconds below the report interval
        if (intervalSec > TimeUnit.MINUTES.toSeconds(10L)) {
            intervalSec = TimeUnit.MINUTES.toSeconds(10L);
            intervalSec = intervalSec - 10L;
        } else if (intervalSec > 20L) {
            intervalSec = intervalSec - 10L;
        }

        // TrackerEventReceiver calls this on every activity result with reportIntervalSec, so
        // detection keeps following the current report interval.
        if (intervalSec > 0L) {
            Intent intent = new Intent(this, TrackerReceiver.class);
            intent.setAction("com.cyvenex.geo_quest.geofamily.trackeritself.action.PNDNGJBCTNCTVTSEITDTCTTSN");

            PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.getBroadcast(this, PENDING_INTENT_ID_FOR_ACTIVITY_RECOGNITION,
                            intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                    : PendingIntent.getBroadcast(this, PENDING_INTENT_ID_FOR_ACTIVITY_RECOGNITION,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showTrackerNotification(
                            this,
                            getString(R.string.Alert),
                            getString(R.string.SENTENCE_Required_permissions_must_be_granted),
                            ""
                            , 71,
                            null);
                    return;
                }
            } else {
                if (ContextCompat.checkSelfPermission(this, "com.google.android.gms.permission.ACTIVITY_RECOGNITION") != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showTrackerNotification(
                            this,
                            getString(R.string.Alert),
                            getString(R.string.SENTENCE_Required_permissions_must_be_granted),
                            ""
                            , 71,
                            null);
                    return;
                }
            }

            // Seconds become milliseconds; for example, a 290 s detection interval is requested as
            // 290000 ms.
            Task<Void> task = ActivityRecognition.getClient(this).requestActivityUpdates(intervalSec * 1000L, pendingIntent);
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    boolean isApiException = e instanceof ApiException;
                }
            });

            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    activityUpdatesActive = true;
                }
            });
        } else {
            removeActivityUpdates();
        }
    }

    /**
     * Same sequence as applyReportInterval, used for the 30 s interval of rapid and uncertain
     * requests.
     */
    private void applyRapidInterval(int interval) {
        if (interval != 0) {
            startOrStopLocationUpdates(0L);
        }
        sentFlags = 0;
        locationUpdatesActive = false;
        startOrStopLocationUpdates(interval);
    }

    /**
     * Rebuilds the ongoing notification text from serviceMode. Mode 0 leaves the notification as
     * it is.
     */
    private void updateNotificationStatus() {
        if (serviceMode == 1 || serviceMode == 2) {
            if (trackerItem != null) {
                if (trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                    updateNotificationText(getString(R.string.GeoFamily_BFor_SafeguardB));
                } else {
                    updateNotificationText(getString(R.string.Privacy_protection_is_under_wayD));
                }
            }
        } else if (serviceMode == 3) {
            updateNotificationText(getString(R.string.SOS_In_Progress));
        } else if (serviceMode == 4) {
            updateNotificationText(getString(R.string.Track_Me_In_Progress));
        }
    }


    /**
     * Arms the 210 s rapid timeout; any earlier one is cancelled first, so only one is pending.
     */
    private void scheduleRapidTimeout() {
        cancelRapidTimeout();
        rapidTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer thread only posts message 100002, so the timeout is handled by
                // handleMessage on handlerThread rather than on the Timer thread.
                Message msg = Message.obtain(messageHandler);
                msg.what = 100002;
                messageHandler.sendMessage(msg);
            }
        };
        timer.schedule(rapidTimeoutTask, TIMEOUT_MILLIS);
    }

    /**
     * Arms the 210 s timeout for an uncertain-location request (command 3); any earlier one is
     * cancelled first.
     */
    private void scheduleUncertainTimeout() {
        cancelUncertainTimeout();
        uncertainTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = Message.obtain(messageHandler);
                msg.what = 100001;
                messageHandler.sendMessage(msg);
            }
        };
        timer.schedule(uncertainTimeoutTask, TIMEOUT_MILLIS);
    }


    // Request location updates through FusedLocationProviderClient
    // intervalSec: update interval in seconds
    private void requestLocationUpdates(long intervalSec) {
        // Registers locationCallback with an interval and fastest interval derived from
        // intervalSec. Nothing is registered without a location permission or a client.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (locationClient == null) {
            return;
        }

        // Fastest-interval margin by interval: 5 s below 30 s, 10 s up to 180 s, 20 s up to 600 s,
        // 40 s up to 3600 s, 120 s beyond.
        long margin = 10L;
        long fastestSec;
        // Intervals under 10 s are raised to 10 s with a 2 s fastest interval.
        if (intervalSec < 10L) {
            intervalSec = 10L;
            fastestSec = 2L;
        } else {
            if (intervalSec < 30L) {
                margin = 5L;
            } else if (intervalSec > 180L) {
                if (intervalSec > 600L) {
                    if (intervalSec > 3600L) {
                        margin = 120L;
                    } else {
                        margin = 40L;
                    }
                } else {
                    margin = 20L;
                }
            }
            // Examples: 30 gives fastest 20, 300 gives 280, 900 gives 860, 7200 gives 7080.
            fastestSec = intervalSec - margin;
        }
        locationRequest.setInterval(intervalSec * 1000L).setFastestInterval(fastestSec * 1000L);

        // Batching applies only to regular mode 1 with no retry, uncertain or rapid flag and an
        // interval under 600 s.
        if (serviceMode == 1) {
            if ((trackingFlags & 2) != 2 && (trackingFlags & 4) != 4 && (trackingFlags & 1) != 1) {
                if (intervalSec > 0L && intervalSec < 600L) {
                    // Deliveries may be batched for up to 600000 ms (10 minutes);
                    // handleLocationUpdate then sees only the newest fix of each batch.
                    locationRequest.setMaxWaitTime(600000L);
                } else {
                    locationRequest.setMaxWaitTime(0L);
                }
            } else {
                locationRequest.setMaxWaitTime(0L);
            }
        } else {
            locationRequest.setMaxWaitTime(0L);
        }

        // Callbacks arrive on the main looper, so location handling never runs in parallel with
        // itself.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    /**
     * Opens or extends the 1.7 s power-key window: the time is recorded and message 100003 fires
     * 1700 ms after the last toggle, so each new toggle restarts the countdown.
     */
    private void startPowerKeyTimer() {
        cancelPowerKeyTimer();
        lastPowerPressMillis = System.currentTimeMillis();
        powerKeyTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = Message.obtain(messageHandler);
                msg.what = 100003;
                messageHandler.sendMessage(msg);
            }
        };
        timer.schedule(powerKeyTask, 1700L);
    }

    /**
     * Cancelling a TimerTask that already ran is harmless, so this is called whether or not the
     * timeout fired.
     */
    private void cancelRapidTimeout() {
        if (rapidTimeoutTask != null) {
            rapidTimeoutTask.cancel();
            rapidTimeoutTask = null;
        }
    }

    private void cancelUncertainTimeout() {
        if (uncertainTimeoutTask != null) {
            uncertainTimeoutTask.cancel();
            uncertainTimeoutTask = null;
        }
    }

    /**
     * Removes the callback without waiting for the task result and marks updates inactive at once.
     */
    private void removeLocationUpdates() {
        if (locationClient == null) {
            return;
        }
        locationClient.removeLocationUpdates(locationCallback);
        locationUpdatesActive = false;
    }

    /**
     * lastPowerPressMillis is reset only when a window was open, so the next toggle starts a new
     * count.
     */
    private void cancelPowerKeyTimer() {
        if (powerKeyTask != null) {
            lastPowerPressMillis = 0L;
            powerKeyTask.cancel();
            powerKeyTask = null;
        }
    }

    /**
     * Runs the SOS expiry 200 ms later when the stored start plus the maximum duration falls
     * within the margin; otherwise the already-posted runnable stays in charge.
     */
    private void checkSosExpiry() {
        long sosStartTime = PrefsHelper.getLong2(getApplicationContext(), "TRK_SS_STRT_TS", 0L);
        if (sosStartTime != 0L && sosStartTime + TrackingTimes.SOS_MAX_DURATION_MILLIS <= System.currentTimeMillis() + TrackingTimes.EXPIRY_MARGIN_MILLIS) {
            workHandler.removeCallbacks(sosExpiryRunnable);
            // Any copy already pending is removed first, so only one expiry run is queued.
            workHandler.postDelayed(sosExpiryRunnable, 200L);
        }
    }

    /**
     * Track Me counterpart of checkSosExpiry, using the stored start and duration in seconds.
     */
    private void checkTrackMeExpiry() {
        long trkMeStartTime = PrefsHelper.getLong2(getApplicationContext(), "TRK_TRKME_STRT_TS", 0L);
        int trkMeDuration = PrefsHelper.getInt2(getApplicationContext(), "TRK_TRKME_DRTN", 0);
        if (trkMeStartTime != 0L && trkMeStartTime + TimeUnit.SECONDS.toMillis(trkMeDuration) <= System.currentTimeMillis() + TrackingTimes.EXPIRY_MARGIN_MILLIS) {
            workHandler.removeCallbacks(trackMeExpiryRunnable);
            workHandler.postDelayed(trackMeExpiryRunnable, 200L);
        }
    }

    /**
     * Rebuilds the ongoing notification with the new text and reposts it as the foreground
     * notification; the notification field is updated even when NotificationManager is
     * unavailable.
     */
    private void updateNotificationText(String text) {
        if (!statusText.equals(text)) {
            statusText = text;
        }
        notification = buildStatusNotification(statusText, null);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            boolean active = false;
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                if (sbn.getId() == NOTIFICATION_ID) {
                    active = true;
                    break;
                }
            }
            // An existing copy is cancelled before notify, so the rebuilt notification replaces it
            // instead of updating in place.
            if (active) {
                nm.cancel(NOTIFICATION_ID);
            }
            nm.notify(NOTIFICATION_ID, notification);
            // Renews the foreground state with the new notification, keeping the service in the
            // foreground across text changes.
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Tells the user that a WayPoint was reported and records its time for the notification
     * summary. Cause 4 is skipped entirely, and cause 7 shows notification 81 only when the app
     * marked a current-location request, clearing that mark.
     */
    private void notifySentLocation(MyApplication application, Context context, WayPoint point) {
        if (point.cause != 4) {
            lastSentMillis = point.timeStamp;
            updateNotificationStatus();
            int cause = point.cause;
            String empty = "";
            // Cause 7 without a pending current-location request shows nothing beyond the
            // refreshed status.
            if (cause == 7) {
                if (application.currentLocationRequested) {
                    AppUtils.cancelTrackerNotification(context, 81, trackerItem);
                    // The explicit title is set only on Android 6 and earlier.
                    AppUtils.showTrackerNotification(context,
                            Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
                                    ? context.getString(R.string.Current_Location_Sent) : empty,
                            context.getString(R.string.Your_current_location_has_been_sent_at_the_request_of_the_counterpart_userD),
                            context.getString(R.string.Sent_Time) + ": "
                                    + AppUtils.formatDateShort(context, point.timeStamp), 81, trackerItem);
                    application.currentLocationRequested = false;
                }
            } else {
                AppUtils.cancelTrackerNotification(context, 81, trackerItem);
                // Other causes: a toast while the main activity is in front, otherwise
                // notification 81 with the sent time.
                if (application.isMainActivityForeground()) {
                    CustomToast.showLong(context, getString(R.string.The_location_has_been_sentD));
                } else {
                    AppUtils.showTrackerNotification(context,
                            Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
                                    ? context.getString(R.string.Location_Sent) : empty,
                            context.getString(R.string.The_location_has_been_sentD),
                            context.getString(R.string.Sent_Time) + ": "
                                    + AppUtils.formatDateShort(context, point.timeStamp), 81, trackerItem);
                }
            }
        }
    }

    /**
     * Called from onDestroy. onComplete
     * clears elevationPending. Termination is awaited up to 800 ms, then up to 800 ms more after
     * shutdownNow. An interrupt restores the thread's interrupt status.
     */
    final void shutdownElevationExecutor() {
        // Clears elevationPending and lastAltitude before the executor stops, so no stale lookup
        // state remains.
        onComplete();
        if (elevationTimeout != null) {
            mainHandler.removeCallbacks(elevationTimeout);
        }
        elevationExecutor.shutdown();
        try {
            if (!elevationExecutor.awaitTermination(800L, TimeUnit.MILLISECONDS)) {
                elevationExecutor.shutdownNow();
                elevationExecutor.awaitTermination(800L, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            elevationExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Checks device location settings against the shared high-accuracy request before registering;
     * setAlwaysShow(true) keeps the settings dialog available. Nothing happens while
     * locationRequest is null, which is the case when Play services were missing in onCreate.
     */
    private void requestLocationUpdatesWithSettings(long intervalSec) {
        if (locationRequest == null) {
            return;
        }
        LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
                .build();
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(request);
        // Success registers updates at intervalSec; failure leaves locationUpdatesActive false and
        // sets locationError.
        task.addOnSuccessListener(response -> onLocationSettingsOk(intervalSec, response));
        task.addOnFailureListener(this::onLocationSettingsFailed);
    }

    /**
     * Returns true only when Play services report success. A user-resolvable problem goes to the
     * activity; any other shows the library's error notification.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int code = availability.isGooglePlayServicesAvailable(this);
        // Code 0 is ConnectionResult.SUCCESS.
        if (code != 0) {
            if (availability.isUserResolvableError(code)) {
                requestPlayServicesResolution();
            } else {
                availability.showErrorNotification(this, code);
            }
            return false;
        }
        return true;
    }

    /**
     * Fills geofenceList from the home zone (id 0), up to three care zones (ids 1 to 3) and no-go
     * zones (ids 4 to 6). Zones with an empty name or a radius of 0 are skipped.
     */
    private void buildGeofences() {
        CircularZone homeZone = trackerItem.homeZone;
        if (!TextUtils.isEmpty(homeZone.zoneName) && homeZone.radius > 0) {
            geofenceList.add(buildGeofence(0, homeZone));
        }
        // Care zones use request ids 1..3, no-go zones 4..6
        int index = 0;
        for (CircularZone zone : trackerItem.careZones) {
            if (!TextUtils.isEmpty(zone.zoneName) && zone.radius > 0) {
                // The index counts every entry, including skipped ones, so a care zone keeps its
                // id when an earlier one is empty; a fourth or later entry would also get id 3.
                int id = index == 0 ? 1 : index == 1 ? 2 : 3;
                geofenceList.add(buildGeofence(id, zone));
            }
            index++;
        }
        index = 0;
        for (CircularZone zone : trackerItem.noGoZones) {
            if (!TextUtils.isEmpty(zone.zoneName) && zone.radius > 0) {
                // Same numbering for no-go zones; a fourth or later entry would also get id 6.
                int id = index == 0 ? 4 : index == 1 ? 5 : 6;
                geofenceList.add(buildGeofence(id, zone));
            }
            index++;
        }
    }

    /**
     * One never-expiring circular geofence for enter, exit and dwell. Dwell fires after 50000 ms
     * (50 s) inside the circle.
     */
    private Geofence buildGeofence(int id, CircularZone zone) {
        // The request id is the zone id as text; ids coming back with transitions index
        // zoneStates, so they must stay within 0 to 6.
        return new Geofence.Builder()
                .setRequestId(String.valueOf(id))
                .setCircularRegion(zone.lati, zone.longi, zone.radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                .setLoiteringDelay(50000)
                .build();
    }

    /**
     * Runs fetchElevation on the single worker thread and delivers the result to callback on the
     * main thread; callers set elevationPending before calling.
     */
    private void startElevationLookup(Context context, LookupCallback callback, TrackerItem item, double latitude, double longitude) {
        Runnable lookup = () -> {
            Integer elevation = fetchElevation(context, callback, item, latitude, longitude);
            // The post happens even for a null result, so onResult always runs once per executed
            // lookup.
            mainHandler.post(() -> deliverElevation(callback, elevation));
        };
        try {
            elevationExecutor.execute(lookup);
        } catch (RejectedExecutionException e) {
            elevationPending = false;
        }
    }

    /**
     * Asks the user to resolve a Play services problem: event 3 with value 1 when the main
     * activity is open, otherwise the transparent launcher activity is started in a new task.
     */
    private void requestPlayServicesResolution() {
        if (((MyApplication) getApplicationContext()).isMainActivityOpen()) {
            EventBus.getDefault().post(new TrackerServiceEvent(3, 1, ""));
        } else {
            Intent intent = new Intent(this, TransparentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(intent);
        }
    }

    /**
     * Rebuilds a fix's wall-clock time from its elapsed-realtime stamp instead of trusting
     * getTime, then clamps it to the range from now minus 24 h up to now.
     */
    private long resolveLocationTime(Location loc) {
        loc.getTime();
        // Example: wall clock 1000000 ms, uptime 500000 ms and a fix at 495000 ms of uptime give
        // 1000000 - 500000 + 495000 = 995000, so the fix is 5 s old.
        long fromElapsed = System.currentTimeMillis() - SystemClock.elapsedRealtime() + loc.getElapsedRealtimeNanos() / 1000000L;
        long now;
        // A future result is capped at now; one 24 h or more old is raised to now minus 24 h,
        // which isValidLocation then still rejects by age.
        if (fromElapsed > System.currentTimeMillis()) {
            now = System.currentTimeMillis();
        } else if (fromElapsed <= System.currentTimeMillis() - MAX_AGE_MILLIS) {
            now = System.currentTimeMillis() - MAX_AGE_MILLIS;
        } else {
            now = fromElapsed;
        }
        return now;
    }

    /**
     * Text describing an enforced-tracking interval for the start notification: 10800 s and 43200
     * s have fixed texts, others come from the resource array at the matching index. An unknown
     * interval or a missing tracker gives an empty string.
     */
    private String intervalDescription(int interval) {
        if (trackerItem == null) {
            return "";
        }
        String[] texts = getResources().getStringArray(R.array.timeIntervalContextTextSet);
        int index = AppUtils.indexOf(getResources().getIntArray(R.array.timeIntervalContextValueSet), interval);
        // An unknown value gives an empty text instead of an out-of-range index.
        if (index == -1 && interval != 10800 && interval != 43200) {
            return "";
        }
        if (interval == 10800) {
            return getString(R.string.Sending_a_location_every_3_hours_while_movingD);
        }
        if (interval == 43200) {
            return getString(R.string.Sending_a_location_every_12_hours_while_movingD);
        }
        return texts[index];
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private PendingIntent getGeofencePendingIntent() {
        // Without a cached instance, an identical one is built; same request code and action give
        // a matching PendingIntent, so removeGeofences also works before any registration in this
        // process.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(this, TrackerReceiver.class);
        intent.setAction("com.cyvenex.geo_quest.geofamily.trackeritself.action.PNDNGJBCTNGFNCTRNSTNOITNEN");
        // Geofence transitions fill in intent extras, so the intent is mutable on Android 12 and
        // later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getBroadcast(this, PENDING_INTENT_ID_FOR_GEOFENCING, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getBroadcast(this, PENDING_INTENT_ID_FOR_GEOFENCING, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the decrypted elevation API key, or an empty string when none is stored yet. A
     * missing key triggers ParseDotComApi2.fetchInitialData unless a fetch is already running; in
     * that case event 10 with -2 is posted when the activity is open.
     */
    private String getElevationApiKey(WeakReference<Context> reference, TrackerItem item) {
        MyApplication app = (MyApplication) reference.get().getApplicationContext();
        Context appCtx = reference.get().getApplicationContext();
        String key = "";
        // The key is stored encrypted under GMEAK and decrypted with the application's secret key.
        String stored = PrefsHelper.getString2(appCtx, "GMEAK", "");
        try {
            if (!TextUtils.isEmpty(stored)) {
                key = CipherUtils.decrypt(app.getSecretKey(), stored);
            } else if (app.isApiKeyRequestInProgress()) {
                if (app.isMainActivityOpen()) {
                    EventBus.getDefault().post(new TrackerServiceEvent(10, -2, ""));
                }
            } else {
                new ParseDotComApi2().fetchInitialData(reference.get());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (app.isMainActivityOpen()) {
                EventBus.getDefault().post(new TrackerServiceEvent(10, -3, ""));
            } else {
                AppUtils.showTrackerNotification(reference.get(),
                        reference.get().getString(R.string.Important_Notice),
                        reference.get().getString(R.string.SENTENCE_You_are_logged_in_with_a_new_account),
                        "", 72, item);
            }
        }
        return key;
    }

    /**
     * Queues one location for reverse geocoding and reporting. isReportAllowed gates it, and the
     * result returns through addressResultReceiver to sendLocationUpdateIndPushAlongWithPended.
     */
    private void sendLocationReport(Location location, int cause, String causeExtra, long lastMovingMillis) {
        if (!isReportAllowed(cause, trackerItem.objectId)) {
            return;
        }
        // Activity detection restarts at full speed before each report, so the WayPoint can carry
        // a current activity type.
        requestActivityUpdates();
        Bundle data = new Bundle();
        data.putParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_LCTN_DT_DLE", location);
        data.putInt("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_CRE", cause);
        data.putString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_EXT_ECRE", causeExtra);
        data.putString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_MSG_MRE", "");
        data.putLong("com.cyvenex.geo_quest.geofamily.geocoder.MN_MV_ACC_STY_TM_TSAMME", lastMovingMillis);
        // The worker sends its result back through this ResultReceiver, handled in
        // onReceiveResult.
        data.putParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_RSLT_RCVR_RRE", addressResultReceiver);
        GeocoderWorker.enqueue(this, "com.cyvenex.geo_quest.geofamily.geocoder.action.WRKCTNLCTNTDDRSSFTCHFATLA", data);
    }

    /**
     * Builders are created lazily and kept; on Android 8 and later the channel id comes from the
     * preference helper.
     */
    private void ensureNotificationBuilder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationBuilder == null) {
                MyApplication app = (MyApplication) getApplicationContext();
                notificationBuilder = new Notification.Builder(this, app.getPreferenceHelper().getServiceChannelId(app));
            }
        } else if (compatBuilder == null) {
            compatBuilder = new NotificationCompat.Builder(this);
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private Notification buildStatusNotification(String text, Bitmap bitmap) {
        MyApplication app = (MyApplication) getApplicationContext();
        PendingIntent contentIntent;
        // A logged-in user needs both an object id and a username.
        if (!TextUtils.isEmpty(app.getUserObjectId()) && !TextUtils.isEmpty(app.getUsername())) {
            Bundle bundle = new Bundle();
            bundle.putString("authtoken", app.getAuthToken());
            bundle.putString("UTHTPHTUGR", "Full access");
            bundle.putBoolean("LGUTNTG", false);
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("BDKYCCNTYKB", bundle);
            // Immutable PendingIntent keyed by NOTIFICATION_ID; FLAG_UPDATE_CURRENT refreshes the
            // bundle on each rebuild.
            contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent intent = new Intent(this, TransparentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        String summary = "";
        String title;
        // The app name is set as title only on Android 6 and earlier; later versions leave it
        // empty.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            title = getString(R.string.app_name);
        } else {
            title = "";
        }
        ensureNotificationBuilder();
        // The summary is left off while the privacy-protection text is shown.
        boolean privacyText = text.equals(getString(R.string.Privacy_protection_is_under_wayD));
        // After a first report the summary reads "★Location Sent. Sent Time: <date>".
        if (lastSentMillis != 0L && !privacyText) {
            summary = "\u2605" + getString(R.string.Location_Sent) + ". "
                    + getString(R.string.Sent_Time) + ": " + AppUtils.formatDateShort(this, lastSentMillis);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.BigTextStyle style = new Notification.BigTextStyle();
            style.setBigContentTitle(title);
            style.bigText(text);
            style.setSummaryText(summary);
            if (bitmap != null) {
                notificationBuilder.setLargeIcon(bitmap);
            }
            if (!TextUtils.isEmpty(title)) {
                notificationBuilder.setContentTitle(title);
            }
            notificationBuilder.setContentText(text).setSmallIcon(2131230989).setAutoCancel(false).setStyle(style).setOngoing(true)
                    .setContentIntent(contentIntent).setPriority(Notification.PRIORITY_MAX);
            // No timestamp is shown, so reposting does not make the notification look new.
            notificationBuilder.setShowWhen(false);
            notificationBuilder.setWhen(0L);
            return notificationBuilder.build();
        }
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(text);
        style.setSummaryText(summary);
        if (bitmap != null) {
            compatBuilder.setLargeIcon(bitmap);
        }
        if (!TextUtils.isEmpty(title)) {
            compatBuilder.setContentTitle(title);
        }
        compatBuilder.setContentText(text).setSmallIcon(2131230989).setAutoCancel(false).setStyle(style).setOngoing(true)
                .setContentIntent(contentIntent).setPriority(NotificationCompat.PRIORITY_MAX);
        compatBuilder.setShowWhen(false);
        compatBuilder.setWhen(0L);
        return compatBuilder.build();
    }

    /**
     * Runs on the elevation worker thread: fetches the ground elevation for one coordinate from
     * the configured service and returns it rounded to whole meters, or null. onComplete is called
     * on the callback whenever no elevation results, including when there is no key.
     */
    final Integer fetchElevation(Context context, LookupCallback callback, TrackerItem item, double latitude, double longitude) {
        WeakReference<Context> reference = new WeakReference<>(context);
        // Without a key there is no request; onComplete clears the pending state.
        String key = getElevationApiKey(reference, item);
        if (TextUtils.isEmpty(key)) {
            if (callback != null) {
                callback.onComplete();
            }
            return null;
        }
        HttpRequestBuilder request = new HttpRequestBuilder();
        request.setBaseUrl(getElevationServiceUrl(reference));
        request.setMethod("GET");
        request.addParam("key", key);
        // The locations parameter is "latitude,longitude", for example "35.1,139.2".
        request.addParam("locations", latitude + "," + longitude);
        String baseUrl = request.getBaseUrl();
        String params = request.getQueryString();
        String fullUrl = !TextUtils.isEmpty(params) ? baseUrl + "?" + params : baseUrl;

        HttpURLConnection connection = null;
        BufferedReader reader = null;
        Integer elevation = null;
        try {
            connection = (HttpURLConnection) new URL(fullUrl).openConnection();
            connection.setRequestMethod(request.getMethod());
            // Only the connect timeout is set; reading uses the connection's default.
            connection.setConnectTimeout(15000);
            // Any status other than 200 leaves elevation null.
            if (connection.getResponseCode() == 200) {
                StringBuffer buffer = new StringBuffer();
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                    buffer.append("\n");
                }
                JSONObject object = new JSONObject(buffer.toString());
                if (object.has("status")) {
                    String status = object.getString("status");
                    // A REQUEST_DENIED status triggers a new key fetch unless one is already
                    // running; results are still parsed afterwards.
                    if (!status.equals("OK") && status.equals("REQUEST_DENIED")
                            && !((MyApplication) reference.get().getApplicationContext()).isApiKeyRequestInProgress()) {
                        new ParseDotComApi2().fetchInitialData(reference.get());
                    }
                    if (object.has("results")) {
                        JSONArray jsonArray = object.getJSONArray("results");
                        Type type = new TypeToken<List<GoogleMapsElevationResult>>() {}.getType();
                        // The results array is read with Gson, and only the first entry is used.
                        ArrayList<GoogleMapsElevationResult> list = new Gson().fromJson(jsonArray.toString(), type);
                        if (list.size() >= 1) {
                            // Rounded to the nearest meter, for example 12.6 becomes 13 and 12.4
                            // becomes 12.
                            elevation = (int) Math.round(list.get(0).elevation);
                        }
                    }
                }
            }
        } catch (IOException | JSONException e) {
            // Reported through the callback below
        } catch (Throwable e) {
            if (callback != null) {
                callback.onComplete();
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // Other throwables are rethrown after the same cleanup the normal path does below.
            throw e;
        }
        // A null elevation, whether from an error, non-200 status or empty results, reports
        // completion; onResult(null) still follows from the posted delivery.
        if (elevation == null && callback != null) {
            callback.onComplete();
        }
        if (connection != null) {
            connection.disconnect();
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return elevation;
    }

    /**
     * Main-thread handler for each fix. For a paired tracker still in its service period it
     * repairs geofences, starts elevation and pressure readings, then checks expiries. It
     * normalizes the timestamp, filters the fix, retries on inaccuracy and sends one report per
     * pending cause, finally updating the baseline and speed.
     */
    private void handleLocationUpdate(Location location) {
        if (location == null) {
            return;
        }
        if (trackerItem == null) {
            return;
        }
        // Geofence, elevation and pressure work runs only for a paired tracker whose service
        // period has not ended.
        if (!TextUtils.isEmpty(trackerItem.trackerUsername)) {
            boolean servicePeriodExpired;
            try {
                // A failure reading the service period is treated as not expired.
                servicePeriodExpired = trackerItem.isServicePeriodExpired();
            } catch (Exception e) {
                e.printStackTrace();
                servicePeriodExpired = false;
            }
            if (!servicePeriodExpired) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ensureNotificationVisible();
                }
                if (trackerItem.getTotalZonesCount() > 0) {
                    // After the first load and with no registration present, geofences are
                    // registered here, so a registration missing after a restart is restored on
                    // the next fix.
                    if (initialized && geofencingRequest == null) {
                        geofencingClient.removeGeofences(getGeofencePendingIntent())
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void unused) {
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                    }
                                });
                        geofenceList.clear();
                        buildGeofences();
                        if (geofenceList.size() > 0) {
                            try {
                                geofencingRequest = new GeofencingRequest.Builder()
                                        .addGeofences(geofenceList)
                                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL)
                                        .build();
                                geofencePendingIntent = getGeofencePendingIntent();
                                geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void unused) {
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                            }
                                        });
                                ArrayList<Integer> list = trackerItem.getDisabledZoneIdList();
                                trackerEventReceiver.resetZoneStates(list);
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (initialized) {
                    // All zones were removed: drop the registration, reset all seven states and
                    // stop GpsPingService.
                    geofenceList.clear();
                    geofencingRequest = null;
                    geofencingClient.removeGeofences(getGeofencePendingIntent())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void unused) {
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                }
                            });
                    ArrayList<Integer> list = new ArrayList<>();
                    for (int i = 0; i < 7; i++) {
                        list.add(i);
                    }
                    trackerEventReceiver.resetZoneStates(list);
                    if (AppUtils.isServiceRunning(this, GpsPingService.class)) {
                        stopService(new Intent(this, GpsPingService.class));
                        activeZoneMask = 0;
                        gpsPingInvalid = false;
                        pendingZoneMask = 0;
                    }
                }
                // Only one elevation lookup at a time; lastAltitude is cleared so an old value is
                // not reused for this fix.
                if (!elevationPending) {
                    lastAltitude = null;
                    if (AppUtils.isNetworkAvailable(this)) {
                        if (trackerItem != null && trackerItem.isPaidUserAndValidServicePeriodUser()) {
                            // Precedence: (rapid and not restartPending) or uncertain or SOS.
                            // Elevation is looked up only for those reports and only for paid
                            // users in a valid period.
                            if ((trackingFlags & 4) == 4 && !restartPending || (trackingFlags & 2) == 2 || serviceMode == 3) {
                                elevationPending = true;
                                startElevationLookup(this, this, trackerItem, location.getLatitude(), location.getLongitude());
                            }
                            // The first rapid fix after command 16 skips elevation and clears the
                            // flag, so later rapid fixes look it up.
                            if ((trackingFlags & 4) == 4 && restartPending) {
                                restartPending = false;
                            }
                        }
                    }
                }
                // Registered once per fix while none is active; onSensorChanged unregisters it
                // after one reading.
                if (pressureSensor == null) {
                    pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                    if (pressureSensor != null) {
                        pressureAltitude = null;
                        // SENSOR_DELAY_NORMAL with a 50000 microsecond (50 ms) maximum report
                        // latency.
                        sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL, 50000);
                    }
                }
            }
        }
        // Each fix also checks Track Me or SOS expiry, covering a runnable that was lost or
        // delayed.
        if (serviceMode == 4) {
            checkTrackMeExpiry();
        } else if (serviceMode == 3) {
            checkSosExpiry();
        }
        // The enforced period has ended: its expiry is cleared in the stored row and the stored
        // interval reset to 0.
        long enfTrkExpTS = trackerItem.enfTrkExpTS;
        if (enfTrkExpTS > 0L && enfTrkExpTS <= System.currentTimeMillis()) {
            if (trackerItem != null) {
                // A copy is written, so the in-memory trackerItem keeps its old value until the
                // loader delivers the updated row.
                TrackerItem item = new TrackerItem(trackerItem);
                item.enfTrkExpTS = 0L;
                String selection = "object_id='" + item.objectId + "'";
                getContentResolver().update(TrackerContentUri.contentUri, item.getContentValues(), selection, null);
            }
            PrefsHelper.putInt(getApplicationContext(), "ENF_TRK_TIME_INTERVAL", 0);
            // Mode 2 falls back to mode 1, or 0 if unpaired; this fix is not reported because the
            // interval is being replaced.
            if (serviceMode == 2) {
                if (TextUtils.isEmpty(trackerItem.trackerUsername)) {
                    serviceMode = 0;
                } else {
                    serviceMode = 1;
                }
                storeTrackingMode();
                updateTrackingInterval();
                return;
            }
        }
        // getTime is replaced by the elapsed-realtime based time, so device clock changes do not
        // distort age and speed checks.
        long time = resolveLocationTime(location);
        if (location.getTime() != time) {
            location.setTime(time);
        }
        // Rejected fixes end here without reporting; isValidLocation may still have moved the
        // baseline.
        if (!isValidLocation(location)) {
            return;
        }
        // Fixes coarser than 2000 m get retried instead of reported, except for tracker location
        // type 0.
        if (location.getAccuracy() > 2000.0F && trackerItem.trackerLocType != 0) {
            // Retries already ran out: the request flags are dropped and this fix is discarded
            // without starting another round.
            if (locationUncertain) {
                if ((trackingFlags & 2) == 2) {
                    trackingFlags &= ~2;
                    cancelUncertainTimeout();
                    EventBus.getDefault().post(new TrackerServiceEvent(4, -1,
                            getString(R.string.Uncertain_locationD_Try_againD)));
                }
                if ((trackingFlags & 4) == 4) {
                    trackingFlags &= ~4;
                    cancelRapidTimeout();
                }
                retryCount = 0;
                trackingFlags &= ~1;
                return;
            }
            // Retries apply with a slow interval (300 s or more) or when a request is already
            // counting; otherwise the coarse fix falls through and is reported.
            if (reportIntervalSec >= 300 || retryCount > 0) {
                // First inaccurate fix: switch to 30 s updates and mark flag 1 so later fixes
                // count retries.
                if ((trackingFlags & 1) == 0) {
                    // Inaccurate fix: retry with a 30-second interval
                    reportIntervalSec = 30;
                    minMovementMeters = 0;
                    applyReportInterval(30);
                    retryCount++;
                    trackingFlags |= 1;
                    return;
                }
                // Example from retryCount 0: fixes 1 to 6 raise it to 6, and the 7th inaccurate
                // fix gives up.
                if (retryCount <= 5) {
                    retryCount++;
                    return;
                }
                // Giving up ends any uncertain request with the failure event and cancels a rapid
                // request, then restores the mode's interval.
                if ((trackingFlags & 2) == 2) {
                    trackingFlags &= ~2;
                    cancelUncertainTimeout();
                    EventBus.getDefault().post(new TrackerServiceEvent(4, -1,
                            getString(R.string.Uncertain_locationD_Try_againD)));
                }
                if ((trackingFlags & 4) == 4) {
                    trackingFlags &= ~4;
                    cancelRapidTimeout();
                }
                retryCount = 0;
                trackingFlags &= ~1;
                updateTrackingInterval();
                // Marks the location as uncertain, so the next inaccurate fix is discarded without
                // a new retry round.
                locationUncertain = true;
                return;
            }
        }
        // Bit set of pending report causes: 1 normal, 2 uncertain request, 8 SOS, 16 Track Me, 32 rapid request
        int flags = trackingFlags;
        // 16 (Track Me) is the default so mode 4 keeps it; every other mode overwrites it below.
        int pendingCauses = 16;
        boolean rapidRequest;
        // No request flags: report only for the current mode.
        if (flags == 0) {
            retryCount = 0;
            if (serviceMode == 1 || serviceMode == 2) {
                pendingCauses = 1;
            } else if (serviceMode == 3) {
                pendingCauses = 8;
            } else if (serviceMode != 4) {
                pendingCauses = 0;
            }
            // An interval of 30 s or less with no flags left means rapid or retry tracking just
            // ended, so the mode's own interval is restored.
            if (reportIntervalSec <= 30) {
                updateTrackingInterval();
            }
            rapidRequest = false;
        } else {
            // Flag 1 is cleared in trackingFlags only when it was set. If it was the only flag,
            // this fix counts as a regular mode report; otherwise the request bits added below
            // decide what is sent.
            if ((flags & 1) != 0 && (trackingFlags = flags & ~1) == 0) {
                if (serviceMode == 1 || serviceMode == 2) {
                    pendingCauses = 1;
                } else if (serviceMode == 3) {
                    pendingCauses = 8;
                } else if (serviceMode != 4) {
                    pendingCauses = 0;
                }
            } else {
                // With an uncertain or rapid request open, the mode's own cause is not reported
                // from this fix.
                pendingCauses = 0;
            }
            // An uncertain request is answered by this fix as cause 3.
            if ((trackingFlags & 2) == 2) {
                trackingFlags &= ~2;
                cancelUncertainTimeout();
                pendingCauses |= 2;
            }
            // A rapid request is answered as cause 7 and skips the movement threshold for cause 0.
            if ((trackingFlags & 4) == 4) {
                trackingFlags &= ~4;
                cancelRapidTimeout();
                pendingCauses |= 0x20;
                rapidRequest = true;
            } else {
                rapidRequest = false;
            }
            retryCount = 0;
            // Every request is satisfied by this fix, so all flags clear and the interval returns
            // to the mode's value.
            trackingFlags = 0;
            updateTrackingInterval();
        }
        // Reports require a logged-in user with both a username and an object id.
        MyApplication app = (MyApplication) getApplicationContext();
        if (!TextUtils.isEmpty(app.getUsername()) && !TextUtils.isEmpty(app.getUserObjectId())) {
            boolean notMoved;
            if (trackerItem != null && !TextUtils.isEmpty(trackerItem.trackerUsername)) {
                // 255 marks "no cause chosen"; it is reset after each send so the loop picks the
                // next pending bit.
                int cause = 255;
                notMoved = false;
                // One iteration per pending cause, in priority order 1, 32, 2, 8, 16; the loop
                // ends when no bits remain.
                do {
                    if ((pendingCauses & 1) != 0) {
                        pendingCauses &= ~1;
                        cause = 0;
                    } else if ((pendingCauses & 0x20) != 0) {
                        pendingCauses &= ~0x20;
                        cause = 7;
                    } else if ((pendingCauses & 2) != 0) {
                        pendingCauses &= ~2;
                        cause = 3;
                    } else if ((pendingCauses & 4) == 0) {
                        if ((pendingCauses & 8) != 0) {
                            pendingCauses &= ~8;
                            cause = 5;
                        } else {
                            if ((pendingCauses & 0x10) == 0) {
                                break;
                            }
                            pendingCauses &= ~0x10;
                            cause = 6;
                        }
                    }
                    if (cause != 255) {
                        // Regular reports (unless rapid) and Track Me reports need the device to
                        // have moved minMovementMeters from lastLocation.
                        if (cause == 0 && !rapidRequest || cause == 6) {
                            if (minMovementMeters > 0) {
                                // Example: with a 100 m threshold, a fix 60 m from the baseline is
                                // not sent, and the time since lastMoveMillis is added to
                                // accumulatedMillis only on the first skip of this fix.
                                if (lastLocation != null && lastLocation.distanceTo(location) < minMovementMeters) {
                                    if (!notMoved) {
                                        if (lastMoveMillis != 0L) {
                                            accumulatedMillis += System.currentTimeMillis() - lastMoveMillis;
                                        }
                                        lastMoveMillis = System.currentTimeMillis();
                                    }
                                    notMoved = true;
                                    // Skips sending; continue jumps to the loop condition, so any
                                    // remaining bits are still processed.
                                    continue;
                                }
                            }
                        } else if ((cause == 3 || rapidRequest) && minMovementMeters > 0) {
                            // Uncertain and rapid reports are sent even without movement, but
                            // stationary time is still accumulated once.
                            if (lastLocation != null && lastLocation.distanceTo(location) < minMovementMeters && !notMoved) {
                                if (lastMoveMillis != 0L) {
                                    accumulatedMillis += System.currentTimeMillis() - lastMoveMillis;
                                }
                                lastMoveMillis = System.currentTimeMillis();
                                notMoved = true;
                            }
                        }
                        // The privacy window is checked per cause, so one fix can send some causes
                        // and skip others.
                        if (isReportAllowed(cause, trackerItem.objectId)) {
                            if (cause == 5) {
                                int sosRequestId = PrefsHelper.getInt2(getApplicationContext(), "TRK_SS_RQ_CS_ID", 0);
                                // SOS cause extra is the sequence plus 8192 for request id 2,
                                // otherwise plus 4096; for example, request id 1 at sequence 3
                                // gives "4099".
                                sendLocationReport(location, cause,
                                        String.valueOf(sosRequestId == 1 ? sosSequence + 4096 : sosRequestId == 2 ? sosSequence + 8192 : sosSequence + 4096),
                                        accumulatedMillis);
                                // The incremented sequence is persisted, so numbering continues
                                // after a restart.
                                sosSequence++;
                                PrefsHelper.putInt(getApplicationContext(), "TRK_SS_RQ_SQ_DX", sosSequence);
                            } else {
                                sendLocationReport(location, cause, "", accumulatedMillis);
                            }
                            // After one rapid-answering send, later causes in this loop use normal
                            // movement rules.
                            rapidRequest = false;
                            accumulatedMillis = 0L;
                            lastMoveMillis = System.currentTimeMillis();
                            sentFlags |= 1;
                            cause = 255;
                        }
                    }
                } while (pendingCauses != 0);
            } else {
                // An unpaired tracker sends nothing but still updates the baseline below.
                notMoved = false;
            }
            // Any fix reaching this point ends the uncertain state.
            locationUncertain = false;
            // Only fixes within 2000 m update the saved position, speed and baseline.
            if (location.getAccuracy() <= 2000.0F) {
                if (!notMoved) {
                    // A stationary fix does not overwrite the saved last position.
                    PrefsHelper.saveLastLocation(this, new LatLng(location.getLatitude(), location.getLongitude()));
                }
                if (lastLocation != null && lastLocation.getTime() > 0L) {
                    float distance = lastLocation.distanceTo(location);
                    // Whole seconds again; a fix under 1 s after the last leaves speed unchanged.
                    float elapsedSec = (location.getTime() - lastLocation.getTime()) / 1000L;
                    if (elapsedSec > 0.0F && lastLocation.getTime() > 0L) {
                        speed = distance / elapsedSec;
                    }
                } else {
                    speed = 0.0F;
                }
                // The baseline moves even when the fix was too close to report, so the movement
                // threshold is measured fix to fix.
                lastLocation = location;
            }
        }
    }

    /**
     * Plain availability check without any resolution UI, used on each command.
     */
    private boolean checkPlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0;
    }

    /**
     * Tracker-row loader callback (id 3 from onCreate). A single row updates trackerItem and
     * reacts to changes in pairing, privacy window, zones and intervals against the previous row.
     * Zero rows tear tracking down, and the first result runs applyTrackingState and sets
     * initialized.
     */
    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 3) {
            if (trackerListLoader == null) {
                return;
            }

            if (cursor != null) {
                // More than one row only updates the adapter cursor; trackerItem is left
                // unchanged.
                if (cursor.getCount() > 0) {
                    trackerListLoader.changeCursor(cursor);
                    if (cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        int lastInt = reportIntervalSec;

                        TrackerItem last = trackerItem;
                        int lastItv = last.rptTmIntvlInSec;
                        long lastEnf = last.enfTrkExpTS;

                        // The previous item and its interval values were kept above, so changes
                        // can be compared against the new row.
                        trackerItem = TrackerItem.fromCursor(cursor);
                        if (!TextUtils.isEmpty(trackerItem.trackerUsername)) {
                            // A newly paired tracker leaves mode 0 for regular tracking.
                            if (serviceMode == 0) {
                                serviceMode = 1;
                                storeTrackingMode();
                            }

                            // A changed privacy schedule updates the notification text in modes 1
                            // and 2 only.
                            if (!trackerItem.allowedDayTime.equals(last.allowedDayTime)) {
                                String msg;
                                if (trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                                    if (serviceMode == 1 || serviceMode == 2) {
                                        msg = getString(R.string.GeoFamily_BFor_SafeguardB);
                                    } else {
                                        msg = "";
                                    }
                                } else {
                                    if (serviceMode == 1 || serviceMode == 2) {
                                        msg = getString(R.string.Privacy_protection_is_under_wayD);
                                    } else {
                                        msg = "";
                                    }
                                }

                                if (!TextUtils.isEmpty(msg)) {
                                    updateNotificationText(msg);
                                }
                            }

                            // Privacy permission is stored per local row id, found from the object
                            // id.
                            int id = (int) AppUtils.findIdByObjectId(this, trackerItem.objectId);

                            MyApplication app = (MyApplication) getApplicationContext();
                            // Entering or leaving the permitted window flips the stored permission
                            // and enqueues TrackersCheckWorker, unless the app has suspended
                            // privacy checks.
                            if (trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                                if (!app.privacyCheckSuspended && !app.isPrivacyGranted(id)) {
                                    app.putPrivacyPermission(id, true);
                                    updateNotificationStatus();
                                    TrackersCheckWorker.enqueue(this, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI", null);
                                }
                            } else if (!app.privacyCheckSuspended && app.isPrivacyGranted(id)) {
                                app.putPrivacyPermission(id, false);
                                updateNotificationStatus();
                                TrackersCheckWorker.enqueue(this, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI", null);
                            }

                            // Any change in home, care or no-go zones triggers a rebuild of the
                            // geofence registration.
                            boolean zonesChanged = !(trackerItem.homeZone.equals(last.homeZone) && trackerItem.careZones.equals(last.careZones) && trackerItem.noGoZones.equals(last.noGoZones));

                            if (zonesChanged) {
                                if (trackerItem.getTotalZonesCount() == 0) {
                                    geofenceList.clear();
                                    geofencingRequest = null;
                                    geofencingClient.removeGeofences(getGeofencePendingIntent())
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void unused) {
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    /*
                                                     * Nothing to do
                                                     */
                                                }
                                            });
                                    ArrayList<Integer> list = new ArrayList<>();
                                    for (int i = 0; i < 7; i++) {
                                        list.add(i);
                                    }
                                    trackerEventReceiver.resetZoneStates(list);

                                    if (AppUtils.isServiceRunning(this, GpsPingService.class)) {
                                        Intent intent = new Intent(this, GpsPingService.class);
                                        stopService(intent);
                                        activeZoneMask = 0;
                                        gpsPingInvalid = false;
                                        pendingZoneMask = 0;
                                    }
                                } else {
                                    if (geofencingRequest != null) {
                                        geofencingRequest = null;
                                        geofencingClient.removeGeofences(getGeofencePendingIntent())
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void unused) {
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Exception e) {
                                                        /*
                                                         * Nothing to do
                                                         */
                                                    }
                                                });
                                    }
                                    geofenceList.clear();
                                    buildGeofences();
                                    if (geofenceList.size() > 0) {
                                        try {
                                            geofencingRequest = new GeofencingRequest.Builder()
                                                    .addGeofences(geofenceList)
                                                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL)
                                                    .build();

                                            geofencePendingIntent = getGeofencePendingIntent();

                                            geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent)
                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void unused) {
                                                        }
                                                    })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(Exception e) {
                                                            /*
                                                             * Nothing to do
                                                             */
                                                        }
                                                    });

                                            ArrayList<Integer> list = trackerItem.getDisabledZoneIdList();
                                            trackerEventReceiver.resetZoneStates(list);
                                        } catch (SecurityException e) {
                                            e.printStackTrace();
                                        } catch (IllegalArgumentException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            // Interval changes apply only for the active mode's source: the report
                            // interval in mode 1, the enforced expiry in mode 2, the SOS scheme in
                            // mode 3.
                            if (serviceMode == 1) {
                                int itv = trackerItem.rptTmIntvlInSec;
                                if (itv != lastItv) {
                                    retryCount = 0;
                                    trackingFlags = (trackingFlags & ~1);
                                    reportIntervalSec = itv;
                                    minMovementMeters = trackerItem.rptMinMovInMeter;
                                    applyReportInterval(itv);
                                }
                            } else if (serviceMode == 2) {
                                int itv;
                                long t = trackerItem.enfTrkExpTS;
                                // A changed enforced expiry in the future keeps mode 2 with the
                                // stored interval; a past or cleared one drops to mode 1.
                                if (t != lastEnf) {
                                    if (t != 0L && t > System.currentTimeMillis()) {
                                        itv = PrefsHelper.getInt2(getApplicationContext(), "ENF_TRK_TIME_INTERVAL", 0);
                                        if (itv == 0) {
                                            itv = getResources().getIntArray(R.array.enforcedTrackTimeIntervalValueSet)[1];
                                            PrefsHelper.putInt(getApplicationContext(), "ENF_TRK_TIME_INTERVAL", itv);
                                        }
                                    } else {
                                        serviceMode = 1;
                                        storeTrackingMode();
                                        itv = trackerItem.rptTmIntvlInSec;
                                    }
                                    // This compares with the interval currently applied, not the
                                    // stored field, so a running rapid interval counts as a
                                    // difference.
                                    if (itv != lastInt) {
                                        retryCount = 0;
                                        trackingFlags = (trackingFlags & ~1);
                                        reportIntervalSec = itv;
                                        minMovementMeters = trackerItem.rptMinMovInMeter;
                                        applyReportInterval(itv);
                                    }
                                }
                            } else if (serviceMode == 3) {
                                if (!trackerItem.sosScheme.equals(last.sosScheme)) {
                                    int interval = trackerItem.sosScheme.sosLocRptTmItvlInSec;
                                    if (interval != lastInt) {
                                        retryCount = 0;
                                        trackingFlags = (trackingFlags & ~1);
                                        reportIntervalSec = interval;
                                        minMovementMeters = 0;
                                        applyReportInterval(interval);
                                    }
                                }
                            }

                            // After a system restart the notification text is rebuilt once;
                            // otherwise it is only reposted if missing.
                            if (pendingZoneUpdate) {
                                updateNotificationStatus();
                                pendingZoneUpdate = false;
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    ensureNotificationVisible();
                                }
                            }
                        } else {
                            /*
                             * The tracker is no longer paired.
                             */
                            geofenceList.clear();
                            geofencingRequest = null;
                            geofencingClient.removeGeofences(getGeofencePendingIntent())
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            /*
                                             * Nothing to do
                                             */
                                        }
                                    });

                            ArrayList<Integer> list = new ArrayList<>();
                            for (int i = 0; i < 7; i++) {
                                list.add(i);
                            }
                            trackerEventReceiver.resetZoneStates(list);

                            if (AppUtils.isServiceRunning(this, GpsPingService.class)) {
                                Intent intent = new Intent(this, GpsPingService.class);
                                stopService(intent);
                                activeZoneMask = 0;
                                gpsPingInvalid = false;
                                pendingZoneMask = 0;
                            }

                            // Activity updates are removed only when location updates were
                            // running.
                            if (locationUpdatesActive) {
                                startOrStopLocationUpdates(0L);
                                if (activityUpdatesActive) {
                                    removeActivityUpdates();
                                }
                            }

                            PrefsHelper.putInt(getApplicationContext(), "ENF_TRK_TIME_INTERVAL", 0);
                            retryCount = 0;
                            trackingFlags = 0;
                            updateNotificationText(getString(R.string.GeoFamily_BFor_SafeguardB));
                            serviceMode = 0;
                            storeTrackingMode();
                            // The service stops itself on purpose, so onDestroy does not broadcast
                            // a restart.
                            stopping = true;
                            stopSelf();
                        }
                    }
                } else { // No tracker item exists.
                    // With no tracker row the same teardown runs, but the service keeps running in
                    // mode 0.
                    trackerListLoader.changeCursor(cursor);
                    geofenceList.clear();
                    geofencingRequest = null;
                    geofencingClient.removeGeofences(getGeofencePendingIntent())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void unused) {
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    /*
                                     * Nothing to do
                                     */
                                }
                            });

                    ArrayList<Integer> list = new ArrayList<>();
                    for (int i = 0; i < 7; i++) {
                        list.add(i);
                    }
                    trackerEventReceiver.resetZoneStates(list);

                    if (AppUtils.isServiceRunning(this, GpsPingService.class)) {
                        Intent intent = new Intent(this, GpsPingService.class);
                        stopService(intent);
                        activeZoneMask = 0;
                        gpsPingInvalid = false;
                        pendingZoneMask = 0;
                    }

                    if (locationUpdatesActive) {
                        startOrStopLocationUpdates(0L);
                        if (activityUpdatesActive) {
                            removeActivityUpdates();
                        }
                    }

                    PrefsHelper.putInt(getApplicationContext(), "ENF_TRK_TIME_INTERVAL", 0);
                    retryCount = 0;
                    trackingFlags = 0;
                    updateNotificationText(getString(R.string.GeoFamily_BFor_SafeguardB));
                    serviceMode = 0;
                    storeTrackingMode();
                }
            }

            // The first result (any row count) applies the stored state once; onStartCommand waits
            // for this.
            if (!initialized) {
                applyTrackingState(null);
                initialized = true;
            }

            // Event 1 tells listeners that a tracker load was processed.
            EventBus.getDefault().post(new TrackerServiceEvent(1, 0, ""));
        }
    }

    @Override
    public void onComplete() {
        lastAltitude = null;
        elevationPending = false;
    }

    @Override
    public void onResult(Integer result) {
        lastAltitude = result;
        elevationPending = false;
    }

    @Override
    public boolean handleMessage(Message message) {
        MyApplication app = (MyApplication) getApplicationContext();
        int what = message.what;
        String text = "";
        boolean expired = false;
        switch (what) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                // Delayed zone exit confirmation for zone id 'what'
                if (trackerItem == null) {
                    return true;
                }
                // The exit is confirmed: state 3, and the zone's bit leaves the pending mask.
                zoneStates[what] = 3;
                Location loc = (Location) message.obj;
                String zoneId = String.valueOf(what);
                // GpsPingService is stopped once no zone is active or awaiting confirmation.
                pendingZoneMask = ~ZoneData.getZoneTypeIdMask(what) & pendingZoneMask;
                if (activeZoneMask == 0 && pendingZoneMask == 0 && AppUtils.isServiceRunning(this, GpsPingService.class)) {
                    stopService(new Intent(this, GpsPingService.class));
                    gpsPingInvalid = false;
                }
                // The exit report (cause 2, zone id as cause extra) goes straight to the geocoder
                // with a last-moving value of 0.
                if (!TextUtils.isEmpty(app.getUsername()) && !TextUtils.isEmpty(app.getUserObjectId())
                        && !TextUtils.isEmpty(trackerItem.trackerUsername)) {
                    requestActivityUpdates();
                    Bundle data = new Bundle();
                    data.putParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_LCTN_DT_DLE", loc);
                    data.putInt("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_CRE", 2);
                    data.putString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_EXT_ECRE", zoneId);
                    data.putString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_MSG_MRE", "");
                    data.putLong("com.cyvenex.geo_quest.geofamily.geocoder.MN_MV_ACC_STY_TM_TSAMME", 0L);
                    data.putParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_RSLT_RCVR_RRE", addressResultReceiver);
                    GeocoderWorker.enqueue(this,
                            "com.cyvenex.geo_quest.geofamily.geocoder.action.WRKCTNLCTNTDDRSSFTCHFATLA", data);
                }
                break;
            }
            // Uncertain-request timeout: the failure event is always posted while flag 2 is set;
            // the interval is restored only if no inaccurate retries are running (retryCount 1)
            // and the service period is valid.
            case 100001:
                if (trackerItem == null) {
                    return true;
                }
                cancelUncertainTimeout();
                if ((trackingFlags & 2) == 2) {
                    EventBus.getDefault().post(new TrackerServiceEvent(4, -1,
                            getString(R.string.Uncertain_locationD_Try_againD)));
                    try {
                        expired = trackerItem.isServicePeriodExpired();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // retryCount above 1 means inaccurate-fix retries are in progress; they keep
                    // the request until they finish in handleLocationUpdate.
                    if (!expired && retryCount == 1) {
                        trackingFlags &= ~2;
                        // While a rapid request is still open, its 30 s interval is kept.
                        if ((trackingFlags & 4) == 0) {
                            updateTrackingInterval();
                        }
                        // The hint depends on the tracker's location type: 0 location off, 1 to 3
                        // not high accuracy, 5 Wi-Fi and Wi-Fi scanning disabled.
                        int trackerLocType = trackerItem.trackerLocType;
                        if (trackerLocType == 0) {
                            text = getString(R.string.To_get_the_correct_location_for_your_safetyCOMMA_turn_on_the_locationD);
                        } else if (trackerLocType == 1 || trackerLocType == 2 || trackerLocType == 3) {
                            text = getString(R.string.SENTENCE_To_get_the_accurate_location_for_your_safetyC_set_to_high_accuracy);
                        } else if (trackerLocType == 5) {
                            text = getString(R.string.SENTENCE_Both_Wi_Fi_and_the_Wi_Fi_scanning_of_location_were_set_to_disabled);
                        }
                        if (!TextUtils.isEmpty(text) && app.isMainActivityForeground()) {
                            CustomToast.showLong(this, text);
                        }
                    }
                }
                return true;
            // Rapid-request timeout: flag 4 is cleared and the interval restored under the same
            // conditions as the uncertain timeout, with no user message.
            case 100002:
                if (trackerItem == null) {
                    return true;
                }
                cancelRapidTimeout();
                if ((trackingFlags & 4) == 4) {
                    try {
                        expired = trackerItem.isServicePeriodExpired();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!expired && retryCount == 1) {
                        trackingFlags &= ~4;
                        if ((trackingFlags & 2) == 0) {
                            updateTrackingInterval();
                        }
                    }
                }
                return true;
            case 100003: {
                // Power key presses counted: 5-6 presses and 8 or more presses start SOS with different ids
                cancelPowerKeyTimer();
                // Power-key SOS is honoured only in modes 1, 2 and 4, not while SOS already runs
                // or in mode 0.
                if (serviceMode == 1 || serviceMode == 2 || serviceMode == 4) {
                    int presses = powerPressCount;
                    int sosRequestId = 2;
                    // Fewer than 5 presses and exactly 7 presses give -1, so nothing is started.
                    if (presses >= 5 && presses < 7) {
                        sosRequestId = 1;
                    } else if (presses < 8) {
                        sosRequestId = -1;
                    }
                    if (sosRequestId != -1) {
                        boolean servicePeriodExpired;
                        try {
                            servicePeriodExpired = trackerItem.isServicePeriodExpired();
                        } catch (Exception e) {
                            e.printStackTrace();
                            powerPressCount = 0;
                            servicePeriodExpired = false;
                        }
                        // With the activity in front it handles the SOS (event 8); otherwise this
                        // service gets mode 20 with command 4 and the request id, after
                        // notifications 60 and 74 are cancelled.
                        if (app.isMainActivityForeground()) {
                            if (trackerItem != null && !servicePeriodExpired) {
                                EventBus.getDefault().post(new TrackerServiceEvent(8, sosRequestId, ""));
                                vibrate();
                            }
                        } else if (trackerItem != null && !servicePeriodExpired) {
                            AppUtils.cancelTrackerNotification(this, 60, trackerItem);
                            AppUtils.cancelTrackerNotification(this, 74, trackerItem);
                            Intent intent = new Intent(this, TrackerReportService.class);
                            intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                            intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 4);
                            intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.SSRQCSIDEQSYA", sosRequestId);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(intent);
                            } else {
                                startService(intent);
                            }
                            vibrate();
                        }
                    }
                }
                // The count resets after each window, whatever the outcome.
                powerPressCount = 0;
                return true;
            }
            default:
                return true;
        }
        return true;
    }

    /**
     * One 700 ms vibration confirms a power-key SOS; VibratorManager supplies the vibrator on
     * Android 12 and later.
     */
    private void vibrate() {
        Vibrator vibrator;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            vibrator = ((VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        } else {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator != null) {
            vibrator.vibrate(700L);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        MyApplication app = (MyApplication) getApplicationContext();
        // Outside mode two the service never runs; stopping keeps onDestroy from broadcasting a
        // restart.
        if (!app.isModeTwo()) {
            stopping = true;
            stopSelf();
            return;
        }
        if (checkPlayServices()) {
            locationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
            locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            geofencingClient = LocationServices.getGeofencingClient(this);

            if (timer == null) timer = new Timer();

            // Background-priority thread shared by workHandler and messageHandler.
            handlerThread = new HandlerThread("MyHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();

            workHandler = new Handler(handlerThread.getLooper());

            // Passing this as the callback routes timer messages and zone exits to handleMessage.
            messageHandler = new Handler(handlerThread.getLooper(), this);

            // A blank item keeps trackerItem non-null until the loader delivers the real row.
            trackerItem = new TrackerItem();
            trackerListLoader = new TrackerListAdapter(this, null, null);
            String selection = null;
            String[] selectionArgs = null;
            // Rows are filtered by the app's username when one is set; otherwise all tracker rows
            // load, and anything other than exactly one row skips the single-row logic.
            if (!TextUtils.isEmpty(app.getUsername())) {
                selection = "username=?";
                selectionArgs = new String[]{app.getUsername()};
            }
            trackerLoader = new CursorLoader(this, TrackerContentUri.contentUri, DatabaseColumns.trackerColumns, selection, selectionArgs, null);
            // Id 3 is the loader id that onLoadComplete checks.
            trackerLoader.registerListener(3, this);
            trackerLoader.startLoading();

            // Activity results, ping-invalid notices and geofence transitions arrive as local
            // broadcasts on this receiver.
            trackerEventReceiver = new TrackerEventReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cyvenex.geo_quest.geofamily.trackeritself.action.CTVTSDTCTRSLT");
            filter.addAction("com.cyvenex.geo_quest.geofamily.trackeritself.action.JGPSPNGNVLDLOCNDGSN");
            filter.addAction("com.cyvenex.geo_quest.geofamily.trackeritself.action.GFNCTRNSTNRSLT");
            LocalBroadcastManager.getInstance(this).registerReceiver(trackerEventReceiver, filter);

            // Screen off/on toggles feed the power-key counter.
            screenReceiver = new ScreenPowerReceiver();
            IntentFilter powerFilter = new IntentFilter();
            powerFilter.addAction(Intent.ACTION_SCREEN_OFF);
            powerFilter.addAction(Intent.ACTION_SCREEN_ON);
            powerFilter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(screenReceiver, powerFilter);

            geofenceList = new ArrayList<>();

            serviceMode = 0;

            // A stored baseline pressure enables barometric altitude; without one the read
            // timestamp is reset to 0.
            seaLevelPressure = PrefsHelper.getFloat2(getApplicationContext(), "TRK_PRV_MSLP");

            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

            if (seaLevelPressure == null) {
                PrefsHelper.putLong(getApplicationContext(), "TRK_PRV_MSLP_RD_TS", 0L);
            }

            // The first onStartCommand posts the foreground notification before checking anything
            // else.
            notificationPending = true;
        } else {
            stopping = true;
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The ongoing notification is cancelled first, so a deliberate stop leaves no stale
        // status.
        if (nm != null) nm.cancel(NOTIFICATION_ID);
        cancelUncertainTimeout();
        cancelRapidTimeout();
        cancelPowerKeyTimer();
        if (timer != null) {
            timer.cancel();
        }
        // Pending zone-exit confirmations and timeouts are dropped before the thread quits.
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (workHandler != null) {
            workHandler.removeCallbacks(trackMeExpiryRunnable);
            workHandler.removeCallbacks(sosExpiryRunnable);
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }

        // The loader is detached before reset, so no result is delivered into a destroyed service.
        if (trackerLoader != null) {
            trackerLoader.unregisterListener(this);
            trackerLoader.reset();
            trackerLoader.stopLoading();
            trackerLoader.abandon();
        }

        // Activity updates are removed unconditionally, independent of activityUpdatesActive.
        removeActivityUpdates();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(trackerEventReceiver);

        if (screenReceiver != null) unregisterReceiver(screenReceiver);
        removeLocationUpdates();

        if (AppUtils.isServiceRunning(this, GpsPingService.class)) {
            Intent pingIntent = new Intent(this, GpsPingService.class);
            stopService(pingIntent);
            activeZoneMask = 0;
            gpsPingInvalid = false;
            pendingZoneMask = 0;
        }

        if (!stopping) {
            // Not stopped on purpose: ask the app to restart tracking
            Intent restart = new Intent(this, OverallReceiver.class);
            restart.setAction("com.cyvenex.geo_quest.geofamily.action.JACT_TRSNDDBSYSMYDS");
            sendBroadcast(restart);
            storeTrackingMode();
        } else {
            // A deliberate stop also removes the foreground notification.
            stopForeground(true);
        }

        if (sensorManager != null) {
            if (pressureSensor != null) {
                sensorManager.unregisterListener(this, pressureSensor);
                pressureSensor = null;
            }
            if (accelerometer != null) {
                sensorManager.unregisterListener(this, accelerometer);
                accelerometer = null;
            }
            sensorManager.unregisterListener(this);
        }
        // Runs last, so lookups end after listeners and updates are gone.
        shutdownElevationExecutor();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            float pressure = event.values[0];
            if (seaLevelPressure != null) {
                // Example: a 1013.25 hPa baseline and a 1001.3 hPa reading give roughly 100 m.
                pressureAltitude = SensorManager.getAltitude(seaLevelPressure, pressure);
            }
            // One sample per fix is enough; handleLocationUpdate registers the listener again for
            // the next fix.
            if (pressureSensor != null) {
                sensorManager.unregisterListener(this, pressureSensor);
                pressureSensor = null;
            }
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float[] values = event.values;
            double x = values[0];
            double y = values[1];
            double z = values[2];
            // Magnitude rounded to two decimals: a resting device reads about 9.81 m/s², while a
            // falling one reads near 0, so only the latter passes the 0.1 to 1.4 range.
            double magnitude = Math.round(Math.sqrt(Math.pow(x, 2.0) + Math.pow(y, 2.0) + Math.pow(z, 2.0)) * 100.0) / 100.0;
            // Near free fall
            if (magnitude > 0.1 && magnitude < 1.4 && !shakeDebounce) {
                // Debounce first, so events arriving while the work below runs are ignored.
                shakeDebounce = true;
                boolean servicePeriodExpired;
                try {
                    servicePeriodExpired = trackerItem.isServicePeriodExpired();
                } catch (Exception e) {
                    e.printStackTrace();
                    servicePeriodExpired = false;
                }
                MyApplication app = (MyApplication) getApplicationContext();
                // The pairing status is sent only when logged in (status 1) with a valid service
                // period; the telephony service is told regardless.
                if (app.getLoginStatus() == 1 && !servicePeriodExpired) {
                    new ParseDotComApi2().updatePairingStatus(this, app.getAuthToken(), app.getUsername(), 17);
                }
                Intent intent = SosTelephonyService.createIntent(this, 10, 0, trackerItem);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
                // Cleared after 2 s on handlerThread, allowing the next free-fall trigger.
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shakeDebounce = false;
                    }
                }, 2000L);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        MyApplication app = (MyApplication) getApplicationContext();

        // Outside mode two every start is refused and the service stops itself.
        if (!app.isModeTwo()) {
            stopping = true;
            stopSelf();
            return START_NOT_STICKY;
        }

        if (intent == null) { // Restarted by the system
            // After a system restart only the persisted mode is restored; the loader and
            // notification handling redo the rest.
            serviceMode = PrefsHelper.getInt2(getApplicationContext(), "TRK_TRS_STT", 0);
            pendingZoneUpdate = true;
            notificationPending = true;
            // START_REDELIVER_INTENT makes the system resend the last intent after a kill, so an
            // interrupted command runs again.
            return START_REDELIVER_INTENT;
        }

        // Posts the first foreground notification with the default text; it is not stored in the
        // notification field.
        if (notificationPending) {
            statusText = getString(R.string.GeoFamily_BFor_SafeguardB);
            Notification statusNotification = buildStatusNotification(statusText, null);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(NOTIFICATION_ID, statusNotification);
                startForeground(NOTIFICATION_ID, statusNotification);
            }
            notificationPending = false;
        }

        // The checks below return early but keep the foreground notification, so the service meets
        // the foreground requirement even when it ignores a command.
        if (!checkPlayServicesAvailable()) {
            if (notification != null) {
                startForeground(NOTIFICATION_ID, notification);
            }
            return START_REDELIVER_INTENT;
        }

        if (!initialized) {
            if (notification != null) {
                startForeground(NOTIFICATION_ID, notification);
            }
            return START_REDELIVER_INTENT;
        }

        if (TextUtils.isEmpty(trackerItem.trackerUsername)) {
            if (notification != null) {
                startForeground(NOTIFICATION_ID, notification);
            }
            return START_REDELIVER_INTENT;
        }

        // An intent without the mode extra carries no command.
        if (!intent.hasExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA")) {
            if (notification != null) {
                startForeground(NOTIFICATION_ID, notification);
            }
            return START_REDELIVER_INTENT;
        }

        int mode = intent.getIntExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 0);

        // Mode 12 only acts during SOS, where it restarts this service with command 9 to end the
        // SOS.
        if (mode == 12) {
            if (notification != null) {
                startForeground(NOTIFICATION_ID, notification);
            }

            if (serviceMode == 3) {
                Intent endSosIntent = new Intent(this, TrackerReportService.class);
                endSosIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                endSosIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 9);
                AppUtils.startForegroundServiceCompat(this, endSosIntent, tag + "1");
            }
        } else if (mode == 9) {
            // Mode 9 answers a current-location request, provided privacy permits it.
            int id = (int) AppUtils.findIdByObjectId(this, trackerItem.objectId);
            boolean isPermitted = app.isPrivacyGranted(id);

            if (!isPermitted) {
                if (notification != null) {
                    startForeground(NOTIFICATION_ID, notification);
                }
                // Outside the permitted window with no stored permission, the request is ignored.
                if (trackerItem == null || !trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                    return START_REDELIVER_INTENT;
                }
                app.putPrivacyPermission(id, true);
                updateNotificationStatus();
                TrackersCheckWorker.enqueue(this, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI", null);
            } else {
                if (trackerItem != null) {
                    if (!trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                        app.putPrivacyPermission(id, false);
                        TrackersCheckWorker.enqueue(this, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI", null);
                    }
                }
                if (!AppUtils.isServiceRunningForeground(this, TrackerReportService.class)) {
                    updateNotificationStatus();
                } else {
                    if (notification != null) {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                }
            }
            // The "request received" notification is skipped during SOS and while a rapid request
            // is already running; the flag lets the cause-7 report confirm the send.
            if (serviceMode != 3) {
                if ((trackingFlags & 4) == 0) {
                    String msg = "";
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        msg = getString(R.string.Current_Location_Request_Received);
                    }

                    AppUtils.showTrackerNotification(this, msg,
                            getString(R.string.The_current_location_request_has_been_received_from_the_counterpart_userD)
                            , "", 81, trackerItem);
                    app.currentLocationRequested = true;
                }
            }
            // Rapid tracking answers the request with the next fix.
            startRapidTracking();
        } else if (mode == 10) {
            // Mode 10 starts (activate 1) or ends (activate 2) enforced tracking with an interval
            // and an expiry timestamp.
            int activate = intent.getIntExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 0);
            int interval = intent.getIntExtra("com.cyvenex.geo_quest.geofamily.trackeritself.TMITRVLSCLEYA", 0);
            long expire = intent.getLongExtra("com.cyvenex.geo_quest.geofamily.trackeritself.ENFTRKEXPTSPPKFY", 0L);
            boolean notificationUpdated;

            if (activate != 1) {
                if (activate == 2) {
                    AppUtils.showTrackerNotification(this, Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? getString(R.string.End_Current_Route_Tracking) : "", getString(R.string.The_current_route_tracking_was_endedD), "", 81, trackerItem);
                }
                notificationUpdated = false;
            } else {
                // Starting needs privacy permission, obtained the same way as in mode 9.
                int id = (int) AppUtils.findIdByObjectId(this, trackerItem.objectId);
                if (!app.isPrivacyGranted(id)) {
                    if (notification != null) {
                        startForeground(NOTIFICATION_ID, notification);
                    }

                    if (trackerItem == null || !trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                        return START_REDELIVER_INTENT;
                    }

                    app.putPrivacyPermission(id, true);
                    updateNotificationStatus();
                    TrackersCheckWorker.enqueue(this, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI", null);
                    notificationUpdated = true;
                } else {
                    if (trackerItem != null) {
                        if (!trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                            app.putPrivacyPermission(id, false);
                            TrackersCheckWorker.enqueue(this, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI", null);
                        }
                    }

                    AppUtils.showTrackerNotification(this, Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? getString(R.string.Start_Current_Route_Tracking) : "", getString(R.string.The_current_route_tracking_was_startedD) + "\n( ~ " + AppUtils.formatDateShort(this, expire) + ", " + intervalDescription(interval) + ")", "", 81, trackerItem);

                    if (!AppUtils.isServiceRunningForeground(this, TrackerReportService.class)) {
                        updateNotificationStatus();
                        notificationUpdated = true;
                    } else {
                        notificationUpdated = false;
                    }
                }

                // In regular mode the last known fix is sent right away as cause 7.
                if (serviceMode == 1) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return START_NOT_STICKY;
                    }
                    Task<Location> task = locationClient.getLastLocation();
                    task.addOnSuccessListener(this::sendFirstLocation);
                    task.addOnFailureListener(TrackerReportService::onIgnoredFailure);
                }
            }

            if (!notificationUpdated) {
                if (notification != null) {
                    startForeground(NOTIFICATION_ID, notification);
                }
            }

            // The interval is stored even when ending, so mode 2 reads it when it becomes active.
            PrefsHelper.putInt(getApplicationContext(), "ENF_TRK_TIME_INTERVAL", interval);

            {
                // The new expiry is written to the stored row only when exactly one row matches
                // the object id.
                TrackerItem item = new TrackerItem(trackerItem);
                item.enfTrkExpTS = expire;

                String[] projection = new String[]{"_id"};
                String selection = "object_id='" + item.objectId + "'";
                ContentResolver contentResolver = getContentResolver();
                Uri uri = TrackerContentUri.contentUri;
                Cursor cursor = contentResolver.query(uri, projection,
                        selection, null, null, null);

                if (cursor != null) {
                    if (cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        getContentResolver().update(uri, item.getContentValues(),
                                selection, null);
                    }
                    cursor.close();
                }
            }
        } else if (mode == 20) {
            // Mode 20 carries a numbered command in a second extra.
            int command = intent.getIntExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 0);
            switch (command) {
                // Status query: reports the mode and Play services availability (3 with 0 or 2),
                // then checks Track Me or SOS expiry.
                case 1: {
                    if (notification != null) {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                    EventBus.getDefault().post(new TrackerServiceEvent(2, serviceMode, ""));
                    if (checkPlayServicesAvailable()) {
                        EventBus.getDefault().post(new TrackerServiceEvent(3, 0, ""));
                    } else {
                        EventBus.getDefault().post(new TrackerServiceEvent(3, 2, ""));
                    }
                    if (serviceMode == 4) {
                        checkTrackMeExpiry();
                        break;
                    }
                    if (serviceMode == 3) {
                        checkSosExpiry();
                    }
                    break;
                }
                // Sends a given WayPoint through reverse geocoding as cause 4, except during SOS.
                case 2: {
                    if (notification != null) {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                    if (serviceMode != 3) {
                        WayPoint wp = intent.getParcelableExtra("com.cyvenex.geo_quest.geofamily.trackeritself.TRNSNTPCKPWPPTY");
                        if (wp != null) {
                            requestAddressLookup(new LatLng(wp.lati, wp.longi), 4, wp.causeExtra, wp.msg, 0L);
                        }
                    }
                    break;
                }
                // Uncertain-location request: 30 s updates, no movement threshold and the 210 s
                // timeout. A repeat while pending only shows a retry toast and restarts the
                // timeout.
                case 3: {
                    if (notification != null) {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                    if (serviceMode != 3) {
                        if ((trackingFlags & 2) == 0) {
                            retryCount = 1;
                            trackingFlags = trackingFlags | 2;
                            reportIntervalSec = 30; /* Rapid */
                            minMovementMeters = 0;
                            applyRapidInterval(30);
                            requestActivityUpdates();
                            scheduleUncertainTimeout();
                            break;
                        }
                        CustomToast.showLong(this, getString(R.string.Retrial));
                        scheduleUncertainTimeout();
                    }
                    break;
                }
                // Starts SOS from modes 1, 2 and 4; any running Track Me is cleared first.
                case 4: {
                    if (serviceMode != 1 && serviceMode != 2 && serviceMode != 4) {
                        if (notification != null) {
                            startForeground(NOTIFICATION_ID, notification);
                        }
                        break;
                    }
                    if (serviceMode == 4) {
                        PrefsHelper.putLong(getApplicationContext(), "TRK_TRKME_STRT_TS", 0L);
                        workHandler.removeCallbacks(trackMeExpiryRunnable);
                    }

                    long timestamp = System.currentTimeMillis();
                    // The stored start time lets applyTrackingState restore SOS and its expiry
                    // after a restart.
                    PrefsHelper.putLong(getApplicationContext(), "TRK_SS_STRT_TS", timestamp);
                    workHandler.postDelayed(sosExpiryRunnable, TrackingTimes.SOS_MAX_DURATION_MILLIS);
                    int sosRequestId = intent.getIntExtra("com.cyvenex.geo_quest.geofamily.trackeritself.SSRQCSIDEQSYA", 0);
                    // Request id and a zero sequence are persisted for the SOS cause extra.
                    PrefsHelper.putInt(getApplicationContext(), "TRK_SS_RQ_CS_ID", sosRequestId);
                    sosSequence = 0;
                    PrefsHelper.putInt(getApplicationContext(), "TRK_SS_RQ_SQ_DX", sosSequence);
                    reportIntervalSec = trackerItem.sosScheme.sosLocRptTmItvlInSec;
                    minMovementMeters = 0;
                    serviceMode = 3;
                    storeTrackingMode();
                    applyReportInterval(reportIntervalSec);
                    updateNotificationText(getString(R.string.SOS_In_Progress));
                    AppUtils.startForegroundServiceCompat(this, SosTelephonyService.createIntent(this, 4, sosRequestId, trackerItem), tag + "4");
                    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    if (accelerometer != null) {
                        shakeDebounce = false;
                        sensorManager.registerListener(this, accelerometer,
                                SensorManager.SENSOR_DELAY_NORMAL, 200000);
                    }
                    break;
                }
                // Commands 6 to 9 end a running SOS: back to mode 2 or 1, interval and text
                // restored, the command forwarded to SosTelephonyService and the shake listener
                // dropped.
                case 6:
                case 7:
                case 8:
                case 9: {
                    if (serviceMode == 3) {
                        PrefsHelper.putLong(getApplicationContext(), "TRK_SS_STRT_TS", 0L);
                        workHandler.removeCallbacks(sosExpiryRunnable);

                        long t = trackerItem.enfTrkExpTS;
                        if (t != 0L && t > System.currentTimeMillis()) {
                            serviceMode = 2;
                        } else {
                            serviceMode = 1;
                        }
                        storeTrackingMode();

                        updateTrackingInterval();

                        if (trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                            updateNotificationText(getString(R.string.GeoFamily_BFor_SafeguardB));
                        } else {
                            updateNotificationText(getString(R.string.Privacy_protection_is_under_wayD));
                        }
                        AppUtils.startForegroundServiceCompat(this, SosTelephonyService.createIntent(this, command, 0, trackerItem), tag + "5");
                        if (accelerometer != null) {
                            sensorManager.unregisterListener(this, accelerometer);
                            accelerometer = null;
                            shakeDebounce = false;
                        }

                        // Command 9 means the controller cancelled SOS; the user is told by event
                        // 11 or notification 74.
                        if (command == 9) {
                            if (app.isMainActivityOpen()) {
                                EventBus.getDefault().post(new TrackerServiceEvent(11, 0, ""));
                            } else {
                                AppUtils.showTrackerNotification(this, getString(R.string.SOS_Termination),
                                        getString(R.string.SOS_canceled_by_controller_userD),
                                        "", 74, trackerItem);
                            }
                        }

                        boolean servicePeriodExpired;
                        try {
                            servicePeriodExpired = trackerItem.isServicePeriodExpired();
                        } catch (Exception e) {
                            e.printStackTrace();
                            servicePeriodExpired = false;
                        }

                        // Pairing status 16 is sent when logged in with a valid service period.
                        if (app.getLoginStatus() == 1 && !servicePeriodExpired) {
                            new ParseDotComApi2().updatePairingStatus(this, app.getAuthToken(), app.getUsername(), 16);
                        }
                        break;
                    }
                    if (notification != null) {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                    break;
                }
                // Starts Track Me from modes 1 and 2 with the requested interval and a duration in
                // seconds.
                case 11: {
                    if (serviceMode != 1 && serviceMode != 2) {
                        if (notification != null) {
                            startForeground(NOTIFICATION_ID, notification);
                        }
                        break;
                    }
                    int requestedInterval = intent.getIntExtra("com.cyvenex.geo_quest.geofamily.trackeritself.TRCKMINTVLEKYA", 0);
                    int requestedDuration = intent.getIntExtra("com.cyvenex.geo_quest.geofamily.trackeritself.TRCKMDRNEKY", 0);
                    long timestamp = System.currentTimeMillis();

                    PrefsHelper.putLong(getApplicationContext(), "TRK_TRKME_STRT_TS", timestamp);
                    // Expiry fires after the requested duration, for example 3600 s gives 3600000
                    // ms.
                    workHandler.postDelayed(trackMeExpiryRunnable, TimeUnit.SECONDS.toMillis(requestedDuration));
                    reportIntervalSec = requestedInterval;

                    minMovementMeters = trackerItem.rptMinMovInMeter;
                    serviceMode = 4;
                    storeTrackingMode();
                    applyReportInterval(reportIntervalSec);
                    updateNotificationText(getString(R.string.Track_Me_In_Progress));
                    break;
                }
                // Ends Track Me: back to mode 2 or 1 with the matching interval and notification
                // text.
                case 12: {
                    if (serviceMode == 4) {
                        PrefsHelper.putLong(getApplicationContext(), "TRK_TRKME_STRT_TS", 0L);
                        workHandler.removeCallbacks(trackMeExpiryRunnable);

                        long t = trackerItem.enfTrkExpTS;
                        if (t != 0L && t > System.currentTimeMillis()) {
                            serviceMode = 2;
                        } else {
                            serviceMode = 1;
                        }
                        storeTrackingMode();

                        updateTrackingInterval();

                        if (trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                            updateNotificationText(getString(R.string.GeoFamily_BFor_SafeguardB));
                            break;
                        }
                        updateNotificationText(getString(R.string.Privacy_protection_is_under_wayD));
                        break;
                    }
                    if (notification != null) {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                    break;
                }
                // Commands 13, 14, 15 and 20 stop the service after clearing whatever
                // mode-specific state is active.
                case 13:
                case 14:
                case 15:
                case 20: {
                    boolean notificationUpdated;
                    // Mode 2 clears the enforced expiry in the stored row and the stored interval.
                    if (serviceMode == 2) {
                        if (trackerItem != null) {
                            TrackerItem item = new TrackerItem(trackerItem);
                            item.enfTrkExpTS = 0L;
                            String selection = "object_id='" + item.objectId + "'";
                            getContentResolver().update(TrackerContentUri.contentUri, item.getContentValues(), selection, null);
                        }
                        PrefsHelper.putInt(getApplicationContext(), "ENF_TRK_TIME_INTERVAL", 0);
                        notificationUpdated = false;
                    } else if (serviceMode == 3) {
                        // SOS clears its start time and forwards the command to
                        // SosTelephonyService; only command 13 also resets the notification text.
                        PrefsHelper.putLong(getApplicationContext(), "TRK_SS_STRT_TS", 0L);
                        workHandler.removeCallbacks(sosExpiryRunnable);
                        AppUtils.startForegroundServiceCompat(this, SosTelephonyService.createIntent(this, command, 0, null), tag + "7");
                        if (accelerometer != null) {
                            sensorManager.unregisterListener(this, accelerometer);
                            accelerometer = null;
                            shakeDebounce = false;
                        }
                        if (command == 13) {
                            updateNotificationText(getString(R.string.GeoFamily_BFor_SafeguardB));
                            notificationUpdated = true;
                        } else {
                            notificationUpdated = false;
                        }
                    } else {
                        if (serviceMode == 4) {
                            PrefsHelper.putLong(getApplicationContext(), "TRK_TRKME_STRT_TS", 0L);
                            workHandler.removeCallbacks(trackMeExpiryRunnable);
                        }
                        notificationUpdated = false;
                    }
                    if (!notificationUpdated) {
                        if (notification != null) {
                            startForeground(NOTIFICATION_ID, notification);
                        }
                    }
                    // A deliberate stop: onDestroy will not broadcast a restart.
                    stopping = true;
                    stopSelf();
                    break;
                }
                // Command 16 starts a rapid request in modes 1 and 2, marking restartPending so
                // its first fix skips the elevation lookup.
                case 16: {
                    if (serviceMode != 1 && serviceMode != 2) {
                        if (notification != null) {
                            startForeground(NOTIFICATION_ID, notification);
                        }
                        break;
                    }
                    updateNotificationText(getString(R.string.GeoFamily_BFor_SafeguardB));
                    if (trackerItem != null) {
                        restartPending = true;
                        startRapidTracking();
                    }
                    break;
                }
                // Command 17 shows the privacy-protection text in modes 1 and 2 and clears
                // enforced tracking if mode 2 is active or an expiry is stored.
                case 17: {
                    if (serviceMode != 1 && serviceMode != 2) {
                        if (notification != null) {
                            startForeground(NOTIFICATION_ID, notification);
                        }
                    } else {
                        updateNotificationText(getString(R.string.Privacy_protection_is_under_wayD));
                    }
                    if (serviceMode != 2 && trackerItem.enfTrkExpTS == 0L) {
                        break;
                    }
                    if (trackerItem != null) {
                        TrackerItem item = new TrackerItem(trackerItem);
                        item.enfTrkExpTS = 0L;

                        String selection = "object_id='" + item.objectId + "'";
                        getContentResolver().update(TrackerContentUri.contentUri, item.getContentValues(), selection, null);
                    }
                    PrefsHelper.putInt(getApplicationContext(), "ENF_TRK_TIME_INTERVAL", 0);
                    break;
                }
                // Command 18 refreshes the status and passes text and summary to GpsPingService if
                // it runs.
                case 18:
                    updateNotificationStatus();
                    if (AppUtils.isServiceRunning(this, GpsPingService.class)) {
                        Intent info = new Intent(this, GpsPingService.class);
                        info.putExtra("JRGCRNDING", 4);
                        info.putExtra("JSVCNTFCTNTTNEG", statusText);
                        String smry;
                        if (lastSentMillis != 0L) {
                            smry = "\u2605" + getString(R.string.Location_Sent) + ". " + getString(R.string.Sent_Time) + ": " + AppUtils.formatDateShort(this, lastSentMillis);
                        } else {
                            smry = "";
                        }
                        info.putExtra("JSVCNTFCTNSMRTTYNEG", smry);
                        AppUtils.startForegroundServiceCompat(this, info, tag + "2");
                    }
                    break;
                // Command 19 reacts to a location-method change: methods 1 to 3 reapply tracking
                // state with flag 19, and method 4 ends any uncertain or rapid request.
                case 19: {
                    if (notification != null) {
                        startForeground(NOTIFICATION_ID, notification);
                    }

                    int method = intent.getIntExtra("com.cyvenex.geo_quest.geofamily.trackeritself.LCNGMTHDTRSTNTPENY", 0);
                    int count = 1;
                    if (method != 1 && method != 2 && method != 3) {
                        if (method == 4) {
                            if ((trackingFlags & 2) == 2) {
                                trackingFlags = (trackingFlags & ~2);
                                if (activityUpdatesActive) {
                                    removeActivityUpdates();
                                }
                                cancelUncertainTimeout();
                                EventBus.getDefault().post(new TrackerServiceEvent(4, -1, getString(R.string.Location_has_been_set_to_inactiveD)));
                            } else {
                                // count tracks whether a request was cleared; the interval is
                                // recomputed only then.
                                count = 0;
                            }
                            if ((trackingFlags & 4) == 4) {
                                trackingFlags = (trackingFlags & ~4);
                                if (activityUpdatesActive) {
                                    removeActivityUpdates();
                                }
                                cancelRapidTimeout();
                                count++;
                            }
                            if (count > 0) {
                                updateTrackingInterval();
                            }
                        }
                    } else if (checkPlayServicesAvailable()) {
                        Bundle extra = new Bundle();
                        extra.putInt("JGCTNCSENG", 19);
                        applyTrackingState(extra);
                    }

                    // The method is also passed to a running GpsPingService.
                    if (AppUtils.isServiceRunning(this, GpsPingService.class)) {
                        Intent info = new Intent(this, GpsPingService.class);
                        info.putExtra("JRGCRNDING", 2);
                        info.putExtra("JSVCLCTMTHTRNSTTPNDG", method);
                        AppUtils.startForegroundServiceCompat(this, info, tag + "3");
                    }
                    break;
                }
                case 21:
                    updateNotificationStatus();
                    break;
                case 22:
                    updateNotificationStatus();
                    break;
                case 23: {
                    if (notification != null) {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                    // Command 23 resets the barometric baseline and stores the current time as the
                    // read timestamp.
                    if (!seaLevelChecked) {
                        long now = System.currentTimeMillis();
                        seaLevelSampleCount = 0;
                        seaLevelPressure = null;
                        PrefsHelper.putFloat(getApplicationContext(), "TRK_PRV_MSLP", seaLevelPressure);
                        PrefsHelper.putLong(getApplicationContext(), "TRK_PRV_MSLP_RD_TS", now);
                    }
                    break;
                }
                // Command 24 reapplies tracking state with flag 24 and signals a running
                // GpsPingService.
                case 24: {
                    if (notification != null) {
                        startForeground(NOTIFICATION_ID, notification);
                    }

                    if (checkPlayServicesAvailable()) {
                        Bundle extra = new Bundle();
                        extra.putInt("JGCTNCSENG", 24);
                        applyTrackingState(extra);
                    }

                    if (AppUtils.isServiceRunning(this, GpsPingService.class)) {
                        Intent info = new Intent(this, GpsPingService.class);
                        info.putExtra("JRGCRNDING", 3);
                        AppUtils.startForegroundServiceCompat(this, info, tag + "6");
                    }
                    break;
                }
                // Command 25 carries a WayPoint in a bundle extra and shows the sent notification
                // for it.
                case 25: {
                    if (notification != null) {
                        startForeground(NOTIFICATION_ID, notification);
                    }

                    Bundle bundle = intent.getBundleExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNDTBNDLEANGYA");
                    WayPoint wp = bundle.getParcelable("BNDLKLSTWPNT");
                    if (wp != null) {
                        notifySentLocation(app, this, wp);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Every handled command also asks for redelivery after a kill.
        return START_REDELIVER_INTENT;
    }

    /**
     * Failure listener for the last-location lookup in mode 10; the failure is ignored.
     */
    private static void onIgnoredFailure(Exception e) {
        // intentionally empty
    }

    /**
     * Failure listener for the baseline seeding in applyTrackingState; the failure is ignored.
     */
    private static void onIgnoredError(Exception e) {
        // intentionally empty
    }

    /**
     * Persists serviceMode, so a system restart with a null intent resumes the same mode.
     */
    private void storeTrackingMode() {
        PrefsHelper.putInt(getApplicationContext(), "TRK_TRS_STT", serviceMode);
    }

    /**
     * The elevation service base URL comes from a string resource.
     */
    private String getElevationServiceUrl(WeakReference<Context> reference) {
        return reference.get().getString(R.string.google_maps_elevation_service_url);
    }

    /**
     * Runs on the main thread through mainHandler and forwards the elevation, possibly null, to
     * the callback.
     */
    final void deliverElevation(LookupCallback callback, Integer elevation) {
        if (callback != null) {
            callback.onResult(elevation);
        }
    }

    /**
     * Receives reverse-geocoding results from GeocoderWorker and turns them into WayPoints: stored
     * as unsent when offline, otherwise pushed together with all earlier unsent points.
     */
    public class WayPointAddressResultReceiver extends ResultReceiver {
        WayPointAddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Builds a WayPoint from either a Location or a bare LatLng and then stores or sends it.
         * Altitude, mock flag, battery and activity are added from the Location case, and geofence
         * causes without a matching zone name are dropped.
         */
        final void sendLocationUpdateIndPushAlongWithPended(Location location, LatLng latLng, String address, int cause, String causeExtra,
                                                            String msg, long currentLastMovingTimeStamp) {
            // Needs at least one of location or latLng.
            if (location == null && latLng == null) {
                return;
            }

            MyApplication app = (MyApplication) getApplicationContext();
            Context appContext = TrackerReportService.this;

            if (trackerItem != null) {
                // When the stored SwUpdateVersion state is 1, notification 61 links to this app's
                // store page.
                SwUpdateVersion swUpdateVersion = (SwUpdateVersion) PrefsHelper.getObject(getApplicationContext(), "SW_UPDT_VRS_STT_OBJ", SwUpdateVersion.class);

                if (swUpdateVersion != null && swUpdateVersion.getVersionState() == 1) {
                    String goToMarket = "market://details?id=" + getPackageName();
                    Intent goToMarketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(goToMarket));
                    goToMarketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    String updateNoticeText = getString(R.string.The_counterpart_users_app_has_been_updated_to_a_new_versionD) + " " + getString(R.string.After_touching_this_notificationC_you_also_have_to_update_your_app_to_the_new_versionD);

                    AppUtils.showNotificationWithIntent(appContext, getString(R.string.Important_Notice),
                            updateNoticeText,
                            getString(R.string.Message_from_Controller),
                            61, trackerItem, goToMarketIntent);
                }
            }

            int locStatus = AppUtils.getLocationType(appContext);
            // 4 is DetectedActivity.UNKNOWN, used before any activity result has arrived.
            int loc_Type = detectedActivity != null ? detectedActivity.getType() : 4;

            WayPoint wp;

            if (location != null) {
                long elapsed = location.getElapsedRealtimeNanos();
                LatLng ll = AppUtils.roundLatLng(new LatLng(location.getLatitude(), location.getLongitude()));

                // A mock fix is reported either way, but flagged in the WayPoint and announced by
                // event 12 or a toast.
                boolean isMockLocation = false;
                Bundle extras = location.getExtras();
                if (extras != null && extras.getBoolean("mockLocation", false)) isMockLocation = true;

                if (isMockLocation) {
                    if (app.isMainActivityForeground()) {
                        EventBus.getDefault().post(new TrackerServiceEvent(12, 0, ""));
                    } else {
                        CustomToast.showLong(appContext, getString(R.string.SENTENCE_The_transferred_location_is_recognized_by_the_counterpart_user_as_a_mock_location));
                    }
                }

                // A still-running lookup is abandoned so its pending state does not block the next
                // fix.
                if (elevationPending) {
                    onComplete();
                    if (elevationTimeout != null) {
                        mainHandler.removeCallbacks(elevationTimeout);
                    }
                }

                int alti;
                // Altitude is -100000 when unknown; a barometric value is sent plus 100000, so the
                // receiver can tell it from an elevation-service value.
                if (cause != 2 && cause != 1) {
                    if (seaLevelPressure != null) {
                        if (pressureAltitude != null) {
                            if (lastAltitude != null) {
                                // Examples with lastAltitude 250: pressure 255.4 gives 250,
                                // pressure 240 gives 250, pressure 270 gives 100270.
                                if (Math.abs(pressureAltitude.floatValue() - lastAltitude.intValue()) < 10.0F) {
                                    alti = lastAltitude;
                                } else if (Math.round(pressureAltitude.floatValue()) < lastAltitude.intValue()) {
                                    alti = lastAltitude;
                                } else {
                                    alti = Math.round(pressureAltitude.floatValue()) + 100000;
                                }
                            } else {
                                alti = Math.round(pressureAltitude.floatValue()) + 100000;
                            }
                        } else if (lastAltitude != null) {
                            alti = lastAltitude;
                        } else {
                            alti = -100000;
                        }
                    } else if (lastAltitude != null) {
                        alti = lastAltitude;
                    } else {
                        alti = -100000;
                    }
                } else {
                    // Geofence causes are dropped when no zone name matches
                    if (trackerItem != null && TextUtils.isEmpty(trackerItem.getTriggeredGeofenceZoneNamesString(appContext, causeExtra))) {
                        return;
                    }
                    // Geofence dwell and exit reports never carry altitude.
                    alti = -100000;
                }

                wp = new WayPoint(ll.latitude,
                        ll.longitude,
                        location.getTime(),
                        alti,
                        location.getSpeed(),
                        location.getBearing(),
                        location.getAccuracy(),
                        elapsed,
                        loc_Type,
                        locStatus,
                        (int) AppUtils.getBatteryLevel(appContext),
                        AppUtils.isCharging(appContext),
                        address,
                        cause,
                        causeExtra,
                        msg,
                        true,
                        trackerItem.objectId,
                        currentLastMovingTimeStamp,
                        isMockLocation);

                // For uncertain, SOS and Track Me reports with a barometric baseline, an existing
                // row with the same tracker, time and cause is checked for a different altitude.
                if ((cause == 3 || cause == 5 || cause == 6) && seaLevelPressure != null) {
                    String [] projection = new String[]{
                            "_id",
                            "altitude"
                    };
                    String selection = "trackeritemobjectid='" +
                            wp.trItemObjId + "' AND datetime=" + wp.timeStamp + " AND cause=" + wp.cause;

                    Cursor cursor = getContentResolver().query(WaypointContentUri.contentUri,
                            projection, selection, null, null, null);

                    if (cursor != null) {
                        // Exactly one matching row: a 10 m or larger altitude change, or a newly
                        // known altitude, makes this a separate record with the current time.
                        if (cursor.getCount() <= 1 && cursor.getCount() == 1) {
                            cursor.moveToFirst();
                            int altSaved = cursor.getInt(cursor.getColumnIndexOrThrow("altitude"));
                            if (altSaved != -100000) {
                                if (Math.abs(wp.alti - altSaved) >= 10) {
                                    wp.timeStamp = System.currentTimeMillis();  // Make the record distinct
                                }
                            } else if (wp.alti != -100000) {
                                wp.timeStamp = System.currentTimeMillis();  // Make the record distinct
                            }
                        }
                        cursor.close();
                    }
                }
            } else { // location == null
                // A bare position (cause 4) has no time, altitude or motion data, so those use
                // now, -100000 and zeros.
                LatLng ll = AppUtils.roundLatLng(latLng);

                wp = new WayPoint(ll.latitude,
                        ll.longitude,
                        System.currentTimeMillis(),
                        -100000,
                        0.0F,
                        0.0F,
                        0.0F,
                        0L,
                        loc_Type,
                        locStatus,
                        (int) AppUtils.getBatteryLevel(appContext),
                        AppUtils.isCharging(appContext),
                        address,
                        cause,
                        causeExtra,
                        msg,
                        true,
                        trackerItem.objectId,
                        currentLastMovingTimeStamp,
                        false);
            }

            if (!AppUtils.isNetworkAvailable(appContext)) {
                // Offline: store the way point as unsent
                String[] projection = new String[]{
                        "_id"
                };

                // Offline, one unsent row per tracker, time and cause: an existing row is updated,
                // none means insert, more than one match leaves the table unchanged.
                String selection = "trackeritemobjectid='" +
                        wp.trItemObjId + "' AND datetime=" + wp.timeStamp + " AND cause=" + wp.cause + " AND sent=0";

                ContentResolver contentResolver = getContentResolver();
                Uri uri = WaypointContentUri.contentUri;
                Cursor cursor = contentResolver.query(uri,
                        projection,
                        selection,
                        null,
                        null,
                        null);
                if (cursor != null) {
                    if (cursor.getCount() <= 1) {
                        if (cursor.getCount() == 1) {
                            wp.sent = false;
                            ContentValues values = wp.getContentValues();
                            getContentResolver().update(uri, values,
                                    selection, null);
                        } else {
                            wp.sent = false;
                            ContentValues values = wp.getContentValues();
                            getContentResolver().insert(uri, values);
                        }
                    }
                    cursor.close();
                }
            } else {
                // Online, all unsent rows for this tracker are loaded oldest first and marked sent
                // in memory before this point is appended.
                ArrayList<WayPoint> pendingWayPoints = new ArrayList<>();
                int j;
                int m;

                {
                    // Read pending way points
                    String selection = "trackeritemobjectid='" + trackerItem.objectId + "' AND sent=0";

                    Cursor cursor2 = getContentResolver().query(WaypointContentUri.contentUri, DatabaseColumns.locationColumns,
                            selection, null, "datetime", null);

                    if (cursor2 != null) {
                        if (cursor2.getCount() > 0) {
                            cursor2.moveToFirst();
                            do {
                                WayPoint way = WayPoint.fromCursor(cursor2);
                                way.sent = true;
                                pendingWayPoints.add(way);
                            } while (cursor2.moveToNext());
                        }
                        cursor2.close();
                    }
                }

                pendingWayPoints.add(wp);

                // The notification goes out before the pushes are started.
                notifySentLocation(app, appContext, wp);

                // Send in batches: 3 per push for controller OS 101, otherwise 8
                m = pendingWayPoints.size();
                j = 0;
                int itv = 8;
                if (trackerItem.ctrlOs == 101) {
                    itv = 3;
                }

                // Batches in order; the count passed is what remains after this batch. With 10
                // points and size 8: [0,8) with 2 left, then [8,10) with 0; with size 3 and 7
                // points: 4, 1, then 0 left.
                while (m > 0) {
                    List<WayPoint> sub;
                    if (m > itv) {
                        sub = pendingWayPoints.subList(j, itv + j);
                        j += itv;
                        m -= itv;
                    } else { // m <= itv
                        sub = pendingWayPoints.subList(j, m + j);
                        m = 0;
                    }
                    new ParseDotComApi2().sendLocationPush(
                            appContext,
                            app.getAuthToken(),
                            trackerItem,
                            sub,
                            m,
                            1
                    );
                }
            }

            // Cleared after each store or push.
            sentFlags = 0;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultData != null) {
                if (resultData.containsKey("com.cyvenex.geo_quest.geofamily.geocoder.ETR_LCTN_DT_DLE")) {
                    String addressOutline = "";
                    String result = resultData.getString("com.cyvenex.geo_quest.geofamily.geocoder.RSLT_DDRSSR_ITM_STR_KY_KSIAR");

                    // The "address not identified" text becomes an empty address; a null result
                    // stays null.
                    if (result == null || !result.equals(getString(R.string.Address_not_identified_for_the_coordinates))) {
                        addressOutline = result;
                    }

                    // Newlines become ", ", and anything longer than 85 characters keeps its first
                    // 84: a 100-character address is sent as 84 characters.
                    if (addressOutline != null) {
                        String flat = addressOutline.replace("\n", ", ");
                        addressOutline = flat.length() > 85 ? flat.substring(0, 84) : flat;
                    }
                    final Location lastLocation = resultData.getParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_LCTN_DT_DLE");
                    final int cause = resultData.getInt("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_CRE");
                    final String causeExtra = resultData.getString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_EXT_ECRE");
                    final String msg = resultData.getString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_MSG_MRE");
                    final long currentLastMovingTimeStamp = resultData.getLong("com.cyvenex.geo_quest.geofamily.geocoder.MN_MV_ACC_STY_TM_TSAMME");

                    // A result without its Location is dropped.
                    if (lastLocation == null) {
                        return;
                    }

                    final String finalAddress = addressOutline;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            sendLocationUpdateIndPushAlongWithPended(lastLocation, null, finalAddress,
                                    cause, causeExtra, msg, currentLastMovingTimeStamp);
                        }
                    });
                } else if (resultData.containsKey("com.cyvenex.geo_quest.geofamily.geocoder.ETR_LTLN_DT_DLE")) {
                    String addressOutline = "";
                    String result = resultData.getString("com.cyvenex.geo_quest.geofamily.geocoder.RSLT_DDRSSR_ITM_STR_KY_KSIAR");

                    if (result == null || !result.equals(getString(R.string.Address_not_identified_for_the_coordinates))) {
                        addressOutline = result;
                    }

                    if (addressOutline != null) {
                        String flat = addressOutline.replace("\n", ", ");
                        addressOutline = flat.length() > 85 ? flat.substring(0, 84) : flat;
                    }
                    // LatLng results come from requestAddressLookup and need both a message and a
                    // position.
                    final LatLng loc = resultData.getParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_LTLN_DT_DLE");

                    final int cause = resultData.getInt("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_CRE");
                    final String causeExtra = resultData.getString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_EXT_ECRE");
                    final String msg = resultData.getString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_MSG_MRE");
                    final long currentLastMovingTimeStamp = resultData.getLong("com.cyvenex.geo_quest.geofamily.geocoder.MN_MV_ACC_STY_TM_TSAMME");

                    if (msg == null) {
                        return;
                    }

                    if (loc == null) {
                        return;
                    }

                    final String finalAddress = addressOutline;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Only cause 4 is sent. Without a network it reports event 5 with -1
                            // and stores nothing; otherwise event 5 with 1, then the send.
                            if (cause == 4) {
                                if (!AppUtils.isNetworkAvailable(TrackerReportService.this)) {
                                    EventBus.getDefault().post(new TrackerServiceEvent(5, -1,
                                            getString(R.string.Network_connection_problemD_Try_again_laterD)));
                                    return;
                                }
                                EventBus.getDefault().post(new TrackerServiceEvent(5, 1, getString(R.string.Sent)));
                                sendLocationUpdateIndPushAlongWithPended(null, loc, finalAddress,
                                        cause, causeExtra, msg, currentLastMovingTimeStamp);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Request reverse geocoding for a position asynchronously
     *
     * @param loc              position to reverse geocode
     * @param cause            cause of location sending
     * @param causeExtra       extra cause description
     * @param message          message
     * @param lastMovingMillis last moving timestamp
     */
    private void requestAddressLookup(LatLng loc, int cause, String causeExtra, String message, long lastMovingMillis) {
        // Only cause 4 is geocoded from a bare LatLng; other causes are ignored here.
        if (cause == 4) {
            Bundle data = new Bundle();
            data.putParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_LTLN_DT_DLE", loc);

            data.putInt("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_CRE", cause);
            data.putString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_EXT_ECRE", causeExtra);
            data.putString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_MSG_MRE", message);
            data.putLong("com.cyvenex.geo_quest.geofamily.geocoder.MN_MV_ACC_STY_TM_TSAMME", lastMovingMillis);

            data.putParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_RSLT_RCVR_RRE", addressResultReceiver);
            GeocoderWorker.enqueue(
                    this,
                    "com.cyvenex.geo_quest.geofamily.geocoder.action.WRKCTNLATLNGDUTTDDRSSFTCHFATLA",
                    data);
        }
    }

    /**
     * Local-broadcast receiver registered in onCreate. It re-arms activity detection on each
     * activity result, records ping-invalid notices and runs the per-zone state machine for
     * geofence transitions, which decides what is reported and when GpsPingService is stopped or
     * signalled.
     */
    public class TrackerEventReceiver extends BroadcastReceiver {
        private final String tag = getClass().getSimpleName();

        private final String[] labels = {
                "NL",
                "INR",
                "DWLNGTOTR",
                "OTR",
        };

        /**
         * Per zone: set when the device re-enters during a pending exit. An exit from an active
         * zone in state 0 arms a new confirmation only while it is set.
         */
        private final boolean[] zoneFlags = new boolean[]{
                false,
                false,
                false,
                false,
                false,
                false,
                false,
        };

        /**
         * Queues a geofence report at full activity-detection speed; unlike sendLocationReport it
         * does not check isReportAllowed here.
         */
        private void sendGeocodeRequest(Context context, Location location, int cause, String causeExtra, long lastMovingMillis) {
            requestActivityUpdates();

            Bundle data = new Bundle();
            data.putParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_LCTN_DT_DLE", location);
            data.putInt("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_CRE", cause);
            data.putString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_EXT_ECRE", causeExtra);
            data.putString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_MSG_MRE", "");
            data.putLong("com.cyvenex.geo_quest.geofamily.geocoder.MN_MV_ACC_STY_TM_TSAMME", lastMovingMillis);

            data.putParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_RSLT_RCVR_RRE", addressResultReceiver);
            GeocoderWorker.enqueue(
                    context,
                    "com.cyvenex.geo_quest.geofamily.geocoder.action.WRKCTNLCTNTDDRSSFTCHFATLA",
                    data);
        }

        /**
         * Reset the state of the given zone ids
         *
         * @param zones list of zone ids to reset
         */
        public void resetZoneStates(ArrayList<Integer> zones) {
            // Every id must be 0 to 6; a larger one throws ArrayIndexOutOfBoundsException.
            for (Integer zone : zones) {
                int id = zone;
                zoneStates[id] = 0;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (action == null) return;

            if ("com.cyvenex.geo_quest.geofamily.trackeritself.action.CTVTSDTCTRSLT".equals(action)) {
                String s = "";
                ArrayList<DetectedActivity> array = intent.getParcelableArrayListExtra("com.cyvenex.geo_quest.geofamily.trackeritself.EXTCTVTSEITSA");
                if (array != null) {
                    for (DetectedActivity act : array) {
                        s = s + "ActivityType: " + act.getType() + ", Confidence: " + act.getConfidence() + "%\n";
                    }
                }

                // The most probable activity replaces the previous one, and detection is
                // rescheduled at the current report interval.
                detectedActivity = intent.getParcelableExtra("com.cyvenex.geo_quest.geofamily.trackeritself.EXTPRBBLCTVTIVYEA");
                sentFlags = sentFlags | 2;
                scheduleActivityUpdates(reportIntervalSec);
            } else if ("com.cyvenex.geo_quest.geofamily.trackeritself.action.JGPSPNGNVLDLOCNDGSN".equals(action)) {
                // Marks the next geofence transitions as unreliable; the EXIT and DWELL branches
                // clear it afterwards.
                gpsPingInvalid = true;
            } else if ("com.cyvenex.geo_quest.geofamily.trackeritself.action.GFNCTRNSTNRSLT".equals(action)) {
                int geofenceTransition = intent.getIntExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JXTGFNCTRNSTNOITVNTTNEA", 0);
                ArrayList<Integer> types = intent.getIntegerArrayListExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JXTGFNCZNTPDSSEA");
                Location loc = intent.getParcelableExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JXTGFNCLCTNOITNEA");

                // The transition fix gets the same elapsed-realtime based time as regular fixes.
                long currentLastMovingTimeStamp = resolveLocationTime(loc);
                if (loc.getTime() != currentLastMovingTimeStamp) {
                    loc.setTime(currentLastMovingTimeStamp);
                }

                // A fix failing validation keeps its time but takes the saved last position, so
                // the report still has a plausible place.
                if (!isValidLocation(loc)) {
                    LatLng savedLoc = PrefsHelper.getLastLocation(context);
                    if (savedLoc != null) {
                        loc.setLatitude(savedLoc.latitude);
                        loc.setLongitude(savedLoc.longitude);
                    }
                }

                List<Integer> ptNotificationList = new ArrayList<>();

                // Transitions without zone ids do nothing.
                if (types == null || types.size() <= 0) return;

                // Zone states: 0 inactive, 1 entered, 2 exit pending, 3 exited
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    // ENTER: a pending exit is cancelled and the zone counts as active again; an
                    // entered zone returns to 0; an inactive or exited zone becomes active, unless
                    // ping data is invalid.
                    int previousActiveZoneMask = activeZoneMask;
                    for (Integer num : types) {
                        int id = num;
                        if (zoneStates[id] != 0 && zoneStates[id] != 3) {
                            if (zoneStates[id] == 2) {
                                if (gpsPingInvalid) {
                                    continue;
                                }
                                zoneFlags[id] = true;
                                // Removes the delayed exit confirmation for this zone, so no exit
                                // report is sent.
                                messageHandler.removeMessages(id);
                                int mask = ZoneData.getZoneTypeIdMask(id);
                                pendingZoneMask = (~mask) & pendingZoneMask;
                                zoneStates[id] = 0;
                                activeZoneMask = mask | activeZoneMask;
                                continue;
                            }
                            zoneStates[id] = 0;
                        } else if (gpsPingInvalid) {
                            zoneStates[id] = 0;
                        } else {
                            int mask = ZoneData.getZoneTypeIdMask(id);
                            activeZoneMask = mask | activeZoneMask;
                        }
                    }

                    // With no active or pending zone GpsPingService stops; otherwise
                    // OverallJobIntentService is asked to act when the active set changed and the
                    // tracker is logged in.
                    if (activeZoneMask == 0 && pendingZoneMask == 0) {
                        if (AppUtils.isServiceRunning(context, GpsPingService.class)) {
                            Intent i = new Intent(context, GpsPingService.class);
                            stopService(i);
                            gpsPingInvalid = false;
                        }
                    } else if (trackerItem.trackerLoginStatus == 1 &&
                            !TextUtils.isEmpty(trackerItem.trackerUsername) &&
                            activeZoneMask != previousActiveZoneMask) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("JRGCRNDING", 0);
                        bundle.putString("JSVCNTFCTNTTNEG", statusText);
                        String smry;
                        if (lastSentMillis != 0L) {
                            smry = "\u2605" + getString(R.string.Location_Sent) + ". " + getString(R.string.Sent_Time) + ": " + AppUtils.formatDateShort(context, lastSentMillis);
                        } else {
                            smry = "";
                        }
                        bundle.putString("JSVCNTFCTNSMRTTYNEG", smry);
                        OverallJobIntentService.startAction(
                                context,
                                "com.cyvenex.geo_quest.geofamily.action.jbisctntrckrpngsrvcsgnlsndssttaj",
                                bundle);
                    }
                } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    // EXIT: zones not in state 1 or 0 only re-arm a pending exit; other zones arm
                    // a confirmation after zoneDwellMillis, and every listed zone leaves the
                    // active mask.
                    int previousPendingZoneMask = pendingZoneMask;
                    for (Integer num : types) {
                        int id = num;
                        if (zoneStates[id] != 0 && zoneStates[id] != 1) {
                            if (zoneStates[id] == 2) {
                                if (gpsPingInvalid) {
                                    zoneStates[id] = 0;
                                } else {
                                    // A repeated exit restarts the 60 s confirmation with the new
                                    // fix.
                                    zoneFlags[id] = false;
                                    zoneStates[id] = 2;
                                    int mask = ZoneData.getZoneTypeIdMask(id);
                                    pendingZoneMask = pendingZoneMask | mask;
                                    Message m = Message.obtain(messageHandler);
                                    m.what = id;
                                    m.obj = loc;
                                    messageHandler.sendMessageDelayed(m, zoneDwellMillis);
                                }
                            }
                        } else if (gpsPingInvalid) {
                            // With invalid ping data the exit is recorded as done at once, with no
                            // report.
                            zoneStates[id] = 3;
                        } else {
                            int mask = ZoneData.getZoneTypeIdMask(id);
                            // An exit from an active zone in state 0 arms a confirmation only if
                            // the zone was re-entered during an earlier pending exit.
                            if (zoneStates[id] == 0 && (activeZoneMask & mask) == mask) {
                                if (zoneFlags[id]) {
                                    zoneFlags[id] = false;
                                    zoneStates[id] = 2;
                                    pendingZoneMask = pendingZoneMask | mask;
                                    Message m = Message.obtain(messageHandler);
                                    m.what = id;
                                    m.obj = loc;
                                    messageHandler.sendMessageDelayed(m, zoneDwellMillis);
                                }
                            } else {
                                // An entered (state 1) or inactive zone arms the confirmation;
                                // handleMessage sends the exit report after 60 s unless an ENTER
                                // removes it.
                                zoneFlags[id] = false;
                                zoneStates[id] = 2;
                                pendingZoneMask = pendingZoneMask | mask;
                                Message m = Message.obtain(messageHandler);
                                m.what = id;
                                m.obj = loc;
                                messageHandler.sendMessageDelayed(m, zoneDwellMillis);
                            }
                        }
                        int mask = ZoneData.getZoneTypeIdMask(id);
                        activeZoneMask = (~mask) & activeZoneMask;
                    }

                    if (activeZoneMask == 0 && pendingZoneMask == 0) {
                        if (AppUtils.isServiceRunning(context, GpsPingService.class)) {
                            Intent i = new Intent(context, GpsPingService.class);
                            stopService(i);
                            gpsPingInvalid = false;
                        }
                    } else if (trackerItem.trackerLoginStatus == 1 &&
                            !TextUtils.isEmpty(trackerItem.trackerUsername) &&
                            pendingZoneMask != previousPendingZoneMask) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("JRGCRNDING", 0);
                        bundle.putString("JSVCNTFCTNTTNEG", statusText);
                        String smry;
                        if (lastSentMillis != 0L) {
                            smry = "\u2605" + getString(R.string.Location_Sent) + ". " + getString(R.string.Sent_Time) + ": " + AppUtils.formatDateShort(context, lastSentMillis);
                        } else {
                            smry = "";
                        }
                        bundle.putString("JSVCNTFCTNSMRTTYNEG", smry);
                        OverallJobIntentService.startAction(
                                context,
                                "com.cyvenex.geo_quest.geofamily.action.jbisctntrckrpngsrvcsgnlsndssttaj",
                                bundle);
                    }

                    // Ping invalidity covers one transition: it is cleared after each EXIT and
                    // each DWELL.
                    if (gpsPingInvalid && activeZoneMask == 0) {
                        gpsPingInvalid = false;
                    }

                    if (gpsPingInvalid) {
                        gpsPingInvalid = false;
                    }
                } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                    // DWELL: zones in state 1 or 2 go back to 0, inactive or exited zones become
                    // entered (1), and with valid ping data they are queued for a dwell report.
                    for (Integer num : types) {
                        int id = num;
                        if (zoneStates[id] != 0 && zoneStates[id] != 3) {
                            if (zoneStates[id] == 2) {
                                if (gpsPingInvalid) {
                                    zoneStates[id] = 0;
                                } else {
                                    zoneStates[id] = 0;
                                }
                            } else {
                                zoneStates[id] = 0;
                            }
                        } else if (gpsPingInvalid) {
                            zoneStates[id] = 1;
                        } else {
                            zoneStates[id] = 1;
                            ptNotificationList.add(id);
                            zoneFlags[id] = false;
                        }

                        // Dwelling removes the zone from the active mask, so only pending exits
                        // keep GpsPingService running.
                        int mask = ZoneData.getZoneTypeIdMask(id);
                        activeZoneMask = (~mask) & activeZoneMask;
                    }

                    if (activeZoneMask == 0 && pendingZoneMask == 0 && AppUtils.isServiceRunning(context, GpsPingService.class)) {
                        Intent i = new Intent(context, GpsPingService.class);
                        stopService(i);
                        gpsPingInvalid = false;
                    }

                    if (gpsPingInvalid && activeZoneMask == 0) {
                        gpsPingInvalid = false;
                    }

                    if (gpsPingInvalid) {
                        gpsPingInvalid = false;
                    }
                }

                // Queued zone ids are joined as "1,4" style cause extra for a single report.
                if (ptNotificationList.size() > 0) {
                    String causeExtra = TextUtils.join(",", ptNotificationList);
                    MyApplication app = (MyApplication) getApplicationContext();

                    if (!TextUtils.isEmpty(app.getUsername()) && !TextUtils.isEmpty(app.getUserObjectId()) &&
                            (trackerItem != null) &&
                            !TextUtils.isEmpty(trackerItem.trackerUsername)) {
                        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                            // Dwell reports use cause 1 with the accumulated stationary time,
                            // which is then reset.
                            sendGeocodeRequest(context, loc, 1, causeExtra, accumulatedMillis);
                        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                            sendGeocodeRequest(context, loc, 2, causeExtra, accumulatedMillis);
                        }

                        accumulatedMillis = 0L;
                        lastMoveMillis = System.currentTimeMillis();
                    }
                }
            }
        }
    }


    /**
     * Counts screen off/on toggles as power-key presses and shows or cancels notification 78 on
     * power-save-mode broadcasts.
     */
    public class ScreenPowerReceiver extends BroadcastReceiver {
        private String tag = getClass().getSimpleName();

        /**
         * Tracks the last screen broadcast; the press counting does not read it.
         */
        private boolean screenOn = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (action == null) return;

            // Both screen off and screen on count as a press.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOn = false;
                handlePowerKeyPress(context);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenOn = true;
                handlePowerKeyPress(context);
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                /*
                 * User unlocked the device
                 */
            } else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
                // Power-save on shows notification 78, and off cancels it.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    if (pm.isPowerSaveMode()) {
                        AppUtils.showTrackerNotification(
                                context,
                                context.getString(R.string.Important_Notice),
                                context.getString(R.string.SENTENCE_If_BPower_saveB_mode_is_activatedC_the_app_is_not_able_to_connect_to_the_server_properly),
                                ""
                                , 78,
                                null);
                    } else {
                        AppUtils.cancelTrackerNotification(context, 78, (TrackerItem) null);
                    }
                }
            } else {
                if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
                }
            }
        }

        // Each screen on/off toggle counts as a power key press when presses come within 1.7 seconds
        private void handlePowerKeyPress(Context context) {
            // The default is entry 1 of the value list; only a stored value of 0 enables counting.
            String[] values = getResources().getStringArray(R.array.entryValueEnumsSosReqFuncByPowerKeyListPref);
            String setting = PrefsHelper.getString2(context, getString(R.string.TOP_PREF_KEY_TRACKER_SOS_BY_POWER_KEY), values[1]);
            if (!TextUtils.isEmpty(setting)) {
                TextUtils.isDigitsOnly(setting);
            }

            // Counting runs only in modes 1, 2 and 4.
            if (Integer.parseInt(setting) == 0 && (serviceMode == 1 || serviceMode == 2 || serviceMode == 4)) {
                TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                // Presses during a call (any state other than idle) reset the count.
                boolean notOnCall = !(tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE);

                // The first press (no window open) or one within 1700 ms of the last continues the
                // sequence; for example, toggles at 0, 0.8, 1.5, 2.1 and 2.9 s give 5 presses.
                boolean withinWindow = lastPowerPressMillis == 0L || System.currentTimeMillis() - lastPowerPressMillis < 1700L;
                if (withinWindow && notOnCall) {
                    // Without a pending task this press starts a new sequence at 1.
                    if (powerKeyTask == null) {
                        powerPressCount = 1;
                    } else {
                        powerPressCount = powerPressCount + 1;
                    }

                    // Each press restarts the 1.7 s window; message 100003 evaluates the count
                    // when it ends.
                    startPowerKeyTimer();
                } else {
                    // A slow or in-call press discards the sequence.
                    powerPressCount = 0;
                    cancelPowerKeyTimer();
                }
            }
        }
    }

    /**
     * Causes 0, 1, 2 and 7 are allowed only inside the tracker's privacy-permitted weekday and
     * time range; causes 3 to 6 always; any other cause never.
     */
    private boolean isReportAllowed(int cause, String trackerItemObjectId) {
        boolean flag = false;
        switch (cause) {
            case 0:
            case 1:
            case 2:
            case 7:
                if (trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                    flag = true;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                flag = true;
                break;
        }
        return flag;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
