// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (not served here): one item per line,
// stacked along its orientation; RecyclerView's stand-in does the measuring and placing.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL, VERTICAL = RecyclerView.VERTICAL;

    public LinearLayoutManager(Context context) { this(context, VERTICAL, false); }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) { orientation(orientation); }

    void orientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) throw new IllegalArgumentException("invalid orientation:" + orientation);
        this.orientation = orientation;
    }

    public int getOrientation() { return orientation; }

    public void setOrientation(int orientation) { orientation(orientation); changed(); }
}
