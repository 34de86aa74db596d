/*
 * Sends the stored location of a LocationSendTask again through its receiver once the poll delay
 * posted on messageHandler runs out, with null as the second argument.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

class PollLocationUpdateRunnable implements Runnable {
    final LocationSendTask sendTask;

    PollLocationUpdateRunnable(LocationSendTask sendTask) {
        this.sendTask = sendTask;
    }

    public void run() {
        sendTask.receiver.sendLocationUpdateIndPushAlongWithPended(
                sendTask.location, null, sendTask.title, sendTask.status, sendTask.message,
                sendTask.address, sendTask.timestamp);
    }
}
