package com.solrozo.qcm.monetizations.core;

import com.google.gson.Gson;
import com.quasatro.core.utils.Bundle;

import java.util.Map;

/**
 * A licence the licence server gave for an activation code: the code, when it was activated and
 * when it ends, and the server's extra data ("flags": 2 the licence must end when refused later,
 * 4 it may run offline). Written and read back as JSON.
 */
public class Monetization {
    public String code;
    public String sku;
    public String deviceId;
    public String packageName;
    public long activatedAt;
    public long expiresAt;
    public Map<String, Object> extras;

    public Bundle getExtras() {
        return extras != null ? new Bundle(extras) : new Bundle();
    }

    public boolean isExpired() {
        return expiresAt <= System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
