/*
 * Hosts the tracker list screen. It tints the loading spinner, reads launch flags from the intent,
 * and creates the list fragment once, or recovers it by tag after recreation, so that back and up
 * presses are offered to that fragment first. While started it is subscribed to the default
 * EventBus and turns push, system and network-result events into dialogs or spinner changes. Every
 * dialog path is skipped unless the application reports isModeOne(). The public static isActive
 * flag is true from onCreate until onDestroy.
 */
package com.cyvenex.geo_quest.geofamily.trackerlist;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppUtils;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;

import events.PushEvent;
import events.SystemEvent;
import events.VolleyResultErrorEvent;
import events.VolleyResultOkEvent;

import res.ThemeColors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TrackerListActivity extends AppCompatActivity
{

    /**
     * Set in onCreate and cleared in onDestroy. Because it is static, one value covers every
     * instance of this activity.
     */
    public static boolean isActive = false;

    private String className = getClass().getSimpleName();

    /**
     * Both flags come from the launch intent's bundle and are handed to the fragment. loadFinished
     * is also set later, when a system event of type 1 arrives.
     */
    public boolean launchedFromNotification = false;
    public boolean loadFinished = false;

    private ProgressBar progressBar;
    /**
     * Assigned either when the fragment is first created or, after recreation, by looking it up
     * under the same tag.
     */
    public TrackerListFragment trackerListFragment = null;

    //-----------------------------------------------------------------

    @Override
    public void onBackPressed()
    {
        boolean performSuperHandling = true;
        // The fragment is consulted only when it is attached under its tag. If handleBackPressed
        // returns true, the fragment has consumed the press and the default back handling is
        // skipped.
        if (getSupportFragmentManager().findFragmentByTag("RCKRLSTFRGTNMGA") != null)
        {
            performSuperHandling = !trackerListFragment.handleBackPressed();
        }
        if (performSuperHandling)
        {
            super.onBackPressed();
        }
    }

    //-----------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TrackerListActivity.isActive = true;
        setContentView(R.layout.activity_tracker_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = (ProgressBar) findViewById(R.id.PB_CIRCLE);
        if (progressBar != null)
        {
            // Below API 29 a PorterDuff MULTIPLY filter is applied directly. From API 29 on, the
            // compat blend-mode filter with SRC_IN tints the drawable with the same colour.
            if (Build.VERSION.SDK_INT < 29)
            {
                progressBar.getIndeterminateDrawable().setColorFilter(
                                ThemeColors.PROGRESS_COLOR, PorterDuff.Mode.MULTIPLY);
            }
            else
            {
                progressBar.getIndeterminateDrawable().setColorFilter(
                        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                ThemeColors.PROGRESS_COLOR, BlendModeCompat.SRC_IN));
            }
        }

        Intent trackerListIntent = getIntent();
        if (trackerListIntent != null)
        {
            // A missing intent or a missing bundle leaves both flags false.
            Bundle bdl = trackerListIntent.getBundleExtra("BDKYTRCKRLSTREK");
            if (bdl != null)
            {
                launchedFromNotification = bdl.getBoolean("LNCHDBYLGNIGON");
                loadFinished = bdl.getBoolean("SNCFNSHDON");
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);

        }

        // On a fresh start the fragment is created and added. After recreation the FragmentManager
        // restores the fragment itself, so adding another would duplicate it; only the reference
        // is recovered.
        if (savedInstanceState == null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag("RCKRLSTFRGTNMGA") == null)
            {
                trackerListFragment = TrackerListFragment.newInstance(1, launchedFromNotification, loadFinished);

                FrameLayout fragmentContainer =
                                (FrameLayout) findViewById(R.id.FRAGMENT_CONTAINER_ID);
                FragmentTransaction ft =
                                fragmentManager.beginTransaction().replace(fragmentContainer.getId(), trackerListFragment,
                                                      "RCKRLSTFRGTNMGA");
                // commit is asynchronous, so findFragmentByTag may not see this fragment until the
                // transaction runs. That is why trackerListFragment is assigned directly above.
                ft.commit();
            }
        }
        else
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag("RCKRLSTFRGTNMGA") != null)
            {
                trackerListFragment =
                                (TrackerListFragment) fragmentManager.findFragmentByTag("RCKRLSTFRGTNMGA");
            }
        }
    }

    //-----------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        // Cleared before super.onDestroy, so the flag already reads false while the activity is
        // being torn down.
        TrackerListActivity.isActive = false;
        super.onDestroy();
    }

    //-----------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            // The toolbar's up arrow is routed through onBackPressed so the fragment can consume
            // it just like the back key.
            case android.R.id.home:
            {
                onBackPressed();
                return true;
            }

            default:
            {
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    //----------------------------------------------------------------------------

    @Subscribe
    public void onPushReceiveEvent(PushEvent event)
    {

        // Push events of types 105, 106 and 107 each show an OK dialog with the event's own title
        // and message. Any other type is ignored, and so is any event while isModeOne() is false.
        if (((MyApplication) getApplicationContext()).isModeOne())
        {
            switch (event.type)
            {
                case 105:
                {
                    AppUtils.showOkDialog(this, event.title, event.message);
                    break;
                }

                case 106:
                {
                    AppUtils.showOkDialog(this, event.title, event.message);
                    break;
                }

                case 107:
                {
                    AppUtils.showOkDialog(this, event.title, event.message);
                    break;
                }

                default:
                {
                    break;
                }

            }
        }

    }

    //----------------------------------------------------------------------------------------

    @Override
    protected void onStart()
    {
        super.onStart();

        // Registering in onStart and unregistering in onStop limits event delivery to the started
        // period. EventBus rejects registering the same subscriber twice, so the two calls must
        // stay paired.
        EventBus.getDefault().register(this);
    }

    //----------------------------------------------------------------------------------------

    @Override
    protected void onStop()
    {
        EventBus.getDefault().unregister(this);

        super.onStop();

    }

    //-----------------------------------------------------------------

    @Subscribe
    public void onSystemEvent(SystemEvent event)
    {
        // Only type 1 is handled. It records that loading finished and hides the spinner; other
        // types do nothing.
        switch (event.type)
        {
            case 1:
                loadFinished = true;
                progressBar.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onVolleyResultErrorEvent(VolleyResultErrorEvent event)
    {
        // The title is the pairing-failure text for every request type. The message depends on
        // whether the error carries a network response and whether the event supplies its own
        // message. For example, a response plus message "X" gives "X - " followed by the
        // network-problem text, a space and the try-again text.
        String title = getString(R.string.Pairing_Fail);
        String message = "";
        if (event.error.networkResponse != null)
        {
            if (!TextUtils.isEmpty(event.message))
            {
                message = event.message + " - " +
                          getString(R.string.Network_problem_occurred_while_in_progressD) +
                          " " + getString(R.string.Try_again_laterD);
            }
            else
            {
                message = getString(R.string.Network_problem_occurred_while_in_progressD) +
                          " " + getString(R.string.Try_again_laterD);
            }
        }
        else
        {
            if (!TextUtils.isEmpty(event.message))
            {
                message = event.message + " - " +
                          getString(R.string.Network_connection_problem_occurred_while_in_progressD) +
                          " " + getString(R.string.Try_again_laterD);
            }
            else
            {
                message = getString(R.string.Network_connection_problem_occurred_while_in_progressD) +
                          " " + getString(R.string.Try_again_laterD);
            }

        }

        // Request types 1, 3, 100 and 103 show the dialog; any other request type shows nothing.
        if (((MyApplication) getApplicationContext()).isModeOne())
        {
            switch (event.requestType)
            {
                case 1:
                case 3:
                    AppUtils.showOkDialog(this, title, message);
                    break;

                // Type 100 keeps the message built above unless the response status is 404, in
                // which case the tracker-deleted text replaces it.
                case 100:
                    title = getString(R.string.Pairing_Fail);
                    // 404: the tracker no longer exists on the server
                    if (event.error.networkResponse != null && event.error.networkResponse.statusCode == 404)
                    {
                        message = getString(R.string.The_tracker_was_deleted_already_in_serverD);
                    }
                    AppUtils.showOkDialog(this, title, message);
                    break;

                case 103:
                    AppUtils.showOkDialog(this, title, message);
                    break;
            }
        }
    }

    //----------------------------------------------------------------------------------------

    @Subscribe
    public void onVolleyResultOkEvent(VolleyResultOkEvent event)
    {
        // Only request type 103 reacts to success. It shows a pairing-success dialog with the
        // fixed paired text, prefixed by the event's message and " - " when the event has one.
        if (((MyApplication) getApplicationContext()).isModeOne())
        {
            switch (event.requestType)
            {
                case 103:
                {
                    String title = getString(R.string.Pairing_Success);
                    String message = "";
                    if (!TextUtils.isEmpty(event.message))
                    {
                        message = event.message +
                                  " - " + getString(R.string.The_counterpart_tracker_device_is_paired_with_your_deviceD);
                    }
                    else
                    {
                        message = getString(R.string.The_counterpart_tracker_device_is_paired_with_your_deviceD);
                    }

                    AppUtils.showOkDialog(this, title, message);
                    break;
                }

            }

        }
    }

    //-----------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        // Forwarding to super lets FragmentActivity pass results on to fragments that started the
        // request.
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }
    //-----------------------------------------------------------------

}

//=======================================================================================
