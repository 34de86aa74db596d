/*
 * Shows one tracker's recorded waypoints for a chosen day on a Google map, together with its home,
 * care and no-go zones, a route line, and a long-press pin whose position can be sent by SMS. Two
 * cursor loaders run in a chain: loader 100 reads the trackers stored for the current username,
 * and when it delivers, loader 101 reads the waypoints filtered by rangeStart, rangeEnd, accuracy
 * and that tracker's object id. onLoadFinished rebuilds wayPointList, redraws every overlay, and
 * moves the camera according to how the list changed. Permission launchers, the location settings
 * check and fused location updates supply mLocation, which centers the camera once both loaders
 * have delivered and the map is ready. The date picker, the accuracy button and saved state all
 * change the query fields and then restart loader 101. Touch and click handlers switch the map
 * type, dial or message the controller number, and open street view or directions in the external
 * maps app.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself.navibase;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.loader.app.LoaderManager;

import androidx.activity.result.contract.ActivityResultContracts;

import http.HttpRequestBuilder;
import app.settings.PrefsHelper;
import app.util.AppUtils;
import app.util.CustomToast;
import res.ThemeColors;

import com.cyvenex.geo_quest.geofamily.AlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.DatePickerDialogFragment;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.database.WaypointContentUri;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.CircularZone;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.tracking.DateTimeRangeSelectionDialogFragment;
import com.cyvenex.geo_quest.geofamily.tracking.LocationSmsDialogFragment;
import com.cyvenex.geo_quest.geofamily.tracking.SmsRecipient;
import com.cyvenex.geo_quest.geofamily.tracking.WayPointInfoWindowAdapter;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * The fragment is its own listener for loader results, map events, view touches and clicks, and
 * the result callbacks of the date, range, alert and location SMS dialogs. The map listeners are
 * attached in onMapReady and the view listeners in onViewCreated.
 */
public class LocationRecordsMapFragment extends SupportMapFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        OnMapReadyCallback,
        DefaultLifecycleObserver,
        com.google.android.gms.maps.GoogleMap.OnMarkerClickListener,
        com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener,
        DateTimeRangeSelectionDialogFragment.OnDateTimeRangeSelectionListener,
        View.OnTouchListener,
        DatePickerDialog.OnDateSetListener,
        AlertDialogFragment.DialogActionListener,
        View.OnClickListener,
        com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener,
        com.google.android.gms.maps.GoogleMap.OnMapClickListener,
        com.google.android.gms.maps.GoogleMap.OnMapLongClickListener,
        LocationSmsDialogFragment.OnLocationSmsListener {
    private final String className = this.getClass().getSimpleName();
    private TrackerItem trackerItem;
    /**
     * Waypoints of the current query in ascending datetime order, exactly as loader 101 returns
     * them. onLoadFinished rebuilds the list, and it is read when overlays are redrawn, when a
     * marker is tapped and on every minute tick. It starts non-null so the size checks in the
     * touch handler and the camera code work before the first load.
     */
    private ArrayList<WayPoint> wayPointList = new ArrayList<>();
    /**
     * Markers created by addWayPointMarker. drawWayPoints adds them in list order, but a tap
     * removes the tapped marker and appends its replacement, so after a tap the order no longer
     * matches wayPointList. zoomToWayPoints and zoomToContent fit the camera to the positions in
     * this list.
     */
    private List<com.google.android.gms.maps.model.Marker> wayPointMarkers;
    /**
     * Single polyline through every waypoint. drawRoute replaces the reference on each redraw, and
     * clearWayPointMarkers removes the previous line before that happens.
     */
    private com.google.android.gms.maps.model.Polyline route;
    /**
     * Zone circles and zone markers are always removed and cleared together before drawZones runs
     * again, so no zone is ever drawn twice.
     */
    private List<com.google.android.gms.maps.model.Circle> circles;
    private List<com.google.android.gms.maps.model.Marker> zoneMarkers;

    private com.google.android.gms.maps.GoogleMap map;
    /**
     * Snackbar shown when a zone info window is tapped. It stays non-null while showing, and its
     * dismiss callback, a waypoint tap, a map tap or a long press sets it back to null, which
     * keeps at most one zone snackbar on screen.
     */
    private Snackbar sb_dlmgtmn = null;

    /**
     * Value passed to GoogleMap.setMapType, where 1 is normal, 2 satellite, 3 terrain and 4
     * hybrid. onMapReady loads it from the MAP_TYPE preference, and the map type button cycles it
     * and saves it back.
     */
    private int mapType = 0;

    private DateTimeRangeSelectionDialogFragment mRangeSelectionDialog;
    private DatePickerDialogFragment mDatePickerDialog;

    private LocationSmsDialogFragment mLocationSmsDialogFragment;

    /**
     * Pin dropped by a long press. Its position is kept separately in pinMarkerLatLng so
     * onSaveInstanceState can store it and centerOnCurrentLocation can redraw the pin later.
     */
    private com.google.android.gms.maps.model.Marker pinMarker;
    /**
     * Fades the pin from alpha 1.0 to 0.2 over 8 seconds and removes it when it ends. It is
     * cancelled on a new long press and in onDetach.
     */
    private ValueAnimator dropAnim;

    private LatLng pinMarkerLatLng;

    private TextView tv_status_message;
    // restores the date of the displayed day in the status line
    private final Runnable hideStatus = new Runnable() { @Override public void run() {
        // The runnable is posted with a delay, so by the time it runs the fragment may no longer
        // be attached.
        if (getActivity() == null) {
            return;
        }
        // Puts the selected day back into the status line after a temporary message. It formats
        // rangeStart plus five minutes, the same instant restoreState and onDateSet use, so the
        // text matches the day shown when the screen opened.
        tv_status_message.setText(AppUtils.formatDateLong(J0(), rangeStart + TimeUnit.MINUTES.toMillis(5)));
        tv_status_message.setVisibility(View.VISIBLE);
    }};

    private ImageButton button_mapType;
    private ImageButton button_dateSelect;
    private ImageButton button_sendMessage;
    private ImageButton button_callPhone;
    private TextView tv_accuracyLabel;
    private TextView tv_accuracyValue;
    private MapScaleView curvedRuler;

    private ImageButton button_sv;
    private ImageButton button_directions;
    private ImageButton button_sv_panorama_area_expand;
    private ImageButton button_sv_panorama_area_collapse;
    public View rl_sv_panorama_area;
    private TextView tv_no_sv_alert;
    private TextView tv_sv_bearing;

    private long selectedTimeStamp = 0;//used to store the timeStamp of marker clicked, or of last marker in the trip
    /**
     * Set to true after zoomToWayPoints fits a new tracker's trip. The next camera idle consumes
     * it: the camera moves to the selected waypoint and the flag goes back to false.
     */
    private boolean followSelected = false;
    /**
     * Zoom recorded when a camera idle follows the selected waypoint. On the next idle, a nonzero
     * value below 15.3 zooms back in to 16.3 on the selected waypoint. Any idle that is not
     * following resets it to 0, so the extra zoom happens at most once after each fit.
     */
    private float previousZoom = 0;

    private LatLng selectedLatLng;//when click a marker on the map, record it's LatLng

    /**
     * 1 means the view was created fresh and the loaders are started with initLoader. 2 means it
     * was recreated from saved state and they are restarted. Loader 101 is started the same way as
     * loader 100 once loader 100 delivers.
     */
    private int loaderStep = 0;//mark which loader step is checked
    /**
     * Bit 1 is set by loader 100 and bit 2 by loader 101. When the value reaches 3, the one-time
     * camera centering runs and the value is reset to 0.
     */
    private int loaderSuccessFlags = 0;//mark returned loader results
    /**
     * True once loader 100 has delivered. Only then may loader 101's query and
     * onDeleteRangeSelected add the tracker object id filter.
     */
    private boolean isBoundTrackerLoaded = false;
    /**
     * Set when loader 101 delivers. onMapReady reads it to decide between centering at once and
     * only placing the camera while it waits for the data.
     */
    private boolean isContentsLoaderFinished = false;
    /**
     * Makes centerOnCurrentLocation run only once per created view, whether it is triggered from
     * onMapReady or from onLoadFinished.
     */
    private boolean isCameraLoaded = false;
    /**
     * Keeps a second permission dialog from being launched while one is still open. Every launcher
     * callback clears it.
     */
    private boolean isPermissionRequestPending = false;

    /**
     * month is zero-based like Calendar.MONTH. These three fields are saved in onSaveInstanceState() and rebuild
     * rangeStart on restore.
     */
    private int year, month, day;
    /**
     * Local midnight of the selected day and the instant 24 hours later. Loader 101 uses both as
     * inclusive bounds on datetime. For example, a rangeStart of R gives a rangeEnd of R +
     * 86,400,000 ms.
     */
    private long rangeStart;
    private long rangeEnd;
    /**
     * Upper limit for a waypoint's accuracy value in loader 101's query. It always holds one entry
     * of the gpsAccuracyValueSet array, starting at index 3 on a fresh start.
     */
    private float accuracy;

    private BroadcastReceiver mReceiver;
    /**
     * Latest device position, taken either from getLastLocation or from the first update. It can
     * be null, because getLastLocation may report no cached fix.
     */
    private Location mLocation;
    /**
     * Both the client and locationRequest stay null when the Play services check in onCreate
     * fails. Every location method returns early on null until onActivityResult with code 6
     * creates them.
     */
    private com.google.android.gms.location.FusedLocationProviderClient fusedLocationProviderClient;
    private LocationRequest locationRequest;
    /**
     * Receives the updates requested in startLocationUpdates and ignores results without a
     * location. onLocationUpdated stops the updates after the first fix, so each start yields at
     * most one position.
     */
    com.google.android.gms.location.LocationCallback locationCallback = new com.google.android.gms.location.LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location location = locationResult.getLastLocation();
            if (location == null) {
                return;
            }
            onLocationUpdated(location);
        }
    };

    public static LocationRecordsMapFragment newInstance() {
        return new LocationRecordsMapFragment();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) { DefaultLifecycleObserver.super.onPause(owner); }
    @Override
    public void onResume(@NonNull LifecycleOwner owner) { DefaultLifecycleObserver.super.onResume(owner); }
    /**
     * Runs once the host activity's lifecycle reaches CREATED after onAttach has registered this
     * observer. It throws when the host is not a TrackerBaseActivity, then unregisters, so the
     * check runs once per attach.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
        if (getContext() == null || getActivity() == null) {
            return;
        }
        Context context = getContext();
        if (!(context instanceof TrackerBaseActivity)) {
            String cn = context.getClass().getSimpleName();
            throw new RuntimeException(cn + " " + "must be an instance of TrackerBaseActivity");
        }
        getActivity().getLifecycle().removeObserver(this);
    }
    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) { DefaultLifecycleObserver.super.onDestroy(owner); }
    @Override
    public void onStop(@NonNull LifecycleOwner owner) { DefaultLifecycleObserver.super.onStop(owner); }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Before attachment completes there is no activity lifecycle to observe, so registration
        // is skipped.
        if (getActivity() == null) {
            return;
        }
        // Pairs with the getActivity().getLifecycle().removeObserver(this) call in onCreate(owner).
        getActivity().getLifecycle().addObserver(this);
    }

    //------------------------callbacks for requesting specific permissions--------------------------
    private final androidx.activity.result.ActivityResultLauncher<String[]> locationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // The launcher is registered in a field initializer because
                // registerForActivityResult must be called before the fragment is created.
                // qualifiedForAction is true when fine or coarse location was granted and false
                // when they were asked for and refused. Granting turns on the my-location layer,
                // fetches the last location, and checks the settings, which then starts updates.
                // Refusing shows alert dialog 1, whose buttons come back to onPositive2,
                // onNegative2 or onCancelled.
                isPermissionRequestPending = false;
                String action = "";
                String action2 = "";

                Boolean qualifiedForAction = null;
                // Map.getOrDefault is a Java 8 default method available from API 24, so older
                // versions walk the entries instead. The first granted location entry wins and
                // stops the loop. Otherwise the last refused key is kept for the rationale check.
                // For example, {FINE=false, COARSE=true} gives true in either order.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {//android version < 7
                    for (Map.Entry<String, Boolean> item : result.entrySet()) {
                        if (item.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION) || item.getKey().equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            if (item.getValue()) {
                                qualifiedForAction = true;
                                break;
                            } else {
                                qualifiedForAction = false;
                                action2 = item.getKey();
                            }
                        }
                    }
                    action = action2;
                } else {
                    // getOrDefault supplies false for a key that is missing, so neither value is
                    // null here. Whenever neither permission was granted, the else-if branch runs
                    // and qualifiedForAction becomes false.
                    Boolean acquireLocAction1 = result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
                    Boolean acquireLocAction2 = result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false);
                    if (acquireLocAction1 != null && acquireLocAction1 || acquireLocAction2 != null && acquireLocAction2) {
                        qualifiedForAction = true;
                    } else if (acquireLocAction1 != null || acquireLocAction2 != null) {
                        // Chooses the key passed to shouldShowRequestPermissionRationale: fine
                        // location if the result contains it, otherwise coarse, otherwise an empty
                        // string.
                        action = result.containsKey(Manifest.permission.ACCESS_FINE_LOCATION) ?
                                Manifest.permission.ACCESS_FINE_LOCATION : result.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION) ?
                                Manifest.permission.ACCESS_COARSE_LOCATION : "";
                        qualifiedForAction = false;
                    }
                }
                if (qualifiedForAction != null) {
                    if (qualifiedForAction) {
                        try {
                            if (map != null) {
                                map.setMyLocationEnabled(true);
                                map.setOnMyLocationButtonClickListener(this);
                            }
                            fetchClientLocation();
                            checkLocationSettings();
                        } catch (SecurityException exception) {
                            exception.printStackTrace();
                        }
                    } else {
                        // Both rationale outcomes show the same dialog id 1, so the user always
                        // gets the option to open the app settings.
                        if (shouldShowRequestPermissionRationale(action)) {
                            showAlertDialog(this, 1, R.string.Permission, R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                        } else {
                            showAlertDialog(this, 1, R.string.Permission, R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                        }
                    }
                }
                for (Map.Entry<String, Boolean> item : result.entrySet()) {
                    String key = item.getKey();
                    boolean value = item.getValue();
                }
            });


    private final androidx.activity.result.ActivityResultLauncher<String[]> lastLocationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // Parses the result the same way as locationPermissionLauncher. It serves
                // requestLocationPermission(16), and on a grant it calls onMyLocationButtonClick
                // again, which now passes its permission check and moves the camera.
                isPermissionRequestPending = false;
                String action = "";
                String action2 = "";

                Boolean qualifiedForAction = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {//android version < 7
                    for (Map.Entry<String, Boolean> item : result.entrySet()) {
                        if (item.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION) || item.getKey().equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            if (item.getValue()) {
                                qualifiedForAction = true;
                                break;
                            } else {
                                qualifiedForAction = false;
                                action2 = item.getKey();
                            }
                        }
                    }
                    action = action2;
                } else {
                    Boolean acquireLocAction1 = result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
                    Boolean acquireLocAction2 = result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false);
                    if (acquireLocAction1 != null && acquireLocAction1 || acquireLocAction2 != null && acquireLocAction2) {
                        qualifiedForAction = true;
                    } else if (acquireLocAction1 != null || acquireLocAction2 != null) {
                        action = result.containsKey(Manifest.permission.ACCESS_FINE_LOCATION) ?
                                Manifest.permission.ACCESS_FINE_LOCATION : result.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION) ?
                                Manifest.permission.ACCESS_COARSE_LOCATION : "";
                        qualifiedForAction = false;
                    }
                }
                if (qualifiedForAction != null) {
                    if (qualifiedForAction) {
                        onMyLocationButtonClick();
                    } else {
                        if (shouldShowRequestPermissionRationale(action)) {
                            showAlertDialog(this, 1, R.string.Permission, R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                        } else {
                            showAlertDialog(this, 1, R.string.Permission, R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                        }
                    }
                }
            });

    private final androidx.activity.result.ActivityResultLauncher<String[]> mapPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // Parses the result the same way as locationPermissionLauncher. It serves
                // requestLocationPermission(17) from onMapReady, and on a grant it only turns on
                // the my-location layer, without fetching a location or checking settings.
                isPermissionRequestPending = false;
                String action = "";
                String action2 = "";

                Boolean qualifiedForAction = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {//android version < 7
                    for (Map.Entry<String, Boolean> item : result.entrySet()) {
                        if (item.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION) || item.getKey().equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            if (item.getValue()) {
                                qualifiedForAction = true;
                                break;
                            } else {
                                qualifiedForAction = false;
                                action2 = item.getKey();
                            }
                        }
                    }
                    action = action2;
                } else {
                    Boolean acquireLocAction1 = result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
                    Boolean acquireLocAction2 = result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false);
                    if (acquireLocAction1 != null && acquireLocAction1 || acquireLocAction2 != null && acquireLocAction2) {
                        qualifiedForAction = true;
                    } else if (acquireLocAction1 != null || acquireLocAction2 != null) {
                        action = result.containsKey(Manifest.permission.ACCESS_FINE_LOCATION) ?
                                Manifest.permission.ACCESS_FINE_LOCATION : result.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION) ?
                                Manifest.permission.ACCESS_COARSE_LOCATION : "";
                        qualifiedForAction = false;
                    }
                }
                if (qualifiedForAction != null) {
                    if (qualifiedForAction) {
                        try {
                            if (map != null) {
                                map.setMyLocationEnabled(true);
                                map.setOnMyLocationButtonClickListener(this);
                            }
                        } catch (SecurityException exception) {
                            exception.printStackTrace();
                        }
                    } else {
                        if (shouldShowRequestPermissionRationale(action)) {
                            showAlertDialog(this, 1, R.string.Permission, R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                        } else {
                            showAlertDialog(this, 1, R.string.Permission, R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                        }
                    }
                }
            });

    /**
     * Returns true only when both fine and coarse permissions are already granted. Otherwise it
     * requests the missing ones unless a request is already pending, and the answer arrives in
     * locationPermissionLauncher, so a device
     * with only coarse access still triggers a request.
     */
    private boolean requestLocationPermissionIfNeeded() {
        // Without a context the permission state cannot be checked, so the caller is told to wait.
        if (getContext() == null) {
            return false;
        }

        List<String> permissionsNeeded = new ArrayList<>();
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // For example, with coarse granted and fine missing, only fine is requested and the method
        // returns false. The caller's follow-up step is then taken by locationPermissionLauncher
        // if the user grants it.
        if (!permissionsNeeded.isEmpty()) {
            if (!isPermissionRequestPending) {
                isPermissionRequestPending = true;
                locationPermissionLauncher.launch(permissionsNeeded.toArray(new String[0]));
            }
            return false;
        }
        return true;
    }

    /**
     * Same check as requestLocationPermissionIfNeeded, but the flag chooses which launcher gets
     * the answer. 16 goes to lastLocationPermissionLauncher for the my-location button and 17 to
     * mapPermissionLauncher for map setup. Any other flag returns false and requests nothing. The
     * method returns true only when both permissions are already granted.
     */
    private boolean requestLocationPermission(int flag) {
        if (getContext() == null) {
            return false;
        }
        if (flag != 16 && flag != 17) {
            return false;
        }

        List<String> permissionsNeeded = new ArrayList<>();
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (!permissionsNeeded.isEmpty()) {
            // While another request is open, nothing is launched and false is returned. Only the
            // open request's launcher callback will run.
            if (isPermissionRequestPending) {
                return false;
            }
            isPermissionRequestPending = true;
            if (flag == 16) {
                lastLocationPermissionLauncher.launch(permissionsNeeded.toArray(new String[0]));
            } else if (flag == 17) {
                mapPermissionLauncher.launch(permissionsNeeded.toArray(new String[0]));
            }
            return false;
        }
        return true;
    }

    /**
     * Asks the settings client whether the device settings satisfy locationRequest. Success starts
     * location updates through onLocationSettingsSuccess, and failure goes to
     * onLocationSettingsFailure. It is called after a permission grant, from onStart when
     * permission is already held, and after Play services recovery.
     */
    private void checkLocationSettings() {
        // locationRequest stays null when checkPlayServices failed in onCreate, so no settings check
        // happens until onActivityResult builds it.
        if (J0() == null || C0() == null || locationRequest == null) {
            return;
        }

        LocationSettingsRequest request = new LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .setAlwaysShow(true)
            .build();

        com.google.android.gms.tasks.Task task = LocationServices.getSettingsClient(getContext()).checkLocationSettings(request);
        // Listeners bound to an activity are removed automatically when that activity stops, so a
        // late answer after onStop is not delivered here.
        task.addOnSuccessListener(getActivity(), (OnSuccessListener<LocationSettingsResponse>) settings -> onLocationSettingsSuccess(settings));
        // A resolution is started with request code 3, and onActivityResult handles its result.
        task.addOnFailureListener(getActivity(), e -> onLocationSettingsFailure(e));
    }

    /**
     * Reads the fused provider's cached location into mLocation without redrawing anything.
     * onMapReady and centerOnCurrentLocation read the stored value later. It needs fine or coarse
     * permission and returns when both are missing. A failure is passed to onLocationFailure,
     * which ignores it.
     */
    @SuppressLint("MissingPermission")
    private void fetchClientLocation() {
        if (getContext() == null || getActivity() == null) {
            return;
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (fusedLocationProviderClient == null) {
            return;
        }
        com.google.android.gms.tasks.Task task = fusedLocationProviderClient.getLastLocation();
        task.addOnSuccessListener(getActivity(), (OnSuccessListener<Location>) location -> setLastLocation(location));
        task.addOnFailureListener(getActivity(), e -> onLocationFailure(e));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getContext() == null) {
            return;
        }
        ((MyApplication) J0().getApplicationContext()).isModeOne();
        // setRetainInstance(true) keeps this instance across configuration changes, so onCreate
        // runs only once. The lists below, trackerItem and wayPointList therefore survive a
        // rotation while the view and the map are rebuilt.
        setHasOptionsMenu(true);
        setRetainInstance(true);

        // The overlay lists are created before any loader or map callback can add to them. Their
        // emptiness is what the zoom methods test.
        wayPointMarkers = new ArrayList<>();
        zoneMarkers = new ArrayList<>();
        circles = new ArrayList<>();
        pinMarker = null;
        pinMarkerLatLng = null;
        dropAnim = null;

        // 6 is passed as the request code of the Play services error dialog, and its result comes
        // back in onActivityResult under requestCode 6.
        if (checkPlayServices(6)) {
            // The client and the request exist only when Play services is usable. With code 6 the
            // error dialog's answer reaches onActivityResult, which builds the same objects.
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getContext());
            locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(30000)//milliseconds, get location update every 30 seconds
                    .setFastestInterval(10000);//milliseconds
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // When permission is already held, the last location is fetched before the view exists so
        // onMapReady can use mLocation. Otherwise a request is launched, and its callback fetches
        // the location after a grant.
        if (requestLocationPermissionIfNeeded()) {
            fetchClientLocation();
        }
        // The fragment uses its own layout instead of the map view super.onCreateView builds. That
        // layout holds the child map fragment R.id.map, which onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_trckr_base_location_records_map, container, false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first means only this fragment's items appear, even if the menu already held
        // other items.
        menu.clear();
        inflater.inflate(R.menu.menu_trckr_base_location_records_map_fragment, menu);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Opens the range dialog with argument 4 for deleting waypoints, and the chosen range
            // comes back in onDeleteRangeSelected. The tag lookup keeps repeated taps from
            // stacking dialogs.
            case R.id.ACTION_DELETE_WAYPOINTS:
                FragmentManager fm = getActivity().getSupportFragmentManager();
                if (fm.findFragmentByTag("DLTDTTMSTPDLGTMN") == null) {
                    mRangeSelectionDialog = DateTimeRangeSelectionDialogFragment.newInstance(4);
                    mRangeSelectionDialog.show(fm, "DLTDTTMSTPDLGTMN");
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Removes any pending hideStatus runnable so it cannot run after the fragment is
        // destroyed.
        hideStatus();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Cancelling a running animation also calls onAnimationEnd, which removes the pin and
        // clears pinMarkerLatLng. Because onSaveInstanceState has already stored the pin position,
        // restoreState can still bring it back.
        if (dropAnim != null) {
            dropAnim.cancel();
        }
        if (pinMarker != null) {
            pinMarker.remove();
            pinMarker = null;
        }
        pinMarkerLatLng = null;
        // A retained instance is detached and reattached across configuration changes, so the
        // map's overlays are cleared here and rebuilt after the next onMapReady and load.
        if (map != null) map.clear();
        super.onDetach();
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        MyApplication application = (MyApplication) J0().getApplicationContext();
        // Loader 100 returns every tracker row for the current username, sorted by _id so the
        // first row is the oldest one.
        if (id == 100) {
            String selection = "username=?";
            String[] selectionArgs = new String[]{String.valueOf(application.getUsername())};
            return new androidx.loader.content.CursorLoader(getActivity(), TrackerContentUri.contentUri,
                    DatabaseColumns.trackerColumns, selection, selectionArgs, "_id ASC");
        } else if (id == 101) {
            String trackerSelection = "";
            String[] selectionArgs = null;
            // The tracker filter is added only after loader 100 has delivered a tracker with an
            // object id. Until then the query returns the waypoints of every tracker in the range.
            if (isBoundTrackerLoaded && trackerItem != null && !TextUtils.isEmpty(trackerItem.objectId)) {
                trackerSelection = "trackeritemobjectid=?";
                selectionArgs = new String[]{trackerItem.objectId};
            }
            // Numbers are concatenated into the text, and only the object id is a bound argument.
            // For example, rangeStart R, rangeEnd R+86400000 and accuracy 50.0 give "cause<>4 AND
            // datetime>=R AND datetime<=R+86400000 AND accuracy<=50.0 AND sent=1 AND
            // trackeritemobjectid=?".
            String stateSelection = "cause<>4 AND datetime>=" + rangeStart + " AND datetime<=" + rangeEnd
                    + " AND accuracy<=" + accuracy + " AND sent=1";
            if (!TextUtils.isEmpty(stateSelection) && !TextUtils.isEmpty(trackerSelection)) {
                stateSelection = stateSelection + " AND " + trackerSelection;
            }
            return new androidx.loader.content.CursorLoader(getActivity(), WaypointContentUri.contentUri,
                    DatabaseColumns.locationColumns, stateSelection, selectionArgs, "datetime ASC");
        }
        // Any other loader id gets no loader.
        return null;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        if (getContext() == null || getActivity() == null) {
            return;
        }
        map = googleMap;

        // In region code 1, only map types 1 and 4 are allowed. Any other stored value is replaced
        // by 1 and written back, so the map type button starts from a valid entry of its two-step
        // cycle.
        mapType = PrefsHelper.getInt2(J0(), "MAP_TYPE", 1);
        if (AppUtils.getRegionCode(getContext()) == 1) {
            if (mapType != 1 && mapType != 4) {
                mapType = 1;
                PrefsHelper.putInt(J0(), "MAP_TYPE", mapType);
            }
        }
        map.setMapType(mapType);

        int mDistanceFromTop = AppUtils.dpToPx(J0(), 40);
        // The 40 dp top padding moves the map's own controls, and the point the camera treats as
        // the center, down by that amount.
        map.setPadding(0, mDistanceFromTop, 0, 0);

        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(true);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setIndoorLevelPickerEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(true);

        map.setOnMapClickListener(this);
        map.setOnMapLongClickListener(this);
        map.setOnCameraIdleListener(new com.google.android.gms.maps.GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (map == null || C0() == null) {
                    return;
                }

                // Above zoom 18.5 the camera is pulled back. It moves to the selected waypoint at
                // 16.3 when following, or simply zooms out to 18.5 otherwise. For example, a pinch
                // to 20 with no follow pending animates back to 18.5.
                float zoom = map.getCameraPosition().zoom;
                if (zoom > 18.5f) {
                    if (followSelected) {
                        LatLng latLng = findSelectedLatLng();
                        if (latLng != null) {
                            com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 16.3f);
                            map.animateCamera(cameraUpdate, 2500, null);
                        }
                    } else {
                        com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.zoomTo(18.5f);
                        map.animateCamera(cameraUpdate, 2000, null);
                    }
                } else {
                    // When following a fresh fit, the camera pans to the selected waypoint at the
                    // current zoom and records that zoom. If the recorded zoom is below 15.3, the
                    // next idle zooms in to 16.3. For example, a fit at 12 pans first and then
                    // zooms to 16.3 on the following idle.
                    if (followSelected) {
                        LatLng latLng = findSelectedLatLng();
                        if (latLng != null) {
                            com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, zoom);
                            map.animateCamera(cameraUpdate, 2000, null);
                            previousZoom = zoom;
                        }
                    } else if (previousZoom != 0 && previousZoom < 15.3f) {
                        LatLng latLng = findSelectedLatLng();
                        if (latLng != null) {
                            com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 16.3f);
                            map.animateCamera(cameraUpdate, 2000, null);
                        }
                    }
                }
                // The follow request is consumed after one idle, and previousZoom survives for
                // exactly one more idle before it is reset.
                if (followSelected) {
                    followSelected = false;
                } else {
                    previousZoom = 0;
                }

                // The stored unit "m" selects a metric scale and "feet" an imperial one. Any other
                // value leaves the ruler's unit unchanged.
                String distanceUnit = PrefsHelper.getString2(getActivity(), getString(R.string.TOP_PREF_KEY_COMMON_DISTANCE_UNIT), "m");
                if (distanceUnit.equals("m")) {
                    curvedRuler.setIsMiles(false);//metric system
                } else if (distanceUnit.equals("feet")) {
                    curvedRuler.setIsMiles(true);//Imperial system
                }

                switch (mapType) {
                    case 1:
                        curvedRuler.setColor(ThemeColors.SCALE_COLOR_FOR_MAP);
                        break;
                    case 2:
                    case 4:
                        curvedRuler.setColor(ThemeColors.SCALE_COLOR_FOR_SATELLITE);
                        break;
                    case 3:
                    default:
                        curvedRuler.setColor(ThemeColors.SCALE_COLOR_FOR_MAP);
                        break;
                }
                // The scale depends on both zoom and latitude, because the ground distance of one
                // pixel in the Mercator projection shrinks away from the equator.
                curvedRuler.update(map.getCameraPosition().zoom, map.getCameraPosition().target.latitude);
            }
        });
        map.setOnMarkerClickListener(this);
        map.setOnInfoWindowClickListener(this);
        map.setOnInfoWindowCloseListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowCloseListener() {
            @Override
            public void onInfoWindowClose(com.google.android.gms.maps.model.Marker m) {
                if (getActivity() == null) {
                    return;
                }
                // Selecting a marker fades in the street view and directions buttons, which both
                // act on selectedLatLng. Closing the info window fades them out again.
                AppUtils.fadeOut(button_sv);
                AppUtils.fadeOut(button_directions);
            }
        });

        // When permission is already held, the my-location layer is turned on at once. Otherwise
        // mapPermissionLauncher does it after a grant.
        if (requestLocationPermission(17)) {
            map.setMyLocationEnabled(true);
            map.setOnMyLocationButtonClickListener(this);
        }
        // If loader 101 delivered before the map was ready, no overlays exist yet, and
        // centerOnCurrentLocation draws them and fits the camera. Otherwise the camera is only
        // placed at mLocation, the saved last location or the default point, and onLoadFinished
        // does the centering later.
        if (isContentsLoaderFinished) {
            if (!isCameraLoaded) {
                centerOnCurrentLocation();
                isCameraLoaded = true;
            }
        } else {
            LatLng latLng = null;
            if (mLocation != null) {
                latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            } else {
                latLng = PrefsHelper.getLastLocation(getActivity());
                if (latLng == null) {
                    latLng = ThemeColors.DEFAULT_LAT_LNG;
                }
            }
            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() == null || getActivity() == null) {
            return;
        }
        tv_status_message = view.findViewById(R.id.TV_FRAG_STATUS_MESSAGE);
        button_mapType = view.findViewById(R.id.FRAG_BUTTON_MAP_TYPE);
        // Touch listeners give these buttons pressed and normal colors and run their actions on
        // ACTION_UP. The street view buttons below use plain click listeners.
        button_mapType.setOnTouchListener(this);
        button_dateSelect = view.findViewById(R.id.FRAG_BUTTON_DATE);
        button_dateSelect.setOnTouchListener(this);
        button_sendMessage = view.findViewById(R.id.FRAG_BUTTON_MESSAGE);
        button_sendMessage.setOnTouchListener(this);
        button_callPhone = view.findViewById(R.id.FRAG_BUTTON_CALL);
        button_callPhone.setOnTouchListener(this);
        LinearLayout btn_accuracy = view.findViewById(R.id.LL_FRAG_GPS_ACCURACY);
        btn_accuracy.setOnTouchListener(this);
        tv_accuracyLabel = view.findViewById(R.id.TV_GPS_ACCURACY);
        tv_accuracyValue = view.findViewById(R.id.TV_GPS_ACCURACY_VALUE);
        curvedRuler = view.findViewById(R.id.MSB_RULER);

        button_sv = view.findViewById(R.id.IB_STREET_VIEW);
        button_sv.setOnClickListener(this);
        button_directions = view.findViewById(R.id.IB_DIRECTIONS);
        button_directions.setOnClickListener(this);
        ImageButton button_sv_exit = view.findViewById(R.id.IB_STREET_VIEW_EXIT);
        button_sv_exit.setOnClickListener(this);
        button_sv_panorama_area_expand = view.findViewById(R.id.IB_STREET_VIEW_EXPAND);
        button_sv_panorama_area_expand.setOnClickListener(this);
        button_sv_panorama_area_collapse = view.findViewById(R.id.IB_STREET_VIEW_COLLAPSE);
        button_sv_panorama_area_collapse.setOnClickListener(this);
        button_sv_panorama_area_expand.setVisibility(View.VISIBLE);
        button_sv_panorama_area_collapse.setVisibility(View.GONE);
        rl_sv_panorama_area = view.findViewById(R.id.RL_STREET_VIEW_PANORAMA_AREA);
        // In portrait the panorama area spans the full width. In landscape it takes half the
        // screen width: for example, an 800 dp wide screen gives 400 dp, converted to pixels.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            rl_sv_panorama_area.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            rl_sv_panorama_area.getLayoutParams().width = AppUtils.dpToPx(J0(), AppUtils.getScreenWidthDp(J0()) / 2);
        }
        tv_no_sv_alert = view.findViewById(R.id.TV_NO_STREET_VIEW_ALERT);
        tv_sv_bearing = view.findViewById(R.id.TV_STREET_VIEW_BEARING);

        // The map is taken from the child fragment R.id.map in this layout, and getMapAsync
        // delivers it to onMapReady.
        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        fragment.getMapAsync(this);//callback onMapReady
        // A retained instance keeps these flags across rotation, so they are reset for every new
        // view. That makes the tracker, the data and the camera load again for the new map.
        isBoundTrackerLoaded = false;
        isContentsLoaderFinished = false;
        isCameraLoaded = false;

        // The day range and accuracy must be set before any loader is started, because
        // onCreateLoader reads them when it builds the query.
        restoreState(savedInstanceState);
        C0().setTitle(k1(R.string.Location_Transfer_Records));

        // A fresh start uses initLoader. After recreation, restartLoader forces a new query built
        // from the restored fields, and the dialog references are looked up again by tag because
        // the fragment manager restored those dialogs itself.
        if (savedInstanceState == null) {
            LoaderManager.getInstance(this).initLoader(100, null, this);
            loaderStep = 1;
        } else {
            LoaderManager.getInstance(this).restartLoader(100, null, this);
            loaderStep = 2;
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.findFragmentByTag("DLTDTTMSTPDLGTMN") != null) {
                mRangeSelectionDialog = (DateTimeRangeSelectionDialogFragment) fm.findFragmentByTag("DLTDTTMSTPDLGTMN");
            }
            if (fm.findFragmentByTag("VWDTPCKRDLGTMN") != null) {
                mDatePickerDialog = (DatePickerDialogFragment) fm.findFragmentByTag("VWDTPCKRDLGTMN");
            }
            if (fm.findFragmentByTag("lcsmsnddlgtnmgtgddsn") != null) {
                mLocationSmsDialogFragment = (LocationSmsDialogFragment) fm.findFragmentByTag("lcsmsnddlgtnmgtgddsn");
            }
        }
        // The accuracy is shown truncated to a whole number: 50.0 is shown as "50".
        tv_accuracyValue.setText(String.valueOf((int) accuracy));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        J0();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones restoreState reads. Only the day, the selected waypoint
        // time, the accuracy and the pin position are stored, and rangeStart is rebuilt from the
        // day.
        outState.putInt("VWSDTYRNIO", year);
        outState.putInt("VWSDTMNTHNOI", month);
        outState.putInt("VWSDTDYNOI", day);
        outState.putLong("CRNTSINFSWNTSPMA", selectedTimeStamp);
        outState.putFloat("CRNTSGPSACRCYCA", accuracy);
        outState.putParcelable("LCSMLTLNTSNY", pinMarkerLatLng);
    }

    @Override
    public void onStop() {
        if (getActivity() == null) {
            super.onStop();
            return;
        }
        // Updates and the receiver registered in onStart() are released here, with the same C0() check.
        stopLocationUpdates();
        // The receiver is created in onStart, so it is normally registered whenever the fragment
        // is stopped with an activity present.
        if (mReceiver != null) {
            C0().unregisterReceiver(mReceiver);
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() == null) {
            return;
        }
        // When permission is already held, the settings check starts location updates on success.
        // onStop stops them again, so updates run only while the fragment is started and only
        // until the first fix.
        if (requestLocationPermissionIfNeeded()) {
            checkLocationSettings();
        }
        // A new receiver is created on every onStart(). onStop() unregisters the one held in mReceiver.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) {
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                String action_filter = intent.getAction();
                // ACTION_TIME_TICK arrives once a minute and only reaches receivers registered in
                // code. The waypoint marker whose info window is open is found, and if its
                // waypoint lies within 61 minutes of now in either direction, the window is hidden
                // and shown again so it is redrawn with the current adapter. For example, a
                // 45-minute-old waypoint is redrawn and a two-hour-old one is left alone.
                if (action_filter.equals(Intent.ACTION_TIME_TICK)) {
                    if (map == null) {
                        return;
                    }
                    // One hour plus one minute, which is 3,660,000 ms.
                    long oneHourInMillis = TimeUnit.HOURS.toMillis(1) + TimeUnit.MINUTES.toMillis(1);
                    boolean isFound = false;
                    for (com.google.android.gms.maps.model.Marker marker1 : wayPointMarkers) {
                        if (!marker1.isInfoWindowShown()) {
                            continue;
                        }
                        String type = marker1.getTitle();
                        // Waypoint markers store their timestamp as the snippet, so the open
                        // marker is matched to its waypoint by exact timestamp.
                        long timeStamp = Long.parseLong(marker1.getSnippet());//Marker snippet is timeStamp
                        for (WayPoint w : wayPointList) {
                            if (w.timeStamp != timeStamp) {
                                continue;
                            }
                            if (Math.abs(w.timeStamp - System.currentTimeMillis()) <= oneHourInMillis && type.equals("MKTPWPTER")) {
                                marker1.hideInfoWindow();
                                marker1.showInfoWindow();
                                AppUtils.fadeIn(button_sv);
                                AppUtils.fadeIn(button_directions);
                                selectedLatLng = marker1.getPosition();
                                isFound = true;
                                break;
                            }
                        }
                        if (isFound) {
                            return;
                        }
                    }
                }
            }
        };
        C0().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
        if (getContext() == null || getActivity() == null) {
            return;
        }
        if (cursor == null) {
            return;
        }
        int loaderId = loader.getId();
        // With several matching trackers, the first row is used, which is the lowest _id because
        // of the sort order. With none, trackerItem becomes null and the waypoint query runs
        // without a tracker filter.
        if (loaderId == 100) {
            loaderSuccessFlags |= 1;
            Cursor tracker = cursor;
            int numberTracker = tracker.getCount();
            if (numberTracker == 1) {
                tracker.moveToFirst();
                this.trackerItem = TrackerItem.fromCursor(tracker);
                TextUtils.isEmpty(trackerItem.trackerUsername);
            } else if (numberTracker == 0) {
                trackerItem = null;
            } else if (numberTracker > 1) {
                tracker.moveToFirst();
                this.trackerItem = TrackerItem.fromCursor(tracker);
                TextUtils.isEmpty(trackerItem.trackerUsername);
            }

            isBoundTrackerLoaded = true;
            // Loader 101 is started only after the tracker is known, so its first query can
            // include the tracker filter.
            if (loaderStep == 1) {
                LoaderManager.getInstance(this).initLoader(101, null, this);
            } else if (loaderStep == 2) {
                LoaderManager.getInstance(this).restartLoader(101, null, this);
            }
        } else if (loaderId == 101) {

            // Before the list is rebuilt, its old size and the tracker object id of its first
            // waypoint are kept. They decide how the camera reacts once the new rows are drawn.
            loaderSuccessFlags |= 2;
            Cursor location = cursor;
            if (location.getCount() > 0) {
                for (com.google.android.gms.maps.model.Marker m : zoneMarkers) {
                    m.hideInfoWindow();
                    m.remove();
                }
                for (com.google.android.gms.maps.model.Circle c : circles) {
                    c.remove();
                }
                zoneMarkers.clear();
                circles.clear();

                clearWayPointMarkers();
                int mOldSize = wayPointList.size();
                String oldTrItemObjId = "";
                if (mOldSize > 0) {
                    oldTrItemObjId = wayPointList.get(0).trItemObjId;
                }
                wayPointList.clear();
                location.moveToFirst();
                // The do-while reads every row, starting from the first, because getCount() above
                // 0 guarantees at least one.
                do {
                    WayPoint wayPoint = WayPoint.fromCursor(location);
                    wayPointList.add(wayPoint);
                } while (location.moveToNext());
                int mNewSize = wayPointList.size();

                // When a reload adds points to a list that was not empty, the newest waypoint
                // becomes selected. For example, old size 5 and new size 7 selects the timestamp
                // of index 6. On the first load selectedTimeStamp is kept, and drawWayPoints
                // selects the last point if it is 0.
                if (mOldSize != 0 && mNewSize > mOldSize) {
                    selectedTimeStamp = wayPointList.get(mNewSize - 1).timeStamp;
                }

                // Without a map, nothing is drawn now. onMapReady later sees
                // isContentsLoaderFinished and draws everything through centerOnCurrentLocation.
                if (map != null) {
                    if (trackerItem != null) {
                        drawZones(trackerItem);
                    }
                    drawWayPoints(wayPointList);
                    if (wayPointList.size() > 0) {
                        // For a new or different tracker, the camera fits all waypoints and a
                        // follow is requested for the next idle. For the same tracker, growth pans
                        // to the newest point at the current zoom, shrinking fits the camera
                        // again, and the same size leaves the camera where it is.
                        if (TextUtils.isEmpty(oldTrItemObjId) || !oldTrItemObjId.equals(wayPointList.get(0).trItemObjId)) {
                            zoomToWayPoints();
                            followSelected = true;
                        } else {
                            if (mOldSize != wayPointList.size()) {
                                if (mOldSize < wayPointList.size()) {
                                    LatLng latLng = findSelectedLatLng();//Find the newest WayPoint
                                    if (latLng != null) {
                                        com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, map.getCameraPosition().zoom);
                                        map.animateCamera(cameraUpdate, 1500, null);
                                    }
                                } else if (mOldSize > wayPointList.size()) {
                                    zoomToWayPoints();
                                }
                            }
                        }
                    }
                }
            } else {
                clearWayPointMarkers();
                int mOldSize = wayPointList.size();
                String oldTrItemObjId = "";
                if (mOldSize > 0) {
                    oldTrItemObjId = wayPointList.get(0).trItemObjId;
                }
                wayPointList.clear();
                // With no rows the selection is cleared. drawZones still runs, and
                // zoomToWayPoints, which finds no markers, zooms to 15 around the current center.
                selectedTimeStamp = 0;
                if (map != null) {
                    for (com.google.android.gms.maps.model.Marker m : zoneMarkers) {
                        m.hideInfoWindow();
                        m.remove();
                    }
                    for (com.google.android.gms.maps.model.Circle c : circles) {
                        c.remove();
                    }
                    zoneMarkers.clear();
                    circles.clear();
                    if (trackerItem != null) {
                        drawZones(trackerItem);
                    }
                    if (TextUtils.isEmpty(oldTrItemObjId)) {
                        zoomToWayPoints();
                    } else if (mOldSize != wayPointList.size()) {
                        zoomToWayPoints();
                    }
                }
            }
            // Marks that waypoint data has arrived, so onMapReady knows to draw overlays if the
            // map becomes ready later.
            isContentsLoaderFinished = true;
        }
        // Runs after both loaders have delivered since the last reset. With no waypoints the
        // camera jumps to the saved last location, and then centerOnCurrentLocation runs once for
        // this view. A later reload of only loader 101 sets just bit 2 and does not repeat this
        // block.
        if (loaderSuccessFlags == 3) {
            if (wayPointList != null && wayPointList.size() == 0 && map != null) {
                LatLng latLng = PrefsHelper.getLastLocation(getActivity());
                if (latLng != null) {
                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng));
                }
            }
            if (!isCameraLoaded && map != null) {
                centerOnCurrentLocation();
                isCameraLoaded = true;
            }
            loaderSuccessFlags = 0;
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        int loaderId = loader.getId();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onTouch(View view, MotionEvent event) {
        if (getContext() == null) {
            return false;
        }
        if (view == null) {
            return false;
        }
        if (event == null) {
            return false;
        }
        // Every branch returns false, so the event still reaches the view's own handling.
        // performClick on ACTION_UP keeps accessibility click events working.
        int action = event.getAction();
        switch (view.getId()) {
            case R.id.FRAG_BUTTON_MAP_TYPE:
                if (action == MotionEvent.ACTION_DOWN) {
                    button_mapType.setColorFilter(ThemeColors.COLOR_PRESSED);
                } else if (action == MotionEvent.ACTION_UP) {
                    button_mapType.setColorFilter(ThemeColors.COLOR_NORMAL);
                    // Outside region code 1 the type cycles 1, 2, 3, 4 and back to 1. In region
                    // code 1 it toggles between 1 and 4. An unknown value restarts at 1 in both
                    // cases.
                    if (AppUtils.getRegionCode(getContext()) != 1) {
                        switch (mapType) {
                            case 1:
                                mapType = 2;
                                break;
                            case 2:
                                mapType = 3;
                                break;
                            case 3:
                                mapType = 4;
                                break;
                            case 4:
                                mapType = 1;
                                break;
                            default:
                                mapType = 1;
                                break;
                        }
                    } else {
                        switch (mapType) {
                            case 1:
                                mapType = 4;
                                break;
                            case 4:
                                mapType = 1;
                                break;
                            default:
                                mapType = 1;
                                break;
                        }
                    }

                    // Types 2 and 4 show imagery, so the scale uses the satellite color there and
                    // the map color otherwise. This is the same rule onCameraIdle applies.
                    switch (mapType) {
                        case 1:
                            curvedRuler.setColor(ThemeColors.SCALE_COLOR_FOR_MAP);
                            break;
                        case 2:
                        case 4:
                            curvedRuler.setColor(ThemeColors.SCALE_COLOR_FOR_SATELLITE);
                            break;
                        case 3:
                        default:
                            curvedRuler.setColor(ThemeColors.SCALE_COLOR_FOR_MAP);
                            break;
                    }
                    // Saving the type means onMapReady restores it for the next map.
                    PrefsHelper.putInt(J0(), "MAP_TYPE", mapType);
                    if (map != null) {
                        map.setMapType(mapType);
                    }
                    view.performClick();
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    button_mapType.setColorFilter(ThemeColors.COLOR_NORMAL);
                }
                return false;

            case R.id.FRAG_BUTTON_DATE:
                if (action == MotionEvent.ACTION_DOWN) {
                    button_dateSelect.setColorFilter(ThemeColors.COLOR_PRESSED);
                } else if (action == MotionEvent.ACTION_UP) {
                    button_dateSelect.setColorFilter(ThemeColors.COLOR_NORMAL);
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    if (fm.findFragmentByTag("VWDTPCKRDLGTMN") == null) {
                        // The picker opens on the currently shown day, and the chosen date arrives
                        // in onDateSet. The tag check keeps repeated taps from opening several
                        // pickers.
                        mDatePickerDialog = DatePickerDialogFragment.newInstance(year, month, day);
                        mDatePickerDialog.show(fm, "VWDTPCKRDLGTMN");
                    }
                    view.performClick();
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    button_dateSelect.setColorFilter(ThemeColors.COLOR_NORMAL);
                }
                return false;

            case R.id.FRAG_BUTTON_MESSAGE:
                if (action == MotionEvent.ACTION_DOWN) {
                    button_sendMessage.setColorFilter(ThemeColors.COLOR_PRESSED);
                } else if (action == MotionEvent.ACTION_UP) {
                    button_sendMessage.setColorFilter(ThemeColors.COLOR_NORMAL);
                    if (trackerItem == null) {
                        CustomToast.showLong(J0(), k1(R.string.Unpaired));
                    } else {
                        // Opens a messaging app addressed to the controller number with an empty
                        // body. Without a paired tracker, only a toast is shown.
                        String recipient = "smsto:" + trackerItem.ctrlTelNumber;
                        Uri uriRecipient = Uri.parse(recipient);
                        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uriRecipient);
                        intent.putExtra("sms_body", "");
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                        }
                    }
                    view.performClick();
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    button_sendMessage.setColorFilter(ThemeColors.COLOR_NORMAL);
                }
                return false;

            case R.id.FRAG_BUTTON_CALL:
                if (action == MotionEvent.ACTION_DOWN) {
                    button_callPhone.setColorFilter(ThemeColors.COLOR_PRESSED);
                } else if (action == MotionEvent.ACTION_UP) {
                    button_callPhone.setColorFilter(ThemeColors.COLOR_NORMAL);
                    if (trackerItem == null) {
                        CustomToast.showLong(J0(), k1(R.string.Unpaired));
                    } else {
                        CustomToast.showLong(J0(), k1(R.string.Making_a_call_to_the_controller_userD));
                        String ctrlTelNumber = trackerItem.ctrlTelNumber;
                        if (!TextUtils.isEmpty(ctrlTelNumber)) {
                            // adapt the mobile prefixes of the numbers to the country and network the call is made from
                            if (ctrlTelNumber.startsWith("+549")) {
                                int countryCode = AppUtils.getRegionCode(getContext());
                                if (countryCode == 4) {
                                    boolean onMobileNetwork = AppUtils.isOnMobileNetwork(J0());
                                    if (!onMobileNetwork) {
                                        ctrlTelNumber = ctrlTelNumber.replace("+549", "");
                                    }
                                }
                            } else if (ctrlTelNumber.startsWith("+54")) {
                                // For a number starting with +54, region code 4 on a mobile
                                // network gives +549 and off a mobile network drops the prefix.
                                // Any other region always gives +549.
                                int countryCode = AppUtils.getRegionCode(getContext());
                                if (countryCode == 4) {
                                    boolean onMobileNetwork = AppUtils.isOnMobileNetwork(J0());
                                    if (onMobileNetwork) {
                                        ctrlTelNumber = ctrlTelNumber.replace("+54", "+549");
                                    } else {
                                        ctrlTelNumber = ctrlTelNumber.replace("+54", "");
                                    }
                                } else {
                                    ctrlTelNumber = ctrlTelNumber.replace("+54", "+549");
                                }
                            } else if (ctrlTelNumber.startsWith("+521")) {
                                int countryCode = AppUtils.getRegionCode(getContext());
                                if (countryCode == 3) {
                                    boolean onMobileNetwork = AppUtils.isOnMobileNetwork(J0());
                                    if (!onMobileNetwork) {
                                        ctrlTelNumber = ctrlTelNumber.replace("+521", "");
                                    }
                                }
                            } else if (ctrlTelNumber.startsWith("+52")) {
                                int countryCode = AppUtils.getRegionCode(getContext());
                                if (countryCode == 3) {
                                    boolean onMobileNetwork = AppUtils.isOnMobileNetwork(J0());
                                    if (onMobileNetwork) {
                                        ctrlTelNumber = ctrlTelNumber.replace("+52", "+521");
                                    } else {
                                        ctrlTelNumber = ctrlTelNumber.replace("+52", "");
                                    }
                                } else {
                                    ctrlTelNumber = ctrlTelNumber.replace("+52", "+521");
                                }
                            }
                            String Url = "tel:" + ctrlTelNumber.trim() ;
                            Uri uri = Uri.parse(Url);
                            // ACTION_DIAL only opens the dialer with the number filled in, so no
                            // call permission is needed.
                            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                                CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                            }
                        }
                    }
                    view.performClick();
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    button_callPhone.setColorFilter(ThemeColors.COLOR_NORMAL);
                }
                return false;

            case R.id.LL_FRAG_GPS_ACCURACY:
                if (action == MotionEvent.ACTION_DOWN) {
                    tv_accuracyLabel.setTextColor(ThemeColors.COLOR_LIGHT_TEXT);
                    tv_accuracyLabel.setBackgroundColor(ThemeColors.COLOR_PRESSED);
                    tv_accuracyValue.setTextColor(ThemeColors.COLOR_PRESSED);
                    tv_accuracyValue.setBackgroundColor(ThemeColors.COLOR_DARK_BACKGROUND);
                } else if (action == MotionEvent.ACTION_UP) {
                    tv_accuracyLabel.setTextColor(ThemeColors.COLOR_NORMAL);
                    tv_accuracyLabel.setBackgroundColor(ThemeColors.COLOR_DARK_BACKGROUND);
                    tv_accuracyValue.setTextColor(ThemeColors.COLOR_LIGHT_TEXT);
                    tv_accuracyValue.setBackgroundColor(ThemeColors.COLOR_NORMAL);
                    int[] gpsAccuracyValueSet = getResources().getIntArray(R.array.gpsAccuracyValueSet);
                    float[] gpsAccuracyValueValues = new float[gpsAccuracyValueSet.length];
                    // The warning is checked before the value is stepped, and only when the
                    // current value is the array's last entry and no waypoint is shown.
                    if (accuracy == gpsAccuracyValueSet[gpsAccuracyValueSet.length - 1] && wayPointList.size() == 0) {
                        showStatusTemporarily(k1(R.string.No_waypoint_is_availableD));
                    }

                    // The button steps to the previous entry of the array: index 2 goes to index
                    // 1, and index 0, or a value not found in the array, wraps to the last entry.
                    int index = 0;
                    for (int i = 0; i < gpsAccuracyValueSet.length; i++) {
                        gpsAccuracyValueValues[i] = gpsAccuracyValueSet[i];
                        if (gpsAccuracyValueValues[i] == accuracy) {
                            index = i;
                        }
                    }
                    if (index > 0) {
                        --index;
                    } else {//including index = 0 or index not detected
                        index = gpsAccuracyValueSet.length - 1;
                    }
                    accuracy = gpsAccuracyValueValues[index];

                    tv_accuracyValue.setText(String.valueOf((int) accuracy));
                    // Clearing the selection lets the reload select the newest waypoint again. The
                    // temporary status returns to the day text after three seconds.
                    selectedTimeStamp = 0;
                    showStatusTemporarily(k1(R.string.Filtering_by_accuracyD));
                    LoaderManager.getInstance(this).restartLoader(101, null, this);
                    view.performClick();
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    tv_accuracyLabel.setTextColor(ThemeColors.COLOR_NORMAL);
                    tv_accuracyLabel.setBackgroundColor(ThemeColors.COLOR_DARK_BACKGROUND);
                    tv_accuracyValue.setTextColor(ThemeColors.COLOR_LIGHT_TEXT);
                    tv_accuracyValue.setBackgroundColor(ThemeColors.COLOR_NORMAL);
                }
                return false;
        }
        return false;
    }

    @Override
    public void onInfoWindowClick(com.google.android.gms.maps.model.Marker m) {
        // In portrait, with the panorama area hidden, the camera centers on the tapped marker and
        // keeps its zoom.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && rl_sv_panorama_area.getVisibility() != View.VISIBLE) {
            com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(m.getPosition(), map.getCameraPosition().zoom);
            map.animateCamera(cameraUpdate);
        }
        // selectedLatLng is the position the street view and directions buttons open.
        selectedLatLng = m.getPosition();
        if (rl_sv_panorama_area.getVisibility() == View.VISIBLE) {
            showLoading();
        }
        String tag = m.getTitle();
        switch (tag) {
            case "MKTPWPTER":
                if (sb_dlmgtmn != null) {
                    sb_dlmgtmn.dismiss();
                    sb_dlmgtmn = null;
                }
                break;

            case "ZNMKPYTER":
                try {
                    // The zone snackbar appears only for a tracker whose service period has not
                    // expired, and only when none is already showing. The try block also catches
                    // anything isServicePeriodExpired throws.
                    if (trackerItem != null && !trackerItem.isServicePeriodExpired()) {
                        View v = getView();
                        if (v != null && sb_dlmgtmn == null) {
                            Snackbar snackbar = Snackbar.make(v, R.string.The_zone_information_is_set_by_the_counterpart_controller_userD, 0);
                            sb_dlmgtmn = snackbar;
                            // From API 25, addCallback is used, and older versions use the
                            // setCallback form. Both clear sb_dlmgtmn when the bar is dismissed.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                                    @Override
                                    public void onDismissed(Snackbar bar, int event) {
                                        super.onDismissed(bar, event);
                                        sb_dlmgtmn = null;
                                    }
                                });
                            } else {
                                snackbar.setCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onDismissed(Snackbar bar, int event) {
                                        super.onDismissed(bar, event);
                                        sb_dlmgtmn = null;
                                    }
                                });
                            }
                            sb_dlmgtmn.setAction("Action", null).setDuration(6000).show();
                            ((TextView) sb_dlmgtmn.getView().findViewById(R.id.snackbar_text)).setMaxLines(6);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker m) {
        // Returning true consumes the tap, so the map's default behavior of moving the camera and
        // opening the info window does not run. All of that is done here instead.
        String tag = m.getTitle();
        String metaData = m.getSnippet();
        switch (tag) {
            case "MKTPWPTER"://waypoint
                if (sb_dlmgtmn != null) {
                    sb_dlmgtmn.dismiss();
                    sb_dlmgtmn = null;
                }

                // The tapped marker is replaced by a new one at the same scale. The map shares a
                // single info window adapter, so the adapter is set to this waypoint, and its
                // successor if there is one, before showInfoWindow.
                m.remove();//first delete the original marker representing the clicked waypoint
                wayPointMarkers.remove(m);
                long timeStamp = Long.parseLong(metaData);//Marker snippet is timeStamp
                int newSize = 0, oldSize = wayPointList.size();
                int i = 0;//find the clicked waypoint
                for (WayPoint w : wayPointList) {
                    if (w.timeStamp == timeStamp) {
                        newSize = wayPointList.size();
                        com.google.android.gms.maps.model.Marker aMarker;
                        // The scale is computed from the list size and the 1-based position,
                        // exactly as drawWayPoints does, so the replacement looks the same as the
                        // marker it replaces.
                        float c = computeMarkerScale(newSize, i + 1);
                        if (i < oldSize - 1) {
                            aMarker = addWayPointMarker(wayPointList.get(i), wayPointList.get(i + 1), c);
                        } else {
                            aMarker = addWayPointMarker(w, null, c);
                        }

                        if (aMarker != null) {
                            if (i < oldSize - 1) {
                                map.setInfoWindowAdapter(new WayPointInfoWindowAdapter(getActivity(), wayPointList.get(i), wayPointList.get(i + 1), ""));
                            } else {//last waypoint or only one waypoint is available
                                map.setInfoWindowAdapter(new WayPointInfoWindowAdapter(getActivity(), w, null, ""));
                            }
                            aMarker.showInfoWindow();
                            AppUtils.fadeIn(button_sv);
                            AppUtils.fadeIn(button_directions);
                            selectedLatLng = m.getPosition();
                            if (rl_sv_panorama_area.getVisibility() == View.VISIBLE) {
                                showLoading();
                            }
                            // Stores the tapped waypoint so a later reload or redraw shows its
                            // info window again.
                            selectedTimeStamp = timeStamp;
                        }
                        break;
                    }
                    ++i;
                }
                break;

            case "ZNMKPYTER"://zone marker
                m.remove();//first delete the original marker
                zoneMarkers.remove(m);
                // Zone markers store their zone type as the snippet. The replacement is built for
                // that type, with a ZoneInfoWindowAdapter for the tracker.
                int zoneType = Integer.parseInt(metaData);//Marker snippet is zone type
                LatLng latLng = m.getPosition();
                com.google.android.gms.maps.model.Marker aMarker = addZoneMarker(latLng, zoneType);
                if (aMarker != null) {
                    map.setInfoWindowAdapter(new com.cyvenex.geo_quest.geofamily.geofence.ZoneInfoWindowAdapter(getActivity(), trackerItem));
                    aMarker.showInfoWindow();
                    AppUtils.fadeIn(button_sv);
                    AppUtils.fadeIn(button_directions);
                    selectedLatLng = latLng;
                    if (rl_sv_panorama_area.getVisibility() == View.VISIBLE) {
                        showLoading();
                    }
                }
                break;

            // The pin marker is consumed without an info window or camera move.
            case "LCTNSMMKPYTSNE":
                return true;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rl_sv_panorama_area.getVisibility() != View.VISIBLE) {
                com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(m.getPosition(), map.getCameraPosition().zoom);
                map.animateCamera(cameraUpdate);
            }
        }
        return true;
    }

    /**
     * Removes every waypoint marker and the route, but not the zones, which are cleared
     * separately.
     */
    private void clearWayPointMarkers() {
        for (com.google.android.gms.maps.model.Marker m : wayPointMarkers) {
            m.hideInfoWindow();
            m.remove();
        }
        wayPointMarkers.clear();
        if (route != null) {
            route.remove();
        }
    }

    /**
     * Each marker's icon also depends on the next waypoint. When selectedTimeStamp is nonzero,
     * only the matching waypoint gets the shared info window. If none matches, for example after
     * the accuracy filter removed it, no window is shown. When it is zero, the last waypoint is
     * shown and becomes the selection.
     */
    private void drawWayPoints(ArrayList<WayPoint> list) {
        int total = list.size();
        int i = 0;
        for (; i < total; i++) {
            float markerScale = computeMarkerScale(total, i + 1);
            com.google.android.gms.maps.model.Marker aMarker;
            if (i < total - 1) {
                aMarker = addWayPointMarker(list.get(i), list.get(i + 1), markerScale);
            } else {
                aMarker = addWayPointMarker(list.get(i), null, markerScale);
            }

            if (selectedTimeStamp != 0) {
                if (list.get(i).timeStamp == selectedTimeStamp && aMarker != null) {
                    //set InfoWindow of the selected waypoint, so the user does not need to tap on it further
                    if (i < total - 1) {
                        map.setInfoWindowAdapter(new WayPointInfoWindowAdapter(getActivity(), list.get(i), list.get(i + 1), ""));
                    } else {
                        map.setInfoWindowAdapter(new WayPointInfoWindowAdapter(getActivity(), list.get(i), null, ""));
                    }
                    aMarker.showInfoWindow();

                    AppUtils.fadeIn(button_sv);
                    AppUtils.fadeIn(button_directions);
                    selectedLatLng = aMarker.getPosition();
                    if (rl_sv_panorama_area.getVisibility() == View.VISIBLE) {
                        showLoading();
                    }
                }
            } else {
                //set infoWindow of the last waypoint, so the user does not need to tap on it further
                if (i == total - 1 && aMarker != null) {
                    map.setInfoWindowAdapter(new WayPointInfoWindowAdapter(getActivity(), list.get(i), null, ""));
                    aMarker.showInfoWindow();
                    AppUtils.fadeIn(button_sv);
                    AppUtils.fadeIn(button_directions);
                    selectedLatLng = aMarker.getPosition();
                    if (rl_sv_panorama_area.getVisibility() == View.VISIBLE) {
                        showLoading();
                    }
                    selectedTimeStamp = list.get(i).timeStamp;
                }
            }
        }
        drawRoute(list);
    }

    private void drawRoute(ArrayList<WayPoint> waypoints) {
        if (getContext() == null) {
            return;
        }
        if (waypoints == null) {
            return;
        }
        if (map == null) {
            return;
        }

        // The 3.5 dp width is converted to pixels for the polyline. Geodesic segments follow great
        // circles between points in datetime order.
        float LINE_WIDTH = 3.5f;//dp
        LINE_WIDTH = AppUtils.dpToPx(J0(), LINE_WIDTH);
        PolylineOptions polylineOptions = new PolylineOptions().width(LINE_WIDTH).color(ThemeColors.COLOR_ROUTE)
                .geodesic(true);
        for (WayPoint w : waypoints) {
            polylineOptions.add(new LatLng(w.lati, w.longi));
        }
        route = map.addPolyline(polylineOptions);
    }

    // markers grow along the trip; the last one gets the full size
    private float computeMarkerScale(int total, int current) {
        // The starting scale depends on the trip size, and the final marker always reaches 1.0.
        // For total 10: current 1 gives 0.4 + 0.28/10 = 0.428, current 9 gives 0.652, and current
        // 10 gives 0.4 + 0.6 = 1.0. Callers only pass a total of at least 1.
        final float SCALE_STARTER, SCALE_ULTIMATE = current < total ? 0.68f : 1.0f;
        if (total <= 5) {
            SCALE_STARTER = 0.42f;
        } else if (total <= 20) {
            SCALE_STARTER = 0.4f;
        } else if (total <= 30) {
            SCALE_STARTER = 0.38f;
        } else {
            SCALE_STARTER = 0.36f;
        }
        return SCALE_STARTER + (float) current * (SCALE_ULTIMATE - SCALE_STARTER) / (float) total;
    }

    private com.google.android.gms.maps.model.Marker addPinMarker(LatLng latLng, float scale, int iconId) {
        // The pin is 48 dp times the scale. Its anchor sits a third from the left on the bottom
        // edge, and its title lets onMarkerClick consume taps on it.
        int size = AppUtils.dpToPx(J0(), 48.0f * scale);
        Bitmap baseMarker = BitmapFactory.decodeResource(getResources(), iconId);
        Bitmap scaledMarker = Bitmap.createScaledBitmap(baseMarker, size, size, false);
        com.google.android.gms.maps.model.Marker marker = map.addMarker(new MarkerOptions().position(latLng)
                .title("LCTNSMMKPYTSNE")
                .snippet(String.valueOf(0L))
                .anchor(0.33f, 1.0f).zIndex(scale)
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(scaledMarker)));
        baseMarker.recycle();
        scaledMarker.recycle();
        return marker;
    }

    private com.google.android.gms.maps.model.Marker addWayPointMarker(WayPoint wayPoint, WayPoint nextWayPoint, float scale) {
        if (map == null) {
            return null;
        }
        LatLng latLng = new LatLng(wayPoint.lati, wayPoint.longi);
        MarkerOptions markerOptions = new MarkerOptions().position(latLng);

        // the icon depends on the cause of the waypoint and on the time stayed there
        int iconId;
        // Cause 4 never arrives here, because loader 101 filters it out. For causes 0, 1, 2, 7 and
        // for causes 3, 6, the alternative icon marks a stay longer than one minute, as recorded
        // on the next waypoint. For example, a timeStayedInPrevWp of 90,000 ms is above 60,000 and
        // picks it.
        switch (wayPoint.cause) {
            case 0:
            case 1:
            case 2:
            case 7:
                if (nextWayPoint != null && nextWayPoint.timeStayedInPrevWp != 0 &&
                        nextWayPoint.timeStayedInPrevWp > TimeUnit.MINUTES.toMillis(1)) {
                    iconId = 2131231052;
                } else {
                    iconId = 2131231049;
                }
                break;
            case 3:
            case 6:
                if (nextWayPoint != null && nextWayPoint.timeStayedInPrevWp != 0 &&
                        nextWayPoint.timeStayedInPrevWp > TimeUnit.MINUTES.toMillis(1)) {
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
                break;
        }

        // The icon is 24 dp times the scale: a scale of 0.54 gives about 13 dp.
        int size = AppUtils.dpToPx(J0(), scale * 24);

        Bitmap baseMarker = BitmapFactory.decodeResource(getResources(), iconId);
        Bitmap scaledMarker = Bitmap.createScaledBitmap(baseMarker, size, size, false);
        // The snippet stores the timestamp that onMarkerClick and the minute tick use to find the
        // waypoint. A zIndex equal to the scale draws the larger, later markers above the earlier
        // ones.
        markerOptions.title("MKTPWPTER")
                .snippet(String.valueOf(wayPoint.timeStamp))
                .anchor(0.5f, 0.5f).zIndex(scale)
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(scaledMarker));

        com.google.android.gms.maps.model.Marker marker = map.addMarker(markerOptions);
        // Every marker created here is added to wayPointMarkers, which clearWayPointMarkers and
        // the zoom methods rely on.
        wayPointMarkers.add(marker);
        baseMarker.recycle();
        scaledMarker.recycle();
        return marker;
    }

    private void drawZones(TrackerItem tracker) {
        com.google.android.gms.maps.model.Marker aMarker = null;
        // zone types: 0 home, 1-3 care zones, 4-6 no-go zones
        if (!TextUtils.isEmpty(tracker.homeZone.zoneName)) {
            LatLng latLng = new LatLng(tracker.homeZone.lati, tracker.homeZone.longi);
            aMarker = addZoneMarker(latLng, 0);
            drawZoneCircle(latLng, tracker.homeZone.radius, 0);
        }
        // A care zone's type comes from its slot, and the index advances even for unnamed zones.
        // For example, careZones of [named, unnamed, named] give types 1 and 3. The third and any
        // later slot all get type 3, and the no-go loop below follows the same rule for types 4 to
        // 6.
        int i = 0;
        for (CircularZone circularZone : tracker.careZones) {
            if (!TextUtils.isEmpty(circularZone.zoneName)) {
                LatLng latLng = new LatLng(circularZone.lati, circularZone.longi);
                int zoneType = 0;
                if (i == 0) {
                    zoneType = 1;
                } else if (i == 1) {
                    zoneType = 2;
                } else  {
                    zoneType = 3;
                }
                aMarker = addZoneMarker(latLng, zoneType);
                drawZoneCircle(latLng, circularZone.radius, zoneType);
            }
            ++i;
        }
        int j = 0;
        for (CircularZone circularZone : tracker.noGoZones) {
            if (!TextUtils.isEmpty(circularZone.zoneName)) {
                LatLng latLng = new LatLng(circularZone.lati, circularZone.longi);
                int zoneType = 0;
                if (j == 0) {
                    zoneType = 4;
                } else if (j == 1) {
                    zoneType = 5;
                } else  {
                    zoneType = 6;
                }
                aMarker = addZoneMarker(latLng, zoneType);
                drawZoneCircle(latLng, circularZone.radius, zoneType);
            }
            ++j;
        }
        // Each addZoneMarker call already hides its own window, and the last marker is hidden once
        // more here.
        if (aMarker != null) {
            aMarker.hideInfoWindow();//show zone information only by manually clicking
        }
    }

    private void drawZoneCircle(LatLng latLng, int radius, int zoneType) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(latLng);
        // CircleOptions.radius is given in meters.
        circleOptions.radius(radius);
        int fillColor = 0, strokeColor = 0;
        // Alpha ranges from 0 to 255: the fill gets 48 and the stroke 144, so the outline stays
        // more opaque than the area.
        int alpha_1 = 48, alpha_2 = 144;
        switch (zoneType) {
            case 0:
                fillColor = R.color.homeZoneFillColor;
                strokeColor = R.color.homeZoneStrokeColor;
                break;
            case 1:
            case 2:
            case 3:
                fillColor = R.color.careZoneFillColor;
                strokeColor = R.color.careZoneStrokeColor;
                break;
            case 4:
            case 5:
            case 6:
                fillColor = R.color.nogoZoneFillColor;
                strokeColor = R.color.nogoZoneFillColor;
                break;
            case 7:
                fillColor = R.color.normalZoneFillColor;
                strokeColor = R.color.normalZoneFillColor;
                break;
        }

        // The switch stores color resource ids, which are resolved to ARGB values here before the
        // alpha is replaced.
        fillColor = androidx.core.content.ContextCompat.getColor(getContext(), fillColor);
        fillColor = androidx.core.graphics.ColorUtils.setAlphaComponent(fillColor, alpha_1);
        strokeColor = androidx.core.content.ContextCompat.getColor(getContext(), strokeColor);
        strokeColor = androidx.core.graphics.ColorUtils.setAlphaComponent(strokeColor, alpha_2);
        circleOptions.fillColor(fillColor);
        circleOptions.strokeColor(strokeColor);
        circleOptions.strokeWidth(4);
        // Type 7 gets colors but is never added to the map, just as addZoneMarker returns null for
        // it.
        if (zoneType != 7) {
            com.google.android.gms.maps.model.Circle circle = map.addCircle(circleOptions);
            circles.add(circle);
        }
    }

    private com.google.android.gms.maps.model.Marker addZoneMarker(LatLng latLng, int zoneType) {
        if (map == null) {
            return null;
        }
        if (zoneType == 7) {
            return null;
        }
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng);

        markerOptions.title("ZNMKPYTER");
        // onMarkerClick reads the zone type back from this snippet.
        markerOptions.snippet(String.valueOf(zoneType));

        int size = AppUtils.dpToPx(J0(), 24);
        int resId = 0;
        switch (zoneType) {
            case 0:
                resId = 2131230910;
                break;

            case 1:
            case 2:
            case 3:
                resId = 2131230877;
                break;

            case 4:
            case 5:
            case 6:
                resId = 2131230962;
                break;
        }
        // AppUtils.decodeSampledBitmap loads the icon at a 24 dp square, in pixels.
        Bitmap bitmap = AppUtils.decodeSampledBitmap(getResources(), resId, size, size);
        markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap));

        com.google.android.gms.maps.model.Marker zoneMarker = map.addMarker(markerOptions);
        zoneMarker.hideInfoWindow();
        zoneMarkers.add(zoneMarker);
        bitmap.recycle();
        return zoneMarker;
    }

    private void restoreState(Bundle savedInstanceState) {
        // A fresh start shows today, from local midnight for 24 hours, with no selected waypoint
        // and the accuracy set to index 3 of the array.
        if (savedInstanceState == null) {
            Calendar mCalendar = Calendar.getInstance();
            year = mCalendar.get(Calendar.YEAR);
            month = mCalendar.get(Calendar.MONTH);
            day = mCalendar.get(Calendar.DAY_OF_MONTH);

            rangeStart = AppUtils.startOfToday();
            rangeEnd = rangeStart + TimeUnit.HOURS.toMillis(24);
            showStatus(AppUtils.formatDateLong(J0(), rangeStart + TimeUnit.MINUTES.toMillis(5)));
            selectedTimeStamp = 0;

            int[] gpsAccuracyValueSet = getResources().getIntArray(R.array.gpsAccuracyValueSet);
            float[] gpsAccuracyValues = new float[gpsAccuracyValueSet.length];
            for (int i = 0; i < gpsAccuracyValueSet.length; i++) {
                gpsAccuracyValues[i] = gpsAccuracyValueSet[i];
            }
            accuracy = gpsAccuracyValues[3];

        } else {
            // The date fields default to 0 if their keys are missing, so the same keys used in
            // onSaveInstanceState must be present.
            year = savedInstanceState.getInt("VWSDTYRNIO");
            month = savedInstanceState.getInt("VWSDTMNTHNOI");
            day = savedInstanceState.getInt("VWSDTDYNOI");

            // Rebuilds local midnight of the saved day. Calendar.getInstance supplies the time
            // zone, and every field below the day is set to zero.
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, month);
            mCalendar.set(Calendar.DAY_OF_MONTH, day);
            mCalendar.set(Calendar.HOUR_OF_DAY, 0);
            mCalendar.set(Calendar.MINUTE, 0);
            mCalendar.set(Calendar.SECOND, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
            rangeStart = mCalendar.getTimeInMillis();
            rangeEnd = rangeStart + TimeUnit.HOURS.toMillis(24);
            showStatus(AppUtils.formatDateLong(J0(), rangeStart + TimeUnit.MINUTES.toMillis(5)));
            selectedTimeStamp = savedInstanceState.getLong("CRNTSINFSWNTSPMA");//valid after a marker is clicked
            accuracy = savedInstanceState.getFloat("CRNTSGPSACRCYCA");

            pinMarkerLatLng = savedInstanceState.getParcelable("LCSMLTLNTSNY");
            //the pin marker is redrawn later in centerOnCurrentLocation()
        }
    }

    /**
     * Collapses the panorama area, hides its alert and bearing texts, and restores the height to
     * WRAP_CONTENT. The next show therefore starts collapsed.
     */
    public void hideStreetView() {
        rl_sv_panorama_area.setVisibility(View.GONE);
        tv_no_sv_alert.setVisibility(View.GONE);
        tv_sv_bearing.setVisibility(View.GONE);
        rl_sv_panorama_area.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.IB_STREET_VIEW:
                if (!AppUtils.isNetworkAvailable(getContext())) {
                    CustomToast.showLong(J0(), k1(R.string.Network_connection_problemD_Try_again_laterD));
                } else {
                    // The URI is the street view scheme followed by the query string
                    // HttpRequestBuilder builds from cbll=lat,lng of selectedLatLng. setPackage
                    // sends it only to the maps app. If that app is missing, its store page is
                    // opened, and if that also fails, a toast is shown.
                    HttpRequestBuilder builder = new HttpRequestBuilder();
                    builder.setBaseUrl("google.streetview:");
                    builder.addParam("cbll", selectedLatLng.latitude + "," + selectedLatLng.longitude);
                    String url = builder.getBaseUrl();
                    String queryString = builder.getQueryString();
                    if (!TextUtils.isEmpty(queryString)) {
                        url += queryString;
                    }
                    Uri gmmIntentUri = Uri.parse(url);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    try {
                        startActivity(mapIntent);
                        CustomToast.showShort(J0().getApplicationContext(), k1(R.string.Going_to_Google_MapsD));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                            CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Please_install_Google_Maps_firstD));
                        }
                    }
                }
                break;

            case R.id.IB_DIRECTIONS:
                if (!AppUtils.isNetworkAvailable(getContext())) {
                    CustomToast.showLong(J0(), k1(R.string.Network_connection_problemD_Try_again_laterD));
                } else {
                    // Builds a directions URL to selectedLatLng in transit mode and targets the
                    // maps app's MapsActivity by class name. The fallback chain is the same as for
                    // street view.
                    HttpRequestBuilder builder = new HttpRequestBuilder();
                    builder.setBaseUrl("https://www.google.com/maps/dir/?");
                    builder.addParam("api", "1");
                    builder.addParam("destination", selectedLatLng.latitude + "," + selectedLatLng.longitude);
                    builder.addParam("travelmode", "transit");
                    builder.addParam("dir_action", "navigate");
                    String url = builder.getBaseUrl();
                    String queryString = builder.getQueryString();
                    if (!TextUtils.isEmpty(queryString)) {
                        url += queryString;
                    }
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    try {
                        startActivity(mapIntent);
                        CustomToast.showShort(J0().getApplicationContext(), k1(R.string.Going_to_Google_MapsD));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                            CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Please_install_Google_Maps_firstD));
                        }
                    }
                }
                break;

            case R.id.IB_STREET_VIEW_EXIT:
                hideStreetView();
                break;
            case R.id.IB_STREET_VIEW_EXPAND:
                button_sv_panorama_area_expand.setVisibility(View.GONE);
                button_sv_panorama_area_collapse.setVisibility(View.VISIBLE);
                // Changing LayoutParams does nothing visible until requestLayout schedules a new
                // layout pass.
                rl_sv_panorama_area.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                rl_sv_panorama_area.requestLayout();
                break;
            case R.id.IB_STREET_VIEW_COLLAPSE:
                button_sv_panorama_area_expand.setVisibility(View.VISIBLE);
                button_sv_panorama_area_collapse.setVisibility(View.GONE);
                rl_sv_panorama_area.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                rl_sv_panorama_area.requestLayout();
                break;
        }
    }

    /**
     * Shows the loading text in the alert view. Marker selection calls it when the panorama area
     * is visible.
     */
    private void showLoading() {
        tv_no_sv_alert.setText(R.string.LoadingD);
        tv_no_sv_alert.setVisibility(View.VISIBLE);
    }

    /**
     * Fits the camera to every waypoint marker. The padding is 50 dp in portrait and 40 dp in
     * landscape, and the display size is passed in, so the bounds update does not depend on the
     * map view being laid out. With no markers, the camera zooms to 15 and keeps its center.
     */
    private void zoomToWayPoints() {
        LatLngBounds.Builder mLatLngBounds = new LatLngBounds.Builder();
        int offset = 0;
        if (wayPointMarkers.size() > 0) {
            for (com.google.android.gms.maps.model.Marker m : wayPointMarkers) {
                mLatLngBounds.include(m.getPosition());
            }

            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    offset = AppUtils.dpToPx(J0(), 50);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    offset = AppUtils.dpToPx(J0(), 40);
                    break;
            }

            int mapWidth = getResources().getDisplayMetrics().widthPixels;
            int mapHeight = getResources().getDisplayMetrics().heightPixels;
            com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(
                    mLatLngBounds.build(), mapWidth, mapHeight, offset);
            map.animateCamera(cameraUpdate);
        } else {
            com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.zoomTo(15.0f);
            map.animateCamera(cameraUpdate);
        }
    }

    /**
     * Like zoomToWayPoints, but the device position is added to the bounds. For example, three
     * markers plus the device give a box around four points. With no markers, the camera centers
     * on the device at zoom 15, or keeps its center if there is no position.
     */
    private void zoomToContent(LatLng latLng) {
        if (map == null) {
            return;
        }
        LatLngBounds.Builder mLatLngBounds = new LatLngBounds.Builder();
        int offset = 0;
        if (wayPointMarkers.size() > 0) {
            for (com.google.android.gms.maps.model.Marker m : wayPointMarkers) {
                mLatLngBounds.include(m.getPosition());
            }
            if (latLng != null) {
                mLatLngBounds.include(latLng);
            }

            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    offset = AppUtils.dpToPx(J0(), 50);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    offset = AppUtils.dpToPx(J0(), 40);
                    break;
            }

            int mapWidth = getResources().getDisplayMetrics().widthPixels;
            int mapHeight = getResources().getDisplayMetrics().heightPixels;
            com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(
                    mLatLngBounds.build(), mapWidth, mapHeight, offset);
            map.animateCamera(cameraUpdate);
        } else {
            if (latLng == null) {
                com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.zoomTo(15.0f);
                map.animateCamera(cameraUpdate);
            } else {
                com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 15.0f);
                map.animateCamera(cameraUpdate);
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap on empty map dismisses the zone snackbar, but only for a paired tracker whose
        // service period has not expired.
        if (getView() == null) {
            return;
        }
        if (trackerItem == null) {
            return;
        }
        try {
            if (!trackerItem.isServicePeriodExpired()) {
                if (sb_dlmgtmn != null) {
                    sb_dlmgtmn.dismiss();
                    sb_dlmgtmn = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the long-press pin and forgets its position, so centerOnCurrentLocation will not
     * redraw it.
     */
    @Override
    public void onCancel() {
        if (pinMarker != null) {
            pinMarker.remove();
            pinMarker = null;
        }
        pinMarkerLatLng = null;
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        if (getContext() == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (sb_dlmgtmn != null) {
            sb_dlmgtmn.dismiss();
            sb_dlmgtmn = null;
        }
        // A long press first closes the snackbar and the street view panel, and cancels any
        // running pin fade.
        if (rl_sv_panorama_area.getVisibility() == View.VISIBLE) {
            hideStreetView();
        }

        if (dropAnim != null) {
            dropAnim.cancel();//remove the pin animation
        }
        if (pinMarker != null) {
            pinMarker.remove();//first delete the pin
            pinMarker = null;
        }
        // The rounded position is used for both the pin and the SMS dialog, so the shared location
        // matches the one drawn.
        pinMarkerLatLng = AppUtils.roundLatLng(latLng);
        pinMarker = addPinMarker(pinMarkerLatLng, 1.0f, 2131230876);

        ArrayList<SmsRecipient> recipients = new ArrayList<>();
        // The controller number is preselected as the only recipient, and its contact name is
        // looked up from the device contacts. Without a tracker the list is empty.
        if (trackerItem != null) {
            String name = AppUtils.findContactNameByPhone(J0(), trackerItem.ctrlTelNumber);
            String phoneNumber = trackerItem.ctrlTelNumber;
            SmsRecipient r = new SmsRecipient();
            r.id = 1;
            r.name = name;
            r.phoneNumber = phoneNumber;
            r.selected = true;
            recipients.add(r);
        }

        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The tag check keeps a second long press from stacking dialogs, and the choice comes back
        // in onSendLocation.
        if (fm.findFragmentByTag("lcsmsnddlgtnmgtgddsn") == null) {
            mLocationSmsDialogFragment = LocationSmsDialogFragment.newInstance(recipients, pinMarkerLatLng);
            mLocationSmsDialogFragment.show(fm, "lcsmsnddlgtnmgtgddsn");
        }
    }

    @Override
    public void onSendLocation(ArrayList<String> recipients, LatLng loc) {
        if (getContext() == null) {
            return;
        }
        // An empty list sends nothing. Two recipients A and B give the address "smsto:A;B;", and
        // the body carries a maps link with q=lat,lng and zoom 12.
        if (recipients.size() > 0) {
            StringBuffer smsRecipientsBuffer = new StringBuffer("smsto:");
            for (String shortName : recipients) {
                smsRecipientsBuffer.append(shortName + ";");
            }
            String sendToId = smsRecipientsBuffer.toString();
            String body = k1(R.string.Location) + ":"
                    + "\nhttps://maps.google.com/maps?q=" + loc.latitude + "," + loc.longitude + "&z=12"
                    + "\n\n" + "\n" + "<" +
                    k1(R.string.Install_and_try_the_GeoFamily_appD) + " " + k1(R.string.geofamily_app_package_shorten_url) + ">";

            Uri uri = Uri.parse(sendToId);
            Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", body);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.There_are_no_other_apps_that_support_the_featureD));
            }
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        if (getActivity() == null) {
            return false;
        }
        if (map == null) {
            return false;
        }

        // With waypoints drawn, false lets the map's default behavior move to the device.
        // Otherwise the last location is fetched. The task listeners run on the main thread after
        // this method returns, so true is returned here and handleLastLocation fits the camera to
        // the device.
        if (requestLocationPermission(16)) {
            if (wayPointMarkers.size() > 0) {
                return false;
            }
            final AtomicBoolean result = new AtomicBoolean(true);
            com.google.android.gms.tasks.Task task = fusedLocationProviderClient.getLastLocation();
            task.addOnSuccessListener(getActivity(), (OnSuccessListener<Location>) location -> handleLastLocation(result, location));
            task.addOnFailureListener(getActivity(), e -> onLastLocationFailure(result, e));
            return result.get();
        } else {
            return false;
        }
    }

    /**
     * Hides the street view panel and reports true only when it was visible, so the caller knows
     * whether anything was closed.
     */
    public boolean hideStreetViewIfShown() {
        if (getActivity() == null) {
            return false;
        }
        if (rl_sv_panorama_area.getVisibility() == View.VISIBLE) {
            hideStreetView();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A failed cached-location read leaves mLocation unchanged.
     */
    private static void onLocationFailure(Exception e) {
    }

    private static void onLastLocationFailure(AtomicBoolean result, Exception e) {
        result.set(false);
    }

    /**
     * Stores even a null result, which means the provider has no cached fix. The camera code then
     * falls back to the saved last location.
     */
    private void setLastLocation(Location location) {
        mLocation = location;
    }

    private void onLocationSettingsSuccess(LocationSettingsResponse mSettings) {
        mSettings.getLocationSettingsStates();
        startLocationUpdates();
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if (getContext() == null) {
            return;
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (fusedLocationProviderClient == null) {
            return;
        }
        if (locationRequest == null) {
            return;
        }
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    private void onLocationSettingsFailure(Exception e) {
        boolean success = false;
        // A resolvable failure shows the system dialog to fix the settings, started with request
        // code 3. Any other failure, or one whose dialog cannot be started, shows an alert and
        // finishes the activity.
        if (e instanceof com.google.android.gms.common.api.ResolvableApiException) {
            com.google.android.gms.common.api.ResolvableApiException apiException = (com.google.android.gms.common.api.ResolvableApiException) e;
            try {
                apiException.startResolutionForResult(getActivity(), 3);
                success = true;
            } catch (IntentSender.SendIntentException sendIntentException) {
                sendIntentException.printStackTrace();
            }
        }
        if (!success) {
            AppUtils.showOkDialog(getContext(), getString(R.string.Alert), getString(R.string.Google_Api_Client_must_be_connectedD));
            getActivity().finish();
        }
    }

    private void stopLocationUpdates() {
        if (getContext() == null) {
            return;
        }
        if (fusedLocationProviderClient == null) {
            return;
        }
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Saves the fix as the last location, stops updates, rebuilds every overlay and fits the
     * camera to the waypoints together with the device.
     */
    private void onLocationUpdated(Location location) {
        if (getActivity() == null) {
            return;
        }
        if (location == null) {
            return;
        }
        mLocation = location;
        LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        PrefsHelper.saveLastLocation(getActivity(), latLng);
        stopLocationUpdates();

        redrawOverlays();
        zoomToContent(latLng);
    }

    /**
     * A null location sets the result flag to false. Otherwise the camera is fitted to the
     * waypoints and the device.
     */
    private void handleLastLocation(AtomicBoolean result, Location location) {
        mLocation = location;
        if (mLocation == null) {
            result.set(false);
        } else {
            LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            zoomToContent(latLng);
        }
    }

    /**
     * Scans wayPointList for the selected timestamp, and the first match wins. It returns null
     * when nothing is selected, the list is empty or no waypoint matches.
     */
    private LatLng findSelectedLatLng() {
        if (selectedTimeStamp == 0) {
            return null;
        }
        if (wayPointList.size() > 0) {
            for (WayPoint w : wayPointList) {
                if (w.timeStamp == selectedTimeStamp) {
                    return new LatLng(w.lati, w.longi);
                }
            }
        } else {
            return null;
        }
        return null;
    }

    private void centerOnCurrentLocation() {
        if (getActivity() == null) {
            return;
        }
        if (map == null) {
            return;
        }
        // Uses the newest fix if there is one, otherwise the saved last location, otherwise the
        // default point. In every case the overlays are redrawn before the camera is fitted.
        if (mLocation != null) {
            LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            PrefsHelper.saveLastLocation(getActivity(), latLng);
            redrawOverlays();
            zoomToContent(latLng);
        } else {
            LatLng latLng = null;
            if (getActivity() != null) {
                latLng = PrefsHelper.getLastLocation(getActivity());
            }
            if (latLng == null) {
                latLng = ThemeColors.DEFAULT_LAT_LNG;
            }
            redrawOverlays();
            zoomToContent(latLng);
        }
        // A pin restored from saved state is drawn again and, unless the SMS dialog is open, fades
        // out over 8 seconds. When the fade ends, the pin and its position are cleared, so it is
        // not restored a second time.
        if (pinMarkerLatLng != null) {
            if (pinMarker != null) {
                pinMarker.remove();
            }
            pinMarker = addPinMarker(pinMarkerLatLng, 1.0f, 2131230876);
            //do not fade out the pin while sending location via Sms
            if (getActivity().getSupportFragmentManager().findFragmentByTag("lcsmsnddlgtnmgtgddsn") == null) {
                dropAnim = ValueAnimator.ofFloat(1.0f, 0.2f);
                dropAnim.setDuration(8000);
                dropAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (pinMarker != null) {
                            float value = (float) animation.getAnimatedValue();
                            pinMarker.setAlpha(value);
                        }
                    }
                });
                dropAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (pinMarker != null) {
                            pinMarker.remove();
                            pinMarker = null;
                        }
                        pinMarkerLatLng = null;
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                });

                dropAnim.start();
            }
        }
    }

    /**
     * Rebuilds every zone and waypoint overlay from trackerItem and wayPointList without a new
     * query.
     */
    private void redrawOverlays() {
        for (com.google.android.gms.maps.model.Marker m : zoneMarkers) {
            m.hideInfoWindow();//hide the InfoWindow
            m.remove();
        }
        for (com.google.android.gms.maps.model.Circle c : circles) {
            c.remove();
        }
        zoneMarkers.clear();
        circles.clear();

        clearWayPointMarkers();
        if (trackerItem != null) {
            drawZones(trackerItem);
        }
        drawWayPoints(wayPointList);
    }

    private void hideStatus() {
        // The field named hideStatus is the runnable, so this removes any pending restore before
        // the status line is hidden.
        tv_status_message.removeCallbacks(hideStatus);
        tv_status_message.setText("");
        tv_status_message.setVisibility(View.GONE);
    }

    /**
     * Shows a lasting message and cancels any pending restore, so the message is not replaced.
     */
    private void showStatus(String message) {
        tv_status_message.setVisibility(View.VISIBLE);
        tv_status_message.removeCallbacks(hideStatus);
        tv_status_message.setText(message);
    }

    /**
     * After 3000 ms the hideStatus runnable replaces the message with the day text. It does not
     * hide the line.
     */
    private void showStatusTemporarily(String message) {
        tv_status_message.setVisibility(View.VISIBLE);
        tv_status_message.removeCallbacks(hideStatus);
        tv_status_message.setText(message);
        tv_status_message.postDelayed(hideStatus, 3000);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (getActivity() == null) {
            return;
        }
        // The date is applied only when the picker is visible and its dialog fragment is present.
        // monthOfYear is zero-based like Calendar.MONTH, so 0 means January. The 24-hour range
        // starts at local midnight, and loader 101 is restarted with it.
        if (view.isShown() && getActivity().getSupportFragmentManager().findFragmentByTag("VWDTPCKRDLGTMN") != null) {
            this.year = year;
            this.month = monthOfYear;
            this.day = dayOfMonth;
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.set(Calendar.YEAR, this.year);
            mCalendar.set(Calendar.MONTH, this.month);
            mCalendar.set(Calendar.DAY_OF_MONTH, this.day);
            mCalendar.set(Calendar.HOUR_OF_DAY, 0);
            mCalendar.set(Calendar.MINUTE, 0);
            mCalendar.set(Calendar.SECOND, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
            rangeStart = mCalendar.getTimeInMillis();
            rangeEnd = rangeStart + TimeUnit.HOURS.toMillis(24);
            showStatusTemporarily(k1(R.string.LoadingD));
            LoaderManager.getInstance(this).restartLoader(101, null, this);
        }
    }

    @Override
    public void onViewRangeSelected(int purpose, long startDateTimeInMillis, long endDateTimeInMillis) {
    }

    // ok button of range selection dialog: deletes the waypoints of the range
    @Override
    public void onDeleteRangeSelected(long startDateTimeInMillis, long endDateTimeInMillis) {
        // Deletion requires a tracker from loader 100, so waypoints of other trackers are never
        // touched.
        if (getActivity() == null) {
            return;
        }
        boolean haveObject = false;
        String trackerSelection = "";
        String[] selectionArgs = null;
        if (isBoundTrackerLoaded && trackerItem != null && !TextUtils.isEmpty(trackerItem.objectId)) {
            trackerSelection = "trackeritemobjectid=?";
            selectionArgs = new String[]{trackerItem.objectId};
            haveObject = true;
        }
        if (!haveObject) {
            return;
        }

        String selection = "cause<>4 AND sent=1";
        // A zero bound is treated as open. (S, 0) deletes from S on, (0, E) up to E, and (0, 0)
        // deletes every sent waypoint of the tracker except cause 4. The same cause and sent
        // filters as loader 101 apply.
        if (startDateTimeInMillis != 0 && endDateTimeInMillis == 0) {
            selection = selection + " AND datetime>=" + startDateTimeInMillis;
        } else if (startDateTimeInMillis == 0 && endDateTimeInMillis != 0) {
            selection = selection + " AND datetime<=" + endDateTimeInMillis;
        } else if (startDateTimeInMillis != 0 && endDateTimeInMillis != 0) {
            selection = selection + " AND datetime>=" + startDateTimeInMillis + " AND datetime<=" + endDateTimeInMillis;
        }
        if (!TextUtils.isEmpty(selection) && !TextUtils.isEmpty(trackerSelection)) {
            selection = selection + " AND " + trackerSelection;
        }
        getActivity().getContentResolver().delete(WaypointContentUri.contentUri, selection, selectionArgs);
    }

    @Override
    public void onNeutral2(int id) {
    }

    /**
     * Dialog 1 is the location permission alert. Refusing it shows a toast and finishes the
     * activity.
     */
    @Override
    public void onNegative2(int id) {//cancel button
        if (getActivity() == null) {
            return;
        }
        switch (id) {
            case 1:
                CustomToast.showLong(J0(), k1(R.string.The_app_is_unable_to_function_without_the_permissionD));
                getActivity().finish();
                break;
        }
    }

    /**
     * Opens this app's details page in system settings so the user can grant location there.
     */
    @Override
    public void onPositive2(int id) {//ok button
        if (getActivity() == null) {
            return;
        }
        switch (id) {
            case 1:
                Intent settingsIntent = new Intent();
                settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", C0().getPackageName(), null);
                settingsIntent.setData(uri);
                startActivity(settingsIntent);
                break;
        }
    }

    /**
     * Dismissing dialog 1 is treated the same as pressing its cancel button.
     */
    @Override
    public void onCancelled(int id) {//dismiss event
        if (getActivity() == null) {
            return;
        }
        switch (id) {
            case 1:
                CustomToast.showLong(J0(), k1(R.string.The_app_is_unable_to_function_without_the_permissionD));
                getActivity().finish();
                break;
        }
    }

    /**
     * A result of 0 is ConnectionResult.SUCCESS. A resolvable error shows the Play services dialog
     * with errorCode as its request code, and any other error shows an alert and finishes the
     * activity. Both failures return false.
     */
    private boolean checkPlayServices(int errorCode) {
        if (getContext() == null || getActivity() == null) {
            return false;
        }
        com.google.android.gms.common.GoogleApiAvailability googleApiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(getContext());
        if (resultCode != 0) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                Dialog errorDialog = googleApiAvailability.getErrorDialog(getActivity(), resultCode, errorCode);
                if (errorDialog != null) {
                    errorDialog.show();
                }
            } else {
                AppUtils.showOkDialog(J0(), k1(R.string.Alert), k1(R.string.Google_Play_Services_must_be_installedD));
                getActivity().finish();
            }
            return false;
        }
        return true;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getContext() == null || getActivity() == null) {
            return;
        }
        // 3 answers the location settings resolution, and a refusal shows
        // showLocationSettingsDialog. 6 answers the Play services dialog, and success rebuilds the
        // client and request exactly as onCreate does.
        if (requestCode == 3) {
            // result of the location settings resolution
            if (resultCode == Activity.RESULT_OK) {
            } else if (resultCode == Activity.RESULT_CANCELED) {
                showLocationSettingsDialog();
            }

        } else if (requestCode == 6) {
            // result of the Google Play services error dialog
            if (resultCode == Activity.RESULT_OK) {
                // Builds the client and the request exactly as onCreate does, so any change to the
                // interval or priority has to be made in both places.
                fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getContext());
                locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(30000)
                    .setFastestInterval(10000);
                // The layer is turned on only if fine or coarse permission is held. The location
                // fetch and the settings check below make their own checks.
                if (map != null &&
                        (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                         androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    map.setMyLocationEnabled(true);
                    map.setOnMyLocationButtonClickListener(this);
                }
                fetchClientLocation();
                checkLocationSettings();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                AppUtils.showOkDialog(J0(), k1(R.string.Alert), k1(R.string.Google_Play_Services_must_be_installedD));
                getActivity().finish();
            }
        }
    }

    private void showAlertDialog(AlertDialogFragment.DialogActionListener listener,
                                 int dialogId, int title, int message, int ok, int cancel) {
        if (getActivity() == null) {
            return;
        }
        // commitAllowingStateLoss lets the dialog be added even after state was saved, for example
        // when a permission answer arrives while the fragment is stopped, without an
        // IllegalStateException.
        AlertDialogFragment alertDialogFragment =
                AlertDialogFragment.newResourceDialog(listener, dialogId, title, message, ok, cancel);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(alertDialogFragment, "frldgldtrlagat");
        ft.commitAllowingStateLoss();
    }

    private void showLocationSettingsDialog() {
        // The dialog cannot be dismissed by tapping outside it. Coming back from the settings
        // screen restarts the fragment, and onStart checks the settings again.
        new AlertDialog.Builder(J0())
            .setTitle(R.string.Location_Settings)
            .setMessage(R.string.SENTENCE_Location_has_not_been_set_to_active_in_your_deviceD)
            .setCancelable(false)
            .setPositiveButton(R.string.Button_OPEN_SETTINGS, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getContext() == null) {
                        return;
                    }
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                    }
                }
            })
            .setNegativeButton(R.string.Button_CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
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
