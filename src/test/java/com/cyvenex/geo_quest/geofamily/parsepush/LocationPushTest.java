/*
 * Signs up a controller and a tracker, stores a tracker row for the controller, and builds a
 * location push with three waypoints, the middle one at 5000 accuracy. The tracker sends it twice
 * through the sendPushToPeer function and each copy is delivered to the app. After each delivery
 * exactly two sent waypoints must be stored: the coarse one is not kept and the repeat adds
 * nothing. Then the queued PushSignalJobIntentService work is run and a notification id derived
 * from the row is checked.
 */
package com.cyvenex.geo_quest.geofamily.parsepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.SignedIn;
import com.cyvenex.geo_quest.geofamily.Trackers;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.database.WaypointContentUri;
import com.cyvenex.geo_quest.geofamily.host.Host;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The controller receives its tracker's location push: records stored once, a notification shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushReceptionTest.JobQueue.class)
public class LocationPushTest {

    @org.junit.BeforeClass
    public static void fresh() throws Exception {
        SignedIn.afterOthers();
    }

    @After
    public void tearDown() throws Exception {
        PushReceptionTest.JobQueue.work.clear();
        PushReceptionTest.JobQueue.ids.clear();
        SignedIn.endRun();
    }

    /** A record as the tracker sends it (marked sent before the push). */
    private static WayPoint at(long time, float accuracy, String trackerObjectId) {
        // Every record shares the same coordinates and fields; only the time, accuracy and tracker
        // object id vary.
        return new WayPoint(37.5, 126.9, time, 30, 0f, 0f, accuracy, 1L, 3, 1, 80, false, "Seoul", 0, "", "", true, trackerObjectId, 0L, false);
    }

    private static int storedFor(MyApplication app, String trackerObjectId) {
        try (Cursor c = app.getContentResolver().query(WaypointContentUri.contentUri, null,
                "trackeritemobjectid=? AND sent=1", new String[]{trackerObjectId}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void locationPushStoresItsRecordsOnceAndNotifiesTheController() throws Exception {
        Host.server();
        Host host = new Host();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SignedIn controller = SignedIn.signUp("C");
        // The controller's session is restored in mode 1 before the installation is linked.
        controller.restoreInto(app, 1);
        app.retryInstallAssociation();
        host.run(2000);
        SignedIn tracker = SignedIn.signUp("T");
        // The returned row id is used both to read the tracker's object_id and to derive the
        // notification id checked at the end.
        int row = Trackers.store(app, controller.username, tracker.username,
                System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30), 0, TimeUnit.DAYS.toMillis(1));
        String objectId;
        try (Cursor c = app.getContentResolver().query(TrackerContentUri.contentUri, new String[]{"object_id"}, "_id=" + row, null, null)) {
            c.moveToFirst();
            objectId = c.getString(0);
        }
        // The three records fall 60 s, 40 s and 20 s before now, with the latest one's time used
        // as the push's timeStamp.
        long t = System.currentTimeMillis() - 60000;
        ArrayList<WayPoint> points = new ArrayList<>();
        points.add(at(t, 10f, objectId));
        points.add(at(t + 20000, 5000f, objectId)); // too coarse to keep
        points.add(at(t + 40000, 8f, objectId));
        JSONObject itemData = new JSONObject().put("trackerUsername", tracker.username).put("trackerName", "Kid")
                .put("trackerItemObjectId", objectId).put("trackerPhotoFile", "").put("trackerLoginStatus", 1)
                .put("privacyDaysMask", 0x7f).put("privacyStartTimeOffset", 0).put("privacyEndTimeOffset", TimeUnit.DAYS.toMillis(1))
                .put("verCode", 2151).put("timeStamp", t + 40000).put("causeId", 0)
                .put("wayPoints", new JSONArray(new Gson().toJson(points)));
        JSONObject data = new JSONObject().put("title", "Location").put("alert", "Kid's location").put("summary", "Kid")
                .put("item_id", 8).put("item_data", itemData);
        // The where clause picks the receiving user by the controller's phone and operation mode
        // "C".
        JSONObject push = new JSONObject().put("data", data)
                .put("where", new JSONObject().put("user", new JSONObject().put("phone", controller.phone).put("operationMode", "C")));

        // The second pass sends the same push again, so a count that stays at 2 shows the repeated
        // records were not stored twice.
        for (int delivery = 0; delivery < 2; delivery++) {
            tracker.call("POST", "/functions/sendPushToPeer", push);
            assertEquals(1, standin.PushDelivery.deliver(app));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, storedFor(app, objectId));
        }

        // The jobs the pushes queued are run by calling onHandleWork directly on a set-up service.
        for (Intent w : PushReceptionTest.JobQueue.work) {
            Robolectric.setupService(PushSignalJobIntentService.class).onHandleWork(w);
        }
        // 20000 ms of the app's clock lets the work that runs after the jobs finish.
        host.run(20000);
        // The notification id is derived from the row as row × 1000 + 4, so row 5 gives 5004.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(row * 1000 + 4));
    }
}
