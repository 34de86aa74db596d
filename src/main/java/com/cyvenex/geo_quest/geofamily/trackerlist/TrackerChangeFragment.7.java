package com.cyvenex.geo_quest.geofamily.trackerlist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.AppUtils;
import app.util.CustomToast;

import com.cyvenex.geo_quest.geofamily.AlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TimePickerDialogFragment;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.geofence.GeofenceMapFragment;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Screen for editing one tracker: allowed weekdays and hours, geofence zones, phone and contact
 * numbers, its image and pairing. It is the listener for its own views and for the dialogs and map
 * fragment it opens.
 */
public class TrackerChangeFragment extends Fragment implements
                View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
                androidx.lifecycle.c_2, AlertDialogFragment.DialogActionListener, View.OnTouchListener,
                GeofenceMapFragment.OnGeofenceMapFragmentListener,
                PurchaseProductsDialogFragment.PurchaseProductsListener,
                TimePickerDialogFragment.OnTimeSelectedListener, StandAloneTabWidget.OnTabChangedListener,
                DocumentDialogFragment.OnDocumentDialogFragListener {

    /**
     * Starts null; most onClick branches dereference it, so it must be assigned before any click
     * reaches this fragment.
     */
    private TrackerItem tracker = null;
    /**
     * A value of 1 skips the pairing-state check on the day and time edits; any other value needs
     * tracker.billingData.getPairingState() == 1.
     */
    private int mode;

    private View rootView;
    private ImageButton closeButton;

    private View contentView;

    private TextView nameLabel;
    private TextView emailLabel;
    private TextView addressLabel;
    private TextView dateLabel;
    private TextView noteLabel;
    private TextView mondayLabel;
    private TextView sundayAlternativeView;
    private TextView ageLabel;


    private TimePickerDialogFragment fromTimePickerDialog;
    private TimePickerDialogFragment endTimePicker;

    private ImageButton geofenceShowIconButton;

    /**
     * These tags are how an open picker or map is found again in the FragmentManager, so each must
     * stay distinct from the others.
     */
    private static final String START_TIME_PERMITTED_PICKER_TAG = "stprmtdtmpkdlgtgtgredt";
    private static final String END_TIME_PERMITTED_PICKER_TAG = "EDPRMTDTMPKDLGTGRE";

    private static final String LIST_GEOFENCE_MAP_FRAGMENT_TAG = "LSTGFMPFGTPET";


    private GeofenceMapFragment geofenceMap;

    // Flag for weekday label
    private boolean isSundayPrimary = false;

    // Flag for request permissions.
    private boolean contactsGranted = false;

    /**
     * While false, every weekday and permitted-time edit is refused with the privacy message,
     * whatever mode or pairing state says.
     */
    private boolean privacyAllowed = false;

    /**
     * Lint flags switching on R.id values because resource ids are not compile-time constants in
     * library modules; the suppression keeps the switch below.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Nothing is handled unless both are non-null; the click is dropped silently otherwise.
        if (J0() == null || C0() == null) {
            return;
        }

        int viewId = view.getId();
        Calendar calendar;
        FragmentManager fragmentManager;
        FrameLayout frameLayout;
        switch (viewId) {
            case R.id.TV_SUNDAY:
            case R.id.TV_SUNDAY_ALTERNATIVE:
                // Each day and time edit passes two gates in this order: privacyAllowed first,
                // then mode or pairing state. Both failures show the same message and change
                // nothing.
                if (!privacyAllowed) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mode != 1
                    && tracker.billingData.getPairingState() != 1) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                // Sunday, mask index 1, is driven by nameLabel when isSundayPrimary is set and by
                // sundayAlternativeView otherwise. Only the view in use is toggled, so the other
                // view's selection can drift from the mask.
                if (isSundayPrimary) {
                    // The view's selected state decides the outcome: the mask is set to the new
                    // state, not flipped, so the view is the reference if the two ever disagree.
                    if (nameLabel.isSelected()) {
                        nameLabel.setSelected(false);
                        // Set Sunday disabled
                        tracker.allowedDayTime.setWeekDayMask(1, false);
                        CustomToast.showShort(J0().getApplicationContext(), k1(R.string.DeactivatedD));
                    } else {
                        nameLabel.setSelected(true);
                        // Set Sunday enabled
                        tracker.allowedDayTime.setWeekDayMask(1, true);
                        CustomToast.showShort(J0().getApplicationContext(), k1(R.string.ActivatedD));
                    }
                } else {
                    if (sundayAlternativeView.isSelected()) {
                        sundayAlternativeView.setSelected(false);
                        // Set Sunday disabled
                        tracker.allowedDayTime.setWeekDayMask(1, false);
                        CustomToast.showShort(J0().getApplicationContext(), k1(R.string.DeactivatedD));
                    } else {
                        sundayAlternativeView.setSelected(true);
                        // Set Sunday enabled
                        tracker.allowedDayTime.setWeekDayMask(1, true);
                        CustomToast.showShort(J0().getApplicationContext(), k1(R.string.ActivatedD));
                    }
                }
                break;

            // Mask indices run 1 for Sunday to 7 for Saturday, the same numbers as Calendar.SUNDAY
            // to Calendar.SATURDAY. Monday 2 uses mondayLabel, Tuesday 3 emailLabel, Wednesday 4
            // addressLabel, Thursday 5 noteLabel, Friday 6 ageLabel, Saturday 7 dateLabel.
            case R.id.TV_MONDAY:
                if (!privacyAllowed) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mode != 1
                        && tracker.billingData.getPairingState() != 1) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mondayLabel.isSelected()) {
                    mondayLabel.setSelected(false);
                    // Set Monday disabled
                    tracker.allowedDayTime.setWeekDayMask(2, false);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.DeactivatedD));
                } else {
                    mondayLabel.setSelected(true);
                    // Set Monday enabled
                    tracker.allowedDayTime.setWeekDayMask(2, true);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.ActivatedD));
                }
                break;

            case R.id.TV_TUESDAY:
                if (!privacyAllowed) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mode != 1
                        && tracker.billingData.getPairingState() != 1) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (emailLabel.isSelected()) {
                    emailLabel.setSelected(false);
                    // Set Tuesday disabled
                    tracker.allowedDayTime.setWeekDayMask(3, false);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.DeactivatedD));
                } else {
                    emailLabel.setSelected(true);
                    // Set Tuesday enabled
                    tracker.allowedDayTime.setWeekDayMask(3, true);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.ActivatedD));
                }
                break;

            case R.id.TV_WEDNESDAY:
                if (!privacyAllowed) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mode != 1
                        && tracker.billingData.getPairingState() != 1) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (addressLabel.isSelected()) {
                    addressLabel.setSelected(false);
                    // Set Wednesday disabled
                    tracker.allowedDayTime.setWeekDayMask(4, false);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.DeactivatedD));
                } else {
                    addressLabel.setSelected(true);
                    // Set Wednesday enabled
                    tracker.allowedDayTime.setWeekDayMask(4, true);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.ActivatedD));
                }
                break;

            case R.id.TV_THURSDAY:
                if (!privacyAllowed) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mode != 1
                        && tracker.billingData.getPairingState() != 1) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (noteLabel.isSelected()) {
                    noteLabel.setSelected(false);
                    // Set Thursday disabled
                    tracker.allowedDayTime.setWeekDayMask(5, false);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.DeactivatedD));
                } else {
                    noteLabel.setSelected(true);
                    // Set Thursday enabled
                    tracker.allowedDayTime.setWeekDayMask(5, true);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.ActivatedD));
                }
                break;

            case R.id.TV_FRIDAY:
                if (!privacyAllowed) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mode != 1
                        && tracker.billingData.getPairingState() != 1) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (ageLabel.isSelected()) {
                    ageLabel.setSelected(false);
                    // Set Friday disabled
                    tracker.allowedDayTime.setWeekDayMask(6, false);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.DeactivatedD));
                } else {
                    ageLabel.setSelected(true);
                    // Set Friday enabled
                    tracker.allowedDayTime.setWeekDayMask(6, true);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.ActivatedD));
                }
                break;

            case R.id.TV_SATURDAY:
                if (!privacyAllowed) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mode != 1
                        && tracker.billingData.getPairingState() != 1) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (dateLabel.isSelected()) {
                    dateLabel.setSelected(false);
                    // Set Saturday disabled
                    tracker.allowedDayTime.setWeekDayMask(7, false);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.DeactivatedD));
                } else {
                    dateLabel.setSelected(true);
                    // Set Saturday enabled
                    tracker.allowedDayTime.setWeekDayMask(7, true);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.ActivatedD));
                }
                break;

            case R.id.TV_FROM_PERMITTED_TIME_VALUE:
                if (!privacyAllowed) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mode != 1
                        && tracker.billingData.getPairingState() != 1) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                // The stored start is an offset in milliseconds added to AppUtils.startOfToday(),
                // then read back as local hour and minute. If startOfToday() is local midnight, an
                // offset of 30,600,000 ms (8 h 30 min) shows as 08:30; on a daylight-saving change
                // day the hour can come out one off.
                calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());
                calendar.setTimeInMillis(AppUtils.startOfToday() + tracker.allowedDayTime.getStartTimeStampOffset());
                int startTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
                int startTimeMinute = calendar.get(Calendar.MINUTE);

                fragmentManager = C0().H();
                // A second tap while the picker is still showing finds the tag and opens nothing
                // new; fromTimePickerDialog is replaced only when a picker is actually created.
                if (fragmentManager.i0(START_TIME_PERMITTED_PICKER_TAG) == null) {
                    fromTimePickerDialog = TimePickerDialogFragment.newInstance(startTimeHour, startTimeMinute, false);
                    fromTimePickerDialog.y3(fragmentManager, START_TIME_PERMITTED_PICKER_TAG);
                }
                break;

            case R.id.TV_TO_PERMITTED_TIME_VALUE:
                if (!privacyAllowed) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mode != 1
                        && tracker.billingData.getPairingState() != 1) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());
                // Same conversion as the start time, using the end offset; 61,200,000 ms reads as
                // 17:00 under the same midnight assumption.
                calendar.setTimeInMillis(AppUtils.startOfToday() + tracker.allowedDayTime.getEndTimeStampOffset());
                int endTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
                int endTimeMinute = calendar.get(Calendar.MINUTE);

                fragmentManager = C0().H();
                // The end picker has its own tag, so start and end pickers never block each other.
                if (fragmentManager.i0(END_TIME_PERMITTED_PICKER_TAG) == null) {
                    endTimePicker = TimePickerDialogFragment.newInstance(endTimeHour, endTimeMinute, false);
                    endTimePicker.y3(fragmentManager, END_TIME_PERMITTED_PICKER_TAG);
                }
                break;

                case R.id.IB_GEOFENCE_SHOW_ICON:
                    // The button's tag holds the drawable id it currently shows and acts as the
                    // expand/collapse state. Any value other than these two ids leaves icon and
                    // contentView unchanged.
                    Integer iconId = (Integer) geofenceShowIconButton.getTag();
                    if (iconId == R.drawable.ic_add_circle_outline_24dp) {
                        geofenceShowIconButton.setImageResource(R.drawable.ic_remove_circle_outline_24dp);
                        geofenceShowIconButton.setTag(R.drawable.ic_remove_circle_outline_24dp);
                        contentView.setVisibility(View.VISIBLE);

                    } else if (iconId == R.drawable.ic_remove_circle_outline_24dp) {
                        geofenceShowIconButton.setImageResource(R.drawable.ic_add_circle_outline_24dp);
                        geofenceShowIconButton.setTag(R.drawable.ic_add_circle_outline_24dp);
                        contentView.setVisibility(View.GONE);
                    }
                    break;

                case R.id.IV_IMAGE_TRACKER:
                    // With the permission held, pickImage(1) runs at once; otherwise only the
                    // request is launched.
                    if (androidx.core.content.b_2.a(J0(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        storagePermissionLauncher.a(Manifest.permission.READ_EXTERNAL_STORAGE);
                    } else {
                        // Permission already granted
                        pickImage(1);
                    }
                    break;

            case R.id.IB_PRI_NUM_ONE_OWN_SIM_ICON:
                // A missing SIM stops here with a dialog, before any permission is requested.
                if (!AppUtils.isSimReady(J0())) {
                    AppUtils.showOkDialog(J0(), k1(R.string.Alert), k1(R.string.Please_insert_your_SIM_card_firstD));
                    return;
                }

                // Above Q (API 29) the check is READ_PHONE_NUMBERS; on Q and below it is
                // READ_PHONE_STATE. Both inner paths end in break, so the request at the bottom
                // runs only on Q and below without READ_PHONE_STATE.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    if (androidx.core.content.b_2.a(J0(), Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
                        loadPhoneNumber();
                    } else {
                        phonePermissionLauncher.a(Manifest.permission.READ_PHONE_NUMBERS);
                    }
                    break;

                } else if (androidx.core.content.b_2.a(J0(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    loadPhoneNumber();
                    break;

                }

                phonePermissionLauncher.a(Manifest.permission.READ_PHONE_STATE);
                break;

            case R.id.IB_HOME_ZONE_MAP_ICON:
            case R.id.IB_CARE_ZONE_NUM_ONE_MAP_ICON:
            case R.id.IB_CARE_ZONE_NUM_TWO_MAP_ICON:
            case R.id.IB_CARE_ZONE_NUM_THREE_MAP_ICON:
            case R.id.IB_NOGO_ZONE_NUM_ONE_MAP_ICON:
            case R.id.IB_NOGO_ZONE_NUM_TWO_MAP_ICON:
            case R.id.IB_NOGO_ZONE_NUM_THREE_MAP_ICON:
                // All seven zone buttons open the same map in mode 1 with this tracker; which
                // button was tapped is not passed on.
                AppUtils.hideKeyboard(C0());

                // This runs before the tracker is handed to GeofenceMapFragment.newInstance, so
                // the map receives the tracker as it stands after the screen's inputs are applied.
                // Keep this order.
                applyInputsToTracker();

                // To edit the geofence
                geofenceMap = GeofenceMapFragment.newInstance(1, this.tracker);
                geofenceMap.d3(this, 5);

                fragmentManager = C0().H();
                // The tag check keeps a double tap from stacking a second map. The transaction
                // goes on the back stack, so Back returns to this screen.
                if (fragmentManager.i0(LIST_GEOFENCE_MAP_FRAGMENT_TAG) == null) {
                    // The container is looked up in the activity's layout, not in this fragment's
                    // view.
                    frameLayout = C0().findViewById(R.id.FRAGMENT_CONTAINER_ID);
                    fragmentManager.m().b(frameLayout.getId(), geofenceMap, LIST_GEOFENCE_MAP_FRAGMENT_TAG).f(null).g();
                }
                break;

            // Each contact button has its own permission launcher and pickContact code: primary
            // number two uses 3, primary number three uses 4, the tracker contact uses 2. Keep
            // each launcher paired with its code.
            case R.id.IB_PRI_NUM_TWO_CONTACTS_ICON:
                if (androidx.core.content.b_2.a(J0(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    // contactsGranted is rewritten on every contact tap, so it only reflects the
                    // most recent check.
                    contactsGranted = true;

                } else {
                    contactsGranted = false;

                }

                if (contactsGranted) {
                    pickContact(3);

                } else {
                    contactsPermissionLauncherB.a(Manifest.permission.READ_CONTACTS);

                }
                break;

            case R.id.IB_PRI_NUM_THREE_CONTACTS_ICON:
                if (androidx.core.content.b_2.a(J0(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    contactsGranted = true;

                } else {
                    contactsGranted = false;

                }

                if (contactsGranted) {
                    pickContact(4);

                } else {
                    contactsPermissionLauncherC.a(Manifest.permission.READ_CONTACTS);

                }
                break;

            case R.id.IB_TRACKER_CONTACTS_ICON:
                if (androidx.core.content.b_2.a(J0(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    contactsGranted = true;

                } else {
                    contactsGranted = false;

                }

                if (contactsGranted) {
                    pickContact(2);

                } else {
                    contactsPermissionLauncher.a(Manifest.permission.READ_CONTACTS);

                }
                break;

            // Submits the tracker with whatever day, time and zone edits have been applied to it
            // so far.
            case R.id.BUTTON_PAIRING_REQUEST:
                tracker.billingData.getPairingState();
                submitTracker();
                break;

        }
    }

}
