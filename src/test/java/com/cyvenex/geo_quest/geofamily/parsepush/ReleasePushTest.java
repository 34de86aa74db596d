/*
 * Checks that a release push for the tracker phone removes its tracker row only when the sender is
 * the row's controller. One tracker row is stored for the controller, and its object_id is read
 * back. The same release is then sent first by a second controller and then by the owner. release
 * delivers each push and idles the main looper, so count sees the row as the receiver left it. The
 * JobQueue shadow of PushReceptionTest is installed, so its static lists are cleared here too.
 */
package com.cyvenex.geo_quest.geofamily.parsepush;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.SignedIn;
import com.cyvenex.geo_quest.geofamily.Trackers;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

/** The tracker phone is released by its controller: its tracker row goes; a stranger's release is ignored. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushReceptionTest.JobQueue.class)
public class ReleasePushTest {

    @org.junit.BeforeClass
    public static void fresh() throws Exception {
        SignedIn.afterOthers();
    }

    @After
    public void tearDown() throws Exception {
        // The JobQueue lists are static and shared with PushReceptionTest, so this class empties
        // them after each test as that class does.
        PushReceptionTest.JobQueue.work.clear();
        PushReceptionTest.JobQueue.ids.clear();
        SignedIn.endRun();
    }

    private static int count(MyApplication app, android.net.Uri uri, String where, String arg) {
        // Counts rows matching one selection argument. try-with-resources closes the cursor once
        // getCount returns.
        try (Cursor c = app.getContentResolver().query(uri, null, where, new String[]{arg}, null)) {
            return c.getCount();
        }
    }

    /**
     * Sends an item_id 6 push from the given user to the tracker's phone, naming the row by
     * objectId. Unlike the pairing request in PushReceptionTest, it sends no ctrlTelNumber. It
     * then requires exactly one delivered push and idles the main looper before returning.
     */
    private static void release(SignedIn from, SignedIn tracker, String objectId, MyApplication app) throws Exception {
        JSONObject itemData = new JSONObject().put("ctrlUsername", from.username).put("trackerName", "Kid " + tracker.username)
                .put("trackerItemObjectId", objectId).put("trackerPhotoFile", "");
        JSONObject data = new JSONObject().put("title", "Released").put("alert", "Pairing released").put("summary", from.username)
                .put("item_id", 6).put("item_data", itemData);
        from.call("POST", "/functions/sendPushToPeer", new JSONObject().put("data", data)
                .put("where", new JSONObject().put("user", new JSONObject().put("phone", tracker.phone).put("operationMode", "T"))));
        assertEquals(1, standin.PushDelivery.deliver(app));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void releaseFromItsOwnControllerRemovesTheTracker() throws Exception {
        Host.server();
        Host host = new Host();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SignedIn tracker = SignedIn.signUp("T");
        tracker.restoreInto(app, 2);
        app.retryInstallAssociation();
        host.run(2000);
        SignedIn controller = SignedIn.signUp("C");
        SignedIn stranger = SignedIn.signUp("C");
        // store returns the row's _id. The object_id column of that row is what both release
        // pushes name.
        int row = Trackers.store(app, controller.username, controller.phone, tracker.username,
                System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30), 0, TimeUnit.DAYS.toMillis(1));
        String objectId;
        try (Cursor c = app.getContentResolver().query(TrackerContentUri.contentUri, new String[]{"object_id"}, "_id=" + row, null, null)) {
            c.moveToFirst();
            objectId = c.getString(0);
        }

        // The stranger's release goes first and must leave the row in place. This way, the second
        // release proves that the owner's push is the one that removes it.
        release(stranger, tracker, objectId, app);
        assertEquals(1, count(app, TrackerContentUri.contentUri, "object_id=?", objectId));

        // Started services are cleared, so the next read returns what the owner's release started
        // and not anything from setup or the stranger's push.
        shadowOf(app).clearStartedServices();
        release(controller, tracker, objectId, app);
        assertEquals(0, count(app, TrackerContentUri.contentUri, "object_id=?", objectId));
        // the status service now waits for a new pairing request
        assertEquals(12, shadowOf(app).getNextStartedService().getIntExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", 0));
    }
}
