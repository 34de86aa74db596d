// Part of the stand-in for play-services-location: the fixes come from the platform LocationManager
// (under Robolectric a run sets them, e.g. ShadowLocationManager.simulateLocation). Listening on
// the passive provider hands on every fix of any provider, as the fused provider does.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

final class LocationFeed {
    private LocationFeed() {
    }

    static LocationManager manager(Context context) {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    static void listen(Context context, LocationListener listener, Looper looper) {
        manager(context).requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, listener,
                looper != null ? looper : Looper.getMainLooper());
    }

    static void stop(Context context, LocationListener listener) {
        manager(context).removeUpdates(listener);
    }

    /** The newest last known fix of all providers, or null. */
    static Location lastKnown(Context context) {
        LocationManager lm = manager(context);
        Location best = null;
        for (String provider : lm.getAllProviders()) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }
}
