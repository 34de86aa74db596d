/*
 * Grace periods as long millisecond counts.
 */
package config;

/**
 * Account constants: the grace periods after an account withdrawal, in ms.
 */
public final class AppConstants {

    private AppConstants() {
    }

    public static final long GRACE_DURATION_07_DAYS = 7L * 24L * 60L * 60L * 1000L;

    /**
     * 2,592,000,000 ms is above int's maximum of 2,147,483,647, so the L suffixes are required.
     */
    public static final long GRACE_DURATION_30_DAYS = 30L * 24L * 60L * 60L * 1000L;
}
