package com.cyvenex.geo_quest.geofamily.database;

import android.net.Uri;

/**
 * The Uri for the content of tracker.
 *
 */

public final class TrackerContentUri {

    // The URI of the trackers table
    public static final Uri contentUri = Uri.parse("content://com.cyvenex.geo_quest.geofamily.database/trackers");

}
