/*
 * Builds a dialog with the status bar hidden that shows one of several fixed texts or notices,
 * chosen by an int document type, and reports which soft button the user pressed. A factory method
 * stores the type, a show-buttons flag and an optional sub-variant in a Bundle. onCreate reads
 * them back and routes the callbacks either to the host activity or to a fragment found by tag in
 * the host's fragment manager. onCreateDialog uses the same type to pick the window size, the
 * back-key behaviour, the title, texts, image and button labels, and sometimes a raw text
 * resource. Every callback carries the document type, so one listener can serve several of these
 * dialogs.
 */
package com.cyvenex.geo_quest.geofamily.account;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LifecycleOwner;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.description.DescriptionListBaseActivity;
import com.cyvenex.geo_quest.geofamily.trackerlist.TrackerListActivity;

import java.io.IOException;
import java.io.InputStream;

import res.ThemeColors;

import app.util.CustomToast;
import app.util.AppUtils;

/**
 * The instance is retained across configuration changes, so its fields outlive a host activity. It
 * also observes the host activity's lifecycle, but only until that lifecycle delivers
 * onCreate(LifecycleOwner).
 */
@SuppressWarnings("unused")
public class DocumentDialogFragment extends DialogFragment implements View.OnClickListener, androidx.lifecycle.DefaultLifecycleObserver {
    private final String logTag = getClass().getSimpleName();
    /**
     * Read from the arguments in onCreate and 0 until then. It decides listener routing, window
     * layout, back-key handling and content, and it is the value handed to every listener
     * callback.
     */
    private int documentType;
    /**
     * When false, all three soft buttons are hidden. No case below ever makes a button visible
     * again.
     */
    private boolean showButtons;
    /**
     * Used only by types 5 and 16. It stays 0 for instances made by newInstance, which writes no
     * variant key.
     */
    private int subVariant = 0;
    /**
     * Stays null when the host and type have no matching target or the tagged fragment is not
     * found. Every call site checks for null, and onDetach clears it.
     */
    private OnDocumentDialogFragListener listener;

    /**
     * Each method receives the document type of the dialog that fired it, so an implementer
     * handling several dialogs can tell them apart. onDialogDismissed fires only from the back key
     * on types other than 6, 11 and 17; button presses use the other three methods.
     */
    public interface OnDocumentDialogFragListener {
        void onRightButtonClick(int fragTag);
        void onLeftButtonClick(int fragTag);
        void onMiddleButtonClick(int fragTag);
        void onDialogDismissed(int fragmentTag);
    }

    /**
     * Example: newInstance(0, true) gives type 0 with the left and right buttons shown and
     * subVariant left at 0.
     */
    public static DocumentDialogFragment newInstance(final int fragmentTag,
                                                     final boolean showButtons) {
        DocumentDialogFragment fragment = new DocumentDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("DCMNTMDTNMAG", fragmentTag);
        arguments.putBoolean("SHWBTNWHAG", showButtons);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Adds the sub-variant key on top of what newInstance stores. Example:
     * newInstanceWithVariant(5, true, 2) shows the type 5 diagram together with the second FAQ
     * text pair and its matching question.
     */
    public static DocumentDialogFragment newInstanceWithVariant(final int docVariant,
                                                     final boolean showButtons,
                                                     final int subVariant) {
        DocumentDialogFragment fragment = new DocumentDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("DCMNTMDTNMAG", docVariant);
        arguments.putBoolean("SHWBTNWHAG", showButtons);
        arguments.putInt("DVRLVED", subVariant);
        fragment.setArguments(arguments);
        return fragment;
    }

    // Picks the listener (host activity or a hosted fragment) depending on the host and the document type
    private void attachListener(Context context) {
        // Without an activity there is no fragment manager to search. The method returns before
        // setCancelable(false) and leaves listener unchanged.
        if (getActivity() == null) {
            return;
        }

        // The tag lookups search the activity's own fragment manager, not the child managers of
        // other fragments.
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // Each host class accepts only certain document types, and any other type throws a
        // RuntimeException. A new type shown from an existing host therefore needs a branch here.
        // A target that does not implement the interface fails the cast with ClassCastException.
        if (context instanceof SignUpInitialOverlayActivity) {
            if (documentType == 4 || documentType == 17) {
                listener = (OnDocumentDialogFragListener) context;
            } else {
                throw new RuntimeException(context.getClass().getSimpleName() + " must implement OnDocumentDialogFragListener");
            }
        } else if (context instanceof SignUpActivity) {
            if (documentType == 4 ||
                    documentType == 0 ||
                    documentType == 1) {
                // If no fragment carries the tag, nothing is assigned and nothing is thrown.
                // Button presses then only dismiss the dialog.
                if (fragmentManager.findFragmentByTag("SUInitFragtmnLai") != null) {
                    listener = (OnDocumentDialogFragListener) fragmentManager.findFragmentByTag("SUInitFragtmnLai");
                }
            } else if (documentType == 13) {
                if (fragmentManager.findFragmentByTag("SUEssenceFragtmnEss") != null) {
                    listener = (OnDocumentDialogFragListener) fragmentManager.findFragmentByTag("SUEssenceFragtmnEss");
                }
            } else {
                throw new RuntimeException(context.getClass().getSimpleName() + " must implement OnDocumentDialogFragListener");
            }
        } else if (context instanceof AccountAuthActivity) {
            if (documentType == 13) {
                listener = (OnDocumentDialogFragListener) context;
            } else {
                throw new RuntimeException(context.getClass().getSimpleName() + " must implement OnDocumentDialogFragListener");
            }
        } else if (context instanceof DescriptionListBaseActivity) {
            if (documentType == 0 || documentType == 1 ||
                    documentType == 2 || documentType == 14 ||
                    documentType == 15) {
                if (fragmentManager.findFragmentByTag("HPLSTFRGTMNGT") != null) {
                    listener = (OnDocumentDialogFragListener) fragmentManager.findFragmentByTag("HPLSTFRGTMNGT");
                }
            } else {
                throw new RuntimeException(context.getClass().getSimpleName() + " must implement OnDocumentDialogFragListener");
            }
        } else if (context instanceof MainActivity) {
            // The application context must be a MyApplication. The two modes accept different
            // types: type 3 goes to a tagged fragment in mode one but throws in mode two.
            MyApplication myApplication = (MyApplication) C0().getApplicationContext();
            if (myApplication.isModeOne()) {
                if (documentType == 3) {
                    if (fragmentManager.findFragmentByTag("MPFRCNFGTPE") != null) {
                        listener = (OnDocumentDialogFragListener) fragmentManager.findFragmentByTag("MPFRCNFGTPE");
                    }
                } else if (documentType == 10 || documentType == 12) {
                    if (fragmentManager.findFragmentByTag("MPFRGNKRTTPG") != null) {
                        listener = (OnDocumentDialogFragListener) fragmentManager.findFragmentByTag("MPFRGNKRTTPG");
                    }
                } else if (documentType == 17 ||
                        documentType == 6 ||
                        documentType == 8 ||
                        documentType == 7 ||
                        documentType == 11 ||
                        documentType == 13) {
                    listener = (OnDocumentDialogFragListener) context;
                } else {
                    throw new RuntimeException(context.getClass().getSimpleName() + " must implement OnDocumentDialogFragListener");
                }
            } else if (myApplication.isModeTwo()){
                if (documentType == 16) {
                    if (fragmentManager.findFragmentByTag("FRFLSTRKCRTGA") != null) {
                        listener = (OnDocumentDialogFragListener) fragmentManager.findFragmentByTag("FRFLSTRKCRTGA");
                    }
                } else if (documentType == 7 ||
                        documentType == 8 ||
                        documentType == 17 ||
                        documentType == 13 ||
                        documentType == 6){
                    listener = (OnDocumentDialogFragListener) context;
                } else {
                    throw new RuntimeException(context.getClass().getSimpleName() + " must implement OnDocumentDialogFragListener");
                }
            }
        } else if (context instanceof TrackerListActivity) {
            // Each of the three accepted types is routed to a different tagged fragment.
            if (documentType == 11) {
                if (fragmentManager.findFragmentByTag("RCKRLSTFRGTNMGA") != null) {
                    listener = (OnDocumentDialogFragListener) fragmentManager.findFragmentByTag("RCKRLSTFRGTNMGA");
                }
            } else if (documentType == 9) {
                if (fragmentManager.findFragmentByTag("trckrchgfrgter") != null) {
                    listener = (OnDocumentDialogFragListener) fragmentManager.findFragmentByTag("trckrchgfrgter");
                }
            } else if (documentType == 3) {
                if (fragmentManager.findFragmentByTag("LSTGFMPFGTPET") != null) {
                    listener = (OnDocumentDialogFragListener) fragmentManager.findFragmentByTag("LSTGFMPFGTPET");
                }
            } else {
                throw new RuntimeException(context.getClass().getSimpleName() + " must implement OnDocumentDialogFragListener");
            }
        } else {
            throw new RuntimeException(context.getClass().getSimpleName() + " must implement OnDocumentDialogFragListener");
        }

        // Reached only when no branch threw. onCreateDialog also makes the dialog itself
        // non-cancelable.
        setCancelable(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the activity has already reached CREATED, the lifecycle registry brings a newly added
        // observer up to the current state. In that case onCreate(LifecycleOwner) below runs
        // during addObserver and removes the observer again.
        if (getActivity() != null) {
            // This object is passed to addObserver(this) here, and later to removeObserver(this) in onCreate(owner) on the same
            // object.
            getActivity().getLifecycle().addObserver(this);
        }

        // A retained instance skips onCreate after a configuration change, so the listener is
        // picked again here for the new host. documentType still holds the value read earlier.
        if (getRetainInstance() && getArguments() != null) {
            // On the first attach getRetainInstance() is still false, because onCreate sets it
            // later. This call therefore runs only when a retained instance attaches to a new
            // host.
            attachListener(context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining keeps documentType, showButtons and subVariant across rotation, and onAttach
        // relies on that. The listener itself is dropped in onDetach and picked again.
        setRetainInstance(true);

        // With no arguments the fields keep their defaults and no listener is attached.
        // onCreateDialog then renders type 0 with every button hidden.
        if (getArguments() == null) {
            return;
        }

        // Bundle.getInt and getBoolean return 0 and false for a missing key.
        documentType = getArguments().getInt("DCMNTMDTNMAG");
        showButtons = getArguments().getBoolean("SHWBTNWHAG");

        if (getArguments().containsKey("DVRLVED")) {
            subVariant = getArguments().getInt("DVRLVED");
        }

        // Must run after the arguments are read, because the routing depends on documentType.
        // Running it from onAttach would see the default 0.
        attachListener(J0());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null) {
            // Cleared before super.onDestroyView() runs, so no dismiss message is left set on this object
            // once that call proceeds.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Drops the reference to the old host when the fragment detaches. A retained instance gets
        // a new listener in onAttach.
        listener = null;
        super.onDetach();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Each button calls its matching callback with the document type and then dismisses. The
        // listener runs while the dialog is still showing. The dismiss happens even when listener
        // is null. Any other view id does nothing.
        switch (view.getId()) {
            case R.id.TV_RIGHT_SOFT:
                if (listener != null) {
                    listener.onRightButtonClick(documentType);
                }

                dismiss();
                break;
            case R.id.TV_MIDDLE_SOFT:
                if (listener != null) {
                    listener.onMiddleButtonClick(documentType);
                }

                dismiss();
                break;
            case R.id.TV_LEFT_SOFT:
                if (listener != null) {
                    listener.onLeftButtonClick(documentType);
                }

                dismiss();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // This anonymous Dialog overrides the back key, so the default cancel path is never the
        // one that closes it.
        Dialog dialog = new Dialog(getActivity()) {
            @Override
            public void onBackPressed() {
                // Types 6, 11 and 17 ignore the back key and only show a toast that names the
                // button to press. The dialog stays open until a button is pressed.
                if (documentType == 6) {
                    CustomToast.showShort(J0().getApplicationContext(),
                            k1(R.string.Click_the_BSEE_HOW_TO_SET_UPB_buttonD));
                } else if (documentType == 11) {
                    CustomToast.showShort(J0().getApplicationContext(),
                            k1(R.string.Click_the_BSEND_INVITATIONB_buttonD));
                } else if (documentType == 17) {
                    CustomToast.showShort(J0().getApplicationContext(),
                            k1(R.string.Click_the_BRETAIN_PERMISSIONSB_buttonD));
                } else {
                    // The dialog is non-cancelable, so Dialog.onBackPressed does not cancel it.
                    // The listener is told first. Inside this subclass, dismiss() resolves to the
                    // Dialog's own inherited method, and that call is what closes it.
                    super.onBackPressed();
                    if (listener != null) {
                        listener.onDialogDismissed(documentType);
                    }
                    dismiss();
                }
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }
        };

        if (dialog.getWindow() != null) {
            // Window features must be requested before content is set. Calling requestFeature
            // after setContentView throws an AndroidRuntimeException.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.fragment_document_dialog);
            // On API 30 and above the status bar is hidden through the insets controller. Older
            // versions get the same effect from the fullscreen window flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (dialog.getWindow().getInsetsController() != null) {
                    dialog.getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
                }
            } else {
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        // Types 0 to 5 and 12 to 16 span the full width and wrap their height. Types 6 to 11 and
        // 17 wrap both ways. Both groups use a transparent window background so the layout's own
        // background shows. Any other value keeps the default window size.
        switch (documentType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                dialog.getWindow().setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 17:
                dialog.getWindow().setLayout(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Type 10 also clears the dim behind the dialog. setAttributes re-applies the
                // modified params object so the cleared flag reaches the window.
                if (documentType == 10) {
                    dialog.getWindow().getAttributes().flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    dialog.getWindow().setAttributes(dialog.getWindow().getAttributes());
                    dialog.getWindow().setBackgroundDrawableResource(R.color.colorTransparent);
                }
                break;
            default:
                break;
        }
        // Gravity includes TOP, so y is an offset in pixels down from the top edge. Both values
        // are written into the attributes object before show() adds the window.
        dialog.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER;
        dialog.getWindow().getAttributes().y = 150;
        dialog.setCancelable(false);
        dialog.show();

        TextView title = dialog.findViewById(R.id.TV_TITLE);
        ImageView picture = dialog.findViewById(R.id.IV_PICTURE);
        TextView documentText = dialog.findViewById(R.id.TV_DOCUMENT_TEXT);
        TextView spannableDocText = dialog.findViewById(R.id.TV_SPANNABLE_DOCUMENT_TEXT);
        TextView extraText1 = dialog.findViewById(R.id.TV_EXTRA_1_TEXT);

        // All three buttons share this fragment as their click listener, and onClick tells them
        // apart by id.
        TextView rightSoft = dialog.findViewById(R.id.TV_RIGHT_SOFT);
        rightSoft.setOnClickListener(this);
        TextView middleSoft = dialog.findViewById(R.id.TV_MIDDLE_SOFT);
        middleSoft.setOnClickListener(this);
        TextView leftSoft = dialog.findViewById(R.id.TV_LEFT_SOFT);
        leftSoft.setOnClickListener(this);

        // When showButtons is true, only the right and left buttons are forced visible. The middle
        // one keeps the layout's visibility unless a case below hides it, and the cases hide the
        // left one where it has no use.
        if (showButtons) {
            rightSoft.setVisibility(View.VISIBLE);
            leftSoft.setVisibility(View.VISIBLE);
        } else {
            rightSoft.setVisibility(View.GONE);
            leftSoft.setVisibility(View.GONE);
            middleSoft.setVisibility(View.GONE);
        }

        // resId stays 0 unless the type maps to a raw text file. After the switch, a non-zero
        // value replaces documentText with that file's content. diagramId starts as the eng image,
        // which language codes without their own diagram keep.
        int resId = 0;
        int diagramId = R.drawable.diagram_eng_how_to_use_service_540x250;
        switch (documentType) {
            case 0:
                title.setText(k1(R.string.Terms_and_Conditions));
                picture.setVisibility(View.GONE);
                // && binds tighter than ||, so the _kor file is chosen when the region code is 1,
                // or when the SIM is not ready and the language code is 1. Example: region code 2,
                // no ready SIM and language 1 gives the _kor file. Region 2 with a ready SIM gives
                // the default file whatever the language.
                if (AppUtils.getRegionCode(J0()) == 1 || !AppUtils.isSimReady(J0()) && AppUtils.getLanguageCode() == 1) {
                    resId = R.raw.terms_and_conditions_kor;
                } else {
                    resId = R.raw.terms_and_conditions;
                }
                if (!showButtons) {
                    boolean fromSignUp = J0() instanceof SignUpActivity;
                }
                // The agree and disagree answers come back through onRightButtonClick and
                // onLeftButtonClick with type 0 or 1.
                rightSoft.setText(k1(R.string.Button_AGREE));
                leftSoft.setText(k1(R.string.Button_DISAGREE));
                middleSoft.setVisibility(View.GONE);
                break;
            case 1:
                title.setText(k1(R.string.Privacy_Policy));
                picture.setVisibility(View.GONE);
                if (AppUtils.getRegionCode(J0()) == 1 || !AppUtils.isSimReady(J0()) && AppUtils.getLanguageCode() == 1) {
                    resId = R.raw.privacy_policy_kor;
                } else {
                    resId = R.raw.privacy_policy;
                }
                if (!showButtons) {
                    boolean fromSignUp = J0() instanceof SignUpActivity;
                }
                rightSoft.setText(k1(R.string.Button_AGREE));
                leftSoft.setText(k1(R.string.Button_DISAGREE));
                middleSoft.setVisibility(View.GONE);
                break;
            case 2:
                title.setText(k1(R.string.Open_Source_Licenses));
                picture.setVisibility(View.GONE);
                resId = R.raw.open_source_licenses;
                break;
            case 3:
                title.setText(k1(R.string.How_To_Use_Zone));
                picture.setVisibility(View.GONE);
                // Language code 1 picks the _kor file and 3 picks the _spa file. Code 2 shares the
                // default branch, so 2 and every unlisted code get the base file.
                switch (AppUtils.getLanguageCode()) {
                    case 1:
                        resId = R.raw.geofence_help_kor;
                        break;
                    case 2:
                    default:
                        resId = R.raw.geofence_help;
                        break;
                    case 3:
                        resId = R.raw.geofence_help_spa;
                        break;
                }
                // Only the right button stays. The left one has its text cleared and is hidden,
                // and the middle one is hidden.
                rightSoft.setText(k1(R.string.Button_OK));
                leftSoft.setText("");
                leftSoft.setVisibility(View.GONE);
                middleSoft.setVisibility(View.GONE);
                break;
            case 4:
                title.setText(k1(R.string.How_to_Use_on_First_Install));
                // Type 4 keeps the eng diagram for every language code other than 1 and 3.
                switch (AppUtils.getLanguageCode()) {
                    case 1:
                        diagramId = R.drawable.diagram_kor_how_to_use_service_540x250;
                        break;
                    case 3:
                        diagramId = R.drawable.diagram_spa_how_to_use_service_540x250;
                        break;
                    default:
                        break;
                }
                picture.setImageResource(diagramId);
                picture.setVisibility(View.VISIBLE);
                // Four sentences joined with blank lines form the body text, and no raw file is
                // loaded for this type.
                documentText.setText(k1(R.string.SENTENCE_1_Sign_up_an_account_as_controller_role) +
                        "\n\n" +
                        k1(R.string.SENTENCE_2_Sign_up_an_account_as_tracker_role) +
                        "\n\n" +
                        k1(R.string.SENTENCE_3_When_the_controller_user_adds_and_stores_the_tacker_in_the_Tracker_List_menu) +
                        "\n\n" +
                        k1(R.string.SENTENCE_4_If_the_tracker_user_accepts_the_pairing_request));
                documentText.setVisibility(View.VISIBLE);
                rightSoft.setText(k1(R.string.Button_OK));
                leftSoft.setText("");
                leftSoft.setVisibility(View.GONE);
                middleSoft.setVisibility(View.GONE);
                break;
            case 5:
                title.setText(k1(R.string.How_To_Use_The_Service));
                switch (AppUtils.getLanguageCode()) {
                    case 1:
                        diagramId = R.drawable.diagram_kor_how_to_use_service_540x250;
                        break;
                    case 2:
                        break;
                    case 3:
                        diagramId = R.drawable.diagram_spa_how_to_use_service_540x250;
                        break;
                    default:
                        break;
                }
                picture.setImageResource(diagramId);
                picture.setVisibility(View.VISIBLE);
                // subVariant 1 fills the text views with controller text and 2 with tracker text.
                // Any other value leaves only the diagram and the text views as the layout defines
                // them.
                if (subVariant == 1) {
                    documentText.setText(R.string.FAQ_Controller_Answer_1_Subject_1_MicroTitle_1_Description);
                    // The existing left, right and bottom margins are kept, and only the top
                    // margin is set to 0.
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) documentText.getLayoutParams();
                    layoutParams.setMargins(layoutParams.leftMargin, 0,
                            layoutParams.rightMargin, layoutParams.bottomMargin);
                    spannableDocText.setText(AppUtils.createIndentedText(
                            k1(R.string.FAQ_Controller_Answer_1_Subject_1_MicroTitle_2_Description)));
                    spannableDocText.setVisibility(View.VISIBLE);
                    extraText1.setText(k1(R.string.Would_you_like_to_send_a_suggestion_to_install_the_GeoFamily_app_to_users_who_expect_to_work_as_BTrackerB_roleQ));
                    extraText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                    extraText1.setTextColor(ThemeColors.colorText);
                    extraText1.setVisibility(View.VISIBLE);
                } else if (subVariant == 2) {
                    documentText.setText(R.string.FAQ_Tracker_Answer_1_Subject_1_MicroTitle_1_Description);
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) documentText.getLayoutParams();
                    layoutParams.setMargins(layoutParams.leftMargin, 0,
                            layoutParams.rightMargin, layoutParams.bottomMargin);
                    spannableDocText.setText(AppUtils.createIndentedText(
                            k1(R.string.FAQ_Tracker_Answer_1_Subject_1_MicroTitle_2_Description)));
                    spannableDocText.setVisibility(View.VISIBLE);
                    extraText1.setText(k1(R.string.Would_you_like_to_send_a_suggestion_to_install_the_GeoFamily_app_to_a_user_who_expects_to_work_as_BControllerB_roleQ));
                    extraText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                    extraText1.setTextColor(ThemeColors.colorText);
                    extraText1.setVisibility(View.VISIBLE);
                }
                // Type 5 offers send-invitation on the right and cancel on the left. Both reach
                // the listener with type 5.
                rightSoft.setText(k1(R.string.Button_SEND_INVITATION));
                leftSoft.setText(k1(R.string.Button_CANCEL));
                middleSoft.setVisibility(View.GONE);
                break;
            case 6: {
                title.setText(k1(R.string.Important_Notice));
                title.setTextColor(ThemeColors.colorError);
                picture.setVisibility(View.GONE);
                String docText = k1(R.string.This_app_contains_functions_that_operate_in_the_backgroundD) + "\n\n";
                documentText.setText(docText +
                        k1(R.string.SENTENCE_In_order_not_to_miss_or_delay_the_trackerAs_location_transmission_in_the_background));
                documentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                // The mode decides the extra text. Mode one shows two paragraphs and mode two only
                // the reference paragraph. When neither mode is set the text is empty, but the
                // view is still made visible.
                MyApplication myApplication = (MyApplication) C0().getApplicationContext();
                extraText1.setText(myApplication.isModeOne() ? k1(R.string.SENTENCE_Important_Notice_Power_Saving_Regarding_Counterpart_Tracker_User) +
                        "\n\n" + k1(R.string.SENTENCE_Important_Notice_Power_Saving_Reference) : myApplication.isModeTwo() ? k1(R.string.SENTENCE_Important_Notice_Power_Saving_Reference) : "");
                extraText1.setTextColor(ThemeColors.colorText);
                extraText1.setVisibility(View.VISIBLE);
                rightSoft.setText(k1(R.string.Button_SEE_HOW_TO_SET_UP));
                leftSoft.setText("");
                leftSoft.setVisibility(View.GONE);
                middleSoft.setVisibility(View.GONE);
                break;
            }
            case 7: {
                title.setText(k1(R.string.Phone_Optimization_Required));
                title.setTextColor(ThemeColors.colorError);
                picture.setVisibility(View.GONE);
                boolean isBatteryOpt = AppUtils.isBatteryOptimizationEnabled(J0());
                boolean isPowerSavingOn = AppUtils.isPowerSaveOn(J0());
                String docText = k1(R.string.This_app_contains_functions_that_operate_in_the_backgroundD) + "\n\n";
                // Example: with battery optimization and power saving both on, the body gets a
                // numbered "1." and "2." pair. With only one on, it gets that single sentence
                // without a number. With neither, it holds just the lead sentence followed by a
                // blank line.
                if (isBatteryOpt && isPowerSavingOn) {
                    docText += "1. " + k1(R.string.SENTENCE_The_GeoFamily_app_is_currently_set_to_BOptimize_battery_usageB) +
                            "\n\n2. " +
                            k1(R.string.SENTENCE_If_BPower_saveB_mode_is_activatedC_the_app_is_not_able_to_connect_to_the_server_properly);
                } else if (isBatteryOpt) {
                    docText += k1(R.string.SENTENCE_The_GeoFamily_app_is_currently_set_to_BOptimize_battery_usageB);
                } else if (isPowerSavingOn) {
                    docText += k1(R.string.SENTENCE_If_BPower_saveB_mode_is_activatedC_the_app_is_not_able_to_connect_to_the_server_properly);
                }
                documentText.setText(docText);
                documentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                MyApplication myApplication = (MyApplication) C0().getApplicationContext();
                // Only mode one gets extra text. Otherwise the view shows an empty string.
                extraText1.setText(myApplication.isModeOne() ? k1(R.string.SENTENCE_Important_Notice_Power_Saving_Regarding_Counterpart_Tracker_User) : "");
                extraText1.setTextColor(ThemeColors.colorText);
                extraText1.setVisibility(View.VISIBLE);
                rightSoft.setText(k1(R.string.Button_SEE_HOW_TO_SET_UP));
                leftSoft.setText("");
                leftSoft.setVisibility(View.GONE);
                middleSoft.setVisibility(View.GONE);
                break;
            }
            case 8: {
                title.setText(k1(R.string.Service_Notification_Enable_Required));
                title.setTextColor(ThemeColors.colorError);
                picture.setVisibility(View.GONE);
                String docText;
                // On API 26 and above the right button is labelled for system settings, and on
                // older versions for the setup guide. The listener receives type 8 either way and
                // decides what to open.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    docText = k1(R.string.SENTENCE_The_Service_Status_notification_setting_should_always_be_enabled) +
                            "\n\n" +
                            k1(R.string.The_setting_is_currently_inactiveD_Please_activate_itD);
                    rightSoft.setText(k1(R.string.Button_SETTINGS));
                } else {
                    docText = k1(R.string.SENTENCE_The_apps_notification_setting_should_always_be_enabled) +
                            "\n\n" +
                            k1(R.string.The_setting_is_currently_inactiveD_Please_activate_itD);
                    rightSoft.setText(k1(R.string.Button_SEE_HOW_TO_SET_UP));
                }
                if (!TextUtils.isEmpty(docText)) {
                    documentText.setText(docText);
                }
                documentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                leftSoft.setText("");
                leftSoft.setVisibility(View.GONE);
                middleSoft.setVisibility(View.GONE);
                break;
            }
            case 9: {
                title.setText(k1(R.string.Counterpart_User_LogIn_Check));
                picture.setVisibility(View.GONE);
                String docText = k1(R.string.Make_sure_first_the_counterpart_user_has_signed_up_as_BTrackerB_role_and_logged_inD) +
                        "\n\n" +
                        k1(R.string.If_the_counterpart_user_has_not_signed_up_yetC_send_the_invitationC_and_then_you_have_to_continue_after_the_counterpart_user_logs_inD);
                documentText.setText(docText);
                documentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                String extraText = k1(R.string.The_counterpart_user_must_be_an_Android_smartphone_userD);
                extraText1.setText(extraText);
                extraText1.setTextColor(ThemeColors.colorText);
                extraText1.setVisibility(View.VISIBLE);
                rightSoft.setText(k1(R.string.Button_OK));
                leftSoft.setText(k1(R.string.Button_SEND_INVITATION));
                middleSoft.setVisibility(View.GONE);
                break;
            }
            case 10:
                title.setText(k1(R.string.Request_Current_Location));
                picture.setVisibility(View.GONE);
                // API 24 and above use the two-argument Html.fromHtml with flags 0, which is the
                // legacy mode. Older versions only have the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    documentText.setText(Html.fromHtml(k1(R.string.SENTENCE_The_counterpart_tracker_location_may_not_be_received_immediately), 0));
                } else {
                    documentText.setText(Html.fromHtml(k1(R.string.SENTENCE_The_counterpart_tracker_location_may_not_be_received_immediately)));
                }
                // The converted HTML text is shown in the theme's link colour.
                documentText.setTextColor(ThemeColors.colorLink);
                extraText1.setText(k1(R.string.Are_you_sure_you_want_to_request_current_location_of_trackerQ));
                extraText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                extraText1.setVisibility(View.VISIBLE);
                rightSoft.setText(k1(R.string.Request));
                leftSoft.setText(k1(R.string.Button_CANCEL));
                middleSoft.setVisibility(View.GONE);
                break;
            case 11: {
                title.setText(k1(R.string.Nonexistent_User));
                picture.setVisibility(View.GONE);
                // The third sentence is wrapped in parentheses on its own line after the first two
                // paragraphs.
                String docText = k1(R.string.You_must_send_an_invitation_SMS_to_the_counterpart_user_first_because_the_user_has_not_signed_up_for_an_accountD) +
                        "\n\n" +
                        k1(R.string.Make_sure_the_counterpart_user_has_signed_up_as_BTrackerB_role_and_logged_inC_then_try_the_Pairing_Request_againD) +
                        "\n(" +
                        k1(R.string.Check_the_tracker_phone_number_in_the_Tracker_List_menuD) +
                        ")";
                documentText.setText(docText);
                documentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                rightSoft.setText(k1(R.string.Button_SEND_INVITATION));
                leftSoft.setText("");
                leftSoft.setVisibility(View.GONE);
                middleSoft.setVisibility(View.GONE);
                break;
            }
            case 12:
                title.setText(k1(R.string.Notes_On_Use));
                picture.setVisibility(View.GONE);
                switch (AppUtils.getLanguageCode()) {
                    case 1:
                        resId = R.raw.notes_on_use_kor;
                        break;
                    case 2:
                    default:
                        resId = R.raw.notes_on_use;
                        break;
                    case 3:
                        resId = R.raw.notes_on_use_spa;
                        break;
                }
                // The size is set before the raw file is loaded. The later setText keeps the size,
                // so the file text appears at 16sp.
                documentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                rightSoft.setText(k1(R.string.Button_OK));
                leftSoft.setText("");
                leftSoft.setVisibility(View.GONE);
                middleSoft.setVisibility(View.GONE);
                break;
            case 13:
                title.setText(k1(R.string.Network_Environment_Requirements_At_Signing_up));
                picture.setVisibility(View.GONE);
                switch (AppUtils.getLanguageCode()) {
                    case 1:
                        resId = R.raw.ntwrk_environ_rqrmnt_sign_up_kor;
                        break;
                    case 2:
                    default:
                        resId = R.raw.ntwrk_environ_rqrmnt_sign_up;
                        break;
                    case 3:
                        resId = R.raw.ntwrk_environ_rqrmnt_sign_up_spa;
                        break;
                }
                documentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                rightSoft.setText(k1(R.string.Button_OK));
                leftSoft.setText("");
                leftSoft.setVisibility(View.GONE);
                middleSoft.setVisibility(View.GONE);
                break;
            case 16:
                title.setText(k1(R.string.Use_Your_Location));
                ((ViewGroup.MarginLayoutParams) picture.getLayoutParams()).setMargins(20, 40, 20, 20);
                picture.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                picture.getLayoutParams().height = AppUtils.dpToPx(J0(), 48.0F);
                picture.setImageResource(R.drawable.ic_location_on_32dp);
                picture.setColorFilter(ThemeColors.colorIcon);
                picture.setVisibility(View.VISIBLE);
                // subVariant 2 shows the background-location sentence. Any other value leaves the
                // body empty.
                documentText.setText(subVariant == 2
                        ? k1(R.string.SENTENCE_background_location_access) : "");
                documentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                rightSoft.setText(k1(R.string.Button_OK));
                leftSoft.setText("");
                leftSoft.setVisibility(View.GONE);
                middleSoft.setVisibility(View.GONE);
                break;
            case 17:
                title.setText(k1(R.string.Retain_Required_Permissions));
                picture.setVisibility(View.GONE);
                documentText.setText(k1(R.string.SENTENCE_Retain_Required_Permissions_message));
                documentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                rightSoft.setText(k1(R.string.Retain_Permissions));
                leftSoft.setText("");
                leftSoft.setVisibility(View.GONE);
                middleSoft.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // Types 0, 1, 2, 3, 12 and 13 set resId, and their body text comes only from the raw file.
        // The stream is read into a buffer sized by available() and decoded with the platform
        // default charset, which is UTF-8 on Android. An IOException is only printed, and the text
        // view keeps whatever it held.
        if (resId != 0) {
            InputStream inputStream = getResources().openRawResource(resId);
            try {
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                documentText.setText(new String(buffer));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return dialog;
    }

    /**
     * These observer callbacks only defer to the interface defaults, which do nothing. Only
     * onCreate(LifecycleOwner) below adds behaviour.
     */
    @Override
    public void onResume(LifecycleOwner owner) {
        androidx.lifecycle.DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        androidx.lifecycle.DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        androidx.lifecycle.DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        androidx.lifecycle.DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        androidx.lifecycle.DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        // The default handling runs first. The removeObserver(this) call is skipped when either J0() or C0() is
        // already null.
        androidx.lifecycle.DefaultLifecycleObserver.super.onCreate(owner);

        if (getContext() == null || getActivity() == null) {
            return;
        }
        getActivity().getLifecycle().removeObserver(this);
    }

    // Fragment's getActivity(), getContext(), getString(int) under the names the shrunk build gave them.
    androidx.fragment.app.FragmentActivity C0() {
        return getActivity();
    }

    android.content.Context J0() {
        return getContext();
    }

    /**
     * getString needs an attached context and throws IllegalStateException otherwise. That
     * includes the back-key handler, which calls this method.
     */
    String k1(int resId) {
        return getString(resId);
    }
}
