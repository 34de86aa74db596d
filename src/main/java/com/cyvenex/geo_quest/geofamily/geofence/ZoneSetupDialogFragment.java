/*
 * Shows a non-cancelable, title-less dialog for adding a zone to a tracker or editing one of its
 * zones, and reports the result to a listener fragment found in the host activity. newInstance
 * packs launch mode, change mode, the zone and its tracker; onCreate unpacks them and
 * onCreateDialog builds the form, offering only the zone slots the tracker has not yet named when
 * adding. Spinner picks write the radius and type straight into zone, while the typed name is
 * copied in only when leaving or saving. Leaving with changes against the snapshot taken at setup
 * asks for confirmation, whose buttons lead to plain dismissal or to the same validation and save
 * path as the right button.
 */
package com.cyvenex.geo_quest.geofamily.geofence;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.cyvenex.geo_quest.geofamily.AlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.trackerlist.TrackerListActivity;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.CircularZone;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import app.settings.PrefsHelper;
import app.util.AppUtils;
import app.util.CustomToast;

public class ZoneSetupDialogFragment extends DialogFragment implements View.OnClickListener
        , AdapterView.OnItemSelectedListener
        , View.OnTouchListener
        , DefaultLifecycleObserver
        , AlertDialogFragment.DialogActionListener {
    private final String tag = getClass().getSimpleName();
    // 0: changes still need a later save, 1: changes apply right away
    private int launchMode;
    // 1: new zone, 2: existing zone
    private int changeMode;
    /**
     * Working copy that the spinners and name field write into; this same object is handed to the
     * listener on save or delete.
     */
    private ZoneData zone;
    /**
     * Copy of zone taken at the end of setup, compared with zone to decide whether leaving needs
     * confirmation.
     */
    private ZoneData originalZone;
    /**
     * Tracker whose home, care and no-go zones decide which type slots are free and which
     * coordinates are taken.
     */
    private TrackerItem trackerItem;
    private EditText zoneNameEdit;

    /**
     * Implemented by the fragment the host activity holds under the tag looked up in
     * onCreate(LifecycleOwner); for a new zone the type argument is the fixed value 7 rather than
     * zone.zoneTypeId.
     */
    public interface ZoneSetupListener {
        void onDismissed(int zoneTypeId);
        void onZoneSaved(ZoneData zone);
        void onZoneDeleted(ZoneData zone);
        void onRadiusChanged(int zoneTypeId, int radius);
    }

    /**
     * Closes the dialog before notifying, so the listener always sees it gone; with any other
     * change mode no callback is made.
     */
    private void dismissSetup() {
        dismiss();
        if (listener != null) {
            if (changeMode == 1) {
                listener.onDismissed(7);
            } else if (changeMode == 2) {
                listener.onDismissed(zone.zoneTypeId);
            }
        }
    }

    /**
     * Sends zone as it stands, without reading the name field, so an edited but unapplied name is
     * not part of the deleted zone.
     */
    private void deleteZone() {

        if (launchMode == 0) {
            CustomToast.showLong(getActivity(), getString(R.string.DeletedD) + " " + getString(R.string.Please_save_to_applyD));
        } else if (launchMode == 1) {
            CustomToast.showLong(getActivity(), getString(R.string.DeletedD));
        }

        dismiss();
        if (listener != null) {
            listener.onZoneDeleted(zone);
        }
    }

    /**
     * Toast text depends on both modes, then the dialog closes and the listener gets zone whatever
     * the toast said, even when a new zone still has the rejected radius entry.
     */
    private void saveZone() {
        if (getContext() == null) {
            return;
        }

        int[] zoneRadiusMeterValueSet = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);

        if (launchMode == 0) {
            if (changeMode == 1) {
                // A radius equal to entry 10 of the meter value set is the one value a new zone
                // may not use; for an existing zone the same value is reported as a deletion.
                if (zone.radiusInMeter == zoneRadiusMeterValueSet[10]) {
                    CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.You_must_select_a_numerical_distance_as_the_zone_radiusD));
                } else {
                    CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.AddedD) + " " + getString(R.string.Please_save_to_applyD));
                }
            } else if (changeMode == 2) {
                if (zone.radiusInMeter == zoneRadiusMeterValueSet[10]) {
                    CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.DeletedD) + " " + getString(R.string.Please_save_to_applyD));
                } else {
                    CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.ChangedD) + " " + getString(R.string.Please_save_to_applyD));
                }
            }
        } else if (launchMode == 1) {
            if (changeMode == 1) {
                if (zone.radiusInMeter == zoneRadiusMeterValueSet[10]) {
                    CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.You_must_select_a_numerical_distance_as_the_zone_radiusD));
                } else {
                    CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.AddedD));
                }
            } else if (changeMode == 2) {
                if (zone.radiusInMeter == zoneRadiusMeterValueSet[10]) {
                    CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.DeletedD));
                } else {
                    CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.ChangedD));
                }
            }
        }

        dismiss();
        if (listener != null) {
            listener.onZoneSaved(zone);
        }
    }

    /**
     * Picks labels from the full type menu, whose layout is index 0 home, 1 to 3 care zones, 4 to
     * 6 no-go zones, keeping only slots with an empty name. Example: home named, care names
     * "A","","" and no-go names all empty gives entries 2,3,4,5,6.
     */
    private String[] buildZoneTypeMenu(TrackerItem trackerItem) {

        List<String> menu = new ArrayList<>();
        String[] entireMenu = getResources().getStringArray(R.array.zoneTypeMenuSet);

        int count = 0;
        if (TextUtils.isEmpty(trackerItem.homeZone.zoneName)) {
            menu.add(entireMenu[count]);
        }
        // The home slot is always counted, even when not offered, so care zones start at index 1.
        count++;

        int czCount = 0;
        for (CircularZone circularZone : trackerItem.careZones) {
            if (TextUtils.isEmpty(circularZone.zoneName)) {
                if (czCount == 0) {
                    menu.add(entireMenu[count]);
                } else if (czCount == 1) {
                    menu.add(entireMenu[count + 1]);
                } else if (czCount == 2) {
                    menu.add(entireMenu[count + 2]);
                } else {
                    // A tracker with more than three care zones makes the dialog fail instead of
                    // reading past the menu.
                    throw new UnsupportedOperationException("CZ count should be less than 3");
                }
            }
            czCount++;
        }
        count += 3;

        int nzCount = 0;
        for (CircularZone noGoZone : trackerItem.noGoZones) {
            if (TextUtils.isEmpty(noGoZone.zoneName)) {
                if (nzCount == 0) {
                    menu.add(entireMenu[count]);
                } else if (nzCount == 1) {
                    menu.add(entireMenu[count + 1]);
                } else if (nzCount == 2) {
                    menu.add(entireMenu[count + 2]);
                } else {
                    throw new UnsupportedOperationException("NZ count should be less than 3");
                }
            }
            nzCount++;
        }

        String[] ret = new String[menu.size()];
        menu.toArray(ret);
        return ret;
    }

    /**
     * Mirrors buildZoneTypeMenu step for step over the value set, so position i of the spinner
     * maps to element i here; both must change together.
     */
    private int[] buildZoneTypeValues(TrackerItem trackerItem) {

        List<Integer> values = new ArrayList<>();
        int[] entireValues = getResources().getIntArray(R.array.zoneTypeValueSet);

        int count = 0;
        if (TextUtils.isEmpty(trackerItem.homeZone.zoneName)) {
            values.add(entireValues[count]);
        }
        count++;

        int czCount = 0;
        for (CircularZone circularZone : trackerItem.careZones) {
            if (TextUtils.isEmpty(circularZone.zoneName)) {
                if (czCount == 0) {
                    values.add(entireValues[count]);
                } else if (czCount == 1) {
                    values.add(entireValues[count + 1]);
                } else if (czCount == 2) {
                    values.add(entireValues[count + 2]);
                } else {
                    throw new UnsupportedOperationException("CZ count should be less than 3");
                }
            }
            czCount++;
        }
        count += 3;

        int nzCount = 0;
        for (CircularZone noGoZone : trackerItem.noGoZones) {
            if (TextUtils.isEmpty(noGoZone.zoneName)) {
                if (nzCount == 0) {
                    values.add(entireValues[count]);
                } else if (nzCount == 1) {
                    values.add(entireValues[count + 1]);
                } else if (nzCount == 2) {
                    values.add(entireValues[count + 2]);
                } else {
                    throw new UnsupportedOperationException("NZ count should be less than 3");
                }
            }
            nzCount++;
        }

        int[] ret = new int[values.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = values.get(i);
        }
        return ret;
    }


    /**
     * Returns false when latLng exactly equals, by double comparison, the stored coordinates of
     * the home zone or any care or no-go zone; a point differing in the last digit counts as free.
     */
    private boolean isLocationAvailable(LatLng latLng, TrackerItem trackerItem) {
        if (latLng.latitude == trackerItem.homeZone.lati &&
                latLng.longitude == trackerItem.homeZone.longi) {
            return false;
        }

        for (CircularZone circularZone : trackerItem.careZones) {
            if (latLng.latitude == circularZone.lati &&
                    latLng.longitude == circularZone.longi) {
                return false;
            }
        }

        for (CircularZone noGoZone : trackerItem.noGoZones) {
            if (latLng.latitude == noGoZone.lati &&
                    latLng.longitude == noGoZone.longi) {
                return false;
            }
        }
        return true;
    }


    /**
     * Bundles the arguments so the fragment can be rebuilt by the framework; onCreate reads them
     * back with the same keys.
     */
    public static ZoneSetupDialogFragment newInstance(int launchMode
            , int changeMode
            , ZoneData zone
            , TrackerItem trackerItem) {
        ZoneSetupDialogFragment fragment = new ZoneSetupDialogFragment();
        Bundle args = new Bundle();
        args.putInt("LNCHMDNCNMLA", launchMode);
        args.putInt("CHGMDGNAMCA", changeMode);
        args.putParcelable("ZNDTENDZA", zone);
        args.putParcelable("TRCRITMREKITA", trackerItem);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Request code and button labels come back through the DialogActionListener methods below; the
     * dialog is added through the activity's fragment manager, so getActivity() must be non-null
     * here.
     */
    private void showConfirmDialog(AlertDialogFragment.DialogActionListener alertDialogActionListener
            , int dialogRequestCode
            , int title, int message
            , int positiveBtnLabel, int negativeBtnLabel) {
        AlertDialogFragment confirmDialog = AlertDialogFragment.newResourceDialog(alertDialogActionListener
                , dialogRequestCode
                , title, message
                , positiveBtnLabel, negativeBtnLabel);
        FragmentManager myFragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = myFragmentManager.beginTransaction();
        fragmentTransaction.add(confirmDialog, "frldgldtrlagat");
        fragmentTransaction.commit();
    }

    /**
     * Set in onCreate(LifecycleOwner) and cleared in onDetach; every callback site checks it for
     * null.
     */
    private ZoneSetupListener listener;

    /**
     * Registers as an observer of the activity lifecycle; the lifecycle then calls
     * onCreate(LifecycleOwner) once the activity is created, at once if it already is.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getActivity() != null) {
            getActivity().getLifecycle().addObserver(this);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its fields, across configuration changes instead of rebuilding
        // from arguments.
        setRetainInstance(true);
        if (getArguments() != null) {
            launchMode = getArguments().getInt("LNCHMDNCNMLA");
            changeMode = getArguments().getInt("CHGMDGNAMCA");
            zone = getArguments().getParcelable("ZNDTENDZA");
            trackerItem = getArguments().getParcelable("TRCRITMREKITA");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Because the dialog is set non-cancelable below, super.onBackPressed() does not close it;
        // closing is left to the confirm or dismissSetup path.
        Dialog dialog = new Dialog(getActivity()) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                AppUtils.hideKeyboard(getActivity());
                applyZoneName();
                if (hasUnsavedChanges()) {
                    showConfirmDialog(ZoneSetupDialogFragment.this, 1
                            , R.string.Confirm_Quit
                            , R.string.Are_you_sure_you_want_to_quit_without_savingQ
                            , R.string.Button_QUIT
                            , R.string.Button_SAVE);
                } else {
                    dismissSetup();
                }
            }
        };

        if (dialog.getWindow() != null) {
            // The no-title feature has to be requested before setContentView, or the window
            // rejects it.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.fragment_zone_setup_dialog);
            // From API 30 the status bar is hidden through the insets controller; older versions
            // use the fullscreen window flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (dialog.getWindow().getInsetsController() != null) {
                    dialog.getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
                }
            } else {
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        // Pins the dialog to the top centre, 150 pixels down, and clears the dim flag so the
        // screen behind stays visible.
        dialog.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        dialog.getWindow().getAttributes().y = 150;
        dialog.getWindow().getAttributes().flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialog.getWindow().setAttributes(dialog.getWindow().getAttributes());

        dialog.getWindow().setBackgroundDrawableResource(R.color.colorTransparent);
        dialog.setCancelable(false);
        dialog.show();

        rootLayout = dialog.findViewById(R.id.RL_MAIN_LAYOUT);
        TextView titleTV = dialog.findViewById(R.id.TV_ZONE_TITLE);
        zoneNameEdit = dialog.findViewById(R.id.ET_ZONE_NAME_VALUE);
        Spinner zoneTypeSpinner = dialog.findViewById(R.id.SP_ZONE_TYPE_VALUE);
        TextView centerSoftLabel = dialog.findViewById(R.id.TV_MIDDLE_SOFT);

        String[] zoneTypeMenu = buildZoneTypeMenu(trackerItem);
        ArrayAdapter<String> zoneTypeAdapter
                = new ArrayAdapter<>(getContext()
                , R.layout.spinner_fixed_item
                , zoneTypeMenu);
        zoneTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_items);
        zoneTypeSpinner.setAdapter(zoneTypeAdapter);

        // Add mode needs at least one free slot; with none the dialog is dismissed before any
        // listener or default is set up.
        if (changeMode == 1) {
            if (zoneTypeMenu.length == 0) {
                // quit dialog
                dismiss();
                return dialog;
            }
            titleTV.setText(getString(R.string.New_Zone));
            centerSoftLabel.setVisibility(View.GONE);
            zoneTypeSpinner.setSelection(0, false);
            zoneTypeSpinner.setOnItemSelectedListener(this);
            zoneTypeSpinner.setOnTouchListener(this);
            int[] zoneTypeValues = buildZoneTypeValues(trackerItem);
            // Sets the type directly to the first free slot, matching spinner position 0 without
            // relying on a selection callback.
            zone.zoneTypeId = zoneTypeValues[0];
        } else if (changeMode == 2) {
            titleTV.setText(getString(R.string.Edit_Zone));
            centerSoftLabel.setVisibility(View.VISIBLE);
            centerSoftLabel.setOnClickListener(this);
            dialog.findViewById(R.id.RL_ZONE_TYPE_SPINNER_VALUE_AREA).setVisibility(View.GONE);
            TextView zoneTypeTV = dialog.findViewById(R.id.TV_ZONE_TYPE_VALUE);
            zoneTypeTV.setVisibility(View.VISIBLE);
            // In edit mode the type cannot change, and zoneTypeId is used directly as an index
            // into the full menu, so it must lie within that array.
            zoneTypeTV.setText(getResources().getStringArray(R.array.zoneTypeMenuSet)[zone.zoneTypeId]);
        }

        // Snapshot taken after the default type was set, so the default alone is not treated as an
        // unsaved change.
        originalZone = new ZoneData(zone);
        zoneNameEdit.setText(zone.zoneName);
        Spinner zoneRadiusSpinner = dialog.findViewById(R.id.SP_ZONE_RADIUS_VALUE);
        // Only the displayed labels depend on the unit preference; the stored radius is always
        // looked up in the meter value set by position, so both label arrays must match it in
        // length and order.
        String distanceUnit = PrefsHelper.getString2(getContext()
                , getString(R.string.TOP_PREF_KEY_COMMON_DISTANCE_UNIT)
                , "m");
        int zoneRadiusMenuSet = 0;
        if (distanceUnit.equals("m")) {
            zoneRadiusMenuSet = R.array.zoneRadiusMeterMenuSet;
        } else if (distanceUnit.equals("feet")) {
            zoneRadiusMenuSet = R.array.zoneRadiusFeetMenuSet;
        }
        ArrayAdapter<CharSequence> zoneRadiusAdapter = ArrayAdapter.createFromResource(
                getContext()
                , zoneRadiusMenuSet
                , R.layout.spinner_fixed_item);

        zoneRadiusAdapter.setDropDownViewResource(R.layout.spinner_dropdown_items);
        zoneRadiusSpinner.setAdapter(zoneRadiusAdapter);
        int[] zoneRadiusMeterValueSet = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
        // Selects the spinner row whose meter value equals the zone's radius; if none matches, the
        // spinner keeps its first row.
        int zoneRadiusMeterArrayIndex = AppUtils.indexOf(zoneRadiusMeterValueSet, zone.radiusInMeter);
        if (zoneRadiusMeterArrayIndex != -1) {
            zoneRadiusSpinner.setSelection(zoneRadiusMeterArrayIndex, false);
        }
        zoneRadiusSpinner.setOnItemSelectedListener(this);
        zoneRadiusSpinner.setOnTouchListener(this);

        TextView leftSoftLabel = dialog.findViewById(R.id.TV_LEFT_SOFT);
        leftSoftLabel.setOnClickListener(this);
        TextView rightSoftLabel = dialog.findViewById(R.id.TV_RIGHT_SOFT);
        rightSoftLabel.setOnClickListener(this);
        if (changeMode == 1) {
            rightSoftLabel.setText(R.string.Button_ADD);
        } else if (changeMode == 2) {
            rightSoftLabel.setText(R.string.Button_CHANGE);
        }

        return dialog;
    }

    /**
     * Trims the typed name into zone; called before each unsaved-change check and each save so the
     * comparison includes the name.
     */
    private void applyZoneName() {
        zone.zoneName = zoneNameEdit.getText().toString().trim();
    }

    /**
     * Clears the stored dismiss message so taking down the view of this retained fragment does not
     * send it.
     */
    @Override
    public void onDestroyView() {
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Relies on ZoneData.equals covering the fields this dialog edits: name, type and radius.
     */
    private boolean hasUnsavedChanges() {
        return !originalZone.equals(zone);
    }

    /**
     * Drops the listener so later callbacks are skipped rather than delivered to a fragment of a
     * detached host.
     */
    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Positive button of confirm request 1 is labelled QUIT: leave without saving.
     */
    @Override
    public void onPositive2(int requestCode) {
        if (requestCode == 1) {
            dismissSetup();
        }
    }

    /**
     * Runs once: it resolves the listener from whichever host activity owns this dialog, then
     * unregisters itself. If no fragment has the tag, the listener stays null and results are
     * silently dropped.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
        if (getContext() == null || getActivity() == null) {
            return;
        }
        //=======================================================
        // The result of this dialog's choice will be posted
        // to a fragment of either MainActivity or TrackerListActivity
        // based on which activity is currently running.

        Context context = getContext();
        if (context instanceof MainActivity) {
            listener = (ZoneSetupListener) ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("MPFRCNFGTPE");
        } else if (context instanceof TrackerListActivity) {
            listener = (ZoneSetupListener) ((TrackerListActivity) context).getSupportFragmentManager().findFragmentByTag("LSTGFMPFGTPET");
        } else {
            // Any other host activity stops the app here instead of running without a result
            // target.
            throw new RuntimeException(context.getClass().getSimpleName() + " must implement OnZoneSetupDialogFragmentListener");
        }

        //=======================================================

        setCancelable(false);
        getActivity().getLifecycle().removeObserver(this);
    }

    /**
     * Negative button of confirm request 1 is labelled SAVE and repeats the right button's checks;
     * a failed check shows an alert and leaves the setup dialog open.
     */
    @Override
    public void onNegative2(int requestCode) {
        if (requestCode == 1) {
            if (zoneNameEdit.getText().toString().trim().length() == 0) {
                AppUtils.showOkDialog(getContext(), getString(R.string.Alert), getString(R.string.You_should_fill_in_zone_nameD));
                return;
            }

            if (changeMode == 1) {
                if (!isLocationAvailable(zone.latLng, trackerItem)) {
                    AppUtils.showOkDialog(getContext(), getString(R.string.Alert), getString(R.string.The_zone_coordinates_exist_alreadyD));
                    return;
                }

                int[] zoneRadiusMeterValueSet = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
                if (zone.radiusInMeter == zoneRadiusMeterValueSet[10]) {
                    AppUtils.showOkDialog(getContext(), getString(R.string.Alert), getString(R.string.You_must_select_a_numerical_distance_as_the_zone_radiusD));
                    return;
                }
            }

            applyZoneName();
            saveZone();
        }
    }

    @Override
    public void onCancelled(int requestCode) {
        // do nothing
    }

    @Override
    public void onNeutral2(int requestCode) {
        // do nothing
    }

    /**
     * Hides the keyboard before every button action so alerts and toasts are not covered.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        if ((getContext() == null) | (getActivity() == null)) {
            return;
        }

        AppUtils.hideKeyboardForView(getActivity(), zoneNameEdit);

        switch (v.getId()) {
            // Left button: quit, with confirmation only when name, type or radius differ from the
            // snapshot.
            case R.id.TV_LEFT_SOFT:
                applyZoneName();
                if (hasUnsavedChanges()) {
                    showConfirmDialog(ZoneSetupDialogFragment.this, 1
                            , R.string.Confirm_Quit
                            , R.string.Are_you_sure_you_want_to_quit_without_savingQ
                            , R.string.Button_QUIT
                            , R.string.Button_SAVE);
                } else {
                    dismissSetup();
                }
                break;
            // Middle button exists only in edit mode and deletes at once without confirmation.
            case R.id.TV_MIDDLE_SOFT:
                deleteZone();
                break;

            // Right button: the name is required; a new zone also needs unused coordinates and a
            // radius other than entry 10.
            case R.id.TV_RIGHT_SOFT:
                if (zoneNameEdit.getText().toString().trim().length() == 0) {
                    AppUtils.showOkDialog(getContext(), getString(R.string.Alert), getString(R.string.You_should_fill_in_zone_nameD));
                    return;
                }

                if (changeMode == 1) {
                    if (!isLocationAvailable(zone.latLng, trackerItem)) {
                        AppUtils.showOkDialog(getContext(), getString(R.string.Alert), getString(R.string.The_zone_coordinates_exist_alreadyD));
                        return;
                    }

                    int[] zoneRadiusMeterValueSet = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
                    if (zone.radiusInMeter == zoneRadiusMeterValueSet[10]) {
                        AppUtils.showOkDialog(getContext(), getString(R.string.Alert), getString(R.string.You_must_select_a_numerical_distance_as_the_zone_radiusD));
                        return;
                    }
                }
                applyZoneName();
                saveZone();
                break;
        }
    }

    /**
     * Moves focus off the name field to the root layout so the keyboard does not reopen after a
     * spinner pick.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        AppUtils.hideKeyboardForView(getActivity(), zoneNameEdit);
        if (!rootLayout.isFocused()) {
            rootLayout.requestFocus();
        }

        switch (parent.getId()) {
            case R.id.SP_ZONE_RADIUS_VALUE:
                int[] zoneRadiusValueSet = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
                // Position indexes the meter value set regardless of displayed unit; the listener
                // is told of each radius change immediately, before any save.
                zone.radiusInMeter = zoneRadiusValueSet[position];
                if (listener != null) {
                    if (changeMode == 1) {
                        listener.onRadiusChanged(7, zone.radiusInMeter);
                    } else if (changeMode == 2) {
                        listener.onRadiusChanged(zone.zoneTypeId, zone.radiusInMeter);
                    }
                }
                break;
            case R.id.SP_ZONE_TYPE_VALUE:
                int[] zoneTypeValues = buildZoneTypeValues(trackerItem);
                // Rebuilds the free-slot value list so the position maps to the same slot the menu
                // showed.
                zone.zoneTypeId = zoneTypeValues[position];
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }


    /**
     * On release hides the keyboard, moves focus to the root and performs the click; returning
     * false lets the spinner still handle the touch and open its list.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        switch (v.getId()) {
            case R.id.SP_ZONE_RADIUS_VALUE:
            case R.id.SP_ZONE_TYPE_VALUE:
                if (action == MotionEvent.ACTION_DOWN) {
                    // do nothing
                } else if (action == MotionEvent.ACTION_UP) {
                    AppUtils.hideKeyboardForView(getActivity(), zoneNameEdit);
                    if (!rootLayout.isFocused()) {
                        rootLayout.requestFocus();
                    }
                    v.performClick();
                }
                break;
        }
        return false;
    }

    /**
     * Root of the dialog layout, used as a focus target to pull focus from the name field.
     */
    private View rootLayout;

} // end of class
