/*
 * Holds process-wide state for the app: account values that are decrypted from preferences at
 * start-up and re-encrypted by each setter, per-tracker maps (some mirrored to preferences, some
 * kept only in memory), and activity open, resumed and foreground flags kept up to date by the
 * lifecycle callbacks. onCreate works in a fixed order: read preferences, create the Timer and the
 * main-looper handler, set up TLS and Parse, load the maps, register network listeners, decrypt
 * the account values, start the alarm or the report service, and get the analytics instance last.
 * The installation-association retry is a loop: retryInstallAssociation or a failure calls
 * scheduleRetry, the Timer posts message 1, and handleRetryMessage counts attempts and then
 * reschedules, calls retryInstallAssociation again, or gives up at 100.
 */
package com.cyvenex.geo_quest.geofamily;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import config.COMMON_STATIC_VALUES;

import crypto.CipherUtils;

import events.SystemEvent;

import app.network.WifiNetworkCallback;

import app.notify.NotificationHelper;

import network.RequestQueues;

import app.settings.PrefsHelper;

import app.util.AppUtils;
import app.util.CustomToast;

import com.cyvenex.geo_quest.geofamily.account.AccountAuthActivity;
import com.cyvenex.geo_quest.geofamily.account.AccountChangeActivity;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.database.GeoQuestDbHelper;
import com.cyvenex.geo_quest.geofamily.parsepush.NetworkChangeReceiver;
import com.cyvenex.geo_quest.geofamily.swversion.SwUpdateVersion;
import com.cyvenex.geo_quest.geofamily.trackeritself.TrackerReportService;
import com.cyvenex.geo_quest.geofamily.trackerlist.TrackerListActivity;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.greenrobot.eventbus.EventBus;

public class MyApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
	
	/**
	 * The runtime class's simple name. onCreate appends "1" to it and passes it to
	 * AppUtils.startForegroundServiceCompat.
	 */
	private final String className = this.getClass().getSimpleName();
	private String username;
	private String secretKey;
	private String authToken;
	private String userObjectId;
	private String createdTimestamp;
	/**
	 * Starts as the empty string rather than null, and clearSession resets it to the empty string
	 * as well, so getPhoneNumber returns null only if null is set or decrypted.
	 */
	private String phoneNumber = "";
	private String iccid;
	private String withdrawnTimestamp;
	private int operationMode;
	/**
	 * Compared with the stored ICCID by isIccidMatching. This class only reads it.
	 */
	public String currentIccid;
	public int pendingCount = 0;
	public boolean isStartDeferred = false;
	public boolean isStartRequested = false;
	public boolean isStartCompleted = false;
	
	/**
	 * Mirrored to the LOGIN_STATUS preference by setLoginStatus. clearSession zeroes only this
	 * in-memory copy.
	 */
	private int loginStatus;
	/**
	 * Replaced in onCreate by the NOTI_COUNT_MAP preference, read with a null default, so it can
	 * be null afterwards. Each accessor below checks for null, and each change writes the whole
	 * map back.
	 */
	private Map<Integer, Integer> notificationCounts = new HashMap<>();
	/**
	 * Replaced in onCreate by the TRKR_PRVCY_PRMSSN_TM_VLD_MAP preference. The put and remove
	 * methods write the whole map back after each change.
	 */
	private Map<Integer, Boolean> privacyPermissionMap = new HashMap<>();
	/**
	 * Kept in memory only and never persisted. clearTrackerStatusMap sets it to null, and
	 * putTrackerStatus creates it again on the next write.
	 */
	private Map<String, Integer> trackerStatusMap = new HashMap<>();
	/**
	 * Kept in memory only. Removing a key here also removes the same key from trackerStatusMap,
	 * and clearing this map clears that one too.
	 */
	private Map<String, Boolean> trackerFlagMap = new HashMap<>();
	/**
	 * Replaced in onCreate by the TRKS_SW_UPDT_VRS_MP preference. putSwUpdateVersion writes it
	 * back, and a null version removes the key.
	 */
	private Map<String, Integer> swUpdateVersionMap = new HashMap<>();
	/**
	 * Replaced in onCreate by the TRKRS_SS_RG_ST_MAP preference. putRegistrationStatus writes it
	 * back, and a null value removes the key.
	 */
	private Map<Integer, Integer> registrationStatusMap = new HashMap<>();
	
	/**
	 * Set by onActivityCreated and cleared by onActivityDestroyed, so each is true between
	 * creation and destruction of a matching activity, not just while it is visible.
	 */
	private boolean isAccountAuthOpen = false;
	private boolean isAccountChangeOpen = false;
	private boolean isMainActivityOpen = false;
	/**
	 * Follows onActivityStarted and onActivityStopped instead, so it is true only while
	 * TrackerListActivity is started.
	 */
	private boolean isTrackerListOpen = false;
	
	private TrackerItem currentTracker = null;
	/**
	 * Changed only through setActivityForeground, which the activity calls itself. It is separate
	 * from mainActivityResumed, which the lifecycle callbacks maintain.
	 */
	private boolean mainActivityForeground = false;
	private boolean mainActivityResumed = false;
	private boolean activityForeground = false;
	private boolean syncFlag = false;
	/**
	 * Chooses between the two branches of handleRetryMessage: true runs the counted association
	 * retry, false only checks whether an installation object id was ever saved.
	 */
	private boolean installRetryActive = false;

	private TrackerItem selectedTracker = null;
	/**
	 * Created lazily by getOrCreateNotificationHelper. getNotificationHelper returns null until
	 * that has run once.
	 */
	private NotificationCompat.Builder notificationHelper = null;
	/**
	 * Created only on API 26 and above (initPreferenceHelper in onCreate), so it stays null on
	 * older systems.
	 */
	private NotificationHelper preferenceHelper = null;
	private GeoQuestDbHelper database = null;
	private RequestQueues locationHelper = null;
	
	/**
	 * Assigned as the very last step of onCreate. isActivated tests it, and getAnalyticsLogger
	 * needs it to be non-null.
	 */
	private GoogleAnalytics appComponent;
	private Tracker analyticsLogger;

	private WifiNetworkCallback networkCallback = null;  // 네트워크 상태 변경 콜백
	private NetworkChangeReceiver networkReceiver = null;  // GPS/WiFi 상태 변경 리시버

	public boolean isNetworkReady = false;
	public boolean isNetworkChecked = false;

	/**
	 * Counts online association retries. It is capped at 100, which stops the loop because
	 * handleRetryMessage acts only below 100. It is set back to 50 when an offline pass finds 90
	 * or more, and to 0 by the early returns of retryInstallAssociation and after a failed
	 * background save.
	 */
	public int retryAttempts = 0;
	/**
	 * Created in onCreate and cancelled in onTerminate. Its tasks run on the Timer's own thread,
	 * so they only post a message instead of doing the work themselves.
	 */
	private Timer scheduler;
	/**
	 * Non-null while a retry is pending. scheduleRetry refuses to add a second one, so at most one
	 * retry message is ever queued.
	 */
	private TimerTask retryTask = null;


	/**
	 * Bound to the main looper, so handleRetryMessage runs on the main thread, where it can show
	 * toasts and post UI events.
	 */
	private RetryHandler messageHandler;

	private static class RetryHandler extends Handler {

		/**
		 * Holds the application weakly. If it has been collected, handleMessage drops the message.
		 */
		private final WeakReference<MyApplication> applicationRef;

		RetryHandler(Looper looper, MyApplication application) {
			super(looper);
			applicationRef = new WeakReference<>(application);
		}

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);

			final MyApplication app = applicationRef.get();
			if (app != null) {
				app.handleRetryMessage(message);
			}
		}
	}

	/**
	 * Handles only what == 1, the message posted by the retry TimerTask. Any other code is
	 * ignored.
	 */
	private void handleRetryMessage(Message msg) {
		switch (msg.what) {
			case 1: {
				// The task has already run. This clears retryTask so that the scheduleRetry calls
				// below are not refused by its non-null check.
				cancelRetry();

				String errorMsg;
				if (isInstallRetryActive()) {
					// When offline, or when 100 attempts are reached, nothing is scheduled here
					// and the loop stops until something else calls scheduleRetry or
					// retryInstallAssociation.
					if (AppUtils.isNetworkAvailable(this) && retryAttempts < 100) {
						ParseObject parseInstallation = ParseInstallation.getCurrentInstallation();
						String objectId = parseInstallation.getObjectId();
						// Checked a second time. It can differ from the check above only if
						// connectivity changes between the two calls.
						boolean isConnect = AppUtils.isNetworkAvailable(this);
						// An empty objectId means the installation has not been saved to the
						// server yet. Online passes are counted; offline passes are not.
						if (TextUtils.isEmpty(objectId)) {
							if (isConnect) {
								retryAttempts++;
								// Example: with 99 attempts this pass makes 100, which is kept at
								// 100. The user gets SystemEvent 8 if MainActivity is in front,
								// otherwise a toast and notification 67. The final failure is then
								// sent to analytics.
								if (retryAttempts >= 100) {
									retryAttempts = 100;
									if (isMainActivityForeground()) {
										EventBus.getDefault().post(new SystemEvent(8, 0, 0));
									} else {
										errorMsg = getString(R.string.You_need_to_uninstall_and_reinstall_this_app_in_good_network_connection_situationD);
										CustomToast.showLong(getApplicationContext(), errorMsg);
										String title = getString(R.string.Wrong_InstallationD);
										AppUtils.showTrackerNotification(this, title, errorMsg, "", 67, null);
									}
									// The label joins username, app version, SDK level and device
									// model with ", ". getAnalyticsLogger needs onCreate to have
									// finished.
									Tracker fa = getAnalyticsLogger();
									fa.send(new HitBuilders.EventBuilder()
										.setCategory("TestLog")
										.setAction("InstallAssociation-FinalFail-ObjectIdNull")
										.setLabel(getUsername() + ", " + getAppVersionName() + ", " + Build.VERSION.SDK_INT + ", " + Build.MODEL)
										.setValue(1L).build());
								} else {
									scheduleRetry(COMMON_STATIC_VALUES.INSTALL_RETRY_DELAY);
								}
							} else {
								// An offline pass does not count. Once 90 or more attempts have
								// built up, the counter drops to 50 and the user is asked once to
								// restart, by SystemEvent 24 or a toast. A new retry is scheduled
								// either way.
								if (retryAttempts >= 90) {
									retryAttempts = 50;
									if (isMainActivityOpen()) {
										EventBus.getDefault().post(new SystemEvent(24, 0, 0));
									} else {
										errorMsg = getString(R.string.Please_exit_and_run_the_app_again_in_good_network_connection_situationD);
										CustomToast.showLong(getApplicationContext(), errorMsg);
									}
								}
								
								scheduleRetry(COMMON_STATIC_VALUES.INSTALL_RETRY_DELAY);
							}
						} else if (isConnect) {
							// The installation exists and the device is online. Below 100
							// attempts, retryInstallAssociation runs again, which checks the
							// device token and re-links the installation to the user.
							retryAttempts++;
							if (retryAttempts >= 100) {
								retryAttempts = 100;
								if (isMainActivityForeground()) {
									EventBus.getDefault().post(new SystemEvent(8, 0, 0));
								} else {
									errorMsg = getString(R.string.You_need_to_uninstall_and_reinstall_this_app_in_good_network_connection_situationD);
									CustomToast.showLong(getApplicationContext(), errorMsg);
									String title = getString(R.string.Wrong_InstallationD);
									AppUtils.showTrackerNotification(this, title, errorMsg, "",
											67, null);
								}
								// The final-failure analytics action separates a missing device
								// token from simply hitting the retry limit.
								String eventCode;
								String deviceToken = (String)parseInstallation.get("deviceToken");
								if (!TextUtils.isEmpty(deviceToken)) {
									eventCode = "InstallAssociation-FinalFail-MaxRetrial";
								} else {
									eventCode = "InstallAssociation-FinalFail-deviceTokenNull";
								}

								Tracker fa = getAnalyticsLogger();
								fa.send(new HitBuilders.EventBuilder()
									.setCategory("TestLog")
									.setAction(eventCode)
									.setLabel(getUsername() + ", " + getAppVersionName() + ", " + Build.VERSION.SDK_INT + ", " + Build.MODEL + ", " + objectId)
									.setValue(1L).build());
							} else {
							
								String deviceToken = (String)parseInstallation.get("deviceToken");
								String gcmSenderId = (String)parseInstallation.get("GCMSenderId");
								retryInstallAssociation();
							}
						} else {
							// The installation exists but the device is offline: a new retry is
							// scheduled without counting an attempt.
							scheduleRetry(COMMON_STATIC_VALUES.INSTALL_RETRY_DELAY);
						}
					}
				} else if (TextUtils.isEmpty(PrefsHelper.getString2(this, "PRS_INSTL_OBJ_ID", ""))) {
					if (isMainActivityForeground()) {
						EventBus.getDefault().post(new SystemEvent(31, 0, 0));
					} else {
						errorMsg = getString(R.string.The_connection_to_the_server_is_not_currently_goodD);
						CustomToast.showLong(getApplicationContext(), errorMsg);
						String tracker = getString(R.string.Server_Connection_Problem);
						String content = errorMsg + getString(R.string.Please_run_the_app_again_in_a_little_whileD);
						AppUtils.showTrackerNotification(this, tracker, content, "", 53, null);
					}
				}

			}
			break;

			default:
				break;
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Reset on every process start.
		isStartCompleted = false;
		// Defaults are applied before any preference below is read.
		PrefsHelper.resetDefaults(getApplicationContext());
		username = PrefsHelper.getString2(getApplicationContext(), "ACCOUNT_USERNAME", "");
		loginStatus = PrefsHelper.getInt2(getApplicationContext(), "LOGIN_STATUS", 0);
		operationMode = PrefsHelper.getInt2(getApplicationContext(), "PRS_USR_OPR_MD", 0);
		if (isModeOne()) {
		} else if (isModeTwo()) {
		}
		// The Timer and the handler must exist before anything can call scheduleRetry, so they are
		// created before Parse and the network listeners are set up.
		scheduler = new Timer();
		messageHandler = new RetryHandler(Looper.getMainLooper(), this);
		try {
			// Updates the security provider through Google Play services and then builds a TLSv1.2
			// context. Any of the listed failures is only printed, and the finally block below
			// runs the rest of start-up regardless.
			com.google.android.gms.security.ProviderInstaller.installIfNeeded(getApplicationContext());
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, null);
			sslContext.createSSLEngine();
		} catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e) {
			e.printStackTrace();
		} finally {
			prepareInit();
			// Parse has to be initialised before ParseInstallation or ParseUser are used anywhere,
			// including the retry loop.
			initParse();
			
			int sdk = Build.VERSION.SDK_INT;
			if(sdk >= 26) initPreferenceHelper();
			// These loads replace the empty maps created by the field initialisers. Because a null
			// default is passed, a missing preference can leave a map null, which every accessor
			// allows for.
			notificationCounts = PrefsHelper.getIntMap(getApplicationContext(), "NOTI_COUNT_MAP", null);
			privacyPermissionMap = PrefsHelper.getBooleanMap(getApplicationContext(), "TRKR_PRVCY_PRMSSN_TM_VLD_MAP", null);
			swUpdateVersionMap = PrefsHelper.getStringIntMap(getApplicationContext(), "TRKS_SW_UPDT_VRS_MP");
			// The default SwUpdateVersion object is written only when the key is absent, so a
			// value saved later is never overwritten at start-up.
			if (!PrefsHelper.getPrefs(getApplicationContext()).contains("SW_UPDT_VRS_STT_OBJ")) {
				SwUpdateVersion ssv = new SwUpdateVersion(2151, 2);
				PrefsHelper.putObject(getApplicationContext(), "SW_UPDT_VRS_STT_OBJ", ssv);
			}
			registrationStatusMap = PrefsHelper.getIntMap(getApplicationContext(), "TRKRS_SS_RG_ST_MAP", null);

			int targetSdkVersion = getApplicationContext().getApplicationInfo().targetSdkVersion;
			ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
			// From API 24 the default-network callback is used. Below that, a request covering
			// cellular and Wi-Fi transports is registered. A callback left from an earlier
			// registration is unregistered first so that only one is active.
			if(sdk >= 24) {
				if (cm != null) {
					if (networkCallback != null) {
						cm.unregisterNetworkCallback(networkCallback);
					}
					networkCallback = new WifiNetworkCallback(this);
					cm.registerDefaultNetworkCallback(networkCallback);  // Wi-Fi/모바일 네트워크 변화 감지
				}
			} else { // Android 7.0 미만
				if (cm != null) {
					if (networkCallback != null) {
						cm.unregisterNetworkCallback(networkCallback);
					}
					networkCallback = new WifiNetworkCallback(this);
					NetworkRequest.Builder builder = new NetworkRequest.Builder();
					builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
					builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
					cm.registerNetworkCallback(builder.build(), networkCallback);
				}
			}
			// From API 26 most implicit broadcasts reach only receivers registered at runtime, so
			// the Wi-Fi, location-provider, power and battery actions are registered here in code.
			if (sdk >= 26) {
				if (networkReceiver != null) unregisterReceiver(networkReceiver);
				networkReceiver = new NetworkChangeReceiver();
				IntentFilter filter = new IntentFilter();
				// WiFi 상태 변화 감지
				filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
				// 위치 서비스 상태 변화 감지
				filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
				// 핸드폰 전원 상태 변화 감지
				filter.addAction(Intent.ACTION_SHUTDOWN);						// 폰의 전원이 차단되기 直前에 broadcasting 되는 intent
				filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");	// 폰의 전원이 차단되기 直前에 broadcasting 되는 intent
				filter.addAction("com.htc.intent.action.QUICKBOOT_POWEROFF");	// 폰의 전원이 차단되기 直前에 broadcasting 되는 intent
				filter.addAction(Intent.ACTION_BATTERY_LOW);
				filter.addAction(Intent.ACTION_BATTERY_OKAY);
				filter.addAction("android.intent.action.QUICKBOOT_POWERON");
				filter.addAction("com.htc.intent.action.QUICKBOOT_POWERON");
				registerReceiver(networkReceiver, filter);
			}

			// secretKey is decrypted first because every later value is decrypted with it. An
			// exception from any decrypt skips the rest of this block, leaving the later fields
			// unset, and jumps to the finally block.
			try {
				String keySalt = PrefsHelper.getString2(getApplicationContext(), "PRS_USR_KY_SLT", "");
				if (!TextUtils.isEmpty(keySalt)) {
					secretKey = CipherUtils.decrypt("ENCRYPTION_KEY_PLACEHOLDER", keySalt);
				}
				
				String createdTs = PrefsHelper.getString2(getApplicationContext(), "PRS_USR_CRT_TS_STR", "");
				if (!TextUtils.isEmpty(createdTs)) {
					createdTimestamp = CipherUtils.decrypt(secretKey, createdTs);
				}
				
				String phoneNumberTemp = PrefsHelper.getString2(getApplicationContext(), "PRS_USR_PHN_NMBR", "");
				if (!TextUtils.isEmpty(phoneNumberTemp)) {
					phoneNumber = CipherUtils.decrypt(secretKey, phoneNumberTemp);
				}
				
				String withdrawnTs = PrefsHelper.getString2(getApplicationContext(), "PRS_USR_WTHDRN_TS_STR", "");
				if (!TextUtils.isEmpty(withdrawnTs)) {
					withdrawnTimestamp = CipherUtils.decrypt(secretKey, withdrawnTs);
				}
				
				String iccidTemp = PrefsHelper.getString2(getApplicationContext(), "PRS_USR_ICCID", "");
				if (!TextUtils.isEmpty(iccidTemp)) {
					iccid = CipherUtils.decrypt(secretKey, iccidTemp);
				}
				
				String authTk = PrefsHelper.getString2(getApplicationContext(), "PRS_AUTH_TK", "");
				if (!TextUtils.isEmpty(authTk)) {
					authToken = CipherUtils.decrypt(secretKey, authTk);
				}
				
				String usr_obj_id_str = PrefsHelper.getString2(getApplicationContext(), "PRS_USR_OBJ_ID", "");
				if (!TextUtils.isEmpty(usr_obj_id_str)) {
					userObjectId = CipherUtils.decrypt(secretKey, usr_obj_id_str);
				}

				// The alarm, notification-count and report-service steps run only for a stored
				// account, meaning both a user object id and a username are present.
				if (!TextUtils.isEmpty(getUserObjectId()) && !TextUtils.isEmpty(getUsername())) {
					// Runs only when alarm 1 is not already pending. Notification counts are
					// cleared, and then either alarm 1 is scheduled or the daily tasks run at
					// once, depending on isDailyCheckDue.
					if (!TopLevelOverallReceiver.hasPendingAlarm(this, 1)) {
						clearNotificationCounts();

						String logMsg = "API: " + sdk;
						String packageName = this.getPackageName();
						PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
						if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
							logMsg += ", BatOptimization: ON";
						} else {
							logMsg += ", BatOptimization: OFF";
						}

						if (TopLevelOverallReceiver.isDailyCheckDue()) {
							TopLevelOverallReceiver.scheduleDailyAlarm(this, 1);
						} else {
							TopLevelOverallReceiver.runDailyTasks(this);
						}
					}

					// In operation mode 2 with a saved installation id, TrackerReportService is
					// started as a foreground service. This happens only if a tracker item matches
					// the username, its service period has not expired, and the service is not
					// already running.
					if (isModeTwo()) {
						String installObjectId = PrefsHelper.getString2(getApplicationContext(), "PRS_INSTL_OBJ_ID", "");
						if(!TextUtils.isEmpty(installObjectId)) {
							TrackerItem currentTracker = AppUtils.findTrackerItemByUsername(getApplicationContext(), getUsername());
							if (currentTracker != null) {
								if (!currentTracker.isServicePeriodExpired()) {
									if (!AppUtils.isServiceRunning(getApplicationContext(), TrackerReportService.class)) {
										Intent intent = new Intent(getApplicationContext(), TrackerReportService.class);
										AppUtils.startForegroundServiceCompat(getApplicationContext(), intent, className + "1");
									}
								}
							}
						}
					}
				}
			} catch (ActivityNotFoundException e) {
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Always runs, even after a decrypt failure. Because the analytics instance is
				// fetched last, isActivated becomes true only at the end of onCreate.
				registerActivityLifecycleCallbacks(this);
				appComponent = GoogleAnalytics.getInstance(this);
			}
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// Only MainActivity and the two account activities are tracked. Other activity types do
		// not change these flags.
		if (activity instanceof MainActivity) {
			isMainActivityOpen = true;
		}
		if (activity instanceof AccountAuthActivity) {
			isAccountAuthOpen = true;
		}
		if (activity instanceof AccountChangeActivity) {
			isAccountChangeOpen = true;
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (activity instanceof MainActivity) {
			isMainActivityOpen = false;
		}
		if (activity instanceof AccountAuthActivity) {
			isAccountAuthOpen = false;
		}
		if (activity instanceof AccountChangeActivity) {
			isAccountChangeOpen = false;
		}
	}
	
	@Override
	public void onActivityPaused(Activity activity) {
		// mainActivityResumed is true from onResume to onPause of MainActivity, which is the
		// window isMainScreenVisible reports.
		if (activity instanceof MainActivity) {
			mainActivityResumed = false;
		}
	}
	
	@Override
	public void onActivityResumed(Activity activity) {
		if(activity instanceof MainActivity){
			mainActivityResumed = true;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// The tracker-list flag follows start and stop, so it is true while that screen is
		// visible, not for the whole life of the activity.
		if (activity instanceof TrackerListActivity) {
			isTrackerListOpen = true;
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (activity instanceof TrackerListActivity) {
			isTrackerListOpen = false;
		}
	}

	private void prepareInit() {
	}
	
	/**
	 * Android calls onTerminate only in emulated process environments. On devices the callback,
	 * receiver and Timer stay registered until the process dies.
	 */
	@Override 
	public void onTerminate() {
		cancelRetry();
		// A cancelled java.util.Timer accepts no new tasks, so scheduleRetry after this point
		// would throw IllegalStateException.
		scheduler.cancel();

		ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= 24) {
			if (cm != null && networkCallback != null) {
				cm.unregisterNetworkCallback(networkCallback);
				networkCallback = null;
			}
		} else { // Android 7.0 미만
			if (cm != null && networkCallback != null) {
				cm.unregisterNetworkCallback(networkCallback);
				networkCallback = null;
			}
		}
		if (sdk >= 26) {
			if (networkReceiver != null) {
				unregisterReceiver(networkReceiver);
				networkReceiver = null;
			}
		}

		super.onTerminate();
	}

	/**
	 * Returns the empty string if the package lookup fails. The analytics labels include this
	 * value.
	 */
	public String getAppVersionName() {
		String versionName = "";
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;
	}
	
	/**
	 * Returns 0 for a null map, a missing key or a null value, so callers cannot tell "unknown"
	 * from a stored 0.
	 */
	public Integer getTrackerStatus(String prangsts) {
		int status = 0;
		
		if (trackerStatusMap != null && trackerStatusMap.containsKey(prangsts)) {
			Integer integer = trackerStatusMap.get(prangsts);
			status = integer == null ? 0 : integer;
		}
		
		return status;
	}

	/**
	 * Unlike getTrackerStatus, this returns null when the map or the key is missing.
	 */
	public Integer getSwUpdateVersion(String fromPhone) {
		if (swUpdateVersionMap != null && swUpdateVersionMap.containsKey(fromPhone)) {
			return swUpdateVersionMap.get(fromPhone);
		}
		return null;
	}
	
	/**
	 * Returns a new list of the keys, so the caller may change it freely. It returns null, not an
	 * empty list, when the map is null or empty, as do getRegistrationKeys and
	 * getNotificationKeys.
	 */
	public List<String> getSwUpdateTrackerKeys() {
		if (swUpdateVersionMap != null && swUpdateVersionMap.size() != 0) {
			Set<String> keys = swUpdateVersionMap.keySet();
			return new ArrayList<>(keys);
		}
		
		return null;
	}
	
	public List<Integer> getRegistrationKeys() {
		if (registrationStatusMap != null && registrationStatusMap.size() != 0) {
			Set<Integer> keys = registrationStatusMap.keySet();
			return new ArrayList<>(keys);
		}
		
		return null;
	}
	
	public Integer getRegistrationStatus(Integer key) {
		if (registrationStatusMap != null && registrationStatusMap.containsKey(key)) {
			return registrationStatusMap.get(key);
		}
		
		return null;
	}
	
    /**
     * The TRKRS_PRNGSTS_MAP map is not cached in memory. Each call reads the whole map from
     * preferences, changes it and writes all of it back, starting from an empty map if none is
     * stored.
     */
    public void putPrangstsEntry(String key, Integer value) {
		final Map<String, Integer> prangstsMap = PrefsHelper.getStringIntMap(getApplicationContext(), "TRKRS_PRNGSTS_MAP");
    	Map<String, Integer> rprgstsMapTemp = prangstsMap != null ? prangstsMap : new HashMap<>();
    	
    	rprgstsMapTemp.put(key, value);
        PrefsHelper.putStringIntMap(getApplicationContext(), "TRKRS_PRNGSTS_MAP", rprgstsMapTemp);
    }
    
    public void removePrangstsEntry(String key) {
		final Map<String, Integer> prangstsMap = PrefsHelper.getStringIntMap(getApplicationContext(), "TRKRS_PRNGSTS_MAP");
		// The map is written back only when the key was present, so removing an absent key never
		// touches preferences. The same holds for the sscad and ssst-time maps below.
		if (prangstsMap != null && prangstsMap.containsKey(key)) {
	    	prangstsMap.remove(key);
            PrefsHelper.putStringIntMap(getApplicationContext(), "TRKRS_PRNGSTS_MAP", prangstsMap);
		}
    }

    public void removeSscadEntry(String key) {
		final Map<String, Integer> sscadMap = PrefsHelper.getStringIntMap(getApplicationContext(), "TRKRS_SSCAD_MAP");
		if (sscadMap != null && sscadMap.containsKey(key)) {
	    	sscadMap.remove(key);
            PrefsHelper.putStringIntMap(getApplicationContext(), "TRKRS_SSCAD_MAP", sscadMap);
		}
    }
    
    public void putTrackerStatus(String key, Integer value) {
    	if(trackerStatusMap == null) trackerStatusMap = new HashMap<>();
    	trackerStatusMap.put(key, value);
    }
    
    /**
     * After this call the map is null, so getTrackerStatus returns 0 for every key until
     * putTrackerStatus creates it again.
     */
    private void clearTrackerStatusMap() {
    	if (trackerStatusMap == null) return;
    	
		trackerStatusMap.clear();
    	trackerStatusMap = null;
    }
    
    /**
     * The status map is cleared only when the flag map is non-null. If the flag map is already
     * null, this returns before clearTrackerStatusMap.
     */
    public void clearTrackerFlags() {
    	if (trackerFlagMap == null) return;
    	
		trackerFlagMap.clear();
    	trackerFlagMap = null;
		
		clearTrackerStatusMap();
    }
    
    /**
     * Empties the in-memory map and stores null under NOTI_COUNT_MAP. If the map is already null,
     * the method returns early and the preference is left as it was.
     */
    public void clearNotificationCounts() {
    	if (notificationCounts == null) return;
    	
		notificationCounts.clear();
		
        PrefsHelper.putIntMap(getApplicationContext(), "NOTI_COUNT_MAP", null);
    }

    /**
     * A null value means removal. Removing a missing key returns without writing. Any other change
     * stores the whole map under TRKRS_SS_RG_ST_MAP.
     */
    public void putRegistrationStatus(Integer key, Integer value) {
    	if (value != null) {
        	if (registrationStatusMap == null) registrationStatusMap = new HashMap<>();
        	registrationStatusMap.put(key, value);
    	} else {
    		if (registrationStatusMap == null || !registrationStatusMap.containsKey(key)) return;
    		
    		registrationStatusMap.remove(key);
    	}
    	
        PrefsHelper.putIntMap(getApplicationContext(), "TRKRS_SS_RG_ST_MAP", registrationStatusMap);
    }
    
    public void removeTrackerStatus(String key) {
		// Only the in-memory status is removed. Nothing about tracker status is persisted.
		if(trackerStatusMap != null && trackerStatusMap.containsKey(key)) trackerStatusMap.remove(key);
    }
    
    public void removeTrackerFlag(String key) {
		// The status for the same key is dropped only when a flag existed for it.
		if(trackerFlagMap != null && trackerFlagMap.containsKey(key)) {
			trackerFlagMap.remove(key);
			removeTrackerStatus(key);
		}
    }
    
    public void putTrackerFlag(String key, boolean flag) {
    	if(trackerFlagMap == null) trackerFlagMap = new HashMap<>();
    	trackerFlagMap.put(key, flag);
    }
    
    /**
     * Each call rewrites the whole NOTI_COUNT_MAP preference, not just the one entry.
     */
    public void putNotificationCount(int key, int value) {
    	if(notificationCounts == null) notificationCounts = new HashMap<>();
    	notificationCounts.put(key, value);
        PrefsHelper.putIntMap(getApplicationContext(), "NOTI_COUNT_MAP", notificationCounts);
    }
    
    /**
     * Returns 0 when the map, the key or the value is missing.
     */
    public int getNotificationCount(int key) {
		Integer count = 0;
    	if(notificationCounts != null && notificationCounts.containsKey(key)) {
			count = notificationCounts.get(key);
    	}
    	
    	return count == null ? 0 : count;
    }
    
    public void removeNotificationCount(int key) {
    	if(notificationCounts != null && notificationCounts.containsKey(key)) {
    		notificationCounts.remove(key);
            PrefsHelper.putIntMap(getApplicationContext(), "NOTI_COUNT_MAP", notificationCounts);
    	}
    }
    
	public List<Integer> getNotificationKeys() {
		if(notificationCounts != null && notificationCounts.size() != 0) { 
			Set<Integer> set = notificationCounts.keySet();
			return new ArrayList<>(set);
		}

		return null;
	}

	/**
	 * Follows the same rules as putRegistrationStatus: a null version removes the key, and the map
	 * is stored under TRKS_SW_UPDT_VRS_MP.
	 */
	public void putSwUpdateVersion(String key, Integer version) {
		if (version != null) {
			if (swUpdateVersionMap == null) swUpdateVersionMap = new HashMap<>();
			swUpdateVersionMap.put(key, version);
		} else {
			if (swUpdateVersionMap == null || !swUpdateVersionMap.containsKey(key)) return;

			swUpdateVersionMap.remove(key);
		}

		PrefsHelper.putStringIntMap(getApplicationContext(), "TRKS_SW_UPDT_VRS_MP", swUpdateVersionMap);
	}

    public void setLoginStatus(int status) {
    	loginStatus = status;
        PrefsHelper.putInt(getApplicationContext(), "LOGIN_STATUS", status);
    }

	public void putPrivacyPermission(int key, boolean value) {
    	if (privacyPermissionMap == null) privacyPermissionMap = new HashMap<>();
    	privacyPermissionMap.put(key, value);
        PrefsHelper.putBooleanMap(getApplicationContext(), "TRKR_PRVCY_PRMSSN_TM_VLD_MAP", privacyPermissionMap);
    }

    /**
     * A missing key and a stored false both give false. putTrackerFlag(key, false), as used by
     * updatePairingRequest, still keeps the key, so a later removeTrackerFlag also drops its
     * status.
     */
    public boolean isTrackerFlagSet(String phonenumber) {
    	boolean isFlagOn = false;
    	
		if(trackerFlagMap != null && trackerFlagMap.containsKey(phonenumber)) {
			Boolean flag = trackerFlagMap.get(phonenumber);

			isFlagOn = flag == null ? false : flag;
    	}

    	return isFlagOn;
    }

	public boolean isPrivacyGranted(int key) {
		boolean isPrivacyGranted = false;
		
		if(privacyPermissionMap != null && privacyPermissionMap.containsKey(key)) {
			Boolean flag = privacyPermissionMap.get(key);

			isPrivacyGranted = (flag != null && flag) ? true : false;
    	}
    	
    	return isPrivacyGranted;
    }

    /**
     * Returns null for an empty map. Otherwise it returns the live field rather than a copy, so a
     * caller's changes reach it but reach preferences only on the next put or remove.
     */
    public Map<Integer, Boolean> getPrivacyPermissionMap() {
		return (privacyPermissionMap == null || privacyPermissionMap.size() == 0) ? null : privacyPermissionMap;
	}

    public void removeSsstTime(String key) {
		final Map<String, Long> ssstTimeMap = PrefsHelper.getStringLongMap(getApplicationContext(), "TRKRS_SSSTTM_MAP", null);
		if (ssstTimeMap != null && ssstTimeMap.containsKey(key)) {
	    	ssstTimeMap.remove(key);
            PrefsHelper.putStringLongMap(getApplicationContext(), "TRKRS_SSSTTM_MAP", ssstTimeMap);
		}
    }

    public void removePrivacyPermission(int key) {
		if(privacyPermissionMap != null && privacyPermissionMap.containsKey(key)) {
			privacyPermissionMap.remove(key);
	        PrefsHelper.putBooleanMap(getApplicationContext(), "TRKR_PRVCY_PRMSSN_TM_VLD_MAP", privacyPermissionMap);
		}
    }

    /**
     * The Tracker is created once from R.xml.global_tracker, under the lock. appComponent is
     * assigned at the end of onCreate, so a call before then would dereference null.
     */
    public synchronized Tracker getAnalyticsLogger() {
        if (analyticsLogger == null) {
        	analyticsLogger = appComponent.newTracker(R.xml.global_tracker);
        }
        
        return analyticsLogger;
    }
    
    public void initParse() {
		// The local datastore is enabled before Parse.initialize. The development or production
		// application id and client key are chosen by isDevBuild, and both point at the same
		// server URL with a trailing slash.
		Parse.enableLocalDatastore(this);
		
		if (COMMON_STATIC_VALUES.isDevBuild()) {
			Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.dev_parse_app_id))
				.clientKey(getString(R.string.dev_parse_client_key))
				.server(COMMON_STATIC_VALUES.PARSE_SERVER_URL + "/")
				.build());
		} else {
			Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(COMMON_STATIC_VALUES.PARSE_SERVER_URL + "/")
				.build());
		}

        // Automatic anonymous users are enabled. The default ACL is an empty ACL that also grants
        // the current user access, so new objects get no public access but the creating user can
        // reach them.
        ParseUser.enableAutomaticUser();
        ParseACL.setDefaultACL(new ParseACL(), true);
	}

	public NotificationCompat.Builder getOrCreateNotificationHelper() {
		if (notificationHelper == null) {
			notificationHelper = new NotificationCompat.Builder(getApplicationContext());
		}

		return notificationHelper;
	}

	public NotificationCompat.Builder getNotificationHelper() {
		return notificationHelper;
	}

	public TrackerItem getCurrentTracker() {
		return currentTracker;
	}

	public void setCurrentTracker(TrackerItem currentTracker) {
		this.currentTracker = currentTracker;
	}

	public String getUsername() {
		return username;
	}

    public void setUsername(String username) {
    	this.username = username;
        PrefsHelper.putString(getApplicationContext(), "ACCOUNT_USERNAME", username);
    }

	public TrackerItem getSelectedTracker() {
		return selectedTracker;
	}
	
	public void setSelectedTracker(TrackerItem selectedTracker) {
		this.selectedTracker = selectedTracker;
	}

	public GeoQuestDbHelper getDatabase() {
		return database;
	}

	public void setDatabase(GeoQuestDbHelper database) {
		this.database = database;
	}
	
	public String getAuthToken() {
		return authToken;
	}
	
	/**
	 * Every encrypted setter follows the same pattern: the plain value stays in memory, and the
	 * value encrypted with secretKey goes to preferences. If encryption throws, memory is updated
	 * but the stored value keeps the old ciphertext.
	 */
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
		try {
            String encryptInput = CipherUtils.encrypt(secretKey, authToken);
            PrefsHelper.putString(getApplicationContext(), "PRS_AUTH_TK", encryptInput);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getUserObjectId() {
		return userObjectId;
	}
	
	public void setUserObjectId(String userObjectId) {
		this.userObjectId = userObjectId;
		try {
            String encryptInput = CipherUtils.encrypt(secretKey, userObjectId);
            PrefsHelper.putString(getApplicationContext(), "PRS_USR_OBJ_ID", encryptInput);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getCreatedTimestamp() {
		return createdTimestamp;
	}
	
	public void setCreatedTimestamp(String createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
		try {
            String encryptInput = CipherUtils.encrypt(secretKey, createdTimestamp);
            PrefsHelper.putString(getApplicationContext(), "PRS_USR_CRT_TS_STR", encryptInput);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
		try {
			String encryptInput = CipherUtils.encrypt(secretKey, phoneNumber);
			PrefsHelper.putString(getApplicationContext(), "PRS_USR_PHN_NMBR", encryptInput);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getWithdrawnTimestamp() {
		return withdrawnTimestamp;
	}
	
	public void setWithdrawnTimestamp(String withdrawnTimestamp) {
		this.withdrawnTimestamp = withdrawnTimestamp;
		try {
			String encryptInput = CipherUtils.encrypt(secretKey, withdrawnTimestamp);
            PrefsHelper.putString(getApplicationContext(), "PRS_USR_WTHDRN_TS_STR", encryptInput);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getIccid() {
		return iccid;
	}
	
	public void setIccid(String iccid) {
		this.iccid = iccid;
		try {
			String encryptInput = CipherUtils.encrypt(secretKey, iccid);
            PrefsHelper.putString(getApplicationContext(), "PRS_USR_ICCID", encryptInput);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: a stored "A" with an empty currentIccid gives true, "A" with "A" gives true, and
	 * "A" with "B" gives false.
	 */
	public boolean isIccidMatching() {
		// 저장된 iccid나 현재 iccid가 없으면, 또는 둘이 같으면 true
		if (TextUtils.isEmpty(getIccid()) || TextUtils.isEmpty(currentIccid) || getIccid().equals(currentIccid)) {
			return true;
		} else {
			return false;
		}
	}

	public String getSecretKey() {
		return secretKey;
	}
	
	/**
	 * Stored encrypted under PRS_USR_KY_SLT with the same constant key string that onCreate uses
	 * to decrypt it. Values already stored stay encrypted with the earlier key, so the secret key
	 * must be set before the other encrypted setters are called.
	 */
	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
		try {
            String encryptInput = CipherUtils.encrypt("ENCRYPTION_KEY_PLACEHOLDER", secretKey);
            PrefsHelper.putString(getApplicationContext(), "PRS_USR_KY_SLT", encryptInput);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int getLoginStatus() {
		return loginStatus;
	}
	
	public NotificationHelper getPreferenceHelper() {
		return preferenceHelper;
	}
	
	private void initPreferenceHelper() {
		if (preferenceHelper == null) preferenceHelper = new NotificationHelper(this);
	}

	public RequestQueues getLocationHelper() {
		return locationHelper;
	}

	public void setLocationHelper(RequestQueues locationHelper) {
		this.locationHelper = locationHelper;
	}

	public int getOperationMode() {
		return operationMode;
	}

	/**
	 * Persisted under PRS_USR_OPR_MD. isModeZero, isModeOne and isModeTwo compare against this
	 * in-memory copy.
	 */
	public void setOperationMode(int operationMode) {
		this.operationMode = operationMode;
		PrefsHelper.putInt(getApplicationContext(), "PRS_USR_OPR_MD", operationMode);
	}

	public boolean isMainActivityOpen() {
		return isMainActivityOpen;
	}

	public boolean isMainActivityForeground() {
		return mainActivityForeground;
	}

	public boolean isMainActivityResumed() {
		return mainActivityResumed;
	}

	/**
	 * Only MainActivity and TransparentActivity are recorded. Calls for any other activity are
	 * ignored. isActivityForeground is true if either of the two is in front.
	 */
	public void setActivityForeground(Activity activity, boolean isForeground) {
		if (activity instanceof MainActivity) {
			mainActivityForeground = isForeground;
		} else if(activity instanceof TransparentActivity){
			activityForeground = isForeground;
		}
	}

	public boolean isAccountAuthOpen() {
		return isAccountAuthOpen;
	}

	public boolean isAccountChangeOpen() {
		return isAccountChangeOpen;
	}

	public boolean isTrackerListOpen() {
		return isTrackerListOpen;
	}

	public boolean isActivityForeground() {
		return mainActivityForeground || activityForeground;
	}

	/**
	 * Set by MainActivity in mode two once its screen is up; nothing reads them yet.
	 */
	public boolean mainScreenShown = false;
	public boolean loginScreenShown = false;
	private String accountTokenType = null;

	public void setAccountTokenType(String accountTokenType) {
		this.accountTokenType = accountTokenType;
	}

	/**
	 * Push dialogs are held back on the main screen while the tracker list is open, because
	 * TrackerListActivity shows the same push results itself.
	 */
	public boolean isPushDialogSuppressed() {
		return isTrackerListOpen;
	}

	/**
	 * Drops the in-memory account values and per-tracker maps before the stored preferences are
	 * wiped (MainActivity.backupPreferences). The username and the operation mode stay, as they
	 * are written back there.
	 */
	public void clearSession() {
		secretKey = null;
		authToken = null;
		userObjectId = null;
		createdTimestamp = null;
		phoneNumber = "";
		iccid = null;
		withdrawnTimestamp = null;
		loginStatus = 0;
		notificationCounts = new HashMap<>();
		privacyPermissionMap = new HashMap<>();
		swUpdateVersionMap = new HashMap<>();
		registrationStatusMap = new HashMap<>();
		clearTrackerFlags();
	}

	/**
	 * Power-state bookkeeping of NetworkChangeReceiver (flagR: a shutdown was seen; flagQ and
	 * flagP: the status push after power-on) and the relogin marker of TrackersCheckWorker.
	 */
	public boolean flagP = false;
	public boolean flagQ = false;
	public boolean flagR = false;
	public boolean includeReloggedIn = false;

	/**
	 * 0 while no account name is stored, that is after install or after the app's data were
	 * cleared and before the start screens ran a login again; 1 otherwise.
	 */
	public int getInitState() {
		return TextUtils.isEmpty(username) ? 0 : 1;
	}

	/**
	 * True once onCreate has finished its set-up (getting the analytics instance is its last step).
	 */
	public boolean isActivated() {
		return appComponent != null;
	}

	/**
	 * Pushes that arrive while no screen is in front are handed to the push job at once rather
	 * than first becoming a notification.
	 */
	public boolean isPushSignalHandlingEnabled() {
		return true;
	}

	/**
	 * Name of an account whose sign-up or login is still in progress. No such state is kept, so
	 * this is always empty.
	 */
	public String getPendingAccount() {
		return "";
	}

	/**
	 * Error dialogs of the map screen are held back the same way as push dialogs, because
	 * TrackerListActivity shows the same request results itself.
	 */
	public boolean isErrorDialogSuppressed() {
		return isTrackerListOpen;
	}

	/**
	 * The main (map) screen is showing: MainActivity is between resume and pause.
	 */
	public boolean isMainScreenVisible() {
		return mainActivityResumed;
	}

	/**
	 * The controller's pairing screen (the tracker list) is showing.
	 */
	public boolean isPairingScreenVisible() {
		return isTrackerListOpen;
	}

	/**
	 * A screen of the app that can hold the tracker's pairing dialog is in front (the same test
	 * TransparentActivity makes before posting SystemEvent 25).
	 */
	public boolean isPairingDialogVisible() {
		return isActivityForeground();
	}

	/**
	 * Listeners the map screen clears on leaving; nothing else sets or reads them.
	 */
	private Object mapFragmentListener = null;
	private Object trackerUpdateListener = null;

	public void setMapFragmentListener(Object mapFragmentListener) {
		this.mapFragmentListener = mapFragmentListener;
	}

	public void setTrackerUpdateListener(Object trackerUpdateListener) {
		this.trackerUpdateListener = trackerUpdateListener;
	}

	public boolean isSyncFlag() {
		return syncFlag;
	}

	public void setSyncFlag(boolean syncFlag) {
		this.syncFlag = syncFlag;
	}

	/**
	 * The delay is in milliseconds. The task runs on the Timer thread and only posts message 1 to
	 * the main-looper handler. While a task is pending, further calls return without scheduling
	 * anything.
	 */
	public void scheduleRetry(long delay) {
		if (retryTask != null) return;

		retryTask = new TimerTask() {
			@Override
			public void run() {
				final Message message = Message.obtain(messageHandler);
				message.what = 1;
				messageHandler.sendMessage(message);
			}
		};

		scheduler.schedule(retryTask, delay);
	}

	public void cancelRetry() {
		if (retryTask != null) {
			// TimerTask.cancel stops a run that has not happened yet. For a task that has already
			// run, this only clears the reference so that scheduleRetry works again.
			retryTask.cancel();
			retryTask = null;
		}
	}

	public boolean isModeZero() {
		return (operationMode == 0) ? true : false;
	}

	public boolean isModeOne() {
		return (operationMode == 1) ? true : false;
	}

	public boolean isModeTwo() {
		return (operationMode == 2) ? true : false;
	}

	/**
	 * No second controller role is kept (the operation modes are 0, 1 and 2), so this is false.
	 */
	public boolean isSECOND_CONTROLLER_MODE() {
		return false;
	}

	/**
	 * State of the installation association as TransparentActivity sees it: 1 and 2 force an
	 * update (2 after a new install), 4 means the saved installation id matches.
	 */
	public int installationState = 0;
	/**
	 * Login bookkeeping of the connectivity job (MyAppJobIntentService): true until its first pass
	 * after the process start, whether a new login is needed, and whether one succeeded.
	 */
	public boolean loginOnStartup = true;
	public boolean loginRequired = false;
	public boolean loggedIn = false;
	private int statusColor = 0;

	public void setStatusColor(int statusColor) {
		this.statusColor = statusColor;
	}

	public boolean isInstallRetryActive() {
		return installRetryActive;
	}

	public void setInstallRetryActive(boolean installRetryActive) {
		this.installRetryActive = installRetryActive;
	}

	/**
	 * Links the Parse installation to the signed-in user. Without a network connection or a user
	 * object id, it marks the retry loop active, cancels notification 67, resets the counter and
	 * returns without scheduling a retry.
	 */
	public void retryInstallAssociation() {
		String errorMsg;
		if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
			setInstallRetryActive(true);
			AppUtils.cancelTrackerNotification(this, 67, (TrackerItem) null);
			retryAttempts = 0;

			errorMsg = getString(R.string.Network_connection_problemD_Try_again_laterD);
			CustomToast.showLong(getApplicationContext(), errorMsg);

			return;
		} else if (TextUtils.isEmpty(getUserObjectId())) {
			setInstallRetryActive(true);
			AppUtils.cancelTrackerNotification(this, 67, (TrackerItem) null);
			retryAttempts = 0;
			return;
		}
		
		// A null or empty eventCode at the finally block means success, and the installation is
		// linked. Any other value names the failure sent to analytics, and a retry is scheduled.
		String eventCode = null;
		String errorInfo = "";
		String objectId = "";
		String deviceToken = "";
		
		ParseObject parseInstallation = ParseInstallation.getCurrentInstallation();
		try {
			if (parseInstallation != null) {
				// With no object id yet, the installation is saved synchronously. save() blocks
				// the calling thread until the server answers. If the id is still empty
				// afterwards, eventCode keeps "InstallAssociation-ObjectIdNull".
				if (TextUtils.isEmpty(parseInstallation.getObjectId())) {
					eventCode = "InstallAssociation-ObjectIdNull";
					errorInfo = getUsername() + ", " + getAppVersionName() + ", " + Build.VERSION.SDK_INT + ", " + Build.MODEL;
					parseInstallation.save();
					objectId = parseInstallation.getObjectId();
					if (TextUtils.isEmpty(objectId)) {
						// 저장 후에도 objectId가 없으면 ObjectIdNull로 기록
					} else {
						eventCode = "";
						deviceToken = (String)parseInstallation.get("deviceToken");
						if (TextUtils.isEmpty(deviceToken)) {
							eventCode = "InstallAssociation-deviceTokenNull";
							errorInfo = getUsername() + ", " + getAppVersionName() + ", " + Build.VERSION.SDK_INT + ", " + Build.MODEL + ", " + objectId;
						}
					}
				} else {
					// The installation already exists. If its device token is present, eventCode
					// stays null and the link step below runs.
					objectId = parseInstallation.getObjectId();
					if (TextUtils.isEmpty((String)parseInstallation.get("deviceToken"))) {
						eventCode = "InstallAssociation-deviceTokenNull";
						errorInfo = getUsername() + ", " + getAppVersionName() + ", " + Build.VERSION.SDK_INT + ", " + Build.MODEL + ", " + objectId;
					}
				}
			} else {
				eventCode = "InstallAssociation-InstallationNull";
				errorInfo = getUsername() + ", " + getAppVersionName() + ", " + Build.VERSION.SDK_INT + ", " + Build.MODEL;
			}
		} catch (ParseException e) {
			e.printStackTrace();
			// errorInfo keeps whatever was set before the exception, possibly the empty string,
			// and is used as the analytics label.
			eventCode = "InstallAssociation-ObjectIdNull-ParseException";
		} finally {
            // Success path: the sender id is added and the installation is saved in the
            // background. Only after that save succeeds does ParseDotComApi2.updateInstallation
            // send the auth token, installation id and user object id.
            if (TextUtils.isEmpty(eventCode) && parseInstallation != null) {
                final String createdObjectId = parseInstallation.getObjectId();
                parseInstallation.put("GCMSenderId", getString(R.string.fcm_sender_id));
                parseInstallation.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            try {
                                ParseDotComApi2 pdapi1 = new ParseDotComApi2();
								pdapi1.updateInstallation(getApplicationContext(), getAuthToken(), 
                                		createdObjectId, getUserObjectId());
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                // If the update call throws, the loop is marked active. A retry is
                                // scheduled only when online; offline, the user just gets a toast.
                                setInstallRetryActive(true);
                                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
									scheduleRetry(COMMON_STATIC_VALUES.INSTALL_RETRY_DELAY);
                                } else {
                                    String errorMsg = getString(R.string.Network_connection_problemD_Try_again_laterD);
                                    CustomToast.showLong(getApplicationContext(), errorMsg);
                                }
                            }
                        } else {
                        	// A failed background save turns the loop off and resets the counter.
                        	// The retry scheduled here therefore reaches the else branch of
                        	// handleRetryMessage, which only checks the saved installation id
                        	// preference.
                        	setInstallRetryActive(false);
                        	scheduleRetry(COMMON_STATIC_VALUES.INSTALL_RETRY_DELAY);

                        	retryAttempts = 0;

                            Tracker fa = getAnalyticsLogger();
                            fa.send(new HitBuilders.EventBuilder()
                                .setCategory("TestLog")
								.setAction("InstallAssociation-ParseException")
                                .setLabel(getUsername() + ", " + getAppVersionName() + ", " +
									Build.VERSION.SDK_INT + ", " + Build.MODEL + ", " + createdObjectId)
                                .setValue(e.getCode()).build());
                        }
                    }
                });
            } else {
                // Failure path: the event code and label go to analytics, the loop is marked
                // active, and the next pass of handleRetryMessage counts an attempt.
                Tracker fa = getAnalyticsLogger();
                fa.send(new HitBuilders.EventBuilder()
                    .setCategory("TestLog")
                    .setAction(eventCode)
                    .setLabel(errorInfo)
                    .setValue(1L).build());

                setInstallRetryActive(true);
                scheduleRetry(COMMON_STATIC_VALUES.INSTALL_RETRY_DELAY);
            }
		}
    }

	/**
	 * Grace periods of a withdrawn account (AccountAuthActivity). The app stores no grace flag,
	 * so no grace applies.
	 */
	public boolean hasSevenDayGrace() {
		return false;
	}

	public boolean hasThirtyDayGrace() {
		return false;
	}

	/**
	 * The account name last used on this device; empty when none has signed up or logged in here
	 * (SignUpEssenceFragment then shows the intro text).
	 */
	public String getSignUpHistory() {
		return getUsername();
	}

	/**
	 * Set while the controller's current-location request (TrackerReportService command 9) waits
	 * for its fix; the next location status notification then reports it.
	 */
	public boolean currentLocationRequested = false;

	/** When set, TrackerReportService skips the privacy-permission bookkeeping of each report. */
	public boolean privacyCheckSuspended = false;

	/**
	 * Whether a request for the elevation key (GMEAK, ParseDotComApi2.fetchInitialData) is still
	 * running; nothing keeps such a state, so a new request may always be made.
	 */
	public boolean isApiKeyRequestInProgress() {
		return false;
	}

	/**
	 * A new pairing request to this counterpart is pending again: its answered flag is cleared
	 * (TrackerListFragment, SystemEvent 26; same step as TrackingMapFragment's retry).
	 */
	public void updatePairingRequest(String key) {
		// Stores false rather than removing the key, so isTrackerFlagSet returns false for this
		// counterpart while the entry stays in the map.
		putTrackerFlag(key, false);
	}

}
