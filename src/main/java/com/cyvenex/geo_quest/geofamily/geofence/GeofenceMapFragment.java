/*
 * Shows a map where the user places and edits one tracker's circular zones. There is a home zone
 * (type 0), three care zones (1 to 3), three no-go zones (4 to 6), and a temporary zone (7) that
 * exists while a new zone is being set up. Zones are read from and written into the working
 * TrackerItem in tracker, and the markers and circles lists mirror the drawn zones, matched back
 * to zone data by rounded position. ZoneSetupDialogFragment callbacks apply each edit and redraw.
 * savedTracker is the copy hasUnsavedChanges compares against; mode 0 saves remotely from here and
 * works with MainActivity, its toolbar spinner and the event bus, while mode 1 hands the edited
 * tracker back through OnGeofenceMapFragmentListener. Overlays load once both the map from
 * getMapAsync and a spinner selection exist, and location flows from the permission launchers
 * through a settings check into one-shot location updates that move the camera.
 */
package com.cyvenex.geo_quest.geofamily.geofence;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import androidx.activity.result.contract.ActivityResultContracts;

import com.cyvenex.geo_quest.geofamily.AlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.trackerlist.TrackerListActivity;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.CircularZone;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import events.SystemEvent;
import http.HttpRequestBuilder;
import app.settings.PrefsHelper;
import res.ThemeColors;
import app.util.AppUtils;
import app.util.CustomToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Acts as the map fragment, the map's click, marker, drag and info-window listener, the spinner
 * and button listener, and the listener for the zone setup, alert and document dialogs. All of
 * these callbacks share the fields below, so a change in one handler can affect the state that
 * another expects.
 */
public class GeofenceMapFragment extends SupportMapFragment
		implements
			OnMapReadyCallback,
			DefaultLifecycleObserver,
			com.google.android.gms.maps.GoogleMap.OnMapClickListener,
			com.google.android.gms.maps.GoogleMap.OnMapLongClickListener,
			com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener,
			AdapterView.OnItemSelectedListener,
			View.OnTouchListener,
			ZoneSetupDialogFragment.ZoneSetupListener,
			com.google.android.gms.maps.GoogleMap.OnMarkerClickListener,
			com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener,
			com.google.android.gms.maps.GoogleMap.OnMarkerDragListener,
			AlertDialogFragment.DialogActionListener,
			View.OnClickListener,
			DocumentDialogFragment.OnDocumentDialogFragListener
{

	/**
	 * Gets " ROOT_MODE" or " LIST_MODE" appended in onCreate, depending on mode.
	 */
	private String tag = getClass().getSimpleName();
	
	/**
	 * Receives the working tracker when the user leaves the screen: onOptionsItemSelected calls it
	 * for ACTION_OK, and handleBackPress calls it in mode 1.
	 */
	public interface OnGeofenceMapFragmentListener
	{
		public void onSaveTracker(TrackerItem trackerItem);
	}

	/**
	 * Resolved in onCreate(LifecycleOwner) from the host: MainActivity itself, or the fragment
	 * tagged "trckrchgfrgter" inside TrackerListActivity. onDetach sets it back to null, so
	 * callers must run only while the fragment is attached.
	 */
	private OnGeofenceMapFragmentListener listener;
	
	/**
	 * tracker is the working copy that applyZoneData changes, and savedTracker is the copy it is
	 * compared with. pendingTracker and pendingSavedTracker hold restored mode-0 state until the
	 * next root-spinner selection uses them once.
	 */
	private TrackerItem tracker, savedTracker, pendingTracker, pendingSavedTracker;
	
	/**
	 * Holds markers for drawn zones of types 0 to 6. The temporary zone's marker lives in
	 * zoneMarker instead, so clearZoneOverlays and the lookups by position never touch it.
	 */
	private List<Marker> markers;
	/**
	 * Holds circles for zones of types 0 to 6. Entries are found again by comparing
	 * AppUtils.roundLatLng of the center with a zone's stored position, because the list keeps no
	 * zone type.
	 */
	private List<com.google.android.gms.maps.model.Circle> circles;
	
	/**
	 * Holds 0 for the root screen or 1 for the tracker-list screen, read from the arguments in
	 * onCreate. Menus, saving, back handling and event-bus registration all branch on it.
	 */
	private int mode;
	
	private androidx.appcompat.app.ActionBar actionBar;
	
	private com.google.android.gms.maps.GoogleMap googleMap;
	
	/**
	 * Together with zoneCircle, holds the overlay of the temporary type-7 zone. drawZoneMarker and
	 * drawZoneCircle store type-7 overlays here instead of in the lists, and onZoneSaved and
	 * onDismissed remove them.
	 */
	private Marker zoneMarker;
	private com.google.android.gms.maps.model.Circle zoneCircle;
	
	/**
	 * pendingZone is the new zone created by a long press, and it stays non-null while its setup
	 * dialog is open. onZoneSaved uses that to tell a new zone from an edited one. selectedZone is
	 * set when a marker drag starts and cleared when the drag ends.
	 */
	private ZoneData pendingZone, selectedZone;
	/**
	 * Holds the temporary zone's position restored from saved state. handleLocationUpdate or
	 * loadTrackerOverlays consumes it once to redraw the temporary zone with the default radius.
	 */
	private LatLng restoredZoneLatLng;
	
	/**
	 * Holds the info-window adapter for the current tracker. A new one is installed each time a
	 * tracker is loaded, so info windows read the tracker that was selected last.
	 */
	private ZoneInfoWindowAdapter trackerOverlay;
	
	private ZoneSetupDialogFragment zoneSetupDialog;
	private DocumentDialogFragment documentDialog;
	/**
	 * Holds the GoogleMap map type constant: 1 normal, 2 satellite, 3 terrain, 4 hybrid. It is
	 * persisted under "MAP_TYPE" and cycled by the map-type button in onTouch.
	 */
	private int mapType;
	
	private ImageButton mapTypeButton, helpButton, directionsButton, streetViewButton, streetViewExpandButton, streetViewCollapseButton;
	private MapScaleView mapScaleView;
	private View streetViewArea;
	private TextView noStreetViewAlert, streetViewBearing;
	
	private FloatingActionButton fab;
	private Snackbar snackbar;
	private ProgressBar progressBar;
	
	private Menu menu;
	
	private Spinner trackerSpinner;
	/**
	 * Stays -1 until onViewCreated or setupTrackerSpinner gives it a real position.
	 * refreshTrackerList treats -1 as "spinner not set up yet".
	 */
	private int trackerPosition = -1;
	/**
	 * trackerSelected turns true after the first handled spinner selection. zonesLoaded makes
	 * loadTrackerOverlays run once, from whichever of onMapReady or onItemSelected finds both the
	 * map and a selection present.
	 */
	private boolean trackerSelected, zonesLoaded;
	
	private CardView spinnerArea;
	
	/**
	 * Toggled by onSystemEvent. While true, the root save action proceeds even when
	 * hasUnsavedChanges reports nothing changed.
	 */
	private boolean systemEventActive;
	/**
	 * Shared by all three permission launchers and by both permission checkers, so only one
	 * permission prompt is in flight at a time. Each launcher callback clears it first.
	 */
	private boolean isPermissionRequestPending = false;
	
	/**
	 * Holds the position used by the street view and directions buttons. It is updated when a
	 * non-temporary marker is drawn and when an info window is clicked.
	 */
	private LatLng lastMarkerLatLng;
	
	private com.google.android.gms.location.FusedLocationProviderClient locationClient;
	/**
	 * Holds the last known device location from fetchLastLocation or the my-location button.
	 * onMapReady and loadTrackerOverlays use it to pick the first camera position before falling
	 * back to the saved preference.
	 */
	private Location lastLocation;
	
	private LocationRequest locationRequest;
	
	private AddressResultReceiver addressResultReceiver;
	
	private Snackbar zoneHintSnackbar;
	
	/**
	 * Gets only the most recent fix of each delivered batch; handleLocationUpdate then stops
	 * updates. As a result, one settings check leads to at most one camera move from here.
	 */
	com.google.android.gms.location.LocationCallback locationCallback = new com.google.android.gms.location.LocationCallback()
	{
		@Override
		public void onLocationResult(LocationResult locationResult)
		{
			super.onLocationResult(locationResult);

			Location location = locationResult.getLastLocation();
			if(location != null) handleLocationUpdate(location);
		}
	};
	
	/**
	 * Packs the mode and tracker under the two argument keys that onCreate reads back. The tracker
	 * must be non-null for mode 1, because onViewCreated reads its name.
	 */
	public static GeofenceMapFragment newInstance(int mode, TrackerItem trackerItem)
	{
		GeofenceMapFragment fragment = new GeofenceMapFragment();
		
		Bundle args = new Bundle();
		args.putInt("LNCHMDCHGR", mode);
		args.putParcelable("TRKRITMREKGR", trackerItem);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// When no context is attached, setup stops here and the overlay lists and location client
		// stay uninitialised.
		if(J0() == null) return;  // J0() returns The Context the fragment is currently associated with.
		
		setHasOptionsMenu(true);
		// A retained instance keeps fields such as tracker, markers and circles across
		// configuration changes. Because of that, this onCreate does not run again on rotation,
		// and onViewCreated must not assume fresh fields.
		setRetainInstance(true);
		
		markers = new ArrayList<Marker>();
		circles = new ArrayList<com.google.android.gms.maps.model.Circle>();

		if(getArguments() != null)
		{
			// Mode decides the rest of setup: mode 0 registers on the event bus, and in mode 1 a
			// copy of the tracker becomes the baseline for hasUnsavedChanges.
			mode = getArguments().getInt("LNCHMDCHGR");
			tracker = getArguments().getParcelable("TRKRITMREKGR");
			
			// Only mode 0 subscribes to system events; onDestroy unsubscribes under the same condition.
			if(mode == 0)
			{
				tag += " ROOT_MODE";
				org.greenrobot.eventbus.EventBus.getDefault().register(this);
			}
			else
			{
				tag += " LIST_MODE";
				if(tracker != null)
				{
					// Keeps a separate copy, so edits made through applyZoneData on tracker show
					// up as a difference in hasUnsavedChanges.
					savedTracker = new TrackerItem(tracker);
				}
			}
		}

		// Request code 6 must match case 6 in onActivityResult, which builds the same client and request once
		// the user resolves the Play services problem.
		if(checkPlayServices(6))
		{
			// The client and request are created only when Play services are usable. Every later
			// location call checks them for null, so without Play services the map still works but
			// location never updates.
			locationClient = LocationServices.getFusedLocationProviderClient(getContext());
			
			locationRequest = LocationRequest.create();
		    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		    // Requests high-accuracy fixes every 30 seconds, and accepts them as often as every 10
		    // seconds. In practice the first fix ends the updates anyway, in handleLocationUpdate.
		    locationRequest.setInterval(30000);
		    locationRequest.setFastestInterval(10000);
		}
	}
	
	private void fetchLastLocation()
	{
		// Needs an attached activity, at least one of the two location permissions, and a client.
		// The result only updates lastLocation through setLastLocation and does not move the
		// camera.
		if(J0() == null || C0() == null) return;
		if(androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
		if(locationClient == null) return;

		com.google.android.gms.tasks.Task task = locationClient.getLastLocation();

		task.addOnSuccessListener(getActivity(), (OnSuccessListener<Location>) this::setLastLocation);
		task.addOnFailureListener(getActivity(), GeofenceMapFragment::onLocationRequestError);
	}
	
	/**
	 * Failures of the last-location task are ignored, so lastLocation simply keeps its previous
	 * value.
	 */
	private static void onLocationRequestError(Exception e)
	{
	}
	
	/**
	 * Returns true only on ConnectionResult.SUCCESS. A user-resolvable problem shows the Play
	 * services dialog with requestCode, and the user's answer reaches onActivityResult. Any other
	 * problem shows an alert and finishes the host activity.
	 */
	private boolean checkPlayServices(int requestCode)
	{
		if(J0() == null || C0() == null) return false;
		
		com.google.android.gms.common.GoogleApiAvailability googleApiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
		int playStoreConnectionResult = googleApiAvailability.isGooglePlayServicesAvailable(getContext());
		
		if(playStoreConnectionResult != ConnectionResult.SUCCESS)
		{
			if (googleApiAvailability.isUserResolvableError(playStoreConnectionResult))
			{
				Dialog googlePlayErrorDialog = googleApiAvailability.getErrorDialog(getActivity(), playStoreConnectionResult, requestCode);
				if(googlePlayErrorDialog != null) googlePlayErrorDialog.show();
			}
			else
			{
				AppUtils.showOkDialog(J0(), k1(R.string.Alert), k1(R.string.Google_Play_Services_must_be_installedD));
				getActivity().finish();
			}
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same rule as requestLocationPermission, with the request going to
	 * locationPermissionLauncher. Calling it can show the permission prompt, so each call site
	 * (view creation and onStart) may prompt.
	 */
	private boolean hasLocationPermission()
	{
		if(J0() == null) return false;
		
		boolean result;
		List<String> permissions = new ArrayList<String>();
		
		if(androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		
		if(androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		
		if(!permissions.isEmpty())
		{
			result = false;
			
			// Nothing is launched when a prompt is already pending, and the method still returns
			// false. The caller simply skips its location work this time.
			if(!isPermissionRequestPending)
			{
				isPermissionRequestPending = true;
				locationPermissionLauncher.launch(permissions.toArray(new String[0]));
			}
		}
		else
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Handles the prompt started by hasLocationPermission. If either location permission is
	 * granted, it enables the my-location layer, fetches the last location and starts the settings
	 * check that leads to location updates. Example: {FINE=false, COARSE=true} counts as granted.
	 */
	private final androidx.activity.result.ActivityResultLauncher<String[]> locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
		new ActivityResultCallback<Map<String, Boolean>>()
		{
			@Override
			public void onActivityResult(Map<String, Boolean> isGranted)
			{
				isPermissionRequestPending = false;
				String deniedPermission = "";

				Boolean result = null;

				// Before Android N, the entries are scanned in order: a grant of either location
				// permission ends the scan as true, and a denial records that permission and keeps
				// scanning. If no location entry is present, result stays null and nothing is
				// shown.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
				{
					for(Map.Entry<String, Boolean> item : isGranted.entrySet())
					{
						String permission = item.getKey();
						Boolean isGrant = item.getValue();

						if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION))
						{
							if(isGrant)
							{
								result = true;
								break;
							}
							else
							{
								result = false;
								deniedPermission = permission;
							}
						}
					}
				}
				else
				{
					// From Android N on, a missing key reads as false. A denial then names fine
					// location if its key is present, otherwise coarse, and that name goes to
					// shouldShowRequestPermissionRationale.
					Boolean fineGranted = isGranted.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
					Boolean coarseGranted = isGranted.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false);

					if((fineGranted != null && fineGranted) || (coarseGranted != null && coarseGranted))
					{
						result = true;
					}
					else
					{
						if(fineGranted == null && coarseGranted == null)
						{
							result = null;
						}
						else
						{
							if(isGranted.containsKey(Manifest.permission.ACCESS_FINE_LOCATION))
							{
								result = false;
								deniedPermission = Manifest.permission.ACCESS_FINE_LOCATION;
							}
							else if(isGranted.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION))
							{
								result = false;
								deniedPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
							}
							else
							{
								result = false;
							}
						}
					}
				}

				if(result != null)
				{
					if(result)  // result = true if either location permission is granted
					{
						try
						{
							// The map may not be ready yet. In that case onMapReady later enables
							// the layer through requestLocationPermission(17), which now finds the
							// permission granted.
							if(googleMap != null)
							{
								googleMap.setMyLocationEnabled(true);
								googleMap.setOnMyLocationButtonClickListener(GeofenceMapFragment.this);
							}

							// The settings check comes after the last-location fetch, so the
							// camera can first use lastLocation and then move again on the first
							// live fix.
							fetchLastLocation();
							requestLocationSettings();
						}
						catch(SecurityException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						// Both outcomes show alert type 2. Its positive action in onPositive2
						// opens this app's details screen in system settings, where the permission
						// can be granted by hand.
						if(GeofenceMapFragment.this.shouldShowRequestPermissionRationale(deniedPermission))
						{
							// Denied the permission request without checking "Never ask again" checkbox
							showAlertDialog(GeofenceMapFragment.this, 2, R.string.Permission_Denied, R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
						}
						else
						{
							// Denied the permission request with checking "Never ask again" checkbox
							showAlertDialog(GeofenceMapFragment.this, 2, R.string.Permission_Denied, R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
						}
					}
				}

				for(Map.Entry<String, Boolean> item : isGranted.entrySet())
				{
					String permission = item.getKey();
					boolean isGrant = item.getValue();
				}
			}
		}
	);
	
	/**
	 * Handles the prompt started by requestLocationPermission(17) from onMapReady. On a grant it
	 * only enables the my-location layer and its button listener, and it starts no location fetch
	 * or updates.
	 */
	private final androidx.activity.result.ActivityResultLauncher<String[]> mapLocationLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
		new ActivityResultCallback<Map<String, Boolean>>()
		{
			@Override
			public void onActivityResult(Map<String, Boolean> isGranted)
			{
				isPermissionRequestPending = false;
				String deniedPermission = "";
	
				Boolean result = null;
				
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
				{
					for(Map.Entry<String, Boolean> item : isGranted.entrySet())
					{
						String permission = item.getKey();
						Boolean isGrant = item.getValue();
						
						if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION))
						{
							if(isGrant)
							{
								result = true;
								break;
							}
							else
							{
								result = false;
								deniedPermission = permission;
							}
						}
					}
				}
				else
				{
					Boolean fineGranted = isGranted.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
					Boolean coarseGranted = isGranted.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false);
					
					if((fineGranted != null && fineGranted) || (coarseGranted != null && coarseGranted))
					{
						result = true;
					}
					else
					{
						if(fineGranted == null && coarseGranted == null)
						{
							result = null;
						}
						else
						{
							if(isGranted.containsKey(Manifest.permission.ACCESS_FINE_LOCATION))
							{
								result = false;
								deniedPermission = Manifest.permission.ACCESS_FINE_LOCATION;
							}
							else if(isGranted.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION))
							{
								result = false;
								deniedPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
							}
							else
							{
								result = false;
							}
						}
					}
				}
				
				if(result != null)
				{
					if(result)  // result = true if either location permission is granted
					{
						try
						{
							if(googleMap != null)
							{
								googleMap.setMyLocationEnabled(true);
								googleMap.setOnMyLocationButtonClickListener(GeofenceMapFragment.this);
							}
						}
						catch(SecurityException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						if(GeofenceMapFragment.this.shouldShowRequestPermissionRationale(deniedPermission))
						{
							// Denied the permission request without checking "Never ask again" checkbox
							showAlertDialog(GeofenceMapFragment.this, 2, R.string.Permission_Denied, R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
						}
						else
						{
							// Denied the permission request with checking "Never ask again" checkbox
							showAlertDialog(GeofenceMapFragment.this, 2, R.string.Permission_Denied, R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
						}
					}
				}
			}
		}
	);

	/**
	 * Accepts only 16 (my-location button) and 17 (map layer), and returns false for any other
	 * type. It returns true only when both permissions are already granted; otherwise it asks for
	 * just the missing ones. Example: fine denied and coarse granted gives a prompt for [FINE] and
	 * a false return.
	 */
	private boolean requestLocationPermission(int requestPermissionType)
	{
		if(J0() == null) return false;

		boolean result;

		if(!((requestPermissionType == 16) || (requestPermissionType == 17)))
		{
			return false;
		}

		List<String> permissions = new ArrayList<String>();

		if(androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		if(androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		if(!permissions.isEmpty())
		{
			result = false;

			// An earlier prompt is still open, so this one is dropped. The caller receives false,
			// exactly as if permission were missing.
			if(isPermissionRequestPending) return false;
			isPermissionRequestPending = true;

			if(requestPermissionType == 16)  // my-location button
			{
				myLocationLauncher.launch(permissions.toArray(new String[0]));
			}
			else if(requestPermissionType == 17)  // map my-location layer
			{
				mapLocationLauncher.launch(permissions.toArray(new String[0]));
			}
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * Handles the prompt started by requestLocationPermission(16). On a grant it re-runs
	 * onMyLocationButtonClick, which now passes the permission check and centers the camera.
	 */
	private final androidx.activity.result.ActivityResultLauncher<String[]> myLocationLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
		new ActivityResultCallback<Map<String, Boolean>>()
		{
			@Override
			public void onActivityResult(Map<String, Boolean> isGranted)
			{
				isPermissionRequestPending = false;
				String deniedPermission = "";

				Boolean result = null;

				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
				{
					for(Map.Entry<String, Boolean> item : isGranted.entrySet())
					{
						String permission = item.getKey();
						Boolean isGrant = item.getValue();

						if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION))
						{
							if(isGrant)
							{
								result = true;
								break;
							}
							else
							{
								result = false;
								deniedPermission = permission;
							}
						}
					}
				}
				else
				{
					Boolean fineGranted = isGranted.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
					Boolean coarseGranted = isGranted.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false);

					if((fineGranted != null && fineGranted) || (coarseGranted != null && coarseGranted))
					{
						result = true;
					}
					else
					{
						if(fineGranted == null && coarseGranted == null)
						{
							result = null;
						}
						else
						{
							if(isGranted.containsKey(Manifest.permission.ACCESS_FINE_LOCATION))
							{
								result = false;
								deniedPermission = Manifest.permission.ACCESS_FINE_LOCATION;
							}
							else if(isGranted.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION))
							{
								result = false;
								deniedPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
							}
							else
							{
								result = false;
							}
						}
					}
				}

				if(result != null)
				{
					if(result)  // result = true if either location permission is granted
					{
						onMyLocationButtonClick();
					}
					else
					{
						if(GeofenceMapFragment.this.shouldShowRequestPermissionRationale(deniedPermission))
						{
							// Denied the permission request without checking "Never ask again" checkbox
							showAlertDialog(GeofenceMapFragment.this, 2, R.string.Permission_Denied, R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
						}
						else
						{
							// Denied the permission request with checking "Never ask again" checkbox
							showAlertDialog(GeofenceMapFragment.this, 2, R.string.Permission_Denied, R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
						}
					}
				}
			}
		}
	);

	/**
	 * Checks whether device settings allow the high-accuracy request. setAlwaysShow(true) makes
	 * the resolution dialog appear even when location is only partly off. Success starts updates,
	 * and failure goes to onLocationSettingsFailure.
	 */
	private void requestLocationSettings()
	{
		if(J0() == null || C0() == null) return;
		if(locationRequest == null) return;
		
		LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true).build();
		com.google.android.gms.tasks.Task task = LocationServices.getSettingsClient(getContext()).checkLocationSettings(locationSettingsRequest);

		task.addOnSuccessListener(getActivity(), (OnSuccessListener<LocationSettingsResponse>) (setting) -> onLocationSettingsSuccess(setting));
		task.addOnFailureListener(getActivity(), (exception) -> onLocationSettingsFailure(exception));
	}
	
	private void onLocationSettingsSuccess(LocationSettingsResponse response)
	{
		response.getLocationSettingsStates();
		
		// Updates start only after the settings check succeeds, so the device is ready for
		// high-accuracy fixes before the request is made.
		startLocationUpdates();
	}
	
	/**
	 * A resolvable failure opens the system dialog that asks the user to turn location on. A
	 * failure that cannot be resolved, or a resolution dialog that fails to launch, shows an alert
	 * and finishes the host activity.
	 */
	private void onLocationSettingsFailure(Exception exception)
	{	
		boolean errorHandled = false;
		
		if(exception instanceof com.google.android.gms.common.api.ResolvableApiException)
		{
			com.google.android.gms.common.api.ResolvableApiException resolvableApiException = (com.google.android.gms.common.api.ResolvableApiException) exception;
			
			try
			{
				// Request code 3 matches case 3 in onActivityResult, which takes no action. Updates start only
				// when requestLocationSettings runs again and succeeds, which onStart does.
				resolvableApiException.startResolutionForResult(getActivity(), 3);
				errorHandled = true;
			}
			catch(IntentSender.SendIntentException sendIntentException)
			{
				sendIntentException.printStackTrace();
			}
		}
		
		if(!errorHandled)
		{
			AppUtils.showOkDialog(getContext(), getString(R.string.Alert), getString(R.string.Google_Api_Client_must_be_connectedD));
			
			getActivity().finish();
		}
	}

	/**
	 * Runs when the my-location button's last-location task succeeds. A null location clears the
	 * shared flag and leaves the camera where it is.
	 */
	private void onCurrentLocation(AtomicBoolean result, Location location)
	{
		lastLocation = location;

		if(lastLocation == null)
		{
			result.set(false);
		}
		else
		{
			moveCameraTo(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
		}
	}

	/**
	 * Marks the my-location request as failed. The exception itself is not inspected.
	 */
	private static void onCurrentLocationError(AtomicBoolean result, Exception e)
	{
		result.set(false);
	}

	/**
	 * Needs an attached context, either location permission, the client and the request, and it
	 * silently does nothing without them. Callbacks come on the main looper, so
	 * handleLocationUpdate can touch the map directly.
	 */
	private void startLocationUpdates()
	{
		if(J0() == null) return;
		if(androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
		if(locationClient == null) return;
		if(locationRequest == null) return;

		locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
	}

	/**
	 * Safe to call when updates were never started. onStop and handleLocationUpdate both rely on
	 * this.
	 */
	private void stopLocationUpdates()
	{
		if(J0() == null) return;
		if(locationClient == null) return;
		
		locationClient.removeLocationUpdates(locationCallback);
	}
	
	/**
	 * Handles the first live fix. It persists the position, stops updates, and then positions the
	 * camera the same way loadTrackerOverlays does: around existing zone overlays when there are
	 * any, otherwise on the new fix.
	 */
	private void handleLocationUpdate(Location location)
	{
		if(C0() == null) return;
		if(location == null) return;
		
		LatLng newLatLng = new LatLng(location.getLatitude(), location.getLongitude());
		// Saving here lets onMapReady and loadTrackerOverlays start from this spot on a later
		// launch when no fresh location is known.
		PrefsHelper.saveLastLocation(getActivity(), newLatLng);
		
		// Stopped after the first fix, so each settings check moves the camera once. onStart asks again
		// on the next resume.
		stopLocationUpdates();
		
		if(tracker != null)
		{
			// When overlays already exist, they are redrawn from tracker and the camera fits them.
			// When there are none, the lists are cleared and the camera centers on the fix at zoom
			// 15.
			if(markers.size() > 0 || circles.size() > 0)
			{
				resetZoneOverlays();
				fitCameraToZones();
			}
			else
			{
				clearZoneOverlays();
				moveCameraTo(newLatLng);
			}
		}
		else
		{
			moveCameraTo(newLatLng);
		}
		
		// Re-creates the temporary zone at its marker position, or at restoredZoneLatLng after a
		// restore, using the default radius. The old temporary circle is removed first, because
		// createNewZone draws a new one into zoneCircle.
		if(zoneMarker != null)
		{
			if(zoneCircle != null)
			{
				zoneCircle.remove();
				zoneCircle = null;
			}
			
			pendingZone = createNewZone(zoneMarker.getPosition());
		}
		else
		{
			if(restoredZoneLatLng != null)
			{
				if(zoneCircle != null)
				{
					zoneCircle.remove();
					zoneCircle = null;
				}
			
				pendingZone = createNewZone(restoredZoneLatLng);
			
				restoredZoneLatLng = null;
			}
		}
	}
	
	/**
	 * Only stores the location. Callers that need a camera move do it themselves.
	 */
	private void setLastLocation(Location location)
	{
		lastLocation = location;
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
				
		// Observing the activity's lifecycle lets onCreate(LifecycleOwner) run once the host
		// activity is created, which is when the listener lookup can succeed.
		if(getActivity() != null) getActivity().getLifecycle().addObserver(GeofenceMapFragment.this);  // getActivity() returns the FragmentActivity this fragment is currently associated with.
	}
	
	/**
	 * Runs once when the host activity is created and resolves listener from the host type; any
	 * other host throws. It then removes itself as an observer, so the lookup happens only once
	 * per attach.
	 */
	@Override
	public void onCreate(LifecycleOwner owner)
	{
		DefaultLifecycleObserver.super.onCreate(owner);
		
		if(J0() == null || C0() == null) return;
		
		Context context = getContext();
		
		if(context instanceof MainActivity) listener = (OnGeofenceMapFragmentListener) context;
		else if(context instanceof TrackerListActivity)
		{
			TrackerListActivity trackerListActivity = (TrackerListActivity) context;
			// In TrackerListActivity, the listener is the fragment tagged "trckrchgfrgter", not
			// the activity. That fragment must already be added when the activity is created.
			listener = (OnGeofenceMapFragmentListener) trackerListActivity.getSupportFragmentManager().findFragmentByTag("trckrchgfrgter");
		}
		else throw new RuntimeException(context.getClass().getSimpleName() + " must implement OnGeofenceMapFragmentListener");
		
		getActivity().getLifecycle().removeObserver(GeofenceMapFragment.this);  // getActivity() returns the FragmentActivity this fragment is currently associated with.
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// The view returned by super is not used; this fragment inflates its own layout, which
		// contains the child map fragment GEOFENCE_FRAG_MAP.
		super.onCreateView(inflater, container, savedInstanceState);

		// Can show the permission prompt before the view exists. If both permissions are already
		// granted, it fetches the last location early so onMapReady can use it.
		if(hasLocationPermission()) fetchLastLocation();
		
		return inflater.inflate(R.layout.fragment_geofence_map, container, false);  // This will get called in between onCreate() and onViewCreated()

	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);  // You can perform view creation work in onViewCreated()
		
		if(J0() == null || C0() == null) return;
		
		// The buttons get touch listeners rather than click listeners, because onTouch tints them
		// on press and does the work on ACTION_UP.
		mapTypeButton = (ImageButton) view.findViewById(R.id.FRAG_BUTTON_MAP_TYPE);  mapTypeButton.setOnTouchListener(GeofenceMapFragment.this);
		helpButton = (ImageButton) view.findViewById(R.id.FRAG_BUTTON_HELP);  helpButton.setOnTouchListener(GeofenceMapFragment.this);
		
		mapScaleView = (MapScaleView) view.findViewById(R.id.MSB_RULER);
		
		// Street View
		streetViewButton = (ImageButton) view.findViewById(R.id.IB_STREET_VIEW);  streetViewButton.setOnClickListener(this);
		directionsButton = (ImageButton) view.findViewById(R.id.IB_DIRECTIONS);  directionsButton.setOnClickListener(this);
		((ImageButton) view.findViewById(R.id.IB_STREET_VIEW_EXIT)).setOnClickListener(this);
		streetViewExpandButton = (ImageButton) view.findViewById(R.id.IB_STREET_VIEW_EXPAND); streetViewExpandButton.setOnClickListener(this);
		streetViewCollapseButton = (ImageButton) view.findViewById(R.id.IB_STREET_VIEW_COLLAPSE); streetViewCollapseButton.setOnClickListener(this);
		// The street view panel starts in its collapsed state, with only the expand button
		// visible.
		streetViewExpandButton.setVisibility(View.VISIBLE);
		streetViewCollapseButton.setVisibility(View.GONE);
		
		streetViewArea = view.findViewById(R.id.RL_STREET_VIEW_PANORAMA_AREA);
		
		// The street view panel takes the full width in portrait and half the screen width in
		// landscape. Example: a 800dp-wide landscape screen gives a 400dp panel, converted to
		// pixels.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			streetViewArea.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
		}		
		else
		{
			streetViewArea.getLayoutParams().width = AppUtils.dpToPx(J0(), AppUtils.getScreenWidthDp(J0())/2);
		}
		
		noStreetViewAlert = (TextView) view.findViewById(R.id.TV_NO_STREET_VIEW_ALERT);
		streetViewBearing = (TextView) view.findViewById(R.id.TV_STREET_VIEW_BEARING);

		// The map comes from the child fragment in the layout, not from this SupportMapFragment
		// itself, and it is delivered later through onMapReady.
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.GEOFENCE_FRAG_MAP);
		mapFragment.getMapAsync(GeofenceMapFragment.this);

		// Each new view starts with no selection and no loaded overlays, so the next map or
		// spinner callback reloads zones onto the new map.
		trackerSelected = false;
		zonesLoaded = false;
		
		// The receiver has no handler, which is why onReceiveResult posts its map work to the UI
		// thread.
		addressResultReceiver = new AddressResultReceiver(null);
		
		actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();  // actionBar is equivalent to getSupportActionBar()
		if(actionBar != null) actionBar.setDisplayShowTitleEnabled(false);
		
		// Reads the bundle that onSaveInstanceState wrote: the working tracker, the saved
		// baseline, and the temporary zone's position, which is absent when no new zone was
		// pending.
		if(savedInstanceState != null)
		{
			Bundle data = savedInstanceState.getBundle("BNDINSTCSTYKB");
			
			TrackerItem draftTracker = null, latestSavedTracker = null;

			if(data != null)
			{
				draftTracker = (TrackerItem) data.getParcelable("DTNGTRKRITMYKB");
				latestSavedTracker = data.getParcelable("RGLTRKRITMYK");
				
				if(data.getParcelable("TRNSNTZNDTYK") != null)
				{
					restoredZoneLatLng = (LatLng) data.getParcelable("TRNSNTZNDTYK");
				}
				else
				{
					restoredZoneLatLng = null;
				}
			}

			// In mode 0 the root spinner's selection would replace tracker, so the restored values
			// wait in the pending fields until onItemSelected applies them once. In mode 1 no such
			// replacement happens, so they are applied directly.
			if(mode == 0)
			{
				pendingTracker = draftTracker;
				pendingSavedTracker = latestSavedTracker;
			}
			else
			{
				if(draftTracker != null) tracker = draftTracker;
				if(latestSavedTracker != null) savedTracker = latestSavedTracker;
			}
			
			// Dialogs that survived recreation are found by their tags, so their fields point at
			// the live instances again.
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();  // getSupportFragmentManager() returns the FragmentManager for interacting with Fragments associated with this activity.
			if(fragmentManager.findFragmentByTag("ZNSTPDLGFRTMNTFDSZ") != null)
			{
				zoneSetupDialog = (ZoneSetupDialogFragment) fragmentManager.findFragmentByTag("ZNSTPDLGFRTMNTFDSZ");  // The findFragmentByTag() method will only find dialog fragments that the FragmentManager knows about.
			}
			
			if(fragmentManager.findFragmentByTag("GFCHPDCFRTMNTFDHG") != null)
			{
				documentDialog = (DocumentDialogFragment) fragmentManager.findFragmentByTag("GFCHPDCFRTMNTFDHG");  // The findFragmentByTag() method will only find dialog fragments that the FragmentManager knows about.
			}
		}
		
		// Mode 0 borrows the host's fab (hidden while on this screen), its progress bar and its
		// root toolbar spinner. The spinner is filled only once MainActivity has its data;
		// otherwise trackerPosition becomes 0, so refreshTrackerList can fill it later.
		if(mode == 0)
		{
			fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);  fab.hide();
			
			progressBar = (ProgressBar) C0().findViewById(R.id.PB_CIRCLE);
			
			spinnerArea = (CardView) C0().findViewById(R.id.CV_ROOT_TOOLBAR_SPINNER_AREA);  spinnerArea.setVisibility(View.VISIBLE);
			
			trackerSpinner = (Spinner) C0().findViewById(R.id.SP_ROOT_TOOLBAR_SPINNER);
			
			if(((MainActivity) getActivity()).isDataLoaded())
			{
				setupTrackerSpinner();
			}
			else
			{
				trackerPosition = 0;
			}
		}
		else
		{
			// Mode 1 shows a one-entry spinner holding the given tracker's name. Its row layout
			// shows whether the service period is still running.
			spinnerArea = (CardView) C0().findViewById(R.id.CV_LIST_TOOLBAR_SPINNER_AREA);  spinnerArea.setVisibility(View.VISIBLE);
			
			trackerSpinner = (Spinner) C0().findViewById(R.id.SP_LIST_TOOLBAR_SPINNER);
			
			List<String> entryList = new ArrayList<String>();
			
			int dummyState = 0;
			
			// An empty name yields the "not set" entry and the disabled layout, and no selection
			// is made later because indexOf finds no match.
			if(!TextUtils.isEmpty(tracker.trackerName))
			{
				entryList.add(tracker.trackerName);
				
				try
				{
					// While the service period runs, the enabled row layout is used and a hint
					// about long-pressing is shown. The hint is skipped when a zone setup dialog
					// is already open, for example after recreation.
					if(tracker.getServicePeriodExpiryTimeStampValue() > System.currentTimeMillis())
					{
						dummyState = R.layout.spinner_toolbar_title_item_dummy_enable;

						View root = getView();
						
						if(root != null && getActivity().getSupportFragmentManager().findFragmentByTag("ZNSTPDLGFRTMNTFDSZ") == null)  // findFragmentByTag() returns the currently added Fragment with the given tag, or null
						{
							// Duration 0 is Snackbar.LENGTH_LONG, but setDuration(6000) below
							// replaces it with six seconds.
							zoneHintSnackbar = Snackbar.make(root, R.string.SENTENCE_To_set_new_zoneCOMMA_touch_and_hold, 0);
							
							// The dismiss-callback API is chosen by SDK level. Both variants clear
							// zoneHintSnackbar, so onMapClick and onMapLongClick never dismiss a
							// hint that is already gone.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
							{
								zoneHintSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>()
								{
									@Override
									public void onDismissed(Snackbar transientBottomBar, int event)
									{
										super.onDismissed(transientBottomBar, event);
										
										zoneHintSnackbar = null;
									}
								});
							}
							else
							{
								zoneHintSnackbar.setCallback(new Snackbar.Callback()
								{
									@Override
									public void onDismissed(Snackbar snackbar, int event)
									{
										super.onDismissed(snackbar, event);
										
										zoneHintSnackbar = null;
									}
								});
							}
							
							// The text view is allowed up to six lines, so long translated hints
							// are not cut to the default two.
							zoneHintSnackbar.setAction("Action", null).setDuration(6000).show();
							((TextView) zoneHintSnackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(6);  // getView() gets the inner Snackbar's layout view.
						}
					}
					else
					{
						dummyState = R.layout.spinner_toolbar_title_item_dummy_disable;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else 
			{
				entryList.add(k1(R.string.RB_Not_Set_RB));
				
				dummyState = R.layout.spinner_toolbar_title_item_dummy_disable;
			}
			
			// An adapter is required even for one fixed entry. Choosing the layout here is what
			// shows the enabled or disabled look.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(J0(), dummyState, R.id.TOOLBAR_SPINNER_TRACKER_NAME, entryList);
			trackerSpinner.setAdapter(adapter);
			
			// Example: trackerName "Kid" gives ["Kid"] and index 0, while an empty name gives
			// ["(not set)"] and -1.
			int currentPositionTmp = entryList.indexOf(tracker.trackerName);  // -1 if index of tracker name does not exist;
			
			trackerSpinner.setOnItemSelectedListener(GeofenceMapFragment.this);
			trackerSpinner.setOnTouchListener(GeofenceMapFragment.this);
			
			// Passing false selects without animation. onItemSelected then checks that the
			// selected name still equals tracker.trackerName before loading zones.
			if(currentPositionTmp != -1) trackerSpinner.setSelection(currentPositionTmp, false);
		}

	}	

	@Override
	public void onLeftButtonClick(int documentType)
	{

	}

	@Override
	public void onDialogDismissed(int documentType)
	{

	}

	/**
	 * Only the two request codes used in this class are handled; results for anything else fall
	 * through to super alone.
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		super.onActivityResult(requestCode, resultCode, data);
		
		if(J0() == null || C0() == null) return;
		
		switch(requestCode)
		{
			// The location settings dialog's result is not used here. onStart runs
			// requestLocationSettings again on the next start, which starts updates once settings
			// allow.
			case 3:  // location settings resolution
															
				break;
			case 6:  // Google Play services check
				
				// Same client and request setup as in onCreate, repeated here because onCreate skipped it
				// while Play services were unavailable.
				if(resultCode == Activity.RESULT_OK)
				{
					// Connected to Google Play services
					locationClient = LocationServices.getFusedLocationProviderClient(getContext());
					
					locationRequest = LocationRequest.create();
				    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				    locationRequest.setInterval(30000);
				    locationRequest.setFastestInterval(10000);
				    
				    if(googleMap != null &&
				    		(androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				    		 androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
					{
				    	googleMap.setMyLocationEnabled(true);
						googleMap.setOnMyLocationButtonClickListener(GeofenceMapFragment.this);
					}
					
					fetchLastLocation();
					requestLocationSettings();
				}
				else if(resultCode == Activity.RESULT_CANCELED)
				{
					// Google Play services is missing or update is required
					AppUtils.showOkDialog(J0(), k1(R.string.Alert), k1(R.string.Google_Play_Services_must_be_installedD));
					
					getActivity().finish();
				}
				
				break;
		}

	}
	
	/**
	 * Undoes the changes made to the host's UI: it shows the fab again, dismisses the no-tracker
	 * snackbar, restores the title and hides the spinner card. It also clears every overlay on the
	 * map and drops the listener.
	 */
	@Override
	public void onDetach()
	{
		if(mode == 0)
		{
			if(fab != null) fab.show();
			if(snackbar != null) snackbar.dismiss();
		}
		
		if(actionBar != null) actionBar.setDisplayShowTitleEnabled(true);
		if(spinnerArea != null) spinnerArea.setVisibility(View.GONE);
		
		// googleMap.clear removes the overlays from the map, while the markers and circles lists
		// keep their entries.
		if(googleMap != null) googleMap.clear();
		
		listener = null;
		
		super.onDetach();
	}

	@Override
	public void onDestroy()
	{
		// Unsubscribing mirrors the mode-0-only subscription in onCreate.
		if(mode == 0)
		{
			org.greenrobot.eventbus.EventBus.getDefault().unregister(GeofenceMapFragment.this);
		}
		
		super.onDestroy();
	}

	/**
	 * Only the temporary zone's position is saved, not its radius, so after a restore it comes
	 * back with the default radius from createNewZone.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{

		super.onSaveInstanceState(outState);
		
		// Everything is nested in one bundle under "BNDINSTCSTYKB", which onViewCreated reads
		// back.
		Bundle data = new Bundle();

		data.putParcelable("DTNGTRKRITMYKB", tracker);
		data.putParcelable("RGLTRKRITMYK", savedTracker);
		if(pendingZone != null) data.putParcelable("TRNSNTZNDTYK", pendingZone.latLng);

		outState.putBundle("BNDINSTCSTYKB", data);

	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		// Each start may show the permission prompt. When both permissions are granted, settings
		// are checked, which restarts location updates.
		if(hasLocationPermission()) requestLocationSettings();  // onStart()
	}

	@Override
	public void onStop()
	{
		// Updates stop here, so the callback does not run while the fragment is stopped.
		stopLocationUpdates();  // onStop()
		
		super.onStop();
	}

	/**
	 * Sets up the map: map type, controls, listeners, the my-location layer and the first camera
	 * position. It then loads zone overlays if a tracker was already selected.
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap)
	{
		if(J0() == null || C0() == null) return;
		
		this.googleMap = googleMap;  // prepare the map for display

		mapType = PrefsHelper.getInt2(getContext(), "MAP_TYPE", 1);  // default is the normal map type

		// When AppUtils.getRegionCode returns 1, only types 1 and 4 are allowed. A stored 2 or 3
		// becomes 1 and is written back, so onTouch cycles only between those two.
		if(AppUtils.getRegionCode(getContext()) == 1)
		{
			if(mapType != 1 && mapType != 4)
			{
				mapType = 1;

				PrefsHelper.putInt(J0(), "MAP_TYPE", mapType);
			}
		}
		
		this.googleMap.setMapType(mapType);
		
		// enable the map UI controls and gestures
		this.googleMap.getUiSettings().setZoomControlsEnabled(true);
		this.googleMap.getUiSettings().setCompassEnabled(true);
		this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		this.googleMap.getUiSettings().setRotateGesturesEnabled(true);
		this.googleMap.getUiSettings().setScrollGesturesEnabled(true);
		this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
		this.googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
		this.googleMap.getUiSettings().setMapToolbarEnabled(true);

		this.googleMap.setOnMapClickListener(GeofenceMapFragment.this);
		this.googleMap.setOnMapLongClickListener(GeofenceMapFragment.this);
		// Runs each time the camera settles. It caps the zoom, follows the distance-unit
		// preference on the scale bar, and recolors the scale for satellite-style map types.
		this.googleMap.setOnCameraIdleListener(
			new com.google.android.gms.maps.GoogleMap.OnCameraIdleListener()
			{
				@Override
				public void onCameraIdle()
				{
					if(GeofenceMapFragment.this.googleMap != null && C0() != null)
					{
						// Example: pinching to zoom 19.2 animates back to 18.5. That animation
						// ends in another idle event, where the zoom no longer exceeds the cap.
						if(GeofenceMapFragment.this.googleMap.getCameraPosition().zoom > 18.5F)
						{
							GeofenceMapFragment.this.googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(18.5F));  // cap the zoom level
						}

						// "m" switches the scale to metric and "feet" switches it to miles. Any
						// other stored value leaves the scale's current setting.
						String distanceUnit = PrefsHelper.getString2(getActivity(), getString(R.string.TOP_PREF_KEY_COMMON_DISTANCE_UNIT), "m");

						if(distanceUnit.equals("m"))
						{
							mapScaleView.setIsMiles(false);
						}
						else if(distanceUnit.equals("feet"))
						{
							mapScaleView.setIsMiles(true);
						}

						// Types 2 and 4 use the satellite scale color, and every other type uses
						// the map color. onTouch repeats this choice when the type changes.
						switch(mapType)
						{
							case 2:
								mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_SATELLITE);
								break;
							case 4:
								mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_SATELLITE);
								break;
							case 3:
								mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_MAP);
								break;
							case 1:
								mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_MAP);
								break;
							default:
								mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_MAP);
						}

						// The scale is recomputed from the final zoom and latitude, because ground
						// distance per pixel depends on both.
						mapScaleView.update(GeofenceMapFragment.this.googleMap.getCameraPosition().zoom, GeofenceMapFragment.this.googleMap.getCameraPosition().target.latitude);
					}
				}
			}
		);
		
		this.googleMap.setOnMarkerClickListener(GeofenceMapFragment.this);
		this.googleMap.setOnMarkerDragListener(GeofenceMapFragment.this);
		this.googleMap.setOnInfoWindowClickListener(GeofenceMapFragment.this);

		// The street view and directions buttons appear when drawZoneMarker shows a marker's info
		// window. They fade out again when the window closes.
		this.googleMap.setOnInfoWindowCloseListener(
			new com.google.android.gms.maps.GoogleMap.OnInfoWindowCloseListener()
			{
				@Override
				public void onInfoWindowClose(Marker marker)
				{
					if(C0() == null) return;
					
					AppUtils.fadeOut(streetViewButton);
					AppUtils.fadeOut(directionsButton);
				}
			}
		);

		// A long press on an info window is treated exactly like a click and opens the zone setup
		// dialog.
		this.googleMap.setOnInfoWindowLongClickListener(
			new com.google.android.gms.maps.GoogleMap.OnInfoWindowLongClickListener()
			{
				@Override
				public void onInfoWindowLongClick(Marker marker)
				{
					if(C0() == null) return;
						
					onInfoWindowClick(marker);
				}
			}
		);
		
		// This may show the prompt. If both permissions are already granted, the layer is enabled
		// now; otherwise mapLocationLauncher enables it after a grant.
		if(requestLocationPermission(17))
		{
			this.googleMap.setMyLocationEnabled(true);
			this.googleMap.setOnMyLocationButtonClickListener(GeofenceMapFragment.this);
		}
		
		// With no tracker selected yet, the camera jumps without animation to the last fix, then
		// to the saved preference, then to the default position. With a selection, overlays load
		// here unless onItemSelected already loaded them.
		if(!trackerSelected)
		{
			LatLng savedLatLng;
			LatLng newLatLng;
			
			if(lastLocation != null)
			{
				savedLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
			}
			else
			{
				savedLatLng = PrefsHelper.getLastLocation(getActivity());
				
				if(savedLatLng == null)
				{
					savedLatLng = new LatLng(ThemeColors.DEFAULT_LAT_LNG.latitude, ThemeColors.DEFAULT_LAT_LNG.longitude);
				}
			}
			
			newLatLng = savedLatLng;
			this.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(newLatLng));
		}
		else
		{
			if(!zonesLoaded)
			{
				loadTrackerOverlays();  // Call from onItemSelected() and onMapReady()
				zonesLoaded = true;
			}
		}

	}
	
	/**
	 * Loads the current tracker onto the map, with the same camera fallback as onMapReady. It
	 * installs the tracker's info-window adapter and then redraws overlays and the temporary zone
	 * as handleLocationUpdate does.
	 */
	private void loadTrackerOverlays()
	{
		if(C0() == null) return;
		if(googleMap == null) return;

		LatLng savedLatLng, newLatLng;
		
		// A known fix is also saved to preferences, so the next launch can start from it.
		if(lastLocation != null)
		{
			savedLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
			PrefsHelper.saveLastLocation(getActivity(), savedLatLng);
		}
		else
		{
			savedLatLng = PrefsHelper.getLastLocation(getActivity());
			
			if(savedLatLng == null)
			{
				savedLatLng = new LatLng(ThemeColors.DEFAULT_LAT_LNG.latitude, ThemeColors.DEFAULT_LAT_LNG.longitude);
			}
		}
		
		newLatLng = savedLatLng;
		
		if(tracker != null)
		{	
			trackerOverlay = new ZoneInfoWindowAdapter(J0(), tracker);
			googleMap.setInfoWindowAdapter(trackerOverlay);
			
			// Zones are redrawn only when overlays already exist. With empty lists, the lists are
			// just cleared and the camera centers on the chosen position at zoom 15.
			if(markers.size() > 0 || circles.size() > 0)
			{
				resetZoneOverlays();
				fitCameraToZones();
			}
			else
			{
				clearZoneOverlays();
				moveCameraTo(newLatLng);
			}
		}
		else
		{
			moveCameraTo(newLatLng);
		}
		
		if(zoneMarker != null)
		{
			if(zoneCircle != null)
			{
				zoneCircle.remove();
				zoneCircle = null;
			}
			
			pendingZone = createNewZone(zoneMarker.getPosition());
		}
		else
		{
			if(restoredZoneLatLng != null)
			{
				if(zoneCircle != null)
				{
					zoneCircle.remove();
					zoneCircle = null;
				}
			
				pendingZone = createNewZone(restoredZoneLatLng);
			
				restoredZoneLatLng = null;
			}
		}
	}
	
	/**
	 * Handles the two toolbar actions for mode 0 and mode 1. Both return true, so the host does
	 * not handle them again.
	 */
	@SuppressLint("NonConstantResourceId")
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		if(getActivity() == null || getContext() == null) return super.onOptionsItemSelected(item);

		switch(item.getItemId())
		{
			case R.id.ACTION_GEO_FENCE_ROOT_SAVE:

				// The save runs when something changed or a system event has switched saving on.
				// It is refused while the pairing state is 2 or the service period has ended; an
				// exception from the expiry check skips the save silently.
				if(hasUnsavedChanges() || systemEventActive)
				{
					if(tracker.billingData.getPairingState() == 2)
					{
						AppUtils.showOkDialog(getContext(), getString(R.string.Alert), getString(R.string.You_can_no_longer_set_it_up_because_the_tracker_user_has_withdrawn_the_accountD));
					}
					else
					{
						try
						{
							if(tracker.isServicePeriodExpired())
							{
								AppUtils.showOkDialog(getContext(), getString(R.string.Alert), getString(R.string.SENTENCE_The_service_period_for_the_tracker_has_expired));
							}
							else
							{
								// Saves without closing, so the fragment stays on screen and
								// saveTracker refreshes savedTracker as the new baseline.
								saveTracker(tracker, false);
								if(streetViewArea.getVisibility() == View.VISIBLE) hideStreetView();
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Nothing_has_changedD));
				}

				return true;
			// The edited tracker is handed back even when it is unsaved; the toast only warns that
			// the zone settings still need saving.
			case R.id.ACTION_OK:
			
				if(hasUnsavedChanges())
				{
					CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Save_to_apply_the_zone_settings_you_have_changedD));
				}
				
				// listener must be non-null here. It is set in onCreate(owner) and cleared in onDetach.
				listener.onSaveTracker(tracker);
				
				// Popping the back stack removes this fragment and returns to the previous screen.
				getActivity().getSupportFragmentManager().popBackStack();
																															
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inflates the root or list menu by mode and keeps the Menu, because updateMenuItems and
	 * onItemSelected change its items later.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		if(mode == 0)
		{
			inflater.inflate(R.menu.menu_geofence_map_fragment, menu);
		}
		else if(mode == 1)
		{
			inflater.inflate(R.menu.menu_tracker_zone_setup_fragment, menu);
		}
		
		this.menu = menu;

		updateMenuItems();
	}
		
	private void updateMenuItems()
	{
		// menu is the one stored in onCreateOptionsMenu, so this must not run before the options menu exists.
		if(tracker == null)
		{
			// In mode 0 the save item is visible only while a tracker is selected. In mode 1 the
			// save and pairing items stay hidden whether or not a tracker is set.
			if(mode == 0)
			{
				menu.findItem(R.id.ACTION_GEO_FENCE_ROOT_SAVE).setVisible(false);
			}
			else if(mode == 1)
			{
				menu.findItem(R.id.ACTION_SAVE).setVisible(false);
				
				menu.findItem(R.id.ACTION_PAIRING_REQUEST).setVisible(false);
			}
		}
		else
		{
			if(mode == 0)
			{
				menu.findItem(R.id.ACTION_GEO_FENCE_ROOT_SAVE).setVisible(true);
			}
			else if(mode == 1)
			{
				menu.findItem(R.id.ACTION_SAVE).setVisible(false);
				
				menu.findItem(R.id.ACTION_PAIRING_REQUEST).setVisible(false);
			}
		}
	}
	
	/**
	 * Returning false lets the map do its default move to the user's location, while returning
	 * true means this method handles the camera itself.
	 */
	@Override
	public boolean onMyLocationButtonClick()  // Invoked when the user clicks the my-location button
	{
		if(C0() == null) return false;
		if(googleMap == null) return false;
	
		// May show the permission prompt. If permission is missing, false is returned now and
		// myLocationLauncher calls this method again after a grant.
		if(requestLocationPermission(16))
		{
			// When zone circles exist, the last marker's info window is hidden and the map's
			// default move runs. The task path below is used only when no zones are drawn.
			if(circles.size() >= 1)
			{
				markers.get(markers.size() - 1).hideInfoWindow();
				
				return false;
			}
			
			// The flag starts true, and the task's listeners change it only when they run. A true
			// return consumes the click, and onCurrentLocation moves the camera through
			// moveCameraTo.
			AtomicBoolean result = new AtomicBoolean(true);

			com.google.android.gms.tasks.Task task = locationClient.getLastLocation();

			task.addOnSuccessListener(getActivity(), (OnSuccessListener<Location>) (location) -> onCurrentLocation(result, location));
			task.addOnFailureListener(getActivity(), (e) -> onCurrentLocationError(result, e));
			
			return result.get();
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Frames every drawn zone circle. Each circle adds its east, south, west and north edge points
	 * to the bounds, so the whole circle stays in view; with no circles it just zooms to 15 around
	 * the current center.
	 */
	private void fitCameraToZones()
	{	
		if(googleMap == null) return;
		
		if(circles.size() >= 1)
		{	
			// Example: a circle with radius 500 passes 0.5 as the distance to
			// AppUtils.getDestinationPoint for each of the four bearings.
			LatLngBounds.Builder mapBoundsBuilder = new LatLngBounds.Builder();
			
			for(com.google.android.gms.maps.model.Circle circle : circles)
			{
				/*
				 * include(LatLng point) adjusts the boundaries of resulting LatLngBounds to include the specified point
				 * surrounding an existing point.
				 * north = 0, east = 90, south = 180, west = 270, north = 360
				 */
				
				mapBoundsBuilder.include(AppUtils.getDestinationPoint(circle.getCenter(), circle.getRadius()/1000, 90));  // east bounds
				mapBoundsBuilder.include(AppUtils.getDestinationPoint(circle.getCenter(), circle.getRadius()/1000, 180));  // south bounds
				mapBoundsBuilder.include(AppUtils.getDestinationPoint(circle.getCenter(), circle.getRadius()/1000, 270));  // west bounds
				mapBoundsBuilder.include(AppUtils.getDestinationPoint(circle.getCenter(), circle.getRadius()/1000, 360));  // north bounds
			}
						
			// Padding is 50dp in portrait and 40dp in landscape, and 0 for any other orientation
			// value.
			int padding = 0;
			
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				padding = AppUtils.dpToPx(J0(), 50);  // 50dp
			}
			else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				padding = AppUtils.dpToPx(J0(), 40);  // 40dp
			}
			
			// The bounds are fitted to the full display size, not to the map view's size, because
			// newLatLngBounds takes explicit width and height.
			int width = getResources().getDisplayMetrics().widthPixels;
			int height = getResources().getDisplayMetrics().heightPixels;
			
			com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(mapBoundsBuilder.build(), width, height, padding);
			googleMap.animateCamera(cameraUpdate);
		}
		else
		{
			googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(15));
		}
	}
	
	/**
	 * Like fitCameraToZones, but also keeps latLng inside the bounds. With no circles it centers
	 * on latLng at zoom 15, or only zooms to 15 when latLng is null.
	 */
	private void moveCameraTo(LatLng latLng)
	{
		if(J0() == null) return;
		
		if(circles.size() >= 1)
		{	
			LatLngBounds.Builder mapBoundsBuilder = new LatLngBounds.Builder();
			
			for(com.google.android.gms.maps.model.Circle circle : circles)
			{
				/*
				 * include(LatLng point) adjusts the boundaries of resulting LatLngBounds to include the specified point
				 * surrounding an existing point.
				 * north = 0, east = 90, south = 180, west = 270, north = 360
				 */
				
				mapBoundsBuilder.include(AppUtils.getDestinationPoint(circle.getCenter(), circle.getRadius()/1000, 90));  // east bounds
				mapBoundsBuilder.include(AppUtils.getDestinationPoint(circle.getCenter(), circle.getRadius()/1000, 180));  // south bounds
				mapBoundsBuilder.include(AppUtils.getDestinationPoint(circle.getCenter(), circle.getRadius()/1000, 270));  // west bounds
				mapBoundsBuilder.include(AppUtils.getDestinationPoint(circle.getCenter(), circle.getRadius()/1000, 360));  // north bounds
			}
						
			// Adding the point means the device position and every zone circle stay in view
			// together.
			if(latLng != null) mapBoundsBuilder.include(latLng);

			int padding = 0;
			
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				padding = AppUtils.dpToPx(J0(), 50);
			}
			else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				padding = AppUtils.dpToPx(J0(), 40);
			}

			int width = getResources().getDisplayMetrics().widthPixels;
			int height = getResources().getDisplayMetrics().heightPixels;
			
			com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(mapBoundsBuilder.build(), width, height, padding);
			googleMap.animateCamera(cameraUpdate);
		}
		else
		{
			if(latLng == null)
			{
				googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(15));
			}
			else
			{
				float zoomLevel = 15;
				com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
				googleMap.animateCamera(cameraUpdate);
			}
		}
	}
	
	/**
	 * A short tap does not create zones. At the limit of 7 zones it shows the limit message; below
	 * the limit it dismisses the long-press hint.
	 */
	@Override
	public void onMapClick(LatLng touchPoint)
	{
		View root = getView();
		
		if(root == null) return;
	
		if(tracker == null) return;
		
		// Seven is the limit checked before creating any new zone: here, in onMapLongClick and in
		// onZoneSaved.
		if(tracker.getTotalZonesCount() >= 7)
		{
			Snackbar gotItSnackbar = Snackbar.make(root, R.string.Zone_creation_limit_is_reachedD, 0);
			gotItSnackbar.setAction("Action", null).setDuration(6000).show();
			((TextView) gotItSnackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(6);  // getView() gets the inner Snackbar's layout view.
		}
		else
		{
			if(zoneHintSnackbar != null)
			{
				zoneHintSnackbar.dismiss();
				zoneHintSnackbar = null;
			}
		}
	}
	
	/**
	 * Starts creating a zone at the pressed point. It rejects the press when the pairing state is
	 * 2, the service period has ended or 7 zones exist, and otherwise draws a temporary zone and
	 * opens the setup dialog.
	 */
	@Override
	public void onMapLongClick(LatLng touchPoint)
	{
		if(J0() == null) return;
		if(tracker == null) return;
		
		// Pairing state 2 blocks every zone edit. The same check appears before saves, drags,
		// marker clicks and info-window clicks.
		if(tracker.billingData.getPairingState() == 2)
		{
			AppUtils.showOkDialog(getContext(), getString(R.string.Alert), getString(R.string.You_can_no_longer_set_it_up_because_the_tracker_user_has_withdrawn_the_accountD));
			return;
		}
		
		try
		{
			if(tracker.isServicePeriodExpired())
			{
				AppUtils.showOkDialog(getContext(), getString(R.string.Alert), getString(R.string.SENTENCE_The_service_period_for_the_tracker_has_expired));
				return;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(tracker.getTotalZonesCount() >= 7)
		{
			CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Zone_creation_limit_is_reachedD));
			return;
		}
		
		if(streetViewArea.getVisibility() == View.VISIBLE) hideStreetView();
		
		View root = getView();
		if(root != null)
		{
			if(zoneHintSnackbar != null)
			{
				zoneHintSnackbar.dismiss();
				zoneHintSnackbar = null;
			}
		}
		
		// Setting pendingZone before the dialog opens is what tells onZoneSaved that the dialog
		// was about a new zone.
		pendingZone = createNewZone(touchPoint);
		
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();  // getSupportFragmentManager() returns the FragmentManager for interacting with Fragments associated with this activity.
		
		// Kind 1 tells the dialog it is setting up a new zone. The tag check keeps a second dialog
		// from stacking on one that is already showing.
		if(fragmentManager.findFragmentByTag("ZNSTPDLGFRTMNTFDSZ") == null)
		{
			zoneSetupDialog = ZoneSetupDialogFragment.newInstance(mode, 1, pendingZone, tracker);
			zoneSetupDialog.show(fragmentManager, "ZNSTPDLGFRTMNTFDSZ");
		}
	}

	@Override
	public void onZoneSaved(ZoneData zoneData)
	{
		if(J0() == null) return;
		
		// The temporary overlays are removed whichever path follows, because a saved zone is drawn
		// again as a regular zone.
		if(zoneMarker != null)
		{
			zoneMarker.remove();  // remove a marker from your map
			zoneMarker = null;
		}
		
		if(zoneCircle != null)
		{
			zoneCircle.remove();
			zoneCircle = null;
		}
		
		// pendingZone is set by onMapLongClick just before it opens the dialog as kind 1 for a new temporary
		// zone. D opens kind 2 for an existing zone without setting it. A null pendingZone here
		// therefore means an existing zone was edited.
		if(pendingZone == null)
		{
			// A radius equal to element 10 of zoneRadiusMeterValueSet marks a zone as cleared: the
			// zone is written back with an empty name and position (0, 0), and drawZone would skip
			// it.
			int[] zoneSizeValues = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
			
			// The break must stay right after the remove, because continuing a for-each after the
			// list changed would throw ConcurrentModificationException.
			for(Marker marker : markers)
			{
				if(AppUtils.roundLatLng(marker.getPosition()).equals(zoneData.latLng))
				{
					marker.remove();
				
					markers.remove(marker);
				
					break;
				}
			}
			
			for(com.google.android.gms.maps.model.Circle circle : circles)
			{
				if(AppUtils.roundLatLng(circle.getCenter()).equals(zoneData.latLng))
				{
					circle.remove();
					
					circles.remove(circle);
					
					break;
				}
			}
			
			// For an edited zone, the sentinel radius clears it; any other radius writes the new
			// values into tracker and draws the zone again.
			if(zoneData.radiusInMeter == zoneSizeValues[10])
			{
				ZoneData clearZoneData = new ZoneData(zoneData.zoneTypeId, "", new LatLng(0.0, 0.0), zoneSizeValues[10]);
				applyZoneData(clearZoneData, tracker);
			}
			else
			{
				applyZoneData(zoneData, tracker);
				drawZone(zoneData);
			}

			// The camera refits after every edit, so a moved or resized zone stays in view.
			fitCameraToZones();
		}
		else
		{
			// pendingZone is cleared before the checks below, so an early return still leaves no
			// new zone pending.
			pendingZone = null;

			if(tracker.getTotalZonesCount() >= 7)
			{
				CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Zone_creation_limit_is_reachedD));
				return;
			}

			int zoneType = zoneData.zoneTypeId;
			int[] zoneSizeValues = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
			
			// For a new zone, the sentinel radius means the zone is discarded. Its temporary
			// overlays were already removed above, and tracker is left unchanged.
			if(zoneData.radiusInMeter == zoneSizeValues[10])
			{

			}
			else
			{
				// The new zone's type, chosen in the dialog, decides which slot of homeZone,
				// careZones or noGoZones is overwritten.
				applyZoneData(zoneData, tracker);
				drawZone(zoneData);

				fitCameraToZones();
			}
		}
	}

	@Override
	public void onNeutral2(int zoneType)
	{

	}

	@Override
	public void onMiddleButtonClick(int zoneType)
	{

	}
	
	/**
	 * Runs when the setup dialog closes without saving. It undoes radius previews drawn by
	 * onRadiusChanged by redrawing the zone's circle at the radius still stored in tracker; type 7
	 * drops the temporary zone entirely.
	 */
	@Override
	public void onDismissed(int zoneType)
	{
		LatLng latLng = null;
		int radius = 0;
		
		switch(zoneType)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			
				// Example: a home zone stored with radius 300, previewed at 500, gets its circle
				// redrawn at 300 here.
				latLng = getZoneLatLng(zoneType, tracker);
				radius = getZoneRadius(zoneType, tracker);
				
				for(com.google.android.gms.maps.model.Circle circle : circles)
				{
					LatLng circleLatLng = AppUtils.roundLatLng(circle.getCenter());
					
					if(circleLatLng.equals(latLng))
					{
						circle.remove();
									
						circles.remove(circle);
						
						// drawZoneCircle adds to circles while the loop is running, so the break
						// right after it is required.
						drawZoneCircle(latLng, radius, zoneType);
			
						break;
					}
				}
											
				break;
			// The new zone was never written into tracker, so removing its overlays and
			// pendingZone discards it completely.
			case 7:  // temporary zone
				
				if(zoneMarker != null)
				{
					zoneMarker.remove();
					
					zoneMarker = null;
				}
				
				if(zoneCircle != null)
				{
					zoneCircle.remove();
			
					zoneCircle = null;
				}
				
				pendingZone = null;
				
				break;
		}
	}
	
	@Override
	public void onZoneDeleted(ZoneData zoneData)
	{
		// Removes the deleted zone's marker and circle, found by rounded position. The zone is
		// then cleared in tracker, with an empty name, position (0, 0) and the sentinel radius,
		// and the camera refits to the remaining zones.
		for(Marker marker : markers)
		{
			if(AppUtils.roundLatLng(marker.getPosition()).equals(zoneData.latLng))
			{
				marker.remove();
					
				markers.remove(marker);
			
				if(marker.isInfoWindowShown()) marker.hideInfoWindow();
			
				break;
			}
		}
			
		for(com.google.android.gms.maps.model.Circle circle : circles)
		{
			if(AppUtils.roundLatLng(circle.getCenter()).equals(zoneData.latLng))
			{
				circle.remove();
		
				circles.remove(circle);
						
				break;
			}
		}
		
		int[] zoneSizeValues = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
		
		ZoneData clearZoneData = new ZoneData(zoneData.zoneTypeId, "", new LatLng(0.0, 0.0), zoneSizeValues[10]);
		applyZoneData(clearZoneData, tracker);
		
		fitCameraToZones();
	}
	
	/**
	 * Previews a radius while the dialog is open without changing tracker. Only the circle is
	 * redrawn at the new radius, and the sentinel radius from element 10 is ignored.
	 */
	@Override
	public void onRadiusChanged(int zoneType, int updatedRadius)
	{
		int[] zoneSizeValues = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
		
		if(updatedRadius == zoneSizeValues[10]) return;
		
		LatLng latLng = null;
		
		switch(zoneType)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				
				// The circle is found through the center stored in tracker. An existing zone being
				// previewed must therefore not have been moved since it was last applied.
				latLng = getZoneLatLng(zoneType, tracker);

				for(com.google.android.gms.maps.model.Circle circle : circles)
				{
					LatLng circleLatLng = AppUtils.roundLatLng(circle.getCenter());
					
					if(circleLatLng.equals(latLng))
					{
						circle.remove();
									
						circles.remove(circle);
						
						drawZoneCircle(latLng, updatedRadius, zoneType);
			
						break;
					}
				}
						
				break;
			case 7:  // temporary zone
				
				if(zoneCircle != null)
				{
					zoneCircle.remove();
			
					zoneCircle = null;
				}
				
				// The temporary circle is redrawn around pendingZone, which onMapLongClick set
				// before opening the dialog.
				drawZoneCircle(pendingZone.latLng, updatedRadius, 7);
		
				break;
		}
	}
	
	/**
	 * Maps a zone type to its stored center: 0 is homeZone, 1 to 3 are careZones entries 0 to 2,
	 * and 4 to 6 are noGoZones entries 0 to 2. Type 7 returns null, and any other type returns (0,
	 * 0).
	 */
	private LatLng getZoneLatLng(int zoneType, TrackerItem trackerItem)
	{
		int index = 0;
		
		double latitude = 0;
		double longitude = 0;
		
		switch(zoneType)
		{
			case 0:

				latitude = trackerItem.homeZone.lati;
				longitude = trackerItem.homeZone.longi;

				break;
			case 1:
			case 2:
			case 3:

				if(zoneType == 1)
				{
					index = 0;
				}
				else if(zoneType == 2)
				{
					index = 1;
				}
				else
				{
					index = 2;
				}

				latitude = trackerItem.careZones.get(index).lati;
				longitude = trackerItem.careZones.get(index).longi;

				break;
			case 4:
			case 5:
			case 6:

				if(zoneType == 4)
				{
					index = 0;
				}
				else if(zoneType == 5)
				{
					index = 1;
				}
				else
				{
					index = 2;
				}

				latitude = trackerItem.noGoZones.get(index).lati;
				longitude = trackerItem.noGoZones.get(index).longi;

				break;
			case 7:

				return null;
		}
		
		return new LatLng(latitude, longitude);
	}
	
	/**
	 * Uses the same type-to-slot mapping as getZoneLatLng. Type 7 and unknown types give 0.
	 */
	private int getZoneRadius(int zoneType, TrackerItem trackerItem)
	{
		int index = 0;
		int radius = 0;

		switch(zoneType)
		{
			case 0:

				radius = trackerItem.homeZone.radius;

				break;
			case 1:
			case 2:
			case 3:

				if(zoneType == 1)
				{
					index = 0;
				}
				else if(zoneType == 2)
				{
					index = 1;
				}
				else
				{
					index = 2;
				}

				radius = trackerItem.careZones.get(index).radius;

				break;
			case 4:
			case 5:
			case 6:

				if(zoneType == 4)
				{
					index = 0;
				}
				else if(zoneType == 5)
				{
					index = 1;
				}
				else
				{
					index = 2;
				}

				radius = trackerItem.noGoZones.get(index).radius;

				break;
		}

		return radius;
	}
	
	/**
	 * Finds the zone whose stored position exactly equals latLng, using double equality. Callers
	 * pass marker positions, which match because drawn markers are placed at the stored positions.
	 * It returns null when nothing matches, for example for the temporary marker.
	 */
	private ZoneData findZoneData(LatLng latLng, TrackerItem trackerItem)
	{
		ZoneData zoneData = new ZoneData();
		
		int index = 0;
		
		// The home zone is checked first, so if two zones share a position, the home zone wins,
		// then the first matching care zone, then no-go zones.
		if(trackerItem.homeZone.lati == latLng.latitude && trackerItem.homeZone.longi == latLng.longitude)
		{
			zoneData.zoneName = trackerItem.homeZone.zoneName;
			zoneData.zoneTypeId = 0;
			zoneData.latLng = new LatLng(trackerItem.homeZone.lati, trackerItem.homeZone.longi);
			zoneData.radiusInMeter = trackerItem.homeZone.radius;
			
			return zoneData;
		}
		
		for(CircularZone item : trackerItem.careZones)
		{
			if(item.lati == latLng.latitude && item.longi == latLng.longitude)
			{
				// The list index becomes the type: entry 0 is 1, entry 1 is 2, and every later
				// entry is 3.
				if(index == 0)
				{
					zoneData.zoneTypeId = 1;
				}
				else if(index == 1)
				{
					zoneData.zoneTypeId = 2;
				}
				else
				{
					zoneData.zoneTypeId = 3;
				}
				
				zoneData.zoneName = item.zoneName;
				zoneData.latLng = new LatLng(item.lati, item.longi);
				zoneData.radiusInMeter = item.radius;
				
				return zoneData;
			}
			index++;
		}
		
		index = 0;  // reset
		
		for(CircularZone item : trackerItem.noGoZones)
		{
			if(item.lati == latLng.latitude && item.longi == latLng.longitude)
			{
				if(index == 0)
				{
					zoneData.zoneTypeId = 4;
				}
				else if(index == 1)
				{
					zoneData.zoneTypeId = 5;
				}
				else
				{
					zoneData.zoneTypeId = 6;
				}
				
				zoneData.zoneName = item.zoneName;
				zoneData.latLng = new LatLng(item.lati, item.longi);
				zoneData.radiusInMeter = item.radius;
				
				return zoneData;
			}
			index++;
		}
		
		return null;
	}
	
	/**
	 * Copies the zone of the given type out of trackerItem into a new ZoneData. Changing the copy
	 * does not change the tracker until applyZoneData writes it back. It returns null for type 7
	 * and unknown types.
	 */
	private ZoneData getZoneDataByType(int zoneType, TrackerItem trackerItem)
	{
		ZoneData zoneData = new ZoneData();
		
		int index = 0;
		
		switch(zoneType)
		{
			case 0:
			
				zoneData.zoneName = trackerItem.homeZone.zoneName;
				zoneData.zoneTypeId = zoneType;
				zoneData.latLng = new LatLng(trackerItem.homeZone.lati, trackerItem.homeZone.longi);
				zoneData.radiusInMeter = trackerItem.homeZone.radius;

				break;
			case 1:
			case 2:
			case 3:
			
				if(zoneType == 1)
				{
					index = 0;
				}
				else if(zoneType == 2)
				{
					index = 1;
				}
				else
				{
					index = 2;
				}
				
				zoneData.zoneName = trackerItem.careZones.get(index).zoneName;
				zoneData.zoneTypeId = zoneType;
				zoneData.latLng = new LatLng(trackerItem.careZones.get(index).lati, trackerItem.careZones.get(index).longi);
				zoneData.radiusInMeter = trackerItem.careZones.get(index).radius;
				
				break;
			case 4:
			case 5:
			case 6:
			
				if(zoneType == 4)
				{
					index = 0;
				}
				else if(zoneType == 5)
				{
					index = 1;
				}
				else
				{
					index = 2;
				}
				
				zoneData.zoneName = trackerItem.noGoZones.get(index).zoneName;
				zoneData.zoneTypeId = zoneType;
				zoneData.latLng = new LatLng(trackerItem.noGoZones.get(index).lati, trackerItem.noGoZones.get(index).longi);
				zoneData.radiusInMeter = trackerItem.noGoZones.get(index).radius;
				
				break;
			default:

				return null;
		}
		
		return zoneData;
	}
	
	/**
	 * Draws the temporary zone and returns its data. The position is rounded with
	 * AppUtils.roundLatLng, so the lookups by rounded position in the drag and save handlers match
	 * it.
	 */
	private ZoneData createNewZone(LatLng touchPoint)
	{
		int[] zoneSizeValues = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
		// New zones start with element 2 of zoneRadiusMeterValueSet as their radius.
		int initialZoneRadiusInMeter = zoneSizeValues[2];
		LatLng newLatLng = AppUtils.roundLatLng(touchPoint);
		
		drawZoneMarker(newLatLng, 7);
		drawZoneCircle(newLatLng, initialZoneRadiusInMeter, 7);
		ZoneData newZone = new ZoneData(7, "", newLatLng, initialZoneRadiusInMeter);
		
		return newZone;
	}
	
	/**
	 * Zones with an empty name count as not set, which is how cleared zones stay off the map.
	 */
	private void drawZone(ZoneData zoneData)
	{
		if(TextUtils.isEmpty(zoneData.zoneName)) return;
			
		drawZoneMarker(zoneData.latLng, zoneData.zoneTypeId);
		drawZoneCircle(zoneData.latLng, zoneData.radiusInMeter, zoneData.zoneTypeId);
	}

	/**
	 * Draws every set zone of trackerItem. A zone counts as set when it has a name and a radius of
	 * at least 0, and its type comes from its list and index, the same mapping as applyZoneData.
	 */
	private void drawAllZones(TrackerItem trackerItem)
	{
		if(!TextUtils.isEmpty(trackerItem.homeZone.zoneName) && trackerItem.homeZone.radius >= 0)
		{
			LatLng latLng = new LatLng(trackerItem.homeZone.lati, trackerItem.homeZone.longi);
			
			drawZoneMarker(latLng, 0);
			drawZoneCircle(latLng, trackerItem.homeZone.radius, 0);
		}
		
		int index = 0;
		int zoneTypeArrayDiffValue = 0; 
		
		for(CircularZone careZone : trackerItem.careZones)
		{
			if(!TextUtils.isEmpty(careZone.zoneName) && careZone.radius >= 0)
			{
				LatLng latLng = new LatLng(careZone.lati, careZone.longi);
				
				if(index == 0)
				{
					zoneTypeArrayDiffValue = 1;
				}
				else if(index == 1)
				{
					zoneTypeArrayDiffValue = 2;
				}
				else
				{
					zoneTypeArrayDiffValue = 3;
				}
			
				drawZoneMarker(latLng, zoneTypeArrayDiffValue);
				drawZoneCircle(latLng, careZone.radius, zoneTypeArrayDiffValue);
			}
			index++;
		}
		
		index = 0;
		zoneTypeArrayDiffValue = 0; 
		
		for(CircularZone nogoZone : trackerItem.noGoZones)
		{
			if(!TextUtils.isEmpty(nogoZone.zoneName) && nogoZone.radius >= 0)
			{
				LatLng latLng = new LatLng(nogoZone.lati, nogoZone.longi);
				
				if(index == 0)
				{
					zoneTypeArrayDiffValue = 4;
				}
				else if(index == 1)
				{
					zoneTypeArrayDiffValue = 5;
				}
				else
				{
					zoneTypeArrayDiffValue = 6;
				}

				drawZoneMarker(latLng, zoneTypeArrayDiffValue);
				drawZoneCircle(latLng, nogoZone.radius, zoneTypeArrayDiffValue);
			}
			index++;
		}
	}

	/**
	 * Redraws every zone from tracker after removing the current overlays, so the map matches the
	 * working copy. The temporary zone is not touched.
	 */
	private void resetZoneOverlays()
	{
		clearZoneOverlays();

		drawAllZones(tracker);
	}

	/**
	 * Removes overlays from the map before emptying the lists. Emptying the lists first would
	 * leave orphan overlays on the map with no way to reach them.
	 */
	private void clearZoneOverlays()
	{
		for(Marker marker : markers)
		{
			marker.remove();
		}
		
		for(com.google.android.gms.maps.model.Circle circle : circles)
		{
			circle.remove();
		}
				
		markers.clear();
		circles.clear();
	}
	
	/**
	 * Adds one marker for a zone. Type 7 goes into zoneMarker; every other type is added to
	 * markers, made draggable and shown with its info window.
	 */
	private void drawZoneMarker(LatLng latLng, int zoneType)
	{
		if(J0() == null) return;
		
		final MarkerOptions markerOptions = new MarkerOptions().position(latLng);

		// The title shows the coordinates. The snippet carries the zone type as a decimal string,
		// which onMarkerDragStart reads back with Integer.parseInt.
		markerOptions.title(k1(R.string.Latitude) + ": " + latLng.latitude + ", " + k1(R.string.Longitude) + ": " + latLng.longitude);
		markerOptions.snippet(String.valueOf(zoneType));

		// Icons are decoded at 24dp square, so they look the same size on every screen density.
		int markerSize = AppUtils.dpToPx(J0(), 24);

		int markerIconId = 0;  // marker icon drawable resource id

		// One of four fixed drawable ids is picked per zone group: home, care, no-go and
		// temporary.
		switch(zoneType)  // zoneTypeId value
		{
			case 0:

				markerIconId = 2131230910;

				break;
			case 1:
			case 2:
			case 3:

				markerIconId = 2131230877;

				break;
			case 4:
			case 5:
			case 6:

				markerIconId = 2131230962;

				break;
			case 7:

				markerIconId = 2131230911;

				break;
		}

		Bitmap tmpBitmap = AppUtils.decodeSampledBitmap(getResources(), markerIconId, markerSize, markerSize);
		markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(tmpBitmap));

		// The temporary marker is neither draggable nor given an info window, so the zone being
		// created cannot be dragged or opened before it is saved.
		if(zoneType == 7)
		{
			zoneMarker = googleMap.addMarker(markerOptions);
		}
		else
		{
			markerOptions.draggable(true);
			Marker marker = googleMap.addMarker(markerOptions);
			marker.showInfoWindow();  // show marker info window

			AppUtils.fadeIn(streetViewButton);
			AppUtils.fadeIn(directionsButton);

			// The most recently drawn zone marker becomes the target of the street view and
			// directions buttons.
			lastMarkerLatLng = marker.getPosition();

			if(streetViewArea.getVisibility() == View.VISIBLE) showLoadingText();

			markers.add(marker);
		}
		
		tmpBitmap.recycle();  // Free memory
	}
	
	/**
	 * Adds one circle for a zone. Type 7 is stored in zoneCircle, and every other type is added to
	 * circles so that lookups by center can find it.
	 */
	private void drawZoneCircle(LatLng latLng, int radius, int zoneType)
	{
		if(J0() == null) return;
		
		CircleOptions tmpCircleOptions = new CircleOptions();
		
		tmpCircleOptions.center(latLng);
		tmpCircleOptions.radius(radius);
		
		int color = R.color.normalZoneFillColor; // default
		
		int pellucidZoneColor = R.color.nogoZoneFillColor;
	
		// Home and care zones use their own fill and stroke colors. No-go zones keep the no-go
		// fill color for both. The temporary zone uses the normal fill color for both.
		switch(zoneType)
		{
			case 0:

				color = R.color.homeZoneFillColor;
				pellucidZoneColor = R.color.homeZoneStrokeColor;

				break;
			case 1:
			case 2:
			case 3:

				color = R.color.careZoneFillColor;
				pellucidZoneColor = R.color.careZoneStrokeColor;

				break;
			case 4:
			case 5:
			case 6:

				color = R.color.nogoZoneFillColor;

				break;
			case 7:

				pellucidZoneColor = color;

				break;
			default:

				color = 0;
				pellucidZoneColor = color;

				break;
		}
			
		// fill and stroke use the zone colors with partial alpha
		int finalColor = androidx.core.graphics.ColorUtils.setAlphaComponent(androidx.core.content.ContextCompat.getColor(getContext(), color), 48);
		// The fill gets alpha 48 of 255 (about 19%) and the stroke gets alpha 144 (about 56%), so
		// the map stays readable under overlapping zones.
		int finalStrokeColor = androidx.core.graphics.ColorUtils.setAlphaComponent(androidx.core.content.ContextCompat.getColor(getContext(), pellucidZoneColor), 144);
			
		tmpCircleOptions.fillColor(finalColor);
		tmpCircleOptions.strokeColor(finalStrokeColor);
		
		int strokeWidth = 4;
		
		tmpCircleOptions.strokeWidth(strokeWidth);
		
		if(zoneType == 7)
		{
			zoneCircle = googleMap.addCircle(tmpCircleOptions);
		}
		else
		{
			com.google.android.gms.maps.model.Circle circle = googleMap.addCircle(tmpCircleOptions);
			circles.add(circle);
		}
	}
	
	/**
	 * Writes zoneData into the tracker slot chosen by its type, using the same mapping as
	 * getZoneLatLng. Type 7 and unknown types write nothing. Types 3 and 6 need at least three
	 * entries in their list.
	 */
	private void applyZoneData(ZoneData zoneData, TrackerItem trackerItem)
	{
		int index = 0;

		switch(zoneData.zoneTypeId)
		{
			case 0:

				trackerItem.homeZone.zoneName = zoneData.zoneName;
				trackerItem.homeZone.lati = zoneData.latLng.latitude;
				trackerItem.homeZone.longi =zoneData.latLng.longitude;
				trackerItem.homeZone.radius = zoneData.radiusInMeter;

				break;
			case 1:
			case 2:
			case 3:

				if(zoneData.zoneTypeId == 1)
				{
					index = 0;
				}
				else if(zoneData.zoneTypeId == 2)
				{
					index = 1;
				}
				else
				{
					index = 2;
				}

				trackerItem.careZones.get(index).zoneName = zoneData.zoneName;
				trackerItem.careZones.get(index).lati = zoneData.latLng.latitude;
				trackerItem.careZones.get(index).longi = zoneData.latLng.longitude;
				trackerItem.careZones.get(index).radius = zoneData.radiusInMeter;

				break;
			case 4:
			case 5:
			case 6:

				if(zoneData.zoneTypeId == 4)
				{
					index = 0;
				}
				else if(zoneData.zoneTypeId == 5)
				{
					index = 1;
				}
				else
				{
					index = 2;
				}

				trackerItem.noGoZones.get(index).zoneName = zoneData.zoneName;
				trackerItem.noGoZones.get(index).lati = zoneData.latLng.latitude;
				trackerItem.noGoZones.get(index).longi = zoneData.latLng.longitude;
				trackerItem.noGoZones.get(index).radius = zoneData.radiusInMeter;
				break;
		}
	}
	
	/**
	 * Returns the type of the stored zone at exactly latLng, with the same precedence as
	 * findZoneData. It returns 7 when nothing matches, which onMarkerClick passes on to
	 * drawZoneMarker.
	 */
	public static int getZoneTypeId(LatLng latLng, TrackerItem trackerItem)
	{
		int index = 0;
		
		if(trackerItem.homeZone.lati == latLng.latitude && trackerItem.homeZone.longi == latLng.longitude)
		{
			return 0;
		}
		
		for(CircularZone item : trackerItem.careZones)
		{
			if(item.lati == latLng.latitude && item.longi == latLng.longitude)
			{
				if(index == 0)
				{
					return 1;
				}
				else if(index == 1)
				{
					return 2;
				}
				else
				{
					return 3;
				}
			}
			index++;
		}
		
		index = 0;  // reset
		
		for(CircularZone item : trackerItem.noGoZones)
		{
			if(item.lati == latLng.latitude && item.longi == latLng.longitude)
			{
				if(index == 0)
				{
					return 4;
				}
				else if(index == 1)
				{
					return 5;
				}
				else
				{
					return 6;
				}
			}
			index++;
		}
		
		return 7;
	}

	/**
	 * Tints the map-type and help buttons while pressed and does their action on ACTION_UP. It
	 * returns false, so the view's own touch handling still runs.
	 */
	@SuppressLint("NonConstantResourceId")
	@Override
	public boolean onTouch(View button, MotionEvent event)
	{
		if(J0() == null || C0() == null) return false;
		
		// Other views with this listener, such as the tracker spinners, fall through the switch
		// and return false.
		if(button == null || event == null) return false;
		
		int eventAction = event.getAction();

		switch(button.getId())
		{
			case R.id.FRAG_BUTTON_MAP_TYPE:
				
				if(eventAction == MotionEvent.ACTION_DOWN)
				{
					mapTypeButton.setColorFilter(ThemeColors.COLOR_PRESSED);
				}
				else if(eventAction == MotionEvent.ACTION_UP)
				{
					mapTypeButton.setColorFilter(ThemeColors.COLOR_NORMAL);
				
					// With region code 1 the type toggles between 1 and 4. Otherwise it cycles 1 →
					// 2 → 3 → 4 → 1, and any unexpected stored value restarts at 1.
					if(AppUtils.getRegionCode(getContext()) == 1)
					{
						if(mapType == 1)
						{
							mapType = 4;
						}
						else if(mapType == 4)
						{
							mapType = 1;
						}
						else
						{
							mapType = 1;
						}
					}
					else
					{
						if(mapType == 1 || mapType == 2 || mapType == 3)
						{
							mapType++;
						}
						else if(mapType == 4)
						{
							mapType = 1;
						}
						else
						{
							mapType = 1;
						}
					}
	
					switch(mapType)
					{
						case 2:
							mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_SATELLITE);
							break;
						case 4:
							mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_SATELLITE);
							break;
						case 3:
							mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_MAP);
							break;
						case 1:
							mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_MAP);
							break;
						default:
							mapScaleView.setColor(ThemeColors.SCALE_COLOR_FOR_MAP);
					}
					
					// The choice is persisted, so onMapReady restores it next time.
					PrefsHelper.putInt(J0(), "MAP_TYPE", mapType);
					
					if(googleMap != null) googleMap.setMapType(mapType);
					
					// performClick keeps accessibility services informed, because the click itself
					// is handled from touch events.
					button.performClick();
				}
				else if(eventAction == MotionEvent.ACTION_CANCEL)
				{
					mapTypeButton.setColorFilter(ThemeColors.COLOR_NORMAL);
				}
			
					
				break;
			// The help button opens the user guide in a browser when a network is available, with
			// the page chosen from AppUtils.getLanguageCode. Offline it shows
			// DocumentDialogFragment kind 3 instead.
			case R.id.FRAG_BUTTON_HELP:
				
				if(eventAction == MotionEvent.ACTION_DOWN)
				{
					helpButton.setColorFilter(ThemeColors.COLOR_PRESSED);
				}
				else if(eventAction == MotionEvent.ACTION_UP)
				{
					helpButton.setColorFilter(ThemeColors.COLOR_NORMAL);
				
					if(AppUtils.isNetworkAvailable(J0()))
					{
						CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Please_waitD));
						
						String appLatestUserGuideUrl = "";
					
						switch(AppUtils.getLanguageCode())
						{
							case 1:
								appLatestUserGuideUrl = "https://userguide.example/lang1";
							break;
							case 3:
								appLatestUserGuideUrl = "https://userguide.example/lang3";
							break;
							default:
								appLatestUserGuideUrl = "https://userguide.example/latest";
						}
					
						if(!TextUtils.isEmpty(appLatestUserGuideUrl))
						{
							Intent webIntent = new Intent();
							webIntent.setAction(Intent.ACTION_VIEW);
							webIntent.setData(Uri.parse(appLatestUserGuideUrl));

							try
							{
								startActivity(webIntent);
							}
							catch(ActivityNotFoundException e)
							{
								e.printStackTrace();

								CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Please_install_the_Internet_browser_app_first_and_processD));
							}
						}
					}
					else
					{
						// The dialog is created only when none with this tag is already showing,
						// so repeated taps do not stack dialogs.
						FragmentManager fragmentManager = getActivity().getSupportFragmentManager();  // getSupportFragmentManager() returns the FragmentManager for interacting with Fragments associated with this activity.
						
						if(fragmentManager.findFragmentByTag("GFCHPDCFRTMNTFDHG") == null)
						{
							documentDialog = DocumentDialogFragment.newInstance(3, true);
							documentDialog.show(fragmentManager, "GFCHPDCFRTMNTFDHG");
						}
					}
					
					button.performClick();
				}
				else if(eventAction == MotionEvent.ACTION_CANCEL)
				{
					helpButton.setColorFilter(ThemeColors.COLOR_NORMAL);
				}
			
				break;
		}
			
		return false;
	}
	
	/**
	 * Loads the tracker chosen in either toolbar spinner. It also marks a selection as made and
	 * loads overlays once if the map is ready.
	 */
	@SuppressLint("NonConstantResourceId")
	@Override  // OnItemSelectedListener
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if(C0() == null) return;
		
		switch(parent.getId())
		{
			case R.id.SP_ROOT_TOOLBAR_SPINNER:
				
				// Root spinner selections are ignored outside mode 0 and until MainActivity
				// reports its data loaded.
				if(mode != 0) return;
				
				if(!((MainActivity) getActivity()).isDataLoaded())
				{
					return;
				}
				
				if(streetViewArea.getVisibility() == View.VISIBLE)
				{
					hideStreetView();
				}
				
				TrackerItem selectedTracker = null;
				Cursor cursor = null;
				
				// Root spinner rows are Cursor rows from MainActivity's tracker adapter. The
				// no-tracker placeholder is a String, so it takes the branch that clears the
				// current tracker.
				if(parent.getItemAtPosition(position) instanceof Cursor)
				{
					cursor = (Cursor) parent.getItemAtPosition(position);
				}
				else
				{
					cursor = null;
				}
				
				if(cursor != null)
				{
					// The app-wide current tracker is updated before any early return, so other
					// screens see the selection even when this one skips reloading.
					selectedTracker = TrackerItem.fromCursor(cursor);
					
					((MyApplication) C0().getApplicationContext()).setCurrentTracker(selectedTracker);
				
					// A draft restored in onViewCreated takes precedence over the cursor row once. The
					// pending fields are then cleared, so later selections load from the cursor.
					if(pendingTracker == null)
					{
						if(tracker != null)
						{
							// Selecting the tracker already loaded keeps any unsaved edits. The
							// return also skips the trackerSelected and zonesLoaded bookkeeping at
							// the end.
							if(selectedTracker.objectId.equals(tracker.objectId)) return;  // Return if the tracker is not changed.
						}
					
						// The position is persisted, so setupTrackerSpinner selects the same
						// tracker on the next launch.
						trackerPosition = position;  // remember the last selected tracker
						PrefsHelper.putInt(J0(), "TRACKER_POSITION", trackerPosition);
					
						tracker = null;  // reset
						tracker = new TrackerItem(selectedTracker);
					
						updateMenuItems();
					
						// The baseline is a fresh copy of the newly loaded tracker, so
						// hasUnsavedChanges is false right after switching.
						savedTracker = new TrackerItem(tracker);
					
						// The hint or limit snackbar appears only while no zone setup dialog is
						// open.
						if(view != null && tracker != null && getActivity().getSupportFragmentManager().findFragmentByTag("ZNSTPDLGFRTMNTFDSZ") == null)
						{
							if(tracker.getTotalZonesCount() >= 7)
							{
								Snackbar gotItSnackbar = Snackbar.make(view, R.string.Zone_creation_limit_is_reachedD, 0);
								gotItSnackbar.setAction("Action", null).setDuration(6000).show();
								((TextView) gotItSnackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(6);  // getView() gets the inner Snackbar's layout view.
							}
							else
							{
								zoneHintSnackbar = Snackbar.make(view, R.string.SENTENCE_To_set_new_zoneCOMMA_touch_and_hold, 0);
							
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
								{
									zoneHintSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>()
									{
										@Override
										public void onDismissed(Snackbar transientBottomBar, int event)
										{
											super.onDismissed(transientBottomBar, event);
										
											zoneHintSnackbar = null;
										}
									});
								}
								else
								{
									zoneHintSnackbar.setCallback(new Snackbar.Callback()
									{
										@Override
										public void onDismissed(Snackbar snackbar, int event)
										{
											super.onDismissed(snackbar, event);
										
											zoneHintSnackbar = null;
										}
									});
								}
							
								zoneHintSnackbar.setAction("Action", null).setDuration(6000).show();
								((TextView) zoneHintSnackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(6);  // getView() gets the inner Snackbar's layout view.
							}
						}
					}
					else
					{
						// A restored draft replaces the cursor row's data once. Its baseline is
						// kept, so unsaved edits from before recreation still count as changes.
						tracker = new TrackerItem(pendingTracker);
						savedTracker = new TrackerItem(pendingSavedTracker);
					
						pendingTracker = null;  // reset
						pendingSavedTracker = null;
					}
					
					// A new info-window adapter is needed because the adapter holds the tracker it
					// was built with.
					if(googleMap != null)
					{
						trackerOverlay = new ZoneInfoWindowAdapter(J0(), tracker);
						googleMap.setInfoWindowAdapter(trackerOverlay);
						
						resetZoneOverlays();
						fitCameraToZones();
					}
				}
				else
				{
					// With the placeholder selected, the save item is hidden and the overlays are
					// removed. The camera keeps its center and zooms to 15.
					updateMenuItems();
					
					if(mode == 0)
					{
						menu.findItem(R.id.ACTION_GEO_FENCE_ROOT_SAVE).setVisible(false);
					}
					
					((MyApplication) C0().getApplicationContext()).setCurrentTracker(null);
					
					if(googleMap != null)
					{
						clearZoneOverlays();
						fitCameraToZones();
					}
				}

				break;
			case R.id.SP_LIST_TOOLBAR_SPINNER:
				
				if(streetViewArea.getVisibility() == View.VISIBLE) hideStreetView();
				
				String selectedTrackerName = null;
				
				if(parent.getItemAtPosition(position) instanceof String)
				{
					selectedTrackerName = (String) parent.getItemAtPosition(position);
				}
				else
				{
					selectedTrackerName = null;
				}
				
				if(selectedTrackerName == null) return;
				
				// Only the entry naming the current tracker loads zones; any other row leaves the
				// map alone.
				if(tracker == null || !(selectedTrackerName.equals(tracker.trackerName))) return;
				
				if(pendingTracker == null)
				{							
					updateMenuItems();
					
					// In mode 1 the baseline becomes a copy of the tracker passed in, so only
					// edits made on this screen count as changes.
					savedTracker = new TrackerItem(tracker);
					
					if(view != null && tracker != null && getActivity().getSupportFragmentManager().findFragmentByTag("ZNSTPDLGFRTMNTFDSZ") == null)
					{
						if(tracker.getTotalZonesCount() >= 7)
						{
							Snackbar gotItSnackbar = Snackbar.make(view, R.string.Zone_creation_limit_is_reachedD, 0);
							gotItSnackbar.setAction("Action", null).setDuration(6000).show();
							((TextView) gotItSnackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(6);  // getView() gets the inner Snackbar's layout view.
						}
						else
						{
							zoneHintSnackbar = Snackbar.make(view, R.string.SENTENCE_To_set_new_zoneCOMMA_touch_and_hold, 0);
						
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
							{
								zoneHintSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>()
								{
									@Override
									public void onDismissed(Snackbar transientBottomBar, int event)
									{
										super.onDismissed(transientBottomBar, event);
									
										zoneHintSnackbar = null;
									}
								});
							}
							else
							{
								zoneHintSnackbar.setCallback(new Snackbar.Callback()
								{
									@Override
									public void onDismissed(Snackbar snackbar, int event)
									{
										super.onDismissed(snackbar, event);
									
										zoneHintSnackbar = null;
									}
								});
							}
						
							zoneHintSnackbar.setAction("Action", null).setDuration(6000).show();
							((TextView) zoneHintSnackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(6);  // getView() gets the inner Snackbar's layout view.
						}
					}
				}
				else
				{
					tracker = new TrackerItem(pendingTracker);
					savedTracker = new TrackerItem(pendingSavedTracker);
					
					pendingTracker = null;  // reset
					pendingSavedTracker = null;
				}
				
				if(googleMap != null)
				{
					trackerOverlay = new ZoneInfoWindowAdapter(J0(), tracker);
					googleMap.setInfoWindowAdapter(trackerOverlay);
					
					resetZoneOverlays();
					fitCameraToZones();
				}
				
				break;	
		}
		
		// Reached only by selections that were not rejected above. Zones load here when the map
		// was ready before the first selection.
		trackerSelected = true;
		
		if(!zonesLoaded)
		{
			if(googleMap != null)
			{
				loadTrackerOverlays();  // Call from onItemSelected() and onMapReady()
				
				zonesLoaded = true;
			}
		}
	}
	
	@Override  // OnItemSelectedListener
	public void onNothingSelected(AdapterView<?> parent)
	{

	}
	
	/**
	 * Handles the street view, directions and street view panel buttons. Nothing happens without a
	 * tracker, because lastMarkerLatLng comes from that tracker's markers.
	 */
	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View v)
	{
	
		if(tracker == null) return;
		
		if(J0() == null || C0() == null) return;

		switch(v.getId())
		{
			// Opens Street View at the last marker in the Google Maps app. If the app is missing,
			// its store page opens instead, and if that also fails a toast asks the user to
			// install it.
			case R.id.IB_STREET_VIEW:
			
				if(!AppUtils.isNetworkAvailable(J0()))
				{
					CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.Network_connection_problemD_Try_again_laterD));
					return;
				}

				HttpRequestBuilder httpRequestBuilder = new HttpRequestBuilder();

				httpRequestBuilder.setBaseUrl("google.streetview:");
				httpRequestBuilder.addParam("cbll", lastMarkerLatLng.latitude + "," + lastMarkerLatLng.longitude);

				String uRI = httpRequestBuilder.getBaseUrl();
				String params = httpRequestBuilder.getQueryString();

				if(!TextUtils.isEmpty(params)) uRI += params;
			
				Uri gmmIntentUri = Uri.parse(uRI);
				Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				// Restricting the intent to the Maps app package means no other app can take the
				// street view URI.
				intent.setPackage("com.google.android.apps.maps");

				try
				{
					startActivity(intent);  // startActivity(intent);

					CustomToast.showShort(J0().getApplicationContext(), k1(R.string.Going_to_Google_MapsD));
				}
				catch(ActivityNotFoundException e)
				{
					e.printStackTrace();
				
					Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));

					try
					{
						startActivity(storeIntent);
					}
					catch(ActivityNotFoundException e2)
					{
						e2.printStackTrace();
						CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Please_install_Google_Maps_firstD));
					}
				}
			
				break;
			// Opens Google Maps directions to the last marker, with transit as the travel mode and
			// navigation as the action, targeting the Maps activity by class name.
			case R.id.IB_DIRECTIONS:
				
				if(!AppUtils.isNetworkAvailable(J0()))
				{
					CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.Network_connection_problemD_Try_again_laterD));
					return;
				}
			
				HttpRequestBuilder httpRequestBuilderForDirections = new HttpRequestBuilder();

				httpRequestBuilderForDirections.setBaseUrl("https://www.google.com/maps/dir/?");
				httpRequestBuilderForDirections.addParam("api", "1");
				httpRequestBuilderForDirections.addParam("destination", lastMarkerLatLng.latitude + "," + lastMarkerLatLng.longitude);
				httpRequestBuilderForDirections.addParam("travelmode", "transit");
				httpRequestBuilderForDirections.addParam("dir_action", "navigate");

				String uRIForDirections = httpRequestBuilderForDirections.getBaseUrl();
				String paramsForDirections = httpRequestBuilderForDirections.getQueryString();

				if(!TextUtils.isEmpty(paramsForDirections)) uRIForDirections += paramsForDirections;
			
				Uri gmmIntentUriForDirections = Uri.parse(uRIForDirections);
				Intent intentForDirections = new Intent(Intent.ACTION_VIEW, gmmIntentUriForDirections);
				intentForDirections.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			
				try
				{
					startActivity(intentForDirections);  // startActivity(intent);
					
					CustomToast.showShort(J0().getApplicationContext(), k1(R.string.Going_to_Google_MapsD));
				}
				catch(ActivityNotFoundException e)
				{
					e.printStackTrace();
				
					Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));

					try
					{
						startActivity(storeIntent);
					}
					catch(ActivityNotFoundException e2)
					{
						e2.printStackTrace();
						CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Please_install_Google_Maps_firstD));
					}
				}
			break;

			case R.id.IB_STREET_VIEW_EXIT:
			
				hideStreetView();

				break;
			// Expanding makes the panel fill its parent's height. Collapsing returns it to
			// wrap-content, and hideStreetView resets the height the same way.
			case R.id.IB_STREET_VIEW_EXPAND:
				
				streetViewExpandButton.setVisibility(View.GONE);
				streetViewCollapseButton.setVisibility(View.VISIBLE);
								
				streetViewArea.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
	
				streetViewArea.requestLayout();

				break;
			case R.id.IB_STREET_VIEW_COLLAPSE:
			
				streetViewExpandButton.setVisibility(View.VISIBLE);
				streetViewCollapseButton.setVisibility(View.GONE);
			
				streetViewArea.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
			
				streetViewArea.requestLayout();

				break;
		}
	}
	
	/**
	 * Hides the panel and its alert and bearing texts. It resets the height, so the panel
	 * collapses when shown again.
	 */
	private void hideStreetView()
	{
		streetViewArea.setVisibility(View.GONE);
		noStreetViewAlert.setVisibility(View.GONE);
		streetViewBearing.setVisibility(View.GONE);
	
		streetViewArea.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
	}

	/**
	 * Called when the marker target changes while the panel is visible, so the panel shows a
	 * loading message for the new position.
	 */
	private void showLoadingText() 
	{
		noStreetViewAlert.setText(R.string.LoadingD);

		noStreetViewAlert.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Receives geocoded address results. Result code 1 adds a default marker showing coordinates
	 * and address; any other code shows the returned string as a toast.
	 */
	public class AddressResultReceiver extends ResultReceiver
	{
		AddressResultReceiver(Handler handler)
		{
			super(handler);
		}
		
		@Override
		protected void onReceiveResult(final int resultCode, final Bundle resultData)
		{
			if(resultData == null) return;

			// A result without a position adds no marker, while the address string may still be
			// shown in the failure toast.
			final LatLng latLng = resultData.getParcelable("com.cyvenex.geo_quest.geofamily.geocoder.ETR_LTLN_DT_DLE");
			final String tmpAddress = resultData.getString("com.cyvenex.geo_quest.geofamily.geocoder.RSLT_DDRSSR_ITM_STR_KY_KSIAR");
		
			if(C0() == null || J0() == null) return;

			if(resultCode == 1)
			{
				// The receiver was created without a handler, so the map call is moved to the UI
				// thread here.
				C0().runOnUiThread(
					new Runnable()
					{
						@Override
						public void run()
						{
							if(latLng == null) return;
							
							final MarkerOptions markerOptions = new MarkerOptions().position(latLng);

							markerOptions.title(k1(R.string.Latitude) + ": " + latLng.latitude + "\n" + k1(R.string.Longitude) + ": " + latLng.longitude + "\n" + k1(R.string.Address) + ": " + tmpAddress);
							markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker());
			
							markerOptions.draggable(true);
			
							// These markers are not added to markers, so clearZoneOverlays leaves
							// them in place until googleMap.clear runs in onDetach.
							googleMap.addMarker(markerOptions);
						}
					}
				);
			}
			else
			{
				CustomToast.showLong(J0().getApplicationContext(), tmpAddress);
			}
		}
	}

	/**
	 * Event-bus callback, registered only in mode 0. Events of type 5 with code 0 let the save
	 * action run without changes, code 1 turns that off, and any other code is ignored.
	 */
	@org.greenrobot.eventbus.Subscribe
	public void onSystemEvent(SystemEvent systemEvent)
	{
		if(C0() == null) return;

		int broadcastType = systemEvent.type;
		int broadcastId = systemEvent.code;
	 
		if(broadcastType == 5)
		{
			if(broadcastId == 1)
			{
				systemEventActive = false;
			}
			else if(broadcastId == 0)
			{
				systemEventActive = true;
			}
		}
	}

	/**
	 * Fills the root spinner from MainActivity's tracker adapter and restores the saved position.
	 * With no trackers it shows a placeholder row and an indefinite snackbar that asks the user to
	 * add one.
	 */
	private void setupTrackerSpinner()
	{
		if(J0() == null || C0() == null) return;
		
		if(mode != 0) return;
		
		int trackerCount = ((MainActivity) C0()).getTrackerAdapter().getCount();
		
		if(trackerCount > 0)
		{
			trackerSpinner.setAdapter(((MainActivity) C0()).getTrackerAdapter());
			
			int savedTrackerPosition = PrefsHelper.getInt2(getContext(), "TRACKER_POSITION", 0);
			
			// Example: a saved position of 5 with 3 trackers falls back to 0, and the 0 is written
			// back so the next launch is consistent.
			if(savedTrackerPosition >= trackerCount)
			{
				trackerPosition = 0;
				PrefsHelper.putInt(J0(), "TRACKER_POSITION", trackerPosition);
			}
			else
			{
				trackerPosition = savedTrackerPosition;
			}
			
			trackerSpinner.setOnItemSelectedListener(GeofenceMapFragment.this);
			trackerSpinner.setOnTouchListener(GeofenceMapFragment.this);
			// Passing false selects without animation, and the selection then arrives in
			// onItemSelected.
			trackerSpinner.setSelection(trackerPosition, false);
			
			// The no-tracker snackbar from an earlier empty list is dismissed once trackers exist.
			if(snackbar != null) snackbar.dismiss();
		}
		else
		{
			trackerPosition = 0;
			
			List<String> entryList = new ArrayList<String>();
			entryList.add(k1(R.string.RB_No_Tracker_RB));
					
			int dummyState = R.layout.spinner_toolbar_title_item_dummy_disable;
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(J0(), dummyState, R.id.TOOLBAR_SPINNER_TRACKER_NAME, entryList);
			trackerSpinner.setAdapter(adapter);
			
			PrefsHelper.putInt(J0(), "TRACKER_POSITION", trackerPosition);
			
			trackerSpinner.setOnItemSelectedListener(GeofenceMapFragment.this);
			trackerSpinner.setOnTouchListener(GeofenceMapFragment.this);
			trackerSpinner.setSelection(trackerPosition, false);
	
			View root = getView();
			if(root != null)
			{
				// Duration -2 is Snackbar.LENGTH_INDEFINITE, so the message stays until
				// setupTrackerSpinner or onDetach dismisses it.
				snackbar = Snackbar.make(root, getString(R.string.Zone_creation_is_not_allowed_without_trackerD) + " " + getString(R.string.Please_add_a_tracker_first_in_the_Tracker_List_menuD), -2);
				snackbar.show();
			

				((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(6);  // getView() gets the inner Snackbar's layout view.
			}
		}		
	}
	
	public void refreshTrackerList()
	{
		if(C0() == null) return;
		
		if(mode != 0) return;
		
		((MainActivity) getActivity()).isDataLoaded();
	
		// trackerPosition stays -1 until onViewCreated has set up the spinner, so an earlier refresh only
		// reloads the list.
		if(trackerPosition != -1)
		{
			setupTrackerSpinner();
		}
	}
	
	/**
	 * Adds the alert through a transaction on the activity's fragment manager.
	 * commitAllowingStateLoss lets it show even after the state has been saved, at the cost of the
	 * dialog not being restored afterwards.
	 */
	private void showAlertDialog(AlertDialogFragment.DialogActionListener listener, int type, int titleId, int messageId, int leftButtonId, int rightButtonId)
	{
		if(C0() == null) return;
		
		AlertDialogFragment alertDialogFragment = AlertDialogFragment.newResourceDialog(listener, type, titleId, messageId, leftButtonId, rightButtonId);
		
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();  // getSupportFragmentManager() returns the FragmentManager for interacting with Fragments associated with this activity.
		transaction.add(alertDialogFragment, "frldgldtrlagat");
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Positive action of the alerts shown here. Type 1 leaves the screen without saving; in mode 0
	 * that means switching MainActivity's main mode back to 0. Types 2 and 3 open this app's
	 * details screen in system settings.
	 */
	@Override
	public void onPositive2(int dialogType)
	{
		if(C0() == null) return;
		
		switch(dialogType)
		{
			case 1:  // exit confirmation

				if(mode == 0)
				{
					PrefsHelper.putInt(C0(), "MAIN_MODE", 0);
					
					((MainActivity) C0()).updateMainMode();
				}
				else
				{
					getActivity().finish();
				}

				break;
			case 2:
			case 3:  // Open Settings App
										
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", C0().getPackageName(), null);
				intent.setData(uri);
				
				startActivity(intent);  // startActivity(intent);
											
				break;
		}
	}
	
	@Override
	public void onRightButtonClick(int dialogType)
	{
		
	}
	
	/**
	 * The negative action of exit dialog type 1 saves and then closes through saveTracker(tracker,
	 * true).
	 */
	@Override
	public void onNegative2(int dialogType)
	{
	
		if(C0() == null) return;
			
		if(dialogType == 1)
		{
			saveTracker(tracker, true);
		}
	}
	
	@Override
	public void onCancelled(int dialogType)
	{
		
	}
	
	@Override
	public void onStop(LifecycleOwner owner)
	{
		DefaultLifecycleObserver.super.onStop(owner);
	}
	
	/**
	 * Does work only in mode 0. It shows the tinted progress bar and starts the remote save
	 * through ParseDotComApi2, hiding the bar here only when that throws. It then either closes
	 * the screen or makes the current tracker the new baseline.
	 */
	private void saveTracker(TrackerItem tracker, boolean isCloseFragment)
	{
		if(J0() == null || C0() == null) return;
		
		if(mode == 0)
		{
			try
			{
				progressBar.setVisibility(View.VISIBLE);
				
				// From Android Q the color filter is built with BlendModeColorFilterCompat; older
				// versions use a PorterDuff MULTIPLY filter.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					progressBar.getIndeterminateDrawable().setColorFilter(androidx.core.graphics.BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ThemeColors.PROGRESS_COLOR, androidx.core.graphics.BlendModeCompat.SRC_IN));
				}
				else
				{
					progressBar.getIndeterminateDrawable().setColorFilter(ThemeColors.PROGRESS_COLOR, PorterDuff.Mode.MULTIPLY);
				}
			
				MyApplication myApp = (MyApplication)(J0().getApplicationContext());
				ParseDotComApi2 parseAuthenticatorApi = new ParseDotComApi2();
				parseAuthenticatorApi.saveTrackerRemotely(getContext(), myApp.getAuthToken(), tracker, true, true, false);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				
				progressBar.setVisibility(View.GONE);
			}
			
			// The close or baseline step runs even when the remote call threw. The baseline copy
			// comes from the field this.tracker, not from the parameter.
			if(isCloseFragment)
			{
				if(mode == 0)
				{
					PrefsHelper.putInt(C0(), "MAIN_MODE", 0);
					
					((MainActivity) C0()).updateMainMode();
				}
				else
				{
					getActivity().finish();
				}
			}
			else
			{
				savedTracker = new TrackerItem(this.tracker);
			}
		}
	}

	/**
	 * Prepares a drag. The zone is copied from tracker by the type in the marker's snippet, and
	 * the list entry for the marker at the zone's stored position is removed, so onMarkerDragEnd
	 * can add a fresh one.
	 */
	@Override
	public void onMarkerDragStart(Marker marker)
	{
		if(tracker.billingData.getPairingState() == 2)
		{
			return;
		}
		
		try
		{
			if(tracker.isServicePeriodExpired())
			{
				AppUtils.showOkDialog(getContext(), getString(R.string.Alert), getString(R.string.SENTENCE_The_service_period_for_the_tracker_has_expired));
				return;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// selectedZone is a copy, so dragging moves only the copy until onMarkerDragEnd writes it
		// back.
		selectedZone = getZoneDataByType(Integer.parseInt(marker.getSnippet()), tracker);
		
		if(selectedZone == null) return;
		if(marker.isInfoWindowShown()) marker.hideInfoWindow();
		
		for(Marker mMarker : markers)
		{
			if(AppUtils.roundLatLng(mMarker.getPosition()).equals(selectedZone.latLng))
			{
				mMarker.remove();
				
				markers.remove(mMarker);
				
				break;
			}
		}
	}
	
	/**
	 * Makes the circle follow the dragged marker. The circle at the previous center is replaced by
	 * one at the new rounded position, and selectedZone remembers that position so the next drag
	 * event can find the circle again.
	 */
	@Override
	public void onMarkerDrag(Marker marker)
	{
		if(tracker.billingData.getPairingState() == 2)
		{
			return;
		}
		
		try
		{
			if(tracker.isServicePeriodExpired())
			{
				return;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		LatLng latLng = marker.getPosition();
		
		for(com.google.android.gms.maps.model.Circle mCircle : circles)
		{
			if(AppUtils.roundLatLng(mCircle.getCenter()).equals(selectedZone.latLng))
			{
				mCircle.remove();
		
				circles.remove(mCircle);
				
				break;
			}
		}

		// Example: the first drag event moves the center from A to B, and the next event looks for
		// a circle at B, which this step just drew.
		selectedZone.latLng = AppUtils.roundLatLng(latLng);
		
		drawZoneCircle(selectedZone.latLng, selectedZone.radiusInMeter, selectedZone.zoneTypeId);
	}

	/**
	 * Commits the drag. The preview circle is removed, the final rounded position is written into
	 * tracker, and drawZone adds a fresh marker and circle from it.
	 */
	@Override
	public void onMarkerDragEnd(Marker marker)
	{
		if(tracker.billingData.getPairingState() == 2)
		{
			return;
		}
		
		try
		{
			if(tracker.isServicePeriodExpired())
			{
				return;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		LatLng latLng = marker.getPosition();
		
		for(com.google.android.gms.maps.model.Circle mCircle : circles)
		{
			if(AppUtils.roundLatLng(mCircle.getCenter()).equals(selectedZone.latLng))
			{
				mCircle.remove();
		
				circles.remove(mCircle);
				
				break;
			}
		}

		selectedZone.latLng = AppUtils.roundLatLng(latLng);
		
		// Only now does tracker change, so hasUnsavedChanges reports the move after the drag ends.
		applyZoneData(selectedZone, tracker);
		drawZone(selectedZone);
											
		selectedZone = null;
	}

	/**
	 * Opens the setup dialog as kind 2 for the zone at this marker's exact position. pendingZone
	 * is not set here, which is what makes onZoneSaved treat the result as an edit.
	 */
	@Override
	public void onInfoWindowClick(Marker marker)
	{
		if(C0() == null) return;
		
		if(tracker.billingData.getPairingState() == 2)
		{
			AppUtils.showOkDialog(getContext(), getString(R.string.Alert), getString(R.string.You_can_no_longer_set_it_up_because_the_tracker_user_has_withdrawn_the_accountD));
			return;
		}
		
		try
		{
			if(tracker.isServicePeriodExpired())
			{
				AppUtils.showOkDialog(getContext(), getString(R.string.Alert), getString(R.string.SENTENCE_The_service_period_for_the_tracker_has_expired));
				return;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		LatLng latLng = marker.getPosition();
		ZoneData zoneData = findZoneData(latLng, tracker);
		
		if(zoneData != null)
		{
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();  // getSupportFragmentManager() returns the FragmentManager for interacting with Fragments associated with this activity.
			
			if(fragmentManager.findFragmentByTag("ZNSTPDLGFRTMNTFDSZ") == null)
			{
				zoneSetupDialog = ZoneSetupDialogFragment.newInstance(mode, 2, zoneData, tracker);
				zoneSetupDialog.show(fragmentManager, "ZNSTPDLGFRTMNTFDSZ");
			}
			
			// In portrait, with the street view panel hidden, the camera recenters on the marker
			// and keeps the current zoom.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && streetViewArea.getVisibility() != View.VISIBLE)
			{
				com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom);
				googleMap.animateCamera(cameraUpdate);
			}
			
			lastMarkerLatLng = marker.getPosition();
			if(streetViewArea.getVisibility() == View.VISIBLE) showLoadingText();
		}
	}

	/**
	 * Returning true consumes the click, so the map's default centering and info-window handling
	 * do not run. Instead the marker is replaced with a fresh one, which shows its info window
	 * through drawZoneMarker and becomes the street view and directions target.
	 */
	@Override
	public boolean onMarkerClick(Marker marker)  // onMarkerClick
	{
		if(tracker.billingData.getPairingState() == 2)
		{
			AppUtils.showOkDialog(getContext(), getString(R.string.Alert), getString(R.string.You_can_no_longer_set_it_up_because_the_tracker_user_has_withdrawn_the_accountD));
			return true;  // This is also referred to as consuming the event
		}
		
		try
		{
			if(tracker.isServicePeriodExpired())
			{
				AppUtils.showOkDialog(getContext(), getString(R.string.Alert), getString(R.string.SENTENCE_The_service_period_for_the_tracker_has_expired));
				return true;  // This is also referred to as consuming the event
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// The type found here becomes the new marker's snippet. An unmatched position gives 7,
		// which drawZoneMarker stores as the temporary marker.
		LatLng latLng = marker.getPosition();
		int zoneType = getZoneTypeId(latLng, tracker);
		
		marker.remove();  // remove marker from Zone
		markers.remove(marker);
		
		drawZoneMarker(latLng, zoneType);
									
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if(streetViewArea.getVisibility() != View.VISIBLE)
			{
				com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom);
				googleMap.animateCamera(cameraUpdate);
			}
		}
		
		return true;  // This is also referred to as consuming the event
	}
	
	@Override
	public void onPause(LifecycleOwner owner)
	{
		DefaultLifecycleObserver.super.onPause(owner);
	}
	
	@Override
	public void onResume(LifecycleOwner owner)
	{
		DefaultLifecycleObserver.super.onResume(owner);
	}
	
	@Override
	public void onStart(LifecycleOwner owner)
	{
		DefaultLifecycleObserver.super.onStart(owner);
	}
	
	@Override
	public void onPause()
	{	
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
	
		super.onResume();
	}
	
	@Override
	public void onDestroy(LifecycleOwner owner)
	{
		DefaultLifecycleObserver.super.onDestroy(owner);
	}
	
	/**
	 * Compares the working copy with the baseline through TrackerItem.equals. If either one is
	 * null, it reports no changes.
	 */
	public boolean hasUnsavedChanges()
	{
		return (tracker != null && savedTracker != null) && !savedTracker.equals(tracker);
	}
	
	/**
	 * Returns true when the back press was handled here. An open street view panel is closed
	 * first.
	 */
	public boolean handleBackPress()
	{
		if(getActivity() == null || getContext() == null) return false;
		
		boolean wasHandled = false;

		if(streetViewArea.getVisibility() == View.VISIBLE)
		{
			hideStreetView();
			wasHandled = true;
		}
		else
		{
			if(mode == 0)
			{
				if(hasUnsavedChanges())
				{
					// In mode 0 with unsaved changes, back asks through exit dialog type 1. If the
					// pairing state is 2 or the service period has ended, false is returned and
					// the host handles back as usual.
					if(tracker.billingData.getPairingState() == 2)
					{
						wasHandled = false;
					}
					else
					{
						try
						{
							if(tracker.isServicePeriodExpired())
							{
								return false;
							}
						}
						catch(Exception e) {e.printStackTrace();}
						
						showAlertDialog(this, 1, R.string.Confirm_Exit, R.string.Are_you_sure_you_want_to_exit_without_savingQ, R.string.Button_EXIT, R.string.Button_SAVE_AND_EXIT);
						wasHandled = true;
					}
				}
				else
				{
					wasHandled = false;
				}
			}
			else if(mode == 1)
			{
				if(hasUnsavedChanges())
				{
					CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Save_to_apply_the_zone_settings_you_have_changedD));
				}
				
				// In mode 1, back always hands the tracker to the listener and leaves the screen,
				// whether or not the edits are saved.
				listener.onSaveTracker(tracker);
				
				getActivity().getSupportFragmentManager().popBackStack();
				
				wasHandled = true;
			}
		}
		
		return wasHandled;
	}

    // Fragment's getActivity(), getContext(), getString(int) under the names the shrunk build gave them.
    androidx.fragment.app.FragmentActivity C0() {
        return getActivity();
    }

    android.content.Context J0() {
        return getContext();
    }

    String k1(int resId) {
        return getString(resId);
    }
}
