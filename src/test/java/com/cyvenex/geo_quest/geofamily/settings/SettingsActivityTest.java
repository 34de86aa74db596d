/*
 * Opens SettingsActivity through Host and finds its SettingsFragment by tag. It then picks feet
 * for the common distance unit the way a list preference applies a user's choice. Finally it
 * checks both the summary shown and the value PrefsHelper reads back.
 */
package com.cyvenex.geo_quest.geofamily.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import androidx.preference.ListPreference;

import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.PrefsHelper;
import app.settings.SettingsFragment;

/** The settings screen (as the drawer opens it): a choice is shown and is what the app reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @After
    public void tearDown() throws Exception {
        // Sets Parse's static eventuallyQueue field to null, then invokes its private static
        // destroy method. Both are reached by reflection.
        java.lang.reflect.Field queue = com.parse.Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        java.lang.reflect.Method destroy = com.parse.Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    @Test
    public void theChosenDistanceUnitIsShownAndKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Host host = new Host();
        // host.start returns the launched activity. run(500) then passes before the fragment is
        // looked up by the tag STTNGSFRGTMNG.
        SettingsActivity settings = (SettingsActivity) host.start(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        host.run(500);
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("STTNGSFRGTMNG");
        assertNotNull(fragment);
        String key = context.getString(R.string.TOP_PREF_KEY_COMMON_DISTANCE_UNIT);
        ListPreference unit = fragment.findPreference(key);
        // Before any choice the summary is m, the same default passed to getString2 below.
        assertEquals("m", unit.getSummary().toString());

        // The user picks "Feet" from the list.
        if (unit.callChangeListener("feet")) {
            unit.setValue("feet");
        }
        host.run(500);
        assertEquals("feet", unit.getSummary().toString());
        // Reading with m as the default means a value that was never stored would show as m and
        // fail this check.
        assertEquals("feet", PrefsHelper.getString2(context, key, "m"));
    }
}
