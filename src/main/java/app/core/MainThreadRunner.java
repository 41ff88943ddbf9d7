package app.core;

import android.app.Application;

import support.RelaunchHelper;

/**
 * Runs a task on the main thread once an activity of a class is resumed, after a delay (the
 * RelaunchHelper job under the name HomeActivity2 uses).
 */
public final class MainThreadRunner {
    public static final long DEFAULT_DELAY = 0L;

    private MainThreadRunner() {
    }

    public static void runWhenReady(Application application, Class<?> type, Runnable task, long delayMs) {
        RelaunchHelper.scheduleRelaunchAfter(application, type, task, RelaunchHelper.MODE_RESUME, delayMs);
    }
}
