/*
 * Runs geocoding requests as queued background work. enqueueJob wraps a caller's bundle in an
 * intent under one of three action strings. onHandleWork unpacks the request fields and a
 * ResultReceiver from that bundle, then does one of two lookups: a reverse lookup for a Location
 * or a LatLng, or a forward lookup for an address string. deliverResult sends the address lines of
 * the first match back through the receiver. The request fields, the last coordinates and the
 * receiver are instance state written by onHandleWork and read by deliverResult, so a result can
 * only be sent after onHandleWork has filled them. Code 1 means an address was found, and code 0
 * means none was.
 */
package com.cyvenex.geo_quest.geofamily.geocoder;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.cyvenex.geo_quest.geofamily.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocodeJobIntentService extends JobIntentService {

    /**
     * Only the Location action writes this, and deliverResult echoes it back for that action; the
     * LatLng action never clears it.
     */
    private Location lastLocation = null;
    private LatLng lastLatLng = null;

    /**
     * Read from each request bundle in onHandleWork before any result is sent on it.
     */
    protected ResultReceiver resultReceiver;

    /**
     * Request metadata copied from the incoming bundle and returned unchanged in the reply for
     * both coordinate actions.
     */
    private int

            requestId;
    private String

            requestTag,

            requestMessage;
    private long

        requestTime;

    // Sends the geocoding result back, echoing the request data for coordinate lookups.
    private synchronized void deliverResult(int resultCode, String conciseAddressString, String action) {
        // A fresh bundle for each reply, so no keys carry over from an earlier request.
        Bundle geocodeBundle = new Bundle();

        // The address-string action falls to default, so its reply carries only the address text
        // and none of the request fields or coordinates.
        switch (action) {
            case "com.cyvenex.geo_quest.geofamily.geocoder.action.JBSCTN_LCTN_TDDRSS_FTCH_FATLA":
                geocodeBundle.putParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_LCTN_DT_DLE", lastLocation);
                geocodeBundle.putInt("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_CRE", requestId);
                geocodeBundle.putString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_EXT_ECRE", requestTag);
                geocodeBundle.putString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_MSG_MRE", requestMessage);
                geocodeBundle.putLong("com.cyvenex.geo_quest.geofamily.geocoder.MN_MV_ACC_STY_TM_TSAMME", requestTime);
                break;
            case "com.cyvenex.geo_quest.geofamily.geocoder.action.JBSCTN_LATLNGDUT_TDDRSS_FTCH_FATLA":
                geocodeBundle.putParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_LTLN_DT_DLE", lastLatLng);
                geocodeBundle.putInt("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_CRE", requestId);
                geocodeBundle.putString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_EXT_ECRE", requestTag);
                geocodeBundle.putString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_MSG_MRE", requestMessage);
                geocodeBundle.putLong("com.cyvenex.geo_quest.geofamily.geocoder.MN_MV_ACC_STY_TM_TSAMME", requestTime);
                break;
            default:
                break;
        }
        // Added for every action, so a failed lookup also carries text: the not-identified
        // message.
        geocodeBundle.putString("com.cyvenex.geo_quest.geofamily.geocoder.RSLT_DDRSSR_ITM_STR_KY_KSIAR", conciseAddressString);

        // The result code comes from onHandleWork: 1 when an address was found, 0 otherwise.
        resultReceiver.send(resultCode, geocodeBundle);
    }

    /**
     * Wraps the caller's bundle under a single extra and enqueues it. All three recognised actions
     * use job id 300, since JobIntentService expects one id per service class; any other action
     * string enqueues nothing. The bundle must hold the receiver and request fields that
     * onHandleWork reads.
     */
    public static void enqueueJob(Context context, String job_action, Bundle bundle) {

        Intent geocodeJobIntent = new Intent(context, GeocodeJobIntentService.class);
        switch (job_action) {
            case "com.cyvenex.geo_quest.geofamily.geocoder.action.JBSCTN_LCTN_TDDRSS_FTCH_FATLA":
                geocodeJobIntent.setAction("com.cyvenex.geo_quest.geofamily.geocoder.action.JBSCTN_LCTN_TDDRSS_FTCH_FATLA");
                geocodeJobIntent.putExtra("com.cyvenex.geo_quest.geofamily.geocoder.BNDL_DT_ETR_EDB", bundle);
                JobIntentService.enqueueWork(
                        context,
                        GeocodeJobIntentService.class,
                        300,
                        geocodeJobIntent);
                break;
            case "com.cyvenex.geo_quest.geofamily.geocoder.action.JBSCTN_LATLNGDUT_TDDRSS_FTCH_FATLA":
                geocodeJobIntent.setAction("com.cyvenex.geo_quest.geofamily.geocoder.action.JBSCTN_LATLNGDUT_TDDRSS_FTCH_FATLA");
                geocodeJobIntent.putExtra("com.cyvenex.geo_quest.geofamily.geocoder.BNDL_DT_ETR_EDB", bundle);
                JobIntentService.enqueueWork(context,
                        GeocodeJobIntentService.class,
                        300,
                        geocodeJobIntent);
                break;
            case "com.cyvenex.geo_quest.geofamily.geocoder.action.JBSCTN_DDRSSER_TLCTN_FTCH_FLTA":
                geocodeJobIntent.setAction("com.cyvenex.geo_quest.geofamily.geocoder.action.JBSCTN_DDRSSER_TLCTN_FTCH_FLTA");
                geocodeJobIntent.putExtra("com.cyvenex.geo_quest.geofamily.geocoder.BNDL_DT_ETR_EDB", bundle);
                JobIntentService.enqueueWork(context,
                        GeocodeJobIntentService.class,
                        300,
                        geocodeJobIntent);
                break;
        }
    }

    /**
     * JobIntentService calls this on a background thread, one work item at a time. Intents without
     * an action are dropped before anything is read, and no result is sent for them.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        if (intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        // The request bundle must be present, because every field below is read from it.
        Bundle bundle = intent.getBundleExtra("com.cyvenex.geo_quest.geofamily.geocoder.BNDL_DT_ETR_EDB");
        requestId = bundle.getInt("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_CRE");
        requestTag = bundle.getString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_CAS_EXT_ECRE");
        requestMessage = bundle.getString("com.cyvenex.geo_quest.geofamily.geocoder.RQ_MSG_MRE");
        requestTime = bundle.getLong("com.cyvenex.geo_quest.geofamily.geocoder.MN_MV_ACC_STY_TM_TSAMME");
        // The receiver is taken from the same bundle, so each request brings its own reply target.
        resultReceiver = bundle.getParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_RSLT_RCVR_RRE");
        List<Address> returnGeocodeList = null;
        String conciseAddressString = null;

        // Converts coordinates into human-readable addresses and vice versa.
        Geocoder locationGeocoder = new Geocoder(this, Locale.getDefault());

        // An unrecognised action returns here without sending any result.
        switch (action) {
            case "com.cyvenex.geo_quest.geofamily.geocoder.action.JBSCTN_LCTN_TDDRSS_FTCH_FATLA":
                Location lastLocation = bundle.getParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_LCTN_DT_DLE");
                this.lastLocation = lastLocation;
                if (lastLocation != null) {
                    try {
                        // At most one match is requested; only the first address is used below
                        // anyway.
                        returnGeocodeList = locationGeocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
                    } catch (IOException blankExc) {
                        // On an IOException the list stays null, so the reply below is the
                        // not-identified text with code 0.
                        blankExc.printStackTrace();
                        getString(R.string.Address_not_identified_for_the_coordinates);
                    }
                }
                break;
            case "com.cyvenex.geo_quest.geofamily.geocoder.action.JBSCTN_LATLNGDUT_TDDRSS_FTCH_FATLA":
                LatLng lastLatLng = (LatLng) bundle.getParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_LTLN_DT_DLE");
                this.lastLatLng = lastLatLng;
                // A missing LatLng skips the lookup, which leaves the list null and leads to the
                // code-0 reply.
                if (lastLatLng != null) {
                    try {
                        returnGeocodeList = locationGeocoder.getFromLocation(lastLatLng.latitude, lastLatLng.longitude, 1);
                    } catch (IOException blankExc) {
                        blankExc.printStackTrace();
                        getString(R.string.Address_not_identified_for_the_coordinates);
                    }
                }
                break;
            case "com.cyvenex.geo_quest.geofamily.geocoder.action.JBSCTN_DDRSSER_TLCTN_FTCH_FLTA":
                String lastAddressString = bundle.getString("com.cyvenex.geo_quest.geofamily.geocoder.ETR_DDRSSR_DT_DAE");
                try {
                    // Forward lookup from free text to at most one address.
                    returnGeocodeList = locationGeocoder.getFromLocationName(lastAddressString, 1);
                } catch (IOException blankExc) {
                    conciseAddressString = getString(R.string.Location) + ": " + getString(R.string.Service_Not_AvailableD);
                }
                break;
            default:
                return;
        }


        // Null covers a missing coordinate and a failed lookup; empty means the geocoder found no
        // match. Either way the caller gets code 0 and the not-identified message.
        if (returnGeocodeList == null || returnGeocodeList.size() == 0) {
            deliverResult(0, getString(R.string.Address_not_identified_for_the_coordinates), action);
            return;
        } else {
            Address requestedAddress = returnGeocodeList.get(0);
            ArrayList<String> addressDetailsFragmentsList = new ArrayList<>();

            for (int q = 0; q <= requestedAddress.getMaxAddressLineIndex(); q++) {
                addressDetailsFragmentsList.add(requestedAddress.getAddressLine(q));
            }
            // Address lines joined into one newline-separated string.
            conciseAddressString = TextUtils.join(System.getProperty("line.separator"), addressDetailsFragmentsList);


            // Every branch sends code 1 with the joined address; deliverResult decides what else
            // goes into the reply from the action, not from these checks.
            if (lastLocation != null)
                deliverResult(1, conciseAddressString, action);
            else if (lastLatLng != null)
                deliverResult(1, conciseAddressString, action);
            else
                deliverResult(1, conciseAddressString, action);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the superclass's answer, which decides whether interrupted work is rescheduled.
     */
    @Override
    public boolean onStopCurrentWork() {
        return super.onStopCurrentWork();
    }

}
