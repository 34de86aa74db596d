/*
 * Repeats a LocationSendTask's send through its receiver after the 1000 ms delay, passing null as
 * the second argument and the task's other fields unchanged.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

class ResendAfterSecondRunnable implements Runnable {
    final LocationSendTask sendTask;

    ResendAfterSecondRunnable(LocationSendTask sendTask) {
        this.sendTask = sendTask;
    }

    public void run() {
        sendTask.receiver.sendLocationUpdateIndPushAlongWithPended(
                sendTask.location, null, sendTask.title, sendTask.status, sendTask.message,
                sendTask.address, sendTask.timestamp);
    }
}
