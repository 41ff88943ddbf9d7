// Stand-in for androidx.recyclerview.widget.GridLayoutManager (not served here): items fill lines of
// spanCount equal cells along the orientation; RecyclerView's stand-in does the placing.
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    public GridLayoutManager(Context context, int spanCount) { this(context, spanCount, VERTICAL, false); }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        setSpanCount(spanCount);
    }

    public int getSpanCount() { return spanCount; }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        this.spanCount = spanCount;
        changed();
    }
}
