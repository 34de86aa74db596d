/*
 * Signs in account 1 through StartTest, launches to MainActivity, and opens the password change
 * screen from the drawer. Against the Host's server, it checks that a wrong current password and a
 * mismatched confirmation are refused with messages. It checks that a valid change finishes the
 * screen. The server is then asked directly to accept the new password and refuse the old one.
 * tearDown resets Parse's statics.
 */
package com.cyvenex.geo_quest.geofamily.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.StartTest;
import com.cyvenex.geo_quest.geofamily.SyncStateShadow;
import com.cyvenex.geo_quest.geofamily.host.AccountServiceShadow;
import com.cyvenex.geo_quest.geofamily.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import api.ParseApiException;
import client.ParseDotComClient;

/** Account settings: a signed-in user changes the password from the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AccountServiceShadow.class, SyncStateShadow.class})
public class AccountChangeActivityTest {

    @After
    public void tearDown() throws Exception {
        java.lang.reflect.Field queue = com.parse.Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        java.lang.reflect.Method destroy = com.parse.Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    // Fills the three password fields and presses change. Whether the screen answers at once or
    // later depends on the check, so callers run the host where a server answer is needed.
    private static void change(AccountChangeActivity a, String current, String next, String confirm) {
        ((EditText) a.findViewById(R.id.ET_ACCOUNT_CURRENT_PASSWORD)).setText(current);
        ((EditText) a.findViewById(R.id.ET_ACCOUNT_NEW_PASSWORD)).setText(next);
        ((EditText) a.findViewById(R.id.ET_ACCOUNT_CONFIRM_PASSWORD)).setText(confirm);
        a.findViewById(R.id.BUTTON_CHANGE).performClick();
    }

    @Test
    public void aChangedPasswordIsTheOneTheServerTakes() throws Exception {
        Host.server();
        Context context = RuntimeEnvironment.getApplication();
        Account account = StartTest.signIn(1);
        Host host = new Host();
        StartTest.launch(host);
        MainActivity main = host.runUntil(MainActivity.class, 15000);
        assertNotNull("reached " + host.reached, main);
        host.run(1000);

        main.onNavigationItemSelected(new RoboMenuItem(R.id.NAVI_CHANGE_PASSWORD));
        AccountChangeActivity change = host.runUntil(AccountChangeActivity.class, 3000);
        assertNotNull("reached " + host.reached, change);
        change.findViewById(R.id.BUTTON_PASSWORD_CHANGE).performClick();
        ((EditText) change.findViewById(R.id.ET_USER_TEL_NUMBER)).setText("+15550001234");

        // Both messages are read with no host run in between, so they are set during the click
        // itself.
        change(change, "not-the-password", "secret-9", "secret-9");
        assertEquals(context.getString(R.string.Invalid_current_passwordD),
                ((TextView) change.findViewById(R.id.TV_ALERT_MESSAGE)).getText().toString());
        change(change, "secret-1", "secret-9", "secret-8");
        assertEquals(context.getString(R.string.Passwords_are_not_matchedD),
                ((TextView) change.findViewById(R.id.TV_ALERT_MESSAGE)).getText().toString());

        change(change, "secret-1", "secret-9", "secret-9");
        // Runs in 100 ms steps, up to 100 steps (10,000 ms), until the screen is finishing after
        // the server has taken the change.
        for (int i = 0; i < 100 && !change.isFinishing(); i++) {
            host.run(100);
        }
        // If the screen did not finish, the failure shows the alert text it was left with.
        assertTrue(((TextView) change.findViewById(R.id.TV_ALERT_MESSAGE)).getText().toString(), change.isFinishing());
        assertNotNull(ParseDotComClient.userLogin.login(context, account.name, "secret-9", "Full access").getSessionToken());
        try {
            // Only ParseApiException is caught. The AssertionError from fail is an Error and not
            // an Exception, so it still ends the test.
            ParseDotComClient.userLogin.login(context, account.name, "secret-1", "Full access");
            fail("the old password still works");
        } catch (ParseApiException expected) {
        }
    }
}
