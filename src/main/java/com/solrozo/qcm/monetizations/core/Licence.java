package com.solrozo.qcm.monetizations.core;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.quasatro.core.utils.Bundle;

/**
 * The licence of an activation code, as the activation screen shows it (see {@link Monetization}).
 */
public class Licence extends Monetization {

    public Bundle getData() {
        return getExtras();
    }

    /** Null for empty or unreadable text. */
    public static Licence fromJson(String json) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            return new Gson().fromJson(json, Licence.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
