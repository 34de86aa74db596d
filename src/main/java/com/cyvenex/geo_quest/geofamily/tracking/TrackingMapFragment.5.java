package com.cyvenex.geo_quest.geofamily.tracking;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.c_2;
import androidx.loader.app.LoaderManager;

import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e_2;
import com.google.android.gms.maps.model.LatLng;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import app.settings.PrefsHelper;
import theme.ThemeColors;
import app.util.AppUtils;

public class TrackingMapFragment extends SupportMapFragment implements e_2, c_2,
	com.google.android.gms.maps.c_2.g_2, com.google.android.gms.maps.c_2.h_2,
	com.google.android.gms.maps.c_2.k_2, AdapterView.OnItemSelectedListener, View.OnTouchListener, View.OnClickListener,
	LoaderManager.LoaderCallbacks<Cursor>, com.google.android.gms.maps.c_2.i_2, com.google.android.gms.maps.c_2.d_2,
	DateTimeRangeSelectionDialogFragment.OnDateTimeRangeSelectionListener, SeekBar.OnSeekBarChangeListener,
	IntervalDurationSetupDialogFragment.OnIntervalDurationListener, RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener,
	LocationSmsDialogFragment.OnLocationSmsListener, DatePickerDialog.OnDateSetListener, SosReceivedDialogFragment.OnSosReceivedListener,
	DocumentDialogFragment.OnDocumentDialogFragListener
{

	private LatLng lastLatLng;

	// Set to resume polling after the next playback tick
	private boolean pendingResume = false;
	/**
	 * Replay step in milliseconds, kept at 100 or more once playback controls are set up.
	 */
	private int replayInterval = 0;

	// Holds the updated location
	private Location lastLocation;

	private FusedLocationProviderClient locationClient;
	private LocationRequest locationRequest;


	private int viewMode;

	private LinearLayout controlsLayout;
	private ViewGroup controlContainer;
	private ImageButton playButton;
	private SeekBar speedSeekBar;
	private SeekBar progressBar;
	private TextView distanceText;
	private TextView intervalText;

	private ValueAnimator animator;

	private TrackingHandler handler;

	private TextView statusText;

	private TrackerItem trackerItem = null;
	private final ArrayList<WayPoint> wayPoints = new ArrayList<>();
	private final ArrayList<WayPoint> historyWayPoints = new ArrayList<>();

	ArrayList<WayPoint> wayPoints2 = new ArrayList<>();
	ArrayList<WayPoint> pendingPoints = new ArrayList<>();

	private final Timer timer = new Timer();

	private boolean isRefreshing = false;

	private boolean isFollowing = false;

	private long lastUpdateTime2 = 0L;

	/**
	 * 0 means no point is selected.
	 */
	private long selectedTimeStamp = 0L;

	private List<com.google.android.gms.maps.model.d_2> markers;
	private List<com.google.android.gms.maps.model.e_2> polylines;
	private List<com.google.android.gms.maps.model.c_2> circles;
	private List<com.google.android.gms.maps.model.d_2> historyMarkers;

	// 0 = initial, 1 = paused, 2 = playing
	private int playState = 0;

	/**
	 * Number of route points drawn so far during playback; 0 before the first tick.
	 */
	private int routeIndex = 0;
	private int pendingCount = 0;

	/**
	 * Falls back from the last fix to the saved location and then to the default location, so it
	 * returns null only when the fragment is detached.
	 */
	private LatLng getCurrentLatLng() {
		Context context = getContext();
		if (context == null) return null;

		LatLng currentLatLng;
		if (lastLocation != null) {
			currentLatLng =
				new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
		} else {
			currentLatLng = PrefsHelper.getLastLocation(context);
			if (currentLatLng == null) {
				currentLatLng = ThemeColors.DEFAULT_LOCATION;
			}
		}
		return currentLatLng;
	}

	/**
	 * Requests the last known location if a location permission is granted.
	 */
	private void startLocationTracking() {
		Context context = getContext();
		FragmentActivity activity = getActivity();
		if (context == null || activity == null) return;
		// Either fine or coarse location permission is enough to ask for the last location.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			return;
		}
		if (locationClient == null) return;
		locationClient.getLastLocation().addOnSuccessListener(activity, this::setLastLocation).addOnFailureListener(activity,
			TrackingMapFragment::ignoreException);
	}

	/**
	 * Returns null when no time stamp is selected (0) or none matches. Lists are searched in a
	 * fixed order and the first match wins, so a duplicate time stamp resolves to the earliest
	 * list.
	 */
	private LatLng findSelectedLatLng() {
		if (selectedTimeStamp == 0L) return null;

		//First check the latest location list
		if (wayPoints.size() > 0) {
			for (WayPoint wayPoint : wayPoints) {
				if (wayPoint.timeStamp == selectedTimeStamp) {
					return new LatLng(wayPoint.lati, wayPoint.longi);
				}
			}
		}

		//Second check the pending location list
		if (pendingPoints.size() > 0) {
			for (WayPoint wayPoint : pendingPoints) {
				if (wayPoint.timeStamp == selectedTimeStamp) {
					return new LatLng(wayPoint.lati, wayPoint.longi);
				}
			}
		}

		//Third check the remaining list
		if (wayPoints2.size() > 0) {
			for (WayPoint wayPoint : wayPoints2) {
				if (wayPoint.timeStamp == selectedTimeStamp) {
					return new LatLng(wayPoint.lati, wayPoint.longi);
				}
			}
		}

		return null;
	}

	/**
	 * Categories 0 and 7 share one label, and an unknown category yields an empty string.
	 */
	private String getModeLabel(int locationCategory) {
		String modeText = "";
		switch (locationCategory) {
			case 0:
			case 7:
				modeText = getString(R.string.Location_Update);
				break;
			case 1:
				modeText = getString(R.string.Zone_Arrived);
				break;
			case 2:
				modeText = getString(R.string.Zone_Left);
				break;
			case 3:
				modeText = getString(R.string.I_Am_Fine_HereD);
				break;
			case 4:
				modeText = getString(R.string.Pick_Me_UpD);
				break;
			case 5:
				modeText = getString(R.string.SOS);
				break;
			case 6:
				modeText = getString(R.string.Track_MeD);
				break;
		}

		return modeText;
	}

	/**
	 * Each tick advances routeIndex before the bounds check, so routeIndex counts the points
	 * already shown and indexes one past the newest. With 3 points, ticks give 1, 2, 3 (markers
	 * for indexes 0, 1, 2), and the fourth tick reaches 4 > 3, stops and leaves playback paused
	 * with routeIndex at size + 1.
	 */
	private void onPlaybackTick(Message message) {
		FragmentActivity activity = getActivity();
		if (activity == null) return;

		if (message == null) {
			return;
		}

		if (message.what != 1) {
			return;
		}

		routeIndex++;

		int messageViewMode = message.arg1;

		int size = wayPoints.size();
		if (routeIndex > size || size <= 0) {
			// Reached the end of the route
			cancelRefreshTask();

			playState = 1;
			playButton.setImageResource(R.drawable.ic_play_arrow_36dp);
			playButton.setColorFilter(ThemeColors.PLAY_ICON_COLOR);
		} else {
			// A tick stamped with a view mode other than the current one belongs to an earlier
			// mode, so playback is torn down and reset to the initial state instead of drawing.
			if (messageViewMode == viewMode) {
				float zoom = scaleForRank(size, routeIndex);

				int index2 = routeIndex - 1;
				// The following point is passed only while one exists; the last point gets null.
				if (index2 < size - 1) {
					addWayPointMarker(wayPoints.get(index2), wayPoints.get(routeIndex), zoom);
				} else {
					addWayPointMarker(wayPoints.get(index2), null, zoom);
				}

				// The segment joins the previous point to the one just added, so the first point
				// draws no line. At routeIndex 3 it joins indexes 1 and 2.
				if (index2 >= 1) {
					drawSegment(wayPoints.get(routeIndex - 2), wayPoints.get(index2));
				}

				progressBar.setProgress(routeIndex);
				String text1 = routeIndex + "/" + size;
				distanceText.setText(text1);

				// A deferred resume restarts polling once, and only if points remain; the flag is
				// cleared either way.
				if (pendingResume) {
					if (routeIndex < size) {
						startPolling(replayInterval);
					}
					pendingResume = false;
				}
			} else {
				//Cancel
				cancelRefreshTask();
				clearWayPointOverlays();
				AppUtils.fadeOut(controlContainer);

				routeIndex = 0;
				playState = 0;

				pendingResume = false;
			}
		}
	}

	/**
	 * Stores the fix, saves it for later fallback and stops updates after this one fix. While
	 * playback is active it rebuilds markers, zones and the route up to routeIndex; otherwise it
	 * only moves the camera.
	 */
	private void handleLocation(Location location) {
		if (getActivity() == null) return;

		if (location == null) {
			return;
		}

		this.lastLocation = location;
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		// Saved so getCurrentLatLng has a fallback when no fresh fix is held.
		PrefsHelper.saveLastLocation(getActivity(), latLng);

		removeLocationUpdates();

		if (trackerItem != null) {
			if (playState != 0) {
				for (com.google.android.gms.maps.model.d_2 m : markers) {
					m.e();
					m.g();
				}
				//Clear previous circles
				for (com.google.android.gms.maps.model.c_2 c : circles) {
					c.c();
				}

				// The lists are emptied after their overlays are removed so drawZones starts from
				// an empty set.
				markers.clear();
				circles.clear();
				drawZones(trackerItem);

				refreshProgress();
				if (playState == 2
					&& routeIndex < wayPoints.size()) {
					startPolling(replayInterval);
					playButton.setImageResource(R.drawable.ic_pause_36dp);
					playButton.setColorFilter(ThemeColors.PAUSE_ICON_COLOR);
				}

				redrawRouteUpTo(routeIndex);
				zoomToWayPoints();
			} else {
				//Remove route lines if any
				clearRouteOverlays();

				// Zoom to the device itself only when nothing else can frame the view: no update
				// time, no points, no zones and no last tracker position.
				if (lastUpdateTime2 == 0L) {
					if (wayPoints.size() + historyWayPoints.size() + circles.size() == 0 && lastLatLng == null) {
						zoomToFitPoints(latLng);
					} else {
						zoomToFitPoints(null);
					}
				} else {
					zoomToFitPoints(null);
				}
			}
		} else {
			zoomToFitPoints(latLng);
		}
	}

	/**
	 * The replay interval comes from the speed bar in milliseconds and is never below 100. A value
	 * of 1500 shows "1.5 SEC". The clamped value is written back to the bar.
	 */
	private void resetPlayback() {
		progressBar.setMax(wayPoints.size());
		routeIndex = 0;
		String text1 = routeIndex + "/" + wayPoints.size();
		distanceText.setText(text1);
		progressBar.setProgress(routeIndex);
		replayInterval = speedSeekBar.getProgress();
		if (replayInterval < 100) replayInterval = 100;

		float flaot1 = (float) replayInterval / 1000F;
		String text2 = String.format(Locale.getDefault(), "%.1f", flaot1) + " SEC";
		intervalText.setText(text2);
		speedSeekBar.setProgress(replayInterval);

		resetTrackingTimer();
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that lets the user resolve it, or show an
	 * alert and close the activity when it can't be resolved.
	 */
	private boolean checkPlayServices(int locationSettings) {
		Context context = getContext();
		FragmentActivity activity = getActivity();
		if (context == null || activity == null) return false;

		GoogleApiAvailability playServicesAvailability =
			GoogleApiAvailability.getInstance();
		int resultCode = playServicesAvailability.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (playServicesAvailability.isUserResolvableError(resultCode)) {
				Dialog dialog = playServicesAvailability.getErrorDialog(activity, resultCode, locationSettings);
				if (dialog != null) dialog.show();
			} else {
				AppUtils.showOkDialog(getContext(), getString(R.string.Alert),
					getString(R.string.Google_Play_Services_must_be_installedD));

				activity.finish();
			}
			return false;
		}
		return true;
	}

	private void onLocationSettingsSuccess(LocationSettingsResponse locationSettingsResponse) {
		locationSettingsResponse.getLocationSettingsStates();

		startLocationUpdates();
	}

	/**
	 * Request code 3 marks the settings resolution result. If no resolution dialog could be shown,
	 * the user is alerted and the activity closes.
	 */
	private void onLocationSettingsFailure(Exception e) {
		boolean dialogDisplayed = false;
		if (e instanceof ResolvableApiException) {
			// Location settings are not satisfied, but this can be fixed
			// by showing the user a dialog.
			try {
				ResolvableApiException resolvable = (ResolvableApiException) e;
				resolvable.startResolutionForResult(getActivity(), 3);
				dialogDisplayed = true;
			} catch (IntentSender.SendIntentException sendEx) {
				sendEx.printStackTrace();
			}
		}

		if (!dialogDisplayed) {
			AppUtils
				.showOkDialog(getContext(), getString(R.string.Alert),
					getString(R.string.Google_Api_Client_must_be_connectedD));
			getActivity().finish();
		}
	}

	/**
	 * A null fix clears isLocated; a real fix only moves the camera and never sets the flag to
	 * true.
	 */
	private void updateLastLocation(final AtomicBoolean isLocated, Location location) {
		lastLocation = location;
		if (location == null) {
			isLocated.set(false);
		} else {
			zoomToFitPoints(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
		}
	}

	/**
	 * The dialog is added under the given title as its fragment tag.
	 */
	private DialogFragment showRotateDialog(String title, int psType, int status, int txId, int texIdMay, int distance) {
		RotateFreeAlertDialogFragment freeAlertDialog = RotateFreeAlertDialogFragment.newInstance(psType, status, txId, texIdMay, distance);
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(freeAlertDialog, title);
		fragmentTransaction.h();
		return freeAlertDialog;
	}

	private void refreshProgress() {
		AppUtils.fadeIn(controlContainer);
		progressBar.setMax(wayPoints.size());

		// Playback that ran to the end leaves routeIndex at size + 1, and the list may also have
		// shrunk, so it is clamped before it reaches the progress bar.
		if (routeIndex > wayPoints.size()) {
			routeIndex = wayPoints.size();
		}
		String text1 = routeIndex + "/" + wayPoints.size();
		distanceText.setText(text1);
		progressBar.setProgress(routeIndex);
		if (replayInterval < 100) replayInterval = 100;

		float float1 = (float) replayInterval / 1000F;
		String text2 = String.format(Locale.getDefault(), "%.1f", float1) + " SEC";
		intervalText.setText(text2);
		speedSeekBar.setProgress(replayInterval);
	}

	/**
	 * Returns true only when every permission is already granted. False means a request was
	 * launched, so the caller must not act yet.
	 */
	private boolean requestLocationPermissions() {
		Context context = getContext();
		if (context == null) return false;
		int androidVersion = Build.VERSION.SDK_INT;

		List<String> permissionsNeeded = new ArrayList<>();

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(context,
			Manifest.permission.ACCESS_COARSE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		// Lower APIs need both fine and coarse checks, but either grant is enough for
		// startLocationTracking.
		if (androidVersion <= 28 && ContextCompat.checkSelfPermission(context,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			//Only requested up to API 28
			permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(context,
			Manifest.permission.READ_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		boolean readyToAct;
		if (!permissionsNeeded.isEmpty()) {
			permissionLauncher.launch(permissionsNeeded.toArray(new String[0]));
			readyToAct = false;
		} else {
			readyToAct = true;
		}
		return readyToAct;
	}

	/**
	 * Only modes 16 and 17 are handled. Each uses its own launcher, so the grant result comes back
	 * on a different path per mode.
	 */
	private boolean requestPermissionsForMode(int locationUpdateMode) {
		Context context = getContext();
		if (context == null) return false;

		if (locationUpdateMode != 16 && locationUpdateMode != 17) {
			return false;
		}

		List<String> permissionsNeeded = new ArrayList<>();

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(context,
			Manifest.permission.ACCESS_COARSE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		boolean readyToAct;
		if (!permissionsNeeded.isEmpty()) {
			if (locationUpdateMode == 16) {
				locationPermissionLauncher.launch(permissionsNeeded.toArray(new String[0]));
			} else if (locationUpdateMode == 17) {
				secondaryLocationPermissionLauncher.launch(permissionsNeeded.toArray(new String[0]));
			}
			readyToAct = false;
		} else {
			readyToAct = true;
		}
		return readyToAct;
	}


	/**
	 * Check if the current device location settings satisfy the location request.
	 * If not, ask the user to resolve them or close the activity.
	 */
	private void checkLocationSettings() {
		Context context = getContext();
		FragmentActivity activity = getActivity();
		if (context == null || activity == null) return;
		if (locationRequest == null) return;

		LocationSettingsRequest locationSettingsRequest =
			new LocationSettingsRequest.Builder()
				.addLocationRequest(locationRequest)
				.c(true)
				.build();

		LocationServices.getSettingsClient(context)
			.checkLocationSettings(locationSettingsRequest)
			.addOnSuccessListener(activity, this::onLocationSettingsSuccess)
			.addOnFailureListener(activity, this::onLocationSettingsFailure);
	}



	/**
	 * Mode 2 writes KML and mode 3 writes GPX, both from the latest and the history points
	 * together. Other modes do nothing.
	 */
	private void exportAndShare(final Context context, Uri uri, int actionMode) {
		Context context1 = getContext();
		if (context1 == null) return;

		if (actionMode != 2 && actionMode != 3) return;

		try {
			// "rwt" opens for writing and truncates, so a longer earlier export leaves no trailing
			// data.
			ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "rwt");
			if (parcelFileDescriptor != null) {
				FileOutputStream fileWriter = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
				final String chooserTitle;
				if (actionMode == 2) {
					buildKml(fileWriter, wayPoints, historyWayPoints);
					chooserTitle = getString(R.string.Map_KML_File);
				} else {
					buildGpx(fileWriter, wayPoints, historyWayPoints);
					chooserTitle = getString(R.string.Map_GPX_File);
				}

				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, trackerItem.trackerName + " - " + getString(R.string.Location));
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.Please_find_the_attachment_enclosedD));
				sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
				// The receiving app needs this grant to read the content URI passed in
				// EXTRA_STREAM.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				// With no app that handles ACTION_SEND, nothing is launched and the file is still
				// written.
				if (sendIntent.resolveActivity(getContext().getPackageManager()) != null) {
					startActivity(Intent.createChooser(sendIntent, chooserTitle));
				}

				fileWriter.flush();
				fileWriter.close();
				parcelFileDescriptor.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * Removes the history markers and redraws the history points from historyWayPoints.
	 */
	private void clearRouteLines() {
		for (com.google.android.gms.maps.model.d_2 marker : historyMarkers) {
			marker.g();
		}
		historyMarkers.clear();

		drawWayPoints(historyWayPoints);
	}

	/**
	 * The bitmap is recycled on every path, including a detached fragment and errors, so callers
	 * must not use it after this call.
	 */
	private void shareScreenshot(final Context context, Uri uri, Bitmap screenshot) {
		Context context1 = getContext();
		if (context1 == null) {
			if (screenshot != null) {
				screenshot.recycle();
			}
			return;
		}

		try {
			ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "rwt");
			if (parcelFileDescriptor != null) {
				FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
				// PNG is lossless, so the quality argument has no effect.
				screenshot.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
				final String chooserTitle = getString(R.string.Map_Screenshot);

				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("image/*");
				sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, trackerItem.trackerName + " - " + getString(R.string.Map_Screenshot));
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.Please_find_the_attachment_enclosedD));
				sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				if (sendIntent.resolveActivity(getContext().getPackageManager()) != null) {
					startActivity(Intent.createChooser(sendIntent, chooserTitle));
				}

				fileOutputStream.flush();
				fileOutputStream.close();
				parcelFileDescriptor.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (screenshot != null) {
				screenshot.recycle();
			}
		}

	}


}
