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
}
