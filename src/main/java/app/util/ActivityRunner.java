package app.util;

import android.app.Application;

import support.RelaunchHelper;

/**
 * Runs a callback once on the next resumed activity of a class, after a delay: the
 * RelaunchHelper job under the names the onboardings use.
 */
public final class ActivityRunner {
    public static final int DEFAULT_MODE = RelaunchHelper.MODE_RESUME;
    public static final int DEFAULT_OPTIONS = RelaunchHelper.MODE_RESUME;

    public interface Callback extends RelaunchHelper.Callback {
    }

    public interface ActivityCallback extends Callback {
    }

    private ActivityRunner() {
    }

    public static void runOn(Application application, Class<?> type, Callback callback, int mode) {
        RelaunchHelper.relaunch(application, type, callback, mode);
    }

    public static void runWhenPresent(Application application, Class<?> type, Callback callback, int mode, long delayMs) {
        RelaunchHelper.scheduleAfter(application, type, callback, mode, delayMs);
    }
}
