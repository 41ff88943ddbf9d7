// Stand-in for Google Play Billing's com.android.billingclient.api.SkuDetails (not served by any registry
// here): the store listing of one product, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    /**
     * Accepts JSON with an empty or missing productId, unlike the library, whose constructor then
     * throws IllegalArgumentException.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getOriginalJson() {
        return originalJson;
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

    public String getSubscriptionPeriod() {
        return json.optString("subscriptionPeriod");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getType() {
        return json.optString("type");
    }
}
