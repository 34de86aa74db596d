/*
 * Drives the pick-me-up flow end to end. It starts TrackerReportService, opens PickupActivity and
 * long-presses the map of its PickupMapFragment. It then picks tomorrow's date and 10:30 in the
 * setup dialog and sends. Two results are checked: a push titled "Pick Me Up." reaches the
 * controller's installation, and exactly one sent waypoint of cause 4 holds the chosen moment in
 * milliseconds in its cause_ext column. TrackerSession supplies the paired tracker and controller,
 * and its static end runs after every test.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.database.WaypointContentUri;
import com.cyvenex.geo_quest.geofamily.host.Host;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** Pick me up: long-press a point on the map, set the date and time, send. */
@RunWith(RobolectricTestRunner.class)
public class PickupMapFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();


    /**
     * Finds a dialog by the tag it was shown under. It returns null while no fragment has that
     * tag, so callers look it up only after a host.run following the click that shows it.
     */
    private static DialogFragment dialog(FragmentActivity a, String tag) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @After
    public void end() throws Exception {
        // Runs after every test, passed or failed, so Parse's static set-up never carries over
        // into the next test's application.
        TrackerSession.end();
    }

    @Test
    public void aLongPressedPointWithItsTimeIsSentToTheController() throws Exception {
        Host host = new Host();
        TrackerSession session = new TrackerSession();
        // Starts the report service without extras and lets the host run it before the screen
        // opens, as the other tests of this package do.
        app.startForegroundService(new Intent(app, TrackerReportService.class));
        host.runServices();
        host.run(2000);
        FragmentActivity pickup = (FragmentActivity) host.start(PickupActivity.class, new Intent());
        host.run(2000);
        // A wrong tag gives null here and a NullPointerException on the next line.
        PickupMapFragment fragment = (PickupMapFragment) pickup.getSupportFragmentManager().findFragmentByTag("CKPMPFRGTMNGA");
        // The map comes through a callback, so a one-element array carries it out of the lambda;
        // map[0] is null until that callback has run, and it is read only after host.run(500).
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.PICKUP_FRAG_MAP)).getMapAsync(m -> map[0] = m);
        host.run(500);
        map[0].performMapLongClick(new LatLng(51.5033, -0.1196));
        host.run(500);

        DialogFragment setup = dialog(pickup, "PCKPDTTMSTPDLGA");
        setup.getDialog().findViewById(R.id.TV_PICKUP_DATE_VALUE).performClick();
        host.run(500);
        Calendar when = Calendar.getInstance();
        // Calendar.add rolls over month ends: run on 31 January, this gives 1 February.
        when.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog date = (DatePickerDialog) dialog(pickup, "CkpDtPkDlgtmn").getDialog();
        // DatePickerDialog takes a zero-based month, as Calendar.MONTH returns, so the value
        // passes unchanged.
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(500);
        setup.getDialog().findViewById(R.id.TV_PICKUP_TIME_VALUE).performClick();
        host.run(500);
        TimePickerDialog time = (TimePickerDialog) dialog(pickup, "CkpTmPkDlgtmn").getDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(500);
        setup.getDialog().findViewById(R.id.TV_RIGHT_SOFT).performClick();
        host.run(500);
        // Four rounds of starting queued services and running 1.5 s, 6 s in all, before the
        // controller's pushes are checked.
        for (int i = 0; i < 4; i++) {
            host.runServices();
            host.run(1500);
        }

        assertTrue(session.controllerGets(host, "Pick Me Up.", 5000));
        // The expected cause_ext is tomorrow at 10:30:00.000 local time; seconds and milliseconds
        // are zeroed because the picker sets only hour and minute, and the stored value must match
        // to the millisecond.
        when.set(Calendar.HOUR_OF_DAY, 10);
        when.set(Calendar.MINUTE, 30);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        // Only sent rows of cause 4 are counted, and exactly one must exist.
        try (Cursor c = app.getContentResolver().query(WaypointContentUri.contentUri, null, "cause=4 AND sent=1", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(String.valueOf(when.getTimeInMillis()), c.getString(c.getColumnIndexOrThrow("cause_ext")));
        }
    }
}
