/*
 * Keeps a foreground notification up while it requests high-accuracy fused location updates,
 * filters each fix and stops itself after a set number of accepted fixes. onStartCommand reads a
 * request code from the intent: it posts or refreshes the notification, resets the fix count and
 * restarts updates, or restarts updates after screen events through handleRestart. Each update
 * request first goes through an asynchronous location settings check, and updates start only when
 * that check succeeds. Each result flows through processLocation, which corrects the fix time,
 * asks isReliableFix to reject inaccurate, stale, too-fast or repeated network-jump fixes, tracks
 * speed and counts fixes. Fields such as lastLocation, currentSpeed, outlierCount and
 * lastJumpLatLng carry state from one fix to the next, and onDestroy tells a running
 * TrackerReportService that pinging has ended.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.settings.PrefsHelper;
import app.util.AppUtils;
import app.util.CustomToast;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TransparentActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.model.LatLng;

import events.TrackerServiceEvent;

import com.google.android.gms.tasks.Task;

public class GpsPingService extends Service
{
	private static final int NOTIFICATION_ID = 10000123;
	private static final int REQUEST_NOTIFCATION_MAIN_ACTIVITY = 10000123;

	// "JRGCRNDING" request codes
	private static final int REQUEST_UPDATES_RESET = 0;
	/**
	 * Read from the "JRGCRNDING" extra; a missing extra means REQUEST_UPDATES_RESET.
	 */
	private static final int REQUEST_UPDATES_NO_RESET = 1;
	private static final int REQUEST_UPDATES_RECOVER = 2;
	private static final int REQUEST_RESTART = 3;
	private static final int REQUEST_SHOW_NOTIFICATION = 4;

	// "JGCTNCSENG" restart reasons
	private static final int RESTART_USER_PRESENT = 2;
	/**
	 * Either reason makes handleRestart stop any running request before it requests again.
	 */
	private static final int RESTART_SCREEN_ON = 3;

	// update intervals in seconds; REQUEST_NONE stops the updates
	private static final long REQUEST_NONE = 0L;
	/**
	 * Through startLocationUpdates, 15 s gives an interval of 15 s and a fastest interval of 10 s,
	 * because intervals under 30 s use a slack of 5 s.
	 */
	private static final long PING_UPDATE_REFRESH = 15L;
	private static final long PING_UPDATE_INTERVAL = 15L;

	/**
	 * updateCount goes from 7 to 8 on the eighth accepted fix, which is the first value above 7,
	 * so the service stops after eight accepted fixes.
	 */
	private static final int MAX_PING_UPDATES_REQUESTS = 7;
	/**
	 * On the eleventh outlier in a row, isReliableFix adopts that fix as the new baseline.
	 */
	private static final int MAX_OUTLIER_COUNT = 10;

	private final String tag = getClass().getSimpleName();
	/**
	 * Set true only when the settings check succeeds, and false on a failed check or when updates
	 * stop; a reset uses it to decide whether to stop a request first.
	 */
	private boolean requestingUpdates = false;
	private int updateCount = 0;
	/**
	 * Metres per second between the last two accepted fixes; while it is 0 the network-jump test
	 * is skipped.
	 */
	private float currentSpeed = 0;
	/**
	 * Previous accepted fix, or a seed built from the saved last location with time 0.
	 */
	private Location lastLocation = null;
	private int outlierCount = 0;
	/**
	 * Coordinates of the last network fix rejected as a jump; a later fix with exactly these
	 * coordinates is rejected again.
	 */
	private LatLng lastJumpLatLng = null;
	/**
	 * Set when the system restarts the service with a null intent, so the next start stops any
	 * request before it makes a new one.
	 */
	private boolean restartedBySystem = false;
	/**
	 * Both stay null when Play services were unavailable in onCreate, and the request paths then
	 * return early.
	 */
	private LocationRequest locationRequest;
	private FusedLocationProviderClient fusedClient;
	/**
	 * Last notification built; the restart and recover paths reuse it with startForeground without
	 * rebuilding its text.
	 */
	private Notification foregroundNotification;


	@Override
	public void onCreate()
	{
		super.onCreate();

		// Outside mode two the service stops at once, and the return skips client setup.
		if (!((MyApplication) getApplicationContext()).isModeTwo())
		{
			stopSelf();
			return;
		}


		// On failure checkPlayServices also launches a resolution screen or posts an error
		// notification.
		if (checkPlayServices())
		{
			fusedClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
			locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		}
	}//end onCreate


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);

		// a null intent means the system restarted the service
		if (intent == null)
		{
			// A system restart without Play services requests nothing and leaves restartedBySystem
			// false.
			if (!isPlayServicesAvailable())
				return START_REDELIVER_INTENT;

			restartedBySystem = true;
		}

		if (intent != null)
		{
			int requestCode = intent.getIntExtra("JRGCRNDING", REQUEST_UPDATES_RESET);
			// Missing text extras become empty strings, so the notification never gets null text.
			String contentText = intent.hasExtra("JSVCNTFCTNTTNEG") ? intent.getStringExtra("JSVCNTFCTNTTNEG") : "";
			String contentLine2Text = intent.hasExtra("JSVCNTFCTNSMRTTYNEG") ? intent.getStringExtra("JSVCNTFCTNSMRTTYNEG") : "";

			switch (requestCode)
			{
				case REQUEST_UPDATES_RESET:
				{
					// The notification goes up before the asynchronous settings check, so the
					// service is in the foreground while it waits.
					showForegroundNotification(contentText, contentLine2Text);

					// Stopping first makes the new request replace the running one instead of
					// registering the callback on top of it.
					if (requestingUpdates)
						requestUpdates(REQUEST_NONE); // stop request if any

					// A reset grants a fresh budget of eight accepted fixes.
					updateCount = 0;
					requestUpdates(PING_UPDATE_REFRESH); // reset updateCount
				}
				break;


				// Only refreshes the notification; the running request and updateCount stay as
				// they are.
				case REQUEST_UPDATES_NO_RESET:
				{
					// does not reset updateCount
					showForegroundNotification(contentText, contentLine2Text);
				}
				break;


				case REQUEST_RESTART:
				{
					// If no notification was ever built, the service does not call startForeground
					// here.
					Notification n = foregroundNotification;

					if (n != null)
						startForeground(NOTIFICATION_ID, n);

					Bundle b = new Bundle();
					b.putInt("JGCTNCSENG", RESTART_SCREEN_ON);

					handleRestart(b);
				}
				break;


				case REQUEST_UPDATES_RECOVER:
				{
					Notification n = foregroundNotification;

					if (n != null)
						startForeground(NOTIFICATION_ID, n);

					// Only values 1, 2 or 3 restart updates; any other value, including a missing
					// extra read as 0, just restores the foreground state.
					int ps = intent.getIntExtra("JSVCLCTMTHTRNSTTPNDG", 0);

					if (ps == 1 ||
							ps == 2 ||
							ps == 3)
					{
						Bundle b = new Bundle();
						b.putInt("JGCTNCSENG", RESTART_USER_PRESENT);

						handleRestart(b);
					}
				}
				break;


				case REQUEST_SHOW_NOTIFICATION:
				{
					showForegroundNotification(contentText, contentLine2Text);
				}
				break;

			}// end switch

		}

		else
		{
			// Null-intent path: the same stop, reset and request as REQUEST_UPDATES_RESET, but
			// without posting a notification.
			if (requestingUpdates || restartedBySystem)
			{
				requestUpdates(REQUEST_NONE); // stop request if any
				if (restartedBySystem)
					restartedBySystem = false;
			}

			updateCount = 0;

			requestUpdates(PING_UPDATE_REFRESH); // reset updateCount
		}


		// Asks the system to restart the service with the last delivered intent if the service is
		// killed.
		return START_REDELIVER_INTENT;
	}


	/**
	 * Re-requests updates at PING_UPDATE_INTERVAL without touching updateCount. A null bundle or
	 * any other reason value skips the forced stop unless updates are running or the system
	 * restarted the service.
	 */
	public void handleRestart(Bundle bundle)
	{
		boolean screenRestart = false;

		if (bundle != null)
		{
			int m = bundle.getInt("JGCTNCSENG");
			if (m == RESTART_USER_PRESENT || m == RESTART_SCREEN_ON)
				screenRestart = true;
		}

		if (requestingUpdates || restartedBySystem || screenRestart)
		{
			requestUpdates(REQUEST_NONE); // stop request if any
			if (restartedBySystem)
				restartedBySystem = false;
		}

		requestUpdates(PING_UPDATE_INTERVAL);
	}


	/**
	 * Updates start only in the success listener; Task listeners without an executor run on the
	 * main thread.
	 */
	private void checkSettingsAndRequest(final long interval)
	{
		if(locationRequest==null)
			return;

		LocationSettingsRequest lr = new LocationSettingsRequest.Builder()
				.addLocationRequest(locationRequest)
				.setAlwaysShow(true)
				.build();

		Task<LocationSettingsResponse> locSettPrTask = LocationServices.getSettingsClient(this).checkLocationSettings(lr);
		locSettPrTask.addOnSuccessListener(lsr -> onSettingsSatisfied(interval, lsr));
		locSettPrTask.addOnFailureListener(e -> onSettingsFailed(e));
	}


	/**
	 * requestingUpdates is set even when startLocationUpdates returns early, so the next reset
	 * tries to stop first.
	 */
	private void onSettingsSatisfied(long interval, LocationSettingsResponse lsr)
	{
		lsr.getLocationSettingsStates();
		startLocationUpdates(interval);
		requestingUpdates = true;
	}


	/**
	 * ResolvableApiException failures post a tracker notification; any other failure only shows a toast.
	 */
	private void onSettingsFailed(Exception e)
	{
		// Cleared so that a later reset does not try to stop a request that never started.
		requestingUpdates = false;

		if (e instanceof com.google.android.gms.common.api.ResolvableApiException)
		{
			AppUtils.showTrackerNotification(
					this
					, getString(R.string.Alert)
					, getString(R.string.SENTENCE_To_get_the_accurate_location_for_your_safetyC_set_to_high_accuracy)
					, ""
					, 59
					, null);
		}
		else
		{
			CustomToast.showLong(this, getString(R.string.Please_exit_the_app_and_run_it_againD));
		}
	}


	/**
	 * REQUEST_NONE (0) removes updates; any other interval goes through the settings check.
	 */
	private void requestUpdates(long interval)
	{
		if (interval != REQUEST_NONE)
		{
			checkSettingsAndRequest(interval);
		}
		else
		{
			stopLocationUpdates();
		}
	}


	/**
	 * Silent check used on system restart; unlike checkPlayServices it never prompts the user.
	 */
	private boolean isPlayServicesAvailable()
	{
		com.google.android.gms.common.GoogleApiAvailability aGAvailability =
				com.google.android.gms.common.GoogleApiAvailability.getInstance();
		int resultCode = aGAvailability.isGooglePlayServicesAvailable(this);

		return resultCode == ConnectionResult.SUCCESS;
	}


	private boolean checkPlayServices()
	{
		boolean retVal = true;
		com.google.android.gms.common.GoogleApiAvailability aGAvailability =
				com.google.android.gms.common.GoogleApiAvailability.getInstance();

		int resultCode = aGAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (aGAvailability.isUserResolvableError(resultCode))
			{
				launchTransparentActivity();
			}
			else
			{
				aGAvailability.showErrorNotification(this, resultCode);
			}

			retVal = false;
		}

		return retVal;
	}


	private void launchTransparentActivity()
	{
		// When MainActivity is already open, it gets an EventBus event instead of a new activity.
		boolean startTransparentActivity = !((MyApplication) getApplicationContext()).isMainActivityOpen();

		if (startTransparentActivity)
		{
			Intent startActivityIntent = new Intent(this, TransparentActivity.class);
			// A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
			startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivityIntent.setAction(Intent.ACTION_MAIN);
			startActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			startActivity(startActivityIntent);
		}
		else // MainActivity is open: notify it instead
		{
			org.greenrobot.eventbus.EventBus.getDefault().post(new TrackerServiceEvent(3, 1, ""));
		}
	}


	// Derives the fix time from the elapsed realtime of the fix, clamped to now
	private long correctLocationTime(Location loc_)
	{
		// Example: now 1,000,000 ms, elapsedRealtime 50,000 ms and a fix at 45,000,000,000 ns
		// (45,000 ms) give 995,000, a fix 5 s old. A result in the future becomes now; one at
		// least MAX_AGE_MILLIS old is held at that age, so it stays stale.
		long now = System.currentTimeMillis();
		long age = now - loc_.getTime();

		// Builds the wall-clock fix time from the boot-relative fix timestamp, so the result does
		// not depend on the provider's own clock.
		age = now - SystemClock.elapsedRealtime() + loc_.getElapsedRealtimeNanos() / 1000000;

		if (age > now)
			age = now;
		else if (age <= now - TrackerReportService.MAX_AGE_MILLIS)
			age = now - TrackerReportService.MAX_AGE_MILLIS;

		return age;
	}


	private void processLocation(Location loc)
	{
		if (loc == null)
			return;

		// The corrected time replaces the fix time, so the age and speed checks that follow use
		// it.
		long locCorrectedTime = correctLocationTime(loc);

		if (loc.getTime() != locCorrectedTime)
			loc.setTime(locCorrectedTime);

		// Do not continue if location is not accurate and fresh
		if (!isReliableFix(loc))
		{
			// Any rejection while the outlier streak is above 0, including a streak of 1 counted
			// by this very call, stops the service. A fix dropped with no streak, for example one
			// without accuracy, is ignored. The eleventh outlier resets the streak to 0, so its
			// rejection does not stop the service.
			if (outlierCount > 0)
			{
				// Tell the report service that this fix was rejected, then stop
				Intent rejectedFixIntent = new Intent();
				rejectedFixIntent.setAction("com.cyvenex.geo_quest.geofamily.trackeritself.action.JGPSPNGNVLDLOCNDGSN");
				// Sent through LocalBroadcastManager, so only receivers registered in this process
				// get it.
				rejectedFixIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

				androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(rejectedFixIntent);

				stopForeground(true);
				stopSelf();
			}

			return;
		}

		// speed in metres per second from the previous fix
		if (lastLocation != null && lastLocation.getTime() > 0)
		{
			// Example: 300 m over 20 s gives 15 m/s. Gaps under one whole second leave
			// currentSpeed unchanged, and a seed with time 0 sets it to 0.
			float meters = lastLocation.distanceTo(loc);
			long timeGapSec = (loc.getTime() - lastLocation.getTime()) / 1000;

			if (timeGapSec > 0 && 0 < lastLocation.getTime())
			{
				currentSpeed = meters / timeGapSec;
			}
		}
		else
			currentSpeed = 0;


		lastLocation = loc;

		// updateCount is reset only by a REQUEST_UPDATES_RESET start or a null-intent start.
		if (++updateCount > MAX_PING_UPDATES_REQUESTS)
		{
			stopForeground(true);
			stopSelf();
		}


	}//end processLocation


	// Rejects fixes without accuracy, stale fixes and outliers (implausible speed or network location jumps)
	private boolean isReliableFix(Location currentLocation)
	{
		if (!currentLocation.hasAccuracy())
		{
			return false;
		}

		// Set when the last network provider fix equals this fix
		int matchesNetworkFix = 0;

		LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

		if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			// The jump tests run only when AppUtils reports location type 1 or 4.
			int locationMode = AppUtils.getLocationType(this);

			if (locationMode == 1 ||
					locationMode == 4)
			{
				Location lastNetworkLocation = null;

				try
				{
					// getLastKnownLocation throws SecurityException without permission and
					// IllegalArgumentException for an unknown provider; either is printed, and the
					// check then goes on with no network match.
					lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (lastNetworkLocation != null)
					{
						LatLng latLngLastNetwork = new LatLng(lastNetworkLocation.getLatitude(), lastNetworkLocation.getLongitude());
						LatLng networkLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

						// LatLng equality compares exact coordinates, so only a fix identical to
						// the last network fix counts as a match.
						boolean equalLocations = latLngLastNetwork.equals(networkLatLng);

						if (equalLocations)
						{
							matchesNetworkFix = 1;

							// the same jump location is repeated
							if (networkLatLng.equals(lastJumpLatLng))
								return false;
						}
						else
						{
							lastJumpLatLng = null;
						}
					}

				}
				catch (SecurityException x)
				{
					x.printStackTrace();
				}
				catch (IllegalArgumentException y)
				{
					y.printStackTrace();
				}

			}
		}

		// A fix without speed gets 0, so only the computed speed can mark it as an outlier.
		if (!currentLocation.hasSpeed())
			currentLocation.setSpeed(0);

		long now = System.currentTimeMillis();
		long lastLocFix = currentLocation.getTime();


		// correctLocationTime holds old fixes at exactly now minus MAX_AGE_MILLIS, and this <=
		// test rejects them.
		if (lastLocFix <= now - TrackerReportService.MAX_AGE_MILLIS)
			return false;


		// Without a previous fix compare with the last saved location
		if (lastLocation == null)
		{
			LatLng prefsLL = PrefsHelper.getLastLocation(this);
			Location loc_ = new Location(LocationManager.GPS_PROVIDER);
			// With no saved location the first fix is accepted without a speed check, and
			// outlierCount is not reset.
			if (prefsLL == null)
				return true;


			loc_.setLatitude(prefsLL.latitude);
			loc_.setLongitude(prefsLL.longitude);
			// Time 0 marks the seed: the speed test is skipped and the else branch accepts the fix
			// with a speed of 0.
			loc_.setTime(0); // No location yet

			currentSpeed = 0;
			lastLocation = loc_;
		}

		float meters = lastLocation.distanceTo(currentLocation);
		long timeGapSec = (currentLocation.getTime() - lastLocation.getTime()) / 1000;
		float currentspeed_;

		// The speed test needs a positive whole-second gap and a real previous fix.
		if (timeGapSec > 0 && lastLocation.getTime() > 0)
		{
			// 7.5 * 50 / 3 is 125 m/s (450 km/h); with airplane mode on the limit is about 333.3
			// m/s.
			float maxSpeed = 7.5f * 50 / 3;
			if (AppUtils.isAirplaneModeOn(this))
			{
				// about 1200 km/h
				maxSpeed = (float) (1200d * 1000d / 3600d);
			}


			// Example: 3000 m in 20 s gives 150 m/s, which is at least 125, so the fix is an
			// outlier.
			currentspeed_ = meters / timeGapSec;

			// Allow 125 mps ~ 450 kph
			if (currentspeed_ >= maxSpeed || currentLocation.getSpeed() >= maxSpeed)
			{

				// outlier
				if (++outlierCount > MAX_OUTLIER_COUNT)
				{
					double lat_ = currentLocation.getLatitude();
					double lng_ = currentLocation.getLongitude();

					LatLng currentlyReported = new LatLng(lat_, lng_);

					// Saved so that a later seed starts from this fix.
					PrefsHelper.saveLastLocation(this, currentlyReported);

					// 22.222223 m/s is 50 km/h. Example: a previous speed of 10 and a new speed of
					// 25 pass both tests (25 ≥ 22.2 and 25 ≥ 20), so the fix is a jump.
					if (matchesNetworkFix != 0 && currentSpeed != 0)
					{
						if (currentspeed_ >= 22.222223f // 50 km/h
								&& currentspeed_ >= 2.0f * currentSpeed)
						{
							lastJumpLatLng = currentlyReported;

							// The gap for the next fix is measured from now; outlierCount is not
							// reset on this path, so the next outlier takes this branch again.
							lastLocation.setTime(System.currentTimeMillis());
							return false;

						}
					}


					// Moves the baseline to this fix and restarts the streak, yet the fix itself
					// is still rejected below.
					currentSpeed = currentspeed_;
					lastLocation = currentLocation;
					outlierCount = 0;

				}

				return false;
			}

		}
		else
		{
			// A gap of 0 s with a real previous fix, for example two fixes 800 ms apart, is
			// rejected.
			if (lastLocation.getTime() > 0)
				return false;

			currentspeed_ = 0;
		}


		// The jump test also applies to fixes that passed the speed limit.
		if (matchesNetworkFix != 0 && currentSpeed != 0)
		{
			if (currentspeed_ >= 22.222223f // 50 km/h
					&& currentspeed_ >= 2.0f * currentSpeed)
			{
				double lat_ = currentLocation.getLatitude();
				double lng_ = currentLocation.getLongitude();

				lastJumpLatLng = new LatLng(lat_, lng_);

				lastLocation.setTime(System.currentTimeMillis());
				return false;

			}
		}


		// An accepted fix ends any outlier streak.
		outlierCount = 0;

		return true;
	}


	/**
	 * Called on the main looper given to requestLocationUpdates; only the newest fix of each batch
	 * is processed.
	 */
	LocationCallback locationCallback = new LocationCallback()
	{

		@Override
		public void onLocationResult(LocationResult locationResult)
		{
			super.onLocationResult(locationResult);

			Location lastLocation = locationResult.getLastLocation();
			if (lastLocation != null)
				processLocation(lastLocation);

		}
	};


	@SuppressLint("UnspecifiedImmutableFlag")
	private void showForegroundNotification(String contentText, String contentLine2Text)
	{
		int sdkVers = Build.VERSION.SDK_INT;

		// The title is set only up to Android M; on later versions it stays empty and is left out.
		String contentTitle = sdkVers <= Build.VERSION_CODES.M ? getString(R.string.app_name) : "";

		Intent notificationIntent;
		PendingIntent contentIntent;
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// request code and target.
		int flags_ = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;


		// A user with a non-empty object id and username opens MainActivity with the auth token
		// bundle; anyone else gets TransparentActivity as a launcher entry.
		if (!TextUtils.isEmpty(((MyApplication) getApplicationContext()).getUserObjectId()) && !TextUtils.isEmpty(((MyApplication) getApplicationContext()).getUsername()))
		{
			Bundle extras = new Bundle();
			extras.putString(AccountManager.KEY_AUTHTOKEN, ((MyApplication) getApplicationContext()).getAuthToken());
			extras.putString("UTHTPHTUGR", "Full access");
			extras.putBoolean("LGUTNTG", false);

			notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.putExtra("BDKYCCNTYKB", extras);

			contentIntent = PendingIntent.getActivity(this, REQUEST_NOTIFCATION_MAIN_ACTIVITY, notificationIntent, flags_);
		}
		else
		{
			notificationIntent = new Intent(this, TransparentActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			contentIntent = PendingIntent.getActivity(this, REQUEST_NOTIFCATION_MAIN_ACTIVITY, notificationIntent, flags_);
		}


		if (sdkVers >= Build.VERSION_CODES.O)
		{
			Notification.BigTextStyle bts = new Notification.BigTextStyle();
			bts.setBigContentTitle(contentTitle);
			bts.bigText(contentText);
			bts.setSummaryText(contentLine2Text);

			// From Android O a notification needs a channel, whose id comes from the preference
			// helper.
			Notification.Builder builder = new Notification.Builder(this, ((MyApplication) getApplicationContext()).getPreferenceHelper().getServiceChannelId(((MyApplication) getApplicationContext())));

			if (!TextUtils.isEmpty(contentTitle))
				builder.setContentTitle(contentTitle);

			builder.setContentText(contentText);
			builder.setSmallIcon(R.drawable.ic_stat_location_pin_small);
			builder.setAutoCancel(false);
			builder.setStyle(bts);
			builder.setOngoing(true);
			builder.setContentIntent(contentIntent);
			builder.setPriority(Notification.PRIORITY_MAX);

			// no timestamp on the notification
			builder.setShowWhen(false);
			builder.setWhen(0);


			Notification foregroundNotification = builder.build();

			// Stored for the restart and recover paths.
			this.foregroundNotification = foregroundNotification;

			// Calling startForeground again with the same id replaces the shown notification.
			startForeground(NOTIFICATION_ID, foregroundNotification);
		}
		else
		{
			NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
			bts.setBigContentTitle(contentTitle);
			bts.bigText(contentText);
			bts.setSummaryText(contentLine2Text);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

			if (!TextUtils.isEmpty(contentTitle))
				builder.setContentTitle(contentTitle);

			builder.setContentText(contentText)
					.setSmallIcon(R.drawable.ic_stat_location_pin_small)
					.setAutoCancel(false)
					.setStyle(bts)    // enable multi-line
					.setOngoing(true)
					.setContentIntent(contentIntent)
					.setPriority(NotificationCompat.PRIORITY_MAX);

			builder.setShowWhen(false);
			builder.setWhen(0);


			Notification foregroundNotification = builder.build();

			this.foregroundNotification = foregroundNotification;

			startForeground(NOTIFICATION_ID, foregroundNotification);
		}

	}// end showForegroundNotification


	private void startLocationUpdates(long interval)
	{
		boolean fine = androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		boolean coarse = androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		// Without fine or coarse permission the method returns silently, and no updates arrive.
		if (!(fine || coarse))
			return;


		if (fusedClient == null)
			return;


		// Intervals are in seconds. Under 10 s the interval becomes 10 s with a fastest interval
		// of 2 s. From 10 to 29 s the slack is 5 s, from 30 to 180 s it is 10 s, up to 600 s it is
		// 20 s, up to 3600 s it is 40 s, and above that it is 120 s. Example: 300 s gives a
		// fastest interval of 280 s.
		long fastestInterval;
		long slack = 10;

		if (interval < 10)
		{
			interval = 10; // secs
			fastestInterval = 2;
		}
		else
		{
			if (interval < 30)
				slack = 5;
			else if (interval > 180)
			{
				if (interval <= 60 * 10)
					slack = 20;
				else if (interval <= 60 * 60) // 1 hr
					slack = 40;
				else
					slack = 120;
			}

			fastestInterval = interval - slack;
		}


		locationRequest.setInterval(1000 * interval)
				.setFastestInterval(fastestInterval * 1000);

		// The same callback object is used each time, which lets stopLocationUpdates remove it.
		fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());

	}// end startLocationUpdates


	private void stopLocationUpdates()
	{
		if (fusedClient == null)
			return;

		fusedClient.removeLocationUpdates(locationCallback);
		// Left unchanged when there is no client.
		requestingUpdates = false;
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		// The service is only started, never bound; any bind attempt throws.
		throw new UnsupportedOperationException("Not yet implemented");
	}


	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}


	@Override
	public void onDestroy()
	{
		stopForeground(true);


		// Let a running report service know that pinging has finished
		if (AppUtils.isServiceRunning(this, TrackerReportService.class))
		{

			Intent reportServiceIntent = new Intent(this, TrackerReportService.class);
			reportServiceIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
			reportServiceIntent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 22);
			// The two int extras tell the report service that pinging ended; tag + "1" is passed
			// along with the request.
			AppUtils.startForegroundServiceCompat(this, reportServiceIntent, tag + "1");
		}

		// Updates must be removed before the client is cleared, because stopLocationUpdates
		// returns early on a null client.
		stopLocationUpdates();
		fusedClient = null;


		super.onDestroy();

	}


} // end service
