/*
 * Runs the login screen that signs a user into an Android account: it checks the email and
 * password on the device, then hands them to a headless fragment that performs the login and
 * reports back through onTaskStarted, onResult and onTaskCancelled. A successful result is stored
 * in AccountManager and in the MyApplication object, then returned as the authenticator result
 * before the screen closes. A result for an account whose withdrawal time has passed instead goes
 * through a grace-period check that can end in an account deletion request. When no account name
 * arrives with the launch intent, the sign-up activity opens first, and its result completes
 * authentication, fills in the name, or closes this screen. Alert dialogs report button presses
 * back by numeric action id, and password-reset outcomes come back as EventBus SystemEvents of
 * type 32.
 */
package com.cyvenex.geo_quest.geofamily.account;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvenex.geo_quest.geofamily.AlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import base.BaseActivity;

import config.AppConstants;
import res.ThemeColors;

import events.SystemEvent;

import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the callback target for the headless login fragment, both dialog types, the auto-login
 * checkbox, the three buttons and focus changes on the two input fields; each interface method
 * below is reached only through those registrations.
 */
public class AccountAuthActivity extends 
        BaseActivity
        implements 
        AsyncHeadlessFragment.ResultCallback,
        AlertDialogFragment.DialogActionListener,
        DocumentDialogFragment.OnDocumentDialogFragListener,
        CompoundButton.OnCheckedChangeListener,
        View.OnClickListener,
        View.OnFocusChangeListener
{
    /**
     * Posts work to the main looper but holds the activity only through a WeakReference, so a
     * delayed post does not keep a destroyed activity reachable; ShowDocumentDialogTask reads the
     * activity back through it.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<AccountAuthActivity> activityRef;

        ActivityHandler(@NonNull Looper looper,
                        AccountAuthActivity activity) {
            super(looper);
            this.activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * A single shared instance, so onDestroy can remove exactly the callback that onNegative2
     * posted.
     */
    private final ShowDocumentDialogTask showDocumentTask = new ShowDocumentDialogTask();
    private class ShowDocumentDialogTask implements Runnable {
        @Override
        public void run() {
            // The handler field is declared after this task, but it is only read here when run()
            // executes, after construction is finished. The reference is null once the activity
            // has been collected, and then the task does nothing.
            AccountAuthActivity activity = handler.activityRef.get();
            if (activity != null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                // The tag lookup stops a second copy of the document dialog from stacking up if
                // the task is posted twice. onCreate uses the same tag to re-find the dialog after
                // the activity is recreated.
                if(fragmentManager.findFragmentByTag("NTRKVRNMNTRQRMNTDCFRMNTGTCTNK") == null) {
                    activity.documentDialogFragment =
                            DocumentDialogFragment.newInstanceWithVariant(
                                    13,
                                    true,
                                    0);
                    activity.documentDialogFragment.show(fragmentManager,
                            "NTRKVRNMNTRQRMNTDCFRMNTGTCTNK");
                }
            }
        }
    }

    /**
     * Bound to the main looper, so ShowDocumentDialogTask always runs on the UI thread, which is
     * where fragment transactions must be made.
     */
    private final ActivityHandler handler = new ActivityHandler(Looper.getMainLooper(), this);
    /**
     * Assigned only in onCreate, either as a new fragment or one recovered by tag. onClick uses it
     * to start a login, and onBackPressed uses it to stop one.
     */
    private AsyncHeadlessFragment asyncFragment = null;

    /**
     * Raised just before finishAuthentication runs and cleared when it ends; while it is true,
     * onClick ignores every button.
     */
    private boolean busy = false;
    private TextView alertMessage;
    private EditText accountNameInput;
    private EditText passwordInput;

    private String authTokenType;
    private String signUpToken;

    /**
     * Mirrors the checkbox. It is written to the AUTO_LOGIN_FLAG preference only on a successful
     * login for an account that is not withdrawn, so toggling the box without logging in does not
     * persist.
     */
    private boolean autoLoginEnabled;
    private CheckBox autoLoginCheckBox;

    private ProgressBar accountProgress;
    private ProgressBar emailProgress;
    private DocumentDialogFragment documentDialogFragment;

    /**
     * Set just before requestLogin and cleared in onResult and onTaskCancelled. It blocks a second
     * login tap in the window before onTaskStarted shows the spinner.
     */
    private boolean loginInProgress = false;
    /**
     * Counts how many power-save warnings have blocked a first-install login. Once it reaches 10,
     * that check no longer stops the login.
     */
    private int powerSaveWarningCount = 0;

    /**
     * Counts the phone permissions that are not granted and returns true only when the count is
     * zero. On API 30 and above both READ_PHONE_NUMBERS and READ_PHONE_STATE are required; below
     * that only READ_PHONE_STATE is. Example: API 30 with only READ_PHONE_STATE granted gives a
     * count of 1, so the result is false.
     */
    private boolean arePhonePermissionsGranted() {
        int permissionDeniedCount = 0;
        
        // SDK_INT > Q means API 30 or later, since Q is API 29; the same split is used in the
        // request method and the permission callback.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            permissionDeniedCount =
                    (androidx.core.content.ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_PHONE_NUMBERS) !=
                            PackageManager.PERMISSION_GRANTED) ?
                            permissionDeniedCount + 1 : permissionDeniedCount;

            permissionDeniedCount =
                    (androidx.core.content.ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_PHONE_STATE) !=
                            PackageManager.PERMISSION_GRANTED) ?
                            permissionDeniedCount + 1 : permissionDeniedCount;
        } else {
            permissionDeniedCount =
                    (androidx.core.content.ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_PHONE_STATE) !=
                            PackageManager.PERMISSION_GRANTED) ?
                            permissionDeniedCount + 1 : permissionDeniedCount;
        }
        return permissionDeniedCount == 0;
    }
    /**
     * Builds the same permission set as arePhonePermissionsGranted but keeps only the entries
     * still denied. It then either requests them or, when nothing is missing, goes straight to
     * checkSimCardChange, so the SIM check runs now or later from the permission callback.
     */
    private void requestMissingPhonePermissions() {
        List<String> permissionList = new ArrayList<>();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_NUMBERS) !=
                            PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_PHONE_NUMBERS);
            }
            if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE) !=
                            PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_PHONE_STATE);
            }
        } else {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_PHONE_STATE);
            }
        }
        if (!permissionList.isEmpty()) {
            // The request is asynchronous; the answer arrives in permissionLauncher's callback,
            // not here.
            permissionLauncher.launch(permissionList.toArray(new String[0]));
        } else {
            checkSimCardChange();
        }
    }
    /**
     * Registered while the field is initialised, which registerForActivityResult requires before
     * the activity reaches STARTED. Each granted phone permission in the answer sets
     * permittedAutoLogin, and each denied one shows an alert with action id 1.
     */
    private final androidx.activity.result.ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
                    new androidx.activity.result.ActivityResultCallback<Map<String, Boolean>>() {
                        @Override
                        public void onActivityResult(Map<String, Boolean> result) {
                            // Means only that at least one relevant permission was granted in this
                            // batch; the SIM check still requires the full set through
                            // arePhonePermissionsGranted. Example: on API 30 with
                            // READ_PHONE_NUMBERS granted and READ_PHONE_STATE denied, the flag
                            // becomes true, but the full check fails, so a denial alert appears
                            // and no SIM check runs.
                            boolean permittedAutoLogin = false;
                            for (Map.Entry<String, Boolean> item : result.entrySet()) {
                                String permission = item.getKey();
                                if (item.getValue()) {
                                    //granted
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                        permittedAutoLogin =
                                                permission.equals(Manifest.permission.READ_PHONE_NUMBERS) ||
                                                permission.equals(Manifest.permission.READ_PHONE_STATE) ?
                                                true : permittedAutoLogin;
                                    } else {
                                        permittedAutoLogin =
                                        permission.equals(Manifest.permission.READ_PHONE_STATE) ?
                                                true : permittedAutoLogin;
                                    }

                                } else {
                                    //denied
                                    if (permission.equals(Manifest.permission.READ_PHONE_NUMBERS)) {
                                        // A false rationale answer after a denial is how Android
                                        // reports that it will not ask again. Both branches show
                                        // the same alert with action id 1, which onPositive2
                                        // handles by leaving the screen through onBackPressed.
                                        if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(AccountAuthActivity.this,
                                                Manifest.permission.READ_PHONE_NUMBERS)) {
                                            //permanently denied
                                            showAlertDialog(
                                                    AccountAuthActivity.this,
                                                    1,
                                                    R.string.Permission_Denied,
                                                    R.string.SENTENCE_Denying_this_permission_causes_the_app_not_to_detect_replacing_the_SIM_card,
                                                    R.string.Button_OK,
                                                    0);
                                        } else {
                                            //denied
                                            showAlertDialog(
                                                    AccountAuthActivity.this,
                                                    1,
                                                    R.string.Permission_Denied,
                                                    R.string.SENTENCE_Denying_this_permission_causes_the_app_not_to_detect_replacing_the_SIM_card,
                                                    R.string.Button_OK,
                                                    0);
                                        }
                                    } else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                                        // Same handling for READ_PHONE_STATE: either kind of
                                        // denial shows the id-1 alert.
                                        if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(AccountAuthActivity.this,
                                                Manifest.permission.READ_PHONE_STATE)) {
                                            //permanently denied
                                            showAlertDialog(
                                                    AccountAuthActivity.this,
                                                    1,
                                                    R.string.Permission_Denied,
                                                    R.string.SENTENCE_Denying_this_permission_causes_the_app_not_to_detect_replacing_the_SIM_card,
                                                    R.string.Button_OK,
                                                    0);
                                        } else {
                                            //denied
                                            showAlertDialog(
                                                    AccountAuthActivity.this,
                                                    1,
                                                    R.string.Permission_Denied,
                                                    R.string.SENTENCE_Denying_this_permission_causes_the_app_not_to_detect_replacing_the_SIM_card,
                                                    R.string.Button_OK,
                                                    0);
                                        }
                                    }
                                }
                            }
                            // Runs once, after every entry in the answer has been processed, so
                            // the alerts for denied permissions are queued before the SIM check
                            // can show its own dialog.
                            if (permittedAutoLogin) {
                                boolean phonePermissionGranted;
                                phonePermissionGranted = arePhonePermissionsGranted();
                                if (phonePermissionGranted) {
                                    checkSimCardChange();
                                }
                            }
                        }
                    }
            );
    /**
     * Completes a login from a result intent. When adding an account, it creates the account with
     * the password and user-data bundle, stores the token under authTokenType, copies the user
     * data into the application, and sets the SYNC_DB_RD_PNDG_FL preference. Otherwise it only
     * replaces the stored password of the existing account. Either way it sets the sync flag,
     * returns the extras without the password as both the authenticator result and the activity
     * result, and finishes.
     */
    private void finishAuthentication(Intent intent) {
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String accountType = intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        // This extra carries the plain password. It is used only for the AccountManager calls and
        // is removed before the extras are handed back.
        String authPassword = intent.getStringExtra("SRPSWRESDYK");
        Account account = new Account(accountName, accountType);
        // addingAccount comes from the ISLGNRSGNPGR launch extra and defaults to false, so the
        // add-account branch runs only when the caller asks for it.
        if (addingAccount) {
            String authTokenType = this.authTokenType;
            accountManager.addAccountExplicitly(account, authPassword, intent.getBundleExtra(AccountManager.KEY_USERDATA));
            accountManager.setAuthToken(account, authTokenType, authToken);
            // Must come after addAccountExplicitly, because it reads the same KEY_USERDATA bundle
            // and throws if that bundle is missing or its operation mode is not a number.
            saveUserData(intent);
            app.settings.PrefsHelper.putBoolean(
                        getApplicationContext(),
                        "SYNC_DB_RD_PNDG_FL",
                        Boolean.TRUE);
        } else {
            accountManager.setPassword(account, authPassword);
        }
        ((MyApplication)AccountAuthActivity.this.getApplicationContext()).setSyncFlag(true);
        // All extras of the login intent except the password become the authenticator result, so
        // the caller gets the account name, type and token keys from it.
        intent.removeExtra("SRPSWRESDYK");
        Bundle result = intent.getExtras();
        AccountAuthActivity.this.setAccountAuthenticatorResult(result);
        AccountAuthActivity.this.setResult(RESULT_OK, intent);
        // finish() only schedules the activity's end; the statement after it still runs and clears
        // busy.
        AccountAuthActivity.this.finish();

        busy = false;
    }
    /**
     * Not read anywhere in this class.
     */
    private final String simpleClassName = getClass().getSimpleName();
    private boolean addingAccount;
    private AccountManager accountManager;

    /**
     * Receives the sign-up activity's answer. RESULT_OK completes authentication directly, 1000
     * fills in the account name for a manual login, RESULT_CANCELED closes this screen too, and
     * any other code is ignored.
     */
    androidx.activity.result.ActivityResultLauncher<Intent> signUpLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                    new androidx.activity.result.ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            MyApplication application =
                                    (MyApplication) AccountAuthActivity.this.getApplicationContext();
                            if (result != null) {
                                Intent resultIntent = result.getData();
                                int resultCode = result.getResultCode();
                                switch (resultCode) {
                                    case RESULT_OK: {
                                        application.pendingCount = 1;
                                        // Raises busy before finishAuthentication so that no tap
                                        // can start a login while the account is being written;
                                        // finishAuthentication clears it at the end.
                                        AccountAuthActivity.this.busy = true;
                                        if (resultIntent != null) {
                                            finishAuthentication(resultIntent);
                                        }
                                        break;
                                    }
                                    // The "authAccount" key is the same string as
                                    // AccountManager.KEY_ACCOUNT_NAME. The name is stored as the
                                    // username and copied into the field, and focus moves to the
                                    // password, so this screen stays open for the user to log in.
                                    case 1000: {
                                        if (resultIntent != null && resultIntent.hasExtra("authAccount")) {
                                            String information = resultIntent.getStringExtra("authAccount");
                                            if (!TextUtils.isEmpty(information)) {
                                                application.setUsername(information);
                                                accountNameInput.setText(information);
                                                if (!passwordInput.isFocused()) {
                                                    passwordInput.requestFocus();
                                                }
                                            }
                                        }

                                        break;
                                    }
                                    // Cancelling sign-up also ends the login screen, so the caller
                                    // sees this activity finish without a login.
                                    case RESULT_CANCELED: {
                                        AccountAuthActivity.this.finish();
                                        break;
                                    }
                                }
                            }
                        }

                    });

    /**
     * Opens an email draft to the support address. The button id picks the problem label: Contact
     * Us uses the literal EmptyAccountName, and Forgot Password uses a localised sentence. With no
     * stored username, the subject ends in that label and the body asks for the account name or
     * phone number. With a username, the body names the account, and the subject changes only when
     * the alert line shows the withdrawn message. Example: no username and Contact Us gives the
     * subject "Contact Us - Login : EmptyAccountName".
     */
    private void sendContactEmail(int id) {
        String appVersion = "";
        String problem = "";
        if (id == R.id.BUTTON_CONTACT_US) {
            problem = "EmptyAccountName";
        } else if (id == R.id.BUTTON_FORGOT_PASSWORD_Q) {
            problem = getString(R.string.I_can_not_remember_my_passwordD);
        }

        // Looks up this app's own package; if that fails, appVersion stays empty and the body
        // shows a blank version.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                    0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String[] recipient = {getString(R.string.geofamily_app_email_address)};
        String emailSubject = getString(R.string.Contact_Us) + " - "
                + getString(R.string.Login);

        MyApplication myApplication =
                (MyApplication) getApplicationContext();
        String username = myApplication.getUsername();

        String emailContent;
        if (TextUtils.isEmpty(username)) {
            emailSubject = getString(R.string.Contact_Us) + " - "
                    + getString(R.string.Login) + " : "
                    + problem;
        } else {
            // Reads the text the screen is currently showing, so the revive-account subject
            // appears only while the withdrawn message set by onResult or onClick is still
            // visible. The text watchers clear it as soon as either field is edited.
            String alertMessageText = alertMessage.getText().toString();
            if(alertMessageText.contains(getString(R.string.Withdrawn_accountD))) {
                emailSubject =  getString(R.string.Contact_Us) + " - "
                        + getString(R.string.Login) + ": "
                        + getString(R.string.I_want_to_revive_my_accountD);
            }
        }
        if (TextUtils.isEmpty(username)) {
            emailContent = getString(R.string.Version) + ": "
                    + appVersion + "\n"
                    + "CountryCode: " + app.util.AppUtils.getCountryCode(this) + "\n"
                    + "Android API: " + Build.VERSION.SDK_INT + "\n\n"
                    + "(" + getString(R.string.Please_provide_the_account_name_or_phone_number_that_was_used_to_sign_up_for_your_accountD)
                    + ")\n"
                    + getString(R.string.Account)
                    + " / "
                    + getString(R.string.Phone_Number)
                    + ": \n\n";
        } else {
            emailContent = getString(R.string.Account)
                    + ": " + username
                    + "\n" + getString(R.string.Version) + ": "
                    + appVersion
                    + "\n" + "CountryCode: " + app.util.AppUtils.getCountryCode(this) + "\n"
                    + "Android API: " + Build.VERSION.SDK_INT + "\n\n";

        }

        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps; the recipient,
        // subject and body travel as extras.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipient);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailContent);

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            app.util.CustomToast.showLong(
                    getApplicationContext(),
                    getString(R.string.Please_install_the_email_app_first_and_processD));
        }
    }

    /**
     * Needs a ready SIM and a non-empty subscription id; if either is missing, it shows a dialog
     * and stops. It stores the live id as currentIccid, then compares it with the saved id. A
     * notice appears only when both ids are non-empty and different. A saved id of 18 or more
     * characters selects the OS-updated notice; a shorter one selects the SIM-changed notice.
     * Example: a saved id of 20 characters that differs from the live id gives the OS-updated
     * notice.
     */
    private void checkSimCardChange() {
        if (!app.util.AppUtils.isSimReady(this)) {
            app.util.AppUtils.showOkDialog(this,
                    getString(R.string.Alert),
                    getString(R.string.Please_insert_your_SIM_card_firstD));
            return;
        }

        MyApplication myApplication = (MyApplication) getApplicationContext();
        String incomingId = app.util.AppUtils.getSimSubscriptionId(this);
        if(TextUtils.isEmpty(incomingId)) {
            app.util.AppUtils.showOkDialog(
                    this,
                    getString(R.string.Alert),
                    getString(R.string.Your_SIM_card_does_not_contain_valid_IDD));
            return;
        }
        // Overwrites currentIccid before the comparison, so the live id is kept even when no
        // notice is shown.
        myApplication.currentIccid = incomingId;
        String previousIccid = myApplication.getIccid();

        //displayed before login
        if (!TextUtils.isEmpty(previousIccid) &&
                !TextUtils.isEmpty(myApplication.currentIccid) &&
                !previousIccid.equals(myApplication.currentIccid)) {
            if (previousIccid.length() >= 18) {
                app.util.AppUtils.showOkDialog(this,
                        getString(R.string.Important_Notice),
                        getString(R.string.Android_OS_has_been_newly_updatedD)
                                + "\n\n"
                                + getString(R.string.SENTENCE_After_logging_inC_go_to_the_BAccount_SettingsB_menu));
            } else {
                app.util.AppUtils.showOkDialog(this,
                        getString(R.string.Important_Notice),
                        getString(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD)
                                + "\n\n"
                                + getString(R.string.You_need_to_update_your_account_in_the_Account_Settings_menu_after_loginD));
            }
        }
    }
    /**
     * Builds the dialog from string resource ids and adds it under a fixed tag.
     * commitAllowingStateLoss lets it be shown from callbacks that can arrive after state has been
     * saved, such as a permission answer, though such a dialog can be lost when the activity is
     * restored. Each call adds a new fragment, even when one with the same tag already exists.
     */
    private void showAlertDialog(AlertDialogFragment.DialogActionListener alertDialogListener, int fragmentId,
                                 int display_title, int display_message, int leftButtonStringResource, int rightButtonStringResource) {
        AlertDialogFragment alertDialogFragment =
                AlertDialogFragment.newResourceDialog(alertDialogListener,
                        fragmentId,
                        display_title,
                        display_message,
                        leftButtonStringResource,
                        rightButtonStringResource);
        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(alertDialogFragment, "frldgldtrlagat");
        fragmentTransaction.commitAllowingStateLoss();
    }
    /**
     * Same as showAlertDialog but takes strings that are already resolved, for messages assembled
     * at run time, such as the reset confirmation with the email address appended.
     */
    private void showMessageDialog(AlertDialogFragment.DialogActionListener alertDialogListener, int fragmentId,
                                 String displayTitle, String displayMessage, int leftButtonStringResource, int rightButtonStringResource) {
        AlertDialogFragment alertDialogFragment =
                AlertDialogFragment.newTextDialog(alertDialogListener,
                        fragmentId,
                        displayTitle,
                        displayMessage,
                        leftButtonStringResource,
                        rightButtonStringResource);
        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(alertDialogFragment, "frldgldtrlagat");
        fragmentTransaction.commitAllowingStateLoss();
    }
    /**
     * Copies a login result into the application object. It reads the account name and token from
     * the intent and the remaining fields from the KEY_USERDATA bundle. The bundle must be present
     * and usrOprMd must parse as an int; otherwise it throws before any state has changed. When a
     * different secret key was stored before, all preferences are cleared, so switching accounts
     * drops the previous user's settings. The method ends by setting the login status to 1.
     */
    private void saveUserData(Intent intent) {
        String username = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        Bundle bundle = intent.getBundleExtra(AccountManager.KEY_USERDATA);
        String userObjId = bundle.getString("usrObjId");
        String usrKySlt = bundle.getString("usrKySlt");
        String createdAtString = bundle.getString("usrCrtdAt");
        String phoneNumber = bundle.getString("usrPhne");
        String withdrawnTimestamp = bundle.getString("usrWthdrnTm");
        String iccid = bundle.getString("usrIccid");
        String tOprMd = bundle.getString("usrOprMd");
        int operationMode = Integer.parseInt(tOprMd);

        MyApplication myApplication = (MyApplication) getApplicationContext();

        myApplication.clearTrackerFlags();

        String previousKey = myApplication.getSecretKey();
        if(!TextUtils.isEmpty(previousKey) &&
                !previousKey.equals(usrKySlt)) {
            // The clear runs before the incoming values are stored. It is skipped when no key was
            // stored before or when the key matches.
            app.settings.PrefsHelper.clearAll(getApplicationContext());
        }

        myApplication.setSecretKey(usrKySlt);
        myApplication.setUsername(username);
        myApplication.setAuthToken(authToken);
        myApplication.setUserObjectId(userObjId);
        myApplication.setCreatedTimestamp(createdAtString);
        myApplication.setPhoneNumber(phoneNumber);
        myApplication.setWithdrawnTimestamp(withdrawnTimestamp);
        myApplication.setIccid(iccid);
        myApplication.setOperationMode(operationMode);
        // Sets currentIccid to the id from the server record, matching what checkSimCardChange
        // would compare against on the next run.
        myApplication.currentIccid = iccid;
        // onResult sets status 2 instead when a withdrawn account is not deleted.
        myApplication.setLoginStatus(1);
    }

    /**
     * Resets the spinner and both gates (busy and loginInProgress), so the login button works
     * again after a cancelled attempt.
     */
    @Override
    public void onTaskCancelled() {
        accountProgress.setVisibility(View.INVISIBLE);
        alertMessage.setText(getString(R.string.Cancelled));
        busy = false;
        loginInProgress = false;
    }

    @Override
    public void onCancelled(int taskCode) {
        // Only task code 1 is acted on: it shows a permission toast and leaves the screen through
        // onBackPressed. Every other code is ignored.
        if (taskCode == 1) {
            app.util.CustomToast.showLong(getApplicationContext(), getString(R.string.The_app_is_unable_to_function_without_the_permissionD));
            this.onBackPressed();
        }
    }

    @Override
    public void onTaskStarted() {
        // The visible spinner is itself a gate: onClick returns while it shows, and onBackPressed
        // stops the executor instead of leaving.
        accountProgress.setVisibility(View.VISIBLE);
        busy = false;
    }

    /**
     * Handles the login outcome. An ERRMSGSEMYK extra means failure: the alert text is chosen and
     * focus goes to the empty name field or else to the password. Otherwise the withdrawal
     * timestamp in the user data decides: zero or a future time finishes authentication, while a
     * past time runs the grace check, which either asks for deletion and finishes or marks the
     * account withdrawn on screen. Both paths end by hiding the spinner and clearing
     * loginInProgress.
     */
    @Override
    public void onResult(Intent intent) {
        if (intent.hasExtra("ERRMSGSEMYK")) {
            String errorMessageText = intent.getStringExtra("ERRMSGSEMYK");
                String alertText;
            // Matches the digits 404 anywhere in the message text, so any message containing them
            // is shown as invalid credentials and clears the password; all other errors are shown
            // as a network problem.
            if (errorMessageText.contains(String.valueOf(404))) {
                alertText = getString(R.string.Invalid_email_address_or_passwordD);
                passwordInput.setText("");
            } else {
                alertText = getString(R.string.Network_problem_occurred_while_in_progressD);
            }
            alertMessage.setText(alertText);
            if (TextUtils.isEmpty(accountNameInput.getText().toString().trim())) {
                if (!accountNameInput.isFocused()) {
                    accountNameInput.requestFocus();
                }
            } else {
                if (!passwordInput.isFocused()) {
                    passwordInput.requestFocus();
                }
            }
        } else {
            Bundle userdata = intent.getBundleExtra(AccountManager.KEY_USERDATA);
            String withdrawnTimestamp = userdata.getString("usrWthdrnTm");

            boolean accountDeletionForSuccess = true;
            // The value must be numeric, or parseLong throws. A value of 0 is treated as not
            // withdrawn.
            long timeStamp = Long.parseLong(withdrawnTimestamp);
            // Stores the user data before the grace decision, so the application has the account's
            // object id that the deletion branch checks below.
            if (timeStamp != 0 && timeStamp < System.currentTimeMillis()) {
                saveUserData(intent);

                MyApplication application = (MyApplication) getApplicationContext();
                // Grace length is 7 days when the application reports the seven-day flag, else 30
                // days for the thirty-day flag, else 0. Example: withdrawn 10 days ago with 7 days
                // of grace leaves duration at minus 3 days, so grace is over. Withdrawn 2 days ago
                // leaves 5 days, so it is not over. With no grace, any past timestamp counts as
                // over.
                long gapOfTime = 0;
                if(application.hasSevenDayGrace()) {
                    gapOfTime = AppConstants.GRACE_DURATION_07_DAYS;
                } else if(application.hasThirtyDayGrace()) {
                    gapOfTime = AppConstants.GRACE_DURATION_30_DAYS;
                }
                long duration = timeStamp + gapOfTime -
                        System.currentTimeMillis();
                boolean isGraceOver;
                // Less than one minute of grace left already counts as over, so an account about
                // to expire is treated as expired.
                isGraceOver = duration < TimeUnit.MINUTES.toMillis(1);

                if (isGraceOver) {
                    if (app.util.AppUtils.isNetworkAvailable(this)) {
                        try {
                            if(!TextUtils.isEmpty(application.getUserObjectId())) {
                                ParseDotComApi2 ac = new ParseDotComApi2();
                                // Here success means only that the call returned without throwing;
                                // the activity then finishes without waiting for any response.
                                ac.deleteAccount(this, application);
                            } else {
                                accountDeletionForSuccess = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            accountDeletionForSuccess = false;
                        }
                    } else {
                        accountDeletionForSuccess = false;
                    }
                } else {
                    accountDeletionForSuccess = false;
                }

                // Any path that did not reach deleteAccount ends here: not yet past grace,
                // offline, no object id, or an exception. The token and object id are blanked, the
                // status is set to 2, and the withdrawn message is shown.
                if (!accountDeletionForSuccess) {
                    application.setLoginStatus(2);
                    application.setAuthToken("");
                    application.setUserObjectId("");

                    String alertText = getString(R.string.Withdrawn_accountD);
                    alertText += " " + getString(R.string.To_revive_your_accountC_please_contact_us_via_BContact_UsBD);
                    alertMessage.setText(alertText);
                    passwordInput.setText("");
                    if (!accountNameInput.isFocused()) {
                        accountNameInput.requestFocus();
                    }
                } else {
                    // Finishes without calling finishAuthentication, so no account is added and no
                    // authenticator result is set on this path.
                    finish();
                }
            } else {
                // The checkbox choice is saved only here, on a successful login for an account
                // that is not withdrawn.
                app.settings.PrefsHelper.putBoolean(
                        getApplicationContext(),
                        "AUTO_LOGIN_FLAG",
                        autoLoginEnabled);

                // Raised before finishAuthentication so that onClick ignores taps until it
                // completes; finishAuthentication clears it at the end.
                busy = true;

                finishAuthentication(intent);
            }
        }

        // Runs after both the failure and the success paths, even after finish() was called, so
        // the spinner and the login gate are always reset.
        accountProgress.setVisibility(View.INVISIBLE);
        loginInProgress = false;
    }

    /**
     * Action 1, the permission-denied alert, leaves the screen. Action 4, the reset-password
     * confirmation, first checks that the stored username is a valid email, that the account is
     * not withdrawn, that a SIM is ready and that the network is up. It then clears the password
     * field, asks for a reset and shows the email spinner; the outcome arrives later in
     * onSystemEvent. Other ids do nothing here.
     */
    @Override
    public void onPositive2(int fragmentActionId) {
        if (fragmentActionId == 1) {
            onBackPressed();
        } else if (fragmentActionId == 4) {
            MyApplication myApplication = (MyApplication) getApplicationContext();
            // Uses the stored username, not the text in the name field, so the reset goes to the
            // account last saved or filled in from sign-up.
            String emailAddress = myApplication.getUsername();
            if (TextUtils.isEmpty(emailAddress) || !app.util.AppUtils.isValidEmail(emailAddress)) {
                app.util.CustomToast.showLong(getApplicationContext(), getString(R.string.Invalid_email_addressD));
                return;
            }

            String withdrawnTimestamp = myApplication.getWithdrawnTimestamp();
            if(!TextUtils.isEmpty(withdrawnTimestamp)) {
                // Any past, non-zero withdrawal time blocks the reset, with no grace period
                // applied, unlike the login path.
                long timestamp = Long.valueOf(withdrawnTimestamp);
                if (timestamp != 0 &&
                        timestamp < System.currentTimeMillis()) {
                    app.util.CustomToast.showLong(getApplicationContext(),
                            getString(R.string.Withdrawn_accountD));
                    return;
                }
            }

            if(!app.util.AppUtils.isSimReady(this)) {
                app.util.CustomToast.showLong(getApplicationContext(),
                        getString(R.string.Please_insert_your_SIM_card_firstD));
                return;
            }
            if (!app.util.AppUtils.isNetworkAvailable(this)) {
                app.util.CustomToast.showLong(getApplicationContext(),
                        getString(R.string.Network_connection_problemD_Try_again_laterD));
                return;
            }
            passwordInput.setText("");
            ParseDotComApi2 parseApi = new ParseDotComApi2();
            parseApi.requestPasswordReset(this, emailAddress);
            emailProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNeutral2(int fragmentActionId) {
        return;
    }

    /**
     * Handles the power-save (2) and weak-signal (3) alerts raised from onClick. When online, it
     * opens a help page in the browser: language codes 1 and 3 have their own pages, and every
     * other code uses the default page. When offline, it posts the document dialog task instead.
     */
    @Override
    public void onNegative2(int fragmentActionId) {
        if ((fragmentActionId == 2) ||
                (fragmentActionId == 3)) {
            boolean availableToNetwork = app.util.AppUtils.isNetworkAvailable(this);
            if (availableToNetwork) {
                app.util.CustomToast.showLong(getApplicationContext(), getString(R.string.Please_waitD));
                String url = "https://links.example/app-download";
                switch (app.util.AppUtils.getLanguageCode()) {
                    case 1: {
                        url = "https://links.example/app-download-1";
                        break;
                    }
                    case 3: {
                        url = "https://links.example/app-download-3";
                        break;
                    }
                }
                if (!TextUtils.isEmpty(url)) {
                    Intent browserIntent = new Intent();
                    browserIntent.setAction(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        app.util.CustomToast.showLong(
                                getApplicationContext(),
                                getString(R.string.Please_install_the_Internet_browser_app_first_and_processD));
                    }
                }
            } else {
                // The task is posted with a 500 ms delay rather than run in place; onDestroy
                // removes it if the screen closes before it fires.
                handler.postDelayed(showDocumentTask, 500);
            }
        }
    }

    /**
     * The left, middle and right button callbacks and the dismiss callback take no action on this
     * screen; all dialog handling goes through onPositive2 and onNegative2.
     */
    @Override
    public void onRightButtonClick(int fragmentActionId) {
        return;
    }

    @Override
    public void onMiddleButtonClick(int fragmentActionId) {
        return;
    }

    @Override
    public void onLeftButtonClick(int fragmentActionId) {
        return;
    }

    @Override
    public void onDialogDismissed(int fragmentId) {
        return;
    }
    /**
     * While the login spinner is visible, back only stops the headless fragment's executor and the
     * screen stays open. Otherwise a SystemEvent with type 10 is posted on the EventBus before the
     * normal back handling closes the screen.
     */
    @Override
    public void onBackPressed() {
        if(accountProgress.getVisibility() == View.VISIBLE) {
            asyncFragment.shutdownExecutor();
        } else {
            org.greenrobot.eventbus.EventBus.getDefault().post(new SystemEvent(
                    10,
                    0,
                    0));

            super.onBackPressed();
        }
    }
    /**
     * CompoundButton notifies listeners only when the state actually changes, so calling
     * setChecked with the same value here does not call this method again.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (button.getId()) {
            case (R.id.CB_AUTO_LOGIN): {
                autoLoginEnabled = checked;
                autoLoginCheckBox.setChecked(checked);
                break;
            }
            default: {
                break;
            }
        }
    }
    /**
     * Nothing runs while the spinner shows or busy is set. A login tap is checked in this order:
     * the stored withdrawal state, the email format, the password length, the SIM, the network,
     * and then extra checks on a first install; only if all pass is the request sent. Each failure
     * sets the alert line and returns without starting a login.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        if (accountProgress.getVisibility() == View.VISIBLE || busy) {
            return;
        } else {
            switch (view.getId()) {
                case (R.id.BUTTON_LOGIN): {
                    if (loginInProgress) {
                        return;
                    }
                    app.util.AppUtils.hideKeyboardForView(this, passwordInput);
                    alertMessage.setText("");


                    MyApplication application = (MyApplication) getApplicationContext();
                    String withdrawnTimestamp = application.getWithdrawnTimestamp();
                    // A withdrawn account still inside its grace period cannot log in. Example:
                    // withdrawn 1 day ago with 30 days of grace leaves 29 days, so login is
                    // blocked. Once grace is over the login is allowed, and onResult then decides
                    // whether to request deletion.
                    if(!TextUtils.isEmpty(withdrawnTimestamp)) {
                        long timeStamp = Long.parseLong(withdrawnTimestamp);
                        if (timeStamp != 0 &&
                                timeStamp < System.currentTimeMillis()) {
                            boolean isGraceOver;
                            long gapOfTime = 0;
                            if(application.hasSevenDayGrace()) {
                                gapOfTime = AppConstants.GRACE_DURATION_07_DAYS;
                            } else if(application.hasThirtyDayGrace()) {
                                gapOfTime = AppConstants.GRACE_DURATION_30_DAYS;
                            }
                            long duration = timeStamp + gapOfTime -
                                    System.currentTimeMillis();
                            isGraceOver = duration < TimeUnit.MINUTES.toMillis(1);

                            if (!isGraceOver) {
                                String alertText = getString(R.string.Withdrawn_accountD);
                                alertText += " " + getString(R.string.To_revive_your_accountC_please_contact_us_via_BContact_UsBD);
                                alertMessage.setText(alertText);
                                passwordInput.setText("");
                                if (!accountNameInput.isFocused()) {
                                    accountNameInput.requestFocus();
                                }
                                return;
                            }

                        }
                    }


                    if (!app.util.AppUtils.isValidEmail(accountNameInput.getText().toString())) {
                        alertMessage.setText(getString(R.string.Invalid_email_addressD));
                        accountNameInput.setText("");
                        passwordInput.setText("");
                        if (!accountNameInput.isFocused()) {
                            accountNameInput.requestFocus();
                        }
                        return;
                    }
                    // Requires at least six characters: five are refused and six pass.
                    if (passwordInput.length() <= 5) {
                        alertMessage.setText(getString(R.string.Password_requires_more_than_5_characters_or_digitsD));
                        passwordInput.setText("");
                        if (!passwordInput.isFocused()) {
                            passwordInput.requestFocus();
                        }
                        return;
                    }

                    if (!app.util.AppUtils.isSimReady(this)) {
                        app.util.AppUtils.showOkDialog(this,
                                getString(R.string.Alert),
                                getString(R.string.Please_insert_your_SIM_card_firstD));
                        alertMessage.setText(getString(R.string.Please_insert_your_SIM_card_firstD));
                        return;
                    }
                    // Validate network connectivity.
                    boolean isOnline = app.util.AppUtils.isNetworkAvailable(this);

                    if (!isOnline) {
                        alertMessage.setText(getString(R.string.Network_connection_problemD_Try_again_laterD));
                        return;
                    }
                    // The extra checks run only while NEW_INSTALL_FLAG is true, and a missing
                    // value counts as true. Power-save mode shows alert 2 until the warning count
                    // reaches 10, and no network shows alert 3; both lead to onNegative2.
                    if(app.settings.PrefsHelper.getBoolean2(getApplicationContext(),
                            "NEW_INSTALL_FLAG", true)) {
                        // Make sure user is not in battery saving mode.
                        //We do not check the network connection if not first install
                        boolean onlineState = app.util.AppUtils.isNetworkAvailable(this);
                        if (onlineState) {
                            // The count rises only when the warning is actually shown. After the
                            // tenth warning the count is 10, so later taps skip this check even
                            // with power save still on.
                            if (powerSaveWarningCount < 10 &&
                                    app.util.AppUtils.isPowerSaveOn(this)) {
                                showAlertDialog(this, 2,
                                        R.string.Alert,
                                        R.string.SENTENCE_If_BPower_saveB_mode_is_activatedC_the_app_is_not_able_to_connect_to_the_server_properly,
                                        R.string.Button_OK,
                                        R.string.Button_LEARN);
                                powerSaveWarningCount++;
                                return;
                            }
                        } else {
                            showAlertDialog(this, 3
                                    , R.string.Alert,
                                    R.string.SENTENCE_If_the_network_signal_is_weakC_the_app_can_not_properly_connect_to_the_server,
                                    R.string.Button_OK,
                                    R.string.Button_LEARN);
                            return;
                        }

                        // Is battery level low?
                        float currentBatteryVal = app.util.AppUtils.getBatteryLevel(this);
                        // The level is truncated to an int, so 3.9 becomes 3 and is refused, while
                        // 4.0 passes.
                        int batteryVal = (int) currentBatteryVal;
                        if (batteryVal <= 3) {
                            app.util.CustomToast.showLong(getApplicationContext(),
                                    getString(R.string.The_battery_level_is_too_low_to_proceedD));
                            return;
                        }
                    }
                    // Set before the request so that a second tap is ignored even before
                    // onTaskStarted makes the spinner visible.
                    loginInProgress = true;
                    // Sends the signUpToken and authTokenType taken from the launch intent, with
                    // the name and password trimmed; the outcome comes back through onTaskStarted,
                    // onResult or onTaskCancelled.
                    asyncFragment.requestLogin(
                            signUpToken,
                            authTokenType,
                            accountNameInput.getText().toString().trim(),
                            passwordInput.getText().toString().trim());
                    break;
                }
                case (R.id.BUTTON_FORGOT_PASSWORD_Q): {
                    MyApplication myApplication =
                            (MyApplication) getApplicationContext();
                    String emailAddress = myApplication.getUsername();

                    // With no stored username there is no address to reset, so the user is sent to
                    // the support email draft instead of the confirmation dialog.
                    if(TextUtils.isEmpty(emailAddress)) {
                        sendContactEmail(R.id.BUTTON_FORGOT_PASSWORD_Q);
                        return;
                    }
                    // Action id 4 is handled in onPositive2, which performs the reset request.
                    showAlertDialog(this, 4,
                            R.string.Reset_Password,
                            R.string.Are_you_sure_you_want_to_reset_your_passwordQ,
                            R.string.Button_RESET,
                            R.string.Button_CANCEL);
                    break;
                }
                case(R.id.BUTTON_CONTACT_US): {
                    sendContactEmail(R.id.BUTTON_CONTACT_US);
                    break;
                }
            }
        }
    }
    /**
     * Sets up the screen in this order: layout, EventBus registration (undone in onDestroy),
     * orientation, views and spinner tinting, field listeners, launch-intent extras, the
     * auto-login preference, button listeners, and the headless fragments. It then either launches
     * sign-up, when no account name was passed, or checks the SIM and phone permissions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_auth);

        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        
        // Portrait is locked on every API level except exactly 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Set sign in info layout.
        accountNameInput = findViewById(R.id.ET_ACCOUNT_NAME);
        passwordInput = findViewById(R.id.ET_ACCOUNT_PASSWORD);
        alertMessage = findViewById(R.id.TV_ALERT_MESSAGE);
        autoLoginCheckBox = findViewById(R.id.CB_AUTO_LOGIN);
        accountProgress = findViewById(R.id.PB_CIRCLE_ACCOUNT);
        // The two branches tint with different modes, SRC_IN from API 29 and MULTIPLY below, so
        // the spinner colour can look different across versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            accountProgress.getIndeterminateDrawable().setColorFilter(
                    androidx.core.graphics.BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ThemeColors.PROGRESS_COLOR,
                            androidx.core.graphics.BlendModeCompat.SRC_IN));
        } else {
            accountProgress.getIndeterminateDrawable()
                    .setColorFilter(ThemeColors.PROGRESS_COLOR,
                            PorterDuff.Mode.MULTIPLY);
        }
        accountProgress.setVisibility(View.INVISIBLE);
        emailProgress = findViewById(R.id.PB_CIRCLE_TO_SEND_EMAIL_FOR_PSWD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            emailProgress.getIndeterminateDrawable().setColorFilter(
                    androidx.core.graphics.BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ThemeColors.PROGRESS_COLOR,
                            androidx.core.graphics.BlendModeCompat.SRC_IN));
        } else {
            emailProgress.getIndeterminateDrawable()
                    .setColorFilter(ThemeColors.PROGRESS_COLOR,
                            PorterDuff.Mode.MULTIPLY);
        }

        // GONE rather than INVISIBLE, so the email spinner takes no space until onPositive2 shows
        // it. The account spinner stays INVISIBLE, and its visibility is what onClick and
        // onBackPressed test.
        emailProgress.setVisibility(View.GONE);

        accountNameInput.setOnFocusChangeListener(this);

        accountNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the alert line on any non-empty edit, so an error disappears as soon as
                // the user types. This also removes the withdrawn text that sendContactEmail
                // checks when choosing its subject.
                if (s.length() > 0) {
                    alertMessage.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordInput.setOnFocusChangeListener(this);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    alertMessage.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        accountManager = AccountManager.get(this);

        // A non-empty name from the launch intent is filled in and focus moves to the password;
        // the same value later decides whether sign-up is launched.
        String accountName = getIntent().getStringExtra("CCNTNMTNUGR");
        if(!TextUtils.isEmpty(accountName)) {
            accountNameInput.setText(accountName);
            if(!passwordInput.isFocused()) {
                passwordInput.requestFocus();
            }
        }
        signUpToken = getIntent().getStringExtra("CCNTTPTNUGR");
        authTokenType = getIntent().getStringExtra("UTHTPHTUGR");
        // Falls back to Full access when the caller gives no token type; the value is used both
        // for the login request and as the key for setAuthToken.
        if (authTokenType == null) {
            authTokenType = "Full access";
        }
        addingAccount = getIntent().getBooleanExtra("ISLGNRSGNPGR", false);
        // Defaults to true when no preference has been saved. The listener is attached before
        // setChecked, so onCheckedChanged may run once here, with the value just read.
        autoLoginEnabled =
                app.settings.PrefsHelper.getBoolean2(getApplicationContext(),
                        "AUTO_LOGIN_FLAG", true);
        autoLoginCheckBox.setOnCheckedChangeListener(this);
        autoLoginCheckBox.setChecked(autoLoginEnabled);

        Button logInButton = findViewById(R.id.BUTTON_LOGIN);
        logInButton.setOnClickListener(this);
        Button forgotPasswordButton = findViewById(R.id.BUTTON_FORGOT_PASSWORD_Q);
        forgotPasswordButton.setOnClickListener(this);
        Button contactUsButton = findViewById(R.id.BUTTON_CONTACT_US);
        contactUsButton.setOnClickListener(this);

        AccountAuthActivity.this.getWindow().
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        /**
         * FragmentManager needs the "if(bundle == null)" block
         * to ensure it only adds the fragments at first creation.
         */
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            if(fragmentManager.findFragmentByTag("SNCFRGTGTNMG") == null) {
                asyncFragment = AsyncHeadlessFragment.newInstance();
                FragmentTransaction fragmentTransaction =
                        fragmentManager.beginTransaction();
                // commit() is asynchronous, but the fragment is used only later, from onClick and
                // onBackPressed, by which time the transaction has run.
                fragmentTransaction.add(asyncFragment,
                        "SNCFRGTGTNMG").commit();
            }
        } else {
            // After recreation the framework restores the fragments itself, so only the references
            // are fetched again by their tags.
            if (fragmentManager.findFragmentByTag("SNCFRGTGTNMG") != null) {
                asyncFragment = (AsyncHeadlessFragment) fragmentManager.findFragmentByTag("SNCFRGTGTNMG");
            }
            if(fragmentManager.findFragmentByTag("NTRKVRNMNTRQRMNTDCFRMNTGTCTNK") != null) {
                documentDialogFragment = (DocumentDialogFragment)
                        fragmentManager.findFragmentByTag("NTRKVRNMNTRQRMNTDCFRMNTGTCTNK");
            }
        }
        // Without an account name, sign-up comes first and its answer goes to signUpLauncher; the
        // sign-up token is passed along unchanged.
        if(TextUtils.isEmpty(accountName)) {
            Intent intent = new Intent(getBaseContext(), SignUpActivity.class);
            intent.putExtra("CCNTTPTNUGR", signUpToken);
            signUpLauncher.launch(intent);
        } else {
            // A ready SIM is needed before phone permissions are requested, since the permission
            // flow ends in checkSimCardChange.
            if(!app.util.AppUtils.isSimReady(this)) {
                app.util.AppUtils.showOkDialog(this,
                        getString(R.string.Alert),
                        getString(R.string.Please_insert_your_SIM_card_firstD));
            } else {
                requestMissingPhonePermissions();
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Removes a document dialog task that is still pending so it cannot run after destruction,
        // and unregisters from the EventBus so no SystemEvent reaches this finished activity.
        handler.removeCallbacks(showDocumentTask);
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    /**
     * When the password field gains focus while the name is empty or not a valid email, the
     * password is cleared, focus and the keyboard are dropped, and focus returns to the name field
     * with the invalid-email message.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            switch (v.getId()) {
                case (R.id.ET_ACCOUNT_PASSWORD): {
                    if (TextUtils.isEmpty(accountNameInput.getText().toString()) ||
                            !app.util.AppUtils.isValidEmail(accountNameInput.getText().toString())) {
                        alertMessage.setText(getString(R.string.Invalid_email_addressD));
                        passwordInput.setText("");
                        if (passwordInput.isFocused()) {
                            passwordInput.clearFocus();
                        }
                        app.util.AppUtils.hideKeyboard(this);
                        if (!accountNameInput.isFocused()) {
                            accountNameInput.requestFocus();
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Only type 32 events are handled, and each one hides the email spinner that onPositive2
     * showed. Code 1 with a String payload shows the reset-sent message with that address
     * appended, code -19 shows the invalid-email alert, and code -1 shows a network toast. Any
     * other code only hides the spinner.
     */
    @Subscribe
    public void onSystemEvent(SystemEvent systemEvent) {
        if(systemEvent.type == 32) {
            emailProgress.setVisibility(View.GONE);
            switch (systemEvent.code) {
                case (1): {
                    if(systemEvent.data instanceof String) {
                        String email = (String) systemEvent.data;
                        showMessageDialog(this,
                                5,
                                getString(R.string.Email_Sent),
                                getString(R.string.We_sent_a_link_to_the_email_address_below_to_reset_your_passwordD)
                                        + "\n\n"
                                        + email,
                                R.string.Button_OK,
                                0);
                    }
                    break;
                }
                case (-19): {
                    showAlertDialog(this,
                            5,
                            R.string.Alert,
                            R.string.Invalid_email_addressD,
                            R.string.Button_OK,
                            0);
                    break;
                }
                case (-1): {
                    app.util.CustomToast.showLong(getApplicationContext(),
                            getString(R.string.Network_connection_problemD_Try_again_laterD));
                }
                default: {
                    break;
                }
            }
        }
    }
}
