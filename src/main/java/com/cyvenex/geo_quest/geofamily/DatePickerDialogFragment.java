/*
 * Carries a date from newInstance through the argument bundle into the fields, and from there into
 * the picker built in onCreateDialog. When the user sets a date, the callback stores it, looks up
 * a receiver with receiverTags and findListener, and forwards the date only while the fragment is
 * attached and its state is not saved. Dismissing by back or by the set button are the only two
 * ways the dialog closes.
 */
package com.cyvenex.geo_quest.geofamily;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Dialog fragment with a date picker. The picked date goes to the fragment that opened it,
 * found by tag in the host's fragment manager from this picker's own tag, as a
 * DatePickerDialog.OnDateSetListener call. Back dismisses without a result.
 */
public class DatePickerDialogFragment extends DialogFragment {

    /**
     * The date the picker opens on. month follows DatePickerDialog, so it counts from 0 for
     * January.
     */
    private int year, month, day;

    /**
     * The date is kept in the arguments rather than only in fields, so it survives the fragment
     * being recreated.
     */
    public static DatePickerDialogFragment newInstance(int year, int month, int day) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("YRDTPKRBIG", year);
        bundle.putInt("MNTHDTPKRBIG", month);
        bundle.putInt("DYDTPKRBIG", day);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all three fields stay 0.
        if (getArguments() != null) {
            year = getArguments().getInt("YRDTPKRBIG");
            month = getArguments().getInt("MNTHDTPKRBIG");
            day = getArguments().getInt("DYDTPKRBIG");
        }
        // The fragment itself cannot be cancelled; back is handled by the key listener set in
        // onCreateDialog instead.
        setCancelable(false);
    }

    /**
     * Receiver tags per picker tag: the range dialog's pickers ("FRMDTPKDLGTGREM",
     * "TDTPKDLGTDPDFT") answer DateTimeRangeSelectionDialogFragment under its tag of MainActivity,
     * TrackerBaseActivity or PickupActivity; the map screens' pickers answer their map fragment;
     * the pickup dialog's picker answers PickupDateTimeSetupDialogFragment.
     */
    private static String[] receiverTags(String pickerTag) {
        // An untagged picker has no receivers, so its date is never delivered.
        if (pickerTag == null) return new String[0];
        switch (pickerTag) {
            case "FRMDTPKDLGTGREM":
            case "TDTPKDLGTDPDFT":
                return new String[]{"dttmpckrdlgtnmgtgne", "DLTDTTMSTPDLGTMN", "DLTDTTMSTPDLGA"};
            case "vwdtpckrdlgtnmga":
                return new String[]{"MPFRGNKRTTPG"};
            case "VWDTPCKRDLGTMN":
                return new String[]{"lctnRcrdsFrgtmn"};
            case "VWDTPCKRDLGTMNGA":
                return new String[]{"CKPMPFRGTMNGA"};
            case "CkpDtPkDlgtmn":
                return new String[]{"PCKPDTTMSTPDLGA"};
            default:
                return new String[0];
        }
    }

    private DatePickerDialog.OnDateSetListener findListener() {
        // A fragment that is not added has no parent fragment manager to search, so nothing is
        // delivered.
        if (!isAdded()) return null;
        // Tags are tried in order and the first fragment found that implements the listener wins.
        // For example, with "TDTPKDLGTDPDFT" and only "DLTDTTMSTPDLGTMN" present, the lookup skips
        // the first tag and uses the second.
        for (String tag : receiverTags(getTag())) {
            Fragment fragment = getParentFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof DatePickerDialog.OnDateSetListener) {
                return (DatePickerDialog.OnDateSetListener) fragment;
            }
        }
        return null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), R.style.DialogTheme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int theYear, int theMonth, int theDay) {
                        year = theYear;
                        month = theMonth;
                        day = theDay;
                        // Once the state is saved, the date is no longer delivered.
                        DatePickerDialog.OnDateSetListener listener = findListener();
                        if (listener != null && !isStateSaved()) {
                            listener.onDateSet(datePicker, year, month, day);
                        }
                        // dismissAllowingStateLoss lets the dialog close even after the state is
                        // saved, where a plain dismiss could throw.
                        dismissAllowingStateLoss();
                    }
                }, year, month, day);
        datePickerDialog.setTitle(null);
        datePickerDialog.setCancelable(false);
        datePickerDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Acts only on the key-up of an uncancelled back press. dismiss, not cancel,
                // closes the dialog and no date is delivered; returning true consumes the event.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP
                        && !event.isCanceled()) {
                    dialogInterface.dismiss();
                    return true;
                }
                return false;
            }
        });
        datePickerDialog.setCanceledOnTouchOutside(false);
        return datePickerDialog;
    }
}
