package com.cyvenex.geo_quest.geofamily.tracking;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.lifecycle.c_2;
import androidx.loader.app.LoaderManager;

import app.settings.PrefsHelper;
import app.util.AppUtils;
import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e_2;
import com.google.android.material.snackbar.Snackbar;
import com.parse.Parse;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import events.PushEvent;
import org.json.JSONException;
import org.json.JSONObject;
import res.ThemeColors;

/**
 * Map screen for the selected tracker. It reacts to tracker picks in the toolbar spinner, to the
 * route player's seek bars and to push events about the tracker on show.
 */
public class TrackingMapFragment extends SupportMapFragment
        implements
        e_2,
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
        DocumentDialogFragment.OnDocumentDialogFragListener{

    private androidx.fragment.app.c_2 crossLocationPermissionDialog = null;
    private androidx.fragment.app.c_2 serviceExpiredDialog = null;
    private TrackerItem trackerItem = null;

    private Snackbar pairingSnackbar = null;
    private Snackbar errorSnackbar = null;

    private GoogleMap googleMap;

    /**
     * -1 until a tracker position has been chosen. Each new choice is also saved under
     * "TRACKER_POSITION".
     */
    private int selectedIndex = -1;

    private final ArrayList<WayPoint> wayPoints = new ArrayList<>();

    private final ArrayList<WayPoint> historyWayPoints = new ArrayList<>();

    private List<com.google.android.gms.maps.model.c_2> circles;

    private List<com.google.android.gms.maps.model.d_2> markers;
    private List<com.google.android.gms.maps.model.e_2> polylines;
    ArrayList<WayPoint> pendingPoints = new ArrayList<>();
    private boolean dataLoaded = false, isRefreshing = false;
    private long selectedTimeStamp = 0;

    private ValueAnimator animator;
    private TrackingHandler handler;

    private boolean forceReload = false;

    /**
     * 0 means the player is idle. Every tracker switch or clear puts it back to 0, together with
     * routeIndex and speedChanged. A speed change is flagged only while it is 2.
     */
    private int playState = 0;
    private int routeIndex = 0;
    /**
     * Milliseconds per step, never below 100 once the user has moved the speed bar. It is shown as
     * seconds, so 1500 reads "1.5 SEC".
     */
    private int playSpeed = 0;
    private int viewMode;
    private boolean speedChanged = false;

    private ViewGroup controlContainer;
    public View infoPanel;

    private TextView infoText;

    private TextView distanceText;

    private TextView speedText;

    private LinearLayout controlsLayout;
    private SeekBar speedSeekBar;
    private int pendingCount = 0;
    private long lastUpdateTime = 0L;

    /**
     * Only the toolbar spinner is handled. Nothing happens while the fragment is detached (C0() is
     * null) or before the activity reports its data as loaded.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int sid = parent.getId();
        if (C0() == null)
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

                // Picking the same tracker again without forceReload only refreshes the pairing
                // state and view; nothing is reloaded.
                if (item.equals(trackerItem) && !forceReload) {
                    showPairingStatus();

                    if (viewMode == 0 && !TextUtils.isEmpty(trackerItem.trackerPhotoFile)) {
                        findSelectedWayPoint();
                    }
                    if (!dataLoaded && viewMode == 0 && googleMap != null)
                        zoomToFitAll(true);
                    return;
                }
                boolean needsInit = false, needsRefresh = false, needsCache = false, borderChanged = false, policyChanged = false;

                // 1: one of the two special tracker entries, 2: a regular tracker
                int tq = 0;
                // A switch to a different tracker, or a forced reload. forceReload is cleared here
                // only for the two special entries.
                if (trackerItem == null || !item.objectId.equals(trackerItem.objectId) || forceReload) {
                    if(item.objectId.equals("DDPNDNGBJCTIDDDA") || item.objectId.equals("DLTPNDBJCTIDETEL")) {
                        tq = 1;
                        if(forceReload) forceReload = false;
                    } else {
                        tq = 2;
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
                        for (com.google.android.gms.maps.model.d_2 marker : markers) {
                            marker.e();
                            marker.g();
                        }
                        for (com.google.android.gms.maps.model.c_2 circle : circles) {
                            circle.c();
                        }
                        markers.clear();
                        circles.clear();

                        clearWayPointOverlays();

                        // Playback of the old route must stop before its waypoints are replaced.
                        if (playState != 0) {

                            cancelRefreshTask();
                            AppUtils.fadeOut(controlContainer);
                            routeIndex = 0;
                            playState = 0;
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
                                showTemporaryMessage(k1(R.string.Locatable_Time) + ": " + (startTimeInTodayFormat + " ~ " + endTimeInTodayFormat));

                            } else {
                                showTemporaryMessage(k1(R.string.By_privacy_settings_you_cannot_locate_the_tracker_todayD));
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
                // the same tracker (tq 0) starts neither.
                if (tq == 2) {

                    if (needsInit) {
                        showTimedWarning(k1(R.string.LoadingD));
                        LoaderManager.getInstance(this).c(100, null, this);
                        LoaderManager.getInstance(this).c(101, null, this);
                    } else {
                        selectedTimeStamp = 0L;
                        showTimedWarning(k1(R.string.LoadingD));
                        LoaderManager.getInstance(this).e(100, null, this);
                        LoaderManager.getInstance(this).e(101, null, this);
                    }

                    // Pairing state is handled only when the spinner row id is positive. Pairing
                    // state 1 makes sure a prangsts entry of 2 exists; any other state removes the
                    // entry and dismisses the pairing snackbar.
                    if (id > 0) {

                        if (trackerItem.billingData.getPairingState() == 1) {

                            if (!hasPrngStatus(trackerItem.objectId)) {
                                app.putPrangstsEntry(trackerItem.objectId, 2);
                            }
                            showPairingStatus();
                        } else {

                            if (hasPrngStatus(trackerItem.objectId)) {
                                app.removePrangstsEntry(trackerItem.objectId);
                            }
                            if (pairingSnackbar != null) pairingSnackbar.r();
                        }
                    }
                } else if (tq == 1) {

                    // The special entries have no route. The map is cleared and zoomed out, and
                    // pairing follows the objectId instead of billing data.
                    for (com.google.android.gms.maps.model.d_2 marker : markers) {
                        marker.g();
                    }
                    for (com.google.android.gms.maps.model.c_2 circle : circles) {
                        circle.c();
                    }
                    markers.clear();
                    circles.clear();

                    clearWayPointOverlays();

                    if (playState != 0) {

                        cancelRefreshTask();
                        AppUtils.fadeOut(controlContainer);
                        routeIndex = 0;
                        playState = 0;
                        speedChanged = false;
                    }
                    wayPoints.clear();
                    if (googleMap != null)
                        zoomToFitAll(false);

                    if (id > 0) {

                        if (trackerItem.objectId.equals("DDPNDNGBJCTIDDDA")) {

                            if (!hasPrngStatus(trackerItem.objectId)) {
                                app.putPrangstsEntry(trackerItem.objectId, 2);
                            }
                            showPairingStatus();
                        } else if (trackerItem.objectId.equals("DLTPNDBJCTIDETEL")) {

                            if (hasPrngStatus(trackerItem.objectId)) {
                                app.removePrangstsEntry(trackerItem.objectId);
                            }
                            if (pairingSnackbar != null) pairingSnackbar.r();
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

                for (com.google.android.gms.maps.model.d_2 marker : markers) {
                    marker.g();
                }
                for (com.google.android.gms.maps.model.c_2 circle : circles) {
                    circle.c();
                }
                markers.clear();
                circles.clear();

                clearWayPointOverlays();

                if (playState != 0) {

                    cancelRefreshTask();
                    AppUtils.fadeOut(controlContainer);
                    routeIndex = 0;
                    playState = 0;
                    speedChanged = false;
                }
                wayPoints.clear();

                if (googleMap != null)
                    zoomToFitAll(false);

                if (id > 0) {

                    if (pairingSnackbar != null) pairingSnackbar.r();

                    final View snackbarRootView =  m1();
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
                        errorSnackbar.S();
                        ((TextView) errorSnackbar.B().findViewById(R.id.snackbar_text)).setMaxLines(6);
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
                int pp = progress;
                // The speed bar can go below 100, but the stored step time never does.
                if (pp < 100) pp = 100;
                if (playState == 2) {

                    if (playSpeed != pp) {
                        speedChanged = true;
                    }
                }

                playSpeed = pp;
            }
        }
    }

    /**
     * Push events act only in mode one and only for the tracker on show. Events missing their keys
     * are dropped.
     */
    @t7.m_2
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
                    final String piid = jsonObject_PRNG.getString("trackerItemObjectId");
                    if (trackerItem != null && trackerItem.objectId.equals(piid)) {

                        final View snackbarRootView = m1();
                        if (snackbarRootView != null) {
                            pairingSnackbar = Snackbar.make(snackbarRootView,
                                    k1(R.string.Pairing_was_not_successfulD_Please_try_BPairing_RequestB_againD) + "\n"
                                            + k1(R.string.Make_sure_the_counterpart_user_has_signed_up_as_BTrackerB_role_and_logged_inC_then_try_the_Pairing_Request_againD),
                                    Snackbar.LENGTH_INDEFINITE);
                            pairingSnackbar.S();
                            ((TextView) pairingSnackbar.B().findViewById(R.id.snackbar_text)).setMaxLines(6);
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
            if (playSpeed < 100) playSpeed = 100;
            final float displaySpeed = playSpeed / 1000f;
            // Uses the default locale, so the decimal separator may be a comma ("1,5 SEC").
            String i = String.format(Locale.getDefault(), "%.1f", displaySpeed) + " SEC";
            speedText.setText(i);
            // Pushes the clamped value back to the bar; a drag that ended below 100 snaps to 100.
            speedSeekBar.setProgress(playSpeed);
        }
    }
}
