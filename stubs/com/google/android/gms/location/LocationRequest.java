// Stand-in for com.google.android.gms.location.LocationRequest (play-services-location): the
// priority and intervals the code asks for.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** The library's default, balanced power accuracy (102). */
    private int priority = 102;
    private long intervalMillis = 3600000L;
    private long fastestIntervalMillis = 600000L;
    private long maxWaitTimeMillis;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Unlike the library, which throws IllegalArgumentException on bad input, these setters store
     * any value unchecked, such as a negative interval.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.intervalMillis = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestIntervalMillis = millis;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        this.maxWaitTimeMillis = millis;
        return this;
    }
}
