/*
 * Shows the tracker's safeguard settings for the logged-in user. Loader 100 queries the tracker
 * row for the app's username, turns it into a TrackerItem and calls updateViews. updateViews
 * paints the controller, the usual report interval with minimum movement, the SOS report interval,
 * up to three SOS recipients with SMS icons, and the SOS priority waiting time. Phone numbers are
 * shown as contact names when READ_CONTACTS is granted; otherwise lookupContactName requests the
 * permission, and the launcher callback repaints once it is granted. If the query yields no row,
 * or a row with no tracker username, the host activity is finished.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself.navibase;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.SosPriorityEntity;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;

import app.settings.PrefsHelper;
import app.util.AppUtils;
import res.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SafeguardStatusFragment  extends Fragment  implements LoaderManager.LoaderCallbacks<Cursor>, DefaultLifecycleObserver {
    private String className = getClass().getSimpleName();
    // Views
    private TextView controllerValueView;
    private TextView usualIntervalView;
    private TextView sosIntervalView;
    /**
     * Three slots in each array, one per SOS priority position, filled in onViewCreated;
     * updateViews writes slot i for the i-th priority entity.
     */
    private TextView[] recipientViews;
    private ImageView[] smsIconViews;
    private TextView waitingTimeView;
    private ProgressBar progressBar;

    /**
     * Latest row from loader 100. It stays null until the first load and is reset to null on an
     * empty result; updateViews does nothing while it is null.
     */
    private TrackerItem trackerItem = null;

    /**
     * Registering in a field initializer satisfies the rule that registerForActivityResult be
     * called before the fragment reaches CREATED.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> permissions) {
                    for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                        String permission = entry.getKey();
                        boolean isGranted = entry.getValue();
                        // Only a granted READ_CONTACTS triggers a repaint, so contact names
                        // replace the raw numbers shown so far; a denial leaves the numbers on
                        // screen.
                        if (isGranted) {
                            switch (permission) {
                                case Manifest.permission.READ_CONTACTS -> {
                                    if (trackerItem != null) {
                                        updateViews();
                                    }
                                }
                            }
                        } else {
                            // Could not get some permission.
                            switch (permission) {
                                case Manifest.permission.READ_CONTACTS -> {
                                }
                            }
                        }
                    }
                }
            });

    /* -------------------- System callbacks -------------------- */

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getActivity() != null) {
            // Observing the activity lifecycle makes onCreate(LifecycleOwner) below run the host
            // type check; that callback then removes the observer, so the check runs once.
            getActivity().getLifecycle().addObserver(this);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode check
        if (getContext() == null) {
            return;
        }
        // In mode one the method returns before setHasOptionsMenu, so the fragment adds no options
        // menu entries.
        if (((MyApplication) getContext().getApplicationContext()).isModeOne()) {
            return;
        }

        setHasOptionsMenu(true); // The fragment contributes entries to the options menu.
    }

    // View initialization
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_trckr_base_safeguard_status, container, false);
    }

    // Views initialization
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() == null) {
            return;
        }

        // Initialize views
        controllerValueView = view.findViewById(R.id.TV_CONTROLLER_VALUE);
        usualIntervalView = view.findViewById(R.id.TV_USUAL_TIME_INTERVAL_N_MIN_MOVEMENT_VALUE);
        sosIntervalView = view.findViewById(R.id.TV_SOS_REPORT_TIME_INTERVAL_VALUE);
        recipientViews = new TextView[3];
        smsIconViews = new ImageView[3];
        recipientViews[0] = view.findViewById(R.id.TV_PRI_NUM_ONE_RECIPIENT_VALUE);
        smsIconViews[0] = view.findViewById(R.id.IMAGE_PRI_NUM_ONE_SMS);
        recipientViews[1] = view.findViewById(R.id.TV_PRI_NUM_TWO_RECIPIENT_VALUE);
        smsIconViews[1] = view.findViewById(R.id.IMAGE_PRI_NUM_TWO_SMS);
        recipientViews[2] = view.findViewById(R.id.TV_PRI_NUM_THREE_RECIPIENT_VALUE);
        smsIconViews[2] = view.findViewById(R.id.IMAGE_PRI_NUM_THREE_SMS);
        waitingTimeView = view.findViewById(R.id.TV_SOS_PRIS_WAITING_TIME_VALUE);
        // The spinner belongs to the activity layout, not to this fragment's view, so
        // onLoadFinished and onStop must hide it explicitly.
        progressBar = getActivity().findViewById(R.id.PB_CIRCLE);

        getActivity().setTitle(getString(R.string.Safeguard_State));

        // Only a first creation shows the spinner. A recreated view is repainted from a trackerItem
        // this instance still holds; a new instance reattaches to loader 100, which hands its row
        // again.
        if (savedInstanceState == null) {
            progressBar.setVisibility(View.VISIBLE);
            // initLoader reuses a live loader with id 100 if one exists; otherwise onCreateLoader
            // builds it. Either way the row arrives through onLoadFinished.
            LoaderManager.getInstance(this).initLoader(100, null, this);
        } else {
            if (trackerItem != null) {
                updateViews();
            }
            LoaderManager.getInstance(this).initLoader(100, null, this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Hides the activity-wide spinner so it does not stay visible if the fragment stops before
        // the load finishes.
        progressBar.setVisibility(View.GONE);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Runs when the host activity reaches CREATED. It throws if the context is not a
     * TrackerBaseActivity, then stops observing so this runs only once per attach.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
        if (getContext() == null || getActivity() == null) {
            return;
        }

        Context context = getContext();
        if (!(context instanceof TrackerBaseActivity)) {
            throw new RuntimeException(context.getClass().getSimpleName() + " must be an instance of TrackerBaseActivity");
        }

        getActivity().getLifecycle().removeObserver(this);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    /**
     * Paints every view from trackerItem in four steps and assumes onViewCreated has already bound
     * the views. It is called after a load, when a view is recreated with a row still held, and
     * after READ_CONTACTS is granted.
     */
    private void updateViews() {
        if (trackerItem == null) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        // STEP 1 :: Controller
        String controller = lookupContactName(trackerItem.ctrlTelNumber);
        if (!TextUtils.isEmpty(controller)) {
            controllerValueView.setText(controller);
        } else {
            controllerValueView.setText(trackerItem.ctrlTelNumber);
        }

        // STEP 2 :: Usual time interval and min movement related
        // Time interval menu mapping
        String[] usualTimeIntervalMenus = getResources().getStringArray(R.array.normalTimeIntervalMenuSet);
        int[] usualTimeIntervalValues = getResources().getIntArray(R.array.normalTimeIntervalValueSet);
        // The comparisons below treat -1 as meaning the stored interval is not among the menu
        // values.
        int rptTimeIntervalIndex = AppUtils.indexOf(usualTimeIntervalValues, trackerItem.rptTmIntvlInSec);
        // Display
        String usualTimeIntervalString = "";
        // Any other value missing from the menu shows Not set. Example: rptTmIntvlInSec 10800
        // passes this test even with index -1, and the branches below label it with Menu_3_Hours
        // plus the movement label.
        if ((rptTimeIntervalIndex != -1) || trackerItem.rptTmIntvlInSec == 10800 || trackerItem.rptTmIntvlInSec == 43200) { // Special judgement for 3 hours and 12 hours.
            // Min movement menu mapping
            int minMovementMenuId = 0;
            // Use device local setting values
            String distanceUnit = PrefsHelper.getString2(getContext(), getString(R.string.TOP_PREF_KEY_COMMON_DISTANCE_UNIT), "m");
            if (distanceUnit.equals("m")) {
                minMovementMenuId = R.array.minMovementMeterMenuSet;
            } else if (distanceUnit.equals("feet")) {
                minMovementMenuId = R.array.minMovementFeetMenuSet;
            }
            // The meter value set is used for lookup whatever the unit, so the feet menu must list
            // its labels in the same order as these meter values.
            int[] minMovementUnitValues = getResources().getIntArray(R.array.minMovementMeterValueSet);
            int rptMinMovementIndex = AppUtils.indexOf(minMovementUnitValues, trackerItem.rptMinMovInMeter);
            // Display
            String minMovementUnitString = "";
            if (rptMinMovementIndex != -1) {
                minMovementUnitString = getResources().getStringArray(minMovementMenuId)[rptMinMovementIndex];
            }

            // Enforced tracking mode
            long expirationTimestamp = trackerItem.enfTrkExpTS;
            // Enforced tracking counts as active only when an expiry in epoch milliseconds is set
            // and still in the future; 0 means none.
            if (expirationTimestamp != 0L && expirationTimestamp > System.currentTimeMillis()) { // Enforced tracking mode
                String[] timeIntervalMenus = getResources().getStringArray(R.array.enforcedTrackTimeIntervalMenuSet);
                int[] timeIntervalValues = getResources().getIntArray(R.array.enforcedTrackTimeIntervalValueSet);
                // The stored preference is matched with indexOf against
                // enforcedTrackTimeIntervalValueSet, so it holds an interval value. 0 means unset:
                // it is replaced by timeIntervalValues[1] and saved, so later calls skip this
                // step.
                int index = PrefsHelper.getInt2(getContext().getApplicationContext(), "ENF_TRK_TIME_INTERVAL", 0);
                if (index == 0) { // Initialization.
                    index = timeIntervalValues[1];
                    PrefsHelper.putInt(getContext().getApplicationContext(), "ENF_TRK_TIME_INTERVAL", index);
                }
                int enfTrkTimeIntervalIndex = AppUtils.indexOf(timeIntervalValues, index);
                if (enfTrkTimeIntervalIndex != -1) { // Show enforced tracking interval value
                    usualTimeIntervalString = timeIntervalMenus[enfTrkTimeIntervalIndex] + ", " + minMovementUnitString;
                } else { // Show usual tracking interval value
                    if (trackerItem.rptTmIntvlInSec == 10800) { // 3 hours
                        usualTimeIntervalString = getContext().getString(R.string.Menu_3_Hours) + ", " + minMovementUnitString;
                    } else if (trackerItem.rptTmIntvlInSec == 43200) { // 12 hours
                        usualTimeIntervalString = getContext().getString(R.string.Menu_12_Hours) + ", " + minMovementUnitString;
                    } else {
                        // Only a valid rptTimeIntervalIndex reaches here: the outer test lets -1
                        // through only for 10800 and 43200, and both are handled above.
                        if (trackerItem.rptTmIntvlInSec > 0) { // Tracking.
                            usualTimeIntervalString = usualTimeIntervalMenus[rptTimeIntervalIndex] + ", " + minMovementUnitString;
                        } else { // Idling.
                            // An interval of zero or less means idling, so the menu label is shown
                            // without a movement distance.
                            usualTimeIntervalString = usualTimeIntervalMenus[rptTimeIntervalIndex];
                        }
                    }
                }
            } else { // Normal tracking mode
                // Same labels as the enforced fallback: 3 h and 12 h use their own strings, and
                // other intervals use the menu label.
                if (trackerItem.rptTmIntvlInSec == 10800) { // 3 hours
                    usualTimeIntervalString = getContext().getString(R.string.Menu_3_Hours) + ", " + minMovementUnitString;
                } else if (trackerItem.rptTmIntvlInSec == 43200) { // 12 hours
                    usualTimeIntervalString = getContext().getString(R.string.Menu_12_Hours) + ", " + minMovementUnitString;
                } else {
                    if (trackerItem.rptTmIntvlInSec > 0) { // Tracking.
                        usualTimeIntervalString = usualTimeIntervalMenus[rptTimeIntervalIndex] + ", " + minMovementUnitString;
                    } else { // Idling.
                        usualTimeIntervalString = usualTimeIntervalMenus[rptTimeIntervalIndex];
                    }
                }
            }
        } else { // Not set.
            usualTimeIntervalString = getContext().getResources().getString(R.string.RB_Not_Set_RB);
        }
        usualIntervalView.setText(usualTimeIntervalString);

        // STEP 3 :: SOS time interval
        String[] sosTimeIntervalMenus = getResources().getStringArray(R.array.sosTimeIntervalMenuSet);
        int[] sosTimeIntervalValues = getResources().getIntArray(R.array.sosTimeIntervalValueSet);
        // An SOS interval not found in sosTimeIntervalValueSet is shown as Not set.
        int sosLocRptTimeIntervalIndex = AppUtils.indexOf(sosTimeIntervalValues, trackerItem.sosScheme.sosLocRptTmItvlInSec);
        // Display
        String sosTimeIntervalString = "";
        if (sosLocRptTimeIntervalIndex != -1) {
            sosTimeIntervalString = sosTimeIntervalMenus[sosLocRptTimeIntervalIndex];
        } else { // Not set.
            sosTimeIntervalString = getContext().getResources().getString(R.string.RB_Not_Set_RB);
        }
        sosIntervalView.setText(sosTimeIntervalString);

        // STEP 4 :: SOS priority scheme
        // SOS priority entities
        int i = 0;
        // Entities fill slots 0, 1, 2 in list order. An entity with an empty number shows Not set
        // and hides its SMS icon; otherwise the icon is shown and tinted by notification method.
        for (SosPriorityEntity entity : trackerItem.sosScheme.sosPriorityEntities) {
            if (!TextUtils.isEmpty(entity.recpntTelNumber)) {
                // Recipient number
                String recipient = lookupContactName(entity.recpntTelNumber);
                if (!TextUtils.isEmpty(recipient)) {
                    recipientViews[i].setText(recipient); // Contact name
                } else {
                    recipientViews[i].setText(entity.recpntTelNumber); // Phone number
                }

                // SMS sign
                if (entity.sosNotiMethod == 1) {
                    smsIconViews[i].setVisibility(View.VISIBLE);
                    smsIconViews[i].setColorFilter(ThemeColors.smsEnabledColor);
                } else {
                    smsIconViews[i].setVisibility(View.VISIBLE);
                    smsIconViews[i].setColorFilter(ThemeColors.smsDisabledColor);
                }
            } else {
                recipientViews[i].setText(getContext().getString(R.string.RB_Not_Set_RB)); // None
                smsIconViews[i].setVisibility(View.GONE);
            }
            i++;
            if (i > 3) {
                break;
            }
        }

        // SOS priority waiting time
        String[] sosPriWaitingTimeMenus = getResources().getStringArray(R.array.sosPriWaitingTimeMenuSet);
        int[] sosPriWaitingTimeValues = getResources().getIntArray(R.array.sosPriWaitingTimeValueSet);
        // A waiting time not in the menu leaves the view empty rather than showing Not set.
        int sosPriWaitingTimeIntervalIndex = AppUtils.indexOf(sosPriWaitingTimeValues, trackerItem.sosScheme.sosPriWaitingTime);
        // Display
        String sosPriWaitingTimeString = "";
        if (sosPriWaitingTimeIntervalIndex != -1) {
            sosPriWaitingTimeString = sosPriWaitingTimeMenus[sosPriWaitingTimeIntervalIndex];
        }
        waitingTimeView.setText(sosPriWaitingTimeString);
    }

    /**
     * Returns the contact name for a number, or "" with no context or without READ_CONTACTS. Each
     * call without the permission launches a request, and a later grant repaints through the
     * launcher callback.
     */
    private String lookupContactName(String phoneNumber) {
        Context context = getContext();
        if (context == null) {
            return "";
        }

        String contactName = "";
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            contactName = AppUtils.findContactNameByPhone(getContext(), phoneNumber);
        } else { // Request the permission.
            List<String> permissionsList = new ArrayList<>();
            permissionsList.add(Manifest.permission.READ_CONTACTS);
            permissionLauncher.launch(permissionsList.toArray(new String[0]));
        }

        return contactName;
    }

    /* -------------------- Loader callbacks -------------------- */

    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Loader 100 selects tracker rows whose username equals the app's current username,
        // ordered by _id ascending.
        if (id == 100) { // CursorLoader for the TrackerItem persisted data
            String selection = "username=?";
            String[] selectionArgs = {String.valueOf(((MyApplication) getContext().getApplicationContext()).getUsername())};
            return new CursorLoader(
                    getActivity(),
                    TrackerContentUri.contentUri,
                    DatabaseColumns.trackerColumns,
                    selection,
                    selectionArgs,
                    "_id ASC"
            );
        }

        // Only loader id 100 is used by this fragment.
        return null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {

        if (getActivity() == null) { // Activity lifecycle guard
            return;
        }

        if (loader != null && cursor != null) {
            if (loader.getId() == 100) {

                // The spinner is hidden as soon as loader 100 delivers, whatever the row count.
                progressBar.setVisibility(View.GONE);

                int count = cursor.getCount();
                // Exactly one row is expected. Zero rows clear trackerItem and finish the
                // activity; with more than one row neither branch runs and the views keep their
                // previous content.
                if (count == 1) {
                    cursor.moveToFirst();
                    trackerItem = TrackerItem.fromCursor(cursor);
                    if (TextUtils.isEmpty(trackerItem.trackerUsername)) { // No tracker username; finish the activity.
                        getActivity().finish();
                        return;
                    }
                    updateViews();
                } else if (count == 0) { // Empty data/table.
                    trackerItem = null;
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

        if (loader == null) {
            return;
        }

        if (loader.getId() == 100) {

        }
    }

    /**
     * Takes no arguments because the fragment reads everything it shows from the database and
     * preferences.
     */
    public static SafeguardStatusFragment newInstance() {
        return new SafeguardStatusFragment();
    }

    /**
     * Always returns false, so TrackerBaseActivity always falls through to its default back
     * handling for this fragment.
     */
    public boolean handleBackPressed() {
        Activity activity = getActivity();
        boolean handled = false;

        return handled;
    }
}
