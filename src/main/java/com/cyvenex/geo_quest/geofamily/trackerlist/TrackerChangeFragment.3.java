package com.cyvenex.geo_quest.geofamily.trackerlist;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.AppUtils;
import app.util.CustomToast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyvenex.geo_quest.geofamily.AlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TimePickerDialogFragment;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComRspCount;
import com.cyvenex.geo_quest.geofamily.geofence.GeofenceMapFragment;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.google.gson.Gson;
import java.util.Map;

import config.ServerConfig;

import network.RequestQueues;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerChangeFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, androidx.lifecycle.c_2, AlertDialogFragment.DialogActionListener,
        View.OnTouchListener, GeofenceMapFragment.GeofenceMapListener, PurchaseProductsDialogFragment.PurchaseListener,
        TimePickerDialogFragment.OnTimeSelectedListener, StandAloneTabWidget.OnTabChangeListener,
        DocumentDialogFragment.OnDocumentDialogFragListener {

    /**
     * Callbacks to the host: a saved new tracker, an updated tracker at a list position, and a
     * name-uniqueness query.
     */
    public interface TrackerChangeListener {
        void onTrackerSaved(TrackerItem tracker);
        void onTrackerUpdated(int position, TrackerItem tracker);
        boolean isNameTaken(String newName);
    }

    /**
     * Only values 1 and 2 are acted on. Mode 1 gives change reason 1, creation; mode 2 is compared
     * against originalTracker.
     */
    private int mode;

    private TrackerItem tracker;
    private TrackerItem originalTracker;
    private View rootView;
    private ProgressBar progressBar;
    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText emailEdit;
    private EditText addressEdit;
    private EditText homeRadiusEdit;

    private EditText[] extraNameEdits;
    private EditText[] extraPhoneEdits;
    private EditText[] careLatEdits;
    private EditText[] careLngEdits;
    private EditText[] careRadiusEdits;
    private EditText[] extraLabelEdits;
    private EditText[] extraValueEdits;
    private EditText[] extraTextEdits;

    private Spinner relationSpinner;
    private ImageButton closeButton;
    private ImageButton backButton;
    private View contentView;

    private TextView nameLabel;

    private TextView mondayLabel;

    private TextView fromTimeView;

    private boolean pendingChange = false;

    private boolean contactsRequested = false;

    private void submitTracker() {
        if (getContext() == null || getActivity() == null) {
            return;
        }
        if (pendingChange) {
            return;
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // Pairing state 2 blocks every submit, in any mode, before any other check.
        int pairingState = tracker.billingData.getPairingState();
        if (pairingState == 2) {
            CustomToast.showLong(
                    getContext(),
                    getString(R.string.Not_Allowed) + ".\n" +
                            getString(R.string.You_can_no_longer_set_it_up_because_the_tracker_user_has_withdrawn_the_accountD));
                fragmentManager.U0();
            return;
        }

        // The expiry check applies only in mode 2. If the check itself throws, the error is
        // printed and the submit continues.
        if (mode == 2) {
            try {
                // check the expired state
                boolean isExpired = tracker.isServicePeriodExpired();
                if (isExpired) {
                    CustomToast.showLong(
                            getContext(),
                            getString( R.string.Not_Allowed ) + ".\n"
                          + getString( R.string.SENTENCE_The_service_period_for_the_tracker_has_expired ));
                    fragmentManager.U0();
                    return;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // network availability check
        if (!AppUtils.isNetworkAvailable(getContext())) {
            CustomToast.showLong(
                    getContext(),
                    getString(R.string.Network_connection_problemD_Try_again_laterD) );
            return;
        }

        // a new tracker with billing status 1 needs Google Play Services and a billing connection
        if ((mode == 1) && (tracker.billingData.getStatus() == 1)) {
            TrackerListFragment trackerListFragment = (TrackerListFragment) fragmentManager.findFragmentByTag("RCKRLSTFRGTNMGA");
            if (trackerListFragment != null) {
                // Only a result of 0 counts as Play Services being available.
                boolean servicesAvailable = com.google.android.gms.common.d_2.o().g(getContext())
                        == 0;
                if (!servicesAvailable) {
                     AppUtils.showOkDialog(
                                getContext(),
                                getString(R.string.Alert),
                                getString(R.string.Google_Play_Services_must_be_installedD));
                    return;
                }
                // If the billing client is not ready, this only starts a connection and returns.
                // The user has to submit again once it is connected.
                boolean connected = trackerListFragment.billingHelper.billingClient.isReady();

                if (!connected) {
                    trackerListFragment.billingHelper.startBillingConnection();
                    return;
                }
            }
        }

        // check current iccid
        final MyApplication application = (MyApplication) getContext().getApplicationContext();
        String iccid = application.getIccid();
        // This only triggers when both the stored ICCID and the current ICCID are non-empty and
        // they differ. The stored value's length decides which notice is shown.
        if (  !TextUtils.isEmpty(iccid)
           && !TextUtils.isEmpty(application.currentIccid)
           && !iccid.equals(application.currentIccid) ) {
            if (iccid.length() >= 18) {  // android OS upgrade!!
                AppUtils.showOkDialog(getContext(),
                        getString(R.string.Important_Notice),
                        getString(R.string.Not_Allowed) + ".\n"
                                + getString(R.string.Android_OS_has_been_newly_updatedD) + "\n"
                                + getString(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu));
            }
            else {
                AppUtils.showOkDialog(getContext(),
                        getString(R.string.Important_Notice),
                        getString( R.string.Not_Allowed ) + ".\n"
                          + getString(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD) + "\n"
                          + getString(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD) );
            }
            return;
        }

        // check name and phone
        String nrname = nameEdit.getText().toString().trim();
        String nrphone = phoneEdit.getText().toString().trim();
        if (nrname.length() == 0 || nrphone.length() == 0) {
            AppUtils.showOkDialog(
                    getContext(),
                    getString(R.string.Alert),
                    getString(R.string.Please_fill_in_at_least_the_name_and_phone_number_of_the_counterpart_tracker_userD));
            return;
        }
        String invalidPhoneMsg;
        String countryCode = AppUtils.getCountryCode(getContext());
        if (!TextUtils.isEmpty(countryCode))
            invalidPhoneMsg = getString(R.string.Please_check_if_phone_numbers_are_filled_in_international_formD) + "\n" + getString(R.string.Example) + ", +" + countryCode + " 123456789";
        else
            invalidPhoneMsg = getString(R.string.Please_check_if_phone_numbers_are_filled_in_international_formD);

        String oldphn = phoneEdit.getText().toString();
        // validatePhoneNumber is given the field itself, so the text read at the next check is
        // whatever the field holds after validation. oldphn keeps the text as it was typed so it
        // can be restored.
        if (!validatePhoneNumber(phoneEdit, false)) {
            AppUtils.showOkDialog(
                    getContext(),
                    getString(R.string.Alert),
                    invalidPhoneMsg);
            return;
        }
        // The counterpart's number must differ from my own number. On a match, the field is reset
        // to the text from before validation and nothing is submitted.
        if (phoneEdit.getText().toString().equals(application.getPhoneNumber())) {
            CustomToast.showLong(
                    getContext().getApplicationContext(),
                    getActivity().getString(R.string.My_phone_number_can_not_be_used_as_the_Tracker_User_Phone_NumberD));
            phoneEdit.setText(oldphn);
            return;
        }
        // Extra phone fields are optional: an empty one is skipped, and a filled one must pass the
        // same validation as the main phone.
        for (int iii = 0; iii < 3; ++iii) {
            if (extraPhoneEdits[iii].getText().toString().trim().length() > 0) {
                if (!validatePhoneNumber(extraPhoneEdits[iii], false)) {
                    AppUtils.showOkDialog(
                            getContext(),
                            getString(R.string.Alert),
                            invalidPhoneMsg);
                    return;
                }
            }
        }

        // The form is copied into tracker before the no-change test, so
        // originalTracker.equals(tracker) compares the edited values with the values the screen
        // started from.
        applyInputsToTracker();

        // my own phone number becomes the ctrlTelNumber
        if (!TextUtils.isEmpty(application.getPhoneNumber()))
            tracker.ctrlTelNumber = application.getPhoneNumber();

        // no change check
        if (originalTracker.equals(tracker) && tracker.billingData.getPairingState() != 1) {
            if (!contactsRequested) {
                CustomToast.showLong(getContext(), getString(R.string.Nothing_has_changedD));
                return;
            }
        }
        progressBar.setVisibility(View.VISIBLE);

        // number of trackers with a same name or a same tel number
        int trackerCount = countMatchingTrackers(tracker);
        // depending on the number, which mode and other conditions, determine whether we can submit the update request
        boolean possible = false;
        boolean useServer = false;
        int changeReason = 0;  // 1 : creation, 2 : no name and phone change, 3 : onlyName, 4 : onlyPhone, 5 : bothNameAndPhone
        if (mode == 1) {
            changeReason = 1;
            useServer = true;
            if (trackerCount == 0)
                possible = true;
        }
        else if (mode == 2) {
            if (tracker.trackerName.equals(originalTracker.trackerName) || tracker.trackerTelNumber.equals(originalTracker.trackerTelNumber)) {
                if (!tracker.trackerName.equals(originalTracker.trackerName)) {
                    changeReason = 3;
                    useServer = true;
                    if (trackerCount == 1)
                        possible = true;
                }
                else if (!tracker.trackerTelNumber.equals(originalTracker.trackerTelNumber)) {
                    changeReason = 4;
                    useServer = true;
                    if (trackerCount == 1)
                        possible = true;
                }
                else {  // no name and tel number change
                    changeReason = 2;
                    if (trackerCount == 1)
                        possible = true;
                }
            }
            else {  // Both name and phone
                changeReason = 5;
                useServer = true;
                if (trackerCount == 0)
                    possible = true;
            }
        }

        if (!possible) {
            progressBar.setVisibility(View.GONE);
            AppUtils.showOkDialog(
                    getContext(),
                    getContext().getString(R.string.Alert),
                    getContext().getString(R.string.Both_tracker_name_and_tracker_tel_number_should_be_uniqueD) + " " +
                            getContext().getString(R.string.Please_check_againD));
            return;
        }

        // Reason 2 (name and phone unchanged) skips both the install-retry check and the server
        // count, and goes straight to billing.
        if (!useServer) {
            checkBillingStatus();
            return;
        }

        // The install-retry state blocks only the server path. Reason 2 has already left above.
        if (((MyApplication) getContext().getApplicationContext()).isInstallRetryActive()) {
            AppUtils.showOkDialog(
                    getContext(),
                    getString( R.string.Alert ),
                    getString( R.string.The_server_is_currently_being_preparedD) + "\n" +
                    getString( R.string.In_a_few_minutesC_try_the_Pairing_Request_again_when_the_server_is_readyD));
            progressBar.setVisibility(View.GONE);
            return;
        }

        // final check on the server for a same name or a same tel number
        final int _changeReason = changeReason;

        // The server counts rows in "trackers" whose name OR tel number equals the new values, so
        // one record holding both values counts once.
        JSONObject condObj = new JSONObject();
        JSONObject queryObj = new JSONObject();
        JSONObject postObj = new JSONObject();

        try {
            condObj.put("operation", "or");
            condObj.put("trackerName", tracker.trackerName);
            condObj.put("trackerTelNumber", tracker.trackerTelNumber);

            queryObj.put("table", "trackers");
            queryObj.put("condition", condObj);

            postObj.put("data", queryObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String postLoginUrl = ServerConfig.BASE_URL + "/functions/countByCondition";

        // Set before the request is queued and cleared on every handled response or error. While
        // it is true, submitTracker returns at once, so a second tap cannot send a second count
        // request.
        pendingChange = true;
        RequestQueues.getInstance(getContext().getApplicationContext()).start();
        // Method 1 is POST in Volley.
        Request<JSONObject> changeTrackerReq = new JsonObjectRequest(1,
                postLoginUrl, postObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply that arrives after the fragment has lost its activity is dropped
                        // without touching the views.
                        if (getActivity() == null)
                            return;
                        if (!response.has("result")) {
                            pendingChange = false;
                            return;
                        }
                        int nrcnt = 0;
                        try {
                            JSONObject resultObj = response.getJSONObject("result");
                            ParseDotComRspCount serverTrackerCount = (new Gson()).fromJson(resultObj.toString(), ParseDotComRspCount.class);
                            nrcnt = serverTrackerCount.count;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pendingChange = false;
                        }
                        boolean possible = false;
                        // Reasons 2 to 4 accept 0 or 1, because the edited tracker's own server
                        // record may match. Reasons 1 and 5 accept only 0.
                        switch (_changeReason) {
                            case 1:  // create a tracker
                                if (nrcnt == 0)
                                    possible = true;
                                break;
                            case 2:  // name and phone not changed
                                if (nrcnt == 1 || nrcnt == 0)
                                    possible = true;
                                break;
                            case 3:  // name changed(phone not changed)
                            case 4:  // phone changed(name not changed)
                                if (nrcnt == 1 || nrcnt == 0)
                                    possible = true;
                                break;
                            case 5:  // name and phone changed
                                if (nrcnt == 0)
                                    possible = true;
                                break;
                        }
                        if (possible)
                            checkBillingStatus();
                        else {
                            progressBar.setVisibility(View.GONE);

                            if (getContext() != null) {
                                AppUtils.showOkDialog(
                                        getContext(),
                                        getContext().getString(R.string.Alert),
                                        getContext().getString(R.string.Same_tracker_name_or_tracker_tel_number_exists_in_serverD) + " " +
                                                getContext().getString(R.string.Please_use_different_name_or_tel_number_for_the_trackerD));
                            }
                        }
                        pendingChange = false;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse response = error.networkResponse;
                        if (getContext() != null) {
                            AppUtils.showOkDialog(
                                    getContext(),
                                    getContext().getString(R.string.Network_Connection_Problem),
                                    getContext().getString(R.string.Network_connection_problem_occurred_while_in_progressD) + " " +
                                            getContext().getString(R.string.Try_again_laterD));
                        }
                        progressBar.setVisibility(View.GONE);
                        pendingChange = false;
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                // Every request carries the session token of the current user and a JSON content
                // type.
                Map<String, String> headers = ParseDotComApi.buildHeaders(getContext());
                String authToken = ((MyApplication) getContext().getApplicationContext()).getAuthToken();
                headers.put("X-Parse-Session-Token", authToken);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // The first attempt gets 8000 ms and there are up to 2 retries. With a multiplier of 1.0,
        // Volley doubles the timeout on each retry: 8 s, 16 s, 32 s, up to 56 s in all.
        changeTrackerReq.setRetryPolicy(new DefaultRetryPolicy(8000,
                2, 1.0f));

        RequestQueues.getInstance(getContext()).add(changeTrackerReq);
    }

    private void pickImage(int which) {
        if (getContext() == null)
            return;
        Intent photoPickerIntent;
        if (Build.VERSION.SDK_INT >= 29) {
            photoPickerIntent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        else {
            photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        photoPickerIntent.setType("image/*");
        try {
            photoPickerLauncher.launch(photoPickerIntent);
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
            CustomToast.showLong(
                    getContext().getApplicationContext(),
                    getString(R.string.There_are_no_other_apps_that_support_the_featureD));
        }
    }

    private void pickContact(int which) {
        if (getContext() == null)
            return;

        Intent phonePickerIntent =
                new Intent(Intent.ACTION_PICK);
        phonePickerIntent.setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.CONTENT_TYPE);
        // start Intent
        switch (which) {
            case 2:
                try {
                    contactPickerLauncher.launch(phonePickerIntent);
                }
                catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    CustomToast.showLong(
                            getContext().getApplicationContext(),
                            getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                }
                break;
            case 3:
                try {
                    contactPicker1Launcher.launch(phonePickerIntent);
                }
                catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    CustomToast.showLong(
                            getContext().getApplicationContext(),
                            getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                }
                break;
            case 4:
                try {
                    contactPicker2Launcher.launch(phonePickerIntent);
                }
                catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    CustomToast.showLong(
                            getContext().getApplicationContext(),
                            getString(R.string.There_are_no_other_apps_that_support_the_featureD));
                }
                break;
        }
    }

    /**
     * Packs the mode argument, the list position and the tracker into the fragment arguments so
     * they survive recreation.
     */
    public static TrackerChangeFragment newInstance(int argument, int position, TrackerItem tracker) {
        TrackerChangeFragment fragment = new TrackerChangeFragment();
        Bundle args = new Bundle();
        args.putInt("chgwrkmdmwca", argument);
        args.putInt("PSTNOINGR", position);
        args.putParcelable("TRCRITMETMRG", tracker);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the form into tracker in place. The three extra contacts, care zones and no-go zones
     * are indexed 0..2, so each edit array and each list needs at least 3 entries. An empty
     * coordinate field leaves the stored value alone. A field that fails its pattern also keeps
     * its stored value and only clears isValidInputs, which shows a toast at the end. Nothing here
     * stops the caller.
     */
    private void applyInputsToTracker() {
        tracker.trackerName = nameEdit.getText().toString().trim();
        tracker.trackerTelNumber = phoneEdit.getText().toString().trim();

        for (int index = 0; index < 3; ++index) {
            tracker.sosScheme.sosPriorityEntities.get(index).recpntName = extraNameEdits[index].getText().toString().trim();
            tracker.sosScheme.sosPriorityEntities.get(index).recpntTelNumber = extraPhoneEdits[index].getText().toString().trim();
        }

        // emailEdit is read as the home zone name, addressEdit as the home latitude, and
        // homeRadiusEdit as the home longitude.
        tracker.homeZone.zoneName = emailEdit.getText().toString().trim();

        String lat = addressEdit.getText().toString().trim();
        boolean isValidInputs = true;  // becomes false once any coordinate is invalid
        if (lat.length() != 0) {
            // Latitude is -90..90 with an optional sign and 1 to 6 decimals. "37.123456", "+45"
            // and "90.000000" pass. "90.5", "45." and "37.1234567" fail.
            if (!lat.matches("^(\\+|-)?(?:90(?:(?:\\.0{1,6})?)|(?:[0-9]|[1-8][0-9])(?:(?:\\.[0-9]{1,6})?))$"))
                isValidInputs = false;
            else
                tracker.homeZone.lati = Double.parseDouble(lat);
        }
        String lng = homeRadiusEdit.getText().toString().trim();
        if (lng.length() != 0) {
            // Longitude is -180..180 with the same decimal rule. "179.999999" and "-180" pass.
            // "180.1" and "1800" fail.
            if (!lng.matches("^(\\+|-)?(?:180(?:(?:\\.0{1,6})?)|(?:[0-9]|[1-9][0-9]|1[0-7][0-9])(?:(?:\\.[0-9]{1,6})?))$"))
                isValidInputs = false;
            else
                tracker.homeZone.longi = Double.parseDouble(lng);
        }
        final int extraLocCount = 3;
        for (int index = 0; index < extraLocCount; ++index) {
            // For care zones, careLatEdits holds the name, careLngEdits the latitude, and
            // careRadiusEdits the longitude.
            tracker.careZones.get(index).zoneName = careLatEdits[index].getText().toString().trim();
            lat = careLngEdits[index].getText().toString().trim();
            if (lat.length() != 0) {
                if (!lat.matches("^(\\+|-)?(?:90(?:(?:\\.0{1,6})?)|(?:[0-9]|[1-8][0-9])(?:(?:\\.[0-9]{1,6})?))$"))
                    isValidInputs = false;
                else
                    tracker.careZones.get(index).lati = Double.parseDouble(lat);
            }
            lng = careRadiusEdits[index].getText().toString().trim();
            if (lng.length() != 0) {
                if (!lng.matches("^(\\+|-)?(?:180(?:(?:\\.0{1,6})?)|(?:[0-9]|[1-9][0-9]|1[0-7][0-9])(?:(?:\\.[0-9]{1,6})?))$"))
                    isValidInputs = false;
                else
                    tracker.careZones.get(index).longi = Double.parseDouble(lng);
            }
        }
        for (int index = 0; index < extraLocCount; ++index) {
            // For no-go zones, extraLabelEdits holds the name, extraValueEdits the latitude, and
            // extraTextEdits the longitude.
            tracker.noGoZones.get(index).zoneName = extraLabelEdits[index].getText().toString().trim();
            lat = extraValueEdits[index].getText().toString().trim();
            if (lat.length() != 0) {
                if (!lat.matches("^(\\+|-)?(?:90(?:(?:\\.0{1,6})?)|(?:[0-9]|[1-8][0-9])(?:(?:\\.[0-9]{1,6})?))$"))
                    isValidInputs = false;
                else
                    tracker.noGoZones.get(index).lati = Double.parseDouble(lat);
            }
            lng = extraTextEdits[index].getText().toString().trim();
            if (lng.length() != 0) {
                if (!lng.matches("^(\\+|-)?(?:180(?:(?:\\.0{1,6})?)|(?:[0-9]|[1-9][0-9]|1[0-7][0-9])(?:(?:\\.[0-9]{1,6})?))$"))
                    isValidInputs = false;
                else
                    tracker.noGoZones.get(index).longi = Double.parseDouble(lng);
            }
        }

        if (!isValidInputs)
            CustomToast.showLong(
                    getContext().getApplicationContext(),
                    getActivity().getString(R.string.Invalid_inputD));
    }

}
