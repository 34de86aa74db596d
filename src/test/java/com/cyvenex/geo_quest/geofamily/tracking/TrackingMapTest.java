/*
 * Checks MainActivity's tracking map for a signed-in controller in four tests. They cover
 * waypoints shown as markers and a polyline, GPX export into a media provider, a location request
 * pushed to a paired tracker, the location-off path, and SMS from a long press. Each test signs in
 * through Controller.signIn, mostly adds a tracker with TrackerListTest.addTracker, finishes the
 * list and starts MainActivity with mainIntent. map and the tag MPFRGNKRTTPG reach the map
 * fragment and its GoogleMap, and every intent leaving the app is read from host.outside.
 */
package com.cyvenex.geo_quest.geofamily.tracking;

import static org.junit.Assert.*;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.database.WaypointContentUri;
import com.cyvenex.geo_quest.geofamily.host.AccountServiceShadow;
import com.cyvenex.geo_quest.geofamily.host.Host;
import com.cyvenex.geo_quest.geofamily.trackerlist.Controller;
import com.cyvenex.geo_quest.geofamily.trackerlist.TrackerListTest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import com.google.android.gms.maps.model.LatLng;

/** Controller: the tracking map in MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountServiceShadow.class)
public class TrackingMapTest {

    /** The intent TransparentActivity opens MainActivity with after a log-in. */
    public static Intent mainIntent(Controller c) {
        Bundle b = new Bundle();
        // Carries the controller's session token, and the token type matches the one signIn stored
        // on the account.
        b.putString(AccountManager.KEY_AUTHTOKEN, c.token);
        b.putString("UTHTPHTUGR", "Full access");
        b.putBoolean("LGUTNTG", false);
        return new Intent().putExtra("BDKYCCNTYKB", b);
    }

    public static GoogleMap map(Activity main, Host host) {
        // The map fragment is found by tag, and the SupportMapFragment inside it by id in its
        // child fragment manager.
        TrackingMapFragment f = (TrackingMapFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("MPFRGNKRTTPG");
        SupportMapFragment inner = (SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map);
        // getMapAsync answers through a callback, so a one-element array catches the map; run(200)
        // gives the callback time, and null comes back if it has not arrived.
        GoogleMap[] m = new GoogleMap[1];
        inner.getMapAsync(g -> m[0] = g);
        host.run(200);
        return m[0];
    }

    /** The phone's media store: keeps each inserted file in a temporary file. */
    public static class MediaStoreStandIn extends android.content.ContentProvider {
        /**
         * Keyed by the item Uri's text; entries are only ever added, so the export test expects
         * exactly one.
         */
        static final java.util.Map<String, java.io.File> FILES = new java.util.HashMap<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Only insert and openFile do any work; the other calls answer null or 0.
         */
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(android.net.Uri u) { return null; }
        @Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
        @Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) {
            android.net.Uri item = u.buildUpon().appendPath(String.valueOf(FILES.size() + 1)).build();
            try {
                // The display name becomes the temp file's suffix; a null name gives the default
                // .tmp.
                FILES.put(item.toString(), java.io.File.createTempFile("media", v.getAsString("_display_name")));
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            return item;
        }
        @Override public android.os.ParcelFileDescriptor openFile(android.net.Uri u, String mode) throws java.io.FileNotFoundException {
            // Opens the file kept for that Uri in the mode string the caller passed, parsed by
            // parseMode.
            return android.os.ParcelFileDescriptor.open(FILES.get(u.toString()), android.os.ParcelFileDescriptor.parseMode(mode));
        }
    }

    @org.junit.After
    public void tearDown() throws Exception {
        Controller.resetParse();
    }

    @Test
    public void liveViewShowsTheTrackersWaypoints() throws Exception {
        Host host = new Host();
        Controller c = Controller.signIn("tb_map_live", "+821011120001", 0);
        Activity list = TrackerListTest.addTracker(host, "Yuna", "+821022230001");
        JSONObject row = TrackerListTest.row(list, "Yuna");
        String objectId = row.getString("object_id");
        long now = System.currentTimeMillis();
        // Three waypoints, 30, 20 and 10 minutes old, each 0.01 further in latitude and longitude.
        // i=2 gives 37.52, 127.02, the newest point.
        for (int i = 0; i < 3; i++) {
            WayPoint wp = new WayPoint(37.50 + i * 0.01, 127.00 + i * 0.01, now - (3 - i) * 600_000L, 30, 0f, 0f, 10f,
                    0L, 3, 3, 80, false, "", 0, "", "", true, objectId, 0L, false);
            // Written straight into the waypoint provider under the tracker's objectId.
            c.app.getContentResolver().insert(WaypointContentUri.contentUri, wp.getContentValues());
        }
        list.finish();
        Activity main = host.start(MainActivity.class, mainIntent(c));
        host.run(5000);
        assertTrue(Host.texts(main), Host.texts(main).contains("Yuna"));
        GoogleMap map = map(main, host);
        // One marker per waypoint and one polyline through all three; marker 2 is the newest, at
        // 37.52, 127.02.
        assertEquals(3, map.getStandInMarkers().size());
        assertEquals(new LatLng(37.52, 127.02), map.getStandInMarkers().get(2).getPosition());
        assertEquals(3, map.getStandInPolylines().get(0).getPoints().size());
        TrackingMapFragment f = (TrackingMapFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("MPFRGNKRTTPG");

        // the last waypoint's info window is open, wholly inside the map view, as wide as the app sets it, its texts whole
        assertTrue(map.getStandInMarkers().get(2).isInfoWindowShown());
        android.view.ViewGroup mapView = (android.view.ViewGroup) f.getChildFragmentManager().findFragmentById(R.id.map).getView();
        android.view.ViewGroup window = (android.view.ViewGroup) mapView.getChildAt(0);
        // The info window's root view is laid out at the width set in its layout params, not
        // shrunk.
        assertEquals(window.getChildAt(0).getLayoutParams().width, window.getChildAt(0).getWidth());
        android.widget.TextView coordinates = window.findViewById(R.id.TV_COORDINATES_VALUE);
        // The coordinates text fits its TextView, measured with the view's own paint.
        assertTrue(coordinates.getWidth() >= coordinates.getPaint().measureText(coordinates.getText().toString()));
        assertTrue(window.getLeft() >= 0 && window.getTop() >= 0 && window.getRight() <= mapView.getWidth() && window.getBottom() <= mapView.getHeight());

        // export as GPX: the file holds the three points
        org.robolectric.Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.ACTION_EXPORT_GPX_FILE));
        host.run(500);
        assertEquals(1, MediaStoreStandIn.FILES.size());
        String gpx = new String(java.nio.file.Files.readAllBytes(MediaStoreStandIn.FILES.values().iterator().next().toPath()));
        // Splitting on "<wpt " yields one more piece than there are occurrences, hence the minus
        // one; three waypoints give 3.
        assertEquals(gpx, 3, gpx.split("<wpt ").length - 1);
        assertTrue(gpx, gpx.contains("lat=\"37.52\""));
    }

    /** A location request goes to the tracker as a push, only once the tracker reports its location type. */
    @Test
    public void currentLocationRequestIsPushedToThePairedTracker() throws Exception {
        Host host = new Host();
        Controller c = Controller.signIn("tb_map_req", "+821011120002", 0);
        String trackerPhone = Controller.trackerPhone(c.app, "tb_map_req_t", "+821022230002");
        Activity list = TrackerListTest.addTracker(host, "Ara", "+821022230002");
        String objectId = TrackerListTest.row(list, "Ara").getString("object_id");
        // Taking the pairing push now means the single push counted below is the location request.
        Controller.pushesFor(trackerPhone); // the pairing request, already handed over
        list.finish();
        Activity main = host.start(MainActivity.class, mainIntent(c));
        host.run(3000);
        TrackingMapFragment f = (TrackingMapFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("MPFRGNKRTTPG");

        // not paired yet: no location type, so nothing is sent
        f.onOptionsItemSelected(new RoboMenuItem(R.id.ACTION_CURRENT_LOCATION_REQ));
        host.run(1000);
        // The request dialog, tagged CRNTLCTNRQSTDGFRGTMNGA, is not shown while the row has no
        // location type.
        assertNull(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("CRNTLCTNRQSTDGFRGTMNGA"));

        // the pairing has been synced: the tracker is logged in and reports GPS
        android.content.ContentValues paired = new android.content.ContentValues();
        paired.put("username", "tb_map_req_t");
        paired.put("login_status", 1);
        paired.put("loc_type", 3);
        paired.put("pairing_state", 0);
        // The local row is updated by object_id, and run(2000) lets the map pick up the change
        // before the menu item is tried again.
        c.app.getContentResolver().update(com.cyvenex.geo_quest.geofamily.database.TrackerContentUri.contentUri, paired,
                "object_id=?", new String[]{objectId});
        host.run(2000);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.ACTION_CURRENT_LOCATION_REQ));
        host.run(1000);
        androidx.fragment.app.DialogFragment ask = (androidx.fragment.app.DialogFragment)
                ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("CRNTLCTNRQSTDGFRGTMNGA");
        assertNotNull(Host.texts(main), ask);
        // TV_RIGHT_SOFT confirms the request.
        ask.getDialog().findViewById(R.id.TV_RIGHT_SOFT).performClick();
        host.run(3000);
        org.json.JSONArray kept = new JSONObject(Controller.pushesFor(trackerPhone)).getJSONArray("results");
        // Exactly one push is kept, the request, since the pairing push was taken earlier.
        assertEquals(kept.toString(), 1, kept.length());
        JSONObject data = kept.getJSONObject(0).getJSONObject("data");
        assertEquals(9, data.getInt("item_id"));
        assertEquals(objectId, data.getJSONObject("item_data").getString("trackerItemObjectId"));
    }

    /** With location off, the map's settings check asks the user to turn it on instead of closing. */
    @Test
    public void locationOffOpensTheLocationSettings() throws Exception {
        Host host = new Host();
        Controller c = Controller.signIn("tb_map_off", "+821011120004", 0);
        android.location.LocationManager lm = (android.location.LocationManager) c.app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Location is switched off before MainActivity starts, so the map's check sees it off from
        // the first run.
        org.robolectric.Shadows.shadowOf(lm).setLocationEnabled(false);
        Activity main = host.start(MainActivity.class, mainIntent(c));
        host.run(3000);
        assertFalse(main.isFinishing());
        // One of the intents in host.outside must carry the location settings action, and the
        // activity must still be running.
        assertTrue(host.outside.toString(), host.outside.stream().anyMatch(i ->
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(i.getAction())));
    }

    /** A long press on the tracking map sends that point by SMS to the chosen tracker's phone. */
    @Test
    public void longPressSendsThePointBySms() throws Exception {
        Host host = new Host();
        Controller c = Controller.signIn("tb_map_sms", "+821011120003", 0);
        Activity list = TrackerListTest.addTracker(host, "Bomi", "+821022230003");
        list.finish();
        Activity main = host.start(MainActivity.class, mainIntent(c));
        host.run(3000);
        // Only Bomi was added, so the SMS goes to that tracker's number.
        map(main, host).performMapLongClick(new LatLng(37.55, 126.98));
        host.run(1000);
        androidx.fragment.app.DialogFragment sms = (androidx.fragment.app.DialogFragment)
                ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("lcsmsnddlgtnmgtgddsn");
        assertNotNull(Host.texts(main), sms);
        sms.getDialog().findViewById(R.id.TV_RIGHT_SOFT).performClick();
        host.run(1000);
        // The newest intent in host.outside is the one the SMS dialog sent.
        Intent sent = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The smsto: data is the tracker's number followed by a semicolon.
        assertEquals("smsto:+821022230003;", sent.getDataString());
        // The body must hold the pressed point as q=37.55,126.98.
        assertTrue(sent.getStringExtra("sms_body"), sent.getStringExtra("sms_body").contains("q=37.55,126.98"));
    }
}
