/*
 * Combines a product's store details (SkuDetails) with locally supplied display data (ProductInfo)
 * into a SelectableItem. Title and subtitle prefer ProductInfo and fall back to the store's title
 * and description. The label prefers the store's subscription period and falls back to
 * ProductInfo's fallbackLabel. Price, currency and amount come only from the store details.
 */
package com.solrozo.qcm.monetizations.core;

import com.android.billingclient.api.SkuDetails;
import app.items.SelectableItem;

import utils.IconUtils;

public class ProductItem implements SelectableItem {
    /**
     * May be null; the getters that check it then return null, or 0 for getAmount.
     */
    public final SkuDetails skuDetails;
    /**
     * Read without a null check by the title, subtitle, label, text and icon getters.
     */
    public final ProductInfo info;

    public ProductItem(ProductInfo info, SkuDetails skuDetails) {
        this.info = info;
        this.skuDetails = skuDetails;
    }

    /**
     * Divides the micros by 1E06, so 1990000 gives 1.99. Any decimal point then becomes a comma,
     * turning 1.99 into 1,99. Requires non-null skuDetails.
     */
    public String getPrice() {
        return IconUtils.format(skuDetails.getPriceAmountMicros() / 1E06).replace(".", ",");
    }

    public String getSku() {
        return skuDetails != null ? skuDetails.getSku() : null;
    }

    public String getCurrency() {
        if (skuDetails == null) {
            return null;
        }

        // Takes the last whitespace-separated token of the price, so "4,99 €" gives "€". Without
        // whitespace, the currency code is returned instead.
        String[] parts = skuDetails.getPrice().split("\\s");
        if (parts.length < 2) {
            return skuDetails.getPriceCurrencyCode();
        } else {
            return parts[parts.length - 1];
        }
    }

    /** The ISO code of the price's currency. */
    public String getCurrencyCode() {
        return skuDetails != null ? skuDetails.getPriceCurrencyCode() : null;
    }

    public String getSubtitle() {
        return info.subtitle != null ? info.subtitle : skuDetails != null ? skuDetails.getDescription() : null;
    }

    /**
     * Example: a subscription with period P1M shows P1M; when the period is null or empty,
     * fallbackLabel is shown instead.
     */
    public String getLabel() {
        final String label = skuDetails != null ? skuDetails.getSubscriptionPeriod() : null;
        return label != null && label.length() != 0 ? label : info.fallbackLabel;
    }

    public String getSkuTitle() {
        return skuDetails != null ? skuDetails.getType() : null;
    }

    /** The store type of the product ("subs" or "inapp"), as getSkuTitle. */
    public String getSkuType() {
        return getSkuTitle();
    }

    /** The price as a number (1.99 for 1990000 micros); 0 without store details. */
    public float getAmount() {
        return skuDetails != null ? skuDetails.getPriceAmountMicros() / 1e6f : 0f;
    }

    public String getId() {
        return getSku();
    }

    public String getFeature() {
        return getSkuTitle();
    }

    public String getPromotion() {
        return info.promotion;
    }

    public String getCaption() {
        return info.caption;
    }

    @Override
    public String getDescription() {
        return info.description;
    }

    /**
     * Text is preferred over a resource id. An id is returned as its decimal string, so callers
     * cannot tell the two kinds apart from the value alone.
     */
    @Override
    public String getIconUri() {
        CharSequence text = info.getIconText();
        if (text != null) {
            return text.toString();
        }

        Integer rid = info.getIconResId();
        if (rid != null) {
            return rid.toString();
        }

        return null;
    }

    @Override
    public String getTitle() {
        return info.title != null ? info.title : skuDetails != null ? skuDetails.getTitle() : null;
    }

    /**
     * Holds the display data for one SKU; sku is the key SkuDetailsQueryTask matches store details
     * on.
     */
    public static class ProductInfo {
        public final String sku;
        public final String label;
        public final String fallbackLabel;
        public final String title;
        public final String subtitle;
        public final String description;
        public final String promotion;
        public final String caption;
        public final String tag;
        /**
         * An Integer resource id or a CharSequence; any other object yields neither an id nor
         * text.
         */
        final Object icon;

        /**
         * Short form with no icon and no fallbackLabel; the arguments keep the long form's order.
         */
        public ProductInfo(String sku, String label, String title, String tag, String subtitle, String description, String promotion, String caption) {
            this(sku, label, title, tag, subtitle, description, promotion, caption, null, null);
        }

        public ProductInfo(String sku, String label, String title, String tag, String subtitle, String description, String promotion, String caption, Object icon, String fallbackLabel) {
            this.sku = sku;
            this.label = label;
            this.title = title;
            this.tag = tag;
            this.subtitle = subtitle;
            this.description = description;
            this.promotion = promotion;
            this.caption = caption;
            this.icon = icon;
            this.fallbackLabel = fallbackLabel;
        }

        public Object getIcon() {
            return icon;
        }

        public Integer getIconResId() {
            return icon != null && icon instanceof Integer ? (Integer) icon : null;
        }

        public CharSequence getIconText() {
            // Returns a String copy of the text, not the original CharSequence.
            return icon != null && icon instanceof CharSequence ? icon.toString() : null;
        }

    }
}
