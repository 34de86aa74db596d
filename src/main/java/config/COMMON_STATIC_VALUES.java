/*
 * Works out the Parse server root once, when the class loads, and builds the REST URLs from it; a
 * later change to the system property has no effect. PARSE_SERVER_URL is not a compile-time
 * constant, so it must stay declared above the URLs built from it. Otherwise, textual
 * initialisation order would join them to null.
 */
package config;

/**
 * Server values of the app. The Parse server address is a setting: the Java system property
 * "geofamily.server" when it is set, otherwise the Parse server on this machine.
 */
public final class COMMON_STATIC_VALUES {

    private COMMON_STATIC_VALUES() {
    }

    /** Parse server root, without a trailing "/". */
    public static final String PARSE_SERVER_URL = serverUrl();

    /** REST URL of the tracker class (used as is, or with "/" + objectId). */
    public static final String TRACKER_CLASS_URL = PARSE_SERVER_URL + "/classes/Tracker";

    /** REST URL of the users (with "/" + user objectId). */
    public static final String USER_CLASS_URL = PARSE_SERVER_URL + "/users";

    /** Delay before the next attempt to link the installation to the user. */
    public static final long INSTALL_RETRY_DELAY = 60L * 1000L;

    /** Whether the development Parse keys are used. */
    public static boolean isDevBuild() {
        return false;
    }

    private static String serverUrl() {
        String url = System.getProperty("geofamily.server");
        if (url == null || url.trim().isEmpty()) {
            url = "http://127.0.0.1:1337/parse";
        }
        url = url.trim();
        // Removes every trailing "/", so a value ending in "parse//" ends in "parse". This lets
        // "/users" be appended without producing a double slash.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
