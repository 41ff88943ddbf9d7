package app.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import store.FlagStore;

/**
 * Values kept in memory for the life of the process. With a maximum size, the entry used least
 * recently is dropped first.
 */
public class MemoryCache implements FlagStore {

    private final int maxEntries;
    private final LinkedHashMap<String, Object> map;

    public MemoryCache() {
        this(0);
    }

    /** At most maxEntries values (0 for no limit). */
    public MemoryCache(int maxEntries) {
        this.maxEntries = maxEntries;
        this.map = new LinkedHashMap<String, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                return MemoryCache.this.maxEntries > 0 && size() > MemoryCache.this.maxEntries;
            }
        };
    }

    /** Returns the value held before. */
    @Override
    public synchronized Object put(String key, Object value) {
        return value == null ? map.remove(key) : map.put(key, value);
    }

    @Override
    public synchronized Object get(String key) {
        return map.get(key);
    }

    @Override
    public synchronized Object remove(String key) {
        return map.remove(key);
    }

    /** Drops the value of key, so the next use loads it again. */
    public void invalidate(String key) {
        remove(key);
    }

    @Override
    public synchronized boolean contains(String key) {
        return map.containsKey(key);
    }

    @Override
    public synchronized int clear() {
        int n = map.size();
        map.clear();
        return n;
    }

    @Override
    public synchronized boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public synchronized int size() {
        return map.size();
    }

    @Override
    public synchronized Collection values() {
        return new ArrayList<>(map.values());
    }
}
