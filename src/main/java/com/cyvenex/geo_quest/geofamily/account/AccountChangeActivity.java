package com.cyvenex.geo_quest.geofamily.account;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;

import app.util.AppUtils;
import app.util.CustomToast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyvenex.geo_quest.geofamily.AlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComRspCheckDuplicateUser;
import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.trackeritself.TrackerReportService;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.OverallJobIntentService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import crypto.CipherUtils;

import events.SystemEvent;

import res.ThemeColors;

import config.COMMON_STATIC_VALUES;

import network.RequestQueues;

/**
 * Dialog callbacks are split by id: onPositive, onNeutral and onCancel act on id 2, the type
 * passed by showContactDialog, while onPositive2 acts on ids 1, 3 and 5, the types passed to
 * showAlertDialog. The class implements View.OnFocusChangeListener but not View.OnClickListener,
 * so onClick is a plain public method taking the tapped view.
 */
public class AccountChangeActivity extends AppCompatActivity implements View.OnFocusChangeListener,
        AlertDialogFragment.DialogActionListener, AsyncHeadlessFragment.ResultCallback,
        RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener {
    /**
     * Set in onCreate, either to a new instance added under its tag on a first start or to the
     * instance the fragment manager kept across recreation. Every requestSignUp call in this class
     * goes through it.
     */
    private AsyncHeadlessFragment headlessFragment = null;
    private final String tag = getClass().getSimpleName();
    /**
     * Obtained in onCreate and used both to read the stored password hash in isCurrentPassword and
     * to write the new password and user data in saveAccountCredentials.
     */
    private AccountManager accountManager;
    /**
     * Built in onCreate from the launching intent's bundle and left null when that bundle is
     * absent; isCurrentPassword and saveAccountCredentials both hand it to AccountManager.
     */
    private Account account = null;
    // 0: account change, 1: reset password, 2: withdrawal, 3: role change
    private int operationType;
    // 0: phone number change, 1: password change
    private int changeType;
    /**
     * Read from the same intent bundle as account. It is shown at the top of the screen, sent as
     * the username in the duplicate check and the password-reset request, and passed to the
     * phone-change worker.
     */
    private String accountName;
    /**
     * The password sent with requestSignUp. It is set in onClick to the verified current password
     * for phone changes, withdrawal and role change, or to the new password for a password change
     * or reset. onPositive2 and onSystemEvent reuse it after a confirmation dialog or a pairing
     * update.
     */
    private String password;
    /**
     * Snapshot of the stored phone number taken in onCreate. Password changes, withdrawals and
     * role changes send this value instead of whatever the number field holds.
     */
    private String currentPhone;
    /**
     * The entered number after E.164 formatting and the country prefix rules in onClick. It starts
     * empty, and onPositive2 case 1 applies the same prefix rules to it again before sending.
     */
    private String phoneNumber = "";
    /**
     * Read once in onCreate from MyApplication.getSecretKey and used only as the salt for hashing
     * the typed password.
     */
    private String passwordSalt;
    private TextView noticeView;
    private Button passwordChangeButton;
    private Button forgotPasswordButton;
    private EditText currentPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private TextView telNumberLabel;
    private EditText telNumberInput;
    private TextView alertMessageView;
    private View newPasswordLayout;
    private Button changeButton;
    private Button withdrawalButton;
    private Button roleChangeButton;
    private ProgressBar progressCircle;
    private ProgressBar emailProgressBar;
    /**
     * Reference to the contact dialog. It is kept when checkDuplicateUser shows the dialog and
     * looked up again by tag in onCreate after recreation.
     */
    private DialogFragment alertDialog = null;
    /**
     * Set to true only at the end of onPositive2 case 1, after the user confirms the
     * change-and-uninstall dialog. Every error path resets it to false. While true, onResult posts
     * its SystemEvent with code -2 instead of 0, and onSystemEvent passes true as the last
     * requestSignUp argument.
     */
    private boolean requestPending = false;
    /**
     * Guard checked at the start of the change-button branch of onClick. It is set before each
     * server request and cleared by each callback that ends one: the duplicate-check replies,
     * onResult, onTaskCancelled and type-14 events.
     */
    private boolean requestInProgress = false;
    /**
     * Zero means no contact dialog is pending. checkDuplicateUser stores 4 to 12 depending on the
     * server's userType and the operation. onPositive copies the value into the contact email as
     * "Contact ID", and onPositive, onNeutral and onCancel reset it to 0.
     */
    private int contactCode = 0;
    /**
     * The result map holds only the permissions that requestPhonePermissions asked for. A granted
     * phone permission sets phoneGranted, and each denied one shows dialog type 3, whose positive
     * button in onPositive2 backs out of the screen. Example: on API 30, READ_PHONE_NUMBERS
     * granted and READ_PHONE_STATE denied gives one dialog and phoneGranted true, but
     * hasPhonePermissions then returns false, so the number is not filled.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    boolean phoneGranted = false;

                    for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                        String permission = entry.getKey();
                        boolean granted = entry.getValue();

                        // SDK_INT above Q means API 30 or later. On those versions either phone
                        // permission counts as a grant; below that only READ_PHONE_STATE counts.
                        if (granted) {
                            // ✅ Permiso concedido
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                if (permission.equals(Manifest.permission.READ_PHONE_NUMBERS)
                                        || permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                                    phoneGranted = true;
                                }
                            } else {
                                if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                                    phoneGranted = true;
                                }
                            }
                        } else {
                            // ❌ Permiso denegado
                            if (permission.equals(Manifest.permission.READ_PHONE_NUMBERS)) {
                                // Both the rationale and no-rationale branches show the same
                                // dialog type 3. The same applies to READ_PHONE_STATE below, so
                                // denial handling does not depend on whether the system would show
                                // a rationale.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(AccountChangeActivity.this,
                                        Manifest.permission.READ_PHONE_NUMBERS)) {
                                    showAlertDialog(3, R.string.Permission_Denied,
                                            R.string.SENTENCE_Denying_this_permission_causes_the_app_not_to_detect_replacing_the_SIM_card,
                                            R.string.Button_OK, 0);
                                } else {
                                    showAlertDialog(3, R.string.Permission_Denied,
                                            R.string.SENTENCE_Denying_this_permission_causes_the_app_not_to_detect_replacing_the_SIM_card,
                                            R.string.Button_OK, 0);
                                }
                            } else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                                if (ActivityCompat.shouldShowRequestPermissionRationale(AccountChangeActivity.this,
                                        Manifest.permission.READ_PHONE_STATE)) {
                                    showAlertDialog(3, R.string.Permission_Denied,
                                            R.string.SENTENCE_Denying_this_permission_causes_the_app_not_to_detect_replacing_the_SIM_card,
                                            R.string.Button_OK, 0);
                                } else {
                                    showAlertDialog(3, R.string.Permission_Denied,
                                            R.string.SENTENCE_Denying_this_permission_causes_the_app_not_to_detect_replacing_the_SIM_card,
                                            R.string.Button_OK, 0);
                                }
                            }
                        }
                    }

                    // ✅ Continuar solo si el teléfono quedó con permiso
                    if (phoneGranted && hasPhonePermissions()) {
                        // Runs only when this result granted something and the full set needed for
                        // the API level is now held. The callback only refills the number field;
                        // it does not restart the onClick submit that launched the request, so the
                        // user has to press the change button again.
                        fillPhoneNumberFromSim();
                    }
                }
            }
    );

    /**
     * Counts the missing permissions for the running API level: READ_PHONE_NUMBERS and
     * READ_PHONE_STATE above API 29, only READ_PHONE_STATE at API 29 or below. Returns true only
     * when the count is zero.
     */
    private boolean hasPhonePermissions() {
        int missingPermissionCount = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            int p1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS);
            if (p1 != PackageManager.PERMISSION_GRANTED) missingPermissionCount++;
            int p2 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (p2 != PackageManager.PERMISSION_GRANTED) missingPermissionCount++;
        } else {
            int p1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (p1 != PackageManager.PERMISSION_GRANTED) missingPermissionCount++;
        }
        return missingPermissionCount == 0;
    }

    /**
     * Asks the server whether the phone number, or the account role for a role change, clashes
     * with another user, then decides in the reply handler whether to proceed. The reply's
     * result.userType and the operationType field at reply time choose between calling
     * headlessFragment.requestSignUp and stopping with an error or a contact dialog. accountType 1
     * sends operationMode "C" and 2 sends "T".
     */
    private void checkDuplicateUser(int operationType, String password, String phone,
                                    int accountType, boolean iccidChanged) {
        String operationMode;
        if (accountType == 1) {
            operationMode = "C";
        } else if (accountType == 2) {
            operationMode = "T";
        } else {
            // Any other accountType, such as the 0 used when neither isModeOne nor isModeTwo
            // holds, returns before the progress circle or the request flags are touched. Nothing
            // is sent and no message is shown.
            return;
        }

        JSONObject condition = new JSONObject();
        JSONObject dataBody = new JSONObject();
        JSONObject jsonBody = new JSONObject();

        // Builds a body shaped like
        // {"data":{"condition":{"phone":phone,"operationMode":"C","username":accountName}}}. A
        // JSONException returns before any activity state changes.
        try {
            condition.put("phone", phone);
            condition.put("operationMode", operationMode);
            condition.put("username", accountName);
            dataBody.put("condition", condition);
            jsonBody.put("data", dataBody);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Set before the request is queued. Every stopping path in the listeners below clears it
        // together with requestPending and hides the circle. On the proceeding paths it stays set
        // until the headless fragment answers through onResult or onTaskCancelled, and the visible
        // circle meanwhile makes onClick and onBackPressed refuse input.
        requestInProgress = true;
        progressCircle.setVisibility(View.VISIBLE);
        String url = COMMON_STATIC_VALUES.PARSE_SERVER_URL + "/functions/checkDuplicateUsers";

        RequestQueues.getInstance(this.getApplicationContext())
                .getRequestQueue();

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // A reply without a "result" key is treated as a network problem,
                                // and the request flags are reset so that the user can submit
                                // again.
                                if (!response.has("result")) {
                                    AppUtils.hideKeyboard(AccountChangeActivity.this);
                                    progressCircle.setVisibility(View.GONE);
                                    requestPending = false;
                                    requestInProgress = false;
                                    alertMessageView.setText(
                                            getString(R.string.Network_Connection_Problem));
                                    return;
                                }

                                try {
                                    JSONObject result = response.getJSONObject("result");
                                    String jsonString = result.toString();

                                    Gson gson = new Gson();
                                    ParseDotComRspCheckDuplicateUser responseObj =
                                            gson.fromJson(jsonString, ParseDotComRspCheckDuplicateUser.class);

                                    // Gson maps the result object onto
                                    // ParseDotComRspCheckDuplicateUser. userType drives the
                                    // switch, and the current operation is read from the activity
                                    // field when the reply arrives, not from the method's
                                    // parameter.
                                    final String username = responseObj.username;
                                    int userType = responseObj.userType;
                                    int currentOperation = AccountChangeActivity.this.operationType;

                                    // Outcome by userType and operation (0 with changeType 0 is a
                                    // phone change, 3 is a role change). 0 lets both proceed to
                                    // requestSignUp. 1 lets a phone change proceed and stops a
                                    // role change with contactCode 4. 2 stops with 5 for a phone
                                    // change or 6 for a role change, 3 with 7 or 8, 4 with 9 or
                                    // 10, and 5 with 11 or 12. Any other value shows a
                                    // network-problem message.
                                    switch (userType) {
                                        case 0:
                                            if (currentOperation == 0) {
                                                if (changeType == 0) {
                                                    // Connectivity is checked again just before the
                                                    // sign-up. On failure the same state is reset as on
                                                    // the other stopping paths, but the message asks the
                                                    // user to try again later.
                                                    if (!AppUtils.isNetworkAvailable(AccountChangeActivity.this)) {
                                                        AppUtils.hideKeyboard(AccountChangeActivity.this);
                                                        progressCircle.setVisibility(View.GONE);
                                                        requestPending = false;
                                                        requestInProgress = false;
                                                        alertMessageView.setText(getString(R.string.Network_connection_problemD_Try_again_laterD));
                                                        return;
                                                    }
                                                    // Passes the phone and iccidChanged values this
                                                    // method received, which are the entered and
                                                    // normalized number and the SIM comparison result
                                                    // from onClick or onPositive2. The fourth argument
                                                    // is false, unlike the withdrawal calls.
                                                    headlessFragment.requestSignUp(accountType, password,
                                                            phone, false, iccidChanged);
                                                }
                                            } else if (currentOperation == 3) {
                                                if (!AppUtils.isNetworkAvailable(AccountChangeActivity.this)) {
                                                    AppUtils.hideKeyboard(AccountChangeActivity.this);
                                                    progressCircle.setVisibility(View.GONE);
                                                    requestPending = false;
                                                    requestInProgress = false;
                                                    alertMessageView.setText(getString(R.string.Network_connection_problemD_Try_again_laterD));
                                                    return;
                                                }
                                                headlessFragment.requestSignUp(accountType, password,
                                                        phone, false, iccidChanged);
                                            } else {
                                                AppUtils.hideKeyboard(AccountChangeActivity.this);
                                                progressCircle.setVisibility(View.GONE);
                                                requestPending = false;
                                                requestInProgress = false;
                                                alertMessageView.setText(getString(R.string.Network_Connection_Problem));
                                            }
                                            return;
                                        case 1:
                                            if (currentOperation == 0) {
                                                if (changeType == 0) {
                                                    if (!AppUtils.isNetworkAvailable(AccountChangeActivity.this)) {
                                                        AppUtils.hideKeyboard(AccountChangeActivity.this);
                                                        progressCircle.setVisibility(View.GONE);
                                                        requestPending = false;
                                                        requestInProgress = false;
                                                        alertMessageView.setText(getString(R.string.Network_connection_problemD_Try_again_laterD));
                                                        return;
                                                    }
                                                    headlessFragment.requestSignUp(accountType, password,
                                                            phone, false, iccidChanged);
                                                }
                                            } else if (currentOperation == 3) {
                                                AppUtils.hideKeyboard(AccountChangeActivity.this);
                                                progressCircle.setVisibility(View.GONE);
                                                requestPending = false;
                                                requestInProgress = false;
                                                alertMessageView.setText(getString(R.string.Not_Allowed));
                                                // The code is stored before the dialog is shown, so
                                                // onPositive can put it into the email. The tag
                                                // lookup skips a new dialog while one with that tag
                                                // is already attached, for instance one restored
                                                // after rotation.
                                                contactCode = 4;
                                                if (getSupportFragmentManager().findFragmentByTag("CNTCTSDLGTMNGAT") == null) {
                                                    alertDialog = showContactDialog("CNTCTSDLGTMNGAT",
                                                            2,
                                                            getString(R.string.Alert),
                                                            getString(R.string.You_already_have_another_account_with_that_roleD) + "\n" + getString(R.string.Please_contact_us_through_BCONTACT_USBD),
                                                            getString(R.string.Contact_Us),
                                                            getString(R.string.Button_CANCEL));
                                                }
                                            } else {
                                                AppUtils.hideKeyboard(AccountChangeActivity.this);
                                                progressCircle.setVisibility(View.GONE);
                                                requestPending = false;
                                                requestInProgress = false;
                                                alertMessageView.setText(getString(R.string.Network_connection_problemD_Try_again_laterD));
                                            }
                                            return;
                                        case 2:
                                            // For userType 2 the stop state is reset for every
                                            // operation. Only a phone change (operation 0,
                                            // changeType 0) or a role change (operation 3) then
                                            // goes on to set a contact code and show the contact
                                            // dialog.
                                            AppUtils.hideKeyboard(AccountChangeActivity.this);
                                            progressCircle.setVisibility(View.GONE);
                                            requestPending = false;
                                            requestInProgress = false;
                                            alertMessageView.setText(getString(R.string.Not_Allowed));
                                            if (currentOperation == 0) {
                                                if (changeType == 0) {
                                                    contactCode = 5;
                                                    if (getSupportFragmentManager().findFragmentByTag("CNTCTSDLGTMNGAT") == null) {
                                                        alertDialog = showContactDialog("CNTCTSDLGTMNGAT",
                                                                2,
                                                                getString(R.string.Alert),
                                                                getString(R.string.You_already_have_another_account_with_that_phone_numberD) + "\n" + getString(R.string.Please_contact_us_through_BCONTACT_USBD),
                                                                getString(R.string.Contact_Us),
                                                                getString(R.string.Button_CANCEL));
                                                    }
                                                }
                                            } else if (currentOperation == 3) {
                                                contactCode = 6;
                                                if (getSupportFragmentManager().findFragmentByTag("CNTCTSDLGTMNGAT") == null) {
                                                    alertDialog = showContactDialog("CNTCTSDLGTMNGAT",
                                                            2,
                                                            getString(R.string.Alert),
                                                            getString(R.string.You_already_have_another_account_with_that_roleD) + "\n" + getString(R.string.Please_contact_us_through_BCONTACT_USBD),
                                                            getString(R.string.Contact_Us),
                                                            getString(R.string.Button_CANCEL));
                                                }
                                            }
                                            return;
                                        case 3:
                                            if (currentOperation == 0) {
                                                if (changeType == 0) {
                                                    AppUtils.hideKeyboard(AccountChangeActivity.this);
                                                    progressCircle.setVisibility(View.GONE);
                                                    requestPending = false;
                                                    requestInProgress = false;
                                                    alertMessageView.setText(getString(R.string.Not_Allowed));
                                                    contactCode = 7;
                                                    if (getSupportFragmentManager().findFragmentByTag("CNTCTSDLGTMNGAT") == null) {
                                                        alertDialog = showContactDialog("CNTCTSDLGTMNGAT",
                                                                2,
                                                                getString(R.string.Alert),
                                                                getString(R.string.You_already_have_another_account_with_that_phone_numberD) + "\n" + getString(R.string.Please_contact_us_through_BCONTACT_USBD),
                                                                getString(R.string.Contact_Us),
                                                                getString(R.string.Button_CANCEL));
                                                    }
                                                }
                                            } else if (currentOperation == 3) {
                                                AppUtils.hideKeyboard(AccountChangeActivity.this);
                                                progressCircle.setVisibility(View.GONE);
                                                requestPending = false;
                                                requestInProgress = false;
                                                alertMessageView.setText(getString(R.string.Not_Allowed));
                                                contactCode = 8;
                                                if (getSupportFragmentManager().findFragmentByTag("CNTCTSDLGTMNGAT") == null) {
                                                    alertDialog = showContactDialog("CNTCTSDLGTMNGAT",
                                                            2,
                                                            getString(R.string.Alert),
                                                            getString(R.string.You_already_have_another_account_with_that_roleD) + "\n" + getString(R.string.Please_contact_us_through_BCONTACT_USBD),
                                                            getString(R.string.Contact_Us),
                                                            getString(R.string.Button_CANCEL));
                                                }
                                            }
                                            return;
                                        case 4:
                                        case 5:
                                            AppUtils.hideKeyboard(AccountChangeActivity.this);
                                            progressCircle.setVisibility(View.GONE);
                                            requestPending = false;
                                            requestInProgress = false;
                                            alertMessageView.setText(getString(R.string.Not_Allowed));
                                            if (currentOperation == 0) {
                                                if (changeType == 0) {
                                                    // userType 4 and 5 share one branch and differ only
                                                    // in the code: for a phone change 4 gives 9 and 5
                                                    // gives 11, and the role-change branch below maps
                                                    // them to 10 and 12.
                                                    if (userType == 4)
                                                        contactCode = 9;
                                                    else
                                                        contactCode = 11;
                                                    if (getSupportFragmentManager().findFragmentByTag("CNTCTSDLGTMNGAT") == null) {
                                                        alertDialog = showContactDialog("CNTCTSDLGTMNGAT",
                                                                2,
                                                                getString(R.string.Alert),
                                                                getString(R.string.You_already_have_another_account_with_that_phone_numberD) + "\n" + getString(R.string.Please_contact_us_through_BCONTACT_USBD),
                                                                getString(R.string.Contact_Us),
                                                                getString(R.string.Button_CANCEL));
                                                    }
                                                }
                                            } else if (currentOperation == 3) {
                                                if (userType == 4)
                                                    contactCode = 10;
                                                else
                                                    contactCode = 12;
                                                if (getSupportFragmentManager().findFragmentByTag("CNTCTSDLGTMNGAT") == null) {
                                                    alertDialog = showContactDialog("CNTCTSDLGTMNGAT",
                                                            2,
                                                            getString(R.string.Alert),
                                                            getString(R.string.You_already_have_another_account_with_that_roleD) + "\n" + getString(R.string.Please_contact_us_through_BCONTACT_USBD),
                                                            getString(R.string.Contact_Us),
                                                            getString(R.string.Button_CANCEL));
                                                }
                                            }
                                            return;
                                        // Any userType outside 0 to 5 is reported as a network
                                        // problem, not as a refusal, and no contact code is set.
                                        default:
                                            AppUtils.hideKeyboard(AccountChangeActivity.this);
                                            progressCircle.setVisibility(View.GONE);
                                            requestPending = false;
                                            requestInProgress = false;
                                            alertMessageView.setText(getString(R.string.Network_Connection_Problem));
                                            break;
                                    }
                                } catch (JSONException e) {
                                    // Reached when "result" exists but is not a JSON object. The
                                    // flags and circle are reset as on the other failure paths,
                                    // but the keyboard is left as it is.
                                    e.printStackTrace();
                                    progressCircle.setVisibility(View.GONE);
                                    requestPending = false;
                                    requestInProgress = false;
                                    alertMessageView.setText(getString(R.string.Network_Connection_Problem));
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                NetworkResponse response = error.networkResponse;
                                // Every Volley error ends in the same message, including a timeout
                                // after the retries configured below. The error's networkResponse
                                // is read but does not change the outcome.
                                progressCircle.setVisibility(View.GONE);
                                requestPending = false;
                                requestInProgress = false;
                                alertMessageView.setText(getString(R.string.Network_Connection_Problem));
                            }
                        }

                ) {
                    @Override
                    public Map<String, String> getHeaders() {
                        // Starts from the headers built by ParseDotComApi.buildHeaders and adds
                        // the JSON content type. put requires that map to be mutable.
                        Map<String, String> params = ParseDotComApi.buildHeaders(AccountChangeActivity.this);
                        params.put("Content-Type", "application/json");
                        return params;
                    }
                };

        // With Volley's DefaultRetryPolicy each retry adds timeout × multiplier to the timeout. A
        // multiplier of 1 doubles it: 8000 ms, then 16000 ms, then 32000 ms over three attempts.
        // That makes up to about 56 s before the error listener runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                8000, // initial timeout in ms
                2,    // max retries
                1f    // backoff multiplier
        ));
        RequestQueues.getInstance(this)
                .addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Returns true only when nothing has to be asked. Otherwise it launches the system dialog for
     * just the missing permissions and returns false, which makes every onClick caller stop.
     * Example: on API 29 without READ_PHONE_STATE, the array sent is [READ_PHONE_STATE]. On API 30
     * with both permissions missing, both are sent in one request.
     */
    private boolean requestPhonePermissions() {
        List<String> permissionsToRequest = new ArrayList<>();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // ✅ Android 11+ (API 30+)
            int p1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS);
            if (p1 != PackageManager.PERMISSION_GRANTED)
                permissionsToRequest.add(Manifest.permission.READ_PHONE_NUMBERS);

            int p2 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (p2 != PackageManager.PERMISSION_GRANTED)
                permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);
        } else {
            // ✅ Android 10 o inferior (API 29 o menor)
            int p = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (p != PackageManager.PERMISSION_GRANTED)
                permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);
        }

        // The launcher's callback only refills the phone field, so a false return here ends the
        // current submit for good.
        if (!permissionsToRequest.isEmpty()) {
            permissionLauncher.launch(permissionsToRequest.toArray(new String[0]));
            return false; // espera el resultado del launcher
        }

        return true; // todos los permisos ya estaban concedidos
    }

    /**
     * Empty input, a missing stored password or an exception while hashing all give false. The
     * stored password is compared with hashPassword(passwordSalt, input), and passwordSalt is read
     * once in onCreate.
     */
    private boolean isCurrentPassword(String password) {
        if (password.length() == 0) {
            return false;
        }
        boolean isCurrent = false;
        // account is built only when the launching intent carried its bundle, so this lookup
        // relies on that bundle having been present.
        String storedPassword = accountManager.getPassword(account);
        if (TextUtils.isEmpty(storedPassword)) {
            return false;
        }
        try {
            // The comparison is exact string equality of the two hashes. Callers trim the typed
            // text first, so leading or trailing spaces never count as part of a password.
            String pwd = CipherUtils.hashPassword(passwordSalt, password);
            isCurrent = storedPassword.equals(pwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isCurrent;
    }

    /**
     * Adds a RotateFreeAlertDialogFragment under the given tag and returns it so the caller can
     * keep a reference. checkDuplicateUser passes dialog type 2, the id that onPositive, onNeutral
     * and onCancel react to.
     */
    private DialogFragment showContactDialog(String dialogTag, int dialogType, String title,
                                  String message, String okButton, String cancelButton) {
        RotateFreeAlertDialogFragment dialogFragment =
                RotateFreeAlertDialogFragment.newTextInstance(dialogType, title, message, okButton, cancelButton);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(dialogFragment, dialogTag);
        // commitAllowingStateLoss lets this run from the Volley reply even when the activity has
        // already saved its state; the dialog may then be lost on restore instead of causing an
        // exception.
        transaction.commitAllowingStateLoss();
        return dialogFragment;
    }

    /**
     * Fills the number field from MyApplication's stored phone number after refreshing
     * application.currentIccid from the SIM. A missing SIM shows an alert and leaves the field
     * alone. An empty SIM id shows an alert and closes the screen.
     */
    private void fillPhoneNumberFromSim() {
        if (!AppUtils.isSimReady(this)) {
            AppUtils.showOkDialog(this, getString(R.string.Alert),
                    getString(R.string.Please_insert_your_SIM_card_firstD));
            return;
        }
        MyApplication application = (MyApplication) getApplicationContext();

        // The SIM id read here also becomes application.currentIccid, which onClick later compares
        // with the registered id to decide whether the SIM changed.
        String iccid = AppUtils.getSimSubscriptionId(this);
        if (TextUtils.isEmpty(iccid)) {
            AppUtils.showOkDialog(this, getString(R.string.Alert),
                    getString(R.string.Your_SIM_card_does_not_contain_valid_IDD));
            finish();
            return;
        }

        application.currentIccid = iccid;

        String registeredIccid = application.getIccid();
        // This local variable shadows the phoneNumber field. The field is left unchanged, and only
        // the text shown in the input changes.
        String phoneNumber = application.getPhoneNumber();
        if (TextUtils.isEmpty(registeredIccid)) {
            if (!TextUtils.isEmpty(application.currentIccid)) {
                telNumberInput.setText(phoneNumber);
            }
        } else {
            if (TextUtils.isEmpty(application.currentIccid) ||
                    registeredIccid.equals(application.currentIccid)) {
                if (!TextUtils.isEmpty(application.currentIccid)) {
                    telNumberInput.setText(phoneNumber);
                }
            } else {
                // A SIM that differs from the registered one still keeps the stored number when
                // the registered id is at least 18 characters. Example: a 19-character registered
                // id fills the field, while a 10-character one clears it so that the user has to
                // type a number.
                if (registeredIccid.length() >= 18) {
                    telNumberInput.setText(phoneNumber);
                } else {
                    telNumberInput.setText("");
                }
            }
        }
    }

    /**
     * Shows an AlertDialogFragment built from string resources under one fixed tag, with no check
     * for an existing dialog, so repeated calls stack dialogs. The dialogType becomes the id seen
     * in onPositive2: 1 for the change-and-uninstall confirmation, 3 for a denied permission, 5
     * for the password-reset question and 6 for information only.
     */
    private void showAlertDialog(int dialogType, int titleResId, int messageResId,
                                 int positiveButtonlabelResId, int negativeButtonlabelResId) {
        AlertDialogFragment dialogFragment =
                AlertDialogFragment.newResourceDialog(this, dialogType, titleResId, messageResId,
                        positiveButtonlabelResId, negativeButtonlabelResId);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(dialogFragment, "frldgldtrlagat");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same as showAlertDialog but takes literal title and message strings. onSystemEvent uses it
     * to include the returned e-mail address in the text.
     */
    private void showMessageDialog(int dialogType, String title, String message,
                                   int positiveButtonlabelResId, int negativeButtonlabelResId) {
        AlertDialogFragment dialogFragment =
                AlertDialogFragment.newTextDialog(this, dialogType, title, message,
                        positiveButtonlabelResId, negativeButtonlabelResId);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(dialogFragment, "frldgldtrlagat");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Switches the shared layout to the role-change form. Only the current-password field and the
     * change button stay in use, the new-password and phone inputs and the other action buttons
     * are hidden, and earlier input is cleared. It is called from onClick once operationType is 3
     * and from onCreate when restoring that state.
     */
    private void showRoleChangeUi() {
        setTitle(getString(R.string.Account_Role_Change));

        String noticeMessage = "";
        alertMessageView.setText("");
        currentPasswordInput.setText("");
        newPasswordInput.setText("");
        confirmPasswordInput.setText("");
        if (!currentPasswordInput.isFocused()) {
            currentPasswordInput.requestFocus();
        }

        MyApplication application = (MyApplication) getApplicationContext();
        // The notice names the opposite role of the running mode. When neither isModeOne nor
        // isModeTwo holds, the notice stays empty but is still made visible.
        if (application.isModeOne()) {
            noticeMessage = getString(R.string.Your_account_role_will_be_changed_to_Tracker_roleD) +
                    "\n" +
                    getString(R.string.SENTENCE_If_you_change_your_account_roleC_the_user_interface_and_behavior_will_be_completely_changed_to_the_new_roleD);
        } else if (application.isModeTwo()) {
            noticeMessage = getString(R.string.Your_account_role_will_be_changed_to_Controller_roleD) +
                    "\n" +
                    getString(R.string.SENTENCE_If_you_change_your_account_roleC_the_user_interface_and_behavior_will_be_completely_changed_to_the_new_roleD);
        }

        noticeView.setText(noticeMessage);
        noticeView.setVisibility(View.VISIBLE);
        passwordChangeButton.setVisibility(View.GONE);
        forgotPasswordButton.setVisibility(View.GONE);
        newPasswordLayout.setVisibility(View.GONE);
        telNumberLabel.setVisibility(View.GONE);
        telNumberInput.setVisibility(View.GONE);
        changeButton.setText(getString(R.string.Account_Role_Change));
        withdrawalButton.setVisibility(View.GONE);
        roleChangeButton.setVisibility(View.GONE);
    }

    /**
     * Called from onCreate when the restored operationType is 1. It is the only form that hides
     * currentPasswordInput, because a reset sends only the new password and the phone number.
     */
    private void showResetPasswordUi() {
        setTitle(getString(R.string.Reset_Password));

        alertMessageView.setText("");
        currentPasswordInput.setText("");
        newPasswordInput.setText("");
        confirmPasswordInput.setText("");
        if (!newPasswordInput.isFocused()) {
            newPasswordInput.requestFocus();
        }

        noticeView.setVisibility(View.GONE);
        passwordChangeButton.setVisibility(View.GONE);
        forgotPasswordButton.setVisibility(View.GONE);
        // With the current-password field gone, focus has been moved to newPasswordInput above
        // instead.
        currentPasswordInput.setVisibility(View.GONE);
        newPasswordLayout.setVisibility(View.VISIBLE);
        telNumberLabel.setVisibility(View.GONE);
        telNumberInput.setVisibility(View.GONE);
        changeButton.setText(getString(R.string.Reset_Password));
        withdrawalButton.setVisibility(View.GONE);
        roleChangeButton.setVisibility(View.GONE);
    }

    /**
     * Switches to the withdrawal form with a warning that depends on the mode. Like the
     * role-change form, it leaves only the current-password field and the change button for the
     * user.
     */
    private void showWithdrawalUi() {
        setTitle(getString(R.string.Account_Withdrawal));

        String noticeMessage = "";
        alertMessageView.setText("");
        currentPasswordInput.setText("");
        newPasswordInput.setText("");
        confirmPasswordInput.setText("");
        if (!currentPasswordInput.isFocused()) {
            currentPasswordInput.requestFocus();
        }
        MyApplication application = (MyApplication) getApplicationContext();
        // The warning always starts with the be-careful line. The second part comes from isModeOne
        // or isModeTwo and is missing when neither holds.
        noticeMessage = getString(R.string.Please_be_carefulD) + "\n\n";
        if (application.isModeOne()) {
            noticeMessage += getString(R.string.SENTENCE_If_you_withdraw_your_accountC_you_cannot_rejoin_using_the_same_account_name_for_a_very_long_period_of_timeD);
        } else if (application.isModeTwo()) {
            noticeMessage += getString(R.string.SENTENCE_If_you_withdraw_your_accountC_all_your_waypoints_and_pickup_records_will_be_deleted);
        }
        noticeView.setText(noticeMessage);
        noticeView.setVisibility(View.VISIBLE);
        passwordChangeButton.setVisibility(View.GONE);
        forgotPasswordButton.setVisibility(View.GONE);
        newPasswordLayout.setVisibility(View.GONE);
        telNumberLabel.setVisibility(View.GONE);
        telNumberInput.setVisibility(View.GONE);
        changeButton.setText(getString(R.string.Account_Withdrawal));
        withdrawalButton.setVisibility(View.GONE);
        roleChangeButton.setVisibility(View.GONE);
    }

    /**
     * Copies the "userdata" bundle returned by the sign-up into MyApplication: secret key, object
     * id, timestamps, SIM id and operation mode. The bundle must be present, and usrOprMd must be
     * a decimal integer string, because Integer.parseInt throws NumberFormatException on null or
     * other text.
     */
    private void saveUserData(Intent intent) {
        Bundle bundle = intent.getBundleExtra("userdata");
        String userId = bundle.getString("usrObjId");
        String key = bundle.getString("usrKySlt");
        String createdTimeStamp = bundle.getString("usrCrtdAt");
        String iccid = bundle.getString("usrIccid");
        String operationModeString = bundle.getString("usrOprMd");
        int operationMode = Integer.parseInt(operationModeString);
        String withdrawnTimeStamp = bundle.getString("usrWthdrnTm");

        MyApplication application = (MyApplication) getApplicationContext();
        // This mode check runs before setOperationMode below stores the returned mode. Only in
        // that case, with a returned mode of 1 and TrackerReportService already running, is the
        // service sent an intent carrying two int extras of 20.
        if (application.isModeTwo()) {
            if (operationMode == 1) {
                if (AppUtils.isServiceRunning(this, TrackerReportService.class)) {
                    Intent targetIntent = new Intent(this, TrackerReportService.class);
                    targetIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                    targetIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 20);
                    // From API 26 a service has to be started with startForegroundService. Below
                    // that, startService is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(targetIntent);
                    } else {
                        startService(targetIntent);
                    }
                }
            }
        }

        application.setSecretKey(key);
        application.setUserObjectId(userId);
        application.setCreatedTimestamp(createdTimeStamp);
        application.setWithdrawnTimestamp(withdrawnTimeStamp);
        application.setIccid(iccid);
        application.setOperationMode(operationMode);
        // currentIccid is also set to the returned id, so a later comparison in onClick between
        // getIccid and currentIccid sees the two as equal.
        application.currentIccid = iccid;
    }

    /**
     * Stores the sign-up result and reports whether the phone number changed. It writes the
     * password and the account to AccountManager, copies the user data through saveUserData, and
     * compares the returned usrPhne with the stored number. application.getPhoneNumber() must be
     * non-null for that comparison. Example: stored "+541112345678" and returned "+541112345678"
     * give false and start no worker.
     */
    private boolean saveAccountCredentials(Intent intent) {
        String password = intent.getStringExtra("SRPSWRESDYK");
        accountManager.setPassword(account, password);
        Bundle bundle = intent.getBundleExtra("userdata");
        // The password set just above and the account added here use the same value. If the
        // account already exists, AccountManager keeps it, and the setPassword call is the step
        // that updates its stored password.
        accountManager.addAccountExplicitly(account, password, bundle);
        saveUserData(intent);

        boolean needToUpdate = false;
        String newPhoneNumber = bundle.getString("usrPhne");

        MyApplication application = (MyApplication) getApplicationContext();
        if (!application.getPhoneNumber().equals(newPhoneNumber)) {
            needToUpdate = true;
            application.setPhoneNumber(newPhoneNumber);
        }

        if (needToUpdate) {
            // A changed number starts a background job with the new number and the account name.
            // The action string differs between the two modes, and mode two also calls
            // updatePairingStatus with code 18 first. When neither mode holds, the number is still
            // saved but no job starts.
            if (application.isModeOne()) {
                Bundle workerBundle = new Bundle();
                workerBundle.putString("NWWNPHNNMBRENWA", newPhoneNumber);
                workerBundle.putString("SRNMEANRA", accountName);
                OverallJobIntentService.startAction(this, "com.cyvenex.geo_quest.geofamily.action.jbisctncntrllrphnnmchgemerns", workerBundle);
            } else if (application.isModeTwo()) {
                ParseDotComApi2 parseDotComApi = new ParseDotComApi2();
                parseDotComApi.updatePairingStatus(this, application.getAuthToken(),
                        application.getUsername(), 18);
                Bundle workerBundle = new Bundle();
                workerBundle.putString("NWWNPHNNMBRENWA", newPhoneNumber);
                workerBundle.putString("SRNMEANRA", accountName);
                OverallJobIntentService.startAction(this, "com.cyvenex.geo_quest.geofamily.action.jbisctntrckrphnnmchgemer", workerBundle);
            }
        }

        return needToUpdate;
    }

    /**
     * Called by the headless fragment when its task is cancelled. It clears both request flags so
     * that onClick accepts a new submit.
     */
    @Override
    public void onTaskCancelled() {
        progressCircle.setVisibility(View.GONE);
        alertMessageView.setText(getString(R.string.Cancelled));
        requestPending = false;
        requestInProgress = false;
    }

    /**
     * Only error code 3 is handled: a toast explains that the app needs the permission, then
     * onBackPressed runs. onBackPressed still refuses to close while the progress circle is
     * showing.
     */
    @Override
    public void onCancelled(int errCode) {
        if (errCode == 3) {
            CustomToast.showLong(this, getString(R.string.The_app_is_unable_to_function_without_the_permissionD));
            this.onBackPressed();
        }
    }

    /**
     * Error replies keep the screen open and success replies close it. In both cases
     * requestInProgress is cleared at the end, while requestPending is reset only on error.
     */
    @Override
    public void onResult(Intent intent) {
        progressCircle.setVisibility(View.GONE);
        Integer eventData = 0;
        if (intent.hasExtra("ERRMSGSEMYK")) {
            String errorMessage = intent.getStringExtra("ERRMSGSEMYK");
            // String.valueOf(404) is "404", so any error text containing those three digits
            // anywhere takes the invalid-credentials branch and clears both new-password fields.
            // Every other error text gets the generic in-progress network message.
            if (errorMessage.contains(String.valueOf(404))) {
                alertMessageView.setText(getString(R.string.Invalid_email_address_or_passwordD));
                newPasswordInput.setText("");
                confirmPasswordInput.setText("");
            } else {
                alertMessageView.setText(getString(R.string.Network_problem_occurred_while_in_progressD));
            }
            requestPending = false;
        } else {
            // Also starts the phone-change job when the number changed. The return value decides
            // the event below.
            boolean isPhoneNumberChanged = saveAccountCredentials(intent);
            MyApplication application = (MyApplication) getApplicationContext();

            // Events for operations 0 and 1: when the request came through the confirmation
            // dialog, code -2 is posted. The exception is a changed phone number in mode two,
            // where no event is posted here because saveAccountCredentials has already started
            // that mode's job.
            if (operationType == 0 || operationType == 1) {
                if (requestPending) {
                    if (!isPhoneNumberChanged) {
                        EventBus.getDefault()
                                .post(new SystemEvent(9, -2, eventData));
                    } else {
                        if (application.isModeOne()) {
                            EventBus.getDefault()
                                    .post(new SystemEvent(9, -2, eventData));
                        } else if (application.isModeTwo()) {
                        }
                    }
                } else {
                    // A direct, unconfirmed phone or password change first cancels tracker
                    // notification 58. Both operations 0 and 1 then post type 9 with code 0.
                    if (operationType == 0) {
                        AppUtils.cancelTrackerNotification(this, 58, (TrackerItem) null);
                    }
                    EventBus.getDefault()
                            .post(new SystemEvent(9, 0, eventData));
                }
            } else if (operationType == 2) {
                // Withdrawal always posts type 15 with code 0, whatever requestPending holds.
                EventBus.getDefault()
                        .post(new SystemEvent(15, 0, eventData));
            } else if (operationType == 3) {
                // Notification channels exist from API 26, so channel removal is limited to those
                // versions. Notification counts are cleared on every version before the type-23
                // event.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    application.getPreferenceHelper().removeChannels(this);
                }
                application.clearNotificationCounts();
                if (requestPending) {
                    EventBus.getDefault()
                            .post(new SystemEvent(23, -2, eventData));
                } else {
                    EventBus.getDefault()
                            .post(new SystemEvent(23, 0, eventData));
                }
            }
            this.finish();
        }
        requestInProgress = false;
    }

    /**
     * Opens an e-mail draft to the app's contact address after the contact dialog's positive
     * button. It only acts for dialog id 2 with a nonzero contactCode. The subject suffix follows
     * the operation, and the body lists the account, the contact code, the app version, the
     * country code and the API level.
     */
    @Override
    public void onPositive(int dialogId) {
        if (dialogId != 2) {
            return;
        }
        // A zero code means the contact dialog's state was already reset, for example by onNeutral
        // or onCancel, so no draft is opened.
        if (contactCode == 0) return;
        String appVersion = "";
        try {
            appVersion =
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String geoquestMailAddress =
                getString(R.string.geofamily_app_email_address);
        String[] mailAddresses = new String[1];
        mailAddresses[0] = geoquestMailAddress;

        String mailSubject = getString(R.string.Contact_Us);

        // Only a phone change (operation 0, changeType 0) or a role change (operation 3) adds a
        // suffix to the subject. Any other case sends just the localized "Contact Us" title.
        if (operationType == 0) {
            if (changeType == 0) {
                mailSubject += " - AccountChange: There is another account with the same phone number in user community";
            }
        } else if (operationType == 3) {
            mailSubject += " - AccountChange: There is another account with the same role in user community";
        }

        MyApplication application = (MyApplication) getApplicationContext();
        // Example body: a username, then "Contact ID: 5", the version name or an empty string if
        // the package lookup failed, the country code and "Android API: 33", separated by newlines
        // and ending with a blank line.
        String message = this.getString(R.string.Account) + ": " + application.getUsername() + "\n" +
                "Contact ID: " + contactCode + "\n" +
                this.getString(R.string.Version) + ": " + appVersion + "\n" +
                "CountryCode: " + AppUtils.getCountryCode(this) + "\n" +
                "Android API: " + Build.VERSION.SDK_INT + "\n\n";
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, mailAddresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        // With no e-mail app installed, ACTION_SENDTO has no handler and a toast is shown instead.
        try {
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            CustomToast.showLong(this.getApplicationContext(),
                    this.getString(R.string.Please_install_the_email_app_first_and_processD));
        }
        // Reset after every attempt, whether or not a mail app opened, so the next contact dialog
        // needs a fresh code from checkDuplicateUser.
        contactCode = 0;
    }

    @Override
    public void onPositive2(int dialogId) {
        switch (dialogId) {
            // Case 1 resumes a submit that onClick stopped because the registered SIM id was
            // shorter than 18 characters and differed from the current one. Every request started
            // from here passes true as the last requestSignUp argument, in place of the SIM
            // comparison.
            case 1: {
                if (!AppUtils.isNetworkAvailable(this)) {
                    alertMessageView.setText(getString(R.string.Network_connection_problemD_Try_again_laterD));
                    return;
                }

                MyApplication application = (MyApplication) getApplicationContext();

                int accountType;
                if (operationType == 0 || operationType == 1) {
                    if (application.isModeOne()) {
                        accountType = 1;
                    } else if (application.isModeTwo()) {
                        accountType = 2;
                    } else {
                        accountType = 0;
                    }
                    // The prefix rules run again on the already formatted number. Example:
                    // "+5215512345678" becomes "+525512345678"; replace matches every occurrence,
                    // but "+" appears only at the start, so only the prefix is changed.
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        if (phoneNumber.startsWith("+549")) {
                            phoneNumber =
                                    phoneNumber.replace("+549", "+54");
                            phoneNumber =
                                    AppUtils.normalizeArgentinaNumber(phoneNumber);
                            CustomToast.showLong(this,
                                    getString(R.string.SENTENCE_The_Argentine_phone_number_has_been_changed_to_a_number_to_receive_SMSD));
                        } else if (phoneNumber.startsWith("+54")) {
                            phoneNumber =
                                    AppUtils.normalizeArgentinaNumber(phoneNumber);
                        } else if (phoneNumber.startsWith("+521")) {
                            phoneNumber =
                                    phoneNumber.replace("+521", "+52");
                            CustomToast.showLong(this,
                                    getString(R.string.SENTENCE_The_Mexican_phone_number_has_been_changedD));
                        }
                    }
                    // A phone change goes through the duplicate check. A password change or a
                    // reset sends currentPhone, whereas the onClick path for operation 1 sends the
                    // entered number.
                    if (operationType == 0) {
                        if (changeType == 0) {
                            checkDuplicateUser(operationType, password, phoneNumber,
                                    accountType, true);
                        } else if (changeType == 1) {
                            requestInProgress = true;
                            headlessFragment.requestSignUp(accountType, password, currentPhone, false,
                                    true);
                        }
                    } else {
                        requestInProgress = true;
                        headlessFragment.requestSignUp(accountType, password, currentPhone, false,
                                true);
                    }
                } else if (operationType == 2) {
                    // Withdrawal in mode one signs up directly with the fourth argument true. Mode
                    // two first updates the pairing status with code 15 and continues when
                    // onSystemEvent receives a type-14 event.
                    if (application.isModeOne()) {
                        requestInProgress = true;
                        headlessFragment.requestSignUp(1, password,
                                currentPhone, true, true);
                    } else if (application.isModeTwo()) {
                        requestInProgress = true;
                        progressCircle.setVisibility(View.VISIBLE);
                        ParseDotComApi2 parseDotComApi = new ParseDotComApi2();
                        parseDotComApi.updatePairingStatus(this, application.getAuthToken(),
                                application.getUsername(), 15);
                    }
                } else if (operationType == 3) {
                    // A role change checks duplicates under the other role: mode one asks as
                    // account type 2 and mode two as type 1. When neither mode holds, 0 makes
                    // checkDuplicateUser return without a request.
                    if (application.isModeOne()) {
                        accountType = 2;
                    } else if (application.isModeTwo()) {
                        accountType = 1;
                    } else {
                        accountType = 0;
                    }
                    checkDuplicateUser(operationType, password, currentPhone, accountType, true);
                }
                // Set after the request has been started. Volley replies come later on the main
                // thread, so their resets to false still take effect after this line.
                requestPending = true;
            }
            break;

            case 3: {
                // Dialog 3 follows a denied phone permission. Backing out is refused while the
                // progress circle is visible.
                onBackPressed();
            }
            break;

            case 5: {
                // The withdrawn timestamp is read as milliseconds since the epoch. A nonzero value
                // in the past blocks the reset. Example: "0" passes, while a value earlier than
                // now shows a toast and stops. Long.valueOf throws NumberFormatException on text
                // that is not numeric.
                String withdrawnTimestamp = ((MyApplication) getApplicationContext()).getWithdrawnTimestamp();
                if (!TextUtils.isEmpty(withdrawnTimestamp)) {
                    long withdrawnTime = Long.valueOf(withdrawnTimestamp).longValue();
                    if (withdrawnTime != 0L && withdrawnTime < System.currentTimeMillis()) {
                        CustomToast.showLong(this, getString(R.string.Withdrawn_accountD));
                        return;
                    }
                }

                if (!AppUtils.isSimReady(this)) {
                    CustomToast.showLong(this,
                            getString(R.string.Please_insert_your_SIM_card_firstD));
                    return;
                }

                if (!AppUtils.isNetworkAvailable(this)) {
                    CustomToast.showLong(this,
                            getString(R.string.Network_connection_problemD_Try_again_laterD));
                    return;
                }

                // The current-password field is cleared before the reset request is sent.
                // emailProgressBar stays visible until onSystemEvent handles a type-32 event.
                this.currentPasswordInput.setText("");
                ParseDotComApi2 parseDotComApi = new ParseDotComApi2();
                parseDotComApi.requestPasswordReset(this, accountName);
                emailProgressBar.setVisibility(View.VISIBLE);
            }
            break;

            default:
                break;
        }
    }

    /**
     * Resetting the code here and in onCancel ties it to the open contact dialog, so a later
     * onPositive for id 2 cannot send a stale code.
     */
    @Override
    public void onNeutral(int dialogId) {
        if (dialogId == 2) {
            contactCode = 0;
        }
    }

    /**
     * The progress circle shown here is also what makes onClick and onBackPressed ignore the user
     * while a task runs.
     */
    @Override
    public void onTaskStarted() {
        progressCircle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNeutral2(int dialogId) {
    }

    @Override
    public void onCancel(int dialogId) {
        if (dialogId == 2) {
            contactCode = 0;
        }
    }

    @Override
    public void onNegative(int dialogId) {
    }

    @Override
    public void onNegative2(int dialogId) {
    }

    /**
     * The visible progress circle is the lock. The Up button in onOptionsItemSelected, onCancelled
     * and dialog 3 all route through this method, so none of them can close the screen
     * mid-request.
     */
    @Override
    public void onBackPressed() {
        if (progressCircle.getVisibility() == View.VISIBLE) {
            CustomToast.showLong(this, getString(R.string.Not_Allowed));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Taps are ignored while the progress circle shows. The change button additionally respects
     * requestInProgress, and the role-change and withdrawal buttons query the local tracker table
     * to decide whether their form may open.
     */
    public void onClick(View view) {
        if (progressCircle.getVisibility() == View.VISIBLE) {
            return;
        }

        final MyApplication application = (MyApplication) getApplicationContext();

        switch (view.getId()) {
            // Moves to the password-change form by setting changeType to 1. operationType stays 0,
            // so the change button keeps using the operation-0 path.
            case R.id.BUTTON_PASSWORD_CHANGE:
                setTitle(getString(R.string.Password_Change));
                changeButton.setText(getString(R.string.Password_Change));
                changeType = 1;
                passwordChangeButton.setVisibility(View.GONE);
                forgotPasswordButton.setVisibility(View.GONE);
                newPasswordLayout.setVisibility(View.VISIBLE);
                telNumberLabel.setVisibility(View.GONE);
                telNumberInput.setVisibility(View.GONE);
                withdrawalButton.setVisibility(View.GONE);
                roleChangeButton.setVisibility(View.GONE);
                alertMessageView.setText("");
                break;

            case R.id.BUTTON_FORGOT_PASSWORD_Q:
                alertMessageView.setText("");
                // Dialog 5 asks for confirmation. Its positive button runs the reset in
                // onPositive2 case 5.
                showAlertDialog(5,
                        R.string.Reset_Password,
                        R.string.Are_you_sure_you_want_to_reset_your_passwordQ,
                        R.string.Button_RESET,
                        R.string.Button_CANCEL);
                break;

            case R.id.BUTTON_CHANGE:
                // The check runs before any field is read. A submit still waiting for the server
                // cannot be duplicated even if the circle has been hidden.
                if (requestInProgress) {
                    return;
                }
                // The steps run in a fixed order: verify the current password, pick the password
                // to send, format and normalize the number, reject unchanged input, check the SIM,
                // permissions and SIM id, check the network and the mode, and only then call the
                // server.
                if (operationType == 0) {
                    AppUtils.hideKeyboardForView(this, this.confirmPasswordInput);
                    alertMessageView.setText("");

                    // Verified against the stored hash for both change types. A wrong password
                    // clears all three password fields and returns focus to the first one.
                    String currentPassword = currentPasswordInput.getText().toString().trim();
                    if (isCurrentPassword(currentPassword) == false) {
                        alertMessageView.setText(getString(R.string.Invalid_current_passwordD));
                        currentPasswordInput.setText("");
                        newPasswordInput.setText("");
                        confirmPasswordInput.setText("");
                        if (!currentPasswordInput.isFocused()) {
                            currentPasswordInput.requestFocus();
                        }
                        return;
                    }

                    // A phone-only change sends the verified current password unchanged.
                    if (changeType == 0) {
                        password = currentPassword;
                    } else if (changeType == 1) {
                        String newPassword = newPasswordInput.getText().toString().trim();
                        String reNewPassword = confirmPasswordInput.getText().toString().trim();
                        if (!newPassword.equals(reNewPassword)) {
                            alertMessageView.setText(getString(R.string.Passwords_are_not_matchedD));
                            newPasswordInput.setText("");
                            confirmPasswordInput.setText("");
                            if (!newPasswordInput.isFocused()) {
                                newPasswordInput.requestFocus();
                            }
                            return;
                        }
                        // After trimming, at least 6 characters are required. Example: "abc12" (5)
                        // is rejected and "abc123" (6) is accepted.
                        if (newPassword.length() <= 5) {
                            alertMessageView.setText(getString(R.string.Password_requires_more_than_5_characters_or_digitsD));
                            newPasswordInput.setText("");
                            confirmPasswordInput.setText("");
                            if (!newPasswordInput.isFocused()) {
                                newPasswordInput.requestFocus();
                            }
                            return;
                        }
                        password = newPassword;
                    } else {
                        return;
                    }

                    String phoneNumberEntered = telNumberInput.getText().toString().trim();
                    String countryCode = "";

                    // The SIM's ISO country code lets formatPhoneE164 turn a local number into
                    // international form. Without one, the user must type a number that starts
                    // with "+".
                    TelephonyManager telephonyManager =
                            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        countryCode = telephonyManager.getSimCountryIso();
                    }

                    if (!TextUtils.isEmpty(countryCode)) {
                        phoneNumber =
                                AppUtils.formatPhoneE164(this, phoneNumberEntered,
                                        countryCode);
                    } else {
                        if (!phoneNumberEntered.startsWith("+")) {
                            alertMessageView.setText(getString(R.string.Enter_phone_number_in_international_formatD));
                            telNumberInput.setText("");
                            return;
                        }

                        // An optional "+", a first digit from 1 to 9, then 1 to 14 more digits, so
                        // 2 to 15 digits in total. Example: "+541112345678" (12 digits) matches,
                        // while "+0123" and "+5" do not.
                        String pattern = "^\\+?[1-9]\\d{1,14}$";
                        Pattern r = Pattern.compile(pattern);
                        Matcher m = r.matcher(phoneNumberEntered);
                        if (m.matches()) {
                            phoneNumber = phoneNumberEntered;
                        } else {
                            phoneNumber = "";
                        }
                    }
                    // TextUtils.isEmpty also treats a null from formatPhoneE164 as invalid. This
                    // runs for changeType 1 too, when the number field is hidden, so its text,
                    // usually filled from the SIM in onCreate, must still pass.
                    if (TextUtils.isEmpty(phoneNumberEntered) ||
                            TextUtils.isEmpty(phoneNumber)) {
                        alertMessageView.setText(getString(R.string.Invalid_phone_numberD));
                        telNumberInput.setText("");
                        return;
                    }

                    // "+549" is tested before "+54" because the shorter prefix also matches it.
                    // Example: "+5491122334455" becomes "+541122334455" and is then passed through
                    // normalizeArgentinaNumber. A "+521" number only loses the 1.
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        if (phoneNumber.startsWith("+549")) {
                            phoneNumber =
                                    phoneNumber.replace("+549", "+54");
                            phoneNumber =
                                    AppUtils.normalizeArgentinaNumber(phoneNumber);
                            CustomToast.showLong(this,
                                    getString(R.string.SENTENCE_The_Argentine_phone_number_has_been_changed_to_a_number_to_receive_SMSD));
                        } else if (phoneNumber.startsWith("+54")) {
                            phoneNumber =
                                    AppUtils.normalizeArgentinaNumber(phoneNumber);
                        } else if (phoneNumber.startsWith("+521")) {
                            phoneNumber =
                                    phoneNumber.replace("+521", "+52");
                            CustomToast.showLong(this,
                                    getString(R.string.SENTENCE_The_Mexican_phone_number_has_been_changedD));
                        }
                    }

                    // Nothing has changed only when the number equals the stored one and both SIM
                    // ids are non-empty and equal. An empty registered id lets an identical number
                    // through.
                    if (changeType == 0) {
                        if (phoneNumber.equals(application.getPhoneNumber())) {
                            if (!TextUtils.isEmpty(application.getIccid())) {
                                if (!TextUtils.isEmpty(application.currentIccid)) {
                                    if (application.getIccid().equals(application.currentIccid)) {
                                        alertMessageView.setText(getString(R.string.Nothing_has_changedD));

                                        return;
                                    }
                                }
                            }
                        }
                    } else if (changeType == 1) {
                        // For a password change, currentPassword equals password only when the new
                        // password is the same as the current one. Together with an unchanged
                        // number and SIM, that counts as no change.
                        if (currentPassword.equals(password)) {
                            if (phoneNumber.equals(application.getPhoneNumber())) {
                                if (!TextUtils.isEmpty(application.getIccid())) {
                                    if (!TextUtils.isEmpty(application.currentIccid)) {
                                        if (application.getIccid().equals(application.currentIccid)) {
                                            alertMessageView.setText(getString(R.string.Nothing_has_changedD));
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // registeredIccid is taken before currentIccid is refreshed from the SIM
                    // below.
                    String registeredIccid = application.getIccid();
                    boolean iccidChanged = false;

                    // An empty current SIM id leaves iccidChanged false. A differing id with a
                    // registered id of 18 or more characters sets it to true. A differing id with
                    // a shorter registered id opens confirmation dialog 1 and stops; onPositive2
                    // case 1 resumes from there.
                    if (!AppUtils.isSimReady(this)) {
                        AppUtils.showOkDialog(this, getString(R.string.Alert),
                                getString(R.string.Please_insert_your_SIM_card_firstD));
                        return;
                    } else {
                        // On a false return the permission request is already showing, and the
                        // user has to tap the change button again once it is granted.
                        if (!requestPhonePermissions()) {
                            return;
                        }
                        if (TextUtils.isEmpty(registeredIccid)) {
                            application.currentIccid = AppUtils.getSimSubscriptionId(this);
                        } else {
                            application.currentIccid = AppUtils.getSimSubscriptionId(this);
                            if (!TextUtils.isEmpty(application.currentIccid)) {
                                if (!registeredIccid.equals(application.currentIccid)) {
                                    // Example: a registered 19-character id and a new 19-character
                                    // id set iccidChanged to true and continue. A registered
                                    // 10-character id that differs triggers the dialog instead.
                                    if (registeredIccid.length() >= 18) {
                                        iccidChanged = true;
                                    } else {
                                        iccidChanged = false;
                                        showAlertDialog(1,
                                                R.string.Confirm,
                                                R.string.SENTENCE_Are_you_sure_you_want_to_change_the_account_and_then_uninstallQ,
                                                R.string.Button_CHANGE_N_UNINSTALL,
                                                R.string.Button_CANCEL);
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    if (!AppUtils.isNetworkAvailable(this)) {
                        alertMessageView.setText(getString(R.string.Network_connection_problemD_Try_again_laterD));
                        return;
                    }

                    // When neither mode holds, the operation-0 path returns silently, while the
                    // reset path below would use account type 0.
                    int accountType;
                    if (application.isModeOne()) {
                        accountType = 1;
                    } else if (application.isModeTwo()) {
                        accountType = 2;
                    } else {
                        return;
                    }

                    // A phone change is sent through the duplicate check with the entered number.
                    // A password change skips that check and signs up with currentPhone.
                    if (changeType == 0) {
                        checkDuplicateUser(operationType, password, phoneNumber,
                                accountType, iccidChanged);
                    } else if (changeType == 1) {
                        requestInProgress = true;
                        headlessFragment.requestSignUp(accountType, password, currentPhone, false,
                                iccidChanged);
                    }
                } else if (operationType == 1) {
                    // The reset form has no current-password field, so this path checks only the
                    // new password pair. The first check also rejects an empty new password.
                    AppUtils.hideKeyboardForView(this, this.confirmPasswordInput);
                    alertMessageView.setText("");

                    if (changeType == 1) {
                        String newPassword = newPasswordInput.getText().toString().trim();
                        String reNewPassword = confirmPasswordInput.getText().toString().trim();
                        if (TextUtils.isEmpty(newPassword) || !newPassword.equals(reNewPassword)) {
                            alertMessageView.setText(getString(R.string.Passwords_are_not_matchedD));
                            newPasswordInput.setText("");
                            confirmPasswordInput.setText("");
                            if (!newPasswordInput.isFocused()) {
                                newPasswordInput.requestFocus();
                            }
                            return;
                        }
                        if (newPassword.length() <= 5) {
                            alertMessageView.setText(getString(R.string.Password_requires_more_than_5_characters_or_digitsD));
                            newPasswordInput.setText("");
                            confirmPasswordInput.setText("");
                            if (!newPasswordInput.isFocused()) {
                                newPasswordInput.requestFocus();
                            }
                            return;
                        }
                        password = newPassword;
                    } else {
                        return;
                    }

                    String phoneNumberEntered = telNumberInput.getText().toString().trim();
                    String countryCode = "";

                    TelephonyManager telephonyManager =
                            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        countryCode = telephonyManager.getSimCountryIso();
                    }

                    if (!TextUtils.isEmpty(countryCode)) {
                        phoneNumber =
                                AppUtils.formatPhoneE164(this, phoneNumberEntered,
                                        countryCode);
                    } else {
                        if (!phoneNumberEntered.startsWith("+")) {
                            alertMessageView.setText(getString(R.string.Enter_phone_number_in_international_formatD));
                            telNumberInput.setText("");
                            return;
                        }

                        String pattern = "^\\+?[1-9]\\d{1,14}$";
                        Pattern r = Pattern.compile(pattern);
                        Matcher m = r.matcher(phoneNumberEntered);
                        if (m.matches()) {
                            phoneNumber = phoneNumberEntered;
                        } else {
                            phoneNumber = "";
                        }
                    }
                    if (TextUtils.isEmpty(phoneNumberEntered) ||
                            TextUtils.isEmpty(phoneNumber)) {
                        alertMessageView.setText(getString(R.string.Invalid_phone_numberD));
                        telNumberInput.setText("");
                        return;
                    }

                    if (!TextUtils.isEmpty(phoneNumber)) {
                        if (phoneNumber.startsWith("+549")) {
                            phoneNumber =
                                    phoneNumber.replace("+549", "+54");
                            phoneNumber =
                                    AppUtils.normalizeArgentinaNumber(phoneNumber);
                            CustomToast.showLong(this,
                                    getString(R.string.SENTENCE_The_Argentine_phone_number_has_been_changed_to_a_number_to_receive_SMSD));
                        } else if (phoneNumber.startsWith("+54")) {
                            phoneNumber =
                                    AppUtils.normalizeArgentinaNumber(phoneNumber);
                        } else if (phoneNumber.startsWith("+521")) {
                            phoneNumber =
                                    phoneNumber.replace("+521", "+52");
                            CustomToast.showLong(this,
                                    getString(R.string.SENTENCE_The_Mexican_phone_number_has_been_changedD));
                        }
                    }

                    // The same SIM and SIM-id rules as the operation-0 path apply here, with the
                    // same confirmation dialog for a short registered id.
                    String registeredIccid = application.getIccid();
                    boolean iccidChanged = false;

                    if (!AppUtils.isSimReady(this)) {
                        AppUtils.showOkDialog(this, getString(R.string.Alert),
                                getString(R.string.Please_insert_your_SIM_card_firstD));
                        return;
                    } else {
                        if (!requestPhonePermissions()) {
                            return;
                        }
                        if (TextUtils.isEmpty(registeredIccid)) {
                            application.currentIccid = AppUtils.getSimSubscriptionId(this);
                        } else {
                            application.currentIccid = AppUtils.getSimSubscriptionId(this);
                            if (!TextUtils.isEmpty(application.currentIccid)) {
                                if (!registeredIccid.equals(application.currentIccid)) {
                                    if (registeredIccid.length() >= 18) {
                                        iccidChanged = true;
                                    } else {
                                        iccidChanged = false;
                                        showAlertDialog(1,
                                                R.string.Confirm,
                                                R.string.SENTENCE_Are_you_sure_you_want_to_change_the_account_and_then_uninstallQ,
                                                R.string.Button_CHANGE_N_UNINSTALL,
                                                R.string.Button_CANCEL);
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    if (!AppUtils.isNetworkAvailable(this)) {
                        alertMessageView.setText(getString(R.string.Network_connection_problemD_Try_again_laterD));
                        return;
                    }

                    int accountType;
                    if (application.isModeOne()) {
                        accountType = 1;
                    } else if (application.isModeTwo()) {
                        accountType = 2;
                    } else {
                        accountType = 0;
                    }
                    // Unlike a password change, the reset sends the entered and normalized
                    // phoneNumber instead of currentPhone.
                    requestInProgress = true;
                    headlessFragment.requestSignUp(accountType, password, phoneNumber, false,
                            iccidChanged);
                } else if (operationType == 3 ||
                        operationType == 2) {
                    // Withdrawal and role change share one path: verify the current password, send
                    // it unchanged as the password, run the SIM, permission and network checks,
                    // then split by operation.
                    AppUtils.hideKeyboardForView(this, this.confirmPasswordInput);
                    alertMessageView.setText("");

                    String currentPassword = currentPasswordInput.getText().toString().trim();
                    if (isCurrentPassword(currentPassword) == false) {
                        alertMessageView.setText(getString(R.string.Invalid_current_passwordD));
                        currentPasswordInput.setText("");
                        newPasswordInput.setText("");
                        confirmPasswordInput.setText("");
                        if (!currentPasswordInput.isFocused()) {
                            currentPasswordInput.requestFocus();
                        }
                        return;
                    }
                    password = currentPassword;

                    // The SIM check and dialog 1 work as in the other branches. When the dialog is
                    // confirmed, onPositive2 case 1 takes over for withdrawal or role change.
                    String registeredIccid = application.getIccid();
                    boolean iccidChanged = false;

                    if (!AppUtils.isSimReady(this)) {
                        AppUtils.showOkDialog(this, getString(R.string.Alert),
                                getString(R.string.Please_insert_your_SIM_card_firstD));
                        return;
                    } else {
                        if (!requestPhonePermissions()) {
                            return;
                        }
                        if (TextUtils.isEmpty(registeredIccid)) {
                            application.currentIccid = AppUtils.getSimSubscriptionId(this);
                        } else {
                            application.currentIccid = AppUtils.getSimSubscriptionId(this);
                            if (!TextUtils.isEmpty(application.currentIccid)) {
                                if (!registeredIccid.equals(application.currentIccid)) {
                                    if (registeredIccid.length() >= 18) {
                                        iccidChanged = true;
                                    } else {
                                        iccidChanged = false;
                                        showAlertDialog(1,
                                                R.string.Confirm,
                                                R.string.SENTENCE_Are_you_sure_you_want_to_change_the_account_and_then_uninstallQ,
                                                R.string.Button_CHANGE_N_UNINSTALL,
                                                R.string.Button_CANCEL);
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    if (!AppUtils.isNetworkAvailable(this)) {
                        alertMessageView.setText(getString(R.string.Network_connection_problemD_Try_again_laterD));
                        return;
                    }

                    // When neither mode holds, a withdrawal starts nothing, leaving
                    // requestInProgress false and the circle hidden.
                    if (operationType == 2) {
                        if (application.isModeOne()) {
                            requestInProgress = true;
                            headlessFragment.requestSignUp(1, password,
                                    currentPhone, true, iccidChanged);
                        } else if (application.isModeTwo()) {
                            requestInProgress = true;
                            // The circle is shown directly on this path. The wait ends in
                            // onSystemEvent type 14, which either hides it or continues with
                            // requestSignUp.
                            progressCircle.setVisibility(View.VISIBLE);
                            ParseDotComApi2 parseDotComApi = new ParseDotComApi2();
                            parseDotComApi.updatePairingStatus(this, application.getAuthToken(),
                                    application.getUsername(), 15);
                        }
                    } else {
                        // Role change queries the duplicate check under the opposite role: mode
                        // one asks as account type 2, mode two as type 1.
                        int accountType;
                        if (application.isModeOne()) {
                            accountType = 2;
                        } else if (application.isModeTwo()) {
                            accountType = 1;
                        } else {
                            accountType = 0;
                        }
                        checkDuplicateUser(operationType, password, currentPhone, accountType,
                                iccidChanged);
                    }
                }
                break;

            case R.id.BUTTON_ACCOUNT_ROLE_CHANGE: {
                // Role change is offered only when no tracker row matches the username. Mode one
                // matches the controller_username column and mode two the username column. A null
                // cursor or an exception while counting leaves the count at 0, which allows the
                // change.
                boolean change_available = false;
                if (application.isModeOne()) {
                    String strWhere = "controller_username=?";
                    Cursor cursor =
                            getContentResolver().query(TrackerContentUri.contentUri,
                                    DatabaseColumns.trackerColumns, strWhere,
                                    new String[]{application.getUsername()},
                                    null, null);
                    int trackerCount = 0;
                    if (cursor != null) {
                        try {
                            trackerCount = cursor.getCount();
                        } catch (Exception e) {
                            e.printStackTrace();
                            trackerCount = 0;
                        } finally {
                            cursor.close();
                        }
                    }
                    if (trackerCount == 0) {
                        change_available = true;
                    }
                } else if (application.isModeTwo()) {
                    String strWhere = "username=?";
                    Cursor cursor =
                            getContentResolver().query(TrackerContentUri.contentUri,
                                    DatabaseColumns.trackerColumns, strWhere,
                                    new String[]{application.getUsername()},
                                    null, null);
                    int trackerCount = 0;
                    if (cursor != null) {
                        try {
                            trackerCount = cursor.getCount();
                        } catch (Exception e) {
                            e.printStackTrace();
                            trackerCount = 0;
                        } finally {
                            cursor.close();
                        }
                    }
                    if (trackerCount == 0) {
                        change_available = true;
                    }
                }

                // Setting operationType to 3 makes the next tap on the change button take the
                // role-change path, and onSaveInstanceState keeps that choice across recreation.
                if (change_available) {
                    operationType = 3;
                    showRoleChangeUi();
                } else {
                    if (application.isModeOne()) {
                        AppUtils.showOkDialog(this,
                                getString(R.string.Alert),
                                getString(R.string.You_can_change_your_account_role_after_the_service_period_for_all_trackers_has_expiredD));
                    } else if (application.isModeTwo()) {
                        AppUtils.showOkDialog(this,
                                getString(R.string.Alert),
                                getString(R.string.You_can_change_your_account_role_after_you_have_been_unpaired_from_the_controller_userD));
                    }
                }
                break;
            }

            case R.id.BUTTON_ACCOUNT_WITHDRAWAL:
                // Decides whether the withdrawal form may open. Mode one allows it only when no
                // tracker row matches controller_username. Mode two allows it only when the count
                // of rows matching username equals expiredCount.
                boolean withdrawal_available = false;
                if (application.isModeOne()) {
                    String strWhere = "controller_username=?";
                    Cursor cursor =
                            getContentResolver().query(TrackerContentUri.contentUri,
                                    DatabaseColumns.trackerColumns, strWhere,
                                    new String[]{application.getUsername()},
                                    null, null);
                    int trackerCount = 0;
                    if (cursor != null) {
                        try {
                            trackerCount = cursor.getCount();
                            if (trackerCount > 0) {
                                cursor.moveToFirst();
                                do {
                                    TrackerItem record =
                                            TrackerItem.fromCursor(cursor);
                                    record.isServicePeriodExpired();
                                } while (cursor.moveToNext());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            cursor.close();
                        }
                    }
                    // In mode one only trackerCount decides: any matching row blocks withdrawal,
                    // whatever the walk above found.
                    if (trackerCount == 0) {
                        withdrawal_available = true;
                    }
                } else if (application.isModeTwo()) {
                    String strWhere = "username=?";
                    Cursor cursor =
                            getContentResolver().query(TrackerContentUri.contentUri,
                                    DatabaseColumns.trackerColumns, strWhere,
                                    new String[]{application.getUsername()}, null, null);
                    int trackerCount = 0;
                    // 1 when the remaining tracker's service period has expired
                    int expiredCount = 0;
                    if (cursor != null) {
                        try {
                            trackerCount = cursor.getCount();
                            // A single row allows withdrawal only when its service period has
                            // expired: 1 == 1 passes and 1 != 0 blocks. No rows gives 0 == 0,
                            // which also allows it.
                            if (trackerCount == 1) {
                                cursor.moveToFirst();
                                TrackerItem trackerItem =
                                        TrackerItem.fromCursor(cursor);
                                if (trackerItem.isServicePeriodExpired()) {
                                    expiredCount = 1;
                                }
                            } else if (trackerCount > 1) {
                                // With several rows the walk starts at the last row and moves
                                // backward. Each row before the first is deleted together with its
                                // per-tracker entries in MyApplication. The first row is reached
                                // when i equals trackerCount - 1, where only its expiry is checked
                                // and the loop stops. Example: with 3 rows, positions 2 and 1 are
                                // removed and position 0 is checked.
                                cursor.moveToLast();
                                int i = 0;
                                do {
                                    TrackerItem trackerItem =
                                            TrackerItem.fromCursor(cursor);
                                    int id = (int) cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                                    if (i == trackerCount - 1) {
                                        if (trackerItem.isServicePeriodExpired()) {
                                            expiredCount = 1;
                                        }
                                        break;
                                    }
                                    // The row is deleted by its _ID, and that same id, cast to
                                    // int, keys the privacy-permission and registration-status
                                    // entries. The other entries are keyed by the tracker's
                                    // objectId.
                                    String strWhereDeletion;
                                    strWhereDeletion = BaseColumns._ID + "=" + id;
                                    getContentResolver().delete(TrackerContentUri.contentUri,
                                            strWhereDeletion, null);
                                    application.removePrivacyPermission(id);
                                    application.removeTrackerFlag(trackerItem.objectId);
                                    application.putSwUpdateVersion(trackerItem.objectId, null);
                                    application.putRegistrationStatus(id, null);
                                    application.removePrangstsEntry(trackerItem.objectId);
                                    application.removeSsstTime(trackerItem.objectId);
                                    application.removeSscadEntry(trackerItem.objectId);
                                    i++;
                                } while (cursor.moveToPrevious());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            expiredCount = 0;
                        } finally {
                            cursor.close();
                        }
                    }
                    // trackerCount is the cursor count taken before any deletions, and
                    // expiredCount can only be 0 or 1.
                    if (trackerCount == expiredCount) {
                        withdrawal_available = true;
                    }
                }

                // operationType 2 routes the next tap on the change button to the withdrawal path.
                if (withdrawal_available) {
                    operationType = 2;
                    showWithdrawalUi();
                } else {
                    if (application.isModeOne()) {
                        AppUtils.showOkDialog(this,
                                getString(R.string.Alert),
                                getString(R.string.You_can_withdraw_your_account_after_the_service_period_for_all_trackers_has_expiredD));
                    } else if (application.isModeTwo()) {
                        AppUtils.showOkDialog(this,
                                getString(R.string.Alert),
                                getString(R.string.You_can_withdraw_your_account_after_the_service_period_has_expiredD));
                    }
                }
                break;

            default:
                break;

        }
    }

    /**
     * Builds the UI, loads the account and phone state, registers for EventBus, and either creates
     * the headless fragment on a first start or restores the operation state and fragments after
     * recreation. The form is then rebuilt from the restored state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_change);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        // Orientation is locked to portrait on every API level except 26 (Build.VERSION_CODES.O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        noticeView = (TextView) findViewById(R.id.TV_ACCOUNT_NOTICE);
        TextView accountNameTextView = (TextView) findViewById(R.id.TV_USERNAME);
        passwordChangeButton = (Button) findViewById(R.id.BUTTON_PASSWORD_CHANGE);
        forgotPasswordButton = (Button) findViewById(R.id.BUTTON_FORGOT_PASSWORD_Q);
        currentPasswordInput = (EditText) findViewById(R.id.ET_ACCOUNT_CURRENT_PASSWORD);
        newPasswordInput = (EditText) findViewById(R.id.ET_ACCOUNT_NEW_PASSWORD);
        confirmPasswordInput = (EditText) findViewById(R.id.ET_ACCOUNT_CONFIRM_PASSWORD);
        telNumberLabel = (TextView) findViewById(R.id.TV_USER_TEL_NUMBER);
        telNumberInput = (EditText) findViewById(R.id.ET_USER_TEL_NUMBER);
        alertMessageView = (TextView) findViewById(R.id.TV_ALERT_MESSAGE);
        newPasswordLayout = findViewById(R.id.LL_NEW_PASSWORD);
        changeButton = (Button) findViewById(R.id.BUTTON_CHANGE);
        withdrawalButton = (Button) findViewById(R.id.BUTTON_ACCOUNT_WITHDRAWAL);
        roleChangeButton = (Button) findViewById(R.id.BUTTON_ACCOUNT_ROLE_CHANGE);

        progressCircle = (ProgressBar) findViewById(R.id.PB_CIRCLE);
        // API 29 and later use a blend-mode filter with SRC_IN. Older versions tint the same
        // drawable with PorterDuff MULTIPLY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            progressCircle.getIndeterminateDrawable()
                    .setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            ThemeColors.PROGRESS_COLOR, BlendModeCompat.SRC_IN));
        } else {
            progressCircle.getIndeterminateDrawable().setColorFilter(ThemeColors.PROGRESS_COLOR,
                    PorterDuff.Mode.MULTIPLY);
        }
        progressCircle.setVisibility(View.GONE);

        emailProgressBar = (ProgressBar) findViewById(R.id.PB_CIRCLE_TO_SEND_EMAIL_FOR_PSWD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            emailProgressBar.getIndeterminateDrawable()
                    .setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            ThemeColors.PROGRESS_COLOR, BlendModeCompat.SRC_IN));
        } else {
            emailProgressBar.getIndeterminateDrawable().setColorFilter(ThemeColors.PROGRESS_COLOR,
                    PorterDuff.Mode.MULTIPLY);
        }
        emailProgressBar.setVisibility(View.GONE);

        MyApplication application = (MyApplication) getApplicationContext();
        // The salt is read once. A new secret key stored later by saveUserData is not seen by
        // isCurrentPassword for the rest of this activity's life.
        passwordSalt = application.getSecretKey();

        currentPasswordInput.setOnFocusChangeListener(this);
        // Typing into the current-password, new-password or phone field clears the error text, but
        // only while the field holds at least one character.
        currentPasswordInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    alertMessageView.setText("");
                }
            }
        });
        newPasswordInput.setOnFocusChangeListener(this);
        newPasswordInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    alertMessageView.setText("");
                }
            }
        });
        confirmPasswordInput.setOnFocusChangeListener(this);
        telNumberInput.setOnFocusChangeListener(this);
        telNumberInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    alertMessageView.setText("");
                }
            }
        });

        accountManager = AccountManager.get(this);

        // Without this bundle both accountName and account stay null.
        Bundle bundle = getIntent().getBundleExtra("BDKYPSWDCHGNAHYKB");
        if (bundle != null) {
            accountName = bundle.getString("SRNMANRYK", "");
            String accountType = bundle.getString("CCNTTPTNUYK", "");
            account = new Account(accountName, accountType);
        }
        accountNameTextView.setText(accountName);
        // currentPhone is captured once here and is not updated by saveAccountCredentials.
        currentPhone = application.getPhoneNumber();
        // Without a ready SIM the number field is emptied. With permissions already granted it is
        // filled at once; otherwise the permission launcher's callback fills it.
        if (!AppUtils.isSimReady(this)) {
            telNumberInput.setText("");
        } else if (requestPhonePermissions()) {
            fillPhoneNumberFromSim();
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Registration here and unregistration in onDestroy bound the period in which
        // onSystemEvent can receive events.
        EventBus.getDefault().register(this);

        FragmentManager fragmentManager = this.getSupportFragmentManager();

        // A first start always begins in operation 0 with changeType 0. The fragment is added only
        // if no fragment with its tag exists yet.
        if (savedInstanceState == null) {
            operationType = 0;
            changeType = 0;

            this.setTitle(this.getString(R.string.Account_Settings));

            if (fragmentManager.findFragmentByTag("SNCFRGTGTNMG") == null) {
                headlessFragment = AsyncHeadlessFragment.newInstance();
                FragmentTransaction tran = fragmentManager.beginTransaction();
                tran.add(headlessFragment, "SNCFRGTGTNMG");
                tran.commit();
            }
        } else {
            // The keys match those written in onSaveInstanceState. The headless fragment and the
            // contact dialog are found again by the same tags used when they were added.
            operationType = savedInstanceState.getInt("wrkbkpmd");
            changeType = savedInstanceState.getInt("pwpkpusg");
            contactCode = savedInstanceState.getInt("cntctdtyp");

            if (fragmentManager.findFragmentByTag("SNCFRGTGTNMG") != null) {
                headlessFragment = (AsyncHeadlessFragment) fragmentManager.findFragmentByTag("SNCFRGTGTNMG");
            }
            if (fragmentManager.findFragmentByTag("CNTCTSDLGTMNGAT") != null) {
                alertDialog = (DialogFragment) fragmentManager.findFragmentByTag("CNTCTSDLGTMNGAT");
            }
        }

        // Rebuilds the form only when restoring. A fresh start keeps the default layout with both
        // the phone and current-password fields visible.
        if (operationType == 0) {
            if (changeType == 1) {
                if (savedInstanceState != null) {
                    setTitle(this.getString(R.string.Password_Change));
                    passwordChangeButton.setVisibility(View.GONE);
                    forgotPasswordButton.setVisibility(View.GONE);
                    newPasswordLayout.setVisibility(View.VISIBLE);
                    telNumberLabel.setVisibility(View.GONE);
                    telNumberInput.setVisibility(View.GONE);
                    withdrawalButton.setVisibility(View.GONE);
                    roleChangeButton.setVisibility(View.GONE);
                }
            }
        } else if (operationType == 1) {
            // Restoring operation 1 forces changeType to 1 before building the reset form.
            if (savedInstanceState != null) {
                changeType = 1;
                showResetPasswordUi();
            }
        } else if (operationType == 2) {
            // Restoring withdrawal or role change in mode two locks portrait again, under the same
            // API 26 exception as the earlier lock.
            if (savedInstanceState != null) {
                if (application.isModeTwo()) {
                    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
                showWithdrawalUi();
            }
        } else if (operationType == 3) {
            if (savedInstanceState != null) {
                if (application.isModeTwo()) {
                    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
                showRoleChangeUi();
            }
        }
    }

    /**
     * Unregisters from EventBus before the activity is torn down, ending event delivery to
     * onSystemEvent.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Only gaining focus is handled. Focus on the new-password field checks the current password
     * early, and focus on the confirm field clears the error text.
     */
    @Override
    public void onFocusChange(View view, boolean hasfFocus) {
        if (hasfFocus) {
            switch (view.getId()) {
                // An empty current-password field is let through. A typed but wrong one clears all
                // three password fields, moves focus back to the current-password field and hides
                // the keyboard.
                case R.id.ET_ACCOUNT_NEW_PASSWORD:
                    String currentPassword = currentPasswordInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(currentPassword) && isCurrentPassword(currentPassword) == false) {
                        alertMessageView.setText(getString(R.string.Invalid_current_passwordD));
                        currentPasswordInput.setText("");
                        newPasswordInput.setText("");
                        confirmPasswordInput.setText("");
                        if (newPasswordInput.isFocused()) {
                            newPasswordInput.clearFocus();
                        }
                        AppUtils.hideKeyboard(this);
                        if (!currentPasswordInput.isFocused()) {
                            currentPasswordInput.requestFocus();
                        }
                    }
                    break;
                case R.id.ET_ACCOUNT_CONFIRM_PASSWORD:
                    alertMessageView.setText("");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The Up arrow goes through onBackPressed, so it is also blocked while the progress circle is
     * visible.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            this.onBackPressed();
            return true;
        }
    }

    /**
     * Saves the three values onCreate reads back. requestPending, requestInProgress and the typed
     * password are not saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("wrkbkpmd", operationType);
        outState.putInt("pwpkpusg", changeType);
        outState.putInt("cntctdtyp", contactCode);
    }

    /**
     * Handles two event types. Type 14 continues or ends a mode-two withdrawal that is waiting on
     * the pairing update. Type 32 reports the outcome of a password-reset mail.
     */
    @Subscribe
    public void onSystemEvent(SystemEvent event) {
        switch (event.type) {
            // requestInProgress is cleared for every type-14 event, before the mode and operation
            // checks.
            case 14:
                requestInProgress = false;
                final MyApplication application = (MyApplication) getApplicationContext();
                if (application.isModeTwo()) {
                    if (operationType != 2) {
                        break;
                    }
                    // Code 1 continues with the sign-up, code 0 ends with a try-later message, and
                    // other codes change nothing else.
                    int code = event.code;
                    if (code == 1) {
                        if (!AppUtils.isNetworkAvailable(this)) {
                            progressCircle.setVisibility(View.GONE);
                            alertMessageView.setText(getString(R.string.Network_connection_problemD_Try_again_laterD));
                            requestPending = false;
                            requestInProgress = false;
                            return;
                        }
                        requestInProgress = true;
                        // The last requestSignUp argument comes from requestPending: true after a
                        // dialog-1 confirmation and false when the withdrawal started directly
                        // from onClick.
                        if (requestPending) {
                            headlessFragment.requestSignUp(2, password,
                                    currentPhone, true, true);
                        } else {
                            headlessFragment.requestSignUp(2, password,
                                    currentPhone, true, false);
                        }
                    } else if (code == 0) {
                        // Code 0 resets both flags and hides the circle so the user can submit
                        // again.
                        progressCircle.setVisibility(View.GONE);
                        alertMessageView.setText(getString(R.string.Try_again_laterD));
                        requestPending = false;
                        requestInProgress = false;
                    }
                }
                break;

            // emailProgressBar is hidden for every code. Code 1 with a String payload shows the
            // address the reset link was sent to, -19 reports an invalid address, -1 reports a
            // network problem, and any other code only hides the bar.
            case 32:
                emailProgressBar.setVisibility(View.GONE);
                // A code-1 event whose data is not a String shows no dialog.
                if (event.code == 1) {
                    Object retrievedObject = event.data;
                    if (retrievedObject instanceof String) {
                        String savedEmail = (String) retrievedObject;
                        showMessageDialog(6,
                                getString(R.string.Email_Sent),
                                getString(R.string.We_sent_a_link_to_the_email_address_below_to_reset_your_passwordD) + "\n" +
                                        "\n" + savedEmail,
                                R.string.Button_OK,
                                0);
                    }
                } else if (event.code == -19) {
                    showAlertDialog(6,
                            R.string.Alert,
                            R.string.Invalid_email_addressD,
                            R.string.Button_OK,
                            0);
                } else if (event.code == -1) {
                    CustomToast.showLong(this,
                            getString(R.string.Network_connection_problemD_Try_again_laterD));
                }
                break;

            default:
                break;

        }
    }
}
