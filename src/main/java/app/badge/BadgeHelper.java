/*
 * Sends the app's badge count to the launcher as one broadcast naming the package and the class of
 * its launch activity.
 */
package app.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Launcher badge count for Android versions below 8, where notifications carry no badge:
 * sent as the BADGE_COUNT_UPDATE broadcast that launchers of that time listen to.
 */
public final class BadgeHelper {

    private BadgeHelper() {
    }

    public static void setBadgeCount(Context context, int count) {
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        // Without a launch activity there is no class to name in the broadcast, so nothing is
        // sent.
        if (launchIntent == null) return;
        ComponentName component = launchIntent.getComponent();
        if (component == null) return;
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // Negative counts are sent as 0.
        intent.putExtra("badge_count", Math.max(count, 0));
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", component.getClassName());
        context.sendBroadcast(intent);
    }
}
