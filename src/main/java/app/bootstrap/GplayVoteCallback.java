/*
 * Handles the answer from the store vote dialog of FeedbackManager.showGplayVoteDialog. A vote
 * (-1) while offline opens a retry dialog whose OK reopens the same vote dialog, and nothing is
 * stored. Online, the vote is stored on both rating keys, the store is opened without a
 * further-review suggestion, and the caller's callback runs. Any other answer thanks the user and
 * runs the callback. Both paths then store the answer under the event key and gplay_rate_5_stars
 * and log it.
 */
package app.bootstrap;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsTracker;
import app.dialog.CommonDialog;
import app.dialogs.FileDialogs;
import app.promise.CompletionCallback;
import resources.Strings;

import com.android.quasatro.core.uis.views.ToastUtils;

import network.NetworkUtils;

class GplayVoteCallback implements CompletionCallback<Integer> {
    final AnalyticsTracker tracker;
    final String eventName;
    /**
     * Receives askOtherRate from the dialog, and decides whether each stored answer also counts a
     * suggestion.
     */
    final boolean countSuggestion;
    final CompletionCallback<Integer> callback;
    final FragmentActivity activity;
    final FeedbackManager manager;
    /**
     * The dialog title passed in as message; it is kept with source so the offline retry can
     * rebuild the same dialog.
     */
    final String title;
    final String source;

    GplayVoteCallback(FeedbackManager feedbackManager, FragmentActivity fragmentActivity, String title, String source, boolean countSuggestion, CompletionCallback<Integer> completionCallback, AnalyticsTracker analyticsTracker, String eventName) {
        this.manager = feedbackManager;
        this.activity = fragmentActivity;
        this.title = title;
        this.source = source;
        this.countSuggestion = countSuggestion;
        this.callback = completionCallback;
        this.tracker = analyticsTracker;
        this.eventName = eventName;
    }

    public void onFeedbackResult(Integer num) {
        if (num.intValue() == -1) {
            // The offline path returns before any state is stored or logged, so a user who never
            // comes back online leaves no answer.
            if (!NetworkUtils.isNetworkAvailable(this.activity)) {
                // Offline: offer to retry the vote prompt once connected.
                CommonDialog buildRunOnOkDialog = FileDialogs.buildRunOnOkDialog(this.activity, new RetryGplayVoteRunnable(this));
                buildRunOnOkDialog.setCancelable(false);
                buildRunOnOkDialog.setCanceledOnTouchOutside(false);
                return;
            }
            // With countSuggestion set, an online vote writes gplay_rate_5_stars twice, here and
            // below. Its suggestion count therefore rises by 2 and reaches the cap of 2 in
            // isGplayRateAllowed at once.
            this.manager.saveFeedbackState("gplay_vote", num.intValue(), this.countSuggestion);
            this.manager.saveFeedbackState("gplay_rate_5_stars", num.intValue(), this.countSuggestion);
            // false is passed, so rateOnPlayStoreWithVote only opens the store and shows no toast.
            FeedbackManager.rateAndVote(this.activity, false);
            this.tracker.logCommunication("feeback", this.eventName + "_" + this.activity.getClass().getSimpleName().toLowerCase());
            CompletionCallback<Integer> completionCallback = this.callback;
            if (completionCallback != null) {
                completionCallback.onComplete(num);
            }
        } else {
            ToastUtils.makeToastFromResource(this.activity, Strings.Thank_You_Feedback, Toast.LENGTH_LONG).show();
            CompletionCallback<Integer> completionCallback = this.callback;
            if (completionCallback != null) {
                completionCallback.onComplete(num);
            }
        }
        // eventName is gplay_vote_<source>, a different key from gplay_vote, so
        // getStateOf("gplay_vote") changes only on the online vote path.
        this.manager.saveFeedbackState(this.eventName, num.intValue(), this.countSuggestion);
        this.manager.saveFeedbackState("gplay_rate_5_stars", num.intValue(), this.countSuggestion);
        this.tracker.logConnected(this.activity.getClass().getSimpleName().toLowerCase(), this.eventName, num.intValue());
    }

    @Override
    public void onComplete(Integer result) {
        onFeedbackResult(result);
    }
}
