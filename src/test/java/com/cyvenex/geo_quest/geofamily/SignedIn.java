/*
 * Helpers shared by the background-job tests. signUp creates a user over REST on the server from
 * Host.server(), restoreInto writes that user's name, key, role, objectId and session into
 * MyApplication, and call sends JSON requests for what another phone of the user would do. endRun
 * and afterOthers reset, by reflection, Parse's static state and WorkManager's delegate between
 * tests, and startWorkManager installs a WorkManager that runs its work on a chosen executor.
 * Tests call afterOthers before the class and endRun after each test.
 */
package com.cyvenex.geo_quest.geofamily;

import com.cyvenex.geo_quest.geofamily.host.Host;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Test set-up for the background jobs: an account made on the Parse stand-in (as the sign-up
 * does) and restored into MyApplication as a signed-in start finds it; plain REST calls to the
 * stand-in for what the other phone of a pair does.
 */
public final class SignedIn {
    public final String username;
    public final String phone;
    public final String objectId;
    public final String token;

    private SignedIn(String username, String phone, String objectId, String token) {
        this.username = username;
        this.phone = phone;
        this.objectId = objectId;
        this.token = token;
    }

    /**
     * Parse keeps its set-up in static fields, which outlive the test's application; the next
     * test's MyApplication.onCreate initialises it again, so it is undone after each test.
     */
    public static void endRun() throws Exception {
        // The WorkManager delegate is cleared first, so a later startWorkManager or initialize can
        // install a new one.
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        try {
            invoke(com.parse.Parse.class, "destroy", null);
        } catch (java.lang.reflect.InvocationTargetException stoppedEarly) {
            // its command cache was never started here; the plug-ins are reset below
        }
        // ParseCorePlugins is reset on its singleton instance and ParsePlugins through a static
        // reset; both classes are looked up by name and their methods called reflectively.
        Class<?> core = Class.forName("com.parse.ParseCorePlugins");
        invoke(core, "reset", invoke(core, "getInstance", null));
        invoke(Class.forName("com.parse.ParsePlugins"), "reset", null);
    }

    /**
     * For a test class that may follow one which left Parse set up (its application is made
     * before the test's own set-up runs): undoes that set-up, when there is one.
     */
    public static void afterOthers() throws Exception {
        java.lang.reflect.Method initialized = com.parse.Parse.class.getDeclaredMethod("isInitialized");
        initialized.setAccessible(true);
        // endRun runs only when Parse reports itself initialised.
        if ((Boolean) initialized.invoke(null)) endRun();
    }

    /**
     * Calls a declared no-argument method by name after making it accessible; on is null for
     * static methods, and an exception thrown by the target arrives wrapped in
     * InvocationTargetException.
     */
    private static Object invoke(Class<?> type, String name, Object on) throws Exception {
        java.lang.reflect.Method m = type.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(on);
    }

    /**
     * WorkManager for the run (its start-up provider does not run here): the app's default
     * configuration, with the work run at once on the calling thread (or by the given executor)
     * and an in-memory queue.
     */
    public static void startWorkManager(android.content.Context app) {
        startWorkManager(app, new androidx.work.impl.utils.SynchronousExecutor());
    }

    public static void startWorkManager(android.content.Context app, java.util.concurrent.Executor executor) {
        // The same executor serves as both executor and task executor, so with SynchronousExecutor
        // each piece of work runs on the calling thread.
        androidx.work.Configuration config = new androidx.work.Configuration.Builder()
                .setExecutor(executor).setTaskExecutor(executor).build();
        // The final true selects WorkManagerImpl's in-memory database, so queued work does not
        // outlive the run.
        androidx.work.impl.WorkManagerImpl.setDelegate(new androidx.work.impl.WorkManagerImpl(app, config,
                new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(executor), true));
    }

    /** Signs up a user of the role ("C" controller, "T" tracker) on the stand-in. */
    public static SignedIn signUp(String role) throws Exception {
        // System.nanoTime keeps each name unique, so repeated sign-ups in one run do not collide
        // on the server.
        String name = "u" + role + System.nanoTime();
        // The number is +8210 followed by 20000000 plus nanoTime modulo 10000000; for a
        // non-negative nanoTime this is eight digits from 20000000 to 29999999, e.g. 123456789
        // gives +821023456789.
        String phone = "+8210" + (20000000L + System.nanoTime() % 10000000L);
        JSONObject body = new JSONObject().put("username", name).put("password", "pw123456")
                .put("email", name + "@example.com").put("phone", phone).put("operationMode", role);
        // Posted without a session; the objectId and sessionToken of the reply become this user's
        // identity and token.
        JSONObject r = call("POST", "/users", null, body);
        return new SignedIn(name, phone, r.getString("objectId"), r.getString("sessionToken"));
    }

    /** What a log-in leaves in the app: account, role, keys and session. */
    public void restoreInto(MyApplication app, int mode) {
        // The secret key is built from the username alone, so it is the same for every restore of
        // this user.
        app.setSecretKey("key-" + username);
        app.setUsername(username);
        app.setOperationMode(mode);
        app.setUserObjectId(objectId);
        app.setAuthToken(token);
        app.setPhoneNumber(phone);
        app.setLoginStatus(1);
    }

    /** An installation of another phone of this user (its push pick-up uses the objectId). */
    public String addInstallation() throws Exception {
        // installationId includes nanoTime, so every call creates a new installation, and the user
        // field is a Parse Pointer to this user's _User object; the request is sent with the
        // user's own session.
        JSONObject body = new JSONObject().put("installationId", "inst-" + System.nanoTime())
                .put("deviceType", "android")
                .put("user", new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", objectId));
        return call("POST", "/installations", token, body).getString("objectId");
    }

    public JSONObject call(String method, String path, JSONObject body) throws Exception {
        return call(method, path, token, body);
    }

    public static JSONObject call(String method, String path, String session, JSONObject body) throws Exception {
        // Every call builds its URL from Host.server() and sends the application id header; the
        // session header is added only when a token is given.
        HttpURLConnection c = (HttpURLConnection) new URL(Host.server() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "test");
        if (session != null) c.setRequestProperty("X-Parse-Session-Token", session);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // For status 400 or above the error stream is read instead, and its text goes into an
        // AssertionError, so a failing test shows the server's reply.
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        String text = out.toString(StandardCharsets.UTF_8);
        if (code >= 400) throw new AssertionError(method + " " + path + " -> " + code + " " + text);
        // A successful reply must parse as a JSON object, or JSONObject throws.
        return new JSONObject(text);
    }
}
