package app.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * Sync adapter of the trackers authority, bound through SyncService. The tracker data is
 * exchanged with the server by the REST calls and pushes themselves, so a sync run has
 * nothing more to transfer.
 */
public class TrackerSyncAdapter extends AbstractThreadedSyncAdapter {

    public TrackerSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
    }
}
