// Stand-in for com.android.billingclient.api.SkuDetailsResponseListener (Play billing 4.0.0).
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetailsList);
}
