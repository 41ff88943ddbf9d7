package storage;

import android.content.Context;

import app.storage.FileStorageBase;

/**
 * A named store of small values kept across restarts (see {@link FileStorageBase}).
 */
public class Preferences extends FileStorageBase {
    public Preferences(Context context, String name) {
        super(context);
        named(name);
    }

    /** Keeps an object as its JSON (null removes the key). */
    public void putObject(String key, Object value) {
        if (value == null) remove(key);
        else putString(key, new com.google.gson.Gson().toJson(value));
    }

    /** The object kept under the key, or the default when absent or unreadable. */
    public <T> T getObject(String key, Class<T> type, T defaultValue) {
        String json = getString(key);
        if (json == null) return defaultValue;
        try {
            T value = new com.google.gson.Gson().fromJson(json, type);
            return value != null ? value : defaultValue;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
