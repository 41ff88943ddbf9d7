/*
 * Wraps a Play Billing Purchase together with a caller-supplied tag and exposes selected purchase
 * fields through getters that forward to the wrapped object. PurchaseRecord builds instances of it
 * from purchase history entries.
 */
package com.solrozo.qcm.monetizations.core;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class PurchaseInfo {
    Purchase purchase;
    String tag;

    PurchaseInfo(Purchase purchase, String tag) {
        this.purchase = purchase;
        this.tag = tag;
    }

    /**
     * Returns the first SKU of the purchase, or null when its SKU list is empty; a purchase with
     * several SKUs is reduced to its first one.
     */
    public static String firstSku(Purchase purchase) {
        List l = purchase.getSkus();
        return l.isEmpty() ? null : (String) l.get(0);
    }

    public String getOrderId() {
        return purchase.getOrderId();
    }
    public String getPackageName(){
        return purchase.getDeveloperPayload();
    }
    public String getSku() {
        return firstSku(purchase);
    }
    long getPurchaseTime() {
        return purchase.getPurchaseTime();
    }
    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }
    public String getDeveloperPayload() {
        return purchase.getSignature();
    }
    public String getTag() {
        return tag;
    }


    public boolean isAutoRenewing() {
        return purchase.isAutoRenewing();
    }
}
