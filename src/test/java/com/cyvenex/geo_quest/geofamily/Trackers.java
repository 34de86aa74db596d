/*
 * Builds a tracker object in the server's JSON shape, maps it through Gson into the app's
 * TrackerItem, and inserts that item's ContentValues through the tracker content provider. The row
 * then holds exactly what the app would store after a server read. Each call makes a new row with
 * a fresh objectId, so tests can store several trackers.
 */
package com.cyvenex.geo_quest.geofamily;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.google.gson.Gson;

import org.json.JSONObject;

import crypto.CipherUtils;

/** Test set-up: a tracker row as the app stores it after reading the tracker object from the server. */
public final class Trackers {
    /**
     * Only static helpers, so the class is never instantiated.
     */
    private Trackers() {
    }

    /**
     * Stores a paired, logged-in tracker of the controller whose service period ends at
     * expiresAt (kept encrypted with the controller's name, as the server sends it), allowed on
     * every day from startOffset to endOffset (ms after the start of the day). Returns its row id.
     */
    public static int store(Context ctx, String controller, String trackerUsername, long expiresAt,
                            long startOffset, long endOffset) throws Exception {
        // The short form fills in a fixed controller phone number.
        return store(ctx, controller, "+821033334444", trackerUsername, expiresAt, startOffset, endOffset);
    }

    /** As store, with the controller's phone number (where the tracker's pushes go). */
    public static int store(Context ctx, String controller, String controllerPhone, String trackerUsername,
                            long expiresAt, long startOffset, long endOffset) throws Exception {
        JSONObject json = object(controller, controllerPhone, trackerUsername, expiresAt, startOffset, endOffset);
        // Going through Gson and TrackerItem.getContentValues makes the row's columns come from
        // the app's own mapping, rather than from column names written here.
        TrackerItem item = new Gson().fromJson(json.toString(), TrackerItem.class);
        Uri row = ctx.getContentResolver().insert(TrackerContentUri.contentUri, item.getContentValues());
        // The provider's insert returns the new row's Uri; parseId reads its trailing number, for
        // example 12 from …/12, narrowed to int.
        return (int) ContentUris.parseId(row);
    }

    /** The tracker object that store stores, as the server keeps it. */
    public static JSONObject object(String controller, String controllerPhone, String trackerUsername,
                                    long expiresAt, long startOffset, long endOffset) throws Exception {
        // objectId is built from nanoTime, so repeated calls differ. expTSStr holds expiresAt as
        // decimal text encrypted with the controller's name. daysMask 0x7f sets the seven low bits
        // (127), one per day of the week.
        return new JSONObject()
                .put("objectId", "trk" + System.nanoTime()).put("trackerName", "Kid " + trackerUsername)
                .put("trackerUsername", trackerUsername).put("trackerTelNumber", "+821011112222").put("trackerPhotoFile", "")
                .put("ctrlUsername", controller).put("ctrlTelNumber", controllerPhone).put("ctrlOs", 1)
                .put("rptTmIntvlInSec", 60).put("rptMinMovInMeter", 10).put("capa", 1).put("trackerLoginStatus", 1)
                .put("billingData", new JSONObject().put("status", 1).put("orderNumber", "")
                        .put("expTSStr", CipherUtils.encrypt(controller, String.valueOf(expiresAt))).put("pairingState", 0))
                .put("allowedDayTime", new JSONObject().put("daysMask", 0x7f).put("startTSO", startOffset).put("endTSO", endOffset))
                .put("sosScheme", new JSONObject().put("sosLocRptTmItvlInSec", 30).put("sosPriWaitingTime", 10)
                        .put("sosPriorityEntities", new org.json.JSONArray().put(new JSONObject()
                                .put("recpntName", "Mom").put("recpntTelNumber", "+821055556666").put("sosNotiMethod", 1))));
    }
}
