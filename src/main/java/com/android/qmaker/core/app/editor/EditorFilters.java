package com.android.qmaker.core.app.editor;

import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Filters of package uris the editor does not open for editing. A filter accepts the uris it
 * keeps out. Built in: uris whose storage can't be written in place (anything but file: and
 * content:, e.g. in-memory, resource or web packages).
 */
public final class EditorFilters {
    static final List<Filter> filters = new CopyOnWriteArrayList<>();

    public static final Filter READ_ONLY_SOURCES = uri -> {
        if (uri == null)
            return true;
        String scheme = Uri.parse(uri).getScheme();
        return scheme != null && !"file".equals(scheme) && !"content".equals(scheme);
    };

    private EditorFilters() {
    }

    public static void addFilter(Filter filter) {
        if (filter != null)
            filters.add(filter);
    }

    public static boolean removeFilter(Filter filter) {
        return filters.remove(filter);
    }

    /** The built-in filter and every added one: accepts a uri any of them accepts. */
    public static Filter all() {
        return uri -> {
            if (READ_ONLY_SOURCES.accepts(uri))
                return true;
            for (Filter f : filters)
                if (f.accepts(uri))
                    return true;
            return false;
        };
    }

    public interface Filter {
        /** @return true when the editor keeps this package uri out. */
        boolean accepts(String uri);
    }
}
