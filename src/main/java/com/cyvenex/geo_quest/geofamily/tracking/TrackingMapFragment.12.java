package com.cyvenex.geo_quest.geofamily.tracking;

import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import androidx.lifecycle.c_2;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.database.WaypointContentUri;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import app.settings.PrefsHelper;
import res.ThemeColors;
import app.util.AppUtils;

public class TrackingMapFragment extends SupportMapFragment implements e_2, c_2, GoogleMap.g_2, GoogleMap.h_2, GoogleMap.k_2, AdapterView.OnItemSelectedListener, View.OnTouchListener, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, GoogleMap.i_2, GoogleMap.d_2, DateTimeRangeSelectionDialogFragment.OnDateTimeRangeSelectionListener, SeekBar.OnSeekBarChangeListener, IntervalDurationSetupDialogFragment.OnIntervalDurationListener, RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener, LocationSmsDialogFragment.OnLocationSmsListener, DatePickerDialog.OnDateSetListener, SosReceivedDialogFragment.OnSosReceivedListener, DocumentDialogFragment.OnDocumentDialogFragListener {

	private GoogleMap googleMap;
	private float accuracyThreshold;
	private LatLng lastLatLng;

	private ImageButton playButton;

	private TrackerItem trackerItem = null;
	private Snackbar pairingSnackbar = null;

	public View infoPanel;
	private LinearLayout bottomLayout;

	private int viewMode;
	private long liveViewStartTime;
	private long endTime;
	private ViewGroup controlContainer;
	private ValueAnimator animator;
	private List<com.google.android.gms.maps.model.d_2> markers;
	private List<com.google.android.gms.maps.model.d_2> historyMarkers;
	private List<com.google.android.gms.maps.model.c_2> circles;
	private TrackingHandler handler;

	private final ArrayList<WayPoint> wayPoints = new ArrayList<>();
	private final ArrayList<WayPoint> historyWayPoints = new ArrayList<>();
	ArrayList<WayPoint> wayPoints2 = new ArrayList<>();
	ArrayList<WayPoint> pendingPoints = new ArrayList<>();
	private boolean dataLoaded = false;
	private boolean isFollowing = false;
	private long lastUpdateTime2 = 0L;
	private long selectedTimeStamp = 0L;
	private boolean forceRefresh = false;
	private int pickedYear = 0;
	private int pickedMonth = 0;
	private int pickedDay = 0;
	private int playState = 0;
	private int routeIndex = 0;
	private int pollingInterval = 0;
	private boolean playbackActive = false;
	private boolean cameraFollowing = false;
	private float lastZoomLevel = 0.0F;


	// number of loaders that finished since the camera was last updated
	private int pendingCount = 0;
	// bit flags that decide how the camera moves once both loaders have finished
	private int cameraUpdateFlags = 0;
	private long lastClickTime = 0L;

	@Override
	public void onIntervalChanged(int durationP) {
		if (C0() == null) {
			return;
		}

		((MyApplication) C0().getApplicationContext()).putRegistrationStatus(durationP, 2);
	}

	/**
	 * Returns true when the back press closed the info panel, so the caller should not handle it
	 * further. Returns false without a host.
	 */
	public boolean consumeBackPress() {
		if (C0() == null) {
			return false;
		}

		if (infoPanel.getVisibility() == View.VISIBLE) {
			hideStreetView();
			return true;
		}

		return false;
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No loader is created without a tracker or for an unknown id; null is returned in both
		// cases.
		if (trackerItem == null) {
			return null;
		}

		switch (id) {
			case 100: {
				String selection;

				if (liveViewStartTime != 0) {
					if (endTime == 0) {
						// Loader 100 takes every cause except 4, oldest first. Loader 101 takes
						// only cause 4 and filters on cause_ext as quoted text rather than
						// datetime.
						selection = "trackeritemobjectid='" + trackerItem.objectId + "' AND cause<>4 AND datetime>=" + liveViewStartTime + " AND accuracy<=" + accuracyThreshold;
					} else {
						selection = "trackeritemobjectid='" + trackerItem.objectId + "' AND cause<>4 AND datetime>=" + liveViewStartTime + " AND datetime<=" + endTime + " AND accuracy<=" + accuracyThreshold;
					}
				} else if (endTime != 0) {
					selection = "trackeritemobjectid='" + trackerItem.objectId + "' AND cause<>4 AND datetime<=" + endTime + " AND accuracy<=" + accuracyThreshold;
				} else {
					selection = "trackeritemobjectid='" + trackerItem.objectId + "' AND cause<>4 AND accuracy<=" + accuracyThreshold;
				}

				return new CursorLoader(C0(), WaypointContentUri.contentUri, DatabaseColumns.locationColumns, selection, null, "datetime ASC");
			}
			case 101: {
				String startTimeString = String.valueOf(liveViewStartTime);
				String endTimeString = String.valueOf(endTime);
				String selection;
				if (liveViewStartTime != 0) {
					if (endTime == 0) {
						selection = "trackeritemobjectid='" + trackerItem.objectId + "' AND cause=4 AND cause_ext>='" + startTimeString + "'";
					} else {
						selection = "trackeritemobjectid='" + trackerItem.objectId + "' AND cause=4 AND cause_ext>='" + startTimeString + "' AND cause_ext<='" + endTimeString + "'";
					}
				} else {
					if (endTime == 0) {
						selection = "trackeritemobjectid='" + trackerItem.objectId + "' AND cause=4";
					} else {
						selection = "trackeritemobjectid='" + trackerItem.objectId + "' AND cause=4 AND cause_ext<='" + endTimeString + "'";
					}
				}

				return new CursorLoader(C0(), WaypointContentUri.contentUri, DatabaseColumns.locationColumns, selection, null, "cause_ext DESC");
			}
		}
		return null;
	}

	@Override
	public void c2() {
		super.c2();

		if (J0() == null) {
			return;
		}

		TrackerItem item = trackerItem;
		if (item != null && item.billingData.getPairingState() != 1) {
			if (pairingSnackbar != null) {
				pairingSnackbar.r();
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cur) {
		if (C0() == null) {
			return;
		}

		if (cur == null) {
			return;
		}

		if (loader.getId() == 100) {
			pendingCount++;

			// pendingCount was already raised, so a missing tracker still counts toward the pair.
			// The return skips the camera pass and dataLoaded for this call.
			if (trackerItem == null) {
				return;
			}

			// The do/while loops below read the first row after moveToFirst without checking it.
			// They rely on this count being positive.
			if (cur.getCount() > 0) {
				if (!trackerItem.objectId.equals("DDPNDNGBJCTIDDDA") && !trackerItem.objectId.equals("DLTPNDBJCTIDETEL")) {
					for (com.google.android.gms.maps.model.d_2 marker : markers) {
						marker.e();
						marker.g();
					}
					for (com.google.android.gms.maps.model.c_2 circle : circles) {
						circle.c();
					}
					markers.clear();
					circles.clear();
					clearWayPointOverlays();

					int old_size = wayPoints.size();
					String prevTrackerId = "";

					if (old_size > 0) {
						prevTrackerId = wayPoints.get(0).trItemObjId;
					}

					if (viewMode == 0) {
						wayPoints.clear();
						cur.moveToFirst();
						do {
							WayPoint wayPoint = WayPoint.fromCursor(cur);
							wayPoints.add(wayPoint);
						} while (cur.moveToNext());

						int new_size = wayPoints.size();

						// The newest point is selected only when a non-empty list grew. For
						// example, going from 5 to 7 points selects the 7th point's timestamp,
						// while a first load from 0 keeps the old selection.
						if (old_size != 0 && new_size > old_size) {
							selectedTimeStamp = wayPoints.get(new_size - 1).timeStamp;
						}

						if (googleMap != null) {
							drawZones(trackerItem);

							if (playState == 0) {
								drawWayPoints2(wayPoints);

								if (wayPoints.size() > 0) {
									// A changed first trItemObjId means another tracker is shown,
									// so the whole route is refitted instead of panning to the new
									// point.
									if (TextUtils.isEmpty(prevTrackerId) || !prevTrackerId.equals(wayPoints.get(0).trItemObjId)) {
										cameraUpdateFlags = cameraUpdateFlags | 0x2;
									} else {
										if ((old_size != wayPoints.size()) || forceRefresh) {
											if (old_size < wayPoints.size()) {
												cameraUpdateFlags = cameraUpdateFlags | 0x8;
											} else if (old_size > wayPoints.size()) {
												cameraUpdateFlags = cameraUpdateFlags | 0x4;
											}
										}
									}
								}
							} else {
								refreshProgress();

								// State 2 resumes polling only while routeIndex is still inside
								// the route. At the end, the button is left as it is.
								if (playState == 2) {
									if (routeIndex < wayPoints.size()) {
										startPolling(pollingInterval);
										playButton.setImageResource(com.cyvenex.geo_quest.geofamily.R.drawable.ic_pause_36dp);
										playButton.setColorFilter(ThemeColors.activeIconColor);
									}
								}
								// redraw route
								redrawRouteUpTo(routeIndex);

								if (old_size != wayPoints.size() || forceRefresh) {
									zoomToWayPoints();
								}
							}

							if (!TextUtils.isEmpty(prevTrackerId) && !prevTrackerId.equals(wayPoints.get(0).trItemObjId)) {
								updateTrackingControls();
							} else if (wayPoints.size() > old_size) {
								updateTrackingControls();
							}
						}
					} else if ((viewMode == 1) || (viewMode == 2)) {
						wayPoints.clear();
						cur.moveToFirst();
						do {
							WayPoint wayPoint = WayPoint.fromCursor(cur);
							// In these modes the rows are also filtered in memory to
							// liveViewStartTime..endTime, inclusive at both ends.
							if (wayPoint.timeStamp >= liveViewStartTime && wayPoint.timeStamp <= endTime) {
								wayPoints.add(wayPoint);
							}
						} while (cur.moveToNext());

						if (googleMap != null) {
							drawZones(trackerItem);

							if (playState == 0) {
								drawWayPoints2(wayPoints);

								if (wayPoints.size() > 0) {
									if (TextUtils.isEmpty(prevTrackerId) || !prevTrackerId.equals(wayPoints.get(0).trItemObjId)) {
										cameraUpdateFlags = cameraUpdateFlags | 0x1;
									} else {
										if ((old_size != wayPoints.size()) || forceRefresh) {
											cameraUpdateFlags = cameraUpdateFlags | 0x4;
										}
									}
								}
							} else {
								refreshProgress();

								if (playState == 2) {
									if (routeIndex < wayPoints.size()) {
										startPolling(pollingInterval);
										playButton.setImageResource(com.cyvenex.geo_quest.geofamily.R.drawable.ic_pause_36dp);
										playButton.setColorFilter(ThemeColors.activeIconColor);
									}
								}

								zoomToWayPoints();

								// redraw route
								redrawRouteUpTo(routeIndex);

								if (wayPoints.size() > 0) {
									if (TextUtils.isEmpty(prevTrackerId) || !prevTrackerId.equals(wayPoints.get(0).trItemObjId)) {
										zoomToWayPoints();
									} else {
										if ((old_size != wayPoints.size()) || forceRefresh) {
											zoomToWayPoints();
										}
									}
								}
							}
						}
					}
				}
			} else {
				clearWayPointOverlays();

				int old_size = wayPoints.size();
				String prevTrackerId = "";

				if (old_size > 0) {
					prevTrackerId = wayPoints.get(0).trItemObjId;
				}

				// With no live points left, any playback is stopped and rewound, so routeIndex
				// cannot point past the emptied list.
				if (playState != 0) {
					cancelRefreshTask();

					AppUtils.fadeOut(controlContainer);

					routeIndex = 0;
					playState = 0;

					playbackActive = false;
				}

				wayPoints.clear();

				// The selection is cleared only when both the live and history lists are empty.
				if (historyWayPoints.size() == 0) {
					selectedTimeStamp = 0L;
				}

				if (googleMap != null) {
					for (com.google.android.gms.maps.model.d_2 marker : markers) {
						marker.e();
						marker.g();
					}
					for (com.google.android.gms.maps.model.c_2 circle : circles) {
						circle.c();
					}
					markers.clear();
					circles.clear();
					drawZones(trackerItem);

					if (TextUtils.isEmpty(prevTrackerId)) {
						cameraUpdateFlags = cameraUpdateFlags | 0x2;
					} else {
						if ((old_size != wayPoints.size()) || forceRefresh) {
							cameraUpdateFlags = cameraUpdateFlags | 0x4;
						}
					}

					if (viewMode == 0) {
						updateTrackingControls();
					}
				}
			}

			// This is set even when the cursor rows were skipped for the two fixed object ids
			// above.
			dataLoaded = true;
		} else if (loader.getId() == 101) {
			pendingCount++;

			if (cur.getCount() > 0) {
				String prevTrackerId = "";

				int old_size = historyWayPoints.size();
				if (old_size > 0) {
					prevTrackerId = historyWayPoints.get(0).trItemObjId;
				}

				historyWayPoints.clear();
				cur.moveToFirst();
				do {
					WayPoint wayPoint = WayPoint.fromCursor(cur);
					historyWayPoints.add(wayPoint);
				} while (cur.moveToNext());

				if (wayPoints2 != null) {
					wayPoints2.clear();
				}

				if (pendingPoints != null) {
					pendingPoints.clear();
				}

				// j mirrors the index of wPoint, so historyWayPoints.get(j) is the current point.
				int new_size = historyWayPoints.size();
				int j = 0;
				long lastTimestamp = 0;
				for (WayPoint wPoint : historyWayPoints) {

					if (!TextUtils.isEmpty(wPoint.causeExtra)) {
						// points older than 30 minutes are kept apart from recent ones
						if (Long.parseLong(wPoint.causeExtra) < System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(30L)) {
							wayPoints2.add(wPoint);
						} else {
							pendingPoints.add(wPoint);
						}

						// lastTimestamp keeps the largest timeStamp among points with a non-empty
						// causeExtra. It becomes the selection only at the last index, and only
						// when a non-empty list grew.
						if (TextUtils.isEmpty(prevTrackerId) || prevTrackerId.equals(historyWayPoints.get(0).trItemObjId)) {
							if (j >= 0 && historyWayPoints.get(j).timeStamp > lastTimestamp) {
								lastTimestamp = historyWayPoints.get(j).timeStamp;
							}

							if (j == new_size - 1 && old_size != 0 && new_size > old_size) {
								selectedTimeStamp = lastTimestamp;
							}
						}
					}
					j++;
				}

				if (googleMap != null && !TextUtils.isEmpty(trackerItem.trackerUsername) && historyWayPoints.size() > 0) {
					clearRouteLines();

					if (historyWayPoints.size() > 0) {
						if (TextUtils.isEmpty(prevTrackerId) || !prevTrackerId.equals(historyWayPoints.get(0).trItemObjId)) {
							cameraUpdateFlags = cameraUpdateFlags | 0x10;
						} else {
							if ((old_size != historyWayPoints.size()) || forceRefresh) {
								if (old_size < historyWayPoints.size()) {
									cameraUpdateFlags = cameraUpdateFlags | 0x20;
								} else if (old_size > historyWayPoints.size()) {
									cameraUpdateFlags = cameraUpdateFlags | 0x10;
								}
							}
						}
					}
				}
			} else {
				for (com.google.android.gms.maps.model.d_2 marker : historyMarkers) {
					marker.g();
				}
				historyMarkers.clear();

				if (wayPoints2 != null) {
					wayPoints2.clear();
				}

				if (pendingPoints != null) {
					pendingPoints.clear();
				}

				int old_size = historyWayPoints.size();
				String prevTrackerId = "";

				if (old_size > 0) {
					prevTrackerId = historyWayPoints.get(0).trItemObjId;
				}

				historyWayPoints.clear();

				if (wayPoints.size() == 0) {
					selectedTimeStamp = 0L;
				}

				if (googleMap != null) {
					// historyWayPoints is empty here, so old_size > 0 means points disappeared
					// (0x10). The 0x20 branch is reached only through forceRefresh when the list
					// was already empty.
					if ((old_size != historyWayPoints.size()) || forceRefresh) {
						if (old_size > historyWayPoints.size()) {
							cameraUpdateFlags = cameraUpdateFlags | 0x10;
						} else {
							cameraUpdateFlags = cameraUpdateFlags | 0x20;
						}
					}
				}
			}
		}

		// Both loaders, 100 and 101, must report before the camera moves. Each onLoadFinished adds
		// one to pendingCount and ORs flags into cameraUpdateFlags. Both fields are reset
		// afterwards, so the next pair starts clean.
		if (pendingCount >= 2) {
			// With nothing to draw, the camera only centres on the current location. newLatLng
			// keeps the current zoom.
			if (wayPoints.size() + historyWayPoints.size() + circles.size() == 0) {
				if (googleMap != null) {
					final LatLng latLng = getCurrentLatLng();
					if (latLng != null) {
						final CameraUpdate cu = CameraUpdateFactory.newLatLng(latLng);
						googleMap.i(cu);
					}
				}
			} else {
				if (googleMap != null) {
					// Only the first set flag in this chain acts, in the order 0x1, 0x2, 0x4, 0x8,
					// 0x10, 0x20. For example, flags 0x2|0x20 fit all points and follow; the pan
					// that 0x20 asks for is dropped.
					if ((cameraUpdateFlags & 0x1) == 0x1) {
						zoomToFitAll(true);
					} else if ((cameraUpdateFlags & 0x2) == 0x2) {
						zoomToFitAll(true);
						cameraFollowing = true;
					} else if ((cameraUpdateFlags & 0x4) == 0x4) {
						zoomToFitAll(false);
					} else if ((cameraUpdateFlags & 0x8) == 0x8) {
						// 0x8 and 0x20 pan to the selected point over 1500 ms and keep the current
						// zoom level.
						final LatLng latLng = findSelectedLatLng();
						if (latLng != null) {
							final CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom);
							googleMap.animateCamera(cu, 1500, null);
							cameraFollowing = true;
						}
					} else if ((cameraUpdateFlags & 0x10) == 0x10) {
						// While lastUpdateTime2 is still 0, zoomToFitAll gets true, the same
						// argument used for a tracker switch.
						if (lastUpdateTime2 == 0) {
							zoomToFitAll(true);
						} else {
							zoomToFitAll(false);
						}
					} else if ((cameraUpdateFlags & 0x20) == 0x20) {
						final LatLng latLng = findSelectedLatLng();
						if (latLng != null) {
							final CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom);
							googleMap.animateCamera(cu, 1500, null);
							cameraFollowing = true;
						}
					}
				}
			}

			// refreshMap runs once, after the first complete pair of loads with a map. isFollowing
			// then stays true.
			if (!isFollowing) {
				if (googleMap != null) {
					refreshMap();
					isFollowing = true;
				}
			}

			pendingCount = 0;
			cameraUpdateFlags = 0;
			// forceRefresh applies to one full camera pass and is cleared only after both loaders
			// have reported.
			if (forceRefresh) {
				forceRefresh = false;
			}
		}
	}

	@Override
	public void d2(Bundle outState) {
		super.d2(outState);

		if (J0() == null) {
			return;
		}

		outState.putInt("VWWRKGMDEGW", viewMode);

		String dateInfoFlag = null;
		if (viewMode == 0) {
			dateInfoFlag = "WP_LIVE_VIEW_DI_FLAG";
		} else if (viewMode == 1) {
			dateInfoFlag = "WP_HISTORY_VIEW_DI_FLAG";
		}

		boolean isDailyDate = PrefsHelper.getBoolean2(J0().getApplicationContext(), dateInfoFlag, false);

		// The start and end time are saved only when the date-info flag for the current view mode
		// is off. The flag is looked up only for modes 0 and 1.
		if (!isDailyDate) {
			outState.putLong("NONDISTRTDTTIMETIN", liveViewStartTime);
			outState.putLong("NONDINDDTTIMEDIN", endTime);
		}

		outState.putInt("WPPLRSTERPY", playState);
		outState.putInt("WPPLRCNTRPY", routeIndex);
		outState.putInt("WPPLRSPDRPYP", pollingInterval);
		outState.putLong("CRNTINFWINTSPNOT", selectedTimeStamp);
		outState.putFloat("CRNTGPSACRC", accuracyThreshold);
		outState.putParcelable("LCSMLTLNTSNY", lastLatLng);
		outState.putInt("VW_DTYRNEW", pickedYear);
		outState.putInt("VW_DTMNTHNE", pickedMonth);
		outState.putInt("VW_DTDYNE", pickedDay);
	}

	public void refreshIfMainActive() {
		if (C0() == null) {
			return;
		}

		// The tracker spinner is refreshed only after MainActivity reports its data as loaded.
		if (((MainActivity) C0()).isDataLoaded()) {
			refreshTrackerSpinner();
		}
	}
}
