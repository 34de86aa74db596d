package com.cyvenex.geo_quest.geofamily.tracking;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.lifecycle.c_2;
import androidx.loader.app.a_2;

import app.settings.PrefsHelper;
import app.util.AppUtils;
import app.util.CustomToast;
import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.l_2;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.parse.Parse;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import res.ThemeColors;
import eventbus.EventBus;

/**
 * Map screen that shows a tracker in live mode or history mode, with route playback, info panels
 * and location sharing.
 */
public class TrackingMapFragment extends SupportMapFragment implements e_2, c_2,
        com.google.android.gms.maps.c_2.g_2, com.google.android.gms.maps.c_2.h_2, com.google.android.gms.maps.c_2.k_2,
        AdapterView.OnItemSelectedListener, View.OnTouchListener,
        View.OnClickListener, a_2.a_3<Cursor>,
        com.google.android.gms.maps.c_2.i_2, com.google.android.gms.maps.c_2.d_2,
        DateTimeRangeSelectionDialogFragment.OnDateTimeRangeSelectionListener,
        SeekBar.OnSeekBarChangeListener, IntervalDurationSetupDialogFragment.OnIntervalDurationListener,
        RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener, LocationSmsDialogFragment.OnLocationSmsListener, DatePickerDialog.OnDateSetListener, SosReceivedDialogFragment.OnSosReceivedListener, DocumentDialogFragment.OnDocumentDialogFragListener {

    /**
     * Loader ids. Both are passed on every mode change.
     */
    private static final int LOADER_ID_LIVE_MODE = 100;
    private static final int LOADER_ID_HISTORY_MODE = 101;
    /**
     * Values accepted by onModeChanged.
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

    public View infoPanel;
    private ViewGroup controlContainer;
    private ImageButton centerButton, directionsButton;
    private ImageButton playButton;
    private ImageButton callButton;
    private CardView infoCard;
    private TextView secondaryInfoText, infoText, distanceText;
    private LinearLayout controlsLayout;
    private TextView gpsAccuracyLabel;
    private SeekBar progressBar;

    private List<com.google.android.gms.maps.model.d_2> liveMarkers;
    private List<com.google.android.gms.maps.model.d_2> historyMarkers;
    private List<com.google.android.gms.maps.model.d_2> markers;

    private List<com.google.android.gms.maps.model.c_2> circles;
    private List<com.google.android.gms.maps.model.e_2> polylines;
    private com.google.android.gms.maps.model.d_2 currentMarker;
    private ValueAnimator animator;
    private LatLng lastLatLng;
    private LatLng focusedLatLng;

    private Menu optionsMenu;
    private int viewMode;
    private long liveViewStartTime, endTime;

    private MapScaleView mapScaleView;
    private com.google.android.gms.location.e_2 locationClient;
    private LocationRequest locationRequest;
    private com.google.android.gms.maps.c_2 googleMap;

    private TrackingHandler handler;
    private androidx.fragment.app.c_2 childFragment = null;
    private androidx.fragment.app.c_2 locationPermissionDialog = null;

    private TrackerItem trackerItem = null;
    private androidx.appcompat.app.a_2 actionBar = null;
    private FloatingActionButton fab = null;
    private Snackbar pairingSnackbar = null;
    private Snackbar errorSnackbar = null;

    private final Timer timer = new Timer();
    private boolean isRefreshing = false;
    private boolean isFollowing = false;
    /**
     * 0 means no date has been picked.
     */
    private int pickedYear = 0;
    private int pickedMonth = 0;
    private int pickedDay = 0;
    private int playState = 0;
    private int routeIndex = 0;
    private boolean isPlaybackStarted = false;
    private boolean cameraFollowing = false;

    /**
     * Holds the fragment through a WeakReference so queued messages do not keep a destroyed
     * fragment alive. Messages that arrive after the fragment is collected are dropped.
     */
    private static class TrackingHandler extends Handler {
        private final WeakReference<TrackingMapFragment> fragmentRef;

        public TrackingHandler(Looper looper, TrackingMapFragment fragment) {
            super(looper);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // get() returns null once the fragment has been collected, so the tick is ignored.
            TrackingMapFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onPlaybackTick(msg);
            }
        }
    }

    @Override
    public void onModeChanged(int mode, long startTime, long endTime) {
        Context context = C0();
        if (null == context) return;

        if (trackerItem == null) {
            showTimedWarning(k1(R.string.No_tracker_is_availableD));
            return;
        }
        if (mode == LIVE_MODE) {
            viewMode = LIVE_MODE;
            infoText.setText(k1(R.string.LIVE));
            showPairingStatus();
        } else if (mode == MODE_HISTORY) {
            viewMode = MODE_HISTORY;
            infoText.setText(k1(R.string.HISTORY));

            View target = m1();
            if (target != null) {
                statusSnackbar = Snackbar.g0(target,
                        k1(R.string.SENTENCE_In_the_History_View) + "\n" + k1(R.string.Some_option_menus_are_not_allowed_in_the_History_ViewD),
                        Snackbar.LENGTH_LONG);
                // Either branch clears statusSnackbar from its callback, so the field is null
                // whenever no history notice is held.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N_MR1) {
                    statusSnackbar.n(new BaseTransientBottomBar.q_2<Snackbar>() {
                        @Override
                        public void a(Snackbar snackbar, int event) {
                            super.a(snackbar, event);
                            statusSnackbar = null;
                        }
                    });
                }else{
                    statusSnackbar.j0(new Snackbar.b_2(){
                        @Override
                        public void a(Snackbar snackbar, int event) {
                            super.a(snackbar, event);
                            statusSnackbar = null;
                        }
                    });
                }
                statusSnackbar.i0("Action", null).O(6000).S();
                // The message joins two sentences with a newline, so the text view allows up to 6
                // lines.
                TextView tv = statusSnackbar.B().findViewById(R.id.snackbar_text);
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

        showTimedWarning(k1(R.string.LoadingD));
        a_2.b(this).e(LOADER_ID_LIVE_MODE, null, this);
        a_2.b(this).e(LOADER_ID_HISTORY_MODE, null, this);
    }

    /**
     * Null whenever no history-mode notice is held.
     */
    private Snackbar statusSnackbar = null;

    @SuppressLint("MissingPermission")
    @Override
    public void C1(int requestCode, int resultCode, Intent data) {
        super.C1(requestCode, resultCode, data);

        Context applicationContext = J0();
        if (C0() == null || applicationContext == null) {
            return;
        }

        switch (requestCode) {
            case 3:
                break;
            // These are the same request settings as in H1: a 30 s interval with 10 s as the
            // fastest. Keep both places in sync.
            case REQ_CODE_GPS:
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        locationClient = l_2.a(applicationContext);
                        locationRequest = LocationRequest.create();
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        locationRequest.setInterval(30000L);
                        locationRequest.setFastestInterval(10000L);

                        if (googleMap != null) {
                            googleMap.l(true);
                            googleMap.u(this);
                        }
                        startLocationTracking();
                        checkLocationSettings();
                    }
                    break;
                    // When the user cancels, an alert is shown and the host activity is finished.
                    case Activity.RESULT_CANCELED: {
                        String message = applicationContext.getString(R.string.Google_Play_Services_must_be_installedD);
                        String title = applicationContext.getString(R.string.Alert);
                        AppUtils.showAlertDialog(applicationContext, title, message);

                        C0().finish();
                    }
                    break;
                }
                break;
        }
    }

    @Override
    public void D(com.google.android.gms.maps.model.d_2 marker) {
        // In portrait with the info panel hidden, the map recentres on the tapped marker and keeps
        // the current zoom. focusedLatLng is recorded in every case.
        final boolean portrate = e1().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (portrate && infoPanel.getVisibility() != View.VISIBLE) {
            com.google.android.gms.maps.a_2 cu = com.google.android.gms.maps.b_2.c(marker.b(), googleMap.g().zoom);
            googleMap.d(cu);
        }
        focusedLatLng = marker.b();
        if (infoPanel.getVisibility() == View.VISIBLE) {
            showLoading();
        }
    }

    @Override
    public void E1(Context context) {
        super.E1(context);
        if (C0() != null) {
            C0().a().a(this);
        }
    }

    @Override
    public void H1(Bundle savedInstanceState) {
        super.H1(savedInstanceState);

        Context applicationContext = J0();
        if (applicationContext == null) return;

        V2(true);
        b3(true);

        liveMarkers = new ArrayList<>();
        historyMarkers = new ArrayList<>();
        markers = new ArrayList<>();
        circles = new ArrayList<>();
        // Playback ticks are handled on the main thread.
        handler = new TrackingHandler(Looper.getMainLooper(), this);
        polylines = new ArrayList<>();
        currentMarker = null;
        lastLatLng = null;

        animator = null;

        // The location client is only created when the check passes. Otherwise C1 builds it when
        // request code 6 comes back with RESULT_OK.
        boolean check = checkPlayServices(REQ_CODE_GPS);
        if (check) {
            locationClient = l_2.a(applicationContext);
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30000L);
            locationRequest.setFastestInterval(10000L);
        }
        EventBus.getDefault().register(this);
    }


    @Override
    public void K1(Menu menu, MenuInflater inflater) {
        super.K1(menu, inflater);

        inflater.inflate(R.menu.menu_tracking_map_fragment, menu);

        // The menu reference is kept so updateTrackingControls can update its items. It is only
        // set after inflation.
        optionsMenu = menu;
        updateTrackingControls();
    }

    @Override
    public View L1(LayoutInflater inflater, ViewGroup container, Bundle res) {
        super.L1(inflater, container, res);

        // Tracking starts here only if permission is already granted. The view is inflated either
        // way.
        boolean permission = requestLocationPermissions();
        if (permission) {
            startLocationTracking();
        }
        View view = inflater.inflate(R.layout.fragment_tracking_map, container, false);

        return view;
    }

    private final ArrayList<WayPoint> wayPoints = new ArrayList<>();
    private final ArrayList<WayPoint> historyWayPoints = new ArrayList<>();

    private int mapType = 0;

    @SuppressLint("MissingPermission")
    @Override
    public void M(com.google.android.gms.maps.c_2 map) {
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

        this.googleMap.k(mapType);

        // Top map padding of 40 dp, converted to pixels for this device.
        int dp = AppUtils.dpToPx(applicationContext, 40.0F);
        this.googleMap.v(0, dp, 0, 0);
        this.googleMap.h().g(true);
        this.googleMap.h().a(true);
        this.googleMap.h().d(true);
        this.googleMap.h().e(true);
        this.googleMap.h().f(true);
        this.googleMap.h().h(true);
        this.googleMap.h().b(true);
        this.googleMap.h().c(true);

        this.googleMap.q(this);
        this.googleMap.r(this);

        // Runs each time the camera stops. Above zoom 18.5 it either recentres a followed point at
        // 16.3 over 2.5 s or pulls the zoom back to 18.5. At or below 18.5 it recentres a followed
        // point at the current zoom and records that zoom in lastZoom.
        this.googleMap.m(new com.google.android.gms.maps.c_2.c_3() {
            @Override
            public void a() {
                if (null == googleMap || null == C0()) {
                    return;
                }

                float zoom = googleMap.g().zoom;
                if (zoom > ZOOM_LIMIT_NEAR_PREFERRED) {
                    if (cameraFollowing) {
                        LatLng location = findSelectedLatLng();
                        if (location != null) {
                            com.google.android.gms.maps.a_2 cu = com.google.android.gms.maps.b_2.c(location, 16.3F);

                            googleMap.e(cu, (int) ANIMATION_LONGCAMERA_MILLISECOND, null);
                            if (viewMode == LIVE_MODE && trackerItem != null && !TextUtils.isEmpty(trackerItem.trackerPhotoFile)) {
                                findSelectedWayPoint();
                            }
                        }
                    } else {
                        googleMap.e(com.google.android.gms.maps.b_2.d(ZOOM_LIMIT_NEAR_PREFERRED), ANIMATION_CAMERA_MILLISECOND, null);
                    }
                } else {
                    if (cameraFollowing) {
                        LatLng location = findSelectedLatLng();
                        if (location != null) {
                            com.google.android.gms.maps.a_2 cu = com.google.android.gms.maps.b_2.c(location, zoom);
                            googleMap.e(cu, ANIMATION_CAMERA_MILLISECOND, null);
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
                                com.google.android.gms.maps.a_2 cu = com.google.android.gms.maps.b_2.c(location, 16.3F);
                                googleMap.e(cu, ANIMATION_CAMERA_MILLISECOND, null);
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
                        mapScaleView.setColor(ThemeColors.SCALE_COLOR_DEFAULT);
                        break;
                    case 2:
                        mapScaleView.setColor(ThemeColors.SCALE_COLOR_SATELLITE);
                        break;
                    case 3:
                        mapScaleView.setColor(ThemeColors.SCALE_COLOR_DEFAULT);
                        break;
                    case 4:
                        mapScaleView.setColor(ThemeColors.SCALE_COLOR_SATELLITE);
                        break;
                    default:
                        mapScaleView.setColor(ThemeColors.SCALE_COLOR_DEFAULT);
                        break;
                }

                // The scale needs latitude as well as zoom because ground distance per pixel
                // shrinks away from the equator.
                mapScaleView.d(googleMap.g().zoom, googleMap.g().target.latitude);
            }
        });

        this.googleMap.s(this);

        this.googleMap.n(this);
        this.googleMap.o(new com.google.android.gms.maps.c_2.e_2() {
            public void a(com.google.android.gms.maps.model.d_2 marker) {
                if (C0() == null) return;

                AppUtils.fadeOut(centerButton);
                AppUtils.fadeOut(directionsButton);
            }
        });

        // The my-location layer is only enabled when this permission check returns true.
        if (requestPermissionsForMode(17)) {
            this.googleMap.l(true);
            this.googleMap.u(this);
        }
        // isFollowing makes the refresh run only once, even if the map becomes ready again.
        if (isRefreshing) {
            if (!isFollowing) {
                this.refreshMap();
                isFollowing = true;
            }
        } else {
            LatLng currentLatLng = getCurrentLatLng();
            // The camera jumps to the device position only when nothing has been drawn yet and no
            // last position exists. This keeps an existing view from being overridden.
            if (currentLatLng != null && (wayPoints.size() + historyWayPoints.size() + circles.size()) == 0 && lastLatLng == null) {
                this.googleMap.i(com.google.android.gms.maps.b_2.a(currentLatLng));
            }
        }
    }

    @Override
    public void M1() {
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
        // Pairs with the register call at the end of H1.
        EventBus.getDefault().unregister(this);

        super.M1();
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
    public void onSendLocationSms(ArrayList<String> selectedList, LatLng location) {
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
                f3(intentSms);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                CustomToast.showLong(Parse.getApplicationContext(),
                        k1(R.string.There_are_no_other_apps_that_support_the_featureD));
            }
        }
    }


    @Override
    public void P1() {
        if (pairingSnackbar != null) {
            pairingSnackbar.r();
        }
        if (errorSnackbar != null) {
            errorSnackbar.r();
        }
        if (fab != null) {
            fab.t();
        }

        if (actionBar != null) {
            actionBar.t(true);
        }

        if (infoCard != null)
            infoCard.setVisibility(View.GONE);

        if (animator != null)
            animator.cancel();

        // The current marker and lastLatLng are cleared so the next map-ready pass can move the
        // camera to the device position again.
        if (currentMarker != null) {
            currentMarker.g();
            currentMarker = null;
        }
        lastLatLng = null;

        if (googleMap != null) {
            googleMap.f();
        }

        super.P1();
    }

}
