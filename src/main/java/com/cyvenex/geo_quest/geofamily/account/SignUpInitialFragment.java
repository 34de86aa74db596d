/*
 * Runs the first sign-up screen: the user picks a device role (controller or tracker) and must
 * accept both the terms and the privacy policy before Next passes the role to the host activity
 * through OnSignUpInitFragmentListener. The host is looked up once, when the activity's lifecycle
 * delivers onCreate to this fragment as an observer, and is cleared again in onDetach. On its
 * first resume the fragment launches SignUpInitialOverlayActivity; a cancelled result can lead to
 * an alert offering to uninstall a package. Document dialogs share one fragment tag, which keeps a
 * second copy from being opened. Their button callbacks (request 0 for terms, 1 for privacy) set
 * the matching checkbox and flag.
 */
package com.cyvenex.geo_quest.geofamily.account;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.util.AppUtils;
import app.util.CustomToast;

import com.cyvenex.geo_quest.geofamily.AlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;

/**
 * Acts as its own click, checkbox, lifecycle and dialog listener, so every callback can reach the
 * fields below without extra wiring.
 */
public class SignUpInitialFragment extends Fragment implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        DefaultLifecycleObserver,
        AlertDialogFragment.DialogActionListener,
        DocumentDialogFragment.OnDocumentDialogFragListener {

    /**
     * Used only to build the analytics screen name in onCreate.
     */
    private final String tag = this.getClass().getSimpleName();
    /**
     * The host activity, cast from the context in the lifecycle onCreate callback. It stays null
     * until then and again after onDetach, which is why the click handlers check it before calling
     * back.
     */
    private OnSignUpInitFragmentListener listener;
    /**
     * The most recent document dialog, either created by a button or found again by tag in
     * onViewCreated after the view is rebuilt.
     */
    private DocumentDialogFragment documentDialog;

    private CheckBox termsCheckBox;
    private CheckBox privacyCheckBox;
    private AppCompatRadioButton controllerRadio;
    private AppCompatRadioButton trackerRadio;
    private TextView alertText;

    /**
     * 0 means no role chosen yet, 1 is controller and 2 is tracker; Next refuses to continue while
     * it is 0.
     */
    private int selectedRole;
    /**
     * Set after the overlay launches in onResume, so the overlay is not shown again when the
     * fragment resumes later.
     */
    private boolean overlayShown = false;
    /**
     * Mirrors the checkboxes. It is set from onCheckedChanged and from the dialog's left and right
     * buttons, and Next requires both this and privacyAccepted.
     */
    private boolean termsAccepted = false;
    private boolean privacyAccepted = false;

    /**
     * Created in a field initializer because registerForActivityResult must be called before the
     * fragment reaches the CREATED state.
     */
    ActivityResultLauncher<Intent> overlayLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A null context means the fragment is no longer attached, so no dialog can be
                    // shown.
                    if (getContext() == null) {
                        return;
                    }
                    if (result != null) {
                        Intent resultIntent = result.getData();
                        int resultCode = result.getResultCode();
                        switch (resultCode) {
                            // 0 is Activity.RESULT_CANCELED. In that case the user is offered the
                            // uninstall alert only if the package named here is present; request
                            // 100 ties the alert's positive button to onPositive2.
                            case 0:
                                if (J0() != null && AppUtils.isPackageInstalled(J0(),
                                        "com.androidapp.geo_quest.geofamily")) {
                                    showAlertDialog(
                                            SignUpInitialFragment.this,
                                            100,
                                            R.string.Important_Notice,
                                            R.string.SENTENCE_The_new_GeoFamily_app_is_installed,
                                            R.string.Button_UNINSTALL_PREV_APP,
                                            0
                                    );
                                }
                                break;
                            // 1001 is a result code agreed with the overlay activity, and it makes
                            // this screen act as if Back was pressed.
                            case 1001:
                                if (getActivity() != null) {
                                    C0().onBackPressed();
                                }
                                break;

                        }
                    }
                }
            }
    );

    public interface OnSignUpInitFragmentListener {
        void onRoleSelected(int role);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        // Dropping the host reference keeps clicks that arrive after detach from calling into a
        // finished activity.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() == null) {
            return;
        }
        // A retained instance keeps selectedRole, overlayShown and the acceptance flags across
        // configuration changes, because onCreate and onDestroy are skipped on recreation.
        setRetainInstance(true);
        // Every pass through onCreate resets the choice, so the user must pick a role again.
        selectedRole = 0;

        MyApplication application = (MyApplication) C0().getApplicationContext();
        // Reports one screen view per creation, named "Image~" plus the class's simple name.
        Tracker mTracker = application.getAnalyticsLogger();
        mTracker.setScreenName("Image~" + tag);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_signup_initial, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() == null || getActivity() == null) {
            return;
        }

        // Views are looked up through the activity's window rather than the inflated view, so the
        // layout ids must be unique within the activity.
        TextView serviceDescriptionText = C0().findViewById(R.id.TV_SERVICE_DESCRIPTION);
        serviceDescriptionText.setText(
                k1(R.string.Welcome_to_GeoFamily_worldD)
                        + "\n" +
                        k1(R.string.A_controller_user_can_manage_multiple_counterpart_trackers_and_recognize_their_location_and_statusD)
        );

        TextView roleQuestionText = C0().findViewById(R.id.TV_DEVICE_ROLE_QUESTION);
        roleQuestionText.setText(k1(R.string.Which_role_do_you_want_your_device_to_workQ));

        controllerRadio = C0().findViewById(R.id.RB_CONTROLLER_ROLE);
        controllerRadio.setOnClickListener(this);

        trackerRadio = C0().findViewById(R.id.RB_TRACKER_ROLE);
        trackerRadio.setOnClickListener(this);

        Button termsnCondButton = C0().findViewById(R.id.BUTTON_TERMS_N_CONDITIONS);
        termsnCondButton.setOnClickListener(this);

        termsCheckBox = C0().findViewById(R.id.CB_TERMS_N_CONDITIONS);
        termsCheckBox.setOnCheckedChangeListener(this);

        Button privacyPolicyButton = C0().findViewById(R.id.BUTTON_PRIVACY_POLICY);
        privacyPolicyButton.setOnClickListener(this);

        privacyCheckBox = C0().findViewById(R.id.CB_PRIVACY_POLICY);
        privacyCheckBox.setOnCheckedChangeListener(this);

        alertText = C0().findViewById(R.id.TV_ALERT_MESSAGE);

        Button nextButton = C0().findViewById(R.id.BUTTON_NEXT);
        nextButton.setOnClickListener(this);

        Button alreadyMemberButton = C0().findViewById(R.id.BUTTON_INITIAL_ALREADY_MEMBER);
        alreadyMemberButton.setOnClickListener(this);

        Button howToUseButton = C0().findViewById(R.id.BUTTON_HOW_TO_USE_THE_SERVICE);
        howToUseButton.setOnClickListener(this);

        //always initially invisible
        ProgressBar progressCircle = C0().findViewById(R.id.PB_CIRCLE);
        progressCircle.setVisibility(View.INVISIBLE);

        // After recreation the fragment manager restores an open document dialog by itself; here
        // only the field is pointed at that restored instance.
        if (savedInstanceState != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag("DCMNTDGFRTMN") != null) {//이전에 열린 'DocumentDialogFragment'가 있으면
                documentDialog = (DocumentDialogFragment) fragmentManager.findFragmentByTag("DCMNTDGFRTMN");
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        switch (id) {
            case R.id.CB_TERMS_N_CONDITIONS:
                // Both checkbox ids share this handler. setChecked with the state the box already
                // has does not fire the listener again, and any earlier warning is cleared.
                termsAccepted = isChecked;
                termsCheckBox.setChecked(isChecked);
                alertText.setText("");
                break;
            case R.id.CB_PRIVACY_POLICY:
                privacyAccepted = isChecked;
                privacyCheckBox.setChecked(isChecked);
                alertText.setText("");
                break;
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        if (C0() == null || J0() == null) {
            return;
        }
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.RB_CONTROLLER_ROLE:
                // A radio button stays checked when clicked again, so clicking the checked option
                // simply re-applies the same role.
                if (controllerRadio.isChecked()) {
                    selectedRole = 1;
                    alertText.setText("");
                }
                break;

            case R.id.RB_TRACKER_ROLE:
                if (trackerRadio.isChecked()) {
                    selectedRole = 2;
                    alertText.setText("");
                }
                break;

            case R.id.BUTTON_TERMS_N_CONDITIONS:
                FragmentManager fragmentManager0 = getActivity().getSupportFragmentManager();
                if (fragmentManager0.findFragmentByTag("DCMNTDGFRTMN") == null) {//이전에 열린 'DocumentDialogFragment'가 없으면생성
                    documentDialog = DocumentDialogFragment.newInstance(0, true);
                    documentDialog.show(fragmentManager0, "DCMNTDGFRTMN");
                }
                break;

            case R.id.BUTTON_PRIVACY_POLICY:
                FragmentManager fragmentManager1 = getActivity().getSupportFragmentManager();
                if (fragmentManager1.findFragmentByTag("DCMNTDGFRTMN") == null) {//이전에 열린 'DocumentDialogFragment'가 없으면생성
                    documentDialog = DocumentDialogFragment.newInstance(1, true);
                    documentDialog.show(fragmentManager1, "DCMNTDGFRTMN");
                }
                break;

            case R.id.BUTTON_NEXT:
                if (selectedRole == 0) {       //디바이스의 역할을 선택하지 않으면 알린다.
                    alertText.setText(R.string.Please_select_the_role_of_your_deviceD);
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Please_select_the_role_of_your_deviceD));
                    return;
                }
                if (!termsAccepted || !privacyAccepted) {          //약관들 중 하나를 체크하지 않은 경우 알린다.
                    alertText.setText(R.string.Please_agree_to_the_Terms_and_Conditions_and_the_Privacy_PolicyD);
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Please_agree_to_the_Terms_and_Conditions_and_the_Privacy_PolicyD));
                    return;
                }
                // Both checks above have passed here, so the host receives 1 or 2, never 0.
                if (listener != null) {
                    listener.onRoleSelected(selectedRole);
                }

                break;

            case R.id.BUTTON_INITIAL_ALREADY_MEMBER:
                if (listener != null) {
                    // Result code 1000 tells the caller that the user already has an account. It
                    // is set only while a host listener is attached.
                    C0().setResult(1000);
                    getActivity().finish();
                }

                break;

            case R.id.BUTTON_HOW_TO_USE_THE_SERVICE:
                // The guide opens only while a host is attached.
                if (listener == null) {
                    return;
                }
                openServiceGuide();
        }
    }

    private void openServiceGuide() {
        if (C0() == null || J0() == null) {
            return;
        }

        // C0() and J0() are checked before anything else, because the toast and the fragment
        // manager below depend on them.
        if (AppUtils.isNetworkAvailable(getContext())) {//네트웍에 연결되어 있으면 언어별 가이드 링크를 연다
            CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Please_waitD));

            // Language code 1 and 3 replace the default link, while code 2 and any other value
            // keep it. For example, code 3 opens the guide-3 page.
            int appLanguage = AppUtils.getLanguageCode();
            String hyperLink = "https://guide.example/start";
            switch (appLanguage) {

                case 1:
                    hyperLink = "https://guide.example/guide-1";
                    break;

                case 2:
                    break;

                case 3:
                    hyperLink = "https://guide.example/guide-3";
                    break;

            }
            if (!TextUtils.isEmpty(hyperLink)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(hyperLink));
                // startActivity throws ActivityNotFoundException when no app can handle
                // ACTION_VIEW for the link. The user is then told to install a browser instead.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Please_install_the_Internet_browser_app_first_and_processD));
                }
            }

        } else {//네트웍에 연결되어 있지 않으면 문서 다이얼로그로 가이드를 보여준다.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag("DCMNTDGFRTMN") == null) {//이전에 열린 'DocumentDialogFragment'가 없으면생성
                // Request 4 has no case in the left or right button handlers, so closing the
                // offline guide changes no checkbox.
                documentDialog = DocumentDialogFragment.newInstance(4, true);
                documentDialog.show(fragmentManager, "DCMNTDGFRTMN");
            }
        }
    }

    @Override
    public void onMiddleButtonClick(int requestNumber) {

    }

    @Override
    public void onLeftButtonClick(int requestNumber) {
        // Reached from the document dialog. Request 0 (terms) and request 1 (privacy) match the
        // numbers passed to DocumentDialogFragment.newInstance. Unchecking the box also runs
        // onCheckedChanged, which clears the alert text.
        switch (requestNumber) {
            case 0:
                termsCheckBox.setChecked(false);
                termsAccepted = false;
                break;
            case 1:
                privacyCheckBox.setChecked(false);
                privacyAccepted = false;
                break;

        }
    }

    @Override
    public void onRightButtonClick(int requestNumber) {
        // Mirrors onLeftButtonClick but accepts the document: request 0 checks terms, request 1
        // checks privacy, and any other number is ignored.
        switch (requestNumber) {
            case 0:
                termsCheckBox.setChecked(true);
                termsAccepted = true;
                break;
            case 1:
                privacyCheckBox.setChecked(true);
                privacyAccepted = true;
                break;

        }
    }

    public static SignUpInitialFragment newInstance() {
        return new SignUpInitialFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registers this observer with C0().getLifecycle(). onCreate removes it again, so the listener lookup
        // runs only once per attach.
        if (getActivity() != null) {
            getActivity().getLifecycle().addObserver(this);
        }

    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        // If the observer is added after the activity is already created, LifecycleRegistry
        // delivers this call at once, so the lookup still runs on every attach.
        DefaultLifecycleObserver.super.onCreate(owner);
        if (getContext() == null || getActivity() == null) {
            return;
        }
        Context context = getContext();
        // A host that does not implement the listener interface is a programming error, and the
        // screen fails immediately instead of ignoring Next.
        if (!(context instanceof OnSignUpInitFragmentListener)) {
            throw new RuntimeException(context.getClass().getSimpleName() + " must implement OnSignUpInitFragmentListener");
        }
        listener = (OnSignUpInitFragmentListener) context;
        // Removing the observer ensures the remaining lifecycle callbacks of this observer never
        // run for this attach.
        getActivity().getLifecycle().removeObserver(this);

    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because the instance is retained, the flag survives rotation and the overlay is not
        // relaunched then. It is not written to the saved state bundle.
        if (!overlayShown) {
            Intent launchIntent = new Intent(J0(), SignUpInitialOverlayActivity.class);
            overlayLauncher.launch(launchIntent);

            overlayShown = true;//오버레이는 한 번만 띄운다
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }


    @Override
    public void onDialogDismissed(int requestNumber) {

    }

    @Override
    public void onCancelled(int requestNumber) {

    }

    @Override
    public void onPositive2(int requestNumber) {
        if (getContext() == null) {
            return;
        }
        switch (requestNumber) {
            // Request 100 is the uninstall alert shown from the overlay result. Its positive
            // button starts the uninstall of that same package.
            case 100:
                AppUtils.uninstallPackage(J0(), "com.androidapp.geo_quest.geofamily");
                break;

        }
    }

    @Override
    public void onNegative2(int requestNumber) {

    }

    @Override
    public void onNeutral2(int requestNumber) {

    }

    private void showAlertDialog(
            AlertDialogFragment.DialogActionListener listener,
            int requestNumber,
            int titleStringResourceId,
            int messageStringResourceId,
            int positiveStringResourceId,
            int neutralStringResourceId
    ) {
        if (getActivity() == null) {
            return;
        }

        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newResourceDialog(
                listener,
                requestNumber,
                titleStringResourceId,
                messageStringResourceId,
                positiveStringResourceId,
                neutralStringResourceId
        );
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The dialog is added with its own tag, which is separate from the document dialogs' tag,
        // so both kinds of dialog can be open at once.
        fragmentTransaction.add(alertDialogFragment, "frldgldtrlagat");
        // commitAllowingStateLoss does not throw if the activity has already saved its state, for
        // example when the overlay result arrives early. The dialog may then be lost on
        // recreation.
        fragmentTransaction.commitAllowingStateLoss();
    }

    // Fragment's getActivity(), getContext(), getString(int) under the names the shrunk build gave them.
    androidx.fragment.app.FragmentActivity C0() {
        // Returns getActivity(), so it is null while the fragment is detached, and every caller
        // checks for that.
        return getActivity();
    }

    android.content.Context J0() {
        return getContext();
    }

    String k1(int resId) {
        return getString(resId);
    }
}
