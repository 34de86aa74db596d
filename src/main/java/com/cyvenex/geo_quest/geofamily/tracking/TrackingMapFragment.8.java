package com.cyvenex.geo_quest.geofamily.tracking;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.b_2;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.c_2;
import androidx.loader.app.LoaderManager;

import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.CircularZone;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e_2;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import res.ThemeColors;
import app.settings.PrefsHelper;
import app.util.AppUtils;

public class TrackingMapFragment extends SupportMapFragment implements e_2,
        c_2,
        GoogleMap.g_2,
        GoogleMap.h_2,
        GoogleMap.k_2,
        AdapterView.OnItemSelectedListener,
        View.OnTouchListener,
        View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        GoogleMap.i_2,
        GoogleMap.d_2,
        DateTimeRangeSelectionDialogFragment.OnDateTimeRangeSelectionListener,
        SeekBar.OnSeekBarChangeListener,
        IntervalDurationSetupDialogFragment.OnIntervalDurationListener,
        RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener,
        LocationSmsDialogFragment.OnLocationSmsListener,
        DatePickerDialog.OnDateSetListener,
        SosReceivedDialogFragment.OnSosReceivedListener,
        DocumentDialogFragment.OnDocumentDialogFragListener  {

    private ValueAnimator animator;
    private int viewMode;
    private Spinner intervalSpinner;
    private GoogleMap googleMap;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    private List<Marker> liveMarkers;
    private ImageButton directionsButton;
    private Polyline routePolyline;
    private ImageButton centerButton;
    private List<Marker> historyMarkers;
    private LatLng lastLatLng2;
    private List<Marker> markers;
    public View infoPanel;
    private List<com.google.android.gms.maps.model.c_2> circles;
    private List<Polyline> polylines;
    private TextView bottomInfoText;
    private TrackingHandler handler;
    private TextView statusText2;
    private LinearLayout controlsLayout;
    private TextView statusText3;
    private SosReceivedDialogFragment sosDialog = null;
    private TrackerItem trackerItem = null;
    private Snackbar pairingSnackbar = null;
    private Snackbar errorSnackbar = null;
    private int selectedIndex = -1;
    private final Timer timer = new Timer();
    private TimerTask timerTask = null;
    private boolean isRefreshing = false;
    private boolean isFollowing = false;
    private long selectedTimeStamp = 0L;
    private boolean initialStateLoaded = false;
    private int counterT1 = 0;
    private int queryServerCount = 0;
    private long timeElapsed = 0L;

    private final Runnable hideMessageRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable can fire up to 15 seconds after it was posted, so it does nothing once
            // C0() returns null.
            if (C0() == null) return;
            statusText3.setText("");
            statusText3.setVisibility(View.GONE);
            // Cleared here and set in showStatusMessage, so the flag is true exactly while a
            // self-hiding message is on screen.
            initialStateLoaded = false;
        }
    };

    /**
     * Handles location updates.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {

            super.onLocationResult(locationResult);
            Location location = locationResult.getLastLocation();

            // Only a non-null location is passed on to handleLocation.
            if (location != null) {
                handleLocation(location);
            }
        }
    };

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

                    // A tracker requested through pendingTrackerObjectId takes priority. SOS
                    // registrations are only checked when no such request exists.
                    if (!TextUtils.isEmpty(((MainActivity) C0()).pendingTrackerObjectId)) {
                        int index = 0;
                        for (TrackerItem item : trackerList) {
                            if (!item.objectId.equals(((MainActivity) C0()).pendingTrackerObjectId)) {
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
                                selectedTimeStamp = ((MainActivity) C0()).pendingTimeStamp;
                            }
                            foundRequestedTracker = true;
                            break;
                        }
                        ((MainActivity) C0()).pendingTrackerObjectId = null;
                    } else {
                        MyApplication application = (MyApplication) C0().getApplicationContext();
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
                                        if (C0().H().i0("ssrcddltnmgdos") == null) {
                                            sosDialog = SosReceivedDialogFragment.newInstance(sosTracker.trackerName, registrationKey);
                                            FragmentTransaction ft = C0().H().m();
                                            ft.add(sosDialog, "ssrcddltnmgdos");
                                            ft.h();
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
                    errorSnackbar.r();
                }
            } else {
                // With no trackers, the spinner shows a single placeholder item and position 0 is
                // stored.
                selectedIndex = 0;
                resetTrackerState();
                controlsLayout.setVisibility(View.INVISIBLE);
                clearMapOverlays();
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
                    pairingSnackbar.r();
                }
                View view = m1();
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
                                    if (C0() == null) return;
                                    // The add screen opens only while isOnline() is true.
                                    // Otherwise the click does nothing.
                                    if (((MyApplication) C0().getApplicationContext()).isOnline()) {
                                        ((MainActivity) C0()).openAddTracker();
                                    }
                                }
                            });
                    // The two messages are joined with a newline, and the text view is allowed six
                    // lines to show them.
                    errorSnackbar.S();
                    ((TextView) errorSnackbar.B().findViewById(R.id.snackbar_text))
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
        Bitmap source = BitmapFactory.decodeResource(e1(), iconResId);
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
        if (J0() == null) return;
        if (wayPoints == null) return;
        if (googleMap == null) return;

        float linePixelDepth = AppUtils.dpToPx(J0(), 3.5f);

        PolylineOptions polylineOptions = new PolylineOptions()
                .width(linePixelDepth)
                .color(ThemeColors.accentColor)
                .geodesic(true);

        for (int index = 0; index < wayPoints.size(); index++) {
             polylineOptions.add(new LatLng(wayPoints.get(index).lati, wayPoints.get(index).longi));
        }

        // Only the latest route is held here, and resetTrackingTimer removes just that one.
        routePolyline = googleMap.addPolyline(polylineOptions);
    }

    private void showStatusText(String text) {
        statusText2.setVisibility(View.VISIBLE);
        // No hide is posted here, so the text stays. Removing callbacks also cancels a hide still
        // pending from showStatusTextBriefly.
        statusText2.removeCallbacks(hideStatusRunnable);
        statusText2.setText(text);
    }

    private void drawSegment(WayPoint wayPoint, WayPoint startPoint) {
        if (googleMap == null) return;
        if (J0() == null) return;

        float linePixelDepth = AppUtils.dpToPx(J0(), 3.5f);

        PolylineOptions polylineOptions = new PolylineOptions()
                .width(linePixelDepth)
                .color(ThemeColors.accentColor)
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
        statusText2.setVisibility(View.VISIBLE);
        statusText2.removeCallbacks(hideStatusRunnable);
        statusText2.setText(text);
        statusText2.postDelayed(hideStatusRunnable, 3000L);
    }

    /**
     * Adds a marker for every way point, opens the info window of the selected one
     * (or of the last one when none is selected yet) and then draws the route.
     */
    private void drawWayPoints(ArrayList<WayPoint> wayPoints) {
        // An empty list adds no markers and leaves the selection untouched, but drawRoute still
        // runs.
        int size = wayPoints.size();
        for (int index = 0; index < size; index++) {
            int next = index + 1;
            float zIndex = computeZIndex(size, next);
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
                        googleMap.j(new WayPointInfoWindowAdapter(C0(), wayPoints.get(index), wayPoints.get(next),
                                trackerItem.trackerPhotoFile));
                    } else {
                        googleMap.j(new WayPointInfoWindowAdapter(C0(), wayPoints.get(index), null,
                                trackerItem.trackerPhotoFile));
                    }
                    marker.m();
                    AppUtils.fadeIn(centerButton);
                    AppUtils.fadeIn(directionsButton);
                    lastLatLng2 = marker.getPosition();
                    // The info panel is refreshed only while it is visible.
                    if (infoPanel.getVisibility() == View.VISIBLE) {
                        updateInfoPanel();
                    }
                }
            } else if (index == lastIndex && marker != null) {
                googleMap.j(new WayPointInfoWindowAdapter(C0(), wayPoints.get(index), null,
                        trackerItem.trackerPhotoFile));
                marker.m();
                AppUtils.fadeIn(centerButton);
                AppUtils.fadeIn(directionsButton);
                lastLatLng2 = marker.getPosition();
                if (infoPanel.getVisibility() == View.VISIBLE) {
                    updateInfoPanel();
                }
                selectedTimeStamp = wayPoints.get(index).timeStamp;
            }
        }
        drawRoute(wayPoints);
    }

    private void requestLocationUpdates() {
        if (J0() == null) return;

        // Updates are requested when at least one of the fine or coarse location checks returns 0.
        if (b_2.a(J0(), "android.permission.ACCESS_FINE_LOCATION") != 0
                && b_2.a(J0(), "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            return;
        }
        if (fusedLocationClient == null) return;
        if (locationRequest == null) return;

        // Results are delivered on the main looper, so handleLocation runs on the UI thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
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
        Bitmap source = BitmapFactory.decodeResource(e1(), iconId);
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
            m.g();
        }
        liveMarkers.clear();
        if (routePolyline != null)  routePolyline.a();

        for (Polyline p : polylines) {
            p.a();
        }
        polylines.clear();

        // The first tick is immediate, and later ticks come every counterT1 milliseconds.
        // Timer.schedule rejects a period below 1.
        timer.schedule(timerTask, 0L, counterT1);
    }

    private void drawZones(TrackerItem trackerItem) {
        Marker zoneMarker;
        if (!TextUtils.isEmpty(trackerItem.homeZone.zoneName)) {
            LatLng latLng = new LatLng(trackerItem.homeZone.lati, trackerItem.homeZone.longi);

            // The home zone uses type 0.
            zoneMarker = addMarker(latLng, 0);
            drawCircle(latLng, trackerItem.homeZone.radius, 0);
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
                drawCircle(latLng, v.radius, zoneType);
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
                drawCircle(latLng, v.radius, zoneType);
            }

            counter++;
        }

        // zoneMarker ends up as the last zone drawn. No-go zones come after care zones, which come
        // after the home zone.
        if (zoneMarker != null) zoneMarker.e();
    }
}
