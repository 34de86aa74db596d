/*
 * Builds a signed-in controller user for the Robolectric tests and gives them raw HTTP access to
 * the Parse server at PARSE_SERVER_URL. signIn signs the user up through ParseDotComApi and stores
 * the account and the MyApplication session. It then waits for the initial data to reach
 * preferences and installs a synchronous WorkManager and a ready SIM. The returned Controller
 * keeps the session token that get uses. trackerPhone and pushesFor drive a second, tracker-side
 * user and read back what was pushed to its installation. resetParse must run after every test,
 * because Parse and the WorkManager delegate live in statics.
 */
package com.cyvenex.geo_quest.geofamily.trackerlist;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.provider.Settings;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.User;
import com.cyvenex.geo_quest.geofamily.host.Host;

import org.robolectric.RuntimeEnvironment;

import app.settings.PrefsHelper;

/**
 * A signed-in controller (operation mode 1) for the controller tests: a user signed up on the
 * Parse stand-in through the app's own ParseDotComApi, the account of the app's type with its
 * token and user data, and MyApplication's session, stored as AccountAuthActivity.saveUserData
 * and finishAuthentication store them after a log-in.
 */
public final class Controller {

    public final MyApplication app;
    public final String username;
    public final String phone;
    public final String token;
    public final String objectId;

    private Controller(MyApplication app, String username, String phone, User user) {
        this.app = app;
        this.username = username;
        this.phone = phone;
        // This is the same session token that signIn stores as the account's auth token and in
        // app.setAuthToken, so get reads the server as the app's user does.
        this.token = user.getSessionToken();
        this.objectId = user.getObjectId();
    }

    /**
     * Parse keeps its set-up in statics across the tests of one JVM: undone after each test (the
     * eventually-queue is dropped first, as its onDestroy fails outside a running app).
     */
    public static void resetParse() throws Exception {
        // Clears the WorkManager delegate that signIn installed, so the next test's signIn
        // installs its own, bound to that test's application.
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        java.lang.reflect.Field q = com.parse.Parse.class.getDeclaredField("eventuallyQueue");
        q.setAccessible(true);
        q.set(null, null);
        // destroy is private and static on Parse, so it is reached by reflection and invoked with
        // a null receiver.
        java.lang.reflect.Method d = com.parse.Parse.class.getDeclaredMethod("destroy");
        d.setAccessible(true);
        d.invoke(null);
    }

    /** A request on the Parse stand-in with the session given; the answer's text. */
    public static String call(String method, String path, String session, String body) throws Exception {
        // The path is appended to PARSE_SERVER_URL as given, so it must start with a slash and
        // carry any query string already in place.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                config.COMMON_STATIC_VALUES.PARSE_SERVER_URL + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "test");
        // With a null session the request carries only the application id, which is how pushesFor
        // calls it.
        if (session != null) c.setRequestProperty("X-Parse-Session-Token", session);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The body has to be written before getResponseCode, because asking for the code sends
            // the request and the output stream can no longer be written after that.
            c.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // Answers of 400 and above are read from the error stream, so a failed request returns the
        // server's error JSON instead of throwing; editExtendDelete looks for code 101 in that
        // text.
        try (java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * A tracker user (mode 2) signed up on another phone, with its installation linked to it;
     * returns that installation's objectId (where the stand-in keeps the pushes sent to it).
     */
    public static String trackerPhone(android.content.Context ctx, String username, String phone) throws Exception {
        // Operation mode 2 here, against mode 1 in signIn. The email, password and installationId
        // are all derived from the username, so distinct usernames keep the tracker users apart.
        User t = new ParseDotComApi().signUp(ctx, 2, username, username + "@example.com", "pw-" + username,
                phone, "0", "trk-salt-000000000000", "", null);
        // The installation is created with the tracker's own session and links to its _User row
        // through a Pointer object.
        String answer = call("POST", "/classes/_Installation", t.getSessionToken(),
                "{\"installationId\":\"inst-" + username + "\",\"deviceType\":\"android\",\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + t.getObjectId() + "\"}}");
        // Only a successful create answer carries objectId; on an error answer getString throws
        // JSONException.
        return new org.json.JSONObject(answer).getString("objectId");
    }

    /** Hands over the pushes the stand-in kept for that installation. */
    public static String pushesFor(String installationObjectId) throws Exception {
        return call("GET", "/standin/pushes?installation=" + installationObjectId, null, null);
    }

    /** A GET on the Parse stand-in with this controller's session; the answer's text. */
    public String get(String path) throws Exception {
        return call("GET", path, token, null);
    }

    /** Signs up and signs in a controller; createdAt is the account's age offset for the trial. */
    public static Controller signIn(String username, String phone, long createdAgoMillis) throws Exception {
        Host.server();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The salt is padded with zeros and cut to 20 characters. For "tb_form" it becomes
        // "slttb_form0000000000". Usernames that share their first 17 characters get the same
        // salt.
        String salt = "slt" + username + "0000000000000000000";
        salt = salt.substring(0, 20);
        User user = new ParseDotComApi().signUp(app, 1, username, username + "@example.com", "pw-" + username,
                phone, "0", salt, "", null);
        // The creation time is back-dated by createdAgoMillis. For example, 3 days back leaves 11
        // of the 14 trial days that firstTrackerKeepsTrialAndIsAskedToPair checks.
        String created = String.valueOf(System.currentTimeMillis() - createdAgoMillis);

        // Every value is put as a string, the operation mode included, matching the values set on
        // MyApplication below.
        Bundle data = new Bundle();
        data.putString("usrObjId", user.getObjectId());
        data.putString("usrKySlt", salt);
        data.putString("usrCrtdAt", created);
        data.putString("usrPhne", phone);
        data.putString("usrWthdrnTm", "0");
        data.putString("usrIccid", "");
        data.putString("usrOprMd", "1");
        Account account = new Account(username, "com.cyvenex.geo_quest.geofamily");
        AccountManager am = AccountManager.get(app);
        // The account is added with its password and user data, then the session token is stored
        // under the token type "Full access", which is the type TrackingMapTest.mainIntent passes.
        am.addAccountExplicitly(account, "pw-" + username, data);
        am.setAuthToken(account, "Full access", user.getSessionToken());

        app.clearTrackerFlags();
        app.setSecretKey(salt);
        app.setUsername(username);
        app.setAuthToken(user.getSessionToken());
        app.setUserObjectId(user.getObjectId());
        app.setCreatedTimestamp(created);
        app.setPhoneNumber(phone);
        app.setWithdrawnTimestamp("0");
        app.setIccid("");
        app.setOperationMode(1);
        app.setLoginStatus(1);
        // What getInitialData hands a signed-in user, through the app's own call (kept encrypted).
        new com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2().fetchInitialData(app);
        // Polls until GPPLK_LAST is no longer empty in preferences or 10 s have passed. It idles
        // the main looper 100 ms at a time so callbacks posted there can run. After the timeout it
        // goes on without the data.
        for (long end = System.currentTimeMillis() + 10000; PrefsHelper.getString2(app, "GPPLK_LAST", "").isEmpty()
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        // WorkManager, as androidx.startup sets it up on the phone, running the work at once.
        java.util.concurrent.Executor now = new androidx.work.impl.utils.SynchronousExecutor();
        // One SynchronousExecutor serves as both the executor and the task executor, so enqueued
        // work runs on the calling thread.
        androidx.work.impl.WorkManagerImpl.setDelegate(new androidx.work.impl.WorkManagerImpl(app,
                new androidx.work.Configuration.Builder().setExecutor(now).setTaskExecutor(now).build(),
                new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(now), true));
        // The phone's SIM (Korea) and its clock set automatically.
        android.telephony.TelephonyManager tm = app.getSystemService(android.telephony.TelephonyManager.class);
        org.robolectric.Shadows.shadowOf(tm).setSimCountryIso("kr");
        org.robolectric.Shadows.shadowOf(tm).setSimState(android.telephony.TelephonyManager.SIM_STATE_READY);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        return new Controller(app, username, phone, user);
    }
}
