// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics): hands
// out trackers that drop the hits sent to them; nothing leaves the device.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource (tracking id etc.) is not read: the hits go nowhere. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
