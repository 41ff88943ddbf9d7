package widgets;

import android.app.Activity;

import app.widget.KeyboardHelper;

/**
 * Watches an activity's soft keyboard between start and stop, telling a listener when it shows
 * (state 1) or hides (state 0).
 */
public class KeyboardWatcher extends KeyboardHelper {

    public interface Listener extends KeyboardStateListener {
    }

    public KeyboardWatcher(Activity activity) {
        super(activity);
    }

    public void start(Listener listener) {
        register(listener);
    }

    public void stop() {
        unregister();
    }
}
