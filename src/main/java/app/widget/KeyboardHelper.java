/*
 * Detects the soft keyboard opening and closing by comparing, on each global layout pass, the
 * window's visible display frame with the root view's height, and reports each change to a single
 * listener. The watched view is either the given root view or, for an activity, its window's decor
 * view, looked up again each time it is needed. register drops any earlier registration and then
 * adds this object as a global layout listener; unregister removes it, and attach and detach are
 * other names for the two. The last reported state is kept so the listener hears only changes.
 */
package app.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches a window's layout for the soft keyboard opening and closing, and tells one listener:
 * KEYBOARD_HIDDEN (0) or KEYBOARD_SHOWN (1).
 */
public class KeyboardHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public static final int KEYBOARD_HIDDEN = 0;
    public static final int KEYBOARD_SHOWN = 1;

    public interface KeyboardStateListener {
        void onKeyboardStateChanged(int state);
    }

    private final View root;
    private final Activity activity;
    private KeyboardStateListener listener;
    /**
     * -1 means nothing reported yet: onGlobalLayout only ever computes 0 or 1, so the first pass
     * after register always reports.
     */
    private int state = -1;

    public KeyboardHelper(View root) {
        this.root = root;
        this.activity = null;
    }

    /** Watches the activity's window (its decor view, taken when attached). */
    public KeyboardHelper(Activity activity) {
        this.root = null;
        this.activity = activity;
    }

    private View view() {
        if (root != null)
            return root;
        // Looked up on each call, so the decor view is taken once the window has one; null when
        // there is no activity or no window.
        return activity != null && activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
    }

    public void register(KeyboardStateListener listener) {
        // Dropping the earlier registration first keeps this object from being added to the
        // observer twice.
        unregister();
        View view = view();
        if (view == null || listener == null)
            return;
        this.listener = listener;
        // Reset so the first layout after a new registration reports even a state equal to the
        // last one.
        this.state = -1;
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void attach(KeyboardStateListener listener) {
        register(listener);
    }

    public void unregister() {
        View view = view();
        if (listener != null && view != null)
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Cleared in any case, which makes onGlobalLayout return at once from then on.
        listener = null;
    }

    public void detach() {
        unregister();
    }

    /** The keyboard is taken as shown when it hides more than a sixth of the window. */
    @Override
    public void onGlobalLayout() {
        View view = view();
        if (view == null || listener == null)
            return;
        Rect visible = new Rect();
        view.getWindowVisibleDisplayFrame(visible);
        int height = view.getRootView().getHeight();
        // A zero height means the root is not laid out yet, so nothing is reported.
        if (height <= 0)
            return;
        // Example: a root height of 1920 and a visible frame of 1200 hide 720, more than 320 (1920
        // / 6), so shown; a visible frame of 1800 hides 120, so hidden.
        int now = height - visible.height() > height / 6 ? KEYBOARD_SHOWN : KEYBOARD_HIDDEN;
        if (now != state) {
            state = now;
            listener.onKeyboardStateChanged(now);
        }
    }
}
