/*
 * Reacts to the app being replaced by a newer install (ACTION_MY_PACKAGE_REPLACED), which the
 * system sends only to the updated package. First, when the stored software version state is older
 * than 2151 or marked state 1, it rewrites it as 2151 state 2 and refreshes tracker update
 * notifications by comparing version codes divided by 100. It then picks a PersistentService
 * command from the mode, the withdrawn timestamp, the login state and the tracker row, and may
 * start TrackerReportService or TransparentActivity along the way. Command 0 sends nothing, 22
 * goes only to an already running service, and any other positive command is passed to
 * startForegroundServiceCompat.
 */
package com.cyvenex.geo_quest.geofamily;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.persistentsvc.PersistentService;
import com.cyvenex.geo_quest.geofamily.swversion.SwUpdateVersion;
import com.cyvenex.geo_quest.geofamily.trackeritself.TrackerReportService;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;

import java.util.List;

import app.settings.PrefsHelper;
import app.util.AppUtils;
import crypto.CipherUtils;

public class PackageReceiver extends BroadcastReceiver {

    private String logTag = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (null != intent.getAction()) {
                String action = intent.getAction().toString();
                MyApplication applicationContext = (MyApplication) context.getApplicationContext();
                switch (action) {
                    case Intent.ACTION_MY_PACKAGE_REPLACED:
                        // Notification 73 is cleared on every update, with no tracker item.
                        AppUtils.cancelTrackerNotification(context, 73, (TrackerItem) null);
                        // Stays 2 only when, in mode one, the withdrawn time has not passed but
                        // the user is not logged in.
                        int serviceCmd = 2;
                        // When nothing is stored, the version bookkeeping below is skipped
                        // entirely and nothing is written.
                        SwUpdateVersion object = (SwUpdateVersion) PrefsHelper.getObject(context.getApplicationContext(), "SW_UPDT_VRS_STT_OBJ", SwUpdateVersion.class);
                        if (object != null) {
                            // Stored (2140, 2) is rewritten as (2151, 2). Stored (2151, 1) is also
                            // rewritten. Stored (2151, 2) is left as it is and the block is
                            // skipped.
                            if (object.getVersionCode() < 2151 || object.getVersionState() == 1) {
                                if (object.getVersionState() == 1) {
                                    object.getVersionCode();
                                }
                                SwUpdateVersion update = new SwUpdateVersion(2151, 2);
                                PrefsHelper.putObject(context.getApplicationContext(), "SW_UPDT_VRS_STT_OBJ", update);
                                // Tracker notifications are only touched when both the object id
                                // and the username are set.
                                if (!TextUtils.isEmpty(applicationContext.getUserObjectId()) && !TextUtils.isEmpty(applicationContext.getUsername())) {
                                    if (applicationContext.isModeOne()) {
                                        List<String> swUpgradeTrackers = applicationContext.getSwUpdateTrackerKeys();
                                        if (swUpgradeTrackers != null) {
                                            for (String trackerObjectId : swUpgradeTrackers) {
                                                TrackerItem trackerItem = AppUtils.findTrackerItemByObjectId(context, trackerObjectId);
                                                if (trackerItem != null) {
                                                    AppUtils.cancelTrackerNotification(context, 61, trackerItem);
                                                }
                                                Integer version = applicationContext.getSwUpdateVersion(trackerObjectId);
                                                if (version != null) {
                                                    // Compares major versions by integer division: this
                                                    // build's 2151 gives 21. A tracker at 2105 also
                                                    // gives 21, so notification 62 is cleared. A tracker
                                                    // at 2049 gives 20, so it gets an update-notice push
                                                    // and notification 62 naming it. A tracker at 2200
                                                    // gives 22 and nothing happens. Trackers not found
                                                    // locally get neither a push nor a notification.
                                                    int fThis = update.getVersionCode() / 100;
                                                    int fOriginal = version / 100;
                                                    if (fOriginal == fThis) {
                                                        if (trackerItem != null) {
                                                            AppUtils.cancelTrackerNotification(context, 62, trackerItem);
                                                        }
                                                    } else {
                                                        if (fOriginal < fThis) {
                                                            if (trackerItem != null) {
                                                                new ParseDotComApi2().sendAppUpdateNoticePush(context, applicationContext.getAuthToken(), update.getVersionCode(), trackerItem);
                                                                String message1 = context.getString(R.string.SENTENCE_Your_app_has_been_updated_to_the_latest_versionC_but_the_counterpart_app_is_still_an_outdated_version);
                                                                String message2 = context.getString(R.string.Tracker) + ": " + trackerItem.trackerName;
                                                                AppUtils.showTrackerNotification(context, context.getString(R.string.Important_Notice), message1, message2, 62, trackerItem);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else if (applicationContext.isModeTwo()) {
                                        // Mode two clears notification 61 for its own tracker
                                        // item. That item may be null, in the same way the helper
                                        // is handed null for notification 73.
                                        TrackerItem trackerItem = AppUtils.findTrackerItemByUsername(context, applicationContext.getUsername());
                                        AppUtils.cancelTrackerNotification(context, 61, trackerItem);
                                    }
                                }
                            }
                        }
                        if (applicationContext.isModeOne()) {
                            // An empty withdrawn timestamp, "0" or a time not yet reached counts
                            // as not withdrawn, which gives command 1 when logged in. A time
                            // already passed gives 22.
                            if (TextUtils.isEmpty(applicationContext.getWithdrawnTimestamp()) || Long.valueOf(applicationContext.getWithdrawnTimestamp()) == 0l
                                    || Long.valueOf(applicationContext.getWithdrawnTimestamp()) >= System.currentTimeMillis()) {
                                if (!TextUtils.isEmpty(applicationContext.getUsername()) && !TextUtils.isEmpty(applicationContext.getUserObjectId())) {
                                    serviceCmd = 1;
                                }
                            } else {
                                serviceCmd = 22;
                            }
                        } else if (applicationContext.isModeTwo()) {
                            // In mode two, a withdrawn time that is set, non-zero and already
                            // passed wins over every other check and gives 22.
                            if (!TextUtils.isEmpty(applicationContext.getWithdrawnTimestamp()) && Long.valueOf(applicationContext.getWithdrawnTimestamp()) != 0l
                                    && Long.valueOf(applicationContext.getWithdrawnTimestamp()) < System.currentTimeMillis()) {
                                serviceCmd = 22;
                            } else if (TextUtils.isEmpty(applicationContext.getUserObjectId()) || TextUtils.isEmpty(applicationContext.getUsername())) {
                                TrackerItem trackerItem = AppUtils.findTrackerItemByUsername(context, applicationContext.getUsername());
                                if (trackerItem != null) {
                                    serviceCmd = trackerItem.billingData.getPairingState() == 2 ? 22 : 13;
                                } else {
                                    serviceCmd = 14;
                                }
                                Intent startMainIntent = new Intent(context, TransparentActivity.class);
                                // FLAG_ACTIVITY_NEW_TASK is required because the activity is
                                // started from a receiver's Context, not from an Activity.
                                startMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startMainIntent.setAction(Intent.ACTION_MAIN);
                                startMainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                context.startActivity(startMainIntent);
                            } else if (!applicationContext.isMainActivityForeground()) {
                                String[] columnOrigin = {"controller_username", "bill_exp_time", "pairing_state"};
                                String selection = "username=?";
                                String[] selectionArgs = {applicationContext.getUsername()};
                                Cursor cursor = context.getContentResolver().query(TrackerContentUri.contentUri, columnOrigin, selection, selectionArgs, null, null);
                                if (cursor != null) {
                                    if (cursor.getCount() == 1) {
                                        cursor.moveToFirst();
                                        boolean hasPaired = cursor.getInt(cursor.getColumnIndexOrThrow("pairing_state")) == 2;
                                        boolean billExpired = false;
                                        try {
                                            String controllerUsername = cursor.getString(cursor.getColumnIndexOrThrow("controller_username"));
                                            String expTimeStamp = cursor.getString(cursor.getColumnIndexOrThrow("bill_exp_time"));
                                            if (!(TextUtils.isEmpty(controllerUsername) || TextUtils.isEmpty(expTimeStamp))) {
                                                if (Long.valueOf(CipherUtils.decrypt(controllerUsername, expTimeStamp)) <= System.currentTimeMillis()) {
                                                    billExpired = true;
                                                }
                                            }
                                        } catch (Exception ignored) {
                                            ignored.printStackTrace();
                                        }
                                        if (!billExpired && !hasPaired) {
                                            Intent responseIntent = new Intent(context, TrackerReportService.class);
                                            if (!AppUtils.isServiceRunning(context, TrackerReportService.class)) {
                                                AppUtils.startForegroundServiceCompat(context, responseIntent, logTag + "1");
                                            }
                                        }
                                        // 22 when paired or when the bill is not expired; 11 only
                                        // when unpaired and expired. For example, an unpaired row
                                        // whose decrypt fails leaves billExpired false, which both
                                        // starts the report service and gives 22.
                                        if (hasPaired || !billExpired) {
                                            serviceCmd = 22;
                                        } else {
                                            serviceCmd = 11;
                                        }

                                    } else {
                                        // A row count other than 1 gives 12.
                                        serviceCmd = 12;
                                    }
                                    cursor.close();
                                } else {
                                    // No cursor means no command.
                                    serviceCmd = 0;
                                }
                            } else {
                                // While the main activity is in the foreground, mode two sends no
                                // command.
                                serviceCmd = 0;
                            }
                        } else {
                            // Neither mode one nor mode two sends no command.
                            serviceCmd = 0;
                        }
                        if (serviceCmd > 0) {
                            // Command 22 is delivered only to a service that is already running;
                            // this receiver never starts PersistentService just for it.
                            if (serviceCmd == 22) {
                                if (AppUtils.isServiceRunning(context, PersistentService.class)) {
                                    Intent persistIntent = new Intent(context, PersistentService.class);
                                    persistIntent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", serviceCmd);
                                    AppUtils.startForegroundServiceCompat(context, persistIntent, logTag + "2");
                                }
                            } else {
                                // Every other positive command is passed to
                                // startForegroundServiceCompat whether or not the service is
                                // running. For example, mode one, a withdrawn timestamp of "0" and
                                // a logged-in user give command 1 here.
                                Intent persistIntent = new Intent(context, PersistentService.class);
                                persistIntent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", serviceCmd);
                                AppUtils.startForegroundServiceCompat(context, persistIntent, logTag + "3");
                            }
                        }
                        break;
                }
            }
        }
    }
}
