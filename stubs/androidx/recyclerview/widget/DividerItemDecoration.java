// Stand-in for androidx.recyclerview.widget.DividerItemDecoration (not served here): the code uses
// only its orientation constants.
package androidx.recyclerview.widget;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL, VERTICAL = RecyclerView.VERTICAL;
}
