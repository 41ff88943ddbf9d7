package app.promise;

import java.util.List;

/**
 * String-keyed store. putItem takes no key, so an implementation has to derive one from the item.
 */
public interface ItemStore<T> {
    List findAll();

    T getItem(String key);

    boolean containsKey(String keyId);

    void putItem(T item);

    /** Takes out the item kept under the key; false when there was none. */
    boolean remove(String key);

    /** Keeps the item (under the key derived from it). */
    default void save(T item) {
        putItem(item);
    }
}
