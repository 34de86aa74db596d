/*
 * Runs the new-device sign-up wizard under Robolectric against the Host's server. reachEssence
 * walks the overlay and the role and agreement page, checking each refusal message in order, to
 * the essence page. The tests then create an account and follow where the app goes: to
 * MainActivity with a stored account, or to log-in when the phone already belongs to an account.
 * The chooser shadow cancels any system account chooser the flow opens. setUp and tearDown prepare
 * the device and reset Parse as in the log-in test.
 */
package com.cyvenex.geo_quest.geofamily.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.StartTest;
import com.cyvenex.geo_quest.geofamily.SyncStateShadow;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.User;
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

/** The sign-up wizard of a new device: overlay, role and agreements, duplicate check, account creation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AccountServiceShadow.class, SyncStateShadow.class, AccountChooserShadow.class})
public class SignUpActivityTest {

    private Context context;
    private Host host;

    @Before
    public void setUp() throws Exception {
        Host.server();
        context = RuntimeEnvironment.getApplication();
        ShadowSubscriptionManager.setDefaultSubscriptionId(7);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        org.robolectric.Shadows.shadowOf(context.getPackageManager()).setAutoRevokeWhitelisted(true);
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        java.lang.reflect.Field queue = com.parse.Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        java.lang.reflect.Method destroy = com.parse.Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    private static String alert(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Launcher -> overlay -> NEXT -> role and agreements (checked on the way) -> the essence page. */
    private SignUpActivity reachEssence(int roleButton) throws Exception {
        StartTest.launch(host);
        SignUpInitialOverlayActivity overlay = host.runUntil(SignUpInitialOverlayActivity.class, 15000);
        assertNotNull("reached " + host.reached, overlay);
        overlay.findViewById(R.id.BUTTON_NEXT).performClick();
        SignUpActivity signUp = host.runUntil(SignUpActivity.class, 3000);
        assertNotNull("reached " + host.reached, signUp);

        signUp.findViewById(R.id.BUTTON_NEXT).performClick();
        assertEquals(context.getString(R.string.Please_select_the_role_of_your_deviceD), alert(signUp, R.id.TV_ALERT_MESSAGE));
        signUp.findViewById(roleButton).performClick();
        signUp.findViewById(R.id.CB_TERMS_N_CONDITIONS).performClick();
        signUp.findViewById(R.id.BUTTON_NEXT).performClick();
        assertEquals(context.getString(R.string.Please_agree_to_the_Terms_and_Conditions_and_the_Privacy_PolicyD),
                alert(signUp, R.id.TV_ALERT_MESSAGE));
        signUp.findViewById(R.id.CB_PRIVACY_POLICY).performClick();
        signUp.findViewById(R.id.BUTTON_NEXT).performClick();
        host.run(1000);
        assertNotNull(signUp.getSupportFragmentManager().findFragmentByTag(SignUpActivity.SIGNUP_ESSENCE_FMT_TAG));
        return signUp;
    }

    // Fills name, password, confirmation and phone, then presses create.
    private static void create(Activity a, String name, String password, String confirm, String phone) {
        ((EditText) a.findViewById(R.id.ET_ACCOUNT_NAME)).setText(name);
        ((EditText) a.findViewById(R.id.ET_ACCOUNT_PASSWORD)).setText(password);
        ((EditText) a.findViewById(R.id.ET_ACCOUNT_CONFIRM_PASSWORD)).setText(confirm);
        ((EditText) a.findViewById(R.id.ET_USER_TEL_NUMBER)).setText(phone);
        a.findViewById(R.id.BUTTON_CREATE).performClick();
    }

    @Test
    public void aNewControllerSignsUpAndReachesTheTrackingMap() throws Exception {
        String name = "signup-" + System.nanoTime() + "@example.com";
        // The suffix nanoTime % 9000000 is added to 1,000,000, giving a seven-digit number for
        // each run. For example, a remainder of 123 gives +15551000123.
        String phone = "+1555" + (1000000 + System.nanoTime() % 9000000);
        SignUpActivity signUp = reachEssence(R.id.RB_CONTROLLER_ROLE);

        create(signUp, name, "secret-1", "secret-2", phone);
        // The mismatch is shown at once on the sign-up page's own alert view, before any server
        // call.
        assertEquals(context.getString(R.string.Passwords_are_not_matchedD), alert(signUp, R.id.TV_SIGNUP_ALERT_MESSAGE));
        create(signUp, name, "secret-1", "secret-1", phone);

        MainActivity main = host.runUntil(MainActivity.class, 20000);
        assertNotNull("reached " + host.reached, main);
        host.run(1000);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("MPFRGNKRTTPG"));
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.cyvenex.geo_quest.geofamily");
        assertEquals(1, accounts.length);
        assertEquals(name, accounts[0].name);
        // The account lives on the server with its role and phone.
        User user = ParseDotComClient.userLogin.login(context, name, "secret-1", "Full access");
        assertEquals(1, user.getOperationModeInt());
        assertEquals(phone, user.getPhone());
    }

    @Test
    public void theDuplicateCheckSendsAPhoneOfThisRoleBackToLogIn() throws Exception {
        String name = "owner-" + System.nanoTime() + "@example.com";
        String phone = "+1555" + (1000000 + System.nanoTime() % 9000000);
        // An existing account in mode 2 already holds this phone.
        ParseDotComClient.userLogin.signUp(context, 2, name, name, "secret-1", phone, "0", "s", "7", "Full access");
        SignUpActivity signUp = reachEssence(R.id.RB_TRACKER_ROLE);

        // A different name with the same phone, under the tracker role. The duplicate check must
        // send the user to log-in, not create a second account.
        create(signUp, "other-" + name, "secret-1", "secret-1", phone);
        AccountAuthActivity auth = host.runUntil(AccountAuthActivity.class, 15000);
        assertNotNull("reached " + host.reached, auth);
        // "You already have another account": log-in opens with that account's name.
        assertEquals(name, ((EditText) auth.findViewById(R.id.ET_ACCOUNT_NAME)).getText().toString());
    }
}
