// Stand-in for androidx.swiperefreshlayout.widget.SwipeRefreshLayout (not served here): a FrameLayout
// around one scrolling child; pulling down far enough while the child is at its top shows a spinner
// and calls the OnRefreshListener; setRefreshing shows or hides the spinner.
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A ProgressBar in a FrameLayout stands in for the real widget's circular drawable view, and there
 * is no nested scrolling, so only touches this layout receives directly can start a pull.
 */
public class SwipeRefreshLayout extends FrameLayout {
    private final ProgressBar spinner;
    private OnRefreshListener listener;
    private boolean refreshing, pulling;
    private float downY;
    private final int touchSlop, trigger;

    public SwipeRefreshLayout(Context context) { this(context, null); }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        trigger = (int) (64 * context.getResources().getDisplayMetrics().density);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        addView(spinner, new LayoutParams(size, size, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    public void setOnRefreshListener(OnRefreshListener listener) { this.listener = listener; }

    public boolean isRefreshing() { return refreshing; }

    /**
     * The spinner shows or hides at once here, whereas the real widget animates it in and out.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        spinner.setTranslationY(0);
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
        if (refreshing) spinner.bringToFront();
    }

    private View target() {
        for (int i = 0; i < getChildCount(); i++) if (getChildAt(i) != spinner) return getChildAt(i);
        return null;
    }

    private boolean targetAtTop() { View t = target(); return t == null || !t.canScrollVertically(-1); }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (!isEnabled() || refreshing || !targetAtTop()) return false;
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
            pulling = false;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && e.getY() - downY > touchSlop) {
            pulling = true;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled() || refreshing) return false;
        float pulled = e.getY() - downY;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY();
                return targetAtTop();
            case MotionEvent.ACTION_MOVE:
                if (pulled > touchSlop) pulling = true;
                if (pulling) {
                    spinner.setVisibility(VISIBLE);
                    spinner.bringToFront();
                    spinner.setTranslationY(Math.min(pulled, trigger * 1.5f) / 2);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean fire = pulling && pulled >= trigger && e.getActionMasked() == MotionEvent.ACTION_UP;
                pulling = false;
                setRefreshing(fire);
                if (fire && listener != null) listener.onRefresh();
                return true;
        }
        return true;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
