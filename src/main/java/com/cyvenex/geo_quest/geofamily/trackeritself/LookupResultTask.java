/*
 * Runs on service.mainHandler, where AddressLookupTask posts it, and hands the stored result and
 * that lookup's callback to the service's deliverElevation.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

class LookupResultTask implements Runnable {
    final AddressLookupTask lookupTask;
    final Integer result;

    LookupResultTask(AddressLookupTask lookupTask, Integer result) {
        this.lookupTask = lookupTask;
        this.result = result;
    }

    public void run() {
        // Ergebnis an den Service übergeben
        lookupTask.service.deliverElevation(lookupTask.callback, result);
    }
}
