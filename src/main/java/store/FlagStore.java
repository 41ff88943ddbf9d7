package store;

import java.util.Collection;

/**
 * A store of values by key: the in-memory flags of the dialogs, the persisted flags adapted from a
 * FileStorageBase, the earned rewards of the ad manager, the image loader's memory cache.
 */
public interface FlagStore {

    /** Stores value under key; the return value is the implementation's (previous or new value). */
    Object put(String key, Object value);

    Object get(String key);

    Object remove(String key);

    boolean contains(String key);

    /** Drops every entry; returns how many there were. */
    int clear();

    boolean isEmpty();

    int size();

    Collection values();
}
