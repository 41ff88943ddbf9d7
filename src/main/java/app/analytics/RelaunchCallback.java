/*
 * On the next activity, asks the router to watch the relauncher's activity class again, so the
 * leave check repeats.
 */
package app.analytics;

import android.app.Activity;

import events.ActivityWatcher;

class RelaunchCallback implements ActivityWatcher.Callback {
    final ActivityRelauncher relauncher;

    RelaunchCallback(ActivityRelauncher relauncher) {
        this.relauncher = relauncher;
    }

    @Override
    public void onRun(Activity activity, int state) {
        relauncher.router.relaunchActivity(relauncher.activityClass);
    }
}
