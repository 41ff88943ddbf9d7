/*
 * Wires a SearchView to the list's own CursorAdapter. Every typed or submitted query swaps in the
 * cursor that list.query returns. A tapped suggestion is handed to list.select by its position.
 */
package widgets;

import android.widget.CursorAdapter;
import android.widget.SearchView;

import app.search.SearchProvider;

/**
 * Binds a SearchView to a suggestion list: each query fills the suggestions, and picking one
 * hands the hit to the list.
 */
public class ListSupport {
    public static void bindSearch(SearchView searchView, final SearchProvider.AbstractQcmList list) {
        final CursorAdapter adapter = list.createAdapter();
        searchView.setSuggestionsAdapter(adapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // changeCursor closes the previous cursor. Returning false leaves the SearchView's
                // default submit handling in place.
                adapter.changeCursor(list.query(query));
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                adapter.changeCursor(list.query(query));
                // Returning true marks the text change as handled by this listener.
                return true;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // If select returns true, the SearchView skips its default click handling, which
                // would otherwise rewrite the query.
                return list.select(position);
            }
        });
    }
}
