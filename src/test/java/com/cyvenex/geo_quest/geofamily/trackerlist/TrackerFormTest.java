/*
 * Checks that the tracker change form saves the allowed days, the first SOS number, the home zone
 * and the first care zone. The test signs in a controller, adds a tracker through the list screen
 * and opens the form from the first row's edit icon. After saving, it reads the Tracker from the
 * Parse server and the local row, so the values must reach both.
 */
package com.cyvenex.geo_quest.geofamily.trackerlist;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.host.AccountServiceShadow;
import com.cyvenex.geo_quest.geofamily.host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** Controller: the tracker form binds the allowed days, the SOS scheme and the zones, and saves them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountServiceShadow.class)
public class TrackerFormTest {

    /**
     * Replaces the field's whole text; the view found by id must be an EditText, or the cast
     * throws.
     */
    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @org.junit.After
    public void tearDown() throws Exception {
        // Runs after every test, passed or failed, so the next test's signIn starts from a fresh
        // Parse.
        Controller.resetParse();
    }

    @Test
    public void formSavesDaysSosSchemeAndZones() throws Exception {
        Host host = new Host();
        Controller c = Controller.signIn("tb_form", "+821011140001", 0);
        Activity a = TrackerListTest.addTracker(host, "Sora", "+821022250001");
        String objectId = TrackerListTest.row(a, "Sora").getString("object_id");
        host.run(500);
        TrackerListTest.firstItem((RecyclerView) a.findViewById(R.id.RECYCLER_VIEW_LIST)).findViewById(R.id.IB_EDIT_ICON).performClick();
        host.run(1500);

        TrackerChangeFragment form = (TrackerChangeFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("trckrchgfrgter");
        View v = form.getView();
        // Clicks whichever of the two Sunday views has a click listener.
        View sunday = v.findViewById(R.id.TV_SUNDAY).hasOnClickListeners() ? v.findViewById(R.id.TV_SUNDAY) : v.findViewById(R.id.TV_SUNDAY_ALTERNATIVE);
        sunday.performClick();
        type(v, R.id.ET_PRI_NUM_ONE_NAME_VALUE, "Mom");
        type(v, R.id.ET_PRI_NUM_ONE_TEL_NUMBER_VALUE, "+821033330001");
        type(v, R.id.ET_HOME_ZONE_NAME_VALUE, "Home");
        type(v, R.id.ET_HOME_ZONE_LATITUDE_VALUE, "37.55");
        type(v, R.id.ET_HOME_ZONE_LONGITUDE_VALUE, "126.98");
        type(v, R.id.ET_CARE_ZONE_NUM_ONE_NAME_VALUE, "School");
        type(v, R.id.ET_CARE_ZONE_NUM_ONE_LATITUDE_VALUE, "37.56");
        type(v, R.id.ET_CARE_ZONE_NUM_ONE_LONGITUDE_VALUE, "126.99");
        // Calls the fragment's menu handler directly with a menu item whose id is ACTION_SAVE.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.ACTION_SAVE));
        host.run(4000);

        JSONObject t = new JSONObject(c.get("/classes/Tracker/" + objectId));
        // 127 has all seven low bits set. The test only checks that the mask is no longer that
        // value after the Sunday click, not which bit changed.
        assertNotEquals(127, t.getJSONObject("allowedDayTime").getInt("daysMask"));
        JSONObject sos = t.getJSONObject("sosScheme").getJSONArray("sosPriorityEntities").getJSONObject(0);
        assertEquals("Mom", sos.getString("recpntName"));
        assertEquals("+821033330001", sos.getString("recpntTelNumber"));
        assertEquals("Home", t.getJSONObject("homeZone").getString("zoneName"));
        assertEquals(37.55, t.getJSONObject("homeZone").getDouble("lati"), 1e-9);
        assertEquals("School", t.getJSONArray("careZones").getJSONObject(0).getString("zoneName"));
        assertEquals(126.99, t.getJSONArray("careZones").getJSONObject(0).getDouble("longi"), 1e-9);
        JSONObject row = TrackerListTest.row(a, "Sora");
        assertEquals("Home", row.getString("home_name"));
        // The local row keeps the mask as a string, so the server's value is read with getString
        // for the comparison.
        assertEquals(t.getJSONObject("allowedDayTime").getString("daysMask"), row.getString("allowed_days_msk"));
    }
}
