package com.cyvenex.geo_quest.geofamily.trackerlist;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.cyvenex.geo_quest.geofamily.AlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TimePickerDialogFragment;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.geofence.GeofenceMapFragment;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;

import java.text.ParseException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.util.AppUtils;
import app.util.CustomToast;

/**
 * Screen for editing one tracker. It implements the dialog, picker and tab listener interfaces so
 * that their callbacks come back to this fragment.
 */
public class TrackerChangeFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
                                                                CompoundButton.OnCheckedChangeListener,
                                                                androidx.lifecycle.c_2,
                                                                AlertDialogFragment.AlertDialogListener,
                                                                View.OnTouchListener,
                                                                GeofenceMapFragment.GeofenceMapListener,
                                                                PurchaseProductsDialogFragment.PurchaseListener,
                                                                TimePickerDialogFragment.TimePickerListener,
                                                                StandAloneTabWidget.TabListener,
                                                                DocumentDialogFragment.DocumentDialogListener {

    private View rootView;
    private View emptyStateView, nameRow, dateRow, bottomView;
    /**
     * Rows 1 and 2 of these arrays are filled by the two contact pickers. Row 0 is never written
     * here.
     */
    private EditText[] extraNameEdits, extraPhoneEdits;

    private ImageButton backButton, closeButton;
    private TextView countLabel, nameLabel, endLabelView, fromTimeView, endTimeView;
    private TextView timeRangeView;


    private TrackerItem tracker;
    private int mode;
    /**
     * Both start empty, so the range label stays unchanged until a start and an end have each been
     * accepted once.
     */
    private String fromTimeText = "", endTimeText = "";

    /**
     * Launchers are registered as field initializers because registerForActivityResult must run
     * before the fragment reaches STARTED. This one fills extra row 1.
     */
    @SuppressLint("Range")
    ActivityResultLauncher<Intent> contactPicker1Launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {

        @Override
        public void onActivityResult(ActivityResult result) {
            // A cancelled pick usually comes back with null data, so it returns here before the
            // result code is checked.
            if(getActivity() == null || getContext() == null || result == null) return;
            Intent data = result.getData();
            if (data == null) return;

            int resultCode = result.getResultCode();
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                if (uri == null) {
                    CustomToast.showLong(getActivity(), getString(R.string.Wrong_Contacts));
                    return;
                }
                // The last path segment of the picked contact URI is used as CONTACT_ID to find
                // that contact's phone rows.
                String id = uri.getLastPathSegment();
                String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
                String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
                String contactPhoneNumber = "", contactName = "";
                Cursor contactCursor =
                        getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                                projection,
                                                                selection,
                                                                new String[]{id},
                                                                null);
                if (contactCursor != null) {
                    // Only the first phone row is used. If there are none, the name and number
                    // stay "", and the name field below is cleared.
                    if (contactCursor.getCount() > 0) {
                        int indexOfDisplayName = -1, indexOfNumber = -1;
                        contactCursor.moveToFirst();
                        indexOfDisplayName =
                                contactCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        contactName = contactCursor.getString(indexOfDisplayName);

                        indexOfNumber = contactCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        contactPhoneNumber = contactCursor.getString(indexOfNumber);
                        String contactCountryCode = "";
                        String trackerTelNumberE164 = "";
                        // Optional plus, then a non-zero digit, then 1 to 14 more digits, so 2 to
                        // 15 digits in all. "+4915112345678" matches. "030 1234" does not, because
                        // of the space.
                        Pattern E164Pattern = Pattern.compile("^\\+?[1-9]\\d{1,14}$");
                        if(E164Pattern != null){
                            if(E164Pattern.matcher(contactPhoneNumber).matches())
                                trackerTelNumberE164 = contactPhoneNumber;
                            else {
                                // Numbers stored without an international prefix are formatted
                                // using the SIM country. With no SIM country the E.164 result
                                // stays empty.
                                TelephonyManager telephonyManager =
                                        (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                                if (telephonyManager != null) {
                                    contactCountryCode = telephonyManager.getSimCountryIso();
                                }
                                if(!TextUtils.isEmpty(contactPhoneNumber) && !TextUtils.isEmpty(contactCountryCode))
                                    trackerTelNumberE164 =
                                            AppUtils.formatPhoneE164(getContext(), contactPhoneNumber, contactCountryCode);
                            }

                            if(!TextUtils.isEmpty(trackerTelNumberE164)){
                                // "+549" must be tested before "+54", because every "+549" number
                                // also starts with "+54". For example, "+5491123456789" becomes
                                // "+541123456789" before it is normalized.
                                if(trackerTelNumberE164.startsWith("+549")){
                                    contactPhoneNumber =
                                            AppUtils.normalizeArgentinaNumber(trackerTelNumberE164.replace("+549", "+54"));
                                    CustomToast.showLong(getActivity(),
                                            getString(R.string.SENTENCE_The_Argentine_phone_number_has_been_changed_to_a_number_to_receive_SMSD));
                                }
                                else if(trackerTelNumberE164.startsWith("+54")){
                                    contactPhoneNumber = AppUtils.normalizeArgentinaNumber(trackerTelNumberE164);
                                }
                                else if(trackerTelNumberE164.startsWith("+521")){
                                    contactPhoneNumber = trackerTelNumberE164.replace("+521", "+52");
                                    CustomToast.showLong(getActivity(),
                                            getString(R.string.SENTENCE_The_Mexican_phone_number_has_been_changedD));
                                }
                                else contactPhoneNumber = trackerTelNumberE164;
                            }
                            else contactPhoneNumber = trackerTelNumberE164;
                        }
                    }
                    contactCursor.close();
                }

                extraNameEdits[1].setText(contactName);

                // isGlobalPhoneNumber is false for "", so an unresolved number never overwrites
                // what the user typed.
                if (PhoneNumberUtils.isGlobalPhoneNumber(contactPhoneNumber))
                    extraPhoneEdits[1].setText(contactPhoneNumber);

                return;
            }
        }
    });

    /**
     * Same flow as contactPicker1Launcher, but the result goes into extra row 2.
     */
    @SuppressLint("Range")
    ActivityResultLauncher<Intent> contactPicker2Launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {

        @Override
        public void onActivityResult(ActivityResult result) {
            if(getActivity() == null || getContext() == null || result == null) return;
            Intent data = result.getData();
            if (data == null) return;

            int resultCode = result.getResultCode();
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                if (uri == null) {
                    CustomToast.showLong(getActivity(), getString(R.string.Wrong_Contacts));
                    return;
                }
                String id = uri.getLastPathSegment();
                String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
                String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
                String contactPhoneNumber = "", contactName = "";
                Cursor contactCursor =
                        getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                                projection,
                                                                selection,
                                                                new String[]{id},
                                                                null);
                if (contactCursor != null) {
                    if (contactCursor.getCount() > 0) {
                        int indexOfDisplayName = -1, indexOfNumber = -1;
                        contactCursor.moveToFirst();
                        indexOfDisplayName =
                                contactCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        contactName = contactCursor.getString(indexOfDisplayName);

                        indexOfNumber = contactCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        contactPhoneNumber = contactCursor.getString(indexOfNumber);
                        String contactCountryCode = "";
                        String trackerTelNumberE164 = "";
                        Pattern E164Pattern = Pattern.compile("^\\+?[1-9]\\d{1,14}$");
                        if(E164Pattern != null){
                            if(E164Pattern.matcher(contactPhoneNumber).matches())
                                trackerTelNumberE164 = contactPhoneNumber;
                            else {
                                TelephonyManager telephonyManager =
                                        (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                                if (telephonyManager != null) {
                                    contactCountryCode = telephonyManager.getSimCountryIso();
                                }
                                if(!TextUtils.isEmpty(contactPhoneNumber) && !TextUtils.isEmpty(contactCountryCode))
                                    trackerTelNumberE164 =
                                            AppUtils.formatPhoneE164(getContext(), contactPhoneNumber, contactCountryCode);
                            }

                            if(!TextUtils.isEmpty(trackerTelNumberE164)){
                                if(trackerTelNumberE164.startsWith("+549")){
                                    contactPhoneNumber =
                                            AppUtils.normalizeArgentinaNumber(trackerTelNumberE164.replace("+549", "+54"));
                                    CustomToast.showLong(getActivity(),
                                            getString(R.string.SENTENCE_The_Argentine_phone_number_has_been_changed_to_a_number_to_receive_SMSD));
                                }
                                else if(trackerTelNumberE164.startsWith("+54")){
                                    contactPhoneNumber = AppUtils.normalizeArgentinaNumber(trackerTelNumberE164);
                                }
                                else if(trackerTelNumberE164.startsWith("+521")){
                                    contactPhoneNumber = trackerTelNumberE164.replace("+521", "+52");
                                    CustomToast.showLong(getActivity(),
                                            getString(R.string.SENTENCE_The_Mexican_phone_number_has_been_changedD));
                                }
                                else contactPhoneNumber = trackerTelNumberE164;
                            }
                            else contactPhoneNumber = trackerTelNumberE164;
                        }
                    }
                    contactCursor.close();
                }

                extraNameEdits[2].setText(contactName);

                if (PhoneNumberUtils.isGlobalPhoneNumber(contactPhoneNumber))
                    extraPhoneEdits[2].setText(contactPhoneNumber);

                return;
            }
        }
    });



    /**
     * State 0 hides every section and state 1 shows them. Any other value leaves visibility as it
     * was.
     */
    private void updateVisibility(final int tracker_state) {

        switch (tracker_state) {
            case 0:
                countLabel.setVisibility(View.GONE);
                endLabelView.setVisibility(View.GONE);
                emptyStateView.setVisibility(View.GONE);
                nameRow.setVisibility(View.GONE);
                dateRow.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);
                break;
            case 1:
                countLabel.setVisibility(View.VISIBLE);
                endLabelView.setVisibility(View.VISIBLE);
                emptyStateView.setVisibility(View.GONE);
                // The name row stays hidden when mode is 1 or the billing pairing state is 1, even
                // in state 1.
                if(mode == 1 || tracker.billingData.getPairingState() == 1)
                    nameRow.setVisibility(View.GONE);
                else nameRow.setVisibility(View.VISIBLE);
                dateRow.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
                break;
        }


    }

    /**
     * Validates a picked time and, only if it passes, stores it as the start or end offset of the
     * allowed daily window. A rejected time leaves the views and the tracker unchanged.
     */
    private void updatePermittedTime(int hourOfDay, int minute, int viewId) {
        if (getActivity() == null || getContext() == null) return;
        boolean is_valid = false;
        boolean is_invalid = false;

        if(viewId == R.id.TV_TO_PERMITTED_TIME_VALUE){
            // An end time of 00:00 means the end of the day. The lenient Calendar rolls hour 24 to
            // the next midnight, so the offset becomes 24 h = 86,400,000 ms.
            if((hourOfDay == 0) && (minute == 0)){
                //the endTime can be set to 24 o'clock.
                hourOfDay = 24;
                CustomToast.showLong(getActivity(),
                        getContext().getString(R.string.Midnight_Time));
            }
            else if(hourOfDay == 12 && minute == 0){
                CustomToast.showLong(getActivity(),
                        getContext().getString(R.string.Noon_Time));
            }
        }

        Calendar customCalendar = Calendar.getInstance();
        customCalendar.setTimeInMillis(System.currentTimeMillis());
        customCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        customCalendar.set(Calendar.MINUTE, minute);
        customCalendar.set(Calendar.SECOND, 0);
        customCalendar.set(Calendar.MILLISECOND, 0);
        long customTimeStamp = customCalendar.getTimeInMillis();

        // Offsets are milliseconds after AppUtils.startOfToday(). When that is local midnight,
        // 08:30 gives 30,600,000.
        long customTimeStampOffset = customTimeStamp - AppUtils.startOfToday();
        String formattedTimeText = AppUtils.formatDateShort(getActivity(), customTimeStamp);
        if(viewId == R.id.TV_FROM_PERMITTED_TIME_VALUE){

            // A start time must be earlier than the stored end.
            if (customTimeStampOffset < tracker.allowedDayTime.getEndTimeStampOffset()) {
                // Rule: the allowed window must be at least 10 minutes long.
                if(TimeUnit.MINUTES.toMillis(10)
                        > tracker.allowedDayTime.getEndTimeStampOffset() - customTimeStampOffset) {
                    //there have to be at least 10 minutes between 1st time and 2nd time
                    CustomToast.showLong(getActivity(),
                            getContext().getString(R.string.Too_short_time_range_to_applyD_The_time_range_requires_more_than_10_minutesD));

                    is_invalid = true;
                }
                else if((customTimeStampOffset >= 0
                        && customTimeStampOffset < TimeUnit.MINUTES.toMillis(10))
                        && ((tracker.allowedDayTime.getEndTimeStampOffset() > TimeUnit.HOURS.toMillis(24) - TimeUnit.MINUTES.toMillis(10))
                        && tracker.allowedDayTime.getEndTimeStampOffset() <= TimeUnit.HOURS.toMillis(24)
                        && !(customTimeStampOffset == 0 && tracker.allowedDayTime.getEndTimeStampOffset() == TimeUnit.HOURS.toMillis(24)))){

                    // Example: end 23:55 (86,100,000) and start 00:03 (180,000) give 86,400,000 −
                    // 86,100,000 + 180,000 = 480,000 ms. That is 8 minutes, so the start is
                    // rejected.
                    if(TimeUnit.HOURS.toMillis(24) - tracker.allowedDayTime.getEndTimeStampOffset() + customTimeStampOffset < TimeUnit.MINUTES.toMillis(10)) {
                        //there have to be at least 10 minutes between 1st time and 2nd time
                        CustomToast.showLong(getActivity(),
                                getContext().getString(R.string.Too_short_time_range_to_applyD_Unpermitted_time_span_requires_more_than_10_minutesD));

                        is_invalid = true;
                    }
                }
            }
            else {
                // A start at or after the end is accepted only when both offsets are 0.
                if (customTimeStampOffset != 0 || tracker.allowedDayTime.getEndTimeStampOffset() != 0) {
                    CustomToast.showLong(getActivity(), getContext().getString(R.string.Invalid_inputD));
                    is_invalid = true;
                }
            }
            if(!is_invalid){
                is_valid = true;
            }

            if (is_valid) {
                fromTimeView.setText(formattedTimeText);
                tracker.allowedDayTime.setStartTimeStampOffset(customTimeStampOffset);
                // On ParseException, fromTimeText keeps its previous value while the view and
                // offset are already updated.
                try {
                    fromTimeText = AppUtils.formatTimeOnly(customTimeStamp, 5);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        else if(viewId == R.id.TV_TO_PERMITTED_TIME_VALUE){
            // Mirror of the start-time rules: the end must be later than the stored start, by at
            // least 10 minutes.
            if (customTimeStampOffset > tracker.allowedDayTime.getStartTimeStampOffset()) {
                if(TimeUnit.MINUTES.toMillis(10)
                        > customTimeStampOffset - tracker.allowedDayTime.getStartTimeStampOffset()) {
                    //there have to be at least 10 minutes between 1st time and 2nd time
                    CustomToast.showLong(getActivity(),
                            getContext().getString(R.string.Too_short_time_range_to_applyD_The_time_range_requires_more_than_10_minutesD));

                    is_invalid = true;
                }
                else if ((customTimeStampOffset > TimeUnit.HOURS.toMillis(24) - TimeUnit.MINUTES.toMillis(10))
                        && customTimeStampOffset <= TimeUnit.HOURS.toMillis(24)
                        && (tracker.allowedDayTime.getStartTimeStampOffset() >= 0
                            && tracker.allowedDayTime.getStartTimeStampOffset() < TimeUnit.MINUTES.toMillis(10))
                        && !(customTimeStampOffset == TimeUnit.HOURS.toMillis(24) && tracker.allowedDayTime.getStartTimeStampOffset() == 0)) {

                    if (TimeUnit.HOURS.toMillis(24) - customTimeStampOffset + tracker.allowedDayTime.getStartTimeStampOffset() < TimeUnit.MINUTES.toMillis(10)) {
                        //there have to be at least 10 minutes between 1st time and 2nd time
                        CustomToast.showLong(getActivity(),
                                getContext().getString(R.string.Too_short_time_range_to_applyD_Unpermitted_time_span_requires_more_than_10_minutesD));

                        is_invalid = true;
                    }
                }
            }
            else {
                // An end at or before the start is accepted only when both offsets are 0.
                if (customTimeStampOffset != 0 || tracker.allowedDayTime.getStartTimeStampOffset() != 0) {
                    CustomToast.showLong(getActivity(), getContext().getString(R.string.Invalid_inputD));
                    is_invalid = true;
                }
            }
            if(!is_invalid){
                is_valid = true;
            }

            if (is_valid) {
                // The next-midnight end formats as "00:00" or "0:00", so it is shown as "24:00" in
                // 24-hour mode. In 12-hour mode the formatted text is kept.
                if(DateFormat.is24HourFormat(getActivity()) && (formattedTimeText.equals("00:00") || formattedTimeText.equals("0:00")))
                    formattedTimeText = "24:00";
                endTimeView.setText(formattedTimeText);
                tracker.allowedDayTime.setEndTimeStampOffset(customTimeStampOffset);
                try {
                    endTimeText = AppUtils.formatTimeOnly(customTimeStamp, 5);
                    // Same rewrite for the range label, so a full-day window reads as ending at
                    // "24:00".
                    if(endTimeText != null && (endTimeText.equals("00:00") || endTimeText.equals("0:00")))
                        endTimeText = "24:00";

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // The label is shown only once both ends have text.
        if(!TextUtils.isEmpty(fromTimeText) &&!TextUtils.isEmpty(endTimeText))
            timeRangeView.setText(fromTimeText + " ~ " + endTimeText);
    }


    /**
     * Returns true only when the field holds a number that could be put in E.164 form. On success
     * it writes the normalized number back into editText. showToast controls only the error
     * toasts.
     */
    private boolean validatePhoneNumber(EditText editText, boolean showToast){

        if(getActivity() == null || getContext() == null) return false;

        String trackerTelNumber = editText.getText().toString().trim();
        String trackerTelNumberE164 = "";

        // Empty input returns false without a toast.
        if (trackerTelNumber.length() == 0)
            return false;

        // Separators such as spaces and dashes are removed before formatting.
        String contactPhoneNumber = PhoneNumberUtils.stripSeparators(trackerTelNumber);
        String trackerCountryCode = "";

        TelephonyManager telephonyManager = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            trackerCountryCode = telephonyManager.getSimCountryIso();
        }

        // Without a SIM country the number is rejected, even if it was typed in international
        // form.
        if(TextUtils.isEmpty(trackerCountryCode)){
            if(showToast)
                CustomToast.showLong(getActivity().getApplicationContext(),
                        getContext().getString(R.string.Enter_phone_number_in_international_formatD));

            return false;
        }
        else {
            trackerTelNumberE164 =
                    AppUtils.formatPhoneE164(getActivity().getApplicationContext(),
                            contactPhoneNumber,
                            trackerCountryCode);

            if (TextUtils.isEmpty(trackerTelNumberE164)) {
                if(showToast)
                    CustomToast.showLong(getActivity().getApplicationContext(),
                            getContext().getString(R.string.Invalid_phone_numberD));

                return false;
            }
            else {

                // Formatter output that is not 2 to 15 digits with an optional plus is discarded,
                // and the check below then reports it as invalid.
                Pattern E164Pattern = Pattern.compile("^\\+?[1-9]\\d{1,14}$");
                if (E164Pattern != null && E164Pattern.matcher(trackerTelNumberE164).matches()) {
                    contactPhoneNumber = trackerTelNumberE164;
                }
                else {
                    trackerTelNumberE164 = "";
                    contactPhoneNumber = "";
                }

                // The Argentine and Mexican notices show even when showToast is false.
                if(!TextUtils.isEmpty(trackerTelNumberE164)){
                    // "+549" must be checked before "+54", because it also starts with "+54".
                    if(trackerTelNumberE164.startsWith("+549")){
                        contactPhoneNumber = AppUtils.normalizeArgentinaNumber(trackerTelNumberE164.replace("+549", "+54"));
                        CustomToast.showLong(getActivity().getApplicationContext(),
                                getString(R.string.SENTENCE_The_Argentine_phone_number_has_been_changed_to_a_number_to_receive_SMSD));
                    }
                    else if(trackerTelNumberE164.startsWith("+54")){
                        contactPhoneNumber = AppUtils.normalizeArgentinaNumber(trackerTelNumberE164);
                    }
                    else if(trackerTelNumberE164.startsWith("+521")){
                        contactPhoneNumber = trackerTelNumberE164.replace("+521", "+52");
                        CustomToast.showLong(getActivity().getApplicationContext(),
                                getString(R.string.SENTENCE_The_Mexican_phone_number_has_been_changedD));
                    }
                }
            }
        }

        if(!TextUtils.isEmpty(contactPhoneNumber) && PhoneNumberUtils.isGlobalPhoneNumber(contactPhoneNumber)){
            editText.setText(contactPhoneNumber);

            return true;
        }
        else {
            if(showToast)
                CustomToast.showLong(getActivity().getApplicationContext(),
                        getContext().getString(R.string.Invalid_phone_numberD));

            return false;
        }
    }

    /**
     * Returns the number of rows the tracker provider matches for this name, number and controller
     * username. Returns 0 if the query yields no cursor.
     */
    private int countMatchingTrackers(TrackerItem trackerItem) {
        String[] projection = {"_id"};
        MyApplication controller = ((MyApplication) getActivity().getApplicationContext());

        String selection = "name=? OR tel_num=? AND controller_username=?";
        // String.valueOf turns null fields into the text "null", so no null selection argument is
        // passed.
        String[] selectionArgs = {String.valueOf(trackerItem.trackerName),
                String.valueOf(trackerItem.trackerTelNumber),
                String.valueOf(controller.getUsername())};
        Cursor cursor = getContext().getContentResolver().query(TrackerContentUri.CONTENT_URI, projection, selection, selectionArgs, null, null);

        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }


}
