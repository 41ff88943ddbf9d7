/*
 * A string-keyed map that reads its values as typed data and writes itself as JSON. fromJson turns
 * org.json objects into nested Bundles and lists. Typed reads first return a value already of the
 * asked type, and otherwise convert it: numbers are parsed from strings, and other types go
 * through a Gson round trip from a JSON tree. getBundle stores the Bundle it converts, so later
 * reads return that same instance. toString writes the map through Gson, and toJson parses that
 * text back.
 */
package com.quasatro.core.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quasatro.core.interfaces.JSONable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A map of named values that writes itself as JSON. Typed reads convert the stored value when it
 * is not of the asked type yet (a map read back from JSON becomes the asked class).
 */
public class Bundle extends LinkedHashMap<String, Object> implements JSONable {
    static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    public Bundle() {
    }

    public Bundle(Map<String, ?> map) {
        // A null map gives an empty bundle rather than failing.
        if (map != null) super.putAll(map);
    }

    /** A Bundle holding the fields of the JSON object, nested objects as Bundles and arrays as lists. */
    public static Bundle fromJson(JSONObject json) {
        Bundle bundle = new Bundle();
        if (json == null) return bundle;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            bundle.put(key, fromJsonValue(json.opt(key)));
        }
        return bundle;
    }

    static Object fromJsonValue(Object value) {
        // JSONObject.NULL is mapped to plain null, so callers never see the org.json sentinel; the
        // key is still put, with a null value.
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) return fromJson((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJsonValue(array.opt(i)));
            return list;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        Object value = get(key);
        if (value == null) return null;
        // Order matters: an instance of the type is returned as is, and String falls back to
        // String.valueOf, so 42 reads as "42". Other types are converted by Gson, which can throw
        // a RuntimeException on values it cannot map.
        if (type.isInstance(value)) return (T) value;
        if (type == String.class) return (T) String.valueOf(value);
        return GSON.fromJson(toJsonTree(value), type);
    }

    public <T> T get(String key, Class<T> type, T defaultValue) {
        try {
            T value = get(key, type);
            return value != null ? value : defaultValue;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Type type) {
        // Plain classes go through the Class overload so the instance and String shortcuts still
        // apply; parameterized types such as List<String> always take the Gson round trip.
        if (type instanceof Class) return (T) get(key, (Class<?>) type);
        Object value = get(key);
        if (value == null) return null;
        return GSON.fromJson(toJsonTree(value), type);
    }

    private static com.google.gson.JsonElement toJsonTree(Object value) {
        if (value instanceof String) {
            String text = ((String) value).trim();
            // Text beginning with a brace or bracket is parsed as JSON, so a stored JSON string
            // can be read back as an object or list. Any other string is serialized as a JSON
            // string.
            if (text.startsWith("{") || text.startsWith("["))
                return com.google.gson.JsonParser.parseString(text);
        }
        return GSON.toJsonTree(value);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) return (Boolean) value;
        // intValue truncates, so 0.5 counts as false and 1.7 as true.
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text)) return true;
            if ("false".equalsIgnoreCase(text)) return false;
        }
        // Strings other than true or false, such as "yes", give the default.
        return defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Number number = getNumber(key);
        return number != null ? number.intValue() : defaultValue;
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        Number number = getNumber(key);
        return number != null ? number.longValue() : defaultValue;
    }

    public double getDouble(String key) {
        return getDouble(key, 0d);
    }

    public double getDouble(String key, double defaultValue) {
        Number number = getNumber(key);
        return number != null ? number.doubleValue() : defaultValue;
    }

    private Number getNumber(String key) {
        Object value = get(key);
        if (value instanceof Number) return (Number) value;
        if (value instanceof String) {
            try {
                // Strings are parsed as double and then narrowed by the caller, so "3.9" read with
                // getInt gives 3, and "1e3" gives 1000.
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** The value at key as a Bundle; a map or JSON text stored there is turned into one and kept. */
    @SuppressWarnings("unchecked")
    public Bundle getBundle(String key) {
        Object value = get(key);
        if (value == null) return null;
        if (value instanceof Bundle) return (Bundle) value;
        Bundle bundle;
        if (value instanceof Map) {
            bundle = new Bundle((Map<String, ?>) value);
        } else if (value instanceof String) {
            try {
                bundle = fromJson(new JSONObject((String) value));
            } catch (JSONException e) {
                // Text that is not a JSON object gives null and stays stored as text.
                return null;
            }
        } else {
            bundle = get(key, Bundle.class);
        }
        // Replacing the stored value means changes made to the returned Bundle stay in this one.
        put(key, bundle);
        return bundle;
    }

    /** Whether key holds a value equal to the one given. */
    public boolean contains(String key, Object value) {
        // containsKey tells a key mapped to null apart from a missing key when the value asked is
        // null.
        return containsKey(key) && Objects.equals(get(key), value);
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    /** This bundle's content read as an instance of the given class. */
    public <T> T as(Class<T> type) {
        return GSON.fromJson(GSON.toJsonTree(this), type);
    }

    @Override
    public JSONObject toJson() {
        try {
            return new JSONObject(toString());
        } catch (JSONException e) {
            // When the Gson text cannot be parsed, an empty object is returned and the content is
            // lost from the result.
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return GSON.toJson(this, Map.class);
    }
}
