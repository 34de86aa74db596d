/*
 * Runs the first step of account sign-up. It collects an email account name, a password typed
 * twice and a phone number, checks them on the device, and asks a server function whether the
 * account or phone already exists. Only a reply of userType 0 hands creation to a headless worker
 * fragment. On first display it fills the phone number from stored preferences or, once the phone
 * permission is granted, from the SIM, and then offers the account picker to fill the account
 * name. Alert dialogs report back by numeric id (1 permission denied, 2 contact us, 3 power saver,
 * 4 network), and the state flags below are shared by the click handler, the network callbacks,
 * the dialog callbacks and onResume.
 */
package com.cyvenex.geo_quest.geofamily.account;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import androidx.activity.result.contract.ActivityResultContracts;

import com.cyvenex.geo_quest.geofamily.AlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComRspCheckDuplicateUser;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import network.RequestQueues;

import res.ThemeColors;

import config.COMMON_STATIC_VALUES;

import app.util.AppUtils;
import app.util.CustomToast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use the {@link SignUpEssenceFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SignUpEssenceFragment extends Fragment implements View.OnClickListener,
        View.OnFocusChangeListener, DefaultLifecycleObserver,
        AlertDialogFragment.DialogActionListener,
        AsyncHeadlessFragment.ResultCallback,
        DocumentDialogFragment.OnDocumentDialogFragListener
{
    /**
     * Simple class name, used only as part of the analytics screen name set in onCreate(Bundle).
     */
    private final String logTag = getClass().getSimpleName();
    private OnSignUpEssenceFragmentListener listener;
    /**
     * Counts how many times the power saver dialog has been shown. Once it reaches 10, the create
     * button stops checking power saver mode and lets the request go ahead.
     */
    private int powerSaverRetryCount = 0;
    /**
     * Worker fragment that performs the actual account creation. It is added or looked up by tag
     * in onViewCreated, and onClick calls it only after the duplicate check answers with userType
     * 0. The ResultCallback methods below are this fragment's side of that exchange.
     */
    private AsyncHeadlessFragment headlessFragment = null;
    /**
     * Both document dialog references are picked up by tag in onViewCreated after a restore.
     * secondDocumentDialog is also assigned by ShowDocumentDialogTask under the same tag.
     */
    private DocumentDialogFragment documentDialog;
    private DocumentDialogFragment secondDocumentDialog;

    private EditText accountNameInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private EditText phoneNumberInput;
    /**
     * Inline error line under the form. Validation failures write here, and typing a non-empty
     * text into a watched field clears it.
     */
    private TextView alertMessageView;
    private ProgressBar progressBar;

    /**
     * Read from the arguments in onCreate. 1 maps to operation mode "C" and 2 to "T" in the
     * duplicate check, and the same value chooses the title, intro text, invitation text and
     * document dialog variant.
     */
    private int accountType;
    /**
     * Read from the arguments and only passed on, unchanged, to the headless fragment's
     * requestAccountCreation.
     */
    private String fragmentArg;
    /**
     * True from the moment the duplicate check is queued until a callback ends it: a network
     * error, a non-zero userType, or the worker's onResult or onTaskCancelled. While it is true,
     * further create taps are ignored.
     */
    private boolean requestInProgress = false;
    /**
     * Cause number written into the contact mail: 1 for userType 2, 2 for userType 4, 3 for
     * userType 5. Zero means no mail is pending, and onPositive2 ignores dialog 2 while it is
     * zero.
     */
    private int contactCauseId = 0;
    // set when the app settings screen was opened to grant the phone permission
    private boolean awaitingSettingsReturn = false;

    /**
     * Implemented by the host activity; onCreate(LifecycleOwner) throws if the host context does
     * not implement it. onResult passes the worker's success intent through
     * onSignUpEssenceCompleted.
     */
    public interface OnSignUpEssenceFragmentListener
    {
        void onSignUpEssenceCompleted(Intent data);
    }

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment reaches CREATED; pickGoogleAccount launches it. RESULT_OK fills the account field
     * and makes it non-focusable, so the picked name cannot be edited by tapping. Any other result
     * asks for a typed address and makes the field focusable again.
     */
    androidx.activity.result.ActivityResultLauncher<Intent> accountPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>()
            {
                @Override
                public void onActivityResult(ActivityResult result)
                {
                    // The result can arrive after the fragment has been detached, and without a
                    // context the toast and dialog below cannot be shown.
                    if (getContext() == null)
                        return;

                    if (result != null)
                    {
                        final Intent data = result.getData();
                        if (result.getResultCode() == Activity.RESULT_OK)
                        {
                            accountNameInput.setFocusable(false);
                            // data can be null even with RESULT_OK; then the field keeps its text
                            // but still loses focusability.
                            if (data != null)
                            {
                                String userEnteredAccountNameText =
                                        data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                                accountNameInput.setText(userEnteredAccountNameText);
                            }
                            CustomToast.showLong(getContext().getApplicationContext(),
                                    k1(R.string.Currently_Android_Only_Service));
                        }
                        else
                        {
                            // CANCELED
                            result.getResultCode();

                            AppUtils.showOkDialog(getContext(), getString(R.string.Alert),
                                    k1(R.string.SENTENCE_Please_enter_a_contactable_email_address_of_yours_in_the_Account_entry_box));

                            accountNameInput.setFocusable(true);
                            if (!accountNameInput.isFocused())
                            {
                                accountNameInput.requestFocus();
                            }
                            CustomToast.showLong(getContext().getApplicationContext(),
                                    k1(R.string.Currently_Android_Only_Service));
                        }
                    }
                }
            }
    );

    /**
     * Receives the answer to the phone permission request made in checkPhonePermissions. A grant
     * fills the phone field from the SIM and then opens the account picker. A denial shows dialog
     * 1, whose buttons are handled in onPositive2, onNegative2 and onCancelled.
     */
    private final androidx.activity.result.ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
                    new ActivityResultCallback<Map<String, Boolean>>()
                    {
                        @Override
                        public void onActivityResult(Map<String, Boolean> permissions)
                        {
                            for (Map.Entry<String, Boolean> permission : permissions.entrySet())
                            {
                                final String permissionName = permission.getKey();
                                final Boolean ret = permission.getValue();
                                // isGranted stays false for any entry that is not this API level's
                                // permission, so such an entry reaches only the denial branch,
                                // where the name checks filter it out again.
                                boolean isGranted = false;

                                // API 30 and up uses READ_PHONE_NUMBERS, and older levels use
                                // READ_PHONE_STATE. The same split appears in
                                // checkPhonePermissions and onResume and must stay in step with them.
                                if (Build.VERSION.SDK_INT > 29)
                                {
                                    if (permissionName.equals(Manifest.permission.READ_PHONE_NUMBERS))
                                    {
                                        isGranted = ret;
                                    }
                                }
                                else
                                {
                                    if (permissionName.equals(Manifest.permission.READ_PHONE_STATE))
                                    {
                                        isGranted = ret;
                                    }
                                }

                                if (isGranted)
                                {
                                    // HAS PERMISSION
                                    fillPhoneNumberFromSim();
                                    pickGoogleAccount();
                                }
                                else if (Build.VERSION.SDK_INT > 29)
                                {
                                    if (permissionName.equals(Manifest.permission.READ_PHONE_NUMBERS))
                                    {
                                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_NUMBERS))
                                        {
                                            // NO PERMISSION
                                            showAlertDialog(SignUpEssenceFragment.this, 1,
                                                    R.string.Permission_Denied,
                                                    R.string.SENTENCE_Without_this_permission_the_app_is_unable_to_read_your_phone_number_from_deviceD,
                                                    R.string.Button_OPEN_SETTINGS,
                                                    R.string.Button_CANCEL);
                                        }
                                        else
                                        {
                                            // NO PERMISSION
                                            // the system will not ask again by itself
                                            showAlertDialog(SignUpEssenceFragment.this, 1,
                                                    R.string.Permission_Denied,
                                                    R.string.SENTENCE_Without_this_permission_the_app_is_unable_to_read_your_phone_number_from_deviceD,
                                                    R.string.Button_OPEN_SETTINGS,
                                                    R.string.Button_CANCEL);
                                        }
                                    }
                                }
                                else
                                {
                                    if (permissionName.equals(Manifest.permission.READ_PHONE_STATE))
                                    {
                                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
                                        {
                                            // NO PERMISSION
                                            showAlertDialog(SignUpEssenceFragment.this, 1,
                                                    R.string.Permission_Denied,
                                                    R.string.SENTENCE_Without_this_permission_the_app_is_unable_to_read_your_phone_number_from_deviceD,
                                                    R.string.Button_OPEN_SETTINGS,
                                                    R.string.Button_CANCEL);
                                        }
                                        else
                                        {
                                            // NO PERMISSION
                                            // the system will not ask again by itself
                                            showAlertDialog(SignUpEssenceFragment.this, 1,
                                                    R.string.Permission_Denied,
                                                    R.string.SENTENCE_Without_this_permission_the_app_is_unable_to_read_your_phone_number_from_deviceD,
                                                    R.string.Button_OPEN_SETTINGS,
                                                    R.string.Button_CANCEL);
                                        }
                                    }
                                }
                            }
                        }
                    }
            );

    /**
     * Main-looper handler used only to post delayedDialogTask; it keeps the fragment through a
     * weak reference that the task reads back.
     */
    private final FragmentHandler handler = new FragmentHandler(Looper.getMainLooper(), this);
    /**
     * One reusable Runnable, so onDestroy can remove exactly the callback that onNegative2 posts.
     */
    private final ShowDocumentDialogTask delayedDialogTask = new ShowDocumentDialogTask();

    public SignUpEssenceFragment()
    {
        // Required empty public constructor
    }

    /**
     * Called once the host activity is created:
     * resolves the listener and stops observing the activity.
     */
    @Override
    public void onCreate(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onCreate(owner);

        // Without a host there is nothing to resolve, and the early return also leaves the
        // observer registered.
        if ((J0() == null) || (C0() == null))
        {
            return;
        }

        final Context context = getContext();
        // The instanceof test is on the context and the cast uses J0(), which returns the same
        // getContext() value, so the two agree.
        if (context instanceof OnSignUpEssenceFragmentListener)
        {
            listener = (OnSignUpEssenceFragmentListener) J0();
        }
        else
        {
            throw new RuntimeException(context.getClass().getSimpleName()
                    + " must implement OnSignUpEssenceFragmentListener");
        }

        // Removing the observer makes this run once per attach; onAttach adds it again on the next
        // attach.
        getActivity().getLifecycle().removeObserver(this);
    }

    /**
     * Opens the system account chooser restricted to accounts of type "com.google"; the choice
     * comes back through accountPickerLauncher. It is reached only after the phone permission step
     * has been answered.
     */
    private void pickGoogleAccount()
    {
        if (getContext() == null)
        {
            return;
        }

        final Intent pickGoogleAccountIntent =
                com.google.android.gms.common.AccountPicker.newChooseAccountIntent(
                        new com.google.android.gms.common.AccountPicker.AccountChooserOptions.Builder()
                        .setAllowableAccountsTypes(Collections.singletonList("com.google"))
                        .build()
                );

        try
        {
            accountPickerLauncher.launch(pickGoogleAccountIntent);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();

            AppUtils.showOkDialog(getContext(), getString(R.string.Alert),
                    k1(R.string.SENTENCE_Please_enter_a_contactable_email_address_of_yours_in_the_Account_entry_box));

            accountNameInput.setFocusable(true);
            if (!accountNameInput.isFocused())
            {
                accountNameInput.requestFocus();
            }
            CustomToast.showLong(getContext().getApplicationContext(),
                    k1(R.string.Currently_Android_Only_Service));
        }
    }

    /**
     * Ends sign-up for an account that already exists: the host gets result code 1000 with the
     * name under KEY_ACCOUNT_NAME and is finished. Used for userType 1 and 3 with the server's
     * username, and for an HTTP 400 from the worker with the typed name.
     */
    private void returnAccountResult(String userAccount)
    {
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, userAccount);
        C0().setResult(1000, intent);
        getActivity().finish();
    }

    /**
     * Requests only the phone permission that matches the API level, and only when it is missing.
     * When it is already granted, the same two steps as a grant run directly: fill the phone field
     * from the SIM, then open the account picker. Called from onViewCreated only when no phone
     * number is stored.
     */
    private void checkPhonePermissions()
    {
        if (getContext() == null)
        {
            return;
        }

        // At most one name is ever added, so an empty list means the permission is already
        // granted.
        final List<String> permissionList = new ArrayList<>();

        if (Build.VERSION.SDK_INT > 29)
        {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_PHONE_NUMBERS)
                    != PackageManager.PERMISSION_GRANTED)
            {
                permissionList.add(Manifest.permission.READ_PHONE_NUMBERS);
            }
        }
        else
        {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                permissionList.add(Manifest.permission.READ_PHONE_STATE);
            }
        }

        if (!permissionList.isEmpty())
        {
            final String[] permissions = permissionList.toArray(new String[0]);
            permissionLauncher.launch(permissions);
        }
        else
        {
            fillPhoneNumberFromSim();
            pickGoogleAccount();
        }
    }

    /**
     * The keys written here must match the ones read in onCreate. accountType is expected to be 1 or 2,
     * since onViewCreated and the request step only handle those values.
     */
    public static SignUpEssenceFragment newInstance(int accountType, String fragmentArg)
    {
        final SignUpEssenceFragment fragment = new SignUpEssenceFragment();
        final Bundle args = new Bundle();
        args.putInt("DVCRLVEDGR", accountType);
        args.putString("CCTPCCARG", fragmentArg);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows a dialog built from string resources and reports its buttons to dialogListener under
     * dialogId. Committing with state loss allowed lets it run from a permission callback after
     * state is saved, at the cost that the dialog may be lost on recreation. Both helpers add
     * under one tag without looking it up first.
     */
    private void showAlertDialog(AlertDialogFragment.DialogActionListener dialogListener, int dialogId,
                                 int titleId, int messageId, int positiveButtonId, int negativeButtonId)
    {
        if (getActivity() == null)
        {
            return;
        }

        final AlertDialogFragment fragment = AlertDialogFragment.newResourceDialog(dialogListener, dialogId,
                titleId, messageId, positiveButtonId, negativeButtonId);
        final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, "frldgldtrlagat");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same as showAlertDialog but takes a ready-made message string, for texts built by
     * concatenation.
     */
    private void showAlertDialogWithMessage(AlertDialogFragment.DialogActionListener dialogListener, int dialogId,
                                            int titleId, String message, int positiveButtonId, int negativeButtonId)
    {
        if (getActivity() == null)
        {
            return;
        }

        final AlertDialogFragment fragment = AlertDialogFragment.newMixedDialog(dialogListener, dialogId,
                titleId, message, positiveButtonId, negativeButtonId);
        final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, "frldgldtrlagat");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The observer waits for the host activity's CREATED event, at which point
        // onCreate(LifecycleOwner) resolves the listener.
        if (C0() != null)
        {
            // observe the host activity until it is created
            getActivity().getLifecycle().addObserver(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getActivity() == null)
        {
            return;
        }

        // Keeps this instance across configuration changes, so fields such as
        // powerSaverRetryCount, contactCauseId and awaitingSettingsReturn survive while
        // onViewCreated looks up the views again.
        setRetainInstance(true);

        if (getArguments() != null)
        {
            // Arguments are read only when they exist. Otherwise accountType stays 0, which no
            // branch of onViewCreated or the request step handles.
            accountType = getArguments().getInt("DVCRLVEDGR");
            fragmentArg = getArguments().getString("CCTPCCARG");
        }

        // Obtain the shared Tracker instance.
        com.google.android.gms.analytics.Tracker tracker = ((MyApplication) getActivity().getApplicationContext()).getAnalyticsLogger();
        tracker.setScreenName("Image~" + logTag);
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // The fragment manager attaches the view itself, hence attachToRoot is false.
        return inflater.inflate(R.layout.fragment_signup_essence, container, false);
    }

    /**
     * Builds the form. It sets the title and intro text by account type, binds inputs, watchers
     * and buttons, fills or requests the phone number, and adds or restores the worker and
     * document dialogs. Every view is found through the host activity rather than through the view
     * passed in.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() == null)
        {
            return;
        }

        final MyApplication myApp =
                (MyApplication) C0().getApplicationContext();
        final TextView signupMessageView =
                C0().findViewById(R.id.TV_SIGNUP_MESSAGE);
        // The intro text is shown only while the stored sign-up history is empty, and is cleared
        // otherwise. If the layout lacks this view, the title is not set either.
        if (signupMessageView != null)
        {
            if (accountType == 1)
            {
                C0().setTitle(k1(R.string.GeoFamily_Controller));

                if (TextUtils.isEmpty(myApp.getSignUpHistory()))
                {
                    final String text = k1(R.string.For_14_days_after_creating_your_accountC_you_can_use_the_full_service_for_one_tracker_for_freeD)
                            + '\n'
                            + k1(R.string.Please_experience_the_reliable_service_provided_by_GeoFamilyD_Thank_youD);

                    signupMessageView.setText(text);
                }
                else
                {
                    signupMessageView.setText("");
                }
            }
            else if (accountType == 2)
            {
                C0().setTitle(k1(R.string.GeoFamily_Tracker));

                if (TextUtils.isEmpty(myApp.getSignUpHistory()))
                {
                    final String text = k1(R.string.Tracker_user_uses_the_service_for_free_without_purchase_paymentD)
                            + '\n'
                            + k1(R.string.Please_experience_the_reliable_service_provided_by_GeoFamilyD_Thank_youD);

                    signupMessageView.setText(text);
                }
                else
                {
                    signupMessageView.setText("");
                }
            }
        }

        accountNameInput = C0().findViewById(R.id.ET_ACCOUNT_NAME);
        passwordInput = C0().findViewById(R.id.ET_ACCOUNT_PASSWORD);
        confirmPasswordInput = C0().findViewById(R.id.ET_ACCOUNT_CONFIRM_PASSWORD);
        phoneNumberInput = C0().findViewById(R.id.ET_USER_TEL_NUMBER);
        alertMessageView = C0().findViewById(R.id.TV_SIGNUP_ALERT_MESSAGE);
        // Its visibility doubles as a busy flag: onClick returns early while it is visible.
        progressBar = getActivity().findViewById(R.id.PB_CIRCLE);

        if (progressBar != null)
        {
            // From API 29 the spinner is tinted with a blend-mode filter in SRC_IN mode; earlier
            // levels use the PorterDuff overload with MULTIPLY.
            if (Build.VERSION.SDK_INT >= 29)
            {
                progressBar.getIndeterminateDrawable().setColorFilter(
                        androidx.core.graphics.BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ThemeColors.PROGRESS_COLOR,
                                androidx.core.graphics.BlendModeCompat.SRC_IN));
            }
            else
            {
                progressBar.getIndeterminateDrawable().setColorFilter(ThemeColors.PROGRESS_COLOR, PorterDuff.Mode.MULTIPLY);
            }

            progressBar.setVisibility(View.GONE);
        }

        accountNameInput.setOnFocusChangeListener(this);
        // Typing into the account, password or phone field clears the alert line. The confirm
        // field has only a focus listener, and onFocusChange clears the alert for it.
        accountNameInput.addTextChangedListener(
                new TextWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        // Only a non-empty text clears it, so when validation empties a field by
                        // code, the error it just wrote stays visible.
                        if (s.length() > 0)
                        {
                            alertMessageView.setText("");
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                    }
                }
        );

        passwordInput.setOnFocusChangeListener(this);
        passwordInput.addTextChangedListener(
                new TextWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        if (s.length() > 0)
                        {
                            alertMessageView.setText("");
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                    }
                }

        );

        confirmPasswordInput.setOnFocusChangeListener(this);
        phoneNumberInput.setOnFocusChangeListener(this);
        phoneNumberInput.addTextChangedListener(
                new TextWatcher()
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        if (s.length() > 0)
                        {
                            alertMessageView.setText("");
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                    }
                }
        );

        final Button button = C0().findViewById(R.id.BUTTON_CREATE);
        button.setOnClickListener(this);

        final Button alreadyMemberButton = C0().findViewById(R.id.BUTTON_ESSENCE_ALREADY_MEMBER);
        alreadyMemberButton.setOnClickListener(this);

        // set phone number stored in login preference
        final String userPhoneNumber = myApp.getPhoneNumber();

        if (!TextUtils.isEmpty(userPhoneNumber))
        {
            phoneNumberInput.setText(userPhoneNumber);
        }
        else
        {
            checkPhonePermissions();
        }

        // keep the soft keyboard hidden when the screen opens
        C0().getWindow().
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        final FragmentManager manager = getActivity().getSupportFragmentManager();

        // On a fresh start the worker is added once under its tag. After a restore, the worker and
        // both document dialogs are taken from the manager by tag, so the fields point at the
        // instances the manager restored.
        if (savedInstanceState == null)
        {
            if (manager.findFragmentByTag("SNCFRGTGTNMG") == null)
            {
                headlessFragment = AsyncHeadlessFragment.newInstance();
                manager.beginTransaction()
                        .add(headlessFragment, "SNCFRGTGTNMG")
                        .commit();
            }
        }
        else
        {
            // retrieve Fragment reference
            if (manager.findFragmentByTag("SNCFRGTGTNMG") != null)
            {
                headlessFragment =
                        (AsyncHeadlessFragment) manager.findFragmentByTag("SNCFRGTGTNMG");
            }

            if (manager.findFragmentByTag("SVCUSGDCFRTMN") != null)
            {
                documentDialog =
                        (DocumentDialogFragment) manager.findFragmentByTag("SVCUSGDCFRTMN");
            }

            if (manager.findFragmentByTag("NTRKVRNMNTRQRMNTDCFRMNTGTCTNK") != null)
            {
                secondDocumentDialog =
                        (DocumentDialogFragment) manager.findFragmentByTag("NTRKVRNMNTRQRMNTDCFRMNTGTCTNK");
            }
        }
    }

    /**
     * Fills the phone field with the device's own number. When none is found, a toast says whether
     * the SIM is missing or carries no number, and the field gets a hint. Called only once the
     * phone permission is known to be granted.
     */
    private void fillPhoneNumberFromSim()
    {
        if (getContext() == null)
        {
            return;
        }

        final String userPhoneNumber = AppUtils.getOwnPhoneNumber(J0());
        if (!TextUtils.isEmpty(userPhoneNumber))
        {
            phoneNumberInput.setText(userPhoneNumber);
        }
        else
        {
            final int resId;
            if (!AppUtils.isSimReady(J0()))
            {
                resId = R.string.Please_insert_your_SIM_card_firstD;
            }
            else
            {
                resId = R.string.Your_SIM_card_does_not_contain_valid_own_phone_numberD;
            }

            CustomToast.showLong(getContext().getApplicationContext(),
                    k1(resId));

            if (!TextUtils.isEmpty(AppUtils.getCountryCode(J0())))
            {
                phoneNumberInput.setHint(k1(R.string.My_Phone_Number));
            }
            else
            {
                phoneNumberInput.setHint(k1(R.string.My_Phone_Number));
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getContext() == null)
        {
            return;
        }

        // True only after onPositive2 opened the settings screen for dialog 1. The permission is
        // checked again because the user may or may not have granted it there; either way the flow
        // goes on to the account picker, and clearing the flag makes later resumes skip this.
        if (awaitingSettingsReturn)
        {
            boolean isGranted = false;

            if (Build.VERSION.SDK_INT > 29)
            {
                isGranted = (androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.READ_PHONE_NUMBERS)
                        == PackageManager.PERMISSION_GRANTED);
            }
            else
            {
                isGranted = (androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED);
            }

            if (!isGranted)
            {
                if (!TextUtils.isEmpty(AppUtils.getCountryCode(J0())))
                {
                    phoneNumberInput.setHint(k1(R.string.My_Phone_Number));
                }
                else
                {
                    phoneNumberInput.setHint(k1(R.string.My_Phone_Number));
                }

                pickGoogleAccount();
            }
            else
            {
                // HAS PERMISSION
                fillPhoneNumberFromSim();
                pickGoogleAccount();
            }

            awaitingSettingsReturn = false;
        }
    }

    @Override
    public void onDetach()
    {
        // MUST call to prevent memory leak
        listener = null;

        super.onDetach();
    }

    /**
     * Handles the create and already-member buttons. Create runs the local checks in order,
     * stopping with a message at the first failure: email format, matching passwords, length, SIM
     * present, phone present and well formed, network, power saver, battery. Only then is the
     * duplicate-user check posted, and its answer decides whether creation goes ahead.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view)
    {
        if ((C0() == null) || (J0() == null))
        {
            return;
        }

        // A visible bar means a check or a creation is running; requestInProgress below also
        // guards the create button.
        if (progressBar.getVisibility() == View.VISIBLE)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.BUTTON_CREATE:
            {
                if (requestInProgress)
                {
                    return;
                }

                AppUtils.hideKeyboardForView(getContext(), confirmPasswordInput);

                alertMessageView.setText("");
                final String userAccount = accountNameInput.getText().toString();

                // On an invalid address all three text fields are emptied, so the user retypes the
                // passwords too.
                if (!AppUtils.isValidEmail(userAccount))
                {
                    alertMessageView.setText(R.string.Invalid_email_addressD);
                    CustomToast.showLong(getContext().getApplicationContext(),
                            k1(R.string.Invalid_email_addressD));
                    accountNameInput.setText("");
                    passwordInput.setText("");
                    confirmPasswordInput.setText("");

                    if (!accountNameInput.isFocused())
                    {
                        accountNameInput.requestFocus();
                    }
                    return;
                }

                // check password
                final String userPassword = passwordInput.getText().toString().trim();
                // Both passwords are trimmed before comparing, so leading or trailing spaces never
                // count, and the trimmed text is what the worker later receives.
                final String confirmPwd = confirmPasswordInput.getText().toString().trim();

                if (!userPassword.equals(confirmPwd))
                {
                    alertMessageView.setText(R.string.Passwords_are_not_matchedD);
                    CustomToast.showLong(getContext().getApplicationContext(),
                            k1(R.string.Passwords_are_not_matchedD));
                    passwordInput.setText("");
                    confirmPasswordInput.setText("");

                    if (!passwordInput.isFocused())
                    {
                        passwordInput.requestFocus();
                    }
                    return;
                }

                // check password length
                if (userPassword.length() <= 5)
                {
                    alertMessageView.setText(R.string.Password_requires_more_than_5_characters_or_digitsD);
                    CustomToast.showLong(getContext().getApplicationContext(),
                            k1(R.string.Password_requires_more_than_5_characters_or_digitsD));
                    passwordInput.setText("");
                    confirmPasswordInput.setText("");

                    if (!passwordInput.isFocused())
                    {
                        passwordInput.requestFocus();
                    }
                    return;
                }

                // Checked before the phone number; a missing SIM also empties the phone field.
                if (!AppUtils.isSimReady(J0()))
                {
                    final String alertMsg = k1(R.string.Please_insert_your_SIM_card_firstD);
                    AppUtils.showOkDialog(getContext(), getString(R.string.Alert), alertMsg);
                    alertMessageView.setText(alertMsg);
                    phoneNumberInput.setText("");
                    return;
                }

                String userPhoneNumber = phoneNumberInput.getText().toString().trim();

                if (userPhoneNumber.length() == 0)
                {
                    alertMessageView.setText(R.string.Invalid_phone_numberD);
                    CustomToast.showLong(getContext().getApplicationContext(),
                            k1(R.string.Invalid_phone_numberD));
                    return;
                }

                // SIM country code is used to complete the typed-in phone number
                final TelephonyManager m_telephonyManager =
                        (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

                String simCountryCode = "";
                if (null != m_telephonyManager)
                {
                    simCountryCode = m_telephonyManager.getSimCountryIso();
                }

                if (!TextUtils.isEmpty(simCountryCode))
                {
                    userPhoneNumber =
                            AppUtils.formatPhoneE164(getContext(), userPhoneNumber, simCountryCode);
                }
                else if (userPhoneNumber.startsWith("+"))
                {
                    // without a SIM country code the number must already be in E.164 format
                    final Pattern p = Pattern.compile("^\\+?[1-9]\\d{1,14}$");
                    final Matcher m = p.matcher(userPhoneNumber);
                    if (!m.matches())
                    {
                        userPhoneNumber = ""; // invalid
                    }
                }
                else
                {
                    alertMessageView.setText(R.string.Enter_phone_number_in_international_formatD);
                    CustomToast.showLong(getContext().getApplicationContext(),
                            k1(R.string.Enter_phone_number_in_international_formatD));

                    phoneNumberInput.setText("");
                    return;
                }

                if (TextUtils.isEmpty(userPhoneNumber))
                {
                    alertMessageView.setText(R.string.Invalid_phone_numberD);
                    CustomToast.showLong(getContext().getApplicationContext(),
                            k1(R.string.Invalid_phone_numberD));

                    phoneNumberInput.setText("");
                    return;
                }

                // Offline, dialog 4 offers OK and LEARN; onNegative2 handles LEARN.
                if (!AppUtils.isNetworkAvailable(J0()))
                {
                    // network problem
                    alertMessageView.setText(R.string.Network_connection_problemD_Try_again_laterD);
                    CustomToast.showLong(getContext().getApplicationContext(),
                            getString(R.string.Network_connection_problemD_Try_again_laterD));

                    final String dialogMsg =
                            k1(R.string.SENTENCE_If_the_network_signal_is_weakC_the_app_can_not_properly_connect_to_the_server);

                    showAlertDialogWithMessage(this, 4, R.string.Alert,
                            dialogMsg, R.string.Button_OK, R.string.Button_LEARN);
                    return;
                }
                else if ((powerSaverRetryCount < 10) && AppUtils.isPowerSaveOn(getContext()))
                {
                    // device is in 'power saver' mode
                    final String dialogMsg =
                            k1(R.string.SENTENCE_If_BPower_saveB_mode_is_activatedC_the_app_is_not_able_to_connect_to_the_server_properly);

                    showAlertDialogWithMessage(this, 3, R.string.Alert,
                            dialogMsg, R.string.Button_OK, R.string.Button_LEARN);

                    powerSaverRetryCount++;
                    return;
                }

                // stop when the battery is nearly empty
                if (((int) AppUtils.getBatteryLevel(J0())) <= 3)
                {
                    CustomToast.showLong(getContext().getApplicationContext(),
                            getString(R.string.The_battery_level_is_too_low_to_proceedD));
                    return;
                }

                // The "+549" test must come before "+54", since every "+549" number also starts
                // with "+54". Its 9 is dropped first, and the rest goes through the same
                // normalizeArgentinaNumber call as the plain "+54" branch.
                if (userPhoneNumber.startsWith("+549"))
                {
                    // Argentine mobile numbers are sent without the leading 9
                    userPhoneNumber = AppUtils.normalizeArgentinaNumber(userPhoneNumber.replace("+549", "+54"));

                    CustomToast.showLong(getContext().getApplicationContext(),
                            getString(R.string.SENTENCE_The_Argentine_phone_number_has_been_changed_to_a_number_to_receive_SMSD));
                }
                else if (userPhoneNumber.startsWith("+54"))
                {
                    userPhoneNumber = AppUtils.normalizeArgentinaNumber(userPhoneNumber);
                }
                else if (userPhoneNumber.startsWith("+521"))
                {
                    userPhoneNumber = userPhoneNumber.replace("+521", "+52");

                    CustomToast.showLong(getContext().getApplicationContext(),
                            getString(R.string.SENTENCE_The_Mexican_phone_number_has_been_changedD));
                }

                // Maps accountType to the operation mode sent to the server. Any other type leaves
                // the switch here, before requestInProgress and the progress bar are touched, so
                // nothing needs undoing.
                String accountTypeStr = "";
                if (accountType == 1)
                {
                    accountTypeStr = "C";
                }
                else if (accountType == 2)
                {
                    accountTypeStr = "T";
                }
                else
                {
                    break;
                }

                // The request body has the shape
                // {"data":{"condition":{"phone","operationMode","username"}}}, with the normalized
                // phone and the trimmed account name.
                final JSONObject condition = new JSONObject();
                final JSONObject data = new JSONObject();
                final JSONObject object = new JSONObject();

                try
                {
                    condition.put("phone", userPhoneNumber);
                    condition.put("operationMode", accountTypeStr);
                    condition.put("username", accountNameInput.getText().toString().trim());

                    data.put("condition", condition);

                    object.put("data", data);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();

                    break;
                }

                // The busy state is set just before queueing. Each response path below clears
                // requestInProgress and hides the bar, except userType 0, which leaves both to the
                // worker's callbacks.
                requestInProgress = true;
                progressBar.setVisibility(View.VISIBLE);
                final String url =
                        COMMON_STATIC_VALUES.PARSE_SERVER_URL
                                + "/functions/checkDuplicateUsers";

                RequestQueues.getInstance(J0().getApplicationContext()).cancelAll();
                // Final copy of the normalized number for use inside the listener;
                // requestAccountCreation receives this value, not the field's text.
                final String phoneNumber = userPhoneNumber;
                // Method 1 is Volley's POST, and the JSON object is sent as the body.
                final Request<JSONObject> jsObjRequest =
                        new com.android.volley.toolbox.JsonObjectRequest(1, url, object,
                                new Response.Listener<JSONObject>()
                                {
                                    @Override
                                    public void onResponse(JSONObject response)
                                    {
                                        // The response can arrive after the host is gone; then
                                        // nothing is touched.
                                        if ((C0() == null) || (J0() == null))
                                        {
                                            return;
                                        }

                                        // A body without "result" is treated as a connection
                                        // problem.
                                        if (!response.has("result"))
                                        {
                                            AppUtils.hideKeyboard(getActivity());
                                            progressBar.setVisibility(View.GONE);
                                            requestInProgress = false;
                                            alertMessageView.setText(
                                                    getString(R.string.Network_Connection_Problem));
                                            CustomToast.showLong(getContext().getApplicationContext(),
                                                    getString(R.string.Network_Connection_Problem));
                                            return;
                                        }

                                        // actualMessage is used only by the JSONException path.
                                        String actualMessage =
                                                k1(R.string.Network_Connection_Problem);

                                        try
                                        {
                                            final JSONObject jsonObject =
                                                    response.getJSONObject("result");
                                            // The "result" object is mapped with Gson. userType
                                            // selects the outcome, and username is the server's
                                            // account name used for existing accounts.
                                            final ParseDotComRspCheckDuplicateUser
                                                    rspObject =
                                                    new Gson().fromJson(jsonObject.toString(), ParseDotComRspCheckDuplicateUser.class);

                                            final String username = rspObject.username;

                                            switch (rspObject.userType)
                                            {
                                                // userType 0 is the only value that continues to
                                                // account creation. Connectivity is checked again
                                                // because the reply may come after the network
                                                // dropped.
                                                case 0:
                                                {
                                                    if (!AppUtils.isNetworkAvailable(J0()))
                                                    {
                                                        AppUtils.hideKeyboard(getActivity());
                                                        progressBar.setVisibility(View.GONE);
                                                        requestInProgress = false;
                                                        alertMessageView.setText(R.string.Network_connection_problemD_Try_again_laterD);
                                                        CustomToast.showLong(getContext().getApplicationContext(),
                                                                getString(R.string.Network_connection_problemD_Try_again_laterD));
                                                        return;
                                                    }

                                                    // The worker gets the trimmed account and password
                                                    // fields and the normalized number. The bar and
                                                    // requestInProgress stay on until it calls back.
                                                    headlessFragment
                                                            .requestAccountCreation(accountType, fragmentArg,
                                                                    accountNameInput.getText().toString().trim(),
                                                                    passwordInput.getText().toString().trim(),
                                                                    phoneNumber);
                                                    break;
                                                }

                                                case 1: // account exists already
                                                {
                                                    AppUtils.hideKeyboard(getActivity());
                                                    progressBar.setVisibility(View.GONE);
                                                    requestInProgress = false;
                                                    CustomToast.showLong(getContext().getApplicationContext(),
                                                            k1(R.string.Your_account_exists_alreadyD));

                                                    returnAccountResult(username);
                                                    break;
                                                }

                                                // userType 2, 4 and 5 all show contact dialog 2,
                                                // differing only in contactCauseId (1, 2 or 3),
                                                // which the mail sent from onPositive2 reports.
                                                case 2:
                                                {
                                                    AppUtils.hideKeyboard(getActivity());
                                                    progressBar.setVisibility(View.GONE);
                                                    requestInProgress = false;
                                                    alertMessageView.setText(R.string.Not_Allowed);

                                                    contactCauseId = 1;

                                                    final String dialogMsg =
                                                            k1(R.string.Your_account_exists_alreadyD) + '\n'
                                                                    + k1(R.string.Please_contact_us_through_BCONTACT_USBD);

                                                    showAlertDialogWithMessage(SignUpEssenceFragment.this, 2, R.string.Alert,
                                                            dialogMsg, R.string.Contact_Us, R.string.Button_CANCEL);
                                                    break;
                                                }

                                                case 3: // another account exists
                                                {
                                                    AppUtils.hideKeyboard(getActivity());
                                                    progressBar.setVisibility(View.GONE);
                                                    requestInProgress = false;

                                                    CustomToast.showLong(getContext().getApplicationContext(),
                                                            k1(R.string.You_already_have_another_accountD));

                                                    returnAccountResult(username);
                                                    break;
                                                }

                                                case 4:
                                                case 5:
                                                {
                                                    AppUtils.hideKeyboard(getActivity());
                                                    progressBar.setVisibility(View.GONE);
                                                    requestInProgress = false;
                                                    alertMessageView.setText(R.string.Not_Allowed);

                                                    if (rspObject.userType == 4)
                                                    {
                                                        contactCauseId = 2;
                                                    }
                                                    else
                                                    {
                                                        contactCauseId = 3;
                                                    }

                                                    final String dialogMsg =
                                                            k1(R.string.Your_account_exists_alreadyD) + '\n'
                                                                    + k1(R.string.Please_contact_us_through_BCONTACT_USBD);
                                                    showAlertDialogWithMessage(SignUpEssenceFragment.this, 2, R.string.Alert,
                                                            dialogMsg, R.string.Contact_Us, R.string.Button_CANCEL);
                                                    break;
                                                }

                                                // Any other userType value is reported as a
                                                // connection problem.
                                                default:
                                                {
                                                    // NG
                                                    AppUtils.hideKeyboard(getActivity());
                                                    progressBar.setVisibility(View.GONE);
                                                    requestInProgress = false;
                                                    alertMessageView.setText(R.string.Network_Connection_Problem);
                                                    CustomToast.showLong(getContext().getApplicationContext(),
                                                            getString(R.string.Network_Connection_Problem));
                                                }
                                            }
                                        }
                                        catch (JSONException e)
                                        {
                                            // NG
                                            e.printStackTrace();

                                            progressBar.setVisibility(View.GONE);
                                            requestInProgress = false;
                                            alertMessageView.setText(actualMessage);
                                            CustomToast.showLong(getContext().getApplicationContext(),
                                                    getString(R.string.Network_Connection_Problem));

                                            return;
                                        }
                                    }
                                }, new Response.ErrorListener()
                                {
                                    // Any Volley error, including a timeout after the retries,
                                    // ends the busy state with the same connection message.
                                    @Override
                                    public void onErrorResponse(VolleyError error)
                                    {
                                        if ((J0() == null) || (C0() == null))
                                        {
                                            return;
                                        }

                                        final com.android.volley.NetworkResponse response = error.networkResponse;
                                        String actualMessage = k1(R.string.Network_Connection_Problem);

                                        progressBar.setVisibility(View.GONE);
                                        requestInProgress = false;
                                        alertMessageView.setText(actualMessage);
                                        CustomToast.showLong(getContext().getApplicationContext(),
                                                getString(R.string.Network_Connection_Problem));
                                    }
                                })
                        {
                            /**
                             * Passing some request headers
                             */
                            @Override
                            public Map<String, String> getHeaders()
                            {
                                final Map<String, String> headers =
                                        ParseDotComApi.buildHeaders(SignUpEssenceFragment.this.getContext());
                                headers.put("Content-Type", "application/json");

                                return headers;
                            }
                        };

                // The first timeout is 8000 ms, with 2 retries and a backoff of 1.0. Volley adds
                // timeout times multiplier after each failure, so the three attempts wait 8000,
                // 16000 and 32000 ms before onErrorResponse runs.
                jsObjRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(8000,
                        2,
                        1.0f));

                RequestQueues.getInstance(getContext()).addToRequestQueue(jsObjRequest);

                break;
            }

            case R.id.BUTTON_ESSENCE_ALREADY_MEMBER:
            {
                if (progressBar.getVisibility() == View.VISIBLE)
                {
                    CustomToast.showLong(getContext().getApplicationContext(),
                            k1(R.string.Not_Allowed));
                    break;
                }

                // Finishes with code 1000 and no data; returnAccountResult uses the same code with
                // an account name.
                C0().setResult(1000);
                getActivity().finish();

                break;
            }
        }
    }

    @Override
    public void onLeftButtonClick(int dialogId)
    {
    }

    @Override
    public void onMiddleButtonClick(int dialogId)
    {
    }

    /**
     * The dialog was dismissed without a button. For dialog 1 only the phone hint is set, and
     * unlike its CANCEL button the account picker is not opened. For dialog 2 the pending contact
     * cause is dropped.
     */
    @Override
    public void onCancelled(int dialogId)
    {
        if (getActivity() == null)
        {
            return;
        }

        switch (dialogId)
        {
            case 1:
            {
                if (!TextUtils.isEmpty(AppUtils.getCountryCode(J0())))
                {
                    phoneNumberInput.setHint(k1(R.string.My_Phone_Number));
                }
                else
                {
                    phoneNumberInput.setHint(k1(R.string.My_Phone_Number));
                }
                break;
            }

            case 2:
            {
                contactCauseId = 0;
                break;
            }
        }
    }

    /**
     * Positive buttons: OPEN SETTINGS on dialog 1 and Contact Us on dialog 2. Dialogs 3 and 4 have
     * OK as their positive button, and nothing is done for them.
     */
    @Override
    public void onPositive2(int dialogId)
    {
        if ((C0() == null) || (J0() == null))
        {
            return;
        }

        switch (dialogId)
        {
            case 1:
            {
                // open the app settings screen to grant the permission
                final Intent intent = new Intent();
                // Opens this app's details page in system settings, identified by a package URI.
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                final Uri uri =
                        Uri.fromParts("package", C0().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);

                // The flag is set after launching settings, so the check in onResume runs once the user
                // comes back.
                awaitingSettingsReturn = true;
                break;
            }

            case 2:
            {
                // Zero means the mail was already started or the dialog was cancelled, so a
                // repeated tap does nothing.
                if (contactCauseId == 0)
                {
                    return;
                }

                // If the package lookup fails, the version stays empty and the mail is still
                // composed.
                String versionName = "";
                try
                {
                    final PackageInfo packageInfo = J0().
                            getPackageManager().getPackageInfo(J0().getPackageName(), 0);
                    versionName = packageInfo.versionName;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }

                // The recipient comes from a string resource. The subject and body carry the cause
                // id, app version, country code and API level.
                final String[] toAddrs = { k1(R.string.geofamily_app_email_address) };
                final String subject = k1(R.string.Contact_Us) + " - "
                        + "SignUp: "
                        + k1(R.string.Your_account_exists_alreadyD);

                final MyApplication myApp = (MyApplication) J0().getApplicationContext();
                String msgBody;
                // Without a stored username, the body asks the user to add the account or phone
                // used and includes the phone field's text; with one, the username leads the body.
                if (TextUtils.isEmpty(myApp.getUsername()))
                {
                    msgBody = "ContactCause ID: " + contactCauseId + '\n'
                            + k1(R.string.Version) + ": " + versionName + '\n'
                            + "CountryCode: " + AppUtils.getCountryCode(J0()) + '\n'
                            + "Android API: " + Build.VERSION.SDK_INT + '\n'
                            + '\n'
                            + '('
                            + k1(R.string.Please_provide_the_account_name_or_phone_number_that_was_used_to_sign_up_for_your_accountD)
                            + ")" + '\n'
                            + k1(R.string.Account) + " / "
                            + k1(R.string.Phone_Number) + ": "
                            + phoneNumberInput.getText().toString().trim()
                            + '\n'
                            + '\n';
                }
                else
                {
                    msgBody = k1(R.string.Account) + ": "
                            + myApp.getUsername() + '\n'
                            + "ContactCause ID: " + contactCauseId + '\n'
                            + k1(R.string.Version) + ": " + versionName + '\n'
                            + "CountryCode: " + AppUtils.getCountryCode(J0()) + '\n'
                            + "Android API: "  + Build.VERSION.SDK_INT + '\n'
                            + '\n';
                }

                // ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps; recipient,
                // subject and body travel as extras.
                final Intent intent = new Intent(Intent.ACTION_SENDTO);

                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, toAddrs);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, msgBody);
                try { startActivity(intent); }
                catch (ActivityNotFoundException e)
                {
                    e.printStackTrace();

                    CustomToast.showLong(getContext().getApplicationContext(),
                            getString(R.string.Please_install_the_email_app_first_and_processD));
                }

                // prevent from DUPLICATED REQUESTS
                contactCauseId = 0;
                break;
            }
        }
    }

    /**
     * Only dialog id 5 is handled. It shares an invitation text chosen by accountType, followed by
     * a URL string resource, through the system share chooser. For a type other than 1 or 2 the
     * message stays empty and nothing is shared.
     */
    @Override
    public void onRightButtonClick(int dialogId)
    {
        if (getContext() == null)
        {
            return;
        }

        if (dialogId == 5)
        {
            // share an invitation message with other apps
            CustomToast.showLong(getContext().getApplicationContext(),
                    getString(R.string.Please_waitD));

            String invitationMessage = "";
            if (accountType == 1)
            {
                invitationMessage =
                        k1(R.string.SENTENCE_Invitation_message_to_counterpart_tracker_user)
                                + "\n\n"
                                + getString(R.string.geofamily_app_package_shorten_url);
            }
            else if (accountType == 2)
            {
                invitationMessage =
                        k1(R.string.SENTENCE_Invitation_message_to_counterpart_controller_user)
                                + "\n\n"
                                + getString(R.string.geofamily_app_package_shorten_url);
            }

            if (!TextUtils.isEmpty(invitationMessage))
            {
                final String invitationSubject =
                        k1(R.string.GeoFamily_App_Invitation);

                final Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + invitationSubject + "]");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, invitationMessage);
                sharingIntent.setType("text/plain");
                try { startActivity(Intent.createChooser(sharingIntent, "[" + invitationSubject + "]")); }
                catch (ActivityNotFoundException e)
                {
                    e.printStackTrace();

                    CustomToast.showLong(getContext().getApplicationContext(),
                            getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                }
            }
        }
    }

    @Override
    public void onNeutral2(int dialogId)
    {
    }

    @Override
    public void onDialogDismissed(int dialogId)
    {
    }

    /**
     * Negative buttons: CANCEL on dialog 1 sets the hint and still opens the account picker,
     * CANCEL on dialog 2 drops the contact cause, and LEARN on dialogs 3 and 4 opens a guide page.
     */
    @Override
    public void onNegative2(int dialogId)
    {
        if (getContext() == null)
        {
            return;
        }

        switch (dialogId)
        {
            case 1:
            {
                if (!TextUtils.isEmpty(AppUtils.getCountryCode(J0())))
                {
                    phoneNumberInput.setHint(k1(R.string.My_Phone_Number));
                }
                else
                {
                    phoneNumberInput.setHint(k1(R.string.My_Phone_Number));
                }

                pickGoogleAccount();
                break;
            }

            case 2:
            {
                // prevent from DUPLICATED REQUESTS
                contactCauseId = 0;
                break;
            }

            case 3:
            case 4:
            {
                if (AppUtils.isNetworkAvailable(J0()))
                {
                    CustomToast.showLong(getContext().getApplicationContext(),
                            getString(R.string.Please_waitD));

                    final String url;
                    // The guide address depends on the language code from AppUtils: codes 1 and 3
                    // have their own pages, and every other code gets the default one.
                    switch (AppUtils.getLanguageCode())
                    {
                        case 1:
                        {
                            url = "https://links.example/guide-c";
                            break;
                        }

                        case 3:
                        {
                            url = "https://links.example/guide-b";
                            break;
                        }

                        default:
                        {
                            url = "https://links.example/guide-a";
                            break;
                        }
                    }

                    if (!TextUtils.isEmpty(url))
                    {
                        final Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try { startActivity(intent); }
                        catch (ActivityNotFoundException e)
                        {
                            e.printStackTrace();

                            CustomToast.showLong(getContext().getApplicationContext(),
                                    getString(R.string.Please_install_the_Internet_browser_app_first_and_processD));
                        }
                    }
                }
                else
                {
                    // show the document dialog in a delayed manner
                    handler.postDelayed(delayedDialogTask, 500L);
                }
                break;
            }
        }
    }

    /**
     * ResultCallback method that clears the busy state set in onClick when creation is cancelled.
     */
    @Override
    public void onTaskCancelled()
    {
        progressBar.setVisibility(View.GONE);
        alertMessageView.setText(R.string.Cancelled);
        requestInProgress = false;
    }

    /**
     * Shows the bar only, since requestInProgress was already set when the duplicate check was
     * queued.
     */
    @Override
    public void onTaskStarted()
    {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Final step of creation. With the error extra, code 400 (HTTP_BAD_REQUEST) ends like an
     * existing account using the typed name, one specific error string selects the SIM message,
     * and anything else the connection message. Without it, the account name is stored in the
     * application and the intent goes to the listener. requestInProgress is cleared on every path.
     */
    @Override
    public void onResult(Intent intent)
    {
        progressBar.setVisibility(View.GONE);

        if (intent.hasExtra("ERRMSGSEMYK"))
        {
            final String errMsg =
                    intent.getStringExtra("ERRMSGSEMYK");
            // A missing code reads as 0 and falls to the default branch.
            final int errCode =
                    intent.getIntExtra("ERRCDYK", 0);

            String actualMessage = "";
            if (C0() != null)
            {
                switch (errCode)
                {
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                    {
                        // account exists on the server already
                        AppUtils.hideKeyboard(getActivity());
                        CustomToast.showLong(getActivity().getApplicationContext(),
                                k1(R.string.Your_account_exists_alreadyD));
                        returnAccountResult(
                                accountNameInput.getText().toString());
                        break;
                    }

                    default:
                    {
                        if (errMsg.equals("NVLDCCDNSMCRD"))
                        {
                            actualMessage =
                                    k1(R.string.Your_SIM_card_does_not_contain_valid_IDD);
                        }
                        else
                        {
                            actualMessage =
                                    k1(R.string.Network_connection_problemD_Try_again_laterD);
                        }
                        break;
                    }
                }
            }

            alertMessageView.setText(actualMessage);
        }
        else
        {
            Bundle bundle = intent.getExtras();

            if (bundle != null)
            {
                final String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);

                if (C0() != null)
                {
                    ((MyApplication) getActivity().getApplicationContext()).
                            setUsername(accountName);
                }
            }

            // listener is null after onDetach, so a sign-up that finishes after that point only stores
            // the account name.
            if (listener != null)
            {
                listener.onSignUpEssenceCompleted(intent);
            }
        }

        requestInProgress = false;
    }

    /**
     * Only gaining focus matters. Focusing the confirm field clears the alert. Focusing the
     * password field with an empty or invalid account name clears both passwords, shows the email
     * error and sends focus back, so passwords cannot be typed before a valid address.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onFocusChange(View view, final boolean hasFocus)
    {
        if (getActivity() == null)
        {
            return;
        }

        if (hasFocus)
        {
            switch (view.getId())
            {
                case R.id.ET_ACCOUNT_CONFIRM_PASSWORD:
                {
                    alertMessageView.setText("");
                    break;
                }

                case R.id.ET_ACCOUNT_PASSWORD:
                {
                    if (TextUtils.isEmpty(accountNameInput.getText().toString()) ||
                            !AppUtils.isValidEmail(accountNameInput.getText().toString()))
                    {
                        alertMessageView.setText(R.string.Invalid_email_addressD);
                        passwordInput.setText("");
                        confirmPasswordInput.setText("");

                        if (passwordInput.isFocused())
                        {
                            passwordInput.clearFocus();
                        }

                        AppUtils.hideKeyboard(getActivity());

                        if (!accountNameInput.isFocused())
                        {
                            accountNameInput.requestFocus();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Shows the document dialog unless it is already shown.
     */
    private class ShowDocumentDialogTask implements Runnable
    {
        ShowDocumentDialogTask()
        {
        }

        @Override
        public void run()
        {
            // The fragment is read back through the handler's weak reference, and the run stops if
            // it has been collected.
            final SignUpEssenceFragment fragment =
                    handler.fragmentRef.get();

            if (fragment == null)
            {
                return;
            }

            // Without a host activity there is no fragment manager to show the dialog in.
            if (fragment.C0() == null)
            {
                return;
            }

            final FragmentManager manager = fragment.getActivity().getSupportFragmentManager();

            // The dialog is shown only when none with this tag exists, so repeated LEARN taps
            // while offline do not stack dialogs. The tag must match the one looked up in onViewCreated.
            if (manager.findFragmentByTag("NTRKVRNMNTRQRMNTDCFRMNTGTCTNK") == null)
            {
                // The variant number and flag are passed through unchanged along with accountType,
                // and the instance is kept in secondDocumentDialog.
                fragment.secondDocumentDialog = DocumentDialogFragment
                        .newInstanceWithVariant(13,
                                true,
                                fragment.accountType);
                fragment.secondDocumentDialog
                        .show(manager, "NTRKVRNMNTRQRMNTDCFRMNTGTCTNK");
            }
        }
    }

    /**
     * holds a weak fragment reference
     * so as to avoid memory leak
     */
    private static class FragmentHandler extends Handler
    {
        /**
         * Read by ShowDocumentDialogTask; the handler overrides nothing and only schedules that
         * task.
         */
        private final WeakReference<SignUpEssenceFragment> fragmentRef;

        FragmentHandler(Looper looperThread, SignUpEssenceFragment fragment)
        {
            super(looperThread);
            fragmentRef = new WeakReference<>(fragment);
        }
    }

    /**
     * This and the other LifecycleOwner overrides only call the defaults; the observer is
     * registered only from onAttach until the host's CREATED event.
     */
    @Override
    public void onStop(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // Removing the pending task keeps it from running after the fragment is destroyed.
        handler.removeCallbacks(delayedDialogTask);

        super.onDestroy();
    }

    @Override
    public void onResume(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    // Fragment's getActivity(), getContext(), getString(int) under the names the shrunk build gave them.
    androidx.fragment.app.FragmentActivity C0() {
        return getActivity();
    }

    android.content.Context J0() {
        return getContext();
    }

    /**
     * getString throws when the fragment is not attached, so callers check C0() or J0() first.
     */
    String k1(int resId) {
        return getString(resId);
    }
}
