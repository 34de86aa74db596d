/*
 * Shows a framework TimePickerDialog that opens at a time passed in through fragment arguments,
 * and hands the hour and minute the user picks to a listener fragment that it finds in the host
 * activity's FragmentManager. newInstance packs the start time into arguments, and
 * onCreate(Bundle) reads it back. onAttach registers this fragment as an observer of the activity
 * lifecycle, so onCreate(LifecycleOwner) picks the listener based on the activity's class and
 * which tagged fragment is present, then unregisters itself. onCreateDialog builds a dialog that
 * cannot be cancelled; its set callback delivers the time and dismisses. onDetach clears the
 * listener.
 */
package com.cyvenex.geo_quest.geofamily;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.cyvenex.geo_quest.geofamily.trackeritself.PickupActivity;
import com.cyvenex.geo_quest.geofamily.trackeritself.navibase.TrackerBaseActivity;
import com.cyvenex.geo_quest.geofamily.trackerlist.TrackerListActivity;

public class TimePickerDialogFragment extends androidx.fragment.app.DialogFragment implements DefaultLifecycleObserver {

    private final String logTag = getClass().getSimpleName();

    /**
     * Hold the start time read from the arguments, then the last time the user set.
     */
    private int hour, minute;
    private boolean is24HourView;
    /**
     * Set in onDestroyView and never reset in this class; once true, onTimeSet stops calling the
     * listener.
     */
    private boolean stateSaved = false;
    /**
     * Found in onCreate(LifecycleOwner) and cleared in onDetach; stays null when none of the
     * looked-up tags has a fragment.
     */
    private OnTimeSelectedListener listener;

    public interface OnTimeSelectedListener{
        void onTimeSelected(int hour, int minute);
    }

    /**
     * The bundle keys must match the ones read back in onCreate, or the picker opens at 0:00 in 12-hour
     * view.
     */
    public static TimePickerDialogFragment newInstance(int hour, int minute,
                                                       boolean is24HourView) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("HRMBRSIG", hour);
        bundle.putInt("MTNTMBN", minute);
        bundle.putBoolean("TFHVWSIBU", is24HourView);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The observer is added to the activity's lifecycle, not the fragment's. A
        // LifecycleRegistry replays events up to its current state to a new observer, so if the
        // activity is already created, onCreate(LifecycleOwner) runs right inside addObserver.
        if(getActivity() != null){
            getActivity().getLifecycle().addObserver(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, hour and minute stay 0 and is24HourView stays false.
        if(getArguments() != null){
            hour = getArguments().getInt("HRMBRSIG");
            minute = getArguments().getInt("MTNTMBN");
            is24HourView = getArguments().getBoolean("TFHVWSIBU");
        }
    }

    @Override
    public void onDestroyView() {
        stateSaved = true;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * These lifecycle callbacks only forward to the interface defaults; onCreate(LifecycleOwner)
     * is the only one that does any work.
     */
    @Override
    public void onResume(LifecycleOwner o) {
        DefaultLifecycleObserver.super.onResume(o);
    }

    @Override
    public void onDestroy(LifecycleOwner o) {
        DefaultLifecycleObserver.super.onDestroy(o);
    }

    @Override
    public void onPause(LifecycleOwner o) {
        DefaultLifecycleObserver.super.onPause(o);
    }

    @Override
    public void onCreate(LifecycleOwner o) {
        DefaultLifecycleObserver.super.onCreate(o);
        // When the fragment is not attached, nothing happens and the observer stays registered.
        if (getContext() != null && getActivity() != null){
            Context context = getContext();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // Look up the hosting fragment that receives the selected time, by its tag
            if (context instanceof MainActivity){
                if (fragmentManager.findFragmentByTag("dttmpckrdlgtnmgtgne") != null){
                    // The cast needs the tagged fragment to implement OnTimeSelectedListener; any
                    // other fragment type throws ClassCastException here.
                    listener = (OnTimeSelectedListener) ((MainActivity)context).getSupportFragmentManager()
                            .findFragmentByTag("dttmpckrdlgtnmgtgne");
                }
            }else if (context instanceof TrackerBaseActivity){
                if (fragmentManager.findFragmentByTag("prvcyStgsFrgtmn") != null){
                    listener = (OnTimeSelectedListener) ((TrackerBaseActivity)context).getSupportFragmentManager()
                            .findFragmentByTag("prvcyStgsFrgtmn");
                }else if (fragmentManager.findFragmentByTag("DLTDTTMSTPDLGTMN") != null){
                    listener = (OnTimeSelectedListener) ((TrackerBaseActivity)context).getSupportFragmentManager()
                            .findFragmentByTag("DLTDTTMSTPDLGTMN");
                }
            }else if (context instanceof PickupActivity){
                if (fragmentManager.findFragmentByTag("PCKPDTTMSTPDLGA") != null){
                    listener = (OnTimeSelectedListener) ((PickupActivity)context).getSupportFragmentManager()
                            .findFragmentByTag("PCKPDTTMSTPDLGA");
                }else if (fragmentManager.findFragmentByTag("DLTDTTMSTPDLGA") != null){
                    listener = (OnTimeSelectedListener) ((PickupActivity)context).getSupportFragmentManager()
                            .findFragmentByTag("DLTDTTMSTPDLGA");
                }
            }else if (context instanceof TrackerListActivity) {
                if (fragmentManager.findFragmentByTag("TSXPRTSGNRTRDLFGNT") != null) {
                    listener = (OnTimeSelectedListener) ((TrackerListActivity)context).getSupportFragmentManager()
                            .findFragmentByTag("TSXPRTSGNRTRDLFGNT");
                } else if (fragmentManager.findFragmentByTag("trckrchgfrgter") != null) {
                    listener = (OnTimeSelectedListener) ((TrackerListActivity)context).getSupportFragmentManager()
                            .findFragmentByTag("trckrchgfrgter");
                }
            }else {
                // Any host other than these four activity classes makes this callback throw.
                throw new RuntimeException(context.getClass().getSimpleName()
                        + " must implement OnTimePickerDialogFragListener");
            }

            // Cancelling is blocked on the fragment as well as on the dialog below, so neither
            // back nor an outside touch closes it by the default path.
            setCancelable(false);
            // Removing the observer makes the listener lookup a one-time step after each attach.
            getActivity().getLifecycle().removeObserver(this);
        }
    }

    @Override
    public void onStart(LifecycleOwner o) {
        DefaultLifecycleObserver.super.onStart(o);
    }

    @Override
    public void onStop(LifecycleOwner o) {
        DefaultLifecycleObserver.super.onStop(o);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog opens at the hour, minute and 12/24-hour mode read in onCreate(Bundle).
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), R.style.DialogTheme,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int theHour, int theMinute) {
                        hour = theHour;
                        minute = theMinute;
                        // Delivery is skipped when no listener was found or once stateSaved is
                        // set. dismiss() runs in every case.
                        if(listener != null && !stateSaved){
                            listener.onTimeSelected(hour, minute);
                        }
                        dismiss();
                    }
        }, hour, minute, is24HourView);
        timePickerDialog.setTitle(null);
        timePickerDialog.setCancelable(false);
        // Back is handled only on ACTION_UP of a key press that was not cancelled. The handler
        // dismisses without delivering any time and returns true to consume the key; every other
        // key event returns false and takes the default handling.
        timePickerDialog.setOnKeyListener(new Dialog.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP
                        && !event.isCanceled()){
                    if (listener != null){

                    }
                    arg0.dismiss();
                    return true;
                }
                return false;
            }
        });
        // With cancelling turned off, the only ways to close the dialog are the set callback and
        // the back-key handler above.
        timePickerDialog.setCanceledOnTouchOutside(false);
        return timePickerDialog;
    }
}
