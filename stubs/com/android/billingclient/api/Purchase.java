// Stand-in for Google Play Billing's com.android.billingclient.api.Purchase (not served by any registry
// here): one purchase, read from the JSON the store signed.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String account = json.optString("obfuscatedAccountId", null), profile = json.optString("obfuscatedProfileId", null);
        return account == null && profile == null ? null : new AccountIdentifiers(account, profile);
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /** The store writes 0 for a completed purchase and 4 for a pending one. */
    public int getPurchaseState() {
        return json.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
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
        return skusOf(json);
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", true);
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }

    static ArrayList<String> skusOf(JSONObject json) {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray array = json.optJSONArray("productIds");
        if (array == null) array = json.optJSONArray("productId");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) skus.add(array.optString(i));
        } else if (json.has("productId")) {
            skus.add(json.optString("productId"));
        }
        return skus;
    }
}
