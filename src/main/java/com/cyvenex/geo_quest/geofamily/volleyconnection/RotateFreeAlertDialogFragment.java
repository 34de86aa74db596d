package com.cyvenex.geo_quest.geofamily.volleyconnection;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.c_2;
import androidx.fragment.app.d_2;
import androidx.lifecycle.b_2;
import androidx.lifecycle.o_2;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.account.AccountChangeActivity;
import com.cyvenex.geo_quest.geofamily.trackeritself.PickupActivity;
import com.cyvenex.geo_quest.geofamily.trackeritself.navibase.TrackerBaseActivity;
import com.cyvenex.geo_quest.geofamily.trackerlist.TrackerListActivity;

public class RotateFreeAlertDialogFragment extends c_2 implements androidx.lifecycle.c_2 {

    private RotateFreeDialogYesNoListener listener;

    private int dialogType;
    private int requestCode;
    private int titleResId;
    private int messageResId;
    private int positiveButtonResId;
    private int neutralButtonResId;
    private int negativeButtonResId;

    private String titleText;
    private String messageText;
    private String positiveText;
    private String neutralText;
    private String negativeText;

    private final String tag = this.getClass().getSimpleName();

    /**
     * Every callback receives the requestCode given to the factory, so one listener can tell
     * several dialogs apart.
     */
    public interface RotateFreeDialogYesNoListener{
        void onPositive(int requestCode);
        void onNeutral(int requestCode);
        void onNegative(int requestCode);
        void onCancel(int requestCode);
    }

    /**
     * Type 1 stores resource IDs, and a neutralButtonResId of 0 means no neutral button. This
     * factory takes no negative button parameter.
     */
    public static RotateFreeAlertDialogFragment newResourceInstance(int requestCode, int titleResId, int messageResId, int positiveButtonResId, int neutralButtonResId) {
        RotateFreeAlertDialogFragment fragment = new RotateFreeAlertDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("LRTTTTPTTAA",1);
        bundle.putInt("DLGRQIDTQG", requestCode);
        bundle.putInt("JTTLIDELTG", titleResId);
        bundle.putInt("JMSGIDEGSE", messageResId);
        bundle.putInt("PSTIDEITISO", positiveButtonResId);
        bundle.putInt("NGIDEVAGNGO", neutralButtonResId);
        fragment.T2(bundle);

        return fragment;
    }

    /**
     * Type 2 stores strings. A null or empty title or neutral text leaves that part out of the
     * dialog.
     */
    public static RotateFreeAlertDialogFragment newTextInstance(int requestCode, String title, String message, String positive, String neutral) {
        RotateFreeAlertDialogFragment fragment = new RotateFreeAlertDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("LRTTTTPTTAA",2);
        bundle.putInt("DLGRQIDTQG", requestCode);
        bundle.putString("JTTLIDELTGRTSTIT", title);
        bundle.putString("JMSGIDEGSERTSTIT", message);
        bundle.putString("PSTIDEITISORTSTIT", positive);
        bundle.putString("NGIDEVAGNGORTSTIT", neutral);
        fragment.T2(bundle);

        return fragment;
    }

    @Override
    public void E1(Context context) {
        super.E1(context);

        if (C0() != null) {
            C0().a().a(this);
        }
    }

    @Override
    public void H1(Bundle savedInstanceState) {
        super.H1(savedInstanceState);
        if(H0() != null) {
            // Only types 1 and 2 are handled. Any other value leaves every field at 0 or null, and
            // q3 then builds a dialog with only the back-key handler.
            dialogType = H0().getInt("LRTTTTPTTAA");
            if (dialogType == 1) {
                requestCode = H0().getInt("DLGRQIDTQG");
                titleResId = H0().getInt("JTTLIDELTG");
                messageResId = H0().getInt("JMSGIDEGSE");
                positiveButtonResId = H0().getInt("PSTIDEITISO");
                neutralButtonResId = H0().getInt("NGIDEVAGNGO");
                negativeButtonResId = 0;
                // Neither factory puts this key, so negativeButtonResId stays 0 and no negative
                // button appears unless the bundle carries it.
                if (H0().containsKey("NTRLIDNUT")) {
                    negativeButtonResId = H0().getInt("NTRLIDNUT");
                }
            }else if(dialogType == 2) {
                requestCode = H0().getInt("DLGRQIDTQG");
                titleText = H0().getString("JTTLIDELTGRTSTIT");
                messageText = H0().getString("JMSGIDEGSERTSTIT");
                positiveText = H0().getString("PSTIDEITISORTSTIT");
                neutralText = H0().getString("NGIDEVAGNGORTSTIT");
                negativeText = "";
                // The same applies to the text form: without this key negativeText stays empty and
                // no negative button is added.
                if (H0().containsKey("NTRLIDNUTRTSTIT")) {
                    negativeText = H0().getString("NTRLIDNUTRTSTIT");
                }
            }
        }
    }

    @Override
    public void P1() {
        // The listener is cleared here, which is why every click and key handler checks it for
        // null.
        listener = null;
        super.P1();
    }

    @Override
    public void i(o_2 source) {
        b_2.a(this, source);
        // The listener is looked up by fragment tag each time this runs, not kept from the caller.
        // Checks run in order and the first tag found wins. A found fragment that does not
        // implement the interface fails the cast with ClassCastException.
        if(J0() != null && C0() != null) {
            Context context = J0();
            FragmentManager managerFlag = C0().H();
            if (context instanceof PickupActivity) {
                if (managerFlag.i0("DLTDTTMSTPDLGA")!= null) {
                    listener = (RotateFreeDialogYesNoListener) managerFlag.i0("DLTDTTMSTPDLGA");
                }else if (managerFlag.i0("CKPMPFRGTMNGA") != null) {
                    listener = (RotateFreeDialogYesNoListener) managerFlag.i0("CKPMPFRGTMNGA");
                } else {
                    throw new RuntimeException(context.getClass().getSimpleName() + " must implement RotateFreeDialogYesNoListener");
                }
            }else if(context instanceof MainActivity) {
                // Which tags are checked depends on the application mode. If neither isModeOne()
                // nor isModeTwo() is true, nothing is thrown and listener stays null, so every
                // button only closes the dialog.
                MyApplication application = (MyApplication)C0().getApplicationContext();
                //モードが1
                if(application.isModeOne()) {
                    if (managerFlag.i0("dttmpckrdlgtnmgtgne") != null) {
                        listener = (RotateFreeDialogYesNoListener) managerFlag.i0("dttmpckrdlgtnmgtgne");
                    } else if (managerFlag.i0("MPFRGNKRTTPG") != null) {
                        listener = (RotateFreeDialogYesNoListener) managerFlag.i0("MPFRGNKRTTPG");
                    } else {
                        throw new RuntimeException(context.getClass().getSimpleName() + " must implement RotateFreeDialogYesNoListener");
                    }
                    //モードが2
                }else if(application.isModeTwo()) {
                    if (managerFlag.i0("FRFLSTRKCRTGA") != null) {
                        listener = (RotateFreeDialogYesNoListener) managerFlag.i0("FRFLSTRKCRTGA");
                    } else {
                        throw new RuntimeException(context.getClass().getSimpleName() + " must implement RotateFreeDialogYesNoListener");
                    }
                }
            }else if(context instanceof TrackerBaseActivity) {
                if (managerFlag.i0("DLTDTTMSTPDLGTMN") != null) {
                    listener = (RotateFreeDialogYesNoListener) managerFlag.i0("DLTDTTMSTPDLGTMN");
                } else {
                    throw new RuntimeException(context.getClass().getSimpleName() + " must implement RotateFreeDialogYesNoListener");
                }
            }else if(context instanceof TrackerListActivity) {
                if (managerFlag.i0("RCKRLSTFRGTNMGA") != null) {
                    listener = (RotateFreeDialogYesNoListener) managerFlag.i0("RCKRLSTFRGTNMGA");
                } else {
                    throw new RuntimeException(context.getClass().getSimpleName() + " must implement RotateFreeDialogYesNoListener");
                }
            }else{
                if (context instanceof AccountChangeActivity) {
                    if (managerFlag.i0("CNTCTSDLGTMNGAT") != null) {
                        // Here the tagged fragment only has to exist; the activity itself is cast
                        // and used as the listener.
                        listener = (RotateFreeDialogYesNoListener) context;
                    } else {
                        throw new RuntimeException(context.getClass().getSimpleName() + " must implement RotateFreeDialogYesNoListener");
                    }
                }else{
                    throw new RuntimeException(context.getClass().getSimpleName() + " must implement RotateFreeDialogYesNoListener");
                }
            }

            v3(false);
            C0().a().c(this);
        }
    }

    @Override
    public Dialog q3(Bundle savedInstanceState) {
        d_2 activity = C0();
        androidx.appcompat.app.c_2.a_2 builder = new androidx.appcompat.app.c_2.a_2(activity);

        if (dialogType == 1) {
            // A title of 0 is skipped, but messageResId and positiveButtonResId are always passed
            // to the builder.
            if (titleResId != 0) {
                builder.s(titleResId);
            }

            builder.g(messageResId)
                    .d(false)
                    .o(positiveButtonResId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The listener is called before the dialog is dismissed, in every
                            // button handler.
                            if(listener != null) {
                                listener.onPositive(requestCode);
                            }
                            dialog.dismiss();
                        }
                    });


            if (neutralButtonResId != 0) {
                builder.j(neutralButtonResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null) {
                            listener.onNeutral(requestCode);
                        }
                        dialog.dismiss();
                    }
                });
            }

            if (negativeButtonResId != 0) {
                builder.l(negativeButtonResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null) {
                            listener.onNegative(requestCode);
                        }
                        dialog.dismiss();
                    }
                });
            }
        }else if(dialogType == 2) {
            // TextUtils.isEmpty treats null and "" alike, so either leaves out the title. Message
            // and positive text are always set.
            if (!TextUtils.isEmpty(titleText)) {
                builder.t(titleText);
            }

            builder.h(messageText)
                    .d(false)
                    .p(positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(listener != null) {
                                listener.onPositive(requestCode);
                            }
                            dialog.dismiss();
                        }
                    });


            if (!TextUtils.isEmpty(neutralText)) {
                builder.k(neutralText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null) {
                            listener.onNeutral(requestCode);
                        }
                        dialog.dismiss();
                    }
                });
            }

            if (!TextUtils.isEmpty(negativeText)) {
                builder.m(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null) {
                            listener.onNegative(requestCode);
                        }
                        dialog.dismiss();
                    }
                });
            }
        }

        // Back is handled only on the release of a press that was not cancelled. The listener gets
        // onCancel, the dialog is dismissed, and true stops further handling. Other keys return
        // false.
        builder.n(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                //Back Key
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP && !keyEvent.isCanceled()) {
                    if(listener != null) {
                        listener.onCancel(requestCode);
                    }
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        return builder.a();
    }

    @Override
    public void B(o_2 owner) {
        b_2.c(this, owner);
    }

    @Override
    public void J(o_2 owner) {
        b_2.e(this, owner);
    }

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
    public void M1() {
        super.M1();
    }

}//end class RotateFreeAlertDialogFragment
