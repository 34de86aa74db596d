/*
 * Sets up, for each test, a tracker that is signed in and paired with a controller, both in the
 * app and on a local Parse server reached over HTTP. The constructor creates the controller user
 * and an installation tied to it, then the tracker user, then the Tracker object shared by both.
 * It then writes the matching state into the app: MyApplication's session, an account with token,
 * the tracker row, enabled location providers and WorkManager. tap and fix feed the app input.
 * controllerGets, controllerPushTitles and controllerPushes read the controller's pushes back
 * through call. end must run after every test.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.host.Host;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.AllowedDayTime;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.BillingData;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.CircularZone;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.SosPriorityEntity;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.SosPriorityScheme;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;

import app.settings.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Test setup: a signed-in, paired tracker as the sign-in screens leave it (account with token and
 * user data, MyApplication's session in operation mode 2, the tracker's own row), and on the Parse
 * stand-in the tracker user, its controller (with an installation, to receive pushes) and the
 * tracker object.
 */
final class TrackerSession {
    /**
     * Every call path is appended to this base URL.
     */
    final String url = Host.server();
    /**
     * The nanosecond clock in base 36 makes each session's user names distinct, so users left from
     * earlier tests on the same server do not collide; for example, 1234567 becomes "qglj".
     */
    final String tag = Long.toString(System.nanoTime(), 36);
    final String trackerUser = "trk" + tag;
    /**
     * The clock modulo 100000000 gives up to eight digits, and it is not padded, so a small
     * remainder gives a shorter number: 123 gives +4477123. The two numbers come from separate
     * clock reads.
     */
    final String trackerPhone = "+4477" + (System.nanoTime() % 100000000L);
    final String ctrlUser = "ctl" + tag;
    final String ctrlPhone = "+4478" + (System.nanoTime() % 100000000L);
    String trackerToken;
    String trackerId;
    String ctrlToken;
    String ctrlInstallation;
    TrackerItem item;

    TrackerSession() throws Exception {
        // The controller is created first because its session token is needed to create both the
        // installation and the Tracker object.
        JSONObject ctrl = call("POST", "/users", null, new JSONObject().put("username", ctrlUser)
                .put("password", "pw").put("phone", ctrlPhone).put("operationMode", "C"));
        ctrlToken = ctrl.getString("sessionToken");
        // A Parse pointer to the controller's user, which ties the installation to that user.
        JSONObject pointer = new JSONObject().put("__type", "Pointer").put("className", "_User")
                .put("objectId", ctrl.getString("objectId"));
        // A random installationId keeps the installations of different sessions apart; the
        // objectId returned is the key that controllerPushes queries by.
        ctrlInstallation = call("POST", "/installations", ctrlToken, new JSONObject()
                .put("installationId", UUID.randomUUID().toString()).put("deviceType", "android")
                .put("user", pointer)).getString("objectId");
        JSONObject trk = call("POST", "/users", null, new JSONObject().put("username", trackerUser)
                .put("password", "pw").put("phone", trackerPhone).put("operationMode", "T"));
        trackerToken = trk.getString("sessionToken");
        trackerId = trk.getString("objectId");

        ArrayList<CircularZone> care = new ArrayList<>();
        ArrayList<CircularZone> nogo = new ArrayList<>();
        ArrayList<SosPriorityEntity> sos = new ArrayList<>();
        // Each of the three lists gets three blank entries: care zones, no-go zones and SOS
        // recipients.
        for (int i = 0; i < 3; i++) {
            care.add(new CircularZone("", 0, 0, 0));
            nogo.add(new CircularZone("", 0, 0, 0));
            sos.add(new SosPriorityEntity("", "", 0));
        }
        // The item names ctrlUser and ctrlPhone as its controller, and its allowed time runs over
        // all days from 0 to 86400000 ms (24 × 60 × 60 × 1000, a full day). By default, therefore,
        // no time lies outside the privacy window.
        item = new TrackerItem(null, "Kid " + tag, trackerUser, trackerPhone, "", ctrlUser, ctrlPhone, 1,
                900, 50, 0, 0L, 1, 1, 80, new BillingData(1, "", "", 0),
                new AllowedDayTime(AllowedDayTime.ALLDAYS_DAY_MASK, 0L, 86400000L),
                new CircularZone("", 0, 0, 0), care, nogo, new SosPriorityScheme(60, 30, sos));
        // The ACL is keyed by both users' objectIds and gives each of them read and write, so the
        // tracker's own token can read and update the object.
        JSONObject acl = new JSONObject()
                .put(ctrl.getString("objectId"), new JSONObject().put("read", true).put("write", true))
                .put(trackerId, new JSONObject().put("read", true).put("write", true));
        // The server's objectId is stored in the item before the app's row is inserted below.
        item.objectId = call("POST", "/classes/Tracker", ctrlToken,
                item.convertToJsonObject().put("ACL", acl)).getString("objectId");

        // These values match the tracker user created above: its token, its objectId and its
        // phone.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.setSecretKey("salt" + tag);
        app.setUsername(trackerUser);
        app.setAuthToken(trackerToken);
        app.setUserObjectId(trackerId);
        app.setCreatedTimestamp("1700000000000");
        app.setPhoneNumber(trackerPhone);
        app.setWithdrawnTimestamp("0");
        app.setIccid("");
        app.setOperationMode(2);
        app.setLoginStatus(1);
        Bundle data = new Bundle();
        data.putString("usrObjId", trackerId);
        data.putString("usrOprMd", "2");
        data.putString("usrPhne", trackerPhone);
        // The account carries the tracker's objectId, mode and phone as user data, together with
        // its session token, under the app's account type.
        Account account = new Account(trackerUser, "com.cyvenex.geo_quest.geofamily");
        AccountManager am = AccountManager.get(app);
        am.addAccountExplicitly(account, "pw", data);
        am.setAuthToken(account, "com.cyvenex.geo_quest.geofamily", trackerToken);
        // The tracker's own row; tests change it later by object_id.
        app.getContentResolver().insert(TrackerContentUri.contentUri, item.getContentValues());
        PrefsHelper.putBoolean(app, "FIRST_MAIN_ACTIVITY_SINCE_INSTALL_FLAG", false);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Both providers are switched on through the Robolectric LocationManager shadow.
        org.robolectric.Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        org.robolectric.Shadows.shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        androidx.work.Configuration conf = new androidx.work.Configuration.Builder().build();
        // WorkManager.initialize throws IllegalStateException if it was already initialised in
        // this process; the existing instance is then cleared and initialisation is retried with
        // this test's application.
        try {
            androidx.work.WorkManager.initialize(app, conf);
        } catch (IllegalStateException again) {
            androidx.work.impl.WorkManagerImpl.setDelegate(null);
            androidx.work.WorkManager.initialize(app, conf);
        }
    }

    /**
     * Parse keeps its set-up in static fields; each test's application sets it up anew. The
     * eventually-queue is dropped first: its onDestroy fails here and would leave Parse set up.
     */
    static void end() throws Exception {
        // Both members are private, so they are reached by reflection; a missing field or method
        // throws NoSuchFieldException or NoSuchMethodException.
        java.lang.reflect.Field queue = com.parse.Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        java.lang.reflect.Method destroy = com.parse.Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    /** A user's tap: down and up on the view. */
    static void tap(android.view.View v) {
        // Both events share the down time t, and the up event follows 50 ms later at the same
        // point (5, 5) in the view's own coordinates, so it reads as a tap and not a move.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** A location fix of the platform's GPS provider, which the fused-location stand-in hands on. */
    static void fix(double lat, double lon) {
        Host.fix(lat, lon, 0L);
    }

    /**
     * Titles collected across calls on this session. They are kept because each read also empties
     * the pushes on the server, so a push read by an earlier poll still counts.
     */
    private final java.util.List<String> titles = new ArrayList<>();

    /** Whether a push of that title reaches the controller's installation within the time (of the app's clock). */
    boolean controllerGets(Host host, String title, long millis) throws Exception {
        // Reads every 500 ms: with millis 5000 it reads 11 times, at t = 0, 500, …, 5000, and runs
        // the host 10 times in between. It returns true as soon as the title has been seen,
        // including from an earlier call, and false after the last read.
        for (long t = 0; ; t += 500) {
            titles.addAll(controllerPushTitles());
            if (titles.contains(title) || t >= millis) {
                return titles.contains(title);
            }
            host.run(500);
        }
    }

    /** The titles of the pushes kept for the controller's installation (and forgotten there). */
    java.util.List<String> controllerPushTitles() throws Exception {
        // This local list shadows the field and holds only what this one read returns.
        java.util.List<String> titles = new ArrayList<>();
        JSONArray all = controllerPushes();
        for (int i = 0; i < all.length(); i++) {
            titles.add(all.getJSONObject(i).getJSONObject("data").optString("title"));
        }
        return titles;
    }

    /** The pushes kept for the controller's installation (and forgotten there). */
    JSONArray controllerPushes() throws Exception {
        // No session token is sent; the installation's objectId alone selects the pushes.
        return call("GET", "/standin/pushes?installation=" + ctrlInstallation, null, null).getJSONArray("results");
    }

    /**
     * Sends one JSON request and parses the reply. The session header is added only when a token
     * is given, and a body only when one is given. A status of 400 or above is read from the error
     * stream, so a failing call returns the error JSON instead of throwing, and a later getString
     * on it throws JSONException.
     */
    JSONObject call(String method, String path, String session, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "test");
        c.setRequestProperty("Content-Type", "application/json");
        if (session != null) {
            c.setRequestProperty("X-Parse-Session-Token", session);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
