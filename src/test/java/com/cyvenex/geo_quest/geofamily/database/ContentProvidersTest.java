/*
 * Drives the app's two content providers only through the application's ContentResolver under
 * Robolectric. Tracker rows are stored with Trackers.store and then read, typed, updated and
 * deleted by directory or row URI. Waypoints are inserted from WayPoint content values and read
 * back sorted by time. SignedIn.afterOthers runs once before the first test and SignedIn.endRun
 * after each one, so both tests share whatever state those calls leave. The tracker test also
 * relies on its observer having seen the first insert's notification by the time the store call
 * returns.
 */
package com.cyvenex.geo_quest.geofamily.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.SignedIn;
import com.cyvenex.geo_quest.geofamily.Trackers;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The two content providers under the manifest's authorities, over the app's database. */
@RunWith(RobolectricTestRunner.class)
public class ContentProvidersTest {

    @org.junit.BeforeClass
    public static void fresh() throws Exception {
        SignedIn.afterOthers();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test, so the second test starts from whatever SignedIn.endRun leaves,
        // not from a database built anew by this class.
        SignedIn.endRun();
    }

    @Test
    public void trackerRowsAreWrittenReadChangedAndRemovedThroughTheResolver() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // Written out in full rather than taken from TrackerContentUri, so the next assertion pins
        // the authority and path text itself, not just whatever the constant holds.
        Uri trackers = Uri.parse("content://com.cyvenex.geo_quest.geofamily.database/trackers");
        assertEquals(trackers, TrackerContentUri.contentUri);
        List<Uri> changed = new ArrayList<>();
        // notifyForDescendants is true, so changes to row URIs such as trackers/5 also reach this
        // observer. With a null handler onChange runs on the notifying thread, and reading
        // changed.get(0) right after the stores depends on that delivery having happened.
        resolver.registerContentObserver(trackers, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changed.add(uri);
            }
        });

        // Each call returns the new row's _id, which is later matched against the _id column; the
        // first two arguments come back as controller and tracked username in the cursor read
        // below.
        int a = Trackers.store(app, "ctrlA", "kidA", System.currentTimeMillis() + 86400000L, 0, 86400000L);
        int b = Trackers.store(app, "ctrlB", "kidB", System.currentTimeMillis() + 86400000L, 0, 86400000L);
        Uri rowA = ContentUris.withAppendedId(trackers, a);
        // Index 0 is the first notification seen, so this holds only if storing A notifies with
        // its own row URI before B's store notifies anything.
        assertEquals(rowA, changed.get(0));
        // getType tells a single row (item MIME type) from the directory (dir MIME type) by
        // whether the URI ends in an id.
        assertEquals("vnd.android.cursor.item/vnd.com.geo_quest.tracker", resolver.getType(rowA));
        assertEquals("vnd.android.cursor.dir/vnd.com.geo_quest.tracker", resolver.getType(trackers));

        // The row URI is queried with no selection and still yields exactly one row, so the
        // provider adds the id condition itself.
        try (Cursor c = resolver.query(rowA, DatabaseColumns.trackerColumns, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            TrackerItem item = TrackerItem.fromCursor(c);
            assertEquals("kidA", item.trackerUsername);
            assertEquals("ctrlA", item.ctrlUsername);
            // 0x7f has the seven low bits all set (binary 1111111).
            assertEquals(0x7f, item.allowedDayTime.daysMask);
        }

        ContentValues loggedOut = new ContentValues();
        loggedOut.put("login_status", 3);
        // the row path with a selection that does not hold for it changes nothing
        assertEquals(0, resolver.update(rowA, loggedOut, "username=?", new String[]{"kidB"}));
        // The same update with A's own username matches one row, so the row's id condition and the
        // caller's selection must both hold.
        assertEquals(1, resolver.update(rowA, loggedOut, "username=?", new String[]{"kidA"}));
        // an OR in the selection stays within the row
        assertEquals(1, resolver.update(rowA, loggedOut, "username=? OR username=?", new String[]{"kidA", "kidB"}));
        // kidB exists, but only in row b; the row path keeps the OR inside row a, so nothing is
        // deleted and row a is left for the query below.
        assertEquals(0, resolver.delete(rowA, "username=? OR username=?", new String[]{"none", "kidB"}));
        // Only row a may carry login_status 3; had the OR in the updates escaped the row
        // condition, row b would match too and the count would be 2.
        try (Cursor c = resolver.query(trackers, new String[]{"_id"}, "login_status=3", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(a, c.getInt(0));
        }

        // On the directory path the selection runs over all rows and removes b by its controller
        // username; querying b's row afterwards gives an empty cursor, not null.
        assertEquals(1, resolver.delete(trackers, "controller_username=?", new String[]{"ctrlB"}));
        try (Cursor c = resolver.query(ContentUris.withAppendedId(trackers, b), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // A path under the tracker authority that the provider does not match makes query return
        // null rather than throw.
        assertNull(resolver.query(Uri.parse("content://com.cyvenex.geo_quest.geofamily.database/zones"), null, null, null, null));
    }

    @Test
    public void waypointsOfATrackerComeBackInTimeOrder() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        Uri waypoints = Uri.parse("content://com.cyvenex.geo_quest.geofamily.database_waypoint/waypoints");
        assertEquals(waypoints, WaypointContentUri.contentUri);
        // A fixed base time keeps the expected list exact; the three points go in out of order
        // (t+2000, t, t+1000), so only the sort in the query can put them in order.
        long t = 1700000000000L;
        for (long at : new long[]{t + 2000, t, t + 1000}) {
            WayPoint wp = new WayPoint(37.5, 126.9, at, 30, 0f, 0f, 10f, 1L, 3, 1, 80, false, "Seoul", 0, "", "", true, "trkW", 0L, false);
            // insert returns the new row's URI, and parseId reads its trailing id, which must be
            // positive for a stored row.
            assertTrue(ContentUris.parseId(resolver.insert(waypoints, wp.getContentValues())) > 0);
        }
        // A point of another tracker at the same base time t, which the selection must leave out
        // of both the query and the delete.
        WayPoint other = new WayPoint(37.5, 126.9, t, 30, 0f, 0f, 10f, 1L, 3, 1, 80, false, "Busan", 0, "", "", true, "trkX", 0L, false);
        resolver.insert(waypoints, other.getContentValues());

        List<Long> times = new ArrayList<>();
        // The sort is passed as ORDER BY text on the datetime column, and the expected order shows
        // that column holds WayPoint.timeStamp.
        try (Cursor c = resolver.query(waypoints, null, "trackeritemobjectid=?", new String[]{"trkW"}, "datetime ASC")) {
            while (c.moveToNext()) times.add(WayPoint.fromCursor(c).timeStamp);
        }
        assertEquals(List.of(t, t + 1000, t + 2000), times);
        // Only trkW's three rows are deleted and counted; trkX's row stays.
        assertEquals(3, resolver.delete(waypoints, "trackeritemobjectid=?", new String[]{"trkW"}));
    }
}
