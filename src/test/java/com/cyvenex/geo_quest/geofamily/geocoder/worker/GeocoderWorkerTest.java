/*
 * Tests GeocoderWorker end to end under Robolectric. A request Bundle with a code, a message, a
 * LatLng and a ResultReceiver is enqueued under one action. WorkManager runs it, and the worker
 * answers the receiver with a result code and a Bundle holding the address text and the echoed
 * request fields. The platform Geocoder is shadowed to return one two-line address and count its
 * calls, and the ConnectivityManager shadow takes the network away. Each test starts WorkManager
 * through SignedIn before enqueueing, and tearDown resets the call counter.
 */
package com.cyvenex.geo_quest.geofamily.geocoder.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.SignedIn;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Address look-ups as the report service asks for them, answered through its ResultReceiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderWorkerTest.OneAddressGeocoder.class)
public class GeocoderWorkerTest {
    /**
     * The action under which every look-up in this class is enqueued; it is passed to enqueue as
     * it stands.
     */
    private static final String LATLNG_TASK = "com.cyvenex.geo_quest.geofamily.geocoder.action.WRKCTNLATLNGDUTTDDRSSFTCHFATLA";
    /**
     * Prefix shared by every request and result key, so each key below is P followed by its own
     * suffix.
     */
    private static final String P = "com.cyvenex.geo_quest.geofamily.geocoder.";

    /** The platform geocoder (a network service): one address for any point. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * Static, so it counts across every Geocoder instance the worker creates; tearDown sets it
         * back to 0 because a static field outlives a test.
         */
        static int calls;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            calls++;
            Address a = new Address(Locale.KOREA);
            a.setAddressLine(0, "1 Sejong-daero");
            a.setAddressLine(1, "Seoul " + lat);
            return Collections.singletonList(a);
        }
    }

    /**
     * Result codes in the order the receivers were called, across all look-ups of one test; JUnit
     * makes a new instance per test, so the list starts empty.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<Bundle> results = new ArrayList<>();

    @org.junit.BeforeClass
    public static void fresh() throws Exception {
        SignedIn.afterOthers();
    }

    @After
    public void tearDown() throws Exception {
        OneAddressGeocoder.calls = 0;
        SignedIn.endRun();
    }

    /**
     * Builds one request, enqueues it, then idles the main looper so that work and callbacks
     * posted there have run before it returns. The into list keeps each look-up's results apart,
     * while codes is shared by all of them.
     */
    private void lookUp(MyApplication app, double lat, List<Bundle> into) {
        Bundle request = new Bundle();
        request.putInt(P + "RQ_CAS_CRE", 7);
        request.putString(P + "RQ_MSG_MRE", "I'm fine");
        request.putParcelable(P + "ETR_LTLN_DT_DLE", new LatLng(lat, 126.9));
        // With a null handler, send calls onReceiveResult directly on the sending thread.
        request.putParcelable(P + "ETR_RSLT_RCVR_RRE", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
                into.add(resultData);
            }
        });
        GeocoderWorker.enqueue(app, LATLNG_TASK, request);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void pointGetsItsAddressLinesWithTheRequestEchoed() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The one-argument start is used where the answer must already be in the lists when lookUp
        // returns, so the work finishes within lookUp's idle.
        SignedIn.startWorkManager(app);
        lookUp(app, 37.5, results);

        // Code 1 comes with a found address, as against 0 in the offline test below.
        assertEquals(List.of(1), codes);
        Bundle r = results.get(0);
        // The worker joins the address lines with the system line separator: "1 Sejong-daero",
        // separator, "Seoul 37.5".
        assertEquals("1 Sejong-daero" + System.getProperty("line.separator") + "Seoul 37.5", r.getString(P + "RSLT_DDRSSR_ITM_STR_KY_KSIAR"));
        // The request's code, message and point come back unchanged in the result, so a receiver
        // can match an answer to what it asked.
        assertEquals(7, r.getInt(P + "RQ_CAS_CRE"));
        assertEquals("I'm fine", r.getString(P + "RQ_MSG_MRE"));
        assertEquals(126.9, ((LatLng) r.getParcelable(P + "ETR_LTLN_DT_DLE")).longitude, 0);
    }

    /** Two look-ups queued before either runs each answer their own receiver. */
    @Test
    public void queuedLookUpsAnswerTheirOwnReceivers() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        List<Runnable> queue = new ArrayList<>();
        // This start hands each work Runnable to queue instead of running it, so both look-ups are
        // enqueued before either one runs.
        SignedIn.startWorkManager(app, queue::add);
        List<Bundle> seoul = new ArrayList<>();
        List<Bundle> busan = new ArrayList<>();
        lookUp(app, 37.5, seoul);
        lookUp(app, 35.1, busan);
        // Runs the held tasks in arrival order, idling the main looper after each one so that what
        // a task posts there also runs; runnables added meanwhile are drained by the same loop.
        while (!queue.isEmpty()) {
            queue.remove(0).run();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }

        String line = P + "RSLT_DDRSSR_ITM_STR_KY_KSIAR";
        assertEquals(1, seoul.size());
        // Each receiver gets exactly one answer carrying its own latitude, so queued requests are
        // not mixed up.
        assertTrue(seoul.get(0).getString(line).endsWith("Seoul 37.5"));
        assertEquals(1, busan.size());
        assertTrue(busan.get(0).getString(line).endsWith("Seoul 35.1"));
    }

    @Test
    public void offlineAsksNothingAndAnswersNotIdentified() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SignedIn.startWorkManager(app);
        // Clearing the active network makes the worker see no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        lookUp(app, 37.5, results);

        // Offline answers with code 0 and the app's "not identified" string, under the same key a
        // found address uses.
        assertEquals(List.of(0), codes);
        // The counter stayed 0, so the worker decided on the missing network before it called the
        // geocoder.
        assertEquals(0, OneAddressGeocoder.calls);
        assertEquals(app.getString(R.string.Address_not_identified_for_the_coordinates),
                results.get(0).getString(P + "RSLT_DDRSSR_ITM_STR_KY_KSIAR"));
    }
}
