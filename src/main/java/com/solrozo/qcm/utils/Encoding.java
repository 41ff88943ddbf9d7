package com.solrozo.qcm.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Text carried as Base64 (URL-safe, no wrap), and back.
 */
public final class Encoding {
    private Encoding() {
    }

    public static String encode(String text) {
        return text == null ? null : Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** The text, or null when the value is not Base64. */
    public static String decode(String encoded) {
        if (encoded == null) return null;
        try {
            return new String(Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
