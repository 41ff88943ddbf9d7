package app.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs a callback on the next resumed activity of a given class, after a delay: for flows that
 * start a screen and go on once it shows.
 */
public final class ActivityRunner {
    public static final int DEFAULT_MODE = 0;
    public static final int DEFAULT_OPTIONS = 0;

    public interface Callback {
        void onRun(Activity activity, int index);
    }

    public interface ActivityCallback extends Callback {
    }

    private ActivityRunner() {
    }

    public static void runOn(Application application, Class<? extends Activity> type, Callback callback, int options) {
        runWhenPresent(application, type, callback, options, 0);
    }

    /**
     * The callback runs once, with the mode as its index, then stops listening.
     */
    public static void runWhenPresent(final Application application, final Class<? extends Activity> type,
                                      final Callback callback, final int mode, final long delayMs) {
        final Handler handler = new Handler(Looper.getMainLooper());
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(final Activity activity) {
                if (!type.isInstance(activity))
                    return;
                application.unregisterActivityLifecycleCallbacks(this);
                handler.postDelayed(() -> {
                    if (!activity.isFinishing())
                        callback.onRun(activity, mode);
                }, delayMs);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
