package com.cyvenex.geo_quest.geofamily.account;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;

import com.google.android.gms.analytics.HitBuilders;

/**
 * Multi-step activity that handles user sign-up flow.
 * Hosts the initial sign-up fragment and the essence sign-up fragment
 * and returns the sign-up result to the caller.
 * Uses FragmentManager to handle navigation between fragments.
 */
public class SignUpActivity extends androidx.appcompat.app.AppCompatActivity
    implements SignUpInitialFragment.OnSignUpInitFragmentListener,
               SignUpEssenceFragment.OnSignUpEssenceFragmentListener {

    /**
     * AsyncHeadlessFragment finds the essence fragment by SIGNUP_ESSENCE_FMT_TAG and uses it as
     * its result callback.
     */
    public static final String SIGNUP_INITIAL_FMT_TAG = "SUInitFragtmnLai";
    public static final String SIGNUP_ESSENCE_FMT_TAG = "SUEssenceFragtmnEss";

    private final String simpleName = getClass().getSimpleName();

    private FrameLayout containerView = null;

    /**
     * Not written to saved state, so a recreated activity starts with 0.
     */
    private int step;

    private String countryCode;

    private SignUpInitialFragment initialFragment = null;
    private SignUpEssenceFragment essenceFragment = null;

    /**
     * Initializes the activity and sets up the fragment container.
     * Restores fragment state if recreating, otherwise creates the initial fragment.
     *
     * @param savedInstanceState saved instance state bundle for restoring fragment state
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        containerView = findViewById(R.id.FRAGMENT_CONTAINER_ID);

        // Lock to portrait except on Android 8.0 (API 26)
        if (!(Build.VERSION.SDK_INT == Build.VERSION_CODES.O)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        FragmentManager mngr = getSupportFragmentManager();
        if (savedInstanceState == null) {
            // Prevents adding a second initial fragment when one is already present.
            if (mngr.findFragmentByTag(SIGNUP_INITIAL_FMT_TAG) == null) {

                initialFragment = SignUpInitialFragment.newInstance();
                mngr.beginTransaction().replace(containerView.getId(),
                        initialFragment, SIGNUP_INITIAL_FMT_TAG).commit();
                step = 0;
            }
        } else {
            if (step == 0) {
                if (mngr.findFragmentByTag(SIGNUP_INITIAL_FMT_TAG) != null) {
                    initialFragment = (SignUpInitialFragment) mngr.findFragmentByTag(SIGNUP_INITIAL_FMT_TAG);
                }
            } else if (step == 1) {
                if (mngr.findFragmentByTag(SIGNUP_ESSENCE_FMT_TAG) != null) {
                    essenceFragment = (SignUpEssenceFragment) mngr.findFragmentByTag(SIGNUP_ESSENCE_FMT_TAG);
                }
            }
        }
        Intent intent = getIntent();

        // Null if the caller did not supply the extra. It is passed on unchanged to the essence
        // fragment.
        countryCode = intent.getStringExtra("CCNTTPTNUGR");
    }

    /**
     * Logs the sign-up success event and finishes the activity
     * returning the sign-up result to the caller.
     *
     * @param loginIntent intent containing sign-up result data
     */
    @Override
    public void onSignUpEssenceCompleted(Intent loginIntent) {
        MyApplication myApp = (MyApplication) getApplicationContext();
        myApp.getAnalyticsLogger().send(new HitBuilders.EventBuilder()
                .setCategory("SignUp")
                .setAction("ActionSignUpSuccess")
                .setValue(1L).build());

        // The result must be set before finish() for the caller to receive it.
        setResult(RESULT_OK, loginIntent);
        finish();
    }

    /**
     * Replaces the initial fragment with the essence fragment.
     *
     * @param pageNumber page passed to the essence fragment
     */
    @Override
    public void onRoleSelected (int pageNumber) {
        FragmentManager mngr = getSupportFragmentManager();

        // Only the first role selection in step 0 adds the essence fragment. Later calls, such as
        // repeated taps, do nothing.
        if (step == 0 && mngr.findFragmentByTag(SIGNUP_ESSENCE_FMT_TAG) == null) {
            essenceFragment = SignUpEssenceFragment.newInstance(pageNumber, countryCode
            );
            mngr.beginTransaction()
                    .replace(containerView.getId(),
                            essenceFragment, SIGNUP_ESSENCE_FMT_TAG)
                    .commit();
            initialFragment = null;
            step = 1;
        }
    }

    /**
     * Handles back navigation, returning to caller with canceled result code.
     */
    @Override
    public void onBackPressed() {
        // Set before super so the caller sees a cancel when back finishes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Called when the activity is being destroyed.
     */
    @Override
    protected void onDestroy () {
        super.onDestroy();
    }

    /**
     * Called when the activity is being resumed.
     */
    @Override
    protected void onResume () {
        super.onResume();
    }
}
