package com.cyvenex.geo_quest.geofamily.trackerlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppUtils;
import app.util.CustomToast;

import com.cyvenex.geo_quest.geofamily.AlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TimePickerDialogFragment;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.geofence.GeofenceMapFragment;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.CircularZone;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.util.concurrent.TimeUnit;

import theme.ThemeColors;

import crypto.CipherUtils;

/**
 * Screen for a new tracker (mode 1) or for editing one (mode 2), as the titles in updateMenuItems
 * show.
 */
public class TrackerChangeFragment extends Fragment
        implements View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener,
        androidx.lifecycle.c_2,
        AlertDialogFragment.DialogActionListener,
        View.OnTouchListener,
        GeofenceMapFragment.OnGeofenceMapFragmentListener,
        PurchaseProductsDialogFragment.PurchaseProductsListener,
        TimePickerDialogFragment.OnTimeSelectedListener,
        StandAloneTabWidget.OnTabChangedListener, DocumentDialogFragment.OnDocumentDialogFragListener {

    private ProgressBar progressBar;
    private String lastContactName;
    private String expiryTimeStamp;

    private int listPosition;
    private int mode;

    private TrackerChangeListener listener;
    private int currentTab;

    private TrackerItem tracker;

    private FloatingActionButton fab = null;
    private Menu menu;

    private GeofenceMapFragment geofenceMap;
    private ImageButton backButton;
    private StandAloneTabWidget tabWidget;
    private TextView timeRangeView;

    private TextView fromTimeView;
    private TextView endTimeView;
    private TextView nameLabel;
    private TextView emailLabel;
    private TextView addressLabel;
    private TextView noteLabel;
    private TextView ageLabel;
    private TextView dateLabel;
    private TextView mondayLabel;
    private TextView sundayAlternativeView;
    private boolean isSundayPrimary = false;
    private EditText[] extraNameEdits;
    private EditText[] extraPhoneEdits;
    private EditText[] careZoneNameEdits;
    private EditText[] careLatEdits;
    private EditText[] careLngEdits;
    private EditText[] noGoZoneNameEdits;
    private EditText[] noGoLatEdits;
    private EditText[] noGoLngEdits;
    private EditText homeZoneNameEdit;
    private EditText homeLatEdit;
    private EditText homeLngEdit;
    private Spinner homeRadiusSpinner;
    private Spinner[] careZoneRadii;
    private Spinner[] noGoZoneRadii;
    private ImageButton closeButton;
    private ImageButton geofenceShowIconButton;
    private View contentView;
    private boolean privacyAllowed = false;
    private View photoRow;
    private View alarmRow;
    private CheckBox activeCheckBox;

    private PurchaseProductsDialogFragment purchaseDialog;

    private DocumentDialogFragment documentDialog;
    private boolean documentDialogShown = false;

    private boolean contactsRequested = false;
    private View rootView;
    private TrackerItem originalTracker;
    private boolean pendingChange = false;
    private TextView countLabel;

    /**
     * Puts the device's own number, in E.164 form, into the first extra contact row, or explains
     * in an alert why it could not. A SecurityException leaves the number empty, and the finally
     * block still runs, so that case also ends in the alert.
     */
    @SuppressLint("HardwareIds")
    private void loadPhoneNumber() {
        String phoneNumber = "";

        // This default assumes there is no SIM. It is replaced only when a SIM is ready but holds
        // no usable own number.
        int adviseMesg = R.string.Please_insert_your_SIM_card_firstD;
        try {
            TelephonyManager tMgr = (TelephonyManager) J0().getSystemService(Context.TELEPHONY_SERVICE);
            String lineNumber;
            String countryIso;
            if (tMgr != null) {
                lineNumber = tMgr.getLine1Number();
                countryIso = tMgr.getSimCountryIso();
            } else {
                countryIso = "";
                lineNumber = "";
            }

            // Both the line number and the SIM country are needed to format. If either is empty,
            // phoneNumber stays empty and the alert path is taken.
            if (!TextUtils.isEmpty(lineNumber) && !TextUtils.isEmpty(countryIso)) {
                phoneNumber = AppUtils.formatPhoneE164(J0(), lineNumber, countryIso);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } finally {
            // normalize Argentine and Mexican mobile prefixes
            if (!TextUtils.isEmpty(phoneNumber)) {
                // The "+549" test must come before the broader "+54" one, or the extra 9 would be
                // kept. Example: "+5491112345678" becomes "+541112345678" before
                // normalizeArgentinaNumber.
                if (phoneNumber.startsWith("+549")) {
                    phoneNumber = AppUtils.normalizeArgentinaNumber(phoneNumber.replace("+549", "+54"));
                } else if (phoneNumber.startsWith("+54")) {
                    phoneNumber = AppUtils.normalizeArgentinaNumber(phoneNumber);
                } else if (phoneNumber.startsWith("+521")) {
                    // Example: "+5215512345678" becomes "+525512345678".
                    phoneNumber = phoneNumber.replace("+521", "+52");
                }
            }
            // Reached even after a SecurityException. A number that failed to load does not pass
            // this check and gets the alert.
            if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
                // Only row 0 is written, so both edit arrays must already be filled when this
                // runs.
                extraNameEdits[0].setText(C0().getString(R.string.My_Phone_Number));
                extraPhoneEdits[0].setText(phoneNumber);
                CustomToast.showLong(J0(), C0().getString(R.string.My_Phone_Number));
            } else {
                if (AppUtils.isSimReady(J0())) {
                    adviseMesg = R.string.Your_SIM_card_does_not_contain_valid_own_phone_numberD;
                }
                AppUtils.showOkDialog(J0(),
                        k1(R.string.Alert),
                        k1(adviseMesg));
            }
        }
    }

    /**
     * Status 0 finishes at once. Status 1 offers a purchase in mode 1 and finishes in mode 2. Any
     * other status does nothing. Without a network it only shows a toast.
     */
    private void checkBillingStatus() {
	    if(J0() == null || C0() == null)
		    return;

        if (!AppUtils.isNetworkAvailable(J0())) {
            CustomToast.showLong(J0(),
		            k1(R.string.Network_connection_problemD_Try_again_laterD));
            return;
        }

        switch (tracker.billingData.getStatus()) {
            case 0:
                finishWithResult();
                break;

            case 1:
                if (mode == 1) {
                    // Hidden before the dialog attempt, so it does not stay visible if showing
                    // fails.
                    progressBar.setVisibility(View.GONE);
                    try {
                        FragmentManager fragmentManager = C0().H();
                        Fragment fragment = fragmentManager.findFragmentByTag("PRCHSPRDTDLGTGSE");
                        // An existing fragment under this tag stops a second purchase dialog.
                        if (fragment == null) {
                            TrackerListFragment trackerListFrag = (TrackerListFragment) fragmentManager.findFragmentByTag("RCKRLSTFRGTNMGA");
                            // The purchase list comes from the tracker list fragment. If that
                            // fragment is absent, no dialog is shown.
                            if (trackerListFrag != null) {
                                purchaseDialog = PurchaseProductsDialogFragment.newInstance(0,
                                        Long.parseLong(CipherUtils.decrypt(tracker.ctrlUsername, tracker.billingData.getExpiryTimeStampStr())),
                                        trackerListFrag.billingHelper.getPurchaseList());
                                purchaseDialog.y3(fragmentManager, "PRCHSPRDTDLGTGSE");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (mode == 2) {
                    finishWithResult();
                }
                break;
        }
    }

    /**
     * Also records the choice in privacyAllowed. The alarm row is dimmed to 0.8 alpha when not
     * selected.
     */
    private void setTabSelected(boolean selected) {
        if (selected) {
            fromTimeView.setTextColor(ThemeColors.ACTIVE_TEXT);
            endTimeView.setTextColor(ThemeColors.ACTIVE_TEXT);
            alarmRow.setAlpha(1.0f);
        } else {
            fromTimeView.setTextColor(ThemeColors.INACTIVE_TEXT);
            fromTimeView.setBackgroundColor(ThemeColors.INACTIVE_BACKGROUND);
            endTimeView.setTextColor(ThemeColors.INACTIVE_TEXT);
            endTimeView.setBackgroundColor(ThemeColors.INACTIVE_BACKGROUND);
            alarmRow.setAlpha(0.8f);
        }
        privacyAllowed = selected;
    }

    /**
     * Returns without showing anything when C0() is null. oneBasedPosition is passed through so
     * the listener can tell dialogs apart.
     */
    private void showAlertDialog(AlertDialogFragment.DialogActionListener listener, int oneBasedPosition,
                                 @StringRes int msg, @StringRes int messageResId, @StringRes int positiveButtonResId, @StringRes int negativeButtonResId) {
	    if(C0() == null)
		    return;

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(listener, oneBasedPosition, msg, messageResId, positiveButtonResId, negativeButtonResId);
        FragmentManager manager = C0().H();
        FragmentTransaction transaction = manager.m();
        transaction.add(dialog, "frldgldtrlagat");
        transaction.h();
    }

    /**
     * Fills the home zone, three care zones and three no-go zones. The zone lists and input arrays
     * must hold at least three entries. A radius not in zoneRadiusMeterValueSet leaves its spinner
     * unchanged.
     */
    private void fillZoneInputs() {
        homeZoneNameEdit.setText(tracker.homeZone.zoneName);
        CircularZone homeZone = tracker.homeZone;
        double lati = homeZone.lati;
        // Only the pair (0.0, 0.0) counts as unset and shows blank fields. A single zero
        // coordinate is still shown.
        if (lati == 0.0 && homeZone.longi == 0.0) {
            homeLatEdit.setText("");
            homeLngEdit.setText("");
        } else {
            homeLatEdit.setText(String.valueOf(lati));
            homeLngEdit.setText(String.valueOf(tracker.homeZone.longi));
        }
        int[] radiusValues = e1().getIntArray(R.array.zoneRadiusMeterValueSet);
        int homeIndex = AppUtils.indexOf(radiusValues, tracker.homeZone.radius);
        if (homeIndex != -1) {
            homeRadiusSpinner.setSelection(homeIndex, false);
        }
        for (int i = 0; i < 3; i++) {
            careZoneNameEdits[i].setText(tracker.careZones.get(i).zoneName);
            if (tracker.careZones.get(i).lati == 0.0 && tracker.careZones.get(i).longi == 0.0) {
                careLatEdits[i].setText("");
                careLngEdits[i].setText("");
            } else {
                careLatEdits[i].setText(String.valueOf(tracker.careZones.get(i).lati));
                careLngEdits[i].setText(String.valueOf(tracker.careZones.get(i).longi));
            }
            int index = AppUtils.indexOf(radiusValues, tracker.careZones.get(i).radius);
            if (index != -1) {
                careZoneRadii[i].setSelection(index, false);
            }
        }
        for (int i = 0; i < 3; i++) {
            noGoZoneNameEdits[i].setText(tracker.noGoZones.get(i).zoneName);
            if (tracker.noGoZones.get(i).lati == 0.0 && tracker.noGoZones.get(i).longi == 0.0) {
                noGoLatEdits[i].setText("");
                noGoLngEdits[i].setText("");
            } else {
                noGoLatEdits[i].setText(String.valueOf(tracker.noGoZones.get(i).lati));
                noGoLngEdits[i].setText(String.valueOf(tracker.noGoZones.get(i).longi));
            }
            int index = AppUtils.indexOf(radiusValues, tracker.noGoZones.get(i).radius);
            if (index != -1) {
                noGoZoneRadii[i].setSelection(index, false);
            }
        }
    }

    /**
     * Save and pairing request are never visible together. Save shows only when mode is not 1 and
     * pairing state is not 1. The sort actions are always hidden here.
     */
    private void updateMenuItems() {
	    if(C0() == null)
		    return;

        menu.findItem(R.id.ACTION_SORT_BY_NAME).setVisible(false);
        menu.findItem(R.id.ACTION_SORT_BY_RECORD).setVisible(false);

        if (mode == 1) {
            C0().setTitle(C0().getString(R.string.New_Tracker));
        } else if (mode == 2) {
            C0().setTitle(C0().getString(R.string.Edit_Tracker));
        }

        if ((mode != 1) && (tracker.billingData.getPairingState() != 1)) {
            menu.findItem(R.id.ACTION_SAVE).setVisible(true);
            menu.findItem(R.id.ACTION_PAIRING_REQUEST).setVisible(false);
        } else {
            menu.findItem(R.id.ACTION_SAVE).setVisible(false);
            menu.findItem(R.id.ACTION_PAIRING_REQUEST).setVisible(true);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
	    if(C0() == null)
		    return;

        C0().a().a(this);
    }

    /**
     * Reselecting the current tab does nothing, and only tabs 0 and 1 are handled. Focus moves to
     * rootView and the keyboard is hidden before the switch.
     */
    @Override
    public void onTabSelected(int tabIndex) {
	    if(C0() == null)
		    return;

        if(mode != 1) {
            tracker.billingData.getPairingState();
        }

        switch (tabIndex) {
            case 0:
                if (currentTab != 0) {
                    currentTab = tabIndex;
                    AppUtils.hideKeyboard(C0());
                    if (!rootView.isFocused()) {
                        rootView.requestFocus();
                    }
                    tabWidget.setCurrentTab(currentTab);
                    updateVisibility(currentTab);
                }
                break;

            case 1:
                if (currentTab != 1) {
                    currentTab = tabIndex;
                    AppUtils.hideKeyboard(C0());
	                if(!rootView.isFocused()){
		                rootView.requestFocus();
	                }
                    tabWidget.setCurrentTab(currentTab);
                    updateVisibility(currentTab);
                }
                break;
        }
    }

    /**
     * In mode 1 the position must be -1, otherwise this throws. originalTracker is built from the
     * incoming tracker and is what handleBackPress compares against.
     */
    @Override
    public void H1(@Nullable Bundle savedInstanceState) {
        super.H1(savedInstanceState);
        V2(true);
        b3(true);
        t7.c_2.c().o(this);
        if (H0() != null) {
            mode = H0().getInt("chgwrkmdmwca");
            listPosition = H0().getInt("PSTNOINGR");
            tracker = H0().getParcelable("TRCRITMETMRG");
            if (mode == 1 && listPosition != -1) {
                throw new UnsupportedOperationException("mPosition should be -1 in CMN.");
            }
            originalTracker = new TrackerItem(tracker);

            if (mode == 1) {
                tracker.billingData.getPairingState();
            }

            // Kept in its encrypted form and saved in d2.
            expiryTimeStamp = tracker.billingData.getExpiryTimeStampStr();
        }
    }

    /**
     * The order of the checks matters. An open geofence map takes the back press first. Pairing
     * state 2 pops without asking. In mode 2 an expired service period drops the edits. Otherwise
     * the user is asked only when something changed. Returns false only when C0() is null or the
     * expiry check throws.
     */
    public boolean handleBackPress() {
	    if(C0() == null)
		    return false;

        FragmentManager fragmentManager = C0().H();
        if (fragmentManager.findFragmentByTag("LSTGFMPFGTPET") != null) {
            geofenceMap.handleBackPress();
            return true;
        }
        if (tracker.billingData.getPairingState() == 2) {
            fragmentManager.U0();
            return true;
        }
        if (mode == 2) {
            try {
                if (tracker.isServicePeriodExpired()) {
                    tracker = originalTracker;
                    fragmentManager.U0();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        // The inputs must be copied into tracker before the equals check, or field edits would not
        // count as changes.
        applyInputsToTracker();
        if (originalTracker.equals(tracker)) {
            fragmentManager.U0();
        } else {
		    @StringRes int positiveButton;
		    @StringRes int msg;
		    if((mode == 1) || (tracker.billingData.getPairingState() == 1)) {
			    positiveButton = R.string.Button_PAIRING_REQUEST;
			    msg = R.string.Are_you_sure_you_want_to_quit_without_requesting_pairingQ;
		    } else {
			    positiveButton = R.string.Button_SAVE;
			    msg = R.string.Are_you_sure_you_want_to_quit_without_savingQ;
		    }

            // Position 6 tells the dialog callback which question this is. Quit is passed as the
            // positive button and save/pairing as the negative one.
            showAlertDialog(this, 6, R.string.Confirm_Quit, msg,
                    R.string.Button_QUIT, positiveButton);
        }

        return true;
    }

    /**
     * Takes allowedDayTime from the stored item with the same objectId and redraws the day and
     * time widgets. Skipped without a listener, in pairing state 1, and for the two reserved
     * objectId values.
     */
    public void refreshAllowedDayTime() {
	    if(listener == null)
		    return;

	    if ((tracker.billingData.getPairingState() != 1) &&
		        !tracker.objectId.equals("DDPNDNGBJCTIDDDA") &&
		        !tracker.objectId.equals("DLTPNDBJCTIDETEL")) {

            TrackerItem item = AppUtils.findTrackerItemByObjectId(J0(), tracker.objectId);
            if (item != null && !tracker.allowedDayTime.equals(item.allowedDayTime)) {

                // Set on originalTracker as well, so the refresh does not count as an unsaved edit
                // in handleBackPress.
                originalTracker.allowedDayTime = item.allowedDayTime;
                tracker.allowedDayTime = item.allowedDayTime;

                // Day 1 goes to mondayLabel or sundayAlternativeView, depending on
                // isSundayPrimary. Days 2 to 7 map to fixed labels.
                if (tracker.allowedDayTime.isWeekDayMaskEnabled(1)) {
                    if (isSundayPrimary) {
                        mondayLabel.setSelected(true);
                    } else {
                        sundayAlternativeView.setSelected(true);
                    }
                } else {
                    if (isSundayPrimary) {
                        mondayLabel.setSelected(false);
                    } else {
                        sundayAlternativeView.setSelected(false);
                    }
                }
                ageLabel.setSelected(tracker.allowedDayTime.isWeekDayMaskEnabled(2));
                emailLabel.setSelected(tracker.allowedDayTime.isWeekDayMaskEnabled(3));
                addressLabel.setSelected(tracker.allowedDayTime.isWeekDayMaskEnabled(4));
                noteLabel.setSelected(tracker.allowedDayTime.isWeekDayMaskEnabled(5));
                dateLabel.setSelected(tracker.allowedDayTime.isWeekDayMaskEnabled(6));
                nameLabel.setSelected(tracker.allowedDayTime.isWeekDayMaskEnabled(7));

                long startTime = tracker.allowedDayTime.getStartTimeStampOffset();
                String text = AppUtils.formatDateShort(J0(), AppUtils.startOfToday() + startTime);
                fromTimeView.setText(text);

                long endTime = tracker.allowedDayTime.getEndTimeStampOffset();
                text = AppUtils.formatDateShort(J0(), AppUtils.startOfToday() + endTime);

                // In 24-hour format an end at midnight reads as "24:00". Example: an end offset of
                // 24 h formats as "00:00" and is shown as "24:00".
                if (DateFormat.is24HourFormat(J0())) {
                    if (text.equals("00:00") || text.equals("0:00")) {
                        text = "24:00";
                    }
                }
                endTimeView.setText(text);

                if (mode != 1) {
                    tracker.billingData.getPairingState();
                }
                // Only start 0 with end exactly 86,400,000 ms counts as the whole day. That checks
                // the box and hides photoRow.
                if ((startTime == 0) && (endTime == TimeUnit.HOURS.toMillis(24))) {
                    activeCheckBox.setChecked(true);
                    photoRow.setVisibility(View.GONE);
                } else {
                    activeCheckBox.setChecked(false);
                    photoRow.setVisibility(View.VISIBLE);
                }
                // Attached after setChecked. If no listener was set before, the change above
                // raises no callback.
                activeCheckBox.setOnCheckedChangeListener(this);
                try {
                    fromTimeText = AppUtils.formatTimeOnly(AppUtils.startOfToday() + startTime, 5);
                    endTimeText = AppUtils.formatTimeOnly(AppUtils.startOfToday() + endTime, 5);

                    if (endTimeText != null) {
                        if (endTimeText.equals("00:00") || endTimeText.equals("0:00")) {
                            endTimeText = "24:00";
                        }
                    }
                    // The range text changes only when both parts are non-empty. A ParseException
                    // leaves the previous text.
                    if (!TextUtils.isEmpty(fromTimeText) && !TextUtils.isEmpty(endTimeText)) {
                        text = fromTimeText + " ~ " + endTimeText;
                        timeRangeView.setText(text);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // menu stays null until onCreateOptionsMenu has run.
        if (menu != null) {
            updateMenuItems();
        }
    }
    private String fromTimeText = "";
    private String endTimeText = "";

    /**
     * The menu is kept so later updates can change item visibility.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_tracker_change_fragment, menu);
        this.menu = menu;
        updateMenuItems();
    }

    /**
     * Pairs with the o(this) call in H1.
     */
    @Override
    public void M1() {
	    t7.c_2.c().q(this);
	    if (fab != null) {
		    fab.t();
	    }
        super.M1();
    }

    /**
     * Only status 1 in mode 1 records the product. finishWithResult later uses it to set the
     * expiry.
     */
    @Override
    public void purchaseProduct(String productName) {
        if (TextUtils.isEmpty(productName)) {
            return;
        }

        switch (tracker.billingData.getStatus()) {
            case 0:
		    break;

            case 1:
                if (mode == 1) {
                    lastContactName = productName;
                    if (listener != null) {
                        listener.isNameTaken(productName);
                    }
                }
                break;
        }
    }

    /**
     * In mode 1 the new expiry is counted from now for the chosen product, encrypted with
     * ctrlUsername and stored. A zero result keeps the old value. Without a listener, only the
     * progress bar is hidden and the screen stays.
     */
    public void finishWithResult() {
	    if(C0() == null)
		    return;

        if (listener != null) {
            AppUtils.hideKeyboard(C0());
            FragmentManager fragmentManager = C0().H();
            if (mode == 1) {
	            try {
		            if (!TextUtils.isEmpty(lastContactName)) {
			            TrackerListFragment f = (TrackerListFragment)
					            fragmentManager.findFragmentByTag("RCKRLSTFRGTNMGA");
			            if (f != null) {
				            int pos = f.billingHelper.indexOfProduct(lastContactName);
				            long salvageTime = f.billingHelper.calculateExpiryTime(System.currentTimeMillis(), pos);
				            // Throws if the stored expiry does not decrypt to a number. That skips
				            // the expiry update, but the finally block still saves and pops.
				            Long.parseLong(CipherUtils.decrypt(tracker.ctrlUsername, expiryTimeStamp));
				            if (salvageTime != 0) {
					            String plainExpiry = String.valueOf(salvageTime);
					            String encryptedExpiry = CipherUtils.encrypt(tracker.ctrlUsername, plainExpiry);
					            tracker.billingData.setExpiryTimeStampStr(encryptedExpiry);
				            }
			            }
		            }
	            } catch (Exception e) {
		            e.printStackTrace();
	            } finally {
                    listener.onTrackerSaved(tracker);
                    fragmentManager.U0();
	            }
            } else if (mode == 2) {
                listener.onTrackerUpdated(listPosition, tracker);
                fragmentManager.U0();
            }
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void P1() {
        super.P1();
        listener = null;
    }

    /**
     * Both actions call submitTracker. Which one is visible is decided in updateMenuItems.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean V1(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ACTION_PAIRING_REQUEST:
            case R.id.ACTION_SAVE:
                submitTracker();
                return true;

            default:
                return super.V1(item);
        }
    }

    /**
     * Shows the document dialog at most once per instance, for mode 1 or pairing state 1. The tag
     * check also prevents a duplicate.
     */
    @Override
    public void c2() {
        super.c2();
	    if(C0() == null)
		    return;

	    if(((mode == 1) || (tracker.billingData.getPairingState() == 1)) && !documentDialogShown) {
		    FragmentManager manager = C0().H();
            Fragment fragment = manager.findFragmentByTag("DCMNTDGFRGTMNGA");
            if(fragment == null) {
                documentDialog = DocumentDialogFragment.newInstance(9, true);
                documentDialog.y3(manager, "DCMNTDGFRGTMNGA");
                documentDialogShown = true;
            }
	    }
    }

    /**
     * geofenceShowIconButton must hold an Integer tag by the time state is saved.
     */
    @Override
    public void d2(@NonNull Bundle outState) {
        super.d2(outState);
        outState.putString("JRGENCREXPTSSTRPPDG", expiryTimeStamp);
        outState.putInt("GFSHWBTNTGINTGNWE", (Integer) geofenceShowIconButton.getTag());
        outState.putInt("PRMTDYMSKSEYP", tracker.allowedDayTime.getDaysMask());
        outState.putLong("JTRCBLSTRTTSPTEY", tracker.allowedDayTime.getStartTimeStampOffset());
        outState.putLong("JTRCBLEDTSPDEYP", tracker.allowedDayTime.getEndTimeStampOffset());
        outState.putInt("jtrcusrsttngtpgry", currentTab);
        outState.putBoolean("NWTRKRSRRDCCKBL", documentDialogShown);
    }

    /**
     * isNameTaken returns a boolean.
     */
    public interface TrackerChangeListener {
        void onTrackerSaved(TrackerItem item);
        void onTrackerUpdated(int mPosition, TrackerItem item);
        boolean isNameTaken(String name);
    }
}
