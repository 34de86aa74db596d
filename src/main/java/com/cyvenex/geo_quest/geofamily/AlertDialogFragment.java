/*
 * Shows a non-cancelable AppCompat alert dialog whose title, message and button labels come from
 * fragment arguments, and reports button taps and the back key to a DialogActionListener together
 * with the caller's request id. The three factories store the listener in a static field and pack
 * the arguments; onCreateDialog reads them back, preferring resource ids over strings. Because
 * onDetach clears that field, onAttach registers the fragment as an observer of the host activity,
 * and the observer's onCreate looks the listener up again from the host or one of its tagged
 * fragments before unregistering. The dismissed flag, set when the view is destroyed, silences
 * callbacks after that.
 */
package com.cyvenex.geo_quest.geofamily;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.cyvenex.geo_quest.geofamily.account.AccountAuthActivity;
import com.cyvenex.geo_quest.geofamily.account.AccountChangeActivity;
import com.cyvenex.geo_quest.geofamily.account.SignUpActivity;
import com.cyvenex.geo_quest.geofamily.account.SignUpInitialOverlayActivity;
import com.cyvenex.geo_quest.geofamily.trackeritself.navibase.TrackerBaseActivity;
import com.cyvenex.geo_quest.geofamily.trackerlist.TrackerListActivity;

/**
 * Implementing DefaultLifecycleObserver lets the fragment receive the host activity's lifecycle
 * events once onAttach registers it.
 */
public class  AlertDialogFragment extends DialogFragment implements DefaultLifecycleObserver {

    /**
     * Static, so every instance shares one listener: each factory call replaces it, and onDetach clears
     * it for all of them.
     */
    private static DialogActionListener listener;
    private final String tag = this.getClass().getSimpleName();

    /**
     * Every callback gets the requestId given to the factory, so one listener can serve several
     * dialogs and tell them apart.
     */
    public interface DialogActionListener {
        void onPositive2(int dialogRequestId);
        void onNegative2(int dialogRequestId);
        void onCancelled(int dialogRequestId);
        void onNeutral2(int dialogRequestId);
    }

    /**
     * Starts false; once onDestroyView sets it, every button and back-key handler still dismisses
     * the dialog but skips the listener.
     */
    private boolean dismissed = false;

    /**
     * Title and message are resource ids here; newMixedDialog takes the message as a string and
     * newTextDialog takes both as strings. The keys must match those read in onCreateDialog.
     */
    public static AlertDialogFragment newResourceDialog  (DialogActionListener listener, int requestId, int titleResId, int messageResId, int positiveResId, int negativeResId) {
        AlertDialogFragment.listener = listener;
        AlertDialogFragment adF = new AlertDialogFragment();
        Bundle params = new Bundle();
        // Passed back unchanged as dialogRequestId in every listener callback from onCreateDialog.
        params.putInt("DLGRQTSEIDTQG", requestId);
        params.putInt("TLTTIDELGRG", titleResId);
        params.putInt("MSGSSMIDMESG", messageResId);
        params.putInt("PSVITISIDRGP", positiveResId);
        // A value of 0 leaves the dialog without a negative button; the positive button is added
        // whatever its id.
        params.putInt("NGVITSIDGAT", negativeResId);
        adF.setArguments(params);
        return adF;
    }

    public static AlertDialogFragment newMixedDialog (DialogActionListener listener, int requestId, int titleResId, String msg, int positiveResId, int negativeResId) {
        AlertDialogFragment.listener = listener;
        AlertDialogFragment adF = new AlertDialogFragment();
        Bundle params = new Bundle();
        params.putInt("DLGRQTSEIDTQG", requestId);
        params.putInt("TLTTIDELGRG", titleResId);
        // No resource-message key is set here, so onCreateDialog falls through to this string.
        params.putString("MSGSSMSTRGEG", msg);
        params.putInt("PSVITISIDRGP", positiveResId);
        params.putInt("NGVITSIDGAT", negativeResId);
        adF.setArguments(params);
        return adF;
    }

    public static AlertDialogFragment newTextDialog   (DialogActionListener listener, int requestId, String title, String msg, int positiveResId, int negativeResId) {
        AlertDialogFragment.listener = listener;
        AlertDialogFragment adF = new AlertDialogFragment();
        Bundle params = new Bundle();
        params.putInt("DLGRQTSEIDTQG", requestId);
        // Title and message both go under string keys, so onCreateDialog uses them only because
        // neither resource key is present.
        params.putString("TTLSSMSTRGEG", title);
        params.putString("MSGSSMSTRGEG", msg);
        params.putInt("PSVITISIDRGP", positiveResId);
        params.putInt("NGVITSIDGAT", negativeResId);
        adF.setArguments(params);
        return adF;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only with a non-null C0() is this passed to addObserver(this); onCreate(owner) makes the matching removeObserver(this) call
        // after its lookup.
        if (getActivity()!=null) {
            // If the activity is already at least CREATED, the lifecycle replays onCreate(owner)
            // to this observer during this call.
            getActivity().getLifecycle().addObserver(this);
        }
    }


    @Override
    public void onDestroyView() {
        dismissed = true;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // A fragment restored by the FragmentManager, for example after the activity is recreated,
        // skips the factories, so it finds listener null and onCreate(owner) must look it up
        // again.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
        // When either J0() or C0() is null, nothing here runs, including the lookup and the
        // removeObserver(this) call.
        if ((getContext()!=null) && (getActivity()!=null) ) {
            Context ctx = getContext();
            // the listener is cleared on destroy, so look it up again from the host or its fragments
            if (listener == null) {
                FragmentManager mgr = getActivity().getSupportFragmentManager();
                // Hosts are tested in this order; where several tags are listed, the first
                // fragment found wins, among hosts with tagged fragments only MainActivity falls
                // back to the activity itself, and any host type not listed here throws a
                // RuntimeException naming its class.
                if (ctx instanceof AccountAuthActivity) {
                    // The cast throws ClassCastException if the host does not implement
                    // DialogActionListener.
                    listener =(DialogActionListener) ctx;
                } else if (ctx instanceof MainActivity) {
                    if (mgr.findFragmentByTag("ZNSTPDLGFRTMNTFDSZ")!=null)
                        listener = (DialogActionListener) mgr.findFragmentByTag("ZNSTPDLGFRTMNTFDSZ");
                    else if (mgr.findFragmentByTag("MPFRCNFGTPE")!=null)
                        listener = (DialogActionListener) mgr.findFragmentByTag("MPFRCNFGTPE");
                    else listener = (DialogActionListener) ctx;
                } else if (ctx instanceof TrackerBaseActivity) {
                    if (mgr.findFragmentByTag("lctnRcrdsFrgtmn")!=null)
                        listener = (DialogActionListener) mgr.findFragmentByTag("lctnRcrdsFrgtmn");
                    else if (mgr.findFragmentByTag("prvcyStgsFrgtmn")!=null)
                        listener = (DialogActionListener) mgr.findFragmentByTag("prvcyStgsFrgtmn");
                    else throw new RuntimeException(ctx.getClass().getSimpleName() + " must implement DialogYesNoListener");
                } else if (ctx instanceof TrackerListActivity) {
                    // For example, with both ZNSTPDLGFRTMNTFDSZ and RCKRLSTFRGTNMGA fragments
                    // present, the first one receives the callbacks and the second is never
                    // consulted.
                    if (mgr.findFragmentByTag("ZNSTPDLGFRTMNTFDSZ")!=null)
                        listener = (DialogActionListener) mgr.findFragmentByTag("ZNSTPDLGFRTMNTFDSZ");
                    else if (mgr.findFragmentByTag("LSTGFMPFGTPET")!=null)
                        listener = (DialogActionListener) mgr.findFragmentByTag("LSTGFMPFGTPET");
                    else if (mgr.findFragmentByTag("trckrchgfrgter") != null)
                        listener = (DialogActionListener) mgr.findFragmentByTag("trckrchgfrgter");
                    else if (mgr.findFragmentByTag("RCKRLSTFRGTNMGA")!=null)
                        listener =(DialogActionListener)  mgr.findFragmentByTag("RCKRLSTFRGTNMGA");
                    else throw new RuntimeException(ctx.getClass().getSimpleName() + " must implement DialogYesNoListener");
                } else if (ctx instanceof AccountChangeActivity) {
                    listener =(DialogActionListener) ctx;
                } else if (ctx instanceof LogoDisplayActivity) {
                    listener =(DialogActionListener) ctx;
                }
                else if (ctx instanceof SignUpActivity) {
                    if (mgr.findFragmentByTag("SUEssenceFragtmnEss")!=null)
                        listener = (DialogActionListener) mgr.findFragmentByTag("SUEssenceFragtmnEss");
                    else throw new RuntimeException(ctx.getClass().getSimpleName() + " must implement DialogYesNoListener");

                } else if (ctx instanceof SignUpInitialOverlayActivity) {
                    listener = (DialogActionListener) ctx;
                } else throw new RuntimeException(ctx.getClass().getSimpleName() + " must implement DialogYesNoListener");
            }
            // DialogFragment applies its own cancelable flag to the dialog, so without this the
            // builder's setCancelable(false) would be overridden and a touch outside could cancel
            // the dialog without the listener hearing of it.
            setCancelable(false);
            // Removing the observer after one pass stops later activity events from repeating the
            // lookup; each attach registers it afresh.
            getActivity().getLifecycle().removeObserver(this);
        }
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires arguments from one of the factories; without them getArguments() returns null
        // and this throws NullPointerException.
        final int dialogRequestId = getArguments().getInt("DLGRQTSEIDTQG");
        int titleResId = 0;
        String titleString = "";

        // A resource title wins over a string one; with neither key both fall back to 0 and an
        // empty string.
        if (getArguments().containsKey("TLTTIDELGRG")) titleResId = getArguments().getInt("TLTTIDELGRG");
        else if (getArguments().containsKey("TTLSSMSTRGEG")) titleString = getArguments().getString("TTLSSMSTRGEG");

        int msgResId = 0;
        String msgStr = "";
        if (getArguments().containsKey("MSGSSMIDMESG")) msgResId = getArguments().getInt("MSGSSMIDMESG");
        else if (getArguments().containsKey("MSGSSMSTRGEG")) msgStr = getArguments().getString("MSGSSMSTRGEG");

        // getInt returns 0 for a missing key, which the negative and neutral checks below treat as
        // no button.
        final int Positive = getArguments().getInt("PSVITISIDRGP");
        final int Negative = getArguments().getInt("NGVITSIDGAT");
        // None of the three factories sets this key, so for dialogs they build Neutral stays 0 and
        // no neutral button appears.
        final int Neutral = (getArguments().containsKey("NTRVITISLIDNUT")) ? getArguments().getInt("NTRVITISLIDNUT") : 0;

        final FragmentActivity ctx = getActivity();
        androidx.appcompat.app.AlertDialog.Builder appCompatAlertBuilder =
                new androidx.appcompat.app.AlertDialog.Builder(ctx);
        // Example: newResourceDialog called with titleResId 0 stores 0 under the int key, so
        // titleString stays empty and the dialog gets an empty title.
        if (titleResId != 0) {appCompatAlertBuilder.setTitle(titleResId);} else {appCompatAlertBuilder.setTitle(titleString);}
        if (msgResId != 0) {appCompatAlertBuilder.setMessage(msgResId);} else {appCompatAlertBuilder.setMessage(msgStr);}

        appCompatAlertBuilder
                .setCancelable(false)
                .setPositiveButton(Positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which){
                        // listener may be null after any instance's onDetach; the tap then only
                        // dismisses the dialog.
                        if (listener != null) {
                            if (!dismissed) {listener.onPositive2(dialogRequestId);}
                        }
                        dialog.dismiss();
                    }
                });
        // Example: newTextDialog with negativeResId 0 yields a dialog with only a positive button.
        if(Negative != 0) {
                appCompatAlertBuilder.setNegativeButton(Negative,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which){
                        if (listener != null) {
                            if (!dismissed) {listener.onNegative2(dialogRequestId);}
                        }
                        dialog.dismiss();
                    }
                });
        }
        if (Neutral != 0) {
            appCompatAlertBuilder.setNeutralButton(Neutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        if (!dismissed) {
                            listener.onNeutral2(dialogRequestId);
                        }
                    }
                    dialog.dismiss();
                }
            });
        }
        appCompatAlertBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Acting only on the ACTION_UP of a back press that was not canceled
                        // reports each press once, since the matching ACTION_DOWN returns false.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                            if (listener != null) {
                                if (!dismissed) {listener.onCancelled(dialogRequestId);}
                            }
                            dialog.dismiss();
                            // Consuming the release keeps the dialog's default back handling from
                            // also running.
                            return true;
                        }
                        return false;
                    }
                });
        return appCompatAlertBuilder.create();
    }

    /**
     * These only forward to the matching DefaultLifecycleObserver method.
     */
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
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    /**
     * Fragment's own onCreate, separate from onCreate(LifecycleOwner) above, which receives the
     * host activity's event instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
