package com.solrozo.qcm.utils;

import hashing.Hasher;

/**
 * Keys derived from names.
 */
public final class KeyUtils {
    private KeyUtils() {
    }

    /** The encryption key of what is written for an app: the SHA-256 of its name with a fixed prefix. */
    public static String getEncryptionKey(String appName) {
        try {
            return Hasher.hash(("activation_codes:" + appName).getBytes());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
