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
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.loader.app.LoaderManager;

import androidx.activity.result.contract.ActivityResultContracts;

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
import com.google.android.gms.maps.OnMapReadyCallback;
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
import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;
import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import java.util.Calendar;
import res.ThemeColors;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import com.google.android.gms.maps.GoogleMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import app.util.CustomToast;
import app.util.FileUtils;
import android.util.Xml;
import app.settings.PrefsHelper;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.util.Locale;
import org.xmlpull.v1.XmlSerializer;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import java.util.concurrent.atomic.AtomicBoolean;
import android.provider.MediaStore;
import com.cyvenex.geo_quest.geofamily.database.WaypointContentUri;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import java.util.Objects;
import android.animation.Animator;
import android.graphics.BitmapFactory;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.trackeritself.PickupInfoWindowAdapter;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.Parse;
import android.widget.ArrayAdapter;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.CircularZone;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cyvenex.geo_quest.geofamily.parsepush.worker.TrackersCheckWorker;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import org.greenrobot.eventbus.EventBus;
import android.view.MenuItem;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import android.content.IntentFilter;
import java.util.Iterator;
import android.widget.DatePicker;
import com.cyvenex.geo_quest.geofamily.geofence.ZoneInfoWindowAdapter;
import http.HttpRequestBuilder;
import events.PushEvent;
import org.json.JSONException;
import org.json.JSONObject;
import com.cyvenex.geo_quest.geofamily.TopLevelOverallReceiver;
import events.SystemEvent;
import android.content.res.Resources;
import android.view.MotionEvent;
import androidx.fragment.app.Fragment;
import android.content.ContentResolver;
import android.provider.Settings;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import events.VolleyResultErrorEvent;
import events.VolleyResultOkEvent;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Map fragment that also receives callbacks from its map, views, loader and the dialogs it opens.
 * Each dialog reports back through one of the listener interfaces below.
 */
public class TrackingMapFragment extends SupportMapFragment implements OnMapReadyCallback,
        DefaultLifecycleObserver,
        com.google.android.gms.maps.GoogleMap.OnMapClickListener,
        com.google.android.gms.maps.GoogleMap.OnMapLongClickListener,
        com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener,
        AdapterView.OnItemSelectedListener,
        View.OnTouchListener, View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        com.google.android.gms.maps.GoogleMap.OnMarkerClickListener,
        com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener,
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
    private androidx.fragment.app.DialogFragment activityPermissionDialog     = null;
    private androidx.fragment.app.DialogFragment childFragment                = null;
    private androidx.fragment.app.DialogFragment locationPermissionDialog     = null;
    private androidx.fragment.app.DialogFragment crossLocationPermissionDialog = null;
    private androidx.fragment.app.DialogFragment cancellationDialog            = null;
    private androidx.fragment.app.DialogFragment serviceExpiredDialog          = null;
    private DocumentDialogFragment     currentLocationDialog        = null;
    private LocationSmsDialogFragment  smsDialog                    = null;
    private SosReceivedDialogFragment  sosDialog                    = null;

    // ==================== Tracker / map state ====================
    private TrackerItem        trackerItem             = null;
    private FloatingActionButton fab                   = null;
    private Snackbar             pairingSnackbar        = null;
    private Snackbar             errorSnackbar          = null;
    private int                  selectedIndex          = -1;
    private androidx.appcompat.app.ActionBar actionBar;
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
    private long liveViewStartTime;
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
    private com.google.android.gms.maps.model.Polyline routePolyline;
    private List<com.google.android.gms.maps.model.Polyline>   polylines;
    private List<com.google.android.gms.maps.model.Marker>   markers;
    private List<com.google.android.gms.maps.model.Circle>  circles;
    private com.google.android.gms.maps.model.Marker         currentPolyline;
    private List<com.google.android.gms.maps.model.Marker>   historyMarkers;
    private List<com.google.android.gms.maps.model.Marker>   liveMarkers;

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
    private com.google.android.gms.location.FusedLocationProviderClient         locationClient;
    private LocationRequest                                  locationRequest;
    private BroadcastReceiver                                broadcastReceiver;

    // ==================== Map / camera ====================
    private com.google.android.gms.maps.GoogleMap               googleMap;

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
    private TextView  infoSubText;
    private TextView  gpsAccuracyValue;
    private TextView  gpsAccuracyLabel;
    private Spinner   intervalSpinner;
    private ImageButton mapTypeButton;
    private ViewGroup controlContainer;
    private ImageButton actionButton;
    private ImageButton secondaryButton;
    private ImageButton calendarButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton directionsButton;
    private ImageButton replayMarkerButton;
    private ImageButton messageButton;
    private ImageButton callButton;
    private View        callLayout;
    private ImageButton centerButton;

    // ==================== SMS send button ====================
    private ImageButton btnSendSms;

    // ==================== MapScaleView ====================
    private MapScaleView mapScaleView;

    // ==================== Info panel ====================
    private CardView cardView;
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
            if (viewMode == LIVE_MODE || viewMode == MODE_HISTORY) {
                statusText.setText("");
                statusText.setVisibility(View.GONE);
            } else if (viewMode == 2) {
                // The end shown is five minutes (300000 ms) after startTime. A start of 10:00
                // gives an end of 10:05.
                String duration = AppUtils.formatDateLong(
                        getContext(), liveViewStartTime + TimeUnit.MINUTES.toMillis(5));
                statusText.setText(duration);
                statusText.setVisibility(View.VISIBLE);
            }
        }
    };

    // ==================== Hide status runnable ====================
    private final Runnable hideStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null) return;
            statusText.setText("");
            statusText.setVisibility(View.GONE);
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
                    new ActivityResultContracts.RequestMultiplePermissions(),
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
                                            googleMap.setMyLocationEnabled(true);
                                            googleMap.setOnMyLocationButtonClickListener(TrackingMapFragment.this);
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
                    new ActivityResultContracts.RequestMultiplePermissions(),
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
                            onMyLocationButtonClick();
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

    private TextView infoText, speedValueText, distanceText;
    private TextView bearingText;
    private ImageButton replayButton, streetViewExpandButton, streetViewCollapseButton;
    private SeekBar progressBar, speedSeekBar;
    private ProgressBar progressBar2;
    private int playerSetting = 0;
    /**
     * Month is zero-based, as Calendar.MONTH expects, since it is passed there unchanged.
     */
    private int pickedMonth = 0;
    private int pickedDay = 0;
    private int pickedYear = 0;

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created,
     * which registerForActivityResult requires. The result map is keyed by permission name.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    if (getActivity() == null)
                        return;
                    Boolean permissionGrantedObj = null;

                    //variables for a rationale if permission was denied
                    String permissionDenied = "";

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Boolean fineLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
                        Boolean coarseLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION,false);

                        // Either fine or coarse location is enough to count as granted.
                        if ((fineLocationGranted != null && fineLocationGranted) ||
                                (coarseLocationGranted != null && coarseLocationGranted)) {
                            // Either permission was granted.
                            permissionGrantedObj = true;
                        } else if (fineLocationGranted == null && coarseLocationGranted == null) {
                            // No location access granted.
                        } else {
                            permissionGrantedObj = false;
                            // Fine location is preferred as the name passed to
                            // shouldShowRequestPermissionRationale when both were requested and
                            // denied.
                            if (result.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                permissionDenied = Manifest.permission.ACCESS_FINE_LOCATION;
                            } else if (result.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                permissionDenied = Manifest.permission.ACCESS_COARSE_LOCATION;
                            }

                        }
                    } else {

                        // Below API 24 Map.getOrDefault is unavailable, so the entries are
                        // scanned. The first granted location entry wins and stops the loop. A
                        // denied one records its name and keeps looking, so a later granted entry
                        // still overrides it.
                        for (Map.Entry<String, Boolean> permissionStatusEntry : result.entrySet()) {
                            String permissionName = permissionStatusEntry.getKey();
                            Boolean permissionGranted = permissionStatusEntry.getValue();
                            if (permissionName.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                                    permissionName.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                if (permissionGranted) {
                                    permissionGrantedObj = true;
                                    break;
                                } else {
                                    permissionDenied = permissionName;
                                    permissionGrantedObj = false;
                                }
                            }
                        }
                    }

                    // Null means the result held no location entry, for example an empty map, and
                    // then nothing is changed or shown.
                    if (permissionGrantedObj != null) {
                        if (permissionGrantedObj) {
                            // setMyLocationEnabled throws SecurityException when no location
                            // permission is held. The map may also not be ready yet, in which case
                            // enabling is skipped.
                            try {
                                if (TrackingMapFragment.this.googleMap != null) {
                                    TrackingMapFragment.this.googleMap.setMyLocationEnabled(true);
                                    TrackingMapFragment.this.googleMap.setOnMyLocationButtonClickListener(TrackingMapFragment.this);
                                }
                            } catch (SecurityException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            if (shouldShowRequestPermissionRationale(permissionDenied)){
                                //show rationale
                                if (fragmentManager.findFragmentByTag(LCPRMSSNDLGTNMGA) == null) {
                                    locationPermissionDialog = showRotateDialog(LCPRMSSNDLGTNMGA, 2,
                                            R.string.Permission_Denied, R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission,
                                            R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                                }
                            } else {
                                if (fragmentManager.findFragmentByTag(LCPRMSSNDLGTNMGA) == null) {
                                    locationPermissionDialog = showRotateDialog(LCPRMSSNDLGTNMGA, 2,
                                            R.string.Permission_Denied, R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission,
                                            R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                                }
                            }
                        }
                    }
                }
            }
    );

    private int numOfWPs = 0;

	// Set to resume polling after the next playback tick
	private boolean speedChanged = false;

    private int queryServerCount = 0;
    private long timeElapsed = 0L;


    /**
     * Loader ids. Both are passed on every mode change.
     */
    private static final int LOADER_ID_LIVE_MODE = 100;
    private static final int LOADER_ID_HISTORY_MODE = 101;
    /**
     * Values accepted by onViewRangeSelected.
     */
    public static final int LIVE_MODE = 0;
    public static final int MODE_HISTORY = 1;
    /**
     * playState value meaning no playback is running.
     */
    private static final int STATE_NONE = 0;
    private static final int REQ_CODE_GPS = 6;

    /**
     * At or below this zoom, the next camera stop after a followed one snaps back to 16.3.
     */
    private static final float ZOOM_LIMIT_FOR_CAR_MODE = (float) 15.3;
    /**
     * 0 means unset.
     */
    private float lastZoom = 0f;
    /**
     * Upper zoom bound. Stops above it are pulled back or recentred.
     */
    private static final float ZOOM_LIMIT_NEAR_PREFERRED = (float) 18.5;

    /**
     * Camera animation durations, in milliseconds.
     */
    private static final int ANIMATION_CAMERA_MILLISECOND = 2000;
    private static final long ANIMATION_LONGCAMERA_MILLISECOND = 2500;
    private TextView secondaryInfoText;
    private LatLng focusedLatLng;
    private boolean isPlaybackStarted = false;
	private LinearLayout bottomLayout;
	private boolean forceRefresh = false;
	// bit flags that decide how the camera moves once both loaders have finished
	private int cameraUpdateFlags = 0;
	private long lastClickTime = 0L;
    private boolean flagP1 = false;
	private boolean isUpdating = false;
    ArrayList<WayPoint> newWayPoints = new ArrayList<>();
    private boolean mapLoaded = false;
    private boolean cameraIdle = false;
    private long lastLoadedTime = 0L;
    private boolean requestPending = false;
    private int loadCount = 0;
    private int datePickerYear = 0;

    /**
     * Exports the current and history way points as a GPX file and offers it through a share
     * chooser. Storage failures end with a toast or silently; no partial share is started.
     */
    private void exportGpx() {
        if (getContext() == null)
            return;


        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            CustomToast.showLong(getContext().getApplicationContext(),
                    getString(R.string.No_external_storage_is_availableD));
            return;
        }

        String filename;
        // From Android 10 scoped storage applies, so the file is written through the Uri from
        // insertMediaFile instead of a path under the external storage root. A null Uri is
        // reported the same way as unmounted storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            filename = buildExportFileName(3);

            Uri filUri = insertMediaFile(filename);
            if (filUri == null) {
                CustomToast.showLong(getContext().getApplicationContext(),
                        getString(R.string.No_external_storage_is_availableD));
                return;
            }


            exportAndShare(getContext(), filUri, 3);
        } else {
            File path = new File(Environment.getExternalStorageDirectory(), getString(R.string.GeoFamily));
            // && binds tighter than ||. The folder is ready if it already exists as a directory or
            // mkdirs creates it. If a plain file has that name, mkdirs fails and the export
            // silently does nothing.
            boolean pathReady = path.exists() && path.isDirectory() || path.mkdirs();
            filename = buildExportFileName(3);
            if (pathReady && !TextUtils.isEmpty(filename)) {
                // save to file
                File file = new File(path, filename);
                FileOutputStream os = null;

                try {
                    os = new FileOutputStream(file);
                    // Live and history way points both go into the one file.
                    buildGpx(os, wayPoints, historyWayPoints);

                    // Send file via implicit intent
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    // trackerItem must be set before exporting, since its name goes into the
                    // subject.
                    sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, trackerItem.trackerName + " - " + getString(R.string.Map_GPX_File));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.Please_find_the_attachment_enclosedD));
                    sendIntent.putExtra(
                            Intent.EXTRA_STREAM,
                            FileUtils.getUriForFile(getContext(), file));
                    // Lets the app chosen from the chooser read the shared Uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    // With no app able to handle ACTION_SEND, nothing is shown, but the written
                    // file stays on disk.
                    if(sendIntent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.GPX_File)));
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed on every path once it has been opened, including after
                    // FileNotFoundException.
                    if (os != null) {
                        try {
                            os.flush();
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Same flow as exportGpx, using buildKml and kind 2 instead of 3 for both the file name and
     * exportAndShare.
     */
    private void exportKml() {
        if (getContext() == null)
            return;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            CustomToast.showLong(getContext().getApplicationContext(),
                    getString(R.string.No_external_storage_is_availableD));
            return;
        }

        String filename;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            filename = buildExportFileName(2);

            Uri filUri = insertMediaFile(filename);
            if (filUri == null) {
                CustomToast.showLong(getContext().getApplicationContext(),
                        getString(R.string.No_external_storage_is_availableD));
                return;
            }


            exportAndShare(getContext(), filUri, 2);
        } else {
            File path = new File(Environment.getExternalStorageDirectory(),
                    getString(R.string.GeoFamily));
            boolean pathReady = path.exists() && path.isDirectory() || path.mkdirs();
            filename = buildExportFileName(2);

            if (pathReady && !TextUtils.isEmpty(filename)) {
                // save to file
                File file = new File(path, filename);
                FileOutputStream os = null;

                try {
                    os = new FileOutputStream(file);
                    // Live and history way points both go into the one file.
                    buildKml(os, wayPoints, historyWayPoints);

                    // Send file via implicit intent
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, trackerItem.trackerName + " - " + getString(R.string.Map_KML_File));
                    sendIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            getString(R.string.Please_find_the_attachment_enclosedD));
                    sendIntent.putExtra(
                            Intent.EXTRA_STREAM,
                            FileUtils.getUriForFile(getContext(), file));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    if(sendIntent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.KML_File)));
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (os != null) {
                        try {
                            os.flush();
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private void showLoading() {
        statusText.setText(R.string.LoadingD);
        statusText.setVisibility(View.VISIBLE);
    }

    //Capture Screenshot
    private void shareScreenshot() {

        // The snapshot arrives asynchronously, possibly after the fragment has left its activity.
        // Every early exit recycles the bitmap so it is not held until garbage collection.
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {

                // Context is needed for strings, toasts and the package manager. Without it the
                // callback does nothing.
                if (getActivity() == null || getContext() == null)
                    return;
                // Writing needs mounted external storage. Otherwise the user is told and the
                // bitmap released.
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    CustomToast.showLong(getContext().getApplicationContext(),
                            getString(R.string.No_external_storage_is_availableD));
                    if (bitmap != null)
                        bitmap.recycle();
                    return;
                }

                String filename;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    filename = buildExportFileName(1);

                    Uri filUri = TrackingMapFragment.this.insertMediaFile(filename);
                    if (filUri == null) {
                        CustomToast.showLong(getContext().getApplicationContext(),
                                getString(R.string.No_external_storage_is_availableD));
                        if (bitmap != null){
                            bitmap.recycle();
                        }
                        return;
                    }


                    // The bitmap is handed on here and not recycled in this method.
                    shareScreenshot(TrackingMapFragment.this.getContext(), filUri, bitmap);
                } else {
                    File path = new File(Environment.getExternalStorageDirectory(),
                            getString(R.string.GeoFamily));
                    boolean pathReady = path.exists() && path.isDirectory() || path.mkdirs();
                    filename = buildExportFileName(1);

                    // An empty file name or a missing folder ends without a toast, only releasing
                    // the bitmap.
                    if (TextUtils.isEmpty(filename) || !pathReady) {
                        if (bitmap != null){
                            bitmap.recycle();
                        }
                        return;
                    }

                    // save screenshot to file
                    File file = new File(path, filename);
                    FileOutputStream os = null;

                    try {
                        os = new FileOutputStream(file);
                        // PNG is lossless, so the quality value 100 has no effect on the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);

                        // Send file via implicit intent
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("image/*");
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, trackerItem.trackerName + " - " + getString(R.string.Map_Screenshot));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.Please_find_the_attachment_enclosedD));
                        sendIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriForFile(getContext(), file));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        if(sendIntent.resolveActivity(getContext().getPackageManager()) != null) {
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.Screenshot_File)));
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        // the bitmap is released only once the file stream has been opened
                        if (os != null) {
                            try {
                                os.flush();
                                os.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                // Recycled only after the PNG bytes are flushed and closed, so
                                // compress has finished with it.
                                if (bitmap != null)
                                    bitmap.recycle();
                            }
                        }
                    }
                }
            }
        };

        // Map Ready
        googleMap.snapshot(callback);
    }

    /**
     * Writes a GPX 1.1 document to the stream: every waypoint, then every history point, as wpt
     * elements, followed by one track built only from the waypoints. GPX requires wpt elements
     * before trk, so this order must stay. Any exception is printed and ends the output at that
     * point, and the stream is always closed on return.
     */
    private String buildGpx(FileOutputStream outputStream, final ArrayList<WayPoint> wayPoints, final ArrayList<WayPoint> historyWayPoints) {

        XmlSerializer serializer = Xml.newSerializer();
        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
        String contents;
        try {
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);
            {
                serializer.startTag("", "gpx");

                serializer.attribute("", "version", "1.1");
                serializer.attribute("", "creator", getString(R.string.GeoFamily));
                serializer.attribute("", "xmlns", "http://www.topografix.com/GPX/1/1");
                serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                serializer.attribute("", "xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
                {
                    // WayPoints
                    int cnt = wayPoints.size();
                    // Any stored unit other than "m" switches altitudes to feet and speeds to
                    // miles per hour.
                    String distanceUnit = PrefsHelper.getString2(getContext(), getString(R.string.TOP_PREF_KEY_COMMON_DISTANCE_UNIT), "m");

                    for (int i = 0; i < cnt; i++) {
                        WayPoint wayPoint = wayPoints.get(i);

                        // Altitudes of 90000 and more carry a 100000 offset and mark a calculated value; -100000 means unknown
                        int fixedAlti = wayPoint.alti;
                        boolean isCalculatedAlti = false;
                        // For example, 100250 becomes 250 marked as calculated, and -100000 is
                        // below the threshold and stays as the unknown marker.
                        if (fixedAlti >= 90000) {
                            isCalculatedAlti = true;
                            fixedAlti -= 100000;
                        }

                        serializer.startTag("", "wpt");
                        {
                            serializer.attribute("", "lat", String.valueOf(wayPoint.lati));
                            serializer.attribute("", "lon", String.valueOf(wayPoint.longi));

                            serializer.startTag("", "ele");
                            // GPX needs a number here, so an unknown altitude is written as 0,
                            // while the description shows it as unknown.
                            if (fixedAlti != -100000) {
                                serializer.text(String.valueOf(fixedAlti));
                            } else {
                                serializer.text(String.valueOf(0));
                            }
                            serializer.endTag("", "ele");

                            serializer.startTag("", "name");
                            serializer.text(trackerItem.trackerName);
                            serializer.endTag("", "name");

                            // The next point's stay time belongs to this point, so this point is
                            // shown as a stay. The last point never is.
                            boolean hasNext = i < cnt - 1 && wayPoints.get(i + 1).timeStayedInPrevWp > 0;
                            serializer.startTag("", "sym");
                            serializer.text(markerIconUrl(wayPoint.cause, hasNext));
                            serializer.endTag("", "sym");

                            String formatted;

                            String fAlti;
                            if (fixedAlti != -100000) {
                                fAlti = String.valueOf(fixedAlti) + " m";
                                if (!distanceUnit.equals("m")) {
                                    // 3.28084 feet per metre, so 250 m is shown as 820 ft.
                                    fAlti = String.format(Locale.getDefault(), "%d", Math.round(fixedAlti * 3.28084f));
                                    fAlti = fAlti + " ft";
                                }
                                if (isCalculatedAlti) {
                                    fAlti = fAlti + " (" + getString(R.string.Calculated_Value) + ")";
                                }
                            } else {
                                fAlti = getString(R.string.Unknown);
                            }

                            String maxValue = "";
                            // The mock-location line is added only when fakeGpsOn is set.
                            if (wayPoint.fakeGpsOn) {
                                maxValue = "true";
                            }

                            if (hasNext) {
                                // The stay runs from this point's timestamp to that timestamp plus
                                // the next point's stay time. For example, 1000 and 600 give 1000
                                // to 1600 in the stored units.
                                formatted = getString(R.string.Stay_Time) + ": " + AppUtils.formatDateTimeRange(getContext(), wayPoints.get(i).timeStamp, wayPoints.get(i).timeStamp + wayPoints.get(i + 1).timeStayedInPrevWp) + "<br />"
                                        + getString(R.string.Speed) + ": " + getString(R.string.Stayed) + "<br />"
                                        + getString(R.string.Altitude) + ": " + fAlti + "<br />"
                                        + getString(R.string.Accuracy) + ": " + getString(R.string.Stayed) + "<br />"
                                        + getString(R.string.Activity) + ": " + getString(R.string.Stayed) + "<br />"
                                        + getString(R.string.Battery) + ": " + wayPoint.batLevel + "%<br />"
                                        + getString(R.string.Cause) + ": " + getModeLabel(wayPoint.cause) + "<br />"
                                        + getString(R.string.Address) + ": " + wayPoint.address + "<br />"
                                ;
                            } else {
                                String unit = "km/h";
                                // The speed is multiplied by 3.6 for km/h or 2.237 for mph, so a
                                // speed of 10 gives "36.0 km/h" or "22.4 mile/h".
                                float divisor = 3.6f;
                                if (!distanceUnit.equals("m")) {
                                    unit = "mile/h";
                                    divisor = 2.237f;
                                }
                                String tmp = String.format(Locale.getDefault(), "%.1f", wayPoint.speed * divisor);
                                tmp += " " + unit;

                                // probAct is used directly as an index, so it must lie within the
                                // bounds of the string array.
                                String act = getResources().getStringArray(R.array.probableActivityStringSet)[wayPoint.probAct];
                                formatted = getString(R.string.Time) + ": " + AppUtils.formatDateTimeShort(J0(), wayPoint.timeStamp) + "<br />"
                                        + getString(R.string.Speed) + ": " + tmp + "<br />"
                                        + getString(R.string.Altitude) + ": " + fAlti + "<br />"
                                        + getString(R.string.Accuracy) + ": " + wayPoint.accuracy + "<br />"
                                        + getString(R.string.Activity) + ": " + act + "<br />"
                                        + getString(R.string.Battery) + ": " + wayPoint.batLevel + "%<br />"
                                        + getString(R.string.Cause) + ": " + getModeLabel(wayPoint.cause) + "<br />"
                                        + getString(R.string.Address) + ": " + wayPoint.address + "<br />"
                                ;
                            }

                            if (!TextUtils.isEmpty(maxValue)) {
                                formatted = formatted + getString(R.string.Mock_Location) + ": " + maxValue + "<br />";
                            }
                            if (wayPoint.cause == 5) {
                                if (!TextUtils.isEmpty(wayPoint.causeExtra)) {
                                    String sos_feedback = null;
                                    // causeExtra must hold a decimal integer here. Otherwise
                                    // parseInt throws, and the outer catch ends the document.
                                    int extraFlags = Integer.parseInt(wayPoint.causeExtra);
                                    // Only exactly one of the two bits gives a message. When both
                                    // or neither are set, no SOS line is added.
                                    switch (extraFlags & 0x3000) {
                                        case 0x1000:
                                            // Urgent
                                            sos_feedback = getString(R.string.UrgentD_Call_me_immediatelyD);
                                            break;
                                        case 0x2000:
                                            // SOS
                                            sos_feedback = getString(R.string.Help_meE_Contact_the_policeD);
                                            break;
                                    }

                                    if (!TextUtils.isEmpty(sos_feedback)) {
                                        formatted = formatted + getString(R.string.SOS_Message) + ": " + sos_feedback + "<br />";
                                    }
                                }
                            }

                            serializer.startTag("", "desc");
                            // text() escapes markup, so the "<br />" separators are stored as
                            // escaped text inside desc.
                            serializer.text(formatted);
                            serializer.endTag("", "desc");
                        }
                        serializer.endTag("", "wpt");
                    }

                    // HistoryWayPoints
                    for (WayPoint wayPoint : historyWayPoints) {
                        // History points carry no ele element and are not part of the track below.
                        serializer.startTag("", "wpt");
                        {
                            serializer.attribute("", "lat", String.valueOf(wayPoint.lati));
                            serializer.attribute("", "lon", String.valueOf(wayPoint.longi));

                            serializer.startTag("", "name");
                            serializer.text(trackerItem.trackerName);
                            serializer.endTag("", "name");

                            serializer.startTag("", "sym");
                            serializer.text(markerIconUrl(wayPoint.cause, false));
                            serializer.endTag("", "sym");

                            // For history points, causeExtra holds the pickup time as a long. A
                            // non-numeric value throws and ends the document.
                            long pickupTime = Long.valueOf(wayPoint.causeExtra);

                            String formatted = getString(R.string.Pickup_Time) + ": " + AppUtils.formatDateTimeShort(J0(), pickupTime) + "<br />"
                                    + getString(R.string.Battery) + ": " + wayPoint.batLevel + "%<br />"
                                    + getString(R.string.Cause) + ": " + getModeLabel(wayPoint.cause) + "<br />"
                                    + getString(R.string.Address) + ": " + wayPoint.address + "<br />";

                            if (!TextUtils.isEmpty(wayPoint.msg)) {
                                formatted = formatted + getString(R.string.Message) + ": " + wayPoint.msg + "<br />";
                            }

                            serializer.startTag("", "desc");
                            serializer.text(formatted);
                            serializer.endTag("", "desc");

                        }
                        serializer.endTag("", "wpt");
                    }

                    // Route
                    serializer.startTag("", "trk");
                    {
                        serializer.startTag("", "trkseg");
                        {
                            for (WayPoint wayPoint : wayPoints) {
                                int fixedAlti = wayPoint.alti;
                                // Only the offset is removed here, because the calculated flag has
                                // no place in a trkpt.
                                if (fixedAlti >= 90000) {
                                    fixedAlti -= 100000;
                                }

                                serializer.startTag("", "trkpt");
                                {
                                    serializer.attribute("", "lat", String.valueOf(wayPoint.lati));
                                    serializer.attribute("", "lon", String.valueOf(wayPoint.longi));

                                    serializer.startTag("", "ele");
                                    if (fixedAlti != -100000) {
                                        serializer.text(String.valueOf(fixedAlti));
                                    } else {
                                        serializer.text(String.valueOf(0));
                                    }
                                    serializer.endTag("", "ele");
                                }
                                serializer.endTag("", "trkpt");
                            }
                        }
                        serializer.endTag("", "trkseg");
                    }
                    serializer.endTag("", "trk");
                }
                serializer.endTag("", "gpx");
            }
            serializer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the BufferedWriter also closes the OutputStreamWriter and the
                // FileOutputStream beneath it.
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        contents = writer.toString();
        return contents;
    }

    /**
     * which selects the extension: 1 is png, 2 is kml, 3 is gpx. Any other value, or a fragment
     * with no context, gives null.
     */
    private String buildExportFileName(int which) {
        if (getContext() == null) {
            return null;
        }

        String fileName;
        String ext;
        switch (which) {
            case 1:
                ext = ".png";
                break;
            case 2:
                ext = ".kml";
                break;
            case 3:
                ext = ".gpx";
                break;
            default:
                return null;
        }

        // Waypoints take precedence over history. The name spans the timestamps of the first and
        // last entries in the list.
        try {
        if (wayPoints.size() > 0) {
            fileName = trackerItem.trackerName + " WP " + AppUtils.formatTimestamp(wayPoints.get(0).timeStamp, 3) + " ~ " +
                    AppUtils.formatTimestamp(wayPoints.get(wayPoints.size() - 1).timeStamp, 3) + ext;
        } else if (historyWayPoints.size() > 0) {
            fileName = trackerItem.trackerName + " PU " + AppUtils.formatTimestamp(historyWayPoints.get(0).timeStamp, 3) + " ~ " +
                    AppUtils.formatTimestamp(historyWayPoints.get(historyWayPoints.size() - 1).timeStamp, 3) + ext;
        } else {
            // An empty string, unlike null, means the format was valid but nothing is available to
            // export, and the user has been told by a toast.
            fileName = "";
            CustomToast.showLong(J0().getApplicationContext(), getString(R.string.No_waypoint_is_availableD));
        }
        } catch (java.text.ParseException e) {
            return null;
        }
        return fileName;
    }

    // Writes the track and the markers as a KML document to the given stream.
    private String buildKml(FileOutputStream fileOutputStream, ArrayList<WayPoint> waypointList, ArrayList<WayPoint> markerList) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream));

        try {
            // Everything below runs inside one catch-all. If this feature is unsupported, or any
            // later step throws, writing stops with a partial document in the stream, and the
            // method still returns normally.
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xmlSerializer.setOutput(writer);

            // create xml
            xmlSerializer.startDocument("UTF-8", null);
            xmlSerializer.startTag("", "kml");
            xmlSerializer.attribute("", "xmlns", "http://www.opengis.net/kml/2.2");

            xmlSerializer.startTag("", "Document");

            // Styles
            xmlSerializer.startTag("", "Style");
            xmlSerializer.attribute("", "id", "green_marker");
            xmlSerializer.startTag("", "IconStyle");
            xmlSerializer.startTag("", "Icon");
            xmlSerializer.startTag("", "href");
            xmlSerializer.text("https://maps.google.com/mapfiles/kml/paddle/grn-blank.png");
            xmlSerializer.endTag("", "href");
            xmlSerializer.endTag("", "Icon");
            xmlSerializer.endTag("", "IconStyle");
            xmlSerializer.startTag("", "BalloonStyle");
            xmlSerializer.startTag("", "bgColor");
            xmlSerializer.text("FFCCFF90");
            xmlSerializer.endTag("", "bgColor");
            xmlSerializer.endTag("", "BalloonStyle");
            xmlSerializer.endTag("", "Style");

            xmlSerializer.startTag("", "Style");
            xmlSerializer.attribute("", "id", "green_star_marker");
            xmlSerializer.startTag("", "IconStyle");
            xmlSerializer.startTag("", "Icon");
            xmlSerializer.startTag("", "href");
            xmlSerializer.text("https://maps.google.com/mapfiles/kml/paddle/grn-stars.png");
            xmlSerializer.endTag("", "href");
            xmlSerializer.endTag("", "Icon");
            xmlSerializer.endTag("", "IconStyle");
            xmlSerializer.startTag("", "BalloonStyle");
            xmlSerializer.startTag("", "bgColor");
            xmlSerializer.text("FFCCFF90");
            xmlSerializer.endTag("", "bgColor");
            xmlSerializer.endTag("", "BalloonStyle");
            xmlSerializer.endTag("", "Style");

            xmlSerializer.startTag("", "Style");
            xmlSerializer.attribute("", "id", "blue_marker");
            xmlSerializer.startTag("", "IconStyle");
            xmlSerializer.startTag("", "Icon");
            xmlSerializer.startTag("", "href");
            xmlSerializer.text("https://maps.google.com/mapfiles/kml/paddle/blu-blank.png");
            xmlSerializer.endTag("", "href");
            xmlSerializer.endTag("", "Icon");
            xmlSerializer.endTag("", "IconStyle");
            xmlSerializer.startTag("", "BalloonStyle");
            xmlSerializer.startTag("", "bgColor");
            xmlSerializer.text("FFCCFF90");
            xmlSerializer.endTag("", "bgColor");
            xmlSerializer.endTag("", "BalloonStyle");
            xmlSerializer.endTag("", "Style");

            xmlSerializer.startTag("", "Style");
            xmlSerializer.attribute("", "id", "blue_star_marker");
            xmlSerializer.startTag("", "IconStyle");
            xmlSerializer.startTag("", "Icon");
            xmlSerializer.startTag("", "href");
            xmlSerializer.text("https://maps.google.com/mapfiles/kml/paddle/blu-stars.png");
            xmlSerializer.endTag("", "href");
            xmlSerializer.endTag("", "Icon");
            xmlSerializer.endTag("", "IconStyle");
            xmlSerializer.startTag("", "BalloonStyle");
            xmlSerializer.startTag("", "bgColor");
            xmlSerializer.text("FFCCFF90");
            xmlSerializer.endTag("", "bgColor");
            xmlSerializer.endTag("", "BalloonStyle");
            xmlSerializer.endTag("", "Style");

            xmlSerializer.startTag("", "Style");
            xmlSerializer.attribute("", "id", "red_marker");
            xmlSerializer.startTag("", "IconStyle");
            xmlSerializer.startTag("", "Icon");
            xmlSerializer.startTag("", "href");
            xmlSerializer.text("https://maps.google.com/mapfiles/kml/paddle/pink-blank.png");
            xmlSerializer.endTag("", "href");
            xmlSerializer.endTag("", "Icon");
            xmlSerializer.endTag("", "IconStyle");
            xmlSerializer.startTag("", "BalloonStyle");
            xmlSerializer.startTag("", "bgColor");
            xmlSerializer.text("FFFF1493");
            xmlSerializer.endTag("", "bgColor");
            xmlSerializer.endTag("", "BalloonStyle");
            xmlSerializer.endTag("", "Style");

            xmlSerializer.startTag("", "Style");
            xmlSerializer.attribute("", "id", "pickup_marker");
            xmlSerializer.startTag("", "IconStyle");
            xmlSerializer.startTag("", "Icon");
            xmlSerializer.startTag("", "href");
            xmlSerializer.text("https://maps.google.com/mapfiles/kml/pushpin/pink-pushpin.png");
            xmlSerializer.endTag("", "href");
            xmlSerializer.endTag("", "Icon");
            xmlSerializer.endTag("", "IconStyle");
            xmlSerializer.endTag("", "Style");

            xmlSerializer.startTag("", "Style");
            xmlSerializer.attribute("", "id", "pinkLine");
            xmlSerializer.startTag("", "LineStyle");
            xmlSerializer.startTag("", "color");
            xmlSerializer.text("FFD462FF");
            xmlSerializer.endTag("", "color");
            xmlSerializer.startTag("", "width");
            xmlSerializer.text("5");
            xmlSerializer.endTag("", "width");
            xmlSerializer.endTag("", "LineStyle");
            xmlSerializer.endTag("", "Style");

            // trackerItem must be non-null here. Otherwise the exception ends the export right
            // after the styles.
            xmlSerializer.startTag("", "name");
            xmlSerializer.text(trackerItem.trackerName + " - " + getString(R.string.Location));
            xmlSerializer.endTag("", "name");

            xmlSerializer.startTag("", "Placemark");
            xmlSerializer.startTag("", "styleUrl");
            xmlSerializer.text("#pinkLine");
            xmlSerializer.endTag("", "styleUrl");
            xmlSerializer.startTag("", "LineString");
            xmlSerializer.startTag("", "coordinates");
            // KML coordinate tuples are longitude,latitude,altitude, separated by whitespace, so
            // each point goes on its own line. An unknown altitude is written as 0 so every tuple
            // in the line stays numeric.
            for (WayPoint wp : waypointList) {

                int alti = wp.alti;
                // calculated altitudes are stored offset by 100000
                if (alti >= 90000) {
                    alti = alti - 100000;
                }
                if (alti != -100000) {
                    xmlSerializer.text(wp.longi + "," + wp.lati + "," + alti + "\n");
                } else {
                    xmlSerializer.text(wp.longi + "," + wp.lati + "," + 0 + "\n");
                }
            }
            xmlSerializer.endTag("", "coordinates");
            xmlSerializer.endTag("", "LineString");
            xmlSerializer.endTag("", "Placemark");

            // write placemarks
            int size = waypointList.size();
            // n is the index of p in waypointList, used to look at the following waypoint.
            int n = 0;
            final float FEET = 3.28084f;
            final float KMPH = (float) 3.6;   // m/s to km/h
            final float MPH = (float) 2.237;  // m/s to mph

            for (WayPoint p : waypointList) {
                xmlSerializer.startTag("", "Placemark");
                xmlSerializer.startTag("", "name");
                xmlSerializer.text(trackerItem.trackerName);
                xmlSerializer.endTag("", "name");

                boolean timeStay = false;
                // A point counts as a stay when the next waypoint records time spent at its
                // previous point, which is this one. The last point never counts as a stay, and
                // the size check keeps get(n + 1) in range.
                if (n < (size - 1) && waypointList.get(n + 1).timeStayedInPrevWp > 0L)
                    timeStay = true;

                xmlSerializer.startTag("", "styleUrl");

                xmlSerializer.text("#" + markerIconName(p.cause, timeStay));

                xmlSerializer.endTag("", "styleUrl");

                xmlSerializer.startTag("", "ExtendedData");
                xmlSerializer.startTag("", "Data");
                if (timeStay) {
                    xmlSerializer.attribute("", "name", getString(R.string.Stay_Time));
                } else {
                    xmlSerializer.attribute("", "name", getString(R.string.Time));
                }
                xmlSerializer.startTag("", "value");
                if (timeStay) {
                    // waypointList.get(n) is p. The range runs from its timestamp to that
                    // timestamp plus the next waypoint's timeStayedInPrevWp.
                    xmlSerializer.text(AppUtils.formatDateTimeRange(J0(),
                            waypointList.get(n).timeStamp, waypointList.get(n).timeStamp + waypointList.get(n + 1).timeStayedInPrevWp));
                } else {
                    xmlSerializer.text(AppUtils.formatDateTimeShort(J0(), p.timeStamp));
                }
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Speed));
                xmlSerializer.startTag("", "value");

                // Read again for every placemark. The default is "m", and any other value switches
                // speed and altitude to miles and feet.
                String distUnits = PrefsHelper.getString2(J0(),
                        getString(R.string.TOP_PREF_KEY_COMMON_DISTANCE_UNIT), "m");

                if (timeStay) {
                    xmlSerializer.text(getString(R.string.Stayed));
                } else {
                    // speed is taken as m/s. For example, 10 m/s prints "36.0 km/h" in metric or
                    // "22.4 mile/h" otherwise.
                    xmlSerializer.text(distUnits.equals("m")
                            ? String.format(Locale.getDefault(), "%.1f", (KMPH * p.speed)) + " km/h"
                            : String.format(Locale.getDefault(), "%.1f", (MPH * p.speed)) + " mile/h");
                }
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Altitude));
                xmlSerializer.startTag("", "value");

                // calculated altitude is saved with altitude + 100000
                // unknown altitude is saved with -100000
                boolean calculated = false;
                // altitude keeps the corrected value for the Point coordinates further down, not
                // just for this entry.
                int altitude = p.alti;
                String strAlt;

                if (p.alti >= 90000) {
                    calculated = true;
                    altitude = p.alti - 100000;
                }

                if (altitude != -100000) {
                    if (distUnits.equals("m")) {
                        strAlt = altitude + " m";
                    } else {
                        // Rounded to whole feet. For example, 100 m × 3.28084 = 328.084, which
                        // prints "328 ft".
                        strAlt = String.format(Locale.getDefault(), "%d", Math.round(FEET * altitude)) + " ft";
                    }
                    if (calculated) strAlt += " (" + getString(R.string.Calculated_Value) + ")";
                } else {
                    strAlt = getString(R.string.Unknown);
                }
                xmlSerializer.text(strAlt);

                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Accuracy));
                xmlSerializer.startTag("", "value");
                // Accuracy is printed as the raw number, with no unit attached.
                xmlSerializer.text(timeStay ? getString(R.string.Stayed) : (p.accuracy + ""));
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Activity));
                xmlSerializer.startTag("", "value");
                if (timeStay) {
                    xmlSerializer.text(getString(R.string.Stayed));
                } else {
                    // probAct indexes the string array directly. A value outside its bounds
                    // throws, and that ends the export.
                    xmlSerializer.text(getResources().getStringArray(R.array.probableActivityStringSet)[p.probAct]);
                }
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Battery));
                xmlSerializer.startTag("", "value");
                xmlSerializer.text(p.batLevel + "%");
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Cause));
                xmlSerializer.startTag("", "value");
                xmlSerializer.text(getModeLabel(p.cause));
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Address));
                xmlSerializer.startTag("", "value");
                xmlSerializer.text(p.address);
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                // SOS messages
                if (p.cause == 5 && !TextUtils.isEmpty(p.causeExtra)) {
                    String sosMsgPremade = "";
                    // Only bits 12 and 13 are tested. 4096 is 0x1000 and 8192 is 0x2000. If both
                    // bits are set (12288) or neither is, the default branch runs and no SOS entry
                    // is written.
                    switch (Integer.parseInt(p.causeExtra) & 0x3000) {
                        case 4096:
                            sosMsgPremade = getString(R.string.UrgentD_Call_me_immediatelyD);
                            break;
                        case 8192:
                            sosMsgPremade = getString(R.string.Help_meE_Contact_the_policeD);
                            break;
                        default:
                            break;
                    }
                    if (!TextUtils.isEmpty(sosMsgPremade)) {
                        xmlSerializer.startTag("", "Data");
                        xmlSerializer.attribute("", "name", getString(R.string.SOS_Message));
                        xmlSerializer.startTag("", "value");
                        xmlSerializer.text(sosMsgPremade);
                        xmlSerializer.endTag("", "value");
                        xmlSerializer.endTag("", "Data");
                    }
                }

                // The Mock Location entry is added only when fakeGpsOn is set. It is omitted
                // otherwise, not written as "false".
                if (p.fakeGpsOn) {
                    xmlSerializer.startTag("", "Data");
                    xmlSerializer.attribute("", "name", getString(R.string.Mock_Location));
                    xmlSerializer.startTag("", "value");
                    xmlSerializer.text("true");
                    xmlSerializer.endTag("", "value");
                    xmlSerializer.endTag("", "Data");
                }

                xmlSerializer.endTag("", "ExtendedData");

                xmlSerializer.startTag("", "Point");
                xmlSerializer.startTag("", "coordinates");

                // As in the track above, an unknown altitude is written as 0 so the tuple stays
                // numeric.
                if (altitude != -100000) {
                    xmlSerializer.text(p.longi + "," + p.lati + "," + altitude + "\n");
                } else {
                    xmlSerializer.text(p.longi + "," + p.lati + "," + 0 + "\n");
                }
                xmlSerializer.endTag("", "coordinates");

                xmlSerializer.endTag("", "Point");

                xmlSerializer.endTag("", "Placemark");

                ++n;
            }

            // write markers
            for (WayPoint p : markerList) {
                xmlSerializer.startTag("", "Placemark");
                xmlSerializer.startTag("", "name");
                xmlSerializer.text(trackerItem.trackerName);
                xmlSerializer.endTag("", "name");
                xmlSerializer.startTag("", "styleUrl");
                xmlSerializer.text("#" + markerIconName(p.cause, false));
                xmlSerializer.endTag("", "styleUrl");

                xmlSerializer.startTag("", "ExtendedData");
                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Pickup_Time));
                xmlSerializer.startTag("", "value");
                // causeExtra must parse as a long for every marker. A null or non-numeric value
                // throws, and that ends the export with the remaining markers unwritten.
                long pickUpTimeFromServer = Long.valueOf(p.causeExtra);
                xmlSerializer.text(AppUtils.formatDateTimeShort(J0(), pickUpTimeFromServer));
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Battery));
                xmlSerializer.startTag("", "value");
                xmlSerializer.text(p.batLevel + "%");
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Cause));
                xmlSerializer.startTag("", "value");
                xmlSerializer.text(getModeLabel(p.cause));
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Address));
                xmlSerializer.startTag("", "value");
                xmlSerializer.text(p.address);
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                // The Message entry is written only when msg is non-empty.
                if (!TextUtils.isEmpty(p.msg)) {
                    xmlSerializer.startTag("", "Data");
                    xmlSerializer.attribute("", "name", getString(R.string.Message));
                    xmlSerializer.startTag("", "value");
                    xmlSerializer.text(p.msg);
                    xmlSerializer.endTag("", "value");
                    xmlSerializer.endTag("", "Data");
                }
                xmlSerializer.endTag("", "ExtendedData");

                xmlSerializer.startTag("", "Point");
                xmlSerializer.startTag("", "coordinates");
                xmlSerializer.text(p.longi + "," + p.lati + ",0");
                xmlSerializer.endTag("", "coordinates");
                xmlSerializer.endTag("", "Point");

                xmlSerializer.endTag("", "Placemark");
            }

            // Closing Document and kml must follow both loops, so the track line, waypoint
            // placemarks and markers all sit inside one Document.
            xmlSerializer.endTag("", "Document");

            xmlSerializer.endTag("", "kml");
            xmlSerializer.endDocument();
        } catch (Exception e) {
            // Errors are only printed, so the caller cannot tell a complete file from a truncated
            // one.
            e.printStackTrace();
        } finally {
            try {
                // Closing the BufferedWriter flushes buffered text and also closes the wrapped
                // FileOutputStream. Without this the tail of the document would never reach the
                // file. Callers cannot write to the stream after this call.
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return writer.toString();
    }

	/**
	 * Falls back from the last fix to the saved location and then to the default location, so it
	 * returns null only when the fragment is detached.
	 */
	private LatLng getCurrentLatLng() {
		Context context = getContext();
		if (context == null) return null;

		LatLng currentLatLng;
		if (lastLocation != null) {
			currentLatLng =
				new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
		} else {
			currentLatLng = PrefsHelper.getLastLocation(context);
			if (currentLatLng == null) {
				currentLatLng = ThemeColors.DEFAULT_LAT_LNG;
			}
		}
		return currentLatLng;
	}

	/**
	 * Requests the last known location if a location permission is granted.
	 */
	private void startLocationTracking() {
		Context context = getContext();
		FragmentActivity activity = getActivity();
		if (context == null || activity == null) return;
		// Either fine or coarse location permission is enough to ask for the last location.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			return;
		}
		if (locationClient == null) return;
		locationClient.getLastLocation().addOnSuccessListener(activity, this::setLastLocation).addOnFailureListener(activity,
			TrackingMapFragment::ignoreException);
	}

	/**
	 * Returns null when no time stamp is selected (0) or none matches. Lists are searched in a
	 * fixed order and the first match wins, so a duplicate time stamp resolves to the earliest
	 * list.
	 */
	private LatLng findSelectedLatLng() {
		if (selectedTimeStamp == 0L) return null;

		//First check the latest location list
		if (wayPoints.size() > 0) {
			for (WayPoint wayPoint : wayPoints) {
				if (wayPoint.timeStamp == selectedTimeStamp) {
					return new LatLng(wayPoint.lati, wayPoint.longi);
				}
			}
		}

		//Second check the pending location list
		if (pendingPoints.size() > 0) {
			for (WayPoint wayPoint : pendingPoints) {
				if (wayPoint.timeStamp == selectedTimeStamp) {
					return new LatLng(wayPoint.lati, wayPoint.longi);
				}
			}
		}

		//Third check the remaining list
		if (wayPoints2.size() > 0) {
			for (WayPoint wayPoint : wayPoints2) {
				if (wayPoint.timeStamp == selectedTimeStamp) {
					return new LatLng(wayPoint.lati, wayPoint.longi);
				}
			}
		}

		return null;
	}

	/**
	 * Categories 0 and 7 share one label, and an unknown category yields an empty string.
	 */
	private String getModeLabel(int locationCategory) {
		String modeText = "";
		switch (locationCategory) {
			case 0:
			case 7:
				modeText = getString(R.string.Location_Update);
				break;
			case 1:
				modeText = getString(R.string.Zone_Arrived);
				break;
			case 2:
				modeText = getString(R.string.Zone_Left);
				break;
			case 3:
				modeText = getString(R.string.I_Am_Fine_HereD);
				break;
			case 4:
				modeText = getString(R.string.Pick_Me_UpD);
				break;
			case 5:
				modeText = getString(R.string.SOS);
				break;
			case 6:
				modeText = getString(R.string.Track_MeD);
				break;
		}

		return modeText;
	}

	/**
	 * Each tick advances routeIndex before the bounds check, so routeIndex counts the points
	 * already shown and indexes one past the newest. With 3 points, ticks give 1, 2, 3 (markers
	 * for indexes 0, 1, 2), and the fourth tick reaches 4 > 3, stops and leaves playback paused
	 * with routeIndex at size + 1.
	 */
	private void onPlaybackTick(Message message) {
		FragmentActivity activity = getActivity();
		if (activity == null) return;

		if (message == null) {
			return;
		}

		if (message.what != 1) {
			return;
		}

		routeIndex++;

		int messageViewMode = message.arg1;

		int size = wayPoints.size();
		if (routeIndex > size || size <= 0) {
			// Reached the end of the route
			cancelRefreshTask();

			playState = 1;
			playButton.setImageResource(R.drawable.ic_play_arrow_36dp);
			playButton.setColorFilter(ThemeColors.playerIconColor);
		} else {
			// A tick stamped with a view mode other than the current one belongs to an earlier
			// mode, so playback is torn down and reset to the initial state instead of drawing.
			if (messageViewMode == viewMode) {
				float zoom = scaleForRank(size, routeIndex);

				int index2 = routeIndex - 1;
				// The following point is passed only while one exists; the last point gets null.
				if (index2 < size - 1) {
					addWayPointMarker(wayPoints.get(index2), wayPoints.get(routeIndex), zoom);
				} else {
					addWayPointMarker(wayPoints.get(index2), null, zoom);
				}

				// The segment joins the previous point to the one just added, so the first point
				// draws no line. At routeIndex 3 it joins indexes 1 and 2.
				if (index2 >= 1) {
					drawSegment(wayPoints.get(routeIndex - 2), wayPoints.get(index2));
				}

				progressBar.setProgress(routeIndex);
				String text1 = routeIndex + "/" + size;
				distanceText.setText(text1);

				// A deferred resume restarts polling once, and only if points remain; the flag is
				// cleared either way.
				if (speedChanged) {
					if (routeIndex < size) {
						startPolling(playerSetting);
					}
					speedChanged = false;
				}
			} else {
				//Cancel
				cancelRefreshTask();
				clearWayPointOverlays();
				AppUtils.fadeOut(controlContainer);

				routeIndex = 0;
				playState = STATE_NONE;

				speedChanged = false;
			}
		}
	}

	/**
	 * Stores the fix, saves it for later fallback and stops updates after this one fix. While
	 * playback is active it rebuilds markers, zones and the route up to routeIndex; otherwise it
	 * only moves the camera.
	 */
	private void handleLocation(Location location) {
		if (getActivity() == null) return;

		if (location == null) {
			return;
		}

		this.lastLocation = location;
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		// Saved so getCurrentLatLng has a fallback when no fresh fix is held.
		PrefsHelper.saveLastLocation(getActivity(), latLng);

		removeLocationUpdates();

		if (trackerItem != null) {
			if (playState != STATE_NONE) {
				for (com.google.android.gms.maps.model.Marker m : markers) {
					m.hideInfoWindow();
					m.remove();
				}
				//Clear previous circles
				for (com.google.android.gms.maps.model.Circle c : circles) {
					c.remove();
				}

				// The lists are emptied after their overlays are removed so drawZones starts from
				// an empty set.
				markers.clear();
				circles.clear();
				drawZones(trackerItem);

				refreshProgress();
				if (playState == 2
					&& routeIndex < wayPoints.size()) {
					startPolling(playerSetting);
					playButton.setImageResource(R.drawable.ic_pause_36dp);
					playButton.setColorFilter(ThemeColors.playerIconActiveColor);
				}

				redrawRouteUpTo(routeIndex);
				zoomToWayPoints();
			} else {
				//Remove route lines if any
				clearRouteOverlays();

				// Zoom to the device itself only when nothing else can frame the view: no update
				// time, no points, no zones and no last tracker position.
				if (lastUpdateTime2 == 0L) {
					if (wayPoints.size() + historyWayPoints.size() + circles.size() == 0 && lastLatLng == null) {
						zoomToFitPoints(latLng);
					} else {
						zoomToFitPoints(null);
					}
				} else {
					zoomToFitPoints(null);
				}
			}
		} else {
			zoomToFitPoints(latLng);
		}
	}

	/**
	 * The replay interval comes from the speed bar in milliseconds and is never below 100. A value
	 * of 1500 shows "1.5 SEC". The clamped value is written back to the bar.
	 */
	private void resetPlayback() {
		progressBar.setMax(wayPoints.size());
		routeIndex = 0;
		String text1 = routeIndex + "/" + wayPoints.size();
		distanceText.setText(text1);
		progressBar.setProgress(routeIndex);
		playerSetting = speedSeekBar.getProgress();
		if (playerSetting < 100) playerSetting = 100;

		float stepSeconds = (float) playerSetting / 1000F;
		String text2 = String.format(Locale.getDefault(), "%.1f", stepSeconds) + " SEC";
		speedValueText.setText(text2);
		speedSeekBar.setProgress(playerSetting);

		resetTrackingTimer();
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that lets the user resolve it, or show an
	 * alert and close the activity when it can't be resolved.
	 */
	private boolean checkPlayServices(int locationSettings) {
		Context context = getContext();
		FragmentActivity activity = getActivity();
		if (context == null || activity == null) return false;

		GoogleApiAvailability playServicesAvailability =
			GoogleApiAvailability.getInstance();
		int resultCode = playServicesAvailability.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (playServicesAvailability.isUserResolvableError(resultCode)) {
				Dialog dialog = playServicesAvailability.getErrorDialog(activity, resultCode, locationSettings);
				if (dialog != null) dialog.show();
			} else {
				AppUtils.showOkDialog(getContext(), getString(R.string.Alert),
					getString(R.string.Google_Play_Services_must_be_installedD));

				activity.finish();
			}
			return false;
		}
		return true;
	}

	private void onLocationSettingsSuccess(LocationSettingsResponse locationSettingsResponse) {
		locationSettingsResponse.getLocationSettingsStates();

		requestLocationUpdates();
	}

	/**
	 * Request code 3 marks the settings resolution result. If no resolution dialog could be shown,
	 * the user is alerted and the activity closes.
	 */
	private void onLocationSettingsFailure(Exception e) {
		boolean dialogDisplayed = false;
		if (e instanceof ResolvableApiException) {
			// Location settings are not satisfied, but this can be fixed
			// by showing the user a dialog.
			try {
				ResolvableApiException resolvable = (ResolvableApiException) e;
				resolvable.startResolutionForResult(getActivity(), 3);
				dialogDisplayed = true;
			} catch (IntentSender.SendIntentException sendEx) {
				sendEx.printStackTrace();
			}
		}

		if (!dialogDisplayed) {
			AppUtils
				.showOkDialog(getContext(), getString(R.string.Alert),
					getString(R.string.Google_Api_Client_must_be_connectedD));
			getActivity().finish();
		}
	}

	/**
	 * A null fix clears isLocated; a real fix only moves the camera and never sets the flag to
	 * true.
	 */
	private void updateLastLocation(final AtomicBoolean isLocated, Location location) {
		lastLocation = location;
		if (location == null) {
			isLocated.set(false);
		} else {
			zoomToFitPoints(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
		}
	}

	/**
	 * The dialog is added under the given dialogTag as its fragment tag.
	 */
	private DialogFragment showRotateDialog(String dialogTag, int requestCode, int titleResId, int messageResId, int positiveButtonResId, int neutralButtonResId) {
		RotateFreeAlertDialogFragment freeAlertDialog = RotateFreeAlertDialogFragment.newResourceInstance(requestCode, titleResId, messageResId, positiveButtonResId, neutralButtonResId);
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(freeAlertDialog, dialogTag);
		fragmentTransaction.commitAllowingStateLoss();
		return freeAlertDialog;
	}

	private void refreshProgress() {
		AppUtils.fadeIn(controlContainer);
		progressBar.setMax(wayPoints.size());

		// Playback that ran to the end leaves routeIndex at size + 1, and the list may also have
		// shrunk, so it is clamped before it reaches the progress bar.
		if (routeIndex > wayPoints.size()) {
			routeIndex = wayPoints.size();
		}
		String text1 = routeIndex + "/" + wayPoints.size();
		distanceText.setText(text1);
		progressBar.setProgress(routeIndex);
		if (playerSetting < 100) playerSetting = 100;

		float stepSeconds = (float) playerSetting / 1000F;
		String text2 = String.format(Locale.getDefault(), "%.1f", stepSeconds) + " SEC";
		speedValueText.setText(text2);
		speedSeekBar.setProgress(playerSetting);
	}

	/**
	 * Returns true only when every permission is already granted. False means a request was
	 * launched, so the caller must not act yet.
	 */
	private boolean requestLocationPermissions() {
		Context context = getContext();
		if (context == null) return false;
		int androidVersion = Build.VERSION.SDK_INT;

		List<String> permissionsNeeded = new ArrayList<>();

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(context,
			Manifest.permission.ACCESS_COARSE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		// Lower APIs need both fine and coarse checks, but either grant is enough for
		// startLocationTracking.
		if (androidVersion <= 28 && ContextCompat.checkSelfPermission(context,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			//Only requested up to API 28
			permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(context,
			Manifest.permission.READ_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		boolean readyToAct;
		if (!permissionsNeeded.isEmpty()) {
			storagePermissionLauncher.launch(permissionsNeeded.toArray(new String[0]));
			readyToAct = false;
		} else {
			readyToAct = true;
		}
		return readyToAct;
	}

	/**
	 * Only modes 16 and 17 are handled. Each uses its own launcher, so the grant result comes back
	 * on a different path per mode.
	 */
	private boolean requestPermissionsForMode(int locationUpdateMode) {
		Context context = getContext();
		if (context == null) return false;

		if (locationUpdateMode != 16 && locationUpdateMode != 17) {
			return false;
		}

		List<String> permissionsNeeded = new ArrayList<>();

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(context,
			Manifest.permission.ACCESS_COARSE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		boolean readyToAct;
		if (!permissionsNeeded.isEmpty()) {
			if (locationUpdateMode == 16) {
				locationPermissionLauncher.launch(permissionsNeeded.toArray(new String[0]));
			} else if (locationUpdateMode == 17) {
				permissionLauncher.launch(permissionsNeeded.toArray(new String[0]));
			}
			readyToAct = false;
		} else {
			readyToAct = true;
		}
		return readyToAct;
	}


	/**
	 * Check if the current device location settings satisfy the location request.
	 * If not, ask the user to resolve them or close the activity.
	 */
	private void checkLocationSettings() {
		Context context = getContext();
		FragmentActivity activity = getActivity();
		if (context == null || activity == null) return;
		if (locationRequest == null) return;

		LocationSettingsRequest locationSettingsRequest =
			new LocationSettingsRequest.Builder()
				.addLocationRequest(locationRequest)
				.setAlwaysShow(true)
				.build();

		LocationServices.getSettingsClient(context)
			.checkLocationSettings(locationSettingsRequest)
			.addOnSuccessListener(activity, this::onLocationSettingsSuccess)
			.addOnFailureListener(activity, this::onLocationSettingsFailure);
	}



	/**
	 * Mode 2 writes KML and mode 3 writes GPX, both from the latest and the history points
	 * together. Other modes do nothing.
	 */
	private void exportAndShare(final Context context, Uri uri, int actionMode) {
		Context context1 = getContext();
		if (context1 == null) return;

		if (actionMode != 2 && actionMode != 3) return;

		try {
			// "rwt" opens for writing and truncates, so a longer earlier export leaves no trailing
			// data.
			ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "rwt");
			if (parcelFileDescriptor != null) {
				FileOutputStream fileWriter = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
				final String chooserTitle;
				if (actionMode == 2) {
					buildKml(fileWriter, wayPoints, historyWayPoints);
					chooserTitle = getString(R.string.Map_KML_File);
				} else {
					buildGpx(fileWriter, wayPoints, historyWayPoints);
					chooserTitle = getString(R.string.Map_GPX_File);
				}

				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, trackerItem.trackerName + " - " + getString(R.string.Location));
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.Please_find_the_attachment_enclosedD));
				sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
				// The receiving app needs this grant to read the content URI passed in
				// EXTRA_STREAM.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				// With no app that handles ACTION_SEND, nothing is launched and the file is still
				// written.
				if (sendIntent.resolveActivity(getContext().getPackageManager()) != null) {
					startActivity(Intent.createChooser(sendIntent, chooserTitle));
				}

				fileWriter.flush();
				fileWriter.close();
				parcelFileDescriptor.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * Removes the history markers and redraws the history points from historyWayPoints.
	 */
	private void clearRouteLines() {
		for (com.google.android.gms.maps.model.Marker marker : historyMarkers) {
			marker.remove();
		}
		historyMarkers.clear();

		drawWayPoints(historyWayPoints);
	}

	/**
	 * The bitmap is recycled on every path, including a detached fragment and errors, so callers
	 * must not use it after this call.
	 */
	private void shareScreenshot(final Context context, Uri uri, Bitmap screenshot) {
		Context context1 = getContext();
		if (context1 == null) {
			if (screenshot != null) {
				screenshot.recycle();
			}
			return;
		}

		try {
			ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "rwt");
			if (parcelFileDescriptor != null) {
				FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
				// PNG is lossless, so the quality argument has no effect.
				screenshot.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
				final String chooserTitle = getString(R.string.Map_Screenshot);

				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("image/*");
				sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, trackerItem.trackerName + " - " + getString(R.string.Map_Screenshot));
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.Please_find_the_attachment_enclosedD));
				sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				if (sendIntent.resolveActivity(getContext().getPackageManager()) != null) {
					startActivity(Intent.createChooser(sendIntent, chooserTitle));
				}

				fileOutputStream.flush();
				fileOutputStream.close();
				parcelFileDescriptor.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (screenshot != null) {
				screenshot.recycle();
			}
		}

	}

    /**
     * Removes all route overlays and then redraws zones and waypoints from trackerItem and
     * wayPoints. Removal runs first so old overlays are never left under the new ones.
     */
    private void clearRouteOverlays() {
        for (Marker markerObj : markers) {
            markerObj.hideInfoWindow();
            markerObj.remove();
        }
        for (Circle circleObj : circles) {
            circleObj.remove();
        }
        markers.clear();
        circles.clear();
        // The lists are emptied before the redraw steps run, so whatever those steps add starts
        // from empty lists.
        clearWayPointOverlays();
        drawZones(trackerItem);
        clearRouteLines();
        drawWayPoints2(wayPoints);
    }

    /**
     * Moves the camera to cover the circles, live and history markers, lastLatLng and the extra
     * point p (which may be null). If there is nothing to cover, it uses a fixed update instead.
     */
    private void zoomToFitPoints(LatLng p) {
        if (googleMap == null) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // When circles exist, each one adds at least four points, so build() below always has
        // input. LatLngBounds.Builder.build() throws if no point was included.
        if (circles.size() > 0) {
            if (lastLatLng != null) {
                builder.include(lastLatLng);
            }

            for (Circle circleObj : circles) {

                final LatLng centerCircle = circleObj.getCenter();

                // Each circle adds four destinationPoint results, at bearings 90, 180, 270 and 360
                // (360 is north), each at distance b() / 1000.0. This widens the bounds past a
                // single point per circle.
                LatLng itemPointE = AppUtils.getDestinationPoint(
                        centerCircle,
                        circleObj.getRadius() / 1000.0,
                        90);
                builder.include(itemPointE);

                LatLng itemPointS = AppUtils.getDestinationPoint(
                        centerCircle,
                        circleObj.getRadius() / 1000.0,
                        180);
                builder.include(itemPointS);

                LatLng itemPointW = AppUtils.getDestinationPoint(
                        centerCircle,
                        circleObj.getRadius() / 1000.0,
                        270);
                builder.include(itemPointW);

                LatLng itemPointN = AppUtils.getDestinationPoint(
                        centerCircle,
                        circleObj.getRadius() / 1000.0,
                        360);
                builder.include(itemPointN);
            }

            for (Marker markerObj : liveMarkers) {
                builder.include(markerObj.getPosition());
            }

            for (Marker markerObj : historyMarkers) {
                builder.include(markerObj.getPosition());
            }

            if (p != null) {
                builder.include(p);
            }

            // 50 dp padding in portrait and 40 dp in landscape. Any other orientation value leaves
            // the padding at 0.
            int pad = 0;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                //in Portrait
                pad = AppUtils.dpToPx(J0(), 50);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //in Landscape
                pad = AppUtils.dpToPx(J0(), 40);
            }

            final int screenWidth = getResources().getDisplayMetrics().widthPixels;
            final int screenHeight = getResources().getDisplayMetrics().heightPixels;
            // This overload takes an explicit width and height, so it can be used before the map
            // view has been laid out. The full screen size is passed, not the map view's size.
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
                    screenWidth,
                    screenHeight,
                    pad);
            googleMap.animateCamera(cameraUpdate);
        } else if (liveMarkers.size() > 0 || historyMarkers.size() > 0 || lastLatLng != null || p != null) {

            if (lastLatLng != null) {
                builder.include(lastLatLng);
            }

            for (Marker markerObj : liveMarkers) {
                builder.include(markerObj.getPosition());
            }

            for (Marker markerObj : historyMarkers) {
                builder.include(markerObj.getPosition());
            }

            if (p != null) {
                builder.include(p);
            }

            int pad = 0;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                //in Portrait
                pad = AppUtils.dpToPx(J0(), 50);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //in Landscape
                pad = AppUtils.dpToPx(J0(), 40);
            }

            final int screenWidth = getResources().getDisplayMetrics().widthPixels;
            final int screenHeight = getResources().getDisplayMetrics().heightPixels;
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
                    screenWidth,
                    screenHeight,
                    pad);
            googleMap.animateCamera(cameraUpdate);
        } else {
            // No points to include: build() would throw here, so a fixed camera update is used.
            final CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(15);
            googleMap.animateCamera(cameraUpdate);
        }
    }

    private void hideOverlayText() {
        // Cancels a pending hideMessageRunnable first, so it cannot later clear a message posted
        // after this call.
        statusText3.removeCallbacks(hideMessageRunnable);
        statusText3.setText("");
        statusText3.setVisibility(View.GONE);
        initialStateLoaded = false;
    }

    /**
     * Like zoomToFitPoints, but with no extra point. Circles are included only when outerBorder is
     * true; otherwise just the markers and lastLatLng are fitted.
     */
    private void zoomToFitAll(boolean outerBorder) {

        if (getContext() == null) {
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // With outerBorder false, this falls through to the marker-only branch even if circles
        // exist.
        if (circles.size() > 0 && outerBorder) {

            if (lastLatLng != null) {
                builder.include(lastLatLng);
            }

            for (Circle circleObj : circles) {

                final LatLng centerCircle = circleObj.getCenter();

                LatLng itemPointE = AppUtils.getDestinationPoint(
                        centerCircle,
                        circleObj.getRadius() / 1000.0,
                        90);
                builder.include(itemPointE);

                LatLng itemPointS = AppUtils.getDestinationPoint(
                        centerCircle,
                        circleObj.getRadius() / 1000.0,
                        180);
                builder.include(itemPointS);

                LatLng itemPointW = AppUtils.getDestinationPoint(
                        centerCircle,
                        circleObj.getRadius() / 1000.0,
                        270);
                builder.include(itemPointW);

                LatLng itemPointN = AppUtils.getDestinationPoint(
                        centerCircle,
                        circleObj.getRadius() / 1000.0,
                        360);
                builder.include(itemPointN);
            }

            for (Marker markerObj : liveMarkers) {
                builder.include(markerObj.getPosition());
            }

            for (Marker markerObj : historyMarkers) {
                builder.include(markerObj.getPosition());
            }

            int pad = 0;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // in Portrait
                pad = AppUtils.dpToPx(J0(), 50);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // in Landscape
                pad = AppUtils.dpToPx(J0(), 40);
            }

            final int screenWidth = getResources().getDisplayMetrics().widthPixels;
            final int screenHeight = getResources().getDisplayMetrics().heightPixels;
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
                    screenWidth,
                    screenHeight,
                    pad);
            googleMap.animateCamera(cameraUpdate);
        } else if (liveMarkers.size() > 0 || historyMarkers.size() > 0 || lastLatLng != null) {

            if (lastLatLng != null) {
                builder.include(lastLatLng);
            }

            for (Marker markerObj : liveMarkers) {
                builder.include(markerObj.getPosition());
            }

            for (Marker markerObj : historyMarkers) {
                builder.include(markerObj.getPosition());
            }

            int pad = 0;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // in Portrait
                pad = AppUtils.dpToPx(J0(), 50);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // in Landscape
                pad = AppUtils.dpToPx(J0(), 40);
            }
            final int screenWidth = getResources().getDisplayMetrics().widthPixels;
            final int screenHeight = getResources().getDisplayMetrics().heightPixels;
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
                    screenWidth,
                    screenHeight,
                    pad);
            googleMap.animateCamera(cameraUpdate);

        } else {
            final CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(15);
            googleMap.animateCamera(cameraUpdate);
        }
    }

    private void hideBottomText() {
        // Stops durationUpdater so it cannot refill the text after it has been hidden.
        statusText.removeCallbacks(durationUpdater);
        statusText.setText("");
        statusText.setVisibility(View.GONE);
    }

    /**
     * Fits the camera to every entry in wayPoints. An empty list gets the fixed update, because
     * build() cannot be called on an empty builder.
     */
    private void zoomToWayPoints() {
        if (googleMap == null) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (wayPoints.size() > 0) {

            for (WayPoint item : wayPoints) {
                builder.include(new LatLng(item.lati,
                        item.longi));
            }

            int pad = 0;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // in Portrait
                pad = AppUtils.dpToPx(J0(), 50);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // in Landscape
                pad = AppUtils.dpToPx(J0(), 40);
            }
            final int screenWidth = getResources().getDisplayMetrics().widthPixels;
            final int screenHeight = getResources().getDisplayMetrics().heightPixels;
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
                    screenWidth,
                    screenHeight,
                    pad);
            googleMap.animateCamera(cameraUpdate);
        } else {
            final CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(15);
            googleMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Removes live markers and route lines and empties their lists. routePolyline is removed from
     * the map but the field keeps its reference.
     */
    private void clearWayPointOverlays() {
        for (Marker m : liveMarkers) {
            m.hideInfoWindow();
            m.remove();
        }
        liveMarkers.clear();

        if (routePolyline != null) {
            routePolyline.remove();
        }

        for (com.google.android.gms.maps.model.Polyline p : polylines) {
            p.remove();
        }
        polylines.clear();
    }

    /**
     * Sets liveViewStartTime and endTime from preferences, the saved state or the current time. It
     * does nothing if J0() or C0() is null, or if mode is not 0 or 1.
     */
    private void restoreViewState(Bundle savedInstanceState) {

        long liveViewMenuPosition;
        if (getContext() == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        // viewMode 0: live view, viewMode 1: history view
        if (viewMode == LIVE_MODE ||
                viewMode == MODE_HISTORY) {

            int valueSetResource = R.array.wayPointLiveViewTimeRangeValueSet;
            String liveViewDateTimeKey = "WP_LIVE_VIEW_DI_DATE_TIME_MAP";
            String liveViewDateTimeRangeFlagKey = "WP_LIVE_VIEW_DI_FLAG";
            String liveViewMenuPositionKey = "WP_LIVE_VIEW_MENU_POSITION";

            if (savedInstanceState == null) {
                // The first launch takes the fourth entry of gpsAccuracyValueSet, so that array
                // needs at least four values.
                int[] values = getResources().getIntArray(R.array.gpsAccuracyValueSet);
                float[] accuracyValues = new float[values.length];
                for (int i = 0; i < values.length; i++) {
                    accuracyValues[i] = Float.valueOf(values[i]);
                }
                accuracyThreshold = accuracyValues[3];
            } else {

                // The history keys and value set replace the live ones only when there is saved
                // state.
                if (viewMode == MODE_HISTORY) {
                    valueSetResource = R.array.wayPointHistoryViewTimeRangeValueSet;

                    liveViewDateTimeKey = "WP_HISTORY_VIEW_DI_DATE_TIME_MAP";
                    liveViewDateTimeRangeFlagKey = "WP_HISTORY_VIEW_DI_FLAG";
                    liveViewMenuPositionKey = "WP_HISTORY_VIEW_MENU_POSITION";
                }
            }

            // When the flag is set, an explicit date range stored in preferences takes priority
            // over the menu position.
            boolean liveViewDateTimeRangeFlag = PrefsHelper.getBoolean2(J0().getApplicationContext(),
                    liveViewDateTimeRangeFlagKey,
                    false);
            if (liveViewDateTimeRangeFlag) {
                final Map<String, Long> LiveViewDateTimeMap = PrefsHelper.getStringLongMap(J0().getApplicationContext(),
                        liveViewDateTimeKey,
                        null);
                if (LiveViewDateTimeMap != null) {
                    // Both keys must be present in the stored map. A missing key unboxes null and
                    // throws a NullPointerException.
                    liveViewStartTime = LiveViewDateTimeMap.get("DISTRTDTTMST");

                    if (viewMode == LIVE_MODE) {
                        endTime = 0L;
                    } else if (viewMode == MODE_HISTORY) {
                        endTime = LiveViewDateTimeMap.get("DINDDTTMND");
                    }
                } else {
                    // No stored map: the range starts now. In history view it also ends now.
                    if (viewMode == LIVE_MODE) {
                        liveViewStartTime = System.currentTimeMillis();
                        endTime = 0L;
                    } else if (viewMode == MODE_HISTORY) {
                        liveViewStartTime = System.currentTimeMillis();
                        endTime = System.currentTimeMillis();
                    }

                }

            } else {

                // These values are offsets in seconds before now, indexed by menu position. The
                // value -5 means start of today.
                final int[] liveViewTimeRangeValues = getResources().getIntArray(valueSetResource);
                if (viewMode == LIVE_MODE) {
                    liveViewMenuPosition = PrefsHelper.getInt2(J0().getApplicationContext(),
                            liveViewMenuPositionKey,
                            6);
                    // Positions above 6 are clamped to 6 and written back, so the array index
                    // stays in range for the live value set.
                    if (liveViewMenuPosition > 6) {
                        PrefsHelper.putInt(C0(),
                                "WP_LIVE_VIEW_MENU_POSITION",
                                6);
                        liveViewMenuPosition = 6;
                    }

                    if (savedInstanceState == null) {
                        if (liveViewTimeRangeValues[(int) liveViewMenuPosition] != -5) {
                            // The 1000L makes the multiplication long, so large offsets cannot
                            // overflow int. For example, 3600 gives now - 3,600,000 ms.
                            liveViewStartTime = System.currentTimeMillis() - (liveViewTimeRangeValues[(int) liveViewMenuPosition] * 1000L);
                        } else {
                            liveViewStartTime = AppUtils.startOfToday();
                        }
                    } else {
                        liveViewStartTime = savedInstanceState.getLong("NONDISTRTDTTIMETIN");
                    }
                    endTime = 0L;
                } else if (viewMode == MODE_HISTORY) {
                    liveViewMenuPosition = PrefsHelper.getInt2(J0().getApplicationContext(),
                            liveViewMenuPositionKey,
                            6);
                    if (savedInstanceState == null) {
                        if (liveViewTimeRangeValues[(int) liveViewMenuPosition] != -5) {
                            liveViewStartTime = System.currentTimeMillis() - (liveViewTimeRangeValues[(int) liveViewMenuPosition] * 1000L);
                        } else {
                            liveViewStartTime = AppUtils.startOfToday();
                        }
                        endTime = System.currentTimeMillis();

                    } else {
                        liveViewStartTime = savedInstanceState.getLong("NONDISTRTDTTIMETIN");
                        endTime = savedInstanceState.getLong("NONDINDDTTIMEDIN");
                    }
                }

            }
        }
    }

    /**
     * Inserts an entry with only DISPLAY_NAME set into the primary external volume. It returns
     * null when J0() is null, and returns whatever ContentResolver.insert gives, which is null on
     * failure.
     */
    private android.net.Uri insertMediaFile(final String datetime) {
        if (getContext() == null) {
            return null;
        }

        final android.content.ContentResolver resolver = J0().getApplicationContext().getContentResolver();
        final android.content.ContentValues contentValues = new android.content.ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME,
                datetime);

        android.net.Uri result;

        result = resolver.insert(MediaStore.Files.getContentUri("external_primary"), contentValues);

        return result;
    }

    /**
     * Clears live markers and lines, then draws waypoints up to targetIndex, with a marker for
     * each point and a segment between each consecutive pair. A targetIndex of 0 only clears.
     */
    private void redrawRouteUpTo(int targetIndex) {
        for (Marker m : liveMarkers) {
            m.remove();
        }
        liveMarkers.clear();

        if (routePolyline != null) {
            routePolyline.remove();
        }

        for (com.google.android.gms.maps.model.Polyline p : polylines) {
            p.remove();
        }
        polylines.clear();

        if (targetIndex == 0) {
            return;
        }

        // An index at or past the end draws the whole route. For example, with 5 waypoints and
        // targetIndex 7, the index is clamped to 5, which gives 5 markers, 4 segments and
        // routeIndex 5.
        if (targetIndex >= wayPoints.size()) {
            if (targetIndex > wayPoints.size()) {
                targetIndex = wayPoints.size();
            }

            for (int i = 0; i < targetIndex; i++) {

                // In this branch, marker scale is ranked against targetIndex, which equals the
                // drawn count.
                final float scale = scaleForRank(targetIndex, i + 1);

                // Each marker except the last gets its successor. The last one gets null.
                if (i < (targetIndex - 1)) {
                    addWayPointMarker(wayPoints.get(i),
                            wayPoints.get(i + 1),
                            scale);
                } else {
                    addWayPointMarker(wayPoints.get(i),
                            null,
                            scale);
                }

                if (i >= 1) {
                    drawSegment(wayPoints.get(i - 1),
                            wayPoints.get(i));
                }
            }

            routeIndex = targetIndex;
        } else {
            // This branch is inclusive, so targetIndex + 1 points are drawn and routeIndex is not
            // changed. For example, with 5 waypoints and targetIndex 2, it draws points 0 to 2 and
            // segments 0–1 and 1–2.
            for (int i = 0; i <= targetIndex; i++) {

                final int length = wayPoints.size();
                // Here, scale is ranked against the full list length, not against the drawn count.
                final float scale = scaleForRank(length, i + 1);

                if (i <= (targetIndex - 1)) {
                    addWayPointMarker(wayPoints.get(i),
                            wayPoints.get(i + 1),
                            scale);
                } else {
                    addWayPointMarker(wayPoints.get(i),
                            null,
                            scale);
                }
                if (i >= 1) {
                    drawSegment(wayPoints.get(i - 1),
                            wayPoints.get(i));
                }
            }
        }
    }

    /**
     * Deletes this tracker's waypoints between the two bounds. A bound of 0L means that side is
     * unbounded, and 0L for both deletes every row of the tracker. Rows with cause 4 are matched
     * on cause_ext compared with the quoted value; all other rows are matched on datetime compared
     * numerically.
     */
    private void deleteTrackDataInRange(final long startDatetime,
                                        final long endDatetime) {
        final String startDatetime2 = String.valueOf(startDatetime);
        final String endDatetime2 = String.valueOf(endDatetime);
        String where;

        if (startDatetime == 0L && endDatetime == 0L) {
            where = "trackeritemobjectid='" + trackerItem.objectId + "'";
        } else if (startDatetime != 0L && endDatetime == 0L) {
            where = "(trackeritemobjectid='" + trackerItem.objectId +
                    "' AND cause=4 AND cause_ext>='" + startDatetime2 + "') OR " +
                    "(trackeritemobjectid='" + trackerItem.objectId +
                    "' AND cause<>4 AND datetime>=" + startDatetime + ")";
        } else if (startDatetime == 0L && endDatetime != 0L) {
            where = "(trackeritemobjectid='" + trackerItem.objectId +
                    "' AND cause=4 AND cause_ext<='" + endDatetime2 + "') OR " +
                    "(trackeritemobjectid='" + trackerItem.objectId +
                    "' AND cause<>4 AND datetime<=" + endDatetime + ")";
        } else {
            where = "(trackeritemobjectid='" + trackerItem.objectId +
                    "' AND cause=4 AND cause_ext>='" + startDatetime2 + "' AND cause_ext<='" + endDatetime2 + "') OR " +
                    "(trackeritemobjectid='" + trackerItem.objectId +
                    "' AND cause<>4 AND datetime>=" + startDatetime + " AND datetime<=" + endDatetime + ")";
        }
        getActivity().getContentResolver().delete(WaypointContentUri.contentUri,
                where,
                null);
    }

    /**
     * Finds the first history marker, then the first live marker, for which f() is true and whose
     * c() timestamp and d() value match. It calls m() on that marker, shows the center and
     * directions buttons, and stores its position in lastLatLng2.
     */
    private void findSelectedWayPoint() {
        boolean wayPointSelected = false;
        String upcomingPoiObjectId;
        long timeStamp;
        String objectId;

        for (Marker m : historyMarkers) {
            if (m != null) {
                if (m.isInfoWindowShown()) {
                    upcomingPoiObjectId = m.getTitle();
                    // c() must hold a decimal timestamp. Long.parseLong throws
                    // NumberFormatException on null or non-numeric text.
                    timeStamp = Long.parseLong(m.getSnippet());
                    for (WayPoint item : historyWayPoints) {
                        if (item.timeStamp == timeStamp) {
                            if (upcomingPoiObjectId != null) {
                                if (upcomingPoiObjectId.equals("upcmngpkpmkr") ||
                                        upcomingPoiObjectId.equals("obsltpkmkr")) {
                                    m.showInfoWindow();
                                    AppUtils.fadeIn(centerButton);
                                    AppUtils.fadeIn(directionsButton);
                                    lastLatLng2 = m.getPosition();
                                    wayPointSelected = true;

                                    // This only leaves the waypoint loop. The flag below stops the
                                    // marker loop as well.
                                    break;
                                }
                            }
                        }

                    }
                }
                if (wayPointSelected) {
                    break;
                }
            }
        }

        for (Marker m : liveMarkers) {
            if (m != null) {

                if (m.isInfoWindowShown()) {

                    objectId = m.getTitle();
                    // In the live loop, a null c() fails here with a NullPointerException instead
                    // of inside parseLong.
                    Objects.requireNonNull(m.getSnippet());
                    timeStamp = Long.parseLong(m.getSnippet());

                    for (WayPoint item : wayPoints) {
                        if (item.timeStamp == timeStamp) {
                            if (objectId != null) {
                                if (objectId.equals("WPMKPYTER")) {
                                    m.showInfoWindow();
                                    AppUtils.fadeIn(centerButton);
                                    AppUtils.fadeIn(directionsButton);
                                    lastLatLng2 = m.getPosition();
                                    wayPointSelected = true;

                                    break;
                                }
                            }
                        }

                    }

                    if (wayPointSelected) {
                        break;
                    }
                }
            }
        }

    }

    private void updateMapContents() {

        if (getActivity() == null) {
            return;
        }

        if (googleMap == null) {
            return;
        }

        // Location fallback order: the live fix, which is also saved for later; then the saved
        // one; then ThemeColors.DEFAULT_LAT_LNG. userLocation is never null after this.
        LatLng userLocation;
        if (lastLocation != null) {
            userLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            PrefsHelper.saveLastLocation(C0(), userLocation);
        } else {
            userLocation = PrefsHelper.getLastLocation(C0());
            if (userLocation == null) {
                userLocation = ThemeColors.DEFAULT_LAT_LNG;
            }
        }

        if (trackerItem != null) {

            // During playback, markers and circles are removed and the zones are redrawn, because
            // circles only holds drawn zone circles.
            if (playState != STATE_NONE) {

                for (com.google.android.gms.maps.model.Marker marker : markers) {
                    marker.hideInfoWindow();
                    marker.remove();

                }

                for (com.google.android.gms.maps.model.Circle circle : circles) {
                    circle.remove();
                }

                markers.clear();
                circles.clear();

                drawZones(trackerItem);

                refreshProgress();

                // Polling resumes with period playerSetting only while routeIndex is still inside
                // wayPoints. Once the end is reached, the timer is not restarted here.
                if (playState == 2 && routeIndex < wayPoints.size()) {
                    startPolling(playerSetting);
                    playButton.setImageResource(R.drawable.ic_pause_36dp);
                    playButton.setColorFilter(ThemeColors.playerIconActiveColor);
                }


                redrawRouteUpTo(routeIndex);
                zoomToWayPoints();

            } else {

                clearRouteOverlays();
                // The camera is moved only while lastUpdateTime2 is 0. It centres on the user only
                // when there are no points, circles or pulse position at all.
                if (lastUpdateTime2 == 0) {
                    if (wayPoints.size() + historyWayPoints.size() + circles.size() == 0 && lastLatLng == null) {
                        zoomToFitPoints(userLocation);
                    } else {
                        zoomToFitPoints(null);
                    }
                }

            }

        } else {
            zoomToFitPoints(userLocation);
        }

        if (lastLatLng != null) {

            // Removes the previous pulse marker before adding a new one, so at most one exists at
            // a time.
            if (currentPolyline != null) {
                currentPolyline.remove();
            }

            currentPolyline = addPulseMarker(lastLatLng, 1f, 2131230876);

            // The fade animation starts only when the lookup with this tag returns null. Otherwise
            // the pulse marker stays at full value and is not removed by the animation.
            if (getActivity().getSupportFragmentManager().findFragmentByTag("lcsmsnddlgtnmgtgddsn") == null) {

                // Fades from 1 to 0.2 over 8000 ms. Only the end callback removes the marker and
                // clears lastLatLng, so a later call does not redraw the same pulse.
                animator = ValueAnimator.ofFloat(1f, 0.2f);
                animator.setDuration(8000);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        if (currentPolyline != null) {
                            currentPolyline.setAlpha((float) animation.getAnimatedValue());
                        }
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        //to make sure we only remove marker when animation is ended

                        if (currentPolyline != null) {
                            currentPolyline.remove();
                            currentPolyline = null;
                        }

                        lastLatLng = null;

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator.start();

            }

        }

    }

    private void showPairingStatus() {

        // Nothing is shown for statuses other than 1 and 2, or when no status is stored for this
        // tracker.
        if (hasTrackerPairingStatus(trackerItem.objectId)) {

            int status = getTrackerPairingStatus(trackerItem.objectId);

            if (status == 1) {// 1 means pairing requested before locating tracker,2 means counterpart tracker refuses pairing request
                View view = getView();
                // With no view returned, no snackbar is created and pairingSnackbar keeps its
                // previous value.
                if (view != null) {
                    pairingSnackbar = Snackbar.make(view, this.getString(R.string.You_are_waiting_for_the_counterpart_tracker_user_to_accept_pairingD), Snackbar.LENGTH_INDEFINITE);
                    pairingSnackbar.show();
                    TextView textView = pairingSnackbar.getView().findViewById(R.id.snackbar_text);
                    // Raised to six lines so the longer pairing messages, one joined from two
                    // strings with a newline, are not cut short.
                    textView.setMaxLines(6);
                }

            } else if (status == 2) {

                View view = getView();
                if (view != null) {
                    pairingSnackbar = Snackbar.make(view, this.getString(R.string.Pairing_was_not_successfulD_Please_try_BPairing_RequestB_againD)+"\n"+this.getString(R.string.Make_sure_the_counterpart_user_has_signed_up_as_BTrackerB_role_and_logged_inC_then_try_the_Pairing_Request_againD), Snackbar.LENGTH_INDEFINITE);
                    pairingSnackbar.show();
                    TextView textView = pairingSnackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setMaxLines(6);
                }

            }
        }

    }

    /**
     * enfTrkExpTS is zeroed on temp, a new TrackerItem built from trackerItem, not on trackerItem
     * itself. The progress bar is shown only when the send call did not throw.
     */
    private void requestTrackerUpdate() {

        if (getContext() == null) {
            return;
        }

        ParseDotComApi2 api = new ParseDotComApi2();
        try {
            String session = ((MyApplication) J0().getApplicationContext()).getAuthToken();
            TrackerItem temp = new TrackerItem(trackerItem);
            temp.enfTrkExpTS = 0;
            api.saveTrackerRemotelyAndRequest(getContext(), session, temp, 0, 2, true);
            progressBar2.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            progressBar2.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * A non-null registration status shows the SOS panel whether or not the tracker is inside its
     * permitted time range.
     */
    private void updateStatusPanel(MyApplication application, int trackerId) {

        if (trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {

            String text = null;

            if (application.getRegistrationStatus(trackerId) == null) {
                // inside the locatable time range: show the route tracking expiry, if any
                if (trackerItem.enfTrkExpTS != 0 && trackerItem.enfTrkExpTS > System.currentTimeMillis()) {
                    text = getString(R.string.Current_Route_Tracking) + ": ~ " + AppUtils.formatRelativeTime(getContext(), trackerItem.enfTrkExpTS);
                }

                if (TextUtils.isEmpty(text)) {
                    controlsLayout.setVisibility(View.INVISIBLE);
                    statusText3.setText("");
                    statusText3.setVisibility(View.GONE);
                } else {
                    statusIcon.setImageResource(R.drawable.ic_timer_24dp);
                    statusIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
                    controlsLayout.setBackgroundColor(ThemeColors.STATUS_BACKGROUND);
                    controlsLayout.setVisibility(View.VISIBLE);
                    statusText3.setText(text);
                    statusText3.setVisibility(View.VISIBLE);
                }

            } else {

                statusIcon.setImageResource(R.drawable.ic_sos_red_24dp);
                statusIcon.setColorFilter(null);
                controlsLayout.setBackgroundColor(ThemeColors.SOS_BACKGROUND);
                controlsLayout.setVisibility(View.VISIBLE);
                updateSosMessage();

            }

        } else {
            if (application.getRegistrationStatus(trackerId) == null) {
                // if currently in the outside of locatable time range

                statusIcon.setImageResource(R.drawable.ic_visibility_off_24dp);
                statusIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
                controlsLayout.setBackgroundColor(ThemeColors.STATUS_BACKGROUND);

                // Offsets are added to the start of today, so they count from today's midnight and
                // describe only today's window.
                if (trackerItem.allowedDayTime.isTodayActuallyPermittedWeekDay()) {

                    String fromTimeDisplayShort = AppUtils.formatDateShort(J0(), trackerItem.allowedDayTime.getStartTimeStampOffset() + AppUtils.startOfToday());
                    String toTimeDisplayShort = AppUtils.formatDateShort(J0(), trackerItem.allowedDayTime.getEndTimeStampOffset() + AppUtils.startOfToday());
                    showStatusMessage(getString(R.string.Locatable_Time) + ": " + fromTimeDisplayShort + " ~ " + toTimeDisplayShort);

                } else {
                    showStatusMessage(getString(R.string.By_privacy_settings_you_cannot_locate_the_tracker_todayD));
                }
                controlsLayout.setVisibility(View.VISIBLE);

            } else {
                statusIcon.setImageResource(R.drawable.ic_sos_red_24dp);
                statusIcon.setColorFilter(null);
                controlsLayout.setBackgroundColor(ThemeColors.SOS_BACKGROUND);
                updateSosMessage();
                controlsLayout.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Cancels any running task first, so only one polling task posts messages. A cancelled
     * TimerTask cannot be scheduled again, so a new one is built each time. The first run is
     * immediate, and delay is the repeat period; Timer throws IllegalArgumentException if it is 0
     * or less.
     */
    private void startPolling(int delay) {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread only posts to the handler, which processes the message on its
                // own thread. arg1 carries viewMode as it was when the message was sent.
                Message message = Message.obtain(handler);
                message.what = 1;
                message.arg1 = viewMode;
                handler.sendMessage(message);
            }
        };
        timer.schedule(timerTask, 0, delay);
    }

    /**
     * Zone types 0 to 7 select colours: 0 home, 1–3 care, 4–6 no-go. Type 7 is built but never
     * added to the map or to circles.
     */
    private void addZoneCircle(LatLng center, int radius, int zoneType) {
        CircleOptions circleOptions = new CircleOptions();

        circleOptions.center(center);
        circleOptions.radius(radius);

        int fillColorInt = 0, lineColorInt = 0;
        switch (zoneType) {
            case 0:// Home Zone
                fillColorInt = R.color.homeZoneFillColor;
                lineColorInt = R.color.homeZoneStrokeColor;
                break;

            case 1:// Care Zone
            case 2:
            case 3:
                fillColorInt = R.color.careZoneFillColor;
                lineColorInt = R.color.careZoneStrokeColor;
                break;

            case 4:// No-go Zone
            case 5:
            case 6:
                fillColorInt = R.color.nogoZoneFillColor;
                lineColorInt = R.color.nogoZoneFillColor;
                break;

            case 7:
                fillColorInt = R.color.normalZoneFillColor;
                lineColorInt = R.color.normalZoneFillColor;
                break;
        }

        int fillColor = androidx.core.graphics.ColorUtils.setAlphaComponent(androidx.core.content.ContextCompat.getColor(getContext(), fillColorInt), 48);
        int lineColor = androidx.core.graphics.ColorUtils.setAlphaComponent(androidx.core.content.ContextCompat.getColor(getContext(), lineColorInt), 144);

        circleOptions.fillColor(fillColor);
        circleOptions.strokeColor(lineColor);
        circleOptions.strokeWidth(4);

        // Only circles added here are tracked, so the clear loop in updateMapContents removes
        // exactly these.
        if (zoneType != 7) {
            com.google.android.gms.maps.model.Circle circle = googleMap.addCircle(circleOptions);
            circles.add(circle);
        }
    }

    /**
     * Mode 0 shows the message and call controls. Modes 1 and 2 show the calendar panel. Touch
     * listeners are removed from hidden buttons. Any other mode leaves the panels as they were.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void updatePanelsForMode() {
        if (viewMode == LIVE_MODE) {
            idleTopPanel.setVisibility(View.VISIBLE);
            messageButton.setOnTouchListener(this);
            callLayout.setVisibility(View.VISIBLE);
            callButton.setOnTouchListener(this);
            activePanel.setVisibility(View.GONE);
            calendarButton.setOnTouchListener(null);
        } else if (viewMode == MODE_HISTORY || viewMode == 2) {
            idleTopPanel.setVisibility(View.GONE);
            messageButton.setOnTouchListener(null);
            callLayout.setVisibility(View.GONE);
            callButton.setOnTouchListener(null);
            activePanel.setVisibility(View.VISIBLE);
            calendarButton.setOnTouchListener(this);
        }
    }


    /**
     * Icon side is 48 dp times scale; for example, scale 0.65 gives 31.2 dp. zIndex equals scale,
     * so larger markers draw above smaller ones. The anchor puts the point one third across the
     * bottom edge.
     */
    private com.google.android.gms.maps.model.Marker addPulseMarker(LatLng latLng, float scale, int resId) {
        int size = AppUtils.dpToPx(J0(), 48f * scale);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);

        com.google.android.gms.maps.model.Marker markerNew = googleMap.addMarker(new MarkerOptions().position(latLng).title("LCTNSMMKPYTSNE").snippet(String.valueOf(0L)).anchor(0.33f, 1.0f).zIndex(scale).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(scaledBitmap)));

        bitmap.recycle();
        scaledBitmap.recycle();

        return markerNew;
    }

    /**
     * Codes 4096 and 8192 show their SOS texts. Any other code, or no entry for this tracker,
     * hides the text and sets the registration status to null. updateStatusPanel then takes its
     * non-SOS branches on the next call.
     */
    private void updateSosMessage() {

        if (!initialStateLoaded) {
            hideOverlayText();
        }

        Map<String, Integer> map = PrefsHelper.getStringIntMap(Parse.getApplicationContext(), "TRKRS_SSCAD_MAP");

        if (map != null && map.containsKey(trackerItem.objectId)) {

            int sosCode = map.get(trackerItem.objectId).intValue();

            if (sosCode == 4096) {

                statusText3.setText(getString(R.string.UrgentD_Call_me_immediatelyD));
                statusText3.setVisibility(View.VISIBLE);

            } else if (sosCode == 8192) {

                statusText3.setText(getString(R.string.Help_meE_I_am_in_a_situation_that_I_cannot_receive_callsC_so_consider_contacting_the_policeD));
                statusText3.setVisibility(View.VISIBLE);

            } else {
                statusText3.setText("");
                statusText3.setVisibility(View.GONE);
                int trackerId = (int) AppUtils.findIdByObjectId(J0(), trackerItem.objectId);
                ((MyApplication) (Parse.getApplicationContext())).putRegistrationStatus(trackerId, null);
            }

        } else {
            statusText3.setText("");
            statusText3.setVisibility(View.GONE);
            int trackerId = (int) AppUtils.findIdByObjectId(J0(), trackerItem.objectId);
            ((MyApplication) (Parse.getApplicationContext())).putRegistrationStatus(trackerId, null);
        }

    }

    /**
     * The argument is only checked for emptiness; markers come from the wayPoints2 and
     * pendingPoints fields.
     */
    private void drawWayPoints(ArrayList<WayPoint> wayPoints) {

        if (wayPoints.size() > 0) {

            int size = wayPoints2.size();

            for (int i = 0; i < size; i++) {

                com.google.android.gms.maps.model.Marker mapMarker = addTimedMarker(wayPoints2.get(i), 0.65f, 2131230875);

                // A selectedTimeStamp of 0 means no selection. If several points share the
                // selected timestamp, the last one drawn sets the info window and lastLatLng2.
                if (selectedTimeStamp != 0 && wayPoints2.get(i).timeStamp == selectedTimeStamp) {

                    googleMap.setInfoWindowAdapter(new PickupInfoWindowAdapter(getActivity(), wayPoints2.get(i), trackerItem.trackerPhotoFile));
                    mapMarker.showInfoWindow();
                    AppUtils.fadeIn(centerButton);
                    AppUtils.fadeIn(directionsButton);
                    lastLatLng2 = mapMarker.getPosition();

                    // The loading state is shown only while the info panel is already visible.
                    if (infoPanel.getVisibility() == View.VISIBLE) {
                        showLoading();
                    }

                }

            }

            size = pendingPoints.size();
            for (int i = 0; i < size; i++) {

                // Pending markers are scaled by their 1-based position among the pending points.
                com.google.android.gms.maps.model.Marker mapMarker = addTimedMarker(pendingPoints.get(i), scaleForCount(size, i + 1), 2131230961);

                if (selectedTimeStamp != 0 && pendingPoints.get(i).timeStamp == selectedTimeStamp) {

                    googleMap.setInfoWindowAdapter(new PickupInfoWindowAdapter(getActivity(), pendingPoints.get(i), trackerItem.trackerPhotoFile));
                    mapMarker.showInfoWindow();
                    AppUtils.fadeIn(centerButton);
                    AppUtils.fadeIn(directionsButton);
                    lastLatLng2 = mapMarker.getPosition();

                    if (infoPanel.getVisibility() == View.VISIBLE) {
                        showLoading();
                    }

                }

            }

        }

    }

    /**
     * Fills the tracker spinner and selects either the tracker requested by the activity,
     * a tracker with a pending SOS, or the last saved position.
     */
    private void loadTrackerSpinner() {
        if (C0() != null && J0() != null) {
            int count = ((MainActivity) C0()).getTrackerAdapter().getCount();
            if (count > 0) {
                intervalSpinner.setAdapter(((MainActivity) C0()).getTrackerAdapter());
                ArrayList<TrackerItem> trackerList = new ArrayList<>();
                Cursor cursor = ((MainActivity) C0()).getTrackerAdapter().getCursor();
                boolean foundRequestedTracker = false;
                boolean foundSosTracker = false;
                // The do-while reads the first row before any moveToNext, so it must only run
                // after moveToFirst on a non-empty cursor.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        trackerList.add(TrackerItem.fromCursor(cursor));
                    } while (cursor.moveToNext());

                    // A tracker requested through trackerObjectId takes priority. SOS
                    // registrations are only checked when no such request exists.
                    if (!TextUtils.isEmpty(((MainActivity) getActivity()).trackerObjectId)) {
                        int index = 0;
                        for (TrackerItem item : trackerList) {
                            if (!item.objectId.equals(((MainActivity) getActivity()).trackerObjectId)) {
                                index++;
                                continue;
                            }
                            // The index counts rows of the adapter's own cursor, so it matches the
                            // spinner position.
                            selectedIndex = index;
                            PrefsHelper.putInt(J0(), "TRACKER_POSITION", selectedIndex);
                            // A time stamp that is already selected is kept. The pending one is
                            // used only while selectedTimeStamp is still 0.
                            if (selectedTimeStamp == 0L) {
                                selectedTimeStamp = ((MainActivity) getActivity()).lastTimestamp;
                            }
                            foundRequestedTracker = true;
                            break;
                        }
                        ((MainActivity) getActivity()).trackerObjectId = null;
                    } else {
                        MyApplication application = (MyApplication) getActivity().getApplicationContext();
                        List<Integer> registrationKeys = application.getRegistrationKeys();
                        if (registrationKeys != null && registrationKeys.size() > 0) {
                            for (Integer key : registrationKeys) {
                                int registrationKey = key;
                                int status = application.getRegistrationStatus(registrationKey);
                                // Only registrations with status 0 or 1 are considered.
                                if (status != 0 && status != 1) {
                                    continue;
                                }
                                TrackerItem sosTracker = AppUtils.findTrackerItemById(J0(), registrationKey);
                                if (sosTracker != null && trackerList.size() > 0) {
                                    int index = 0;
                                    for (TrackerItem item : trackerList) {
                                        if (!item.objectId.equals(sosTracker.objectId)) {
                                            index++;
                                            continue;
                                        }
                                        // The tag lookup stops a second SOS dialog from being
                                        // added when one is already attached.
                                        if (getActivity().getSupportFragmentManager().findFragmentByTag("ssrcddltnmgdos") == null) {
                                            sosDialog = SosReceivedDialogFragment.newInstance(sosTracker.trackerName, registrationKey);
                                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                            ft.add(sosDialog, "ssrcddltnmgdos");
                                            ft.commitAllowingStateLoss();
                                        }
                                        selectedIndex = index;
                                        PrefsHelper.putInt(J0(), "TRACKER_POSITION", selectedIndex);
                                        foundSosTracker = true;
                                        break;
                                    }
                                    // The first registration that matches a listed tracker wins,
                                    // and the rest are not checked.
                                    if (foundSosTracker) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // With no requested or SOS tracker, the saved position is used. A saved position
                // at or past count is reset to 0 and stored, for example 5 with only 3 trackers.
                if (!foundRequestedTracker && !foundSosTracker) {
                    int savedPosition = PrefsHelper.getInt2(J0(), "TRACKER_POSITION", 0);
                    if (savedPosition >= count) {
                        selectedIndex = 0;
                        PrefsHelper.putInt(J0(), "TRACKER_POSITION", selectedIndex);
                    } else {
                        selectedIndex = savedPosition;
                    }
                }
                // Listeners are attached before setSelection, and the selection is made without
                // animation.
                intervalSpinner.setOnItemSelectedListener(this);
                intervalSpinner.setOnTouchListener(this);
                intervalSpinner.setSelection(selectedIndex, false);
                if (errorSnackbar != null) {
                    errorSnackbar.dismiss();
                }
            } else {
                // With no trackers, the spinner shows a single placeholder item and position 0 is
                // stored.
                selectedIndex = 0;
                updateTrackingControls();
                controlsLayout.setVisibility(View.INVISIBLE);
                clearWayPointOverlays();
                ArrayList<CharSequence> list = new ArrayList<>();
                list.add(k1(R.string.RB_No_Tracker_RB));
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(J0(),
                        R.layout.spinner_toolbar_title_item_dummy_disable,
                        R.id.TOOLBAR_SPINNER_TRACKER_NAME, list);
                intervalSpinner.setAdapter(adapter);
                PrefsHelper.putInt(J0(), "TRACKER_POSITION", selectedIndex);
                intervalSpinner.setSelection(selectedIndex, false);
                intervalSpinner.setOnItemSelectedListener(this);
                intervalSpinner.setOnTouchListener(this);
                if (pairingSnackbar != null) {
                    pairingSnackbar.dismiss();
                }
                View view = getView();
                // A duration of -2 is Snackbar.LENGTH_INDEFINITE, so the message stays until it is
                // dismissed.
                if (view != null) {
                    (errorSnackbar = Snackbar.make(view,
                            k1(R.string.No_tracker_is_availableD) + "\n"
                            + k1(R.string.Please_add_a_tracker_first_in_the_Tracker_List_menuD),
                            -2))
                            .setAction(k1(R.string.Button_ADD), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The click can arrive after C0() has gone null.
                                    if (getActivity() == null) return;
                                    // The add screen opens only while isOnline() is true.
                                    // Otherwise the click does nothing.
                                    if (((MyApplication) getActivity().getApplicationContext()).isModeOne()) {
                                        ((MainActivity) C0()).openTrackerList();
                                    }
                                }
                            });
                    // The two messages are joined with a newline, and the text view is allowed six
                    // lines to show them.
                    errorSnackbar.show();
                    ((TextView) errorSnackbar.getView().findViewById(R.id.snackbar_text))
                            .setMaxLines(6);
                }
            }
        }
    }

    /**
     * Adds a marker for a way point whose time is stored in causeExtra; the marker is faded
     * unless that time is still ahead, and gets another title when it is over 30 minutes old.
     */
    private Marker addTimedMarker(WayPoint wayPoint, float zIndex, int iconResId) {
        LatLng latLng = new LatLng(wayPoint.lati, wayPoint.longi);
        // The icon is 48 dp scaled by zIndex. For example, zIndex 1.5 gives 72 dp.
        int iconSize = AppUtils.dpToPx(J0(), 48.0F * zIndex);
        Bitmap source = BitmapFactory.decodeResource(getResources(), iconResId);
        Bitmap scaled = Bitmap.createScaledBitmap(source, iconSize, iconSize, false);
        Marker marker;
        // A way point with timeStamp 0 gets no marker and null is returned. The bitmaps are still
        // recycled.
        if (wayPoint.timeStamp != 0L) {
            long expiryWindow = TimeUnit.MINUTES.toMillis(30L);
            // causeExtra must hold a decimal millisecond time. Otherwise Long.parseLong throws
            // NumberFormatException.
            long scheduledTime = Long.parseLong(wayPoint.causeExtra);
            // For example, at 10:00 expiryTime is 9:30. A time of 9:20 gets the obsolete title at
            // alpha 0.6, 9:45 keeps the upcoming title at 0.6, and 10:10 is upcoming at full
            // alpha.
            long expiryTime = System.currentTimeMillis() - expiryWindow;
            String title = "upcmngpkpmkr";
            float markerAlpha = 0.6F;
            if (scheduledTime < expiryTime) {
                title = "obsltpkmkr";
            } else if (scheduledTime >= System.currentTimeMillis()) {
                markerAlpha = 1.0F;
            }
            marker = googleMap.addMarker(new MarkerOptions().position(latLng).title(title)
                    .snippet(String.valueOf(wayPoint.timeStamp))
                    .anchor(0.33F, 1.0F).alpha(markerAlpha).zIndex(zIndex)
                    .icon(BitmapDescriptorFactory.fromBitmap(scaled)));
            historyMarkers.add(marker);
        } else {
            marker = null;
        }
        // Both bitmaps are recycled on every path, whether or not a marker was added.
        source.recycle();
        scaled.recycle();
        return marker;
    }

    /**
     * Shows a message that hides itself after 15 seconds.
     */
    private void showStatusMessage(String message) {
        // An empty or null message changes nothing, and any message already shown keeps its timer.
        if (!TextUtils.isEmpty(message)) {
            statusText3.setVisibility(View.VISIBLE);
            // Removing the pending hide first makes each new message restart the full 15 seconds,
            // instead of being hidden early by an older post.
            statusText3.removeCallbacks(hideMessageRunnable);
            statusText3.setText(message);
            statusText3.postDelayed(hideMessageRunnable, 15000L);
            initialStateLoaded = true;
        }
    }

    private void drawRoute(ArrayList<WayPoint> wayPoints) {
        if (getContext() == null) return;
        if (wayPoints == null) return;
        if (googleMap == null) return;

        float linePixelDepth = AppUtils.dpToPx(J0(), 3.5f);

        PolylineOptions polylineOptions = new PolylineOptions()
                .width(linePixelDepth)
                .color(ThemeColors.COLOR_ROUTE)
                .geodesic(true);

        for (int index = 0; index < wayPoints.size(); index++) {
             polylineOptions.add(new LatLng(wayPoints.get(index).lati, wayPoints.get(index).longi));
        }

        // Only the latest route is held here, and resetTrackingTimer removes just that one.
        routePolyline = googleMap.addPolyline(polylineOptions);
    }

    private void showStatusText(String text) {
        statusText.setVisibility(View.VISIBLE);
        // No hide is posted here, so the text stays. Removing callbacks also cancels a hide still
        // pending from showStatusTextBriefly.
        statusText.removeCallbacks(hideStatusRunnable);
        statusText.setText(text);
    }

    private void drawSegment(WayPoint wayPoint, WayPoint startPoint) {
        if (googleMap == null) return;
        if (getContext() == null) return;

        float linePixelDepth = AppUtils.dpToPx(J0(), 3.5f);

        PolylineOptions polylineOptions = new PolylineOptions()
                .width(linePixelDepth)
                .color(ThemeColors.COLOR_ROUTE)
                .geodesic(true);

        polylineOptions.add(new LatLng(wayPoint.lati, wayPoint.longi),
                new LatLng(startPoint.lati, startPoint.longi));

        Polyline currentPolyline = googleMap.addPolyline(polylineOptions);

        // Segments are kept in polylines so resetTrackingTimer can remove them all.
        polylines.add(currentPolyline);
    }

    /**
     * Shows a text that hides itself after 3 seconds.
     */
    private void showStatusTextBriefly(String text) {
        statusText.setVisibility(View.VISIBLE);
        statusText.removeCallbacks(hideStatusRunnable);
        statusText.setText(text);
        statusText.postDelayed(hideStatusRunnable, 3000L);
    }

    /**
     * Adds a marker for every way point, opens the info window of the selected one
     * (or of the last one when none is selected yet) and then draws the route.
     */
    private void drawWayPoints2(ArrayList<WayPoint> wayPoints) {
        // An empty list adds no markers and leaves the selection untouched, but drawRoute still
        // runs.
        int size = wayPoints.size();
        for (int index = 0; index < size; index++) {
            int next = index + 1;
            float zIndex = scaleForRank(size, next);
            int lastIndex = size - 1;
            Marker marker;
            // Each marker is given the following way point so its icon can reflect how long the
            // tracker stayed. The last marker gets null.
            if (index < lastIndex) {
                marker = addWayPointMarker(wayPoints.get(index), wayPoints.get(next), zIndex);
            } else {
                marker = addWayPointMarker(wayPoints.get(index), null, zIndex);
            }
            // With a time stamp selected, only the matching marker is opened. Otherwise the last
            // marker is opened and its time stamp becomes the selection, so later redraws keep it.
            if (selectedTimeStamp != 0L) {
                // The marker is null when the map is null.
                if (marker != null && wayPoints.get(index).timeStamp == selectedTimeStamp) {
                    if (index < lastIndex) {
                        googleMap.setInfoWindowAdapter(new WayPointInfoWindowAdapter(getActivity(), wayPoints.get(index), wayPoints.get(next),
                                trackerItem.trackerPhotoFile));
                    } else {
                        googleMap.setInfoWindowAdapter(new WayPointInfoWindowAdapter(getActivity(), wayPoints.get(index), null,
                                trackerItem.trackerPhotoFile));
                    }
                    marker.showInfoWindow();
                    AppUtils.fadeIn(centerButton);
                    AppUtils.fadeIn(directionsButton);
                    lastLatLng2 = marker.getPosition();
                    // The info panel is refreshed only while it is visible.
                    if (infoPanel.getVisibility() == View.VISIBLE) {
                        showLoading();
                    }
                }
            } else if (index == lastIndex && marker != null) {
                googleMap.setInfoWindowAdapter(new WayPointInfoWindowAdapter(getActivity(), wayPoints.get(index), null,
                        trackerItem.trackerPhotoFile));
                marker.showInfoWindow();
                AppUtils.fadeIn(centerButton);
                AppUtils.fadeIn(directionsButton);
                lastLatLng2 = marker.getPosition();
                if (infoPanel.getVisibility() == View.VISIBLE) {
                    showLoading();
                }
                selectedTimeStamp = wayPoints.get(index).timeStamp;
            }
        }
        drawRoute(wayPoints);
    }

    private void requestLocationUpdates() {
        if (getContext() == null) return;

        // Updates are requested when at least one of the fine or coarse location checks returns 0.
        if (ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") != 0
                && ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            return;
        }
        if (locationClient == null) return;
        if (locationRequest == null) return;

        // Results are delivered on the main looper, so handleLocation runs on the UI thread.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    /**
     * Adds a way point marker; its icon depends on the cause and on whether the tracker
     * stayed there for more than a minute before moving to the next point.
     */
    private Marker addWayPointMarker(WayPoint wayPoint, WayPoint nextWayPoint, float zIndex) {
        if (googleMap == null) return null;

        LatLng latLng = new LatLng(wayPoint.lati, wayPoint.longi);
        int iconId;
        switch (wayPoint.cause) {
            case 0:
            case 1:
            case 2:
            case 7:
                // The next point's timeStayedInPrevWp is the time spent at this point. Only more
                // than one minute, that is over 60000 ms, selects the stayed icon.
                if (nextWayPoint != null && nextWayPoint.timeStayedInPrevWp != 0L
                        && nextWayPoint.timeStayedInPrevWp > TimeUnit.MINUTES.toMillis(1L)) {
                    iconId = 2131231052;
                } else {
                    iconId = 2131231049;
                }
                break;
            case 3:
            case 6:
                if (nextWayPoint != null && nextWayPoint.timeStayedInPrevWp != 0L
                        && nextWayPoint.timeStayedInPrevWp > TimeUnit.MINUTES.toMillis(1L)) {
                    iconId = 2131231053;
                } else {
                    iconId = 2131231050;
                }
                break;
            case 5:
                iconId = 2131231051;
                break;
            default:
                iconId = 0;
        }
        // Way point icons are 24 dp scaled by zIndex, half the base size used by addTimedMarker.
        int iconSize = AppUtils.dpToPx(J0(), 24.0F * zIndex);
        Bitmap source = BitmapFactory.decodeResource(getResources(), iconId);
        Bitmap scaled = Bitmap.createScaledBitmap(source, iconSize, iconSize, false);
        // The icon is anchored at its centre, unlike the timed marker, which hangs from its bottom
        // edge.
        Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng).title("WPMKPYTER")
                .snippet(String.valueOf(wayPoint.timeStamp)).anchor(0.5F, 0.5F).zIndex(zIndex)
                .icon(BitmapDescriptorFactory.fromBitmap(scaled)));
        // Kept in liveMarkers so resetTrackingTimer can remove it.
        liveMarkers.add(marker);
        source.recycle();
        scaled.recycle();
        return marker;
    }

    /**
     * Cancels the current task, clears the live markers and route lines, then starts a new
     * periodic task.
     */
    private void resetTrackingTimer() {

        // may be reset from other part of the program
        cancelRefreshTask();

        // A TimerTask cannot be scheduled twice, so a new one is built on every reset.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // run() executes on the Timer thread. Sending a message hands the work to the
                // handler's looper, and viewMode is read at every tick.
                Message message = Message.obtain(handler);
                message.what = 1;
                message.arg1 = viewMode;
                handler.sendMessage(message);
            }
        };

        zoomToWayPoints();

        for (Marker m : liveMarkers) {
            m.remove();
        }
        liveMarkers.clear();
        if (routePolyline != null)  routePolyline.remove();

        for (Polyline p : polylines) {
            p.remove();
        }
        polylines.clear();

        // The first tick is immediate, and later ticks come every playerSetting milliseconds.
        // Timer.schedule rejects a period below 1.
        timer.schedule(timerTask, 0L, playerSetting);
    }

    private void drawZones(TrackerItem trackerItem) {
        Marker zoneMarker;
        if (!TextUtils.isEmpty(trackerItem.homeZone.zoneName)) {
            LatLng latLng = new LatLng(trackerItem.homeZone.lati, trackerItem.homeZone.longi);

            // The home zone uses type 0.
            zoneMarker = addMarker(latLng, 0);
            addZoneCircle(latLng, trackerItem.homeZone.radius, 0);
        } else {
            zoneMarker = null;
        }

        int counter = 0;
        for (CircularZone v : trackerItem.careZones) {
            if (!TextUtils.isEmpty(v.zoneName)) {
                LatLng latLng = new LatLng(v.lati, v.longi);
                // Care zone types follow list position: 1, 2, then 3 for every later one. The
                // counter advances even for unnamed zones.
                int zoneType = (counter == 0) ? 1 : ((counter == 1) ? 2 : 3);

                zoneMarker = addMarker(latLng, zoneType);
                addZoneCircle(latLng, v.radius, zoneType);
            }
            counter++;
        }

        counter = 0;
        for (CircularZone v : trackerItem.noGoZones) {
            if (!TextUtils.isEmpty(v.zoneName)) {
                LatLng latLng = new LatLng(v.lati, v.longi);
                // No-go zone types are 4, 5, then 6 for the rest, counted the same way.
                int zoneType = (counter == 0) ? 4 : ((counter == 1) ? 5 : 6);

                zoneMarker = addMarker(latLng, zoneType);
                addZoneCircle(latLng, v.radius, zoneType);
            }

            counter++;
        }

        // zoneMarker ends up as the last zone drawn. No-go zones come after care zones, which come
        // after the home zone.
        if (zoneMarker != null) zoneMarker.hideInfoWindow();
    }

    private void removeLocationUpdates() {
        // Returns early when detached or when no location client was created, so it can be called
        // at any point in the lifecycle.
        if (getContext() == null) return;
        if ( locationClient == null ) return;
        locationClient.removeLocationUpdates(locationCallback);
    }

    private Marker addMarker(LatLng latLng, int type) {
        // Returns null while the map is not ready, so callers must handle a null marker.
        if (googleMap == null) return null;
        // Type 7 yields no marker and is not added to markers.
        if (type == 7) return null; // type 7 is not placed on the map
        MarkerOptions markerOptions = new MarkerOptions().position(latLng);
        markerOptions.title("ZNMKPYTER");
        // The type is stored as the snippet, so it can be read back from the marker itself.
        markerOptions.snippet(String.valueOf(type));

        // Icons are decoded to a 24 dp square, converted to pixels for this screen density.
        int dst = AppUtils.dpToPx(getContext(), 24.0F);
        int resid = 0;
        switch (type) {
            case 0:
                resid = 2131230910;
                break;
            case 1:
            case 2:
            case 3:
                resid = 2131230877;
                break;
            case 4:
            case 5:
            case 6:
                resid = 2131230962;
                break;
            default:
                break;
        }
        Bitmap bitmap = AppUtils.decodeSampledBitmap(getResources(), resid, dst, dst);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

        Marker marker = googleMap.addMarker(markerOptions);
        // Google Maps keeps at most one info window open, so the most recently added marker's
        // window is the one shown.
        marker.showInfoWindow();
        // Only markers actually placed on the map are collected here.
        markers.add(marker);
        bitmap.recycle();
        return marker;
    }

    private void cancelRefreshTask() {
        if ( timerTask != null ) {
            timerTask.cancel();
            // Clearing the reference makes a second call a no-op.
            timerTask = null;
        }
    }

    public void updateTrackingControls() {

        // Nothing is touched until an activity, a context and optionsMenu are all available. Any
        // other viewMode than 0, 1 or 2 also leaves the menu and views unchanged.
        if (getActivity() == null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        if ( optionsMenu == null ) {
            return;
        }

        // With no tracker selected, every item is disabled, export included, and the status bar is
        // hidden.
        if ( trackerItem == null ) {

            optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(false);
            optionsMenu.findItem(R.id.ACTION_CURRENT_LOCATION_REQ).setEnabled(false);
            optionsMenu.findItem(R.id.ACTION_START_ENFORCED_TRACKING_REQ).setEnabled(false);
            optionsMenu.findItem(R.id.ACTION_END_ENFORCED_TRACKING_REQ).setEnabled(false);
            optionsMenu.findItem(R.id.ACTION_EXPORT_LOCATION_FILE).setEnabled(false);

            controlsLayout.setVisibility(View.INVISIBLE);
            statusText3.setText("");
            statusText3.setVisibility(View.GONE);

            return;
        }

        // A pairing state of 2 is handled exactly like an expired service period: every request
        // item is disabled and only export stays enabled.
        boolean isTrackerPaired = trackerItem.billingData.getPairingState() == 2;
        boolean isTrackerServicePeriodExpired = false;
        // If the expiry check throws, the tracker is treated as not expired and the request items
        // stay available.
        try {
            isTrackerServicePeriodExpired = trackerItem.isServicePeriodExpired();
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        // view mode 0: tracking data available; 1 and 2: nothing to show
        if (viewMode == LIVE_MODE) {

            // Requests need both a login status of 1 and a non-empty username. Otherwise only
            // export is left enabled.
            if (
                trackerItem.trackerLoginStatus == 1 &&
                !TextUtils.isEmpty(trackerItem.trackerUsername)
            ) {

                if ( isTrackerServicePeriodExpired || isTrackerPaired ) {

                    optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(false);
                    optionsMenu.findItem(R.id.ACTION_CURRENT_LOCATION_REQ).setEnabled(false);
                    optionsMenu.findItem(R.id.ACTION_START_ENFORCED_TRACKING_REQ).setEnabled(false);
                    optionsMenu.findItem(R.id.ACTION_END_ENFORCED_TRACKING_REQ).setEnabled(false);
                    optionsMenu.findItem(R.id.ACTION_EXPORT_LOCATION_FILE).setEnabled(true);

                    controlsLayout.setVisibility(View.INVISIBLE);
                    statusText3.setText("");
                    statusText3.setVisibility(View.GONE);

                } else {

                    MyApplication application = (MyApplication) context.getApplicationContext();
                    // The id is narrowed to int before it is used as the key for registration
                    // status and privacy permission.
                    int id = (int) AppUtils.findIdByObjectId(context, trackerItem.objectId);

                    if (application.getRegistrationStatus(id) == null) {
                        optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(false);
                    } else {
                        optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(true);
                    }
                    // A current-location request is allowed only inside the permitted weekday and
                    // time range.
                    if (!trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                        optionsMenu.findItem(R.id.ACTION_CURRENT_LOCATION_REQ).setEnabled(false);
                    } else {
                        optionsMenu.findItem(R.id.ACTION_CURRENT_LOCATION_REQ).setEnabled(true);
                    }
                    optionsMenu.findItem(R.id.ACTION_EXPORT_LOCATION_FILE).setEnabled(true);

                    // enfTrkExpTS is compared with System.currentTimeMillis(), so enforced
                    // tracking counts as running while its expiry is still ahead. For example, an
                    // expiry 60000 ms after now keeps Start disabled for another minute.
                    if ( trackerItem.enfTrkExpTS > System.currentTimeMillis() ) {

                        optionsMenu.findItem(R.id.ACTION_START_ENFORCED_TRACKING_REQ).setEnabled(false);

                        // While enforced tracking runs outside the permitted window, End is
                        // disabled as well, so neither enforced-tracking action is available.
                        if (!trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {

                            optionsMenu.findItem(R.id.ACTION_END_ENFORCED_TRACKING_REQ).setEnabled(false);

                            // A non-null registration status means an SOS is pending. The SOS
                            // icon, background and message then take the place of every other
                            // status icon in this method.
                            if (application.getRegistrationStatus(id) == null) {
                                statusIcon.setImageResource(R.drawable.ic_visibility_off_24dp);
                                statusIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
                                controlsLayout.setBackgroundColor(ThemeColors.STATUS_BACKGROUND);
                                controlsLayout.setVisibility(View.VISIBLE);
                                // Before the initial state is loaded, the status text is cleared.
                                // Afterwards, whatever text it already holds is left in place.
                                if (!initialStateLoaded) {
                                    statusText3.setText("");
                                    statusText3.setVisibility(View.GONE);
                                }
                            } else {
                                statusIcon.setImageResource(R.drawable.ic_sos_red_24dp);
                                // The red SOS drawable is shown without the tint applied to the
                                // other status icons.
                                statusIcon.setColorFilter(null);
                                controlsLayout.setBackgroundColor(ThemeColors.SOS_BACKGROUND);
                                controlsLayout.setVisibility(View.VISIBLE);
                                updateSosMessage();
                            }

                        } else {

                            optionsMenu.findItem(R.id.ACTION_END_ENFORCED_TRACKING_REQ).setEnabled(true);

                            if ( application.getRegistrationStatus(id) == null) {
                                statusIcon.setImageResource(R.drawable.ic_timer_24dp);
                                statusIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
                                controlsLayout.setBackgroundColor(ThemeColors.STATUS_BACKGROUND);
                                controlsLayout.setVisibility(View.VISIBLE);
                                // Gives text like "<Current_Route_Tracking>: ~ <relative expiry
                                // time>".
                                String statusText3Str = getString(R.string.Current_Route_Tracking)
                                        + ": ~ " + AppUtils.formatRelativeTime(context, trackerItem.enfTrkExpTS);
                                statusText3.setText(statusText3Str);
                                statusText3.setVisibility(View.VISIBLE);
                            } else {
                                statusIcon.setImageResource(R.drawable.ic_sos_red_24dp);
                                statusIcon.setColorFilter(null);
                                controlsLayout.setBackgroundColor(ThemeColors.SOS_BACKGROUND);
                                controlsLayout.setVisibility(View.VISIBLE);
                                updateSosMessage();
                            }

                        }

                    } else {

                        boolean isPrivacyPermitted;
                        MyApplication myApplication = (MyApplication) getContext().getApplicationContext();
                        // The stored privacy flag is brought in line with the weekday and time
                        // window. It is granted when the window is open and revoked when it
                        // closes, and the worker is enqueued only on such a change, so a refresh
                        // with no change schedules nothing.
                        if ( !myApplication.isPrivacyGranted(id) ) {
                            isPrivacyPermitted = false;
                            if (trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                                // automatically grant privacy permission
                                ((MainActivity) getActivity()).isDataLoaded();
                                myApplication.putPrivacyPermission(id, true);
                                TrackersCheckWorker.enqueue(getContext(), "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI", null);
                                isPrivacyPermitted = true;
                            } else {
                                isPrivacyPermitted = false;
                            }
                        } else {
                            isPrivacyPermitted = true;
                            if (!trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange() && myApplication.isPrivacyGranted(id) ) {
                                // automatically deny privacy permission
                                ((MainActivity) getActivity()).isDataLoaded();
                                myApplication.putPrivacyPermission(id, false);
                                TrackersCheckWorker.enqueue(getContext(), "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI", null);
                                isPrivacyPermitted = false;
                            }
                        }
                        // Start is offered only when enforced tracking is not running and privacy
                        // is permitted. End is never enabled on this path.
                        if ( isPrivacyPermitted ) {

                            optionsMenu.findItem(R.id.ACTION_START_ENFORCED_TRACKING_REQ).setEnabled(true);
                            optionsMenu.findItem(R.id.ACTION_END_ENFORCED_TRACKING_REQ).setEnabled(false);

                            if ( application.getRegistrationStatus(id) == null ) {
                                controlsLayout.setVisibility(View.INVISIBLE);
                                statusText3.setText("");
                                statusText3.setVisibility(View.GONE);
                            } else {
                                statusIcon.setImageResource(R.drawable.ic_sos_red_24dp);
                                statusIcon.setColorFilter(null);
                                controlsLayout.setBackgroundColor(ThemeColors.SOS_BACKGROUND);
                                controlsLayout.setVisibility(View.VISIBLE);
                                updateSosMessage();
                            }

                        } else {

                            optionsMenu.findItem(R.id.ACTION_START_ENFORCED_TRACKING_REQ).setEnabled(false);
                            optionsMenu.findItem(R.id.ACTION_END_ENFORCED_TRACKING_REQ).setEnabled(false);

                            if ( application.getRegistrationStatus(id) == null ) {
                                statusIcon.setImageResource(R.drawable.ic_visibility_off_24dp);
                                statusIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
                                controlsLayout.setBackgroundColor(ThemeColors.STATUS_BACKGROUND);
                                controlsLayout.setVisibility(View.VISIBLE);
                                // Same rule as the enforced-tracking branch: the text is cleared
                                // only before the initial state is loaded.
                                if (!initialStateLoaded) {
                                    statusText3.setText("");
                                    statusText3.setVisibility(View.GONE);
                                }
                            } else {
                                statusIcon.setImageResource(R.drawable.ic_sos_red_24dp);
                                statusIcon.setColorFilter(null);
                                controlsLayout.setBackgroundColor(ThemeColors.SOS_BACKGROUND);
                                controlsLayout.setVisibility(View.VISIBLE);
                                updateSosMessage();
                            }

                        }

                    }

                }

            } else {

                optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(false);
                optionsMenu.findItem(R.id.ACTION_CURRENT_LOCATION_REQ).setEnabled(false);
                optionsMenu.findItem(R.id.ACTION_START_ENFORCED_TRACKING_REQ).setEnabled(false);
                optionsMenu.findItem(R.id.ACTION_END_ENFORCED_TRACKING_REQ).setEnabled(false);
                optionsMenu.findItem(R.id.ACTION_EXPORT_LOCATION_FILE).setEnabled(true);

                controlsLayout.setVisibility(View.INVISIBLE);
                statusText3.setText("");
                statusText3.setVisibility(View.GONE);

            }

        } else if ( viewMode == MODE_HISTORY || viewMode == 2 ) {

            // In modes 1 and 2, only the SOS cancellation item depends on the tracker. The request
            // items are always disabled here and export is always enabled.
            if ( trackerItem.trackerLoginStatus == 1 && !TextUtils.isEmpty(trackerItem.trackerUsername)) {
                if ( isTrackerServicePeriodExpired || isTrackerPaired ) {
                    optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(false);
                } else {
                    MyApplication application = (MyApplication) context.getApplicationContext();
                    int id = (int) AppUtils.findIdByObjectId(context, trackerItem.objectId);
                    if ( application.getRegistrationStatus(id) == null ) {
                        optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(false);
                    } else {
                        optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(true);
                    }
                }
            } else {
                optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(false);
            }

            optionsMenu.findItem(R.id.ACTION_CURRENT_LOCATION_REQ).setEnabled(false);
            optionsMenu.findItem(R.id.ACTION_START_ENFORCED_TRACKING_REQ).setEnabled(false);
            optionsMenu.findItem(R.id.ACTION_END_ENFORCED_TRACKING_REQ).setEnabled(false);
            optionsMenu.findItem(R.id.ACTION_EXPORT_LOCATION_FILE).setEnabled(true);

            controlsLayout.setVisibility(View.INVISIBLE);
            statusText3.setText("");
            statusText3.setVisibility(View.GONE);

        }

    }

    @Override
    public void onViewRangeSelected(int mode, long startTime, long endTime) {
        Context context = C0();
        if (null == context) return;

        if (trackerItem == null) {
            showStatusTextBriefly(getString(R.string.No_tracker_is_availableD));
            return;
        }
        if (mode == LIVE_MODE) {
            viewMode = LIVE_MODE;
            infoText.setText(getString(R.string.LIVE));
            showPairingStatus();
        } else if (mode == MODE_HISTORY) {
            viewMode = MODE_HISTORY;
            infoText.setText(getString(R.string.HISTORY));

            View target = getView();
            if (target != null) {
                statusSnackbar = Snackbar.make(target,
                        k1(R.string.SENTENCE_In_the_History_View) + "\n" + k1(R.string.Some_option_menus_are_not_allowed_in_the_History_ViewD),
                        Snackbar.LENGTH_LONG);
                // Either branch clears statusSnackbar from its callback, so the field is null
                // whenever no history notice is held.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N_MR1) {
                    statusSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            statusSnackbar = null;
                        }
                    });
                }else{
                    statusSnackbar.setCallback(new Snackbar.Callback(){
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            statusSnackbar = null;
                        }
                    });
                }
                statusSnackbar.setAction("Action", null).setDuration(6000).show();
                // The message joins two sentences with a newline, so the text view allows up to 6
                // lines.
                TextView tv = statusSnackbar.getView().findViewById(R.id.snackbar_text);
                tv.setMaxLines(6);
            }
        }
        // Zero means no day has been picked, so switching modes always discards the last picked
        // date.
        pickedYear = pickedMonth = pickedDay = 0;

        updatePanelsForMode();
        updateTrackingControls();

        // Any running playback is stopped and rewound to index 0 before the new range is stored
        // and reloaded.
        if (playState != STATE_NONE) {
            cancelRefreshTask();
            clearWayPointOverlays();
            AppUtils.fadeOut(controlContainer);
            routeIndex = 0;
            playState = STATE_NONE;
            isPlaybackStarted = false;
        }
        // The range is stored before both loaders are triggered below, whichever mode was chosen.
        liveViewStartTime = startTime;
        this.endTime = endTime;

        showStatusTextBriefly(getString(R.string.LoadingD));
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_LIVE_MODE, null, this);
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_HISTORY_MODE, null, this);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Context applicationContext = J0();
        if (C0() == null || applicationContext == null) {
            return;
        }

        switch (requestCode) {
            case 3:
                break;
            // These are the same request settings as in onCreate: a 30 s interval with 10 s as the
            // fastest. Keep both places in sync.
            case REQ_CODE_GPS:
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        locationClient = LocationServices.getFusedLocationProviderClient(applicationContext);
                        locationRequest = LocationRequest.create();
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        locationRequest.setInterval(30000L);
                        locationRequest.setFastestInterval(10000L);

                        if (googleMap != null &&
                                (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                 ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                            googleMap.setMyLocationEnabled(true);
                            googleMap.setOnMyLocationButtonClickListener(this);
                        }
                        startLocationTracking();
                        checkLocationSettings();
                    }
                    break;
                    // When the user cancels, an alert is shown and the host activity is finished.
                    case Activity.RESULT_CANCELED: {
                        String message = applicationContext.getString(R.string.Google_Play_Services_must_be_installedD);
                        String title = applicationContext.getString(R.string.Alert);
                        AppUtils.showOkDialog(applicationContext, title, message);

                        getActivity().finish();
                    }
                    break;
                }
                break;
        }
    }

    @Override
    public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
        // In portrait with the info panel hidden, the map recentres on the tapped marker and keeps
        // the current zoom. focusedLatLng is recorded in every case.
        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait && infoPanel.getVisibility() != View.VISIBLE) {
            com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(marker.getPosition(), googleMap.getCameraPosition().zoom);
            googleMap.animateCamera(cu);
        }
        focusedLatLng = marker.getPosition();
        if (infoPanel.getVisibility() == View.VISIBLE) {
            showLoading();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() != null) {
            getActivity().getLifecycle().addObserver(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context applicationContext = J0();
        if (applicationContext == null) return;

        setHasOptionsMenu(true);
        setRetainInstance(true);

        liveMarkers = new ArrayList<>();
        historyMarkers = new ArrayList<>();
        markers = new ArrayList<>();
        circles = new ArrayList<>();
        // Playback ticks are handled on the main thread.
        handler = new TrackingHandler(Looper.getMainLooper(), this);
        polylines = new ArrayList<>();
        currentPolyline = null;
        lastLatLng = null;

        animator = null;

        // The location client is only created when the check passes. Otherwise onActivityResult builds it when
        // request code 6 comes back with RESULT_OK.
        boolean check = checkPlayServices(REQ_CODE_GPS);
        if (check) {
            locationClient = LocationServices.getFusedLocationProviderClient(applicationContext);
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30000L);
            locationRequest.setFastestInterval(10000L);
        }
        EventBus.getDefault().register(this);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_tracking_map_fragment, menu);

        // The menu reference is kept so updateTrackingControls can update its items. It is only
        // set after inflation.
        optionsMenu = menu;
        updateTrackingControls();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle res) {
        super.onCreateView(inflater, container, res);

        // Tracking starts here only if permission is already granted. The view is inflated either
        // way.
        boolean permission = requestLocationPermissions();
        if (permission) {
            startLocationTracking();
        }
        View view = inflater.inflate(R.layout.fragment_tracking_map, container, false);

        return view;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
        Context context = C0();
        Context applicationContext = J0();
        if (context == null || applicationContext == null) {
            return;
        }
        this.googleMap = map;

        mapType = PrefsHelper.getInt2(applicationContext, "MAP_TYPE", 1);

        // In region code 1 only map types 1 and 4 are kept. Any other stored type is replaced by 1
        // and written back to preferences.
        if (AppUtils.getRegionCode(applicationContext) == 1) {
            switch (mapType) {
                case 1:
                case 4:
                    break;
                default:
                    mapType = 1;
                    PrefsHelper.putInt(applicationContext, "MAP_TYPE", mapType);
                    break;
            }
        }

        this.googleMap.setMapType(mapType);

        // Top map padding of 40 dp, converted to pixels for this device.
        int dp = AppUtils.dpToPx(applicationContext, 40.0F);
        this.googleMap.setPadding(0, dp, 0, 0);
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        this.googleMap.getUiSettings().setCompassEnabled(true);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        this.googleMap.getUiSettings().setRotateGesturesEnabled(true);
        this.googleMap.getUiSettings().setScrollGesturesEnabled(true);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
        this.googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        this.googleMap.getUiSettings().setMapToolbarEnabled(true);

        this.googleMap.setOnMapClickListener(this);
        this.googleMap.setOnMapLongClickListener(this);

        // Runs each time the camera stops. Above zoom 18.5 it either recentres a followed point at
        // 16.3 over 2.5 s or pulls the zoom back to 18.5. At or below 18.5 it recentres a followed
        // point at the current zoom and records that zoom in lastZoom.
        this.googleMap.setOnCameraIdleListener(new com.google.android.gms.maps.GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (null == googleMap || null == C0()) {
                    return;
                }

                float zoom = googleMap.getCameraPosition().zoom;
                if (zoom > ZOOM_LIMIT_NEAR_PREFERRED) {
                    if (cameraFollowing) {
                        LatLng location = findSelectedLatLng();
                        if (location != null) {
                            com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(location, 16.3F);

                            googleMap.animateCamera(cu, (int) ANIMATION_LONGCAMERA_MILLISECOND, null);
                            if (viewMode == LIVE_MODE && trackerItem != null && !TextUtils.isEmpty(trackerItem.trackerPhotoFile)) {
                                findSelectedWayPoint();
                            }
                        }
                    } else {
                        googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(ZOOM_LIMIT_NEAR_PREFERRED), ANIMATION_CAMERA_MILLISECOND, null);
                    }
                } else {
                    if (cameraFollowing) {
                        LatLng location = findSelectedLatLng();
                        if (location != null) {
                            com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(location, zoom);
                            googleMap.animateCamera(cu, ANIMATION_CAMERA_MILLISECOND, null);
                            if (viewMode == LIVE_MODE && trackerItem != null && !TextUtils.isEmpty(trackerItem.trackerPhotoFile)) {
                                findSelectedWayPoint();
                            }
                            lastZoom = zoom;
                        }
                    } else {
                        // The car-mode recentre fires only on the first unfollowed stop after a
                        // followed one. For example, a followed stop at zoom 14 stores lastZoom =
                        // 14, and the next plain stop jumps to 16.3 because 14 < 15.3. lastZoom is
                        // then reset to 0 below.
                        if (lastZoom != 0f && lastZoom < ZOOM_LIMIT_FOR_CAR_MODE) {
                            LatLng location = findSelectedLatLng();
                            if (location != null) {
                                com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(location, 16.3F);
                                googleMap.animateCamera(cu, ANIMATION_CAMERA_MILLISECOND, null);
                            }
                        }
                    }
                }

                // cameraFollowing lasts for a single camera stop. lastZoom survives only into the
                // stop right after a followed one.
                if (cameraFollowing) {
                    cameraFollowing = false;
                } else {
                    lastZoom = 0f;
                }

                // "m" selects metric and "feet" selects imperial. Any other stored value leaves
                // the scale unit as it was.
                String distUnit = PrefsHelper.getString2(C0(), k1(R.string.TOP_PREF_KEY_COMMON_DISTANCE_UNIT), "m");
                if (distUnit.equals("m")) {
                    mapScaleView.setIsMiles(false);
                } else if (distUnit.equals("feet")) {
                    mapScaleView.setIsMiles(true);
                }

                // Types 2 and 4 use the satellite scale colour. All other values, including
                // unknown ones, use the default.
                switch (mapType) {
                    case 1:
                        mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_MAP);
                        break;
                    case 2:
                        mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_SATELLITE);
                        break;
                    case 3:
                        mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_MAP);
                        break;
                    case 4:
                        mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_SATELLITE);
                        break;
                    default:
                        mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_MAP);
                        break;
                }

                // The scale needs latitude as well as zoom because ground distance per pixel
                // shrinks away from the equator.
                mapScaleView.update(googleMap.getCameraPosition().zoom, googleMap.getCameraPosition().target.latitude);
            }
        });

        this.googleMap.setOnMarkerClickListener(this);

        this.googleMap.setOnInfoWindowClickListener(this);
        this.googleMap.setOnInfoWindowCloseListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowCloseListener() {
            public void onInfoWindowClose(com.google.android.gms.maps.model.Marker marker) {
                if (getActivity() == null) return;

                AppUtils.fadeOut(centerButton);
                AppUtils.fadeOut(directionsButton);
            }
        });

        // The my-location layer is only enabled when this permission check returns true.
        if (requestPermissionsForMode(17)) {
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.setOnMyLocationButtonClickListener(this);
        }
        // isFollowing makes the refresh run only once, even if the map becomes ready again.
        if (isRefreshing) {
            if (!isFollowing) {
                this.updateMapContents();
                isFollowing = true;
            }
        } else {
            LatLng currentLatLng = getCurrentLatLng();
            // The camera jumps to the device position only when nothing has been drawn yet and no
            // last position exists. This keeps an existing view from being overridden.
            if (currentLatLng != null && (wayPoints.size() + historyWayPoints.size() + circles.size()) == 0 && lastLatLng == null) {
                this.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(currentLatLng));
            }
        }
    }

    @Override
    public void onDestroy() {
        Context context = C0();
        if (null == context) return;

        hideBottomText();
        hideOverlayText();

        // A cancelled java.util.Timer cannot schedule again, and this one is final. After this
        // point the instance never runs timed work again.
        timer.cancel();
        ((MyApplication) context.getApplicationContext()).setMapFragmentListener(null);
        ((MyApplication) context.getApplicationContext()).setTrackerUpdateListener(null);
        // Pending playback ticks are removed before the handler is dropped, so onPlaybackTick
        // never runs after teardown.
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Pairs with the register call at the end of onCreate.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * Returns null when the stored map is missing or has no entry for the key. The Parse
     * application context lets this run without an attached fragment.
     */
    Integer getTrackerPairingStatus(String k) {
        Context applicationContext = Parse.getApplicationContext();
        Map<String, Integer> map = PrefsHelper.getStringIntMap(applicationContext, "TRKRS_PRNGSTS_MAP");
        if (map != null && map.containsKey(k))
            return map.get(k);
        else
            return null;
    }


    boolean hasTrackerPairingStatus(String k) {
        Context applicationContext = Parse.getApplicationContext();
        Map<String, Integer> map = PrefsHelper.getStringIntMap(applicationContext, "TRKRS_PRNGSTS_MAP");
        return (map != null && map.containsKey(k));
    }

    @Override
    public void onSendLocation(ArrayList<String> selectedList, LatLng location) {
        Context context = C0();
        if (null == context) return;

        // An empty selection does nothing.
        int size = selectedList.size();
        if (size > 0) {
            // Recipients are joined with ';', including a trailing one. For example, ["111","222"]
            // gives "smsto:111;222;".
            StringBuffer sb = new StringBuffer("smsto:");
            for (String item : selectedList) {
                sb.append(item + ";");
            }
            String smsTo = sb.toString();
            // The shared link opens the location at map zoom 12.
            String message = k1(R.string.Location) + ":\nhttps://maps.google.com/maps?q=" + location.latitude + "," + location.longitude + "&z="
                    + 12 + "\n\n\n"
                    + "<" + k1(R.string.Install_and_try_the_GeoFamily_appD) + " " + k1(R.string.geofamily_app_package_shorten_url) + ">";

            Intent intentSms = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsTo));
            intentSms.putExtra("sms_body", message);
            try {
                startActivity(intentSms);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                CustomToast.showLong(Parse.getApplicationContext(),
                        getString(R.string.There_are_no_other_apps_that_support_the_featureD));
            }
        }
    }


    @Override
    public void onDetach() {
        if (pairingSnackbar != null) {
            pairingSnackbar.dismiss();
        }
        if (errorSnackbar != null) {
            errorSnackbar.dismiss();
        }
        if (fab != null) {
            fab.show();
        }

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }

        if (cardView != null)
            cardView.setVisibility(View.GONE);

        if (animator != null)
            animator.cancel();

        // The current marker and lastLatLng are cleared so the next map-ready pass can move the
        // camera to the device position again.
        if (currentPolyline != null) {
            currentPolyline.remove();
            currentPolyline = null;
        }
        lastLatLng = null;

        if (googleMap != null) {
            googleMap.clear();
        }

        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch below dereferences both C0() and J0(). If either returns null, the item is
        // handed to the superclass untouched.
        if (C0() == null || J0() == null) return super.onOptionsItemSelected(item);

        // Any exception thrown in a branch is printed and the item goes to the superclass. UI
        // changes made before the throw are not rolled back.
        try {
            MyApplication application = (MyApplication) getActivity().getApplicationContext();
            FragmentManager fm = getActivity().getSupportFragmentManager();

            int id = item.getItemId();
            if (id == R.id.ACTION_SET_LIVE_VIEW) { // date picker dialog for live view
                if (fm.findFragmentByTag("dttmpckrdlgtnmgtgne") == null) {
                    dateTimeRangeDialog = DateTimeRangeSelectionDialogFragment.newInstance(0);
                    dateTimeRangeDialog.show(fm, "dttmpckrdlgtnmgtgne");
                }

            } else if (id == R.id.ACTION_SET_HISTORY_VIEW) {
                FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                if (mFragmentManager.findFragmentByTag("dttmpckrdlgtnmgtgne") == null) {
                    dateTimeRangeDialog = DateTimeRangeSelectionDialogFragment.newInstance(1);
                    dateTimeRangeDialog.show(mFragmentManager, "dttmpckrdlgtnmgtgne");
                }
                return true;

            } else if (id == R.id.ACTION_SOS_CANCELLATION_REQ) {
                // check parameters
                // tracker item check
                if (trackerItem == null) return true;

                // application check
                int id_ = (int) AppUtils.findIdByObjectId(getContext(), trackerItem.objectId);
                // An unregistered unit cannot request SOS cancellation. The menu item is hidden,
                // but only if the options menu already exists, and the status panel is redrawn
                // before the toast.
                if (application.getRegistrationStatus(id_) == null) {  // check if the unit is registered yet
                    if (optionsMenu != null) {
                        MenuItem item_SOS_CANCEL_REQ = optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ);
                        item_SOS_CANCEL_REQ.setVisible(false);
                    }

                    // The privacy window takes precedence over the enforced-tracking timer. When
                    // both apply, the visibility-off icon is shown.
                    if (!trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                        statusIcon.setImageResource(R.drawable.ic_visibility_off_24dp);
                        statusIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
                        controlsLayout.setBackgroundColor(ThemeColors.STATUS_BACKGROUND);
                        controlsLayout.setVisibility(View.VISIBLE);

                    } else if (trackerItem.enfTrkExpTS > System.currentTimeMillis()) {
                        statusIcon.setImageResource(R.drawable.ic_timer_24dp);
                        statusIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
                        controlsLayout.setBackgroundColor(ThemeColors.STATUS_BACKGROUND);
                        controlsLayout.setVisibility(View.VISIBLE);

                    } else {
                        controlsLayout.setVisibility(View.INVISIBLE);
                    }
                    CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.Not_doneD));

                    return true;

                } else if (!application.isIccidMatching()) {
                    final String accountIccid = application.getIccid();
                    if (accountIccid.length() >= 18) {  // 18 characters
                        // an ICCID of 18 or more characters points to an Android OS update
                        AppUtils.showOkDialog(getContext(), getString(R.string.Important_Notice),
                                getString(R.string.Not_Allowed) + ".\n" +
                                        getString(R.string.Android_OS_has_been_newly_updatedD) + "\n" +
                                        getString(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu));
                    } else {
                        AppUtils.showOkDialog(getContext(), getString(R.string.Important_Notice),
                                getString(R.string.Not_Allowed) + ".\n" +
                                        getString(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD) + "\n" +
                                        k1(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD));
                    }
                    return true;

                } else if (!AppUtils.isNetworkAvailable(J0())) {
                    CustomToast.showLong(getContext().getApplicationContext(),
                            getString(R.string.Network_connection_problemD_Try_again_laterD));
                    return true;

                } else if (trackerItem.isServicePeriodExpired()) {
                    // This tag is shared by every branch that reports an expired service period,
                    // so repeated taps reuse one tag.
                    serviceExpiredDialog = showRotateDialog("SRVCXPRDLGFRGMNTTGTGYE",
                            7, R.string.Alert,
                            R.string.SENTENCE_The_service_period_for_the_tracker_has_expired, R.string.Button_OK, 0);
                    return true;

                }

                // This dialog is reached only after the registration, ICCID, network and
                // service-period checks all pass, in that order.
                cancellationDialog = showRotateDialog("sscnclltndlgtnmga",
                        5, R.string.Confirm,
                        R.string.Are_you_sure_you_want_to_request_the_cancellation_of_SOSQ,
                        R.string.Request_SOS_Cancellation, R.string.Button_CANCEL);

            } else if (id == R.id.ACTION_CURRENT_LOCATION_REQ) {
                // check parameters
                if (trackerItem == null) return true;

                // check ICCID matching
                if (!application.isIccidMatching()) {
                    final String accountIccid = application.getIccid();
                    if (accountIccid.length() >= 18) {  // 18 characters
                        // an ICCID of 18 or more characters points to an Android OS update
                        AppUtils.showOkDialog(getContext(), getString(R.string.Important_Notice),
                                getString(R.string.Not_Allowed) + ".\n" +
                                        getString(R.string.Android_OS_has_been_newly_updatedD) + "\n" +
                                        getString(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu));
                    } else {
                        AppUtils.showOkDialog(getContext(), getString(R.string.Important_Notice),
                                getString(R.string.Not_Allowed) + ".\n" +
                                        getString(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD) + "\n" +
                                        k1(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD));
                    }
                    return true;
                }

                if (!AppUtils.isNetworkAvailable(getContext())) {
                    CustomToast.showLong(getContext().getApplicationContext(),
                            getString(R.string.Network_connection_problemD_Try_again_laterD));
                    return true;
                }

                if (trackerItem.isServicePeriodExpired()) {
                    serviceExpiredDialog = showRotateDialog("SRVCXPRDLGFRGMNTTGTGYE",
                            7, R.string.Alert,
                            R.string.SENTENCE_The_service_period_for_the_tracker_has_expired, R.string.Button_OK, 0);
                    return true;
                }

                // A location type of 0 is rejected before the privacy window is checked, so that
                // message wins when both apply.
                if (trackerItem.trackerLocType == 0) {
                    AppUtils.showOkDialog(getContext(), getString(R.string.Alert),
                            k1(R.string.SENTENCE_You_cannot_recognize_the_location_of_the_tracker_user));
                    return true;
                } else if (!trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                    AppUtils.showOkDialog(getContext(), getString(R.string.Alert),
                            k1(R.string.The_time_when_the_tracker_users_location_is_not_recognized_by_the_privacy_protection_settings_for_tacker_userD));
                    return true;
                }

                // The request is throttled against lastUpdateTime. Zero means no request has been
                // recorded yet, so the dialog opens. Otherwise the request is refused until
                // ONE_MINUTE has passed since lastUpdateTime. For example, with lastUpdateTime at
                // 10:00:00, a tap at 10:00:40 only warns, and the first tap at or after 10:00:00
                // plus ONE_MINUTE opens the dialog.
                if (lastUpdateTime != 0L && System.currentTimeMillis() < lastUpdateTime + ThemeColors.ONE_MINUTE) {
                    showStatusTextBriefly(getString(R.string.Try_again_in_one_minuteD));
                    String msg = k1(R.string.Try_again_in_one_minuteD) + "\n" +
                            k1(R.string.SENTENCE_If_the_counterpart_location_hasnAt_been_received_for_more_than_2_H_3_minutes);

                    AppUtils.showOkDialog(getContext(), getString(R.string.Alert), msg);
                } else {
                    // show dialog
                    FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                    // The dialog is created only when the lookup by this tag returns null.
                    // Repeated taps therefore cannot stack a second copy.
                    if (mFragmentManager.findFragmentByTag("CRNTLCTNRQSTDGFRGTMNGA") == null) {
                        currentLocationDialog = DocumentDialogFragment.newInstance(10, true);
                        currentLocationDialog.show(mFragmentManager, "CRNTLCTNRQSTDGFRGTMNGA");
                    }
                }
            } else if (id == R.id.ACTION_START_ENFORCED_TRACKING_REQ) {
                // check condition first
                if (trackerItem == null) return true;

                // check ICCID matching
                if (!application.isIccidMatching()) {
                    final String accountIccid = application.getIccid();
                    if (accountIccid.length() >= 18) {  // 18 characters
                        // an ICCID of 18 or more characters points to an Android OS update
                        AppUtils.showOkDialog(getContext(), getString(R.string.Important_Notice),
                                getString(R.string.Not_Allowed) + ".\n" +
                                        getString(R.string.Android_OS_has_been_newly_updatedD) + "\n" +
                                        getString(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu));
                    } else {
                        AppUtils.showOkDialog(getContext(), getString(R.string.Important_Notice),
                                getString(R.string.Not_Allowed) + ".\n" +
                                        getString(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD) + "\n" +
                                        k1(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD));
                    }
                    return true;
                }

                // Interval is the time left until today's privacy window closes: start of today
                // plus the window's end offset, minus now. For example, with an end offset of
                // 18:00 and the time now 17:57, the interval is 3 minutes.
                long startTime = AppUtils.startOfToday();
                long interval = trackerItem.allowedDayTime.getEndTimeStampOffset() + startTime - System.currentTimeMillis();

                boolean condition1 = trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange();
                // A window whose end minus start is exactly 24 hours never closes, so the
                // five-minute cutoff is never applied to it.
                boolean condition2 = trackerItem.allowedDayTime.getEndTimeStampOffset() - trackerItem.allowedDayTime.getStartTimeStampOffset() != TimeUnit.HOURS.toMillis(24);
                boolean condition3 = interval < TimeUnit.MINUTES.toMillis(5);

                // Enforced tracking is refused only when all three conditions hold: inside the
                // window, the window is not a full day, and less than 5 minutes remain. Outside
                // the window this test passes, and the later privacy check rejects the request
                // instead.
                if (condition1 && condition2 && condition3) {
                    AppUtils.showOkDialog(J0(), k1(R.string.Alert), k1(R.string.SENTENCE_The_current_route_tracking_mode_cannot_be_started_now));
                    return true;

                } else if (!AppUtils.isNetworkAvailable(J0())) {
                    CustomToast.showLong(getContext().getApplicationContext(),
                            getString(R.string.Network_connection_problemD_Try_again_laterD));
                    return true;

                } else if (trackerItem.isServicePeriodExpired()) {
                    serviceExpiredDialog = showRotateDialog("SRVCXPRDLGFRGMNTTGTGYE",
                            7, R.string.Alert,
                            R.string.SENTENCE_The_service_period_for_the_tracker_has_expired, R.string.Button_OK, 0);
                    return true;

                }

                if (trackerItem.trackerLocType == 0) {
                    AppUtils.showOkDialog(getContext(), getString(R.string.Alert),
                            k1(R.string.SENTENCE_You_cannot_recognize_the_location_of_the_tracker_user));
                    return true;
                } else if (!trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                    AppUtils.showOkDialog(getContext(), getString(R.string.Alert),
                            k1(R.string.The_time_when_the_tracker_users_location_is_not_recognized_by_the_privacy_protection_settings_for_tacker_userD));
                    return true;
                }

                int[] integerSet;
                int timeInterval, duration;
                // interval time
                integerSet = getResources().getIntArray(R.array.enforcedTrackTimeIntervalValueSet);
                timeInterval = PrefsHelper.getInt2(J0(), "ENF_TRK_TIME_INTERVAL", integerSet[1]);

                // total duration
                integerSet = getResources().getIntArray(R.array.enforcedTrackDurationValueSet);
                duration = PrefsHelper.getInt2(J0(), "ENF_TRK_DURATION", integerSet[1]);

                // for enforced tracking
                FragmentManager fm1 = getActivity().getSupportFragmentManager();
                // The tag check keeps a second setup dialog from opening. The preferences above
                // are still read on every tap.
                if (fm1.findFragmentByTag("jnftrckngstpdlgtnmgtgpkf") == null) {
                    intervalDurationDialog = IntervalDurationSetupDialogFragment.newInstance(
                            0,
                            timeInterval, trackerItem.rptMinMovInMeter, duration);
                    intervalDurationDialog.show(fm1, "jnftrckngstpdlgtnmgtgpkf");

                }
                return true;
            } else if (id == R.id.ACTION_END_ENFORCED_TRACKING_REQ) {
                if (trackerItem == null) return true;

                // Ending enforced tracking is gated only by network and service period. ICCID,
                // location type and privacy window are not checked, so tracking can always be
                // stopped from here.
                if (!AppUtils.isNetworkAvailable(getContext())) {
                    CustomToast.showLong(getContext().getApplicationContext(),
                            getString(R.string.Network_connection_problemD_Try_again_laterD));
                    return true;
                } else if (trackerItem.isServicePeriodExpired()) {
                    serviceExpiredDialog = showRotateDialog("SRVCXPRDLGFRGMNTTGTGYE",
                            7, R.string.Alert,
                            R.string.SENTENCE_The_service_period_for_the_tracker_has_expired, R.string.Button_OK, 0);
                    return true;

                }

                requestTrackerUpdate(); // end of enforced tracking
                return true;

            } else if (id == R.id.ACTION_EXPORT_SCREENSHOT) {
                // The export items require at least one waypoint across the live and history lists
                // combined. Either list alone is enough.
                int sizeOfWayPoints = wayPoints.size() + historyWayPoints.size();
                if (sizeOfWayPoints > 0) {
                    shareScreenshot();
                } else {
                    CustomToast.showLong(J0().getApplicationContext(), getString(R.string.No_waypoint_is_availableD));
                }
                return true;

            } else if (id == R.id.ACTION_EXPORT_KML_FILE) {  // KML export
                int sizeOfWayPoints = wayPoints.size() + historyWayPoints.size();
                if (sizeOfWayPoints > 0) {
                    exportKml();
                } else {
                    CustomToast.showLong(J0().getApplicationContext(), getString(R.string.No_waypoint_is_availableD));
                }
                return true;

            } else if (id == R.id.ACTION_EXPORT_GPX_FILE) {  // GPX export
                int sizeOfWayPoints = wayPoints.size() + historyWayPoints.size();
                if (sizeOfWayPoints > 0) {
                    exportGpx();
                } else {
                    CustomToast.showLong(J0().getApplicationContext(), getString(R.string.No_waypoint_is_availableD));
                }
                return true;

            } else if (id == R.id.ACTION_DELETE_WAYPOINTS) {
                FragmentManager fm1 = getActivity().getSupportFragmentManager();
                if (fm1.findFragmentByTag("dttmpckrdlgtnmgtgne") == null) {
                    // Live view, history view and deletion share one date-range dialog tag, so at
                    // most one of them is open at a time. Only the newInstance argument (0, 1 or
                    // 2) tells them apart.
                    dateTimeRangeDialog = DateTimeRangeSelectionDialogFragment.newInstance(2);
                    dateTimeRangeDialog.show(fm1, "dttmpckrdlgtnmgtgne");
                }
                return true;
            } else if (id == R.id.ACTION_NOTES_ON_USE) {
                FragmentManager fm1 = getActivity().getSupportFragmentManager();
                // The notes dialog has its own tag, so it can be open alongside the other dialogs
                // but never twice.
                if (fm1.findFragmentByTag("NTSNSFRGMNTTGTCENSDHGDGSJDJG") == null) {
                    notesDialog = DocumentDialogFragment.newInstance(12, true);
                    notesDialog.show(fm1, "NTSNSFRGMNTTGTCENSDHGDGSJDJG");
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onSosAcknowledged(int senderId) {
		if (getActivity() == null) {
			return;
		}

		((MyApplication) C0().getApplicationContext()).putRegistrationStatus(senderId, 2);
	}

	/**
	 * Returns true when the back press closed the info panel, so the caller should not handle it
	 * further. Returns false without a host.
	 */
	public boolean consumeBackPress() {
		if (getActivity() == null) {
			return false;
		}

		if (infoPanel.getVisibility() == View.VISIBLE) {
			hideStreetView();
			return true;
		}

		return false;
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No loader is created without a tracker or for an unknown id; null is returned in both
		// cases.
		if (trackerItem == null) {
			return null;
		}

		switch (id) {
			case LOADER_ID_LIVE_MODE: {
				String selection;

				if (liveViewStartTime != 0) {
					if (endTime == 0) {
						// Loader 100 takes every cause except 4, oldest first. Loader 101 takes
						// only cause 4 and filters on cause_ext as quoted text rather than
						// datetime.
						selection = "trackeritemobjectid='" + trackerItem.objectId + "' AND cause<>4 AND datetime>=" + liveViewStartTime + " AND accuracy<=" + accuracyThreshold;
					} else {
						selection = "trackeritemobjectid='" + trackerItem.objectId + "' AND cause<>4 AND datetime>=" + liveViewStartTime + " AND datetime<=" + endTime + " AND accuracy<=" + accuracyThreshold;
					}
				} else if (endTime != 0) {
					selection = "trackeritemobjectid='" + trackerItem.objectId + "' AND cause<>4 AND datetime<=" + endTime + " AND accuracy<=" + accuracyThreshold;
				} else {
					selection = "trackeritemobjectid='" + trackerItem.objectId + "' AND cause<>4 AND accuracy<=" + accuracyThreshold;
				}

				return new CursorLoader(C0(), WaypointContentUri.contentUri, DatabaseColumns.locationColumns, selection, null, "datetime ASC");
			}
			case LOADER_ID_HISTORY_MODE: {
				String startTimeString = String.valueOf(liveViewStartTime);
				String endTimeString = String.valueOf(endTime);
				String selection;
				if (liveViewStartTime != 0) {
					if (endTime == 0) {
						selection = "trackeritemobjectid='" + trackerItem.objectId + "' AND cause=4 AND cause_ext>='" + startTimeString + "'";
					} else {
						selection = "trackeritemobjectid='" + trackerItem.objectId + "' AND cause=4 AND cause_ext>='" + startTimeString + "' AND cause_ext<='" + endTimeString + "'";
					}
				} else {
					if (endTime == 0) {
						selection = "trackeritemobjectid='" + trackerItem.objectId + "' AND cause=4";
					} else {
						selection = "trackeritemobjectid='" + trackerItem.objectId + "' AND cause=4 AND cause_ext<='" + endTimeString + "'";
					}
				}

				return new CursorLoader(C0(), WaypointContentUri.contentUri, DatabaseColumns.locationColumns, selection, null, "cause_ext DESC");
			}
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cur) {
		if (getActivity() == null) {
			return;
		}

		if (cur == null) {
			return;
		}

		if (loader.getId() == LOADER_ID_LIVE_MODE) {
			pendingCount++;

			// pendingCount was already raised, so a missing tracker still counts toward the pair.
			// The return skips the camera pass and dataLoaded for this call.
			if (trackerItem == null) {
				return;
			}

			// The do/while loops below read the first row after moveToFirst without checking it.
			// They rely on this count being positive.
			if (cur.getCount() > 0) {
				if (!trackerItem.objectId.equals("DDPNDNGBJCTIDDDA") && !trackerItem.objectId.equals("DLTPNDBJCTIDETEL")) {
					for (com.google.android.gms.maps.model.Marker marker : markers) {
						marker.hideInfoWindow();
						marker.remove();
					}
					for (com.google.android.gms.maps.model.Circle circle : circles) {
						circle.remove();
					}
					markers.clear();
					circles.clear();
					clearWayPointOverlays();

					int old_size = wayPoints.size();
					String prevTrackerId = "";

					if (old_size > 0) {
						prevTrackerId = wayPoints.get(0).trItemObjId;
					}

					if (viewMode == LIVE_MODE) {
						wayPoints.clear();
						cur.moveToFirst();
						do {
							WayPoint wayPoint = WayPoint.fromCursor(cur);
							wayPoints.add(wayPoint);
						} while (cur.moveToNext());

						int new_size = wayPoints.size();

						// The newest point is selected only when a non-empty list grew. For
						// example, going from 5 to 7 points selects the 7th point's timestamp,
						// while a first load from 0 keeps the old selection.
						if (old_size != 0 && new_size > old_size) {
							selectedTimeStamp = wayPoints.get(new_size - 1).timeStamp;
						}

						if (googleMap != null) {
							drawZones(trackerItem);

							if (playState == STATE_NONE) {
								drawWayPoints2(wayPoints);

								if (wayPoints.size() > 0) {
									// A changed first trItemObjId means another tracker is shown,
									// so the whole route is refitted instead of panning to the new
									// point.
									if (TextUtils.isEmpty(prevTrackerId) || !prevTrackerId.equals(wayPoints.get(0).trItemObjId)) {
										cameraUpdateFlags = cameraUpdateFlags | 0x2;
									} else {
										if ((old_size != wayPoints.size()) || forceRefresh) {
											if (old_size < wayPoints.size()) {
												cameraUpdateFlags = cameraUpdateFlags | 0x8;
											} else if (old_size > wayPoints.size()) {
												cameraUpdateFlags = cameraUpdateFlags | 0x4;
											}
										}
									}
								}
							} else {
								refreshProgress();

								// State 2 resumes polling only while routeIndex is still inside
								// the route. At the end, the button is left as it is.
								if (playState == 2) {
									if (routeIndex < wayPoints.size()) {
										startPolling(playerSetting);
										playButton.setImageResource(com.cyvenex.geo_quest.geofamily.R.drawable.ic_pause_36dp);
										playButton.setColorFilter(ThemeColors.activeIconColor);
									}
								}
								// redraw route
								redrawRouteUpTo(routeIndex);

								if (old_size != wayPoints.size() || forceRefresh) {
									zoomToWayPoints();
								}
							}

							if (!TextUtils.isEmpty(prevTrackerId) && !prevTrackerId.equals(wayPoints.get(0).trItemObjId)) {
								updateTrackingControls();
							} else if (wayPoints.size() > old_size) {
								updateTrackingControls();
							}
						}
					} else if ((viewMode == MODE_HISTORY) || (viewMode == 2)) {
						wayPoints.clear();
						cur.moveToFirst();
						do {
							WayPoint wayPoint = WayPoint.fromCursor(cur);
							// In these modes the rows are also filtered in memory to
							// liveViewStartTime..endTime, inclusive at both ends.
							if (wayPoint.timeStamp >= liveViewStartTime && wayPoint.timeStamp <= endTime) {
								wayPoints.add(wayPoint);
							}
						} while (cur.moveToNext());

						if (googleMap != null) {
							drawZones(trackerItem);

							if (playState == STATE_NONE) {
								drawWayPoints2(wayPoints);

								if (wayPoints.size() > 0) {
									if (TextUtils.isEmpty(prevTrackerId) || !prevTrackerId.equals(wayPoints.get(0).trItemObjId)) {
										cameraUpdateFlags = cameraUpdateFlags | 0x1;
									} else {
										if ((old_size != wayPoints.size()) || forceRefresh) {
											cameraUpdateFlags = cameraUpdateFlags | 0x4;
										}
									}
								}
							} else {
								refreshProgress();

								if (playState == 2) {
									if (routeIndex < wayPoints.size()) {
										startPolling(playerSetting);
										playButton.setImageResource(com.cyvenex.geo_quest.geofamily.R.drawable.ic_pause_36dp);
										playButton.setColorFilter(ThemeColors.activeIconColor);
									}
								}

								zoomToWayPoints();

								// redraw route
								redrawRouteUpTo(routeIndex);

								if (wayPoints.size() > 0) {
									if (TextUtils.isEmpty(prevTrackerId) || !prevTrackerId.equals(wayPoints.get(0).trItemObjId)) {
										zoomToWayPoints();
									} else {
										if ((old_size != wayPoints.size()) || forceRefresh) {
											zoomToWayPoints();
										}
									}
								}
							}
						}
					}
				}
			} else {
				clearWayPointOverlays();

				int old_size = wayPoints.size();
				String prevTrackerId = "";

				if (old_size > 0) {
					prevTrackerId = wayPoints.get(0).trItemObjId;
				}

				// With no live points left, any playback is stopped and rewound, so routeIndex
				// cannot point past the emptied list.
				if (playState != STATE_NONE) {
					cancelRefreshTask();

					AppUtils.fadeOut(controlContainer);

					routeIndex = 0;
					playState = STATE_NONE;

					isPlaybackStarted = false;
				}

				wayPoints.clear();

				// The selection is cleared only when both the live and history lists are empty.
				if (historyWayPoints.size() == 0) {
					selectedTimeStamp = 0L;
				}

				if (googleMap != null) {
					for (com.google.android.gms.maps.model.Marker marker : markers) {
						marker.hideInfoWindow();
						marker.remove();
					}
					for (com.google.android.gms.maps.model.Circle circle : circles) {
						circle.remove();
					}
					markers.clear();
					circles.clear();
					drawZones(trackerItem);

					if (TextUtils.isEmpty(prevTrackerId)) {
						cameraUpdateFlags = cameraUpdateFlags | 0x2;
					} else {
						if ((old_size != wayPoints.size()) || forceRefresh) {
							cameraUpdateFlags = cameraUpdateFlags | 0x4;
						}
					}

					if (viewMode == LIVE_MODE) {
						updateTrackingControls();
					}
				}
			}

			// This is set even when the cursor rows were skipped for the two fixed object ids
			// above.
			dataLoaded = true;
		} else if (loader.getId() == LOADER_ID_HISTORY_MODE) {
			pendingCount++;

			if (cur.getCount() > 0) {
				String prevTrackerId = "";

				int old_size = historyWayPoints.size();
				if (old_size > 0) {
					prevTrackerId = historyWayPoints.get(0).trItemObjId;
				}

				historyWayPoints.clear();
				cur.moveToFirst();
				do {
					WayPoint wayPoint = WayPoint.fromCursor(cur);
					historyWayPoints.add(wayPoint);
				} while (cur.moveToNext());

				if (wayPoints2 != null) {
					wayPoints2.clear();
				}

				if (pendingPoints != null) {
					pendingPoints.clear();
				}

				// j mirrors the index of wPoint, so historyWayPoints.get(j) is the current point.
				int new_size = historyWayPoints.size();
				int j = 0;
				long lastTimestamp = 0;
				for (WayPoint wPoint : historyWayPoints) {

					if (!TextUtils.isEmpty(wPoint.causeExtra)) {
						// points older than 30 minutes are kept apart from recent ones
						if (Long.parseLong(wPoint.causeExtra) < System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(30L)) {
							wayPoints2.add(wPoint);
						} else {
							pendingPoints.add(wPoint);
						}

						// lastTimestamp keeps the largest timeStamp among points with a non-empty
						// causeExtra. It becomes the selection only at the last index, and only
						// when a non-empty list grew.
						if (TextUtils.isEmpty(prevTrackerId) || prevTrackerId.equals(historyWayPoints.get(0).trItemObjId)) {
							if (j >= 0 && historyWayPoints.get(j).timeStamp > lastTimestamp) {
								lastTimestamp = historyWayPoints.get(j).timeStamp;
							}

							if (j == new_size - 1 && old_size != 0 && new_size > old_size) {
								selectedTimeStamp = lastTimestamp;
							}
						}
					}
					j++;
				}

				if (googleMap != null && !TextUtils.isEmpty(trackerItem.trackerUsername) && historyWayPoints.size() > 0) {
					clearRouteLines();

					if (historyWayPoints.size() > 0) {
						if (TextUtils.isEmpty(prevTrackerId) || !prevTrackerId.equals(historyWayPoints.get(0).trItemObjId)) {
							cameraUpdateFlags = cameraUpdateFlags | 0x10;
						} else {
							if ((old_size != historyWayPoints.size()) || forceRefresh) {
								if (old_size < historyWayPoints.size()) {
									cameraUpdateFlags = cameraUpdateFlags | 0x20;
								} else if (old_size > historyWayPoints.size()) {
									cameraUpdateFlags = cameraUpdateFlags | 0x10;
								}
							}
						}
					}
				}
			} else {
				for (com.google.android.gms.maps.model.Marker marker : historyMarkers) {
					marker.remove();
				}
				historyMarkers.clear();

				if (wayPoints2 != null) {
					wayPoints2.clear();
				}

				if (pendingPoints != null) {
					pendingPoints.clear();
				}

				int old_size = historyWayPoints.size();
				String prevTrackerId = "";

				if (old_size > 0) {
					prevTrackerId = historyWayPoints.get(0).trItemObjId;
				}

				historyWayPoints.clear();

				if (wayPoints.size() == 0) {
					selectedTimeStamp = 0L;
				}

				if (googleMap != null) {
					// historyWayPoints is empty here, so old_size > 0 means points disappeared
					// (0x10). The 0x20 branch is reached only through forceRefresh when the list
					// was already empty.
					if ((old_size != historyWayPoints.size()) || forceRefresh) {
						if (old_size > historyWayPoints.size()) {
							cameraUpdateFlags = cameraUpdateFlags | 0x10;
						} else {
							cameraUpdateFlags = cameraUpdateFlags | 0x20;
						}
					}
				}
			}
		}

		// Both loaders, 100 and 101, must report before the camera moves. Each onLoadFinished adds
		// one to pendingCount and ORs flags into cameraUpdateFlags. Both fields are reset
		// afterwards, so the next pair starts clean.
		if (pendingCount >= 2) {
			// With nothing to draw, the camera only centres on the current location. newLatLng
			// keeps the current zoom.
			if (wayPoints.size() + historyWayPoints.size() + circles.size() == 0) {
				if (googleMap != null) {
					final LatLng latLng = getCurrentLatLng();
					if (latLng != null) {
						final CameraUpdate cu = CameraUpdateFactory.newLatLng(latLng);
						googleMap.moveCamera(cu);
					}
				}
			} else {
				if (googleMap != null) {
					// Only the first set flag in this chain acts, in the order 0x1, 0x2, 0x4, 0x8,
					// 0x10, 0x20. For example, flags 0x2|0x20 fit all points and follow; the pan
					// that 0x20 asks for is dropped.
					if ((cameraUpdateFlags & 0x1) == 0x1) {
						zoomToFitAll(true);
					} else if ((cameraUpdateFlags & 0x2) == 0x2) {
						zoomToFitAll(true);
						cameraFollowing = true;
					} else if ((cameraUpdateFlags & 0x4) == 0x4) {
						zoomToFitAll(false);
					} else if ((cameraUpdateFlags & 0x8) == 0x8) {
						// 0x8 and 0x20 pan to the selected point over 1500 ms and keep the current
						// zoom level.
						final LatLng latLng = findSelectedLatLng();
						if (latLng != null) {
							final CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom);
							googleMap.animateCamera(cu, 1500, null);
							cameraFollowing = true;
						}
					} else if ((cameraUpdateFlags & 0x10) == 0x10) {
						// While lastUpdateTime2 is still 0, zoomToFitAll gets true, the same
						// argument used for a tracker switch.
						if (lastUpdateTime2 == 0) {
							zoomToFitAll(true);
						} else {
							zoomToFitAll(false);
						}
					} else if ((cameraUpdateFlags & 0x20) == 0x20) {
						final LatLng latLng = findSelectedLatLng();
						if (latLng != null) {
							final CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom);
							googleMap.animateCamera(cu, 1500, null);
							cameraFollowing = true;
						}
					}
				}
			}

			// updateMapContents runs once, after the first complete pair of loads with a map. isFollowing
			// then stays true.
			if (!isFollowing) {
				if (googleMap != null) {
					updateMapContents();
					isFollowing = true;
				}
			}

			pendingCount = 0;
			cameraUpdateFlags = 0;
			// forceRefresh applies to one full camera pass and is cleared only after both loaders
			// have reported.
			if (forceRefresh) {
				forceRefresh = false;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (getContext() == null) {
			return;
		}

		outState.putInt("VWWRKGMDEGW", viewMode);

		String dateInfoFlag = null;
		if (viewMode == LIVE_MODE) {
			dateInfoFlag = "WP_LIVE_VIEW_DI_FLAG";
		} else if (viewMode == MODE_HISTORY) {
			dateInfoFlag = "WP_HISTORY_VIEW_DI_FLAG";
		}

		boolean isDailyDate = PrefsHelper.getBoolean2(J0().getApplicationContext(), dateInfoFlag, false);

		// The start and end time are saved only when the date-info flag for the current view mode
		// is off. The flag is looked up only for modes 0 and 1.
		if (!isDailyDate) {
			outState.putLong("NONDISTRTDTTIMETIN", liveViewStartTime);
			outState.putLong("NONDINDDTTIMEDIN", endTime);
		}

		outState.putInt("WPPLRSTERPY", playState);
		outState.putInt("WPPLRCNTRPY", routeIndex);
		outState.putInt("WPPLRSPDRPYP", playerSetting);
		outState.putLong("CRNTINFWINTSPNOT", selectedTimeStamp);
		outState.putFloat("CRNTGPSACRC", accuracyThreshold);
		outState.putParcelable("LCSMLTLNTSNY", lastLatLng);
		outState.putInt("VW_DTYRNEW", pickedYear);
		outState.putInt("VW_DTMNTHNE", pickedMonth);
		outState.putInt("VW_DTDYNE", pickedDay);
	}

	public void refreshIfMainActive() {
		if (getActivity() == null) {
			return;
		}

		// The tracker spinner is refreshed only after MainActivity reports its data as loaded.
		if (((MainActivity) getActivity()).isDataLoaded()) {
			loadTrackerSpinner();
		}
	}

    @Override
    public void onRightButtonClick(int buttonId) {
        if (getContext() == null) return;
        // Only button id 10 is handled, and it sends a location request for the selected tracker.
        if (buttonId == 10) {
            if (trackerItem == null) {
                CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.Not_doneD));
                return;
            }

            String authToken;
            MyApplication myApplication = (MyApplication) getContext().getApplicationContext();
            // A mismatched ICCID blocks the request. An ICCID of 18 or more characters gets the
            // OS-update notice, and a shorter one gets the SIM-changed notice.
            if (!myApplication.isIccidMatching()) {
                String iccid = myApplication.getIccid();
                TextUtils.isEmpty(iccid);
                if (iccid.length() >= 18) {
                    AppUtils.showOkDialog(getContext(), getString(R.string.Important_Notice), getString(R.string.Not_Allowed) + ".\n" + getString(R.string.Android_OS_has_been_newly_updatedD) + "\n" +
                            getString(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu));
                } else {
                    AppUtils.showOkDialog(getContext(), getString(R.string.Important_Notice), getString(R.string.Not_Allowed) + ".\n" + getString(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD) +
                            "\n" + getString(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD));
                }
                return;
            }

            if (!AppUtils.isNetworkAvailable(getContext())) {
                CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.Network_connection_problemD_Try_again_laterD));
                return;
            }

            boolean serviceExpired = false;

            // If the expiry check throws, the service is treated as not expired and the request
            // goes ahead.
            try {
                serviceExpired = trackerItem.isServicePeriodExpired();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (serviceExpired) {
                // The reference is kept in serviceExpiredDialog.
                serviceExpiredDialog = showRotateDialog("SRVCXPRDLGFRGMNTTGTGYE",
                        7, R.string.Alert,
                        R.string.SENTENCE_The_service_period_for_the_tracker_has_expired, R.string.Button_OK, 0);

            } else if (trackerItem.trackerLocType == 0) {
                AppUtils.showOkDialog(getContext(), getString(R.string.Alert), getString(R.string.SENTENCE_You_cannot_recognize_the_location_of_the_tracker_user));

            } else {
                authToken = myApplication.getAuthToken();
                new ParseDotComApi2().sendLocationRequestPush(getContext(), authToken, trackerItem);
                // The spinner is shown only on the path that sends the push.
                progressBar2.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null || getContext() == null) return;

        TrackerItem item = trackerItem;
        if (item != null && item.billingData.getPairingState() != 1) {
            if (pairingSnackbar != null) {
                pairingSnackbar.dismiss();
            }
        }

        if (requestLocationPermissions()) {
            checkLocationSettings();
        }

        // (lastUpdateTime2 != 0L): not the first time onResume()
        if (lastUpdateTime2 != 0L &&
                lastUpdateTime2 < System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5) &&
                trackerItem != null && viewMode == LIVE_MODE &&
                !PrefsHelper.getBoolean2(getContext().getApplicationContext(), "WP_LIVE_VIEW_DI_FLAG", false)) {

            int[] rangeValues = getResources().getIntArray(R.array.wayPointLiveViewTimeRangeValueSet);
            int itemSelection = PrefsHelper.getInt2(getContext().getApplicationContext(), "WP_LIVE_VIEW_MENU_POSITION", 6);

            // This clamps a stored menu position above 6 and saves the clamped value, so the array
            // index stays within the first seven entries.
            if (itemSelection > 6) {
                PrefsHelper.putInt(getActivity(), "WP_LIVE_VIEW_MENU_POSITION", 6);
                itemSelection = 6;
            }

            // -5 means start of today. Any other value counts seconds back from now, so 3600 gives
            // a start one hour ago.
            if (rangeValues[itemSelection] != -5) {
                liveViewStartTime = System.currentTimeMillis() - rangeValues[itemSelection] * 1000L;
            } else {
                liveViewStartTime = AppUtils.startOfToday();
            }
            endTime = 0L;
            selectedTimeStamp = 0L;

            showStatusTextBriefly(getString(R.string.LoadingD));
            LoaderManager.getInstance(this).restartLoader(LOADER_ID_LIVE_MODE, null, this);
            LoaderManager.getInstance(this).restartLoader(LOADER_ID_HISTORY_MODE, null, this);
        }

        // The flag is set only on resumes after the first, because lastUpdateTime2 stays 0 until
        // the first onPause.
        if (lastUpdateTime2 != 0L) { // Not the first time onResume()
            flagP1 = true;
        }

        // A new receiver is built on each resume and paired with the unregisterReceiver call in
        // onPause.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getContext() == null) return;
                if (intent == null || intent.getAction() == null) {
                    return;
                }

                if (getActivity() == null) return;
                // ACTION_TIME_TICK arrives once a minute and reaches only receivers registered at
                // runtime, as this one is.
                if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                    if (trackerItem != null) {
                        // While enforced tracking is unexpired the controls refresh every minute.
                        // After expiry they refresh only while statusText3 still shows text.
                        if (trackerItem.enfTrkExpTS > System.currentTimeMillis()) {
                            updateTrackingControls();
                        } else {
                            if (!TextUtils.isEmpty(statusText3.getText())) {
                                updateTrackingControls();
                            }
                        }
                    }

                    // The marker passes below need the map, but the control refresh above does
                    // not.
                    if (googleMap == null) return;

                    { // Pickup markers whose time has passed
                        Marker marker;
                        WayPoint wayPoint;
                        String type;
                        float transparency;
                        String strTs;
                        long ts, longCauseExtra;

                        long timeSpan = TimeUnit.MINUTES.toMillis(30);

                        for (Iterator iterator = historyMarkers.iterator(); iterator.hasNext(); ) {
                            marker = (Marker) iterator.next();
                            type = marker.getTitle();
                            transparency = marker.getAlpha();
                            strTs = marker.getSnippet();
                            // Every history marker needs a non-null decimal value here. Otherwise
                            // requireNonNull or parseLong throws inside onReceive.
                            ts = Long.parseLong(Objects.requireNonNull(strTs));

                            // Pickup markers step forward on the minute tick. A causeExtra time
                            // more than 30 minutes past takes the first branch and is retagged
                            // "obsltpkmkr". A time that passed less than 30 minutes ago takes the
                            // second branch.
                            for (Iterator iterator2 = historyWayPoints.iterator(); iterator2.hasNext(); ) {
                                wayPoint = (WayPoint) iterator2.next();
                                if (wayPoint.timeStamp == ts && !TextUtils.isEmpty(wayPoint.causeExtra) && type != null) {
                                    // causeExtra must parse as a millisecond timestamp. An empty
                                    // value is skipped by the check above, but any other
                                    // non-numeric text throws here.
                                    longCauseExtra = Long.parseLong(wayPoint.causeExtra);
                                    if (longCauseExtra < (System.currentTimeMillis() - timeSpan)) {
                                        // This is an exact float comparison, so it matches only a
                                        // value stored from the same 0.6f literal that the second
                                        // branch passes.
                                        if (type.equals("upcmngpkpmkr") && transparency == 0.6f) {
                                            Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.icpkupd_opq);
                                            int size = AppUtils.dpToPx(getContext(), 31.199999f);
                                            Bitmap outImg = Bitmap.createScaledBitmap(img, size, size, false);

                                            marker.setTitle("obsltpkmkr");
                                            marker.setAnchor(0.33f, 1.0f);
                                            marker.setZIndex(0.65f);
                                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(outImg));
                                            img.recycle();
                                            outImg.recycle();
                                        }
                                        break;

                                    } else if (longCauseExtra < System.currentTimeMillis() &&
                                            type.equals("upcmngpkpmkr") &&
                                            transparency == 1.0f) {
                                        // If no pending point shares this causeExtra, index ends
                                        // equal to pendingPoints.size(). For example, with 3
                                        // pending points and a match on the second, scaleForCount
                                        // gets (3, 2). With no match it gets (3, 4).
                                        int index = 0;
                                        for (Iterator pendingIterator = pendingPoints.iterator(); pendingIterator.hasNext(); ) {
                                            if (((WayPoint) pendingIterator.next()).causeExtra.equals(wayPoint.causeExtra)) {
                                                break;
                                            }
                                            index++;
                                        }
                                        float markerScale = scaleForCount(pendingPoints.size(), index + 1);
                                        Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.icplnpkp_opq);
                                        // The base size of 48dp is scaled, so a markerScale of 0.5
                                        // gives a 24dp bitmap.
                                        int size = AppUtils.dpToPx(getContext(), 48.0f * markerScale);
                                        Bitmap outImg = Bitmap.createScaledBitmap(img, size, size, false);

                                        marker.setAnchor(0.33f, 1.0f);
                                        marker.setZIndex(markerScale);
                                        marker.setAlpha(0.6f);
                                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(outImg));
                                        img.recycle();
                                        outImg.recycle();

                                    }
                                    // Only the first waypoint with the same timestamp is used for
                                    // each marker.
                                    break; // Found corresponding waypoint. break
                                }
                            }
                        }
                    }

                    boolean complete = false;
                    // One hour plus one minute, compared as an absolute difference, so a time up
                    // to 61 minutes before or after now matches. For example, a value 45 minutes
                    // ago passes, but one 62 minutes ahead does not.
                    long timeClip = TimeUnit.HOURS.toMillis(1) + TimeUnit.MINUTES.toMillis(1);  // One hour and one minute
                    Marker marker;
                    WayPoint wayPoint;
                    String type;
                    String strTs;
                    long ts;

                    { // Current pickup markers in history markers
                        // At most one history marker is acted on per tick, and the complete flag
                        // stops the outer loop after the first match.
                        for (Iterator iterator = historyMarkers.iterator(); iterator.hasNext(); ) {
                            marker = (Marker) iterator.next();

                            if (marker.isInfoWindowShown()) {
                                type = marker.getTitle();
                                strTs = marker.getSnippet();
                                ts = Long.parseLong(Objects.requireNonNull(strTs));

                                for (Iterator iterator2 = historyWayPoints.iterator(); iterator2.hasNext(); ) {
                                    wayPoint = (WayPoint) iterator2.next();
                                    if (wayPoint.timeStamp == ts && (!TextUtils.isEmpty(wayPoint.causeExtra)) && (type != null)) {
                                        long diff = Math.abs(Long.parseLong(wayPoint.causeExtra) - System.currentTimeMillis());
                                        if (diff <= timeClip &&
                                                (type.equals("upcmngpkpmkr") || type.equals("obsltpkmkr")) ) {

                                            marker.hideInfoWindow();
                                            marker.showInfoWindow();

                                            AppUtils.fadeIn(centerButton);
                                            AppUtils.fadeIn(directionsButton);
                                            // This keeps the position of the marker just handled
                                            // so the center and directions buttons have a target.
                                            lastLatLng2 = marker.getPosition();
                                            complete = true;
                                            break;
                                        }
                                    }
                                }
                                if (complete) break;
                            }
                        }
                    } // history markers

                    // The flag is reset so the live-marker pass runs whatever the history pass
                    // found.
                    complete = false;
                    for (Iterator iterator2 = liveMarkers.iterator(); iterator2.hasNext(); ) {
                        marker = (Marker) iterator2.next();
                        if (marker.isInfoWindowShown()) {
                            type = marker.getTitle();
                            strTs = marker.getSnippet();
                            ts = Long.parseLong(Objects.requireNonNull(strTs));
                            for (Iterator iterator = wayPoints.iterator(); iterator.hasNext(); ) {
                                wayPoint = (WayPoint) iterator.next();
                                if (wayPoint.timeStamp == ts) {
                                    long diff = Math.abs(wayPoint.timeStamp - System.currentTimeMillis());
                                    if (diff <= timeClip && type.equals("WPMKPYTER")) {
                                        marker.hideInfoWindow();
                                        marker.showInfoWindow();

                                        AppUtils.fadeIn(centerButton);
                                        AppUtils.fadeIn(directionsButton);
                                        lastLatLng2 = marker.getPosition();
                                        complete = true;
                                        break;
                                    }
                                }
                            }
                            if (complete) break;
                        }
                    }
                }
            }
        };
        if (getActivity() == null) return;
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    } // onResume()

    public void returnToMainActivity() {
        if (getActivity() == null) return;
        ((MainActivity) getActivity()).isDataLoaded();
        // -1 means no tracker is selected, so there is nothing to refresh.
        if (selectedIndex != -1) loadTrackerSpinner();
    }

    @Override
    public void onPause() {
        if (getActivity() == null) return;
        removeLocationUpdates();
        // The pause time is read by onResume for the 5-minute reload check and to tell a first
        // resume from a later one.
        lastUpdateTime2 = System.currentTimeMillis();
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
        }
        super.onPause();
    }

    // ---------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The rest of this method casts the host to AppCompatActivity and MainActivity and looks
        // up views in it, so it returns early when detached.
        super.onViewCreated(view, savedInstanceState);
        if (getContext() == null || getActivity() == null) {
            return;
        }
        infoText = view.findViewById(R.id.TV_FRAG_WORKING_MODE);
        // Prepare to show a message for the user
        statusText = view.findViewById(R.id.TV_FRAG_STATUS_MESSAGE);
        // Hold the layout for the privacy, sos or enforced icon
        controlsLayout = view.findViewById(R.id.LL_PRIVACY_OR_SOS_OR_ENFORCED_ICON_BG);
        statusIcon = view.findViewById(R.id.IV_STATUS_ICON);
        statusIcon.setOnClickListener(this);

        statusText3 = view.findViewById(R.id.TV_PRIVACY_OR_SOS_OR_ENFORCED_TEXT);
        mapTypeButton = view.findViewById(R.id.FRAG_BUTTON_MAP_TYPE);
        mapTypeButton.setOnTouchListener(this);

        replayMarkerButton = view.findViewById(R.id.FRAG_BUTTON_REPLAY_MARKER);
        replayMarkerButton.setOnTouchListener(this);

        idleTopPanel = view.findViewById(R.id.LL_BUTTON_MESSAGE);
        callLayout = view.findViewById(R.id.LL_BUTTON_CALL);
        activePanel = view.findViewById(R.id.LL_BUTTON_CALENDAR);

        messageButton = view.findViewById(R.id.FRAG_BUTTON_MESSAGE);
        messageButton.setOnTouchListener(this);

        callButton = view.findViewById(R.id.FRAG_BUTTON_CALL);
        callButton.setOnTouchListener(this);

        calendarButton = view.findViewById(R.id.FRAG_BUTTON_CALENDAR);
        calendarButton.setOnTouchListener(this);

        LinearLayout gpsAccuracyLayout = view.findViewById(R.id.LL_FRAG_GPS_ACCURACY);
        gpsAccuracyLayout.setOnTouchListener(this);
        gpsAccuracyLabel = view.findViewById(R.id.TV_GPS_ACCURACY);
        gpsAccuracyValue = view.findViewById(R.id.TV_GPS_ACCURACY_VALUE);

        distanceText = view.findViewById(R.id.TV_WP_PROGRESS_COUNT_VALUE);
        speedValueText = view.findViewById(R.id.TV_WP_SPEED_VALUE);
        replayButton = view.findViewById(R.id.IB_WP_PLAYER_BUTTON_REPLAY);
        replayButton.setOnTouchListener(this);

        playButton = view.findViewById(R.id.IB_WP_PLAYER_BUTTON_PLAY_PAUSE);
        playButton.setOnTouchListener(this);

        stopButton = view.findViewById(R.id.IB_WP_PLAYER_BUTTON_STOP);
        stopButton.setOnTouchListener(this);

        progressBar = view.findViewById(R.id.SB_WP_PLAYER_PROGRESS);
        progressBar.setOnSeekBarChangeListener(this);

        speedSeekBar = view.findViewById(R.id.SB_WP_PLAYER_SPEED);
        speedSeekBar.setOnSeekBarChangeListener(this);

        controlContainer = view.findViewById(R.id.RL_WP_PLAYER_AREA);

        mapScaleView = view.findViewById(R.id.MSB_RULER);

        centerButton = view.findViewById(R.id.IB_STREET_VIEW);
        centerButton.setOnClickListener(this);

        directionsButton = view.findViewById(R.id.IB_DIRECTIONS);
        directionsButton.setOnClickListener(this);

        ImageButton streetViewExitButton = view.findViewById(R.id.IB_STREET_VIEW_EXIT);
        streetViewExitButton.setOnClickListener(this);

        streetViewExpandButton = view.findViewById(R.id.IB_STREET_VIEW_EXPAND);
        streetViewExpandButton.setOnClickListener(this);

        streetViewCollapseButton = view.findViewById(R.id.IB_STREET_VIEW_COLLAPSE);
        streetViewCollapseButton.setOnClickListener(this);

        streetViewExpandButton.setVisibility(View.VISIBLE);
        streetViewCollapseButton.setVisibility(View.GONE);

        infoPanel = view.findViewById(R.id.RL_STREET_VIEW_PANORAMA_AREA);

        // Portrait gives the panel the full width. Landscape gives it half the screen: an 800 dp
        // wide screen yields 400 dp, converted to pixels.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            infoPanel.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            infoPanel.getLayoutParams().width =
                    AppUtils.dpToPx(getContext(), AppUtils.getScreenWidthDp(getContext()) / 2);
        }

        statusText2 = view.findViewById(R.id.TV_NO_STREET_VIEW_ALERT);
        bearingText = view.findViewById(R.id.TV_STREET_VIEW_BEARING);

        // Add status message for different views and display a Snackbar message in history view

        if (viewMode == LIVE_MODE) {
            infoText.setText(getString(R.string.LIVE));
        } else if (viewMode == MODE_HISTORY || viewMode == 2) {
            infoText.setText(getString(R.string.HISTORY));

            statusSnackbar = Snackbar.make(view, getString(R.string.SENTENCE_In_the_History_View)
                            + "\n" + getString(R.string.Some_option_menus_are_not_allowed_in_the_History_ViewD),
                    Snackbar.LENGTH_LONG);
            // addCallback is used from API 25; older releases fall back to the deprecated
            // setCallback. Both clear the field on dismiss.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                statusSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        statusSnackbar = null;
                    }
                });
            } else {
                //noinspection deprecation
                statusSnackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        statusSnackbar = null;
                    }
                });
            }

            // The explicit 6000 ms duration replaces the LENGTH_LONG passed to make().
            statusSnackbar.setAction("Action", null).
                    setDuration(6000).
                    show();

            TextView mSnackTextView = statusSnackbar.getView().findViewById(
                    R.id.snackbar_text);
            // The message is two strings joined by a newline, so the default line limit would cut
            // it; six lines leave room for wrapping.
            mSnackTextView.setMaxLines(6);
        }

        // Get the map asynchronously
        SupportMapFragment mSupportMapFragment = (SupportMapFragment) getChildFragmentManager().
                findFragmentById(R.id.map);
        // The map callback arrives later in onMapReady; nothing is requested when the map fragment
        // is not found.
        if (mSupportMapFragment != null) {
            mSupportMapFragment.getMapAsync(this);
        }

        // Reset on every view creation, so a recreated view starts unloaded and not following.
        dataLoaded = false;
        isRefreshing = false;
        isFollowing = false;

        // A fresh start is always the live view.
        if (savedInstanceState == null) {
            viewMode = LIVE_MODE;
        } else {
            viewMode = savedInstanceState.getInt("VWWRKGMDEGW", 0);
        }

        updatePanelsForMode();

        // Only live and ranged history restore their view state here; viewMode 2 rebuilds its
        // window from the saved date further down.
        if (viewMode == LIVE_MODE || viewMode == MODE_HISTORY) {
            restoreViewState(savedInstanceState);
        }

        // Get the support action bar of the hosting activity
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        fab = getActivity().findViewById(R.id.fab);
        fab.hide();

        cardView = getActivity().findViewById(R.id.CV_ROOT_TOOLBAR_SPINNER_AREA);
        cardView.setVisibility(View.VISIBLE);
        intervalSpinner = getActivity().findViewById(R.id.SP_ROOT_TOOLBAR_SPINNER);

        // Restore state variables and dialogs
        if (savedInstanceState != null) {
            // getInt, getLong and getFloat without a default yield 0 for missing keys, and
            // getParcelable yields null.
            playState = savedInstanceState.getInt("WPPLRSTERPY", 0);
            routeIndex = savedInstanceState.getInt("WPPLRCNTRPY");
            playerSetting = savedInstanceState.getInt("WPPLRSPDRPYP");
            selectedTimeStamp = savedInstanceState.getLong("CRNTINFWINTSPNOT");
            accuracyThreshold = savedInstanceState.getFloat("CRNTGPSACRC");
            lastLatLng = savedInstanceState.getParcelable("LCSMLTLNTSNY");

            // Dialogs are looked up in the activity's manager, so they must have been shown there
            // under these tags. Re-binding the fields lets results reach the instances that
            // survived recreation rather than new ones.
            FragmentManager mFM = getActivity().getSupportFragmentManager();

            if (mFM.findFragmentByTag("dttmpckrdlgtnmgtgne")
                    != null) {
                dateTimeRangeDialog = (DateTimeRangeSelectionDialogFragment) mFM.
                        findFragmentByTag("dttmpckrdlgtnmgtgne");
            }

            if (mFM.findFragmentByTag("jnftrckngstpdlgtnmgtgpkf")
                    != null) {
                intervalDurationDialog = (IntervalDurationSetupDialogFragment) mFM.
                        findFragmentByTag("jnftrckngstpdlgtnmgtgpkf");
            }

            if (mFM.findFragmentByTag("lcsmsnddlgtnmgtgddsn")
                    != null) {
                smsDialog = (LocationSmsDialogFragment)
                        mFM.findFragmentByTag("lcsmsnddlgtnmgtgddsn");
            }

            if (mFM.findFragmentByTag("lcprmssndlgtnmga")
                    != null) {
                locationPermissionDialog = (androidx.fragment.app.DialogFragment) mFM.
                        findFragmentByTag("lcprmssndlgtnmga");
            }
            if (mFM.findFragmentByTag("crslcprmssndlgtnmga")
                    != null) {
                crossLocationPermissionDialog = (androidx.fragment.app.DialogFragment) mFM.
                        findFragmentByTag("crslcprmssndlgtnmga");
            }
            if (mFM.findFragmentByTag("jxtstgprmssndlgtnmga")
                    != null) {
                activityPermissionDialog = (androidx.fragment.app.DialogFragment) mFM.
                        findFragmentByTag("jxtstgprmssndlgtnmga");
            }
            if (mFM.findFragmentByTag("jwrtxtstgprmssndlgtnmga")
                    != null) {
                childFragment = (androidx.fragment.app.DialogFragment) mFM.
                        findFragmentByTag("jwrtxtstgprmssndlgtnmga");
            }

            if (mFM.findFragmentByTag("sscnclltndlgtnmga")
                    != null) {
                cancellationDialog = (androidx.fragment.app.DialogFragment) mFM.
                        findFragmentByTag("sscnclltndlgtnmga");
            }

            if (mFM.findFragmentByTag("SRVCXPRDLGFRGMNTTGTGYE")
                    != null) {
                serviceExpiredDialog = (androidx.fragment.app.DialogFragment) mFM.
                        findFragmentByTag("SRVCXPRDLGFRGMNTTGTGYE");
            }

            if (mFM.findFragmentByTag("ssrcddltnmgdos")
                    != null) {
                sosDialog = (SosReceivedDialogFragment) mFM.findFragmentByTag("ssrcddltnmgdos");
            }

            if (mFM.findFragmentByTag("CRNTLCTNRQSTDGFRGTMNGA") != null) {
                currentLocationDialog = (DocumentDialogFragment) mFM
                        .findFragmentByTag("CRNTLCTNRQSTDGFRGTMNGA");
            }

            if (mFM.findFragmentByTag("NTSNSFRGMNTTGTCENSDHGDGSJDJG") != null) {
                notesDialog = (DocumentDialogFragment) mFM.findFragmentByTag("NTSNSFRGMNTTGTCENSDHGDGSJDJG");
            }

            // The window runs from local midnight of the picked day to a fixed 86,400,000 ms
            // later, not to the next calendar midnight.
            if (viewMode == 2) {
                pickedYear = savedInstanceState.getInt("VW_DTYRNEW");
                pickedMonth = savedInstanceState.getInt("VW_DTMNTHNE");
                pickedDay = savedInstanceState.getInt("VW_DTDYNE");
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, pickedYear);
                c.set(Calendar.MONTH, pickedMonth);
                c.set(Calendar.DAY_OF_MONTH, pickedDay);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                liveViewStartTime = c.getTimeInMillis();
                endTime = liveViewStartTime + TimeUnit.HOURS.toMillis(24);

                // The label is formatted from a moment five minutes past the window start, so it
                // falls inside the picked day.
                showStatusText
                        (AppUtils.formatDateLong(getContext(),
                                liveViewStartTime + TimeUnit.MINUTES.toMillis(5)));

                if (mFM.findFragmentByTag("vwdtpckrdlgtnmga")
                        != null) {
                    datePickerDialog = (DatePickerDialogFragment) mFM.
                            findFragmentByTag("vwdtpckrdlgtnmga");
                }
            }
        }

        // The cast truncates: an accuracy of 12.7 shows as "12". On a fresh start it shows 0.
        gpsAccuracyValue.setText(String.valueOf((int) accuracyThreshold));

        // With data already in the activity the spinner is filled at once. Otherwise selection
        // starts at index 0 and loading waits.
        if (((MainActivity) getActivity()).isDataLoaded()) {
            loadTrackerSpinner();
        } else {
            selectedIndex = 0;

            // Non-null state means the fragment was recreated, so the loading notice is shown
            // again.
            if (savedInstanceState != null) { //attached again
                showStatusTextBriefly
                        (getString(R.string.LoadingD));

                // Loaders 100 and 101 start only when a tracker item is already set on this
                // instance.
                if (trackerItem != null) {
                    LoaderManager.getInstance(this).restartLoader(LOADER_ID_LIVE_MODE,
                            null, this);
                    LoaderManager.getInstance(this).restartLoader(LOADER_ID_HISTORY_MODE,
                            null, this);
                }
            }
        }

        progressBar2 = getActivity().findViewById(R.id.PB_CIRCLE);
        // MULTIPLY tints the spinner drawable of the activity's circular progress bar with the
        // theme colour.
        progressBar2.getIndeterminateDrawable()
                .setColorFilter(ThemeColors.PROGRESS_COLOR,
                        PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Only dialog id 6 has an effect: it closes the activity. All other ids are ignored.
     */
    @Override
    public void onLeftButtonClick(int dialogId) {
        if (getActivity() == null) return;

        switch (dialogId) {
            case 6:
                ((MainActivity) getActivity()).exitActivity();
                break;
        }
    }

    @Override
    public void onCreate(LifecycleOwner sender) {
        DefaultLifecycleObserver.super.onCreate(sender);
        // Returns early once detached, before the activity is touched; the call above always runs.
        if (getContext() == null || getActivity() == null) {
            return;
        }
        (getActivity()).
                getLifecycle().removeObserver(this);
    }

    /**
     * Stores status 2 for the given dialog id. The application context must be a MyApplication for
     * the cast to succeed.
     */
    @Override
    public void onSosDismissed(int dialogId) {
        if (getActivity() == null) return;

        ((MyApplication) getActivity().getApplicationContext()).
                putRegistrationStatus(dialogId, 2);
    }

	public void hideStreetView() {
		infoPanel.setVisibility(View.GONE);
		statusText.setVisibility(View.GONE);
		statusText2.setVisibility(View.GONE);
		// The height is reset to WRAP_CONTENT, so the panel reopens collapsed.
		infoPanel.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	@Override
	public void onIntervalDurationSet(int intervalSeconds, int durationSeconds) {
		if (getContext() == null) {
			return;
		}

        // Check if the service period of the tracker has expired.
        boolean expired=false;
        // If the expiry check throws, the tracker is treated as not expired and the request goes
        // ahead.
        try {
            expired=trackerItem.isServicePeriodExpired();
        }catch (Exception e){
            e.printStackTrace();
        }
        if(expired) {
			// The dialog is kept in serviceExpiredDialog. Returning here leaves preferences and
			// the server untouched.
			serviceExpiredDialog=showRotateDialog(
                    "SRVCXPRDLGFRGMNTTGTGYE",
                    7,
					R.string.Alert,
					R.string.SENTENCE_The_service_period_for_the_tracker_has_expired,
					R.string.Button_OK,
					0);
			return;
        }

		// This path reads trackerItem without a null check, so it requires trackerItem to be set.
		MyApplication myApplication=(MyApplication)getContext().getApplicationContext();

		// Within the permitted time range (unless it spans all 24 hours), the tracking cannot be started
		// when less than 5 minutes are left until the end of that range.
		boolean timeLimited=false;
		// Time left until the end of today's permitted range, e.g. an end offset of 18:00 checked
		// at 17:57 gives 3 minutes. The value is computed even when the range is not limited, but
		// it is only used when it is.
		long deltaInMillis= trackerItem.allowedDayTime.getEndTimeStampOffset()+ AppUtils.startOfToday()-System.currentTimeMillis(); // until the end of today's permitted time range

		if(trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
			// A range spanning exactly 24 hours has no end to run into, so the 5-minute cutoff
			// does not apply.
			if (trackerItem.allowedDayTime.getEndTimeStampOffset()-trackerItem.allowedDayTime.getStartTimeStampOffset()!=TimeUnit.HOURS.toMillis(24)) {
				timeLimited = true; // not the full 24 hours
			}
		}

		if(timeLimited){
			long DURATION_SHOW_TOAST=TimeUnit.MINUTES.toMillis(5);
			// Example: with 4 minutes left, 240000 < 300000, so the dialog is shown and nothing is
			// saved or sent.
			if(deltaInMillis<DURATION_SHOW_TOAST) {
				AppUtils.showOkDialog(
						getContext(),
						getString(R.string.Alert),
						getString(R.string.SENTENCE_The_current_route_tracking_mode_cannot_be_started_now));
				return;
			}
		}

		// Save the interval and duration.
		PrefsHelper.putInt(
				getContext(),
				"ENF_TRK_TIME_INTERVAL",
				intervalSeconds);
		PrefsHelper.putInt(
				getContext(),
				"ENF_TRK_DURATION",
				durationSeconds);

		//===========
        // set the expiration time into the trackerItem
		//===========
		TrackerItem curTrackerItem=new TrackerItem(trackerItem);
		// The 1000L makes this a long multiplication. In int arithmetic, durations above 2147483
		// seconds (about 24.8 days) would overflow. For example, 3600 s becomes 3600000 ms after
		// now.
		curTrackerItem.enfTrkExpTS=System.currentTimeMillis()+durationSeconds*1000L;

		//===========
		// Send the tracker with the interval to the server.
		//===========
		ParseDotComApi2 parseDotComApi=new ParseDotComApi2();
		try {
			parseDotComApi.saveTrackerRemotelyAndRequest(
					getContext(),
					myApplication.getAuthToken(),
					curTrackerItem,
					intervalSeconds,
					1,
					true);
			// The progress bar is shown only if the request call returns without throwing.
			// Otherwise it is hidden.
			progressBar2.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
			progressBar2.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
        if (getContext() == null) {
            return;
        }
		// All click actions require a tracker. Without one, every button does nothing.
		if (trackerItem == null) {
			return;
		}
		int id = v.getId();
		boolean expired;
		if (id == R.id.IV_STATUS_ICON) {
			MyApplication myApplication = (MyApplication) getContext().getApplicationContext();
			int trackerApiId = (int) AppUtils.findIdByObjectId(getContext(), trackerItem.objectId);
			// A click is ignored while any registration status is recorded for this tracker's id.
			if (myApplication.getRegistrationStatus(trackerApiId) != null) {
				return;
			}
			expired = false;
			try {
				expired = trackerItem.isServicePeriodExpired();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (expired) {
				// The service period of the tracker has expired.
				return;
			} else {
				myApplication = (MyApplication) getContext().getApplicationContext();
				AppUtils.findIdByObjectId(
						getContext(),
						trackerItem.objectId);
			}
			if (trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
			} else {
				// Outside the permitted range, a weekday that is permitted today shows today's
				// from/to hours. Any other day shows the privacy message.
				boolean permittedToday = trackerItem.allowedDayTime.isTodayActuallyPermittedWeekDay();
				if (permittedToday) {
					long mfromTimeStampOffset = trackerItem.allowedDayTime.getStartTimeStampOffset();
					String fromTimeString = AppUtils.formatDateShort(
							getContext(),
							AppUtils.startOfToday() + mfromTimeStampOffset);

					long mtoTimeStampOffset = trackerItem.allowedDayTime.getEndTimeStampOffset();
					String toTimeString = AppUtils.formatDateShort(
							getContext(),
							AppUtils.startOfToday() + mtoTimeStampOffset);
					// Both times are today's midnight plus the stored offsets, formatted short.
					showStatusMessage(getString(R.string.Locatable_Time) + ": " + fromTimeString + " ~ " + toTimeString);
				} else {
					showStatusMessage(getString(R.string.By_privacy_settings_you_cannot_locate_the_tracker_todayD));
				}
			}

		} else if (id == R.id.IB_STREET_VIEW) {

            // Check for internet connection.
            if (!AppUtils.isNetworkAvailable(getContext())) {
                // "Network connection problem. Try again later.";
				CustomToast.showLong(
						getContext().getApplicationContext(),
						getString(R.string.Network_connection_problemD_Try_again_laterD));
                return;
            }

            // Send the parameters to GoogleMap.
			HttpRequestBuilder urlBuilder = new HttpRequestBuilder();
			urlBuilder.setBaseUrl(
					"google.streetview:");
			// The street view URI carries the position as a "lat,lng" pair in cbll.
			urlBuilder.addParam(
					"cbll",
					lastLatLng2.latitude
							+ "," + lastLatLng2.longitude);
			String baseUrl = urlBuilder.getBaseUrl();
			String params = urlBuilder.getQueryString();
			String urlstr = baseUrl;
			// Parameters are appended only when present. The directions base URL already ends with
			// "?", so getParams output is added directly.
			if (!TextUtils.isEmpty(params)) {
				urlstr += params;
			}

			Uri gmmIntentUri = Uri.parse(
					urlstr);
			Intent mapIntent = new Intent(
					Intent.ACTION_VIEW,
					gmmIntentUri);
			// Restricting the intent to the Maps package makes startActivity throw
			// ActivityNotFoundException when the app is missing. That exception leads to the store
			// fallback.
			mapIntent.setPackage("com.google.android.apps.maps");
			try {
				startActivity(mapIntent);
				// The toast is shown only once the activity started without throwing.
				CustomToast.showShort(
						getContext().getApplicationContext(),
						getString(R.string.Going_to_Google_MapsD));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				// Fallback: open the Maps listing in the store. If no store app handles it either,
				// the user is told to install Maps.
				gmmIntentUri = Uri.parse(
						"market://details?id=com.google.android.apps.maps");
				mapIntent = new Intent(
						Intent.ACTION_VIEW,
						gmmIntentUri);
				try {

					startActivity(mapIntent);
				} catch (ActivityNotFoundException e2) {
					e2.printStackTrace();
					// Please install Google Maps first.
					CustomToast.showLong(
							getContext().getApplicationContext(),
							getString(R.string.Please_install_Google_Maps_firstD));
				}
			}
		} else if (id == R.id.IB_DIRECTIONS) {

            // Check for internet connection.
            if (!AppUtils.isNetworkAvailable(getContext())) {
                // "Network connection problem. Try again later.";
				CustomToast.showLong(
						getContext().getApplicationContext(),
						getString(R.string.Network_connection_problemD_Try_again_laterD));
                return;
            }

            // Send the parameters to GoogleMap.
			HttpRequestBuilder urlBuilder = new HttpRequestBuilder();
			urlBuilder.setBaseUrl(
					"https://www.google.com/maps/dir/?");
			urlBuilder.addParam(
					"api",
					"1");
			urlBuilder.addParam(
					"destination",
					lastLatLng2.latitude
							+ "," + lastLatLng2.longitude);
			urlBuilder.addParam(
					"travelmode",
					"transit");
			urlBuilder.addParam(
					"dir_action",
					"navigate");

			String baseUrl = urlBuilder.getBaseUrl();
			String params = urlBuilder.getQueryString();
			String urlstr = baseUrl;
			if (!TextUtils.isEmpty(params)) {
				urlstr += params;
			}
			Intent mapIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(urlstr));
			// The Maps activity is named explicitly, so no chooser appears. A missing app throws
			// and falls back to the store.
			mapIntent.setClassName(
					"com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");

			try {
				startActivity(mapIntent);
				CustomToast.showShort(
						getContext().getApplicationContext(),
						getString(R.string.Going_to_Google_MapsD));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Uri gmmIntentUri = Uri.parse(
						"market://details?id=com.google.android.apps.maps");
				mapIntent = new Intent(
						Intent.ACTION_VIEW,
						gmmIntentUri);
				try {

					startActivity(mapIntent);
				} catch (ActivityNotFoundException e2) {
					e2.printStackTrace();
					// Please install Google Maps first.
					CustomToast.showLong(
							getContext().getApplicationContext(),
							getString(R.string.Please_install_Google_Maps_firstD));
				}
			}
		} else if (id == R.id.IB_STREET_VIEW_EXIT) {
			hideStreetView();
		} else if (id == R.id.IB_STREET_VIEW_EXPAND) {
			streetViewExpandButton.setVisibility(View.GONE);
			streetViewCollapseButton.setVisibility(View.VISIBLE);
			// Changing the LayoutParams in place does not relayout by itself, so requestLayout is
			// needed for the new height to take effect.
			infoPanel.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			infoPanel.requestLayout();
		} else if (id == R.id.IB_STREET_VIEW_COLLAPSE) {
			streetViewExpandButton.setVisibility(View.VISIBLE);
			streetViewCollapseButton.setVisibility(View.GONE);
			infoPanel.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			infoPanel.requestLayout();
		}
	}

	@Override
	public void onDateSet(
			DatePicker datePicker,
			int year,
			int month,
			int dayOfMonth) {
        if (getActivity() == null) {
            return;
        }

		// month value is 0 based. e.g. 0 for January.
		if (datePicker.isShown()) {
            // Check if the date picker dialog is shown.
			if(getActivity().getSupportFragmentManager().findFragmentByTag("vwdtpckrdlgtnmga")==null){
				return;
            }

			// The mode switch and panel update happen before the tracker check, so they occur even
			// when no tracker is available.
			viewMode = 2;
			updatePanelsForMode();
			pickedYear = year;
			pickedMonth = month;
			pickedDay = dayOfMonth;

			// Get the start of the picked day.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, this.pickedYear);
			calendar.set(Calendar.MONTH, this.pickedMonth);
			calendar.set(Calendar.DAY_OF_MONTH,this.pickedDay);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			// The Calendar keeps the default time zone, so this is the picked day's local
			// midnight.
			liveViewStartTime = calendar.getTimeInMillis();
			// This is a fixed 24-hour window from local midnight. On a day with a daylight-saving
			// shift it ends an hour before or after the next midnight.
			endTime = liveViewStartTime + TimeUnit.HOURS.toMillis(24);

			if (trackerItem == null) {

				//============
				// No tracker is available.
				//============

				String message = getString(R.string.No_tracker_is_availableD);
				showStatusTextBriefly(message);
			} else {

				//============
				// Load the way points of the picked day.
				//============
				String message = getString(R.string.LoadingD);
				showStatusTextBriefly(message);
				// Ids 100 and 101 both use this fragment as callbacks, so they must stay distinct
				// for the two loads to be told apart.
				getActivity().getSupportLoaderManager().restartLoader(
						100,
						null,
						this);

				//============
				// Load the way point history of the picked day.
				//============

				getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_HISTORY_MODE, null, this);
			}
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
        String snippet;
        switch (marker.getTitle()) {
            case "obsltpkmkr":
                marker.remove(); // 일단 기존 마커는 숨기고,
				historyMarkers.remove(marker);
                // Get the timeStamp from snippet, and find a point with the timeStamp, and make a marker and drop it.
                snippet = marker.getSnippet();
                // A snippet that is not a decimal long throws NumberFormatException out of this
                // listener.
                long d = Long.parseLong(snippet);
                int wpSize2=wayPoints2.size();
                WayPoint wayPoint2;
                // First match wins. If way points share a timeStamp, only the first gets a marker.
                for (int i = 0; i < wpSize2; i++) {
                    wayPoint2 = wayPoints2.get(i);
                    if (wayPoint2.timeStamp == d) {
                        Marker wpObject2 = addTimedMarker(
                                wayPoint2,
								0.65f,
                                R.drawable.change4icon_24px);
                        // If no replacement marker is made, the old one stays hidden and removed
                        // while the previous selection is kept.
                        if (wpObject2 != null) {
                            PickupInfoWindowAdapter pickupInfoWindowAdapter = new PickupInfoWindowAdapter(
                                    getActivity(),
                                    wayPoint2,
                                    trackerItem.trackerPhotoFile
                            );
                            // The info window adapter applies to the whole map, so each click
                            // replaces the previous one.
                            googleMap.setInfoWindowAdapter(pickupInfoWindowAdapter);
                            wpObject2.showInfoWindow();

                            AppUtils.fadeIn(centerButton);
                            AppUtils.fadeIn(directionsButton);

                            // lastLatLng2 is only ever set in this method. The street view and
                            // directions actions read it, so they need a marker to have been
                            // clicked first.
                            lastLatLng2 = wpObject2.getPosition();
                            if (infoPanel.getVisibility() == View.VISIBLE) {
                                showLoading();
                            }
                            selectedTimeStamp = d;
                        }
                        break;
                    }
                }
                break;
            case "upcmngpkpmkr":
                marker.remove(); // 일단 기존 마커는 숨기고,
				historyMarkers.remove(marker);
                // Get the timeStamp from snippet, and find a point with the timeStamp, and make a marker and drop it.
                snippet = marker.getSnippet();
                long e = Long.parseLong(snippet);
                int wpSizePending=pendingPoints.size();
                WayPoint wayPointPending;
                for (int i = 0; i < wpSizePending; i++) {
                    wayPointPending = pendingPoints.get(i);
                    if (wayPointPending.timeStamp == e) {
                        Marker wpObject3 = addTimedMarker(
                        		wayPointPending,
								scaleForCount(pendingPoints.size(),i+1),
								R.drawable.upcmgpickup_48px);
                        if (wpObject3 != null) {
                            PickupInfoWindowAdapter pickupInfoWindowAdapter = new PickupInfoWindowAdapter(
                                    getActivity(),
                                    wayPointPending,
                                    trackerItem.trackerPhotoFile
                            );
                            googleMap.setInfoWindowAdapter(pickupInfoWindowAdapter);
                            wpObject3.showInfoWindow();

                            AppUtils.fadeIn(centerButton);
                            AppUtils.fadeIn(directionsButton);

                            lastLatLng2 = wpObject3.getPosition();
                            if (infoPanel.getVisibility() == View.VISIBLE) {
                                showLoading();
                            }
                            selectedTimeStamp = e;
                        }
                        break;
                    }
                }
                break;
            case "WPMKPYTER":
                marker.remove(); // 기존 마커 숨기기
                liveMarkers.remove(marker);
                snippet = marker.getSnippet();
                long f = Long.parseLong(snippet);
                int wpSize = wayPoints.size();
                WayPoint wayPoint;
                for (int i = 0; i < wpSize; i++) {
                    wayPoint = wayPoints.get(i);
                    if (wayPoint.timeStamp == f) {
                        // The rank is 1-based, like the pending markers.
                        float scaleFactor = scaleForRank(wayPoints.size(), i + 1);
                        Marker wpObject;
                        // Each way point is paired with the next one in the list. The last point
                        // has no successor and gets null.
                        if (i < wpSize-1) {
                            wpObject = addWayPointMarker(
                                    wayPoints.get(i),
									wayPoints.get(i + 1),
									scaleFactor);
                        } else {
                            wpObject = addWayPointMarker(
                                    wayPoint,
									null,
									scaleFactor);
                        }
                        if (wpObject != null) {
                            if (i < wpSize-1) {
                                googleMap.setInfoWindowAdapter(new WayPointInfoWindowAdapter(
                                        getActivity(),
                                        wayPoints.get(i),
                                        wayPoints.get(i + 1),
                                        trackerItem.trackerPhotoFile
                                ));
                            } else {
                                googleMap.setInfoWindowAdapter(new WayPointInfoWindowAdapter(
                                        getActivity(),
                                        wayPoints.get(i),
                                        null,
                                        trackerItem.trackerPhotoFile
                                ));
                            }
                            wpObject.showInfoWindow();
                            AppUtils.fadeIn(centerButton);
                            AppUtils.fadeIn(directionsButton);
                            lastLatLng2 = wpObject.getPosition();
                            if (infoPanel.getVisibility() == View.VISIBLE) {
                                showLoading();
                            }
                            selectedTimeStamp = f;
                        }
                        break;
                    }
                }
                break;
			case "ZNMKPYTER":
				marker.remove();
				markers.remove(marker);
				// Get the zoneId which was hidden in the snippet, and find a zone with that zoneId and show it.
				snippet = marker.getSnippet();
				// The snippet must parse as an int zone id, or NumberFormatException is thrown.
				int zoneId = Integer.parseInt(snippet);
				LatLng position = marker.getPosition();
				Marker newMarker = addMarker(position, zoneId);
				if (newMarker != null) {
					ZoneInfoWindowAdapter zoneInfoWindowAdapter = new ZoneInfoWindowAdapter(
							getActivity(),
							trackerItem
					);
					googleMap.setInfoWindowAdapter(zoneInfoWindowAdapter);
					newMarker.showInfoWindow();
					AppUtils.fadeIn(centerButton);
					AppUtils.fadeIn(directionsButton);
					lastLatLng2 = position;
					if (infoPanel.getVisibility() == View.VISIBLE) {
						showLoading();
					}
				}
				break;
            // This returns before the camera move, so clicking this marker neither moves the
            // camera nor changes the selection.
            case "LCTNSMMKPYTSNE":
                return true;
        }
        // In portrait, move the camera to the marker unless the street view panel is shown.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && infoPanel.getVisibility() != View.VISIBLE) {
            CameraUpdate move = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), googleMap.getCameraPosition().zoom);
            googleMap.animateCamera(move);
        }
        return true;
	}

    /**
     * Only the toolbar spinner is handled. Nothing happens while the fragment is detached (C0() is
     * null) or before the activity reports its data as loaded.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int sid = parent.getId();
        if (getActivity() == null)
            return;

        if (sid == R.id.SP_ROOT_TOOLBAR_SPINNER) {

            if (!((MainActivity) C0()).isDataLoaded()) return;

            if (infoPanel.getVisibility() == View.VISIBLE) {
                // The street view panel closes only when a different position is picked, not when
                // the same one is selected again.
                if (position != selectedIndex) hideStreetView();
            }
            Cursor cur = null;

            // A row that is not a Cursor counts as "no tracker" and takes the clear-everything
            // branch below.
            cur = parent.getItemAtPosition(position) instanceof Cursor ? (Cursor) parent.getItemAtPosition(position) : null;

            if (cur != null) {
                final TrackerItem item = TrackerItem.fromCursor(cur);

                // Picking the same tracker again without forceRefresh only refreshes the pairing
                // state and view; nothing is reloaded.
                if (item.equals(trackerItem) && !forceRefresh) {
                    showPairingStatus();

                    if (viewMode == LIVE_MODE && !TextUtils.isEmpty(trackerItem.trackerPhotoFile)) {
                        findSelectedWayPoint();
                    }
                    if (!dataLoaded && viewMode == LIVE_MODE && googleMap != null)
                        zoomToFitAll(true);
                    return;
                }
                boolean needsInit = false, needsRefresh = false, needsCache = false, borderChanged = false, policyChanged = false;

                // 1: one of the two special tracker entries, 2: a regular tracker
                int trackerKind = 0;
                // A switch to a different tracker, or a forced reload. forceRefresh is cleared here
                // only for the two special entries.
                if (trackerItem == null || !item.objectId.equals(trackerItem.objectId) || forceRefresh) {
                    if(item.objectId.equals("DDPNDNGBJCTIDDDA") || item.objectId.equals("DLTPNDBJCTIDETEL")) {
                        trackerKind = 1;
                        if(forceRefresh) forceRefresh = false;
                    } else {
                        trackerKind = 2;
                    }
                    if (trackerItem == null) {
                        needsInit = true;
                    } else {

                        if (!item.objectId.equals(trackerItem.objectId)) {
                            // Only a real change of tracker resets lastUpdateTime; a forced reload
                            // of the same tracker keeps it.
                            lastUpdateTime = 0L;
                            needsRefresh = true;
                        }
                        for (com.google.android.gms.maps.model.Marker marker : markers) {
                            marker.hideInfoWindow();
                            marker.remove();
                        }
                        for (com.google.android.gms.maps.model.Circle circle : circles) {
                            circle.remove();
                        }
                        markers.clear();
                        circles.clear();

                        clearWayPointOverlays();

                        // Playback of the old route must stop before its waypoints are replaced.
                        if (playState != STATE_NONE) {

                            cancelRefreshTask();
                            AppUtils.fadeOut(controlContainer);
                            routeIndex = 0;
                            playState = STATE_NONE;
                            speedChanged = false;
                        }
                    }
                } else {
                    // Same tracker with an updated record: only a changed schedule or photo file
                    // calls for the checks further down.
                    if (!item.allowedDayTime.equals(trackerItem.allowedDayTime)) {
                        borderChanged = true;
                    }
                    if (!item.trackerPhotoFile.equals(trackerItem.trackerPhotoFile)) {
                        needsCache = true;
                    }
                }

                selectedIndex = position;
                PrefsHelper.putInt(J0(), "TRACKER_POSITION", selectedIndex);

                // From here on the fragment holds a new TrackerItem built from item, not item
                // itself.
                trackerItem = null;
                trackerItem = new TrackerItem(item);

                final MyApplication app = (MyApplication) C0().getApplicationContext();
                // Maps objectId to a stored time. An entry expires once now is strictly later than
                // stored time + SSSTT_AGE_LIMIT. The removal is saved back, and the tracker's
                // registration status and sscad entry are cleared.
                final Map<String, Long> sssttMap = PrefsHelper.getStringLongMap(Parse.getApplicationContext(), "TRKRS_SSSTTM_MAP", null);

                if (sssttMap != null && sssttMap.containsKey(trackerItem.objectId)) {

                    final Long older = sssttMap.get(trackerItem.objectId);

                    if (older != null && System.currentTimeMillis() > (older + ThemeColors.SSSTT_AGE_LIMIT)) {

                        sssttMap.remove(trackerItem.objectId);
                        PrefsHelper.putStringLongMap(Parse.getApplicationContext(), "TRKRS_SSSTTM_MAP", sssttMap);

                        final int trackerKeyId = (int) AppUtils.findIdByObjectId(J0(), trackerItem.objectId);
                        // 0 is treated as "no row for this objectId", so the registration status
                        // is left alone.
                        if (trackerKeyId != 0) {
                            app.putRegistrationStatus(trackerKeyId, null);
                        }
                        app.removeSscadEntry(trackerItem.objectId);
                    }
                }
                updateTrackingControls();

                // Expiry and privacy checks run only on first load, a tracker switch, or a changed
                // schedule or photo. A failing expiry check counts as not expired.
                if (needsInit || needsRefresh || borderChanged || needsCache) {

                    boolean expire = false;

                    try {
                        expire = trackerItem.isServicePeriodExpired();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!expire) {

                        int trackerKeyId = (int) AppUtils.findIdByObjectId(J0(), trackerItem.objectId);

                        if (!trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                            if (trackerItem.allowedDayTime.isTodayActuallyPermittedWeekDay()) {

                                // Both offsets are added to startOfToday(), so they must use its
                                // unit. With milliseconds, an offset of 32,400,000 gives 09:00
                                // today.
                                final long weekTimeOffsetPermitted_starttimeOfDay = trackerItem.allowedDayTime.getStartTimeStampOffset();
                                final String startTimeInTodayFormat = AppUtils.formatDateShort(J0(), AppUtils.startOfToday() + weekTimeOffsetPermitted_starttimeOfDay);
                                final long weekTimeOffsetPermitted_endTimeOfDay = trackerItem.allowedDayTime.getEndTimeStampOffset();
                                final String endTimeInTodayFormat = AppUtils.formatDateShort(J0(), AppUtils.startOfToday() + weekTimeOffsetPermitted_endTimeOfDay);
                                showStatusMessage(getString(R.string.Locatable_Time) + ": " + (startTimeInTodayFormat + " ~ " + endTimeInTodayFormat));

                            } else {
                                showStatusMessage(getString(R.string.By_privacy_settings_you_cannot_locate_the_tracker_todayD));
                            }
                        }

                        Integer trackerStatus = app.getRegistrationStatus(trackerKeyId);

                        // trackerStatus is unboxed only after this null check. Status 0 or 1 is
                        // raised to 2 only while the screen is on.
                        if (app.getRegistrationStatus(trackerKeyId) != null) {
                            if ((trackerStatus == 0 ||
                                    trackerStatus == 1) &&
                                    AppUtils.isScreenOn(J0()))

                                app.putRegistrationStatus(trackerKeyId, 2);
                        }
                    } else {
                        // The dialog is kept in serviceExpiredDialog. The tracker is still set as
                        // current and selected below.
                        serviceExpiredDialog = showRotateDialog("SRVCXPRDLGFRGMNTTGTGYE", 7, R.string.Alert, R.string.SENTENCE_The_service_period_for_the_tracker_has_expired, R.string.Button_OK, 0);
                    }
                }
                app.setCurrentTracker(trackerItem);
                app.setSelectedTracker(trackerItem);

                // Only regular trackers load data. The first selection calls c on loaders 100 and
                // 101; later ones call e and also reset selectedTimeStamp. A changed record for
                // the same tracker (trackerKind 0) starts neither.
                if (trackerKind == 2) {

                    if (needsInit) {
                        showStatusTextBriefly(getString(R.string.LoadingD));
                        LoaderManager.getInstance(this).initLoader(LOADER_ID_LIVE_MODE, null, this);
                        LoaderManager.getInstance(this).initLoader(LOADER_ID_HISTORY_MODE, null, this);
                    } else {
                        selectedTimeStamp = 0L;
                        showStatusTextBriefly(getString(R.string.LoadingD));
                        LoaderManager.getInstance(this).restartLoader(LOADER_ID_LIVE_MODE, null, this);
                        LoaderManager.getInstance(this).restartLoader(LOADER_ID_HISTORY_MODE, null, this);
                    }

                    // Pairing state is handled only when the spinner row id is positive. Pairing
                    // state 1 makes sure a prangsts entry of 2 exists; any other state removes the
                    // entry and dismisses the pairing snackbar.
                    if (id > 0) {

                        if (trackerItem.billingData.getPairingState() == 1) {

                            if (!hasTrackerPairingStatus(trackerItem.objectId)) {
                                app.putPrangstsEntry(trackerItem.objectId, 2);
                            }
                            showPairingStatus();
                        } else {

                            if (hasTrackerPairingStatus(trackerItem.objectId)) {
                                app.removePrangstsEntry(trackerItem.objectId);
                            }
                            if (pairingSnackbar != null) pairingSnackbar.dismiss();
                        }
                    }
                } else if (trackerKind == 1) {

                    // The special entries have no route. The map is cleared and zoomed out, and
                    // pairing follows the objectId instead of billing data.
                    for (com.google.android.gms.maps.model.Marker marker : markers) {
                        marker.remove();
                    }
                    for (com.google.android.gms.maps.model.Circle circle : circles) {
                        circle.remove();
                    }
                    markers.clear();
                    circles.clear();

                    clearWayPointOverlays();

                    if (playState != STATE_NONE) {

                        cancelRefreshTask();
                        AppUtils.fadeOut(controlContainer);
                        routeIndex = 0;
                        playState = STATE_NONE;
                        speedChanged = false;
                    }
                    wayPoints.clear();
                    if (googleMap != null)
                        zoomToFitAll(false);

                    if (id > 0) {

                        if (trackerItem.objectId.equals("DDPNDNGBJCTIDDDA")) {

                            if (!hasTrackerPairingStatus(trackerItem.objectId)) {
                                app.putPrangstsEntry(trackerItem.objectId, 2);
                            }
                            showPairingStatus();
                        } else if (trackerItem.objectId.equals("DLTPNDBJCTIDETEL")) {

                            if (hasTrackerPairingStatus(trackerItem.objectId)) {
                                app.removePrangstsEntry(trackerItem.objectId);
                            }
                            if (pairingSnackbar != null) pairingSnackbar.dismiss();
                        }
                    }
                }
            } else {
                // No tracker is available. The app-wide tracker is cleared, the map is emptied
                // and, for a positive row id, an indefinite snackbar offers to add one.
                updateTrackingControls();

                final MyApplication app = (MyApplication) C0().getApplicationContext();
                app.setCurrentTracker(null);
                app.setSelectedTracker(null);

                for (com.google.android.gms.maps.model.Marker marker : markers) {
                    marker.remove();
                }
                for (com.google.android.gms.maps.model.Circle circle : circles) {
                    circle.remove();
                }
                markers.clear();
                circles.clear();

                clearWayPointOverlays();

                if (playState != STATE_NONE) {

                    cancelRefreshTask();
                    AppUtils.fadeOut(controlContainer);
                    routeIndex = 0;
                    playState = STATE_NONE;
                    speedChanged = false;
                }
                wayPoints.clear();

                if (googleMap != null)
                    zoomToFitAll(false);

                if (id > 0) {

                    if (pairingSnackbar != null) pairingSnackbar.dismiss();

                    final View snackbarRootView =  getView();
                    if (snackbarRootView != null) {
                        errorSnackbar = Snackbar.make(snackbarRootView, k1(R.string.No_tracker_is_availableD) + "\n" + k1(R.string.Please_add_a_tracker_first_in_the_Tracker_List_menuD), Snackbar.LENGTH_INDEFINITE);

                        errorSnackbar.setAction(k1(R.string.Button_ADD), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The ADD action opens the tracker list only in mode one;
                                // otherwise the tap does nothing.
                                if (((MyApplication) TrackingMapFragment.this.C0().getApplicationContext()).isModeOne()) {
                                    ((MainActivity) TrackingMapFragment.this.C0()).openTrackerList();

                                }
                            }
                        });
                        // The two-sentence message needs more than the Material snackbar's default
                        // two lines, so up to 6 are allowed.
                        errorSnackbar.show();
                        ((TextView) errorSnackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(6);
                    }
                }
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only user drags are stored; setProgress calls made in code arrive with fromUser false
        // and are ignored.
        if (seekBar == null) return;

        final int sid = seekBar.getId();
        if (sid == R.id.SB_WP_PLAYER_PROGRESS) {
            if (fromUser) {
                routeIndex = progress;
            }
        } else if (sid == R.id.SB_WP_PLAYER_SPEED) {
            if (fromUser) {
                int stepMillis = progress;
                // The speed bar can go below 100, but the stored step time never does.
                if (stepMillis < 100) stepMillis = 100;
                if (playState == 2) {

                    if (playerSetting != stepMillis) {
                        speedChanged = true;
                    }
                }

                playerSetting = stepMillis;
            }
        }
    }

    /**
     * Push events act only in mode one and only for the tracker on show. Events missing their keys
     * are dropped.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onPushReceiveEvent(final PushEvent pushEvent) {

        final MyApplication app = (MyApplication) Parse.getApplicationContext();
        if (!app.isModeOne()) return;

        switch (pushEvent.type) {
            // A failed pairing request for the tracker on show gets an indefinite snackbar kept in
            // pairingSnackbar, so a later selection can dismiss it.
            case 106:
            case 107:
                final JSONObject jsonObject_PRNG = pushEvent.data;
                if (!jsonObject_PRNG.has("trackerItemObjectId")) return;
                try {
                    final String trackerObjectId = jsonObject_PRNG.getString("trackerItemObjectId");
                    if (trackerItem != null && trackerItem.objectId.equals(trackerObjectId)) {

                        final View snackbarRootView = getView();
                        if (snackbarRootView != null) {
                            pairingSnackbar = Snackbar.make(snackbarRootView,
                                    k1(R.string.Pairing_was_not_successfulD_Please_try_BPairing_RequestB_againD) + "\n"
                                            + k1(R.string.Make_sure_the_counterpart_user_has_signed_up_as_BTrackerB_role_and_logged_inC_then_try_the_Pairing_Request_againD),
                                    Snackbar.LENGTH_INDEFINITE);
                            pairingSnackbar.show();
                            ((TextView) pairingSnackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(6);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case 105:

                final JSONObject jsonObject_tstp = pushEvent.data;
                if (!jsonObject_tstp.has("trackerItemObjectId")) return;
                if (!jsonObject_tstp.has("causeId")) return;
                try {
                    final String itemObjectId = jsonObject_tstp.getString("trackerItemObjectId");

                    if (trackerItem != null && itemObjectId.equals(trackerItem.objectId)) {
                        final int trackerKeyId = (int) AppUtils.findIdByObjectId(J0(), trackerItem.objectId);

                        final int causeId = jsonObject_tstp.getInt("causeId");

                        // Only causeId 16 refreshes the status panel; other causes are ignored.
                        if (causeId == 16) {

                            updateStatusPanel(app, trackerKeyId);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            default:
        }
    }

    /**
     * The route and labels are redrawn once, when the drag ends, not on every progress step.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == null) return;

        final int sid = seekBar.getId();

        if (sid == R.id.SB_WP_PLAYER_PROGRESS) {

            // Position against the total, e.g. 12 of 40 waypoints reads "12/40".
            String i = routeIndex + "/" + wayPoints.size();
            distanceText.setText(i);

            redrawRouteUpTo(routeIndex);

        } else if (sid == R.id.SB_WP_PLAYER_SPEED) {
            if (playerSetting < 100) playerSetting = 100;
            final float displaySpeed = playerSetting / 1000f;
            // Uses the default locale, so the decimal separator may be a comma ("1,5 SEC").
            String i = String.format(Locale.getDefault(), "%.1f", displaySpeed) + " SEC";
            speedValueText.setText(i);
            // Pushes the clamped value back to the bar; a drag that ended below 100 snaps to 100.
            speedSeekBar.setProgress(playerSetting);
        }
    }

    // Handles system events concerning the tracker currently shown on the map.
    @org.greenrobot.eventbus.Subscribe
    public void onSystemEvent(SystemEvent event) {
        // Both calls are used throughout the handler, so the event is dropped when either returns
        // null.
        if (getActivity() == null || getContext() == null) return;
        int eventCode = event.type;
        int value = event.code;
        MyApplication app = (MyApplication) C0().getApplicationContext();
        switch (eventCode) {
            case 5:
                if(event.data instanceof String) {
                    String counterPartObjectId = (String)event.data;
                    if(value == -17) {
                        // A value of -17 clears stored state for whatever counterpart sent it, not
                        // only the one shown. An id of 0 skips the registration status, but the
                        // two entries keyed by object id are still removed.
                        int trackerNumber = (int) AppUtils.findIdByObjectId(J0(), counterPartObjectId);
                        if(trackerNumber != 0) {
                            app.putRegistrationStatus(trackerNumber, null);
                        }
                        app.removeSsstTime(counterPartObjectId);
                        app.removeSscadEntry(counterPartObjectId);
                    }

                    //check that counterpart is from current trackeritem
                    if(trackerItem != null && counterPartObjectId.equals(trackerItem.objectId)) {
                        int trackerIdToUse = (int) AppUtils.findIdByObjectId(J0(), trackerItem.objectId);
                        if(value == -17) {
                            showStatusTextBriefly(getString(R.string.RequestedD));
                            // After -17 the tracking controls stay hidden and the info line is
                            // emptied until something shows them again.
                            controlsLayout.setVisibility(View.INVISIBLE);
                            statusText3.setText("");
                            statusText3.setVisibility(View.GONE);
                        } else if(value == -16) {
                            showStatusTextBriefly(getString(R.string.RequestedD));
                            // -16 stamps the request moment into lastUpdateTime.
                            this.lastUpdateTime = System.currentTimeMillis();
                        } else if(value == -3) {
                            showStatusTextBriefly(getString(R.string.StartedD));
                            trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange();
                            updateStatusPanel(app, trackerIdToUse);
                        } else if(value == -4) {
                            showStatusTextBriefly(getString(R.string.EndedD));
                            updateStatusPanel(app, trackerIdToUse);
                        } else if(value == -5) {
                            AppUtils.showOkDialog(J0(), getString(R.string.Nonexistent_User),
                                    getString(R.string.The_counterpart_tracker_user_does_not_exist_in_user_communityD)
                                    + "\n"
                                    + getString(R.string.Check_the_tracker_phone_number_in_the_Tracker_List_menuD));
                            updateStatusPanel(app, trackerIdToUse);
                        }
                    }
                    // This runs for every string payload of code 5, including other trackers and
                    // values with no branch above.
                    progressBar2.setVisibility(View.INVISIBLE);
                }

                break;

            case 13:
                if(event.data instanceof String) {
                    String counterPartObjectId = (String)event.data;
                    if(trackerItem != null && counterPartObjectId.equals(trackerItem.objectId)) {
                        int trackerIdToUse = (int) AppUtils.findIdByObjectId(J0(), trackerItem.objectId);

                        if(trackerItem.objectId.equals(counterPartObjectId)) {
                            if(value == -10) {
                                updateTrackingControls();
                            } else if (value == -11) {
                                updateStatusPanel(app, trackerIdToUse);
                            }
                        }
                    }
                }

                break;

            case 26:
                if(event.data instanceof String) {
                    String counterPartObjectId = (String)event.data;
                    //check that counterpart is from current trackeritem
                    if(trackerItem != null && counterPartObjectId.equals(trackerItem.objectId)) {
                        String mainText = getString(R.string.You_are_waiting_for_the_counterpart_tracker_user_to_accept_pairingD);

                        // The snackbar is only built when a view is available. It is indefinite
                        // and kept in pairingSnackbar, so it stays until dismissed elsewhere.
                        View snackbarView = getView();
                        if(snackbarView != null) {
                            pairingSnackbar = Snackbar.make(snackbarView, mainText, Snackbar.LENGTH_INDEFINITE);
                            pairingSnackbar.show();
                            snackbarView = pairingSnackbar.getView();
                            TextView tv = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                            // Allows up to six lines so the long pairing message is not cut at the
                            // snackbar's default line limit.
                            int lines = 6;
                            tv.setMaxLines(lines);
                        }
                    }
                }

                break;

            case 17:
                // shortly before or after midnight the live view time range is reset to the new day
                if(viewMode == LIVE_MODE && !PrefsHelper.getBoolean2(getActivity().getApplicationContext(), "WP_LIVE_VIEW_DI_FLAG", false)
                        && trackerItem != null && AppUtils.canShowLiveView(C0())) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // The window is anchored on start of day plus 24 hours. With start of day at
                    // 00:00, it runs from 23:55 to 00:05 of the next day, and both bounds use the
                    // start of day read at this call.
                    long dayEnd = AppUtils.startOfToday() + TimeUnit.HOURS.toMillis(24L);
                    if(currentTimeMillis > dayEnd - TimeUnit.MINUTES.toMillis(5L) && System.currentTimeMillis()
                            < AppUtils.startOfToday() + TimeUnit.HOURS.toMillis(24L) + TimeUnit.MINUTES.toMillis(5L)) {
                        CustomToast.showShort(getContext().getApplicationContext(),
                                getString(R.string.Date_has_been_changedD));
                        int[] timeRangeValues = getResources().getIntArray(R.array.wayPointLiveViewTimeRangeValueSet);
                        // Stored positions above 6 are written back as 6 and 6 is used, so the
                        // array index never exceeds 6.
                        int position = 6;
                        int storedPosition = PrefsHelper.getInt2(getActivity().getApplicationContext(), "WP_LIVE_VIEW_MENU_POSITION", 6);
                        if(storedPosition > 6) {
                            PrefsHelper.putInt(getActivity(), "WP_LIVE_VIEW_MENU_POSITION", 6);
                        } else {
                            position = storedPosition;
                        }
                        // -5 means "since start of day". Any other entry is seconds back from now,
                        // so 3600 gives a start one hour before the current time.
                        if(timeRangeValues[position] != -5) {
                            liveViewStartTime = System.currentTimeMillis() - timeRangeValues[position] * 1000L;
                        } else {
                            liveViewStartTime = AppUtils.startOfToday();
                        }
                        // endTime and lastLoadedTime are zeroed before loaders 100 and 101 are
                        // called again, so both work from the new range.
                        endTime = 0L;
                        lastLoadedTime = 0L;
                        showStatusTextBriefly(getString(R.string.LoadingD));
                        LoaderManager.getInstance(this).restartLoader(LOADER_ID_LIVE_MODE, null, this);
                        LoaderManager.getInstance(this).restartLoader(LOADER_ID_HISTORY_MODE, null, this);
                    }
                }

                break;

            case 18:
            case 19:
                if(event.data instanceof String) {
                    String counterPartObjectId = (String)event.data;
                    // Codes 18 and 19 act only on values -13 and -15; any other value leaves the
                    // switch.
                    if(value != -13 && value != -15) {
                        break;
                    }

                    // Only the snackbar depends on the tracker being shown; the alarm and counter
                    // updates below run for any counterpart.
                    if(trackerItem != null && trackerItem.objectId.equals(counterPartObjectId)) {
                        final View v = getView();
                        String wayPointText = getString(R.string.Pairing_was_not_successfulD_Please_try_BPairing_RequestB_againD);
                        String msgText ="\n"+ getString(R.string.Make_sure_the_counterpart_user_has_signed_up_as_BTrackerB_role_and_logged_inC_then_try_the_Pairing_Request_againD);

                        if(v!= null) {
                            pairingSnackbar = Snackbar.make(v, wayPointText + msgText, Snackbar.LENGTH_INDEFINITE);
                            pairingSnackbar.show();
                            View snackbarView = pairingSnackbar.getView();
                            TextView tv = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                            int lines = 6;
                            tv.setMaxLines(lines);
                        }
                    }

                    // The tracker id found for the object id is the request code that identifies
                    // this counterpart's alarms.
                    int pairingAlarmRequestCode = (int) AppUtils.findIdByObjectId(J0(), counterPartObjectId);
                    if(TopLevelOverallReceiver.hasScheduledAction(J0(),
                            "com.cyvenex.geo_quest.geofamily.action.JACT_NNSWRDPRNGRQLRMQGD", pairingAlarmRequestCode)) {
                        TopLevelOverallReceiver.cancelActionAlarm(J0(),
                                "com.cyvenex.geo_quest.geofamily.action.JACT_NNSWRDPRNGRQLRMQGD",
                                pairingAlarmRequestCode);
                    }
                    // The tracker flag is set to false on every failed attempt, whether or not a
                    // retry is already pending.
                    app.putTrackerFlag(counterPartObjectId, false);
                    // Records whether a retry alarm was already pending, so the retry counter
                    // advances only once per pending retry.
                    boolean isJavaActionTwoTriggerScheduled = false;
                    if(TopLevelOverallReceiver.hasScheduledAction(J0(),
                            "com.cyvenex.geo_quest.geofamily.action.JACT_NNXSTNTPRNGRQLRMMQGT",
                            pairingAlarmRequestCode)) {
                        TopLevelOverallReceiver.cancelActionAlarm(J0(),
                                "com.cyvenex.geo_quest.geofamily.action.JACT_NNXSTNTPRNGRQLRMMQGT",
                                pairingAlarmRequestCode);
                        isJavaActionTwoTriggerScheduled = true;
                    }
                    int totalCount=app.getTrackerStatus(counterPartObjectId);
                    // The retry delay comes from the current attempt count, read before any
                    // increment below.
                    long when = TopLevelOverallReceiver.getRetryTimeMillis(totalCount);
                    // A retry alarm is always scheduled here, replacing one cancelled just above.
                    TopLevelOverallReceiver.scheduleActionAlarm(J0(), "com.cyvenex.geo_quest.geofamily.action.JACT_NNXSTNTPRNGRQLRMMQGT", when, pairingAlarmRequestCode, counterPartObjectId);
                    // If a retry was already pending it was only rescheduled, so repeated failure
                    // events do not raise the count twice.
                    if( ! isJavaActionTwoTriggerScheduled ) {
                        app.putTrackerStatus(counterPartObjectId, totalCount+1);
                    }
                }

                break;

            default:
                break;

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without an attached context or activity, the getString and getActivity calls below would
        // fail, so the event is left unhandled.
        if ((getContext() == null)
                || (getActivity() == null)
                || (v == null)
                || (event == null)) {
            return false;
        }

        final int action = event.getAction();
        final int resourceId = v.getId();

       // Pressing the spinner is ignored; releasing it turns the touch into a click so the spinner
       // still opens.
       if (resourceId == R.id.SP_ROOT_TOOLBAR_SPINNER) {
            if (action == MotionEvent.ACTION_DOWN) {
                // Do nothing
            } else if (action == MotionEvent.ACTION_UP) {
                v.performClick();
            }
        } else if (resourceId == R.id.FRAG_BUTTON_MAP_TYPE) {
            if (action == MotionEvent.ACTION_DOWN) {
                mapTypeButton.setColorFilter(ThemeColors.COLOR_PRESSED);
            } else if (action == MotionEvent.ACTION_UP) {
                mapTypeButton.setColorFilter(ThemeColors.COLOR_NORMAL);
                // The cycle depends on the region: region 1 only alternates between two types,
                // other regions cycle through four.
                int regionCode = AppUtils.getRegionCode(getContext());
                if (regionCode != 1) {
                    switch(mapType) {
                        case GoogleMap.MAP_TYPE_NORMAL:
                            mapType = GoogleMap.MAP_TYPE_SATELLITE;
                            break;
                        case GoogleMap.MAP_TYPE_SATELLITE:
                            mapType = GoogleMap.MAP_TYPE_TERRAIN;
                            break;
                        case GoogleMap.MAP_TYPE_TERRAIN:
                            mapType = GoogleMap.MAP_TYPE_HYBRID;
                            break;
                        case GoogleMap.MAP_TYPE_HYBRID:
                            mapType = GoogleMap.MAP_TYPE_NORMAL;
                            break;
                        // Any other stored value restarts the cycle at normal. In region 1 this
                        // includes satellite and terrain left over from another region.
                        default:
                            mapType = GoogleMap.MAP_TYPE_NORMAL;
                            break;
                    }
                } else { // Region 1 only toggles between normal and hybrid
                    switch(mapType) {
                        case GoogleMap.MAP_TYPE_NORMAL:
                            mapType = GoogleMap.MAP_TYPE_HYBRID;
                            break;
                        case GoogleMap.MAP_TYPE_HYBRID:
                            mapType = GoogleMap.MAP_TYPE_NORMAL;
                            break;
                        default:
                            mapType = GoogleMap.MAP_TYPE_NORMAL;
                            break;
                    }
                }

                // The scale is drawn light over the photo-based satellite and hybrid types, and
                // dark over the plain and terrain maps.
                switch(mapType) {
                    case GoogleMap.MAP_TYPE_NORMAL:
                        mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_MAP);
                        break;
                    case GoogleMap.MAP_TYPE_SATELLITE:
                    case GoogleMap.MAP_TYPE_HYBRID:
                        mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_SATELLITE);
                        break;
                    case GoogleMap.MAP_TYPE_TERRAIN:
                        mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_MAP);
                        break;
                    default:
                        mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_MAP);
                        break;
                }

                // Save it to Shared Preferences
                PrefsHelper.putInt(getContext(), "MAP_TYPE",
                        mapType);

                // Draw on map
                if (googleMap != null) {
                    // The choice is already saved even when the map is not ready yet, so it still
                    // applies later.
                    googleMap.setMapType(mapType);
                }

                // Each press handler ends with performClick so accessibility services see a click.
                // The method still returns false, so the view's own touch handling runs too.
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                mapTypeButton.setColorFilter(ThemeColors.COLOR_NORMAL);
            }
        } else if (resourceId == R.id.FRAG_BUTTON_REPLAY_MARKER) {
            if (action == MotionEvent.ACTION_DOWN) {
                replayMarkerButton.setColorFilter(ThemeColors.COLOR_PRESSED);
            } else if (action == MotionEvent.ACTION_UP) {
                replayMarkerButton.setColorFilter(ThemeColors.COLOR_NORMAL);
                // playState: 0 stopped, 1 completed, 2 playing, 3 paused. Any non-zero state makes
                // this button end the replay.
                if (playState == STATE_NONE) {
                    // Current state is STOPPED: start the replay
                    if (wayPoints.size() > 0) {
                        // The player controls are shown, and playback is reset before the state is
                        // set to playing.
                        showStatusTextBriefly(getString(R.string.Replay_is_startedD));
                        AppUtils.fadeIn(controlContainer);
                        resetPlayback();
                        playState = 2; // Playing state
                        playButton.setImageResource(R.drawable.ic_pause_36dp);
                        playButton.setColorFilter(ThemeColors.playerIconActiveColor);
                    } else { // wayPoints.size() <= 0
                        // With no waypoints, the warning tells whether the tracker or only its
                        // waypoints are missing.
                        if (trackerItem == null) {
                            showStatusTextBriefly(getString(R.string.No_tracker_is_availableD));
                        } else {
                            showStatusTextBriefly(getString(R.string.No_waypoint_is_availableD));
                        }
                    }
                } else { // *** playState is != 0 ***
                    // Not in STOPPED state yet: end the replay
                    showStatusTextBriefly(getString(R.string.Replay_is_endedD));
                    // The refresh task is cancelled before overlays are cleared and routeIndex
                    // goes back to 0. This teardown is the same as in the stop button handler.
                    cancelRefreshTask();
                    clearWayPointOverlays();
                    AppUtils.fadeOut(controlContainer);
                    routeIndex = 0;
                    playState = STATE_NONE;
                    isPlaybackStarted = false;
                    // Restore the map to its state before the replay
                    if (googleMap != null) {
                        // Replay lines are removed and all waypoints are drawn again, then the
                        // camera fits them all.
                        clearRouteLines();
                        if (wayPoints.size() > 0) {
                            drawWayPoints2(wayPoints);
                        }
                        zoomToFitAll(false);
                    }
                }
                // Make the icon "clicked"
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                replayMarkerButton.setColorFilter(ThemeColors.COLOR_NORMAL);
            }
        } else if (resourceId == R.id.FRAG_BUTTON_MESSAGE) {
            if (action == MotionEvent.ACTION_DOWN) {
                messageButton.setColorFilter(ThemeColors.COLOR_PRESSED);
            } else if (action == MotionEvent.ACTION_UP) {
                messageButton.setColorFilter(ThemeColors.COLOR_NORMAL);
                if (trackerItem == null) {
                    showStatusTextBriefly(getString(R.string.No_tracker_is_availableD));
                } else {
                    // An "smsto:" URI with an empty body opens a messaging app addressed to the
                    // tracker's number, with no text filled in.
                    String urlTarget = "smsto:" + trackerItem.trackerTelNumber;
                    Intent intentCall = new Intent(Intent.ACTION_SENDTO, Uri.parse(urlTarget));
                    intentCall.putExtra("sms_body", "");
                    try {
                        startActivity(intentCall);
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                        // If no app can handle the intent, the user gets a toast instead of a
                        // crash.
                        CustomToast.showLong(Parse.getApplicationContext(), getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                    }
                }
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                messageButton.setColorFilter(ThemeColors.COLOR_NORMAL);
            }
        } else if (resourceId == R.id.FRAG_BUTTON_CALL) {
            if (action == MotionEvent.ACTION_DOWN) {
                callButton.setColorFilter(ThemeColors.COLOR_PRESSED);
            } else if (action == MotionEvent.ACTION_UP) {
                callButton.setColorFilter(ThemeColors.COLOR_NORMAL);
                if (trackerItem == null) {
                    showStatusTextBriefly(getString(R.string.No_tracker_is_availableD));
                } else {
                    // The toast is shown even when the number is empty and no dial intent is
                    // started.
                    CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.Making_a_call_to_the_tracker_userD));
                    String contactId = trackerItem.trackerTelNumber;
                    if (!TextUtils.isEmpty(contactId)) {

                        // Adjust the country prefix to the dialing rules of the current region
                        if (contactId.startsWith("+549")) {
                            if (AppUtils.getRegionCode(getContext()) == 4
                                    && !AppUtils.isRoaming(getContext())) {
                                contactId = contactId.replace("+549", "");
                            }
                        } else if (contactId.startsWith("+54")) {
                            if (AppUtils.getRegionCode(getContext()) == 4) {
                                if (AppUtils.isRoaming(getContext())) {
                                    contactId = contactId.replace("+54", "+549");
                                } else {
                                    contactId = contactId.replace("+54", "");
                                }
                            } else {
                                contactId = contactId.replace("+54", "+549");
                            }
                        } else if (contactId.startsWith("+521")) {
                            if (AppUtils.getRegionCode(getContext()) == 3
                                    && !AppUtils.isRoaming(getContext())) {
                                contactId = contactId.replace("+521", "");
                            }
                        } else if (contactId.startsWith("+52")) {
                            if (AppUtils.getRegionCode(getContext()) == 3) {
                                if (AppUtils.isRoaming(getContext())) {
                                    contactId = contactId.replace("+52", "+521");
                                } else {
                                    contactId = contactId.replace("+52", "");
                                }
                            } else {
                                contactId = contactId.replace("+52", "+521");
                            }
                        }

                        // Use format with "tel:" and with the "calling number"
                        String phoneNumber = "tel:" + contactId.trim();
                        Uri phoneUri = Uri.parse(phoneNumber);
                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still places the call.
                        Intent dialPhoneIntent = new Intent(Intent.ACTION_DIAL, phoneUri);
                        try {
                            startActivity(dialPhoneIntent);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                            CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                        }

                    }
                }

                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                callButton.setColorFilter(ThemeColors.COLOR_NORMAL);
            }
        } else if (resourceId == R.id.FRAG_BUTTON_CALENDAR) {
            if (action == MotionEvent.ACTION_DOWN) {
                calendarButton.setColorFilter(ThemeColors.COLOR_PRESSED);
            } else if (action == MotionEvent.ACTION_UP) {
                calendarButton.setColorFilter(ThemeColors.COLOR_NORMAL);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The same tag is used to look up and to show the dialog, so a second tap does not
                // stack another picker.
                Fragment existingDialogFrag = fm.findFragmentByTag("vwdtpckrdlgtnmga");
                // Don't create a new one if a dialog is already showing
                if (existingDialogFrag == null) {
                    // The picker opens only in view modes 1 and 2.
                    if (viewMode == MODE_HISTORY || viewMode == 2) {

                        // All three fields at zero means no date was picked yet. The picker then
                        // opens on today's date, which is also stored, so the next open reuses it.
                        // Calendar.MONTH is zero-based.
                        if (pickedYear != 0 || pickedMonth != 0 || pickedDay != 0) {
                            datePickerDialog = DatePickerDialogFragment.newInstance(pickedYear, pickedMonth, pickedDay);
                        } else {
                            final Calendar cal = Calendar.getInstance();
                            pickedYear = cal.get(Calendar.YEAR);
                            pickedMonth = cal.get(Calendar.MONTH);
                            pickedDay = cal.get(Calendar.DAY_OF_MONTH);
                            datePickerDialog = DatePickerDialogFragment.newInstance(pickedYear, pickedMonth, pickedDay);
                        }
                        datePickerDialog.show(fm, "vwdtpckrdlgtnmga");
                    }
                }
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                calendarButton.setColorFilter(ThemeColors.COLOR_NORMAL);
            }
        } else if (resourceId == R.id.LL_FRAG_GPS_ACCURACY) {
            if (action == MotionEvent.ACTION_DOWN) {
                gpsAccuracyLabel.setTextColor(ThemeColors.COLOR_LIGHT_TEXT);
                gpsAccuracyLabel.setBackgroundColor(ThemeColors.COLOR_PRESSED);
                gpsAccuracyValue.setTextColor(ThemeColors.COLOR_PRESSED);
                gpsAccuracyValue.setBackgroundColor(ThemeColors.COLOR_DARK_BACKGROUND);
            } else if (action == MotionEvent.ACTION_UP) {
                gpsAccuracyLabel.setTextColor(ThemeColors.COLOR_NORMAL);
                gpsAccuracyLabel.setBackgroundColor(ThemeColors.COLOR_DARK_BACKGROUND);
                gpsAccuracyValue.setTextColor(ThemeColors.COLOR_LIGHT_TEXT);
                gpsAccuracyValue.setBackgroundColor(ThemeColors.COLOR_NORMAL);
                if (trackerItem == null) {
                    // We don't have a tracker.
                    showStatusTextBriefly(getString(R.string.No_tracker_is_availableD));
                } else {
                    Resources resources = getResources();
                    // The resource array must hold at least one value, because the last index is
                    // read right away.
                    int[] gpsAccuracyValueSet = resources.getIntArray(R.array.gpsAccuracyValueSet);
                    float[] accuracyData;
                    accuracyData = new float[gpsAccuracyValueSet.length];
                    if (accuracyThreshold == accuracyData[accuracyData.length - 1] && wayPoints.size() == 0) {
                        showStatusTextBriefly(getString(R.string.No_waypoint_is_availableD));
                    }
                    // The threshold may not change while playing.
                    if (playState != 2) { // Not playing
                        // Find the index of the current threshold
                        // within gpsAccuracyValueSet
                        int index = 0;
                        // If the threshold matches several entries, the last match wins. If it
                        // matches none, index stays 0, and the cycle then wraps to the last entry.
                        for (int i = 0; i < gpsAccuracyValueSet.length; i++) {
                            accuracyData[i] = (float) gpsAccuracyValueSet[i];
                            if (accuracyData[i] == accuracyThreshold) {
                                index = i;
                            }
                        }
                        // The threshold steps toward the start of the array and wraps at the
                        // beginning. For a four-value set, entry 2 becomes entry 1, and entry 0
                        // becomes entry 3.
                        if (index > 0) {
                            // For other values than the first one,
                            // decrease the index so we get the
                            // next lower accuracy
                            --index;
                        } else { // index = 0
                            // Set the reference to the end of
                            // the gpsAccuracyValueSet array in order
                            // to restart the cycle
                            index = gpsAccuracyValueSet.length - 1;
                        }
                        accuracyThreshold = accuracyData[index];
                        // Update value of TextView
                        gpsAccuracyValue.setText(String.valueOf((int) accuracyThreshold));

                        // The selected timestamp is cleared before both loaders are restarted, so
                        // the reload is not limited to an earlier selection.
                        selectedTimeStamp = 0L;
                        // Because a new accuracy threshold has been set,
                        // we inform the user and reload loaders 100 and 101.
                        showStatusTextBriefly(getString(R.string.Filtering_by_accuracyD));
                        LoaderManager.getInstance(this).restartLoader(LOADER_ID_LIVE_MODE, null, this);
                        LoaderManager.getInstance(this).restartLoader(LOADER_ID_HISTORY_MODE, null, this);
                    } else { // Preventing to alter threshold while playing
                        CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.Not_Allowed));
                    }
                }
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                gpsAccuracyLabel.setTextColor(ThemeColors.COLOR_NORMAL);
                gpsAccuracyLabel.setBackgroundColor(ThemeColors.COLOR_DARK_BACKGROUND);
                gpsAccuracyValue.setTextColor(ThemeColors.COLOR_LIGHT_TEXT);
                gpsAccuracyValue.setBackgroundColor(ThemeColors.COLOR_NORMAL);
            }
        } else if (resourceId == R.id.IB_WP_PLAYER_BUTTON_REPLAY) {
            if (action == MotionEvent.ACTION_DOWN) {
                replayButton.setColorFilter(ThemeColors.playerIconPressedColor);
            } else if (action == MotionEvent.ACTION_UP) {
                replayButton.setColorFilter(ThemeColors.playerIconColor);
                // Restarting only applies to a replay that is running, paused or completed. A
                // stopped replay is started with the replay marker button.
                if (playState == STATE_NONE) {
                    // Current state is Stopped
                    // Do nothing
                } else { // *** playState is != 0 ***
                    // Not Stopped: restart the replay
                    if (wayPoints.size() > 0) {
                        // Same teardown as stopping, except the controls stay visible and playback
                        // begins again from the start.
                        cancelRefreshTask();
                        clearWayPointOverlays();
                        resetPlayback();
                        playState = 2; // playing
                        // Update layout controls
                        playButton.setImageResource(R.drawable.ic_pause_36dp);
                        playButton.setColorFilter(ThemeColors.playerIconActiveColor);
                    }
                } // End of non-stopped processing
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                replayButton.setColorFilter(ThemeColors.playerIconColor);
            }
        } else if (resourceId == R.id.IB_WP_PLAYER_BUTTON_PLAY_PAUSE) {
            if (action == MotionEvent.ACTION_DOWN) {
                playButton.setColorFilter(ThemeColors.playerIconPressedColor);
            } else if (action == MotionEvent.ACTION_UP) {
                // Pausing cancels the refresh task but keeps routeIndex, so resuming continues
                // from the same waypoint.
                if (playState == 2) { // Playing...
                    // switch to pause state
                    cancelRefreshTask();
                    // Update layout controls
                    playButton.setImageResource(R.drawable.ic_play_arrow_36dp);
                    playButton.setColorFilter(ThemeColors.playerIconColor);
                    // Update state variable
                    playState = 3; // Paused
                } else if (playState == 3 || playState == 1) {
                    // In the paused or completed state, resume only
                    // while there are waypoints left to draw.
                    if (routeIndex < wayPoints.size()) {
                        // Resuming polls again at the stored interval, starting from routeIndex.
                        startPolling(playerSetting);
                        // Update layout controls
                        playButton.setImageResource(R.drawable.ic_pause_36dp);
                        playButton.setColorFilter(ThemeColors.playerIconActiveColor);
                        // Update state variable
                        playState = 2; // Playing
                    } else { // routeIndex >= wayPoints.size()
                        // Nothing left to draw: stay paused
                        playButton.setImageResource(R.drawable.ic_play_arrow_36dp);
                        playButton.setColorFilter(ThemeColors.playerIconColor);
                        playState = 3; // Paused
                    }
                }

                // Make the icon "clicked"
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                playButton.setColorFilter(ThemeColors.playerIconColor);
            }
        } else if (resourceId == R.id.IB_WP_PLAYER_BUTTON_STOP) {
            if (action == MotionEvent.ACTION_DOWN) {
                stopButton.setColorFilter(ThemeColors.playerIconPressedColor);

            } else if (action == MotionEvent.ACTION_UP) {
                // Stopping is the same as ending the replay from the replay marker button: the
                // task is cancelled, overlays cleared, controls hidden, and state and index reset.
                showStatusTextBriefly(getString(R.string.Replay_is_endedD));
                stopButton.setColorFilter(ThemeColors.playerIconColor);
                cancelRefreshTask();
                clearWayPointOverlays();
                // Update layout controls
                AppUtils.fadeOut(controlContainer);
                routeIndex = 0;
                playState = STATE_NONE;
                isPlaybackStarted = false;
                // Restore the map to its state before the replay
                if (googleMap != null) {
                    clearRouteLines();
                    if (wayPoints.size() > 0) {
                        drawWayPoints2(wayPoints);
                    }
                    zoomToFitAll(false);
                }

                // Make the icon "clicked"
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                stopButton.setColorFilter(ThemeColors.playerIconColor);
            }
        }
        // false is returned for every view, so the view also processes the event itself.
        return false;
    }

    public static TrackingMapFragment newInstance() {
        TrackingMapFragment fragment = new TrackingMapFragment();
        return fragment;
    }

    /**
     * Builds one alert text from two choices. If event.error.networkResponse is set, it uses the "in progress"
     * wording; otherwise it uses the "connection" wording. A non-empty event.message is put in
     * front, for example "Timeout - <problem> <try again>".
     */
    @org.greenrobot.eventbus.Subscribe
    public void onVolleyResultErrorEvent(VolleyResultErrorEvent event) {
        if (getContext() == null) {
            return;
        }

        MyApplication mApplication = (MyApplication) (J0().getApplicationContext());
        // Events are ignored while the activity is not in the foreground
        if (mApplication.isActivityForeground() == false) {
            return;
        }

        String title = k1(R.string.Network_Alert);
        String msg;

        if (event.error.networkResponse != null) {
            if (!TextUtils.isEmpty(event.message)) {
                msg = event.message + " - " + k1(R.string.Network_problem_occurred_while_in_progressD) + " " + k1(R.string.Try_again_laterD);
            } else {
                msg = k1(R.string.Network_problem_occurred_while_in_progressD) + " " + k1(R.string.Try_again_laterD);
            }
        } else {
            if (!TextUtils.isEmpty(event.message)) {
                msg = event.message + " - " + k1(R.string.Network_connection_problem_occurred_while_in_progressD) + " " + k1(R.string.Try_again_laterD);
            } else {
                msg = k1(R.string.Network_connection_problem_occurred_while_in_progressD) + " " + k1(R.string.Try_again_laterD);
            }
        }

        // Only connection types 1, 3, 9, 10, 12 and 103 produce anything visible. Any other type
        // is dropped silently.
        switch (event.requestType) {
            case 1:
            case 3:
                // Types 1 and 3 respect the application-wide suppression flag. Types 9, 10 and 12
                // always show the dialog.
                if (mApplication.isErrorDialogSuppressed() == false) {
                    AppUtils.showOkDialog(getContext(), title, msg);
                }
                break;
            case 103:
                String trackerObjId = event.objectId;

                // A pairing failure for a tracker other than the one on screen is ignored. Without
                // this check, a stale result would put a banner over the wrong tracker.
                if (trackerItem == null || !trackerItem.objectId.equals(trackerObjId)) {
                    return;
                }

                View view = getView();

                if (view != null) {
                    pairingSnackbar = Snackbar.make(view,
                            k1(R.string.Pairing_was_not_successfulD_Please_try_BPairing_RequestB_againD)
                                    + "\n" + k1(R.string.Make_sure_the_counterpart_user_has_signed_up_as_BTrackerB_role_and_logged_inC_then_try_the_Pairing_Request_againD),
                            Snackbar.LENGTH_INDEFINITE);
                    pairingSnackbar.show();

                    // The error text is long, so the line limit is raised to 6 to keep it from
                    // being cut off.
                    TextView textView = (TextView) pairingSnackbar.getView().
                            findViewById(R.id.snackbar_text);
                    textView.setMaxLines(6);
                }
                break;
            case 9:
            case 10:
            case 12:
                progressBar2.setVisibility(View.INVISIBLE);

                AppUtils.showOkDialog(getContext(), title, msg);
                break;
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onVolleyResultOkEvent(VolleyResultOkEvent event) {
        MyApplication mApplication = (MyApplication) (Parse.getApplicationContext());
        // Events are ignored while the activity is not in the foreground
        if (mApplication.isActivityForeground() == false) {
            return;
        }

        switch (event.requestType) {
            case 103:
                String trackerObjId = event.objectId;

                // A successful pairing only clears the banner when it belongs to the tracker on
                // screen.
                if (trackerItem == null || !trackerItem.objectId.equals(trackerObjId)) {
                    return;
                }

                if (pairingSnackbar != null) {
                    pairingSnackbar.dismiss();
                }
                break;
        }
    }

    @Override
    public void onCancel() {
        // Clears the pulse marker and the stored point together, so lastLatLng never refers to a
        // marker that has been removed.
        if (currentPolyline != null) {
            currentPolyline.remove();
            currentPolyline = null;
        }

        lastLatLng = null;
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        if (trackerItem == null) {
            return;
        }

        if (getActivity() == null || getContext() == null) {
            return;
        }

        // Clears the street view, the status banner and any running animation before the new pulse
        // marker is placed. Only one pulse marker exists at a time.
        if (infoPanel.getVisibility() == View.VISIBLE) {
            hideStreetView();
        }

        if (statusSnackbar != null) {
            statusSnackbar.dismiss();
            statusSnackbar = null;
        }

        if (animator != null) {
            animator.cancel();
        }

        // clear the previous pulse marker
        if (currentPolyline != null) {
            currentPolyline.remove();
            currentPolyline = null;
        }

        // The normalized point is used for both the marker and the SMS dialog, so the two always
        // show the same position.
        lastLatLng = AppUtils.roundLatLng(latLng);
        currentPolyline = addPulseMarker(lastLatLng, 1.0f, R.drawable.ic_dot);

        ArrayList<SmsRecipient> smsRecipients = new ArrayList<>();

        String sortOrder = null;
        MyApplication mApplication = (MyApplication) J0().getApplicationContext();
        // The default sort type is 2 (by _id). Any value other than 1 or 2 leaves sortOrder null,
        // and the provider's default order applies.
        int sortType = PrefsHelper.getInt2(getContext(), "TRACKER_LIST_SORT_TYPE", 2);

        if (sortType == 1) {
            sortOrder = "name ASC";
        } else if (sortType == 2) {
            sortOrder = "_id ASC";
        }
        //projection
        String[] projection = {"name", "tel_num"};
        //selection
        String selection = "controller_username=?";
        //selectionArgs
        String[] selectionArgs = {String.valueOf(mApplication.getUsername())};

        Cursor cursor = null;
        //cursor
        ContentResolver resolver;

        resolver = J0().getContentResolver();
        cursor = resolver.query(TrackerContentUri.contentUri, projection, selection, selectionArgs, sortOrder, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                String trackerName;
                String trackerTelNum;
                boolean selected;
                // Recipient ids start at 1 and follow cursor order. Every row whose name equals
                // the current tracker's name is marked selected, so duplicate names are all
                // preselected.
                int id = 1;
                do {
                    trackerName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    trackerTelNum = cursor.getString(cursor.getColumnIndexOrThrow("tel_num"));

                    selected = trackerItem.trackerName.equals(trackerName);

                    SmsRecipient smsRecipient = new SmsRecipient();
                    smsRecipient.id = id++;
                    smsRecipient.name = trackerName;
                    smsRecipient.phoneNumber = trackerTelNum;
                    smsRecipient.selected = selected;

                    smsRecipients.add(smsRecipient);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The tag lookup stops a second SMS dialog from opening while one is already attached, for
        // example after a quick double tap.
        if (fm.findFragmentByTag("lcsmsnddlgtnmgtgddsn") == null) {
            smsDialog = LocationSmsDialogFragment.newInstance(smsRecipients, lastLatLng);
            smsDialog.show(fm, "lcsmsnddlgtnmgtgddsn");
        }
    }

    @Override
    public void onDeleteRangeSelected(long timeMillisStart, long timeMillisEnd) {
        if (trackerItem == null) {
            showStatusTextBriefly(getString(R.string.No_tracker_is_availableD));

            return;
        }

        // Nothing is deleted for these two objectId values, and no confirmation is shown.
        if (trackerItem.objectId.equals("DDPNDNGBJCTIDDDA") || trackerItem.objectId.equals("DLTPNDBJCTIDETEL")) {
            return;
        }

        // Stop a running playback before its data is deleted
        if (playState != STATE_NONE) {
            cancelRefreshTask();
            clearWayPointOverlays();
            AppUtils.fadeOut(controlContainer);

            routeIndex = 0;
            playState = STATE_NONE;

            isPlaybackStarted = false;
        }

        deleteTrackDataInRange(timeMillisStart, timeMillisEnd);

        showStatusTextBriefly(getString(R.string.DeletedD));
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // By precedence this reads viewMode == MODE_HISTORY || (viewMode == 2 && controls hidden). In mode 2
        // the banner stays while the controls are visible.
        if (viewMode == MODE_HISTORY || viewMode == 2 && controlContainer.getVisibility() != View.VISIBLE) {
            View view = getView();
            if (view == null) {
                return;
            }

            if (statusSnackbar != null) {
                statusSnackbar.dismiss();
                statusSnackbar = null;
            }
        }
    }

    @Override
    public void onPositive(int dialogType) {
        if (getActivity() == null || getContext() == null) {
            return;
        }

        switch (dialogType) {
            // Cases 2, 3 and 4 all open this app's system settings page.
            case 2: {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);

                startActivity(intent);
                break;
            }
            case 3: {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);

                startActivity(intent);
                break;
            }
            case 4: {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);

                startActivity(intent);
                break;
            }
            case 5: {
                if (trackerItem == null) {
                    return;
                }

                MyApplication mApplication = (MyApplication) (C0().getApplicationContext());
                int trackerSosKeptReqType = (int) (AppUtils.findIdByObjectId(getContext(), trackerItem.objectId));

                // If no SOS request is kept for this tracker, there is nothing to cancel. The
                // cancel menu item is hidden and the banner returns to its idle state.
                if (mApplication.getRegistrationStatus(trackerSosKeptReqType) == null) {
                    if (optionsMenu != null) {
                        optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(false);
                    }

                    // Banner priority: outside the permitted day/time range first, then a running
                    // timer (enfTrkExpTS still in the future). Otherwise the banner is hidden.
                    if (!trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                        statusIcon.setImageResource(R.drawable.ic_visibility_off_24dp);
                        statusIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
                        controlsLayout.setBackgroundColor(ThemeColors.STATUS_BACKGROUND);
                        controlsLayout.setVisibility(View.VISIBLE);
                    } else if (trackerItem.enfTrkExpTS > System.currentTimeMillis()) {
                        statusIcon.setImageResource(R.drawable.ic_timer_24dp);
                        statusIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
                        controlsLayout.setBackgroundColor(ThemeColors.STATUS_BACKGROUND);
                        controlsLayout.setVisibility(View.VISIBLE);
                    } else {
                        controlsLayout.setVisibility(View.INVISIBLE);
                    }

                    CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.Not_doneD));
                    return;
                }

                if (AppUtils.isNetworkAvailable(J0()) == false) {
                    CustomToast.showLong(getContext().getApplicationContext(),
                            getString(R.string.Network_connection_problemD_Try_again_laterD));

                    return;
                }

                boolean isServicePeriodExpired = false;
                // If the expiry check throws, the tracker is treated as not expired and the
                // cancellation is still sent.
                try {
                    isServicePeriodExpired = trackerItem.isServicePeriodExpired();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (isServicePeriodExpired == true) {
                    serviceExpiredDialog = showRotateDialog("SRVCXPRDLGFRGMNTTGTGYE", 7, R.string.Alert, R.string.SENTENCE_The_service_period_for_the_tracker_has_expired, R.string.Button_OK, 0);
                    return;
                }

                // The progress bar is shown only after the push is handed off. Every earlier
                // return leaves it as it was.
                new ParseDotComApi2().sendSosCancelPush(getContext(), mApplication.getAuthToken(), trackerItem);
                progressBar2.setVisibility(View.VISIBLE);

                break;
            }
            case 6: {
                ((MainActivity) C0()).openTrackerList();
                break;
            }
            case 7: {
                ((MainActivity) getActivity()).exitActivity();
                break;
            }
        }
    }

    @Override
    public void onNeutral(int dialogType) {
        if (getActivity() == null) {
            return;
        }
    }

    @Override
    public void onNegative(int dialogType) {
        if (getActivity() == null) {
            return;
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        if (getActivity() == null) {
            return false;
        }

        if (googleMap == null) {
            return false;
        }

        if (requestPermissionsForMode(16)) {
            // While live markers are present, the last-location request is not made.
            if (liveMarkers.size() > 0) {
                return false;
            }

            // Stays true unless the last-location request reports a failure
            final AtomicBoolean isLocated = new AtomicBoolean(true);
            com.google.android.gms.tasks.Task lastLocationTask = locationClient.getLastLocation();
            TrackingMapFragment fragment = this;
            lastLocationTask.addOnSuccessListener(getActivity(), (OnSuccessListener<Location>) location -> fragment.updateLastLocation(isLocated, location));
            lastLocationTask.addOnFailureListener(getActivity(), e -> markFailed(isLocated, e));

            return isLocated.get();
        }

        return false;
    }

    /**
     * Maps a marker type and whether it marks an area entry to an icon URL. Types 0, 1, 2 and 7
     * share one color, and 3 and 6 another. Unknown types give "". Keep this grouping in step with
     * markerIconName.
     */
    private String markerIconUrl(int markerType, boolean isEnterArea) {
        switch (markerType) {
            case 0:
            case 7:
            case 1:
            case 2: {
                return isEnterArea ? "https://maps.google.com/mapfiles/kml/paddle/blu-stars.png"
                        : "https://maps.google.com/mapfiles/kml/paddle/blu-blank.png";
            }
            case 3:
            case 6: {
                return isEnterArea ? "https://maps.google.com/mapfiles/kml/paddle/grn-stars.png"
                        : "https://maps.google.com/mapfiles/kml/paddle/grn-blank.png";
            }
            case 4: {
                return "https://maps.google.com/mapfiles/kml/pushpin/pink-pushpin.png";
            }
            case 5: {
                return "https://maps.google.com/mapfiles/kml/paddle/pink-blank.png";
            }
        }

        return "";
    }

    /**
     * Uses the same type grouping as markerIconUrl, giving local icon names. Unknown types give
     * "".
     */
    private String markerIconName(int markerType, boolean isEnterArea) {
        switch (markerType) {
            case 0:
            case 7:
            case 1:
            case 2: {
                return isEnterArea ? "blue_star_marker" : "blue_marker";
            }
            case 3:
            case 6: {
                return isEnterArea ? "green_star_marker" : "green_marker";
            }
            case 4: {
                return "pickup_marker";
            }
            case 5: {
                return "red_marker";
            }
        }

        return "";
    }

    /**
     * Scales icons linearly from a base that shrinks as count grows, up to 1.0 at index == count.
     * For example, count 10 and index 5 give 0.56 + 5 * 0.44 / 10 = 0.78. count must be positive:
     * 0 makes the division produce NaN or Infinity.
     */
    private float scaleForCount(int count, int index) {
        float BASE_CUSTOM_ICON_SCALE = 0f;

        if (count <= 5) {
            BASE_CUSTOM_ICON_SCALE = 0.62f;
        } else if (count <= 20) {
            BASE_CUSTOM_ICON_SCALE = 0.56f;
        } else if (count <= 40) {
            BASE_CUSTOM_ICON_SCALE = 0.52f;
        } else if (count <= 80) {
            BASE_CUSTOM_ICON_SCALE = 0.47f;
        } else if (count <= 160) {
            BASE_CUSTOM_ICON_SCALE = 0.40f;
        } else if (count <= 360) {
            BASE_CUSTOM_ICON_SCALE = 0.35f;
        } else {
            BASE_CUSTOM_ICON_SCALE = 0.30f;
        }

        return BASE_CUSTOM_ICON_SCALE + index * (1.0f - BASE_CUSTOM_ICON_SCALE) / count;
    }

    /**
     * Ranks below count grow from the base toward 0.68 but never reach it. index >= count switches
     * the top to 1.0, so index == count gives exactly 1.0. For example, count 10 and index 5 give
     * 0.40 + 5 * 0.28 / 10 = 0.54. count must be positive.
     */
    private float scaleForRank(int count, int index) {
        float BASE_CUSTOM_ICON_SCALE = 0f;

        if (count <= 5) {
            BASE_CUSTOM_ICON_SCALE = 0.42f;
        } else if (count <= 20) {
            BASE_CUSTOM_ICON_SCALE = 0.40f;
        } else if (count <= 30) {
            BASE_CUSTOM_ICON_SCALE = 0.38f;
        } else {
            BASE_CUSTOM_ICON_SCALE = 0.36f;
        }

        float ICON_MAX_SCALE = (index < count) ? 0.68f : 1.0f;

        return BASE_CUSTOM_ICON_SCALE + index * (ICON_MAX_SCALE - BASE_CUSTOM_ICON_SCALE) / count;
    }

    private void setLastLocation(Location location) {
        this.lastLocation = location;
    }

    private static void ignoreException(Exception e) {
    }

    private static void markFailed(final AtomicBoolean isLocated, Exception e) {
        isLocated.set(false);
    }

    @Override
    public void onCancel(int value) {
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        loader.getId();
    }

    @Override
    public void onNothingSelected(AdapterView<?> view) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar == null) {
            return;
        }
        seekBar.getId();
    }

    @Override
    public void onDialogDismissed(int value) {
    }

    @Override
    public void onMiddleButtonClick(int value) {
    }

    // Fragment's getActivity(), getContext(), getString(int) under the names the shrunk build gave them.
    androidx.fragment.app.FragmentActivity C0() {
        return getActivity();
    }

    android.content.Context J0() {
        return getContext();
    }

    String k1(int resId) {
        return getString(resId);
    }
}
