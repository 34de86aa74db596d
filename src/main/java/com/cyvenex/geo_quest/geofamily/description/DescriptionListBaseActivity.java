/*
 * Shows either the Help list or the FAQ list in one screen, choosing by an integer intent extra.
 * On first creation it adds the matching fragment under a fixed tag. On recreation it only looks
 * that fragment up by the same tag, so helpFragment or faqFragment again points at the fragment
 * the system restored.
 */
package com.cyvenex.geo_quest.geofamily.description;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.cyvenex.geo_quest.geofamily.R;

public class DescriptionListBaseActivity extends AppCompatActivity {

    private String tag = this.getClass().getSimpleName();

    /**
     * Only one of the two fields is ever set, chosen by the mode, and the other stays null.
     */
    public HelpListFragment helpFragment = null;
    public FaqListFragment faqFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_description_list_base);

        int descriptionMode = 0;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // A missing extra defaults to 0, which means Help, and 1 means FAQ. Any other value leaves
        // the default title and adds no fragment.
        descriptionMode = intent.getIntExtra("DESCRMDNOIGR",0);

        if(descriptionMode == 0){
            setTitle(getString(R.string.Help));
        } else if(descriptionMode == 1){
            setTitle(getString(R.string.FAQ));
        }

        final ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fm = getSupportFragmentManager();

        // A null bundle means a fresh start. Otherwise the FragmentManager restores the earlier
        // fragment itself, and adding it again would stack a second copy.
        if(savedInstanceState == null) {

            FrameLayout linearLayout = (FrameLayout) findViewById(R.id.FRAGMENT_CONTAINER_ID);

            if(descriptionMode == 0){
                // The tag check stops a duplicate fragment from being added if one already exists
                // under this tag.
                if(fm.findFragmentByTag("HPLSTFRGTMNGT") == null) {
                    helpFragment = HelpListFragment.newInstance(1);
                    // The transaction is not added to the back stack, so Back closes the activity
                    // instead of removing the fragment.
                    fm.beginTransaction()
                            .replace(linearLayout.getId(), helpFragment, "HPLSTFRGTMNGT")
                            .commit();

                }
            } else if(descriptionMode == 1){
                if(fm.findFragmentByTag("FQLSTFRGTMNGAT") == null) {
                    faqFragment = FaqListFragment.newInstance(1);
                    fm.beginTransaction()
                            .replace(linearLayout.getId(), faqFragment, "FQLSTFRGTMNGAT")
                            .commit();

                }
            }
        } else {

            if(descriptionMode == 0){

                // The lookup uses the same tag as the add step, so a tag change must be made in
                // both places.
                if(fm.findFragmentByTag("HPLSTFRGTMNGT") != null) {
                    // get
                    helpFragment = (HelpListFragment)fm.findFragmentByTag("HPLSTFRGTMNGT");
                }

            } else if(descriptionMode == 1){

                if(fm.findFragmentByTag("FQLSTFRGTMNGAT") != null) {
                    // get
                    faqFragment = (FaqListFragment)fm.findFragmentByTag("FQLSTFRGTMNGAT");
                }

            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow is handled like the Back key, and returning true marks the item
        // as handled.
        if(id == android.R.id.home){
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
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
