package app.items;

import com.quasatro.core.interfaces.IconItem;

/**
 * An item the user can pick in a list (a product, a feature): its title, description and icon.
 */
public interface SelectableItem extends IconItem {
    /** The store id of the item (product items); added for the monetization callers. */
    String getSku();

    /** The store type of the item ("subs", "inapp"). */
    String getSkuType();

    /** The name the analytics log the item under: its store id. */
    default String getName() {
        return getSku();
    }
}
