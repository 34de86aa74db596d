/*
 * Shows a non-cancelable dialog offering two SOS choices, numbered 1 and 2, and passes the
 * confirmed choice to an OptionListener. onCreateDialog builds the window, restores the choice
 * from saved state and keeps selectedOption in step with the radio group. The listener is not
 * handed in: onAttach registers the fragment as an observer of the host activity's lifecycle, and
 * the observer's onCreate looks up a fragment by tag in MainActivity's fragment manager, casts it
 * to OptionListener, then unregisters. onDetach clears the listener, so after detachment
 * confirming only dismisses.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.R;

public class SosRequestDialogFragment extends DialogFragment implements View.OnClickListener, DefaultLifecycleObserver {

    /**
     * Set only by the lifecycle callback; it is null before that runs, after detach, or when the
     * host is not MainActivity.
     */
    private OptionListener listener;
    /**
     * Holds 1 for the call-me option and 2 for the report-to-police option.
     */
    private int selectedOption;

    private String className = getClass().getSimpleName();

    public SosRequestDialogFragment() {
        // Required empty public constructor
    }

    public static SosRequestDialogFragment newInstance() {
        return new SosRequestDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       // Keeps this fragment instance, with its fields, across configuration changes of the host
       // activity.
       setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Must use the same key that onCreateDialog reads back.
        outState.putInt("SSRQCSIDEQSY", selectedOption);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        TextView title;
        TextView description;
        RadioButton callMeButton;
        RadioButton reportButton;
        RadioGroup mainRadioGroup;

        Dialog dialog = new Dialog(getActivity()) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                dismiss();
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }
        };

        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // requestFeature has to run before setContentView, or Android throws when the window
            // feature is requested after content exists.
            dialog.setContentView(R.layout.fragment_sos_request_dialog);
            // This makes full screen (SDK<30)
            if (Build.VERSION.SDK_INT >= 30) {
                if (dialog.getWindow().getInsetsController() != null) {
                    dialog.getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
                }
            } else dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // With WRAP_CONTENT sizing and a transparent window background, only the layout's own
        // views are drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // With TOP gravity, y moves the window 150 pixels down from the top edge.
        dialog.getWindow().getAttributes().y = 150;

        // Back is still handled, because the overridden onBackPressed calls dismiss itself.
        dialog.setCancelable(false);

        dialog.show();

        title = dialog.findViewById(R.id.TV_DIALOG_TITLE);


        description = dialog.findViewById(R.id.TV_DESCRIPTION);

        callMeButton = dialog.findViewById(R.id.RB_SOS_CALL_ME);
        reportButton = dialog.findViewById(R.id.RB_SOS_REPORT_TO_POLICE);

        // A fresh dialog starts on option 1; after recreation, a saved 2 checks the report button
        // instead.
        if (savedInstanceState == null) selectedOption = 1;
        else selectedOption = savedInstanceState.getInt("SSRQCSIDEQSY");

        // Default selected should be after SavedInstance
        switch (selectedOption) {
            // These setChecked calls run before the change listener is attached below, so they do
            // not go through it.
            case 1:
                callMeButton.setChecked(true);
                break;
            case 2:
                reportButton.setChecked(true);
                break;
        }

        mainRadioGroup = dialog.findViewById(R.id.RG_MAIN_RADIO_GROUP);
        mainRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Maps the checked button id to its option number and swaps in the matching
                // explanation text.
                switch (checkedId) {
                    case R.id.RB_SOS_CALL_ME:
                        selectedOption = 1;
                        description.setText(R.string.SENTENCE_Once_SOS_is_started_FOR_CALL_ME);
                        break;
                    case R.id.RB_SOS_REPORT_TO_POLICE:
                        selectedOption = 2;
                        description.setText(R.string.SENTENCE_Once_SOS_is_started_FOR_REPORT_TO_POLICE);
                        break;
                }
            }
        });

        TextView cancelButton = dialog.findViewById(R.id.TV_LEFT_SOFT);
        cancelButton.setOnClickListener(this);

        TextView confirmButton = dialog.findViewById(R.id.TV_RIGHT_SOFT);
        // Both buttons share onClick, which tells them apart by view id.
        confirmButton.setOnClickListener(this);

        return dialog;
    }

    private void cancel() {
        dismiss();
    }

    private void confirm() {
        dismiss();
        // Dismisses first, then reports the option; with no listener found, confirming just closes
        // the dialog.
        if (listener != null) listener.onOptionSelected(selectedOption);
    }

    // Once the host activity is created, look up the listener fragment and stop observing
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
        // Without a context or activity the observer stays registered, so the lookup can run on a
        // later callback.
        if(getContext() != null && getActivity() != null) {
            Context context = getContext();
            if (context instanceof MainActivity)
                listener = (OptionListener)((MainActivity)context).getSupportFragmentManager().findFragmentByTag("FRFLSTRKCRTGA");
            setCancelable(false);
            // Unregistering makes the lookup run once per attach.
            getActivity().getLifecycle().removeObserver(this);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A lifecycle observer added after the activity is created still gets onCreate, as the
        // lifecycle replays the states already reached.
        if (getActivity() != null)
            getActivity().getLifecycle().addObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {

        // Drops the reference to the tagged fragment once this fragment leaves its host.
        listener = null;

        super.onDetach();

    }

    @Override
    public void onDestroyView() {
        // Clear the dismiss message so the dialog holds no reference to this fragment
        if (getDialog() != null)
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.TV_LEFT_SOFT:
                cancel();
                break;
            case R.id.TV_RIGHT_SOFT:
                confirm();
                break;
        }
    }

    public interface OptionListener {
        /**
         * Receives the selected option, 1 or 2.
         */
        void onOptionSelected(int cameraId);
    }

}
