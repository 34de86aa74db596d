/*
 * Runs service.fetchElevation for one TrackerItem and one coordinate pair on whatever thread
 * executes this task. It then posts a LookupResultTask to service.mainHandler, which passes the
 * Integer result and the same callback to deliverElevation.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import android.content.Context;

import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;

class AddressLookupTask implements Runnable {
    final TrackerReportService service;
    final Context context;
    final LookupCallback callback;
    final TrackerItem item;
    final double latitude;
    final double longitude;

    public void run() {
        Integer result = service.fetchElevation(context, callback, item, latitude, longitude);
        // The posted result task is also stored in service.elevationTimeout, so the service keeps
        // a reference to the most recently posted delivery.
        service.elevationTimeout = new LookupResultTask(this, result);
        service.mainHandler.post(service.elevationTimeout);
    }

    AddressLookupTask(TrackerReportService service, Context context, LookupCallback callback,
                      TrackerItem item, double latitude, double longitude) {
        this.service = service;
        this.context = context;
        this.callback = callback;
        this.item = item;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
