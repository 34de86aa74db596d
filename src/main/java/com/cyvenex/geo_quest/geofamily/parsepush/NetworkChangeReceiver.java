/*
 * Reacts to system broadcasts (Wi-Fi state, location provider changes, shutdown, boot, locale
 * change) by updating app login and pairing state, reporting pairing status through
 * ParseDotComApi2, showing or cancelling the tracker alert notification, and starting or messaging
 * TrackerReportService and PersistentService. Each broadcast first loads the single tracker row
 * for the current user in mode two, which sets currentTracker, expired and the paired bit in flag
 * for the branch that follows. Location provider changes are debounced: the receiver records the
 * provider bits in the static providerFlags and schedules a Timer task four seconds out. That task
 * posts a message to a main-looper handler, which runs handleLocationCheck against the last
 * recorded bits and the tracker loaded by the broadcast that scheduled it.
 */
package com.cyvenex.geo_quest.geofamily.parsepush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TopLevelOverallReceiver;
import com.cyvenex.geo_quest.geofamily.TransparentActivity;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.parsepush.worker.TrackersCheckWorker;
import com.cyvenex.geo_quest.geofamily.persistentsvc.PersistentService;
import com.cyvenex.geo_quest.geofamily.trackeritself.TrackerReportService;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import app.settings.PrefsHelper;
import app.util.AppUtils;
import app.util.CustomToast;
import events.SystemEvent;
import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    /**
     * Set on every onReceive and read later by handleLocationCheck, so the delayed check uses the
     * context of the last broadcast this instance handled.
     */
    private Context context;
    private String tag = getClass().getSimpleName();

    /**
     * Created lazily on the first PROVIDERS_CHANGED broadcast; scheduleCheck needs it to be
     * non-null before its task runs.
     */
    private ReceiverHandler handler;
    /**
     * Non-null only while a delayed provider check is pending; handleLocationCheck cancels and
     * clears it, which lets the next provider change schedule again.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * Bit 0x1 is the GPS provider and bit 0x2 the network provider, as sampled on the latest
     * PROVIDERS_CHANGED broadcast. It is static, so every receiver instance shares the same value.
     */
    private static int providerFlags = 0x0;
    /**
     * Static guard shared by all instances: while true, no instance schedules another delayed
     * check, so several provider changes inside the four-second window collapse into one check.
     */
    private static boolean timerScheduled = false;
    /**
     * Filled only by the mode-two tracker query in onReceive; handleLocationCheck returns early
     * when it is still null.
     */
    private TrackerItem currentTracker = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
            return;

        Intent startIntent;
        String action = intent.getAction();

        if (action == null)
            return;

        // A new API helper is created for each broadcast; every pairing-status update in this
        // method goes through it.
        ParseDotComApi2 parse = new ParseDotComApi2();
        this.context = context;

        // The application object must be MyApplication, or the cast throws ClassCastException
        // before any broadcast is handled.
        final MyApplication myApp = (MyApplication) context.getApplicationContext();

        // Operation mode 0 stops handling of every action, boot and shutdown included.
        if (myApp.getOperationMode() == 0)
            return;

        // Bit 0x1 here means the loaded tracker has pairing state 2. Later branches reuse the same
        // variable for other purposes: as a provider mask on Wi-Fi changes and as the saved login
        // status on shutdown.
        int flag = 0x0;
        boolean expired = false;

        if (myApp.isModeTwo())
        {
            String selection = "username=?";
            String[] selectionArgs = {String.valueOf(myApp.getUsername())};
            // Selects the tracker rows whose username matches the current user; the selection
            // argument is bound, not concatenated.
            Cursor cursor = context.getContentResolver().query(TrackerContentUri.contentUri, DatabaseColumns.trackerColumns, selection, selectionArgs, null, null);

            if (null != cursor)
            {
                try
                {
                    int count = cursor.getCount();

                    // Zero rows leave currentTracker null, expired false and flag 0, and the
                    // branches below skip every tracker-specific step.
                    switch (count)
                    {
                        case 0:
                            break;

                        case 1: // normal case
                            cursor.moveToFirst();
                            currentTracker = TrackerItem.fromCursor(cursor);
                            expired = currentTracker.isServicePeriodExpired();

                            // Pairing state 2 sets the paired bit; on boot, a paired tracker skips
                            // the SIM and service checks further down.
                            if (currentTracker.billingData.getPairingState() == 2)
                                flag = 0x1; // we are paired currently
                            break;

                        // When more than one row matches, the loop walks from the last row back to
                        // the first. It deletes every row except the first and keeps the first as
                        // currentTracker. Example with three rows: the last row (i=0) and the
                        // middle row (i=1) are deleted, and the first row is reached with i=2,
                        // which equals count-1, so it is kept and the loop breaks.
                        default: // something weird happened, keep the first row and remove the others
                            int i = 0;

                            cursor.moveToLast();
                            do
                            {
                                currentTracker = TrackerItem.fromCursor(cursor);
                                // The row id is narrowed to int because the per-tracker app maps
                                // below are keyed by int.
                                int id = (int) cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

                                if (i == count - 1)
                                {
                                    // Only the kept row decides expired and the paired bit; the
                                    // deleted rows never affect them.
                                    expired = currentTracker.isServicePeriodExpired();

                                    if (currentTracker.billingData.getPairingState() == 2)
                                        flag = 0x1; // we are paired currently

                                    break;
                                }

                                // Deletes one row by id through the content provider while the
                                // cursor over the same query stays open.
                                selection = "_id=" + id;
                                context.getContentResolver().delete(TrackerContentUri.contentUri, selection, null);

                                // Clears every app-level entry tied to the deleted row. Some
                                // entries are keyed by row id and others by objectId, so both keys
                                // are used.
                                myApp.removePrivacyPermission(id);
                                myApp.removePrangstsEntry(currentTracker.objectId);
                                myApp.putSwUpdateVersion(currentTracker.objectId, null);
                                myApp.putRegistrationStatus(id, null);
                                myApp.removeTrackerStatus(currentTracker.objectId);
                                myApp.removeSsstTime(currentTracker.objectId);
                                myApp.removeSscadEntry(currentTracker.objectId);
                                i++;
                            } while (cursor.moveToPrevious());
                    } // end switch
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // The cursor is closed on every path, including after an exception.
                    cursor.close();
                }
            }
        }

        int userMsg;

        if (action.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION))
        {
            // Discards the paired bit so that flag can serve as a GPS/network mask for the Wi-Fi
            // branches.
            flag = 0;
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            switch (wifiState)
            {
                // When Wi-Fi turns off while "scan always available" is also off, the code works
                // out which location providers remain and reports the degraded state.
                case WifiManager.WIFI_STATE_DISABLED:
                    // nothing to report while Wi-Fi scanning stays available
                    WifiManager wim = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // When scanning stays available with Wi-Fi off, the method returns without
                    // reporting anything.
                    boolean wifiScannerOn = wim != null && wim.isScanAlwaysAvailable();

                    if (wifiScannerOn)
                        return;
                    if (!myApp.isModeTwo())
                        return;

                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                    if (locationManager != null)
                    {
                        boolean gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        boolean networkStatus = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                        // GPS sets 0x1 and network location sets 0x2, so flag ends up 0, 1, 2 or
                        // 3.
                        if (gpsStatus)
                            flag |= 0x1;
                        if (networkStatus)
                            flag |= 0x2;
                    }

                    // With both providers off there is nothing to report from this branch.
                    if (flag == 0)
                        return;

                    // The mask maps to a status code. 3 (both on) gives 7, 2 (network only) gives
                    // 4, and 1 (GPS only) leaves -1, which the switch below ignores.
                    userMsg = -1;

                    if ((flag & 0x1) != 0)
                    {
                        if ((flag & 0x2) != 0)
                            userMsg = 7;
                    }
                    else if ((flag & 0x2) != 0)
                        userMsg = 4;

                    // Only login status 1 goes on to report or notify.
                    if (myApp.getLoginStatus() != 1)
                        return;

                    switch (userMsg)
                    {
                        case 4:
                        case 7:
                            // The pairing status is sent only when a network is available and the
                            // service period has not expired. The alert notification with id 59 is
                            // shown whenever a tracker is loaded, whether or not a network is
                            // available.
                            if (AppUtils.isNetworkAvailable(this.context))
                            {
                                if (!expired)
                                    parse.updatePairingStatus(this.context, myApp.getAuthToken(),
                                            myApp.getUsername(), userMsg);
                            }

                            if (currentTracker != null)
                                AppUtils.showTrackerNotification(this.context, this.context.getString(R.string.Alert),
                                        this.context.getString(R.string.SENTENCE_Both_Wi_Fi_and_the_Wi_Fi_scanning_of_location_were_set_to_disabled),
                                        "", 59, currentTracker);
                            break;
                    }
                    break;

                // Wi-Fi turned back on: the same provider sampling as the disabled case, but it
                // maps to the recovered status codes and clears the alert notification.
                case WifiManager.WIFI_STATE_ENABLED:
                    WifiManager wim1 = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    boolean wifiScannerOn1 = wim1 != null && wim1.isScanAlwaysAvailable();

                    if (wifiScannerOn1)
                        return;
                    if (!myApp.isModeTwo())
                        return;

                    LocationManager locationManager1 = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                    if (locationManager1 != null)
                    {
                        boolean gpsStatus = locationManager1.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        boolean networkStatus = locationManager1.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                        if (gpsStatus)
                            flag |= 0x1;
                        if (networkStatus)
                            flag |= 0x2;
                    }

                    if (flag == 0)
                        return;

                    userMsg = -1;

                    // Example: GPS and network both on gives flag 3 and userMsg 6. Network only
                    // gives 3. GPS only leaves -1, so nothing is sent and the notification stays
                    // as it was.
                    if ((flag & 0x1) != 0)
                    {
                        if ((flag & 0x2) != 0)
                            userMsg = 6;
                    } else if ((flag & 0x2) != 0)
                        userMsg = 3;

                    if (myApp.getLoginStatus() == 1)
                    {
                        switch (userMsg)
                        {
                            case 6:
                                if (AppUtils.isNetworkAvailable(this.context))
                                {
                                    if (!expired)
                                        parse.updatePairingStatus(this.context, myApp.getAuthToken(),
                                                myApp.getUsername(), 6);
                                }
                                // Cancels notification id 59. currentTracker may be null here if
                                // no tracker row was loaded.
                                AppUtils.cancelTrackerNotification(this.context, 59, currentTracker);
                                break;

                            case 3:
                                if (AppUtils.isNetworkAvailable(this.context))
                                {
                                    if (!expired)
                                        parse.updatePairingStatus(this.context, myApp.getAuthToken(),
                                                myApp.getUsername(), 3);
                                }
                                AppUtils.cancelTrackerNotification(this.context, 59, currentTracker);
                                break;
                        }
                    }
                    break;
            }
        } else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION))
        {
            // The handler is bound to the main looper, so handleLocationCheck runs on the main
            // thread even though the Timer fires on its own background thread.
            if (handler == null)
                handler = new ReceiverHandler(Looper.getMainLooper(), this);
            // A check is scheduled only when none is pending, both globally (the static flag) and
            // on this instance (timer and task both null). The handler and timer must exist before
            // scheduleCheck, which uses both.
            if (!timerScheduled && timer == null && timerTask == null)
            {
                timerScheduled = true;
                timer = new Timer();
                scheduleCheck();
            }

            // The provider bits are recomputed on every provider broadcast, even when a check is
            // already pending, so the delayed check sees the state from the last change. If the
            // LocationManager is unavailable, the bits stay 0, which the check treats as location
            // off.
            providerFlags = 0x0;
            LocationManager locationManager2 = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager2 != null)
            {
                boolean gpsStatus = locationManager2.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkStatus = locationManager2.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (gpsStatus)
                    providerFlags |= 0x1;
                else
                    providerFlags &= ~0x1;
                if (networkStatus)
                    providerFlags |= 0x2;
                else
                    providerFlags &= ~0x2;
            }
        } else if (action.equals(Intent.ACTION_SHUTDOWN) || action.equals("android.intent.action.QUICKBOOT_POWEROFF") ||
                action.equals("com.htc.intent.action.QUICKBOOT_POWEROFF"))
        {
            // notify the counterpart that we went offline
            myApp.flagR = true;
            // flag now holds the login status from before shutdown, and status 3 is written in its
            // place; the boot branch reads status 3 to know a shutdown happened.
            flag = myApp.getLoginStatus();
            myApp.setLoginStatus(3);

            if (myApp.isModeTwo())
            {
                // The power-off pairing status is sent only when the user was logged in (status 1)
                // and the service period has not expired. The toast and notification 79 appear
                // only when a network is available, but updatePairingStatus is called either way.
                if (flag == 1 && !expired)
                {
                    if (AppUtils.isNetworkAvailable(this.context))
                    {
                        CustomToast.showLong(this.context.getApplicationContext(),
                                this.context.getString(R.string.The_power_OFF_state_has_been_sent_to_the_counterpart_userD));
                        AppUtils.showTrackerNotification(this.context.getApplicationContext(), this.context.getString(R.string.Status_Sent),
                                this.context.getString(R.string.The_power_OFF_state_has_been_sent_to_the_counterpart_userD),
                                "", 79, null);
                    }

                    parse.updatePairingStatus(this.context, myApp.getAuthToken(), myApp.getUsername(), 1);
                }
                // Posted on the default EventBus in mode two, whether or not a status was sent.
                EventBus.getDefault().post(new SystemEvent(3, 0, 0));
            }

            // clean privacy permission polls, if any
            if (myApp.getPrivacyPermissionMap() != null && myApp.getPrivacyPermissionMap().size() > 0)
            {
                // The keys are copied into an array first, so removePrivacyPermission does not
                // modify the key set while it is being iterated.
                Integer[] keys = myApp.getPrivacyPermissionMap().keySet().toArray(new Integer[0]);

                for (int key : keys)
                    myApp.removePrivacyPermission(key);
            }
        } else if (action.equals(Intent.ACTION_BATTERY_LOW))
        {
            if (myApp.isModeTwo())
                myApp.getLoginStatus();
        } else if (action.equals(Intent.ACTION_BATTERY_OKAY))
        {
            if (myApp.isModeTwo())
                myApp.getLoginStatus();
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals("android.intent.action.QUICKBOOT_POWERON") ||
                action.equals("com.htc.intent.action.QUICKBOOT_POWERON"))
        {
            // Boot handling covers the platform boot action and both quick-boot power-on actions.
            myApp.isNetworkChecked = true;
            int state;

            if (myApp.isModeTwo())
            {
                // Status 3 is the value written by the shutdown branch. With flagQ set, the status
                // is rebuilt from stored identity: object id present gives 1, username only gives
                // 2, neither gives 0.
                if (myApp.getLoginStatus() == 3)
                {
                    if (myApp.flagQ)
                    {
                        if (!TextUtils.isEmpty(myApp.getUserObjectId()))
                            myApp.setLoginStatus(1);
                        else if (!TextUtils.isEmpty(myApp.getUsername()))
                            myApp.setLoginStatus(2);
                        else
                            myApp.setLoginStatus(0);

                        // Only a restored status of 1 and an unexpired service period send pairing
                        // status 0; flagQ is then cleared, so this runs once per set.
                        if (myApp.getLoginStatus() == 1 && !expired)
                            parse.updatePairingStatus(context, myApp.getAuthToken(), myApp.getUsername(), 0);
                        myApp.flagQ = false;
                    }
                    else
                    {
                        // Without flagQ, flagP is set. Status 3 becomes 1 only when a user object
                        // id exists; otherwise it stays 3.
                        myApp.flagP = true;
                        // resume from where we were: we were logged in
                        if (!TextUtils.isEmpty(myApp.getUserObjectId()))
                            myApp.setLoginStatus(1);
                    }
                }
                else if (myApp.getLoginStatus() == 1)
                {
                    // A user who was still at status 1 at boot (no shutdown broadcast recorded)
                    // gets the same flagQ or flagP handling, without the status being rebuilt.
                    if (myApp.flagQ)
                    {
                        if (myApp.getLoginStatus() == 1 && !expired)
                            parse.updatePairingStatus(context, myApp.getAuthToken(), myApp.getUsername(), 0);
                        myApp.flagQ = false;
                    }
                    else
                    {
                        myApp.flagP = true;
                    }
                }
            }

            // re-schedule the alarm only if it is not already pending
            if (!TopLevelOverallReceiver.hasPendingAlarm(context, 1))
            {
                if (TopLevelOverallReceiver.isDailyCheckDue())
                {
                    TopLevelOverallReceiver.scheduleDailyAlarm(context, 1);
                }
                else
                {
                    TopLevelOverallReceiver.runDailyTasks(context);
                }
            }

            // state chooses what PersistentService is told below. 0 means nothing is sent; 22 is
            // sent only to a service that is already running; any other positive value starts the
            // service.
            if (myApp.isModeOne())
            {
                // The stored withdrawn timestamp counts as active when it is empty, zero, or not
                // yet reached. A non-empty value must parse as a long, or Long.valueOf throws
                // NumberFormatException.
                if (TextUtils.isEmpty(myApp.getWithdrawnTimestamp()) ||
                        Long.valueOf(myApp.getWithdrawnTimestamp()) == 0L || Long.valueOf(myApp.getWithdrawnTimestamp()) >= System.currentTimeMillis())
                {
                    // Example: username and object id both stored gives state 1; either one
                    // missing gives state 2.
                    if (!TextUtils.isEmpty(myApp.getUsername()) && !TextUtils.isEmpty(myApp.getUserObjectId()))
                        state = 1;
                    else
                        state = 2;
                }
                else
                    state = 22;
            }
            else if (!myApp.isModeTwo())
            {
                state = 0;
            }
            else
            {
                // here we need to test for the presence of the sim
                // if it is not present, let him initiate the app from transparent activity
                if (TextUtils.isEmpty(myApp.getWithdrawnTimestamp()) ||
                        Long.valueOf(myApp.getWithdrawnTimestamp()) == 0L || Long.valueOf(myApp.getWithdrawnTimestamp()) >= System.currentTimeMillis())
                {
                    // Missing identity in mode two: a matching tracker row in pairing state 2
                    // gives 22, any other tracker row gives 13, and no row gives 14.
                    // TransparentActivity is launched in all three cases.
                    if (TextUtils.isEmpty(myApp.getUserObjectId()) || TextUtils.isEmpty(myApp.getUsername()))
                    {
                        // user not registered
                        TrackerItem tracker = AppUtils.findTrackerItemByUsername(context, myApp.getUsername());

                        if (tracker != null)
                        {
                            if (tracker.billingData.getPairingState() == 2)
                                state = 22;
                            else
                                state = 13;
                        }
                        else
                            state = 14;

                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver
                        // context, which has no task of its own.
                        Intent transparentIntent = new Intent(context, TransparentActivity.class);
                        transparentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        transparentIntent.setAction(Intent.ACTION_MAIN);
                        transparentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        context.startActivity(transparentIntent);
                    }
                    else
                    {
                        boolean need_to_install;

                        // need_to_install is false only when the current Parse installation has an
                        // object id and a device token, and its id matches the one stored under
                        // PRS_INSTL_OBJ_ID. Without a network, the install check is deferred
                        // through setInstallRetryActive and the boot continues as if no install
                        // were needed.
                        if (AppUtils.isNetworkAvailable(context))
                        {
                            ParseObject parseObject = ParseInstallation.getCurrentInstallation();
                            String installationObjectId = parseObject.getObjectId();

                            String s = PrefsHelper.getString2(context.getApplicationContext(), "PRS_INSTL_OBJ_ID", "");

                            if (!TextUtils.isEmpty(installationObjectId) && !TextUtils.isEmpty((String) parseObject.get("deviceToken")))
                            {
                                if (!TextUtils.isEmpty(s) && s.equals(installationObjectId))
                                {
                                    need_to_install = false;
                                    // A matching stored installation id sets pendingCount to 4 on
                                    // the application.
                                    myApp.pendingCount = 4;
                                }
                                else
                                {
                                    need_to_install = true;
                                    String _UC_DeviceToken = (String) parseObject.get("deviceToken");
                                    String _GCMSenderId = (String) parseObject.get("GCMSenderId");
                                }
                            }
                            else
                                need_to_install = true;
                        }
                        else
                        {
                            // if network is not available, dont break the app
                            myApp.setInstallRetryActive(true);
                            need_to_install = false;
                        }

                        // flag here still holds only the paired bit from the tracker query, so
                        // this block runs only for a loaded, unexpired tracker that is not in
                        // pairing state 2.
                        if (currentTracker != null && !expired && flag == 0)
                        {
                            // check for the presence of sim, if not, let the user resolve it
                            boolean requires_UI = false;
                            String subscriberId;

                            // requires_UI becomes true when the SIM is not ready, when it reports
                            // no subscription id, or when the stored ICCID or phone number no
                            // longer matches the current SIM.
                            String _ICCID_Number = myApp.getIccid();

                            if (AppUtils.isSimReady(context))
                            {
                                if (!TextUtils.isEmpty(_ICCID_Number))
                                {
                                    subscriberId = AppUtils.getSimSubscriptionId(context);

                                    if (TextUtils.isEmpty(subscriberId))
                                    {
                                        CustomToast.showLong(context.getApplicationContext(), context.getString(R.string.Your_SIM_card_does_not_contain_valid_IDD));
                                        requires_UI = true;
                                    }
                                    else
                                    {
                                        // The current subscription id is stored on the app before
                                        // it is compared with the stored ICCID; any mismatch
                                        // routes the user to TransparentActivity.
                                        myApp.currentIccid = subscriberId;

                                        if (!TextUtils.isEmpty(subscriberId))
                                            if (!_ICCID_Number.equals(myApp.currentIccid))
                                                requires_UI = true;
                                    }
                                }
                                else
                                {
                                    subscriberId = AppUtils.getSimSubscriptionId(context);

                                    if (TextUtils.isEmpty(subscriberId))
                                    {
                                        CustomToast.showLong(context, context.getString(R.string.Your_SIM_card_does_not_contain_valid_IDD));
                                        requires_UI = true;
                                    }
                                    else
                                    {
                                        myApp.currentIccid = subscriberId;
                                        // With no stored ICCID, the stored phone number is
                                        // compared instead. The comparison is skipped when either
                                        // number is empty, and a SIM that is no longer ready
                                        // forces the UI.
                                        String _PHN = myApp.getPhoneNumber();

                                        if (!TextUtils.isEmpty(_PHN))
                                        {
                                            String currentPhoneNumber = AppUtils.getOwnPhoneNumber(context);

                                            if (AppUtils.isSimReady(context))
                                            {
                                                if (!TextUtils.isEmpty(currentPhoneNumber) && !TextUtils.isEmpty(_PHN))
                                                    if (!_PHN.equals(currentPhoneNumber))
                                                        requires_UI = true;
                                            }
                                            else
                                                requires_UI = true;
                                        }
                                    }
                                }
                            }
                            else
                                requires_UI = true;

                            // When no UI and no install are needed, TrackerReportService is
                            // started only if it is not already running, so repeated boots do not
                            // start it twice.
                            if (!requires_UI && !need_to_install)
                            {
                                // most likely the normal case happen

                                if (!AppUtils.isServiceRunning(context, TrackerReportService.class))
                                {
                                    startIntent = new Intent(context, TrackerReportService.class);
                                    // The tag with a distinct digit labels each foreground-start
                                    // call site in this receiver.
                                    AppUtils.startForegroundServiceCompat(context, startIntent, tag + 1);
                                }

                            } // need to start the main activity for getting info
                            else
                            {
                                Intent transparentIntent = new Intent(context, TransparentActivity.class);
                                transparentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                transparentIntent.setAction(Intent.ACTION_MAIN);
                                transparentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                context.startActivity(transparentIntent);
                            }
                        }
                        else
                        {
                            // For a missing, expired or paired tracker, TransparentActivity opens
                            // only when the installation must be redone.
                            if (need_to_install)
                            {
                                Intent transparentIntent = new Intent(context, TransparentActivity.class);
                                transparentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                transparentIntent.setAction(Intent.ACTION_MAIN);
                                transparentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                context.startActivity(transparentIntent);
                            }
                        }

                        // State 11 is chosen only for an unpaired tracker whose service period has
                        // expired; every other registered case yields 22.
                        if (flag == 0 && expired)
                            state = 11;
                        else
                            state = 22;
                    }
                }
                else
                    state = 22;
            }

            if (state > 0)
            {
                // State 22 is delivered only to a PersistentService that is already running; any
                // other positive state starts the service with that value.
                if (state == 22)
                {
                    if (AppUtils.isServiceRunning(context, PersistentService.class))
                    {
                        startIntent = new Intent(context, PersistentService.class);
                        // The state is passed to the service as an int extra.
                        startIntent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", state);
                        AppUtils.startForegroundServiceCompat(context, startIntent, tag + 2);
                    }
                } else
                {
                    startIntent = new Intent(context, PersistentService.class);
                    startIntent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", state);
                    AppUtils.startForegroundServiceCompat(context, startIntent, tag + 3);
                }
            }

            // enqueue the trackers check worker
            TrackersCheckWorker.enqueue(context, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI", null);

        } else if (action.equals(Intent.ACTION_LOCALE_CHANGED))
        {
            // Notification channels exist only from API 26, so they are recreated only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                myApp.getPreferenceHelper().createNotificationChannels(context);
            }

            if (myApp.isModeTwo())
            {
                // In mode two a running TrackerReportService takes priority; PersistentService is
                // told only when the report service is not running. Neither service is started by
                // a locale change.
                if (AppUtils.isServiceRunning(context, TrackerReportService.class))
                {
                    Intent startIntent1 = new Intent(context, TrackerReportService.class);
                    startIntent1.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                    startIntent1.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 18);
                    AppUtils.startForegroundServiceCompat(context, startIntent1, tag + 4);
                } else if (AppUtils.isServiceRunning(context, PersistentService.class))
                {
                    Intent startIntent1 = new Intent(context, PersistentService.class);
                    startIntent1.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", 21);
                    AppUtils.startForegroundServiceCompat(context, startIntent1, tag + 5);
                }
            }
            else if (myApp.isModeOne())
            {
                if (AppUtils.isServiceRunning(context, PersistentService.class))
                {
                    Intent startIntent1 = new Intent(context, PersistentService.class);
                    startIntent1.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", 21);
                    AppUtils.startForegroundServiceCompat(context, startIntent1, tag + 6);
                }
            }
        }
    }

    /**
     * Runs on the main thread when the delayed provider check fires. It maps the recorded provider
     * bits and Wi-Fi availability to a status code, then updates the alert notification, tells a
     * running TrackerReportService which provider to use, and reports the status when logged in.
     */
    private void handleLocationCheck(Message msg)
    {
        if (msg.what == 1)
        {
            // The pending state is cleared first so that the next provider change can schedule a
            // new check, even if this method returns early below.
            timerScheduled = false;
            cancelScheduledCheck();
            // The timer is cancelled and dropped so that its thread does not linger; scheduling
            // always creates a new Timer.
            timer.cancel();
            timer = null;

            if (currentTracker == null)
                return;
            if (context == null)
                return;

            final MyApplication myApp = (MyApplication) context.getApplicationContext();
            int userMsg;

            if (myApp.isModeTwo())
            {
                boolean expired = false;

                try
                {
                    // A failure while reading the service period is logged and counts as not
                    // expired.
                    expired = currentTracker.isServicePeriodExpired();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                int trackerType = currentTracker.trackerLocType;
                int provider = 0;

                // Mapping of the bits to userMsg: GPS only gives 5; GPS and network give 6 when
                // Wi-Fi or Wi-Fi scanning is on and 7 otherwise; neither gives 2; network only
                // gives 3 or 4 by the same Wi-Fi test.
                if ((providerFlags & 0x1) != 0)
                {
                    if ((providerFlags & 0x2) == 0)
                    {
                        // only GPS is on
                        userMsg = 5;

                        // provider stays 0, meaning the service is not told anything, unless the
                        // tracker's location type permits a change. Types 0 get providers 1, 2 or
                        // 3 for the active sources, and any non-zero type gets 4 when location is
                        // off.
                        if (trackerType == 0)
                            provider = 1;
                    }
                    else
                    {
                        // GPS and network are on, check whether Wi-Fi or its scanning is available too
                        WifiManager wim = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        boolean wifiOn = wim != null && (wim.isWifiEnabled() || wim.isScanAlwaysAvailable());

                        if (wifiOn)
                            userMsg = 6;
                        else
                            userMsg = 7;

                        if (trackerType == 0)
                            provider = 3;
                    }
                }
                else if ((providerFlags & 0x2) == 0)
                {
                    // location is turned off
                    userMsg = 2;

                    if (trackerType != 0)
                        provider = 4;
                }
                else
                {
                    // only network location is on
                    WifiManager wim = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    boolean wifiOn = wim != null && (wim.isWifiEnabled() || wim.isScanAlwaysAvailable());

                    if (wifiOn)
                        userMsg = 3;
                    else
                        userMsg = 4;

                    if (trackerType == 0)
                        provider = 2;
                }

                // Some status and tracker-type pairs end the check with no notification, service
                // message or report: 3 with type 1, 4 with type 2, 6 with type 4, and 7 with type
                // 5.
                boolean blocked = false;

                switch (userMsg)
                {
                    case 3:
                        if (trackerType == 1)
                            blocked = true;
                        break;

                    case 4:
                        if (trackerType == 2)
                            blocked = true;
                        break;

                    case 6:
                        if (trackerType == 4)
                            blocked = true;
                        break;

                    case 7:
                        if (trackerType == 5)
                            blocked = true;
                        break;
                }

                if (blocked)
                    return;

                // Status 6 has no text, so it cancels notification 59; every other status (2, 3,
                // 4, 5 and 7) has a message.
                String text = "";
                switch (userMsg)
                {
                    case 2:
                        // Example: providerFlags 0 gives userMsg 2, so the alert shows both
                        // location-off lines joined by a newline.
                        text = this.context.getString(R.string.Location_is_turned_OFFD) + '\n' +
                                this.context.getString(R.string.To_get_the_correct_location_for_your_safetyCOMMA_turn_on_the_locationD);
                        break;

                    case 3:
                    case 4:
                    case 5:
                        text = this.context.getString(R.string.SENTENCE_To_get_the_accurate_location_for_your_safetyC_set_to_high_accuracy);
                        break;

                    case 7:
                        text = this.context.getString(R.string.SENTENCE_Both_Wi_Fi_and_the_Wi_Fi_scanning_of_location_were_set_to_disabled);
                        break;
                }

                if (!TextUtils.isEmpty(text))
                {
                    if (currentTracker != null)
                    {
                        // The alert is shown only to a logged-in user. A status with text never
                        // cancels an existing notification.
                        if (myApp.getLoginStatus() == 1)
                            AppUtils.showTrackerNotification(this.context, this.context.getString(R.string.Alert), text, "",
                                    59, currentTracker);
                    }
                }
                else
                    AppUtils.cancelTrackerNotification(this.context, 59, currentTracker);
                if (myApp.getLoginStatus() == 1)
                {
                    // Example: network-only location, Wi-Fi off, tracker type 0 gives userMsg 4
                    // and provider 2. A running TrackerReportService then receives provider 2 with
                    // the 20/19 extras.
                    if (provider != 0 && AppUtils.isServiceRunning(this.context, TrackerReportService.class))
                    {
                        Intent startIntent1 = new Intent(this.context, TrackerReportService.class);
                        startIntent1.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                        startIntent1.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 19);
                        startIntent1.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.LCNGMTHDTRSTNTPENY", provider);
                        AppUtils.startForegroundServiceCompat(this.context, startIntent1, tag + 7);
                    }

                    // The status is reported only with a network, with flagQ clear and with an
                    // unexpired service period.
                    if (AppUtils.isNetworkAvailable(this.context) && !myApp.flagQ)
                    {
                        if (!expired)
                            new ParseDotComApi2().updatePairingStatus(this.context, myApp.getAuthToken(),
                                    myApp.getUsername(), userMsg);
                    }
                }
            }
        }
    }

    /**
     * Bound to the main looper and holding the receiver only weakly, so a pending check message
     * does not keep the receiver alive; if the receiver is collected, the message is dropped.
     */
    private static class ReceiverHandler extends Handler
    {
        private final WeakReference<NetworkChangeReceiver> receiverRef;

        public ReceiverHandler(Looper looper, NetworkChangeReceiver receiver)
        {
            super(looper);
            this.receiverRef = new WeakReference<>(receiver);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            NetworkChangeReceiver receiver = receiverRef.get();

            if (receiver != null)
                receiver.handleLocationCheck(msg);
        }
    }

    /**
     * Does nothing if a task is already queued. Otherwise it queues a one-shot task that posts
     * message 1 to the handler after 4000 ms. timer and handler must both be set before this is
     * called.
     */
    private void scheduleCheck()
    {
        if (timerTask != null)
            return;

        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Message.obtain reuses a pooled message targeted at the handler; the Timer thread
                // posts it to the main thread, where handleLocationCheck runs.
                Message msg = Message.obtain(handler);
                msg.what = 1;
                handler.sendMessage(msg);
            }
        };
        timer.schedule(timerTask, 4 * 1000);
    }

    /**
     * Cancels and clears the pending task so that scheduleCheck and the null check in onReceive
     * can schedule a fresh one.
     */
    private void cancelScheduledCheck()
    {
        if (timerTask != null)
        {
            timerTask.cancel();
            timerTask = null;
        }
    }

}
