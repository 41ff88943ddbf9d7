package com.android.qmaker.core.app.editor;

import android.content.Intent;

/**
 * Entry point of the editor framework: the application-wide open interceptor, asked first each
 * time a package is about to be opened for editing (before the launcher's interceptors). An
 * interceptor that returns true takes the open over; the open goes on only when it calls
 * {@link OpenRequest#proceed()}.
 */
public final class Editor {
    static OpenInterceptor openInterceptor;

    private Editor() {
    }

    /** Replaces the open interceptor; null removes it. */
    public static void setOpenInterceptor(OpenInterceptor interceptor) {
        openInterceptor = interceptor;
    }

    public static OpenInterceptor getOpenInterceptor() {
        return openInterceptor;
    }

    public interface OpenInterceptor {
        /** @return true when the interceptor takes over the open (it then calls proceed() or cancel()). */
        boolean onOpen(OpenRequest request);
    }

    /**
     * An open on its way to the editing screen: the intent that will start it, and the calls that
     * let it go on or stop it.
     */
    public static abstract class OpenRequest {
        public abstract Intent getIntent();

        /** Lets the open go on from the step that took it over. */
        public abstract void proceed();

        /** Stops the open; the launch promise is cancelled. */
        public abstract void cancel();
    }
}
