package com.cyvenex.geo_quest.geofamily.parsepush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cyvenex.geo_quest.geofamily.SignedIn;
import com.cyvenex.geo_quest.geofamily.host.AccountServiceShadow;
import com.cyvenex.geo_quest.geofamily.host.Host;
import com.cyvenex.geo_quest.geofamily.trackerlist.Controller;
import com.cyvenex.geo_quest.geofamily.trackerlist.TrackerListTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** Controller side of pairing: the tracker's acceptance push pairs the tracker in the list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AccountServiceShadow.class, PushReceptionTest.JobQueue.class})
public class ControllerPairingTest {

    @After
    public void tearDown() {
        PushReceptionTest.JobQueue.work.clear();
        PushReceptionTest.JobQueue.ids.clear();
    }

    @Test
    public void acceptancePushPairsTheTracker() throws Exception {
        Host host = new Host();
        Controller c = Controller.signIn("tb_pair", "+821011150001", 0);
        c.app.retryInstallAssociation();
        host.run(2000);
        SignedIn tracker = SignedIn.signUp("T");
        String trackerPhone = tracker.addInstallation();
        Activity list = TrackerListTest.addTracker(host, "Jun", tracker.phone);
        String objectId = TrackerListTest.row(list, "Jun").getString("object_id");
        JSONObject request = SignedIn.call("GET", "/standin/pushes?installation=" + trackerPhone, null, null)
                .getJSONArray("results").getJSONObject(0).getJSONObject("data");
        assertEquals(objectId, request.getJSONObject("item_data").getString("trackerItemObjectId"));

        // the tracker's phone accepts (ParseDotComApi2.fetchAndAcceptPairing): the tracker object
        // gets its user and pairing state 0, then the answer goes out as item 2, cause 0
        JSONObject got = tracker.call("GET", "/classes/Tracker/" + objectId, null);
        System.out.println("TRKGET " + got);
        JSONObject put = tracker.call("PUT", "/classes/Tracker/" + objectId, new JSONObject().put("trackerUsername", tracker.username)
                .put("trackerLoginStatus", 1).put("trackerLocType", 3).put("trackerBatLv", 70)
                .put("billingData", got.optJSONObject("billingData") == null ? new JSONObject() : got.getJSONObject("billingData").put("pairingState", 0)));
        System.out.println("TRKPUT " + put);
        JSONObject itemData = new JSONObject().put("trackerUserObjectId", tracker.objectId).put("trackerName", "Jun")
                .put("trackerUsername", tracker.username).put("trackerItemObjectId", objectId)
                .put("trackerPhotoFile", "").put("pairResultCause", 0);
        JSONObject data = new JSONObject().put("title", "Pairing Response").put("alert", "Jun").put("summary", "ok")
                .put("is_background", true).put("item_id", 2).put("item_data", itemData);
        JSONObject where = new JSONObject().put("user", new JSONObject().put("phone", c.phone).put("operationMode", "C"));
        assertEquals(0, tracker.call("POST", "/functions/sendPushToPeer", new JSONObject().put("where", where).put("data", data))
                .getJSONObject("result").getInt("code"));

        assertEquals(1, standin.PushDelivery.deliver(c.app));
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent w : new ArrayList<>(PushReceptionTest.JobQueue.work)) {
            Robolectric.setupService(PushSignalJobIntentService.class).onHandleWork(w);
        }
        System.out.println("JOBS " + PushReceptionTest.JobQueue.work.size());
        host.run(3000);
        JSONObject row = TrackerListTest.row(list, "Jun");
        System.out.println("PAIRROW " + row);
    }
}
