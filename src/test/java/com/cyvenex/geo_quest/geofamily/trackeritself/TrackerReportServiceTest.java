/*
 * Tests location reporting by TrackerReportService. startService repeats the app's two starts, fix
 * delivers a location, settle alternates running the host and starting queued services, and
 * waypoints counts rows of the waypoint table that match a selection. The cases are a plain update
 * (cause 0), arrival in the home zone (cause 1) and a closed privacy window. In the closed window,
 * regular locations are not stored, but the user's own report (cause 3) still goes out.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import static com.cyvenex.geo_quest.geofamily.host.Host.fix;
import static com.cyvenex.geo_quest.geofamily.trackeritself.TrackerSession.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.database.WaypointContentUri;
import com.cyvenex.geo_quest.geofamily.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Location reporting of the tracker: TrackerReportService, TrackerReceiver, GpsPingService. */
@RunWith(RobolectricTestRunner.class)
public class TrackerReportServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host;
    private final TrackerSession session;

    public TrackerReportServiceTest() throws Exception {
        host = new Host();
        session = new TrackerSession();
    }


    /** As MainActivity starts it: the service without extras, then the fragment's command 1. */
    private void startService() throws Exception {
        // The first start carries no extras and the second carries command 1, in the same order
        // MainActivity and its fragment use.
        app.startForegroundService(new Intent(app, TrackerReportService.class));
        host.runServices();
        host.run(2000);
        app.startForegroundService(new Intent(app, TrackerReportService.class)
                .putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20)
                .putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 1));
        host.runServices();
        host.run(1000);
    }

    /**
     * try-with-resources closes the cursor; a null cursor from the resolver would throw here.
     */
    private int waypoints(String selection) {
        try (Cursor c = app.getContentResolver().query(WaypointContentUri.contentUri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Four rounds of 1.5 s, 6 s in all, with queued services started after each round.
     */
    private void settle() throws Exception {
        for (int i = 0; i < 4; i++) {
            host.run(1500);
            host.runServices();
        }
    }

    @After
    public void end() throws Exception {
        TrackerSession.end();
    }

    @Test
    public void aFixBecomesAWaypointAndALocationUpdate() throws Exception {
        startService();
        fix(51.5007, -0.1246);
        settle();
        // One location gives exactly one sent waypoint of cause 0.
        assertEquals(1, waypoints("cause=0 AND sent=1"));
        assertTrue(session.controllerGets(host, "Location Update", 5000));
    }

    @Test
    public void stayingInTheHomeZoneIsReportedAsArrival() throws Exception {
        // The home zone is written to the tracker's own row before the service starts, centred on
        // the point used later, with radius 200.
        ContentValues home = new ContentValues();
        home.put("home_name", "Home");
        home.put("home_lati", 51.5007);
        home.put("home_longi", -0.1246);
        home.put("home_radius", 200);
        app.getContentResolver().update(TrackerContentUri.contentUri, home, "object_id=?", new String[]{session.item.objectId});
        startService();
        // This first location is some 2.7 km from the home centre (0.019 degrees of latitude and
        // 0.025 of longitude), well outside the zone.
        fix(51.52, -0.10);
        settle();
        // This second location is about 13 m from the centre (0.0001 degrees each way), well
        // inside the zone.
        fix(51.5008, -0.1245);
        // A full minute passes inside the zone before settling, because the test expects the
        // arrival only after a stay.
        host.run(60000);
        settle();
        assertTrue(session.controllerGets(host, "\u25ce" + "Zone Arrived : Home", 5000));
        assertEquals(1, waypoints("cause=1 AND sent=1"));
    }

    /** Outside the privacy window regular fixes stay unreported; the user's own "I'm fine" still goes out. */
    @Test
    public void outsideThePrivacyWindowOnlyTheUsersOwnReportsGoOut() throws Exception {
        ContentValues closed = new ContentValues();
        // A day mask of 0 allows no day, so every time lies outside the privacy window.
        closed.put("allowed_days_msk", 0);
        app.getContentResolver().update(TrackerContentUri.contentUri, closed, "object_id=?", new String[]{session.item.objectId});
        startService();
        // The three-argument call resolves to Host.fix and the two-argument calls to
        // TrackerSession.fix; the third argument, 20000L, is passed on unchanged.
        fix(51.5007, -0.1246, 20000L);
        settle();
        // No cause-0 row exists at all, not even an unsent one.
        assertEquals(0, waypoints("cause=0"));
        app.startForegroundService(new Intent(app, TrackerReportService.class)
                .putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20)
                .putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 3));
        host.runServices();
        host.run(1000);
        fix(51.5010, -0.1250);
        settle();
        assertEquals(1, waypoints("cause=3 AND sent=1"));
        assertTrue(session.controllerGets(host, "I Am Fine Here.", 5000));
        // The second location produced no cause-0 row either; it served only the requested report.
        assertEquals(0, waypoints("cause=0"));
    }
}
