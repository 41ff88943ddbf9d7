/*
 * Watches a test screen until it finishes, then logs that the user left the exerciser. While the
 * activity is still open, a RelaunchCallback waits for the next activity and asks the router to
 * watch again.
 */
package app.analytics;

import android.app.Activity;

import app.promise.TestScreen;

import events.ActivityWatcher;

class ActivityRelauncher implements ActivityWatcher.Callback {
    final RunnerEventRouter router;
    final Class<? extends Activity> activityClass;

    ActivityRelauncher(RunnerEventRouter router, Class<? extends Activity> activityClass) {
        this.router = router;
        this.activityClass = activityClass;
    }

    @Override
    public void onRun(Activity activity, int mode) {
        // Any exception, such as a failed cast to TestScreen, is swallowed and ends the watch
        // cycle.
        try {
            if (activity.isFinishing())
                router.host.logExerciserLeave(((TestScreen) activity));
            else
                ActivityWatcher.watch(activity.getApplication(), activity.getClass(), new RelaunchCallback(this), ActivityWatcher.MODE_NEXT);

        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }
}
