/*
 * Shows a splash screen whose background fades between two theme colors, and runs a round of
 * permission requests driven by EventBus events. An event of type 10 closes the screen. Type 11
 * collects the phone and storage permissions not yet granted and asks for them through the
 * registered launcher. The launcher callback shows one denial dialog per refused permission, and
 * posts a type 12 event with argument 1 when any tracked permission was granted; the dialog's
 * positive and cancel callbacks post type 12 with argument 0. None of this runs until onCreate has
 * registered the activity with EventBus.
 */
package com.cyvenex.geo_quest.geofamily;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Map;

import events.SystemEvent;
import res.ThemeColors;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LogoDisplayActivity extends androidx.appcompat.app.AppCompatActivity implements AlertDialogFragment.DialogActionListener, ValueAnimator.AnimatorUpdateListener {

    private final String className = this.getClass().getSimpleName();

    /**
     * Stays null until the first type 11 event and is rebuilt on each one. It is sent as the
     * payload of the type 12 event, so the receiver gets the whole list that was requested, not
     * only the permissions that were granted.
     */
    ArrayList<String> missingPermissions = null;

    /**
     * A field rather than a local, and nothing resets it. Once one result grants storage, every
     * later result callback also posts the type 12 event, even if that round granted nothing.
     */
    private boolean externalStorageGranted = false;
    /**
     * Counts back presses for the life of this instance; it is not saved, so a recreated activity
     * starts again from 0.
     */
    private int backPressCount = 0;

    private View backgroundView;
    private ObjectAnimator animator;

    /**
     * Registered while the field is initialised, because registerForActivityResult must be called
     * before the activity reaches the started state.
     */
    private final androidx.activity.result.ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new androidx.activity.result.ActivityResultCallback<Map<String, Boolean>>() {
        @Override
        public void onActivityResult(Map<String, Boolean> isGranted) {
            // Local to one callback, unlike the storage flag, so a phone grant only counts for the
            // round it arrived in.
            boolean phonePermissionGranted = false;
            for (Map.Entry<String, Boolean> entry : isGranted.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    // Above Q, either phone permission counts as a phone grant; on Q and below
                    // only READ_PHONE_STATE does. This matches the set that onSystemEvent requests
                    // on each API level.
                    if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
                        if (key.equals(Manifest.permission.READ_PHONE_NUMBERS) || key.equals(Manifest.permission.READ_PHONE_STATE)) {
                            phonePermissionGranted = true;
                        } else if (key.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            externalStorageGranted = true;
                        }
                    } else {
                        if (key.equals(Manifest.permission.READ_PHONE_STATE)) {
                            phonePermissionGranted = true;
                        } else if (key.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            externalStorageGranted = true;
                        }
                    }
                } else {
                    // Each refused permission adds its own dialog, so refusing both phone
                    // permissions shows two type 1 dialogs. Both branches of the rationale check
                    // show the same dialog, so the outcome does not depend on
                    // shouldShowRequestPermissionRationale.
                    if (key.equals(Manifest.permission.READ_PHONE_NUMBERS)) {
                        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(LogoDisplayActivity.this, Manifest.permission.READ_PHONE_NUMBERS)) {
                            showPermissionDialog(LogoDisplayActivity.this, 1,
                                    R.string.Permission_Denied, R.string.SENTENCE_Denying_this_permission_causes_the_app_not_to_detect_replacing_the_SIM_card, R.string.Button_OK, 0);
                        } else {
                            showPermissionDialog(LogoDisplayActivity.this, 1,
                                    R.string.Permission_Denied, R.string.SENTENCE_Denying_this_permission_causes_the_app_not_to_detect_replacing_the_SIM_card, R.string.Button_OK, 0);
                        }
                    } else if (key.equals(Manifest.permission.READ_PHONE_STATE)) {
                        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(LogoDisplayActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                            showPermissionDialog(LogoDisplayActivity.this, 1,
                                    R.string.Permission_Denied, R.string.SENTENCE_Denying_this_permission_causes_the_app_not_to_detect_replacing_the_SIM_card, R.string.Button_OK, 0);
                        } else {
                            showPermissionDialog(LogoDisplayActivity.this, 1,
                                    R.string.Permission_Denied, R.string.SENTENCE_Denying_this_permission_causes_the_app_not_to_detect_replacing_the_SIM_card, R.string.Button_OK, 0);
                        }
                    } else if (key.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(LogoDisplayActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            showPermissionDialog(LogoDisplayActivity.this, 2,
                                    R.string.Permission_Denied, R.string.SENTENCE_Denying_this_permission_causes_the_app_not_to_encrypt_and_decrypt_your_data, R.string.Button_OK, 0);
                        } else {
                            showPermissionDialog(LogoDisplayActivity.this, 2,
                                    R.string.Permission_Denied, R.string.SENTENCE_Denying_this_permission_causes_the_app_not_to_encrypt_and_decrypt_your_data, R.string.Button_OK, 0);
                        }
                    }
                }
            }
            // Posts only when at least one phone or storage permission counts as granted; a round
            // in which everything was refused posts nothing here.
            if (phonePermissionGranted || externalStorageGranted) {
                EventBus.getDefault().post(new SystemEvent(12, 1, missingPermissions));
            }
        }
    });

    /**
     * The typeId comes back in onPositive2 and onCancelled; callers pass 1 for the phone dialogs
     * and 2 for the storage dialog. commitAllowingStateLoss lets the add go through even after the
     * state was saved, which can happen when a permission result arrives late; such a dialog may
     * then be lost on restore.
     */
    private void showPermissionDialog(AlertDialogFragment.DialogActionListener listener, int typeId, int titleId, int messageId, int positiveBtnId, int negativeBtnId) {
        AlertDialogFragment newFragment = AlertDialogFragment.newResourceDialog(listener, typeId, titleId, messageId, positiveBtnId, negativeBtnId);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        String fragmentTag = "frldgldtrlagat";
        fragmentTransaction.add(newFragment, fragmentTag);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onNegative2(int typeId) {

    }

    @Override
    public void onNeutral2(int typeId) {

    }

    /**
     * Both dialog types post the same type 12 event with argument 0. Only the positive and cancel
     * callbacks post it; negative and neutral do nothing.
     */
    @Override
    public void onPositive2(int typeId) {
        if (typeId == 1) {
            EventBus.getDefault().post(new SystemEvent(12, 0, 0));
        } else if (typeId == 2) {
            EventBus.getDefault().post(new SystemEvent(12, 0, 0));
        }
    }

    @Override
    public void onCancelled(int typeId) {
        if (typeId == 1) {
            EventBus.getDefault().post(new SystemEvent(12, 0, 0));
        } else if (typeId == 2) {
            EventBus.getDefault().post(new SystemEvent(12, 0, 0));
        }
    }

    /**
     * Presses 1 to 12 are swallowed. On the 13th press the counter exceeds 12, the result is set
     * to RESULT_CANCELED and super finishes the activity.
     */
    @Override
    public void onBackPressed() {
        ++backPressCount;
        if (backPressCount > 12) {
            setResult(Activity.RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * The start color is set at once so the screen shows it before onResume starts the animator.
     * Registering here, paired with unregistering in onDestroy, lets events reach the activity
     * even while it is stopped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo_display);
        backgroundView = findViewById(R.id.SV_WINDOW);
        backgroundView.setBackgroundColor(ThemeColors.logoStartColor);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Detaching the listener and cancelling stops color updates while the screen is not in front.
     */
    @Override
    protected void onPause() {
        if (animator != null) {
            animator.removeUpdateListener(this);
            animator.cancel();
        }
        super.onPause();
    }

    /**
     * A new animator is built on every resume, so the fade restarts from the start color each time
     * the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (animator != null) {
            animator.removeUpdateListener(this);
            animator.cancel();
        }
        // Animating the "BackgroundColor" property drives setBackgroundColor. ArgbEvaluator blends
        // each color channel separately; interpolating the packed int directly would pass through
        // unrelated hues. With a 1500 ms duration and a repeat count of 0, the fade runs once, and
        // the repeat mode has no effect.
        animator = ObjectAnimator.ofInt(backgroundView, "BackgroundColor", ThemeColors.logoStartColor, ThemeColors.logoEndColor);
        animator.setDuration(1500);
        animator.setEvaluator(new ArgbEvaluator());
        animator.setRepeatCount(0);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(this);
        animator.start();
    }

    /**
     * Writes the current interpolated value to the view as well; it is the same value the property
     * setter applies.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        backgroundView.setBackgroundColor((Integer) animation.getAnimatedValue());
    }

    /**
     * The default thread mode delivers events on the posting thread. Event types other than 10 and
     * 11 are ignored.
     */
    @Subscribe
    public void onSystemEvent(SystemEvent event) {
        switch (event.type) {
            case 10:
                finish();
                break;
            case 11:
                missingPermissions = new ArrayList<>();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(Manifest.permission.READ_PHONE_NUMBERS);
                    }
                    if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
                    }
                } else {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
                    }
                }
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                // When every permission is already held, nothing is requested and this path posts
                // no type 12 event.
                if (!missingPermissions.isEmpty()) {
                    // Ask the user for the permissions that are still missing.
                    permissionLauncher.launch(missingPermissions.toArray(new String[0]));
                }
                break;
        }
    }

}
