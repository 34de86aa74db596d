/*
 * Shows a non-cancelable alert with a title, a message and a single OK button. The factory stores
 * the title and message in the arguments bundle, and onCreateDialog reads them back, so the text
 * survives when the fragment is recreated. onAttach registers the fragment as an observer of its
 * activity's lifecycle. The activity-create callback then turns off fragment cancelation and
 * unregisters, so that step runs once per attach.
 */
package com.cyvenex.geo_quest.geofamily.utility;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.cyvenex.geo_quest.geofamily.R;

/**
 * OK 1つだけのクラス。
 */
public class OkDialogFragment extends DialogFragment implements DefaultLifecycleObserver {

    private final String tag = this.getClass().getSimpleName();

    /**
     * Use this factory rather than the constructor. The two strings go into the arguments bundle,
     * which the framework restores when it rebuilds the fragment, and onCreateDialog reads them
     * from there under the same keys.
     */
    public static OkDialogFragment newInstance(String title, String message) {
        OkDialogFragment fragment = new OkDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("JTLTELTG", title);
        bundle.putString("JMSSGASS", message);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Adding an observer to a lifecycle that is already past CREATED replays onCreate to it at
     * once. The observer callback below therefore runs whether or not the activity has finished
     * creating.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() != null) {
            getActivity().getLifecycle().addObserver(this);
        }
    }

    /**
     * Runs on the activity's create event. Removing itself here means the activity holds this
     * observer only until that first event.
     */
    @Override
    public void onCreate(LifecycleOwner source) {
        DefaultLifecycleObserver.super.onCreate(source);
        if (getContext() != null && getActivity() != null) {
            setCancelable(false);
            getActivity().getLifecycle().removeObserver(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String titleStr=getArguments().getString("JTLTELTG");
        String messageStr=getArguments().getString("JMSSGASS");
        // Cancelation is off on the builder as well as on the fragment, so taps outside the dialog
        // do not close it. The OK listener is empty because AlertDialog buttons dismiss the dialog
        // on their own.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setTitle(titleStr).setMessage(messageStr)
                .setCancelable(false).setPositiveButton(R.string.Button_OK,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {}
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                        // Back is handled here instead. Acting only on the key release that was
                        // not canceled closes the dialog once per press, and returning true
                        // consumes the event.
                        if(keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP && !keyEvent.isCanceled()) {
                            dialogInterface.cancel();
                            return true;
                        }
                        return false;
                    }
                });

        return builder.create();
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}//end OkDialogFragment
