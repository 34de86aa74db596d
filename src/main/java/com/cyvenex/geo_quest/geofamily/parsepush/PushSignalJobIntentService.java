/*
 * Handles push signals as queued background work, reacting to each signal by raising a
 * notification, posting a screen event, opening an activity, calling the server client or starting
 * the report service. dispatchSignal wraps the received intent and enqueues it. onHandleWork
 * passes it to handlePushIntent, which first records any notification click and then hands the
 * JSON payload to parsePushPayload. parsePushPayload checks the required fields and routes admin
 * messages to showServiceMessage and everything else to handleTrackerItem. handleTrackerItem
 * branches on the application mode and the item_id label, then on cause codes and on whether
 * MainActivity is open, in the foreground or resumed. Its shared state is the MyApplication
 * getters and setters and the tracker rows behind TrackerContentUri.
 */
package com.cyvenex.geo_quest.geofamily.parsepush;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TopLevelOverallReceiver;
import com.cyvenex.geo_quest.geofamily.TransparentActivity;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import crypto.CipherUtils;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import events.SystemEvent;
import events.PushEvent;
import com.cyvenex.geo_quest.geofamily.trackeritself.AddressParts;
import com.cyvenex.geo_quest.geofamily.trackeritself.TrackerReportService;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import app.util.AppUtils;
import app.util.CustomToast;
import notify.NotificationHelper;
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

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a JobIntentService, so each enqueued intent is delivered to onHandleWork one at a time
 * on a background worker thread. The notification, activity and service launches below all start
 * from this service context rather than from an activity.
 */
public class PushSignalJobIntentService extends JobIntentService {
	/**
	 * This is the only action that dispatchSignal enqueues and that onHandleWork acts on. Any
	 * other action string is dropped in both places.
	 */
	static final String ACTION_JBISCTNPSHSGNLHNDL = "com.cyvenex.geo_quest.geofamily.parsepush.action.JBISCTNPSHSGNLHNDL";

	private String tag = getClass().getSimpleName();

	/**
	 * Entry point for callers. The received intent is nested as EXTRA_INTENT so that
	 * handlePushIntent can unwrap it later. JobIntentService needs one fixed job id for all work
	 * sent to the same class, so every call passes 500. If the action does not match the constant,
	 * nothing is enqueued.
	 */
	public static void dispatchSignal(Context context, String action, Intent extraIntent) {
		Intent intent = new Intent(context, PushSignalJobIntentService.class);
		switch (action) {
			case ACTION_JBISCTNPSHSGNLHNDL:
				intent.setAction(ACTION_JBISCTNPSHSGNLHNDL);
				intent.putExtra(Intent.EXTRA_INTENT, extraIntent);
				enqueueWork(context, PushSignalJobIntentService.class, 500, intent);
				break;
		}
	}

	/**
	 * Reads four mandatory top-level fields: title, alert, summary and item_id. If any one is
	 * missing, the method returns without doing anything. is_background is optional and defaults
	 * to false. A payload with no item_data is also ignored. Every exception is caught at the end,
	 * so a null or malformed string only prints a stack trace. The same catch covers JSON errors,
	 * crypto failures and the UnsupportedOperationException thrown for unknown labels.
	 */
	private void parsePushPayload(String pushData, boolean receivedFromNotification) {
		try {
			final JSONObject root = new JSONObject(pushData);
			boolean isBackgroundMode = false;
			if (root.has("is_background")) {
				isBackgroundMode = root.getBoolean("is_background");
			}
			String pushTitle = "";
			if (root.has("title")) {
				pushTitle = root.getString("title");
			} else {
				return;
			}
			String pushMessage = "";
			if (root.has("alert")) {
				pushMessage = root.getString("alert");
			} else {
				return;
			}
			String pushSummary = "";
			if (root.has("summary")) {
				pushSummary = root.getString("summary");
			} else {
				return;
			}
			// The -1 default is never used further down, because a payload without item_id returns
			// just below.
			int pushSignalIdLabel = -1;
			if (root.has("item_id")) {
				pushSignalIdLabel = root.getInt("item_id");
			} else {
				return;
			}
			// item_data picks the handler. If it contains serviceName, the item goes to
			// showServiceMessage. Otherwise it goes to handleTrackerItem, which reads the tracker
			// fields from the same object.
			if (root.has("item_data")) {

				final JSONObject itemData = root.getJSONObject("item_data");
				if (itemData.has("serviceName")) {
					// admin message
					showServiceMessage(this, pushTitle, pushMessage, pushSummary, pushSignalIdLabel, itemData);
				} else {
					// The whole root is passed instead of itemData because handleTrackerItem
					// re-reads item_data itself. It also serialises root into notification extras,
					// so a later click can carry the original payload.
					handleTrackerItem(this, isBackgroundMode, receivedFromNotification, pushTitle, pushMessage, pushSummary, pushSignalIdLabel, root);
				}
			}


		} catch (Exception e) {
			// The error is swallowed, so the worker moves on to the next queued intent and no
			// partial-failure state is recorded.
			e.printStackTrace();
		}
	}

	/**
	 * Unwraps the intent that dispatchSignal nested inside the work intent. It first handles the
	 * notification-click bookkeeping and only then parses the push payload. A work intent without
	 * the extra bundle is ignored.
	 */
	private void handlePushIntent(Intent intent) {
		if (intent == null) {
			return;
		}


		// This is the original broadcast intent stored by dispatchSignal under EXTRA_INTENT.
		Intent realIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);

		// The bundle under this key holds the click id, the action key and the JSON string. The
		// notification intents built in handleTrackerItem use the same key for their extra data.
		Bundle extras = realIntent.getBundleExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT");
		if (extras != null) {
			boolean receivedFromNotification = false;

			// Bundle.getInt returns 0 when the key is absent, so only a positive id counts as a
			// click. Notification ids built below are positive multiples of 1000 plus a suffix.
			int clickedNotifId = extras.getInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI");
			if (clickedNotifId > 0) {
				receivedFromNotification = true;

				// Handle the clicked notification
				MyApplication application = (MyApplication) getApplicationContext();
				// From Oreo on, the click is reported to the preference helper's clearBadge. Older
				// releases call NotificationHelper.onNotificationClicked instead. Both receive the
				// same id.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					application.getPreferenceHelper().clearBadge(clickedNotifId);
				} else {
					NotificationHelper.onNotificationClicked(this, clickedNotifId);
				}
				// In mode two, ids whose last three digits are 001 come from the pairing-request
				// notification, which is built as mainId * 1000 + 1. For example, mainId 57 gives
				// 57001, and 57001 % 1000 == 1, so that notification is cancelled explicitly here.
				if (application.isModeTwo() && clickedNotifId % 1000 == 1) {
					// Dismiss clicked notification
					NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// getSystemService can return null, so the cancel is skipped in that case.
					if (null != mgr) {
						mgr.cancel(clickedNotifId);
					}

					// Update notification count and items on item fragment page
					if (application.isActivityForeground()) {
						// The event is posted only while an activity is in the foreground, so a
						// screen that is showing can refresh its count and item list.
						org.greenrobot.eventbus.EventBus.getDefault().post(new SystemEvent(25, 1, 0));
					}
				}
			}

			// The payload is parsed only when the stored action equals the receive action.
			// receivedFromNotification then tells handleTrackerItem to navigate instead of
			// notifying again.
			String strAction = extras.getString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHACTNJKY");
			if (strAction != null && strAction.equals("com.parse.push.intent.RECEIVE")) {
				final String pushData = extras.getString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY");
				parsePushPayload(pushData, receivedFromNotification);
			}
		}
	}

	/**
	 * Needs trackerName, trackerItemObjectId and trackerPhotoFile in item_data; without all three
	 * it returns quietly. It then branches on isModeOne or isModeTwo and on the label. Each label
	 * case validates its own fields and returns early on the first one missing. Labels not handled
	 * by the active mode throw UnsupportedOperationException, which parsePushPayload catches. If
	 * neither mode is set, nothing happens. The locals declared here are assigned inside each
	 * case, so none carries a value from one case to another.
	 */
	private void handleTrackerItem(Context context, boolean isBackgroundMode, boolean receivedClickedNotification,
								   String pushTitle, String pushMessage, String pushSummary, int pushSignalIdLabel, final JSONObject root)
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

		String trackerUsername;
		String senderName;
		String senderTelNumber;
		int trackerLoginStatus;
		int trackerLocType;
		int trackerBatLv;
		boolean chargingOn;
		int causeId;


		// item_data is parsed again from root because only root was passed in. Its presence was
		// already checked by parsePushPayload.
		final JSONObject itemData = root.getJSONObject("item_data");

		if (itemData.has("trackerName")) {
			String trackerName = itemData.getString("trackerName");
			if (itemData.has("trackerItemObjectId")) {
				String trackerItemObjectId = itemData.getString("trackerItemObjectId");
				if (itemData.has("trackerPhotoFile")) {
					String trackerPhotoUrl = itemData.getString("trackerPhotoFile");

					// MyApplication supplies the login state, the activity visibility flags and
					// the per-tracker stores that every branch reads.
					MyApplication application = (MyApplication) context.getApplicationContext();
					// A new API client is created on every call and is used only by the branches
					// that contact the server.
					ParseDotComApi2 apiClient = new ParseDotComApi2();

					// Mode one handles labels 8, 7, 4 and 2 below. Each case ends in return, so
					// control never falls through to another case.
					if (application.isModeOne()) {
						switch (pushSignalIdLabel) {

							// Label 8 carries a list of waypoints. The last waypoint supplies the
							// location type, battery level, charging flag and timestamp used for
							// navigation and notifications.
							case 8: {
								if (!itemData.has("trackerUsername")) {
									return;
								}
								trackerUsername = itemData.getString("trackerUsername");
								if (!itemData.has("trackerLoginStatus")) {
									return;
								}
								trackerLoginStatus = itemData.getInt("trackerLoginStatus");
								if (!itemData.has("timeStamp")) {
									return;
								}
								// The value is discarded. Calling getLong still makes a
								// non-numeric timeStamp throw JSONException, which ends
								// processing.
								itemData.getLong("timeStamp");
								if (!itemData.has("causeId")) {
									return;
								}
								causeId = itemData.getInt("causeId");
								if (!itemData.has("wayPoints")) {
									return;
								}
								// Gson needs the TypeToken to know the element type of the generic
								// list. The JSONArray is re-serialised to a string so Gson can
								// parse it.
								JSONArray jsonArray = itemData.getJSONArray("wayPoints");
								Gson gson = new Gson();
								Type type = new TypeToken<List<WayPoint>>() {
								}.getType();
								ArrayList<WayPoint> wayPointArrayList = gson.fromJson(jsonArray.toString(), type);
								for (WayPoint wayPoint : wayPointArrayList) {
									// Waypoints with an empty or null address get a localised
									// placeholder. Any text later built from them then always has
									// a readable address.
									if (TextUtils.isEmpty(wayPoint.address)) {
										wayPoint.address = context.getString(R.string.Address_not_identified_for_the_coordinates);
									}
								}

								// An empty array leaves arraySize at 0, so arraySize - 1 is -1 and
								// the method returns. Every get(arraySize - 1) below can therefore
								// rely on there being a last element.
								final int arraySize = wayPointArrayList.size();
								if (arraySize - 1 < 0) {
									return;
								}
								// Only the newest waypoint, the last one in the list, feeds the
								// status fields.
								trackerLocType = wayPointArrayList.get(arraySize - 1).locationType;
								trackerBatLv = wayPointArrayList.get(arraySize - 1).batLevel;
								chargingOn = wayPointArrayList.get(arraySize - 1).chargingOn;


								// When MainActivity is open, the cause code decides between a
								// toast, navigation and a notification. When it is not open, the
								// else branch either opens MainActivity for a logged-in user or
								// starts TransparentActivity with the full tracker bundle.
								if (application.isMainActivityOpen()) {
									int notificationSig;
									String notificationTitle;
									String notificationContent;

									// Causes 0 and 7 are resolved entirely inside their own block
									// and return. Causes 1 to 6 only set the title, the content
									// and notificationSig, then fall through to the shared display
									// decision. Any other cause returns without showing anything.
									switch (causeId) {
										case 0:
										case 7: {
											// consumed records whether the foreground screen
											// already handled the update. If so, no notification
											// is raised.
											boolean consumed = false;
											// A toast replaces the notification only when
											// MainActivity is in the foreground and its current
											// tracker has the same object id as the pushed one.
											if (application.isMainActivityForeground()) {
												if (!receivedClickedNotification) {
													TrackerItem trackerItem = application.getCurrentTracker();
													if (trackerItem != null && !TextUtils.isEmpty(trackerItem.objectId)) {
														if (trackerItemObjectId.equals(trackerItem.objectId)) {
															CustomToast.showLong(this, getString(R.string.Location_Update));
															consumed = true;
														}
													}

												} else {
													// On a click, MainActivity is opened with the
													// tracker id and the newest waypoint timestamp, but
													// only when a user is logged in. consumed is set
													// either way, so a click never raises a second
													// notification.
													if (!TextUtils.isEmpty(application.getUserObjectId()) && !TextUtils.isEmpty(application.getUsername())) {
														Bundle bundle = new Bundle();
														bundle.putString("authtoken", application.getAuthToken());
														bundle.putString("UTHTPHTUGR", "Full access");
														bundle.putBoolean("LGUTNTG", false);
														bundle.putString("TRKRITMTCJBIDTMG", trackerItemObjectId);
														bundle.putLong("LCINDTMPMTSPEDC", wayPointArrayList.get(arraySize - 1).timeStamp);
														// NEW_TASK is required to start an activity from a
														// service context. CLEAR_TASK clears the existing
														// task before MainActivity starts.
														Intent navigationIntent = new Intent(this, MainActivity.class);
														navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
																| Intent.FLAG_ACTIVITY_CLEAR_TASK);
														navigationIntent.putExtra("BDKYCCNTYKB", bundle);
														startActivity(navigationIntent);
													}
													consumed = true;
												}
											}

											// The update reaches this point only if it was neither
											// shown as a toast nor came from a click. It is then
											// surfaced as a notification that opens MainActivity.
											if (!consumed && !receivedClickedNotification) {

												Bundle bundle = new Bundle();
												bundle.putString("authtoken", application.getAuthToken());
												bundle.putString("UTHTPHTUGR", "Full access");
												bundle.putBoolean("LGUTNTG", false);
												bundle.putString("TRKRITMTCJBIDTMG", trackerItemObjectId);
												bundle.putLong("LCINDTMPMTSPEDC", wayPointArrayList.get(arraySize - 1).timeStamp);
												Intent navigationIntent = new Intent(this, MainActivity.class);
												navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
														| Intent.FLAG_ACTIVITY_CLEAR_TASK);
												navigationIntent.putExtra("BDKYCCNTYKB", bundle);

												// The cast applies to the key before the
												// multiplication. A tracker key of 42 gives 42 *
												// 1000 + 4 = 42004, so each tracker has its own id
												// range and the suffix tells the notification kinds
												// apart.
												int updateId = (int) AppUtils.getNotificationKeyByName(context, trackerName) * 1000 + 4;

												// The click id and the original JSON are stored
												// under the same keys that handlePushIntent reads
												// from its extra bundle.
												Bundle extraData = new Bundle();
												extraData.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", updateId);
												// Pass original JSON
												extraData.putString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY", root.toString());
												navigationIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extraData);
												// From Oreo on, the preference helper shows the
												// notification. Older releases use
												// NotificationHelper. Both receive the same id,
												// texts and click intent.
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
													application.getPreferenceHelper().showNotification(updateId, 2, trackerPhotoUrl, pushTitle, pushMessage, pushSummary, 0L, navigationIntent);
												} else {
													NotificationHelper.show(context, updateId, 2, trackerPhotoUrl, pushTitle, pushMessage,
															pushSummary, 0L, navigationIntent);
												}
											}
											return;
										}
										case 1: {
											// Zone arrival
											notificationContent = pushMessage;
											notificationTitle = pushTitle;
											// causeExtra is split on commas and the first part is
											// parsed as a zone number, with 7 used when the split
											// is empty. For example, "3,home" gives 3, which is
											// passed to getNotificationType together with 1. A
											// non-numeric first part throws NumberFormatException
											// and ends processing.
											String[] zoneInfo = TextUtils.split(wayPointArrayList.get(arraySize - 1).causeExtra, ",");
											notificationSig = NotificationHelper.getNotificationType(1,
													zoneInfo.length > 0 ? Integer.valueOf(zoneInfo[0]).intValue() : 7);
											break;
										}
										case 2: {
											// Zone departure
											notificationTitle = pushTitle;
											notificationContent = pushMessage;
											// Same parsing as arrival, but with 2 passed to
											// getNotificationType. The even signatures tested
											// further down belong to this cause.
											String[] zoneInfo = TextUtils.split(wayPointArrayList.get(arraySize - 1).causeExtra, ",");
											notificationSig = NotificationHelper.getNotificationType(2,
													zoneInfo.length > 0 ? Integer.valueOf(zoneInfo[0]).intValue() : 7);
											break;
										}
										// Cause 3 keeps the server's title and text and uses the
										// fixed signature 7.
										case 3:
											notificationContent = pushMessage;
											notificationSig = 7;
											notificationTitle = pushTitle;
											break;
										// Cause 4 adds the last waypoint's own msg to the server
										// text on a new line, but only when that msg is non-empty.
										case 4:
											notificationSig = 6;
											if (!TextUtils.isEmpty(wayPointArrayList.get(arraySize - 1).msg)) {
												notificationContent = pushMessage + "\n" + context.getString(R.string.Message) + ": "
														+ wayPointArrayList.get(arraySize - 1).msg;
											} else {
												notificationContent = pushMessage;
											}
											notificationTitle = pushTitle;
											break;
										// An empty causeExtra keeps the server title and adds
										// nothing. Otherwise causeExtra must be numeric. Bits 12
										// and 13 (mask 0x3000) choose the appended message text,
										// and the low twelve bits (mask 0xfff) choose the title.
										// For example, "4096" gives type 4096 and low bits 0, so
										// the title is SOS_Request with the urgent-call text.
										// "8193" gives type 8192 and low bits 1, so the title is
										// SOS_Location_Update with the help-me text.
										case 5:
											// SOS
											notificationContent = pushMessage;
											if (!TextUtils.isEmpty(wayPointArrayList.get(arraySize - 1).causeExtra)) {
												int sosCause = Integer.valueOf(wayPointArrayList.get(arraySize - 1).causeExtra);
												int sosMessageType = sosCause & 0x3000;
												if ((sosCause & 0xfff) == 0) {
													notificationTitle = context.getString(R.string.SOS_Request);
													// findIdByObjectId returning 0 means no local row
													// matched the tracker, and the SOS is dropped.
													// Otherwise the tracker notifications with suffixes
													// 65 and 66 are cancelled. These are the suffixes
													// label 7 uses for causes 16 and 17.
													int rc = (int) AppUtils.findIdByObjectId(context, trackerItemObjectId);
													if (rc == 0) {
														return;
													}
													AppUtils.cancelTrackerNotification(context, 65, trackerName);
													AppUtils.cancelTrackerNotification(context, 66, trackerName);
													// The registration status is set to 0 on this
													// open-activity path. The closed-activity path
													// further down stores 2 for the same cause instead.
													application.putRegistrationStatus(rc, 0);
												} else {
													notificationTitle = context.getString(R.string.SOS_Location_Update);
												}
												// If the type matches neither 4096 nor 8192, an
												// empty string is appended after the newline.
												notificationContent = notificationContent + "\n" + (sosMessageType == 4096
														? context.getString(R.string.Message) + ": ["
														+ context.getString(R.string.UrgentD_Call_me_immediatelyD) + "]"
														: sosMessageType == 8192
														? context.getString(R.string.Message) + ": ["
														+ context.getString(R.string.Help_meE_I_am_in_a_situation_that_I_cannot_receive_callsC_so_consider_contacting_the_policeD)
														+ "]"
														: "");
											} else {
												notificationTitle = pushTitle;
											}
											notificationSig = 8;
											break;
										case 6:
											notificationTitle = pushTitle;
											notificationContent = pushMessage;
											notificationSig = 9;
											break;
										default:
											return;
									}

									// Decides whether a notification is raised for causes 1 to 6.
									// It is raised unless the foreground screen shows this tracker
									// and the cause is 3, or unless the push came from a click.
									boolean showNotification;
									if (application.isMainActivityForeground()) {
										if (!receivedClickedNotification) {
											TrackerItem trackerItem = application.getCurrentTracker();
											// Without a current tracker, or when a different
											// tracker is selected, the user is always notified.
											if (trackerItem == null || TextUtils.isEmpty(trackerItem.objectId)
													|| !trackerItemObjectId.equals(trackerItem.objectId)) {
												showNotification = true;
											} else {
												// When the pushed tracker is the one on screen,
												// causes 1 and 2 show a zone toast chosen by
												// signature but still notify. Cause 3 shows a toast
												// and does not notify. Causes 5 and 6 show a toast
												// only while the screen is on and MainActivity is
												// resumed, and still notify.
												switch (causeId) {
													case 1:
														// Arrival signatures are checked in three groups:
														// 101, then 103/105/107, then 109/111/113. A
														// signature outside these groups shows no toast,
														// though the notification is still raised.
														if (notificationSig == 101) {
															CustomToast.showLong(this, getString(R.string.Home_Zone) + " - "
																	+ getString(R.string.Zone_Arrived));
														} else if (notificationSig == 103 || notificationSig == 105 || notificationSig == 107) {
															CustomToast.showLong(this, getString(R.string.Care_Zone) + " - "
																	+ getString(R.string.Zone_Arrived));
														} else if (notificationSig == 109 || notificationSig == 111 || notificationSig == 113) {
															CustomToast.showLong(this, getString(R.string.Danger_Zone) + " - "
																	+ getString(R.string.Zone_Arrived));
														}
														showNotification = true;
														break;
													case 2:
														// Departure uses the even signatures 102,
														// 104/106/108 and 110/112/114, with the same
														// toast-or-nothing rule as arrival.
														if (notificationSig == 102) {
															CustomToast.showLong(this, getString(R.string.Home_Zone) + " - "
																	+ getString(R.string.Zone_Left));
														} else if (notificationSig == 104 || notificationSig == 106 || notificationSig == 108) {
															CustomToast.showLong(this, getString(R.string.Care_Zone) + " - "
																	+ getString(R.string.Zone_Left));
														} else if (notificationSig == 110 || notificationSig == 112 || notificationSig == 114) {
															CustomToast.showLong(this, getString(R.string.Danger_Zone) + " - "
																	+ getString(R.string.Zone_Left));
														}
														showNotification = true;
														break;
													case 3:
														CustomToast.showLong(this, getString(R.string.I_Am_Fine_HereD));
														showNotification = false;
														break;
													case 5:
														if (AppUtils.isScreenOn(this) && application.isMainActivityResumed()) {
															CustomToast.showLong(this, notificationTitle);
														}
														showNotification = true;
														break;
													case 6:
														if (AppUtils.isScreenOn(this) && application.isMainActivityResumed()) {
															CustomToast.showLong(this, getString(R.string.Track_MeD));
														}
														showNotification = true;
														break;
													default:
														showNotification = true;
														break;
												}
											}
										} else {
											// A clicked notification only navigates, and only for
											// a logged-in user. showNotification is then false, so
											// the click never reposts the notification.
											if (!TextUtils.isEmpty(application.getUserObjectId()) && !TextUtils.isEmpty(application.getUsername())) {
												Bundle bundle = new Bundle();
												bundle.putString("authtoken", application.getAuthToken());
												bundle.putString("UTHTPHTUGR", "Full access");
												bundle.putBoolean("LGUTNTG", false);
												bundle.putString("TRKRITMTCJBIDTMG", trackerItemObjectId);
												bundle.putLong("LCINDTMPMTSPEDC", wayPointArrayList.get(arraySize - 1).timeStamp);
												Intent navigationIntent = new Intent(this, MainActivity.class);
												navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
														| Intent.FLAG_ACTIVITY_CLEAR_TASK);
												navigationIntent.putExtra("BDKYCCNTYKB", bundle);
												startActivity(navigationIntent);
											}
											showNotification = false;
										}
									} else {
										// With MainActivity open but not in the foreground, every
										// cause from 1 to 6 is notified.
										showNotification = true;
									}

									// The id combines the tracker key with the signature. Key 42
									// and SOS signature 8 give 42008, so a later SOS for the same
									// tracker replaces the earlier one instead of stacking.
									if (showNotification && !receivedClickedNotification) {
										Bundle bundle = new Bundle();
										bundle.putString("authtoken", application.getAuthToken());
										bundle.putString("UTHTPHTUGR", "Full access");
										bundle.putBoolean("LGUTNTG", false);
										bundle.putString("TRKRITMTCJBIDTMG", trackerItemObjectId);
										bundle.putLong("LCINDTMPMTSPEDC", wayPointArrayList.get(arraySize - 1).timeStamp);
										Intent navigationIntent = new Intent(this, MainActivity.class);
										navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TASK);
										navigationIntent.putExtra("BDKYCCNTYKB", bundle);

										// Zone signatures from getNotificationType give suffixes
										// above 100. For example, key 42 with signature 103 gives
										// 42103.
										int updateId = (int) AppUtils.getNotificationKeyByName(context, trackerName) * 1000 + notificationSig;

										Bundle extraData = new Bundle();
										extraData.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", updateId);
										// Pass original JSON
										extraData.putString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY", root.toString());
										navigationIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extraData);
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
											application.getPreferenceHelper().showNotification(updateId, 2, trackerPhotoUrl, notificationTitle,
													notificationContent, pushSummary, 0L, navigationIntent);
										} else {
											NotificationHelper.show(context, updateId, 2, trackerPhotoUrl, notificationTitle,
													notificationContent, pushSummary, 0L, navigationIntent);
										}
									}
								} else {

									// MainActivity is closed. A logged-in user is taken straight
									// to MainActivity; otherwise the tracker details go to
									// TransparentActivity. doPairingJob tracks which of the two
									// applies.
									boolean doPairingJob = true;
									if (!TextUtils.isEmpty(application.getUserObjectId()) && !TextUtils.isEmpty(application.getUsername())) {
										// For cause 5, the registration status is stored as 2
										// before navigating. An unknown object id (row 0) ends
										// processing without opening anything.
										if (causeId == 5) {
											int rc = (int) AppUtils.findIdByObjectId(context, trackerItemObjectId);
											if (rc == 0) {
												return;
											}
											application.putRegistrationStatus(rc, 2);
										}

										Bundle bundle = new Bundle();
										bundle.putString("authtoken", application.getAuthToken());
										bundle.putString("UTHTPHTUGR", "Full access");
										bundle.putBoolean("LGUTNTG", false);
										bundle.putString("TRKRITMTCJBIDTMG", trackerItemObjectId);
										bundle.putLong("LCINDTMPMTSPEDC", wayPointArrayList.get(arraySize - 1).timeStamp);
										Intent navigationIntent = new Intent(this, MainActivity.class);
										navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TASK);
										navigationIntent.putExtra("BDKYCCNTYKB", bundle);
										startActivity(navigationIntent);
										doPairingJob = false;
									}

									if (doPairingJob) {

										Bundle bundle = new Bundle();
										// The bundle carries every tracker field that was parsed,
										// plus the label, the cause, the newest timestamp and the
										// original JSON, so TransparentActivity can rebuild the
										// item without this service.
										bundle.putInt("PSHGNLNGSIDLH", pushSignalIdLabel);
										bundle.putString("NTRLRUSRNMER", "");
										bundle.putString("TRKRSRNMRSUER", trackerUsername);
										bundle.putString("TRKRNMCKE", trackerName);
										bundle.putString("TRKRITMBJCTIDTMR", trackerItemObjectId);
										bundle.putString("TRKRPHTFLEOR", trackerPhotoUrl);
										bundle.putInt("TRKLCTTPEN", trackerLocType);
										bundle.putInt("LGNSTTSGIN", trackerLoginStatus);
										bundle.putInt("BTLVLTCK", trackerBatLv);
										bundle.putInt("LCTNCSEIDENR", causeId);
										bundle.putLong("LCINDTMPMTSPEDC", wayPointArrayList.get(arraySize - 1).timeStamp);
										bundle.putString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY", root.toString());
										Intent transparentIntent = new Intent(this, TransparentActivity.class);
										// NEW_TASK is needed from a service. ACTION_MAIN with
										// CATEGORY_LAUNCHER makes the intent look like a launcher
										// start.
										transparentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										transparentIntent.setAction(Intent.ACTION_MAIN);
										transparentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
										transparentIntent.putExtra("RCVRDTXTRCOVE", bundle);
										startActivity(transparentIntent);

									}
								}
								return;
							}

							// Label 7 takes its status fields straight from item_data instead of
							// from waypoints, and all six fields are required. It uses
							// getSelectedTracker instead of the getCurrentTracker used by label 8.
							case 7: {
								if (!itemData.has("trackerUsername")) {
									return;
								}
								trackerUsername = itemData.getString("trackerUsername");
								if (!itemData.has("trackerLocType")) {
									return;
								}
								trackerLocType = itemData.getInt("trackerLocType");
								if (!itemData.has("trackerLoginStatus")) {
									return;
								}
								trackerLoginStatus = itemData.getInt("trackerLoginStatus");
								if (!itemData.has("trackerBatLv")) {
									return;
								}
								trackerBatLv = itemData.getInt("trackerBatLv");
								if (!itemData.has("chargingOn")) {
									return;
								}
								chargingOn = itemData.getBoolean("chargingOn");
								if (!itemData.has("causeId")) {
									return;
								}
								causeId = itemData.getInt("causeId");

								String notificationContent;
								// For causes 14, 16 and 17 the server's alert text is shown as it
								// is. Any other cause gets a localised cause message, with the
								// tracker name on the line above when it is non-empty.
								if (causeId != 14 && causeId != 16 && causeId != 17) {
									notificationContent = AppUtils.getCauseMessage(context, causeId);
									if (!TextUtils.isEmpty(trackerName)) {
										notificationContent = trackerName + "\n" + notificationContent;
									}
								} else {
									notificationContent = pushMessage;
								}

								if (application.isMainActivityOpen()) {

									boolean consumed;
									if (application.isMainActivityForeground()) {
										if (!receivedClickedNotification) {
											// Cause 14 and background pushes are never consumed by
											// the screen. They fall through to the notification
											// check, where background mode stops them anyway.
											if (causeId == 14 || isBackgroundMode) {
												consumed = false;
											} else {
												TrackerItem trackerItem = application.getSelectedTracker();
												if (trackerItem == null || TextUtils.isEmpty(trackerItem.objectId)
														|| !trackerItemObjectId.equals(trackerItem.objectId)) {
													consumed = false;
												} else {
													// When the selected tracker matches, causes 2 to 7
													// cancel that tracker's suffix-3 notification.
													// Suffix 3 is the default status-update id built
													// below. The screen then receives the update as an
													// event instead of a new notification.
													switch (causeId) {
														case 2:
														case 3:
														case 4:
														case 5:
														case 6:
														case 7:
															AppUtils.cancelTrackerNotification(this, 3, trackerItem);
															break;
														default:
															break;
													}

													org.greenrobot.eventbus.EventBus.getDefault().post(
															new PushEvent(105, itemData,
																	trackerPhotoUrl, pushTitle, notificationContent, pushSummary));
													consumed = true;
												}
											}
										} else {
											// A click opens MainActivity for the tracker when a
											// user is logged in. No timestamp is added here,
											// unlike label 8.
											if (!TextUtils.isEmpty(application.getUserObjectId()) && !TextUtils.isEmpty(application.getUsername())) {
												Bundle bundle = new Bundle();
												bundle.putString("authtoken", application.getAuthToken());
												bundle.putString("UTHTPHTUGR", "Full access");
												bundle.putBoolean("LGUTNTG", false);
												bundle.putString("TRKRITMTCJBIDTMG", trackerItemObjectId);
												Intent navigationIntent = new Intent(this, MainActivity.class);
												navigationIntent.addFlags(
														Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
												navigationIntent.putExtra("BDKYCCNTYKB", bundle);
												startActivity(navigationIntent);
											}
											consumed = true;
										}
									} else {
										consumed = false;
									}

									// Background-mode pushes never raise a notification, even when
									// nothing on screen consumed them.
									if (!consumed && !isBackgroundMode && !receivedClickedNotification) {

										Bundle bundle = new Bundle();
										bundle.putString("authtoken", application.getAuthToken());
										bundle.putString("UTHTPHTUGR", "Full access");
										bundle.putBoolean("LGUTNTG", false);
										bundle.putString("TRKRITMTCJBIDTMG", trackerItemObjectId);
										Intent navigationIntent = new Intent(this, MainActivity.class);
										navigationIntent.addFlags(
												Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
										navigationIntent.putExtra("BDKYCCNTYKB", bundle);

										// Each cause maps to its own suffix and title. For
										// example, key 42 with cause 15 gives 42011, and any
										// unlisted cause gives the status-update id 42003.
										int mainId = (int) AppUtils.getNotificationKeyByName(context, trackerName);
										int updateId;
										String notificationTitle;
										switch (causeId) {
											case 14:
												updateId = mainId * 1000 + 10;
												notificationTitle = context.getString(R.string.Privacy_Settings_Change);
												break;
											case 15:
												updateId = mainId * 1000 + 11;
												notificationTitle = context.getString(R.string.Account_Withdrawal);
												break;
											case 16:
												updateId = mainId * 1000 + 65;
												notificationTitle = context.getString(R.string.SOS_Termination);
												break;
											case 17:
												updateId = mainId * 1000 + 66;
												notificationTitle = context.getString(R.string.SOS_Message);
												break;
											case 18:
												updateId = mainId * 1000 + 77;
												notificationTitle = context.getString(R.string.Message_from_Tracker);
												break;
											default:
												updateId = mainId * 1000 + 3;
												notificationTitle = context.getString(R.string.Status_Update);
												break;

										}

										Bundle extraData = new Bundle();
										extraData.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", updateId);
										// Pass original JSON
										extraData.putString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY", root.toString());
										navigationIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extraData);
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
											application.getPreferenceHelper().showNotification(updateId, 2, trackerPhotoUrl, notificationTitle,
													notificationContent, pushSummary, 0L, navigationIntent);
										} else {
											NotificationHelper.show(context, updateId, 2, trackerPhotoUrl,
													notificationTitle, notificationContent, pushSummary, 0L, navigationIntent);
										}
									}
								} else {
									// MainActivity is closed. A logged-in user is taken to
									// MainActivity unless the push is in background mode. In
									// either case the pairing hand-off is skipped for a logged-in
									// user.
									boolean doPairingJob = true;
									if (!TextUtils.isEmpty(application.getUserObjectId()) && !TextUtils.isEmpty(application.getUsername())) {
										if (!isBackgroundMode) {
											Bundle bundle = new Bundle();
											bundle.putString("authtoken", application.getAuthToken());
											bundle.putString("UTHTPHTUGR", "Full access");
											bundle.putBoolean("LGUTNTG", false);
											bundle.putString("TRKRITMTCJBIDTMG", trackerItemObjectId);
											Intent navigationIntent = new Intent(this, MainActivity.class);
											navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TASK);
											navigationIntent.putExtra("BDKYCCNTYKB", bundle);
											startActivity(navigationIntent);
										}

										doPairingJob = false;
									}

									if (doPairingJob) {

										// Unlike label 8, this bundle carries no cause id and no
										// timestamp.
										Bundle bundle = new Bundle();
										bundle.putInt("PSHGNLNGSIDLH", pushSignalIdLabel);
										bundle.putString("NTRLRUSRNMER", "");
										bundle.putString("TRKRSRNMRSUER", trackerUsername);
										bundle.putString("TRKRNMCKE", trackerName);
										bundle.putString("TRKRITMBJCTIDTMR", trackerItemObjectId);
										bundle.putString("TRKRPHTFLEOR", trackerPhotoUrl);
										bundle.putInt("TRKLCTTPEN", trackerLocType);
										bundle.putInt("LGNSTTSGIN", trackerLoginStatus);
										bundle.putInt("BTLVLTCK", trackerBatLv);
										bundle.putString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY", root.toString());
										Intent transparentIntent = new Intent(this, TransparentActivity.class);
										transparentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										transparentIntent.setAction(Intent.ACTION_MAIN);
										transparentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
										transparentIntent.putExtra("RCVRDTXTRCOVE", bundle);
										startActivity(transparentIntent);
									}
								}
								return;
							}

							// Label 4 reports a pairing result. Causes 4 and 5 produce a
							// network-problem message. Cause 0 asks the server for the paired
							// tracker. Every other cause is ignored.
							case 4: {
								if (!itemData.has("pairResultCause")) {
									return;
								}
								final int pairResultCause = itemData.getInt("pairResultCause");
								if (pairResultCause == 4 || pairResultCause == 5) {
									String secondaryText = TextUtils.isEmpty(trackerName)
											? context.getString(R.string.SENTENCE_Network_problem_occurred_in_the_tracker_while_in_progressD)
											: trackerName + "\n"
											+ context.getString(R.string.SENTENCE_Network_problem_occurred_in_the_tracker_while_in_progressD);

									// Nothing is shown unless MainActivity is open. When neither
									// the tracker list nor MainActivity is in front, a
									// notification is raised. Otherwise the open screens are told
									// through events and the tracker's pending entry is set to 2.
									if (application.isMainActivityOpen()) {
										if (!application.isTrackerListOpen() && !application.isMainActivityForeground()) {
											if (!receivedClickedNotification) {

												Intent navigationIntent = new Intent(this, TransparentActivity.class);
												navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												navigationIntent.setAction(Intent.ACTION_MAIN);
												navigationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

												// Without a stored key, the id falls back to the
												// time in units of 10,000,000 ms. For example,
												// 1,234,567,890,000 ms gives 123456, so updateId is
												// 123456002, which still fits in an int.
												int mainId = (int) AppUtils.getNotificationKeyByName(context, trackerName);
												if (mainId == 0) {
													mainId = (int) (System.currentTimeMillis() / 10000000L);
												}
												final int updateId = mainId * 1000 + 2;

												Bundle extraData = new Bundle();
												extraData.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", updateId);
												// No JSON is attached here, so a click carries only
												// the notification id in its extra bundle.
												navigationIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extraData);
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
													application.getPreferenceHelper().showNotification(updateId, 2, trackerPhotoUrl, pushTitle, secondaryText, pushSummary, 0L, navigationIntent);
												} else {
													NotificationHelper.show(context, updateId, 2, trackerPhotoUrl, pushTitle, secondaryText,
															pushSummary, 0L, navigationIntent);
												}
											}
										} else if (!receivedClickedNotification) {
											org.greenrobot.eventbus.EventBus.getDefault().post(
													new SystemEvent(27, 0, 0));
											org.greenrobot.eventbus.EventBus.getDefault().post(
													new PushEvent(107, itemData, trackerPhotoUrl, pushTitle,
															secondaryText, pushSummary));
											application.putPrangstsEntry(trackerItemObjectId, 2);
										}
									}
									return;
								}
								if (pairResultCause != 0) {
									return;
								}
								// Cause 0 means success. The client then fetches the paired
								// tracker's record, passing the name, id and photo URL from the
								// payload.
								apiClient.fetchPairedTracker(context, application.getAuthToken(), trackerName, trackerItemObjectId, trackerPhotoUrl, 103);
								return;
							}

							// Label 2 also reports a pairing result. Before looking at the result,
							// it clears the pending entry, the scheduled alarm and the suffix-76
							// notification. Causes 2, 3 and 6 are shown as failures. Cause 1 only
							// refreshes the list. Cause 0 sends a pairing request to the server,
							// with ACL permissions built from the two object ids.
							case 2: {
								String trackerTelNumber = "";
								if (!itemData.has("trackerUserObjectId")) {
									return;
								}
								final String oldTrackerObjectId = itemData.getString("trackerUserObjectId");
								if (!itemData.has("trackerUsername")) {
									return;
								}
								itemData.getString("trackerUsername");
								if (!itemData.has("pairResultCause")) {
									return;
								}
								final int pairResultCause = itemData.getInt("pairResultCause");
								// The cleanup runs for every result cause, so a stale pending
								// marker or reminder alarm does not outlive the answer.
								application.removePrangstsEntry(trackerItemObjectId);
								int rc = (int) AppUtils.findIdByObjectId(context, trackerItemObjectId);
								// rc is the local row id, which may be 0 for an unknown tracker.
								// The alarm is cancelled only if one is scheduled for that row.
								if (TopLevelOverallReceiver.hasScheduledAction(context, "com.cyvenex.geo_quest.geofamily.action.JACT_NNSWRDPRNGRQLRMQGD", rc)) {
									TopLevelOverallReceiver.cancelActionAlarm(context, "com.cyvenex.geo_quest.geofamily.action.JACT_NNSWRDPRNGRQLRMQGD", rc);
								}
								AppUtils.cancelTrackerNotification(context, 76, trackerName);

								if (pairResultCause == 2 || pairResultCause == 3 || pairResultCause == 6) {
									String trackerInfoTitle;
									String secondaryText;
									// Cause 2 keeps the server's title with a localised
									// explanation. Causes 3 and 6 use the Pairing_Rejected title,
									// with a rejection text or a withdrawn-account text.
									if (pairResultCause == 2) {
										context.getString(R.string.Pairing_Unauthorized);
										secondaryText = TextUtils.isEmpty(trackerName) ? context.getString(R.string.SENTENCE_The_tracker_is_already_paired_with_another_controllerD)
												: trackerName + "\n" + context.getString(R.string.SENTENCE_The_tracker_is_already_paired_with_another_controllerD);
										trackerInfoTitle = pushTitle;
									} else if (pairResultCause == 3) {
										trackerInfoTitle = context.getString(R.string.Pairing_Rejected);
										secondaryText = TextUtils.isEmpty(trackerName) ? context.getString(R.string.SENTENCE_The_counterpart_tracker_user_rejected_your_pairing_requestD)
												: trackerName + "\n" + context.getString(R.string.SENTENCE_The_counterpart_tracker_user_rejected_your_pairing_requestD);
									} else {
										trackerInfoTitle = context.getString(R.string.Pairing_Rejected);
										secondaryText = TextUtils.isEmpty(trackerName) ? context.getString(R.string.Withdrawn_accountD) : trackerName + "\n" + context.getString(R.string.Withdrawn_accountD);
									}

									if (application.isMainActivityOpen()) {
										if (!application.isTrackerListOpen() && !application.isMainActivityForeground()) {
											if (!receivedClickedNotification) {

												Intent navigationIntent = new Intent(this, TransparentActivity.class);
												navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												navigationIntent.setAction(Intent.ACTION_MAIN);
												navigationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

												// An unknown row (rc 0) uses the same time-based
												// fallback as label 4, giving ids such as 123456002.
												if (rc == 0) {
													rc = (int) (System.currentTimeMillis() / 10000000L);
												}
												final int updateId = rc * 1000 + 2;

												Bundle extraData = new Bundle();
												extraData.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", updateId);
												navigationIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extraData);
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
													application.getPreferenceHelper().showNotification(updateId, 2, trackerPhotoUrl, trackerInfoTitle, secondaryText, pushSummary, 0L, navigationIntent);
												} else {
													NotificationHelper.show(context, updateId, 2, trackerPhotoUrl, trackerInfoTitle, secondaryText,
															pushSummary, 0L, navigationIntent);
												}
											}
										} else if (!receivedClickedNotification) {
											org.greenrobot.eventbus.EventBus.getDefault().post(
													new SystemEvent(27, 0, 0));
											org.greenrobot.eventbus.EventBus.getDefault().post(
													new PushEvent(106, itemData, trackerPhotoUrl, trackerInfoTitle,
															secondaryText, pushSummary));
											application.putPrangstsEntry(trackerItemObjectId, 2);
										}
									}
									return;
								}
								// Cause 1 leaves the data as it is and only asks an open tracker
								// list to refresh.
								if (pairResultCause == 1) {
									if (application.isTrackerListOpen() && !receivedClickedNotification) {
										org.greenrobot.eventbus.EventBus.getDefault().post(
												new SystemEvent(27, 0, 0));
									}
									return;
								}
								if (pairResultCause != 0) {
									return;
								}
								// Cause 0 first tells an open tracker list to refresh with a
								// different event argument, then sends the pairing request.
								if (application.isTrackerListOpen() && !receivedClickedNotification) {
									org.greenrobot.eventbus.EventBus.getDefault().post(
											new SystemEvent(27, 1, 0));
								}

								// Get the telephone numbers of the tracker and the controller
								final String ctrlTelNumber;
								// Exactly one row supplies both phone numbers. Two or more rows
								// end processing without a request. No rows, or a null cursor,
								// send empty numbers.
								String[] projection = new String[]{
										"tel_num",
										"controller_tel_num"
								};
								final String selection = "object_id=?";
								Cursor cursor = context.getContentResolver()
										.query(TrackerContentUri.contentUri, projection, selection, new String[]{trackerItemObjectId}, null, null);
								if (null != cursor) {
									int count = cursor.getCount();
									if (count == 1) {
										cursor.moveToFirst();
										trackerTelNumber = cursor.getString(cursor.getColumnIndex("tel_num"));
										ctrlTelNumber = cursor.getString(cursor.getColumnIndex("controller_tel_num"));
									} else {
										if (count > 1) {
											return;
										}
										trackerTelNumber = "";
										ctrlTelNumber = "";
									}
									cursor.close();
								} else {
									ctrlTelNumber = "";
								}

								// Set up ACL
								JSONObject dataObject = new JSONObject();
								JSONObject individualMapping = new JSONObject();
								individualMapping.put("read", true);
								individualMapping.put("write", true);
								JSONObject map = new JSONObject();
								map.put("read", true);
								map.put("write", true);
								JSONObject publicMapping = new JSONObject();
								JSONObject permissionObject = new JSONObject();
								permissionObject.put(application.getUserObjectId(), individualMapping);
								permissionObject.put(oldTrackerObjectId, map);
								permissionObject.put("*", publicMapping);
								dataObject.put("ACL", permissionObject);

								// The request goes out with the controller and tracker phone
								// numbers, the ACL object and the tracker's user object id.
								apiClient.sendPairingRequestPush(context, application.getAuthToken(), ctrlTelNumber, trackerName, trackerTelNumber, trackerItemObjectId, dataObject, oldTrackerObjectId, trackerPhotoUrl);
								return;
							}

							default:
								// Mode one reaches this line only for labels other than 8, 7, 4
								// and 2. The exception is caught by parsePushPayload, so the push
								// is dropped.
								throw new UnsupportedOperationException("Unsupported PII: " + pushSignalIdLabel);
						}
					} else if (application.isModeTwo()) {
						// Tracker app

						switch (pushSignalIdLabel) {
							// Mode two, label 1, is an incoming pairing request and needs the
							// controller's username and phone number. The sender is shown as a
							// contact name when one can be found, and as the bare number
							// otherwise.
							case 1:
								if (!itemData.has("ctrlUsername")) {
									return;
								}
								senderName = itemData.getString("ctrlUsername");
								if (!itemData.has("ctrlTelNumber")) {
									return;
								}
								senderTelNumber = itemData.getString("ctrlTelNumber");

								String senderFriendlyName = "";
								// From Marshmallow on, contacts can only be read with the
								// READ_CONTACTS runtime grant. Without it, the lookup is skipped
								// and the number is shown.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
										senderFriendlyName = AppUtils.findContactNameByPhone(context, senderTelNumber);
									}
								} else {
									senderFriendlyName = AppUtils.findContactNameByPhone(context, senderTelNumber);
								}

								String trackerPairTitle = context.getString(R.string.Pairing_RequestBB);
								String trackerPairContent = context.getString(R.string.SENTENCE_Click_the_BACCEPTB_button_below);
								if (!TextUtils.isEmpty(senderFriendlyName)) {
									trackerPairContent = context.getString(R.string.Sender) + ": " + senderFriendlyName + "\n" + trackerPairContent;

								} else {
									trackerPairContent = context.getString(R.string.Sender) + ": " + senderTelNumber + "\n" + trackerPairContent;
								}

								// If MainActivity is resumed, the request is posted as an event
								// for the screen to show. If it is open but not resumed, a
								// notification is raised. A click sends the acceptance when a user
								// is logged in. If MainActivity is closed, a logged-in user
								// accepts at once and anyone else is sent to TransparentActivity.
								if (application.isMainActivityOpen()) {
									if (!receivedClickedNotification) {
										if (application.isMainActivityResumed()) {
											AddressParts pendingPairRequest = new AddressParts(senderName, senderTelNumber, trackerName, trackerItemObjectId, trackerPhotoUrl);
											org.greenrobot.eventbus.EventBus.getDefault().post(new SystemEvent(22, 0, pendingPairRequest));

										} else {
											// Go to main holder

											Bundle bundle = new Bundle();
											bundle.putInt("PSHGNLNGSIDLH", pushSignalIdLabel);
											// Controller user info
											bundle.putString("NTRLRUSRNMER", senderName);
											bundle.putString("NTRLRTLNMBRLR", senderTelNumber);
											// Tracker user info
											bundle.putString("TRKRSRNMRSUER", "");
											// Tracker info
											bundle.putString("TRKRNMCKE", trackerName);
											bundle.putString("TRKRITMBJCTIDTMR", trackerItemObjectId);
											bundle.putString("TRKRPHTFLEOR", trackerPhotoUrl);

											Intent transparentIntent = new Intent(this, TransparentActivity.class);
											// These flags start the activity in a new, cleared
											// task and reuse any instance already at the top.
											transparentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											transparentIntent.setAction(Intent.ACTION_MAIN);
											transparentIntent.addCategory(Intent.CATEGORY_LAUNCHER);

											transparentIntent.putExtra("RCVRDTXTRCOVE", bundle);

											int mainId = (int) AppUtils.getNotificationKeyByName(context, trackerName);
											if (mainId == 0) {
												// Without a tracker key, the id base comes from the
												// sender's phone number, so repeated requests from
												// one sender share an id.
												mainId = AppUtils.getNotificationIdBase(context, senderTelNumber);
											}
											// Suffix 1 is the value handlePushIntent tests with %
											// 1000 == 1 to cancel this notification once it is
											// clicked in mode two.
											final int updateId = mainId * 1000 + 1;

											Bundle extraData = new Bundle();
											extraData.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", updateId);
											extraData.putString("NTRLRTLNMBRLR", senderTelNumber);
											extraData.putString("TRKRNMCKE", trackerName);
											extraData.putString("TRKRITMBJCTIDTMR", trackerItemObjectId);
											extraData.putString("TRKRPHTFLEOR", trackerPhotoUrl);
											transparentIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extraData);
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
												application.getPreferenceHelper().showNotification(updateId, 2, trackerPhotoUrl, trackerPairTitle, trackerPairContent, pushSummary, 0L, transparentIntent);
											} else {
												NotificationHelper.show(context, updateId, 2, trackerPhotoUrl, trackerPairTitle, trackerPairContent,
														pushSummary, 0L, transparentIntent);
											}
										}
									} else if (!TextUtils.isEmpty(application.getUsername()) && !TextUtils.isEmpty(application.getUserObjectId())) {
										apiClient.sendPairingAcceptedPush(context, application.getAuthToken(), senderName, senderTelNumber, trackerName, trackerItemObjectId, trackerPhotoUrl);
									}
								} else {
									if (!TextUtils.isEmpty(application.getUsername()) && !TextUtils.isEmpty(application.getUserObjectId())) {
										apiClient.sendPairingAcceptedPush(context, application.getAuthToken(), senderName, senderTelNumber, trackerName, trackerItemObjectId, trackerPhotoUrl);
									} else {
										Bundle bundle = new Bundle();
										bundle.putInt("PSHGNLNGSIDLH", pushSignalIdLabel);
										// Controller user info
										bundle.putString("NTRLRUSRNMER", senderName);
										bundle.putString("NTRLRTLNMBRLR", senderTelNumber);
										// Tracker user info
										bundle.putString("TRKRSRNMRSUER", "");
										// Tracker info
										bundle.putString("TRKRNMCKE", trackerName);
										bundle.putString("TRKRITMBJCTIDTMR", trackerItemObjectId);
										bundle.putString("TRKRPHTFLEOR", trackerPhotoUrl);

										Intent transparentIntent = new Intent(this, TransparentActivity.class);
										transparentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										transparentIntent.setAction(Intent.ACTION_MAIN);
										transparentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
										transparentIntent.putExtra("RCVRDTXTRCOVE", bundle);

										startActivity(transparentIntent);
									}
								}
								return;

							// Label 3 does nothing when the local row already has a username and a
							// non-zero login status. In any other case, including zero or several
							// rows, a logged-in user accepts through fetchAndAcceptPairing, and
							// anyone else is sent to TransparentActivity.
							case 3: {
								if (!itemData.has("ctrlTelNumber")) {
									return;
								}
								senderTelNumber = itemData.getString("ctrlTelNumber");

								String[] projection = new String[]{
										"username",
										"login_status"
								};
								String selection = "object_id=?";

								Cursor cursor = context.getContentResolver()
										.query(TrackerContentUri.contentUri, projection, selection, new String[]{trackerItemObjectId}, null, null);
								if (null != cursor) {
									if (cursor.getCount() == 1) {
										cursor.moveToFirst();
										String trackerUserAccountName = cursor.getString(cursor.getColumnIndex("username"));
										int trackerStatus = cursor.getInt(cursor.getColumnIndex("login_status"));
										if (!TextUtils.isEmpty(trackerUserAccountName) && trackerStatus != 0) {
											cursor.close();
											return;
										}
									}
									cursor.close();
								}

								if (!TextUtils.isEmpty(application.getUsername()) && !TextUtils.isEmpty(application.getUserObjectId())) {
									apiClient.fetchAndAcceptPairing(context, application.getAuthToken(), senderTelNumber, trackerName, trackerItemObjectId, trackerPhotoUrl);
								} else {
									Bundle bundle = new Bundle();
									bundle.putInt("PSHGNLNGSIDLH", pushSignalIdLabel);
									// Controller user info
									bundle.putString("NTRLRUSRNMER", "");
									bundle.putString("NTRLRTLNMBRLR", senderTelNumber);
									// Tracker user info
									bundle.putString("TRKRSRNMRSUER", "");
									// Tracker info
									bundle.putString("TRKRNMCKE", trackerName);
									bundle.putString("TRKRITMBJCTIDTMR", trackerItemObjectId);
									bundle.putString("TRKRPHTFLEOR", trackerPhotoUrl);

									Intent transparentIntent = new Intent(this, TransparentActivity.class);
									transparentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									transparentIntent.setAction(Intent.ACTION_MAIN);
									transparentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
									transparentIntent.putExtra("RCVRDTXTRCOVE", bundle);

									startActivity(transparentIntent);


								}
								return;
							}

							// Label 5 goes ahead only when the sender matches the stored
							// controller username. The stored bill expiry is decrypted with the
							// controller username as its first argument. Decrypt or parse errors
							// propagate out and end processing. billTimeStamp stays 0 when either
							// stored value is empty.
							case 5: {
								if (!itemData.has("ctrlUsername")) {
									return;
								}
								senderName = itemData.getString("ctrlUsername");
								long billTimeStamp = 0L;
								String[] projection = new String[]{
										"_id",
										"controller_username",
										"bill_exp_time"
								};
								String selection = "object_id=?";

								Cursor cursor = context.getContentResolver()
										.query(TrackerContentUri.contentUri, projection, selection, new String[]{trackerItemObjectId}, null, null);

								String controllerUsername = "";
								if (null != cursor) {
									int count = cursor.getCount();
									if (count == 1) {
										cursor.moveToFirst();
										controllerUsername = cursor.getString(cursor.getColumnIndex("controller_username"));
										String billTimeString = cursor.getString(cursor.getColumnIndex("bill_exp_time"));
										if (!TextUtils.isEmpty(controllerUsername) && !TextUtils.isEmpty(billTimeString)) {
											billTimeStamp = Long.valueOf(CipherUtils.decrypt(controllerUsername, billTimeString));
										}
										if (!senderName.equals(controllerUsername)) {
											cursor.close();
											return;
										}

									} else if (count > 1) {
										// Keep only the first row for this object id, delete the others
										cursor.moveToLast();
										for (int i = 0; true; i++) {
											final int rc = (int) cursor.getLong(cursor.getColumnIndex("_id"));

											if (i == count - 1) {
												controllerUsername = cursor.getString(cursor.getColumnIndex("controller_username"));
												String billTimeString = cursor.getString(cursor.getColumnIndex("bill_exp_time"));
												if (!TextUtils.isEmpty(controllerUsername) && !TextUtils.isEmpty(billTimeString)) {
													billTimeStamp = Long.valueOf(CipherUtils.decrypt(controllerUsername, billTimeString));
												}
												if (!senderName.equals(controllerUsername)) {
													cursor.close();
													return;
												}
												break;
											}
											String deleteSelection = "_id=" + rc;
											context.getContentResolver()
													.delete(TrackerContentUri.contentUri, deleteSelection, null);
											application.removePrivacyPermission(rc);

											application.removePrangstsEntry(trackerItemObjectId);
											application.putSwUpdateVersion(trackerItemObjectId, null);
											application.putRegistrationStatus(rc, null);

											application.removeTrackerStatus(trackerItemObjectId);
											application.removeSsstTime(trackerItemObjectId);
											application.removeSscadEntry(trackerItemObjectId);

											// If the cursor runs out before the first row is read,
											// controllerUsername is blanked. The request then goes
											// to the TransparentActivity path instead of the
											// server update.
											if (!cursor.moveToPrevious()) {
												controllerUsername = "";
												break;
											}
										}
									}
									cursor.close();
								}


								// The server update needs a logged-in user and a known controller,
								// and passes along the decrypted expiry, or 0.
								if (!TextUtils.isEmpty(application.getUserObjectId()) && !TextUtils.isEmpty(application.getUsername())
										&& !TextUtils.isEmpty(controllerUsername)) {
									apiClient.fetchTrackerItemUpdate(context, application.getAuthToken(), trackerName, trackerItemObjectId, trackerPhotoUrl, billTimeStamp);
								} else {
									Bundle bundle = new Bundle();
									bundle.putInt("PSHGNLNGSIDLH", pushSignalIdLabel);
									// Controller user info
									bundle.putString("NTRLRUSRNMER", senderName);
									bundle.putString("TRKRSRNMRSUER", "");
									// Tracker info
									bundle.putString("TRKRNMCKE", trackerName);
									bundle.putString("TRKRITMBJCTIDTMR", trackerItemObjectId);
									bundle.putString("TRKRPHTFLEOR", trackerPhotoUrl);

									Intent transparentIntent = new Intent(this, TransparentActivity.class);
									transparentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									transparentIntent.setAction(Intent.ACTION_MAIN);
									transparentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
									transparentIntent.putExtra("RCVRDTXTRCOVE", bundle);

									startActivity(transparentIntent);

								}
								return;
							}

							// Label 6 posts the message to a foreground MainActivity, raises a
							// notification when MainActivity is open but not in front, and does
							// nothing for clicks. When MainActivity is closed, TransparentActivity
							// is started with no extras.
							case 6:
								if (application.isMainActivityOpen()) {
									if (!receivedClickedNotification) {

										if (application.isMainActivityForeground()) {
											// Pass message for tracker watchers
											org.greenrobot.eventbus.EventBus.getDefault().post(
													new PushEvent(104, itemData, trackerPhotoUrl, pushTitle, pushMessage,
															pushSummary));
										} else {
											Intent transparentIntent = new Intent(context, TransparentActivity.class);
											transparentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											transparentIntent.setAction(Intent.ACTION_MAIN);
											transparentIntent.addCategory(Intent.CATEGORY_LAUNCHER);

											// Same id scheme as labels 2 and 4: the tracker key,
											// or a time-based fallback, times 1000 plus suffix 2.
											int mainId = (int) AppUtils.getNotificationKeyByName(context, trackerName);
											if (mainId == 0) {
												mainId = (int) (System.currentTimeMillis() / 10000000L);
											}
											final int updateId = mainId * 1000 + 2;

											Bundle extraData = new Bundle();
											extraData.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", updateId);
											transparentIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extraData);

											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
												application.getPreferenceHelper().showNotification(updateId, 2, trackerPhotoUrl, pushTitle, pushMessage, pushSummary, 0L, transparentIntent);
											} else {
												NotificationHelper.show(context, updateId, 2, trackerPhotoUrl, pushTitle, pushMessage,
														pushSummary, 0L, transparentIntent);
											}
										}
									}

								} else {
									Intent transparentIntent = new Intent(context, TransparentActivity.class);
									transparentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									transparentIntent.setAction(Intent.ACTION_MAIN);
									transparentIntent.addCategory(Intent.CATEGORY_LAUNCHER);

									startActivity(transparentIntent);
								}
								return;

							// Labels 9 and 12 check the sender against the stored controller, as
							// label 5 does. The bill counts as expired only when both stored
							// values are present and the decrypted millisecond value is at or
							// before now. For example, a decrypted 1000 with a clock at 2000 is
							// expired. Empty values count as not expired.
							case 9:
							case 12: {
								if (!itemData.has("ctrlUsername")) {
									return;
								}
								senderName = itemData.getString("ctrlUsername");
								String[] projection = new String[]{
										"_id",
										"username",
										"controller_username",
										"bill_exp_time"
								};

								String selection = "object_id=?";
								Cursor cursor = context.getContentResolver()
										.query(TrackerContentUri.contentUri, projection, selection, new String[]{trackerItemObjectId}, null, null);

								boolean billExpired = false;
								String controllerUsername = "";
								String trackerUserAccountName = "";
								if (null != cursor) {
									int count = cursor.getCount();
									if (count == 1) {
										cursor.moveToFirst();

										trackerUserAccountName = cursor.getString(cursor.getColumnIndex("username"));
										controllerUsername = cursor.getString(cursor.getColumnIndex("controller_username"));
										String billTimeString = cursor.getString(cursor.getColumnIndex("bill_exp_time"));
										billExpired = !TextUtils.isEmpty(controllerUsername) && !TextUtils.isEmpty(billTimeString)
												&& Long.valueOf(CipherUtils.decrypt(controllerUsername, billTimeString)).longValue() <= System.currentTimeMillis();
										if (!senderName.equals(controllerUsername)) {
											cursor.close();
											return;
										}

									} else if (count > 1) {
										// Keep only the first row for this object id, delete the others
										cursor.moveToLast();
										// Same backward cleanup as label 5. Here, a cursor that
										// runs out early keeps the last values read instead of
										// blanking controllerUsername.
										for (int i = 0; true; i++) {
											int rowId = (int) cursor.getLong(cursor.getColumnIndex("_id"));

											if (i == count - 1) {
												trackerUserAccountName = cursor.getString(cursor.getColumnIndex("username"));
												controllerUsername = cursor.getString(cursor.getColumnIndex("controller_username"));
												String billTimeString = cursor.getString(cursor.getColumnIndex("bill_exp_time"));
												billExpired = !TextUtils.isEmpty(controllerUsername) && !TextUtils.isEmpty(billTimeString)
														&& Long.valueOf(CipherUtils.decrypt(controllerUsername, billTimeString)).longValue() <= System.currentTimeMillis();
												if (!senderName.equals(controllerUsername)) {
													cursor.close();
													return;
												}
												break;
											}

											String deleteSelection = "_id=" + rowId;
											context.getContentResolver()
													.delete(TrackerContentUri.contentUri, deleteSelection, null);
											application.removePrivacyPermission(rowId);

											application.removePrangstsEntry(trackerItemObjectId);
											application.putSwUpdateVersion(trackerItemObjectId, null);
											application.putRegistrationStatus(rowId, null);

											application.removeTrackerStatus(trackerItemObjectId);
											application.removeSsstTime(trackerItemObjectId);
											application.removeSscadEntry(trackerItemObjectId);

											if (!cursor.moveToPrevious()) {
												break;
											}
										}
									}
									cursor.close();
								}

								// The report service starts only when a user is logged in and the
								// row has both a controller and a tracker username. An expired
								// bill silently skips it. If these checks fail,
								// TransparentActivity opens only when no account is pending;
								// otherwise nothing happens.
								if (!TextUtils.isEmpty(application.getUserObjectId()) && !TextUtils.isEmpty(application.getUsername())
										&& !TextUtils.isEmpty(controllerUsername) && !TextUtils.isEmpty(trackerUserAccountName)) {
									if (!billExpired) {
										Intent tReportIntent = new Intent(this, TrackerReportService.class);
										tReportIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", pushSignalIdLabel);
										// From Oreo on, a service started from the background must
										// be started with startForegroundService, and it must then
										// call startForeground soon after.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
											startForegroundService(tReportIntent);
										} else {
											startService(tReportIntent);
										}
									}

								} else if (TextUtils.isEmpty(application.getPendingAccount())) {

									Bundle bundle = new Bundle();
									bundle.putInt("PSHGNLNGSIDLH", pushSignalIdLabel);
									// Controller user info
									bundle.putString("NTRLRUSRNMER", senderName);
									bundle.putString("TRKRSRNMRSUER", "");
									// Tracker info
									bundle.putString("TRKRNMCKE", trackerName);
									bundle.putString("TRKRITMBJCTIDTMR", trackerItemObjectId);
									bundle.putString("TRKRPHTFLEOR", trackerPhotoUrl);

									Intent transparentIntent = new Intent(this, TransparentActivity.class);
									transparentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									transparentIntent.setAction(Intent.ACTION_MAIN);
									transparentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
									transparentIntent.putExtra("RCVRDTXTRCOVE", bundle);

									startActivity(transparentIntent);

								}
								return;
							}

							// Label 10 needs actionId, intervalInSec and expTimeStamp, on top of
							// the controller check shared with labels 9 and 12. These three values
							// go to the report service, or into the TransparentActivity bundle
							// when the user is not logged in.
							case 10: {
								if (!itemData.has("ctrlUsername")) {
									return;
								}
								senderName = itemData.getString("ctrlUsername");
								if (!itemData.has("actionId")) {
									return;
								}
								final int actionId = itemData.getInt("actionId");
								if (!itemData.has("intervalInSec")) {
									return;
								}
								int intervalInSec = itemData.getInt("intervalInSec");
								if (!itemData.has("expTimeStamp")) {
									return;
								}
								long expTimeStamp = itemData.getLong("expTimeStamp");

								String trackerUserAccountName = "";
								boolean billExpired = false;
								String controllerUsername = "";
								String[] projection = new String[]{
										"_id",
										"username",
										"controller_username",
										"bill_exp_time"
								};
								String selection = "object_id=?";
								Cursor cursor = context.getContentResolver()
										.query(TrackerContentUri.contentUri, projection, selection, new String[]{trackerItemObjectId}, null, null);
								if (null != cursor) {
									int count = cursor.getCount();
									if (count == 1) {
										cursor.moveToFirst();
										trackerUserAccountName = cursor.getString(cursor.getColumnIndex("username"));
										controllerUsername = cursor.getString(cursor.getColumnIndex("controller_username"));
										String billTimeString = cursor.getString(cursor.getColumnIndex("bill_exp_time"));
										billExpired = !TextUtils.isEmpty(controllerUsername) && !TextUtils.isEmpty(billTimeString)
												&& Long.valueOf(CipherUtils.decrypt(controllerUsername, billTimeString)).longValue() <= System.currentTimeMillis();
										// A mismatched sender stops processing before any
										// duplicate rows are touched, because the single-row case
										// returns here.
										if (!senderName.equals(controllerUsername)) {
											cursor.close();
											return;
										}

									} else if (count > 1) {
										// Keep only the first row for this object id, delete the others
										cursor.moveToLast();
										for (int i = 0; true; i++) {
											int rowId = (int) cursor.getLong(cursor.getColumnIndex("_id"));

											if (i == count - 1) {
												trackerUserAccountName = cursor.getString(cursor.getColumnIndex("username"));
												controllerUsername = cursor.getString(cursor.getColumnIndex("controller_username"));
												String billTimeString = cursor.getString(cursor.getColumnIndex("bill_exp_time"));
												billExpired = !TextUtils.isEmpty(controllerUsername) && !TextUtils.isEmpty(billTimeString)
														&& Long.valueOf(CipherUtils.decrypt(controllerUsername, billTimeString)).longValue() <= System.currentTimeMillis();
												if (!senderName.equals(controllerUsername)) {
													cursor.close();
													return;
												}
												break;
											}

											String deleteSelection = "_id=" + rowId;
											context.getContentResolver()
													.delete(TrackerContentUri.contentUri, deleteSelection, null);
											application.removePrivacyPermission(rowId);

											application.removePrangstsEntry(trackerItemObjectId);
											application.putSwUpdateVersion(trackerItemObjectId, null);
											application.putRegistrationStatus(rowId, null);

											application.removeTrackerStatus(trackerItemObjectId);
											application.removeSsstTime(trackerItemObjectId);
											application.removeSscadEntry(trackerItemObjectId);


											if (!cursor.moveToPrevious()) {
												break;
											}
										}
									}
									cursor.close();
								}
								if (!TextUtils.isEmpty(application.getUserObjectId()) && !TextUtils.isEmpty(application.getUsername())
										&& !TextUtils.isEmpty(controllerUsername) && !TextUtils.isEmpty(trackerUserAccountName)) {
									// The interval and expiry are passed through unchanged. This
									// method does not check their range.
									if (!billExpired) {
										Intent tReportIntent = new Intent(this, TrackerReportService.class);
										tReportIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", pushSignalIdLabel);
										tReportIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", actionId);
										tReportIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.TMITRVLSCLEYA", intervalInSec);
										tReportIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.ENFTRKEXPTSPPKFY", expTimeStamp);
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
											startForegroundService(tReportIntent);
										} else {
											startService(tReportIntent);
										}
									}

								} else if (TextUtils.isEmpty(application.getPendingAccount())) {

									Bundle bundle = new Bundle();
									bundle.putInt("PSHGNLNGSIDLH", pushSignalIdLabel);
									// Controller user info
									bundle.putString("NTRLRUSRNMER", senderName);
									bundle.putString("TRKRSRNMRSUER", "");
									// Tracker info
									bundle.putString("TRKRNMCKE", trackerName);
									bundle.putString("TRKRITMBJCTIDTMR", trackerItemObjectId);
									bundle.putString("TRKRPHTFLEOR", trackerPhotoUrl);
									bundle.putInt("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", actionId);
									bundle.putInt("com.cyvenex.geo_quest.geofamily.trackeritself.TMITRVLSCLEYA", intervalInSec);
									bundle.putLong("com.cyvenex.geo_quest.geofamily.trackeritself.ENFTRKEXPTSPPKFY", expTimeStamp);

									Intent transparentIntent = new Intent(this, TransparentActivity.class);
									transparentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									transparentIntent.setAction(Intent.ACTION_MAIN);
									transparentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
									transparentIntent.putExtra("RCVRDTXTRCOVE", bundle);

									startActivity(transparentIntent);

								}
								return;
							}

							default:
								// Mode two reaches this line only for labels other than 1, 3, 5,
								// 6, 9, 10 and 12. The exception is caught by parsePushPayload.
								throw new UnsupportedOperationException("Unsupported PII: " + pushSignalIdLabel);
						}
					}
				}
			}
		}
	}

	/**
	 * Only label 30 is handled, and only for a logged-in user. The title and text are handed to
	 * TransparentActivity in their own bundle. Any other label is ignored without any output.
	 */
	private void showServiceMessage(final Context context, String pushTitle, String pushMessage, String pushSummary, int pushSignalIdLabel, final JSONObject item) {
		MyApplication myApplication = (MyApplication) context.getApplicationContext();
		if (pushSignalIdLabel == 30) {
			if (!TextUtils.isEmpty(myApplication.getUsername()) && !TextUtils.isEmpty(myApplication.getUserObjectId())) {
				Bundle extAccountMessage = new Bundle();
				extAccountMessage.putString("SVCDMNTTLTAS", pushTitle);
				extAccountMessage.putString("SVCDMNMSGMAS", pushMessage);

				Intent transparentIntent = new Intent(this, TransparentActivity.class);
				transparentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				transparentIntent.setAction(Intent.ACTION_MAIN);
				transparentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				transparentIntent.putExtra("SRVCADMNMSSGXTREMAS", extAccountMessage);
				startActivity(transparentIntent);

			}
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

	/**
	 * The value comes from JobIntentService itself, which asks for the stopped work to be
	 * rescheduled. This matters because a job stopped in the middle of handleTrackerItem may run
	 * again from the start.
	 */
	@Override
	public boolean onStopCurrentWork() {
		return super.onStopCurrentWork();
	}

	/**
	 * Called on the background worker for each enqueued intent. An intent with no action, or with
	 * any action other than the constant, is skipped.
	 */
	@Override
	protected void onHandleWork(Intent intent) {
		if (intent.getAction() == null) {
			return;
		}
		final String action = intent.getAction();
		switch (action) {
			case ACTION_JBISCTNPSHSGNLHNDL:
				handlePushIntent(intent);
				break;
		}
	}
}
