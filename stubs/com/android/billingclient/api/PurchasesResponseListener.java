// Stand-in for com.android.billingclient.api.PurchasesResponseListener (Play billing 4.0.0).
package com.android.billingclient.api;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
