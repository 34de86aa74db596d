// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener (Play billing 4.0.0).
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
