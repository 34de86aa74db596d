/*
 * Drives the app's alarms in Robolectric by scheduling them through TopLevelOverallReceiver,
 * finding them among the shadow AlarmManager's scheduled alarms by intent action, and firing them
 * by hand. The daily test fires the midnight alarm, runs the Host so the work it starts can
 * finish, and checks the notice, the privacy grant and the next day's alarm. The window test fires
 * a grant alarm and then a withdraw alarm for one tracker id and checks that no other tracker is
 * touched. Each test signs a controller in through SignedIn, and tearDown ends that run.
 */
package com.cyvenex.geo_quest.geofamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import com.cyvenex.geo_quest.geofamily.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.TimeUnit;

import app.util.AppUtils;

/** The alarms: the daily alarm and its tasks, the per-tracker privacy window alarms. */
@RunWith(RobolectricTestRunner.class)
public class TopLevelOverallReceiverTest {

    @org.junit.BeforeClass
    public static void fresh() throws Exception {
        SignedIn.afterOthers();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.endRun();
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent's saved intent has this action, or
     * null when none matches. Alarms without an operation (listener alarms) are skipped, because
     * they carry no intent to compare.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarmFor(MyApplication app, String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    @Test
    public void dailyAlarmSendsTheServicePeriodNoticeAndArmsTheNextDay() throws Exception {
        Host host = new Host();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SignedIn.startWorkManager(app);
        SignedIn.signUp("C").restoreInto(app, 1);
        // The service period ends at the end of tomorrow, and the window offsets 0 to one day
        // cover the whole day. This is the case in which the daily task must warn that the period
        // expires tomorrow.
        int tracker = Trackers.store(app, app.getUsername(), "k" + System.nanoTime(),
                AppUtils.endOfToday() + TimeUnit.DAYS.toMillis(1), 0, TimeUnit.DAYS.toMillis(1));

        TopLevelOverallReceiver.scheduleDailyAlarm(app, 1);
        ShadowAlarmManager.ScheduledAlarm daily = alarmFor(app, TopLevelOverallReceiver.JACT_MDNGTTIMITRPTAEPLRMTET);
        assertNotNull(daily);
        // The daily alarm is 5000 ms past the next midnight. If today starts at T, the trigger is
        // T + 86,400,000 + 5,000.
        assertEquals(AppUtils.startOfToday() + TimeUnit.DAYS.toMillis(1) + 5000, daily.triggerAtTime);
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(daily);
        // fireAlarm only delivers the broadcast. Running the Host gives the work it starts time to
        // post the notice before the checks below.
        host.run(20000);

        // The notice's id is derived from the tracker's row id: tracker * 1000 + 51, so tracker 3
        // gets id 3051.
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(tracker * 1000 + 51);
        assertNotNull(notice);
        assertEquals(app.getString(R.string.Service_Period_Notice), shadowOf(notice).getContentTitle());
        assertTrue(shadowOf(notice).getBigText().toString().contains(app.getString(R.string.SENTENCE_The_service_period_for_the_tracker_will_expire_tomorrow)));
        assertTrue(app.isPrivacyGranted(tracker));
        // Still true after the alarm has fired, which shows that handling it armed the next day's
        // alarm.
        assertTrue(TopLevelOverallReceiver.hasPendingAlarm(app, 1));
    }

    @Test
    public void privacyWindowAlarmsGrantAndWithdrawOnlyTheirTracker() throws Exception {
        new Host();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SignedIn.signUp("C").restoreInto(app, 1);
        // One minute ahead is never reached on its own. fireAlarm delivers the alarm at once,
        // whatever its trigger time.
        long soon = System.currentTimeMillis() + 60000;
        TopLevelOverallReceiver.scheduleActionAlarm(app, TopLevelOverallReceiver.JACT_PRVCAVPRMSSNTRTRASLRMTNY, soon, 7, "trkSeven");
        assertTrue(TopLevelOverallReceiver.hasScheduledAction(app, TopLevelOverallReceiver.JACT_PRVCAVPRMSSNTRTRASLRMTNY, 7));
        // Tracker 8 has no alarm, so this shows that the lookup is keyed by tracker id and not
        // only by action.
        assertFalse(TopLevelOverallReceiver.hasScheduledAction(app, TopLevelOverallReceiver.JACT_PRVCAVPRMSSNTRTRASLRMTNY, 8));

        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarmFor(app, TopLevelOverallReceiver.JACT_PRVCAVPRMSSNTRTRASLRMTNY));
        // The fired broadcast is handled on the main looper. Idling it runs the receiver before
        // the grant is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(app.isPrivacyGranted(7));
        assertFalse(app.isPrivacyGranted(8));

        // The withdraw alarm has the same time and tracker as the grant. Firing it must undo the
        // grant that the previous step made for tracker 7.
        TopLevelOverallReceiver.scheduleActionAlarm(app, TopLevelOverallReceiver.JACT_PRVCAVPRMSSNNDNELRMDNY, soon, 7, "trkSeven");
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarmFor(app, TopLevelOverallReceiver.JACT_PRVCAVPRMSSNNDNELRMDNY));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(app.isPrivacyGranted(7));
    }
}
