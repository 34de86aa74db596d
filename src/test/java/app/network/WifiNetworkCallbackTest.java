/*
 * Checks that a Wi-Fi network coming up, delivered to every network callback registered on the
 * shadow ConnectivityManager, schedules job 100 to run MyAppJobIntentService, but only after a
 * signed-in role has been restored into the application. fresh undoes any Parse set-up left by an
 * earlier test class, and tearDown undoes this test's own set-up, so each test's MyApplication
 * initialises Parse again.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.cyvenex.geo_quest.geofamily.MyAppJobIntentService;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The network callback MyApplication registers: a network coming up starts the connectivity job. */
@RunWith(RobolectricTestRunner.class)
public class WifiNetworkCallbackTest {

    @org.junit.BeforeClass
    public static void fresh() throws Exception {
        SignedIn.afterOthers();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.endRun();
    }

    /**
     * Gives the active network Wi-Fi transport capabilities before calling onAvailable, so a
     * callback that inspects the network's capabilities sees Wi-Fi; every registered callback is
     * invoked, not only the application's.
     */
    private static void wifiComesUp(MyApplication app) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
    }

    @Test
    public void networkUpStartsTheConnectivityJobOnlyForAnAppWithARole() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);

        // With no role restored yet, the same event must leave job 100 unscheduled.
        wifiComesUp(app);
        assertNull(jobs.getPendingJob(100));

        // A tracker ("T", mode 2) is restored, after which the second identical event must
        // schedule the job with the service as its component.
        SignedIn.signUp("T").restoreInto(app, 2);
        wifiComesUp(app);
        JobInfo job = jobs.getPendingJob(100);
        assertNotNull(job);
        assertEquals(MyAppJobIntentService.class.getName(), job.getService().getClassName());
    }
}
