package store;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Values kept by key across restarts, in one namespace of the app's SharedPreferences. Every value
 * is held as text: numbers and booleans in their plain form, other objects as JSON.
 * FileStorageBase keeps the same values in files instead.
 */
public class KeyValueStore {

    public static final String DEFAULT_NAMESPACE = "key_value_store";

    protected static final Gson GSON = new Gson();

    protected Context context;
    protected String namespace = DEFAULT_NAMESPACE;

    public KeyValueStore(Context context) {
        this.context = context == null ? null : (context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    // ---- namespace ----

    public void setNamespace(String namespace) {
        this.namespace = namespace == null || namespace.isEmpty() ? DEFAULT_NAMESPACE : namespace;
    }

    public String getNamespace() {
        return namespace;
    }

    public KeyValueStore withNamespace(String namespace) {
        setNamespace(namespace);
        return this;
    }

    /** Opens the store of that name (a file name such as "x.properties" is a name like any other). */
    public KeyValueStore open(String name) {
        return withNamespace(name);
    }

    // ---- the text values; FileStorageBase keeps them in files ----

    private SharedPreferences prefs() {
        return context.getSharedPreferences(namespace, Context.MODE_PRIVATE);
    }

    protected String readValue(String key) {
        Object value = prefs().getAll().get(key);
        return value == null ? null : value.toString();
    }

    protected void writeValue(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    protected boolean removeValue(String key) {
        if (!prefs().contains(key))
            return false;
        return prefs().edit().remove(key).commit();
    }

    protected Set<String> keys() {
        return prefs().getAll().keySet();
    }

    public boolean clear() {
        return prefs().edit().clear().commit();
    }

    // ---- typed access ----

    public boolean contains(String key) {
        return key != null && readValue(key) != null;
    }

    public boolean has(String key) {
        return contains(key);
    }

    public boolean remove(String key) {
        return key != null && removeValue(key);
    }

    public int size() {
        return keys().size();
    }

    public int count() {
        return size();
    }

    public String getString(String key) {
        return readValue(key);
    }

    public String getString(String key, String defaultValue) {
        String value = readValue(key);
        return value == null ? defaultValue : value;
    }

    public void putString(String key, String value) {
        if (value == null)
            remove(key);
        else
            writeValue(key, value);
    }

    public int getInt(String key, int defaultValue) {
        Double value = number(key);
        return value == null ? defaultValue : value.intValue();
    }

    public void putInt(String key, int value) {
        writeValue(key, String.valueOf(value));
    }

    public void putInt(String key, Integer value) {
        put(key, value);
    }

    public long getLong(String key, long defaultValue) {
        String text = readValue(key);
        if (text != null) {
            try {
                return Long.parseLong(text.trim());
            } catch (NumberFormatException e) {
                Double value = number(key);
                if (value != null)
                    return value.longValue();
            }
        }
        return defaultValue;
    }

    public void putLong(String key, long value) {
        writeValue(key, String.valueOf(value));
    }

    public void putLong(String key, Long value) {
        put(key, value);
    }

    public double getDouble(String key, double defaultValue) {
        Double value = number(key);
        return value == null ? defaultValue : value;
    }

    public void putDouble(String key, double value) {
        writeValue(key, String.valueOf(value));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String text = readValue(key);
        return text == null ? defaultValue : Boolean.parseBoolean(text.trim());
    }

    public void putBoolean(String key, boolean value) {
        writeValue(key, String.valueOf(value));
    }

    public void putBoolean(String key, Boolean value) {
        put(key, value);
    }

    /** Reads the flag and removes it: a flag set once is seen once. */
    public boolean consumeBoolean(String key) {
        boolean value = getBoolean(key, false);
        remove(key);
        return value;
    }

    /** Adds 1 to the number under key (0 when absent) and returns the new count. */
    public double increment(String key) {
        double value = getDouble(key, 0) + 1;
        writeValue(key, value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value));
        return value;
    }

    /**
     * Stores the value: text, numbers and booleans as they read, other objects as JSON. A null
     * value removes the key. Returns the text held before.
     */
    public Object put(String key, Object value) {
        String previous = readValue(key);
        if (value == null)
            remove(key);
        else if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean)
            writeValue(key, value.toString());
        else
            writeValue(key, GSON.toJson(value));
        return previous;
    }

    public void putAll(Map<?, ?> values) {
        if (values == null)
            return;
        for (Map.Entry<?, ?> entry : values.entrySet())
            put(String.valueOf(entry.getKey()), entry.getValue());
    }

    /** The text under key, or null. */
    public Object get(String key) {
        return readValue(key);
    }

    /** The value under key read back as an object of that class (from its JSON); null when absent or unreadable. */
    public <T> T get(String key, Class<T> type) {
        String text = readValue(key);
        if (text == null)
            return null;
        try {
            return GSON.fromJson(text, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Every key with its text value. */
    public Map<String, Object> getAll() {
        Map<String, Object> all = new HashMap<>();
        for (String key : keys())
            all.put(key, readValue(key));
        return all;
    }

    private Double number(String key) {
        String text = readValue(key);
        if (text == null)
            return null;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
