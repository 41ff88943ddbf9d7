package launch;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.qmaker.core.app.editor.PlayFlow;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners of each play launch (see {@link PlayFlow}) once its screen has been started:
 * the intent and the launch info. A listener returning true consumes the event.
 */
public final class LaunchInterceptor {
    static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private LaunchInterceptor() {
    }

    public static void register(Listener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public static boolean unregister(Listener listener) {
        return listeners.remove(listener);
    }

    /** Called by the play flow once a screen has started. */
    public static void dispatch(PlayFlow.LaunchInfo info) {
        Event event = new Event(info);
        for (Listener listener : listeners)
            if (listener.onLaunch(event))
                return;
    }

    public interface Listener {
        boolean onLaunch(Event event);
    }

    public static class Event {
        final PlayFlow.LaunchInfo info;
        final Handler handler = new Handler(Looper.getMainLooper());

        Event(PlayFlow.LaunchInfo info) {
            this.info = info;
        }

        public Intent getIntent() {
            return info.getIntent();
        }

        public PlayFlow.LaunchInfo getLaunchInfo() {
            return info;
        }

        /** Runs the runnable later on the main thread. */
        public boolean post(Runnable runnable) {
            return handler.post(runnable);
        }
    }
}
