package com.cyvenex.geo_quest.geofamily.tracking;

import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;

import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.parsepush.worker.TrackersCheckWorker;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.List;
import java.util.TimerTask;
import res.ThemeColors;
import app.util.AppUtils;

public class TrackingMapFragment extends SupportMapFragment implements com.google.android.gms.maps.e_2,
        androidx.lifecycle.c_2, GoogleMap.g_2, GoogleMap.h_2,
        GoogleMap.k_2, AdapterView.OnItemSelectedListener, View.OnTouchListener, View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, GoogleMap.i_2, GoogleMap.d_2,
        DateTimeRangeSelectionDialogFragment.OnDateTimeRangeSelectionListener,
        SeekBar.OnSeekBarChangeListener, IntervalDurationSetupDialogFragment.OnIntervalDurationListener,
        RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener, LocationSmsDialogFragment.OnLocationSmsListener,
        DatePickerDialog.OnDateSetListener,
        SosReceivedDialogFragment.OnSosReceivedListener, DocumentDialogFragment.OnDocumentDialogFragListener {

    private GoogleMap googleMap;
    private List<Marker> markers;
    private List<com.google.android.gms.maps.model.c_2> circles;

    private TrackingHandler handler;

    private Menu optionsMenu;

    private LinearLayout controlsLayout;
    private ImageView statusIcon;
    private TextView statusText3;
    private int viewMode;

    private ValueAnimator animator;

    private TrackerItem trackerItem = null;
    private TimerTask timerTask = null;

    private FusedLocationProviderClient locationClient;

    private boolean isRefreshing = false;
    private boolean initialStateLoaded = false;

    private int pendingCount = 0;

    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            super.onLocationResult(result);
            // Only the newest location of a delivered batch is handled, and a null location is
            // ignored.
            Location lastLocation = result.getLastLocation();
            if (lastLocation != null) {
                handleLocation(lastLocation);
            }
        }
    };

    private void removeLocationUpdates() {
        // Returns early when detached or when no location client was created, so it can be called
        // at any point in the lifecycle.
        if (getContext() == null) return;
        if ( locationClient == null ) return;
        locationClient.removeLocationUpdates(locationCallback);
    }

    private Marker addMarker(LatLng latLng, int type) {
        // Returns null while the map is not ready, so callers must handle a null marker.
        if (googleMap == null) return null;
        // Type 7 yields no marker and is not added to markers.
        if (type == 7) return null; // type 7 is not placed on the map
        MarkerOptions markerOptions = new MarkerOptions().position(latLng);
        markerOptions.title("ZNMKPYTER");
        // The type is stored as the snippet, so it can be read back from the marker itself.
        markerOptions.snippet(String.valueOf(type));

        // Icons are decoded to a 24 dp square, converted to pixels for this screen density.
        int dst = AppUtils.dpToPx(getContext(), 24.0F);
        int resid = 0;
        switch (type) {
            case 0:
                resid = 2131230910;
                break;
            case 1:
            case 2:
            case 3:
                resid = 2131230877;
                break;
            case 4:
            case 5:
            case 6:
                resid = 2131230962;
                break;
            default:
                break;
        }
        Bitmap bitmap = AppUtils.decodeSampledBitmap(getResources(), resid, dst, dst);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

        Marker marker = googleMap.addMarker(markerOptions);
        // Google Maps keeps at most one info window open, so the most recently added marker's
        // window is the one shown.
        marker.showInfoWindow();
        // Only markers actually placed on the map are collected here.
        markers.add(marker);
        bitmap.recycle();
        return marker;
    }

    private void cancelRefreshTask() {
        if ( timerTask != null ) {
            timerTask.cancel();
            // Clearing the reference makes a second call a no-op.
            timerTask = null;
        }
    }

    public void updateTrackingControls() {

        // Nothing is touched until an activity, a context and optionsMenu are all available. Any
        // other viewMode than 0, 1 or 2 also leaves the menu and views unchanged.
        if (getActivity() == null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        if ( optionsMenu == null ) {
            return;
        }

        // With no tracker selected, every item is disabled, export included, and the status bar is
        // hidden.
        if ( trackerItem == null ) {

            optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(false);
            optionsMenu.findItem(R.id.ACTION_CURRENT_LOCATION_REQ).setEnabled(false);
            optionsMenu.findItem(R.id.ACTION_START_ENFORCED_TRACKING_REQ).setEnabled(false);
            optionsMenu.findItem(R.id.ACTION_END_ENFORCED_TRACKING_REQ).setEnabled(false);
            optionsMenu.findItem(R.id.ACTION_EXPORT_LOCATION_FILE).setEnabled(false);

            controlsLayout.setVisibility(View.INVISIBLE);
            statusText3.setText("");
            statusText3.setVisibility(View.GONE);

            return;
        }

        // A pairing state of 2 is handled exactly like an expired service period: every request
        // item is disabled and only export stays enabled.
        boolean isTrackerPaired = trackerItem.billingData.getPairingState() == 2;
        boolean isTrackerServicePeriodExpired = false;
        // If the expiry check throws, the tracker is treated as not expired and the request items
        // stay available.
        try {
            isTrackerServicePeriodExpired = trackerItem.isServicePeriodExpired();
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        // view mode 0: tracking data available; 1 and 2: nothing to show
        if (viewMode == 0) {

            // Requests need both a login status of 1 and a non-empty username. Otherwise only
            // export is left enabled.
            if (
                trackerItem.trackerLoginStatus == 1 &&
                !TextUtils.isEmpty(trackerItem.trackerUsername)
            ) {

                if ( isTrackerServicePeriodExpired || isTrackerPaired ) {

                    optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(false);
                    optionsMenu.findItem(R.id.ACTION_CURRENT_LOCATION_REQ).setEnabled(false);
                    optionsMenu.findItem(R.id.ACTION_START_ENFORCED_TRACKING_REQ).setEnabled(false);
                    optionsMenu.findItem(R.id.ACTION_END_ENFORCED_TRACKING_REQ).setEnabled(false);
                    optionsMenu.findItem(R.id.ACTION_EXPORT_LOCATION_FILE).setEnabled(true);

                    controlsLayout.setVisibility(View.INVISIBLE);
                    statusText3.setText("");
                    statusText3.setVisibility(View.GONE);

                } else {

                    MyApplication application = (MyApplication) context.getApplicationContext();
                    // The id is narrowed to int before it is used as the key for registration
                    // status and privacy permission.
                    int id = (int) AppUtils.findIdByObjectId(context, trackerItem.objectId);

                    if (application.getRegistrationStatus(id) == null) {
                        optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(false);
                    } else {
                        optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(true);
                    }
                    // A current-location request is allowed only inside the permitted weekday and
                    // time range.
                    if (!trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                        optionsMenu.findItem(R.id.ACTION_CURRENT_LOCATION_REQ).setEnabled(false);
                    } else {
                        optionsMenu.findItem(R.id.ACTION_CURRENT_LOCATION_REQ).setEnabled(true);
                    }
                    optionsMenu.findItem(R.id.ACTION_EXPORT_LOCATION_FILE).setEnabled(true);

                    // enfTrkExpTS is compared with System.currentTimeMillis(), so enforced
                    // tracking counts as running while its expiry is still ahead. For example, an
                    // expiry 60000 ms after now keeps Start disabled for another minute.
                    if ( trackerItem.enfTrkExpTS > System.currentTimeMillis() ) {

                        optionsMenu.findItem(R.id.ACTION_START_ENFORCED_TRACKING_REQ).setEnabled(false);

                        // While enforced tracking runs outside the permitted window, End is
                        // disabled as well, so neither enforced-tracking action is available.
                        if (!trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {

                            optionsMenu.findItem(R.id.ACTION_END_ENFORCED_TRACKING_REQ).setEnabled(false);

                            // A non-null registration status means an SOS is pending. The SOS
                            // icon, background and message then take the place of every other
                            // status icon in this method.
                            if (application.getRegistrationStatus(id) == null) {
                                statusIcon.setImageResource(R.drawable.ic_visibility_off_24dp);
                                statusIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
                                controlsLayout.setBackgroundColor(ThemeColors.STATUS_BACKGROUND);
                                controlsLayout.setVisibility(View.VISIBLE);
                                // Before the initial state is loaded, the status text is cleared.
                                // Afterwards, whatever text it already holds is left in place.
                                if (!initialStateLoaded) {
                                    statusText3.setText("");
                                    statusText3.setVisibility(View.GONE);
                                }
                            } else {
                                statusIcon.setImageResource(R.drawable.ic_sos_red_24dp);
                                // The red SOS drawable is shown without the tint applied to the
                                // other status icons.
                                statusIcon.setColorFilter(null);
                                controlsLayout.setBackgroundColor(ThemeColors.SOS_BACKGROUND);
                                controlsLayout.setVisibility(View.VISIBLE);
                                updateSosMessage();
                            }

                        } else {

                            optionsMenu.findItem(R.id.ACTION_END_ENFORCED_TRACKING_REQ).setEnabled(true);

                            if ( application.getRegistrationStatus(id) == null) {
                                statusIcon.setImageResource(R.drawable.ic_timer_24dp);
                                statusIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
                                controlsLayout.setBackgroundColor(ThemeColors.STATUS_BACKGROUND);
                                controlsLayout.setVisibility(View.VISIBLE);
                                // Gives text like "<Current_Route_Tracking>: ~ <relative expiry
                                // time>".
                                String statusText3Str = getString(R.string.Current_Route_Tracking)
                                        + ": ~ " + AppUtils.getRelativeDateTime(context, trackerItem.enfTrkExpTS);
                                statusText3.setText(statusText3Str);
                                statusText3.setVisibility(View.VISIBLE);
                            } else {
                                statusIcon.setImageResource(R.drawable.ic_sos_red_24dp);
                                statusIcon.setColorFilter(null);
                                controlsLayout.setBackgroundColor(ThemeColors.SOS_BACKGROUND);
                                controlsLayout.setVisibility(View.VISIBLE);
                                updateSosMessage();
                            }

                        }

                    } else {

                        boolean isPrivacyPermitted;
                        MyApplication myApplication = (MyApplication) getContext().getApplicationContext();
                        // The stored privacy flag is brought in line with the weekday and time
                        // window. It is granted when the window is open and revoked when it
                        // closes, and the worker is enqueued only on such a change, so a refresh
                        // with no change schedules nothing.
                        if ( !myApplication.isPrivacyGranted(id) ) {
                            isPrivacyPermitted = false;
                            if (trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                                // automatically grant privacy permission
                                ((MainActivity) getActivity()).isDataLoaded();
                                myApplication.putPrivacyPermission(id, true);
                                TrackersCheckWorker.enqueue(getContext(), "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI", null);
                                isPrivacyPermitted = true;
                            } else {
                                isPrivacyPermitted = false;
                            }
                        } else {
                            isPrivacyPermitted = true;
                            if (!trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange() && myApplication.isPrivacyGranted(id) ) {
                                // automatically deny privacy permission
                                ((MainActivity) getActivity()).isDataLoaded();
                                myApplication.putPrivacyPermission(id, false);
                                TrackersCheckWorker.enqueue(getContext(), "com.cyvenex.geo_quest.geofamily.parsepush.action.WRKPRVCYPRMSSNBUSRATHRTYOPNOAUBPPAI", null);
                                isPrivacyPermitted = false;
                            }
                        }
                        // Start is offered only when enforced tracking is not running and privacy
                        // is permitted. End is never enabled on this path.
                        if ( isPrivacyPermitted ) {

                            optionsMenu.findItem(R.id.ACTION_START_ENFORCED_TRACKING_REQ).setEnabled(true);
                            optionsMenu.findItem(R.id.ACTION_END_ENFORCED_TRACKING_REQ).setEnabled(false);

                            if ( application.getRegistrationStatus(id) == null ) {
                                controlsLayout.setVisibility(View.INVISIBLE);
                                statusText3.setText("");
                                statusText3.setVisibility(View.GONE);
                            } else {
                                statusIcon.setImageResource(R.drawable.ic_sos_red_24dp);
                                statusIcon.setColorFilter(null);
                                controlsLayout.setBackgroundColor(ThemeColors.SOS_BACKGROUND);
                                controlsLayout.setVisibility(View.VISIBLE);
                                updateSosMessage();
                            }

                        } else {

                            optionsMenu.findItem(R.id.ACTION_START_ENFORCED_TRACKING_REQ).setEnabled(false);
                            optionsMenu.findItem(R.id.ACTION_END_ENFORCED_TRACKING_REQ).setEnabled(false);

                            if ( application.getRegistrationStatus(id) == null ) {
                                statusIcon.setImageResource(R.drawable.ic_visibility_off_24dp);
                                statusIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
                                controlsLayout.setBackgroundColor(ThemeColors.STATUS_BACKGROUND);
                                controlsLayout.setVisibility(View.VISIBLE);
                                // Same rule as the enforced-tracking branch: the text is cleared
                                // only before the initial state is loaded.
                                if (!initialStateLoaded) {
                                    statusText3.setText("");
                                    statusText3.setVisibility(View.GONE);
                                }
                            } else {
                                statusIcon.setImageResource(R.drawable.ic_sos_red_24dp);
                                statusIcon.setColorFilter(null);
                                controlsLayout.setBackgroundColor(ThemeColors.SOS_BACKGROUND);
                                controlsLayout.setVisibility(View.VISIBLE);
                                updateSosMessage();
                            }

                        }

                    }

                }

            } else {

                optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(false);
                optionsMenu.findItem(R.id.ACTION_CURRENT_LOCATION_REQ).setEnabled(false);
                optionsMenu.findItem(R.id.ACTION_START_ENFORCED_TRACKING_REQ).setEnabled(false);
                optionsMenu.findItem(R.id.ACTION_END_ENFORCED_TRACKING_REQ).setEnabled(false);
                optionsMenu.findItem(R.id.ACTION_EXPORT_LOCATION_FILE).setEnabled(true);

                controlsLayout.setVisibility(View.INVISIBLE);
                statusText3.setText("");
                statusText3.setVisibility(View.GONE);

            }

        } else if ( viewMode == 1 || viewMode == 2 ) {

            // In modes 1 and 2, only the SOS cancellation item depends on the tracker. The request
            // items are always disabled here and export is always enabled.
            if ( trackerItem.trackerLoginStatus == 1 && !TextUtils.isEmpty(trackerItem.trackerUsername)) {
                if ( isTrackerServicePeriodExpired || isTrackerPaired ) {
                    optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(false);
                } else {
                    MyApplication application = (MyApplication) context.getApplicationContext();
                    int id = (int) AppUtils.findIdByObjectId(context, trackerItem.objectId);
                    if ( application.getRegistrationStatus(id) == null ) {
                        optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(false);
                    } else {
                        optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(true);
                    }
                }
            } else {
                optionsMenu.findItem(R.id.ACTION_SOS_CANCELLATION_REQ).setVisible(false);
            }

            optionsMenu.findItem(R.id.ACTION_CURRENT_LOCATION_REQ).setEnabled(false);
            optionsMenu.findItem(R.id.ACTION_START_ENFORCED_TRACKING_REQ).setEnabled(false);
            optionsMenu.findItem(R.id.ACTION_END_ENFORCED_TRACKING_REQ).setEnabled(false);
            optionsMenu.findItem(R.id.ACTION_EXPORT_LOCATION_FILE).setEnabled(true);

            controlsLayout.setVisibility(View.INVISIBLE);
            statusText3.setText("");
            statusText3.setVisibility(View.GONE);

        }

    }

}
