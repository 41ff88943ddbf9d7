/*
 * Handles the answer to the usefulness dialog. -1 gets a short toast, and any other answer
 * schedules the written-feedback prompt one second later through QcmMaker.runDelayed. In both
 * cases the answer is stored as the usefulness state, counting a suggestion, and is logged.
 */
package app.bootstrap;

import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsTracker;
import app.promise.CompletionCallback;

import com.solrozo.qcm.engines.QcmMaker;

import com.android.quasatro.core.uis.views.ToastUtils;

class UsefulnessCallback implements CompletionCallback<Integer> {
    final FragmentActivity activity;
    final FeedbackManager manager;
    final AnalyticsTracker tracker;

    UsefulnessCallback(FeedbackManager feedbackManager, FragmentActivity fragmentActivity, AnalyticsTracker analyticsTracker) {
        this.manager = feedbackManager;
        this.activity = fragmentActivity;
        this.tracker = analyticsTracker;
    }

    public void onUsefulnessResult(Integer num) {
        if (num.intValue() == -1) {
            // A duration of 0 is Toast.LENGTH_SHORT.
            ToastUtils.makeToast(this.activity, "\ud83d\ude0e Cool...", 0).show();
        } else {
            QcmMaker.runDelayed(new ShowEmailRetryRunnable(this), 1000L);
        }
        // The state is stored before the delayed prompt appears, so the usefulness answer and the
        // throttle time are already saved when the email prompt shows.
        this.manager.recordFeedbackState("usefulness", num.intValue());
        this.tracker.logConnected(this.activity.getClass().getSimpleName().toLowerCase(), "usefulness", num.intValue());
    }

    @Override
    public void onComplete(Integer result) {
        onUsefulnessResult(result);
    }
}
