/*
 * Robolectric tests of the log-in screen that a device with no account reaches from the launcher,
 * driven by Host and StartTest.launch against the local Parse server. setUp starts the server and
 * sets the subscription id, battery state and auto-revoke exemption that StartTest.logIn also
 * sets, and makes a Host, whose constructor grants the manifest's permissions. reachLogIn walks
 * the overlay, then sign-up, to log-in. One test checks a failed, then a successful log-in and
 * what AccountManager keeps. The other checks the password-reset dialogs, read through dialog,
 * dialogTexts and collect.
 */
package com.cyvenex.geo_quest.geofamily.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.StartTest;
import com.cyvenex.geo_quest.geofamily.SyncStateShadow;
import com.cyvenex.geo_quest.geofamily.host.AccountServiceShadow;
import com.cyvenex.geo_quest.geofamily.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager;

import client.ParseDotComClient;
import crypto.CipherUtils;

/** Sign-in of a user not signed in on this device: launcher -> sign-up overlay -> "already a member" -> log in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AccountServiceShadow.class, SyncStateShadow.class})
public class AccountAuthActivityTest {

    private Context context;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The server must be up before the tests' signUp calls and the app's start.
        Host.server();
        context = RuntimeEnvironment.getApplication();
        ShadowSubscriptionManager.setDefaultSubscriptionId(7);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The user has already exempted the app from "remove permissions if unused".
        org.robolectric.Shadows.shadowOf(context.getPackageManager()).setAutoRevokeWhitelisted(true);
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        // Only Parse's static state is cleared; this class's config installs no Jobs shadow.
        java.lang.reflect.Field queue = com.parse.Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        java.lang.reflect.Method destroy = com.parse.Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    /** Launcher -> ... -> the log-in screen, through the sign-up overlay a new device shows first. */
    private AccountAuthActivity reachLogIn() throws Exception {
        // 15 s for the launcher to reach the overlay, then 3 s for each button step.
        StartTest.launch(host);
        SignUpInitialOverlayActivity overlay = host.runUntil(SignUpInitialOverlayActivity.class, 15000);
        assertNotNull("reached " + host.reached, overlay);
        overlay.findViewById(R.id.BUTTON_NEXT).performClick();
        SignUpActivity signUp = host.runUntil(SignUpActivity.class, 3000);
        assertNotNull("reached " + host.reached, signUp);
        signUp.findViewById(R.id.BUTTON_INITIAL_ALREADY_MEMBER).performClick();
        AccountAuthActivity auth = host.runUntil(AccountAuthActivity.class, 3000);
        assertNotNull("reached " + host.reached, auth);
        return auth;
    }

    // Only types and taps; the caller must run the host for the answer to arrive.
    private static void logIn(AccountAuthActivity auth, String name, String password) {
        ((EditText) auth.findViewById(R.id.ET_ACCOUNT_NAME)).setText(name);
        ((EditText) auth.findViewById(R.id.ET_ACCOUNT_PASSWORD)).setText(password);
        auth.findViewById(R.id.BUTTON_LOGIN).performClick();
    }

    @Test
    public void aMemberLogsInAndReachesMainActivityAfterAWrongPassword() throws Exception {
        String name = "login-" + System.nanoTime() + "@example.com";
        // Creates the user on the server only; the device has no account for it yet.
        ParseDotComClient.userLogin.signUp(context, 1, name, name, "secret-1", "+15550003333", "0",
                "saltsaltsaltsaltsalt", "7", "Full access");

        AccountAuthActivity auth = reachLogIn();
        logIn(auth, name, "wrong-pass");
        // Three seconds for the server's refusal to show as the alert text.
        host.run(3000);
        assertEquals(context.getString(R.string.Invalid_email_address_or_passwordD),
                ((TextView) auth.findViewById(R.id.TV_ALERT_MESSAGE)).getText().toString());

        // The same screen is used again after the failed try.
        logIn(auth, name, "secret-1");
        MainActivity main = host.runUntil(MainActivity.class, 15000);
        assertNotNull("reached " + host.reached, main);
        host.run(1000);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("MPFRGNKRTTPG"));
        // Exactly one account, under the signed-up name, with mode "1" as it was signed up.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.cyvenex.geo_quest.geofamily");
        assertEquals(1, accounts.length);
        assertEquals(name, accounts[0].name);
        assertEquals("1", AccountManager.get(context).getUserData(accounts[0], "usrOprMd"));
        // only a one-way hash of the password is kept beside its salt
        assertEquals(CipherUtils.hashPassword("saltsaltsaltsaltsalt", "secret-1"), AccountManager.get(context).getPassword(accounts[0]));
    }

    /** The dialog the screen shows (AlertDialogFragment's tag). */
    private android.app.Dialog dialog(AccountAuthActivity auth) {
        androidx.fragment.app.DialogFragment f = (androidx.fragment.app.DialogFragment)
                auth.getSupportFragmentManager().findFragmentByTag("frldgldtrlagat");
        // Null when no dialog is up, so dialogTexts must be called only after one shows.
        return f == null ? null : f.getDialog();
    }

    /** The texts of the dialog, one a line. */
    private String dialogTexts(AccountAuthActivity auth) {
        StringBuilder out = new StringBuilder();
        collect(dialog(auth).getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(android.view.View v, StringBuilder out) {
        // Visibility is checked only on text views themselves, and empty texts still add an empty
        // line.
        if (v instanceof TextView && v.getVisibility() == android.view.View.VISIBLE) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Confirms the dialog and runs until the server's answer shows as the next dialog. */
    private void confirmAndWait(AccountAuthActivity auth) {
        // The asked dialog is kept to tell it apart from the answer's dialog.
        android.app.Dialog asked = dialog(auth);
        ((androidx.appcompat.app.AlertDialog) asked).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Up to 150 steps of 100 ms, 15 s, until a different dialog replaces it; then 200 ms more
        // so the new one is filled in.
        for (int i = 0; i < 150 && (dialog(auth) == null || dialog(auth) == asked); i++) {
            host.run(100);
        }
        host.run(200);
    }

    @Test
    public void resetPasswordAsksTheServerForTheStoredAccountName() throws Exception {
        String name = "reset-" + System.nanoTime() + "@example.com";
        // Mode 2 this time; the reset goes only by the stored name.
        ParseDotComClient.userLogin.signUp(context, 2, name, name, "secret-1", "+15550004444", "0",
                "saltsaltsaltsaltsalt", "7", "Full access");
        com.cyvenex.geo_quest.geofamily.MyApplication app = (com.cyvenex.geo_quest.geofamily.MyApplication) context;
        // The name an earlier session on this device left.
        app.setUsername("nobody-" + name);
        AccountAuthActivity auth = reachLogIn();

        auth.findViewById(R.id.BUTTON_FORGOT_PASSWORD_Q).performClick();
        host.run(500);
        assertTrue(dialogTexts(auth), dialogTexts(auth).contains(context.getString(R.string.Are_you_sure_you_want_to_reset_your_passwordQ)));
        confirmAndWait(auth);
        // The server knows no user of that email.
        assertTrue(dialogTexts(auth), dialogTexts(auth).contains(context.getString(R.string.Invalid_email_addressD)));
        ((androidx.appcompat.app.AlertDialog) dialog(auth)).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(500);

        // The signed-up name; the server now sends mail, and the dialog shows the name.
        app.setUsername(name);
        auth.findViewById(R.id.BUTTON_FORGOT_PASSWORD_Q).performClick();
        host.run(500);
        confirmAndWait(auth);
        assertTrue(dialogTexts(auth), dialogTexts(auth).contains(context.getString(R.string.Email_Sent)));
        assertTrue(dialogTexts(auth), dialogTexts(auth).contains(name));
    }
}
