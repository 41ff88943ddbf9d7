package com.solrozo.qcm.monetizations.core;

/**
 * A product of the activation code shop as its list shows it.
 */
public interface ShopProduct {
    float getContentLength();

    String getCurrency();

    String getDescription();

    String getDisplayablePrice();

    String getIconUri();

    String getShortDescription();

    String getSku();

    String getSkuType();

    String getTitle();
}
