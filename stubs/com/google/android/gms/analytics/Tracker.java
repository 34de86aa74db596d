// Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics): there is no
// analytics service here, so the screen name and the hits sent are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
