package com.android.qmaker.core.app.editor;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners of each editor launch once its screen has been started (analytics, counters).
 * A listener returning true consumes the action: later listeners don't get it.
 */
public final class EditorEventBus {
    static final CopyOnWriteArrayList<ActionListener> listeners = new CopyOnWriteArrayList<>();

    private EditorEventBus() {
    }

    public static void register(ActionListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public static boolean unregister(ActionListener listener) {
        return listeners.remove(listener);
    }

    static void dispatch(Action action) {
        for (ActionListener listener : listeners) {
            if (listener.onAction(action))
                return;
        }
    }

    public interface ActionListener {
        boolean onAction(Action event);
    }

    public static class Action {
        final EditorLauncher.OpenTask request;
        final Handler handler = new Handler(Looper.getMainLooper());

        Action(EditorLauncher.OpenTask request) {
            this.request = request;
        }

        public EditorLauncher.OpenTask getRequest() {
            return request;
        }

        public Intent getIntent() {
            return request.getIntent();
        }

        /** Runs the runnable later on the main thread. */
        public boolean post(Runnable runnable) {
            return handler.post(runnable);
        }
    }
}
