/*
 * Replaces ContentResolver's sync calls under Robolectric. Each requestSync still reaches
 * Robolectric's own shadow and is also appended to the shared requests list. isSyncPending always
 * answers false, whatever the account or authority.
 */
package com.cyvenex.geo_quest.geofamily;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's sync state that Robolectric leaves out: ContentResolver.isSyncPending asks the
 * system's content service, which Robolectric does not have. No sync is pending here. The syncs
 * the app requests are kept (account, authority, extras) for host/Host to run.
 */
@Implements(ContentResolver.class)
public class SyncStateShadow extends ShadowContentResolver {

    /**
     * Each entry is {account, authority, extras}, in call order. The list is synchronized so that
     * adds and reads from different threads don't interleave. Nothing in this class ever removes
     * an entry.
     */
    public static final List<Object[]> requests = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        // The parent's static implementation runs first, so Robolectric's own bookkeeping of the
        // request is kept as well as this list.
        ShadowContentResolver.requestSync(account, authority, extras);
        requests.add(new Object[] {account, authority, extras});
    }

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return false;
    }
}
