// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (play-services-location):
// hands on the fixes of the platform LocationManager (see LocationFeed) to the callbacks.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    /** One registration per callback, across client instances, as in the library. */
    private static final Map<LocationCallback, LocationListener> REGISTERED = new HashMap<>();
    private static Context registeredFor;

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
        synchronized (REGISTERED) {
            if (registeredFor != this.context) {
                // Another application instance (a new test run): the old registrations are gone.
                REGISTERED.clear();
                registeredFor = this.context;
            }
        }
    }

    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(LocationFeed.lastKnown(context));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * The request is ignored, unlike in the library: every passive fix of any provider is handed
     * on at once, one location per result, whatever priority or interval it asks for.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        synchronized (REGISTERED) {
            LocationListener old = REGISTERED.remove(callback);
            if (old != null) {
                LocationFeed.stop(context, old);
            }
            LocationListener listener = location ->
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            try {
                LocationFeed.listen(context, listener, looper);
            } catch (SecurityException e) {
                return Tasks.forException(e);
            }
            REGISTERED.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        synchronized (REGISTERED) {
            LocationListener listener = REGISTERED.remove(callback);
            if (listener != null) {
                LocationFeed.stop(context, listener);
            }
        }
        return Tasks.forResult(null);
    }
}
