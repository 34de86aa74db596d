package com.cyvenex.geo_quest.geofamily.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;

import com.cyvenex.geo_quest.geofamily.Trackers;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.trackerlist.Controller;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.settings.PrefsHelper;

/** A sync after a sign-in on an empty database brings the account's trackers down. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    @After
    public void tearDown() throws Exception {
        Controller.resetParse();
    }

    @Test
    public void aSyncAfterSignInStoresTheControllersTrackers() throws Exception {
        Controller c = Controller.signIn("tb_sync", "+821011170001", 0);
        JSONObject acl = new JSONObject().put(c.objectId, new JSONObject().put("read", true).put("write", true));
        for (String kid : new String[] {"tb_sync_a", "tb_sync_b"}) {
            Controller.call("POST", "/classes/Tracker", c.token, Trackers.object(c.username, c.phone, kid,
                    System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30), 0, TimeUnit.DAYS.toMillis(1)).put("ACL", acl).toString());
        }
        // What AccountAuthActivity.finishAuthentication leaves when the sign-in added the account.
        PrefsHelper.putBoolean(c.app, "SYNC_DB_RD_PNDG_FL", Boolean.TRUE);

        // The system's sync manager: binds the manifest's sync adapter service and starts a sync.
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(c.app.getPackageName());
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SyncService.class, bind).create().get().onBind(bind));
        BlockingQueue<SyncResult> finished = new ArrayBlockingQueue<>(1);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() { }
            @Override public void onFinished(SyncResult result) { finished.add(result); }
        }, "com.cyvenex.geo_quest.geofamily.database", new Account(c.username, "com.cyvenex.geo_quest.geofamily"), new Bundle());
        SyncResult result = finished.poll(30, TimeUnit.SECONDS);
        ShadowBinder.setCallingUid(Process.myUid());

        assertNotNull(result);
        assertFalse(result.toString(), result.hasError());
        try (Cursor rows = c.app.getContentResolver().query(TrackerContentUri.contentUri, null,
                "controller_username=?", new String[] {c.username}, "name ASC")) {
            assertEquals(2, rows.getCount());
            rows.moveToFirst();
            assertEquals("Kid tb_sync_a", rows.getString(rows.getColumnIndexOrThrow("name")));
            rows.moveToNext();
            assertEquals("Kid tb_sync_b", rows.getString(rows.getColumnIndexOrThrow("name")));
        }
        assertFalse(PrefsHelper.getBoolean2(c.app, "SYNC_DB_RD_PNDG_FL", true));
    }
}
