/*
 * SOS_MAX_DURATION_MILLIS is 3,600,000 ms, one hour. EXPIRY_MARGIN_MILLIS is 10,000 ms, ten
 * seconds.
 */
package config;

/**
 * Times of the tracker's report service, in ms.
 */
public final class TrackingTimes {

    private TrackingTimes() {
    }

    /** Longest time an SOS runs after its start. */
    public static final long SOS_MAX_DURATION_MILLIS = 60L * 60L * 1000L;

    /** An expiry within this margin of now counts as already reached. */
    public static final long EXPIRY_MARGIN_MILLIS = 10L * 1000L;
}
