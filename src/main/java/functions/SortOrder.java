package functions;

import com.quasatro.core.interfaces.Filter;

/**
 * Selects the items a list keeps (packages, purchases, skus): apply tells whether one passes.
 */
public interface SortOrder<T> extends Filter<T> {
}
