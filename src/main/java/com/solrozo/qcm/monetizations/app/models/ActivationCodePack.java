/*
 * Presents a billing ProductInfo as a ShopProduct for an activation code pack, forwarding nearly
 * every getter to it. Two getters add fallbacks: a null description falls back to the short
 * description, and a locally kept icon URI, taken from the product's info icon or passed in,
 * overrides the billing product's own.
 */
package com.solrozo.qcm.monetizations.app.models;

import com.solrozo.qcm.monetizations.core.ProductInfo;
import com.solrozo.qcm.monetizations.core.ShopProduct;

public class ActivationCodePack implements ShopProduct {

    final ProductInfo billingProduct;
    final String iconUri;

    public ActivationCodePack(ProductInfo billingProduct) {
        // billingProduct must be non-null here, since its info field is read before the other
        // constructor runs.
        this(billingProduct, billingProduct.info.getIcon());
    }

    public ActivationCodePack(ProductInfo billingProduct, Object iconUri) {
        this.billingProduct = billingProduct;
        // Any icon object is kept as its toString form; null leaves getIconUri to use the billing
        // product's URI.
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
