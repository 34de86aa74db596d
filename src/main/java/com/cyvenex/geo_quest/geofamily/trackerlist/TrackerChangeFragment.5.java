package com.cyvenex.geo_quest.geofamily.trackerlist;

import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.cyvenex.geo_quest.geofamily.AlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TimePickerDialogFragment;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.geofence.GeofenceMapFragment;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.settings.PrefsHelper;
import app.util.AppUtils;
import app.util.CustomToast;
import app.util.DecimalInputFilter;
import app.util.FileUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

import res.ImageLoader;
import res.ThemeColors;

/**
 * Screen for editing one tracker's settings: reporting, SOS recipients, geofence zones and
 * permitted days and times. What can be edited depends on mMode and the tracker's pairing state.
 */
public class TrackerChangeFragment extends Fragment
        implements View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener,
        androidx.lifecycle.c_2,
        AlertDialogFragment.AlertDialogListener,
        View.OnTouchListener,
        GeofenceMapFragment.OnGeofenceMapFragmentListener,
        PurchaseProductsDialogFragment.PurchaseProductsListener,
        TimePickerDialogFragment.OnTimeSelectedListener,
        StandAloneTabWidget.OnTabChangedListener,
        DocumentDialogFragment.OnDocumentDialogFragListener {

    /**
     * Bundle keys and fragment tags. Saving and restoring must use the same string, so each value
     * has to stay unchanged and distinct from the others.
     */
    private final static String EXPIRY_TIME_STAMP_STRING = "JRGENCREXPTSSTRPPDG";
    private final static String TIME_PICKER_DIALOG_TAG = "stprmtdtmpkdlgtgtgredt";
    private final static String TIME_PICKER_ENDING_DIALOG_TAG = "EDPRMTDTMPKDLGTGRE";
    private final static String TRACKER_USAGE_SETTING_TAP_CATEGORY = "jtrcusrsttngtpgry";
    private final static String PURCHASE_PRODUCTS_DIALOG_TAG = "PRCHSPRDTDLGTGSE";
    private final static String DOCUMENT_DIALOG_TAG = "DCMNTDGFRGTMNGA";
    private final static String GEOFENCE_SHOW_BUTTON_TAG = "GFSHWBTNTGINTGNWE";
    private final static String FROM_PERMITTED_TIME_STRING = "JTRCBLSTRTTSPTEY";
    private final static String TO_PERMITTED_TIME_STRING = "JTRCBLEDTSPDEYP";
    private final static String PERMITTED_DAY_MASK_STRING = "PRMTDYMSKSEYP";
    private final static String NEW_TRACKER_RESERVED_CHECK_BLOCK = "NWTRKRSRRDCCKBL";

    private final static String LST_GEOFENCE_MAP_FRG_TAG = "LSTGFMPFGTPET";


    private StandAloneTabWidget mTabWidget;
    private TrackerItem mTracker;
    private int mMode;

    private FloatingActionButton fab = null;
    private ProgressBar progressBar;

    private View mRootView;
    private View mContentView;

    private ImageView mTrackerPhotoImageView;

    private TextView mSenderPhotoLabel;
    private TextView mMinMovementLabel;
    private TextView mSosIntervalLabel;
    private ImageButton mTrackerContactsImageButton;
    private ImageButton[] mRecipientContactsImageButton;
    private Spinner mIntervalSpinner;
    private Spinner mMinMovementSpinner;
    private Spinner mSosIntervalSpinner;
    private Spinner mSosWaitingSpinner;
    private EditText mTrackerNameEditText;
    private EditText[] mRecipientNameEditText;
    private EditText mTrackerTelNumberEText;
    private EditText[] mRecipientTelNumberEText;

    private EditText mHomeZoneNameEditText;
    private EditText mHomeZoneLatitudeText;
    private EditText mHomeZoneLongitudeText;
    private Spinner mHomeZoneRadiusSpinner;
    private EditText[] mCareZoneNameEditText;
    private EditText[] mCareZoneLatitudeText;
    private EditText[] mCareZoneLongitudeText;
    private Spinner[] mCareZoneRadiusSpinner;
    private EditText[] mNoGoZoneNameEditText;
    private EditText[] mNoGoZoneLatitudeText;
    private EditText[] mNoGoZoneLongitudeText;
    private Spinner[] mNoGoZoneTypeSpinner;

    private ImageButton backButton;
    private ImageButton[] mContactsImageButton;
    private ImageButton[] mMoreButton;
    private ImageButton mGeofenceShowIconButton;

    private TextView mDateSundayLabel;
    private TextView mDateSundayAlternativeLabel;
    private TextView mDateMondayLabel;
    private TextView mDateTuesdayLabel;
    private TextView mDateWednesdayLabel;
    private TextView mDateThursdayLabel;
    private TextView mDateFridayLabel;
    private TextView mDateSaturdayLabel;
    private View mTimeRangeView;
    private TextView mFromTimeTextView;
    private TextView mToTimeTextView;
    private TextView mTimeRangeTextView;
    private CheckBox mAllDayCheckBox;
    private CheckBox[] mSmsNotiCheckBoxes;
    private CheckBox[] mCallNotiCheckBoxes;
    private ImageView[] mSmsNotiImageViews;
    private ImageView[] mCallNotiStateImageViews;

    private View mFromTimeOrAll;
    private View mBackgroundArea;
    private View mSmsNotifyArea;
    private View mDateArea;
    private View mSosIntervalArea;

    private GeofenceMapFragment mGeofenceMapFragment;
    private PurchaseProductsDialogFragment mPurchaseDialog;

    /**
     * Index of the selected tab: 0 for the first tab and 1 for the second.
     */
    private int mCurrentTabTag = 0;
    private boolean mIsNoticeDialogShowed = false;
    /**
     * True when the locale's week starts on Sunday. It decides which of the two Sunday labels is
     * visible and active.
     */
    private boolean mIsSundayAtFirst = false;

    private String mExpiryTimeStampString = null;
    private String mFromTimeText = "";
    private String mToTimeText = "";

    private TimePickerDialogFragment mFromTimePickerDialog;
    private TimePickerDialogFragment mEndTimePickerDialog;
    private DocumentDialogFragment mDocumentDialog;

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Returns early when the fragment is no longer attached to a context or activity.
        if (getContext() == null)
            return;

        if (getActivity() == null)
            return;

        mRootView = view.findViewById(R.id.CHANGE_FRAGMENT_LAYOUT);

        mTrackerPhotoImageView = view.findViewById(R.id.IV_IMAGE_TRACKER);

        mTrackerNameEditText = view.findViewById(R.id.ET_TRACKER_NAME_VALUE);

        mTrackerContactsImageButton = view.findViewById(R.id.IB_TRACKER_CONTACTS_ICON);

        mTrackerTelNumberEText = view.findViewById(R.id.ET_TRACKER_TEL_NUMBER_VALUE);

        mIntervalSpinner = view.findViewById(R.id.SP_USUAL_REPORT_TIME_INTERVAL_VALUE);
        mMinMovementSpinner = view.findViewById(R.id.SP_USUAL_REPORT_MIN_MOVEMENT_VALUE);
        mSosIntervalSpinner = view.findViewById(R.id.SP_SOS_REPORT_TIME_INTERVAL_VALUE);
        mSosWaitingSpinner = view.findViewById(R.id.SP_SOS_PRIS_WAITING_TIME_VALUE);

        // The size 3 matches the three recipient rows in the layout.
        mRecipientNameEditText = new EditText[3];
        mRecipientContactsImageButton = new ImageButton[3];
        mRecipientTelNumberEText = new EditText[3];
        mSmsNotiCheckBoxes = new CheckBox[3];
        mSmsNotiImageViews = new ImageView[3];
        mCallNotiCheckBoxes = new CheckBox[3];
        mCallNotiStateImageViews = new ImageView[3];

        mRecipientNameEditText[0] = (EditText)view.findViewById(R.id.ET_PRI_NUM_ONE_NAME_VALUE);
        mRecipientContactsImageButton[0] = (ImageButton)view.findViewById(R.id.IB_PRI_NUM_ONE_OWN_SIM_ICON);
        mRecipientTelNumberEText[0] = (EditText)view.findViewById(R.id.ET_PRI_NUM_ONE_TEL_NUMBER_VALUE);
        mSmsNotiCheckBoxes[0] = (CheckBox)view.findViewById(R.id.CB_PRI_NUM_ONE_SMS_NOTI);
        mSmsNotiImageViews[0] = (ImageView)view.findViewById(R.id.IMAGE_PRI_NUM_ONE_SMS);
        mCallNotiCheckBoxes[0] = (CheckBox)view.findViewById(R.id.CB_PRI_NUM_ONE_CALL_NOTI);
        mCallNotiStateImageViews[0] = (ImageView)view.findViewById(R.id.IMAGE_PRI_NUM_ONE_CALL);

        mRecipientNameEditText[1] = (EditText)view.findViewById(R.id.ET_PRI_NUM_TWO_NAME_VALUE);
        mRecipientContactsImageButton[1] = (ImageButton)view.findViewById(R.id.IB_PRI_NUM_TWO_CONTACTS_ICON);
        mRecipientTelNumberEText[1] = (EditText)view.findViewById(R.id.ET_PRI_NUM_TWO_TEL_NUMBER_VALUE);
        mSmsNotiCheckBoxes[1] = (CheckBox)view.findViewById(R.id.CB_PRI_NUM_TWO_SMS_NOTI);
        mSmsNotiImageViews[1] = (ImageView)view.findViewById(R.id.IMAGE_PRI_NUM_TWO_SMS);
        mCallNotiCheckBoxes[1] = (CheckBox)view.findViewById(R.id.CB_PRI_NUM_TWO_CALL_NOTI);
        mCallNotiStateImageViews[1] = (ImageView)view.findViewById(R.id.IMAGE_PRI_NUM_TWO_CALL);

        mRecipientNameEditText[2] = (EditText)view.findViewById(R.id.ET_PRI_NUM_THREE_NAME_VALUE);
        mRecipientContactsImageButton[2] = (ImageButton)view.findViewById(R.id.IB_PRI_NUM_THREE_CONTACTS_ICON);
        mRecipientTelNumberEText[2] = (EditText)view.findViewById(R.id.ET_PRI_NUM_THREE_TEL_NUMBER_VALUE);
        mSmsNotiCheckBoxes[2] = (CheckBox)view.findViewById(R.id.CB_PRI_NUM_THREE_SMS_NOTI);
        mSmsNotiImageViews[2] = (ImageView)view.findViewById(R.id.IMAGE_PRI_NUM_THREE_SMS);
        mCallNotiCheckBoxes[2] = (CheckBox)view.findViewById(R.id.CB_PRI_NUM_THREE_CALL_NOTI);
        mCallNotiStateImageViews[2] = (ImageView)view.findViewById(R.id.IMAGE_PRI_NUM_THREE_CALL);

        mTimeRangeView = view.findViewById(R.id.LL_PERMITTED_DAYS_AREA);

        mDateSundayLabel = (TextView) view.findViewById(R.id.TV_SUNDAY);
        mDateMondayLabel = (TextView) view.findViewById(R.id.TV_MONDAY);
        mDateTuesdayLabel = (TextView) view.findViewById(R.id.TV_TUESDAY);
        mDateWednesdayLabel = (TextView) view.findViewById(R.id.TV_WEDNESDAY);
        mDateThursdayLabel = (TextView) view.findViewById(R.id.TV_THURSDAY);
        mDateFridayLabel = (TextView) view.findViewById(R.id.TV_FRIDAY);
        mDateSaturdayLabel = (TextView) view.findViewById(R.id.TV_SATURDAY);

        // Show Sunday at the start or at the end of the week depending on the locale
        // Calendar.SUNDAY == 1, Calendar.SATURDAY == 7
        mDateSundayAlternativeLabel = (TextView) view.findViewById(R.id.TV_SUNDAY_ALTERNATIVE);

        // Uses the default locale's first day of the week.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        // Only a Sunday-first locale shows Sunday at the start. Every other first day, such as
        // Monday or Saturday, moves Sunday to the alternative label at the end.
        if (calendar.getFirstDayOfWeek() == Calendar.SUNDAY) {
            mDateSundayLabel.setVisibility(View.VISIBLE);
            mDateSundayAlternativeLabel.setVisibility(View.GONE);

            mIsSundayAtFirst = true;
        }
        else {
            mDateSundayLabel.setVisibility(View.GONE);
            mDateSundayAlternativeLabel.setVisibility(View.VISIBLE);

            mIsSundayAtFirst = false;
        }

        mFromTimeOrAll = view.findViewById(R.id.RL_PERMITTED_TIME_RANGE_AREA);

        mAllDayCheckBox = (CheckBox) view.findViewById(R.id.CB_PERMITTED_TIME_ALL_DAY);

        mFromTimeTextView = (TextView) view.findViewById(R.id.TV_FROM_PERMITTED_TIME_VALUE);
        mToTimeTextView = (TextView) view.findViewById(R.id.TV_TO_PERMITTED_TIME_VALUE);
        mTimeRangeTextView = (TextView) view.findViewById(R.id.TV_PERMITTED_TIME_RANGE_VALUE);

        // The separate range text is shown only in 12-hour format.
        if (DateFormat.is24HourFormat(getContext())) {
            mTimeRangeTextView.setVisibility(View.GONE);
        }
        else {
            mTimeRangeTextView.setVisibility(View.VISIBLE);
        }

        mGeofenceShowIconButton = (ImageButton)view.findViewById(R.id.IB_GEOFENCE_SHOW_ICON);

        mContentView = view.findViewById(R.id.RL_GEO_FENCES_VALUES_AREA);

        mHomeZoneNameEditText = (EditText) view.findViewById(R.id.ET_HOME_ZONE_NAME_VALUE);
        mHomeZoneLatitudeText = (EditText) view.findViewById(R.id.ET_HOME_ZONE_LATITUDE_VALUE);
        mHomeZoneLongitudeText = (EditText) view.findViewById(R.id.ET_HOME_ZONE_LONGITUDE_VALUE);
        mHomeZoneRadiusSpinner = (Spinner) view.findViewById(R.id.SP_HOME_ZONE_RADIUS_VALUE);

        mCareZoneNameEditText = new EditText[3];
        mCareZoneLatitudeText = new EditText[3];
        mCareZoneLongitudeText = new EditText[3];
        mCareZoneRadiusSpinner = new Spinner[3];
        mContactsImageButton = new ImageButton[3];

        mNoGoZoneNameEditText = new EditText[3];
        mNoGoZoneLatitudeText = new EditText[3];
        mNoGoZoneLongitudeText = new EditText[3];
        mNoGoZoneTypeSpinner = new Spinner[3];
        mMoreButton = new ImageButton[3];

        backButton = (ImageButton) view.findViewById(R.id.IB_HOME_ZONE_MAP_ICON);

        mCareZoneNameEditText[0] = (EditText)view.findViewById(R.id.ET_CARE_ZONE_NUM_ONE_NAME_VALUE);
        mCareZoneLatitudeText[0] = (EditText)view.findViewById(R.id.ET_CARE_ZONE_NUM_ONE_LATITUDE_VALUE);
        mCareZoneLongitudeText[0] = (EditText)view.findViewById(R.id.ET_CARE_ZONE_NUM_ONE_LONGITUDE_VALUE);
        mCareZoneRadiusSpinner[0] = (Spinner) view.findViewById(R.id.SP_CARE_ZONE_NUM_ONE_RADIUS_VALUE);
        mContactsImageButton[0] = (ImageButton) view.findViewById(R.id.IB_CARE_ZONE_NUM_ONE_MAP_ICON);

        mCareZoneNameEditText[1] = (EditText)view.findViewById(R.id.ET_CARE_ZONE_NUM_TWO_NAME_VALUE);
        mCareZoneLatitudeText[1] = (EditText)view.findViewById(R.id.ET_CARE_ZONE_NUM_TWO_LATITUDE_VALUE);
        mCareZoneLongitudeText[1] = (EditText)view.findViewById(R.id.ET_CARE_ZONE_NUM_TWO_LONGITUDE_VALUE);
        mCareZoneRadiusSpinner[1] = (Spinner)view.findViewById(R.id.SP_CARE_ZONE_NUM_TWO_RADIUS_VALUE);
        mContactsImageButton[1] = (ImageButton) view.findViewById(R.id.IB_CARE_ZONE_NUM_TWO_MAP_ICON);

        mCareZoneNameEditText[2] = (EditText)view.findViewById(R.id.ET_CARE_ZONE_NUM_THREE_NAME_VALUE);
        mCareZoneLatitudeText[2] = (EditText)view.findViewById(R.id.ET_CARE_ZONE_NUM_THREE_LATITUDE_VALUE);
        mCareZoneLongitudeText[2] = (EditText)view.findViewById(R.id.ET_CARE_ZONE_NUM_THREE_LONGITUDE_VALUE);
        mCareZoneRadiusSpinner[2] = (Spinner)view.findViewById(R.id.SP_CARE_ZONE_NUM_THREE_RADIUS_VALUE);
        mContactsImageButton[2] = (ImageButton) view.findViewById(R.id.IB_CARE_ZONE_NUM_THREE_MAP_ICON);

        mNoGoZoneNameEditText[0] = (EditText)view.findViewById(R.id.ET_NOGO_ZONE_NUM_ONE_NAME_VALUE);
        mNoGoZoneLatitudeText[0] = (EditText)view.findViewById(R.id.ET_NOGO_ZONE_NUM_ONE_LATITUDE_VALUE);
        mNoGoZoneLongitudeText[0] = (EditText)view.findViewById(R.id.ET_NOGO_ZONE_NUM_ONE_LONGITUDE_VALUE);
        mNoGoZoneTypeSpinner[0] = (Spinner)view.findViewById(R.id.SP_NOGO_ZONE_NUM_ONE_RADIUS_VALUE);
        mMoreButton[0] = (ImageButton) view.findViewById(R.id.IB_NOGO_ZONE_NUM_ONE_MAP_ICON);

        mNoGoZoneNameEditText[1] = (EditText)view.findViewById(R.id.ET_NOGO_ZONE_NUM_TWO_NAME_VALUE);
        mNoGoZoneLatitudeText[1] = (EditText)view.findViewById(R.id.ET_NOGO_ZONE_NUM_TWO_LATITUDE_VALUE);
        mNoGoZoneLongitudeText[1] = (EditText)view.findViewById(R.id.ET_NOGO_ZONE_NUM_TWO_LONGITUDE_VALUE);
        mNoGoZoneTypeSpinner[1] = (Spinner)view.findViewById(R.id.SP_NOGO_ZONE_NUM_TWO_RADIUS_VALUE);
        mMoreButton[1] = (ImageButton) view.findViewById(R.id.IB_NOGO_ZONE_NUM_TWO_MAP_ICON);

        mNoGoZoneNameEditText[2] = (EditText)view.findViewById(R.id.ET_NOGO_ZONE_NUM_THREE_NAME_VALUE);
        mNoGoZoneLatitudeText[2] = (EditText)view.findViewById(R.id.ET_NOGO_ZONE_NUM_THREE_LATITUDE_VALUE);
        mNoGoZoneLongitudeText[2] = (EditText)view.findViewById(R.id.ET_NOGO_ZONE_NUM_THREE_LONGITUDE_VALUE);
        mNoGoZoneTypeSpinner[2] = (Spinner)view.findViewById(R.id.SP_NOGO_ZONE_NUM_THREE_RADIUS_VALUE);
        mMoreButton[2] = (ImageButton) view.findViewById(R.id.IB_NOGO_ZONE_NUM_THREE_MAP_ICON);

        mSenderPhotoLabel = (TextView) view.findViewById(R.id.TV_CHANGE_PHOTO);
        mMinMovementLabel = (TextView) view.findViewById(R.id.TV_USUAL_REPORT_MIN_MOVEMENT);
        mSosIntervalLabel = (TextView) view.findViewById(R.id.TV_SOS_REPORT_TIME_INTERVAL);

        mSmsNotifyArea = view.findViewById(R.id.RL_SOS_RECIPIENTS_AREA);
        // The SOS recipients area always starts hidden, whatever the tab.
        mSmsNotifyArea.setVisibility(View.GONE);

        mBackgroundArea = view.findViewById(R.id.RL_GEO_FENCES_AREA);

        mDateArea = view.findViewById(R.id.RL_USUAL_REPORT_MIN_MOVEMENT_VALUE_AREA);
        mSosIntervalArea = view.findViewById(R.id.RL_SOS_REPORT_TIME_INTERVAL_VALUE_AREA);

        if (savedInstanceState == null) {
            // Editable mode means mMode == 1 or a pairing state of 1. A fresh start opens tab 0 in
            // that mode and tab 1 otherwise. mTracker must already be set here, because it is
            // dereferenced without a null check.
            if ((mMode == 1) || (mTracker.billingData.getPairingState() == 1)) {
                mCurrentTabTag = 0;
            }
            else {
                mCurrentTabTag = 1;
            }
        }
        else {
            // If the key is absent, getInt returns 0, which selects the first tab.
            mCurrentTabTag = savedInstanceState.getInt(TRACKER_USAGE_SETTING_TAP_CATEGORY);
        }

        mTabWidget = (StandAloneTabWidget) view.findViewById(R.id.TW_CHANGE_FRAGMENT);

        // Tabs are added and listened to only in editable mode. Otherwise no tabs exist, but
        // updateVisibility still runs with mCurrentTabTag.
        if ((mMode == 1) || (mTracker.billingData.getPairingState() == 1)) {
            mTabWidget.setLayout(R.layout.tab_indicator_edit_tracker);
            mTabWidget.addTab(getString(R.string.Button_EASY_SETTING));
            mTabWidget.addTab(getString(R.string.Button_DETAILED_SETTING));

            mTabWidget.setOnTabChangedListener(this);
            mTabWidget.setCurrentTab(mCurrentTabTag);
        }
        else {
            mTabWidget.setOnTabChangedListener(null);
        }

        updateVisibility(mCurrentTabTag);

        TextView usageForStarsTextView = (TextView) view.findViewById(R.id.TV_USAGE_FOR_STARS);
        ImageView starOfTrackerName = (ImageView) view.findViewById(R.id.IV_STAR_OF_TRACKER_NAME);
        ImageView starOfTrackerTelNumber = (ImageView) view.findViewById(R.id.IV_STAR_OF_TRACKER_TEL_NUMBER);

        TextView descTextView = (TextView) view.findViewById(R.id.TV_PRIVACY_PROTECTION_DESCRIPTION);
        Button requestButton = (Button) view.findViewById(R.id.BUTTON_PAIRING_REQUEST);

        if ((mMode == 1) || (mTracker.billingData.getPairingState() == 1)) {
            usageForStarsTextView.setVisibility(View.VISIBLE);
            starOfTrackerName.setVisibility(View.VISIBLE);
            starOfTrackerTelNumber.setVisibility(View.VISIBLE);

            descTextView.setText(R.string.SENTENCE_Set_the_days_of_the_week_and_time_range_that_the_location_recognition_for_the_counterpart_tracker_user_is_allowedD);

            mAllDayCheckBox.setEnabled(true);

            requestButton.setVisibility(View.VISIBLE);
            requestButton.setOnClickListener(this);
        }
        else {
            usageForStarsTextView.setVisibility(View.GONE);
            starOfTrackerName.setVisibility(View.GONE);
            starOfTrackerTelNumber.setVisibility(View.GONE);

            descTextView.setText(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD);

            mAllDayCheckBox.setEnabled(true);

            requestButton.setVisibility(View.GONE);
            requestButton.setOnClickListener(null);

            ((ViewGroup)mRootView.getParent()).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            mRootView.setFocusableInTouchMode(true);
        }

        // The floating button and progress bar belong to the host activity's layout, not to this
        // fragment.
        fab = getActivity().findViewById(R.id.fab);

        fab.l();

        progressBar = getActivity().findViewById(R.id.PB_CIRCLE);

        // Load tracker photo
        if (FileUtils.isOpenable(getContext(), Uri.parse(mTracker.trackerPhotoFile))) {
            // getDimension returns pixels as a float; the cast truncates it for override.
            int photo_size = (int) getResources().getDimension(R.dimen.itemImageSize);

            ImageLoader.with(getContext()).load(Uri.parse(mTracker.trackerPhotoFile))
                    .f(e2.j_2.b)
                    .F0()
                    .override(photo_size, photo_size)
                    .into(mTrackerPhotoImageView);

            mSenderPhotoLabel.setText(R.string.Change_Photo);
        }
        else {
            mTrackerPhotoImageView.setImageResource(R.drawable.ic_person_orange300_120dp);

            mSenderPhotoLabel.setText(R.string.Select_Photo);
        }

        mTrackerPhotoImageView.setOnClickListener(this);

        mTrackerNameEditText.setText(mTracker.trackerName);

        mTrackerContactsImageButton.setOnClickListener(this);

        mTrackerTelNumberEText.setText(mTracker.trackerTelNumber);

        String myCountryCode = AppUtils.getMyCountryCode(getContext());

        mTrackerTelNumberEText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (getContext() == null || getActivity() == null)
                    return;

                // The number is checked only when the field loses focus, and only if it is not
                // blank.
                if (hasFocus == false) {
                    String phoneNumber = mTrackerTelNumberEText.getText().toString();

                    if (phoneNumber.trim().length() > 0) {
                        if (validatePhoneNumber(mTrackerTelNumberEText, true) == true) {
                            MyApplication app = (MyApplication)getContext().getApplicationContext();

                            // The comparison reads the field after validatePhoneNumber has run,
                            // since validation may rewrite the text. On a match, the field is set
                            // back to the text as the user typed it, and the toast explains that
                            // this number is refused.
                            if (mTrackerTelNumberEText.getText().toString().equals(app.getPhoneNumber())) {
                                CustomToast.showLong(getContext().getApplicationContext(),
                                        getActivity().getString(R.string.
                                                My_phone_number_can_not_be_used_as_the_Tracker_User_Phone_NumberD));

                                mTrackerTelNumberEText.setText(phoneNumber);
                            }
                            else {
                                // The conversion notice appears only when the typed number lacked
                                // a leading "+".
                                if (phoneNumber.startsWith("+") == false) {
                                    CustomToast.showLong(getContext().getApplicationContext(),
                                            getActivity().getString(R.string.The_phone_number_you_entered_has_been_converted_to_international_formatD));
                                }
                            }
                        }
                    }
                }
            }
        });

        ArrayAdapter<CharSequence> uti_adapter =
                ArrayAdapter.createFromResource(getContext(), R.array.normalTimeIntervalMenuSet,
                        R.layout.spinner_fixed_item);

        uti_adapter.setDropDownViewResource(R.layout.spinner_dropdown_items);

        mIntervalSpinner.setAdapter(uti_adapter);

        // The value array is parallel to the menu array: the menu entry at index i stands for the
        // value at index i, so both resources must keep the same order and length.
        int[] array = getResources().getIntArray(R.array.normalTimeIntervalValueSet);
        int index = AppUtils.indexOf(array, mTracker.rptTmIntvlInSec);

        if (index != -1) {
            mIntervalSpinner.setSelection(index, false);
        }
        else {
            // Intervals missing from the menu fall back to the next shorter one
            if (mTracker.rptTmIntvlInSec == 10800) {
                index = AppUtils.indexOf(array, 7200);
            }
            else if (mTracker.rptTmIntvlInSec == 43200) {
                index = AppUtils.indexOf(array, 21600);
            }

            if (index != -1) {
                mIntervalSpinner.setSelection(index, false);

                // The tracker's stored interval is overwritten with the fallback value so that it
                // matches what the spinner now shows. Any other unmatched value leaves the spinner
                // on its default entry and the tracker value unchanged.
                mTracker.rptTmIntvlInSec = array[index];
            }
        }

        mIntervalSpinner.setOnItemSelectedListener(this);
        mIntervalSpinner.setOnTouchListener(this);

        String distance_unit =
                PrefsHelper.getString(getContext(),
                        getString(R.string.TOP_PREF_KEY_COMMON_DISTANCE_UNIT),
                        "m");

        int rId = 0;

        // Only the values "m" and "feet" select a menu resource; the preference defaults to "m".
        if (distance_unit.equals("m")) {
            rId = R.array.minMovementMeterMenuSet;
        }
        else if (distance_unit.equals("feet")) {
            rId = R.array.minMovementFeetMenuSet;
        }

        uti_adapter =
                ArrayAdapter.createFromResource(getContext(),
                        rId,
                        R.layout.spinner_fixed_item);

        uti_adapter.setDropDownViewResource(R.layout.spinner_dropdown_items);

        mMinMovementSpinner.setAdapter(uti_adapter);

        // Stored distances are always in meters, so the index comes from the meter value set even
        // when the feet menu is shown. The feet menu must therefore line up entry-for-entry with
        // minMovementMeterValueSet.
        index = AppUtils.indexOf(getResources().getIntArray(R.array.minMovementMeterValueSet),
                mTracker.rptMinMovInMeter);

        // With no match, the spinner stays on its first entry and the tracker value is left as is.
        if (index != -1) {
            mMinMovementSpinner.setSelection(index, false);
        }

        mMinMovementSpinner.setOnItemSelectedListener(this);
        mMinMovementSpinner.setOnTouchListener(this);

        uti_adapter =
                ArrayAdapter.createFromResource(getContext(), R.array.sosTimeIntervalMenuSet,
                        R.layout.spinner_fixed_item);

        uti_adapter.setDropDownViewResource(R.layout.spinner_dropdown_items);

        mSosIntervalSpinner.setAdapter(uti_adapter);

        index = AppUtils.indexOf(getResources().getIntArray(R.array.sosTimeIntervalValueSet),
                mTracker.sosScheme.sosLocRptTmItvlInSec);

        if (index != -1) {
            mSosIntervalSpinner.setSelection(index, false);
        }

        mSosIntervalSpinner.setOnItemSelectedListener(this);
        mSosIntervalSpinner.setOnTouchListener(this);

        uti_adapter =
                ArrayAdapter.createFromResource(getContext(), R.array.sosPriWaitingTimeMenuSet,
                R.layout.spinner_fixed_item);

        uti_adapter.setDropDownViewResource(R.layout.spinner_dropdown_items);

        mSosWaitingSpinner.setAdapter(uti_adapter);

        index = AppUtils.indexOf(getResources().getIntArray(R.array.sosPriWaitingTimeValueSet),
                mTracker.sosScheme.sosPriWaitingTime);

        if (index != -1) {
            mSosWaitingSpinner.setSelection(index, false);
        }

        mSosWaitingSpinner.setOnItemSelectedListener(this);
        mSosWaitingSpinner.setOnTouchListener(this);

        // Exactly three recipient rows exist, so sosPriorityEntities must hold at least three
        // entries; otherwise get(i) throws IndexOutOfBoundsException.
        for (int i = 0; i < 3; i ++) {
            mRecipientNameEditText[i].setText(mTracker.sosScheme.
                    sosPriorityEntities.get(i).recpntName);

            mRecipientContactsImageButton[i].setOnClickListener(this);

            mRecipientTelNumberEText[i].setText(mTracker.sosScheme.
                    sosPriorityEntities.get(i).recpntTelNumber);

            // The first recipient always gets the My_Phone_Number hint. Rows two and three get the
            // Phone_Number hint only when no country code is known; otherwise they keep the hint
            // from the layout.
            if (TextUtils.isEmpty(myCountryCode) == false) {
                if (i == 0) {
                    mRecipientTelNumberEText[i].setHint(
                            getString(R.string.My_Phone_Number));
                }
            }
            else {
                if (i == 0) {
                    mRecipientTelNumberEText[i].setHint(getString(R.string.My_Phone_Number));
                }
                else {
                    mRecipientTelNumberEText[i].setHint(getString(R.string.Phone_Number));
                }
            }

            // An effectively final copy of i, so the anonymous listener captures the row index and
            // not the loop variable.
            final int index0 = i;

            mRecipientTelNumberEText[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (getContext() == null)
                        return;

                    if (hasFocus == false) {
                        if (mRecipientTelNumberEText[index0].getText().toString().
                                trim().length() > 0) {
                            String phoneNumber = mRecipientTelNumberEText[index0].getText().toString();

                            if (validatePhoneNumber(mRecipientTelNumberEText[index0], true) == true) {
                                if (phoneNumber.startsWith("+") == false) {
                                    CustomToast.showLong(getContext().getApplicationContext(),
                                            getActivity().getString(R.string.
                                                    The_phone_number_you_entered_has_been_converted_to_international_formatD));
                                }
                            }
                        }
                    }
                }
            });

            // Only sosNotiMethod == 1 checks the SMS box. Every other value leaves both boxes
            // unchecked, and the call box is unchecked in both branches.
            if (mTracker.sosScheme.sosPriorityEntities.get(i).sosNotiMethod == 1) {
                mSmsNotiCheckBoxes[i].setChecked(true);

                mSmsNotiImageViews[i].setColorFilter(ThemeColors.activeColor);

                mCallNotiCheckBoxes[i].setChecked(false);

                mCallNotiStateImageViews[i].setColorFilter(ThemeColors.inactiveColor);
            }
            else {
                mSmsNotiCheckBoxes[i].setChecked(false);

                mSmsNotiImageViews[i].setColorFilter(ThemeColors.inactiveColor);

                mCallNotiCheckBoxes[i].setChecked(false);

                mCallNotiStateImageViews[i].setColorFilter(ThemeColors.inactiveColor);
            }

            // Listeners are attached only after setChecked, so setting the initial state does not
            // call onCheckedChanged.
            mSmsNotiCheckBoxes[i].setOnCheckedChangeListener(this);
            mCallNotiCheckBoxes[i].setOnCheckedChangeListener(this);
        }

        mHomeZoneNameEditText.setText(mTracker.homeZone.zoneName);

        mHomeZoneLatitudeText.setFilters(new InputFilter[] { new DecimalInputFilter(3, 6) });
        mHomeZoneLongitudeText.setFilters(new InputFilter[] { new DecimalInputFilter(4, 6) });

        // A coordinate pair of exactly 0.0/0.0 is treated as not set and shown as empty fields. If
        // only one of the two is zero, both values are shown.
        if ((mTracker.homeZone.lati == 0.0)
                && (mTracker.homeZone.longi == 0.0)) {
            mHomeZoneLatitudeText.setText("");
            mHomeZoneLongitudeText.setText("");
        }
        else {
            mHomeZoneLatitudeText.setText(String.valueOf(mTracker.homeZone.lati));
            mHomeZoneLongitudeText.setText(String.valueOf(mTracker.homeZone.longi));
        }

        rId = 0;

        if (distance_unit.equals("m")) {
            rId = R.array.zoneRadiusMeterMenuSet;
        }
        else if (distance_unit.equals("feet")) {
            rId = R.array.zoneRadiusFeetMenuSet;
        }

        // This one adapter instance is shared by the home zone spinner and all six care and no-go
        // zone spinners.
        ArrayAdapter<CharSequence> mis_adapter =
                ArrayAdapter.createFromResource(getContext(), rId,
                R.layout.spinner_fixed_item);

        mis_adapter.setDropDownViewResource(R.layout.spinner_dropdown_items);

        mHomeZoneRadiusSpinner.setAdapter(mis_adapter);

        // The lookup uses the meter value set whatever the display unit; the feet menu must align
        // index-for-index with it.
        index = AppUtils.indexOf(getResources().getIntArray(R.array.zoneRadiusMeterValueSet),
                mTracker.homeZone.radius);

        if (index != -1) {
            mHomeZoneRadiusSpinner.setSelection(index, false);
        }

        mHomeZoneRadiusSpinner.setOnItemSelectedListener(this);
        mHomeZoneRadiusSpinner.setOnTouchListener(this);

        backButton.setOnClickListener(this);

        // careZones and noGoZones must each hold at least three entries to match the three layout
        // rows.
        for (int i = 0; i < 3; i ++) {
            mCareZoneNameEditText[i].setText(mTracker.careZones.get(i).zoneName );

            mCareZoneLatitudeText[i].setFilters(new InputFilter[] { new DecimalInputFilter(3, 6) });
            mCareZoneLongitudeText[i].setFilters(new InputFilter[] { new DecimalInputFilter(4, 6) });

            if ((mTracker.careZones.get(i).lati == 0.0)
                    && (mTracker.careZones.get(i).longi == 0.0)) {
                mCareZoneLatitudeText[i].setText("");
                mCareZoneLongitudeText[i].setText("");
            }
            else {
                mCareZoneLatitudeText[i].setText(String.valueOf(mTracker.careZones.get(i).lati));
                mCareZoneLongitudeText[i].setText(String.valueOf(mTracker.careZones.get(i).longi));
            }

            mCareZoneRadiusSpinner[i].setAdapter(mis_adapter);

            index = AppUtils.indexOf(getResources().getIntArray(R.array.zoneRadiusMeterValueSet),
                        mTracker.careZones.get(i).radius);

            if (index != -1) {
                mCareZoneRadiusSpinner[i].setSelection(index, false);
            }

            mCareZoneRadiusSpinner[i].setOnItemSelectedListener(this);
            mCareZoneRadiusSpinner[i].setOnTouchListener(this);

            mContactsImageButton[i].setOnClickListener(this);
        }

        for (int i = 0; i < 3; i ++) {
            mNoGoZoneNameEditText[i].setText(mTracker.noGoZones.get(i).zoneName);

            mNoGoZoneLatitudeText[i].setFilters(new InputFilter[] { new DecimalInputFilter(3, 6) });
            mNoGoZoneLongitudeText[i].setFilters(new InputFilter[] { new DecimalInputFilter(4, 6) });

            if ((mTracker.noGoZones.get(i).lati == 0.0)
                    && (mTracker.noGoZones.get(i).longi == 0.0)) {
                mNoGoZoneLatitudeText[i].setText("");
                mNoGoZoneLongitudeText[i].setText("");
            }
            else {
                mNoGoZoneLatitudeText[i].setText(String.valueOf(mTracker.noGoZones.get(i).lati));
                mNoGoZoneLongitudeText[i].setText(String.valueOf(mTracker.noGoZones.get(i).longi));
            }

            mNoGoZoneTypeSpinner[i].setAdapter(mis_adapter);

            // No-go spinners are matched against the zone radius meter value set, the same as care
            // zones.
            index = AppUtils.indexOf(getResources().getIntArray(R.array.zoneRadiusMeterValueSet),
                    mTracker.noGoZones.get(i).radius);

            if (index != -1) {
                mNoGoZoneTypeSpinner[i].setSelection(index, false);
            }

            mNoGoZoneTypeSpinner[i].setOnItemSelectedListener(this);
            mNoGoZoneTypeSpinner[i].setOnTouchListener(this);

            mMoreButton[i].setOnClickListener(this);
        }

        mGeofenceShowIconButton.setOnClickListener(this);

        if (savedInstanceState == null) {
            // Offsets are milliseconds added to AppUtils.getBaseTimeStamp(). A start offset of 0
            // is the beginning of the day and an end offset of 86,400,000 is the end of the same
            // day.
            long from_defaultOffset =
                    mTracker.allowedDayTime.getStartTimeStampOffset();

            // from datetime representation
            String from_dtrp =
                    AppUtils.formatLocalTime(getContext(),
                            AppUtils.getBaseTimeStamp() +
                                    from_defaultOffset);

            mFromTimeTextView.setText(from_dtrp);

            long to_defaultOffset =
                    mTracker.allowedDayTime.getEndTimeStampOffset();

            // to datetime representation
            String to_dtrp =
                    AppUtils.formatLocalTime(
                            getContext(),
                            AppUtils.getBaseTimeStamp() +
                                    to_defaultOffset);

            // In 24-hour format an end time that lands exactly on the next midnight is shown as
            // "24:00", so the range reads as ending with the same day. For example, an offset of
            // 86,400,000 ms formats as "00:00" and is shown as "24:00". In 12-hour format the
            // formatted text is kept as it is.
            if (android.text.format.DateFormat.is24HourFormat(getContext())) {
                if (to_dtrp.equals("00:00") || (to_dtrp.equals("0:00")))
                    to_dtrp = "24:00";
            }

            mToTimeTextView.setText(to_dtrp);

            // All day means exactly 0 to 86,400,000 ms (24 * 60 * 60 * 1000). Any other pair, such
            // as 0 to 23:59, shows the from/to area instead.
            if ((from_defaultOffset == 0)
                    && (to_defaultOffset == 24 * 60 * 60 * 1000)) {
                mAllDayCheckBox.setChecked(true);

                mFromTimeOrAll.setVisibility(View.GONE);
            }
            else {
                mAllDayCheckBox.setChecked(false);

                mFromTimeOrAll.setVisibility(View.VISIBLE);
            }

            // The listener is attached after setChecked, so the initial state does not trigger a
            // callback.
            mAllDayCheckBox.setOnCheckedChangeListener(this);

            // Builds the combined "from ~ to" text shown only in 12-hour format. On ParseException
            // the trace is printed and the range text keeps its previous content.
            try {
                mFromTimeText =
                        AppUtils.formatTime(
                                AppUtils.getBaseTimeStamp() +
                                        from_defaultOffset,
                                5);

                mToTimeText =
                        AppUtils.formatTime(
                                AppUtils.getBaseTimeStamp() +
                                        to_defaultOffset,
                                5);

                if (mToTimeText != null) {
                    if (mToTimeText.equals("00:00") || (mToTimeText.equals("0:00")))
                        mToTimeText = "24:00";
                }

                // The range text is set only when both parts are non-empty.
                if ((TextUtils.isEmpty(mFromTimeText) == false) &&
                        (TextUtils.isEmpty(mToTimeText) == false)) {
                    String timeRangeText =
                            mFromTimeText + " ~ " + mToTimeText;

                    mTimeRangeTextView.setText(timeRangeText);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The geofence button's tag holds its current drawable id, and that id also records
            // the open/closed state. The add icon means the geofence values area is collapsed.
            // onSaveInstanceState is expected to save this id under GEOFENCE_SHOW_BUTTON_TAG.
            mGeofenceShowIconButton.setImageResource(R.drawable.ic_add_circle_outline_24dp);
            mGeofenceShowIconButton.setTag(Integer.valueOf(R.drawable.ic_add_circle_outline_24dp));
            mContentView.setVisibility(View.GONE);
        }
        else {
            // On restore, dialogs and the map fragment are found again by tag in the activity's
            // support fragment manager. This lets the references survive recreation, so they must
            // be shown there under these same tags.
            mExpiryTimeStampString = savedInstanceState.getString(EXPIRY_TIME_STAMP_STRING);

            mIsNoticeDialogShowed = savedInstanceState.getBoolean(NEW_TRACKER_RESERVED_CHECK_BLOCK);

            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(LST_GEOFENCE_MAP_FRG_TAG);
            if (fragment != null)
                mGeofenceMapFragment = (GeofenceMapFragment) fragment;

            fragment = getActivity().getSupportFragmentManager().findFragmentByTag(PURCHASE_PRODUCTS_DIALOG_TAG);
            if (fragment != null)
                mPurchaseDialog = (PurchaseProductsDialogFragment) fragment;

            fragment = getActivity().getSupportFragmentManager().findFragmentByTag(TIME_PICKER_DIALOG_TAG);
            if (fragment != null)
                mFromTimePickerDialog = (TimePickerDialogFragment) fragment;

            fragment = getActivity().getSupportFragmentManager().findFragmentByTag(TIME_PICKER_ENDING_DIALOG_TAG);
            if (fragment != null)
                mEndTimePickerDialog = (TimePickerDialogFragment) fragment;

            fragment = getActivity().getSupportFragmentManager().findFragmentByTag(DOCUMENT_DIALOG_TAG);
            if (fragment != null)
                mDocumentDialog = (DocumentDialogFragment) fragment;

            // The button's image and tag are restored from the saved drawable id. A missing key
            // gives 0, which matches neither icon, so the content area then keeps the visibility
            // it was inflated with.
            int restoringData = savedInstanceState.getInt(GEOFENCE_SHOW_BUTTON_TAG);
            mGeofenceShowIconButton.setImageResource(restoringData);
            mGeofenceShowIconButton.setTag(restoringData);

            if (restoringData == R.drawable.ic_add_circle_outline_24dp) {
                mContentView.setVisibility(View.GONE);
            }
            else if (restoringData == R.drawable.ic_remove_circle_outline_24dp) {
                mContentView.setVisibility(View.VISIBLE);
            }

            // On restore, the days mask and time offsets saved in the bundle are written back into
            // mTracker, so edits made before recreation replace the tracker's own values.
            int new_days_mask = savedInstanceState.getInt(PERMITTED_DAY_MASK_STRING);
            mTracker.allowedDayTime.setDaysMask(new_days_mask);

            // A missing key reads as 0, which is the start of the day.
            long from_offset = savedInstanceState.getLong(FROM_PERMITTED_TIME_STRING);
            long from_timeStamp = AppUtils.getBaseTimeStamp() + from_offset;
            String from_dtrp =
                    AppUtils.formatLocalTime(getContext(), from_timeStamp);
            mFromTimeTextView.setText(from_dtrp);
            mTracker.allowedDayTime.setStartTimeStampOffset(from_offset);

            long to_offset = savedInstanceState.getLong(TO_PERMITTED_TIME_STRING);
            long to_timeStamp = AppUtils.getBaseTimeStamp() + to_offset;

            // end time string representation
            String to_dtrp =
                    AppUtils.formatLocalTime(getContext(), to_timeStamp);

            if (android.text.format.DateFormat.is24HourFormat(getContext())) {
                if (to_dtrp.equals("00:00") || (to_dtrp.equals("0:00")))
                    to_dtrp = "24:00";
            }

            mToTimeTextView.setText(to_dtrp);
            mTracker.allowedDayTime.setEndTimeStampOffset(to_offset);

            if ((from_offset == 0)
                    && (to_offset == 24 * 60 * 60 * 1000)) {
                mAllDayCheckBox.setChecked(true);
                mFromTimeOrAll.setVisibility(View.GONE);
            }
            else {
                mAllDayCheckBox.setChecked(false);
                mFromTimeOrAll.setVisibility(View.VISIBLE);
            }

            // As on a fresh start, the listener is attached only after the restored checked state
            // is set.
            mAllDayCheckBox.setOnCheckedChangeListener(this);

            try {
                mFromTimeText =
                        AppUtils.formatTime(
                                AppUtils.getBaseTimeStamp() + from_offset,
                                5);

                mToTimeText =
                        AppUtils.formatTime(
                                AppUtils.getBaseTimeStamp() + to_offset,
                                5);

                if (mToTimeText != null) {
                    if (mToTimeText.equals("00:00") || (mToTimeText.equals("0:00")))
                        mToTimeText = "24:00";
                }

                if ((TextUtils.isEmpty(mFromTimeText) == false) &&
                        (TextUtils.isEmpty(mToTimeText) == false)) {
                    String timeRangeText =
                            mFromTimeText + " ~ " + mToTimeText;

                    mTimeRangeTextView.setText(timeRangeText);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Sunday's state goes to whichever of the two Sunday labels is visible. The hidden one is
        // left untouched.
        if (mTracker.allowedDayTime.isWeekDayMaskEnabled(Calendar.SUNDAY)) {
            if (mIsSundayAtFirst == true)
                mDateSundayLabel.setSelected(true);
            else
                mDateSundayAlternativeLabel.setSelected(true);
        }
        else {
            if (mIsSundayAtFirst == true)
                mDateSundayLabel.setSelected(false);
            else
                mDateSundayAlternativeLabel.setSelected(false);
        }

        mDateMondayLabel.setSelected(
                mTracker.allowedDayTime.isWeekDayMaskEnabled(
                        Calendar.MONDAY));

        mDateTuesdayLabel.setSelected(
                mTracker.allowedDayTime.isWeekDayMaskEnabled(
                        Calendar.TUESDAY));

        mDateWednesdayLabel.setSelected(
                mTracker.allowedDayTime.isWeekDayMaskEnabled(
                        Calendar.WEDNESDAY));

        mDateThursdayLabel.setSelected(
                mTracker.allowedDayTime.isWeekDayMaskEnabled(
                        Calendar.THURSDAY));

        mDateFridayLabel.setSelected(
                mTracker.allowedDayTime.isWeekDayMaskEnabled(
                        Calendar.FRIDAY));

        mDateSaturdayLabel.setSelected(
                mTracker.allowedDayTime.isWeekDayMaskEnabled(
                        Calendar.SATURDAY));

        // Both branches enable the same day and time labels. Only the visible Sunday label gets a
        // click listener, and the branches differ only in the argument passed to setTabSelected.
        if ((mMode == 1) || (mTracker.billingData.getPairingState() == 1)) {
            if (mIsSundayAtFirst == true) {
                mDateSundayLabel.setEnabled(true);
                mDateSundayLabel.setOnClickListener(this);
            }
            else {
                mDateSundayAlternativeLabel.setEnabled(true);
                mDateSundayAlternativeLabel.setOnClickListener(this);
            }

            mDateMondayLabel.setEnabled(true);
            mDateMondayLabel.setOnClickListener(this);

            mDateTuesdayLabel.setEnabled(true);
            mDateTuesdayLabel.setOnClickListener(this);

            mDateWednesdayLabel.setEnabled(true);
            mDateWednesdayLabel.setOnClickListener(this);

            mDateThursdayLabel.setEnabled(true);
            mDateThursdayLabel.setOnClickListener(this);

            mDateFridayLabel.setEnabled(true);
            mDateFridayLabel.setOnClickListener(this);

            mDateSaturdayLabel.setEnabled(true);
            mDateSaturdayLabel.setOnClickListener(this);

            mFromTimeTextView.setEnabled(true);
            mFromTimeTextView.setOnClickListener(this);

            mToTimeTextView.setEnabled(true);
            mToTimeTextView.setOnClickListener(this);

            setTabSelected(true);
        }
        else {
            if (mIsSundayAtFirst == true) {
                mDateSundayLabel.setEnabled(true);
                mDateSundayLabel.setOnClickListener(this);
            }
            else {
                mDateSundayAlternativeLabel.setEnabled(true);
                mDateSundayAlternativeLabel.setOnClickListener(this);
            }

            mDateMondayLabel.setEnabled(true);
            mDateMondayLabel.setOnClickListener(this);

            mDateTuesdayLabel.setEnabled(true);
            mDateTuesdayLabel.setOnClickListener(this);

            mDateWednesdayLabel.setEnabled(true);
            mDateWednesdayLabel.setOnClickListener(this);

            mDateThursdayLabel.setEnabled(true);
            mDateThursdayLabel.setOnClickListener(this);

            mDateFridayLabel.setEnabled(true);
            mDateFridayLabel.setOnClickListener(this);

            mDateSaturdayLabel.setEnabled(true);
            mDateSaturdayLabel.setOnClickListener(this);

            mFromTimeTextView.setEnabled(true);
            mFromTimeTextView.setOnClickListener(this);

            mToTimeTextView.setEnabled(true);
            mToTimeTextView.setOnClickListener(this);

            setTabSelected(false);
        }

    }
}
