/*
 * Checks through Robolectric that a one-shot callback from runWhenAvailable fires only on the
 * first resume of a ScreenActivity. It also checks that a hook added with register fires on every
 * resume until unregister removes it. Both are registered before any activity exists, and the main
 * looper is idled after each lifecycle step so that posted callbacks are delivered before the
 * counts are read.
 */
package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Callbacks run when an activity of a class is resumed: once, or each time until unregistered. */
@RunWith(RobolectricTestRunner.class)
public class ActivityHooksTest {

    /**
     * An empty activity class, used only as the class that both callbacks are keyed on.
     */
    public static class ScreenActivity extends Activity {
    }

    @Test
    public void aOneShotRunsOnceAndAHookUntilUnregistered() {
        Application app = RuntimeEnvironment.getApplication();
        List<Activity> once = new ArrayList<>();
        List<Activity> each = new ArrayList<>();
        ActivityHooks.RunCallback hook = (activity, count) -> each.add(activity);
        ActivityHooks.runWhenAvailable(app, ScreenActivity.class, (activity, count) -> once.add(activity), ActivityHooks.MODE_RESUMED, 0);
        ActivityHooks.register(app, ScreenActivity.class, hook, ActivityHooks.TRIGGER_DEFAULT);

        // setup() drives create, start and resume, so this is the first resume, and both the
        // one-shot and the hook should record this activity here.
        ActivityController<ScreenActivity> first = Robolectric.buildActivity(ScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        first.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityHooks.unregister(hook);
        // This third resume comes after unregister, so it must reach neither callback. The hook
        // stays at two entries (the setup resume plus the first pause/resume), and the one-shot
        // stays at one.
        first.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, once.size());
        assertSame(first.get(), once.get(0));
        assertEquals(2, each.size());
    }
}
