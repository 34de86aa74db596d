package com.cyvenex.geo_quest.geofamily.tracking;

import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.lifecycle.c_2;
import androidx.loader.app.LoaderManager;

import app.settings.PrefsHelper;
import app.util.AppUtils;
import app.util.CustomToast;
import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.geofence.ZoneInfoWindowAdapter;
import com.cyvenex.geo_quest.geofamily.trackeritself.PickupInfoWindowAdapter;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import web.HttpRequestBuilder;

/**
 * Map fragment that shows a tracker's way points, zones and pickups.
 */
public class TrackingMapFragment extends SupportMapFragment
implements
		e_2,
		c_2,
		GoogleMap.g_2,
		GoogleMap.h_2,
		GoogleMap.k_2,
		AdapterView.OnItemSelectedListener,
		View.OnTouchListener,
		View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor>,
		GoogleMap.i_2,
		GoogleMap.d_2,
		DateTimeRangeSelectionDialogFragment.OnDateTimeRangeSelectionListener,
		SeekBar.OnSeekBarChangeListener,
		IntervalDurationSetupDialogFragment.OnIntervalDurationListener,
		RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener,
		LocationSmsDialogFragment.OnLocationSmsListener,
		DatePickerDialog.OnDateSetListener,
		SosReceivedDialogFragment.OnSosReceivedListener,
		DocumentDialogFragment.OnDocumentDialogFragListener {

	/* ===============================================================================================================================
	CONTROLS
	=============================================================================================================================== */
	private GoogleMap googleMap;
	public View infoPanel;
	private ProgressBar progressBar2;
	private ImageButton directionsButton;
	private ImageButton centerButton;
	private ImageButton expandButton;
	private ImageButton collapseButton;
	private TextView statusText;
	private TextView statusText2;
	private TextView bottomInfoText;
	private LinearLayout controlsLayout;

	/* ===============================================================================================================================
	VARIABLES
	=============================================================================================================================== */
	private androidx.fragment.app.c_2 serviceExpiredDialog = null;
	/** A tracker itself. */
	private TrackerItem trackerItem = null;
	private boolean isRefreshing = false;
	private boolean isUpdating = false;
	private int viewMode;

	private int pendingCount = 0;
	private final ArrayList<WayPoint> wayPoints = new ArrayList<>();
	ArrayList<WayPoint> wayPoints2 = new ArrayList<>();
	ArrayList<WayPoint> pendingPoints = new ArrayList<>();
	private List<Marker> markers;
	private List<com.google.android.gms.maps.model.c_2> circles;
	private List<Marker> liveMarkers;
	private List<Marker> historyMarkers;
	private List<com.google.android.gms.maps.model.e_2> polylines;

	private ValueAnimator animator;

	private long liveViewStartTime;
	private long endTime;

	private LatLng lastLatLng2;
	private long selectedTimeStamp = 0L;

	private int pickedYear = 0;
	private int pickedMonth = 0;
	private int pickedDay = 0;

	public void hideStreetView() {
		infoPanel.setVisibility(View.GONE);
		statusText.setVisibility(View.GONE);
		statusText2.setVisibility(View.GONE);
		// The height is reset to WRAP_CONTENT, so the panel reopens collapsed.
		infoPanel.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	@Override
	public void onIntervalDurationSet(int intervalSeconds, int durationSeconds) {
		if (getContext() == null) {
			return;
		}

        // Check if the service period of the tracker has expired.
        boolean expired=false;
        // If the expiry check throws, the tracker is treated as not expired and the request goes
        // ahead.
        try {
            expired=trackerItem.isServicePeriodExpired();
        }catch (Exception e){
            e.printStackTrace();
        }
        if(expired) {
			// The dialog is kept in serviceExpiredDialog. Returning here leaves preferences and
			// the server untouched.
			serviceExpiredDialog=showDialogFragment(
                    "SRVCXPRDLGFRGMNTTGTGYE",
                    7,
					R.string.Alert,
					R.string.SENTENCE_The_service_period_for_the_tracker_has_expired,
					R.string.Button_OK,
					0);
			return;
        }

		// This path reads trackerItem without a null check, so it requires trackerItem to be set.
		MyApplication myApplication=(MyApplication)getContext().getApplicationContext();

		// Within the permitted time range (unless it spans all 24 hours), the tracking cannot be started
		// when less than 5 minutes are left until the end of that range.
		boolean timeLimited=false;
		// Time left until the end of today's permitted range, e.g. an end offset of 18:00 checked
		// at 17:57 gives 3 minutes. The value is computed even when the range is not limited, but
		// it is only used when it is.
		long deltaInMillis= trackerItem.allowedDayTime.getEndTimeStampOffset()+ AppUtils.startOfToday()-System.currentTimeMillis(); // until the end of today's permitted time range

		if(trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
			// A range spanning exactly 24 hours has no end to run into, so the 5-minute cutoff
			// does not apply.
			if (trackerItem.allowedDayTime.getEndTimeStampOffset()-trackerItem.allowedDayTime.getStartTimeStampOffset()!=TimeUnit.HOURS.toMillis(24)) {
				timeLimited = true; // not the full 24 hours
			}
		}

		if(timeLimited){
			long DURATION_SHOW_TOAST=TimeUnit.MINUTES.toMillis(5);
			// Example: with 4 minutes left, 240000 < 300000, so the dialog is shown and nothing is
			// saved or sent.
			if(deltaInMillis<DURATION_SHOW_TOAST) {
				AppUtils.showOkDialog(
						getContext(),
						getString(R.string.Alert),
						getString(R.string.SENTENCE_The_current_route_tracking_mode_cannot_be_started_now));
				return;
			}
		}

		// Save the interval and duration.
		PrefsHelper.putInt(
				getContext(),
				"ENF_TRK_TIME_INTERVAL",
				intervalSeconds);
		PrefsHelper.putInt(
				getContext(),
				"ENF_TRK_DURATION",
				durationSeconds);

		//===========
        // set the expiration time into the trackerItem
		//===========
		TrackerItem curTrackerItem=new TrackerItem(trackerItem);
		// The 1000L makes this a long multiplication. In int arithmetic, durations above 2147483
		// seconds (about 24.8 days) would overflow. For example, 3600 s becomes 3600000 ms after
		// now.
		curTrackerItem.enfTrkExpTS=System.currentTimeMillis()+durationSeconds*1000L;

		//===========
		// Send the tracker with the interval to the server.
		//===========
		ParseDotComApi2 parseDotComApi=new ParseDotComApi2();
		try {
			parseDotComApi.saveTrackerRemotelyAndRequest(
					getContext(),
					myApplication.getAuthToken(),
					curTrackerItem,
					intervalSeconds,
					1,
					true);
			// The progress bar is shown only if the request call returns without throwing.
			// Otherwise it is hidden.
			progressBar2.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
			progressBar2.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
        if (getContext() == null) {
            return;
        }
		// All click actions require a tracker. Without one, every button does nothing.
		if (trackerItem == null) {
			return;
		}
		int id = v.getId();
		boolean expired;
		if (id == R.id.IV_STATUS_ICON) {
			MyApplication myApplication = (MyApplication) getContext().getApplicationContext();
			int trackerApiId = (int) AppUtils.findIdByObjectId(getContext(), trackerItem.objectId);
			// A click is ignored while any registration status is recorded for this tracker's id.
			if (myApplication.getRegistrationStatus(trackerApiId) != null) {
				return;
			}
			expired = false;
			try {
				expired = trackerItem.isServicePeriodExpired();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (expired) {
				// The service period of the tracker has expired.
				return;
			} else {
				myApplication = (MyApplication) getContext().getApplicationContext();
				AppUtils.findIdByObjectId(
						getContext(),
						trackerItem.objectId);
			}
			if (trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
			} else {
				// Outside the permitted range, a weekday that is permitted today shows today's
				// from/to hours. Any other day shows the privacy message.
				boolean impTime = trackerItem.allowedDayTime.isTodayActuallyPermittedWeekDay();
				if (impTime) {
					long mfromTimeStampOffset = trackerItem.allowedDayTime.getStartTimeStampOffset();
					String fromTimeString = AppUtils.formatDateShort(
							getContext(),
							AppUtils.startOfToday() + mfromTimeStampOffset);

					long mtoTimeStampOffset = trackerItem.allowedDayTime.getEndTimeStampOffset();
					String toTimeString = AppUtils.formatDateShort(
							getContext(),
							AppUtils.startOfToday() + mtoTimeStampOffset);
					// Both times are today's midnight plus the stored offsets, formatted short.
					showTemporaryMessage(getString(R.string.Locatable_Time) + ": " + fromTimeString + " ~ " + toTimeString);
				} else {
					showTemporaryMessage(getString(R.string.By_privacy_settings_you_cannot_locate_the_tracker_todayD));
				}
			}

		} else if (id == R.id.IB_STREET_VIEW) {

            // Check for internet connection.
            if (!AppUtils.isConnectedToInternet(getContext())) {
                // "Network connection problem. Try again later.";
				CustomToast.showLong(
						getContext().getApplicationContext(),
						getString(R.string.Network_connection_problemD_Try_again_laterD));
                return;
            }

            // Send the parameters to GoogleMap.
			HttpRequestBuilder urlBuilder = new HttpRequestBuilder();
			urlBuilder.setBaseUrl(
					"google.streetview:");
			// The street view URI carries the position as a "lat,lng" pair in cbll.
			urlBuilder.addParam(
					"cbll",
					lastLatLng2.latitude
							+ "," + lastLatLng2.longitude);
			String baseUrl = urlBuilder.getBaseUrl();
			String params = urlBuilder.getParams();
			String urlstr = baseUrl;
			// Parameters are appended only when present. The directions base URL already ends with
			// "?", so getParams output is added directly.
			if (!TextUtils.isEmpty(params)) {
				urlstr += params;
			}

			Uri gmmIntentUri = Uri.parse(
					urlstr);
			Intent mapIntent = new Intent(
					Intent.ACTION_VIEW,
					gmmIntentUri);
			// Restricting the intent to the Maps package makes startActivity throw
			// ActivityNotFoundException when the app is missing. That exception leads to the store
			// fallback.
			mapIntent.setPackage("com.google.android.apps.maps");
			try {
				startActivity(mapIntent);
				// The toast is shown only once the activity started without throwing.
				CustomToast.showShort(
						getContext().getApplicationContext(),
						getString(R.string.Going_to_Google_MapsD));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				// Fallback: open the Maps listing in the store. If no store app handles it either,
				// the user is told to install Maps.
				gmmIntentUri = Uri.parse(
						"market://details?id=com.google.android.apps.maps");
				mapIntent = new Intent(
						Intent.ACTION_VIEW,
						gmmIntentUri);
				try {

					startActivity(mapIntent);
				} catch (ActivityNotFoundException e2) {
					e2.printStackTrace();
					// Please install Google Maps first.
					CustomToast.showLong(
							getContext().getApplicationContext(),
							getString(R.string.Please_install_Google_Maps_firstD));
				}
			}
		} else if (id == R.id.IB_DIRECTIONS) {

            // Check for internet connection.
            if (!AppUtils.isConnectedToInternet(getContext())) {
                // "Network connection problem. Try again later.";
				CustomToast.showLong(
						getContext().getApplicationContext(),
						getString(R.string.Network_connection_problemD_Try_again_laterD));
                return;
            }

            // Send the parameters to GoogleMap.
			HttpRequestBuilder urlBuilder = new HttpRequestBuilder();
			urlBuilder.setBaseUrl(
					"https://www.google.com/maps/dir/?");
			urlBuilder.addParam(
					"api",
					"1");
			urlBuilder.addParam(
					"destination",
					lastLatLng2.latitude
							+ "," + lastLatLng2.longitude);
			urlBuilder.addParam(
					"travelmode",
					"transit");
			urlBuilder.addParam(
					"dir_action",
					"navigate");

			String baseUrl = urlBuilder.getBaseUrl();
			String params = urlBuilder.getParams();
			String urlstr = baseUrl;
			if (!TextUtils.isEmpty(params)) {
				urlstr += params;
			}
			Intent mapIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(urlstr));
			// The Maps activity is named explicitly, so no chooser appears. A missing app throws
			// and falls back to the store.
			mapIntent.setClassName(
					"com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");

			try {
				startActivity(mapIntent);
				CustomToast.showShort(
						getContext().getApplicationContext(),
						getString(R.string.Going_to_Google_MapsD));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Uri gmmIntentUri = Uri.parse(
						"market://details?id=com.google.android.apps.maps");
				mapIntent = new Intent(
						Intent.ACTION_VIEW,
						gmmIntentUri);
				try {

					startActivity(mapIntent);
				} catch (ActivityNotFoundException e2) {
					e2.printStackTrace();
					// Please install Google Maps first.
					CustomToast.showLong(
							getContext().getApplicationContext(),
							getString(R.string.Please_install_Google_Maps_firstD));
				}
			}
		} else if (id == R.id.IB_STREET_VIEW_EXIT) {
			hideStreetView();
		} else if (id == R.id.IB_STREET_VIEW_EXPAND) {
			expandButton.setVisibility(View.GONE);
			collapseButton.setVisibility(View.VISIBLE);
			// Changing the LayoutParams in place does not relayout by itself, so requestLayout is
			// needed for the new height to take effect.
			infoPanel.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			infoPanel.requestLayout();
		} else if (id == R.id.IB_STREET_VIEW_COLLAPSE) {
			expandButton.setVisibility(View.VISIBLE);
			collapseButton.setVisibility(View.GONE);
			infoPanel.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			infoPanel.requestLayout();
		}
	}

	@Override
	public void onDateSet(
			DatePicker datePicker,
			int year,
			int month,
			int dayOfMonth) {
        if (getActivity() == null) {
            return;
        }

		// month value is 0 based. e.g. 0 for January.
		if (datePicker.isShown()) {
            // Check if the date picker dialog is shown.
			if(getActivity().getSupportFragmentManager().findFragmentByTag("vwdtpckrdlgtnmga")==null){
				return;
            }

			// The mode switch and panel update happen before the tracker check, so they occur even
			// when no tracker is available.
			viewMode = 2;
			updatePanelsForMode();
			pickedYear = year;
			pickedMonth = month;
			pickedDay = dayOfMonth;

			// Get the start of the picked day.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, this.pickedYear);
			calendar.set(Calendar.MONTH, this.pickedMonth);
			calendar.set(Calendar.DAY_OF_MONTH,this.pickedDay);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			// The Calendar keeps the default time zone, so this is the picked day's local
			// midnight.
			liveViewStartTime = calendar.getTimeInMillis();
			// This is a fixed 24-hour window from local midnight. On a day with a daylight-saving
			// shift it ends an hour before or after the next midnight.
			endTime = liveViewStartTime + TimeUnit.HOURS.toMillis(24);

			if (trackerItem == null) {

				//============
				// No tracker is available.
				//============

				String message = getString(R.string.No_tracker_is_availableD);
				showTimedWarning(message);
			} else {

				//============
				// Load the way points of the picked day.
				//============
				String message = getString(R.string.LoadingD);
				showTimedWarning(message);
				// Ids 100 and 101 both use this fragment as callbacks, so they must stay distinct
				// for the two loads to be told apart.
				getActivity().getSupportLoaderManager().e(
						100,
						null,
						this);

				//============
				// Load the way point history of the picked day.
				//============

				getActivity().getSupportLoaderManager().e(101, null, this);
			}
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
        String snippet;
        switch (marker.d()) {
            case "obsltpkmkr":
                marker.g(); // 일단 기존 마커는 숨기고,
				historyMarkers.remove(marker);
                // Get the timeStamp from snippet, and find a point with the timeStamp, and make a marker and drop it.
                snippet = marker.c();
                // A snippet that is not a decimal long throws NumberFormatException out of this
                // listener.
                long d = Long.parseLong(snippet);
                int wpSize2=wayPoints2.size();
                WayPoint wayPoint2;
                // First match wins. If way points share a timeStamp, only the first gets a marker.
                for (int i = 0; i < wpSize2; i++) {
                    wayPoint2 = wayPoints2.get(i);
                    if (wayPoint2.timeStamp == d) {
                        Marker wpObject2 = addTimedWayPointMarker(
                                wayPoint2,
								0.65f,
                                R.drawable.change4icon_24px);
                        // If no replacement marker is made, the old one stays hidden and removed
                        // while the previous selection is kept.
                        if (wpObject2 != null) {
                            PickupInfoWindowAdapter pickupInfoWindowAdapter = new PickupInfoWindowAdapter(
                                    getActivity(),
                                    wayPoint2,
                                    trackerItem.trackerPhotoFile
                            );
                            // The info window adapter applies to the whole map, so each click
                            // replaces the previous one.
                            googleMap.setInfoWindowAdapter(pickupInfoWindowAdapter);
                            wpObject2.m();

                            AppUtils.fadeIn(centerButton);
                            AppUtils.fadeIn(directionsButton);

                            // lastLatLng2 is only ever set in this method. The street view and
                            // directions actions read it, so they need a marker to have been
                            // clicked first.
                            lastLatLng2 = wpObject2.getPosition();
                            if (infoPanel.getVisibility() == View.VISIBLE) {
                                showLoading();
                            }
                            selectedTimeStamp = d;
                        }
                        break;
                    }
                }
                break;
            case "upcmngpkpmkr":
                marker.g(); // 일단 기존 마커는 숨기고,
				historyMarkers.remove(marker);
                // Get the timeStamp from snippet, and find a point with the timeStamp, and make a marker and drop it.
                snippet = marker.c();
                long e = Long.parseLong(snippet);
                int wpSizePending=pendingPoints.size();
                WayPoint wayPointPending;
                for (int i = 0; i < wpSizePending; i++) {
                    wayPointPending = pendingPoints.get(i);
                    if (wayPointPending.timeStamp == e) {
                        Marker wpObject3 = addTimedWayPointMarker(
                        		wayPointPending,
								scaleForPendingRank(pendingPoints.size(),i+1),
								R.drawable.upcmgpickup_48px);
                        if (wpObject3 != null) {
                            PickupInfoWindowAdapter pickupInfoWindowAdapter = new PickupInfoWindowAdapter(
                                    getActivity(),
                                    wayPointPending,
                                    trackerItem.trackerPhotoFile
                            );
                            googleMap.setInfoWindowAdapter(pickupInfoWindowAdapter);
                            wpObject3.m();

                            AppUtils.fadeIn(centerButton);
                            AppUtils.fadeIn(directionsButton);

                            lastLatLng2 = wpObject3.getPosition();
                            if (infoPanel.getVisibility() == View.VISIBLE) {
                                showLoading();
                            }
                            selectedTimeStamp = e;
                        }
                        break;
                    }
                }
                break;
            case "WPMKPYTER":
                marker.g(); // 기존 마커 숨기기
                liveMarkers.remove(marker);
                snippet = marker.c();
                long f = Long.parseLong(snippet);
                int wpSize = wayPoints.size();
                WayPoint wayPoint;
                for (int i = 0; i < wpSize; i++) {
                    wayPoint = wayPoints.get(i);
                    if (wayPoint.timeStamp == f) {
                        // The rank is 1-based, like the pending markers.
                        float scaleFactor = scaleForRank(wayPoints.size(), i + 1);
                        Marker wpObject;
                        // Each way point is paired with the next one in the list. The last point
                        // has no successor and gets null.
                        if (i < wpSize-1) {
                            wpObject = addWayPointMarker(
                                    wayPoints.get(i),
									wayPoints.get(i + 1),
									scaleFactor);
                        } else {
                            wpObject = addWayPointMarker(
                                    wayPoint,
									null,
									scaleFactor);
                        }
                        if (wpObject != null) {
                            if (i < wpSize-1) {
                                googleMap.setInfoWindowAdapter(new WayPointInfoWindowAdapter(
                                        getActivity(),
                                        wayPoints.get(i),
                                        wayPoints.get(i + 1),
                                        trackerItem.trackerPhotoFile
                                ));
                            } else {
                                googleMap.setInfoWindowAdapter(new WayPointInfoWindowAdapter(
                                        getActivity(),
                                        wayPoints.get(i),
                                        null,
                                        trackerItem.trackerPhotoFile
                                ));
                            }
                            wpObject.m();
                            AppUtils.fadeIn(centerButton);
                            AppUtils.fadeIn(directionsButton);
                            lastLatLng2 = wpObject.getPosition();
                            if (infoPanel.getVisibility() == View.VISIBLE) {
                                showLoading();
                            }
                            selectedTimeStamp = f;
                        }
                        break;
                    }
                }
                break;
			case "ZNMKPYTER":
				marker.g();
				markers.remove(marker);
				// Get the zoneId which was hidden in the snippet, and find a zone with that zoneId and show it.
				snippet = marker.c();
				// The snippet must parse as an int zone id, or NumberFormatException is thrown.
				int zoneId = Integer.parseInt(snippet);
				LatLng position = marker.getPosition();
				Marker newMarker = addMarker(position, zoneId);
				if (newMarker != null) {
					ZoneInfoWindowAdapter zoneInfoWindowAdapter = new ZoneInfoWindowAdapter(
							getActivity(),
							trackerItem
					);
					googleMap.setInfoWindowAdapter(zoneInfoWindowAdapter);
					newMarker.m();
					AppUtils.fadeIn(centerButton);
					AppUtils.fadeIn(directionsButton);
					lastLatLng2 = position;
					if (infoPanel.getVisibility() == View.VISIBLE) {
						showLoading();
					}
				}
				break;
            // This returns before the camera move, so clicking this marker neither moves the
            // camera nor changes the selection.
            case "LCTNSMMKPYTSNE":
                return true;
        }
        // In portrait, move the camera to the marker unless the street view panel is shown.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && infoPanel.getVisibility() != View.VISIBLE) {
            CameraUpdate move = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), googleMap.getCameraPosition().zoom);
            googleMap.d(move);
        }
        return true;
	}
}
