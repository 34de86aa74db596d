/*
 * Builds an alert dialog by hand from two spinners, filled from resource arrays chosen by kind.
 * newInstance stores the starting values in the arguments and onCreate copies them into fields. On
 * OK, the selected positions are mapped back through intervalValues and durationValues to seconds
 * and passed to the receiver that findListener locates. Cancel and back close the dialog without a
 * callback. The value arrays and spinners are set in onCreateDialog, so the OK handler depends on
 * that having run.
 */
package com.cyvenex.geo_quest.geofamily;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Dialog to choose the interval between location sends and how long they go on: kind 1 for the
 * tracker's Track Me, kind 0 for the controller's enforced route tracking. The choice goes to
 * the fragment that opened it (TrackerItselfFragment under "FRFLSTRKCRTGA", TrackingMapFragment
 * under "MPFRGNKRTTPG"), found by tag in the host's fragment manager.
 */
public class IntervalDurationSetupDialogFragment extends DialogFragment {

    /**
     * Implemented by the receiving fragment; both values are in seconds, taken from the resource
     * value arrays.
     */
    public interface OnIntervalDurationListener {
        void onIntervalDurationSet(int intervalSec, int durationSec);
    }

    /**
     * 1 selects the Track Me arrays, title and receiver; any other value selects the
     * enforced-tracking ones.
     */
    private int kind;
    private int intervalSec;
    /**
     * Only shown in the interval label; it is never changed or sent back.
     */
    private int minMoveMeters;
    private int durationSec;

    private Spinner intervalSpinner;
    private Spinner durationSpinner;
    /**
     * Kept so that a spinner position can be turned back into seconds; position i of a spinner
     * matches index i here.
     */
    private int[] intervalValues;
    private int[] durationValues;

    public static IntervalDurationSetupDialogFragment newInstance(int kind, int intervalSec, int minMoveMeters, int durationSec) {
        IntervalDurationSetupDialogFragment fragment = new IntervalDurationSetupDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("KNDNTRVLDRTN", kind);
        bundle.putInt("NTRVLSCNTRVLDRTN", intervalSec);
        bundle.putInt("MNMVMTRNTRVLDRTN", minMoveMeters);
        bundle.putInt("DRTNSCNTRVLDRTN", durationSec);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            kind = getArguments().getInt("KNDNTRVLDRTN");
            intervalSec = getArguments().getInt("NTRVLSCNTRVLDRTN");
            minMoveMeters = getArguments().getInt("MNMVMTRNTRVLDRTN");
            durationSec = getArguments().getInt("DRTNSCNTRVLDRTN");
        }
        setCancelable(false);
    }

    private OnIntervalDurationListener findListener() {
        if (!isAdded()) return null;
        // The receiver is picked by kind alone, so a kind of 2 also reports to the map fragment.
        Fragment fragment = getParentFragmentManager().findFragmentByTag(kind == 1 ? "FRFLSTRKCRTGA" : "MPFRGNKRTTPG");
        if (fragment instanceof OnIntervalDurationListener) {
            return (OnIntervalDurationListener) fragment;
        }
        return null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireActivity();

        String[] intervalLabels;
        if (kind == 1) {
            intervalValues = getResources().getIntArray(R.array.trackMeTimeIntervalValueSet);
            intervalLabels = getResources().getStringArray(R.array.trackMeTimeIntervalMenuSet);
            durationValues = getResources().getIntArray(R.array.trackMeDurationValueSet);
        } else {
            intervalValues = getResources().getIntArray(R.array.enforcedTrackTimeIntervalValueSet);
            intervalLabels = getResources().getStringArray(R.array.enforcedTrackTimeIntervalMenuSet);
            durationValues = getResources().getIntArray(R.array.enforcedTrackDurationValueSet);
        }
        // When the label array and the value array differ in length, the labels are rebuilt from
        // the values, so each position still names the right value.
        if (intervalLabels.length != intervalValues.length) {
            intervalLabels = new String[intervalValues.length];
            for (int i = 0; i < intervalValues.length; i++) {
                intervalLabels[i] = formatSeconds(intervalValues[i]);
            }
        }
        // Duration labels always come from formatSeconds, so there is one for each value.
        String[] durationLabels = new String[durationValues.length];
        for (int i = 0; i < durationValues.length; i++) {
            durationLabels[i] = formatSeconds(durationValues[i]);
        }

        // 20 dp in pixels. At a density of 2 this gives 40 px at the sides and 20 px at the top.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding / 2, padding, 0);

        TextView intervalLabel = new TextView(context);
        intervalLabel.setText(getString(R.string.Time_Interval_N_MinDOT_Movement) + " (" + minMoveMeters + " m)");
        content.addView(intervalLabel);

        intervalSpinner = new Spinner(context);
        ArrayAdapter<String> intervalAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, intervalLabels);
        intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        intervalSpinner.setAdapter(intervalAdapter);
        // A starting value missing from the array gives -1, which Math.max turns into the first
        // item. For example, 45 s not among the values opens the spinner on entry 0.
        intervalSpinner.setSelection(Math.max(0, indexOf(intervalValues, intervalSec)));
        content.addView(intervalSpinner);

        durationSpinner = new Spinner(context);
        ArrayAdapter<String> durationAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, durationLabels);
        durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(durationAdapter);
        durationSpinner.setSelection(Math.max(0, indexOf(durationValues, durationSec)));
        content.addView(durationSpinner);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(kind == 1 ? R.string.Track_MeD : R.string.Start_Current_Route_Tracking)
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        int intervalPos = intervalSpinner.getSelectedItemPosition();
                        int durationPos = durationSpinner.getSelectedItemPosition();
                        // An out-of-range position, such as -1 with no selection, keeps the value
                        // passed to newInstance.
                        if (intervalPos >= 0 && intervalPos < intervalValues.length) intervalSec = intervalValues[intervalPos];
                        if (durationPos >= 0 && durationPos < durationValues.length) durationSec = durationValues[durationPos];
                        OnIntervalDurationListener listener = findListener();
                        // With no receiver, or once the state is saved, the choice is dropped
                        // while the dialog still closes.
                        if (listener != null && !isStateSaved()) {
                            listener.onIntervalDurationSet(intervalSec, durationSec);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Only the key-up of an uncancelled back press dismisses the dialog, without
                // calling the listener.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP
                        && !event.isCanceled()) {
                    dialogInterface.dismiss();
                    return true;
                }
                return false;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Returns the first index holding value, or -1 when none does.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        return -1;
    }

    /** Seconds as a short duration text (e.g. "30 min", "2 hr"). */
    private static String formatSeconds(int seconds) {
        // Whole hours are shown as hours, then whole minutes, else seconds. For example, 7200
        // gives 2 hours, 5400 gives 90 minutes and 90 gives 90 seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            android.icu.text.MeasureFormat format = android.icu.text.MeasureFormat.getInstance(
                    java.util.Locale.getDefault(), android.icu.text.MeasureFormat.FormatWidth.SHORT);
            if (seconds >= 3600 && seconds % 3600 == 0) {
                return format.format(new android.icu.util.Measure(seconds / 3600, android.icu.util.MeasureUnit.HOUR));
            } else if (seconds >= 60 && seconds % 60 == 0) {
                return format.format(new android.icu.util.Measure(seconds / 60, android.icu.util.MeasureUnit.MINUTE));
            }
            return format.format(new android.icu.util.Measure(seconds, android.icu.util.MeasureUnit.SECOND));
        }
        // Before API 24 this is clock-style elapsed time; 1800 becomes "30:00".
        return DateUtils.formatElapsedTime(seconds);
    }
}
