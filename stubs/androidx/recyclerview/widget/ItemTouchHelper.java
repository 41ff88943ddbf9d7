// Stand-in for androidx.recyclerview.widget.ItemTouchHelper (not served here): drags an item (after a
// long press or startDrag) along the allowed directions, asking its Callback to move it each time it
// passes over another item, and swipes items away where swipe directions are allowed.
package androidx.recyclerview.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ItemTouchHelper extends RecyclerView.ItemDecoration {
    public static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, START = 16, END = 32;
    public static final int ACTION_STATE_IDLE = 0, ACTION_STATE_SWIPE = 1, ACTION_STATE_DRAG = 2;

    final Callback callback;
    RecyclerView recyclerView;
    RecyclerView.ViewHolder selected;
    int actionState;
    float downX, downY, startLeft, startTop;
    private GestureDetector longPress;

    private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            longPress.onTouchEvent(e);
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) {
                downX = e.getX();
                downY = e.getY();
            } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                release(false);
            } else if (a == MotionEvent.ACTION_MOVE && selected == null && callback.isItemViewSwipeEnabled()) {
                float dx = e.getX() - downX, dy = e.getY() - downY;
                View child = rv.findChildViewUnder(downX, downY);
                int slop = android.view.ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
                if (child != null && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) {
                    RecyclerView.ViewHolder h = rv.getChildViewHolder(child);
                    int swipe = (callback.getMovementFlags(rv, h) >> 8) & 0xff;
                    // START counts as LEFT and END as RIGHT whatever the layout direction;
                    // androidx swaps them in right-to-left layouts.
                    if ((swipe & (dx < 0 ? LEFT | START : RIGHT | END)) != 0) select(h, ACTION_STATE_SWIPE);
                }
            }
            if (selected != null && a == MotionEvent.ACTION_MOVE) follow(e);
            return selected != null;
        }

        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            longPress.onTouchEvent(e);
            int a = e.getActionMasked();
            if (selected == null) return;
            if (a == MotionEvent.ACTION_MOVE) follow(e);
            else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) release(a == MotionEvent.ACTION_UP);
        }

        public void onRequestDisallowInterceptTouchEvent(boolean disallow) { if (disallow) release(false); }
    };

    public ItemTouchHelper(Callback callback) { this.callback = callback; }

    public void attachToRecyclerView(RecyclerView rv) {
        if (recyclerView == rv) return;
        if (recyclerView != null) { recyclerView.removeOnItemTouchListener(touchListener); recyclerView.removeItemDecoration(this); }
        recyclerView = rv;
        if (rv == null) return;
        longPress = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && callback.isLongPressDragEnabled()) startDrag(recyclerView.getChildViewHolder(child));
            }
        });
        rv.addItemDecoration(this);
        rv.addOnItemTouchListener(touchListener);
    }

    /** Starts dragging the given item when its movement flags allow a drag. */
    public void startDrag(RecyclerView.ViewHolder holder) {
        if (recyclerView == null || holder == null || holder.itemView.getParent() != recyclerView) return;
        if (((callback.getMovementFlags(recyclerView, holder) >> 16) & 0xff) == 0) return;
        select(holder, ACTION_STATE_DRAG);
    }

    void select(RecyclerView.ViewHolder holder, int state) {
        selected = holder;
        actionState = state;
        startLeft = holder.itemView.getLeft();
        startTop = holder.itemView.getTop();
        if (recyclerView.getParent() != null) recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        callback.onSelectedChanged(holder, state);
    }

    void follow(MotionEvent e) {
        View v = selected.itemView;
        int flags = callback.getMovementFlags(recyclerView, selected);
        if (actionState == ACTION_STATE_SWIPE) {
            v.setTranslationX(e.getX() - downX);
            return;
        }
        int drag = (flags >> 16) & 0xff;
        float dx = (drag & (LEFT | RIGHT | START | END)) != 0 ? e.getX() - downX : 0;
        float dy = (drag & (UP | DOWN)) != 0 ? e.getY() - downY : 0;
        v.setTranslationX(dx - (v.getLeft() - startLeft));
        v.setTranslationY(dy - (v.getTop() - startTop));
        float cx = v.getLeft() + v.getTranslationX() + v.getWidth() / 2f, cy = v.getTop() + v.getTranslationY() + v.getHeight() / 2f;
        View under = null;
        for (int i = 0; i < recyclerView.getChildCount() && under == null; i++) {
            View c = recyclerView.getChildAt(i);
            if (c != v && cx >= c.getLeft() && cx <= c.getRight() && cy >= c.getTop() && cy <= c.getBottom()) under = c;
        }
        if (under == null) return;
        RecyclerView.ViewHolder target = recyclerView.getChildViewHolder(under);
        // The result of onMove is ignored, and the callback has no onMoved, which androidx calls
        // after onMove returns true; onMove is asked again on each move event while the centre
        // stays over another item.
        if (target != null && target.getAdapterPosition() != RecyclerView.NO_POSITION && selected.getAdapterPosition() != RecyclerView.NO_POSITION)
            callback.onMove(recyclerView, selected, target);
    }

    void release(boolean up) {
        RecyclerView.ViewHolder h = selected;
        if (h == null) return;
        selected = null;
        float dx = h.itemView.getTranslationX();
        // A swipe completes only when the item has travelled past the threshold share of its width
        // by the time the finger lifts; androidx also completes one on a fast fling and animates
        // an item that was not swiped back into place, where clearView here snaps it back at once.
        if (up && actionState == ACTION_STATE_SWIPE && Math.abs(dx) > h.itemView.getWidth() * callback.getSwipeThreshold(h))
            callback.onSwiped(h, dx < 0 ? LEFT : RIGHT);
        actionState = ACTION_STATE_IDLE;
        callback.clearView(recyclerView, h);
    }

    public abstract static class Callback {
        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            return ((swipeFlags | dragFlags) & 0xff) | (swipeFlags & 0xff) << 8 | (dragFlags & 0xff) << 16;
        }

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) { }

        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationX(0);
            viewHolder.itemView.setTranslationY(0);
        }

        public boolean isLongPressDragEnabled() { return true; }

        public boolean isItemViewSwipeEnabled() { return true; }

        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) { return .5f; }
    }

    public abstract static class SimpleCallback extends Callback {
        private final int dragDirs, swipeDirs;

        public SimpleCallback(int dragDirs, int swipeDirs) {
            this.dragDirs = dragDirs;
            this.swipeDirs = swipeDirs;
        }

        public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) { return dragDirs; }

        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) { return swipeDirs; }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(getDragDirs(recyclerView, viewHolder), getSwipeDirs(recyclerView, viewHolder));
        }
    }
}
