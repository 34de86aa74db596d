package com.cyvenex.geo_quest.geofamily;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.b_2;
import androidx.lifecycle.o_2;

import com.cyvenex.geo_quest.geofamily.trackeritself.PickupActivity;
import com.cyvenex.geo_quest.geofamily.trackeritself.navibase.TrackerBaseActivity;
import com.cyvenex.geo_quest.geofamily.trackerlist.TrackerListActivity;

/**
 * Dialog fragment that passes the picked hour and minute to a listener fragment, found by tag in
 * the host's fragment manager.
 */
public class TimePickerDialogFragment extends androidx.fragment.app.c_2 implements androidx.lifecycle.c_2 {

    private final String logTag = getClass().getSimpleName();

    private int hour, minute;
    private boolean is24HourView;
    private boolean stateSaved = false;
    private OnTimeSelectedListener listener;

    public interface OnTimeSelectedListener{
        void onTimeSelected(int hour, int minute);
    }

    /**
     * The bundle keys must match the ones read back in H1, or the picker opens at 0:00 in 12-hour
     * view.
     */
    public static TimePickerDialogFragment newInstance(int hour, int minute,
                                                       boolean is24HourView) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("HRMBRSIG", hour);
        bundle.putInt("MTNTMBN", minute);
        bundle.putBoolean("TFHVWSIBU", is24HourView);
        fragment.T2(bundle);
        return fragment;
    }

    @Override
    public void E1(Context context) {
        super.E1(context);
        if(C0() != null){
            C0().a().a(this);
        }
    }

    @Override
    public void H1(Bundle savedInstanceState) {
        super.H1(savedInstanceState);
        if(H0() != null){
            // Without arguments, hour and minute stay 0 and is24HourView stays false.
            hour = H0().getInt("HRMBRSIG");
            minute = H0().getInt("MTNTMBN");
            is24HourView = H0().getBoolean("TFHVWSIBU");
        }
    }

    @Override
    public void O1() {
        // Set before delegating so any time picked afterwards is not delivered to the listener.
        // Nothing here sets it back to false.
        stateSaved = true;
        super.O1();
    }

    @Override
    public void M1() {
        super.M1();

    }

    @Override
    public void P1() {
        // Cleared so the dialog callback can no longer reach the listener fragment.
        listener = null;
        super.P1();
    }

    @Override
    public void f(o_2 o) {
        b_2.d(this, o);
    }

    @Override
    public void g(o_2 o) {
        b_2.b(this, o);
    }

    @Override
    public void B(o_2 o) {
        b_2.c(this, o);
    }

    @Override
    public void i(o_2 o) {
        b_2.a(this, o);
        // The lookup needs both J0() and C0(). If either is null, listener stays null and a picked
        // time is silently dropped.
        if (J0() != null && C0() != null){
            Context context = J0();
            FragmentManager fragmentManager = C0().H();
            // Look up the hosting fragment that receives the selected time, by its tag
            if (context instanceof MainActivity){
                if (fragmentManager.i0("dttmpckrdlgtnmgtgne") != null){
                    // Throws ClassCastException if the fragment under this tag does not implement
                    // OnTimeSelectedListener.
                    listener = (OnTimeSelectedListener) ((MainActivity)context).H()
                            .i0("dttmpckrdlgtnmgtgne");
                }
            }else if (context instanceof TrackerBaseActivity){
                // If both tagged fragments exist, the first tag checked wins.
                if (fragmentManager.i0("prvcyStgsFrgtmn") != null){
                    listener = (OnTimeSelectedListener) ((TrackerBaseActivity)context).H()
                            .i0("prvcyStgsFrgtmn");
                }else if (fragmentManager.i0("DLTDTTMSTPDLGTMN") != null){
                    listener = (OnTimeSelectedListener) ((TrackerBaseActivity)context).H()
                            .i0("DLTDTTMSTPDLGTMN");
                }
            }else if (context instanceof PickupActivity){
                if (fragmentManager.i0("PCKPDTTMSTPDLGA") != null){
                    listener = (OnTimeSelectedListener) ((PickupActivity)context).H()
                            .i0("PCKPDTTMSTPDLGA");
                }else if (fragmentManager.i0("DLTDTTMSTPDLGA") != null){
                    listener = (OnTimeSelectedListener) ((PickupActivity)context).H()
                            .i0("DLTDTTMSTPDLGA");
                }
            }else if (context instanceof TrackerListActivity) {
                if (fragmentManager.i0("TSXPRTSGNRTRDLFGNT") != null) {
                    listener = (OnTimeSelectedListener) ((TrackerListActivity)context).H()
                            .i0("TSXPRTSGNRTRDLFGNT");
                } else if (fragmentManager.i0("trckrchgfrgter") != null) {
                    listener = (OnTimeSelectedListener) ((TrackerListActivity)context).H()
                            .i0("trckrchgfrgter");
                }
            }else {
                // Only the four host types above are accepted. A known host with no matching tag
                // gets no exception and leaves listener null.
                throw new RuntimeException(context.getClass().getSimpleName()
                        + " must implement OnTimePickerDialogFragListener");
            }

            v3(false);
            C0().a().c(this);
        }
    }

    @Override
    public void J(o_2 o) {
        b_2.e(this, o);
    }

    @Override
    public void n0(o_2 o) {
        b_2.f(this, o);
    }

    @Override
    public Dialog q3(Bundle savedInstanceState) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(C0(), R.style.DialogTheme,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int theHour, int theMinute) {
                        hour = theHour;
                        minute = theMinute;
                        // Delivery is skipped when no listener was found or once stateSaved is
                        // set. m3() runs in every case.
                        if(listener != null && !stateSaved){
                            listener.onTimeSelected(hour, minute);
                        }
                        m3();
                    }
        }, hour, minute, is24HourView);
        timePickerDialog.setTitle(null);
        // With both cancel paths turned off, the only ways out are picking a time or the Back
        // handler below.
        timePickerDialog.setCancelable(false);
        timePickerDialog.setOnKeyListener(new Dialog.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Acts only on the release of a Back press that was not canceled, so one press
                // dismisses once. Returning true consumes it. Dismissing this way sends no time.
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
        timePickerDialog.setCanceledOnTouchOutside(false);
        return timePickerDialog;
    }
}
