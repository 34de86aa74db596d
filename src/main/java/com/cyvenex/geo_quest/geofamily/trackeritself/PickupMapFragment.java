/*
 * Keeps a map screen in step with two chained cursor loads and a map that may become ready before
 * or after them. onViewCreated starts loader 100 for the tracker row. That result starts loader
 * 101, whose rows are split at 30 minutes before now into oldWayPoints and recentWayPoints and
 * drawn by redrawWayPointMarkers. The flags loadedFlags, mapInitialized, wayPointsLoaded and
 * initialLocationCentered let whichever of onLoadFinished and onMapReady runs last place the
 * camera once per view. Location permission is requested through three result launchers that share
 * isPermissionRequestPending, so that one request runs at a time. The pickup range
 * (pickupTimeMillis, pickupEndMillis, isOngoing) is changed by the date picker, by a day change
 * seen in onStart or a type 17 SystemEvent, and by onSubmit, and each change restarts loader 101,
 * while a minute tick receiver restyles markers between loads.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import androidx.activity.result.contract.ActivityResultContracts;

import app.settings.PrefsHelper;
import app.util.AppUtils;
import app.util.CustomToast;
import com.cyvenex.geo_quest.geofamily.DatePickerDialogFragment;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.database.WaypointContentUri;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.tracking.DateTimeRangeSelectionDialogFragment;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import events.SystemEvent;
import events.TrackerServiceEvent;
import http.HttpRequestBuilder;
import res.ThemeColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Map screen for pickup way points. It loads the tracker (loader 100) and then its pickup way
 * points (loader 101) for one chosen day or from today on. It draws them as markers sized and
 * dimmed by their pickup time, and onMapLongClick turns a map position into a draft way point handed to
 * TrackerReportService. With an expired service period, the position can instead be sent by SMS,
 * at most three times.
 */
public class PickupMapFragment extends SupportMapFragment implements
        androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>,
        OnMapReadyCallback,
        DefaultLifecycleObserver,
        com.google.android.gms.maps.GoogleMap.OnMapClickListener,
        com.google.android.gms.maps.GoogleMap.OnMapLongClickListener,
        com.google.android.gms.maps.GoogleMap.OnMarkerClickListener,
        com.google.android.gms.maps.GoogleMap.OnMarkerDragListener,
        com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener,
        com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener,
        View.OnTouchListener,
        PickupDateTimeSetupDialogFragment.PickupTimeSetupListener,
        DateTimeRangeSelectionDialogFragment.OnDateTimeRangeSelectionListener,
        DatePickerDialog.OnDateSetListener,
        RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener,
        View.OnClickListener {

    /****************************************************************/
    /* Final Members
    /****************************************************************/
    private final String simpleClassName = this.getClass().getSimpleName();

    /****************************************************************/
    /* Members
    /****************************************************************/
    private com.google.android.gms.location.FusedLocationProviderClient fusedLocationClient;
    /**
     * Built in onCreate, or in onActivityResult when requestCode 6 returns RESULT_OK, with high
     * accuracy, a 30000 ms interval and a 10000 ms fastest interval. While it is null,
     * requestLocationSettings and startLocationUpdates return early, so no settings check or
     * update request is ever made without it.
     */
    private LocationRequest locationRequest;
    /**
     * Latest device fix, set by the getLastLocation success listener, by updateLocation and by
     * onCurrentLocationForCenter. When it is null, setupMapCamera and onMapReady fall back to the
     * location saved in PrefsHelper and then to ThemeColors.DEFAULT_LAT_LNG.
     */
    private Location lastLocation;
    /**
     * pickupMarker and pickupLatLng describe the SMS pin. Both are cleared together when the pulse
     * ends, when the SMS dialog is declined, and in onDetach.
     */
    private com.google.android.gms.maps.model.Marker pickupMarker;
    private LatLng pickupLatLng;
    /**
     * Fades the SMS pin from alpha 1.0 to 0.2 over 8000 ms. setupMapCamera creates it for a
     * restored pin whose SMS dialog is no longer open, and onDetach cancels it; onCreate sets it
     * back to null.
     */
    private ValueAnimator pulseAnimator;

    /**
     * Dialog fragments added under the tags "LOCPRMSSNDLGTMNGA" and "LCSMSNDLGTMNGAT".
     * onViewCreated points these fields at the instances the fragment manager restored, and their
     * answers come back through onPositive, onNegative and onNeutral with purpose 2 and 3.
     */
    private androidx.fragment.app.DialogFragment locationPermissionDialog = null;
    private androidx.fragment.app.DialogFragment smsPermissionDialog = null;

    /**
     * Replaced by the first row that loader 100 delivers; until then it is the empty TrackerItem
     * from onCreate. An empty trackerUsername stands for no paired tracker: onLoadFinished
     * finishes the activity and does not start loader 101 for it.
     */
    private TrackerItem trackerItem;

    /**
     * Rows of the latest non-empty loader 101 result, newest pickup time first as the loader sorts
     * them. The tick receiver and onMarkerClick find a row here by timeStamp, which every stored
     * marker carries in its snippet.
     */
    private ArrayList<WayPoint> wayPoints = null;
    /**
     * Only markers of stored way points are added here; the draft marker and the SMS pin are kept
     * elsewhere. zoomToFitBounds and onMyLocationButtonClick therefore read its size as the number
     * of pickups on the map.
     */
    private ArrayList<com.google.android.gms.maps.model.Marker> wayPointMarkers = null;
    /**
     * oldWayPoints gets rows whose pickup time in causeExtra lies more than 30 minutes before the
     * load, recentWayPoints the rest. Rows with an empty causeExtra go into neither list, and both
     * lists keep the newest-first order of wayPoints.
     */
    ArrayList<WayPoint> oldWayPoints = new ArrayList<>();
    ArrayList<WayPoint> recentWayPoints = new ArrayList<>();

    /**
     * Draft way point with timeStamp 0, set by onMapLongClick and consumed by onSubmit or dropped by onCancel.
     * It is kept across recreation through onSaveInstanceState.
     */
    private WayPoint pickupWayPoint = null;
    /**
     * Marker of the latest draft, titled "TRNSNTPKPMKREKPTER" and with snippet "0". onMarkerClick
     * consumes clicks on it, so it never opens an info window.
     */
    private com.google.android.gms.maps.model.Marker transientMarker = null;

    /**
     * Set in onStop and compared with the start of today in onStart; 0 means this instance has not been
     * paused yet.
     */
    private long lastPausedMillis = 0;

    /**
     * Stays null until onMapReady. Until then the camera and marker helpers return early, and
     * onLoadFinished leaves the camera work for onMapReady to catch up on.
     */
    private com.google.android.gms.maps.GoogleMap googleMap = null;
    /**
     * Rounded position of the pickup just submitted in onSubmit. redrawWayPointMarkers opens the
     * info window of the recent marker whose lati and longi equal it exactly, and clears it when
     * it reaches the last recent marker.
     */
    private LatLng pendingLatLng = null;

    /**
     * Passed unchanged to GoogleMap.setMapType and stored under the preference "MAP_TYPE". It is 0
     * until onMapReady reads that preference, and the map type button treats 0 like any unknown
     * value by moving to 1.
     */
    private int mapType = 0;

    /**
     * Shows the range label written by initDateFromState and updateStatusRunnable, or a temporary
     * Loading text from showStatusTextTimed.
     */
    private TextView statusMessage;
    private ImageButton mapTypeButton, dateButton, messageButton, callButton;
    private Snackbar tapHintSnackbar = null;
    private Snackbar expiredSnackbar = null;

    /**
     * Scale bar refreshed from the camera zoom and target latitude in onCameraIdle; its colour
     * follows mapType and is set again on each map type change.
     */
    private MapScaleView mapScaleView;

    private ImageButton directionsButton;
    private ImageButton streetViewButton;
    private ImageButton streetViewExpandButton;
    private ImageButton streetViewCollapseButton;
    /**
     * Position of the marker whose info window was opened last. IB_DIRECTIONS and IB_STREET_VIEW
     * build their requests from it, and every place in this class that fades those two buttons in
     * also sets it.
     */
    private LatLng selectedPosition;
    public View streetViewPanel;
    private TextView noStreetViewAlert;
    private TextView streetViewBearing;

    /**
     * Dialogs shown under "PCKPDTTMSTPDLGA" and "DLTDTTMSTPDLGA". setupMapCamera looks both tags
     * up and shows no snackbar while either dialog exists.
     */
    private PickupDateTimeSetupDialogFragment pickupDateTimeDialog;
    private DateTimeRangeSelectionDialogFragment deleteRangeDialog;

    /**
     * True means an open-ended range from pickupTimeMillis with pickupEndMillis 0, labelled with a
     * trailing " ~"; false means one day. pickupYear, pickupMonth and pickupDay are Calendar
     * fields, with the month counted from 0, and they are what onSaveInstanceState keeps.
     */
    private boolean isOngoing;
    private int pickupYear, pickupMonth, pickupDay;
    /**
     * Bounds that loader 101 applies to cause_ext, where 0 means no bound on that side. For a day
     * picked in onDateSet, pickupTimeMillis is local midnight of that day and pickupEndMillis lies
     * 86,400,000 ms later.
     */
    private long pickupTimeMillis, pickupEndMillis;
    /**
     * Date picker shown under the tag "VWDTPCKRDLGTMNGA"; onDateSet acts only while a fragment
     * with that tag is still found.
     */
    private DatePickerDialogFragment datePickerDialog;

    private ProgressBar progressBar;

    // 1: loaders started fresh, 2: loaders restarted after a state restore
    private int loaderStage = 0;
    // bit 1: tracker loaded, bit 2: way points loaded
    private int loadedFlags = 0;
    /**
     * These are reset in onViewCreated for each new view. mapInitialized becomes true once loader 101 has
     * delivered, and wayPointsLoaded once that delivery found the map ready. M uses both to catch
     * up when the map arrives after the data.
     */
    private boolean trackerLoaded = false;
    private boolean mapInitialized = false;
    /**
     * Makes setupMapCamera run at most once per view. Whichever of onLoadFinished and onMapReady
     * first finds both the data and the map does the call.
     */
    private boolean initialLocationCentered = false;
    private boolean wayPointsLoaded = false;
    /**
     * Set just before any of the three launchers starts, and cleared first in each launcher
     * callback. While it is set, checkLocationPermission and requestLocationPermissionForCode do
     * not launch again.
     */
    private boolean isPermissionRequestPending = false;
    /**
     * Row count of the latest loader 101 result, set to 0 for each new view. zoomToWayPoints reads
     * it to choose between redrawing and fitting the markers and a plain zoom.
     */
    private int wayPointCount = 0;

    /**
     * Posted 3000 ms after showStatusTextTimed, so that the range label replaces a temporary
     * message. The label formats pickupTimeMillis plus 300,000 ms, so a range starting at local
     * midnight is shown from 00:05 of that day.
     */
    private final Runnable updateStatusRunnable = new Runnable() {
        @Override
        public void run() {
            // The post can run after the fragment has left its activity, and formatting needs the
            // context.
            if (getActivity() == null) return;

            // Ongoing ranges end with " ~" and single days do not, the same form that
            // initDateFromState writes.
            if (isOngoing) {
                String dateTimeString = AppUtils.formatDateLong(J0(), (pickupTimeMillis + TimeUnit.MINUTES.toMillis(5))) + " ~";
                statusMessage.setText(dateTimeString);
                statusMessage.setVisibility(View.VISIBLE);

            } else {
                String dateTimeString = AppUtils.formatDateLong(J0(), (pickupTimeMillis + TimeUnit.MINUTES.toMillis(5)));
                statusMessage.setText(dateTimeString);
                statusMessage.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Requires wayPointMarkers, which onCreate creates. Every stored marker gets remove(), the list is
     * emptied, and the markers are drawn again from oldWayPoints and recentWayPoints. The
     * wayPoints argument only decides whether anything is drawn.
     */
    private void clearWayPointMarkers() {
        for (com.google.android.gms.maps.model.Marker mkr : wayPointMarkers) {
            mkr.remove();
        }
        wayPointMarkers.clear();

        // Because every stored marker is removed first, calling this again does not stack
        // duplicate markers on the map.
        redrawWayPointMarkers(wayPoints);
    }

    /**
     * Also drops a pending updateStatusRunnable, so it cannot run after onDestroy.
     */
    private void hideStatusMessage() {
        statusMessage.removeCallbacks(updateStatusRunnable);
        statusMessage.setText("");
        statusMessage.setVisibility(View.GONE);
    }

    /**
     * Used before an SMS pin is placed and when a tap toggles the expired message off; the field
     * is nulled at once instead of waiting for the dismissal callback.
     */
    private void dismissExpiredSnackbar() {
        if (expiredSnackbar != null) {
            expiredSnackbar.dismiss();
            expiredSnackbar = null;
        }
    }

    /**
     * Places the camera once the data and the map are both there. The centre is the last fix, else
     * the saved location, else ThemeColors.DEFAULT_LAT_LNG. With no way point marker and no draft
     * the camera zooms to 17 on that point; otherwise it fits the markers, the draft and that
     * point. It then restores the SMS pin with its fade and may show the expired message or the
     * long-press hint.
     */
    private void setupMapCamera() {
        if (getActivity() == null) return;
        if (googleMap == null)return;

        // Both branches do the same work and differ only in where the centre comes from and
        // whether it is saved.
        if (lastLocation != null) {
            LatLng currentLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            if (googleMap != null) {
                googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(currentLocation));
            }

            // A real fix is saved, so that a later session without a fix can start from it.
            PrefsHelper.saveLastLocation(C0(), currentLocation);

            // trackerItem is never null here, since onCreate and onLoadFinished always assign an
            // object; a tracker with an empty username gets no way point markers.
            if (!TextUtils.isEmpty(trackerItem.trackerUsername)) {
                if (wayPoints.size() > 0) {
                    clearWayPointMarkers();
                }

                // A draft kept through recreation is drawn again at scale 1.0, a 48 dp icon.
                if (pickupWayPoint != null) {
                    float zIndex = 1.0f;
                    addWayPointMarker(pickupWayPoint, zIndex, R.drawable.wpmrklddps);
                }
            }

            // clearWayPointMarkers has just rebuilt wayPointMarkers, so its size reflects the
            // current load when the camera mode is chosen here.
            if (wayPointMarkers.size() <= 0 && pickupWayPoint == null) {
                // center the current location
                moveCameraTo(currentLocation);

            } else {
                // center the way points
                zoomToFitBounds(currentLocation);
            }

        } else {
            // This local shadows the field of the same name; in this branch it means the fallback
            // point, not a device fix.
            LatLng lastLocation = PrefsHelper.getLastLocation(C0());
            if (lastLocation == null) {
                lastLocation = ThemeColors.DEFAULT_LAT_LNG;
            }

            if (googleMap != null) {
                googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(lastLocation));
            }

            if (!TextUtils.isEmpty(trackerItem.trackerUsername)) {
                if (wayPoints.size() > 0) {
                    clearWayPointMarkers();
                }

                if (pickupWayPoint != null) {
                    float zIndex = 1.0f;
                    addWayPointMarker(pickupWayPoint, zIndex, R.drawable.wpmrklddps);
                }
            }

            if (wayPointMarkers.size() <= 0 && pickupWayPoint == null) {
                // center the current location
                moveCameraTo(lastLocation);

            } else {
                // center the way points
                zoomToFitBounds(lastLocation);
            }

        }

        // Fade out the pin of the location to be sent by SMS
        if (pickupLatLng != null) {
            // A pin from an earlier call may still be on the map; removing it first keeps one pin
            // for pickupLatLng.
            if (pickupMarker != null) {
                pickupMarker.remove();
            }

            float zIndex = 1.0f;
            // pickupLatLng survives recreation through onSaveInstanceState, while the marker
            // itself does not, so the pin is built again here.
            pickupMarker = addPickupMarker(pickupLatLng, zIndex, R.drawable.lcsmpckppnr);

            // While the SMS dialog still exists the pin stays at full alpha and no fade starts;
            // the dialog answers in onNegative and onNeutral remove it.
            Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("LCSMSNDLGTMNGAT");
            if (f == null) {
                // With the default interpolator the alpha passes 0.6, halfway between 1.0 and 0.2,
                // at 4000 ms.
                pulseAnimator = ValueAnimator.ofFloat(1.0f, 0.2f);
                pulseAnimator.setDuration(8000);

                pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // onDetach or a dialog callback can clear pickupMarker while the animation is
                        // still running, hence the null check.
                        if (pickupMarker != null) {
                            pickupMarker.setAlpha((float) animation.getAnimatedValue());
                        }
                    }
                });

                // When the fade ends the pin is removed and pickupLatLng is cleared, so a later
                // onSaveInstanceState stores null and no pin comes back.
                pulseAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (pickupMarker != null) {
                            pickupMarker.remove();
                            pickupMarker = null;
                        }

                        pickupLatLng = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });

                pulseAnimator.start();
            }
        }

        View rootView = getView();
        if (rootView != null) {

            if (trackerItem != null) {

                // Show snack bar for the period of service.
                FragmentManager fm = getActivity().getSupportFragmentManager();

                // No snackbar is shown while the pickup time, delete range or SMS dialog exists.
                Fragment f1 = fm.findFragmentByTag("PCKPDTTMSTPDLGA");
                Fragment f2 = fm.findFragmentByTag("DLTDTTMSTPDLGA");
                Fragment f3 = fm.findFragmentByTag("LCSMSNDLGTMNGAT");

                if (f1 == null && f2 == null && f3 == null) {

                    // An exception from isServicePeriodExpired is caught and printed, and neither
                    // snackbar is shown.
                    try {
                        if (trackerItem.isServicePeriodExpired()) {
                            // pulseAnimator is only reset in onCreate, so once a pulse has been created,
                            // this snackbar is not shown from here for the rest of this instance.
                            if (pulseAnimator == null) {
                                showServiceExpiredSnackbar(rootView);
                            }

                        } else {
                            // The dismissal callback nulls tapHintSnackbar; onMapClick and onMapLongClick rely on null
                            // meaning that no hint is showing.
                            tapHintSnackbar = Snackbar.make(rootView, R.string.SENTENCE_To_send_the_pickup_locationCOMMA_touch_and_hold, Snackbar.LENGTH_LONG);

                            // Both branches register the same null-clearing dismissal callback:
                            // addCallback from API 25 on, setCallback below it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                tapHintSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                                    @Override
                                    public void onDismissed(Snackbar transientBottomBar, int event) {
                                        super.onDismissed(transientBottomBar, event);
                                        tapHintSnackbar = null;
                                    }
                                });
                            }
                            else {
                                tapHintSnackbar.setCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onDismissed(Snackbar snackbar, int event) {
                                        super.onDismissed(snackbar, event);
                                        tapHintSnackbar = null;
                                    }
                                });
                            }

                            // The 6000 ms passed to setDuration replaces LENGTH_LONG.
                            tapHintSnackbar.setAction("Action", null).setDuration(6 * 1000).show();
                            TextView snackbarTextView = tapHintSnackbar.getView().findViewById(R.id.snackbar_text);
                            // Lets the long hint wrap over up to six lines.
                            snackbarTextView.setMaxLines(6);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs when loader 101 delivers with the map ready, or from onMapReady when the data came
     * first. It returns without doing anything while MyApplication has no username.
     */
    private void zoomToWayPoints() {
        if (getContext() == null) return;
        if (googleMap == null) {
            return;
        }

        // With rows, markers are rebuilt and the camera fits them. Without rows, the else branch
        // calls zoomToFitBounds(null), which zooms to 15, or fits the draft if there is one.
        if (wayPointCount > 0) {
            if (TextUtils.isEmpty(((MyApplication) J0().getApplicationContext()).getUsername())) {
                return;
            }
            if (wayPoints.size() > 0) {
                clearWayPointMarkers();
                zoomToFitBounds(null);
            }

        } else {
            // Reached when the last load had no rows; the markers were already removed in
            // onLoadFinished.
            zoomToFitBounds(null);
        }
    }

    /**
     * Keeps at most one expired-service snackbar. The field is non-null while it shows, which
     * onMapClick reads to toggle it on and off.
     */
    private void showServiceExpiredSnackbar(View rootView) {
        if (expiredSnackbar == null) {

            expiredSnackbar = Snackbar.make(rootView, R.string.SENTENCE_The_service_period_for_your_device_has_expiredD_To_keep_using, Snackbar.LENGTH_LONG);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                expiredSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        expiredSnackbar = null;
                    }
                });
            }
            else {
                expiredSnackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        expiredSnackbar = null;
                    }
                });
            }

            expiredSnackbar.setAction("Action", null).setDuration(6 * 1000).show();
            TextView snackbarTextView = expiredSnackbar.getView().findViewById(R.id.snackbar_text);
            snackbarTextView.setMaxLines(6);
        }
    }

    /**
     * Draws the SMS pin from the drawable scaled to 48 dp times zIndex, so zIndex 1.0 gives a 48
     * dp square. Its title "LCTNSMMKREKSNER" makes onMarkerClick consume clicks on it, and the pin
     * is not added to wayPointMarkers.
     */
    private com.google.android.gms.maps.model.Marker addPickupMarker(LatLng latlng, float zIndex, int resId) {

        int minSize = AppUtils.dpToPx(J0(), 48.0f * zIndex);
        Bitmap bitmapOriginal = BitmapFactory.decodeResource(getResources(), resId);
        Bitmap bitmap = Bitmap.createScaledBitmap(bitmapOriginal, minSize, minSize, false);

        // Anchor (0.33, 1.0) puts the map position on the icon's bottom edge, a third of the width
        // from the left, the same anchor as the way point markers.
        com.google.android.gms.maps.model.Marker ret = googleMap.addMarker(new MarkerOptions()
                .position(latlng)
                .title("LCTNSMMKREKSNER")
                .snippet(String.valueOf(0L))
                .anchor(0.33f, 1.0f)
                .zIndex(zIndex)
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap)));

        bitmapOriginal.recycle();
        bitmap.recycle();

        return ret;
    }

    /**
     * Adds markers without removing any, so callers clear the map first. Old way points are drawn
     * at scale 0.65 with the obsolete icon, and recent ones grow with their index through
     * computeMarkerScale. An info window opens on the last old marker when there are no recent
     * ones, else on the recent marker at pendingLatLng, else on the last recent marker, which in
     * newest-first order is the earliest pickup.
     */
    private void redrawWayPointMarkers(ArrayList<WayPoint> wayPoints) {

        if (wayPoints.size() > 0) {

            // draw way point markers along the route
            int old_i, old_sz = oldWayPoints.size();
            int recent_i, recent_sz = recentWayPoints.size();

            for (old_i = 0; old_i < old_sz; old_i++) {
                com.google.android.gms.maps.model.Marker mkr = addWayPointMarker(
                        oldWayPoints.get(old_i),
                        0.65f,
                        R.drawable.wpmrkobslt);
                // With no recent way points the last old one, the earliest pickup, gets the info
                // window; earlier old ones get none.
                if (recentWayPoints.size() == 0) {
                    if (old_i == (old_sz - 1)) {
                        // The adapter is built for this way point before showInfoWindow, and the
                        // map then asks that adapter for the window's content.
                        googleMap.setInfoWindowAdapter(new PickupInfoWindowAdapter(getActivity(), oldWayPoints.get(old_i), ""));
                        // reflect to the presence of the snippet in the windows information immediately.
                        mkr.showInfoWindow();
                        AppUtils.fadeIn(streetViewButton);
                        AppUtils.fadeIn(directionsButton);
                        selectedPosition = mkr.getPosition();
                        // With the street view panel open, a Loading text is shown for the newly
                        // selected position.
                        if (streetViewPanel.getVisibility() == View.VISIBLE) {
                            showLoadingStatus();
                        }
                    }
                }
            }
            for (recent_i = 0; recent_i < recent_sz; recent_i++) {
                // Example with 4 recent way points: position 1 gets 0.65 + 0.35 × 1 / 4 = 0.7375
                // and position 4 gets 1.0, so markers grow towards the end of the list.
                float zIndex = computeMarkerScale(recent_sz, recent_i + 1);
                com.google.android.gms.maps.model.Marker mkr = addWayPointMarker(
                        recentWayPoints.get(recent_i),
                        zIndex,
                        R.drawable.wpmrklddps);

                // After a submission the marker at the submitted position is selected instead of
                // the last one; if no row matches, no info window opens in this loop.
                if (pendingLatLng != null) {
                    if (new LatLng(recentWayPoints.get(recent_i).lati, recentWayPoints.get(recent_i).longi).equals(pendingLatLng)) {
                        googleMap.setInfoWindowAdapter(new PickupInfoWindowAdapter(getActivity(), recentWayPoints.get(recent_i), ""));
                        mkr.showInfoWindow();
                        AppUtils.fadeIn(streetViewButton);
                        AppUtils.fadeIn(directionsButton);
                        selectedPosition = mkr.getPosition();
                        if (streetViewPanel.getVisibility() == View.VISIBLE) {
                            showLoadingStatus();
                        }
                    }
                    // pendingLatLng is cleared at the last recent marker, matched or not, so it
                    // affects one redraw only.
                    if (recent_i == (recent_sz - 1)) {
                        pendingLatLng = null;
                    }

                } else {
                    // Without a pending position the last recent marker is selected, the way the
                    // old-only case selects its last marker.
                    if (recent_i == (recent_sz - 1)) {
                        googleMap.setInfoWindowAdapter(new PickupInfoWindowAdapter(getActivity(), recentWayPoints.get(recent_i), ""));
                        mkr.showInfoWindow();
                        AppUtils.fadeIn(streetViewButton);
                        AppUtils.fadeIn(directionsButton);
                        selectedPosition = mkr.getPosition();
                        if (streetViewPanel.getVisibility() == View.VISIBLE) {
                            showLoadingStatus();
                        }
                        pendingLatLng = null;
                    }
                }
            }
        }
    }

    /**
     * Draws one way point. A stored point (timeStamp not 0) is added to wayPointMarkers with a
     * title by age and an alpha by time. With now as T: pickup T−40 min gives "obsltpkmkr" at 0.6,
     * T−10 min gives "upcmngpkpmkr" at 0.6, and T+10 min gives "upcmngpkpmkr" at 1.0. The tick
     * receiver and onMarkerClick rely on these title and alpha pairs.
     */
    private com.google.android.gms.maps.model.Marker addWayPointMarker(WayPoint point, float zIndex, int resId) {

        LatLng latlng = new LatLng(point.lati, point.longi);

        // Example: zIndex 0.65 gives an icon of 31.2 dp converted to pixels, and 1.0 gives 48 dp.
        int minSize = AppUtils.dpToPx(J0(), 48.0f * zIndex);
        Bitmap bitmapOriginal = BitmapFactory.decodeResource(getResources(), resId);
        Bitmap bitmap = Bitmap.createScaledBitmap(bitmapOriginal, minSize, minSize, false);

        com.google.android.gms.maps.model.Marker ret;

        // timeStamp 0 marks the draft from onMapLongClick, which is handled in the else branch and
        // kept out of wayPointMarkers.
        if (point.timeStamp != 0) {
            long thirtyMinutes = TimeUnit.MINUTES.toMillis(30);

            String title = "upcmngpkpmkr";
            float alpha = 0.6f;

            // causeExtra holds the pickup time
            long causeExtra = Long.parseLong(point.causeExtra);

            // The age is measured against the clock at drawing time; Long.parseLong above needs a
            // numeric causeExtra and throws NumberFormatException otherwise.
            if (causeExtra < (System.currentTimeMillis() - thirtyMinutes)) {
                title = "obsltpkmkr";

            } else if (causeExtra >= System.currentTimeMillis()) {
                // upcoming pickups are drawn opaque
                alpha = 1.0f;
            }

            // The snippet holds timeStamp as text; onMarkerClick and the tick receiver parse it
            // back to find the row.
            ret = googleMap.addMarker(new MarkerOptions()
                    .position(latlng)
                    .title(title)
                    .snippet(String.valueOf(point.timeStamp))
                    .anchor(0.33f, 1.0f)
                    .alpha(alpha)
                    .zIndex(zIndex)
                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap)));

            // Only stored markers are listed, so clearWayPointMarkers and the tick receiver never
            // touch the draft or the SMS pin.
            wayPointMarkers.add(ret);

        } else {
            // for the transient way points whose time stamp are always 0
            ret = googleMap.addMarker(new MarkerOptions()
                    .position(latlng)
                    .title("TRNSNTPKPMKREKPTER")
                    .snippet(String.valueOf(point.timeStamp))
                    .anchor(0.33f, 1.0f)
                    .zIndex(zIndex)
                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap)));

            // A later draft overwrites this reference. onCancel, a change in the way point count
            // in onLoadFinished, and nothing else call remove() on it.
            transientMarker = ret;
        }

        bitmapOriginal.recycle();
        bitmap.recycle();

        return ret;
    }

    /**
     * Reads the provider's cached fix into lastLocation without moving the camera; setupMapCamera
     * uses it later. It does nothing when neither location permission is held or the client was
     * never built, and a null result simply sets lastLocation to null.
     */
    @SuppressLint("MissingPermission")
    private void requestLastLocation() {
        if (getContext() == null) return;
        if (getActivity() == null) return;

        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (fusedLocationClient == null) {
            return;
        }

        com.google.android.gms.tasks.Task<Location> task = this.fusedLocationClient.getLastLocation();
        // Listeners registered with an activity are removed when that activity stops, so a result
        // arriving after onStop is not delivered.
        task.addOnSuccessListener(getActivity(), this::setLastLocation)
                .addOnFailureListener(getActivity(), PickupMapFragment::ignoreLocationFailure);
    }

    private void setLastLocation(Location location) {
        this.lastLocation = location;
    }

    /**
     * A failed lookup leaves lastLocation unchanged.
     */
    private static void ignoreLocationFailure(Exception e) {
    }

    /**
     * Each fix recentres the camera, saves the location and then stops updates, so a started
     * request yields a single fix. requestLocationSettings starts it again on each onStart while
     * permissions are held.
     */
    private void updateLocation(Location location) {
        if (getActivity() == null) return;
        if (location == null) return;
        if (googleMap == null) {
            return;
        }

        lastLocation = location;

        LatLng currentLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(currentLocation));
        PrefsHelper.saveLastLocation(C0(), currentLocation);

        // It is necessary to turn off updates of the location now that we no longer need the location.
        stopLocationUpdates();

        // trackerItem is null only if onCreate returned early; in that case the camera simply
        // zooms to 17 on the fix.
        if (trackerItem != null) {
            if (!TextUtils.isEmpty(trackerItem.trackerUsername)) {
                if (wayPoints.size() > 0) {
                    clearWayPointMarkers();
                }

                if (pickupWayPoint != null) {
                    float zIndex = 1.0f;
                    addWayPointMarker(pickupWayPoint, zIndex, R.drawable.wpmrklddps);
                }
            }

            // Same choice as in setupMapCamera: zoom 17 on the fix when nothing is drawn,
            // otherwise fit the markers, the draft and the fix together.
            if (wayPointMarkers.size() <= 0 && pickupWayPoint == null) {
                // center the current location
                moveCameraTo(currentLocation);

            } else {
                // center the way points
                zoomToFitBounds(currentLocation);
            }

        } else {
            moveCameraTo(currentLocation);
        }
    }

    /**
     * Returns true only when Google Play services are available (result 0). A resolvable problem
     * shows the services dialog, whose result returns to onActivityResult with this requestCode. An unresolvable
     * one shows an alert and finishes C0().
     */
    private boolean checkPlayServices(int requestCode) {
        if (J0() == null || C0() == null) return false;

        int resultCode;

        com.google.android.gms.common.GoogleApiAvailability gam = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        // The return value is a ConnectionResult code, and only 0 counts as available below.
        resultCode = gam.isGooglePlayServicesAvailable(getContext());

        // 0: Google Play services available
        if (resultCode != 0) {
            if (gam.isUserResolvableError(resultCode)) {
                // The user can resolve the problem in the dialog of Google Play services.
                Dialog dialog = gam.getErrorDialog(getActivity(), resultCode, requestCode);

                if (dialog != null) {
                    dialog.show();
                }

            } else {
                AppUtils.showOkDialog(getContext(), getString(R.string.Alert),
                        getString(R.string.Google_Play_Services_must_be_installedD));
                getActivity().finish();
            }

            return false;
        }

        return true;
    }

    /**
     * Returns true only when both FINE and COARSE are granted. Otherwise it asks
     * locationPermissionLauncher for the missing ones, unless a request is pending, and returns
     * false. Example: FINE denied with COARSE granted returns false and requests FINE alone.
     */
    private boolean checkLocationPermission() {
        if (J0() == null) return false;

        int resultCode;
        boolean requestResult = true;

        List<String> requestPerms = new ArrayList<>();

        resultCode = androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (resultCode != PackageManager.PERMISSION_GRANTED) {
            // Not granted
            requestPerms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        resultCode = androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (resultCode != PackageManager.PERMISSION_GRANTED) {
            // Not granted
            requestPerms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (requestPerms.size() > 0) {
            String[] perms = requestPerms.toArray(new String[0]);

            // A second launch is skipped until the first request's callback clears the flag; the
            // method still returns false.
            if (!isPermissionRequestPending) {
                isPermissionRequestPending = true;
                locationPermissionLauncher.launch(perms);
            }
            requestResult = false;
        }

        return requestResult;
    }

    // requestCode 16: my location button, 17: map setup
    private boolean requestLocationPermissionForCode(int requestCode) {
        // Same permission test as checkLocationPermission, but the result goes to
        // silentPermissionLauncher for code 16 and to mapPermissionLauncher for code 17; any other
        // code returns false without checking anything.
        if (J0() == null) return false;

        int resultCode;
        boolean requestResult = true;

        if (requestCode != 16 &&
            requestCode != 17) {
            return false;
        }

        List<String> requestPerms = new ArrayList<>();

        resultCode = androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (resultCode != PackageManager.PERMISSION_GRANTED) {
            // Not granted
            requestPerms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        resultCode = androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (resultCode != PackageManager.PERMISSION_GRANTED) {
            // Not granted
            requestPerms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (requestPerms.size() > 0) {
            String[] perms = requestPerms.toArray(new String[0]);

            // Unlike checkLocationPermission, a pending request makes this return at once, before
            // the flag would be set again.
            if (isPermissionRequestPending) {
                return false;
            }
            isPermissionRequestPending = true;
            if (requestCode == 16) {

                silentPermissionLauncher.launch(perms);

            } else if (requestCode == 17) {

                mapPermissionLauncher.launch(perms);
            }

            requestResult = false;
        }

        return requestResult;
    }

    /**
     * Called from onStart while both permissions are held, after a grant in
     * locationPermissionLauncher and after requestCode 6 succeeds. A null locationRequest means
     * Play services were missing in onCreate, and nothing is checked then.
     */
    private void requestLocationSettings() {
        if (getContext() != null && getActivity() != null) {
            if (locationRequest == null) {
                return;
            }

            // setAlwaysShow(true) marks location as required by this screen in the settings
            // request.
            LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest)
                    .setAlwaysShow(true)
                    .build();

            com.google.android.gms.tasks.Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(getContext()).checkLocationSettings(request);

            // On success, location updates start. On failure, the resolution result comes back to
            // onActivityResult with requestCode 3.
            task.addOnSuccessListener(getActivity(), (LocationSettingsResponse r) -> this.onLocationSettingsSuccess(r))
                    .addOnFailureListener(getActivity(), e -> this.onLocationSettingsFailure(e));
        }
    }

    /**
     * Updates started here feed locationCallback, and updateLocation removes them again after its
     * first fix.
     */
    private void onLocationSettingsSuccess(LocationSettingsResponse response) {
        // All location settings are satisfied. The client can initialize location requests here.
        response.getLocationSettingsStates();

        // Request location updates
        startLocationUpdates();
    }

    /**
     * Any failure not resolvable through a dialog, including a SendIntentException while starting
     * one, shows an alert and finishes the activity.
     */
    private void onLocationSettingsFailure(Exception e) {
        // Location settings are not satisfied, but this can be fixed by showing the user a dialog.
        boolean settingsUse = false;

        if (e instanceof com.google.android.gms.common.api.ResolvableApiException) {
            com.google.android.gms.common.api.ResolvableApiException rae = (com.google.android.gms.common.api.ResolvableApiException) e;
            try {
                // Show the dialog and check the result in onActivityResult().
                rae.startResolutionForResult(getActivity(), 3);
                settingsUse = true;

            } catch (IntentSender.SendIntentException sendEx) {
                sendEx.printStackTrace();
            }
        }

        if (!settingsUse) {
            AppUtils.showOkDialog(getContext(),
                    getString(R.string.Alert),
                    getString(R.string.Google_Api_Client_must_be_connectedD));
            getActivity().finish();
        }
    }

    /**
     * Success handler for the my-location button. A null cached fix sets the flag to false;
     * otherwise the camera animates to the fix at zoom 17 through moveCameraTo.
     */
    private void onCurrentLocationForCenter(AtomicBoolean result, Location location) {
        lastLocation = location;

        if (lastLocation == null) {
            result.set(false);

        } else {
            moveCameraTo(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        }
    }

    /**
     * Adds a RotateFreeAlertDialogFragment under the given tag. purpose comes back as which in
     * onPositive, onNegative and onNeutral, which tell the dialogs apart by that value.
     */
    private androidx.fragment.app.DialogFragment showPermissionDialog(String tag, int purpose, int titleId, int rationaleId, int positive_buttonId, int negative_buttonId) {
        RotateFreeAlertDialogFragment newFragment = RotateFreeAlertDialogFragment.newResourceInstance(purpose,
                titleId, rationaleId,
                positive_buttonId, negative_buttonId);

        FragmentTransaction trn = getActivity().getSupportFragmentManager().beginTransaction();
        trn.add(newFragment, tag);
        // commitAllowingStateLoss does not throw when the activity state is already saved; the
        // dialog may then be lost if the activity is recreated.
        trn.commitAllowingStateLoss();

        return newFragment;
    }

    /**
     * Animates the camera to fit wayPointMarkers, the draft and latLng. With neither markers nor
     * draft it fits latLng alone, or zooms to 15 when latLng is null. The bounds are fitted into
     * the full display size in pixels, not the map view's size.
     */
    private void zoomToFitBounds(LatLng latLng) {
        if (getContext() == null) return;
        if (googleMap == null) return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        int i, ssz = wayPointMarkers.size();
        if (ssz < 1 && pickupWayPoint == null) {

            if (latLng != null) {
                builder.include(latLng);

                int padding = 0;

                // Padding is 50 dp in portrait, 40 dp in landscape and 0 in any other orientation.
                switch (getResources().getConfiguration().orientation) {

                    case Configuration.ORIENTATION_PORTRAIT:

                        padding = AppUtils.dpToPx(J0(), 50.0f);
                        break;

                    case Configuration.ORIENTATION_LANDSCAPE:

                        padding = AppUtils.dpToPx(J0(), 40.0f);
                        break;

                    default:
                        break;
                }

                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                int screenHeight = getResources().getDisplayMetrics().heightPixels;

                // newLatLngBounds with an explicit width and height can be applied even before the
                // map view has been laid out.
                com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(builder.build(), screenWidth, screenHeight, padding);
                googleMap.animateCamera(cu);

            } else {
                // zoom to the zoom level
                float zoom = 15.0f;
                // Only the zoom changes; the centre stays where it is.
                googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(zoom));
            }

        } else {

            // The draft is not in wayPointMarkers, so its position is added to the bounds
            // separately.
            if (pickupWayPoint != null) {
                builder.include(new LatLng(pickupWayPoint.lati, pickupWayPoint.longi));
            }

            for (i = 0; i < wayPointMarkers.size(); i++) {
                com.google.android.gms.maps.model.Marker mkr = wayPointMarkers.get(i);
                builder.include(mkr.getPosition());
            }

            if (latLng != null) {
                builder.include(latLng);
            }

            int padding = 0;

            switch (getResources().getConfiguration().orientation) {

                case Configuration.ORIENTATION_PORTRAIT:

                    padding = AppUtils.dpToPx(J0(), 50.0f);
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:

                    padding = AppUtils.dpToPx(J0(), 40.0f);
                    break;

                default:
                    break;
            }

            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;

            com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(builder.build(), screenWidth, screenHeight, padding);
            googleMap.animateCamera(cu);
        }
    }

    /**
     * Animates to the point at zoom 17, closer than the 15 used when there is no point at all.
     */
    private void moveCameraTo(LatLng latlng) {
        if (googleMap == null) {
            return;
        }

        float zoom = 17.0f;
        com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latlng, zoom);
        googleMap.animateCamera(cu);
    }

    /**
     * Without saved state the range is ongoing from the start of today. With saved state it
     * rebuilds pickupTimeMillis as local midnight of the saved day and sets the end from
     * isOngoing, for example pickupTimeMillis + 86,400,000 when isOngoing is false. The label is
     * written without the 3 s timer.
     */
    private void initDateFromState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {

            Calendar c = Calendar.getInstance();
            pickupYear = c.get(Calendar.YEAR);
            pickupMonth = c.get(Calendar.MONTH);
            pickupDay = c.get(Calendar.DAY_OF_MONTH);
            pickupTimeMillis = AppUtils.startOfToday();
            isOngoing = true;
            pickupEndMillis = 0;

            showStatusText(AppUtils.formatDateLong(J0(), (pickupTimeMillis + TimeUnit.MINUTES.toMillis(5))) + " ~");

        } else {

            pickupYear = savedInstanceState.getInt("VW_DTYRNOIRNEWYP");
            pickupMonth = savedInstanceState.getInt("VW_DTMNTHNOIHNEW");
            pickupDay = savedInstanceState.getInt("VW_DTDYNOIYNEW");
            isOngoing = savedInstanceState.getBoolean("VW_ONGNG_FTROERNEGWYP");

            // Calendar.getInstance starts at the current time, so every field below the day is
            // cleared to reach midnight.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, pickupYear);
            c.set(Calendar.MONTH, pickupMonth);
            c.set(Calendar.DAY_OF_MONTH, pickupDay);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            pickupTimeMillis = c.getTimeInMillis();

            if (isOngoing) {
                pickupEndMillis = 0;

                showStatusText(AppUtils.formatDateLong(J0(), (pickupTimeMillis + TimeUnit.MINUTES.toMillis(5))) + " ~");


            } else {
                pickupEndMillis = pickupTimeMillis + TimeUnit.HOURS.toMillis(24);

                showStatusText(AppUtils.formatDateLong(J0(), (pickupTimeMillis + TimeUnit.MINUTES.toMillis(5))));

            }
        }
    }

    /**
     * Shown when the resolution dialog for requestCode 3 comes back cancelled; it offers the
     * system location source settings.
     */
    private void showLocationSettingsDialog() {
        if (getContext() == null) return;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        // setCancelable(false) means back and outside taps do not close it; only its two buttons
        // do.
        builder.setTitle(R.string.Location_Settings)
                .setMessage(R.string.SENTENCE_Location_has_not_been_set_to_active_in_your_deviceD)
                .setCancelable(false)
                .setPositiveButton(R.string.Button_OPEN_SETTINGS, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getContext() == null) return;

                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                        try {
                            startActivity(intent);

                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                            CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                        }
                    }
                })
                .setNegativeButton(R.string.Button_CANCEL, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Cancels a pending updateStatusRunnable, so an earlier timed message cannot overwrite this
     * text 3 s later.
     */
    private void showStatusText(String dateString) {
        statusMessage.setVisibility(View.VISIBLE);
        statusMessage.removeCallbacks(updateStatusRunnable);
        statusMessage.setText(dateString);
    }

    /**
     * Shows a temporary text; after 3000 ms updateStatusRunnable puts the range label back. A call
     * within those 3 s restarts the wait.
     */
    private void showStatusTextTimed(String dateString) {
        statusMessage.setVisibility(View.VISIBLE);
        statusMessage.removeCallbacks(updateStatusRunnable);
        statusMessage.setText(dateString);

        statusMessage.postDelayed(updateStatusRunnable, 3000);
    }

    /**
     * Either location permission is enough here; updates are delivered to locationCallback on the
     * main looper.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if (getContext() == null) return;

        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        if (fusedLocationClient == null) {
            return;
        }

        if (locationRequest == null) {
            return;
        }

        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    /**
     * Called from updateLocation after the first fix and from onStop.
     */
    private void stopLocationUpdates() {
        if (getContext() == null) return;
        if (fusedLocationClient == null) {
            return;
        }

        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * One shared callback instance, so removeLocationUpdates in stopLocationUpdates refers to the
     * same registration that startLocationUpdates made.
     */
    com.google.android.gms.location.LocationCallback locationCallback = new com.google.android.gms.location.LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location lastLocation = locationResult.getLastLocation();

            if (lastLocation != null) {
                updateLocation(lastLocation);
            }
        }
    };

    /**
     * Hides the panel and both text views and resets the height after an expand, but leaves the
     * expand and collapse buttons as they are.
     */
    public void hideStreetView() {
        streetViewPanel.setVisibility(View.GONE);
        noStreetViewAlert.setVisibility(View.GONE);
        streetViewBearing.setVisibility(View.GONE);

        streetViewPanel.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Reuses the no-street-view text view to show Loading in the open panel.
     */
    private void showLoadingStatus() {
        noStreetViewAlert.setText(R.string.LoadingD);
        noStreetViewAlert.setVisibility(View.VISIBLE);
    }


    /****************************************************************/
    /* Initialization
    /****************************************************************/
    public static PickupMapFragment newInstance() {
        PickupMapFragment fragment = new PickupMapFragment();
        return fragment;
    }

    /**
     * Registers this fragment through C0().getLifecycle(); onCreate(owner) below removes the registration again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() != null) {
            getActivity().getLifecycle().addObserver(this);
        }
    }

    /**
     * Runs when the activity reaches CREATED. It throws RuntimeException when the host is not a
     * PickupActivity and then stops observing, so only that first event is checked.
     */
    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);

        if (J0() == null || C0() == null) return;

        if (!(J0() instanceof PickupActivity)) {
            throw new RuntimeException("context must be an instance of PickupActivity");
        }

        getActivity().getLifecycle().removeObserver(this);
    }

    /**
     * Creates trackerItem and both way point lists first, because later callbacks use them without
     * null checks. The location client and request are only built when Google Play services are
     * available; otherwise onActivityResult builds them after requestCode 6 returns RESULT_OK.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getContext() == null) return;

        // A retained instance keeps its fields across configuration changes, and onCreate and
        // onDestroy are not called again for those.
        setRetainInstance(true);

        trackerItem = new TrackerItem();

        wayPoints = new ArrayList<>();
        wayPointMarkers = new ArrayList<>();

        setHasOptionsMenu(true);      // This fragment has options menu items to contribute.

        pickupMarker = null;
        pickupLatLng = null;
        pulseAnimator = null;

        // Location services need Google Play services.
        if (checkPlayServices(6)) {

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());

            // Set up the location request
            locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(30000)
                    .setFastestInterval(10000);
        }

        // Paired with unregister(this) in onDestroy. The @Subscribe methods below receive events only between the two
        // calls.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    /**
     * Replaces the menu items with those of this fragment.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();
        inflater.inflate(R.menu.menu_pickup_map_fragment, menu);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the delete item is handled here. It opens the delete range dialog, created with
        // argument 3, unless one with that tag already exists, and its choice arrives in
        // onDeleteRangeSelected.
        if (getActivity() == null) return super.onOptionsItemSelected(item);

        if (item.getItemId() != R.id.ACTION_DELETE_PICKUP) {
            return super.onOptionsItemSelected(item);
        }

        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.findFragmentByTag("DLTDTTMSTPDLGA") == null) {
            deleteRangeDialog = DateTimeRangeSelectionDialogFragment.newInstance(3);
            deleteRangeDialog.show(fm, "DLTDTTMSTPDLGA");
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view built by super is not used; the layout returned below holds the actual map as
        // the child fragment PICKUP_FRAG_MAP.
        super.onCreateView(inflater, container, savedInstanceState);

        // When both permissions are already held, the cached fix is fetched early for
        // setupMapCamera; otherwise this call starts the permission request.
        if (checkLocationPermission()) {
            requestLastLocation();
        }

        View view = inflater.inflate(R.layout.fragment_pickup_map, container, false);

        return view;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() == null) return;

        // Binds the overlay views, asks the child map for onMapReady, resets the per-view flags
        // and starts the tracker load. After a state restore it also brings back the draft, the
        // SMS pin position and the open dialogs.
        statusMessage = view.findViewById(R.id.TV_FRAG_STATUS_MESSAGE);

        mapTypeButton = view.findViewById(R.id.FRAG_BUTTON_MAP_TYPE);
        // Touch listeners give the pressed tint on ACTION_DOWN; onTouch does the button's action
        // on ACTION_UP.
        mapTypeButton.setOnTouchListener(this);
        dateButton = view.findViewById(R.id.FRAG_BUTTON_DATE);
        dateButton.setOnTouchListener(this);
        messageButton = view.findViewById(R.id.FRAG_BUTTON_MESSAGE);
        messageButton.setOnTouchListener(this);
        callButton = view.findViewById(R.id.FRAG_BUTTON_CALL);
        callButton.setOnTouchListener(this);

        mapScaleView = (MapScaleView) view.findViewById(R.id.MSB_RULER);

        streetViewButton = (ImageButton) view.findViewById(R.id.IB_STREET_VIEW);
        streetViewButton.setOnClickListener(this);
        directionsButton = (ImageButton) view.findViewById(R.id.IB_DIRECTIONS);
        directionsButton.setOnClickListener(this);
        ImageButton exitButton = (ImageButton) view.findViewById(R.id.IB_STREET_VIEW_EXIT);
        exitButton.setOnClickListener(this);

        streetViewExpandButton = (ImageButton) view.findViewById(R.id.IB_STREET_VIEW_EXPAND);
        streetViewExpandButton.setOnClickListener(this);
        streetViewCollapseButton = (ImageButton) view.findViewById(R.id.IB_STREET_VIEW_COLLAPSE);
        streetViewCollapseButton.setOnClickListener(this);

        streetViewExpandButton.setVisibility(View.VISIBLE);
        streetViewCollapseButton.setVisibility(View.GONE);

        streetViewPanel = view.findViewById(R.id.RL_STREET_VIEW_PANORAMA_AREA);

        switch (getResources().getConfiguration().orientation) {

            case Configuration.ORIENTATION_PORTRAIT:

                streetViewPanel.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
            default:

                // Example: a landscape screen 800 dp wide gives a panel of 400 dp, converted to
                // pixels.
                streetViewPanel.getLayoutParams().width = AppUtils.dpToPx(J0(), AppUtils.getScreenWidthDp(J0()) / 2);
                break;
        }

        noStreetViewAlert = (TextView) view.findViewById(R.id.TV_NO_STREET_VIEW_ALERT);
        streetViewBearing = (TextView) view.findViewById(R.id.TV_STREET_VIEW_BEARING);

        // The map lives in this child fragment, not in this SupportMapFragment's own view, so
        // onMapReady is driven by the child.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.PICKUP_FRAG_MAP);
        supportMapFragment.getMapAsync(this);

        trackerLoaded = false;
        mapInitialized = false;
        initialLocationCentered = false;
        wayPointsLoaded = false;
        wayPointCount = 0;

        // Must come after statusMessage is bound, since it writes the status label.
        initDateFromState(savedInstanceState);

        C0().setTitle(C0().getString(R.string.Set_Pickup_Location_N_Time));
        progressBar = (ProgressBar) C0().findViewById(R.id.PB_CIRCLE);

        // The tracker is loaded first; its way points are loaded after it has finished.
        if (savedInstanceState == null) {

            androidx.loader.app.LoaderManager.getInstance(this).initLoader(
                    100, null, this);
            loaderStage = 1;

        } else {

            // The draft and the SMS pin location are restored here; onSaveInstanceState writes them.
            Bundle bundle = savedInstanceState.getBundle("BDNSTNCESTEEYP");
            if (bundle != null) {
                pickupWayPoint = bundle.getParcelable("TRNSNTPKPWPPTYP");
            }

            pickupLatLng = savedInstanceState.getParcelable("LCSMLTLNTSNYP");

            // restartLoader drops any earlier result, so the tracker row is queried again instead
            // of being redelivered.
            androidx.loader.app.LoaderManager.getInstance(this).restartLoader(
                    100, null, this);
            loaderStage = 2;

            // The fields are pointed at dialogs the fragment manager restored, so later code uses
            // the live instances.
            FragmentManager fm = getActivity().getSupportFragmentManager();

            Fragment f1 = fm.findFragmentByTag("PCKPDTTMSTPDLGA");
            if (f1 != null) {
                pickupDateTimeDialog = (PickupDateTimeSetupDialogFragment) f1;
            }

            Fragment f2 = fm.findFragmentByTag("DLTDTTMSTPDLGA");
            if (f2 != null) {
                deleteRangeDialog = (DateTimeRangeSelectionDialogFragment) f2;
            }

            Fragment f3 = fm.findFragmentByTag("LOCPRMSSNDLGTMNGA");
            if (f3 != null) {
                locationPermissionDialog = (androidx.fragment.app.DialogFragment) f3;
            }

            Fragment f4 = fm.findFragmentByTag("LCSMSNDLGTMNGAT");
            if (f4 != null) {
                smsPermissionDialog = (androidx.fragment.app.DialogFragment) f4;
            }

            Fragment f5 = fm.findFragmentByTag("VWDTPCKRDLGTMNGA");
            if (f5 != null) {
                datePickerDialog = (DatePickerDialogFragment) f5;
            }
        }
    }


    /**
     * Returns true only when the panel was visible and is now hidden.
     */
    public boolean hideStreetViewIfShown() {
        if (C0() == null) return false;

        if (streetViewPanel.getVisibility() == View.VISIBLE) {
            hideStreetView();
            return true;
        }

        return false;
    }


    @SuppressLint("MissingPermission")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles resolution results: 3 for the location settings dialog and 6 for the Play
        // services dialog. Other codes are ignored, and for 3 only a cancel leads to any action
        // here.
        super.onActivityResult(requestCode, resultCode, data);
        if (J0() == null || C0() == null) return;

        if (requestCode == 3) {
            // Google location settings

            switch (resultCode) {

                case android.app.Activity.RESULT_OK: {
                    break;
                }

                case android.app.Activity.RESULT_CANCELED: {
                    // The user pressed cancel in the Google location settings dialog, and that's where the settings can't be resolved.
                    showLocationSettingsDialog();
                    break;
                }

                default:
                    break;
            }

        } else if (requestCode == 6) {
            // Google Play services

            switch (resultCode) {

                // Google Play services became available after the dialog from checkPlayServices.
                // The client and request skipped in onCreate are built here, and the same steps as after
                // a granted permission follow.
                case android.app.Activity.RESULT_OK:
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());

                    // Set up the location request
                    locationRequest = LocationRequest.create()
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setInterval(30000)
                            .setFastestInterval(10000);

                    // The my-location layer is turned on only when the map exists and at least one
                    // location permission is held.
                    if (googleMap != null &&
                            (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                             androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                        googleMap.setMyLocationEnabled(true);
                        googleMap.setOnMyLocationButtonClickListener(this);
                    }

                    requestLastLocation();
                    requestLocationSettings();
                    break;

                case android.app.Activity.RESULT_CANCELED:
                    // Declining the Play services dialog ends the screen after the alert.
                    AppUtils.showOkDialog(J0(), k1(R.string.Alert), k1(R.string.Google_Play_Services_must_be_installedD));
                    getActivity().finish();
                    break;
            }
        }
    }

    /**
     * Receives the result of checkLocationPermission's request. A grant of FINE or COARSE enables
     * the my-location layer, fetches the cached fix and checks the location settings. A refusal
     * shows the app settings dialog with purpose 2, whose negative or neutral answer finishes the
     * activity.
     */
    private final androidx.activity.result.ActivityResultLauncher<String[]> locationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    new androidx.activity.result.ActivityResultCallback<Map<String, Boolean>>() {

                        @Override
                        public void onActivityResult(Map<String, Boolean> items) {

                            isPermissionRequestPending = false;
                            String fineLocationKey = Manifest.permission.ACCESS_FINE_LOCATION;
                            String coarseLocationKey = Manifest.permission.ACCESS_COARSE_LOCATION;

                            // Stays null when the result holds no location permission
                            Boolean locationGranted = null;
                            // The denied permission whose rationale is checked
                            String failurePermission = "";

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                // getOrDefault turns a missing key into false, so neither value is
                                // null on this path and a result holding no grant, even an empty
                                // one, counts as a refusal.
                                Boolean isFineLocationGranted = items.getOrDefault(fineLocationKey, false);
                                Boolean isCoarseLocationGranted = items.getOrDefault(coarseLocationKey, false);

                                // Either FINE or COARSE is enough.
                                if ( (isFineLocationGranted != null && isFineLocationGranted) ||
                                     (isCoarseLocationGranted != null && isCoarseLocationGranted) ) {

                                    locationGranted = true;

                                } else if ( (isFineLocationGranted != null) || (isCoarseLocationGranted != null)) {

                                    locationGranted = false;

                                    if (items.containsKey(fineLocationKey)) {
                                        failurePermission = fineLocationKey;

                                    } else if (items.containsKey(coarseLocationKey)) {
                                        failurePermission = coarseLocationKey;
                                    }
                                }
                            }
                            else {

                                // Map.getOrDefault is missing before API 24, so the entries are
                                // scanned. The first granted location entry wins; otherwise the
                                // last refused one becomes failurePermission.
                                for (Map.Entry<String, Boolean> entry : items.entrySet()) {
                                    String permission = entry.getKey();
                                    Boolean granted = entry.getValue();

                                    if (permission.equals(fineLocationKey) ||
                                            permission.equals(coarseLocationKey)) {

                                        if (granted) {
                                            locationGranted = true;
                                            break;
                                        }

                                        locationGranted = false;
                                        failurePermission = permission;
                                    }
                                }
                            }

                            // Both shouldShowRequestPermissionRationale branches below show the same settings dialog with purpose 2.
                            if (locationGranted != null) {
                                // locationGranted stays null only on the scan path when the result
                                // holds neither location key; then nothing is done.
                                if (locationGranted) {
                                    // setMyLocationEnabled throws SecurityException without a
                                    // permission; the catch keeps that from ending the callback
                                    // with a crash.
                                    try {
                                        if (googleMap != null) {
                                            googleMap.setMyLocationEnabled(true);
                                            googleMap.setOnMyLocationButtonClickListener(PickupMapFragment.this);
                                        }

                                        requestLastLocation();
                                        requestLocationSettings();

                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    }

                                } else if (shouldShowRequestPermissionRationale(failurePermission)) {
                                    // Offer to open the app settings
                                    locationPermissionDialog = showPermissionDialog("LOCPRMSSNDLGTMNGA",
                                            2,
                                            R.string.Permission,
                                            R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission,
                                            R.string.Button_OPEN_SETTINGS,
                                            R.string.Button_CANCEL);

                                } else {
                                    // Offer to open the app settings
                                    locationPermissionDialog = showPermissionDialog("LOCPRMSSNDLGTMNGA",
                                            2,
                                            R.string.Permission,
                                            R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission,
                                            R.string.Button_OPEN_SETTINGS,
                                            R.string.Button_CANCEL);
                                }
                            }

                            for (Map.Entry<String, Boolean> entry : items.entrySet()) {
                                String permission = entry.getKey();
                                boolean granted = entry.getValue();
                            }
                        }
                    }
            );

    /**
     * Receives the result of the request made by the my-location button (code 16). A grant runs
     * onMyLocationButtonClick again; a refusal shows the same app settings dialog as the other
     * launchers.
     */
    private final androidx.activity.result.ActivityResultLauncher<String[]> silentPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    new androidx.activity.result.ActivityResultCallback<Map<String, Boolean>>() {

                        @Override
                        public void onActivityResult(Map<String, Boolean> items) {

                            isPermissionRequestPending = false;
                            String fineLocationKey = Manifest.permission.ACCESS_FINE_LOCATION;
                            String coarseLocationKey = Manifest.permission.ACCESS_COARSE_LOCATION;

                            // Stays null when the result holds no location permission
                            Boolean locationGranted = null;
                            // The denied permission whose rationale is checked
                            String failurePermission = "";

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                Boolean isFineLocationGranted = items.getOrDefault(fineLocationKey, false);
                                Boolean isCoarseLocationGranted = items.getOrDefault(coarseLocationKey, false);

                                // Either FINE or COARSE is enough.
                                if ( (isFineLocationGranted != null && isFineLocationGranted) ||
                                        (isCoarseLocationGranted != null && isCoarseLocationGranted) ) {

                                    locationGranted = true;

                                } else if ( (isFineLocationGranted != null) || (isCoarseLocationGranted != null)) {

                                    locationGranted = false;

                                    if (items.containsKey(fineLocationKey)) {
                                        failurePermission = fineLocationKey;

                                    } else if (items.containsKey(coarseLocationKey)) {
                                        failurePermission = coarseLocationKey;
                                    }
                                }
                            }
                            else {
                                for (Map.Entry<String, Boolean> entry : items.entrySet()) {
                                    String permission = entry.getKey();
                                    Boolean granted = entry.getValue();

                                    if (permission.equals(fineLocationKey) ||
                                            permission.equals(coarseLocationKey)) {

                                        if (granted) {
                                            locationGranted = true;
                                            break;
                                        }

                                        locationGranted = false;
                                        failurePermission = permission;
                                    }
                                }
                            }

                            if (locationGranted != null) {
                                if (locationGranted) {

                                    // The button handler runs again with the new permission state
                                    // and may now centre the camera.
                                    onMyLocationButtonClick();

                                } else if (shouldShowRequestPermissionRationale(failurePermission)) {
                                    // Offer to open the app settings
                                    locationPermissionDialog = showPermissionDialog("LOCPRMSSNDLGTMNGA",
                                            2,
                                            R.string.Permission,
                                            R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission,
                                            R.string.Button_OPEN_SETTINGS,
                                            R.string.Button_CANCEL);
                                } else {
                                    // Offer to open the app settings
                                    locationPermissionDialog = showPermissionDialog("LOCPRMSSNDLGTMNGA",
                                            2,
                                            R.string.Permission,
                                            R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission,
                                            R.string.Button_OPEN_SETTINGS,
                                            R.string.Button_CANCEL);
                                }
                            }
                        }
                    }
            );

    /**
     * Receives the result of the request made from onMapReady (code 17). A grant only turns on the
     * my-location layer and its button listener; no fix is fetched here.
     */
    private final androidx.activity.result.ActivityResultLauncher<String[]> mapPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    new androidx.activity.result.ActivityResultCallback<Map<String, Boolean>>() {

                        @Override
                        public void onActivityResult(Map<String, Boolean> items) {

                            isPermissionRequestPending = false;
                            String fineLocationKey = Manifest.permission.ACCESS_FINE_LOCATION;
                            String coarseLocationKey = Manifest.permission.ACCESS_COARSE_LOCATION;

                            // Stays null when the result holds no location permission
                            Boolean locationGranted = null;
                            // The denied permission whose rationale is checked
                            String failurePermission = "";

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                Boolean isFineLocationGranted = items.getOrDefault(fineLocationKey, false);
                                Boolean isCoarseLocationGranted = items.getOrDefault(coarseLocationKey, false);

                                // Either FINE or COARSE is enough.
                                if ( (isFineLocationGranted != null && isFineLocationGranted) ||
                                        (isCoarseLocationGranted != null && isCoarseLocationGranted) ) {

                                    locationGranted = true;

                                } else if ( (isFineLocationGranted != null) || (isCoarseLocationGranted != null)) {

                                    locationGranted = false;

                                    if (items.containsKey(fineLocationKey)) {
                                        failurePermission = fineLocationKey;

                                    } else if (items.containsKey(coarseLocationKey)) {
                                        failurePermission = coarseLocationKey;
                                    }
                                }
                            }
                            else {
                                for (Map.Entry<String, Boolean> entry : items.entrySet()) {
                                    String permission = entry.getKey();
                                    Boolean granted = entry.getValue();

                                    if (permission.equals(fineLocationKey) ||
                                            permission.equals(coarseLocationKey)) {

                                        if (granted) {
                                            locationGranted = true;
                                            break;
                                        }

                                        locationGranted = false;
                                        failurePermission = permission;
                                    }
                                }
                            }

                            if (locationGranted != null) {
                                if (locationGranted) {

                                    try {
                                        if (googleMap != null ) {
                                            googleMap.setMyLocationEnabled(true);
                                            googleMap.setOnMyLocationButtonClickListener(PickupMapFragment.this);
                                        }

                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    }

                                } else if (shouldShowRequestPermissionRationale(failurePermission)) {
                                    // Offer to open the app settings
                                    locationPermissionDialog = showPermissionDialog("LOCPRMSSNDLGTMNGA",
                                            2,
                                            R.string.Permission,
                                            R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission,
                                            R.string.Button_OPEN_SETTINGS,
                                            R.string.Button_CANCEL);
                                } else {
                                    // Offer to open the app settings
                                    locationPermissionDialog = showPermissionDialog("LOCPRMSSNDLGTMNGA",
                                            2,
                                            R.string.Permission,
                                            R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission,
                                            R.string.Button_OPEN_SETTINGS,
                                            R.string.Button_CANCEL);
                                }
                            }
                        }
                    }
            );

    /**
     * Loader 100 reads tracker rows whose username equals MyApplication.getUsername(), lowest _id
     * first. Loader 101 reads sent way points with cause 4 and cause_ext inside the current range,
     * latest pickup first, limited to the tracker's objectId once the tracker has loaded. Any
     * other id gets null.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        MyApplication ctx = (MyApplication) J0().getApplicationContext();

        if (id == 100) {
            // Take the tracker
            String username = ctx.getUsername();

            String trackerSearchCriteria = "username=?";
            // String.valueOf turns a null username into the text "null" instead of passing null as
            // a selection argument.
            String[] trackerSearchArgs = new String[]{String.valueOf(username)};

            String trackerSortOrder = "_id ASC";

            return new androidx.loader.content.CursorLoader(
                    getActivity(),
                    TrackerContentUri.contentUri,
                    DatabaseColumns.trackerColumns,
                    trackerSearchCriteria,
                    trackerSearchArgs,
                    trackerSortOrder);

        } else if (id == 101) {

            // Example: an ongoing range from today gives only cause_ext >= start; a picked day
            // also adds cause_ext <= start + 86,400,000.
            String minTimeStamp = String.valueOf(pickupTimeMillis);
            String maxTimeStamp = String.valueOf(pickupEndMillis);
            String trackerObjectId = "", temp;
            String[] locationSearchArgs = null;

            // Without a loaded tracker objectId the tracker filter is left out of the selection.
            if (trackerLoaded && trackerItem != null && !TextUtils.isEmpty(trackerItem.objectId)) {
                temp = "trackeritemobjectid=?";
                trackerObjectId = temp;
            }

            String locationSearchCriteria = "";

            if (pickupTimeMillis != 0) {
                if (pickupEndMillis == 0) {
                    // Only the start of the range is set.
                    temp = "cause=4 AND cause_ext>='" + minTimeStamp + "' AND sent=1";
                    locationSearchCriteria = temp;

                } else {
                    // Select only waypoints within the range of both ends.
                    temp = "cause=4 AND cause_ext>='" + minTimeStamp + "' AND cause_ext<='" + maxTimeStamp + "' AND sent=1";
                    locationSearchCriteria = temp;
                }

            } else {
                if (pickupEndMillis == 0) {
                    // No range, that is, target all waypoints.
                    temp = "cause=4 AND sent=1";
                    locationSearchCriteria = temp;

                } else {
                    // Only the end of the range is set.
                    temp = "cause=4 AND cause_ext<='" + maxTimeStamp + "' AND sent=1";
                    locationSearchCriteria = temp;
                }
            }

            // The objectId is passed as a bound argument, while the time bounds are written into
            // the selection text.
            if (!TextUtils.isEmpty(locationSearchCriteria) && !TextUtils.isEmpty(trackerObjectId)) {
                locationSearchCriteria += " AND " + trackerObjectId;
                locationSearchArgs = new String[]{trackerItem.objectId};
            }


            // Latest pickup first, so the last entry of oldWayPoints and recentWayPoints is the
            // earliest pickup of each.
            String locationSortOrder = "cause_ext DESC";

            return new androidx.loader.content.CursorLoader(
                    getActivity(),
                    WaypointContentUri.contentUri,
                    DatabaseColumns.locationColumns,
                    locationSearchCriteria,
                    locationSearchArgs,
                    locationSortOrder);
        }

        return null;
    }

    /**
     * Loader 100 sets trackerItem from the first row and chains loader 101; loader 101 rebuilds
     * wayPoints and the old and recent lists. When loadedFlags reaches 3 the camera is placed, and
     * the flags go back to 0, so a later reload of loader 101 alone sets only bit 2 and does not
     * repeat this block.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
        if (J0() == null || C0() == null) return;
        if (cursor == null) return;

        int id = loader.getId();
        if (id == 100) {

            loadedFlags |= 1;

            int count = cursor.getCount();

            // A single row is expected. With several, the first in _id order is used; with none,
            // the activity finishes.
            if (count == 1) {
                cursor.moveToFirst();
                trackerItem = TrackerItem.fromCursor(cursor);
                if (TextUtils.isEmpty(trackerItem.trackerUsername)) {
                    // Invalid
                    getActivity().finish();
                }

            } else if (count == 0) {
                trackerItem = new TrackerItem();
                // finish() only asks for the activity to end, so the code below still runs; the
                // empty item has no username, so loader 101 is not started.
                getActivity().finish();

            } else if (count > 1) {
                cursor.moveToFirst();
                trackerItem = TrackerItem.fromCursor(cursor);
                if (TextUtils.isEmpty(trackerItem.trackerUsername)) {
                    // Invalid
                    getActivity().finish();
                }
            }

            // Set before loader 101 is created, so onCreateLoader adds the tracker filter to its
            // selection.
            trackerLoaded = true;

            if (trackerItem != null && !TextUtils.isEmpty(trackerItem.trackerUsername)) {

                // Loader 101 is started with c() after a fresh start and with e() after a restore,
                // matching how loader 100 was started in onViewCreated.
                if (loaderStage == 1) {

                    androidx.loader.app.LoaderManager.getInstance(this).initLoader(
                            101, null, this);

                } else if (loaderStage == 2) {

                    androidx.loader.app.LoaderManager.getInstance(this).restartLoader(
                            101, null, this);
                }
            }

        } else if (id == 101) {

            loadedFlags |= 2;

            // With rows, the lists are rebuilt; with none, the else branch clears the lists and
            // all stored markers.
            wayPointCount = cursor.getCount();
            if (wayPointCount > 0) {

                int oldSize = wayPoints.size();  // to detect a change in the number of way points

                wayPoints.clear();

                cursor.moveToFirst();
                // moveToFirst succeeds because the count is positive, so the do-while reads every
                // row once.
                do {
                    WayPoint w = WayPoint.fromCursor(cursor);

                    wayPoints.add(w);

                } while (cursor.moveToNext());


                if (oldWayPoints != null) {
                    oldWayPoints.clear();
                }
                if (recentWayPoints != null) {
                    recentWayPoints.clear();
                }

                // The 30 minute cut uses the clock at load time. The tick receiver later restyles
                // markers but does not move rows between the two lists.
                for (WayPoint w : wayPoints) {
                    if (!TextUtils.isEmpty(w.causeExtra)) {
                        if (Long.parseLong(w.causeExtra) < (System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(30))) {
                            // more than 30 minutes past
                            oldWayPoints.add(w);

                        } else {
                            recentWayPoints.add(w);
                        }
                    }
                }

                // Example: 3 rows before and 4 now removes the draft marker; an unchanged count of
                // 3 keeps it on the map.
                if (wayPoints.size() != oldSize) {
                    // If the waypoints change, the transient marker must be removed (otherwise it will remain)
                    if (transientMarker != null) {
                        transientMarker.remove();
                        transientMarker = null;
                    }
                }

            } else {
                // No waypoints, remove these drawing contents from the map

                for (com.google.android.gms.maps.model.Marker mkr : wayPointMarkers) {
                    mkr.remove();
                }
                wayPointMarkers.clear();

                if (oldWayPoints != null) {
                    oldWayPoints.clear();
                }
                if (recentWayPoints != null) {
                    recentWayPoints.clear();
                }

                if (wayPoints != null) {
                    wayPoints.clear();
                }
            }

            // Without a map the markers wait: onMapReady finds mapInitialized true with
            // wayPointsLoaded false and calls zoomToWayPoints then.
            if (googleMap != null) {
                zoomToWayPoints();
                wayPointsLoaded = true;
            }

            mapInitialized = true;
        }

        // Example: loader 100 sets bit 1 (flags 1), loader 101 sets bit 2 (flags 3), and this
        // block runs once for that pair.
        if (loadedFlags == 3) {
            if (wayPoints != null) {
                if (wayPoints.size() == 0) {
                    // With no way points the camera first jumps to the saved location;
                    // setupMapCamera then places it properly if it has not run yet for this view.
                    if (googleMap != null) {
                        LatLng loc = PrefsHelper.getLastLocation(C0());
                        if (loc != null) {
                            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(loc));
                        }
                    }
                }
            }

            if (!initialLocationCentered) {
                if (googleMap != null) {
                    setupMapCamera();
                    initialLocationCentered = true;
                }
            }

            loadedFlags = 0;
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        // No cursor is kept by this fragment, since the rows are copied into TrackerItem and
        // WayPoint objects, so there is nothing to release.
        loader.getId();
    }

    @Override
    public void onResume() {
        super.onResume();
        J0();
    }

    @Override
    public void onStart() {
        // Runs on each return to the screen: it re-checks permissions and settings, resets the
        // range to today if the day changed while stopped, and registers a new minute tick
        // receiver.
        super.onStart();

        if (J0() == null || C0() == null) return;

        if (checkLocationPermission()) {
            // The permissions may have been changed in the Settings app meanwhile.
            requestLocationSettings();
        }

        // When the date changed while this screen was in the background, go back to today.
        if (lastPausedMillis != 0 && lastPausedMillis < AppUtils.startOfToday() && trackerItem != null) {

            // Example: stopped at 23:50 and started again at 00:10 puts lastPausedMillis before
            // startOfToday, so the range moves to today and loader 101 reloads.
            CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Date_has_been_changedD));

            // set current date
            Calendar c = Calendar.getInstance();
            pickupYear = c.get(Calendar.YEAR);
            pickupMonth = c.get(Calendar.MONTH);
            pickupDay = c.get(Calendar.DAY_OF_MONTH);
            pickupTimeMillis = AppUtils.startOfToday();
            isOngoing = true;
            pickupEndMillis = 0;

            // Loading is shown for 3 s, then the new range label comes back.
            showStatusTextTimed(k1(R.string.LoadingD));
            androidx.loader.app.LoaderManager.getInstance(this).restartLoader(101, null, this);
        }

        /*****************************
         *  Receiver to update
         *****************************/
        timeTickReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_TIME_TICK arrives once a minute while this receiver is registered, that
                // is, between onStart and onStop. A new receiver is created on every onStart call.
                if (intent == null || intent.getAction() == null) return;
                if (J0() == null || C0() == null) return;

                if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {

                    // Restyle the markers whose pickup time has passed.
                    long recentDimension = TimeUnit.MINUTES.toMillis(30);
                    // Each marker's snippet holds its way point's timeStamp, which is used to find
                    // the matching row in wayPoints.
                    for (com.google.android.gms.maps.model.Marker mkr : wayPointMarkers) {
                        String type = mkr.getTitle();
                        float alpha = mkr.getAlpha();
                        String cnp = mkr.getSnippet();
                        Objects.requireNonNull(cnp);
                        long wpts = Long.parseLong(cnp);
                        for (WayPoint w : wayPoints) {
                            if (w.timeStamp == wpts) {

                                if (!TextUtils.isEmpty(w.causeExtra)) {

                                    long exTrTs = Long.parseLong(w.causeExtra);

                                    if (exTrTs < (System.currentTimeMillis() - recentDimension)) {
                                        // More than 30 minutes past: the marker becomes obsolete

                                        if (type.equals("upcmngpkpmkr")) {

                                            // An "upcmngpkpmkr" marker at alpha 0.6 whose pickup
                                            // is now more than 30 minutes past gets the obsolete
                                            // icon, scale 0.65 and title "obsltpkmkr". One still
                                            // at alpha 1.0 is left as it is at this tick.
                                            if (alpha == 0.6f) {
                                                int minSize = AppUtils.dpToPx(J0(), 48.0f * 0.65f);
                                                Bitmap bitmapOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.wpmrkobslt);
                                                Bitmap bitmap = Bitmap.createScaledBitmap(bitmapOriginal, minSize, minSize, false);

                                                mkr.setTitle("obsltpkmkr");
                                                mkr.setAnchor(0.33f, 1.0f);
                                                mkr.setZIndex(0.65f);
                                                mkr.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap));

                                                bitmapOriginal.recycle();
                                                bitmap.recycle();
                                            }
                                        }

                                    } else if (exTrTs < System.currentTimeMillis()) {
                                        // The pickup time has just passed

                                        if (type.equals("upcmngpkpmkr") && alpha == 1.0f) {

                                            // Find the index among the recent way points
                                            int ridx = 0;
                                            // ridx counts the recent way points before the one
                                            // with the same causeExtra.
                                            for (WayPoint v : recentWayPoints) {
                                                if (!v.causeExtra.equals(w.causeExtra)) {
                                                    ridx++;
                                                } else {
                                                    break;
                                                }
                                            }
                                            // Example: with 5 recent way points and a match at
                                            // ridx 2, the scale is 0.65 + 3 × 0.35 / 5 = 0.86.
                                            float zIndex = computeMarkerScale(recentWayPoints.size(), ridx + 1);
                                            int minSize = AppUtils.dpToPx(J0(), 48.0f * zIndex);
                                            Bitmap bitmapOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.wpmrklddps);
                                            Bitmap bitmap = Bitmap.createScaledBitmap(bitmapOriginal, minSize, minSize, false);

                                            mkr.setAnchor(0.33f, 1.0f);
                                            mkr.setZIndex(zIndex);
                                            // Alpha 0.6 is what the obsolete step above looks for
                                            // on a later tick, once the pickup is more than 30
                                            // minutes past.
                                            mkr.setAlpha(0.6f);
                                            mkr.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap));

                                            bitmapOriginal.recycle();
                                            bitmap.recycle();
                                        }
                                    }

                                    // The search stops at the first row with this timeStamp that
                                    // has a pickup time.
                                    break;
                                }
                            }
                        }
                    } // for

                    // Re-show the information window of a marker whose pickup time is within an hour.
                    long hours1 = TimeUnit.HOURS.toMillis(1);
                    for (com.google.android.gms.maps.model.Marker mkr : wayPointMarkers) {
                        if (mkr.isInfoWindowShown()) {

                            boolean shown = false;

                            String type = mkr.getTitle();
                            String cnp = mkr.getSnippet();
                            Objects.requireNonNull(cnp);
                            long wpts = Long.parseLong(cnp);

                            for (WayPoint w : wayPoints) {
                                if (w.timeStamp == wpts) {

                                    if (!TextUtils.isEmpty(w.causeExtra)) {

                                        long exTrTs = Long.parseLong(w.causeExtra);

                                        // Example: a pickup 20 minutes ahead or 20 minutes past
                                        // gives 1,200,000 ms, under 3,600,000, so its open window
                                        // is drawn again.
                                        long diff = Math.abs(exTrTs - System.currentTimeMillis());

                                        if (diff < hours1) {

                                            if (type.equals("upcmngpkpmkr") || type.equals("obsltpkmkr")) {
                                                // Hiding and showing again makes the map ask the
                                                // info window adapter for fresh content.
                                                mkr.hideInfoWindow();
                                                mkr.showInfoWindow();
                                                AppUtils.fadeIn(streetViewButton);
                                                AppUtils.fadeIn(directionsButton);
                                                selectedPosition = mkr.getPosition();

                                                shown = true;
                                            }
                                        }
                                    }

                                    if (shown) {
                                        break;
                                    }
                                }
                            } // for

                            // A GoogleMap shows one info window at a time, so the scan stops after
                            // redrawing it.
                            if (shown) {
                                break;
                            }
                        }
                    } // for
                }
            }
        };

        // Unregistered in onStop; registering again on the next onStart keeps the two calls paired.
        C0().registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stops location updates, records the pause time for the date check in onStart, and unregisters the
     * tick receiver.
     */
    @Override
    public void onStop() {

        if (getActivity() == null) {
            super.onStop();
            return;
        }

        // The location is no longer needed while this screen is not shown.
        stopLocationUpdates();

        // Remember when this screen was left
        lastPausedMillis = System.currentTimeMillis();

        // The field is null before the first onStart; after that it is the receiver registered by
        // the latest onStart.
        if (timeTickReceiver != null) {
            C0().unregisterReceiver(timeTickReceiver);
        }

        super.onStop();
    }

    @Override
    public void onDetach() {
        // Cancelling a running fade also reports onAnimationEnd, which removes the pin and clears
        // pickupLatLng; the lines below cover the case with no running fade.
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }

        if (pickupMarker != null) {
            pickupMarker.remove();
            pickupMarker = null;
        }
        pickupLatLng = null;

        // clear removes every marker on the map, including those still listed in wayPointMarkers
        // and transientMarker.
        if (googleMap != null) {
            googleMap.clear();
        }

        super.onDetach();
    }

    @Override
    public void onDestroy() {
        hideStatusMessage();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the draft in a nested bundle, the picked day, the ongoing flag and the SMS pin
        // position. pickupTimeMillis and pickupEndMillis are not stored; initDateFromState
        // rebuilds them from the day, and a null pickupLatLng is stored and restored as null.
        super.onSaveInstanceState(outState);
        if (pickupWayPoint != null) {
            Bundle bundle = new Bundle();

            bundle.putParcelable("TRNSNTPKPWPPTYP", pickupWayPoint);
            outState.putBundle("BDNSTNCESTEEYP", bundle);
        }

        outState.putInt("VW_DTYRNOIRNEWYP", pickupYear);
        outState.putInt("VW_DTMNTHNOIHNEW", pickupMonth);
        outState.putInt("VW_DTDYNOIYNEW", pickupDay);
        outState.putBoolean("VW_ONGNG_FTROERNEGWYP", isOngoing);

        outState.putParcelable("LCSMLTLNTSNYP", pickupLatLng);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Handles the four overlay buttons: ACTION_DOWN sets the pressed tint, ACTION_UP restores
        // it and does the action, and ACTION_CANCEL only restores it.
        if (J0() == null || C0() == null) return false;
        if ((v == null) || (event == null)) {
            return false;
        }

        final int action = event.getAction();
        switch (v.getId()) {

            case R.id.FRAG_BUTTON_MAP_TYPE:
                if (action == MotionEvent.ACTION_DOWN) {
                    mapTypeButton.setColorFilter(ThemeColors.COLOR_PRESSED);
                }
                else if (action == MotionEvent.ACTION_UP) {
                    mapTypeButton.setColorFilter(ThemeColors.COLOR_NORMAL);

                    // map types: 1 normal, 2 satellite, 3 terrain, 4 hybrid
                    int regionCode = AppUtils.getRegionCode(getContext());
                    // Example: outside region 1 the type cycles 1, 2, 3, 4 and back to 1; in
                    // region 1 it alternates between 1 and 4, and 2 or 3 go to 1.
                    if (regionCode != 1) {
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
                        // only normal and hybrid in region 1
                        switch (mapType) {
                            case 1:
                                mapType = 4;
                                break;
                            case 2:
                                mapType = 1;
                                break;
                            case 3:
                                mapType = 1;
                                break;
                            case 4:
                                mapType = 1;
                                break;
                            default:
                                mapType = 1;
                                break;
                        }
                    }

                    // Satellite types 2 and 4 use the satellite scale colour and the others the
                    // map colour, as in onCameraIdle.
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

                    // reflect in preferences
                    PrefsHelper.putInt(J0(), "MAP_TYPE", mapType);

                    if (googleMap != null) {
                        googleMap.setMapType(mapType);
                    }

                    // The action runs from onTouch, so performClick is called to report the click
                    // for accessibility.
                    v.performClick();

                } else if (action == MotionEvent.ACTION_CANCEL) {
                    mapTypeButton.setColorFilter(ThemeColors.COLOR_NORMAL);
                }
                break;

            case R.id.FRAG_BUTTON_DATE:
                if (action == MotionEvent.ACTION_DOWN) {
                    dateButton.setColorFilter(ThemeColors.COLOR_PRESSED);
                }
                else if (action == MotionEvent.ACTION_UP) {
                    dateButton.setColorFilter(ThemeColors.COLOR_NORMAL);

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // The tag check prevents a second date picker while one exists; it opens at
                    // the currently picked day.
                    Fragment f5 = fm.findFragmentByTag("VWDTPCKRDLGTMNGA");
                    if (f5 == null) {
                        datePickerDialog = DatePickerDialogFragment.newInstance(pickupYear, pickupMonth, pickupDay);
                        datePickerDialog.show(fm, "VWDTPCKRDLGTMNGA");
                    }

                    v.performClick();

                } else if (action == MotionEvent.ACTION_CANCEL) {
                    dateButton.setColorFilter(ThemeColors.COLOR_NORMAL);
                }
                break;

            case R.id.FRAG_BUTTON_MESSAGE:
                if (action == MotionEvent.ACTION_DOWN) {
                    messageButton.setColorFilter(ThemeColors.COLOR_PRESSED);
                }
                else if (action == MotionEvent.ACTION_UP) {
                    messageButton.setColorFilter(ThemeColors.COLOR_NORMAL);

                    if (trackerItem == null) {
                        CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Unpaired));

                    } else {
                        String telNumber = trackerItem.ctrlTelNumber;

                        String uri = "smsto:" + telNumber;

                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
                        // The body is left empty; only the recipient is filled in from
                        // ctrlTelNumber.
                        intent.putExtra("sms_body", "");

                        try {
                            startActivity(intent);

                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                        }
                    }

                    v.performClick();

                } else if (action == MotionEvent.ACTION_CANCEL) {
                    messageButton.setColorFilter(ThemeColors.COLOR_NORMAL);
                }
                break;

            case R.id.FRAG_BUTTON_CALL:
                if (action == MotionEvent.ACTION_DOWN) {
                    callButton.setColorFilter(ThemeColors.COLOR_PRESSED);
                }
                else if (action == MotionEvent.ACTION_UP) {
                    callButton.setColorFilter(ThemeColors.COLOR_NORMAL);

                    if (trackerItem == null) {

                        CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Unpaired));

                    } else {

                        CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Making_a_call_to_the_controller_userD));

                        // "+549" is tested before "+54" because it also starts with "+54".
                        // Examples in region 4 without roaming: "+5491123" and "+541123" both
                        // become "1123"; outside region 4, "+541123" becomes "+5491123".
                        String telNumber = trackerItem.ctrlTelNumber;
                        if (!TextUtils.isEmpty(telNumber)) {
                            // Adjust the mobile prefixes of Argentina (region 4) and Mexico (region 3)
                            if (telNumber.startsWith("+549")) {
                                if (AppUtils.getRegionCode(J0()) == 4 && !AppUtils.isRoaming(J0())) {
                                    telNumber = telNumber.replace("+549", "");
                                }

                            } else if (telNumber.startsWith("+54")) {
                                if (AppUtils.getRegionCode(getContext()) == 4) {
                                    if (AppUtils.isRoaming(getContext())) {
                                        telNumber = telNumber.replace("+54", "+549");
                                    } else {
                                        telNumber = telNumber.replace("+54", "");
                                    }
                                } else {
                                    telNumber = telNumber.replace("+54", "+549");
                                }

                            } else if (telNumber.startsWith("+521")) {
                                // Same pattern for "+52", with "+521" tested first. Example:
                                // outside region 3, "+5255" becomes "+52155".
                                if (AppUtils.getRegionCode(J0()) == 3 && !AppUtils.isRoaming(J0())) {
                                    telNumber = telNumber.replace("+521", "");
                                }

                            } else if (telNumber.startsWith("+52")) {
                                if (AppUtils.getRegionCode(getContext()) == 3) {
                                    if (AppUtils.isRoaming(getContext())) {
                                        telNumber = telNumber.replace("+52", "+521");
                                    } else {
                                        telNumber = telNumber.replace("+52", "");
                                    }
                                } else {
                                    telNumber = telNumber.replace("+52", "+521");
                                }
                            }

                            // ACTION_DIAL opens the dialer with the number filled in and does not
                            // place the call itself.
                            String uri = "tel:" + telNumber.trim();

                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));

                            try {
                                startActivity(intent);

                            } catch (ActivityNotFoundException ec) {
                                ec.printStackTrace();
                                CustomToast.showLong(getContext().getApplicationContext(),
                                        getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                            }
                        }
                    }

                    v.performClick();

                }
                else if (action == MotionEvent.ACTION_CANCEL) {
                    callButton.setColorFilter(ThemeColors.COLOR_NORMAL);
                }
                break;

            default:
                break;
        }

        return false; // false because you don't complete the event.
    }

    /**
     * Stores the map, applies the saved type and UI settings and registers the listeners. It then
     * asks for location permission with code 17, and either does the camera work loader 101 left
     * pending or just jumps to the best known point.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(final com.google.android.gms.maps.GoogleMap googleMap) {
        if (J0() == null || C0() == null) return;

        this.googleMap = googleMap;

        mapType = PrefsHelper.getInt2(J0(), "MAP_TYPE", 1);

        int regionCode = AppUtils.getRegionCode(getContext());
        // Example: a saved type 2 in region 1 is reset to 1 and written back to the preference.
        if (regionCode == 1) {
            // only normal (1) and hybrid (4) maps in region 1
            if (mapType != 1 &&
                    mapType != 4) {

                mapType = 1;
                PrefsHelper.putInt(J0(), "MAP_TYPE", mapType);
            }
        }

        googleMap.setMapType(mapType);

        int padding = AppUtils.dpToPx(J0(), 40.0f);
        // A top padding of 40 dp moves the map's own controls and the camera centre down by that
        // amount.
        googleMap.setPadding(0, padding, 0, 0);


        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(true);

        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);

        googleMap.setOnCameraIdleListener(new com.google.android.gms.maps.GoogleMap.OnCameraIdleListener() {

            @Override
            public void onCameraIdle() {
                if (googleMap == null) {
                    return;
                }

                if (getActivity() == null) return;

                // Zoom is held at 18.5 or below: any gesture or fit that goes further is animated
                // back to 18.5.
                if (googleMap.getCameraPosition().zoom > 18.5f) {
                    googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(18.5f));
                }

                // Example: a stored "feet" switches the scale bar to miles; any value other than
                // "m" or "feet" leaves the setting unchanged.
                String distanceUnit = PrefsHelper.getString2(C0(),
                        getString(R.string.TOP_PREF_KEY_COMMON_DISTANCE_UNIT), "m");

                if (distanceUnit.equals("m")) {
                    mapScaleView.setIsMiles(false);

                } else if (distanceUnit.equals("feet")) {
                    mapScaleView.setIsMiles(true);
                }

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

                // Scale needs the latitude because the ground distance per pixel at a given zoom
                // changes with latitude.
                mapScaleView.update(googleMap.getCameraPosition().zoom, googleMap.getCameraPosition().target.latitude);
            }
        });

        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnInfoWindowCloseListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowCloseListener() {

            @Override
            public void onInfoWindowClose(com.google.android.gms.maps.model.Marker marker) {
                if (getActivity() == null) return;

                AppUtils.fadeOut(streetViewButton);
                AppUtils.fadeOut(directionsButton);
            }
        });

        // The my-location layer is turned on here only when both permissions are already held;
        // otherwise mapPermissionLauncher does it after a grant.
        if (requestLocationPermissionForCode(17)) {

            googleMap.setMyLocationEnabled(true);
            googleMap.setOnMyLocationButtonClickListener(this);
        }

        // mapInitialized means loader 101 already delivered, so the camera work that
        // onLoadFinished skipped for lack of a map is done here.
        if (mapInitialized) {
            if (!wayPointsLoaded) {
                // The way points were loaded before the map was ready.
                zoomToWayPoints();
            }
            if (!initialLocationCentered) {

                setupMapCamera();
                initialLocationCentered = true;
            }

        } else {
            // The data has not loaded yet, so the camera only jumps to the best known point;
            // onLoadFinished does the rest when it arrives.
            LatLng loc = null;
            if (lastLocation != null) {
                loc = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            } else {
                loc = PrefsHelper.getLastLocation(C0());

                if (loc == null) {
                loc = ThemeColors.DEFAULT_LAT_LNG;
                }
            }

            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(loc));
        }
    }

    /**
     * Replaces a clicked way point marker with a fresh one from its list entry and opens that
     * marker's info window. Returning true skips the map's default behaviour, so the camera is
     * moved here only in portrait with the panel hidden. Clicks on the draft marker and the SMS
     * pin are consumed with no action.
     */
    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
        String filter = "";
        int found = -1;
        String type = marker.getTitle();
        String cnp = marker.getSnippet();

        // An "upcmngpkpmkr" marker is redrawn from recentWayPoints at its list scale and with its
        // info window open.
        if (type.equals("upcmngpkpmkr")) {

            // Remove the upcoming waypoint marker and draw it again as a recent one
            marker.remove();

            wayPointMarkers.remove(marker);
            // The snippet gives the timeStamp used to find the row in recentWayPoints.
            long wpts = Long.parseLong(cnp);

            int ridx = 0;
            for (WayPoint v : recentWayPoints) {
                if (v.timeStamp == wpts) {
                    found = ridx;
                    break;
                }

                ridx++;
            }

            if (found != -1 && found < recentWayPoints.size()) {
                WayPoint w = recentWayPoints.get(found);

                float zIndex = computeMarkerScale(recentWayPoints.size(), found + 1);
                com.google.android.gms.maps.model.Marker rcntTmpMkr = addWayPointMarker(
                        w, zIndex, R.drawable.wpmrklddps);
                if (rcntTmpMkr != null) {
                    googleMap.setInfoWindowAdapter(new PickupInfoWindowAdapter(getActivity(), w, filter));
                    rcntTmpMkr.showInfoWindow();
                    AppUtils.fadeIn(streetViewButton);
                    AppUtils.fadeIn(directionsButton);
                    selectedPosition = marker.getPosition();
                    if (streetViewPanel.getVisibility() == View.VISIBLE) {
                        showLoadingStatus();
                    }
                }
            }


        } else if (type.equals("obsltpkmkr")) {

            // Remove the obsolete waypoint marker and draw it again
            marker.remove();
            wayPointMarkers.remove(marker);

            long wpts = Long.parseLong(cnp);

            int ridx = 0;
            for (WayPoint v : oldWayPoints) {
                if (v.timeStamp == wpts) {
                    found = ridx;
                    break;
                }

                ridx++;
            }

            if (found != -1 && found < oldWayPoints.size()) {
                WayPoint w = oldWayPoints.get(found);

                // Old markers are redrawn at the fixed scale 0.65 with the obsolete icon.
                com.google.android.gms.maps.model.Marker rcntTmpMkr = addWayPointMarker(w, 0.65f, R.drawable.wpmrkobslt);
                if (rcntTmpMkr != null) {
                    googleMap.setInfoWindowAdapter(new PickupInfoWindowAdapter(getActivity(), w, filter));
                    rcntTmpMkr.showInfoWindow();
                    AppUtils.fadeIn(streetViewButton);
                    AppUtils.fadeIn(directionsButton);
                    selectedPosition = marker.getPosition();
                    if (streetViewPanel.getVisibility() == View.VISIBLE) {
                        showLoadingStatus();
                    }
                }
            }

        } else if (type.equals("TRNSNTPKPMKREKPTER")) {

            // Returning true consumes the click, so the draft marker gets no info window and the
            // camera stays put.
            return true;

        } else if (type.equals("LCTNSMMKREKSNER")) {

            return true;
        }


        switch (getResources().getConfiguration().orientation) {

            case Configuration.ORIENTATION_PORTRAIT:
                if (streetViewPanel.getVisibility() != View.VISIBLE) {
                    // Keeps the current zoom and only moves the centre onto the marker.
                    com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(marker.getPosition(), googleMap.getCameraPosition().zoom);
                    googleMap.animateCamera(cu);
                }
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
        // Centres on the marker in portrait while the panel is hidden, then stores its position
        // for the directions and street view buttons.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                streetViewPanel.getVisibility() != View.VISIBLE) {
            com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(marker.getPosition(), googleMap.getCameraPosition().zoom);
            googleMap.animateCamera(cu);
        }

        selectedPosition = marker.getPosition();
        if (streetViewPanel.getVisibility() == View.VISIBLE) {
            showLoadingStatus();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        if (getContext() == null) return;
        if (trackerItem == null) return;

        switch (view.getId()) {

            case R.id.IB_STREET_VIEW_COLLAPSE:

                streetViewExpandButton.setVisibility(View.VISIBLE);
                streetViewCollapseButton.setVisibility(View.GONE);

                // Collapsing returns the panel to content height; requestLayout makes the changed
                // LayoutParams take effect.
                streetViewPanel.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                streetViewPanel.requestLayout();
                break;

            case R.id.IB_STREET_VIEW_EXPAND:

                streetViewExpandButton.setVisibility(View.GONE);
                streetViewCollapseButton.setVisibility(View.VISIBLE);

                streetViewPanel.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

                streetViewPanel.requestLayout();
                break;

            case R.id.IB_DIRECTIONS:

                // The directions request needs a network; it asks the Maps app for transit
                // directions to selectedPosition.
                if (!AppUtils.isNetworkAvailable(getContext())) {
                    CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.Network_connection_problemD_Try_again_laterD));
                    return;
                }

                HttpRequestBuilder builder = new HttpRequestBuilder();
                builder.setBaseUrl("https://www.google.com/maps/dir/?");
                builder.addParam("api", "1");
                builder.addParam("destination", selectedPosition.latitude + "," + selectedPosition.longitude);
                builder.addParam("travelmode", "transit");
                builder.addParam("dir_action", "navigate");

                String request;
                String url = builder.getBaseUrl();
                String queryString = builder.getQueryString();

                if (!TextUtils.isEmpty(queryString)) {
                    url += queryString;
                }
                request = url;

                Uri uri = Uri.parse(request);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // For calling a particular application, like in this case Google Maps App
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

                // setClassName names the Maps activity directly. If it is missing, the store page
                // for the Maps app is opened, and if that fails too a toast asks the user to
                // install it.
                try {
                    startActivity(intent);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.Going_to_Google_MapsD));

                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();

                    Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                    try {
                        startActivity(intent2);

                    } catch (ActivityNotFoundException e2) {
                        e2.printStackTrace();
                        CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Please_install_Google_Maps_firstD));
                    }
                }
                break;

            case R.id.IB_STREET_VIEW_EXIT:

                hideStreetView();
                break;

            case R.id.IB_STREET_VIEW:

                if (!AppUtils.isNetworkAvailable(getContext())) {
                    CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.Network_connection_problemD_Try_again_laterD));
                    return;
                }

                HttpRequestBuilder builder2 = new HttpRequestBuilder();

                // Street view uses the same fallback chain, but limits the intent to the Maps
                // package with setPackage instead of naming an activity.
                builder2.setBaseUrl("google.streetview:");
                builder2.addParam("cbll", selectedPosition.latitude + "," + selectedPosition.longitude);

                String request2;
                String mp = builder2.getBaseUrl();
                String qStr = builder2.getQueryString();

                if (!TextUtils.isEmpty(qStr)) {
                    mp += qStr;
                }

                request2 = mp;

                Uri uri2 = Uri.parse(request2);
                Intent intent2 = new Intent(Intent.ACTION_VIEW, uri2);
                intent2.setPackage("com.google.android.apps.maps");

                try {
                    startActivity(intent2);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.Going_to_Google_MapsD));

                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();

                    Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                    try {
                        startActivity(intent3);

                    } catch (ActivityNotFoundException e2) {
                        e2.printStackTrace();
                        CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Please_install_Google_Maps_firstD));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returning true consumes the click and skips the map's own move to the device location. While
     * way point markers are shown it returns false, so the map centres on the location itself;
     * otherwise the camera moves in onCurrentLocationForCenter.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        if (C0() == null) return false;
        if (googleMap == null) return false;

        if (requestLocationPermissionForCode(16)) {

            // center the current location only while no pickup markers are shown
            if (wayPointMarkers.size() > 0) {
                return false;
            }
            AtomicBoolean result = new AtomicBoolean(true);

            com.google.android.gms.tasks.Task<Location> task = fusedLocationClient.getLastLocation();
            task.addOnSuccessListener(getActivity(), (Location l) -> this.onCurrentLocationForCenter(result, l))
                    .addOnFailureListener(getActivity(), e -> onCurrentLocationFailure(result, e));

            return result.get();
        }
        return false;
    }

    private static void onCurrentLocationFailure(AtomicBoolean atomicBoolean, Exception e) {
        atomicBoolean.set(false);
    }

    /**
     * A short tap toggles the expired-service message when the service period has expired;
     * otherwise it dismisses the long-press hint.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        View rootView = getView();
        if (rootView != null) {

            if (trackerItem != null) {
                try {

                    if (trackerItem.isServicePeriodExpired()) {

                        if (expiredSnackbar == null) {
                            showServiceExpiredSnackbar(rootView);

                        } else {
                            dismissExpiredSnackbar();
                        }
                    } else {
                        if (tapHintSnackbar != null) {
                            tapHintSnackbar.dismiss();
                            tapHintSnackbar = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A long press starts a pickup. A withdrawn account (pairing state 2) or an unpaired tracker
     * gets an alert. An expired service period places the SMS pin and opens the SMS dialog
     * (purpose 3) while fewer than 3 SMS were sent. Otherwise a draft way point with timeStamp 0
     * is drawn and the pickup time dialog opens.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {

        if (J0() == null || C0() == null) return;

        if (trackerItem.billingData.getPairingState() == 2) {
            // the account has been withdrawn
            AppUtils.showOkDialog(J0(), k1(R.string.Alert), k1(R.string.You_are_no_longer_available_because_you_have_withdrawn_the_accountD));
            return;
        }

        boolean isServicePeriodExpired = false;

        try {
            if (trackerItem != null) {
                isServicePeriodExpired = trackerItem.isServicePeriodExpired();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (trackerItem == null ||
                TextUtils.isEmpty(trackerItem.trackerUsername)) {

            String msg = k1(R.string.Not_Allowed) + ".\n" +
                    k1(R.string.FirstC_pairing_with_controller_user_is_necessaryD);
            AppUtils.showOkDialog(J0(), k1(R.string.Alert), msg);

            return;
        }

        // With an expired service period the location may only be sent by SMS, up to 3 times.
        if (isServicePeriodExpired) {
            dismissExpiredSnackbar();

            // Example: a stored count of 2 allows one more SMS; onPositive then stores 3, and
            // later long presses get the alert instead.
            int sentCount = PrefsHelper.getInt2(J0(), "TD_LC_SM_SNT_CNT", 0);
            if (sentCount < 3) {

                if (streetViewPanel.getVisibility() == View.VISIBLE) {
                    hideStreetView();
                }

                // The pin uses the rounded position, which is also what the SMS text in onPositive
                // contains.
                pickupLatLng = AppUtils.roundLatLng(latLng);
                float zIndex = 1.0f;
                pickupMarker = addPickupMarker(pickupLatLng, zIndex, R.drawable.lcsmpckppnr);

                // The tag check keeps one SMS dialog at a time.
                if (getActivity().getSupportFragmentManager().findFragmentByTag("LCSMSNDLGTMNGAT") == null) {
                    smsPermissionDialog = showPermissionDialog("LCSMSNDLGTMNGAT",
                            3,
                            R.string.Send_Location_SMS,
                            R.string.The_service_period_has_expiredD_Are_you_sure_you_want_to_send_the_location_via_SMSQ,
                            R.string.Button_SEND,
                            R.string.Button_CANCEL);
                }

            } else {
                AppUtils.showOkDialog(getContext(), getString(R.string.Alert),
                        k1(R.string.SENTENCE_The_service_period_for_your_device_has_expiredD_To_keep_using));
            }

            return;
        }

        if (tapHintSnackbar != null) {
            tapHintSnackbar.dismiss();
            tapHintSnackbar = null;
        }

        if (streetViewPanel.getVisibility() == View.VISIBLE) {
            hideStreetView();
        }

        pickupWayPoint = new WayPoint();
        pickupWayPoint.lati = latLng.latitude;
        pickupWayPoint.longi = latLng.longitude;
        pickupWayPoint.timeStamp = 0;  // for a draft

        float zIndex = 1.0f;
        // timeStamp 0 makes addWayPointMarker treat this as the draft and keep it out of
        // wayPointMarkers.
        addWayPointMarker(pickupWayPoint, zIndex, R.drawable.wpmrklddps);

        // date setting dialog
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The tag check keeps one pickup time dialog at a time.
        if (fm.findFragmentByTag("PCKPDTTMSTPDLGA") == null) {
            pickupDateTimeDialog = PickupDateTimeSetupDialogFragment.newInstance();
            pickupDateTimeDialog.show(fm, "PCKPDTTMSTPDLGA");
        }
    }

    @Override
    public void onMarkerDragStart(com.google.android.gms.maps.model.Marker marker) {

    }

    @Override
    public void onMarkerDrag(com.google.android.gms.maps.model.Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(com.google.android.gms.maps.model.Marker marker) {

    }

    @Override
    public void onCancel(int reason) {
        C0();
    }

    // which 2: location permission dialog, 3: location SMS dialog
    @Override
    public void onNeutral(int which) {
        // Neutral and negative answers are handled alike: for purpose 2 the activity finishes
        // after a toast, and for purpose 3 the SMS pin is removed and its position forgotten.
        if (J0() == null || C0() == null) return;

        switch (which) {
            case 2:
                CustomToast.showLong(getContext().getApplicationContext(),
                        k1(R.string.The_app_is_unable_to_function_without_the_permissionD));
                getActivity().finish();
                break;

            case 3:
                if (pickupMarker != null) {
                    pickupMarker.remove();
                    pickupMarker = null;
                }
                pickupLatLng = null;
                break;
        }
    }

    @Override
    public void onNegative(int which) {
        // Same handling as onNeutral.
        if (J0() == null || C0() == null) return;

        switch (which) {
            case 2:
                CustomToast.showLong(getContext().getApplicationContext(),
                        k1(R.string.The_app_is_unable_to_function_without_the_permissionD));
                getActivity().finish();
                break;

            case 3:
                if (pickupMarker != null) {
                    pickupMarker.remove();
                    pickupMarker = null;
                }
                pickupLatLng = null;
                break;
        }
    }

    @Override
    public void onPositive(int which) {
        // Purpose 2 opens this app's details page in the system settings. Purpose 3 opens the
        // messaging app with the pickup position and raises the sent count.
        if (J0() == null || C0() == null) return;

        switch (which) {
            case 2:
                {
                    // Open the settings of this app so the permission can be granted there
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", C0().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }

                break;

            case 3:
                if (trackerItem == null) {
                    return;
                }

                String telNumber = trackerItem.ctrlTelNumber;
                if (!TextUtils.isEmpty(telNumber)) {

                    // Example: "+5491123" is written as "+541123" and "+5255" as "+52155", while
                    // numbers starting with "+521" stay as they are.
                    if (telNumber.startsWith("+549")) {
                        telNumber = telNumber.replace("+549", "+54");

                    } else if (telNumber.startsWith("+521")) {
                        // kept as it is
                    } else if (telNumber.startsWith("+52")) {
                        telNumber = telNumber.replace("+52", "+521");
                    }
                }

                // pickupLatLng is set in onMapLongClick before this dialog is shown and is restored from onSaveInstanceState
                // after recreation, so it is expected here.
                if (!TextUtils.isEmpty(telNumber)) {
                    String uri = "smsto:" + telNumber;
                    // The body has two resource strings and a map query built from pickupLatLng at
                    // zoom 12.
                    String msgBody = k1(R.string.GeoFamily) + "\n" +
                            k1(R.string.Pickup_Location) + "\n" +
                            "https://maps.google.com/maps?q=" + pickupLatLng.latitude + "," + pickupLatLng.longitude +
                            "&z=12" + "\n";

                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
                    intent.putExtra("sms_body", msgBody);

                    try {
                        startActivity(intent);

                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        CustomToast.showLong(getContext().getApplicationContext(),
                                getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                    }

                    // add count
                    int sentCount = PrefsHelper.getInt2(J0(), "TD_LC_SM_SNT_CNT", 0);
                    // The count goes up each time this branch runs with a number, and
                    // onMapLongClick compares it with 3.
                    PrefsHelper.putInt(J0(), "TD_LC_SM_SNT_CNT", sentCount + 1);
                }
                break;
        }
    }


    @Override
    public void onSubmit(long dateMillis, String message) {
        // Turns the draft into a pickup: cause 4, causeExtra set to dateMillis as text and msg set
        // to the message. It is sent to TrackerReportService in an intent, and the draft reference
        // is dropped. A withdrawn account or an expired period cancels the draft instead.
        if (getActivity() == null) return;

        if (pickupWayPoint != null) {
            if (trackerItem.billingData.getPairingState() == 2) {
                // the account has been withdrawn
                AppUtils.showOkDialog(J0(), k1(R.string.Alert), k1(R.string.You_are_no_longer_available_because_you_have_withdrawn_the_accountD));
                onCancel();
                return;
            }

            try {
                if (trackerItem.isServicePeriodExpired()) {
                    String msg = k1(R.string.Not_Allowed) + ".\n" +
                            k1(R.string.The_extension_of_service_period_is_required_from_the_controller_userD);

                    AppUtils.showOkDialog(J0(), k1(R.string.Alert), msg);
                    onCancel();
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!isOngoing) {
                // Switch back to the ongoing view from today so the new pickup is shown
                Calendar c = Calendar.getInstance();
                pickupYear = c.get(Calendar.YEAR);
                pickupMonth = c.get(Calendar.MONTH);
                pickupDay = c.get(Calendar.DAY_OF_MONTH);
                pickupTimeMillis = AppUtils.startOfToday();
                isOngoing = true;
                pickupEndMillis = 0;

                showStatusTextTimed(k1(R.string.LoadingD));
                androidx.loader.app.LoaderManager.getInstance(this).restartLoader(101, null, this);
            }

            long trackerTimeStamp = pickupWayPoint.timeStamp;
            // The fields set here are what loader 101 later filters on: cause 4, with the pickup
            // time as cause_ext.
            pickupWayPoint.cause = 4;
            String pickupTimeString = String.valueOf(dateMillis);
            pickupWayPoint.causeExtra = pickupTimeString;  // the pickup time
            pickupWayPoint.msg = message;

            // Remember the location so that its marker is selected after reloading
            pendingLatLng = AppUtils.roundLatLng(new LatLng(pickupWayPoint.lati, pickupWayPoint.longi));

            Intent intent = new Intent(J0(), TrackerReportService.class);
            intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);

            intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 2);

            intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.TRNSNTPCKPWPPTY", pickupWayPoint);

            // From API 26 the service is started with startForegroundService, which requires it to
            // call startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                C0().startForegroundService(intent);

            } else {
                C0().startService(intent);
            }

            pickupWayPoint = null;
        }
    }

    @Override
    public void onCancel() {
        // A draft way point is only shown by its transient marker.
        if (transientMarker != null) {
            transientMarker.remove();
            transientMarker = null;
        }

        if (pickupWayPoint != null) {
            pickupWayPoint = null;
        }
    }

    /**
     * Deletes sent cause 4 way points of the loaded tracker whose cause_ext lies in the chosen
     * range, with the same bound rules as loader 101; a bound of 0 leaves that side open. Without
     * a loaded tracker objectId nothing is deleted and the activity finishes.
     */
    @Override
    public void onDeleteRangeSelected(long fromDate, long toDate) {
        if (J0() == null || C0() == null) return;

        String minTimeStamp = String.valueOf(fromDate);
        String maxTimeStamp = String.valueOf(toDate);

        String locationSearchCriteria = "";
        String trackerObjectId = "", temp;
        String[] locationSearchArgs = null;
        Boolean canDeleteLocations = true;

        // canDeleteLocations stays true only with a loaded tracker that has an objectId, so the
        // delete below always carries the tracker filter.
        if (trackerLoaded && trackerItem != null && !TextUtils.isEmpty(trackerItem.objectId)) {
            temp = "trackeritemobjectid=?";
            trackerObjectId = temp;

        } else {
            canDeleteLocations = false;
        }


        if (canDeleteLocations) {

            if (fromDate != 0) {
                if (toDate == 0) {
                    // Only the start of the range is set.
                    temp = "cause=4 AND sent=1 AND cause_ext>='" + minTimeStamp + "'";
                    locationSearchCriteria = temp;

                } else {
                    // Select only waypoints within the range of both ends.
                    temp = "cause=4 AND sent=1 AND cause_ext>='" + minTimeStamp + "' AND cause_ext<='" + maxTimeStamp + "'";
                    locationSearchCriteria = temp;
                }

            } else {
                if (toDate == 0) {
                    // No range, that is, target all waypoints.
                    temp = "cause=4 AND sent=1";
                    locationSearchCriteria = temp;

                } else {
                    // Only the end of the range is set.
                    temp = "cause=4 AND sent=1 AND cause_ext<='" + maxTimeStamp + "'";
                    locationSearchCriteria = temp;
                }
            }

            if (!TextUtils.isEmpty(locationSearchCriteria) && !TextUtils.isEmpty(trackerObjectId)) {
                locationSearchCriteria += " AND " + trackerObjectId;
                locationSearchArgs = new String[]{trackerItem.objectId};
            }

            // The time bounds are in the selection text and the objectId is the only bound
            // argument.
            C0().getContentResolver().delete(WaypointContentUri.contentUri,
                    locationSearchCriteria,
                    locationSearchArgs);

        } else {

            CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.Not_doneD));
            getActivity().finish();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Switches to a one-day range from local midnight of the picked day to 86,400,000 ms
        // later, then reloads loader 101. It acts only while the picker view is shown and its
        // dialog fragment is still found by tag.
        if (getActivity() == null) return;

        // A picker view that is not on screen changes nothing.
        if (view.isShown()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment f5 = fm.findFragmentByTag("VWDTPCKRDLGTMNGA");
            if (f5 != null) {


                isOngoing = false;
                pickupYear = year;
                pickupMonth = month;
                pickupDay = day;

                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, pickupYear);
                c.set(Calendar.MONTH, pickupMonth);
                c.set(Calendar.DAY_OF_MONTH, pickupDay);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                pickupTimeMillis = c.getTimeInMillis();
                pickupEndMillis = pickupTimeMillis + TimeUnit.HOURS.toMillis(24);

                showStatusTextTimed(k1(R.string.LoadingD));

                androidx.loader.app.LoaderManager.getInstance(this).restartLoader(101, null, this);
            }
        }
    }

    @Override
    public void onViewRangeSelected(int target, long fromDate, long toDate) {

    }


    /**
     * Returns base + index × (1 − base) / recentSize, rising from just above base at index 1 to
     * 1.0 at index recentSize; base gets smaller as the list grows. Example: 30 recent way points
     * use base 0.54, giving about 0.555 at index 1 and 1.0 at index 30. Callers pass a recentSize
     * of at least 1.
     */
    private float computeMarkerScale(int recentSize, int index) {
        float base;
        if (recentSize <= 5) {
            base = 0.65f;

        } else if (recentSize <= 20) {
            base = 0.57f;

        } else if (recentSize <= 40) {
            base = 0.54f;

        } else if (recentSize <= 80) {
            base = 0.5f;

        } else if (recentSize <= 160) {
            base = 0.47f;

        } else if (recentSize <= 360) {
            base = 0.44f;

        } else {
            base = 0.4f;
        }

        // Example: recentSize 5 and index 5 give 0.65 + 5 × 0.35 / 5 = 1.0, the full 48 dp icon.
        float temp = (index * (1f - base)) / recentSize;
        return (base + temp);
    }

    /****************************************************************/
    /* Defined Callbacks and callouts and callins
    /****************************************************************/
    @org.greenrobot.eventbus.Subscribe
    public void onTrackerServiceEvent(final TrackerServiceEvent e) {
        // With no threadMode given, EventBus calls this on the thread that posted the event.
        if (J0() == null || C0() == null) return;

        MyApplication ctx = ((MyApplication) J0().getApplicationContext());

        if (!ctx.isModeTwo()) {
            return;
        }

        // Only type 5 is handled: code 1 shows the message as a toast, code −1 as an alert, and
        // other codes do nothing.
        if (e.type == 5) {
            if (e.code == 1) {
                CustomToast.showLong(J0().getApplicationContext(), e.message);

            } else if (e.code == -1) {
                AppUtils.showOkDialog(J0(), k1(R.string.Alert), e.message);
            }
        }
    }

    /**
     * Type 17 resets the range to today and reloads, as onStart does after a date change, but only
     * while the screen is on.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onSystemEvent(SystemEvent e) {
        if (J0() == null || C0() == null) return;

        if (e.type == 17) {
            if (trackerItem != null) {

                // Only react while the screen is on.
                if (AppUtils.isScreenOn(J0())) {

                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Date_has_been_changedD));

                    // set current date
                    Calendar c = Calendar.getInstance();
                    pickupYear = c.get(Calendar.YEAR);
                    pickupMonth = c.get(Calendar.MONTH);
                    pickupDay = c.get(Calendar.DAY_OF_MONTH);
                    pickupTimeMillis = AppUtils.startOfToday();
                    isOngoing = true;
                    pickupEndMillis = 0;

                    showStatusTextTimed(k1(R.string.LoadingD));
                    androidx.loader.app.LoaderManager.getInstance(this).restartLoader(101, null, this);
                }
            }
        }
    }

    /**
     * Created on each onStart and unregistered in onStop; it stays null until the first onStart.
     */
    private BroadcastReceiver timeTickReceiver;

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
