// Stand-in for Google Play Billing's com.android.billingclient.api.SkuDetailsParams (not served by any registry
// here): the product ids and product type of a details query.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
    private final List<String> skusList;
    private final String skuType;

    private SkuDetailsParams(List<String> skusList, String skuType) {
        this.skusList = skusList;
        this.skuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public String getSkuType() {
        return skuType;
    }

    public static final class Builder {
        private List<String> skusList = new ArrayList<>();
        private String skuType;

        public Builder setSkusList(List<String> skusList) {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            this.skuType = type;
            return this;
        }

        /**
         * Builds even with no type set, leaving it null, unlike Play Billing, whose build() throws
         * IllegalArgumentException when the type is missing.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(skusList, skuType);
        }
    }
}
