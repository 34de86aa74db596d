/*
 * A callback that gets an Integer through onResult and a separate completion signal through
 * onComplete.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

interface LookupCallback {
    void onResult(Integer result);

    void onComplete();
}
