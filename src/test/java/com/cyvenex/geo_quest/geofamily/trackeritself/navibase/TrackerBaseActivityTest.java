/*
 * Opens TrackerBaseActivity in each of the three modes chosen by the WRKNGMDGNI extra: 0 shows
 * safeguard status, 1 edits privacy settings and 2 shows location records on a map. Each test
 * writes tracker or waypoint rows through the content resolver before calling open, so the
 * activity reads that data at launch. TrackerTestSession provides the controller and tracker
 * identities and is ended statically after every test.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself.navibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.database.WaypointContentUri;
import com.cyvenex.geo_quest.geofamily.host.Host;
import com.cyvenex.geo_quest.geofamily.trackeritself.TrackerTestSession;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import crypto.CipherUtils;

/** Safeguard status, privacy settings and location records (TrackerBaseActivity, WRKNGMDGNI 0/1/2). */
@RunWith(RobolectricTestRunner.class)
public class TrackerBaseActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host;
    private final TrackerTestSession session;

    public TrackerBaseActivityTest() throws Exception {
        host = new Host();
        session = new TrackerTestSession();
    }


    /**
     * Starts the activity with the given mode in the WRKNGMDGNI extra, then runs 1500 ms so it
     * finishes loading before the caller inspects its views.
     */
    private FragmentActivity open(int mode) {
        FragmentActivity a = (FragmentActivity) host.start(TrackerBaseActivity.class, new Intent().putExtra("WRKNGMDGNI", mode));
        host.run(1500);
        return a;
    }

    @After
    public void end() throws Exception {
        TrackerTestSession.end();
    }

    @Test
    public void safeguardStatusShowsTheControllerAndIntervals() {
        FragmentActivity a = open(0);
        host.run(1500);
        String texts = Host.texts(a);
        // The failure message is the whole screen text, so a failing run shows what was actually
        // displayed.
        assertTrue(texts, texts.contains(session.ctrlPhone()));
        assertTrue(texts, texts.contains("15 minutes"));
        // The trailing newline pins the end of the match, so text such as "1 minutes" does not
        // count.
        assertTrue(texts, texts.contains("1 minute\n"));
        // The recreated activity must show the controller phone again, so the data survives a
        // configuration change.
        a = (FragmentActivity) host.rotate();
        host.run(500);
        assertTrue(Host.texts(a), Host.texts(a).contains(session.ctrlPhone()));
    }

    /** Without its tracker row the screen closes. */
    @Test
    public void safeguardStatusClosesWithoutATrackerRow() {
        // Every tracker row is deleted before mode 0 opens, and the activity must then already be
        // finishing.
        app.getContentResolver().delete(TrackerContentUri.contentUri, null, null);
        assertTrue(open(0).isFinishing());
    }

    @Test
    public void aPrivacyChangeIsSentToTheController() throws Exception {
        ContentValues paid = new ContentValues();
        // The expiry is now plus 30 days (86400000 ms per day), passed through CipherUtils.encrypt
        // with the controller's user. It is written before open, so mode 1 loads a tracker whose
        // billing has not expired.
        paid.put("bill_exp_time", CipherUtils.encrypt(session.ctrlUser(), String.valueOf(System.currentTimeMillis() + 86400000L * 30)));
        app.getContentResolver().update(TrackerContentUri.contentUri, paid, null, null);
        FragmentActivity a = open(1);
        a.findViewById(R.id.TV_MONDAY).performClick();
        a.findViewById(R.id.BUTTON_CHANGE).performClick();
        host.run(500);
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("frldgldtrlagat");
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // -1 marks a mask not yet found. The loop polls up to 10 times, 500 ms apart, and stops
        // once a push titled Privacy Settings Change supplies privacyDaysMask.
        int mask = -1;
        for (int t = 0; t < 10 && mask < 0; t++) {
            host.run(500);
            JSONArray pushes = session.controllerPushes();
            for (int i = 0; i < pushes.length(); i++) {
                JSONObject data = pushes.getJSONObject(i).getJSONObject("data");
                if (data.optString("title").equals("Privacy Settings Change")) {
                    mask = data.getJSONObject("item_data").getInt("privacyDaysMask");
                }
            }
        }
        // The expected value is 127 with the bit worth 2 cleared, which is 125. The single
        // TV_MONDAY tap must clear only that bit.
        assertEquals(127 & ~2, mask);
    }

    @Test
    public void locationRecordsShowTodaysSentPoints() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 2; i++) {
            // Inserts two waypoints, one and two minutes old (60000 ms per step), at latitudes
            // 51.5 and 51.51, both tied to the session's tracker so they fall on today.
            app.getContentResolver().insert(WaypointContentUri.contentUri, new WayPoint(51.5 + i / 100.0, -0.12, now - 60000 * (i + 1),
                    10, 0, 0, 10, 0, 3, 4, 80, false, "Street " + i, 0, "", "", true, session.trackerObjectId(), 0L, false).getContentValues());
        }
        FragmentActivity a = open(2);
        LocationRecordsMapFragment f = (LocationRecordsMapFragment) a.getSupportFragmentManager().findFragmentByTag("lctnRcrdsFrgtmn");
        // The one-slot array lets the lambda hand the map back, because a local variable captured
        // by a lambda must be effectively final.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        host.run(1500);
        // Each inserted point must give at least one marker, and further markers are allowed.
        assertTrue(map[0].getStandInMarkers().size() >= 2);
    }
}
