// Stand-in for com.android.billingclient.api.BillingClient (Play billing 4.0.0). There is no
// billing service here: the store answers unpaid. A product query is answered with the products
// asked for, of the type asked, each priced 0 in the currency of the device's locale (there is no
// price list here); every purchase flow ends unbought (USER_CANCELED). Only a test's own call,
// StandIn.markBought, makes the next flow for an item end bought; the store then owns that
// purchase until it is consumed. Listeners are called on the main thread, as the library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Only the calls this stub serves are declared; the library's client also has others, such as
 * acknowledgePurchase and isFeatureSupported.
 */
public abstract class BillingClient {

    /**
     * Only four of the library's response codes are defined here, with the same values as in the
     * library.
     */
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    /**
     * Only INAPP is defined here; the library's SkuType also has SUBS, and queryPurchasesAsync
     * here answers any type but INAPP with an empty list.
     */
    public @interface SkuType {
        String INAPP = "inapp";
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract void consumeAsync(ConsumeParams consumeParams, ConsumeResponseListener listener);

    public abstract void endConnection();

    public abstract boolean isReady();

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void queryPurchasesAsync(String skuType, PurchasesResponseListener listener);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract void startConnection(BillingClientStateListener listener);

    public static final class Builder {
        private final Context context;
        private boolean pendingPurchasesEnabled;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled. Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder.");
            }
            return new StandInClient(listener);
        }
    }

    /** Stand-in only, for tests: what a test has made bought, and the purchases the store holds. */
    public static final class StandIn {
        private static final Set<String> BOUGHT_IN_NEXT_FLOW = new HashSet<>();
        private static final List<Purchase> OWNED = new ArrayList<>();
        private static int orderCount;

        private StandIn() {
        }

        /** The next purchase flow for this sku ends bought, with the ids the flow was started with. */
        public static synchronized void markBought(String sku) {
            BOUGHT_IN_NEXT_FLOW.add(sku);
        }

        /** Back to the unpaid store that holds no purchases. */
        public static synchronized void reset() {
            BOUGHT_IN_NEXT_FLOW.clear();
            OWNED.clear();
        }

        /** The products asked for, of the type asked, each priced 0 in the locale's currency. */
        static List<SkuDetails> products(String type, List<String> skus) {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            List<SkuDetails> found = new ArrayList<>();
            try {
                for (String sku : skus) {
                    found.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", type)
                            .put("price", format.format(0)).put("price_amount_micros", 0L)
                            .put("price_currency_code", format.getCurrency().getCurrencyCode()).toString()));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return found;
        }

        static synchronized List<Purchase> owned() {
            return new ArrayList<>(OWNED);
        }

        /** The purchase a flow ends with, or null when it ends unbought. */
        static synchronized Purchase completeFlow(String sku, String accountId, String profileId) {
            if (!BOUGHT_IN_NEXT_FLOW.remove(sku)) {
                return null;
            }
            Purchase purchase = newPurchase(sku, accountId, profileId);
            OWNED.add(purchase);
            return purchase;
        }

        static synchronized boolean consume(String token) {
            for (Purchase p : OWNED) {
                if (p.getPurchaseToken().equals(token)) {
                    OWNED.remove(p);
                    return true;
                }
            }
            return false;
        }

        private static Purchase newPurchase(String sku, String accountId, String profileId) {
            orderCount++;
            try {
                JSONObject json = new JSONObject()
                        .put("orderId", "STANDIN.ORDER." + orderCount)
                        .put("productIds", new JSONArray().put(sku))
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("purchaseToken", "standin-token-" + orderCount + "-" + sku)
                        .put("acknowledged", false);
                if (accountId != null) {
                    json.put("obfuscatedAccountId", accountId);
                }
                if (profileId != null) {
                    json.put("obfuscatedProfileId", profileId);
                }
                return new Purchase(json.toString(), "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class StandInClient extends BillingClient {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final PurchasesUpdatedListener purchasesUpdatedListener;
        private boolean ready;

        StandInClient(PurchasesUpdatedListener listener) {
            this.purchasesUpdatedListener = listener;
        }

        private static BillingResult result(int code) {
            return new BillingResult(code);
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            // Ready at once, before the listener runs, whereas the library is ready only once it
            // has bound to the Play service; this stub also never calls
            // onBillingServiceDisconnected, which the library calls when that connection drops.
            ready = true;
            main.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
        }

        @Override
        public void endConnection() {
            ready = false;
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (!ready) {
                return result(BillingResponseCode.SERVICE_DISCONNECTED);
            }
            // The activity is ignored and no purchase screen is shown, whereas the library opens
            // Play's purchase dialog over it.
            Purchase bought = StandIn.completeFlow(params.getSkuDetails().getSku(),
                    params.getObfuscatedAccountId(), params.getObfuscatedProfileId());
            main.post(() -> {
                if (bought != null) {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK),
                            Collections.singletonList(bought));
                } else {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                }
            });
            return result(BillingResponseCode.OK);
        }

        @Override
        public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
            if (!ready) {
                main.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED),
                        Collections.emptyList()));
                return;
            }
            List<Purchase> owned = SkuType.INAPP.equals(skuType) ? StandIn.owned() : new ArrayList<>();
            main.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            if (!ready) {
                main.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null));
                return;
            }
            List<SkuDetails> found = StandIn.products(params.getSkuType(), params.getSkusList());
            main.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
        }

        @Override
        public void consumeAsync(ConsumeParams consumeParams, ConsumeResponseListener listener) {
            String token = consumeParams.getPurchaseToken();
            int code = !ready ? BillingResponseCode.SERVICE_DISCONNECTED
                    : StandIn.consume(token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
            main.post(() -> listener.onConsumeResponse(result(code), token));
        }
    }
}
