/*
 * Base for a single-column search list of package titles. A subclass supplies search, and
 * searchQcms delegates to it. Each row shows one title under the "title" field, bound to the
 * platform's one-line list item. Rows can be neither selected nor expanded, and the adapter serves
 * as its own search callback.
 */
package app.analytics;

import android.content.Context;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;

import com.quasatro.core.io.QPackage;

import app.resources.ResourceIds;

import app.search.SearchProvider;
import app.search.SearchProvider.AbstractQcmList;

import java.util.List;

abstract public class PackageTitleAdapter extends AbstractQcmList implements SearchProvider.SearchCallback {
    private final Context context;

    public PackageTitleAdapter(Context context) {
        this.context = context;
    }

    @Override
    public boolean isSelectable(String srcUid) {
        return false;
    }

    @Override
    public boolean isExpandable(String srcUid) {
        return false;
    }

    @Override
    protected Object[] buildRowValues(int i, List qcms, String srcUid) {
        // A null or empty result still yields one row, the empty-package text followed by "...",
        // instead of none.
        if (qcms == null || qcms.isEmpty())
            return new Object[]{context.getString(ResourceIds.EMPTY_PACKAGE_TITLE) + "..."};

        return new Object[]{((QPackage) (qcms.get(i))).getSummary().getTitle()};
    }

    /**
     * The packages whose title holds the query.
     */
    protected abstract List search(String query);

    @Override
    protected List searchQcms(String filter) {
        return search(filter);
    }

    @Override
    public String[] getFieldNames() {
        return new String[]{"title"};
    }

    @Override
    public SearchProvider.SearchCallback getSearchCallback() {
        return this;
    }

    @Override
    public CursorAdapter createAdapter() {
        // Starts with no cursor; the from-columns come from getFieldNames, so they stay in step
        // with the row values.
        return new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, null, getFieldNames(), new int[]{android.R.id.text1}, 0);
    }
}
