/*
 * Shows the pickup map screen. onCreate sets up the toolbar, then finds or adds a
 * PickupMapFragment under a fixed tag and keeps a reference to it. Both the back key and the up
 * arrow go through onBackPressed, which first gives that fragment the chance to consume the press.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.cyvenex.geo_quest.geofamily.R;

/**
 * The tracker's "Pick Me Up" screen: hosts PickupMapFragment under the tag "CKPMPFRGTMNGA", where
 * the pickup dialogs look up their listener.
 */
public class PickupActivity extends AppCompatActivity {

    /**
     * Kept so that back presses can reach the fragment. It is reassigned in every onCreate, so
     * after recreation it points at the restored instance.
     */
    private PickupMapFragment pickupMapFragment = null;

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

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The cast requires this tag to hold a PickupMapFragment. The pickup dialogs look up their
        // listener by the same tag, so the tag must change everywhere at once.
        pickupMapFragment = (PickupMapFragment) fragmentManager.findFragmentByTag("CKPMPFRGTMNGA");
        if (pickupMapFragment == null) {
            pickupMapFragment = PickupMapFragment.newInstance();
            fragmentManager.beginTransaction()
                    .replace(R.id.FRAGMENT_CONTAINER_ID, pickupMapFragment, "CKPMPFRGTMNGA")
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // A visible street view panel is closed first; otherwise the screen closes.
        if (pickupMapFragment != null && pickupMapFragment.isAdded() && pickupMapFragment.hideStreetViewIfShown()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // Routing home through onBackPressed makes the up arrow behave exactly like the back
            // key, street-view check included.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
