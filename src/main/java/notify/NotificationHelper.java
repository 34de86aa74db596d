/*
 * Builds and posts notifications on Android without channels, from a title, body, summary, photo
 * file and tap intent. It keeps a per-id counter in MyApplication alongside them: show adds one,
 * while cancelNotification and onNotificationClicked remove the entry. getNotificationType maps
 * zone arrivals and departures to type numbers. Every call casts the application object to
 * MyApplication, so another application class would throw ClassCastException.
 */
package notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.parsepush.PushSignalJobIntentReceiver;

/**
 * Static notification calls for Android versions below 8 (API 26), where no channels exist.
 * From API 26 the callers use the instance helper app.notify.NotificationHelper instead, with
 * the same arguments.
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    /**
     * Posts notification {@code notificationId}. intentType 1: a tap goes through
     * PushSignalJobIntentReceiver with the intent in EXTRA_INTENT; 2: a tap opens the intent's
     * activity. {@code when} 0 means now; the photo file is the large icon.
     */
    @SuppressWarnings("deprecation")
    public static void show(Context context, int notificationId, int intentType, String photoFile, String title,
                            String body, String summary, long when, Intent intent) {
        // Nothing is shown when the title, body and summary are all empty.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body) && TextUtils.isEmpty(summary)) return;
        Context appContext = context.getApplicationContext();
        // A zero timestamp means "now"; any other value is shown as given.
        if (when == 0) when = System.currentTimeMillis();

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23 (M), so below that it is left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = null;
        if (intentType == 1) {
            Intent receiverIntent = new Intent(appContext, PushSignalJobIntentReceiver.class);
            receiverIntent.setAction("com.cyvenex.geo_quest.geofamily.action.JACT_NTFXCTENN");
            receiverIntent.putExtra(Intent.EXTRA_INTENT, intent);
            // notificationId is also the request code, so each id gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras of an earlier PendingIntent with the same
            // id.
            contentIntent = PendingIntent.getBroadcast(appContext, notificationId, receiverIntent, flags);
        } else if (intentType == 2 && intent != null) {
            contentIntent = PendingIntent.getActivity(appContext, notificationId, intent, flags);
        }

        Notification.BigTextStyle bigStyle = new Notification.BigTextStyle();
        bigStyle.setBigContentTitle(title);
        bigStyle.bigText(body);
        if (!TextUtils.isEmpty(summary)) {
            bigStyle.setSummaryText(summary);
        }

        Notification.Builder builder = new Notification.Builder(appContext)
                .setContentText(body)
                .setSmallIcon(R.drawable.adoptive)
                .setWhen(when)
                .setAutoCancel(true)
                .setStyle(bigStyle)
                .setContentIntent(contentIntent);
        // An empty title is not set, so no content title or ticker appears.
        if (!TextUtils.isEmpty(title)) {
            builder.setContentTitle(title).setTicker(title);
        }
        Bitmap largeIcon = loadPhoto(appContext, photoFile);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        MyApplication myApplication = (MyApplication) appContext;
        // Counted before notify, and even when no NotificationManager is found, so the count
        // tracks calls rather than visible notifications. Each show for the same id adds one,
        // while notify replaces the single visible notification.
        myApplication.putNotificationCount(notificationId, myApplication.getNotificationCount(notificationId) + 1);
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(notificationId, builder.build());
        }
    }

    /** Cancels the notification and drops its count. */
    public static void cancelNotification(Context context, int notificationId) {
        Context appContext = context.getApplicationContext();
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId);
        }
        ((MyApplication) appContext).removeNotificationCount(notificationId);
    }

    /**
     * Zone notification type from the cause (1 arrival, 2 departure) and the zone type
     * (0 home, 1-3 care zones, 4-6 no-go zones): arrivals are odd, 101 to 113, departures even,
     * 102 to 114. Any other value gives 0.
     */
    public static int getNotificationType(int cause, int zoneType) {
        // Zone types outside 0-6 give 0 before the cause is checked. Example: cause 1 with zone 3
        // gives 101 + 6 = 107; cause 2 with zone 6 gives 102 + 12 = 114.
        if (zoneType < 0 || zoneType > 6) return 0;
        if (cause == 1) return 101 + zoneType * 2;
        if (cause == 2) return 102 + zoneType * 2;
        return 0;
    }

    /** A tapped notification: its count is dropped. */
    public static void onNotificationClicked(Context context, int notificationId) {
        ((MyApplication) context.getApplicationContext()).removeNotificationCount(notificationId);
    }

    private static Bitmap loadPhoto(Context context, String photoFile) {
        if (TextUtils.isEmpty(photoFile)) return null;
        try {
            Uri uri = Uri.parse(photoFile);
            // content and file URIs are opened through the content resolver. Anything else,
            // including a plain path, goes to decodeFile.
            if ("content".equals(uri.getScheme()) || "file".equals(uri.getScheme())) {
                java.io.InputStream in = context.getContentResolver().openInputStream(uri);
                if (in == null) return null;
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
            return BitmapFactory.decodeFile(photoFile);
        } catch (Exception e) {
            return null;
        }
    }
}
