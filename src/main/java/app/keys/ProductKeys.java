package app.keys;

import app.cache.NullableParcelable;

/**
 * The store product that unlocks a premium feature: "feature_access_" + feature, followed by the
 * feature's value when one is given (the qcm type of "qcm_type": feature_access_qcm_type_open).
 */
public final class ProductKeys {
    public static final String PREFIX = "feature_access_";

    private ProductKeys() {
    }

    public static String keyFor(String feature, NullableParcelable extra) {
        Object value = extra != null ? extra.getValue() : null;
        return PREFIX + feature + (value != null && !String.valueOf(value).isEmpty() ? "_" + value : "");
    }
}
