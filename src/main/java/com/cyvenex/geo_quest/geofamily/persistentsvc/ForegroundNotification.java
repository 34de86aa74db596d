/*
 * Builds the ongoing, minimum-priority notification that a foreground service shows, and picks
 * what a tap on it opens from the user's login state. The constructor fills only one of the two
 * builders: the platform builder on API 26 and higher, the compat builder below that. build() uses
 * the same SDK check to choose which builder to use. cancel() removes a posted notification by its
 * notification id, which is separate from the pending-intent request code.
 */
package com.cyvenex.geo_quest.geofamily.persistentsvc;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TransparentActivity;

/**
 * Holds the context and the prepared builder, so build() can be called again later to produce the
 * same notification.
 */
public class ForegroundNotification {
    private Context context;
    /**
     * Set only when the constructor runs on API 26 or higher; compatBuilder is set only below
     * that, so the other one stays null.
     */
    private Notification.Builder builder;
    private NotificationCompat.Builder compatBuilder;

    @SuppressLint("UnspecifiedImmutableFlag")
    ForegroundNotification(Context context, final int requestCode, final String title, final String text) {
        int buildVerSDK = Build.VERSION.SDK_INT;

        this.context = context;

        // define pending intent
        Intent launchIntent = null;
        PendingIntent pendingLaunchAct = null;

        // The cast assumes the application class is MyApplication; any other application class
        // throws ClassCastException here.
        MyApplication myApplication = (MyApplication) context.getApplicationContext();

        // In case of log in
        if (!TextUtils.isEmpty(myApplication.getUserObjectId()) &&
                !TextUtils.isEmpty(myApplication.getUsername())) {
            // The auth token and two extra values travel in one nested Bundle, which is attached
            // under a single extra key further down.
            Bundle args = new Bundle();
            args.putString("authtoken", myApplication.getAuthToken());
            args.putString("UTHTPHTUGR", "Full access");
            args.putBoolean("LGUTNTG", false);
            launchIntent = new Intent(this.context, MainActivity.class);

            // CLEAR_TOP with SINGLE_TOP brings back a running MainActivity instead of stacking a
            // new one; NEW_TASK is needed because the start comes from a notification, not an
            // activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );

            launchIntent.putExtra("BDKYCCNTYKB", args);

            // create pending intent
            pendingLaunchAct = PendingIntent.getActivity(this.context, 10000123, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            // In the logged-out case the target is started like a launcher entry, and CLEAR_TASK
            // clears whatever task it lands in.
            launchIntent = new Intent(this.context, TransparentActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
            );
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Both branches use request code 10000123 with FLAG_UPDATE_CURRENT, so a later call
            // replaces the extras of the same PendingIntent instead of creating a second one.
            pendingLaunchAct = PendingIntent.getActivity(this.context, 10000123, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // API 26 and later require a channel id, which is read here from the preference helper.
        if (buildVerSDK >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, myApplication.getPreferenceHelper().getServiceChannelId(myApplication));

            // BigTextStyle lets long status text expand beyond one line.
            final Notification.BigTextStyle notiStyle = new Notification.BigTextStyle();

            notiStyle.setBigContentTitle(title);
            notiStyle.bigText(text);

            if (!TextUtils.isEmpty(title)) {
                builder.setContentTitle(title);
            }

            if (!TextUtils.isEmpty(text)) {
                builder.setContentText(text);
            }

            // setWhen(0) together with setShowWhen(false) hides the timestamp; ongoing plus no
            // auto-cancel keeps the notification in place when the user taps or swipes it.
            builder.setSmallIcon(R.drawable.geofamilyone_main)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setWhen(0)
                    .setAutoCancel(false);

            builder.setStyle(notiStyle);

            builder.setContentIntent(pendingLaunchAct);
        } else {
            // Below API 26 no channel exists, so the compat builder is created without one.
            compatBuilder = new NotificationCompat.Builder(this.context.getApplicationContext());

            final NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();

            notiStyle.setBigContentTitle(title);
            notiStyle.bigText(text);

            if (!TextUtils.isEmpty(title)) {
                compatBuilder.setContentTitle(title);
            }

            if (!TextUtils.isEmpty(text)) {
                compatBuilder.setContentText(text);
            }

            compatBuilder.setSmallIcon(R.drawable.geofamilyone_main)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setWhen(0)
                    .setAutoCancel(false);

            compatBuilder.setStyle(notiStyle);

            compatBuilder.setContentIntent(pendingLaunchAct);
        }
    }

    /**
     * Each call builds a new Notification from the stored builder; the SDK check matches the
     * constructor's, so the builder it uses is never null.
     */
    public Notification build() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return builder.build();
        } else {
            return compatBuilder.build();
        }
    }

    /**
     * The argument is the notification id used when the notification was posted, e.g. 10000234
     * from the service; a null manager is skipped.
     */
    public void cancel(final int requestCode) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (null != notificationManager) {
            notificationManager.cancel(requestCode);
        }
    }
}
