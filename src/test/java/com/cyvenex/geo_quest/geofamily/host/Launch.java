/*
 * Runs the app from its manifest launcher activity under Robolectric for a set number of seconds,
 * stepping Host in 100 ms slices while it feeds GPS fixes, prints new sync results and
 * notifications, and captures each newly topmost activity once. Optional sign-in happens before
 * Host is built, providers are enabled and WorkManager initialised before the first activity
 * starts, and AccountManager's handler is patched right after. Each new screen gets 500 ms more to
 * settle before its texts and PNG are taken, and the drawer tap is tried at most once, on the
 * first MainActivity. At the end push delivery stops and the reached activities and outside
 * intents are listed.
 */
package com.cyvenex.geo_quest.geofamily.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

/**
 * The start command's launcher (README): starts the launcher activity of the manifest as the
 * host would, follows the activities the app starts, and prints the visible texts of each screen
 * it reaches and saves a PNG of it under target/screens. Run the Parse stand-in first.
 * -Dlaunch.seconds=N sets how long the app runs (default 20); -Dlaunch.as=1 (controller) or 2
 * (tracker) starts with an account made through the app's sign-up call and signed in, as
 * AccountAuthActivity stores it (StartTest.signIn); without it the app starts as for a new user.
 * -Dlaunch.open=ID (an item of the main screen's drawer, e.g. NAVI_TRACKER_LIST) opens the drawer
 * once the main screen shows and taps that item. Meanwhile it picks up the pushes the stand-in
 * keeps for this phone every 3 seconds (Host.deliverPushes), runs the jobs, services, syncs and
 * alarms of the app (Host.runSystem), and prints the account it signed in (username, phone, user object id), each
 * notification the app posts and each sync's result. -Dlaunch.location=LAT,LNG gives the phone
 * that position: a fresh GPS fix every 3 seconds of the app's clock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AccountServiceShadow.class, com.cyvenex.geo_quest.geofamily.SyncStateShadow.class, Host.Jobs.class}, qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        // The default 0 skips sign-in, and any other value goes to StartTest.signIn as given.
        int as = Integer.getInteger("launch.as", 0);
        if (as != 0) {
            Account account = com.cyvenex.geo_quest.geofamily.StartTest.signIn(as);
            AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
            // The phone and user object id are read back from the account's user data under the
            // keys the sign-in stored them with.
            System.out.println("=== account: " + account.name + " phone " + am.getUserData(account, "usrPhne")
                    + " user " + am.getUserData(account, "usrObjId"));
        }
        Host host = new Host();
        host.runSystem();
        // With no property the empty default splits to one element, so only a value with exactly
        // one comma turns fixes on: "37.5,126.9" gives two parts, while "37.5,126.9,3" gives three
        // and is ignored.
        String[] at = System.getProperty("launch.location", "").split(",");
        if (at.length == 2) {
            LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
            // The providers are enabled only once, here, and the fixes themselves come from the
            // loop below.
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        }
        // WorkManager is set up by androidx-startup's provider on a phone; Robolectric runs no provider.
        androidx.work.WorkManager.initialize(RuntimeEnvironment.getApplication(),
                new androidx.work.Configuration.Builder().build());
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The launcher intent's component class is loaded by name so Host.start can build that
        // exact activity type.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity first = host.start(type, launcher);
        // Robolectric's AccountManager leaves its main handler unset; the system's answers come there.
        org.robolectric.util.ReflectionHelpers.setField(android.accounts.AccountManager.get(first), "mMainHandler",
                new android.os.Handler(android.os.Looper.getMainLooper()));
        // Pushes are pulled every 3000 ms in the background, and the handle is kept so the
        // delivery can be stopped after the loop.
        ScheduledFuture<?> pushes = host.deliverPushes(3000);
        // getAllNotifications returns every notification still posted on each step, so this set
        // keeps one that was already printed from being printed again.
        Set<Notification> posted = new HashSet<>();
        String open = System.getProperty("launch.open");
        // The loop runs seconds × 10 steps of 100 ms each, so the default 20 gives 200 steps.
        long seconds = Long.getLong("launch.seconds", 20);
        int shown = 0;
        int synced = 0;
        Activity last = null;
        for (long t = 0; t < seconds * 10; t++) {
            // Every 30th step (3 s of the app's clock) a fresh fix is given, starting with step 0
            // so the position is there at once.
            if (at.length == 2 && t % 30 == 0) {
                Host.fix(Double.parseDouble(at[0]), Double.parseDouble(at[1]), 0L);
            }
            host.run(100);
            // synced is an index into host.synced, so each sync result is printed once and in
            // order, however many arrive in one step.
            while (synced < host.synced.size()) {
                System.out.println("=== sync: " + host.synced.get(synced++));
            }
            for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (posted.add(n)) {
                    System.out.println("=== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE, "") + "\n"
                            + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT, n.extras.getCharSequence(Notification.EXTRA_TEXT)));
                }
            }
            Activity top = host.top();
            // Work is done only when the top activity changes, so a screen that stays on top is
            // captured once.
            if (top != null && top != last) {
                // The new screen gets 500 ms more to lay out and load, then top is read again; if
                // nothing is on top by then the step is skipped without updating last, and a later
                // step tries again.
                host.run(500);
                top = host.top();
                if (top == null) {
                    continue;
                }
                last = top;
                shown++;
                // The counter makes names sort in the order the screens were reached: the third
                // screen, a MainActivity, becomes "03-MainActivity", used for both the header and
                // the PNG file.
                String name = String.format("%02d-%s", shown, top.getClass().getSimpleName());
                System.out.println("=== screen " + name);
                System.out.print(Host.texts(top));
                Host.shot(top, new File("target/screens/" + name + ".png"));
                if (open != null && top instanceof MainActivity) {
                    // getIdentifier returns 0 for a name that has no id resource.
                    System.out.println("=== drawer: " + tapDrawerItem(host, top, top.getResources().getIdentifier(open, "id", pkg)));
                    // open is cleared after the first try, so the drawer is tapped only once even
                    // when no item matched.
                    open = null;
                }
            }
        }
        // cancel(false) lets a delivery already running finish but starts no more.
        pushes.cancel(false);
        Host.Jobs.reset();
        StringBuilder all = new StringBuilder("=== activities reached:");
        for (Activity a : host.reached) {
            all.append(' ').append(a.getClass().getSimpleName());
        }
        System.out.println(all);
        for (Intent i : host.outside) {
            System.out.println("=== started outside the app: " + i);
        }
    }

    /**
     * Opens the drawer of the main screen and taps the menu item of that id, as a user does;
     * returns the item's title, or null when the drawer shows no such item.
     */
    public static CharSequence tapDrawerItem(Host host, Activity main, int item) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // The drawer is given 1000 ms to open and lay out its menu rows before they are searched.
        host.run(1000);
        View row = itemView(main.findViewById(R.id.nav_view), item);
        if (row == null) {
            return null;
        }
        row.performClick();
        // The cast holds because itemView returns only views that are MenuView.ItemView.
        return ((MenuView.ItemView) row).getItemData().getTitle();
    }

    // Depth-first search of the view tree in child order, returning the first menu row whose item
    // id matches, or null when none does.
    private static View itemView(View v, int item) {
        if (v instanceof MenuView.ItemView && ((MenuView.ItemView) v).getItemData().getItemId() == item) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = itemView(((ViewGroup) v).getChildAt(i), item);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
