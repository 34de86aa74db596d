/*
 * Drives a peer push from the sendPushToPeer cloud function, through standin.PushDelivery, into
 * the tracker app. JobQueue records each job the app enqueues, and runJobs then handles those jobs
 * directly. Each test signs up a tracker, restores it into the app and associates its
 * installation. It then signs up a controller and sends a pairing request to the tracker. The
 * first two tests vary only whether an activity is in front, which changes the job id and the path
 * the answer takes. The third clears the username first and expects no job at all.
 */
package com.cyvenex.geo_quest.geofamily.parsepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.SignedIn;
import com.cyvenex.geo_quest.geofamily.TransparentActivity;
import com.cyvenex.geo_quest.geofamily.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/** A peer push kept on the stand-in reaches the receiver and its job, as the Parse SDK hands it over. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushReceptionTest.JobQueue.class)
public class PushReceptionTest {

    /** The platform's job queue: keeps the work a JobIntentService enqueues, so the test runs it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Holds the intent of every work item enqueued, in order. It is static so that runJobs and
         * ReleasePushTest, which installs the same shadow, can read and clear it.
         */
        static final List<Intent> work = new ArrayList<>();
        /**
         * Holds job ids in enqueue order. The tests read index 0 to see which job the first push
         * went to.
         */
        static final List<Integer> ids = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Records the job before delegating, so the scheduler still keeps the job as the
            // parent shadow would.
            ids.add(job.getId());
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    @org.junit.BeforeClass
    public static void fresh() throws Exception {
        SignedIn.afterOthers();
    }

    @After
    public void tearDown() throws Exception {
        // Both lists are static and outlive a test. Without clearing them, the next test's
        // ids.get(0) would read this test's first job.
        JobQueue.work.clear();
        JobQueue.ids.clear();
        SignedIn.endRun();
    }

    /**
     * Has the controller call sendPushToPeer, targeting the user with the tracker's phone and
     * operationMode T. The trackerItemObjectId is made unique with System.nanoTime. The function's
     * response is returned, and the first test expects its result.code to be 0.
     */
    private static JSONObject pairingRequest(SignedIn controller, SignedIn tracker) throws Exception {
        JSONObject itemData = new JSONObject().put("ctrlUsername", controller.username).put("ctrlTelNumber", controller.phone)
                .put("trackerName", "Kid").put("trackerItemObjectId", "trk" + System.nanoTime()).put("trackerPhotoFile", "");
        JSONObject data = new JSONObject().put("title", "Pairing").put("alert", "Pair with me").put("summary", controller.username)
                .put("item_id", 1).put("item_data", itemData);
        JSONObject where = new JSONObject().put("user", new JSONObject().put("phone", tracker.phone).put("operationMode", "T"));
        return controller.call("POST", "/functions/sendPushToPeer", new JSONObject().put("where", where).put("data", data));
    }

    static void runJobs() {
        // Iterates over a copy, so work enqueued while a job runs cannot disturb the loop. Intents
        // for PushSignalJobIntentService go to that service, and every other intent goes to
        // NotificationJobIntentService. The clear at the end also drops any work added during the
        // loop.
        for (Intent w : new ArrayList<>(JobQueue.work)) {
            if (w.getComponent().getClassName().equals(PushSignalJobIntentService.class.getName())) {
                Robolectric.setupService(PushSignalJobIntentService.class).onHandleWork(w);
            } else {
                Robolectric.setupService(NotificationJobIntentService.class).onHandleWork(w);
            }
        }
        JobQueue.work.clear();
    }

    @Test
    public void trackerInBackgroundAcceptsAPairingRequestFromItsController() throws Exception {
        Host.server();
        Host host = new Host();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SignedIn tracker = SignedIn.signUp("T");
        // The tracker is restored and its installation association retried before the controller
        // exists, so the push below has an installation to reach.
        tracker.restoreInto(app, 2);
        app.retryInstallAssociation();
        host.run(2000);
        SignedIn controller = SignedIn.signUp("C");
        String controllerPhone = controller.addInstallation();

        assertEquals(0, pairingRequest(controller, tracker).getJSONObject("result").getInt("code"));
        // deliver returns how many kept pushes it handed to the app, and exactly one is expected.
        assertEquals(1, standin.PushDelivery.deliver(app));
        shadowOf(Looper.getMainLooper()).idle();
        // With no activity in front, the first job enqueued has id 500.
        assertEquals(Integer.valueOf(500), JobQueue.ids.get(0));
        runJobs();
        // runJobs handles the work synchronously. host.run afterwards gives the reply time before
        // the controller's pushes are read.
        host.run(2000);

        JSONArray kept = SignedIn.call("GET", "/standin/pushes?installation=" + controllerPhone, null, null).getJSONArray("results");
        assertEquals(1, kept.length());
        JSONObject answer = kept.getJSONObject(0).getJSONObject("data");
        // The reply kept for the controller has item_id 2 and pairResultCause 0, and names the
        // tracker.
        assertEquals(2, answer.getInt("item_id"));
        assertEquals(0, answer.getJSONObject("item_data").getInt("pairResultCause"));
        assertEquals(tracker.username, answer.getJSONObject("item_data").getString("trackerUsername"));
    }

    @Test
    public void withAScreenInFrontThePairingRequestIsShownAndItsRejectAnswersTheController() throws Exception {
        Host.server();
        Host host = new Host();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SignedIn tracker = SignedIn.signUp("T");
        tracker.restoreInto(app, 2);
        app.retryInstallAssociation();
        host.run(2000);
        SignedIn controller = SignedIn.signUp("C");
        String controllerPhone = controller.addInstallation();
        // the start screen is in front (its onResume marks it so)
        app.setActivityForeground(Robolectric.buildActivity(TransparentActivity.class).get(), true);

        pairingRequest(controller, tracker);
        assertEquals(1, standin.PushDelivery.deliver(app));
        shadowOf(Looper.getMainLooper()).idle();
        // With the screen in front, the first job id is 600 rather than 500, which is the only
        // setup difference from the previous test.
        assertEquals(Integer.valueOf(600), JobQueue.ids.get(0));
        runJobs();
        host.run(20000);

        Notification shown = null;
        // Picks the notification titled with the Pairing_RequestBB string. If several match, the
        // last one in the list wins.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (app.getString(R.string.Pairing_RequestBB).equals(shadowOf(n).getContentTitle())) shown = n;
        }
        assertNotNull(shown);
        // Two actions are expected, and the big text must include the controller's phone.
        assertEquals(2, shown.actions.length);
        assertTrue(shadowOf(shown).getBigText().toString().contains(controller.phone));

        // Fires the second action's PendingIntent. The reply it produces carries pairResultCause
        // 3, against 0 in the accepting test.
        shown.actions[1].actionIntent.send();
        host.run(2000);
        JSONArray kept = SignedIn.call("GET", "/standin/pushes?installation=" + controllerPhone, null, null).getJSONArray("results");
        assertEquals(1, kept.length());
        JSONObject answer = kept.getJSONObject(0).getJSONObject("data");
        assertEquals(2, answer.getInt("item_id"));
        assertEquals(3, answer.getJSONObject("item_data").getInt("pairResultCause"));
    }

    @Test
    public void aPushAfterClearedDataOnlyAsksToRunTheApp() throws Exception {
        Host.server();
        Host host = new Host();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SignedIn tracker = SignedIn.signUp("T");
        tracker.restoreInto(app, 2);
        app.retryInstallAssociation();
        host.run(2000);
        // The username is emptied after the association succeeded. The push must then enqueue no
        // job and leave one notification titled with the Alert string.
        app.setUsername("");
        SignedIn controller = SignedIn.signUp("C");
        pairingRequest(controller, tracker);

        assertEquals(1, standin.PushDelivery.deliver(app));
        host.run(20000);
        assertTrue(JobQueue.work.isEmpty());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertNotNull(shadowOf(nm).getAllNotifications().get(0));
        assertEquals(app.getString(R.string.Alert), shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
    }
}
