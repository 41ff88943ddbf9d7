// Stand-in for androidx.recyclerview.widget.RecyclerView (not served by any registry here): a
// scrolling ViewGroup on the platform's views that creates one ViewHolder per adapter item, binds it,
// rebinds on the adapter's notify* calls and places the item views as its layout manager says
// (linear, grid or staggered, in either orientation). It keeps every item view attached (no recycling).
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0, VERTICAL = 1, NO_POSITION = -1;
    public static final long NO_ID = -1;
    public static final int SCROLL_STATE_IDLE = 0, SCROLL_STATE_DRAGGING = 1, SCROLL_STATE_SETTLING = 2;

    Adapter adapter;
    LayoutManager layout;
    ItemAnimator itemAnimator = new DefaultItemAnimator();
    final ArrayList<ViewHolder> holders = new ArrayList<>();
    final ArrayList<ItemDecoration> decorations = new ArrayList<>();
    final ArrayList<OnScrollListener> scrollListeners = new ArrayList<>();
    final ArrayList<OnItemTouchListener> touchListeners = new ArrayList<>();
    final ArrayList<OnChildAttachStateChangeListener> attachListeners = new ArrayList<>();
    private OnItemTouchListener activeTouchListener;
    private final State state = new State();
    private final OverScroller scroller;
    private VelocityTracker velocity;
    private final int touchSlop, minFling, maxFling;
    /**
     * The scroll offset is not saved with the view's instance state, so it is back at zero when
     * the view is recreated; androidx restores the layout manager's saved position.
     */
    private int scrollState, extent, offset, pendingPosition = NO_POSITION;
    private boolean pendingSmooth;
    private float downX, downY, lastX, lastY;

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        public void onChanged() { syncAll(); }
        public void onItemRangeChanged(int start, int count) { for (int i = start; i < start + count && i < holders.size(); i++) bind(holders.get(i), i); requestLayout(); }
        public void onItemRangeInserted(int start, int count) {
            for (int i = start; i < start + count; i++) { ViewHolder h = create(i); holders.add(i, h); addView(h.itemView, i); }
            renumber();
            for (int i = start; i < start + count; i++) bind(holders.get(i), i);
        }
        public void onItemRangeRemoved(int start, int count) {
            for (int i = 0; i < count && start < holders.size(); i++) { ViewHolder h = holders.remove(start); removeView(h.itemView); adapter.onViewRecycled(h); }
            renumber();
        }
        public void onItemRangeMoved(int from, int to, int count) {
            ViewHolder h = holders.remove(from);
            holders.add(to, h);
            removeViewInLayout(h.itemView);
            addViewInLayout(h.itemView, to, h.itemView.getLayoutParams(), true);
            renumber();
            requestLayout();
        }
    };

    public RecyclerView(Context context) { this(context, null); }

    public RecyclerView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity();
        maxFling = vc.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
        setWillNotDraw(false);
        setClipToPadding(true);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(observer);
            this.adapter.onDetachedFromRecyclerView(this);
        }
        removeAllViews();
        holders.clear();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
            adapter.onAttachedToRecyclerView(this);
            syncAll();
        }
    }

    public Adapter getAdapter() { return adapter; }

    public void setLayoutManager(LayoutManager layout) {
        if (this.layout != null) this.layout.recyclerView = null;
        this.layout = layout;
        // A layout manager already attached to another RecyclerView is taken over silently;
        // androidx rejects it with an exception.
        if (layout != null) layout.recyclerView = this;
        requestLayout();
    }

    public LayoutManager getLayoutManager() { return layout; }

    public void setItemAnimator(ItemAnimator animator) { itemAnimator = animator; }

    public ItemAnimator getItemAnimator() { return itemAnimator; }

    /**
     * Ignored; since this stub remeasures and lays out again on every adapter change, the hint has
     * nothing to skip.
     */
    public void setHasFixedSize(boolean fixed) { }

    public void addItemDecoration(ItemDecoration decoration) { decorations.add(decoration); requestLayout(); invalidate(); }

    public void removeItemDecoration(ItemDecoration decoration) { decorations.remove(decoration); requestLayout(); invalidate(); }

    public void addOnScrollListener(OnScrollListener l) { scrollListeners.add(l); }

    public void removeOnScrollListener(OnScrollListener l) { scrollListeners.remove(l); }

    public void addOnItemTouchListener(OnItemTouchListener l) { touchListeners.add(l); }

    public void removeOnItemTouchListener(OnItemTouchListener l) { touchListeners.remove(l); if (activeTouchListener == l) activeTouchListener = null; }

    public void addOnChildAttachStateChangeListener(OnChildAttachStateChangeListener l) { attachListeners.add(l); }

    public int getScrollState() { return scrollState; }

    /** Creates or rebinds one holder per adapter item, in adapter order; a holder is reused when its view type still fits. */
    void syncAll() {
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder h = holders.remove(holders.size() - 1);
            removeView(h.itemView);
            adapter.onViewRecycled(h);
        }
        for (int i = 0; i < count; i++) {
            ViewHolder h = i < holders.size() ? holders.get(i) : null;
            if (h == null || h.itemViewType != adapter.getItemViewType(i)) {
                ViewHolder n = create(i);
                if (h == null) holders.add(n);
                else { holders.set(i, n); removeView(h.itemView); adapter.onViewRecycled(h); }
                addView(n.itemView, i);
            }
            bind(holders.get(i), i);
        }
        requestLayout();
        invalidate();
    }

    private ViewHolder create(int position) {
        return adapter.createViewHolder(this, adapter.getItemViewType(position));
    }

    private void bind(ViewHolder h, int position) {
        adapter.bindViewHolder(h, position);
    }

    private void renumber() {
        for (int i = 0; i < holders.size(); i++) holders.get(i).position = i;
        requestLayout();
        invalidate();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        ViewHolder h = getChildViewHolder(child);
        if (h != null) h.owner = this;
        for (OnChildAttachStateChangeListener l : new ArrayList<>(attachListeners)) l.onChildViewAttachedToWindow(child);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        ViewHolder h = getChildViewHolder(child);
        if (h != null) h.owner = null;
        for (OnChildAttachStateChangeListener l : new ArrayList<>(attachListeners)) l.onChildViewDetachedFromWindow(child);
    }

    /**
     * No parentage check: androidx throws IllegalArgumentException for a view whose parent is some
     * other ViewGroup, while here such a view yields whatever holder its layout params carry.
     */
    public ViewHolder getChildViewHolder(View child) {
        Object lp = child.getLayoutParams();
        return lp instanceof LayoutParams ? ((LayoutParams) lp).holder : null;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder h = getChildViewHolder(child);
        return h == null || h.owner != this ? NO_POSITION : h.getAdapterPosition();
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        return position >= 0 && position < holders.size() ? holders.get(position) : null;
    }

    public ViewHolder findViewHolderForLayoutPosition(int position) { return findViewHolderForAdapterPosition(position); }

    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View c = getChildAt(i);
            float tx = c.getTranslationX(), ty = c.getTranslationY();
            if (c.getVisibility() == VISIBLE && x >= c.getLeft() + tx && x <= c.getRight() + tx && y >= c.getTop() + ty && y <= c.getBottom() + ty) return c;
        }
        return null;
    }

    // ---- layout ----

    private boolean vertical() { return layout == null || layout.orientation == VERTICAL; }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        boolean v = vertical();
        // With no layout manager the items are still measured and placed as a one-column vertical
        // list; androidx skips layout then and shows no items.
        int spans = layout == null ? 1 : Math.max(1, layout.spanCount);
        int crossSpec = v ? widthSpec : heightSpec, mainSpec = v ? heightSpec : widthSpec;
        int crossPad = v ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int mainPad = v ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int crossMode = MeasureSpec.getMode(crossSpec);
        int cell = crossMode == MeasureSpec.UNSPECIFIED ? -1 : Math.max(0, MeasureSpec.getSize(crossSpec) - crossPad) / spans;
        int viewport = MeasureSpec.getMode(mainSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(mainSpec) - mainPad : -1;
        Rect off = new Rect();
        int maxCross = 0;
        state.itemCount = holders.size();
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            LayoutParams lp = params(c);
            off.setEmpty();
            for (ItemDecoration d : decorations) { Rect r = new Rect(); d.getItemOffsets(r, c, this, state); off.left += r.left; off.top += r.top; off.right += r.right; off.bottom += r.bottom; }
            lp.offsets.set(off);
            int crossUsed = v ? off.left + off.right + lp.leftMargin + lp.rightMargin : off.top + off.bottom + lp.topMargin + lp.bottomMargin;
            int mainUsed = v ? off.top + off.bottom + lp.topMargin + lp.bottomMargin : off.left + off.right + lp.leftMargin + lp.rightMargin;
            int cs = childSpec(cell < 0 ? -1 : cell - crossUsed, v ? lp.width : lp.height);
            int ms = childSpec(viewport < 0 ? -1 : viewport - mainUsed, v ? lp.height : lp.width);
            if (MeasureSpec.getMode(ms) == MeasureSpec.AT_MOST) ms = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            if (v) c.measure(cs, ms); else c.measure(ms, cs);
            maxCross = Math.max(maxCross, (v ? c.getMeasuredWidth() : c.getMeasuredHeight()) + crossUsed);
        }
        if (cell < 0) cell = maxCross;
        extent = place(v, spans, cell);
        int cross = crossMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(crossSpec)
                : Math.min(spans == 1 ? maxCross + crossPad : cell * spans + crossPad, crossMode == MeasureSpec.AT_MOST ? MeasureSpec.getSize(crossSpec) : Integer.MAX_VALUE);
        int main = resolveSize(extent + mainPad, mainSpec);
        cross = Math.max(cross, v ? getSuggestedMinimumWidth() : getSuggestedMinimumHeight());
        if (v) setMeasuredDimension(cross, main); else setMeasuredDimension(main, cross);
    }

    private static int childSpec(int avail, int lpSize) {
        if (lpSize >= 0) return MeasureSpec.makeMeasureSpec(lpSize, MeasureSpec.EXACTLY);
        if (avail < 0) return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        return MeasureSpec.makeMeasureSpec(Math.max(0, avail), lpSize == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
    }

    /** Gives every child its slot in content coordinates (padding included); returns the content extent. */
    private int place(boolean v, int spans, int cell) {
        boolean staggered = layout instanceof StaggeredGridLayoutManager;
        int[] spanEnd = new int[spans];
        int lineStart = 0, lineEnd = 0, k = 0;
        int crossStart = v ? getPaddingLeft() : getPaddingTop(), mainStart = v ? getPaddingTop() : getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            LayoutParams lp = params(c);
            Rect o = lp.offsets;
            int w = c.getMeasuredWidth() + o.left + o.right + lp.leftMargin + lp.rightMargin;
            int h = c.getMeasuredHeight() + o.top + o.bottom + lp.topMargin + lp.bottomMargin;
            int size = v ? h : w, span, start;
            if (staggered) {
                span = 0;
                for (int s = 1; s < spans; s++) if (spanEnd[s] < spanEnd[span]) span = s;
                start = spanEnd[span];
                spanEnd[span] = start + size;
            } else {
                span = k % spans;
                if (span == 0) lineStart = lineEnd;
                start = lineStart;
                lineEnd = Math.max(lineEnd, start + size);
            }
            k++;
            int x = v ? crossStart + span * cell : mainStart + start;
            int y = v ? mainStart + start : crossStart + span * cell;
            x += o.left + lp.leftMargin;
            y += o.top + lp.topMargin;
            lp.slot.set(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
        }
        int end = lineEnd;
        for (int e : spanEnd) end = Math.max(end, e);
        return end;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int dx = vertical() ? 0 : offset, dy = vertical() ? offset : 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            Rect s = params(c).slot;
            c.layout(s.left - dx, s.top - dy, s.right - dx, s.bottom - dy);
        }
        if (pendingPosition != NO_POSITION) {
            int p = pendingPosition;
            pendingPosition = NO_POSITION;
            if (p < holders.size()) { if (pendingSmooth) glideTo(p); else jumpTo(p); }
        } else {
            // onScrolled fires only when the offset really changes, so there is no (0, 0) call
            // after a layout pass, which androidx makes when a layout changes the visible items.
            scrollBy(0, 0);
        }
    }

    private LayoutParams params(View c) {
        ViewGroup.LayoutParams lp = c.getLayoutParams();
        if (!(lp instanceof LayoutParams)) { lp = lp == null ? generateDefaultLayoutParams() : new LayoutParams(lp); c.setLayoutParams(lp); }
        return (LayoutParams) lp;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return vertical() ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) { return new LayoutParams(getContext(), attrs); }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) { return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p); }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) { return p instanceof LayoutParams; }

    // ---- drawing: item decorations ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration d : decorations) d.onDraw(canvas, this, state);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (ItemDecoration d : decorations) d.onDrawOver(canvas, this, state);
    }

    // ---- scrolling ----

    private int range() {
        boolean v = vertical();
        int viewport = v ? getHeight() - getPaddingTop() - getPaddingBottom() : getWidth() - getPaddingLeft() - getPaddingRight();
        return Math.max(0, extent - viewport);
    }

    /** Scrolls the items along the layout's orientation, within the content's range. */
    @Override
    public void scrollBy(int dx, int dy) {
        boolean v = vertical();
        int delta = Math.max(0, Math.min(range(), offset + (v ? dy : dx))) - offset;
        if (delta == 0) return;
        offset += delta;
        for (int i = 0; i < getChildCount(); i++) {
            if (v) getChildAt(i).offsetTopAndBottom(-delta); else getChildAt(i).offsetLeftAndRight(-delta);
        }
        invalidate();
        awakenScrollBars();
        for (OnScrollListener s : new ArrayList<>(scrollListeners)) s.onScrolled(this, v ? 0 : delta, v ? delta : 0);
    }

    private void scrollMain(int delta) { if (vertical()) scrollBy(0, delta); else scrollBy(delta, 0); }

    public void scrollToPosition(int position) {
        if (position < 0 || position >= holders.size()) return;
        if (isLayoutRequested() || getWidth() == 0) { pendingPosition = position; pendingSmooth = false; requestLayout(); return; }
        jumpTo(position);
    }

    private void jumpTo(int position) {
        scroller.forceFinished(true);
        Rect s = params(holders.get(position).itemView).slot;
        scrollMain(vertical() ? s.top - getPaddingTop() - offset : s.left - getPaddingLeft() - offset);
        setScrollState(SCROLL_STATE_IDLE);
    }

    public void smoothScrollToPosition(int position) {
        position = Math.max(0, Math.min(position, holders.size() - 1));
        if (position < 0) return;
        if (isLayoutRequested() || getWidth() == 0) { pendingPosition = position; pendingSmooth = true; requestLayout(); return; }
        glideTo(position);
    }

    private void glideTo(int position) {
        Rect s = params(holders.get(position).itemView).slot;
        int to = Math.max(0, Math.min(range(), vertical() ? s.top - getPaddingTop() : s.left - getPaddingLeft()));
        if (to == offset) return;
        // Always aims the item's leading edge at the viewport start, even when the item is already
        // shown, and runs for OverScroller's default duration whatever the distance; androidx's
        // linear smooth scroller stops once the item is fully visible and moves at a set speed.
        scroller.startScroll(0, offset, 0, to - offset);
        settle();
    }

    public void stopScroll() { scroller.forceFinished(true); setScrollState(SCROLL_STATE_IDLE); }

    /** Steps a running smooth scroll or fling once per animation frame, then settles to idle. */
    private final Runnable flinger = new Runnable() {
        @Override
        public void run() {
            if (scrollState != SCROLL_STATE_SETTLING) return;
            if (scroller.computeScrollOffset()) {
                scrollMain(scroller.getCurrY() - offset);
                postOnAnimation(this);
            } else {
                setScrollState(SCROLL_STATE_IDLE);
            }
        }
    };

    private void settle() {
        setScrollState(SCROLL_STATE_SETTLING);
        removeCallbacks(flinger);
        postOnAnimation(flinger);
    }

    void setScrollState(int s) {
        if (s == scrollState) return;
        scrollState = s;
        for (OnScrollListener l : new ArrayList<>(scrollListeners)) l.onScrollStateChanged(this, s);
    }

    @Override
    public int computeVerticalScrollRange() { return vertical() ? extent : super.computeVerticalScrollRange(); }

    @Override
    public int computeVerticalScrollOffset() { return vertical() ? offset : 0; }

    @Override
    public int computeHorizontalScrollRange() { return vertical() ? super.computeHorizontalScrollRange() : extent; }

    @Override
    public int computeHorizontalScrollOffset() { return vertical() ? 0 : offset; }

    // ---- touch: item touch listeners first, then dragging and flinging ----

    private boolean offerToTouchListeners(MotionEvent e) {
        if (activeTouchListener != null) {
            activeTouchListener.onTouchEvent(this, e);
            if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) activeTouchListener = null;
            return true;
        }
        for (OnItemTouchListener l : new ArrayList<>(touchListeners)) {
            if (l.onInterceptTouchEvent(this, e)) {
                if (e.getActionMasked() != MotionEvent.ACTION_UP && e.getActionMasked() != MotionEvent.ACTION_CANCEL) activeTouchListener = l;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (offerToTouchListeners(e)) return true;
        return track(e, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (offerToTouchListeners(e)) return true;
        track(e, true);
        return true;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        for (OnItemTouchListener l : touchListeners) l.onRequestDisallowInterceptTouchEvent(disallow);
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    /** Follows a drag along the scrolling axis; returns true once the gesture is a drag. */
    private boolean track(MotionEvent e, boolean own) {
        if (velocity == null) velocity = VelocityTracker.obtain();
        velocity.addMovement(e);
        boolean v = vertical();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                if (scrollState == SCROLL_STATE_SETTLING) { scroller.forceFinished(true); setScrollState(SCROLL_STATE_DRAGGING); }
                break;
            case MotionEvent.ACTION_MOVE:
                float d = v ? e.getY() - downY : e.getX() - downX;
                if (scrollState != SCROLL_STATE_DRAGGING && Math.abs(d) > touchSlop && range() > 0) {
                    setScrollState(SCROLL_STATE_DRAGGING);
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (scrollState == SCROLL_STATE_DRAGGING) scrollBy((int) (lastX - e.getX()), (int) (lastY - e.getY()));
                lastX = e.getX();
                lastY = e.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocity.computeCurrentVelocity(1000, maxFling);
                float speed = v ? velocity.getYVelocity() : velocity.getXVelocity();
                velocity.recycle();
                velocity = null;
                if (scrollState == SCROLL_STATE_DRAGGING && Math.abs(speed) > minFling) {
                    scroller.fling(0, offset, 0, (int) -speed, 0, 0, 0, range());
                    settle();
                } else {
                    setScrollState(SCROLL_STATE_IDLE);
                }
                break;
        }
        return scrollState == SCROLL_STATE_DRAGGING;
    }

    // ---- nested types ----

    public static class LayoutParams extends MarginLayoutParams {
        ViewHolder holder;
        final Rect offsets = new Rect(), slot = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) { super(c, attrs); }

        public LayoutParams(int width, int height) { super(width, height); }

        public LayoutParams(MarginLayoutParams source) { super(source); }

        public LayoutParams(ViewGroup.LayoutParams source) { super(source); }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION, itemViewType;
        RecyclerView owner;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        public final int getAdapterPosition() { return owner == null ? NO_POSITION : position; }

        public final int getBindingAdapterPosition() { return getAdapterPosition(); }

        public final int getAbsoluteAdapterPosition() { return getAdapterPosition(); }

        public final int getLayoutPosition() { return position; }

        public final int getItemViewType() { return itemViewType; }

        /**
         * Has no effect here; androidx uses it to keep a holder from being recycled, for example
         * during an animation.
         */
        public final void setIsRecyclable(boolean recyclable) { }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final ArrayList<AdapterDataObserver> observers = new ArrayList<>();
        private boolean stableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void onBindViewHolder(VH holder, int position, List<Object> payloads) { onBindViewHolder(holder, position); }

        public abstract int getItemCount();

        public int getItemViewType(int position) { return 0; }

        public long getItemId(int position) { return NO_ID; }

        /**
         * Changing this with observers registered is accepted, whereas androidx throws
         * IllegalStateException; the flag is stored but never used for layout or binding.
         */
        public void setHasStableIds(boolean hasStableIds) { stableIds = hasStableIds; }

        public final boolean hasStableIds() { return stableIds; }

        public final VH createViewHolder(ViewGroup parent, int viewType) {
            // No check that the new itemView has no parent; androidx throws IllegalStateException
            // when it already has one.
            VH h = onCreateViewHolder(parent, viewType);
            h.itemViewType = viewType;
            ViewGroup.LayoutParams lp = h.itemView.getLayoutParams();
            LayoutParams rlp = lp instanceof LayoutParams ? (LayoutParams) lp
                    : lp == null ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                    : lp instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) lp) : new LayoutParams(lp);
            rlp.holder = h;
            h.itemView.setLayoutParams(rlp);
            return h;
        }

        public final void bindViewHolder(VH holder, int position) {
            holder.position = position;
            // The payload list is always empty, so a notifyItemChanged with a payload rebinds the
            // item in full; androidx hands the payloads to onBindViewHolder.
            onBindViewHolder(holder, position, new ArrayList<>());
        }

        public void onViewRecycled(VH holder) { }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) { }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) { }

        /**
         * A second registration of the same observer is silently skipped, and unregistering an
         * unknown one does nothing; android.database.Observable, which androidx uses, throws
         * IllegalStateException in both cases.
         */
        public void registerAdapterDataObserver(AdapterDataObserver observer) { if (!observers.contains(observer)) observers.add(observer); }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) { observers.remove(observer); }

        public final boolean hasObservers() { return !observers.isEmpty(); }

        private List<AdapterDataObserver> observers() { return new ArrayList<>(observers); }

        public final void notifyDataSetChanged() { for (AdapterDataObserver o : observers()) o.onChanged(); }

        public final void notifyItemChanged(int position) { notifyItemRangeChanged(position, 1); }

        public final void notifyItemChanged(int position, Object payload) { notifyItemRangeChanged(position, 1, payload); }

        public final void notifyItemRangeChanged(int start, int count) { for (AdapterDataObserver o : observers()) o.onItemRangeChanged(start, count); }

        public final void notifyItemRangeChanged(int start, int count, Object payload) { for (AdapterDataObserver o : observers()) o.onItemRangeChanged(start, count, payload); }

        public final void notifyItemInserted(int position) { notifyItemRangeInserted(position, 1); }

        public final void notifyItemRangeInserted(int start, int count) { for (AdapterDataObserver o : observers()) o.onItemRangeInserted(start, count); }

        public final void notifyItemRemoved(int position) { notifyItemRangeRemoved(position, 1); }

        public final void notifyItemRangeRemoved(int start, int count) { for (AdapterDataObserver o : observers()) o.onItemRangeRemoved(start, count); }

        public final void notifyItemMoved(int from, int to) { for (AdapterDataObserver o : observers()) o.onItemRangeMoved(from, to, 1); }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() { }

        public void onItemRangeChanged(int positionStart, int itemCount) { }

        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) { onItemRangeChanged(positionStart, itemCount); }

        public void onItemRangeInserted(int positionStart, int itemCount) { }

        public void onItemRangeRemoved(int positionStart, int itemCount) { }

        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) { }
    }

    /** Carries the orientation and span count that RecyclerView's own layout pass honours. */
    public abstract static class LayoutManager {
        int orientation = VERTICAL, spanCount = 1;
        RecyclerView recyclerView;

        void changed() { if (recyclerView != null) recyclerView.requestLayout(); }

        public int getChildCount() { return recyclerView == null ? 0 : recyclerView.getChildCount(); }

        public View getChildAt(int index) { return recyclerView == null ? null : recyclerView.getChildAt(index); }

        public int getItemCount() { return recyclerView == null || recyclerView.adapter == null ? 0 : recyclerView.adapter.getItemCount(); }

        public View findViewByPosition(int position) {
            ViewHolder h = recyclerView == null ? null : recyclerView.findViewHolderForAdapterPosition(position);
            return h == null ? null : h.itemView;
        }

        public void scrollToPosition(int position) { if (recyclerView != null) recyclerView.scrollToPosition(position); }

        public boolean canScrollVertically() { return orientation == VERTICAL; }

        public boolean canScrollHorizontally() { return orientation == HORIZONTAL; }
    }

    public static class State {
        int itemCount;

        public int getItemCount() { return itemCount; }
    }

    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent, State state) { }

        public void onDrawOver(Canvas c, RecyclerView parent, State state) { }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) { outRect.set(0, 0, 0, 0); }
    }

    /** Item animations only decorate: this stand-in moves items without animating them. */
    public abstract static class ItemAnimator { }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) { }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) { }
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }

    public static class SimpleOnItemTouchListener implements OnItemTouchListener {
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) { return false; }

        public void onTouchEvent(RecyclerView rv, MotionEvent e) { }

        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
    }

    public interface OnChildAttachStateChangeListener {
        void onChildViewAttachedToWindow(View view);

        void onChildViewDetachedFromWindow(View view);
    }
}
