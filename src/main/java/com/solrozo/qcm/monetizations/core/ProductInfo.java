package com.solrozo.qcm.monetizations.core;

import com.android.billingclient.api.SkuDetails;

/**
 * A store product with its billing details, as the shop uses it: the amount paid, the number of
 * items it holds (the codes of a pack: the product info's label, e.g. "10") and the texts.
 */
public class ProductInfo extends ProductItem {

    public ProductInfo(ProductItem.ProductInfo info, SkuDetails skuDetails) {
        super(info, skuDetails);
    }

    public ProductInfo(ProductItem item) {
        super(item.info, item.skuDetails);
    }

    /** How many items the product holds (1 when its label gives no number). */
    public float getContentLength() {
        try {
            return info.label != null ? Float.parseFloat(info.label) : 1f;
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    public String getDisplayablePrice() {
        return skuDetails != null ? skuDetails.getPrice() : null;
    }

    public String getShortDescription() {
        return getTitle();
    }

    public String getSubDescription() {
        return getSubtitle();
    }
}
