package app.analytics;

import android.content.Context;

import com.quasatro.core.io.QPackage;

import app.resources.ResourceIds;

import lists.QcmLists.AbstractQcmList;

import java.util.List;

/**
 * Never pins or excludes a source.
 */
abstract public class PackageTitleAdapter extends AbstractQcmList {
    private final Context context;

    public PackageTitleAdapter(Context context) {
        this.context = context;
    }

    @Override
    public boolean isPinned(String srcUid) {
        return false;
    }

    @Override
    public boolean isExcluded(String srcUid) {
        return false;
    }

    @Override
    protected Object[] getTitleArgs(int i, List qcms, String srcUid) {
        // A null or empty list yields the placeholder title plus "...", whatever i is.
        if (qcms == null || qcms.isEmpty())
            return new Object[]{context.getString(ResourceIds.EMPTY_PACKAGE_TITLE) + "..."};

        // Otherwise element i must be a QPackage; its summary title is used.
        return new Object[]{((QPackage) (qcms.get(i))).getSummary().getTitle()};
    }
}
