/*
 * Authenticates the device's account through AccountManager, applies the push or notification data
 * carried by the launching intent, checks permissions and the SIM, and then hands off to
 * MainActivity. onCreate copies intent bundles into fields, choosing the bundle keys by the app's
 * mode. onResume launches LogoDisplayActivity and starts a timer whose messages are polled on the
 * main thread until this activity has stopped; only then does requestAuthToken run. Its callback
 * copies account user data into MyApplication, dispatches on itemId to Parse API calls,
 * notifications or TrackerReportService, and updates the Parse installation state. Once
 * phone-state and storage permissions are both granted, verifySimCard runs and finishes the
 * activity. onDestroy reports the outcome, either by starting MainActivity or by posting a type-10
 * SystemEvent.
 */
package com.cyvenex.geo_quest.geofamily;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.swversion.SwUpdateVersion;
import com.cyvenex.geo_quest.geofamily.trackeritself.TrackerReportService;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.AllowedDayTime;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import crypto.CipherUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import events.SystemEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import notify.NotificationHelper;
import org.json.JSONException;
import org.json.JSONObject;

import res.ThemeColors;
import app.settings.PrefsHelper;
import app.util.AppUtils;
import app.util.CustomToast;

/**
 * All per-launch state lives in instance fields: intent data read in onCreate, the token and
 * account set in the auth callback, and the permission and SIM results that onDestroy reads. Most
 * paths end in finish(), so onDestroy is the single place where success or failure is reported.
 */
public class TransparentActivity extends AppCompatActivity {

    /**
     * Delivers timer messages on the looper passed in, which onCreate sets to the main looper, so
     * handleTimeoutMessage can touch views, toasts and fields without extra synchronisation.
     */
    private static class ActivityHandler extends Handler {

        /**
         * Weak, so a message still queued after the activity is gone does not keep it in memory;
         * if the activity has been collected, the message is dropped.
         */
        private final WeakReference<TransparentActivity> activityRef;

        public ActivityHandler(Looper looper, TransparentActivity activity) {
            super(looper);
            activityRef = new WeakReference<TransparentActivity>(activity);
        }

        /**
         * Forwards every message; filtering by what happens in handleTimeoutMessage.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TransparentActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleTimeoutMessage(msg);
            }
        }
    }

    private final String className = getClass().getSimpleName();
    private AccountManager accountManager;
    private Account account;

    /**
     * Both are set either by requestPermissionsIfNeeded or by onSystemEvent, and the daily alarm
     * check and verifySimCard run only when both are true.
     */
    private boolean phoneStateGranted = false;
    private boolean storageGranted = false;

    /**
     * Set from the AccountManager result and forwarded to MainActivity by onDestroy together with
     * authTokenType.
     */
    private String authToken = null;
    private String authTokenType = null;
    /**
     * True once the auth callback has accepted a token. It guards the callback so its body runs
     * once, and onDestroy uses it to choose between starting MainActivity and posting the failure
     * event; every failure path resets it to false before finishing.
     */
    private boolean authSucceeded = false;

    /**
     * Makes onResume start the logo screen and the timer only on the first resume of this
     * instance.
     */
    private int resumeCount = 0;

    /**
     * Stays -1 unless the intent's receiver bundle supplies a value; -1 skips all item dispatch in
     * the auth callback.
     */
    private int itemId = -1;
    private String ownerUsername = null;
    private String phoneNumber = null;

    /**
     * Only read in mode one: when it is non-empty and differs from the username stored for the
     * tracker row, the item 7 or 8 handling is skipped.
     */
    private String sharerUsername = null;
    private String trackerName;
    private String trackerObjectId;
    private String trackerPhotoFile;
    private int trackingType;
    private int loginStatus;
    private int batteryLevel;
    /**
     * Built by parseAlertPayload only when the days mask and both time offsets are present;
     * otherwise null is passed to fetchTrackerForUpdate.
     */
    private AllowedDayTime allowedDayTime = null;
    private String trackerItemObjectId;
    /**
     * Counterpart version code from the payload; compared in hundreds against the saved
     * SwUpdateVersion, so 0 is used when the payload has none.
     */
    private int verCode = 0;
    /**
     * Defaults to 255 and is overwritten only for item 7 payloads that carry causeId; item 8
     * always passes 255 explicitly.
     */
    private int causeId = 255;

    /**
     * Mode-one bundle whose presence makes onDestroy forward the tracker object id and, when
     * present, the last update time.
     */
    private Bundle trackerItemExtras = null;
    private long lastUpdateTimeMillis = 0;

    private String serviceTitle = null;
    private String serviceMessage = null;
    private String alertMessage;

    /**
     * Set by verifySimCard when the SIM is missing, unreadable or does not match the stored
     * account; forwarded to MainActivity under the key LGUTNTG.
     */
    private boolean simCheckFailed = false;

    /**
     * Non-null while a timeout is pending; scheduleTimeout refuses to add a second one until
     * cancelTimeout clears this.
     */
    private TimerTask timeoutTask = null;
    private Timer timer;
    /**
     * Created in onCreate and cleared in onDestroy after pending messages are removed.
     */
    private ActivityHandler handler;

    /**
     * Set in onStop and not reset anywhere in this class, so once stopped the timeout poll keeps
     * treating the activity as stopped.
     */
    private boolean stopped = false;
    private long stoppedAtMillis = 0;
    private boolean resumed = false;
    /**
     * Only counted while resumed; see onBackPressed.
     */
    private int backPressCount = 0;

    /**
     * Mode-one location cause read from the intent; it selects the toast text for item 8.
     */
    private int locationCauseId;
    /**
     * These three are filled only when itemId is 10 in mode two and are passed on to
     * TrackerReportService.
     */
    private int joinedItemId;
    private int trackerItemVersion;
    private long expireTimeMillis;

    /**
     * Counts missing phone permissions and reports success only at zero. Above API 29 both
     * READ_PHONE_NUMBERS and READ_PHONE_STATE must be granted; on older releases READ_PHONE_STATE
     * alone decides.
     */
    private boolean hasPhoneStatePermission() {
        int missingCount = 0;
        if (Build.VERSION.SDK_INT > 29) { // Build.VERSION_CODES.Q
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                missingCount ++;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                missingCount ++;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                missingCount = 1;
            }
        }
        // For example, on API 30 with only READ_PHONE_STATE granted, missingCount is 1 and the
        // result is false.
        return missingCount == 0;
    }

    /**
     * Does not request anything itself: it records which permissions are already granted in the
     * two flags and, if any is missing, posts a type-11 SystemEvent. The answer comes back to
     * onSystemEvent as a type-12 event, which re-runs the same granted check.
     */
    private void requestPermissionsIfNeeded() {
        boolean hasPhoneState = false;
        if (Build.VERSION.SDK_INT > 29) { // Build.VERSION_CODES.Q
            int phoneStateCount = 0;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
                phoneStateCount ++;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                phoneStateCount ++;
            }
            if (phoneStateCount != 2) {
                hasPhoneState = false;
            } else {
                hasPhoneState = true;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                hasPhoneState = false;
            } else {
                hasPhoneState = true;
            }
        }

        // Missing permissions only increment the count; a flag that was already set true is never
        // cleared here.
        int missingCount = 0;
        if (!hasPhoneState) {
            missingCount ++;
        } else {
            phoneStateGranted = true;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missingCount ++;
        } else {
            storageGranted = true;
        }
        // When nothing is missing, no event is posted and the caller continues straight to the
        // alarm check and verifySimCard.
        if (missingCount > 0) {
            EventBus.getDefault().post(new SystemEvent(11, 0, 0));
        }
    }

    /**
     * Compares the current SIM with what the account last recorded, preferring the stored ICCID
     * and falling back to the registered phone number. Each branch may notify the user and set
     * simCheckFailed. The method always ends by finishing the activity, so it must be called last
     * in any flow.
     */
    private void verifySimCard() {
        final MyApplication app = (MyApplication) getApplicationContext();
        String lastIccid = app.getIccid();
        String registeredPhone = app.getPhoneNumber();

        // No usable SIM fails the check at once, without reading any identifier.
        if (!AppUtils.isSimReady(this)) {
            // 没有插入手机卡，或者卡未侦测到
            CustomToast.showLong(getApplicationContext(), getString(R.string.Please_insert_your_SIM_card_firstD));
            simCheckFailed = true;
        } else if (!TextUtils.isEmpty(lastIccid)) {
            // 插了卡，且有上次记录的ICCID，与当前读取的真实ICCID比较
            String iccid = AppUtils.getSimSubscriptionId(this);
            // An empty identifier from the card is treated like a missing SIM and fails the check.
            if (TextUtils.isEmpty(iccid)) {
                CustomToast.showLong(getApplicationContext(), getString(R.string.Your_SIM_card_does_not_contain_valid_IDD));
                simCheckFailed = true;
            } else {
                // Stored on the application before comparing, so later code can read the current
                // identifier even when the check fails.
                app.currentIccid = iccid;  // 保存当前ICCID
                if (!TextUtils.isEmpty(iccid) && !lastIccid.equals(app.currentIccid)) {
                    // A mismatch is judged by the length of the stored value. With a stored ICCID
                    // of 19 characters the notice is shown but simCheckFailed stays false; with a
                    // stored value of 12 characters the changed-SIM notice is shown and the check
                    // fails.
                    if (lastIccid.length() >= 18) {
                        String title = getString(R.string.Important_Notice);
                        String message = getString(R.string.Android_OS_has_been_newly_updatedD) + "\n" + getString(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu);
                        AppUtils.showTrackerNotification(this, title, message, "", 58, null);
                    } else {
                        String title = getString(R.string.Important_Notice);
                        String message = getString(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD) + "\n" + getString(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD);
                        AppUtils.showTrackerNotification(this, title, message, "", 58, null);
                        simCheckFailed = true;
                    }
                }
            }
        } else {
            // 插了卡，上次没有记录的ICCID，则看上次是否注册过，比较电话号码
            String iccid = AppUtils.getSimSubscriptionId(this);
            if (TextUtils.isEmpty(iccid)) {
                CustomToast.showLong(getApplicationContext(), getString(R.string.Your_SIM_card_does_not_contain_valid_IDD));
                simCheckFailed = true;
            } else {
                app.currentIccid = iccid;  // 保存当前ICCID
                // Without a registered phone number there is nothing to compare, so the check
                // passes.
                if (!TextUtils.isEmpty(registeredPhone)) { // 若注册过
                    String phone = AppUtils.getOwnPhoneNumber(this);
                    // An unreadable own number is not treated as a mismatch, so the check passes
                    // in that case.
                    if (TextUtils.isEmpty(phone)) {
                        // 读不到电话号码，则不能判断
                    } else {
                        if (!registeredPhone.equals(phone)) {
                            String title = getString(R.string.Alert);
                            String message = getString(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD) + "\n" + getString(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD);
                            AppUtils.showTrackerNotification(this, title, message, "", 58, null);
                            simCheckFailed = true;
                        }
                    }
                }
            }
        }

        // Runs on every outcome, including failures, just before finishing; onDestroy then reports
        // the result.
        requestAccountSync();
        finish();
    }

    /**
     * Polls until the activity has stopped before asking for a token. Trace: stopped at t=5000 ms
     * and a message arriving at 5050 gives 5050 <= 5100, so it re-polls after 200 ms; the message
     * at 5250 passes the 100 ms margin and requests the token.
     */
    private void handleTimeoutMessage(Message msg) {
        if (msg.what == 1) {
            // The task has already run, but clearing the field is what lets scheduleTimeout accept
            // the next poll.
            cancelTimeout();

            // Without an AccountManager no token can be requested, so the launch ends as a
            // failure.
            if (accountManager == null) {
                CustomToast.showLong(getApplicationContext(), getString(R.string.Try_again_laterD));
                authSucceeded = false;
                finish();
            } else {
                // While the activity is still visible, poll every 200 ms.
                if (!stopped) {
                    scheduleTimeout(200);
                } else {
                    if (System.currentTimeMillis() <= stoppedAtMillis + 100) {
                        scheduleTimeout(200);
                    } else {
                        String serviceName = "com.cyvenex.geo_quest.geofamily";
                        // The account type and token type used here must match the ones the auth
                        // callback uses to build the Account.
                        requestAuthToken(serviceName, "Full access");
                    }
                }
            }
        }
    }

    /**
     * Reads a push payload in a fixed order and returns at the first missing key, so every field
     * read before that point keeps its new value and every later field keeps its old one. Only
     * item ids 7 and 8 carry item_data; causeId is read only for 7. A JSONException is printed and
     * swallowed, leaving any fields set before it.
     */
    private void parseAlertPayload(String jsonString) {
        try {
            JSONObject jObject = new JSONObject(jsonString);

            // alertMessage is set whenever alert exists, even if item_id is missing; item 7 later
            // uses its presence to pick the toast text.
            if (!jObject.has("alert")) {
                return;
            }
            alertMessage = jObject.getString("alert");

            if (!jObject.has("item_id")) {
                return;
            }
            // This local shadows the itemId field; the field is only ever set from intent extras
            // in onCreate.
            int itemId = jObject.getInt("item_id");

            // Example: an item 8 payload with the mask and both offsets but no trackerItemObjectId
            // sets allowedDayTime and leaves trackerItemObjectId null and verCode at 0.
            if (itemId == 7 || itemId == 8) {
                if (!jObject.has("item_data")) {
                    return;
                }
                JSONObject itemDataJObject = jObject.getJSONObject("item_data");
                if (!itemDataJObject.has("privacyDaysMask")) {
                    return;
                }
                int daysMask = itemDataJObject.getInt("privacyDaysMask");

                if (!itemDataJObject.has("privacyStartTimeOffset")) {
                    return;
                }
                long startTimeOffset = itemDataJObject.getLong("privacyStartTimeOffset");

                if (!itemDataJObject.has("privacyEndTimeOffset")) {
                    return;
                }
                long endTimeOffset = itemDataJObject.getLong("privacyEndTimeOffset");
                // Created only once all three privacy values have been read; it is not reset if
                // later keys are missing.
                allowedDayTime = new AllowedDayTime(daysMask, startTimeOffset, endTimeOffset);

                if (!itemDataJObject.has("trackerItemObjectId")) {
                    return;
                }
                trackerItemObjectId = itemDataJObject.getString("trackerItemObjectId");
                if (!itemDataJObject.has("verCode")) {
                    return;
                }
                verCode = itemDataJObject.getInt("verCode");

                if (itemId == 7) {
                    if (!itemDataJObject.has("causeId")) {
                        return;
                    }
                    causeId = itemDataJObject.getInt("causeId");
                }
            }

        } catch (JSONException e) {
            // A malformed payload does not stop the launch; the fields simply keep whatever values
            // they had.
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until the auth callback has set account.
     */
    private void requestAccountSync() {
        // 只查询同步状态，不主动请求同步
        if (account != null && !ContentResolver.isSyncActive(account, "com.cyvenex.geo_quest.geofamily.database")) {
            ContentResolver.isSyncPending(account, "com.cyvenex.geo_quest.geofamily.database");
        }
    }

    /**
     * Schedule the timeout timer
     */
    private void scheduleTimeout(long milliseconds) {
        // At most one pending task: a second call while one is pending is ignored, even with a
        // different delay.
        if (timeoutTask != null) {
            return;
        }

        // TimerTask runs on the Timer's own thread, so it only posts a message and leaves the work
        // to the main-thread handler.
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // obtain(handler) sets the message target; what = 1 is the only value
                // handleTimeoutMessage acts on.
                Message msg = Message.obtain(handler);
                msg.what = 1;
                handler.sendMessage(msg);
            }
        };

        // timer must exist, which onCreate guarantees before onResume can schedule anything.
        timer.schedule(timeoutTask, milliseconds);
    }

    /**
     * cancel() stops a task that has not run yet; nulling the field allows the next schedule.
     */
    private void cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    /**
     * Asks AccountManager for a token for the first account of the given type, passing this
     * activity so it can show any UI it needs. The callback, run on the main thread because no
     * handler is given, copies account data into MyApplication, handles the pushed item, updates
     * installation state and finally checks permissions. Any exception ends the launch as a
     * failure.
     */
    public void requestAuthToken(final String serviceName, final String tokenType) {
        accountManager.getAuthTokenByFeatures(serviceName, tokenType, null, this, null, null,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // getResult throws if the request was cancelled or failed, which lands
                            // in the catch below and finishes as a failure.
                            Bundle mBundle = future.getResult();
                            authToken = mBundle.getString(AccountManager.KEY_AUTHTOKEN);
                            if (authToken != null && !authSucceeded) {  // 保证回调函数中以下语句只被执行一次
                                String accountName = mBundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                                // The account type matches the one passed to
                                // getAuthTokenByFeatures, so user data reads below use the same
                                // account.
                                account = new Account(accountName, "com.cyvenex.geo_quest.geofamily");
                                authTokenType = tokenType;
                                authSucceeded = true;

                                final MyApplication app = (MyApplication) getApplicationContext();
                                ParseDotComApi2 parseApi = new ParseDotComApi2();

                                // Each application value is filled from account user data only
                                // when it is empty, so values already set in MyApplication win.
                                if (TextUtils.isEmpty(app.getSecretKey())) {
                                    app.setSecretKey(accountManager.getUserData(account, "usrKySlt"));
                                }
                                if (TextUtils.isEmpty(app.getCreatedTimestamp())) {
                                    app.setCreatedTimestamp(accountManager.getUserData(account, "usrCrtdAt"));
                                }
                                if (app.getOperationMode() == 0) {
                                    // If usrOprMd is missing or not numeric, Integer.valueOf
                                    // throws and the catch ends the launch as a failure.
                                    app.setOperationMode(Integer.valueOf(accountManager.getUserData(account, "usrOprMd")));
                                } else {
                                    app.getOperationMode();
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // Android8.0及以上，保证通知通道被创建
                                    app.getPreferenceHelper().createNotificationChannels(TransparentActivity.this);
                                }

                                // The phone number restored here is the registered number that
                                // verifySimCard compares against later.
                                if (TextUtils.isEmpty(app.getPhoneNumber())) {
                                    app.setPhoneNumber(accountManager.getUserData(account, "usrPhne"));
                                } else {
                                    app.getPhoneNumber();
                                }
                                if (TextUtils.isEmpty(app.getWithdrawnTimestamp())) {
                                    app.setWithdrawnTimestamp(accountManager.getUserData(account, "usrWthdrnTm"));
                                } else {
                                    app.getWithdrawnTimestamp();
                                }
                                if (TextUtils.isEmpty(app.getIccid())) {
                                    app.setIccid(accountManager.getUserData(account, "usrIccid"));
                                } else {
                                    app.getIccid();
                                }
                                if (TextUtils.isEmpty(app.getUsername())) {
                                    app.setUsername(accountName);
                                }
                                // An existing application token is kept; only an empty one is
                                // replaced by the new token.
                                if (TextUtils.isEmpty(app.getAuthToken())) {
                                    app.setAuthToken(authToken);
                                }
                                // Set unconditionally on every successful token, unlike the fields
                                // above.
                                app.setLoginStatus(1);
                                if (TextUtils.isEmpty(app.getUserObjectId())) {
                                    app.setUserObjectId(accountManager.getUserData(account, "usrObjId"));
                                }
                                // The two modes read different extras in onCreate, so each branch
                                // only uses the fields its own onCreate branch filled.
                                if (app.isModeOne()) {
                                    if (itemId != -1) {
                                        if (itemId == 7 || itemId == 8) {
                                            // Looks up the tracker row by its object id to get its
                                            // local _id and owning username.
                                            final String[] projection = {"_id", "username"};
                                            final String selection = "object_id=?";
                                            final String[] selectionArgs = {String.valueOf(trackerObjectId)};
                                            final String order = null;
                                            Cursor cursor = getContentResolver().query(TrackerContentUri.contentUri,
                                                    projection, selection, selectionArgs, order, null);
                                            boolean isTrackerOwner = true;
                                            int trackerId = 0;
                                            if (cursor != null) {
                                                // Only an exact single match is used. With zero or
                                                // several rows, trackerId stays 0 and isTrackerOwner
                                                // stays true, so processing continues without a
                                                // local id.
                                                if (cursor.getCount() == 1) {
                                                    cursor.moveToFirst();
                                                    trackerId = (int) (cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                                                    final String ownerName = cursor.getString(cursor.getColumnIndexOrThrow("username"));
                                                    // An empty sharerUsername cannot disqualify the
                                                    // sender; only a non-empty one that differs from the
                                                    // row owner does.
                                                    if (!TextUtils.isEmpty(sharerUsername)) {   // 若有记录
                                                        if (!sharerUsername.equals(ownerName)) {
                                                            isTrackerOwner = false;
                                                        }
                                                    }
                                                }
                                                cursor.close();
                                            }
                                            // If the sender is not the row owner, nothing else in
                                            // this block runs: no version handling, no fetch and
                                            // no toast.
                                            if (isTrackerOwner) {
                                                // May be null; every notification step below that
                                                // needs the item is skipped when it is.
                                                TrackerItem item = AppUtils.findTrackerItemByObjectId(TransparentActivity.this, trackerItemObjectId);
                                                Object genericObject = PrefsHelper.getObject(TransparentActivity.this.getApplicationContext(), "SW_UPDT_VRS_STT_OBJ", SwUpdateVersion.class);
                                                if (genericObject != null) {
                                                    SwUpdateVersion versionState = (SwUpdateVersion) genericObject;
                                                    // Integer division drops the last two digits, so
                                                    // versions are compared in hundreds. Example: saved
                                                    // 20315 and incoming 20399 both give 203 and count
                                                    // as equal; incoming 20401 gives 204, which is
                                                    // newer.
                                                    int lastVerCode = versionState.getVersionCode() / 100;

                                                    // The state is rewritten only when it is not already
                                                    // 2, which avoids saving the same object again; the
                                                    // notifications are cancelled either way.
                                                    if (lastVerCode == (verCode / 100 )) {
                                                        // 版本相同：标记为已更新，并清除版本通知
                                                        if (versionState.getVersionState() != 2) {
                                                            versionState.setVersionState(2);
                                                            PrefsHelper.putObject(TransparentActivity.this.getApplicationContext(), "SW_UPDT_VRS_STT_OBJ", versionState);
                                                            app.putSwUpdateVersion(trackerItemObjectId, verCode);
                                                        }
                                                        if (item != null) {
                                                            AppUtils.cancelTrackerNotification(TransparentActivity.this, 61, item);
                                                            AppUtils.cancelTrackerNotification(TransparentActivity.this, 62, item);
                                                        }
                                                    } else if (lastVerCode < verCode / 100) {
                                                        // The counterpart runs a newer version, so the saved
                                                        // state becomes 1, the new code is stored and the
                                                        // user is pointed to the store.
                                                        versionState.setVersionState(1);
                                                        PrefsHelper.putObject(TransparentActivity.this.getApplicationContext(), "SW_UPDT_VRS_STT_OBJ", versionState);
                                                        app.putSwUpdateVersion(trackerItemObjectId, verCode);

                                                        if (item != null) {
                                                            // The market scheme opens this app's store listing;
                                                            // NEW_TASK with CLEAR_TASK starts it in a fresh
                                                            // task.
                                                            String url = "market://details?id=" + TransparentActivity.this.getPackageName();
                                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                                            final String title = getString(R.string.Important_Notice);
                                                            final String message = getString(R.string.The_counterpart_users_app_has_been_updated_to_a_new_versionD) + " " + getString(R.string.After_touching_this_notificationC_you_also_have_to_update_your_app_to_the_new_versionD);
                                                            final String subTitle = getString(R.string.Tracker) + ": " + item.trackerName;
                                                            AppUtils.showNotificationWithIntent(TransparentActivity.this, title, message, subTitle, 61, item, intent);
                                                        }
                                                    } else if (lastVerCode > verCode / 100) {
                                                        // Local app is newer: a push is sent to the
                                                        // counterpart with the local version code. A payload
                                                        // without verCode leaves it at 0, so any saved
                                                        // version of 100 or more lands here.
                                                        if (item != null) {
                                                            parseApi.sendAppUpdateNoticePush(TransparentActivity.this, app.getAuthToken(), versionState.getVersionCode(), item);

                                                            final String message1 = getResources().getString(R.string.SENTENCE_Your_app_has_been_updated_to_the_latest_versionC_but_the_counterpart_app_is_still_an_outdated_version);
                                                            final String subTitle1 = getString(R.string.Tracker) + ": " + item.trackerName;
                                                            AppUtils.showTrackerNotification(TransparentActivity.this, getResources().getString(R.string.Important_Notice), message1, subTitle1, 62, item);
                                                        }
                                                    }
                                                }

                                                // Item 7 refreshes the tracker with the parsed cause
                                                // id and shows a toast.
                                                if (itemId == 7) {
                                                    parseApi.fetchTrackerForUpdate(TransparentActivity.this, authToken, trackerObjectId, trackingType, loginStatus, batteryLevel, allowedDayTime, causeId, itemId);

                                                    String message;
                                                    // When the payload carried an alert, the toast text
                                                    // is derived from causeId rather than from the
                                                    // tracker name.
                                                    if (!TextUtils.isEmpty(alertMessage)) {
                                                        message = AppUtils.getCauseMessage(TransparentActivity.this, causeId);
                                                    } else {
                                                        message = trackerName + "\n" + getString(R.string.The_state_of_the_tracker_has_changedD);
                                                    }
                                                    CustomToast.showLong(getApplicationContext(), message);
                                                } else if (itemId == 8) {
                                                    if (item != null) {
                                                        AppUtils.cancelTrackerNotification(TransparentActivity.this, 2, item);
                                                    }

                                                    // Item 8 first clears notification 2 for the
                                                    // tracker, then refreshes it with cause 255.
                                                    parseApi.fetchTrackerForUpdate(TransparentActivity.this, authToken, trackerObjectId, trackingType, loginStatus, batteryLevel, allowedDayTime, 255, itemId);

                                                    final String message;
                                                    // Causes 0 and 7 share the same text; values outside
                                                    // 0 to 7 produce an empty toast.
                                                    switch (locationCauseId) {
                                                        case 0:
                                                        case 7:
                                                            message = trackerName + " - " + getString(R.string.Location_Update);
                                                            break;

                                                        case 1:
                                                            message = trackerName + " - " + getString(R.string.Zone_Arrived);
                                                            break;

                                                        case 2:
                                                            message = trackerName + " - " + getString(R.string.Zone_Left);
                                                            break;

                                                        case 3:
                                                            message = trackerName + " - " + getString(R.string.I_Am_Fine_HereD);
                                                            break;

                                                        case 4:
                                                            message = trackerName + " - " + getString(R.string.Pick_Me_UpD);
                                                            break;

                                                        case 5:
                                                            // Without a matched tracker row there is no id to
                                                            // update; the SOS message is still shown.
                                                            if (trackerId != 0) {
                                                                app.putRegistrationStatus(trackerId, 2);
                                                            }
                                                            message = trackerName + " - " + getString(R.string.SOS);
                                                            break;

                                                        case 6:
                                                            message = trackerName + " - " + getString(R.string.Track_MeD);
                                                            break;

                                                        default:
                                                            message = "";
                                                            break;
                                                    }
                                                    CustomToast.showLong(getApplicationContext(), message);
                                                }
                                            }
                                        }
                                    }

                                } else if (app.isModeTwo()) {
                                    // Mode two only acts on pushed items, reading billing and
                                    // login state from the local tracker row first.
                                    if (itemId != -1) {
                                        // 账单时间已过则视为超时
                                        boolean isOvertime = false;
                                        final String[] projection = {"controller_username",
                                                "login_status", "bill_exp_time"};
                                        final String selection = "object_id=?";
                                        final String[] selectionArgs = {String.valueOf(trackerObjectId)};
                                        long trackerMinutesBilled = 0;
                                        final String order = null;
                                        int currentLoginStatus = 0;
                                        // Defaults when no single row matches: login status 0,
                                        // billed time 0 and not overtime, so the service-starting
                                        // cases below are skipped.
                                        Cursor cursor = getContentResolver().query(TrackerContentUri.contentUri,
                                                projection, selection, selectionArgs, order, null);
                                        if (cursor != null) {
                                            if (cursor.getCount() == 1) {
                                                cursor.moveToFirst();
                                                final String controllerName = cursor.getString(cursor.getColumnIndexOrThrow("controller_username"));
                                                currentLoginStatus = cursor.getInt(cursor.getColumnIndexOrThrow("login_status"));
                                                final String encryptedBillTime = cursor.getString(cursor.getColumnIndexOrThrow("bill_exp_time"));
                                                // The bill time is decrypted with the controller
                                                // username as the key, so both values must be
                                                // present.
                                                if (!TextUtils.isEmpty(controllerName) && !TextUtils.isEmpty(encryptedBillTime)) {
                                                    // A decrypted value that is not a number makes
                                                    // Long.valueOf throw, which the catch turns into a
                                                    // failed launch.
                                                    trackerMinutesBilled = Long.valueOf(CipherUtils.decrypt(controllerName, encryptedBillTime));
                                                    long curTimeMillis = System.currentTimeMillis();
                                                    // Compared with System.currentTimeMillis, so the
                                                    // decrypted value is treated as epoch milliseconds;
                                                    // a value equal to now already counts as overtime.
                                                    if (trackerMinutesBilled <= curTimeMillis) {
                                                        isOvertime = true;
                                                    }
                                                }
                                            }
                                            cursor.close();
                                        }

                                        // Item ids not listed here do nothing in mode two.
                                        switch (itemId) {
                                            case 1:
                                                parseApi.sendPairingAcceptedPush(TransparentActivity.this, app.getAuthToken(), ownerUsername, phoneNumber, trackerName, trackerObjectId, trackerPhotoFile);
                                                break;

                                            case 3:
                                                parseApi.fetchAndAcceptPairing(TransparentActivity.this, app.getAuthToken(), phoneNumber, trackerName, trackerItemObjectId, trackerPhotoFile);
                                                break;

                                            case 5:
                                                // Passes the decrypted bill time on, or 0 when the
                                                // row lacked it.
                                                parseApi.fetchTrackerItemUpdate(TransparentActivity.this, app.getAuthToken(), trackerName, trackerObjectId, trackerPhotoFile, trackerMinutesBilled);
                                                CustomToast.showLong(getApplicationContext(), getString(R.string.Settings_were_updated_from_the_controller_userD));
                                                break;

                                            case 9:
                                                if (currentLoginStatus == 1 && !isOvertime) {
                                                    // Items 9, 10 and 12 start the tracker service only
                                                    // while the row's login status is 1 and billing has
                                                    // not expired; otherwise no service starts and no
                                                    // toast is shown.
                                                    Intent intent = new Intent(TransparentActivity.this, TrackerReportService.class);
                                                    intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", itemId);

                                                    // From API 26 a background start must go through
                                                    // startForegroundService.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                                        startForegroundService(intent);
                                                    else {
                                                        startService(intent);
                                                    }

                                                    CustomToast.showLong(getApplicationContext(), getString(R.string.Location_Request));
                                                }
                                                break;

                                            case 10:
                                                // Item 10 also forwards the three extras read in
                                                // onCreate for that item.
                                                if (currentLoginStatus == 1 && !isOvertime) {
                                                    Intent intent = new Intent(TransparentActivity.this, TrackerReportService.class);
                                                    intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", itemId);
                                                    intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", joinedItemId);
                                                    intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.TMITRVLSCLEYA", trackerItemVersion);
                                                    intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.ENFTRKEXPTSPPKFY", expireTimeMillis);

                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                                        startForegroundService(intent);
                                                    else {
                                                        startService(intent);
                                                    }

                                                    CustomToast.showLong(getApplicationContext(), getString(R.string.Location_Request));
                                                }
                                                break;

                                            case 12:
                                                if (currentLoginStatus == 1 && !isOvertime) {
                                                    Intent intent = new Intent(TransparentActivity.this, TrackerReportService.class);
                                                    intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", itemId);

                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                                        startForegroundService(intent);
                                                    else {
                                                        startService(intent);
                                                    }

                                                    CustomToast.showLong(getApplicationContext(), getString(R.string.SOS_canceled_by_controller_userD));
                                                }
                                                break;
                                        }
                                    }
                                }

                                // 新安装时强制走安装信息更新
                                if (PrefsHelper.getBoolean2(getApplicationContext(), "NEW_INSTALL_FLAG", true)) {
                                    // Forcing state 2 makes the block below skip the installation
                                    // checks and go straight to retryInstallAssociation.
                                    app.installationState = 2;
                                }

                                // States 1 and 2 always retry the association; any other state
                                // first checks the network and the current Parse installation.
                                if (app.installationState != 1 && app.installationState != 2) {
                                    // An empty default means an unsaved id never matches the
                                    // current installation.
                                    String savedObjectId = PrefsHelper.getString2(TransparentActivity.this.getApplicationContext(), "PRS_INSTL_OBJ_ID", "");

                                    // 检测网络连接是否可用
                                    if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                                        // Without a network the retry is only flagged for later;
                                        // no Parse call is made.
                                        app.setInstallRetryActive(true);
                                        CustomToast.showLong(getApplicationContext(), getString(R.string.Network_connection_problemD_Try_again_laterD));
                                    } else {
                                        // Reads the Parse installation object for this device.
                                        ParseObject currentInstallation = ParseInstallation.getCurrentInstallation();
                                        final String objectId = currentInstallation.getObjectId();
                                        String deviceToken = (String) currentInstallation.get("deviceToken");
                                        // An installation without an object id or device token is
                                        // not usable yet, so the retry is flagged and the attempt
                                        // counter reset.
                                        if (TextUtils.isEmpty(objectId) || TextUtils.isEmpty(deviceToken)) {
                                            app.setInstallRetryActive(true);
                                            app.setStatusColor(ThemeColors.alertColor);
                                            AppUtils.cancelTrackerNotification(TransparentActivity.this, 67, (TrackerItem) null);
                                            app.retryAttempts = 0;
                                        } else {
                                            // A saved id equal to the current one marks the
                                            // installation as associated (state 4) without
                                            // contacting the server.
                                            if (!TextUtils.isEmpty(savedObjectId) && savedObjectId.equals(objectId)) {
                                                app.installationState = 4;
                                            } else {
                                                String gcmSenderId = (String) currentInstallation.get("GCMSenderId");
                                                app.retryInstallAssociation();
                                            }
                                        }
                                    }
                                } else {
                                    // Reached for states 1 and 2, including the forced new-install
                                    // state.
                                    app.retryInstallAssociation();
                                }

                                // Must run before the check below because it sets the two flags
                                // that gate it.
                                requestPermissionsIfNeeded();

                                // When either permission is missing, the activity stays open and
                                // this work resumes from onSystemEvent.
                                if (phoneStateGranted && storageGranted) {
                                    // Only when no alarm with request code 1 is pending: schedule
                                    // it if the daily check is due, otherwise run the daily tasks
                                    // now.
                                    if (!TopLevelOverallReceiver.hasPendingAlarm(TransparentActivity.this, 1)) {
                                        if (TopLevelOverallReceiver.isDailyCheckDue()) {
                                            TopLevelOverallReceiver.scheduleDailyAlarm(TransparentActivity.this, 1);
                                        } else {
                                            TopLevelOverallReceiver.runDailyTasks(TransparentActivity.this);
                                        }
                                    }

                                    // Finishes the activity, so nothing may follow it in this
                                    // callback.
                                    verifySimCard();
                                }
                            } else if (authToken == null) {
                                // No token in the result means no account was authorised, so the
                                // launch fails.
                                authSucceeded = false;
                                finish();
                            } else if (authSucceeded) {
                                // A repeated callback after success just finishes, keeping the
                                // earlier result for onDestroy.
                                finish();
                            }

                        } catch (Exception e) {
                            // Any exception, including those from the parsing or decryption above,
                            // turns the launch into a failure even if authSucceeded was already
                            // true.
                            e.printStackTrace();
                            authSucceeded = false;  // 失败
                            finish();
                        }
                    }
                }, null);
    }

    /**
     * Back is swallowed while the launch is in progress; only a persistent user can leave this
     * way.
     */
    @Override
    public void onBackPressed() {
        // The short-circuit means presses while not resumed are not counted. The thirteenth press
        // while resumed finishes with authSucceeded false, so onDestroy posts the failure event.
        if (resumed && ++backPressCount > 12) {
            authSucceeded = false;
            super.onBackPressed();
        }
    }

    /**
     * Reads all intent extras into fields before any auth work starts; the order matters because
     * later bundles overwrite fields set by earlier ones.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final MyApplication app = (MyApplication) getApplicationContext();
        // Marked foreground first; onDestroy clears it again.
        app.setActivityForeground(this, true);

        setContentView(R.layout.activity_transparent);
        // Portrait is locked on every release except API 26 exactly.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (!app.isModeOne()) {
            app.isModeTwo();
        }

        // Both must exist before onResume, which schedules the first timeout.
        timer = new Timer();
        handler = new ActivityHandler(getMainLooper(), TransparentActivity.this);

        ParseAnalytics.trackAppOpenedInBackground(getIntent());

        // The Parse push bundle is read in both modes and can set the service title and message
        // and the alert fields.
        Bundle parseExtras = getIntent().getBundleExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT");
        if (parseExtras != null) {
            int notifItemId = parseExtras.getInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI");
            // A notification id of 0 means none to cancel.
            if (notifItemId != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    app.getPreferenceHelper().cancelNotification(notifItemId);
                } else {
                    NotificationHelper.cancelNotification(this, notifItemId);
                }

                // Example: id 4001 gives 4001 % 1000 == 1, so in mode two the notification is also
                // cancelled through the system service and a type-25 event is posted while the
                // activity is foreground.
                if (app.isModeTwo() && (notifItemId % 1000) == 1) {
                    final NotificationManager systemService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (systemService != null) {
                        systemService.cancel(notifItemId);
                    }
                    if (app.isActivityForeground()) {
                        EventBus.getDefault().post(new SystemEvent(25, 1, 0));
                    }
                }
            }

            // These may be replaced by the service-domain bundle read further down.
            if (parseExtras.containsKey("SVCDMNTTLTAS")) {
                serviceTitle = parseExtras.getString("SVCDMNTTLTAS");
            }
            if (parseExtras.containsKey("SVCDMNMSGMAS")) {
                serviceMessage = parseExtras.getString("SVCDMNMSGMAS");
            }

            if (parseExtras.containsKey("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY")) {
                String jsonString = parseExtras.getString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY");
                parseAlertPayload(jsonString);
            }
        }

        // Mode two reads owner and phone fields; mode one reads sharer, tracking and battery
        // fields under the same receiver bundle key.
        if (app.isModeTwo()) {
            Bundle parseExtras2 = getIntent().getBundleExtra("RCVRDTXTRCOVE");
            if (parseExtras2 != null) {
                // Missing keys give 0 for getInt, so a bundle without this key sets itemId to 0
                // rather than leaving -1.
                itemId = parseExtras2.getInt("PSHGNLNGSIDLH");
                ownerUsername = parseExtras2.getString("NTRLRUSRNMER");
                if (parseExtras2.containsKey("NTRLRTLNMBRLR")) {
                    phoneNumber = parseExtras2.getString("NTRLRTLNMBRLR");
                }
                trackerName = parseExtras2.getString("TRKRNMCKE");
                trackerObjectId = parseExtras2.getString("TRKRITMBJCTIDTMR");
                trackerPhotoFile = parseExtras2.getString("TRKRPHTFLEOR");

                // Only item 10 carries the extra values forwarded to TrackerReportService.
                if (itemId == 10) {
                    joinedItemId = parseExtras2.getInt("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY");
                    trackerItemVersion = parseExtras2.getInt("com.cyvenex.geo_quest.geofamily.trackeritself.TMITRVLSCLEYA");
                    expireTimeMillis = parseExtras2.getLong("com.cyvenex.geo_quest.geofamily.trackeritself.ENFTRKEXPTSPPKFY");
                }
            }

            // Service Domain Message

            Bundle serviceDdomain = getIntent().getBundleExtra("SRVCADMNMSSGXTREMAS");
            if (serviceDdomain != null) {
                serviceTitle = serviceDdomain.getString("SVCDMNTTLTAS");
                serviceMessage = serviceDdomain.getString("SVCDMNMSGMAS");
            }
        } else if (app.isModeOne()) {
            // Same bundle key as mode two but a different set of fields.
            Bundle parseExtras1 = getIntent().getBundleExtra("RCVRDTXTRCOVE");
            if (parseExtras1 != null) {
                itemId = parseExtras1.getInt("PSHGNLNGSIDLH");
                sharerUsername = parseExtras1.getString("TRKRSRNMRSUER");
                trackerName = parseExtras1.getString("TRKRNMCKE");
                trackerObjectId = parseExtras1.getString("TRKRITMBJCTIDTMR");
                trackerPhotoFile = parseExtras1.getString("TRKRPHTFLEOR");
                trackingType = parseExtras1.getInt("TRKLCTTPEN");
                loginStatus = parseExtras1.getInt("LGNSTTSGIN");
                batteryLevel = parseExtras1.getInt("BTLVLTCK");

                // A second payload here runs after the Parse bundle's one and overwrites any
                // fields it provides.
                if (parseExtras1.containsKey("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY")) {
                    String jsonString = parseExtras1.getString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY");
                    parseAlertPayload(jsonString);
                }
                // Kept at 0 when absent, which the item 8 switch treats as a location update.
                if (parseExtras1.containsKey("LCTNCSEIDENR")) {
                    locationCauseId = parseExtras1.getInt("LCTNCSEIDENR");
                }
                if (parseExtras1.containsKey("LCINDTMPMTSPEDC")) {
                    lastUpdateTimeMillis = parseExtras1.getLong("LCINDTMPMTSPEDC");
                }
            }

            // Service Domain Message

            Bundle serviceDdomain = getIntent().getBundleExtra("SRVCADMNMSSGXTREMAS");
            if (serviceDdomain != null) {
                serviceTitle = serviceDdomain.getString("SVCDMNTTLTAS");
                serviceMessage = serviceDdomain.getString("SVCDMNMSGMAS");
            }

            // Read last so its tracker object id wins over the one from the receiver bundle.
            trackerItemExtras = getIntent().getBundleExtra("BDCMNGTRKRITMDTAMGE");
            if (trackerItemExtras != null) {
                // Overwrites trackerObjectId, and onDestroy forwards this value to MainActivity.
                trackerObjectId = trackerItemExtras.getString("TRKRITMTCJBIDTMG");

                if (trackerItemExtras.containsKey("LCINDTMPMTSPEDC")) {
                    lastUpdateTimeMillis = trackerItemExtras.getLong("LCINDTMPMTSPEDC");
                }
            }
        }

        // Registered here and unregistered in onDestroy, so onSystemEvent receives events only
        // while the activity exists.
        EventBus.getDefault().register(this);
        // Obtained last; handleTimeoutMessage treats a null manager as a failure.
        accountManager = AccountManager.get(this);
    }

    /**
     * Reports the outcome of the launch. With a token it starts MainActivity carrying the token,
     * SIM result and service message; otherwise it posts a type-10 SystemEvent.
     */
    @Override
    protected void onDestroy() {
        // The timer is cancelled before the handler is cleared, so no task can post to a null
        // handler afterwards.
        cancelTimeout();
        timer.cancel();
        if (handler != null) {
            // Drops any queued timeout so handleTimeoutMessage cannot run on a destroyed activity.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // authSucceeded is false after any failure path or a back exit, so only a real token
        // reaches MainActivity.
        if (authSucceeded) {
            Bundle accountBundle = new Bundle();
            accountBundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            accountBundle.putString("UTHTPHTUGR", authTokenType);
            // Carries the result of verifySimCard; it stays false if the SIM check never ran.
            accountBundle.putBoolean("LGUTNTG", simCheckFailed);
            // Tracker fields are forwarded only for mode-one launches that carried the tracker
            // item bundle, and the time only if that bundle had it.
            if (trackerItemExtras != null) {
                accountBundle.putString("TRKRITMTCJBIDTMG", trackerObjectId);
                if (trackerItemExtras.containsKey("LCINDTMPMTSPEDC")) {
                    accountBundle.putLong("LCINDTMPMTSPEDC", lastUpdateTimeMillis);
                }
            }
            // The service message is forwarded only when both title and message are non-empty.
            if (!TextUtils.isEmpty(serviceTitle) && !TextUtils.isEmpty(serviceMessage)) {
                accountBundle.putString("SVCDMNTTLTAS", serviceTitle);
                accountBundle.putString("SVCDMNMSGMAS", serviceMessage);
            }
            // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instead of stacking a new
            // one.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("BDKYCCNTYKB", accountBundle);

            // The location bundle is passed through unchanged from the launching intent.
            Bundle locationData = getIntent().getBundleExtra("BDKYTRKRLSTLNCHTRYE");
            if (locationData != null) {
                intent.putExtra("BDKYTRKRLSTLNCHTRYE", locationData);
            }
            startActivity(intent);
            // Zero animations keep the hand-off from this activity visually seamless.
            overridePendingTransition(0, 0);
        } else {
            // Failed to find/authorize an account
            EventBus.getDefault().post(new SystemEvent(10, 0, 0));
        }

        // Unregistered before super.onDestroy so no event reaches a destroyed activity.
        EventBus.getDefault().unregister(this);
        MyApplication app = (MyApplication) getApplicationContext();
        // Clears the flag set in onCreate.
        app.setActivityForeground(this, false);

        super.onDestroy();
    }

    /**
     * Clearing resumed stops back presses from being counted while paused.
     */
    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    /**
     * Starts the launch flow once per instance: the logo screen and the first timeout that leads
     * to the auth request.
     */
    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        // onResume may be called after rotation or other change
        if (resumeCount == 0) {
            // Incremented before launching so a second resume, such as after returning from the
            // logo screen, does not restart the flow.
            ++resumeCount;

            final Intent logoDisplayIntent = new Intent(this, LogoDisplayActivity.class);
            // The timeout poll below only requests the token after onStop has run, which happens
            // once this activity is no longer visible.
            activityResultLauncher.launch(logoDisplayIntent);

            // Trigger authorization after 1.5 seconds
            scheduleTimeout(1500);
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity is started, as
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> activityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled logo screen ends the launch; with authSucceeded still false,
                    // onDestroy posts the failure event. Any other result leaves the auth flow
                    // running.
                    if (result.getResultCode() == RESULT_CANCELED) {
                        finish();
                    }
                }
            });

    /**
     * Records when the activity stopped so the timeout poll can wait 100 ms past it.
     */
    @Override
    protected void onStop() {
        stopped = true;
        stoppedAtMillis = System.currentTimeMillis();

        super.onStop();
    }

    /**
     * Handles permission results. With EventBus's default thread mode it runs on the thread that
     * posted the event.
     */
    @Subscribe
    public void onSystemEvent(SystemEvent event) {
        // Other event types are ignored.
        if (event.type == 12) {
            if (event.code == 1) {
                // permission result
                Object dataAttached = event.data;
                // If the data is not a list, the flags keep their earlier values and the check
                // below uses those.
                if (dataAttached instanceof ArrayList) {
                    ArrayList perms = (ArrayList) dataAttached;
                    for (int i = 0; i < perms.size(); ++i) {
                        if (perms.get(i) instanceof String) {
                            // Only the storage permission is read from the list; phone permissions
                            // are re-checked directly below.
                            if (perms.get(i).equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                storageGranted = true;
                            }
                        }
                    }

                    // Queried from the system rather than taken from the list, using the same
                    // API-level rules as requestPermissionsIfNeeded.
                    boolean taskAllowed = hasPhoneStatePermission();
                    if (taskAllowed) {
                        phoneStateGranted = true;
                    }
                }

                // Same sequence as at the end of the auth callback; verifySimCard then finishes
                // the activity.
                if (phoneStateGranted && storageGranted) {
                    if (!TopLevelOverallReceiver.hasPendingAlarm(this, 1)) {
                        if (TopLevelOverallReceiver.isDailyCheckDue()) {
                            TopLevelOverallReceiver.scheduleDailyAlarm(this, 1);
                        } else {
                            TopLevelOverallReceiver.runDailyTasks(this);
                        }
                    }

                    verifySimCard();
                }
            } else {
                // Any other code for a type-12 event counts as a refused permission and ends the
                // launch as a failure.
                authSucceeded = false;
                finish();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Restarting does not reset stopped, so the timeout poll still treats the activity as stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }
}
