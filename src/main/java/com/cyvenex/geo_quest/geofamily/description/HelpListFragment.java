/*
 * Builds a list of expandable help entries in a RecyclerView and handles the entries' buttons and
 * an options-menu contact action. On a fresh view, onViewCreated assembles seven HelpItem entries
 * from string, array, drawable and raw resources, choosing variants by AppUtils.getLanguageCode()
 * and by the application's isModeOne/isModeTwo flags. On a recreated view it takes instead the
 * list that onSaveInstanceState stored. The helpItems list is shared state: the adapter receives
 * it, onCollapsedStateChanged writes collapse flags into it, and onButtonClicked looks items up in
 * it by position. Buttons open either a DocumentDialogFragment under one fixed tag or a browser
 * page, and the dialog's left-button callback empties stored text through AppUtils.
 */
package com.cyvenex.geo_quest.geofamily.description;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import res.ThemeColors;

import app.util.AppUtils;
import app.util.CustomToast;

/**
 * Acts in three roles: as the adapter's HelpActionListener for collapse changes and button clicks,
 * as an observer of the host activity's lifecycle, and as the listener for the document dialog's
 * buttons.
 */
public class HelpListFragment extends Fragment implements HelpListAdapter.HelpActionListener, DefaultLifecycleObserver, DocumentDialogFragment.OnDocumentDialogFragListener {

    private final String tag = getClass().getSimpleName();

    /**
     * Bundle key for the column count that newInstance writes and onCreate reads.
     */
    private static final String ARG_COLUMN_COUNT = "CLMCNTRG";
    /**
     * Key under which onSaveInstanceState stores the whole helpItems list and onViewCreated reads
     * it back.
     */
    private static final String HELP_ITEMS = "BUHLPITMSYK";

    /**
     * Fragment-manager tag for the document dialog. onButtonClicked checks it so that no second
     * dialog is shown, and onViewCreated uses it to find a dialog that survived recreation.
     */
    private static final String DOCUMENT_DIALOG = "DCMNTDGFRGTMNGA";

    /**
     * Read once in onCreate. Values of 1 or less select a linear list, larger values a grid with
     * that many columns.
     */
    private int columnCount;
    /**
     * Points at the last dialog shown, or at the dialog found again after recreation. It is only
     * assigned in this class.
     */
    private DocumentDialogFragment documentDialog;
    /**
     * Backing list handed to HelpListAdapter. It is null until onCreate and is replaced as a whole
     * when state is restored, so the adapter must be built after that replacement.
     */
    private ArrayList<HelpItem> helpItems = null;


    /**
     * The public no-argument constructor lets the framework recreate the fragment. Values are
     * passed through newInstance and the arguments bundle instead.
     */
    public HelpListFragment() {
    }


    /**
     * A columnCount of 1 or less gives a single-column list in onViewCreated, and anything larger gives a
     * grid with that many columns.
     */
    public static HelpListFragment newInstance(int columnCount) {
        HelpListFragment fragment = new HelpListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        // The arguments bundle is kept by the framework across recreation, which is why the count
        // travels here rather than only in a field.
        fragment.setArguments(args);
        return fragment;
    }


    // O: LIFECYCLE
    // Called when the fragment attaches to the context
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // The host activity is observed so that onCreate(LifecycleOwner) runs once the activity is
        // created. That callback then removes the observer again.
        if(C0() != null) {
            getActivity().getLifecycle().addObserver(this);
        }
    }


    // Note: onCreateView() and onViewCreated() will be called between onCreate() and onActivityCreated().
    // Called to do initial creation of a fragment.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without this call the menu from onCreateOptionsMenu would not be added to the options
        // menu.
        this.setHasOptionsMenu(true);
        // With a retained instance, onCreate is skipped on a configuration change, so columnCount
        // and helpItems keep their values until onViewCreated reads the saved bundle.
        this.setRetainInstance(true);

        // When getArguments() is null, columnCount keeps its default of 0, which onViewCreated treats as one column.
        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }

        // This is always an empty list here. onViewCreated fills it on a fresh start or replaces it with the
        // saved one.
        helpItems = new ArrayList<>();
    }


    /**
     * Adds the menu whose ACTION_CONTACT_US item is handled in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_help_list_fragment, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // Only the contact action is handled here. Every other id falls through to the superclass
        // call at the end.
        switch(itemId) {
            case R.id.ACTION_CONTACT_US:

                // Stays empty if the package lookup fails, so the mail body then shows a blank
                // version.
                String appVersion = "";
                try {
                    PackageInfo packageInfo = J0().getPackageManager().getPackageInfo(J0().getPackageName(), 0);
                    appVersion = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // The address is passed as a string array
                String[] addresses = new String[] {k1(R.string.geofamily_app_email_address)};
                // The subject is the Contact_Us string followed by the fixed suffix " - Help: ".
                String subject = k1(R.string.Contact_Us) + " - Help: ";

                String body = "";
                // The body is pre-filled with diagnostic lines (account name, app version, country
                // code and SDK level), then two newlines that leave room for the user's text. For
                // example, on API 30 the fourth line reads "Android API: 30".
                MyApplication myApplication = (MyApplication) getContext().getApplicationContext();
                body = body
                        + k1(R.string.Account) + ": " + myApplication.getUsername()
                        + "\n" + k1(R.string.Version) + ": " + appVersion
                        + "\nCountryCode" + ": " + AppUtils.getCountryCode(J0())
                        + "\nAndroid API" + ": " + Build.VERSION.SDK_INT
                        + "\n\n"
                ;

                // ACTION_SENDTO with a bare mailto: URI limits the handlers to mail clients.
                // Recipients, subject and body travel as extras.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:")); // only email app should handle this
                intent.putExtra(Intent.EXTRA_EMAIL, addresses);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, body);

                // If no mail app can take the intent, startActivity throws
                // ActivityNotFoundException and the user sees a toast instead of a crash.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Please_install_the_email_app_first_and_processD) );
                }

                // Returning true marks the item as consumed, so the superclass is not asked.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // The whole list is saved, including each item's collapsed flag, so onViewCreated can restore it
        // instead of rebuilding. This requires HelpItem, and anything it holds, to be Parcelable.
        outState.putParcelableArrayList(HELP_ITEMS, helpItems);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Without a context or an activity the method returns before any layout manager or adapter
        // is attached, and the list stays empty on screen.
        if (getContext() == null || getActivity() == null) {
            return;
        }
        Context context = getContext();

        // The RecyclerView is looked up through the activity, not through the view parameter.
        RecyclerView mRecyclerView = C0().findViewById(R.id.RECYCLER_VIEW_LIST);
        // For example, a columnCount of 0 or 1 gives a vertical list, and 2 gives a two-column
        // grid.
        if (columnCount <= 1) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            mRecyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }
        // Tells the RecyclerView that adapter content changes do not alter its own size.
        mRecyclerView.setHasFixedSize(true);

        MyApplication myApplication = (MyApplication) getContext().getApplicationContext();

        // A fresh start builds seven items in a fixed order. The else branch restores whatever
        // list was saved.
        if (savedInstanceState == null) {

            TypedArray intTypedArray;
            int arrayLength;
            int[] titleResIds;

            // The three typed arrays are copied into int arrays of resource ids, and later code
            // uses the same index across all three. An entry that is not a reference becomes 0.
            // Indices up to 5 are read below, so each array must hold at least six entries.
            intTypedArray = context.getResources().obtainTypedArray(R.array.locationSettingStatusStrArraySet);
            arrayLength = intTypedArray.length();
            titleResIds = new int[arrayLength];
            for(int index = 0; index < arrayLength; index++) {
                titleResIds[index] = intTypedArray.getResourceId(index, 0);
            }
            // Each TypedArray is recycled before the variable is pointed at the next one.
            intTypedArray.recycle();

            intTypedArray = context.getResources().obtainTypedArray(R.array.locationSettingStatus_24_IconArraySet);
            arrayLength = intTypedArray.length();
            int[] iconResIds_24 = new int[arrayLength];
            for(int index = 0; index < arrayLength; index++) {
                iconResIds_24[index] = intTypedArray.getResourceId(index, 0);
            }
            intTypedArray.recycle();

            intTypedArray = context.getResources().obtainTypedArray(R.array.locationSettingStatus_16_IconArraySet);
            arrayLength = intTypedArray.length();
            int[] iconResIds_16 = new int[arrayLength];
            for(int index = 0; index < arrayLength; index++) {
                iconResIds_16[index] = intTypedArray.getResourceId(index, 0);
            }
            intTypedArray.recycle();


            HelpItem helpItem;
            String string = "";

            helpItem = new HelpItem();
            helpItem.setTitle(k1(R.string.How_To_Use_GeoFamily_Service));

            // Language codes 1 and 3 pick their own diagram. Code 2 and any other value keep the
            // default drawable.
            int countryCode = AppUtils.getLanguageCode();

            int drawableResId = R.drawable.diagram_eng_how_to_use_service_540x250;
            if(countryCode == 1) {
                drawableResId = R.drawable.diagram_kor_how_to_use_service_540x250;
            } else if(countryCode == 2) {
                // keeps the default diagram
            } else if(countryCode == 3) {
                drawableResId = R.drawable.diagram_spa_how_to_use_service_540x250;
            }
            helpItem.setPictureResId(drawableResId);

            ArrayList<TextEntity> textEntities = new ArrayList<>();
            // The four step sentences are joined with blank lines into one untitled text block.
            string = k1(R.string.SENTENCE_1_Sign_up_an_account_as_controller_role) + "\n\n" +
                    k1(R.string.SENTENCE_2_Sign_up_an_account_as_tracker_role) + "\n\n" +
                    k1(R.string.SENTENCE_3_When_the_controller_user_adds_and_stores_the_tacker_in_the_Tracker_List_menu) + "\n\n" +
                    k1(R.string.SENTENCE_4_If_the_tracker_user_accepts_the_pairing_request);
            textEntities.add(new TextEntity(null, string));

            helpItem.setTextEntities(textEntities);
            // Parts that an item lacks are set to null rather than to empty lists.
            helpItem.setImageEntities(null);
            helpItem.setButtons(null);
            // Every item built here starts collapsed. onCollapsedStateChanged updates the flag
            // later.
            helpItem.setCollapsed(true);
            helpItems.add(helpItem);

            helpItem = new HelpItem();
            helpItem.setTitle(k1(R.string.How_To_Set_Up_Smartphone_Optimally));

            ArrayList<TextEntity> textEntities2 = new ArrayList<>();
            string = k1(R.string.SENTENCE_Recent_smartphones_automatically_enter_a_power_saving_state);
            textEntities2.add(new TextEntity(null, string));

            helpItem.setTextEntities(textEntities2);
            helpItem.setImageEntities(null);

            ArrayList<String> buttons = new ArrayList<>();
            // This label is also the string that onButtonClicked compares against, so both must
            // resolve the same resource.
            buttons.add(k1(R.string.Button_SEE_HOW_TO_SET_UP));
            helpItem.setButtons(buttons);

            helpItem.setCollapsed(true);
            helpItems.add(helpItem);

            helpItem = new HelpItem();
            helpItem.setTitle(k1(R.string.Main_Features_N_Areas_Of_Use));

            ArrayList<TextEntity> textEntities3 = new ArrayList<>();

            // Uses the same language rule as the diagram: codes 1 and 3 choose their own raw text,
            // and other values keep main_features.
            countryCode = AppUtils.getLanguageCode();

            int rawResId = R.raw.main_features;
            if(countryCode == 1) {
                rawResId = R.raw.main_features_kor;
            } else if(countryCode == 2) {
                // keeps the default text
            } else if(countryCode == 3) {
                rawResId = R.raw.main_features_spa;
            }

            InputStream inputStream = getResources().openRawResource(rawResId);
            try {
                // A buffer sized by available() receives a single read. new String then decodes
                // the bytes with the platform default charset.
                byte[] bytes = new byte[inputStream.available()];
                inputStream.read(bytes);
                string = new String(bytes);

            } catch (IOException e) {
                e.printStackTrace();
                // On a read error the Main Features text becomes null, while its title is still
                // added below.
                string = null;
            } finally {
                try {
                    if(inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            textEntities3.add(new TextEntity(k1(R.string.Main_Features), string));


            string = k1(R.string.SENTENCE_ITEMS_Areas_Of_Use);
            // A second titled block follows, so this item carries two text entities in the order
            // Main Features, then Areas of Use.
            textEntities3.add(new TextEntity(k1(R.string.Areas_Of_Use), string));

            helpItem.setTextEntities(textEntities3);
            helpItem.setImageEntities(null);
            helpItem.setButtons(null);
            helpItem.setCollapsed(true);
            helpItems.add(helpItem);

            helpItem = new HelpItem();
            helpItem.setTitle(k1(R.string.State_Icon_Description));
            helpItem.setTextEntities(null);

            // The icon list depends on the application flags: isModeOne adds 16 entries and
            // isModeTwo adds 11. If neither flag is set, the list stays empty but is still
            // attached.
            ArrayList<ImageEntity> imageEntities = new ArrayList<>();

            if(myApplication.isModeOne()) {
                imageEntities.add(new ImageEntity(R.drawable.ic_link_24dp, ThemeColors.positiveColor,
                        k1(R.string.Pairing_is_successful_between_controller_device_and_tracker_deviceD)));
                imageEntities.add(new ImageEntity(R.drawable.ic_link_24dp, ThemeColors.negativeColor,
                        k1(R.string.Pairing_is_not_successful_or_it_has_been_unpairedD)));

                // The six status icons are listed in index order 4, 5, 3, 1, 2, 0, and only index
                // 0 uses the negative color. Each title comes from the same index in titleResIds.
                imageEntities.add(new ImageEntity(iconResIds_24[4], ThemeColors.positiveColor, k1(titleResIds[4])));
                imageEntities.add(new ImageEntity(iconResIds_24[5], ThemeColors.positiveColor, k1(titleResIds[5])));
                imageEntities.add(new ImageEntity(iconResIds_24[3], ThemeColors.positiveColor, k1(titleResIds[3])));
                imageEntities.add(new ImageEntity(iconResIds_24[1], ThemeColors.positiveColor, k1(titleResIds[1])));
                imageEntities.add(new ImageEntity(iconResIds_24[2], ThemeColors.positiveColor, k1(titleResIds[2])));
                imageEntities.add(new ImageEntity(iconResIds_24[0], ThemeColors.negativeColor, k1(titleResIds[0])));

                imageEntities.add(new ImageEntity(R.drawable.ic_account_box_24dp, ThemeColors.negativeColor,
                        k1(R.string.Tracker_user_has_logged_outD)));
                imageEntities.add(new ImageEntity(R.drawable.ic_power_settings_new_24dp, ThemeColors.negativeColor,
                        k1(R.string.Tracker_device_has_been_powered_offD)));
                imageEntities.add(new ImageEntity(R.drawable.ic_clear_24dp, ThemeColors.negativeColor,
                        k1(R.string.Tracker_user_has_withdrawn_the_accountD)));

                imageEntities.add(new ImageEntity(R.drawable.ic_timer_24dp, ThemeColors.trackingModeColor,
                        k1(R.string.The_current_route_tracking_mode_is_in_progressD)));

                imageEntities.add(new ImageEntity(R.drawable.ic_battery_full_24dp, ThemeColors.positiveColor,
                        k1(R.string.The_battery_state_of_tracker_deviceD)));

                imageEntities.add(new ImageEntity(R.drawable.ic_visibility_off_24dp, ThemeColors.privacyColor,
                        k1(R.string.The_time_when_the_tracker_users_location_is_not_recognized_by_the_privacy_protection_settings_for_tacker_userD)));
                imageEntities.add(new ImageEntity(R.drawable.ic_verified_user_24dp, ThemeColors.serviceValidColor,
                        k1(R.string.The_service_period_for_the_tracker_device_is_validD)));
                // Same drawable as the line before. Only the tint tells valid service apart from
                // expired service.
                imageEntities.add(new ImageEntity(R.drawable.ic_verified_user_24dp, ThemeColors.serviceExpiredColor,
                        k1(R.string.The_service_period_for_the_tracker_device_has_expiredD)));

            } else if(myApplication.isModeTwo()) {
                imageEntities.add(new ImageEntity(R.drawable.ic_link_24dp, ThemeColors.positiveColor,
                        k1(R.string.Pairing_is_successful_between_controller_device_and_tracker_deviceD)));
                imageEntities.add(new ImageEntity(R.drawable.ic_link_24dp, ThemeColors.negativeColor,
                        k1(R.string.Pairing_is_not_successful_or_it_has_been_unpairedD)));

                // The same six status rows as in the isModeOne branch. This branch leaves out the
                // logout, power-off, tracking-mode, battery and valid-service rows.
                imageEntities.add(new ImageEntity(iconResIds_24[4], ThemeColors.positiveColor, k1(titleResIds[4])));
                imageEntities.add(new ImageEntity(iconResIds_24[5], ThemeColors.positiveColor, k1(titleResIds[5])));
                imageEntities.add(new ImageEntity(iconResIds_24[3], ThemeColors.positiveColor, k1(titleResIds[3])));
                imageEntities.add(new ImageEntity(iconResIds_24[1], ThemeColors.positiveColor, k1(titleResIds[1])));
                imageEntities.add(new ImageEntity(iconResIds_24[2], ThemeColors.positiveColor, k1(titleResIds[2])));
                imageEntities.add(new ImageEntity(iconResIds_24[0], ThemeColors.negativeColor, k1(titleResIds[0])));

                imageEntities.add(new ImageEntity(R.drawable.ic_clear_24dp, ThemeColors.negativeColor,
                        k1(R.string.Tracker_user_has_withdrawn_the_accountD)));

                imageEntities.add(new ImageEntity(R.drawable.ic_visibility_off_24dp, ThemeColors.privacyColor,
                        k1(R.string.The_time_when_the_tracker_users_location_is_not_recognized_by_the_privacy_protection_settings_for_tacker_userD)));
                imageEntities.add(new ImageEntity(R.drawable.ic_verified_user_24dp, ThemeColors.serviceExpiredColor,
                        k1(R.string.The_service_period_for_the_tracker_device_has_expiredD)));
            }

            helpItem.setImageEntities(imageEntities);
            helpItem.setButtons(null);
            helpItem.setCollapsed(true);
            helpItems.add(helpItem);

            helpItem = new HelpItem();
            helpItem.setTitle(k1(R.string.Waypoint_Marker_Information_Window_Icon_Description));
            helpItem.setTextEntities(null);

            // Built the same way for both flags. Every icon here uses the 16dp variants.
            ArrayList<ImageEntity> imageEntities2 = new ArrayList<>();

            imageEntities2.add(new ImageEntity(R.drawable.ic_access_time_16dp, ThemeColors.infoIconColor,
                    k1(R.string.The_time_when_the_waypoint_was_transferredD)));
            imageEntities2.add(new ImageEntity(R.drawable.ic_timelapse_16dp, ThemeColors.infoIconColor,
                    k1(R.string.Time_during_which_tracker_user_stayedD)));
            imageEntities2.add(new ImageEntity(R.drawable.ic_adjust_16dp, ThemeColors.infoIconColor,
                    k1(R.string.The_deviation_of_location_dataD)));
            imageEntities2.add(new ImageEntity(R.drawable.ic_speed_16dp, ThemeColors.infoIconColor,
                    k1(R.string.Moving_speedD)));
            imageEntities2.add(new ImageEntity(R.drawable.ic_terrain_16dp, ThemeColors.infoIconColor,
                    k1(R.string.Elevation_above_sea_level_for_the_geographic_locationD)));
            imageEntities2.add(new ImageEntity(R.drawable.ic_place_16dp, ThemeColors.infoIconColor,
                    k1(R.string.Latitude_and_longitude_of_the_locationD)));

            imageEntities2.add(new ImageEntity(R.drawable.ic_directions_car_16dp, ThemeColors.infoIconColor,
                    k1(R.string.Tracker_user_is_moving_in_a_vehicleD)));
            imageEntities2.add(new ImageEntity(R.drawable.ic_directions_bike_16dp, ThemeColors.infoIconColor,
                    k1(R.string.Tracker_user_is_moving_by_bicycleD)));
            imageEntities2.add(new ImageEntity(R.drawable.ic_directions_walk_16dp, ThemeColors.infoIconColor,
                    k1(R.string.Tracker_user_is_walkingD)));
            imageEntities2.add(new ImageEntity(R.drawable.ic_snooze_16dp, ThemeColors.infoIconColor,
                    k1(R.string.Tracker_user_is_not_movingD)));
            imageEntities2.add(new ImageEntity(R.drawable.ic_unknown_16dp, ThemeColors.infoIconColor,
                    k1(R.string.Tracker_user_activity_is_unknownD)));
            imageEntities2.add(new ImageEntity(R.drawable.ic_screen_rotation_16dp, ThemeColors.infoIconColor,
                    k1(R.string.Tracker_device_angle_is_changed_significantlyD)));
            imageEntities2.add(new ImageEntity(R.drawable.ic_directions_run_black_16dp, ThemeColors.infoIconColor,
                    k1(R.string.Tracker_user_is_runningD)));

            // Same 4, 5, 3, 1, 2, 0 order and colors as the state icon section, but the icons come
            // from iconResIds_16.
            imageEntities2.add(new ImageEntity(iconResIds_16[4], ThemeColors.positiveColor, k1(titleResIds[4])));
            imageEntities2.add(new ImageEntity(iconResIds_16[5], ThemeColors.positiveColor, k1(titleResIds[5])));
            imageEntities2.add(new ImageEntity(iconResIds_16[3], ThemeColors.positiveColor, k1(titleResIds[3])));
            imageEntities2.add(new ImageEntity(iconResIds_16[1], ThemeColors.positiveColor, k1(titleResIds[1])));
            imageEntities2.add(new ImageEntity(iconResIds_16[2], ThemeColors.positiveColor, k1(titleResIds[2])));
            imageEntities2.add(new ImageEntity(iconResIds_16[0], ThemeColors.negativeColor, k1(titleResIds[0])));

            imageEntities2.add(new ImageEntity(R.drawable.ic_blur_on_16dp, ThemeColors.mockLocationColor,
                    k1(R.string.Tracker_device_sent_a_mock_location_dataD)));

            imageEntities2.add(new ImageEntity(R.drawable.ic_battery_full_16dp, ThemeColors.positiveColor,
                    k1(R.string.The_battery_state_of_tracker_deviceD)));

            imageEntities2.add(new ImageEntity(R.drawable.ic_call_me_16dp, ThemeColors.sosColor,
                    k1(R.string.Tracker_user_requested_SOS_by_selecting_CALL_ME_message)));
            imageEntities2.add(new ImageEntity(R.drawable.ic_police_report_16dp, ThemeColors.sosColor,
                    k1(R.string.Tracker_user_requested_SOS_by_selecting_REPORT_TO_POLICE_message)));

            helpItem.setImageEntities(imageEntities2);
            helpItem.setButtons(null);
            helpItem.setCollapsed(true);
            helpItems.add(helpItem);

            helpItem = new HelpItem();
            helpItem.setTitle(k1(R.string.Map_Marker_Description));

            ArrayList<TextEntity> textEntities4 = new ArrayList<>();
            string = k1(R.string.Location_markers_are_gradually_bigger_as_they_are_more_recentD);
            textEntities4.add(new TextEntity(null, string));

            helpItem.setTextEntities(textEntities4);

            // Marker rows come in three groups: five rows that depend on the flag, two pickup rows
            // added for everyone, then three zone rows only when isModeOne is set.
            ArrayList<ImageEntity> imageEntities3 = new ArrayList<>();

            if(myApplication.isModeOne()) {
                imageEntities3.add(new ImageEntity(R.drawable.ic_gps_fixed_cyan_39dp, ThemeColors.markerColor,
                        k1(R.string.The_location_marker_of_tracker_user_that_is_received_by_controller_users_request_or_settingsD)));
                imageEntities3.add(new ImageEntity(R.drawable.ic_gps_not_fixed_grey_24dp, ThemeColors.markerColor,
                        k1(R.string.SENTENCE_tracker_user_stayed_at_the_same_place_due_to_controller_users_request)));

                imageEntities3.add(new ImageEntity(R.drawable.ic_gps_fixed_yellow_39dp, ThemeColors.markerColor,
                        k1(R.string.The_location_marker_of_tracker_user_that_is_received_by_tracker_users_unurged_reportD)));
                imageEntities3.add(new ImageEntity(R.drawable.ic_gps_not_fixed_yellow_24dp, ThemeColors.markerColor,
                        k1(R.string.SENTENCE_tracker_user_stayed_at_the_same_place_due_to_tracker_users_unurged_report)));

                imageEntities3.add(new ImageEntity(R.drawable.ic_gps_fixed_red_39dp, ThemeColors.markerColor,
                        k1(R.string.The_location_marker_of_tracker_user_that_is_received_while_SOS_is_in_progressD)));

            } else if(myApplication.isModeTwo()) {
                imageEntities3.add(new ImageEntity(R.drawable.ic_gps_fixed_cyan_39dp, ThemeColors.markerColor,
                        k1(R.string.SENTENCE_TRACKER_The_location_marker_of_tracker_user_that_is_sent_by_controller_users_request_or_settingsD)));
                imageEntities3.add(new ImageEntity(R.drawable.ic_gps_not_fixed_grey_24dp, ThemeColors.markerColor,
                        k1(R.string.SENTENCE_TRACKER_tracker_user_stayed_at_the_same_place_due_to_controller_users_request)));

                imageEntities3.add(new ImageEntity(R.drawable.ic_gps_fixed_yellow_39dp, ThemeColors.markerColor,
                        k1(R.string.SENTENCE_TRACKER_The_location_marker_of_tracker_user_that_is_sent_by_tracker_users_unurged_reportD)));
                imageEntities3.add(new ImageEntity(R.drawable.ic_gps_not_fixed_yellow_24dp, ThemeColors.markerColor,
                        k1(R.string.SENTENCE_TRACKER_tracker_user_stayed_at_the_same_place_due_to_tracker_users_unurged_report)));

                imageEntities3.add(new ImageEntity(R.drawable.ic_gps_fixed_red_39dp, ThemeColors.markerColor,
                        k1(R.string.SENTENCE_TRACKER_The_location_marker_of_tracker_user_that_is_sent_while_SOS_is_in_progressD)));
            }

            // Pickup markers are added whatever the flags are. They also show when neither flag is
            // set.
            imageEntities3.add(new ImageEntity(R.drawable.pickup32_blue, ThemeColors.markerColor,
                    k1(R.string.The_pickup_marker_with_appointment_time_in_the_future_or_ongoingD)));
            imageEntities3.add(new ImageEntity(R.drawable.pickup32_green, ThemeColors.pastPickupColor,
                    k1(R.string.The_pickup_marker_with_appointment_time_in_the_pastD)));

            // Zone markers appear only under isModeOne, so isModeTwo gets seven marker rows and
            // isModeOne gets ten.
            if(myApplication.isModeOne()) {
                imageEntities3.add(new ImageEntity(R.drawable.ic_location_on_cyan_24dp, ThemeColors.markerColor,
                        k1(R.string.Central_location_marker_of_home_zoneD)));
                imageEntities3.add(new ImageEntity(R.drawable.ic_location_on_yellow_24dp, ThemeColors.markerColor,
                        k1(R.string.Central_location_marker_of_care_zoneD)));
                imageEntities3.add(new ImageEntity(R.drawable.ic_location_on_red_24dp, ThemeColors.markerColor,
                        k1(R.string.Central_location_marker_of_danger_zoneD)));
            }

            helpItem.setImageEntities(imageEntities3);
            helpItem.setButtons(null);
            helpItem.setCollapsed(true);
            helpItems.add(helpItem);

            helpItem = new HelpItem();
            helpItem.setTitle(k1(R.string.GeoFamily_Information));

            // Same version lookup as the contact action. An empty string remains if the package is
            // not found.
            String appVersion = "";
            try {
                PackageInfo packageInfo = J0().getPackageManager().getPackageInfo(J0().getPackageName(), 0);
                appVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            ArrayList<TextEntity> textEntities5 = new ArrayList<>();
            textEntities5.add(new TextEntity(null, "© 2017 Example Apps Ltd. All Rights Reserved.\n\n" +
                    k1(R.string.Version) + " " + appVersion));

            helpItem.setTextEntities(textEntities5);
            helpItem.setImageEntities(null);

            // These three labels are matched in onButtonClicked to choose document 0, 1 or 2.
            ArrayList<String> buttons2 = new ArrayList<>();
            buttons2.add(k1(R.string.Terms_and_Conditions));
            buttons2.add(k1(R.string.Privacy_Policy));
            buttons2.add(k1(R.string.Open_Source_Licenses));
            helpItem.setButtons(buttons2);

            helpItem.setCollapsed(true);
            helpItems.add(helpItem);

        } else {
            // The restored list replaces the empty one made in onCreate. Items come back exactly as
            // saved, collapse flags included. Their text is not reloaded from resources on this
            // path.
            helpItems = savedInstanceState.getParcelableArrayList(HELP_ITEMS);

            // restoring dialog
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // A dialog shown before recreation may still be held by the fragment manager. The
            // field is pointed at that instance so it does not keep referring to a destroyed one.
            if(fm.findFragmentByTag(DOCUMENT_DIALOG) != null) {
                documentDialog = (DocumentDialogFragment) fm.findFragmentByTag(DOCUMENT_DIALOG);
            }

        }

        // The adapter is created only after helpItems is settled for this view, so the adapter and
        // this fragment share the same list object. C0() supplies the activity.
        HelpListAdapter helpListAdapter = new HelpListAdapter(C0(), helpItems, this);
        mRecyclerView.setAdapter(helpListAdapter);
    }


    // O: LIFECYCLE
    @Override
    public void onCreate(LifecycleOwner owner) {

        // Runs when the observed activity reaches the created state.
        DefaultLifecycleObserver.super.onCreate(owner);

        // Without a context or an activity, the method returns before the removal below, and the
        // observer stays registered.
        if(J0() == null || C0() == null) {
            return;
        }

        J0();

        // The observer removes itself, so this callback does its work once per registration made
        // in onAttach.
        getActivity().getLifecycle().removeObserver(this);
    }


    @Override
    public void onCollapsedStateChanged(int index, boolean isCollapsed) {

        // The flag is recorded in this fragment's own list so that onSaveInstanceState saves it. index must be a
        // valid position in helpItems.
        helpItems.get(index).setCollapsed(isCollapsed);
    }


    @Override
    public void onButtonClicked(int positionIndex, String buttonName) {

        // Without a context or an activity no strings can be read, so the click is ignored.
        if(J0() == null || C0() == null) {
            return;
        }

        // An item is identified by comparing its stored title with the string k1 returns now. A
        // match therefore needs the saved title to equal the current resource text.
        if(helpItems.get(positionIndex).getTitle().equals(k1(R.string.GeoFamily_Information))) {

            if(buttonName.equals(k1(R.string.Terms_and_Conditions))) {

                FragmentManager fm = getActivity().getSupportFragmentManager();
                // A new dialog is created and shown only when fm.findFragmentByTag returns null for
                // DOCUMENT_DIALOG. The same tag is passed to show and is used again when restoring
                // in onViewCreated.
                if (null == fm.findFragmentByTag(DOCUMENT_DIALOG)) {
                    // The first argument selects the document: this method passes 0 for terms, 1
                    // for privacy and 2 for licenses.
                    documentDialog = DocumentDialogFragment.newInstance(0, false);
                    documentDialog.show(fm, DOCUMENT_DIALOG);
                }

            } else if(buttonName.equals(k1(R.string.Privacy_Policy))) {

                FragmentManager fm = getActivity().getSupportFragmentManager();
                if (null == fm.findFragmentByTag(DOCUMENT_DIALOG)) {
                    documentDialog = DocumentDialogFragment.newInstance(1, false);
                    documentDialog.show(fm, DOCUMENT_DIALOG);
                }

            } else if(buttonName.equals(k1(R.string.Open_Source_Licenses))) {

                FragmentManager fm = getActivity().getSupportFragmentManager();
                if (null == fm.findFragmentByTag(DOCUMENT_DIALOG)) {
                    documentDialog = DocumentDialogFragment.newInstance(2, false);
                    documentDialog.show(fm, DOCUMENT_DIALOG);
                }
            }

        } else if(helpItems.get(positionIndex).getTitle().equals(k1(R.string.How_To_Set_Up_Smartphone_Optimally))) {

            if(buttonName.equals(k1(R.string.Button_SEE_HOW_TO_SET_UP))) {

                // Network data is available ?
                if(!AppUtils.isNetworkAvailable(getContext())) {
                    CustomToast.showLong(J0(), k1(R.string.No_data_network_is_availableD));
                    return;
                }

                CustomToast.showLong(getContext(), k1(R.string.Please_waitD));

                MyApplication myApplication = (MyApplication) getContext().getApplicationContext();
                String url = "";

                // The guide page depends on the language code and the SDK level. Code 1 splits at
                // API 31, 30 and 28, while code 3 and every other code split at 31 and 30. For
                // example, code 3 on API 29 falls to the last branch.
                int countryCode = AppUtils.getLanguageCode();
                if(countryCode == 1) {
                    if (Build.VERSION.SDK_INT >= 31) {
                        url = "https://setup-guide.example/88og";
                    } else if (Build.VERSION.SDK_INT >= 30) {
                        url = "https://setup-guide.example/stjW";
                    } else if (Build.VERSION.SDK_INT >= 28) {
                        url = "https://setup-guide.example/hBkG";
                    } else {
                        url = "https://setup-guide.example/iQeb";
                    }

                } else if(countryCode == 3) {

                    if (Build.VERSION.SDK_INT >= 31) {
                        url = "https://setup-guide.example/B5ZE";
                    } else if (Build.VERSION.SDK_INT >= 30) {
                        url = "https://setup-guide.example/Xwk6";
                    } else {
                        url = "https://setup-guide.example/oK6d";
                    }

                } else {
                    if (Build.VERSION.SDK_INT >= 31) {
                        url = "https://setup-guide.example/4QXc";
                    } else if (Build.VERSION.SDK_INT >= 30) {
                        url = "https://setup-guide.example/k8cf";
                    } else {
                        url = "https://setup-guide.example/H5V6";
                    }
                }

                if (!TextUtils.isEmpty(url)) {

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    // If no app can view the URL, startActivity throws and a toast asks for a
                    // browser instead.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Please_install_the_Internet_browser_app_first_and_processD) );
                    }
                }
            }
        }
    }


    /**
     * Called by the document dialog for its left button. The which code decides which stored file,
     * if any, is emptied.
     */
    @Override
    public void onLeftButtonClick(int which) {

        if(J0() == null) {
            return;
        }

        // Clears the stored text that belongs to the given request
        switch (which) {
            // Codes 14 and 15 each overwrite one named file with an empty string and then show a
            // confirmation. Any other code does nothing.
            case 14:
                AppUtils.writeTextToFile(J0(), "", "amelldjfkoenfjdl", false);
                CustomToast.showLong(J0(), k1(R.string.DeletedD));
                break;

            case 15:
                AppUtils.writeTextToFile(J0(), "", "psdmlfhfjdekdlsjd", false);
                CustomToast.showLong(J0(), k1(R.string.DeletedD));
                break;

            default:
                break;
        }
    }


    /**
     * The dialog's middle button needs no handling here.
     */
    @Override
    public void onMiddleButtonClick(int which) {
    }


    /**
     * The dialog's right button needs no handling here.
     */
    @Override
    public void onRightButtonClick(int which) {
    }


    /**
     * Dismissing the dialog needs no handling here. documentDialog keeps its last value.
     */
    @Override
    public void onDialogDismissed(int which) {
    }


    // O: LIFECYCLE
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates without attaching, because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_help_list, container, false);
    }


    // O: LIFECYCLE
    @Override
    public void onDestroy() {

        // Only delegates to the superclass. Nothing held by this fragment is released here.
        super.onDestroy();
    }


    // O: LIFECYCLE
    @Override
    public void onDetach() {

        super.onDetach();
    }


    // O: LIFECYCLE
    @Override
    public void onResume() {

        super.onResume();
    }


    // O: LIFECYCLE
    @Override
    public void onStart() {

        super.onStart();
    }


    // O: LIFECYCLE
    @Override
    public void onPause(LifecycleOwner owner) {
        // These observer callbacks only delegate. After onCreate(LifecycleOwner) removes the
        // observer, they are no longer called for that activity.
        DefaultLifecycleObserver.super.onPause(owner);
    }


    // O: LIFECYCLE
    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }


    // O: LIFECYCLE
    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }


    // O: LIFECYCLE
    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }


    // O: LIFECYCLE
    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    // Fragment's getActivity(), getContext(), getString(int) under the names the shrunk build gave them.
    androidx.fragment.app.FragmentActivity C0() {
        return getActivity();
    }

    /**
     * Returns null while the fragment is detached, which is the case the null checks in the
     * callbacks guard against.
     */
    android.content.Context J0() {
        return getContext();
    }

    /**
     * getString needs an attached fragment, so callers check J0() or C0() before calling it.
     */
    String k1(int resId) {
        return getString(resId);
    }
}
