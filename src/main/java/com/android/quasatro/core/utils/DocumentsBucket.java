/*
 * Keeps named sets of uri strings, stored under the keys "documents" and "trees" in a private
 * preferences file per bucket name. A static map, locked on itself, caches buckets by name, and
 * getDefault creates the "DEFAULT" bucket on first call. Removal reads a copy of the stored set,
 * edits it and writes it back.
 */
package com.android.quasatro.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A named set of the document and document-tree uris the app keeps, stored in the app's
 * preferences. A bucket exists once it has been opened in this process.
 */
public class DocumentsBucket {
    /**
     * A name is here only once a bucket has been put for it, so exists("DEFAULT") is false until
     * getDefault has run.
     */
    static final Map<String, DocumentsBucket> buckets = new HashMap<>();

    final SharedPreferences preferences;

    DocumentsBucket(Context context, String name) {
        preferences = context.getSharedPreferences("documents_bucket_" + name, Context.MODE_PRIVATE);
    }

    public static boolean exists(String name) {
        synchronized (buckets) {
            return buckets.containsKey(name);
        }
    }

    public static DocumentsBucket getDefault(Context context) {
        synchronized (buckets) {
            DocumentsBucket bucket = buckets.get("DEFAULT");
            if (bucket == null)
                buckets.put("DEFAULT", bucket = new DocumentsBucket(context.getApplicationContext(), "DEFAULT"));
            return bucket;
        }
    }

    public void clear() {
        preferences.edit().clear().apply();
    }

    public boolean removeDocument(Uri uri) {
        return remove("documents", uri);
    }

    public boolean removeTree(Uri uri) {
        return remove("trees", uri);
    }

    private boolean remove(String key, Uri uri) {
        // The set that getStringSet returns must not be modified, hence the copy; an absent key
        // yields an empty set, so nothing is removed.
        Set<String> uris = new HashSet<>(preferences.getStringSet(key, new HashSet<String>()));
        boolean removed = uris.remove(uri.toString());
        // Writes back only when the uri was present; apply saves in the background.
        if (removed)
            preferences.edit().putStringSet(key, uris).apply();
        return removed;
    }
}
