// Stand-in for com.google.android.gms.location.Geofence (play-services-location): a circular zone
// with the transitions it reports.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private boolean regionSet;
        private long expirationDuration = Long.MIN_VALUE;
        private int transitionTypes = -1;
        private int loiteringDelay = -1;

        public Builder() {
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /**
         * Unlike the library, which rejects an invalid latitude, longitude or radius, this accepts
         * any values.
         */
        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.regionSet = true;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            this.loiteringDelay = loiteringDelayMs;
            return this;
        }

        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (transitionTypes == -1) {
                throw new IllegalArgumentException("Transitions types not set.");
            }
            if ((transitionTypes & GEOFENCE_TRANSITION_DWELL) != 0 && loiteringDelay < 0) {
                throw new IllegalArgumentException("Non-negative loitering delay needs to be set when transition types include GEOFENCE_TRANSITION_DWELL.");
            }
            if (expirationDuration == Long.MIN_VALUE) {
                throw new IllegalArgumentException("Expiration not set.");
            }
            if (!regionSet) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            long expiresAt = expirationDuration < 0 ? -1L : android.os.SystemClock.elapsedRealtime() + expirationDuration;
            return new CircularGeofence(requestId, transitionTypes, latitude, longitude, radius, expiresAt,
                    Math.max(0, loiteringDelay));
        }
    }
}
