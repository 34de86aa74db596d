/*
 * Builds and posts the app's system notifications on Android 8.0 and newer, where each
 * notification must go to a channel. The constructor runs createNotificationChannels, which
 * registers one channel group and its channels for whichever role MyApplication reports:
 * controller or tracker. getChannelId later maps a notification id to one of those channel ids by
 * role. showNotification loads a large icon with Glide; once the bitmap is ready, postNotification
 * builds the notification with tap and dismiss PendingIntents, raises the per-id count in
 * MyApplication and posts it. cancelNotification and clearBadge lower that count again, and
 * removeChannels deletes every channel so the next createNotificationChannels call rebuilds them
 * for a new role.
 */
package app.notify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.bumptech.glide.load.MultiTransformation;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.OverallReceiver;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.parsepush.PushSignalJobIntentReceiver;

import java.util.Arrays;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.request.transition.Transition;

import app.util.FileUtils;
import app.util.CustomToast;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.Glide;

/**
 * Extending ContextWrapper lets getString, getSystemService and getPackageName resolve through the
 * wrapped context. Every method that casts getApplicationContext() to MyApplication requires that
 * the application context really is a MyApplication; otherwise it throws ClassCastException.
 */
public class NotificationHelper extends ContextWrapper {
    private final String simpleName = getClass().getSimpleName();

    /**
     * Fetched on first use by getNotificationManager and reused for the life of this helper; every
     * channel and notify call here goes through it.
     */
    private NotificationManager notificationManager = null;
    /**
     * Holds the builder of the last notification that reached the build step, and getBuilder hands
     * it out. A post that stops for lack of a channel leaves the previous builder in place.
     */
    private Notification.Builder builder;

    /**
     * Both groups are cached per instance so that createNotificationChannels can tell which role
     * it set up before. Normally only one of them is non-null, and removeChannels clears both.
     */
    private NotificationChannelGroup controllerGroup = null;
    private NotificationChannelGroup trackerGroup = null;

    public NotificationHelper(Context context) {
        super(context);
        createNotificationChannels(context);
    }

    // The channel depends on the notification kind (id modulo 1000) and on the app's role.
    private String getChannelId(int notifyUniqueId){
        final MyApplication myApplication = (MyApplication) getApplicationContext();
        final boolean isController = myApplication.isModeOne() || myApplication.isSECOND_CONTROLLER_MODE();
        // Ids share a kind per remainder, so 2061 and 61 both give kind 61 and route to INCID-CONT
        // or INCID-TRK. Many controller-only kinds fall back to INCID-TRK in tracker mode, because
        // the tracker registers no LSNCID, SNCID or PNCID channels. A negative id leaves a
        // negative remainder, which no case matches.
        switch(notifyUniqueId % 1000){
            case 1:
            case 2:
            case 51:
            case 61:
            case 67:
            case 72:
            case 76:
            case 77:
            case 78:
            case 82:
                return isController ? "INCID-CONT" : "INCID-TRK";
            case 8:
            case 66:
                return isController ? "SNCID-CONT" : "INCID-TRK";
            case 6:
                return isController ? "PNCID-CONT" : "INCID-TRK";
            case 12:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 62:
            case 63:
            case 64:
            case 65:
            case 68:
            case 69:
            case 70:
            case 71:
            case 73:
            case 74:
            case 75:
                return isController ? "GNCID-CONT" : "GNCID-TRK";
            case 3:
            case 4:
            case 5:
            case 7:
            case 9:
            case 10:
            case 11:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
                return isController ? "LSNCID-CONT" : "INCID-TRK";
            // Kinds 79 to 81 are the only ones that send a tracker to its low-importance channels.
            // Kind 81 is also the one postNotification shows without a large icon.
            case 79:
            case 80:
                return isController ? "GNCID-CONT" : "SOCNCID-TRK";
            case 81:
                return isController ? "GNCID-CONT" : "TOLNZNCID-TRK";
        }
        // Returns null for any kind not listed, for example 5013, which gives kind 13.
        // postNotification then returns before building anything, so such ids are dropped without
        // being shown and their count is not raised.
        return null;
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    public void openAppNotificationSettings(Context context) {
        // Opens the system page for this app's notification settings, where the user can turn
        // channels back on.
        Intent enableAlarm = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. The check
        // looks at the passed context, which also starts the activity.
        if ((context instanceof Activity) == false) enableAlarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The settings screen reads which app to show from EXTRA_APP_PACKAGE.
        enableAlarm.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        try {
            context.startActivity(enableAlarm);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            CustomToast.showLong(getApplicationContext(),
                    getString(R.string.Not_doneD_InsteadC_change_the_setting_in_the_phone_Settings_menuD));
        }
    }

    public void createNotificationChannels(Context context) {
        // Channels exist only from API 26, so on older devices this does nothing; the other
        // methods likewise return early there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        final MyApplication myApplication = (MyApplication) getApplicationContext();
        // The controller test covers both mode one and the second controller mode, the same test
        // that getChannelId, postNotification and getServiceChannelId use. A mode that is neither
        // controller nor tracker creates no channels at all.
        if (myApplication.isModeOne() || myApplication.isSECOND_CONTROLLER_MODE()) {
            // If this instance built the tracker group earlier, API 28 and up keeps it and only
            // rewrites its description to say the app is now a controller. Below API 28, where a
            // group has no description setter, the group is deleted and forgotten.
            if (trackerGroup != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    trackerGroup.setDescription(getString(R.string.SENTENCE_The_app_is_currently_operating_as_a_Controller_role));
                } else {
                    getNotificationManager().deleteNotificationChannelGroup("TUANCGRPID-TRK");
                    trackerGroup = null;
                }
            }
            // The controller group is created once per instance, and it must exist before any
            // channel below names it in setGroup. On later calls only its description is
            // refreshed.
            if (controllerGroup == null) {
                controllerGroup = new NotificationChannelGroup("CUANCGRPID-CONT",
                        getString(R.string.Settings_for_controller_app_users));
                getNotificationManager().createNotificationChannelGroup(controllerGroup);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    controllerGroup.setDescription(getString(R.string.The_BService_StatusB_notification_setting_must_be_kept_OND));
                }
            }
            NotificationChannel notificationChannel;

            // Creating a channel whose id already exists is allowed. The platform keeps the user's
            // settings for that channel, so repeated calls mostly refresh names and descriptions
            // rather than reset sound, lights or vibration.
            notificationChannel = new NotificationChannel("LSNCID-CONT",
                    getString(R.string.TrackerAs_Location_and_Status),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setGroup(controllerGroup.getId());
            getNotificationManager().createNotificationChannel(notificationChannel);

            notificationChannel = new NotificationChannel("PNCID-CONT",
                    getString(R.string.TrackerAs_Pickup_Request),
                    NotificationManager.IMPORTANCE_HIGH);
            // Both request channels play a raw resource with alarm usage, so the sound follows the
            // alarm volume rather than the notification volume.
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            notificationChannel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.ringingmsrset), audioAttributes);
            notificationChannel.setDescription("");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // A vibration pattern lists alternating off and on durations in milliseconds, starting
            // with an initial delay. The nine-step pattern is shared by the high-importance
            // channels; the four-step pattern is used by the default-importance ones.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            // On a secure lock screen, pickup requests show only a redacted version, while SOS
            // requests below are fully public.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setGroup(controllerGroup.getId());
            getNotificationManager().createNotificationChannel(notificationChannel);

            notificationChannel = new NotificationChannel("SNCID-CONT",
                    getString(R.string.TrackerAs_SOS_Request),
                    NotificationManager.IMPORTANCE_HIGH);
            audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            notificationChannel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.ringingasmrset), audioAttributes);
            notificationChannel.setDescription("");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setGroup(controllerGroup.getId());
            getNotificationManager().createNotificationChannel(notificationChannel);

            notificationChannel = new NotificationChannel("INCID-CONT",
                    getString(R.string.Important_Notifications),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.WHITE);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setGroup(controllerGroup.getId());
            getNotificationManager().createNotificationChannel(notificationChannel);

            notificationChannel = new NotificationChannel("GNCID-CONT",
                    getString(R.string.General_Notifications),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.WHITE);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setGroup(controllerGroup.getId());
            getNotificationManager().createNotificationChannel(notificationChannel);

            // This is the service-status channel that getServiceChannelId returns for this role.
            // It has low importance, no lights, vibration or badge, and secret visibility, so none
            // of it shows on a secure lock screen.
            notificationChannel = new NotificationChannel("FSNCID-CONT",
                    getString(R.string.Service_Status),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(getString(R.string.This_notification_must_always_be_activatedD));
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.setGroup(controllerGroup.getId());
            getNotificationManager().createNotificationChannel(notificationChannel);
        } else if (myApplication.isModeTwo()) {
            // Mirrors the controller branch: a controller group left from an earlier call is
            // relabelled on API 28 and up, or deleted below it.
            if (controllerGroup != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    controllerGroup.setDescription(getString(R.string.SENTENCE_The_app_is_currently_operating_as_a_Tracker_role));
                } else {
                    getNotificationManager().deleteNotificationChannelGroup("CUANCGRPID-CONT");
                    controllerGroup = null;
                }
            }
            if (trackerGroup == null) {
                trackerGroup = new NotificationChannelGroup("TUANCGRPID-TRK",
                        getString(R.string.Settings_for_tracker_app_users));
                getNotificationManager().createNotificationChannelGroup(trackerGroup);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    trackerGroup.setDescription(getString(R.string.The_BService_StatusB_notification_setting_must_be_kept_OND));
                }
            }

            NotificationChannel notificationChannel;

            // The five tracker channel ids are exactly the tracker results that getChannelId can
            // return, plus FSNCID-TRK for getServiceChannelId.
            notificationChannel = new NotificationChannel("INCID-TRK",
                    getString(R.string.Important_Notifications),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.WHITE);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setGroup(trackerGroup.getId());
            getNotificationManager().createNotificationChannel(notificationChannel);

            notificationChannel = new NotificationChannel("GNCID-TRK",
                    getString(R.string.General_Notifications),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.WHITE);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setGroup(trackerGroup.getId());
            getNotificationManager().createNotificationChannel(notificationChannel);

            notificationChannel = new NotificationChannel("FSNCID-TRK",
                    getString(R.string.Service_Status),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(getString(R.string.Important_Notice) + ": " + getString(R.string.This_notification_must_always_be_activatedD));
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.setGroup(trackerGroup.getId());
            getNotificationManager().createNotificationChannel(notificationChannel);

            // The settings-sync and location/zone channels have low importance with vibration off,
            // so kinds 79 to 81 post quietly on a tracker.
            notificationChannel = new NotificationChannel("SOCNCID-TRK",
                    getString(R.string.Synchronization_of_Setting_Changes),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(getString(R.string.SENTENCE_Notifications_that_appear_when_your_phone_status));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.WHITE);
            notificationChannel.enableVibration(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setGroup(trackerGroup.getId());
            getNotificationManager().createNotificationChannel(notificationChannel);

            notificationChannel = new NotificationChannel("TOLNZNCID-TRK",
                    getString(R.string.Transfer_of_Location_and_Zone_Alarm),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(getString(R.string.SENTENCE_Notifications_that_appear_when_the_current_location_request_is_received_or));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setGroup(trackerGroup.getId());
            getNotificationManager().createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Synchronized on this helper, like showNotification and cancelNotification;
     * cancelNotification reenters the same monitor when it calls this.
     */
    public synchronized void clearBadge(int notifyUniqueId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        final MyApplication myApplication = (MyApplication) getApplicationContext();
        // Drops the count MyApplication keeps for this id, the one postNotification raises by one
        // on each post.
        myApplication.removeNotificationCount(notifyUniqueId);
    }

    public synchronized void showNotification(final int notifyUniqueId,
                                 int intentType,
                                 String imageUrl, final String messageTitle, final String messageBody,
                                 String messageTitleCollapsed,
                                 long messageTimeDate,
                                 final Intent intent) {
        // Nothing is shown when all three texts are empty. A notification with only a summary line
        // still passes this check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (TextUtils.isEmpty(messageTitle) && TextUtils.isEmpty(messageBody) && TextUtils.isEmpty(messageTitleCollapsed)) return;
        // A non-empty imageUrl is used only when FileUtils returns a file descriptor for it.
        // Otherwise, including for an empty or null URL, the grey placeholder drawable is loaded,
        // so every call that passes the checks goes through Glide.
        if (!TextUtils.isEmpty(imageUrl) && FileUtils.getFileDescriptor(getApplicationContext(), Uri.parse(imageUrl)) != null) {
            // The image is first cropped to a circle and then given 16-pixel rounded corners, in
            // list order.
            Glide.with(getApplicationContext()).asBitmap().load(imageUrl)
                    .transform(new MultiTransformation(Arrays.asList(new Transformation[]{new CircleCrop(), new RoundedCorners(16)})))
                    .into(new CustomTarget<Bitmap>() {
                        // Left empty because the bitmap is used only once, inside onResourceReady.
                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }

                        @Override
                        public void onResourceReady(Bitmap largeIcon, Transition<?
                                super Bitmap> transition) {
                            postNotification(largeIcon, notifyUniqueId, intentType, messageTitle, messageBody, messageTitleCollapsed, messageTimeDate, intent);
                        }

                        // A failed load runs nothing beyond the superclass call, so that
                        // notification is never posted, with or without an icon.
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                        }
                    });
        } else {
            // The fallback is the bundled grey icon with only a circle crop, posted the same way.
            Glide.with(getApplicationContext()).asBitmap().load(R.drawable.n_unavailable_grey500_48dp)
                    .transform(new MultiTransformation<>(new CircleCrop()))
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }

                        @Override
                        public void onResourceReady(Bitmap largeIcon, Transition<?
                                super Bitmap> transition) {
                            postNotification(largeIcon, notifyUniqueId, intentType, messageTitle, messageBody, messageTitleCollapsed, messageTimeDate, intent);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                        }
                    });
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private void postNotification(Bitmap largeIcon,
                                  final int notifyUniqueId,
                                  int intentType,
                                  final String messageTitle, final String messageBody,
                                  String messageTitleCollapsed,
                                  long messageTimeDate,
                                  final Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Kind 81 notifications never get a large icon, even though one was loaded for them.
        final boolean noLargeIcon = (notifyUniqueId % 1000) == 81;
        // A zero time means no timestamp was given, so the notification shows the moment it is
        // posted.
        if (messageTimeDate == 0) messageTimeDate = System.currentTimeMillis();
        // The expanded view shows the full title and body. The summary line appears only when
        // messageTitleCollapsed is non-empty.
        Notification.BigTextStyle bigStyle = new Notification.BigTextStyle();
        bigStyle.setBigContentTitle(messageTitle);
        bigStyle.bigText(messageBody);
        if (!TextUtils.isEmpty(messageTitleCollapsed)) {
            bigStyle.setSummaryText(messageTitleCollapsed);
        }

        PendingIntent contentIntent = null;
        // intentType 1 routes a tap through a broadcast to PushSignalJobIntentReceiver, carrying
        // the caller's intent as EXTRA_INTENT. intentType 2 starts the caller's intent directly as
        // an activity. Any other value leaves no content intent.
        if (intentType == 1) {
            Intent receiverIntent = new Intent(this, PushSignalJobIntentReceiver.class);
            receiverIntent.setAction("com.cyvenex.geo_quest.geofamily.action.JACT_NTFXCTENN");
            receiverIntent.putExtra(Intent.EXTRA_INTENT, intent);
            // The notification id serves as the request code, so each id keeps its own
            // PendingIntent, and FLAG_UPDATE_CURRENT swaps in the newest extras when the same id
            // is posted again. FLAG_IMMUTABLE keeps whoever sends the PendingIntent from filling
            // in more data.
            contentIntent = PendingIntent.getBroadcast(this, notifyUniqueId, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else if (intentType == 2) {
            contentIntent = PendingIntent.getActivity(this, notifyUniqueId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // This delete intent fires when the user dismisses the notification. It shares its request
        // code with a type-1 content intent, but its component and action differ, so the platform
        // keeps them as two separate PendingIntents.
        Intent receiverIntent = new Intent(this, OverallReceiver.class);
        receiverIntent.setAction("com.cyvenex.geo_quest.geofamily.action.JACT_NTFSWPFICTIPE");

        final MyApplication myApplication = (MyApplication) getApplicationContext();
        // For a controller, and for tracker kinds other than 1, the extra bundle carries only the
        // notification id.
        if (myApplication.isModeOne() || myApplication.isSECOND_CONTROLLER_MODE()) {
            Bundle bundle = new Bundle();
            bundle.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", notifyUniqueId);
            receiverIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.action.BDNTFIAXCTNDTXTRNOI", bundle);
        } else if (myApplication.isModeTwo()) {
            // For tracker kind 1, the extra is the bundle the caller put into intent under the key
            // read below, so intent must not be null here; if that extra is missing, null is
            // stored. When neither role applies, the delete intent carries no extra.
            if ((notifyUniqueId % 1000) == 1) {
                Bundle safeWatchNotificationData = intent.getBundleExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT");
                receiverIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.action.BDNTFIAXCTNDTXTRNOI", safeWatchNotificationData);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", notifyUniqueId);
                receiverIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.action.BDNTFIAXCTNDTXTRNOI", bundle);
            }
        }

        PendingIntent deleteIntent = PendingIntent.getBroadcast(this, notifyUniqueId, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The post can be abandoned only here, after both PendingIntents have already been
        // created.
        final String channelId = getChannelId(notifyUniqueId);
        if (TextUtils.isEmpty(channelId)) return;
        // Auto-cancel removes the notification when it is tapped. The big-text style above
        // supplies the title for the expanded form; setContentTitle below sets it for the
        // collapsed form.
        builder = new Notification.Builder(getApplicationContext(), channelId)
                .setContentText(messageBody)
                .setSmallIcon(R.drawable.adoptive)
                .setWhen(messageTimeDate)
                .setAutoCancel(true)
                .setStyle(bigStyle)
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent)
                .setShowWhen(true);

        if (!TextUtils.isEmpty(messageTitle)) {
            builder.setContentTitle(messageTitle)
                    .setTicker(messageTitle);
        }
        if (!noLargeIcon) {
            builder.setLargeIcon(largeIcon);
        }
        // Ongoing notifications stay in the shade when the user clears all. Which kinds are pinned
        // differs by role: for example, kind 2 is pinned only for a controller and kind 72 only
        // for a tracker.
        if (myApplication.isModeOne() || myApplication.isSECOND_CONTROLLER_MODE()) {
            switch (notifyUniqueId % 1000) {
                case 2:
                case 12:
                case 61:
                case 67:
                case 76:
                    builder.setOngoing(true);
                    break;
                default:
                    builder.setOngoing(false);
            }
        } else if (myApplication.isModeTwo()) {
            switch (notifyUniqueId % 1000) {
                case 12:
                case 61:
                case 67:
                case 72:
                    builder.setOngoing(true);
                    break;
                // On a tracker, kind 1 is pinned and gets two buttons. Accept fires the same
                // content intent as a tap, and Reject fires the same broadcast to OverallReceiver
                // as a swipe dismissal. If intentType was neither 1 nor 2, Accept carries a null
                // intent.
                case 1:
                    builder.setOngoing(true);
                    Notification.Action actionAccept = new Notification.Action.Builder(R.drawable.ic_accept_deeporange500_24dp, getString(R.string.Button_ACCEPT), contentIntent).build();
                    Notification.Action actionReject = new Notification.Action.Builder(R.drawable.ic_clear_deeporange500_24dp, getString(R.string.Button_REJECT), deleteIntent).build();
                    builder.addAction(actionAccept);
                    builder.addAction(actionReject);
                    break;
                default:
                    builder.setOngoing(false);
                    break;
            }
        }
        // The count is raised before notify, so it already includes the notification about to be
        // posted. Reposting the same id adds one each time: three posts of 2061 leave a count of 3
        // until clearBadge runs.
        myApplication.putNotificationCount(notifyUniqueId, myApplication.getNotificationCount(notifyUniqueId) + 1);
        getNotificationManager().notify(notifyUniqueId, builder.build());
    }

    /**
     * Cancels the notification with this id and drops its badge count (API 26+; below that the
     * static notify.NotificationHelper does it).
     */
    public synchronized void cancelNotification(int notifyUniqueId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Cancelling an id that is not showing does nothing, but the count is dropped either way.
        getNotificationManager().cancel(notifyUniqueId);
        clearBadge(notifyUniqueId);
    }

    /**
     * Deletes the app's notification channels, with both role groups (on a role change).
     */
    public void removeChannels(Context context) {
        // Every channel of the app is deleted, whichever role created it, before both group ids
        // are removed by name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        for (NotificationChannel channel : getNotificationManager().getNotificationChannels()) {
            getNotificationManager().deleteNotificationChannel(channel.getId());
        }
        getNotificationManager().deleteNotificationChannelGroup("CUANCGRPID-CONT");
        getNotificationManager().deleteNotificationChannelGroup("TUANCGRPID-TRK");
        // Clearing the cached groups makes the next createNotificationChannels call create a fresh
        // group instead of only updating a description.
        controllerGroup = null;
        trackerGroup = null;
    }

    public Notification.Builder getBuilder() {
        // Null below API 26, and also on newer devices until some post has reached the builder
        // step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        return builder;
    }

    public String getServiceChannelId(MyApplication myApplication) {
        // Unlike the other role checks, this one has no empty case. A mode that is neither
        // controller nor tracker gets the controller's service channel id, which
        // createNotificationChannels does not create in that case.
        if (myApplication.isModeOne() || myApplication.isSECOND_CONTROLLER_MODE()) {
            return "FSNCID-CONT";
        } else if (myApplication.isModeTwo()) {
            return "FSNCID-TRK";
        }
        return "FSNCID-CONT";
    }
}
