package com.cyvenex.geo_quest.geofamily.tracking;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.c_2;
import androidx.lifecycle.o_2;
import androidx.loader.app.LoaderManager;

import com.cyvenex.geo_quest.geofamily.DatePickerDialogFragment;
import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import theme.ThemeColors;
import app.util.AppUtils;

/**
 * Map screen for one tracker. viewMode 0 is the live view and 1 or 2 the history view, where 2 is
 * bound to a single picked calendar day. It also hosts the waypoint replay player and a street
 * view panel, and receives results from the dialogs it shows.
 */
public class TrackingMapFragment extends SupportMapFragment implements
        OnMapReadyCallback, c_2, com.google.android.gms.maps.c_2.g_2,
        com.google.android.gms.maps.c_2.h_2, com.google.android.gms.maps.c_2.k_2,
        AdapterView.OnItemSelectedListener,
        View.OnTouchListener, View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        com.google.android.gms.maps.c_2.i_2, com.google.android.gms.maps.c_2.d_2,
        DateTimeRangeSelectionDialogFragment.OnDateTimeRangeSelectionListener,
        SeekBar.OnSeekBarChangeListener,
        IntervalDurationSetupDialogFragment.OnIntervalDurationListener,
        RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener,
        LocationSmsDialogFragment.OnLocationSmsListener,
        DatePickerDialog.OnDateSetListener,
        SosReceivedDialogFragment.OnSosReceivedListener,
        DocumentDialogFragment.OnDocumentDialogFragListener {
    public View infoPanel;
    private View activePanel, idleTopPanel;
    private TextView infoText, speedValueText, distanceText;
    private TextView statusText, statusText2, statusText3;
    private TextView bearingText;
    /**
     * Non-null only while the history-view Snackbar is on screen; both dismiss callbacks reset it
     * to null.
     */
    private Snackbar statusSnackbar = null;
    private ImageButton mapTypeButton, centerButton, directionsButton;
    private ImageButton replayButton, streetViewExpandButton, streetViewCollapseButton;
    private ImageButton playButton, stopButton;
    private SeekBar progressBar, speedSeekBar;
    private LatLng lastLatLng;
    private LinearLayout controlsLayout;
    private ImageView statusIcon;
    private TextView gpsAccuracyLabel;
    private TextView gpsAccuracyValue;
    private List<com.google.android.gms.maps.model.c_2> circles;
    private IntervalDurationSetupDialogFragment intervalDurationDialog;
    private DateTimeRangeSelectionDialogFragment dateTimeRangeDialog;
    private DatePickerDialogFragment datePickerDialog;
    private Spinner intervalSpinner;
    /**
     * -1 until a selection is known; set to 0 when the activity has no data loaded yet.
     */
    private int selectedIndex = -1;
    private ProgressBar progressBar2;
    private ViewGroup controlContainer;
    private int playState = 0;
    private ActionBar actionBar;
    private int routeIndex = 0;
    private final ArrayList<WayPoint> wayPoints = new ArrayList<WayPoint>();
    private int playerSetting = 0;
    private MapScaleView mapScaleView;
    private View callLayout;
    private Menu optionsMenu;
    /**
     * Start and end of the shown time window in epoch milliseconds; in viewMode 2 they span the
     * picked day.
     */
    private long liveViewStartTime;
    private long endTime;
    private LocationSmsDialogFragment smsDialog;
    private int pendingCount = 0;
    private boolean dataLoaded = false;
    private boolean isRefreshing = false;
    /**
     * Month is zero-based, as Calendar.MONTH expects, since it is passed there unchanged.
     */
    private int pickedMonth = 0;
    private int pickedDay = 0;
    private int pickedYear = 0;
    private androidx.fragment.app.c_2 locationPermissionDialog = null;
    private androidx.fragment.app.c_2 crossLocationPermissionDialog = null;
    private androidx.fragment.app.c_2 activityPermissionDialog = null;
    private androidx.fragment.app.c_2 cancellationDialog = null;
    private androidx.fragment.app.c_2 serviceExpiredDialog = null;
    private SosReceivedDialogFragment sosDialog = null;
    private DocumentDialogFragment currentLocationDialog;
    private DocumentDialogFragment notesDialog;
    private boolean isFollowing = false;
    private androidx.fragment.app.c_2 childFragment = null;
    private FloatingActionButton fab = null;
    private CardView cardView;
    private TrackingHandler handler;
    private long selectedTimeStamp = 0L;
    private float accuracyThreshold;
    /**
     * 0 is live, 1 and 2 are history. Read from saved state under "VWWRKGMDEGW", defaulting to 0.
     */
    private int viewMode;
    private ValueAnimator animator;
    private TrackerItem trackerItem = null;

    private ImageButton calendarButton;
    private ImageButton messageButton, callButton;
    private ImageButton replayMarkerButton;

    // ---------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The rest of this method casts the host to AppCompatActivity and MainActivity and looks
        // up views in it, so it returns early when detached.
        super.onViewCreated(view, savedInstanceState);
        if (getContext() == null || getActivity() == null) {
            return;
        }
        infoText = view.findViewById(R.id.TV_FRAG_WORKING_MODE);
        // Prepare to show a message for the user
        statusText = view.findViewById(R.id.TV_FRAG_STATUS_MESSAGE);
        // Hold the layout for the privacy, sos or enforced icon
        controlsLayout = view.findViewById(R.id.LL_PRIVACY_OR_SOS_OR_ENFORCED_ICON_BG);
        statusIcon = view.findViewById(R.id.IV_STATUS_ICON);
        statusIcon.setOnClickListener(this);

        statusText3 = view.findViewById(R.id.TV_PRIVACY_OR_SOS_OR_ENFORCED_TEXT);
        mapTypeButton = view.findViewById(R.id.FRAG_BUTTON_MAP_TYPE);
        mapTypeButton.setOnTouchListener(this);

        replayMarkerButton = view.findViewById(R.id.FRAG_BUTTON_REPLAY_MARKER);
        replayMarkerButton.setOnTouchListener(this);

        idleTopPanel = view.findViewById(R.id.LL_BUTTON_MESSAGE);
        callLayout = view.findViewById(R.id.LL_BUTTON_CALL);
        activePanel = view.findViewById(R.id.LL_BUTTON_CALENDAR);

        messageButton = view.findViewById(R.id.FRAG_BUTTON_MESSAGE);
        messageButton.setOnTouchListener(this);

        callButton = view.findViewById(R.id.FRAG_BUTTON_CALL);
        callButton.setOnTouchListener(this);

        calendarButton = view.findViewById(R.id.FRAG_BUTTON_CALENDAR);
        calendarButton.setOnTouchListener(this);

        LinearLayout gpsAccuracyLayout = view.findViewById(R.id.LL_FRAG_GPS_ACCURACY);
        gpsAccuracyLayout.setOnTouchListener(this);
        gpsAccuracyLabel = view.findViewById(R.id.TV_GPS_ACCURACY);
        gpsAccuracyValue = view.findViewById(R.id.TV_GPS_ACCURACY_VALUE);

        distanceText = view.findViewById(R.id.TV_WP_PROGRESS_COUNT_VALUE);
        speedValueText = view.findViewById(R.id.TV_WP_SPEED_VALUE);
        replayButton = view.findViewById(R.id.IB_WP_PLAYER_BUTTON_REPLAY);
        replayButton.setOnTouchListener(this);

        playButton = view.findViewById(R.id.IB_WP_PLAYER_BUTTON_PLAY_PAUSE);
        playButton.setOnTouchListener(this);

        stopButton = view.findViewById(R.id.IB_WP_PLAYER_BUTTON_STOP);
        stopButton.setOnTouchListener(this);

        progressBar = view.findViewById(R.id.SB_WP_PLAYER_PROGRESS);
        progressBar.setOnSeekBarChangeListener(this);

        speedSeekBar = view.findViewById(R.id.SB_WP_PLAYER_SPEED);
        speedSeekBar.setOnSeekBarChangeListener(this);

        controlContainer = view.findViewById(R.id.RL_WP_PLAYER_AREA);

        mapScaleView = view.findViewById(R.id.MSB_RULER);

        centerButton = view.findViewById(R.id.IB_STREET_VIEW);
        centerButton.setOnClickListener(this);

        directionsButton = view.findViewById(R.id.IB_DIRECTIONS);
        directionsButton.setOnClickListener(this);

        ImageButton streetViewExitButton = view.findViewById(R.id.IB_STREET_VIEW_EXIT);
        streetViewExitButton.setOnClickListener(this);

        streetViewExpandButton = view.findViewById(R.id.IB_STREET_VIEW_EXPAND);
        streetViewExpandButton.setOnClickListener(this);

        streetViewCollapseButton = view.findViewById(R.id.IB_STREET_VIEW_COLLAPSE);
        streetViewCollapseButton.setOnClickListener(this);

        streetViewExpandButton.setVisibility(View.VISIBLE);
        streetViewCollapseButton.setVisibility(View.GONE);

        infoPanel = view.findViewById(R.id.RL_STREET_VIEW_PANORAMA_AREA);

        // Portrait gives the panel the full width. Landscape gives it half the screen: an 800 dp
        // wide screen yields 400 dp, converted to pixels.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            infoPanel.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            infoPanel.getLayoutParams().width =
                    AppUtils.dpToPx(getContext(), AppUtils.getScreenWidthDp(getContext()) / 2);
        }

        statusText2 = view.findViewById(R.id.TV_NO_STREET_VIEW_ALERT);
        bearingText = view.findViewById(R.id.TV_STREET_VIEW_BEARING);

        // Add status message for different views and display a Snackbar message in history view

        if (viewMode == 0) {
            infoText.setText(getString(R.string.LIVE));
        } else if (viewMode == 1 || viewMode == 2) {
            infoText.setText(getString(R.string.HISTORY));

            statusSnackbar = Snackbar.make(view, getString(R.string.SENTENCE_In_the_History_View)
                            + "\n" + getString(R.string.Some_option_menus_are_not_allowed_in_the_History_ViewD),
                    Snackbar.LENGTH_LONG);
            // addCallback is used from API 25; older releases fall back to the deprecated
            // setCallback. Both clear the field on dismiss.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                statusSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        statusSnackbar = null;
                    }
                });
            } else {
                //noinspection deprecation
                statusSnackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        statusSnackbar = null;
                    }
                });
            }

            // The explicit 6000 ms duration replaces the LENGTH_LONG passed to make().
            statusSnackbar.setAction("Action", null).
                    setDuration(6000).
                    show();

            TextView mSnackTextView = statusSnackbar.getView().findViewById(
                    R.id.snackbar_text);
            // The message is two strings joined by a newline, so the default line limit would cut
            // it; six lines leave room for wrapping.
            mSnackTextView.setMaxLines(6);
        }

        // Get the map asynchronously
        SupportMapFragment mSupportMapFragment = (SupportMapFragment) I0().
                findFragmentById(R.id.map);
        // The map callback arrives later in onMapReady; nothing is requested when the map fragment
        // is not found.
        if (mSupportMapFragment != null) {
            mSupportMapFragment.getMapAsync(this);
        }

        // Reset on every view creation, so a recreated view starts unloaded and not following.
        dataLoaded = false;
        isRefreshing = false;
        isFollowing = false;

        // A fresh start is always the live view.
        if (savedInstanceState == null) {
            viewMode = 0;
        } else {
            viewMode = savedInstanceState.getInt("VWWRKGMDEGW", 0);
        }

        updatePanelsForMode();

        // Only live and ranged history restore their view state here; viewMode 2 rebuilds its
        // window from the saved date further down.
        if (viewMode == 0 || viewMode == 1) {
            restoreViewState(savedInstanceState);
        }

        // Get the support action bar of the hosting activity
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.t(false);
        }

        fab = getActivity().findViewById(R.id.fab);
        fab.l();

        cardView = getActivity().findViewById(R.id.CV_ROOT_TOOLBAR_SPINNER_AREA);
        cardView.setVisibility(View.VISIBLE);
        intervalSpinner = getActivity().findViewById(R.id.SP_ROOT_TOOLBAR_SPINNER);

        // Restore state variables and dialogs
        if (savedInstanceState != null) {
            // getInt, getLong and getFloat without a default yield 0 for missing keys, and
            // getParcelable yields null.
            playState = savedInstanceState.getInt("WPPLRSTERPY", 0);
            routeIndex = savedInstanceState.getInt("WPPLRCNTRPY");
            playerSetting = savedInstanceState.getInt("WPPLRSPDRPYP");
            selectedTimeStamp = savedInstanceState.getLong("CRNTINFWINTSPNOT");
            accuracyThreshold = savedInstanceState.getFloat("CRNTGPSACRC");
            lastLatLng = savedInstanceState.getParcelable("LCSMLTLNTSNY");

            // Dialogs are looked up in the activity's manager, so they must have been shown there
            // under these tags. Re-binding the fields lets results reach the instances that
            // survived recreation rather than new ones.
            FragmentManager mFM = getActivity().getSupportFragmentManager();

            if (mFM.findFragmentByTag("dttmpckrdlgtnmgtgne")
                    != null) {
                dateTimeRangeDialog = (DateTimeRangeSelectionDialogFragment) mFM.
                        findFragmentByTag("dttmpckrdlgtnmgtgne");
            }

            if (mFM.findFragmentByTag("jnftrckngstpdlgtnmgtgpkf")
                    != null) {
                intervalDurationDialog = (IntervalDurationSetupDialogFragment) mFM.
                        findFragmentByTag("jnftrckngstpdlgtnmgtgpkf");
            }

            if (mFM.findFragmentByTag("lcsmsnddlgtnmgtgddsn")
                    != null) {
                smsDialog = (LocationSmsDialogFragment)
                        mFM.findFragmentByTag("lcsmsnddlgtnmgtgddsn");
            }

            if (mFM.findFragmentByTag("lcprmssndlgtnmga")
                    != null) {
                locationPermissionDialog = (androidx.fragment.app.c_2) mFM.
                        findFragmentByTag("lcprmssndlgtnmga");
            }
            if (mFM.findFragmentByTag("crslcprmssndlgtnmga")
                    != null) {
                crossLocationPermissionDialog = (androidx.fragment.app.c_2) mFM.
                        findFragmentByTag("crslcprmssndlgtnmga");
            }
            if (mFM.findFragmentByTag("jxtstgprmssndlgtnmga")
                    != null) {
                activityPermissionDialog = (androidx.fragment.app.c_2) mFM.
                        findFragmentByTag("jxtstgprmssndlgtnmga");
            }
            if (mFM.findFragmentByTag("jwrtxtstgprmssndlgtnmga")
                    != null) {
                childFragment = (androidx.fragment.app.c_2) mFM.
                        findFragmentByTag("jwrtxtstgprmssndlgtnmga");
            }

            if (mFM.findFragmentByTag("sscnclltndlgtnmga")
                    != null) {
                cancellationDialog = (androidx.fragment.app.c_2) mFM.
                        findFragmentByTag("sscnclltndlgtnmga");
            }

            if (mFM.findFragmentByTag("SRVCXPRDLGFRGMNTTGTGYE")
                    != null) {
                serviceExpiredDialog = (androidx.fragment.app.c_2) mFM.
                        findFragmentByTag("SRVCXPRDLGFRGMNTTGTGYE");
            }

            if (mFM.findFragmentByTag("ssrcddltnmgdos")
                    != null) {
                sosDialog = (SosReceivedDialogFragment) mFM.findFragmentByTag("ssrcddltnmgdos");
            }

            if (mFM.findFragmentByTag("CRNTLCTNRQSTDGFRGTMNGA") != null) {
                currentLocationDialog = (DocumentDialogFragment) mFM
                        .findFragmentByTag("CRNTLCTNRQSTDGFRGTMNGA");
            }

            if (mFM.findFragmentByTag("NTSNSFRGMNTTGTCENSDHGDGSJDJG") != null) {
                notesDialog = (DocumentDialogFragment) mFM.findFragmentByTag("NTSNSFRGMNTTGTCENSDHGDGSJDJG");
            }

            // The window runs from local midnight of the picked day to a fixed 86,400,000 ms
            // later, not to the next calendar midnight.
            if (viewMode == 2) {
                pickedYear = savedInstanceState.getInt("VW_DTYRNEW");
                pickedMonth = savedInstanceState.getInt("VW_DTMNTHNE");
                pickedDay = savedInstanceState.getInt("VW_DTDYNE");
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, pickedYear);
                c.set(Calendar.MONTH, pickedMonth);
                c.set(Calendar.DAY_OF_MONTH, pickedDay);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                liveViewStartTime = c.getTimeInMillis();
                endTime = liveViewStartTime + TimeUnit.HOURS.toMillis(24);

                // The label is formatted from a moment five minutes past the window start, so it
                // falls inside the picked day.
                showWarningMessage
                        (AppUtils.formatDateLong(getContext(),
                                liveViewStartTime + TimeUnit.MINUTES.toMillis(5)));

                if (mFM.findFragmentByTag("vwdtpckrdlgtnmga")
                        != null) {
                    datePickerDialog = (DatePickerDialogFragment) mFM.
                            findFragmentByTag("vwdtpckrdlgtnmga");
                }
            }
        }

        // The cast truncates: an accuracy of 12.7 shows as "12". On a fresh start it shows 0.
        gpsAccuracyValue.setText(String.valueOf((int) accuracyThreshold));

        // With data already in the activity the spinner is filled at once. Otherwise selection
        // starts at index 0 and loading waits.
        if (((MainActivity) getActivity()).isDataLoaded()) {
            refreshTrackerSpinner();
        } else {
            selectedIndex = 0;

            // Non-null state means the fragment was recreated, so the loading notice is shown
            // again.
            if (savedInstanceState != null) { //attached again
                showTimedWarning
                        (getString(R.string.LoadingD));

                // Loaders 100 and 101 start only when a tracker item is already set on this
                // instance.
                if (trackerItem != null) {
                    LoaderManager.getInstance(this).e(100,
                            null, this);
                    LoaderManager.getInstance(this).e(101,
                            null, this);
                }
            }
        }

        progressBar2 = getActivity().findViewById(R.id.PB_CIRCLE);
        // MULTIPLY tints the spinner drawable of the activity's circular progress bar with the
        // theme colour.
        progressBar2.getIndeterminateDrawable()
                .setColorFilter(ThemeColors.PROGRESS_TINT,
                        PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Only dialog id 6 has an effect: it closes the activity. All other ids are ignored.
     */
    @Override
    public void handleDialogResult(int dialogId) {
        if (getActivity() == null) return;

        switch (dialogId) {
            case 6:
                ((MainActivity) getActivity()).exitActivity();
                break;
        }
    }

    @Override
    public void i(o_2 sender) {
        androidx.lifecycle.b_2.a(this, sender);
        // Returns early once detached, before the activity is touched; the call above always runs.
        if (getContext() == null || getActivity() == null) {
            return;
        }
        (getActivity()).
                a().c(this);
    }

    /**
     * Stores status 2 for the given dialog id. The application context must be a MyApplication for
     * the cast to succeed.
     */
    @Override
    public void forwardDialogResult(int dialogId) {
        if (getActivity() == null) return;

        ((MyApplication) getActivity().getApplicationContext()).
                putRegistrationStatus(dialogId, 2);
    }
}
