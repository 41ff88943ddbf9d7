package app.promise;

import java.util.List;

/**
 * String-keyed store. putItem takes no key, so an implementation has to derive one from the item.
 */
public interface ItemStore {
    List findAll();

    Object getItem(String key);

    boolean containsKey(String keyId);

    void putItem(Object item);

    /** Takes out the item kept under the key; false when there was none. */
    boolean remove(String key);

    /** Keeps the item (under the key derived from it). */
    default void save(Object item) {
        putItem(item);
    }
}
