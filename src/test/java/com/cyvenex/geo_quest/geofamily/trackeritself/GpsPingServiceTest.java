/*
 * Starts GpsPingService with the extras its caller passes and feeds it location fixes through
 * Host.fix. It checks when the service stops and whether it broadcasts an invalid location. Setup
 * registers a local receiver that counts those broadcasts in invalid. Host.runServices is called
 * after each batch of fixes, so host.stopped reflects the service's state. Each test ends the
 * TrackerSession that setup opened.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import static com.cyvenex.geo_quest.geofamily.host.Host.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvenex.geo_quest.geofamily.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The zone ping: GpsPingService takes a run of fixes and stops, or reports an unreliable one. */
@RunWith(RobolectricTestRunner.class)
public class GpsPingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private TrackerSession session;
    /**
     * A one-element array lets the anonymous receiver count broadcasts into a field that stays
     * final.
     */
    private final int[] invalid = new int[1];

    @Before
    public void ping() throws Exception {
        host = new Host();
        session = new TrackerSession();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                invalid[0]++;
            }
        }, new IntentFilter("com.cyvenex.geo_quest.geofamily.trackeritself.action.JGPSPNGNVLDLOCNDGSN"));
        // As OverallJobIntentService.startGpsPing passes it on.
        app.startForegroundService(new Intent(app, GpsPingService.class)
                .putExtra("JRGCRNDING", 0).putExtra("JSVCNTFCTNTTNEG", "").putExtra("JSVCNTFCTNSMRTTYNEG", ""));
        // runServices and run(1000) let the service start before any fix arrives.
        host.runServices();
        host.run(1000);
    }

    @After
    public void end() throws Exception {
        TrackerSession.end();
    }

    @Test
    public void theEighthAcceptedFixEndsThePing() throws Exception {
        // a cached fix a day old is not counted
        fix(51.5, -0.12, 25 * 3600000L);
        host.run(200);
        // Seven fixes, each 0.0001 degree further north, with ages falling from 16000 ms (i=0) to
        // 4000 ms (i=6), so each is newer than the one before.
        for (int i = 0; i < 7; i++) {
            fix(51.5 + i * 0.0001, -0.12, (8 - i) * 2000L);
            host.run(200);
        }
        host.runServices();
        // After seven counted fixes the service must still be running.
        assertFalse(host.stopped.contains(host.service(GpsPingService.class)));
        // The eighth counted fix, with age 0, must stop the service without any invalid broadcast.
        fix(51.501, -0.12, 0L);
        host.run(200);
        host.runServices();
        assertTrue(host.stopped.contains(host.service(GpsPingService.class)));
        assertEquals(0, invalid[0]);
    }

    /** A fix of the same second as the last is only dropped; a fix too fast to be true ends the ping as invalid. */
    @Test
    public void anOutlierEndsThePingAsInvalid() throws Exception {
        fix(51.5, -0.12, 20000L);
        host.run(200);
        // This fix has the same age as the previous one, 20000. It is dropped without stopping the
        // service or counting as invalid.
        fix(51.5001, -0.12, 20000L);
        host.run(200);
        host.runServices();
        assertFalse(host.stopped.contains(host.service(GpsPingService.class)));
        assertEquals(0, invalid[0]);
        // The jump is about one degree of latitude, roughly 111 km, made between ages 20000 and
        // 10000, which is about 11 km per second. It must stop the service and send exactly one
        // invalid broadcast.
        fix(52.5, -0.12, 10000L);
        host.run(200);
        host.runServices();
        assertTrue(host.stopped.contains(host.service(GpsPingService.class)));
        assertEquals(1, invalid[0]);
    }
}
