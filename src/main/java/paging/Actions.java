package paging;

import android.os.Handler;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

/**
 * Moves a pager's pages on the user's behalf: to the next or the previous page, or to the page of
 * an action (the projects page, the storage page), telling a callback once the page is shown.
 * The settings give how many times a move is tried while the pager has no such page yet, and the
 * delay between two tries.
 */
public class Actions {

    /** Actions of the home pager: the page each one brings to the front. */
    public static final int SCROLL_TO_PROJECTS = 1;
    public static final int SCROLL_TO_STORAGE = 2;
    /** Creating a quiz starts on the projects page. */
    public static final int CREATE = SCROLL_TO_PROJECTS;

    /** Told when the page of a scheduled action is shown (attempts: how many tries it took). */
    public interface PageCallback {
        void onPageReached(ViewPager pager, int targetPage, int currentPage, int attempts);
    }

    /** Told once when the pager's current scroll ends. */
    public interface ScrollEndListener {
        void onScrollEnd(ViewPager pager, int page, int position, int offsetPixels);
    }

    /** How many tries a move gets, and the delay between two tries in ms. */
    public static class ScrollSettings {
        final int attempts;
        final int interval;

        public ScrollSettings(int attempts, int interval) {
            this.attempts = Math.max(1, attempts);
            this.interval = Math.max(0, interval);
        }
    }

    /** The same settings under the names the screens use. */
    public static class ScrollConfig extends ScrollSettings {
        public ScrollConfig(int attempts, int interval) {
            super(attempts, interval);
        }
    }

    public static class Options extends ScrollSettings {
        public Options(int attempts, int interval) {
            super(attempts, interval);
        }
    }

    public static class Timing extends ScrollSettings {
        public Timing(int attempts, int interval) {
            super(attempts, interval);
        }
    }

    public static class Item extends ScrollSettings {
        public Item(int attempts, int interval) {
            super(attempts, interval);
        }
    }

    final ViewPager pager;
    final Handler handler = new Handler(Looper.getMainLooper());
    ScrollSettings settings = new ScrollSettings(3, 20);

    public Actions(ViewPager pager) {
        this.pager = pager;
    }

    public void setScrollSettings(ScrollSettings settings) {
        if (settings != null)
            this.settings = settings;
    }

    public void setScrollConfig(ScrollSettings settings) {
        setScrollSettings(settings);
    }

    public void setOptions(ScrollSettings settings) {
        setScrollSettings(settings);
    }

    public void setTiming(ScrollSettings settings) {
        setScrollSettings(settings);
    }

    public void add(ScrollSettings settings) {
        setScrollSettings(settings);
    }

    /** Shows the next page; false on the last one. */
    public boolean next() {
        return moveTo(pager.getCurrentItem() + 1, null, 1);
    }

    /** Shows the previous page; false on the first one. */
    public boolean previous() {
        return moveTo(pager.getCurrentItem() - 1, null, 1);
    }

    public boolean scrollToNext() {
        return next();
    }

    public boolean scrollToPrevious() {
        return previous();
    }

    public boolean scrollNext() {
        return next();
    }

    public boolean scrollPrevious() {
        return previous();
    }

    /** Brings the page of the action to the front, then tells the callback (may be null). */
    public void schedule(int action, PageCallback callback) {
        moveTo(action, callback, 1);
    }

    /** Tells the listener once, when the current scroll of the pager ends. */
    public void doOnScrollEnd(final ScrollEndListener listener) {
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            int position;
            int offset;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                this.position = position;
                this.offset = positionOffsetPixels;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    pager.removeOnPageChangeListener(this);
                    listener.onScrollEnd(pager, pager.getCurrentItem(), position, offset);
                }
            }
        });
    }

    boolean moveTo(final int target, final PageCallback callback, final int attempt) {
        int count = pager.getAdapter() != null ? pager.getAdapter().getCount() : 0;
        if (target < 0 || target >= count) {
            if (callback != null && attempt < settings.attempts) {
                handler.postDelayed(() -> moveTo(target, callback, attempt + 1), settings.interval);
                return true;
            }
            return false;
        }
        if (pager.getCurrentItem() != target)
            pager.setCurrentItem(target, true);
        if (callback != null)
            handler.postDelayed(() -> callback.onPageReached(pager, target, pager.getCurrentItem(), attempt), settings.interval);
        return true;
    }
}
