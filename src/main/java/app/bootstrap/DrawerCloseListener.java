/*
 * Drawer listener added by DelayedFeedbackRunnable while a drawer is open. When the drawer closes,
 * it asks FeedbackManager to check again and show the deferred prompt with the original activity,
 * delay and keys. The slide, open and state callbacks do nothing.
 */
package app.bootstrap;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

class DrawerCloseListener implements DrawerLayout.DrawerListener {
    final DelayedFeedbackRunnable delayed;

    DrawerCloseListener(DelayedFeedbackRunnable delayedFeedbackRunnable) {
        this.delayed = delayedFeedbackRunnable;
    }

    public void onDrawerStateChanged(int newState) {
    }

    public void onDrawerSlide(View view, float v) {
    }

    public void onDrawerOpened(View view) {
    }

    public void onDrawerClosed(View view) {
        // The stored delay is applied again from the close, and the keys are evaluated again, so
        // the prompt shown can differ from the one first chosen.
        FeedbackManager.showFeedbackIfDue(this.delayed.activity, this.delayed.delay, this.delayed.keys);
    }
}
