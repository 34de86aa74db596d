/*
 * Shows a non-cancelable dialog where the user picks one of four service periods, sees their
 * prices and either confirms or cancels. newInstance packs the purchase type, expiry timestamp and
 * price list into arguments, and onCreate reads them back. onCreateDialog then builds the window,
 * fills in prices, title and dates, and restores the chosen SKU. The fragment also observes the
 * host activity's lifecycle, and finds its listener by fragment tag once that lifecycle reaches
 * CREATED. Radio clicks change selectedSku, and the soft keys or back press end in confirmPurchase
 * or cancelPurchase, which dismiss the dialog and report to the listener.
 */
package com.cyvenex.geo_quest.geofamily.trackerlist;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;

import java.util.ArrayList;

import res.ThemeColors;

import app.util.AppUtils;
import app.util.CustomToast;

public class PurchaseProductsDialogFragment extends DialogFragment implements DefaultLifecycleObserver,
        View.OnClickListener {

    /**
     * Forms part of the analytics screen name sent in onCreate, which is "Image~" followed by the
     * class's simple name.
     */
    private final String logTag = getClass().getSimpleName();

    /**
     * Set in onCreate(owner) and cleared in onDetach(). Every call through it checks for null first, so with no
     * listener the dialog still runs but nothing is reported.
     */
    private PurchaseProductsListener listener;


    /**
     * Read from the arguments: 0 shows the pay-for-service title and hides the expiry block, and 1
     * shows the extend title with the expiry date and status. Any other value leaves the title as
     * the layout sets it.
     */
    private int purchaseType;
    /**
     * Compared directly with System.currentTimeMillis(), so it is an epoch time in milliseconds.
     */
    private long expiryTimestamp;
    /**
     * Replaced by the argument list in onCreate. onCreateDialog reads indexes 0 to 3 as the
     * one-month, three-month, six-month and one-year products, so the list needs at least four
     * entries.
     */
    private ArrayList<SkuProductItemDetail> productDetails = new ArrayList<>();

    /**
     * The SKU handed to purchaseProduct on confirm. It is saved in onSaveInstanceState and read
     * back in onCreateDialog.
     */
    private String selectedSku;
    /**
     * Assigned in onCreateDialog, so onClick can only use them once the dialog exists. The radio
     * buttons are not unchecked for each other automatically; onClick does that by hand.
     */
    private RadioButton oneMonthButton, threeMonthsButton, sixMonthsButton, oneYearButton, testProductButton;

    /**
     * Implemented by whichever tagged fragment onCreate(LifecycleOwner) finds in the activity's
     * fragment manager.
     */
    public interface PurchaseProductsListener {
        void purchaseProduct(String productID);

        void onPurchaseCancelled();
    }

    /**
     * This is a default constructor for the fragment.
     */
    public PurchaseProductsDialogFragment() {
        // Default constructor
    }

    /**
     * use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param purchaseType 0 to pay for the service, 1 to extend the service period
     * @param expiryTimestamp service expiry timestamp
     * @param details SKU product item details
     * @return a new instance of fragment PurchaseProductsDialogFragment.
     */
    public static PurchaseProductsDialogFragment newInstance(int purchaseType, long expiryTimestamp,
                                                             ArrayList<SkuProductItemDetail> details) {
        PurchaseProductsDialogFragment fragment = new PurchaseProductsDialogFragment();
        Bundle args = new Bundle();
        // These three keys must match the ones read in onCreate. A key that is missing there reads back
        // as 0, 0L or a null list.
        args.putInt("PRCHSMDSCHC", purchaseType);
        args.putLong("PRCHSEXPTS", expiryTimestamp);
        args.putParcelableArrayList("sktmsdtlssius", details);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registering as an observer makes onCreate(LifecycleOwner) run when the activity reaches
        // CREATED. If the activity is already past that state, the catch-up event is delivered
        // during addObserver itself.
        if(C0() != null){
            getActivity().getLifecycle().addObserver(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When detached there is no activity, so the arguments and analytics are skipped and the
        // fields keep their defaults.
        if(C0() == null){ return; }

        // Keeps this instance, with its listener and fields, across configuration changes instead
        // of recreating it from the arguments.
        setRetainInstance(true);

        if(getArguments() != null){
            purchaseType = getArguments().getInt("PRCHSMDSCHC");
            expiryTimestamp = getArguments().getLong("PRCHSEXPTS");
            productDetails = getArguments().getParcelableArrayList("sktmsdtlssius");
        }

        // Obtain the shared Tracker instance.
        com.google.android.gms.analytics.Tracker mUsageTracker = ((MyApplication) getActivity().getApplicationContext()).getAnalyticsLogger();
        // The screen name applies to later hits on the shared tracker; the send reports one screen
        // view each time onCreate runs, recreation included.
        mUsageTracker.setScreenName("Image~" + logTag);
        mUsageTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onDestroyView(){
        // Clears the dialog's dismiss message so that destroying the view of this retained
        // fragment is not reported as a dismissal that would remove it.
        if(getDialog() != null){ getDialog().setDismissMessage(null); }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the same key that onCreateDialog reads when savedInstanceState is non-null.
        outState.putString("SKUYEKUYP", selectedSku);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);

        // Returning here skips removeObserver, so the observer stays registered.
        if(J0() == null || C0() == null){ return; }

        Context context = getContext();
        FragmentManager fm = getActivity().getSupportFragmentManager();

        if(context instanceof TrackerListActivity){
            // The first tag wins when both fragments exist. The cast throws ClassCastException if
            // the found fragment does not implement the listener.
            if(fm.findFragmentByTag("trckrchgfrgter") != null) {
                listener = (PurchaseProductsDialogFragment.PurchaseProductsListener)
                        fm.findFragmentByTag("trckrchgfrgter");
            }else if(fm.findFragmentByTag("RCKRLSTFRGTNMGA") != null) {
                listener = (PurchaseProductsDialogFragment.PurchaseProductsListener)
                        fm.findFragmentByTag("RCKRLSTFRGTNMGA");
            }else{
                // A TrackerListActivity host with neither tagged fragment present is treated as a
                // setup error, the same as any other host activity.
                throw new RuntimeException(context.getClass().getSimpleName() +
                        " must implement OnPurchaseProductsFragmentListener");
            }
        }else{
            throw new RuntimeException(context.getClass().getSimpleName() +
                    " must implement OnPurchaseProductsFragmentListener..");
        }

        // With framework cancelation off, back presses reach the custom Dialog's onBackPressed,
        // which calls cancelPurchase itself.
        setCancelable(false);

        // Removing the observer here makes the listener lookup run only once per attach.
        getActivity().getLifecycle().removeObserver(this);
    }

    @Override
    public void onClick(View v) {
        if(v == null) { return; }

        int id = v.getId();

        // Each branch unchecks the other three period buttons and records that period's SKU. For
        // example, tapping the six-month button unchecks the one-month, three-month and one-year
        // buttons.
        if(id == R.id.RB_1_MONTH_PRODUCT){
            threeMonthsButton.setChecked(false);
            sixMonthsButton.setChecked(false);
            oneYearButton.setChecked(false);

            selectedSku = "sivrespilm";

        }else if(id == R.id.RB_3_MONTHS_PRODUCT){
            oneMonthButton.setChecked(false);
            sixMonthsButton.setChecked(false);
            oneYearButton.setChecked(false);

            selectedSku = "smecivressjcsamm";

        }else if(id == R.id.RB_6_MONTHS_PRODUCT){
            oneMonthButton.setChecked(false);
            threeMonthsButton.setChecked(false);
            oneYearButton.setChecked(false);

            selectedSku = "scivresloiqpayukm";

        }else if(id == R.id.RB_1_YEAR_PRODUCT){
            oneMonthButton.setChecked(false);
            threeMonthsButton.setChecked(false);
            sixMonthsButton.setChecked(false);

            selectedSku = "svresandhskvllwtrily";

        }else if(id == R.id.RB_STATIC_IAB_TEST_PRODUCT || id == R.id.BUTTON_TEST_EXPIRY_TS_GENERATOR||
                id == R.id.BUTTON_TEST_EXPIRY_TS_CHECKER){
            // Test controls have no action.
        }else if(id == R.id.TV_LEFT_SOFT){
            cancelPurchase();

        }else if(id == R.id.TV_RIGHT_SOFT){
            confirmPurchase();

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Dialog.onBackPressed cancels only a cancelable dialog. Since this one is set
        // non-cancelable below, super does nothing and cancelPurchase does the dismissing and
        // reporting.
        Dialog dialog = new Dialog(C0()){
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                cancelPurchase();
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }
        };

        if (dialog.getWindow() != null) {
            // requestFeature must come before setContentView, or the window rejects it once
            // content has been added.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.fragment_purchase_products_dialog);

            // From API 30 the status bar is hidden through the insets controller; earlier versions
            // use FLAG_FULLSCREEN instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                if(dialog.getWindow().getInsetsController() != null) {
                    dialog.getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
                }
            }else {
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent window background lets the layout's own background and shape show without
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Together with TOP gravity, this places the dialog 150 pixels below the top edge, centred
        // horizontally.
        dialog.getWindow().getAttributes().y = 150;
        dialog.setCancelable(false);
        dialog.show();

        TextView titleTV = dialog.findViewById(R.id.TV_PURCHASE_TITLE);
        LinearLayout serviceExpirationLL = dialog.findViewById(R.id.LL_SERVICE_EXPIRY_DETAILS);
        TextView serviceExpirationDateTV = dialog.findViewById(R.id.TV_SERVICE_EXPIRY_DATE_VALUE);
        TextView serviceStatusTV = dialog.findViewById(R.id.TV_SERVICE_STATUS_VALUE);
        TextView beginningDateTV = dialog.findViewById(R.id.TV_BEGINNING_DATE);
        TextView selectTV = dialog.findViewById(R.id.TV_SELECT_TEXT);
        selectTV.setText(R.string.Select_additional_service_period_for_the_trackerD);
        TextView paymentTV = dialog.findViewById(R.id.TV_PAYMENT_TEXT);
        paymentTV.setText(k1(R.string.Controller_user_is_required_to_pay_for_the_purchaseC_but_tracker_user_is_free_to_useD)
                + "\n\n" + k1(R.string.You_cannot_cancel_your_payment_once_you_have_completed_the_paymentD)
                + "\n" + k1(R.string.Are_you_sure_you_want_to_start_paying_for_the_service_extensionQ));

        TextView leftSoftTV = dialog.findViewById(R.id.TV_LEFT_SOFT);
        leftSoftTV.setOnClickListener(this);
        TextView rightSoftTV = dialog.findViewById(R.id.TV_RIGHT_SOFT);
        rightSoftTV.setOnClickListener(this);

        oneMonthButton = dialog.findViewById(R.id.RB_1_MONTH_PRODUCT);
        oneMonthButton.setOnClickListener(this);
        threeMonthsButton = dialog.findViewById(R.id.RB_3_MONTHS_PRODUCT);
        threeMonthsButton.setOnClickListener(this);
        sixMonthsButton = dialog.findViewById(R.id.RB_6_MONTHS_PRODUCT);
        sixMonthsButton.setOnClickListener(this);
        oneYearButton = dialog.findViewById(R.id.RB_1_YEAR_PRODUCT);
        oneYearButton.setOnClickListener(this);

        TextView oneMonthPriceTV = dialog.findViewById(R.id.TV_1_MONTH_PRICE);

        TextView threeMonthsPriceTV = dialog.findViewById(R.id.TV_3_MONTHS_PRICE);
        TextView threeMonthsOriginalPriceTV = dialog.findViewById(R.id.TV_3_MONTHS_ORIGIN_PRICE);
        TextView threeMonthsDiscountCommentTV = dialog.findViewById(R.id.TV_3_MONTHS_PRICE_COMMENT);

        TextView sixMonthsPriceTV = dialog.findViewById(R.id.TV_6_MONTHS_PRICE);
        TextView sixMonthsOriginalPriceTV = dialog.findViewById(R.id.TV_6_MONTHS_ORIGIN_PRICE);
        TextView sixMonthsDiscountCommentTV = dialog.findViewById(R.id.TV_6_MONTHS_PRICE_COMMENT);

        TextView oneYearPriceTV = dialog.findViewById(R.id.TV_1_YEAR_PRICE);
        TextView oneYearOriginalPriceTV = dialog.findViewById(R.id.TV_1_YEAR_ORIGIN_PRICE);
        TextView oneYearDiscountCommentTV = dialog.findViewById(R.id.TV_1_YEAR_PRICE_COMMENT);

        // A null entry leaves that row's price text as the layout defines it. A list shorter than
        // four throws IndexOutOfBoundsException at the first missing index.
        SkuProductItemDetail oneMonthSkuProductItemDetail = productDetails.get(0);
        if(oneMonthSkuProductItemDetail != null) {
            oneMonthPriceTV.setText(oneMonthSkuProductItemDetail.getPrice());
        }

        SkuProductItemDetail threeMonthsSkuProductItemDetail = productDetails.get(1);
        if(threeMonthsSkuProductItemDetail != null) {
            threeMonthsPriceTV.setText(threeMonthsSkuProductItemDetail.getPrice());
            threeMonthsOriginalPriceTV.setText(threeMonthsSkuProductItemDetail.getOriginalPrice());
            threeMonthsOriginalPriceTV.setPaintFlags(threeMonthsOriginalPriceTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            threeMonthsOriginalPriceTV.setVisibility(View.GONE);
            threeMonthsDiscountCommentTV.setText(threeMonthsSkuProductItemDetail.getDiscountComment());
        }

        SkuProductItemDetail sixMonthsSkuProductItemDetail = productDetails.get(2);
        if(sixMonthsSkuProductItemDetail != null) {
            sixMonthsPriceTV.setText(sixMonthsSkuProductItemDetail.getPrice());
            sixMonthsOriginalPriceTV.setText(sixMonthsSkuProductItemDetail.getOriginalPrice());
            sixMonthsOriginalPriceTV.setPaintFlags(sixMonthsOriginalPriceTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            sixMonthsOriginalPriceTV.setVisibility(View.GONE);
            sixMonthsDiscountCommentTV.setText(sixMonthsSkuProductItemDetail.getDiscountComment());
        }

        SkuProductItemDetail oneYearSkuProductItemDetail = productDetails.get(3);
        if(oneYearSkuProductItemDetail != null) {
            oneYearPriceTV.setText(oneYearSkuProductItemDetail.getPrice());
            oneYearOriginalPriceTV.setText(oneYearSkuProductItemDetail.getOriginalPrice());
            oneYearOriginalPriceTV.setPaintFlags(oneYearOriginalPriceTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            oneYearOriginalPriceTV.setVisibility(View.GONE);
            oneYearDiscountCommentTV.setText(oneYearSkuProductItemDetail.getDiscountComment());
        }

        View testLL = dialog.findViewById(R.id.PRL_STATIC_IAB_TEST);
        testLL.setVisibility(View.GONE);

        // A fresh dialog starts on the three-month product, and a recreated one restores the saved
        // SKU. A null saved SKU leaves every button unchecked and selectedSku null, and
        // confirmPurchase then sends no purchase.
        if(savedInstanceState == null){
            selectedSku = "smecivressjcsamm";
            threeMonthsButton.setChecked(true);
        }else{
            selectedSku = savedInstanceState.getString("SKUYEKUYP");
            if (selectedSku != null){
                switch (selectedSku){
                    case "sivrespilm":
                        oneMonthButton.setChecked(true);
                        break;
                    case "smecivressjcsamm":
                        threeMonthsButton.setChecked(true);
                        break;
                    case "scivresloiqpayukm":
                        sixMonthsButton.setChecked(true);
                        break;
                    case "svresandhskvllwtrily":
                        oneYearButton.setChecked(true);
                        break;
                    case "dhsdjsdcjefiufdkdkfgjlskfdkks":
                        testProductButton.setChecked(true);
                        break;
                }
            }
        }

        if(purchaseType == 0){
            titleTV.setText(k1(R.string.Pay_For_Service));
            serviceExpirationLL.setVisibility(View.GONE);

        }else if(purchaseType == 1){
            titleTV.setText(k1(R.string.Extend_Service_Period));
            serviceExpirationDateTV.setText("~ " + AppUtils.formatDateLong(J0(), expiryTimestamp));
            // The service counts as expired at the exact expiry millisecond, since the comparison
            // uses >=.
            if(System.currentTimeMillis() >= expiryTimestamp){
                serviceStatusTV.setText(J0().getString(R.string.Expired));
                serviceStatusTV.setTextColor(ThemeColors.EXPIRED_TEXT_COLOR);
            }else{
                serviceStatusTV.setText(J0().getString(R.string.On_Service));
                serviceStatusTV.setTextColor(ThemeColors.ON_SERVICE_TEXT_COLOR);
            }
        }
        // A new period starts at the current expiry if it is still in the future, otherwise now.
        // For example, an expiry of tomorrow shows tomorrow's date, and an expiry of yesterday
        // shows today's.
        beginningDateTV.setText((expiryTimestamp > System.currentTimeMillis()) ?
                AppUtils.formatDateLong(J0(), expiryTimestamp) + " ~"
                : AppUtils.formatDateLong(J0(), System.currentTimeMillis()) + " ~");

        return dialog;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    private void cancelPurchase(){
        // Dismisses first, then reports, so the listener sees the dialog already closing. The
        // listener field itself is cleared only in onDetach.
        CustomToast.showLong(C0().getApplicationContext(), k1(R.string.Cancelled));
        dismiss();
        if(listener != null){ listener.onPurchaseCancelled(); }
    }

    private void confirmPurchase(){

        // Without a network the dialog stays open after the toast, so the user can retry from it.
        if(!AppUtils.isNetworkAvailable(getContext())){
            CustomToast.showLong(getContext().getApplicationContext(),
                    k1(R.string.Please_start_again_in_good_data_network_areaD));
        }else {
            dismiss();

            // An empty or null selection closes the dialog without any purchase call.
            if (!TextUtils.isEmpty(selectedSku)) {
                if (listener != null) {
                    listener.purchaseProduct(selectedSku);
                }
            }
        }
    }

    /**
     * These lifecycle observer methods only pass through; onCreate(LifecycleOwner) is the only
     * observer callback with logic.
     */
    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    // Fragment's getActivity(), getContext(), getString(int) under the names the shrunk build gave them.
    androidx.fragment.app.FragmentActivity C0() {
        return getActivity();
    }

    android.content.Context J0() {
        return getContext();
    }

    String k1(int resId) {
        return getString(resId);
    }
}
