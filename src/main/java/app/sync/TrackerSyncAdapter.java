/*
 * Syncs run on a background thread the framework supplies. onPerformSync may call readTrackers,
 * which fetches tracker objects over HTTP and inserts or updates them in the trackers content
 * provider. It then counts the account's local rows and hands that count to the main thread as an
 * event. The pending flag in preferences links the two steps across runs, and both build their
 * account filter from MyApplication's mode and username.
 */
package app.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComHttpRequest;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings.PrefsHelper;
import config.COMMON_STATIC_VALUES;
import events.SystemEvent;
import http.HttpRequestBuilder;

/**
 * Sync adapter of the trackers authority, bound through SyncService. After a sign-in that added
 * the account, a sync reads the account's tracker objects from the server into the trackers
 * provider, where MainActivity's loader finds them. Every sync run ends with SystemEvent type 1,
 * which MainActivity and the tracker list wait for.
 */
public class TrackerSyncAdapter extends AbstractThreadedSyncAdapter {

    public TrackerSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Reads the trackers while SYNC_DB_RD_PNDG_FL is set, then posts SystemEvent(1, n, 0) on the
     * main thread (its subscribers touch views), n being the rows MainActivity's loader selects
     * for the account after the sync.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        final Context ctx = getContext();
        // The server read happens only while the flag is set; otherwise the sync just recounts
        // local rows.
        if (PrefsHelper.getBoolean2(ctx, "SYNC_DB_RD_PNDG_FL", false)) readTrackers(ctx, syncResult);

        MyApplication application = (MyApplication) ctx.getApplicationContext();
        int n = 0;
        // Mode one counts rows where the user is the controller, otherwise rows with the user's
        // own username; a null cursor is allowed by try-with-resources and leaves n at 0.
        try (Cursor rows = ctx.getContentResolver().query(TrackerContentUri.contentUri, new String[] { "_id" },
                application.isModeOne() ? "controller_username=?" : "username=?",
                new String[] { String.valueOf(application.getUsername()) }, null)) {
            if (rows != null) n = rows.getCount();
        }
        // Copied into a final local because the lambda can only capture effectively final
        // variables, and n is reassigned above.
        final int count = n;
        // Posted even when the read failed or was skipped, so subscribers always get a count after
        // a sync.
        new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(new SystemEvent(1, count, 0)));
    }

    /**
     * Runs only while SYNC_DB_RD_PNDG_FL is set (AccountAuthActivity.finishAuthentication sets it
     * when it adds the account). The Tracker class is queried with the headers ParseDotComApi2
     * sends, for the rows MainActivity's loader selects: a controller's trackers, or a tracker
     * phone's own object. Each object is stored as ParseDotComApi2 stores a fetched tracker,
     * inserted or updated by its object id. The flag is cleared once all are stored; a failed
     * read leaves it set for the next sync.
     */
    private void readTrackers(Context ctx, SyncResult syncResult) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();

        HttpRequestBuilder requestBuilder = new HttpRequestBuilder();
        requestBuilder.setBaseUrl(COMMON_STATIC_VALUES.TRACKER_CLASS_URL);
        requestBuilder.setMethod("GET");
        requestBuilder.setHeaders(ParseDotComApi.buildHeaders(ctx));
        // The signed-in user's session token is added after the shared headers, so the query runs
        // as that user.
        requestBuilder.addHeader("X-Parse-Session-Token", application.getAuthToken());

        try {
            // The filter field follows the mode: in mode one the where parameter becomes
            // {"ctrlUsername": username}, otherwise {"trackerUsername": username}.
            JSONObject where = new JSONObject();
            where.put(application.isModeOne() ? "ctrlUsername" : "trackerUsername", application.getUsername());
            requestBuilder.addParam("where", where.toString());

            ParseDotComHttpRequest.ParseDotComHttpRsp response = ParseDotComHttpRequest.request(requestBuilder);
            // A missing response or any status other than 200 counts as an I/O error and returns
            // before the flag is cleared, so the next sync tries again.
            if ((response == null)  ||  (response.responseCode != 200)) {
                syncResult.stats.numIoExceptions++;
                return;
            }

            // The matched objects are read from the reply's results array; a reply without that
            // key throws JSONException, handled below.
            JSONArray results = new JSONObject(response.responseStr).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                // Each object is mapped to a TrackerItem by Gson from its JSON text.
                TrackerItem item = new Gson().fromJson(results.getJSONObject(i).toString(), TrackerItem.class);

                String[] projection = new String[] { "_id" };
                String whereClause = "object_id=?";
                String[] whereArgs = new String[] { String.valueOf(item.objectId) };

                // Looks the object up by its server id to choose between insert and update, so
                // repeated syncs do not add a second row for the same object.
                Cursor trItemCursor = ctx.getContentResolver().query(TrackerContentUri.contentUri, projection,
                        whereClause, whereArgs, null, null);

                // When the provider returns no cursor the item is skipped, and the flag is still
                // cleared after the loop.
                if (trItemCursor != null) {
                    int counter = trItemCursor.getCount();
                    if (counter == 0) {
                        ContentValues values = item.getContentValues();
                        ctx.getContentResolver().insert(TrackerContentUri.contentUri, values);
                    }
                    else {
                        ctx.getContentResolver().update(TrackerContentUri.contentUri, item.getContentValues(), whereClause, whereArgs);
                    }
                    trItemCursor.close();
                }
            }

            // Reached only after every result was handled without a JSON error.
            PrefsHelper.putBoolean(ctx, "SYNC_DB_RD_PNDG_FL", Boolean.FALSE);
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse failure is reported to the sync framework and leaves the flag set.
            syncResult.stats.numParseExceptions++;
        }
    }
}
