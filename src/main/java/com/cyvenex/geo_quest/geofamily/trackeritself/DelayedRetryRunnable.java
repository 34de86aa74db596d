/*
 * Sends the location held by a LocationSendTask again once a delay posted on messageHandler
 * elapses, passing null as the second argument and the task's other fields unchanged.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

class DelayedRetryRunnable implements Runnable {
    final LocationSendTask sendTask;

    DelayedRetryRunnable(LocationSendTask sendTask) {
        this.sendTask = sendTask;
    }

    public void run() {
        sendTask.receiver.sendLocationUpdateIndPushAlongWithPended(
                sendTask.location, null, sendTask.title, sendTask.status, sendTask.message,
                sendTask.address, sendTask.timestamp);
    }
}
