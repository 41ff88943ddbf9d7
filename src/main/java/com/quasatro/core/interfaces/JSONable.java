package com.quasatro.core.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that can be written as a JSON object.
 */
public interface JSONable {
    JSONObject toJson() throws JSONException;
}
