package app.search;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Search suggestions over a list of questions: a list runs a query, turns each hit into a row of
 * the cursor a SearchView shows, and is told which hit was picked.
 */
public final class SearchProvider {
    private SearchProvider() {
    }

    /** How a query is handled. */
    public interface SearchCallback {
        boolean isSelectable(String query);

        boolean isExpandable(String query);
    }

    /** Something that can be searched: its row fields and its callback. */
    public interface Searchable extends SearchCallback {
        String[] getFieldNames();

        SearchCallback getSearchCallback();
    }

    public static abstract class AbstractQcmList {
        List results = new ArrayList();

        /** The adapter of the suggestion rows, bound to the field names. */
        public abstract CursorAdapter createAdapter();

        public abstract String[] getFieldNames();

        public abstract SearchCallback getSearchCallback();

        /** The hits of a query. */
        protected abstract List searchQcms(String filter);

        /** The field values of row i of the hits (data may be empty: the "no result" row). */
        protected abstract Object[] buildRowValues(int i, List data, String filter);

        /** A hit was picked; searchType is 0 for a suggestion. */
        protected boolean onItemSelected(Object option, int searchType) {
            return false;
        }

        /**
         * Runs the query: one row per hit, or a single "no result" row that cannot be picked.
         */
        public Cursor query(String filter) {
            String[] fields = getFieldNames();
            String[] columns = new String[fields.length + 1];
            columns[0] = "_id";
            System.arraycopy(fields, 0, columns, 1, fields.length);
            MatrixCursor cursor = new MatrixCursor(columns);
            results = filter == null || filter.isEmpty() ? new ArrayList() : searchQcms(filter);
            int count = Math.max(1, results.size());
            for (int i = 0; i < count; i++) {
                Object[] values = buildRowValues(i, results, filter);
                Object[] row = new Object[columns.length];
                row[0] = i;
                System.arraycopy(values, 0, row, 1, Math.min(values.length, fields.length));
                cursor.addRow(row);
            }
            return cursor;
        }

        public Object getItem(int position) {
            return position >= 0 && position < results.size() ? results.get(position) : null;
        }

        /** Picks the hit at the row position; false for the "no result" row. */
        public boolean select(int position) {
            Object item = getItem(position);
            return item != null && onItemSelected(item, 0);
        }
    }
}
