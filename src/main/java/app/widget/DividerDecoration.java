package app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A line between the items of a list (below each item of a vertical list, after each item of a
 * horizontal one): the theme's list divider, or the drawable given.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int orientation;
    private boolean showLastDivider = true;

    /** orientation: LinearLayout.VERTICAL (1) or HORIZONTAL (0). */
    public DividerDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        this.divider = a.getDrawable(0);
        a.recycle();
        this.orientation = orientation;
    }

    public DividerDecoration(Context context, int drawableRes, int orientation) {
        this.divider = context.getDrawable(drawableRes);
        this.orientation = orientation;
    }

    /** Whether the last item gets a divider too (it does by default). */
    public DividerDecoration setShowLastDivider(boolean show) {
        this.showLastDivider = show;
        return this;
    }

    private boolean hasDivider(View child, RecyclerView parent) {
        if (divider == null)
            return false;
        if (showLastDivider)
            return true;
        int position = parent.getChildAdapterPosition(child);
        return parent.getAdapter() == null || position < parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!hasDivider(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayout.VERTICAL) {
            outRect.set(0, 0, 0, Math.max(1, divider.getIntrinsicHeight()));
        } else {
            outRect.set(0, 0, Math.max(1, divider.getIntrinsicWidth()), 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent))
                continue;
            if (orientation == LinearLayout.VERTICAL) {
                int top = child.getBottom();
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + Math.max(1, divider.getIntrinsicHeight()));
            } else {
                int left = child.getRight();
                divider.setBounds(left, parent.getPaddingTop(), left + Math.max(1, divider.getIntrinsicWidth()), parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(canvas);
        }
    }
}
