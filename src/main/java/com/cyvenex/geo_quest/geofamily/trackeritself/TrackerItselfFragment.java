/*
 * Runs the tracker screen's four action tiles: Pick Me Up, Here N Fine, SOS and Track Me. It walks
 * the user through the location, background-location and extra runtime permissions, receives the
 * tracker record through updateTrackerItem and EventBus events, and sends TrackerReportService
 * intents whose integer extras select each action. Four cursor loaders (ids 100 to 103) over the
 * waypoint provider fill the tile labels, and a time-tick receiver and onResume refresh them. The
 * shared field trackMode (0 none, 1 SOS, 2 Track Me) decides which tile blinks, which touches are
 * accepted and what the status text returns to after a message. Whenever trackMode is 1 or 2, the
 * matching animator must exist, because onPause cancels it without a null check.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.util.AppUtils;
import app.util.CustomToast;
import events.SystemEvent;
import events.TrackerServiceEvent;
import notify.NotificationHelper;
import app.settings.PrefsHelper;
import res.ThemeColors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.database.WaypointContentUri;
import com.cyvenex.geo_quest.geofamily.trackeritself.navibase.TrackerBaseActivity;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.parse.Parse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the touch listener of the four tiles, the update listener of both blink animators, the
 * callbacks for loaders 100 to 103, and the listener of the alert, SOS-option, interval-setup and
 * document dialogs. Each dialog reports back with the integer id given when it was shown, and
 * onPositive, onNeutral, onCancel, onRightButtonClick and onDialogDismissed switch on that id.
 */
public class TrackerItselfFragment extends Fragment implements
        View.OnTouchListener, DefaultLifecycleObserver,
        LoaderManager.LoaderCallbacks<Cursor>, RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener,
        ValueAnimator.AnimatorUpdateListener, IntervalDurationSetupDialogFragment.OnIntervalDurationListener,
        SosRequestDialogFragment.OptionListener, DocumentDialogFragment.OnDocumentDialogFragListener {
    private final String logTag = getClass().getSimpleName();
    private TextView statusText;
    private ImageView serviceStatusIcon;
    private ImageView pairStatusIcon;
    private ImageView gpsStatusIcon;
    private View pickMeUpLayout;
    private View hereNFineLayout;
    private View sosLayout;
    private View trackMeLayout;
    private ImageView pickMeUpIcon;
    private ImageView hereNFineIcon;
    private ImageView sosIcon;
    private ImageView trackMeIcon;
    private TextView pickMeUpText;
    private TextView pickUpTimeText;
    private TextView pickUpAddressText;
    private TextView hereNFineText;
    private TextView hereNFineSentTime;
    private TextView hereNFineSentAddress;
    private TextView sosText;
    private TextView sosStartTime;
    private TextView trackMeText;
    private TextView trackMeEndTime;
    private TextView trackMeInterval;
    private TextView pairingStatusText;
    private TextView gpsStatusText;
    private TextView modeStatusText;
    private TextView sosSmsStatus;
    /**
     * A new receiver is created in every onStart and unregistered in onStop. The field is never
     * cleared, so it stays non-null after the first onStart.
     */
    private BroadcastReceiver timeTickReceiver;
    /**
     * Created by showTrackMeInProgress and onResume. Before it is replaced, this fragment is
     * removed as its listener and it is cancelled, so onAnimationUpdate only ever paints from the
     * current instance.
     */
    private ObjectAnimator trackMeAnimator;
    /**
     * Created by showSosInProgress and onResume, and cancelled by onPause and endSosMode. It has
     * to exist before onPause runs with trackMode 1.
     */
    private ObjectAnimator sosAnimator;
    private DocumentDialogFragment documentDialog;
    /**
     * Tracker record last passed to updateTrackerItem; it is null before the first call or when
     * the device is not paired. The touch handling, interval descriptions, status messages and the
     * loader selection all depend on it.
     */
    private TrackerItem trackerItem;
    /**
     * Progress view owned by the activity. SystemEvent 4 shows it and SystemEvent 1 hides it.
     */
    private ProgressBar progressCircle;
    // Dialog 객체.
    private DialogFragment sosRequestDialog = null;
    private DialogFragment sosEndDialog = null;
    private DialogFragment trackMeEndDialog = null;
    private DialogFragment locationPermissionDialog = null;
    private DialogFragment crossLocationPermissionDialog = null;
    private DialogFragment contactsPermissionDialog = null;
    private DialogFragment phoneStatePermissionDialog = null;
    private DialogFragment backgroundLocationDialog = null;
    private DialogFragment activityRecognitionDialog = null;
    /**
     * The pairing-required dialog, id 6. updateTrackerItem and SystemEvent 22 remove it through
     * this field after finding its tag, so the field must point at the live instance, which
     * onViewCreated restores after recreation.
     */
    private DialogFragment pairingRequiredDialog = null;
    private DialogFragment mockLocationDialog = null;
    private DialogFragment pairingRequestDialog = null;
    private DialogFragment sendLocationDialog = null;
    private DialogFragment tokenDialog = null;
    // 권한들을 요구 중인지의 여부.
    private boolean permissionsRequired = true;
    // Permission Denied Dialog 후에 설정화면으로 갔다가 돌아왔는지를 체크.
    private boolean settingsReturned = false;
    /**
     * Set when the disclosure dialog is shown on a first launch with all location permissions
     * already held. The disclosure's close callbacks then request the extra permissions instead of
     * another location permission, and clear the flag.
     */
    private boolean firstLaunchPending = false;
    // Bits of the buttons being pressed (1: Pick Me Up, 2: Here N Fine, 4: SOS, 8: Track Me).
    private int pressedButtonMask;
    // Google Play 서비스의 상태.
    // 0 : Available. 1 : Unavailable. 2 : Temporarily unavailable.
    private int googlePlayErrorCode;
    // 0: no mode, 1: SOS, 2: Track Me.
    private int trackMode = 0;
    /**
     * Set on the first updateTrackerItem call, even when the item is null. Until then a tile
     * release shows the try-again-later toast instead of the pairing-required message, and
     * onCreateLoader adds no tracker filter.
     */
    private boolean trackerInfoReceived = false;
    /**
     * Set by every onLoadFinished. Once true, onResume restarts the loaders instead of
     * initialising them, and updateTrackerItem and the time-tick receiver are allowed to refresh
     * them.
     */
    private boolean loaderActive = false;
    /**
     * Copied from trackerItem.isServicePeriodExpired() in updateTrackerItem. It keeps its old
     * value if that call throws and is reset to false for a null item. While it is true, Here N
     * Fine, SOS and Track Me refuse to start.
     */
    private boolean servicePeriodExpired = false;
    /**
     * Set when updateTrackerItem starts TrackerReportService with no extras. The next
     * TrackerServiceEvent type 1 sends the code-1 start intent and clears it.
     */
    private boolean serviceStartPending = false;
    /**
     * True from SystemEvent 4 until SystemEvent 1. While it is set, a null tracker item does not
     * overwrite the please-wait status with the pairing prompt.
     */
    private boolean sosPending = false;
    /**
     * Stamped 4 s after a TrackerServiceEvent type 4 message is taken down. A Here N Fine release
     * within ThemeColors.ONE_MINUTE of this stamp shows the try-again text instead of the send
     * dialog.
     */
    private long lastTryAgainTimeMillis = 0L;
    /**
     * Chooses the SOS explanation text in showSosInProgress; only 1 and 2 produce a text. It is
     * set from the SOS option dialog, or read back from TRK_SS_RQ_CS_ID when SOS is restored.
     */
    private int sosRequestId = 0;
    /**
     * Lets the pairing-required dialog appear once. It is cleared when a tracker item arrives,
     * when a pairing request is noticed, or after the first prompt, and no shown code sets it back
     * to true.
     */
    private boolean showPairingPrompt = true;
    /**
     * Set through suppressServiceStart. updateTrackerItem treats it like an expired period: the
     * service is not started, a running mode is ended on screen and the service icon is greyed.
     */
    private boolean serviceStartSuppressed = false;
    /**
     * Base colour of the SOS tile and start colour of its blink. onCreateView picks the value for the layout
     * in use.
     */
    private int normalBackgroundColor;
    /**
     * Base colour of the Track Me tile and start colour of its blink. onCreateView picks the value for the
     * layout in use.
     */
    private int activeBackgroundColor;
    /**
     * Copied from SystemEvent 22. getCity() serves as the sender number for the contact lookup and
     * the notification id, and its other parts go into the accept and reject pushes. Those paths
     * therefore need an event 22 before they run.
     */
    private AddressParts pairingData;

    /**
     * Receives the fine/coarse location result; either permission granted counts as success. On
     * success, API 28 and below notify a running service and move on to the extra permissions,
     * while later versions show the background disclosure first. On denial, dialog id 3 is shown
     * unless a dialog with its tag already exists.
     */
    private final ActivityResultLauncher<String[]> locationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> permissions) {
                    // The result can arrive while the fragment has no context, and every step
                    // below needs one.
                    if (J0() == null || C0() == null) return;

                    // Stays null when the map holds neither location permission; the callback then
                    // ends without doing anything.
                    Boolean granted = null;
                    String thePermissionOfLocationAccessTheTargetPermission = "";

                    // Map.getOrDefault needs API 24, so older versions walk the entries instead. A
                    // granted location entry wins at once. Otherwise the last denied key is kept
                    // for the rationale check, e.g. {FINE=false, COARSE=true} ends with granted
                    // TRUE.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                            String key = entry.getKey();
                            Boolean value = entry.getValue();

                            if (!key.equals(Manifest.permission.ACCESS_FINE_LOCATION) && !key.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                continue;
                            }

                            if (value) {
                                granted = Boolean.TRUE;
                                break;
                            }

                            granted = Boolean.FALSE;
                            thePermissionOfLocationAccessTheTargetPermission = key;
                        }
                    } else {
                        // Both lookups default to FALSE, so when neither permission is granted the
                        // branch below gives FALSE rather than leaving granted null.
                        Boolean permissionFineLocationGranted = permissions.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, Boolean.FALSE);
                        Boolean permissionCoarseLocationGranted = permissions.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, Boolean.FALSE);

                        if ((permissionFineLocationGranted != null && permissionFineLocationGranted) || (permissionCoarseLocationGranted != null && permissionCoarseLocationGranted)) {
                            granted = Boolean.TRUE;
                        } else if (permissionFineLocationGranted != null || permissionCoarseLocationGranted != null) {
                            granted = Boolean.FALSE;

                            // The fine permission is preferred over coarse as the one whose
                            // rationale is checked.
                            if (permissions.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                thePermissionOfLocationAccessTheTargetPermission = Manifest.permission.ACCESS_FINE_LOCATION;
                            } else if (permissions.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                thePermissionOfLocationAccessTheTargetPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
                            }
                        }
                    }

                    if (granted == null) return;

                    if (granted) {
                        // API 28 and below have no separate background-location permission, so the
                        // chain goes straight to the extra permissions.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                            // Only an already running service receives the 20/24 intent here; a
                            // stopped service is not started by this path.
                            if (AppUtils.isServiceRunning(J0(), TrackerReportService.class)) {
                                Intent intent = new Intent(J0(), TrackerReportService.class);
                                intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                                intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 24);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    J0().startForegroundService(intent);
                                } else {
                                    J0().startService(intent);
                                }
                            }

                            requestAdditionalPermissions();
                        } else {
                            // The disclosure dialog reports back as id 16, and its button and
                            // dismiss callbacks request background location next.
                            showBackgroundLocationDisclosure();
                        }
                    } else {
                        FragmentManager fm = getActivity().getSupportFragmentManager();

                        // Both branches show the same dialog, so the rationale answer does not
                        // change what the user sees.
                        if (shouldShowRequestPermissionRationale(thePermissionOfLocationAccessTheTargetPermission)) {
                            if (fm.findFragmentByTag("LCTNPRMSSNDLGFRGTMNGTGN") == null) {
                                // Dialog id 3 opens the app details settings in onPositive and
                                // exits the activity from onNeutral or onCancel.
                                locationPermissionDialog = showAlertDialog("LCTNPRMSSNDLGFRGTMNGTGN", 3, R.string.Permission_Denied, R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                            }
                        } else {
                            if (fm.findFragmentByTag("LCTNPRMSSNDLGFRGTMNGTGN") == null) {
                                locationPermissionDialog = showAlertDialog("LCTNPRMSSNDLGFRGTMNGTGN", 3, R.string.Permission_Denied, R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                            }
                        }
                    }
                }
            });

    /**
     * Receives the background-location result. When it is granted, a running service gets the
     * 20/24 intent and the extra permissions follow. When it is denied, dialog id 13 appears,
     * which like id 3 either opens settings or exits.
     */
    private final ActivityResultLauncher<String[]> backgroundPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> permissions) {
                    if (J0() == null || C0() == null) return;

                    // Only the background-location entry is acted on; other keys in the result are
                    // skipped.
                    for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                        String key = entry.getKey();
                        boolean value = entry.getValue();

                        if (!key.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            continue;
                        }

                        if (value) {
                            if (AppUtils.isServiceRunning(J0(), TrackerReportService.class)) {
                                Intent intent = new Intent(J0(), TrackerReportService.class);
                                intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                                intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 24);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    J0().startForegroundService(intent);
                                } else {
                                    J0().startService(intent);
                                }
                            }

                            requestAdditionalPermissions();
                        } else {
                            FragmentManager fm = getActivity().getSupportFragmentManager();

                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                                if (fm.findFragmentByTag("BGLCTNPRMSSNDLGFRGTMNGTGN") == null) {
                                    backgroundLocationDialog = showAlertDialog("BGLCTNPRMSSNDLGFRGTMNGTGN", 13, R.string.Permission_Denied, R.string.SENTENCE_For_your_safetyC_you_should_select_the_BAllow_all_the_timeB_option_to_always_get_your_location_in_the_background, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                                }
                            } else {
                                if (fm.findFragmentByTag("BGLCTNPRMSSNDLGFRGTMNGTGN") == null) {
                                    backgroundLocationDialog = showAlertDialog("BGLCTNPRMSSNDLGFRGTMNGTGN", 13, R.string.Permission_Denied, R.string.SENTENCE_For_your_safetyC_you_should_select_the_BAllow_all_the_timeB_option_to_always_get_your_location_in_the_background, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                                }
                            }
                        }
                    }
                }
            });

    /**
     * Receives the contacts, phone and activity-recognition results. Each granted entry recounts
     * all three groups from the live permission state. Each denied entry opens its own settings
     * dialog (ids 11, 14 and 5) unless a dialog with that tag is already present.
     */
    private final ActivityResultLauncher<String[]> permissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> permissions) {
                    if (J0() == null || C0() == null) return;

                    for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                        String key = entry.getKey();
                        boolean value = entry.getValue();

                        if (value) {
                            switch (key) {
                                case Manifest.permission.READ_PHONE_NUMBERS:
                                case Manifest.permission.READ_PHONE_STATE:
                                case "com.google.android.gms.permission.ACTIVITY_RECOGNITION":
                                case Manifest.permission.ACTIVITY_RECOGNITION:
                                case Manifest.permission.READ_CONTACTS: {
                                    // The count uses checkSelfPermission rather than the result
                                    // map. If all three are granted in one result, each granted
                                    // entry reaches zero, so notifyPermissionsChecked runs once
                                    // per entry.
                                    int missingCount = 0;

                                    if (ContextCompat.checkSelfPermission(J0(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                        missingCount = 1;
                                    }

                                    // The phone permission is checked only when the current key is
                                    // that permission; for a contacts or activity key it counts as
                                    // held.
                                    boolean phonePermissionMissing = key.equals(Manifest.permission.READ_PHONE_NUMBERS)
                                            ? ContextCompat.checkSelfPermission(J0(), Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
                                            : key.equals(Manifest.permission.READ_PHONE_STATE) && ContextCompat.checkSelfPermission(J0(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;

                                    if (phonePermissionMissing) {
                                        missingCount++;
                                    }

                                    // API 29 and later check the platform activity-recognition
                                    // permission and earlier versions the Play-services one, the
                                    // same choice requestAdditionalPermissions makes.
                                    boolean activityRecognitionMissing = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                            ? ContextCompat.checkSelfPermission(J0(), Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED
                                            : ContextCompat.checkSelfPermission(J0(), "com.google.android.gms.permission.ACTIVITY_RECOGNITION") != PackageManager.PERMISSION_GRANTED;

                                    if (activityRecognitionMissing) {
                                        missingCount++;
                                    }

                                    if (missingCount == 0) {
                                        notifyPermissionsChecked();
                                    }

                                    break;
                                }
                                default:
                                    break;
                            }

                            continue;
                        }

                        // Denial path: the dialog for this key is looked up by tag, so a second
                        // denial of the same group does not stack another dialog.
                        FragmentManager fm = getActivity().getSupportFragmentManager();

                        switch (key) {
                            // READ_PHONE_NUMBERS and READ_PHONE_STATE share one dialog tag and id
                            // 11.
                            case Manifest.permission.READ_PHONE_NUMBERS:
                            case Manifest.permission.READ_PHONE_STATE:
                                if (fm.findFragmentByTag("RDPHNSTTPRMSSNDLGFRGTMNGA") == null) {
                                    phoneStatePermissionDialog = showAlertDialog("RDPHNSTTPRMSSNDLGFRGTMNGA", 11, R.string.Permission_Denied, R.string.SENTENCE_Without_this_permission_the_app_is_unable_to_identify_the_caller_of_incoming_call_at_SOS_situation, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                                }

                                break;
                            case "com.google.android.gms.permission.ACTIVITY_RECOGNITION":
                            case Manifest.permission.ACTIVITY_RECOGNITION:
                                if (fm.findFragmentByTag("ACTRCGNTNPRMSSNDLGFRGTMNGTGN") == null) {
                                    activityRecognitionDialog = showAlertDialog("ACTRCGNTNPRMSSNDLGFRGTMNGTGN", 14, R.string.Permission_Denied, R.string.SENTENCE_If_you_deny_granting_the_BPhysical_ActivityB_permission, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                                }

                                break;
                            case Manifest.permission.READ_CONTACTS:
                                if (fm.findFragmentByTag("CNTCTSPRMSSNDLGFRGTMNGA") == null) {
                                    contactsPermissionDialog = showAlertDialog("CNTCTSPRMSSNDLGFRGTMNGA", 5, R.string.Permission_Denied, R.string.SENTENCE_Without_this_permission_the_app_is_unable_to_identify_the_name_of_pairing_request_sender_from_contactsD, R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                                }

                                break;
                            default:
                                break;
                        }
                    }
                }
            });

    /**
     * Puts the screen into the SOS look: the status text, a blinking SOS tile, the start time, the
     * explanation text for sosRequestId and the three other tiles disabled. Callers set trackMode
     * to 1 themselves; startSos does it after this call.
     */
    private void showSosInProgress(long startTime) {
        statusText.setText(k1(R.string.SOS_In_Progress));

        // Animation to make BG fade
        if (sosAnimator != null) {
            // The old animator is detached and cancelled first, so a restore that runs twice does
            // not leave two blinks fighting over the tile.
            sosAnimator.removeUpdateListener(this);
            sosAnimator.cancel();
        }

        // Initialize animator
        sosAnimator = ObjectAnimator.ofInt(sosLayout, "BackgroundColor",
                normalBackgroundColor,
                ThemeColors.BLINK_COLOR);
        sosAnimator.setDuration(1500L);
        sosAnimator.setEvaluator(new ArgbEvaluator());
        // INFINITE with REVERSE gives a 3 s cycle: 1.5 s from normalBackgroundColor to BLINK_COLOR
        // and 1.5 s back.
        sosAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sosAnimator.setRepeatMode(ValueAnimator.REVERSE);
        // The property animator already sets BackgroundColor; onAnimationUpdate paints the same
        // value again through this listener.
        sosAnimator.addUpdateListener(this);
        sosAnimator.start();

        // A zero or future start time leaves the label blank. For example, a missing
        // TRK_SS_STRT_TS read back as 0 shows nothing.
        if (startTime != 0L && startTime <= System.currentTimeMillis()) {
            sosStartTime.setText(AppUtils.formatRelativeTime(J0(), startTime));
        } else {
            sosStartTime.setText("");
        }

        hidePairingStatus();

        // getIntervalDescription also returns "" without a tracker item, so both guards lead to
        // the short explanation text.
        String timeIntervalContext = trackerItem != null ? getIntervalDescription(trackerItem.sosScheme.sosLocRptTmItvlInSec) : "";

        if (!TextUtils.isEmpty(timeIntervalContext)) {
            // Request ids 1 and 2 give the same text here, and any other id clears the mode text.
            if (sosRequestId == 1) {
                String info = timeIntervalContext +
                        "\n\n" + k1(R.string.SENTENCE_To_end_SOSC_you_are_waiting_for_the_help);
                modeStatusText.setText(info);
            } else if (sosRequestId == 2) {
                String info = timeIntervalContext + "\n\n" +
                        k1(R.string.SENTENCE_To_end_SOSC_you_are_waiting_for_the_help);
                modeStatusText.setText(info);
            } else {
                modeStatusText.setText("");
            }
        } else {
            if (sosRequestId == 1) {
                modeStatusText.setText(k1(R.string.SENTENCE_To_end_SOSC_you_are_waiting_for_the_help));
            } else if (sosRequestId == 2) {
                modeStatusText.setText(k1(R.string.SENTENCE_To_end_SOSC_you_are_waiting_for_the_help));
            } else {
                modeStatusText.setText("");
            }
        }

        hideSosSmsStatus();

        // Only Pick Me Up, Here N Fine and Track Me are disabled. The SOS tile stays usable, so a
        // second SOS press can open the end dialog.
        setButtonsEnabled(false);
    }

    /**
     * Clears and hides the SMS status label when it runs. hideSosSmsStatus removes any pending run
     * before clearing the label itself.
     */
    private final Runnable smsStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null) return;

            sosSmsStatus.setText("");
            sosSmsStatus.setVisibility(View.GONE);
        }
    };

    /**
     * Called on every SOS start and end, and from onDestroy, so the label never carries over
     * between SOS sessions.
     */
    private void hideSosSmsStatus() {
        sosSmsStatus.removeCallbacks(smsStatusRunnable);
        sosSmsStatus.setText("");
        sosSmsStatus.setVisibility(View.GONE);
    }

    /**
     * Puts the Track Me tile into its blinking state and fills the end-time and interval labels
     * from a start in ms, an interval in seconds and a duration in seconds. Unlike
     * showSosInProgress, it leaves the other tiles enabled.
     */
    private void showTrackMeInProgress(long trkMeStrtTs, int trkMeIntrvl, int trkMeDrtn) {
        //Set Status TextView
        statusText.setText(k1(R.string.Track_Me_In_Progress));

        if (trackMeAnimator != null) {
            trackMeAnimator.removeUpdateListener(this);
            trackMeAnimator.cancel();
        }

        // Track Me blinks from its active colour, while SOS blinks from the normal colour. onPause and
        // endTrackMeMode restore the same activeBackgroundColor.
        trackMeAnimator = ObjectAnimator.ofInt(trackMeLayout, "BackgroundColor",
                activeBackgroundColor,
                ThemeColors.BLINK_COLOR);
        trackMeAnimator.setDuration(1500L);
        trackMeAnimator.setEvaluator(new ArgbEvaluator());
        trackMeAnimator.setRepeatCount(ValueAnimator.INFINITE);
        trackMeAnimator.setRepeatMode(ValueAnimator.REVERSE);
        trackMeAnimator.addUpdateListener(this);
        trackMeAnimator.start();

        // End = start + duration in ms. For example, start 1,000,000 ms with duration 3600 s gives
        // 4,600,000 ms.
        long trkMeEndTs = trkMeStrtTs + TimeUnit.SECONDS.toMillis(trkMeDrtn);

        // When the end time has already passed, the method returns here, leaving the interval
        // label, pairing status and mode text as they were while the tile keeps blinking.
        if (trkMeEndTs == 0L || trkMeEndTs < System.currentTimeMillis()) {
            trackMeEndTime.setText("");
            return;
        }

        String endTime = "~ " + AppUtils.formatRelativeTime(getContext(), trkMeEndTs);
        trackMeEndTime.setText(endTime);

        // The movement value is mapped to its label by position: its index in
        // minMovementMeterValueSet selects the entry of minMovementMeterMenuSet, so the two arrays
        // must stay aligned.
        int[] trackMeMinMovValues = getResources().getIntArray(R.array.minMovementMeterValueSet);

        String minMov = "";

        if (trackerItem != null) {
            int idx = AppUtils.indexOf(trackMeMinMovValues, trackerItem.rptMinMovInMeter);
            if (idx != -1) {
                String[] trackMeMinMovContextList = getResources().getStringArray(R.array.minMovementMeterMenuSet);
                minMov = trackMeMinMovContextList[idx];
            }
        } else {
            // Without a tracker item, the fixed text "30" is used for the movement part.
            minMov = "30";
        }

        String trackMeIntrvlTxt = "";
        String[] trackMeIntrvlContext = getResources().getStringArray(R.array.trackMeTimeIntervalMenuSet);
        int[] trackMeIntvlValues = getResources().getIntArray(R.array.trackMeTimeIntervalValueSet);

        // The interval uses the same positional mapping. A value missing from
        // trackMeTimeIntervalValueSet gives an empty interval label.
        for (int i = 0; i < trackMeIntvlValues.length; i++) {
            if (trkMeIntrvl == trackMeIntvlValues[i]) {
                trackMeIntrvlTxt = trackMeIntrvlContext[i];
                break;
            }
        }

        // Both parts are joined as "<interval>, <movement>". An empty movement part shows the
        // interval alone, and an empty interval clears the label.
        if (!TextUtils.isEmpty(trackMeIntrvlTxt)) {
            if (!TextUtils.isEmpty(minMov)) {
                String trackMeIntrvlTxt2 = trackMeIntrvlTxt + ", " + minMov;
                trackMeInterval.setText(trackMeIntrvlTxt2);
            } else {
                trackMeInterval.setText(trackMeIntrvlTxt);
            }
        } else {
            trackMeInterval.setText(trackMeIntrvlTxt);
        }

        // The status line is hidden only on this path, which is reached when the end time is still
        // ahead.
        hidePairingStatus();

        String timeIntervalContext = getIntervalDescription(trkMeIntrvl);

        if (!TextUtils.isEmpty(timeIntervalContext)) {
            String info = timeIntervalContext + "\n\n" +
                    k1(R.string.To_end_Track_MeC_press_the_button_againD);
            modeStatusText.setText(info);
        } else {
            modeStatusText.setText(k1(R.string.To_end_Track_MeC_press_the_button_againD));
        }
    }

    /**
     * Shows "Ended", stops the SOS blink, resets the SOS labels and re-enables the other tiles. It
     * does not change trackMode; every caller sets it to 0 right afterwards, and the task posted
     * here reads it 4 s later.
     */
    private void endSosMode() {
        //Set Status TextView
        statusText.setText(k1(R.string.Ended));
        statusText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() == null) return;

                // The mode is read when the task runs, not when it was posted, so a mode started
                // within these 4 s gets its own status text.
                switch (trackMode) {
                    case 0:
                        // With an expired period the telephony service can still be running an
                        // SOS, and the status says so instead of clearing.
                        if (servicePeriodExpired && AppUtils.isServiceRunning(J0(), SosTelephonyService.class)) {
                            statusText.setText(k1(R.string.SOS_In_Progress));
                        } else {
                            String searchingForLocation = k1(R.string.Searching_For_Location);

                            // A searching-for-location status from a pending Here N Fine request
                            // is kept.
                            if (!statusText.getText().equals(searchingForLocation)) {
                                statusText.setText("");
                            }

                            // From here on the status line is rebuilt in the same way as the
                            // mode-0 branch of updateTrackerItem.
                            if (trackerItem == null) return;

                            if (servicePeriodExpired) return;

                            if (!trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                                showPairingStatus(k1(R.string.SENTENCE_Your_location_is_not_currently_recognized_by_controller_userD));
                            } else {
                                String infoMessage;

                                if (trackerItem.trackerLocType != 0) {
                                    String trxBaseCtx;
                                    int enfTrkTmItvl = PrefsHelper.getInt2(J0().getApplicationContext(), "ENF_TRK_TIME_INTERVAL", 0);

                                    // The enforced interval from preferences is described only
                                    // while it is positive and the tracker's enforced expiry is
                                    // still in the future. Otherwise the tracker's own report
                                    // interval is used. For example, ENF_TRK_TIME_INTERVAL 600
                                    // with an expiry one hour ahead describes 600 s plus "( ~
                                    // <expiry>)".
                                    if (enfTrkTmItvl > 0 && trackerItem.enfTrkExpTS != 0L && trackerItem.enfTrkExpTS > System.currentTimeMillis()) {
                                        trxBaseCtx = getIntervalDescription(enfTrkTmItvl) + "\n" + k1(R.string.The_current_route_tracking_mode_is_in_progressD) + " ( ~ " + AppUtils.formatDateShort(J0(), trackerItem.enfTrkExpTS) + ")";
                                    } else {
                                        trxBaseCtx = getIntervalDescription(trackerItem.rptTmIntvlInSec);
                                    }

                                    infoMessage = trxBaseCtx + "\n\n" + k1(R.string.Check_all_your_location_transfer_records_from_the_BLocation_Transfer_RecordsB_toolbar_menuD);
                                } else {
                                    infoMessage = k1(R.string.Location_is_turned_OFFD);
                                }

                                if (!TextUtils.isEmpty(infoMessage)) {
                                    showPairingStatus(infoMessage);
                                } else {
                                    hidePairingStatus();
                                }
                            }
                        }

                        break;
                    case 1:
                        statusText.setText(k1(R.string.SOS_In_Progress));
                        break;
                    case 2:
                        statusText.setText(k1(R.string.Track_Me_In_Progress));
                        break;
                }
            }
        }, 4000L);

        // sosAnimator exists only once showSosInProgress or onResume has created it.
        if (sosAnimator != null) {
            sosAnimator.removeUpdateListener(this);
            sosAnimator.cancel();
        }
        // normalBackgroundColor is the resting colour chosen for the current layout in
        // onCreateView.
        sosLayout.setBackgroundColor(normalBackgroundColor);

        sosStartTime.setText(k1(R.string.Start_Time));

        modeStatusText.setText("");

        hideSosSmsStatus();

        // Re-enables the three tiles that showSosInProgress disabled.
        setButtonsEnabled(true);
    }

    /**
     * The Track Me counterpart of endSosMode. It leaves the tiles' enabled state alone, because
     * showTrackMeInProgress does not disable them.
     */
    private void endTrackMeMode() {
        //Set Status TextView
        statusText.setText(k1(R.string.Ended));
        statusText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() == null) return;

                // Same delayed status restore as endSosMode, without the telephony-service check
                // for an expired period.
                switch (trackMode) {
                    case 0:
                        String searchingForLocation = k1(R.string.Searching_For_Location);

                        if (!statusText.getText().equals(searchingForLocation)) {
                            statusText.setText("");
                        }

                        if (trackerItem == null) return;

                        if (servicePeriodExpired) return;

                        if (!trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                            showPairingStatus(k1(R.string.SENTENCE_Your_location_is_not_currently_recognized_by_controller_userD));
                        } else {
                            String infoMessage;

                            if (trackerItem.trackerLocType != 0) {
                                String trxBaseCtx;
                                int enfTrkTmItvl = PrefsHelper.getInt2(J0().getApplicationContext(), "ENF_TRK_TIME_INTERVAL", 0);

                                // Same enforced-interval rule as in endSosMode: a positive stored
                                // interval and an expiry still in the future.
                                if (enfTrkTmItvl > 0 && trackerItem.enfTrkExpTS != 0L && trackerItem.enfTrkExpTS > System.currentTimeMillis()) {
                                    trxBaseCtx = getIntervalDescription(enfTrkTmItvl) + "\n" + k1(R.string.The_current_route_tracking_mode_is_in_progressD) + " ( ~ " + AppUtils.formatDateShort(J0(), trackerItem.enfTrkExpTS) + ")";
                                } else {
                                    trxBaseCtx = getIntervalDescription(trackerItem.rptTmIntvlInSec);
                                }

                                infoMessage = trxBaseCtx + "\n\n" + k1(R.string.Check_all_your_location_transfer_records_from_the_BLocation_Transfer_RecordsB_toolbar_menuD);
                            } else {
                                infoMessage = k1(R.string.Location_is_turned_OFFD);
                            }

                            if (!TextUtils.isEmpty(infoMessage)) {
                                showPairingStatus(infoMessage);
                            } else {
                                hidePairingStatus();
                            }
                        }

                        break;
                    case 1:
                        statusText.setText(k1(R.string.SOS_In_Progress));
                        break;
                    case 2:
                        statusText.setText(k1(R.string.Track_Me_In_Progress));
                        break;
                }
            }
        }, 4000L);

        // trackMeAnimator exists only once showTrackMeInProgress or onResume has created it.
        if (trackMeAnimator != null) {
            trackMeAnimator.removeUpdateListener(this);
            trackMeAnimator.cancel();
        }
        // Restores the Track Me resting colour, which is also the colour its blink starts from.
        trackMeLayout.setBackgroundColor(activeBackgroundColor);

        trackMeEndTime.setText(k1(R.string.End_Time));

        trackMeInterval.setText(k1(R.string.Time_Interval_N_MinDOT_Movement));

        modeStatusText.setText("");
    }

    /**
     * Cancels the current sender's pairing-request notification when the application's counter
     * shows one. From API 26 this goes through the application's preference helper, on older
     * versions through NotificationHelper, and in both cases the system notification with the same
     * id is cancelled as well.
     */
    private void cancelPairingNotification() {
        if (getContext() == null) return;

        // A pairing request notification id is the sender's base id * 1000 + 1.
        int notiKey = AppUtils.getNotificationIdBase(getContext(), pairingData.getCity()) * 1000 + 1;

        // For example, a base id of 42 gives the notification id 42 * 1000 + 1 = 42001.
        MyApplication myApplication = (MyApplication) (J0().getApplicationContext());

        if (myApplication.getNotificationCount(notiKey) > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                myApplication.getPreferenceHelper().cancelNotification(notiKey);
            } else {
                NotificationHelper.cancelNotification(J0(), notiKey);
            }

            NotificationManager notificationManager = (NotificationManager) J0().getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.cancel(notiKey);
            }
        }
    }

    /**
     * Reports whether any tracked notification key has the pairing-request form. The sender is not
     * checked, so a request from any sender counts.
     */
    private boolean hasPairingRequestNotification() {
        Context context = getContext();

        if (context == null) return false;

        MyApplication myApplication = (MyApplication) getContext().getApplicationContext();
        List<Integer> notiKeyList = myApplication.getNotificationKeys();

        if (notiKeyList != null && notiKeyList.size() > 0) {
            for (int notiKey : notiKeyList) {
                // A remainder of 1 marks a pairing-request id: 42001 % 1000 = 1 matches, while
                // 42002 does not.
                if ((notiKey % 1000) == 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * This accessor and getCurrentTrackMode return the same field.
     */
    public int getTrackMode() {
        return trackMode;
    }

    public int getCurrentTrackMode() {
        return trackMode;
    }

    /**
     * The SOS tile is not part of this set, so it stays usable while SOS runs. Disabling dims Pick
     * Me Up and its icon and title to 0.5, and the other tiles and pickup labels to 0.35.
     */
    private void setButtonsEnabled(boolean status) {
        if (status) {
            pickMeUpLayout.setEnabled(true);
            hereNFineLayout.setEnabled(true);
            trackMeLayout.setEnabled(true);
            pickMeUpLayout.setAlpha(1f);
            hereNFineLayout.setAlpha(1f);
            trackMeLayout.setAlpha(1f);
            pickMeUpIcon.setAlpha(1f);
            pickMeUpText.setAlpha(1f);
            pickUpTimeText.setAlpha(1f);
            pickUpAddressText.setAlpha(1f);
        } else {
            pickMeUpLayout.setEnabled(false);
            hereNFineLayout.setEnabled(false);
            trackMeLayout.setEnabled(false);
            pickMeUpLayout.setAlpha(0.5f);
            hereNFineLayout.setAlpha(0.35f);
            trackMeLayout.setAlpha(0.35f);
            pickMeUpIcon.setAlpha(0.5f);
            pickMeUpText.setAlpha(0.5f);
            pickUpTimeText.setAlpha(0.35f);
            pickUpAddressText.setAlpha(0.35f);
        }
    }

    /**
     * Final step of the permission chain, which hands over to MainActivity.checkStatusIfNeeded.
     * The cast requires the host to be MainActivity.
     */
    private void notifyPermissionsChecked() {
        if (getActivity() == null) return;

        ((MainActivity) C0()).checkStatusIfNeeded();
    }

    /**
     * Starts SOS: clears the code-60 tracker notification, sends the service an intent with extras
     * 20 and 4 plus the request id, takes down a running Track Me display, shows SOS and sets
     * trackMode to 1. No pairing, period or location check happens here, so callers make those
     * checks first.
     */
    private void startSos(final int requestId) {
        if (getContext() == null) return;

        // The same code-60 notification clear that onIntervalDurationSet does before starting
        // Track Me.
        AppUtils.cancelTrackerNotification(J0(), 60, trackerItem);

        Intent intent = new Intent(J0(), TrackerReportService.class);

        intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
        intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 4);
        intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.SSRQCSIDEQSYA", requestId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            J0().startForegroundService(intent);
        } else {
            J0().startService(intent);
        }

        // Track Me is taken down on screen only. The animator is used without a null check, so
        // showTrackMeInProgress or onResume must have created it.
        if (trackMode == 2) {
            trackMeAnimator.removeUpdateListener(this);
            trackMeAnimator.cancel();
            trackMeLayout.setBackgroundColor(activeBackgroundColor);
            trackMeEndTime.setText(k1(R.string.End_Time));
            trackMeInterval.setText(k1(R.string.Time_Interval_N_MinDOT_Movement));
        }

        // showSosInProgress runs before trackMode becomes 1, and it is the step that disables the
        // other tiles.
        showSosInProgress(System.currentTimeMillis());
        trackMode = 1;
        CustomToast.showLong(J0(), k1(R.string.Started));
    }

    /**
     * A single shared instance, so onDestroy can remove the pending task from uiHandler by
     * reference.
     */
    private final PairingRequestRunnable pairingRequestTask = new PairingRequestRunnable();

    /**
     * A main-looper Handler that holds the fragment through a WeakReference; the pairing task
     * reads the fragment back through fragmentRef.
     */
    private static class FragmentHandler extends Handler {
        private final WeakReference<TrackerItselfFragment> fragmentRef;

        FragmentHandler(Looper looper, TrackerItselfFragment fragment) {
            super(looper);
            fragmentRef = new WeakReference<>(fragment);
        }
    }

    /**
     * Bound to the main looper, so the delayed pairing dialog is shown on the UI thread.
     */
    private final FragmentHandler uiHandler = new FragmentHandler(Looper.getMainLooper(), this);

    /**
     * Shows the pairing request dialog and vibrates for 700 ms. It is posted 500 ms after
     * SystemEvent type 22 and skipped while findFragmentByTag returns something for the dialog's tag. onDestroy removes
     * it from the queue.
     */
    private class PairingRequestRunnable implements Runnable {
        @Override
        public void run() {
            // The fragment is taken from the weak reference rather than from the enclosing
            // instance.
            TrackerItselfFragment fragment = uiHandler.fragmentRef.get();

            if (fragment.C0() == null) return;

            if (fragment.getActivity().getSupportFragmentManager().findFragmentByTag("PRNGRQRCVDDLGFRGTMNGTGNSD") == null) {
                fragment.pairingRequestDialog = fragment.showTextAlertDialog("PRNGRQRCVDDLGFRGTMNGTGNSD", 7, fragment.k1(R.string.Pairing_Request_Received), fragment.buildPairingRequestMessage(), fragment.k1(R.string.Button_ACCEPT), fragment.k1(R.string.Button_REJECT));

                if (fragment.J0() != null) {
                    Vibrator vibrator;

                    // VibratorManager exists from API 31; earlier versions get the Vibrator
                    // service directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        vibrator = ((VibratorManager) fragment.J0().getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
                    } else {
                        vibrator = (Vibrator) fragment.J0().getSystemService(Context.VIBRATOR_SERVICE);
                    }

                    if (vibrator != null) {
                        vibrator.vibrate(700L);
                    }
                }
            }
        }
    }

    /**
     * Builds "Sender: <name or number>", a blank line, then the received-request sentence. It
     * returns null without a context.
     */
    private String buildPairingRequestMessage() {
        if (J0() == null) return null;

        String senderName;

        // With permissions required, the contact lookup runs only if READ_CONTACTS is held.
        // Otherwise the name is empty and the raw sender value is shown.
        if (permissionsRequired) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                senderName = AppUtils.findContactNameByPhone(getContext(), pairingData.getCity());
            } else {
                senderName = "";
            }
        } else {
            senderName = AppUtils.findContactNameByPhone(getContext(), pairingData.getCity());
        }

        String pairingRequestReceived = J0().getString(R.string.SENTENCE_You_received_a_pairing_request_from_the_controller_user);
        String result;

        if (!TextUtils.isEmpty(senderName)) {
            result = J0().getString(R.string.Sender) + ": " + senderName + "\n\n" + pairingRequestReceived;
        } else {
            // An empty name falls back to pairingData.getCity() itself as the sender.
            result = getContext().getString(R.string.Sender) + ": " + pairingData.getCity() + "\n\n" + pairingRequestReceived;
        }

        return result;
    }

    // Returns the description of a location report interval given in seconds.
    private String getIntervalDescription(int interval) {
        // Returns "" without a tracker item; every caller treats an empty result as no
        // description.
        if (trackerItem == null) return "";

        String[] modeTimeOptions = getResources().getStringArray(R.array.timeIntervalContextTextSet);
        int[] timeIntervalValues = getResources().getIntArray(R.array.timeIntervalContextValueSet);

        // 10800 s (3 h) and 43200 s (12 h) have fixed sentences that are checked before the array
        // lookup. Other values use the text at the same position in timeIntervalContextTextSet,
        // and unknown values give "".
        int index = AppUtils.indexOf(timeIntervalValues, interval);
        String timeIntervalContext = "";

        if (interval == 10800) {
            timeIntervalContext = k1(R.string.Sending_a_location_every_3_hours_while_movingD);
        } else if (interval == 43200) {
            timeIntervalContext = k1(R.string.Sending_a_location_every_12_hours_while_movingD);
        } else if (index != -1) {
            timeIntervalContext = modeTimeOptions[index];
        }

        return timeIntervalContext;
    }

    /**
     * Of the DefaultLifecycleObserver callbacks only onCreate has a body. The fragment's own
     * onPause and onResume further down handle the animators.
     */
    @Override
    public void onPause(LifecycleOwner owner) {

    }

    /**
     * Observes the activity's lifecycle until the first create event arrives;
     * onCreate(LifecycleOwner) then removes the observer.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() != null) {
            getActivity().getLifecycle().addObserver(this);
        }
    }

    /**
     * The observer removes itself on the first create event it receives, so none of the other
     * observer callbacks do anything afterwards.
     */
    @Override
    public void onCreate(LifecycleOwner owner) {
        if (getContext() != null && getActivity() != null) {
            getActivity().getLifecycle().removeObserver(this);
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {

    }

    @Override
    public void onResume(LifecycleOwner owner) {

    }

    @Override
    public void onStart(LifecycleOwner owner) {

    }

    @Override
    public void onDestroy(LifecycleOwner owner) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registers with EventBus for the whole fragment lifetime; onDestroy unregisters. Both
     * subscribers therefore also run while no view exists, and they check getActivity() and
     * getContext() first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance keeps trackMode, trackerItem and the other fields across
        // configuration changes, while the views are rebuilt in onCreateView and onViewCreated.
        setRetainInstance(true);

        EventBus.getDefault().register(this);

        if (getContext() == null) return;

        MyApplication myApplication = (MyApplication) getContext().getApplicationContext();
        myApplication.isModeTwo();
    }

    /**
     * Uses the stack layout when the stored layout preference parses to 1 and the matrix layout
     * otherwise, and sets both base colours to match. When nothing is stored, element 0 of
     * entryValueEnumsButtonsLayoutListPref is used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View baseLayout;
        // The matrix colours are the defaults and are replaced only for the stack layout below.
        normalBackgroundColor = ThemeColors.SOS_BG_MATRIX;
        activeBackgroundColor = ThemeColors.TRACK_ME_BG_MATRIX;

        String[] buttonsLayoutStrValues = getResources().getStringArray(R.array.entryValueEnumsButtonsLayoutListPref);
        String buttonsLayoutStrValue = PrefsHelper.getString2(J0(), k1(R.string.TOP_PREF_KEY_TRACKER_MENU_BUTTONS_LAYOUT), buttonsLayoutStrValues[0]);

        if (!TextUtils.isEmpty(buttonsLayoutStrValue)) {
            TextUtils.isDigitsOnly(buttonsLayoutStrValue);
        }

        if (Integer.parseInt(buttonsLayoutStrValue) == 1) {
            baseLayout = inflater.inflate(R.layout.fragment_trckr_itself_stack_look, container, false);
            normalBackgroundColor = ThemeColors.SOS_BG_STACK;
            activeBackgroundColor = ThemeColors.TRACK_ME_BG_STACK;
        } else {
            baseLayout = inflater.inflate(R.layout.fragment_trckr_itself_matrix_look, container, false);
        }

        return baseLayout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_tracker_itself_fragment, menu);
    }

    @Override
    public void onDestroy() {
        uiHandler.removeCallbacks(pairingRequestTask);
        hideSosSmsStatus();
        hidePairingStatus();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Handles two menu items. The first opens the location transfer records, TrackerBaseActivity
     * with WRKNGMDGNI set to 2. The second toggles the tile layout between the first two
     * preference values.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (J0() == null) return true;

        int menuId = item.getItemId();

        if (menuId == R.id.ACTION_LOCATION_TRANSFER_RECORDS) {
            Intent locationRecordIntent = new Intent(C0(), TrackerBaseActivity.class);
            locationRecordIntent.putExtra("WRKNGMDGNI", 2);
            startActivity(locationRecordIntent);
        } else if (menuId == R.id.ACTION_CHANGE_BUTTONS_APPEARANCE) {
            // The layout cannot be changed while trackMode is not 0.
            if (trackMode != 0) {
                CustomToast.showLong(J0(), k1(R.string.Not_allowed_during_SOS_or_Track_MeD));
                return true;
            }

            String[] buttonsLayoutStrValues = getResources().getStringArray(R.array.entryValueEnumsButtonsLayoutListPref);
            String buttonsLayoutStrValue = PrefsHelper.getString2(J0(), k1(R.string.TOP_PREF_KEY_TRACKER_MENU_BUTTONS_LAYOUT), buttonsLayoutStrValues[0]);

            // An empty or non-numeric stored value ends the handler without any change.
            if (TextUtils.isEmpty(buttonsLayoutStrValue) || !TextUtils.isDigitsOnly(buttonsLayoutStrValue)) {
                return true;
            }

            int buttonsLayoutIntValue = Integer.parseInt(buttonsLayoutStrValue);

            // Stored value 0 is replaced by entry 1 and value 1 by entry 0. Any other value
            // returns without writing. For example, "0" becomes buttonsLayoutStrValues[1].
            switch (buttonsLayoutIntValue) {
                case 0:
                    PrefsHelper.putString(J0().getApplicationContext(), k1(R.string.TOP_PREF_KEY_TRACKER_MENU_BUTTONS_LAYOUT), buttonsLayoutStrValues[1]);
                    break;
                case 1:
                    PrefsHelper.putString(J0().getApplicationContext(), k1(R.string.TOP_PREF_KEY_TRACKER_MENU_BUTTONS_LAYOUT), buttonsLayoutStrValues[0]);
                    break;
                default:
                    return true;
            }

            // onSystemEvent in this fragment has no case for type 16. The new layout preference is
            // read again only in onCreateView.
            EventBus.getDefault().post(new SystemEvent(16, 0, 0));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only trackMode is saved. onViewCreated rebuilds the SOS or Track Me display from preferences.
        outState.putInt("TRKFRAGSTEGRY", trackMode);
    }

    /**
     * Stops the running mode's blink and restores the base colour; onResume recreates the animator.
     * There is no null check, so the mode's animator must exist whenever trackMode is 1 or 2.
     */
    @Override
    public void onPause() {
        switch (trackMode) {
            case 1:
                sosAnimator.removeUpdateListener(this);
                sosAnimator.cancel();
                sosLayout.setBackgroundColor(normalBackgroundColor);
                break;
            case 2:
                trackMeAnimator.removeUpdateListener(this);
                trackMeAnimator.cancel();
                trackMeLayout.setBackgroundColor(activeBackgroundColor);
                break;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() == null) return;

        // settingsReturned is set when a denial dialog opened the app details page. It is cleared
        // after a single recheck.
        if (settingsReturned) {
            recheckPermissions();
            settingsReturned = false;
        }

        // The animators are rebuilt here because onPause cancelled them.
        switch (trackMode) {
            case 1:
                if (sosAnimator != null) {
                    sosAnimator.removeUpdateListener(this);
                    sosAnimator.cancel();
                }

                sosAnimator = ObjectAnimator.ofInt(sosLayout, "BackgroundColor",
                        normalBackgroundColor,
                        ThemeColors.BLINK_COLOR);
                sosAnimator.setDuration(1500L);
                sosAnimator.setEvaluator(new ArgbEvaluator());
                sosAnimator.setRepeatCount(ValueAnimator.INFINITE);
                sosAnimator.setRepeatMode(ValueAnimator.REVERSE);
                sosAnimator.addUpdateListener(this);
                sosAnimator.start();
                break;
            case 2:
                if (trackMeAnimator != null) {
                    trackMeAnimator.removeUpdateListener(this);
                    trackMeAnimator.cancel();
                }

                trackMeAnimator = ObjectAnimator.ofInt(trackMeLayout, "BackgroundColor",
                        activeBackgroundColor,
                        ThemeColors.BLINK_COLOR);
                trackMeAnimator.setDuration(1500L);
                trackMeAnimator.setEvaluator(new ArgbEvaluator());
                trackMeAnimator.setRepeatCount(ValueAnimator.INFINITE);
                trackMeAnimator.setRepeatMode(ValueAnimator.REVERSE);
                trackMeAnimator.addUpdateListener(this);
                trackMeAnimator.start();
                break;
        }

        // Before the first cursor the loaders are only initialised. After it they are restarted,
        // so the relative times are recomputed on every resume.
        if (loaderActive) {
            if (trackerItem != null) {
                // Only the out-of-range privacy message is refreshed here, for a paired tracker in
                // mode 0; the in-range text is left to updateTrackerItem.
                if (trackerItem.trackerLoginStatus == 1 && !servicePeriodExpired) {
                    if (!trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                        if (trackMode == 0) {
                            showPairingStatus(k1(R.string.SENTENCE_Your_location_is_not_currently_recognized_by_controller_userD));
                        }
                    }
                }
            }

            // Ids 100 to 103 select the pickup, Here N Fine, SOS and Track Me queries in
            // onCreateLoader.
            LoaderManager.getInstance(this).restartLoader(100, null, this);
            LoaderManager.getInstance(this).restartLoader(101, null, this);
            LoaderManager.getInstance(this).restartLoader(102, null, this);
            LoaderManager.getInstance(this).restartLoader(103, null, this);
        } else {
            LoaderManager.getInstance(this).initLoader(100, null, this);
            LoaderManager.getInstance(this).initLoader(101, null, this);
            LoaderManager.getInstance(this).initLoader(102, null, this);
            LoaderManager.getInstance(this).initLoader(103, null, this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new receiver is created on each call and unregistered in onStop. ACTION_TIME_TICK arrives
        // once a minute and refreshes the relative times in the four labels, but only after
        // loaderActive is true.
        timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;

                if (intent.getAction() == null) return;

                if (getActivity() == null) return;

                if (intent.getAction().equals(Intent.ACTION_TIME_TICK) && loaderActive) {
                    LoaderManager.getInstance(TrackerItselfFragment.this).restartLoader(100, null, TrackerItselfFragment.this);
                    LoaderManager.getInstance(TrackerItselfFragment.this).restartLoader(101, null, TrackerItselfFragment.this);
                    LoaderManager.getInstance(TrackerItselfFragment.this).restartLoader(102, null, TrackerItselfFragment.this);
                    LoaderManager.getInstance(TrackerItselfFragment.this).restartLoader(103, null, TrackerItselfFragment.this);
                }
            }
        };

        if (getActivity() == null) return;

        // Registered on the activity; onStop unregisters it from the same activity.
        C0().registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public void onStop() {
        if (getActivity() == null) return;

        // Unregisters the receiver that the matching onStart registered.
        if (timeTickReceiver != null) {
            C0().unregisterReceiver(timeTickReceiver);
        }

        super.onStop();
    }

    /**
     * Shared touch handler for the four tiles. A release is first blocked when the Play-services
     * error code is set or the SIM identity no longer matches. Each tile keeps its own bit in
     * pressedButtonMask, so only one tile reacts at a time. The final return false lets the view's
     * own handling continue.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (C0() == null || J0() == null) return false;

        int action = event.getAction();

        // These global checks run only on ACTION_UP; a press still sets the mask and the pressed
        // colours. Returning true skips the tile-specific handling of the release.
        if (action == MotionEvent.ACTION_UP) {
            // googlePlayErrorCode comes from TrackerServiceEvent type 3. Codes 1 and 2 have their
            // own toasts, and any other non-zero code blocks without a message.
            if (googlePlayErrorCode != 0) {
                if (googlePlayErrorCode == 1) {
                    CustomToast.showLong(J0(), k1(R.string.Google_Play_services_is_not_availableD));
                } else if (googlePlayErrorCode == 2) {
                    String errorMsg = k1(R.string.Google_Play_services_is_suspended_temporarilyD) + " " + k1(R.string.If_the_problem_persistsCOMMA_restart_the_applicationD);
                    CustomToast.showLong(J0(), errorMsg);
                }

                return true;
            }

            MyApplication applicationContext = (MyApplication) J0().getApplicationContext();
            boolean iccidMatching = applicationContext.isIccidMatching();

            // The message depends on the length of the stored ICCID: 18 or more characters gets
            // the OS-update text, shorter ones get the SIM-changed text.
            if (!iccidMatching) {
                String androidIccid = applicationContext.getIccid();
                TextUtils.isEmpty(androidIccid);

                if (androidIccid.length() >= 18) {
                    String title = getString(R.string.Important_Notice);
                    String message = k1(R.string.Not_Allowed) + ".\n" + k1(R.string.Android_OS_has_been_newly_updatedD) + "\n" + k1(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu);
                    AppUtils.showOkDialog(J0(), title, message);
                } else {
                    String title = getString(R.string.Important_Notice);
                    String message = k1(R.string.Not_Allowed) + ".\n" + k1(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD) + "\n" + k1(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD);
                    AppUtils.showOkDialog(J0(), title, message);
                }

                return true;
            }
        }

        int viewId = v.getId();

        if (viewId == R.id.RL_PICK_ME_UP_LAYOUT) {
            // This tile is ignored while another tile's bit is set. For example, with SOS held
            // (mask 4), a Pick Me Up touch returns true and does nothing.
            if (pressedButtonMask != 0 && pressedButtonMask != 1) {
                return true;
            }

            if (action == MotionEvent.ACTION_DOWN) {
                // For example, 0 | 1 gives mask 1, and the release later clears it with & ~1.
                pressedButtonMask = pressedButtonMask | 1;

                if (trackerItem != null) {
                    pickMeUpIcon.setColorFilter(ThemeColors.PRESSED_COLOR);
                    pickMeUpText.setTextColor(ThemeColors.PRESSED_COLOR);
                    pickUpTimeText.setTextColor(ThemeColors.PRESSED_COLOR);
                    pickUpAddressText.setTextColor(ThemeColors.PRESSED_COLOR);
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // Only a paired tracker, meaning login status 1 with a username, can act.
                // Otherwise the toast depends on whether tracker info has arrived yet.
                if (trackerItem != null && trackerItem.trackerLoginStatus == 1 && !TextUtils.isEmpty(trackerItem.trackerUsername)) {
                    pickMeUpIcon.setColorFilter(ThemeColors.NORMAL_COLOR);
                    pickMeUpText.setTextColor(ThemeColors.NORMAL_COLOR);
                    pickUpTimeText.setTextColor(ThemeColors.NORMAL_COLOR);
                    pickUpAddressText.setTextColor(ThemeColors.NORMAL_COLOR);

                    // Pick Me Up works in modes 0 and 2. During SOS the release only restores the
                    // colours.
                    if (trackMode == 0 || trackMode == 2) {
                        // trackerLocType 0 is the location-off state, the same state that shows
                        // the location-off icon in updateTrackerItem, so the location settings
                        // dialog opens instead.
                        if (trackerItem.trackerLocType != 0) {
                            Intent intent = new Intent(C0(), PickupActivity.class);
                            startActivity(intent);
                        } else {
                            showLocationSettingsDialog();
                        }
                    }
                } else if (!trackerInfoReceived) {
                    CustomToast.showLong(J0(), k1(R.string.Try_again_laterD));
                } else {
                    String notAllowed = k1(R.string.Not_Allowed);
                    String firstCpairingWithTheControllerUserIsNecessaryD = k1(R.string.FirstC_pairing_with_controller_user_is_necessaryD);
                    String result = notAllowed + ".\n" + firstCpairingWithTheControllerUserIsNecessaryD;

                    CustomToast.showLong(J0(), result);
                    pickMeUpIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
                    pickMeUpText.setTextColor(ThemeColors.DISABLED_COLOR);
                    pickUpTimeText.setTextColor(ThemeColors.DISABLED_COLOR);
                    pickUpAddressText.setTextColor(ThemeColors.DISABLED_COLOR);
                }

                // Remove my button ID from bitMask
                pressedButtonMask = pressedButtonMask & ~1;

                // performClick keeps the view's accessibility click handling in step with this
                // custom touch code.
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                if (trackerItem != null) {
                    pickMeUpIcon.setColorFilter(ThemeColors.NORMAL_COLOR);
                    pickMeUpText.setTextColor(ThemeColors.NORMAL_COLOR);
                    pickUpTimeText.setTextColor(ThemeColors.NORMAL_COLOR);
                    pickUpAddressText.setTextColor(ThemeColors.NORMAL_COLOR);
                }

                // Remove my button ID from bitMask
                pressedButtonMask = pressedButtonMask & ~1;
            }
        } else if (viewId == R.id.RL_HERE_N_FINE_LAYOUT) {
            if (pressedButtonMask != 0 && pressedButtonMask != 2) {
                return true;
            }

            if (action == MotionEvent.ACTION_DOWN) {
                pressedButtonMask = pressedButtonMask | 2;

                // Here N Fine, SOS and Track Me show the pressed colour only while the service
                // period is valid; Pick Me Up ignores expiry.
                if (!servicePeriodExpired && trackerItem != null) {
                    hereNFineIcon.setColorFilter(ThemeColors.PRESSED_COLOR);
                    hereNFineText.setTextColor(ThemeColors.PRESSED_COLOR);
                    hereNFineSentTime.setTextColor(ThemeColors.PRESSED_COLOR);
                    hereNFineSentAddress.setTextColor(ThemeColors.PRESSED_COLOR);
                }
            } else if (action == MotionEvent.ACTION_UP) {
                if (trackerItem != null && trackerItem.trackerLoginStatus == 1 && !TextUtils.isEmpty(trackerItem.trackerUsername)) {
                    if (servicePeriodExpired) {
                        String notAllowed = k1(R.string.Not_Allowed);
                        String theExtensionOfServicePeriodIsRequiredFromTheControllerUserD = k1(R.string.The_extension_of_service_period_is_required_from_the_controller_userD);
                        String result = notAllowed + ".\n" + theExtensionOfServicePeriodIsRequiredFromTheControllerUserD;

                        CustomToast.showLong(J0(), result);
                        hereNFineIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
                        hereNFineText.setTextColor(ThemeColors.DISABLED_COLOR);
                        hereNFineSentTime.setTextColor(ThemeColors.DISABLED_COLOR);
                        hereNFineSentAddress.setTextColor(ThemeColors.DISABLED_COLOR);
                    } else if (trackMode != 0 && trackMode != 2) {
                        hereNFineIcon.setColorFilter(ThemeColors.NORMAL_COLOR);
                        hereNFineText.setTextColor(ThemeColors.NORMAL_COLOR);
                        hereNFineSentTime.setTextColor(ThemeColors.NORMAL_COLOR);
                        hereNFineSentAddress.setTextColor(ThemeColors.NORMAL_COLOR);
                    } else {
                        hereNFineIcon.setColorFilter(ThemeColors.NORMAL_COLOR);
                        hereNFineText.setTextColor(ThemeColors.NORMAL_COLOR);
                        hereNFineSentTime.setTextColor(ThemeColors.NORMAL_COLOR);
                        hereNFineSentAddress.setTextColor(ThemeColors.NORMAL_COLOR);

                        if (trackerItem.trackerLocType == 0) {
                            showLocationSettingsDialog();
                        } else if (!statusText.getText().equals(k1(R.string.Searching_For_Location)) && !statusText.getText().equals(k1(R.string.Try_again_in_one_minuteD)) && !statusText.getText().equals(k1(R.string.Sent))) {
                            // Within ONE_MINUTE of lastTryAgainTimeMillis the try-again text shows
                            // for 4 s. For example, a stamp at t and a release at t + 30 s shows
                            // it, while a release after t + ONE_MINUTE opens the send dialog.
                            if (lastTryAgainTimeMillis != 0L && (System.currentTimeMillis() < (lastTryAgainTimeMillis + ThemeColors.ONE_MINUTE))) {
                                statusText.setText(k1(R.string.Try_again_in_one_minuteD));
                                statusText.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null) return;

                                        switch (trackMode) {
                                            case 0:
                                                String searchingForLocation = k1(R.string.Searching_For_Location);

                                                if (!statusText.getText().equals(searchingForLocation)) {
                                                    statusText.setText("");
                                                }

                                                break;
                                            case 1:
                                                statusText.setText(k1(R.string.SOS_In_Progress));
                                                break;
                                            case 2:
                                                statusText.setText(k1(R.string.Track_Me_In_Progress));
                                                break;
                                        }
                                    }
                                }, 4000L);
                            } else if (getActivity().getSupportFragmentManager().findFragmentByTag("HRNDFNDLGFRGTMGNTGEDE") == null) {
                                // Dialog id 8; its positive button in onPositive re-checks the
                                // state and sends the location request.
                                sendLocationDialog = showAlertDialog("HRNDFNDLGFRGTMGNTGEDE", 8, R.string.Send_Current_Location, R.string.Are_you_sure_you_want_to_send_your_current_locationQ, R.string.Button_SEND, R.string.Button_CANCEL);
                            }
                        }
                    }
                } else if (!trackerInfoReceived) {
                    CustomToast.showLong(J0(), k1(R.string.Try_again_laterD));
                } else {
                    String notAllowed = k1(R.string.Not_Allowed);
                    String firstCpairingWithTheControllerUserIsNecessaryD = k1(R.string.FirstC_pairing_with_controller_user_is_necessaryD);
                    String result = notAllowed + ".\n" + firstCpairingWithTheControllerUserIsNecessaryD;

                    CustomToast.showLong(J0(), result);
                    hereNFineIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
                    hereNFineText.setTextColor(ThemeColors.DISABLED_COLOR);
                    hereNFineSentTime.setTextColor(ThemeColors.DISABLED_COLOR);
                    hereNFineSentAddress.setTextColor(ThemeColors.DISABLED_COLOR);
                }

                // Remove my button ID from bitMask
                pressedButtonMask = pressedButtonMask & ~2;
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                if (!servicePeriodExpired && trackerItem != null) {
                    hereNFineIcon.setColorFilter(ThemeColors.NORMAL_COLOR);
                    hereNFineText.setTextColor(ThemeColors.NORMAL_COLOR);
                    hereNFineSentTime.setTextColor(ThemeColors.NORMAL_COLOR);
                    hereNFineSentAddress.setTextColor(ThemeColors.NORMAL_COLOR);
                }

                // Remove my button ID from bitMask
                pressedButtonMask = pressedButtonMask & ~2;
            }
        } else if (viewId == R.id.RL_SOS_LAYOUT) {
            if (pressedButtonMask != 0 && pressedButtonMask != 4) {
                return true;
            }

            if (action == MotionEvent.ACTION_DOWN) {
                pressedButtonMask = pressedButtonMask | 4;

                if (!servicePeriodExpired && trackerItem != null) {
                    sosIcon.setColorFilter(ThemeColors.PRESSED_COLOR);
                    sosText.setTextColor(ThemeColors.PRESSED_COLOR);
                    sosStartTime.setTextColor(ThemeColors.PRESSED_COLOR);
                }
            } else if (action == MotionEvent.ACTION_UP) {
                if (trackerItem != null && trackerItem.trackerLoginStatus == 1 && !TextUtils.isEmpty(trackerItem.trackerUsername)) {
                    // The code-74 tracker notification is cleared on every release by a paired
                    // tracker, before the period check.
                    AppUtils.cancelTrackerNotification(J0(), 74, trackerItem);

                    if (servicePeriodExpired) {
                        String notAllowed = k1(R.string.Not_Allowed);
                        String theExtensionOfServicePeriodIsRequiredFromTheControllerUserD = k1(R.string.The_extension_of_service_period_is_required_from_the_controller_userD);
                        String result = notAllowed + ".\n" + theExtensionOfServicePeriodIsRequiredFromTheControllerUserD;

                        CustomToast.showLong(J0(), result);
                        sosIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
                        sosText.setTextColor(ThemeColors.DISABLED_COLOR);
                        sosStartTime.setTextColor(ThemeColors.DISABLED_COLOR);
                    } else if (trackMode != 0 && trackMode != 2) {
                        sosIcon.setColorFilter(ThemeColors.NORMAL_COLOR);
                        sosText.setTextColor(ThemeColors.NORMAL_COLOR);
                        sosStartTime.setTextColor(ThemeColors.NORMAL_COLOR);

                        if (getActivity().getSupportFragmentManager().findFragmentByTag("SSMNLNDDLGFRGTMNGTGDLS") == null) {
                            sosEndDialog = showAlertDialog("SSMNLNDDLGFRGTMNGTGDLS", 1, R.string.Confirm, R.string.Are_you_sure_you_want_to_end_SOSQ, R.string.Button_END_SOS, R.string.Button_CANCEL);
                        }
                    } else {
                        sosIcon.setColorFilter(ThemeColors.NORMAL_COLOR);
                        sosText.setTextColor(ThemeColors.NORMAL_COLOR);
                        sosStartTime.setTextColor(ThemeColors.NORMAL_COLOR);

                        if (trackerItem.trackerLocType == 0) {
                            showLocationSettingsDialog();
                        } else {
                            FragmentManager fm = getActivity().getSupportFragmentManager();

                            // The option dialog reports its request code back through
                            // onOptionSelected.
                            if (fm.findFragmentByTag("SSRQDLGFRTMNGA") == null) {
                                sosRequestDialog = SosRequestDialogFragment.newInstance();
                                sosRequestDialog.show(fm, "SSRQDLGFRTMNGA");
                            }
                        }
                    }
                } else if (!trackerInfoReceived) {
                    CustomToast.showLong(J0(), k1(R.string.Try_again_laterD));
                } else {
                    String notAllowed = k1(R.string.Not_Allowed);
                    String firstCpairingWithTheControllerUserIsNecessaryD = k1(R.string.FirstC_pairing_with_controller_user_is_necessaryD);
                    String result = notAllowed + ".\n" + firstCpairingWithTheControllerUserIsNecessaryD;

                    CustomToast.showLong(J0(), result);
                    sosIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
                    sosText.setTextColor(ThemeColors.DISABLED_COLOR);
                    sosStartTime.setTextColor(ThemeColors.DISABLED_COLOR);
                }

                // Remove my button ID from bitMask
                pressedButtonMask = pressedButtonMask & ~4;
                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                if (!servicePeriodExpired && trackerItem != null) {
                    sosIcon.setColorFilter(ThemeColors.NORMAL_COLOR);
                    sosText.setTextColor(ThemeColors.NORMAL_COLOR);
                    sosStartTime.setTextColor(ThemeColors.NORMAL_COLOR);
                }

                // Remove my button ID from bitMask
                pressedButtonMask = pressedButtonMask & ~4;
            }
        } else if (viewId == R.id.RL_TRACK_ME_LAYOUT) {
            if (pressedButtonMask != 0 && pressedButtonMask != 8) {
                return true;
            }

            if (action == MotionEvent.ACTION_DOWN) {
                pressedButtonMask = pressedButtonMask | 8;

                if (!servicePeriodExpired && trackerItem != null) {
                    trackMeIcon.setColorFilter(ThemeColors.PRESSED_COLOR);
                    trackMeText.setTextColor(ThemeColors.PRESSED_COLOR);
                    trackMeEndTime.setTextColor(ThemeColors.PRESSED_COLOR);
                    trackMeInterval.setTextColor(ThemeColors.PRESSED_COLOR);
                }
            } else if (action == MotionEvent.ACTION_UP) {
                if (trackerItem != null && trackerItem.trackerLoginStatus == 1 && !TextUtils.isEmpty(trackerItem.trackerUsername)) {
                    if (servicePeriodExpired) {
                        String notAllowed = k1(R.string.Not_Allowed);
                        String theExtensionOfServicePeriodIsRequiredFromTheControllerUserD = k1(R.string.The_extension_of_service_period_is_required_from_the_controller_userD);
                        String result = notAllowed + ".\n" + theExtensionOfServicePeriodIsRequiredFromTheControllerUserD;

                        CustomToast.showLong(J0(), result);
                        trackMeIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
                        trackMeText.setTextColor(ThemeColors.DISABLED_COLOR);
                        trackMeEndTime.setTextColor(ThemeColors.DISABLED_COLOR);
                        trackMeInterval.setTextColor(ThemeColors.DISABLED_COLOR);
                    } else {
                        // Track Me starts from mode 0 through the setup dialog and ends from mode
                        // 2 through dialog id 2; during SOS the release only restores the colours.
                        switch (trackMode) {
                            case 0:
                                trackMeIcon.setColorFilter(ThemeColors.NORMAL_COLOR);
                                trackMeText.setTextColor(ThemeColors.NORMAL_COLOR);
                                trackMeEndTime.setTextColor(ThemeColors.NORMAL_COLOR);
                                trackMeInterval.setTextColor(ThemeColors.NORMAL_COLOR);

                                if (trackerItem.trackerLocType == 0) {
                                    showLocationSettingsDialog();
                                } else {
                                    int[] trackMeIntvlValues = getResources().getIntArray(R.array.trackMeTimeIntervalValueSet);
                                    // The defaults are element 1 of each value array. onViewCreated and
                                    // TrackerServiceEvent type 2 use the same fallback when the
                                    // stored value is 0.
                                    int trkMeIntrvl = PrefsHelper.getInt2(J0(), "TRK_TRKME_INTRVL", trackMeIntvlValues[1]);
                                    int[] trackMeDrtnValues = getResources().getIntArray(R.array.trackMeDurationValueSet);
                                    int trkMeDrtn = PrefsHelper.getInt2(J0(), "TRK_TRKME_DRTN", trackMeDrtnValues[1]);

                                    FragmentManager fm = getActivity().getSupportFragmentManager();

                                    if (fm.findFragmentByTag("TRKMESTPDLGFRTMNGA") == null) {
                                        // Passes mode 1 with the stored interval, the tracker's
                                        // minimum movement and the stored duration. The choice
                                        // comes back in onIntervalDurationSet.
                                        IntervalDurationSetupDialogFragment.newInstance(1, trkMeIntrvl, trackerItem.rptMinMovInMeter, trkMeDrtn).show(fm, "TRKMESTPDLGFRTMNGA");
                                    }
                                }

                                break;
                            case 2:
                                trackMeIcon.setColorFilter(ThemeColors.NORMAL_COLOR);
                                trackMeText.setTextColor(ThemeColors.NORMAL_COLOR);
                                trackMeEndTime.setTextColor(ThemeColors.NORMAL_COLOR);
                                trackMeInterval.setTextColor(ThemeColors.NORMAL_COLOR);

                                // Dialog id 2; its positive button sends code 12 to a running
                                // service and takes down the Track Me display.
                                if (getActivity().getSupportFragmentManager().findFragmentByTag("TRCKMENDDLGFRGTMNGA") == null) {
                                    trackMeEndDialog = showAlertDialog("TRCKMENDDLGFRGTMNGA", 2, R.string.Confirm, R.string.Are_you_sure_you_want_to_end_Track_MeQ, R.string.Button_END_SENDING, R.string.Button_CANCEL);
                                }

                                break;
                            default:
                                trackMeIcon.setColorFilter(ThemeColors.NORMAL_COLOR);
                                trackMeText.setTextColor(ThemeColors.NORMAL_COLOR);
                                trackMeEndTime.setTextColor(ThemeColors.NORMAL_COLOR);
                                trackMeInterval.setTextColor(ThemeColors.NORMAL_COLOR);
                                break;
                        }
                    }
                } else if (!trackerInfoReceived) {
                    CustomToast.showLong(J0(), k1(R.string.Try_again_laterD));
                } else {
                    String notAllowed = k1(R.string.Not_Allowed);
                    String firstCpairingWithTheControllerUserIsNecessaryD = k1(R.string.FirstC_pairing_with_controller_user_is_necessaryD);
                    String result = notAllowed + ".\n" + firstCpairingWithTheControllerUserIsNecessaryD;

                    CustomToast.showLong(J0(), result);
                    trackMeIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
                    trackMeText.setTextColor(ThemeColors.DISABLED_COLOR);
                    trackMeEndTime.setTextColor(ThemeColors.DISABLED_COLOR);
                    trackMeInterval.setTextColor(ThemeColors.DISABLED_COLOR);
                }

                // Remove my button ID from bitMask
                pressedButtonMask = pressedButtonMask & ~8;

                v.performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                if (!servicePeriodExpired && trackerItem != null) {
                    trackMeIcon.setColorFilter(ThemeColors.NORMAL_COLOR);
                    trackMeText.setTextColor(ThemeColors.NORMAL_COLOR);
                    trackMeEndTime.setTextColor(ThemeColors.NORMAL_COLOR);
                    trackMeInterval.setTextColor(ThemeColors.NORMAL_COLOR);
                }

                // Remove my button ID from bitMask
                pressedButtonMask = pressedButtonMask & ~8;
            }
        }

        // Returning false leaves the event to the view's own handling, as on the other tile paths
        // that do not return earlier.
        return false;
    }

    /**
     * Binds the views and the touch listeners, restores the SOS or Track Me display after
     * recreation, colours the activity's progress circle, starts the permission chain, and points
     * the dialog fields at dialogs that survived recreation.
     */
    @Override
    public void onViewCreated(View vU, Bundle savedInstanceState) {
        super.onViewCreated(vU, savedInstanceState);

        if (J0() == null || C0() == null) return;

        statusText = vU.findViewById(R.id.TV_PROGRESS);
        serviceStatusIcon = vU.findViewById(R.id.IV_SERVICE_STATUS_ICON);
        pairStatusIcon = vU.findViewById(R.id.IV_TRACKER_PAIR_STATUS_ICON);
        gpsStatusIcon = vU.findViewById(R.id.IV_TRACKER_GPS_STATUS_ICON);
        pickMeUpLayout = vU.findViewById(R.id.RL_PICK_ME_UP_LAYOUT);
        pickMeUpLayout.setOnTouchListener(this);
        hereNFineLayout = vU.findViewById(R.id.RL_HERE_N_FINE_LAYOUT);
        hereNFineLayout.setOnTouchListener(this);
        sosLayout = vU.findViewById(R.id.RL_SOS_LAYOUT);
        sosLayout.setOnTouchListener(this);
        trackMeLayout = vU.findViewById(R.id.RL_TRACK_ME_LAYOUT);
        trackMeLayout.setOnTouchListener(this);
        pickMeUpIcon = vU.findViewById(R.id.IV_PICK_ME_UP_ICON);
        hereNFineIcon = vU.findViewById(R.id.IV_HERE_N_FINE_ICON);
        sosIcon = vU.findViewById(R.id.IV_SOS_ICON);
        trackMeIcon = vU.findViewById(R.id.IV_TRACK_ME_ICON);
        pickMeUpText = vU.findViewById(R.id.TV_PICK_ME_UP);
        pickUpTimeText = vU.findViewById(R.id.TV_PICK_UP_TIME);
        pickUpAddressText = vU.findViewById(R.id.TV_PICK_UP_ADDRESS);
        hereNFineText = vU.findViewById(R.id.TV_HERE_N_FINE);
        hereNFineSentTime = vU.findViewById(R.id.TV_HERE_N_FINE_SENT_TIME);
        hereNFineSentAddress = vU.findViewById(R.id.TV_HERE_N_FINE_SENT_ADDRESS);
        sosText = vU.findViewById(R.id.TV_SOS);
        sosStartTime = vU.findViewById(R.id.TV_SOS_START_TIME);
        trackMeText = vU.findViewById(R.id.TV_TRACK_ME);
        trackMeEndTime = vU.findViewById(R.id.TV_TRACK_ME_END_TIME);
        trackMeInterval = vU.findViewById(R.id.TV_TRACK_ME_TIME_INTERVAL);
        pairingStatusText = vU.findViewById(R.id.TV_TRACKER_PAIRING_STATUS);
        gpsStatusText = vU.findViewById(R.id.TV_TRACKER_GPS_STATUS);
        gpsStatusText.setText("");
        gpsStatusText.setVisibility(View.GONE);
        modeStatusText = vU.findViewById(R.id.TV_MODE_STATUS);
        sosSmsStatus = vU.findViewById(R.id.TV_SOS_SMS_STATUS);
        sosSmsStatus.setText("");
        sosSmsStatus.setVisibility(View.GONE);

        // Only a recreated view has saved state. trackMode is restored from it, and everything
        // else is read back from preferences.
        if (savedInstanceState != null) {
            trackMode = savedInstanceState.getInt("TRKFRAGSTEGRY");

            if (trackMode == 2) {
                long trkMeStrtTs = PrefsHelper.getLong2(J0().getApplicationContext(), "TRK_TRKME_STRT_TS", 0L);

                // With no stored start time the labels are not rebuilt, but trackMode stays 2, and
                // onResume still starts the blink.
                if (trkMeStrtTs != 0L) {
                    int trkMeIntrvl = PrefsHelper.getInt2(J0().getApplicationContext(), "TRK_TRKME_INTRVL", 0);

                    // A stored 0 means no value, and element 1 of each array is the default, the
                    // same fallback onTouch uses.
                    if (trkMeIntrvl == 0) {
                        trkMeIntrvl = getResources().getIntArray(R.array.trackMeTimeIntervalValueSet)[1];
                    }

                    int trkMeDrtn = PrefsHelper.getInt2(J0().getApplicationContext(), "TRK_TRKME_DRTN", 0);

                    if (trkMeDrtn == 0) {
                        trkMeDrtn = getResources().getIntArray(R.array.trackMeDurationValueSet)[1];
                    }

                    showTrackMeInProgress(trkMeStrtTs, trkMeIntrvl, trkMeDrtn);
                }
            } else if (trackMode == 1) {
                // The request id is set before showSosInProgress, which reads it to choose the
                // explanation text.
                sosRequestId = PrefsHelper.getInt2(J0().getApplicationContext(), "TRK_SS_RQ_CS_ID", 0);

                long sosStrtTs = PrefsHelper.getLong2(J0().getApplicationContext(), "TRK_SS_STRT_TS", 0L);

                showSosInProgress(sosStrtTs);
            }
        }

        // The activity's floating button is hidden while this screen is shown.
        FloatingActionButton fab = C0().findViewById(R.id.fab);
        fab.hide();

        progressCircle = C0().findViewById(R.id.PB_CIRCLE);

        // API 29 and later use a SRC_IN blend-mode filter; earlier versions use a PorterDuff
        // MULTIPLY filter with the same colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int progColor = ThemeColors.PROGRESS_COLOR;
            progressCircle.getIndeterminateDrawable().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(progColor, BlendModeCompat.SRC_IN));
        } else {
            progressCircle.getIndeterminateDrawable().setColorFilter(ThemeColors.PROGRESS_COLOR, PorterDuff.Mode.MULTIPLY);
        }

        // i counts the missing location permissions. backgroundLocRequired becomes true when fine
        // or coarse is missing, and it selects the foreground request below.
        if (permissionsRequired) {
            int i = 0;
            boolean backgroundLocRequired = false;

            // API 28 and below count only fine and coarse; later versions also count background.
            // For example, on API 30 with fine and coarse granted and background denied, i is 1
            // and backgroundLocRequired is false, so the disclosure is shown.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                i = (ContextCompat.checkSelfPermission(J0(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ? (i + 1) : i;
                i = (ContextCompat.checkSelfPermission(J0(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ? (i + 1) : i;
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                i = (ContextCompat.checkSelfPermission(J0(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ? (i + 1) : i;
                i = (ContextCompat.checkSelfPermission(J0(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ? (i + 1) : i;

                if (i > 0) {
                    backgroundLocRequired = true;
                }

                i = (ContextCompat.checkSelfPermission(J0(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) ? (i + 1) : i;
            } else {
                i = (ContextCompat.checkSelfPermission(J0(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ? (i + 1) : i;
                i = (ContextCompat.checkSelfPermission(J0(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ? (i + 1) : i;

                if (i > 0) {
                    backgroundLocRequired = true;
                }

                i = (ContextCompat.checkSelfPermission(J0(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) ? (i + 1) : i;
            }

            // All location permissions held: on the first run after install the disclosure still
            // appears and firstLaunchPending routes its close to the extra permissions. On later
            // runs the extra permissions are requested directly.
            if (i == 0) {
                if (PrefsHelper.getBoolean2(Parse.getApplicationContext(), "FIRST_MAIN_ACTIVITY_SINCE_INSTALL_FLAG", true)) {
                    showBackgroundLocationDisclosure();
                    firstLaunchPending = true;
                } else {
                    requestAdditionalPermissions();
                }
            } else if (backgroundLocRequired) {
                // Fine or coarse is missing, so the foreground request comes first; its result
                // leads on to the disclosure and the background request.
                requestLocationPermissions();
            } else {
                // Only background is missing, so the disclosure is shown and its close requests
                // background location.
                showBackgroundLocationDisclosure();
            }
        } else {
            // When permissions are not required, the disclosure is shown on the first run only,
            // and its close calls notifyPermissionsChecked.
            if (PrefsHelper.getBoolean2(Parse.getApplicationContext(), "FIRST_MAIN_ACTIVITY_SINCE_INSTALL_FLAG", true)) {
                showBackgroundLocationDisclosure();
            }
        }

        // 기존의 Fragment에 대한 참조 Setting.
        FragmentManager fm = getActivity().getSupportFragmentManager();

        // The FragmentManager restores the dialogs on recreation, and these lookups point the
        // fields at the restored instances, so later remove() calls target the dialog actually
        // shown.
        if (fm.findFragmentByTag("SSRQDLGFRTMNGA") != null) {
            sosRequestDialog = (DialogFragment) fm.findFragmentByTag("SSRQDLGFRTMNGA");
        }

        if (fm.findFragmentByTag("SSMNLNDDLGFRGTMNGTGDLS") != null) {
            sosEndDialog = (DialogFragment) fm.findFragmentByTag("SSMNLNDDLGFRGTMNGTGDLS");
        }

        if (fm.findFragmentByTag("TRCKMENDDLGFRGTMNGA") != null) {
            trackMeEndDialog = (DialogFragment) fm.findFragmentByTag("TRCKMENDDLGFRGTMNGA");
        }

        if (fm.findFragmentByTag("LCTNPRMSSNDLGFRGTMNGTGN") != null) {
            locationPermissionDialog = (DialogFragment) fm.findFragmentByTag("LCTNPRMSSNDLGFRGTMNGTGN");
        }

        if (fm.findFragmentByTag("CRSLCTNPRMSSNDLGFRGTMNGTGN") != null) {
            crossLocationPermissionDialog = (DialogFragment) fm.findFragmentByTag("CRSLCTNPRMSSNDLGFRGTMNGTGN");
        }

        if (fm.findFragmentByTag("CNTCTSPRMSSNDLGFRGTMNGA") != null) {
            contactsPermissionDialog = (DialogFragment) fm.findFragmentByTag("CNTCTSPRMSSNDLGFRGTMNGA");
        }

        if (fm.findFragmentByTag("RDPHNSTTPRMSSNDLGFRGTMNGA") != null) {
            phoneStatePermissionDialog = (DialogFragment) fm.findFragmentByTag("RDPHNSTTPRMSSNDLGFRGTMNGA");
        }

        if (fm.findFragmentByTag("BGLCTNPRMSSNDLGFRGTMNGTGN") != null) {
            backgroundLocationDialog = (DialogFragment) fm.findFragmentByTag("BGLCTNPRMSSNDLGFRGTMNGTGN");
        }

        if (fm.findFragmentByTag("BGLCTNDSCLSRDGFRGTMNGA") != null) {
            documentDialog = (DocumentDialogFragment) fm.findFragmentByTag("BGLCTNDSCLSRDGFRGTMNGA");
        }

        if (fm.findFragmentByTag("ACTRCGNTNPRMSSNDLGFRGTMNGTGN") != null) {
            activityRecognitionDialog = (DialogFragment) fm.findFragmentByTag("ACTRCGNTNPRMSSNDLGFRGTMNGTGN");
        }

        if (fm.findFragmentByTag("PRNGRQRDDRQRDLGFRGTMNGTGNSD") != null) {
            pairingRequiredDialog = (DialogFragment) fm.findFragmentByTag("PRNGRQRDDRQRDLGFRGTMNGTGNSD");
        }

        if (fm.findFragmentByTag("MCKLCTNANDNGDLGFRGTMNGTGNSD") != null) {
            mockLocationDialog = (DialogFragment) fm.findFragmentByTag("MCKLCTNANDNGDLGFRGTMNGTGNSD");
        }

        if (fm.findFragmentByTag("PRNGRQRCVDDLGFRGTMNGTGNSD") != null) {
            pairingRequestDialog = (DialogFragment) fm.findFragmentByTag("PRNGRQRCVDDLGFRGTMNGTGNSD");
        }

        if (fm.findFragmentByTag("HRNDFNDLGFRGTMGNTGEDE") != null) {
            sendLocationDialog = (DialogFragment) fm.findFragmentByTag("HRNDFNDLGFRGTMGNTGEDE");
        }

        if (fm.findFragmentByTag("MPTNCRPTDGMEAKDLGTMNGTGKD") != null) {
            tokenDialog = (DialogFragment) fm.findFragmentByTag("MPTNCRPTDGMEAKDLGTMNGTGKD");
        }
    }

    /**
     * Called with the latest tracker record, or null when the device is not paired. It may start
     * TrackerReportService, ends SOS or Track Me when the service is not allowed, and sets the
     * service, pairing and GPS icons, the status line and the tile colours. It finally refreshes
     * the loaders once they are active.
     */
    public void updateTrackerItem(TrackerItem item, boolean permitFeature) {
        if (getActivity() == null || getContext() == null) return;

        MainActivity mainActivity = (MainActivity) C0();

        mainActivity.isDataLoaded();
        // Tracker info counts as received even for a null item, which changes the touch toasts and
        // the loader filter.
        trackerInfoReceived = true;

        // Only the first non-null item with the feature permitted sends the 20/1 start intent, and
        // only while the period is not expired. Later calls skip it because trackerItem is already
        // set.
        if (item != null && this.trackerItem == null && permitFeature) {
            boolean expired;

            // An exception from the expiry check counts as not expired here.
            try {
                expired = item.isServicePeriodExpired();
            } catch (Exception e) {
                e.printStackTrace();
                expired = false;
            }

            if (!expired) {
                Intent intent = new Intent(J0(), TrackerReportService.class);

                intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 1);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    C0().startForegroundService(intent);
                } else {
                    C0().startService(intent);
                }
            }
        }

        this.trackerItem = item;

        if (item != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();

            // The dialog is checked by tag but handled through pairingRequiredDialog; onViewCreated keeps
            // that field pointed at the same instance.
            if (fm.findFragmentByTag("PRNGRQRDDRQRDLGFRGTMNGTGNSD") != null) {
                fm.beginTransaction()
                        .remove(pairingRequiredDialog)
                        .commit();
            }

            // Any non-null item retires the pairing-required prompt.
            showPairingPrompt = false;

            // Login status 2 returns before the icons and colours are updated and before the
            // loader refresh at the end.
            if (this.trackerItem.trackerLoginStatus == 2) return;

            boolean billingRemoved = false;

            // A billing pairing state of 2 hides the service icon and shows the clear icon with
            // the withdrawn-account message.
            if (this.trackerItem.billingData.getPairingState() == 2) {
                billingRemoved = true;
            }

            // If the check throws, servicePeriodExpired keeps its previous value.
            try {
                servicePeriodExpired = this.trackerItem.isServicePeriodExpired();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Expiry, withdrawal or a suppressed start each end a running mode on screen and grey
            // the service icon. In mode 0 the status shows SOS in progress only while the
            // telephony service is running.
            if (servicePeriodExpired || billingRemoved || serviceStartSuppressed) {
                switch (trackMode) {
                    case 0:
                        boolean sosProgress = AppUtils.isServiceRunning(J0(), SosTelephonyService.class);

                        if (sosProgress) {
                            statusText.setText(k1(R.string.SOS_In_Progress));
                        }

                        break;
                    case 1:
                        endSosMode();
                        trackMode = 0;
                        break;
                    case 2:
                        endTrackMeMode();
                        trackMode = 0;
                        break;
                }

                serviceStatusIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
                serviceStatusIcon.setImageResource(R.drawable.ic_verified_user_24dp);
                serviceStatusIcon.setVisibility(View.VISIBLE);
            } else {
                // If the service is not running it is started without extras, and
                // serviceStartPending makes the next TrackerServiceEvent type 1 send the code-1
                // intent.
                if (!AppUtils.isServiceRunning(J0(), TrackerReportService.class)) {
                    Intent intent = new Intent(J0(), TrackerReportService.class);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        J0().startForegroundService(intent);
                    } else {
                        J0().startService(intent);
                    }

                    serviceStartPending = true;
                }

                // The service icon is hidden inside the permitted weekday and time range and shows
                // a warning icon outside it.
                if (this.trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                    serviceStatusIcon.setVisibility(View.GONE);
                } else {
                    serviceStatusIcon.setColorFilter(ThemeColors.WARNING_ICON_COLOR);
                    serviceStatusIcon.setImageResource(R.drawable.ic_visibility_off_24dp);
                    serviceStatusIcon.setVisibility(View.VISIBLE);
                }
            }

            if (billingRemoved) {
                pairStatusIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
                pairStatusIcon.setImageResource(R.drawable.ic_clear_24dp);

                showPairingStatus(k1(R.string.You_are_no_longer_available_because_you_have_withdrawn_the_accountD));

                serviceStatusIcon.setVisibility(View.GONE);
            } else {
                // Login status 0 shows the must-pair message. Status 1 with a username shows the
                // link icon and the expiry, interval or out-of-range text; status 1 without a
                // username shows an account icon and no status line.
                switch (this.trackerItem.trackerLoginStatus) {
                    case 0:
                        pairStatusIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
                        pairStatusIcon.setImageResource(R.drawable.ic_link_24dp);

                        showPairingStatus(k1(R.string.SENTENCE_FirstC_you_must_receive_the_pairing_request_from_controller_userC_accept_it));

                        serviceStatusIcon.setVisibility(View.GONE);
                        break;
                    case 1:
                        if (!TextUtils.isEmpty(this.trackerItem.trackerUsername)) {
                            pairStatusIcon.setColorFilter(ThemeColors.ACTIVE_ICON_COLOR);
                            pairStatusIcon.setImageResource(R.drawable.ic_link_24dp);

                            if (servicePeriodExpired) {
                                showPairingStatus(k1(R.string.SENTENCE_The_service_period_for_your_device_has_expiredD_To_keep_using));
                            } else {
                                if (this.trackerItem.allowedDayTime.isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()) {
                                    if (trackMode == 0) {
                                        String trxBaseCtx;
                                        String infoMessage;

                                        if (this.trackerItem.trackerLocType != 0) {
                                            int enfTrkTmItvl = PrefsHelper.getInt2(J0().getApplicationContext(), "ENF_TRK_TIME_INTERVAL", 0);

                                            if (enfTrkTmItvl > 0 && this.trackerItem.enfTrkExpTS != 0L && this.trackerItem.enfTrkExpTS > System.currentTimeMillis()) {
                                                trxBaseCtx = getIntervalDescription(enfTrkTmItvl) + "\n" + k1(R.string.The_current_route_tracking_mode_is_in_progressD) + "( ~ " + AppUtils.formatDateShort(J0(), this.trackerItem.enfTrkExpTS) + ")";
                                            } else {
                                                trxBaseCtx = getIntervalDescription(this.trackerItem.rptTmIntvlInSec);
                                            }

                                            infoMessage = trxBaseCtx + "\n\n" + k1(R.string.Check_all_your_location_transfer_records_from_the_BLocation_Transfer_RecordsB_toolbar_menuD);
                                        } else {
                                            infoMessage = k1(R.string.Location_is_turned_OFFD);
                                        }

                                        if (!TextUtils.isEmpty(infoMessage)) {
                                            showPairingStatus(infoMessage);
                                        } else {
                                            hidePairingStatus();
                                        }
                                    }
                                } else {
                                    if (trackMode == 0) {
                                        showPairingStatus(k1(R.string.SENTENCE_Your_location_is_not_currently_recognized_by_controller_userD));
                                    }
                                }
                            }
                        } else {
                            pairStatusIcon.setColorFilter(ThemeColors.ACTIVE_ICON_COLOR);
                            pairStatusIcon.setImageResource(R.drawable.ic_account_box_24dp);

                            hidePairingStatus();
                        }

                        break;
                    case 2:
                        pairStatusIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
                        pairStatusIcon.setImageResource(R.drawable.ic_account_box_24dp);

                        hidePairingStatus();
                        break;
                }
            }

            gpsStatusIcon.setVisibility(View.VISIBLE);

            // trackerLocType chooses the GPS icon and hint: 0 location off, 1 and 3 advise another
            // locating method, 2 and 5 add the Wi-Fi-disabled note, and 4 needs no hint. Other
            // values leave the previous icon and hint.
            switch (this.trackerItem.trackerLocType) {
                case 0:
                    gpsStatusIcon.setImageResource(R.drawable.ic_location_off_24dp);
                    gpsStatusIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
                    gpsStatusText.setText(R.string.To_get_the_correct_location_for_your_safetyCOMMA_turn_on_the_locationD);
                    gpsStatusText.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    gpsStatusIcon.setImageResource(R.drawable.ic_location_wifi_24dp);
                    gpsStatusIcon.setColorFilter(ThemeColors.ACTIVE_ICON_COLOR);
                    gpsStatusText.setText(R.string.To_get_even_correct_outdoor_location_for_your_safetyCOMMA_set_the_locating_method_to_GPSCOMMA_WiFi_and_mobile_networksD);
                    gpsStatusText.setVisibility(View.VISIBLE);
                    break;
                case 2: {
                    gpsStatusIcon.setImageResource(R.drawable.ic_portable_wifi_off_24dp);
                    gpsStatusIcon.setColorFilter(ThemeColors.ACTIVE_ICON_COLOR);
                    String text = k1(R.string.To_get_even_correct_outdoor_location_for_your_safetyCOMMA_set_the_locating_method_to_GPSCOMMA_WiFi_and_mobile_networksD) + "\n" + k1(R.string.SENTENCE_Both_Wi_Fi_and_the_Wi_Fi_scanning_of_location_were_set_to_disabled);
                    gpsStatusText.setText(text);
                    gpsStatusText.setVisibility(View.VISIBLE);
                    break;
                }
                case 3:
                    gpsStatusIcon.setImageResource(R.drawable.ic_location_gps_24dp);
                    gpsStatusIcon.setColorFilter(ThemeColors.ACTIVE_ICON_COLOR);
                    gpsStatusText.setText(R.string.To_get_even_indoor_location_for_your_safetyCOMMA_set_the_locating_method_to_GPSCOMMA_WiFi_and_mobile_networksD);
                    gpsStatusText.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    gpsStatusIcon.setImageResource(R.drawable.ic_gps_fixed_24dp);
                    gpsStatusIcon.setColorFilter(ThemeColors.ACTIVE_ICON_COLOR);
                    gpsStatusText.setVisibility(View.GONE);
                    break;
                case 5: {
                    gpsStatusIcon.setImageResource(R.drawable.ic_gps_off_24dp);
                    gpsStatusIcon.setColorFilter(ThemeColors.ACTIVE_ICON_COLOR);
                    String text = k1(R.string.SENTENCE_Both_Wi_Fi_and_the_Wi_Fi_scanning_of_location_were_set_to_disabled);
                    gpsStatusText.setText(text);
                    gpsStatusText.setVisibility(View.VISIBLE);
                    break;
                }
            }

            pickMeUpIcon.setColorFilter(ThemeColors.NORMAL_COLOR);
            pickMeUpText.setTextColor(ThemeColors.NORMAL_COLOR);
            pickUpTimeText.setTextColor(ThemeColors.NORMAL_COLOR);
            pickUpAddressText.setTextColor(ThemeColors.NORMAL_COLOR);

            // Pick Me Up is set to the normal colour for a paired item regardless of expiry; the
            // other three grey out when the period has expired or the account was withdrawn.
            if (!servicePeriodExpired && !billingRemoved) {
                hereNFineIcon.setColorFilter(ThemeColors.NORMAL_COLOR);
                hereNFineText.setTextColor(ThemeColors.NORMAL_COLOR);
                hereNFineSentTime.setTextColor(ThemeColors.NORMAL_COLOR);
                hereNFineSentAddress.setTextColor(ThemeColors.NORMAL_COLOR);
                sosIcon.setColorFilter(ThemeColors.NORMAL_COLOR);
                sosText.setTextColor(ThemeColors.NORMAL_COLOR);
                sosStartTime.setTextColor(ThemeColors.NORMAL_COLOR);
                trackMeIcon.setColorFilter(ThemeColors.NORMAL_COLOR);
                trackMeText.setTextColor(ThemeColors.NORMAL_COLOR);
                trackMeEndTime.setTextColor(ThemeColors.NORMAL_COLOR);
                trackMeInterval.setTextColor(ThemeColors.NORMAL_COLOR);
            } else {
                hereNFineIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
                hereNFineText.setTextColor(ThemeColors.DISABLED_COLOR);
                hereNFineSentTime.setTextColor(ThemeColors.DISABLED_COLOR);
                hereNFineSentAddress.setTextColor(ThemeColors.DISABLED_COLOR);
                sosIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
                sosText.setTextColor(ThemeColors.DISABLED_COLOR);
                sosStartTime.setTextColor(ThemeColors.DISABLED_COLOR);
                trackMeIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
                trackMeText.setTextColor(ThemeColors.DISABLED_COLOR);
                trackMeEndTime.setTextColor(ThemeColors.DISABLED_COLOR);
                trackMeInterval.setTextColor(ThemeColors.DISABLED_COLOR);
            }
        } else {
            // Null item: the screen is reset to the unpaired look and any running mode is taken
            // down.
            this.trackerItem = null;
            servicePeriodExpired = false;
            statusText.setText("");
            serviceStatusIcon.setVisibility(View.GONE);

            pairStatusIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
            pairStatusIcon.setImageResource(R.drawable.ic_link_24dp);

            // While an SOS request is pending, its please-wait text is left alone.
            if (!sosPending) {
                String pairingRequired = k1(R.string.SENTENCE_FirstC_you_must_receive_the_pairing_request_from_controller_userC_accept_it);

                boolean pairingRequestReceived = hasPairingRequestNotification();

                if (pairingRequestReceived) {
                    String msg = k1(R.string.SENTENCE_Pairing_request_was_received);
                    CustomToast.showLong(J0(), msg);
                    showPairingStatus(msg);

                    showPairingPrompt = false;
                } else {
                    showPairingStatus(pairingRequired);
                }

                FragmentManager fm = getActivity().getSupportFragmentManager();

                // The pairing-required dialog (id 6) is skipped while a fragment tagged
                // DCMNTDGSVCNTFATNFRGTMNGA exists or MainActivity holds its server-preparing or
                // wrong-install dialog, and also while either pairing dialog is already up.
                if (showPairingPrompt && fm.findFragmentByTag("DCMNTDGSVCNTFATNFRGTMNGA") == null && ((MainActivity) getActivity()).serverPreparingDialog == null && ((MainActivity) getActivity()).wrongInstallDialog == null) {
                    if (fm.findFragmentByTag("PRNGRQRCVDDLGFRGTMNGTGNSD") == null && fm.findFragmentByTag("PRNGRQRDDRQRDLGFRGTMNGTGNSD") == null) {
                        pairingRequiredDialog = showAlertDialog("PRNGRQRDDRQRDLGFRGTMNGTGNSD", 6, R.string.Pairing_Required, R.string.SENTENCE_FirstC_you_must_receive_the_pairing_request_from_controller_userC_accept_it, R.string.Button_OK, 0);
                    }

                    // The flag is cleared even when the inner check skipped the dialog because
                    // another pairing dialog was showing.
                    showPairingPrompt = false;
                }
            }

            gpsStatusIcon.setVisibility(View.GONE);
            gpsStatusText.setVisibility(View.GONE);

            // A null item also takes down SOS or Track Me on screen, without sending any service
            // intent.
            switch (trackMode) {
                case 1:
                    endSosMode();
                    trackMode = 0;
                    break;
                case 2:
                    endTrackMeMode();
                    trackMode = 0;
                    break;
            }

            pickMeUpIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
            pickUpTimeText.setTextColor(ThemeColors.DISABLED_COLOR);
            pickUpAddressText.setTextColor(ThemeColors.DISABLED_COLOR);
            pickMeUpText.setTextColor(ThemeColors.DISABLED_COLOR);
            hereNFineIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
            hereNFineText.setTextColor(ThemeColors.DISABLED_COLOR);
            hereNFineSentTime.setTextColor(ThemeColors.DISABLED_COLOR);
            hereNFineSentAddress.setTextColor(ThemeColors.DISABLED_COLOR);
            sosIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
            sosText.setTextColor(ThemeColors.DISABLED_COLOR);
            sosStartTime.setTextColor(ThemeColors.DISABLED_COLOR);
            trackMeIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
            trackMeText.setTextColor(ThemeColors.DISABLED_COLOR);
            trackMeEndTime.setTextColor(ThemeColors.DISABLED_COLOR);
            trackMeInterval.setTextColor(ThemeColors.DISABLED_COLOR);
        }

        // Refreshes only after the first cursor; before that, onResume has already issued the initial
        // loads.
        if (loaderActive) {
            LoaderManager.getInstance(this).restartLoader(100, null, this);
            LoaderManager.getInstance(this).restartLoader(101, null, this);
            LoaderManager.getInstance(this).restartLoader(102, null, this);
            LoaderManager.getInstance(this).restartLoader(103, null, this);
        }
    }

    /**
     * pairingStatusText is null until onViewCreated binds it, so early callers are ignored.
     */
    private void hidePairingStatus() {
        if (pairingStatusText != null) {
            pairingStatusText.removeCallbacks(statusMessageRunnable);
            pairingStatusText.setText("");
            pairingStatusText.setVisibility(View.GONE);
        }
    }

    /**
     * Removes any pending statusMessageRunnable first, so it cannot overwrite the new message.
     * Like hidePairingStatus, it does nothing before the view is bound.
     */
    private void showPairingStatus(String message) {
        if (pairingStatusText != null) {
            pairingStatusText.setVisibility(View.VISIBLE);
            pairingStatusText.removeCallbacks(statusMessageRunnable);
            pairingStatusText.setText(message);
        }
    }

    /**
     * Recomputes the status line from the current state: the pairing prompt when unpaired with no
     * SOS pending, the expiry text, or in mode 0 the report-interval description. Other modes hide
     * the line. showPairingStatus, hidePairingStatus and onDestroy remove it from the label's
     * queue.
     */
    private final Runnable statusMessageRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null || getContext() == null) return;

            // Unpaired with no SOS pending: the text depends on whether a pairing-request
            // notification is present.
            if (trackerItem == null && !sosPending) {
                if (hasPairingRequestNotification()) {
                    pairingStatusText.setText(k1(R.string.SENTENCE_Pairing_request_was_received));
                } else {
                    pairingStatusText.setText(k1(R.string.SENTENCE_FirstC_you_must_receive_the_pairing_request_from_controller_userC_accept_it));
                }

                pairingStatusText.setVisibility(View.VISIBLE);

                return;
            }

            if (servicePeriodExpired) {
                pairingStatusText.setText(k1(R.string.SENTENCE_The_service_period_for_your_device_has_expiredD_To_keep_using));
                pairingStatusText.setVisibility(View.VISIBLE);

                return;
            }

            if (trackMode == 0) {
                if (trackerItem == null) return;

                String infoMessage;

                if (trackerItem.trackerLocType != 0) {
                    String trxBaseCtx;
                    int enfTrkTmItvl = PrefsHelper.getInt2(J0().getApplicationContext(), "ENF_TRK_TIME_INTERVAL", 0);

                    if (enfTrkTmItvl > 0 && trackerItem.enfTrkExpTS != 0L && trackerItem.enfTrkExpTS > System.currentTimeMillis()) {
                        trxBaseCtx = getIntervalDescription(enfTrkTmItvl) + "\n" + k1(R.string.The_current_route_tracking_mode_is_in_progressD) + "( ~ " + AppUtils.formatDateShort(J0(), trackerItem.enfTrkExpTS) + ")";
                    } else {
                        trxBaseCtx = getIntervalDescription(trackerItem.rptTmIntvlInSec);
                    }

                    infoMessage = trxBaseCtx + "\n\n" + k1(R.string.Check_all_your_location_transfer_records_from_the_BLocation_Transfer_RecordsB_toolbar_menuD);
                } else {
                    infoMessage = k1(R.string.Location_is_turned_OFFD);
                }

                if (!TextUtils.isEmpty(infoMessage)) {
                    pairingStatusText.setText(infoMessage);
                    pairingStatusText.setVisibility(View.VISIBLE);
                } else {
                    pairingStatusText.setText("");
                    pairingStatusText.setVisibility(View.GONE);
                }
            } else {
                pairingStatusText.setText("");
                pairingStatusText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Builds a cursor over the waypoint provider for one of four ids, each asking for one sent
     * record of a single cause, limited to the current tracker once its objectId is known. An
     * unknown id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = "";
        String trackerSelection = "";
        String interval = "datetime DESC LIMIT 1";
        // Start of yesterday. If today starts at T, records with datetime at or after T −
        // 86,400,000 ms qualify.
        long applicableMaxTS = AppUtils.startOfToday() - TimeUnit.DAYS.toMillis(1L);

        // The objectId is quoted with sqlEscapeString before it goes into the selection string.
        if (trackerInfoReceived && trackerItem != null && !TextUtils.isEmpty(trackerItem.objectId)) {
            trackerSelection = "trackeritemobjectid=" + DatabaseUtils.sqlEscapeString(trackerItem.objectId);
        }

        // Pickup (cause 4) filters on cause_ext, which onLoadFinished reads as the pickup time,
        // against a cut-off 30 minutes back, and takes the earliest match. For example, at now = N
        // the cut-off is N − 1,800,000 ms.
        if (id == 100) {
            long availableMaxTS = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(30L);
            selection = "cause=4 AND sent=1 AND cause_ext>='" + availableMaxTS + "'";
            interval = "cause_ext ASC LIMIT 1";
        } else if (id == 101) {
            // Causes 3, 5 and 6 take the newest sent record since the start of yesterday, through
            // the default "datetime DESC LIMIT 1" order.
            selection = "cause=3 AND sent=1 AND datetime>=" + applicableMaxTS;
        } else if (id == 102) {
            selection = "cause=5 AND sent=1 AND datetime>=" + applicableMaxTS;
        } else if (id == 103) {
            selection = "cause=6 AND sent=1 AND datetime>=" + applicableMaxTS;
        }

        if (!TextUtils.isEmpty(selection)) {
            if (!TextUtils.isEmpty(trackerSelection)) {
                selection = selection + " AND " + trackerSelection;
            }

            // Without an activity no loader is created and null is returned.
            if (getActivity() != null) {
                return new CursorLoader(C0(), WaypointContentUri.contentUri, DatabaseColumns.locationColumns, selection, null, interval);
            }
        }

        return null;
    }

    /**
     * Fills the four button labels from loaders 100 to 103. Every delivered cursor, even an empty
     * one, sets loaderActive. From then on onResume, updateTrackerItem and the time-tick receiver
     * refresh through e instead of c.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (getActivity() == null || getContext() == null) return;

        if (cursor == null) return;

        int id = loader.getId();

        if (id == 100) {
            String pickUpTimeString = k1(R.string.Pickup_Time);
            String pickUpAddressString = k1(R.string.Pickup_Address);

            // LIMIT 1 yields at most one row; an empty cursor shows the placeholder labels.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                WayPoint wayPoint = WayPoint.fromCursor(cursor);

                // An empty causeExtra also shows the placeholders; otherwise it is parsed as a
                // time in ms.
                if (!TextUtils.isEmpty(wayPoint.causeExtra)) {
                    long pickupTimeLong = Long.parseLong(wayPoint.causeExtra);

                    String rltvDateTime = AppUtils.formatRelativeTime(J0(), pickupTimeLong);

                    pickUpTimeText.setText(rltvDateTime);
                    pickUpAddressText.setText(wayPoint.address);
                } else {
                    pickUpTimeText.setText(pickUpTimeString);
                    pickUpAddressText.setText(pickUpAddressString);
                }
            } else {
                pickUpTimeText.setText(pickUpTimeString);
                pickUpAddressText.setText(pickUpAddressString);
            }
        } else if (id == 101) {
            String sentTimeString = k1(R.string.Sent_Time);
            String sentAddressString = k1(R.string.Sent_Address);

            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                WayPoint wayPoint = WayPoint.fromCursor(cursor);

                // A future time stamp shows the placeholders instead of a relative time.
                if (wayPoint.timeStamp <= System.currentTimeMillis()) {
                    String rltvDateTime = AppUtils.formatRelativeTime(J0(), wayPoint.timeStamp);

                    hereNFineSentTime.setText(rltvDateTime);
                    hereNFineSentAddress.setText(wayPoint.address);
                } else {
                    hereNFineSentTime.setText(sentTimeString);
                    hereNFineSentAddress.setText(sentAddressString);
                }
            } else {
                hereNFineSentTime.setText(sentTimeString);
                hereNFineSentAddress.setText(sentAddressString);
            }
        } else if (id == 102) {
            // Loaders 102 and 103 use their cursor only as a refresh signal. The SOS start and
            // Track Me end come from preferences, and only while the matching mode runs.
            if (trackMode == 1) {
                long sosStrtTs = PrefsHelper.getLong2(J0().getApplicationContext(), "TRK_SS_STRT_TS", 0L);

                if (sosStrtTs != 0L && sosStrtTs <= System.currentTimeMillis()) {
                    String rltvDateTime = AppUtils.formatRelativeTime(J0(), sosStrtTs);
                    rltvDateTime += "~";

                    sosStartTime.setText(rltvDateTime);
                } else {
                    sosStartTime.setText("");
                }
            }
        } else if (id == 103) {
            if (trackMode == 2) {
                long trkMeStrtTs = PrefsHelper.getLong2(J0().getApplicationContext(), "TRK_TRKME_STRT_TS", 0L);
                int trkMeDrtn = PrefsHelper.getInt2(J0().getApplicationContext(), "TRK_TRKME_DRTN", 0);
                // Same end computation as in showTrackMeInProgress. With nothing stored both
                // values are 0, the end is 0 and the label is cleared.
                long trkMeEndTs = trkMeStrtTs + TimeUnit.SECONDS.toMillis(trkMeDrtn);

                if (trkMeEndTs != 0L && trkMeEndTs >= System.currentTimeMillis()) {
                    String rltvDateTime = "~ " + AppUtils.formatRelativeTime(getContext(), trkMeEndTs);
                    trackMeEndTime.setText(rltvDateTime);
                } else {
                    trackMeEndTime.setText("");
                }
            }
        }

        loaderActive = true;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        loader.getId();
    }

    public boolean isFeatureLocked() {
        return false;
    }

    /**
     * Takes effect on the next updateTrackerItem call, where it counts like an expired period.
     */
    public void suppressServiceStart() {
        serviceStartSuppressed = true;
    }

    public static TrackerItselfFragment newInstance() {
        return new TrackerItselfFragment();
    }

    /**
     * Adds the dialog by tag with commitAllowingStateLoss, so it can be added even after the state
     * is saved, for example from a permission callback. dialog_id is the value the listener
     * callbacks receive, and a neutral_button of 0 is passed on unchanged.
     */
    private DialogFragment showAlertDialog(String dialog_tag, int dialog_id, int title, int message, int positive_button, int neutral_button) {
        RotateFreeAlertDialogFragment pd = RotateFreeAlertDialogFragment.newResourceInstance(dialog_id, title, message, positive_button, neutral_button);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        ft.add(pd, dialog_tag);
        ft.commitAllowingStateLoss();

        return pd;
    }

    /**
     * Same as showAlertDialog but with ready-made strings, as used for the pairing request whose
     * message is built at run time.
     */
    private DialogFragment showTextAlertDialog(String dialog_tag, int dialog_id, String title, String message, String positive_button, String neutral_button) {
        RotateFreeAlertDialogFragment pd = RotateFreeAlertDialogFragment.newTextInstance(dialog_id, title, message, positive_button, neutral_button);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        ft.add(pd, dialog_tag);
        ft.commitAllowingStateLoss();

        return pd;
    }

    /**
     * Runs from onResume after the user returns from the settings page opened by a denial dialog. It
     * picks up the permission sequence from its current state.
     */
    private void recheckPermissions() {
        if (getContext() == null) return;

        if (!permissionsRequired) return;

        // For example, on API 30 with fine granted, coarse denied and background denied,
        // missingCount is 2 and foregroundMissing is true, so the foreground request runs.
        int missingCount;
        boolean foregroundMissing = false;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            missingCount = (ContextCompat.checkSelfPermission(J0(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ? 1 : 0;
            missingCount = (ContextCompat.checkSelfPermission(J0(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ? (missingCount + 1) : missingCount;
        } else {
            missingCount = (ContextCompat.checkSelfPermission(J0(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ? 1 : 0;
            missingCount = (ContextCompat.checkSelfPermission(J0(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ? (missingCount + 1) : missingCount;

            if (missingCount > 0) {
                foregroundMissing = true;
            }

            missingCount = (ContextCompat.checkSelfPermission(J0(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) ? (missingCount + 1) : missingCount;
        }

        // Same order as in onViewCreated. When every location permission is held, the extra permissions are
        // next. When fine or coarse is missing, foreground location is requested. Otherwise
        // background location is requested, which exists only from API 29.
        if (missingCount == 0) {
            requestAdditionalPermissions();
        } else if (foregroundMissing) {
            requestLocationPermissions();
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            requestLocationPermissions();
        } else {
            requestBackgroundLocationPermission();
        }
    }

    /**
     * Asks only for the location permissions not yet held. With both held nothing is launched and
     * the chain stops at this step.
     */
    private void requestLocationPermissions() {
        if (getContext() == null) return;

        if (!permissionsRequired) return;

        ArrayList<String> permissionList = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(J0(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(J0(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (!permissionList.isEmpty()) {
            locationPermissionLauncher.launch(permissionList.toArray(new String[0]));
        }
    }

    /**
     * Does nothing below API 29, where this permission does not exist, or when it is already held.
     */
    private void requestBackgroundLocationPermission() {
        if (getContext() == null) return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;

        ArrayList<String> permissionList = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(J0(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        if (!permissionList.isEmpty()) {
            backgroundPermissionLauncher.launch(permissionList.toArray(new String[0]));
        }
    }

    /**
     * Last step of the chain: contacts, the phone permission and activity recognition. When all
     * are held it goes straight to notifyPermissionsChecked; otherwise permissionsLauncher handles
     * the result.
     */
    private void requestAdditionalPermissions() {
        if (getContext() == null) return;

        if (!permissionsRequired) return;

        ArrayList<String> permissionList = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(J0(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_CONTACTS);
        }

        // READ_PHONE_NUMBERS is requested above API 29, so API 29 itself still asks for
        // READ_PHONE_STATE.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(J0(), Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_PHONE_NUMBERS);
            }
        } else {
            if (ContextCompat.checkSelfPermission(J0(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_PHONE_STATE);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(J0(), Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACTIVITY_RECOGNITION);
            }
        } else {
            if (ContextCompat.checkSelfPermission(J0(), "com.google.android.gms.permission.ACTIVITY_RECOGNITION") != PackageManager.PERMISSION_GRANTED) {
                permissionList.add("com.google.android.gms.permission.ACTIVITY_RECOGNITION");
            }
        }

        if (!permissionList.isEmpty()) {
            permissionsLauncher.launch(permissionList.toArray(new String[0]));
        } else {
            notifyPermissionsChecked();
        }
    }

    /**
     * Shows document dialog variant 16 unless one with its tag exists. Its right button and its
     * dismissal come back as id 16.
     */
    private void showBackgroundLocationDisclosure() {
        if (getActivity() == null) return;

        MyApplication myApplication = (MyApplication) C0().getApplicationContext();

        FragmentManager fm = getActivity().getSupportFragmentManager();

        if (fm.findFragmentByTag("BGLCTNDSCLSRDGFRGTMNGA") == null) {
            documentDialog = DocumentDialogFragment.newInstanceWithVariant(16, true, myApplication.getOperationMode());
            documentDialog.show(fm, "BGLCTNDSCLSRDGFRGTMNGA");
        }
    }

    /**
     * Continues the chain after the disclosure. When permissions are not required it finishes; on
     * a first launch it requests the extra permissions; on API 28 and below it requests foreground
     * location; otherwise it requests background location. onDialogDismissed makes the same
     * decision.
     */
    @Override
    public void onRightButtonClick(int id_int) {
        if (id_int == 16) {
            if (!permissionsRequired) {
                notifyPermissionsChecked();
            } else if (firstLaunchPending) {
                requestAdditionalPermissions();
                firstLaunchPending = false;
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                requestLocationPermissions();
            } else {
                requestBackgroundLocationPermission();
            }
        }
    }

    /**
     * Cancelling dialog 3, 4 or 13 shows the cannot-work-without-permission toast and exits the
     * activity.
     */
    @Override
    public void onCancel(int id_int) {
        if (getActivity() == null) return;

        if (id_int == 3 || id_int == 4 || id_int == 13) {
            CustomToast.showLong(J0(), k1(R.string.The_app_is_unable_to_function_without_the_permissionD));
            ((MainActivity) getActivity()).exitActivity();
        }
    }

    @Override
    public void onNegative(int id_int) {
        if (getActivity() == null) return;
    }

    /**
     * The second button of the alert dialogs. For ids 3, 4 and 13 it exits. For the pairing
     * request (id 7), where it is the reject button, it cancels the notification and sends result
     * 3 to the sender, provided the app has a username and user object id.
     */
    @Override
    public void onNeutral(int id_int) {
        if (getActivity() == null || getContext() == null) return;

        if (id_int == 3 || id_int == 4 || id_int == 13) {
            CustomToast.showLong(J0(), k1(R.string.The_app_is_unable_to_function_without_the_permissionD));
            ((MainActivity) getActivity()).exitActivity();
        } else if (id_int == 7) {
            cancelPairingNotification();

            MyApplication myApplication = (MyApplication) (J0().getApplicationContext());
            String myUsername = myApplication.getUsername();
            String myUserObjectId = myApplication.getUserObjectId();

            if (!TextUtils.isEmpty(myUsername) && !TextUtils.isEmpty(myUserObjectId)) {
                ParseDotComApi2 apiClient = new ParseDotComApi2();

                apiClient.sendPairingResultPush(getContext(), pairingData.getCity(), pairingData.getState(), pairingData.getPostalCode(), pairingData.getCountry(), 3);
            }
        }
    }

    @Override
    public void onLeftButtonClick(int id_int) {

    }

    /**
     * Positive button by dialog id: 1 ends SOS, 2 ends Track Me, 3, 4, 5, 11, 13 and 14 open the
     * app settings, 7 accepts pairing, 8 sends the current location and 9 exits.
     */
    @Override
    public void onPositive(int id_int) {
        if (getActivity() == null || getContext() == null) return;

        switch (id_int) {
            case 1:
                // The service gets code 8 only when it is running. The screen leaves SOS either
                // way, and the code-57 notification is cleared.
                if (AppUtils.isServiceRunning(J0(), TrackerReportService.class)) {
                    Intent intent = new Intent(J0(), TrackerReportService.class);

                    intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                    intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 8);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        C0().startForegroundService(intent);
                    } else {
                        C0().startService(intent);
                    }
                }

                endSosMode();
                trackMode = 0;
                AppUtils.cancelTrackerNotification(getContext(), 57, (TrackerItem) null);

                break;
            case 2:
                if (AppUtils.isServiceRunning(J0(), TrackerReportService.class)) {
                    Intent intent = new Intent(J0(), TrackerReportService.class);

                    intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                    // Code 12 is the same intent that TrackerServiceEvent type 9 sends before
                    // taking down Track Me.
                    intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 12);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        C0().startForegroundService(intent);
                    } else {
                        C0().startService(intent);
                    }
                }

                endTrackMeMode();
                trackMode = 0;

                break;
            case 3:
            case 4:
            case 5:
            case 11:
            case 13:
            case 14: {
                // The permission dialogs open this app's details page. settingsReturned makes onResume
                // run recheckPermissions when the fragment resumes.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                // A package: URI selects this app's own details page.
                Uri uri = Uri.fromParts("package", C0().getPackageName(), null);
                intent.setData(uri);

                startActivity(intent);
                settingsReturned = true;

                break;
            }
            case 7: {
                cancelPairingNotification();

                MyApplication myApplication = (MyApplication) (J0().getApplicationContext());
                String myUsername = myApplication.getUsername();
                String myUserObjectId = myApplication.getUserObjectId();

                // The accept push needs a username and user object id, while the notification was
                // cancelled above regardless.
                if (!TextUtils.isEmpty(myUsername) && !TextUtils.isEmpty(myUserObjectId)) {
                    ParseDotComApi2 apiClient = new ParseDotComApi2();

                    apiClient.sendPairingAcceptedPush(getContext(), myApplication.getAuthToken(), pairingData.getStreet(), pairingData.getCity(), pairingData.getState(), pairingData.getPostalCode(), pairingData.getCountry());
                }

                break;
            }
            case 8: {
                boolean requested = false;

                // The state is checked again at confirmation time, since it may have changed while
                // the dialog was open: paired, period valid, not in SOS and location on.
                if (trackerItem != null && trackerItem.trackerLoginStatus == 1 && !TextUtils.isEmpty(trackerItem.trackerUsername) && !servicePeriodExpired) {
                    if ((trackMode == 0 || trackMode == 2) && trackerItem.trackerLocType != 0) {
                        Intent intent = new Intent(J0(), TrackerReportService.class);

                        intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                        intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 3);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            C0().startForegroundService(intent);
                        } else {
                            C0().startService(intent);
                        }

                        // This status text blocks another Here N Fine request until it is
                        // replaced.
                        statusText.setText(k1(R.string.Searching_For_Location));
                        requested = true;
                    }
                }

                if (!requested) {
                    CustomToast.showLong(J0(), k1(R.string.Not_doneD));
                }

                break;
            }
            case 9:
                ((MainActivity) getActivity()).exitActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the same id-16 decision as onRightButtonClick.
     */
    @Override
    public void onDialogDismissed(int id_int) {
        if (id_int == 16) {
            if (!permissionsRequired) {
                notifyPermissionsChecked();
            } else if (firstLaunchPending) {
                requestAdditionalPermissions();
                firstLaunchPending = false;
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                requestLocationPermissions();
            } else {
                requestBackgroundLocationPermission();
            }
        }
    }

    @Override
    public void onMiddleButtonClick(int id_int) {

    }

    /**
     * Matches by reference against the current fields, so an animator that has been replaced is
     * ignored.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (animation.equals(trackMeAnimator)) {
            trackMeLayout.setBackgroundColor((Integer) animation.getAnimatedValue());
        } else if (animation.equals(sosAnimator)) {
            sosLayout.setBackgroundColor((Integer) animation.getAnimatedValue());
        }
    }

    /**
     * sosRequestId takes the code before validation, so a code other than 1 or 2 replaces it even
     * though SOS is not started.
     */
    @Override
    public void onOptionSelected(int sosRequestCode) {
        sosRequestId = sosRequestCode;

        if (sosRequestCode != 1 && sosRequestCode != 2) {
            return;
        }

        if (trackerItem == null) return;

        if (trackerItem.trackerLocType != 0) {
            if (servicePeriodExpired) return;

            startSos(sosRequestCode);
        } else {
            showLocationSettingsDialog();
        }
    }

    /**
     * A plain AlertDialog that cannot be cancelled. Its positive button opens the system location
     * settings, and a toast appears when no activity handles that intent.
     */
    private void showLocationSettingsDialog() {
        if (getContext() == null) return;

        final AlertDialog.Builder ad = new AlertDialog.Builder(J0())
                .setTitle(R.string.Location_Settings)
                .setMessage(R.string.SENTENCE_Location_has_not_been_set_to_active_in_your_deviceD)
                .setCancelable(false)
                .setPositiveButton(R.string.Button_OPEN_SETTINGS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getContext() == null) return;

                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                        try {
                            TrackerItselfFragment.this.startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();

                            CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                        }
                    }
                })
                .setNegativeButton(R.string.Button_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        ad.show();
    }

    /**
     * The chosen interval and duration are saved first, even when Track Me then does not start.
     * The start needs a tracker item, location on and a valid period.
     */
    @Override
    public void onIntervalDurationSet(final int interval, final int duration) {
        if (getActivity() == null || getContext() == null) return;

        PrefsHelper.putInt(J0(), "TRK_TRKME_INTRVL", interval);
        PrefsHelper.putInt(J0(), "TRK_TRKME_DRTN", duration);

        // Without a tracker item only the preferences change.
        if (trackerItem == null) return;

        if (trackerItem.trackerLocType != 0) {
            if (!servicePeriodExpired) {
                AppUtils.cancelTrackerNotification(J0(), 60, trackerItem);

                Intent intent = new Intent(J0(), TrackerReportService.class);

                intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 11);
                intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.TRCKMINTVLEKYA", interval);
                intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.TRCKMDRNEKY", duration);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    C0().startForegroundService(intent);
                } else {
                    C0().startService(intent);
                }

                // This start time is used for display only; restores and loader 103 read
                // TRK_TRKME_STRT_TS from preferences instead.
                long trkMeStrtTs = System.currentTimeMillis();
                showTrackMeInProgress(trkMeStrtTs, interval, duration);
                trackMode = 2;
                CustomToast.showLong(J0(), k1(R.string.Started));
            }
        } else {
            showLocationSettingsDialog();
        }
    }

    /**
     * Handles app-wide events by type: 1 and 4 end and start the SOS-pending wait, 6 reapplies the
     * current item, 13 updates the service icon for this tracker, and 22, 25 and 30 drive the
     * pairing dialogs.
     */
    @Subscribe
    public void onSystemEvent(SystemEvent event) {
        if (getActivity() == null || getContext() == null) return;

        FragmentManager fm = getActivity().getSupportFragmentManager();

        switch (event.type) {
            case 1:
                sosPending = false;

                // Code -1 shows the pairing prompt only when unpaired, other non-positive codes
                // show it unconditionally, and positive codes leave the status line as it is.
                if (event.code == -1) {
                    if (trackerItem == null) {
                        if (hasPairingRequestNotification()) {
                            showPairingStatus(k1(R.string.SENTENCE_Pairing_request_was_received));
                        } else {
                            showPairingStatus(k1(R.string.SENTENCE_FirstC_you_must_receive_the_pairing_request_from_controller_userC_accept_it));
                        }
                    }
                } else if (event.code <= 0) {
                    if (hasPairingRequestNotification()) {
                        showPairingStatus(k1(R.string.SENTENCE_Pairing_request_was_received));
                    } else {
                        showPairingStatus(k1(R.string.SENTENCE_FirstC_you_must_receive_the_pairing_request_from_controller_userC_accept_it));
                    }
                }

                progressCircle.setVisibility(View.GONE);
                break;
            case 4:
                showPairingStatus(k1(R.string.Please_waitD));
                sosPending = true;
                progressCircle.setVisibility(View.VISIBLE);
                break;
            case 6:
                // trackerItem is already set at this point, so the start-intent branch in
                // updateTrackerItem is skipped and only the display is reapplied.
                updateTrackerItem(trackerItem, true);
                break;
            case 13: {
                int operationType = event.code;

                // Only events whose data equals this tracker's objectId apply. -10 and -11 differ
                // only when the period is not expired.
                if (event.data instanceof String && trackerItem != null && trackerItem.objectId.equals(event.data)) {
                    if (operationType == -10) {
                        if (servicePeriodExpired) {
                            serviceStatusIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
                            serviceStatusIcon.setImageResource(R.drawable.ic_verified_user_24dp);
                            serviceStatusIcon.setVisibility(View.VISIBLE);
                        } else {
                            serviceStatusIcon.setVisibility(View.GONE);
                        }
                    } else if (operationType == -11) {
                        if (servicePeriodExpired) {
                            serviceStatusIcon.setColorFilter(ThemeColors.DISABLED_COLOR);
                            serviceStatusIcon.setImageResource(R.drawable.ic_verified_user_24dp);
                            serviceStatusIcon.setVisibility(View.VISIBLE);
                        } else {
                            serviceStatusIcon.setColorFilter(ThemeColors.WARNING_ICON_COLOR);
                            serviceStatusIcon.setImageResource(R.drawable.ic_visibility_off_24dp);
                            serviceStatusIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }

                break;
            }
            case 22:
                // Data of any other type leaves the previous pairingData in place.
                if (event.data instanceof AddressParts) {
                    pairingData = new AddressParts((AddressParts) event.data);
                }

                // When the pairing-required dialog is present, it is handled first and the request
                // dialog follows 500 ms later through uiHandler. onDestroy drops that pending task.
                // showPairingPrompt is cleared so the pairing-required dialog does not return.
                if (fm.findFragmentByTag("PRNGRQRDDRQRDLGFRGTMNGTGNSD") != null) {
                    fm.beginTransaction()
                            .remove(pairingRequiredDialog)
                            .commit();

                    showPairingPrompt = false;

                    uiHandler.postDelayed(pairingRequestTask, 500L);
                } else if (fm.findFragmentByTag("PRNGRQRCVDDLGFRGTMNGTGNSD") == null) {
                    pairingRequestDialog = showTextAlertDialog("PRNGRQRCVDDLGFRGTMNGTGNSD", 7, k1(R.string.Pairing_Request_Received), buildPairingRequestMessage(), k1(R.string.Button_ACCEPT), k1(R.string.Button_REJECT));

                    Vibrator vibrator;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        vibrator = ((VibratorManager) J0().getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
                    } else {
                        vibrator = (Vibrator) J0().getSystemService(Context.VIBRATOR_SERVICE);
                    }

                    if (vibrator != null) {
                        vibrator.vibrate(700L);
                    }
                }

                break;
            case 25:
                // Result of a pairing request: the request dialog is removed, code 1 toasts
                // accepted, and any other code toasts rejected and brings back the pairing prompt.
                if (fm.findFragmentByTag("PRNGRQRCVDDLGFRGTMNGTGNSD") != null) {
                    fm.beginTransaction()
                            .remove(pairingRequestDialog)
                            .commit();
                }

                if (event.code == 1) {
                    CustomToast.showLong(J0(), k1(R.string.Pairing_Accepted));
                } else {
                    CustomToast.showLong(J0(), k1(R.string.Pairing_Rejected));
                    showPairingStatus(k1(R.string.SENTENCE_FirstC_you_must_receive_the_pairing_request_from_controller_userC_accept_it));
                }

                break;
            case 30:
                showPairingStatus(k1(R.string.SENTENCE_FirstC_you_must_receive_the_pairing_request_from_controller_userC_accept_it));

                // Same one-time pairing-required dialog as in updateTrackerItem, without the
                // checks on MainActivity's dialogs.
                if (showPairingPrompt && fm.findFragmentByTag("DCMNTDGSVCNTFATNFRGTMNGA") == null) {
                    if (fm.findFragmentByTag("PRNGRQRCVDDLGFRGTMNGTGNSD") == null && fm.findFragmentByTag("PRNGRQRDDRQRDLGFRGTMNGTGNSD") == null) {
                        pairingRequiredDialog = showAlertDialog("PRNGRQRDDRQRDLGFRGTMNGTGNSD", 6, R.string.Pairing_Required, R.string.SENTENCE_FirstC_you_must_receive_the_pairing_request_from_controller_userC_accept_it, R.string.Button_OK, 0);
                    }

                    showPairingPrompt = false;
                }

                break;
            default:
                break;
        }
    }

    /**
     * Events are ignored unless MyApplication.isModeTwo() returns true. Types: 1 sends the
     * deferred start, 2 restores the mode from preferences, 3 stores the Play-services error code,
     * 4 shows a transient status, 7 reports SOS end results, 8 starts SOS, 9 ends Track Me, 10
     * shows install alerts, 11 ends a cancelled SOS, and 12 shows the mock-location alert.
     */
    @Subscribe
    public void onTrackerServiceEvent(TrackerServiceEvent event) {
        if (getActivity() == null || getContext() == null) return;

        MyApplication myApplication = (MyApplication) getContext().getApplicationContext();

        if (!myApplication.isModeTwo()) return;

        switch (event.type) {
            case 1:
                // Sends the deferred code-1 intent once, after updateTrackerItem started the
                // service without extras.
                if (serviceStartPending) {
                    if (getActivity() == null) return;

                    Intent intent = new Intent(J0(), TrackerReportService.class);

                    intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                    intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 1);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        C0().startForegroundService(intent);
                    } else {
                        C0().startService(intent);
                    }

                    serviceStartPending = false;
                }

                break;
            case 2: {
                if (getContext() == null) return;

                int sosMode = event.code;

                // Codes 0 to 2 only reset trackMode, without the end-of-mode display changes. Code
                // 3 restores SOS and code 4 restores Track Me from preferences, and other codes
                // change nothing.
                if (sosMode == 0 || sosMode == 1 || sosMode == 2) {
                    trackMode = 0;
                } else if (sosMode == 3) {
                    sosRequestId = PrefsHelper.getInt2(J0().getApplicationContext(), "TRK_SS_RQ_CS_ID", 0);
                    showSosInProgress(PrefsHelper.getLong2(J0().getApplicationContext(), "TRK_SS_STRT_TS", 0L));

                    trackMode = 1;
                } else if (sosMode == 4) {
                    long trkMeStrtTs = PrefsHelper.getLong2(J0().getApplicationContext(), "TRK_TRKME_STRT_TS", 0L);

                    // Track Me is restored only when a start time is stored; a zero interval or
                    // duration falls back to element 1 of its array.
                    if (trkMeStrtTs != 0L) {
                        int trkMeIntrvl = PrefsHelper.getInt2(J0().getApplicationContext(), "TRK_TRKME_INTRVL", 0);

                        if (trkMeIntrvl == 0) {
                            trkMeIntrvl = getResources().getIntArray(R.array.trackMeTimeIntervalValueSet)[1];
                        }

                        int trkMeDrtn = PrefsHelper.getInt2(J0().getApplicationContext(), "TRK_TRKME_DRTN", 0);

                        if (trkMeDrtn == 0) {
                            trkMeDrtn = getResources().getIntArray(R.array.trackMeDurationValueSet)[1];
                        }

                        showTrackMeInProgress(trkMeStrtTs, trkMeIntrvl, trkMeDrtn);

                        trackMode = 2;
                    }
                }

                break;
            }
            case 3:
                googlePlayErrorCode = event.code;

                break;
            case 4:
                // The message shows for 4 s. lastTryAgainTimeMillis is stamped when it is taken
                // down, which starts the one-minute Here N Fine wait.
                statusText.setText(event.message);

                statusText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;

                        lastTryAgainTimeMillis = System.currentTimeMillis();

                        switch (trackMode) {
                            case 0:
                                String searchingForLocation = k1(R.string.Searching_For_Location);

                                if (!statusText.getText().equals(searchingForLocation)) {
                                    statusText.setText("");
                                }

                                break;
                            case 1:
                                statusText.setText(k1(R.string.SOS_In_Progress));
                                break;
                            case 2:
                                statusText.setText(k1(R.string.Track_Me_In_Progress));
                                break;
                        }
                    }
                }, 4000L);

                break;
            case 7: {
                if (getActivity() == null || getContext() == null) return;

                int errorCode = event.code;

                // Codes 0 and 1 both end SOS on screen. Code 0 sends code 6 to a running report
                // service; code 1 sends code 7 to it, or to a running SosTelephonyService when the
                // report service is not running. Codes 2 and 3 only show alerts.
                if (errorCode == 0) {
                    if (AppUtils.isServiceRunning(J0(), TrackerReportService.class)) {
                        Intent intent = new Intent(J0(), TrackerReportService.class);

                        intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                        intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 6);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            C0().startForegroundService(intent);
                        } else {
                            C0().startService(intent);
                        }
                    }

                    endSosMode();
                    trackMode = 0;
                } else if (errorCode == 1) {
                    if (AppUtils.isServiceRunning(J0(), TrackerReportService.class)) {
                        Intent intent = new Intent(J0(), TrackerReportService.class);

                        intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                        intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 7);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            J0().startForegroundService(intent);
                        } else {
                            J0().startService(intent);
                        }
                    } else if (AppUtils.isServiceRunning(J0(), SosTelephonyService.class)) {
                        Intent intent = SosTelephonyService.createIntent(C0(), 7, 0, null);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            J0().startForegroundService(intent);
                        } else {
                            J0().startService(intent);
                        }
                    }

                    endSosMode();
                    trackMode = 0;
                } else if (errorCode == 2) {
                    AppUtils.showOkDialog(J0(), k1(R.string.Alert), k1(R.string.Currently_the_mobile_network_does_not_support_caller_number_identification_serviceD) + " " + k1(R.string.If_you_think_that_the_SOS_situation_has_endedC_press_the_SOS_button_again_to_end_the_ongoing_SOS_directlyD));
                } else if (errorCode == 3) {
                    AppUtils.showOkDialog(J0(), k1(R.string.Alert), k1(R.string.If_you_think_that_the_SOS_situation_has_endedC_press_the_SOS_button_again_to_end_the_ongoing_SOS_directlyD));
                }

                break;
            }
            case 8:
                // Starts SOS with the event code as request id; unlike onOptionSelected, no
                // pairing, period or location check runs here.
                startSos(event.code);

                break;
            case 9:
                if (getActivity() == null || getContext() == null) return;

                if (AppUtils.isServiceRunning(J0(), TrackerReportService.class)) {
                    Intent intent = new Intent(J0(), TrackerReportService.class);

                    intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", 20);
                    intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", 12);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        C0().startForegroundService(intent);
                    } else {
                        C0().startService(intent);
                    }
                }

                endTrackMeMode();
                trackMode = 0;

                break;
            case 10:
                if (event.code == -2) {
                    String messageToast = k1(R.string.Installation_with_server_was_not_finishedD) + " " + k1(R.string.Please_exit_and_run_the_app_again_in_good_network_connection_situationD);
                    AppUtils.showOkDialog(J0(), k1(R.string.Alert), messageToast);
                } else if (event.code == -3) {
                    String messageToast = k1(R.string.SENTENCE_You_are_logged_in_with_a_new_account);
                    AppUtils.showOkDialog(J0(), k1(R.string.Important_Notice), messageToast);
                }

                break;
            case 11:
                endSosMode();
                trackMode = 0;
                // Clears the same code-57 notification as ending SOS through dialog id 1.
                AppUtils.cancelTrackerNotification(getContext(), 57, (TrackerItem) null);
                AppUtils.showOkDialog(J0(), k1(R.string.SOS_Termination), k1(R.string.SOS_canceled_by_controller_userD));

                break;
            case 12: {
                if (getActivity() == null) return;

                FragmentManager fm = getActivity().getSupportFragmentManager();

                // The old mock-location dialog is removed before a new one (id 10) is added, so
                // repeated events do not stack dialogs.
                if (fm.findFragmentByTag("MCKLCTNANDNGDLGFRGTMNGTGNSD") != null) {
                    fm.beginTransaction()
                            .remove(mockLocationDialog)
                            .commit();
                }

                mockLocationDialog = showAlertDialog("MCKLCTNANDNGDLGFRGTMNGTGNSD", 10, R.string.Alert, R.string.SENTENCE_The_transferred_location_is_recognized_by_the_counterpart_user_as_a_mock_location, R.string.Button_OK, 0);

                break;
            }
            default:
                break;
        }
    }

    // Fragment's getActivity(), getContext(), getString(int) under the names the shrunk build gave them.
    androidx.fragment.app.FragmentActivity C0() {
        return getActivity();
    }

    /**
     * getContext() returns null while the fragment is detached, which is why most handlers test
     * J0() or C0() before use.
     */
    android.content.Context J0() {
        return getContext();
    }

    String k1(int resId) {
        return getString(resId);
    }
}
