/*
 * Runs a foreground service whose notification text follows integer commands sent in one intent
 * extra, and restarts itself by alarm after it is destroyed. onStartCommand drops commands that do
 * not belong to the application's current mode. Status commands (1, 2, 11–14) become
 * pendingCommand and replace the notification. Command 21 replays the last status command by
 * starting the service again, and command 22 stops the service for good. stopRequested links
 * onStartCommand to onDestroy: once it is set, onDestroy schedules no restart.
 */
package com.cyvenex.geo_quest.geofamily.persistentsvc;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TopLevelOverallReceiver;

import java.util.concurrent.TimeUnit;

import app.util.AppUtils;

public class PersistentService extends Service {
	/**
	 * Also serves as the base for the label passed with the self-restart in command 21.
	 */
	private String tag = getClass().getSimpleName();
	
	/**
	 * The notification currently shown by this instance; null means a status command has reset it
	 * or none has been built yet.
	 */
	private ForegroundNotification notification = null;
	/**
	 * Delay before restarting after onDestroy; e.g. destroyed at time t, the alarm fires at t +
	 * 15000 ms.
	 */
	private static final long restartDelayMillis = TimeUnit.SECONDS.toMillis(15);
	/**
	 * Shorter delay used when the system delivers a null intent.
	 */
	private static final long shortDelayMillis = TimeUnit.SECONDS.toMillis(3);
	
	/**
	 * Set only by command 22 and never cleared in this instance; it stops the notification from
	 * being shown again and stops onDestroy from scheduling a restart.
	 */
	private boolean stopRequested = false;
	
	/**
	 * Last accepted status command; 0 means none yet, so command 21 has nothing to replay and
	 * command 22 builds empty text.
	 */
	private int pendingCommand = 0;
	
	/**
	 * Commands 2 and 13 share one text, as do 12 and 14; any other value gives "", and
	 * onStartCommand then builds no notification.
	 */
	private String getStatusText(int nCmd) {
		String message = "";
		switch (nCmd) {
		case 1:
			message = getString(R.string.GeoFamily_BFor_Family_CareB);
			break;
		case 2:
		case 13:
            message = getString(R.string.Logged_Out);
			break;
		case 11:
            message = getString(R.string.The_extension_of_service_period_is_required_from_the_controller_userD);
            break;
		case 12:
		case 14:
            message = getString(R.string.Waiting_for_BPairing_RequestB_from_the_counterpart_userD);
            break;
        default:
			break;
		}
		
		return message;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		if (null != notification) {
            notification.cancel(10000234);
        }
        stopForeground(true);
        // Cancels alarm 2 before it may be scheduled again, so only one restart of the service is
        // pending at a time.
        TopLevelOverallReceiver.cancelAlarm(getApplicationContext(), 2);
		if (!stopRequested) {
			long future = System.currentTimeMillis() + restartDelayMillis;
			TopLevelOverallReceiver.scheduleServiceAlarm(getApplicationContext(), 2, future);
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Every path returns START_REDELIVER_INTENT, so ignored commands are answered the same way as
	 * handled ones.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Without an intent, only schedule the service to be started again shortly
		if (null == intent) {
				long future = System.currentTimeMillis() + shortDelayMillis;
				TopLevelOverallReceiver.scheduleServiceAlarm(getApplicationContext(), 2, future);
		} else {
			// An intent without the command extra is ignored.
			if (intent.hasExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY") == false) {
				return START_REDELIVER_INTENT;
			} else {
				// A missing value defaults to 0, which neither mode accepts, so it is dropped
				// below.
				int nCommand = intent.getIntExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", 0);
				
				MyApplication myApplication = (MyApplication)getApplicationContext();
				
				// Accept only the commands that belong to the current mode
				if (myApplication.isModeOne()) {
				    // Mode one accepts 1 and 2, mode two accepts 11–14, and both accept the
				    // control commands 21 and 22; when neither mode is active, every command is
				    // dropped.
				    switch (nCommand) {
				        case 1:
				        case 2:
                        case 21:
                        case 22:
                            break;
                        default:
                            return START_REDELIVER_INTENT;
                    }
                } else if (myApplication.isModeTwo()) {
				    switch (nCommand) {
				        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 21:
                        case 22:
                            break;
                        default:
                            return START_REDELIVER_INTENT;
                    }
                } else {
				    return START_REDELIVER_INTENT;
                }

				// A status command replaces the stored status and drops the current notification,
				// so one is rebuilt with the new text; 21 and 22 leave both as they are.
				if (nCommand != 21 &&
                        nCommand != 22) {
                    pendingCommand = nCommand;

                    if (null != notification) {
                        notification.cancel(10000234);
                        notification = null;
                    }
                }

				String text = "";
				String title = "";

				// A title is set only up to API 23; on later versions it stays empty, so the
				// notification gets no content title.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				    title = getString(R.string.app_name);
                }
				
				switch (nCommand) {
				case 1: {
					text = getStatusText(nCommand);
                    break;
				}
				case 2: {
					text = getStatusText(nCommand);
                    break;
				}
				case 11: {
                    text = getStatusText(nCommand);
                    break;
				}
				case 12: {
                    text = getStatusText(nCommand);
                    break;
				}
				case 13: {
                    text = getStatusText(nCommand);
                    break;
				}
				case 14: {
					text = getStatusText(nCommand);
                    break;
				}
				case 21: {
				    // Start the service again with the last status command
                    // While pendingCommand is still 0 there is no status to replay, so nothing
                    // is started.
                    if (pendingCommand != 0) {
				        // This start reaches this same service through onStartCommand with the
				        // stored status; e.g. pendingCommand 12 shows the waiting-for-pairing text
				        // again.
				        Intent svcIntent = new Intent(this, PersistentService.class);
				        svcIntent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", pendingCommand);
                        AppUtils.startForegroundServiceCompat(this, svcIntent, tag + "1");
                    }
                    break;
				}
				case 22: {
                    // Stop the service without scheduling a restart
                    if (null == notification) {
                        // Builds a notification if none exists, using the last status text, so
                        // startForeground is still called on this stop path before stopSelf.
                        notification = new ForegroundNotification(this, 10000234, title, getStatusText(pendingCommand));
                    }
                    if (null != notification) {
                        notification.cancel(10000234);
                        startForeground(10000234, notification.build());
                    }
                    // Set before stopSelf so that both the block below and onDestroy see that a
                    // stop was requested.
                    stopRequested = true;
                    stopSelf();
                    break;
				}
				default: {
					 break;
				}
				}
				if (!stopRequested) {
				    // A notification is created only for non-empty text; for command 21 the text
				    // stays "", so an existing notification is simply posted again.
				    if (null == notification && !TextUtils.isEmpty(text)) {
                        notification = new ForegroundNotification(this, 10000234, title, text);
                    }
    				if (null != notification) {
    				    startForeground(10000234, notification.build());
    				}
				}
			}
		}
		return START_REDELIVER_INTENT;
	}
}
