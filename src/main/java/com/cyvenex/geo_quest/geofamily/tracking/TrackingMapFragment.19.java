package com.cyvenex.geo_quest.geofamily.tracking;

import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.c_2;
import androidx.loader.app.a_2;

import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.parse.Parse;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import events.VolleyResultErrorEvent;
import events.VolleyResultOkEvent;
import app.settings.PrefsHelper;
import theme.ThemeColors;
import app.util.AppUtils;
import app.util.CustomToast;

import w4.f_2;

/**
 * Map screen for one tracker. It is also the callback target for the dialogs it opens, and it
 * reacts to network result events only while the app is in the foreground.
 */
public class TrackingMapFragment extends SupportMapFragment implements e_2, c_2, com.google.android.gms.maps.c_2.g_2,
    com.google.android.gms.maps.c_2.h_2, com.google.android.gms.maps.c_2.k_2, AdapterView.OnItemSelectedListener,
    View.OnTouchListener, View.OnClickListener, a_2.a_3<Cursor>,
    com.google.android.gms.maps.c_2.i_2,
    com.google.android.gms.maps.c_2.d_2, DateTimeRangeSelectionDialogFragment.OnDateTimeRangeListener,
    SeekBar.OnSeekBarChangeListener,
    IntervalDurationSetupDialogFragment.OnIntervalDurationListener,
    RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener, LocationSmsDialogFragment.OnLocationSmsListener,
    DatePickerDialog.OnDateSetListener, SosReceivedDialogFragment.OnSosReceivedListener,
    DocumentDialogFragment.OnDocumentDialogFragListener {
    private com.google.android.gms.maps.model.d_2 pulseMarker;
    private LatLng lastLatLng;
    private ValueAnimator animator;
    private int viewMode;
    private ViewGroup controlContainer;
    private com.google.android.gms.maps.c_2 googleMap;
    private com.google.android.gms.location.e_2 locationClient;
    private List<com.google.android.gms.maps.model.d_2> liveMarkers;
    private ImageButton actionButton;
    private List<com.google.android.gms.maps.model.d_2> markers;
    public View streetViewPanel;
    private List<com.google.android.gms.maps.model.c_2> circles;
    private Menu optionsMenu;
    private ProgressBar progressBar;
    private MessageHandler handler;
    private Location lastLocation;
    private TextView infoText;
    private LinearLayout controlsLayout;
    private ImageView statusIcon;
    // Kept so that the SMS dialog is not opened twice
    private LocationSmsDialogFragment smsDialog;
    private androidx.fragment.app.c_2 activityPermissionDialog = null;
    private androidx.fragment.app.c_2 childFragment = null;
    private androidx.fragment.app.c_2 locationPermissionDialog = null;
    private androidx.fragment.app.c_2 crossLocationPermissionDialog = null;
    private androidx.fragment.app.c_2 serviceExpiredDialog = null;
    private TrackerItem trackerItem = null;
    private Snackbar pairingSnackbar = null;
    ArrayList<WayPoint> wayPoints = new ArrayList<>();
    private boolean isRefreshing = false;
    /**
     * A value of 0 means no playback is running. A delete request resets it to 0 together with
     * routeIndex and playbackStarted.
     */
    private int playState = 0;
    private int routeIndex = 0;
    private boolean playbackStarted = false;
    private Snackbar statusSnackbar = null;

    public static TrackingMapFragment newInstance() {
        TrackingMapFragment fragment = new TrackingMapFragment();
        return fragment;
    }

    /**
     * Builds one alert text from two choices. If event.error.n is set, it uses the "in progress"
     * wording; otherwise it uses the "connection" wording. A non-empty event.message is put in
     * front, for example "Timeout - <problem> <try again>".
     */
    @t7.m_2
    public void onVolleyResultErrorEvent(VolleyResultErrorEvent event) {
        if (J0() == null) {
            return;
        }

        MyApplication mApplication = (MyApplication) (J0().getApplicationContext());
        // Events are ignored while the activity is not in the foreground
        if (mApplication.isActivityVisible() == false) {
            return;
        }

        String title = k1(R.string.Network_Alert);
        String msg;

        if (event.error.n != null) {
            if (!TextUtils.isEmpty(event.message)) {
                msg = event.message + " - " + k1(R.string.Network_problem_occurred_while_in_progressD) + " " + k1(R.string.Try_again_laterD);
            } else {
                msg = k1(R.string.Network_problem_occurred_while_in_progressD) + " " + k1(R.string.Try_again_laterD);
            }
        } else {
            if (!TextUtils.isEmpty(event.message)) {
                msg = event.message + " - " + k1(R.string.Network_connection_problem_occurred_while_in_progressD) + " " + k1(R.string.Try_again_laterD);
            } else {
                msg = k1(R.string.Network_connection_problem_occurred_while_in_progressD) + " " + k1(R.string.Try_again_laterD);
            }
        }

        // Only connection types 1, 3, 9, 10, 12 and 103 produce anything visible. Any other type
        // is dropped silently.
        switch (event.connectionType) {
            case 1:
            case 3:
                // Types 1 and 3 respect the application-wide suppression flag. Types 9, 10 and 12
                // always show the dialog.
                if (mApplication.isErrorDialogSuppressed() == false) {
                    AppUtils.showAlertDialog(J0(), title, msg);
                }
                break;
            case 103:
                String trackerObjId = event.objectId;

                // A pairing failure for a tracker other than the one on screen is ignored. Without
                // this check, a stale result would put a banner over the wrong tracker.
                if (trackerItem == null || !trackerItem.objectId.equals(trackerObjId)) {
                    return;
                }

                View view = m1();

                if (view != null) {
                    pairingSnackbar = Snackbar.g0(view,
                            k1(R.string.Pairing_was_not_successfulD_Please_try_BPairing_RequestB_againD)
                                    + "\n" + k1(R.string.Make_sure_the_counterpart_user_has_signed_up_as_BTrackerB_role_and_logged_inC_then_try_the_Pairing_Request_againD),
                            Snackbar.LENGTH_INDEFINITE);
                    pairingSnackbar.S();

                    // The error text is long, so the line limit is raised to 6 to keep it from
                    // being cut off.
                    TextView textView = (TextView) pairingSnackbar.B().
                            findViewById(R.id.snackbar_text);
                    textView.setMaxLines(6);
                }
                break;
            case 9:
            case 10:
            case 12:
                progressBar.setVisibility(View.INVISIBLE);

                AppUtils.showAlertDialog(J0(), title, msg);
                break;
        }
    }

    @t7.m_2
    public void onVolleyResultOkEvent(VolleyResultOkEvent event) {
        MyApplication mApplication = (MyApplication) (Parse.getApplicationContext());
        // Events are ignored while the activity is not in the foreground
        if (mApplication.isActivityVisible() == false) {
            return;
        }

        switch (event.connectionType) {
            case 103:
                String trackerObjId = event.objectId;

                // A successful pairing only clears the banner when it belongs to the tracker on
                // screen.
                if (trackerItem == null || !trackerItem.objectId.equals(trackerObjId)) {
                    return;
                }

                if (pairingSnackbar != null) {
                    pairingSnackbar.r();
                }
                break;
        }
    }

    @Override
    public void onCancel() {
        // Clears the pulse marker and the stored point together, so lastLatLng never refers to a
        // marker that has been removed.
        if (pulseMarker != null) {
            pulseMarker.g();
            pulseMarker = null;
        }

        lastLatLng = null;
    }

    @Override
    public void r0(LatLng latLng) {
        if (trackerItem == null) {
            return;
        }

        if (C0() == null || J0() == null) {
            return;
        }

        // Clears the street view, the status banner and any running animation before the new pulse
        // marker is placed. Only one pulse marker exists at a time.
        if (streetViewPanel.getVisibility() == View.VISIBLE) {
            hideStreetView();
        }

        if (statusSnackbar != null) {
            statusSnackbar.r();
            statusSnackbar = null;
        }

        if (animator != null) {
            animator.cancel();
        }

        // clear the previous pulse marker
        if (pulseMarker != null) {
            pulseMarker.g();
            pulseMarker = null;
        }

        // The normalized point is used for both the marker and the SMS dialog, so the two always
        // show the same position.
        lastLatLng = AppUtils.normalizeLatLng(latLng);
        pulseMarker = addPulseMarker(lastLatLng, 1.0f, R.drawable.ic_dot);

        ArrayList<SmsRecipient> smsRecipients = new ArrayList<>();

        String sortOrder = null;
        MyApplication mApplication = (MyApplication) J0().getApplicationContext();
        // The default sort type is 2 (by _id). Any value other than 1 or 2 leaves sortOrder null,
        // and the provider's default order applies.
        int sortType = PrefsHelper.getInt(J0(), "TRACKER_LIST_SORT_TYPE", 2);

        if (sortType == 1) {
            sortOrder = "name ASC";
        } else if (sortType == 2) {
            sortOrder = "_id ASC";
        }
        //projection
        String[] projection = {"name", "tel_num"};
        //selection
        String selection = "controller_username=?";
        //selectionArgs
        String[] selectionArgs = {String.valueOf(mApplication.getUsername())};

        Cursor cursor = null;
        //cursor
        ContentResolver resolver;

        resolver = J0().getContentResolver();
        cursor = resolver.query(TrackerContentUri.contentUri, projection, selection, selectionArgs, sortOrder, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                String trackerName;
                String trackerTelNum;
                boolean selected;
                // Recipient ids start at 1 and follow cursor order. Every row whose name equals
                // the current tracker's name is marked selected, so duplicate names are all
                // preselected.
                int id = 1;
                do {
                    trackerName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    trackerTelNum = cursor.getString(cursor.getColumnIndexOrThrow("tel_num"));

                    selected = trackerItem.trackerName.equals(trackerName);

                    SmsRecipient smsRecipient = new SmsRecipient();
                    smsRecipient.id = id++;
                    smsRecipient.name = trackerName;
                    smsRecipient.phoneNumber = trackerTelNum;
                    smsRecipient.selected = selected;

                    smsRecipients.add(smsRecipient);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        FragmentManager fm = C0().H();
        // The tag lookup stops a second SMS dialog from opening while one is already attached, for
        // example after a quick double tap.
        if (fm.i0("lcsmsnddlgtnmgtgddsn") == null) {
            smsDialog = LocationSmsDialogFragment.newInstance(smsRecipients, lastLatLng);
            smsDialog.y3(fm, "lcsmsnddlgtnmgtgddsn");
        }
    }

    @Override
    public void onDeleteRangeSelected(long timeMillisStart, long timeMillisEnd) {
        if (trackerItem == null) {
            showTimedWarning(k1(R.string.No_tracker_is_availableD));

            return;
        }

        // Nothing is deleted for these two objectId values, and no confirmation is shown.
        if (trackerItem.objectId.equals("DDPNDNGBJCTIDDDA") || trackerItem.objectId.equals("DLTPNDBJCTIDETEL")) {
            return;
        }

        // Stop a running playback before its data is deleted
        if (playState != 0) {
            cancelRefreshTask();
            clearWayPointOverlays();
            AppUtils.resetViews(controlContainer);

            routeIndex = 0;
            playState = 0;

            playbackStarted = false;
        }

        deleteTrackDataInRange(timeMillisStart, timeMillisEnd);

        showTimedWarning(k1(R.string.DeletedD));
    }

    @Override
    public void t0(LatLng latLng) {
        // By precedence this reads viewMode == 1 || (viewMode == 2 && controls hidden). In mode 2
        // the banner stays while the controls are visible.
        if (viewMode == 1 || viewMode == 2 && controlContainer.getVisibility() != View.VISIBLE) {
            View view = m1();
            if (view == null) {
                return;
            }

            if (statusSnackbar != null) {
                statusSnackbar.r();
                statusSnackbar = null;
            }
        }
    }

    @Override
    public void onPositive(int dialogType) {
        if (C0() == null || J0() == null) {
            return;
        }

        switch (dialogType) {
            // Cases 2, 3 and 4 all open this app's system settings page.
            case 2: {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", C0().getPackageName(), null);
                intent.setData(uri);

                f3(intent);
                break;
            }
            case 3: {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", C0().getPackageName(), null);
                intent.setData(uri);

                f3(intent);
                break;
            }
            case 4: {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", C0().getPackageName(), null);
                intent.setData(uri);

                f3(intent);
                break;
            }
            case 5: {
                if (trackerItem == null) {
                    return;
                }

                MyApplication mApplication = (MyApplication) (C0().getApplicationContext());
                int trackerSosKeptReqType = (int) (AppUtils.getSosRequestType(J0(), trackerItem.objectId));

                // If no SOS request is kept for this tracker, there is nothing to cancel. The
                // cancel menu item is hidden and the banner returns to its idle state.
                if (mApplication.getSosRequest(trackerSosKeptReqType) == null) {
                    if (optionsMenu != null) {
                        optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(false);
                    }

                    // Banner priority: outside the permitted day/time range first, then a running
                    // timer (enfTrkExpTS still in the future). Otherwise the banner is hidden.
                    if (!trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                        statusIcon.setImageResource(R.drawable.ic_visibility_off_24dp);
                        statusIcon.setColorFilter(ThemeColors.ICON_COLOR);
                        controlsLayout.setBackgroundColor(ThemeColors.BANNER_BACKGROUND_COLOR);
                        controlsLayout.setVisibility(View.VISIBLE);
                    } else if (trackerItem.enfTrkExpTS > System.currentTimeMillis()) {
                        statusIcon.setImageResource(R.drawable.ic_timer_24dp);
                        statusIcon.setColorFilter(ThemeColors.ICON_COLOR);
                        controlsLayout.setBackgroundColor(ThemeColors.BANNER_BACKGROUND_COLOR);
                        controlsLayout.setVisibility(View.VISIBLE);
                    } else {
                        controlsLayout.setVisibility(View.INVISIBLE);
                    }

                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Not_doneD));
                    return;
                }

                if (AppUtils.isNetworkAvailable(J0()) == false) {
                    CustomToast.showLong(J0().getApplicationContext(),
                            k1(R.string.Network_connection_problemD_Try_again_laterD));

                    return;
                }

                boolean isServicePeriodExpired = false;
                // If the expiry check throws, the tracker is treated as not expired and the
                // cancellation is still sent.
                try {
                    isServicePeriodExpired = trackerItem.isServicePeriodExpired();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (isServicePeriodExpired == true) {
                    serviceExpiredDialog = showRotateDialog("SRVCXPRDLGFRGMNTTGTGYE", 7, R.string.Alert, R.string.SENTENCE_The_service_period_for_the_tracker_has_expired, R.string.Button_OK, 0);
                    return;
                }

                // The progress bar is shown only after the push is handed off. Every earlier
                // return leaves it as it was.
                new ParseDotComApi2().sendSosCancelPush(J0(), mApplication.getAccount(), trackerItem);
                progressBar.setVisibility(View.VISIBLE);

                break;
            }
            case 6: {
                ((MainActivity) C0()).openTrackerList();
                break;
            }
            case 7: {
                ((MainActivity) C0()).exitActivity();
                break;
            }
        }
    }

    @Override
    public void onNeutral(int dialogType) {
        if (C0() == null) {
            return;
        }
    }

    @Override
    public void onNegative(int dialogType) {
        if (C0() == null) {
            return;
        }
    }

    @Override
    public boolean z() {
        if (C0() == null) {
            return false;
        }

        if (googleMap == null) {
            return false;
        }

        if (requestPermissionsForMode(16)) {
            // While live markers are present, the last-location request is not made.
            if (liveMarkers.size() > 0) {
                return false;
            }

            // Stays true unless the last-location request reports a failure
            final AtomicBoolean mRet = new AtomicBoolean(true);
            w4.i_2 lastLocationTask = locationClient.t();
            TrackingMapFragment fragment = this;
            lastLocationTask.g(C0(), (f_2<Location>) location -> fragment.updateLastLocation(mRet, location));
            lastLocationTask.d(C0(), e -> markFailed(mRet, e));

            return mRet.get();
        }

        return false;
    }

    /**
     * Maps a marker type and whether it marks an area entry to an icon URL. Types 0, 1, 2 and 7
     * share one color, and 3 and 6 another. Unknown types give "". Keep this grouping in step with
     * markerIconName.
     */
    private String markerIconUrl(int markerType, boolean isEnterArea) {
        switch (markerType) {
            case 0:
            case 7:
            case 1:
            case 2: {
                return isEnterArea ? "https://maps.google.com/mapfiles/kml/paddle/blu-stars.png"
                        : "https://maps.google.com/mapfiles/kml/paddle/blu-blank.png";
            }
            case 3:
            case 6: {
                return isEnterArea ? "https://maps.google.com/mapfiles/kml/paddle/grn-stars.png"
                        : "https://maps.google.com/mapfiles/kml/paddle/grn-blank.png";
            }
            case 4: {
                return "https://maps.google.com/mapfiles/kml/pushpin/pink-pushpin.png";
            }
            case 5: {
                return "https://maps.google.com/mapfiles/kml/paddle/pink-blank.png";
            }
        }

        return "";
    }

    /**
     * Uses the same type grouping as markerIconUrl, giving local icon names. Unknown types give
     * "".
     */
    private String markerIconName(int markerType, boolean isEnterArea) {
        switch (markerType) {
            case 0:
            case 7:
            case 1:
            case 2: {
                return isEnterArea ? "blue_star_marker" : "blue_marker";
            }
            case 3:
            case 6: {
                return isEnterArea ? "green_star_marker" : "green_marker";
            }
            case 4: {
                return "pickup_marker";
            }
            case 5: {
                return "red_marker";
            }
        }

        return "";
    }

    /**
     * Scales icons linearly from a base that shrinks as count grows, up to 1.0 at index == count.
     * For example, count 10 and index 5 give 0.56 + 5 * 0.44 / 10 = 0.78. count must be positive:
     * 0 makes the division produce NaN or Infinity.
     */
    private float scaleForCount(int count, int index) {
        float BASE_CUSTOM_ICON_SCALE = 0f;

        if (count <= 5) {
            BASE_CUSTOM_ICON_SCALE = 0.62f;
        } else if (count <= 20) {
            BASE_CUSTOM_ICON_SCALE = 0.56f;
        } else if (count <= 40) {
            BASE_CUSTOM_ICON_SCALE = 0.52f;
        } else if (count <= 80) {
            BASE_CUSTOM_ICON_SCALE = 0.47f;
        } else if (count <= 160) {
            BASE_CUSTOM_ICON_SCALE = 0.40f;
        } else if (count <= 360) {
            BASE_CUSTOM_ICON_SCALE = 0.35f;
        } else {
            BASE_CUSTOM_ICON_SCALE = 0.30f;
        }

        return BASE_CUSTOM_ICON_SCALE + index * (1.0f - BASE_CUSTOM_ICON_SCALE) / count;
    }

    /**
     * Ranks below count grow from the base toward 0.68 but never reach it. index >= count switches
     * the top to 1.0, so index == count gives exactly 1.0. For example, count 10 and index 5 give
     * 0.40 + 5 * 0.28 / 10 = 0.54. count must be positive.
     */
    private float scaleForRank(int count, int index) {
        float BASE_CUSTOM_ICON_SCALE = 0f;

        if (count <= 5) {
            BASE_CUSTOM_ICON_SCALE = 0.42f;
        } else if (count <= 20) {
            BASE_CUSTOM_ICON_SCALE = 0.40f;
        } else if (count <= 30) {
            BASE_CUSTOM_ICON_SCALE = 0.38f;
        } else {
            BASE_CUSTOM_ICON_SCALE = 0.36f;
        }

        float ICON_MAX_SCALE = (index < count) ? 0.68f : 1.0f;

        return BASE_CUSTOM_ICON_SCALE + index * (ICON_MAX_SCALE - BASE_CUSTOM_ICON_SCALE) / count;
    }

    private void setLastLocation(Location location) {
        this.lastLocation = location;
    }

    private static void ignoreException(Exception e) {
    }

    private static void markFailed(final AtomicBoolean mRet, Exception e) {
        mRet.set(false);
    }

    @Override
    public void onNegativeIntervalDuration(int value) {
    }

    @Override
    public void P(m0.c_2<Cursor> loader) {
        loader.j();
    }

    @Override
    public void X1() {
        super.X1();
    }

    @Override
    public void onNothingSelected(AdapterView<?> view) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar == null) {
            return;
        }
        seekBar.getId();
    }

    @Override
    public void onSosDialogResult(int value) {
    }

    @Override
    public void onDocumentDialogResult(int value) {
    }

    /**
     * Holds the fragment only weakly, so queued playback messages never keep a closed fragment
     * alive. Messages that arrive after it is collected are dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<TrackingMapFragment> fragmentRef;

        public MessageHandler(Looper looper, TrackingMapFragment fragment) {
            super(looper);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            TrackingMapFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onPlaybackTick(message);
            }
        }
    }
}
