// Stand-in for com.google.android.gms.location.GeofencingEvent (play-services-location): reads a
// transition sent by the stand-in GeofencingClient back from its intent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private static final String EXTRA_ERROR_CODE = "gms_error_code";
    private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    private static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";
    /** The stand-in's own form of the geofence list: request id, lat, lng, radius of each. */
    private static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list.standin_ids";
    private static final String EXTRA_GEOFENCE_REGIONS = "com.google.android.location.intent.extra.geofence_list.standin_regions";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT
                && transition != Geofence.GEOFENCE_TRANSITION_DWELL) {
            transition = -1;
        }
        List<Geofence> geofences = null;
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
        double[] regions = intent.getDoubleArrayExtra(EXTRA_GEOFENCE_REGIONS);
        if (ids != null) {
            geofences = new ArrayList<>();
            for (int i = 0; i < ids.size(); i++) {
                boolean known = regions != null && regions.length >= 3 * (i + 1);
                // Unlike the library, which hands back the geofences as added, these carry the
                // transition as their transition types, never expire and have no loitering delay.
                // Their centre and radius are 0 when the regions extra is missing or too short.
                geofences.add(new CircularGeofence(ids.get(i), transition,
                        known ? regions[3 * i] : 0, known ? regions[3 * i + 1] : 0, known ? (float) regions[3 * i + 2] : 0,
                        -1L, 0));
            }
        }
        Location location = intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION);
        return new GeofencingEvent(errorCode, transition, geofences, location);
    }

    static Intent toIntent(int transition, List<CircularGeofence> geofences, Location fix) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TRANSITION, transition);
        ArrayList<String> ids = new ArrayList<>();
        double[] regions = new double[3 * geofences.size()];
        for (int i = 0; i < geofences.size(); i++) {
            CircularGeofence g = geofences.get(i);
            ids.add(g.requestId);
            regions[3 * i] = g.latitude;
            regions[3 * i + 1] = g.longitude;
            regions[3 * i + 2] = g.radius;
        }
        intent.putStringArrayListExtra(EXTRA_GEOFENCE_IDS, ids);
        intent.putExtra(EXTRA_GEOFENCE_REGIONS, regions);
        intent.putExtra(EXTRA_TRIGGERING_LOCATION, new Location(fix));
        return intent;
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
