/*
 * Drives the home tiles of MainActivity under Robolectric, with the AccountServiceShadow shadow in
 * place. Each test opens the home screen through openHome, taps a tile or posts an EventBus event,
 * and confirms any dialog. It then calls report, so the service runs, a fix arrives at fixed
 * coordinates and the push goes out. Finally session.controllerGets polls for the expected title.
 * Host advances the clock and runs services, and TrackerSession supplies the controller and
 * tracker data and is ended statically after each test.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import static com.cyvenex.geo_quest.geofamily.trackeritself.TrackerSession.fix;
import static com.cyvenex.geo_quest.geofamily.trackeritself.TrackerSession.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.database.WaypointContentUri;
import com.cyvenex.geo_quest.geofamily.host.AccountServiceShadow;
import com.cyvenex.geo_quest.geofamily.host.Host;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import events.SystemEvent;

/** The tracker's home tiles (TrackerItselfFragment in MainActivity), each down to the controller's push. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountServiceShadow.class)
public class TrackerItselfFragmentTest {
    private final Host host;
    private final TrackerSession session;
    private FragmentActivity main;

    /**
     * JUnit builds a new instance for each test method, so every test gets its own Host and
     * TrackerSession.
     */
    public TrackerItselfFragmentTest() throws Exception {
        host = new Host();
        session = new TrackerSession();
    }


    /**
     * Launches MainActivity and advances the clock both before and after runServices, so work
     * queued at launch and work the services start both get time before a test taps anything.
     */
    private void openHome() throws Exception {
        main = (FragmentActivity) host.start(MainActivity.class, new Intent());
        host.run(2000);
        host.runServices();
        host.run(2000);
    }

    /**
     * Finds the dialog fragment by its tag, clicks its positive button, then runs 500 ms so the
     * click's work takes effect. It throws NullPointerException if no fragment carries that tag.
     */
    private void positive(String tag) {
        DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(500);
    }

    /** After a tile's command: the service runs it, a fix arrives, the report goes out. */
    private void report() throws Exception {
        host.runServices();
        host.run(1000);
        // The fix is posted only after the first service run and one more second. Then 5000 ms
        // pass before services run again to send the report.
        fix(51.5007, -0.1246);
        host.run(5000);
        host.runServices();
        host.run(2000);
    }

    @After
    public void end() throws Exception {
        TrackerSession.end();
    }

    @Test
    public void imFineTileSendsTheLocationToTheController() throws Exception {
        openHome();
        tap(main.findViewById(R.id.RL_HERE_N_FINE_LAYOUT));
        host.run(500);
        positive("HRNDFNDLGFRGTMGNTGEDE");
        report();
        // Polls for up to 5000 ms for a controller push carrying this title.
        assertTrue(session.controllerGets(host, "I Am Fine Here.", 5000));
        // Exactly one waypoint row may match cause 3 and sent 1, so one tap must not log or send
        // the point twice.
        try (Cursor c = main.getContentResolver().query(WaypointContentUri.contentUri, null, "cause=3 AND sent=1", null, null)) {
            assertEquals(1, c.getCount());
        }
        assertTrue(Host.texts(main).contains("Address not identified"));
    }

    @Test
    public void sosTileAsksHowAndReportsSos() throws Exception {
        openHome();
        tap(main.findViewById(R.id.RL_SOS_LAYOUT));
        host.run(500);
        DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SSRQDLGFRTMNGA");
        // Police is picked first and call-me second, so the description check shows that the last
        // radio choice decides the text.
        d.getDialog().findViewById(R.id.RB_SOS_REPORT_TO_POLICE).performClick();
        d.getDialog().findViewById(R.id.RB_SOS_CALL_ME).performClick();
        assertEquals(main.getString(R.string.SENTENCE_Once_SOS_is_started_FOR_CALL_ME),
                ((TextView) d.getDialog().findViewById(R.id.TV_DESCRIPTION)).getText().toString());
        d.getDialog().findViewById(R.id.TV_RIGHT_SOFT).performClick();
        host.run(500);
        report();
        assertTrue(session.controllerGets(host, "SOS", 5000));
        // After the call-me choice this preference must read 1; 0 is only the default used when
        // the key is absent.
        assertEquals(1, app.settings.PrefsHelper.getInt2(main, "TRK_SS_RQ_CS_ID", 0));
        // The call-me path must also have started the telephony service.
        assertNotNull(host.service(SosTelephonyService.class));
    }

    @Test
    public void trackMeTileStartsTrackMeReports() throws Exception {
        openHome();
        tap(main.findViewById(R.id.RL_TRACK_ME_LAYOUT));
        host.run(500);
        positive("TRKMESTPDLGFRTMNGA");
        report();
        assertTrue(session.controllerGets(host, "Track Me.", 5000));
        assertTrue(Host.texts(main).contains("Track Me In Progress"));
    }

    @Test
    public void pickMeUpTileOpensThePickupScreen() throws Exception {
        openHome();
        tap(main.findViewById(R.id.RL_PICK_ME_UP_LAYOUT));
        // runUntil waits up to 3000 ms for PickupActivity; this tile needs no dialog and no report
        // step.
        assertNotNull(host.runUntil(PickupActivity.class, 3000));
    }

    @Test
    public void acceptingAPairingRequestAnswersTheController() throws Exception {
        openHome();
        // Posts a SystemEvent with code 22 that carries the session's controller user and phone
        // and the tracker's name and object id. The pairing dialog confirmed below must appear in
        // response.
        EventBus.getDefault().post(new SystemEvent(22, 0, new AddressParts(session.ctrlUser, session.ctrlPhone,
                session.item.trackerName, session.item.objectId, "")));
        host.run(500);
        positive("PRNGRQRCVDDLGFRGTMNGTGNSD");
        // No report step is run: the response must go out without a location fix, within these
        // 3000 ms.
        host.run(3000);
        assertTrue(session.controllerGets(host, "Pairing Response", 5000));
    }

    /** An unpaired tracker (login status 0): the tiles refuse and nothing is sent. */
    @Test
    public void unpairedTrackerTilesAreRefused() throws Exception {
        ContentValues v = new ContentValues();
        v.put("login_status", 0);
        // The login status is set to 0 before openHome, so the home screen reads the unpaired row
        // at launch.
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .update(TrackerContentUri.contentUri, v, "object_id=?", new String[]{session.item.objectId});
        openHome();
        session.controllerPushes();
        tap(main.findViewById(R.id.RL_HERE_N_FINE_LAYOUT));
        tap(main.findViewById(R.id.RL_SOS_LAYOUT));
        host.run(500);
        // Neither tile's dialog may exist after both taps.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("HRNDFNDLGFRGTMGNTGEDE"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("SSRQDLGFRTMNGA"));
        report();
        // report still runs the services and posts a fix, so a missing title shows that nothing
        // was queued by the refused tap.
        assertFalse(session.controllerPushTitles().contains("I Am Fine Here."));
    }
}
