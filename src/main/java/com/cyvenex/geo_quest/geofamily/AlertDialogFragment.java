package com.cyvenex.geo_quest.geofamily;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.c_2;
import androidx.fragment.app.d_2;
import androidx.lifecycle.b_2;
import androidx.lifecycle.o_2;

import com.cyvenex.geo_quest.geofamily.account.AccountAuthActivity;
import com.cyvenex.geo_quest.geofamily.account.AccountChangeActivity;
import com.cyvenex.geo_quest.geofamily.account.SignUpActivity;
import com.cyvenex.geo_quest.geofamily.account.SignUpInitialOverlayActivity;
import com.cyvenex.geo_quest.geofamily.trackeritself.navibase.TrackerBaseActivity;
import com.cyvenex.geo_quest.geofamily.trackerlist.TrackerListActivity;

/**
 * Builds its dialog from Bundle arguments and reports presses on its buttons and the back key to
 * the shared listener, passing the request id.
 */
public class  AlertDialogFragment extends c_2 implements androidx.lifecycle.c_2 {

    /**
     * Static, so every instance shares one listener: each factory call replaces it, and P1 clears
     * it for all of them.
     */
    private static DialogActionListener listener;
    private final String tag = this.getClass().getSimpleName();

    public interface DialogActionListener {
        void onPositive2(int dialogRequestId);
        void onNegative2(int dialogRequestId);
        void onCancelled(int dialogRequestId);
        void onNeutral2(int dialogRequestId);
    }

    /**
     * Once true, button and back-key presses still close the dialog but no longer reach the
     * listener.
     */
    private boolean dismissed = false;

    /**
     * Title and message are resource ids here; newMixedDialog takes the message as a string and
     * newTextDialog takes both as strings. The keys must match those read in q3.
     */
    public static AlertDialogFragment newResourceDialog  (DialogActionListener listener, int requestIg, int ie1Txt, int ie1Msg, int ie1Pstv, int ie1Ngtv) {
        AlertDialogFragment.listener = listener;
        AlertDialogFragment adF = new AlertDialogFragment();
        Bundle params = new Bundle();
        params.putInt("DLGRQTSEIDTQG", requestIg);
        params.putInt("TLTTIDELGRG", ie1Txt);
        params.putInt("MSGSSMIDMESG", ie1Msg);
        params.putInt("PSVITISIDRGP", ie1Pstv);
        params.putInt("NGVITSIDGAT", ie1Ngtv);
        adF.T2(params);
        return adF;
    }

    public static AlertDialogFragment newMixedDialog (DialogActionListener listener, int requestIg, int ie1Txt, String msg, int ie1Pstv, int ie1Ngtv) {
        AlertDialogFragment.listener = listener;
        AlertDialogFragment adF = new AlertDialogFragment();
        Bundle params = new Bundle();
        params.putInt("DLGRQTSEIDTQG", requestIg);
        params.putInt("TLTTIDELGRG", ie1Txt);
        params.putString("MSGSSMSTRGEG", msg);
        params.putInt("PSVITISIDRGP", ie1Pstv);
        params.putInt("NGVITSIDGAT", ie1Ngtv);
        adF.T2(params);
        return adF;
    }

    public static AlertDialogFragment newTextDialog   (DialogActionListener listener, int requestIg, String ie3Txt, String msg, int ie1Pstv, int ie1Ngtv) {
        AlertDialogFragment.listener = listener;
        AlertDialogFragment adF = new AlertDialogFragment();
        Bundle params = new Bundle();
        params.putInt("DLGRQTSEIDTQG", requestIg);
        params.putString("TTLSSMSTRGEG", ie3Txt);
        params.putString("MSGSSMSTRGEG", msg);
        params.putInt("PSVITISIDRGP", ie1Pstv);
        params.putInt("NGVITSIDGAT", ie1Ngtv);
        adF.T2(params);
        return adF;
    }

    @Override
    public void E1(Context context) {
        super.E1(context);
        // Only with a non-null C0() is this passed to a(this); i() makes the matching c(this) call
        // after its lookup.
        if (C0()!=null) {
            C0().a().a(this);
        }
    }


    @Override
    public void O1() {
        // The flag is raised before the superclass call runs.
        dismissed = true;
        super.O1();
    }

    @Override
    public void P1() {
        // This clears the shared field for every other instance too, not just this one.
        listener = null;
        super.P1();
    }

    @Override
    public void i(o_2 owner) {
        b_2.a(this, owner);
        // When either J0() or C0() is null, nothing here runs, including the lookup and the
        // c(this) call.
        if ((J0()!=null) && (C0()!=null) ) {
            Context ctx = J0();
            // the listener is cleared on destroy, so look it up again from the host or its fragments
            if (listener == null) {
                FragmentManager mgr = C0().H();
                // Within each host the first tag found wins, so the order of checks decides which
                // fragment gets the callbacks. A found fragment must implement
                // DialogActionListener, or the cast throws ClassCastException. Host types not
                // listed here throw.
                if (ctx instanceof AccountAuthActivity) {
                    listener =(DialogActionListener) ctx;
                } else if (ctx instanceof MainActivity) {
                    // Falls back to the activity itself when neither fragment is present.
                    if (mgr.i0("ZNSTPDLGFRTMNTFDSZ")!=null)
                        listener = (DialogActionListener) mgr.i0("ZNSTPDLGFRTMNTFDSZ");
                    else if (mgr.i0("MPFRCNFGTPE")!=null)
                        listener = (DialogActionListener) mgr.i0("MPFRCNFGTPE");
                    else listener = (DialogActionListener) ctx;
                } else if (ctx instanceof TrackerBaseActivity) {
                    // Unlike MainActivity, this host has no fallback to itself and throws when
                    // neither fragment is found.
                    if (mgr.i0("lctnRcrdsFrgtmn")!=null)
                        listener = (DialogActionListener) mgr.i0("lctnRcrdsFrgtmn");
                    else if (mgr.i0("prvcyStgsFrgtmn")!=null)
                        listener = (DialogActionListener) mgr.i0("prvcyStgsFrgtmn");
                    else throw new RuntimeException(ctx.getClass().getSimpleName() + " must implement DialogYesNoListener");
                } else if (ctx instanceof TrackerListActivity) {
                    if (mgr.i0("ZNSTPDLGFRTMNTFDSZ")!=null)
                        listener = (DialogActionListener) mgr.i0("ZNSTPDLGFRTMNTFDSZ");
                    else if (mgr.i0("LSTGFMPFGTPET")!=null)
                        listener = (DialogActionListener) mgr.i0("LSTGFMPFGTPET");
                    else if (mgr.i0("trckrchgfrgter") != null)
                        listener = (DialogActionListener) mgr.i0("trckrchgfrgter");
                    else if (mgr.i0("RCKRLSTFRGTNMGA")!=null)
                        listener =(DialogActionListener)  mgr.i0("RCKRLSTFRGTNMGA");
                    else throw new RuntimeException(ctx.getClass().getSimpleName() + " must implement DialogYesNoListener");
                } else if (ctx instanceof AccountChangeActivity) {
                    listener =(DialogActionListener) ctx;
                } else if (ctx instanceof LogoDisplayActivity) {
                    listener =(DialogActionListener) ctx;
                }
                else if (ctx instanceof SignUpActivity) {
                    if (mgr.i0("SUEssenceFragtmnEss")!=null)
                        listener = (DialogActionListener) mgr.i0("SUEssenceFragtmnEss");
                    else throw new RuntimeException(ctx.getClass().getSimpleName() + " must implement DialogYesNoListener");

                } else if (ctx instanceof SignUpInitialOverlayActivity) {
                    listener = (DialogActionListener) ctx;
                } else throw new RuntimeException(ctx.getClass().getSimpleName() + " must implement DialogYesNoListener");
            }
            v3(false);
            C0().a().c(this);
        }
    }

    @Override
    public void B(o_2 owner) {
        b_2.c(this, owner);
    }

    @Override
    public Dialog q3(Bundle savedInstanceState) {
        // A missing request id reads as 0, since Bundle.getInt defaults to 0.
        final int dialogRequestId = H0().getInt("DLGRQTSEIDTQG");
        int titleResId = 0;
        String titleString = "";

        // The id key is checked first, so the string key is read only when no id was put.
        if (H0().containsKey("TLTTIDELGRG")) titleResId = H0().getInt("TLTTIDELGRG");
        else if (H0().containsKey("TTLSSMSTRGEG")) titleString = H0().getString("TTLSSMSTRGEG");

        int msgResId = 0;
        String msgStr = "";
        if (H0().containsKey("MSGSSMIDMESG")) msgResId = H0().getInt("MSGSSMIDMESG");
        else if (H0().containsKey("MSGSSMSTRGEG")) msgStr = H0().getString("MSGSSMSTRGEG");

        final int Positive = H0().getInt("PSVITISIDRGP");
        final int Negative = H0().getInt("NGVITSIDGAT");
        // None of the three factories puts this key, so their dialogs get Neutral 0 and no neutral
        // button.
        final int Neutral = (H0().containsKey("NTRVITISLIDNUT")) ? H0().getInt("NTRVITISLIDNUT") : 0;

        final d_2 ctx = C0();
        androidx.appcompat.app.c_2.a_2 appCompatAlertBuilder =
                new androidx.appcompat.app.c_2.a_2(ctx);
        // A resource id of 0 means the string is used instead.
        if (titleResId != 0) {appCompatAlertBuilder.s(titleResId);} else {appCompatAlertBuilder.t(titleString);}
        if (msgResId != 0) {appCompatAlertBuilder.g(msgResId);} else {appCompatAlertBuilder.h(msgStr);}

        appCompatAlertBuilder
                .d(false)
                .o(Positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which){
                        // The dialog closes whether or not the listener is called.
                        if (listener != null) {
                            if (!dismissed) {listener.onPositive2(dialogRequestId);}
                        }
                        dialog.dismiss();
                    }
                });
        // A Negative of 0 leaves the dialog without that button, while the positive one is always
        // added.
        if(Negative != 0) {
                appCompatAlertBuilder.j(Negative,new DialogInterface.OnClickListener() {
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
            appCompatAlertBuilder.l(Neutral, new DialogInterface.OnClickListener() {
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
        appCompatAlertBuilder.n(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Only the release of an uncanceled back press counts, so one press gives
                        // one onCancelled. Returning true consumes it, and other keys return false
                        // for default handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                            if (listener != null) {
                                if (!dismissed) {listener.onCancelled(dialogRequestId);}
                            }
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
        return appCompatAlertBuilder.a();
    }

    /**
     * These only forward to the matching b_2 helper.
     */
    @Override
    public void f(o_2 owner) {
        b_2.d(this, owner);
    }
    @Override
    public void g(o_2 owner) {
        b_2.b(this, owner);
    }
    @Override
    public void n0(o_2 owner) {
        b_2.f(this, owner);
    }
    @Override
    public void J(o_2 owner) {
        b_2.e(this, owner);
    }

    @Override
    public void H1(Bundle savedInstanceState) {
        super.H1(savedInstanceState);
    }
    @Override
    public void M1() {
        super.M1();
    }
}
