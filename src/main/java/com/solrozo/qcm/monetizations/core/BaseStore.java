package com.solrozo.qcm.monetizations.core;

import android.content.Context;

import java.lang.reflect.Type;

import app.cache.ImmediatePromise;
import hashing.Hasher;
import promise.Promise;

/**
 * A secure store of a shop: values kept encrypted under keys, and the reference of the app
 * distribution the store writes for.
 */
public abstract class BaseStore extends SecureStorage {
    static final String KEY_DISTRIBUTION_REFERENCE = "app_distribution_reference";

    protected BaseStore(Context context, String storeName) {
        super(context, storeName);
    }

    /** The database key of an app's entries: a digest of its name. */
    public static String buildNodeKey(String appName) {
        try {
            return Hasher.hash(String.valueOf(appName).getBytes());
        } catch (Exception e) {
            return String.valueOf(String.valueOf(appName).hashCode());
        }
    }

    public void setAppDistributionReference(String reference, boolean async) {
        if (async) putAsync(KEY_DISTRIBUTION_REFERENCE, reference);
        else putSafe(KEY_DISTRIBUTION_REFERENCE, reference);
    }

    public String getAppDistributionReference() {
        return getString2(KEY_DISTRIBUTION_REFERENCE);
    }

    /** Keeps the value (null removes it). */
    public boolean setValue(String key, Object value) {
        return putSafe(key, value);
    }

    public boolean saveValue(String key, Object value) {
        return setValue(key, value);
    }

    public boolean hasValue(String key) {
        return contains(key);
    }

    /** The value kept under the key, read as that type (a promise settled at once). */
    public Promise readValue(String key, Type type) {
        try {
            String json = getString2(key);
            return ImmediatePromise.resolved(json == null ? null : new com.google.gson.Gson().fromJson(json, type));
        } catch (RuntimeException e) {
            return ImmediatePromise.failed(e);
        }
    }
}
