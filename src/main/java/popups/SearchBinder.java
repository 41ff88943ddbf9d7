/*
 * Wires a SearchView to a searchable question list: the list builds the suggestions adapter, each
 * query change or submit swaps in the list's cursor for that text, and a clicked suggestion's
 * position is passed back to the list.
 */
package popups;

import android.widget.CursorAdapter;
import android.widget.SearchView;

import app.search.SearchProvider;

/**
 * Binds a SearchView to a searchable list: each typed query fills the suggestions, and a picked
 * suggestion is handed to the list.
 */
public final class SearchBinder {
    private SearchBinder() {
    }

    public static void bind(final SearchView searchView, final SearchProvider.AbstractQcmList list) {
        final CursorAdapter adapter = list.createAdapter();
        searchView.setSuggestionsAdapter(adapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // changeCursor closes the adapter's previous cursor, so each new query does not
                // leave the old one open.
                adapter.changeCursor(list.query(query));
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.changeCursor(list.query(newText));
                return true;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning false leaves the SearchView's default behaviour when a suggestion is
                // highlighted; only a click is handled here.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                list.select(position);
                return true;
            }
        });
    }
}
