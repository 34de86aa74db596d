// Stand-in for com.google.android.gms.location.GeofencingClient (play-services-location): keeps
// the geofences the code adds and, on each fix of the platform LocationManager (see LocationFeed),
// sends their transitions to the PendingIntent they were added with: ENTER when a fix falls inside
// a zone it was outside of (or, for the first fix, as the initial trigger asks), EXIT when it falls
// outside again, DWELL once it stayed inside for the loitering delay. GeofencingEvent.fromIntent
// reads them back.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final int UNKNOWN = 0;
    private static final int INSIDE = 1;
    private static final int OUTSIDE = 2;

    /** A geofence as added: where its transitions go and where the last fix put it. */
    private static final class Entry {
        final CircularGeofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        int state = UNKNOWN;
        Runnable dwell;

        Entry(CircularGeofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static Handler main;
    private static Context appContext;
    private static LocationListener listener;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Unlike the library, there is no cap on how many geofences are kept (the library allows 100
     * per app). Transitions come only from fixes seen in this process, and a missing location
     * permission shows only as the SecurityException of LocationFeed.listen.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (ENTRIES) {
            if (appContext != context) {
                // Another application instance (a new test run): what the old one added is gone.
                ENTRIES.clear();
                listener = null;
                appContext = context;
                main = new Handler(Looper.getMainLooper());
            }
            for (Geofence geofence : request.getGeofences()) {
                removeWhere(e -> e.geofence.requestId.equals(geofence.getRequestId()));
                ENTRIES.add(new Entry((CircularGeofence) geofence, pendingIntent, request.getInitialTrigger()));
            }
            try {
                startListening(context);
            } catch (SecurityException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (ENTRIES) {
            removeWhere(e -> e.pendingIntent.equals(pendingIntent));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (ENTRIES) {
            removeWhere(e -> requestIds.contains(e.geofence.requestId));
        }
        return Tasks.forResult(null);
    }

    private interface Match {
        boolean test(Entry e);
    }

    private static void removeWhere(Match match) {
        for (Iterator<Entry> it = ENTRIES.iterator(); it.hasNext(); ) {
            Entry e = it.next();
            if (match.test(e)) {
                if (e.dwell != null) {
                    main.removeCallbacks(e.dwell);
                }
                it.remove();
            }
        }
        if (ENTRIES.isEmpty() && listener != null) {
            LocationFeed.stop(appContext, listener);
            listener = null;
        }
    }

    private static void startListening(Context context) {
        if (listener == null) {
            LocationListener l = GeofencingClient::onFix;
            LocationFeed.listen(context, l, Looper.getMainLooper());
            listener = l;
        }
    }

    private static void onFix(Location fix) {
        Map<PendingIntent, Map<Integer, List<CircularGeofence>>> out = new HashMap<>();
        synchronized (ENTRIES) {
            removeWhere(e -> e.geofence.expired());
            for (Entry e : ENTRIES) {
                boolean inside = e.geofence.contains(fix);
                int types = e.geofence.transitionTypes;
                if (inside && e.state != INSIDE) {
                    boolean first = e.state == UNKNOWN;
                    e.state = INSIDE;
                    if (first ? (e.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0
                            : (types & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                        add(out, e.pendingIntent, Geofence.GEOFENCE_TRANSITION_ENTER, e.geofence);
                    }
                    if ((types & Geofence.GEOFENCE_TRANSITION_DWELL) != 0
                            && (!first || (e.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_DWELL) != 0)) {
                        scheduleDwell(e, fix);
                    }
                } else if (!inside && e.state != OUTSIDE) {
                    boolean first = e.state == UNKNOWN;
                    e.state = OUTSIDE;
                    if (e.dwell != null) {
                        main.removeCallbacks(e.dwell);
                        e.dwell = null;
                    }
                    // The first fix never sends EXIT, so an initial EXIT trigger, which the
                    // library supports, never happens here.
                    if (!first && (types & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                        add(out, e.pendingIntent, Geofence.GEOFENCE_TRANSITION_EXIT, e.geofence);
                    }
                }
            }
        }
        for (Map.Entry<PendingIntent, Map<Integer, List<CircularGeofence>>> byIntent : out.entrySet()) {
            for (Map.Entry<Integer, List<CircularGeofence>> byTransition : byIntent.getValue().entrySet()) {
                send(byIntent.getKey(), byTransition.getKey(), byTransition.getValue(), fix);
            }
        }
    }

    private static void scheduleDwell(Entry e, Location fix) {
        e.dwell = () -> {
            synchronized (ENTRIES) {
                e.dwell = null;
                if (!ENTRIES.contains(e) || e.state != INSIDE) {
                    return;
                }
            }
            List<CircularGeofence> one = new ArrayList<>();
            one.add(e.geofence);
            send(e.pendingIntent, Geofence.GEOFENCE_TRANSITION_DWELL, one, fix);
        };
        main.postDelayed(e.dwell, e.geofence.loiteringDelay);
    }

    private static void add(Map<PendingIntent, Map<Integer, List<CircularGeofence>>> out, PendingIntent pi,
            int transition, CircularGeofence geofence) {
        out.computeIfAbsent(pi, k -> new HashMap<>()).computeIfAbsent(transition, k -> new ArrayList<>()).add(geofence);
    }

    private static void send(PendingIntent pi, int transition, List<CircularGeofence> geofences, Location fix) {
        Intent fillIn = GeofencingEvent.toIntent(transition, geofences, fix);
        try {
            pi.send(appContext, 0, fillIn);
        } catch (PendingIntent.CanceledException ignored) {
            // The receiver is gone; as in the library, nothing is reported.
        }
    }
}
