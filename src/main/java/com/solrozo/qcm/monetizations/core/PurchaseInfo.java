package com.solrozo.qcm.monetizations.core;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Wraps a billing Purchase with a caller-chosen tag; every getter reads straight through to it.
 */
public class PurchaseInfo {
    Purchase purchase;
    String tag;

    PurchaseInfo(Purchase purchase, String tag) {
        this.purchase = purchase;
        this.tag = tag;
    }

    /**
     * Returns the first element of the purchase's list, or null when that list is empty.
     */
    public static String firstSku(Purchase purchase) {
        List l = purchase.i();
        return l.isEmpty() ? null : (String) l.get(0);
    }

    public String getOrderId() {
        return purchase.c();
    }
    public String getPackageName(){
        return purchase.b();
    }
    public String getSku() {
        return firstSku(purchase);
    }
    long getPurchaseTime() {
        return purchase.f();
    }
    public String getPurchaseToken() {
        return purchase.g();
    }
    public String getDeveloperPayload() {
        return purchase.h();
    }
    public String getTag() {
        return tag;
    }


    public boolean isAutoRenewing() {
        return purchase.k();
    }
}
