/*
 * Forwards the lifecycle callbacks of one activity to a listener. attach registers this object
 * with the activity's Application, and detach unregisters it and clears both fields. Each callback
 * is checked against the attached activity by identity, so events from other activities are
 * ignored.
 */
package framework;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows one activity's lifecycle for a listener, from attach until detach (or its destruction).
 */
public class LifecycleHelper implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onCreated(Bundle state);

        void onStarted();

        void onResumed();

        void onPaused();

        void onStopped();

        void onSaveState(Bundle state);

        void onDestroyed();
    }

    Activity activity;
    Listener listener;

    public void attach(Activity activity, Listener listener) {
        // Detaching first keeps this object from being registered twice and stops the previous
        // application from calling it.
        detach(this.activity);
        this.activity = activity;
        this.listener = listener;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * Always detaches the activity currently attached, whatever activity is passed in.
     */
    public void detach(Activity activity) {
        if (this.activity != null) this.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        this.activity = null;
        this.listener = null;
    }

    /**
     * The listener check means nothing is forwarded after detach, even if a callback still
     * arrives.
     */
    boolean mine(Activity activity) {
        return listener != null && activity == this.activity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (mine(activity)) listener.onCreated(savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mine(activity)) listener.onStarted();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (mine(activity)) listener.onResumed();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mine(activity)) listener.onPaused();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mine(activity)) listener.onStopped();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (mine(activity)) listener.onSaveState(outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (mine(activity)) {
            // The listener is saved before detach clears it, so onDestroyed is still delivered and
            // the helper is already free when it runs.
            Listener l = listener;
            detach(activity);
            l.onDestroyed();
        }
    }
}
