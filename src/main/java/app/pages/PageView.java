package app.pages;

import functions.SortOrder;

/**
 * A page (or the list behind it) whose items can be filtered.
 */
public interface PageView {

    /** Keeps only the items the filter accepts (all of them for null). */
    void setFilter(SortOrder filter);
}
