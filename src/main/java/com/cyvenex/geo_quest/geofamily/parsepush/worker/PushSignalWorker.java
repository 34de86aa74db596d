/*
 * Handles Parse push payloads in the background. enqueueWork copies a notification id, the push
 * action and the push JSON text from an intent's bundle into WorkManager input data. doWork later
 * reads them back, cancels the notification named by that id unless it is -1, and passes the JSON
 * to handlePushMessage. handlePushMessage sends service messages to showServiceNotification and
 * everything else to handleTrackerItem, which branches on controller or tracker mode and then on
 * item_id. Notification ids follow tracker row id * 1000 + item offset, and doWork recovers the
 * offset with % 1000.
 */
package com.cyvenex.geo_quest.geofamily.parsepush.worker;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TopLevelOverallReceiver;
import com.cyvenex.geo_quest.geofamily.TransparentActivity;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.trackeritself.AddressParts;
import com.cyvenex.geo_quest.geofamily.trackeritself.TrackerReportService;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import p1.CipherUtils;
import q1.PushEvent;
import q1.SystemEvent;
import u1.NotificationHelper;
import app.util.AppUtils;
import app.util.CustomToast;

/**
 * WorkManager creates instances through the two-argument constructor. All per-job state travels in
 * the input Data, so the class holds no fields apart from TAG.
 */
public class PushSignalWorker extends Worker {
    /**
     * Also used as the prefix of the labels passed to AppUtils.startServiceCompat, which gives
     * "PushSignalWorker1" and "PushSignalWorker2".
     */
    private static final String TAG = "PushSignalWorker";

    /**
     * Returns without enqueuing when the intent or its extras bundle is null. Only the single
     * action string in the switch enqueues work; any other workActionType is ignored without
     * notice. That action string is also stored under LCLKCTN, and doWork dispatches on it.
     */
    public static void enqueueWork(Context context, String workActionType, Intent intent) {
        if(intent == null) return;
        // All three values come from this one bundle. Bundle.getInt returns 0 for a missing id
        // key, so such an intent is enqueued with id 0. A missing action or JSON string goes into
        // the Data as null, and doWork then fails the work.
        Bundle extraDataInFrame = intent.getBundleExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT");

        if(extraDataInFrame == null) return;
        int notificationId = extraDataInFrame.getInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI");
        String pushAction = extraDataInFrame.getString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHACTNJKY");
        String jsonString = extraDataInFrame.getString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY");

        Data.Builder builder = new Data.Builder();

        // A String switch throws NullPointerException when workActionType is null, so callers must
        // pass a non-null action.
        switch (workActionType) {
            case "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKCTNPSHSGNLHNDL":
                builder.putString("LCLKCTN", workActionType);
                builder.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", notificationId);
                builder.putString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHACTNJKY", pushAction);
                builder.putString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY", jsonString);

                // A one-time request with no constraints is built, so it becomes runnable at once.
                // Each call enqueues a separate request, so the same intent enqueued twice is
                // handled twice.
                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PushSignalWorker.class)
                        .setInputData(builder.build())
                        .build();
                WorkManager.getInstance(context.getApplicationContext()).enqueue(workRequest);
                break;
        }
    }

    /**
     * WorkManager calls this with parameters whose input Data is the one built in enqueueWork.
     */
    public PushSignalWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data currentData = getInputData();
        String lclkActionString = currentData.getString("LCLKCTN");

        // requireNonNull makes a job without LCLKCTN throw out of doWork instead of reaching the
        // success return. A job with an unknown action string falls through the switch and still
        // returns success.
        switch (Objects.requireNonNull(lclkActionString)) {
            case "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKCTNPSHSGNLHNDL":
                // -100 is only the default for a missing key and acts as a sentinel. The value -1
                // is separate: it means there is no notification to cancel, and it is checked
                // below.
                int notificationIdRemoved = currentData.getInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", -100);
                String pushActionRemoved = currentData.getString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHACTNJKY");
                String jsonStringRemoved = currentData.getString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY");

                // A missing id, an empty push action or an empty JSON string ends the job as
                // failure before any notification is cancelled.
                if(notificationIdRemoved == -100 || TextUtils.isEmpty(pushActionRemoved) || TextUtils.isEmpty(jsonStringRemoved)) {
                    return Result.failure();
                }

                // Only the Parse receive action is processed. Any other action also fails the job.
                if(!pushActionRemoved.equals("com.parse.push.intent.RECEIVE")) {
                    return Result.failure();
                }
                // Both variables refer to the same application object. The cast requires the
                // process's application class to be MyApplication.
                MyApplication myApplication = (MyApplication) getApplicationContext();
                Context context = getApplicationContext();
                // Becomes true whenever a notification id was cancelled just now. Most handler
                // branches use it to skip showing a new notification or posting screen events, and
                // some use it to restart MainActivity instead.
                boolean bNotificationRemoved = false;

                // Any id other than -1, including 0, is cancelled. From Android O the app's
                // channel notifier performs the cancel; earlier releases use NotificationHelper.
                if(notificationIdRemoved != -1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        myApplication.getChannelNotifier().cancel(notificationIdRemoved);
                    } else {
                        NotificationHelper.cancel(context, notificationIdRemoved);
                    }
                    bNotificationRemoved = true;

                    if(myApplication.isTrackerMode()) {
                        // item offset 1: pairing request notification
                        if((notificationIdRemoved % 1000) == 1) {
                            // Example: a pairing request for tracker row 7 was shown with id 7 *
                            // 1000 + 1 = 7001, and 7001 % 1000 == 1. That notification is
                            // therefore also cancelled through the system NotificationManager. If
                            // the pairing dialog is showing, it receives SystemEvent(25, 1, 0).
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            if(notificationManager != null) {
                                notificationManager.cancel(notificationIdRemoved);
                            }
                            if(myApplication.isPairingDialogVisible()) {
                                EventBus.getDefault().post(new SystemEvent(25, 1, 0));
                            }
                        }
                    }
                }

                // The JSON is always handled once the action matches. bNotificationRemoved only
                // decides which path the handlers take.
                handlePushMessage(context, jsonStringRemoved, bNotificationRemoved);
                break;
        }
        // Success is returned even when handlePushMessage returned early or caught an exception.
        return Result.success();
    }

    /**
     * The top level must contain title, alert, summary, item_id and item_data; if any is missing,
     * the method returns without effect. is_background is optional and defaults to false. Every
     * exception raised while handling is caught here and only printed. That includes JSON type
     * errors, decryption and number-parsing failures, and the UnsupportedOperationException thrown
     * for unknown item ids.
     */
    private void handlePushMessage(Context context, String pushMessage, boolean bNotificationRemoved) {
        try {
            JSONObject pushMessageObj = new JSONObject(pushMessage);

            int itemId;
            JSONObject itemDataObj;

            String titleString;
            String alertString;
            String summaryString;
            boolean isBackground = false;

            if (pushMessageObj.has("is_background")) {
                isBackground = pushMessageObj.getBoolean("is_background");
            }
            if (!pushMessageObj.has("title")) {
                return;
            }
            titleString = pushMessageObj.getString("title");
            if (!pushMessageObj.has("alert")) {
                return;
            }
            alertString = pushMessageObj.getString("alert");
            if (!pushMessageObj.has("summary")) {
                return;
            }
            summaryString = pushMessageObj.getString("summary");

            if (!pushMessageObj.has("item_id")) {
                return;
            }
            itemId = pushMessageObj.getInt("item_id");
            if (!pushMessageObj.has("item_data")) {
                return;
            }
            itemDataObj = pushMessageObj.getJSONObject("item_data");

            // A serviceName key inside item_data sends the push to showServiceNotification,
            // whatever its item_id, and tracker handling is skipped.
            if (itemDataObj.has("serviceName")) {
                showServiceNotification(context, titleString, alertString, summaryString, itemId, itemDataObj);
                return;
            }

            // The whole top-level object is passed on, not only item_data, because several
            // branches attach its string form to notification and activity intents.
            handleTrackerItem(context, isBackground, bNotificationRemoved, titleString, alertString, summaryString, itemId, pushMessageObj);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Requires trackerName, trackerItemObjectId and trackerPhotoFile in item_data. Controller mode
     * then handles item ids 2, 4, 7 and 8, and tracker mode handles 1, 3, 5, 6, 9, 10 and 12. Any
     * other id in either mode throws UnsupportedOperationException; when neither mode is set,
     * nothing happens. The declared checked exceptions come from JSON access and
     * CipherUtils.decrypt and end up in handlePushMessage's catch.
     */
    private void handleTrackerItem(Context context, boolean isBackground, boolean bNotificationRemoved, String titleString, String alertString, String summaryString, int itemId,
                                   JSONObject pushMessageObjRemoved) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // handlePushMessage already confirmed that item_data exists, so this read succeeds.
        JSONObject itemDataObj = pushMessageObjRemoved.getJSONObject("item_data");
        String trackerNameString;
        String trackerItemObjectIdString;
        String trackerPhotoFileString;

        if (!itemDataObj.has("trackerName")) {
            return;
        }
        trackerNameString = itemDataObj.getString("trackerName");
        if (!itemDataObj.has("trackerItemObjectId")) {
            return;
        }
        trackerItemObjectIdString = itemDataObj.getString("trackerItemObjectId");
        if (!itemDataObj.has("trackerPhotoFile")) {
            return;
        }
        trackerPhotoFileString = itemDataObj.getString("trackerPhotoFile");

        MyApplication myApplication = (MyApplication) getApplicationContext();
        // A fresh ParseDotComApi2 is created for each push. Only the branches that contact the
        // server use it.
        ParseDotComApi2 parseDotComApi2 = new ParseDotComApi2();
        if (myApplication.isControllerMode()) {
            switch (itemId) {
                // Pairing result received by a controller; trackerUserObjectId, trackerUsername
                // and pairResultCause are required. Before the cause is examined, three steps run
                // for every cause: the tracker's pending pairing request is cleared, its reminder
                // alarm keyed by row id is cancelled if scheduled, and its offset-76 notification
                // is cancelled.
                case 2: {
                    if (!itemDataObj.has("trackerUserObjectId")) {
                        return;
                    }
                    String trackerUserObjectIdString = itemDataObj.getString("trackerUserObjectId");
                    if (!itemDataObj.has("trackerUsername")) {
                        return;
                    }
                    itemDataObj.getString("trackerUsername");
                    if (!itemDataObj.has("pairResultCause")) {
                        return;
                    }
                    int pairResultCause = itemDataObj.getInt("pairResultCause");

                    myApplication.clearPairingRequest(trackerItemObjectIdString);

                    // The row id is looked up by object id and narrowed to int. When it is 0, the
                    // failure notification below uses a time-based id instead.
                    int associatedRowId = (int) AppUtils.getTrackerRowIdByObjectId(context, trackerItemObjectIdString);

                    if (TopLevelOverallReceiver.isAlarmScheduled(context, "com.cyvenex.geo_quest.geofamily.action.JACT_NNSWRDPRNGRQLRMQGD", associatedRowId)) {
                        TopLevelOverallReceiver.cancelAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_NNSWRDPRNGRQLRMQGD", associatedRowId);
                    }
                    AppUtils.cancelTrackerNotification(context, 76, trackerNameString);

                    // Causes 2, 3 and 6 are shown to the user as failures. Cause 2 keeps the
                    // push's own title and uses the already-paired sentence. Causes 3 and 6 use
                    // the Pairing_Rejected title, with the rejected sentence or the
                    // withdrawn-account sentence. Each alert gets the tracker name and a newline
                    // in front when the name is non-empty.
                    if (pairResultCause == 2 || pairResultCause == 3 || pairResultCause == 6) {
                        String rejectionTitleString;
                        String rejectionAlertString;
                        if (pairResultCause == 2) {
                            context.getString(R.string.Pairing_Unauthorized);
                            rejectionAlertString = TextUtils.isEmpty(trackerNameString)
                                    ? context.getString(R.string.SENTENCE_The_tracker_is_already_paired_with_another_controllerD)
                                    : trackerNameString + "\n" + context.getString(R.string.SENTENCE_The_tracker_is_already_paired_with_another_controllerD);
                            rejectionTitleString = titleString;
                        } else if (pairResultCause == 3) {
                            rejectionTitleString = context.getString(R.string.Pairing_Rejected);
                            rejectionAlertString = TextUtils.isEmpty(trackerNameString)
                                    ? context.getString(R.string.SENTENCE_The_counterpart_tracker_user_rejected_your_pairing_requestD)
                                    : trackerNameString + "\n" + context.getString(R.string.SENTENCE_The_counterpart_tracker_user_rejected_your_pairing_requestD);
                        } else {
                            rejectionTitleString = context.getString(R.string.Pairing_Rejected);
                            rejectionAlertString = TextUtils.isEmpty(trackerNameString)
                                    ? context.getString(R.string.Withdrawn_accountD)
                                    : trackerNameString + "\n" + context.getString(R.string.Withdrawn_accountD);
                        }

                        // Only a running app reacts. If neither the pairing screen nor the main
                        // screen is visible, a notification is shown. If one of them is visible,
                        // the screens receive SystemEvent(27, 0, 0) and PushEvent 106. If a
                        // notification was cancelled for this push, or the app is not running, the
                        // failure is not shown at all.
                        if (myApplication.isAppRunning()) {
                            if (!myApplication.isPairingScreenVisible() && !myApplication.isMainScreenVisible()) {
                                if (!bNotificationRemoved) {
                                    Intent intent = new Intent(context, TransparentActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    // Offset 2 in the row-id scheme: row 7 gives 7 * 1000 + 2 =
                                    // 7002. When the row id is 0, the current time in units of
                                    // 10,000,000 ms takes its place. A clock reading of
                                    // 1,230,000,000,000 ms gives 123,000 and id 123,000,002.
                                    int notificationId = (associatedRowId == 0 ? (int) (System.currentTimeMillis() / 10000000L) : associatedRowId) * 1000 + 2;

                                    // Only the notification id is attached, under the bundle and
                                    // key that enqueueWork reads. Unlike the status and location
                                    // notifications, no push JSON is added.
                                    Bundle data = new Bundle();
                                    data.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", notificationId);
                                    intent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", data);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        myApplication.getChannelNotifier().show(notificationId, 2, trackerPhotoFileString, rejectionTitleString, rejectionAlertString, summaryString, 0L, intent);
                                    } else {
                                        NotificationHelper.show(context, notificationId, 2, trackerPhotoFileString, rejectionTitleString, rejectionAlertString, summaryString, 0L, intent);
                                    }
                                }
                            } else if (!bNotificationRemoved) {
                                EventBus.getDefault().post(new SystemEvent(27, 0, 0));
                                EventBus.getDefault().post(new PushEvent(106, itemDataObj, trackerPhotoFileString, rejectionTitleString, rejectionAlertString, summaryString));
                                // Pairing state 2 is set only on this visible-screen path. When
                                // the failure is shown as a notification instead, the stored state
                                // is left unchanged.
                                myApplication.setTrackerPairingState(trackerItemObjectIdString, 2);
                            }
                        }
                        return;
                    }
                    // Cause 1 only informs a visible pairing screen through SystemEvent(27, 0, 0).
                    // No notification or server call follows.
                    if (pairResultCause == 1) {
                        if (myApplication.isPairingScreenVisible() && !bNotificationRemoved) {
                            EventBus.getDefault().post(new SystemEvent(27, 0, 0));
                        }
                        return;
                    }
                    // Any cause other than 0, 1, 2, 3 or 6 stops here, so only cause 0 goes on to
                    // create the connection.
                    if (pairResultCause != 0) {
                        return;
                    }
                    // Cause 0 is the accepted case. A visible pairing screen receives
                    // SystemEvent(27, 1, 0) unless a notification was cancelled, and then the
                    // connection is created on the server.
                    if (myApplication.isPairingScreenVisible() && !bNotificationRemoved) {
                        EventBus.getDefault().post(new SystemEvent(27, 1, 0));
                    }

                    // Both phone numbers come from the local tracker table, matched by object id.
                    // With exactly one row, both are read. With more than one row, the branch
                    // aborts before anything is created. With no row or a null cursor, both stay
                    // empty strings and the connection is still created.
                    String[] projection = new String[]{"tel_num", "controller_tel_num"};
                    String selection = "object_id=?";
                    String[] selectionArgs = new String[]{trackerItemObjectIdString};

                    String telNumberString = "";
                    String controllerTelNumberString = "";
                    Cursor cursor = context.getContentResolver().query(TrackerContentUri.contentUri, projection, selection, selectionArgs, null, null);
                    if (cursor != null) {
                        int rowCount = cursor.getCount();
                        if (rowCount == 1) {
                            cursor.moveToFirst();
                            telNumberString = cursor.getString(cursor.getColumnIndexOrThrow("tel_num"));
                            controllerTelNumberString = cursor.getString(cursor.getColumnIndexOrThrow("controller_tel_num"));
                        } else if (rowCount > 1) {
                            cursor.close();
                            return;
                        }
                        cursor.close();
                    }
                    // The ACL follows Parse's layout: keys are user object ids, or "*" for public
                    // access, and values hold read and write flags. The current user and the
                    // tracker's user both get read and write. The "*" entry is an empty object, so
                    // it sets no public flag.
                    JSONObject aclPermissionObj = new JSONObject();
                    JSONObject myselfAcl = new JSONObject();
                    myselfAcl.put("read", true);
                    myselfAcl.put("write", true);
                    JSONObject controllerAcl = new JSONObject();
                    controllerAcl.put("read", true);
                    controllerAcl.put("write", true);
                    JSONObject publicAcl = new JSONObject();
                    JSONObject aclObj = new JSONObject();
                    aclObj.put(myApplication.getUserObjectId(), myselfAcl);
                    aclObj.put(trackerUserObjectIdString, controllerAcl);
                    aclObj.put("*", publicAcl);
                    aclPermissionObj.put("ACL", aclObj);

                    // Receives the auth token, the controller and tracker numbers read above, the
                    // tracker name, object id, ACL, the tracker user's object id and the photo
                    // file.
                    parseDotComApi2.createTrackerConnection(context, myApplication.getAuthToken(), controllerTelNumberString, trackerNameString, telNumberString, trackerItemObjectIdString, aclPermissionObj, trackerUserObjectIdString, trackerPhotoFileString);
                    break;
                }
                // Controller-side result branched on pairResultCause. Causes 4 and 5 report a
                // network problem on the tracker. Cause 0 calls updateTrackerStatus with 103. Any
                // other value does nothing.
                case 4: {
                    if (!itemDataObj.has("pairResultCause")) {
                        return;
                    }
                    int pairResultCause = itemDataObj.getInt("pairResultCause");

                    if (pairResultCause == 4 || pairResultCause == 5) {
                        String alertStringTemp = TextUtils.isEmpty(trackerNameString)
                                ? context.getString(R.string.SENTENCE_Network_problem_occurred_in_the_tracker_while_in_progressD)
                                : trackerNameString + "\n" + context.getString(R.string.SENTENCE_Network_problem_occurred_in_the_tracker_while_in_progressD);

                        // Uses the same display rules as the pairing failures in case 2, but posts
                        // PushEvent 107 instead of 106, and the notification keeps the push's own
                        // title.
                        if (myApplication.isAppRunning()) {
                            if (!myApplication.isPairingScreenVisible() && !myApplication.isMainScreenVisible()) {
                                if (!bNotificationRemoved) {
                                    Intent intent = new Intent(context, TransparentActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER);

                                    // Here the row id comes from the tracker name rather than the
                                    // object id. It then goes through the same * 1000 + 2 formula
                                    // with the time-based fallback for 0.
                                    int associatedRowId = (int) AppUtils.getTrackerRowIdByName(context, trackerNameString);
                                    int notificationId = (associatedRowId == 0 ? (int) (System.currentTimeMillis() / 10000000L) : associatedRowId) * 1000 + 2;

                                    Bundle data = new Bundle();
                                    data.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", notificationId);
                                    intent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", data);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        myApplication.getChannelNotifier().show(notificationId, 2, trackerPhotoFileString, titleString, alertStringTemp, summaryString, 0L, intent);
                                    } else {
                                        NotificationHelper.show(context, notificationId, 2, trackerPhotoFileString, titleString, alertStringTemp, summaryString, 0L, intent);
                                    }
                                }
                            } else if (!bNotificationRemoved) {
                                EventBus.getDefault().post(new SystemEvent(27, 0, 0));
                                EventBus.getDefault().post(new PushEvent(107, itemDataObj, trackerPhotoFileString, titleString, alertStringTemp, summaryString));
                                myApplication.setTrackerPairingState(trackerItemObjectIdString, 2);
                            }
                        }
                        return;
                    }
                    if (pairResultCause != 0) {
                        return;
                    }
                    parseDotComApi2.updateTrackerStatus(context, myApplication.getAuthToken(), trackerNameString, trackerItemObjectIdString, trackerPhotoFileString, 103);
                    break;
                }
                // Status update from a tracker. trackerUsername, trackerLocType,
                // trackerLoginStatus, trackerBatLv, chargingOn and causeId must all be present, or
                // the push is dropped. Location type, login status and battery level are used only
                // when no user is logged in, where they are passed to TransparentActivity.
                case 7: {
                    if (!itemDataObj.has("trackerUsername")) {
                        return;
                    }
                    String trackerUserNameString = itemDataObj.getString("trackerUsername");
                    if (!itemDataObj.has("trackerLocType")) {
                        return;
                    }
                    int locationType = itemDataObj.getInt("trackerLocType");
                    if (!itemDataObj.has("trackerLoginStatus")) {
                        return;
                    }
                    int trackerLoginStatus = itemDataObj.getInt("trackerLoginStatus");
                    if (!itemDataObj.has("trackerBatLv")) {
                        return;
                    }
                    int batteryLevel = itemDataObj.getInt("trackerBatLv");
                    if (!itemDataObj.has("chargingOn")) {
                        return;
                    }
                    itemDataObj.getBoolean("chargingOn");
                    if (!itemDataObj.has("causeId")) {
                        return;
                    }
                    int causeId = itemDataObj.getInt("causeId");

                    String statusAlertString;
                    // Causes 14, 16 and 17 keep the alert text from the push. For every other
                    // cause the text comes from AppUtils.getCauseMessage, with the tracker name
                    // and a newline in front when the name is non-empty. For example, the name
                    // "Phone A" with cause 3 gives "Phone A", a newline, then the cause-3 message.
                    if (causeId != 14 && causeId != 16 && causeId != 17) {
                        String causeMessageString = AppUtils.getCauseMessage(context, causeId);
                        statusAlertString = !TextUtils.isEmpty(trackerNameString) ? trackerNameString + "\n" + causeMessageString : causeMessageString;
                    } else {
                        statusAlertString = alertString;
                    }

                    // handled records whether the running app dealt with the push itself. While it
                    // stays false, a notification is shown below, unless the push is a background
                    // one or a notification was cancelled for it.
                    if (myApplication.isAppRunning()) {
                        boolean handled;
                        if (myApplication.isMainScreenVisible()) {
                            if (!bNotificationRemoved) {
                                // Cause 14 and background pushes are never handed to the main
                                // screen. They fall through to the notification path, where
                                // background ones are then dropped.
                                if (causeId == 14 || isBackground) {
                                    handled = false;
                                } else {
                                    // The main screen receives the update only when its status
                                    // target tracker has the same object id as this push. A null
                                    // tracker or an empty object id counts as no match, and the
                                    // push goes to the notification path.
                                    TrackerItem trackerItem = myApplication.getStatusTargetTracker();
                                    if (trackerItem == null || TextUtils.isEmpty(trackerItem.objectId)
                                            || !trackerItemObjectIdString.equals(trackerItem.objectId)) {
                                        handled = false;
                                    } else {
                                        // For causes 2 through 7, the tracker's existing status
                                        // notification at offset 3 is cancelled before PushEvent
                                        // 105 is posted. Other causes leave it in place.
                                        switch (causeId) {
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7:
                                                AppUtils.cancelTrackerItemNotification(context, 3, trackerItem);
                                                break;
                                        }
                                        EventBus.getDefault().post(new PushEvent(105, itemDataObj, trackerPhotoFileString, titleString, statusAlertString, summaryString));
                                        handled = true;
                                    }
                                }
                            } else {
                                // The main screen is visible and a notification was cancelled for
                                // this push. MainActivity is then restarted in a new, cleared task
                                // with a connect bundle for this tracker, provided a user object
                                // id and username are stored. The push counts as handled either
                                // way, so no new notification follows.
                                if (!TextUtils.isEmpty(myApplication.getUserObjectId()) && !TextUtils.isEmpty(myApplication.getUsername())) {
                                    Bundle connectRequestData = new Bundle();
                                    connectRequestData.putString("authtoken", myApplication.getAuthToken());
                                    // Every connect bundle in this class sets UTHTPHTUGR to the
                                    // string "Full access" and LGUTNTG to false, next to the auth
                                    // token and the tracker's object id.
                                    connectRequestData.putString("UTHTPHTUGR", "Full access");
                                    connectRequestData.putBoolean("LGUTNTG", false);
                                    connectRequestData.putString("TRKRITMTCJBIDTMG", trackerItemObjectIdString);

                                    Intent schedTaskIntent = new Intent(context, MainActivity.class);
                                    schedTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    schedTaskIntent.putExtra("BDKYCCNTYKB", connectRequestData);
                                    context.startActivity(schedTaskIntent);
                                }
                                handled = true;
                            }
                        } else {
                            handled = false;
                        }

                        // This is the notification path for status pushes the app did not handle.
                        // Background pushes, and pushes for which a notification was cancelled,
                        // never show one.
                        if (!handled && !isBackground && !bNotificationRemoved) {
                            Bundle connectRequestData = new Bundle();
                            connectRequestData.putString("authtoken", myApplication.getAuthToken());
                            connectRequestData.putString("UTHTPHTUGR", "Full access");
                            connectRequestData.putBoolean("LGUTNTG", false);
                            connectRequestData.putString("TRKRITMTCJBIDTMG", trackerItemObjectIdString);

                            Intent intent = new Intent(context, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("BDKYCCNTYKB", connectRequestData);

                            // notification id: tracker row id * 1000 + item offset
                            int associatedRowId = (int) AppUtils.getTrackerRowIdByName(context, trackerNameString);
                            // Offsets by cause: 14 → 10, 15 → 11, 16 → 65, 17 → 66, 18 → 77,
                            // anything else → 3, each with its own localized title. Row 4 with
                            // cause 16 gives 4065. There is no time-based fallback here, so a row
                            // id of 0 yields the bare offset, for example 3.
                            int notificationId;
                            String notificationTitleString;
                            if (causeId == 14) {
                                notificationId = associatedRowId * 1000 + 10;
                                notificationTitleString = context.getString(R.string.Privacy_Settings_Change);
                            } else if (causeId == 15) {
                                notificationId = associatedRowId * 1000 + 11;
                                notificationTitleString = context.getString(R.string.Account_Withdrawal);
                            } else if (causeId == 16) {
                                notificationId = associatedRowId * 1000 + 65;
                                notificationTitleString = context.getString(R.string.SOS_Termination);
                            } else if (causeId == 17) {
                                notificationId = associatedRowId * 1000 + 66;
                                notificationTitleString = context.getString(R.string.SOS_Message);
                            } else if (causeId == 18) {
                                notificationId = associatedRowId * 1000 + 77;
                                notificationTitleString = context.getString(R.string.Message_from_Tracker);
                            } else {
                                notificationId = associatedRowId * 1000 + 3;
                                notificationTitleString = context.getString(R.string.Status_Update);
                            }

                            Bundle data = new Bundle();
                            data.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", notificationId);
                            // The notification id and the full push JSON are stored under the keys
                            // enqueueWork reads for them, inside the same extras bundle.
                            data.putString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY", pushMessageObjRemoved.toString());
                            intent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", data);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                myApplication.getChannelNotifier().show(notificationId, 2, trackerPhotoFileString, notificationTitleString, statusAlertString, summaryString, 0L, intent);
                            } else {
                                NotificationHelper.show(context, notificationId, 2, trackerPhotoFileString, notificationTitleString, statusAlertString, summaryString, 0L, intent);
                            }
                        }
                    } else if (!TextUtils.isEmpty(myApplication.getUserObjectId()) && !TextUtils.isEmpty(myApplication.getUsername())) {
                        // The app is not running but a user is logged in. MainActivity is started
                        // with the connect bundle unless the push is a background one, and no
                        // notification is shown.
                        if (!isBackground) {
                            Bundle connectRequestData = new Bundle();
                            connectRequestData.putString("authtoken", myApplication.getAuthToken());
                            connectRequestData.putString("UTHTPHTUGR", "Full access");
                            connectRequestData.putBoolean("LGUTNTG", false);
                            connectRequestData.putString("TRKRITMTCJBIDTMG", trackerItemObjectIdString);

                            Intent schedTaskIntent = new Intent(context, MainActivity.class);
                            schedTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            schedTaskIntent.putExtra("BDKYCCNTYKB", connectRequestData);
                            context.startActivity(schedTaskIntent);
                        }
                    } else {
                        // No logged-in user: the push details, including the full JSON, go to
                        // TransparentActivity under RCVRDTXTRCOVE. This path does not check
                        // is_background. NTRLRUSRNMER is left empty, and TRKRSRNMRSUER carries the
                        // tracker username.
                        Bundle data = new Bundle();
                        data.putInt("PSHGNLNGSIDLH", itemId);
                        data.putString("NTRLRUSRNMER", "");
                        data.putString("TRKRSRNMRSUER", trackerUserNameString);
                        data.putString("TRKRNMCKE", trackerNameString);
                        data.putString("TRKRITMBJCTIDTMR", trackerItemObjectIdString);
                        data.putString("TRKRPHTFLEOR", trackerPhotoFileString);
                        data.putInt("TRKLCTTPEN", locationType);
                        data.putInt("LGNSTTSGIN", trackerLoginStatus);
                        data.putInt("BTLVLTCK", batteryLevel);
                        data.putString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY", pushMessageObjRemoved.toString());

                        Intent intent = new Intent(context, TransparentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.putExtra("RCVRDTXTRCOVE", data);
                        context.startActivity(intent);
                    }
                    break;
                }
                // Location report from a tracker. trackerUsername, trackerLoginStatus, timeStamp,
                // causeId and wayPoints are required. The timestamp passed on later is the last
                // waypoint's, not the top-level timeStamp.
                case 8: {
                    if (!itemDataObj.has("trackerUsername")) {
                        return;
                    }
                    String trackerUserNameString = itemDataObj.getString("trackerUsername");
                    if (!itemDataObj.has("trackerLoginStatus")) {
                        return;
                    }
                    int trackerLoginStatus = itemDataObj.getInt("trackerLoginStatus");
                    if (!itemDataObj.has("timeStamp")) {
                        return;
                    }
                    itemDataObj.getLong("timeStamp");
                    if (!itemDataObj.has("causeId")) {
                        return;
                    }
                    int causeId = itemDataObj.getInt("causeId");
                    if (!itemDataObj.has("wayPoints")) {
                        return;
                    }
                    JSONArray wayPointArray = itemDataObj.getJSONArray("wayPoints");
                    // The TypeToken keeps the List<WayPoint> element type available at run time.
                    // The JSON array is turned back into text so that Gson can parse it.
                    Type type = new TypeToken<List<WayPoint>>() {}.getType();
                    ArrayList<WayPoint> wayPoints = new Gson().fromJson(wayPointArray.toString(), type);
                    // Blank addresses in the parsed waypoints are replaced with a localized
                    // placeholder string.
                    for (WayPoint wayPoint : wayPoints) {
                        if (TextUtils.isEmpty(wayPoint.address)) {
                            wayPoint.address = context.getString(R.string.Address_not_identified_for_the_coordinates);
                        }
                    }
                    // An empty waypoint array ends the push here. Otherwise the last element
                    // supplies the location type, battery level, cause extra, message and
                    // timestamp used below.
                    int lastIndex = wayPoints.size() - 1;
                    if (lastIndex < 0) {
                        return;
                    }
                    WayPoint lastWayPoint = wayPoints.get(lastIndex);
                    int locationType = lastWayPoint.locationType;
                    int batteryLevel = lastWayPoint.batLevel;
                    boolean bChargingOn = lastWayPoint.chargingOn;

                    // While the app runs, causeId picks the notification offset and texts. Causes
                    // 0 and 7 are finished inside their own case and return. Causes 1 to 6 go on
                    // to the shared display logic below. Any other cause is dropped.
                    if (myApplication.isAppRunning()) {
                        int notificationItemId = -1;
                        String notificationTitleString;
                        String notificationAlertString;
                        switch (causeId) {
                            // Plain location updates. A visible main screen whose location target
                            // is this tracker shows a toast instead of a notification. Otherwise a
                            // notification with offset 4 is shown, using the push's own title and
                            // alert; row 2 gives 2004.
                            case 0:
                            case 7: {
                                boolean handled;
                                if (myApplication.isMainScreenVisible()) {
                                    if (!bNotificationRemoved) {
                                        // This uses the location target tracker, not the status
                                        // target that case 7 compares against.
                                        TrackerItem trackerItem = myApplication.getLocationTargetTracker();
                                        if (trackerItem == null || TextUtils.isEmpty(trackerItem.objectId)
                                                || !trackerItemObjectIdString.equals(trackerItem.objectId)) {
                                            handled = false;
                                        } else {
                                            CustomToast.show(context, context.getString(R.string.Location_Update));
                                            handled = true;
                                        }
                                    } else {
                                        // The same MainActivity restart as in the status case,
                                        // with the last waypoint's timestamp added under
                                        // LCINDTMPMTSPEDC.
                                        if (!TextUtils.isEmpty(myApplication.getUserObjectId()) && !TextUtils.isEmpty(myApplication.getUsername())) {
                                            Bundle connectRequestData = new Bundle();
                                            connectRequestData.putString("authtoken", myApplication.getAuthToken());
                                            connectRequestData.putString("UTHTPHTUGR", "Full access");
                                            connectRequestData.putBoolean("LGUTNTG", false);
                                            connectRequestData.putString("TRKRITMTCJBIDTMG", trackerItemObjectIdString);
                                            connectRequestData.putLong("LCINDTMPMTSPEDC", lastWayPoint.timeStamp);

                                            Intent schedTaskIntent = new Intent(context, MainActivity.class);
                                            schedTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            schedTaskIntent.putExtra("BDKYCCNTYKB", connectRequestData);
                                            context.startActivity(schedTaskIntent);
                                        }
                                        handled = true;
                                    }
                                } else {
                                    handled = false;
                                }

                                // Unlike the status case, is_background does not suppress this
                                // notification; only a cancelled notification does.
                                if (!handled && !bNotificationRemoved) {
                                    Bundle connectRequestData = new Bundle();
                                    connectRequestData.putString("authtoken", myApplication.getAuthToken());
                                    connectRequestData.putString("UTHTPHTUGR", "Full access");
                                    connectRequestData.putBoolean("LGUTNTG", false);
                                    connectRequestData.putString("TRKRITMTCJBIDTMG", trackerItemObjectIdString);
                                    connectRequestData.putLong("LCINDTMPMTSPEDC", lastWayPoint.timeStamp);

                                    Intent intent = new Intent(context, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("BDKYCCNTYKB", connectRequestData);

                                    int notificationId = (int) AppUtils.getTrackerRowIdByName(context, trackerNameString) * 1000 + 4;

                                    Bundle data = new Bundle();
                                    data.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", notificationId);
                                    data.putString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY", pushMessageObjRemoved.toString());
                                    intent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", data);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        myApplication.getChannelNotifier().show(notificationId, 2, trackerPhotoFileString, titleString, alertString, summaryString, 0L, intent);
                                        return;
                                    }
                                    NotificationHelper.show(context, notificationId, 2, trackerPhotoFileString, titleString, alertString, summaryString, 0L, intent);
                                }
                                return;
                            }
                            // Zone arrival (cause 1) and zone departure (cause 2). The first
                            // comma-separated field of the last waypoint's causeExtra is parsed as
                            // an int and passed, with the cause, to getZoneNotificationItemId. An
                            // empty causeExtra splits into no fields, so 7 is passed instead. A
                            // non-numeric first field throws NumberFormatException, which
                            // handlePushMessage catches.
                            case 1: {
                                notificationAlertString = alertString;
                                notificationTitleString = titleString;
                                String[] causeExtras = TextUtils.split(lastWayPoint.causeExtra, ",");
                                notificationItemId = NotificationHelper.getZoneNotificationItemId(1, causeExtras.length > 0 ? Integer.parseInt(causeExtras[0]) : 7);
                                break;
                            }
                            case 2: {
                                notificationAlertString = alertString;
                                notificationTitleString = titleString;
                                String[] causeExtras = TextUtils.split(lastWayPoint.causeExtra, ",");
                                notificationItemId = NotificationHelper.getZoneNotificationItemId(2, causeExtras.length > 0 ? Integer.parseInt(causeExtras[0]) : 7);
                                break;
                            }
                            // Cause 3 uses offset 7 and cause 6 uses offset 9, both with the
                            // push's own title and alert.
                            case 3:
                                notificationAlertString = alertString;
                                notificationTitleString = titleString;
                                notificationItemId = 7;
                                break;
                            case 4:
                                // Cause 4 uses offset 6. When the last waypoint carries a
                                // non-empty msg, a line with the localized "Message" label and
                                // that text is appended.
                                if (!TextUtils.isEmpty(lastWayPoint.msg)) {
                                    notificationAlertString = alertString + "\n" + context.getString(R.string.Message) + ": " + lastWayPoint.msg;
                                } else {
                                    notificationAlertString = alertString;
                                }
                                notificationTitleString = titleString;
                                notificationItemId = 6;
                                break;
                            case 5: {
                                // SOS: the cause extra carries the SOS kind (low 12 bits) and the message flags
                                notificationAlertString = alertString;
                                // When the low 12 bits are 0, the push is a new SOS request. It
                                // gets the SOS_Request title, and the tracker's offset-65 and
                                // offset-66 notifications are cancelled. The tracker's alert state
                                // is then reset to 0, and the push is dropped first if no row
                                // matches the object id. Any non-zero low part gives the
                                // SOS_Location_Update title. An empty causeExtra keeps the push's
                                // own title and alert.
                                if (!TextUtils.isEmpty(lastWayPoint.causeExtra)) {
                                    String sosMessageString = "";
                                    // Example: causeExtra "4096" gives low part 0 and messageType
                                    // 4096, which means an SOS request with the call-me text.
                                    // "8193" gives low part 1 and messageType 8192, which means a
                                    // location update with the help text. A non-numeric value
                                    // throws NumberFormatException.
                                    int causeExtra = Integer.parseInt(lastWayPoint.causeExtra);
                                    int messageType = causeExtra & 0x3000;
                                    if ((causeExtra & 0xfff) == 0) {
                                        notificationTitleString = context.getString(R.string.SOS_Request);
                                        int associatedRowId = (int) AppUtils.getTrackerRowIdByObjectId(context, trackerItemObjectIdString);
                                        if (associatedRowId == 0) {
                                            return;
                                        }
                                        AppUtils.cancelTrackerNotification(context, 65, trackerNameString);
                                        AppUtils.cancelTrackerNotification(context, 66, trackerNameString);
                                        myApplication.setTrackerAlertState(associatedRowId, 0);
                                    } else {
                                        notificationTitleString = context.getString(R.string.SOS_Location_Update);
                                    }
                                    if (messageType == 4096) {
                                        sosMessageString = context.getString(R.string.Message) + ": ["
                                                + context.getString(R.string.UrgentD_Call_me_immediatelyD)
                                                + "]";
                                    } else if (messageType == 8192) {
                                        sosMessageString = context.getString(R.string.Message) + ": ["
                                                + context.getString(R.string.Help_meE_I_am_in_a_situation_that_I_cannot_receive_callsC_so_consider_contacting_the_policeD)
                                                + "]";
                                    }
                                    // A newline is always appended once causeExtra is present.
                                    // When messageType is neither 4096 nor 8192, nothing follows
                                    // that newline.
                                    notificationAlertString = notificationAlertString + "\n" + sosMessageString;
                                } else {
                                    notificationTitleString = titleString;
                                }
                                notificationItemId = 8;
                                break;
                            }
                            case 6:
                                notificationAlertString = alertString;
                                notificationTitleString = titleString;
                                notificationItemId = 9;
                                break;
                            // Any cause outside 0 to 7 is dropped without a toast or notification
                            // while the app runs.
                            default:
                                return;
                        }

                        // showNotification depends on the main screen. If it is not visible, a
                        // notification is shown. If it is visible and its location target is
                        // another tracker, a notification is shown. If it shows this tracker, a
                        // per-cause toast appears, plus a notification for every cause except 3.
                        // If a notification was cancelled for this push, MainActivity is restarted
                        // and no notification is shown.
                        boolean showNotification;
                        if (myApplication.isMainScreenVisible()) {
                            if (!bNotificationRemoved) {
                                TrackerItem trackerItem = myApplication.getLocationTargetTracker();
                                if (trackerItem == null || TextUtils.isEmpty(trackerItem.objectId)
                                        || !trackerItemObjectIdString.equals(trackerItem.objectId)) {
                                    showNotification = true;
                                } else {
                                    switch (causeId) {
                                        case 1:
                                            // Only the ids listed here produce zone toasts. In
                                            // these lists, odd ids from 101 to 113 are arrivals
                                            // and even ids from 102 to 114 are departures. Any
                                            // other value from getZoneNotificationItemId shows no
                                            // toast, but the notification is still shown.
                                            if (notificationItemId == 101) {
                                                CustomToast.show(context, context.getString(R.string.Home_Zone) + " - " + context.getString(R.string.Zone_Arrived));
                                            } else if (notificationItemId == 103 || notificationItemId == 105 || notificationItemId == 107) {
                                                CustomToast.show(context, context.getString(R.string.Care_Zone) + " - " + context.getString(R.string.Zone_Arrived));
                                            } else if (notificationItemId == 109 || notificationItemId == 111 || notificationItemId == 113) {
                                                CustomToast.show(context, context.getString(R.string.Danger_Zone) + " - " + context.getString(R.string.Zone_Arrived));
                                            }
                                            showNotification = true;
                                            break;
                                        case 2:
                                            if (notificationItemId == 102) {
                                                CustomToast.show(context, context.getString(R.string.Home_Zone) + " - " + context.getString(R.string.Zone_Left));
                                            } else if (notificationItemId == 104 || notificationItemId == 106 || notificationItemId == 108) {
                                                CustomToast.show(context, context.getString(R.string.Care_Zone) + " - " + context.getString(R.string.Zone_Left));
                                            } else if (notificationItemId == 110 || notificationItemId == 112 || notificationItemId == 114) {
                                                CustomToast.show(context, context.getString(R.string.Danger_Zone) + " - " + context.getString(R.string.Zone_Left));
                                            }
                                            showNotification = true;
                                            break;
                                        // Cause 3 is the only cause that shows just a toast, with
                                        // no notification, when the main screen shows this
                                        // tracker.
                                        case 3:
                                            CustomToast.show(context, context.getString(R.string.I_Am_Fine_HereD));
                                            showNotification = false;
                                            break;
                                        case 5:
                                            // The SOS and cause-6 toasts appear only when the
                                            // screen is on and the app is in the foreground. The
                                            // notification is shown either way.
                                            if (AppUtils.isScreenOn(context) && myApplication.isAppInForeground()) {
                                                CustomToast.show(context, notificationTitleString);
                                            }
                                            showNotification = true;
                                            break;
                                        case 6:
                                            if (AppUtils.isScreenOn(context) && myApplication.isAppInForeground()) {
                                                CustomToast.show(context, context.getString(R.string.Track_MeD));
                                            }
                                            showNotification = true;
                                            break;
                                        default:
                                            showNotification = true;
                                            break;
                                    }
                                }
                            } else {
                                if (!TextUtils.isEmpty(myApplication.getUserObjectId()) && !TextUtils.isEmpty(myApplication.getUsername())) {
                                    Bundle connectRequestData = new Bundle();
                                    connectRequestData.putString("authtoken", myApplication.getAuthToken());
                                    connectRequestData.putString("UTHTPHTUGR", "Full access");
                                    connectRequestData.putBoolean("LGUTNTG", false);
                                    connectRequestData.putString("TRKRITMTCJBIDTMG", trackerItemObjectIdString);
                                    connectRequestData.putLong("LCINDTMPMTSPEDC", lastWayPoint.timeStamp);

                                    Intent schedTaskIntent = new Intent(context, MainActivity.class);
                                    schedTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    schedTaskIntent.putExtra("BDKYCCNTYKB", connectRequestData);
                                    context.startActivity(schedTaskIntent);
                                }
                                showNotification = false;
                            }
                        } else {
                            showNotification = true;
                        }

                        // The notification id uses the offset chosen above: row 5 gives 5008 for
                        // an SOS and 5103 for zone id 103. The tap intent carries the connect
                        // bundle with the last waypoint's timestamp, plus the id and the full
                        // JSON.
                        if (showNotification && !bNotificationRemoved) {
                            Bundle connectRequestData = new Bundle();
                            connectRequestData.putString("authtoken", myApplication.getAuthToken());
                            connectRequestData.putString("UTHTPHTUGR", "Full access");
                            connectRequestData.putBoolean("LGUTNTG", false);
                            connectRequestData.putString("TRKRITMTCJBIDTMG", trackerItemObjectIdString);
                            connectRequestData.putLong("LCINDTMPMTSPEDC", lastWayPoint.timeStamp);

                            Intent intent = new Intent(context, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("BDKYCCNTYKB", connectRequestData);

                            int notificationId = (int) AppUtils.getTrackerRowIdByName(context, trackerNameString) * 1000 + notificationItemId;

                            Bundle data = new Bundle();
                            data.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", notificationId);
                            data.putString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY", pushMessageObjRemoved.toString());
                            intent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", data);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                myApplication.getChannelNotifier().show(notificationId, 2, trackerPhotoFileString, notificationTitleString, notificationAlertString, summaryString, 0L, intent);
                            } else {
                                NotificationHelper.show(context, notificationId, 2, trackerPhotoFileString, notificationTitleString, notificationAlertString, summaryString, 0L, intent);
                            }
                        }
                    } else if (!TextUtils.isEmpty(myApplication.getUserObjectId()) && !TextUtils.isEmpty(myApplication.getUsername())) {
                        // The app is not running but a user is logged in. For an SOS push the
                        // tracker's alert state is set to 2 first, and the push is dropped if no
                        // row matches the object id. MainActivity then starts with the connect
                        // bundle, and is_background is not consulted on this path.
                        if (causeId == 5) {
                            int associatedRowId = (int) AppUtils.getTrackerRowIdByObjectId(context, trackerItemObjectIdString);
                            if (associatedRowId == 0) {
                                return;
                            }
                            myApplication.setTrackerAlertState(associatedRowId, 2);
                        }

                        Bundle connectRequestData = new Bundle();
                        connectRequestData.putString("authtoken", myApplication.getAuthToken());
                        connectRequestData.putString("UTHTPHTUGR", "Full access");
                        connectRequestData.putBoolean("LGUTNTG", false);
                        connectRequestData.putString("TRKRITMTCJBIDTMG", trackerItemObjectIdString);
                        connectRequestData.putLong("LCINDTMPMTSPEDC", lastWayPoint.timeStamp);

                        Intent schedTaskIntent = new Intent(context, MainActivity.class);
                        schedTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        schedTaskIntent.putExtra("BDKYCCNTYKB", connectRequestData);
                        context.startActivity(schedTaskIntent);
                    } else {
                        // No logged-in user: the same details as in the status case go to
                        // TransparentActivity, plus the cause id and the last waypoint's
                        // timestamp.
                        Bundle data = new Bundle();
                        data.putInt("PSHGNLNGSIDLH", itemId);
                        data.putString("NTRLRUSRNMER", "");
                        data.putString("TRKRSRNMRSUER", trackerUserNameString);
                        data.putString("TRKRNMCKE", trackerNameString);
                        data.putString("TRKRITMBJCTIDTMR", trackerItemObjectIdString);
                        data.putString("TRKRPHTFLEOR", trackerPhotoFileString);
                        data.putInt("TRKLCTTPEN", locationType);
                        data.putInt("LGNSTTSGIN", trackerLoginStatus);
                        data.putInt("BTLVLTCK", batteryLevel);
                        data.putInt("LCTNCSEIDENR", causeId);
                        data.putLong("LCINDTMPMTSPEDC", lastWayPoint.timeStamp);
                        data.putString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY", pushMessageObjRemoved.toString());

                        Intent intent = new Intent(context, TransparentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.putExtra("RCVRDTXTRCOVE", data);
                        context.startActivity(intent);
                    }
                    break;
                }
                default:
                    // An unknown item id in controller mode throws. handlePushMessage catches it,
                    // so the push is only logged and the job still succeeds.
                    throw new UnsupportedOperationException("Unsupported PII: " + itemId);
            }
        } else if (myApplication.isTrackerMode()) {
            switch (itemId) {
                // Pairing request received by a tracker; ctrlUsername and ctrlTelNumber are
                // required. The push's title and alert are replaced by local strings. The sender
                // appears by contact display name when READ_CONTACTS is granted and a name is
                // found, and by phone number otherwise.
                case 1: {
                    if (!itemDataObj.has("ctrlUsername")) {
                        return;
                    }
                    String controllerUsernameString = itemDataObj.getString("ctrlUsername");
                    if (!itemDataObj.has("ctrlTelNumber")) {
                        return;
                    }
                    String controllerTelNumberString = itemDataObj.getString("ctrlTelNumber");
                    String controllerDisplayNameString;
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        controllerDisplayNameString = AppUtils.getContactDisplayName(context, controllerTelNumberString);
                    } else {
                        controllerDisplayNameString = "";
                    }
                    titleString = context.getString(R.string.Pairing_RequestBB);
                    String alertMessageString = context.getString(R.string.SENTENCE_Click_the_BACCEPTB_button_below);
                    if (!TextUtils.isEmpty(controllerDisplayNameString)) {
                        alertString = context.getString(R.string.Sender) + ": " + controllerDisplayNameString + "\n" + alertMessageString;
                    } else {
                        alertString = context.getString(R.string.Sender) + ": " + controllerTelNumberString + "\n" + alertMessageString;
                    }

                    // Running app, fresh push: a foreground app receives SystemEvent(22, 0,
                    // AddressParts), and a background app shows an offset-1 notification whose tap
                    // opens TransparentActivity. Running app with a cancelled notification, or app
                    // not running, with a logged-in user: the request goes straight to
                    // handlePairingRequest. App not running and no user logged in:
                    // TransparentActivity starts with the details.
                    if (myApplication.isAppRunning()) {
                        if (!bNotificationRemoved) {
                            if (myApplication.isAppInForeground()) {
                                AddressParts addressParts = new AddressParts(controllerUsernameString, controllerTelNumberString,
                                        trackerNameString, trackerItemObjectIdString, trackerPhotoFileString);
                                EventBus.getDefault().post(new SystemEvent(22, 0, addressParts));
                            } else {
                                Bundle data = new Bundle();
                                data.putInt("PSHGNLNGSIDLH", itemId);
                                data.putString("NTRLRUSRNMER", controllerUsernameString);
                                data.putString("NTRLRTLNMBRLR", controllerTelNumberString);
                                data.putString("TRKRSRNMRSUER", "");
                                data.putString("TRKRNMCKE", trackerNameString);
                                data.putString("TRKRITMBJCTIDTMR", trackerItemObjectIdString);
                                data.putString("TRKRPHTFLEOR", trackerPhotoFileString);

                                Intent intent = new Intent(context, TransparentActivity.class);
                                // NEW_TASK combined with CLEAR_TASK clears the target task before
                                // TransparentActivity starts. SINGLE_TOP and CLEAR_TOP are set as
                                // well.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                intent.setAction(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                intent.putExtra("RCVRDTXTRCOVE", data);

                                int associatedRowId = (int) AppUtils.getTrackerRowIdByName(context, trackerNameString);
                                // Offset 1 is the value doWork tests with % 1000 == 1. When the
                                // name lookup returns 0, AppUtils.getTelNumberId of the controller
                                // number takes the row id's place; a value of 12 gives 12001.
                                int notificationId = (associatedRowId == 0 ? AppUtils.getTelNumberId(context, controllerTelNumberString) : associatedRowId) * 1000 + 1;

                                // This bundle repeats the controller number and tracker details
                                // next to the id. The tap intent therefore carries them both under
                                // RCVRDTXTRCOVE and inside the bundle enqueueWork reads.
                                Bundle data1 = new Bundle();
                                data1.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", notificationId);
                                data1.putString("NTRLRTLNMBRLR", controllerTelNumberString);
                                data1.putString("TRKRNMCKE", trackerNameString);
                                data1.putString("TRKRITMBJCTIDTMR", trackerItemObjectIdString);
                                data1.putString("TRKRPHTFLEOR", trackerPhotoFileString);
                                intent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", data1);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    myApplication.getChannelNotifier().show(notificationId, 2, trackerPhotoFileString, titleString, alertString, summaryString, 0L, intent);
                                } else {
                                    NotificationHelper.show(context, notificationId, 2, trackerPhotoFileString, titleString, alertString, summaryString, 0L, intent);
                                }
                            }
                        } else if (!TextUtils.isEmpty(myApplication.getUsername()) && !TextUtils.isEmpty(myApplication.getUserObjectId())) {
                            parseDotComApi2.handlePairingRequest(context, myApplication.getAuthToken(), controllerUsernameString, controllerTelNumberString, trackerNameString, trackerItemObjectIdString, trackerPhotoFileString);
                        }
                    } else if (!TextUtils.isEmpty(myApplication.getUsername()) && !TextUtils.isEmpty(myApplication.getUserObjectId())) {
                        parseDotComApi2.handlePairingRequest(context, myApplication.getAuthToken(), controllerUsernameString, controllerTelNumberString, trackerNameString, trackerItemObjectIdString, trackerPhotoFileString);
                    } else {
                        Bundle data = new Bundle();
                        data.putInt("PSHGNLNGSIDLH", itemId);
                        data.putString("NTRLRUSRNMER", controllerUsernameString);
                        data.putString("NTRLRTLNMBRLR", controllerTelNumberString);
                        data.putString("TRKRSRNMRSUER", "");
                        data.putString("TRKRNMCKE", trackerNameString);
                        data.putString("TRKRITMBJCTIDTMR", trackerItemObjectIdString);
                        data.putString("TRKRPHTFLEOR", trackerPhotoFileString);

                        Intent intent = new Intent(context, TransparentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.putExtra("RCVRDTXTRCOVE", data);
                        context.startActivity(intent);
                    }
                    break;
                }
                // Push for a tracker, carrying ctrlTelNumber. With a logged-in user,
                // confirmTrackerRemoval is called; without one, TransparentActivity receives the
                // details.
                case 3: {
                    if (!itemDataObj.has("ctrlTelNumber")) {
                        return;
                    }
                    String controllerTelNumberString = itemDataObj.getString("ctrlTelNumber");

                    String[] columns = new String[]{"username", "login_status"};
                    String whereClause = "object_id=?";
                    String[] whereArgs = new String[]{trackerItemObjectIdString};

                    Cursor cursor = context.getContentResolver().query(TrackerContentUri.contentUri, columns, whereClause, whereArgs, null, null);
                    if (cursor != null) {
                        if (cursor.getCount() == 1) {
                            cursor.moveToFirst();
                            String tempUserNameString = cursor.getString(cursor.getColumnIndexOrThrow("username"));
                            int loginStatus = cursor.getInt(cursor.getColumnIndexOrThrow("login_status"));
                            // The push is ignored only when exactly one row matches and that row
                            // has a username and a non-zero login_status. A missing row, several
                            // rows, an empty username or a zero status all continue to the calls
                            // below.
                            if (!TextUtils.isEmpty(tempUserNameString) && loginStatus != 0) {
                                cursor.close();
                                return;
                            }
                        }
                        cursor.close();
                    }

                    if (!TextUtils.isEmpty(myApplication.getUsername()) && !TextUtils.isEmpty(myApplication.getUserObjectId())) {
                        parseDotComApi2.confirmTrackerRemoval(context, myApplication.getAuthToken(), controllerTelNumberString, trackerNameString, trackerItemObjectIdString, trackerPhotoFileString);
                    } else {
                        Bundle data = new Bundle();
                        data.putInt("PSHGNLNGSIDLH", itemId);
                        data.putString("NTRLRUSRNMER", "");
                        data.putString("NTRLRTLNMBRLR", controllerTelNumberString);
                        data.putString("TRKRSRNMRSUER", "");
                        data.putString("TRKRNMCKE", trackerNameString);
                        data.putString("TRKRITMBJCTIDTMR", trackerItemObjectIdString);
                        data.putString("TRKRPHTFLEOR", trackerPhotoFileString);

                        Intent intent = new Intent(context, TransparentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.putExtra("RCVRDTXTRCOVE", data);
                        context.startActivity(intent);
                    }
                    break;
                }
                // The ctrlUsername must equal the controller_username stored in the tracker's row,
                // or the push is dropped. CipherUtils.decrypt is called with the stored controller
                // username and the stored bill_exp_time, and the result is parsed as a long. A
                // value at or before System.currentTimeMillis() marks access as expired.
                case 9:
                case 12: {
                    if (!itemDataObj.has("ctrlUsername")) {
                        return;
                    }
                    String controllerUsernameString = itemDataObj.getString("ctrlUsername");

                    String tempUserNameString;
                    String storedControllerUsernameString;
                    boolean accessExpired;

                    String[] projection = new String[]{"_id", "username", "controller_username", "bill_exp_time"};
                    String selection = "object_id=?";
                    String[] selectionArgs = new String[]{trackerItemObjectIdString};
                    Cursor cursor = context.getContentResolver().query(TrackerContentUri.contentUri, projection, selection, selectionArgs, null, null);
                    if (cursor != null) {
                        int cursorCount = cursor.getCount();
                        if (cursorCount == 1) {
                            cursor.moveToFirst();

                            tempUserNameString = cursor.getString(cursor.getColumnIndexOrThrow("username"));
                            storedControllerUsernameString = cursor.getString(cursor.getColumnIndexOrThrow("controller_username"));
                            String tempString = cursor.getString(cursor.getColumnIndexOrThrow("bill_exp_time"));
                            // If either the stored controller username or bill_exp_time is empty,
                            // access counts as not expired. Example: a decrypted value of 1000 is
                            // below any current clock reading, so access is expired. Decryption
                            // and parse errors propagate to handlePushMessage's catch.
                            accessExpired = !TextUtils.isEmpty(storedControllerUsernameString) && !TextUtils.isEmpty(tempString)
                                    && Long.parseLong(CipherUtils.decrypt(storedControllerUsernameString, tempString)) <= System.currentTimeMillis();

                            if (!controllerUsernameString.equals(storedControllerUsernameString)) {
                                cursor.close();
                                return;
                            }
                        } else {
                            // These are the defaults for no row; the duplicate branch overwrites
                            // them from the row it keeps. With no row, no controller check is
                            // made, and the empty names send the push to the TransparentActivity
                            // path below.
                            tempUserNameString = "";
                            storedControllerUsernameString = "";
                            accessExpired = false;
                            // The cursor is walked from its last position back to its first. Each
                            // row before the first is deleted from the table and from
                            // MyApplication's caches. The first row, reached when i == cursorCount
                            // - 1, is read and checked like the single-row case. Three rows visit
                            // positions 2, 1 and 0: rows 2 and 1 are deleted, and row 0 is kept.
                            if (cursorCount > 1) {
                                // keep only the oldest row for this object id, delete the rest
                                cursor.moveToLast();
                                int i = 0;
                                do {
                                    int rowId = (int) cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

                                    if (i == (cursorCount - 1)) {
                                        tempUserNameString = cursor.getString(cursor.getColumnIndexOrThrow("username"));
                                        storedControllerUsernameString = cursor.getString(cursor.getColumnIndexOrThrow("controller_username"));
                                        String tempString = cursor.getString(cursor.getColumnIndexOrThrow("bill_exp_time"));
                                        accessExpired = !TextUtils.isEmpty(storedControllerUsernameString) && !TextUtils.isEmpty(tempString)
                                                && Long.parseLong(CipherUtils.decrypt(storedControllerUsernameString, tempString)) <= System.currentTimeMillis();

                                        if (!controllerUsernameString.equals(storedControllerUsernameString)) {
                                            cursor.close();
                                            return;
                                        }
                                        break;
                                    }
                                    // The delete selection is built from the numeric row id. The
                                    // pairing request, location cache, zones, schedules and
                                    // messages are cleared by object id, which the kept row
                                    // shares, so its cached entries are cleared too. Only the
                                    // alert state is cleared by row id.
                                    String deleteSelection = "_id=" + rowId;
                                    context.getContentResolver().delete(TrackerContentUri.contentUri, deleteSelection, null);

                                    myApplication.removeTrackerRow(rowId);

                                    myApplication.clearPairingRequest(trackerItemObjectIdString);
                                    myApplication.setTrackerLocationCache(trackerItemObjectIdString, null);
                                    myApplication.setTrackerAlertState(rowId, null);

                                    myApplication.clearTrackerZones(trackerItemObjectIdString);
                                    myApplication.clearTrackerSchedules(trackerItemObjectIdString);
                                    myApplication.clearTrackerMessages(trackerItemObjectIdString);

                                    i++;
                                } while (cursor.moveToPrevious());
                            }
                        }
                        cursor.close();
                    } else {
                        tempUserNameString = "";
                        storedControllerUsernameString = "";
                        accessExpired = false;
                    }

                    // The report service starts only with a logged-in user, a stored controller
                    // username and a stored tracker username, and only when access has not
                    // expired; an expired tracker gets nothing. Otherwise TransparentActivity
                    // receives the details when no account name is pending. A pending account name
                    // drops the push.
                    if (!TextUtils.isEmpty(myApplication.getUserObjectId()) && !TextUtils.isEmpty(myApplication.getUsername())
                            && !TextUtils.isEmpty(storedControllerUsernameString) && !TextUtils.isEmpty(tempUserNameString)) {
                        if (!accessExpired) {
                            Intent intent = new Intent(context, TrackerReportService.class);
                            intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", itemId);
                            // The label is TAG + "1"; case 10 uses TAG + "2".
                            AppUtils.startServiceCompat(context, intent, TAG + "1");
                        }
                    } else if (TextUtils.isEmpty(myApplication.getPendingAccountName())) {
                        Bundle data = new Bundle();
                        data.putInt("PSHGNLNGSIDLH", itemId);
                        data.putString("NTRLRUSRNMER", controllerUsernameString);
                        data.putString("TRKRSRNMRSUER", "");
                        data.putString("TRKRNMCKE", trackerNameString);
                        data.putString("TRKRITMBJCTIDTMR", trackerItemObjectIdString);
                        data.putString("TRKRPHTFLEOR", trackerPhotoFileString);

                        Intent intent = new Intent(context, TransparentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.putExtra("RCVRDTXTRCOVE", data);
                        context.startActivity(intent);
                    }
                    break;
                }
                // The controller check and duplicate cleanup match case 9. Here the decrypted
                // bill_exp_time is kept as a timestamp instead of being compared with now, and it
                // stays 0 when the username or time is empty. With a logged-in user and a stored
                // controller username, it goes to reportAccessExpired. Otherwise
                // TransparentActivity receives the details, without any pending-account check.
                case 5: {
                    if (!itemDataObj.has("ctrlUsername")) {
                        return;
                    }
                    String controllerUsernameString = itemDataObj.getString("ctrlUsername");

                    long accessFailureExpirationTimeStamp = 0L;
                    String storedControllerUsernameString;

                    String[] projection = new String[]{"_id", "controller_username", "bill_exp_time"};
                    String selection = "object_id=?";
                    String[] selectionArgs = new String[]{trackerItemObjectIdString};
                    Cursor cursor = context.getContentResolver().query(TrackerContentUri.contentUri, projection, selection, selectionArgs, null, null);
                    if (cursor != null) {
                        int cursorCount = cursor.getCount();
                        if (cursorCount == 1) {
                            cursor.moveToFirst();

                            storedControllerUsernameString = cursor.getString(cursor.getColumnIndexOrThrow("controller_username"));
                            String tempString = cursor.getString(cursor.getColumnIndexOrThrow("bill_exp_time"));
                            if (!TextUtils.isEmpty(storedControllerUsernameString) && !TextUtils.isEmpty(tempString)) {
                                String billingSystemExpirationTimeDecryptString = CipherUtils.decrypt(storedControllerUsernameString, tempString);
                                accessFailureExpirationTimeStamp = Long.parseLong(billingSystemExpirationTimeDecryptString);
                            }

                            if (!controllerUsernameString.equals(storedControllerUsernameString)) {
                                cursor.close();
                                return;
                            }
                        } else {
                            storedControllerUsernameString = "";
                            // The same backward walk as in case 9: rows at later cursor positions
                            // are deleted, and the first one is kept and checked against
                            // ctrlUsername.
                            if (cursorCount > 1) {
                                // keep only the oldest row for this object id, delete the rest
                                cursor.moveToLast();
                                int i = 0;
                                do {
                                    int rowId = (int) cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

                                    if (i == (cursorCount - 1)) {
                                        storedControllerUsernameString = cursor.getString(cursor.getColumnIndexOrThrow("controller_username"));
                                        String tempString = cursor.getString(cursor.getColumnIndexOrThrow("bill_exp_time"));
                                        if (!TextUtils.isEmpty(storedControllerUsernameString) && !TextUtils.isEmpty(tempString)) {
                                            String billingSystemExpirationTimeDecryptString = CipherUtils.decrypt(storedControllerUsernameString, tempString);
                                            accessFailureExpirationTimeStamp = Long.parseLong(billingSystemExpirationTimeDecryptString);
                                        }

                                        if (!controllerUsernameString.equals(storedControllerUsernameString)) {
                                            cursor.close();
                                            return;
                                        }
                                        break;
                                    }
                                    String deleteSelection = "_id=" + rowId;
                                    context.getContentResolver().delete(TrackerContentUri.contentUri, deleteSelection, null);

                                    myApplication.removeTrackerRow(rowId);

                                    myApplication.clearPairingRequest(trackerItemObjectIdString);
                                    myApplication.setTrackerLocationCache(trackerItemObjectIdString, null);
                                    myApplication.setTrackerAlertState(rowId, null);

                                    myApplication.clearTrackerZones(trackerItemObjectIdString);
                                    myApplication.clearTrackerSchedules(trackerItemObjectIdString);
                                    myApplication.clearTrackerMessages(trackerItemObjectIdString);

                                    i++;
                                } while (cursor.moveToPrevious());
                            }
                        }
                        cursor.close();
                    } else {
                        storedControllerUsernameString = "";
                    }

                    if (!TextUtils.isEmpty(myApplication.getUserObjectId()) && !TextUtils.isEmpty(myApplication.getUsername())
                            && !TextUtils.isEmpty(storedControllerUsernameString)) {
                        parseDotComApi2.reportAccessExpired(context, myApplication.getAuthToken(), trackerNameString, trackerItemObjectIdString, trackerPhotoFileString, accessFailureExpirationTimeStamp);
                        return;
                    }
                    Bundle data = new Bundle();
                    data.putInt("PSHGNLNGSIDLH", itemId);
                    data.putString("NTRLRUSRNMER", controllerUsernameString);
                    data.putString("TRKRSRNMRSUER", "");
                    data.putString("TRKRNMCKE", trackerNameString);
                    data.putString("TRKRITMBJCTIDTMR", trackerItemObjectIdString);
                    data.putString("TRKRPHTFLEOR", trackerPhotoFileString);

                    Intent intent = new Intent(context, TransparentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.putExtra("RCVRDTXTRCOVE", data);
                    context.startActivity(intent);
                    return;
                }
                // Running app, fresh push: a visible main screen receives PushEvent 104. Otherwise
                // an offset-2 notification opens TransparentActivity, using the time-based
                // fallback when the name lookup gives 0. Running app with a cancelled
                // notification: nothing happens. App not running: TransparentActivity starts with
                // no extras.
                case 6: {
                    if (myApplication.isAppRunning()) {
                        if (!bNotificationRemoved) {
                            if (myApplication.isMainScreenVisible()) {
                                EventBus.getDefault().post(new PushEvent(104, itemDataObj, trackerPhotoFileString, titleString, alertString, summaryString));
                                return;
                            }
                            Intent intent = new Intent(context, TransparentActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);

                            int associatedRowId = (int) AppUtils.getTrackerRowIdByName(context, trackerNameString);
                            int notificationId = (associatedRowId == 0 ? (int) (System.currentTimeMillis() / 10000000L) : associatedRowId) * 1000 + 2;

                            Bundle data = new Bundle();
                            data.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", notificationId);
                            intent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", data);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                myApplication.getChannelNotifier().show(notificationId, 2, trackerPhotoFileString, titleString, alertString, summaryString, 0L, intent);
                                return;
                            }
                            NotificationHelper.show(context, notificationId, 2, trackerPhotoFileString, titleString, alertString, summaryString, 0L, intent);
                        }
                        return;
                    }
                    Intent intent = new Intent(context, TransparentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    context.startActivity(intent);
                    return;
                }
                // actionId, intervalInSec and expTimeStamp are required in addition to
                // ctrlUsername. The controller check, duplicate cleanup and expiry test are the
                // same as in case 9. The three values go to TrackerReportService, or to
                // TransparentActivity when no user is logged in and no account is pending.
                case 10: {
                    if (!itemDataObj.has("ctrlUsername")) {
                        return;
                    }
                    String controllerUsernameString = itemDataObj.getString("ctrlUsername");
                    if (!itemDataObj.has("actionId")) {
                        return;
                    }
                    int actionId = itemDataObj.getInt("actionId");
                    if (!itemDataObj.has("intervalInSec")) {
                        return;
                    }
                    int reportingIntervalInSec = itemDataObj.getInt("intervalInSec");
                    if (!itemDataObj.has("expTimeStamp")) {
                        return;
                    }
                    long expirationTimeStamp = itemDataObj.getLong("expTimeStamp");

                    String tempUserNameString;
                    String storedControllerUsernameString;
                    boolean accessExpired;

                    String[] projection = new String[]{"_id", "username", "controller_username", "bill_exp_time"};
                    String selection = "object_id=?";
                    String[] selectionArgs = new String[]{trackerItemObjectIdString};
                    Cursor cursor = context.getContentResolver().query(TrackerContentUri.contentUri, projection, selection, selectionArgs, null, null);
                    if (cursor != null) {
                        int cursorCount = cursor.getCount();
                        if (cursorCount == 1) {
                            cursor.moveToFirst();

                            tempUserNameString = cursor.getString(cursor.getColumnIndexOrThrow("username"));
                            storedControllerUsernameString = cursor.getString(cursor.getColumnIndexOrThrow("controller_username"));
                            String tempString = cursor.getString(cursor.getColumnIndexOrThrow("bill_exp_time"));
                            accessExpired = !TextUtils.isEmpty(storedControllerUsernameString) && !TextUtils.isEmpty(tempString)
                                    && Long.parseLong(CipherUtils.decrypt(storedControllerUsernameString, tempString)) <= System.currentTimeMillis();

                            if (!controllerUsernameString.equals(storedControllerUsernameString)) {
                                cursor.close();
                                return;
                            }
                        } else {
                            tempUserNameString = "";
                            storedControllerUsernameString = "";
                            accessExpired = false;
                            if (cursorCount > 1) {
                                // keep only the oldest row for this object id, delete the rest
                                cursor.moveToLast();
                                int i = 0;
                                do {
                                    int rowId = (int) cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

                                    if (i == (cursorCount - 1)) {
                                        tempUserNameString = cursor.getString(cursor.getColumnIndexOrThrow("username"));
                                        storedControllerUsernameString = cursor.getString(cursor.getColumnIndexOrThrow("controller_username"));
                                        String tempString = cursor.getString(cursor.getColumnIndexOrThrow("bill_exp_time"));
                                        accessExpired = !TextUtils.isEmpty(storedControllerUsernameString) && !TextUtils.isEmpty(tempString)
                                                && Long.parseLong(CipherUtils.decrypt(storedControllerUsernameString, tempString)) <= System.currentTimeMillis();

                                        if (!controllerUsernameString.equals(storedControllerUsernameString)) {
                                            cursor.close();
                                            return;
                                        }
                                        break;
                                    }
                                    String deleteSelection = "_id=" + rowId;
                                    context.getContentResolver().delete(TrackerContentUri.contentUri, deleteSelection, null);

                                    myApplication.removeTrackerRow(rowId);

                                    myApplication.clearPairingRequest(trackerItemObjectIdString);
                                    myApplication.setTrackerLocationCache(trackerItemObjectIdString, null);
                                    myApplication.setTrackerAlertState(rowId, null);

                                    myApplication.clearTrackerZones(trackerItemObjectIdString);
                                    myApplication.clearTrackerSchedules(trackerItemObjectIdString);
                                    myApplication.clearTrackerMessages(trackerItemObjectIdString);

                                    i++;
                                } while (cursor.moveToPrevious());
                            }
                        }
                        cursor.close();
                    } else {
                        tempUserNameString = "";
                        storedControllerUsernameString = "";
                        accessExpired = false;
                    }

                    if (!TextUtils.isEmpty(myApplication.getUserObjectId()) && !TextUtils.isEmpty(myApplication.getUsername())
                            && !TextUtils.isEmpty(storedControllerUsernameString) && !TextUtils.isEmpty(tempUserNameString)) {
                        if (!accessExpired) {
                            // The interval in seconds and the expiry timestamp are passed on as
                            // received. expTimeStamp itself is not compared with the current time
                            // here.
                            Intent intent = new Intent(context, TrackerReportService.class);
                            intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", itemId);
                            intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", actionId);
                            intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.TMITRVLSCLEYA", reportingIntervalInSec);
                            intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.ENFTRKEXPTSPPKFY", expirationTimeStamp);
                            AppUtils.startServiceCompat(context, intent, TAG + "2");
                        }
                        return;
                    }
                    // The bill_exp_time check only controls the service start above. A pending
                    // account name drops the push without opening any screen.
                    if (TextUtils.isEmpty(myApplication.getPendingAccountName())) {
                        Bundle data = new Bundle();
                        data.putInt("PSHGNLNGSIDLH", itemId);
                        data.putString("NTRLRUSRNMER", controllerUsernameString);
                        data.putString("TRKRSRNMRSUER", "");
                        data.putString("TRKRNMCKE", trackerNameString);
                        data.putString("TRKRITMBJCTIDTMR", trackerItemObjectIdString);
                        data.putString("TRKRPHTFLEOR", trackerPhotoFileString);
                        data.putInt("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", actionId);
                        data.putInt("com.cyvenex.geo_quest.geofamily.trackeritself.TMITRVLSCLEYA", reportingIntervalInSec);
                        data.putLong("com.cyvenex.geo_quest.geofamily.trackeritself.ENFTRKEXPTSPPKFY", expirationTimeStamp);

                        Intent intent = new Intent(context, TransparentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.putExtra("RCVRDTXTRCOVE", data);
                        context.startActivity(intent);
                    }
                    return;
                }
                default:
                    // An unknown id in tracker mode throws, as in controller mode, and ends in
                    // handlePushMessage's catch.
                    throw new UnsupportedOperationException("Unsupported PII: " + itemId);
            }
        }
    }

    /**
     * A service message is shown only for item id 30 with a logged-in user. Its title and alert go
     * to TransparentActivity under SRVCADMNMSSGXTREMAS. Any other item id, or an app with no
     * logged-in user, leaves the push unshown.
     */
    private void showServiceNotification(Context context, String titleString, String alertString, String summaryString, int itemId, JSONObject itemDataObj) {
        MyApplication myApplication = (MyApplication) context.getApplicationContext();
        if(itemId == 30 && !TextUtils.isEmpty(myApplication.getUsername()) && !TextUtils.isEmpty(myApplication.getUserObjectId())) {
            Bundle data = new Bundle();
            data.putString("SVCDMNTTLTAS", titleString);
            data.putString("SVCDMNMSGMAS", alertString);

            Intent intent = new Intent(context, TransparentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("SRVCADMNMSSGXTREMAS", data);
            context.startActivity(intent);
        }
    }
}
