package com.solrozo.qcm.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON text to JSONObject.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    /** The object of that text, or null when it is not a JSON object. */
    public static JSONObject parse(String json) {
        if (json == null) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
