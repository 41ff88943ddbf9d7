package com.quasatro.core.utils;

/**
 * A package uri with the password (key) to open it; the key may be null.
 */
public class UriKeyPair {
    final String uriString;
    final String key;

    public UriKeyPair(String uriString, String key) {
        this.uriString = uriString;
        this.key = key;
    }

    public String getUriString() {
        return uriString;
    }

    public String getKey() {
        return key;
    }
}
