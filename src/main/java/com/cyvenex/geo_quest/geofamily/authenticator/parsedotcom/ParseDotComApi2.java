package com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TopLevelOverallReceiver;
import com.cyvenex.geo_quest.geofamily.TransparentActivity;
import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.database.WaypointContentUri;
import com.cyvenex.geo_quest.geofamily.geofence.ZoneData;
import com.cyvenex.geo_quest.geofamily.parsepush.worker.TrackersCheckWorker;
import com.cyvenex.geo_quest.geofamily.persistentsvc.PersistentService;
import com.cyvenex.geo_quest.geofamily.trackeritself.TrackerReportService;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.AllowedDayTime;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import config.COMMON_STATIC_VALUES;
import crypto.CipherUtils;
import events.VolleyResultErrorEvent;
import events.VolleyResultOkEvent;
import events.SystemEvent;
import network.RequestQueues;
import notify.NotificationHelper;
import app.settings.PrefsHelper;
import app.util.AppUtils;
import app.util.CustomToast;
import app.util.FileUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseDotComApi2 {
    /**
     * Simple class name. startServiceCompat calls append a digit suffix to it (tag + "1" through
     * tag + "11"), so each start site passes a distinct label.
     */
    private String tag = getClass().getSimpleName();

    /**
     * Builds a readable device label from Build.MANUFACTURER and Build.MODEL. When the model
     * already begins with the manufacturer (compared case-insensitively), only the capitalized
     * model is returned, which avoids the brand appearing twice. Example: manufacturer "acme" with
     * model "Acme X1" gives "Acme X1", and manufacturer "acme" with model "X1" gives "Acme X1".
     * sendDeviceInfoPush puts the result in both its alert text and its Device field.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // If either build field is absent, the label is empty instead of throwing from toLowerCase
        // below.
        if ((manufacturer == null) || (model == null))
            return "";
        // The prefix test is done on lower-cased copies, so "ACME" and "acme" count as the same
        // brand.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as it is, so "x1 pro" becomes "X1
     * pro". A null or empty word yields an empty string, so getDeviceName never concatenates
     * "null".
     */
    private String capitalizeFirst(String word) {
        if ((word == null) || (word.length() == 0)) return "";

        char first = word.charAt(0);
        if (Character.isUpperCase(first)) {
            return word;
        }
        else {
            return Character.toUpperCase(first) + word.substring(1);
        }
    }

    /**
     * Returns the recipient filter {"user": {"phone": phone, "operationMode": "T"}} that goes
     * under "where" in pushes meant for a T-mode user. Both fields are in the filter, so the same
     * phone number registered under mode C is not matched by it. It is public, unlike the C-mode
     * counterpart below.
     */
    public JSONObject buildTrackerWhere(String phone) throws JSONException {
        JSONObject user = new JSONObject();
        user.put("phone", phone);                  // Recipient
        user.put("operationMode", "T");

        JSONObject where = new JSONObject();
        where.put("user", user);

        return where;
    }

    /**
     * Same filter shape as buildTrackerWhere but with operationMode "C". Every mode-two push
     * (pairing replies, status, waypoints, failures) uses it to address the controller by phone
     * number.
     */
    private JSONObject buildControllerWhere(String phone) throws JSONException {
        JSONObject user = new JSONObject();
        user.put("phone", phone);                  // Recipient
        user.put("operationMode", "C");

        JSONObject where = new JSONObject();
        where.put("user", user);

        return where;
    }

    /**
     * Mode-two reply telling the controller at item.ctrlTelNumber that this tracker answered its
     * pairing request (item id 4, pairResultCause 0). updateTrackerItem calls it only from its
     * success listener, after the tracker record PUT has been accepted and the local row written.
     * When the server returns code 0, sendPush's id-4 branch on this device clears the waypoint
     * table, queues the paired check worker and starts TrackerReportService.
     */
    private void sendPairingResponsePush(final Context ctx, final TrackerItem item) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeTwo()) return;

        try {
            ParseDotComApi2 api = new ParseDotComApi2();
            // Item id 4 is the key that sendPush's success and error listeners branch on for this
            // push, so it must match the item_id stored in data.
            int itemId = 4;

            JSONObject whole = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("title", ctx.getString(R.string.Pairing_Response));
            data.put("alert", item.trackerName + "\n" + ctx.getString(R.string.Please_tap_to_receive_the_response_from_the_trackerD));

            // The three status readings describe this device and feed getStatusSummary. The
            // controller's notification summary therefore reflects the tracker's current location
            // type, battery and login state at send time.
            int onDuty = AppUtils.getLocationType(ctx);
            // The cast to int truncates, so a reading of 57.9 goes out as 57.
            int batLv = (int) AppUtils.getBatteryLevel(ctx);
            int loginStatus = application.getLoginStatus();

            data.put("summary", AppUtils.getStatusSummary(ctx, onDuty, batLv, loginStatus));
            data.put("is_background", true);
            data.put("item_id", itemId);

            JSONObject item_data = new JSONObject();
            item_data.put("trackerUsername", item.trackerUsername);
            item_data.put("trackerName", item.trackerName);
            item_data.put("trackerItemObjectId", item.objectId);
            item_data.put("trackerPhotoFile", item.trackerPhotoFile);
            item_data.put("pairResultCause", 0);

            data.put("item_data", item_data);

            whole.put("where", api.buildControllerWhere(item.ctrlTelNumber));        // Recipient
            whole.put("expiration_interval", TimeUnit.DAYS.toSeconds(7));   // 604,800 seconds
            whole.put("data", data);

            // Sent with the application's stored session token. The other pairing replies take the
            // token as an argument instead.
            api.sendPush(ctx, application.getAuthToken(), whole, itemId);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex. printStackTrace();
        }
    }

    /**
     * Mode-two id-2 pairing acceptance built from explicit arguments. It names this account as
     * trackerUsername and adds trackerUserObjectId, so the controller receives the account
     * identity along with the tracker record id. With pairResultCause 0 and server code 0,
     * sendPush's id-2 branch toasts the accepted message and cancels every tracked notification
     * whose key ends in 001. Because that cause is 0, it does not restart PersistentService.
     */
    public void sendPairingAcceptedPush(final Context ctx, final String authToken, String controllerUsername, final String controllerPhoneNumber, final String trackerName, final String trackerObjectId, final String trackerPhotoFile) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeTwo()) return;

        try {
            ParseDotComApi2 api = new ParseDotComApi2();
            int itemId = 2;

            JSONObject whole = new JSONObject();
            JSONObject data = new JSONObject();
            JSONObject item_data = new JSONObject();

            // The account name of this device goes out as trackerUsername, which makes it the
            // tracker-side identity in the reply.
            String trackerUsername = application.getUsername();

            data.put("title", ctx.getString(R.string.Pairing_Response));
            data.put("alert", trackerName + "\n" + ctx.getString(R.string.Please_tap_to_receive_the_response_from_the_trackerD));

            int onDuty = AppUtils.getLocationType(ctx);
            int batLv = (int) AppUtils.getBatteryLevel(ctx);
            int loginStatus = application.getLoginStatus();

            data.put("summary", AppUtils.getStatusSummary(ctx, onDuty, batLv, loginStatus));
            data.put("is_background", true);
            data.put("item_id", itemId);

            // The object id of this account lets the receiving side associate the tracker record
            // with a user. The rejection variants in sendPairingResultPush send this field empty.
            item_data.put("trackerUserObjectId", application.getUserObjectId());
            item_data.put("trackerName", trackerName);
            item_data.put("trackerUsername", trackerUsername);
            item_data.put("trackerItemObjectId", trackerObjectId);
            item_data.put("trackerPhotoFile", trackerPhotoFile);
            item_data.put("pairResultCause", 0);

            data.put("item_data", item_data);

            whole.put("where", api.buildControllerWhere(controllerPhoneNumber));        // Recipient
            whole.put("expiration_interval", TimeUnit.DAYS.toSeconds(7));   // 604,800 seconds
            whole.put("data", data);

            api.sendPush(ctx, authToken, whole, itemId);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex. printStackTrace();
        }
    }

    /**
     * Mode-two id-2 reply for pairing outcomes other than acceptance, chosen by cause. Causes 3
     * and 6 send a rejection with blanked identity fields, 1 sends the already-paired notice with
     * this account's identity, and 2 sends the unauthorized notice. Any other cause returns before
     * a request is built. Each branch sends is_background false and puts the cause in
     * pairResultCause. In sendPush's id-2 branch, cause 1 toasts Paired_Already and 3 toasts
     * Pairing_Rejected, and every nonzero cause lets that branch pick a PersistentService command.
     */
    public void sendPairingResultPush(final Context ctx, final String controllerPhoneNumber, String trackerName, final String trackerObjectId, final String trackerPhotoFile, int cause) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeTwo()) return;

        JSONObject whole = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject item_data = new JSONObject();
        String title = "", alert = "", summary;

        try {
            // Causes 3 and 6 share one payload and differ only in the alert sentence: 3 uses the
            // rejected-request sentence and 6 the withdrawn-account sentence. Both use the
            // Pairing_Rejected title.
            if ((cause == 3) || (cause == 6)) {
                if (cause == 3) {
                    title = ctx.getString(R.string.Pairing_Rejected);
                    // When trackerName is empty, the alert is the sentence alone. This avoids a
                    // leading newline that would show as a blank first line.
                    alert = TextUtils.isEmpty(trackerName) ? ctx.getString(R.string.SENTENCE_The_counterpart_tracker_user_rejected_your_pairing_requestD) : trackerName + "\n" + ctx.getString(R.string.SENTENCE_The_counterpart_tracker_user_rejected_your_pairing_requestD);
                }
                else {
                    title = ctx.getString(R.string.Pairing_Rejected);
                    alert = TextUtils.isEmpty(trackerName) ? ctx.getString(R.string.Withdrawn_accountD) : trackerName + "\n" + ctx.getString(R.string.Withdrawn_accountD);
                }

                data.put("title", title);
                data.put("alert", alert);
                summary = "";
                data.put("summary", summary);
                data.put("is_background", false);
                data.put("item_id", 2);

                // Rejections send ctrlTelNumber, trackerUserObjectId and trackerUsername as empty
                // strings, so the controller learns only the tracker record id, name and photo.
                item_data.put("ctrlTelNumber", "");
                item_data.put("trackerUserObjectId", "");
                item_data.put("trackerName", trackerName);
                item_data.put("trackerUsername", "");
                item_data.put("trackerItemObjectId", trackerObjectId);
                item_data.put("trackerPhotoFile", trackerPhotoFile);
                item_data.put("pairResultCause", cause);

                data.put("item_data", item_data);
            }
            else if (cause == 1) {
                // Cause 1 reports that the tracker is already paired with this controller.
                title = ctx.getString(R.string.Paired_Already);
                alert = trackerName + "\n" + ctx.getString(R.string.The_counterpart_tracker_device_is_paired_with_your_deviceD);

                data.put("title", title);
                data.put("alert", alert);
                summary = "";
                data.put("summary", summary);
                data.put("is_background", false);
                data.put("item_id", 2);

                // Only the already-paired reply carries this account's object id and username. The
                // rejection and unauthorized branches send them blank.
                item_data.put("trackerUserObjectId", application.getUserObjectId());
                item_data.put("trackerName", trackerName);
                item_data.put("trackerUsername", application.getUsername());
                item_data.put("trackerItemObjectId", trackerObjectId);
                item_data.put("trackerPhotoFile", trackerPhotoFile);
                item_data.put("pairResultCause", cause);

                data.put("item_data", item_data);
            }
            else if (cause == 2) {
                // Cause 2 reports that the tracker belongs to another controller. Its identity
                // fields are blank, as for rejections.
                title = ctx.getString(R.string.Pairing_Unauthorized);
                alert = trackerName + "\n" + ctx.getString(R.string.SENTENCE_The_tracker_is_already_paired_with_another_controllerD);

                data.put("title", title);
                data.put("alert", alert);
                summary = "";
                data.put("summary", summary);
                data.put("is_background", false);
                data.put("item_id", 2);

                item_data.put("trackerUserObjectId", "");
                item_data.put("trackerName", trackerName);
                item_data.put("trackerUsername", "");
                item_data.put("trackerItemObjectId", trackerObjectId);
                item_data.put("trackerPhotoFile", trackerPhotoFile);
                item_data.put("pairResultCause", cause);

                data.put("item_data", item_data);
            }
            else return;

            // The recipient filter, seven-day expiry and send are shared by the three branches
            // above, so they are built once after the branch.
            ParseDotComApi2 api = new ParseDotComApi2();
            whole.put("where", api.buildControllerWhere(controllerPhoneNumber));    // Recipient
            whole.put("expiration_interval", TimeUnit.DAYS.toSeconds(7));
            whole.put("data", data);

            // Item id 2 is written as a literal and must stay equal to the item_id put in each
            // branch.
            api.sendPush(ctx, application.getAuthToken(), whole, 2);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex. printStackTrace();
        }
    }

    /**
     * Mode-one two-step flow. It first PUTs the caller's payload to the tracker record, and only
     * when the server accepts the PUT does it push an id-3 pairing request to the tracker's phone
     * under operationMode T. If the PUT fails, an existing TRKRS_PRNGSTS_MAP entry for the tracker
     * is set to 2. The user is then told through a VolleyResultErrorEvent with code 100 when the
     * tracker list is open, or otherwise through a notification keyed by the tracker name.
     */
    public void sendPairingRequestPush(final Context ctx, final String authToken, final String controllerPhoneNumber, final String trackerName, final String trackerPhoneNumber, final String trackerObjectId, final JSONObject payload, final String controllerName, final String trackerPhotoFile) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeOne()) return;

        // The URL is the tracker class URL plus the object id, so the PUT updates that one record.
        // An unknown id produces the 404 handled in the error listener.
        String urlString = COMMON_STATIC_VALUES.TRACKER_CLASS_URL + "/" + trackerObjectId;               // UPDATE - PUT

        RequestQueues.getInstance(ctx.getApplicationContext()).getRequestQueue();

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, urlString, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // A fresh instance sends the push. The class holds only the tag, so this
                        // behaves the same as using the enclosing instance.
                        ParseDotComApi2 api = new ParseDotComApi2();

                        try {
                            final MyApplication application = (MyApplication) ctx.getApplicationContext();

                            JSONObject whole = new JSONObject();
                            JSONObject data = new JSONObject();
                            JSONObject item_data = new JSONObject();

                            data.put("title", ctx.getString(R.string.Pairing_RequestBB));
                            data.put("alert", ctx.getString(R.string.SENTENCE_Click_the_BACCEPTB_button_below));
                            data.put("summary", ctx.getString(R.string.Message_from_Controller));
                            data.put("is_background", true);
                            data.put("item_id", 3);

                            item_data.put("ctrlTelNumber", controllerPhoneNumber);
                            item_data.put("trackerName", trackerName);
                            item_data.put("trackerItemObjectId", trackerObjectId);
                            item_data.put("trackerPhotoFile", trackerPhotoFile);

                            data.put("item_data", item_data);

                            // The pairing request goes to the tracker phone under operationMode T,
                            // the counterpart of the C filter that the tracker's replies use.
                            whole.put("where", api.buildTrackerWhere(trackerPhoneNumber));
                            whole.put("expiration_interval", TimeUnit.DAYS.toSeconds(7));     // total seconds for 7 days
                            whole.put("data", data);

                            // The push uses the application's current token, while the PUT header
                            // below uses the authToken argument.
                            api.sendPush(ctx, application.getAuthToken(), whole, 3);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every failure gets the same Pairing_Fail title; only the alert and the
                        // delivery route vary.
                        String title = ctx.getString(R.string.Pairing_Fail);
                        String alert;
                        String summary;

                        final MyApplication application = (MyApplication) ctx.getApplicationContext();

                        NetworkResponse networkResponse = error.networkResponse;

                        // The pairing-state map is keyed by tracker object id. Only an entry that
                        // is already present is overwritten with 2, so a failure never adds
                        // trackers that were never recorded there.
                        Map<String, Integer> map = PrefsHelper.getStringIntMap(ctx.getApplicationContext(), "TRKRS_PRNGSTS_MAP");
                        if ((map != null) && map.containsKey(trackerObjectId)) {
                            map.put(trackerObjectId, 2);
                            PrefsHelper.putStringIntMap(ctx.getApplicationContext(), "TRKRS_PRNGSTS_MAP", map);
                        }

                        // A non-null networkResponse means the server replied with an HTTP error
                        // status. Null means no reply arrived, as with a timeout or a lost
                        // connection, and that case gets the connection-problem text.
                        if (networkResponse != null) {
                            alert = ctx.getString(R.string.Network_problem_occurred_while_in_progressD) + " " + ctx.getString(R.string.Try_again_laterD);
                            // 404 means the tracker record no longer exists on the server. The
                            // wording depends on whether the tracker list screen is open, where
                            // the user can see the entry.
                            if (networkResponse.statusCode == 404) {
                                if (application.isTrackerListOpen()) {
                                    alert = ctx.getString(R.string.The_tracker_was_deleted_already_in_serverD);
                                }
                                else {
                                    alert = ctx.getString(R.string.Pairing_was_not_successfulD_Please_try_BPairing_RequestB_againD);
                                }
                            }
                        }
                        else {
                            alert = ctx.getString(R.string.Network_connection_problem_occurred_while_in_progressD) + " " + ctx.getString(R.string.Try_again_laterD);
                        }

                        // With the tracker list open, the screen is sent the error as an event
                        // with code 100 together with the tracker's name, id and photo, and no
                        // system notification is shown.
                        if (application.isTrackerListOpen()) {
                            EventBus.getDefault().post(new VolleyResultErrorEvent(100, error, trackerName, trackerObjectId, trackerPhotoFile));
                        }
                        else {
                            // An empty tracker name makes the summary fall back to the not-set
                            // label, so the notification never has a blank summary line.
                            summary = (trackerName.length() > 0) ? trackerName : ctx.getString(R.string.RB_Not_Set_RB);

                            Intent notificationIntent = new Intent(ctx, TransparentActivity.class);
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            notificationIntent.setAction(Intent.ACTION_MAIN);
                            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                            int notiKey16;
                            // The notification base key is derived from the tracker name, so
                            // repeated failures for the same tracker reuse one notification slot.
                            notiKey16 = (int) AppUtils.getNotificationKeyByName(ctx, trackerName);

                            // The key is base × 1000 plus a type offset; base 17 with offset 2
                            // gives 17002. sendPush's id-2 branch cancels keys ending in 1, so
                            // this failure notice is not among those it clears.
                            int nfyKey = 1000 * notiKey16 + 2;

                            Bundle extras = new Bundle();
                            // The notification key travels in a nested Bundle, so the activity
                            // launched from the notification receives it as an extra.
                            extras.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", nfyKey);
                            notificationIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extras);

                            // On API 26 (Build.VERSION_CODES.O) and later the preference helper
                            // shows the notification; older versions use NotificationHelper with
                            // the same arguments.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                application.getPreferenceHelper().showNotification(nfyKey, 2, trackerPhotoFile, title, alert, summary, 0L, notificationIntent);
                            }
                            else {
                                NotificationHelper.show(ctx, nfyKey, 2, trackerPhotoFile, title, alert, summary, 0L, notificationIntent);
                            }
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers start from ParseDotComApi.buildHeaders and add this call's session
                // token. Content-Type declares the JSON body that a PUT carries.
                Map<String, String> headers = ParseDotComApi.buildHeaders(ctx);
                headers.put("X-Parse-Session-Token", authToken);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Volley's DefaultRetryPolicy with an 8000 ms initial timeout, 2 retries and multiplier
        // 1.0 doubles the timeout on each retry. That gives up to three attempts at 8 s, 16 s and
        // 32 s, about 56 s in total before the error listener runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0f));
        RequestQueues.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Mode-one id-6 push telling the tracker at item.trackerTelNumber that it has been unpaired.
     * deleteTrackerRemotely sends it from its success listener, and only when sendRelease is set
     * and the item has a tracker username. It carries no is_background flag, and sendPush's id-6
     * branch takes no action on the reply.
     */
    private void sendPairingReleasedPush(final Context ctx, final String authToken, final TrackerItem item) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeOne()) return;

        try {
            final ParseDotComApi2 api = new ParseDotComApi2();

            JSONObject whole = new JSONObject();
            JSONObject data = new JSONObject();

            data.put("title", ctx.getString(R.string.Pairing_Released));
            data.put("alert", ctx.getString(R.string.Your_device_has_been_unpaired_from_the_controller_device_and_will_no_longer_run_as_a_trackerD));
            data.put("summary", ctx.getString(R.string.Message_from_Controller));
            // The "*" entry is an empty object, so the public gets neither read nor write. Only
            // parseUser gets both.
            data.put("item_id", 6);

            JSONObject item_data = new JSONObject();
            item_data.put("ctrlUsername", item.ctrlUsername);
            item_data.put("trackerName", item.trackerName);
            item_data.put("trackerItemObjectId", item.objectId);
            item_data.put("trackerPhotoFile", item.trackerPhotoFile);

            data.put("item_data", item_data);

            // The recipient is the tracker phone under mode T, taken from the deleted item before
            // its local row disappears.
            whole.put("where", api.buildTrackerWhere(item.trackerTelNumber));        // Recipient
            whole.put("expiration_interval", TimeUnit.DAYS.toSeconds(7));   // 604,800 seconds
            whole.put("data", data);

            api.sendPush(ctx, authToken, whole, 6);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex. printStackTrace();
        }
    }

    /**
     * Mode-one id-5 push telling the tracker its settings changed. saveTrackerRemotely sends it
     * after a successful save when trackerUser is true and the tracker's login status is not 0.
     * sendPush's id-5 branch reacts only to server code 1, showing a dialog that the tracker user
     * does not exist in the community.
     */
    private void sendSettingsUpdatePush(final Context ctx, final String authToken, final TrackerItem item) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeOne()) return;

        try {
            final ParseDotComApi2 api = new ParseDotComApi2();

            JSONObject whole = new JSONObject();
            JSONObject data = new JSONObject();

            data.put("title", ctx.getString(R.string.Settings_Update));
            data.put("alert", ctx.getString(R.string.Settings_were_updated_from_the_controller_userD));
            data.put("summary", ctx.getString(R.string.Message_from_Controller));
            data.put("is_background", true);
            data.put("item_id", 5);

            JSONObject item_data = new JSONObject();
            item_data.put("ctrlUsername", item.ctrlUsername);
            item_data.put("trackerName", item.trackerName);
            item_data.put("trackerItemObjectId", item.objectId);
            item_data.put("trackerPhotoFile", item.trackerPhotoFile);

            data.put("item_data", item_data);

            whole.put("where", api.buildTrackerWhere(item.trackerTelNumber));        // Recipient
            whole.put("expiration_interval", TimeUnit.DAYS.toSeconds(7));   // 604,800 seconds
            whole.put("data", data);

            // The token comes from the saveTrackerRemotely caller. The id-5 reply handling needs
            // ctx to be able to show a dialog.
            api.sendPush(ctx, authToken, whole, 5);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex. printStackTrace();
        }
    }

    /**
     * Reports this device's app version, battery-optimization state, API level, device label and
     * storage and memory figures to the counterpart, both as readable alert text and as separate
     * item_data fields, under item id 32. Mode one addresses the tracker and includes
     * ctrlUsername; mode two addresses the controller and includes trackerUsername. It expires
     * after ten minutes instead of seven days. sendPush's listeners have no branch for id 32, so
     * neither success nor failure shows anything.
     */
    public void sendDeviceInfoPush(final Context ctx, final String authToken, final TrackerItem item) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        // With neither mode active there is no counterpart to address, so nothing is built.
        if (!application.isModeOne() && !application.isModeTwo())   return;

        try {
            final ParseDotComApi2 api = new ParseDotComApi2();
            int itemId = 32;

            JSONObject whole = new JSONObject();
            JSONObject data = new JSONObject();
            JSONObject item_data;

            // Defaults to false when no PowerManager is available, so such a device reports
            // BatOptimized false.
            boolean optimized = false;
            final int apiVersion = Build.VERSION.SDK_INT;
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // isIgnoringBatteryOptimizations returns true when the app is exempt, so optimized
                // holds its negation: exempt gives false, restricted gives true.
                optimized = !pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
            }

            // Each figure reads total(available); a total T with available A is written as "T(A)".
            // The units come from whatever FileUtils returns.
            final String totalIntMemStr = FileUtils.getTotalInternalStorageSize() + "(" + FileUtils.getAvailableInternalStorageSize() + ")";
            final String totalExtMemStr = FileUtils.getTotalExternalStorageSize() + "(" + FileUtils.getAvailableExternalStorageSize() + ")";
            final String totalMemStr = FileUtils.getTotalMemory(ctx) + "(" + FileUtils.getAvailableMemory(ctx) + ")";
            String info = "IM: " + totalIntMemStr + ", " + "EM: " + totalExtMemStr + ", " + "RAM: " + totalMemStr;

            data.put("title", "Response From Device");
            // The version name 2.1.51 is a literal used twice in this method, and the matching
            // code 2151 appears in sendStatusPush, sendLocationPush and fetchGeneralInformation.
            // All of them need updating together when the version changes.
            data.put("alert", "Version: " + "2.1.51" + ", " + "BatOptimized: " + (optimized ? "true" : "false") + ", " + "API: " + String.valueOf(apiVersion) + ", " + "Device: " + getDeviceName() + ", " + info);
            data.put("summary", "Service Administrator");
            data.put("is_background", true);
            data.put("item_id", itemId);

            item_data = new JSONObject();
            item_data.put("serviceName", ctx.getString(R.string.GeoFamily));

            // where stays null only if neither mode holds when checked again below, in which case
            // the push is skipped without an error.
            JSONObject where = null;

            // Mode one is tested first, so if both flags were ever true the report would go to the
            // tracker.
            if (application.isModeOne()) {
                item_data.put("ctrlUsername", item.ctrlUsername);
                item_data.put("trackerName", item.trackerName);
                item_data.put("trackerItemObjectId", item.objectId);
                item_data.put("trackerPhotoFile", item.trackerPhotoFile);
                item_data.put("Version", "2.1.51");
                item_data.put("BatOptimized", optimized);
                item_data.put("API", apiVersion);
                item_data.put("Device", getDeviceName());
                item_data.put("IntMem", totalIntMemStr);
                item_data.put("ExtMem", totalExtMemStr);
                item_data.put("Ram", totalMemStr);

                data.put("item_data", item_data);

                where = api.buildTrackerWhere(item.trackerTelNumber);
            }
            else if (application.isModeTwo()) {
                item_data.put("trackerUsername", item.trackerUsername);
                item_data.put("trackerName", item.trackerName);
                item_data.put("trackerItemObjectId", item.objectId);
                item_data.put("trackerPhotoFile", item.trackerPhotoFile);
                item_data.put("Version", "2.1.51");
                item_data.put("BatOptimized", optimized);
                item_data.put("API", apiVersion);
                item_data.put("Device", getDeviceName());
                item_data.put("IntMem", totalIntMemStr);
                item_data.put("ExtMem", totalExtMemStr);
                item_data.put("Ram", totalMemStr);

                data.put("item_data", item_data);

                where = api.buildControllerWhere(item.ctrlTelNumber);
            }

            if (where != null) {
                whole.put("where", where);
                // Ten minutes is 600 seconds. A device report that is not delivered within that
                // time is dropped rather than delivered days later.
                whole.put("expiration_interval", TimeUnit.MINUTES.toSeconds(10));         // Expires in 10 minutes
                whole.put("data", data);

                api.sendPush(ctx, authToken, whole, itemId);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex. printStackTrace();
        }
    }

    /**
     * Mode-one id-1 push asking the tracker at item.trackerTelNumber to accept pairing, with this
     * account's username as ctrlUsername. createTrackerRemotely and saveTrackerRemotely send it
     * when the saved tracker's login status is 0. On reply, sendPush's id-1 branch stores pairing
     * state 1 for server code 0 and 2 for codes 1 and 2, then posts events to an open screen or
     * raises a Pairing_Fail notification.
     */
    public void sendPairingRequestToTracker(final Context ctx, final String authToken, TrackerItem item) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeOne()) return;

        // Without this account's username and object id there is no sender identity to put in
        // ctrlUsername, so nothing is sent.
        if (TextUtils.isEmpty(application.getUsername())  ||  TextUtils.isEmpty(application.getUserObjectId())) return;

        try {
            final ParseDotComApi2 api = new ParseDotComApi2();
            JSONObject whole = new JSONObject();
            JSONObject data = new JSONObject();
            String ctrlName = application.getUsername();

            int itemId = 1;

            data.put("title", ctx.getString(R.string.Pairing_RequestBB));
            data.put("alert", ctx.getString(R.string.SENTENCE_Click_the_BACCEPTB_button_below));
            // The summary shows the item's stored ctrlUsername, while item_data carries the
            // application's current username. The two come from different sources.
            data.put("summary", item.ctrlUsername);
            data.put("item_id", itemId);

            JSONObject item_data = new JSONObject();
            item_data.put("ctrlUsername", ctrlName);
            item_data.put("ctrlTelNumber", item.ctrlTelNumber);
            item_data.put("trackerName", item.trackerName);
            item_data.put("trackerItemObjectId", item.objectId);
            item_data.put("trackerPhotoFile", item.trackerPhotoFile);

            data.put("item_data", item_data);

            // The same filter buildTrackerWhere produces, built inline.
            JSONObject user = new JSONObject();
            user.put("phone", item.trackerTelNumber);                  // Recipient
            user.put("operationMode", "T");

            JSONObject where = new JSONObject();
            where.put("user", user);

            whole.put("where", where);
            whole.put("expiration_interval", TimeUnit.DAYS.toSeconds(7));   // 604,800 seconds
            whole.put("data", data);

            api.sendPush(ctx, authToken, whole, itemId);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex. printStackTrace();
        }
    }

    /**
     * Mode-one id-10 push that starts (actionId 1) or ends (actionId 2) route tracking on the
     * tracker. It carries the interval in seconds and item.enfTrkExpTS.
     * saveTrackerRemotelyAndRequest is its only caller, and only after its PUT succeeds. sendPush
     * turns the reply into SystemEvent(5, result, objectId), where result is -3 for a start, -4
     * for an end and -5 for server code 1.
     */
    private void sendRouteTrackingPush(final Context ctx, final String authToken, final TrackerItem item, final int interval, final int actionId) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeOne()) return;

        try {
            final ParseDotComApi2 api = new ParseDotComApi2();

            JSONObject whole = new JSONObject();
            JSONObject data = new JSONObject();

            data.put("title", ctx.getString(R.string.Location_Request));
            // Any actionId other than 1 or 2 leaves alert unset, but the push still goes out with
            // title, summary and item_data.
            if (actionId == 1) {
                data.put("alert", ctx.getString(R.string.Start_Current_Route_Tracking));
            }
            else if (actionId == 2) {
                data.put("alert", ctx.getString(R.string.End_Current_Route_Tracking));
            }
            data.put("summary", ctx.getString(R.string.Message_from_Controller));
            data.put("is_background", true);
            data.put("item_id", 10);

            JSONObject item_data = new JSONObject();
            item_data.put("ctrlUsername", item.ctrlUsername);
            item_data.put("trackerName", item.trackerName);
            item_data.put("trackerItemObjectId", item.objectId);
            item_data.put("trackerPhotoFile", item.trackerPhotoFile);
            item_data.put("actionId", actionId);
            // The interval is passed through as given by the caller; nothing here checks its
            // range.
            item_data.put("intervalInSec", interval);     // in seconds
            // The expiry timestamp is copied from the item, so the caller must have set
            // enfTrkExpTS on the item it saved.
            item_data.put("expTimeStamp", item.enfTrkExpTS);

            data.put("item_data", item_data);

            whole.put("where", api.buildTrackerWhere(item.trackerTelNumber));        // Recipient
            whole.put("expiration_interval", TimeUnit.DAYS.toSeconds(7));   // 604,800 seconds
            whole.put("data", data);

            api.sendPush(ctx, authToken, whole, 10);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex. printStackTrace();
        }
    }

    /**
     * Mode-one id-9 push asking the tracker to report its current location now. On reply, sendPush
     * posts SystemEvent(5, -16, objectId) for server code 0 and -5 for code 1. A network failure
     * goes to an open main activity as a VolleyResultErrorEvent, or otherwise to a network
     * notification.
     */
    public void sendLocationRequestPush(final Context ctx, final String authToken, final TrackerItem item) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeOne()) return;

        try {
            final ParseDotComApi2 api = new ParseDotComApi2();

            JSONObject whole = new JSONObject();
            JSONObject data = new JSONObject();

            data.put("title", ctx.getString(R.string.Location_Request));
            data.put("alert", ctx.getString(R.string.Request_Current_Location));
            data.put("summary", ctx.getString(R.string.Message_from_Controller));
            data.put("is_background", true);
            // Item id 9 shares its reply handling with id 10 in sendPush, but has no actionId in
            // item_data.
            data.put("item_id", 9);

            JSONObject item_data = new JSONObject();
            item_data.put("ctrlUsername", item.ctrlUsername);
            item_data.put("trackerName", item.trackerName);
            item_data.put("trackerItemObjectId", item.objectId);
            item_data.put("trackerPhotoFile", item.trackerPhotoFile);

            data.put("item_data", item_data);

            whole.put("where", api.buildTrackerWhere(item.trackerTelNumber));        // Recipient
            whole.put("expiration_interval", TimeUnit.DAYS.toSeconds(7));   // 604,800 seconds
            whole.put("data", data);

            api.sendPush(ctx, authToken, whole, 9);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex. printStackTrace();
        }
    }

    /**
     * Mode-one id-11 push telling the tracker that the counterpart app was updated, with
     * versionCode sent as verCode.
     */
    public void sendAppUpdateNoticePush(final Context ctx, final String authToken, final int versionCode, final TrackerItem item) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeOne()) return;

        try {
            final ParseDotComApi2 api = new ParseDotComApi2();

            JSONObject whole = new JSONObject();
            JSONObject data = new JSONObject();

            String alert = ctx.getString(R.string.The_counterpart_users_app_has_been_updated_to_a_new_versionD) + " " + ctx.getString(R.string.After_touching_this_notificationC_you_also_have_to_update_your_app_to_the_new_versionD);
            data.put("title", ctx.getString(R.string.Important_Notice));
            data.put("alert", alert);
            data.put("summary", ctx.getString(R.string.Message_from_Controller));
            data.put("item_id", 11);

            JSONObject item_data = new JSONObject();
            item_data.put("ctrlUsername", item.ctrlUsername);
            item_data.put("trackerName", item.trackerName);
            item_data.put("trackerItemObjectId", item.objectId);
            item_data.put("trackerPhotoFile", item.trackerPhotoFile);
            // sendPush's id-11 branch reads verCode back from this payload and stores it with
            // putSwUpdateVersion once any reply with a result arrives. It does not check the
            // server code first.
            item_data.put("verCode", versionCode);

            data.put("item_data", item_data);

            whole.put("where", api.buildTrackerWhere(item.trackerTelNumber));        // Recipient
            whole.put("expiration_interval", TimeUnit.DAYS.toSeconds(7));   // 604,800 seconds
            whole.put("data", data);

            // Failures fall through sendPush's mode-one error path, which shows nothing for id 11.
            api.sendPush(ctx, authToken, whole, 11);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex. printStackTrace();
        }
    }

    /**
     * Mode-one id-12 push asking the tracker to cancel an SOS. sendPush posts SystemEvent(5, -17,
     * objectId) for server code 0 and -5 for code 1. A network failure is reported to an open main
     * activity or through a network notification.
     */
    public void sendSosCancelPush(final Context ctx, final String authToken, final TrackerItem item) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeOne()) return;

        try {
            final ParseDotComApi2 api = new ParseDotComApi2();

            JSONObject whole = new JSONObject();
            JSONObject data = new JSONObject();

            data.put("title", ctx.getString(R.string.Request_SOS_Cancellation));
            data.put("alert", ctx.getString(R.string.Request_SOS_Cancellation));
            data.put("summary", ctx.getString(R.string.Message_from_Controller));
            data.put("is_background", true);
            // The same id 12 is used in sendPush's success switch and in its error filter for the
            // ids 9, 10 and 12.
            data.put("item_id", 12);

            JSONObject item_data = new JSONObject();
            item_data.put("ctrlUsername", item.ctrlUsername);
            item_data.put("trackerName", item.trackerName);
            item_data.put("trackerItemObjectId", item.objectId);
            item_data.put("trackerPhotoFile", item.trackerPhotoFile);

            data.put("item_data", item_data);

            whole.put("where", api.buildTrackerWhere(item.trackerTelNumber));        // Recipient
            whole.put("expiration_interval", TimeUnit.DAYS.toSeconds(7));   // 604,800 seconds
            whole.put("data", data);

            api.sendPush(ctx, authToken, whole, 12);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex. printStackTrace();
        }
    }

    /**
     * Mode-two id-7 push sending this tracker's status to the controller. Title and alert are
     * chosen by cause (14, 15, 16, 17, 18, or a generic status update), and item_data carries
     * login state, battery, location type, privacy window, charging flag and the cause. It only
     * proceeds when isIccidMatching() is true. Otherwise, and whenever building the payload
     * throws, cause 14 hides the progress circle of ctx and cause 15 posts SystemEvent(14, 0, 0),
     * so a caller waiting on those causes is released either way.
     */
    public void sendStatusPush(final Context ctx, final String authToken, final TrackerItem item, int cause) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeTwo()) return;

        // When this check fails no push is sent, but the waiting UI for causes 14 and 15 is
        // released before returning.
        if (!application.isIccidMatching()) {
            if (cause == 14) {
                Activity activity = (Activity)ctx;
                // ctx is cast to Activity here, so any caller passing cause 14 must pass an
                // Activity whose layout holds PB_CIRCLE inside RL_CONTAINER_LAYOUT_ID.
                ProgressBar progressBar = (ProgressBar)activity.getWindow().getDecorView().findViewById(R.id. RL_CONTAINER_LAYOUT_ID).findViewById(R.id. PB_CIRCLE);
                progressBar.setVisibility(View. GONE);
            }
            else if (cause == 15) {
                // Cause 15 posts SystemEvent(14, 0, 0), the same event sendPush posts when the
                // withdrawal notice cannot be applied.
                EventBus.getDefault().post(new SystemEvent(14, 0, 0));
            }
            return;
        }

        try {
            final ParseDotComApi2 api = new ParseDotComApi2();

            // The cause text becomes the alert's second line in every branch below.
            String statusDesc = AppUtils.getCauseMessage(ctx, cause);

            JSONObject whole = new JSONObject();
            JSONObject data = new JSONObject();

            if (cause == 14) {
                // Cause 14 appends the permitted days and time range, so the controller sees the
                // new privacy window in the alert itself.
                String alertStr = item.trackerName + "\n" + statusDesc  + "\n";
                alertStr += item.getPrivacyPermittedDaysNTimeRangeStr(ctx);

                data.put("title", ctx.getString(R.string.Privacy_Settings_Change));
                data.put("alert", alertStr);
            }
            else if (cause == 15) {
                String alertStr = item.trackerName + "\n" + statusDesc;

                data.put("title", ctx.getString(R.string.Account_Withdrawal));
                data.put("alert", alertStr);
            }
            else if (cause == 16) {
                // Causes 16 and 17 place the current local time between the tracker name and the
                // cause text.
                String alertStr = item.trackerName + "\n" + AppUtils.formatDateTime(ctx, System.currentTimeMillis())  + "\n" + statusDesc;

                data.put("title", ctx.getString(R.string.SOS_Termination));
                data.put("alert", alertStr);
            }
            else if (cause == 17) {
                String alertStr = item.trackerName + "\n" + AppUtils.formatDateTime(ctx, System.currentTimeMillis())  + "\n" + statusDesc;

                data.put("title", ctx.getString(R.string.SOS_Message));
                data.put("alert", alertStr);
            }
            else if (cause == 18) {
                String alertStr = item.trackerName + "\n" + statusDesc;

                data.put("title", ctx.getString(R.string.Message_from_Tracker));
                data.put("alert", alertStr);
            }
            else {
                // Causes without their own branch, 13 among them, get the generic status title.
                String alertStr = item.trackerName + "\n" + statusDesc;

                data.put("title", ctx.getString(R.string.Status_Update));
                data.put("alert", alertStr);
            }

            // The summary uses the item's stored status fields. sendPrivacyChangeIfNeeded and
            // updatePairingStatus refresh those fields before calling.
            data.put("summary", AppUtils.getStatusSummary(ctx, item.trackerLocType,
                    item.trackerBatLv, item.trackerLoginStatus));

            // Only cause 13 is flagged is_background; every other cause is sent with false.
            if (cause == 13) {
                data.put("is_background", true);
            }
            else {
                data.put("is_background", false);
            }

            data.put("item_id", 7);

            JSONObject item_data = new JSONObject();
            item_data.put("trackerUsername", item.trackerUsername);
            item_data.put("trackerName", item.trackerName);
            item_data.put("trackerItemObjectId", item.objectId);
            item_data.put("trackerPhotoFile", item.trackerPhotoFile);
            item_data.put("trackerLocType", item.trackerLocType);
            item_data.put("trackerLoginStatus", item.trackerLoginStatus);
            item_data.put("trackerBatLv", item.trackerBatLv);
            // The privacy window goes out as raw fields: the day mask plus start and end offsets
            // from AllowedDayTime.
            item_data.put("privacyDaysMask", item.allowedDayTime.getDaysMask());
            item_data.put("privacyStartTimeOffset", item.allowedDayTime.getStartTimeStampOffset());
            item_data.put("privacyEndTimeOffset", item.allowedDayTime.getEndTimeStampOffset());
            // Hard-coded version code, the same literal as in sendLocationPush and
            // fetchGeneralInformation.
            item_data.put("verCode", 2151);
            item_data.put("chargingOn", AppUtils.isCharging(ctx));
            item_data.put("timeStamp", System.currentTimeMillis());
            // causeId is what sendPush's id-7 listeners read back to pick a toast, dialog or
            // event.
            item_data.put("causeId", cause);

            data.put("item_data", item_data);

            whole.put("where", api.buildControllerWhere(item.ctrlTelNumber));        // Recipient
            whole.put("expiration_interval", TimeUnit.DAYS.toSeconds(7));   // 604,800 seconds
            whole.put("data", data);

            api.sendPush(ctx, authToken, whole, 7);
        } catch (JSONException ex) {
            // The failure handling repeats the early-return block above, so the UI waiting on
            // causes 14 and 15 is released on errors too.
            ex.printStackTrace();
            if (cause == 14) {
                Activity activity = (Activity)ctx;
                ProgressBar progressBar = (ProgressBar)activity.getWindow().getDecorView().findViewById(R.id. RL_CONTAINER_LAYOUT_ID).findViewById(R.id. PB_CIRCLE);
                progressBar.setVisibility(View. GONE);
            }
            else if (cause == 15) {
                EventBus.getDefault().post(new SystemEvent(14, 0, 0));
            }
        }
        catch (Exception ex) {
            ex. printStackTrace();
            if (cause == 14) {
                Activity activity = (Activity)ctx;
                ProgressBar progressBar = (ProgressBar)activity.getWindow().getDecorView().findViewById(R.id. RL_CONTAINER_LAYOUT_ID).findViewById(R.id. PB_CIRCLE);
                progressBar.setVisibility(View. GONE);
            }
            else if (cause == 15) {
                EventBus.getDefault().post(new SystemEvent(14, 0, 0));
            }
        }
    }

    /**
     * Mode-two entry point for cause 14 only. It refreshes the item's status fields from this
     * device, or zeroes them when the login status is 3, checks isPushAllowedNow, then sends the
     * status push. Any other cause, or an empty username, user object id or trackerUsername, sends
     * nothing. The item is changed in memory only; updatePairingStatus is the variant that also
     * writes it to the tracker table.
     */
    public void sendPrivacyChangeIfNeeded(final Context ctx, final MyApplication application, TrackerItem item, int cause) {
        // The token and username are read before the mode check. The token read here is the one
        // handed to sendStatusPush.
        final String authToken = application.getAuthToken();
        final String peerUsername = application.getUsername();
        if (!application.isModeTwo()) return;
        if (cause != 14) {
            return;
        }

        // All three identities must be non-empty. An item without trackerUsername has no tracker
        // account to report for.
        if (TextUtils.isEmpty(peerUsername)  ||  TextUtils.isEmpty(application.getUserObjectId())  ||  TextUtils.isEmpty(item.trackerUsername)) return;

        // For login status 3, location type and battery go out as 0 and the status as 3, instead
        // of live readings.
        if (application.getLoginStatus() != 3)
        {
            item.trackerLocType = AppUtils.getLocationType(ctx);
            item.trackerLoginStatus = application.getLoginStatus();
            item.trackerBatLv = (int) AppUtils.getBatteryLevel(ctx);
        }
        else {
            item.trackerLocType = 0;
            item.trackerLoginStatus = 3;
            item.trackerBatLv = 0;
        }

        // isPushAllowedNow always allows cause 14 and only cause 14 reaches this line, so every
        // call that gets here sends.
        if (isPushAllowedNow(application, ctx, cause, item.objectId)) {
            final ParseDotComApi2 api = new ParseDotComApi2();
            api. sendStatusPush(ctx, authToken, item, cause);
        }
    }

    /**
     * Mode-two id-8 push carrying recent waypoints to the controller. The last waypoint in the
     * list sets the title and alert by its cause: 0 and 7 give a location update, 1 and 2 a zone
     * entry or exit with the zone name, 3, 5 and 6 fixed titles, and 4 a pickup request with time
     * and address. Any other cause sends nothing. Every waypoint is serialized with Gson into
     * item_data.wayPoints. lastPushIdx and currentState pass unchanged to sendWayPointsPush, which
     * uses them to update the local waypoint table.
     */
    public synchronized void sendLocationPush(final Context ctx, final String authToken, final TrackerItem item, final List<WayPoint> wayPointsArray, int lastPushIdx, int currentState) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeTwo()) return;

        // When isIccidMatching() is false nothing is sent. Unlike sendStatusPush, no UI is
        // released here.
        if (!application.isIccidMatching()) return;

        try {
            final ParseDotComApi2 api = new ParseDotComApi2();
            String body;
            String title;

            int itemId = 8;

            JSONObject whole = new JSONObject();
            JSONObject data = new JSONObject();

            // This is the index of the newest waypoint. An empty list gives -1 and returns before
            // any element is read.
            int wayPointsIdx = wayPointsArray.size()- 1;
            if (wayPointsIdx < 0) return;
            int currentCause = wayPointsArray.get(wayPointsIdx).cause;

            String[] activityArray = ctx.getResources().getStringArray(R.array.probableActivityStringSet);
            // A mock-location line comes first when the newest waypoint's fakeGpsOn flag is set.
            String activity = wayPointsArray.get(wayPointsIdx).fakeGpsOn ? (ctx.getString(R.string.Mock_locationD) + "\n") : "";

            // probAct indexes the probableActivityStringSet array, so it must lie within that
            // array's bounds or the catch below swallows the push.
            activity += ctx.getString(R.string.Activity) + ": " + activityArray[wayPointsArray.get(wayPointsIdx).probAct];

            switch (currentCause) {
                // Causes 0 and 7 share the plain location-update title and body.
                case 0:
                case 7:
                    {
                        title = ctx.getString(R.string.Location_Update);
                        body = item.trackerName + "\n" + AppUtils.formatDateTime(ctx, wayPointsArray.get(wayPointsIdx).timeStamp) + "\n" + activity;
                        data.put("title", title);
                        data.put("alert", body);
                    }
                    break;

                case 1: {
                        // causeExtra holds comma-separated zone ids, and the item turns them into
                        // a zone name string.
                        String zoneName = item.getTriggeredGeofenceZoneNamesString(ctx, wayPointsArray.get(wayPointsIdx).causeExtra);
                        String[] zoneIds = TextUtils.split(wayPointsArray.get(wayPointsIdx).causeExtra, ",");
                        boolean isNogoZone = false;
                        if (zoneIds.length > 0) {
                            // Only the first id decides between a no-go zone and an ordinary one;
                            // for causeExtra "12,5" only 12 is checked. An empty causeExtra yields
                            // no ids and counts as ordinary. A non-numeric first id throws, the
                            // outer catch swallows it, and no push is sent.
                            isNogoZone = ZoneData.isNogoZoneTypeId(Integer.parseInt(zoneIds[0]));
                        }
                        title =  (isNogoZone) ? ("\u25ce" + ctx.getString(R.string.Entered_Into_the_Zone) + " : " + zoneName) : ("\u25ce" + ctx.getString(R.string.Zone_Arrived) + " : " + zoneName);
                        body = item.trackerName + "\n" + AppUtils.formatDateTime(ctx, wayPointsArray.get(wayPointsIdx).timeStamp) + "\n" + activity;
                        data.put("title", title);
                        data.put("alert", body);
                    }
                    break;

                case 2: {
                        String zoneName;
                        zoneName = item.getTriggeredGeofenceZoneNamesString(ctx, wayPointsArray.get(wayPointsIdx).causeExtra);
                        String[] zoneIds = TextUtils.split(wayPointsArray.get(wayPointsIdx).causeExtra, ",");
                        boolean isNogoZone = false;
                        if (zoneIds.length > 0) {
                            isNogoZone = ZoneData.isNogoZoneTypeId(Integer.parseInt(zoneIds[0]));
                        }
                        title =  (isNogoZone) ? ("\u25ce" + ctx.getString(R.string.Came_Out_Of_the_Zone) + " : " + zoneName) : ("\u25ce" + ctx.getString(R.string.Zone_Left) + " : " + zoneName);
                        body = item.trackerName + "\n" + AppUtils.formatDateTime(ctx, wayPointsArray.get(wayPointsIdx).timeStamp) + "\n" + activity;
                        data.put("title", title);
                        data.put("alert", body);
                    }
                    break;

                case 3:
                    {
                        title = ctx.getString(R.string.I_Am_Fine_HereD);
                        body = item.trackerName + "\n" + AppUtils.formatDateTime(ctx, wayPointsArray.get(wayPointsIdx).timeStamp) + "\n" + activity;
                        data.put("title", title);
                        data.put("alert", body);
                    }
                    break;

                case 4: {
                        title = ctx.getString(R.string.Pick_Me_UpD);
                        data.put("title", title);
                        // For cause 4, causeExtra holds the pickup time in milliseconds.
                        // Long.parseLong throws on anything else and the catch drops the push.
                        String pickUpTimeString = AppUtils.formatDateShort(ctx, Long.parseLong(wayPointsArray.get(wayPointsIdx).causeExtra));
                        String addrStr = wayPointsArray.get(wayPointsIdx).address;
                        // An empty address is replaced by the check-on-map text, so the alert
                        // always has an address line.
                        if (TextUtils.isEmpty(addrStr)) {
                            addrStr = ctx.getString(R.string.Check_it_on_the_mapD);
                        }
                        body = item.trackerName + "\n" + ctx.getString(R.string.Pickup_Time) + ": " + pickUpTimeString + "\n" + ctx.getString(R.string.Address) + ": " + addrStr;
                        data.put("alert", body);
                    }
                    break;

                case 5:
                    {
                        title = ctx.getString(R.string.SOS);
                        body = item.trackerName + "\n" + AppUtils.formatDateTime(ctx, wayPointsArray.get(wayPointsIdx).timeStamp) + "\n" + activity;
                        data.put("title", title);
                        data.put("alert", body);
                    }
                    break;

                case 6:
                    {
                        title = ctx.getString(R.string.Track_MeD);
                        body = item.trackerName + "\n" + AppUtils.formatDateTime(ctx, wayPointsArray.get(wayPointsIdx).timeStamp) + "\n" + activity;
                        data.put("title", title);
                        data.put("alert", body);
                    }
                    break;

                // Unknown causes return before item_data is built, so nothing is sent.
                default:
                    return;
            }
            // The summary uses the newest waypoint's location type and battery, but the login
            // status stored on the item.
            int onDuty = wayPointsArray.get(wayPointsIdx).locationType;
            int batLv = wayPointsArray.get(wayPointsIdx).batLevel;
            String summary = AppUtils.getStatusSummary(ctx, onDuty, batLv, item.trackerLoginStatus);
            data.put("summary", summary);
            data.put("is_background", false);
            data.put("item_id", itemId);

            JSONObject item_data = new JSONObject();
            item_data.put("trackerUsername", item.trackerUsername);
            item_data.put("trackerName", item.trackerName);
            item_data.put("trackerItemObjectId", item.objectId);
            item_data.put("trackerPhotoFile", item.trackerPhotoFile);
            item_data.put("trackerLoginStatus", item.trackerLoginStatus);
            item_data.put("privacyDaysMask", item.allowedDayTime.getDaysMask());
            item_data.put("privacyStartTimeOffset", item.allowedDayTime.getStartTimeStampOffset());
            item_data.put("privacyEndTimeOffset", item.allowedDayTime.getEndTimeStampOffset());
            // Hard-coded version code, the same literal as in sendStatusPush and
            // fetchGeneralInformation.
            item_data.put("verCode", 2151);
            // timeStamp and causeId come from the newest waypoint, not from the send time.
            item_data.put("timeStamp", wayPointsArray.get(wayPointsIdx).timeStamp);
            item_data.put("causeId", currentCause);

            JSONArray jsonArray = new JSONArray();
            Gson gson = new Gson();
            // Every waypoint goes out in list order. sendWayPointsPush reads this array back from
            // the payload, so its size decides the MAX_WAYPOINTS_COUNTS checks there.
            for (WayPoint wp: wayPointsArray) {
                String json = gson.toJson(wp);
                jsonArray.put(new JSONObject(json));
            }
            item_data.put("wayPoints", jsonArray);

            data.put("item_data", item_data);

            JSONObject where = api.buildControllerWhere(item.ctrlTelNumber);               // Peer ControllerTelNumber
            whole.put("where", where);
            whole.put("expiration_interval", TimeUnit.DAYS.toSeconds(7));   // 604,800 seconds

            whole.put("data", data);
            whole.toString().length();
            // Only the waypoint path goes through sendWayPointsPush, whose listeners update local
            // waypoint rows. All other pushes use sendPush.
            api.sendWayPointsPush(ctx, authToken, whole, itemId, lastPushIdx, currentState);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex. printStackTrace();
        }
    }

    /**
     * POSTs the id-8 payload to the sendPushToPeer cloud function. Its listeners ignore the
     * response body and read the waypoints back from the captured payload. On success it announces
     * the last zone entry or exit among them, then updates or inserts rows by tracker object id
     * and datetime according to currentState and lastPushIdx. On failure it only stores the newest
     * waypoint marked unsent. Both listeners act only in mode two.
     */
    private synchronized void sendWayPointsPush(final Context ctx, final String authToken, final JSONObject payload, final int itemId, final int lastPushIdx, final int currentState) {
        payload.toString().length();
        // The cloud-function endpoint is shared with sendPush; the recipient is chosen by the
        // payload's where clause.
        String urlString = COMMON_STATIC_VALUES.PARSE_SERVER_URL + "/functions/sendPushToPeer";

        RequestQueues.getInstance(ctx.getApplicationContext()).getRequestQueue();

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urlString, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The whole listener sits in one try, so a JSON read failure anywhere
                        // skips the remaining table work.
                        try {
                            Gson gson;

                            String trackerName = "";
                            String trackerObjectId = "";
                            String trackerPhotoFile = "";
                            // Each missing key ends the listener silently. sendLocationPush always
                            // puts trackerName, trackerItemObjectId and trackerPhotoFile, so these
                            // guards pass for its payloads.
                            if (!payload.has("data")) return;
                            final JSONObject data = payload.getJSONObject("data");
                            if (!data.has("item_data")) return;
                            final JSONObject item_data = data.getJSONObject("item_data");
                            if (!item_data.has("trackerName")) return;
                            trackerName = item_data.getString("trackerName");
                            if (!item_data.has("trackerItemObjectId")) return;
                            trackerObjectId = item_data.getString("trackerItemObjectId");
                            if (!item_data.has("trackerPhotoFile")) return;
                            trackerPhotoFile = item_data.getString("trackerPhotoFile");

                            final MyApplication application = (MyApplication) ctx.getApplicationContext();
                            // The reconciliation runs only when mode one is off and mode two is
                            // on, and only for item id 8.
                            if (!application.isModeOne()) {
                                if (application.isModeTwo()) {
                                    if (itemId == 8) {
                                        if (!item_data.has("wayPoints")) return;
                                        JSONArray jswpArray = item_data.getJSONArray("wayPoints");
                                        // The TypeToken carries the generic List<WayPoint> type,
                                        // so Gson builds WayPoint objects rather than maps.
                                        Type arrayType = new TypeToken<List<WayPoint>>(){}.getType();
                                        gson = new Gson();
                                        ArrayList<WayPoint> wpArray = gson.fromJson(jswpArray.toString(), arrayType);
                                        int currentCause = -1;
                                        String body;
                                        String title;
                                        int idx = 0;
                                        for (WayPoint wayPoint: wpArray) {
                                            // Blank addresses get the not-identified text before
                                            // the waypoints are written back below.
                                            if (TextUtils.isEmpty(wayPoint.address)) {
                                                wayPoint.address = ctx.getString(R.string.Address_not_identified_for_the_coordinates);
                                            }

                                            // Remember the last zone entry/exit waypoint
                                            if ((wayPoint.cause == 1) || (wayPoint.cause == 2))
                                                currentCause = idx;
                                            // idx tracks the list position, so currentCause ends
                                            // up as the index of the last waypoint with cause 1 or
                                            // 2.
                                            ++idx;
                                        }

                                        // When several waypoints are zone events, only the last
                                        // one is announced. Causes [0, 1, 2, 0] pick index 2, a
                                        // zone exit.
                                        if (currentCause != -1) {
                                            // The tracker must be stored locally to resolve zone
                                            // names. Without it no announcement is made, but the
                                            // table work below still runs.
                                            TrackerItem item = AppUtils.findTrackerItemByObjectId(ctx, trackerObjectId);
                                            if (item != null) {
                                                String zoneName = item.getTriggeredGeofenceZoneNamesString(ctx, wpArray.get(currentCause).causeExtra);
                                                String[] zoneIds = TextUtils.split(wpArray.get(currentCause).causeExtra, ",");
                                                boolean isNogoZone = false;
                                                if (zoneIds.length > 0) {
                                                    isNogoZone = ZoneData.isNogoZoneTypeId(Integer.parseInt(zoneIds[0]));
                                                }

                                                // The summary joins the zone name and that
                                                // waypoint's time, not the time of the newest
                                                // waypoint.
                                                String summary = ctx.getString(R.string.Zone_Name) + ": " + zoneName + " " + ctx.getString(R.string.Sent_Time) + ": " + AppUtils.formatDateTime(ctx, wpArray.get(currentCause).timeStamp);
                                                if (wpArray.get(currentCause).cause == 1) {
                                                    if (isNogoZone) {
                                                        title = ctx.getString(R.string.Entered_Into_the_Zone);
                                                        body = ctx.getString(R.string.Entered_Into_the_Zone_has_been_sentD);
                                                    }
                                                    else {
                                                        title = ctx.getString(R.string.Zone_Arrived);
                                                        body = ctx.getString(R.string.Zone_Arrived_has_been_sentD);
                                                    }
                                                }
                                                else {
                                                    if (isNogoZone) {
                                                        title = ctx.getString(R.string.Came_Out_Of_the_Zone);
                                                        body = ctx.getString(R.string.Came_Out_Of_the_Zone_has_been_sentD);
                                                    }
                                                    else {
                                                        title = ctx.getString(R.string.Zone_Left);
                                                        body = ctx.getString(R.string.Zone_Left_has_been_sentD);
                                                    }
                                                }
                                                // With the main activity in front a long toast is
                                                // shown; otherwise a notification of type 81 for the
                                                // item is raised.
                                                if (application.isMainActivityForeground()) {
                                                    String str = zoneName + " - " + body;
                                                    CustomToast.showLong(ctx.getApplicationContext(), str);
                                                }
                                                else {
                                                    AppUtils.showTrackerNotification(ctx, "", body, summary, 81, item);
                                                }
                                            }
                                        }

                                        int size = wpArray.size();

                                        int exteData;
                                        // Tracker type 101 caps a batch at 3 waypoints; every
                                        // other type caps it at 8.
                                        exteData = AppUtils.getTrackerType(ctx, trackerObjectId);

                                        int MAX_WAYPOINTS_COUNTS;
                                        if (exteData == 101) {
                                            MAX_WAYPOINTS_COUNTS = 3;
                                        }
                                        else {
                                            MAX_WAYPOINTS_COUNTS = 8;
                                        }

                                        // currentState and lastPushIdx come unchanged from the
                                        // sendLocationPush caller. State 1 with lastPushIdx 0
                                        // accepts a short batch; every other state-1 or state-2
                                        // combination needs a full one.
                                        if (currentState == 1) {
                                            if (lastPushIdx == 0) {
                                                int lastIdx = size - 1;
                                                // Accepts 1 to MAX waypoints. With MAX 8, size 8
                                                // gives lastIdx 7 and passes, size 9 gives 8 and
                                                // returns, and size 0 gives -1 and returns.
                                                if ((lastIdx < 0)  ||  (lastIdx >= MAX_WAYPOINTS_COUNTS)) {
                                                    return;
                                                }

                                                // Every waypoint except the newest is updated in
                                                // place by object id and datetime; no rows are
                                                // inserted for them.
                                                for (int i = 0; i < lastIdx; ++i) {
                                                    final String whereClause = "trackeritemobjectid=? AND datetime=" + wpArray.get(i).timeStamp;
                                                    ctx.getContentResolver().update(WaypointContentUri.contentUri, wpArray.get(i).getContentValues(), whereClause, new String[] { String.valueOf(wpArray.get(i).trItemObjId) });
                                                }
                                                WayPoint wp = wpArray.get(lastIdx);
                                                String[] projection = new String[] { "_id" };
                                                // Only a row already marked sent=1 with the same
                                                // datetime and cause counts. Two or more matches
                                                // leave the table untouched.
                                                final String whereClause2 = "trackeritemobjectid=? AND datetime=" + wp.timeStamp + " AND cause=" + wp.cause + " AND sent=1";
                                                final String[] whereArgs2 = new String[] { String.valueOf(trackerObjectId) };
                                                Cursor trItemCursor = ctx.getContentResolver().query(WaypointContentUri.contentUri, projection, whereClause2, whereArgs2, null, null);
                                                if (trItemCursor != null) {
                                                    int counter = trItemCursor.getCount();
                                                    // One match is updated and none is inserted, so this
                                                    // waypoint ends up stored exactly once among sent
                                                    // rows.
                                                    if (counter <= 1) {
                                                        if (counter == 1) {
                                                            ContentValues values = wp.getContentValues();
                                                            ctx.getContentResolver().update(WaypointContentUri.contentUri, values, whereClause2, whereArgs2);
                                                        } else {
                                                            trItemCursor.moveToNext();
                                                            ContentValues values = wp.getContentValues();
                                                            ctx.getContentResolver().insert(WaypointContentUri.contentUri, values);
                                                        }
                                                    }
                                                    trItemCursor.close();
                                                }
                                            } else {
                                                // Outside the first push the batch must be exactly
                                                // full, 8 waypoints for a tracker not of type 101.
                                                // Any other size changes nothing.
                                                if (size != MAX_WAYPOINTS_COUNTS) return;

                                                for (WayPoint wp : wpArray) {
                                                    final String whereClause = "trackeritemobjectid=? AND datetime=" + wp.timeStamp;
                                                    ctx.getContentResolver().update(WaypointContentUri.contentUri, wp.getContentValues(), whereClause, new String[] { String.valueOf(wp.trItemObjId) });
                                                }
                                            }
                                        }
                                        else if (currentState == 2) {
                                            if (lastPushIdx == 0) {
                                                if ((size < 0)  ||  (size > MAX_WAYPOINTS_COUNTS)) {
                                                    return;
                                                }

                                                // State 2 with lastPushIdx 0 updates every waypoint,
                                                // the newest included, and inserts none. An empty
                                                // batch updates nothing.
                                                for (int i = 0; i < size; ++i) {
                                                    final String whereClause = "trackeritemobjectid=? AND datetime=" + wpArray.get(i).timeStamp;
                                                    ctx.getContentResolver().update(WaypointContentUri.contentUri, wpArray.get(i).getContentValues(), whereClause, new String[] { String.valueOf(wpArray.get(i).trItemObjId) });
                                                }
                                            } else {
                                                // A follow-up push in state 2 also requires an
                                                // exactly full batch.
                                                if (size != MAX_WAYPOINTS_COUNTS) return;

                                                for (WayPoint wp : wpArray) {
                                                    final String whereClause = "trackeritemobjectid=? AND datetime=" + wp.timeStamp;
                                                    ctx.getContentResolver().update(WaypointContentUri.contentUri, wp.getContentValues(), whereClause, new String[] { String.valueOf(wp.trItemObjId) });
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException ex){
                            // A payload that fails to parse ends the reconciliation silently; rows
                            // already updated stay updated.
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;

                        // The failure listener reads the same payload fields as the success
                        // listener and ends silently when any is missing.
                        try {
                            String trackerName = "";
                            String trackerPhotoFile = "";
                            String trackerObjectId = "";
                            if (!payload.has("data")) return;
                            final JSONObject data = payload.getJSONObject("data");
                            if (!data.has("item_data")) return;
                            final JSONObject item_data = data.getJSONObject("item_data");
                            if (!item_data.has("trackerName")) return;
                            trackerName = item_data.getString("trackerName");
                            if (!item_data.has("trackerItemObjectId")) return;
                            trackerObjectId = item_data.getString("trackerItemObjectId");
                            if (!item_data.has("trackerPhotoFile")) return;
                            trackerPhotoFile = item_data.getString("trackerPhotoFile");

                            final MyApplication application = (MyApplication) ctx.getApplicationContext();

                            if (!application.isModeOne()) {
                                if (application.isModeTwo()) {
                                    if (itemId == 8) {
                                        if (!item_data.has("wayPoints")) return;
                                        JSONArray jswpArray = item_data.getJSONArray("wayPoints");
                                        Type arrayType = new TypeToken<List<WayPoint>>(){}.getType();
                                        Gson gson = new Gson();
                                        ArrayList<WayPoint> wpArray = gson.fromJson(jswpArray.toString(), arrayType);
                                        int size = wpArray.size();

                                        int exteData = AppUtils.getTrackerType(ctx, trackerObjectId);

                                        int MAX_WAYPOINTS_COUNTS;
                                        if (exteData == 101) {
                                            MAX_WAYPOINTS_COUNTS = 3;
                                        }
                                        else {
                                            MAX_WAYPOINTS_COUNTS = 8;
                                        }

                                        // Only state 1 with lastPushIdx 0 keeps anything on
                                        // failure; other combinations leave the waypoint table
                                        // unchanged.
                                        if ((currentState == 1) && (lastPushIdx == 0)) {
                                            int lastIdx = size - 1;
                                            if ((lastIdx < 0)  ||  (lastIdx >= MAX_WAYPOINTS_COUNTS)) {
                                                return;
                                            }

                                            // Keep the unsent last waypoint so it can be sent later
                                            WayPoint wp = wpArray.get(lastIdx);
                                            String[] projection = new String[] { "_id" };
                                            // Looks for an unsent copy (sent=0) of the same
                                            // waypoint by datetime and cause, so repeated failures
                                            // do not insert it twice.
                                            final String whereClause2 = "trackeritemobjectid=? AND datetime=" + wp.timeStamp + " AND cause=" + wp.cause + " AND sent=0";
                                            Cursor trItemCursor = ctx.getContentResolver().query(WaypointContentUri.contentUri, projection, whereClause2, new String[] { String.valueOf(trackerObjectId) }, null, null);
                                            if (trItemCursor != null) {
                                                int counter = trItemCursor.getCount();
                                                if (counter <= 0) {
                                                    // The flag is forced to false so that the inserted
                                                    // row matches the sent=0 lookup the next time a send
                                                    // of it fails.
                                                    wp.sent = false;
                                                    ContentValues values = wp.getContentValues();
                                                    ctx.getContentResolver().insert(WaypointContentUri.contentUri, values);
                                                }
                                                trItemCursor.close();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            ex. printStackTrace();
                        }
                    }
                }
        )  {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = ParseDotComApi.buildHeaders(ctx);
                headers.put("X-Parse-Session-Token", authToken);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Same retry policy as the other requests: up to three attempts with growing timeouts
        // before the error listener runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0f));
        RequestQueues.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * POSTs any push payload to the sendPushToPeer cloud function and dispatches the reply by mode
     * and item id. The response's result becomes a ParseDotComRspPush whose code drives each
     * branch, and the identifying fields are read back from the request payload. Mode one handles
     * ids 1, 5, 6, 9, 10, 11 and 12; mode two handles 2, 4 and 7; every other combination ends
     * without effect. The error listener turns failures into events, dialogs or a notification
     * offset 68, and in mode two may restart PersistentService for ids 2 and 4.
     */
    public synchronized void sendPush(final Context ctx, final String authToken, final JSONObject payload, final int itemId) {
        String urlString = COMMON_STATIC_VALUES.PARSE_SERVER_URL + "/functions/sendPushToPeer";

        RequestQueues.getInstance(ctx.getApplicationContext()).getRequestQueue();

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urlString, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply without result is ignored entirely, including any code it
                            // might carry elsewhere.
                            if (!response.has("result")) return;
                            JSONObject result = response.getJSONObject("result");
                            // Gson fills only the fields it finds; code is what every branch below
                            // tests.
                            ParseDotComRspPush rspPush = new Gson().fromJson(result.toString(), ParseDotComRspPush.class);
                            // A payload without trackerName, trackerItemObjectId or
                            // trackerPhotoFile under data.item_data ends here. Every push builder
                            // therefore puts all three, even as empty strings.
                            if (!payload.has("data")) return;
                            JSONObject data = payload.getJSONObject("data");
                            if (!data.has("item_data")) return;
                            JSONObject item_data = data.getJSONObject("item_data");
                            if (!item_data.has("trackerName")) return;
                            String trackerName = item_data.getString("trackerName");
                            if (!item_data.has("trackerItemObjectId")) return;
                            String trackerObjectId = item_data.getString("trackerItemObjectId");
                            if (!item_data.has("trackerPhotoFile")) return;
                            String trackerPhotoFile = item_data.getString("trackerPhotoFile");

                            final MyApplication application = (MyApplication) ctx.getApplicationContext();

                            // Every mode-one case ends in return, so the mode-two code below runs
                            // only when mode one is off.
                            if (application.isModeOne()) {
                                switch (itemId) {
                                    case 1: {
                                        // The tracker phone is read back from the where clause so
                                        // it can travel with the -12 and -14 events.
                                        JSONObject where = payload.getJSONObject("where");
                                        if (!where.has("user")) return;
                                        JSONObject user = where.getJSONObject("user");
                                        if (!user.has("phone")) return;
                                        if (!user.has("phone")) return;
                                        String phone = user.getString("phone");
                                        // Server code 0 stores pairing state 1 and posts
                                        // SystemEvent(26, 0, objectId) to an open screen. Codes 1
                                        // and 2 store state 2 and differ in their events and
                                        // messages. Other codes store nothing.
                                        if (rspPush.code == 0) {
                                            application.putPrangstsEntry(trackerObjectId, 1);
                                            // With neither the tracker list nor the main activity
                                            // open, the state is stored but no event is posted and
                                            // no notification is shown.
                                            if (!application.isTrackerListOpen() && !application.isMainActivityOpen()) return;
                                            EventBus.getDefault().post(new SystemEvent(26, 0, trackerObjectId));
                                        }
                                        else if (rspPush.code == 1) {
                                            application.putPrangstsEntry(trackerObjectId, 2);
                                            // The tracker list takes precedence over the main
                                            // activity. Each receives two events, one carrying the
                                            // phone and one the object id.
                                            if (application.isTrackerListOpen()) {
                                                EventBus.getDefault().post(new SystemEvent(18, -12, phone));
                                                EventBus.getDefault().post(new SystemEvent(18, -13, trackerObjectId));
                                                return;
                                            }
                                            if (application.isMainActivityOpen()) {
                                                EventBus.getDefault().post(new SystemEvent(18, -12, phone));
                                                EventBus.getDefault().post(new SystemEvent(18, -13, trackerObjectId));
                                                return;
                                            }
                                            // With no screen open, a type-2 Pairing_Fail
                                            // notification is raised for the tracker looked up
                                            // locally by object id.
                                            TrackerItem item = AppUtils.findTrackerItemByObjectId(ctx, trackerObjectId);
                                            AppUtils.showTrackerNotification(ctx, ctx.getString(R.string.Pairing_Fail),
                                                    ctx.getString(R.string.Make_sure_the_counterpart_user_has_signed_up_as_BTrackerB_role_and_logged_inC_then_try_the_Pairing_Request_againD),
                                                    "", 2, item);
                                        }
                                        else if (rspPush.code == 2) {
                                            application.putPrangstsEntry(trackerObjectId, 2);
                                            if (application.isTrackerListOpen()) {
                                                EventBus.getDefault().post(new SystemEvent(18, -14, phone));
                                                EventBus.getDefault().post(new SystemEvent(18, -15, trackerObjectId));
                                                return;
                                            }
                                            if (application.isMainActivityOpen()) {
                                                // The main activity gets a single id-19 event here,
                                                // unlike the pair of id-18 events the tracker list
                                                // receives.
                                                EventBus.getDefault().post(new SystemEvent(19, -15, trackerObjectId));
                                                return;
                                            }
                                            TrackerItem item = AppUtils.findTrackerItemByObjectId(ctx, trackerObjectId);
                                            AppUtils.showTrackerNotification(ctx, ctx.getString(R.string.Pairing_Fail),
                                                    ctx.getString(R.string.SENTENCE_You_can_not_pair_because_the_counterpart_user_has_created_an_account_as_the_BControllerB_role),
                                                    "", 2, item);
                                        }
                                        return;
                                    }
                                    case 5:
                                        // Only server code 1 is reported, as a nonexistent-user
                                        // dialog shown on ctx. Code 0 and other codes show
                                        // nothing.
                                        if (rspPush.code == 1) {
                                            AppUtils.showOkDialog(ctx, ctx.getString(R.string.Nonexistent_User),
                                                    ctx.getString(R.string.The_counterpart_tracker_user_does_not_exist_in_user_communityD)
                                                    + "\n"
                                                    + ctx.getString(R.string.Check_the_tracker_phone_number_in_the_Tracker_List_menuD));
                                        }
                                        return;
                                    case 6: {
                                        int code = rspPush.code;
                                        return;
                                    }
                                    case 9:
                                    case 10: {
                                        // pushResult stays 0 for server codes other than 0 and 1,
                                        // and for an actionId other than 1 or 2. Even then the
                                        // event is still posted with 0.
                                        int pushResult = 0;
                                        if (rspPush.code == 0) {
                                            // Route tracking (id 10) reports -3 for a start and -4
                                            // for an end; a location request (id 9) reports -16.
                                            if (itemId == 10) {
                                                if (!item_data.has("actionId")) return;
                                                int actionId = item_data.getInt("actionId");
                                                if (actionId == 1) {
                                                    pushResult = -3;
                                                } else if (actionId == 2) {
                                                    pushResult = -4;
                                                }
                                            } else {
                                                pushResult = -16;
                                            }
                                        } else if (rspPush.code == 1) {
                                            pushResult = -5;
                                        }
                                        EventBus.getDefault().post(new SystemEvent(5, pushResult, trackerObjectId));
                                        return;
                                    }
                                    case 11:
                                        // verCode is stored whatever the server code was, since
                                        // this case does not test it.
                                        if (!item_data.has("verCode")) return;
                                        application.putSwUpdateVersion(trackerObjectId, item_data.getInt("verCode"));
                                        return;
                                    case 12: {
                                        int pushResult = 0;
                                        if (rspPush.code == 0) {
                                            pushResult = -17;
                                        } else if (rspPush.code == 1) {
                                            pushResult = -5;
                                        }
                                        EventBus.getDefault().post(new SystemEvent(5, pushResult, trackerObjectId));
                                        return;
                                    }
                                    default:
                                        return;
                                }
                            }

                            // Mode two continues only for ids 2, 4 and 7; every other id ends
                            // here.
                            if (!application.isModeTwo()) return;

                            // The default command stays 14 when the account has neither a past
                            // withdrawal timestamp nor a username and object id. Because 14 > 0,
                            // it is still sent.
                            int command = 14;
                            if (itemId == 2) {
                                boolean restartService;
                                // With server code 0, pairResultCause picks the toast: 0 accepted,
                                // 1 already paired, 3 rejected. Other causes toast nothing.
                                if (rspPush.code == 0) {
                                    if (!item_data.has("pairResultCause")) return;
                                    int pairResultCause = item_data.getInt("pairResultCause");
                                    if (pairResultCause == 0) {
                                        CustomToast.showLong(ctx.getApplicationContext(),
                                                ctx.getString(R.string.Pairing_Accepted) + ".\n"
                                                + ctx.getString(R.string.Please_wait_for_a_while_to_complete_the_pairing_processD));
                                    } else if (pairResultCause == 1) {
                                        CustomToast.showLong(ctx.getApplicationContext(), ctx.getString(R.string.Paired_Already));
                                        AppUtils.isServiceRunning(ctx, TrackerReportService.class);
                                    } else if (pairResultCause == 3) {
                                        CustomToast.showLong(ctx.getApplicationContext(), ctx.getString(R.string.Pairing_Rejected));
                                    }
                                    // For causes 0 and 1, every tracked notification whose key
                                    // ends in 001 (key % 1000 == 1, such as 17001) is cancelled
                                    // through the helper and through the system
                                    // NotificationManager.
                                    if (pairResultCause == 0 || pairResultCause == 1) {
                                        List<Integer> list = application.getNotificationKeys();
                                        if (list != null && list.size() > 0) {
                                            for (Integer iObj : list) {
                                                int notid = iObj;
                                                if (notid % 1000 == 1) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        application.getPreferenceHelper().cancelNotification(notid);
                                                    } else {
                                                        NotificationHelper.cancelNotification(ctx, notid);
                                                    }
                                                    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                                                    if (notificationManager != null) {
                                                        notificationManager.cancel(notid);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // A restart follows any nonzero cause. Code 1 (controller
                                    // unknown) also restarts, and every other code does not.
                                    restartService = pairResultCause != 0;
                                } else if (rspPush.code != 1) {
                                    // Server codes other than 0 and 1 leave the service alone and
                                    // show nothing.
                                    restartService = false;
                                } else {
                                    CustomToast.showLong(ctx.getApplicationContext(),
                                            ctx.getString(R.string.The_controller_user_does_not_exist_in_user_communityD));
                                    restartService = true;
                                }
                                if (restartService) {
                                    // The withdrawn timestamp counts only when it is non-empty,
                                    // not "0", and earlier than System.currentTimeMillis(); then
                                    // command 22 is chosen. Otherwise an account with both
                                    // username and object id gets command 12.
                                    if (!TextUtils.isEmpty(application.getWithdrawnTimestamp())
                                            && Long.valueOf(application.getWithdrawnTimestamp()) != 0L
                                            && Long.valueOf(application.getWithdrawnTimestamp()) < System.currentTimeMillis()) {
                                        command = 22;
                                    } else if (!TextUtils.isEmpty(application.getUsername())
                                            && !TextUtils.isEmpty(application.getUserObjectId())) {
                                        command = 12;
                                    }
                                    // Command 22 only goes to an already running
                                    // PersistentService. Commands 12 and 14 start
                                    // PersistentService only when TrackerReportService is not
                                    // running.
                                    if (command > 0) {
                                        if (command == 22) {
                                            if (AppUtils.isServiceRunning(ctx, PersistentService.class)) {
                                                Intent intent = new Intent(ctx, PersistentService.class);
                                                intent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", command);
                                                // The tag suffix labels this start site as distinct
                                                // from the other startServiceCompat calls.
                                                AppUtils.startServiceCompat(ctx, intent, tag + "5");
                                            }
                                        } else if (!AppUtils.isServiceRunning(ctx, TrackerReportService.class)) {
                                            Intent intent = new Intent(ctx, PersistentService.class);
                                            intent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", command);
                                            AppUtils.startServiceCompat(ctx, intent, tag + "6");
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                ctx.startForegroundService(intent);
                                            } else {
                                                ctx.startService(intent);
                                            }
                                        }
                                    }
                                }
                                return;
                            }

                            // Id 4 is this tracker's pairing response. Server code 0 clears the
                            // waypoint table, queues the paired check worker, starts
                            // TrackerReportService if needed and prepares a success notification
                            // with an empty photo file.
                            if (itemId == 4) {
                                boolean paired;
                                String summary = "";
                                if (rspPush.code == 0) {
                                    // A null selection deletes every waypoint row, not only this
                                    // tracker's, so pairing starts with an empty table.
                                    ctx.getContentResolver().delete(WaypointContentUri.contentUri, null, null);
                                    TrackersCheckWorker.enqueue(ctx,
                                            "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBPAIREDPBPPA",
                                            trackerObjectId);
                                    if (!AppUtils.isServiceRunning(ctx, TrackerReportService.class)) {
                                        Intent intent = new Intent(ctx, TrackerReportService.class);
                                        AppUtils.startServiceCompat(ctx, intent, tag + "7");
                                    }
                                    CustomToast.showLong(ctx.getApplicationContext(), ctx.getString(R.string.Pairing_Success));
                                    summary = ctx.getString(R.string.Message_from_Controller);
                                    trackerPhotoFile = "";
                                    paired = true;
                                } else {
                                    if (rspPush.code == 1) {
                                        CustomToast.showLong(ctx.getApplicationContext(),
                                                ctx.getString(R.string.The_controller_user_does_not_exist_in_user_communityD));
                                    }
                                    paired = false;
                                }
                                // Any nonzero code picks a PersistentService command the same way
                                // as for id 2. Command 22 again requires the service to be running
                                // already.
                                if (rspPush.code != 0) {
                                    if (!TextUtils.isEmpty(application.getWithdrawnTimestamp())
                                            && Long.valueOf(application.getWithdrawnTimestamp()) != 0L
                                            && Long.valueOf(application.getWithdrawnTimestamp()) < System.currentTimeMillis()) {
                                        command = 22;
                                    } else if (!TextUtils.isEmpty(application.getUsername())
                                            && !TextUtils.isEmpty(application.getUserObjectId())) {
                                        command = 12;
                                    }
                                    if (command > 0) {
                                        if (command == 22) {
                                            if (AppUtils.isServiceRunning(ctx, PersistentService.class)) {
                                                Intent intent = new Intent(ctx, PersistentService.class);
                                                intent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", command);
                                                AppUtils.startServiceCompat(ctx, intent, tag + "8");
                                            }
                                        } else if (!AppUtils.isServiceRunning(ctx, TrackerReportService.class)) {
                                            Intent intent = new Intent(ctx, PersistentService.class);
                                            intent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", command);
                                            AppUtils.startServiceCompat(ctx, intent, tag + "9");
                                        }
                                    }
                                }

                                if (paired) {
                                    // The tracker is looked up to get ctrlTelNumber. When it is
                                    // not stored locally the base is 0 and the key becomes 1.
                                    TrackerItem item = AppUtils.findTrackerItemByObjectId(ctx, trackerObjectId);
                                    // Key of the pending pairing request notification
                                    int requestKey = (item != null ? AppUtils.getNotificationIdBase(ctx, item.ctrlTelNumber) : 0) * 1000 + 1;
                                    // The count check limits the cancel to a request notification
                                    // the application recorded as shown.
                                    if (application.getNotificationCount(requestKey) > 0) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            application.getPreferenceHelper().cancelNotification(requestKey);
                                        } else {
                                            NotificationHelper.cancelNotification(ctx, requestKey);
                                        }
                                        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                                        if (notificationManager != null) {
                                            notificationManager.cancel(requestKey);
                                        }
                                    }
                                    // An open main activity receives the raw response as a
                                    // VolleyResultOkEvent instead of a notification.
                                    if (application.isMainActivityOpen()) {
                                        EventBus.getDefault().post(new VolleyResultOkEvent(itemId, response, trackerName, trackerObjectId, trackerPhotoFile));
                                        return;
                                    }
                                    Intent notificationIntent = new Intent(ctx, TransparentActivity.class);
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    notificationIntent.setAction(Intent.ACTION_MAIN);
                                    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    // The success notification uses offset 2, so base 17 gives
                                    // 17002, separate from the 001 request key cancelled above.
                                    int nfyKey = (int) AppUtils.getNotificationKeyByName(ctx, trackerName) * 1000 + 2;
                                    Bundle extras = new Bundle();
                                    extras.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", nfyKey);
                                    notificationIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extras);
                                    String alert = ctx.getString(R.string.Your_device_has_been_paired_with_the_controller_deviceD) + "\n"
                                            + ctx.getString(R.string.Try_to_press_the_BI_Am_Fine_HereB_button_to_send_your_current_locationD);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        application.getPreferenceHelper().showNotification(nfyKey, 2, trackerPhotoFile,
                                                ctx.getString(R.string.Pairing_Success), alert, summary, 0L, notificationIntent);
                                        return;
                                    }
                                    NotificationHelper.show(ctx, nfyKey, 2, trackerPhotoFile, ctx.getString(R.string.Pairing_Success),
                                            alert, summary, 0L, notificationIntent);
                                }
                                return;
                            }

                            // Only id 7 (status) remains for mode two; anything else stops here.
                            if (itemId != 7) return;

                            int causeId;
                            // A causeId that is present but not an int falls back to 0, which then
                            // takes the power-on branch.
                            try {
                                if (!item_data.has("causeId")) return;
                                causeId = item_data.getInt("causeId");
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                causeId = 0;
                            }

                            // Causes 14, 15, 18, 0, 2 to 7, 8 and 9 have handlers; other causes
                            // such as 1, 13, 16 and 17 end silently.
                            if (causeId == 14) {
                                EventBus.getDefault().post(new SystemEvent(5, -8, trackerObjectId));
                                CustomToast.showLong(ctx.getApplicationContext(),
                                        ctx.getString(R.string.The_status_of_the_privacy_settings_change_has_been_sent_to_the_counterpart_userD));
                            } else if (causeId == 15) {
                                // The withdrawal notice (cause 15) reads the local tracker row by
                                // object id to change its pairing state.
                                TrackerItem item = new TrackerItem();
                                String whereClause = "object_id=?";
                                String[] whereArgs = new String[] { String.valueOf(trackerObjectId) };
                                Cursor trItemCursor = ctx.getContentResolver().query(TrackerContentUri.contentUri,
                                        DatabaseColumns.trackerColumns, whereClause, whereArgs, null, null);
                                int counter;
                                if (trItemCursor != null) {
                                    counter = trItemCursor.getCount();
                                    if (counter == 1) {
                                        trItemCursor.moveToFirst();
                                        item = TrackerItem.fromCursor(trItemCursor);
                                    }
                                    trItemCursor.close();
                                } else {
                                    counter = 0;
                                }
                                // Exactly one row: pairing state 2 is written and SystemEvent(14,
                                // 1, 0) is posted. Zero or several rows post SystemEvent(14, 0,
                                // 0), the same event the failure paths use.
                                if (counter == 1) {
                                    item.billingData.setPairingState(2);
                                    ctx.getContentResolver().update(TrackerContentUri.contentUri, item.getContentValues(), whereClause, whereArgs);
                                    EventBus.getDefault().post(new SystemEvent(14, 1, 0));
                                    CustomToast.showLong(ctx.getApplicationContext(),
                                            ctx.getString(R.string.The_status_of_your_account_withdrawal_has_been_sent_to_the_counterpart_userD));
                                } else {
                                    EventBus.getDefault().post(new SystemEvent(14, 0, 0));
                                }
                            } else if (causeId == 18) {
                                // Cause 18 only posts SystemEvent(9, -2, 0); the error listener
                                // posts -18 for the same cause.
                                EventBus.getDefault().post(new SystemEvent(9, -2, 0));
                            } else if (causeId == 0) {
                                if (application.isMainActivityForeground()) {
                                    CustomToast.showLong(ctx.getApplicationContext(),
                                            ctx.getString(R.string.The_power_ON_state_has_been_sent_to_the_counterpart_userD));
                                } else {
                                    TrackerItem item = AppUtils.findTrackerItemByObjectId(ctx, trackerObjectId);
                                    AppUtils.showTrackerNotification(ctx, ctx.getString(R.string.Status_Sent),
                                            ctx.getString(R.string.The_power_ON_state_has_been_sent_to_the_counterpart_userD),
                                            "", 79, item);
                                }
                            } else if (causeId >= 2 && causeId <= 7) {
                                if (application.isMainActivityForeground()) {
                                    CustomToast.showLong(ctx.getApplicationContext(),
                                            ctx.getString(R.string.The_status_of_the_location_recognition_method_change_has_been_sent_to_the_counterpart_userD));
                                } else {
                                    TrackerItem item = AppUtils.findTrackerItemByObjectId(ctx, trackerObjectId);
                                    AppUtils.showTrackerNotification(ctx, ctx.getString(R.string.Status_Sent),
                                            ctx.getString(R.string.The_status_of_the_location_recognition_method_change_has_been_sent_to_the_counterpart_userD),
                                            "", 79, item);
                                }
                            } else if (causeId == 8) {
                                // Login (8) and logout (9) confirmations are always toasts,
                                // whichever screen is in front.
                                CustomToast.showLong(ctx.getApplicationContext(),
                                        ctx.getString(R.string.The_status_of_your_login_has_been_sent_to_the_counterpart_userD));
                            } else if (causeId == 9) {
                                CustomToast.showLong(ctx.getApplicationContext(),
                                        ctx.getString(R.string.The_status_of_your_logout_has_been_sent_to_the_counterpart_userD));
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse == null && !(error instanceof TimeoutError) && !(error instanceof NoConnectionError)
                                && !(error instanceof AuthFailureError) && !(error instanceof ServerError) && !(error instanceof NetworkError)) {
                            boolean parseError = error instanceof ParseError;
                        }
                        // The failure listener reads the same three fields in a different order,
                        // and still ends silently when any is missing.
                        try {
                            if (!payload.has("data")) return;
                            JSONObject data = payload.getJSONObject("data");
                            if (!data.has("item_data")) return;
                            JSONObject item_data = data.getJSONObject("item_data");
                            if (!item_data.has("trackerName")) return;
                            String trackerName = item_data.getString("trackerName");
                            if (!item_data.has("trackerPhotoFile")) return;
                            String trackerPhotoFile = item_data.getString("trackerPhotoFile");
                            if (!item_data.has("trackerItemObjectId")) return;
                            String trackerObjectId = item_data.getString("trackerItemObjectId");

                            final MyApplication application = (MyApplication) ctx.getApplicationContext();
                            String summary;
                            String alert;
                            String title;
                            // In mode one, ids 1 and 3 (pairing requests) go to the tracker list
                            // as an event or become a Pairing_Fail notification. Ids 9, 10 and 12
                            // go to the main activity as an event or become a network
                            // notification. Other ids show nothing.
                            if (application.isModeOne()) {
                                if (itemId != 1 && itemId != 3) {
                                    if (itemId != 12 && itemId != 9 && itemId != 10) {
                                        title = "";
                                        alert = "";
                                        summary = "";
                                    } else if (application.isMainActivityOpen()) {
                                        EventBus.getDefault().post(new VolleyResultErrorEvent(itemId, error, trackerName, trackerObjectId, trackerPhotoFile));
                                        title = "";
                                        alert = "";
                                        summary = "";
                                    } else {
                                        // A server error status and a missing reply get different
                                        // titles and alerts; both end with the try-again sentence.
                                        if (networkResponse != null) {
                                            title = ctx.getString(R.string.Network_Alert);
                                            alert = ctx.getString(R.string.Network_problem_occurred_while_in_progressD) + " "
                                                    + ctx.getString(R.string.Try_again_laterD);
                                        } else {
                                            title = ctx.getString(R.string.Network_Connection_Problem);
                                            alert = ctx.getString(R.string.Network_connection_problem_occurred_while_in_progressD)
                                                    + " " + ctx.getString(R.string.Try_again_laterD);
                                        }
                                        // Falls back to the not-set label when the tracker name is
                                        // empty.
                                        summary = trackerName.length() > 0 ? trackerName : ctx.getString(R.string.RB_Not_Set_RB);
                                    }
                                } else if (application.isTrackerListOpen()) {
                                    EventBus.getDefault().post(new VolleyResultErrorEvent(itemId, error, trackerName, trackerObjectId, trackerPhotoFile));
                                    title = "";
                                    alert = "";
                                    summary = "";
                                } else {
                                    title = ctx.getString(R.string.Pairing_Fail);
                                    alert = networkResponse != null
                                            ? ctx.getString(R.string.Network_problem_occurred_while_in_progressD) + " "
                                            + ctx.getString(R.string.Try_again_laterD)
                                            : ctx.getString(R.string.Network_connection_problem_occurred_while_in_progressD) + " "
                                            + ctx.getString(R.string.Try_again_laterD);
                                    summary = trackerName.length() > 0 ? trackerName : ctx.getString(R.string.RB_Not_Set_RB);
                                }
                            } else if (application.isModeTwo()) {
                                int command = 14;
                                // In mode two, ids 2 and 4 prepare a Pairing_Fail notification and
                                // send PersistentService the chosen command. Unlike the success
                                // path, commands 12 and 14 start it without checking
                                // TrackerReportService.
                                if (itemId == 2 || itemId == 4) {
                                    title = ctx.getString(R.string.Pairing_Fail);
                                    alert = networkResponse != null ? ctx.getString(R.string.Network_problem_occurred_while_in_progressD)
                                            : ctx.getString(R.string.Network_connection_problem_occurred_while_in_progressD);
                                    if (!TextUtils.isEmpty(application.getWithdrawnTimestamp())
                                            && Long.parseLong(application.getWithdrawnTimestamp()) != 0L
                                            && Long.parseLong(application.getWithdrawnTimestamp()) < System.currentTimeMillis()) {
                                        command = 22;
                                    } else if (!TextUtils.isEmpty(application.getUsername())
                                            && !TextUtils.isEmpty(application.getUserObjectId())) {
                                        command = 12;
                                    }
                                    if (command > 0) {
                                        if (command == 22) {
                                            if (AppUtils.isServiceRunning(ctx, PersistentService.class)) {
                                                Intent intent = new Intent(ctx, PersistentService.class);
                                                intent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", command);
                                                AppUtils.startServiceCompat(ctx, intent, tag + "10");
                                            }
                                        } else {
                                            Intent intent = new Intent(ctx, PersistentService.class);
                                            intent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", command);
                                            AppUtils.startServiceCompat(ctx, intent, tag + "11");
                                        }
                                    }
                                    // The photo and summary are blanked for these pairing failure
                                    // notices.
                                    trackerPhotoFile = "";
                                    summary = "";
                                } else {
                                    // For id 7, cause 14 posts SystemEvent(5, -9) and shows a
                                    // dialog, 15 posts SystemEvent(14, 0, 0) and 18 posts
                                    // SystemEvent(9, -18, 0). Other causes show nothing.
                                    if (itemId == 7) {
                                        int causeId;
                                        try {
                                            // A missing causeId returns without a notification. An
                                            // unreadable one counts as 0, which has no branch
                                            // here.
                                            if (!item_data.has("causeId")) return;
                                            causeId = item_data.getInt("causeId");
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                            causeId = 0;
                                        }
                                        if (causeId == 14) {
                                            EventBus.getDefault().post(new SystemEvent(5, -9, trackerObjectId));
                                            AppUtils.showOkDialog(ctx, ctx.getString(R.string.Network_Connection_Problem),
                                                    ctx.getString(R.string.Network_connection_problem_occurred_while_in_progressD)
                                                    + " " + ctx.getString(R.string.Try_again_laterD));
                                        } else if (causeId == 15) {
                                            EventBus.getDefault().post(new SystemEvent(14, 0, 0));
                                        } else if (causeId == 18) {
                                            EventBus.getDefault().post(new SystemEvent(9, -18, 0));
                                        }
                                    }
                                    title = "";
                                    alert = "";
                                    summary = "";
                                }
                            } else {
                                title = "";
                                alert = "";
                                summary = "";
                            }
                            // Only paths that set both title and alert raise a notification; the
                            // event-only paths set them empty.
                            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(alert)) {
                                Intent notificationIntent = new Intent(ctx, TransparentActivity.class);
                                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                notificationIntent.setAction(Intent.ACTION_MAIN);
                                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                // Failure notices use offset 68, so base 17 gives 17068 and does
                                // not replace the 001 or 002 notifications for the same tracker.
                                int nfyKey = (int) AppUtils.getNotificationKeyByName(ctx, trackerName) * 1000 + 68;
                                Bundle extras = new Bundle();
                                extras.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", nfyKey);
                                notificationIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extras);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    application.getPreferenceHelper().showNotification(nfyKey, 2, trackerPhotoFile, title, alert, summary, 0L, notificationIntent);
                                } else {
                                    NotificationHelper.show(ctx, nfyKey, 2, trackerPhotoFile, title, alert, summary, 0L, notificationIntent);
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
        )  {
            @Override
            public Map<String, String> getHeaders() {
                // getHeaders is called when Volley sends the request, so the authToken captured at
                // call time is the one used.
                Map<String, String> headers = ParseDotComApi.buildHeaders(ctx);
                headers.put("X-Parse-Session-Token", authToken);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Same retry policy as the other requests.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0f));
        RequestQueues.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * POSTs {"email": email} to the password-reset endpoint without a session token. Success posts
     * SystemEvent(32, 1, email) when an account screen is open, and otherwise shows notification
     * type 53. HTTP 400 and 404 post SystemEvent(32, -19, ""). Any other failure, including no
     * reply at all, posts SystemEvent(32, -1, "").
     */
    public void requestPasswordReset(final Context ctx, final String email) {
        String urlString = COMMON_STATIC_VALUES.PARSE_SERVER_URL + "/requestPasswordReset";

        JSONObject payload = new JSONObject();
        try {
            // If put fails, the payload is sent empty and the server's reply decides which event
            // follows.
            payload.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestQueues.getInstance(ctx.getApplicationContext()).getRequestQueue();

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urlString, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        final MyApplication application = (MyApplication) ctx.getApplicationContext();
                        if (application.isAccountAuthOpen()   ||  application.isAccountChangeOpen()) {
                            EventBus.getDefault().post(new SystemEvent(32, 1, email));
                        }
                        else {
                            AppUtils.showTrackerNotification(ctx, ctx.getString(R.string.Email_Sent), ctx.getString(R.string.We_sent_a_link_to_the_email_address_below_to_reset_your_passwordD), "", 53, null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                        boolean handled = false;
                        // Only 400 and 404 count as handled; any other status, or no reply, falls
                        // to the generic -1 event.
                        if (networkResponse != null) {
                            if (networkResponse.statusCode == 400) {
                                handled = true;
                                EventBus.getDefault().post(new SystemEvent(32, -19, ""));
                            }
                            else if (networkResponse.statusCode == 404) {
                                handled = true;
                                EventBus.getDefault().post(new SystemEvent(32, -19, ""));
                            }
                        }
                        // The two handled statuses share one event code, so listeners cannot tell
                        // them apart.
                        if (!handled) {
                            EventBus.getDefault().post(new SystemEvent(32, -1, ""));
                        }
                    }
                }
        )  {
            @Override
            public Map<String, String> getHeaders() {
                // No session token is added, so this request works while logged out.
                Map<String, String> headers = ParseDotComApi.buildHeaders(ctx);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0f));
        RequestQueues.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }

    public void fetchGeneralInformation(final Context ctx) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        final String secretKey = application.getSecretKey();

        // No secret key means no call at all, so no update prompt can appear.
        if (TextUtils.isEmpty(secretKey))   return;

        String urlString = COMMON_STATIC_VALUES.PARSE_SERVER_URL + "/functions/getGeneralInformation";

        RequestQueues.getInstance(ctx.getApplicationContext()).getRequestQueue();

        // The body is null, so the cloud function is called without parameters.
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urlString, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            if (!jsonObject.has("result")) return;
                            JSONObject result = jsonObject.getJSONObject("result");
                            ParseDotComRspGeneralInfo rspGeneralInfo = new Gson().fromJson(result.toString(), ParseDotComRspGeneralInfo.class);

                            int nativeVersionCode = 2151;

                            // Only a strictly higher server code prompts: 2152 does, while 2151 or
                            // lower does nothing.
                            if (nativeVersionCode < rspGeneralInfo.getLatestVersionCode()) {
                                if (((MyApplication) ctx.getApplicationContext()).isMainActivityOpen()) {
                                    EventBus.getDefault().post(new SystemEvent(29, 0, 0));
                                }
                                else {
                                    String url = "market://details?id=" + ctx.getPackageName();
                                    Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    AppUtils.showNotificationWithIntent(ctx, ctx.getString(R.string.New_Version_Available), ctx.getString(R.string.Touch_this_notification_and_update_to_the_new_versionD), "", 73, null, notificationIntent);
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                    }
                }
        )  {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = ParseDotComApi.buildHeaders(ctx);
                headers.put("X-Parse-Session-Token", ((MyApplication) ctx.getApplicationContext()).getAuthToken());
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0f));
        RequestQueues.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Calls getInitialData with {"data": {"appId": 1}} and stores the two values from the reply in
     * preferences under GPPLK_LAST and GMEAK, exactly as received. updateInstallation calls it
     * when either preference is empty. The call is skipped without a secret key, and failures
     * leave both preferences as they were.
     */
    public void fetchInitialData(final Context ctx) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        final String secretKey = application.getSecretKey();

        if (TextUtils.isEmpty(secretKey))   return;

        String urlString = COMMON_STATIC_VALUES.PARSE_SERVER_URL + "/functions/getInitialData";

        JSONObject payload = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            // If building the body fails, the request still goes out with whatever was put before
            // the exception.
            data.put("appId", 1);
            payload.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestQueues.getInstance(ctx.getApplicationContext()).getRequestQueue();

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urlString, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            if (!jsonObject.has("result")) return;
                            JSONObject result = jsonObject.getJSONObject("result");
                            ParseDotComRspInitData rspInitData = new Gson().fromJson(result.toString(), ParseDotComRspInitData.class);

                            String gpplkLastPart;
                            String gmeakStr;

                            gpplkLastPart = rspInitData.getGpplkLastPart();
                            gmeakStr = rspInitData.getGmeak();

                            final MyApplication application = (MyApplication) ctx.getApplicationContext();
                            // Each value is decrypted with the secret key before its raw form is
                            // stored. If the first decrypt throws, neither preference is written;
                            // if the second throws, only GPPLK_LAST is.
                            String gpplk = CipherUtils.decrypt(application.getSecretKey(), gpplkLastPart);
                            PrefsHelper.putString(ctx.getApplicationContext(), "GPPLK_LAST", gpplkLastPart);

                            String gmeak = CipherUtils.decrypt(application.getSecretKey(), gmeakStr);
                            PrefsHelper.putString(ctx.getApplicationContext(), "GMEAK", gmeakStr);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                    }
                }
        )  {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = ParseDotComApi.buildHeaders(ctx);
                headers.put("X-Parse-Session-Token", ((MyApplication) ctx.getApplicationContext()).getAuthToken());
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0f));
        RequestQueues.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Mode-two refresh. It GETs the tracker record, compares its service-period expiry with
     * expectedExpiryTimeStamp and writes the record into the local table with this device's own
     * status fields. An expiry that moved from past to future counts as an extension: it posts
     * SystemEvent(7, 0, 0), may start TrackerReportService, shows an extension notification, calls
     * updatePairingStatus with 12 and cancels notification type 51. When an earlier local copy
     * exists, it also notifies about privacy-window, reporting-setting and zone changes and queues
     * the matching workers.
     */
    public void fetchTrackerItemUpdate(final Context ctx, final String authToken, final String trackerName, final String trackerObjectId, final String peerUsername, final long expectedExpiryTimeStamp) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeTwo()) return;

        String urlString = COMMON_STATIC_VALUES.TRACKER_CLASS_URL + "/" + trackerObjectId;

        RequestQueues.getInstance(ctx.getApplicationContext()).getRequestQueue();

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, urlString, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The old copy is read before the table is overwritten below, so every
                        // comparison sees the previous state.
                        TrackerItem oldItem = AppUtils.findTrackerItemByObjectId(ctx, trackerObjectId);
                        TrackerItem item = new Gson().fromJson(response.toString(), TrackerItem.class);
                        long diff;

                        try {
                            // A missing or unparseable expiry counts as 0.
                            diff = item.getServicePeriodExpiryTimeStampValue();
                        } catch (Exception ex) {
                            ex. printStackTrace();
                            diff = 0L;
                        }

                        boolean servicePeriodExtended;

                        // An expected value of 0 disables the whole expiry check, and so does an
                        // expiry equal to the expected one.
                        if ((expectedExpiryTimeStamp != 0L)  &&  (diff != expectedExpiryTimeStamp)) {
                            int notiKey = (int) AppUtils.findIdByObjectId(ctx, item.objectId);
                            boolean notifyExtended;
                            // When the expected expiry has already passed and the new one lies in
                            // the future, this is an extension; expected yesterday and new next
                            // month qualifies. A new expiry still in the past is not.
                            if (expectedExpiryTimeStamp < System.currentTimeMillis()) {
                                if (diff > System.currentTimeMillis()) {
                                    EventBus.getDefault().post(new SystemEvent(7, 0, 0));

                                    // Reporting restarts only for login status 1 when the report
                                    // service is not already running. A running PersistentService
                                    // then also receives command 22.
                                    if ((item.trackerLoginStatus == 1)  &&  !AppUtils.isServiceRunning(ctx, TrackerReportService.class)) {
                                        final Intent trackerServiceIntent = new Intent(ctx, TrackerReportService.class);
                                        AppUtils.startServiceCompat(ctx, trackerServiceIntent, tag + "3");
                                        if (AppUtils.isServiceRunning(ctx, PersistentService.class)) {
                                            Intent persistentServiceIntent = new Intent(ctx, PersistentService.class);
                                            persistentServiceIntent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", 22);
                                            AppUtils.startServiceCompat(ctx, persistentServiceIntent, tag + "4");
                                        }
                                    }
                                    notifyExtended = true;
                                }
                                else {
                                    notifyExtended = false;
                                }
                                servicePeriodExtended = notifyExtended;
                            }
                            else if ((diff > System.currentTimeMillis())  &&  (notiKey != 0)  &&  TopLevelOverallReceiver.hasScheduledAction(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_SRVCIVXPRYRIPTMMTLRMEYE", notiKey)) {
                                // When the expected expiry had not yet passed, a change is
                                // announced only if a scheduled action is pending for this
                                // tracker's local id, and it does not count as an extension.
                                servicePeriodExtended = false;
                                notifyExtended = true;
                            }
                            else {
                                notifyExtended = false;
                                servicePeriodExtended = false;
                            }

                            // Both announcement paths share this notification; only the extension
                            // path goes on to call updatePairingStatus below.
                            if (notifyExtended) {
                                String title;
                                String body;
                                String summary;
                                String trackerPhotoFile;

                                title = ctx.getString(R.string.Service_Period_Extended);
                                try {
                                    // If the date cannot be formatted, the summary is left empty
                                    // rather than skipping the notification.
                                    summary = ctx.getString(R.string.Expiry_Date) + ": " + AppUtils.formatDate(ctx, diff, 0);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    summary = "";
                                }
                                body = ctx.getString(R.string.The_service_period_for_your_device_is_extended_from_the_controller_userD);
                                trackerPhotoFile = item.trackerPhotoFile;

                                Intent notificationIntent = new Intent(ctx, TransparentActivity.class);
                                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                notificationIntent.setAction(Intent.ACTION_MAIN);
                                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                                // Without a local id no notification is shown, even when
                                // notifyExtended is true.
                                if (notiKey != 0) {
                                    AppUtils.cancelNotification(ctx, 51, notiKey);

                                    // Offset 69 gives 17069 for id 17; notification type 51 for
                                    // the same id is cancelled first.
                                    int nfyKey = 1000 * notiKey + 69;

                                    Bundle extras = new Bundle();
                                    extras.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", nfyKey);
                                    notificationIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extras);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        ((MyApplication) ctx.getApplicationContext()).getPreferenceHelper().showNotification(nfyKey, 2, trackerPhotoFile, title, body, summary, 0L, notificationIntent);
                                    }
                                    else {
                                        NotificationHelper.show(ctx, nfyKey, 2, trackerPhotoFile, title, body, summary, 0L, notificationIntent);
                                    }
                                }
                            }

                            // The scheduled action for this tracker id is cancelled after any
                            // detected expiry change, whether or not it was an extension.
                            if ((notiKey != 0)  &&  TopLevelOverallReceiver.hasScheduledAction(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_SRVCIVXPRYRIPTMMTLRMEYE", notiKey)) {
                                TopLevelOverallReceiver.cancelActionAlarm(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_SRVCIVXPRYRIPTMMTLRMEYE", notiKey);
                            }
                        }
                        else {
                            servicePeriodExtended = false;
                        }

                        final MyApplication application = (MyApplication) ctx.getApplicationContext();
                        // The status fields are overwritten with this device's own values before
                        // the write, so the stored row reflects local state rather than the server
                        // copy's.
                        item.trackerUsername = application.getUsername();
                        item.trackerLocType = AppUtils.getLocationType(ctx);
                        item.trackerLoginStatus = application.getLoginStatus();
                        item.trackerBatLv = (int) AppUtils.getBatteryLevel(ctx);

                        String[] projection = new String[] { "_id" };
                        String whereClause = "object_id=?";
                        String[] whereArgs = new String[] { String.valueOf(item.objectId) };

                        // Only _id is projected; the query is used only to decide between insert
                        // and update.
                        Cursor trItemCursor = ctx.getContentResolver().query(TrackerContentUri.contentUri, projection,
                                whereClause, whereArgs, null, null);

                        if (trItemCursor != null) {
                            int counter = trItemCursor.getCount();
                            // No local row means insert; otherwise the row is updated by object
                            // id.
                            if (counter == 0) {
                                ContentValues values = item.getContentValues();
                                ctx.getContentResolver().insert(TrackerContentUri.contentUri, values);
                            } else {
                                trItemCursor.moveToNext();
                                ctx.getContentResolver().update(TrackerContentUri.contentUri, item.getContentValues(), whereClause, whereArgs);
                            }
                            trItemCursor.close();
                        }

                        // updatePairingStatus with 12 sends a status push only if exactly one
                        // local row matches this account's username.
                        if (servicePeriodExtended) {
                            new ParseDotComApi2().updatePairingStatus(ctx, application.getAuthToken(), application.getUsername(), 12);

                            AppUtils.cancelTrackerNotification(ctx, 51, trackerName);
                        }

                        if (oldItem != null) {
                            // A privacy-window change raises notification type 10 with the new
                            // window and queues the worker for this tracker.
                            if (!oldItem.allowedDayTime.equals(item.allowedDayTime)) {
                                String summary = ctx.getString(R.string.Days_Of_The_Week_And_Time_Range_Locatable_By_Controller) + ":" + "\n";
                                final String alert = summary + item.getPrivacyPermittedDaysNTimeRangeStr(ctx);

                                AppUtils.showTrackerNotification(ctx, ctx.getString(R.string.Privacy_Settings_Change), alert, ctx.getString(R.string.Message_from_Controller), 10, item);
                                TrackersCheckWorker.enqueue(ctx, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBEDTDEBPPAI", item.objectId);
                            }

                            // A billing change combined with an extension queues the worker with a
                            // null object id before the daily-check logic.
                            if (!oldItem.billingData.equals(item.billingData)  &&  servicePeriodExtended) {
                                TrackersCheckWorker.enqueue(ctx, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI", null);

                                if (diff <= AppUtils.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1)) {
                                    if (TopLevelOverallReceiver.isDailyCheckDue()) {
                                        TopLevelOverallReceiver.scheduleDailyAlarm(ctx, 1);
                                    }
                                    else {
                                        TopLevelOverallReceiver.runDailyTasks(ctx);
                                    }
                                }
                            }

                            // A change in report interval, minimum movement or SOS report interval
                            // raises one settings-changed notification of type 80.
                            if ((oldItem.rptTmIntvlInSec != item.rptTmIntvlInSec)  ||  (oldItem.rptMinMovInMeter != item.rptMinMovInMeter)  ||  (oldItem.sosScheme.sosLocRptTmItvlInSec != item.sosScheme.sosLocRptTmItvlInSec)) {
                                String title = ctx.getString(R.string.Settings_Changed);
                                String alertBody = ctx.getString(R.string.The_BSafeguard_StateB_settings_were_changed_from_the_counterpart_controller_userD);
                                String summary = "";

                                AppUtils.showTrackerNotification(ctx, title, alertBody, summary, 80, item);
                            }

                            // Zone changes compare the home, care and no-go zones by equals and
                            // raise their own type-80 notification.
                            if (!oldItem.homeZone.equals(item.homeZone)  ||  !oldItem.careZones.equals(item.careZones)  ||  !oldItem.noGoZones.equals(item.noGoZones)) {
                                String title = ctx.getString(R.string.Settings_Changed);
                                String alertBody = ctx.getString(R.string.SENTENCE_The_settings_of_the_zones_have_been_changed_from_the_counterpart_controller_user);
                                String summary = "";

                                AppUtils.showTrackerNotification(ctx, title, alertBody, summary, 80, item);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                    }
                }
        )  {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = ParseDotComApi.buildHeaders(ctx);
                // The token is read from the application when the request is sent, not captured at
                // call time.
                headers.put("X-Parse-Session-Token", ((MyApplication) ctx.getApplicationContext()).getAuthToken());
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0f));
        RequestQueues.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Mode-two acceptance flow. It GETs the tracker record, fills in this device's username and
     * status fields, sets pairing state 0 and passes the item to updateTrackerItem with
     * pairingResponse true. That method PUTs the record and then sends the id-4 pairing response.
     * If the GET fails, the controller receives an id-4 failure push with cause 4, and the user is
     * told through an event with code 101 or a Pairing_Fail notification.
     */
    public void fetchAndAcceptPairing(final Context ctx, final String authToken, final String controllerPhoneNumber, final String trackerName, final String trackerObjectId, final String trackerPhotoFile) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeTwo()) return;

        String urlString = COMMON_STATIC_VALUES.TRACKER_CLASS_URL + "/" + trackerObjectId;

        RequestQueues.getInstance(ctx.getApplicationContext()).getRequestQueue();

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, urlString, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The server copy is the base, so fields the controller set on the record
                        // are kept in the PUT.
                        TrackerItem item = new Gson().fromJson(response.toString(), TrackerItem.class);
                        item.billingData.getPairingState();

                        final MyApplication application = (MyApplication) ctx.getApplicationContext();

                        // This account becomes trackerUsername, which binds the record to this
                        // device's user.
                        item.trackerUsername = application.getUsername();
                        item.trackerLocType = AppUtils.getLocationType(ctx);
                        item.trackerLoginStatus = application.getLoginStatus();
                        item.trackerBatLv = (int) AppUtils.getBatteryLevel(ctx);

                        // Pairing state 0 is set before the PUT, so the server copy carries it
                        // once the update succeeds.
                        item.billingData.setPairingState(0);
                        try {
                            // pairingResponse true makes the PUT's success send the id-4 reply,
                            // and showProgress false means ctx need not be an Activity.
                            new ParseDotComApi2().updateTrackerItem(ctx, authToken, item, true, false);
                        } catch (Exception ex) {
                            ex. printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;

                        final ParseDotComApi2 api = new ParseDotComApi2();
                        // Cause 4 marks a failure of this fetch; updateTrackerItem sends cause 5
                        // for a failed PUT.
                        api. sendPairingFailedPush(ctx, controllerPhoneNumber, trackerName, trackerObjectId, 4);
                        String title;
                        String alert;
                        String summary = ctx.getString(R.string.Message_from_Controller);

                        final MyApplication application = (MyApplication) ctx.getApplicationContext();
                        // An open main activity receives event code 101 instead of a notification.
                        if (application.isMainActivityOpen()) {
                            EventBus.getDefault().post(new VolleyResultErrorEvent(101, error, trackerName, trackerObjectId, trackerPhotoFile));
                        }
                        else {
                            title = ctx.getString(R.string.Pairing_Fail);
                            if (networkResponse != null) {
                                alert = ctx.getString(R.string.Network_problem_occurred_while_in_progressD) + " " + ctx.getString(R.string.Try_again_laterD);
                            }
                            else {
                                alert = ctx.getString(R.string.Network_connection_problem_occurred_while_in_progressD) + " " + ctx.getString(R.string.Try_again_laterD);
                            }

                            Intent notificationIntent = new Intent(ctx, TransparentActivity.class);
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            notificationIntent.setAction(Intent.ACTION_MAIN);
                            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                            int notiKey16;
                            notiKey16 = (int) AppUtils.getNotificationKeyByName(ctx, trackerName);

                            int nfyKey = 1000 * notiKey16 + 2;

                            Bundle extras = new Bundle();
                            extras.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", nfyKey);
                            notificationIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extras);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                application.getPreferenceHelper().showNotification(nfyKey, 2, trackerPhotoFile, title, alert, summary, 0L, notificationIntent);
                            }
                            else {
                                NotificationHelper.show(ctx, nfyKey, 2, trackerPhotoFile, title, alert, summary, 0L, notificationIntent);
                            }
                        }
                    }
                }
        )  {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = ParseDotComApi.buildHeaders(ctx);
                headers.put("X-Parse-Session-Token", ((MyApplication) ctx.getApplicationContext()).getAuthToken());
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0f));
        RequestQueues.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Mode-two update. It finds the one local tracker row whose username matches, refreshes its
     * status fields, writes it back and sends the status with sendStatusPush when isPushAllowedNow
     * allows it. Status 14 is rejected up front. A stored pairing state 15 posts SystemEvent(14,
     * 0, 0) and stops. With no matching row, status 15 posts SystemEvent(14, 1, 0). Several
     * matching rows do nothing.
     */
    public void updatePairingStatus(final Context ctx, final String authToken, String username, int userStatus) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeTwo()) return;

        // Status 14 is handled by sendPrivacyChangeIfNeeded instead.
        if (userStatus == 14)       return;
        // Without a username and this account's object id there is no row or sender to use.
        if (TextUtils.isEmpty(username)  ||  TextUtils.isEmpty(application.getUserObjectId()))  return;

        String whereClause = "username=?";
        // The row is matched by username, so it must equal the trackerUsername stored when
        // pairing.
        Cursor trItemCursor = ctx.getContentResolver().query(TrackerContentUri.contentUri, DatabaseColumns.trackerColumns,
                whereClause, new String[] { username }, null, null);

        if (trItemCursor != null) {
            int counter = trItemCursor.getCount();
            if (counter == 1) {
                trItemCursor.moveToFirst();
                final TrackerItem trackerItem = TrackerItem.fromCursor(trItemCursor);
                // Pairing state 15 ends the call, with the cursor closed before the early return.
                if (trackerItem.billingData.getPairingState() == 15) {
                    EventBus.getDefault().post(new SystemEvent(14, 0, 0));
                    trItemCursor.close();
                    return;
                }

                // A row without trackerUsername is left unchanged and no push is sent.
                if (!TextUtils.isEmpty(trackerItem.trackerUsername)) {
                    // For login status 3, location type and battery are stored as 0, the same rule
                    // sendPrivacyChangeIfNeeded follows.
                    if (application.getLoginStatus() != 3) {
                        trackerItem.trackerLocType = AppUtils.getLocationType(ctx);
                        trackerItem.trackerLoginStatus = application.getLoginStatus();
                        trackerItem.trackerBatLv = (int) AppUtils.getBatteryLevel(ctx);
                    }
                    else {
                        trackerItem.trackerLocType = 0;
                        trackerItem.trackerLoginStatus = 3;
                        trackerItem.trackerBatLv = 0;
                    }

                    whereClause = "object_id=?";
                    // The row is written before the privacy check, so it is refreshed even when no
                    // push is allowed.
                    ctx.getContentResolver().update(TrackerContentUri.contentUri, trackerItem.getContentValues(), whereClause, new String[] { String.valueOf(trackerItem.objectId) });

                    // Causes limited to the permitted window are dropped outside it and are not
                    // queued for later.
                    if (isPushAllowedNow(application, ctx, userStatus, trackerItem.objectId)) {
                        final ParseDotComApi2 api = new ParseDotComApi2();

                        api. sendStatusPush(ctx, authToken, trackerItem, userStatus);
                    }
                }
            }
            else if (counter == 0) {
                // With no local row, only the withdrawal status posts a result; other statuses do
                // nothing.
                if (userStatus == 15) {
                    EventBus.getDefault().post(new SystemEvent(14, 1, 0));
                }
            }

            trItemCursor.close();
        }
    }

    /**
     * Decides whether a status cause may be sent now. Causes 0, 1, 8, 9, 12 and 14 to 18 always
     * may. Causes 2 to 7, 10, 11 and 13 may only when the local tracker's allowed day-and-time
     * window contains the current moment. Every other cause, and a tracker not stored locally,
     * gives false. For example, cause 8 returns true at any hour, while cause 5 outside the window
     * returns false.
     */
    public boolean isPushAllowedNow(MyApplication application, Context ctx, int cause, String trackerItemObjectId) {
        boolean allowedDueToPrivacyRule = false;

        // Starts false, so unlisted causes and a missing tracker both refuse the push.
        switch (cause) {

            case 0:
            case 8:
            case 1:
            case 9:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                allowedDueToPrivacyRule = true;
                break;

            // These are only sent inside the permitted days and time range
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 13:
                // The window is read from the locally stored tracker, not from an item the caller
                // might hold.
                TrackerItem trackerItem = AppUtils.findTrackerItemByObjectId(ctx, trackerItemObjectId);
                if (trackerItem != null) {
                    allowedDueToPrivacyRule = trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange();
                }
                break;

            default:
                break;
        }

        return allowedDueToPrivacyRule;
    }

    /**
     * Mode-one creation. It POSTs a new tracker record built from item plus an ACL that gives
     * parseUser read and write. On success, the server's objectId is set on item, the local row is
     * inserted or updated, a pairing request is pushed when login status is 0, and with
     * showProgress the progress circle is hidden and SystemEvent(5, 1, objectId) posted. On
     * failure, the item is inserted locally under the constant object id "DDPNDNGBJCTIDDDA" and a
     * billing-dependent dialog is shown.
     */
    public void createTrackerRemotely(final Context ctx, final String authToken, String parseUser, final TrackerItem item, final boolean showProgress) throws JSONException {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeOne()) return;

        String urlString = COMMON_STATIC_VALUES.TRACKER_CLASS_URL;

        // The body starts from the item's own JSON form, and the ACL is added to it.
        JSONObject payload = item.convertToJsonObject();
        JSONObject acl = new JSONObject();

        JSONObject publicAccess = new JSONObject();
        JSONObject authenticatedUser = new JSONObject();
        authenticatedUser.put("read", true);
        authenticatedUser.put("write", true);
        acl.put(parseUser, authenticatedUser);
        acl.put("*", publicAccess);

        payload.put("ACL", acl);

        RequestQueues.getInstance(ctx.getApplicationContext()).getRequestQueue();

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urlString, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ParseDotComResponseCreate rspCreate = new Gson().fromJson(response.toString(), ParseDotComResponseCreate.class);

                        // objectId must be set before the lookup, because the local row is keyed
                        // by it.
                        item.objectId = rspCreate.objectId;

                        String[] projection = new String[] { "_id" };
                        String whereClause = "object_id=?";
                        String[] whereArgs = new String[] { String.valueOf(item.objectId) };
                        Cursor trItemCursor = ctx.getContentResolver().query(TrackerContentUri.contentUri, projection,
                                whereClause, whereArgs, null, null);

                        if (trItemCursor != null) {
                            int counter = trItemCursor.getCount();
                            if (counter == 0) {
                                trItemCursor.moveToNext();
                                ContentValues values = item.getContentValues();
                                ctx.getContentResolver().insert(TrackerContentUri.contentUri, values);
                            } else {
                                trItemCursor.moveToNext();
                                ctx.getContentResolver().update(TrackerContentUri.contentUri, item.getContentValues(), whereClause, whereArgs);
                            }
                            trItemCursor.close();
                        }
                        // Only login status 0 triggers the pairing request push, using the same
                        // token as the create.
                        if (item.trackerLoginStatus == 0) {
                            ParseDotComApi2.this.sendPairingRequestToTracker(ctx, authToken, item);
                        }

                        if (showProgress) {
                            CustomToast.showLong(ctx.getApplicationContext(), ctx.getString(R.string.Pairing_requestedD));
                            // ctx must be an Activity with the progress layout whenever
                            // showProgress is true.
                            Activity activity = (Activity) ctx;
                            ProgressBar progressBar = (ProgressBar)activity.getWindow().getDecorView().findViewById(R.id. RL_CONTAINER_LAYOUT_ID).findViewById(R.id. PB_CIRCLE);
                            progressBar.setVisibility(View. GONE);

                            EventBus.getDefault().post(new SystemEvent(5, 1, item.objectId));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;

                        // A failed create is stored under this constant id, so the SystemEvent(5,
                        // 0, ...) posted below carries it rather than a server id.
                        item.objectId = "DDPNDNGBJCTIDDDA";

                        final ContentValues values = item.getContentValues();
                        ctx.getContentResolver(). insert(TrackerContentUri.contentUri, values);

                        if (showProgress) {
                            // Billing status 0 and 1 pick different messages. Any other status
                            // shows no dialog but still hides the progress circle.
                            if (item.billingData.getStatus() == 0) {
                                AppUtils.showOkDialog(ctx, ctx.getString(R.string.Pairing_Fail), ctx.getString(R.string.Network_problem_occurred_while_in_progressD) + " " + ctx.getString(R.string.Try_again_laterD));
                            }
                            else if (item.billingData.getStatus() == 1) {
                                AppUtils.showOkDialog(ctx, ctx.getString(R.string.Pairing_Fail), ctx.getString(R.string.Network_problem_occurred_while_in_progressD) + " " + ctx.getString(R.string.Your_payment_is_still_validD) + " " + ctx.getString(R.string.Try_again_laterD));
                            }

                            Activity activity = (Activity) ctx;
                            ProgressBar progressBar = (ProgressBar)activity.getWindow().getDecorView().findViewById(R.id. RL_CONTAINER_LAYOUT_ID).findViewById(R.id. PB_CIRCLE);
                            progressBar.setVisibility(View. GONE);

                            EventBus.getDefault().post(new SystemEvent(5, 0, item.objectId));
                        }
                    }
                }
        )  {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = ParseDotComApi.buildHeaders(ctx);
                headers.put("X-Parse-Session-Token", authToken);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0f));
        RequestQueues.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * PUTs a pointer to this user's _User record into this device's installation record. Success
     * sets pendingCount to 3, stores the installation id under PRS_INSTL_OBJ_ID, clears the retry
     * state and posts SystemEvent(30, 0, 0). It then calls fetchInitialData when a secret key
     * exists and either stored value is empty. Failure marks the retry active and, when a network
     * is available, schedules a retry after INSTALL_RETRY_DELAY.
     */
    public void updateInstallation(final Context ctx, final String authToken, final String installationId, final String parseUserObjectId) throws JSONException {
        String urlString = COMMON_STATIC_VALUES.PARSE_SERVER_URL + "/installations/" + installationId;

        JSONObject payload = new JSONObject();

        JSONObject object = new JSONObject();
        // Pointer format: __type "Pointer", className "_User" and the user's objectId, linking the
        // installation to the account.
        object.put("__type", "Pointer");
        object.put("className", "_User");
        object.put("objectId", parseUserObjectId);
        payload.put("user", object);

        RequestQueues.getInstance(ctx.getApplicationContext()).getRequestQueue();

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, urlString, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        final MyApplication application = (MyApplication) ctx.getApplicationContext();
                        int previousStatus = application.pendingCount;
                        // pendingCount is set to 3 on success, the value other parts of the
                        // application read.
                        application.pendingCount = 3;
                        // The installation id is stored only after the server accepted the link.
                        PrefsHelper.putString(ctx.getApplicationContext(), "PRS_INSTL_OBJ_ID", installationId);
                        application.setInstallRetryActive(false);
                        EventBus.getDefault().post(new SystemEvent(30, 0, 0));
                        application. cancelRetry();
                        application. retryAttempts = 0;

                        // Initial data is fetched once per missing value: if both preferences are
                        // set, nothing is requested.
                        if (!TextUtils.isEmpty(application.getSecretKey())) {
                            String gpplk = PrefsHelper.getString2(ctx.getApplicationContext(), "GPPLK_LAST", "");
                            String gmeak = PrefsHelper.getString2(ctx.getApplicationContext(), "GMEAK", "");

                            if (TextUtils.isEmpty(gpplk)  ||  TextUtils.isEmpty(gmeak)) {
                                new ParseDotComApi2().fetchInitialData(ctx);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;

                        final MyApplication application = (MyApplication) ctx.getApplicationContext();
                        // The retry flag is set on every failure, before the network check.
                        application.setInstallRetryActive(true);

                        if (AppUtils.isNetworkAvailable(ctx)) {
                            // The retry is scheduled before canRetryInstallation is consulted, so
                            // it is queued in both outcomes. A refusal only resets the attempt
                            // counter and shows the restart hint.
                            application. scheduleRetry(COMMON_STATIC_VALUES.INSTALL_RETRY_DELAY);
                            if (!AppUtils.canRetryInstallation(ctx)) {
                                application. retryAttempts = 0;
                                CustomToast.showLong(ctx.getApplicationContext(), ctx.getString(R.string.Please_exit_and_run_the_app_again_in_good_network_connection_situationD));
                            }
                        } else {
                            CustomToast.showLong(ctx.getApplicationContext(), ctx.getString(R.string.Please_exit_and_run_the_app_again_in_good_network_connection_situationD));
                        }
                    }
                }
        )  {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = ParseDotComApi.buildHeaders(ctx);
                headers.put("X-Parse-Session-Token", authToken);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0f));
        RequestQueues.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Mode-one local update. It applies status fields and a new allowed window to the one local
     * tracker row with this object id and writes it back. If the service period has not expired
     * and the window changed, notification type 10 shows the new window and the privacy worker for
     * this tracker is queued. Zero or several matching rows change nothing.
     */
    public void updateLocalTracker(Context ctx, String trackerItemObjId, int onDuty, int loginStatus, int batLv, AllowedDayTime newAllowedDayTime) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeOne()) return;

        TrackerItem trackerItem = new TrackerItem();
        String whereClause;
        int trackerCount = 0;

        whereClause = "object_id=?";
        String[] whereArgs = new String[] { String.valueOf(trackerItemObjId) };
        Cursor cursor = ctx.getContentResolver().query(TrackerContentUri.contentUri, DatabaseColumns.trackerColumns,
                whereClause, whereArgs, null, null);

        if (cursor != null) {
            trackerCount = cursor.getCount();
            // Only a single match is loaded; the default TrackerItem otherwise stays unused.
            if (trackerCount == 1) {
                cursor.moveToFirst();
                trackerItem = TrackerItem.fromCursor(cursor);
            }
            cursor.close();
        }

        if (trackerCount == 1) {
            trackerItem.trackerLocType = onDuty;
            trackerItem.trackerLoginStatus = loginStatus;
            trackerItem.trackerBatLv = batLv;
            // The copy is taken before replacement so that the comparison below sees the old
            // window.
            AllowedDayTime oldAllowedDayTime = new AllowedDayTime(trackerItem.allowedDayTime);
            trackerItem.allowedDayTime = newAllowedDayTime;

            // The row is written before the expiry check, so an expired tracker still gets its
            // status stored.
            ctx.getContentResolver().update(TrackerContentUri.contentUri, trackerItem.getContentValues(), whereClause, whereArgs);

            boolean expired = false;
            try {
                // An exception while checking expiry leaves expired false, so the notice still
                // goes out.
                expired = trackerItem.isServicePeriodExpired();
            } catch (Exception ex) {
                ex. printStackTrace();
            }

            // Expired trackers get no privacy notice even when their window changed.
            if (!expired) {
                if (!oldAllowedDayTime.equals(newAllowedDayTime)) {
                    String summary = ctx.getString(R.string.Days_Of_The_Week_And_Time_Range_Locatable_By_Controller) + ":" + "\n";
                    final String alert = summary + trackerItem.getPrivacyPermittedDaysNTimeRangeStr(ctx);

                    AppUtils.showTrackerNotification(ctx, ctx.getString(R.string.Privacy_Settings_Change), alert, ctx.getString(R.string.Message_from_Controller), 10, trackerItem);

                    TrackersCheckWorker. enqueue(ctx, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBEDTDEBPPAI", trackerItem.objectId);
                }
            }
        }
    }

    /**
     * Mode-one variant of updateLocalTracker. Instead of writing locally, it sends the updated
     * item to the server through saveTrackerRemotely with every flag false, and status 15 also
     * sets pairing state 2. It acts only when exactly one local row matches.
     */
    public void updateLocalTrackerPairing(Context ctx, String authToken, String trackerObjectId, int onDuty, int loginStatus, int batLv, AllowedDayTime allowedDayTime, int userStatus) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeOne()) return;

        TrackerItem trackerItem = new TrackerItem();
        String whereClause;
        int trackerCount = 0;

        whereClause = "object_id=?";

        Cursor cursor = ctx.getContentResolver().query(TrackerContentUri.contentUri, DatabaseColumns.trackerColumns,
                whereClause, new String[] { String.valueOf(trackerObjectId) }, null, null);

        if (cursor != null) {
            trackerCount = cursor.getCount();
            if (trackerCount == 1) {
                cursor.moveToFirst();
                trackerItem = TrackerItem.fromCursor(cursor);
            }
            cursor.close();
        }

        if (trackerCount == 1) {
            trackerItem.trackerLocType = onDuty;
            trackerItem.trackerLoginStatus = loginStatus;
            trackerItem.trackerBatLv = batLv;
            trackerItem.allowedDayTime = allowedDayTime;
            // Withdrawal (15) marks the pairing state 2, which saveTrackerRemotely's listeners
            // turn into a withdrawal worker after a billing change.
            if (userStatus == 15) {
                trackerItem.billingData.setPairingState(2);
            }

            ParseDotComApi2 api = new ParseDotComApi2();
            try {
                // With trackerUser false, saveTrackerRemotely's listeners queue the window, expiry
                // and pairing-state workers, unless the tracker's login status is 0, which sends a
                // pairing request instead.
                api.saveTrackerRemotely(ctx, application.getAuthToken(), trackerItem, false, false, false);
            } catch (Exception ex) {
                ex. printStackTrace();
            }
        }
    }

    /**
     * Mode-one save. It PUTs item to its record and mirrors it in the local table whether the PUT
     * succeeds or fails. On success, login status 0 sends a pairing request. Otherwise trackerUser
     * true queues window or expiry workers, refreshes the large icon of this tracker's
     * notifications when the photo changed, and sends the settings push. trackerUser false queues
     * the window, expiry and pairing-state workers. With showProgress, it also cancels the
     * scheduled expiry action when servicePeriodExtended, tells the user, hides the progress
     * circle and posts SystemEvent(5, 1 or 0, objectId).
     */
    public void saveTrackerRemotely(final Context ctx, final String authToken, final TrackerItem item, final boolean trackerUser, final boolean showProgress, final boolean servicePeriodExtended) throws JSONException {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeOne()) return;

        // The URL is built from item.objectId, which must already be a server id for the PUT to
        // reach a record.
        String urlString = COMMON_STATIC_VALUES.TRACKER_CLASS_URL + "/" + item.objectId;

        JSONObject payload = item.convertToJsonObject();

        RequestQueues.getInstance(ctx.getApplicationContext()).getRequestQueue();

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, urlString, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The previous copy is read before the row is overwritten, so the change
                        // checks compare against it.
                        TrackerItem oldItem = AppUtils.findTrackerItemByObjectId(ctx, item.objectId);
                        String[] projection = new String[] { "_id" };
                        String whereClause = "object_id=?";
                        String[] whereArgs = new String[] { String.valueOf(item.objectId) };

                        Cursor trItemCursor = ctx.getContentResolver().query(TrackerContentUri.contentUri, projection,
                                whereClause, whereArgs, null, null);

                        long notiKey16 = 0L;
                        if (trItemCursor != null) {
                            int counter = trItemCursor.getCount();
                            if (counter == 0) {
                                ContentValues values = item.getContentValues();
                                ctx.getContentResolver().insert(TrackerContentUri.contentUri, values);
                            } else {
                                trItemCursor.moveToNext();
                                // The row's _id serves as the notification base key. Notifications
                                // whose key / 1000 equals it belong to this tracker; _id 17
                                // matches 17002 and 17068.
                                notiKey16 = trItemCursor.getLong(trItemCursor.getColumnIndexOrThrow("_id"));
                                ctx.getContentResolver().update(TrackerContentUri.contentUri, item.getContentValues(), whereClause, whereArgs);
                            }

                            trItemCursor.close();
                        }
                        // Login status 0 sends only the pairing request, skipping the change
                        // checks and the settings push.
                        if (item.trackerLoginStatus == 0) {
                            ParseDotComApi2.this.sendPairingRequestToTracker(ctx, authToken, item);
                        }
                        else if (trackerUser) {
                            if (oldItem != null) {
                                if (!oldItem.allowedDayTime.equals(item.allowedDayTime)) {
                                    TrackersCheckWorker. enqueue(ctx, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBEDTDEBPPAI", item.objectId);
                                }

                                // Billing changes are checked for a renewal: an old expiry in the
                                // past and a new one in the future.
                                if (!oldItem.billingData.equals(item.billingData)) {
                                    try {
                                        long oldDiff = oldItem.getServicePeriodExpiryTimeStampValue();
                                        long newDiff = item.getServicePeriodExpiryTimeStampValue();

                                        // A renewal queues the worker with a null object id rather
                                        // than this tracker's id.
                                        if ((newDiff != oldDiff)  &&  (oldDiff < System.currentTimeMillis())  &&  (newDiff > System.currentTimeMillis())) {
                                            TrackersCheckWorker.enqueue(ctx, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI", null);
                                        }
                                    } catch (Exception ex) {
                                        ex. printStackTrace();
                                    }
                                }

                                // Refresh the large icon of this tracker's notifications
                                if (!oldItem.trackerPhotoFile.equals(item.trackerPhotoFile)) {
                                    final MyApplication application = (MyApplication) ctx.getApplicationContext();
                                    List<Integer> list = application.getNotificationKeys();
                                    // An empty key list means there is nothing to refresh.
                                    if ((list!= null)  &&  (list.size() > 0)) {
                                        for (Integer iObj : list) {
                                            int notid = iObj;
                                            if ((notid / 1000) == notiKey16) {
                                                // The bitmap is loaded for each matching
                                                // notification. When the photo cannot be loaded the
                                                // app icon resource is used, and that one is never
                                                // recycled.
                                                Bitmap bitmap = AppUtils.loadPhotoBitmap(ctx.getApplicationContext(), item.trackerPhotoFile);
                                                boolean recycleNeeded = true;
                                                if (bitmap == null) {
                                                    bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icn57);
                                                    recycleNeeded = false;
                                                }

                                                // The large icon is set on the builder held by the
                                                // helper, and the notification is reposted under the
                                                // same id.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    Notification.Builder builder = application.getPreferenceHelper().getBuilder();
                                                    if (builder!= null) {
                                                        builder.setLargeIcon(bitmap);
                                                        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                                                        if (notificationManager != null) {
                                                            notificationManager.notify(notid, builder.build());
                                                        }
                                                    }
                                                } else {
                                                    NotificationCompat.Builder notificationBuilder = application.getNotificationHelper();
                                                    if (notificationBuilder != null) {
                                                        notificationBuilder.setLargeIcon(bitmap);
                                                        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                                                        if (notificationManager != null) {
                                                            notificationManager.notify(notid, notificationBuilder.build());
                                                        }
                                                    }
                                                }
                                                if (bitmap != null) {
                                                    if (recycleNeeded) {
                                                        bitmap.recycle();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            ParseDotComApi2.this.sendSettingsUpdatePush(ctx, authToken, item);
                        }
                        else {
                                if (oldItem != null) {
                                    if (!oldItem.allowedDayTime.equals(item.allowedDayTime)) {
                                        TrackersCheckWorker. enqueue(ctx, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBEDTDEBPPAI", item.objectId);
                                    }

                                    if (!oldItem.billingData.equals(item.billingData)) {
                                        try {
                                            long oldDiff = oldItem.getServicePeriodExpiryTimeStampValue();
                                            long newDiff = item.getServicePeriodExpiryTimeStampValue();

                                            if ((newDiff != oldDiff)  &&  (oldDiff < System.currentTimeMillis())  &&  (newDiff > System.currentTimeMillis())) {
                                                TrackersCheckWorker.enqueue(ctx, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI", null);
                                            }

                                            // Pairing state 2 after a billing change queues the
                                            // withdrawal-related worker for this tracker.
                                            if (item.billingData.getPairingState() == 2) {
                                                TrackersCheckWorker.enqueue(ctx, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBWTHDRWNFRMTRKRTFWBPPA", item.objectId);
                                            }
                                        } catch (Exception ex) {
                                            ex. printStackTrace();
                                        }
                                    }
                                }
                            }

                        // Progress feedback requires ctx to be an Activity with the progress
                        // layout.
                        if (showProgress) {
                            if (servicePeriodExtended) {
                                if (notiKey16 != 0) {
                                    int notiKey = (int) notiKey16;
                                    if (TopLevelOverallReceiver.hasScheduledAction(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_SRVCIVXPRYRIPTMMTLRMEYE", notiKey)) {
                                        TopLevelOverallReceiver.cancelActionAlarm(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_SRVCIVXPRYRIPTMMTLRMEYE", notiKey);
                                    }
                                }
                                AppUtils.showOkDialog(ctx, ctx.getString(R.string.Service_Period_Extended), item.trackerName + "\n" + ctx.getString(R.string.The_service_period_for_the_tracker_is_extendedD));
                            }
                            else {
                                CustomToast.showLong(ctx.getApplicationContext(), ctx.getString(R.string.Saved_and_sentD));
                            }

                            Activity activity = (Activity) ctx;
                            ProgressBar progressBar = (ProgressBar)activity.getWindow().getDecorView().findViewById(R.id. RL_CONTAINER_LAYOUT_ID).findViewById(R.id. PB_CIRCLE);
                            progressBar.setVisibility(View. GONE);

                            EventBus.getDefault().post(new SystemEvent(5, 1, item.objectId));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;

                        if (!item.objectId.equals("DDPNDNGBJCTIDDDA"))  {
                            item.objectId.equals("DLTPNDBJCTIDETEL");
                        }
                        // On failure the local row is still written, so the app keeps the edit
                        // even though the server did not confirm it.
                        TrackerItem oldItem = AppUtils.findTrackerItemByObjectId(ctx, item.objectId);
                        String[] projection = new String[] { "_id" };
                        String whereClause = "object_id=?";
                        String[] whereArgs = new String[] { String.valueOf(item.objectId) };

                        Cursor trItemCursor = ctx.getContentResolver().query(TrackerContentUri.contentUri, projection,
                                whereClause, whereArgs, null, null);

                        if (trItemCursor != null) {
                            int counter = trItemCursor.getCount();
                            if (counter == 0) {
                                ContentValues values = item.getContentValues();
                                ctx.getContentResolver().insert(TrackerContentUri.contentUri, values);
                            } else {
                                trItemCursor.moveToNext();
                                ctx.getContentResolver().update(TrackerContentUri.contentUri, item.getContentValues(), whereClause, whereArgs);
                            }
                            trItemCursor.close();
                        }

                        // The tracker-user path queues nothing on failure; only trackerUser false
                        // repeats the worker checks.
                        if (!trackerUser) {

                            if (oldItem != null) {
                                if (!oldItem.allowedDayTime.equals(item.allowedDayTime)) {
                                    TrackersCheckWorker.enqueue(ctx, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBEDTDEBPPAI", item.objectId);
                                }

                                if (!oldItem.billingData.equals(item.billingData)) {
                                    try {
                                        long oldDiff = oldItem.getServicePeriodExpiryTimeStampValue();
                                        long newDiff = item.getServicePeriodExpiryTimeStampValue();

                                        if ((newDiff != oldDiff)  &&  (oldDiff < System.currentTimeMillis())  &&  (newDiff > System.currentTimeMillis())) {
                                            TrackersCheckWorker.enqueue(ctx, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI", null);
                                        }

                                        if (item.billingData.getPairingState() == 2) {
                                            TrackersCheckWorker.enqueue(ctx, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBWTHDRWNFRMTRKRTFWBPPA", item.objectId);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                        if (showProgress) {
                            if (servicePeriodExtended) {
                                // The id comes from findIdByObjectId, because this listener does
                                // not read the cursor's _id.
                                int notiKey = (int) AppUtils.findIdByObjectId(ctx, item.objectId);
                                if (notiKey != 0) {
                                    if (TopLevelOverallReceiver.hasScheduledAction(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_SRVCIVXPRYRIPTMMTLRMEYE", notiKey)) {
                                        TopLevelOverallReceiver.cancelActionAlarm(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_SRVCIVXPRYRIPTMMTLRMEYE", notiKey);
                                    }
                                }
                                // A failed extension says the payment is still valid and the
                                // change will be applied automatically; a plain save asks to try
                                // later.
                                AppUtils.showOkDialog(ctx, ctx.getString(R.string.Network_Connection_Problem), ctx.getString(R.string.Network_problem_occurred_while_in_progressD) + "\n" + ctx.getString(R.string.Your_payment_is_still_validD) + " " + ctx.getString(R.string.SENTENCE_The_change_will_be_automatically_applied));
                            }
                            else {
                                AppUtils.showOkDialog(ctx, ctx.getString(R.string.Network_Connection_Problem), ctx.getString(R.string.Network_connection_problem_occurred_while_in_progressD) + " " + ctx.getString(R.string.Try_again_laterD));
                            }

                            Activity activity = (Activity) ctx;
                            ProgressBar progressBar = (ProgressBar)activity.getWindow().getDecorView().findViewById(R.id. RL_CONTAINER_LAYOUT_ID).findViewById(R.id. PB_CIRCLE);
                            progressBar.setVisibility(View. GONE);

                            EventBus.getDefault().post(new SystemEvent(5, 0, item.objectId));
                        }
                    }
                }
        )  {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = ParseDotComApi.buildHeaders(ctx);
                headers.put("X-Parse-Session-Token", authToken);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0f));
        RequestQueues.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Mode-one save followed by a route-tracking push. On success it updates the local row when
     * exactly one matches and then sends the push with interval and actionId. A match count other
     * than one stops before the push. Failure shows a dialog and posts SystemEvent(5, 0, objectId)
     * only when showError is set.
     */
    public void saveTrackerRemotelyAndRequest(final Context ctx, final String authToken, final TrackerItem item, final int interval, final int actionId, final boolean showError) throws JSONException {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeOne()) return;

        String urlString = COMMON_STATIC_VALUES.TRACKER_CLASS_URL + "/" + item.objectId;

        JSONObject payload = item.convertToJsonObject();

        RequestQueues.getInstance(ctx.getApplicationContext()).getRequestQueue();

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, urlString, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String[] projection = new String[] { "_id" };
                        String whereClause = "object_id=?";
                        String[] whereArgs = new String[] { String.valueOf(item.objectId) };

                        Cursor trItemCursor = ctx.getContentResolver().query(TrackerContentUri.contentUri, projection,
                                whereClause, whereArgs, null, null);

                        if (trItemCursor != null) {
                            int counter = trItemCursor.getCount();
                            // A count other than 1 stops both the write and the push. A null
                            // cursor skips the write but still sends the push.
                            if (counter != 1) {
                                trItemCursor.close();
                                return;
                            }
                            trItemCursor.moveToFirst();
                            ContentValues values = item.getContentValues();
                            ctx.getContentResolver().update(TrackerContentUri.contentUri, values, whereClause, whereArgs);
                            trItemCursor.close();
                        }

                        // The push goes out only after the server has accepted the saved settings.
                        ParseDotComApi2.this.sendRouteTrackingPush(ctx, authToken, item, interval, actionId);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;

                        // Without showError a failure is silent; no event is posted either.
                        if (showError) {
                            String alert;
                            String title;

                            if (networkResponse != null) {
                                title = ctx.getString(R.string.Network_Alert);
                                alert = ctx.getString(R.string.Network_problem_occurred_while_in_progressD) + " " + ctx.getString(R.string.Try_again_laterD);
                            }
                            else {
                                title = ctx.getString(R.string.Network_Connection_Problem);
                                alert = ctx.getString(R.string.Network_connection_problem_occurred_while_in_progressD) + " " + ctx.getString(R.string.Try_again_laterD);
                            }

                            AppUtils.showOkDialog(ctx, title, alert);

                            EventBus.getDefault().post(new SystemEvent(5, 0, item.objectId));
                        }
                    }
                }
        )  {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = ParseDotComApi.buildHeaders(ctx);
                headers.put("X-Parse-Session-Token", authToken);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0f));
        RequestQueues.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Mode-two save. It PUTs the item, inserts or updates the local row, and with pairingResponse
     * sends the id-4 pairing response to the controller. When that PUT fails and pairingResponse
     * is set, the controller gets an id-4 failure push with cause 5, and the user gets an event
     * with code 102 or a Pairing_Fail notification. showProgress hides the progress circle in both
     * outcomes and toasts only on success.
     */
    private void updateTrackerItem(final Context ctx, final String authToken, final TrackerItem item, final boolean pairingResponse, final boolean showProgress) throws JSONException {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeTwo()) return;

        String urlString = COMMON_STATIC_VALUES.TRACKER_CLASS_URL + "/" + item.objectId;
        JSONObject payload = item.convertToJsonObject();

        RequestQueues.getInstance(ctx.getApplicationContext()).getRequestQueue();

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, urlString, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String[] projection = new String[] { "_id" };
                        String whereClause = "object_id=?";
                        String[] whereArgs = new String[] { String.valueOf(item.objectId) };

                        Cursor trItemCursor = ctx.getContentResolver().query(TrackerContentUri.contentUri, projection,
                                whereClause, whereArgs, null, null);

                        if (trItemCursor != null) {
                            int counter = trItemCursor.getCount();
                            // The same ContentValues serve the insert and the update.
                            ContentValues values = item.getContentValues();
                            if (counter == 0) {
                                ctx.getContentResolver().insert(TrackerContentUri.contentUri, values);
                            } else {
                                trItemCursor.moveToNext();
                                ctx.getContentResolver().update(TrackerContentUri.contentUri, values, whereClause, whereArgs);
                            }
                            trItemCursor.close();
                        }

                        // The pairing reply goes out after the local row is written, so later
                        // lookups by object id find it.
                        if (pairingResponse) {
                            ParseDotComApi2.this.sendPairingResponsePush(ctx, item);
                        }
                        if (showProgress) {
                            CustomToast.showLong(ctx.getApplicationContext(), ctx.getString(R.string.SavedD));

                            Activity activity = (Activity) ctx;
                            ProgressBar progressBar = (ProgressBar)activity.getWindow().getDecorView().findViewById(R.id. RL_CONTAINER_LAYOUT_ID).findViewById(R.id. PB_CIRCLE);
                            progressBar.setVisibility(View. GONE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;

                        // Failure messaging applies only to pairing responses; other saves fail
                        // silently apart from the progress circle.
                        if (pairingResponse) {
                            final ParseDotComApi2 api = new ParseDotComApi2();
                            api. sendPairingFailedPush(ctx, item.ctrlTelNumber, item.trackerName, item.objectId, 5);
                            String title;
                            String alert;

                            final MyApplication application = (MyApplication) ctx.getApplicationContext();
                            if (application.isMainActivityOpen()) {
                                EventBus.getDefault().post(new VolleyResultErrorEvent(102, error, item.trackerName, item.objectId, item.trackerPhotoFile));
                            }
                            else {
                                title = ctx.getString(R.string.Pairing_Fail);
                                if (networkResponse != null) {
                                    alert = ctx.getString(R.string.Network_problem_occurred_while_in_progressD) + " " + ctx.getString(R.string.Try_again_laterD);
                                } else {
                                    alert = ctx.getString(R.string.Network_connection_problem_occurred_while_in_progressD) + " " + ctx.getString(R.string.Try_again_laterD);
                                }

                                Intent notificationIntent = new Intent(ctx, TransparentActivity.class);
                                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                notificationIntent.setAction(Intent.ACTION_MAIN);
                                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                                int notiKey16;
                                notiKey16 = (int) AppUtils.getNotificationKeyByName(ctx, item.trackerName);

                                int nfyKey = 1000 * notiKey16 + 2;

                                Bundle extras = new Bundle();
                                extras.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", nfyKey);
                                notificationIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extras);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    application.getPreferenceHelper().showNotification(nfyKey, 2, item.trackerPhotoFile, title, alert, "", 0L, notificationIntent);
                                }
                                else {
                                    NotificationHelper.show(ctx, nfyKey, 2, item.trackerPhotoFile, title, alert, "", 0L, notificationIntent);
                                }
                            }
                        }

                        // The progress circle is hidden after any failure so the screen does not
                        // stay blocked.
                        if (showProgress) {
                            Activity activity = (Activity) ctx;
                            ProgressBar progressBar = (ProgressBar)activity.getWindow().getDecorView().findViewById(R.id. RL_CONTAINER_LAYOUT_ID).findViewById(R.id. PB_CIRCLE);
                            progressBar.setVisibility(View. GONE);
                        }
                    }
                }
        )  {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = ParseDotComApi.buildHeaders(ctx);
                headers.put("X-Parse-Session-Token", authToken);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0f));
        RequestQueues.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Mode-two id-4 push telling the controller that pairing failed on the tracker side. Only
     * causes 4 and 5 are sent, matching the fetch failure in fetchAndAcceptPairing and the update
     * failure in updateTrackerItem. trackerUsername and trackerPhotoFile are sent empty.
     */
    private void sendPairingFailedPush(Context ctx, String controllerPhoneNumber, String trackerName, String trackerObjectId, int cause) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeTwo()) return;

        // Any other cause returns before a payload is built.
        if ((cause != 4)  &&  (cause != 5)) return;
        try {
            ParseDotComApi2 api = new ParseDotComApi2();

            JSONObject whole = new JSONObject();
            JSONObject data = new JSONObject();
            String alert;

            data.put("title", ctx.getString(R.string.Pairing_Fail));

            if (TextUtils.isEmpty(trackerName))
                alert = ctx.getString(R.string.SENTENCE_Network_problem_occurred_in_the_tracker_while_in_progressD);
            else
                alert = trackerName + "\n" + ctx.getString(R.string.SENTENCE_Network_problem_occurred_in_the_tracker_while_in_progressD);

            data.put("alert", alert);

            String summary = "";
            data.put("summary", summary);
            data.put("is_background", false);
            data.put("item_id", 4);

            JSONObject item_data = new JSONObject();
            // The blank username and photo still satisfy sendPush's key checks, which require the
            // keys but not their values.
            item_data.put("trackerUsername", "");
            item_data.put("trackerName", trackerName);
            item_data.put("trackerItemObjectId", trackerObjectId);
            item_data.put("trackerPhotoFile", "");
            item_data.put("pairResultCause", cause);

            data.put("item_data", item_data);

            whole.put("where", api.buildControllerWhere(controllerPhoneNumber));        // Recipient
            whole.put("expiration_interval", TimeUnit.DAYS.toSeconds(7));   // 604,800 seconds
            whole.put("data", data);

            // Sent with the application's stored token, since neither caller passes one.
            api.sendPush(ctx, application.getAuthToken(), whole, 4);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex. printStackTrace();
        }
    }

    /**
     * Mode-one refresh. For item id 7 with any status, or id 8 with userStatus 255, it GETs the
     * tracker record, inserts or updates it locally, then applies the given status fields through
     * updateLocalTrackerPairing (id 7) or updateLocalTracker (id 8). Failures are ignored.
     */
    public void fetchTrackerForUpdate(final Context ctx, final String authToken, final String trackerObjectId, final int locType, final int loginStatus, final int batLv, final AllowedDayTime allowedDayTime, final int userStatus, final int itemId) {
        if (!((MyApplication) ctx.getApplicationContext()).isModeOne()) return;

        // Examples: itemId 5 returns here, itemId 8 with userStatus 0 returns on the next line,
        // and itemId 8 with 255 proceeds.
        if ((itemId != 7)  &&  (itemId != 8)) return;
        if ((itemId == 8)  &&  (userStatus != 255))    return;

        String urlString = COMMON_STATIC_VALUES.TRACKER_CLASS_URL + "/" + trackerObjectId;

        RequestQueues.getInstance(ctx.getApplicationContext()).getRequestQueue();

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, urlString, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The server copy replaces the local row first, and the caller's status
                        // fields are applied on top of it afterwards.
                        final TrackerItem item = new Gson().fromJson(response.toString(), TrackerItem.class);

                        String[] projection = new String[] { "_id" };
                        String whereClause = "object_id=?";
                        String[] whereArgs = new String[] { String.valueOf(item.objectId) };

                        Cursor trItemCursor = ctx.getContentResolver().query(TrackerContentUri.contentUri, projection,
                                whereClause, whereArgs, null, null);

                        if (trItemCursor != null) {
                            int counter = trItemCursor.getCount();
                            if (counter == 0) {
                                ContentValues values = item.getContentValues();
                                ctx.getContentResolver().insert(TrackerContentUri.contentUri, values);
                            }
                            else {
                                trItemCursor.moveToNext();
                                ctx.getContentResolver().update(TrackerContentUri.contentUri, item.getContentValues(), whereClause, whereArgs);
                            }
                            trItemCursor.close();
                        }

                        ParseDotComApi2 api = new ParseDotComApi2();

                        final MyApplication application = (MyApplication) ctx.getApplicationContext();
                        // Id 7 goes through a server save; id 8 updates only the local table.
                        if (itemId == 7) {
                            api.updateLocalTrackerPairing(ctx, application.getAuthToken(), trackerObjectId, locType, loginStatus, batLv, allowedDayTime, userStatus);
                        }
                        else {
                            api.updateLocalTracker(ctx, trackerObjectId, locType, loginStatus, batLv, allowedDayTime);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                    }
                }
        )  {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = ParseDotComApi.buildHeaders(ctx);
                headers.put("X-Parse-Session-Token", ((MyApplication) ctx.getApplicationContext()).getAuthToken());
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0f));
        RequestQueues.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Mode-one refresh after pairing. It GETs the tracker record and inserts or updates it
     * locally. Only when onDuty is 103 does it finish pairing: it queues the paired worker,
     * removes the pairing-state entry and tracker flag, cancels notification type 76 and the
     * scheduled action for this tracker, then shows a notification (no screen open) or posts a
     * VolleyResultOkEvent with onDuty as its id. A failed GET with onDuty 103 stores pairing state
     * 2 and reports Pairing_Fail the same two ways.
     */
    public void fetchPairedTracker(final Context ctx, final String authToken, final String trackerName, final String trackerObjectId, final String trackerPhotoFile, final int onDuty) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeOne()) return;

        String urlString = COMMON_STATIC_VALUES.TRACKER_CLASS_URL + "/" + trackerObjectId;

        RequestQueues.getInstance(ctx.getApplicationContext()).getRequestQueue();

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, urlString, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        final TrackerItem item = new Gson().fromJson(response.toString(), TrackerItem.class);
                        item.billingData.getPairingState();

                        String[] projection = new String[] { "_id" };
                        String whereClause = "object_id=?";
                        String[] whereArgs = new String[] { String.valueOf(item.objectId) };

                        Cursor trItemCursor = ctx.getContentResolver().query(TrackerContentUri.contentUri, projection,
                                whereClause, whereArgs, null, null);

                        if (trItemCursor != null) {
                            int counter = trItemCursor.getCount();
                            if (counter == 0) {
                                ContentValues values = item.getContentValues();
                                ctx.getContentResolver().insert(TrackerContentUri.contentUri, values);
                            }
                            else {
                                trItemCursor.moveToNext();
                                ctx.getContentResolver().update(TrackerContentUri.contentUri, item.getContentValues(), whereClause, whereArgs);
                            }
                            trItemCursor.close();
                        }

                        // Any other onDuty value only refreshes the local row.
                        if (onDuty == 103) {
                            TrackersCheckWorker.enqueue(ctx, "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBPAIREDPBPPA", trackerObjectId);

                            final MyApplication application = (MyApplication) ctx.getApplicationContext();
                            // Removing the entry ends the pending pairing state for this tracker.
                            application.removePrangstsEntry(trackerObjectId);

                            AppUtils.cancelTrackerNotification(ctx, 76, trackerName);

                            application.removeTrackerFlag(item.objectId);

                            // The key comes from the tracker name; the success notification uses
                            // 1000 × key + 2.
                            int notiKey = (int) AppUtils.getNotificationKeyByName(ctx, trackerName);
                            if (TopLevelOverallReceiver.hasScheduledAction(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_NNSWRDPRNGRQLRMQGD", notiKey)) {
                                TopLevelOverallReceiver.cancelActionAlarm(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_NNSWRDPRNGRQLRMQGD", notiKey);
                            }

                            // A notification appears only when neither the tracker list nor the
                            // main activity is open; otherwise the screen receives the event.
                            if (!application.isTrackerListOpen()  &&  !application.isMainActivityOpen()) {
                                String body;
                                String summary = AppUtils.getStatusSummary(ctx, item.trackerLocType, item.trackerBatLv, item.trackerLoginStatus);

                                Bundle extras = new Bundle();
                                extras.putString("TRKRITMTCJBIDTMG", trackerObjectId);

                                Intent intent = new Intent(ctx, TransparentActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                intent.putExtra("BDCMNGTRKRITMDTAMGE", extras);

                                int nfyKey = 1000 * notiKey + 2;

                                Bundle extras2 = new Bundle();
                                extras2.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", nfyKey);
                                intent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extras2);

                                body = item.trackerName + "\n" + ctx.getString(R.string.The_counterpart_tracker_device_is_paired_with_your_deviceD);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    application.getPreferenceHelper().showNotification(nfyKey, 2, trackerPhotoFile, ctx.getString(R.string.Pairing_Success), body, summary, 0L, intent);
                                }
                                else {
                                    NotificationHelper.show(ctx, nfyKey, 2, trackerPhotoFile, ctx.getString(R.string.Pairing_Success), body, summary, 0L, intent);
                                }
                            }
                            else {
                                // onDuty doubles as the event id, so listeners see 103.
                                EventBus.getDefault().post(new VolleyResultOkEvent(onDuty, response, trackerName, trackerObjectId, trackerPhotoFile));
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;

                        // Failures with any other onDuty are ignored.
                        if (onDuty == 103) {
                            final MyApplication application = (MyApplication) ctx.getApplicationContext();
                            application.putPrangstsEntry(trackerObjectId, 2);

                            if (!application.isTrackerListOpen()  &&  !application.isMainActivityOpen()) {
                                String title;
                                String alert;
                                String summary;

                                title = ctx.getString(R.string.Pairing_Fail);
                                if (networkResponse != null) {
                                    alert = ctx.getString(R.string.Network_problem_occurred_while_in_progressD) + " " + ctx.getString(R.string.Try_again_laterD);
                                } else {
                                    alert = ctx.getString(R.string.Network_connection_problem_occurred_while_in_progressD) + " " + ctx.getString(R.string.Try_again_laterD);
                                }

                                summary = (trackerName.length() > 0) ? trackerName : ctx.getString(R.string.RB_Not_Set_RB);

                                Intent notificationIntent = new Intent(ctx, TransparentActivity.class);
                                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                notificationIntent.setAction(Intent.ACTION_MAIN);
                                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                                int notiKey16;
                                notiKey16 = (int) AppUtils.getNotificationKeyByName(ctx, trackerName);
                                int nfyKey = 1000 * notiKey16 + 2;

                                Bundle extras = new Bundle();
                                extras.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", nfyKey);
                                notificationIntent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extras);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    application.getPreferenceHelper().showNotification(nfyKey, 2, trackerPhotoFile, title, alert, summary, 0L, notificationIntent);
                                }
                                else {
                                    NotificationHelper.show(ctx, nfyKey, 2, trackerPhotoFile, title, alert, summary, 0L, notificationIntent);
                                }
                            }
                            else {
                                EventBus.getDefault().post(new VolleyResultErrorEvent(onDuty, error, trackerName, trackerObjectId, trackerPhotoFile));
                            }
                        }
                    }
                }
        )  {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = ParseDotComApi.buildHeaders(ctx);
                headers.put("X-Parse-Session-Token", ((MyApplication) ctx.getApplicationContext()).getAuthToken());
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0f));
        RequestQueues.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Mode-one deletion. It DELETEs the tracker record and on success clears everything held for
     * it: notification types 0 to 114, scheduled actions, privacy, registration, pairing-state,
     * flag, status, Ssst and Sscad entries, then the tracker row and its waypoints. A 404 reply
     * runs the same cleanup but sends no release push. Other HTTP errors keep the row under the
     * constant id "DLTPNDBJCTIDETEL" and drop its waypoints. With no reply, only a dialog is
     * shown.
     */
    public void deleteTrackerRemotely(final Context ctx, final String authToken, final TrackerItem item, final boolean sendRelease, final boolean showProgress) {
        final MyApplication application = (MyApplication) ctx.getApplicationContext();
        if (!application.isModeOne()) return;

        String urlString = COMMON_STATIC_VALUES.TRACKER_CLASS_URL + "/" + item.objectId;

        RequestQueues.getInstance(ctx.getApplicationContext()).getRequestQueue();

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE, urlString, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Notification types 61 and 62 are cancelled by item before the id-keyed
                        // sweep below.
                        AppUtils.cancelTrackerNotification(ctx, 61, item);
                        AppUtils.cancelTrackerNotification(ctx, 62, item);
                        // A null version clears the stored update version for this tracker.
                        application.putSwUpdateVersion(item.objectId, null);
                        application.removePrangstsEntry(item.objectId);
                        // The id-keyed cleanup runs only when the local id is found; 0 skips it.
                        int notiKey = (int) AppUtils.findIdByObjectId(ctx, item.objectId);
                        if (notiKey != 0) {
                            if (TopLevelOverallReceiver.hasScheduledAction(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", notiKey)) {
                                TopLevelOverallReceiver.cancelActionAlarm(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", notiKey);
                            }
                            if (TopLevelOverallReceiver.hasScheduledAction(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", notiKey)) {
                                TopLevelOverallReceiver.cancelActionAlarm(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", notiKey);
                            }
                            TrackerItem trackerItem = AppUtils.findTrackerItemById(ctx, notiKey);
                            // Read before removePrivacyPermission below, which clears the value
                            // being tested.
                            boolean routeTracking = application.isPrivacyGranted(notiKey);
                            // Cancel every notification type of this tracker
                            for (int type = 0; type <= 114; type++) {
                                AppUtils.cancelNotification(ctx, type, notiKey);
                            }
                            // Privacy and registration entries are keyed by local id; the other
                            // removals use the object id.
                            application.removePrivacyPermission(notiKey);
                            application.putRegistrationStatus(notiKey, null);
                            if (trackerItem != null) {
                                application.removePrangstsEntry(trackerItem.objectId);
                                application.removeTrackerFlag(trackerItem.objectId);
                                if (TopLevelOverallReceiver.hasScheduledAction(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_NNSWRDPRNGRQLRMQGD", notiKey)) {
                                    TopLevelOverallReceiver.cancelActionAlarm(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_NNSWRDPRNGRQLRMQGD", notiKey);
                                }
                                if (TopLevelOverallReceiver.hasScheduledAction(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_NNXSTNTPRNGRQLRMMQGT", notiKey)) {
                                    TopLevelOverallReceiver.cancelActionAlarm(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_NNXSTNTPRNGRQLRMMQGT", notiKey);
                                }
                                application.removeTrackerStatus(trackerItem.objectId);
                                application.removeSsstTime(trackerItem.objectId);
                                application.removeSscadEntry(trackerItem.objectId);
                            }
                            // With privacy granted for this id, SystemEvent(13, -11, objectId) is
                            // posted. Under the further conditions, TrackerReportService receives
                            // extras 20 and 17.
                            if (routeTracking && trackerItem != null) {
                                EventBus.getDefault().post(new SystemEvent(13, -11, trackerItem.objectId));
                                if (application.isModeTwo() && trackerItem.enfTrkExpTS != 0L && AppUtils.isServiceRunning(ctx, TrackerReportService.class)) {
                                    Intent intent = new Intent(ctx, TrackerReportService.class);
                                    intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                                    intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 17);
                                    AppUtils.startServiceCompat(ctx, intent, tag + "1");
                                }
                            }
                        }
                        // Deletion matches name, phone and object id together, so a row whose name
                        // or phone changed locally is not removed.
                        String whereClause = "name=? AND tel_num=? AND object_id=?";
                        String[] whereArgs = new String[] { String.valueOf(item.trackerName), String.valueOf(item.trackerTelNumber), String.valueOf(item.objectId) };
                        ctx.getContentResolver().delete(TrackerContentUri.contentUri, whereClause, whereArgs);
                        // Waypoints are removed by object id alone.
                        String wayPointsWhereClause = "trackeritemobjectid=?";
                        ctx.getContentResolver().delete(WaypointContentUri.contentUri, wayPointsWhereClause, new String[] { String.valueOf(item.objectId) });
                        // No release push is sent when the tracker has no username, since it has
                        // no account to reach.
                        if (sendRelease) {
                            if (TextUtils.isEmpty(item.trackerUsername)) {
                                item.billingData.getPairingState();
                            } else {
                                ParseDotComApi2.this.sendPairingReleasedPush(ctx, authToken, item);
                            }
                        }
                        // Progress feedback requires ctx to be an Activity with the progress
                        // layout.
                        if (showProgress) {
                            CustomToast.showLong(ctx.getApplicationContext(), ctx.getString(R.string.DeletedD));
                            Activity activity = (Activity) ctx;
                            ProgressBar progressBar = (ProgressBar)activity.getWindow().getDecorView().findViewById(R.id. RL_CONTAINER_LAYOUT_ID).findViewById(R.id. PB_CIRCLE);
                            progressBar.setVisibility(View. GONE);
                            EventBus.getDefault().post(new SystemEvent(5, 1, item.objectId));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                        // Only an HTTP error status is handled; a missing reply falls to the
                        // dialog branch.
                        if (networkResponse != null) {
                            // 404 means the record is already gone on the server, so the local
                            // cleanup runs as on success.
                            if (networkResponse.statusCode == 404) {
                                // The same id-keyed cleanup as on success, except that no release
                                // push follows.
                                int notiKey = (int) AppUtils.findIdByObjectId(ctx, item.objectId);
                                if (notiKey != 0) {
                                    if (TopLevelOverallReceiver.hasScheduledAction(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", notiKey)) {
                                        TopLevelOverallReceiver.cancelActionAlarm(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNTRTRASLRMTNY", notiKey);
                                    }
                                    if (TopLevelOverallReceiver.hasScheduledAction(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", notiKey)) {
                                        TopLevelOverallReceiver.cancelActionAlarm(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_PRVCAVPRMSSNNDNELRMDNY", notiKey);
                                    }
                                    boolean routeTracking = application.isPrivacyGranted(notiKey);
                                    for (int type = 0; type <= 114; type++) {
                                        AppUtils.cancelNotification(ctx, type, notiKey);
                                    }
                                    application.putSwUpdateVersion(item.objectId, null);
                                    application.putRegistrationStatus(notiKey, null);
                                    application.removePrivacyPermission(notiKey);
                                    application.removeTrackerFlag(item.objectId);
                                    if (TopLevelOverallReceiver.hasScheduledAction(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_NNSWRDPRNGRQLRMQGD", notiKey)) {
                                        TopLevelOverallReceiver.cancelActionAlarm(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_NNSWRDPRNGRQLRMQGD", notiKey);
                                    }
                                    if (TopLevelOverallReceiver.hasScheduledAction(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_NNXSTNTPRNGRQLRMMQGT", notiKey)) {
                                        TopLevelOverallReceiver.cancelActionAlarm(ctx, "com.cyvenex.geo_quest.geofamily.action.JACT_NNXSTNTPRNGRQLRMMQGT", notiKey);
                                    }
                                    application.removeTrackerStatus(item.objectId);
                                    application.removeSsstTime(item.objectId);
                                    application.removeSscadEntry(item.objectId);
                                    if (routeTracking) {
                                        EventBus.getDefault().post(new SystemEvent(13, -11, item.objectId));
                                        if (application.isModeTwo() && item.enfTrkExpTS != 0L && AppUtils.isServiceRunning(ctx, TrackerReportService.class)) {
                                            Intent intent = new Intent(ctx, TrackerReportService.class);
                                            intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                                            intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 17);
                                            AppUtils.startServiceCompat(ctx, intent, tag + "2");
                                        }
                                    }
                                }
                                String whereClause = "name=? AND tel_num=? AND object_id=?";
                                String[] whereArgs = new String[] { String.valueOf(item.trackerName), String.valueOf(item.trackerTelNumber), String.valueOf(item.objectId) };
                                ctx.getContentResolver().delete(TrackerContentUri.contentUri, whereClause, whereArgs);
                                String wayPointsWhereClause = "trackeritemobjectid=?";
                                ctx.getContentResolver().delete(WaypointContentUri.contentUri, wayPointsWhereClause, new String[] { String.valueOf(item.objectId) });
                                // Cleanup finishes by removing the pairing-state entry, as on
                                // success.
                                application.removePrangstsEntry(item.objectId);
                                if (showProgress) {
                                    CustomToast.showLong(ctx.getApplicationContext(), ctx.getString(R.string.DeletedD));
                                }
                            } else {
                                // Mark the tracker as pending deletion so the change can be applied later
                                String objectId = item.objectId;
                                String whereClause = "name=? AND tel_num=? AND object_id=?";
                                String[] whereArgs = new String[] { String.valueOf(item.trackerName), String.valueOf(item.trackerTelNumber), String.valueOf(item.objectId) };
                                // The row keeps its name and phone but takes the constant id, so
                                // the final SystemEvent(5, 0, ...) below carries that id.
                                item.objectId = "DLTPNDBJCTIDETEL";
                                ctx.getContentResolver().update(TrackerContentUri.contentUri, item.getContentValues(), whereClause, whereArgs);
                                String wayPointsWhereClause = "trackeritemobjectid=?";
                                // Waypoints are dropped using the id the row had before the
                                // change.
                                ctx.getContentResolver().delete(WaypointContentUri.contentUri, wayPointsWhereClause, new String[] { String.valueOf(objectId) });
                                application.removePrangstsEntry(objectId);
                                if (showProgress) {
                                    AppUtils.showOkDialog(ctx, ctx.getString(R.string.Network_Alert),
                                            ctx.getString(R.string.Network_problem_occurred_while_in_progressD) + " "
                                            + ctx.getString(R.string.SENTENCE_The_change_will_be_automatically_applied));
                                }
                            }
                        } else if (showProgress) {
                            // With no reply nothing local changes; only the connection dialog is
                            // shown.
                            AppUtils.showOkDialog(ctx, ctx.getString(R.string.Network_Connection_Problem),
                                    ctx.getString(R.string.Network_connection_problem_occurred_while_in_progressD) + " "
                                    + ctx.getString(R.string.Try_again_laterD));
                        }
                        // Every failure ends by hiding the progress circle and posting
                        // SystemEvent(5, 0, ...), even after a 404 cleanup.
                        if (showProgress) {
                            Activity activity = (Activity) ctx;
                            ProgressBar progressBar = (ProgressBar)activity.getWindow().getDecorView().findViewById(R.id. RL_CONTAINER_LAYOUT_ID).findViewById(R.id. PB_CIRCLE);
                            progressBar.setVisibility(View. GONE);
                            EventBus.getDefault().post(new SystemEvent(5, 0, item.objectId));
                        }
                    }
                }
        )  {
            @Override
            public Map<String, String> getHeaders() {
                // No body is sent, so only the session token is added.
                Map<String, String> headers = ParseDotComApi.buildHeaders(ctx);
                headers.put("X-Parse-Session-Token", authToken);
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0f));
        RequestQueues.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * DELETEs this user's account record with the stored session token. On success, mode one
     * deletes its trackers by controller_username along with all waypoints and clears GPPLK_LAST.
     * Mode two deletes the tracker row with this username and its waypoints, or all waypoints when
     * several rows match. Login status then becomes 2, the identity fields are blanked and the
     * withdrawn timestamp is set to "0". Failures are ignored.
     */
    public void deleteAccount(final Context ctx, final MyApplication application) {
        String userObjectId = application.getUserObjectId();
        final String authToken = application.getAuthToken();
        String urlString = COMMON_STATIC_VALUES.USER_CLASS_URL + "/" + userObjectId;

        RequestQueues.getInstance(ctx.getApplicationContext()).getRequestQueue();

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE, urlString, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Tables are cleared before the identity fields below, so the username in
                        // these where clauses is still set.
                        if (application.isModeOne()) {
                            String[] projection = new String[] { "_id" };
                            String whereClause = "controller_username=?";
                            String[] whereArgs = new String[] { String.valueOf(application.getUsername()) };
                            Cursor trItemCursor = ctx.getContentResolver().query(TrackerContentUri.contentUri, projection,
                                    whereClause, whereArgs, null, null);
                            if (trItemCursor != null) {
                                // Waypoints are wiped table-wide only when at least one tracker
                                // row matched.
                                if (trItemCursor.getCount() > 0) {
                                    ctx.getContentResolver().delete(TrackerContentUri.contentUri, whereClause, whereArgs);
                                    ctx.getContentResolver().delete(WaypointContentUri.contentUri, null, null);
                                }
                                trItemCursor.close();
                            }
                            PrefsHelper.putString(ctx.getApplicationContext(), "GPPLK_LAST", "");
                        } else if (application.isModeTwo()) {
                            // object_id is read so that only this tracker's waypoints are deleted.
                            String[] projection = new String[] { "object_id", "pairing_state" };
                            String whereClause = "username=?";
                            String[] whereArgs = new String[] { String.valueOf(application.getUsername()) };
                            Cursor trItemCursor = ctx.getContentResolver().query(TrackerContentUri.contentUri, projection,
                                    whereClause, whereArgs, null, null);
                            if (trItemCursor != null) {
                                int counter = trItemCursor.getCount();
                                // A single row deletes only its own waypoints.
                                if (counter == 1) {
                                    trItemCursor.moveToFirst();
                                    String objectId = trItemCursor.getString(trItemCursor.getColumnIndexOrThrow("object_id"));
                                    trItemCursor.getInt(trItemCursor.getColumnIndexOrThrow("pairing_state"));
                                    ctx.getContentResolver().delete(TrackerContentUri.contentUri, whereClause, whereArgs);
                                    String wayPointsWhereClause = "trackeritemobjectid=?";
                                    ctx.getContentResolver().delete(WaypointContentUri.contentUri, wayPointsWhereClause, new String[] { String.valueOf(objectId) });
                                } else if (counter > 1) {
                                    // Several rows wipe every waypoint instead of deleting per
                                    // object id.
                                    ctx.getContentResolver().delete(TrackerContentUri.contentUri, whereClause, whereArgs);
                                    ctx.getContentResolver().delete(WaypointContentUri.contentUri, null, null);
                                }
                                trItemCursor.close();
                            }
                        }
                        // Login status 2 is set first, then username, object id, token and phone
                        // are blanked.
                        application.setLoginStatus(2);
                        application.setUsername("");
                        application.setUserObjectId("");
                        application.setAuthToken("");
                        application.setPhoneNumber("");
                        CustomToast.showLong(ctx.getApplicationContext(), ctx.getString(R.string.Deleted_accountD_Create_your_account_againD));
                        // Stored as "0", which sendPush's listeners treat as no withdrawal, so
                        // command 22 is not chosen afterwards.
                        application.setWithdrawnTimestamp(String.valueOf(0L));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                    }
                }
        )  {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = ParseDotComApi.buildHeaders(ctx);
                headers.put("X-Parse-Session-Token", authToken);
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0f));
        RequestQueues.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }
}
