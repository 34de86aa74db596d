package com.cyvenex.geo_quest.geofamily.tracking;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.c_2;
import androidx.loader.app.LoaderManager;

import b.b_2;

import app.util.AppUtils;

import com.cyvenex.geo_quest.geofamily.DatePickerDialogFragment;
import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Map fragment that also receives callbacks from its map, views, loader and the dialogs it opens.
 * Each dialog reports back through one of the listener interfaces below.
 */
public class TrackingMapFragment extends SupportMapFragment implements e_2,
        c_2,
        com.google.android.gms.maps.c_2.g_2,
        com.google.android.gms.maps.c_2.h_2,
        com.google.android.gms.maps.c_2.k_2,
        AdapterView.OnItemSelectedListener,
        View.OnTouchListener, View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        com.google.android.gms.maps.c_2.i_2,
        com.google.android.gms.maps.c_2.d_2,
        DateTimeRangeSelectionDialogFragment.OnDateTimeRangeSelectionListener,
        SeekBar.OnSeekBarChangeListener,
        IntervalDurationSetupDialogFragment.OnIntervalDurationListener,
        RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener,
        LocationSmsDialogFragment.OnLocationSmsListener,
        DatePickerDialog.OnDateSetListener,
        SosReceivedDialogFragment.OnSosReceivedListener,
        DocumentDialogFragment.OnDocumentDialogFragListener {

    /**
     * getClass gives the runtime class, so a subclass logs under its own simple name.
     */
    private final String tag = getClass().getSimpleName();

    // ==================== Dialog / Fragment handles ====================
    private androidx.fragment.app.c_2 activityPermissionDialog     = null;
    private androidx.fragment.app.c_2 childFragment                = null;
    private androidx.fragment.app.c_2 locationPermissionDialog     = null;
    private androidx.fragment.app.c_2 crossLocationPermissionDialog = null;
    private androidx.fragment.app.c_2 cancellationDialog            = null;
    private androidx.fragment.app.c_2 serviceExpiredDialog          = null;
    private DocumentDialogFragment     currentLocationDialog        = null;
    private LocationSmsDialogFragment  smsDialog                    = null;
    private SosReceivedDialogFragment  sosDialog                    = null;

    // ==================== Tracker / map state ====================
    private TrackerItem        trackerItem             = null;
    private FloatingActionButton fab                   = null;
    private Snackbar             pairingSnackbar        = null;
    private Snackbar             errorSnackbar          = null;
    private int                  selectedIndex          = -1;
    private androidx.appcompat.app.a_2 actionBar;
    private int                  mapType                = 0;
    /**
     * These list references never change. Any reset has to clear the contents in place rather than
     * assign a new list.
     */
    private final ArrayList<WayPoint> wayPoints         = new ArrayList<>();
    private final ArrayList<WayPoint> historyWayPoints  = new ArrayList<>();
    ArrayList<WayPoint> wayPoints2 = new ArrayList<>();
    ArrayList<WayPoint> pendingPoints = new ArrayList<>();

    /**
     * A java.util.Timer starts its own background thread when constructed, one per fragment
     * instance. Its tasks run off the main thread, so views must not be touched from them
     * directly.
     */
    private final Timer     timer      = new Timer();
    private TimerTask       timerTask  = null;

    // ==================== Runtime flags ====================
    private boolean dataLoaded       = false;
    private boolean isRefreshing     = false;
    private boolean isFollowing      = false;
    private long    lastUpdateTime2  = 0;
    private long    selectedTimeStamp = 0;
    private boolean isPending         = false;
    private int     viewMode;
    private TrackingHandler handler;
    private boolean initialStateLoaded = false;
    private long startTime;
    private long endTime;
    private int playbackStep  = 0;
    private int playbackDelay = 0;
    private int playbackIndex = 0;
    private int playState     = 0;
    private int routeIndex    = 0;
    private int   counter;
    private boolean isLocked             = false;
    private boolean cameraFollowing       = false;
    private float lastBearing            = 0f;
    private int   pendingCount           = 0;
    private int   currentIndex           = 0;
    private Snackbar statusSnackbar      = null;
    private long lastUpdateTime = 0;

    // ==================== Google Map layers ====================
    private com.google.android.gms.maps.model.e_2 routePolyline;
    private List<com.google.android.gms.maps.model.e_2>   polylines;
    private List<com.google.android.gms.maps.model.d_2>   markers;
    private List<com.google.android.gms.maps.model.c_2>  circles;
    private com.google.android.gms.maps.model.d_2         currentPolyline;
    private List<com.google.android.gms.maps.model.d_2>   historyMarkers;
    private List<com.google.android.gms.maps.model.d_2>   liveMarkers;

    // ==================== Timer interval ====================
    private IntervalDurationSetupDialogFragment intervalDurationDialog;
    private float accuracyThreshold;

    // ==================== Date/time range ====================
    private DateTimeRangeSelectionDialogFragment dateTimeRangeDialog;
    private DatePickerDialogFragment             datePickerDialog;

    // ==================== GPS hardware ====================
    private Location                                        lastLocation;
    private LatLng                                          lastLatLng;
    private LatLng                                          lastLatLng2;
    private com.google.android.gms.location.e_2         locationClient;
    private LocationRequest                                  locationRequest;
    private BroadcastReceiver                                broadcastReceiver;

    // ==================== Map / camera ====================
    private com.google.android.gms.maps.c_2               googleMap;

    // ==================== Animation ====================
    private ValueAnimator animator;

    // ==================== Bottom control panel ====================
    private LinearLayout  controlsLayout;

    // ==================== Views: common top bar ====================
    private ImageView statusIcon;
    private TextView  statusText;
    private TextView  statusText2;
    private TextView  statusText3;
    public  View      infoPanel;
    private View      idleTopPanel;
    private View      activePanel;
    private TextView  infoText;
    private TextView  infoSubText;
    private TextView  gpsAccuracyValue;
    private TextView  gpsAccuracyLabel;
    private Spinner   intervalSpinner;
    private ProgressBar progressBar;
    private android.widget.SeekBar progressSeekBar;
    private ImageButton mapTypeButton;
    private ViewGroup controlsContainer;
    private ImageButton actionButton;
    private ImageButton secondaryButton;
    private TextView    distanceText;
    private ImageButton calendarButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton directionsButton;
    private ImageButton replayMarkerButton;
    private android.widget.SeekBar speedSeekBar;
    private ImageButton messageButton;
    private ImageButton callButton;
    private View        callLayout;
    private ImageButton centerButton;

    // ==================== SMS send button ====================
    private ImageButton btnSendSms;

    // ==================== MapScaleView ====================
    private MapScaleView mapScaleView;

    // ==================== Info panel ====================
    private CardView infoCard;
    private TextView bottomInfoText;
    private Menu     optionsMenu;

    // ==================== Notes dialog handle ====================
    private DocumentDialogFragment notesDialog;

    // ==================== Background handler (weak-ref to avoid leak) ====================

    /**
     * Inner handler that does NOT hold a strong reference to the outer
     * fragment, preventing a leak when the handler outlives the fragment.
     */
    private static class TrackingHandler extends Handler {
        private final WeakReference<TrackingMapFragment> fragmentRef;

        /**
         * Messages run on the thread of the given looper, not necessarily the one that built the
         * handler.
         */
        public TrackingHandler(Looper looper, TrackingMapFragment fragment) {
            super(looper);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TrackingMapFragment fragment = fragmentRef.get();
            // Once the fragment has been collected, pending playback messages are dropped without
            // effect.
            if (fragment != null) {
                fragment.onPlaybackTick(msg);
            }
        }
    }

    // ==================== Duration updater ====================
    private final Runnable durationUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable may still be queued after the fragment detaches. The null check stops
            // it touching views then.
            FragmentActivity activity = getActivity();
            if (activity == null) return;

            // Modes 0 and 1 hide the text and mode 2 shows it. Any other value leaves the text and
            // its visibility as they were.
            if (viewMode == 0 || viewMode == 1) {
                bottomInfoText.setText("");
                bottomInfoText.setVisibility(View.GONE);
            } else if (viewMode == 2) {
                // The end shown is five minutes (300000 ms) after startTime. A start of 10:00
                // gives an end of 10:05.
                String duration = AppUtils.formatDateLong(
                        J0(), startTime + TimeUnit.MINUTES.toMillis(5));
                bottomInfoText.setText(duration);
                bottomInfoText.setVisibility(View.VISIBLE);
            }
        }
    };

    // ==================== Hide message runnable ====================
    private final Runnable hideMessageRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted with a delay, this can run after detach. The null check stops it touching
            // views then.
            FragmentActivity activity = getActivity();
            if (activity == null) return;

            statusText3.setText("");
            statusText3.setVisibility(View.GONE);
            initialStateLoaded = false;
        }
    };

    // Forwards the latest fused location fix
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            super.onLocationResult(result);
            Location location = result.getLastLocation();
            // getLastLocation is the newest fix in the batch. A batch without fixes gives null and
            // is skipped.
            if (location != null) {
                handleLocation(location);
            }
        }
    };

    /**
     * Fragment tags for the permission dialogs. findFragmentByTag with these keeps at most one of
     * each on screen.
     */
    private static final String LCPRMSSNDLGTNMGA              = "lcprmssndlgtnmga";
    private static final String JXTSTGPRMSSNDLGTNMGA     = "jxtstgprmssndlgtnmga";
    private static final String JWRTXTSTGPRMSSNDLGTNMGA   = "jwrtxtstgprmssndlgtnmga";



    /**
     * registerForActivityResult must run before the fragment reaches CREATED. A field initializer
     * meets that rule; registering later, for example in a click handler, throws.
     */
    private final ActivityResultLauncher<String[]> storagePermissionLauncher =
            registerForActivityResult(
                    new b_2(),
                    new ActivityResultCallback<Map<String, Boolean>>() {
                        @Override
                        public void onActivityResult(Map<String, Boolean> result) {
                            // The result can be delivered while the fragment is detached. Without
                            // an activity there is no FragmentManager for the dialogs, so the
                            // result is dropped.
                            FragmentActivity activity = getActivity();
                            if (activity == null) {
                                return;
                            }

                            Boolean locationPermissionResult = null;
                            FragmentManager fm = activity.getSupportFragmentManager();
                            String deniedPermission = "";


                            // Map.getOrDefault exists on Android only from API 24, so older
                            // releases walk the entries. A granted location entry breaks out at
                            // once, so the grant wins in any order. A denied entry only records
                            // its key and keeps looking, so deniedPermission holds the last
                            // location key denied before any grant.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                // API 23 and below
                                for (Map.Entry<String, Boolean> item: result.entrySet()) {
                                    String key = item.getKey();
                                    Boolean value = item.getValue();
                                    if (key.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                                            || key.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                        if (value) {
                                            locationPermissionResult = true;
                                            break;
                                        }else {
                                            locationPermissionResult = false;
                                            deniedPermission = key;
                                        }
                                    }
                                }

                            } else {
                                // API 24 and above
                                Boolean resultFL = result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
                                Boolean resultCL = result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false);

                                // Either permission is enough; coarse alone gives a true result.
                                if ((resultFL != null && resultFL) || (resultCL != null && resultCL)) {
                                    locationPermissionResult = true;
                                } else if (resultFL != null || resultCL != null) {
                                    // Fine is checked before coarse, so when both were denied the
                                    // rationale check uses ACCESS_FINE_LOCATION.
                                    if (result.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                        locationPermissionResult = false;
                                        deniedPermission = Manifest.permission.ACCESS_FINE_LOCATION;
                                    } else if (result.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                        locationPermissionResult = false;
                                        deniedPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
                                    } else {
                                        locationPermissionResult = false;
                                    }
                                }
                            }

                            // Null means the loop above saw no location key at all, which only the
                            // pre-API-24 path can produce. Location handling is then skipped
                            // entirely.
                            if (locationPermissionResult != null) {
                                if (locationPermissionResult) {
                                    // The permission can be withdrawn again before these calls
                                    // run. A SecurityException is printed instead of escaping the
                                    // result callback.
                                    try {
                                        // The map may not be ready yet. Location tracking and the
                                        // settings check still run without it.
                                        if (googleMap != null) {
                                            googleMap.l(true);
                                            googleMap.u(TrackingMapFragment.this);
                                        }
                                        startLocationTracking();
                                        checkLocationSettings();

                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    // 위치 권한 미허용
                                    if (shouldShowRequestPermissionRationale(deniedPermission)) {
                                        // The tag lookup keeps a second copy of the dialog from
                                        // stacking on one the FragmentManager already holds, for
                                        // example one restored after rotation. The rationale and
                                        // don't-ask-again branches show the same settings dialog.
                                        if (fm.findFragmentByTag(LCPRMSSNDLGTNMGA) == null) {
                                            locationPermissionDialog
                                                    = showRotateDialog(LCPRMSSNDLGTNMGA,
                                                    2,
                                                    R.string.Permission_Denied,
                                                    R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission,
                                                    R.string.Button_OPEN_SETTINGS,
                                                    R.string.Button_CANCEL);
                                        }
                                    } else {
                                        // 단말장치 설정 화면열기 (don't ask again)
                                        if (fm.findFragmentByTag(LCPRMSSNDLGTNMGA) == null) {
                                            locationPermissionDialog
                                                    = showRotateDialog(LCPRMSSNDLGTNMGA,
                                                    2,
                                                    R.string.Permission_Denied,
                                                    R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission,
                                                    R.string.Button_OPEN_SETTINGS,
                                                    R.string.Button_CANCEL);
                                        }
                                    }
                                }
                            }

                            // Storage results are handled in a second pass, independent of the
                            // location outcome. One callback can therefore show both a location
                            // dialog and a storage dialog.
                            for (Map.Entry<String, Boolean> item: result.entrySet()) {

                                String key = item.getKey();

                                // The Boolean is unboxed, so every value in the result map must be
                                // non-null.
                                if (item.getValue()){
                                    // 퍼미션 허용됨
                                    switch (key) {
                                        // Granted storage permissions need no action here; these
                                        // cases only absorb them.
                                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                                        case Manifest.permission.WRITE_EXTERNAL_STORAGE: {
                                            break;
                                        }
                                    }

                                } else {
                                    // 퍼미션 미허용
                                    switch (key) {
                                        // A denied READ_EXTERNAL_STORAGE always gets the settings
                                        // dialog (request 4), with or without a rationale.
                                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                                            if (fm.findFragmentByTag(JXTSTGPRMSSNDLGTNMGA) == null) {
                                                activityPermissionDialog
                                                        = showRotateDialog(JXTSTGPRMSSNDLGTNMGA,
                                                        4,
                                                        R.string.Permission_Denied,
                                                        R.string.SENTENCE_Without_this_permission_you_are_unable_to_use_Export_Location_File_action_menusD,
                                                        R.string.Button_OPEN_SETTINGS,
                                                        R.string.Button_CANCEL);
                                            }

                                            break;

                                        // Both branches for WRITE_EXTERNAL_STORAGE show the same
                                        // OK-only dialog (request 6). The handle goes into
                                        // childFragment, not activityPermissionDialog.
                                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                            if (shouldShowRequestPermissionRationale(key)) {
                                                if (fm.findFragmentByTag(JWRTXTSTGPRMSSNDLGTNMGA) == null) {
                                                    childFragment
                                                            = showRotateDialog(JWRTXTSTGPRMSSNDLGTNMGA,
                                                            6,
                                                            R.string.Permission_Denied,
                                                            R.string.SENTENCE_Without_this_permission_you_are_unable_to_use_Export_Location_File_action_menusD,
                                                            R.string.Button_OK,
                                                            0);
                                                }
                                            }else {

                                                if (fm.findFragmentByTag(JWRTXTSTGPRMSSNDLGTNMGA) == null) {
                                                    childFragment
                                                            = showRotateDialog(JWRTXTSTGPRMSSNDLGTNMGA,
                                                            6,
                                                            R.string.Permission_Denied,
                                                            R.string.SENTENCE_Without_this_permission_you_are_unable_to_use_Export_Location_File_action_menusD,
                                                            R.string.Button_OK,
                                                            0);
                                                }
                                            }

                                            break;
                                    }
                                }
                            }
                        }
                    });


    /**
     * Same parsing as the storage launcher, but only location keys matter here. Storage entries in
     * the result are ignored.
     */
    private final ActivityResultLauncher<String[]> locationPermissionLauncher
            = registerForActivityResult(
                    new b_2(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {

                    // The result can be delivered while the fragment is detached. Without an
                    // activity there is no FragmentManager for the dialogs, so the result is
                    // dropped.
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    Boolean locationPermissionResult = null;
                    FragmentManager fm = activity.getSupportFragmentManager();
                    String deniedPermission = "";

                    // Map.getOrDefault exists on Android only from API 24, so older releases walk
                    // the entries. The first granted location entry breaks out and wins in any
                    // order. A denied entry only records its key and keeps scanning.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        // API 23 and below
                        for (Map.Entry<String, Boolean> item: result.entrySet()) {
                            String key = item.getKey();
                            Boolean value = item.getValue();
                            if (key.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                                    || key.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                if (value) {
                                    locationPermissionResult = true;
                                    break;
                                } else {
                                    locationPermissionResult = false;
                                    deniedPermission = key;

                                }
                            }
                        }

                    } else {
                        // API 24 and above
                        Boolean resultFL = result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
                        Boolean resultCL = result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false);

                        // Either permission is enough; coarse alone gives a true result.
                        if ((resultFL != null && resultFL) || (resultCL != null && resultCL)) {
                            locationPermissionResult = true;
                        } else if (resultFL != null || resultCL != null) {
                            // Fine is checked before coarse, so when both were denied the
                            // rationale check uses ACCESS_FINE_LOCATION.
                            if (result.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                locationPermissionResult = false;
                                deniedPermission = Manifest.permission.ACCESS_FINE_LOCATION;
                            } else if (result.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                locationPermissionResult = false;
                                deniedPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
                            } else {
                                locationPermissionResult = false;
                            }
                        }
                    }

                    if (locationPermissionResult != null) {
                        if (locationPermissionResult) {
                            z();
                        } else {
                            // 위치 권한 미허용

                            if (shouldShowRequestPermissionRationale(deniedPermission)) {
                                // The tag lookup keeps a second copy of the dialog from stacking
                                // on one already held by the FragmentManager. The rationale and
                                // don't-ask-again branches show the same settings dialog.
                                if (fm.findFragmentByTag(LCPRMSSNDLGTNMGA) == null) {
                                    locationPermissionDialog
                                            = showRotateDialog(LCPRMSSNDLGTNMGA,
                                            2,
                                            R.string.Permission_Denied,
                                            R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission,
                                            R.string.Button_OPEN_SETTINGS,
                                            R.string.Button_CANCEL);
                                }
                            } else {
                                // 단말장치 설정 화면열기 (don't ask again)
                                if (fm.findFragmentByTag(LCPRMSSNDLGTNMGA) == null) {
                                    locationPermissionDialog
                                            = showRotateDialog(LCPRMSSNDLGTNMGA,
                                            2,
                                            R.string.Permission_Denied,
                                            R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission,
                                            R.string.Button_OPEN_SETTINGS,
                                            R.string.Button_CANCEL);
                                }
                            }
                        }
                    }
                }
            });
}
