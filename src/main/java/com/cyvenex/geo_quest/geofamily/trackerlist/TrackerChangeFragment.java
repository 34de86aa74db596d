/*
 * Creates a tracker in mode 1 or changes one in mode 2. onCreate takes the TrackerItem argument
 * into mTracker and keeps an untouched copy in originalTracker, onViewCreated fills the form, and
 * UI callbacks write back into mTracker. A save goes through submitTracker, which validates the
 * input and counts duplicates locally and on the server. It then continues in checkBillingStatus
 * and finishWithResult, which hand the tracker to the list fragment acting as
 * TrackerChangeListener. Dialogs, time pickers and the geofence map call back through the
 * implemented interfaces, matched by fragment tag or dialog id.
 */
package com.cyvenex.geo_quest.geofamily.trackerlist;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import app.util.AppUtils;
import app.util.CustomToast;
import app.util.FileUtils;

import com.cyvenex.geo_quest.geofamily.AlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TimePickerDialogFragment;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.geofence.GeofenceMapFragment;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.regex.Pattern;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import app.settings.PrefsHelper;
import app.util.DecimalInputFilter;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComRspCount;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.geofence.ZoneData;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.CircularZone;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import config.COMMON_STATIC_VALUES;
import crypto.CipherUtils;
import events.SystemEvent;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import network.RequestQueues;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import res.ThemeColors;

/**
 * Acts as the listener for its own views, the tab widget, the alert, time-picker, purchase and
 * document dialogs and the geofence map, so all of them call back into this one instance. Dialog
 * callbacks arrive with the int id that was passed when the dialog was built, and the switch
 * statements below must use the same ids.
 */
public class TrackerChangeFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, DefaultLifecycleObserver, AlertDialogFragment.DialogActionListener, View.OnTouchListener,
        GeofenceMapFragment.OnGeofenceMapFragmentListener, PurchaseProductsDialogFragment.PurchaseProductsListener,
        TimePickerDialogFragment.OnTimeSelectedListener, StandAloneTabWidget.OnTabChangedListener,
        DocumentDialogFragment.OnDocumentDialogFragListener {

    /**
     * Contract the hosting list fragment fulfils; onCreate(LifecycleOwner) casts the fragment
     * found under the list tag to it. onTrackerSaved receives a newly created tracker (mode 1),
     * onTrackerUpdated receives an edited one with its list position (mode 2), and isNameTaken is
     * called from purchaseProduct.
     */
    public interface TrackerChangeListener {
        void onTrackerSaved(TrackerItem trackerItem);
        void onTrackerUpdated(int index, TrackerItem trackerItem);
        boolean isNameTaken(String name);
    }

    private final String logTag = getClass().getSimpleName();


    /**
     * Set from SystemEvent type 5 in onSystemEvent: code 0 sets it and code 1 clears it. While it
     * is set, submitTracker goes on even when the form matches originalTracker.
     */
    private boolean contactsRequested = false;

    /**
     * Activity-level floating button; onViewCreated hides it while this screen is up and onDestroy
     * shows it again.
     */
    private FloatingActionButton fab = null;

    /**
     * Captured in onCreateOptionsMenu and null until the options menu exists, which is why
     * refreshAllowedDayTime checks it before calling updateMenuItems.
     */
    private Menu menu;


    /**
     * List index handed back with onTrackerUpdated. onCreate rejects any value other than -1 in
     * mode 1, since a new tracker has no list row yet.
     */
    private int listPosition;
    private View bannerRow;
    private ImageButton closeButton;
    /**
     * Circular progress view owned by the activity; shown once submitTracker passes its local
     * checks and hidden again on the failure paths and in the server callbacks.
     */
    private ProgressBar progressBar;
    private Spinner typeSpinner, relationSpinner, frequencySpinner, unitSpinner, languageSpinner;
    private Spinner[] extraTypeSpinners;
    private CheckBox []extraEnabledCheckBoxes;
    private ImageView []extraStatusImageViews;
    private ImageButton []extraMoreButtons, extraDeleteButtons, extraEditButtons;


    /**
     * True while the duplicate-count request is in flight. submitTracker returns at once while it
     * is set, so repeated taps on Save send one request; the response and error listeners clear
     * it.
     */
    private boolean pendingChange = false;
    /**
     * Result of the most recent READ_CONTACTS check or grant; onClick recomputes it before each
     * contact pick.
     */
    private boolean contactsGranted = false;
    /**
     * Mirrors the argument of the last setTabSelected call. The day and time handlers in onClick
     * refuse edits while it is false.
     */
    private boolean privacyAllowed = false;
    private boolean changesSaved = false;
    /**
     * Holds the product name received in purchaseProduct; finishWithResult uses it to look up the
     * billing period that sets the new expiry.
     */
    private String lastContactName;
    private String lastContactPhone;


    /**
     * Copy of the tracker as it arrived, made in onCreate with the copy constructor. equals
     * against mTracker decides whether there are unsaved edits, and quitting without saving puts
     * this copy back into mTracker.
     */
    private TrackerItem originalTracker;

    /**
     * Resolved once in onCreate(LifecycleOwner) and cleared in onDetach; refreshAllowedDayTime
     * returns early and finishWithResult only hides the progress bar while it is null.
     */
    private TrackerChangeListener listener;
    /**
     * Fade values for the all-day animation in onCheckedChanged; both translation values are 0, so
     * only the alpha changes.
     */
    private static final float view_ON_ALPHA = 1.0f;
    private static final float view_OFF_ALPHA = 0.0f;
    private static final float view_ON_TRANSLATIONY = 0.0f;
    private static final float view_OFF_TRANSLATIONY = 0.0f;

    private ImageButton imageButton;
    private TextView textView;

    /**
     * Bundle keys for the saved state and tags of child fragments. onSaveInstanceState and several
     * lookups use the same strings as literals while onViewCreated reads through these constants,
     * so a key changed here must also be changed in those literals.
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

    /**
     * Tag of the geofence map fragment; handleBackPress and onSystemEvent look it up by the same
     * string literal to tell whether the map is open.
     */
    private final static String LST_GEOFENCE_MAP_FRG_TAG = "LSTGFMPFGTPET";


    private StandAloneTabWidget mTabWidget;
    /**
     * Working copy that every handler edits. It starts as the argument parcel, is replaced
     * wholesale by onSaveTracker with the map's result, and is set back to originalTracker when
     * the user quits without saving.
     */
    private TrackerItem mTracker;
    /**
     * 1 while creating a tracker and 2 while editing one, as the titles in updateMenuItems show.
     * Mode 1 and pairing state 1 are treated alike across the class: both get the tab widget, the
     * editable privacy settings and the pairing-request action.
     */
    private int mMode;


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
     * Selected tab, 0 or 1, passed straight to updateVisibility and saved across restore under the
     * usage-setting key.
     */
    private int mCurrentTabTag = 0;
    /**
     * Keeps onResume from showing the document dialog more than once; saved and restored so a
     * rotation does not show it again.
     */
    private boolean mIsNoticeDialogShowed = false;
    /**
     * True when the locale's week starts on Sunday; decides which of the two Sunday labels is
     * visible and receives the selection state and clicks.
     */
    private boolean mIsSundayAtFirst = false;

    /**
     * Expiry string in its stored encrypted form, taken from billing data in onCreate before any
     * purchase changes it. onPurchaseCancelled and applyBillingExpiry copy it back, and
     * finishWithResult decrypts it with ctrlUsername as the key.
     */
    private String mExpiryTimeStampString = null;
    /**
     * Last formatted start and end times. updatePermittedTime replaces only the side it accepted,
     * and the range label is rebuilt only when both are non-empty.
     */
    private String mFromTimeText = "";
    private String mToTimeText = "";

    /**
     * References to dialogs that can outlive a rotation; the restore branch of onViewCreated finds
     * them again by tag.
     */
    private TimePickerDialogFragment mFromTimePickerDialog;
    private TimePickerDialogFragment mEndTimePickerDialog;
    private DocumentDialogFragment mDocumentDialog;

    // Storage permission request, leading to the gallery selection
    private final ActivityResultLauncher<String> storagePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // A grant opens the image picker straight away. Both denial branches show dialog
                // id 9, whose positive button opens this app's settings page in onPositive2.
                if (isGranted) {
                    pickImage(1);
                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showAlertDialog(this, 9, R.string.Permission_Denied,
                                R.string.SENTENCE_If_you_deny_granting_the_BStorageB_permission_B,
                                R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                    } else {
                        showAlertDialog(this, 9, R.string.Permission_Denied,
                                R.string.SENTENCE_If_you_deny_granting_the_BStorageB_permission_B,
                                R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                    }
                }
            });

    /**
     * Registered as a field initializer because registerForActivityResult has to run before the
     * fragment is created; the same holds for each launcher in this class. A grant leads to
     * pickContact(2), whose result fills the tracker name and phone; a denial shows dialog id 8,
     * which opens the app settings in onPositive2.
     */
    private final ActivityResultLauncher<String> contactsPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    contactsGranted = true;
                    pickContact(2);
                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                        showAlertDialog(this, 8, R.string.Permission_Denied,
                                R.string.SENTENCE_Without_this_permission_the_app_is_unable_to_read_the_contacts_from_deviceC_to_help_you_enter_name_and_phone_numberD,
                                R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                    } else {
                        showAlertDialog(this, 8, R.string.Permission_Denied,
                                R.string.SENTENCE_Without_this_permission_the_app_is_unable_to_read_the_contacts_from_deviceC_to_help_you_enter_name_and_phone_numberD,
                                R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                    }
                }
            });

    /**
     * Same flow as contactsPermissionLauncher, but a grant opens pickContact(3), whose result goes
     * to SOS recipient slot 1.
     */
    private final ActivityResultLauncher<String> contactsPermissionLauncherB =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    contactsGranted = true;
                    pickContact(3);
                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                        showAlertDialog(this, 8, R.string.Permission_Denied,
                                R.string.SENTENCE_Without_this_permission_the_app_is_unable_to_read_the_contacts_from_deviceC_to_help_you_enter_name_and_phone_numberD,
                                R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                    } else {
                        showAlertDialog(this, 8, R.string.Permission_Denied,
                                R.string.SENTENCE_Without_this_permission_the_app_is_unable_to_read_the_contacts_from_deviceC_to_help_you_enter_name_and_phone_numberD,
                                R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                    }
                }
            });

    /**
     * Same flow again, with pickContact(4) feeding SOS recipient slot 2.
     */
    private final ActivityResultLauncher<String> contactsPermissionLauncherC =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    contactsGranted = true;
                    pickContact(4);
                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                        showAlertDialog(this, 8, R.string.Permission_Denied,
                                R.string.SENTENCE_Without_this_permission_the_app_is_unable_to_read_the_contacts_from_deviceC_to_help_you_enter_name_and_phone_numberD,
                                R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                    } else {
                        showAlertDialog(this, 8, R.string.Permission_Denied,
                                R.string.SENTENCE_Without_this_permission_the_app_is_unable_to_read_the_contacts_from_deviceC_to_help_you_enter_name_and_phone_numberD,
                                R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                    }
                }
            });

    /**
     * onClick asks for READ_PHONE_NUMBERS above Android 10 and for READ_PHONE_STATE otherwise, so
     * the denial branch checks the rationale flag of the matching permission. A grant reads the
     * SIM number into recipient slot 0 through loadPhoneNumber; a denial shows dialog id 7, whose
     * positive button opens the app settings.
     */
    private final ActivityResultLauncher<String> phonePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        loadPhoneNumber();
                    } else {
                        loadPhoneNumber();
                    }
                } else {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_NUMBERS)) {
                            showAlertDialog(this, 7, R.string.Permission_Denied,
                                    R.string.SENTENCE_Without_this_permission_the_app_is_unable_to_read_your_phone_number_from_deviceD,
                                    R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                        } else {
                            showAlertDialog(this, 7, R.string.Permission_Denied,
                                    R.string.SENTENCE_Without_this_permission_the_app_is_unable_to_read_your_phone_number_from_deviceD,
                                    R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                        }
                    } else {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                            showAlertDialog(this, 7, R.string.Permission_Denied,
                                    R.string.SENTENCE_Without_this_permission_the_app_is_unable_to_read_your_phone_number_from_deviceD,
                                    R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                        } else {
                            showAlertDialog(this, 7, R.string.Permission_Denied,
                                    R.string.SENTENCE_Without_this_permission_the_app_is_unable_to_read_your_phone_number_from_deviceD,
                                    R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                        }
                    }
                }
            });

    /**
     * Receives the image chosen through pickImage. The uri string is stored in mTracker before the
     * openability check, so the tracker keeps the pick even when the preview falls back to the
     * placeholder.
     */
    ActivityResultLauncher<Intent> photoPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    (ActivityResultCallback<ActivityResult>) result -> {
                        // The fragment may be detached by the time the picker returns; without a
                        // context neither the toast nor Glide can run, so the result is dropped.
                        if (getContext() != null && getActivity() != null) {
                            if (result == null) {
                                return;
                            }
                            Intent intent = result.getData();
                            // No data intent means the picker closed without handing back a uri.
                            if (intent == null)
                                return;
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                Uri uri = intent.getData();
                                if (uri == null) {
                                    CustomToast.showLong(getContext(), getString(R.string.Wrong_File));
                                    return;
                                }

                                mTracker.trackerPhotoFile = uri.toString();
                                // Below Android 10 pickImage uses ACTION_OPEN_DOCUMENT, and
                                // persisting the read grant lets the stored uri be opened again
                                // after the app restarts; the flags are masked down to the read
                                // bit.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    final int takeFlags = intent.getFlags()
                                            & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                                    getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                                }

                                // Same preview logic as onViewCreated: a circle crop at
                                // itemImageSize, or the placeholder and the Select_Photo label
                                // when the uri cannot be opened.
                                if (FileUtils.isOpenable(getContext(), Uri.parse(mTracker.trackerPhotoFile))) {
                                    int size = (int) getResources().getDimension(R.dimen.itemImageSize);
                                    Glide.with(getContext()).load(uri)
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).circleCrop()
                                            .override(size, size)
                                            .into(mTrackerPhotoImageView);
                                    mSenderPhotoLabel.setText(R.string.Change_Photo);
                                } else {
                                    mTrackerPhotoImageView.setImageResource(R.drawable.ic_person_orange300_120dp);
                                    mSenderPhotoLabel.setText(R.string.Select_Photo);
                                }
                            } else {
                                result.getResultCode();
                            }
                        }
                    });

    /**
     * Handles the contact chosen for the tracker itself. Picking returns a contact uri rather than
     * a phone row, so the phone table is queried by contact id before the number is normalised.
     */
    ActivityResultLauncher<Intent> contactPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    (ActivityResultCallback<ActivityResult>) result -> {
                        if (getContext() != null && getActivity() != null) {
                            if (result == null) {
                                return;
                            }
                            Intent intent = result.getData();
                            if (intent == null)
                                return;
                            if (result.getResultCode() == Activity.RESULT_OK){
                                Uri uri = intent.getData();
                                if (uri == null) {
                                    CustomToast.showLong(getContext(), getString(R.string.Wrong_Contacts));
                                    return;
                                }

                                // The last path segment of a contact uri is the contact id that
                                // keys the phone table query below.
                                String id = uri.getLastPathSegment();

                                String name = "";
                                String phone = "";

                                // Projection order matters: index 0 is read as the display name
                                // and index 1 as the number.
                                String []SELECTION_ARG = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};

                                Cursor cPhones = getActivity().getContentResolver().query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        SELECTION_ARG,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                                        new String[] { id },null);
                                if (cPhones != null) {
                                    // Only the first matching phone row is read; for a contact
                                    // with several numbers that is whichever row the provider
                                    // returns first.
                                    if (cPhones.getCount() > 0) {
                                        cPhones.moveToFirst();
                                        name = cPhones.getString(cPhones.getColumnIndexOrThrow(SELECTION_ARG[0]));
                                        String number = cPhones.getString(cPhones.getColumnIndexOrThrow(SELECTION_ARG[1]));

                                        // E.164 number: optional '+', up to 15 digits
                                        Pattern E164_PATTERN = Pattern.compile("^\\+?[1-9]\\d{1,14}$");

                                        // Example: "+15551234567" matches and is kept as is, while
                                        // "0555 1234" fails on the leading 0 and the space and is
                                        // formatted with the SIM country code instead.
                                        if (E164_PATTERN.matcher(number).matches()) {
                                            phone = number;
                                        } else {
                                            // A local number carries no country code, so the SIM's
                                            // country is used to turn it into international form.
                                            TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                                            String country;
                                            if (manager != null) {
                                                country = manager.getSimCountryIso();
                                            } else {
                                                country = "";
                                            }

                                            // Formatting needs both parts; if either is empty,
                                            // phone stays empty and the phone field is not touched
                                            // below.
                                            if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(country)) {
                                                phone = AppUtils.formatPhoneE164(getActivity(), number, country);
                                            }
                                        }

                                        // Prefix rewriting shared by the phone paths in this
                                        // class: a +549 prefix is turned into +54 and normalised,
                                        // plain +54 is normalised, and +521 becomes +52. The +549
                                        // test must come before +54 because each +549 number also
                                        // starts with +54. Example: "+5215512345678" becomes
                                        // "+525512345678".
                                        if (!TextUtils.isEmpty(phone)) {
                                            if (phone.startsWith("+549")) {
                                                phone = AppUtils.normalizeArgentinaNumber(phone.replace("+549", "+54"));
                                                CustomToast.showLong(getContext(),
                                                        getString(R.string.SENTENCE_The_Argentine_phone_number_has_been_changed_to_a_number_to_receive_SMSD));
                                            } else if (phone.startsWith("+54")) {
                                                phone = AppUtils.normalizeArgentinaNumber(phone);
                                            } else if (phone.startsWith("+521")) {
                                                phone = phone.replace("+521", "+52");
                                                CustomToast.showLong(getContext(),
                                                        getString(R.string.SENTENCE_The_Mexican_phone_number_has_been_changedD));
                                            }
                                        }
                                    }
                                    // Closed on each path that obtained a cursor, including an
                                    // empty result.
                                    cPhones.close();
                                }

                                // The name is written even when empty. isGlobalPhoneNumber is
                                // false for an empty string, so a contact without a usable number
                                // leaves the phone field as it was.
                                mTrackerNameEditText.setText(name);
                                if (PhoneNumberUtils.isGlobalPhoneNumber(phone))
                                    mTrackerTelNumberEText.setText(phone);

                            } else {
                                result.getResultCode();
                            }
                        }
                    });

    /**
     * Handles the contact chosen for SOS recipient slot 1 with the same query, E.164 check and
     * prefix rewriting as contactPickerLauncher, writing to index 1 of the recipient arrays.
     */
    @SuppressLint("Range")
    ActivityResultLauncher<Intent> contactPicker1Launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {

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

                            // contactPhoneNumber is overwritten with the E.164 result here, so a
                            // number that could not be formatted ends as an empty string and the
                            // phone field is left unchanged; numbers with other prefixes are
                            // copied through as formatted.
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

                // Index 1 is the second SOS priority slot; slot 0 is filled by loadPhoneNumber
                // from the SIM.
                mRecipientNameEditText[1].setText(contactName);

                if (PhoneNumberUtils.isGlobalPhoneNumber(contactPhoneNumber))
                    mRecipientTelNumberEText[1].setText(contactPhoneNumber);

                return;
            }
        }
    });

    /**
     * Slot 2 version of contactPicker1Launcher; it differs only in using index 2 of the recipient
     * arrays, so a change to one copy belongs in the other as well.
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

                mRecipientNameEditText[2].setText(contactName);

                if (PhoneNumberUtils.isGlobalPhoneNumber(contactPhoneNumber))
                    mRecipientTelNumberEText[2].setText(contactPhoneNumber);

                return;
            }
        }
    });

    /**
     * Shows or hides the advanced sections for a tab index: 0 is the simple view and 1 the
     * detailed one. The SMS recipients area is hidden in both, and any other value leaves the
     * views as they are.
     */
    private void updateVisibility(final int tracker_state) {

        switch (tracker_state) {
            case 0:
                mMinMovementLabel.setVisibility(View.GONE);
                mSosIntervalLabel.setVisibility(View.GONE);
                mSmsNotifyArea.setVisibility(View.GONE);
                mBackgroundArea.setVisibility(View.GONE);
                mDateArea.setVisibility(View.GONE);
                mSosIntervalArea.setVisibility(View.GONE);
                break;
            case 1:
                mMinMovementLabel.setVisibility(View.VISIBLE);
                mSosIntervalLabel.setVisibility(View.VISIBLE);
                mSmsNotifyArea.setVisibility(View.GONE);
                // In the detailed view the geofence area still stays hidden while creating a
                // tracker or while pairing is pending.
                if(mMode == 1 || mTracker.billingData.getPairingState() == 1)
                    mBackgroundArea.setVisibility(View.GONE);
                else mBackgroundArea.setVisibility(View.VISIBLE);
                mDateArea.setVisibility(View.VISIBLE);
                mSosIntervalArea.setVisibility(View.VISIBLE);
                break;
        }


    }

    /**
     * Validates a time picked for one end of the permitted range and, if it passes, stores it in
     * mTracker.allowedDayTime as milliseconds after AppUtils.startOfToday() and refreshes the
     * labels. viewId chooses the side: the from-time view for the start, the to-time view for the
     * end.
     */
    private void updatePermittedTime(int hourOfDay, int minute, int viewId) {
        if (getActivity() == null || getContext() == null) return;
        boolean is_valid = false;
        boolean is_invalid = false;

        // An end of 00:00 is read as 24:00 so a range can reach the end of the day. Calendar is
        // lenient, so hour 24 rolls over to the next day's midnight and the offset becomes
        // 86,400,000 ms; the all-day checkbox passes 24 directly and so skips this toast.
        if(viewId == R.id.TV_TO_PERMITTED_TIME_VALUE){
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

        // Built on the current date so the offset below is measured from the same day start that
        // the labels use.
        Calendar customCalendar = Calendar.getInstance();
        customCalendar.setTimeInMillis(System.currentTimeMillis());
        customCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        customCalendar.set(Calendar.MINUTE, minute);
        customCalendar.set(Calendar.SECOND, 0);
        customCalendar.set(Calendar.MILLISECOND, 0);
        long customTimeStamp = customCalendar.getTimeInMillis();

        // Example: 08:30 gives 8 × 3,600,000 + 30 × 60,000 = 30,600,000 ms after the start of
        // today.
        long customTimeStampOffset = customTimeStamp - AppUtils.startOfToday();
        String formattedTimeText = AppUtils.formatDateShort(getActivity(), customTimeStamp);
        // Start side: the start must lie before the current end with at least 10 minutes between
        // them. When the start falls in the first 10 minutes of the day and the end in the last
        // 10, the excluded gap, 24 h minus end plus start, must also be at least 10 minutes; start
        // 0 with end 24 h is the all-day case and is exempt.
        if(viewId == R.id.TV_FROM_PERMITTED_TIME_VALUE){

            if (customTimeStampOffset < mTracker.allowedDayTime.getEndTimeStampOffset()) {
                if(TimeUnit.MINUTES.toMillis(10)
                        > mTracker.allowedDayTime.getEndTimeStampOffset() - customTimeStampOffset) {
                    //there have to be at least 10 minutes between 1st time and 2nd time
                    CustomToast.showLong(getActivity(),
                            getContext().getString(R.string.Too_short_time_range_to_applyD_The_time_range_requires_more_than_10_minutesD));

                    is_invalid = true;
                }
                else if((customTimeStampOffset >= 0
                        && customTimeStampOffset < TimeUnit.MINUTES.toMillis(10))
                        && ((mTracker.allowedDayTime.getEndTimeStampOffset() > TimeUnit.HOURS.toMillis(24) - TimeUnit.MINUTES.toMillis(10))
                        && mTracker.allowedDayTime.getEndTimeStampOffset() <= TimeUnit.HOURS.toMillis(24)
                        && !(customTimeStampOffset == 0 && mTracker.allowedDayTime.getEndTimeStampOffset() == TimeUnit.HOURS.toMillis(24)))){

                    // Example: end 23:55 is 86,100,000 ms and start 00:03 is 180,000 ms;
                    // 86,400,000 − 86,100,000 + 180,000 = 480,000, below the 600,000 ms minimum,
                    // so the start is rejected.
                    if(TimeUnit.HOURS.toMillis(24) - mTracker.allowedDayTime.getEndTimeStampOffset() + customTimeStampOffset < TimeUnit.MINUTES.toMillis(10)) {
                        //there have to be at least 10 minutes between 1st time and 2nd time
                        CustomToast.showLong(getActivity(),
                                getContext().getString(R.string.Too_short_time_range_to_applyD_Unpermitted_time_span_requires_more_than_10_minutesD));

                        is_invalid = true;
                    }
                }
            }
            else {
                // A start at or after the end is refused unless both are 0.
                if (customTimeStampOffset != 0 || mTracker.allowedDayTime.getEndTimeStampOffset() != 0) {
                    CustomToast.showLong(getActivity(), getContext().getString(R.string.Invalid_inputD));
                    is_invalid = true;
                }
            }
            // Any failed check keeps the old start; the label and the stored offset change only
            // when none failed.
            if(!is_invalid){
                is_valid = true;
            }

            if (is_valid) {
                mFromTimeTextView.setText(formattedTimeText);
                mTracker.allowedDayTime.setStartTimeStampOffset(customTimeStampOffset);
                try {
                    // A separately formatted copy feeds the combined range label; a ParseException
                    // leaves the previous text in place.
                    mFromTimeText = AppUtils.formatTimestamp(customTimeStamp, 5);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        else if(viewId == R.id.TV_TO_PERMITTED_TIME_VALUE){
            // End side mirrors the start rules: at least 10 minutes after the start, and when the
            // range nearly covers the day the excluded gap must be 10 minutes or more. Example:
            // start 00:05 (300,000 ms) with end 23:58 (86,280,000 ms) gives 86,400,000 −
            // 86,280,000 + 300,000 = 420,000 ms, so the end is rejected.
            if (customTimeStampOffset > mTracker.allowedDayTime.getStartTimeStampOffset()) {
                if(TimeUnit.MINUTES.toMillis(10)
                        > customTimeStampOffset - mTracker.allowedDayTime.getStartTimeStampOffset()) {
                    //there have to be at least 10 minutes between 1st time and 2nd time
                    CustomToast.showLong(getActivity(),
                            getContext().getString(R.string.Too_short_time_range_to_applyD_The_time_range_requires_more_than_10_minutesD));

                    is_invalid = true;
                }
                else if ((customTimeStampOffset > TimeUnit.HOURS.toMillis(24) - TimeUnit.MINUTES.toMillis(10))
                        && customTimeStampOffset <= TimeUnit.HOURS.toMillis(24)
                        && (mTracker.allowedDayTime.getStartTimeStampOffset() >= 0
                            && mTracker.allowedDayTime.getStartTimeStampOffset() < TimeUnit.MINUTES.toMillis(10))
                        && !(customTimeStampOffset == TimeUnit.HOURS.toMillis(24) && mTracker.allowedDayTime.getStartTimeStampOffset() == 0)) {

                    if (TimeUnit.HOURS.toMillis(24) - customTimeStampOffset + mTracker.allowedDayTime.getStartTimeStampOffset() < TimeUnit.MINUTES.toMillis(10)) {
                        //there have to be at least 10 minutes between 1st time and 2nd time
                        CustomToast.showLong(getActivity(),
                                getContext().getString(R.string.Too_short_time_range_to_applyD_Unpermitted_time_span_requires_more_than_10_minutesD));

                        is_invalid = true;
                    }
                }
            }
            else {
                // An end at or before the start is refused unless both are 0.
                if (customTimeStampOffset != 0 || mTracker.allowedDayTime.getStartTimeStampOffset() != 0) {
                    CustomToast.showLong(getActivity(), getContext().getString(R.string.Invalid_inputD));
                    is_invalid = true;
                }
            }
            if(!is_invalid){
                is_valid = true;
            }

            if (is_valid) {
                // Midnight as an end is shown as 24:00 in the 24-hour format; a 12-hour label is
                // left as formatted.
                if(DateFormat.is24HourFormat(getActivity()) && (formattedTimeText.equals("00:00") || formattedTimeText.equals("0:00")))
                    formattedTimeText = "24:00";
                mToTimeTextView.setText(formattedTimeText);
                mTracker.allowedDayTime.setEndTimeStampOffset(customTimeStampOffset);
                try {
                    mToTimeText = AppUtils.formatTimestamp(customTimeStamp, 5);
                    if(mToTimeText != null && (mToTimeText.equals("00:00") || mToTimeText.equals("0:00")))
                        mToTimeText = "24:00";

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // Rebuilt after either side changes, reusing the stored text of the side that was not
        // edited.
        if(!TextUtils.isEmpty(mFromTimeText) &&!TextUtils.isEmpty(mToTimeText))
            mTimeRangeTextView.setText(mFromTimeText + " ~ " + mToTimeText);
    }


    /**
     * Normalises the number in editText to E.164, writes it back into the field and returns true
     * on success. The caller therefore reads the rewritten text afterwards, which is why
     * submitTracker keeps the typed text for restoring. Failure toasts appear only with showToast,
     * while the Argentina and Mexico notices appear either way.
     */
    private boolean validatePhoneNumber(EditText editText, boolean showToast){

        if(getActivity() == null || getContext() == null) return false;

        String trackerTelNumber = editText.getText().toString().trim();
        String trackerTelNumberE164 = "";

        // Empty input counts as invalid and shows no toast; callers skip empty optional fields
        // before calling.
        if (trackerTelNumber.length() == 0)
            return false;

        // Separators are stripped first, so "+1 555-123-4567" reaches the formatter as
        // "+15551234567".
        String contactPhoneNumber = PhoneNumberUtils.stripSeparators(trackerTelNumber);
        String trackerCountryCode = "";

        TelephonyManager telephonyManager = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            trackerCountryCode = telephonyManager.getSimCountryIso();
        }

        // Without a SIM country code even a number already in international form fails here.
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

            // An empty result means the number could not be formatted for the SIM's country.
            if (TextUtils.isEmpty(trackerTelNumberE164)) {
                if(showToast)
                    CustomToast.showLong(getActivity().getApplicationContext(),
                            getContext().getString(R.string.Invalid_phone_numberD));

                return false;
            }
            else {

                // Formatting can still return something outside E.164; clearing both strings then
                // sends the method to the failure branch at the end.
                Pattern E164Pattern = Pattern.compile("^\\+?[1-9]\\d{1,14}$");
                if (E164Pattern != null && E164Pattern.matcher(trackerTelNumberE164).matches()) {
                    contactPhoneNumber = trackerTelNumberE164;
                }
                else {
                    trackerTelNumberE164 = "";
                    contactPhoneNumber = "";
                }

                if(!TextUtils.isEmpty(trackerTelNumberE164)){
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

        // Only a non-empty, globally valid number is written back; on failure the field keeps the
        // user's text.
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
     * Counts the local tracker rows the content provider returns for this selection, binding the
     * tracker name, tel number and controller username in that order. Only _id is projected
     * because just the row count is used; the caller must make sure the fragment is attached.
     */
    private int countMatchingTrackers(TrackerItem trackerItem) {
        String[] projection = {"_id"};
        MyApplication controller = ((MyApplication) getActivity().getApplicationContext());

        String selection = "name=? OR tel_num=? AND controller_username=?";
        String[] selectionArgs = {String.valueOf(trackerItem.trackerName),
                String.valueOf(trackerItem.trackerTelNumber),
                String.valueOf(controller.getUsername())};
        Cursor cursor = getContext().getContentResolver().query(TrackerContentUri.contentUri, projection, selection, selectionArgs, null, null);

        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Entry point for Save and Pairing Request. A fixed chain of gates each returns with a toast
     * or dialog: pending request, withdrawn pairing, expired service, network, Play Services and
     * billing, ICCID, required fields, phone formats, no change, local duplicates and server
     * readiness. Only then is the server asked for duplicates, and an acceptable count continues
     * in checkBillingStatus.
     */
    private void submitTracker() {
        if (getContext() == null || getActivity() == null) {
            return;
        }
        if (pendingChange) {
            return;
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        int pairingState = mTracker.billingData.getPairingState();
        // Pairing state 2 cannot be saved; the screen is closed without applying anything.
        if (pairingState == 2) {
            CustomToast.showLong(
                    getContext(),
                    getString(R.string.Not_Allowed) + ".\n" +
                            getString(R.string.You_can_no_longer_set_it_up_because_the_tracker_user_has_withdrawn_the_accountD));
                fragmentManager.popBackStack();
            return;
        }

        if (mMode == 2) {
            // Only edited trackers are checked for expiry; if the check itself throws, the
            // exception is logged and the submission goes on.
            try {
                // check the expired state
                boolean isExpired = mTracker.isServicePeriodExpired();
                if (isExpired) {
                    CustomToast.showLong(
                            getContext(),
                            getString( R.string.Not_Allowed ) + ".\n"
                          + getString( R.string.SENTENCE_The_service_period_for_the_tracker_has_expired ));
                    fragmentManager.popBackStack();
                    return;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // network availability check
        if (!AppUtils.isNetworkAvailable(getContext())) {
            CustomToast.showLong(
                    getContext(),
                    getString(R.string.Network_connection_problemD_Try_again_laterD) );
            return;
        }

        // a new tracker with billing status 1 needs Google Play Services and a billing connection
        if ((mMode == 1) && (mTracker.billingData.getStatus() == 1)) {
            TrackerListFragment trackerListFragment = (TrackerListFragment) fragmentManager.findFragmentByTag("RCKRLSTFRGTNMGA");
            if (trackerListFragment != null) {
                boolean servicesAvailable = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext())
                        == 0;
                if (!servicesAvailable) {
                     AppUtils.showOkDialog(
                                getContext(),
                                getString(R.string.Alert),
                                getString(R.string.Google_Play_Services_must_be_installedD));
                    return;
                }
                boolean connected = trackerListFragment.billingHelper.billingClient.isReady();

                if (!connected) {
                    trackerListFragment.billingHelper.reconnect();
                    return;
                }
            }
        }

        // check current iccid
        final MyApplication application = (MyApplication) getContext().getApplicationContext();
        String iccid = application.getIccid();
        if (  !TextUtils.isEmpty(iccid)
           && !TextUtils.isEmpty(application.currentIccid)
           && !iccid.equals(application.currentIccid) ) {
            if (iccid.length() >= 18) {  // android OS upgrade!!
                AppUtils.showOkDialog(getContext(),
                        getString(R.string.Important_Notice),
                        getString(R.string.Not_Allowed) + ".\n"
                                + getString(R.string.Android_OS_has_been_newly_updatedD) + "\n"
                                + getString(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu));
            }
            else {
                AppUtils.showOkDialog(getContext(),
                        getString(R.string.Important_Notice),
                        getString( R.string.Not_Allowed ) + ".\n"
                          + getString(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD) + "\n"
                          + getString(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD) );
            }
            return;
        }

        // check name and phone
        String trackerName = mTrackerNameEditText.getText().toString().trim();
        String trackerPhone = mTrackerTelNumberEText.getText().toString().trim();
        if (trackerName.length() == 0 || trackerPhone.length() == 0) {
            AppUtils.showOkDialog(
                    getContext(),
                    getString(R.string.Alert),
                    getString(R.string.Please_fill_in_at_least_the_name_and_phone_number_of_the_counterpart_tracker_userD));
            return;
        }
        String invalidPhoneMsg;
        // With a country code such as 44 the message gains a second line ending in ", +44
        // 123456789" after the Example label.
        String countryCode = AppUtils.getCountryCode(getContext());
        if (!TextUtils.isEmpty(countryCode))
            invalidPhoneMsg = getString(R.string.Please_check_if_phone_numbers_are_filled_in_international_formD) + "\n" + getString(R.string.Example) + ", +" + countryCode + " 123456789";
        else
            invalidPhoneMsg = getString(R.string.Please_check_if_phone_numbers_are_filled_in_international_formD);

        String typedPhoneNumber = mTrackerTelNumberEText.getText().toString();
        // validatePhoneNumber is given the field itself, so the text read at the next check is
        // whatever the field holds after validation. typedPhoneNumber keeps the text as it was typed so it
        // can be restored.
        if (!validatePhoneNumber(mTrackerTelNumberEText, false)) {
            AppUtils.showOkDialog(
                    getContext(),
                    getString(R.string.Alert),
                    invalidPhoneMsg);
            return;
        }
        // Compared after validation rewrote the field, so a locally typed form of the user's own
        // number is caught once it is in E.164; on a match the field goes back to the typed text.
        if (mTrackerTelNumberEText.getText().toString().equals(application.getPhoneNumber())) {
            CustomToast.showLong(
                    getContext().getApplicationContext(),
                    getActivity().getString(R.string.My_phone_number_can_not_be_used_as_the_Tracker_User_Phone_NumberD));
            mTrackerTelNumberEText.setText(typedPhoneNumber);
            return;
        }
        // Recipients are optional: only non-empty fields are validated, and each valid one is
        // rewritten to E.164 in place. The loop expects exactly three recipient fields.
        for (int iii = 0; iii < 3; ++iii) {
            if (mRecipientTelNumberEText[iii].getText().toString().trim().length() > 0) {
                if (!validatePhoneNumber(mRecipientTelNumberEText[iii], false)) {
                    AppUtils.showOkDialog(
                            getContext(),
                            getString(R.string.Alert),
                            invalidPhoneMsg);
                    return;
                }
            }
        }

        // Copies every form field into mTracker before the comparison below. Invalid coordinates
        // only raise a toast and keep the old values, and the submission continues with them.
        applyInputsToTracker();

        // my own phone number becomes the ctrlTelNumber
        if (!TextUtils.isEmpty(application.getPhoneNumber()))
            mTracker.ctrlTelNumber = application.getPhoneNumber();

        // no change check
        if (originalTracker.equals(mTracker) && mTracker.billingData.getPairingState() != 1) {
            if (!contactsRequested) {
                CustomToast.showLong(getContext(), getString(R.string.Nothing_has_changedD));
                return;
            }
        }
        // Shown before the duplicate checks; the failure branches below hide it again.
        progressBar.setVisibility(View.VISIBLE);

        // number of trackers with a same name or a same tel number
        int trackerCount = countMatchingTrackers(mTracker);
        // depending on the number, which mode and other conditions, determine whether we can submit the update request
        boolean possible = false;
        boolean useServer = false;
        int changeReason = 0;  // 1 : creation, 2 : no name and phone change, 3 : onlyName, 4 : onlyPhone, 5 : bothNameAndPhone
        // Allowed local counts per reason: creating needs 0 matches; keeping both name and phone,
        // or changing only one, needs exactly 1, the tracker's own row; changing both needs 0.
        // Example: renaming an edited tracker while keeping its phone gives reason 3, and its own
        // stored row must be the only hit.
        if (mMode == 1) {
            changeReason = 1;
            useServer = true;
            if (trackerCount == 0)
                possible = true;
        }
        else if (mMode == 2) {
            // Entered when at least one of name and phone is unchanged; the inner tests then find
            // which one, if any, changed.
            if (mTracker.trackerName.equals(originalTracker.trackerName) || mTracker.trackerTelNumber.equals(originalTracker.trackerTelNumber)) {
                if (!mTracker.trackerName.equals(originalTracker.trackerName)) {
                    changeReason = 3;
                    useServer = true;
                    if (trackerCount == 1)
                        possible = true;
                }
                else if (!mTracker.trackerTelNumber.equals(originalTracker.trackerTelNumber)) {
                    changeReason = 4;
                    useServer = true;
                    if (trackerCount == 1)
                        possible = true;
                }
                else {  // no name and tel number change
                    // Nothing identifying changed, so useServer stays false and the server is not
                    // asked.
                    changeReason = 2;
                    if (trackerCount == 1)
                        possible = true;
                }
            }
            else {  // Both name and phone
                changeReason = 5;
                useServer = true;
                if (trackerCount == 0)
                    possible = true;
            }
        }

        // A local conflict stops the save before any request is sent.
        if (!possible) {
            progressBar.setVisibility(View.GONE);
            AppUtils.showOkDialog(
                    getContext(),
                    getContext().getString(R.string.Alert),
                    getContext().getString(R.string.Both_tracker_name_and_tracker_tel_number_should_be_uniqueD) + " " +
                            getContext().getString(R.string.Please_check_againD));
            return;
        }

        // Reason 2 skips the server check and goes straight to billing.
        if (!useServer) {
            checkBillingStatus();
            return;
        }

        // While the application reports an install retry the server check is not attempted, and
        // the user is told to try again in a few minutes.
        if (((MyApplication) getContext().getApplicationContext()).isInstallRetryActive()) {
            AppUtils.showOkDialog(
                    getContext(),
                    getString( R.string.Alert ),
                    getString( R.string.The_server_is_currently_being_preparedD) + "\n" +
                    getString( R.string.In_a_few_minutesC_try_the_Pairing_Request_again_when_the_server_is_readyD));
            progressBar.setVisibility(View.GONE);
            return;
        }

        // final check on the server for a same name or a same tel number
        final int _changeReason = changeReason;

        // Request body:
        // {"data":{"table":"trackers","condition":{"operation":"or","trackerName":…,"trackerTelNumber":…}}},
        // asking the server to count rows that match either value.
        JSONObject condObj = new JSONObject();
        JSONObject queryObj = new JSONObject();
        JSONObject postObj = new JSONObject();

        try {
            condObj.put("operation", "or");
            condObj.put("trackerName", mTracker.trackerName);
            condObj.put("trackerTelNumber", mTracker.trackerTelNumber);

            queryObj.put("table", "trackers");
            queryObj.put("condition", condObj);

            postObj.put("data", queryObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Posted to the countByCondition function under PARSE_SERVER_URL.
        String postLoginUrl = COMMON_STATIC_VALUES.PARSE_SERVER_URL + "/functions/countByCondition";

        // Set before the request is queued so a second tap during the round trip is ignored.
        pendingChange = true;
        RequestQueues.getInstance(getContext().getApplicationContext()).getRequestQueue();
        // Method 1 is Request.Method.POST in Volley; postObj is the body and the reply is parsed
        // as a JSON object.
        Request<JSONObject> changeTrackerReq = new JsonObjectRequest(1,
                postLoginUrl, postObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() == null)
                            return;
                        // The count is expected under "result"; without it the request is treated
                        // as finished and nothing else happens.
                        if (!response.has("result")) {
                            pendingChange = false;
                            return;
                        }
                        int matchCount = 0;
                        try {
                            JSONObject resultObj = response.getJSONObject("result");
                            // The result object is mapped to ParseDotComRspCount with Gson and its
                            // count read; on a JSONException matchCount keeps its initial 0.
                            ParseDotComRspCount serverTrackerCount = (new Gson()).fromJson(resultObj.toString(), ParseDotComRspCount.class);
                            matchCount = serverTrackerCount.count;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pendingChange = false;
                        }
                        boolean possible = false;
                        // Server counts allowed per reason: 0 for creation and for changing both
                        // fields, 0 or 1 for the other reasons, where 1 is the tracker's own
                        // record.
                        switch (_changeReason) {
                            case 1:  // create a tracker
                                if (matchCount == 0)
                                    possible = true;
                                break;
                            case 2:  // name and phone not changed
                                if (matchCount == 1 || matchCount == 0)
                                    possible = true;
                                break;
                            case 3:  // name changed(phone not changed)
                            case 4:  // phone changed(name not changed)
                                if (matchCount == 1 || matchCount == 0)
                                    possible = true;
                                break;
                            case 5:  // name and phone changed
                                if (matchCount == 0)
                                    possible = true;
                                break;
                        }
                        // An acceptable count continues the save in checkBillingStatus, which
                        // finishes or opens the purchase dialog.
                        if (possible)
                            checkBillingStatus();
                        else {
                            progressBar.setVisibility(View.GONE);

                            if (getContext() != null) {
                                AppUtils.showOkDialog(
                                        getContext(),
                                        getContext().getString(R.string.Alert),
                                        getContext().getString(R.string.Same_tracker_name_or_tracker_tel_number_exists_in_serverD) + " " +
                                                getContext().getString(R.string.Please_use_different_name_or_tel_number_for_the_trackerD));
                            }
                        }
                        // Cleared on every path that reaches this point, so the next tap can
                        // submit again.
                        pendingChange = false;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures and timeouts end here once the retries below are used
                        // up; the request is not sent again automatically.
                        NetworkResponse response = error.networkResponse;
                        if (getContext() != null) {
                            AppUtils.showOkDialog(
                                    getContext(),
                                    getContext().getString(R.string.Network_Connection_Problem),
                                    getContext().getString(R.string.Network_connection_problem_occurred_while_in_progressD) + " " +
                                            getContext().getString(R.string.Try_again_laterD));
                        }
                        progressBar.setVisibility(View.GONE);
                        pendingChange = false;
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                // Built for each attempt: the shared header set from ParseDotComApi, plus the
                // signed-in user's session token and a JSON content type.
                Map<String, String> headers = ParseDotComApi.buildHeaders(getContext());
                String authToken = ((MyApplication) getContext().getApplicationContext()).getAuthToken();
                headers.put("X-Parse-Session-Token", authToken);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // 8,000 ms initial timeout and up to 2 retries. Volley adds timeout × multiplier on each
        // retry, so with 1.0 the three attempts wait 8 s, 16 s and 32 s before onErrorResponse
        // runs.
        changeTrackerReq.setRetryPolicy(new DefaultRetryPolicy(8000,
                2, 1.0f));

        RequestQueues.getInstance(getContext()).addToRequestQueue(changeTrackerReq);
    }

    /**
     * Opens the system image picker through photoPickerLauncher: ACTION_PICK on MediaStore images
     * from Android 10 (API 29) on, and ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE before that,
     * where the result grant can be persisted. Without a matching app a toast is shown.
     */
    private void pickImage(int which) {
        if (getContext() == null)
            return;
        Intent photoPickerIntent;
        if (Build.VERSION.SDK_INT >= 29) {
            photoPickerIntent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        else {
            photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        // Restricts either picker to images.
        photoPickerIntent.setType("image/*");
        try {
            photoPickerLauncher.launch(photoPickerIntent);
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
            CustomToast.showLong(
                    getContext().getApplicationContext(),
                    getString(R.string.There_are_no_other_apps_that_support_the_featureD));
        }
    }

    /**
     * Opens the contacts picker with the launcher that matches which: 2 fills the tracker fields,
     * 3 recipient slot 1 and 4 recipient slot 2. Any other value launches nothing.
     */
    private void pickContact(int which) {
        if (getContext() == null)
            return;

        Intent phonePickerIntent =
                new Intent(Intent.ACTION_PICK);
        // Picking from Contacts.CONTENT_URI returns a contact uri, not a phone row, so each
        // launcher queries the phone table by contact id.
        phonePickerIntent.setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.CONTENT_TYPE);
        // start Intent
        switch (which) {
            case 2:
                try {
                    contactPickerLauncher.launch(phonePickerIntent);
                }
                catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    CustomToast.showLong(
                            getContext().getApplicationContext(),
                            getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                }
                break;
            case 3:
                try {
                    contactPicker1Launcher.launch(phonePickerIntent);
                }
                catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    CustomToast.showLong(
                            getContext().getApplicationContext(),
                            getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                }
                break;
            case 4:
                try {
                    contactPicker2Launcher.launch(phonePickerIntent);
                }
                catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    CustomToast.showLong(
                            getContext().getApplicationContext(),
                            getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                }
                break;
        }
    }

    /**
     * Factory for this screen; onCreate reads the arguments back under the same keys. argument
     * becomes mMode and must come with position -1 when it is 1, and the tracker travels as a
     * parcel, so the screen edits its own copy.
     */
    public static TrackerChangeFragment newInstance(int argument, int position, TrackerItem tracker) {
        TrackerChangeFragment fragment = new TrackerChangeFragment();
        Bundle args = new Bundle();
        args.putInt("chgwrkmdmwca", argument);
        args.putInt("PSTNOINGR", position);
        args.putParcelable("TRCRITMETMRG", tracker);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies names, phones and zone fields from the form into mTracker. Empty coordinate fields
     * and fields that fail the patterns leave the stored value as it was, and one toast reports
     * any failure after all fields are read. Expects at least three SOS entries, three care zones
     * and three no-go zones.
     */
    private void applyInputsToTracker() {
        mTracker.trackerName = mTrackerNameEditText.getText().toString().trim();
        mTracker.trackerTelNumber = mTrackerTelNumberEText.getText().toString().trim();

        for (int index = 0; index < 3; ++index) {
            mTracker.sosScheme.sosPriorityEntities.get(index).recpntName = mRecipientNameEditText[index].getText().toString().trim();
            mTracker.sosScheme.sosPriorityEntities.get(index).recpntTelNumber = mRecipientTelNumberEText[index].getText().toString().trim();
        }

        // Zone names are copied even when empty, so clearing a name field clears the stored name.
        mTracker.homeZone.zoneName = mHomeZoneNameEditText.getText().toString().trim();

        String lat = mHomeZoneLatitudeText.getText().toString().trim();
        boolean isValidInputs = true;  // becomes false once any coordinate is invalid
        if (lat.length() != 0) {
            // Latitude pattern: optional sign, then 90 with only zero decimals, or 0 to 89 with up
            // to six decimals. Example: "-33.868820" passes, while "90.5" and "45.1234567" fail.
            if (!lat.matches("^(\\+|-)?(?:90(?:(?:\\.0{1,6})?)|(?:[0-9]|[1-8][0-9])(?:(?:\\.[0-9]{1,6})?))$"))
                isValidInputs = false;
            else
                mTracker.homeZone.lati = Double.parseDouble(lat);
        }
        String lng = mHomeZoneLongitudeText.getText().toString().trim();
        if (lng.length() != 0) {
            // Longitude pattern: optional sign, then 180 with only zero decimals, or 0 to 179 with
            // up to six decimals. Example: "151.209296" passes and "180.01" fails.
            if (!lng.matches("^(\\+|-)?(?:180(?:(?:\\.0{1,6})?)|(?:[0-9]|[1-9][0-9]|1[0-7][0-9])(?:(?:\\.[0-9]{1,6})?))$"))
                isValidInputs = false;
            else
                mTracker.homeZone.longi = Double.parseDouble(lng);
        }
        // Three care zones and three no-go zones, matching the three-element view arrays built in
        // onViewCreated.
        final int extraLocCount = 3;
        for (int index = 0; index < extraLocCount; ++index) {
            mTracker.careZones.get(index).zoneName = mCareZoneNameEditText[index].getText().toString().trim();
            lat = mCareZoneLatitudeText[index].getText().toString().trim();
            if (lat.length() != 0) {
                if (!lat.matches("^(\\+|-)?(?:90(?:(?:\\.0{1,6})?)|(?:[0-9]|[1-8][0-9])(?:(?:\\.[0-9]{1,6})?))$"))
                    isValidInputs = false;
                else
                    mTracker.careZones.get(index).lati = Double.parseDouble(lat);
            }
            lng = mCareZoneLongitudeText[index].getText().toString().trim();
            if (lng.length() != 0) {
                if (!lng.matches("^(\\+|-)?(?:180(?:(?:\\.0{1,6})?)|(?:[0-9]|[1-9][0-9]|1[0-7][0-9])(?:(?:\\.[0-9]{1,6})?))$"))
                    isValidInputs = false;
                else
                    mTracker.careZones.get(index).longi = Double.parseDouble(lng);
            }
        }
        for (int index = 0; index < extraLocCount; ++index) {
            mTracker.noGoZones.get(index).zoneName = mNoGoZoneNameEditText[index].getText().toString().trim();
            lat = mNoGoZoneLatitudeText[index].getText().toString().trim();
            if (lat.length() != 0) {
                if (!lat.matches("^(\\+|-)?(?:90(?:(?:\\.0{1,6})?)|(?:[0-9]|[1-8][0-9])(?:(?:\\.[0-9]{1,6})?))$"))
                    isValidInputs = false;
                else
                    mTracker.noGoZones.get(index).lati = Double.parseDouble(lat);
            }
            lng = mNoGoZoneLongitudeText[index].getText().toString().trim();
            if (lng.length() != 0) {
                if (!lng.matches("^(\\+|-)?(?:180(?:(?:\\.0{1,6})?)|(?:[0-9]|[1-9][0-9]|1[0-7][0-9])(?:(?:\\.[0-9]{1,6})?))$"))
                    isValidInputs = false;
                else
                    mTracker.noGoZones.get(index).longi = Double.parseDouble(lng);
            }
        }

        // One toast covers all invalid coordinates, shown after every field has been read.
        if (!isValidInputs)
            CustomToast.showLong(
                    getContext().getApplicationContext(),
                    getActivity().getString(R.string.Invalid_inputD));
    }

    /**
     * Reads the SIM's own number and puts it into recipient slot 0 with a My_Phone_Number label.
     * The finally block runs even after a SecurityException, so the user gets either the filled
     * field or an alert.
     */
    @SuppressLint("HardwareIds")
    private void loadPhoneNumber() {
        String phoneNumber = "";

        // Default alert text for when no number can be read; replaced below when the SIM is ready
        // but holds no valid number.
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

            // The line number is formatted only when the SIM also reports a country; otherwise
            // phoneNumber stays empty and the alert is shown.
            if (!TextUtils.isEmpty(lineNumber) && !TextUtils.isEmpty(countryIso)) {
                phoneNumber = AppUtils.formatPhoneE164(J0(), lineNumber, countryIso);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } finally {
            // normalize Argentine and Mexican mobile prefixes
            if (!TextUtils.isEmpty(phoneNumber)) {
                // Same prefix rewriting as the contact pickers, without the toasts.
                if (phoneNumber.startsWith("+549")) {
                    phoneNumber = AppUtils.normalizeArgentinaNumber(phoneNumber.replace("+549", "+54"));
                } else if (phoneNumber.startsWith("+54")) {
                    phoneNumber = AppUtils.normalizeArgentinaNumber(phoneNumber);
                } else if (phoneNumber.startsWith("+521")) {
                    phoneNumber = phoneNumber.replace("+521", "+52");
                }
            }
            // isGlobalPhoneNumber is false for the empty string, so any failure above ends in the
            // alert branch.
            if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
                mRecipientNameEditText[0].setText(getActivity().getString(R.string.My_Phone_Number));
                mRecipientTelNumberEText[0].setText(phoneNumber);
                CustomToast.showLong(J0(), C0().getString(R.string.My_Phone_Number));
            } else {
                if (AppUtils.isSimReady(J0())) {
                    adviseMesg = R.string.Your_SIM_card_does_not_contain_valid_own_phone_numberD;
                }
                AppUtils.showOkDialog(getContext(),
                        getString(R.string.Alert),
                        k1(adviseMesg));
            }
        }
    }

    /**
     * Second half of a save once all checks have passed. Billing status 0 finishes at once; status
     * 1 opens the purchase dialog when creating and finishes when editing; any other status does
     * nothing. Without a network connection it returns early.
     */
    private void checkBillingStatus() {
	    if(J0() == null || C0() == null)
		    return;

        if (!AppUtils.isNetworkAvailable(getContext())) {
            CustomToast.showLong(getContext(),
		            getString(R.string.Network_connection_problemD_Try_again_laterD));
            return;
        }

        switch (mTracker.billingData.getStatus()) {
            case 0:
                finishWithResult();
                break;

            case 1:
                if (mMode == 1) {
                    progressBar.setVisibility(View.GONE);
                    try {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Fragment fragment = fragmentManager.findFragmentByTag("PRCHSPRDTDLGTGSE");
                        if (fragment == null) {
                            TrackerListFragment trackerListFrag = (TrackerListFragment) fragmentManager.findFragmentByTag("RCKRLSTFRGTNMGA");
                            if (trackerListFrag != null) {
                                // The purchase dialog gets the current expiry decrypted with
                                // ctrlUsername as key and parsed as a long, plus the product list
                                // of the list fragment's billing helper. A decryption or parse
                                // failure is caught and logged and no dialog opens; the tag lookup
                                // above keeps a second dialog from stacking.
                                mPurchaseDialog = PurchaseProductsDialogFragment.newInstance(0,
                                        Long.parseLong(CipherUtils.decrypt(mTracker.ctrlUsername, mTracker.billingData.getExpiryTimeStampStr())),
                                        trackerListFrag.billingHelper.getSkuProductItems());
                                mPurchaseDialog.show(fragmentManager, "PRCHSPRDTDLGTGSE");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (mMode == 2) {
                    finishWithResult();
                }
                break;
        }
    }

    /**
     * Colours the time fields as editable or read-only and records the choice in privacyAllowed,
     * which onClick checks before any day or time edit.
     */
    private void setTabSelected(boolean selected) {
        if (selected) {
            mFromTimeTextView.setTextColor(ThemeColors.enabledTextColor);
            mToTimeTextView.setTextColor(ThemeColors.enabledTextColor);
            mTimeRangeView.setAlpha(1.0f);
        } else {
            mFromTimeTextView.setTextColor(ThemeColors.disabledTextColor);
            mFromTimeTextView.setBackgroundColor(ThemeColors.disabledBackgroundColor);
            mToTimeTextView.setTextColor(ThemeColors.disabledTextColor);
            mToTimeTextView.setBackgroundColor(ThemeColors.disabledBackgroundColor);
            mTimeRangeView.setAlpha(0.8f);
        }
        privacyAllowed = selected;
    }

    /**
     * Shows an AlertDialogFragment whose buttons report back with oneBasedPosition as the dialog
     * id. commitAllowingStateLoss lets it appear from permission callbacks that may arrive after
     * the state is saved; all these dialogs share one tag.
     */
    private void showAlertDialog(AlertDialogFragment.DialogActionListener listener, int oneBasedPosition,
                                 @StringRes int msg, @StringRes int messageResId, @StringRes int positiveButtonResId, @StringRes int negativeButtonResId) {
	    if(C0() == null)
		    return;

        AlertDialogFragment dialog = AlertDialogFragment.newResourceDialog(listener, oneBasedPosition, msg, messageResId, positiveButtonResId, negativeButtonResId);
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(dialog, "frldgldtrlagat");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Refills the zone fields from mTracker after the map hands back a new tracker. A zone at
     * (0,0) is shown with empty coordinates, and radius spinners are matched by value in the meter
     * value set; an unknown radius keeps the current selection.
     */
    private void fillZoneInputs() {
        mHomeZoneNameEditText.setText(mTracker.homeZone.zoneName);
        CircularZone homeZone = mTracker.homeZone;
        double lati = homeZone.lati;
        if (lati == 0.0 && homeZone.longi == 0.0) {
            mHomeZoneLatitudeText.setText("");
            mHomeZoneLongitudeText.setText("");
        } else {
            mHomeZoneLatitudeText.setText(String.valueOf(lati));
            mHomeZoneLongitudeText.setText(String.valueOf(mTracker.homeZone.longi));
        }
        // Spinner positions follow the meter value set whatever unit the labels use, so the lookup
        // is by meters.
        int[] radiusValues = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
        int homeIndex = AppUtils.indexOf(radiusValues, mTracker.homeZone.radius);
        if (homeIndex != -1) {
            mHomeZoneRadiusSpinner.setSelection(homeIndex, false);
        }
        for (int i = 0; i < 3; i++) {
            mCareZoneNameEditText[i].setText(mTracker.careZones.get(i).zoneName);
            if (mTracker.careZones.get(i).lati == 0.0 && mTracker.careZones.get(i).longi == 0.0) {
                mCareZoneLatitudeText[i].setText("");
                mCareZoneLongitudeText[i].setText("");
            } else {
                mCareZoneLatitudeText[i].setText(String.valueOf(mTracker.careZones.get(i).lati));
                mCareZoneLongitudeText[i].setText(String.valueOf(mTracker.careZones.get(i).longi));
            }
            int index = AppUtils.indexOf(radiusValues, mTracker.careZones.get(i).radius);
            if (index != -1) {
                mCareZoneRadiusSpinner[i].setSelection(index, false);
            }
        }
        for (int i = 0; i < 3; i++) {
            mNoGoZoneNameEditText[i].setText(mTracker.noGoZones.get(i).zoneName);
            if (mTracker.noGoZones.get(i).lati == 0.0 && mTracker.noGoZones.get(i).longi == 0.0) {
                mNoGoZoneLatitudeText[i].setText("");
                mNoGoZoneLongitudeText[i].setText("");
            } else {
                mNoGoZoneLatitudeText[i].setText(String.valueOf(mTracker.noGoZones.get(i).lati));
                mNoGoZoneLongitudeText[i].setText(String.valueOf(mTracker.noGoZones.get(i).longi));
            }
            int index = AppUtils.indexOf(radiusValues, mTracker.noGoZones.get(i).radius);
            if (index != -1) {
                mNoGoZoneTypeSpinner[i].setSelection(index, false);
            }
        }
    }

    /**
     * Sets the menu for the current state: the sort actions are hidden, the title says new or
     * edit, and Save is visible only when editing a tracker that is not awaiting pairing, with
     * Pairing Request shown instead otherwise.
     */
    private void updateMenuItems() {
	    if(C0() == null)
		    return;

        menu.findItem(R.id.ACTION_SORT_BY_NAME).setVisible(false);
        menu.findItem(R.id.ACTION_SORT_BY_RECORD).setVisible(false);

        if (mMode == 1) {
            C0().setTitle(C0().getString(R.string.New_Tracker));
        } else if (mMode == 2) {
            C0().setTitle(C0().getString(R.string.Edit_Tracker));
        }

        if ((mMode != 1) && (mTracker.billingData.getPairingState() != 1)) {
            menu.findItem(R.id.ACTION_SAVE).setVisible(true);
            menu.findItem(R.id.ACTION_PAIRING_REQUEST).setVisible(false);
        } else {
            menu.findItem(R.id.ACTION_SAVE).setVisible(false);
            menu.findItem(R.id.ACTION_PAIRING_REQUEST).setVisible(true);
        }
    }

    /**
     * Observes the activity's lifecycle so onCreate(LifecycleOwner) can look up the listener once
     * the activity is created; an observer added after that point is still brought up to the
     * current state, so the lookup happens either way.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
	    if(C0() == null)
		    return;

        getActivity().getLifecycle().addObserver(this);
    }

    /**
     * Switches between the simple (0) and detailed (1) tab. Selecting the current tab does
     * nothing; otherwise the keyboard is hidden, focus moves to the root so a phone field being
     * edited loses focus and validates, and the sections are updated for the new tab.
     */
    @Override
    public void onTabSelected(int tabIndex) {
	    if(C0() == null)
		    return;

        if(mMode != 1) {
            mTracker.billingData.getPairingState();
        }

        switch (tabIndex) {
            case 0:
                if (mCurrentTabTag != 0) {
                    mCurrentTabTag = tabIndex;
                    AppUtils.hideKeyboard(getActivity());
                    if (!mRootView.isFocused()) {
                        mRootView.requestFocus();
                    }
                    mTabWidget.setCurrentTab(mCurrentTabTag);
                    updateVisibility(mCurrentTabTag);
                }
                break;

            case 1:
                if (mCurrentTabTag != 1) {
                    mCurrentTabTag = tabIndex;
                    AppUtils.hideKeyboard(getActivity());
	                if(!mRootView.isFocused()){
		                mRootView.requestFocus();
	                }
                    mTabWidget.setCurrentTab(mCurrentTabTag);
                    updateVisibility(mCurrentTabTag);
                }
                break;
        }
    }

    /**
     * Reads the arguments written by newInstance. setRetainInstance keeps this instance, and with
     * it mTracker and the other fields, across configuration changes, and the EventBus
     * registration is undone in onDestroy. originalTracker is copied before any edit so later
     * equals checks see only the user's changes.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        EventBus.getDefault().register(this);
        if (getArguments() != null) {
            mMode = getArguments().getInt("chgwrkmdmwca");
            listPosition = getArguments().getInt("PSTNOINGR");
            mTracker = getArguments().getParcelable("TRCRITMETMRG");
            // A new tracker has no list position; any other value is a caller error and stops
            // here.
            if (mMode == 1 && listPosition != -1) {
                throw new UnsupportedOperationException("mPosition should be -1 in CMN.");
            }
            originalTracker = new TrackerItem(mTracker);

            if (mMode == 1) {
                mTracker.billingData.getPairingState();
            }

            // Kept in its encrypted form and saved in onSaveInstanceState.
            mExpiryTimeStampString = mTracker.billingData.getExpiryTimeStampStr();
        }
    }

    /**
     * Called by the activity on Back; true means the press was handled here. In order: an open
     * geofence map handles it; a withdrawn pairing or an expired edited tracker leaves at once;
     * otherwise the form is applied, an unchanged tracker leaves, and a changed one asks for
     * confirmation with dialog 6.
     */
    public boolean handleBackPress() {
	    if(C0() == null)
		    return false;

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // With the map open the press belongs to the map, not to this form.
        if (fragmentManager.findFragmentByTag("LSTGFMPFGTPET") != null) {
            mGeofenceMapFragment.handleBackPress();
            return true;
        }
        if (mTracker.billingData.getPairingState() == 2) {
            fragmentManager.popBackStack();
            return true;
        }
        if (mMode == 2) {
            try {
                // An expired edited tracker leaves without saving, with the original copy put back
                // first. If the expiry check throws, false lets the caller handle Back.
                if (mTracker.isServicePeriodExpired()) {
                    mTracker = originalTracker;
                    fragmentManager.popBackStack();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        // Applying the form first lets the equals check see edits that exist only in the text
        // fields.
        applyInputsToTracker();
        if (originalTracker.equals(mTracker)) {
            fragmentManager.popBackStack();
        } else {
		    @StringRes int positiveButton;
		    @StringRes int msg;
		    if((mMode == 1) || (mTracker.billingData.getPairingState() == 1)) {
			    positiveButton = R.string.Button_PAIRING_REQUEST;
			    msg = R.string.Are_you_sure_you_want_to_quit_without_requesting_pairingQ;
		    } else {
			    positiveButton = R.string.Button_SAVE;
			    msg = R.string.Are_you_sure_you_want_to_quit_without_savingQ;
		    }

            // QUIT is passed as the positive button and Save or Pairing Request as the negative
            // one, so onPositive2(6) discards the edits and onNegative2(6) submits them.
            showAlertDialog(this, 6, R.string.Confirm_Quit, msg,
                    R.string.Button_QUIT, positiveButton);
        }

        return true;
    }

    /**
     * Reloads the permitted days and time range from storage for a saved tracker that is not
     * awaiting pairing, skipping the two reserved object ids. When they differ from the screen,
     * the stored values go into both mTracker and originalTracker, so the refresh is not counted
     * as a user edit, and the day labels, checkbox and range text are redrawn.
     */
    public void refreshAllowedDayTime() {
	    if(listener == null)
		    return;

	    if ((mTracker.billingData.getPairingState() != 1) &&
		        !mTracker.objectId.equals("DDPNDNGBJCTIDDDA") &&
		        !mTracker.objectId.equals("DLTPNDBJCTIDETEL")) {

            // Looked up by objectId in local storage; when no row is found the screen is left
            // unchanged.
            TrackerItem item = AppUtils.findTrackerItemByObjectId(getContext(), mTracker.objectId);
            if (item != null && !mTracker.allowedDayTime.equals(item.allowedDayTime)) {

                originalTracker.allowedDayTime = item.allowedDayTime;
                mTracker.allowedDayTime = item.allowedDayTime;

                // Mask indices 1 to 7 follow Calendar.SUNDAY to Calendar.SATURDAY; Sunday goes to
                // whichever label the locale made visible.
                if (mTracker.allowedDayTime.isWeekDayMaskEnabled(1)) {
                    if (mIsSundayAtFirst) {
                        mDateSundayLabel.setSelected(true);
                    } else {
                        mDateSundayAlternativeLabel.setSelected(true);
                    }
                } else {
                    if (mIsSundayAtFirst) {
                        mDateSundayLabel.setSelected(false);
                    } else {
                        mDateSundayAlternativeLabel.setSelected(false);
                    }
                }
                mDateMondayLabel.setSelected(mTracker.allowedDayTime.isWeekDayMaskEnabled(2));
                mDateTuesdayLabel.setSelected(mTracker.allowedDayTime.isWeekDayMaskEnabled(3));
                mDateWednesdayLabel.setSelected(mTracker.allowedDayTime.isWeekDayMaskEnabled(4));
                mDateThursdayLabel.setSelected(mTracker.allowedDayTime.isWeekDayMaskEnabled(5));
                mDateFridayLabel.setSelected(mTracker.allowedDayTime.isWeekDayMaskEnabled(6));
                mDateSaturdayLabel.setSelected(mTracker.allowedDayTime.isWeekDayMaskEnabled(7));

                long startTime = mTracker.allowedDayTime.getStartTimeStampOffset();
                String text = AppUtils.formatDateShort(J0(), AppUtils.startOfToday() + startTime);
                mFromTimeTextView.setText(text);

                long endTime = mTracker.allowedDayTime.getEndTimeStampOffset();
                text = AppUtils.formatDateShort(J0(), AppUtils.startOfToday() + endTime);

                if (DateFormat.is24HourFormat(getContext())) {
                    if (text.equals("00:00") || text.equals("0:00")) {
                        text = "24:00";
                    }
                }
                mToTimeTextView.setText(text);

                if (mMode != 1) {
                    mTracker.billingData.getPairingState();
                }
                // All day means start 0 and end 86,400,000 ms (24 h); the start and end rows are
                // hidden in that case.
                if ((startTime == 0) && (endTime == TimeUnit.HOURS.toMillis(24))) {
                    mAllDayCheckBox.setChecked(true);
                    mFromTimeOrAll.setVisibility(View.GONE);
                } else {
                    mAllDayCheckBox.setChecked(false);
                    mFromTimeOrAll.setVisibility(View.VISIBLE);
                }
                mAllDayCheckBox.setOnCheckedChangeListener(this);
                try {
                    // The range label is rebuilt from the reloaded offsets, with a midnight end
                    // shown as 24:00.
                    mFromTimeText = AppUtils.formatTimestamp(AppUtils.startOfToday() + startTime, 5);
                    mToTimeText = AppUtils.formatTimestamp(AppUtils.startOfToday() + endTime, 5);

                    if (mToTimeText != null) {
                        if (mToTimeText.equals("00:00") || mToTimeText.equals("0:00")) {
                            mToTimeText = "24:00";
                        }
                    }
                    if (!TextUtils.isEmpty(mFromTimeText) && !TextUtils.isEmpty(mToTimeText)) {
                        text = mFromTimeText + " ~ " + mToTimeText;
                        mTimeRangeTextView.setText(text);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // The menu may not exist yet; updateMenuItems needs it.
        if (menu != null) {
            updateMenuItems();
        }
    }

    /**
     * Keeps the menu so later calls can toggle items, then sets them for the current mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_tracker_change_fragment, menu);
        this.menu = menu;
        updateMenuItems();
    }

    /**
     * Pairs with the register(this) call in onCreate.
     */
    @Override
    public void onDestroy() {
	    EventBus.getDefault().unregister(this);
	    // Undoes the hide done in onViewCreated so the list screen gets its button back.
	    if (fab != null) {
		    fab.show();
	    }
        super.onDestroy();
    }

    /**
     * Callback from the purchase dialog with the chosen product. Only a new tracker in billing
     * status 1 records it, also passing the name to isNameTaken on the listener; finishWithResult
     * later turns it into an expiry. Empty names are ignored.
     */
    @Override
    public void purchaseProduct(String productName) {
        if (TextUtils.isEmpty(productName)) {
            return;
        }

        switch (mTracker.billingData.getStatus()) {
            case 0:
		    break;

            case 1:
                if (mMode == 1) {
                    lastContactName = productName;
                    if (listener != null) {
                        listener.isNameTaken(productName);
                    }
                }
                break;
        }
    }

    /**
     * Hands the finished tracker to the listener and closes the screen. For a new tracker with a
     * recorded product, the billing helper's period for that product is added to the current time,
     * encrypted with ctrlUsername and stored as the new expiry. Without a listener only the
     * progress bar is hidden.
     */
    public void finishWithResult() {
	    if(C0() == null)
		    return;

        if (listener != null) {
            AppUtils.hideKeyboard(getActivity());
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (mMode == 1) {
	            try {
		            if (!TextUtils.isEmpty(lastContactName)) {
			            TrackerListFragment f = (TrackerListFragment)
					            fragmentManager.findFragmentByTag("RCKRLSTFRGTNMGA");
			            if (f != null) {
				            int pos = f.billingHelper.getPeriodType(lastContactName);
				            long salvageTime = f.billingHelper.addPeriod(System.currentTimeMillis(), pos);
				            // Decrypts and parses the saved expiry; if either throws, the catch
				            // skips the new expiry, but the finally block still saves the tracker
				            // and closes the screen.
				            Long.parseLong(CipherUtils.decrypt(mTracker.ctrlUsername, mExpiryTimeStampString));
				            // A zero result from addPeriod leaves the expiry unchanged.
				            if (salvageTime != 0) {
					            String plainExpiry = String.valueOf(salvageTime);
					            String encryptedExpiry = CipherUtils.encrypt(mTracker.ctrlUsername, plainExpiry);
					            mTracker.billingData.setExpiryTimeStampStr(encryptedExpiry);
				            }
			            }
		            }
	            } catch (Exception e) {
		            e.printStackTrace();
	            } finally {
                    listener.onTrackerSaved(mTracker);
                    fragmentManager.popBackStack();
	            }
            } else if (mMode == 2) {
                // Edited trackers go back with their list position so the list can replace that
                // row.
                listener.onTrackerUpdated(listPosition, mTracker);
                fragmentManager.popBackStack();
            }
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * With the listener cleared, refreshAllowedDayTime returns early and finishWithResult no
     * longer calls into the list fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save and Pairing Request run the same submission; updateMenuItems shows only one of them
        // at a time.
        switch (item.getItemId()) {
            case R.id.ACTION_PAIRING_REQUEST:
            case R.id.ACTION_SAVE:
                submitTracker();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
	    if(C0() == null)
		    return;

	    // New trackers and those awaiting pairing get the document dialog with id 9 once; the tag
	    // check avoids a second copy after a restore, when the dialog fragment is already back.
	    if(((mMode == 1) || (mTracker.billingData.getPairingState() == 1)) && !mIsNoticeDialogShowed) {
		    FragmentManager manager = getActivity().getSupportFragmentManager();
            Fragment fragment = manager.findFragmentByTag("DCMNTDGFRGTMNGA");
            if(fragment == null) {
                mDocumentDialog = DocumentDialogFragment.newInstance(9, true);
                mDocumentDialog.show(manager, "DCMNTDGFRGTMNGA");
                mIsNoticeDialogShowed = true;
            }
	    }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the encrypted expiry, the geofence toggle tag, the day mask, both time offsets,
        // the tab and the notice flag. The cast needs the Integer tag that onViewCreated puts on
        // the toggle button.
        outState.putString("JRGENCREXPTSSTRPPDG", mExpiryTimeStampString);
        outState.putInt("GFSHWBTNTGINTGNWE", (Integer) mGeofenceShowIconButton.getTag());
        outState.putInt("PRMTDYMSKSEYP", mTracker.allowedDayTime.getDaysMask());
        outState.putLong("JTRCBLSTRTTSPTEY", mTracker.allowedDayTime.getStartTimeStampOffset());
        outState.putLong("JTRCBLEDTSPDEYP", mTracker.allowedDayTime.getEndTimeStampOffset());
        outState.putInt("jtrcusrsttngtpgry", mCurrentTabTag);
        outState.putBoolean("NWTRKRSRRDCCKBL", mIsNoticeDialogShowed);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        // Binds every view, fills it from mTracker and wires the listeners. Checkbox listeners are
        // attached after the initial setChecked calls, so the startup state runs no handlers. When
        // there is saved state, its time range, day mask and geofence toggle override those in
        // mTracker.
        super.onViewCreated(view, savedInstanceState);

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

        // Index i in each of these arrays is SOS priority slot i, matching
        // sosPriorityEntities.get(i).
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

        // The default locale's first day of the week decides whether Sunday is drawn first or
        // last.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());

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

        // The separate range label is shown only in the 12-hour format.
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
        mSmsNotifyArea.setVisibility(View.GONE);

        mBackgroundArea = view.findViewById(R.id.RL_GEO_FENCES_AREA);

        mDateArea = view.findViewById(R.id.RL_USUAL_REPORT_MIN_MOVEMENT_VALUE_AREA);
        mSosIntervalArea = view.findViewById(R.id.RL_SOS_REPORT_TIME_INTERVAL_VALUE_AREA);

        // A fresh screen opens on the simple tab for new trackers and those awaiting pairing and
        // on the detailed tab otherwise; after a restore the saved tab is used.
        if (savedInstanceState == null) {
            if ((mMode == 1) || (mTracker.billingData.getPairingState() == 1)) {
                mCurrentTabTag = 0;
            }
            else {
                mCurrentTabTag = 1;
            }
        }
        else {
            mCurrentTabTag = savedInstanceState.getInt(TRACKER_USAGE_SETTING_TAP_CATEGORY);
        }

        mTabWidget = (StandAloneTabWidget) view.findViewById(R.id.TW_CHANGE_FRAGMENT);

        // Only new trackers and those awaiting pairing get the two tabs; for the others no tabs
        // are added and no listener is set.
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

        // New trackers and those awaiting pairing show the required-field stars, the editable
        // privacy description and the pairing button; the others show a read-only description and
        // let the root view take focus before its children.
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
            // Lets the root take focus from touch, which moves focus out of an edited field.
            mRootView.setFocusableInTouchMode(true);
        }

        // The fab and the progress bar belong to the activity layout, so both lookups go through
        // the activity.
        fab = getActivity().findViewById(R.id.fab);

        fab.hide();

        progressBar = getActivity().findViewById(R.id.PB_CIRCLE);

        // Load tracker photo
        if (FileUtils.isOpenable(getContext(), Uri.parse(mTracker.trackerPhotoFile))) {
            int photo_size = (int) getResources().getDimension(R.dimen.itemImageSize);

            Glide.with(getContext()).load(Uri.parse(mTracker.trackerPhotoFile))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .circleCrop()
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

        // Used only to choose the recipient phone hints below.
        String myCountryCode = AppUtils.getCountryCode(getContext());

        // On leaving the tracker phone field the number is validated with toasts and rewritten to
        // E.164. If it turns out to be the user's own number the typed text is restored; if it was
        // typed without a leading '+', a toast says it was converted.
        mTrackerTelNumberEText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (getContext() == null || getActivity() == null)
                    return;

                if (hasFocus == false) {
                    String phoneNumber = mTrackerTelNumberEText.getText().toString();

                    if (phoneNumber.trim().length() > 0) {
                        if (validatePhoneNumber(mTrackerTelNumberEText, true) == true) {
                            MyApplication app = (MyApplication)getContext().getApplicationContext();

                            if (mTrackerTelNumberEText.getText().toString().equals(app.getPhoneNumber())) {
                                CustomToast.showLong(getContext().getApplicationContext(),
                                        getActivity().getString(R.string.
                                                My_phone_number_can_not_be_used_as_the_Tracker_User_Phone_NumberD));

                                mTrackerTelNumberEText.setText(phoneNumber);
                            }
                            else {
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

        // Menu and value arrays are parallel: onItemSelected reads the value at the chosen menu
        // position, so both arrays must keep the same length and order.
        ArrayAdapter<CharSequence> uti_adapter =
                ArrayAdapter.createFromResource(getContext(), R.array.normalTimeIntervalMenuSet,
                        R.layout.spinner_fixed_item);

        uti_adapter.setDropDownViewResource(R.layout.spinner_dropdown_items);

        mIntervalSpinner.setAdapter(uti_adapter);

        int[] array = getResources().getIntArray(R.array.normalTimeIntervalValueSet);
        int index = AppUtils.indexOf(array, mTracker.rptTmIntvlInSec);

        if (index != -1) {
            mIntervalSpinner.setSelection(index, false);
        }
        else {
            // Intervals missing from the menu fall back to the next shorter one
            if (mTracker.rptTmIntvlInSec == 10800) {
                // Intervals are in seconds: 10800 s (3 h) falls back to 7200 s (2 h), and 43200 s
                // (12 h) to 21600 s (6 h).
                index = AppUtils.indexOf(array, 7200);
            }
            else if (mTracker.rptTmIntvlInSec == 43200) {
                index = AppUtils.indexOf(array, 21600);
            }

            if (index != -1) {
                mIntervalSpinner.setSelection(index, false);

                // The fallback is written into mTracker but not originalTracker, so such a tracker
                // counts as changed when the screen is left.
                mTracker.rptTmIntvlInSec = array[index];
            }
        }

        mIntervalSpinner.setOnItemSelectedListener(this);
        mIntervalSpinner.setOnTouchListener(this);

        // The distance unit preference, "m" by default, only picks the labels; both label sets map
        // by position onto minMovementMeterValueSet, so each feet label must sit at the position
        // of its meter value.
        String distance_unit =
                PrefsHelper.getString2(getContext(),
                        getString(R.string.TOP_PREF_KEY_COMMON_DISTANCE_UNIT),
                        "m");

        int rId = 0;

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

        // Lookup by meters; a value not in the set keeps the spinner's default position.
        index = AppUtils.indexOf(getResources().getIntArray(R.array.minMovementMeterValueSet),
                mTracker.rptMinMovInMeter);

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

        // SOS interval and waiting-time spinners follow the same menu/value pairing as the report
        // interval.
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

        // Fills the three recipient rows from the SOS scheme and wires their contact buttons,
        // hints, focus validation and notification checkboxes.
        for (int i = 0; i < 3; i ++) {
            mRecipientNameEditText[i].setText(mTracker.sosScheme.
                    sosPriorityEntities.get(i).recpntName);

            mRecipientContactsImageButton[i].setOnClickListener(this);

            mRecipientTelNumberEText[i].setText(mTracker.sosScheme.
                    sosPriorityEntities.get(i).recpntTelNumber);

            // With a known country code only slot 0 gets a hint; without one, slot 0 shows
            // My_Phone_Number and the others show Phone_Number.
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

            final int index0 = i;

            // Leaving a recipient phone field validates and rewrites it like the tracker phone,
            // with the same conversion notice for numbers typed without '+'.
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

            // sosNotiMethod 1 means SMS notification; any other value shows both checkboxes off,
            // and the call checkboxes always start unchecked.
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

            // Attached after setChecked so the initial state neither toasts nor changes
            // sosNotiMethod.
            mSmsNotiCheckBoxes[i].setOnCheckedChangeListener(this);
            mCallNotiCheckBoxes[i].setOnCheckedChangeListener(this);
        }

        mHomeZoneNameEditText.setText(mTracker.homeZone.zoneName);

        mHomeZoneLatitudeText.setFilters(new InputFilter[] { new DecimalInputFilter(3, 6) });
        mHomeZoneLongitudeText.setFilters(new InputFilter[] { new DecimalInputFilter(4, 6) });

        // (0,0) is treated as an unset zone and shown as empty fields.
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

        // One adapter serves all seven radius spinners; their positions map onto
        // zoneRadiusMeterValueSet whatever unit the labels use.
        ArrayAdapter<CharSequence> zoneRadiusAdapter =
                ArrayAdapter.createFromResource(getContext(), rId,
                R.layout.spinner_fixed_item);

        zoneRadiusAdapter.setDropDownViewResource(R.layout.spinner_dropdown_items);

        mHomeZoneRadiusSpinner.setAdapter(zoneRadiusAdapter);

        index = AppUtils.indexOf(getResources().getIntArray(R.array.zoneRadiusMeterValueSet),
                mTracker.homeZone.radius);

        if (index != -1) {
            mHomeZoneRadiusSpinner.setSelection(index, false);
        }

        mHomeZoneRadiusSpinner.setOnItemSelectedListener(this);
        mHomeZoneRadiusSpinner.setOnTouchListener(this);

        // Opens the geofence map for the home zone; onClick handles it together with the care and
        // no-go zone map buttons.
        backButton.setOnClickListener(this);

        // Care zones and, in the next loop, no-go zones get the same filters, blank handling for
        // (0,0) and radius lookup as the home zone.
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

            mCareZoneRadiusSpinner[i].setAdapter(zoneRadiusAdapter);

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

            mNoGoZoneTypeSpinner[i].setAdapter(zoneRadiusAdapter);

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

        // Fresh start: the time range comes from mTracker and the geofence section starts
        // collapsed.
        if (savedInstanceState == null) {
            // Offsets are milliseconds added to AppUtils.startOfToday(). A start offset of 0
            // is the beginning of the day and an end offset of 86,400,000 is the end of the same
            // day.
            long from_defaultOffset =
                    mTracker.allowedDayTime.getStartTimeStampOffset();

            // from datetime representation
            String from_dtrp =
                    AppUtils.formatDateShort(getContext(),
                            AppUtils.startOfToday() +
                                    from_defaultOffset);

            mFromTimeTextView.setText(from_dtrp);

            long to_defaultOffset =
                    mTracker.allowedDayTime.getEndTimeStampOffset();

            // to datetime representation
            String to_dtrp =
                    AppUtils.formatDateShort(
                            getContext(),
                            AppUtils.startOfToday() +
                                    to_defaultOffset);

            // In the 24-hour format an end of 86,400,000 ms formats as next-day midnight, so
            // "00:00" or "0:00" is shown as "24:00".
            if (android.text.format.DateFormat.is24HourFormat(getContext())) {
                if (to_dtrp.equals("00:00") || (to_dtrp.equals("0:00")))
                    to_dtrp = "24:00";
            }

            mToTimeTextView.setText(to_dtrp);

            // 24 × 60 × 60 × 1000 = 86,400,000 ms; start 0 with that end is the all-day range.
            if ((from_defaultOffset == 0)
                    && (to_defaultOffset == 24 * 60 * 60 * 1000)) {
                mAllDayCheckBox.setChecked(true);

                mFromTimeOrAll.setVisibility(View.GONE);
            }
            else {
                mAllDayCheckBox.setChecked(false);

                mFromTimeOrAll.setVisibility(View.VISIBLE);
            }

            // Attached after the initial setChecked so opening the screen neither rewrites the
            // times nor starts the animation.
            mAllDayCheckBox.setOnCheckedChangeListener(this);

            try {
                mFromTimeText =
                        AppUtils.formatTimestamp(
                                AppUtils.startOfToday() +
                                        from_defaultOffset,
                                5);

                mToTimeText =
                        AppUtils.formatTimestamp(
                                AppUtils.startOfToday() +
                                        to_defaultOffset,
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

            // The button's tag holds the drawable id it shows, so onClick and onSaveInstanceState
            // can tell collapsed (add icon) from expanded (remove icon).
            mGeofenceShowIconButton.setImageResource(R.drawable.ic_add_circle_outline_24dp);
            mGeofenceShowIconButton.setTag(Integer.valueOf(R.drawable.ic_add_circle_outline_24dp));
            mContentView.setVisibility(View.GONE);
        }
        else {
            // Restore branch: dialogs that survived are found again by tag so later code reaches
            // the live instances, then the geofence toggle and the time range are rebuilt from the
            // bundle.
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

            // The saved drawable id sets both the icon and whether the geofence section is open.
            int restoringData = savedInstanceState.getInt(GEOFENCE_SHOW_BUTTON_TAG);
            mGeofenceShowIconButton.setImageResource(restoringData);
            mGeofenceShowIconButton.setTag(restoringData);

            if (restoringData == R.drawable.ic_add_circle_outline_24dp) {
                mContentView.setVisibility(View.GONE);
            }
            else if (restoringData == R.drawable.ic_remove_circle_outline_24dp) {
                mContentView.setVisibility(View.VISIBLE);
            }

            // The saved mask and offsets overwrite those in mTracker, so choices made before the
            // rotation come back.
            int new_days_mask = savedInstanceState.getInt(PERMITTED_DAY_MASK_STRING);
            mTracker.allowedDayTime.setDaysMask(new_days_mask);

            long from_offset = savedInstanceState.getLong(FROM_PERMITTED_TIME_STRING);
            long from_timeStamp = AppUtils.startOfToday() + from_offset;
            String from_dtrp =
                    AppUtils.formatDateShort(getContext(), from_timeStamp);
            mFromTimeTextView.setText(from_dtrp);
            mTracker.allowedDayTime.setStartTimeStampOffset(from_offset);

            long to_offset = savedInstanceState.getLong(TO_PERMITTED_TIME_STRING);
            long to_timeStamp = AppUtils.startOfToday() + to_offset;

            // end time string representation
            String to_dtrp =
                    AppUtils.formatDateShort(getContext(), to_timeStamp);

            if (android.text.format.DateFormat.is24HourFormat(getContext())) {
                if (to_dtrp.equals("00:00") || (to_dtrp.equals("0:00")))
                    to_dtrp = "24:00";
            }

            mToTimeTextView.setText(to_dtrp);
            // Stored after formatting, with the same 24:00 display rule as a fresh start.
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

            // Listener attached after the restored state is applied, as on a fresh start.
            mAllDayCheckBox.setOnCheckedChangeListener(this);

            try {
                mFromTimeText =
                        AppUtils.formatTimestamp(
                                AppUtils.startOfToday() + from_offset,
                                5);

                mToTimeText =
                        AppUtils.formatTimestamp(
                                AppUtils.startOfToday() + to_offset,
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

        // Day labels reflect the mask; Sunday uses whichever label the locale made visible.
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

        // Both branches enable the day and time controls; they differ in the setTabSelected value,
        // which onClick checks before allowing an edit.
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

    /**
     * Runs once the activity reaches CREATED. The host must be TrackerListActivity and the list
     * fragment must already be registered under its tag, otherwise a RuntimeException is thrown.
     * The fragment is cast to TrackerChangeListener and the observer removes itself, so the lookup
     * happens once.
     */
    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
        if (getContext() == null || getActivity() == null)
            return;

        Context context = getContext();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (!(context instanceof TrackerListActivity)) {
            throw new RuntimeException(context.getClass().getSimpleName()
                    + " ... Underlying activity must be TrackerListActivity");
        }

        if (fragmentManager.findFragmentByTag("RCKRLSTFRGTNMGA") == null)
            throw new RuntimeException(context.getClass().getSimpleName()
                    + " ... Listener should be OnFragmentInteractionListener over TrackerListActivity");

        listener = (TrackerChangeListener) fragmentManager.findFragmentByTag("RCKRLSTFRGTNMGA");
        getActivity().getLifecycle().removeObserver(this);
    }

    /**
     * Positive button of dialogs from showAlertDialog: id 6 quits without saving by restoring the
     * original tracker and closing the screen; ids 7, 8 and 9, the permission denials, open this
     * app's settings page.
     */
    @Override
    public void onPositive2(int dialogID) {
        if (getActivity() == null)
            return;

        switch (dialogID) {
            case 6:
                mTracker = originalTracker;
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case 7:
            case 8:
            case 9:
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                startActivity(intent);
                break;
        }
    }

    /**
     * Left button with id 9, the id given to the document dialog in onResume: shares an invitation
     * text with the app link through a chooser, but only if an app handles ACTION_SEND text.
     */
    @Override
    public void onLeftButtonClick(int dialogID) {
        if (dialogID == 9) {
            if (getActivity() == null)
                return;
            CustomToast.showLong(getContext(), k1(R.string.Please_waitD));
            mTracker.billingData.getPairingState();

            String message = k1(R.string.SENTENCE_Invitation_message_to_counterpart_tracker_user)
                    + "\n\n" +
                    k1(R.string.geofamily_app_package_shorten_url);
            Intent pairingIntent = new Intent();
            pairingIntent.setAction(Intent.ACTION_SEND);
            pairingIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + k1(R.string.GeoFamily_App_Invitation) + "]");
            pairingIntent.putExtra(Intent.EXTRA_TEXT, message);
            pairingIntent.setType("text/plain");
            if (pairingIntent.resolveActivity(getContext().getPackageManager()) != null) {
                startActivity(Intent.createChooser(pairingIntent, "[" + k1(R.string.GeoFamily_App_Invitation) + "]"));
            }
        }
    }

    /**
     * The negative button of the quit dialog (id 6) is Save or Pairing Request, so it runs the
     * normal submission.
     */
    @Override
    public void onNegative2(int dialogID) {
        if (getActivity() == null)
            return;

        if (dialogID == 6)
            submitTracker();
    }

    /**
     * Handles the all-day checkbox and the three SMS notification checkboxes; the call checkboxes
     * share this listener but have no case here.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (getContext() == null || getActivity() == null)
            return;

        AppUtils.hideKeyboard(getActivity());

        switch (buttonView.getId()) {
            // time switches
            case (R.id.CB_PERMITTED_TIME_ALL_DAY):
                // Checking all day sets the start to 00:00 and then the end to 24:00 through
                // updatePermittedTime, and each call still runs its checks against the other
                // side's current value. Unchecking only fades the time rows back in, keeping the
                // current range until new times are picked.
                if (mMode == 1 || mTracker.billingData.getPairingState() == 1) {
                    mAllDayCheckBox.setChecked(isChecked);
                    if (isChecked) {
                        updatePermittedTime(0, 0, R.id.TV_FROM_PERMITTED_TIME_VALUE);
                        updatePermittedTime(24, 0, R.id.TV_TO_PERMITTED_TIME_VALUE);
                        mFromTimeOrAll.animate().translationY(view_OFF_TRANSLATIONY).alpha(view_OFF_ALPHA)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        mFromTimeOrAll.setVisibility(View.GONE);
                                    }
                                });
                    } else {
                        mFromTimeOrAll.setVisibility(View.VISIBLE);
                        mFromTimeOrAll.setAlpha(view_OFF_ALPHA);
                        mFromTimeOrAll.animate().translationY(view_ON_TRANSLATIONY).alpha(view_ON_ALPHA)
                                .setListener(null);
                    }
                } else {
                    CustomToast.showLong(getContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    // CompoundButton does not notify its listener again for a setChecked made
                    // while it is already notifying, so this revert does not loop back into this
                    // method.
                    mAllDayCheckBox.setChecked(!isChecked);
                }
                break;
            // sosNotiMethod 1 turns on the SMS SOS notice for the slot and 0 turns it off; slots 1
            // and 2 below repeat this with their own index.
            case (R.id.CB_PRI_NUM_ONE_SMS_NOTI):
                if (isChecked) {
                    mSmsNotiCheckBoxes[0].setChecked(true);
                    mSmsNotiImageViews[0].setColorFilter(ThemeColors.activeColor);
                    CustomToast.showLong(getContext(),
                            getActivity().getString(R.string.The_SOS_request_from_tracker_user_via_SMS_is_activatedD));
                    mTracker.sosScheme.sosPriorityEntities.get(0).sosNotiMethod = 1;
                } else {
                    mSmsNotiCheckBoxes[0].setChecked(false);
                    mSmsNotiImageViews[0].setColorFilter(ThemeColors.inactiveColor);
                    mTracker.sosScheme.sosPriorityEntities.get(0).sosNotiMethod = 0;
                    CustomToast.showLong(getContext(),
                            getActivity().getString(R.string.The_SOS_request_from_tracker_user_via_SMS_is_deactivatedD));
                }
                break;


            case (R.id.CB_PRI_NUM_TWO_SMS_NOTI):
                if (isChecked) {
                    mSmsNotiCheckBoxes[1].setChecked(true);
                    mSmsNotiImageViews[1].setColorFilter(ThemeColors.activeColor);
                    CustomToast.showLong(getContext(),
                            getActivity().getString(R.string.The_SOS_request_from_tracker_user_via_SMS_is_activatedD));
                    mTracker.sosScheme.sosPriorityEntities.get(1).sosNotiMethod = 1;
                } else {
                    mSmsNotiCheckBoxes[1].setChecked(false);
                    mSmsNotiImageViews[1].setColorFilter(ThemeColors.inactiveColor);
                    mTracker.sosScheme.sosPriorityEntities.get(1).sosNotiMethod = 0;
                    CustomToast.showLong(getContext(),
                            getActivity().getString(R.string.The_SOS_request_from_tracker_user_via_SMS_is_deactivatedD));
                }
                break;
            case (R.id.CB_PRI_NUM_THREE_SMS_NOTI):
                if (isChecked) {
                    mSmsNotiCheckBoxes[2].setChecked(true);
                    mSmsNotiImageViews[2].setColorFilter(ThemeColors.activeColor);
                    CustomToast.showLong(getContext(),
                            getActivity().getString(R.string.The_SOS_request_from_tracker_user_via_SMS_is_activatedD));
                    mTracker.sosScheme.sosPriorityEntities.get(2).sosNotiMethod = 1;
                } else {
                    mSmsNotiCheckBoxes[2].setChecked(false);
                    mSmsNotiImageViews[2].setColorFilter(ThemeColors.inactiveColor);
                    mTracker.sosScheme.sosPriorityEntities.get(2).sosNotiMethod = 0;
                    CustomToast.showLong(getContext(),
                            getActivity().getString(R.string.The_SOS_request_from_tracker_user_via_SMS_is_deactivatedD));
                }
                break;
        }
    }

    /**
     * Dispatches clicks for the day labels, time fields, geofence toggle, photo, SIM and contact
     * buttons, map buttons and the pairing button.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        if (getContext() == null || getActivity() == null) {
            return;
        }

        int viewId = view.getId();
        Calendar calendar;
        FragmentManager fragmentManager;
        FrameLayout frameLayout;
        switch (viewId) {
            case R.id.TV_SUNDAY:
            case R.id.TV_SUNDAY_ALTERNATIVE:
                // Each day and time edit needs both privacyAllowed and a new or pairing tracker;
                // failing either shows the same Not_Allowed toast.
                if (!privacyAllowed) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mMode != 1
                    && mTracker.billingData.getPairingState() != 1) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                // Sunday is mask index 1 whichever label is visible; a click toggles both the
                // label's selected state and the mask bit.
                if (mIsSundayAtFirst) {
                    if (mDateSundayLabel.isSelected()) {
                        mDateSundayLabel.setSelected(false);
                        // Set Sunday disabled
                        mTracker.allowedDayTime.setWeekDayMask(1, false);
                        CustomToast.showShort(J0().getApplicationContext(), k1(R.string.DeactivatedD));
                    } else {
                        mDateSundayLabel.setSelected(true);
                        // Set Sunday enabled
                        mTracker.allowedDayTime.setWeekDayMask(1, true);
                        CustomToast.showShort(J0().getApplicationContext(), k1(R.string.ActivatedD));
                    }
                } else {
                    if (mDateSundayAlternativeLabel.isSelected()) {
                        mDateSundayAlternativeLabel.setSelected(false);
                        // Set Sunday disabled
                        mTracker.allowedDayTime.setWeekDayMask(1, false);
                        CustomToast.showShort(J0().getApplicationContext(), k1(R.string.DeactivatedD));
                    } else {
                        mDateSundayAlternativeLabel.setSelected(true);
                        // Set Sunday enabled
                        mTracker.allowedDayTime.setWeekDayMask(1, true);
                        CustomToast.showShort(J0().getApplicationContext(), k1(R.string.ActivatedD));
                    }
                }
                break;

            case R.id.TV_MONDAY:
                if (!privacyAllowed) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mMode != 1
                        && mTracker.billingData.getPairingState() != 1) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mDateMondayLabel.isSelected()) {
                    mDateMondayLabel.setSelected(false);
                    // Set Monday disabled
                    mTracker.allowedDayTime.setWeekDayMask(2, false);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.DeactivatedD));
                } else {
                    mDateMondayLabel.setSelected(true);
                    // Set Monday enabled
                    mTracker.allowedDayTime.setWeekDayMask(2, true);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.ActivatedD));
                }
                break;

            case R.id.TV_TUESDAY:
                if (!privacyAllowed) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mMode != 1
                        && mTracker.billingData.getPairingState() != 1) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mDateTuesdayLabel.isSelected()) {
                    mDateTuesdayLabel.setSelected(false);
                    // Set Tuesday disabled
                    mTracker.allowedDayTime.setWeekDayMask(3, false);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.DeactivatedD));
                } else {
                    mDateTuesdayLabel.setSelected(true);
                    // Set Tuesday enabled
                    mTracker.allowedDayTime.setWeekDayMask(3, true);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.ActivatedD));
                }
                break;

            case R.id.TV_WEDNESDAY:
                if (!privacyAllowed) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mMode != 1
                        && mTracker.billingData.getPairingState() != 1) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mDateWednesdayLabel.isSelected()) {
                    mDateWednesdayLabel.setSelected(false);
                    // Set Wednesday disabled
                    mTracker.allowedDayTime.setWeekDayMask(4, false);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.DeactivatedD));
                } else {
                    mDateWednesdayLabel.setSelected(true);
                    // Set Wednesday enabled
                    mTracker.allowedDayTime.setWeekDayMask(4, true);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.ActivatedD));
                }
                break;

            case R.id.TV_THURSDAY:
                if (!privacyAllowed) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mMode != 1
                        && mTracker.billingData.getPairingState() != 1) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mDateThursdayLabel.isSelected()) {
                    mDateThursdayLabel.setSelected(false);
                    // Set Thursday disabled
                    mTracker.allowedDayTime.setWeekDayMask(5, false);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.DeactivatedD));
                } else {
                    mDateThursdayLabel.setSelected(true);
                    // Set Thursday enabled
                    mTracker.allowedDayTime.setWeekDayMask(5, true);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.ActivatedD));
                }
                break;

            case R.id.TV_FRIDAY:
                if (!privacyAllowed) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mMode != 1
                        && mTracker.billingData.getPairingState() != 1) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mDateFridayLabel.isSelected()) {
                    mDateFridayLabel.setSelected(false);
                    // Set Friday disabled
                    mTracker.allowedDayTime.setWeekDayMask(6, false);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.DeactivatedD));
                } else {
                    mDateFridayLabel.setSelected(true);
                    // Set Friday enabled
                    mTracker.allowedDayTime.setWeekDayMask(6, true);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.ActivatedD));
                }
                break;

            case R.id.TV_SATURDAY:
                if (!privacyAllowed) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mMode != 1
                        && mTracker.billingData.getPairingState() != 1) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mDateSaturdayLabel.isSelected()) {
                    mDateSaturdayLabel.setSelected(false);
                    // Set Saturday disabled
                    mTracker.allowedDayTime.setWeekDayMask(7, false);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.DeactivatedD));
                } else {
                    mDateSaturdayLabel.setSelected(true);
                    // Set Saturday enabled
                    mTracker.allowedDayTime.setWeekDayMask(7, true);
                    CustomToast.showShort(J0().getApplicationContext(), k1(R.string.ActivatedD));
                }
                break;

            case R.id.TV_FROM_PERMITTED_TIME_VALUE:
                if (!privacyAllowed) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mMode != 1
                        && mTracker.billingData.getPairingState() != 1) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                // The picker opens at the stored start time. The tag check prevents two start
                // pickers, and onTimeSelected recognises this one by the same tag.
                calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());
                calendar.setTimeInMillis(AppUtils.startOfToday() + mTracker.allowedDayTime.getStartTimeStampOffset());
                int startTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
                int startTimeMinute = calendar.get(Calendar.MINUTE);

                fragmentManager = getActivity().getSupportFragmentManager();
                if (fragmentManager.findFragmentByTag(TIME_PICKER_DIALOG_TAG) == null) {
                    mFromTimePickerDialog = TimePickerDialogFragment.newInstance(startTimeHour, startTimeMinute, false);
                    mFromTimePickerDialog.show(fragmentManager, TIME_PICKER_DIALOG_TAG);
                }
                break;

            case R.id.TV_TO_PERMITTED_TIME_VALUE:
                if (!privacyAllowed) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                if (mMode != 1
                        && mTracker.billingData.getPairingState() != 1) {
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    return;
                }

                calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());
                // An end of 86,400,000 ms rolls over to next-day midnight, so the end picker opens
                // at 0:00, which updatePermittedTime reads back as 24:00.
                calendar.setTimeInMillis(AppUtils.startOfToday() + mTracker.allowedDayTime.getEndTimeStampOffset());
                int endTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
                int endTimeMinute = calendar.get(Calendar.MINUTE);

                fragmentManager = getActivity().getSupportFragmentManager();
                if (fragmentManager.findFragmentByTag(TIME_PICKER_ENDING_DIALOG_TAG) == null) {
                    mEndTimePickerDialog = TimePickerDialogFragment.newInstance(endTimeHour, endTimeMinute, false);
                    mEndTimePickerDialog.show(fragmentManager, TIME_PICKER_ENDING_DIALOG_TAG);
                }
                break;

                // Expands or collapses the geofence values section, flipping between the add and
                // remove icons and storing the new drawable id as the tag.
                case R.id.IB_GEOFENCE_SHOW_ICON:
                    Integer iconId = (Integer) mGeofenceShowIconButton.getTag();
                    if (iconId == R.drawable.ic_add_circle_outline_24dp) {
                        mGeofenceShowIconButton.setImageResource(R.drawable.ic_remove_circle_outline_24dp);
                        mGeofenceShowIconButton.setTag(R.drawable.ic_remove_circle_outline_24dp);
                        mContentView.setVisibility(View.VISIBLE);

                    } else if (iconId == R.drawable.ic_remove_circle_outline_24dp) {
                        mGeofenceShowIconButton.setImageResource(R.drawable.ic_add_circle_outline_24dp);
                        mGeofenceShowIconButton.setTag(R.drawable.ic_add_circle_outline_24dp);
                        mContentView.setVisibility(View.GONE);
                    }
                    break;

                // READ_EXTERNAL_STORAGE must be granted before the picker opens; after a grant the
                // launcher callback opens it.
                case R.id.IV_IMAGE_TRACKER:
                    if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        storagePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                    } else {
                        // Permission already granted
                        pickImage(1);
                    }
                    break;

            // Filling slot 0 from the SIM needs a ready SIM and READ_PHONE_NUMBERS above Android
            // 10, or READ_PHONE_STATE at or below it.
            case R.id.IB_PRI_NUM_ONE_OWN_SIM_ICON:
                if (!AppUtils.isSimReady(J0())) {
                    AppUtils.showOkDialog(J0(), k1(R.string.Alert), k1(R.string.Please_insert_your_SIM_card_firstD));
                    return;
                }

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
                        loadPhoneNumber();
                    } else {
                        phonePermissionLauncher.launch(Manifest.permission.READ_PHONE_NUMBERS);
                    }
                    break;

                } else if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    loadPhoneNumber();
                    break;

                }

                phonePermissionLauncher.launch(Manifest.permission.READ_PHONE_STATE);
                break;

            // Each map button opens the same geofence map on mTracker. The form is applied first
            // so the map sees coordinates still being typed, and the map is added over the
            // container with a back-stack entry unless one is already open; its result returns
            // through onSaveTracker.
            case R.id.IB_HOME_ZONE_MAP_ICON:
            case R.id.IB_CARE_ZONE_NUM_ONE_MAP_ICON:
            case R.id.IB_CARE_ZONE_NUM_TWO_MAP_ICON:
            case R.id.IB_CARE_ZONE_NUM_THREE_MAP_ICON:
            case R.id.IB_NOGO_ZONE_NUM_ONE_MAP_ICON:
            case R.id.IB_NOGO_ZONE_NUM_TWO_MAP_ICON:
            case R.id.IB_NOGO_ZONE_NUM_THREE_MAP_ICON:
                AppUtils.hideKeyboard(getActivity());

                applyInputsToTracker();

                // To edit the geofence
                mGeofenceMapFragment = GeofenceMapFragment.newInstance(1, this.mTracker);
                // Request code 5 marks this screen as the map's target fragment.
                mGeofenceMapFragment.setTargetFragment(this, 5);

                fragmentManager = getActivity().getSupportFragmentManager();
                if (fragmentManager.findFragmentByTag(LST_GEOFENCE_MAP_FRG_TAG) == null) {
                    frameLayout = C0().findViewById(R.id.FRAGMENT_CONTAINER_ID);
                    fragmentManager.beginTransaction().add(frameLayout.getId(), mGeofenceMapFragment, LST_GEOFENCE_MAP_FRG_TAG).addToBackStack(null).commit();
                }
                break;

            // Contact pick for recipient slot 1, asking for READ_CONTACTS first when it is
            // missing.
            case R.id.IB_PRI_NUM_TWO_CONTACTS_ICON:
                if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    contactsGranted = true;

                } else {
                    contactsGranted = false;

                }

                if (contactsGranted) {
                    pickContact(3);

                } else {
                    contactsPermissionLauncherB.launch(Manifest.permission.READ_CONTACTS);

                }
                break;

            // Contact pick for recipient slot 2, through its own permission launcher.
            case R.id.IB_PRI_NUM_THREE_CONTACTS_ICON:
                if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    contactsGranted = true;

                } else {
                    contactsGranted = false;

                }

                if (contactsGranted) {
                    pickContact(4);

                } else {
                    contactsPermissionLauncherC.launch(Manifest.permission.READ_CONTACTS);

                }
                break;

            // Contact pick for the tracker's own name and phone.
            case R.id.IB_TRACKER_CONTACTS_ICON:
                if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    contactsGranted = true;

                } else {
                    contactsGranted = false;

                }

                if (contactsGranted) {
                    pickContact(2);

                } else {
                    contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS);

                }
                break;

            // Same submission as the menu actions.
            case R.id.BUTTON_PAIRING_REQUEST:
                mTracker.billingData.getPairingState();
                submitTracker();
                break;

        }
    }

    /**
     * Writes the chosen spinner value into mTracker. Zone spinners map the position onto
     * zoneRadiusMeterValueSet; a value of 0 or less disables the zone by clearing its name, moving
     * it to (0,0), setting the radius to the set's third entry and emptying its fields.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int which, long arg3) {
        int viewId = adapterView.getId();
        String selection=null;
        int min;
        int[] values;
        ZoneData zone;
        selection = (String)adapterView.getItemAtPosition(which);
        switch(viewId) {
            case R.id.SP_CARE_ZONE_NUM_ONE_RADIUS_VALUE:
                values = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
                if(values[which]>0) {
                    mTracker.careZones.get(0).radius = values[which];
                }
                else {
                    // disable this care-zone and set default values
                    zone = new ZoneData(1, "", new LatLng(0,0), values[2]);
                    mTracker.careZones.get(0).zoneName = zone.zoneName;
                    mTracker.careZones.get(0).lati = zone.latLng.latitude;
                    mTracker.careZones.get(0).longi = zone.latLng.longitude;
                    mTracker.careZones.get(0).radius = zone.radiusInMeter;

                    // The fields are emptied too, since applyInputsToTracker copies the name field
                    // back on the next save.
                    mCareZoneNameEditText[0].setText("");
                    mCareZoneLatitudeText[0].setText("");
                    mCareZoneLongitudeText[0].setText("");
                }
                break;
            case R.id.SP_CARE_ZONE_NUM_TWO_RADIUS_VALUE:
                values = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
                if(values[which]>0) {
                    mTracker.careZones.get(1).radius = values[which];
                }
                else {
                    // disable this care-zone and set default values
                    zone = new ZoneData(2, "", new LatLng(0,0), values[2]);
                    mTracker.careZones.get(1).zoneName = zone.zoneName;
                    mTracker.careZones.get(1).lati = zone.latLng.latitude;
                    mTracker.careZones.get(1).longi = zone.latLng.longitude;
                    mTracker.careZones.get(1).radius = zone.radiusInMeter;

                    mCareZoneNameEditText[1].setText("");
                    mCareZoneLatitudeText[1].setText("");
                    mCareZoneLongitudeText[1].setText("");
                }
                break;
            case R.id.SP_CARE_ZONE_NUM_THREE_RADIUS_VALUE:
                values = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
                if(values[which]>0) {
                    mTracker.careZones.get(2).radius = values[which];
                }
                else {
                    // disable this care-zone and set default values
                    zone = new ZoneData(3, "", new LatLng(0,0), values[2]);
                    mTracker.careZones.get(2).zoneName = zone.zoneName;
                    mTracker.careZones.get(2).lati = zone.latLng.latitude;
                    mTracker.careZones.get(2).longi = zone.latLng.longitude;
                    mTracker.careZones.get(2).radius = zone.radiusInMeter;

                    mCareZoneNameEditText[2].setText("");
                    mCareZoneLatitudeText[2].setText("");
                    mCareZoneLongitudeText[2].setText("");
                }
                break;
            case R.id.SP_NOGO_ZONE_NUM_ONE_RADIUS_VALUE:
                values = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
                if(values[which]>0) {
                    mTracker.noGoZones.get(0).radius = values[which];
                }
                else {
                    // disable this no-go-zone and set default values
                    zone = new ZoneData(4, "", new LatLng(0,0), values[2]);
                    mTracker.noGoZones.get(0).zoneName = zone.zoneName;
                    mTracker.noGoZones.get(0).lati = zone.latLng.latitude;
                    mTracker.noGoZones.get(0).longi = zone.latLng.longitude;
                    mTracker.noGoZones.get(0).radius = zone.radiusInMeter;

                    mNoGoZoneNameEditText[0].setText("");
                    mNoGoZoneLatitudeText[0].setText("");
                    mNoGoZoneLongitudeText[0].setText("");
                }
                break;
            case R.id.SP_NOGO_ZONE_NUM_TWO_RADIUS_VALUE:
                values = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
                if(values[which]>0) {
                    mTracker.noGoZones.get(1).radius = values[which];
                }
                else {
                    // disable this no-go-zone and set default values
                    zone = new ZoneData(5, "", new LatLng(0,0), values[2]);
                    mTracker.noGoZones.get(1).zoneName = zone.zoneName;
                    mTracker.noGoZones.get(1).lati = zone.latLng.latitude;
                    mTracker.noGoZones.get(1).longi = zone.latLng.longitude;
                    mTracker.noGoZones.get(1).radius = zone.radiusInMeter;

                    mNoGoZoneNameEditText[1].setText("");
                    mNoGoZoneLatitudeText[1].setText("");
                    mNoGoZoneLongitudeText[1].setText("");
                }
                break;
            case R.id.SP_NOGO_ZONE_NUM_THREE_RADIUS_VALUE:
                values = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
                if(values[which]>0) {
                    mTracker.noGoZones.get(2).radius = values[which];
                }
                else {
                    // disable this no-go-zone and set default values
                    zone = new ZoneData(6, "", new LatLng(0,0), values[2]);
                    mTracker.noGoZones.get(2).zoneName = zone.zoneName;
                    mTracker.noGoZones.get(2).lati = zone.latLng.latitude;
                    mTracker.noGoZones.get(2).longi = zone.latLng.longitude;
                    mTracker.noGoZones.get(2).radius = zone.radiusInMeter;

                    mNoGoZoneNameEditText[2].setText("");
                    mNoGoZoneLatitudeText[2].setText("");
                    mNoGoZoneLongitudeText[2].setText("");
                }
                break;
            case R.id.SP_HOME_ZONE_RADIUS_VALUE:
                values = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
                if(values[which]>0) {
                    mTracker.homeZone.radius = values[which];
                }
                else {
                    // disable the home zone and set default values
                    zone = new ZoneData(0, "", new LatLng(0,0), values[2]);
                    mTracker.homeZone.zoneName = zone.zoneName;
                    mTracker.homeZone.lati = zone.latLng.latitude;
                    mTracker.homeZone.longi = zone.latLng.longitude;
                    mTracker.homeZone.radius = zone.radiusInMeter;

                    mHomeZoneNameEditText.setText("");
                    mHomeZoneLatitudeText.setText("");
                    mHomeZoneLongitudeText.setText("");
                }
                break;
            case R.id.SP_USUAL_REPORT_TIME_INTERVAL_VALUE:
                min = getResources().getIntArray(R.array.normalTimeIntervalValueSet)[which];
                // Stored before the dialog; a positive value explains the periodic collection, 0
                // explains that no new locations arrive, and negative values show no dialog.
                mTracker.rptTmIntvlInSec = min;
                if(min>0) {
                    AppUtils.showOkDialog(getContext(),
                            getString(R.string.Alert),
                            k1(R.string.SENTENCE_The_counterpart_tracker_collects_the_new_location_at_each_time_interval_you_set));
                }
                else if(min==0) {
                    AppUtils.showOkDialog(getContext(),
                            getString(R.string.Alert),
                            k1(R.string.SENTENCE_Because_it_is_set_to_DisableC_no_new_location_will_be_received_from_the_counterpart_trackerD));
                }
                break;
            // The remaining spinners store their value without a dialog.
            case R.id.SP_USUAL_REPORT_MIN_MOVEMENT_VALUE:
                min = getResources().getIntArray(R.array.minMovementMeterValueSet)[which];
                mTracker.rptMinMovInMeter = min;
                break;
            case R.id.SP_SOS_REPORT_TIME_INTERVAL_VALUE:
                min = getResources().getIntArray(R.array.sosTimeIntervalValueSet)[which];
                mTracker.sosScheme.sosLocRptTmItvlInSec = min;
                break;
            case R.id.SP_SOS_PRIS_WAITING_TIME_VALUE:
                min = getResources().getIntArray(R.array.sosPriWaitingTimeValueSet)[which];
                mTracker.sosScheme.sosPriWaitingTime = min;
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracker_change, container, false);
    }

    /**
     * Pass-through lifecycle observer callbacks; only onCreate(LifecycleOwner) does any work for
     * this observer.
     */
    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The remaining dialog callbacks need no action on this screen.
     */
    @Override
    public void onDialogDismissed(int requestCode) {
    }

    @Override
    public void onMiddleButtonClick(int requestCode) {
    }

    @Override
    public void onCancelled(int requestCode) {
    }

    @Override
    public void onRightButtonClick(int requestCode) {
    }

    /**
     * On ACTION_UP over a spinner the keyboard is hidden and focus moves to the root, so a phone
     * field being edited loses focus and validates before the dropdown opens. Returning false lets
     * the spinner handle the touch as usual.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if(C0()==null) return false;
        if(view==null || event==null) return false;
        int action = event.getAction();
        switch (view.getId()) {
            case R.id.SP_HOME_ZONE_RADIUS_VALUE:
            case R.id.SP_CARE_ZONE_NUM_ONE_RADIUS_VALUE:
            case R.id.SP_CARE_ZONE_NUM_TWO_RADIUS_VALUE:
            case R.id.SP_CARE_ZONE_NUM_THREE_RADIUS_VALUE:
            case R.id.SP_NOGO_ZONE_NUM_ONE_RADIUS_VALUE:
            case R.id.SP_NOGO_ZONE_NUM_TWO_RADIUS_VALUE:
            case R.id.SP_NOGO_ZONE_NUM_THREE_RADIUS_VALUE:
                if (action == MotionEvent.ACTION_DOWN) {
                }
                else if (action == MotionEvent.ACTION_UP) {
                    AppUtils.hideKeyboard(getActivity());
                    if (!mRootView.isFocused()) {
                        mRootView.requestFocus();
                    }
                    view.performClick();
                }
                break;
            case R.id.SP_USUAL_REPORT_TIME_INTERVAL_VALUE:
                if (action == MotionEvent.ACTION_DOWN) {
                }
                else if (action == MotionEvent.ACTION_UP) {
                    AppUtils.hideKeyboard(getActivity());
                    if (!mRootView.isFocused()) {
                        mRootView.requestFocus();
                    }
                    view.performClick();
                }
                break;
            case R.id.SP_USUAL_REPORT_MIN_MOVEMENT_VALUE:
                if (action == MotionEvent.ACTION_DOWN) {
                }
                else if (action == MotionEvent.ACTION_UP) {
                    AppUtils.hideKeyboard(getActivity());
                    if (!mRootView.isFocused()) {
                        mRootView.requestFocus();
                    }
                    view.performClick();
                }
                break;
            case R.id.SP_SOS_REPORT_TIME_INTERVAL_VALUE:
                if (action == MotionEvent.ACTION_DOWN) {
                }
                else if (action == MotionEvent.ACTION_UP) {
                    AppUtils.hideKeyboard(getActivity());
                    if (!mRootView.isFocused()) {
                        mRootView.requestFocus();
                    }
                    view.performClick();
                }
                break;
            case R.id.SP_SOS_PRIS_WAITING_TIME_VALUE:
                if (action == MotionEvent.ACTION_DOWN) {
                }
                else if (action == MotionEvent.ACTION_UP) {
                    AppUtils.hideKeyboard(getActivity());
                    if (!mRootView.isFocused()) {
                        mRootView.requestFocus();
                    }
                    view.performClick();
                }
                break;
        }
        return false;
    }

    /**
     * Event bus subscriber delivered on the posting thread, as no thread mode is given. Type 5
     * ends a pending request and sets contactsRequested from its code, 0 on and 1 off; type 6 lets
     * an open map handle its back step and then closes this screen.
     */
    @Subscribe
    public void onSystemEvent(SystemEvent event) {
        if(C0()==null) return;
        if(event.type==5) {
            if(event.code==1) {
                progressBar.setVisibility(View.GONE);
                contactsRequested = false;
            }
            else if(event.code==0) {
                progressBar.setVisibility(View.GONE);
                contactsRequested = true;
            }
        }
        else if(event.type==6) {
            String fragTag = "LSTGFMPFGTPET";
            if(getActivity().getSupportFragmentManager().findFragmentByTag(fragTag)!=null) {
                mGeofenceMapFragment.handleBackPress();
            }
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Both pickers report here. The start picker's tag is checked first, so the time goes to the
     * start whenever that picker is still registered with the fragment manager.
     */
    @Override
    public void onTimeSelected(int hour, int minute) {
        if(C0()==null) return;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment frag;
        frag = fm.findFragmentByTag("stprmtdtmpkdlgtgtgredt");
        if(frag !=null) {
            updatePermittedTime(hour, minute, R.id.TV_FROM_PERMITTED_TIME_VALUE);
            return;
        }
        frag = fm.findFragmentByTag("EDPRMTDTMPKDLGTGRE");
        if(frag !=null) {
            updatePermittedTime(hour, minute, R.id.TV_TO_PERMITTED_TIME_VALUE);
        }
    }

    @Override
    public void onNeutral2(int index) {
    }

    /**
     * Cancelling the purchase puts the expiry captured in onCreate back into billing data.
     */
    @Override
    public void onPurchaseCancelled() {
        mTracker.billingData.setExpiryTimeStampStr(mExpiryTimeStampString);
    }

    /**
     * Public entry for the same reset, for callers outside this fragment.
     */
    public void applyBillingExpiry() {
        mTracker.billingData.setExpiryTimeStampStr(mExpiryTimeStampString);
    }

    /**
     * Result of the geofence map: its tracker replaces mTracker while originalTracker stays as it
     * was, so map edits count as unsaved changes; the zone fields are then refilled.
     */
    @Override
    public void onSaveTracker(TrackerItem newTracker) {
        mTracker = newTracker;
        fillZoneInputs();
    }

    // Fragment's getActivity(), getContext(), getString(int) under the names the shrunk build gave them.
    androidx.fragment.app.FragmentActivity C0() {
        return getActivity();
    }

    /**
     * Null once the fragment is detached, which the null checks on it rely on.
     */
    android.content.Context J0() {
        return getContext();
    }

    /**
     * getString needs an attached fragment and throws IllegalStateException otherwise.
     */
    String k1(int resId) {
        return getString(resId);
    }
}
