package swipe;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The countdown a timed quiz shows between two exercises, before it swipes to the next one: once
 * started it waits a first (suspense) duration, then counts the second one down, showing its
 * progress and the seconds left. Its state goes to the listeners:
 * 0 time out (the countdown ran out and the screen may move on), 1 stopped by the user,
 * 2 complete (the whole countdown was used), 3 counting, 4 idle (nothing pending: the screen moves
 * to the next exercise when it comes to this state), 5 swiped, 6 ended (the test is over),
 * 7 waiting (the suspense before the count). The screen's own moves (resume) bring it back to idle
 * without telling the listeners, so they cause no second move.
 */
public class SwipeController {
    public static final int STATE_TIME_OUT = 0, STATE_STOPPED = 1, STATE_COMPLETE = 2, STATE_ACTIVE = 3,
            STATE_IDLE = 4, STATE_SWIPED = 5, STATE_ENDED = 6, STATE_WAITING = 7;
    static final int TICK_MS = 100;

    public interface Listener {
        void onStateChanged(int state);
    }

    /**
     * Told whether the page shows the correction between two exercises (1) or the exercise (0).
     */
    public interface PageListener {
        void onStateChanged(int pageState);
    }

    public static class Builder {
        View view;
        int timerViewId, progressViewId, labelViewId, activeBackground, idleBackground;

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setTimerViewId(int id) {
            this.timerViewId = id;
            return this;
        }

        public Builder setProgressViewId(int id) {
            this.progressViewId = id;
            return this;
        }

        public Builder setLabelViewId(int id) {
            this.labelViewId = id;
            return this;
        }

        public Builder setActiveBackground(int drawable) {
            this.activeBackground = drawable;
            return this;
        }

        public Builder setIdleBackground(int drawable) {
            this.idleBackground = drawable;
            return this;
        }

        public SwipeController build(Activity activity) {
            SwipeController controller = new SwipeController();
            controller.view = view;
            if (view != null) {
                View timer = timerViewId != 0 ? view.findViewById(timerViewId) : null;
                controller.timerView = timer instanceof TextView ? (TextView) timer : null;
                View progress = progressViewId != 0 ? view.findViewById(progressViewId) : null;
                controller.progressView = progress instanceof ProgressBar ? (ProgressBar) progress : null;
                View label = labelViewId != 0 ? view.findViewById(labelViewId) : null;
                controller.labelView = label instanceof TextView ? (TextView) label : null;
            }
            controller.activeBackground = activeBackground;
            controller.idleBackground = idleBackground;
            controller.refreshViews();
            return controller;
        }
    }

    View view;
    TextView timerView, labelView;
    ProgressBar progressView;
    int activeBackground, idleBackground;
    int suspenseDuration = 300, duration = 2350;
    int state = -1;
    long elapsed;
    Listener stateListener;
    PageListener pageListener;
    final List<Listener> listeners = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            step();
        }
    };

    SwipeController() {
    }

    public SwipeController setStateListener(Listener listener) {
        this.stateListener = listener;
        return this;
    }

    public void setPageListener(PageListener listener) {
        this.pageListener = listener;
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public SwipeController setOnClickListener(View.OnClickListener listener) {
        if (view != null)
            view.setOnClickListener(listener);
        return this;
    }

    /**
     * The suspense before the count and the count itself, in ms.
     */
    public void setDurations(int suspenseDuration, int duration) {
        this.suspenseDuration = Math.max(0, suspenseDuration);
        this.duration = Math.max(0, duration);
        refreshViews();
    }

    public int getDuration() {
        return duration;
    }

    public long getElapsed() {
        return elapsed;
    }

    /**
     * The ms left to count, -1 when not counting.
     */
    public long getRemaining() {
        return state == STATE_ACTIVE ? Math.max(0, duration - elapsed) : -1;
    }

    public int getState() {
        return state;
    }

    public boolean isActive() {
        return state == STATE_ACTIVE;
    }

    /**
     * Started but not counting yet.
     */
    public boolean isIdle() {
        return state == STATE_WAITING;
    }

    /**
     * Goes to the state and tells the listeners, when it is a new one.
     */
    public SwipeController setState(int newState) {
        if (state == newState)
            return this;
        int previous = state;
        state = newState;
        handler.removeCallbacks(ticker);
        if (newState == STATE_WAITING || newState == STATE_ACTIVE)
            handler.postDelayed(ticker, TICK_MS);
        refreshViews();
        if (pageListener != null && (newState == STATE_WAITING || newState == STATE_IDLE) && previous != newState)
            pageListener.onStateChanged(newState == STATE_WAITING ? 1 : 0);
        if (stateListener != null)
            stateListener.onStateChanged(newState);
        for (Listener listener : new ArrayList<>(listeners))
            listener.onStateChanged(newState);
        return this;
    }

    /**
     * Starts the suspense, then the count.
     */
    public void start() {
        elapsed = 0;
        setState(suspenseDuration > 0 ? STATE_WAITING : STATE_ACTIVE);
        if (state == STATE_WAITING || state == STATE_ACTIVE) {
            handler.removeCallbacks(ticker);
            handler.postDelayed(ticker, TICK_MS);
            refreshViews();
        }
    }

    /**
     * The user stops the countdown: no swipe comes of it.
     */
    public void stop() {
        setState(STATE_STOPPED);
    }

    /**
     * The screen moves on by itself: the countdown goes back to idle without telling the
     * listeners (no second move comes of it).
     */
    public void resume() {
        handler.removeCallbacks(ticker);
        elapsed = 0;
        state = STATE_IDLE;
        refreshViews();
        if (pageListener != null)
            pageListener.onStateChanged(0);
    }

    /** The countdown's view. */
    public View getView() {
        return view;
    }

    /** Holds the countdown where it is (no state change): resume() or start() go on from there. */
    public void pause() {
        handler.removeCallbacks(ticker);
    }

    /**
     * The test is over.
     */
    public void end() {
        setState(STATE_ENDED);
    }

    /**
     * Shows the countdown as it is now.
     */
    public void tick() {
        refreshViews();
    }

    void step() {
        if (state == STATE_WAITING) {
            elapsed += TICK_MS;
            if (elapsed >= suspenseDuration) {
                elapsed = 0;
                setState(STATE_ACTIVE);
            } else {
                handler.postDelayed(ticker, TICK_MS);
            }
        } else if (state == STATE_ACTIVE) {
            elapsed += TICK_MS;
            refreshViews();
            if (elapsed >= duration)
                setState(STATE_COMPLETE);
            else
                handler.postDelayed(ticker, TICK_MS);
        }
    }

    void refreshViews() {
        boolean counting = state == STATE_ACTIVE || state == STATE_WAITING;
        if (view != null) {
            int background = counting ? activeBackground : idleBackground;
            if (background != 0)
                view.setBackgroundResource(background);
        }
        if (progressView != null) {
            progressView.setMax(Math.max(1, duration));
            progressView.setProgress(state == STATE_ACTIVE ? (int) Math.min(elapsed, duration) : 0);
        }
        String seconds = state == STATE_ACTIVE ? String.valueOf((Math.max(0, duration - elapsed) + 999) / 1000) : "";
        if (timerView != null)
            timerView.setText(seconds);
        if (labelView != null)
            labelView.setText(seconds);
    }
}
