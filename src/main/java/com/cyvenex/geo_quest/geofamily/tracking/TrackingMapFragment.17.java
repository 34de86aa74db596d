package com.cyvenex.geo_quest.geofamily.tracking;

import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.lifecycle.c_2;
import androidx.loader.app.LoaderManager;

import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TopLevelOverallReceiver;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e_2;
import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import app.settings.PrefsHelper;
import events.SystemEvent;
import app.util.AppUtils;
import app.util.CustomToast;

public class TrackingMapFragment extends SupportMapFragment implements
        e_2,
        c_2,
        com.google.android.gms.maps.c_2.g_2,
        com.google.android.gms.maps.c_2.h_2,
        com.google.android.gms.maps.c_2.k_2,
        AdapterView.OnItemSelectedListener,
        View.OnTouchListener,
        View.OnClickListener,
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
        DocumentDialogFragment.OnDocumentDialogFragListener
{
    private ValueAnimator animator;
    private int viewMode;
    private long startTime;//start of day, for typical tracker list view, and start of user input time for csv import view
    private long endTime;//now, for typical tracker list view, and end of user input time for csv import view
    private BroadcastReceiver broadcastReceiver;
    private List<com.google.android.gms.maps.model.d_2> mapOverlays;
    private List<com.google.android.gms.maps.model.c_2> mapElements;
    private ProgressBar progressBar2;
    private TrackingHandler handler;
    private TextView statusTextView;
    private LinearLayout controlsLayout;
    private TextView infoText;
    private TrackerItem trackerItem = null;
    private  Snackbar pairingSnackbar = null;
    ArrayList<WayPoint> wayPoints = new ArrayList<>();
    ArrayList<WayPoint> newWayPoints = new ArrayList<>();
    private boolean mapLoaded = false;
    private boolean cameraIdle = false;
    private long lastLoadedTime = 0L;
    private boolean requestPending = false;
    private int loadCount = 0;
    private long requestTime = 0L;

    // Handles system events concerning the tracker currently shown on the map.
    @t7.m_2
    public void onSystemEvent(SystemEvent event) {
        // Both calls are used throughout the handler, so the event is dropped when either returns
        // null.
        if (C0() == null || J0() == null) return;
        int eventCode = event.code;
        int value = event.value;
        MyApplication app = (MyApplication) C0().getApplicationContext();
        switch (eventCode) {
            case 5:
                if(event.payload instanceof String) {
                    String counterPartObjectId = (String)event.payload;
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
                            showTimedWarning(getString(R.string.RequestedD));
                            // After -17 the tracking controls stay hidden and the info line is
                            // emptied until something shows them again.
                            controlsLayout.setVisibility(View.INVISIBLE);
                            infoText.setText("");
                            infoText.setVisibility(View.GONE);
                        } else if(value == -16) {
                            showTimedWarning(getString(R.string.RequestedD));
                            // -16 stamps the request moment into requestTime.
                            this.requestTime = System.currentTimeMillis();
                        } else if(value == -3) {
                            showTimedWarning(getString(R.string.StartedD));
                            trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange();
                            updateStatusPanel(app, trackerIdToUse);
                        } else if(value == -4) {
                            showTimedWarning(getString(R.string.EndedD));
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
                if(event.payload instanceof String) {
                    String counterPartObjectId = (String)event.payload;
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
                if(event.payload instanceof String) {
                    String counterPartObjectId = (String)event.payload;
                    //check that counterpart is from current trackeritem
                    if(trackerItem != null && counterPartObjectId.equals(trackerItem.objectId)) {
                        String mainText = getString(R.string.You_are_waiting_for_the_counterpart_tracker_user_to_accept_pairingD);

                        // The snackbar is only built when a view is available. It is indefinite
                        // and kept in pairingSnackbar, so it stays until dismissed elsewhere.
                        View snackbarView = m1();
                        if(snackbarView != null) {
                            pairingSnackbar = Snackbar.make(snackbarView, mainText, Snackbar.LENGTH_INDEFINITE);
                            pairingSnackbar.S();
                            snackbarView = pairingSnackbar.B();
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
                if(viewMode == 0 && !PrefsHelper.getBoolean(C0().getApplicationContext(), "WP_LIVE_VIEW_DI_FLAG", false)
                        && trackerItem != null && AppUtils.canShowLiveView(C0())) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // The window is anchored on start of day plus 24 hours. With start of day at
                    // 00:00, it runs from 23:55 to 00:05 of the next day, and both bounds use the
                    // start of day read at this call.
                    long dayEnd = AppUtils.getStartOfDayMillis() + TimeUnit.HOURS.toMillis(24L);
                    if(currentTimeMillis > dayEnd - TimeUnit.MINUTES.toMillis(5L) && System.currentTimeMillis()
                            < AppUtils.getStartOfDayMillis() + TimeUnit.HOURS.toMillis(24L) + TimeUnit.MINUTES.toMillis(5L)) {
                        CustomToast.showShort(J0().getApplicationContext(),
                                getString(R.string.Date_has_been_changedD));
                        int[] timeRangeValues = getResources().getIntArray(R.array.wayPointLiveViewTimeRangeValueSet);
                        // Stored positions above 6 are written back as 6 and 6 is used, so the
                        // array index never exceeds 6.
                        int position = 6;
                        int storedPosition = PrefsHelper.getInt(C0().getApplicationContext(), "WP_LIVE_VIEW_MENU_POSITION", 6);
                        if(storedPosition > 6) {
                            PrefsHelper.putInt(C0(), "WP_LIVE_VIEW_MENU_POSITION", 6);
                        } else {
                            position = storedPosition;
                        }
                        // -5 means "since start of day". Any other entry is seconds back from now,
                        // so 3600 gives a start one hour before the current time.
                        if(timeRangeValues[position] != -5) {
                            startTime = System.currentTimeMillis() - timeRangeValues[position] * 1000L;
                        } else {
                            startTime = AppUtils.getStartOfDayMillis();
                        }
                        // endTime and lastLoadedTime are zeroed before loaders 100 and 101 are
                        // called again, so both work from the new range.
                        endTime = 0L;
                        lastLoadedTime = 0L;
                        showTimedWarning(getString(R.string.LoadingD));
                        LoaderManager.getInstance(this).e(100, null, this);
                        LoaderManager.getInstance(this).e(101, null, this);
                    }
                }

                break;

            case 18:
            case 19:
                if(event.payload instanceof String) {
                    String counterPartObjectId = (String)event.payload;
                    // Codes 18 and 19 act only on values -13 and -15; any other value leaves the
                    // switch.
                    if(value != -13 && value != -15) {
                        break;
                    }

                    // Only the snackbar depends on the tracker being shown; the alarm and counter
                    // updates below run for any counterpart.
                    if(trackerItem != null && trackerItem.objectId.equals(counterPartObjectId)) {
                        final View v = m1();
                        String wayPointText = getString(R.string.Pairing_was_not_successfulD_Please_try_BPairing_RequestB_againD);
                        String msgText ="\n"+ getString(R.string.Make_sure_the_counterpart_user_has_signed_up_as_BTrackerB_role_and_logged_inC_then_try_the_Pairing_Request_againD);

                        if(v!= null) {
                            pairingSnackbar = Snackbar.make(v, wayPointText + msgText, Snackbar.LENGTH_INDEFINITE);
                            pairingSnackbar.S();
                            View snackbarView = pairingSnackbar.B();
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

}
