/*
 * Creates one TrackerSyncAdapter in onCreate, guarded by a lock shared by all instances, and
 * returns that adapter's binder to each client that binds, so every bind on one service instance
 * reaches the same adapter.
 */
package com.cyvenex.geo_quest.geofamily.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sync.TrackerSyncAdapter;

public class SyncService extends Service
{
	private final String tag = getClass().getSimpleName();
	private static final Object syncAdapterLock = new Object();
	private TrackerSyncAdapter syncAdapter = null;


	@Override
	public void onCreate()
	{
		super.onCreate();
		synchronized (syncAdapterLock)
		{
			if (syncAdapter == null)
			{
				syncAdapter = new TrackerSyncAdapter(this, true);
			}
		}
	}




	@Override
	public IBinder onBind(Intent intent)
	{
		return syncAdapter.getSyncAdapterBinder();
	}


}
