/*
 * Copies the fields of a Play Billing purchase history entry at construction and can rebuild a
 * PurchaseInfo from them. It assembles purchase JSON and passes it, with the stored signature, to
 * the Purchase constructor. The tag given at construction is carried through to the rebuilt
 * PurchaseInfo.
 */
package com.solrozo.qcm.monetizations.core;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseRecord {

    private final List skus;
    private final long purchaseTime;
    private final String signature;
    private final String purchaseToken;
    private final String developerPayload;
    private final String tag;

    PurchaseRecord(PurchaseHistoryRecord record, String tag) {
        this.tag = tag;
        skus = record.getSkus();
        purchaseTime = record.getPurchaseTime();
        signature = record.getSignature();
        purchaseToken = record.getPurchaseToken();
        developerPayload = record.getPurchaseToken();
    }

    /**
     * Any exception while building the JSON or the Purchase is swallowed and null is returned, so
     * callers must check the result.
     */
    public PurchaseInfo toPurchase(){
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray productIds = new JSONArray();
            // A null SKU list still writes the productId key, as an empty array.
            if (skus != null) for (Object p : skus) {
                productIds.put((String) p);
            }
            jsonObject.put("productId", productIds);
            jsonObject.put("purchaseTime", purchaseTime);
            jsonObject.put("purchaseToken", purchaseToken);
            jsonObject.put("developerPayload", developerPayload);
            Purchase purchase = new Purchase(jsonObject.toString(), signature);
            return new PurchaseInfo(purchase, tag);
        } catch (Exception e) {
        }
        return null;
    }

    public String getFirstSku() {
        return skus == null || skus.isEmpty() ? null : (String) skus.get(0);
    }

}
