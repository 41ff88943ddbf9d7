package app.utils;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The busy indicator of an activity: an indeterminate progress bar along the top of its content,
 * shown while at least one task started on the activity has not finished.
 */
public final class FileUtils2 {
    private static final String TAG = "app.utils.FileUtils2.busy";

    private FileUtils2() {
    }

    private static ProgressBar findBar(Activity activity, boolean create) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null)
            return null;
        View bar = content.findViewWithTag(TAG);
        if (bar == null && create) {
            ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(true);
            progress.setTag(TAG);
            progress.setVisibility(View.GONE);
            content.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            bar = progress;
        }
        return (ProgressBar) bar;
    }

    public static void onTaskStarted(Activity activity) {
        ProgressBar bar = activity != null ? findBar(activity, true) : null;
        if (bar == null)
            return;
        int count = bar.getTag(com.quasatro.quizzer.core.R.id.progress) instanceof Integer ? (Integer) bar.getTag(com.quasatro.quizzer.core.R.id.progress) : 0;
        bar.setTag(com.quasatro.quizzer.core.R.id.progress, count + 1);
        bar.setVisibility(View.VISIBLE);
    }

    /** Called from a worker thread (a task that settles there), it does its work on the main thread. */
    public static void onTaskFinished(Activity activity) {
        if (activity != null && Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(() -> onTaskFinished(activity));
            return;
        }
        ProgressBar bar = activity != null ? findBar(activity, false) : null;
        if (bar == null)
            return;
        int count = bar.getTag(com.quasatro.quizzer.core.R.id.progress) instanceof Integer ? (Integer) bar.getTag(com.quasatro.quizzer.core.R.id.progress) : 0;
        count = Math.max(0, count - 1);
        bar.setTag(com.quasatro.quizzer.core.R.id.progress, count);
        if (count == 0)
            bar.setVisibility(View.GONE);
    }
}
