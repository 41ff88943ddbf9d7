/*
 * Wraps a billing ProductInfo as a ShopProduct for a premium feature, delegating price, currency,
 * SKU, title and size to it. A null billing description falls back to the short description, and
 * an icon given at construction, or read from the product's info, takes precedence over the
 * billing product's icon URI.
 */
package com.solrozo.qcm.monetizations.app.models;

import com.solrozo.qcm.monetizations.core.ProductInfo;
import com.solrozo.qcm.monetizations.core.ShopProduct;

public class PremiumFeatureProduct implements ShopProduct {

    final ProductInfo billingProduct;
    final String iconUri;

    public PremiumFeatureProduct(ProductInfo billingProduct) {
        // Reads billingProduct.info directly, so a null billing product fails here with a
        // NullPointerException.
        this(billingProduct, billingProduct.info.getIcon());
    }

    public PremiumFeatureProduct(ProductInfo billingProduct, Object iconUri) {
        this.billingProduct = billingProduct;
        this.iconUri = iconUri != null ? iconUri.toString():null;
    }

    public float getAmount(){
        return billingProduct.getAmount();
    }

    public ProductInfo getBillingProduct() {
        return billingProduct;
    }

    @Override
    public float getContentLength() {
        return billingProduct.getContentLength();
    }

    @Override
    public String getCurrency() {
        return billingProduct.getCurrency();
    }

    @Override
    public String getDescription() {
        String d = billingProduct.getDescription();
        return d != null ? d : getShortDescription();
    }

    @Override
    public String getDisplayablePrice() {
        return billingProduct.getDisplayablePrice();
    }

    @Override
    public String getIconUri() {
        // Example: built with a null icon, this returns billingProduct.getIconUri(); built with
        // any icon, it returns that icon's string form.
        return iconUri == null ? billingProduct.getIconUri() : iconUri;
    }

    @Override
    public String getShortDescription() {
        return billingProduct.getShortDescription();
    }

    @Override
    public String getSku() {
        return billingProduct.getSku();
    }

    @Override
    public String getSkuType() {
        return billingProduct.getSkuType();
    }

    public String getSubDescription() {
        return billingProduct.getSubDescription();
    }

    @Override
    public String getTitle() {
        return billingProduct.getTitle();
    }
}
