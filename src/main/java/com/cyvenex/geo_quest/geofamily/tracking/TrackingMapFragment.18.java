package com.cyvenex.geo_quest.geofamily.tracking;

import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.c_2;
import androidx.loader.app.LoaderManager;

import app.settings.PrefsHelper;
import app.util.AppUtils;
import app.util.CustomToast;
import com.cyvenex.geo_quest.geofamily.DatePickerDialogFragment;
import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e_2;
import com.parse.Parse;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import res.ThemeColors;

/**
 * Map screen for one tracker. It shows its waypoints, replays its route with a player (play/pause,
 * restart, stop), switches the map type, filters waypoints by GPS accuracy, and opens the dial,
 * SMS and date-picker actions. Most buttons are driven by onTouch rather than by click handlers.
 */
public class TrackingMapFragment extends SupportMapFragment implements e_2, c_2,
        GoogleMap.g_2, GoogleMap.h_2, GoogleMap.k_2, AdapterView.OnItemSelectedListener, View.OnTouchListener, View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, GoogleMap.i_2, GoogleMap.d_2, DateTimeRangeSelectionDialogFragment.OnDateTimeRangeSelectionListener,
        SeekBar.OnSeekBarChangeListener, IntervalDurationSetupDialogFragment.OnIntervalDurationListener, RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener,
        LocationSmsDialogFragment.OnLocationSmsListener, DatePickerDialog.OnDateSetListener, SosReceivedDialogFragment.OnSosReceivedListener, DocumentDialogFragment.OnDocumentDialogFragListener {

    private int viewMode;
    private LinearLayout controlsLayout;
    private TextView gpsAccuracyValue, gpsAccuracyLabel;
    private ImageButton mapTypeButton, calendarButton, replayMarkerButton, messageButton, callButton;
    private ImageButton playButton, stopButton, playerReplayButton;
    private GoogleMap googleMap;
    private MapScaleView mapScaleView;
    private List<com.google.android.gms.maps.model.c_2> circles;
    private List<com.google.android.gms.maps.model.e_2> polylines;
    private float accuracyThreshold;
    private int pollingInterval = 0;
    private boolean replayStarted = false;
    private TrackingHandler handler;
    private ViewGroup controlContainer;
    private TrackerItem trackerItem = null;
    private ValueAnimator animator;

    private int mapType = 0;
    private final ArrayList<WayPoint> wayPoints = new ArrayList<>();
    private boolean isRefreshing = false;
    private long selectedTimeStamp = 0L;
    private int pickedYear = 0, pickedMonth = 0, pickedDay = 0;
    // variables related to the player
    private int playState = 0;
    /**
     * Index of the next waypoint the replay will draw. It is reset to 0 on stop, and a paused
     * replay resumes from it.
     */
    private int routeIndex = 0;
    private DatePickerDialogFragment datePickerDialog;
    private int datePickerYear = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without an attached context or activity, the getString and getActivity calls below would
        // fail, so the event is left unhandled.
        if ((getContext() == null)
                || (getActivity() == null)
                || (v == null)
                || (event == null)) {
            return false;
        }

        final int action = event.getAction();
        final int resourceId = v.getId();

       // Pressing the spinner is ignored; releasing it turns the touch into a click so the spinner
       // still opens.
       if (resourceId == R.id.SP_ROOT_TOOLBAR_SPINNER) {
            if (action == MotionEvent.ACTION_DOWN) {
                // Do nothing
            } else if (action == MotionEvent.ACTION_UP) {
                v.performClick();
            }
        } else if (resourceId == R.id.FRAG_BUTTON_MAP_TYPE) {
            if (action == MotionEvent.ACTION_DOWN) {
                mapTypeButton.setColorFilter(ThemeColors.iconPressedColor);
            } else if (action == MotionEvent.ACTION_UP) {
                mapTypeButton.setColorFilter(ThemeColors.iconColor);
                // The cycle depends on the region: region 1 only alternates between two types,
                // other regions cycle through four.
                int regionCode = AppUtils.getRegionCode(getContext());
                if (regionCode != 1) {
                    switch(mapType) {
                        case GoogleMap.MAP_TYPE_NORMAL:
                            mapType = GoogleMap.MAP_TYPE_SATELLITE;
                            break;
                        case GoogleMap.MAP_TYPE_SATELLITE:
                            mapType = GoogleMap.MAP_TYPE_TERRAIN;
                            break;
                        case GoogleMap.MAP_TYPE_TERRAIN:
                            mapType = GoogleMap.MAP_TYPE_HYBRID;
                            break;
                        case GoogleMap.MAP_TYPE_HYBRID:
                            mapType = GoogleMap.MAP_TYPE_NORMAL;
                            break;
                        // Any other stored value restarts the cycle at normal. In region 1 this
                        // includes satellite and terrain left over from another region.
                        default:
                            mapType = GoogleMap.MAP_TYPE_NORMAL;
                            break;
                    }
                } else { // Region 1 only toggles between normal and hybrid
                    switch(mapType) {
                        case GoogleMap.MAP_TYPE_NORMAL:
                            mapType = GoogleMap.MAP_TYPE_HYBRID;
                            break;
                        case GoogleMap.MAP_TYPE_HYBRID:
                            mapType = GoogleMap.MAP_TYPE_NORMAL;
                            break;
                        default:
                            mapType = GoogleMap.MAP_TYPE_NORMAL;
                            break;
                    }
                }

                // The scale is drawn light over the photo-based satellite and hybrid types, and
                // dark over the plain and terrain maps.
                switch(mapType) {
                    case GoogleMap.MAP_TYPE_NORMAL:
                        mapScaleView.setColor(ThemeColors.scaleDarkColor);
                        break;
                    case GoogleMap.MAP_TYPE_SATELLITE:
                    case GoogleMap.MAP_TYPE_HYBRID:
                        mapScaleView.setColor(ThemeColors.scaleLightColor);
                        break;
                    case GoogleMap.MAP_TYPE_TERRAIN:
                        mapScaleView.setColor(ThemeColors.scaleDarkColor);
                        break;
                    default:
                        mapScaleView.setColor(ThemeColors.scaleDarkColor);
                        break;
                }

                // Save it to Shared Preferences
                PrefsHelper.putInt(getContext(), "MAP_TYPE",
                        mapType);

                // Draw on map
                if (googleMap != null) {
                    // The choice is already saved even when the map is not ready yet, so it still
                    // applies later.
                    googleMap.setMapType(mapType);
                }

                // Each press handler ends with performClick so accessibility services see a click.
                // The method still returns false, so the view's own touch handling runs too.
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                mapTypeButton.setColorFilter(ThemeColors.iconColor);
            }
        } else if (resourceId == R.id.FRAG_BUTTON_REPLAY_MARKER) {
            if (action == MotionEvent.ACTION_DOWN) {
                replayMarkerButton.setColorFilter(ThemeColors.iconPressedColor);
            } else if (action == MotionEvent.ACTION_UP) {
                replayMarkerButton.setColorFilter(ThemeColors.iconColor);
                // playState: 0 stopped, 1 completed, 2 playing, 3 paused. Any non-zero state makes
                // this button end the replay.
                if (playState == 0) {
                    // Current state is STOPPED: start the replay
                    if (wayPoints.size() > 0) {
                        // The player controls are shown, and playback is reset before the state is
                        // set to playing.
                        showTimedWarning(getString(R.string.Replay_is_startedD));
                        AppUtils.fadeIn(controlContainer);
                        resetPlayback();
                        playState = 2; // Playing state
                        playButton.setImageResource(R.drawable.ic_pause_36dp);
                        playButton.setColorFilter(ThemeColors.playerIconActiveColor);
                    } else { // wayPoints.size() <= 0
                        // With no waypoints, the warning tells whether the tracker or only its
                        // waypoints are missing.
                        if (trackerItem == null) {
                            showTimedWarning(getString(R.string.No_tracker_is_availableD));
                        } else {
                            showTimedWarning(getString(R.string.No_waypoint_is_availableD));
                        }
                    }
                } else { // *** playState is != 0 ***
                    // Not in STOPPED state yet: end the replay
                    showTimedWarning(getString(R.string.Replay_is_endedD));
                    // The refresh task is cancelled before overlays are cleared and routeIndex
                    // goes back to 0. This teardown is the same as in the stop button handler.
                    cancelRefreshTask();
                    clearWayPointOverlays();
                    AppUtils.fadeOut(controlContainer);
                    routeIndex = 0;
                    playState = 0;
                    replayStarted = false;
                    // Restore the map to its state before the replay
                    if (googleMap != null) {
                        // Replay lines are removed and all waypoints are drawn again, then the
                        // camera fits them all.
                        clearRouteLines();
                        if (wayPoints.size() > 0) {
                            drawWayPoints2(wayPoints);
                        }
                        zoomToFitAll(false);
                    }
                }
                // Make the icon "clicked"
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                replayMarkerButton.setColorFilter(ThemeColors.iconColor);
            }
        } else if (resourceId == R.id.FRAG_BUTTON_MESSAGE) {
            if (action == MotionEvent.ACTION_DOWN) {
                messageButton.setColorFilter(ThemeColors.iconPressedColor);
            } else if (action == MotionEvent.ACTION_UP) {
                messageButton.setColorFilter(ThemeColors.iconColor);
                if (trackerItem == null) {
                    showTimedWarning(getString(R.string.No_tracker_is_availableD));
                } else {
                    // An "smsto:" URI with an empty body opens a messaging app addressed to the
                    // tracker's number, with no text filled in.
                    String urlTarget = "smsto:" + trackerItem.trackerTelNumber;
                    Intent intentCall = new Intent(Intent.ACTION_SENDTO, Uri.parse(urlTarget));
                    intentCall.putExtra("sms_body", "");
                    try {
                        startActivity(intentCall);
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                        // If no app can handle the intent, the user gets a toast instead of a
                        // crash.
                        CustomToast.showLong(Parse.getApplicationContext(), getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                    }
                }
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                messageButton.setColorFilter(ThemeColors.iconColor);
            }
        } else if (resourceId == R.id.FRAG_BUTTON_CALL) {
            if (action == MotionEvent.ACTION_DOWN) {
                callButton.setColorFilter(ThemeColors.iconPressedColor);
            } else if (action == MotionEvent.ACTION_UP) {
                callButton.setColorFilter(ThemeColors.iconColor);
                if (trackerItem == null) {
                    showTimedWarning(getString(R.string.No_tracker_is_availableD));
                } else {
                    // The toast is shown even when the number is empty and no dial intent is
                    // started.
                    CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.Making_a_call_to_the_tracker_userD));
                    String contactId = trackerItem.trackerTelNumber;
                    if (!TextUtils.isEmpty(contactId)) {

                        // Adjust the country prefix to the dialing rules of the current region
                        if (contactId.startsWith("+549")) {
                            if (AppUtils.getRegionCode(getContext()) == 4
                                    && !AppUtils.isRoaming(getContext())) {
                                contactId = contactId.replace("+549", "");
                            }
                        } else if (contactId.startsWith("+54")) {
                            if (AppUtils.getRegionCode(getContext()) == 4) {
                                if (AppUtils.isRoaming(getContext())) {
                                    contactId = contactId.replace("+54", "+549");
                                } else {
                                    contactId = contactId.replace("+54", "");
                                }
                            } else {
                                contactId = contactId.replace("+54", "+549");
                            }
                        } else if (contactId.startsWith("+521")) {
                            if (AppUtils.getRegionCode(getContext()) == 3
                                    && !AppUtils.isRoaming(getContext())) {
                                contactId = contactId.replace("+521", "");
                            }
                        } else if (contactId.startsWith("+52")) {
                            if (AppUtils.getRegionCode(getContext()) == 3) {
                                if (AppUtils.isRoaming(getContext())) {
                                    contactId = contactId.replace("+52", "+521");
                                } else {
                                    contactId = contactId.replace("+52", "");
                                }
                            } else {
                                contactId = contactId.replace("+52", "+521");
                            }
                        }

                        // Use format with "tel:" and with the "calling number"
                        String phoneNumber = "tel:" + contactId.trim();
                        Uri phoneUri = Uri.parse(phoneNumber);
                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still places the call.
                        Intent dialPhoneIntent = new Intent(Intent.ACTION_DIAL, phoneUri);
                        try {
                            startActivity(dialPhoneIntent);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                            CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                        }

                    }
                }

                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                callButton.setColorFilter(ThemeColors.iconColor);
            }
        } else if (resourceId == R.id.FRAG_BUTTON_CALENDAR) {
            if (action == MotionEvent.ACTION_DOWN) {
                calendarButton.setColorFilter(ThemeColors.iconPressedColor);
            } else if (action == MotionEvent.ACTION_UP) {
                calendarButton.setColorFilter(ThemeColors.iconColor);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The same tag is used to look up and to show the dialog, so a second tap does not
                // stack another picker.
                Fragment existingDialogFrag = fm.findFragmentByTag("vwdtpckrdlgtnmga");
                // Don't create a new one if a dialog is already showing
                if (existingDialogFrag == null) {
                    // The picker opens only in view modes 1 and 2.
                    if (viewMode == 1 || viewMode == 2) {

                        // All three fields at zero means no date was picked yet. The picker then
                        // opens on today's date, which is also stored, so the next open reuses it.
                        // Calendar.MONTH is zero-based.
                        if (pickedYear != 0 || pickedMonth != 0 || pickedDay != 0) {
                            datePickerDialog = DatePickerDialogFragment.newInstance(pickedYear, pickedMonth, pickedDay);
                        } else {
                            final Calendar cal = Calendar.getInstance();
                            pickedYear = cal.get(Calendar.YEAR);
                            pickedMonth = cal.get(Calendar.MONTH);
                            pickedDay = cal.get(Calendar.DAY_OF_MONTH);
                            datePickerDialog = DatePickerDialogFragment.newInstance(pickedYear, pickedMonth, pickedDay);
                        }
                        datePickerDialog.show(fm, "vwdtpckrdlgtnmga");
                    }
                }
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                calendarButton.setColorFilter(ThemeColors.iconColor);
            }
        } else if (resourceId == R.id.LL_FRAG_GPS_ACCURACY) {
            if (action == MotionEvent.ACTION_DOWN) {
                gpsAccuracyLabel.setTextColor(ThemeColors.accuracyTextColor);
                gpsAccuracyLabel.setBackgroundColor(ThemeColors.iconPressedColor);
                gpsAccuracyValue.setTextColor(ThemeColors.iconPressedColor);
                gpsAccuracyValue.setBackgroundColor(ThemeColors.accuracyBackgroundColor);
            } else if (action == MotionEvent.ACTION_UP) {
                gpsAccuracyLabel.setTextColor(ThemeColors.iconColor);
                gpsAccuracyLabel.setBackgroundColor(ThemeColors.accuracyBackgroundColor);
                gpsAccuracyValue.setTextColor(ThemeColors.accuracyTextColor);
                gpsAccuracyValue.setBackgroundColor(ThemeColors.iconColor);
                if (trackerItem == null) {
                    // We don't have a tracker.
                    showTimedWarning(getString(R.string.No_tracker_is_availableD));
                } else {
                    Resources resources = getResources();
                    // The resource array must hold at least one value, because the last index is
                    // read right away.
                    int[] gpsAccuracyValueSet = resources.getIntArray(R.array.gpsAccuracyValueSet);
                    float[] accuracyData;
                    accuracyData = new float[gpsAccuracyValueSet.length];
                    if (accuracyThreshold == accuracyData[accuracyData.length - 1] && wayPoints.size() == 0) {
                        showTimedWarning(getString(R.string.No_waypoint_is_availableD));
                    }
                    // The threshold may not change while playing.
                    if (playState != 2) { // Not playing
                        // Find the index of the current threshold
                        // within gpsAccuracyValueSet
                        int index = 0;
                        // If the threshold matches several entries, the last match wins. If it
                        // matches none, index stays 0, and the cycle then wraps to the last entry.
                        for (int i = 0; i < gpsAccuracyValueSet.length; i++) {
                            accuracyData[i] = (float) gpsAccuracyValueSet[i];
                            if (accuracyData[i] == accuracyThreshold) {
                                index = i;
                            }
                        }
                        // The threshold steps toward the start of the array and wraps at the
                        // beginning. For a four-value set, entry 2 becomes entry 1, and entry 0
                        // becomes entry 3.
                        if (index > 0) {
                            // For other values than the first one,
                            // decrease the index so we get the
                            // next lower accuracy
                            --index;
                        } else { // index = 0
                            // Set the reference to the end of
                            // the gpsAccuracyValueSet array in order
                            // to restart the cycle
                            index = gpsAccuracyValueSet.length - 1;
                        }
                        accuracyThreshold = accuracyData[index];
                        // Update value of TextView
                        gpsAccuracyValue.setText(String.valueOf((int) accuracyThreshold));

                        // The selected timestamp is cleared before both loaders are restarted, so
                        // the reload is not limited to an earlier selection.
                        selectedTimeStamp = 0L;
                        // Because a new accuracy threshold has been set,
                        // we inform the user and reload loaders 100 and 101.
                        showTimedWarning(getString(R.string.Filtering_by_accuracyD));
                        LoaderManager.getInstance(this).e(100, null, this);
                        LoaderManager.getInstance(this).e(101, null, this);
                    } else { // Preventing to alter threshold while playing
                        CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.Not_Allowed));
                    }
                }
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                gpsAccuracyLabel.setTextColor(ThemeColors.iconColor);
                gpsAccuracyLabel.setBackgroundColor(ThemeColors.accuracyBackgroundColor);
                gpsAccuracyValue.setTextColor(ThemeColors.accuracyTextColor);
                gpsAccuracyValue.setBackgroundColor(ThemeColors.iconColor);
            }
        } else if (resourceId == R.id.IB_WP_PLAYER_BUTTON_REPLAY) {
            if (action == MotionEvent.ACTION_DOWN) {
                playerReplayButton.setColorFilter(ThemeColors.playerIconPressedColor);
            } else if (action == MotionEvent.ACTION_UP) {
                playerReplayButton.setColorFilter(ThemeColors.playerIconColor);
                // Restarting only applies to a replay that is running, paused or completed. A
                // stopped replay is started with the replay marker button.
                if (playState == 0) {
                    // Current state is Stopped
                    // Do nothing
                } else { // *** playState is != 0 ***
                    // Not Stopped: restart the replay
                    if (wayPoints.size() > 0) {
                        // Same teardown as stopping, except the controls stay visible and playback
                        // begins again from the start.
                        cancelRefreshTask();
                        clearWayPointOverlays();
                        resetPlayback();
                        playState = 2; // playing
                        // Update layout controls
                        playButton.setImageResource(R.drawable.ic_pause_36dp);
                        playButton.setColorFilter(ThemeColors.playerIconActiveColor);
                    }
                } // End of non-stopped processing
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                playerReplayButton.setColorFilter(ThemeColors.playerIconColor);
            }
        } else if (resourceId == R.id.IB_WP_PLAYER_BUTTON_PLAY_PAUSE) {
            if (action == MotionEvent.ACTION_DOWN) {
                playButton.setColorFilter(ThemeColors.playerIconPressedColor);
            } else if (action == MotionEvent.ACTION_UP) {
                // Pausing cancels the refresh task but keeps routeIndex, so resuming continues
                // from the same waypoint.
                if (playState == 2) { // Playing...
                    // switch to pause state
                    cancelRefreshTask();
                    // Update layout controls
                    playButton.setImageResource(R.drawable.ic_play_arrow_36dp);
                    playButton.setColorFilter(ThemeColors.playerIconColor);
                    // Update state variable
                    playState = 3; // Paused
                } else if (playState == 3 || playState == 1) {
                    // In the paused or completed state, resume only
                    // while there are waypoints left to draw.
                    if (routeIndex < wayPoints.size()) {
                        // Resuming polls again at the stored interval, starting from routeIndex.
                        startPolling(pollingInterval);
                        // Update layout controls
                        playButton.setImageResource(R.drawable.ic_pause_36dp);
                        playButton.setColorFilter(ThemeColors.playerIconActiveColor);
                        // Update state variable
                        playState = 2; // Playing
                    } else { // routeIndex >= wayPoints.size()
                        // Nothing left to draw: stay paused
                        playButton.setImageResource(R.drawable.ic_play_arrow_36dp);
                        playButton.setColorFilter(ThemeColors.playerIconColor);
                        playState = 3; // Paused
                    }
                }

                // Make the icon "clicked"
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                playButton.setColorFilter(ThemeColors.playerIconColor);
            }
        } else if (resourceId == R.id.IB_WP_PLAYER_BUTTON_STOP) {
            if (action == MotionEvent.ACTION_DOWN) {
                stopButton.setColorFilter(ThemeColors.playerIconPressedColor);

            } else if (action == MotionEvent.ACTION_UP) {
                // Stopping is the same as ending the replay from the replay marker button: the
                // task is cancelled, overlays cleared, controls hidden, and state and index reset.
                showTimedWarning(getString(R.string.Replay_is_endedD));
                stopButton.setColorFilter(ThemeColors.playerIconColor);
                cancelRefreshTask();
                clearWayPointOverlays();
                // Update layout controls
                AppUtils.fadeOut(controlContainer);
                routeIndex = 0;
                playState = 0;
                replayStarted = false;
                // Restore the map to its state before the replay
                if (googleMap != null) {
                    clearRouteLines();
                    if (wayPoints.size() > 0) {
                        drawWayPoints2(wayPoints);
                    }
                    zoomToFitAll(false);
                }

                // Make the icon "clicked"
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                stopButton.setColorFilter(ThemeColors.playerIconColor);
            }
        }
        // false is returned for every view, so the view also processes the event itself.
        return false;
    }

}
