// Stand-in for com.android.billingclient.api.BillingResult (Play billing 4.0.0).
package com.android.billingclient.api;

/**
 * Carries only the code; the library's result also has a debug message, read with
 * getDebugMessage().
 */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
