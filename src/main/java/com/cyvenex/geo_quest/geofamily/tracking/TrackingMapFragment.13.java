package com.cyvenex.geo_quest.geofamily.tracking;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.lifecycle.c_2;
import androidx.loader.app.LoaderManager;

import app.settings.PrefsHelper;
import app.util.AppUtils;
import app.util.CustomToast;
import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e_2;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * This map fragment shows a tracker's live and history waypoints. Each minute it refreshes the
 * tracking controls, updates pickup markers whose times have passed and acts on a current marker.
 */
public class TrackingMapFragment extends SupportMapFragment implements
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
        DocumentDialogFragment.OnDocumentDialogFragListener {

    // Map & UI
    private GoogleMap googleMap;
    private LinearLayout controlsLayout;
    private int viewMode;
    private TextView statusText, statusText2, statusText3;
    private ProgressBar progressBar2;
    private ImageButton directionsButton;
    private ImageButton centerButton;

    // Data
    private TrackingHandler handler;
    private BroadcastReceiver broadcastReceiver;

    // State
    private boolean isRefreshing = false;
    private boolean isFollowing = false;
    /**
     * This stays 0 until the first onPause, and onResume treats 0 as its first run.
     */
    private long lastUpdateTime2 = 0L;
    private long selectedTimeStamp = 0L;
    private long liveViewStartTime;
    private long endTime;
    private boolean flagP1 = false;
    private androidx.fragment.app.c_2 serviceExpiredDialog = null;

    // Map elements
    private List<Marker> liveMarkers;
    private List<Marker> historyMarkers;
    private List<Marker> markers;
    private List<com.google.android.gms.maps.model.e_2> polylines;
    private List<com.google.android.gms.maps.model.c_2> circles;

    // Other
    private TrackerItem trackerItem = null;
    private ValueAnimator animator;
    /**
     * -1 means no tracker is selected.
     */
    private int selectedIndex = -1;
    private final ArrayList<WayPoint> wayPoints = new ArrayList<>();
    private final ArrayList<WayPoint> historyWayPoints = new ArrayList<>();
    ArrayList<WayPoint> wayPoints2 = new ArrayList<>();
    ArrayList<WayPoint> pendingPoints = new ArrayList<>();
    private LatLng lastLatLng2;
    private int pendingCount = 0;

    @Override
    public void onDialogButtonClick(int buttonId) {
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

        if (requestLocationPermissions()) {
            checkLocationSettings();
        }

        // (lastUpdateTime2 != 0L): not the first time onResume()
        if (lastUpdateTime2 != 0L &&
                lastUpdateTime2 < System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5) &&
                trackerItem != null && viewMode == 0 &&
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

            showTimedWarning(getString(R.string.LoadingD));
            LoaderManager.getInstance(this).e(100, null, this);
            LoaderManager.getInstance(this).e(101, null, this);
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
                            type = marker.d();
                            transparency = marker.a();
                            strTs = marker.c();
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

                                            marker.k("obsltpkmkr");
                                            marker.i(0.33f, 1.0f);
                                            marker.l(0.65f);
                                            marker.j(BitmapDescriptorFactory.fromBitmap(outImg));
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

                                        marker.i(0.33f, 1.0f);
                                        marker.l(markerScale);
                                        marker.h(0.6f);
                                        marker.j(BitmapDescriptorFactory.fromBitmap(outImg));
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

                            if (marker.f()) {
                                type = marker.d();
                                strTs = marker.c();
                                ts = Long.parseLong(Objects.requireNonNull(strTs));

                                for (Iterator iterator2 = historyWayPoints.iterator(); iterator2.hasNext(); ) {
                                    wayPoint = (WayPoint) iterator2.next();
                                    if (wayPoint.timeStamp == ts && (!TextUtils.isEmpty(wayPoint.causeExtra)) && (type != null)) {
                                        long diff = Math.abs(Long.parseLong(wayPoint.causeExtra) - System.currentTimeMillis());
                                        if (diff <= timeClip &&
                                                (type.equals("upcmngpkpmkr") || type.equals("obsltpkmkr")) ) {

                                            marker.e();
                                            marker.m();

                                            AppUtils.fadeIn(centerButton);
                                            AppUtils.fadeIn(directionsButton);
                                            // This keeps the position of the marker just handled
                                            // so the center and directions buttons have a target.
                                            lastLatLng2 = marker.b();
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
                        if (marker.f()) {
                            type = marker.d();
                            strTs = marker.c();
                            ts = Long.parseLong(Objects.requireNonNull(strTs));
                            for (Iterator iterator = wayPoints.iterator(); iterator.hasNext(); ) {
                                wayPoint = (WayPoint) iterator.next();
                                if (wayPoint.timeStamp == ts) {
                                    long diff = Math.abs(wayPoint.timeStamp - System.currentTimeMillis());
                                    if (diff <= timeClip && type.equals("WPMKPYTER")) {
                                        marker.e();
                                        marker.m();

                                        AppUtils.fadeIn(centerButton);
                                        AppUtils.fadeIn(directionsButton);
                                        lastLatLng2 = marker.b();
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
        if (selectedIndex != -1) refreshTrackerSpinner();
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
}
