/*
 * Handles five app-specific broadcast actions, matched by exact action string, and decides what to
 * do from state held by MyApplication. In mode two it can start TrackerReportService after
 * checking this user's row in the tracker content provider, or show a tracker notification. It
 * also forwards an SMS id over EventBus to whichever screen is open. Two notification actions read
 * a notification id from a bundle, dismiss that notification and, depending on the mode and the
 * id's last three digits, advance a registration status or tell PersistentService and the server
 * about the pairing result. Intents with no action, or with an unlisted action, do nothing.
 */
package com.cyvenex.geo_quest.geofamily;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.persistentsvc.PersistentService;
import com.cyvenex.geo_quest.geofamily.trackeritself.TrackerReportService;

import app.util.AppUtils;
import crypto.CipherUtils;
import events.SystemEvent;
import notify.NotificationHelper;
import org.greenrobot.eventbus.EventBus;

public class OverallReceiver extends BroadcastReceiver {

    /**
     * A digit is appended to this tag at each call of startForegroundServiceCompat, which tells
     * the call sites apart.
     */
    private String logTag = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (null != intent.getAction()) {
                String action = intent.getAction().toString();
                // The cast requires the application object to be a MyApplication.
                MyApplication applicationContext = (MyApplication) context.getApplicationContext();
                switch (action) {
                    // Acts only in mode two and only when both the user object id and the username
                    // are set. It starts TrackerReportService when this user's tracker row is
                    // neither paired nor bill-expired.
                    case "com.cyvenex.geo_quest.geofamily.action.JACT_TRSNDDBSYSMYDS":
                        if (applicationContext.isModeTwo()) {
                            if (!TextUtils.isEmpty(applicationContext.getUserObjectId()) && !TextUtils.isEmpty(applicationContext.getUsername())) {
                                String[] columnOrigin = {"controller_username", "bill_exp_time", "pairing_state"};
                                String selection = "username=?";
                                String[] selectionArgs = {applicationContext.getUsername()};
                                Cursor cursor = context.getContentResolver().query(TrackerContentUri.contentUri, columnOrigin, selection, selectionArgs, null, null);
                                if (cursor != null) {
                                    // Exactly one row is required; zero or several rows start
                                    // nothing, and the cursor is still closed afterwards.
                                    if (cursor.getCount() == 1) {
                                        cursor.moveToFirst();
                                        // A pairing_state of 2 is the only value counted as
                                        // paired.
                                        boolean hasPaired = cursor.getInt(cursor.getColumnIndexOrThrow("pairing_state")) == 2;
                                        boolean billExpired = false;
                                        // Passes controller_username and bill_exp_time to
                                        // CipherUtils.decrypt and parses the result as epoch
                                        // milliseconds; a value equal to the current time already
                                        // counts as expired. An empty value or any exception
                                        // leaves billExpired false, so the service can still be
                                        // started. Such exceptions include a decrypt failure or a
                                        // non-numeric result.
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
                                            // Started only when not already running; the tag ends
                                            // in "2".
                                            if (!AppUtils.isServiceRunning(context, TrackerReportService.class)) {
                                                AppUtils.startForegroundServiceCompat(context, responseIntent, logTag + "2");
                                            }
                                        }
                                    }
                                    cursor.close();
                                }
                            }
                        }
                        break;
                    case "com.cyvenex.geo_quest.geofamily.action.JACT_TRKRPHNNMCHGSSSNTEMRHON":
                        if (applicationContext.isModeTwo()) {
                            // Only mode two shows this notification, with id 53 and an empty
                            // second line; in other modes the broadcast is ignored.
                            AppUtils.showTrackerNotification(context, context.getString(R.string.Alert), context.getString(R.string.SENTENCE_My_phone_number_has_been_changedD_To_keep_connection_with_the_controller_user), "", 53, null);
                        }
                        break;
                    case "com.cyvenex.geo_quest.geofamily.action.JACT_SSMSGTTSNTSTMS": {
                        // A missing extra gives 0, which is forwarded unchanged. The tracker list
                        // takes precedence: type 20 goes out if it is open, otherwise type 21 if
                        // the main activity is open, and if neither is open the id is dropped.
                        int trackerSmsId = intent.getIntExtra("TRASSSMSGIDMS", 0);
                        if (applicationContext.isTrackerListOpen()) {
                            EventBus.getDefault().post(new SystemEvent(20, 1, trackerSmsId));
                        } else if (applicationContext.isMainActivityOpen()) {
                            EventBus.getDefault().post(new SystemEvent(21, 1, trackerSmsId));
                        }
                        break;
                    }
                    case "com.cyvenex.geo_quest.geofamily.action.JACT_NTFSWPFICTIPE": {
                        // getInt returns 0 when the key is absent, so 0 is treated as "no
                        // notification" and the whole branch is skipped.
                        Bundle bundle = intent.getBundleExtra("com.cyvenex.geo_quest.geofamily.parsepush.action.BDNTFIAXCTNDTXTRNOI");
                        if (bundle != null) {
                            int openNotificationId = bundle.getInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI");
                            if (openNotificationId != 0) {
                                // From Android O, cancellation goes through the preference helper;
                                // earlier versions use NotificationHelper.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    applicationContext.getPreferenceHelper().cancelNotification(openNotificationId);
                                } else {
                                    NotificationHelper.cancelNotification(context, openNotificationId);
                                }
                                if (applicationContext.isModeOne()) {
                                    // The last three decimal digits select the kind and the rest
                                    // is an index. For example, id 12008 gives 12008 % 1000 = 8
                                    // and fInt = 12. A status of 0 moves to 1; null or any other
                                    // status is left alone. The null check comes first because
                                    // unboxing a null Integer would throw.
                                    if (openNotificationId % 1000 == 8) {
                                        int fInt = openNotificationId / 1000;
                                        if (applicationContext.getRegistrationStatus(fInt) != null && applicationContext.getRegistrationStatus(fInt) == 0) {
                                            applicationContext.putRegistrationStatus(fInt, 1);
                                        }
                                    }
                                } else if (applicationContext.isModeTwo() && openNotificationId % 1000 == 1) {
                                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    if (notificationManager != null) {
                                        notificationManager.cancel(openNotificationId);
                                    }
                                    // Command 12 when logged in, 14 otherwise. It is delivered
                                    // only when PersistentService is already running, so this
                                    // broadcast never starts that service.
                                    int serviceCmd = !TextUtils.isEmpty(applicationContext.getUserObjectId()) && !TextUtils.isEmpty(applicationContext.getUsername()) ? 12 : 14;
                                    if (AppUtils.isServiceRunning(context, PersistentService.class)) {
                                        Intent persistIntent = new Intent(context, PersistentService.class);
                                        persistIntent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", serviceCmd);
                                        AppUtils.startForegroundServiceCompat(context, persistIntent, logTag + "1");
                                    }
                                    // Type 25 is posted only while the main activity is in the
                                    // foreground.
                                    if (applicationContext.isMainActivityForeground()) {
                                        EventBus.getDefault().post(new SystemEvent(25, 0, 0));
                                    }
                                    // These extras are passed as they are, and may be null if the
                                    // sender left them out. The push is sent with code 3.
                                    String controllerPhoneNumber = bundle.getString("NTRLRTLNMBRLR");
                                    String trackerName = bundle.getString("TRKRNMCKE");
                                    String trackerObjectId = bundle.getString("TRKRITMBJCTIDTMR");
                                    String trackerPhotoFile = bundle.getString("TRKRPHTFLEOR");
                                    new ParseDotComApi2().sendPairingResultPush(context, controllerPhoneNumber, trackerName, trackerObjectId, trackerPhotoFile, 3);
                                }
                            }
                        }
                        break;
                    }
                    // Works like the previous action, but only in mode one does anything beyond
                    // the cancel. For ids ending in 008 it moves a status of 0 or 1 to 2 and
                    // leaves 2 or higher unchanged; for example, id 5008 updates index 5. It then
                    // cancels the notification through NotificationManager whatever the status
                    // was.
                    case "com.cyvenex.geo_quest.geofamily.action.JACT_NTFSSSRNSFFSNE": {
                        Bundle bundleDx = intent.getBundleExtra("com.cyvenex.geo_quest.geofamily.parsepush.action.BDNTFIAXCTNDTXTRNOI");
                        if (bundleDx != null) {
                            int openNotificationId = bundleDx.getInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI");
                            if (openNotificationId != 0) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    applicationContext.getPreferenceHelper().cancelNotification(openNotificationId);
                                } else {
                                    NotificationHelper.cancelNotification(context, openNotificationId);
                                }
                                if (applicationContext.isModeOne()) {
                                    if (openNotificationId % 1000 == 8) {
                                        int fInt = openNotificationId / 1000;
                                        if (applicationContext.getRegistrationStatus(fInt) != null) {
                                            int status = applicationContext.getRegistrationStatus(fInt);
                                            if (status == 0 || status == 1) {
                                                applicationContext.putRegistrationStatus(fInt, 2);
                                            }
                                        }
                                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                        if (notificationManager != null) {
                                            notificationManager.cancel(openNotificationId);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

}
