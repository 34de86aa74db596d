/*
 * Shows a notification from a wrapped intent in the background. enqueueNotification stores the
 * caller's intent under Intent.EXTRA_INTENT and enqueues it with job id 600. onHandleWork passes
 * it to handleNotification for the one recognised action. handleNotification reads an id, four
 * texts and a timestamp from a bundle inside the wrapped intent and hands them to a notification
 * helper chosen by Android version.
 */
package com.cyvenex.geo_quest.geofamily.parsepush;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.cyvenex.geo_quest.geofamily.MyApplication;

import notify.NotificationHelper;

public class NotificationJobIntentService extends JobIntentService {
    private String tag = getClass().getSimpleName();

    /**
     * Only the one recognised action enqueues work; any other action string returns without doing
     * anything.
     */
    public static void enqueueNotification(Context context, String job_action, Intent intent) {
        Intent notificationJobIntent = new Intent(context, NotificationJobIntentService.class);

        switch (job_action) {
            case "com.cyvenex.geo_quest.geofamily.parsepush.action.JBISCTNSHWNTFCTNWNS":

                notificationJobIntent.setAction("com.cyvenex.geo_quest.geofamily.parsepush.action.JBISCTNSHWNTFCTNWNS");
                notificationJobIntent.putExtra(Intent.EXTRA_INTENT, intent);
                JobIntentService.enqueueWork(context, NotificationJobIntentService.class,
                        600,
                        notificationJobIntent);

        }
    }

    private void handleNotification(Intent intent) {
        if (intent == null) {
            return;
        }

        // The wrapped intent must be present, because its bundle is read straight away.
        Intent wrappedIntent = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);

        Bundle extras = wrappedIntent.getBundleExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT");

        // A wrapped intent without this bundle shows no notification.
        if (null != extras) {
            // Missing keys give Bundle defaults: 0 for the id and timestamp, null for the strings.
            int id = extras.getInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI");

            String title = extras.getString("com.cyvenex.geo_quest.geofamily.parsepush.action.JMHHJPHTFLEOYAJM"),
                    alert = extras.getString("com.cyvenex.geo_quest.geofamily.parsepush.action.JMHHNTFCTNTLEIYA"),
                    summary = extras.getString("com.cyvenex.geo_quest.geofamily.parsepush.action.JMHHJNTFCTNMSSGEEIYAJM"),
                    smallTitle = extras.getString("com.cyvenex.geo_quest.geofamily.parsepush.action.JMHHNTFCTNSMMRIYAJM");

            long when = extras.getLong("com.cyvenex.geo_quest.geofamily.parsepush.action.JMHHJNTFCTNTMSTMPIYA");

            // From Android 8.0 (API 26) the call goes through the application's preference helper;
            // earlier versions call NotificationHelper directly. Both receive the same arguments,
            // including the constant 1 and the wrapped intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The cast requires that the application class is MyApplication.
                MyApplication myApplication = (MyApplication) getApplicationContext();
                myApplication.getPreferenceHelper().showNotification(id, 1, title, alert, summary, smallTitle, when, wrappedIntent);

            } else {

                NotificationHelper.show(this, id, 1, title, alert, summary, smallTitle, when, wrappedIntent);
            }

        }

    }

    @Override
    protected void onHandleWork(Intent intent) {

        // Work without an action is ignored before the switch, which would fail on null.
        if (intent.getAction() == null) {
            return;
        }
        String intentAction = intent.getAction();
        switch (intentAction) {
            case "com.cyvenex.geo_quest.geofamily.parsepush.action.JBISCTNSHWNTFCTNWNS":
                handleNotification(intent);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onStopCurrentWork() {
        return super.onStopCurrentWork();
    }

}
