/*
 * Provides the base for hints that start on an activity and then follow its lifecycle. trigger
 * remembers the activity, registers one application-wide lifecycle listener and calls onTriggered.
 * The listener passes events for that activity alone to the abstract hooks. When that activity is
 * destroyed, the listener calls onActivityDestroyed, unregisters itself and drops the activity.
 */
package com.android.qmaker.core.uis;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

/** Tricks: small hints shown when a feature is reached (a view tapped, an event). */
public final class Tricks {
    private Tricks() {
    }

    /**
     * A trick: trigger(activity, from, data) runs it over the activity (onTriggered) and, until the
     * activity is destroyed, forwards that activity's lifecycle events to the hooks.
     */
    public abstract static class BaseTrick {
        private Activity activity;
        /**
         * One listener instance is reused across triggers, so it can be unregistered by reference.
         * It compares activities by identity because the application reports events for every
         * activity.
         */
        private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
            // Creation is not forwarded, since the activity already exists by the time trigger
            // runs.
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
                if (a == activity) BaseTrick.this.onActivityStarted(a);
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (a == activity) BaseTrick.this.onActivityResumed(a);
            }

            @Override
            public void onActivityPaused(Activity a) {
                if (a == activity) BaseTrick.this.onActivityPaused(a);
            }

            @Override
            public void onActivityStopped(Activity a) {
                if (a == activity) BaseTrick.this.onActivityStopped(a);
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
                if (a == activity) BaseTrick.this.onActivitySaveInstanceState(a, outState);
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                // The hook runs while the field is still set. Unregistering and clearing
                // afterwards keeps the application from holding a destroyed activity.
                if (a != activity) return;
                BaseTrick.this.onActivityDestroyed(a);
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
                activity = null;
            }
        };

        /**
         * data is the app's own Bundle type, not the android.os.Bundle passed to
         * onActivitySaveInstanceState.
         */
        public void trigger(Activity activity, View from, com.quasatro.core.utils.Bundle data) {
            // A second trigger first removes the listener registered for the previous activity, so
            // it is never registered twice and no event arrives twice.
            if (this.activity != null) this.activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
            this.activity = activity;
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
            onTriggered(activity, from, data);
        }

        public abstract void onReset();

        protected abstract void onTriggered(Activity activity, View from, com.quasatro.core.utils.Bundle data);

        protected abstract void onActivityStarted(Activity activity);

        protected abstract void onActivityStopped(Activity activity);

        protected abstract void onActivitySaveInstanceState(Activity activity, Bundle outState);

        protected abstract void onActivityResumed(Activity activity);

        protected abstract void onActivityPaused(Activity activity);

        protected abstract void onActivityDestroyed(Activity activity);
    }
}
