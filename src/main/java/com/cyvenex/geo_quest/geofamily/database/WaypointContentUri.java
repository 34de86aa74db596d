package com.cyvenex.geo_quest.geofamily.database;

import android.net.Uri;

/**
 * Its authority ends in _waypoint, unlike the trackers URI.
 */
public final class WaypointContentUri {

    // The URI of the waypoints table
    public static final Uri contentUri = Uri.parse("content://com.cyvenex.geo_quest.geofamily.database_waypoint/waypoints");

}
