/*
 * Runs TrackersCheckWorker through WorkManager for a signed-in controller and reads back the
 * privacy permission and the scheduled actions of each stored tracker. Trackers are stored with a
 * service end time and an allowed window given as start and end. The worker is enqueued with one
 * action string, and runWork idles the main looper until the tagged work has finished. The first
 * test covers the service period, an empty window and ownership. The second places a window around
 * the current time of day to see which start and end alarms are armed.
 */
package com.cyvenex.geo_quest.geofamily.parsepush.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.SignedIn;
import com.cyvenex.geo_quest.geofamily.TopLevelOverallReceiver;
import com.cyvenex.geo_quest.geofamily.Trackers;
import com.cyvenex.geo_quest.geofamily.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The privacy-permission worker as WorkManager runs it: what the service period and allowed hours grant. */
@RunWith(RobolectricTestRunner.class)
public class TrackersCheckWorkerTest {

    @org.junit.BeforeClass
    public static void fresh() throws Exception {
        SignedIn.afterOthers();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.endRun();
    }

    /**
     * Idles the main looper up to 50 times, asking each time for the work tagged with the worker's
     * class name. It returns once the list is non-empty and every entry has finished, and asserts
     * that the last entry SUCCEEDED. An empty list counts as not done, so work not yet visible is
     * waited for. After 50 rounds it fails.
     */
    private static void runWork(Host host, MyApplication app) throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(TrackersCheckWorker.class.getName()).get();
            boolean done = !infos.isEmpty();
            for (WorkInfo w : infos) done &= w.getState().isFinished();
            if (done) {
                assertEquals(WorkInfo.State.SUCCEEDED, infos.get(infos.size() - 1).getState());
                return;
            }
        }
        throw new AssertionError("the worker did not finish");
    }

    @Test
    public void permissionFollowsServicePeriodAndAllowedHours() throws Exception {
        Host host = new Host();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SignedIn.startWorkManager(app);
        SignedIn.signUp("C").restoreInto(app, 1);
        String me = app.getUsername();
        long day = TimeUnit.DAYS.toMillis(1);
        long now = System.currentTimeMillis();
        // Stores four rows: a future end with a whole-day window, an end one day past, an empty 0
        // to 0 window, and a row owned by another username.
        int paidAllDay = Trackers.store(app, me, "a" + now, now + 30 * day, 0, day);
        int expired = Trackers.store(app, me, "b" + now, now - day, 0, day);
        int noWindow = Trackers.store(app, me, "c" + now, now + 30 * day, 0, 0);
        int othersTracker = Trackers.store(app, "someoneElse", "d" + now, now + 30 * day, 0, day);
        // expired and noWindow are granted beforehand. Their false results therefore show the
        // worker turning permission off, not merely leaving it unset.
        app.putPrivacyPermission(expired, true);
        app.putPrivacyPermission(noWindow, true);

        TrackersCheckWorker.enqueue(app, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI", null);
        runWork(host, app);

        assertTrue(app.isPrivacyGranted(paidAllDay));
        assertFalse(app.isPrivacyGranted(expired));
        assertFalse(app.isPrivacyGranted(noWindow));
        assertFalse(app.isPrivacyGranted(othersTracker));
        // The all-day tracker gets no JACT_PRVCAVPRMSSNNDNELRMDNY action.
        assertFalse(TopLevelOverallReceiver.hasScheduledAction(app, TopLevelOverallReceiver.JACT_PRVCAVPRMSSNNDNELRMDNY, paidAllDay));
    }

    @Test
    public void aWindowLaterTodayArmsItsStartAndEndAlarms() throws Exception {
        Host host = new Host();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SignedIn.startWorkManager(app);
        SignedIn.signUp("C").restoreInto(app, 1);
        long now = System.currentTimeMillis();
        // sinceMidnight is the time of day in milliseconds, the scale the window bounds below are
        // given in.
        long sinceMidnight = now - app_util_startOfToday();
        long hour = TimeUnit.HOURS.toMillis(1);
        // a window starting 2 h from now; when that passes midnight, a window ending 2 h from now
        boolean startAhead = sinceMidnight + 3 * hour < TimeUnit.DAYS.toMillis(1);
        // Example at 10:00: 13:00 is still today, so the window runs from 12:00 to 13:00. Example
        // at 21:30: 00:30 falls past midnight, so the window runs from 0 to 23:30, which already
        // contains now.
        long start = startAhead ? sinceMidnight + 2 * hour : 0;
        long end = startAhead ? sinceMidnight + 3 * hour : sinceMidnight + 2 * hour;
        int tracker = Trackers.store(app, app.getUsername(), "e" + now, now + TimeUnit.DAYS.toMillis(30), start, end);

        TrackersCheckWorker.enqueue(app, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI", null);
        runWork(host, app);

        // Permission is granted only when the window already contains now, which is the fallback
        // case. The start alarm is armed only when the start is ahead, and the end alarm is armed
        // in both cases.
        assertEquals(!startAhead, app.isPrivacyGranted(tracker));
        assertEquals(startAhead, TopLevelOverallReceiver.hasScheduledAction(app, TopLevelOverallReceiver.JACT_PRVCAVPRMSSNTRTRASLRMTNY, tracker));
        assertTrue(TopLevelOverallReceiver.hasScheduledAction(app, TopLevelOverallReceiver.JACT_PRVCAVPRMSSNNDNELRMDNY, tracker));
    }

    private static long app_util_startOfToday() {
        // Delegates to app.util.AppUtils.startOfToday.
        return app.util.AppUtils.startOfToday();
    }
}
