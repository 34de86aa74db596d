/*
 * Sends ACTION_MY_PACKAGE_REPLACED to the app and idles the main looper so the receiver handles
 * it, then checks the stored SwUpdateVersion and the service start that follows. The version
 * object is seeded with code 2050 and state 1, and afterwards must read code 2151 and state 2. The
 * started intent is then handed to a Robolectric-built PersistentService to check the foreground
 * notification it posts.
 */
package com.cyvenex.geo_quest.geofamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cyvenex.geo_quest.geofamily.persistentsvc.PersistentService;
import com.cyvenex.geo_quest.geofamily.swversion.SwUpdateVersion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.PrefsHelper;

/** The app updated in place: the version state is renewed and the status service is started. */
@RunWith(RobolectricTestRunner.class)
public class PackageReceiverTest {

    @org.junit.BeforeClass
    public static void fresh() throws Exception {
        SignedIn.afterOthers();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.endRun();
    }

    @Test
    public void packageReplacedRenewsTheVersionStateAndShowsTheStatusService() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SignedIn.signUp("C").restoreInto(app, 1);
        // Seeds a stored version object with an older code, giving the broadcast a state to renew.
        PrefsHelper.putObject(app, "SW_UPDT_VRS_STT_OBJ", new SwUpdateVersion(2050, 1));

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // The broadcast is only delivered when the main looper is idled; without this step nothing
        // would have changed yet.
        shadowOf(Looper.getMainLooper()).idle();

        SwUpdateVersion renewed = (SwUpdateVersion) PrefsHelper.getObject(app, "SW_UPDT_VRS_STT_OBJ", SwUpdateVersion.class);
        assertEquals(2151, renewed.getVersionCode());
        assertEquals(2, renewed.getVersionState());
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(PersistentService.class.getName(), start.getComponent().getClassName());
        // The extra under this key must be 1; 0 is the default returned when the extra is absent.
        assertEquals(1, start.getIntExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", 0));

        // create and then startCommand with start id 1 run the service on the received intent;
        // afterwards it must be in the foreground with notification id 10000234 and the app's
        // title string as content text.
        PersistentService service = Robolectric.buildService(PersistentService.class, start).create().startCommand(0, 1).get();
        assertEquals(10000234, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.GeoFamily_BFor_Family_CareB),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
    }
}
