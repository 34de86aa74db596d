package com.cyvenex.geo_quest.geofamily.trackerlist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.o_2;

import app.util.AppUtils;
import app.util.CustomToast;

import com.cyvenex.geo_quest.geofamily.AlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TimePickerDialogFragment;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.geofence.GeofenceMapFragment;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;

import theme.ThemeColors;

/**
 * Screen for changing a tracker's settings. It also receives the callbacks of the dialogs it
 * opens. Its host activity must be a TrackerListActivity.
 */
public class TrackerChangeFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, androidx.lifecycle.c_2, AlertDialogFragment.DialogActionListener, View.OnTouchListener,
        GeofenceMapFragment.OnGeofenceMapFragmentListener, PurchaseProductsDialogFragment.PurchaseProductsListener,
        TimePickerDialogFragment.OnTimeSelectedListener,
        StandAloneTabWidget.OnTabChangedListener, DocumentDialogFragment.OnDocumentDialogFragListener{
    /**
     * Both translation values are 0, so the photo row animations only fade the row in and out and
     * never move it.
     */
    private static final float view_ON_ALPHA = 1.0f;
    private static final float view_OFF_ALPHA = 0.0f;
    private static final float view_ON_TRANSLATIONY = 0.0f;
    private static final float view_OFF_TRANSLATIONY = 0.0f;

    private TrackerChangeListener listener;
    private Menu menu;
    private View rootView;
    private ImageButton imageButton;
    private TextView textView;
    private CheckBox activeCheckBox;

    private CheckBox[] extraCheckBoxes;
    private ImageView[] extraImageViews;

    private View photoRow;

    // model data
    private int mode;
    /**
     * tracker is the object that edits change. originalTracker is put back when the user drops
     * changes in dialog 6.
     */
    private TrackerItem tracker;
    private TrackerItem originalTracker;


    /**
     * The host fragment, found by tag in i(), implements this interface and receives the outcome
     * of an edit.
     */
    public interface TrackerChangeListener{
        void onTrackerSaved(TrackerItem newTracker);
        void onTrackerUpdated(int position, TrackerItem tracker);

        boolean isNameTaken(String regName);
    }

    @Override
    public void i(o_2 owner) {
        androidx.lifecycle.b_2.a(this, owner);
        // Without a context or activity this returns early, and listener stays unset.
        if (getContext() == null || getActivity() == null)
            return;

        Context context = getContext();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Any other host fails fast here instead of failing later.
        if (!(context instanceof TrackerListActivity)) {
            throw new RuntimeException(context.getClass().getSimpleName()
                    + " ... Underlying activity must be TrackerListActivity");
        }

        if (fragmentManager.findFragmentByTag("RCKRLSTFRGTNMGA") == null)
            throw new RuntimeException(context.getClass().getSimpleName()
                    + " ... Listener should be OnFragmentInteractionListener over TrackerListActivity");

        // The lookup by tag must return a fragment that implements TrackerChangeListener, or this
        // cast throws ClassCastException.
        listener = (TrackerChangeListener) fragmentManager.findFragmentByTag("RCKRLSTFRGTNMGA");
        getActivity().a().c(this);
    }

    @Override
    public void onPositive2(int dialogID) {
        if (getActivity() == null)
            return;

        switch (dialogID) {
            case 6:
                // Dialog 6 is the drop-or-save choice. The positive button throws away the edits
                // before leaving, and the negative button saves them.
                tracker = originalTracker;
                getActivity().getSupportFragmentManager().U0();
                break;
            // Dialogs 7, 8 and 9 all open this app's page in the system settings.
            case 7:
            case 8:
            case 9:
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onLeftButtonClick(int dialogID) {
        if (dialogID == 9) {
            if (getActivity() == null)
                return;
            CustomToast.showLong(getContext(), k1(R.string.Please_waitD));
            tracker.billingData.getPairingState();

            String message = k1(R.string.SENTENCE_Invitation_message_to_counterpart_tracker_user)
                    + "\n\n" +
                    k1(R.string.geofamily_app_package_shorten_url);
            Intent pairingIntent = new Intent();
            pairingIntent.setAction(Intent.ACTION_SEND);
            pairingIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + k1(R.string.GeoFamily_App_Invitation) + "]");
            pairingIntent.putExtra(Intent.EXTRA_TEXT, message);
            pairingIntent.setType("text/plain");
            // The chooser opens only if some app can handle ACTION_SEND with text/plain. Otherwise
            // the tap does nothing.
            if (pairingIntent.resolveActivity(getContext().getPackageManager()) != null) {
                startActivity(Intent.createChooser(pairingIntent, "[" + k1(R.string.GeoFamily_App_Invitation) + "]"));
            }
        }
    }

    @Override
    public void onNegative2(int dialogID) {
        if (getActivity() == null)
            return;

        if (dialogID == 6)
            submitTracker();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (getContext() == null || getActivity() == null)
            return;

        // Any toggle dismisses the soft keyboard first.
        AppUtils.hideKeyboard(getActivity());

        switch (buttonView.getId()) {
            // time switches
            case (R.id.CB_PERMITTED_TIME_ALL_DAY):
                // All-day can be changed only when mode is 1 or the pairing state is 1. In any
                // other case the box is set back and a toast explains why.
                if (mode == 1 || tracker.billingData.getPairingState() == 1) {
                    activeCheckBox.setChecked(isChecked);
                    if (isChecked) {
                        // All-day means the permitted time runs from 0:00 to 24:00.
                        updatePermittedTime(0, 0, R.id.TV_FROM_PERMITTED_TIME_VALUE);
                        updatePermittedTime(24, 0, R.id.TV_TO_PERMITTED_TIME_VALUE);
                        // The row is set to GONE only after the fade ends, so it stops taking
                        // layout space only once it is invisible.
                        photoRow.animate().translationY(view_OFF_TRANSLATIONY).alpha(view_OFF_ALPHA)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        photoRow.setVisibility(View.GONE);
                                    }
                                });
                    } else {
                        // Alpha is set to 0 after the row becomes visible, so the fade-in starts
                        // from transparent.
                        photoRow.setVisibility(View.VISIBLE);
                        photoRow.setAlpha(view_OFF_ALPHA);
                        // Clearing the listener stops the earlier fade-out listener from hiding
                        // the row when this animation ends.
                        photoRow.animate().translationY(view_ON_TRANSLATIONY).alpha(view_ON_ALPHA)
                                .setListener(null);
                    }
                } else {
                    CustomToast.showLong(getContext(), k1(R.string.Not_Allowed) + ".\n"
                            + k1(R.string.The_privacy_protection_information_is_set_by_the_counterpart_tracker_userD));
                    activeCheckBox.setChecked(!isChecked);
                }
                break;
            // Each SMS box maps to one priority entry: 0, 1, then 2. Checked sets sosNotiMethod to
            // 1, and unchecked sets it to 0. sosPriorityEntities needs at least three entries, and
            // so do the extra checkbox and image arrays.
            case (R.id.CB_PRI_NUM_ONE_SMS_NOTI):
                if (isChecked) {
                    extraCheckBoxes[0].setChecked(true);
                    extraImageViews[0].setColorFilter(ThemeColors.ACTIVE);
                    CustomToast.showLong(getContext(),
                            getActivity().getString(R.string.The_SOS_request_from_tracker_user_via_SMS_is_activatedD));
                    tracker.sosScheme.sosPriorityEntities.get(0).sosNotiMethod = 1;
                } else {
                    extraCheckBoxes[0].setChecked(false);
                    extraImageViews[0].setColorFilter(ThemeColors.INACTIVE);
                    tracker.sosScheme.sosPriorityEntities.get(0).sosNotiMethod = 0;
                    CustomToast.showLong(getContext(),
                            getActivity().getString(R.string.The_SOS_request_from_tracker_user_via_SMS_is_deactivatedD));
                }
                break;


            case (R.id.CB_PRI_NUM_TWO_SMS_NOTI):
                if (isChecked) {
                    extraCheckBoxes[1].setChecked(true);
                    extraImageViews[1].setColorFilter(ThemeColors.ACTIVE);
                    CustomToast.showLong(getContext(),
                            getActivity().getString(R.string.The_SOS_request_from_tracker_user_via_SMS_is_activatedD));
                    tracker.sosScheme.sosPriorityEntities.get(1).sosNotiMethod = 1;
                } else {
                    extraCheckBoxes[1].setChecked(false);
                    extraImageViews[1].setColorFilter(ThemeColors.INACTIVE);
                    tracker.sosScheme.sosPriorityEntities.get(1).sosNotiMethod = 0;
                    CustomToast.showLong(getContext(),
                            getActivity().getString(R.string.The_SOS_request_from_tracker_user_via_SMS_is_deactivatedD));
                }
                break;
            case (R.id.CB_PRI_NUM_THREE_SMS_NOTI):
                if (isChecked) {
                    extraCheckBoxes[2].setChecked(true);
                    extraImageViews[2].setColorFilter(ThemeColors.ACTIVE);
                    CustomToast.showLong(getContext(),
                            getActivity().getString(R.string.The_SOS_request_from_tracker_user_via_SMS_is_activatedD));
                    tracker.sosScheme.sosPriorityEntities.get(2).sosNotiMethod = 1;
                } else {
                    extraCheckBoxes[2].setChecked(false);
                    extraImageViews[2].setColorFilter(ThemeColors.INACTIVE);
                    tracker.sosScheme.sosPriorityEntities.get(2).sosNotiMethod = 0;
                    CustomToast.showLong(getContext(),
                            getActivity().getString(R.string.The_SOS_request_from_tracker_user_via_SMS_is_deactivatedD));
                }
                break;
        }
    }
}
