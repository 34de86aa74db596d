/*
 * Schedules, detects and cancels one-shot AlarmManager broadcasts aimed at this receiver, then
 * acts on them in onReceive by switching on the Intent action. Each alarm is keyed by its action
 * plus a request code, and the same number travels in the SNDRDNSIDRA extra. The per-tracker
 * handlers range-check that extra; three of them subtract the offset to get the tracker id, and
 * the two retry handlers look the id up from the object id instead. Every scheduler cancels a
 * matching alarm before setting a new wakeup alarm, so at most one stays pending per action and
 * request code. The daily alarm re-arms itself through runDailyTasks, the two retry handlers
 * re-arm with delays from getRetryTimeMillis, and per-tracker privacy permission, flags and retry
 * counts are kept in MyApplication.
 */
package com.cyvenex.geo_quest.geofamily;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.settings.PrefsHelper;

import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.parsepush.worker.TrackersCheckWorker;
import com.cyvenex.geo_quest.geofamily.persistentsvc.PersistentService;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;

import java.util.concurrent.TimeUnit;

import notify.NotificationHelper;

import events.SystemEvent;

import org.greenrobot.eventbus.EventBus;

import app.util.AppUtils;

import app.util.CustomToast;

public class TopLevelOverallReceiver extends BroadcastReceiver {

    private static final String logTag = TopLevelOverallReceiver.class.getSimpleName();

    // Request codes: 1 for the daily alarm, 2 for the persistent service alarm.
    // Per-tracker alarms use the tracker id plus an offset of 10000 to 50000 depending on the action.

    public static final String JACT_MDNGTTIMITRPTAEPLRMTET =
            "com.cyvenex.geo_quest.geofamily.action.JACT_MDNGTTIMITRPTAEPLRMTET";

    /**
     * Action of the single alarm set by scheduleServiceAlarm with request code 2; onReceive turns
     * it into a numeric code sent to the persistent-service job.
     */
    public static final String JACT_PRSSTNTSRVCRSTTLRMTET =
            "com.cyvenex.geo_quest.geofamily.action.JACT_PRSSTNTSRVCRSTTLRMTET";

    /**
     * Per-tracker action whose request code and SNDRDNSIDRA extra are tracker id + 10000;
     * onReceive re-reads the tracker row by _id and notifies when its service period has run out.
     */
    public static final String JACT_SRVCIVXPRYRIPTMMTLRMEYE =
            "com.cyvenex.geo_quest.geofamily.action.JACT_SRVCIVXPRYRIPTMMTLRMEYE";

    /**
     * Per-tracker action with offset 20000; onReceive hands it to handleTrackerExpiry, which
     * stores the tracker's privacy permission as true.
     */
    public static final String JACT_PRVCAVPRMSSNTRTRASLRMTNY =
            "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY";

    /**
     * Per-tracker action with offset 30000; onReceive stores the tracker's privacy permission as
     * false and, in isModeOne, can end enforced tracking in the local row.
     */
    public static final String JACT_PRVCAVPRMSSNNDNELRMDNY =
            "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY";

    /**
     * Per-tracker action with offset 40000; its handler re-sends a pairing request and re-arms
     * itself while the tracker flag is set and the pairing state is 1.
     */
    public static final String JACT_NNSWRDPRNGRQLRMQGD =
            "com.cyvenex.geo_quest.geofamily.action.JACT_NNSWRDPRNGRQLRMQGD";

    /**
     * Per-tracker action with offset 50000; its handler repeats a notification and re-arms itself
     * while the pairing state is 1, without sending a pairing request.
     */
    public static final String JACT_NNXSTNTPRNGRQLRMMQGT =
            "com.cyvenex.geo_quest.geofamily.action.JACT_NNXSTNTPRNGRQLRMMQGT";

    /**
     * Reports whether the alarm for sender 1 or 2 is still pending. FLAG_NO_CREATE makes
     * getBroadcast return null instead of creating a PendingIntent, and matching compares action,
     * component and request code but not extras, so the extra set below does not affect the
     * answer. Any other sender returns false without asking the system.
     */
    public static boolean hasPendingAlarm(Context context, int sender) {

        Intent intent = new Intent(context, TopLevelOverallReceiver.class);

        String strBroadcastActionName = "";

        switch (sender) {
            case 1: { // 1 : Daily task alarm
                strBroadcastActionName = TopLevelOverallReceiver.JACT_MDNGTTIMITRPTAEPLRMTET;
                break;
            }
            case 2: { // 2 : Persistent action alarm
                strBroadcastActionName = TopLevelOverallReceiver.JACT_PRSSTNTSRVCRSTTLRMTET;
                break;
            }
            default: {
                break;
            }
        }

        // An unmatched sender leaves the action empty, and querying with a bare component Intent
        // would look up a different PendingIntent, so that case returns false.
        if (TextUtils.isEmpty(strBroadcastActionName) == false) {

            intent.setAction(strBroadcastActionName);
            intent.putExtra("SNDRDNSIDRA", sender);

            // Request code equals the sender value, the same as scheduleDailyAlarm and
            // scheduleServiceAlarm use, so the query finds the alarm those methods set.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, sender, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

            return pendingIntent != null;
        }

        return false;
    }

    // True once the current time has reached one minute before the end of today.
    public static boolean isDailyCheckDue() {
        boolean isDue = false;

        final long tCurrent = System.currentTimeMillis();
        // With today's start at T, the threshold is T + 86,400,000 − 60,000 = T + 86,340,000 ms;
        // if T is local midnight that is 23:59:00, and any call from then until the next day's
        // start returns true.
        final long tTodayEndMinusOneMinute = AppUtils.startOfToday() + 1000*60*60*24 - 1000*60*1;

        if (tCurrent >= tTodayEndMinusOneMinute) {
            isDue = true;
        }

        return isDue;
    }

    /**
     * Same check as hasPendingAlarm for the per-tracker actions; trackerId must be the one used
     * when scheduling, because the request code is trackerId plus the action's offset. Example:
     * trackerId 7 with JACT_NNSWRDPRNGRQLRMQGD queries request code 40007.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public static boolean hasScheduledAction(Context context, String strJevent, int trackerId) {

        Intent intent = new Intent(context, TopLevelOverallReceiver.class);

        String strBroadcastActionName = "";

        int senderId = -1;

        // A switch on a null String throws NullPointerException, so strJevent must be non-null;
        // any unknown action falls to default and the method returns false.
        switch (strJevent) {
            case TopLevelOverallReceiver.JACT_SRVCIVXPRYRIPTMMTLRMEYE: {
                strBroadcastActionName = TopLevelOverallReceiver.JACT_SRVCIVXPRYRIPTMMTLRMEYE;
                senderId = trackerId + 10000;
                break;
            }
            case TopLevelOverallReceiver.JACT_PRVCAVPRMSSNTRTRASLRMTNY: {
                strBroadcastActionName = TopLevelOverallReceiver.JACT_PRVCAVPRMSSNTRTRASLRMTNY;
                senderId = trackerId + 20000;
                break;
            }
            case TopLevelOverallReceiver.JACT_PRVCAVPRMSSNNDNELRMDNY: {
                strBroadcastActionName = TopLevelOverallReceiver.JACT_PRVCAVPRMSSNNDNELRMDNY;
                senderId = trackerId + 30000;
                break;
            }
            case TopLevelOverallReceiver.JACT_NNSWRDPRNGRQLRMQGD: {
                strBroadcastActionName = TopLevelOverallReceiver.JACT_NNSWRDPRNGRQLRMQGD;
                senderId = trackerId + 40000;
                break;
            }
            case TopLevelOverallReceiver.JACT_NNXSTNTPRNGRQLRMMQGT: {
                strBroadcastActionName = TopLevelOverallReceiver.JACT_NNXSTNTPRNGRQLRMMQGT;
                senderId = trackerId + 50000;
                break;
            }
            default: {
                break;
            }
        }

        // Only a matched action reaches the query; senderId then holds trackerId plus the offset,
        // never the -1 start value.
        if (TextUtils.isEmpty(strBroadcastActionName) == false) {

            intent.setAction(strBroadcastActionName);
            intent.putExtra("SNDRDNSIDRA", senderId);

            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, senderId, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

            return pendingIntent != null;
        }

        return false;
    }

    /**
     * Runs once per daily alarm: resets a counter preference, posts SystemEvent 17, in isModeTwo
     * starts the tracker job with codes 20 and 23, enqueues TrackersCheckWorker, and re-arms the
     * daily alarm. The re-arm comes last, so the daily chain continues only if the earlier steps
     * return normally; setAndAllowWhileIdle alarms fire once and are not repeated by the system.
     */
    public static void runDailyTasks(Context context) {

        // Sets the TD_LC_SM_SNT_CNT preference back to 0 at each daily run, so whatever counts
        // against it starts fresh each day.
        PrefsHelper.putInt(context, "TD_LC_SM_SNT_CNT", 0);

        EventBus.getDefault().post(new SystemEvent(
                17,
                0,
                0));

        // The application context must be a MyApplication; the cast throws ClassCastException
        // otherwise. The same cast is used throughout this receiver.
        if (((MyApplication) context.getApplicationContext()).isModeTwo() == true) {
            Bundle workerBundle = new Bundle();
            workerBundle.putInt("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
            workerBundle.putInt("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 23);
            OverallJobIntentService.startAction(context, "com.cyvenex.geo_quest.geofamily.action.jbisctntrckrtrssgnlsndssttaj", workerBundle);
        }

        TrackersCheckWorker.enqueue(context, "com.cyvenex.geo_quest.geofamily.parsepush.action.MDNGTTIMITAMETNS", null);

        // Sender 1 is the only value scheduleDailyAlarm accepts; any other value would make it
        // return without re-arming.
        TopLevelOverallReceiver.scheduleDailyAlarm(context, 1);
    }

    /**
     * Handles the offset-20000 alarm: sets the tracker's privacy permission to true, posts
     * SystemEvent 13 with -10, and in isModeTwo also starts the tracker job and may report pairing
     * status 13 to the server. It then shows an optimization notice when battery optimization or
     * power save is on. The notice check runs in every mode, including when neither isModeOne nor
     * isModeTwo is true.
     */
    public static void handleTrackerExpiry(Context context, int senderId, String strTrackerObjectId) {

        // Accepts senderId in (20000, 30000], so trackerId ranges from 1 to 10000; the -1 default
        // for a missing extra is rejected here. Example: 20007 passes and gives trackerId 7, while
        // 20000 and 30001 return at once.
        if(senderId <= 20000
                || senderId > 30000) {
            return;
        }

        final int trackerId = senderId - 20000;

        final MyApplication myApplication = (MyApplication)context.getApplicationContext();

        // Read before the write below so isModeOne can post the event only on a change from not
        // granted to granted, and isModeTwo can use it in the reporting rule.
        final boolean prevProtectionPermissionState = myApplication.isPrivacyGranted(trackerId);

        myApplication.putPrivacyPermission(trackerId, true);

        if (myApplication.isModeOne() == true) {
            if (prevProtectionPermissionState == false) {
                EventBus.getDefault().post(new SystemEvent(
                        13,
                        -10,
                        strTrackerObjectId));
            }
        }
        else if (myApplication.isModeTwo() == true) {

            // Unlike isModeOne, isModeTwo posts the event even when the permission was already
            // granted.
            EventBus.getDefault().post(new SystemEvent(
                    13,
                    -10,
                    strTrackerObjectId));

            // Codes 20 and 16 go to the same tracker job action that runDailyTasks uses with 23,
            // so the second code tells the job which event happened.
            Bundle workerBundle = new Bundle();
            workerBundle.putInt("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
            workerBundle.putInt("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 16);
            OverallJobIntentService.startAction(context, "com.cyvenex.geo_quest.geofamily.action.jbisctntrckrtrssgnlsndssttaj", workerBundle);

            // A missing tracker skips only the server report; the permission write and the event
            // above have already happened.
            TrackerItem trackerItem = AppUtils.findTrackerItemByObjectId(context, strTrackerObjectId);

            if (trackerItem != null) {

                // If the getter throws, the expiry stays 0, which never exceeds now plus one
                // minute, so no report is sent.
                long servicePeriodExpiryTimeStampLong = 0L;

                try {
                    servicePeriodExpiryTimeStampLong =
                            trackerItem.getServicePeriodExpiryTimeStampValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A full-day range is start offset 0 and end offset 86,400,000 ms; a range such as
                // 8 h to 20 h counts as partial and always qualifies for the report below.
                final long timeRangeStartFromDayStart = trackerItem.allowedDayTime.getStartTimeStampOffset();
                final long timeRangeEndFromDayEnd = trackerItem.allowedDayTime.getEndTimeStampOffset();

                // Whether the allowed time range does not cover the whole day
                final boolean isNot24HoursTrans = timeRangeStartFromDayStart != 0 || timeRangeEndFromDayEnd != 1000*60*60*24;

                // Report unless the whole day was allowed and the permission was already granted,
                // provided the service period lasts at least one more minute.
                if(isNot24HoursTrans == true
                        || prevProtectionPermissionState == false) {
                    // Requires login status 1 and an expiry more than 60,000 ms ahead. Example:
                    // expiry 30 seconds away skips the report even for a partial range.
                    if (myApplication.getLoginStatus() == 1
                            && servicePeriodExpiryTimeStampLong > System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1)) {
                        final ParseDotComApi2 parseDotComApi2 = new ParseDotComApi2();
                        parseDotComApi2.updatePairingStatus(context, myApplication.getAuthToken(), myApplication.getUsername(), 13);
                    }
                }
            }
        }

        // Both checks are read on every call; the notice below needs at least one to be true.
        final boolean isBatteryOptimizationOn = AppUtils.isBatteryOptimizationEnabled(context);
        boolean isPowerSave = AppUtils.isPowerSaveOn(context);

        String manufacturer = Build.MANUFACTURER;

        boolean isTargetAndroidOSVendor = false;

        // Build.MANUFACTURER is compared case-insensitively, so "SAMSUNG" and "samsung" both
        // match; any vendor outside these six never gets the notice.
        if (manufacturer.equalsIgnoreCase("samsung")
                || manufacturer.equalsIgnoreCase("lge")
                || manufacturer.equalsIgnoreCase("google")
                || manufacturer.equalsIgnoreCase("xiaomi")
                || manufacturer.equalsIgnoreCase("Huawei")
                || manufacturer.equalsIgnoreCase("Sony")) {
            isTargetAndroidOSVendor = true;
        }

        // Send notification message "Smartphone optimization setting required"
        if ((isBatteryOptimizationOn || isPowerSave)
                && PrefsHelper.getBoolean2(context.getApplicationContext(), "FIRST_MAIN_ACTIVITY_SINCE_INSTALL_FLAG", true) == false) {
            // Reaching this point needs the FIRST_MAIN_ACTIVITY_SINCE_INSTALL_FLAG preference
            // stored as false; its default of true keeps the notice off until it is written. The
            // notice is also held back while the main activity is in the foreground.
            if (isTargetAndroidOSVendor == true
                    && myApplication.isMainActivityForeground() == false) {
                // Type 78 with no tracker item, so the notice is not tied to any tracker.
                AppUtils.showTrackerNotification(context,
                        context.getString(R.string.Important_Notice),
                        context.getString(R.string.Smartphone_optimization_settings_are_required_to_use_the_GeoFamily_appD),
                        "",
                        78,
                        null);
            }
        }
    }

    /**
     * Arms the daily alarm for sender 1 only; other values return without scheduling. Any existing
     * alarm is removed first and a fresh PendingIntent is set with RTC_WAKEUP, which wakes the
     * device and may fire in Doze. It throws RuntimeException when the AlarmManager service is
     * unavailable, and that exception reaches the caller, such as onReceive through runDailyTasks.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public static void scheduleDailyAlarm(Context context, int sender) {

        if(sender != 1) {
            return;
        }

        String strBroadcastActionName = TopLevelOverallReceiver.JACT_MDNGTTIMITRPTAEPLRMTET;

        Intent intent = new Intent(context, TopLevelOverallReceiver.class);

        intent.setAction(strBroadcastActionName);
        intent.putExtra("SNDRDNSIDRA", sender);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) {
            throw new RuntimeException(context.getClass().getSimpleName() + " No AM");
        }

        // Only cancels when a match exists, so a first-time call goes straight to creating the
        // PendingIntent.
        boolean hasPendingAlarm = hasPendingAlarm(context, sender);

        if (hasPendingAlarm == true) {

            // FLAG_CANCEL_CURRENT cancels the old PendingIntent and returns a new one with the
            // same request code and matching Intent. AlarmManager.cancel removes alarms whose
            // PendingIntent matches it, and the new one is then cancelled too.
            final PendingIntent pendingIntentCancelSrc =
                    PendingIntent.getBroadcast(context,
                            sender,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntentCancelSrc);
            pendingIntentCancelSrc.cancel();
        }

        // FLAG_UPDATE_CURRENT creates or reuses the PendingIntent; the alarm target is today's
        // start plus 86,405,000 ms. Example: with T at midnight, a call at 23:59:30 sets 00:00:05
        // of the next day.
        final PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context,
                        sender,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Fires five seconds after the start of the next day.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                AppUtils.startOfToday() + 1000 * 60 * 60 * 24 + 1000 * 5,
                pendingIntent);
    }

    /**
     * Arms the sender-2 alarm at the absolute wall-clock time timeinmillis; any other sender
     * returns at once. It uses the same cancel-then-set steps as scheduleDailyAlarm, so a second
     * call replaces the first alarm's time rather than adding another alarm.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public static void scheduleServiceAlarm(Context context, int sender, final long timeinmillis) {

        if(sender != 2) {
            return;
        }

        // Despite its name, this holds the sender value 2 and serves as both request code and
        // SNDRDNSIDRA extra, matching what hasPendingAlarm and cancelAlarm look up.
        int trackerId = sender;

        String strBroadcastActionName = "";

        switch (sender) {
            case 2: { // 2 : Persistent action alarm
                strBroadcastActionName = TopLevelOverallReceiver.JACT_PRSSTNTSRVCRSTTLRMTET;
                break;
            }
            default: {
                break;
            }
        }

        if (TextUtils.isEmpty(strBroadcastActionName) == true) {
            return;
        }

        Intent intent = new Intent(context, TopLevelOverallReceiver.class);

        intent.setAction(strBroadcastActionName);
        intent.putExtra("SNDRDNSIDRA", trackerId);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) {
            throw new RuntimeException(context.getClass().getSimpleName() + " No AM");
        }

        // Same existence check as hasPendingAlarm, done inline with the Intent built here.
        boolean hasPendingAlarm =
                PendingIntent.getBroadcast(context, trackerId, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;

        if (hasPendingAlarm == true) {

            final PendingIntent pendingIntentCancelSrc =
                    PendingIntent.getBroadcast(context, trackerId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntentCancelSrc);
            pendingIntentCancelSrc.cancel();
        }

        final PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, trackerId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Set with RTC_WAKEUP; a timeinmillis already in the past makes the alarm fire promptly
        // instead of being dropped.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeinmillis, pendingIntent);
    }

    /**
     * Arms a one-shot wakeup alarm for a per-tracker action at timeinmillis, using request code
     * trackerId plus the action's offset. An unknown action returns without scheduling, and a null
     * one throws in the switch. An existing alarm with the same action and request code is
     * cancelled first, so rescheduling replaces it. Example: JACT_PRVCAVPRMSSNNDNELRMDNY with
     * trackerId 7 uses request code 30007.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public static void scheduleActionAlarm(Context context, String strJevent, long timeinmillis, int trackerId, String strTrackerObjectId) {

        String strBroadcastActionName = "";

        int senderId = -1;

        switch (strJevent) {
            case TopLevelOverallReceiver.JACT_PRVCAVPRMSSNNDNELRMDNY: {

                strBroadcastActionName = TopLevelOverallReceiver.JACT_PRVCAVPRMSSNNDNELRMDNY;
                senderId = trackerId + 30000;
                break;
            }
            case TopLevelOverallReceiver.JACT_NNXSTNTPRNGRQLRMMQGT: {

                strBroadcastActionName = TopLevelOverallReceiver.JACT_NNXSTNTPRNGRQLRMMQGT;
                senderId = trackerId + 50000;
                break;
            }
            case TopLevelOverallReceiver.JACT_PRVCAVPRMSSNTRTRASLRMTNY: {

                strBroadcastActionName = TopLevelOverallReceiver.JACT_PRVCAVPRMSSNTRTRASLRMTNY;
                senderId = trackerId + 20000;

                // Adds a random delay of 1 to 60 seconds.
                final int delayMillis = AppUtils.randomInt(1, (int)TimeUnit.MINUTES.toSeconds(1));
                // The random delay applies only to this action, and the other actions fire exactly
                // at timeinmillis. Example: a drawn value of 37 moves the alarm 37,000 ms later.
                timeinmillis += TimeUnit.SECONDS.toMillis(delayMillis);

                break;
            }
            case TopLevelOverallReceiver.JACT_SRVCIVXPRYRIPTMMTLRMEYE: {

                strBroadcastActionName = TopLevelOverallReceiver.JACT_SRVCIVXPRYRIPTMMTLRMEYE;
                senderId = trackerId  + 10000;
                break;
            }
            case TopLevelOverallReceiver.JACT_NNSWRDPRNGRQLRMQGD: {

                strBroadcastActionName = TopLevelOverallReceiver.JACT_NNSWRDPRNGRQLRMQGD;
                senderId = trackerId + 40000;
                break;
            }
            default: {
                return;
            }
        }

        Intent intent = new Intent(context, TopLevelOverallReceiver.class);

        intent.setAction(strBroadcastActionName);
        intent.putExtra("SNDRDNSIDRA", senderId);

        // The offset-10000 action gets no object id because its handler re-reads the tracker row
        // by _id; the other four handlers need the TRTMTCJBIDJMA extra to find the tracker.
        if(strJevent.equals(TopLevelOverallReceiver.JACT_PRVCAVPRMSSNNDNELRMDNY)
                || strJevent.equals(TopLevelOverallReceiver.JACT_NNXSTNTPRNGRQLRMMQGT)
                || strJevent.equals(TopLevelOverallReceiver.JACT_PRVCAVPRMSSNTRTRASLRMTNY)
                || strJevent.equals(TopLevelOverallReceiver.JACT_NNSWRDPRNGRQLRMQGD)) {

            intent.putExtra("TRTMTCJBIDJMA", strTrackerObjectId);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) {
            throw new RuntimeException(context.getClass().getSimpleName() + " No AM");
        }

        // Extras are not part of PendingIntent matching, so a pending alarm carrying a different
        // object id still counts as the same alarm and is cancelled.
        boolean hasPendingAlarm =
                PendingIntent.getBroadcast(context, senderId, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;

        if (hasPendingAlarm == true) {

            final PendingIntent pendingIntentCancelSrc =
                    PendingIntent.getBroadcast(context, senderId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntentCancelSrc);
            pendingIntentCancelSrc.cancel();
        }

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        senderId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Uses the possibly delayed timeinmillis, so the random delay reaches AlarmManager.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeinmillis, pendingIntent);

        switch (strJevent) {
            case TopLevelOverallReceiver.JACT_PRVCAVPRMSSNTRTRASLRMTNY: {
                break;
            }
            case TopLevelOverallReceiver.JACT_PRVCAVPRMSSNNDNELRMDNY: {
                break;
            }
            case TopLevelOverallReceiver.JACT_NNSWRDPRNGRQLRMQGD: {
                break;
            }
            case TopLevelOverallReceiver.JACT_NNXSTNTPRNGRQLRMMQGT: {
                break;
            }
            default: {
                break;
            }
        }
    }

    // Next retry time for the given retry count.
    public static long getRetryTimeMillis(int retryCount) {
        long targetAT = 0;
        // Backoff by retry count: 0 waits 1 h, 1 waits 12 h, 2 waits 1 day, 3 waits 3 days, 4
        // waits 5 days, 5 waits 10 days, and any other value, including negatives, waits 30 days.
        // Each result is measured from the moment of the call.
        switch (retryCount) {
            case 0: {
                targetAT = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
                break;
            }
            case 1: {
                targetAT = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(12);
                break;
            }
            case 2: {
                targetAT = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
                break;
            }
            case 3: {
                targetAT = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3);
                break;
            }
            case 4: {
                targetAT = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(5);
                break;
            }
            case 5: {
                targetAT = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(10);
                break;
            }
            default: {
                targetAT = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30);
                break;
            }
        }

        return targetAT;
    }

    /**
     * Cancels the sender-2 alarm when one is pending. Sender 1 deliberately leaves the action
     * empty so the daily alarm survives, and any other sender returns. AlarmManager is fetched
     * only once a match is found, so its absence throws only in that case.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public static void cancelAlarm(Context context, int sender) {

        String strBroadcastActionName = "";

        switch (sender) {
            case 1: { // 1 : Daily task alarm, not cancelled here
                break;
            }
            case 2: { // 2 : Persistent action alarm
                strBroadcastActionName = TopLevelOverallReceiver.JACT_PRSSTNTSRVCRSTTLRMTET;
                break;
            }
            default: {
                return;
            }
        }

        if (TextUtils.isEmpty(strBroadcastActionName) == false) {

            Intent intent = new Intent(context, TopLevelOverallReceiver.class);

            intent.setAction(strBroadcastActionName);
            intent.putExtra("SNDRDNSIDRA", sender);

            boolean hasPendingAlarm =
                    PendingIntent.getBroadcast(context, sender, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;

            if (hasPendingAlarm == true) {

                final PendingIntent pendingIntentCancelSrc =
                        PendingIntent.getBroadcast(context, sender, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // The cancel that uses FLAG_CANCEL_CURRENT happens before this check, so the
                // PendingIntent is gone even if the exception below is thrown.
                final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

                if (alarmManager == null) {
                    throw new RuntimeException(context.getClass().getSimpleName() + " No AM");
                }

                alarmManager.cancel(pendingIntentCancelSrc);
                pendingIntentCancelSrc.cancel();
            }
        }
    }

    /**
     * Cancels the pending alarm for a per-tracker action, using the same offsets as
     * scheduleActionAlarm; trackerId must match the one used when scheduling, because the request
     * code is derived from it. A missing alarm is a no-op, an unknown action returns, and a null
     * action throws in the switch.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public static void cancelActionAlarm(Context context, String strJevent, int trackerId) {

        String strBroadcastActionName = "";

        int senderId = -1;

        switch (strJevent) {
            case TopLevelOverallReceiver.JACT_SRVCIVXPRYRIPTMMTLRMEYE: {

                strBroadcastActionName = TopLevelOverallReceiver.JACT_SRVCIVXPRYRIPTMMTLRMEYE;
                senderId = trackerId  + 10000;
                break;
            }
            case TopLevelOverallReceiver.JACT_PRVCAVPRMSSNTRTRASLRMTNY: {
                strBroadcastActionName = TopLevelOverallReceiver.JACT_PRVCAVPRMSSNTRTRASLRMTNY;
                senderId = trackerId + 20000;
                break;
            }
            case TopLevelOverallReceiver.JACT_PRVCAVPRMSSNNDNELRMDNY: {
                strBroadcastActionName = TopLevelOverallReceiver.JACT_PRVCAVPRMSSNNDNELRMDNY;
                senderId = trackerId + 30000;
                break;
            }
            case TopLevelOverallReceiver.JACT_NNSWRDPRNGRQLRMQGD: {
                strBroadcastActionName = TopLevelOverallReceiver.JACT_NNSWRDPRNGRQLRMQGD;
                senderId = trackerId + 40000;
                break;
            }
            case TopLevelOverallReceiver.JACT_NNXSTNTPRNGRQLRMMQGT: {
                strBroadcastActionName = TopLevelOverallReceiver.JACT_NNXSTNTPRNGRQLRMMQGT;
                senderId = trackerId + 50000;
                break;
            }
            default: {
                return;
            }
        }

        // Only a matched action reaches here, so the empty-action check is always passed at this
        // point.
        if (TextUtils.isEmpty(strBroadcastActionName) == false) {

            Intent intent = new Intent(context, TopLevelOverallReceiver.class);

            intent.setAction(strBroadcastActionName);
            intent.putExtra("SNDRDNSIDRA", senderId);

            boolean hasPendingAlarm =
                    PendingIntent.getBroadcast(context, senderId, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;

            if (hasPendingAlarm == true) {

                final PendingIntent pendingIntentCancelSrc =
                        PendingIntent.getBroadcast(context, senderId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

                if (alarmManager == null) {
                    throw new RuntimeException(context.getClass().getSimpleName() + " No AM");
                }

                alarmManager.cancel(pendingIntentCancelSrc);
                pendingIntentCancelSrc.cancel();
            }
        }
    }

    /**
     * Dispatches each alarm broadcast by action; an unknown action does nothing. The per-tracker
     * cases reject an SNDRDNSIDRA value outside their own offset range, so an alarm carrying a
     * mismatched extra is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts with no Intent or no action carry nothing to dispatch on and are dropped.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        final String strBroadcastActionName = intent.getAction();

        final MyApplication myApplication = (MyApplication)context.getApplicationContext();

        switch (strBroadcastActionName)
        {
            // daily task - event receiver
            case TopLevelOverallReceiver.JACT_MDNGTTIMITRPTAEPLRMTET: {

                TopLevelOverallReceiver.runDailyTasks(context);

                break;
            }
            // Works out a numeric code for the persistent-service job from the withdrawn
            // timestamp, the stored username and user object id, the mode and, in isModeTwo, the
            // host tracker's pairing state and service period. Every branch replaces the -10 start
            // value.
            case TopLevelOverallReceiver.JACT_PRSSTNTSRVCRSTTLRMTET: {

                int nNoti = -10;

                if (myApplication.isModeOne() == true) {

                    // The withdrawn check needs a non-empty timestamp that parses to a nonzero
                    // time in the past; a non-numeric value makes Long.parseLong throw
                    // NumberFormatException out of onReceive. Example: withdrawn empty with
                    // username and user object id both set gives code 1.
                    if(TextUtils.isEmpty(myApplication.getWithdrawnTimestamp()) == false && Long.parseLong(myApplication.getWithdrawnTimestamp()) != 0 && Long.parseLong(myApplication.getWithdrawnTimestamp()) < System.currentTimeMillis()) {
                        nNoti = 22;
                    }
                    else if(TextUtils.isEmpty(myApplication.getUsername()) == false
                            && TextUtils.isEmpty(myApplication.getUserObjectId()) == false) {
                        nNoti = 1;
                    }
                    else {
                        nNoti = 2;
                    }
                }
                else if (myApplication.isModeTwo() == true) {

                    // The host tracker is the row whose username equals the stored username; no
                    // match leads to the else branch, which yields codes 12, 14 or 22.
                    TrackerItem hostTrackerItem = AppUtils.findTrackerItemByUsername(context, myApplication.getUsername());

                    if(hostTrackerItem != null) {

                        boolean isServicePeriodExpired = false;

                        boolean isPairedUser = false;

                        // If either read throws, both flags keep their false defaults for the
                        // rules below, and an exception in the first read also skips the second.
                        try {
                            isServicePeriodExpired = hostTrackerItem.isServicePeriodExpired();
                            isPairedUser = (hostTrackerItem.billingData.getPairingState() == 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if(TextUtils.isEmpty(myApplication.getWithdrawnTimestamp()) == false && Long.parseLong(myApplication.getWithdrawnTimestamp()) != 0 && Long.parseLong(myApplication.getWithdrawnTimestamp()) < System.currentTimeMillis()) {
                            nNoti = 22;
                        }
                        else if(TextUtils.isEmpty(myApplication.getUsername()) == false
                                && TextUtils.isEmpty(myApplication.getUserObjectId()) == false) {
                            // With username and user object id set, code 11 means not paired with
                            // an expired service period, and any other case gives 22. Without
                            // them, an unpaired tracker gives 13 and a paired one 22.
                            if(isPairedUser == false && isServicePeriodExpired == true) {
                                nNoti = 11;
                            }
                            else {
                                nNoti = 22;
                            }
                        }
                        else if(isPairedUser == false) {
                            nNoti = 13;
                        }
                        else {
                            // isPairedUser == true
                            nNoti = 22;
                        }
                    }
                    else {
                        // No host tracker: a past withdrawn time gives 22, a signed-in user 12,
                        // otherwise 14.
                        if(TextUtils.isEmpty(myApplication.getWithdrawnTimestamp()) == false && Long.parseLong(myApplication.getWithdrawnTimestamp()) != 0 && Long.parseLong(myApplication.getWithdrawnTimestamp()) < System.currentTimeMillis()) {
                            nNoti = 22;
                        }
                        else if(TextUtils.isEmpty(myApplication.getUsername()) == false
                                && TextUtils.isEmpty(myApplication.getUserObjectId()) == false) {
                            nNoti = 12;
                        }
                        else {
                            nNoti = 14;
                        }
                    }
                }
                else {
                    nNoti = 22;
                }

                // Code 22 reaches the job only while PersistentService runs in the foreground;
                // every other code is sent unconditionally.
                if (nNoti > 0) {
                    if (nNoti == 22) {

                        // Only signal the persistent service while it is running in the foreground.
                        if(AppUtils.isServiceRunningForeground(context, PersistentService.class) == true) {

                            Bundle workerBundle = new Bundle();
                            workerBundle.putInt(
                                    "com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY",
                                    nNoti);
                            OverallJobIntentService.startAction(context,
                                    "com.cyvenex.geo_quest.geofamily.action.jbisctnprsstntsrvcsgnlsndssspaj",
                                    workerBundle);
                        }

                    } else {
                        // Same job action and JCMDDJMHJDLY key as the code-22 path, so the job
                        // receives the code either way.
                        Bundle workerBundle = new Bundle();
                        workerBundle.putInt(
                                "com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY",
                                nNoti);
                        OverallJobIntentService.startAction(context,
                                "com.cyvenex.geo_quest.geofamily.action.jbisctnprsstntsrvcsgnlsndssspaj",
                                workerBundle);
                    }
                }

                break;
            }
            // Handles the offset-10000 alarm: accepts SNDRDNSIDRA in (10000, 20000], loads the
            // tracker by _id, and stops if the service period still has more than a minute left.
            // Otherwise it notifies, signals the job in isModeTwo, enqueues a worker and posts
            // SystemEvent 6.
            case TopLevelOverallReceiver.JACT_SRVCIVXPRYRIPTMMTLRMEYE: {

                int trackerIdFromSnID = intent.getIntExtra("SNDRDNSIDRA", -1);

                if(trackerIdFromSnID > 10000
                        && trackerIdFromSnID <= 20000) {
                } else {
                    break;
                }

                // Example: extra 10007 gives tracker id 7, used for the _id query and the
                // notification id.
                trackerIdFromSnID = trackerIdFromSnID - 10000;

                // Built from an int, so the selection has no arguments to bind.
                final String strWhere = "_id=" + trackerIdFromSnID;

                final ContentResolver contentResolver = context.getContentResolver();

                Cursor cursor = contentResolver.query(
                        TrackerContentUri.contentUri, DatabaseColumns.trackerColumns, strWhere, null,
                        null, null);

                if (cursor == null) {
                    break;
                }

                // The finally block closes the cursor even when a break inside the try leaves the
                // case early.
                try {

                    // Anything other than exactly one row, whether zero or duplicates, ends the
                    // case without notifying.
                    if (cursor.getCount() != 1) {
                        break;
                    }

                    cursor.moveToFirst();

                    TrackerItem trackerItem = TrackerItem.fromCursor(cursor);

                    // If the getter throws, the expiry stays 0, which counts as already expired,
                    // so the notification path still runs.
                    long servicePeriodExpiryTimeStampLong = 0L;

                    try {
                        servicePeriodExpiryTimeStampLong =
                                trackerItem.getServicePeriodExpiryTimeStampValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The service period is still valid for more than a minute.
                    if (servicePeriodExpiryTimeStampLong > System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1)) {
                        break;
                    }

                    final String strServicePeriodExpiryTime = context.getString(R.string.Service_Period_Expired);
                    // Formats the same value tested above, so a failed read shows time 0 in the
                    // message.
                    final String strExpiryTime = context.getString(R.string.Expiry_Time) + ": " + AppUtils.formatDateTimeShort(context, servicePeriodExpiryTimeStampLong);

                    // isModeOne builds its own notification with a launch Intent; isModeTwo goes
                    // through showTrackerNotification with type 51.
                    if (myApplication.isModeOne() == true) {

                        final String strContentMessage =
                                trackerItem.trackerName
                                    + "\n"
                                    + strExpiryTime
                                    + "\n"
                                    + context.getString(R.string.SENTENCE_The_service_period_for_the_tracker_has_expiredD_To_keep_using);

                        // The launch Intent carries two nested bundles: one flagged with
                        // TRKRLSTLNCHNHTRY and one with the notification id, so the launched
                        // activity receives both.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("TRKRLSTLNCHNHTRY", true);

                        Intent uiIntent = new Intent(context, TransparentActivity.class);
                        uiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        uiIntent.setAction(Intent.ACTION_MAIN);
                        uiIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        uiIntent.putExtra("BDKYTRKRLSTLNCHTRYE", bundle);

                        // Per-tracker notification id: tracker 7 gives 7 × 1000 + 51 = 7051, and
                        // the largest accepted id 10000 gives 10,000,051, which fits in an int.
                        final int nNotiId = trackerIdFromSnID * 1000 + 51;
                        int nNotitype = 2;

                        Bundle notiIdBundle = new Bundle();
                        notiIdBundle.putInt(
                                "com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI",
                                nNotiId);
                        uiIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", notiIdBundle);

                        final String strIconFilePath = trackerItem.trackerPhotoFile;

                        // Both paths get the same arguments; API 26 and above use the helper from
                        // MyApplication, older versions use NotificationHelper.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            myApplication.getPreferenceHelper().showNotification(nNotiId,
                                    nNotitype,
                                    strIconFilePath,
                                    strServicePeriodExpiryTime,
                                    strContentMessage,
                                    "",
                                    0,
                                    uiIntent);
                        } else {
                            NotificationHelper.show(context,
                                    nNotiId,
                                    nNotitype,
                                    strIconFilePath,
                                    strServicePeriodExpiryTime,
                                    strContentMessage,
                                    "",
                                    0,
                                    uiIntent);
                        }

                        // Clear a still running enforced tracking expiry remotely.
                        if(trackerItem.enfTrkExpTS != 0L
                                && trackerItem.enfTrkExpTS > System.currentTimeMillis()) {

                            // The remote save uses a separate TrackerItem built from this one with
                            // enfTrkExpTS set to 0; no local row update happens in this case.
                            TrackerItem newTrackerItem =
                                    new TrackerItem(trackerItem);

                            newTrackerItem.enfTrkExpTS = 0L;

                            final ParseDotComApi2 parseDotComApi2 = new ParseDotComApi2();

                            try {
                                // Failures are caught and printed, so the worker and event below
                                // still run.
                                parseDotComApi2.saveTrackerRemotelyAndRequest(context, ((MyApplication)context.getApplicationContext()).getAuthToken(), newTrackerItem, 0, 2, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else if (myApplication.isModeTwo() == true) {

                        final String strContentMessage =
                                context.getString(R.string.SENTENCE_The_service_period_for_your_device_has_expiredD_To_keep_using);

                        AppUtils.showTrackerNotification(context, strServicePeriodExpiryTime, strContentMessage, strExpiryTime, 51, trackerItem);

                        int nNoti;

                        // With user object id and username set, the tracker job gets codes 20 and
                        // 15, and the code is 22 when the withdrawn time has passed or the
                        // tracker's pairing state is 2, otherwise 11. Without them the code is 13.
                        if (TextUtils.isEmpty(myApplication.getUserObjectId()) == false
                                && TextUtils.isEmpty(myApplication.getUsername()) == false) {

                            Bundle workerBundle = new Bundle();
                            workerBundle.putInt(
                                    "com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA",
                                    20);
                            workerBundle.putInt(
                                    "com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY",
                                    15);
                            OverallJobIntentService.startAction(context,
                                    "com.cyvenex.geo_quest.geofamily.action.jbisctntrckrtrssgnlsndssttaj",
                                    workerBundle);

                            boolean isTrackerPaired = trackerItem.billingData.getPairingState() == 2;

                            if ((TextUtils.isEmpty(myApplication.getWithdrawnTimestamp()) == false
                                    && Long.parseLong(myApplication.getWithdrawnTimestamp()) != 0
                                    && Long.parseLong(myApplication.getWithdrawnTimestamp()) < System.currentTimeMillis())
                                    || isTrackerPaired == true) {
                                nNoti = 22;
                            } else {
                                nNoti = 11;
                            }
                        } else {
                            nNoti = 13;
                        }

                        // Same gating as the persistent case: 22 waits for a foreground
                        // PersistentService, and other codes are sent unconditionally.
                        if (nNoti > 0) {
                            if (nNoti == 22) {
                                if (AppUtils.isServiceRunningForeground(context, PersistentService.class) == true) {
                                    Bundle workerBundle = new Bundle();
                                    workerBundle.putInt(
                                            "com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY",
                                            nNoti);
                                    OverallJobIntentService.startAction(context,
                                            "com.cyvenex.geo_quest.geofamily.action.jbisctnprsstntsrvcsgnlsndssspaj",
                                            workerBundle);
                                }
                            } else {
                                Bundle workerBundle = new Bundle();
                                workerBundle.putInt(
                                        "com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY",
                                        nNoti);
                                OverallJobIntentService.startAction(context,
                                        "com.cyvenex.geo_quest.geofamily.action.jbisctnprsstntsrvcsgnlsndssspaj",
                                        workerBundle);
                            }
                        }
                    }

                    // Runs for every mode once the expiry check passed, using the object id of the
                    // row just read.
                    TrackersCheckWorker.enqueue(context, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYCLCAUBPPA", trackerItem.objectId);

                    EventBus.getDefault().post(new SystemEvent(
                            6,
                            0,
                            0));
                } finally {
                    cursor.close();
                }

                break;
            }
            case TopLevelOverallReceiver.JACT_PRVCAVPRMSSNTRTRASLRMTNY: {

                // Range checking and offset removal happen inside handleTrackerExpiry; a missing
                // extra arrives as -1 and is rejected there.
                final int trackerIdFromSnID = intent.getIntExtra("SNDRDNSIDRA", -1);
                final String trackerObjectId = intent.getStringExtra("TRTMTCJBIDJMA");

                handleTrackerExpiry(context, trackerIdFromSnID, trackerObjectId);

                break;
            }
            case TopLevelOverallReceiver.JACT_PRVCAVPRMSSNNDNELRMDNY: {

                // Accepts SNDRDNSIDRA in (30000, 40000]; example: 30007 gives tracker id 7.
                final int trackerIdFromSnID = intent.getIntExtra("SNDRDNSIDRA", -1);

                if(trackerIdFromSnID > 30000
                        && trackerIdFromSnID <= 40000) {
                } else {
                    break;
                }

                final String strTrackerObjectId = intent.getStringExtra("TRTMTCJBIDJMA");

                final int originalTrackerId = trackerIdFromSnID - 30000;

                // Read before storing false so isModeOne reacts only to a change from granted to
                // not granted.
                final boolean prevProtectionPermissionState = myApplication.isPrivacyGranted(originalTrackerId);

                myApplication.putPrivacyPermission(originalTrackerId, false);

                if (myApplication.isModeOne() == true) {

                    if (prevProtectionPermissionState == true) {

                        EventBus.getDefault().post(new SystemEvent(
                                13,
                                -11,
                                strTrackerObjectId));

                        // A null lookup or an enfTrkExpTS of 0 skips the toast and the write.
                        final TrackerItem trackerItem = AppUtils.findTrackerItemByObjectId(context, strTrackerObjectId);

                        if(trackerItem != null
                                && trackerItem.enfTrkExpTS != 0L) {

                            // Shows the toast, clears enfTrkExpTS and writes the row back, so a
                            // tracker's enforced tracking is ended once per revocation.
                            CustomToast.showLong(context.getApplicationContext(), context.getString(R.string.The_current_route_tracking_mode_was_ended_as_privacy_protection_permission_time_was_endedD));

                            trackerItem.enfTrkExpTS = 0L;

                            // Matches the row by object_id taken from the TRTMTCJBIDJMA extra; no
                            // row matches when that extra is missing.
                            final String strWhere = "object_id=\'" + strTrackerObjectId + "\'";
                            final ContentResolver contentResolver = context.getContentResolver();
                            contentResolver.update(TrackerContentUri.contentUri, trackerItem.getContentValues(), strWhere, null);
                        }
                    }
                }
                else if (myApplication.isModeTwo() == true) {

                    // isModeTwo posts the event even when the permission was already false, then
                    // starts the tracker job with codes 20 and 17.
                    EventBus.getDefault().post(new SystemEvent(
                            13,
                            -11,
                            strTrackerObjectId));

                    Bundle workerBundle = new Bundle();
                    workerBundle.putInt(
                            "com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA",
                            20);
                    workerBundle.putInt(
                            "com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY",
                            17);
                    OverallJobIntentService.startAction(context,
                            "com.cyvenex.geo_quest.geofamily.action.jbisctntrckrtrssgnlsndssttaj",
                            workerBundle);
                }

                break;
            }
            case TopLevelOverallReceiver.JACT_NNSWRDPRNGRQLRMQGD: {

                final int trackerIdSndrId = intent.getIntExtra("SNDRDNSIDRA", -1);

                // Accepts SNDRDNSIDRA in (40000, 50000]; the tracker id used for rescheduling
                // comes from the object id lookup below, not from this value.
                if(trackerIdSndrId > 40000
                        && trackerIdSndrId <= 50000) {
                } else {
                    break;
                }

                final String strTrackerObjectId = intent.getStringExtra("TRTMTCJBIDJMA");

                final int trackerId = (int)AppUtils.findIdByObjectId(context, strTrackerObjectId);

                // Retries happen only in isModeOne with the tracker flag set; in every other case
                // the flag is removed and no new alarm is set, which ends the retry chain.
                if (myApplication.isModeOne() == true) {

                    boolean flagged = false;

                    flagged = myApplication.isTrackerFlagSet(strTrackerObjectId);

                    if (flagged == true) {

                        // Once the withdrawn time has passed, the flag is removed and no new alarm
                        // is set, so the retries stop.
                        if (TextUtils.isEmpty(myApplication.getWithdrawnTimestamp()) == false
                                && Long.parseLong(myApplication.getWithdrawnTimestamp()) != 0
                                && Long.parseLong(myApplication.getWithdrawnTimestamp()) < System.currentTimeMillis()) {
                            myApplication.removeTrackerFlag(strTrackerObjectId);
                            break;
                        }

                        final TrackerItem trackerItem = AppUtils.findTrackerItemByObjectId(context, strTrackerObjectId);

                        if (trackerItem != null) {
                            // A pairing state other than 1 schedules nothing and keeps the flag,
                            // so the chain stops without clearing it.
                            if (trackerItem.billingData.getPairingState() == 1) {

                                boolean showed = false;

                                // The notice and the pairing request both need username and user
                                // object id; without them the alarm is still re-armed but the
                                // count is not advanced.
                                if (TextUtils.isEmpty(myApplication.getUsername()) == false
                                        && TextUtils.isEmpty(myApplication.getUserObjectId()) == false) {

                                    AppUtils.showTrackerNotification(context,
                                            context.getString(R.string.Pairing_Required),
                                            context.getString(R.string.SENTENCE_You_sent_a_pairing_requestC_but_there_is_no_reply),
                                            "",
                                            76,
                                            trackerItem);

                                    final ParseDotComApi2 parseDotComApi2 = new ParseDotComApi2();
                                    parseDotComApi2.sendPairingRequestToTracker(context, myApplication.getAuthToken(), trackerItem);

                                    showed = true;
                                }

                                // Example: a stored count of 0 re-arms in 1 h and stores 1, the
                                // next run re-arms in 12 h and stores 2, and counts above 5 keep a
                                // 30-day interval.
                                int retryCount = myApplication.getTrackerStatus(strTrackerObjectId);

                                TopLevelOverallReceiver.scheduleActionAlarm(
                                        context,
                                        TopLevelOverallReceiver.JACT_NNSWRDPRNGRQLRMQGD,
                                        TopLevelOverallReceiver.getRetryTimeMillis(retryCount),
                                        trackerId,
                                        strTrackerObjectId);

                                // The count advances only when a request was sent, so a signed-out
                                // user keeps retrying at the same interval.
                                if (showed == true) {
                                    myApplication.putTrackerStatus(strTrackerObjectId, ++retryCount);
                                }
                            }
                        }
                    } else {
                        myApplication.removeTrackerFlag(strTrackerObjectId);
                    }
                } else {
                    myApplication.removeTrackerFlag(strTrackerObjectId);
                }

                break;
            }
            case TopLevelOverallReceiver.JACT_NNXSTNTPRNGRQLRMMQGT: {

                // Only a lower bound is checked here, so any value above 50000 is accepted.
                final int senderId = intent.getIntExtra("SNDRDNSIDRA", -1);

                if(senderId > 50000) {
                } else {
                    break;
                }

                final String strTrackerObjectId = intent.getStringExtra("TRTMTCJBIDJMA");

                // The tracker id for rescheduling is looked up from the TRTMTCJBIDJMA object id
                // and narrowed from long to int.
                final int trackerId = (int)AppUtils.findIdByObjectId(context, strTrackerObjectId);

                // Only isModeOne acts on this alarm; other modes drop it without touching any
                // stored state.
                if (myApplication.isModeOne() == true) {

                    // A past withdrawn time removes the stored retry count and ends the chain
                    // without re-arming.
                    if (TextUtils.isEmpty(myApplication.getWithdrawnTimestamp()) == false
                            && Long.parseLong(myApplication.getWithdrawnTimestamp()) != 0
                            && Long.parseLong(myApplication.getWithdrawnTimestamp()) < System.currentTimeMillis()) {
                        myApplication.removeTrackerStatus(strTrackerObjectId);
                        break;
                    }

                    final TrackerItem trackerItem = AppUtils.findTrackerItemByObjectId(context, strTrackerObjectId);

                    if (trackerItem != null) {
                        // Same retry rules as the pairing case, except that no pairing request is
                        // sent and no tracker flag is checked or removed.
                        if (trackerItem.billingData.getPairingState() == 1) {

                            boolean showed = false;

                            if (TextUtils.isEmpty(myApplication.getUsername()) == false
                                    && TextUtils.isEmpty(myApplication.getUserObjectId()) == false) {

                                AppUtils.showTrackerNotification(context,
                                        context.getString(R.string.Counterpart_User_Sign_Up_Required),
                                        context.getString(R.string.SENTENCE_You_are_not_able_to_use_the_app_because_the_counterpart_user_has_not_signed_up_yet),
                                        "",
                                        76,
                                        trackerItem);

                                showed = true;
                            }

                            // Reuses the same per-tracker status count as the pairing case, so
                            // both retry chains share one backoff position for a tracker.
                            int retryCount = myApplication.getTrackerStatus(strTrackerObjectId);

                            TopLevelOverallReceiver.scheduleActionAlarm(
                                    context,
                                    TopLevelOverallReceiver.JACT_NNXSTNTPRNGRQLRMMQGT,
                                    TopLevelOverallReceiver.getRetryTimeMillis(retryCount),
                                    trackerId,
                                    strTrackerObjectId);

                            // The count advances only when the notification was shown, as in the
                            // pairing case.
                            if (showed == true) {
                                myApplication.putTrackerStatus(strTrackerObjectId, ++retryCount);
                            }
                        }
                    }
                }

                break;
            }
            default: {
                break;
            }
        }
    }
}
