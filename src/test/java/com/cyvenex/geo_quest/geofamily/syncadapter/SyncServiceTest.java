package com.cyvenex.geo_quest.geofamily.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The sync adapter as the system's sync manager finds and binds it. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    @org.junit.BeforeClass
    public static void fresh() throws Exception {
        SignedIn.afterOthers();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.endRun();
    }

    @Test
    public void syncManagerFindsTheServiceAndGetsTheAdapterBinder() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals(SyncService.class.getName(), found.get(0).serviceInfo.name);
        assertNotNull(found.get(0).serviceInfo.metaData.get("android.content.SyncAdapter"));

        IBinder binder = Robolectric.buildService(SyncService.class, bind).create().get().onBind(bind);
        assertNotNull(binder);
        assertEquals("android.content.ISyncAdapter", binder.getInterfaceDescriptor());
    }
}
