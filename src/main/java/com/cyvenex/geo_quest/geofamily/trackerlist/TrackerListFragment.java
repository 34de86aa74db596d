/*
 * Shows the controller's trackers in a list or grid fed by a CursorLoader, and runs adding,
 * editing, deleting and extending trackers through dialogs and a TrackerChangeFragment added under
 * the tag "trckrchgfrgter". The inner PurchaseManager wraps a Play Billing client: it connects,
 * loads product prices, launches purchases tied to selectedTracker and consumes finished ones,
 * writing the new expiry into the tracker's billing data before a remote save through
 * ParseDotComApi2. EventBus SystemEvents report load completion, remote results and pairing
 * requests. Fields such as selectedTracker, backupBillingData and the pending delete or extend
 * item link dialog callbacks back to the action that opened them.
 */
package com.cyvenex.geo_quest.geofamily.trackerlist;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cyvenex.geo_quest.geofamily.AlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TopLevelOverallReceiver;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.AllowedDayTime;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.BillingData;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.CircularZone;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.SosPriorityEntity;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.SosPriorityScheme;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.settings.PrefsHelper;

import com.google.android.gms.analytics.HitBuilders;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.util.AppUtils;
import app.util.CustomToast;
import crypto.CipherUtils;

import events.SystemEvent;

public class TrackerListFragment extends Fragment implements
    TrackerListAdapter.RowActionListener,
    AlertDialogFragment.DialogActionListener,
    LoaderManager.LoaderCallbacks<Cursor>, DefaultLifecycleObserver,
    TrackerChangeFragment.TrackerChangeListener,
    PurchaseProductsDialogFragment.PurchaseProductsListener,
    RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener,
    DocumentDialogFragment.OnDocumentDialogFragListener
{
    private final String logTag = getClass().getSimpleName();
    /**
     * Column count from the arguments; onViewCreated uses a LinearLayoutManager when it is one or
     * less and a GridLayoutManager with that many spans otherwise.
     */
    private int trackerColumns;
    /**
     * True while the first data sync is still expected: onViewCreated then shows the waiting text,
     * hides the add button and shows the progress bar, and the first qualifying SystemEvent or a
     * load after dataLoaded clears it.
     */
    private boolean awaitingInitialLoad;
    /**
     * Set by the first SystemEvent of type 1 or 2; onLoadFinished only rewrites the empty-state
     * texts once this is true, and any later type 2 event is ignored because of it.
     */
    private boolean dataLoaded;
    /**
     * 1 sorts the loader query by name and 2 by _id; read from preferences with 2 as the default
     * and written back whenever the menu changes it.
     */
    private int sortType;
    /**
     * Kept so that SystemEvent type 27 can remove the pairing wait dialog; found again by its tag
     * after recreation.
     */
    private DialogFragment pendingRequestDialog = null;
    RecyclerView trackerRecyclerView;
    TrackerListAdapter adapter = null;
    CursorLoader cursorLoader;
    private TextView emptyTitleView;
    private TextView emptyDescriptionView;
    private FloatingActionButton addButton;
    private ProgressBar progressBar;
    /**
     * Raised while a remote create, save or delete is running. handleBackPressed swallows back
     * presses while it is set; SystemEvent type 5 and the failure and finally paths clear it.
     */
    private boolean purchaseInProgress = false;
    /**
     * 1 when the change fragment was opened from the add button, 2 when opened for editing;
     * processPurchase and consumePurchase hand the purchase result to the open change fragment
     * only in mode 1.
     */
    private int changeMode = 0;
    private TrackerChangeFragment changeFragment;
    /**
     * Set by the first finished load; buildTrackerItem refuses to build before then because
     * trackerCount, which decides the free period, would not be known yet.
     */
    private boolean listLoaded = false;
    private int trackerCount = 0;
    /**
     * Tracker that the current add, edit, extend or purchase flow works on. launchBillingFlow
     * encrypts its objectId into the purchase, so it must be set before a purchase starts.
     */
    private TrackerItem selectedTracker;
    private PurchaseProductsDialogFragment purchaseDialog;
    /**
     * The four product SKUs; a completed purchase that contains any of them is consumed after it
     * is handled.
     */
    private List<String> premiumSkus;
    /**
     * Copy of selectedTracker's billing data taken in purchaseProduct before the expiry is
     * rewritten; every cancel or failure path puts it back, and it is kept in the saved instance
     * state.
     */
    private BillingData backupBillingData = null;
    public PurchaseManager billingHelper = new PurchaseManager();
    /**
     * Non-null while the invalid payment dialog is showing. It stops that dialog being added twice
     * and holds back purchase re-queries until the dialog is dismissed or confirmed.
     */
    private DialogFragment billingDialog = null;
    /**
     * Phone number from SystemEvent 18 with code -12, waiting for the document dialog's right
     * button to send an invitation SMS; cleared after sending and on back from the change
     * fragment.
     */
    private String pendingSmsNumber;
    private DocumentDialogFragment documentDialog = null;
    private int fragmentState = 0;
    
    /**
     * Position and copy of the tracker awaiting delete confirmation; -1 and null mean nothing is
     * pending. Both are saved with the instance state so a confirmation after rotation still knows
     * the item.
     */
    private int deletePosition = -1;
    private TrackerItem deleteItem = null;
    /**
     * Same pair for the expired-service prompt; onPositive2 passes them to onExtendService when
     * the user chooses to extend.
     */
    private int extendPosition = -1;
    private TrackerItem extendItem = null;
    
    /**
     * Kept so updateSortMenu can change item visibility after each load, not just when the menu is
     * created.
     */
    private Menu optionsMenu;
    
    
    /**
     * Inner and non-static, so it reads the fragment's selectedTracker, premiumSkus and
     * billingDialog and calls its processPurchase and consumePurchase. It is the listener for
     * every billing callback: connection, product details, purchase updates, consume results and
     * purchase queries all arrive on this one object.
     */
    public class PurchaseManager implements
        PurchasesUpdatedListener,
        BillingClientStateListener,
        SkuDetailsResponseListener,
        ConsumeResponseListener,
        PurchasesResponseListener
        {
        private final String logTag = getClass().getSimpleName();
        /**
         * Purchases seen in the current pass, keyed by purchase token. Cleared on a new connection
         * and on an empty or failed query, and an entry leaves once consumed; an empty map is what
         * lets onResume and dialog dismissal query purchases again.
         */
        public Map<String, Purchase> purchasesBySku = new HashMap<>();
        /**
         * SkuDetails from the last product query, by SKU. isNameTaken reads it to launch a
         * purchase, so a purchase attempted before the query answers finds null and
         * launchBillingFlow returns false.
         */
        private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
        private int pendingSkuCount = 0;
        /**
         * Display rows built by buildSkuProductDetails, keyed by SKU; the product dialog list and
         * the analytics labels are read from here.
         */
        public HashMap<String, SkuProductItemDetail> skuProductDetails = new HashMap<>();
        public BillingClient billingClient;

        @Override
        public void onBillingServiceDisconnected() {
            // A lost connection is retried at once, but reconnect only starts a new connection
            // when the network is reachable.
            reconnect();
        }
        
        public void endConnection() {
            billingClient.endConnection();
        }
        
        /**
         * Adds the period of an spt code to a millisecond time in the default time zone: 1 adds 14
         * days, 2 one month, 3 three months, 4 six months, 5 one year, 6 one day. Month steps
         * clamp to the month's last day, so 31 January plus spt 2 lands at the end of February.
         * Any other code, including the 0 that getPeriodType gives for an unknown SKU, throws
         * UnsupportedOperationException, which the callers' catch blocks treat as a failed
         * purchase.
         */
        public long addPeriod(long paramLong, int spt) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(paramLong);
            switch (spt) {
                case 1:
                    calendar.add(Calendar.DATE, 14);
                    break;
                case 2:
                    calendar.add(Calendar.MONTH, 1);
                    break;
                case 3:
                    calendar.add(Calendar.MONTH, 3);
                    break;
                case 4:
                    calendar.add(Calendar.MONTH, 6);
                    break;
                case 5:
                    calendar.add(Calendar.YEAR, 1);
                    break;
                case 6:
                    calendar.add(Calendar.DATE, 1);
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported SPT: " + spt);
            }
            return calendar.getTimeInMillis();
        }

        /**
         * Maps a SKU string to the spt code addPeriod understands; a SKU not listed here yields 0,
         * which addPeriod rejects, so a product added to the SKU lists also needs a case here.
         */
        public int getPeriodType(String paramString) {
            int i;
            switch (paramString) {
                case "dhsdjsdcjefiufdkdkfgjlskfdkks":
                    i = 6;
                    break;
                case "scivresloiqpayukm":
                    i = 4;
                    break;
                case "sivrespilm":
                    i = 2;
                    break;
                case "smecivressjcsamm":
                    i = 3;
                    break;
                case "svresandhskvllwtrily":
                    i = 5;
                    break;
                default:
                    i = 0;
                    break;
            }
            return i;
        }

        /**
         * Returns rows in the fixed order that buildSkuProductDetails labels as 1 month, 3 months,
         * 6 months and 1 year; an entry is null when the product query has not filled that SKU
         * yet.
         */
        public ArrayList<SkuProductItemDetail> getSkuProductItems() {
            ArrayList<SkuProductItemDetail> localArrayList = new ArrayList<>();
            localArrayList.add(TrackerListFragment.this.billingHelper.skuProductDetails.get("sivrespilm"));
            localArrayList.add(TrackerListFragment.this.billingHelper.skuProductDetails.get("smecivressjcsamm"));
            localArrayList.add(TrackerListFragment.this.billingHelper.skuProductDetails.get("scivresloiqpayukm"));
            localArrayList.add(TrackerListFragment.this.billingHelper.skuProductDetails.get("svresandhskvllwtrily"));
            return localArrayList;
        }
        
        public void setUpBillingClient() {
            // The client is built from the application context, so an attached context is
            // required; the connection result arrives in onBillingSetupFinished, which then
            // queries purchases and products.
            if (TrackerListFragment.this.J0() == null)
                return;
            this.billingClient = 
                BillingClient
                .newBuilder(TrackerListFragment.this.getContext().getApplicationContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();
            this.billingClient.startConnection(this);
        }

        /**
         * Opens the purchase screen for one product and returns true only when the library answers
         * OK. A null SkuDetails, a missing activity or any exception returns false without a
         * message; a client that is not ready triggers reconnect, with a toast only when no new
         * connection could be started.
         */
        public boolean launchBillingFlow(SkuDetails paramSkuDetails) {
            final Context context = TrackerListFragment.this.J0();
            if (context == null)
                return false;
            if (getActivity() == null)
                return false;
            boolean launched = false;
            if (billingClient.isReady()) {
                if (paramSkuDetails != null) {
                    MyApplication application = (MyApplication) 
                        TrackerListFragment.this.J0().getApplicationContext();
                    try {
                        // The user's object id and selectedTracker's objectId are encrypted with
                        // the app secret key and travel with the purchase as account and profile
                        // ids; isOwnPurchase and consumePurchase decrypt them later to match the
                        // purchase to this user and tracker.
                        String ctrlUser = CipherUtils.encrypt(application.getSecretKey(), application.getUserObjectId());
                        String trckrId = CipherUtils.encrypt(application.getSecretKey(), selectedTracker.objectId);
                        
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(paramSkuDetails)
                            .setObfuscatedAccountId(ctrlUser)
                            .setObfuscatedProfileId(trckrId)
                            .build();
                        
                        BillingResult response = 
                            billingClient.launchBillingFlow(getActivity(), flowParams);
                        // In Play Billing 0 is OK and -1 is SERVICE_DISCONNECTED; every other code
                        // only asks the user to try again later.
                        switch (response.getResponseCode()) {
                            case 0:
                                launched = true;
                                break;
                            case -1:
                                if (!reconnect()) {
                                    CustomToast.showLong(
                                        TrackerListFragment.this.J0()
                                        .getApplicationContext(),
                                        // Network problem.
                                        getString(R.string.Network_connection_problemD_Try_again_laterD));
                                }
                                break;
                            default:
                                CustomToast.showLong(
                                    TrackerListFragment.this.J0()
                                    .getApplicationContext(), 
                                    getString(R.string.Please_run_the_app_again_in_a_little_whileD));
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (!reconnect()) {
                    CustomToast.showLong(
                        TrackerListFragment.this.J0()
                        .getApplicationContext(),
                        // Network problem.
                        getString(R.string.Network_connection_problemD_Try_again_laterD));
                }
            }
            
            return launched;
        }

        /**
         * Asks for owned in-app purchases, answered in onQueryPurchasesResponse. With the client
         * not ready it only shows a toast and does not try to reconnect.
         */
        public void queryPurchases() {
            if (TrackerListFragment.this.J0() == null)
                return;
            if (getActivity() == null)
                return;
            if (billingClient.isReady()) {
                billingClient.queryPurchasesAsync("inapp", this);
            } else {
                CustomToast.showLong(
                    TrackerListFragment.this.J0()
                    .getApplicationContext(), 
                    getString(R.string.Please_run_the_app_again_in_a_little_whileD));
            }
        }
        
        /**
         * Requests prices for the four products, answered in onSkuDetailsResponse; does nothing
         * when the client is not ready, and onBillingSetupFinished calls it again after each
         * successful connection.
         */
        public void querySkuDetails() {
            if (billingClient.isReady()) {
                List<String> skuList = new ArrayList<>();
                skuList.add("sivrespilm");
                skuList.add("smecivressjcsamm");
                skuList.add("scivresloiqpayukm");
                skuList.add("svresandhskvllwtrily");
                pendingSkuCount = skuList.size();

                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setType("inapp")
                    .setSkusList(skuList)
                    .build();

                billingClient.querySkuDetailsAsync(params, this);
            }
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, 
            List<SkuDetails> skuDetailsList) {
            // Responses can arrive after the fragment has detached, so a missing context drops
            // them.
            if (TrackerListFragment.this.J0() == null)
                return;
            switch (billingResult.getResponseCode()) {
            case 0:
                if (skuDetailsList == null)
                    break;
                // Products are indexed by SKU for launching purchases and then turned into display
                // rows; an OK answer with a null list leaves both maps as they were.
                for (SkuDetails skuDetails : skuDetailsList) {
                    skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                }
                buildSkuProductDetails(skuDetailsList);
                skuDetailsMap.size();
                
                break;
            case 1:
                CustomToast.showLong(
                    TrackerListFragment.this.J0()
                    .getApplicationContext(), 
                    k1(R.string.Cancelled));
                break;
            case -1:
                if (!reconnect()) {
                    CustomToast.showLong(
                        TrackerListFragment.this.J0()
                        .getApplicationContext(), 
                        // Network problem.
                        getString(R.string.Network_connection_problemD_Try_again_laterD));
                }
                break;
            default:
                break;
            }
        }

        /**
         * Builds one display row per product. The one-month product gets no reference price; each
         * longer product shows what the same number of single months would cost and its saving.
         * Example: one month at 1,990,000 micros and three months at 4,990,000 gives expectedCost
         * 5,970,000, a reference price of the currency symbol plus 5.97, savings 980,000 and a
         * label of 16% (16.4 rounded).
         */
        private void buildSkuProductDetails(List<SkuDetails> skuDetails) {
            DecimalFormat format = new DecimalFormat("#,###.##");
            // A first pass finds the one-month price so the second pass can compare against it
            // whatever order the products arrive in.
            long singleMonthPrice = 0L;
            // Find the price of the one-month product.
            for (SkuDetails details : skuDetails) {
                switch (details.getSku()) {
                    case "sivrespilm":
                        singleMonthPrice = details.getPriceAmountMicros();
                        break;
                    default:
                        break;
                }
            }

            String priceText;
            String discountText;
            for (SkuDetails details : skuDetails) {
                switch (details.getSku()) {
                    case "smecivressjcsamm":
                        long expectedCost = singleMonthPrice * 3L;
                        long savings = expectedCost - details.getPriceAmountMicros();
                        // The currency symbol follows the device locale, while the amount uses the
                        // #,###.## pattern after dividing micros by one million.
                        Currency currency = Currency.getInstance(details.getPriceCurrencyCode());

                        priceText =
                            currency.getSymbol(Locale.getDefault()) + 
                            format.format((double) expectedCost / 1000000.0d);
                        discountText = 
                            Math.round(savings * 100.0 / (double) expectedCost) + 
                            "% " + k1(R.string.Abbreviation_Discount);

                        SkuProductItemDetail productItem =
                            new SkuProductItemDetail(
                                details.getSku(), 
                                details.getPriceCurrencyCode(), 
                                k1(R.string.Menu_3_Months), 
                                details.getPrice(), 
                                priceText, 
                                discountText);
                        skuProductDetails.put(details.getSku(), productItem);
                        break;
                    case "sivrespilm":
                        details.getPriceCurrencyCode();
                        SkuProductItemDetail productItem2 =
                            new SkuProductItemDetail(
                                details.getSku(), 
                                details.getPriceCurrencyCode(), 
                                k1(R.string.Menu_1_Month), 
                                details.getPrice(), 
                                "", 
                                "");
                        skuProductDetails.put(details.getSku(), productItem2);
                        break;
                    case "scivresloiqpayukm":
                        // Same calculation against six single months.
                        long expectedCost2 = singleMonthPrice * 6L;
                        long savings2 = expectedCost2 - details.getPriceAmountMicros();
                        Currency currency2 = Currency.getInstance(details.getPriceCurrencyCode());

                        priceText =
                            currency2.getSymbol(Locale.getDefault()) + 
                            format.format((double) expectedCost2 / 1000000.0d);
                        discountText = 
                            Math.round(savings2 * 100.0 / (double) expectedCost2) + 
                            "% " + k1(R.string.Abbreviation_Discount);

                        SkuProductItemDetail productItem3 =
                            new SkuProductItemDetail(
                                details.getSku(), 
                                details.getPriceCurrencyCode(), 
                                k1(R.string.Menu_6_Months), 
                                details.getPrice(), 
                                priceText, 
                                discountText);
                        skuProductDetails.put(details.getSku(), productItem3);
                        break;
                    case "svresandhskvllwtrily":
                        // Same calculation against twelve single months.
                        long expectedCost3 = singleMonthPrice * 12L;
                        long savings3 = expectedCost3 - details.getPriceAmountMicros();
                        Currency currency3 = Currency.getInstance(details.getPriceCurrencyCode());

                        priceText = 
                            currency3.getSymbol(Locale.getDefault()) + format.format((double) expectedCost3 / 1000000.0d);
                        discountText = 
                            Math.round(savings3 * 100.0 / (double) expectedCost3) + 
                            "% " + k1(R.string.Abbreviation_Discount);

                        SkuProductItemDetail productItem4 =
                            new SkuProductItemDetail(
                                details.getSku(), 
                                details.getPriceCurrencyCode(), 
                                k1(R.string.Menu_1_Year), 
                                details.getPrice(), 
                                priceText, 
                                discountText);
                        skuProductDetails.put(details.getSku(), productItem4);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Decrypts the account id carried by the purchase with the app secret key and compares it
         * with the current user's object id. No identifiers, an empty account id or a decrypt
         * failure all count as not owned.
         */
        private boolean isOwnPurchase(Purchase purchase) {
            if (TrackerListFragment.this.J0() == null)
                return false;
            boolean owned = false;
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            if (accountIdentifiers != null) {
                String accountId = accountIdentifiers.getObfuscatedAccountId();
                String profileId = accountIdentifiers.getObfuscatedProfileId();
                MyApplication application =
                    (MyApplication) TrackerListFragment.this.J0().getApplicationContext();
                try {
                    String decryptedAccountId = !TextUtils.isEmpty(accountId)
                        ? CipherUtils.decrypt(application.getSecretKey(), accountId) : "";
                    if (!TextUtils.isEmpty(profileId)) {
                        // The result is not used, but a profile id that fails to decrypt still
                        // throws into the catch, so the purchase is then treated as not owned even
                        // when the account id matches.
                        CipherUtils.decrypt(application.getSecretKey(), profileId);
                    }
                    if (decryptedAccountId.equals(application.getUserObjectId())) {
                        owned = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return owned;
        }

        /**
         * Returns true only when it actually started a connection. A client that is already ready
         * returns false, as does a missing network, which also shows its own toast; callers show a
         * network toast when this returns false.
         */
        public boolean reconnect() {
            if (TrackerListFragment.this.J0() == null)
                return false;
            boolean started = false;
            if (!billingClient.isReady()) {
                if (AppUtils.isNetworkAvailable(TrackerListFragment.this.J0())) {
                    billingClient.startConnection(this);
                    started = true;
                } else {
                    CustomToast.showLong(
                        TrackerListFragment.this.J0().getApplicationContext(),
                        getString(R.string.Network_Connection_Problem));
                }
            }
            return started;
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            boolean bug = false;
            Context context = TrackerListFragment.this.J0();
            if (context == null)
                return;
            if (TrackerListFragment.this.C0() == null)
                return;
            FragmentManager fragMgr =
                TrackerListFragment.this.getActivity().getSupportFragmentManager();
            switch (billingResult.getResponseCode()) {
                default:
                    CustomToast.showLong(
                        TrackerListFragment.this.J0().getApplicationContext(),
                        getString(R.string.Please_run_the_app_again_in_a_little_whileD));
                    bug = true;
                    break;
                case -1:
                    if (fragMgr.findFragmentByTag("trckrchgfrgter") != null) {
                        changeFragment.applyBillingExpiry();
                    } else {
                        if (selectedTracker != null) {
                            selectedTracker.billingData = backupBillingData;
                        }
                    }
                    if (!reconnect()) {
                        // Network problem.
                        CustomToast.showLong(
                            TrackerListFragment.this.J0().getApplicationContext(),
                            getString(R.string.Network_connection_problemD_Try_again_laterD));
                    }
                    break;
                case 0:
                    if (purchases != null && purchases.size() != 0) {
                        List<Purchase> acknowledgments = new ArrayList<>();
                        for (Purchase purchase : purchases) {
                            // Only the PURCHASED state (1) is handled; pending purchases are
                            // skipped here and come back through a later update or query.
                            if (purchase.getPurchaseState() != 1)
                                continue;

                            // A purchase not tied to this user is not applied to any tracker, but
                            // a premium one is still consumed, and the invalid payment dialog with
                            // request code 3 is shown once while billingDialog is null.
                            if (!isOwnPurchase(purchase)) {
                                boolean premium = false;
                                int length = purchase.getSkus().size();
                                for (String sku : purchase.getSkus()) {
                                    if (premiumSkus.contains(sku)) {
                                        premium = true;
                                        break;
                                    } 
                                }
                                if (premium)
                                    acknowledgments.add(purchase);
                                if (billingDialog == null) {
                                    billingDialog =
                                    showRotateDialog(
                                        "BLLNGLBRRDLGFRGTMNGTGNSD",
                                        3, 
                                        k1(R.string.Invalid_Payment),
                                        k1(R.string.The_payment_was_done_by_unauthorized_partyD),
                                        k1(R.string.Button_OK),
                                        "");
                                }
                                continue;
                            } 

                            // Recorded before processing so that the consume response can later
                            // find it by token.
                            purchasesBySku.put(purchase.getPurchaseToken(), purchase);

                            // If processing fails the activity is closed; the purchase is not
                            // added for consumption in this pass.
                            if (!processPurchase(purchase)) {
                                CustomToast.showLong(TrackerListFragment.this.J0()
                                    .getApplicationContext(), 
                                    k1(R.string.Try_again_laterD));
                                TrackerListFragment.this.C0().finish();
                                continue;
                            }

                            boolean premium = false;
                            int length = purchase.getSkus().size();
                            for (String sku : purchase.getSkus()) {
                                if (premiumSkus.contains(sku)) {
                                    premium = true;
                                    break;
                                } 
                            }
                            if (premium)
                                acknowledgments.add(purchase);
                        }
                        
                        // Consumes are sent after the loop, so every purchase in the batch has
                        // been processed before any consume response comes back.
                        for (Purchase purchase : acknowledgments) {
                            acknowledgePurchase(purchase);
                        }
                        break;
                    }
                    
                    // An OK result with no purchases is handled like an error: the map is cleared
                    // and the flag set below undoes the expiry and closes the activity.
                    purchasesBySku.clear();
                    CustomToast.showLong(TrackerListFragment.this.J0().getApplicationContext(), 
                        getString(R.string.Please_run_the_app_again_in_a_little_whileD));
                    bug = true;
                    break;
                case 1:
                    if (fragMgr.findFragmentByTag("trckrchgfrgter") != null) {
                        changeFragment.applyBillingExpiry();
                    } else {
                        if (selectedTracker != null) {
                            selectedTracker.billingData = backupBillingData;
                        }
                    }
                    CustomToast.showLong(TrackerListFragment.this.J0().getApplicationContext(), 
                        k1(R.string.Cancelled));
                    break;
                case 2:
                    if (fragMgr.findFragmentByTag("trckrchgfrgter") != null) {
                        changeFragment.applyBillingExpiry();
                    } else {
                        if (selectedTracker != null) {
                            selectedTracker.billingData = backupBillingData;
                        }
                    }
                    // Network problem.
                    CustomToast.showLong(TrackerListFragment.this.J0().getApplicationContext(), 
                        getString(R.string.Network_connection_problemD_Try_again_laterD));
                    break;
                case 3:
                    if (fragMgr.findFragmentByTag("trckrchgfrgter") != null) {
                        changeFragment.applyBillingExpiry();
                    } else {
                        if (selectedTracker != null) 
                            selectedTracker.billingData = backupBillingData;
                    }
                    // Need to install Google Play Services.
                    CustomToast.showLong(TrackerListFragment.this.J0().getApplicationContext(), 
                        getString(R.string.Google_Play_Services_must_be_installedD));
                    break;
                case 5:
                    CustomToast.showLong(TrackerListFragment.this.J0().getApplicationContext(), 
                        getString(R.string.Please_run_the_app_again_in_a_little_whileD));
                    bug = true;
                    break;
                case 7:
                    // For an already-owned product the purchases that come with the result get the
                    // same processing and consumption as in the OK case.
                    List<Purchase> acknowledgments = new ArrayList<>();
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            if (purchase.getPurchaseState() != 1)
                                continue;

                            if (!isOwnPurchase(purchase)) {
                                boolean premium = false;
                                int length = purchase.getSkus().size();
                                for (String sku : purchase.getSkus()) {
                                    if (premiumSkus.contains(sku)) {
                                        premium = true;
                                        break;
                                    } 
                                }
                                if (premium)
                                    acknowledgments.add(purchase);
                                if (billingDialog == null) {
                                    billingDialog =
                                    showRotateDialog(
                                        "BLLNGLBRRDLGFRGTMNGTGNSD",
                                        3, 
                                        k1(R.string.Invalid_Payment),
                                        k1(R.string.The_payment_was_done_by_unauthorized_partyD),
                                        k1(R.string.Button_OK),
                                        "");
                                }
                                continue;
                            } 

                            purchasesBySku.put(purchase.getPurchaseToken(), purchase);

                            if (!processPurchase(purchase)) {
                                CustomToast.showLong(TrackerListFragment.this.J0()
                                    .getApplicationContext(), 
                                    k1(R.string.Try_again_laterD));
                                TrackerListFragment.this.C0().finish();
                                continue;
                            }

                            boolean premium = false;
                            int length = purchase.getSkus().size();
                            for (String sku : purchase.getSkus()) {
                                if (premiumSkus.contains(sku)) {
                                    premium = true;
                                    break;
                                } 
                            }
                            if (premium)
                                acknowledgments.add(purchase);
                        }
                    }
                    
                    for (Purchase purchase : acknowledgments) {
                        acknowledgePurchase(purchase);
                    }
                    break;
            }
            
            // Errors that set the flag undo the pending expiry in the same way as the cancel cases
            // and then close the activity.
            if (bug) {
                if (fragMgr.findFragmentByTag("trckrchgfrgter") != null) {
                    changeFragment.applyBillingExpiry();
                } else {
                    if (selectedTracker != null)
                        selectedTracker.billingData = backupBillingData;
                }
                getActivity().finish();
            }
        }

        /**
         * Consumes rather than only acknowledging, so the same in-app product can be bought again
         * for another period; the outcome arrives in onConsumeResponse with the purchase token.
         */
        private void acknowledgePurchase(Purchase purchase) {
            ConsumeParams acknowledgment =
                ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(acknowledgment, this);
        }

        @Override
        public void onBillingSetupFinished(BillingResult result) {
            if (TrackerListFragment.this.J0() == null)
                return;
            switch (result.getResponseCode()) {
            case -1:
                if (!reconnect()) {
                    CustomToast.showLong(
                        TrackerListFragment.this.J0().getApplicationContext(), 
                        // Network problem.
                        getString(R.string.Network_connection_problemD_Try_again_laterD));
                }
                return;
            case 0:
                purchasesBySku.clear();
                skuDetailsMap.clear();
                queryPurchases();
                querySkuDetails();
                return;
            case 3:
                CustomToast.showLong(
                    TrackerListFragment.this.J0().getApplicationContext(), 
                    // Need to install Google Play Services.
                    getString(R.string.Google_Play_Services_must_be_installedD));
                return;
            default:
                CustomToast.showLong(
                    TrackerListFragment.this.J0().getApplicationContext(), 
                    // Please exit the app and run it again
                    k1(R.string.Please_exit_the_app_and_run_it_againD));
                return;
            }
        }

        @Override
        public void onConsumeResponse(BillingResult result, String purchaseToken) {
            if (TrackerListFragment.this.J0() == null) 
                return;
            switch (result.getResponseCode()) {
                case 0:
                    consumePurchase(purchaseToken);
                    purchasesBySku.remove(purchaseToken);
                    if (billingDialog == null) {
                        if (purchasesBySku.size() == 0) {
                            if (billingClient.isReady()) {
                                queryPurchases();
                            }
                        }
                    }
                    break;
                case -1:
                    if (!reconnect()) {
                        CustomToast.showLong(
                            TrackerListFragment.this.J0().getApplicationContext(), 
                            // Network problem.
                            getString(R.string.Network_connection_problemD_Try_again_laterD));
                    }
                    break;
            }
        }

        @Override
        public void onQueryPurchasesResponse(BillingResult result, 
            List<Purchase> purchases) {
            if (TrackerListFragment.this.J0() == null)
                return;
            if (TrackerListFragment.this.C0() == null)
                return;
            if (result.getResponseCode() != 0) {
                purchasesBySku.clear();
                return;
            }
            if (purchases.size() == 0) {
                purchasesBySku.clear();
                return;
            }
            List<Purchase> acknowledgments = new ArrayList<>();
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != 1)
                    continue;
                if (!isOwnPurchase(purchase)) {
                    boolean premium = false;
                    for (String sku : purchase.getSkus()) {
                        if (premiumSkus.contains(sku)) {
                            premium = true;
                            break;
                        }
                    }
                    if (premium)
                        acknowledgments.add(purchase);
                    if (billingDialog == null) {
                        billingDialog =
                        showRotateDialog(
                            "BLLNGLBRRDLGFRGTMNGTGNSD",
                            3, 
                            k1(R.string.Invalid_Payment),
                            k1(R.string.The_payment_was_done_by_unauthorized_partyD),
                            k1(R.string.Button_OK),
                            "");
                    }
                    continue;
                }

                purchasesBySku.put(purchase.getPurchaseToken(), purchase);

                if (!processPurchase(purchase)) {
                    CustomToast.showLong(TrackerListFragment.this.J0()
                        .getApplicationContext(),
                        k1(R.string.Try_again_laterD));
                    TrackerListFragment.this.C0().finish();
                    continue;
                }

                boolean premium = false;
                int length = purchase.getSkus().size();
                for (String sku : purchase.getSkus()) {
                    if (premiumSkus.contains(sku)) {
                        premium = true;
                        break;
                    }
                }
                if (premium)
                    acknowledgments.add(purchase);
            }
            for (Purchase purchase : acknowledgments) {
                acknowledgePurchase(purchase);
            }
        }
    }
    
    /**
     * Arguments carry the column count, whether the initial load is still expected (read into
     * awaitingInitialLoad) and whether data has already loaded (dataLoaded); onCreate reads them
     * back under the same keys.
     */
    public static TrackerListFragment newInstance(int cols, boolean loaderInitialized, boolean jobFinished) {
        TrackerListFragment fragment = new TrackerListFragment();
        Bundle args = new Bundle();
        args.putInt("jrgclmncntng", cols);
        args.putBoolean("lnchdblgnydg", loaderInitialized);
        args.putBoolean("jsncfnshdcg", jobFinished);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // As a retained instance, onCreate and onDestroy run once for the real lifetime rather
        // than on each rotation, which keeps the EventBus registration and the billing connection
        // in step with them.
        setRetainInstance(true);
        
        // Paired with the unregister in onDestroy; onSystemEvent is the subscriber method.
        EventBus.getDefault().register(this);
        
        if (getArguments() != null) {
            trackerColumns = getArguments().getInt("jrgclmncntng");
            awaitingInitialLoad = getArguments().getBoolean("lnchdblgnydg");
            dataLoaded = getArguments().getBoolean("jsncfnshdcg");
        }
        String[] array = {
            "sivrespilm",
            "smecivressjcsamm",
            "scivresloiqpayukm",
            "svresandhskvllwtrily",
        };
        // Fixed-size list; the purchase handlers check each SKU of a purchase against it to decide
        // whether to consume.
        premiumSkus = Arrays.asList(array);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracker_list, container, false);
    }
    
    @Override
    public void onDestroy() {
        // Closes the billing connection before the instance is destroyed.
        billingHelper.endConnection();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_tracker_list_fragment, menu);
        optionsMenu = menu;
        // Expects both optionsMenu and the adapter to be set, since it reads the adapter's item
        // count.
        updateSortMenu();
        
        C0().setTitle(C0().getString(R.string.Tracker_List));
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() == null) 
            return;
        if (getActivity() == null) 
            return;

        Context context = getContext();
        // Views are looked up through the activity rather than the inflated view, so these ids
        // must be unique within the activity's layout.
        progressBar = (ProgressBar)C0().findViewById(R.id.PB_CIRCLE);
        trackerRecyclerView = (RecyclerView)C0().findViewById(R.id.RECYCLER_VIEW_LIST);
        
        if (trackerColumns <= 1) {
            trackerRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            trackerRecyclerView.setLayoutManager(new GridLayoutManager(context, trackerColumns));
        }

        trackerRecyclerView.setHasFixedSize(true);
        /**
         * Initialize the RecyclerView Adapter
         * cursor is null, as it will be updated later, when ready
         */
        adapter = new TrackerListAdapter(
            getActivity(),
            null, 
            this);

        // Assign the adapter to the RecyclerView
        trackerRecyclerView.setAdapter(adapter);
        
        // Falls back to 2, the _id order, when no sort choice has been stored.
        sortType = PrefsHelper.getInt2(getContext(), "TRACKER_LIST_SORT_TYPE", 2);

        // Fresh start: billing is turned on only when the stored purchase token exists and
        // decrypts. A missing token closes the activity, with a setup-not-finished message while
        // an install retry is active, or after refetching initial data otherwise. A decrypt
        // failure shows the new-account notice and leaves billing off.
        if (savedInstanceState == null) {
            MyApplication application =
                (MyApplication) context.getApplicationContext();
            String lastPurchaseToken =
                PrefsHelper.getString2(
                    getContext().getApplicationContext(),
                    "GPPLK_LAST", "");

            try {
                if (!TextUtils.isEmpty(lastPurchaseToken)) {
                    lastPurchaseToken =
                        CipherUtils.decrypt(
                            application.getSecretKey(),
                            lastPurchaseToken);
                } else {
                    if (application.isInstallRetryActive()) {
                        // Installation with server was not finished.
                        CustomToast.showLong(
                            getContext().getApplicationContext(),
                            k1(R.string.Installation_with_server_was_not_finishedD));
                        // Close the app.
                        getActivity().finish();
                    } else {
                        new ParseDotComApi2().fetchInitialData(getContext());

                        // Try again later.
                        CustomToast.showLong(
                            getContext().getApplicationContext(),
                            k1(R.string.Try_again_laterD));
                        // Close the app.
                        getActivity().finish();
                    }
                    lastPurchaseToken = "";
                }
                
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showOkDialog(getContext(),
                    getString(R.string.Important_Notice),
                    // You are logged in with a new account.
                    k1(R.string.SENTENCE_You_are_logged_in_with_a_new_account));
                lastPurchaseToken = "";
            }
            // An empty token here means either the branch above ran or decryption failed; in both
            // cases the billing client is not set up for this instance.
            if (!TextUtils.isEmpty(lastPurchaseToken)) {
                billingHelper.setUpBillingClient();
            }
        } else {
            // Recreated: the pending delete and extend choices and the billing backup come from
            // the saved state, and open fragments and dialogs are found again by tag so that
            // callbacks and event handlers can reach them.
            deletePosition = savedInstanceState.getInt("dltngitmpstnidnmg");
            deleteItem = savedInstanceState.getParcelable("dltngtrckritmidmrg");
            extendPosition = savedInstanceState.getInt("xtndngitmpstnidnmg");
            extendItem = savedInstanceState.getParcelable("xtndngtrckritmidmrg");

            backupBillingData = savedInstanceState.getParcelable("jrgbllngdtggyp");

            FragmentManager fragMgr =
                getActivity().getSupportFragmentManager();
            
            if (fragMgr.findFragmentByTag("trckrchgfrgter") != null) {
                fragmentState = 0;
                changeFragment = (TrackerChangeFragment)
                fragMgr.findFragmentByTag("trckrchgfrgter");
            } else if (fragMgr.findFragmentByTag("PRCHSPRDTDLGTGSE") != null) {
                purchaseDialog =
                (PurchaseProductsDialogFragment) 
                fragMgr.findFragmentByTag("PRCHSPRDTDLGTGSE");
            }
            
            if (fragMgr.findFragmentByTag("PRNGRQSNTDLGFRGTMNGTGNSD") != null) {
                pendingRequestDialog =
                (DialogFragment) 
                fragMgr.findFragmentByTag("PRNGRQSNTDLGFRGTMNGTGNSD");
            }
            
            if (fragMgr.findFragmentByTag("BLLNGLBRRDLGFRGTMNGTGNSD") != null) {
                billingDialog =
                (DialogFragment) 
                fragMgr.findFragmentByTag("BLLNGLBRRDLGFRGTMNGTGNSD");
            }
            
            if (fragMgr.findFragmentByTag("NNXSTTRKRNVTTNDCFRTMNG") != null) {
                documentDialog =
                (DocumentDialogFragment)
                fragMgr.findFragmentByTag("NNXSTTRKRNVTTNDCFRTMNG");
            }
        }

        // Initialize CursorLoader
        LoaderManager.getInstance(this).initLoader(2, null, this);
        
        addButton = (FloatingActionButton) 
            C0().findViewById(R.id.fab);
            
        // Builds a default tracker and, when the stored ICCID matches, opens the change fragment
        // in add mode with request code 1. The tag check adds it at most once, and the back stack
        // entry lets back close it. On a mismatch one of two notices is chosen by ICCID length: 18
        // characters or more versus shorter.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getContext() == null) 
                    return;
                if (getActivity() == null) 
                    return;

                // buildTrackerItem returns null before the list has loaded, with automatic time
                // off or on any error, and the click then does nothing more.
                selectedTracker = buildTrackerItem();
                if (selectedTracker == null)
                    return;

                MyApplication application =
                    (MyApplication) J0().getApplicationContext();
                if (application.isIccidMatching()) {
                    changeFragment =
                        TrackerChangeFragment.newInstance(
                            1,
                            -1,
                            selectedTracker);
                    changeFragment.setTargetFragment(
                        TrackerListFragment.this, 1);
                    FragmentManager fragMgr =
                        getActivity().getSupportFragmentManager();
                    if (fragMgr
                        .findFragmentByTag("trckrchgfrgter") == null) {
                        fragmentState = 0;
                        FrameLayout container = (FrameLayout) C0()
                            .findViewById(R.id.FRAGMENT_CONTAINER_ID);
                        fragMgr.beginTransaction()
                            .add(container.getId(), 
                                changeFragment, 
                                "trckrchgfrgter")
                            .addToBackStack(null)
                            .commit();
                        changeMode = 1;
                    }
                } else {
                    String iccid = application.getIccid();
                    TextUtils.isEmpty(iccid);
                    if (iccid.length() >= 18) {
                        AppUtils.showOkDialog(J0(), k1(R.string.Important_Notice),
                            // Not allowed.
                            getString(R.string.Not_Allowed) + ".\n" +
                            // Android OS has been newly updated.
                            k1(R.string.Android_OS_has_been_newly_updatedD) + "\n" +
                            // First go to the Account Settings menu.
                            getString(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu));
                    } else {
                        AppUtils.showOkDialog(J0(), k1(R.string.Important_Notice),
                            // Not allowed.
                            getString(R.string.Not_Allowed) + ".\n" +
                            // Your SIM card has been changed since the last save of account.
                            k1(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD) + "\n" +
                            // You need to update your account in the Account Settings menu.
                            k1(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD)
                        );
                    }
                }
            }
        });
        
        if (getActivity() == null) 
            return;
        
        emptyTitleView = (TextView)C0().findViewById(R.id.TV_TRACKER_LIST_EMPTY_TITLE);
        emptyDescriptionView = (TextView)C0().findViewById(R.id.TV_TRACKER_LIST_EMPTY_DESCRIPTION);
        // Until the first data event arrives the list shows a waiting message with the progress
        // bar and no add button.
        if (awaitingInitialLoad && !dataLoaded) {
            // Please wait.
            emptyTitleView.setText(R.string.Please_waitD);
            emptyDescriptionView.setText("");
            addButton.hide();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPositive2(int rId) {
        switch (rId) {
            case 1:
                progressBar.setVisibility(View.VISIBLE);
                purchaseInProgress = true;
                ParseDotComApi2 api = new ParseDotComApi2();
                try {
                    MyApplication application =
                        (MyApplication) J0().getApplicationContext();
                    String ctrlUser = application.getAuthToken();
                    // purchaseInProgress stays set after this call; in this class SystemEvent type
                    // 5 is what clears it on success.
                    api.deleteTrackerRemotely(J0(), ctrlUser, deleteItem, true, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                    purchaseInProgress = false;
                    deletePosition = -1;
                    deleteItem = null;
                } finally {
                    // The stored selected position moves down one when the deleted row is at or
                    // before it: last 3 with deletePosition 1 stores 2, and last 0 stays 0. After
                    // a failed call deletePosition is already -1, so nothing changes.
                    if (deletePosition != -1) {
                        int last = PrefsHelper.getInt2(getContext(), "TRACKER_POSITION", 0);
                        if (last > 0 && last >= deletePosition) {
                            PrefsHelper.putInt(J0(), "TRACKER_POSITION", last - 1);
                        }
                    }
                }
                break;
            case 4:
                if (extendPosition != -1) {
                    // The pending pair is passed on and then cleared, so a repeated callback does
                    // not extend twice.
                    onExtendService(extendPosition, extendItem);
                }
                extendPosition = -1;
                extendItem = null;
                break;
        }
    }

    @Override
    public void onNegative2(int rId) {
        // Declining either prompt just drops the pending item.
        switch (rId) {
            case 1:
                deletePosition = -1;
                deleteItem = null;
                break;
            case 4:
                extendPosition = -1;
                extendItem = null;
                break;
        }
    }

    @Override
    public void onNeutral(int rId) {
        C0();
    }

    @Override
    public void onCancelled(int rId) {
        switch (rId) {
            case 1:
                deletePosition = -1;
                deleteItem = null;
                break;
            case 4:
                extendPosition = -1;
                extendItem = null;
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor from the adapter so it does not keep reading a cursor the loader is
        // about to close.
        if (loader == null) 
            return;
        switch (loader.getId()) {
            case 2:
                adapter.swapCursor(null);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() == null) 
            return;
        // Watches the activity's lifecycle; onCreate(LifecycleOwner) removes the observer again,
        // so it acts for one event only.
        getActivity().getLifecycle().addObserver(this);
    }

    /**
     * Returns true to consume the back press: whenever purchaseInProgress is set, and otherwise
     * whatever the open change fragment decides; false lets the activity handle it. Leaving the
     * change fragment also drops any pending invite number.
     */
    public boolean handleBackPressed() {
        if (getActivity() == null)
            return false;
        if (purchaseInProgress)
            return true;
        
        FragmentManager fragMgr =
            getActivity().getSupportFragmentManager();
        
        if (fragMgr.findFragmentByTag("trckrchgfrgter") != null) {
            pendingSmsNumber = null;
            return changeFragment.handleBackPress();
        }
        
        return false;
    }
    
    @Override
    public void onNeutral2(int rId) {
    }

    @Override
    public void onLeftButtonClick(int rId) {
    }

    @Override
    public void onMiddleButtonClick(int rId) {
    }
    
    @Override
    public void purchaseProduct(String sku) {
        if (TextUtils.isEmpty(sku))
            return;
        if (!AppUtils.isAutoTimeEnabled(J0())) {
            AppUtils.showOkDialog(getContext(), getString(R.string.Alert),
                // Automatic date and time
                k1(R.string.Please_activate_BAutomatic_date_and_timeB_setting_in_the_BSettingsB_of_your_smartphone_before_proceedingD));
            return;
        }
        // Copied before any change so every failure path below can restore it.
        backupBillingData = new BillingData(selectedTracker.billingData);
        try {
            long timestamp = 0L;
            // The expiry is stored encrypted with the tracker's ctrlUsername as key and decrypted
            // here to a millisecond time.
            long expiryTimeStamp = Long.parseLong(
                CipherUtils.decrypt(
                    selectedTracker.ctrlUsername, 
                    selectedTracker.billingData.getExpiryTimeStampStr())
                    );
            int spt = billingHelper.getPeriodType(sku);
            // Remaining time is kept: an expiry 10 days ahead with spt 2 becomes one month after
            // that expiry, while an expiry already passed counts from now.
            if (expiryTimeStamp > System.currentTimeMillis()) {
                timestamp = billingHelper.addPeriod(expiryTimeStamp, spt);
            } else {
                timestamp = billingHelper.addPeriod(System.currentTimeMillis(), spt);
            }
            // A status of 0 is moved to 1 once a product is being bought.
            if (selectedTracker.billingData.getStatus() == 0)
                selectedTracker.billingData.setStatus(1);
            boolean purchased = true;
            if (timestamp != 0L) {
                String value = String.valueOf(timestamp);
                value = CipherUtils.encrypt(selectedTracker.ctrlUsername, value);
                selectedTracker.billingData.setExpiryTimeStampStr(value);
                // isNameTaken launches the billing flow and returns whether it started, which
                // decides whether the new expiry stays.
                purchased = isNameTaken(sku);
            }
            if (!purchased) {
                if (selectedTracker != null) {
                    selectedTracker.billingData = backupBillingData;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (selectedTracker != null) {
                selectedTracker.billingData = backupBillingData;
            }
        }
    }

    @Override
    public boolean isNameTaken(String nameString) {
        if (getContext() == null) 
            return false;
            
        boolean purchased = false;
        SkuDetails skuDetails = billingHelper.skuDetailsMap.get(nameString);
        purchased = billingHelper.launchBillingFlow(skuDetails);
        if (purchased) {
            SkuProductItemDetail productItem =
                billingHelper.skuProductDetails.get(nameString);
            if (productItem != null) {
                String event = 
                    productItem.getName() + "|" + productItem.getPrice();
                MyApplication application =
                    (MyApplication) J0().getApplicationContext();
                // Interact with Google Analytics
                application.getAnalyticsLogger()
                    .send(new HitBuilders.EventBuilder()
                    .setCategory("In-App-Purchase")
                    .setAction("ActionPurchaseStart")
                    .setLabel(event)
                    .setValue(1L)
                    .build());
            }
        }
        return purchased;
    }

    @Override
    public void onPurchaseCancelled() {
        if (selectedTracker != null) {
            selectedTracker.billingData = backupBillingData;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (billingDialog == null) {
            if (billingHelper.purchasesBySku.size() == 0) {
                if (billingHelper.billingClient.isReady()) {
                    billingHelper.queryPurchases();
                }
            }
        }
    }
    
    @Subscribe
    public void onSystemEvent(SystemEvent event) {
        if (getContext() == null)
            return;
        if (getActivity() == null)
            return;
        FragmentManager fragMgr =
            getActivity().getSupportFragmentManager();

        switch (event.type) {
            case 1:
            case 2:
                // Type 1 always applies; type 2 applies only before the first load, so a repeated
                // type 2 does not reset the screen. A positive code just shows the add button;
                // otherwise the pairing instructions are shown when this is the first load.
                if (event.type == 1 || !dataLoaded) {
                    dataLoaded = true;
                    if (event.code > 0) {
                        if (awaitingInitialLoad) {
                            // Show addButton to add a new tracker.
                            if (getActivity().getSupportFragmentManager().findFragmentByTag("trckrchgfrgter") == null) {
                                addButton.show();
                            }
                        }
                    } else {
                        if (awaitingInitialLoad) {
                            // Please follow the pairing procedure.
                            emptyTitleView.setText(R.string.Please_follow_the_pairing_procedure_below_to_add_a_new_trackerD);
                            // Unless getDisplayType returns 1, the description is styled from
                            // character 0 to 40 with AppUtils.toSpannable; a null result falls
                            // back to the plain string resource.
                            boolean globalPhone = AppUtils.getDisplayType() != 1;
                            if (globalPhone) {
                                SpannableString description = AppUtils.toSpannable(
                                    k1(R.string.SENTENCE_pairing_procedure_description), 0, 40);
                                if (description != null) {
                                    emptyDescriptionView.setText(description);
                                } else {
                                    emptyDescriptionView.setText(R.string.SENTENCE_pairing_procedure_description);
                                }
                            } else {
                                emptyDescriptionView.setText(R.string.SENTENCE_pairing_procedure_description);
                            }
                            if (getActivity().getSupportFragmentManager().findFragmentByTag("trckrchgfrgter") == null) {
                                addButton.show();
                            }
                        } else {
                            if (getActivity().getSupportFragmentManager().findFragmentByTag("trckrchgfrgter") == null) {
                                addButton.show();
                            }
                        }
                    }
                    progressBar.setVisibility(View.GONE);
                    awaitingInitialLoad = false;
                }
                break;
            case 5:
                purchaseInProgress = false;
                break;
            case 6:
                // Reloads the tracker list, which runs onCreateLoader again with the current sort
                // order.
                LoaderManager.getInstance(this).restartLoader(2, null, this);
                break;
            case 18:
                // Code -12 carries a phone number: it is kept and a document dialog with request
                // code 11 offers to send an invitation, answered in onRightButtonClick. Code -14
                // shows the pairing failure notice instead.
                if (event.code == -12) {
                    if (event.data instanceof String) {
                        pendingSmsNumber = (String) event.data;
                        if (fragMgr.findFragmentByTag("NNXSTTRKRNVTTNDCFRTMNG") == null) {
                            documentDialog =
                            DocumentDialogFragment.newInstance(
                                11,
                                true);
                            documentDialog.show(fragMgr, "NNXSTTRKRNVTTNDCFRTMNG");
                        }
                    }
                } else if (event.code == -14) {
                    showAlertDialog(this, 3,
                        // Pairing Fail
                        R.string.Pairing_Fail,
                        R.string.SENTENCE_You_can_not_pair_because_the_counterpart_user_has_created_an_account_as_the_BControllerB_role,
                        R.string.Button_OK,
                        0);
                }
                break;
            case 20:
                if (event.code == 1) {
                    if (event.data instanceof Integer) {
                        ((Integer) event.data).intValue();
                    }
                }
                break;
            case 26:
                // Runs only when no pairing wait dialog is open. For a sender number it cancels
                // the first alarm if scheduled, records the request, cancels the second alarm if
                // scheduled, then schedules the second alarm again with a retry delay chosen by
                // the stored count and marks the tracker flag.
                if (fragMgr.findFragmentByTag("PRNGRQSNTDLGFRGTMNGTGNSD") == null) {
                    boolean deduceNormalCase = false;
                    MyApplication application =
                        (MyApplication) J0().getApplicationContext();
                    if (event.data instanceof String) {
                        String senderNumber = (String) event.data;
                        int trackerId = AppUtils.getNotificationIdBase(getContext(), senderNumber);

                        String alarmAction = "com.cyvenex.geo_quest.geofamily.action.JACT_NNXSTNTPRNGRQLRMMQGT";
                        if (TopLevelOverallReceiver.hasScheduledAction(getContext(), alarmAction, trackerId)) {
                            TopLevelOverallReceiver.cancelActionAlarm(getContext(), alarmAction, trackerId);
                        }
                        application.updatePairingRequest(senderNumber);
                        alarmAction = "com.cyvenex.geo_quest.geofamily.action.JACT_NNSWRDPRNGRQLRMQGD";
                        if (TopLevelOverallReceiver.hasScheduledAction(getContext(), alarmAction, trackerId)) {
                            TopLevelOverallReceiver.cancelActionAlarm(getContext(), alarmAction, trackerId);
                            deduceNormalCase = true;
                        }

                        // The count picks the retry delay and is raised by one only when no
                        // earlier second alarm was found: a count of 2 schedules with
                        // getRetryTimeMillis(2) and stores 3, while a replaced alarm leaves it at
                        // 2.
                        int doubleCheckCount = application.getTrackerStatus(senderNumber);
                        long millis = 
                            TopLevelOverallReceiver.getRetryTimeMillis(doubleCheckCount);
                        
                        TopLevelOverallReceiver.scheduleActionAlarm(
                            getContext(),
                            alarmAction, 
                            millis, 
                            trackerId, 
                            senderNumber);
                        application.putTrackerFlag(senderNumber, true);
                        if (!deduceNormalCase)
                            application.putTrackerStatus(senderNumber, doubleCheckCount + 1);
                    }
                    pendingRequestDialog = 
                    showRotateDialog(
                        "PRNGRQSNTDLGFRGTMNGTGNSD", 
                        2,
                        getString(R.string.Alert),
                        k1(R.string.You_are_waiting_for_the_counterpart_tracker_user_to_accept_pairingD) + "\n\n" +
                        k1(R.string.SENTENCE_If_you_do_not_receive_the_success_notificationC),
                        k1(R.string.Button_OK),
                        "");
                }
                break;
            case 27:
                // Removes the pairing wait dialog through the reference kept from case 26 or
                // restored by tag.
                if (fragMgr.findFragmentByTag("PRNGRQSNTDLGFRGTMNGTGNSD") != null) {
                    fragMgr.beginTransaction()
                        .remove(pendingRequestDialog)
                        .commit();
                }
                break;
            case 34:
                // Lets other components ask for the billing connection to be restarted; reconnect
                // does nothing if the client is already ready.
                billingHelper.reconnect();
                break;
        }
    }
    
    @Override
    public void onActivityResult(int rId, int resultCode, Intent data) {
        super.onActivityResult(rId, resultCode, data);
    }
    
    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
        if (getContext() == null) 
            return;
        if (getActivity() == null) 
            return;
        J0();
        getActivity().getLifecycle().removeObserver(this);
    }
    
    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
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
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.ACTION_SORT_BY_NAME) {
            sortType = 1;
            PrefsHelper.putInt(J0(), "TRACKER_LIST_SORT_TYPE", sortType);
            LoaderManager.getInstance(this).restartLoader(2, null, this);
            if (adapter.getItemCount() > 1)
                PrefsHelper.putInt(J0(), "TRACKER_POSITION", 0);
            return true;
        } else if (id == R.id.ACTION_SORT_BY_RECORD) {
            sortType = 2;
            PrefsHelper.putInt(J0(), "TRACKER_LIST_SORT_TYPE", sortType);
            LoaderManager.getInstance(this).restartLoader(2, null, this);
            if (adapter.getItemCount() > 1)
                PrefsHelper.putInt(J0(), "TRACKER_POSITION", 0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Shows only the option for the other sort order when there are at least two trackers and
     * hides both otherwise; a sortType other than 1 or 2 leaves visibility as it was.
     */
    private void updateSortMenu() {
        int elementCount = adapter.getItemCount();
        if (elementCount > 1) { 
            if (sortType == 1) {
                optionsMenu.findItem(R.id.ACTION_SORT_BY_NAME).setVisible(false);
                optionsMenu.findItem(R.id.ACTION_SORT_BY_RECORD).setVisible(true);
            } else if (sortType == 2) {
                optionsMenu.findItem(R.id.ACTION_SORT_BY_NAME).setVisible(true);
                optionsMenu.findItem(R.id.ACTION_SORT_BY_RECORD).setVisible(false);
            }
        } else {
            optionsMenu.findItem(R.id.ACTION_SORT_BY_NAME).setVisible(false);
            optionsMenu.findItem(R.id.ACTION_SORT_BY_RECORD).setVisible(false);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("dltngitmpstnidnmg", deletePosition);
        outState.putParcelable("dltngtrckritmidmrg", deleteItem);
        outState.putInt("xtndngitmpstnidnmg", extendPosition);
        outState.putParcelable("xtndngtrckritmidmrg", extendItem);
        outState.putParcelable("jrgbllngdtggyp", backupBillingData);
    }

    /**
     * Applies a purchase owned by this user to selectedTracker and returns false on any exception.
     * Each known SKU is logged to analytics as a finished purchase. With the change fragment open
     * in add mode the order number is set and the fragment finishes with the tracker; otherwise
     * the tracker is saved remotely with the order number.
     */
    private boolean processPurchase(Purchase purchase) {
        Context context = getContext();
        if (context == null) 
            return false;
            
        if (getActivity() == null) 
            return false;

        TextUtils.isEmpty(purchase.getOrderId());
        for (String sku : purchase.getSkus()) {
            SkuProductItemDetail productItem =
                billingHelper.skuProductDetails.get(sku);
            if (productItem != null) {
                MyApplication application =
                    (MyApplication) C0()
                    .getApplicationContext();
                String event = 
                    productItem.getName() + "|" + productItem.getPrice();
                // Interact with Google Analytics
                application.getAnalyticsLogger()
                    .send(new HitBuilders.EventBuilder()
                    .setCategory("In-App-Purchase")
                    .setAction("ActionPurchaseFinish")
                    .setLabel(event)
                    .setValue(1L)
                    .build());
            }
        }

        boolean result = true;
        try {
            FragmentManager fragMgr =
                getActivity().getSupportFragmentManager();
            
            if (fragMgr
                .findFragmentByTag("trckrchgfrgter") != null && 
                    changeMode == 1) {
                selectedTracker.billingData.setOrderNumber(purchase.getOrderId());
                changeFragment.finishWithResult();
                long expiredTimeStamp = selectedTracker.getServicePeriodExpiryTimeStampValue();
                long gap = 0L;
                // The new expiry for each SKU is summed into gap, counted from the stored expiry
                // when it lies ahead and from now otherwise; daily tasks run, or the daily alarm
                // is scheduled when a check is already due, only when gap is at or before one
                // minute ago.
                for (String sku : purchase.getSkus()) {
                    int spt = billingHelper.getPeriodType(sku);
                    if (expiredTimeStamp > System.currentTimeMillis()) {
                        gap += billingHelper.addPeriod(expiredTimeStamp, spt);
                    } else {
                        gap += billingHelper.addPeriod(System.currentTimeMillis(), spt);
                    }
                }
                
                if (gap <= (AppUtils.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1L))) {
                    if(!TopLevelOverallReceiver.isDailyCheckDue()) {
                        TopLevelOverallReceiver.runDailyTasks(getContext());
                    } else {
                        TopLevelOverallReceiver.scheduleDailyAlarm(getContext(), 1);
                    }
                }
            } else {
                selectedTracker.billingData.setOrderNumber(purchase.getOrderId());
                purchaseInProgress = true;
                ParseDotComApi2 api = new ParseDotComApi2();
                MyApplication application =
                    (MyApplication) J0().getApplicationContext();
                String ctrlUser = application.getAuthToken();
                api.saveTrackerRemotely(J0(), ctrlUser, selectedTracker, true, true, true);
                
                long expiredTimeStamp = selectedTracker.getServicePeriodExpiryTimeStampValue();
                long gap = 0L;
                for (String sku : purchase.getSkus()) {
                    int spt = billingHelper.getPeriodType(sku);
                    if (expiredTimeStamp > System.currentTimeMillis()) {
                        gap += billingHelper.addPeriod(expiredTimeStamp, spt);
                    } else {
                        gap += billingHelper.addPeriod(System.currentTimeMillis(), spt);
                    }
                }
                
                if (gap <= (AppUtils.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1L))) {
                    if (!TopLevelOverallReceiver.isDailyCheckDue()) {
                        TopLevelOverallReceiver.runDailyTasks(getContext());
                    } else {
                        TopLevelOverallReceiver.scheduleDailyAlarm(getContext(), 1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            // Cleared on every exit, including after the remote save branch set it above.
            purchaseInProgress = false;
        }
        return result;
    }

    /**
     * Applies a consumed purchase to the tracker whose encrypted objectId travels as the
     * purchase's profile id: it needs the purchase in the map, the profile id to decrypt, the
     * purchase to belong to this user and the tracker to exist locally. It then writes the new
     * expiry and order number and either hands the tracker to the change fragment or saves it
     * remotely.
     */
    private void consumePurchase(String purchaseToken) {
        if (getContext() == null)
            return;
        if (getActivity() == null)
            return;
        Purchase purchase = billingHelper.purchasesBySku.get(purchaseToken);
        if (purchase == null) 
            return;

        if (billingHelper.purchasesBySku.containsKey(purchaseToken))
            return;

        MyApplication application =
            (MyApplication) J0().getApplicationContext();
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        String trackerObjectId;
        // An empty or undecryptable profile id stops here; a purchase without identifiers goes on
        // with an empty object id and is then rejected by the ownership check.
        if (accountIdentifiers != null) {
            String profileId = accountIdentifiers.getObfuscatedProfileId();
            try {
                if (TextUtils.isEmpty(profileId))
                    return;
                trackerObjectId = CipherUtils.decrypt(application.getSecretKey(), profileId);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            trackerObjectId = "";
        }
        
        if (!billingHelper.isOwnPurchase(purchase)) {
            // Not identified
            return;
        }
        
        TrackerItem trackerItem = AppUtils.findTrackerItemByObjectId(getContext(),
                trackerObjectId);

        if (trackerItem == null) 
            return;
            
        // A copy is worked on, so the row held by the local lookup is not changed in place.
        selectedTracker = new TrackerItem(trackerItem);

        try {
            long expiryTimeStamp = selectedTracker.getServicePeriodExpiryTimeStampValue();
            long gap = 0L;
            for (String sku : purchase.getSkus()) {
                int spt = billingHelper.getPeriodType(sku);
                if (expiryTimeStamp > System.currentTimeMillis()) {
                    gap += billingHelper.addPeriod(expiryTimeStamp, spt);
                } else {
                    gap += billingHelper.addPeriod(System.currentTimeMillis(), spt);
                }
            }
            if (gap <= (AppUtils.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1L))) {
                if (!TopLevelOverallReceiver.isDailyCheckDue()) {
                    TopLevelOverallReceiver.runDailyTasks(getContext());
                } else {
                    TopLevelOverallReceiver.scheduleDailyAlarm(getContext(), 1);
                }
            }
            if (selectedTracker.billingData.getStatus() == 0)
                selectedTracker.billingData.setStatus(1);
            // The summed gap becomes the new expiry, encrypted with the tracker's ctrlUsername
            // like the value purchaseProduct writes; a gap of 0 leaves the billing data untouched.
            if (gap != 0L) {
                String value = String.valueOf(gap);
                value = CipherUtils.encrypt(selectedTracker.ctrlUsername, value);
                selectedTracker.billingData.setExpiryTimeStampStr(value);
                TextUtils.isEmpty(purchase.getOrderId());
                FragmentManager fragMgr =
                    getActivity().getSupportFragmentManager();
                if (fragMgr
                    .findFragmentByTag("trckrchgfrgter") != null && 
                    changeMode == 1) {
                    selectedTracker.billingData.setOrderNumber(purchase.getOrderId());
                    changeFragment.finishWithResult();
                } else {
                    selectedTracker.billingData.setOrderNumber(purchase.getOrderId());
                    purchaseInProgress = true;
                    ParseDotComApi2 api = new ParseDotComApi2();
                    api.saveTrackerRemotely(getContext(), application.getAuthToken(), selectedTracker, true, true, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            purchaseInProgress = false;
            getActivity().finish();
        }
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        int loaderId = i;
        
        switch (loaderId) {
            case 2:
                String selection = "controller_username=?";
                String[] selectionArgs = {
                    ((MyApplication) 
                    getContext().getApplicationContext()).getUsername()};
                String sortOrder = null;
                if (sortType == 1) {
                    sortOrder = "name ASC";
                } else if (sortType == 2) {
                    sortOrder = "_id ASC";
                }
                cursorLoader = new CursorLoader(
                    getActivity(),
                    TrackerContentUri.contentUri,
                    DatabaseColumns.trackerColumns,
                    selection,
                    selectionArgs,
                    sortOrder);
                return cursorLoader;
        }
        return null;
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (getActivity() == null) 
            return;
        if (loader != null && cursor != null) {
            switch (loader.getId()) {
                case 2:
                    ViewSwitcher viewSwitcher = (ViewSwitcher)
                    C0().findViewById(R.id.RECYCLER_VIEW_SWITCHER);
                    listLoaded = true;
                    trackerCount = cursor.getCount();
                    if (adapter != null && cursor.getCount() > 0) {
                        adapter.swapCursor(cursor);
                        // The switcher holds the list and the empty view; showNext runs only when
                        // the wanted view is the next one, so a view already showing is not
                        // toggled away.
                        if (viewSwitcher.getNextView().getId() == R.id.RECYCLER_VIEW_LIST)
                            viewSwitcher.showNext();
                        // Texts and the add button are changed only after the first data event, so
                        // a load from the local database alone does not replace the waiting
                        // message.
                        if (dataLoaded) {
                            if (awaitingInitialLoad) {
                                progressBar.setVisibility(View.GONE);
                                // Show addButton to add a new tracker.
                                if (getActivity().getSupportFragmentManager().findFragmentByTag("trckrchgfrgter") == null) {
                                    addButton.show();
                                }
                            }
                            emptyTitleView.setText("");
                            emptyDescriptionView.setText("");
                            awaitingInitialLoad = false;
                        }
                    } else {
                        if (adapter != null) {
                            adapter.swapCursor(cursor);
                        }
                        if (viewSwitcher.getNextView().getId() == R.id.SV_TRACKER_LIST_EMPTY)
                            viewSwitcher.showNext();
                        if (dataLoaded) {
                            if (awaitingInitialLoad) {
                                progressBar.setVisibility(View.GONE);
                                // Show addButton to add a new tracker.
                                if (getActivity().getSupportFragmentManager().findFragmentByTag("trckrchgfrgter") == null) {
                                    addButton.show();
                                }
                            }
                            // Please follow the pairing procedure below to add a new tracker.
                            emptyTitleView.setText(R.string.Please_follow_the_pairing_procedure_below_to_add_a_new_trackerD);
                            boolean globalPhone = AppUtils.getDisplayType() != 1;
                            if (globalPhone) {
                                SpannableString description = AppUtils.toSpannable(
                                    k1(R.string.SENTENCE_pairing_procedure_description), 0, 40);
                                if (description != null) {
                                    emptyDescriptionView.setText(description);
                                } else {
                                    emptyDescriptionView.setText(R.string.SENTENCE_pairing_procedure_description);
                                }
                            } else {
                                emptyDescriptionView.setText(R.string.SENTENCE_pairing_procedure_description);
                            }
                            awaitingInitialLoad = false;
                        }
                    }
                    // The menu may not exist yet on the first load, in which case
                    // onCreateOptionsMenu sets visibility instead.
                    if (optionsMenu != null)
                        updateSortMenu();
                    
                    FragmentManager fragMgr =
                        getActivity().getSupportFragmentManager();
                    // An open change fragment is told to refresh its day and time data after the
                    // tracker rows change.
                    if (fragMgr.findFragmentByTag("trckrchgfrgter") != null) {
                        changeFragment.refreshAllowedDayTime();
                    }
                    break;
            }
        }
    }

    @Override
    public void onRightButtonClick(int requestCode) {
        if (getContext() == null)
            return;
        if (getActivity() == null)
            return;
        if (requestCode == 11 && !TextUtils.isEmpty(pendingSmsNumber)) {
            String message =
                // Invitation message to the counterpart tracker user
                k1(R.string.SENTENCE_Invitation_message_to_counterpart_tracker_user) + 
                "\n\n" +
                k1(R.string.geofamily_app_package_shorten_url);
            // The smsto scheme addresses an SMS app, and sms_body is the extra those apps read for
            // the message text.
            String smsNumber = "smsto:" + pendingSmsNumber;
            Intent smsIntent = 
                new Intent(Intent.ACTION_SENDTO, Uri.parse(smsNumber));
            smsIntent.putExtra("sms_body", message);
            try {
                startActivity(smsIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                CustomToast.showLong(
                    getContext().getApplicationContext(), 
                    // There are no other apps that support this feature.
                    getString(R.string.There_are_no_other_apps_that_support_the_featureD));
            }
            pendingSmsNumber = null;
        }
    }
    
    @Override
    public void onDialogDismissed(int requestCode) {
        if (getActivity() == null)
            return;
        switch (requestCode) {
            case 3:
                billingDialog = null;
                if (billingHelper.purchasesBySku.size() == 0) {
                    if (billingHelper.billingClient.isReady()) {
                        billingHelper.queryPurchases();
                    }
                }
                break;
        }
    }

    @Override
    public void onPositive(int requestCode) {
        if (getActivity() == null)
            return;
        switch (requestCode) {
            case 3:
                billingDialog = null;
                if (billingHelper.purchasesBySku.size() == 0) {
                    if (billingHelper.billingClient.isReady()) {
                        billingHelper.queryPurchases();
                    }
                }
                break;
        }
    }
    
    @SuppressLint("HardwareIds")
    private TrackerItem buildTrackerItem() {
        if (!listLoaded)
            return null;
        if (!AppUtils.isAutoTimeEnabled(J0())) {
            AppUtils.showOkDialog(getContext(), getString(R.string.Alert),
                // Automatic date and time
                k1(R.string.Please_activate_BAutomatic_date_and_timeB_setting_in_the_BSettingsB_of_your_smartphone_before_proceedingD));
            return null;
        }
        
        int[] normalTimeIntervals = 
            getResources().getIntArray(R.array.normalTimeIntervalValueSet);
        // metres
        int[] minimumMovementMeters =
            getResources().getIntArray(R.array.minMovementMeterValueSet);
        
        int[] sosTimeIntervals =
            getResources().getIntArray(R.array.sosTimeIntervalValueSet);
        
        int[] sosPriorityWaitingTimes =
            getResources().getIntArray(R.array.sosPriWaitingTimeValueSet);
        int[] zoneRadiusmeter =
            getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
        
        MyApplication application =
            (MyApplication) J0().getApplicationContext();
        
        BillingData billingData = new BillingData(0, "", "", 1);
        AllowedDayTime allowedDayTime =
            new AllowedDayTime(
                127,
                0L, TimeUnit.HOURS.toMillis(24L));
            
        TrackerItem tracker;

        try {
            long originalTimeStamp = System.currentTimeMillis();
            long timeDiff = originalTimeStamp - Long.parseLong(application.getCreatedTimestamp());
            String keyPhrase = application.getUsername();
            String expiryTimeStamp;
            // The first tracker within 14 days of account creation gets the rest of those days: an
            // account created 5 days ago gives gap 9 days, expiry now plus 9 days and status 0.
            // Any later tracker, or any tracker after 14 days, gets status 1 and an expiry of now.
            if (timeDiff < TimeUnit.DAYS.toMillis(14L)) {
                switch (trackerCount) {
                    case 0:
                        // The first tracker keeps the rest of the 14 days since sign-up.
                        long gap = TimeUnit.DAYS.toMillis(14L) - timeDiff;
                        billingData.setStatus(0);
                        expiryTimeStamp = String.valueOf(originalTimeStamp + gap);
                        break;
                    default:
                        billingData.setStatus(1);
                        expiryTimeStamp = String.valueOf(originalTimeStamp);
                        break;
                }
            } else {
                billingData.setStatus(1);
                expiryTimeStamp = String.valueOf(originalTimeStamp);
            }
            // The expiry is stored encrypted with the username as key.
            expiryTimeStamp = CipherUtils.encrypt(keyPhrase, expiryTimeStamp);
            billingData.setExpiryTimeStampStr(expiryTimeStamp);
            
            // The home zone and all three permission and alarm zones start empty with the same
            // default radius.
            CircularZone homeZone = new CircularZone("", zoneRadiusmeter[10]);
            
            ArrayList<CircularZone> permissionZones = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                permissionZones.add(i, new CircularZone("", zoneRadiusmeter[10]));
            }
            
            ArrayList<CircularZone> alarmZones = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                alarmZones.add(i, new CircularZone("", zoneRadiusmeter[10]));
            }
            SosPriorityScheme sosPriorityScheme;
            ArrayList<SosPriorityEntity> sosPriorities = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                if (i == 0) {
                    boolean permissionGranted = false;
                    // Above API 29 the own number needs READ_PHONE_NUMBERS; older releases use
                    // READ_PHONE_STATE. A result of 0 is PERMISSION_GRANTED.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        permissionGranted = 
                        androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                            "android.permission.READ_PHONE_NUMBERS") == 0;
                    } else {
                        permissionGranted =
                        androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                            "android.permission.READ_PHONE_STATE") == 0;
                    }

                    if (permissionGranted) {
                        String number = "";
                        try {
                            if (AppUtils.isSimReady(J0())) {
                                TelephonyManager manager = (TelephonyManager) 
                                    J0().getSystemService(Context.TELEPHONY_SERVICE);
                                String line1Number;
                                String countryCode;
                                if (manager != null) {
                                    line1Number = manager.getLine1Number();
                                    countryCode = manager.getSimCountryIso();
                                } else {
                                    countryCode = "";
                                    line1Number = "";
                                }
                                // Both the SIM line number and its country are needed to format
                                // the number in E.164.
                                if (!TextUtils.isEmpty(line1Number) && !TextUtils.isEmpty(countryCode)) {
                                    number = AppUtils.formatPhoneE164(
                                        getContext(),
                                        line1Number,
                                        countryCode);
                                }
                            }
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } finally {
                            // Runs even after a SecurityException, so the first SOS slot is always
                            // added: with a valid global number it is named as the user's own
                            // number, otherwise it is left empty.
                            String name;
                            if (!TextUtils.isEmpty(number)
                                && PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                                name = C0().getString(R.string.My_Phone_Number);
                            } else {
                                number = "";
                                name = "";
                            }
                            sosPriorities.add(i, new SosPriorityEntity(
                                name, number, 1
                            ));
                        }
                    } else {
                        sosPriorities.add(i, new SosPriorityEntity(
                            "", "", 1
                        ));
                    }
                } else {
                    sosPriorities.add(i, new SosPriorityEntity(
                        "", "", 1
                    ));
                }
            }
            
            // The SOS scheme takes the first interval value and the third waiting time value from
            // their resource arrays.
            sosPriorityScheme = new SosPriorityScheme(
                sosTimeIntervals[0], 
                sosPriorityWaitingTimes[2], 
                sosPriorities);
            
            tracker = 
                new TrackerItem(
                    "",
                    "",
                    "",
                    "",
                    "",
                    keyPhrase,
                    "",
                    1,
                    normalTimeIntervals[1],
                    minimumMovementMeters[2],
                    1,
                    0L,
                    0,
                    0,
                    0,
                    billingData,
                    allowedDayTime,
                    homeZone,
                    permissionZones,
                    alarmZones,
                    sosPriorityScheme);
        } catch (Exception e) {
            e.printStackTrace();
            tracker = null;
        }
        
        return tracker;
    }
    
    @Override
    public void onTrackerSaved(TrackerItem tracker) {
        if (getContext() == null) 
            return;

        ParseDotComApi2 api = new ParseDotComApi2();
        try {
            progressBar.setVisibility(View.VISIBLE);
            purchaseInProgress = true;
            MyApplication application =
                (MyApplication) J0().getApplicationContext();
            String ctrlUser = application.getAuthToken();
            String trckrId = application.getUserObjectId();
            api.createTrackerRemotely(J0(), ctrlUser, trckrId, tracker, true);
        } catch (Exception e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            purchaseInProgress = false;
        }
    }

    @Override
    public void onTrackerUpdated(int requestCode, TrackerItem tracker) {
        if (getContext() == null) 
            return;

        ParseDotComApi2 api = new ParseDotComApi2();
        try {
            MyApplication application =
                (MyApplication) J0().getApplicationContext();
            String ctrlUser = application.getAuthToken();
            purchaseInProgress = true;
            api.saveTrackerRemotely(J0(), ctrlUser, tracker, true, true, false);
        } catch (Exception e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            purchaseInProgress = false;
        }
    }

    @Override
    public void onExtendService(int requestCode, TrackerItem tracker) {
        if (!AppUtils.isNetworkAvailable(getContext())) {
            CustomToast.showLong(getContext().getApplicationContext(),
                // Network problem.
                getString(R.string.Network_connection_problemD_Try_again_laterD));
            clearPendingAction();
            return;
        }
        if (!AppUtils.isAutoTimeEnabled(J0())) {
            AppUtils.showOkDialog(getContext(), getString(R.string.Alert),
                // Automatic date and time
                k1(R.string.Please_activate_BAutomatic_date_and_timeB_setting_in_the_BSettingsB_of_your_smartphone_before_proceedingD));
            clearPendingAction();
            return;
        }
        if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) != 0) {
            AppUtils.showOkDialog(getContext(), getString(R.string.Alert),
                // Need to install Google Play Services.
                getString(R.string.Google_Play_Services_must_be_installedD));
            clearPendingAction();
            return;
        }
        if (!billingHelper.billingClient.isReady()) {
            billingHelper.reconnect();
            clearPendingAction();
            return;
        }
        selectedTracker = new TrackerItem(tracker);
        try {
            long expiryTimeStamp = Long.parseLong(
                CipherUtils.decrypt(
                    selectedTracker.ctrlUsername,
                    selectedTracker.billingData.getExpiryTimeStampStr()));
            // Rows may be null for products whose details have not arrived yet.
            ArrayList<SkuProductItemDetail> products = billingHelper.getSkuProductItems();
            FragmentManager fragMgr =
                getActivity().getSupportFragmentManager();
            if (fragMgr.findFragmentByTag("PRCHSPRDTDLGTGSE") == null) {
                purchaseDialog =
                    PurchaseProductsDialogFragment.newInstance(1, expiryTimeStamp, products);
                purchaseDialog.show(fragMgr, "PRCHSPRDTDLGTGSE");
            }
        } catch (Exception e) {
            e.printStackTrace();
            clearPendingAction();
        }
    }

    @Override
    public void onDeleteTracker(int requestCode, TrackerItem tracker) {
        if (deletePosition != -1) {
            deletePosition = -1;
            deleteItem = null;
        }
        showAlertDialog(this, 1,
            R.string.Confirm_Delete,
            R.string.Are_you_sure_you_want_to_delete_and_unpair_the_trackerQ,
            R.string.Button_DELETE,
            R.string.Button_CANCEL);
        deletePosition = requestCode;
        deleteItem = new TrackerItem(tracker);
    }

    @Override
    public void onTrackerClick(int requestCode, TrackerItem tracker) {
        adapter.getItemId(requestCode);
        onEditTracker(requestCode, tracker);
    }
    
    @Override
    public void onEditTracker(int requestCode, TrackerItem tracker) {
        if (getActivity() == null)
            return;
        boolean servicePeriodExpired = false;
        try {
            servicePeriodExpired = tracker.isServicePeriodExpired();
        } catch (Exception e) {
            e.printStackTrace();
            servicePeriodExpired = false;
        }
        
        if (tracker.billingData.getPairingState() == 2) {
            // You can no longer set it up because the tracker user has withdrawn the account.
            AppUtils.showOkDialog(getContext(), getString(R.string.Alert),
                getString(R.string.You_can_no_longer_set_it_up_because_the_tracker_user_has_withdrawn_the_accountD));
            return;
        }

        if (servicePeriodExpired) {
            if (extendPosition != -1) {
                clearPendingAction();
            }
            showAlertDialog(this, 4,
                R.string.Confirm,
                // The service period for the tracker has expired.
                // Please extend the service period by using the "EXTEND" button first.
                R.string.The_service_period_for_the_tracker_has_expiredD_Please_extend_the_service_period_by_using_the_BEXTENDB_button_firstD,
                R.string.Button_EXTEND,
                0);
            extendPosition = requestCode;
            extendItem = new TrackerItem(tracker);
        } else {
            selectedTracker = new TrackerItem(tracker);
            changeFragment =
                TrackerChangeFragment.newInstance(
                    2,
                    requestCode,
                    selectedTracker);
            changeFragment.setTargetFragment(
                TrackerListFragment.this, 2);
            FragmentManager fragMgr =
                getActivity().getSupportFragmentManager();
            if (fragMgr
                .findFragmentByTag("trckrchgfrgter") == null) {
                fragmentState = 0;
                FrameLayout container = (FrameLayout) C0()
                    .findViewById(R.id.FRAGMENT_CONTAINER_ID);
                fragMgr.beginTransaction()
                    .add(container.getId(), 
                        changeFragment, 
                        "trckrchgfrgter")
                    .addToBackStack(null)
                    .commit();
                changeMode = 2;
            }
        }
    }

    /**
     * Clears a pending extend, called from every exit of onExtendService that does not open the
     * product dialog.
     */
    private void clearPendingAction() {
        if (extendPosition != -1) {
            extendPosition = -1;
            extendItem = null;
        }
    }

    @Override
    public void onCancel(int rId) {
    }

    /**
     * Adds the dialog through a transaction committed with state loss allowed, so it can be shown
     * from event handlers even after the activity has saved its state.
     */
    private void showAlertDialog(AlertDialogFragment.DialogActionListener listener, int requestCode,
        int title, int message, int positiveText, int negativeText) {
        AlertDialogFragment newDialog =
            AlertDialogFragment.newResourceDialog(
            listener,
            requestCode,
            title,
            message,
            positiveText,
            negativeText);

        FragmentTransaction transaction =
            getActivity().getSupportFragmentManager().beginTransaction();

        transaction.add(newDialog, "frldgldtrlagat");

        transaction.commitAllowingStateLoss();
    }

    /**
     * Returns the dialog so callers can keep a reference; the tag lets onViewCreated find it again
     * after recreation.
     */
    private DialogFragment showRotateDialog(String dlgTag, int requestCode, String title, String message,
        String positiveText, String negativeText) {
        RotateFreeAlertDialogFragment newDialog =
            RotateFreeAlertDialogFragment.newTextInstance(
            requestCode,
            title,
            message,
            positiveText,
            negativeText);

        FragmentManager fragMgr =
            getActivity().getSupportFragmentManager();

        FragmentTransaction transaction =
            fragMgr.beginTransaction();

        transaction.add(newDialog, dlgTag);

        transaction.commitAllowingStateLoss();
        
        return newDialog;
    }

    @Override
    public void onNegative(int rId) {
        C0();
    }

    // Fragment's getActivity(), getContext(), getString(int) under the names the shrunk build gave them.
    androidx.fragment.app.FragmentActivity C0() {
        return getActivity();
    }

    /**
     * Null once the fragment is detached, which is why the billing callbacks return early when
     * this is null.
     */
    android.content.Context J0() {
        return getContext();
    }

    String k1(int resId) {
        return getString(resId);
    }
}
