/*
 * Hosts one of three fragments in FRAGMENT_CONTAINER_ID, chosen by the int extra "WRKNGMDGNI": 0
 * shows safeguard status, 1 privacy settings and 2 location records map; a missing extra means 0.
 * On first creation it adds the chosen fragment under a fixed tag. After recreation it finds the
 * restored instance by that same tag, so back and menu handling reach the live fragment. Back
 * presses, including the toolbar Up button, go to the current fragment first and fall through to
 * default handling when the fragment does not consume them.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself.navibase;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.cyvenex.geo_quest.geofamily.R;

public class TrackerBaseActivity extends AppCompatActivity {
    private String className = getClass().getSimpleName();
    // App mode
    private int currentMode;
    // Fragments
    private PrivacySettingsFragment privacySettingsFragment = null;
    /**
     * onCreate assigns only the field matching currentMode; the others stay null, which is why
     * each use first checks that fragment's tag.
     */
    private SafeguardStatusFragment safeguardStatusFragment = null;
    private LocationRecordsMapFragment locationRecordsMapFragment = null;

    /**
     * Offers the press to the fragment for the current mode: handleBackPressed for safeguard and
     * privacy, and hiding street view for location records. The default runs when none consumes
     * it, which finishes the activity since no transaction is added to the back stack.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        boolean isHandled = false;

        // App mode
        int mode = currentMode;
        switch (mode) {
            case 0 -> {
                if (fragmentManager.findFragmentByTag("sfgrdFrgtmn") != null) {
                    isHandled = safeguardStatusFragment.handleBackPressed();
                }
            }
            case 1 -> {
                if (fragmentManager.findFragmentByTag("prvcyStgsFrgtmn") != null) {
                    isHandled = privacySettingsFragment.handleBackPressed();
                }
            }
            case 2 -> {
                if (fragmentManager.findFragmentByTag("lctnRcrdsFrgtmn") != null) {
                    isHandled = locationRecordsMapFragment.hideStreetViewIfShown();
                }
            }
        }

        if (!isHandled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trckr_base);

        // Set up the top toolbar of ActionBar
        Toolbar topToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(topToolbar);

        // App mode
        currentMode = getIntent().getIntExtra("WRKNGMDGNI", 0);

        // Customize the default Toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // Show the navigation back-arrow as 'Up' navigation.
        }

        // Initialize fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only a fresh start adds a fragment; after recreation the fragment manager restores the
        // previous one itself, and adding again would create a duplicate.
        if (savedInstanceState == null) {
            FrameLayout fragmentContainer = findViewById(R.id.FRAGMENT_CONTAINER_ID);
            int mode = currentMode;
            switch (mode) {
                case 0 -> {
                    if (fragmentManager.findFragmentByTag("sfgrdFrgtmn") == null) {
                        safeguardStatusFragment = SafeguardStatusFragment.newInstance();
                        // The tag given here is the one every later lookup in this activity uses
                        // to find the fragment.
                        fragmentManager.beginTransaction()
                                .replace(fragmentContainer.getId(), safeguardStatusFragment, "sfgrdFrgtmn")
                                .commit();
                    }
                }
                case 1 -> {
                    if (fragmentManager.findFragmentByTag("prvcyStgsFrgtmn") == null) {
                        privacySettingsFragment = PrivacySettingsFragment.newInstance();
                        fragmentManager.beginTransaction()
                                .replace(fragmentContainer.getId(), privacySettingsFragment, "prvcyStgsFrgtmn")
                                .commit();
                    }
                }
                case 2 -> {
                    if (fragmentManager.findFragmentByTag("lctnRcrdsFrgtmn") == null) {
                        locationRecordsMapFragment = LocationRecordsMapFragment.newInstance();
                        fragmentManager.beginTransaction()
                                .replace(fragmentContainer.getId(), locationRecordsMapFragment, "lctnRcrdsFrgtmn")
                                .commit();
                    }
                }
            }
        } else {
            // Restored fragments are new instances, so the fields are pointed at them by tag;
            // otherwise they would stay null after recreation.
            int mode = currentMode;
            switch (mode) {
                case 0 -> {
                    if (fragmentManager.findFragmentByTag("sfgrdFrgtmn") != null) {
                        safeguardStatusFragment = (SafeguardStatusFragment) fragmentManager.findFragmentByTag("sfgrdFrgtmn");
                    }
                }

                case 1 -> {
                    if (fragmentManager.findFragmentByTag("prvcyStgsFrgtmn") != null) {
                        privacySettingsFragment = (PrivacySettingsFragment) fragmentManager.findFragmentByTag("prvcyStgsFrgtmn");
                    }
                }

                case 2 -> {
                    if (fragmentManager.findFragmentByTag("lctnRcrdsFrgtmn") != null) {
                        locationRecordsMapFragment = (LocationRecordsMapFragment) fragmentManager.findFragmentByTag("lctnRcrdsFrgtmn");
                    }
                }
            }
        }

    }

    // Handle the opening of the ActionBar menu
    @Override
    public boolean onMenuOpened(int featureId, @NonNull Menu menu) {
        // Opening the action bar menu first hides a visible street view panorama in the location
        // records fragment; returning true lets the menu open.
        if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR) { // Click the ActionBar - ActionMenu.
            if (getSupportFragmentManager().findFragmentByTag("lctnRcrdsFrgtmn") != null && locationRecordsMapFragment.rl_sv_panorama_area.getVisibility() == View.VISIBLE) {
                locationRecordsMapFragment.hideStreetView();
            }
            return true;
        }

        return super.onMenuOpened(featureId, menu);
    }

    // Handle the Home-Button in the top ActionBar
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) { // The Home/Up button was pressed.
            // Up is routed through onBackPressed so it gets the same fragment-first handling as
            // the system back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onDestroy() {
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
}
