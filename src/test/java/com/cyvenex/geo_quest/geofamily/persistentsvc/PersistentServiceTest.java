/*
 * Drives PersistentService through a Robolectric ServiceController for a restored tracker. Each
 * command number travels in the CMD extra. The text of the last foreground notification shows
 * which status command the service took. Commands go in order with rising start ids: 12 is taken,
 * a controller's 1 is ignored, 21 restarts the service with the last taken command, and 22 stops
 * it.
 */
package com.cyvenex.geo_quest.geofamily.persistentsvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The status service's commands: which the role takes, the replay after a locale change, the stop. */
@RunWith(RobolectricTestRunner.class)
public class PersistentServiceTest {
    /**
     * The extra key that carries every command number to PersistentService. ReleasePushTest reads
     * the same key.
     */
    private static final String CMD = "com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY";

    @org.junit.BeforeClass
    public static void fresh() throws Exception {
        SignedIn.afterOthers();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.endRun();
    }

    @Test
    public void trackerCommandsReplayAndStop() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SignedIn.signUp("T").restoreInto(app, 2);
        Intent waiting = new Intent(app, PersistentService.class).putExtra(CMD, 12);
        // Creates the service and starts it with command 12 as start id 1. The later commands
        // reuse this controller with ids 2 to 4.
        ServiceController<PersistentService> c = Robolectric.buildService(PersistentService.class, waiting).create().startCommand(0, 1);
        PersistentService service = c.get();
        assertEquals(app.getString(R.string.Waiting_for_BPairing_RequestB_from_the_counterpart_userD),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        // a controller's command is not taken by the tracker
        c.withIntent(new Intent(app, PersistentService.class).putExtra(CMD, 1)).startCommand(0, 2);
        assertEquals(app.getString(R.string.Waiting_for_BPairing_RequestB_from_the_counterpart_userD),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        // 21 asks again for the last status command
        shadowOf(app).clearStartedServices();
        // Started services were cleared just before this, so the service read next is the one
        // command 21 started. Its command is 12, the last one taken, and not the rejected 1.
        c.withIntent(new Intent(app, PersistentService.class).putExtra(CMD, 21)).startCommand(0, 3);
        assertEquals(12, shadowOf(app).getNextStartedService().getIntExtra(CMD, 0));

        // Command 22 must leave the service stopped by itself.
        c.withIntent(new Intent(app, PersistentService.class).putExtra(CMD, 22)).startCommand(0, 4);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
