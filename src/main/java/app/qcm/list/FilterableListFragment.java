/*
 * Adds a replaceable SortOrder filter to the listener-notifying package fragment.
 */
package app.qcm.list;

import app.pages.PageView;
import functions.SortOrder;

import java.util.List;

public abstract class FilterableListFragment<T> extends CallbackFragment<List<T>> implements PageView {
    SortOrder filter;

    @Override
    public void setPrimaryListener(Listener primaryListener) {
        super.setPrimaryListener(primaryListener);
    }

    public SortOrder getFilter() {
        // Created lazily as an accept-all filter, so getFilter never returns null; after
        // setFilter(null) the next call builds a fresh accept-all filter.
        if (filter == null) {
            filter = new SortOrder() {
                @Override
                public boolean apply(Object o) {
                    return true;
                }
            };
        }
        return filter;
    }

    @Override
    public void setFilter(SortOrder filter) {
        this.filter = filter;
    }


}
