// Stand-in for com.android.billingclient.api.SkuDetails (Play billing 4.0.0): product details read
// from their JSON, as in the library.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only price and sku getters are kept; the library's getType(), getTitle() and getDescription()
 * are missing here.
 */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
        if (json.optString("productId").isEmpty()) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getSku() {
        return json.optString("productId");
    }
}
