// Stand-in for Firebase's com.google.firebase.database.DataSnapshot (not served by any registry
// here): an immutable copy of the data at a location of the local database. getValue gives maps as
// HashMap, children keyed 0..n-1 as ArrayList, and leaves as String, Boolean, Long or Double.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    /** Firebase's key order: keys that are integers first, by value, then the others as text. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = asIndex(a), y = asIndex(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return toValue(node);
    }

    public DataSnapshot child(String path) {
        Object child = node;
        for (String key : DatabaseReference.split(path)) {
            child = child instanceof Map ? ((Map) child).get(key) : null;
        }
        return new DataSnapshot(ref.child(path), child);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map)
            for (Object key : ((Map) node).keySet()) children.add(child((String) key));
        return children;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    private static Object toValue(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = (Map<String, Object>) node;
        boolean list = true;
        for (int i = 0; i < map.size() && list; i++) list = map.containsKey(String.valueOf(i));
        if (list) {
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < map.size(); i++) values.add(toValue(map.get(String.valueOf(i))));
            return values;
        }
        HashMap<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) values.put(entry.getKey(), toValue(entry.getValue()));
        return values;
    }

    private static Long asIndex(String key) {
        try {
            return key.matches("-?\\d{1,18}") ? Long.parseLong(key) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
