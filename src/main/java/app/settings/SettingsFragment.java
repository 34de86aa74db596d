/*
 * Shows the app's preference screens from R.xml.preferences and reacts to changes in the default
 * SharedPreferences while visible. onCreatePreferences builds the top screen or the sub-screen
 * named by rootKey, trims it by application mode and SDK level, and fills summaries, which also
 * records each tracked list value in the last* fields. Between onResume and onPause,
 * onSharedPreferenceChanged updates summaries, compares new values against the recorded ones to
 * decide on a toast, and warns when SOS sound or vibration is switched off. A buttons-layout
 * change is remembered and posted on the EventBus in onDestroy.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;

import events.SystemEvent;
import org.greenrobot.eventbus.EventBus;
import app.util.AppUtils;
import app.util.CustomToast;

import java.util.Calendar;
import java.util.concurrent.Callable;

public class SettingsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private String tag = getClass().getSimpleName();
    /**
     * Copied in onCreatePreferences. It is null for the top screen and otherwise holds the key of
     * the sub-screen shown; onSharedPreferenceChanged chooses its branch by it.
     */
    private String rootKey = null;
    /**
     * Set only when the buttons layout value actually differs from the recorded one while this
     * fragment listens, and read once in onDestroy.
     */
    private boolean layoutChanged = false;
    /**
     * The last* fields hold the value seen when summaries were filled or at the last toasted
     * change. Null or -1 means nothing is recorded yet; a change then updates the summary only,
     * with no toast, and the field stays unrecorded.
     */
    private String lastDistanceUnit = null;
    private int lastButtonsLayout = -1;
    private int lastAutoDeleteDays = -1;
    private int lastSosByPowerKey = -1;

    /**
     * The framework re-creates fragments through this public no-argument constructor.
     */
    public SettingsFragment() {}

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public void onPause() {
        // Removal here pairs with the registration in onResume. Both use this fragment as the listener,
        // so they must stay symmetric or callbacks keep arriving on a dead instance.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration starts only after super.onResume and is removed in onPause, so changes made
        // while the screen is not in front never reach onSharedPreferenceChanged, and the last*
        // fields can lag behind the store.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(ContextCompat.getColor(
                J0(), R.color.colorWhite));
    }

    // Maps a time index to the start of the day that far in the past; 0 for any other index.
    public static long getPastTimeMillis(final Context context_, final int timeIndex){
        Calendar calendar = Calendar.getInstance();
        // The anonymous Callable is called at once on the calling thread, so the switch runs
        // synchronously. It shifts the captured calendar, which starts at the current time.
        final long pastTime_ = new Callable<Long>() {
            @Override
            public Long call() {
                long pTimeMillis = 0;
                switch (timeIndex) {
                    case 0:
                        // Index 0 goes back 24 hours; add() carries the HOUR change into the date,
                        // so the result is a full day earlier, not just a shift within the 12-hour
                        // field.
                        calendar.add(calendar.HOUR, -24);
                        pTimeMillis = calendar.getTimeInMillis();
                        break;
                    case 1:
                        // Index 1 goes back 14 days, for example from the 20th of a month to the
                        // 6th.
                        calendar.add(calendar.DAY_OF_YEAR, -7 * 2);
                        pTimeMillis = calendar.getTimeInMillis();
                        break;
                    case 2:
                        // Indices 2 to 5 go back 1, 3 or 6 months or 1 year. Calendar pins the day
                        // to the target month's length, so a 31st moved into a 30-day month lands
                        // on the 30th.
                        calendar.add(calendar.MONTH, -1);
                        pTimeMillis = calendar.getTimeInMillis();
                        break;
                    case 3:
                        calendar.add(calendar.MONTH, -3);
                        pTimeMillis = calendar.getTimeInMillis();
                        break;
                    case 4:
                        calendar.add(calendar.MONTH, -6);
                        pTimeMillis = calendar.getTimeInMillis();
                        break;
                    case 5:
                        calendar.add(calendar.YEAR, -1);
                        pTimeMillis = calendar.getTimeInMillis();
                        break;
                }
                return pTimeMillis;
            }
        }.call();

        // 0 doubles as the result for an unknown index, so it is returned as is rather than passed
        // to AppUtils.startOfDay.
        if(pastTime_ != 0)
            return AppUtils.startOfDay(pastTime_);

        return pastTime_;
    }

    // Maps a days index to the start of the day that far in the past; 0 for any other index.
    public static long getPastDaysMillis(final Context context_, final int daysIndex) {
        Calendar calendar = Calendar.getInstance();
        // Same inline Callable pattern: indices 1 to 3 go back that many days and index 4 goes
        // back 7 days, while index 0 and any other value leave 0.
        long pastDays = new Callable<Long>() {
            @Override
            public Long call() {
                long pDaysMillis = 0;
                switch (daysIndex) {
                    case 1:
                        calendar.add(calendar.DAY_OF_YEAR, -1);
                        pDaysMillis = calendar.getTimeInMillis();
                        break;
                    case 2:
                        calendar.add(calendar.DAY_OF_YEAR, -2);
                        pDaysMillis = calendar.getTimeInMillis();
                        break;
                    case 3:
                        calendar.add(calendar.DAY_OF_YEAR, -3);
                        pDaysMillis = calendar.getTimeInMillis();
                        break;
                    case 4:
                        calendar.add(calendar.DAY_OF_YEAR, -7);
                        pDaysMillis = calendar.getTimeInMillis();
                        break;
                }
                return pDaysMillis;
            }
        }.call();

        if(pastDays != 0)
            return AppUtils.startOfDay(pastDays);

        return pastDays;
    }

    /**
     * Turns the stored value into an entry label in three steps. The string is parsed, with empty
     * counting as 0; its position is looked up among the entry values parsed to ints; and that
     * position indexes the entries array. For example, if the values parse to {0, 1, 2} and
     * newValue is "2", the summary becomes entries[2], while a value not in the list gives an
     * empty summary. A non-numeric string throws NumberFormatException.
     */
    private void updateButtonsLayoutSummary(Preference pref, String newValue) {
        int index = TextUtils.isEmpty(newValue) ? 0 : Integer.parseInt(newValue);
        int[] valuesIntArray = AppUtils.parseIntArray(
                getResources().getStringArray(R.array.entryValueEnumsButtonsLayoutListPref));
        index = AppUtils.indexOf(valuesIntArray, index);
        String[] entriesAutoWpDelete = getResources().getStringArray(R.array.entriesButtonsLayoutListPref);
        // The values and entries arrays must have the same length and order, because a position
        // found in one is used directly in the other.
        pref.setSummary(index != -1 ? entriesAutoWpDelete[index] : "");
    }

    /**
     * Same lookup as updateButtonsLayoutSummary, run against the auto-delete arrays.
     */
    private void updateAutoDeleteSummary(Preference pref, String newValue) {
        int index = TextUtils.isEmpty(newValue) ? 0 : Integer.parseInt(newValue);
        int[] valuesIntArray = AppUtils.parseIntArray(
                getResources().getStringArray(R.array.entryValueEnumsAutoWpDeleteListPref));
        index = AppUtils.indexOf(valuesIntArray, index);
        String[] entriesAutoWpDelete = getResources().getStringArray(R.array.entriesAutoWpDeleteListPref);
        pref.setSummary(index != -1 ? entriesAutoWpDelete[index] : "");
    }

    /**
     * Same lookup again, run against the SOS-by-power-key arrays.
     */
    private void updateSosByPowerKeySummary(Preference pref, String newValue) {
        int index = TextUtils.isEmpty(newValue) ? 0 : Integer.parseInt(newValue);
        int[] valuesIntArray = AppUtils.parseIntArray(
                getResources().getStringArray(R.array.entryValueEnumsSosReqFuncByPowerKeyListPref));
        index = AppUtils.indexOf(valuesIntArray, index);
        String[] entriesAutoWpDelete = getResources().getStringArray(R.array.entriesSosReqFuncByPowerKeyListPref);
        pref.setSummary(index != -1 ? entriesAutoWpDelete[index] : "");
    }

    /**
     * Descends only into PreferenceCategory. Any other group, including a nested PreferenceScreen,
     * goes to updateSummary, which leaves it as it is, so settings inside a sub-screen get their
     * summaries here only when that sub-screen is itself built through its rootKey.
     */
    private void updateSummaryRecursive(Preference p) {
        if (p instanceof PreferenceCategory) {
            PreferenceCategory pCategory = (PreferenceCategory) p;
            for (int i = 0; i < pCategory.getPreferenceCount(); i++) {
                Preference pp = pCategory.getPreference(i);
                updateSummaryRecursive(pp);
            }
        } else {
            updateSummary(p);
        }
    }

    /**
     * Besides setting summaries, this records the current value of each of the four tracked list
     * preferences in its last* field, which arms the change toasts in onSharedPreferenceChanged.
     * Other list preferences keep their XML summary.
     */
    private void updateSummary(final Preference p) {
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            p.setSummary(editTextPref.getText());
        } else if (p instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) p;
            String pKey = listPref.getKey();
            if (k1(R.string.TOP_PREF_KEY_COMMON_DISTANCE_UNIT).equals(pKey)) {
                // The distance unit summary is the raw stored value, not the matching entry label.
                p.setSummary(listPref.getValue());
                lastDistanceUnit = listPref.getValue();
            }else if (k1(R.string.TOP_PREF_KEY_COMMON_AUTO_DELETE_OF_RECORDS).equals(pKey)) {
                updateAutoDeleteSummary(p, listPref.getValue());
                // Integer.valueOf needs a numeric value, so a tracked list preference with no
                // value set throws NumberFormatException here.
                lastAutoDeleteDays = Integer.valueOf(listPref.getValue());
            }else if (k1(R.string.TOP_PREF_KEY_TRACKER_MENU_BUTTONS_LAYOUT).equals(pKey)) {
                updateButtonsLayoutSummary(p, listPref.getValue());
                lastButtonsLayout = Integer.valueOf(listPref.getValue());
            }else if (k1(R.string.TOP_PREF_KEY_TRACKER_SOS_BY_POWER_KEY).equals(pKey)) {
                updateSosByPowerKeySummary(p, listPref.getValue());
                lastSosByPowerKey = Integer.valueOf(listPref.getValue());
            }
        }
    }

    @Override
    public void onDestroy() {
        if(layoutChanged) {
            // Posted at most once, when the fragment is destroyed, and only if the buttons layout
            // changed while it was listening.
            EventBus.getDefault().post(new SystemEvent(16, 0, 0));
        }
        super.onDestroy();
    }

    /**
     * Runs on every write to the listened store while resumed, including writes through
     * PrefsHelper, which uses the same default store. Keys that match no branch are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        Preference p = null;
        SharedPreferences defaultSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(getContext());

        // A null rootKey means the top screen, so only the top-level keys are handled there. A
        // sub-screen instance handles only its own keys, and any other rootKey does nothing.
        if (rootKey == null) {
            if (k1(R.string.TOP_PREF_KEY_COMMON_DISTANCE_UNIT).equals(key)) {
                p = findPreference(key);
                // The summary is set before the comparison, and the comparison reads it back, so
                // the new value is what gets compared with lastDistanceUnit.
                p.setSummary(sharedPrefs.getString(key, ""));
                if (!TextUtils.isEmpty(lastDistanceUnit)) {
                    if (!p.getSummary().equals(lastDistanceUnit)) {
                        CustomToast.showLong(getContext().getApplicationContext(),
                                k1(R.string.ChangedD));

                        lastDistanceUnit = p.getSummary().toString();
                    }
                }
            } else if (k1(R.string.TOP_PREF_KEY_COMMON_AUTO_DELETE_OF_RECORDS).equals(key)) {
                p = findPreference(key);
                // Once lastAutoDeleteDays is recorded, this string must parse as an int, or
                // Integer.parseInt throws.
                String strAutoDeleteDays = sharedPrefs.getString(key, "");
                updateAutoDeleteSummary(p, strAutoDeleteDays);
                if (lastAutoDeleteDays != -1) {
                    // For example, with 7 recorded and a new value of "30", the toast adds the
                    // midnight note and 30 becomes the recorded value.
                    if (Integer.parseInt(strAutoDeleteDays) != lastAutoDeleteDays) {
                        CustomToast.showLong(getContext().getApplicationContext(),
                                k1(R.string.ChangedD) + "\n" +
                                        k1(R.string.The_change_will_be_applied_at_midnight_todayD)
                        );
                        lastAutoDeleteDays = Integer.parseInt(strAutoDeleteDays);
                    }
                }

                if (!TextUtils.isEmpty(strAutoDeleteDays)) {
                    int deleteDays = Integer.parseInt(strAutoDeleteDays);
                    SettingsFragment.getPastTimeMillis(J0(), deleteDays);
                }
            }else if (k1(R.string.TOP_PREF_KEY_TRACKER_MENU_BUTTONS_LAYOUT).equals(key)) {
                p = findPreference(key);
                String strButtonsLayout = sharedPrefs.getString(key, "");
                updateButtonsLayoutSummary(p, strButtonsLayout);
                if (lastButtonsLayout != -1) {
                    // Besides the toast, this marks the layout as changed so onDestroy posts its event on
                    // the way out.
                    if (Integer.parseInt(strButtonsLayout) != lastButtonsLayout) {
                        CustomToast.showLong(getContext().getApplicationContext(),
                                k1(R.string.ChangedD));
                        lastButtonsLayout = Integer.parseInt(strButtonsLayout);

                        layoutChanged = true;
                    }
                }

                if (!TextUtils.isEmpty(strButtonsLayout)) {
                    TextUtils.isDigitsOnly(strButtonsLayout);
                }
            }else if (k1(R.string.TOP_PREF_KEY_TRACKER_SOS_BY_POWER_KEY).equals(key)) {
                p = findPreference(key);
                // Here strButtonsLayout holds the SOS-by-power-key value. The handling mirrors the
                // buttons layout branch, except that nothing is flagged for onDestroy.
                String strButtonsLayout = sharedPrefs.getString(key, "");
                updateSosByPowerKeySummary(p, strButtonsLayout);

                if (lastSosByPowerKey != -1) {
                    if (Integer.parseInt(strButtonsLayout) != lastSosByPowerKey) {
                        CustomToast.showLong(getContext().getApplicationContext(),
                                k1(R.string.ChangedD));
                        lastSosByPowerKey = Integer.parseInt(strButtonsLayout);
                    }
                }

                if (!TextUtils.isEmpty(strButtonsLayout)) {
                    TextUtils.isDigitsOnly(strButtonsLayout);
                }
            }else if ("NOTI_COUNT_MAP".equals(key)) {
            }

        } else if (this.rootKey.equals(
                k1(R.string.TOP_PREF_KEY_PRE_OREO_CONTROLLER_NOTIFICATIONS))) {

            ((MyApplication) getActivity().getApplicationContext()).isModeOne();

            // On the controller notification sub-screen only the SOS sound and vibration keys act;
            // the other matched keys do nothing.
            if (k1(R.string.STR_PREFRENCE_KEY_CONTROLLER_GENERAL_SOUND).equals(key)) {
            } else if (k1(R.string.STR_PREFRENCE_KEY_CONTROLLER_GENERAL_VIB).equals(key)) {
            } else if (k1(R.string.STR_PREFRENCE_KEY_CONTROLLER_IMPORTANT_SOUND).equals(key)) {
            } else if (k1(R.string.STR_PREFRENCE_KEY_CONTROLLER_IMPORTANT_VIB).equals(key)) {
            } else if (k1(R.string.STR_PREFRENCE_KEY_CONTROLLER_LOCATION_STATUS_SOUND).equals(key)) {
            } else if (k1(R.string.STR_PREFRENCE_KEY_CONTROLLER_LOCATION_STATUS_VIB).equals(key)) {
            } else if (k1(R.string.STR_PREFRENCE_KEY_CONTROLLER_PICKUP_SOUND).equals(key)) {
            } else if (k1(R.string.STR_PREFRENCE_KEY_CONTROLLER_PICKUP_VIB).equals(key)) {
            } else if (k1(R.string.STR_PREFRENCE_KEY_CONTROLLER_SOS_SOUND).equals(key)) { // Sound button
                 // OFF
                 if (!defaultSharedPrefs.getBoolean(key, false)) {
                     // Switching SOS sound off shows an alert every time. If vibration is still
                     // on, the plain sentence is used; if both are now off, the WITH_NOTE sentence
                     // appears instead. Switching it on shows nothing.
                     if (defaultSharedPrefs.getBoolean(
                             k1(R.string.STR_PREFRENCE_KEY_CONTROLLER_SOS_VIB), false)) {
                         AppUtils.showOkDialog(getContext(),
                                 getString(R.string.Alert),
                                 k1(R.string.SENTENCE_To_be_aware_of_the_request_immediately_from_tracker_for_safety));
                     } else {
                         AppUtils.showOkDialog(getContext(),
                                 getString(R.string.Alert),
                                 k1(R.string.SENTENCE_To_be_aware_of_the_request_immediately_from_tracker_for_safety_WITH_NOTE));
                     }
                 }
            } else if (k1(R.string.STR_PREFRENCE_KEY_CONTROLLER_SOS_VIB).equals(key)) {
                 // OFF
                 if (!defaultSharedPrefs.getBoolean(key, false)) {
                     // Mirror of the sound case with the roles swapped: vibration off with sound
                     // on gives the plain sentence, and both off gives the WITH_NOTE one.
                     if (defaultSharedPrefs.getBoolean(
                             k1(R.string.STR_PREFRENCE_KEY_CONTROLLER_SOS_SOUND), false)) {
                         AppUtils.showOkDialog(getContext(),
                                 getString(R.string.Alert),
                                 k1(R.string.SENTENCE_To_be_aware_of_the_request_immediately_from_tracker_for_safety));
                     } else {
                         AppUtils.showOkDialog(getContext(),
                                 getString(R.string.Alert),
                                 k1(R.string.SENTENCE_To_be_aware_of_the_request_immediately_from_tracker_for_safety_WITH_NOTE));
                     }
                 }
            } else if ("NOTI_COUNT_MAP".equals(key)) {
            }
        } else if (this.rootKey.equals(
                k1(R.string.TOP_PREF_KEY_PRE_OREO_TRACKER_NOTIFICATIONS))) {

            ((MyApplication) getActivity().getApplicationContext()).isModeTwo();

            // On the tracker notification sub-screen every matched key is a no-op.
            if (k1(R.string.STR_PREFRENCE_KEY_TRACKER_GENERAL_SOUND).equals(key)) {
            } else if (k1(R.string.STR_PREFRENCE_KEY_TRACKER_GENERAL_VIB).equals(key)) {
            } else if (k1(R.string.STR_PREFRENCE_KEY_TRACKER_IMPORTANT_SOUND).equals(key)) {
            } else if (k1(R.string.STR_PREFRENCE_KEY_TRACKER_IMPORTANT_VIB).equals(key)) {
            } else if (k1(R.string.STR_PREFRENCE_KEY_TRACKER_SYNC_OF_CHANGES_SOUND).equals(key)) {
            } else if (k1(R.string.STR_PREFRENCE_KEY_TRACKER_SYNC_OF_CHANGES_VIB).equals(key)) {
            } else if (k1(R.string.STR_PREFRENCE_KEY_TRACKER_TRNSF_OF_LOC_N_ZONE_SOUND).equals(key)) {
            } else if (k1(R.string.STR_PREFRENCE_KEY_TRACKER_TRNSF_OF_LOC_N_ZONE_VIB).equals(key)) {
            } else if ("NOTI_COUNT_MAP".equals(key)) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Called during the fragment's onCreate, so summaries and last* fields are filled before
     * onResume registers the listener.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Without an activity nothing is built, and rootKey keeps its previous value.
        if (getActivity() == null) {
            return;
        }
        this.rootKey =  rootKey;

        // With a non-null rootKey only the sub-screen of that key is inflated, and the mode and
        // SDK trimming below is skipped.
        setPreferencesFromResource(R.xml.preferences, rootKey);

        if (rootKey == null) {

            MyApplication application = (MyApplication) C0().getApplicationContext();

            // Mode one is checked first, so if both checks were true only the controller layout
            // would apply. If neither is true, nothing is removed and the title is left as it was.
            if (application.isModeOne()) {
                C0().setTitle(k1(R.string.Controller_Settings));

                PreferenceScreen root =
                        (PreferenceScreen) findPreference(getString(R.string.PREFERENCES_XML_KEY_ROOT));

                ListPreference buttonsLayout = (ListPreference) findPreference(getString(R.string.TOP_PREF_KEY_TRACKER_MENU_BUTTONS_LAYOUT));
                ListPreference sosByPowerKey = (ListPreference) findPreference(getString(R.string.TOP_PREF_KEY_TRACKER_SOS_BY_POWER_KEY));

                // The two tracker list preferences go away in mode one. Because this happens
                // before the summary loop, their last* fields stay -1.
                root.removePreference(buttonsLayout);
                root.removePreference(sosByPowerKey);

                // On Android 8.0 (API 26) and later, both pre-Oreo notification sub-screens are
                // removed. Below it, the Oreo system notification entry is removed together with
                // the other mode's notification sub-screen, which is the tracker one here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PreferenceScreen controllerNotifications = (PreferenceScreen) findPreference(getString(R.string.TOP_PREF_KEY_PRE_OREO_CONTROLLER_NOTIFICATIONS));
                    root.removePreference(controllerNotifications);

                    PreferenceScreen trackerNotifications = (PreferenceScreen) findPreference(getString(R.string.TOP_PREF_KEY_PRE_OREO_TRACKER_NOTIFICATIONS));
                    root.removePreference(trackerNotifications);
                } else {
                    PreferenceScreen commonSystemSettings =
                            (PreferenceScreen) findPreference(getString(R.string.TOP_PREF_KEY_OREO_COMMON_SYSTEM_NOTIFICATION_SETTINGS));
                    root.removePreference(commonSystemSettings);

                    PreferenceScreen trackerNotifications = (PreferenceScreen) findPreference(getString(R.string.TOP_PREF_KEY_PRE_OREO_TRACKER_NOTIFICATIONS));
                    root.removePreference(trackerNotifications);
                }

            } else if (application.isModeTwo()) {
                C0().setTitle(k1(R.string.Tracker_Settings));

                PreferenceScreen root = (PreferenceScreen) findPreference(getString(R.string.PREFERENCES_XML_KEY_ROOT));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PreferenceScreen controllerNotifications = (PreferenceScreen) findPreference(getString(R.string.TOP_PREF_KEY_PRE_OREO_CONTROLLER_NOTIFICATIONS));
                    root.removePreference(controllerNotifications);

                    PreferenceScreen trackerNotifications = (PreferenceScreen) findPreference(getString(R.string.TOP_PREF_KEY_PRE_OREO_TRACKER_NOTIFICATIONS));
                    root.removePreference(trackerNotifications);
                } else {
                    PreferenceScreen commonSystemSettings =
                            (PreferenceScreen) findPreference(getString(R.string.TOP_PREF_KEY_OREO_COMMON_SYSTEM_NOTIFICATION_SETTINGS));
                    root.removePreference(commonSystemSettings);

                    // Despite the variable name, this removes the controller notification screen,
                    // so below Oreo mode two keeps only the tracker notification sub-screen.
                    PreferenceScreen trackerNotifications = (PreferenceScreen) findPreference(getString(R.string.TOP_PREF_KEY_PRE_OREO_CONTROLLER_NOTIFICATIONS));
                    root.removePreference(trackerNotifications);
                }

            }
        }

        // Runs over every remaining top-level item of whichever screen was built, after the
        // removals, so removed preferences get no summary and record no last value.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = getPreferenceScreen().getPreference(i);
            updateSummaryRecursive(p);
        }
    }

    // Fragment's getActivity(), getContext(), getString(int) under the names the shrunk build gave them.
    androidx.fragment.app.FragmentActivity C0() {
        return getActivity();
    }

    android.content.Context J0() {
        return getContext();
    }

    String k1(int resId) {
        return getString(resId);
    }
}
