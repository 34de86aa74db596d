/*
 * Robolectric tests of where a user lands after the launcher, driven through Host, which starts
 * activities, runs the main looper and, after runSystem, services and syncs. signIn and
 * signUpElsewhere create users on the local Parse server that Host.server starts. signIn also
 * stores a device account so the launcher finds a signed-in user, while logIn walks the app's own
 * log-in screens. launch sets up WorkManager and AccountManager's main handler around starting the
 * launcher, and AccountAuthActivityTest reuses it. tearDown resets the job queue and Parse's
 * static state so the next test sets Parse up again.
 */
package com.cyvenex.geo_quest.geofamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.EditText;

import com.cyvenex.geo_quest.geofamily.account.AccountAuthActivity;
import com.cyvenex.geo_quest.geofamily.account.SignUpActivity;
import com.cyvenex.geo_quest.geofamily.account.SignUpInitialOverlayActivity;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.User;
import com.cyvenex.geo_quest.geofamily.host.AccountServiceShadow;
import com.cyvenex.geo_quest.geofamily.host.Host;
import com.cyvenex.geo_quest.geofamily.host.Launch;
import com.cyvenex.geo_quest.geofamily.trackerlist.TrackerListActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.util.concurrent.ScheduledFuture;

import app.settings.PrefsHelper;
import client.ParseDotComClient;
import crypto.CipherUtils;

/** The start of a signed-in user: launcher (TransparentActivity) -> MainActivity with the role's screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AccountServiceShadow.class, SyncStateShadow.class, Host.Jobs.class})
public class StartTest {

    /** Signs a user up on the stand-in and keeps its account as AccountAuthActivity.finishAuthentication does. */
    public static Account signIn(int operationMode) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The same default subscription id that logIn and AccountAuthActivityTest set.
        ShadowSubscriptionManager.setDefaultSubscriptionId(7);
        // nanoTime keeps user names unique across calls on the one server, which keeps its users
        // between tests.
        String name = "start" + operationMode + "-" + System.nanoTime() + "@example.com";
        String salt = "saltsaltsaltsaltsalt";
        // Only the last four digits vary; a nanoTime ending in 123456789 gives +15550006789.
        String phone = "+1555000" + (System.nanoTime() % 10000);
        // The tests below pass operationMode 1 for a controller and 2 for a tracker; the mode is
        // also kept as usrOprMd.
        User user = ParseDotComClient.userLogin.signUp(context, operationMode, name, name, "secret-1",
                phone, "0", salt, "7", "Full access");
        // The keys and values the account keeps as user data; the app reads them back, for example
        // usrPhne in aPairingRequestReachesARunningTracker.
        Bundle data = new Bundle();
        data.putString("usrObjId", user.getObjectId());
        data.putString("usrKySlt", salt);
        data.putString("usrCrtdAt", user.getTimeStampStringFromIso8601CreateAt());
        data.putString("usrPhne", phone);
        data.putString("usrWthdrnTm", "0");
        data.putString("usrIccid", "7");
        data.putString("usrOprMd", String.valueOf(operationMode));
        Account account = new Account(name, "com.cyvenex.geo_quest.geofamily");
        AccountManager am = AccountManager.get(context);
        // The account password is the PBKDF2 hash, the same value AccountAuthActivityTest expects
        // after a real log-in.
        am.addAccountExplicitly(account, CipherUtils.hashPassword(salt, "secret-1"), data);
        // The session token is stored under the same token type that signUp was given.
        am.setAuthToken(account, "Full access", user.getSessionToken());
        // Sets this app preference to true before the launcher runs.
        PrefsHelper.putBoolean(context, "SYNC_DB_RD_PNDG_FL", Boolean.TRUE);
        return account;
    }

    /** Starts the launcher activity of the manifest as the host does. */
    public static Activity launch(Host host) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // WorkManager is set up by androidx-startup's provider on a phone; Robolectric runs no provider.
        androidx.work.Configuration conf = new androidx.work.Configuration.Builder().build();
        try {
            // WorkManager.initialize throws IllegalStateException when an earlier test in this JVM
            // already initialized it.
            androidx.work.WorkManager.initialize(context, conf);
        } catch (IllegalStateException again) {
            // Clearing the old instance lets initialize run again with this test's application.
            androidx.work.impl.WorkManagerImpl.setDelegate(null);
            androidx.work.WorkManager.initialize(context, conf);
        }
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // Fails here if the manifest's launcher activity is no longer TransparentActivity.
        assertEquals(TransparentActivity.class, type);
        Activity first = host.start(type, launcher);
        // Robolectric's AccountManager leaves its own main handler unset; getAuthTokenByFeatures
        // posts its answer there when no handler is given (harness gap, reported).
        org.robolectric.util.ReflectionHelpers.setField(AccountManager.get(first), "mMainHandler",
                new android.os.Handler(android.os.Looper.getMainLooper()));
        return first;
    }

    @After
    public void tearDown() throws Exception {
        // Clears kept job work and JobIntentService's static enqueuers, then clears Parse's
        // private static queue and calls its private destroy by reflection, so the next test's
        // Parse setup starts fresh.
        Host.Jobs.reset();
        java.lang.reflect.Field queue = com.parse.Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        java.lang.reflect.Method destroy = com.parse.Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    @Test
    public void aSignedInControllerReachesTheTrackingMap() throws Exception {
        // The server must run before signIn, whose signUp calls it.
        Host.server();
        signIn(1);
        Host host = new Host();
        launch(host);
        MainActivity main = host.runUntil(MainActivity.class, 15000);
        // On failure, the message lists every activity reached, showing where the start stopped.
        assertNotNull("reached " + host.reached, main);
        // Gives the main screen two seconds to add its fragment before the lookup.
        host.run(2000);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("MPFRGNKRTTPG"));
        assertTrue(((MyApplication) main.getApplication()).isModeOne());
    }

    /** Signs a controller up on the stand-in (password secret-1) as another phone of the user did; returns it. */
    public static User signUpElsewhere(String name) throws Exception {
        Host.server();
        // Every call uses the same phone and salt, so only the name tells users apart.
        return ParseDotComClient.userLogin.signUp(RuntimeEnvironment.getApplication(), 1, name, name, "secret-1",
                "+15550005555", "0", "saltsaltsaltsaltsalt", "7", "Full access");
    }

    /** Launcher -> sign-up overlay -> "already a member" -> log-in with secret-1, as on a new phone; returns the main screen. */
    public static MainActivity logIn(Host host, String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSubscriptionManager.setDefaultSubscriptionId(7);
        // Same battery broadcast and auto-revoke exemption as AccountAuthActivityTest.setUp, made
        // before launch.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        shadowOf(context.getPackageManager()).setAutoRevokeWhitelisted(true);
        launch(host);
        // With no device account, the launcher leads to the sign-up overlay; 15 s for that start,
        // 3 s for each tap after it.
        assertNotNull("reached " + host.reached, host.runUntil(SignUpInitialOverlayActivity.class, 15000));
        host.top().findViewById(R.id.BUTTON_NEXT).performClick();
        assertNotNull("reached " + host.reached, host.runUntil(SignUpActivity.class, 3000));
        host.top().findViewById(R.id.BUTTON_INITIAL_ALREADY_MEMBER).performClick();
        AccountAuthActivity auth = host.runUntil(AccountAuthActivity.class, 3000);
        assertNotNull("reached " + host.reached, auth);
        ((EditText) auth.findViewById(R.id.ET_ACCOUNT_NAME)).setText(name);
        ((EditText) auth.findViewById(R.id.ET_ACCOUNT_PASSWORD)).setText("secret-1");
        auth.findViewById(R.id.BUTTON_LOGIN).performClick();
        MainActivity main = host.runUntil(MainActivity.class, 15000);
        assertNotNull("reached " + host.reached, main);
        host.run(2000);
        return main;
    }

    /**
     * Log-in through the app's own screens of a controller with no trackers, the sync it requests
     * run, then the drawer's Tracker List: the list with its "+" button and the pairing hint.
     */
    @Test
    public void aControllerLoggedInOpensTheTrackerListFromTheDrawer() throws Exception {
        String name = "list-" + System.nanoTime() + "@example.com";
        // The user exists on the server but has no account on this device, so the log-in goes
        // through the screens.
        signUpElsewhere(name);
        Host host = new Host();
        // Without runSystem, no sync would run and host.synced would stay empty.
        host.runSystem();
        MainActivity main = logIn(host, name);
        // Polls in 100 ms steps for up to 15 s of real time until a sync finishes.
        for (long end = System.currentTimeMillis() + 15000; host.synced.isEmpty() && System.currentTimeMillis() < end; ) host.run(100);
        // Exactly one sync is expected.
        assertEquals(1, host.synced.size());

        assertNotNull(Launch.tapDrawerItem(host, main, R.id.NAVI_TRACKER_LIST));
        TrackerListActivity list = host.runUntil(TrackerListActivity.class, 5000);
        assertNotNull("reached " + host.reached, list);
        host.run(2000);
        // The list must still be on top and not finishing two seconds after it opened.
        assertSame(list, host.top());
        assertFalse(list.isFinishing());
        assertEquals(View.VISIBLE, list.findViewById(R.id.fab).getVisibility());
        assertNotNull(list.findViewById(R.id.RECYCLER_VIEW_LIST));
        String texts = Host.texts(list);
        assertTrue(texts, texts.contains(list.getString(R.string.Please_follow_the_pairing_procedure_below_to_add_a_new_trackerD)));
        assertTrue(texts, texts.contains(list.getString(R.string.SENTENCE_pairing_procedure_description)));
    }

    /** As the start runs: a pairing request sent to a running tracker's phone shows as its notification. */
    @Test
    public void aPairingRequestReachesARunningTracker() throws Exception {
        Host.server();
        Context context = RuntimeEnvironment.getApplication();
        // A tracker account is signed in; its stored phone is the address of the push below.
        String phone = AccountManager.get(context).getUserData(signIn(2), "usrPhne");
        Host host = new Host();
        launch(host);
        assertNotNull("reached " + host.reached, host.runUntil(MainActivity.class, 15000));
        // Waits up to 15 s until the app has stored an installation object id, since
        // Host.deliverPushes hands over only the pushes kept for this installation.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                && PrefsHelper.getString2(context, "PRS_INSTL_OBJ_ID", "").isEmpty(); ) {
            host.run(100);
        }
        // Delivers pushes every 500 ms off the main thread until the cancel below.
        ScheduledFuture<?> pushes = host.deliverPushes(500);

        SignedIn controller = SignedIn.signUp("C");
        JSONObject itemData = new JSONObject().put("ctrlUsername", controller.username)
                .put("ctrlTelNumber", controller.phone).put("trackerName", "Kid").put("trackerItemObjectId", "trk1")
                .put("trackerPhotoFile", "");
        JSONObject data = new JSONObject().put("title", "Pairing Request").put("alert", "Accept")
                .put("summary", controller.username).put("item_id", 1).put("item_data", itemData);
        // Matches the tracker signed in above by its phone and operation mode "T".
        JSONObject where = new JSONObject().put("user",
                new JSONObject().put("phone", phone).put("operationMode", "T"));
        JSONObject sent = controller.call("POST", "/functions/sendPushToPeer",
                new JSONObject().put("where", where).put("expiration_interval", 604800).put("data", data));
        // The server's answer must report the push kept for one recipient.
        assertTrue(sent.toString(), sent.getJSONObject("result").getString("message").startsWith("Push kept for 1 "));

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        Notification shown = null;
        // Polls the posted notifications for up to 15 s for one titled with the pairing-request
        // string.
        for (long end = System.currentTimeMillis() + 15000; shown == null && System.currentTimeMillis() < end; ) {
            host.run(100);
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (context.getString(R.string.Pairing_RequestBB).equals(shadowOf(n).getContentTitle())) shown = n;
            }
        }
        // cancel(false) lets a delivery already running finish.
        pushes.cancel(false);
        assertNotNull(shown);
        // The big text must show the phone that item_data carried as ctrlTelNumber.
        assertTrue(shadowOf(shown).getBigText().toString().contains(controller.phone));
    }

    @Test
    public void aSignedInTrackerReachesItsHomeTiles() throws Exception {
        Host.server();
        signIn(2);
        Host host = new Host();
        launch(host);
        MainActivity main = host.runUntil(MainActivity.class, 15000);
        assertNotNull("reached " + host.reached, main);
        host.run(2000);
        // A tracker's main screen holds the fragment with this tag, where a controller's holds
        // MPFRGNKRTTPG.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("FRFLSTRKCRTGA"));
    }
}
