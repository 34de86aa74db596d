/*
 * Lets the user edit a tracker's permitted weekdays and daily time window, then sends the change
 * and writes it to the local tracker row. A CursorLoader reads the tracker row for the
 * application's username. onLoadFinished builds trackerItem and a baseline AllowedDayTime, and
 * refreshView pushes both into the views and attaches every click and check listener. Day taps
 * flip weekday mask bits directly, while the two time views open pickers whose result returns
 * through onTimeSelected to setPermittedTime, which enforces the 10-minute rules before storing
 * offsets. The change button leads through a confirm dialog to sendPrivacyChangeIfNeeded, and the
 * outcome arrives as an EventBus SystemEvent that either commits the row and closes the activity
 * or leaves the edits for another try.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself.navibase;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvenex.geo_quest.geofamily.AlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TimePickerDialogFragment;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.parsepush.worker.TrackersCheckWorker;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.AllowedDayTime;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import res.ThemeColors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import events.SystemEvent;

import app.util.AppUtils;
import app.util.CustomToast;

/**
 * Acts as its own listener for the loader, the confirm dialogs, view clicks, the all-day checkbox,
 * the time pickers and the host activity's lifecycle. The host must be a TrackerBaseActivity, or
 * onCreate(LifecycleOwner) throws.
 */
public class PrivacySettingsFragment
        extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        AlertDialogFragment.DialogActionListener,
        View.OnClickListener,
        DefaultLifecycleObserver,
        CompoundButton.OnCheckedChangeListener,
        TimePickerDialogFragment.OnTimeSelectedListener {

    private final String logTag = this.getClass().getSimpleName();

    /**
     * The tracker being edited. It is null until onLoadFinished finds exactly one row, and it is
     * set back to null when none is found. Day toggles and time picks change its allowedDayTime in
     * place, and that same item is what the save call and the local row update send.
     */
    private TrackerItem trackerItem = null;
    /**
     * Baseline taken at load time. Comparing trackerItem.allowedDayTime against it decides whether
     * the change button reports nothing changed and whether a back press asks to confirm quitting.
     * When a save is refused for lack of service period, it is put back into trackerItem.
     */
    private AllowedDayTime originalAllowedDayTime = null;

    /**
     * True when the locale's week starts on Sunday. It picks which of the two Sunday views is
     * visible, and so which one refreshView and the Sunday click case read and update for mask
     * index 1.
     */
    private boolean sundayFirst = false;
    /**
     * Labels behind timeRangeView, rebuilt by setPermittedTime and refreshView from
     * AppUtils.formatTimestamp. The range text is only set once both are non-empty, and an end
     * label of 00:00 or 0:00 is stored as 24:00.
     */
    private String startTimeLabel = "";
    private String endTimeLabel = "";

    /**
     * Set when a save request is sent from the confirm dialog's positive button, and cleared when
     * onSystemEvent gets code -8 or -9. While it is set, the change button stops before opening
     * another confirm dialog.
     */
    private boolean saveInProgress = false;
    /**
     * Set true by event code -9 and false by -8. While it is true, the change button skips its
     * nothing-has-changed check and goes on to the network and expiry checks.
     */
    private boolean changed = false;
    /**
     * Mirrors the last setEditable call. When false, day and time taps first test pairing state 2
     * and an expired service period and stop with a toast if either holds. If neither holds, the
     * tap goes ahead even though the views look disabled.
     */
    private boolean editable = false;

    /**
     * Found in the activity's layout, not in this fragment's view. It is shown when a save starts
     * and hidden again by onSystemEvent.
     */
    private ProgressBar progressBar;
    private Button changeButton;

    /**
     * setEditable lowers its alpha to 0.8. That is the only visual sign that day toggles are
     * blocked.
     */
    private View permittedDaysArea;
    private TextView sundayView;
    private TextView mondayView;
    private TextView tuesdayView;
    private TextView wednesdayView;
    private TextView thursdayView;
    private TextView fridayView;
    private TextView saturdayView;
    /**
     * Used instead of sundayView when the locale's week does not start on Sunday. After
     * onViewCreated exactly one of the two Sunday views is visible.
     */
    private TextView sundayAlternativeView;

    /**
     * Holds the from/to time views. It is hidden while the all-day checkbox is checked and shown
     * when it is unchecked.
     */
    private View timeRangeArea;
    private CheckBox allDayCheckBox;
    private TextView fromTimeView;
    private TextView toTimeView;
    /**
     * Shows "start ~ end" built from the two label fields. onViewCreated shows it only when the
     * device uses 12-hour format.
     */
    private TextView timeRangeView;

    /**
     * Point at the picker dialogs currently shown, and are reattached by tag after a restore.
     * Picked times do not arrive through these fields but through onTimeSelected, which tells the
     * two pickers apart by their fragment tags.
     */
    private TimePickerDialogFragment startTimePickerDialog;
    private TimePickerDialogFragment endTimePickerDialog;


    /**
     * Turns a picked hour and minute into an offset from AppUtils.startOfToday() and checks it
     * against the other end of the stored range. On success it updates the view, the stored offset
     * and the range label; on rejection it only shows a toast and changes nothing. viewID selects
     * which end is being set. Any other id changes no offset but still refreshes the range text at
     * the end.
     */
    private void setPermittedTime(int hourOfDay, int minute, int viewID) {
        FragmentActivity activity = this.C0();
        if (activity == null)
            return;

        if (viewID == R.id.TV_TO_PERMITTED_TIME_VALUE) {
            if (hourOfDay == 0 && minute == 0) {
                // A 00:00 end means the end of the day. Hour 24 makes the lenient Calendar roll to
                // the next midnight, so the offset becomes 24 hours (86,400,000 ms when
                // startOfToday() is this day's midnight) instead of 0. An offset of 0 would fail
                // the end-after-start check below.
                hourOfDay = 24;  // midnight
                CustomToast.showLong(this.getContext(),
                        activity.getString(R.string.Midnight_Time));
            } else if (hourOfDay == 12 && minute == 0) {
                // A noon end only gets a toast; nothing here blocks it.
                CustomToast.showLong(this.getContext(),
                        activity.getString(R.string.Noon_Time));
            }
        }

        // Builds today's date at the picked time with seconds and milliseconds zeroed, so the
        // timestamp lands on a whole minute. For example, 09:30 gives an offset of 34,200,000 ms
        // when startOfToday() is today's midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long timeStamp = calendar.getTimeInMillis();
        long timeStampOffset = timeStamp - AppUtils.startOfToday();
        String timeLabel
                = AppUtils.formatDateShort(this.getContext(),
                timeStamp);


        // Start rules, in order. The start must be before the stored end, except that a start of 0
        // with a stored end of 0 is let through. The permitted span (end minus start) must be at
        // least 10 minutes. When the start is in the first 10 minutes and the end in the last 10
        // minutes of the day, the unpermitted gap across midnight must also be at least 10
        // minutes, the exact 00:00–24:00 all-day pair excepted.
        if (viewID == R.id.TV_FROM_PERMITTED_TIME_VALUE) {
            boolean shouldProceed = true;
            if (timeStampOffset >= trackerItem.allowedDayTime.getEndTimeStampOffset()) {
                // Both zero is accepted, so a start of 00:00 is not refused against an end that is
                // also 0.
                if (timeStampOffset == 0 && trackerItem.allowedDayTime.getEndTimeStampOffset() == 0) {
                    shouldProceed = true;
                } else {
                    shouldProceed = false;
                    CustomToast.showLong(this.getContext(),
                            activity.getString(R.string.Invalid_inputD));
                }
            } else {
                // For example, a stored end of 10:05 with a start of 10:00 gives 300,000 ms, below
                // 600,000, so it is rejected.
                if (trackerItem.allowedDayTime.getEndTimeStampOffset() - timeStampOffset
                        < TimeUnit.MINUTES.toMillis(10)) {
                    shouldProceed = false;
                    CustomToast.showLong(this.getContext(),
                            activity.getString(R.string.Too_short_time_range_to_applyD_The_time_range_requires_more_than_10_minutesD));
                } else {
                    // Only a near-midnight pair can leave a short unpermitted gap. If the start is
                    // 10 minutes or more and the end at most 24 hours, the gap (24h minus end plus
                    // start) is already at least 10 minutes, so only this corner needs the extra
                    // check.
                    if (timeStampOffset >= 0
                            && timeStampOffset < TimeUnit.MINUTES.toMillis(10)
                            && trackerItem.allowedDayTime.getEndTimeStampOffset()
                            > TimeUnit.HOURS.toMillis(24) - TimeUnit.MINUTES.toMillis(10)
                            && trackerItem.allowedDayTime.getEndTimeStampOffset()
                            <= TimeUnit.HOURS.toMillis(24)
                            && !(timeStampOffset == 0
                            && trackerItem.allowedDayTime.getEndTimeStampOffset() == TimeUnit.HOURS.toMillis(24))) {  // check for all day-selection.
                        // For example, a start of 00:05 (300,000) with an end of 23:58
                        // (86,280,000) gives 86,400,000 − 86,280,000 + 300,000 = 420,000. That is
                        // below 600,000, so the start is refused. The pair 00:00 with 24:00 never
                        // reaches this line.
                        if (TimeUnit.HOURS.toMillis(24)
                                - trackerItem.allowedDayTime.getEndTimeStampOffset()
                                + timeStampOffset
                                < TimeUnit.MINUTES.toMillis(10)) {
                            shouldProceed = false;
                            CustomToast.showLong(this.getContext(),
                                    activity.getString(R.string.Too_short_time_range_to_applyD_Unpermitted_time_span_requires_more_than_10_minutesD));
                        }
                    }
                }
            }

            // If formatTimestamp throws, the view and the stored offset are still updated, but
            // startTimeLabel keeps its previous text.
            if (shouldProceed) {
                this.fromTimeView.setText(timeLabel);
                trackerItem.allowedDayTime.setStartTimeStampOffset(timeStampOffset);
                try {
                    startTimeLabel = AppUtils.formatTimestamp(timeStamp, 5);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else if (viewID == R.id.TV_TO_PERMITTED_TIME_VALUE) {
            // End rules mirror the start rules with the roles swapped. The end must be after the
            // stored start (0 against a stored start of 0 excepted), the span must be at least 10
            // minutes, and near midnight the wrapped gap must be at least 10 minutes unless the
            // pair is exactly 00:00–24:00.
            boolean shouldProceed = true;
            if (timeStampOffset <= trackerItem.allowedDayTime.getStartTimeStampOffset()) {
                if (timeStampOffset == 0 && trackerItem.allowedDayTime.getStartTimeStampOffset() == 0) {
                    shouldProceed = true;
                } else {
                    shouldProceed = false;
                    CustomToast.showLong(this.getContext(),
                            activity.getString(R.string.Invalid_inputD));
                }
            } else {
                // For example, a stored start of 08:00 with an end of 08:09 gives 540,000 ms,
                // below 600,000, so it is rejected.
                if (timeStampOffset - trackerItem.allowedDayTime.getStartTimeStampOffset()
                        < TimeUnit.MINUTES.toMillis(10)) {
                    shouldProceed = false;
                    CustomToast.showLong(this.getContext(),
                            activity.getString(R.string.Too_short_time_range_to_applyD_The_time_range_requires_more_than_10_minutesD));
                } else {
                    if (timeStampOffset > TimeUnit.HOURS.toMillis(24) - TimeUnit.MINUTES.toMillis(10)
                            && timeStampOffset <= TimeUnit.HOURS.toMillis(24)
                            && trackerItem.allowedDayTime.getStartTimeStampOffset() >= 0
                            && trackerItem.allowedDayTime.getStartTimeStampOffset() < TimeUnit.MINUTES.toMillis(10)
                            && !(timeStampOffset == TimeUnit.HOURS.toMillis(24)
                            && trackerItem.allowedDayTime.getStartTimeStampOffset() == 0)) {  // check for all day-selection.
                        // For example, a stored start of 00:03 (180,000) with an end of 23:55
                        // (86,100,000) gives a gap of 86,400,000 − 86,100,000 + 180,000 = 480,000.
                        // That is below 600,000, so it is refused.
                        if (TimeUnit.HOURS.toMillis(24)
                                - timeStampOffset
                                + trackerItem.allowedDayTime.getStartTimeStampOffset()
                                < TimeUnit.MINUTES.toMillis(10)) {
                            shouldProceed = false;
                            CustomToast.showLong(this.getContext(),
                                    activity.getString(R.string.Too_short_time_range_to_applyD_Unpermitted_time_span_requires_more_than_10_minutesD));
                        }
                    }
                }
            }

            if (shouldProceed) {
                // An end at 24 hours formats as the next midnight, 00:00 or 0:00 in 24-hour
                // format. The view shows 24:00 instead to mark the end of the day; 12-hour labels
                // are left as formatted.
                if (DateFormat.is24HourFormat(this.J0()) && (timeLabel.equals("00:00") || timeLabel.equals("0:00"))) {
                    timeLabel = "24:00";
                }
                this.toTimeView.setText(timeLabel);
                trackerItem.allowedDayTime.setEndTimeStampOffset(timeStampOffset);
                try {
                    endTimeLabel = AppUtils.formatTimestamp(timeStamp, 5);
                    if (endTimeLabel != null) {
                        if (endTimeLabel.equals("00:00") || endTimeLabel.equals("0:00"))
                            endTimeLabel = "24:00";
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs whether or not the pick was accepted, so the range text always shows the current
        // labels.
        if (!TextUtils.isEmpty(startTimeLabel) && !TextUtils.isEmpty(endTimeLabel)) {
            String timeRange = startTimeLabel + " ~ " + endTimeLabel;
            this.timeRangeView.setText(timeRange);
        }
    }

    /**
     * Pushes trackerItem.allowedDayTime into every view, rebuilds the range labels, attaches all
     * listeners and sets editability from the service period. It needs a non-null trackerItem and
     * the views found in onViewCreated. It is called after a load, after saved values are
     * restored, and after a refused save puts the baseline back.
     */
    private void refreshView() {

        // Offsets become clock times again by adding AppUtils.startOfToday(), the same base that
        // setPermittedTime subtracts.
        long timeStampOffset = trackerItem.allowedDayTime.getStartTimeStampOffset();
        String timeLabel
                = AppUtils.formatDateShort(this.getContext(),
                timeStampOffset + AppUtils.startOfToday());
        this.fromTimeView.setText(timeLabel);

        long endTimeStampOffset = trackerItem.allowedDayTime.getEndTimeStampOffset();
        String endTimeDisplayLabel
                = AppUtils.formatDateShort(this.getContext(),
                endTimeStampOffset + AppUtils.startOfToday());

        // Same 24:00 relabel as in setPermittedTime, so a stored end of 24 hours does not appear
        // as 00:00.
        if (DateFormat.is24HourFormat(this.J0()) && (endTimeDisplayLabel.equals("00:00") || endTimeDisplayLabel.equals("0:00"))) {
            endTimeDisplayLabel = "24:00";
        }

        this.toTimeView.setText(endTimeDisplayLabel);

        // check for all day-selection.
        if (timeStampOffset == 0 && endTimeStampOffset == TimeUnit.HOURS.toMillis(24)) {
            // Only the exact pair of 0 and 24 hours counts as all day; a range of 00:00–23:59
            // keeps the time views visible.
            this.allDayCheckBox.setChecked(true);
            this.timeRangeArea.setVisibility(View.GONE);
        } else {
            this.allDayCheckBox.setChecked(false);
            this.timeRangeArea.setVisibility(View.VISIBLE);
        }
        // On the first call the listener is attached after setChecked, so that initial setting
        // does not reach onCheckedChanged. On later calls it is already attached, and a change of
        // checked state does run onCheckedChanged.
        this.allDayCheckBox.setOnCheckedChangeListener(this);

        try {
            startTimeLabel = AppUtils.formatTimestamp(timeStampOffset + AppUtils.startOfToday(), 5);
            endTimeLabel = AppUtils.formatTimestamp(endTimeStampOffset + AppUtils.startOfToday(), 5);

            // An end at 24 hours is labelled 24:00 rather than as the next midnight.
            if (endTimeLabel != null) {
                if (endTimeLabel.equals("00:00") || endTimeLabel.equals("0:00"))
                    endTimeLabel = "24:00";
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(startTimeLabel) && !TextUtils.isEmpty(endTimeLabel)) {
            String timeRange = startTimeLabel + " ~ " + endTimeLabel;
            this.timeRangeView.setText(timeRange);
        }

        // Weekday mask indexes used here run from 1 for Sunday to 7 for Saturday. Only the visible
        // Sunday view is updated and given a listener from here.
        if (this.trackerItem.allowedDayTime.isWeekDayMaskEnabled(1)) {
            if (sundayFirst) {
                this.sundayView.setSelected(true);
                this.sundayView.setOnClickListener(this);
            } else {
                this.sundayAlternativeView.setSelected(true);
                this.sundayAlternativeView.setOnClickListener(this);
            }
        } else {
            if (sundayFirst) {
                this.sundayView.setSelected(false);
                this.sundayView.setOnClickListener(this);
            } else {
                this.sundayAlternativeView.setSelected(false);
                this.sundayAlternativeView.setOnClickListener(this);
            }
        }


        // Mondays through Saturdays use indexes 2 to 7, and each view's selected state is set from
        // its mask bit. The click cases rely on that, because they flip the view and the bit
        // together.
        this.mondayView.setSelected(this.trackerItem.allowedDayTime.isWeekDayMaskEnabled(2));
        this.mondayView.setOnClickListener(this);

        this.tuesdayView.setSelected(this.trackerItem.allowedDayTime.isWeekDayMaskEnabled(3));
        this.tuesdayView.setOnClickListener(this);

        this.wednesdayView.setSelected(this.trackerItem.allowedDayTime.isWeekDayMaskEnabled(4));
        this.wednesdayView.setOnClickListener(this);

        this.thursdayView.setSelected(this.trackerItem.allowedDayTime.isWeekDayMaskEnabled(5));
        this.thursdayView.setOnClickListener(this);

        this.fridayView.setSelected(this.trackerItem.allowedDayTime.isWeekDayMaskEnabled(6));
        this.fridayView.setOnClickListener(this);

        this.saturdayView.setSelected(this.trackerItem.allowedDayTime.isWeekDayMaskEnabled(7));
        this.saturdayView.setOnClickListener(this);

        // The time views and the change button get their listeners only here, so they do nothing
        // until a tracker has been loaded and drawn.
        this.fromTimeView.setOnClickListener(this);
        this.toTimeView.setOnClickListener(this);
        this.changeButton.setOnClickListener(this);

        // If the expiry check throws, the period counts as not expired and the views are made
        // editable.
        boolean servicePeriodExpired = false;
        try {
            servicePeriodExpired = trackerItem.isServicePeriodExpired();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (servicePeriodExpired) {
            this.setEditable(false);
        } else {
            this.setEditable(true);
        }
    }

    /**
     * Changes only colours and alpha, not the views' enabled state or listeners. The editable flag
     * it records is what onClick consults before acting on day and time taps.
     */
    private void setEditable(boolean editable) {
        if (editable) {
            this.fromTimeView.setTextColor(ThemeColors.enabledTextColor);
            this.toTimeView.setTextColor(ThemeColors.enabledTextColor);
            this.permittedDaysArea.setAlpha(1.0f);
        } else {
            this.fromTimeView.setTextColor(ThemeColors.disabledTextColor);
            this.fromTimeView.setBackgroundColor(ThemeColors.disabledBackgroundColor);
            this.toTimeView.setTextColor(ThemeColors.disabledTextColor);
            this.toTimeView.setBackgroundColor(ThemeColors.disabledBackgroundColor);
            this.permittedDaysArea.setAlpha(0.8f);
        }
        this.editable = editable;
    }

    /**
     * Adds an AlertDialogFragment under a fixed tag with this fragment as target. This fragment's
     * onPositive2 and onNegative2 switch on the same requestCode: 1 for the save started by the
     * change button, 2 for the quit confirmation.
     */
    private void showConfirmDialog(AlertDialogFragment.DialogActionListener target, int requestCode,
                                   @StringRes int titleId, @StringRes int messageId, @StringRes int buttonPositiveId, @StringRes int buttonNegativeId) {

        AlertDialogFragment alertDialogFragment =
                AlertDialogFragment.newResourceDialog(target,
                        requestCode, titleId, messageId, buttonPositiveId, buttonNegativeId);

        FragmentTransaction ft = this.getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(alertDialogFragment, "frldgldtrlagat");
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state; such an add is then not part of that saved state.
        ft.commitAllowingStateLoss();
    }

    /**
     * Both pickers report through this one callback, so the caller is identified by which picker
     * tag is present in the activity's fragment manager. The start picker's tag is checked first.
     * If neither tag is found, the pick is dropped.
     */
    @Override
    public void onTimeSelected(int hourOfDay, int minute) {
        FragmentActivity activity = this.C0();
        if (activity == null)
            return;

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        if (fragmentManager.findFragmentByTag("StPrmtdTmPkDlgtmn") != null) {
            this.setPermittedTime(hourOfDay, minute, R.id.TV_FROM_PERMITTED_TIME_VALUE);
        } else if (fragmentManager.findFragmentByTag("EdPrmtdTmPkDlgtmn") != null) {
            this.setPermittedTime(hourOfDay, minute, R.id.TV_TO_PERMITTED_TIME_VALUE);
        }
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this one
     * must stay.
     */
    public PrivacySettingsFragment() {
    }

    public static PrivacySettingsFragment newInstance() {
        return new PrivacySettingsFragment();
    }

    /**
     * Registers as an observer of the host activity's lifecycle, so that onCreate(LifecycleOwner)
     * can check the host type once the activity is created.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (this.C0() != null) {
            this.getActivity().getLifecycle().addObserver(this);
        }
    }

    /**
     * In mode one it returns before retaining the instance and before registering with EventBus.
     * In that mode onSystemEvent does not receive save results.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = this.J0();
        if (context == null)
            return;

        MyApplication application
                = (MyApplication) context.getApplicationContext();

        if (application.isModeOne())
            return;

        // Retention keeps trackerItem and originalAllowedDayTime across configuration changes. The
        // restore path in onViewCreated reuses them instead of loading again.
        setRetainInstance(true);

        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_trckr_base_privacy_settings, container, false);
    }

    /**
     * Pairs with the registration in onCreate. With a retained instance this runs only when the
     * fragment is really destroyed, not on rotation.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Loader 100 selects tracker rows whose username equals the application's username, ordered by
     * ascending _id. onLoadFinished acts only on zero or exactly one match. Any other loader id
     * gets null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        if (loaderId == 100) {
            String selection = "username=?";
            // String.valueOf turns a null username into the text "null" rather than failing.
            String[] selectionArgs = new String[]{
                    String.valueOf(((MyApplication) this.J0().getApplicationContext()).getUsername())
            };
            return new CursorLoader(C0(),
                    TrackerContentUri.contentUri,
                    DatabaseColumns.trackerColumns,
                    selection,
                    selectionArgs,
                    "_id ASC");
        }
        return null;
    }

    /**
     * Saves only the edited mask and the two offsets, not the whole item. onViewCreated applies
     * them only when this retained instance still holds a trackerItem.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.trackerItem != null) {
            outState.putInt("PRMT_DYSMSK", this.trackerItem.allowedDayTime.getDaysMask());
            outState.putLong("TRCBL_STRTTSTRA", this.trackerItem.allowedDayTime.getStartTimeStampOffset());
            outState.putLong("TRCBL_NDTSDN", this.trackerItem.allowedDayTime.getEndTimeStampOffset());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = this.C0();
        if (activity == null)
            return;

        this.permittedDaysArea = view.findViewById(R.id.LL_PERMITTED_DAYS_AREA);

        this.sundayView = view.findViewById(R.id.TV_SUNDAY);
        this.mondayView = view.findViewById(R.id.TV_MONDAY);
        this.tuesdayView = view.findViewById(R.id.TV_TUESDAY);
        this.wednesdayView = view.findViewById(R.id.TV_WEDNESDAY);
        this.thursdayView = view.findViewById(R.id.TV_THURSDAY);
        this.fridayView = view.findViewById(R.id.TV_FRIDAY);
        this.saturdayView = view.findViewById(R.id.TV_SATURDAY);
        this.sundayAlternativeView = view.findViewById(R.id.TV_SUNDAY_ALTERNATIVE);

        // The locale's first weekday decides where Sunday appears: sundayView when weeks start on
        // Sunday, sundayAlternativeView otherwise.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        if (calendar.getFirstDayOfWeek() == Calendar.SUNDAY) {
            sundayFirst = true;
            this.sundayView.setVisibility(View.VISIBLE);
            this.sundayAlternativeView.setVisibility(View.GONE);
        } else {
            sundayFirst = false;
            this.sundayView.setVisibility(View.GONE);
            this.sundayAlternativeView.setVisibility(View.VISIBLE);
        }

        this.timeRangeArea = view.findViewById(R.id.RL_PERMITTED_TIME_RANGE_AREA);
        this.allDayCheckBox = view.findViewById(R.id.CB_PERMITTED_TIME_ALL_DAY);
        this.fromTimeView = view.findViewById(R.id.TV_FROM_PERMITTED_TIME_VALUE);
        this.toTimeView = view.findViewById(R.id.TV_TO_PERMITTED_TIME_VALUE);
        this.timeRangeView = view.findViewById(R.id.TV_PERMITTED_TIME_RANGE_VALUE);
        // The range text view is only shown in 12-hour format.
        if (DateFormat.is24HourFormat(this.J0())) {
            this.timeRangeView.setVisibility(View.GONE);
        } else {
            this.timeRangeView.setVisibility(View.VISIBLE);
        }


        this.changeButton = view.findViewById(R.id.BUTTON_CHANGE);

        // The progress bar and the title belong to the host activity, so they are looked up and
        // set there.
        progressBar = getActivity().findViewById(R.id.PB_CIRCLE);
        activity.setTitle(this.k1(R.string.Privacy_Settings));

        // The loader is started on first creation. On a restore, the saved values are applied only
        // if trackerItem is still held by this (retained) instance. A new instance, after the
        // process was ended, starts the loader to read the stored row again.
        if (savedInstanceState == null) {
            LoaderManager.getInstance(this).initLoader(100, null, this);
        } else {
            if (trackerItem != null) {
                int daysMask = savedInstanceState.getInt("PRMT_DYSMSK");
                trackerItem.allowedDayTime.setDaysMask(daysMask);

                long startTimeStampOffset = savedInstanceState.getLong("TRCBL_STRTTSTRA");
                trackerItem.allowedDayTime.setStartTimeStampOffset(startTimeStampOffset);

                long endTimeStampOffset = savedInstanceState.getLong("TRCBL_NDTSDN");
                trackerItem.allowedDayTime.setEndTimeStampOffset(endTimeStampOffset);

                refreshView();
            } else {
                LoaderManager.getInstance(this).initLoader(100, null, this);
            }

            // Pickers still showing after re-creation are found again by tag, so the fields point
            // at the live dialog fragments.
            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            if (fragmentManager.findFragmentByTag("StPrmtdTmPkDlgtmn") != null) {
                this.startTimePickerDialog
                        = (TimePickerDialogFragment) fragmentManager.findFragmentByTag("StPrmtdTmPkDlgtmn");
            }

            if (fragmentManager.findFragmentByTag("EdPrmtdTmPkDlgtmn") != null) {
                this.endTimePickerDialog
                        = (TimePickerDialogFragment) fragmentManager.findFragmentByTag("EdPrmtdTmPkDlgtmn");
            }
        }
    }

    /**
     * Runs when the host activity is created. A TrackerBaseActivity host is accepted and the
     * observer is removed, so the check runs once; any other host type stops with a
     * RuntimeException. If context or activity is already gone, it returns and the observer stays
     * registered.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
        if (this.J0() == null || this.C0() == null)
            return;

        Context context = this.J0();
        if (context instanceof TrackerBaseActivity) {
            this.getActivity().getLifecycle().removeObserver(this);
        } else {
            throw new RuntimeException(context.getClass().getSimpleName()
                    + " must be instance of TrackerBaseActivity.");
        }
    }

    /**
     * Apart from onCreate, each observer override in this class only calls the interface's default
     * method.
     */
    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    /**
     * Neutral presses do nothing for either request code.
     */
    @Override
    public void onNeutral2(int requestCode) {

    }

    /**
     * Positive button of the two confirm dialogs: request code 1 sends the edited settings, and
     * request code 2 quits without saving.
     */
    @Override
    public void onPositive2(int requestCode) {
        if (this.C0() == null || this.J0() == null)
            return;

        switch (requestCode) {
            case 1:
                // Requested from changeButton in the view.
                if (!AppUtils.isNetworkAvailable(this.J0())) {
                    CustomToast.showLong(this.getContext(),
                            this.k1(R.string.Network_connection_problemD_Try_again_laterD));
                    return;
                }

                if (trackerItem == null)
                    return;

                // A throwing expiry getter leaves 0, which makes the difference negative and takes
                // the refusal branch.
                long expiryTimeStampValue = 0;
                try {
                    expiryTimeStampValue = trackerItem.getServicePeriodExpiryTimeStampValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // More than one minute of service period must remain. An expiry 30 seconds away
                // gives 30,000, not above 60,000, so the save is refused.
                if (expiryTimeStampValue - System.currentTimeMillis() > TimeUnit.MINUTES.toMillis(1)) {
                    progressBar.setVisibility(View.VISIBLE);
                    // saveInProgress stops further confirm dialogs until onSystemEvent reports
                    // code -8 or -9. This method neither waits for nor reads a result, and the
                    // progress bar stays up until onSystemEvent hides it.
                    saveInProgress = true;
                    ParseDotComApi2 parseDotComApi
                            = new ParseDotComApi2();
                    MyApplication application
                            = (MyApplication) this.J0()
                            .getApplicationContext();

                    parseDotComApi
                            .sendPrivacyChangeIfNeeded(this.J0(),
                                    application,
                                    this.trackerItem,
                                    14);
                } else {
                    CustomToast.showLong(this.getContext(),
                            C0().getString(R.string.Not_doneD)
                                    + "\n"
                                    + C0().getString(R.string.SENTENCE_The_service_period_for_your_device_has_expiredD_To_keep_using));
                    // Refusal puts the baseline back into the item and redraws, which drops the
                    // user's edits.
                    trackerItem.allowedDayTime = originalAllowedDayTime;
                    refreshView();
                }

                break;

            // Quit confirmed from handleBackPressed. Leaving discards the edits; the back stack is
            // popped and the activity finished.
            case 2:
                // Quit
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onCancelled(int requestCode) {
    }

    /**
     * Only the quit dialog's negative button, labelled CHANGE, does anything. It runs the same
     * network, expiry and send steps as onPositive2 case 1, without setting saveInProgress.
     */
    @Override
    public void onNegative2(int requestCode) {
        if (this.C0() == null || this.J0() == null)
            return;

        switch (requestCode) {
            case 2:
                // Change instead of quitting
                if (!AppUtils.isNetworkAvailable(this.J0())) {
                    CustomToast.showLong(this.getContext(),
                            this.k1(R.string.Network_connection_problemD_Try_again_laterD));
                    return;
                }

                if (trackerItem == null)
                    return;

                // As in onPositive2, a throwing getter leaves 0 and leads to the refusal branch.
                long expiryTimeStampValue = 0;
                try {
                    expiryTimeStampValue = trackerItem.getServicePeriodExpiryTimeStampValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (expiryTimeStampValue - System.currentTimeMillis() > TimeUnit.MINUTES.toMillis(1)) {
                    progressBar.setVisibility(View.VISIBLE);
                    ParseDotComApi2 parseDotComApi
                            = new ParseDotComApi2();
                    MyApplication application
                            = (MyApplication) this.J0()
                            .getApplicationContext();

                    parseDotComApi
                            .sendPrivacyChangeIfNeeded(this.J0(),
                                    application,
                                    this.trackerItem,
                                    14);
                } else {
                    CustomToast.showLong(this.getContext(),
                            C0().getString(R.string.Not_doneD)
                                    + "\n"
                                    + C0().getString(R.string.SENTENCE_The_service_period_for_your_device_has_expiredD_To_keep_using));
                    // Same refusal as in onPositive2: the baseline goes back and the edits are
                    // dropped.
                    trackerItem.allowedDayTime = originalAllowedDayTime;
                    refreshView();
                }

                break;
        }
    }

    /**
     * Returns true when it has shown the quit confirmation, and false to leave back handling to
     * the caller. Pairing state 2 and an expired service period skip all checks. An unchanged
     * range pops the back stack here before returning false. It needs a loaded trackerItem and
     * baseline.
     */
    public boolean handleBackPressed() {
        if (getActivity() == null)
            return false;

        if (trackerItem.billingData.getPairingState() == 2)
            return false;  // do not handle back-pressed

        boolean bypassCheck = false;
        try {
            bypassCheck = trackerItem.isServicePeriodExpired();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bypassCheck)
            return false;  // do not handle back-pressed

        if (originalAllowedDayTime.equals(trackerItem.allowedDayTime)) {
            getActivity().getSupportFragmentManager().popBackStack();
            return false; // do not handle back-pressed
        } else {
            // Request code 2 routes the answer to onPositive2 (quit) or onNegative2 (save
            // instead).
            showConfirmDialog(this, 2, R.string.Confirm_Quit,
                    R.string.Are_you_sure_you_want_to_quit_without_changeQ,
                    R.string.Button_QUIT,
                    R.string.Button_CHANGE);
        }

        return true;
    }

    /**
     * onStart, onResume, onPause, onStop and onDetach below add nothing to the base Fragment
     * behaviour.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * This class keeps no field holding the cursor, so a reset needs no cleanup.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int loaderId = loader.getId();
    }

    /**
     * Exactly one matching row becomes trackerItem, with a separately constructed AllowedDayTime
     * as baseline. A row without a tracker username, or no row at all, closes the activity. Two or
     * more rows change nothing.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (this.C0() == null)
            return;

        if (data == null)
            return;

        int loaderId = loader.getId();
        switch (loaderId) {
            case 100:
                int matchedTrackerCount = data.getCount();
                if (matchedTrackerCount == 1) {
                    data.moveToFirst();
                    // Each delivery rebuilds trackerItem and the baseline, so a later delivery
                    // from the loader replaces any unsaved edits.
                    this.trackerItem = TrackerItem.fromCursor(data);
                    this.originalAllowedDayTime
                            = new AllowedDayTime(this.trackerItem.allowedDayTime);

                    if (TextUtils.isEmpty(this.trackerItem.trackerUsername)) {
                        this.C0().finish();
                    } else {
                        this.refreshView();
                    }
                } else if (matchedTrackerCount == 0) {
                    // Nothing to show at this point.
                    this.trackerItem = null;
                    this.C0().finish();
                }
                break;
        }
    }

    /**
     * Checking all-day forces the range to 00:00–24:00 through the normal setPermittedTime path
     * and fades the time views out. Unchecking only fades them back in and keeps the 00:00–24:00
     * offsets until the user picks new times.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.CB_PERMITTED_TIME_ALL_DAY:
                // Setting the state the box already has does not fire the listener again.
                this.allDayCheckBox.setChecked(isChecked);

                if (isChecked) {
                    // The stored end is set to 24 hours first so the start check sees the exempt
                    // all-day pair. The start is set before the end so that the end check compares
                    // against the new start of 0.
                    trackerItem.allowedDayTime.setEndTimeStampOffset(TimeUnit.HOURS.toMillis(24));
                    this.setPermittedTime(0, 0, R.id.TV_FROM_PERMITTED_TIME_VALUE);
                    // Hour 24 is passed directly and rolls to the next midnight, the same offset a
                    // picked 00:00 end gets.
                    this.setPermittedTime(24, 0, R.id.TV_TO_PERMITTED_TIME_VALUE);

                    this.timeRangeArea
                            .animate()
                            .translationY(0)
                            .alpha(0.0f)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    timeRangeArea.setVisibility(View.GONE);
                                }
                            });
                } else {
                    // Made visible at alpha 0 before animating to 1. The listener is cleared so
                    // that the GONE step set by a fade-out is not attached to this animation.
                    this.timeRangeArea.setVisibility(View.VISIBLE);
                    this.timeRangeArea.setAlpha(0.0f);
                    this.timeRangeArea
                            .animate()
                            .translationY(0)
                            .alpha(1.0f)
                            .setListener(null);
                }
                break;
        }
    }

    /**
     * One handler for the change button, the day views (two ids for Sunday) and the two time
     * views. Nothing happens before trackerItem is loaded. The service-period state is read once
     * up front and used by every case.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        if (this.C0() == null || this.J0() == null)
            return;

        if (this.trackerItem == null)
            return;

        boolean servicePeriodExpired = false;
        try {
            servicePeriodExpired
                    = trackerItem.isServicePeriodExpired();
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (view.getId()) {
            // Change button checks, in order: pairing state 2 alerts and disables; an expired
            // period alerts and disables; an unchanged range (unless changed is set) only toasts;
            // then network; then more than one minute of service left. Only then does the confirm
            // dialog with request code 1 appear.
            case R.id.BUTTON_CHANGE:
                if (this.trackerItem.billingData.getPairingState()
                        == 2) {
                    AppUtils.showOkDialog(this.getContext(),
                            this.k1(R.string.Alert),
                            this.k1(R.string.You_are_no_longer_available_because_you_have_withdrawn_the_accountD));

                    this.setEditable(false);

                } else {
                    if (servicePeriodExpired) {
                        AppUtils.showOkDialog(this.getContext(),
                                this.k1(R.string.Alert),
                                this.k1(R.string.Not_Allowed)
                                        + ".\n"
                                        + this.k1(R.string.The_extension_of_service_period_is_required_from_the_controller_userD));
                        this.setEditable(false);
                    } else {
                        // check if nothing has changed
                        if (originalAllowedDayTime.equals(trackerItem.allowedDayTime) && !changed) {
                            CustomToast.showLong(this.getContext(),
                                    this.k1(R.string.Nothing_has_changedD));
                        } else {
                            if (!AppUtils.isNetworkAvailable(this.J0())) {
                                CustomToast.showLong(this.getContext(),
                                        this.k1(R.string.Network_connection_problemD_Try_again_laterD));
                            } else {
                                long expiryTimeStampValue = 0;
                                try {
                                    expiryTimeStampValue = trackerItem.getServicePeriodExpiryTimeStampValue();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (expiryTimeStampValue - System.currentTimeMillis() > TimeUnit.MINUTES.toMillis(1)) {
                                    // A pending save stops here without another dialog.
                                    if (saveInProgress)
                                        break;
                                    this.showConfirmDialog(this, 1, R.string.Confirm,
                                            R.string.Are_you_sure_you_want_to_change_your_privacy_settingsQ,
                                            R.string.Button_CHANGE,
                                            R.string.Button_CANCEL);
                                } else {
                                    CustomToast.showLong(this.getContext(),
                                            C0().getString(R.string.Not_doneD)
                                                    + " "
                                                    + C0().getString(R.string.SENTENCE_The_service_period_for_your_device_has_expiredD_To_keep_using));
                                }
                            }
                        }
                    }
                }
                break;

            // Each day case follows one pattern. When not editable, it stops with a toast for
            // pairing state 2 or an expired period. Otherwise it flips the view's selected state
            // and the matching mask bit together. Sunday uses mask index 1 through whichever
            // Sunday view is visible.
            case R.id.TV_SUNDAY:
            case R.id.TV_SUNDAY_ALTERNATIVE:
                if (!this.editable) {
                    if (this.trackerItem.billingData.getPairingState()
                            == 2) {
                        CustomToast.showLong(this.getContext(),
                                this.k1(R.string.Not_Allowed)
                                        + ".\n"
                                        + this.k1(R.string.You_are_no_longer_available_because_you_have_withdrawn_the_accountD));
                        return;
                    } else {
                        if (servicePeriodExpired) {
                            CustomToast.showLong(this.getContext(),
                                    this.k1(R.string.Not_Allowed)
                                            + ".\n"
                                            + this.k1(R.string.The_extension_of_service_period_is_required_from_the_controller_userD));
                            return;
                        }
                    }
                }

                if (sundayFirst) {
                    if (this.sundayView.isSelected()) {
                        this.sundayView.setSelected(false);
                        this.trackerItem.allowedDayTime.setWeekDayMask(1, false);
                        CustomToast.showShort(this.getContext().getApplicationContext(),
                                this.k1(R.string.DeactivatedD));
                    } else {
                        this.sundayView.setSelected(true);
                        this.trackerItem.allowedDayTime.setWeekDayMask(1, true);
                        CustomToast.showShort(this.getContext().getApplicationContext(),
                                this.k1(R.string.ActivatedD));
                    }
                } else {
                    if (this.sundayAlternativeView.isSelected()) {
                        this.sundayAlternativeView.setSelected(false);
                        this.trackerItem.allowedDayTime.setWeekDayMask(1, false);
                        CustomToast.showShort(this.getContext().getApplicationContext(),
                                this.k1(R.string.DeactivatedD));
                    } else {
                        this.sundayAlternativeView.setSelected(true);
                        this.trackerItem.allowedDayTime.setWeekDayMask(1, true);
                        CustomToast.showShort(this.getContext().getApplicationContext(),
                                this.k1(R.string.ActivatedD));
                    }
                }
                break;

            case R.id.TV_MONDAY:
                if (!this.editable) {
                    if (this.trackerItem.billingData.getPairingState()
                            == 2) {
                        CustomToast.showLong(this.getContext().getApplicationContext(),
                                this.k1(R.string.Not_Allowed)
                                        + ".\n"
                                        + this.k1(R.string.You_are_no_longer_available_because_you_have_withdrawn_the_accountD));
                        return;
                    } else {
                        if (servicePeriodExpired) {
                            CustomToast.showLong(this.getContext().getApplicationContext(),
                                    this.k1(R.string.Not_Allowed)
                                            + ".\n"
                                            + this.k1(R.string.The_extension_of_service_period_is_required_from_the_controller_userD));
                            return;
                        }
                    }
                }

                // Monday is mask index 2; the selected state decides the direction of the flip.
                if (this.mondayView.isSelected()) {
                    this.mondayView.setSelected(false);
                    this.trackerItem.allowedDayTime.setWeekDayMask(2, false);
                    CustomToast.showShort(this.getContext().getApplicationContext(),
                            this.k1(R.string.DeactivatedD));
                } else {
                    this.mondayView.setSelected(true);
                    this.trackerItem.allowedDayTime.setWeekDayMask(2, true);
                    CustomToast.showShort(this.getContext().getApplicationContext(),
                            this.k1(R.string.ActivatedD));
                }
                break;

            case R.id.TV_TUESDAY:
                if (!this.editable) {
                    if (this.trackerItem.billingData.getPairingState()
                            == 2) {
                        CustomToast.showLong(this.getContext().getApplicationContext(),
                                this.k1(R.string.Not_Allowed)
                                        + ".\n"
                                        + this.k1(R.string.You_are_no_longer_available_because_you_have_withdrawn_the_accountD));
                        return;
                    } else {
                        if (servicePeriodExpired) {
                            CustomToast.showLong(this.getContext().getApplicationContext(),
                                    this.k1(R.string.Not_Allowed)
                                            + ".\n"
                                            + this.k1(R.string.The_extension_of_service_period_is_required_from_the_controller_userD));
                            return;
                        }
                    }
                }

                // Tuesday is mask index 3.
                if (this.tuesdayView.isSelected()) {
                    this.tuesdayView.setSelected(false);
                    this.trackerItem.allowedDayTime.setWeekDayMask(3, false);
                    CustomToast.showShort(this.getContext().getApplicationContext(),
                            this.k1(R.string.DeactivatedD));
                } else {
                    this.tuesdayView.setSelected(true);
                    this.trackerItem.allowedDayTime.setWeekDayMask(3, true);
                    CustomToast.showShort(this.getContext().getApplicationContext(),
                            this.k1(R.string.ActivatedD));
                }
                break;

            case R.id.TV_WEDNESDAY:
                if (!this.editable) {
                    if (this.trackerItem.billingData.getPairingState()
                            == 2) {
                        CustomToast.showLong(this.getContext().getApplicationContext(),
                                this.k1(R.string.Not_Allowed)
                                        + ".\n"
                                        + this.k1(R.string.You_are_no_longer_available_because_you_have_withdrawn_the_accountD));
                        return;
                    } else {
                        if (servicePeriodExpired) {
                            CustomToast.showLong(this.getContext().getApplicationContext(),
                                    this.k1(R.string.Not_Allowed)
                                            + ".\n"
                                            + this.k1(R.string.The_extension_of_service_period_is_required_from_the_controller_userD));
                            return;
                        }
                    }
                }

                // Wednesday is mask index 4.
                if (this.wednesdayView.isSelected()) {
                    this.wednesdayView.setSelected(false);
                    this.trackerItem.allowedDayTime.setWeekDayMask(4, false);
                    CustomToast.showShort(this.getContext().getApplicationContext(),
                            this.k1(R.string.DeactivatedD));
                } else {
                    this.wednesdayView.setSelected(true);
                    this.trackerItem.allowedDayTime.setWeekDayMask(4, true);
                    CustomToast.showShort(this.getContext().getApplicationContext(),
                            this.k1(R.string.ActivatedD));
                }
                break;

            case R.id.TV_THURSDAY:
                if (!this.editable) {
                    if (this.trackerItem.billingData.getPairingState()
                            == 2) {
                        CustomToast.showLong(this.getContext().getApplicationContext(),
                                this.k1(R.string.Not_Allowed)
                                        + ".\n"
                                        + this.k1(R.string.You_are_no_longer_available_because_you_have_withdrawn_the_accountD));
                        return;
                    } else {
                        if (servicePeriodExpired) {
                            CustomToast.showLong(this.getContext().getApplicationContext(),
                                    this.k1(R.string.Not_Allowed)
                                            + ".\n"
                                            + this.k1(R.string.The_extension_of_service_period_is_required_from_the_controller_userD));
                            return;
                        }
                    }
                }

                // Thursday is mask index 5.
                if (this.thursdayView.isSelected()) {
                    this.thursdayView.setSelected(false);
                    this.trackerItem.allowedDayTime.setWeekDayMask(5, false);
                    CustomToast.showShort(this.getContext().getApplicationContext(),
                            this.k1(R.string.DeactivatedD));
                } else {
                    this.thursdayView.setSelected(true);
                    this.trackerItem.allowedDayTime.setWeekDayMask(5, true);
                    CustomToast.showShort(this.getContext().getApplicationContext(),
                            this.k1(R.string.ActivatedD));
                }
                break;

            case R.id.TV_FRIDAY:
                if (!this.editable) {
                    if (this.trackerItem.billingData.getPairingState()
                            == 2) {
                        CustomToast.showLong(this.getContext().getApplicationContext(),
                                this.k1(R.string.Not_Allowed)
                                        + ".\n"
                                        + this.k1(R.string.You_are_no_longer_available_because_you_have_withdrawn_the_accountD));
                        return;
                    } else {
                        if (servicePeriodExpired) {
                            CustomToast.showLong(this.getContext().getApplicationContext(),
                                    this.k1(R.string.Not_Allowed)
                                            + ".\n"
                                            + this.k1(R.string.The_extension_of_service_period_is_required_from_the_controller_userD));
                            return;
                        }
                    }
                }

                // Friday is mask index 6.
                if (this.fridayView.isSelected()) {
                    this.fridayView.setSelected(false);
                    this.trackerItem.allowedDayTime.setWeekDayMask(6, false);
                    CustomToast.showShort(this.getContext().getApplicationContext(),
                            this.k1(R.string.DeactivatedD));
                } else {
                    this.fridayView.setSelected(true);
                    this.trackerItem.allowedDayTime.setWeekDayMask(6, true);
                    CustomToast.showShort(this.getContext().getApplicationContext(),
                            this.k1(R.string.ActivatedD));
                }
                break;

            case R.id.TV_SATURDAY:
                if (!this.editable) {
                    if (this.trackerItem.billingData.getPairingState()
                            == 2) {
                        CustomToast.showLong(this.getContext().getApplicationContext(),
                                this.k1(R.string.Not_Allowed)
                                        + ".\n"
                                        + this.k1(R.string.You_are_no_longer_available_because_you_have_withdrawn_the_accountD));
                        return;
                    } else {
                        if (servicePeriodExpired) {
                            CustomToast.showLong(this.getContext().getApplicationContext(),
                                    this.k1(R.string.Not_Allowed)
                                            + ".\n"
                                            + this.k1(R.string.The_extension_of_service_period_is_required_from_the_controller_userD));
                            return;
                        }
                    }
                }

                // Saturday is mask index 7.
                if (this.saturdayView.isSelected()) {
                    this.saturdayView.setSelected(false);
                    this.trackerItem.allowedDayTime.setWeekDayMask(7, false);
                    CustomToast.showShort(this.getContext().getApplicationContext(),
                            this.k1(R.string.DeactivatedD));
                } else {
                    this.saturdayView.setSelected(true);
                    this.trackerItem.allowedDayTime.setWeekDayMask(7, true);
                    CustomToast.showShort(this.getContext().getApplicationContext(),
                            this.k1(R.string.ActivatedD));
                }
                break;

            case R.id.TV_FROM_PERMITTED_TIME_VALUE:
                if (!this.editable) {
                    if (this.trackerItem.billingData.getPairingState()
                            == 2) {
                        CustomToast.showLong(this.getContext().getApplicationContext(),
                                this.k1(R.string.Not_Allowed)
                                        + ".\n"
                                        + this.k1(R.string.You_are_no_longer_available_because_you_have_withdrawn_the_accountD));
                        return;
                    } else {
                        if (servicePeriodExpired) {
                            CustomToast.showLong(this.getContext().getApplicationContext(),
                                    this.k1(R.string.Not_Allowed)
                                            + ".\n"
                                            + this.k1(R.string.The_extension_of_service_period_is_required_from_the_controller_userD));
                            return;
                        }
                    }
                }

                // The start picker opens at the stored start, read back in the default time zone.
                // For example, an offset of 34,200,000 opens at 09:30.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());
                long timeStampValue = this.trackerItem.allowedDayTime.getStartTimeStampOffset() + AppUtils.startOfToday();
                calendar.setTimeInMillis(timeStampValue);

                int initialHourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                int initialMinute = calendar.get(Calendar.MINUTE);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                if (fragmentManager.findFragmentByTag("StPrmtdTmPkDlgtmn") == null) {// make sure there is no more than one instance of this dialog visible
                    startTimePickerDialog
                            = TimePickerDialogFragment.newInstance(initialHourOfDay,
                            initialMinute,
                            false);
                    startTimePickerDialog.show(fragmentManager, "StPrmtdTmPkDlgtmn");
                }
                break;

            case R.id.TV_TO_PERMITTED_TIME_VALUE:
                if (!this.editable) {
                    if (this.trackerItem.billingData.getPairingState()
                            == 2) {
                        CustomToast.showLong(this.getContext().getApplicationContext(),
                                this.k1(R.string.Not_Allowed)
                                        + ".\n"
                                        + this.k1(R.string.You_are_no_longer_available_because_you_have_withdrawn_the_accountD));
                        return;
                    } else {
                        if (servicePeriodExpired) {
                            CustomToast.showLong(this.getContext().getApplicationContext(),
                                    this.k1(R.string.Not_Allowed)
                                            + ".\n"
                                            + this.k1(R.string.The_extension_of_service_period_is_required_from_the_controller_userD));
                            return;
                        }
                    }
                }

                calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());
                // A stored end of 24 hours is the next day's 00:00, so the end picker opens at
                // 0:00 for an all-day range. Picking that again maps back to 24 hours in
                // setPermittedTime.
                long timeStampValueOffset = this.trackerItem.allowedDayTime.getEndTimeStampOffset();
                timeStampValue = timeStampValueOffset + AppUtils.startOfToday();
                calendar.setTimeInMillis(timeStampValue);

                initialHourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                initialMinute = calendar.get(Calendar.MINUTE);

                fragmentManager = getActivity().getSupportFragmentManager();
                if (fragmentManager.findFragmentByTag("EdPrmtdTmPkDlgtmn") == null) {// make sure there is no more than one instance of this dialog visible
                    endTimePickerDialog
                            = TimePickerDialogFragment.newInstance(initialHourOfDay,
                            initialMinute,
                            false);
                    endTimePickerDialog.show(fragmentManager, "EdPrmtdTmPkDlgtmn");
                }
                break;
        }
    }

    /**
     * Received only when onCreate registered with EventBus. Type 5 with code -8 or -9 ends a
     * pending save. Type 6 only calls setEditable(false), which onClick then consults.
     */
    @Subscribe
    public void onSystemEvent(SystemEvent systemEvent) {
        if (this.C0() == null || this.J0() == null)
            return;

        int eventType = systemEvent.type;
        int eventCode = systemEvent.code;

        switch (eventType) {
            case 5:
                switch (eventCode) {
                    // Code -8 writes the edited item into the local tracker row matched by
                    // object_id, queues TrackersCheckWorker with the item's object id, and
                    // finishes the activity.
                    case -8:
                        progressBar.setVisibility(View.GONE);
                        changed = false;

                        // Update the local cache immediately.
                        String selection
                                = "object_id=?";
                        String[] selectionArgs = new String[]{String.valueOf(trackerItem.objectId)};
                        int tracksCount
                                = this.J0()
                                .getContentResolver()
                                .update(TrackerContentUri.contentUri,
                                        trackerItem.getContentValues(),
                                        selection,
                                        selectionArgs);

                        // Queued before the activity finishes, with the item's object id as its
                        // argument.
                        TrackersCheckWorker
                                .enqueue(this.J0(),
                                        "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBEDTDEBPPAI",
                                        trackerItem.objectId);

                        saveInProgress = false;

                        this.C0().finish();
                        break;

                    // Code -9 hides the progress and keeps the edits. Setting changed lets the
                    // next change-button press pass the nothing-has-changed check even if the
                    // range equals the baseline.
                    case -9:
                        progressBar.setVisibility(View.GONE);
                        changed = true;

                        saveInProgress = false;
                        break;
                }
                break;

            // Only the look and the editable flag change. Listeners stay attached, and the change
            // button still runs its own checks.
            case 6:
                setEditable(false);
                break;
        }
    }

    // Fragment's getActivity(), getContext(), getString(int) under the names the shrunk build gave them.
    androidx.fragment.app.FragmentActivity C0() {
        // Null when not attached to an activity, which is why most callbacks above check it first.
        return getActivity();
    }

    android.content.Context J0() {
        // Also null once detached, so code that uses it to reach resources or the content resolver
        // is guarded first.
        return getContext();
    }

    String k1(int resId) {
        return getString(resId);
    }
}
