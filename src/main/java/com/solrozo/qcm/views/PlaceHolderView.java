package com.solrozo.qcm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasatro.quizzer.core.R;

import promise.Promise;

/**
 * Stands in place of a list while its content loads: a progress wheel during the load, the
 * failure with a retry button when it fails, nothing once it succeeds.
 */
public class PlaceHolderView extends LinearLayout {

    public interface Loader {
        Promise load();
    }

    final ProgressBar progressBar;
    final TextView messageView;
    final Button retryButton;
    Loader loader;

    public PlaceHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        retryButton = new Button(context);
        retryButton.setText(R.string.retry);
        retryButton.setOnClickListener(v -> load());
        addView(progressBar);
        addView(messageView);
        addView(retryButton);
    }

    /** Starts the load at once; the retry button starts it again. */
    public void setLoader(Loader loader) {
        this.loader = loader;
        load();
    }

    void load() {
        setVisibility(VISIBLE);
        progressBar.setVisibility(VISIBLE);
        messageView.setVisibility(GONE);
        retryButton.setVisibility(GONE);
        loader.load().whenComplete((Promise.Callback) outcome -> onLoaded((Promise.TaskResult) outcome));
    }

    void onLoaded(Promise.TaskResult result) {
        if (result.getError() == null) {
            setVisibility(GONE);
            return;
        }
        progressBar.setVisibility(GONE);
        messageView.setText(getContext().getString(R.string.loading_failed));
        messageView.setVisibility(VISIBLE);
        retryButton.setVisibility(VISIBLE);
    }
}
