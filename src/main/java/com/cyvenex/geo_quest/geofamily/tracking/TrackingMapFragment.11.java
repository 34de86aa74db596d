package com.cyvenex.geo_quest.geofamily.tracking;

import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.c_2;
import androidx.loader.app.LoaderManager;

import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e_2;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import app.settings.PrefsHelper;
import res.ThemeColors;
import app.util.AppUtils;
import app.util.CustomToast;

public class TrackingMapFragment extends SupportMapFragment  implements e_2,
        c_2,
        com.google.android.gms.maps.c_2.g_2,
        com.google.android.gms.maps.c_2.h_2,
        com.google.android.gms.maps.c_2.k_2,
        AdapterView.OnItemSelectedListener,
        View.OnTouchListener,
        View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,  // for Loader
        com.google.android.gms.maps.c_2.i_2,
        com.google.android.gms.maps.c_2.d_2,
        DateTimeRangeSelectionDialogFragment.OnDateTimeRangeSelectionListener,  // for getting date and time range
        SeekBar.OnSeekBarChangeListener,
        IntervalDurationSetupDialogFragment.OnIntervalDurationListener,
        RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener,  // for dialog response
        LocationSmsDialogFragment.OnLocationSmsListener,
        DatePickerDialog.OnDateSetListener,
        SosReceivedDialogFragment.OnSosReceivedListener,  // for sos received dialog
        DocumentDialogFragment.OnDocumentDialogFragListener { // for document dialogs

    public View mInfoPanel;

    private ImageView mStatusIcon;
    private LinearLayout mControlsLayout;

    private TrackerItem mTrackerItem = null;

    private List<com.google.android.gms.maps.model.d_2> mMarkers;
    private List<com.google.android.gms.maps.model.c_2> mCircles;

    private Menu mOptionsMenu;

    private final ArrayList<WayPoint> mWayPoints = new ArrayList<>();
    private final ArrayList<WayPoint> mHistoryWayPoints = new ArrayList<>();

    private MapScaleView mapScaleView;
    private ValueAnimator animator;
    private boolean isRefreshing = false;
    private boolean isFollowing = false;

    private androidx.fragment.app.c_2 cancellationDialog = null;  // for sos cancellation
    private androidx.fragment.app.c_2 serviceExpiredDialog = null;  // for service period expired

    private DateTimeRangeSelectionDialogFragment dateTimeRangeDialog;
    private IntervalDurationSetupDialogFragment intervalDurationDialog;  // for enforced tracking
    private DocumentDialogFragment currentLocationDialog;  // for current location request by popup dialog
    private DocumentDialogFragment notesDialog;  // for option menu notes on use

    private long lastUpdateTime = 0L;  // reference time for throttling current location requests

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch below dereferences both C0() and J0(). If either returns null, the item is
        // handed to the superclass untouched.
        if (C0() == null || J0() == null) return super.onOptionsItemSelected(item);

        // Any exception thrown in a branch is printed and the item goes to the superclass. UI
        // changes made before the throw are not rolled back.
        try {
            MyApplication application = (MyApplication) C0().getApplicationContext();
            FragmentManager fm = C0().H();

            int id = item.getItemId();
            if (id == R.id.ACTION_SET_LIVE_VIEW) { // date picker dialog for live view
                if (fm.i0("dttmpckrdlgtnmgtgne") == null) {
                    dateTimeRangeDialog = DateTimeRangeSelectionDialogFragment.newInstance(0);
                    dateTimeRangeDialog.y3(fm, "dttmpckrdlgtnmgtgne");
                }

            } else if (id == R.id.ACTION_SET_HISTORY_VIEW) {
                FragmentManager mFragmentManager = C0().H();
                if (mFragmentManager.i0("dttmpckrdlgtnmgtgne") == null) {
                    dateTimeRangeDialog = DateTimeRangeSelectionDialogFragment.newInstance(1);
                    dateTimeRangeDialog.y3(mFragmentManager, "dttmpckrdlgtnmgtgne");
                }
                return true;

            } else if (id == R.id.ACTION_SOS_CANCELLATION_REQ) {
                // check parameters
                // tracker item check
                if (mTrackerItem == null) return true;

                // application check
                int id_ = (int) AppUtils.findIdByObjectId(J0(), mTrackerItem.objectId);
                // An unregistered unit cannot request SOS cancellation. The menu item is hidden,
                // but only if the options menu already exists, and the status panel is redrawn
                // before the toast.
                if (application.getRegistrationStatus(id_) == null) {  // check if the unit is registered yet
                    if (mOptionsMenu != null) {
                        MenuItem item_SOS_CANCEL_REQ = mOptionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ);
                        item_SOS_CANCEL_REQ.setVisible(false);
                    }

                    // The privacy window takes precedence over the enforced-tracking timer. When
                    // both apply, the visibility-off icon is shown.
                    if (!mTrackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                        mStatusIcon.setImageResource(R.drawable.ic_visibility_off_24dp);
                        mStatusIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
                        mControlsLayout.setBackgroundColor(ThemeColors.STATUS_PANEL_BACKGROUND);
                        mControlsLayout.setVisibility(View.VISIBLE);

                    } else if (mTrackerItem.enfTrkExpTS > System.currentTimeMillis()) {
                        mStatusIcon.setImageResource(R.drawable.ic_timer_24dp);
                        mStatusIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
                        mControlsLayout.setBackgroundColor(ThemeColors.STATUS_PANEL_BACKGROUND);
                        mControlsLayout.setVisibility(View.VISIBLE);

                    } else {
                        mControlsLayout.setVisibility(View.INVISIBLE);
                    }
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_doneD));

                    return true;

                } else if (!application.isIccidMatching()) {
                    final String accountIccid = application.getIccid();
                    if (accountIccid.length() >= 18) {  // 18 characters
                        // an ICCID of 18 or more characters points to an Android OS update
                        AppUtils.showOkDialog(J0(), k1(R.string.Important_Notice),
                                k1(R.string.Not_Allowed) + ".\n" +
                                        k1(R.string.Android_OS_has_been_newly_updatedD) + "\n" +
                                        k1(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu));
                    } else {
                        AppUtils.showOkDialog(J0(), k1(R.string.Important_Notice),
                                k1(R.string.Not_Allowed) + ".\n" +
                                        k1(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD) + "\n" +
                                        k1(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD));
                    }
                    return true;

                } else if (!AppUtils.isNetworkAvailable(J0())) {
                    CustomToast.showLong(J0().getApplicationContext(),
                            k1(R.string.Network_connection_problemD_Try_again_laterD));
                    return true;

                } else if (mTrackerItem.isServicePeriodExpired()) {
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
                if (mTrackerItem == null) return true;

                // check ICCID matching
                if (!application.isIccidMatching()) {
                    final String accountIccid = application.getIccid();
                    if (accountIccid.length() >= 18) {  // 18 characters
                        // an ICCID of 18 or more characters points to an Android OS update
                        AppUtils.showOkDialog(J0(), k1(R.string.Important_Notice),
                                k1(R.string.Not_Allowed) + ".\n" +
                                        k1(R.string.Android_OS_has_been_newly_updatedD) + "\n" +
                                        k1(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu));
                    } else {
                        AppUtils.showOkDialog(J0(), k1(R.string.Important_Notice),
                                k1(R.string.Not_Allowed) + ".\n" +
                                        k1(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD) + "\n" +
                                        k1(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD));
                    }
                    return true;
                }

                if (!AppUtils.isNetworkAvailable(J0())) {
                    CustomToast.showLong(J0().getApplicationContext(),
                            k1(R.string.Network_connection_problemD_Try_again_laterD));
                    return true;
                }

                if (mTrackerItem.isServicePeriodExpired()) {
                    serviceExpiredDialog = showRotateDialog("SRVCXPRDLGFRGMNTTGTGYE",
                            7, R.string.Alert,
                            R.string.SENTENCE_The_service_period_for_the_tracker_has_expired, R.string.Button_OK, 0);
                    return true;
                }

                // A location type of 0 is rejected before the privacy window is checked, so that
                // message wins when both apply.
                if (mTrackerItem.trackerLocType == 0) {
                    AppUtils.showOkDialog(J0(), k1(R.string.Alert),
                            k1(R.string.SENTENCE_You_cannot_recognize_the_location_of_the_tracker_user));
                    return true;
                } else if (!mTrackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                    AppUtils.showOkDialog(J0(), k1(R.string.Alert),
                            k1(R.string.The_time_when_the_tracker_users_location_is_not_recognized_by_the_privacy_protection_settings_for_tacker_userD));
                    return true;
                }

                // The request is throttled against lastUpdateTime. Zero means no request has been
                // recorded yet, so the dialog opens. Otherwise the request is refused until
                // ONE_MINUTE has passed since lastUpdateTime. For example, with lastUpdateTime at
                // 10:00:00, a tap at 10:00:40 only warns, and the first tap at or after 10:00:00
                // plus ONE_MINUTE opens the dialog.
                if (lastUpdateTime != 0L && System.currentTimeMillis() < lastUpdateTime + ThemeColors.ONE_MINUTE) {
                    showTimedWarning(k1(R.string.Try_again_in_one_minuteD));
                    String msg = k1(R.string.Try_again_in_one_minuteD) + "\n" +
                            k1(R.string.SENTENCE_If_the_counterpart_location_hasnAt_been_received_for_more_than_2_H_3_minutes);

                    AppUtils.showOkDialog(J0(), k1(R.string.Alert), msg);
                } else {
                    // show dialog
                    FragmentManager mFragmentManager = C0().H();
                    // The dialog is created only when the lookup by this tag returns null.
                    // Repeated taps therefore cannot stack a second copy.
                    if (mFragmentManager.i0("CRNTLCTNRQSTDGFRGTMNGA") == null) {
                        currentLocationDialog = DocumentDialogFragment.newInstance(10, true);
                        currentLocationDialog.y3(mFragmentManager, "CRNTLCTNRQSTDGFRGTMNGA");
                    }
                }
            } else if (id == R.id.ACTION_START_ENFORCED_TRACKING_REQ) {
                // check condition first
                if (mTrackerItem == null) return true;

                // check ICCID matching
                if (!application.isIccidMatching()) {
                    final String accountIccid = application.getIccid();
                    if (accountIccid.length() >= 18) {  // 18 characters
                        // an ICCID of 18 or more characters points to an Android OS update
                        AppUtils.showOkDialog(J0(), k1(R.string.Important_Notice),
                                k1(R.string.Not_Allowed) + ".\n" +
                                        k1(R.string.Android_OS_has_been_newly_updatedD) + "\n" +
                                        k1(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu));
                    } else {
                        AppUtils.showOkDialog(J0(), k1(R.string.Important_Notice),
                                k1(R.string.Not_Allowed) + ".\n" +
                                        k1(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD) + "\n" +
                                        k1(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD));
                    }
                    return true;
                }

                // Interval is the time left until today's privacy window closes: start of today
                // plus the window's end offset, minus now. For example, with an end offset of
                // 18:00 and the time now 17:57, the interval is 3 minutes.
                long startTime = AppUtils.startOfToday();
                long interval = mTrackerItem.allowedDayTime.getEndTimeStampOffset() + startTime - System.currentTimeMillis();

                boolean condition1 = mTrackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange();
                // A window whose end minus start is exactly 24 hours never closes, so the
                // five-minute cutoff is never applied to it.
                boolean condition2 = mTrackerItem.allowedDayTime.getEndTimeStampOffset() - mTrackerItem.allowedDayTime.getStartTimeStampOffset() != TimeUnit.HOURS.toMillis(24);
                boolean condition3 = interval < TimeUnit.MINUTES.toMillis(5);

                // Enforced tracking is refused only when all three conditions hold: inside the
                // window, the window is not a full day, and less than 5 minutes remain. Outside
                // the window this test passes, and the later privacy check rejects the request
                // instead.
                if (condition1 && condition2 && condition3) {
                    AppUtils.showOkDialog(J0(), k1(R.string.Alert), k1(R.string.SENTENCE_The_current_route_tracking_mode_cannot_be_started_now));
                    return true;

                } else if (!AppUtils.isNetworkAvailable(J0())) {
                    CustomToast.showLong(J0().getApplicationContext(),
                            k1(R.string.Network_connection_problemD_Try_again_laterD));
                    return true;

                } else if (mTrackerItem.isServicePeriodExpired()) {
                    serviceExpiredDialog = showRotateDialog("SRVCXPRDLGFRGMNTTGTGYE",
                            7, R.string.Alert,
                            R.string.SENTENCE_The_service_period_for_the_tracker_has_expired, R.string.Button_OK, 0);
                    return true;

                }

                if (mTrackerItem.trackerLocType == 0) {
                    AppUtils.showOkDialog(J0(), k1(R.string.Alert),
                            k1(R.string.SENTENCE_You_cannot_recognize_the_location_of_the_tracker_user));
                    return true;
                } else if (!mTrackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                    AppUtils.showOkDialog(J0(), k1(R.string.Alert),
                            k1(R.string.The_time_when_the_tracker_users_location_is_not_recognized_by_the_privacy_protection_settings_for_tacker_userD));
                    return true;
                }

                int[] integerSet;
                int timeInterval, duration;
                // interval time
                integerSet = e1().getIntArray(R.array.enforcedTrackTimeIntervalValueSet);
                timeInterval = PrefsHelper.getInt2(J0(), "ENF_TRK_TIME_INTERVAL", integerSet[1]);

                // total duration
                integerSet = e1().getIntArray(R.array.enforcedTrackDurationValueSet);
                duration = PrefsHelper.getInt2(J0(), "ENF_TRK_DURATION", integerSet[1]);

                // for enforced tracking
                FragmentManager fm1 = C0().H();
                // The tag check keeps a second setup dialog from opening. The preferences above
                // are still read on every tap.
                if (fm1.i0("jnftrckngstpdlgtnmgtgpkf") == null) {
                    intervalDurationDialog = IntervalDurationSetupDialogFragment.newInstance(
                            0,
                            timeInterval, mTrackerItem.rptMinMovInMeter, duration);
                    intervalDurationDialog.y3(fm1, "jnftrckngstpdlgtnmgtgpkf");

                }
                return true;
            } else if (id == R.id.ACTION_END_ENFORCED_TRACKING_REQ) {
                if (mTrackerItem == null) return true;

                // Ending enforced tracking is gated only by network and service period. ICCID,
                // location type and privacy window are not checked, so tracking can always be
                // stopped from here.
                if (!AppUtils.isNetworkAvailable(J0())) {
                    CustomToast.showLong(J0().getApplicationContext(),
                            k1(R.string.Network_connection_problemD_Try_again_laterD));
                    return true;
                } else if (mTrackerItem.isServicePeriodExpired()) {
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
                int sizeOfWayPoints = mWayPoints.size() + mHistoryWayPoints.size();
                if (sizeOfWayPoints > 0) {
                    shareScreenshot();
                } else {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.No_waypoint_is_availableD));
                }
                return true;

            } else if (id == R.id.ACTION_EXPORT_KML_FILE) {  // KML export
                int sizeOfWayPoints = mWayPoints.size() + mHistoryWayPoints.size();
                if (sizeOfWayPoints > 0) {
                    exportKml();
                } else {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.No_waypoint_is_availableD));
                }
                return true;

            } else if (id == R.id.ACTION_EXPORT_GPX_FILE) {  // GPX export
                int sizeOfWayPoints = mWayPoints.size() + mHistoryWayPoints.size();
                if (sizeOfWayPoints > 0) {
                    exportGpx();
                } else {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.No_waypoint_is_availableD));
                }
                return true;

            } else if (id == R.id.ACTION_DELETE_WAYPOINTS) {
                FragmentManager fm1 = C0().H();
                if (fm1.i0("dttmpckrdlgtnmgtgne") == null) {
                    // Live view, history view and deletion share one date-range dialog tag, so at
                    // most one of them is open at a time. Only the newInstance argument (0, 1 or
                    // 2) tells them apart.
                    dateTimeRangeDialog = DateTimeRangeSelectionDialogFragment.newInstance(2);
                    dateTimeRangeDialog.y3(fm1, "dttmpckrdlgtnmgtgne");
                }
                return true;
            } else if (id == R.id.ACTION_NOTES_ON_USE) {
                FragmentManager fm1 = C0().H();
                // The notes dialog has its own tag, so it can be open alongside the other dialogs
                // but never twice.
                if (fm1.i0("NTSNSFRGMNTTGTCENSDHGDGSJDJG") == null) {
                    notesDialog = DocumentDialogFragment.newInstance(12, true);
                    notesDialog.y3(fm1, "NTSNSFRGMNTTGTCENSDHGDGSJDJG");
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onOptionsItemSelected(item);
    }
}
