/*
 * Runs tracker maintenance jobs in the background through WorkManager, one job per action string.
 * enqueue packs an action, and for some actions a tracker object id, into the work input, and
 * doWork reads them back and branches to a handler. The handlers recompute whether each tracker
 * currently holds a privacy permission. They do so from its decrypted service expiry time and its
 * allowed weekdays and hours, store the result in the application object, and schedule or cancel
 * start and end alarms through TopLevelOverallReceiver. Each grant or withdrawal is posted as a
 * SystemEvent on the EventBus. A separate handler sends service-period and pickup notifications,
 * prunes old location records, and then reruns the same permission update.
 */
package com.cyvenex.geo_quest.geofamily.parsepush.worker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TopLevelOverallReceiver;
import com.cyvenex.geo_quest.geofamily.TransparentActivity;
import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.database.WaypointContentUri;
import com.cyvenex.geo_quest.geofamily.trackeritself.TrackerReportService;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;

import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import crypto.CipherUtils;
import events.SystemEvent;
import notify.NotificationHelper;
import app.settings.PrefsHelper;
import app.settings.SettingsFragment;
import app.util.AppUtils;

/**
 * The worker keeps no fields of its own besides TAG. Every run depends only on its input data, the
 * application object's permission map, the tracker and waypoint content providers and the alarms
 * held by TopLevelOverallReceiver.
 */
public class TrackersCheckWorker extends Worker {
    /**
     * This tag is used only as the prefix of the tags passed to startForegroundServiceCompat. Each
     * call site appends its own digit, from 1 to 4, so the four places that restart
     * TrackerReportService can be told apart.
     */
    private static final String TAG = "TrackersCheckWorker";

    /**
     * The permission update runs only while the application's login status is exactly 1. Any other
     * status makes this action do nothing at all.
     */
    private void checkActiveTrackers() {
        MyApplication app = (MyApplication) getApplicationContext();
        if (app.getLoginStatus() == 1) {
            updateTrackerStates(true);
        }
    }

    /**
     * The action is stored under "LCLKCTN" and, for some actions, the tracker object id under
     * "LCLKTRCKRBJD". These are the keys doWork reads back. An action string that matches no case
     * leaves ret false, so no work request is built or enqueued. A null action throws
     * NullPointerException from the string switch.
     */
    public static void enqueue(Context context, String action, String trackerObjectId) {
        boolean ret = false;
        androidx.work.Data.Builder builder = new androidx.work.Data.Builder();
        switch (action) {
            case "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI":
                ret = true;
                builder.putString("LCLKCTN", action);
                break;
            case "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYCLCAUBPPA":
                ret = true;
                builder.putString("LCLKCTN", action);
                // The object id is forwarded only in mode two. In mode one dispatchTrackerCheck
                // ignores the id and rechecks every tracker in the permission map, so nothing is
                // lost by leaving it out.
                if (((MyApplication) context.getApplicationContext()).isModeTwo()) {
                    builder.putString("LCLKTRCKRBJD", trackerObjectId);
                } else {
                    if (!TextUtils.isEmpty(trackerObjectId)) {
                    }
                }
                break;
            // These two actions build the same input but are routed apart in doWork. The first
            // goes to runTrackerCheck, which removes the permission. The second goes to
            // runTrackerUpdate, which recomputes it from the tracker's settings.
            case "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBWTHDRWNFRMTRKRTFWBPPA":
            case "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBEDTDEBPPAI":
                ret = true;
                builder.putString("LCLKCTN", action);
                builder.putString("LCLKTRCKRBJD", trackerObjectId);
                break;
            // This action also carries the tracker object id. doWork sends it to runTrackerUpdate
            // together with the second action of the previous case.
            case "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBPAIREDPBPPA":
                ret = true;
                builder.putString("LCLKCTN", action);
                builder.putString("LCLKTRCKRBJD", trackerObjectId);
                break;
            // Only the action is stored here. sendServiceNotices reads every tracker it needs from
            // the content provider and takes no object id.
            case "com.cyvenex.geo_quest.geofamily.parsepush.action.MDNGTTIMITAMETNS":
                ret = true;
                builder.putString("LCLKCTN", action);
                break;
        }
        if (ret) {
            // A one-time request with no constraints is built, so the work runs once, as soon as
            // WorkManager schedules it. The application context is used so the call does not hold
            // on to a short-lived caller context.
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(TrackersCheckWorker.class)
                    .setInputData(builder.build())
                    .build();
            WorkManager.getInstance(context.getApplicationContext()).enqueue(workRequest);
        }
    }

    /**
     * WorkManager creates the worker with this two-argument constructor. There is no other setup,
     * because all inputs arrive through getInputData.
     */
    public TrackersCheckWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // Success is returned for every action, including an unknown one. Exceptions inside
        // sendServiceNotices and updateTrackerStates are caught and printed, so they never turn
        // into a failure or a retry.
        Result ret = Result.success();
        androidx.work.Data aData = getInputData();
        // The tracker id is null for the first action, for the last action and, in mode one, for
        // the second action, because enqueue does not store it then. Every handler that uses it
        // checks for empty first.
        String lcAction = aData.getString("LCLKCTN");
        String lcTrackerObjectId = aData.getString("LCLKTRCKRBJD");
        // requireNonNull throws when the input has no action key. enqueue puts that key into every
        // request it builds. An action string that matches no case falls out of the switch and
        // nothing is done.
        switch (Objects.requireNonNull(lcAction)) {
            case "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI":
                checkActiveTrackers();
                break;
            case "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYCLCAUBPPA":
                dispatchTrackerCheck(lcTrackerObjectId);
                break;
            case "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBWTHDRWNFRMTRKRTFWBPPA":
                runTrackerCheck(lcTrackerObjectId);
                break;
            case "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBPAIREDPBPPA":
            case "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBEDTDEBPPAI":
                runTrackerUpdate(lcTrackerObjectId);
                break;
            case "com.cyvenex.geo_quest.geofamily.parsepush.action.MDNGTTIMITAMETNS":
                sendServiceNotices();
                break;
        }
        return ret;
    }

    private void runTrackerUpdate(String lcTrackerObjectId) {
        // A null or empty object id is ignored, so no lookup runs and no permission changes.
        if (!TextUtils.isEmpty(lcTrackerObjectId)) {
            checkTrackerItem(lcTrackerObjectId);
        }
    }

    private void runTrackerCheck(String lcTrackerObjectId) {
        // This guard repeats the one in runTrackerUpdate. Without an id there is no tracker to
        // withdraw.
        if (!TextUtils.isEmpty(lcTrackerObjectId)) {
            checkTrackerByObjectId(lcTrackerObjectId);
        }
    }

    /**
     * Rechecks all trackers in mode one, or the given tracker in mode two.
     */
    private void dispatchTrackerCheck(String trackerObjectIdString) {
        // In mode one the id is unused and every tracker is rechecked. In mode two only the given
        // tracker is rechecked, and only if the id is non-empty. If the application is in neither
        // mode, nothing happens.
        MyApplication app = (MyApplication) getApplicationContext();
        if (app.isModeOne()) {
            checkAllTrackers();
        } else if (app.isModeTwo()) {
            if (!(TextUtils.isEmpty(trackerObjectIdString))) {
                checkTrackerByObjectId(trackerObjectIdString);
            }
        }
    }

    /**
     * This is the mode-one sweep. For every tracker id that is a key of the privacy permission
     * map, both permission alarms are cancelled and the permission entry is removed. A SystemEvent
     * is posted for each tracker that was granted before.
     */
    private void checkAllTrackers() {
        MyApplication app = (MyApplication) getApplicationContext();
        Context context = getApplicationContext();
        if (app.isModeOne()) {
            // Without a permission map there are no tracker ids to walk, so the method returns
            // before touching any alarm.
            if (app.getPrivacyPermissionMap() == null) {
                return;
            }
            // The keys are copied into an array first. The loop then walks a fixed snapshot while
            // removePrivacyPermission changes the permissions inside it.
            Integer[] objId_arr = app.getPrivacyPermissionMap().keySet().toArray(new Integer[0]);
            for (int trackerId : objId_arr) {
                // Both alarm kinds are cancelled before the permission is removed. This way
                // neither a start alarm nor an end alarm stays pending for a tracker whose
                // permission has just been taken away.
                if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId)) {
                    TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId);
                }
                if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId)) {
                    TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId);
                }
                TrackerItem trkItem = AppUtils.findTrackerItemById(context, trackerId);
                // The grant state is read before the removal. This lets the event below fire only
                // for a tracker that changes from granted to removed, and not for one that was
                // already denied.
                boolean wasGranted = app.isPrivacyGranted(trackerId);
                app.removePrivacyPermission(trackerId);
                // A tracker missing from the tracker list still loses its permission, but no event
                // is posted, because the event needs the TrackerItem's objectId.
                if (wasGranted && trkItem != null) {
                    // Notify that the tracker's permission was withdrawn
                    SystemEvent wcstEvent = new SystemEvent(13, -11, trkItem.objectId);
                    org.greenrobot.eventbus.EventBus.getDefault().post(wcstEvent);
                    if (app.isModeTwo() && trkItem.enfTrkExpTS != 0L && AppUtils.isServiceRunning(context, TrackerReportService.class)) {
                        Intent trkSrvIntent = new Intent(context, TrackerReportService.class);
                        trkSrvIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                        trkSrvIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 17);
                        AppUtils.startForegroundServiceCompat(context, trkSrvIntent, TAG + "4");
                    }
                }
            }
        }
    }

    private void checkTrackerByObjectId(String objId) {
        MyApplication app = (MyApplication) getApplicationContext();
        Context context = getApplicationContext();
        // The object id is resolved to the numeric row id, which keys both the alarms and the
        // permission map. A result of 0 is treated as no match, and the method does nothing.
        int trackerId = (int) (AppUtils.findIdByObjectId(context, objId));
        if (trackerId != 0) {
            // Each pending alarm is cancelled only when it exists. The steps are the same as the
            // per-tracker body of checkAllTrackers, applied to one tracker.
            if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId)) {
                TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId);
            }
            if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId)) {
                TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId);
            }
            TrackerItem trkItem = AppUtils.findTrackerItemById(context, trackerId);
            // As in the sweep, the grant state is captured before the removal so the withdrawal
            // event fires only on a real change.
            boolean wasGranted = app.isPrivacyGranted(trackerId);
            app.removePrivacyPermission(trackerId);
            if (wasGranted && trkItem != null) {
                // Notify that the tracker's permission was withdrawn
                SystemEvent wcstEvent = new SystemEvent(13, -11, trkItem.objectId);
                org.greenrobot.eventbus.EventBus.getDefault().post(wcstEvent);
                // The report service is started with these extras only when the device is in mode
                // two, the tracker's enfTrkExpTS is non-zero and TrackerReportService is already
                // running. The tag suffix "2" marks this call site.
                if (app.isModeTwo() && trkItem.enfTrkExpTS != 0L && AppUtils.isServiceRunning(context, TrackerReportService.class)) {
                    Intent trkSrvIntent = new Intent(context, TrackerReportService.class);
                    trkSrvIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                    trkSrvIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 17);
                    AppUtils.startForegroundServiceCompat(context, trkSrvIntent, TAG + "2");
                }
            }
        }
    }

    /**
     * Sends the messages of reminding the dates of service expiry, or today pickup plans.
     */
    private void sendServiceNotices() {
        // Everything runs inside one try block. A failure anywhere, such as an unparsable
        // decrypted expiry, a non-numeric retention setting or a non-numeric pickup time, is
        // printed. When that happens the remaining trackers are skipped and the final
        // updateTrackerStates call is not reached.
        try {
            MyApplication app = (MyApplication) getApplicationContext();
            Context context = getApplicationContext();
            // Both the user's object id and username must be present. Otherwise the method returns
            // before any query, and the permission update at the end does not run either.
            if (TextUtils.isEmpty(app.getUserObjectId()) || TextUtils.isEmpty(app.getUsername())) {
                return;
            }
            // In mode one the controller's own trackers are listed. These are the rows whose
            // controller_username is the current user, except rows carrying either of two fixed
            // object_id values.
            if (app.isModeOne()) {
                String[] mProjection = {"_id", "object_id",
                        "name", "photo_file",
                        "controller_username", "bill_exp_time"};
                String whereClause = "controller_username=?"
                        + " AND object_id<>'DDPNDNGBJCTIDDDA'"
                        + " AND object_id<>'DLTPNDBJCTIDETEL'";
                Cursor c = context.getContentResolver().query(TrackerContentUri.contentUri, mProjection, whereClause, new String[]{app.getUsername()}, null, null);
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        do {
                            int trackerId = (int) (c.getLong(c.getColumnIndexOrThrow("_id")));
                            String trackerObjectId = c.getString(c.getColumnIndexOrThrow("object_id"));
                            String trackerName = c.getString(c.getColumnIndexOrThrow("name"));
                            String trackerPhotoPathString = c.getString(c.getColumnIndexOrThrow("photo_file"));
                            String strCrtlrUsername = c.getString(c.getColumnIndexOrThrow("controller_username"));
                            String strBillExpTime = c.getString(c.getColumnIndexOrThrow("bill_exp_time"));
                            // The expiry is stored encrypted and is decrypted with the row's
                            // controller username before being parsed as epoch milliseconds. If
                            // either field is empty, the expiry stays 0. The row then takes the
                            // expired branch below, where the day count becomes the number of days
                            // since the epoch.
                            long ctlrBllgExpTime = 0L;
                            if (!TextUtils.isEmpty(strCrtlrUsername) && !TextUtils.isEmpty(strBillExpTime)) {
                                ctlrBllgExpTime = Long.parseLong(CipherUtils.decrypt(strCrtlrUsername, strBillExpTime));
                            }
                            String text = "";
                            boolean shouldSendNotice = false;
                            // If the expiry is still in the future, the tracker can get a
                            // reminder. Pickups and record pruning are handled only for such
                            // trackers. A tracker whose service has ended gets only the expired
                            // notice in the else branch.
                            if (ctlrBllgExpTime > System.currentTimeMillis()) {
                                // Check service notice of expired date
                                String ntfcTitle = context.getString(R.string.Service_Period_Notice);
                                // The else-if chain picks exactly one window by the time left. The
                                // calendar check inside that window then decides whether a notice
                                // goes out. For example, at 10:00 an expiry tomorrow at 09:00 is
                                // 23 hours away. It takes the one-day branch, fails the
                                // end-of-today check, and so sends no notice on this run.
                                long diffOfTime = ctlrBllgExpTime - System.currentTimeMillis();
                                // Under one minute left, no reminder is sent.
                                if (diffOfTime <= TimeUnit.MINUTES.toMillis(1L)) {
                                    ;
                                } else if (diffOfTime <= TimeUnit.DAYS.toMillis(1L)) {
                                    // The today notice needs the expiry to fall before
                                    // AppUtils.endOfToday(). An alarm is also scheduled at the
                                    // exact expiry time, keyed by the tracker id.
                                    if (ctlrBllgExpTime <= AppUtils.endOfToday()) {
                                        text = trackerName + "\n" + context.getString(R.string.SENTENCE_The_service_period_for_the_tracker_will_expire_today) + "\n";
                                        text += context.getString(R.string.Expiry_Time) + ": " + AppUtils.formatDateTimeShort(context, ctlrBllgExpTime);
                                        shouldSendNotice = true;
                                        // Schedule an alarm at the expiry time
                                        TopLevelOverallReceiver.scheduleActionAlarm(context
                                                , "com.cyvenex.geo_quest.geofamily.action.JACT_SRVCIVXPRYRIPTMMTLRMEYE"
                                                , ctlrBllgExpTime
                                                , trackerId, null);
                                    }
                                } else if (diffOfTime <= TimeUnit.DAYS.toMillis(2L)) {
                                    // The tomorrow notice covers a gap between one and two days in
                                    // which the expiry still falls no later than the end of
                                    // tomorrow. That is the end of today plus one day.
                                    if (ctlrBllgExpTime <= (AppUtils.endOfToday() + TimeUnit.DAYS.toMillis(1))) {
                                        text = trackerName+"\n"+context.getString(R.string.SENTENCE_The_service_period_for_the_tracker_will_expire_tomorrow)+"\n";
                                        text += context.getString(R.string.Expiry_Time)+": "+AppUtils.formatDateTimeShort(context, ctlrBllgExpTime);
                                        shouldSendNotice = true;
                                    }
                                } else if (diffOfTime <= TimeUnit.DAYS.toMillis(8L) && diffOfTime >= TimeUnit.DAYS.toMillis(7L)) {
                                    if (ctlrBllgExpTime <= (AppUtils.endOfToday() + TimeUnit.DAYS.toMillis(7L))) {
                                        text = trackerName + "\n" + context.getString(R.string.SENTENCE_The_service_period_for_the_tracker_will_expire_in_7_days) + "\n";
                                        text += context.getString(R.string.Expiry_Date) + ": " + AppUtils.formatDateLong(context, ctlrBllgExpTime);
                                        shouldSendNotice = true;
                                    }
                                }
                                if (shouldSendNotice) {
                                    Bundle bndl = new Bundle();
                                    // The launch intent targets TransparentActivity with a nested
                                    // bundle flag. The notification id is carried separately in
                                    // the extras bundle, so the opened activity receives the id of
                                    // the notification that launched it.
                                    bndl.putBoolean("TRKRLSTLNCHNHTRY", true);
                                    Intent qaIntent = new Intent(context, TransparentActivity.class);
                                    qaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    qaIntent.setAction(Intent.ACTION_MAIN);
                                    qaIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    qaIntent.putExtra("BDKYTRKRLSTLNCHTRYE", bndl);
                                    // Ids are spaced by tracker. Tracker 7 uses 7051 for its
                                    // service notices and 7052 for pickups. The upcoming-expiry
                                    // notice and the expired notice both end in 51, so they share
                                    // one id per tracker.
                                    int notifyId = (trackerId * 1000) + 51;
                                    final Bundle extras = new Bundle();
                                    extras.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", notifyId);
                                    qaIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extras);
                                    // From API 26 the preference helper's showNotification is
                                    // used, and below that NotificationHelper.show. Both receive
                                    // the same arguments.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        app.getPreferenceHelper().showNotification(notifyId, 2, trackerPhotoPathString
                                                , ntfcTitle, text, ""
                                                , 0L, qaIntent);
                                    } else {
                                        NotificationHelper.show(context, notifyId, 2, trackerPhotoPathString
                                                , ntfcTitle, text, ""
                                                , 0L, qaIntent);
                                    }
                                }
                                // Check service notice of today's pickup.
                                ntfcTitle = context.getString(R.string.Today_Pickup_Reminder);
                                // Unlike mode two, the pickup text starts with the tracker name,
                                // and the pickup lines are appended after it.
                                text = trackerName + "\n";
                                // Pickups are waypoints of this tracker with cause 4 and sent 1
                                // whose cause_ext falls from one hour ahead up to 25 hours ahead.
                                // They are sorted by cause_ext. For example, a run at 00:05 covers
                                // 01:05 today up to 01:05 tomorrow.
                                String whereClause2 = "trackeritemobjectid=?"
                                        + " AND cause=4"
                                        + " AND sent=1"
                                        + " AND cause_ext>='" + String.valueOf(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)) + "'"
                                        + " AND cause_ext<'" + String.valueOf(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1) + TimeUnit.DAYS.toMillis(1)) + "'";
                                Cursor c2 = context.getContentResolver().query(WaypointContentUri.contentUri, DatabaseColumns.locationColumns, whereClause2, new String[]{trackerObjectId}
                                        , "cause_ext ASC", null);
                                // This value keeps the timeStamp of the first listed pickup, which
                                // is the earliest by cause_ext because of the sort order. It stays
                                // 0 if no row has a pickup time.
                                long local_min_msec = 0L;
                                if (c2 != null) {
                                    String text2 = "";
                                    if (c2.getCount() > 0) {
                                        c2.moveToFirst();
                                        do {
                                            WayPoint wayPoint = WayPoint.fromCursor(c2);
                                            if (!(TextUtils.isEmpty(wayPoint.causeExtra))) {
                                                if (local_min_msec == 0L) {
                                                    local_min_msec = wayPoint.timeStamp;
                                                }
                                                // Each pickup adds a square bullet line with its
                                                // date, then its address on the next line. A
                                                // cause_ext that is not numeric throws here and ends
                                                // the whole method through the outer catch.
                                                text += "\u25A0" + " " + AppUtils.formatDateShort(context, Long.parseLong(wayPoint.causeExtra)) + "\n";
                                                text += wayPoint.address + "\n";
                                            }
                                        } while (c2.moveToNext());
                                        // The count subtitle appears only for two or more pickups.
                                        // A single pickup gets an empty subtitle.
                                        if (c2.getCount() > 1) {
                                            text2 = c2.getCount() + " " + context.getString(R.string.Pickups);
                                        }
                                        Bundle bndl = new Bundle();
                                        bndl.putString("TRKRITMTCJBIDTMG", trackerObjectId);
                                        bndl.putLong("LCINDTMPMTSPEDC", local_min_msec);
                                        Intent qaIntent = new Intent(context, TransparentActivity.class);
                                        qaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        qaIntent.setAction(Intent.ACTION_MAIN);
                                        qaIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                        qaIntent.putExtra("BDCMNGTRKRITMDTAMGE", bndl);
                                        int notifyId = (trackerId * 1000) + 52;
                                        final Bundle extras = new Bundle();
                                        extras.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", notifyId);
                                        qaIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extras);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            app.getPreferenceHelper().showNotification(notifyId, 2, trackerPhotoPathString
                                                    , ntfcTitle, text, text2
                                                    , 0L, qaIntent);
                                        } else {
                                            NotificationHelper.show(context, notifyId, 2, trackerPhotoPathString
                                                    , ntfcTitle, text, text2
                                                    , 0L, qaIntent);
                                        }
                                    } else {
                                        // When no pickup falls in the window,
                                        // cancelTrackerNotification is given 52, the same suffix
                                        // used for pickup notification ids, and the tracker name.
                                        AppUtils.cancelTrackerNotification(
                                                context
                                                , 52
                                                , trackerName
                                        );
                                    }
                                    c2.close();
                                }
                                // delete historical location records
                                String strAutoDestroy = PrefsHelper.getString2(context
                                        , context.getString(R.string.TOP_PREF_KEY_COMMON_AUTO_DELETE_OF_RECORDS)
                                        , "");
                                // An empty retention setting means no records are pruned.
                                // Otherwise it is parsed as a number of days and turned into a
                                // cutoff by SettingsFragment.getPastTimeMillis.
                                if (!(TextUtils.isEmpty(strAutoDestroy))) {
                                    int numDaysAgo = Integer.parseInt(strAutoDestroy);
                                    long timestamp = SettingsFragment.getPastTimeMillis(context, numDaysAgo);
                                    // The delete has no tracker condition. Each pass of the loop
                                    // therefore applies the same cutoff to every waypoint row.
                                    // Pickups (cause 4) are aged by their cause_ext time, and all
                                    // other records by their datetime.
                                    String selection1 = "(cause=4 AND cause_ext<='" + timestamp + "')"
                                            + " OR (cause<>4 AND datetime<=" + timestamp + ")";
                                    // Delete all location records older than the number of days kept.
                                    context.getContentResolver().delete(WaypointContentUri.contentUri, selection1, null);
                                }
                            } else {
                                // send service expiry notice
                                long remainder = System.currentTimeMillis() - ctlrBllgExpTime;
                                int diffInDays = (int) TimeUnit.MILLISECONDS.toDays(remainder);
                                boolean sedNtfc = (diffInDays == 1 || diffInDays == 5 || diffInDays == 15 || (diffInDays != 0 && ((diffInDays % 30) == 0)));
                                if (sedNtfc) {
                                    String ntfcTitle = context.getString(R.string.Service_Period_Expired);
                                    text = context.getString(R.string.Expiry_Time) + ": " + AppUtils.formatDateTimeShort(context, ctlrBllgExpTime) + "\n";
                                    // The text is rebuilt so that the tracker name comes first,
                                    // then the expiry time line, then the sentence asking to
                                    // extend the service.
                                    text = trackerName + "\n" + text + context.getString(R.string.SENTENCE_The_service_period_for_the_tracker_has_expiredD_To_keep_using);
                                    Bundle bndl = new Bundle();
                                    bndl.putBoolean("TRKRLSTLNCHNHTRY", true);
                                    Intent qaIntent = new Intent(context, TransparentActivity.class);
                                    qaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    qaIntent.setAction(Intent.ACTION_MAIN);
                                    qaIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    qaIntent.putExtra("BDKYTRKRLSTLNCHTRYE", bndl);
                                    int notifyId = (trackerId * 1000) + 51;
                                    final Bundle extras = new Bundle();
                                    extras.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", notifyId);
                                    qaIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extras);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        app.getPreferenceHelper().showNotification(notifyId, 2, trackerPhotoPathString
                                                , ntfcTitle, text, ""
                                                , 0L, qaIntent);
                                    } else {
                                        NotificationHelper.show(context, notifyId, 2, trackerPhotoPathString
                                                , ntfcTitle, text, ""
                                                , 0L, qaIntent);
                                    }
                                }
                            }
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            } else if (app.isModeTwo()) {
                // Mode two describes the device itself, so it reads the tracker row whose username
                // is the current user and whose pairing_state is 0.
                String[] mProjection = {"_id", "object_id"
                        , "name", "username", "photo_file"
                        , "controller_username"
                        , "login_status", "bill_exp_time"};
                String selection = "username=?"
                        + " AND pairing_state=0";
                Cursor c = context.getContentResolver().query(TrackerContentUri.contentUri,
                        mProjection, selection, new String[]{app.getUsername()}, null, null);
                if (c != null) {
                    // Work continues only when exactly one row matches. Zero or several rows skip
                    // all notices and pruning, and only the final permission update runs.
                    if (c.getCount() == 1) {
                        c.moveToFirst();
                        int trackerId = (int) (c.getLong(c.getColumnIndexOrThrow("_id")));
                        String trackerObjectId = c.getString(c.getColumnIndexOrThrow("object_id"));
                        String trackerName = c.getString(c.getColumnIndexOrThrow("name"));
                        String trackerUsername = c.getString(c.getColumnIndexOrThrow("username"));
                        String trackerPhotoPathString = c.getString(c.getColumnIndexOrThrow("photo_file"));
                        String strCrtlrUsername = c.getString(c.getColumnIndexOrThrow("controller_username"));
                        int trackerLoginStatus = c.getInt(c.getColumnIndexOrThrow("login_status"));
                        String strBillExpTime = c.getString(c.getColumnIndexOrThrow("bill_exp_time"));
                        long ctlrBllgExpTime = 0L;
                        if (!TextUtils.isEmpty(strCrtlrUsername) && !TextUtils.isEmpty(strBillExpTime)) {
                            ctlrBllgExpTime = Long.parseLong(CipherUtils.decrypt(strCrtlrUsername, strBillExpTime));
                        }
                        String text = "";
                        // No notice, pickup check or pruning is done when the tracker username is
                        // empty, when the login status is 0, or when the service has already
                        // expired. Any other login status passes this check.
                        if (TextUtils.isEmpty(trackerUsername)
                                || (trackerLoginStatus == 0)
                                || ctlrBllgExpTime <= System.currentTimeMillis()) {
                            ;
                        } else {
                            // Check service notice of expired date
                            String ntfcTitle = context.getString(R.string.Service_Period_Notice);
                            long diffOfTime = ctlrBllgExpTime - System.currentTimeMillis();
                            boolean sendNotice = false;
                            // Mode two has only the one-day reminder. There is no tomorrow notice,
                            // seven-day notice or expired notice here.
                            if (diffOfTime <= TimeUnit.MINUTES.toMillis(1L)) {
                                ;
                            } else if (diffOfTime <= TimeUnit.DAYS.toMillis(1L)) {
                                // The alarm at the expiry time is scheduled before the text is
                                // built, just as in the mode-one today branch.
                                if (ctlrBllgExpTime <= AppUtils.endOfToday()) {
                                    // Schedule an alarm at the expiry time
                                    TopLevelOverallReceiver.scheduleActionAlarm(context
                                            , "com.cyvenex.geo_quest.geofamily.action.JACT_SRVCIVXPRYRIPTMMTLRMEYE"
                                            , ctlrBllgExpTime
                                            , trackerId, null);
                                    text = context.getString(R.string.The_service_period_for_your_device_will_expire_todayD)
                                            + " " + context.getString(R.string.The_extension_of_service_period_is_required_from_the_controller_userD) + "\n";
                                    text += context.getString(R.string.Expiry_Time) + ": " + AppUtils.formatDateTimeShort(context, ctlrBllgExpTime);
                                    sendNotice = true;
                                }
                            }
                            if (sendNotice) {
                                // This intent carries only the notification id extras, without the
                                // flag bundle that the mode-one notices add.
                                Intent qaIntent = new Intent(context, TransparentActivity.class);
                                qaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                qaIntent.setAction(Intent.ACTION_MAIN);
                                qaIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                int notifyId = (trackerId * 1000) + 51;
                                final Bundle extras = new Bundle();
                                extras.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", notifyId);
                                qaIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extras);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    app.getPreferenceHelper().showNotification(notifyId, 2, trackerPhotoPathString
                                            , ntfcTitle, text, ""
                                            , 0L, qaIntent);
                                } else {
                                    NotificationHelper.show(context, notifyId, 2, trackerPhotoPathString
                                            , ntfcTitle, text, ""
                                            , 0L, qaIntent);
                                }
                            }
                            // Check service notice of today's pickup.
                            ntfcTitle = context.getString(R.string.Today_Pickup_Reminder);
                            // The pickup text starts empty here, so the notice lists only pickup
                            // lines, with no tracker name heading.
                            text = "";
                            long local_min_msec = 0L;
                            String whereClause2 = "trackeritemobjectid=?"
                                    + " AND cause=4"
                                    + " AND sent=1"
                                    + " AND cause_ext>='" + String.valueOf(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)) + "'"
                                    + " AND cause_ext<'" + String.valueOf(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1) + TimeUnit.DAYS.toMillis(1)) + "'";
                            Cursor c2 = context.getContentResolver().query(WaypointContentUri.contentUri, DatabaseColumns.locationColumns, whereClause2, new String[]{trackerObjectId}
                                    , "cause_ext ASC", null);
                            if (c2 != null) {
                                String text2 = "";
                                // The pickup listing, the single-versus-many subtitle and the
                                // cancel when there are no pickups all follow the mode-one steps
                                // above.
                                if (c2.getCount() > 0) {
                                    c2.moveToFirst();
                                    do {
                                        WayPoint wayPoint = WayPoint.fromCursor(c2);
                                        if (!(TextUtils.isEmpty(wayPoint.causeExtra))) {
                                            if (local_min_msec == 0L) {
                                                local_min_msec = wayPoint.timeStamp;
                                            }
                                            text += "\u25A0" + " " + AppUtils.formatDateShort(context, Long.valueOf(wayPoint.causeExtra)) + "\n";
                                            text += wayPoint.address + "\n";
                                        }
                                    } while (c2.moveToNext());
                                    if (c2.getCount() > 1) {
                                        text2 = c2.getCount() + " " + context.getString(R.string.Pickups);
                                    }
                                    Bundle bndl = new Bundle();
                                    bndl.putString("TRKRITMTCJBIDTMG", trackerObjectId);
                                    bndl.putLong("LCINDTMPMTSPEDC", local_min_msec);
                                    Intent qaIntent = new Intent(context, TransparentActivity.class);
                                    qaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    qaIntent.setAction(Intent.ACTION_MAIN);
                                    qaIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    qaIntent.putExtra("BDCMNGTRKRITMDTAMGE", bndl);
                                    int notifyId = (trackerId * 1000) + 52;
                                    final Bundle extras = new Bundle();
                                    extras.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", notifyId);
                                    qaIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extras);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        app.getPreferenceHelper().showNotification(notifyId, 2, trackerPhotoPathString
                                                , ntfcTitle, text, text2
                                                , 0L, qaIntent);
                                    } else {
                                        NotificationHelper.show(context, notifyId, 2, trackerPhotoPathString
                                                , ntfcTitle, text, text2
                                                , 0L, qaIntent);
                                    }
                                } else {
                                    AppUtils.cancelTrackerNotification(
                                            context
                                            , 52
                                            , trackerName
                                    );
                                }
                                c2.close();
                            }
                            // delete historical location records
                            String strAutoDestroy = PrefsHelper.getString2(context
                                    , context.getString(R.string.TOP_PREF_KEY_COMMON_AUTO_DELETE_OF_RECORDS)
                                    , "");
                            // Pruning uses the same setting and cutoff rule as in mode one, and
                            // again deletes across all waypoint rows.
                            if (!(TextUtils.isEmpty(strAutoDestroy))) {
                                int numDaysAgo = Integer.parseInt(strAutoDestroy);
                                long timestamp = SettingsFragment.getPastTimeMillis(context, numDaysAgo);
                                String selection1 = "(cause=4 AND cause_ext<='" + timestamp + "')"
                                        + " OR (cause<>4 AND datetime<=" + timestamp + ")";
                                // Delete all location records older than the number of days kept.
                                context.getContentResolver().delete(WaypointContentUri.contentUri, selection1, null);
                            }
                        }
                    }
                    c.close();
                }
            }
            // After the notices, the permissions are recomputed for the same mode. This runs when
            // neither mode is set too, but not after an early return or an exception.
            updateTrackerStates(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies the allowed days of week and time of day of a tracker to its privacy permission
     * and schedules the start and end alarms.
     *
     * @return 1 if the permission got granted, 2 if a granted permission got withdrawn, otherwise 0
     */
    private int applyAllowedDayTime(Context context, MyApplication app, int trackerId, String trackerObjectId,
                                    boolean wasGranted, int days_msk, long start_time_offset, long end_time_offset_millis) {
        // The low seven bits hold one weekday each. Without any of them set the tracker has no
        // allowed day, so both alarms are cancelled and the permission is set false. The result is
        // 2 only if it was granted before, and otherwise the final return gives 0.
        if ((days_msk & 0x7f) == 0) {
            if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId)) {
                TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId);
            }
            if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId)) {
                TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId);
            }
            app.putPrivacyPermission(trackerId, false);
            if (wasGranted) {
                return 2;
            }
        } else {
            boolean allowedToday;
            // Bit 0 is Sunday and bit 6 (0x40) is Saturday. For example, a mask of 0x3E allows
            // Monday through Friday, so on a Wednesday bit 0x08 is set and today counts as
            // allowed.
            switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    allowedToday = (days_msk & 1) == 1;
                    break;
                case Calendar.MONDAY:
                    allowedToday = (days_msk & 2) == 2;
                    break;
                case Calendar.TUESDAY:
                    allowedToday = (days_msk & 4) == 4;
                    break;
                case Calendar.WEDNESDAY:
                    allowedToday = (days_msk & 8) == 8;
                    break;
                case Calendar.THURSDAY:
                    allowedToday = (days_msk & 0x10) == 0x10;
                    break;
                case Calendar.FRIDAY:
                    allowedToday = (days_msk & 0x20) == 0x20;
                    break;
                case Calendar.SATURDAY:
                    allowedToday = (days_msk & 0x40) == 0x40;
                    break;
                default:
                    allowedToday = false;
                    break;
            }
            // A window must span at least ten minutes to be treated as a usable time range.
            long diffTime = TimeUnit.MINUTES.toMillis(10L);
            // A day that is not allowed, or start and end offsets that are both 0, means no access
            // today. In that case the permission is false and both alarms are removed.
            if (!allowedToday || ((start_time_offset == 0L) && (end_time_offset_millis == 0L))) {
                // Cancel start alarm
                if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId)) {
                    TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId);
                }
                // Cancel expired alarm
                if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId)) {
                    TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId);
                }
                app.putPrivacyPermission(trackerId, false);
                if (wasGranted) {
                    return 2;
                }
            } else if ((start_time_offset == 0L) && (end_time_offset_millis == TimeUnit.HOURS.toMillis(24L))) {
                // Cancel start alarm
                if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId)) {
                    TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId);
                }
                // Cancel expired alarm
                if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId)) {
                    TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId);
                }
                TopLevelOverallReceiver.handleTrackerExpiry(context, (trackerId + 20000), trackerObjectId);
                app.putPrivacyPermission(trackerId, true);
                return wasGranted ? 0 : 1;
            } else if (((end_time_offset_millis - start_time_offset) >= diffTime)
                    &&
                    ((TimeUnit.HOURS.toMillis(24L) - start_time_offset + end_time_offset_millis) >= diffTime)
            ) {
                // The offsets are milliseconds from the start of today. 09:00 gives startOfToday
                // plus 32,400,000.
                long start_renew_loc_system_time = (AppUtils.startOfToday() + start_time_offset);
                long end_renew_loc_alarm = (AppUtils.startOfToday() + end_time_offset_millis);
                // When today's start is more than a minute ahead, the window has not begun yet.
                // The permission is stored, alarms are scheduled for today's start and end, and 0
                // is returned, so callers post no event on this path.
                if (start_renew_loc_system_time > System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1L)) {
                    if (System.currentTimeMillis() > start_renew_loc_system_time && System.currentTimeMillis() < end_renew_loc_alarm) {
                        app.putPrivacyPermission(trackerId, true);
                    } else {
                        app.putPrivacyPermission(trackerId, false);
                    }
                    // Set alarm for start time
                    TopLevelOverallReceiver.scheduleActionAlarm(context
                            , "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY"
                            , start_renew_loc_system_time
                            , trackerId, trackerObjectId);
                    // Set alarm for end time
                    TopLevelOverallReceiver.scheduleActionAlarm(context
                            , "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY"
                            , end_renew_loc_alarm
                            , trackerId, trackerObjectId);
                    return 0;
                } else if (end_renew_loc_alarm > System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1L)) {
                    TopLevelOverallReceiver.handleTrackerExpiry(context, (trackerId + 20000), trackerObjectId);
                    // Set alarm for end time
                    TopLevelOverallReceiver.scheduleActionAlarm(context
                            , "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY"
                            , end_renew_loc_alarm
                            , trackerId, trackerObjectId);
                    app.putPrivacyPermission(trackerId, true);
                    return wasGranted ? 0 : 1;
                } else {
                    // Cancel start alarm
                    if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId)) {
                        TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId);
                    }
                    // Cancel expired alarm
                    if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId)) {
                        TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId);
                    }
                    app.putPrivacyPermission(trackerId, false);
                    return wasGranted ? 2 : 0;
                }
            } else {
                // Cancel start alarm
                if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId)) {
                    TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId);
                }
                // Cancel expired alarm
                if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId)) {
                    TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId);
                }
                app.putPrivacyPermission(trackerId, false);
                return wasGranted ? 2 : 0;
            }
        }
        // This is reached by the two deny branches above when the permission was not granted
        // before, so nothing changed.
        return 0;
    }

    /**
     * Checks the service period and the allowed day time of the trackers and updates their permissions.
     *
     * @param addTrkrObjIdIntoPrivacyPermissionLater whether the check runs at all
     */
    private void updateTrackerStates(boolean addTrkrObjIdIntoPrivacyPermissionLater) {
        // Every call in this class passes true. With false the method does nothing.
        if (addTrkrObjIdIntoPrivacyPermissionLater) {
            MyApplication app = (MyApplication) getApplicationContext();
            Context context = getApplicationContext();
            String[] mProjection;
            // An exception, such as an unparsable decrypted expiry, is printed, and the remaining
            // rows of the current query are not processed.
            try {
                if (app.isModeOne()) {
                    mProjection = new String[]{"_id", "object_id"
                            , "controller_username", "bill_exp_time", "allowed_days_msk"
                            , "allowed_start_time", "allowed_end_time"};
                    // In mode one this covers the controller's trackers with pairing_state 0 and
                    // login_status 1, minus the same two fixed object_id values excluded in
                    // sendServiceNotices.
                    String selection = "controller_username=?"
                            + " AND pairing_state=0"
                            + " AND login_status=1"
                            + " AND object_id<>'DDPNDNGBJCTIDDDA'"
                            + " AND object_id<>'DLTPNDBJCTIDETEL'";
                    Cursor c = context.getContentResolver().query(TrackerContentUri.contentUri,
                            mProjection, selection, new String[]{app.getUsername()}, null, null);
                    if (c != null) {
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            do {
                                int trackerId = (int) c.getLong(c.getColumnIndexOrThrow("_id"));
                                String trackerObjectId = c.getString(c.getColumnIndexOrThrow("object_id"));
                                String strCrtlrUsername = c.getString(c.getColumnIndexOrThrow("controller_username"));
                                String strBillExpTime = c.getString(c.getColumnIndexOrThrow("bill_exp_time"));
                                int days_msk = c.getInt(c.getColumnIndexOrThrow("allowed_days_msk"));
                                long start_time_offset = c.getLong(c.getColumnIndexOrThrow("allowed_start_time"));
                                long end_time_offset_millis = c.getLong(c.getColumnIndexOrThrow("allowed_end_time"));
                                long controllerBillingExpiryTimeStamp = 0L;
                                if (!TextUtils.isEmpty(strCrtlrUsername) && !TextUtils.isEmpty(strBillExpTime)) {
                                    controllerBillingExpiryTimeStamp = Long.parseLong(CipherUtils.decrypt(strCrtlrUsername, strBillExpTime));
                                }
                                boolean wasGranted = app.isPrivacyGranted(trackerId);
                                int stateChange;
                                // More than one minute of remaining service hands the decision to
                                // applyAllowedDayTime. Otherwise, including an expiry left at 0
                                // because a field was empty, both alarms are cancelled and access
                                // is denied. An expiry 30 seconds away is therefore already
                                // treated as expired.
                                if (controllerBillingExpiryTimeStamp - System.currentTimeMillis() > TimeUnit.MINUTES.toMillis(1L)) {
                                    stateChange = applyAllowedDayTime(context, app, trackerId, trackerObjectId, wasGranted,
                                            days_msk, start_time_offset, end_time_offset_millis);
                                } else {
                                    // Cancel start alarm
                                    if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId)) {
                                        TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId);
                                    }
                                    // Cancel expired alarm
                                    if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId)) {
                                        TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId);
                                    }
                                    app.putPrivacyPermission(trackerId, false);
                                    stateChange = wasGranted ? 2 : 0;
                                }
                                // A grant posts SystemEvent(13, -10) and a withdrawal posts
                                // SystemEvent(13, -11), each with the tracker's object id. A
                                // result of 0 posts nothing.
                                if (stateChange == 1) {
                                    // Notify that the tracker's permission was granted
                                    SystemEvent wcstEvent = new SystemEvent(13, -10, trackerObjectId);
                                    org.greenrobot.eventbus.EventBus.getDefault().post(wcstEvent);
                                } else if (stateChange == 2) {
                                    // Notify that the tracker's permission was withdrawn
                                    SystemEvent wcstEvent = new SystemEvent(13, -11, trackerObjectId);
                                    org.greenrobot.eventbus.EventBus.getDefault().post(wcstEvent);
                                    // On withdrawal in mode one, a non-zero enfTrkExpTS on the
                                    // tracker is reset to 0 and written back to the tracker row
                                    // matched by object id.
                                    TrackerItem trkItem = AppUtils.findTrackerItemByObjectId(context, trackerObjectId);
                                    if (trkItem != null && trkItem.enfTrkExpTS != 0L) {
                                        trkItem.enfTrkExpTS = 0L;
                                        String selection2 = "object_id=?";
                                        context.getContentResolver().update(TrackerContentUri.contentUri,
                                                trkItem.getContentValues(), selection2, new String[]{trackerObjectId});
                                    }
                                }
                            } while (c.moveToNext());
                        }
                        c.close();
                    }
                } else {
                    if (app.isModeTwo()) {
                        String selection = "username=?"
                                + " AND pairing_state=0"
                                + " AND login_status=1";
                        // With includeReloggedIn set, rows with login_status 3 are accepted as
                        // well as rows with status 1.
                        if (app.includeReloggedIn) {
                            selection = "username=?"
                                    + " AND pairing_state=0"
                                    + " AND (login_status=1 OR login_status=3)";
                        }
                        Cursor c = context.getContentResolver().query(TrackerContentUri.contentUri,
                                new String[]{"_id", "object_id", "controller_username"
                                        , "enf_trk_exp_time"
                                        , "bill_exp_time"
                                        , "allowed_days_msk", "allowed_start_time", "allowed_end_time"}, selection, new String[]{app.getUsername()}, null, null);
                        if (c != null) {
                            // As in sendServiceNotices, only a single matching row is acted on.
                            // Zero or several rows change nothing.
                            if (c.getCount() == 1) {
                                c.moveToFirst();
                                int trackerId = (int) c.getLong(c.getColumnIndexOrThrow("_id"));
                                String trackerObjId = c.getString(c.getColumnIndexOrThrow("object_id"));
                                String strCrtlrUsername = c.getString(c.getColumnIndexOrThrow("controller_username"));
                                // Here enfTrkExpTime is read straight from the row, instead of
                                // from a TrackerItem as in the other withdrawal paths.
                                long enfTrkExpTime = c.getLong(c.getColumnIndexOrThrow("enf_trk_exp_time"));
                                String strBillExpTime = c.getString(c.getColumnIndexOrThrow("bill_exp_time"));
                                int days_msk = c.getInt(c.getColumnIndexOrThrow("allowed_days_msk"));
                                long start_time_offset = c.getLong(c.getColumnIndexOrThrow("allowed_start_time"));
                                long end_time_offset_millis = c.getLong(c.getColumnIndexOrThrow("allowed_end_time"));
                                long controllerBillingExpiryTimeStamp = 0L;
                                if (!TextUtils.isEmpty(strCrtlrUsername) && !TextUtils.isEmpty(strBillExpTime)) {
                                    controllerBillingExpiryTimeStamp = Long.parseLong(CipherUtils.decrypt(strCrtlrUsername, strBillExpTime));
                                }
                                boolean wasGranted = app.isPrivacyGranted(trackerId);
                                int stateChange;
                                // The one-minute threshold and the deny branch are the same as in
                                // mode one, applied to the device's own tracker row.
                                if (controllerBillingExpiryTimeStamp - System.currentTimeMillis() > TimeUnit.MINUTES.toMillis(1L)) {
                                    stateChange = applyAllowedDayTime(context, app, trackerId, trackerObjId, wasGranted,
                                            days_msk, start_time_offset, end_time_offset_millis);
                                } else {
                                    // Cancel start alarm
                                    if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId)) {
                                        TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId);
                                    }
                                    // Cancel expired alarm
                                    if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId)) {
                                        TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId);
                                    }
                                    app.putPrivacyPermission(trackerId, false);
                                    stateChange = wasGranted ? 2 : 0;
                                }
                                if (stateChange == 1) {
                                    // Notify that the tracker's permission was granted
                                    SystemEvent wcstEvent = new SystemEvent(13, -10, trackerObjId);
                                    org.greenrobot.eventbus.EventBus.getDefault().post(wcstEvent);
                                } else if (stateChange == 2) {
                                    // Notify that the tracker's permission was withdrawn
                                    SystemEvent wcstEvent = new SystemEvent(13, -11, trackerObjId);
                                    org.greenrobot.eventbus.EventBus.getDefault().post(wcstEvent);
                                    // In mode two a withdrawal restarts the running report service
                                    // with the same extras used elsewhere, instead of clearing
                                    // enfTrkExpTS as mode one does.
                                    if (app.isModeTwo() && enfTrkExpTime != 0L && AppUtils.isServiceRunning(context, TrackerReportService.class)) {
                                        Intent trkSrvIntent = new Intent(context, TrackerReportService.class);
                                        trkSrvIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                                        trkSrvIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 17);
                                        AppUtils.startForegroundServiceCompat(context, trkSrvIntent, TAG+"3");
                                    }
                                }
                            }
                            c.close();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * This rechecks one tracker from its TrackerItem. It applies the same expiry threshold and
     * day/time rules that updateTrackerStates applies to rows.
     */
    private void checkTrackerItem(String trackerObjId) {
        MyApplication app = (MyApplication) getApplicationContext();
        Context context = getApplicationContext();
        TrackerItem trkItem = AppUtils.findTrackerItemByObjectId(context, trackerObjId);
        if (trkItem == null) {
            return;
        }

        String trackerUsername = trkItem.trackerUsername;
        // Only a tracker with a username, login status 1 and pairing state 0 is rechecked. Any
        // other tracker keeps its current permission and alarms.
        if (TextUtils.isEmpty(trackerUsername)
                || (trkItem.trackerLoginStatus != 1)
                ||
                (trkItem.billingData.getPairingState() != 0)
        ) {
            return;
        }

        long ctlrBllgExpTime = 0L;
        // If reading the expiry throws, it stays 0. The tracker then takes the deny branch below.
        try {
            ctlrBllgExpTime = trkItem.getServicePeriodExpiryTimeStampValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The numeric id is looked up separately, because alarms and the permission map are keyed
        // by it and not by the object id.
        int trackerId = (int) (AppUtils.findIdByObjectId(context, trackerObjId));
        boolean wasGranted = app.isPrivacyGranted(trackerId);
        int stateChange;
        if (ctlrBllgExpTime - System.currentTimeMillis() > TimeUnit.MINUTES.toMillis(1L)) {
            // The mask and offsets come from the item's allowedDayTime. This matches the
            // allowed_days_msk, allowed_start_time and allowed_end_time columns that the row-based
            // paths read.
            stateChange = applyAllowedDayTime(context, app, trackerId, trackerObjId, wasGranted,
                    trkItem.allowedDayTime.getDaysMask(), trkItem.allowedDayTime.getStartTimeStampOffset(),
                    trkItem.allowedDayTime.getEndTimeStampOffset());
        } else {
            // Cancel start alarm
            if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId)) {
                TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", trackerId);
            }
            // Cancel expired alarm
            if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId)) {
                TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", trackerId);
            }
            app.putPrivacyPermission(trackerId, false);
            stateChange = wasGranted ? 2 : 0;
        }
        if (stateChange == 1) {
            // Notify that the tracker's permission was granted
            SystemEvent wcstEvent = new SystemEvent(13, -10, trackerObjId);
            org.greenrobot.eventbus.EventBus.getDefault().post(wcstEvent);
            app.isModeTwo();
        } else if (stateChange == 2) {
            // Notify that the tracker's permission was withdrawn
            SystemEvent wcstEvent = new SystemEvent(13, -11, trackerObjId);
            org.greenrobot.eventbus.EventBus.getDefault().post(wcstEvent);
            // As in the other handlers, the report service is restarted only in mode two, only
            // when enfTrkExpTS is set and only if the service is already running. The tag suffix
            // is "1".
            if (app.isModeTwo() && trkItem.enfTrkExpTS != 0L && AppUtils.isServiceRunning(context, TrackerReportService.class)) {
                Intent trkSrvIntent = new Intent(context, TrackerReportService.class);
                trkSrvIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                trkSrvIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 17);
                AppUtils.startForegroundServiceCompat(context, trkSrvIntent, TAG+"1");
            }
        }
    }
}
