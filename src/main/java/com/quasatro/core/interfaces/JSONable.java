package com.quasatro.core.interfaces;

import org.json.JSONObject;

import java.util.Map;

/**
 * An object that can be written as a JSON object and as a plain map.
 */
public interface JSONable {
    JSONObject toJson();

    Map<String, Object> toMap();
}
