/*
 * Decides, for one location report, whether to drop it, build a status event, or send it now or
 * later through the receiver's sendLocationUpdateIndPushAlongWithPended. Reports coarser than 2000
 * m are filtered by status, and status 3 is checked for a network before going on. While the
 * tracker's service period has not expired, a missing seaLevelPressure leads to an immediate send,
 * a one-second resend or a longer retry, and a present one schedules a poll. The delayed paths
 * reuse this task's fields through small Runnables posted on the shared service's messageHandler,
 * and several early returns reset the service's sentFlags to 0.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import android.location.Location;

import com.cyvenex.geo_quest.geofamily.R;

import event.TrackerServiceEvent;
import t7.c_2;
import app.util.AppUtils;

// Prüft Genauigkeit und Status einer Position und sendet sie sofort oder verzögert
class LocationSendTask implements Runnable {
    final TrackerReportService.WayPointAddressResultReceiver receiver;
    final Location location;
    final int status;
    final String address;
    final String title;
    final String message;
    final long timestamp;

    @Override
    public void run() {
        // getAccuracy is the estimated horizontal radius in metres, so a larger value means a
        // coarser position.
        float fAccuracy = location.getAccuracy();

        // Genauigkeit schlechter als 2000 m
        if (fAccuracy > 2000.0f) {
            // Statuses 0, 3, 5, 6 and 7 stop here, all but 4 clearing sentFlags first; any other
            // status continues to the expiry check despite the poor accuracy.
            if (status == 0) {
                receiver.service.sentFlags = 0;
                return;
            }
            else if (status == 3) {
                // Status 3 also builds a TrackerServiceEvent carrying the uncertain-location
                // string, with 0 as its second value.
                receiver.service.sentFlags = 0;
                // Event generieren und versenden
                c_2.c().k(new TrackerServiceEvent
                        (status, 0,
                                receiver.service.getString(R.string.Uncertain_locationD_Try_againD)));
                return;
            }
            else if (status == 4) {
                return;
            }
            else if (status == 5 ||
                    status == 6 ||
                    status == 7) {
                receiver.service.sentFlags = 0;
                return;
            }
        }
        else {
            // With usable accuracy, status 3 continues only when a network is available; either
            // way the event it builds carries status 4, with -1 and the network-problem text when
            // offline, or 1 and the sent text otherwise.
            if (status == 3) {
                if (!AppUtils.isNetworkAvailable(receiver.service)) {
                    c_2.c().k(new TrackerServiceEvent
                            (4,
                                    -1,
                                    receiver.service.getString(R.string.Network_connection_problemD_Try_again_laterD)));
                    receiver.service.sentFlags = 0;
                    return;
                }
                c_2.c().k(new TrackerServiceEvent(4,
                        1,
                        receiver.service.getString(R.string.Sent)));
            }
            else if (status == 4) {
                // Ignorieren...
                return;
            }
        }

        // Hat servicePeriod abgelaufen?
        boolean expired = false;
        // An exception from the expiry check is printed and treated as not expired, so scheduling
        // continues.
        try {
            expired = receiver.service.trackerItem.isServicePeriodExpired();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Servicezeitraum noch nicht abgelaufen
        if (!expired) {
            // Without an address, nothing is sent or scheduled, and sentFlags keeps its value.
            if (address == null) {
                return;
            }

            // Wenn Luftdruck noch fehlt...
            if (receiver.service.seaLevelPressure == null) {
                // The direct path needs no pending elevation and sentFlags equal to 3; with
                // activity updates active the send is postponed by 1000 ms, otherwise it happens
                // at once.
                if (!receiver.service.elevationPending && receiver.service.sentFlags == 3) {
                    if (receiver.service.activityUpdatesActive) {
                        receiver.service.messageHandler.postDelayed(
                                new ResendAfterSecondRunnable(this), 1000);
                    }
                    else {
                        receiver.sendLocationUpdateIndPushAlongWithPended(location, null,
                                title, status, message, address, timestamp);
                    }
                }
                else {
                    // Ohne Netz längere Verzögerung
                    long delayed = AppUtils.isNetworkAvailable(receiver.service) ? 60 * 60L : 120 * 60L;
                    // postDelayed takes milliseconds, so this retry runs after 3600 ms with a
                    // network and after 7200 ms without one.
                    receiver.service.messageHandler.postDelayed(
                            new DelayedRetryRunnable(this), delayed);
                }
            }
            else {
                // Pressure is already present, so any pending elevation executor is shut down
                // before the poll is scheduled.
                if (receiver.service.elevationPending) {
                    receiver.service.shutdownElevationExecutor();
                }
                // Example: with a network and sentFlags 3 the poll waits 600 ms, with any other
                // sentFlags value 1200 ms, and with no network 6000 ms.
                long pollDelayed = AppUtils.isNetworkAvailable(receiver.service)
                        ? (receiver.service.sentFlags != 3 ? 20 * 60L : 10 * 60L)
                        : 100 * 60L;

                receiver.service.messageHandler.postDelayed(
                        new PollLocationUpdateRunnable(this), pollDelayed);
            }
        }
        // Bei abgelaufenem Servicezeitraum Aktivitätsupdates stoppen
        else if (receiver.service.activityUpdatesActive) {
            // Reached only when the period has expired and activity updates are on; an expired
            // period with updates off does nothing.
            receiver.service.removeActivityUpdates();
        }
    }

    LocationSendTask(TrackerReportService.WayPointAddressResultReceiver receiver,
                     Location location, int status, String address, String title, String message,
                     long timestamp) {
        this.receiver = receiver;
        this.location = location;
        this.status = status;
        this.address = address;
        this.title = title;
        this.message = message;
        this.timestamp = timestamp;
    }
}
