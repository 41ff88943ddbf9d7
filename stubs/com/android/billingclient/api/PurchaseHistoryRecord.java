// Stand-in for Google Play Billing's com.android.billingclient.api.PurchaseHistoryRecord (not served by any registry
// here): the latest purchase of one product, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PurchaseHistoryRecord {
    private final String signature;
    private final JSONObject json;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return json.optString("token", json.optString("purchaseToken"));
    }

    public String getSignature() {
        return signature;
    }

    public ArrayList<String> getSkus() {
        return Purchase.skusOf(json);
    }
}
