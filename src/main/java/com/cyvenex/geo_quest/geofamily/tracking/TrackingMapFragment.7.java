package com.cyvenex.geo_quest.geofamily.tracking;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.lifecycle.c_2;
import androidx.loader.app.a_2;

import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.trackeritself.PickupInfoWindowAdapter;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e_2;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.parse.Parse;
import app.settings.PrefsHelper;
import res.ThemeColors;
import app.util.AppUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Map fragment that also receives the callbacks of its dialogs, loaders, seek bar and touch
 * events. All map drawing goes through googleMap, so every drawing path returns early or needs it
 * set first.
 */
public class TrackingMapFragment extends SupportMapFragment implements e_2, c_2, com.google.android.gms.maps.c_2.g_2, com.google.android.gms.maps.c_2.h_2, com.google.android.gms.maps.c_2.k_2, AdapterView.OnItemSelectedListener, View.OnTouchListener, View.OnClickListener, a_2.a_3<Cursor>, com.google.android.gms.maps.c_2.i_2, com.google.android.gms.maps.c_2.d_2, DateTimeRangeSelectionDialogFragment.OnDateTimeRangeSelectionListener, SeekBar.OnSeekBarChangeListener, IntervalDurationSetupDialogFragment.OnIntervalDurationListener, RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener, LocationSmsDialogFragment.OnLocationSmsListener, DatePickerDialog.OnDateSetListener, SosReceivedDialogFragment.OnSosReceivedListener, DocumentDialogFragment.OnDocumentDialogFragListener {

    private TrackerItem trackerItem = null;

    private boolean isRefreshing = false;
    /**
     * While 0, updateMapContents may still move the camera outside playback.
     */
    private long lastUpdateTime2 = 0;
    private Location lastLocation;
    private LatLng lastLatLng;
    private LatLng lastLatLng2;

    private com.google.android.gms.maps.model.d_2 currentPolyline;
    private ValueAnimator animator;
    private int pendingCount = 0;

    private Snackbar pairingSnackbar = null;

    private androidx.fragment.app.c_2 activityPermissionDialog = null;

    /**
     * 0 means no playback. 2 makes updateMapContents resume polling.
     */
    private int playState = 0;
    /**
     * Index into wayPoints up to which the route is drawn during playback.
     */
    private int routeIndex = 0;


    private List<com.google.android.gms.maps.model.d_2> mapMarkers;
    private List<com.google.android.gms.maps.model.c_2> mapCircles;
    private List<com.google.android.gms.maps.model.e_2> mapPolylines;
    private final ArrayList<WayPoint> wayPoints = new ArrayList<>();
    private final ArrayList<WayPoint> historyWayPoints = new ArrayList<>();
    ArrayList<WayPoint> wayPoints2 = new ArrayList<>();
    ArrayList<WayPoint> pendingPoints = new ArrayList<>();

    /**
     * One Timer serves all polling tasks; only timerTask is replaced.
     */
    private final Timer timer = new Timer();
    private TimerTask timerTask = null;
    private int counterT1 = 0;
    private long selectedTimeStamp = 0;

    private boolean initialStateLoaded = false;
    private int viewMode;
    private LinearLayout controlsLayout;
    private ImageView statusIcon;
    private TextView statusText2;
    private ImageButton calendarButton, callButton, messageButton, directionsButton, centerButton, playButton;
    private ProgressBar progressBar2;
    public View infoPanel;
    private TrackingHandler handler;
    private View idleTopPanel, activePanel, callLayout;

    private com.google.android.gms.maps.c_2 googleMap;

    private void updateMapContents() {

        if (C0() == null) {
            return;
        }

        if (googleMap == null) {
            return;
        }

        // Location fallback order: the live fix, which is also saved for later; then the saved
        // one; then ThemeColors.DEFAULT_LOCATION. userLocation is never null after this.
        LatLng userLocation;
        if (lastLocation != null) {
            userLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            PrefsHelper.saveLastLocation(C0(), userLocation);
        } else {
            userLocation = PrefsHelper.getLastLocation(C0());
            if (userLocation == null) {
                userLocation = ThemeColors.DEFAULT_LOCATION;
            }
        }

        if (trackerItem != null) {

            // During playback, markers and circles are removed and the zones are redrawn, because
            // mapCircles only holds drawn zone circles.
            if (playState != 0) {

                for (com.google.android.gms.maps.model.d_2 marker : mapMarkers) {
                    marker.e();
                    marker.g();

                }

                for (com.google.android.gms.maps.model.c_2 circle : mapCircles) {
                    circle.c();
                }

                mapMarkers.clear();
                mapCircles.clear();

                drawZones(trackerItem);

                refreshProgress();

                // Polling resumes with period counterT1 only while routeIndex is still inside
                // wayPoints. Once the end is reached, the timer is not restarted here.
                if (playState == 2 && routeIndex < wayPoints.size()) {
                    startPolling(counterT1);
                    playButton.setImageResource(R.drawable.ic_pause_36dp);
                    playButton.setColorFilter(ThemeColors.PLAYING_TINT);
                }


                redrawRouteUpTo(routeIndex);
                zoomToWayPoints();

            } else {

                clearRouteOverlays();
                // The camera is moved only while lastUpdateTime2 is 0. It centres on the user only
                // when there are no points, circles or pulse position at all.
                if (lastUpdateTime2 == 0) {
                    if (wayPoints.size() + historyWayPoints.size() + mapCircles.size() == 0 && lastLatLng == null) {
                        zoomToFitPoints(userLocation);
                    } else {
                        zoomToFitPoints(null);
                    }
                }

            }

        } else {
            zoomToFitPoints(userLocation);
        }

        if (lastLatLng != null) {

            // Removes the previous pulse marker before adding a new one, so at most one exists at
            // a time.
            if (currentPolyline != null) {
                currentPolyline.g();
            }

            currentPolyline = addPulseMarker(lastLatLng, 1f, 2131230876);

            // The fade animation starts only when the lookup with this tag returns null. Otherwise
            // the pulse marker stays at full value and is not removed by the animation.
            if (C0().H().i0("lcsmsnddlgtnmgtgddsn") == null) {

                // Fades from 1 to 0.2 over 8000 ms. Only the end callback removes the marker and
                // clears lastLatLng, so a later call does not redraw the same pulse.
                animator = ValueAnimator.ofFloat(1f, 0.2f);
                animator.setDuration(8000);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        if (currentPolyline != null) {
                            currentPolyline.h((float) animation.getAnimatedValue());
                        }
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        //to make sure we only remove marker when animation is ended

                        if (currentPolyline != null) {
                            currentPolyline.g();
                            currentPolyline = null;
                        }

                        lastLatLng = null;

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator.start();

            }

        }

    }

    private void showPairingStatus() {

        // Nothing is shown for statuses other than 1 and 2, or when no status is stored for this
        // tracker.
        if (hasPrngStatus(trackerItem.objectId)) {

            int status = getPrngStatus(trackerItem.objectId);

            if (status == 1) {// 1 means pairing requested before locating tracker,2 means counterpart tracker refuses pairing request
                View view = m1();
                // With no view returned, no snackbar is created and pairingSnackbar keeps its
                // previous value.
                if (view != null) {
                    pairingSnackbar = Snackbar.g0(view, this.k1(R.string.You_are_waiting_for_the_counterpart_tracker_user_to_accept_pairingD), Snackbar.LENGTH_INDEFINITE);
                    pairingSnackbar.S();
                    TextView textView = pairingSnackbar.B().findViewById(R.id.snackbar_text);
                    // Raised to six lines so the longer pairing messages, one joined from two
                    // strings with a newline, are not cut short.
                    textView.setMaxLines(6);
                }

            } else if (status == 2) {

                View view = m1();
                if (view != null) {
                    pairingSnackbar = Snackbar.g0(view, this.k1(R.string.Pairing_was_not_successfulD_Please_try_BPairing_RequestB_againD)+"\n"+this.k1(R.string.Make_sure_the_counterpart_user_has_signed_up_as_BTrackerB_role_and_logged_inC_then_try_the_Pairing_Request_againD), Snackbar.LENGTH_INDEFINITE);
                    pairingSnackbar.S();
                    TextView textView = pairingSnackbar.B().findViewById(R.id.snackbar_text);
                    textView.setMaxLines(6);
                }

            }
        }

    }

    /**
     * enfTrkExpTS is zeroed on temp, a new TrackerItem built from trackerItem, not on trackerItem
     * itself. The progress bar is shown only when the send call did not throw.
     */
    private void requestTrackerUpdate() {

        if (J0() == null) {
            return;
        }

        ParseDotComApi2 api = new ParseDotComApi2();
        try {
            String session = ((MyApplication) J0().getApplicationContext()).getAuthToken();
            TrackerItem temp = new TrackerItem(trackerItem);
            temp.enfTrkExpTS = 0;
            api.sendTrackerRequest(J0(), session, temp, 0, 2, true);
            progressBar2.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            progressBar2.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * A non-null registration status shows the SOS panel whether or not the tracker is inside its
     * permitted time range.
     */
    private void updateStatusPanel(MyApplication application, int trackerId) {

        if (trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {

            String text = null;

            if (application.getRegistrationStatus(trackerId) == null) {
                // inside the locatable time range: show the route tracking expiry, if any
                if (trackerItem.enfTrkExpTS != 0 && trackerItem.enfTrkExpTS > System.currentTimeMillis()) {
                    text = k1(R.string.Current_Route_Tracking) + ": ~ " + AppUtils.getRelativeDateTime(J0(), trackerItem.enfTrkExpTS);
                }

                if (TextUtils.isEmpty(text)) {
                    controlsLayout.setVisibility(View.INVISIBLE);
                    statusText2.setText("");
                    statusText2.setVisibility(View.GONE);
                } else {
                    statusIcon.setImageResource(R.drawable.ic_timer_24dp);
                    statusIcon.setColorFilter(ThemeColors.ICON_TINT);
                    controlsLayout.setBackgroundColor(ThemeColors.INFO_PANEL_COLOR);
                    controlsLayout.setVisibility(View.VISIBLE);
                    statusText2.setText(text);
                    statusText2.setVisibility(View.VISIBLE);
                }

            } else {

                statusIcon.setImageResource(R.drawable.ic_sos_red_24dp);
                statusIcon.setColorFilter(null);
                controlsLayout.setBackgroundColor(ThemeColors.SOS_PANEL_COLOR);
                controlsLayout.setVisibility(View.VISIBLE);
                updateSosMessage();

            }

        } else {
            if (application.getRegistrationStatus(trackerId) == null) {
                // if currently in the outside of locatable time range

                statusIcon.setImageResource(R.drawable.ic_visibility_off_24dp);
                statusIcon.setColorFilter(ThemeColors.ICON_TINT);
                controlsLayout.setBackgroundColor(ThemeColors.INFO_PANEL_COLOR);

                // Offsets are added to the start of today, so they count from today's midnight and
                // describe only today's window.
                if (trackerItem.allowedDayTime.isTodayActuallyPermittedWeekDay()) {

                    String fromTimeDisplayShort = AppUtils.formatDateShort(J0(), trackerItem.allowedDayTime.getStartTimeStampOffset() + AppUtils.startOfToday());
                    String toTimeDisplayShort = AppUtils.formatDateShort(J0(), trackerItem.allowedDayTime.getEndTimeStampOffset() + AppUtils.startOfToday());
                    showTemporaryMessage(k1(R.string.Locatable_Time) + ": " + fromTimeDisplayShort + " ~ " + toTimeDisplayShort);

                } else {
                    showTemporaryMessage(k1(R.string.By_privacy_settings_you_cannot_locate_the_tracker_todayD));
                }
                controlsLayout.setVisibility(View.VISIBLE);

            } else {
                statusIcon.setImageResource(R.drawable.ic_sos_red_24dp);
                statusIcon.setColorFilter(null);
                controlsLayout.setBackgroundColor(ThemeColors.SOS_PANEL_COLOR);
                updateSosMessage();
                controlsLayout.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Cancels any running task first, so only one polling task posts messages. A cancelled
     * TimerTask cannot be scheduled again, so a new one is built each time. The first run is
     * immediate, and delay is the repeat period; Timer throws IllegalArgumentException if it is 0
     * or less.
     */
    private void startPolling(int delay) {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread only posts to the handler, which processes the message on its
                // own thread. arg1 carries viewMode as it was when the message was sent.
                Message message = Message.obtain(handler);
                message.what = 1;
                message.arg1 = viewMode;
                handler.sendMessage(message);
            }
        };
        timer.schedule(timerTask, 0, delay);
    }

    /**
     * Zone types 0 to 7 select colours: 0 home, 1–3 care, 4–6 no-go. Type 7 is built but never
     * added to the map or to mapCircles.
     */
    private void addZoneCircle(LatLng center, int radius, int zoneType) {
        CircleOptions circleOptions = new CircleOptions();

        circleOptions.center(center);
        circleOptions.radius(radius);

        int fillColorInt = 0, lineColorInt = 0;
        switch (zoneType) {
            case 0:// Home Zone
                fillColorInt = R.color.homeZoneFillColor;
                lineColorInt = R.color.homeZoneStrokeColor;
                break;

            case 1:// Care Zone
            case 2:
            case 3:
                fillColorInt = R.color.careZoneFillColor;
                lineColorInt = R.color.careZoneStrokeColor;
                break;

            case 4:// No-go Zone
            case 5:
            case 6:
                fillColorInt = R.color.nogoZoneFillColor;
                lineColorInt = R.color.nogoZoneFillColor;
                break;

            case 7:
                fillColorInt = R.color.normalZoneFillColor;
                lineColorInt = R.color.normalZoneFillColor;
                break;
        }

        int fillColor = androidx.core.graphics.d_2.j(androidx.core.content.b_2.c(J0(), fillColorInt), 48);
        int lineColor = androidx.core.graphics.d_2.j(androidx.core.content.b_2.c(J0(), lineColorInt), 144);

        circleOptions.fillColor(fillColor);
        circleOptions.strokeColor(lineColor);
        circleOptions.strokeWidth(4);

        // Only circles added here are tracked, so the clear loop in updateMapContents removes
        // exactly these.
        if (zoneType != 7) {
            com.google.android.gms.maps.model.c_2 circle = googleMap.a(circleOptions);
            mapCircles.add(circle);
        }
    }

    /**
     * Mode 0 shows the message and call controls. Modes 1 and 2 show the calendar panel. Touch
     * listeners are removed from hidden buttons. Any other mode leaves the panels as they were.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void updatePanelsForMode() {
        if (viewMode == 0) {
            idleTopPanel.setVisibility(View.VISIBLE);
            messageButton.setOnTouchListener(this);
            callLayout.setVisibility(View.VISIBLE);
            callButton.setOnTouchListener(this);
            activePanel.setVisibility(View.GONE);
            calendarButton.setOnTouchListener(null);
        } else if (viewMode == 1 || viewMode == 2) {
            idleTopPanel.setVisibility(View.GONE);
            messageButton.setOnTouchListener(null);
            callLayout.setVisibility(View.GONE);
            callButton.setOnTouchListener(null);
            activePanel.setVisibility(View.VISIBLE);
            calendarButton.setOnTouchListener(this);
        }
    }


    /**
     * Icon side is 48 dp times scale; for example, scale 0.65 gives 31.2 dp. zIndex equals scale,
     * so larger markers draw above smaller ones. The anchor puts the point one third across the
     * bottom edge.
     */
    private com.google.android.gms.maps.model.d_2 addPulseMarker(LatLng latLng, float scale, int resId) {
        int size = AppUtils.dpToPx(J0(), 48f * scale);
        Bitmap bitmap = BitmapFactory.decodeResource(e1(), resId);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);

        com.google.android.gms.maps.model.d_2 markerNew = googleMap.b(new MarkerOptions().position(latLng).title("LCTNSMMKPYTSNE").snippet(String.valueOf(0L)).anchor(0.33f, 1.0f).zIndex(scale).icon(com.google.android.gms.maps.model.b_2.b(scaledBitmap)));

        bitmap.recycle();
        scaledBitmap.recycle();

        return markerNew;
    }

    /**
     * Codes 4096 and 8192 show their SOS texts. Any other code, or no entry for this tracker,
     * hides the text and sets the registration status to null. updateStatusPanel then takes its
     * non-SOS branches on the next call.
     */
    private void updateSosMessage() {

        if (!initialStateLoaded) {
            hideOverlayText();
        }

        Map<String, Integer> map = PrefsHelper.getStringIntMap(Parse.getApplicationContext(), "TRKRS_SSCAD_MAP");

        if (map != null && map.containsKey(trackerItem.objectId)) {

            int sosCode = map.get(trackerItem.objectId).intValue();

            if (sosCode == 4096) {

                statusText2.setText(k1(R.string.UrgentD_Call_me_immediatelyD));
                statusText2.setVisibility(View.VISIBLE);

            } else if (sosCode == 8192) {

                statusText2.setText(k1(R.string.Help_meE_I_am_in_a_situation_that_I_cannot_receive_callsC_so_consider_contacting_the_policeD));
                statusText2.setVisibility(View.VISIBLE);

            } else {
                statusText2.setText("");
                statusText2.setVisibility(View.GONE);
                int trackerId = (int) AppUtils.findIdByObjectId(J0(), trackerItem.objectId);
                ((MyApplication) (Parse.getApplicationContext())).putRegistrationStatus(trackerId, null);
            }

        } else {
            statusText2.setText("");
            statusText2.setVisibility(View.GONE);
            int trackerId = (int) AppUtils.findIdByObjectId(J0(), trackerItem.objectId);
            ((MyApplication) (Parse.getApplicationContext())).putRegistrationStatus(trackerId, null);
        }

    }

    /**
     * The argument is only checked for emptiness; markers come from the wayPoints2 and
     * pendingPoints fields.
     */
    private void drawWayPoints(ArrayList<WayPoint> wayPoints) {

        if (wayPoints.size() > 0) {

            int size = wayPoints2.size();

            for (int i = 0; i < size; i++) {

                com.google.android.gms.maps.model.d_2 mapMarker = addTimedWayPointMarker(wayPoints2.get(i), 0.65f, 2131230875);

                // A selectedTimeStamp of 0 means no selection. If several points share the
                // selected timestamp, the last one drawn sets the info window and lastLatLng2.
                if (selectedTimeStamp != 0 && wayPoints2.get(i).timeStamp == selectedTimeStamp) {

                    googleMap.j(new PickupInfoWindowAdapter(C0(), wayPoints2.get(i), trackerItem.trackerPhotoFile));
                    mapMarker.m();
                    AppUtils.fadeIn(centerButton);
                    AppUtils.fadeIn(directionsButton);
                    lastLatLng2 = mapMarker.b();

                    // The loading state is shown only while the info panel is already visible.
                    if (infoPanel.getVisibility() == View.VISIBLE) {
                        showLoading();
                    }

                }

            }

            size = pendingPoints.size();
            for (int i = 0; i < size; i++) {

                // Pending markers are scaled by their 1-based position among the pending points.
                com.google.android.gms.maps.model.d_2 mapMarker = addTimedWayPointMarker(pendingPoints.get(i), scaleForCount(size, i + 1), 2131230961);

                if (selectedTimeStamp != 0 && pendingPoints.get(i).timeStamp == selectedTimeStamp) {

                    googleMap.j(new PickupInfoWindowAdapter(C0(), pendingPoints.get(i), trackerItem.trackerPhotoFile));
                    mapMarker.m();
                    AppUtils.fadeIn(centerButton);
                    AppUtils.fadeIn(directionsButton);
                    lastLatLng2 = mapMarker.b();

                    if (infoPanel.getVisibility() == View.VISIBLE) {
                        showLoading();
                    }

                }

            }

        }

    }
}
