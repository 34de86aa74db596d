/*
 * Tests the SOS call watch, SosTelephonyService. Before each test, an SOS of request 1 is started
 * through TrackerReportService extras and the services are run. Calls are simulated as
 * ACTION_PHONE_STATE_CHANGED broadcasts in the order ringing, off-hook, idle. The tests read the
 * state of the SOS from the TRK_SS_STRT_TS preference, which is non-zero while it runs and 0 once
 * it has ended, and they check whether the host saw the telephony service stop.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cyvenex.geo_quest.geofamily.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.PrefsHelper;

/** The SOS call watch: during an SOS of type "call me", an answered call from a recipient settles it. */
@RunWith(RobolectricTestRunner.class)
public class SosTelephonyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private TrackerSession session;

    @Before
    public void sosCallMe() throws Exception {
        host = new Host();
        session = new TrackerSession();
        // The plain start comes first and runs for 2 s, and only then is the SOS command sent, in
        // the same order the app uses.
        app.startForegroundService(new Intent(app, TrackerReportService.class));
        host.runServices();
        host.run(2000);
        // As TrackerItselfFragment.startSos sends it for "call me" (request 1).
        app.startForegroundService(new Intent(app, TrackerReportService.class)
                .putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20)
                .putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 4)
                .putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.SSRQCSIDEQSYA", 1));
        host.runServices();
        host.run(4000);
        host.runServices();
        // Reading the pushes here empties them, so the SOS push from set-up cannot be mistaken for
        // a later one.
        session.controllerPushes();
    }


    /**
     * Idling the main looper delivers each broadcast before the next is sent, so the service sees
     * the states in order.
     */
    private void call(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service times calls by the wall clock, so the call lasts for real. */
    private void answeredCall(String number, long millis) throws InterruptedException {
        call(TelephonyManager.EXTRA_STATE_RINGING, number);
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, number);
        // Real time passes here: 5500 ms is just over the 5 s limit, and 1000 ms is well under it.
        Thread.sleep(millis);
        // Idle carries no number; the call is matched to its caller from the earlier ringing
        // state.
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @After
    public void end() throws Exception {
        TrackerSession.end();
    }

    @Test
    public void aLongCallFromTheControllerEndsTheSos() throws Exception {
        // Proves that set-up did start the SOS, so the later 0 shows that the call ended it.
        assertNotEquals(0L, PrefsHelper.getLong2(app, "TRK_SS_STRT_TS", 0L));
        answeredCall(session.ctrlPhone, 5500);
        host.runServices();
        host.run(3000);
        assertEquals(0L, PrefsHelper.getLong2(app, "TRK_SS_STRT_TS", 0L));
        // The watch must have stopped once the SOS ended.
        assertTrue(host.stopped.contains(host.service(SosTelephonyService.class)));
        assertTrue(session.controllerGets(host, "SOS Termination", 5000));
    }

    /** A call of 5 s or less (here 1 s), or from a number that is no recipient, leaves the SOS running. */
    @Test
    public void aShortOrForeignCallLeavesTheSosRunning() throws Exception {
        answeredCall(session.ctrlPhone, 1000);
        // Two answered calls: the controller's lasts too briefly, and the unknown number's lasts
        // long enough but belongs to no recipient.
        answeredCall("+15550009999", 5500);
        host.runServices();
        host.run(1000);
        assertNotEquals(0L, PrefsHelper.getLong2(app, "TRK_SS_STRT_TS", 0L));
        // The watch must still be running for the SOS.
        assertFalse(host.stopped.contains(host.service(SosTelephonyService.class)));
    }
}
