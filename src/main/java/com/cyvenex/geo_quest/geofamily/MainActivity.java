/*
 * Runs the app's main screen. It binds to the first account of the app's account type, shows a
 * navigation drawer and hosts one fragment: the tracking map or the zone editor in mode one, the
 * tracker's own screen in mode two. Loader 1 watches the tracker table, and each finished load
 * sets the shared flags hasTrackerRecord, servicePeriodExpired, pairingPaired and dataLoaded,
 * which decide how TrackerReportService and PersistentService are started or commanded through
 * integer intent extras. Dialog buttons come back through listener callbacks keyed by request
 * codes, and EventBus events become dialogs, reloads or account removal. Delayed work goes through
 * MainHandler and small Runnable classes, all of which onDestroy removes.
 */
package com.cyvenex.geo_quest.geofamily;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import app.badge.BadgeHelper;
import res.ThemeColors;
import config.COMMON_STATIC_VALUES;
import crypto.CipherUtils;
import events.PushEvent;
import events.SystemEvent;
import events.TrackerServiceEvent;
import events.VolleyResultErrorEvent;
import events.VolleyResultOkEvent;
import app.notify.NotificationHelper;
import app.settings.PrefsHelper;
import app.status.CheckStatus;
import app.util.AppUtils;
import app.util.CustomToast;

import com.cyvenex.geo_quest.geofamily.account.AccountChangeActivity;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.database.WaypointContentUri;
import com.cyvenex.geo_quest.geofamily.description.DescriptionListBaseActivity;
import com.cyvenex.geo_quest.geofamily.geofence.GeofenceMapFragment;
import com.cyvenex.geo_quest.geofamily.parsepush.worker.TrackersCheckWorker;
import com.cyvenex.geo_quest.geofamily.persistentsvc.PersistentService;
import com.cyvenex.geo_quest.geofamily.settings.SettingsActivity;
import com.cyvenex.geo_quest.geofamily.trackeritself.SosTelephonyService;
import com.cyvenex.geo_quest.geofamily.trackeritself.TrackerItselfFragment;
import com.cyvenex.geo_quest.geofamily.trackeritself.TrackerReportService;
import com.cyvenex.geo_quest.geofamily.trackeritself.navibase.TrackerBaseActivity;
import com.cyvenex.geo_quest.geofamily.trackerlist.TrackerListActivity;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.tracking.TrackingMapFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener callbacks below receive integer request codes chosen where each dialog is created,
 * and one number can stand for different dialogs in different callbacks. Code 6 is the
 * server-preparing alert in onPositive2, onNegative2 and onCancelled. In onRightButtonClick, the
 * codes line up with the page numbers passed to DocumentDialogFragment.newInstance, such as 8, 11
 * and 17. A new dialog needs a code that the callback receiving it does not already handle.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        AlertDialogFragment.DialogActionListener, LoaderManager.LoaderCallbacks<Cursor>,
        GeofenceMapFragment.OnGeofenceMapFragmentListener,
        DrawerLayout.DrawerListener, DocumentDialogFragment.OnDocumentDialogFragListener {
    private final String tag = this.getClass().getSimpleName();


    /**
     * Cached references to document dialogs. Whether a dialog is on screen is decided by a tag
     * lookup in the FragmentManager. These fields are refreshed from those tags in onCreate after
     * recreation, so a field can still point at a dialog that has since been dismissed.
     */
    private DocumentDialogFragment trackerNoticeDialog;
    private DocumentDialogFragment firstRunDialog;
    private DocumentDialogFragment batteryOptimizationDialog;
    private DocumentDialogFragment serviceNotificationDialog;
    private DocumentDialogFragment newTrackerDialog = null;
    private DocumentDialogFragment permissionNoticeDialog;
    private TextView usernameView;
    /**
     * Phone number taken from a type-19 SystemEvent with code -12. The right button of document
     * dialog 11 sends the invitation SMS to it and then clears it, and openTrackerList also clears
     * it so an old number is not reused.
     */
    private String smsRecipient;
    private AccountManager accountManager;
    /**
     * Set in onCreate from the first account of the app's type. The removeAccount callback and
     * onDestroy clear it to null, and onResume and onNewIntent finish the activity when it is
     * null.
     */
    private Account account;
    /**
     * authToken and authTokenType come only from a login bundle read in handleLoginBundle. Both
     * are forwarded to AccountChangeActivity, and they stay null when the activity was started
     * without that bundle.
     */
    private String authToken = null;
    private String username = null;
    private String accountType = null;
    private String authTokenType = null;
    /**
     * handleLoginBundle overwrites this and lastTimestamp only when the login bundle contains the
     * matching key, so a later bundle without the key keeps the previous value.
     */
    public String trackerObjectId = null;
    public long lastTimestamp = 0L;
    /**
     * True when the login bundle marks the start as coming straight from a login. onResume uses it
     * when the application's sync flag is off: the account is then removed and the app restarted
     * instead of requesting a sync.
     */
    private boolean fromLogin = false;
    /**
     * Mode-one request to open the tracker list once data is loaded. onLoadFinished or onNewIntent
     * consume it and set it back to false, so the list opens once per request.
     */
    private boolean launchTrackerList = false;


    /**
     * Set by onStop and by onCreate when state is restored. onStart runs its advice and SIM checks
     * only while this is false, so they happen on the first start of a freshly created instance,
     * not after a return from the background or a configuration change.
     */
    private boolean wasStopped = false;
    /**
     * In mode one, 0 shows TrackingMapFragment and 1 shows GeofenceMapFragment. The value is
     * mirrored in the MAIN_MODE preference so the next launch opens the same screen, and
     * exitActivity writes 0 back.
     */
    private int mainMode;
    /**
     * Tracker sort order for loader 1: 1 sorts by name, 2 by _id, and any other value leaves the
     * order to the provider. onResume compares it with the TRACKER_LIST_SORT_TYPE preference and
     * restarts the loader when they differ.
     */
    private int sortType;
    private TrackerCursorAdapter trackerAdapter = null;
    private Object pendingResult = null;
    private FrameLayout fragmentContainer = null;
    private TrackingMapFragment trackingMapFragment = null;
    public GeofenceMapFragment geofenceMapFragment = null;
    public TrackerItselfFragment trackerItselfFragment = null;
    /**
     * inForeground is set by a type-1 SystemEvent and handed to TrackerListActivity in
     * openTrackerList.
     */
    private boolean isVisible = false, inForeground = false;
    /**
     * Becomes true after the first onLoadFinished. Until then, the mode-two drawer items for
     * privacy, safeguard status and tracker settings do nothing, and service starts take the
     * branch that only starts a stopped service.
     */
    private boolean dataLoaded = false;
    /**
     * The next three flags describe the logged-in user's single tracker row in mode two.
     * loadTrackerState and onLoadFinished set them, and onActivityResult and onTrackerServiceEvent
     * read them to decide whether to start TrackerReportService. Example: a row with pairing_state
     * 2 makes pairingPaired true, so those two handlers do not start the service.
     */
    private boolean hasTrackerRecord;
    private boolean clearingData = false;
    /**
     * Result of the last Google Play services check. onTrackerServiceEvent returns early while it
     * is false, so after a failed check the service is restarted only after onActivityResult or
     * loadTrackerState sets it true again.
     */
    private boolean playServicesOk;
    private boolean pairingPaired = false;
    private boolean servicePeriodExpired = false;
    private int pendingMapRequest = 0;
    /**
     * Code of the last type-1 SystemEvent. It is kept until DelayedEventRunnable forwards it one
     * second later in a type-2 SystemEvent.
     */
    private int pendingEventCode;
    /**
     * Row count of the last tracker load. In mode two, a count of 0 makes the privacy, safeguard
     * and tracker-settings drawer items show a 'not paired' toast instead of opening.
     */
    private int pairedTrackerCount = 0;
    /**
     * Alert dialogs looked up by tag. showServerPreparing, SystemEvents 30 and 31 and the two
     * installation runnables remove the server-preparing and wrong-install dialogs through these
     * fields, so the fields must be set wherever those dialogs are added or restored.
     */
    public DialogFragment wrongInstallDialog = null;
    public DialogFragment serverPreparingDialog = null;
    private DialogFragment connectionProblemDialog = null;
    private DialogFragment ratingDialog = null;
    /**
     * Title and message of the notification that opened this activity. onResume shows them in a
     * dialog and clears them, and onCreate drops them when state is restored so the dialog is not
     * shown twice.
     */
    private String pushTitle = null;
    private String pushMessage = null;
    /**
     * Double-back-to-exit state. The first unhandled back press sets it and schedules
     * BackPressResetRunnable to clear it after 2000 ms; a second press while it is set calls
     * exitActivity.
     */
    private boolean backPressedOnce = false;
    /**
     * delayedEventSent stops another DelayedEventRunnable from being scheduled once one has run.
     * pauseEventSent stops onPause from posting the type-10 SystemEvent again after onPause or
     * PauseEventRunnable has posted it.
     */
    private boolean delayedEventSent = false;
    private boolean pauseEventSent = false;
    /**
     * Makes onResume request the database sync once per activity instance. It is saved in
     * onSaveInstanceState and read back in onRestoreInstanceState, so a rotation does not trigger
     * another sync.
     */
    private boolean syncRequested = false;
    /**
     * Progress of the unused-app-restriction check. NULL comes before the first query,
     * USER_NOTICE_MESSAGE_SHOWING while the permission notice is up, SETTINGS_LOADED while the
     * system settings screen is open, and COMPLETED once no more prompting is done.
     * checkStatusIfNeeded queries only in the NULL state.
     */
    private CheckStatus checkStatus = CheckStatus.CHECK_STATUS_NULL;
    /**
     * When false, checkStatusIfNeeded skips the platform query, marks the check COMPLETED and goes
     * straight to the first-run dialogs.
     */
    private boolean checkStatusEnabled = true;
    /**
     * Receives the return from the restriction settings screen opened by launchPowerSettings.
     */
    ActivityResultLauncher<Intent> settingsResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    MyApplication application = (MyApplication) getApplicationContext();
                    if (result != null) {
                        Intent resultIntent = result.getData();
                        int resultCode = result.getResultCode();
                        // Both result codes lead to the same re-query, so the outcome rests on the
                        // restriction status reported afterwards, not on how the settings screen
                        // closed. The query repeats only while checkStatus is SETTINGS_LOADED;
                        // onCheckStatusResult then shows a toast and either the notice again or
                        // the first-run dialogs.
                        switch (resultCode) {
                            case Activity.RESULT_OK:
                                if (checkStatus == CheckStatus.CHECK_STATUS_SETTINGS_LOADED) {
                                    checkStatusAsync();
                                }
                                break;
                            case Activity.RESULT_CANCELED:
                                if (checkStatus == CheckStatus.CHECK_STATUS_SETTINGS_LOADED) {
                                    checkStatusAsync();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
    /**
     * Receives the return from TrackerListActivity, started by openTrackerList.
     */
    ActivityResultLauncher<Intent> trackerListLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    MyApplication application = (MyApplication) getApplicationContext();
                    if (result != null) {
                        // pendingMapRequest is reset for every result, whatever the mode or result
                        // code.
                        pendingMapRequest = 0;
                        if (application.isModeOne()) {
                            // Only a RESULT_OK return while the zone editor (mainMode 1) is
                            // showing in mode one rebuilds it. The back stack is cleared and a new
                            // GeofenceMapFragment replaces the old one, so the editor does not
                            // keep its previous state.
                            if (mainMode != 0) {
                                if (mainMode == 1) {
                                    if (result.getResultCode() == Activity.RESULT_OK) {
                                        FragmentManager fragmentManager = getSupportFragmentManager();
                                        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        geofenceMapFragment = null;
                                        geofenceMapFragment = GeofenceMapFragment.newInstance(0, null);
                                        fragmentManager.beginTransaction().replace(fragmentContainer.getId(), geofenceMapFragment,
                                                "MPFRCNFGTPE").commit();
                                    }
                                }
                            }
                        }
                    }
                }
            });
    /**
     * Runs every delayed task on the main thread. The activity is held through a WeakReference,
     * and each runnable reads it from there and does nothing once it is gone; onDestroy also
     * removes every pending task.
     */
    private final MainHandler handler = new MainHandler(Looper.getMainLooper(), this);
    /**
     * One instance of each task is reused. That lets removeCallbacks cancel exactly the pending
     * copy, and lets ServerPreparingRunnable reschedule itself.
     */
    private final TrackerNoticeRunnable trackerNoticeTask = new TrackerNoticeRunnable();
    private final BackPressResetRunnable backPressResetTask = new BackPressResetRunnable();
    private final PauseEventRunnable pauseEventTask = new PauseEventRunnable();
    private final FeedbackRunnable feedbackTask = new FeedbackRunnable();
    private final DelayedEventRunnable delayedEventTask = new DelayedEventRunnable();
    private final ServerPreparingRunnable serverPreparingTask = new ServerPreparingRunnable();
    private final WrongInstallationRunnable wrongInstallationTask = new WrongInstallationRunnable();
    private final ConnectionProblemRunnable connectionProblemTask = new ConnectionProblemRunnable();


    /**
     * In mode two, reads the logged-in user's tracker row and starts TrackerReportService when the
     * row exists and its paid period has not run out; mode one returns at once. The expiry is
     * stored encrypted in bill_exp_time, keyed by controller_username, and decrypts to a
     * millisecond timestamp. Example: a decrypted 5000 against a current time of 6000 sets
     * servicePeriodExpired, so the service is not started.
     */
    private void loadTrackerState() {
        MyApplication application = (MyApplication) getApplicationContext();
        if (!application.isModeTwo()) {
            return;
        }
        // Reset first, so an empty username, a missing cursor or a row count other than one all
        // end with no record.
        hasTrackerRecord = false;
        if (!TextUtils.isEmpty(username)) {
            String[] columns = new String[]{"controller_username", "bill_exp_time", "pairing_state"};
            String selection = "username=?";
            String[] selectionArgs = new String[]{username};
            Cursor cursor = getContentResolver().query(TrackerContentUri.contentUri,
                    columns, selection, selectionArgs, null, null);
            if (cursor != null) {
                // Exactly one row counts as a record; zero rows and duplicate rows are both
                // treated as none.
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    hasTrackerRecord = true;
                    try {
                        // Cleared before parsing, so a decrypt or number-format failure caught
                        // below leaves the period as not expired while hasTrackerRecord stays
                        // true.
                        servicePeriodExpired = false;
                        String controllerUsername = cursor.getString(
                                cursor.getColumnIndexOrThrow("controller_username"));
                        String tokenCode = cursor.getString(
                                cursor.getColumnIndexOrThrow("bill_exp_time"));
                        int pairingState = cursor.getInt(
                                cursor.getColumnIndexOrThrow("pairing_state"));
                        // pairing_state 2 counts as paired. It is read before the decryption, so
                        // it is kept even when decryption fails.
                        pairingPaired = pairingState == 2;
                        // With either column empty no expiry is computed, and the period counts as
                        // running.
                        if (!TextUtils.isEmpty(controllerUsername) && !TextUtils.isEmpty(tokenCode)) {
                            String code = CipherUtils.decrypt(controllerUsername, tokenCode);
                            long expTime = Long.parseLong(code);
                            // A time equal to now already counts as expired.
                            if (expTime <= System.currentTimeMillis()) {
                                servicePeriodExpired = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    hasTrackerRecord = false;
                    servicePeriodExpired = false;
                }
                cursor.close();
            }
        }
        // The Play services check runs even when no row was found. checkPlayServices may show a
        // resolution dialog with request code 5, and its outcome arrives in onActivityResult.
        playServicesOk = true;
        if (checkPlayServices(5)) {
            if (hasTrackerRecord && !servicePeriodExpired) {
                // Started only when not already running, so a repeat call does not send a second
                // start intent.
                if (!AppUtils.isServiceRunning(this, TrackerReportService.class)) {
                    Intent serviceIntent = new Intent(this, TrackerReportService.class);
                    // From Android O an app in the background must use startForegroundService, and
                    // the service then has to call startForeground soon after; older versions use
                    // startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                }
            }
        } else {
            playServicesOk = false;
        }
    }

    /**
     * Removes the account asynchronously, and once AccountManager reports back, tears the session
     * down in a fixed order. In mode two the server is told first; then the worker is enqueued,
     * the cached credentials dropped, the services commanded, the tokens cleared and this activity
     * finished. With reboot true the app relaunches through TransparentActivity. No handler is
     * passed, so the callback runs on the main thread.
     */
    private void removeAccount(Account account, final boolean reboot) {
        AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
                try {
                    // getResult does not block here because removal has finished when the callback
                    // runs. A null bundle skips all cleanup, though the finally block still runs.
                    Bundle bundle = accountManagerFuture.getResult();
                    if (bundle != null) {
                        MyApplication application = (MyApplication) getApplicationContext();
                        application.setLoginStatus(2);
                        // Defaults used when no single tracker row exists: pairing state 0 and an
                        // empty object id. In mode two, and unless the withdrawn timestamp has
                        // passed, these select service task code 14 below.
                        int pairingState = 0;
                        String objectId = "";
                        if (application.isModeTwo()) {
                            boolean expired = false;
                            String[] columns = new String[]{"object_id", "pairing_state",
                                    "controller_username", "bill_exp_time"};
                            String selection = "username=?";
                            String[] selectionArgs = new String[]{String.valueOf(application.getUsername())};
                            Cursor cursor = getContentResolver().query(TrackerContentUri.contentUri,
                                    columns, selection, selectionArgs, null, null);
                            if (cursor != null) {
                                if (cursor.getCount() == 1) {
                                    cursor.moveToFirst();
                                    try {
                                        objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
                                        pairingState = cursor.getInt(cursor.getColumnIndexOrThrow("pairing_state"));
                                        String controllerUsername = cursor.getString(cursor.getColumnIndexOrThrow(
                                                "controller_username"));
                                        String billExpTime = cursor.getString(cursor.getColumnIndexOrThrow(
                                                "bill_exp_time"));
                                        if (!TextUtils.isEmpty(controllerUsername) &&
                                                !TextUtils.isEmpty(billExpTime)) {
                                            String code = CipherUtils.decrypt(controllerUsername, billExpTime);
                                            long expTime = Long.parseLong(code);
                                            if (expTime <= System.currentTimeMillis()) {
                                                expired = true;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                cursor.close();
                            }
                            // The pairing-status update with value 9 is sent unless the stored
                            // period has expired. A row whose expiry cannot be decrypted leaves
                            // expired false, so the update is still sent.
                            if (!expired) {
                                ParseDotComApi2 parse = new ParseDotComApi2();
                                parse.updatePairingStatus(MainActivity.this, application.getAuthToken(),
                                        application.getUsername(), 9);
                            }
                            // The SYNC_DB_RD_PNDG_FL preference is cleared in mode two only.
                            PrefsHelper.putBoolean(getApplicationContext(), "SYNC_DB_RD_PNDG_FL", Boolean.FALSE);
                        }
                        // The worker is enqueued in every mode, with the tracker object id or an
                        // empty string when none was found.
                        TrackersCheckWorker.enqueue(MainActivity.this,
                                "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYCLCAUBPPA",
                                objectId);
                        {
                            // The cached credentials are cleared after the database reads above;
                            // anything in this activity that reads them afterwards sees null.
                            MainActivity.this.account = null;
                            MainActivity.this.username = null;
                            MainActivity.this.accountType = null;
                            MainActivity.this.authToken = null;
                            MainActivity.this.authTokenType = null;
                        }
                        {
                            // A running TrackerReportService receives the command pair 20 and 14;
                            // a stopped one is left stopped rather than started just to receive
                            // it.
                            if (AppUtils.isServiceRunning(MainActivity.this, TrackerReportService.class)) {
                                Intent serviceIntent = new Intent(MainActivity.this, TrackerReportService.class);
                                serviceIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                                serviceIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 14);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(serviceIntent);
                                } else {
                                    startService(serviceIntent);
                                }
                            }
                        }
                        {
                            // Chooses the PersistentService task code. Mode one sends 22 when a
                            // non-zero withdrawn timestamp lies in the past, otherwise 2. Mode two
                            // sends 22 when that timestamp has passed or the row was paired (&&
                            // binds tighter than ||, so pairing alone is enough), otherwise 13
                            // with an object id and 14 without. Any other mode sends 22. Example:
                            // mode two, pairing state 0, no withdrawn timestamp, object id present
                            // gives 13.
                            int serviceTaskCode = 2;
                            if (application.isModeOne()) {
                                if (!TextUtils.isEmpty(application.getWithdrawnTimestamp()) &&
                                        Long.parseLong(application.getWithdrawnTimestamp()) != 0L &&
                                        Long.parseLong(application.getWithdrawnTimestamp()) < System.currentTimeMillis()) {
                                    serviceTaskCode = 22;
                                }
                            } else if (application.isModeTwo()) {
                                boolean paired = false;
                                if (pairingState == 2) {
                                    paired = true;
                                }
                                if (!TextUtils.isEmpty(application.getWithdrawnTimestamp()) &&
                                        Long.parseLong(application.getWithdrawnTimestamp()) != 0L &&
                                        Long.parseLong(application.getWithdrawnTimestamp()) < System.currentTimeMillis()
                                        || paired) {
                                    serviceTaskCode = 22;
                                } else if (!TextUtils.isEmpty(objectId)) {
                                    serviceTaskCode = 13;
                                } else {
                                    serviceTaskCode = 14;
                                }
                                {
                                    // When the tracker fragment is attached, it is told to
                                    // suppress its own service start while the session is torn
                                    // down.
                                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRFLSTRKCRTGA");
                                    if (fragment != null) {
                                        trackerItselfFragment.suppressServiceStart();
                                    }
                                }
                            } else {
                                serviceTaskCode = 22;
                            }
                            if (serviceTaskCode > 0) {
                                // Code 22 goes only to a PersistentService that is already
                                // running; every other code starts the service if needed.
                                if (serviceTaskCode == 22) {
                                    if (AppUtils.isServiceRunning(MainActivity.this, PersistentService.class)) {
                                        Intent serviceIntent = new Intent(MainActivity.this, PersistentService.class);
                                        serviceIntent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY",
                                                serviceTaskCode);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            startForegroundService(serviceIntent);
                                        } else {
                                            startService(serviceIntent);
                                        }
                                    }
                                } else {
                                    Intent serviceIntent = new Intent(MainActivity.this, PersistentService.class);
                                    serviceIntent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY",
                                            serviceTaskCode);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(serviceIntent);
                                    } else {
                                        startService(serviceIntent);
                                    }
                                }
                            }
                        }
                        {
                            // The stored tokens are emptied only after the services have been
                            // commanded above.
                            application.setAuthToken("");
                            application.setAccountTokenType("");
                        }
                        // finish comes before the relaunch, and launchTransparentActivity also
                        // clears the task, so the old screen does not stay behind the new one.
                        onSessionReset();
                        MainActivity.this.finish();
                        {
                            if (reboot) {
                                launchTransparentActivity();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    {
                        // clearingData is set by a type-23 SystemEvent. Because the preferences
                        // are wiped and partly restored in finally, this happens even when
                        // getResult threw. Resetting the flag keeps a later removal from wiping
                        // them again.
                        if (clearingData) {
                            backupPreferences();
                            clearingData = false;
                        }
                    }
                }
            }
        };
        // The activity is passed so AccountManager can launch an authenticator screen itself if
        // one is needed. The returned future is not used, because all work happens in the
        // callback.
        AccountManagerFuture<Bundle> future = accountManager.removeAccount
                (account, MainActivity.this, callback, null);
    }


    /**
     * Starts TransparentActivity in a new, cleared task with the launcher's MAIN action and
     * category, as a tap on the app icon would. The app restarts from its entry point with no old
     * activities left.
     */
    private void launchTransparentActivity() {
        Intent intent = new Intent(this, TransparentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(intent);
    }


    // Asks for the status of the "remove permissions if app is unused" restriction.
    private void checkStatusAsync() {
        // Callbacks run on the main executor because onCheckStatusResult shows dialogs and toasts
        // and changes checkStatus.
        Executor executor = ContextCompat.getMainExecutor(this);
        ListenableFuture<Integer> future = PackageManagerCompat.getUnusedAppRestrictionsStatus(this);
        Futures.addCallback(future, new FutureCallback<Integer>() {
            @Override
            public void onSuccess(Integer status) {
                onCheckStatusResult(status);
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed query ends the flow as COMPLETED. checkStatusIfNeeded then does not
                // retry, because it queries only in the NULL state.
                checkStatus = CheckStatus.CHECK_STATUS_COMPLETED;
            }
        }, executor);
    }

    /**
     * Opens the system screen where the user can turn off the unused-app restrictions for this
     * package. The result goes to settingsResultLauncher, which queries the status again.
     */
    private void launchPowerSettings() {
        Intent intent = IntentCompat.createManageUnusedAppRestrictionsIntent(this, getPackageName());
        settingsResultLauncher.launch(intent);
    }

    /**
     * Acts on the PackageManagerCompat status. 0 is an error, 1 means the feature is not available
     * and 2 means the restriction is already off for this app; 3, 4 and 5 mean it is on in one of
     * its platform variants. Only status 2 continues to the first-run dialogs; 0, 1 and unknown
     * codes end the flow without them.
     */
    private void onCheckStatusResult(Integer statusCode) {
        switch (statusCode) {
            case 0:
                checkStatus = CheckStatus.CHECK_STATUS_COMPLETED;
                break;

            case 1:
                checkStatus = CheckStatus.CHECK_STATUS_COMPLETED;
                break;

            case 3:
            case 4:
            case 5:
                // The first time the restriction is found on, the permission notice is shown, and
                // its right button (code 17) opens the settings and moves to SETTINGS_LOADED. If
                // the user comes back with the restriction still on, a toast explains why and the
                // notice appears again. In USER_NOTICE_MESSAGE_SHOWING nothing happens, so a
                // notice already up is not duplicated.
                if (checkStatus == CheckStatus.CHECK_STATUS_NULL) {
                    showPermissionNotice();
                    checkStatus = CheckStatus.CHECK_STATUS_USER_NOTICE_MESSAGE_SHOWING;
                } else if (checkStatus == CheckStatus.CHECK_STATUS_SETTINGS_LOADED) {
                    CustomToast.showLong(getApplicationContext(),
                            getString(R.string.SENTENCE_It_must_be_set_to_retain_the_required_permissions));
                    showPermissionNotice();
                    checkStatus = CheckStatus.CHECK_STATUS_USER_NOTICE_MESSAGE_SHOWING;
                }
                break;

            case 2:
                if (checkStatus == CheckStatus.CHECK_STATUS_SETTINGS_LOADED) {
                    // The 'done' toast appears only when the user has just come back from the
                    // settings screen.
                    CustomToast.showLong(getApplicationContext(), getString(R.string.DoneD));
                }
                showFirstRunDialogs();
                checkStatus = CheckStatus.CHECK_STATUS_COMPLETED;
                break;

            default:
                checkStatus = CheckStatus.CHECK_STATUS_COMPLETED;
                break;
        }
    }

    /**
     * Returns whether the app may show the notifications it uses. From Android O, a missing
     * channel for the current mode, or one set to IMPORTANCE_NONE, counts as disabled even when
     * app-level notifications are on. With neither mode set, the channel stays null and the answer
     * is false. Android N reads the app-level switch from NotificationManager, and older versions
     * use NotificationManagerCompat.
     */
    private boolean areNotificationsEnabled(MyApplication MyApp) {
        boolean allow;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            allow = true;
            final NotificationManager nm = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel channel = null;
                if (MyApp.isModeOne()) {
                    channel = nm.getNotificationChannel("FSNCID-CONT");
                } else if (MyApp.isModeTwo()) {
                    channel = nm.getNotificationChannel("FSNCID-TRK");
                }
                if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    allow = false;
                }
            }
            // The app-level switch is checked only after the channel passed, so both must allow
            // notifications.
            if (allow) {
                allow = NotificationManagerCompat.from(this).areNotificationsEnabled();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            allow = true;
            final NotificationManager nm = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                allow = nm.areNotificationsEnabled();
            }
        } else {
            allow = NotificationManagerCompat.from(this).areNotificationsEnabled();
        }
        return allow;
    }


    /**
     * Returns true only when Google Play services reports SUCCESS. For a problem the user can
     * resolve, the library's error dialog is shown and its result comes back to onActivityResult
     * with the given request code; an unresolvable problem just returns false.
     */
    private boolean checkPlayServices(int requestCode) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(result)) {
                api.getErrorDialog(this, result, requestCode).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Opens AccountChangeActivity with the current username, account type and tokens in a bundle.
     * Nothing happens without an account. In mode two it is refused while the SOS telephony
     * service runs or the tracker fragment reports track mode 1 or 2.
     */
    private void openChangeAccount() {
        if (account == null) {
            return;
        }
        MyApplication application = (MyApplication) getApplicationContext();
        if (application.isModeTwo()) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRFLSTRKCRTGA");
            if (fragment != null) {
                // The tag lookup guards the field access below. It relies on trackerItselfFragment
                // being assigned wherever this tag is added or restored in this class.
                if (AppUtils.isServiceRunning(this, SosTelephonyService.class)
                        || trackerItselfFragment.getTrackMode() == 1
                        || trackerItselfFragment.getTrackMode() == 2) {
                    AppUtils.showOkDialog(this, getString(R.string.Alert),
                            getString(R.string.Not_allowed_during_SOS_or_Track_MeD));
                    return;
                }
            }
        }
        Bundle dataBundle = new Bundle();
        dataBundle.putString("SRNMANRYK", username);
        dataBundle.putString("CCNTTPTNUYK", accountType);
        dataBundle.putString("UTHTKNEKYK", authToken);
        dataBundle.putString("UTHTKNTPNEKYK", authTokenType);
        Intent changeIntent = new Intent(this, AccountChangeActivity.class);
        changeIntent.putExtra("BDKYPSWDCHGNAHYKB", dataBundle);
        startActivity(changeIntent);
    }

    /**
     * Opens the description list with mode 1; openHelp uses mode 0.
     */
    private void openFaq() {
        Intent intent = new Intent(this, DescriptionListBaseActivity.class);
        intent.putExtra("DESCRMDNOIGR", 1);
        startActivity(intent);
    }

    private void openHelp() {
        Intent intent = new Intent(this, DescriptionListBaseActivity.class);
        intent.putExtra("DESCRMDNOIGR", 0);
        startActivity(intent);
    }


    /**
     * Asks for confirmation with alert code 1, whose positive button calls removeAccount without
     * reboot. The same account and SOS/track-mode checks as in openChangeAccount come first.
     */
    private void confirmLogout() {
        if (account == null) {
            return;
        }
        MyApplication application = (MyApplication) getApplicationContext();
        if (application.isModeTwo()) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRFLSTRKCRTGA");
            if (fragment != null) {
                if (AppUtils.isServiceRunning(this, SosTelephonyService.class)
                        || trackerItselfFragment.getTrackMode() == 1
                        || trackerItselfFragment.getTrackMode() == 2) {
                    AppUtils.showOkDialog(this, getString(R.string.Alert),
                            getString(R.string.Not_allowed_during_SOS_or_Track_MeD));
                    return;
                }
            }
        }
        showAlert(1,
                R.string.Logout, R.string.Are_you_sure_you_want_to_logoutQ,
                R.string.Button_LOGOUT, R.string.Button_CANCEL);
    }

    /**
     * Shows the first-run document dialog (page 6) and, when notifications are off, the
     * notification notice (page 8). It then clears FIRST_MAIN_ACTIVITY_SINCE_INSTALL_FLAG so this
     * happens once. The flag defaults to true when absent, and backupPreferences does not keep it,
     * so the dialogs come back after a data clear.
     */
    private void showFirstRunDialogs() {
        {
            MyApplication application = (MyApplication) getApplicationContext();
            boolean firstMainActivity = PrefsHelper.getBoolean2(getApplicationContext(),
                    "FIRST_MAIN_ACTIVITY_SINCE_INSTALL_FLAG", true);
            if (firstMainActivity) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft;
                Fragment fragment;
                // Each dialog is added only when its tag is not present, which avoids a duplicate
                // of one that recreation restored.
                fragment = fragmentManager.findFragmentByTag("DCMNTDGFRGTMNGA");
                if (fragment == null) {
                    firstRunDialog = DocumentDialogFragment.newInstance(6, true);
                    ft = fragmentManager.beginTransaction();
                    ft.add(firstRunDialog, "DCMNTDGFRGTMNGA");
                    // commitAllowingStateLoss does not throw when called after the state was
                    // saved, as can happen from the asynchronous status callback; the dialog may
                    // then be lost on recreation.
                    ft.commitAllowingStateLoss();
                }
                if (!areNotificationsEnabled(application)) {
                    fragment = fragmentManager.findFragmentByTag("DCMNTDGSVCNTFATNFRGTMNGA");
                    if (fragment == null) {
                        serviceNotificationDialog = DocumentDialogFragment.newInstance(8, true);
                        ft = fragmentManager.beginTransaction();
                        ft.add(serviceNotificationDialog, "DCMNTDGSVCNTFATNFRGTMNGA");
                        ft.commitAllowingStateLoss();
                    }
                }
                PrefsHelper.putBoolean(getApplicationContext(), "FIRST_MAIN_ACTIVITY_SINCE_INSTALL_FLAG", Boolean.FALSE);
            }
        }
    }

    /**
     * Opens TrackerBaseActivity with working mode 1; openSafeguardStatus uses 0.
     */
    private void openPrivacySettings() {
        Intent intent = new Intent(this, TrackerBaseActivity.class);
        intent.putExtra("WRKNGMDGNI", 1);
        startActivity(intent);
    }

    /**
     * Rating prompt with request code 2. The positive button opens the AppRate rating dialog, and
     * the negative one turns the prompt off and schedules the feedback alert; cancelling turns the
     * prompt off in mode two.
     */
    private void showRatingDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft;
        Fragment fragment;
        fragment = fragmentManager.findFragmentByTag("RTNGDLGFRGMTGTGGLKDGJSJKDKKD");
        if (fragment == null) {
            ratingDialog = AlertDialogFragment.newResourceDialog(
                    MainActivity.this, 2,
                    R.string.Rating_And_Feedback,
                    R.string.How_do_you_like_the_GeoFamily_app_serviceQ,
                    R.string.Button_I_LOVE_IT, R.string.Button_NOT_GOOD);
            ft = fragmentManager.beginTransaction();
            ft.add(ratingDialog, "RTNGDLGFRGMTGTGGLKDGJSJKDKKD");
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Shares a plain-text recommendation, built from several string resources, through the system
     * chooser.
     */
    private void shareApp() {
        String content;
        content = getString(R.string.I_recommend_the_location_based_family_safety_appC_which_can_be_used_for_a_variety_of_purposesD)
                + "\n"
                + getString(R.string.Visit_the_Google_Play_Store_to_install_and_try_the_appD)
                + "\n"
                + getString(R.string.geofamily_app_package_shorten_url)
                + "\n\n"
                + getString(R.string.Areas_Of_Use) + " :" + "\n"
                + getString(R.string.SENTENCE_ITEMS_Areas_Of_Use);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Try_the_GeoFamily_appD));
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        shareIntent.setType("text/plain");
        // Stays true unless startActivity returns normally, so the toast afterwards reports
        // whether the chooser could be opened.
        boolean suppressLong = true;
        try {
            startActivity(Intent.createChooser(shareIntent,
                        getString(R.string.Recommendation)));
            suppressLong = false;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        if (suppressLong) {
            CustomToast.showLong(getApplicationContext(),
                    getString(R.string.There_are_no_other_apps_that_support_the_featureD));
        } else {
            CustomToast.showLong(getApplicationContext(),
                    getString(R.string.Please_waitD));
        }
    }

    private void openSafeguardStatus() {
        Intent intent = new Intent(this, TrackerBaseActivity.class);
        intent.putExtra("WRKNGMDGNI", 0);
        startActivity(intent);
    }

    private void openControllerSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void openTrackerSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Handles a wrong-installation signal. The installation record is deleted, the repeating
     * server-preparing task and its dialog are removed, and WrongInstallationRunnable is posted
     * after 500 ms to decide whether to show the wrong-install alert.
     */
    private void showServerPreparing() {
        initServices();
        {
            handler.removeCallbacks(serverPreparingTask);
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment;
            fragment = fragmentManager.findFragmentByTag("SRVRPRPANGDLGFRGMTGNGGR");
            if (fragment != null) {
                // Removal goes through the serverPreparingDialog field, which is set wherever that
                // dialog is added or restored under this tag.
                fragmentManager.beginTransaction().remove(serverPreparingDialog).commit();
            }
            handler.postDelayed(wrongInstallationTask, 500L);
        }
    }

    /**
     * Shows document dialog 17. Its right button arrives in onRightButtonClick with code 17 and
     * opens the restriction settings.
     */
    private void showPermissionNotice() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment;
        fragment = fragmentManager.findFragmentByTag("RTNPRMSNSDCMNTDGFRTMN");
        if (fragment == null) {
            permissionNoticeDialog = DocumentDialogFragment.newInstance(17, true);
            permissionNoticeDialog.show(fragmentManager, "RTNPRMSNSDCMNTDGFRTMN");
        }
    }

    /**
     * Starts the system uninstall prompt for this package, then removes the account without
     * reboot. If no activity handles the prompt, a toast is shown and the account is kept.
     */
    private void uninstallApp() {
        String packageName = getApplicationContext().getPackageName();
        String packageScheme = "package";
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse(packageScheme + ":" + packageName));
        try {
            startActivity(intent);
            {
                removeAccount(account, false);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            CustomToast.showLong(getApplicationContext(),
                    getString(R.string.There_are_no_other_apps_that_support_the_featureD));
        }
    }


    /**
     * Copies the token data from a login bundle. When the bundle does not mark a fresh login and
     * the application has no user object id or username, the session counts as broken. The account
     * is then removed with a restart, the activity finishes, and false tells the caller to stop
     * its setup.
     */
    private boolean handleLoginBundle(Bundle resultBundle) {
        {
            authToken = resultBundle.getString(AccountManager.KEY_AUTHTOKEN);
            authTokenType = resultBundle.getString("UTHTPHTUGR");
            if (resultBundle.containsKey("TRKRITMTCJBIDTMG")) {
                trackerObjectId = resultBundle.getString("TRKRITMTCJBIDTMG");
            }
            if (resultBundle.containsKey("LCINDTMPMTSPEDC")) {
                lastTimestamp = resultBundle.getLong("LCINDTMPMTSPEDC");
            }
            // A missing key reads as false, so a bundle without it goes through the consistency
            // check below.
            fromLogin = resultBundle.getBoolean("LGUTNTG");
            boolean accountCorrectlySet = true;
            if (!fromLogin) {
                MyApplication application = (MyApplication) getApplicationContext();
                if (TextUtils.isEmpty(application.getUserObjectId()) ||
                        TextUtils.isEmpty(application.getUsername())) {
                    accountCorrectlySet = false;
                }
                if (!accountCorrectlySet) {
                    removeAccount(account, true);
                    finish();
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Clears the session and every preference, then writes back four values: the PRS_INSTL_OBJ_ID
     * and GPPLK_LAST strings, the account username and the operation mode. Empty strings and a
     * mode of 0 are not written, so those keys end up absent and readers get their defaults.
     * Everything else, such as AUTO_LOGIN_FLAG and MAIN_MODE, is lost.
     */
    private void backupPreferences() {
        String prsInsObjId = PrefsHelper.getString2(getApplicationContext(),
                "PRS_INSTL_OBJ_ID", "");
        String lastGpplanKey = PrefsHelper.getString2(getApplicationContext(),
                "GPPLK_LAST", "");
        String accountUsername = PrefsHelper.getString2(getApplicationContext(),
                "ACCOUNT_USERNAME", "");
        int operationMode = PrefsHelper.getInt2(getApplicationContext(),
                "PRS_USR_OPR_MD", 0);
        MyApplication application = (MyApplication) getApplicationContext();
        // The four values were read above because clearAll erases them.
        application.clearSession();
        PrefsHelper.clearAll(getApplicationContext());
        if (!TextUtils.isEmpty(prsInsObjId)) {
            PrefsHelper.putString(getApplicationContext(), "PRS_INSTL_OBJ_ID",
                    prsInsObjId);
        }
        if (!TextUtils.isEmpty(lastGpplanKey)) {
            PrefsHelper.putString(getApplicationContext(), "GPPLK_LAST",
                    lastGpplanKey);
        }
        if (!TextUtils.isEmpty(accountUsername)) {
            PrefsHelper.putString(getApplicationContext(), "ACCOUNT_USERNAME",
                    accountUsername);
        }
        if (operationMode != 0) {
            PrefsHelper.putInt(getApplicationContext(), "PRS_USR_OPR_MD",
                    operationMode);
        }
    }

    /**
     * Adds an alert built from string resources. Both alert helpers use the same tag and do not
     * look it up first, so each call adds a new dialog.
     */
    private void showAlert(int requestCode, int titleCode,
                           int messageCode, int okBtnCode, int noBtnCode) {
        AlertDialogFragment alertDialogFrag = AlertDialogFragment
                .newResourceDialog(this, requestCode, titleCode, messageCode,
                        okBtnCode, noBtnCode);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(alertDialogFrag, "frldgldtrlagat");
        ft.commitAllowingStateLoss();
    }

    /**
     * Same as showAlert, with the title and message given as text instead of resource ids.
     */
    private void showAlertWithMessage(int requestCode, String title,
                                      String message, int okBtnCode, int noBtnCode) {
        AlertDialogFragment alertDialogFrag = AlertDialogFragment
                .newTextDialog(this, requestCode, title, message,
                        okBtnCode, noBtnCode);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(alertDialogFrag, "frldgldtrlagat");
        ft.commitAllowingStateLoss();
    }


    /**
     * Opens a help page in a browser after checking for a network. The page depends on the app's
     * language code (1, 3 or any other) and on the Android version: separate pages for S and R,
     * plus P for language 1. The toast then reports whether a browser could be opened.
     */
    private void openDownloadLink() {
        if (AppUtils.isNetworkAvailable(this)) {
            String downloadLink;
            int languageCode = AppUtils.getLanguageCode();
            switch (languageCode) {
                case 1:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        downloadLink = "https://links.example/88og";
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        downloadLink = "https://links.example/stjW";
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        downloadLink = "https://links.example/hBkG";
                    } else {
                        downloadLink = "https://links.example/iQeb";
                    }
                    break;

                case 3:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        downloadLink = "https://links.example/B5ZE";
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        downloadLink = "https://links.example/Xwk6";
                    } else {
                        downloadLink = "https://links.example/oK6d";
                    }
                    break;

                default:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        downloadLink = "https://links.example/4QXc";
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        downloadLink = "https://links.example/k8cf";
                    } else {
                        downloadLink = "https://links.example/H5V6";
                    }
                    break;
            }
            if (!TextUtils.isEmpty(downloadLink)) {
                {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(downloadLink));
                    boolean errorFound = true;
                    try {
                        startActivity(intent);
                        errorFound = false;
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (errorFound) {
                        CustomToast.showLong(getApplicationContext(),
                                getString(R.string.Please_install_the_Internet_browser_app_first_and_processD));
                    } else {
                        CustomToast.showLong(getApplicationContext(),
                                getString(R.string.Please_waitD));
                    }
                }
            }
        } else {
            CustomToast.showLong(getApplicationContext(),
                    getString(R.string.No_data_network_is_availableD));
        }
    }

    private void checkStatusAsyncIfEnabled() {
        checkStatusIfNeeded();
    }

    /**
     * Called from onResume in mode one. The platform query starts only in the NULL state, so later
     * resumes do not repeat a check that is already under way or done.
     */
    public void checkStatusIfNeeded() {
        if (checkStatusEnabled) {
            if (checkStatus == CheckStatus.CHECK_STATUS_NULL) {
                checkStatusAsync();
            }
        } else {
            checkStatus = CheckStatus.CHECK_STATUS_COMPLETED;
            showFirstRunDialogs();
        }
    }

    /**
     * Leaves the main screen. In mode one, mainMode 0 is written so the next launch opens the
     * tracking map. With auto-login off, the account is removed instead, which logs the user out;
     * otherwise mode one ends the whole task and mode two performs the default back action. With
     * auto-login on and neither mode set, nothing happens.
     */
    public void exitActivity() {
        MyApplication application = (MyApplication) getApplicationContext();
        if (application.isModeOne() && mainMode != 0) {
            mainMode = 0;
            PrefsHelper.putInt(this, "MAIN_MODE", 0);
        }
        if (!PrefsHelper.getBoolean2(getApplicationContext(), "AUTO_LOGIN_FLAG", true)) {
            removeAccount(account, false);
        } else if (application.isModeOne()) {
            finishAndRemoveTask();
        } else if (application.isModeTwo()) {
            // super.onBackPressed goes past this class's override, so the double-press logic does
            // not run again.
            super.onBackPressed();
        }
    }

    /**
     * Handles drawer selections. Each branch opens a screen or dialog, and the drawer is closed
     * afterwards for every item, including those refused with a toast.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        MyApplication application = (MyApplication) getApplicationContext();
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (itemId) {
            case R.id.NAVI_CHANGE_PASSWORD:
                openChangeAccount();
                break;
            case R.id.NAVI_CONTROLLER_SETTINGS:
                openControllerSettings();
                break;
            case R.id.NAVI_FAQ:
                openFaq();
                break;
            case R.id.NAVI_HELP:
                openHelp();
                break;
            case R.id.NAVI_LOGOUT:
                confirmLogout();
                break;
            case R.id.NAVI_PRIVACY_SETTINGS:
                // Mode-two items wait for the first load and need at least one tracker row. Before
                // the load they do nothing; with zero rows a 'not paired' toast is shown.
                if (application.isModeTwo() && dataLoaded) {
                    if (pairedTrackerCount == 0) {
                        CustomToast.showLong(getApplicationContext(),
                                getString(R.string.Not_Allowed) + ".\n"
                                        + getString(R.string.Your_device_has_not_been_paired_with_the_controller_deviceD));
                        break;
                    }
                    openPrivacySettings();
                }
                break;
            case R.id.NAVI_RATING:
                showRatingDialog();
                break;
            case R.id.NAVI_RECOMMENDATION:
                shareApp();
                break;
            case R.id.NAVI_SAFEGUARD_STATUS:
                if (application.isModeTwo() && dataLoaded) {
                    if (pairedTrackerCount == 0) {
                        CustomToast.showLong(getApplicationContext(),
                                getString(R.string.Not_Allowed) + ".\n"
                                        + getString(R.string.Your_device_has_not_been_paired_with_the_controller_deviceD));
                        break;
                    }
                    openSafeguardStatus();
                }
                break;
            case R.id.NAVI_TRACKER_LIST:
                if (application.isModeOne()) {
                    openTrackerList();
                }
                break;
            case R.id.NAVI_TRACKER_SETTINGS:
                if (application.isModeTwo() && dataLoaded) {
                    if (pairedTrackerCount == 0) {
                        CustomToast.showLong(getApplicationContext(),
                                getString(R.string.Not_Allowed) + ".\n"
                                        + getString(R.string.Your_device_has_not_been_paired_with_the_controller_deviceD));
                        break;
                    }
                    openTrackerSettings();
                }
                break;
            case R.id.NAVI_TRACKING_MODE:
                // The back stack is cleared first. The map is recreated and mainMode saved only
                // when it is not already shown, so selecting the current item changes nothing
                // else.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (fragmentManager.findFragmentByTag("MPFRGNKRTTPG") == null) {
                    trackingMapFragment = TrackingMapFragment.newInstance();
                    fragmentManager.beginTransaction().replace(fragmentContainer.getId(), trackingMapFragment, "MPFRGNKRTTPG").commit();
                    mainMode = 0;
                    PrefsHelper.putInt(this, "MAIN_MODE", 0);
                }
                break;
            case R.id.NAVI_ZONE_CREATION:
                // A changed SIM ICCID blocks the zone editor. An ICCID of 18 or more characters
                // selects the 'OS updated' text, a shorter one the 'SIM changed' text. Both use
                // request code 14, whose positive button opens the account change screen.
                if (!application.isIccidMatching()) {
                    String simIccid = application.getIccid();
                    TextUtils.isEmpty(simIccid);
                    if (simIccid.length() >= 18) {
                        showAlertWithMessage(14, getString(R.string.Important_Notice),
                                getString(R.string.Not_Allowed) + ".\n"
                                        + getString(R.string.Android_OS_has_been_newly_updatedD)
                                        + "\n"
                                        + getString(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu),
                                R.string.Account_Settings, 0);
                        break;
                    }
                    showAlertWithMessage(14, getString(R.string.Important_Notice),
                            getString(R.string.Not_Allowed) + ".\n"
                                    + getString(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD)
                                    + "\n"
                                    + getString(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD),
                            R.string.Account_Settings, 0);
                    break;
                }
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (fragmentManager.findFragmentByTag("MPFRCNFGTPE") == null) {
                    geofenceMapFragment = GeofenceMapFragment.newInstance(0, null);
                    fragmentManager.beginTransaction().replace(fragmentContainer.getId(), geofenceMapFragment, "MPFRCNFGTPE").commit();
                    mainMode = 1;
                    PrefsHelper.putInt(this, "MAIN_MODE", 1);
                }
                break;
            default:
                break;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    /**
     * Handles a dialog closed without a button. Code 2 stops the rating prompt in mode two, 5
     * uninstalls, 6 and 13 leave the screen, and 11 and 12 start the uninstall prompt and remove
     * the account.
     */
    @Override
    public void onCancelled(int requestCode) {
        switch (requestCode) {
            case 2:
                if (((MyApplication) getApplicationContext()).isModeTwo()) {
                    hotchemi.android.rate.AppRate.with(this).setAgreeShowDialog(false);
                }
                break;

            case 5:
                uninstallApp();
                break;

            case 6:
                exitActivity();
                break;

            case 11:
            case 12:
                {
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                    startActivity(intent);
                    removeAccount(account, false);
                }
                break;

            case 13:
                exitActivity();
                break;

            default:
                break;
        }
    }

    /**
     * Positive-button handler for alert request codes. For example, 1 logs out, 9 leaves the
     * screen and opens the store page, 13 removes the account and restarts the app, 14 opens the
     * account change screen, and 15 opens the auto-revoke permission settings on Android R and
     * later.
     */
    @Override
    public void onPositive2(int requestCode) {
        MyApplication application = (MyApplication) getApplicationContext();
        switch (requestCode) {
            case 1:
                {
                    removeAccount(account, false);
                }
                break;

            case 2:
                {
                    hotchemi.android.rate.AppRate.with(this).setCancelable(true).showRateDialog(this);
                }
                break;

            case 3:
                {
                    // Builds a feedback e-mail with the username, app version, country code and
                    // API level. ACTION_SENDTO with a mailto: URI limits the choice to e-mail
                    // apps, and a missing app only produces a toast.
                    String versionName;
                    try {
                        versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        // An unknown package name leaves the version empty rather than stopping
                        // the e-mail.
                        versionName = "";
                    }
                    String sendTo = getString(R.string.geofamily_app_email_address);
                    String[] sendTos = {sendTo};
                    String subject = getString(R.string.Feedback) + " - "
                            + getString(R.string.Button_NOT_GOOD);
                    String body = getString(R.string.Account) + ": "
                            + application.getUsername() + "\n"
                            + getString(R.string.Version) + ": " + versionName
                            + "\n" + "CountryCode: " + AppUtils.getCountryCode(this) + "\n"
                            + "Android API: " + Build.VERSION.SDK_INT + "\n\n";
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, sendTos);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                    boolean suppressLong = true;
                    try {
                        startActivity(emailIntent);
                        suppressLong = false;
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (suppressLong) {
                        CustomToast.showLong(getApplicationContext(),
                                getString(R.string.Please_install_the_email_app_first_and_processD));
                    }
                }
                break;

            case 5:
                uninstallApp();
                break;

            case 6:
            case 7:
            case 8:
                {
                    exitActivity();
                }
                break;

            case 9:
                {
                    // Without a network only a toast is shown. With one, exitActivity runs first
                    // and the store page then opens in a new, cleared task.
                    if (AppUtils.isNetworkAvailable(this)) {
                        CustomToast.showLong(getApplicationContext(),
                                getString(R.string.Please_waitD));
                        {
                            exitActivity();
                        }
                        // The market: URI opens the store app's page for this package.
                        String marketUrl = "market://details?id=" + getPackageName();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        CustomToast.showLong(getApplicationContext(),
                                getString(R.string.No_data_network_is_availableD));
                    }
                }
                break;

            case 10:
                // Refreshes the tracking map only while it is attached.
                if (getSupportFragmentManager().findFragmentByTag("MPFRGNKRTTPG") != null) {
                    trackingMapFragment.refreshIfMainActive();
                }
                break;

            case 11:
            case 12:
                {
                    String packageName = getApplicationContext().getPackageName();
                    String packageScheme = "package";
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse(packageScheme + ":" + packageName));
                    startActivity(intent);
                    {
                        removeAccount(account, false);
                    }
                }
                break;

            case 13:
                {
                    removeAccount(account, true);
                }
                break;

            case 14:
                {
                    openChangeAccount();
                }
                break;

            case 15:
                // This settings action exists from Android R; on older versions the button does
                // nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.AUTO_REVOKE_PERMISSIONS");
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
                break;

            default:
                break;
        }
    }


    /**
     * Right-button handler; the codes match the page numbers given to DocumentDialogFragment.
     * Pages 6 and 7 open the help page, 8 opens the app's notification settings from Android O
     * (the help page before), 11 sends the invitation SMS and 17 opens the restriction settings.
     */
    @Override
    public void onRightButtonClick(int requestCode) {
        switch (requestCode) {
            case 6:
            case 7:
                openDownloadLink();
                break;

            case 8:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationHelper helper = new NotificationHelper(this);
                    helper.openAppNotificationSettings(this);
                } else {
                    openDownloadLink();
                }
                break;

            case 11:
                // Without a stored number nothing is sent. The number is cleared after the
                // attempt, whether or not an SMS app was found.
                if (!TextUtils.isEmpty(smsRecipient)) {
                    String body = getString(R.string.SENTENCE_Invitation_message_to_counterpart_tracker_user)
                            + "\n\n"
                            + getString(R.string.geofamily_app_package_shorten_url);
                    String smsUri = "smsto:" + smsRecipient;
                    // ACTION_SENDTO with an smsto: URI and sms_body opens a pre-filled message;
                    // the user still sends it.
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsUri));
                    smsIntent.putExtra("sms_body", body);
                    try {
                        startActivity(smsIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        CustomToast.showLong(getApplicationContext(),
                                getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                    }
                    smsRecipient = null;
                }
                break;

            case 17:
                // Acts only while the notice from onCheckStatusResult is showing, so a late button
                // press does not reopen the settings.
                if (checkStatus == CheckStatus.CHECK_STATUS_USER_NOTICE_MESSAGE_SHOWING) {
                    launchPowerSettings();
                    checkStatus = CheckStatus.CHECK_STATUS_SETTINGS_LOADED;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Negative-button handler. For 2, the rating prompt is turned off and the feedback alert
     * follows after 600 ms. For 6, the server-preparing dialog, a language-specific help page
     * opens when a network exists; otherwise the tracker notice dialog appears after 500 ms.
     */
    @Override
    public void onNegative2(int requestCode) {
        switch (requestCode) {
            case 2:
                {
                    hotchemi.android.rate.AppRate.with(this).setAgreeShowDialog(false);
                    handler.postDelayed(feedbackTask, 600L);
                }
                break;

            case 6:
                {
                    if (AppUtils.isNetworkAvailable(this)) {
                        CustomToast.showLong(getApplicationContext(),
                                getString(R.string.Please_waitD));
                        int languageCode = AppUtils.getLanguageCode();
                        // The default page is replaced for language codes 1 and 3.
                        String downloadLink = "https://links.example/3UmD";
                        if (languageCode == 1) {
                            downloadLink = "https://links.example/qbvQ";
                        } else if (languageCode == 3) {
                            downloadLink = "https://links.example/FDgu";
                        }
                        if (!TextUtils.isEmpty(downloadLink)) {
                            {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(downloadLink));
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    CustomToast.showLong(getApplicationContext(),
                                            getString(R.string.Please_install_the_Internet_browser_app_first_and_processD));
                                }
                            }
                        }
                    } else {
                        handler.postDelayed(trackerNoticeTask, 500L);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Starts TrackerListActivity through trackerListLauncher, so its result reaches that
     * launcher's callback. CLEAR_TOP with SINGLE_TOP reuses an instance already on the stack. The
     * bundle marks the start as not coming from login and passes inForeground.
     */
    public void openTrackerList() {
        smsRecipient = null;
        Bundle dataBundle = new Bundle();
        dataBundle.putBoolean("LNCHDBYLGNIGON", false);
        dataBundle.putBoolean("SNCFNSHDON", inForeground);
        Intent intent = new Intent(this, TrackerListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("BDKYTRCKRLSTREK", dataBundle);
        trackerListLauncher.launch(intent);
    }

    /**
     * In mode two, receives the Play services resolution result for request code 5. On success,
     * the tracker service is started or commanded if the row exists, is not expired and is not
     * paired. A cancel shows an alert and finishes the activity; any other code finishes it
     * silently.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyApplication application = (MyApplication) getApplicationContext();
        if (requestCode == 5 && application.isModeTwo()) {
            if (resultCode == Activity.RESULT_OK) {
                playServicesOk = true;
                AppUtils.isServiceRunning(this, TrackerReportService.class);
                if (hasTrackerRecord && !servicePeriodExpired && !pairingPaired) {
                    // After the first load the service gets the command pair 20 and 1, which also
                    // starts a stopped service. Before that it is only started, and only when not
                    // running.
                    if (dataLoaded) {
                        Intent serviceIntent = new Intent(this, TrackerReportService.class);
                        serviceIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                        serviceIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 1);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(serviceIntent);
                        } else {
                            startService(serviceIntent);
                        }
                    } else {
                        if (!AppUtils.isServiceRunning(this, TrackerReportService.class)) {
                            Intent serviceIntent = new Intent(this, TrackerReportService.class);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(serviceIntent);
                            } else {
                                startService(serviceIntent);
                            }
                        }
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                AppUtils.showOkDialog(MainActivity.this, getString(R.string.Alert),
                        getString(R.string.Google_Play_Services_must_be_installedD));
                MainActivity.this.finish();
            } else {
                MainActivity.this.finish();
            }
        }
    }

    /**
     * Back handling, in order: close an open drawer; on a second press within 2000 ms, exit;
     * otherwise let the current fragment consume the press. In mode one the zone editor or the
     * tracking map gets it, by mainMode; in mode two a locked tracker feature swallows it. An
     * unconsumed press opens the double-press window, except in mode two with auto-login off,
     * where an exit confirmation with code 7 appears.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (backPressedOnce) {
                exitActivity();
                return;
            } else {
                MyApplication application = (MyApplication) getApplicationContext();
                FragmentManager fragmentManager = getSupportFragmentManager();
                boolean handled = false;
                if (application.isModeOne()) {
                    if (mainMode != 0) {
                        if (mainMode == 1) {
                            Fragment fragment = fragmentManager.findFragmentByTag("MPFRCNFGTPE");
                            if (fragment != null) {
                                handled = geofenceMapFragment.handleBackPress();
                            }
                        }
                    } else {
                        Fragment fragment = fragmentManager.findFragmentByTag("MPFRGNKRTTPG");
                        if (fragment != null) {
                            handled = trackingMapFragment.consumeBackPress();
                        }
                    }
                    if (!handled) {
                        {
                            backPressedOnce = true;
                            CustomToast.showShort(getApplicationContext(),
                                    getString(R.string.Please_press_back_button_again_to_exitD));
                            // Example: a press at 0 ms shows the toast and a press at 1500 ms
                            // exits, but a press at 2500 ms finds the flag cleared and shows the
                            // toast again.
                            handler.postDelayed(backPressResetTask, 2000L);
                        }
                    }
                } else if (application.isModeTwo()) {
                    Fragment fragment = fragmentManager.findFragmentByTag("FRFLSTRKCRTGA");
                    if (fragment != null) {
                        handled = trackerItselfFragment.isFeatureLocked();
                    }
                    if (!handled) {
                        boolean autoLoginFlag = PrefsHelper.getBoolean2(getApplicationContext(),
                                "AUTO_LOGIN_FLAG", true);
                        if (autoLoginFlag) {
                            {
                                backPressedOnce = true;
                                CustomToast.showShort(getApplicationContext(),
                                        getString(R.string.Please_press_back_button_again_to_exitD));
                                handler.postDelayed(backPressResetTask, 2000L);
                            }
                        } else {
                            {
                                showAlert(7,
                                        R.string.Confirm_Exit,
                                        R.string.SENTENCE_The_BAuto_LoginB_setting_is_currently_deactivatedD,
                                        R.string.Button_EXIT, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the screen only when an account of the app's type exists; otherwise it shows a toast,
     * restarts through TransparentActivity and finishes. With an account it handles the login and
     * notification bundles, enables sync and starts loader 1. It then builds the drawer for the
     * current mode, restores or creates the hosted fragment, starts the server-preparing timer and
     * configures the rating prompt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication application = (MyApplication) getApplicationContext();
        // Registered with the application here and cleared in onDestroy.
        application.setActivityForeground(this, true);
        setContentView(R.layout.activity_main);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Registered before the account check, which keeps the unconditional unregister in
        // onDestroy balanced even when the activity finishes right away.
        EventBus.getDefault().register(this);
        final int versionCode = Build.VERSION.SDK_INT;
        if (application.isModeTwo()) {
            application.mainScreenShown = true;
            application.loginScreenShown = false;
        }

        fragmentContainer = findViewById(R.id.MAIN_FRAGMENT_CONTAINER_ID);
        accountManager = AccountManager.get(MainActivity.this);

        // Only the first account of this type is used.
        final Account[] accounts = accountManager.getAccountsByType("com.cyvenex.geo_quest.geofamily");
        if (accounts.length != 0 && accounts[0] != null) {
            Account answer = accounts[0];
            account = answer;
            username = answer.name;
            accountType = answer.type;
            {
                Bundle resultBundle = getIntent().getBundleExtra("BDKYCCNTYKB");
                if (resultBundle != null) {
                    // A false result means handleLoginBundle has already removed the account and
                    // called finish, so setup stops here.
                    boolean result = handleLoginBundle(resultBundle);
                    if (!result) {
                        return;
                    }
                }
                resultBundle = getIntent().getBundleExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT");
                if (resultBundle != null) {
                    // A non-zero id is cleared: from Android O through the preference helper, and
                    // before O the same value is passed to BadgeHelper.setBadgeCount.
                    int notificationId = resultBundle.getInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI");
                    if (notificationId != 0) {
                        if (versionCode >= Build.VERSION_CODES.O) {
                            application.getPreferenceHelper().cancelNotification(notificationId);
                        } else {
                            BadgeHelper.setBadgeCount(this, notificationId);
                        }
                    }
                    // The title and message are kept for onResume, which shows them.
                    if (resultBundle.containsKey("SVCDMNTTLTAS")) {
                        pushTitle = resultBundle.getString("SVCDMNTTLTAS");
                    }
                    if (resultBundle.containsKey("SVCDMNMSGMAS")) {
                        pushMessage = resultBundle.getString("SVCDMNMSGMAS");
                    }
                }
            }
            {
                if (account != null) {
                    // Sync for the database authority is enabled for this account before the
                    // loader starts.
                    ContentResolver.setSyncAutomatically(account, "com.cyvenex.geo_quest.geofamily.database", true);
                    ContentResolver.setIsSyncable(account, "com.cyvenex.geo_quest.geofamily.database", 1);
                }
            }
            {
                // The adapter starts without a cursor; onLoadFinished and onLoaderReset swap
                // cursors in and out.
                if (trackerAdapter == null) {
                    trackerAdapter = new TrackerCursorAdapter(
                            this,
                            R.layout.spinner_toolbar_title_item,
                            null, 0);
                    trackerAdapter.setDropDownViewResource(R.layout.spinner_toolbar_dropdown_items);
                }
            }
            if (application.isModeOne()) {
                // Mode one restores the sort order (default 2, by _id), the main mode (default 0,
                // the tracking map) and any pending request to open the tracker list.
                sortType = PrefsHelper.getInt2(this, "TRACKER_LIST_SORT_TYPE", 2);
                mainMode = PrefsHelper.getInt2(this, "MAIN_MODE", 0);
                Bundle dataBundle = getIntent().getBundleExtra("BDKYTRKRLSTLNCHTRYE");
                if (dataBundle != null) {
                    launchTrackerList = dataBundle.getBoolean("TRKRLSTLNCHNHTRY");
                }
            }
            // initLoader reuses a loader that survived a configuration change, so onLoadFinished
            // can be delivered again with existing data.
            LoaderManager.getInstance(this).initLoader(1, null, this);
            {
                SensorManager manager = (SensorManager) getSystemService
                        (Context.SENSOR_SERVICE);
                if (manager != null) {
                    List<Sensor> list = manager.getSensorList(Sensor.TYPE_ALL);
                    for (Sensor sensor : list) {
                    }
                }
            }

            {
                FloatingActionButton fab = findViewById(R.id.fab);
                if (fab != null) {
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    });
                }
            }

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);

            if (drawer != null) {
                drawer.addDrawerListener(this);
            }
            toggle.syncState();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            View headerView = navigationView.getHeaderView(0);
            // Mode one hides the three drawer items that apply only in mode two.
            if (application.isModeOne()) {
                {
                    setTitle(getString(R.string.GeoFamily_Controller));
                    {
                        TextView textView = (TextView) headerView.findViewById(R.id.TV_NAV_TITLE);
                        textView.setText(getString(R.string.GeoFamily_Controller));
                    }
                    Menu menu = navigationView.getMenu();
                    menu.findItem(R.id.NAVI_SAFEGUARD_STATUS).setVisible(false);
                    menu.findItem(R.id.NAVI_TRACKER_SETTINGS).setVisible(false);
                    menu.findItem(R.id.NAVI_PRIVACY_SETTINGS).setVisible(false);
                }
                // After recreation, the fragment manager has already restored the hosted fragment,
                // and the fields are pointed back at it by tag. If the fragment expected for
                // mainMode is missing but the mode-two tracker fragment is present, the saved
                // state does not fit this mode: the user is told to restart and exitActivity runs.
                if (savedInstanceState != null) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    {
                        Fragment mapFragment;
                        if (mainMode != 0) {
                            if (mainMode == 1) {
                                mapFragment = fragmentManager.findFragmentByTag("MPFRCNFGTPE");
                                if (mapFragment == null) {
                                    mapFragment = fragmentManager.findFragmentByTag("FRFLSTRKCRTGA");
                                    if (mapFragment != null) {
                                        CustomToast.showLong(getApplicationContext(),
                                                getString(R.string.Please_run_the_app_again_in_a_little_whileD));
                                        {
                                            exitActivity();
                                        }
                                    }
                                } else {
                                    geofenceMapFragment = (GeofenceMapFragment)
                                            fragmentManager.findFragmentByTag("MPFRCNFGTPE");
                                }
                            }
                        } else {
                            mapFragment = fragmentManager.findFragmentByTag("MPFRGNKRTTPG");
                            if (mapFragment == null) {
                                mapFragment = fragmentManager.findFragmentByTag("FRFLSTRKCRTGA");
                                if (mapFragment != null) {
                                    CustomToast.showLong(getApplicationContext(),
                                            getString(R.string.Please_run_the_app_again_in_a_little_whileD));
                                    {
                                        exitActivity();
                                    }
                                }
                            } else {
                                trackingMapFragment = (TrackingMapFragment)
                                        fragmentManager.findFragmentByTag("MPFRGNKRTTPG");
                            }
                        }
                    }
                    // Dialog fields are re-bound the same way; the battery dialog is looked up
                    // only when the first-run dialog is absent.
                    Fragment fragment;
                    fragment = fragmentManager.findFragmentByTag("DCMNTDGFRGTMNGA");
                    if (fragment != null) {
                        firstRunDialog = (DocumentDialogFragment) fragmentManager.findFragmentByTag("DCMNTDGFRGTMNGA");
                    } else {
                        fragment = fragmentManager.findFragmentByTag("DCMNTDGPTMZTNRQRDFRGTMNGA");
                        if (fragment != null) {
                            batteryOptimizationDialog = (DocumentDialogFragment) fragmentManager.findFragmentByTag("DCMNTDGPTMZTNRQRDFRGTMNGA");
                        }
                    }
                    fragment = fragmentManager.findFragmentByTag("DCMNTDGSVCNTFATNFRGTMNGA");
                    if (fragment != null) {
                        serviceNotificationDialog = (DocumentDialogFragment) fragmentManager.findFragmentByTag("DCMNTDGSVCNTFATNFRGTMNGA");
                    }
                    fragment = fragmentManager.findFragmentByTag("NNXSTTRKRNVTTNDCFRTMNG");
                    if (fragment != null) {
                        newTrackerDialog = (DocumentDialogFragment) fragmentManager.findFragmentByTag
                                ("NNXSTTRKRNVTTNDCFRTMNG");
                    }
                    fragment = fragmentManager.findFragmentByTag("WNGNSTATNDLGFRGMTGTGNG");
                    if (fragment != null) {
                        wrongInstallDialog = (DialogFragment)
                                fragmentManager.findFragmentByTag("WNGNSTATNDLGFRGMTGTGNG");
                    }
                    fragment = fragmentManager.findFragmentByTag("SRVRPRPANGDLGFRGMTGNGGR");
                    if (fragment != null) {
                        serverPreparingDialog = (DialogFragment)
                                fragmentManager.findFragmentByTag("SRVRPRPANGDLGFRGMTGNGGR");
                    }
                    fragment = fragmentManager.findFragmentByTag("GDCNRQRDDLGFRGMTGTGDNDASHG");
                    if (fragment != null) {
                        connectionProblemDialog = (DialogFragment)
                                fragmentManager.findFragmentByTag("GDCNRQRDDLGFRGMTGTGDNDASHG");
                    }
                    fragment = fragmentManager.findFragmentByTag("RTNGDLGFRGMTGTGGLKDGJSJKDKKD");
                    if (fragment != null) {
                        ratingDialog = (DialogFragment)
                                fragmentManager.findFragmentByTag("RTNGDLGFRGMTGTGGLKDGJSJKDKKD");
                    }
                } else {
                    // On a fresh start, the drawer item for mainMode is checked and run through
                    // performIdentifierAction, which calls onNavigationItemSelected to create the
                    // fragment. A mainMode other than 0 or 1 leaves the id at 0, and nothing is
                    // created. For 1 with a changed ICCID, that handler's alert appears instead of
                    // the zone editor.
                    int selectedId = 0;
                    switch (mainMode) {
                        case 0:
                            selectedId = R.id.NAVI_TRACKING_MODE;
                            break;
                        case 1:
                            selectedId = R.id.NAVI_ZONE_CREATION;
                            break;
                    }
                    navigationView.setCheckedItem(selectedId);
                    navigationView.getMenu().performIdentifierAction(selectedId, 0);
                    {
                        // A running TrackerReportService receives the command pair 20 and 20; a
                        // stopped one is not started.
                        if (AppUtils.isServiceRunning(this, TrackerReportService.class)) {
                            Intent serviceIntent = new Intent(MainActivity.this, TrackerReportService.class);
                            serviceIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                            serviceIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 20);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(serviceIntent);
                            } else {
                                startService(serviceIntent);
                            }
                        }
                    }
                }
            } else if (application.isModeTwo()) {

                {
                    // Mode two uses the tracker title and hides the four drawer items that belong
                    // to mode one.
                    setTitle(getString(R.string.GeoFamily) + " " + getString(R.string.Tracker));
                    {
                        TextView textView = (TextView) headerView.findViewById(R.id.TV_NAV_TITLE);
                        textView.setText(getString(R.string.GeoFamily_Tracker));
                    }
                    Menu menu = navigationView.getMenu();
                    menu.findItem(R.id.NAVI_TRACKING_MODE).setVisible(false);
                    menu.findItem(R.id.NAVI_ZONE_CREATION).setVisible(false);
                    menu.findItem(R.id.NAVI_TRACKER_LIST).setVisible(false);
                    menu.findItem(R.id.NAVI_CLASS_CONTROLLER).setVisible(false);
                }

                // The mirror check for mode two: a restored tracking map without the tracker
                // fragment means the state belongs to mode one, and the activity is left.
                if (savedInstanceState != null) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    {
                        Fragment mapFragment;
                        mapFragment = fragmentManager.findFragmentByTag("FRFLSTRKCRTGA");
                        if (mapFragment == null) {
                            mapFragment = fragmentManager.findFragmentByTag("MPFRGNKRTTPG");
                            if (mapFragment != null) {
                                CustomToast.showLong(getApplicationContext(),
                                        getString(R.string.Please_run_the_app_again_in_a_little_whileD));
                                {
                                    exitActivity();
                                }
                            }
                        } else {
                            trackerItselfFragment = (TrackerItselfFragment)
                                    fragmentManager.findFragmentByTag("FRFLSTRKCRTGA");
                        }
                    }
                    Fragment fragment;
                    fragment = fragmentManager.findFragmentByTag("DCMNTDGFRGTMNGA");
                    if (fragment != null) {
                        firstRunDialog = (DocumentDialogFragment) fragmentManager.findFragmentByTag("DCMNTDGFRGTMNGA");
                    } else {
                        fragment = fragmentManager.findFragmentByTag("DCMNTDGPTMZTNRQRDFRGTMNGA");
                        if (fragment != null) {
                            batteryOptimizationDialog = (DocumentDialogFragment) fragmentManager.findFragmentByTag("DCMNTDGPTMZTNRQRDFRGTMNGA");
                        }
                    }
                    fragment = fragmentManager.findFragmentByTag("DCMNTDGSVCNTFATNFRGTMNGA");
                    if (fragment != null) {
                        serviceNotificationDialog = (DocumentDialogFragment) fragmentManager.findFragmentByTag("DCMNTDGSVCNTFATNFRGTMNGA");
                    }
                } else {

                    // On a fresh start the tracker row is read first, so the flags are set before
                    // the fragment is created.
                    loadTrackerState();
                    {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.popBackStack(null, FragmentManager.
                                POP_BACK_STACK_INCLUSIVE);
                        if (fragmentManager.findFragmentByTag("FRFLSTRKCRTGA") == null) {
                            trackerItselfFragment = TrackerItselfFragment.newInstance();
                            fragmentManager.beginTransaction().
                                    replace(fragmentContainer.getId(), trackerItselfFragment,
                                            "FRFLSTRKCRTGA").commit();
                        }
                    }
                }

            }

            try {
                String versionName = getPackageManager().
                        getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            {
                usernameView = (TextView) headerView.findViewById(R.id.TV_USERNAME);
                usernameView.setText(username);
                if (application.isModeTwo()) {
                    // Only mode two changes the header background.
                    View mainLayout = headerView.findViewById(R.id.LL_NAVIGATION_DRAWER);
                    mainLayout.setBackgroundResource(R.drawable.slide_nav_header_tracker_photo_540x302);
                }
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            {
                Fragment fragment;
                // The server-preparing timer fires after ThemeColors.serverTimeoutMillis unless
                // the wrong-install dialog is already showing. A type-30 or type-31 SystemEvent
                // cancels it.
                fragment = fragmentManager.findFragmentByTag("WNGNSTATNDLGFRGMTGTGNG");
                if (fragment == null) {
                    handler.postDelayed(serverPreparingTask,
                            ThemeColors.serverTimeoutMillis);
                }
            }
            // On recreation, the notification text is dropped so it is not shown twice, wasStopped
            // keeps onStart from repeating its checks, and the notice dialogs are re-bound.
            if (savedInstanceState != null) {
                pushTitle = null;
                pushMessage = null;
                wasStopped = true;
                Fragment fragment;
                fragment = fragmentManager.findFragmentByTag("NTRKVRNMNTRQRMNTDCFRMNTGTCTNK");
                if (fragment != null) {
                    trackerNoticeDialog = (DocumentDialogFragment) fragmentManager.findFragmentByTag
                            ("NTRKVRNMNTRQRMNTDCFRMNTGTCTNK");
                }
                fragment = fragmentManager.findFragmentByTag("RTNPRMSNSDCMNTDGFRTMN");
                if (fragment != null) {
                    permissionNoticeDialog = (DocumentDialogFragment) fragmentManager.findFragmentByTag
                            ("RTNPRMSNSDCMNTDGFRTMN");
                }
            }
            {
                // The rating prompt becomes eligible 30 days after install and after 40 launches,
                // and reminds after 10 days; monitor records this launch. A button value of -1
                // sends an analytics event with the username, app version, API level and device
                // model.
                hotchemi.android.rate.AppRate.with(this)
                        .setInstallDays(30)
                        .setLaunchTimes(40)
                        .setRemindInterval(10)
                        .setShowLaterButton(true)
                        .setShowNeverButton(true)
                        .setDebug(false)
                        .setCancelable(true)
                        .setOnClickButtonListener(new hotchemi.android.rate.OnClickButtonListener() {
                            @Override
                            public void onClickButton(int rating) {
                                if (rating == -1) {
                                    MyApplication application =
                                            (MyApplication) getApplicationContext();
                                    application.getAnalyticsLogger().send(
                                            new HitBuilders.EventBuilder()
                                                    .setCategory("App-Rate-Log")
                                                    .setAction("ActionAppRateStart")
                                                    .setLabel(application.getUsername() + ", " + application.getAppVersionName()
                                                            + ", " + Build.VERSION.SDK_INT + ", "
                                                            + Build.MODEL)
                                                    .setValue(1L)
                                                    .build());
                                }
                            }
                        })
                        .monitor();
            }
            // The code after this return runs only when no account was found.
            return;
        }
        CustomToast.showLong(getApplicationContext(),
                getString(R.string.Your_account_is_not_connectedD));
        launchTransparentActivity();
        finish();
    }

    /**
     * Removes all eight pending tasks so none runs after destruction, drops the account
     * references, clears the foreground flag and unregisters from EventBus.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(backPressResetTask);
        handler.removeCallbacks(pauseEventTask);
        handler.removeCallbacks(feedbackTask);
        handler.removeCallbacks(delayedEventTask);
        handler.removeCallbacks(serverPreparingTask);
        handler.removeCallbacks(wrongInstallationTask);
        handler.removeCallbacks(connectionProblemTask);
        handler.removeCallbacks(trackerNoticeTask);
        accountManager = null;
        account = null;
        {
            ((MyApplication) getApplicationContext()).setActivityForeground(this, false);
        }
        {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onNeutral2(int newState) {

    }

    @Override
    public void onLeftButtonClick(int pageId) {

    }

    @Override
    public void onMiddleButtonClick(int pageId) {

    }

    @Override
    public void onDrawerClosed(View view) {

    }

    /**
     * While the zone editor has unsaved changes, opening the drawer closes it again and shows an
     * alert asking the user to save first.
     */
    @Override
    public void onDrawerOpened(View view) {
        MyApplication application = (MyApplication) getApplicationContext();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (application.isModeOne()) {
            if (mainMode == 1) {
                Fragment fragment = fragmentManager.findFragmentByTag("MPFRCNFGTPE");
                if (fragment != null) {
                    if (geofenceMapFragment.hasUnsavedChanges()) {
                        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                        if (drawerLayout != null) {
                            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                                drawerLayout.closeDrawer(GravityCompat.START);
                            }
                        }
                        AppUtils.showOkDialog(MainActivity.this,
                                getString(R.string.Alert),
                                getString(R.string.You_have_changed_zone_settingsD) + " "
                                        + getString(R.string.Please_save_it_first_before_going_to_other_menuD));
                    }
                }
            }
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public void onDialogDismissed(int position) {

    }

    public TrackerCursorAdapter getTrackerAdapter() {
        return trackerAdapter;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    /**
     * Shows the screen of the mode stored in MAIN_MODE, as the drawer items do: 0 the tracking
     * map, 1 the zone editor. The zone editor calls it after writing 0 there on leaving.
     */
    public void updateMainMode() {
        // The mode comes from the preference rather than a parameter. The back stack is cleared,
        // and the fragment is replaced only when its tag is not already present.
        mainMode = PrefsHelper.getInt2(this, "MAIN_MODE", 0);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (mainMode == 0) {
            if (fragmentManager.findFragmentByTag("MPFRGNKRTTPG") == null) {
                trackingMapFragment = TrackingMapFragment.newInstance();
                fragmentManager.beginTransaction().replace(fragmentContainer.getId(), trackingMapFragment, "MPFRGNKRTTPG").commit();
            }
        } else if (mainMode == 1) {
            if (fragmentManager.findFragmentByTag("MPFRCNFGTPE") == null) {
                geofenceMapFragment = GeofenceMapFragment.newInstance(0, null);
                fragmentManager.beginTransaction().replace(fragmentContainer.getId(), geofenceMapFragment, "MPFRCNFGTPE").commit();
            }
        }
    }

    @Override
    public void onSaveTracker(TrackerItem sliderItem) {

    }

    /**
     * Feature id 108 is AppCompat's support action bar. When its menu opens and the tracking map
     * is attached, an open info panel has its street view hidden and the map is refreshed. That
     * case reports the event as handled without calling super.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        boolean handled = false;
        if (featureId == 108) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("MPFRGNKRTTPG");
            if (fragment != null) {
                if (trackingMapFragment.infoPanel.getVisibility() == View.VISIBLE) {
                    trackingMapFragment.hideStreetView();
                }
                trackingMapFragment.refreshIfMainActive();
            }
            handled = true;
        } else {
            handled = super.onMenuOpened(featureId, menu);
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Handles a new intent delivered to the existing instance; without an account the task is
     * closed. A login bundle is handled as in onCreate, and a new tracker object id refreshes the
     * tracking map. In mode one a tracker-list request opens now if data is loaded, otherwise
     * onLoadFinished opens it later; mode two re-reads the tracker row. setIntent is not called,
     * so getIntent keeps returning the intent from onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        if (account == null) {
            CustomToast.showLong(getApplicationContext(),
                    getString(R.string.Your_account_is_not_connectedD));
            finishAndRemoveTask();
            return;
        }
        {
            Bundle resultBundle = intent.getBundleExtra("BDKYCCNTYKB");
            if (resultBundle != null) {
                boolean result = handleLoginBundle(resultBundle);
                if (!result) {
                    return;
                }
                boolean trackerObjectChanged = resultBundle.containsKey("TRKRITMTCJBIDTMG");
                if (trackerObjectChanged) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentByTag("MPFRGNKRTTPG");
                    if (fragment != null) {
                        trackingMapFragment.refreshIfMainActive();
                    }
                }
            }
        }

        MyApplication application = (MyApplication) getApplicationContext();
        if (application.isModeOne()) {
            {
                Bundle dataBundle = intent.getBundleExtra("BDKYTRKRLSTLNCHTRYE");
                if (dataBundle != null) {
                    launchTrackerList = dataBundle.getBoolean("TRKRLSTLNCHNHTRY");
                    if (dataLoaded) {
                        if (launchTrackerList) {
                            openTrackerList();
                            launchTrackerList = false;
                        }
                    }
                }
            }
        } else if (application.isModeTwo()) {
            loadTrackerState();
        }
        if (usernameView != null) {
            usernameView.setText(username);
        }
    }

    /**
     * The type-10 SystemEvent is posted from here at most once, and not at all once
     * PauseEventRunnable, which sets the same flag, has already posted it.
     */
    @Override
    protected void onPause() {
        if (!pauseEventSent) {
            EventBus.getDefault().post(new SystemEvent(10, 0, 0));
            pauseEventSent = true;
        }
        super.onPause();
    }

    /**
     * Turns push events into dialogs. In mode one, type 105 picks by causeId: 16 shows the pushed
     * text with alert code 10, and 17 and 18 show fixed texts. Types 106 and 107 show the pushed
     * text. All of these are skipped while the application suppresses push dialogs. Mode two shows
     * type 104 without that check.
     */
    @Subscribe
    public void onPushReceiveEvent(PushEvent event) {
        MyApplication application = (MyApplication) getApplicationContext();
        if (application.isModeOne()) {
            switch (event.type) {
                case 105:
                    {
                        if (!application.isPushDialogSuppressed()) {
                            JSONObject json = event.data;
                            // A payload without causeId is ignored, and causeId values other than
                            // 16, 17 and 18 show nothing.
                            if (!json.has("causeId")) {
                                return;
                            }
                            try {
                                int causeId = json.getInt("causeId");
                                if (causeId == 16) {
                                    showAlertWithMessage(10,
                                            event.title, event.message,
                                            R.string.Button_OK, 0);
                                } else if (causeId == 17) {
                                    AppUtils.showOkDialog(MainActivity.this,
                                            getString(R.string.SOS_Message),
                                            getString(R.string.The_tracker_userAs_smart_phone_has_been_thrownD));
                                } else if (causeId == 18) {
                                    AppUtils.showOkDialog(MainActivity.this,
                                            getString(R.string.Message_from_Tracker),
                                            getString(R.string.SENTENCE_Tracker_Phone_Number_Changed));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;

                case 106:
                case 107:
                    {
                        if (!application.isPushDialogSuppressed()) {
                            AppUtils.showOkDialog(MainActivity.this,
                                    event.title, event.message);
                        }
                    }
                    break;

                default:
                    break;
            }
        } else if (application.isModeTwo()) {
            switch (event.type) {
                case 104:
                    {
                        AppUtils.showOkDialog(MainActivity.this, event.title, event.message);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Every return from the stopped state checks notifications again and adds the notification
     * notice if they are off. Unlike onStart, this is not limited to the first start or by the
     * first-run flag.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        {
            MyApplication application = (MyApplication) getApplicationContext();
            if (!areNotificationsEnabled(application)) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment;
                fragment = fragmentManager.findFragmentByTag("DCMNTDGSVCNTFATNFRGTMNGA");
                if (fragment == null) {
                    serviceNotificationDialog = DocumentDialogFragment.newInstance(8, true);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.add(serviceNotificationDialog, "DCMNTDGSVCNTFATNFRGTMNGA");
                    ft.commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onStart and before onResume, so onResume sees the restored value; a
        // missing key reads as false.
        syncRequested = savedInstanceState.getBoolean("RST_MNL_SNC_RQTEDCLT");
    }

    /**
     * Checks the account and requests a database sync once per instance, then does mode-specific
     * work. In mode one, a changed sort order restarts the loader, a pending notification is shown
     * and the restriction check runs; in mode two only the pending notification is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        {
            if (account == null) {
                CustomToast.showLong(getApplicationContext(),
                        getString(R.string.Your_account_is_not_connectedD));
                finish();
                return;
            }
            if (!syncRequested) {
                MyApplication application = (MyApplication) getApplicationContext();
                // With the application's sync flag set, a manual expedited sync is requested
                // unless one is already running. Without the flag, a session fresh from login is
                // reset by removing the account and restarting; otherwise a sync is requested
                // anyway.
                if (application.isSyncFlag()) {
                    boolean syncActive = false;
                    syncActive = ContentResolver.isSyncActive(account,
                            "com.cyvenex.geo_quest.geofamily.database");
                    if (!syncActive) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                        ContentResolver.requestSync(account, "com.cyvenex.geo_quest.geofamily.database", bundle);
                    }
                    CustomToast.showLong(getApplicationContext(),
                            getString(R.string.Please_waitD));
                } else {
                    if (fromLogin) {
                        removeAccount(account, true);
                    } else {
                        {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                            ContentResolver.requestSync(account, "com.cyvenex.geo_quest.geofamily.database", bundle);
                        }
                    }
                }
                // The type-10 SystemEvent is also posted 3000 ms later through PauseEventRunnable.
                handler.postDelayed(pauseEventTask, 3000L);
                syncRequested = true;
            }
            MyApplication application = (MyApplication) getApplicationContext();
            if (application.isModeOne()) {
                int lastSortType = PrefsHelper.getInt2(this,
                        "TRACKER_LIST_SORT_TYPE", 2);
                if (lastSortType != sortType) {
                    sortType = lastSortType;
                    LoaderManager.getInstance(this).restartLoader(1, null, this);
                }
                {
                    // The text is compared with localized string resources, so a pushed title or
                    // message must match the current locale exactly to pick a branch. Apart from
                    // the wrong-installation title, which goes to showServerPreparing, every
                    // branch shows the text in an OK dialog and clears both fields.
                    if (!TextUtils.isEmpty(pushTitle) && !TextUtils.isEmpty(pushMessage)) {
                        if (pushTitle.equals(getString(R.string.Wrong_InstallationD))) {
                            showServerPreparing();
                        } else if ((pushTitle.equals(getString(R.string.Pairing_Fail)) &&
                                pushMessage.equals(getString(R.string.Make_sure_the_counterpart_user_has_signed_up_as_BTrackerB_role_and_logged_inC_then_try_the_Pairing_Request_againD)))
                                || pushMessage.equals(getString(R.string.SENTENCE_You_can_not_pair_because_the_counterpart_user_has_created_an_account_as_the_BControllerB_role))) {
                            AppUtils.showOkDialog(MainActivity.this, pushTitle, pushMessage);
                            pushTitle = null;
                            pushMessage = null;
                        } else if ((pushTitle.equals(getString(R.string.Pairing_Required)) &&
                                pushMessage.equals(getString(R.string.SENTENCE_You_sent_a_pairing_requestC_but_there_is_no_reply)))) {
                            AppUtils.showOkDialog(MainActivity.this, pushTitle, pushMessage);
                            pushTitle = null;
                            pushMessage = null;
                        } else if ((pushTitle.equals(getString(R.string.Counterpart_User_Sign_Up_Required)) &&
                                pushMessage.equals(getString(R.string.SENTENCE_You_are_not_able_to_use_the_app_because_the_counterpart_user_has_not_signed_up_yet)))) {
                            AppUtils.showOkDialog(MainActivity.this, pushTitle, pushMessage);
                            pushTitle = null;
                            pushMessage = null;
                        } else if (pushTitle.equals(getString(R.string.Important_Notice)) &&
                                pushMessage.equals(getString(R.string.SENTENCE_Account_authentication_is_required))) {
                            AppUtils.showOkDialog(MainActivity.this, pushTitle, pushMessage);
                            pushTitle = null;
                            pushMessage = null;
                        } else {
                            AppUtils.showOkDialog(MainActivity.this, pushTitle, pushMessage);
                            pushTitle = null;
                            pushMessage = null;
                        }
                    }
                }
                {
                    checkStatusIfNeeded();
                }
            } else if (application.isModeTwo()) {
                // Mode two follows the same rule: the wrong-installation title goes to
                // showServerPreparing, and any other text is shown once and cleared.
                if (!TextUtils.isEmpty(pushTitle) && !TextUtils.isEmpty(pushMessage)) {
                    if (pushTitle.equals(getString(R.string.Wrong_InstallationD))) {
                        showServerPreparing();
                    } else if (pushTitle.equals(getString(R.string.Important_Notice)) &&
                            pushMessage.equals(getString(R.string.SENTENCE_You_are_logged_in_with_a_new_account))) {
                        AppUtils.showOkDialog(MainActivity.this, pushTitle, pushMessage);
                        pushTitle = null;
                        pushMessage = null;
                    } else if (pushTitle.equals(getString(R.string.Important_Notice)) &&
                            pushMessage.equals(getString(R.string.SENTENCE_Account_authentication_is_required))) {
                        AppUtils.showOkDialog(MainActivity.this, pushTitle, pushMessage);
                        pushTitle = null;
                        pushMessage = null;
                    } else {
                        AppUtils.showOkDialog(MainActivity.this, pushTitle, pushMessage);
                        pushTitle = null;
                        pushMessage = null;
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        {
            outState.putBoolean("RST_MNL_SNC_RQTEDCLT", syncRequested);
        }
    }

    /**
     * On the first start of a fresh instance only, checks battery optimization, notifications, the
     * phone number and SIM, and the auto-revoke exemption, and shows the matching notices.
     * needsAdvise holds back the battery and notification notices during the first run and, in
     * mode one, away from the tracking map.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!wasStopped) {
            MyApplication application = (MyApplication) getApplicationContext();
            boolean isFirstRun = PrefsHelper.getBoolean2(getApplicationContext(),
                    "FIRST_MAIN_ACTIVITY_SINCE_INSTALL_FLAG", true);
            // Advice dialogs are only shown after the first run (and on the tracking map for the controller).
            boolean needsAdvise = application.isModeOne()
                    ? mainMode == 0 && !isFirstRun
                    : application.isModeTwo() && !isFirstRun;
            {
                boolean batteryOptimizationOn = AppUtils.isBatteryOptimizationEnabled(this);
                boolean isPowerSaveOn = AppUtils.isPowerSaveOn(this);
                // The battery notice also needs a manufacturer on a fixed list of six names,
                // compared case-insensitively.
                String manufacturer = android.os.Build.MANUFACTURER;
                boolean restrictionExist = false;
                if (manufacturer.equalsIgnoreCase("samsung")) {
                    restrictionExist = true;
                } else if (manufacturer.equalsIgnoreCase("lge")) {
                    restrictionExist = true;
                } else if (manufacturer.equalsIgnoreCase("google")) {
                    restrictionExist = true;
                } else if (manufacturer.equalsIgnoreCase("xiaomi")) {
                    restrictionExist = true;
                } else if (manufacturer.equalsIgnoreCase("huawei")) {
                    restrictionExist = true;
                } else if (manufacturer.equalsIgnoreCase("sony")) {
                    restrictionExist = true;
                }
                // With neither battery optimization nor power save on, notification 78 is
                // cancelled and no notice is shown. Otherwise the notice (document page 7) appears
                // only when needsAdvise and the manufacturer both match.
                if (!batteryOptimizationOn && !isPowerSaveOn) {
                    AppUtils.cancelTrackerNotification(MainActivity.this, 78, (TrackerItem) null);
                } else if (needsAdvise && restrictionExist) {
                    AppUtils.cancelTrackerNotification(MainActivity.this, 78, (TrackerItem) null);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Fragment fragment;
                    fragment = fragmentManager.findFragmentByTag("DCMNTDGPTMZTNRQRDFRGTMNGA");
                    if (fragment == null) {
                        batteryOptimizationDialog = DocumentDialogFragment.newInstance(7, true);
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.add(batteryOptimizationDialog, "DCMNTDGPTMZTNRQRDFRGTMNGA");
                        ft.commitAllowingStateLoss();
                    }
                }
            }
            {
                if (!areNotificationsEnabled(application) && needsAdvise) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Fragment fragment;
                    fragment = fragmentManager.findFragmentByTag("DCMNTDGSVCNTFATNFRGTMNGA");
                    if (fragment == null) {
                        serviceNotificationDialog = DocumentDialogFragment.newInstance(8, true);
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.add(serviceNotificationDialog, "DCMNTDGSVCNTFATNFRGTMNGA");
                        ft.commitAllowingStateLoss();
                    }
                }
            }
            {
                String prefPhone = application.getPhoneNumber();
                String absPhone;
                boolean sameNumber = false;
                // The number counts as unchanged when either number is empty or both are equal.
                // The device number is read only when a stored number exists, because || stops
                // early. Example: an empty stored number gives no SIM alert here, and the ICCID
                // check below decides.
                if (TextUtils.isEmpty(prefPhone)
                        || TextUtils.isEmpty(absPhone = AppUtils.getOwnPhoneNumber(this))
                        || prefPhone.equals(absPhone)) {
                    sameNumber = true;
                }
                if (!sameNumber) {
                    showAlertWithMessage(14,
                            getString(R.string.Important_Notice),
                            getString(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD)
                                    + "\n\n"
                                    + getString(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD),
                            R.string.Account_Settings, 0);
                } else {
                    if (!application.isIccidMatching()) {
                        String simIccid = application.getIccid();
                        TextUtils.isEmpty(simIccid);
                        if (simIccid.length() >= 18) {
                            showAlertWithMessage(14,
                                    getString(R.string.Important_Notice),
                                    getString(R.string.Android_OS_has_been_newly_updatedD)
                                            + "\n\n"
                                            + getString(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu),
                                    R.string.Account_Settings, 0);
                        } else {
                            showAlertWithMessage(14,
                                    getString(R.string.Important_Notice),
                                    getString(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD)
                                            + "\n\n"
                                            + getString(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD),
                                    R.string.Account_Settings, 0);
                        }
                    }
                }
            }
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // From Android R, if the app is not exempt from automatic permission removal,
                    // alert 15 offers to open that setting.
                    if (!getPackageManager().isAutoRevokeWhitelisted()) {
                        showAlertWithMessage(15,
                                getString(R.string.Important_Notice),
                                getString(R.string.SENTENCE_Since_the_BRemove_permissions_if_app_isnt_used_function),
                                R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        wasStopped = true;
        super.onStop();
    }

    /**
     * Reacts to app-wide SystemEvents by type; event.code and event.data carry details for some
     * types.
     */
    @Subscribe
    public void onSystemEvent(SystemEvent event) {
        int eventCode = event.type;
        MyApplication application = (MyApplication) getApplicationContext();
        switch (eventCode) {
            // Type 1 marks the app as in the foreground. In mode one, with the activity visible,
            // the tracker list inactive and nothing sent before, the event code is forwarded one
            // second later as type 2.
            case 1:
                {
                    inForeground = true;
                    if (isVisible && application.isModeOne() && !TrackerListActivity.isActive
                            && !delayedEventSent) {
                        pendingEventCode = event.code;
                        handler.postDelayed(delayedEventTask, 1000L);
                    }
                }
                break;

            case 3:
                exitActivity();
                break;

            case 6:
                LoaderManager.getInstance(this).restartLoader(1, null, this);
                break;

            case 7:
                application.isModeTwo();
                break;

            case 8:
                showServerPreparing();
                break;

            // Types 9 and 23 share this block; 23 first sets clearingData, so removeAccount wipes
            // and partly restores preferences, and deletes every waypoint row. With code -2, type
            // 9 asks with alert 12 in mode one and uninstalls at once in mode two, and type 23
            // uninstalls. Code -18 shows alert 11 only for type 9 in mode two. Any other code
            // removes the account with a restart.
            case 9:
            case 23:
                {
                    if (eventCode != 9) {
                        clearingData = true;
                        getContentResolver().delete(WaypointContentUri.contentUri,
                                null, null);
                    }
                    int val = event.code;
                    if (val == -2) {
                        if (eventCode == 9) {
                            if (application.isModeOne()) {
                                showAlert(12,
                                        R.string.Important_Notice,
                                        R.string.SENTENCE_Your_phone_number_has_been_changedD_After_reinstalling_the_appC_be_sure_to_save_the_current_settings,
                                        R.string.Button_OK, 0);
                            } else if (application.isModeTwo()) {
                                Intent intent = new Intent(Intent.ACTION_DELETE);
                                intent.setData(Uri.parse
                                        ("package:" + getApplicationContext().getPackageName()));
                                startActivity(intent);
                                removeAccount(account, false);
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_DELETE);
                            intent.setData(Uri.parse
                                    ("package:" + getApplicationContext().getPackageName()));
                            startActivity(intent);
                            removeAccount(account, false);
                        }
                    } else if (val == -18) {
                        if (eventCode == 9 && application.isModeTwo()) {
                            showAlert(11,
                                    R.string.Important_Notice,
                                    R.string.SENTENCE_Your_phone_number_has_been_changedD_Contact_the_counterpart_controller,
                                    R.string.Button_OK, 0);
                        }
                    } else {
                        removeAccount(account, true);
                        finish();
                    }
                }
                break;

            // Type 15 means the account was withdrawn: the user is told, the account is removed
            // without restart and the activity finishes.
            case 15:
                {
                    CustomToast.showLong(getApplicationContext(),
                            getString(R.string.You_have_withdrawn_your_accountD));
                    removeAccount(account, false);
                    finish();
                }
                break;

            // In mode two, type 16 restarts the screen with a new tracker fragment, but not while
            // the track mode is non-zero.
            case 16:
                {
                    if (application.isModeTwo()) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        Fragment fragment = fragmentManager.findFragmentByTag("FRFLSTRKCRTGA");
                        if (fragment != null && trackerItselfFragment.getCurrentTrackMode() != 0) {
                            CustomToast.showLong(getApplicationContext(),
                                    getString(R.string.Not_allowed_during_SOS_or_Track_MeD));
                            return;
                        }
                        LoaderManager.getInstance(this).restartLoader(1, null, this);
                        fragmentManager.popBackStack(null, FragmentManager.
                                POP_BACK_STACK_INCLUSIVE);
                        trackerItselfFragment = TrackerItselfFragment.newInstance();
                        fragmentManager.beginTransaction().
                                replace(fragmentContainer.getId(), trackerItselfFragment,
                                        "FRFLSTRKCRTGA").commitAllowingStateLoss();
                        finish();
                        // finish followed by startActivity(getIntent()) recreates the screen with
                        // the intent from onCreate, since onNewIntent never replaces it.
                        startActivity(getIntent());
                    }
                }
                break;

            // Type 19: code -12 with a String payload stores the phone number and shows the
            // invitation dialog (page 11); code -14 reports a pairing failure.
            case 19:
                {
                    int val = event.code;
                    if (val == -12) {
                        Object data = event.data;
                        if (data instanceof String) {
                            smsRecipient = (String) data;
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            Fragment fragment;
                            fragment = fragmentManager.findFragmentByTag("NNXSTTRKRNVTTNDCFRTMNG");
                            if (fragment == null) {
                                newTrackerDialog = DocumentDialogFragment.newInstance(11, true);
                                FragmentTransaction ft = fragmentManager.beginTransaction();
                                ft.add(newTrackerDialog, "NNXSTTRKRNVTTNDCFRTMNG");
                                ft.commitAllowingStateLoss();
                            }
                        }
                    } else if (val == -14) {
                        AppUtils.showOkDialog(MainActivity.this,
                                getString(R.string.Pairing_Fail),
                                getString(R.string.SENTENCE_You_can_not_pair_because_the_counterpart_user_has_created_an_account_as_the_BControllerB_role));
                    }
                }
                break;

            case 21:
                {
                    if (event.code == 1) {
                        Object data = event.data;
                        if (data instanceof Integer) {
                            ((Integer) data).intValue();
                        }
                    }
                }
                break;

            // Type 24 offers an exit with alert code 8 when the connection is poor, added only if
            // not already showing.
            case 24:
                {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Fragment fragment;
                    fragment = fragmentManager.findFragmentByTag("GDCNRQRDDLGFRGMTGTGDNDASHG");
                    if (fragment == null) {
                        connectionProblemDialog = AlertDialogFragment.
                                newResourceDialog(MainActivity.this,
                                        8,
                                        R.string.Alert,
                                        R.string.Please_exit_and_run_the_app_again_in_good_network_connection_situationD,
                                        R.string.Button_EXIT, 0);
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.add(connectionProblemDialog, "GDCNRQRDDLGFRGMTGTGDNDASHG");
                        ft.commitAllowingStateLoss();
                    }
                }
                break;

            // Type 29 asks for an app update; the positive button of code 9 opens the store page.
            case 29:
                {
                    showAlert(9,
                            R.string.New_Version_Available,
                            R.string.Please_update_your_app_to_the_new_version_for_reliable_behaviorD,
                            R.string.Button_UPDATE, 0);
                }
                break;

            // Type 30 ends the waiting state. All three timers are cancelled, the wrong-install
            // and server-preparing dialogs are removed, and notification 67 is cancelled.
            case 30:
                {
                    handler.removeCallbacks(serverPreparingTask);
                    handler.removeCallbacks(wrongInstallationTask);
                    handler.removeCallbacks(connectionProblemTask);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Fragment fragment;
                    fragment = fragmentManager.findFragmentByTag("WNGNSTATNDLGFRGMTGTGNG");
                    if (fragment != null) {
                        fragmentManager.beginTransaction().remove(wrongInstallDialog).
                                commit();
                    }
                    fragment = fragmentManager.findFragmentByTag("SRVRPRPANGDLGFRGMTGNGGR");
                    if (fragment != null) {
                        fragmentManager.beginTransaction().remove(serverPreparingDialog).
                                commit();
                    }
                    AppUtils.cancelTrackerNotification(MainActivity.this, 67, (TrackerItem) null);
                }
                break;

            // Type 31 does the same cleanup except for the connection timer, then shows the
            // connection-problem notice after 500 ms.
            case 31:
                {
                    handler.removeCallbacks(serverPreparingTask);
                    handler.removeCallbacks(wrongInstallationTask);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Fragment fragment;
                    fragment = fragmentManager.findFragmentByTag("SRVRPRPANGDLGFRGMTGNGGR");
                    if (fragment != null) {
                        fragmentManager.beginTransaction().remove(serverPreparingDialog).
                                commit();
                    }
                    fragment = fragmentManager.findFragmentByTag("WNGNSTATNDLGFRGMTGTGNG");
                    if (fragment != null) {
                        fragmentManager.beginTransaction().remove(wrongInstallDialog).
                                commit();
                    }
                    handler.postDelayed(connectionProblemTask, 500L);
                }
                break;

            // Type 33 asks for a new login; the positive button of alert 13 removes the account
            // and restarts the app.
            case 33:
                {
                    showAlert(13,
                            R.string.Important_Notice,
                            R.string.SENTENCE_Account_authentication_is_required,
                            R.string.Logout, 0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * In mode two, a type-3 event with code 1 checks Google Play services again. It then starts or
     * commands TrackerReportService by the same rule as onActivityResult.
     */
    @Subscribe
    public void onTrackerServiceEvent(TrackerServiceEvent event) {
        int eventCode = event.type;
        MyApplication application = (MyApplication) getApplicationContext();
        if (application.isModeTwo()) {
            if (eventCode == 3) {
                int status = event.code;
                if (status == 1) {
                    {
                        if (!playServicesOk) {
                            return;
                        }
                        // playServicesOk is false during the check and becomes true only on
                        // success. After a failure, later events return at the first test until
                        // onActivityResult or loadTrackerState sets it again.
                        playServicesOk = false;
                        if (checkPlayServices(5)) {
                            playServicesOk = true;
                            if (hasTrackerRecord && !servicePeriodExpired && !pairingPaired) {
                                if (dataLoaded) {
                                    Intent serviceIntent = new Intent(this, TrackerReportService.class);
                                    serviceIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                                    serviceIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 1);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(serviceIntent);
                                    } else {
                                        startService(serviceIntent);
                                    }
                                } else {
                                    Intent serviceIntent = new Intent(this, TrackerReportService.class);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(serviceIntent);
                                    } else {
                                        startService(serviceIntent);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Reports a successful pairing. In mode one this is request type 103 (unless push dialogs are
     * suppressed), with any server message placed before the fixed text; in mode two it is request
     * type 4.
     */
    @Subscribe
    public void onVolleyResultOkEvent(VolleyResultOkEvent event) {
        MyApplication application = (MyApplication) getApplicationContext();

        if (application.isModeOne()) {
            if (event.requestType == 103 && !application.isPushDialogSuppressed()) {
                AppUtils.showOkDialog(MainActivity.this,
                        getString(R.string.Pairing_Success),
                        !TextUtils.isEmpty(event.message) ?
                                event.message + " - " +
                                        getString(R.string.The_counterpart_tracker_device_is_paired_with_your_deviceD) :
                                getString(R.string.The_counterpart_tracker_device_is_paired_with_your_deviceD));
            }
        } else if (application.isModeTwo()) {
            if (event.requestType == 4) {
                AppUtils.showOkDialog(MainActivity.this,
                        getString(R.string.Pairing_Success),
                        getString(R.string.Your_device_has_been_paired_with_the_controller_deviceD)
                                + "\n"
                                + getString(R.string.Try_to_press_the_BI_Am_Fine_HereB_button_to_send_your_current_locationD)
                                + "\n\n"
                                + getString(R.string.SENTENCE_From_now_onC_your_location_and_status_information_will_be_shared));
            }
        }
    }

    /**
     * Reports a failed pairing request. A non-null networkResponse means the server answered with
     * an error, which gives the 'network problem' text; null means no answer arrived, which gives
     * the 'connection problem' text. Other request types leave the title empty, and nothing is
     * shown.
     */
    @Subscribe
    public void onVolleyResultErrorEvent(VolleyResultErrorEvent event) {
        MyApplication application = (MyApplication) getApplicationContext();
        String title = "";
        String message = "";
        if (application.isModeOne()) {
            if (event.requestType == 103 && !application.isPushDialogSuppressed()) {
                title = getString(R.string.Pairing_Fail);
                if (event.error.networkResponse != null) {
                    message = !TextUtils.isEmpty(event.message) ?
                            event.message + " - " +
                                    getString(R.string.Network_problem_occurred_while_in_progressD)
                                    + " " +
                                    getString(R.string.Try_again_laterD) :
                            getString(R.string.Network_problem_occurred_while_in_progressD)
                                    + " " +
                                    getString(R.string.Try_again_laterD);
                } else {
                    message = !TextUtils.isEmpty(event.message) ?
                            event.message + " - " +
                                    getString(R.string.Network_connection_problem_occurred_while_in_progressD)
                                    + " " +
                                    getString(R.string.Try_again_laterD) :
                            getString(R.string.Network_connection_problem_occurred_while_in_progressD)
                                    + " " +
                                    getString(R.string.Try_again_laterD);
                }
            }
        } else if (application.isModeTwo()) {
            switch (event.requestType) {
                case 2:
                case 4:
                case 101:
                case 102:
                    {
                        title = getString(R.string.Pairing_Fail);
                        if (event.error.networkResponse != null) {
                            message = getString(R.string.Network_problem_occurred_while_in_progressD)
                                    + " " +
                                    getString(R.string.Try_again_laterD);
                        } else {
                            message = getString(R.string.Network_connection_problem_occurred_while_in_progressD)
                                    + " " +
                                    getString(R.string.Try_again_laterD);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        if (!TextUtils.isEmpty(title)) {
            AppUtils.showOkDialog(MainActivity.this, title, message);
        }
    }


    /**
     * Loader 1 queries the tracker table. Mode one selects rows whose controller_username is the
     * user, ordered by sortType; mode two selects the user's own row by _id; with neither mode,
     * all rows are loaded. String.valueOf turns a null username into the text "null", which is
     * then used as the query argument.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1:
                {
                    MyApplication application = (MyApplication) getApplicationContext();
                    String selection;
                    if (application.isModeOne()) {
                        selection = "controller_username=?";
                        String[] selectionArgs = new String[]{String.valueOf(application.getUsername())};
                        String sort = null;
                        if (sortType == 1) {
                            // 1 sorts by name, 2 by _id, and any other value passes null, leaving
                            // the order to the provider.
                            sort = "name ASC";
                        } else if (sortType == 2) {
                            sort = "_id ASC";
                        }
                        CursorLoader loader = new CursorLoader
                                (this,
                                        TrackerContentUri.contentUri,
                                        DatabaseColumns.trackerColumns,
                                        selection,
                                        selectionArgs,
                                        sort
                                );
                        return loader;
                    } else if (application.isModeTwo()) {
                        selection = "username=?";
                        String[] selectionArgs = new String[]{String.valueOf(application.getUsername())};
                        CursorLoader loader = new CursorLoader
                                (this,
                                        TrackerContentUri.contentUri,
                                        DatabaseColumns.trackerColumns,
                                        selection,
                                        selectionArgs,
                                        "_id ASC"
                                );
                        return loader;
                    }
                    String sort = null;
                    if (sortType == 1) {
                        sort = "name ASC";
                    } else if (sortType == 2) {
                        sort = "_id ASC";
                    }
                    return new CursorLoader(this,
                            TrackerContentUri.contentUri,
                            DatabaseColumns.trackerColumns,
                            null,
                            null,
                            sort);
                }
        }
        return null;
    }

    /**
     * Applies each tracker load, starting with pairedTrackerCount taken from the row count. With
     * rows, mode one opens a pending tracker list or offers the rating prompt, and mode two takes
     * a single row as the user's record. With no rows the record flags are cleared. The finally
     * block then marks data as loaded, refreshes the hosted fragment and sends PersistentService
     * its task code.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data == null) {
            return;
        }
        switch (loader.getId()) {
            case 1:
                {
                    pairedTrackerCount = data.getCount();
                    MyApplication application = (MyApplication) getApplicationContext();
                    TrackerItem trackerItem = null;
                    try {
                        if (trackerAdapter != null && pairedTrackerCount > 0) {
                            trackerAdapter.changeCursor(data);
                            if (application.isModeOne()) {
                                if (launchTrackerList) {
                                    openTrackerList();
                                    launchTrackerList = false;
                                } else if (data.moveToFirst()
                                        && TrackerItem.fromCursor(data).isPaidUserAndValidServicePeriodUser()
                                        && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != 1
                                        && hotchemi.android.rate.AppRate.with(this).shouldShowRateDialog()) {
                                    // Reached when no tracker list is pending and the first row
                                    // belongs to a paid user with a valid period. Google Play
                                    // services must not be reported missing (result 1 is
                                    // SERVICE_MISSING), and AppRate's own conditions must be met.
                                    showRatingDialog();
                                }
                            } else if (application.isModeTwo()) {

                                // In mode two, only exactly one row makes a record, and the flags
                                // come from the TrackerItem built from it.
                                if (pairedTrackerCount == 1) {
                                    hasTrackerRecord = true;
                                    if (data.moveToFirst()) {
                                        trackerItem = TrackerItem.fromCursor(data);
                                        pairingPaired = trackerItem.
                                                billingData.getPairingState() == 2;
                                        servicePeriodExpired = trackerItem.isServicePeriodExpired();
                                        if (trackerItem.isPaidUserAndValidServicePeriodUser()
                                                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != 1
                                                && hotchemi.android.rate.AppRate.with(this).shouldShowRateDialog()) {
                                            showRatingDialog();
                                        }
                                    }
                                } else {
                                    hasTrackerRecord = false;
                                    servicePeriodExpired = false;
                                }
                            }
                        } else {
                            hasTrackerRecord = false;
                            trackerAdapter.changeCursor(data);
                            if (application.isModeTwo()) {
                                servicePeriodExpired = false;
                            }
                            // With the sync flag set and no rows in mode two, a type-4 SystemEvent
                            // is posted while the activity is not visible.
                            if (application.isSyncFlag() && !isVisible
                                    && !application.isModeOne() && application.isModeTwo()) {
                                EventBus.getDefault().post(new SystemEvent(4, 0, 0));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The sync flag is cleared after any load, including one that threw, so
                        // the waiting state set up in onResume ends here.
                        if (application.isSyncFlag()) {
                            application.setSyncFlag(false);
                        }
                        dataLoaded = true;
                        Fragment fragment;
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        if (application.isModeOne()) {

                            if (mainMode == 0) {
                                fragment = fragmentManager.findFragmentByTag("MPFRGNKRTTPG");
                                if (fragment != null) {
                                    trackingMapFragment.refreshIfMainActive();
                                }
                            } else if (mainMode == 1) {
                                fragment = fragmentManager.findFragmentByTag("MPFRCNFGTPE");
                                if (fragment != null) {
                                    geofenceMapFragment.refreshTrackerList();
                                }
                            }
                            {
                                // Mode one sends task code 1 to PersistentService after every
                                // load, starting it if needed.
                                Intent serviceIntent = new Intent
                                        (this, PersistentService.class);
                                serviceIntent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", 1);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(serviceIntent);
                                } else {
                                    startService(serviceIntent);
                                }
                            }

                        } else if (application.isModeTwo()) {

                            int taskCode;
                            {
                                fragment = fragmentManager.findFragmentByTag("FRFLSTRKCRTGA");
                                if (fragment != null) {
                                    if (playServicesOk && hasTrackerRecord) {
                                        trackerItselfFragment.updateTrackerItem(trackerItem, true);
                                    } else {
                                        trackerItselfFragment.updateTrackerItem(trackerItem, false);
                                    }
                                }
                            }
                            {
                                // Mode-two task code. No single row gives 12, and a paired row
                                // gives 22. An unpaired row gives 11 when expired, 13 when the
                                // application lacks a user object id or username, and 22
                                // otherwise. Example: unpaired, not expired, with a user id gives
                                // 22, which goes only to a running service.
                                if (trackerItem != null) {
                                    if (!pairingPaired) {
                                        if (servicePeriodExpired) {
                                            taskCode = 11;
                                        } else {
                                            if (TextUtils.isEmpty(application.getUserObjectId()) ||
                                                    TextUtils.isEmpty(application.getUsername())) {
                                                taskCode = 13;
                                            } else {
                                                taskCode = 22;
                                            }
                                        }
                                    } else {
                                        taskCode = 22;
                                    }
                                } else {
                                    taskCode = 12;
                                }
                                if (taskCode == 22) {
                                    if (AppUtils.isServiceRunning(this, PersistentService.class)) {
                                        Intent serviceIntent = new Intent
                                                (this, PersistentService.class);
                                        serviceIntent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY",
                                                taskCode);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            startForegroundService(serviceIntent);
                                        } else {
                                            startService(serviceIntent);
                                        }
                                    }
                                } else {
                                    Intent serviceIntent = new Intent
                                            (this, PersistentService.class);
                                    serviceIntent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY",
                                            taskCode);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(serviceIntent);
                                    } else {
                                        startService(serviceIntent);
                                    }
                                }
                            }

                        }
                    }
                }
                break;

            default:
                break;
        }
    }


    /**
     * Drops the adapter's cursor when the loader is reset, so the adapter no longer holds the
     * closed cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case 1:
                {
                    trackerAdapter.changeCursor(null);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Decides what follows a wrong-installation signal. An application pendingCount of 3 or 4
     * removes both the wrong-install and server-preparing dialogs and stops. Otherwise the
     * wrong-install alert (code 5, whose positive button and cancel run uninstallApp) is added if
     * not present.
     */
    private class WrongInstallationRunnable implements Runnable {
        @Override
        public void run() {
            {
                MainActivity activity = handler.activityRef.get();
                if (activity != null) {
                    MyApplication application = (MyApplication)
                            activity.getApplicationContext();
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    if (application.pendingCount == 3 ||
                            application.pendingCount == 4) {
                        {
                            Fragment fragment;
                            fragment = fragmentManager.findFragmentByTag("WNGNSTATNDLGFRGMTGTGNG");
                            if (fragment != null) {
                                fragmentManager.beginTransaction().remove(activity.wrongInstallDialog).
                                        commit();
                            }
                            fragment = fragmentManager.findFragmentByTag("SRVRPRPANGDLGFRGMTGNGGR");
                            if (fragment != null) {
                                fragmentManager.beginTransaction().remove(activity.serverPreparingDialog).
                                        commit();
                            }
                        }
                        return;
                    }

                    Fragment fragment;
                    fragment = fragmentManager.findFragmentByTag("WNGNSTATNDLGFRGMTGTGNG");
                    if (fragment == null) {
                        {
                            activity.wrongInstallDialog = AlertDialogFragment.
                                    newResourceDialog(activity, 5,
                                            R.string.Wrong_InstallationD,
                                            R.string.The_installation_is_wrongDAre_you_sureQ,
                                            R.string.Button_UNINSTALL, 0);
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.add(activity.wrongInstallDialog, "WNGNSTATNDLGFRGMTGTGNG");
                            ft.commitAllowingStateLoss();
                        }
                    }
                }
            }
        }
    }

    /**
     * Repeats while the server is being prepared. A pendingCount of 3 or 4 clears both dialogs and
     * ends the cycle. A missing network or a wrong-install dialog already showing also ends it,
     * without clearing, because those returns skip the reschedule. At 100 retry attempts,
     * notification 67 is cancelled, the counter reset and a retry scheduled. The server-preparing
     * alert is then added if absent.
     */
    private class ServerPreparingRunnable implements Runnable {
        @Override
        public void run() {
            MainActivity activity = handler.activityRef.get();
            if (activity != null) {
                MyApplication application = (MyApplication) activity.
                        getApplicationContext();
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                if (application.pendingCount == 3 ||
                        application.pendingCount == 4) {
                    {
                        activity.handler.removeCallbacks(activity.wrongInstallationTask);
                        Fragment fragment;
                        fragment = fragmentManager.findFragmentByTag("WNGNSTATNDLGFRGMTGTGNG");
                        if (fragment != null) {
                            fragmentManager.beginTransaction().remove(activity.wrongInstallDialog).
                                    commit();
                        }
                        fragment = fragmentManager.findFragmentByTag("SRVRPRPANGDLGFRGMTGNGGR");
                        if (fragment != null) {
                            fragmentManager.beginTransaction().remove(activity.serverPreparingDialog).
                                    commit();
                        }
                    }
                    return;
                }
                if (!AppUtils.isNetworkAvailable(activity.getApplicationContext())) {
                    return;
                }
                {
                    Fragment fragment;
                    fragment = fragmentManager.findFragmentByTag("WNGNSTATNDLGFRGMTGTGNG");
                    if (fragment != null) {
                        return;
                    }
                }
                if (application.retryAttempts == 100) {
                    AppUtils.cancelTrackerNotification(activity, 67, (TrackerItem) null);
                    application.retryAttempts = 0;
                    application.scheduleRetry(COMMON_STATIC_VALUES.INSTALL_RETRY_DELAY);
                }
                {
                    Fragment fragment;
                    fragment = fragmentManager.findFragmentByTag("SRVRPRPANGDLGFRGMTGNGGR");
                    if (fragment == null) {
                        {
                            // With power save on, the alert explains that mode and gets a second
                            // button. That button arrives as onNegative2 code 6 and opens a help
                            // page.
                            if (AppUtils.isPowerSaveOn(activity)) {
                                String message = activity.getString(R.string.
                                        SENTENCE_If_BPower_saveB_mode_is_activatedC_the_app_is_not_able_to_connect_to_the_server_properly);
                                {
                                    activity.serverPreparingDialog = AlertDialogFragment.
                                            newTextDialog(activity, 6,
                                                    activity.getString(R.string.Server_PreparingDD),
                                                    message,
                                                    R.string.Button_EXIT_APP, R.string.Button_LEARN);
                                }
                            } else {
                                String message = activity.getString(R.string.Please_waitD) +
                                        "\n" + activity.getString
                                        (R.string.The_server_is_currently_being_preparedD);
                                {
                                    activity.serverPreparingDialog = AlertDialogFragment.
                                            newTextDialog(activity, 6,
                                                    activity.getString(R.string.Server_PreparingDD),
                                                    message,
                                                    R.string.Button_EXIT_APP, 0);
                                }
                            }
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.add(activity.serverPreparingDialog, "SRVRPRPANGDLGFRGMTGNGGR");
                            ft.commitAllowingStateLoss();
                        }
                    }
                }
                // Example: with a timeout of 10000 ms, the first run comes 10000 ms after onCreate
                // and later runs every 8000 ms.
                activity.handler.postDelayed(activity.serverPreparingTask,
                        ThemeColors.serverTimeoutMillis - 2000L);
            }
        }
    }

    /**
     * Shows the connection-problem notice posted after a type-31 SystemEvent.
     */
    private class ConnectionProblemRunnable implements Runnable {
        @Override
        public void run() {
            MainActivity activity = handler.activityRef.get();
            if (activity != null) {
                AppUtils.showOkDialog(activity, activity.getString
                        (R.string.Server_Connection_Problem),
                        activity.getString(R.string.The_connection_to_the_server_is_not_currently_goodD) +
                                activity.getString(R.string.Please_run_the_app_again_in_a_little_whileD));
            }
        }
    }

    /**
     * Sets delayedEventSent before posting, so onSystemEvent schedules no further copy.
     */
    private class DelayedEventRunnable implements Runnable {
        @Override
        public void run() {
            MainActivity activity = handler.activityRef.get();
            if (activity != null) {
                activity.delayedEventSent = true;
                EventBus.getDefault().post(new SystemEvent(2, activity.pendingEventCode, 0));
            }
        }
    }

    /**
     * Follows a 'not good' rating with alert 3, whose positive button composes the feedback
     * e-mail.
     */
    private class FeedbackRunnable implements Runnable {
        @Override
        public void run() {
            MainActivity activity = handler.activityRef.get();
            if (activity != null) {
                {
                    activity.showAlert(3,
                            R.string.Feedback,
                            R.string.SENTENCE_Please_inform_us_of_any_inconvenience_or_bug,
                            R.string.Button_WRITE, R.string.Button_CANCEL);
                }
            }
        }
    }

    /**
     * Posts the type-10 SystemEvent 3000 ms after the sync request in onResume and sets
     * pauseEventSent, so onPause does not post it again.
     */
    private class PauseEventRunnable implements Runnable {
        @Override
        public void run() {
            MainActivity activity = handler.activityRef.get();
            if (activity != null) {
                EventBus.getDefault().post(new SystemEvent(10, 0, 0));
                activity.pauseEventSent = true;
            }
        }
    }

    /**
     * Ends the 2000 ms double-back window.
     */
    private class BackPressResetRunnable implements Runnable {
        @Override
        public void run() {
            MainActivity activity = handler.activityRef.get();
            if (activity != null) {
                activity.backPressedOnce = false;
            }
        }
    }

    /**
     * Shows the tracker notice (page 13, variant 0) when help was asked for without a network; it
     * is added only if its tag is absent.
     */
    private class TrackerNoticeRunnable implements Runnable {
        @Override
        public void run() {
            MainActivity activity = handler.activityRef.get();
            if (activity != null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                Fragment fragment;
                fragment = fragmentManager.findFragmentByTag("NTRKVRNMNTRQRMNTDCFRMNTGTCTNK");
                if (fragment == null) {
                    {
                        activity.trackerNoticeDialog = DocumentDialogFragment.newInstanceWithVariant(13,
                                true, 0);
                        activity.trackerNoticeDialog.show(fragmentManager, "NTRKVRNMNTRQRMNTDCFRMNTGTCTNK");
                    }
                }
            }
        }
    }

    /**
     * Static, so the handler itself does not keep the activity alive. The activity is reached
     * through activityRef, which returns null once the activity has been collected.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        MainHandler(Looper looper, MainActivity activity) {
            super(looper);
            activityRef = new WeakReference<>(activity);
        }
    }


    /**
     * Deletes the installation record through AppUtils; showServerPreparing calls this before its
     * other steps.
     */
    private void initServices() {
        AppUtils.deleteParseInstallation(getApplicationContext());
    }

    private void onSessionReset() {
    }
}
