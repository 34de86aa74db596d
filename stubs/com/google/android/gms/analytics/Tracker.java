// Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics): keeps the hits
// sent, each with the screen name set at the time.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker() {
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> kept = new HashMap<>(params);
        if (hit != null) {
            kept.putAll(hit);
        }
        sentHits.add(kept);
    }

    /** Stand-in only, for tests: the hits sent so far. */
    public synchronized List<Map<String, String>> getStandInSentHits() {
        return Collections.unmodifiableList(new ArrayList<>(sentHits));
    }
}
