/*
 * A raw ItemStore that also finds an Itemizable by id and an isQcm flag.
 */
package app.promise;

import com.quasatro.core.interfaces.Itemizable;

public interface ItemCatalog extends ItemStore {
    Itemizable findItem(String itemId, boolean isQcm);
}
