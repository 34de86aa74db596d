/*
 * Creates an account elsewhere and posts two Tracker objects for it, so the phone's empty database
 * does not yet have them. It then runs the app under Host, logs in, and waits for the sync the
 * sign-in requests. Finally it opens the tracker list from the drawer and checks both rows. The
 * shadows installed through Config record the sync in host.synced and run the jobs.
 */
package com.cyvenex.geo_quest.geofamily.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.StartTest;
import com.cyvenex.geo_quest.geofamily.SyncStateShadow;
import com.cyvenex.geo_quest.geofamily.Trackers;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.User;
import com.cyvenex.geo_quest.geofamily.host.AccountServiceShadow;
import com.cyvenex.geo_quest.geofamily.host.Host;
import com.cyvenex.geo_quest.geofamily.host.Launch;
import com.cyvenex.geo_quest.geofamily.trackerlist.Controller;
import com.cyvenex.geo_quest.geofamily.trackerlist.TrackerListActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

/** A sign-in on a phone with an empty database: the sync the app requests brings the account's trackers into its list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AccountServiceShadow.class, SyncStateShadow.class, Host.Jobs.class})
public class SyncServiceTest {

    @After
    public void tearDown() throws Exception {
        // Runs after each test: Host.Jobs is reset first, then Parse through Controller.
        Host.Jobs.reset();
        Controller.resetParse();
    }

    @Test
    public void theTrackerListShowsTheTrackersTheSyncBroughtAfterASignIn() throws Exception {
        // nanoTime makes the account name unique for every run.
        String name = "sync-" + System.nanoTime() + "@example.com";
        User user = StartTest.signUpElsewhere(name);
        // The ACL grants this user alone read and write on each Tracker object.
        JSONObject acl = new JSONObject().put(user.getObjectId(), new JSONObject().put("read", true).put("write", true));
        for (String kid : new String[] {"a", "b"}) {
            // Posts trackers a and b with the user's session token, before the app signs in.
            Controller.call("POST", "/classes/Tracker", user.getSessionToken(), Trackers.object(name, "+15550005555", kid,
                    System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30), 0, TimeUnit.DAYS.toMillis(1)).put("ACL", acl).toString());
        }
        Host host = new Host();
        host.runSystem();
        MainActivity main = StartTest.logIn(host, name);
        // Polls in 100 ms steps for up to 15 seconds until a sync is recorded. Exactly one sync is
        // expected, and it must carry no error.
        for (long end = System.currentTimeMillis() + 15000; host.synced.isEmpty() && System.currentTimeMillis() < end; ) host.run(100);
        assertEquals(1, host.synced.size());
        assertFalse(host.synced.get(0).toString(), host.synced.get(0).hasError());

        assertNotNull(Launch.tapDrawerItem(host, main, R.id.NAVI_TRACKER_LIST));
        // Waits up to 5000 for the TrackerListActivity. On failure, the message shows what
        // host.reached holds.
        TrackerListActivity list = host.runUntil(TrackerListActivity.class, 5000);
        assertNotNull("reached " + host.reached, list);
        host.run(2000);
        RecyclerView rows = list.findViewById(R.id.RECYCLER_VIEW_LIST);
        // Both trackers are in the adapter, and the switcher shows the RecyclerView rather than
        // its other child.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals(rows, ((ViewSwitcher) list.findViewById(R.id.RECYCLER_VIEW_SWITCHER)).getCurrentView());
        assertTrue(Host.texts(list), Host.texts(list).contains("Kid a\n"));
        // Before scrolling, only Kid a is asserted. Scrolling to position 1 brings Kid b's row
        // into view so its text can be read.
        rows.scrollToPosition(1);
        host.run(500);
        assertTrue(Host.texts(list), Host.texts(list).contains("Kid b\n"));
    }
}
