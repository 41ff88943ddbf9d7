package app.result;

import java.util.ArrayList;
import java.util.List;

import functions.SortOrder;

/**
 * The results of a query or scan kept under the order (filter) they were asked with: only the
 * items the order accepts are held.
 */
public class SortedResultList<T> extends ArrayList<T> {
    final SortOrder<T> order;

    public SortedResultList() {
        this(null, null);
    }

    public SortedResultList(List<T> results, SortOrder<T> order) {
        this.order = order;
        if (results != null) {
            for (T item : results) {
                if (order == null || order.apply(item))
                    add(item);
            }
        }
    }

    public List<T> getResults() {
        return this;
    }
}
