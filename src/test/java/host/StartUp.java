package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.analytics.SystemInitializer;

/**
 * Host fix for the tests: the application's start-up checks (SystemInitializer) run on a
 * background thread and end on the main thread. A test that ends before them would leave their
 * end to the next test's start, before its application exists; test classes of several tests
 * let them end first.
 */
public final class StartUp {

    private StartUp() {
    }

    public static void settle() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!SystemInitializer.isRunning())
                return;
            Thread.sleep(5);
        }
    }
}
