/*
 * Drives TrackerListActivity as a user would, through Host, to check the trial rule, purchases and
 * extensions through BillingClient.StandIn, and editing and deleting. The static helpers are
 * shared with TrackerFormTest and TrackingMapTest. addTracker opens the list only when nothing is
 * on top, row reads a tracker from the content provider by name, dialog finds a fragment by tag,
 * and runUntil advances the app until a condition holds. Each test signs in its own controller
 * with a distinct username, and tearDown resets billing and Parse.
 */
package com.cyvenex.geo_quest.geofamily.trackerlist;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.host.AccountServiceShadow;
import com.cyvenex.geo_quest.geofamily.host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import crypto.CipherUtils;

/** Controller: the tracker list (add with the trial rule, edit, delete, extend) and buying a period. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountServiceShadow.class)
public class TrackerListTest {

    @After
    public void tearDown() throws Exception {
        BillingClient.StandIn.reset();
        Controller.resetParse();
    }

    /** The intent MainActivity.openTrackerList starts the list with. */
    static Intent listIntent() {
        Bundle b = new Bundle();
        b.putBoolean("LNCHDBYLGNIGON", false);
        b.putBoolean("SNCFNSHDON", true);
        return new Intent().putExtra("BDKYTRCKRLSTREK", b);
    }

    /** Opens the list, taps "+", fills name and phone and taps PAIRING REQUEST. */
    public static Activity addTracker(Host host, String name, String phone) {
        // The list is started only when no activity is on top, so a second addTracker in the same
        // test reuses the open list instead of starting another.
        if (host.top() == null) {
            host.start(TrackerListActivity.class, listIntent());
            host.run(3000);
        }
        Activity a = host.top();
        a.findViewById(R.id.fab).performClick();
        host.run(1500);
        ((EditText) a.findViewById(R.id.ET_TRACKER_NAME_VALUE)).setText(name);
        ((EditText) a.findViewById(R.id.ET_TRACKER_TEL_NUMBER_VALUE)).setText(phone);
        a.findViewById(R.id.BUTTON_PAIRING_REQUEST).performClick();
        host.run(4000);
        // Waits until either the row exists or the purchase dialog is up. A tracker without a
        // trial asks for payment first and writes no row until it is bought, so callers check
        // which of the two they got.
        runUntil(host, () -> row(a, name) != null || dialog(a, "PRCHSPRDTDLGTGSE") != null);
        return a;
    }

    /** The first row of the list as drawn now. */
    public static View firstItem(RecyclerView list) {
        // Forces a measure and layout pass at 1080x1920, so the children reflect the adapter's
        // current data before the first one is taken.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }

    public static JSONObject row(Activity a, String name) {
        // Selects by the name column; if two trackers share a name, only the first row returned is
        // read.
        try (Cursor c = a.getContentResolver().query(TrackerContentUri.contentUri, null, "name=?", new String[]{name}, null)) {
            // null means no row of that name, which the tests use to check that a tracker was not
            // created or was deleted.
            if (!c.moveToFirst()) return null;
            JSONObject o = new JSONObject();
            // Every column is copied with getString, so numeric columns come back as text;
            // bill_status, for example, is compared with "0".
            for (int i = 0; i < c.getColumnCount(); i++) o.put(c.getColumnName(i), c.getString(i));
            return o;
        } catch (Exception e) {
            // Checked exceptions are wrapped so row can be called inside the BooleanSupplier
            // lambdas passed to runUntil.
            throw new RuntimeException(e);
        }
    }

    public static DialogFragment dialog(Activity a, String tag) {
        // Returns null when no fragment has that tag, which addTracker and runUntil conditions
        // rely on.
        return (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The text of the latest toast (CustomToast shows its own view). */
    public static String toast() {
        // Reads TV_TOAST_TEXT inside the toast's own view; with no toast shown, getLatestToast is
        // null and this throws.
        android.widget.TextView t = ShadowToast.getLatestToast().getView().findViewById(R.id.TV_TOAST_TEXT);
        return t.getText().toString();
    }

    /** Chooses the period in the purchase dialog and taps OK. */
    static void buy(Host host, Activity a, int period) {
        // period is the view id of a radio button such as R.id.RB_1_MONTH_PRODUCT; TV_RIGHT_SOFT
        // is the OK button.
        Dialog d = dialog(a, "PRCHSPRDTDLGTGSE").getDialog();
        d.findViewById(period).performClick();
        d.findViewById(R.id.TV_RIGHT_SOFT).performClick();
        host.run(4000);
    }

    /** Runs the app until done holds, or 30 s have passed. */
    static void runUntil(Host host, java.util.function.BooleanSupplier done) {
        // The 30 s limit is wall-clock time while each step runs the app for 100 ms. A condition
        // that never holds returns after about 30 s without failing, and the caller's asserts
        // decide the result.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) host.run(100);
    }

    /** The row's service period end, kept encrypted with the controller's name. */
    static long expiry(Controller c, Activity a, String name) throws Exception {
        // The decrypted text is parsed as epoch milliseconds; if no row has that name, row returns
        // null and this throws.
        return Long.parseLong(CipherUtils.decrypt(c.username, row(a, name).getString("bill_exp_time")));
    }

    /** The first tracker within 14 days of sign-up gets the rest of the trial and a pairing request. */
    @Test
    public void firstTrackerKeepsTrialAndIsAskedToPair() throws Exception {
        Host host = new Host();
        // Signed up 3 days ago, so 11 of the 14 trial days remain.
        long age = TimeUnit.DAYS.toMillis(3);
        Controller c = Controller.signIn("tb_list_add", "+821011110001", age);
        // The tracker user gets the same phone number that is typed into the form below, and the
        // pairing push is then looked for on this user's installation.
        String trackerInstallation = Controller.trackerPhone(c.app, "tb_list_add_t", "+821022220001");

        Activity a = addTracker(host, "Mina", "+821022220001");

        JSONObject row = row(a, "Mina");
        // Host.texts(a) is the failure message, showing the screen's texts if no row was written.
        assertNotNull(Host.texts(a), row);
        assertEquals("0", row.getString("bill_status"));
        long expiry = Long.parseLong(CipherUtils.decrypt("tb_list_add", row.getString("bill_exp_time")));
        // The expected end is the creation time plus 14 days, about 11 days from now here; the 60
        // s tolerance covers the time the test takes.
        long trialEnd = Long.parseLong(c.app.getCreatedTimestamp()) + TimeUnit.DAYS.toMillis(14);
        assertEquals(trialEnd, expiry, 60_000);
        String server = c.get("/classes/Tracker/" + row.getString("object_id"));
        assertTrue(server, server.contains("\"trackerTelNumber\":\"+821022220001\""));
        String pushes = Controller.pushesFor(trackerInstallation);
        // The push kept for the tracker's installation must name the new Tracker's objectId.
        assertTrue(pushes, pushes.contains(row.getString("object_id")));
        RecyclerView list = a.findViewById(R.id.RECYCLER_VIEW_LIST);
        assertEquals(1, list.getAdapter().getItemCount());
        // Once a tracker exists, the ViewSwitcher must be showing the list rather than its other
        // child.
        assertEquals(list, ((android.widget.ViewSwitcher) a.findViewById(R.id.RECYCLER_VIEW_SWITCHER)).getCurrentView());
    }

    /**
     * A second tracker has no trial: the purchase dialog comes first. Unpaid, nothing is created;
     * bought, the tracker is created with its paid period; a bought extension moves its expiry.
     */
    @Test
    public void secondTrackerIsBoughtAndExtended() throws Exception {
        Host host = new Host();
        // Created now, so the first tracker still falls within the trial and is created without a
        // purchase.
        Controller c = Controller.signIn("tb_list_buy", "+821011110002", 0);
        Activity a = addTracker(host, "One", "+821022220002");
        assertNotNull(row(a, "One"));

        addTracker(host, "Two", "+821022220003");
        runUntil(host, () -> dialog(a, "PRCHSPRDTDLGTGSE") != null);
        // A filled month price shows the product details were loaded before the dialog was shown.
        assertNotEquals("", ((TextView) dialog(a, "PRCHSPRDTDLGTGSE").getDialog().findViewById(R.id.TV_1_MONTH_PRICE)).getText().toString());
        // Nothing is marked bought yet, so this purchase ends cancelled and no tracker is written
        // locally or on the server.
        buy(host, a, R.id.RB_1_MONTH_PRODUCT);
        assertEquals(a.getString(R.string.Cancelled), toast());
        assertNull(row(a, "Two"));
        assertFalse(c.get("/classes/Tracker").contains("Two"));

        // Marked bought before PAIRING REQUEST is tapped again on the still-filled form, so this
        // time the one-month purchase completes.
        BillingClient.StandIn.markBought("sivrespilm");
        a.findViewById(R.id.BUTTON_PAIRING_REQUEST).performClick();
        host.run(3000);
        // The expected end is one calendar month from now, taken before buying; the 60 s tolerance
        // covers the run time.
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, 1);
        buy(host, a, R.id.RB_1_MONTH_PRODUCT);
        runUntil(host, () -> row(a, "Two") != null);
        assertNotNull(Host.texts(a), row(a, "Two"));
        long paid = expiry(c, a, "Two");
        assertEquals(month.getTimeInMillis(), paid, 60_000);
        String objectId = row(a, "Two").getString("object_id");
        // The encrypted text stored locally must appear as-is in the server's Tracker, so both
        // sides hold the same ciphertext.
        String bought = row(a, "Two").getString("bill_exp_time");
        assertTrue(c.get("/classes/Tracker/" + objectId).contains(bought));

        BillingClient.StandIn.markBought("svresandhskvllwtrily");
        RecyclerView list = a.findViewById(R.id.RECYCLER_VIEW_LIST);
        // Position 1 is the second tracker. It is scrolled to and laid out so its view holder
        // exists before its extend button is clicked.
        list.scrollToPosition(1);
        firstItem(list);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.BUTTON_EXTEND).performClick();
        host.run(1000);
        buy(host, a, R.id.RB_1_YEAR_PRODUCT);
        // Waits on the encrypted text changing, since a completed extension rewrites
        // bill_exp_time.
        runUntil(host, () -> !row(a, "Two").optString("bill_exp_time").equals(bought));
        // One year is added to the paid expiry, not to now, and compared exactly, so the extension
        // must build on the old end.
        Calendar year = Calendar.getInstance();
        year.setTimeInMillis(paid);
        year.add(Calendar.YEAR, 1);
        assertEquals(year.getTimeInMillis(), expiry(c, a, "Two"));
        assertTrue(c.get("/classes/Tracker/" + objectId).contains(row(a, "Two").getString("bill_exp_time")));
    }

    /** Edit renames on the server, extend ends unbought with the expiry kept, delete removes it. */
    @Test
    public void editExtendDelete() throws Exception {
        Host host = new Host();
        Controller c = Controller.signIn("tb_list_edit", "+821011110003", 0);
        Activity a = addTracker(host, "Dana", "+821022220004");
        JSONObject row = row(a, "Dana");
        String objectId = row.getString("object_id");
        RecyclerView list = a.findViewById(R.id.RECYCLER_VIEW_LIST);
        // Gives the list time to bind the new row before firstItem reads it.
        host.run(500);

        // edit
        firstItem(list).findViewById(R.id.IB_EDIT_ICON).performClick();
        host.run(1500);
        ((EditText) a.findViewById(R.id.ET_TRACKER_NAME_VALUE)).setText("Dana2");
        TrackerChangeFragment change = (TrackerChangeFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("trckrchgfrgter");
        change.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.ACTION_SAVE));
        host.run(4000);
        assertTrue(c.get("/classes/Tracker/" + objectId).contains("\"trackerName\":\"Dana2\""));
        assertNotNull(row(a, "Dana2"));

        // extend: the store answers unpaid
        firstItem(list).findViewById(R.id.BUTTON_EXTEND).performClick();
        host.run(1000);
        Dialog d = dialog(a, "PRCHSPRDTDLGTGSE").getDialog();
        d.findViewById(R.id.RB_1_YEAR_PRODUCT).performClick();
        d.findViewById(R.id.TV_RIGHT_SOFT).performClick();
        host.run(3000);
        assertEquals(a.getString(R.string.Cancelled), toast());
        // The unbought extension leaves bill_exp_time exactly as it was when the tracker was
        // created, both locally and on the server.
        assertEquals(row.getString("bill_exp_time"), row(a, "Dana2").getString("bill_exp_time"));
        assertTrue(c.get("/classes/Tracker/" + objectId).contains(row.getString("bill_exp_time")));

        // delete
        firstItem(list).findViewById(R.id.IB_DELETE_ICON).performClick();
        host.run(500);
        // The delete confirmation is an AppCompat AlertDialog, and its positive button confirms.
        Dialog confirm = dialog(a, "frldgldtrlagat").getDialog();
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(4000);
        assertNull(row(a, "Dana2"));
        // A GET for the deleted object returns the server's error JSON with code 101 instead of
        // the Tracker, since call reads the error stream.
        assertTrue(c.get("/classes/Tracker/" + objectId).contains("\"code\":101"));
    }
}
