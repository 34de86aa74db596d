/*
 * Exercises the zone editor through the whole app under Host. A controller signs in and a tracker
 * is added through the tracker list. The main activity then opens the zone screen from its
 * navigation item, and a long press on the map opens the setup dialog, whose save button places a
 * marker and a circle. Saving from the fragment's options menu writes the zone to the tracker's
 * server object, which the test reads back through the controller. AccountServiceShadow routes
 * account requests to the app's authenticator, and Controller.resetParse runs after each test.
 */
package com.cyvenex.geo_quest.geofamily.geofence;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.host.AccountServiceShadow;
import com.cyvenex.geo_quest.geofamily.host.Host;
import com.cyvenex.geo_quest.geofamily.trackerlist.Controller;
import com.cyvenex.geo_quest.geofamily.trackerlist.TrackerListTest;
import com.cyvenex.geo_quest.geofamily.tracking.TrackingMapTest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** Controller: the zone editor (GeofenceMapFragment with ZoneSetupDialogFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountServiceShadow.class)
public class ZoneEditorTest {

    @org.junit.After
    public void tearDown() throws Exception {
        Controller.resetParse();
    }

    @Test
    public void longPressPlacesAZoneAndSaveStoresItOnTheTracker() throws Exception {
        Host host = new Host();
        Controller c = Controller.signIn("tb_zone", "+821011130001", 0);
        Activity list = TrackerListTest.addTracker(host, "Hana", "+821022240001");
        String objectId = TrackerListTest.row(list, "Hana").getString("object_id");
        // The list activity is finished before the main one starts, so Host destroys it at the
        // next run instead of keeping it under MainActivity.
        list.finish();
        MainActivity main = (MainActivity) host.start(MainActivity.class, TrackingMapTest.mainIntent(c));
        // Each host.run advances the app's clock and follows activity changes; the 3000 ms give
        // the main activity time to settle before the navigation item is chosen.
        host.run(3000);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.NAVI_ZONE_CREATION));
        host.run(3000);
        // Found by the tag the fragment is added under; a different tag leaves zones null and
        // fails at its first use.
        GeofenceMapFragment zones = (GeofenceMapFragment) main.getSupportFragmentManager().findFragmentByTag("MPFRCNFGTPE");
        // the root spinner's tracker is the app's current one
        assertEquals(objectId, ((com.cyvenex.geo_quest.geofamily.MyApplication) main.getApplication()).getCurrentTracker().objectId);
        SupportMapFragment inner = (SupportMapFragment) zones.getChildFragmentManager().findFragmentById(R.id.GEOFENCE_FRAG_MAP);
        GoogleMap[] m = new GoogleMap[1];
        // getMapAsync delivers the map through a callback, so it goes into a one-element array
        // that the lambda can write and that is read after host.run lets the callback run.
        inner.getMapAsync(g -> m[0] = g);
        host.run(300);

        m[0].performMapLongClick(new LatLng(37.55, 126.98));
        host.run(1000);
        DialogFragment setup = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ZNSTPDLGFRTMNTFDSZ");
        assertNotNull(Host.texts(main), setup);
        Dialog d = setup.getDialog();
        ((EditText) d.findViewById(R.id.ET_ZONE_NAME_VALUE)).setText("School");
        Spinner radius = d.findViewById(R.id.SP_ZONE_RADIUS_VALUE);
        // Picks the fourth entry of the radius spinner.
        radius.setSelection(3);
        host.run(300);
        d.findViewById(R.id.TV_RIGHT_SOFT).performClick();
        host.run(1000);
        // One marker and a circle centred on the long-press latitude 37.55 show that the dialog's
        // save put the zone on the map before anything was sent to the server.
        assertEquals(1, m[0].getStandInMarkers().size());
        assertEquals(37.55, m[0].getStandInCircles().get(0).getCenter().latitude, 1e-6);
        zones.onOptionsItemSelected(new RoboMenuItem(R.id.ACTION_GEO_FENCE_ROOT_SAVE));
        host.run(4000);
        // Reads the tracker's object by its object_id; the returned JSON text must carry the zone
        // name typed into the dialog.
        String server = c.get("/classes/Tracker/" + objectId);
        assertTrue(server, server.contains("\"zoneName\":\"School\""));
    }
}
