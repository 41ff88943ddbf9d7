// Stand-in for androidx.recyclerview.widget.StaggeredGridLayoutManager (not served here): each item
// goes to the span (column or row) that ends first; RecyclerView's stand-in does the placing.
package androidx.recyclerview.widget;

public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL, VERTICAL = RecyclerView.VERTICAL;
    public static final int GAP_HANDLING_NONE = 0, GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS = 2;
    private int gapStrategy = GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS;

    public StaggeredGridLayoutManager(int spanCount, int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) throw new IllegalArgumentException("invalid orientation.");
        this.spanCount = Math.max(1, spanCount);
        this.orientation = orientation;
    }

    /** Items never leave the span they were placed in on a full layout pass, so both strategies lay out alike. */
    public void setGapStrategy(int gapStrategy) { this.gapStrategy = gapStrategy; changed(); }

    public int getSpanCount() { return spanCount; }
}
