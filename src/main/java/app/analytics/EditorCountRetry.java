/*
 * On the next activity, asks the router to watch the editor again with the same baseline count, so
 * the reporter's wait continues.
 */
package app.analytics;

import android.app.Activity;

import events.ActivityWatcher;

class EditorCountRetry implements ActivityWatcher.Callback {
    final EditorCountReporter reporter;

    EditorCountRetry(EditorCountReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onRun(Activity activity, int state) {
        reporter.router.checkEditorQcmCount(reporter.count);
    }
}
