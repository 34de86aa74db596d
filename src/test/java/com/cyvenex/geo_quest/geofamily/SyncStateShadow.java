package com.cyvenex.geo_quest.geofamily;

import android.accounts.Account;
import android.content.ContentResolver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's sync state that Robolectric leaves out: ContentResolver.isSyncPending asks the
 * system's content service, which Robolectric does not have. No sync is pending here.
 */
@Implements(ContentResolver.class)
public class SyncStateShadow extends ShadowContentResolver {

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return false;
    }
}
