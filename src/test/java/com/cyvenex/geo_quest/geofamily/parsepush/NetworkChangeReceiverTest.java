/*
 * Checks how the app reacts when the tracker phone broadcasts a shutdown and later a boot
 * completion. A tracker is restored into the application, and a controller with its own
 * installation is signed up. A tracker row linking the controller to the tracker is then stored,
 * so the shutdown has someone to report to. After the shutdown, the test reads the pushes kept for
 * the controller's installation and checks their payload. After the boot, it checks the login
 * status and the pending alarm.
 */
package com.cyvenex.geo_quest.geofamily.parsepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.SignedIn;
import com.cyvenex.geo_quest.geofamily.TopLevelOverallReceiver;
import com.cyvenex.geo_quest.geofamily.Trackers;
import com.cyvenex.geo_quest.geofamily.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** The tracker phone's power-off and power-on, as the device broadcasts them. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    /**
     * JUnit runs this once, before any test of the class and so before any sign-up below.
     */
    @org.junit.BeforeClass
    public static void fresh() throws Exception {
        SignedIn.afterOthers();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, whether its assertions passed or failed.
        SignedIn.endRun();
    }

    @Test
    public void powerOffIsReportedToTheControllerAndPowerOnRestoresTheSession() throws Exception {
        Host.server();
        Host host = new Host();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SignedIn.startWorkManager(app);
        SignedIn tracker = SignedIn.signUp("T");
        tracker.restoreInto(app, 2);
        SignedIn controller = SignedIn.signUp("C");
        String controllerPhone = controller.addInstallation();
        // The row ends 30 days ahead and uses the window 0 to one day, the same all-day window
        // TrackersCheckWorkerTest grants, so the relation exists when the shutdown arrives.
        Trackers.store(app, controller.username, controller.phone, tracker.username,
                System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30), 0, TimeUnit.DAYS.toMillis(1));

        // The shutdown goes out first, and host.run(3000) follows before the login status and the
        // controller's pushes are read.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        host.run(3000);
        assertEquals(3, app.getLoginStatus());
        // Exactly one push must be kept for the controller's installation. Its data carries
        // item_id 7, causeId 1 and the tracker's username.
        JSONArray kept = SignedIn.call("GET", "/standin/pushes?installation=" + controllerPhone, null, null).getJSONArray("results");
        assertEquals(1, kept.length());
        JSONObject status = kept.getJSONObject(0).getJSONObject("data");
        assertEquals(7, status.getInt("item_id"));
        assertEquals(1, status.getJSONObject("item_data").getInt("causeId"));
        assertEquals(tracker.username, status.getJSONObject("item_data").getString("trackerUsername"));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast is dispatched on the main looper, so the looper is idled before the
        // login status and the alarm with argument 1 are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.getLoginStatus());
        assertTrue(TopLevelOverallReceiver.hasPendingAlarm(app, 1));
    }
}
