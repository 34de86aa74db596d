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

import res.ImageLoader;

/**
 * Form for creating or editing one TrackerItem. The photo and contact pick results below write
 * into tracker and into the form views.
 */
public class TrackerChangeFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, androidx.lifecycle.c_2, AlertDialogFragment.DialogActionListener, View.OnTouchListener,
        GeofenceMapFragment.OnGeofenceMapFragmentListener, PurchaseProductsDialogFragment.PurchaseProductsListener,
        TimePickerDialogFragment.OnTimeSelectedListener, StandAloneTabWidget.OnTabChangedListener,
        DocumentDialogFragment.OnDocumentDialogFragListener {

    /**
     * Implemented by the host so it receives saved and updated trackers and can reject a name that
     * is already in use.
     */
    public interface TrackerChangeListener {
        void onTrackerSaved(TrackerItem trackerItem);
        void onTrackerUpdated(int index, TrackerItem trackerItem);
        /**
         * Returns true when the given name is already in use.
         */
        boolean isNameTaken(String name);
    }

    private final String logTag = getClass().getSimpleName();

    private View rootView, contentView, emptyStateView;

    private boolean contactsRequested = false;

    private FloatingActionButton fab = null;

    private Menu menu;

    private StandAloneTabWidget tabWidget;

    private int mode;
    private int currentTab;
    private int listPosition;
    private View nameRow, photoRow, alarmRow, bottomView, bannerRow;
    private CheckBox activeCheckBox;
    private ImageView photoView;
    private ImageButton backButton, closeButton, geofenceShowIconButton;
    private TextView photoLabel, nameLabel, countLabel, ageLabel,
            dateLabel, fromTimeView, endTimeView, endLabelView, timeRangeView, sundayAlternativeView,
            mondayLabel, addressLabel, emailLabel,
            noteLabel;
    private EditText nameEdit, phoneEdit, homeRadiusEdit, addressEdit, emailEdit;
    private EditText[] extraNameEdits, extraPhoneEdits, extraLabelEdits, extraTextEdits, extraValueEdits, careLatEdits, careLngEdits, careRadiusEdits;
    private ProgressBar progressBar;
    private Spinner typeSpinner, relationSpinner, frequencySpinner, unitSpinner, languageSpinner;
    private Spinner[] careZoneRadii, extraTypeSpinners;
    private CheckBox []extraCheckBoxes;
    private ImageView []extraImageViews;
    private CheckBox []extraEnabledCheckBoxes;
    private ImageView []extraStatusImageViews;
    private ImageButton []extraMoreButtons, extraDeleteButtons, extraEditButtons;
    private GeofenceMapFragment geofenceMap;
    private TimePickerDialogFragment fromTimePickerDialog, endTimePicker;
    private DocumentDialogFragment documentDialog;
    private PurchaseProductsDialogFragment purchaseDialog;

    private String fromTimeText = "";
    private String endTimeText = "";
    private boolean documentDialogShown = false;

    private boolean pendingChange = false;
    /**
     * Set to true by any of the three contacts permission launchers once the permission is
     * granted.
     */
    private boolean contactsGranted = false;
    private boolean privacyAllowed = false;
    private boolean changesSaved = false;
    private String lastContactName;
    private String lastContactPhone;


    private TrackerItem tracker, originalTracker;

    private TrackerChangeListener listener;

    // Storage permission request, leading to the gallery selection
    private final ActivityResultLauncher<String> storagePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    // On grant the gallery pick starts at once with request 1. On denial the
                    // settings dialog with id 9 is shown whether or not a rationale should be
                    // shown.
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
     * The three contacts launchers differ only in the request value passed to pickContact (2, 3 or
     * 4). All of them set contactsGranted on grant and use dialog id 8 on denial.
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

    private final ActivityResultLauncher<String> phonePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    // The number is loaded the same way on every API level. Only the permission
                    // used for the rationale check differs.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        loadPhoneNumber();
                    } else {
                        loadPhoneNumber();
                    }
                } else {
                    // Above Q the rationale check uses READ_PHONE_NUMBERS; on Q and below it uses
                    // READ_PHONE_STATE. Either way dialog id 7 is shown.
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

    ActivityResultLauncher<Intent> photoPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    (ActivityResultCallback<ActivityResult>) result -> {
                        // The result can arrive after the fragment has been detached. In that case
                        // it is ignored, because both context and activity are needed below.
                        if (getContext() != null && getActivity() != null) {
                            if (result == null) {
                                return;
                            }
                            Intent intent = result.getData();
                            // A result without data returns here before the result code is
                            // checked, so a cancelled pick with no data does nothing.
                            if (intent == null)
                                return;
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                Uri uri = intent.getData();
                                if (uri == null) {
                                    CustomToast.showLong(getContext(), getString(R.string.Wrong_File));
                                    return;
                                }

                                // The URI is stored on the tracker before the openable check. If
                                // the check fails, the placeholder image is shown but
                                // trackerPhotoFile still holds this URI.
                                tracker.trackerPhotoFile = uri.toString();
                                // Only the read bit of the returned grant flags is kept. On Q and
                                // later no persistable grant is taken here.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    final int takeFlags = intent.getFlags()
                                            & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                                    getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                                }

                                if (FileUtils.isOpenable(getContext(), Uri.parse(tracker.trackerPhotoFile))) {
                                    // getDimension returns pixels as a float, and the cast
                                    // truncates it, so 56.7 becomes 56. The same value is used for
                                    // both sides of the square image.
                                    int size = (int) getResources().getDimension(R.dimen.itemImageSize);
                                    ImageLoader.with(getContext()).E(uri)
                                            .f(e2.j_2.b).F0()
                                            .V(size, size)
                                            .u0(photoView);
                                    photoLabel.setText(R.string.Change_Photo);
                                } else {
                                    photoView.setImageResource(R.drawable.ic_person_orange300_120dp);
                                    photoLabel.setText(R.string.Select_Photo);
                                }
                            } else {
                                result.getResultCode();
                            }
                        }
                    });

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

                                String id = uri.getLastPathSegment();

                                String name = "";
                                String phone = "";

                                String []SELECTION_ARG = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};

                                // Looks up the phone rows of the picked contact, using the last
                                // path segment of the returned contact URI as CONTACT_ID. Only the
                                // first row is read, so a contact with several numbers yields just
                                // one. With no rows, name and phone both stay empty.
                                Cursor cPhones = getActivity().getContentResolver().query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        SELECTION_ARG,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                                        new String[] { id },null);
                                if (cPhones != null) {
                                    if (cPhones.getCount() > 0) {
                                        cPhones.moveToFirst();
                                        name = cPhones.getString(cPhones.getColumnIndexOrThrow(SELECTION_ARG[0]));
                                        String number = cPhones.getString(cPhones.getColumnIndexOrThrow(SELECTION_ARG[1]));

                                        // E.164 number: optional '+', up to 15 digits
                                        Pattern E164_PATTERN = Pattern.compile("^\\+?[1-9]\\d{1,14}$");

                                        // Numbers already in E.164 form are kept as they are, for
                                        // example "+12025550123" (first digit 1 to 9, then 1 to 14
                                        // more digits). Numbers with spaces, dashes or a leading
                                        // 0, like "0412 555", fall through to formatting with the
                                        // SIM country.
                                        if (E164_PATTERN.matcher(number).matches()) {
                                            phone = number;
                                        } else {
                                            TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                                            String country;
                                            if (manager != null) {
                                                country = manager.getSimCountryIso();
                                            } else {
                                                country = "";
                                            }

                                            // Without a TelephonyManager or a SIM country ISO,
                                            // nothing is formatted and phone stays empty; the name
                                            // is still filled in below.
                                            if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(country)) {
                                                phone = AppUtils.formatPhoneE164(getActivity(), number, country);
                                            }
                                        }

                                        if (!TextUtils.isEmpty(phone)) {
                                            // Check "+549" before "+54", since every "+549" number
                                            // also starts with "+54". For "+549…" the 9 is dropped
                                            // before normalizing and the user is told, for example
                                            // "+5491112345678" becomes "+541112345678" first.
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
                                    cPhones.close();
                                }

                                // The name field is always overwritten, even with an empty string
                                // when the contact had no phone row.
                                nameEdit.setText(name);
                                // An empty phone fails this check, so the phone field keeps its
                                // previous text when no usable number was found.
                                if (PhoneNumberUtils.isGlobalPhoneNumber(phone))
                                    phoneEdit.setText(phone);

                            } else {
                                result.getResultCode();
                            }
                        }
                    });


}
