/*
 * Both phones run in one app instance: before each receive the session is swapped (restoreInto for
 * the tracker, asController for the controller) and so are the tracker rows (otherPhone). A
 * request listener keeps the app's unanswered Volley requests in open, and settle polls until that
 * set is empty. Each receive links the installation to the next reply target after the pushes
 * arrive but before they are handled. Every wait is bounded by 60 s of wall time, and teardown
 * removes the listener and empties the shared job queue.
 */
package com.cyvenex.geo_quest.geofamily.parsepush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.SignedIn;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.host.AccountServiceShadow;
import com.cyvenex.geo_quest.geofamily.host.Host;
import com.cyvenex.geo_quest.geofamily.trackerlist.Controller;
import com.cyvenex.geo_quest.geofamily.trackerlist.TrackerListTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.settings.PrefsHelper;
import network.RequestQueues;

/**
 * Pairing, both phones through the app's own code: the controller adds a tracker and asks its
 * phone (item 1), the tracker accepts (item 2), the controller opens the tracker object to the
 * tracker's user and asks it to take it (item 3), the tracker takes it (item 4) and the controller
 * reads it back, paired. The two phones are this one app in turn: each has its own session and
 * tracker rows, and the app's installation is linked to the user a push goes to, so that the push
 * transport hands it to that phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AccountServiceShadow.class, PushReceptionTest.JobQueue.class})
public class ControllerPairingTest {

    /** The app's requests whose answers are not handled yet. */
    private final Set<Request<?>> open = ConcurrentHashMap.newKeySet();
    // A queued event adds the request and a finished event removes it, so an empty set means every
    // request has had its answer handled.
    private final RequestQueue.RequestEventListener watch = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) open.add(request);
        if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) open.remove(request);
    };
    // Kept in a field so tearDown can remove the listener; it stays null if the test failed before
    // sign-in.
    private MyApplication app;
    /** The tracker rows of the phone not in front. */
    private List<ContentValues> otherRows = new ArrayList<>();

    @BeforeClass
    public static void fresh() throws Exception {
        SignedIn.afterOthers();
    }

    @After
    public void tearDown() throws Exception {
        // The listener is removed only when the test got as far as signing in.
        if (app != null) RequestQueues.getInstance(app).getRequestQueue().removeRequestEventListener(watch);
        // The job queue's lists are static, so they are emptied for the next test.
        PushReceptionTest.JobQueue.work.clear();
        PushReceptionTest.JobQueue.ids.clear();
        SignedIn.endRun();
    }

    @Test
    public void theTrackersAcceptancePairsItInTheControllersList() throws Exception {
        Host host = new Host();
        Controller c = Controller.signIn("tb_pair", "+821011150001", 0);
        app = c.app;
        String key = app.getSecretKey();
        RequestQueues.getInstance(app).getRequestQueue().addRequestEventListener(watch);
        app.retryInstallAssociation();
        // The installation counts as linked once its object id is saved in the app's preferences.
        await(host, "the installation linked", () -> !PrefsHelper.getString2(app, "PRS_INSTL_OBJ_ID", "").isEmpty());
        String installation = PrefsHelper.getString2(app, "PRS_INSTL_OBJ_ID", "");
        settle(host);
        SignedIn tracker = SignedIn.signUp("T");

        // controller: adds the tracker, whose phone gets the pairing request
        linkTo(installation, tracker.objectId);
        Activity list = TrackerListTest.addTracker(host, "Jun", tracker.phone);
        await(host, "the tracker added", () -> TrackerListTest.row(list, "Jun") != null);
        settle(host);
        list.finish();
        // Waiting until no activity is on top means the list screen is gone before the phone's
        // data is swapped.
        await(host, "the list closed", () -> host.top() == null);

        // tracker: accepts
        otherPhone();
        tracker.restoreInto(app, 2);
        // Each step expects exactly one push, and its answers go to the user named as replyTo,
        // here the controller.
        assertEquals(1, receive(host, installation, c.objectId));
        // controller: opens the tracker object to the tracker's user and asks it to take it
        otherPhone();
        asController(c, key);
        assertEquals(1, receive(host, installation, tracker.objectId));
        // tracker: takes the tracker object as its own
        otherPhone();
        tracker.restoreInto(app, 2);
        assertEquals(1, receive(host, installation, c.objectId));
        // controller: reads the paired tracker back
        otherPhone();
        asController(c, key);
        // The last step checks only that some push came, not that exactly one did.
        assertTrue(receive(host, installation, tracker.objectId) > 0);

        JSONObject row = TrackerListTest.row(list, "Jun");
        assertEquals("0", row.getString("pairing_state"));
        assertEquals(tracker.username, row.getString("username"));
    }

    /** The controller phone's session, as its sign-in left it. */
    private void asController(Controller c, String key) {
        app.setSecretKey(key);
        app.setUsername(c.username);
        app.setAuthToken(c.token);
        app.setUserObjectId(c.objectId);
        app.setPhoneNumber(c.phone);
        // 1 is the operation mode the controller runs in, and the tracker's sessions are restored
        // with 2.
        app.setOperationMode(1);
        app.setLoginStatus(1);
    }

    /** Puts the other phone's tracker rows in place of these (each phone has its own database). */
    private void otherPhone() {
        // The rows in place are saved, the table is emptied and the other phone's saved rows are
        // put in, so two calls bring the first set back: a table holding Jun becomes empty with
        // Jun saved, and the next call restores Jun.
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(TrackerContentUri.contentUri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, v);
                rows.add(v);
            }
        }
        app.getContentResolver().delete(TrackerContentUri.contentUri, null, null);
        for (ContentValues v : otherRows) app.getContentResolver().insert(TrackerContentUri.contentUri, v);
        otherRows = rows;
    }

    /** Links the app's installation to the user the next push goes to. */
    private static void linkTo(String installation, String userObjectId) throws Exception {
        // A pointer to the _User object in the Parse REST form, written to the installation's user
        // field.
        JSONObject user = new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", userObjectId);
        SignedIn.call("PUT", "/installations/" + installation, null, new JSONObject().put("user", user));
    }

    /**
     * The pushes waiting for this phone come through the push transport and are handled, their
     * answers going to the user replyTo; returns how many came. Work the other phone left queued
     * is its own and is dropped.
     */
    private int receive(Host host, String installation, String replyTo) throws Exception {
        // Work the other phone left in the queue is dropped before this phone's pushes arrive.
        PushReceptionTest.JobQueue.work.clear();
        int pushes = standin.PushDelivery.deliver(app);
        // The relink follows delivery but precedes handling, so the pushes the app sends while
        // handling go to replyTo's user.
        linkTo(installation, replyTo);
        // Idling the main looper lets the delivered pushes be handled and queue their jobs, which
        // runJobs then runs.
        shadowOf(Looper.getMainLooper()).idle();
        PushReceptionTest.runJobs();
        settle(host);
        return pushes;
    }

    /** Runs the app until its requests are answered and handled. */
    private void settle(Host host) {
        await(host, "the app's requests answered", open::isEmpty);
    }

    private static void await(Host host, String what, BooleanSupplier done) {
        // The deadline is wall-clock time; when it passes, the assertion fails with what as its
        // message.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!done.getAsBoolean()) {
            assertTrue(what, System.nanoTime() < end);
            host.run(100);
        }
    }
}
