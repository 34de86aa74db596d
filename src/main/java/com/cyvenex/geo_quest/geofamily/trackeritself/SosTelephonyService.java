/*
 * Runs an SOS session as a foreground service driven by integer action codes, which arrive in
 * start intents built by createIntent. Action 4 starts the session: it shows the ongoing
 * notification, stores the request type and tracker item, resolves the recipient list and
 * schedules retryRunnable, which restarts the service with action 5. Later actions keep the
 * service in the foreground and either mark recipients in the notifiedFlags bitmask or end the
 * session. Ending clears the "TRK_SS_RQ_CS_ID" preference, posts a result message on EventBus and
 * stops the service. While the service runs, a receiver registered in onCreate watches SMS send
 * results and call states, matching call numbers against the recipients and timing calls to decide
 * whether the SOS is settled.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TransparentActivity;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.SosPriorityEntity;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;

import org.greenrobot.eventbus.EventBus;
import events.TrackerServiceEvent;
import notify.NotificationHelper;
import app.settings.PrefsHelper;
import app.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SosTelephonyService extends Service {

    /**
     * Used as a prefix for the caller tags passed to AppUtils.startServiceCompat, with "1", "2" or
     * "3" appended per call site.
     */
    private final String logTag = this.getClass().getSimpleName();

    /**
     * An answered incoming call from a matched recipient must last longer than this (5000 ms)
     * before the SOS counts as settled.
     */
    private final static long shortCallThresholdMillis = TimeUnit.SECONDS.toMillis(5);
    /**
     * An outgoing call to a matched recipient must last longer than this (20000 ms) before the
     * user is prompted that the SOS may have ended.
     */
    private final static long longCallThresholdMillis = TimeUnit.SECONDS.toMillis(20);
    /**
     * Delay between starting a session with action 4 and the action 5 restart posted by
     * retryRunnable.
     */
    private final static long retryDelayMillis = TimeUnit.SECONDS.toMillis(3);

    /**
     * Set only by action 4; later actions and the receiver read it to check the controller number.
     */
    private TrackerItem trackerItem;
    /**
     * Stays null until action 4 resolves the recipients, so action 5 and setNotifyFlag depend on
     * action 4 having run first in this instance.
     */
    private ArrayList<SosPriorityEntity> priorityEntities = null;
    /**
     * Set to 0 by action 4; action 5 marks the recipient at this index.
     */
    private int currentRecipientIndex;
    /**
     * Bit 0x1, 0x2 and 0x4 stand for the recipients at index 0, 1 and 2.
     */
    private int notifiedFlags = 0;
    /**
     * Set by the receiver when a call number matches a recipient. While it is true, actions 6 and
     * 7 neither clear the request preference nor finish the session.
     */
    private boolean recipientMatched = false;
    private Notification foregroundNotification;

    /**
     * Copied from the action 4 intent. Only the values 1 and 2 lead to a recipient being marked in
     * action 5.
     */
    private int requestType = 0;
    /**
     * Stays null when onCreate stops early, which onDestroy checks before unregistering.
     */
    private BroadcastReceiver phoneStateReceiver = null;

    /**
     * Bound to the main looper, so retryRunnable runs on the main thread.
     */
    private final ServiceHandler handler = new ServiceHandler(Looper.getMainLooper(), this);

    /**
     * Has no handleMessage override. It serves only for postDelayed and removeCallbacks, and as
     * the holder of the weak service reference that retryRunnable reads.
     */
    private static class ServiceHandler extends Handler {

        // Using a weak reference means you won't prevent garbage collection
        private final WeakReference<SosTelephonyService> serviceRef;

        ServiceHandler(Looper looper, SosTelephonyService service) {
            super(looper);
            serviceRef = new WeakReference<>(service);
        }
    }

    /**
     * A single shared instance, so each removeCallbacks(retryRunnable) cancels whatever run is
     * still pending.
     */
    private final RetryRunnable retryRunnable = new RetryRunnable();

    private class RetryRunnable implements Runnable {

        @Override
        public void run() {
            // If the service has already been collected, the retry does nothing.
            SosTelephonyService service = handler.serviceRef.get();
            if (service != null) {
                // Action 5 in onStartCommand reads only the action extra, so the 0 request type
                // and null tracker here do not overwrite the stored session state.
                Intent intent = SosTelephonyService.createIntent(service, 5, 0, null);
                AppUtils.startServiceCompat(service, intent, service.logTag + "3");
            }
        }
    }

    /**
     * Packs the action code, request type and tracker item under the three extra keys that
     * onStartCommand reads back. The tracker travels as a Parcelable and is read with
     * getParcelableExtra.
     */
    public static Intent createIntent(Context context, int action, int requestType, TrackerItem trackerItem) {
        Intent intent = new Intent(context, SosTelephonyService.class);
        intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.SSJACTNIDNSG", action);
        intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.SSRQCSIDEQSG", requestType);
        intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.RCKREKCRG", trackerItem);

        return intent;
    }

    /**
     * Only selection 7 is handled. For each recipient bit already set in notifiedFlags, it calls
     * setNotifyFlag. For example, notifiedFlags 0x5 leads to setNotifyFlag(0, 7) and
     * setNotifyFlag(2, 7).
     */
    private void notifyFlaggedRecipients(int selection) {

        switch (selection) {
            case 7:
                if ((notifiedFlags & 0x1) != 0)
                    setNotifyFlag(0, selection);

                if ((notifiedFlags & 0x2) != 0)
                    setNotifyFlag(1, selection);

                if ((notifiedFlags & 0x4) != 0)
                    setNotifyFlag(2, selection);

                break;

            default:
                break;
        }
    }

    /**
     * For selections 3 to 6, it runs setNotifyFlag for each flagged recipient, picks the message
     * for the selection, posts it as a TrackerServiceEvent of type 6 and stops the service. Any
     * other selection returns and leaves the service running.
     */
    private void finishWithMessage(int selection) {
        //selection
        //3: Settlement
        //4: Duration Expiry
        //5, 6: Termination

        switch (selection) {
            case 3:
            case 4:
            case 5:
            case 6:
                if ((notifiedFlags & 0x1) != 0)
                    setNotifyFlag(0, selection);

                if ((notifiedFlags & 0x2) != 0)
                    setNotifyFlag(1, selection);

                if ((notifiedFlags & 0x4) != 0)
                    setNotifyFlag(2, selection);

                // Selections 5 and 6 share the termination text. An empty string would suppress
                // the event, but the service still stops.
                String str = "";
                if (selection == 3)
                    str = getString(R.string.SOS_Settlement_message_was_sentD);

                else if (selection == 4)
                    str = getString(R.string.SOS_Duration_Expiry_message_was_sentD);

                else if (selection == 5)
                    str = getString(R.string.SOS_Termination_message_was_sentD);

                else if (selection == 6)
                    str = getString(R.string.SOS_Termination_message_was_sentD);

                if (!TextUtils.isEmpty(str))
                    EventBus.getDefault().post(new TrackerServiceEvent(6, 0, str));

                // stopSelf leads to onDestroy, which informs TrackerReportService and unregisters
                // the receiver.
                stopSelf();
                break;

            default:
                break;
        }
    }

    /**
     * Acts only when the recipient's sosNotiMethod is 1 and the selection is 1 or 2; an index
     * outside 0..2 leaves the flags unchanged. priorityEntities must be non-null and hold an entry
     * at the index. Example: index 1, method 1, selection 2 turns flags 0x1 into 0x3.
     */
    private void setNotifyFlag(int index, int selection) {
        // Marks the recipient at the given index (0..2) with a bit in notifiedFlags

        if (priorityEntities.get(index).sosNotiMethod == 1) {
            switch (selection) {
                case 1:
                case 2:
                    switch (index) {
                        case 0:
                            notifiedFlags |= 0x1;
                            break;
                        case 1:
                            notifiedFlags |= 0x2;
                            break;
                        case 2:
                            notifiedFlags |= 0x4;
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Builds the tap intent based on login state, then starts the foreground service under id
     * 10000123. The built notification is kept so that later start commands can call
     * startForeground again with it.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private void showForegroundNotification(String contentText) {
        PendingIntent contentIntent;
        String title = "";
        int sdkVersion = Build.VERSION.SDK_INT;

        // Only API 23 and below get an explicit title; on newer versions the title is left empty
        // and is not set.
        if (sdkVersion <= 23)
            title = getString(R.string.app_name);

        MyApplication app = (MyApplication) getApplicationContext();

        // A signed-in user, one with both a username and an object id, is sent to MainActivity
        // with the auth extras bundle. Otherwise, TransparentActivity is launched as the launcher
        // entry in a cleared task.
        if (!TextUtils.isEmpty(app.getUsername()) && !TextUtils.isEmpty(app.getUserObjectId())) {
            Bundle extras = new Bundle();
            extras.putString("authtoken", app.getAuthToken());
            extras.putString("UTHTPHTUGR", "Full access");
            extras.putBoolean("LGUTNTG", false);

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("BDKYCCNTYKB", extras);
            // Both branches use request code 10000123 with FLAG_UPDATE_CURRENT, so each call
            // updates the same PendingIntent instead of creating a new one.
            contentIntent = PendingIntent.getActivity(this, 10000123, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        } else {
            Intent intent = new Intent(this, TransparentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            contentIntent = PendingIntent.getActivity(this, 10000123, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // From Android O on, the builder needs the service channel id from the preference helper.
        // Older versions use NotificationCompat without a channel.
        if (sdkVersion >= Build.VERSION_CODES.O) {
            Notification.Builder builder =
                    new Notification.Builder(this, app.getPreferenceHelper().getServiceChannelId(app));
            if (!TextUtils.isEmpty(title))
                builder.setContentTitle(title);

            builder.setContentText(contentText)
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.ic_stat_intervention_task_white)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(contentIntent)
                    .setPriority(Notification.PRIORITY_MAX);

            builder.setShowWhen(false);


            // Together with setShowWhen(false), this keeps a timestamp from showing on the ongoing
            // notification.
            builder.setWhen(0);

            foregroundNotification = builder.build();
            startForeground(10000123, foregroundNotification);
        } else {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

            if (!TextUtils.isEmpty(title))
                builder.setContentTitle(title);

            builder.setContentText(contentText).setContentText(contentText).setSmallIcon(R.drawable.ic_stat_intervention_task_white).setAutoCancel(false).setOngoing(true).setContentIntent(contentIntent).setPriority(Notification.PRIORITY_MAX);
            builder.setShowWhen(false);

            builder.setWhen(0);

            foregroundNotification = builder.build();

            startForeground(10000123, foregroundNotification);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action extra. Every path returns START_REDELIVER_INTENT, so the system
     * redelivers the last intent if it kills the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent == null)
            return START_REDELIVER_INTENT;

        // A missing action extra yields 0, which falls through to the default branch and changes
        // nothing.
        int action = intent.getIntExtra("com.cyvenex.geo_quest.geofamily.trackeritself.SSJACTNIDNSG", 0);

        switch (action) {
            // Starts a session. The notification goes up before any checks, so the service is in
            // the foreground even on paths that stop at once.
            case 4:
                showForegroundNotification(getString(R.string.SOS_In_Progress));

                requestType = intent.getIntExtra("com.cyvenex.geo_quest.geofamily.trackeritself.SSRQCSIDEQSG", 0);

                trackerItem = intent.getParcelableExtra("com.cyvenex.geo_quest.geofamily.trackeritself.RCKREKCRG");
                // Without a tracker or tracker username there is no session, so the request
                // preference is reset and the service stops.
                if (trackerItem == null || TextUtils.isEmpty(trackerItem.trackerUsername)) {
                    PrefsHelper.putInt(getApplicationContext(), "TRK_SS_RQ_CS_ID", 0);
                    stopSelf();
                } else {
                    priorityEntities = trackerItem.getValidSosPriorityEntitiesOrControllerEntity(this);
                    // With at least one recipient, marking starts at index 0 and retryRunnable is
                    // posted retryDelayMillis (3000 ms) later.
                    if (priorityEntities.size() > 0) {
                        currentRecipientIndex = 0;
                        if (trackerItem.sosScheme.sosPriWaitingTime > 0) {
                            handler.postDelayed(retryRunnable, retryDelayMillis);
                        } else {
                            handler.postDelayed(retryRunnable, retryDelayMillis);
                        }
                    } else {
                        // With no recipients, the request preference survives only when the
                        // tracker has a controller number. The service stops either way.
                        if (TextUtils.isEmpty(trackerItem.ctrlTelNumber))
                            PrefsHelper.putInt(getApplicationContext(), "TRK_SS_RQ_CS_ID", 0);

                        stopSelf();
                    }
                }
                break;

            case 5:
                // Skipped when action 4 never ran in this instance, because no notification has
                // been built yet.
                if (foregroundNotification != null)
                    startForeground(10000123, foregroundNotification);

                // Request types other than 1 or 2, or an empty list, mark no one; the preference
                // is cleared unless a controller number exists. priorityEntities must already be
                // set by action 4.
                if ((requestType != 1 && requestType != 2) || priorityEntities.size() == 0) {
                    if (trackerItem == null || TextUtils.isEmpty(trackerItem.ctrlTelNumber))
                        PrefsHelper.putInt(getApplicationContext(), "TRK_SS_RQ_CS_ID", 0);

                    break;
                }

                if (priorityEntities.size() > 0) {
                    // requestType 1 maps to selection 1 and requestType 2 to selection 2. For
                    // example, type 2 with a recipient at index 0 whose method is 1 sets bit 0x1.
                    int startSelection = -1;

                    if (requestType == 1)
                        startSelection = 1;

                    else

                    if (requestType == 2)
                        startSelection = 2;

                    if (startSelection != -1)
                        setNotifyFlag(currentRecipientIndex, startSelection);
                }
                break;

            // Settlement. When a call has matched a recipient, only the pending retry is
            // cancelled, and the preference and session are left in place.
            case 6:
                if (foregroundNotification != null)
                    startForeground(10000123, foregroundNotification);

                if (!recipientMatched)
                    PrefsHelper.putInt(getApplicationContext(), "TRK_SS_RQ_CS_ID", 0);
                handler.removeCallbacks(retryRunnable);
                if (!recipientMatched)
                    finishWithMessage(3);

                break;

            // Duration expiry follows the same rule as action 6 but finishes with selection 4.
            case 7:

                if (foregroundNotification != null)
                    startForeground(10000123, foregroundNotification);

                if (!recipientMatched)
                    PrefsHelper.putInt(getApplicationContext(), "TRK_SS_RQ_CS_ID", 0);
                handler.removeCallbacks(retryRunnable);
                if (!recipientMatched)
                    finishWithMessage(4);
                break;

            // Termination ignores recipientMatched: it always clears the preference, cancels the
            // retry and finishes with selection 5.
            case 8:

                if (foregroundNotification != null)
                    startForeground(10000123, foregroundNotification);

                PrefsHelper.putInt(getApplicationContext(), "TRK_SS_RQ_CS_ID", 0);
                handler.removeCallbacks(retryRunnable);
                finishWithMessage(5);
                break;


            // Same as action 8 but finishes with selection 6, which shows the same termination
            // text.
            case 9:

                if (foregroundNotification != null)
                    startForeground(10000123, foregroundNotification);

                PrefsHelper.putInt(getApplicationContext(), "TRK_SS_RQ_CS_ID", 0);
                handler.removeCallbacks(retryRunnable);
                finishWithMessage(6);
                break;

            // Runs the flag pass over the recipients already marked, using selection 7.
            case 10:
                if (foregroundNotification != null)
                    startForeground(10000123, foregroundNotification);

                notifyFlaggedRecipients(7);
                break;

            // Ends the session without posting any message event.
            case 13:

                if (foregroundNotification != null)
                    startForeground(10000123, foregroundNotification);

                PrefsHelper.putInt(getApplicationContext(), "TRK_SS_RQ_CS_ID", 0);

                handler.removeCallbacks(retryRunnable);

                stopSelf();
                break;

            // Actions 14 and 15 only keep the service in the foreground.
            case 14:
                if (foregroundNotification != null)
                    startForeground(10000123, foregroundNotification);

                break;
            case 15:
                if (foregroundNotification != null)
                    startForeground(10000123, foregroundNotification);

                break;

            default:
                break;
        }

        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Outside mode two, the service stops before registering the receiver, so
        // phoneStateReceiver stays null.
        MyApplication app = (MyApplication) getApplicationContext();
        if (!app.isModeTwo()) {
            stopSelf();
            return;
        }

        // Listens for SMS send results and phone call state changes
        IntentFilter intf = new IntentFilter();
        intf.addAction("com.cyvenex.geo_quest.geofamily.trackeritself.JCTNSMSNTNESTSN");
        intf.addAction("android.intent.action.PHONE_STATE");

        // Its fields carry call progress across broadcasts: callState 0 is idle, 1 means ringing
        // was seen, and 2 means an outgoing call went off-hook from idle.
        phoneStateReceiver = new BroadcastReceiver() {

            private int callState;
            private boolean incomingAnswered = false;
            private boolean callerNumberKnown = false;
            private boolean outgoingCall = false;
            private long callStartInMillisecond = 0;
            private long callEndInMillisecond = 0;

            @Override
            public void onReceive(final Context context, Intent intent) {
                if ((intent == null) || (intent.getAction() == null))
                    return;

                String action = intent.getAction();

                if ("com.cyvenex.geo_quest.geofamily.trackeritself.JCTNSMSNTNESTSN".equals(action)) {
                    // The index extra defaults to 0. Only a RESULT_OK for index 1 or 2 posts the
                    // "request message was sent" event.
                    int recipientIndex = intent.getIntExtra("com.cyvenex.geo_quest.geofamily.trackeritself.XTKSMMSGIDGSDGSY", 0);
                    if (getResultCode() == Activity.RESULT_OK) {
                        if (recipientIndex == 1 || recipientIndex == 2)
                            EventBus.getDefault().post(new TrackerServiceEvent(6, 0, getString(R.string.SOS_Request_message_was_sentD)));
                    }
                } else if ("android.intent.action.PHONE_STATE".equals(action)) {

                    // Reads the request type from the stored preference rather than the service
                    // field. Only type 1 sessions react to call states.
                    int requestType = PrefsHelper.getInt2(getApplicationContext(), "TRK_SS_RQ_CS_ID", 0);
                    if (requestType != 1)
                        return;

                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    // IDLE ends a call; the branches below judge the finished call by its
                    // direction and whether it matched a recipient.
                    if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        MyApplication app = (MyApplication) getApplicationContext();
                        if (incomingAnswered) {
                            incomingAnswered = false;
                            callEndInMillisecond = System.currentTimeMillis();
                            if (recipientMatched) {
                                // Example: start 1000 and end 7000 gives 6000 ms, which exceeds
                                // 5000 and settles the SOS. A 4000 ms call only resets
                                // recipientMatched, and the session goes on.
                                if (callStartInMillisecond != 0 && callEndInMillisecond != 0 && (callEndInMillisecond - callStartInMillisecond) > shortCallThresholdMillis) {
                                    int notificationId = 57;

                                    // Id 57 is the alert that the unmatched-caller and
                                    // outgoing-call branches post. It is cancelled through the
                                    // API-specific helper and then through NotificationManager.
                                    int notificationCount = app.getNotificationCount(notificationId);
                                    if (notificationCount > 0) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                            app.getPreferenceHelper().cancelNotification(notificationId);
                                        else
                                            NotificationHelper.cancelNotification(context, notificationId);

                                        NotificationManager notificationManager = (NotificationManager)
                                                context.getSystemService(Context.NOTIFICATION_SERVICE);
                                        if (notificationManager != null)
                                            notificationManager.cancel(notificationId);
                                    }

                                    // A resumed MainActivity gets event 7 with code 0. Otherwise,
                                    // a running TrackerReportService in mode two is told with
                                    // extras 20 and 6.
                                    if (app.isMainActivityResumed())
                                        EventBus.getDefault().post(new TrackerServiceEvent(7, 0, ""));

                                    else {
                                        if (app.isModeTwo() && (AppUtils.isServiceRunning(context, TrackerReportService.class))) {
                                            Intent startIntent = new Intent(context, TrackerReportService.class);
                                            startIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                                            startIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 6);
                                            AppUtils.startServiceCompat(context, startIntent, logTag + "1");
                                        }
                                    }
                                    // Clearing the preference first makes later PHONE_STATE
                                    // broadcasts return early, and finishWithMessage(3) then stops
                                    // the service.
                                    PrefsHelper.putInt(getApplicationContext(), "TRK_SS_RQ_CS_ID", 0);
                                    finishWithMessage(3);
                                }
                                recipientMatched = false;
                            } else {
                                // A long answered call whose number was not reported cannot be
                                // matched. Instead, the user is told that caller identification is
                                // unavailable, through event 7/2 or alert 57.
                                if (!callerNumberKnown) {
                                    if (callStartInMillisecond != 0 && callEndInMillisecond != 0 && (callEndInMillisecond - callStartInMillisecond) > shortCallThresholdMillis) {
                                        if (app.isMainActivityResumed())
                                            EventBus.getDefault().post(new TrackerServiceEvent(7, 2, ""));
                                        else {
                                            String alert = getString(R.string.Alert);
                                            String text = getString(R.string.Currently_the_mobile_network_does_not_support_caller_number_identification_serviceD)
                                                    + " " + getString(R.string.If_you_think_that_the_SOS_situation_has_endedC_press_the_SOS_button_again_to_end_the_ongoing_SOS_directlyD);

                                            AppUtils.showTrackerNotification(context, alert, text, "", 57, null);
                                        }
                                    }
                                }
                            }
                        } else if (outgoingCall) {
                            outgoingCall = false;
                            callEndInMillisecond = System.currentTimeMillis();

                            // An outgoing call to a recipient lasting more than 20000 ms prompts
                            // the user to end the SOS, through event 7/3 or alert 57.
                            if (recipientMatched) {
                                if (callStartInMillisecond != 0 && callEndInMillisecond != 0 && (callEndInMillisecond - callStartInMillisecond) > longCallThresholdMillis) {
                                    if (app.isMainActivityResumed())
                                        EventBus.getDefault().post(new TrackerServiceEvent(7, 3, ""));
                                    else {
                                        String alert = getString(R.string.Alert);
                                        String text = getString(R.string.If_you_think_that_the_SOS_situation_has_endedC_press_the_SOS_button_again_to_end_the_ongoing_SOS_directlyD);
                                        AppUtils.showTrackerNotification(context, alert, text, "", 57, null);
                                    }
                                }
                                recipientMatched = false;
                            }
                        }

                        // These values reset after every IDLE; incomingAnswered and outgoingCall
                        // are cleared in their own branches.
                        callStartInMillisecond = 0;
                        callEndInMillisecond = 0;
                        callerNumberKnown = false;
                        callState = 0;
                    } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        // Setting the ringing state makes the next OFFHOOK count as an answered
                        // incoming call.
                        callState = 1;
                    } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        // The number comes from EXTRA_INCOMING_NUMBER for both directions and is
                        // empty when the broadcast does not supply it.
                        String outgoingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                        if (TextUtils.isEmpty(outgoingNumber))
                            ;

                        // An answered incoming call starts timing at once. The caller is matched
                        // with PhoneNumberUtils.compare, which allows for formatting differences
                        // between numbers.
                        if (callState == 1) {
                            incomingAnswered = true;
                            callStartInMillisecond = System.currentTimeMillis();

                            if (!TextUtils.isEmpty(outgoingNumber)) {
                                callerNumberKnown = true;
                                if (priorityEntities != null) {
                                    if (priorityEntities.size() > 0) {
                                        for (SosPriorityEntity priorityEntity : priorityEntities) {
                                            if (PhoneNumberUtils.compare(priorityEntity.recpntTelNumber, outgoingNumber)) {
                                                recipientMatched = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                callerNumberKnown = false;
                            }
                        } else if (callState == 0) {
                            // From idle, OFFHOOK means an outgoing call. Start time is recorded
                            // only with a known number, so an unknown number leaves it at 0 and
                            // the duration check later fails.
                            callState = 2;
                            outgoingCall = true;
                            if (!TextUtils.isEmpty(outgoingNumber)) {
                                callStartInMillisecond = System.currentTimeMillis();
                                if (priorityEntities != null) {
                                    if (priorityEntities.size() > 0) {
                                        for (SosPriorityEntity priorityEntity : priorityEntities) {
                                            if (PhoneNumberUtils.compare(priorityEntity.recpntTelNumber, outgoingNumber)) {
                                                recipientMatched = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };

        // From here until onDestroy unregisters it, the receiver gets the SMS result action and
        // PHONE_STATE broadcasts.
        registerReceiver(phoneStateReceiver, intf);
    }

    @Override
    public void onDestroy() {
        // Removes the ongoing notification, then tells a running TrackerReportService, with extras
        // 20 and 21, that the SOS service is ending.
        stopForeground(true);

        if (AppUtils.isServiceRunning(this, TrackerReportService.class)) {
            Intent startIntent = new Intent(this, TrackerReportService.class);
            startIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
            startIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 21);
            AppUtils.startServiceCompat(this, startIntent, logTag + "2");
        }
        // Cancels any pending retry so it cannot restart the service after it is destroyed.
        handler.removeCallbacks(retryRunnable);
        // The receiver is not registered when onCreate stopped early
        if (phoneStateReceiver != null)
            unregisterReceiver(phoneStateReceiver);
        super.onDestroy();
    }
}
