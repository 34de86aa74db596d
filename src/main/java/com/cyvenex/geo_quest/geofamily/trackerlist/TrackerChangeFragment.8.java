package com.cyvenex.geo_quest.geofamily.trackerlist;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.c_2;
import androidx.lifecycle.o_2;

import app.util.AppUtils;

import com.cyvenex.geo_quest.geofamily.AlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TimePickerDialogFragment;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.geofence.GeofenceMapFragment;
import com.cyvenex.geo_quest.geofamily.geofence.ZoneData;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.google.android.gms.maps.model.LatLng;

import events.SystemEvent;

import t7.m_2;

/**
 * Screen for editing one tracker's home, care and no-go zones, report intervals and SOS timing.
 * Spinner picks write straight into the tracker object. Many listener callbacks here are left
 * empty.
 */
public class TrackerChangeFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, c_2, AlertDialogFragment.DialogActionListener, View.OnTouchListener, GeofenceMapFragment.OnGeofenceMapFragmentListener, PurchaseProductsDialogFragment.PurchaseProductsListener, TimePickerDialogFragment.OnTimeSelectedListener, StandAloneTabWidget.OnTabChangedListener, DocumentDialogFragment.OnDocumentDialogFragListener {

    private int mode;
    private int listPosition;
    private String lastContactName;
    /**
     * Set only by type 5 system events: true after result 0, false after result 1.
     */
    private boolean contactsRequested = false;

    private TrackerItem tracker;
    private ImageButton closeButton;
    private ImageButton backButton;
    private TextView nameLabel;
    private TextView dateLabel;
    private GeofenceMapFragment geofenceMap;

    private View rootView;
    private EditText emailEdit;
    private EditText addressEdit;
    private EditText homeRadiusEdit;
    /**
     * Indexes 0 to 2 belong to the first, second and third zone. The spinner handlers empty them
     * by those indexes, so each array needs at least 3 entries.
     */
    private EditText[] careLatEdits;
    private EditText[] careLngEdits;
    private EditText[] careRadiusEdits;
    private EditText[] extraLabelEdits;
    private EditText[] extraValueEdits;
    private EditText[] extraTextEdits;
    private ProgressBar progressBar;
    /**
     * Value restored into the tracker's billing data on purchase cancel and by applyBillingExpiry.
     */
    private String expiryTimeStamp;

    private int currentTab;

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int which, long arg3) {
        int viewId = adapterView.getId();
        String selection=null;
        int min;
        int[] values;
        ZoneData zone;
        selection = (String)adapterView.getItemAtPosition(which);
        switch(viewId) {
            case R.id.SP_CARE_ZONE_NUM_ONE_RADIUS_VALUE:
                values = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
                // A non-positive entry in zoneRadiusMeterValueSet means disable, not a radius. The
                // spinner's item order must match this array, and the array needs at least 3
                // entries because the reset radius is read from values[2].
                if(values[which]>0) {
                    tracker.careZones.get(0).radius = values[which];
                }
                else {
                    // disable this care-zone and set default values
                    zone = new ZoneData(1, "", new LatLng(0,0), values[2]);
                    tracker.careZones.get(0).zoneName = zone.zoneName;
                    tracker.careZones.get(0).lati = zone.latLng.latitude;
                    tracker.careZones.get(0).longi = zone.latLng.longitude;
                    tracker.careZones.get(0).radius = zone.radiusInMeter;

                    // The matching edit fields are emptied so the screen does not still show the
                    // disabled zone's values.
                    careLatEdits[0].setText("");
                    careLngEdits[0].setText("");
                    careRadiusEdits[0].setText("");
                }
                break;
            case R.id.SP_CARE_ZONE_NUM_TWO_RADIUS_VALUE:
                values = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
                if(values[which]>0) {
                    tracker.careZones.get(1).radius = values[which];
                }
                else {
                    // disable this care-zone and set default values
                    zone = new ZoneData(2, "", new LatLng(0,0), values[2]);
                    tracker.careZones.get(1).zoneName = zone.zoneName;
                    tracker.careZones.get(1).lati = zone.latLng.latitude;
                    tracker.careZones.get(1).longi = zone.latLng.longitude;
                    tracker.careZones.get(1).radius = zone.radiusInMeter;

                    careLatEdits[1].setText("");
                    careLngEdits[1].setText("");
                    careRadiusEdits[1].setText("");
                }
                break;
            case R.id.SP_CARE_ZONE_NUM_THREE_RADIUS_VALUE:
                values = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
                if(values[which]>0) {
                    tracker.careZones.get(2).radius = values[which];
                }
                else {
                    // disable this care-zone and set default values
                    zone = new ZoneData(3, "", new LatLng(0,0), values[2]);
                    tracker.careZones.get(2).zoneName = zone.zoneName;
                    tracker.careZones.get(2).lati = zone.latLng.latitude;
                    tracker.careZones.get(2).longi = zone.latLng.longitude;
                    tracker.careZones.get(2).radius = zone.radiusInMeter;

                    careLatEdits[2].setText("");
                    careLngEdits[2].setText("");
                    careRadiusEdits[2].setText("");
                }
                break;
            case R.id.SP_NOGO_ZONE_NUM_ONE_RADIUS_VALUE:
                values = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
                if(values[which]>0) {
                    tracker.noGoZones.get(0).radius = values[which];
                }
                else {
                    // disable this no-go-zone and set default values
                    zone = new ZoneData(4, "", new LatLng(0,0), values[2]);
                    tracker.noGoZones.get(0).zoneName = zone.zoneName;
                    tracker.noGoZones.get(0).lati = zone.latLng.latitude;
                    tracker.noGoZones.get(0).longi = zone.latLng.longitude;
                    tracker.noGoZones.get(0).radius = zone.radiusInMeter;

                    extraLabelEdits[0].setText("");
                    extraValueEdits[0].setText("");
                    extraTextEdits[0].setText("");
                }
                break;
            case R.id.SP_NOGO_ZONE_NUM_TWO_RADIUS_VALUE:
                values = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
                if(values[which]>0) {
                    tracker.noGoZones.get(1).radius = values[which];
                }
                else {
                    // disable this no-go-zone and set default values
                    zone = new ZoneData(5, "", new LatLng(0,0), values[2]);
                    tracker.noGoZones.get(1).zoneName = zone.zoneName;
                    tracker.noGoZones.get(1).lati = zone.latLng.latitude;
                    tracker.noGoZones.get(1).longi = zone.latLng.longitude;
                    tracker.noGoZones.get(1).radius = zone.radiusInMeter;

                    extraLabelEdits[1].setText("");
                    extraValueEdits[1].setText("");
                    extraTextEdits[1].setText("");
                }
                break;
            case R.id.SP_NOGO_ZONE_NUM_THREE_RADIUS_VALUE:
                values = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
                if(values[which]>0) {
                    tracker.noGoZones.get(2).radius = values[which];
                }
                else {
                    // disable this no-go-zone and set default values
                    zone = new ZoneData(6, "", new LatLng(0,0), values[2]);
                    tracker.noGoZones.get(2).zoneName = zone.zoneName;
                    tracker.noGoZones.get(2).lati = zone.latLng.latitude;
                    tracker.noGoZones.get(2).longi = zone.latLng.longitude;
                    tracker.noGoZones.get(2).radius = zone.radiusInMeter;

                    extraLabelEdits[2].setText("");
                    extraValueEdits[2].setText("");
                    extraTextEdits[2].setText("");
                }
                break;
            case R.id.SP_HOME_ZONE_RADIUS_VALUE:
                values = getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
                if(values[which]>0) {
                    tracker.homeZone.radius = values[which];
                }
                else {
                    // disable the home zone and set default values
                    zone = new ZoneData(0, "", new LatLng(0,0), values[2]);
                    tracker.homeZone.zoneName = zone.zoneName;
                    tracker.homeZone.lati = zone.latLng.latitude;
                    tracker.homeZone.longi = zone.latLng.longitude;
                    tracker.homeZone.radius = zone.radiusInMeter;

                    emailEdit.setText("");
                    addressEdit.setText("");
                    homeRadiusEdit.setText("");
                }
                break;
            case R.id.SP_USUAL_REPORT_TIME_INTERVAL_VALUE:
                min = getResources().getIntArray(R.array.normalTimeIntervalValueSet)[which];
                // The interval is stored before the dialog appears, so it is kept even if the
                // dialog is dismissed. A positive value and zero each get their own notice; a
                // negative value is stored with no dialog.
                tracker.rptTmIntvlInSec = min;
                if(min>0) {
                    AppUtils.showOkDialog(J0(),
                            k1(R.string.Alert),
                            k1(R.string.SENTENCE_The_counterpart_tracker_collects_the_new_location_at_each_time_interval_you_set));
                }
                else if(min==0) {
                    AppUtils.showOkDialog(J0(),
                            k1(R.string.Alert),
                            k1(R.string.SENTENCE_Because_it_is_set_to_DisableC_no_new_location_will_be_received_from_the_counterpart_trackerD));
                }
                break;
            case R.id.SP_USUAL_REPORT_MIN_MOVEMENT_VALUE:
                min = getResources().getIntArray(R.array.minMovementMeterValueSet)[which];
                // Stored as read from minMovementMeterValueSet; unlike the radius spinners, no
                // value here disables anything.
                tracker.rptMinMovInMeter = min;
                break;
            case R.id.SP_SOS_REPORT_TIME_INTERVAL_VALUE:
                min = getResources().getIntArray(R.array.sosTimeIntervalValueSet)[which];
                tracker.sosScheme.sosLocRptTmItvlInSec = min;
                break;
            case R.id.SP_SOS_PRIS_WAITING_TIME_VALUE:
                min = getResources().getIntArray(R.array.sosPriWaitingTimeValueSet)[which];
                tracker.sosScheme.sosPriWaitingTime = min;
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracker_change, container, false);
    }

    @Override
    public void B(o_2 owner) {
        c_2.super.B(owner);
    }

    @Override
    public void J(o_2 owner) {
        c_2.super.J(owner);
    }

    @Override
    public void f(o_2 owner) {
        c_2.super.f(owner);
    }

    @Override
    public void g(o_2 owner) {
        c_2.super.g(owner);
    }

    @Override
    public void n0(o_2 owner) {
        c_2.super.n0(owner);
    }

    @Override
    public void X1() {
        super.X1();
    }

    @Override
    public void e2() {
        super.e2();
    }

    @Override
    public void f2() {
        super.f2();
    }

    @Override
    public void onDialogDismissed(int requestCode) {
    }

    @Override
    public void onLeftButtonClick(int requestCode) {
    }

    @Override
    public void onCancelled(int requestCode) {
    }

    @Override
    public void onRightButtonClick(int requestCode) {
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Always returns false, so the spinner still gets every touch and opens as usual.
        if(C0()==null) return false;
        if(view==null || event==null) return false;
        int action = event.getAction();
        switch (view.getId()) {
            case R.id.SP_HOME_ZONE_RADIUS_VALUE:
            case R.id.SP_CARE_ZONE_NUM_ONE_RADIUS_VALUE:
            case R.id.SP_CARE_ZONE_NUM_TWO_RADIUS_VALUE:
            case R.id.SP_CARE_ZONE_NUM_THREE_RADIUS_VALUE:
            case R.id.SP_NOGO_ZONE_NUM_ONE_RADIUS_VALUE:
            case R.id.SP_NOGO_ZONE_NUM_TWO_RADIUS_VALUE:
            case R.id.SP_NOGO_ZONE_NUM_THREE_RADIUS_VALUE:
                if (action == MotionEvent.ACTION_DOWN) {
                }
                else if (action == MotionEvent.ACTION_UP) {
                    // On release the keyboard is hidden and focus moves to rootView, so an edit
                    // field does not keep focus while a spinner is used. performClick keeps the
                    // touch reported as a click.
                    AppUtils.hideKeyboard(C0());
                    if (!rootView.isFocused()) {
                        rootView.requestFocus();
                    }
                    view.performClick();
                }
                break;
            case R.id.SP_USUAL_REPORT_TIME_INTERVAL_VALUE:
                if (action == MotionEvent.ACTION_DOWN) {
                }
                else if (action == MotionEvent.ACTION_UP) {
                    AppUtils.hideKeyboard(C0());
                    if (!rootView.isFocused()) {
                        rootView.requestFocus();
                    }
                    view.performClick();
                }
                break;
            case R.id.SP_USUAL_REPORT_MIN_MOVEMENT_VALUE:
                if (action == MotionEvent.ACTION_DOWN) {
                }
                else if (action == MotionEvent.ACTION_UP) {
                    AppUtils.hideKeyboard(C0());
                    if (!rootView.isFocused()) {
                        rootView.requestFocus();
                    }
                    view.performClick();
                }
                break;
            case R.id.SP_SOS_REPORT_TIME_INTERVAL_VALUE:
                if (action == MotionEvent.ACTION_DOWN) {
                }
                else if (action == MotionEvent.ACTION_UP) {
                    AppUtils.hideKeyboard(C0());
                    if (!rootView.isFocused()) {
                        rootView.requestFocus();
                    }
                    view.performClick();
                }
                break;
            case R.id.SP_SOS_PRIS_WAITING_TIME_VALUE:
                if (action == MotionEvent.ACTION_DOWN) {
                }
                else if (action == MotionEvent.ACTION_UP) {
                    AppUtils.hideKeyboard(C0());
                    if (!rootView.isFocused()) {
                        rootView.requestFocus();
                    }
                    view.performClick();
                }
                break;
        }
        return false;
    }

    @m_2
    public void onSystemEvent(SystemEvent event) {
        // Nothing runs while C0() is null. For type 5, result 1 and result 0 both hide the
        // progress bar, but only result 0 sets contactsRequested; any other result leaves the bar
        // visible.
        if(C0()==null) return;
        if(event.type==5) {
            if(event.result==1) {
                progressBar.setVisibility(View.GONE);
                contactsRequested = false;
            }
            else if(event.result==0) {
                progressBar.setVisibility(View.GONE);
                contactsRequested = true;
            }
        }
        else if(event.type==6) {
            String fragTag = "LSTGFMPFGTPET";
            // When the fragment with this tag is present, the map handles the back press first.
            // The U0() call after it runs either way.
            if(C0().H().i0(fragTag)!=null) {
                geofenceMap.handleBackPress();
            }
            C0().H().U0();
        }
    }

    @Override
    public void onTimeSelected(int hour, int minute) {
        if(C0()==null) return;
        FragmentManager fm = C0().H();
        Fragment frag;
        // The "from" picker is checked first and returns at once, so only one time field is
        // updated even if both tagged pickers are present.
        frag = fm.i0("stprmtdtmpkdlgtgtgredt");
        if(frag !=null) {
            updatePermittedTime(hour, minute, R.id.TV_FROM_PERMITTED_TIME_VALUE);
            return;
        }
        frag = fm.i0("EDPRMTDTMPKDLGTGRE");
        if(frag !=null) {
            updatePermittedTime(hour, minute, R.id.TV_TO_PERMITTED_TIME_VALUE);
        }
    }

    @Override
    public void onTabChanged(int index) {
    }

    @Override
    public void onPurchaseCancelled() {
        // Writes back the saved expiryTimeStamp, the same value applyBillingExpiry writes, so a
        // cancelled purchase leaves billingData with that saved value.
        tracker.billingData.setExpiryTimeStampStr(expiryTimeStamp);
    }

    public void applyBillingExpiry() {
        tracker.billingData.setExpiryTimeStampStr(expiryTimeStamp);
    }

    @Override
    public void onSaveTracker(TrackerItem newTracker) {
        // The tracker reference is replaced, not merged, so edits held only in the old object are
        // dropped before the fields are refilled.
        tracker = newTracker;
        populateFields();
    }

    public interface TrackerChangeListener {
        boolean isNameTaken(String name);
        void onTrackerSaved(TrackerItem tracker);
        void onTrackerUpdated(int listPosition, TrackerItem tracker);
    }
}
