/*
 * Runs a prompt that FeedbackManager.showFeedbackIfDue posted with a delay over one second. It
 * shows the prompt only if the same activity is still the current one and holds window focus. If
 * that activity has an open drawer, it defers to DrawerCloseListener, which repeats the whole due
 * check once the drawer closes.
 */
package app.bootstrap;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.engines.QcmMaker;

import app.navigation.DrawerProvider;

import java.util.Objects;

/**
 * The activity, event, delay and keys are kept so the drawer-close path can call showFeedbackIfDue
 * again with the same arguments.
 */
class DelayedFeedbackRunnable implements Runnable {
    final FragmentActivity activity;
    final String event;
    final int delay;
    final String[] keys;
    final Runnable task;

    DelayedFeedbackRunnable(FragmentActivity fragmentActivity, String event, int delay, String[] keys, Runnable runnable) {
        this.activity = fragmentActivity;
        this.event = event;
        this.delay = delay;
        this.keys = keys;
        this.task = runnable;
    }

    @Override
    public void run() {
        // If the user moved to another activity, or a dialog or other window has focus, this run
        // does nothing and the prompt is dropped.
        if (QcmMaker.getInstance().getCurrentActivity() == this.activity && this.activity.hasWindowFocus()) {
            FragmentActivity fragmentActivity = this.activity;
            if (fragmentActivity instanceof DrawerProvider) {
                DrawerLayout drawerLayout = ((DrawerProvider) fragmentActivity).getDrawerLayout();
                if (drawerLayout != null && drawerLayout.isOpen()) {
                    // Wait for the drawer to close, except for the rating prompts.
                    if (!Objects.equals(this.event, "gplay_vote") && !Objects.equals(this.event, "gplay_rate_5_stars")) {
                        // The listener re-runs the due check rather than this task, so a prompt
                        // that stopped being due meanwhile is not shown.
                        drawerLayout.addDrawerListener(new DrawerCloseListener(this));
                    }
                    return;
                }
            }
            // Reached with no drawer, or with a closed drawer, or when the activity has no
            // DrawerProvider.
            this.task.run();
        }
    }
}
