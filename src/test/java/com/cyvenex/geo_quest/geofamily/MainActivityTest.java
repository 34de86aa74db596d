/*
 * Takes a signed-up user from the launcher to MainActivity, then selects drawer items by passing
 * RoboMenuItems to onNavigationItemSelected. Help and FAQ must each open
 * DescriptionListBaseActivity with the matching title and fragment, and a confirmed logout must
 * remove the account and end MainActivity. signedIn has to run first in each test: it creates the
 * account through StartTest.signIn, launches, steps the Host until MainActivity appears and keeps
 * that Host in a field the test goes on stepping. tearDown clears Parse's static state by
 * reflection, so the next test's application can initialise it again.
 */
package com.cyvenex.geo_quest.geofamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

import com.cyvenex.geo_quest.geofamily.description.DescriptionListBaseActivity;
import com.cyvenex.geo_quest.geofamily.host.AccountServiceShadow;
import com.cyvenex.geo_quest.geofamily.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** The drawer of a signed-in user: help, FAQ and logout. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AccountServiceShadow.class, SyncStateShadow.class})
public class MainActivityTest {

    private Host host;

    private MainActivity signedIn(int operationMode) throws Exception {
        Host.server();
        StartTest.signIn(operationMode);
        host = new Host();
        StartTest.launch(host);
        // Steps the host for up to 15000 ms; if MainActivity never appears, the message shows the
        // screen that was reached.
        MainActivity main = host.runUntil(MainActivity.class, 15000);
        assertNotNull("reached " + host.reached, main);
        // One more second of steps lets work posted during MainActivity's start run before any
        // drawer item is selected.
        host.run(1000);
        return main;
    }

    @After
    public void tearDown() throws Exception {
        // The eventuallyQueue field is set to null before destroy is invoked; both are reached by
        // reflection and made accessible first.
        java.lang.reflect.Field queue = com.parse.Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        java.lang.reflect.Method destroy = com.parse.Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    @Test
    public void helpAndFaqOpenTheirLists() throws Exception {
        MainActivity main = signedIn(1);
        Context context = RuntimeEnvironment.getApplication();

        main.onNavigationItemSelected(new RoboMenuItem(R.id.NAVI_HELP));
        DescriptionListBaseActivity help = host.runUntil(DescriptionListBaseActivity.class, 3000);
        assertNotNull("reached " + host.reached, help);
        assertEquals(context.getString(R.string.Help), help.getTitle().toString());
        assertNotNull(help.helpFragment);
        help.finish();
        // Finishing help must bring back the very same MainActivity instance, not a newly created
        // one.
        assertTrue(host.runUntil(MainActivity.class, 2000) == main);

        main.onNavigationItemSelected(new RoboMenuItem(R.id.NAVI_FAQ));
        DescriptionListBaseActivity faq = host.runUntil(DescriptionListBaseActivity.class, 3000);
        assertNotNull("reached " + host.reached, faq);
        assertEquals(context.getString(R.string.FAQ), faq.getTitle().toString());
        assertNotNull(faq.faqFragment);
        // Half a second of steps lets the FAQ list fill before its adapter is counted; more than
        // 10 entries shows the FAQ content was loaded.
        host.run(500);
        androidx.recyclerview.widget.RecyclerView list = faq.findViewById(R.id.RECYCLER_VIEW_LIST);
        assertTrue(list.getAdapter().getItemCount() > 10);
    }

    @Test
    public void logoutRemovesTheAccountAndEndsTheSession() throws Exception {
        MainActivity main = signedIn(1);
        Context context = RuntimeEnvironment.getApplication();

        main.onNavigationItemSelected(new RoboMenuItem(R.id.NAVI_LOGOUT));
        host.run(500);
        // The confirmation dialog is found by its fragment tag, and clicking its positive button
        // is what carries out the logout.
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("frldgldtrlagat");
        ((androidx.appcompat.app.AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three seconds of steps let the logout finish before its effects are checked: no account
        // of the app's type is left, login status is 2, and MainActivity is finishing or already
        // destroyed.
        host.run(3000);

        assertEquals(0, AccountManager.get(context).getAccountsByType("com.cyvenex.geo_quest.geofamily").length);
        assertEquals(2, ((MyApplication) context).getLoginStatus());
        assertTrue(main.isFinishing() || main.isDestroyed());
    }
}
