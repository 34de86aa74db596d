/*
 * Handles every push delivered through the Parse push receiver base class: it reads the JSON
 * payload from the "com.parse.Data" extra, checks it against the local tracker rows, and then
 * hands the result to a notification job or a background signal job. onPushReceive is the entry
 * point. It first checks the application's init state and activation, then routes by "serviceName"
 * and "item_id" into a mode-one branch (item 7 status updates, item 8 waypoint batches) or a
 * mode-two branch that calls checkAndCleanPairing before acting. State is shared through
 * MyApplication, the tracker and waypoint content providers, and PrefsHelper maps keyed by tracker
 * object id. Most paths end by building a Bundle whose notification id is a base id times 1000
 * plus the notification type.
 */
package com.cyvenex.geo_quest.geofamily.parsepush;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TopLevelOverallReceiver;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.database.WaypointContentUri;
import events.SystemEvent;
import com.cyvenex.geo_quest.geofamily.geofence.ZoneData;
import com.cyvenex.geo_quest.geofamily.persistentsvc.PersistentService;
import app.settings.PrefsHelper;
import app.util.AppUtils;
import notify.NotificationHelper;
import com.cyvenex.geo_quest.geofamily.swversion.SwUpdateVersion;
import com.cyvenex.geo_quest.geofamily.trackeritself.TrackerReportService;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.AllowedDayTime;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.parse.ParsePushBroadcastReceiver;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom BroadcastReceiver that receives Parse.com Push messages.
 *
 */
public class ParseDotComPushReceiver extends ParsePushBroadcastReceiver {
	/**
	 * Simple name of the runtime class, computed once when the receiver instance is created.
	 */
	private String simpleClassName = this.getClass().getSimpleName();

	// Checks the stored pairing against the incoming push and removes stale or duplicate tracker rows
	private boolean checkAndCleanPairing(Context context, int pushType, MyApplication globalVars,
			ParseDotComApi2 api, String trackerName, String trackerItemObjectId, String trackerPhotoFile,
			String ctrlUsername, String ctrlTelNumber) {
		// Returns true when the caller should keep processing the push and false when it must drop
		// it; pushType is the payload's item_id. Along the way it may delete tracker and waypoint
		// rows and clear per-tracker entries held in MyApplication, and it may send a pairing
		// result push back to the controller through api. Every early return closes each cursor
		// opened so far.
		final String[] TRACKER_ID_P =
				{
						"_id"
				};
		ContentResolver resolver = context.getContentResolver();
		Uri trackerUri = TrackerContentUri.contentUri;
		// The first query only needs a row count over all trackers, so it projects the _id column
		// alone.
		Cursor trackerCursor = resolver.query(trackerUri, TRACKER_ID_P, null,
				null, null, null);
		// When the provider returns a null cursor, none of the checks run and the method falls
		// through to return true.
		if (trackerCursor != null)
		{
			if (trackerCursor.getCount() == 0)
			{
				// With no tracker rows at all, only item ids 1 and 3 may continue. For example, an
				// item 6 push arriving on an empty table returns false here.
				if (!(pushType == 1 || pushType == 3))
				{
					// No registered tracker yet
					trackerCursor.close();
					return false;
				}
			}
			else
			{
				// No value is read from this cursor. It is used only for its count, and it must
				// still be closed on every return path below.
				trackerCursor.moveToNext();

				final String[] PROJECTION =
						{
								"_id",
								"object_id",
								"username",
								"controller_username",
								"pairing_state"
						};
				final String SELECTION = "object_id=?";
				// Only the rows whose object_id equals the pushed tracker object id are fetched,
				// together with the username, controller and pairing-state columns that the checks
				// below use.
				final String[] SELECTION_ARGS = { trackerItemObjectId };

				// Retrieves info for a particular tracker with trackerItemObjectId
				Cursor cursor = context.getContentResolver().query(trackerUri, PROJECTION, SELECTION,
						SELECTION_ARGS, null, null);

				if (cursor != null)
				{
					int count = cursor.getCount();
					// Tracker rows exist, but none of them has this object id. Only a pairing
					// request (pushType 1) goes on, into the recovery path that removes rows left
					// by the same controller.
					if (count == 0)
					{
						// Registered tracker(s) exist but another tracker

						if (pushType != 1)
						{
							cursor.close();
							trackerCursor.close();
							return false;
						}

						// Pairing Request recovery mode
						final String[] P =
								{
										"_id",
										"object_id"
								};
						// Looks up the rows already paired with the requesting controller's
						// username, so that an old pairing from that controller can be replaced by
						// the new object id.
						String SELECTION_CONTROLLER = "controller_username=?";
						String[] SELECTION_CONTROLLER_ARGS = { ctrlUsername };
						Cursor c_cursor = context.getContentResolver().query(trackerUri, P, SELECTION_CONTROLLER,
								SELECTION_CONTROLLER_ARGS, null, null);
						if (c_cursor != null)
						{
							// With exactly one earlier row for this controller, that row and the
							// waypoints stored under its object id are deleted. The id-keyed state
							// held in MyApplication is then cleared, so nothing stale stays
							// attached to the removed tracker.
							if (c_cursor.getCount() == 1)
							{
								c_cursor.moveToFirst();
								// MyApplication keys privacy permission and registration status by
								// an int id, so the long _id is narrowed to int here.
								int trackerId = (int)c_cursor.getLong(c_cursor.getColumnIndex("_id"));
								String deletingTrackerItemObjectId = c_cursor.getString(c_cursor.getColumnIndex("object_id"));

								// Delete the previous duplicate controller row
								context.getContentResolver().delete(trackerUri, SELECTION_CONTROLLER, SELECTION_CONTROLLER_ARGS);
								context.getContentResolver().delete(WaypointContentUri.contentUri, "trackeritemobjectid=?", new String[] { deletingTrackerItemObjectId });

								// The cleanup uses both keys: the int _id for privacy and
								// registration status, and the old object id for pairing state,
								// software version, tracker status and the two SOS maps.
								globalVars.removePrivacyPermission(trackerId);
								globalVars.removePrangstsEntry(deletingTrackerItemObjectId);
								globalVars.putSwUpdateVersion(deletingTrackerItemObjectId, null);
								globalVars.putRegistrationStatus(trackerId, null);
								// Address
								globalVars.removeTrackerStatus(deletingTrackerItemObjectId);
								globalVars.removeSsstTime(deletingTrackerItemObjectId);
								globalVars.removeSscadEntry(deletingTrackerItemObjectId);
							}
							else if (c_cursor.getCount() > 1)
							{
								// Each pass issues the same controller-wide tracker delete, so the
								// tracker rows are removed on the first pass. The waypoint delete
								// and the MyApplication cleanup use each cursor row's own _id and
								// object id.
								c_cursor.moveToFirst();
								do
								{
									int trackerId = (int)c_cursor.getLong(c_cursor.getColumnIndex("_id"));
									String deletingTrackerItemObjectId = c_cursor.getString(c_cursor.getColumnIndex("object_id"));

									// Delete the previous duplicate controller row
									context.getContentResolver().delete(TrackerContentUri.contentUri, SELECTION_CONTROLLER, SELECTION_CONTROLLER_ARGS);
									context.getContentResolver().delete(WaypointContentUri.contentUri, "trackeritemobjectid=?", new String[] { deletingTrackerItemObjectId });

									globalVars.removePrivacyPermission(trackerId);
									globalVars.removePrangstsEntry(deletingTrackerItemObjectId);
									globalVars.putSwUpdateVersion(deletingTrackerItemObjectId, null);
									globalVars.putRegistrationStatus(trackerId, null);
									// Address
									globalVars.removeTrackerStatus(deletingTrackerItemObjectId);
									globalVars.removeSsstTime(deletingTrackerItemObjectId);
									globalVars.removeSscadEntry(deletingTrackerItemObjectId);

								} while (c_cursor.moveToNext());
							}
							else
							{
								// No row belongs to this controller either, so the controller is
								// sent pairing result 2 and the push is dropped.
								api.sendPairingResultPush(context, ctrlTelNumber, trackerName, trackerItemObjectId, trackerPhotoFile, 2);
								c_cursor.close();
								trackerCursor.close();
								cursor.close();
								return false;
							}

							// After a recovery delete, control reaches the final return true, so
							// the pairing request then goes on in onPushReceive.
							c_cursor.close();
						}
					}
					else if (count > 1)
					{
						// Several trackers are paired previously through a problem of re-pairing recovery
						cursor.moveToLast();

						// Several rows share this object id. The loop starts at the last row and
						// walks backward, deleting every row it visits until cnt reaches count-1.
						// That final row, the cursor's first, is kept only if its controller
						// matches. Example: with count 3, the rows at positions 2 and 1 are
						// deleted (cnt 0 and 1), and position 0 is checked when cnt is 2.
						int cnt = 0;
						do
						{
							int trackerId = (int)cursor.getLong(cursor.getColumnIndex("_id"));
							String deletingTrackerItemObjectId = cursor.getString(cursor.getColumnIndex("object_id"));
							if (cnt == (count-1))
							{
								String ctrlUsrName = cursor.getString(cursor.getColumnIndex("controller_username"));
								// A matching controller on the kept row ends the loop, and the
								// method goes on to close its cursors and return true. A mismatch
								// drops the push, but the rows already deleted in earlier passes
								// stay deleted.
								if (ctrlUsername.equals(ctrlUsrName))
								{
									// Finish because it is valid
									break;
								}

								cursor.close();
								trackerCursor.close();
								return false;
							}

							// Delete duplicate registered trackers except the last item
							context.getContentResolver().delete(TrackerContentUri.contentUri, "_id=" + trackerId, null);
							context.getContentResolver().delete(WaypointContentUri.contentUri, "trackeritemobjectid=?", new String[] { deletingTrackerItemObjectId });

							globalVars.removePrivacyPermission(trackerId);
							globalVars.removePrangstsEntry(deletingTrackerItemObjectId);
							globalVars.putSwUpdateVersion(deletingTrackerItemObjectId, null);
							globalVars.putRegistrationStatus(trackerId, null);
							// Address
							globalVars.removeTrackerStatus(deletingTrackerItemObjectId);
							globalVars.removeSsstTime(deletingTrackerItemObjectId);
							globalVars.removeSscadEntry(deletingTrackerItemObjectId);

							cnt++;
						} while (cursor.moveToPrevious());
					}
					else
					{
						// Normally expected one row which is corresponding to the current pairing tracker

						cursor.moveToFirst();

						// The usual case is a single row. A push whose controller username differs
						// from the stored controller_username is rejected.
						String ctrlUsrName = cursor.getString(cursor.getColumnIndex("controller_username"));
						if (!ctrlUsername.equals(ctrlUsrName))
						{
							// For a pairing request from another controller, that controller is
							// sent result 2 before the push is dropped. Other item ids are dropped
							// without a reply.
							if (pushType == 1)
							{
								// Unpaired. Only responsible here to notify to the Controller
								api.sendPairingResultPush(context, ctrlTelNumber, trackerName, trackerItemObjectId, trackerPhotoFile, 2);
							}

							cursor.close();
							trackerCursor.close();
							return false;
						}

						if (pushType == 1)
						{
							// The withdrawn timestamp is kept as a string of epoch milliseconds. A
							// value that is non-zero and already in the past means pairing has
							// expired, so result 6 is sent. An empty string or "0" skips this
							// check.
							if (!TextUtils.isEmpty(globalVars.getWithdrawnTimestamp()))
							{
								long pairingExpiryTime = Long.valueOf(globalVars.getWithdrawnTimestamp());
								if (pairingExpiryTime != 0 && pairingExpiryTime < System.currentTimeMillis())
								{
									// Pairing expired already
									api.sendPairingResultPush(context, ctrlTelNumber, trackerName, trackerItemObjectId, trackerPhotoFile, 6);
									cursor.close();
									trackerCursor.close();
									return false;
								}
							}

							String usrName = cursor.getString(cursor.getColumnIndex("username"));
							int pairingState = cursor.getInt(cursor.getColumnIndex("pairing_state"));
							// A row that already has a tracker username with pairing_state 0
							// answers the request with result 1 and stops, so the pairing is not
							// processed a second time.
							if (!TextUtils.isEmpty(usrName) && pairingState == 0)
							{
								api.sendPairingResultPush(context, ctrlTelNumber, trackerName, trackerItemObjectId, trackerPhotoFile, 1);
								cursor.close();
								trackerCursor.close();
								return false;
							}
						}
						else if (pushType == 3)
						{
							// For item 3, a row that already carries a username ends processing.
							if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("username"))))
							{
								cursor.close();
								trackerCursor.close();
								return false;
							}
						}

					}

					cursor.close();
				}

			}

			trackerCursor.close();
		}

		// Reached when the provider cursor was null, when the table was empty and pushType was 1
		// or 3, after a recovery cleanup, or when the matching row passed every check.
		return true;
	}

	@Override
	protected void onPushOpen(Context context, Intent intent) {
		// The base class handles the open action first. The OPEN branch below has no body, so
		// opening a push does only what the base class does.
		super.onPushOpen(context, intent);

		if (intent.getAction() == null) { return; }
		if (intent.getAction().equals("com.parse.push.intent.OPEN"))
		{
		}
	}

	@Override
	protected void onPushDismiss(Context context, Intent intent) {
		super.onPushDismiss(context, intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base implementation looks at the intent action and dispatches to onPushReceive,
		// onPushOpen or onPushDismiss, so all the push handling in this class starts from this
		// call.
		super.onReceive(context, intent);

		if (intent.getAction() == null) { return; }
	}


	@Override
	protected int getSmallIconId(Context context, Intent intent) {
		
		// Returns the base class's small icon choice unchanged.
		return super.getSmallIconId(context, intent);
	}
	
	@Override
	protected Class<? extends Activity> getActivity(Context context, Intent intent)
	{
		// Returns the base class's activity choice unchanged.
		return super.getActivity(context, intent);
	}

	@Override
	protected Bitmap getLargeIcon(Context context, Intent intent) {
		
		// Returns the base class's large icon unchanged.
		return super.getLargeIcon(context, intent);
	}

	@Override
	protected void onPushReceive(Context context, Intent intent) {
		// Receive Parse.com Push messages
		// Perform all the operation according to the receiving information

		if (intent.getAction() == null) { return; }

		// The application object holds the shared session and per-tracker state that every branch
		// below reads and changes.
		final MyApplication globalVars = (MyApplication)context.getApplicationContext();

		// While the init state is 0, pushes are not processed. A payload with a positive item_id
		// only produces a notification of type 71 asking the user to run the app, and then the
		// method returns.
		if (globalVars.getInitState() == 0)
		{
			if (intent.getAction().equals("com.parse.push.intent.RECEIVE"))
			{
				try {
					// The push JSON arrives as a string under the "com.parse.Data" extra and is
					// parsed here.
					JSONObject jsonObject = new JSONObject(intent.getExtras().getString("com.parse.Data"));

					if (!jsonObject.has("item_id") || !jsonObject.has("item_data"))
					{
						return;
					}
					int item_id = jsonObject.getInt("item_id");

					if (item_id > 0)
					{
						AppUtils.showTrackerNotification(context,
								context.getString(R.string.Alert),
								context.getString(R.string.You_have_not_rerun_the_app_after_clearing_dataD_You_need_to_run_the_appD),
								"", 71, null);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Under init state 0, this return ends every push whatever its action.
			return;
		}

		// Pushes are ignored silently until the application reports that it is activated.
		boolean isActivatedYet = globalVars.isActivated();
		if (!isActivatedYet)
		{
			return;
		}
	
		//Receive Parse.com Push messages
		if (intent.getAction().equals("com.parse.push.intent.RECEIVE"))
		{
			try {
				JSONObject jsonObject = new JSONObject(intent.getExtras().getString("com.parse.Data"));

				// is_background is optional and defaults to false. It decides which service
				// commands run and whether the final handoff goes to the background signal job.
				boolean isBackgound = false;
				if (jsonObject.has("is_background"))
				{
					isBackgound = jsonObject.getBoolean("is_background");
				}

				// title, alert and summary are all required. A payload missing any of them is
				// dropped. Some branches later overwrite title and alert, and the payload values
				// act as defaults.
				if (!jsonObject.has("title"))
				{
					return;
				}
				String title = jsonObject.getString("title");

				if (!jsonObject.has("alert"))
				{
					return;
				}
				String alert = jsonObject.getString("alert");

				if (!jsonObject.has("summary"))
				{
					return;
				}
				String summary = jsonObject.getString("summary");

				// item_id chooses the branch and item_data carries its fields. A payload missing
				// either one is dropped.
				if (!jsonObject.has("item_id") || !jsonObject.has("item_data"))
				{
					return;
				}
				int item_id = jsonObject.getInt("item_id");
				JSONObject obj_json = jsonObject.getJSONObject("item_data");

				// Any item_data that has a "serviceName" key ends at the return below. Only a name
				// equal to the app-name resource runs the service commands 30, 31 and 32, and the
				// tracker handling that follows is never reached.
				if (obj_json.has("serviceName"))
				{
					String serviceName = obj_json.getString("serviceName");
					if (!TextUtils.isEmpty(serviceName) && serviceName.equals(context.getString(R.string.GeoFamily)))
					{
						switch(item_id)
						{
							// Case 30 is shown only for foreground pushes. Its notification id
							// uses the base for an empty key times 1000 plus 12; for example, a
							// base of 5 gives 5012.
							case 30:
							{
								// Display notification against system's normal operation
								if (isBackgound) { return; }

								int notificationId = AppUtils.getNotificationIdBase(context, "") * 1000 + 12;

								// Dispatch a job to show customized notification on the thread safety
								Intent intent_u = new Intent();

								Bundle b_u = new Bundle();
								// The bundle uses the same keys as the final notification handoff
								// at the end of this method. This case passes an empty photo
								// thumbnail and the receive time instead of a payload timestamp.
								b_u.putString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHACTNJKY", intent.getAction());
								b_u.putString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY", jsonObject.toString());
								b_u.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", notificationId);

								b_u.putString("com.cyvenex.geo_quest.geofamily.parsepush.action.JMHHJPHTFLEOYAJM", "");
								b_u.putString("com.cyvenex.geo_quest.geofamily.parsepush.action.JMHHNTFCTNTLEIYA", title);

								b_u.putString("com.cyvenex.geo_quest.geofamily.parsepush.action.JMHHJNTFCTNMSSGEEIYAJM", alert);
								b_u.putString("com.cyvenex.geo_quest.geofamily.parsepush.action.JMHHNTFCTNSMMRIYAJM", summary);

								b_u.putLong("com.cyvenex.geo_quest.geofamily.parsepush.action.JMHHJNTFCTNTMSTMPIYA", System.currentTimeMillis());

								intent_u.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", b_u);
								// The notification is built by NotificationJobIntentService
								// through its enqueue call rather than inside this receiver.
								NotificationJobIntentService.enqueueNotification(
										context,
										"com.cyvenex.geo_quest.geofamily.parsepush.action.JBISCTNSHWNTFCTNWNS",
										intent_u);

								break;
							}

							// Case 31 runs only for background pushes, and it needs commandId.
							// Command 1 refetches the initial data; command 2 sends device
							// information for the named tracker. Any other command does nothing.
							case 31:
							{
								// Perform hidden operation as a system
								if (!isBackgound) { return; }

								if (!obj_json.has("commandId")) { return; }
								int commandId = obj_json.getInt("commandId");

								switch (commandId)
								{
									case 1:
									{
										ParseDotComApi2 api = new ParseDotComApi2();
										api.fetchInitialData(context);
										cancelPendingActions(context, 5);

										break;
									}
									case 2:
									{
										if (!obj_json.has("trackerItemObjectId")) { return; }
										String trackerItemObjectId = obj_json.getString("trackerItemObjectId");
										// When no local tracker has this object id, the lookup
										// gives null and nothing is sent.
										TrackerItem trackerItem = AppUtils.findTrackerItemByObjectId(context, trackerItemObjectId);
										if (trackerItem != null)
										{
											ParseDotComApi2 api = new ParseDotComApi2();
											api.sendDeviceInfoPush(context, globalVars.getAuthToken(), trackerItem);
										}

										break;
									}
								}

								break;
							}

							case 32:
							{
								// Case 32 is accepted only as a background push. Apart from that
								// check it does nothing, and processing ends at the return below.
								if (!isBackgound) { return; }
								break;
							}
						}
					}
					return;
				}

				// Every tracker push needs trackerName, trackerPhotoFile and trackerItemObjectId.
				// A payload missing any of them is dropped.
				if (!obj_json.has("trackerName"))
				{
					return;
				}
				String trackerName = obj_json.getString("trackerName");
				
				if (!obj_json.has("trackerPhotoFile"))
				{
					return;
				}
				String photoThumbname = obj_json.getString("trackerPhotoFile");

				if (!obj_json.has("trackerItemObjectId"))
				{
					return;
				}
				String trackerItemObjectId = obj_json.getString("trackerItemObjectId");
				// Only mode two fills these. In mode one they stay empty, and the empty phone
				// number is then the key for the fallback notification id base at the end.
				String ctrlUsername = "";
				String ctrlTelNumber = "";

				// expiryTime stays 0 unless item 7 reads the tracker's service-period expiry.
				long expiryTime = 0;
				long timeStamp = 0;
				// timeStamp is optional and defaults to 0. Item 8 uses it to find the waypoint
				// that triggered the push, and the final notification bundle carries it.
				if (obj_json.has("timeStamp"))
				{
					timeStamp = obj_json.getLong("timeStamp");
				}

				ParseDotComApi2 api = new ParseDotComApi2();

				int notificationType;

				// Mode-one branch: the push is an update about a tracker that is already
				// registered, identified by its object id.
				if (globalVars.isModeOne())
				{
					if (!obj_json.has("trackerUsername"))
					{
						return;
					}
					String trackerUsername = obj_json.getString("trackerUsername");

					final String[] PROJECTION =
							{
									"_id",
									"username",
									"pairing_state"
							};

					final String SELECTION = "object_id=?";
					final String[] SELECTION_ARGS = { trackerItemObjectId };
					// Fetches the row or rows stored under the pushed object id, to compare the
					// username and pairing state and to find the local _id.
					Cursor cursor = context.getContentResolver().query(TrackerContentUri.contentUri, PROJECTION, SELECTION,
							SELECTION_ARGS, null, null);

					boolean trackerMissing;
					int activatedTrackerId;
					if (cursor != null)
					{
						int count = cursor.getCount();
						// With exactly one row, its _id becomes activatedTrackerId and its
						// username and pairing_state are compared with the payload.
						if (count == 1)
						{
							cursor.moveToFirst();
							activatedTrackerId = (int)cursor.getLong(cursor.getColumnIndex("_id"));
							String usrName = cursor.getString(cursor.getColumnIndex("username"));
							int pairingState = cursor.getInt(cursor.getColumnIndex("pairing_state"));
							// When a non-empty trackerUsername differs from the stored username,
							// only item ids 2 and 4 may continue.
							if (!TextUtils.isEmpty(trackerUsername) && !trackerUsername.equals(usrName))
							{
								if (!(item_id == 2 || item_id == 4))
								{
									cursor.close();
									return;
								}
							}
							else
							{
								// When the usernames match or the payload has none, a row that
								// already has a username with pairing_state 0 drops item ids 2 and
								// 4.
								if (!TextUtils.isEmpty(usrName) && pairingState == 0 && (item_id == 2 || item_id == 4))
								{
									cursor.close();
									return;
								}

								// An item 2 push with no tracker username must carry
								// pairResultCause. Cause 3 clears the pending pairing: it cancels
								// notification 76, sets the stored pairing-state map entry to 2 if
								// present, removes the cached entry, and cancels the scheduled
								// alarm.
								if (TextUtils.isEmpty(trackerUsername) && item_id == 2)
								{
									if (!obj_json.has("pairResultCause"))
									{
										return;
									}
									int pairResultCause = obj_json.getInt("pairResultCause");
									if (TextUtils.isEmpty(trackerUsername) && pairResultCause == 3)
									{
										AppUtils.cancelTrackerNotification(context, 76, trackerName);

										// The persisted map is changed only when it already holds
										// this object id, so no new entry is created here.
										Map<String, Integer> trackerPairingStateMap = PrefsHelper.getStringIntMap(context.getApplicationContext(), "TRKRS_PRNGSTS_MAP");
										if (trackerPairingStateMap != null && trackerPairingStateMap.containsKey(trackerItemObjectId))
										{
											trackerPairingStateMap.put(trackerItemObjectId, 2);
											PrefsHelper.putStringIntMap(context.getApplicationContext(), "TRKRS_PRNGSTS_MAP", trackerPairingStateMap);
										}

										globalVars.removePrangstsEntry(trackerItemObjectId);

										// The alarm request id comes from the notification key for
										// the tracker's name, not from the row _id.
										int trackerId = (int)AppUtils.getNotificationKeyByName(context, trackerName);

										if (TopLevelOverallReceiver.hasScheduledAction(context,
												"com.cyvenex.geo_quest.geofamily.action.JACT_NNSWRDPRNGRQLRMQGD",
												trackerId))
										{
											TopLevelOverallReceiver.cancelActionAlarm(context,
													"com.cyvenex.geo_quest.geofamily.action.JACT_NNSWRDPRNGRQLRMQGD",
													trackerId);
										}
									}
								}
							}
							trackerMissing = false;
						}
						else if (count > 1)
						{
							// Same backward walk as in checkAndCleanPairing. Rows are deleted
							// until the first row is reached, and that row is kept and checked.
							// activatedTrackerId ends up as the kept row's _id. Because every row
							// shares the pushed object id, each pass clears the same object-id
							// entries.
							cursor.moveToLast();
							int cnt = 0;
							do
							{
								activatedTrackerId = (int)cursor.getLong(cursor.getColumnIndex("_id"));
								if (cnt == (count - 1))
								{
									String currUsrName = cursor.getString(cursor.getColumnIndex("username"));
									int pairingState = cursor.getInt(cursor.getColumnIndex("pairing_state"));

									if (!TextUtils.isEmpty(trackerUsername) && !trackerUsername.equals(currUsrName))
									{
										if (!(item_id == 2 || item_id == 4))
										{
											cursor.close();
											return;
										}
									}
									else if (!TextUtils.isEmpty(currUsrName) && pairingState == 0 && (item_id == 2 || item_id == 4))
									{
										cursor.close();
										return;
									}

									// Finish because it is valid
									break;
								}

								// Delete duplicate registered trackers except the last item
								context.getContentResolver().delete(TrackerContentUri.contentUri, "_id=" + activatedTrackerId, null);

								globalVars.removePrivacyPermission(activatedTrackerId);
								globalVars.removePrangstsEntry(trackerItemObjectId);
								globalVars.putSwUpdateVersion(trackerItemObjectId, null);
								globalVars.putRegistrationStatus(activatedTrackerId, null);
								// Address
								globalVars.removeTrackerStatus(trackerItemObjectId);
								globalVars.removeSsstTime(trackerItemObjectId);
								globalVars.removeSscadEntry(trackerItemObjectId);

								cnt++;
							} while (cursor.moveToPrevious());
							trackerMissing = false;
						}
						else
						{
							TextUtils.isEmpty(globalVars.getUserObjectId());
							// No row has this object id. Item 8 checks trackerMissing to drop the
							// push, and activatedTrackerId 0 makes an SOS request stop.
							trackerMissing = true;
							activatedTrackerId = 0;
						}

						cursor.close();
					}
					else
					{
						// A null cursor is treated as not missing, with no known local id.
						trackerMissing = false;
						activatedTrackerId = 0;
					}

					if (item_id == 7)
					{
						// Item 7 is a tracker status update, handled while holding this receiver
						// instance's monitor.
						synchronized(this)
						{
							if (!obj_json.has("trackerLocType"))
							{
								return;
							}
							int trackerLocType = obj_json.getInt("trackerLocType");

							if (!obj_json.has("trackerLoginStatus"))
							{
								return;
							}
							int trackerLoginStatus = obj_json.getInt("trackerLoginStatus");

							if (!obj_json.has("trackerBatLv"))
							{
								return;
							}
							int trackerBatLv = obj_json.getInt("trackerBatLv");

							if (!obj_json.has("chargingOn"))
							{
								return;
							}
							// The value is read and then discarded. getBoolean still throws
							// JSONException if the value is not a boolean, and that ends
							// processing in the catch at the bottom.
							obj_json.getBoolean("chargingOn");

							if (!obj_json.has("causeId"))
							{
								return;
							}
							int causeId = obj_json.getInt("causeId");
							// For every cause except 14, 16 and 17, the alert is replaced by the
							// cause message, with the tracker name on the line above when the name
							// is not empty.
							if (causeId != 14 && causeId != 16 && causeId != 17)
							{
								final String pushMessage = AppUtils.getCauseMessage(context, causeId);

								if (!TextUtils.isEmpty(trackerName))
								{
									alert = trackerName + "\n" + pushMessage;
								}
								else
								{
									alert = pushMessage;
								}
							}

							if (!obj_json.has("privacyDaysMask"))
							{
								return;
							}
							int privacyDaysMask = obj_json.getInt("privacyDaysMask");

							if (!obj_json.has("privacyStartTimeOffset"))
							{
								return;
							}
							long privacyStartTimeOffset = obj_json.getLong("privacyStartTimeOffset");

							if (!obj_json.has("privacyEndTimeOffset"))
							{
								return;
							}
							long privacyEndTimeOffset = obj_json.getLong("privacyEndTimeOffset");

							// Privacy days and start/end offsets are packed into one
							// AllowedDayTime that is later written to the tracker.
							AllowedDayTime allowedDayTime = new AllowedDayTime(privacyDaysMask, privacyStartTimeOffset, privacyEndTimeOffset);

							if (!obj_json.has("verCode"))
							{
								return;
							}
							int verCode = obj_json.getInt("verCode");

							TrackerItem trackerItem = AppUtils.findTrackerItemByObjectId(context, trackerItemObjectId);

							try
							{
								// When no local tracker is found, this call throws. The exception
								// is caught and expiryTime stays 0, so remainingTime becomes
								// negative and causes 13 and 14 and the default case then return.
								expiryTime = trackerItem.getServicePeriodExpiryTimeStampValue();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							// One minute is the cut-off. Example: an expiry 30 seconds from now
							// gives 30000 ms, which is not above 60000, so a cause-13 push is
							// dropped.
							long remainingTime = expiryTime - System.currentTimeMillis();

							// Each cause chooses the title and notification type: 13 gives 3 with
							// the payload title kept, 14 gives 10, 15 gives 11, 12 gives 3, 16
							// gives 65, 17 gives 66, 18 gives 77, and any other cause gives 3.
							// Causes 13, 14 and the default also need more than a minute of
							// service left.
							if (causeId == 13)
							{
								if (remainingTime <= TimeUnit.MINUTES.toMillis(1))
								{
									return;
								}
								notificationType = 3;
							}
							else if (causeId == 14)
							{
								title = context.getString(R.string.Privacy_Settings_Change);
								if (remainingTime <= TimeUnit.MINUTES.toMillis(1))
								{
									return;
								}
								notificationType = 10;
							}
							else if (causeId == 15)
							{
								title = context.getString(R.string.Account_Withdrawal);
								if (trackerItem != null)
								{
									// Pairing state 2 is set on the loaded TrackerItem's billing
									// data only. This branch writes nothing to the provider
									// itself.
									trackerItem.billingData.setPairingState(2);
								}
								notificationType = 11;
							}
							else if (causeId == 12)
							{
								title = context.getString(R.string.Status_Update);
								if (trackerItem != null)
								{
									AppUtils.cancelTrackerNotification(context, 51, trackerItem);
								}
								notificationType = 3;
							}
							else if (causeId == 16)
							{
								title = context.getString(R.string.SOS_Termination);
								if (trackerItem != null)
								{
									AppUtils.cancelTrackerNotification(context, 8, trackerItem);
								}
								// When the SOS ends, the tracker's registration status and both
								// SOS maps (start time and severity) are cleared, so the next SOS
								// request starts with no leftover state.
								int trackerId = (int)AppUtils.findIdByObjectId(context, trackerItemObjectId);
								if (trackerId != 0)
								{
									globalVars.putRegistrationStatus(trackerId, null);
								}
								globalVars.removeSsstTime(trackerItemObjectId);
								globalVars.removeSscadEntry(trackerItemObjectId);
								notificationType = 65;
							}
							else if (causeId == 17)
							{
								title = context.getString(R.string.SOS_Message);
								notificationType = 66;
							}
							else if (causeId == 18)
							{
								title = context.getString(R.string.Message_from_Tracker);
								notificationType = 77;
							}
							else
							{
								title = context.getString(R.string.Status_Update);
								if (remainingTime <= TimeUnit.MINUTES.toMillis(1))
								{
									return;
								}
								notificationType = 3;
							}

							// Both username and user object id set: the payload verCode is
							// compared with the stored version object, and the pairing status is
							// updated through the api. Otherwise the row is updated directly in
							// the provider below.
							if (!TextUtils.isEmpty(globalVars.getUsername()) && !TextUtils.isEmpty(globalVars.getUserObjectId()))
							{
								final SwUpdateVersion swUpdateVersionObj = (SwUpdateVersion) PrefsHelper.getObject(context.getApplicationContext(), "SW_UPDT_VRS_STT_OBJ", SwUpdateVersion.class);

								if (swUpdateVersionObj != null)
								{
									// Major versions are compared by integer division by 100.
									// Example: a local code of 412 and a payload code of 305 give
									// 4 and 3, so the local side is newer and the branch that
									// sends an update notice runs.
									int majorTrackerAppVer = swUpdateVersionObj.getVersionCode() / 100;
									int majorControllerAppVer = verCode / 100;
									if (majorTrackerAppVer == majorControllerAppVer)
									{
										// Equal majors mark the version state 2 and cancel any
										// earlier version notifications 61 and 62.
										if (swUpdateVersionObj.getVersionState() != 2)
										{
											swUpdateVersionObj.setVersionState(2);
											PrefsHelper.putObject(context.getApplicationContext(), "SW_UPDT_VRS_STT_OBJ", swUpdateVersionObj);

											globalVars.putSwUpdateVersion(trackerItemObjectId, verCode);
										}
										// Cancel any previous notifications
										if (trackerItem != null)
										{
											AppUtils.cancelTrackerNotification(context, 61, trackerItem);
											AppUtils.cancelTrackerNotification(context, 62, trackerItem);
										}
									}
									else if (majorTrackerAppVer < majorControllerAppVer)
									{
										swUpdateVersionObj.setVersionState(1);
										PrefsHelper.putObject(context.getApplicationContext(), "SW_UPDT_VRS_STT_OBJ", swUpdateVersionObj);
										globalVars.putSwUpdateVersion(trackerItemObjectId, verCode);

										if (trackerItem != null)
										{
											final String deepLink = "market://details?id=" + context.getPackageName();
											Intent deepLinkintent = new Intent(Intent.ACTION_VIEW,
													Uri.parse(deepLink));
											// The intent is meant to start an activity from a
											// notification, outside any activity context, so it
											// carries the new-task and clear-task flags.
											deepLinkintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TASK);
											String notificationAlert_t = context.getString(R.string.The_counterpart_users_app_has_been_updated_to_a_new_versionD) + " "
													+ context.getString(R.string.After_touching_this_notificationC_you_also_have_to_update_your_app_to_the_new_versionD);

											final String pairingInfoAlert = context.getString(R.string.Tracker) + ": " + trackerItem.trackerName;
											AppUtils.showNotificationWithIntent(context,
													context.getString(R.string.Important_Notice),
													notificationAlert_t,
													pairingInfoAlert,
													61, trackerItem, deepLinkintent);
										}
									}
									else if (majorTrackerAppVer > majorControllerAppVer && trackerItem != null)
									{
										// Forces to send the newest version code
										api.sendAppUpdateNoticePush(context, globalVars.getAuthToken(), swUpdateVersionObj.getVersionCode(), trackerItem);

										final String notificationAlert_update = context.getString(R.string.SENTENCE_Your_app_has_been_updated_to_the_latest_versionC_but_the_counterpart_app_is_still_an_outdated_version);

										final String pairingInfoAlert = context.getString(R.string.Tracker) + ": " + trackerItem.trackerName;
										AppUtils.showTrackerNotification(context,
												context.getString(R.string.Important_Notice),
												notificationAlert_update,
												pairingInfoAlert,
												62, trackerItem);
									}
								}

								// The reported location type, login status, battery level, privacy
								// schedule and cause are passed to the api as the tracker's new
								// state.
								api.updateLocalTrackerPairing(context, globalVars.getAuthToken(), trackerItemObjectId, trackerLocType, trackerLoginStatus, trackerBatLv, allowedDayTime, causeId);
							}
							else
							{
								final String SELECTION_adp = "object_id=?";
								final String[] SELECTION_ARGS_adp = { trackerItemObjectId };
								ContentResolver resolver_adp = context.getContentResolver();
								Uri trackerUri = TrackerContentUri.contentUri;
								// Not logged in: the full tracker row is read so that it can be
								// rebuilt as a TrackerItem, patched and written back.
								Cursor cursor_adp = resolver_adp.query(trackerUri, DatabaseColumns.trackerColumns, SELECTION_adp, SELECTION_ARGS_adp,
										null, null);

								int count;
								TrackerItem trackerItem_adp;
								if (cursor_adp != null)
								{
									count = cursor_adp.getCount();
									if (count == 1)
									{
										cursor_adp.moveToFirst();
										trackerItem_adp = TrackerItem.fromCursor(cursor_adp);
									}
									else
									{
										trackerItem_adp = null;
									}
									cursor_adp.close();
								}
								else
								{
									count = 0;
									trackerItem_adp = null;
								}

								// The row is patched only when exactly one row matched; with zero
								// or several rows nothing is written.
								if (count == 1)
								{
									trackerItem_adp.trackerLocType = trackerLocType;
									trackerItem_adp.trackerLoginStatus = trackerLoginStatus;
									trackerItem_adp.trackerBatLv = trackerBatLv;
									trackerItem_adp.allowedDayTime = allowedDayTime;

									context.getContentResolver().update(trackerUri, trackerItem_adp.getContentValues(), SELECTION_adp, SELECTION_ARGS_adp);
								}

								// In this branch the push goes on to the notification handoff only
								// when the user object id is empty; otherwise processing ends
								// here.
								if (!TextUtils.isEmpty(globalVars.getUserObjectId()))
								{
									return;
								}
							}
						}
					}
					else if (item_id == 8)
					{
						// Item 8 carries a batch of waypoints, handled while holding this receiver
						// instance's monitor.
						synchronized(this)
						{
							if (!obj_json.has("trackerLoginStatus"))
							{
								return;
							}
							int trackerLoginStatus = obj_json.getInt("trackerLoginStatus");

							if (!obj_json.has("privacyDaysMask"))
							{
								return;
							}
							int privacyDaysMask = obj_json.getInt("privacyDaysMask");

							if (!obj_json.has("privacyStartTimeOffset"))
							{
								return;
							}
							long privacyStartTimeOffset = obj_json.getLong("privacyStartTimeOffset");

							if (!obj_json.has("privacyEndTimeOffset"))
							{
								return;
							}
							long privacyEndTimeOffset = obj_json.getLong("privacyEndTimeOffset");

							AllowedDayTime allowedDayTime = new AllowedDayTime(privacyDaysMask, privacyStartTimeOffset, privacyEndTimeOffset);

							if (!obj_json.has("verCode"))
							{
								return;
							}
							int verCode = obj_json.getInt("verCode");

							TrackerItem trackerItem = AppUtils.findTrackerItemByObjectId(context, trackerItemObjectId);

							if (!obj_json.has("causeId"))
							{
								return;
							}
							int causeId = obj_json.getInt("causeId");

							// The fields are parsed first, and only then is a push for a tracker
							// with no local row dropped.
							if (trackerMissing)
							{
								return;
							}

							if (!obj_json.has("wayPoints"))
							{
								return;
							}
							JSONArray wayPointArray = obj_json.getJSONArray("wayPoints");
							// Gson needs a TypeToken to deserialise the JSON array into a list of
							// WayPoint.
							Type listType_wpt = new TypeToken<List<WayPoint>>() {}.getType();
							ArrayList<WayPoint> wayPointList = new Gson().fromJson(wayPointArray.toString(), listType_wpt);
							// 255 means no waypoint matched. The triggering waypoint is the one
							// whose timeStamp and cause equal the push's timeStamp and causeId,
							// and when several match the last one wins. Example: three waypoints
							// with a match at index 1 give replacementIndex 1.
							int replacementIndex = 255;
							for (int i = 0 ; i < wayPointList.size() ; i++)
							{
								if (TextUtils.isEmpty(wayPointList.get(i).address))
								{
									// Empty addresses are replaced with the localized placeholder,
									// both before the rows are stored and before they appear in
									// notifications.
									wayPointList.get(i).address = context.getString(R.string.Address_not_identified_for_the_coordinates);
								}

								if (timeStamp == wayPointList.get(i).timeStamp && causeId == wayPointList.get(i).cause)
								{
									replacementIndex = i;
								}
							}
							if (replacementIndex == 255)
							{
								return;
							}

							int wayPoint_locType = wayPointList.get(replacementIndex).locationType;
							int wayPoint_batLv = wayPointList.get(replacementIndex).batLevel;

							// Collect the waypoints with acceptable accuracy that have not been stored as sent yet
							final String[] WAYPOINT_P =
									{
											"_id"
									};
							ArrayList<WayPoint> newWayPoints = new ArrayList<>();
							// A waypoint counts as new only when its accuracy is at most 2000 and
							// no stored row for this tracker has the same datetime and cause with
							// sent=1. The object id is bound through the placeholder, while the
							// numbers are put straight into the selection.
							for (WayPoint wpt : wayPointList)
							{
								if (wpt.accuracy <= 2000.0F)
								{
									final String WAYPOINT_SELECTION = "trackeritemobjectid=?"
											+ " AND datetime=" + wpt.timeStamp
											+ " AND cause=" + wpt.cause
											+ " AND sent=1";

									Cursor waypointCursor = context.getContentResolver().query(WaypointContentUri.contentUri, WAYPOINT_P, WAYPOINT_SELECTION,
											new String[] { trackerItemObjectId }, null, null);
									if (waypointCursor != null)
									{
										if (waypointCursor.getCount() <= 0)
										{
											newWayPoints.add(wpt);
										}

										waypointCursor.close();
									}
								}
							}

							// Notify every waypoint except the one which triggered this push
							int waypointNotificationType = 2;
							// matchingResult counts list positions. The waypoint at
							// replacementIndex is skipped here because the push's own title and
							// alert announce it after this loop. Every other waypoint in the list
							// is announced, whether or not it passed the filter for new waypoints.
							int matchingResult = 0;
							for (WayPoint wp_rev : wayPointList)
							{
								if (matchingResult != replacementIndex)
								{
									String fakePosition_txt = "";
									if (wp_rev.fakeGpsOn)
									{
										fakePosition_txt = context.getString(R.string.Mock_locationD) + "\n";
									}

									String[] activityStrings_t = context.getResources().getStringArray(R.array.probableActivityStringSet);
									// probAct indexes the localized activity string array. A
									// mock-location line goes first when fakeGpsOn is set.
									String activity_txt = fakePosition_txt + context.getString(R.string.Activity) + ": " + activityStrings_t[wp_rev.probAct];

									String notificationDetail = AppUtils.getStatusSummary(context, wp_rev.locationType, wp_rev.batLevel, trackerItem.trackerLoginStatus);

									String notificaitonAlert;
									String notificaitonTitle;
									// Each waypoint cause chooses its own title and notification
									// type: 0 and 7 give 4, 1 and 2 take their type from the zone,
									// 3 gives 7, 4 gives 6, 5 gives 8 and 6 gives 9. Any other
									// cause leaves title and alert empty, so no notification is
									// shown.
									switch (wp_rev.cause)
									{
										case 0:
										case 7:
											notificaitonTitle = context.getString(R.string.Location_Update);
											notificaitonAlert = trackerItem.trackerName + "\n" + AppUtils.formatDateTime(context, wp_rev.timeStamp) + "\n" + activity_txt;
											waypointNotificationType = 4;
											break;

										case 1:
										{
											boolean isSecurityArea;
											int zonetype;
											// causeExtra holds comma-separated values, and the
											// first one is the zone type. An empty causeExtra
											// splits into an empty array, and zone type 7 is used
											// as the fallback.
											String[] items = TextUtils.split(wp_rev.causeExtra, ",");
											if (items.length > 0)
											{
												zonetype = Integer.valueOf(items[0]);
												// The zone type chooses between the entered-zone and
												// arrived wording. NotificationHelper then maps the
												// cause and zone type to the notification type.
												isSecurityArea = ZoneData.isNogoZoneTypeId(zonetype);
											}
											else
											{
												zonetype = 7;
												isSecurityArea = false;
											}
											waypointNotificationType = NotificationHelper.getNotificationType(wp_rev.cause, zonetype);

											String geoFenceNames = trackerItem.getTriggeredGeofenceZoneNamesString(context, wp_rev.causeExtra);
											if (isSecurityArea)
											{
												notificaitonTitle = "\u25ce" + context.getString(R.string.Entered_Into_the_Zone) + " : " + geoFenceNames;
											}
											else
											{
												notificaitonTitle = "\u25ce" + context.getString(R.string.Zone_Arrived) + " : " + geoFenceNames;
											}

											notificaitonAlert = trackerItem.trackerName + "\n" + AppUtils.formatDateTime(context, wp_rev.timeStamp) + "\n" + activity_txt;

											break;
										}
										case 2:
										{
											boolean isSecurityArea;
											int zonetype;
											String[] items = TextUtils.split(wp_rev.causeExtra, ",");
											if (items.length > 0)
											{
												zonetype = Integer.valueOf(items[0]);
												isSecurityArea = ZoneData.isNogoZoneTypeId(zonetype);
											}
											else
											{
												zonetype = 7;
												isSecurityArea = false;
											}
											waypointNotificationType = NotificationHelper.getNotificationType(wp_rev.cause, zonetype);

											String geoFenceNames = trackerItem.getTriggeredGeofenceZoneNamesString(context, wp_rev.causeExtra);
											if (isSecurityArea)
											{
												notificaitonTitle = "\u25ce" + context.getString(R.string.Came_Out_Of_the_Zone) + " : " + geoFenceNames;
											}
											else
											{
												notificaitonTitle = "\u25ce" + context.getString(R.string.Zone_Left) + " : " + geoFenceNames;
											}

											notificaitonAlert = trackerItem.trackerName + "\n" + AppUtils.formatDateTime(context, wp_rev.timeStamp) + "\n" + activity_txt;

											break;
										}
										case 3:
											notificaitonTitle = context.getString(R.string.I_Am_Fine_HereD);
											notificaitonAlert = trackerItem.trackerName + "\n" + AppUtils.formatDateTime(context, wp_rev.timeStamp) + "\n" + activity_txt;
											waypointNotificationType = 7;
											break;

										case 4:
										{
											notificaitonTitle = context.getString(R.string.Pick_Me_UpD);
											// For a pickup request, causeExtra holds the pickup
											// time as a number of milliseconds, formatted as a
											// short date.
											String timestamp_rt = AppUtils.formatDateShort(context, Long.valueOf(wp_rev.causeExtra));
											String address = wp_rev.address;
											if (TextUtils.isEmpty(address))
											{
												address = context.getString(R.string.Check_it_on_the_mapD);
											}
											notificaitonAlert = trackerItem.trackerName + "\n" +
													context.getString(R.string.Pickup_Time) + ": " + timestamp_rt + "\n" +
													context.getString(R.string.Address) + ": " + address;
											if (!TextUtils.isEmpty(wp_rev.msg))
											{
												notificaitonAlert += ("\n" + context.getString(R.string.Message) + ": " + wp_rev.msg);
											}
											waypointNotificationType = 6;
											break;
										}
										case 5:
										{
											notificaitonTitle = context.getString(R.string.SOS);
											notificaitonAlert = trackerItem.trackerName + "\n" + AppUtils.formatDateTime(context, wp_rev.timeStamp) + "\n" + activity_txt;
											if (!TextUtils.isEmpty(wp_rev.causeExtra))
											{
												String sosAppend = "";
												// For an SOS, causeExtra is an integer bit field.
												// The low 12 bits are zero for a new request and
												// non-zero for a location update, and the bits
												// 0x3000 give the severity. Example: 4096 is 0x1000,
												// so it is a new request with the urgent call-me
												// message.
												int causeExtraNumber = Integer.valueOf(wp_rev.causeExtra);
												int severityLevel = causeExtraNumber & 0x00003000;
												if ((causeExtraNumber & 0x00000FFF) == 0)
												{
													notificaitonTitle = context.getString(R.string.SOS_Request);

													// A new SOS request needs a local tracker id.
													// Without one, the whole push stops here, including
													// the remaining waypoints.
													activatedTrackerId = (int)AppUtils.findIdByObjectId(context, trackerItemObjectId);
													if (activatedTrackerId == 0)
													{
														return;
													}

													AppUtils.cancelTrackerNotification(context, 65, trackerName);
													AppUtils.cancelTrackerNotification(context, 66, trackerName);

													// Clean the previous state
													globalVars.putRegistrationStatus(activatedTrackerId, 0);
												}
												else
												{
													notificaitonTitle = context.getString(R.string.SOS_Location_Update);
												}

												if (severityLevel == 0x1000)
												{
													sosAppend = context.getString(R.string.Message) + ": [" + context.getString(R.string.UrgentD_Call_me_immediatelyD) + "]";
												}
												else if (severityLevel == 0x2000)
												{
													sosAppend = context.getString(R.string.Message) + ": [" + context.getString(R.string.Help_meE_I_am_in_a_situation_that_I_cannot_receive_callsC_so_consider_contacting_the_policeD) + "]";
												}

												notificaitonAlert = notificaitonAlert + "\n" + sosAppend;
											}
											waypointNotificationType = 8;

											break;
										}
										case 6:
											notificaitonTitle = context.getString(R.string.Track_MeD);
											notificaitonAlert = trackerItem.trackerName + "\n" + AppUtils.formatDateTime(context, wp_rev.timeStamp) + "\n" + activity_txt;
											waypointNotificationType = 9;

											break;

										default:
											notificaitonTitle = "";
											notificaitonAlert = "";

											break;
									}

									if (!TextUtils.isEmpty(notificaitonTitle) && !TextUtils.isEmpty(notificaitonAlert))
									{
										AppUtils.showTrackerNotification(context, notificaitonTitle, notificaitonAlert, notificationDetail, waypointNotificationType, trackerItem);
									}
								}
					
								matchingResult++;
							}

							// The push's own causeId gives the notification type for the
							// triggering waypoint, with the same mapping as the loop above. A zone
							// type that maps to 0, or an unknown cause, drops the push.
							switch (causeId)
							{
								case 0:
								case 7:
									notificationType = 4;
									break;

								case 1:
								case 2:
								{
									// The zone type comes from the triggering waypoint's
									// causeExtra, with 7 as the fallback when it is empty.
									String[] items = TextUtils.split(wayPointList.get(replacementIndex).causeExtra, ",");
									int zonetype = items.length > 0 ? Integer.valueOf(items[0]).intValue() : 7;
									notificationType = NotificationHelper.getNotificationType(wayPointList.get(replacementIndex).cause, zonetype);
									if (notificationType == 0)
									{
										return;
									}
									break;
								}
								case 3:
									notificationType = 7;
									break;

								case 4:
									// For a pickup request, the triggering waypoint's message is
									// added to the payload alert.
									if (!TextUtils.isEmpty(wayPointList.get(replacementIndex).msg))
									{
										alert = alert + "\n" + context.getString(R.string.Message) + ": " + wayPointList.get(replacementIndex).msg;
									}
									notificationType = 6;
									break;

								case 5:
								{
									if (!TextUtils.isEmpty(wayPointList.get(replacementIndex).causeExtra))
									{
										String sosAppend = "";
										int causeExtraNumber = Integer.valueOf(wayPointList.get(replacementIndex).causeExtra);
										int severityLevel = causeExtraNumber & 0x00003000;
										// A new SOS request records its start time and severity in
										// the persisted maps, creating each map when it is absent,
										// so that later SOS updates and the termination handling
										// can read and clear them.
										if ((causeExtraNumber & 0x00000FFF) == 0)
										{
											title = context.getString(R.string.SOS_Request);
											if (activatedTrackerId == 0)
											{
												return;
											}

											AppUtils.cancelTrackerNotification(context, 65, trackerName);
											AppUtils.cancelTrackerNotification(context, 66, trackerName);

											// Clean the previous state
											globalVars.putRegistrationStatus(activatedTrackerId, 0);

											// Record the SOS start time
											Map<String, Long> trackerSosStartTimeMap = PrefsHelper.getStringLongMap(context.getApplicationContext(), "TRKRS_SSSTTM_MAP", null);
											if (trackerSosStartTimeMap == null)
											{
												trackerSosStartTimeMap = new HashMap<>();
											}
											trackerSosStartTimeMap.put(trackerItemObjectId, System.currentTimeMillis());
											PrefsHelper.putStringLongMap(context.getApplicationContext(), "TRKRS_SSSTTM_MAP", trackerSosStartTimeMap);

											// Record the current severity level
											Map<String, Integer> trackerSosSeverityLevelMap = PrefsHelper.getStringIntMap(context.getApplicationContext(), "TRKRS_SSCAD_MAP");
											if (trackerSosSeverityLevelMap == null)
											{
												trackerSosSeverityLevelMap = new HashMap<>();
											}
											trackerSosSeverityLevelMap.put(trackerItemObjectId, severityLevel);
											PrefsHelper.putStringIntMap(context.getApplicationContext(), "TRKRS_SSCAD_MAP", trackerSosSeverityLevelMap);
										}
										else
										{
											title = context.getString(R.string.SOS_Location_Update);
										}

										if (severityLevel == 0x1000)
										{
											sosAppend = context.getString(R.string.Message) + ": [" + context.getString(R.string.UrgentD_Call_me_immediatelyD) + "]";
										}
										else if (severityLevel == 0x2000)
										{
											sosAppend = context.getString(R.string.Message) + ": [" + context.getString(R.string.Help_meE_I_am_in_a_situation_that_I_cannot_receive_callsC_so_consider_contacting_the_policeD) + "]";
										}

										alert = alert + "\n" + sosAppend;
									}
									notificationType = 8;
									break;
								}
								case 6:
									notificationType = 9;
									break;

								default:
									return;
							}

							// New waypoints are sorted by ascending timeStamp before insertion.
							// Both comparator branches give the same order.
							if (newWayPoints.size() > 1)
							{
								Collections.sort(newWayPoints, new Comparator<WayPoint>() {
									@Override
									public int compare(WayPoint thisObject, WayPoint thatObject) {
										if (Build.VERSION.SDK_INT >= 19)
										{
											return thisObject.timeStamp < thatObject.timeStamp ? -1 : (thisObject.timeStamp == thatObject.timeStamp ? 0 : 1);
										}
										return Long.valueOf(thisObject.timeStamp).compareTo(thatObject.timeStamp);
									}
								});
							}

							if (newWayPoints.size() > 0)
							{
								// All new waypoints are written in one bulkInsert call, in
								// timestamp order.
								ContentValues[] cvArray = new ContentValues[newWayPoints.size()];

								int i = 0;
								for (WayPoint waypoint : newWayPoints) {
									cvArray[i++] = waypoint.getContentValues();
								}

								// Do a bulk insert
								context.getContentResolver().bulkInsert(WaypointContentUri.contentUri, cvArray);
							}

							// When logged in, the version comparison runs only if this batch held
							// at least one new waypoint. It then follows the same rules as item 7:
							// equal majors mark state 2, a lower local major offers the update,
							// and a higher local major sends a notice.
							if (!TextUtils.isEmpty(globalVars.getUsername()) && !TextUtils.isEmpty(globalVars.getUserObjectId()))
							{
								final SwUpdateVersion swUpdateVersionObj = (SwUpdateVersion) PrefsHelper.getObject(context.getApplicationContext(), "SW_UPDT_VRS_STT_OBJ", SwUpdateVersion.class);

								if (swUpdateVersionObj != null && newWayPoints.size() > 0)
								{
									int majorTrackerAppVer = swUpdateVersionObj.getVersionCode() / 100;
									int majorControllerAppVer = verCode / 100;
									if (majorTrackerAppVer == majorControllerAppVer)
									{
										if (swUpdateVersionObj.getVersionState() != 2)
										{
											swUpdateVersionObj.setVersionState(2);
											PrefsHelper.putObject(context.getApplicationContext(), "SW_UPDT_VRS_STT_OBJ", swUpdateVersionObj);

											globalVars.putSwUpdateVersion(trackerItemObjectId, verCode);
										}
										// Cancel any previous notifications
										if (trackerItem != null)
										{
											AppUtils.cancelTrackerNotification(context, 61, trackerItem);
											AppUtils.cancelTrackerNotification(context, 62, trackerItem);
										}
									}
									else if (majorTrackerAppVer < majorControllerAppVer)
									{
										swUpdateVersionObj.setVersionState(1);
										PrefsHelper.putObject(context.getApplicationContext(), "SW_UPDT_VRS_STT_OBJ", swUpdateVersionObj);
										globalVars.putSwUpdateVersion(trackerItemObjectId, verCode);

										if (trackerItem != null)
										{
											final String deepLink = "market://details?id=" + context.getPackageName();
											Intent deepLinkintent = new Intent(Intent.ACTION_VIEW,
													Uri.parse(deepLink));
											deepLinkintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TASK);
											String notificationAlert_t = context.getString(R.string.The_counterpart_users_app_has_been_updated_to_a_new_versionD) + " "
													+ context.getString(R.string.After_touching_this_notificationC_you_also_have_to_update_your_app_to_the_new_versionD);

											final String pairingInfoAlert = context.getString(R.string.Tracker) + ": " + trackerItem.trackerName;
											AppUtils.showNotificationWithIntent(context,
													context.getString(R.string.Important_Notice),
													notificationAlert_t,
													pairingInfoAlert,
													61, trackerItem, deepLinkintent);
										}
									}
									else if (majorTrackerAppVer > majorControllerAppVer && trackerItem != null)
									{
										// Forces to send the newest version code
										api.sendAppUpdateNoticePush(context, globalVars.getAuthToken(), swUpdateVersionObj.getVersionCode(), trackerItem);

										final String notificationAlert_update = context.getString(R.string.SENTENCE_Your_app_has_been_updated_to_the_latest_versionC_but_the_counterpart_app_is_still_an_outdated_version);

										final String pairingInfoAlert = context.getString(R.string.Tracker) + ": " + trackerItem.trackerName;
										AppUtils.showTrackerNotification(context,
												context.getString(R.string.Important_Notice),
												notificationAlert_update,
												pairingInfoAlert,
												62, trackerItem);
									}
								}

								if (trackerItem != null)
								{
									// Cancel any previous notifications
									AppUtils.cancelTrackerNotification(context, 2, trackerItem);
								}

								// The tracker's local state takes its location type and battery
								// level from the triggering waypoint, not from any other waypoint
								// in the batch.
								api.updateLocalTracker(context, trackerItemObjectId, wayPoint_locType, trackerLoginStatus, wayPoint_batLv, allowedDayTime);

								// With more than one waypoint, the push's own notification is
								// shown directly and the method returns, skipping the job handoff.
								// A batch of one waypoint goes on to the handoff.
								if (wayPointList.size() > 1)
								{
									if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(alert))
									{
										AppUtils.showTrackerNotification(context, title, alert, summary, notificationType, trackerItem);
									}
									return;
								}
							}
							else if (!TextUtils.isEmpty(globalVars.getUserObjectId()) && causeId != 5)
							{
								return;
							}
						}
					}
					else
					{
						// Any other mode-one item id goes straight to the handoff with
						// notification type 2.
						notificationType = 2;
					}
				}
				else if (globalVars.isModeTwo())
				{
					// Mode-two branch. ctrlUsername is required for every item except 3, and
					// ctrlTelNumber only for items 1 and 3. The empty defaults are kept otherwise.
					if (item_id != 3)
					{
						if (!obj_json.has("ctrlUsername"))
						{
							return;
						}
						ctrlUsername = obj_json.getString("ctrlUsername");
					}
					if (item_id == 1 || item_id == 3)
					{
						if (!obj_json.has("ctrlTelNumber"))
						{
							return;
						}
						ctrlTelNumber = obj_json.getString("ctrlTelNumber");
					}

					// The stored pairing is checked and cleaned first. A false result drops the
					// push before any item-specific handling.
					if (!checkAndCleanPairing(context, item_id, globalVars, api, trackerName, trackerItemObjectId, photoThumbname, ctrlUsername, ctrlTelNumber))
					{
						return;
					}

					if (item_id == 1)
					{
						cancelPendingActions(context, 5);

						// On API 23 and later, contacts are looked up only when READ_CONTACTS is
						// granted (0 is the granted value). Below 23, permissions are granted at
						// install, so the lookup always runs. Without a contact name, the raw
						// phone number is shown.
						int sdkInt = Build.VERSION.SDK_INT;
						String contactName;
						if (sdkInt >= 23)
						{
							contactName = "";
							if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == 0)
							{
								contactName = AppUtils.findContactNameByPhone(context, ctrlTelNumber);
							}
						}
						else
						{
							contactName = AppUtils.findContactNameByPhone(context, ctrlTelNumber);
						}

						title = context.getString(R.string.Pairing_RequestBB);
						String clickMessage = context.getString(R.string.SENTENCE_Click_the_BACCEPTB_button_below);
						if (!TextUtils.isEmpty(contactName))
						{
							alert = context.getString(R.string.Sender) + ": " + contactName + "\n" + clickMessage;
						}
						else
						{
							alert = context.getString(R.string.Sender) + ": " + ctrlTelNumber + "\n" + clickMessage;
						}

						// Cancel the previous pairing notifications
						int pairingNotificationId = AppUtils.getNotificationIdBase(context, ctrlTelNumber) * 1000 + 1;
						if (globalVars.getNotificationCount(pairingNotificationId) > 0)
						{
							// On API 26 and later, the notification is cancelled through the
							// preference helper, and on older versions through NotificationHelper.
							// The system NotificationManager then cancels the same id as well.
							if (sdkInt >= 26)
							{
								globalVars.getPreferenceHelper().cancelNotification(pairingNotificationId);
							}
							else
							{
								NotificationHelper.cancelNotification(context, pairingNotificationId);
							}
							NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							if (notificationManager != null)
							{
								notificationManager.cancel(pairingNotificationId);
							}
						}

						List<Integer> notificationIds = globalVars.getNotificationKeys();
						if (notificationIds != null && notificationIds.size() > 0)
						{
							for (Integer id : notificationIds)
							{
								int notificationIdValue = id;
								// Only tracked ids whose last three digits are 1, 2 or 3 are
								// cancelled. Example: 7002 is cancelled and 7004 is kept.
								if (notificationIdValue % 1000 != 1 && notificationIdValue % 1000 != 3 && notificationIdValue % 1000 != 2)
								{
									continue;
								}
								if (Build.VERSION.SDK_INT >= 26)
								{
									globalVars.getPreferenceHelper().cancelNotification(notificationIdValue);
								}
								else
								{
									NotificationHelper.cancelNotification(context, notificationIdValue);
								}
								NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
								if (notificationManager != null)
								{
									notificationManager.cancel(notificationIdValue);
								}
							}
						}

						// Command 22 is sent only when PersistentService is already running. On
						// API 26 and later, startForegroundService requires the service to call
						// startForeground soon after it starts.
						if (AppUtils.isServiceRunning(context, PersistentService.class))
						{
							Intent serviceIntent = new Intent(context, PersistentService.class);
							serviceIntent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", 22);
							if (Build.VERSION.SDK_INT >= 26)
							{
								context.startForegroundService(serviceIntent);
							}
							else
							{
								context.startService(serviceIntent);
							}
						}

						// Type 1 makes the final bundle carry the controller and tracker fields.
						notificationType = 1;
					}
					else if (item_id == 6)
					{
						// Unregister this tracker here
						final String[] PROJECTION =
								{
										"_id",
										"controller_username",
										"enf_trk_exp_time"
								};
						// Item 6 unregisters the tracker. Rows are matched by both the tracker
						// name and the object id, and the same selection is used for the delete
						// below.
						final String SELECTION = "name=? AND object_id=?";
						final String[] SELECTION_ARGS = { trackerName, trackerItemObjectId };
						Uri trackerUri = TrackerContentUri.contentUri;
						Cursor cursor_upd = context.getContentResolver().query(trackerUri, PROJECTION, SELECTION,
								SELECTION_ARGS, null, null);

						if (cursor_upd != null)
						{
							int count = cursor_upd.getCount();
							if (count == 1)
							{
								cursor_upd.moveToFirst();
								String controllerUsername = cursor_upd.getString(cursor_upd.getColumnIndex("controller_username"));
								long trackerPrivacyExpiryTime = cursor_upd.getLong(cursor_upd.getColumnIndex("enf_trk_exp_time"));
								// Only the controller stored on the row may unregister it. A push
								// from any other controller is dropped.
								if (!ctrlUsername.equals(controllerUsername))
								{
									cursor_upd.close();
									return;
								}

								int trackerId = (int)AppUtils.findIdByObjectId(context, trackerItemObjectId);
								if (trackerId != 0)
								{
									// Both privacy alarms scheduled under this tracker id are
									// cancelled if present, so that neither fires for a tracker
									// that no longer exists.
									if (TopLevelOverallReceiver.hasScheduledAction(context,
											"com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY",
											trackerId))
									{
										TopLevelOverallReceiver.cancelActionAlarm(context,
												"com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY",
												trackerId);
									}

									if (TopLevelOverallReceiver.hasScheduledAction(context,
											"com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY",
											trackerId))
									{
										TopLevelOverallReceiver.cancelActionAlarm(context,
												"com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY",
												trackerId);
									}

									// The privacy grant is read before it is removed, so
									// activeShift holds the state from before this push.
									boolean activeShift = globalVars.isPrivacyGranted(trackerId);
									globalVars.removePrivacyPermission(trackerId);

									if (activeShift)
									{
										// Update UI status control
										EventBus.getDefault().post(new SystemEvent(13, -11, trackerItemObjectId));

										// If a privacy shift was active and the row had a non-zero
										// enforced expiry time, a running TrackerReportService
										// gets command 20 with argument 17.
										if (globalVars.isModeTwo() && trackerPrivacyExpiryTime != 0
												&& AppUtils.isServiceRunning(context, TrackerReportService.class))
										{
											Intent intent_s = new Intent(context, TrackerReportService.class);
											intent_s.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
											intent_s.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 17);
											if (Build.VERSION.SDK_INT >= 26)
											{
												context.startForegroundService(intent_s);
											}
											else
											{
												context.startService(intent_s);
											}
										}
									}
								}
								// The tracker row is deleted only after its alarms and privacy
								// state are cleared.
								context.getContentResolver().delete(trackerUri, SELECTION, SELECTION_ARGS);

								// A running TrackerReportService then gets command 20 with
								// argument 13.
								if (AppUtils.isServiceRunning(context, TrackerReportService.class))
								{
									Intent intent_s = new Intent(context, TrackerReportService.class);
									intent_s.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
									intent_s.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 13);
									if (Build.VERSION.SDK_INT >= 26)
									{
										context.startForegroundService(intent_s);
									}
									else
									{
										context.startService(intent_s);
									}
								}

								// PersistentService receives 22 when the withdrawn timestamp is
								// non-zero and already past, 12 when the user is logged in, and 14
								// otherwise.
								int serviceStatus;
								if (!TextUtils.isEmpty(globalVars.getWithdrawnTimestamp())
										&& Long.valueOf(globalVars.getWithdrawnTimestamp()).longValue() != 0
										&& Long.valueOf(globalVars.getWithdrawnTimestamp()) < System.currentTimeMillis())
								{
									serviceStatus = 22;
								}
								else if (!TextUtils.isEmpty(globalVars.getUserObjectId()) && !TextUtils.isEmpty(globalVars.getUsername()))
								{
									serviceStatus = 12;
								}
								else
								{
									serviceStatus = 14;
								}

								if (serviceStatus > 0)
								{
									// Status 22 goes only to a running service; 12 and 14 start
									// the service even if it is not running.
									if (serviceStatus == 22)
									{
										if (AppUtils.isServiceRunning(context, PersistentService.class))
										{
											Intent serviceIntent = new Intent(context, PersistentService.class);
											serviceIntent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", serviceStatus);
											if (Build.VERSION.SDK_INT >= 26)
											{
												context.startForegroundService(serviceIntent);
											}
											else
											{
												context.startService(serviceIntent);
											}
										}
									}
									else
									{
										Intent serviceIntent = new Intent(context, PersistentService.class);
										serviceIntent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", serviceStatus);
										if (Build.VERSION.SDK_INT >= 26)
										{
											context.startForegroundService(serviceIntent);
										}
										else
										{
											context.startService(serviceIntent);
										}
									}
								}
							}
							else if (count > 1)
							{
								// With several matching rows, the rows are processed from last to
								// first and each one is deleted. A controller mismatch on any row
								// closes the cursor and drops the push, and rows already deleted
								// stay deleted.
								cursor_upd.moveToLast();
								do
								{
									int tracker_id = (int)cursor_upd.getLong(cursor_upd.getColumnIndex("_id"));
									String controllerUsername = cursor_upd.getString(cursor_upd.getColumnIndex("controller_username"));
									long trackerPrivacyExpiryTime = cursor_upd.getLong(cursor_upd.getColumnIndex("enf_trk_exp_time"));

									if (!ctrlUsername.equals(controllerUsername))
									{
										cursor_upd.close();
										return;
									}

									if (tracker_id != 0)
									{
										if (TopLevelOverallReceiver.hasScheduledAction(context,
												"com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY",
												tracker_id))
										{
											TopLevelOverallReceiver.cancelActionAlarm(context,
													"com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY",
													tracker_id);
										}

										if (TopLevelOverallReceiver.hasScheduledAction(context,
												"com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY",
												tracker_id))
										{
											TopLevelOverallReceiver.cancelActionAlarm(context,
													"com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY",
													tracker_id);
										}

										boolean activeShift = globalVars.isPrivacyGranted(tracker_id);
										globalVars.removePrivacyPermission(tracker_id);
										if (activeShift)
										{
											// Update UI status control
											EventBus.getDefault().post(new SystemEvent(13, -11, trackerItemObjectId));

											if (globalVars.isModeTwo() && trackerPrivacyExpiryTime != 0
													&& AppUtils.isServiceRunning(context, TrackerReportService.class))
											{
												Intent intent_s = new Intent(context, TrackerReportService.class);
												intent_s.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
												intent_s.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 17);
												if (Build.VERSION.SDK_INT >= 26)
												{
													context.startForegroundService(intent_s);
												}
												else
												{
													context.startService(intent_s);
												}
											}
										}
									}
									// Each duplicate row is deleted by its numeric _id. The
									// waypoints and the object-id entries for the shared object id
									// are cleared on every pass.
									String selection = "_id=" + tracker_id;
									context.getContentResolver().delete(TrackerContentUri.contentUri, selection, null);
									context.getContentResolver().delete(WaypointContentUri.contentUri, "trackeritemobjectid=?", new String[] { trackerItemObjectId });

									globalVars.putSwUpdateVersion(trackerItemObjectId, null);
									globalVars.putRegistrationStatus(tracker_id, null);

									globalVars.removeTrackerStatus(trackerItemObjectId);
									globalVars.removeSsstTime(trackerItemObjectId);
									globalVars.removeSscadEntry(trackerItemObjectId);
								} while (cursor_upd.moveToPrevious());

								if (AppUtils.isServiceRunning(context, TrackerReportService.class))
								{
									Intent intent_s = new Intent(context, TrackerReportService.class);
									intent_s.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
									intent_s.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 13);
									if (Build.VERSION.SDK_INT >= 26)
									{
										context.startForegroundService(intent_s);
									}
									else
									{
										context.startService(intent_s);
									}
								}
							}

							// Both multi-row and single-row handling reach this close. The
							// single-row branch can return earlier only through the controller
							// check, which closes the cursor itself.
							cursor_upd.close();
						}

						// An unregister goes to the handoff with notification type 3.
						notificationType = 3;
					}
					else
					{
						// Items 9, 10 and 12 call cancelPendingActions with action type 5, item 11
						// handles a version notice and returns, and the default case checks the
						// tracker's pairing state. Except for item 11, every path that passes
						// reaches notification type 2.
						switch (item_id)
						{
							case 9:
							case 10:
							case 12:
								cancelPendingActions(context, 5);
								break;

							case 11:
							{
								if (!obj_json.has("verCode"))
								{
									return;
								}
								// Item 11 only updates the stored version state: equal majors give
								// 2, a lower local major gives 1, and a higher local major gives 2
								// unless it is already 2. When a local tracker exists,
								// notification 61 is shown after that, whatever the comparison
								// gave.
								int verCode = obj_json.getInt("verCode");

								if (!TextUtils.isEmpty(globalVars.getUsername()) && !TextUtils.isEmpty(globalVars.getUserObjectId()))
								{
									TrackerItem trackerItem = AppUtils.findTrackerItemByObjectId(context, trackerItemObjectId);
									final SwUpdateVersion swUpdateVersionObj = (SwUpdateVersion) PrefsHelper.getObject(context.getApplicationContext(), "SW_UPDT_VRS_STT_OBJ", SwUpdateVersion.class);

									if (swUpdateVersionObj != null)
									{
										int majorTrackerAppVer = swUpdateVersionObj.getVersionCode() / 100;
										int majorControllerAppVer = verCode / 100;
										if (majorTrackerAppVer == majorControllerAppVer)
										{
											if (swUpdateVersionObj.getVersionState() != 2)
											{
												swUpdateVersionObj.setVersionState(2);
												PrefsHelper.putObject(context.getApplicationContext(), "SW_UPDT_VRS_STT_OBJ", swUpdateVersionObj);
											}

											if (trackerItem != null)
											{
												AppUtils.cancelTrackerNotification(context, 61, trackerItem);
											}
										}
										else if (majorTrackerAppVer < majorControllerAppVer)
										{
											swUpdateVersionObj.setVersionState(1);
											PrefsHelper.putObject(context.getApplicationContext(), "SW_UPDT_VRS_STT_OBJ", swUpdateVersionObj);
										}
										else if (majorTrackerAppVer > majorControllerAppVer && swUpdateVersionObj.getVersionState() != 2)
										{
											swUpdateVersionObj.setVersionState(2);
											PrefsHelper.putObject(context.getApplicationContext(), "SW_UPDT_VRS_STT_OBJ", swUpdateVersionObj);
										}
									}

									if (trackerItem != null)
									{
										final String deepLink = "market://details?id=" + context.getPackageName();
										Intent deepLinkintent = new Intent(Intent.ACTION_VIEW,
												Uri.parse(deepLink));
										deepLinkintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TASK);
										String notificationAlert_t = context.getString(R.string.The_counterpart_users_app_has_been_updated_to_a_new_versionD) + " "
												+ context.getString(R.string.After_touching_this_notificationC_you_also_have_to_update_your_app_to_the_new_versionD);

										AppUtils.showNotificationWithIntent(context,
												context.getString(R.string.Important_Notice),
												notificationAlert_t,
												context.getString(R.string.Message_from_Controller),
												61, trackerItem, deepLinkintent);
									}
								}

								return;
							}

							default:
							{
								// A known tracker whose pairing state is 2 is dropped, and any
								// other known tracker continues. When no local tracker exists, the
								// push is dropped only if the withdrawn timestamp is non-zero and
								// already past.
								TrackerItem trackerItem = AppUtils.findTrackerItemByObjectId(context, trackerItemObjectId);
								if (trackerItem != null)
								{
									if (trackerItem.billingData.getPairingState() == 2)
									{
										return;
									}
									break;
								}

								if (!TextUtils.isEmpty(globalVars.getWithdrawnTimestamp()))
								{
									long pairingExpiryTime = Long.valueOf(globalVars.getWithdrawnTimestamp());
									if (pairingExpiryTime != 0 && pairingExpiryTime < System.currentTimeMillis())
									{
										return;
									}
								}
								break;
							}
						}

						notificationType = 2;
					}
				}
				else
				{
					// When neither mode is set, the push goes straight to the handoff with type 2.
					notificationType = 2;
				}

				// Background handoff runs when push-signal handling is enabled and the app is not
				// in the foreground, or when the payload is marked background. It passes -1 as the
				// notification id and none of the display fields.
				if ((globalVars.isPushSignalHandlingEnabled() && !AppUtils.isAppInForeground(context)) || isBackgound)
				{
					// Dispatch a job to handle the push signal in the background
					Intent intent_s = new Intent();

					Bundle b_s = new Bundle();
					b_s.putString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHACTNJKY", intent.getAction());
					b_s.putString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY", jsonObject.toString());
					b_s.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", -1);

					intent_s.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", b_s);
					PushSignalJobIntentService.dispatchSignal(
							context,
							"com.cyvenex.geo_quest.geofamily.parsepush.action.JBISCTNPSHSGNLHNDL",
							intent_s);
				}
				else
				{
					// The notification id is the local tracker id, or when there is none the base
					// for ctrlTelNumber, times 1000 plus the notification type. Example: tracker
					// id 12 with type 8 gives 12008. In mode one the phone number is empty.
					int trackerId = (int)AppUtils.findIdByObjectId(context, trackerItemObjectId);
					int notificationId = (trackerId == 0 ? AppUtils.getNotificationIdBase(context, ctrlTelNumber) : trackerId) * 1000 + notificationType;

					// Dispatch a job to show customized notification on the thread safety
					Intent intent_u = new Intent();

					Bundle b_u = new Bundle();
					b_u.putString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHACTNJKY", intent.getAction());
					b_u.putString("com.cyvenex.geo_quest.geofamily.parsepush.JMHHJSNDTJKY", jsonObject.toString());
					b_u.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", notificationId);

					// For a pairing request, the controller and tracker details are added as well,
					// so that the notification job has what it needs to answer the request.
					if (notificationType == 1)
					{
						b_u.putString("NTRLRUSRNMER", ctrlUsername);
						b_u.putString("NTRLRTLNMBRLR", ctrlTelNumber);

						b_u.putString("TRKRNMCKE", trackerName);
						b_u.putString("TRKRPHTFLEOR", photoThumbname);
						b_u.putString("TRKRITMBJCTIDTMR", trackerItemObjectId);
					}

					b_u.putString("com.cyvenex.geo_quest.geofamily.parsepush.action.JMHHJPHTFLEOYAJM", photoThumbname);
					b_u.putString("com.cyvenex.geo_quest.geofamily.parsepush.action.JMHHNTFCTNTLEIYA", title);

					b_u.putString("com.cyvenex.geo_quest.geofamily.parsepush.action.JMHHJNTFCTNMSSGEEIYAJM", alert);
					b_u.putString("com.cyvenex.geo_quest.geofamily.parsepush.action.JMHHNTFCTNSMMRIYAJM", summary);

					// The timestamp is the payload timeStamp, or 0 when the payload had none, not
					// the receive time.
					b_u.putLong("com.cyvenex.geo_quest.geofamily.parsepush.action.JMHHJNTFCTNTMSTMPIYA", timeStamp);

					intent_u.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", b_u);
					NotificationJobIntentService.enqueueNotification(
							context,
							"com.cyvenex.geo_quest.geofamily.parsepush.action.JBISCTNSHWNTFCTNWNS",
							intent_u);
				}
			} catch (JSONException e) {
				// Any JSONException thrown while reading the payload ends processing for this
				// push, and it is only printed.
				e.printStackTrace();
			}
		}
	}

	private void cancelPendingActions(Context context, int actionType) {
	}

}
