package com.cyvenex.geo_quest.geofamily.tracking;

import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.lifecycle.c_2;
import androidx.loader.app.LoaderManager;

import app.settings.PrefsHelper;
import app.util.AppUtils;
import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.database.WaypointContentUri;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e_2;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Map fragment that draws one tracker's waypoints, zones and route, in live view (mode 0) or
 * history view (mode 1). Nearly every callback it receives is routed through this class, so its
 * fields are shared state across many entry points.
 */
public class TrackingMapFragment extends SupportMapFragment
        implements e_2, c_2,
        GoogleMap.g_2,
        GoogleMap.h_2,
        GoogleMap.k_2,
        AdapterView.OnItemSelectedListener, View.OnTouchListener, View.OnClickListener,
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
        DocumentDialogFragment.OnDocumentDialogFragListener {

    private GoogleMap googleMap;
    private TrackerItem trackerItem = null;

    private final ArrayList<WayPoint> wayPoints = new ArrayList<>();
    private final ArrayList<WayPoint> historyWayPoints = new ArrayList<>();

    private TextView bottomInfoText;

    private LinearLayout controlsLayout;

    private int mode;

    private TrackingHandler handler;

    private List<Marker> markers;
    private List<Marker> liveMarkers;
    private List<Circle> circles;

    private ValueAnimator animator;
    private com.google.android.gms.maps.model.e_2 routePolyline;
    private List<com.google.android.gms.maps.model.e_2> polylines;

    private TextView statusText3;

    private ImageButton centerButton;
    private ImageButton directionsButton;

    private List<Marker> historyMarkers;

    private LatLng lastLatLng;

    private float accuracyThreshold;

    private LatLng lastLatLng2;

    /**
     * In live view this stays 0L. deleteTrackDataInRange treats 0L as having no upper bound.
     */
    private long endTime;
    private long liveViewStartTime;

    private boolean initialStateLoaded = false;

    /**
     * Set only by redrawRouteUpTo, and only when the whole route has been drawn.
     */
    private int routeIndex = 0;

    private int pendingCount = 0;

    /**
     * Posted against statusText3 to clear the message later. It returns early when C0() is null,
     * leaving the text as it is.
     */
    private final Runnable hideMessageRunnable = new Runnable() {
        public void run() {
            if (C0() == null) return;

            statusText3.setText("");
            statusText3.setVisibility(View.GONE);
            initialStateLoaded = false;
        }
    };

    /**
     * Removes all route overlays and then redraws zones and waypoints from trackerItem and
     * wayPoints. Removal runs first so old overlays are never left under the new ones.
     */
    private void clearRouteOverlays() {
        for (Marker markerObj : markers) {
            markerObj.e();
            markerObj.g();
        }
        for (Circle circleObj : circles) {
            circleObj.c();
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

        if (J0() == null) {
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

                final LatLng centerCircle = circleObj.a();

                // Each circle adds four destinationPoint results, at bearings 90, 180, 270 and 360
                // (360 is north), each at distance b() / 1000.0. This widens the bounds past a
                // single point per circle.
                LatLng itemPointE = AppUtils.destinationPoint(
                        centerCircle,
                        circleObj.b() / 1000.0,
                        90);
                builder.include(itemPointE);

                LatLng itemPointS = AppUtils.destinationPoint(
                        centerCircle,
                        circleObj.b() / 1000.0,
                        180);
                builder.include(itemPointS);

                LatLng itemPointW = AppUtils.destinationPoint(
                        centerCircle,
                        circleObj.b() / 1000.0,
                        270);
                builder.include(itemPointW);

                LatLng itemPointN = AppUtils.destinationPoint(
                        centerCircle,
                        circleObj.b() / 1000.0,
                        360);
                builder.include(itemPointN);
            }

            for (Marker markerObj : liveMarkers) {
                builder.include(markerObj.b());
            }

            for (Marker markerObj : historyMarkers) {
                builder.include(markerObj.b());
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
            googleMap.d(cameraUpdate);
        } else if (liveMarkers.size() > 0 || historyMarkers.size() > 0 || lastLatLng != null || p != null) {

            if (lastLatLng != null) {
                builder.include(lastLatLng);
            }

            for (Marker markerObj : liveMarkers) {
                builder.include(markerObj.b());
            }

            for (Marker markerObj : historyMarkers) {
                builder.include(markerObj.b());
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
            googleMap.d(cameraUpdate);
        } else {
            // No points to include: build() would throw here, so a fixed camera update is used.
            final CameraUpdate cameraUpdate = CameraUpdateFactory.d(15);
            googleMap.d(cameraUpdate);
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

        if (J0() == null) {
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

                final LatLng centerCircle = circleObj.a();

                LatLng itemPointE = AppUtils.destinationPoint(
                        centerCircle,
                        circleObj.b() / 1000.0,
                        90);
                builder.include(itemPointE);

                LatLng itemPointS = AppUtils.destinationPoint(
                        centerCircle,
                        circleObj.b() / 1000.0,
                        180);
                builder.include(itemPointS);

                LatLng itemPointW = AppUtils.destinationPoint(
                        centerCircle,
                        circleObj.b() / 1000.0,
                        270);
                builder.include(itemPointW);

                LatLng itemPointN = AppUtils.destinationPoint(
                        centerCircle,
                        circleObj.b() / 1000.0,
                        360);
                builder.include(itemPointN);
            }

            for (Marker markerObj : liveMarkers) {
                builder.include(markerObj.b());
            }

            for (Marker markerObj : historyMarkers) {
                builder.include(markerObj.b());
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
            googleMap.d(cameraUpdate);
        } else if (liveMarkers.size() > 0 || historyMarkers.size() > 0 || lastLatLng != null) {

            if (lastLatLng != null) {
                builder.include(lastLatLng);
            }

            for (Marker markerObj : liveMarkers) {
                builder.include(markerObj.b());
            }

            for (Marker markerObj : historyMarkers) {
                builder.include(markerObj.b());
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
            googleMap.d(cameraUpdate);

        } else {
            final CameraUpdate cameraUpdate = CameraUpdateFactory.d(15);
            googleMap.d(cameraUpdate);
        }
    }

    private void hideBottomText() {
        // Stops durationUpdater so it cannot refill the text after it has been hidden.
        bottomInfoText.removeCallbacks(durationUpdater);
        bottomInfoText.setText("");
        bottomInfoText.setVisibility(View.GONE);
    }

    /**
     * Fits the camera to every entry in wayPoints. An empty list gets the fixed update, because
     * build() cannot be called on an empty builder.
     */
    private void zoomToWayPoints() {
        if (googleMap == null) {
            return;
        }

        if (J0() == null) {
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
            googleMap.d(cameraUpdate);
        } else {
            final CameraUpdate cameraUpdate = CameraUpdateFactory.d(15);
            googleMap.d(cameraUpdate);
        }
    }

    /**
     * Removes live markers and route lines and empties their lists. routePolyline is removed from
     * the map but the field keeps its reference.
     */
    private void clearWayPointOverlays() {
        for (Marker m : liveMarkers) {
            m.e();
            m.g();
        }
        liveMarkers.clear();

        if (routePolyline != null) {
            routePolyline.a();
        }

        for (com.google.android.gms.maps.model.e_2 p : polylines) {
            p.a();
        }
        polylines.clear();
    }

    /**
     * Sets liveViewStartTime and endTime from preferences, the saved state or the current time. It
     * does nothing if J0() or C0() is null, or if mode is not 0 or 1.
     */
    private void restoreViewState(Bundle savedInstanceState) {

        long liveViewMenuPosition;
        if (J0() == null) {
            return;
        }

        if (C0() == null) {
            return;
        }

        // mode 0: live view, mode 1: history view
        if (mode == 0 ||
                mode == 1) {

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
                if (mode == 1) {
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

                    if (mode == 0) {
                        endTime = 0L;
                    } else if (mode == 1) {
                        endTime = LiveViewDateTimeMap.get("DINDDTTMND");
                    }
                } else {
                    // No stored map: the range starts now. In history view it also ends now.
                    if (mode == 0) {
                        liveViewStartTime = System.currentTimeMillis();
                        endTime = 0L;
                    } else if (mode == 1) {
                        liveViewStartTime = System.currentTimeMillis();
                        endTime = System.currentTimeMillis();
                    }

                }

            } else {

                // These values are offsets in seconds before now, indexed by menu position. The
                // value -5 means start of today.
                final int[] liveViewTimeRangeValues = getResources().getIntArray(valueSetResource);
                if (mode == 0) {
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
                } else if (mode == 1) {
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
        if (J0() == null) {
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
            m.g();
        }
        liveMarkers.clear();

        if (routePolyline != null) {
            routePolyline.a();
        }

        for (com.google.android.gms.maps.model.e_2 p : polylines) {
            p.a();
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
        C0().getContentResolver().delete(WaypointContentUri.CONTENT_URI,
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
                if (m.f()) {
                    upcomingPoiObjectId = m.d();
                    // c() must hold a decimal timestamp. Long.parseLong throws
                    // NumberFormatException on null or non-numeric text.
                    timeStamp = Long.parseLong(m.c());
                    for (WayPoint item : historyWayPoints) {
                        if (item.timeStamp == timeStamp) {
                            if (upcomingPoiObjectId != null) {
                                if (upcomingPoiObjectId.equals("upcmngpkpmkr") ||
                                        upcomingPoiObjectId.equals("obsltpkmkr")) {
                                    m.m();
                                    AppUtils.fadeIn(centerButton);
                                    AppUtils.fadeIn(directionsButton);
                                    lastLatLng2 = m.b();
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

                if (m.f()) {

                    objectId = m.d();
                    // In the live loop, a null c() fails here with a NullPointerException instead
                    // of inside parseLong.
                    Objects.requireNonNull(m.c());
                    timeStamp = Long.parseLong(m.c());

                    for (WayPoint item : wayPoints) {
                        if (item.timeStamp == timeStamp) {
                            if (objectId != null) {
                                if (objectId.equals("WPMKPYTER")) {
                                    m.m();
                                    AppUtils.fadeIn(centerButton);
                                    AppUtils.fadeIn(directionsButton);
                                    lastLatLng2 = m.b();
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

}
