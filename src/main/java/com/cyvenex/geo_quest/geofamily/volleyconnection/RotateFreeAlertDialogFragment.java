/*
 * Shows a non-cancelable alert with up to three buttons and reports each press, or a Back press,
 * to a listener together with the caller's request code. Two factories fill the arguments bundle
 * with a type flag plus either string resource ids or literal strings. onCreate reads them into
 * fields, and onCreateDialog builds the dialog from those fields. The listener is not passed in.
 * When the host activity's lifecycle reports create, the fragment looks up a fragment by tag and
 * uses it as the listener. The tag depends on the activity's class and, for MainActivity, on the
 * application's mode.
 */
package com.cyvenex.geo_quest.geofamily.volleyconnection;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.account.AccountChangeActivity;
import com.cyvenex.geo_quest.geofamily.trackeritself.PickupActivity;
import com.cyvenex.geo_quest.geofamily.trackeritself.navibase.TrackerBaseActivity;
import com.cyvenex.geo_quest.geofamily.trackerlist.TrackerListActivity;

public class RotateFreeAlertDialogFragment extends DialogFragment implements DefaultLifecycleObserver {

    /**
     * Resolved in onCreate(LifecycleOwner) and cleared in onDetach. It may stay null, so every
     * callback below checks it before use.
     */
    private RotateFreeDialogYesNoListener listener;

    /**
     * 1 selects the fields ending in ResId and 2 selects the String fields. Any other value leaves
     * the builder with no title, message or buttons, only the Back key listener.
     */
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
     * Callbacks receive the request code given to the factory, which lets one listener tell apart
     * several dialogs it opened.
     */
    public interface RotateFreeDialogYesNoListener{
        void onPositive(int requestCode);
        void onNeutral(int requestCode);
        void onNegative(int requestCode);
        void onCancel(int requestCode);
    }

    /**
     * The title and neutral ids are left out when they are 0, while the message and positive ids
     * are always applied. For example, newResourceInstance(5, 0, msg, ok, 0) gives an untitled
     * dialog with one button that calls onPositive(5).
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
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Null or empty title and neutral strings are left out of the dialog, matching the zero-id
     * rule of the resource factory.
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
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * An activity that has already been created replays onCreate to the new observer immediately.
     * In that case the listener lookup happens right after attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() != null) {
            getActivity().getLifecycle().addObserver(this);
        }
    }

    /**
     * Copies the arguments into fields before onCreateDialog runs. Because arguments are restored
     * when the fragment is recreated, the dialog is rebuilt with the same content. Without
     * arguments every field keeps its default, so dialogType is 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            dialogType = getArguments().getInt("LRTTTTPTTAA");
            if (dialogType == 1) {
                requestCode = getArguments().getInt("DLGRQIDTQG");
                titleResId = getArguments().getInt("JTTLIDELTG");
                messageResId = getArguments().getInt("JMSGIDEGSE");
                positiveButtonResId = getArguments().getInt("PSTIDEITISO");
                neutralButtonResId = getArguments().getInt("NGIDEVAGNGO");
                // The third button defaults to off and appears only when the arguments carry this
                // extra key.
                negativeButtonResId = 0;
                if (getArguments().containsKey("NTRLIDNUT")) {
                    negativeButtonResId = getArguments().getInt("NTRLIDNUT");
                }
            }else if(dialogType == 2) {
                requestCode = getArguments().getInt("DLGRQIDTQG");
                titleText = getArguments().getString("JTTLIDELTGRTSTIT");
                messageText = getArguments().getString("JMSGIDEGSERTSTIT");
                positiveText = getArguments().getString("PSTIDEITISORTSTIT");
                neutralText = getArguments().getString("NGIDEVAGNGORTSTIT");
                // An empty string, like a 0 id in the resource branch, means no third button.
                negativeText = "";
                if (getArguments().containsKey("NTRLIDNUTRTSTIT")) {
                    negativeText = getArguments().getString("NTRLIDNUTRTSTIT");
                }
            }
        }
    }

    /**
     * Dropping the reference stops the dialog from calling into a listener of an activity it has
     * left. The observer registered in the next onAttach resolves it again.
     */
    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Looks the listener up by fragment tag instead of holding a passed reference, so after the
     * activity is recreated it finds the current instance. The cast throws ClassCastException if
     * the tagged fragment does not implement the interface. A RuntimeException is thrown when no
     * tagged fragment is found for a listed activity, or when the activity is not one of those
     * listed.
     */
    @Override
    public void onCreate(LifecycleOwner source) {
        DefaultLifecycleObserver.super.onCreate(source);
        if(getContext() != null && getActivity() != null) {
            Context context = getContext();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // Each branch tries its tags in order and takes the first one present. For
            // PickupActivity the first tag wins when both fragments exist.
            if (context instanceof PickupActivity) {
                if (fragmentManager.findFragmentByTag("DLTDTTMSTPDLGA")!= null) {
                    listener = (RotateFreeDialogYesNoListener) fragmentManager.findFragmentByTag("DLTDTTMSTPDLGA");
                }else if (fragmentManager.findFragmentByTag("CKPMPFRGTMNGA") != null) {
                    listener = (RotateFreeDialogYesNoListener) fragmentManager.findFragmentByTag("CKPMPFRGTMNGA");
                } else {
                    throw new RuntimeException(context.getClass().getSimpleName() + " must implement RotateFreeDialogYesNoListener");
                }
            }else if(context instanceof MainActivity) {
                // When the application is in neither mode, no inner branch runs and nothing is
                // thrown. The listener then stays null and the buttons only dismiss.
                MyApplication application = (MyApplication)getActivity().getApplicationContext();
                //モードが1
                if(application.isModeOne()) {
                    if (fragmentManager.findFragmentByTag("dttmpckrdlgtnmgtgne") != null) {
                        listener = (RotateFreeDialogYesNoListener) fragmentManager.findFragmentByTag("dttmpckrdlgtnmgtgne");
                    } else if (fragmentManager.findFragmentByTag("MPFRGNKRTTPG") != null) {
                        listener = (RotateFreeDialogYesNoListener) fragmentManager.findFragmentByTag("MPFRGNKRTTPG");
                    } else {
                        throw new RuntimeException(context.getClass().getSimpleName() + " must implement RotateFreeDialogYesNoListener");
                    }
                    //モードが2
                }else if(application.isModeTwo()) {
                    if (fragmentManager.findFragmentByTag("FRFLSTRKCRTGA") != null) {
                        listener = (RotateFreeDialogYesNoListener) fragmentManager.findFragmentByTag("FRFLSTRKCRTGA");
                    } else {
                        throw new RuntimeException(context.getClass().getSimpleName() + " must implement RotateFreeDialogYesNoListener");
                    }
                }
            }else if(context instanceof TrackerBaseActivity) {
                if (fragmentManager.findFragmentByTag("DLTDTTMSTPDLGTMN") != null) {
                    listener = (RotateFreeDialogYesNoListener) fragmentManager.findFragmentByTag("DLTDTTMSTPDLGTMN");
                } else {
                    throw new RuntimeException(context.getClass().getSimpleName() + " must implement RotateFreeDialogYesNoListener");
                }
            }else if(context instanceof TrackerListActivity) {
                if (fragmentManager.findFragmentByTag("RCKRLSTFRGTNMGA") != null) {
                    listener = (RotateFreeDialogYesNoListener) fragmentManager.findFragmentByTag("RCKRLSTFRGTNMGA");
                } else {
                    throw new RuntimeException(context.getClass().getSimpleName() + " must implement RotateFreeDialogYesNoListener");
                }
            }else{
                if (context instanceof AccountChangeActivity) {
                    if (fragmentManager.findFragmentByTag("CNTCTSDLGTMNGAT") != null) {
                        // Here the tagged fragment only has to be present, because the listener is
                        // the activity itself.
                        listener = (RotateFreeDialogYesNoListener) context;
                    } else {
                        throw new RuntimeException(context.getClass().getSimpleName() + " must implement RotateFreeDialogYesNoListener");
                    }
                }else{
                    throw new RuntimeException(context.getClass().getSimpleName() + " must implement RotateFreeDialogYesNoListener");
                }
            }

            // Reached unless a lookup threw. Turning off cancelation means the dialog closes only
            // through its buttons or the key listener. Removing the observer makes this lookup run
            // once per attach.
            setCancelable(false);
            getActivity().getLifecycle().removeObserver(this);
        }
    }

    /**
     * Builds the dialog from the fields set in onCreate, and each button reports to the listener
     * before dismissing. The neutral value fills the dialog's negative slot and the negative value
     * fills its neutral slot. The callbacks follow the values, so onNeutral fires from the
     * negative-slot button.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);

        if (dialogType == 1) {
            // Resource id 0 marks the title as absent.
            if (titleResId != 0) {
                builder.setTitle(titleResId);
            }

            builder.setMessage(messageResId)
                    .setCancelable(false)
                    .setPositiveButton(positiveButtonResId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(listener != null) {
                                listener.onPositive(requestCode);
                            }
                            dialog.dismiss();
                        }
                    });


            // Zero means this button was not requested, for example when the factory received 0 as
            // neutralButtonResId.
            if (neutralButtonResId != 0) {
                builder.setNegativeButton(neutralButtonResId, new DialogInterface.OnClickListener() {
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
                builder.setNeutralButton(negativeButtonResId, new DialogInterface.OnClickListener() {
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
            // TextUtils.isEmpty also treats null as empty, so a missing string is skipped in the
            // same way.
            if (!TextUtils.isEmpty(titleText)) {
                builder.setTitle(titleText);
            }

            builder.setMessage(messageText)
                    .setCancelable(false)
                    .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(listener != null) {
                                listener.onPositive(requestCode);
                            }
                            dialog.dismiss();
                        }
                    });


            if (!TextUtils.isEmpty(neutralText)) {
                builder.setNegativeButton(neutralText, new DialogInterface.OnClickListener() {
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
                builder.setNeutralButton(negativeText, new DialogInterface.OnClickListener() {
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

        // Set for both types. Because the dialog is not cancelable, Back is intercepted here and
        // reported as onCancel with the request code before dismissing. Only the uncanceled key
        // release counts, so one press gives one callback, and returning true consumes the event.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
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

        return builder.create();
    }

    /**
     * These lifecycle overrides only forward to the interface defaults. The fragment acts only on
     * the create event handled above.
     */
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

}//end class RotateFreeAlertDialogFragment
