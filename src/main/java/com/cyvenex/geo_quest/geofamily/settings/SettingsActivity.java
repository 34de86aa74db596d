/*
 * Shows the settings screen. It sets up the toolbar with an up arrow, places a single
 * SettingsFragment in the container, and closes the activity when the arrow is tapped.
 */
package com.cyvenex.geo_quest.geofamily.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cyvenex.geo_quest.geofamily.R;

import app.settings.SettingsFragment;

/**
 * The controller and tracker settings screen: hosts SettingsFragment, which sets the title by
 * the app's role.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final String SETTINGS_FRAGMENT_TAG = "STTNGSFRGTMNG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trckr_base);

        Toolbar topToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(topToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After a rotation or a restore, the fragment manager brings back the fragment under this
        // tag, so a new one is added only on first creation. Without this check, each recreation
        // would replace the restored fragment with a fresh one and lose its state.
        if (getSupportFragmentManager().findFragmentByTag(SETTINGS_FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.FRAGMENT_CONTAINER_ID, new SettingsFragment(), SETTINGS_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // Closes the activity rather than navigating to a declared parent, so the user returns
            // to whichever screen opened settings.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
