package com.android.qmaker.core.uis.onboarding;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.utils.PayLoad;

import java.lang.ref.WeakReference;

/**
 * An onboarding: a guided tour shown over an activity. The manager creates it for a group/name,
 * prepares it for the activity (onPrepare), starts it (onStarted), where the subclass shows its
 * steps; the subclass ends it with notifyFinished(code). When onFinished accepts the end, the
 * manager records the onboarding as shown so it is not played again unless forced. While running,
 * the activity's lifecycle events are forwarded to the onActivity* hooks; by default the
 * onboarding ends (code FINISH_ACTIVITY_DESTROYED, not recorded) when its activity is destroyed.
 */
public abstract class BaseOnboarding implements OnboardingStep, OnboardingFlow {
    public static final int FINISH_ACTIVITY_DESTROYED = 3;
    public static final int FINISH_FAILED = -1;

    /** What the onboarding reports to; every listener kind is one. */
    public interface Callback {
        default void onPrepare(BaseOnboarding onboarding) {
        }

        default void onPrepared(BaseOnboarding onboarding) {
        }

        default void onOnboardingStarted(BaseOnboarding onboarding) {
        }

        default void onOnboardingFinished(BaseOnboarding onboarding, int state, PayLoad result) {
        }
    }

    public interface OnboardingListener extends Callback {
        void onPrepare(BaseOnboarding onboarding);

        void onPrepared(BaseOnboarding onboarding);

        void onOnboardingStarted(BaseOnboarding onboarding);

        void onOnboardingFinished(BaseOnboarding onboarding, int state, PayLoad result);
    }

    public interface OnboardingStateListener extends OnboardingListener {
    }

    public interface OnFinishListener extends Callback {
        void onOnboardingFinished(BaseOnboarding onboarding, int state, PayLoad result);
    }

    OnboardingManager manager;
    String group;
    String name;
    protected Callback callback;
    WeakReference<FragmentActivity> activityRef = new WeakReference<>(null);
    Object[] args;
    boolean running;
    boolean finishOnActivityDestroyed = true;
    PayLoad result = new PayLoad();
    private Handler handler;
    private Application application;
    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (activity == getActivity()) BaseOnboarding.this.onActivityStarted(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity == getActivity()) BaseOnboarding.this.onActivityResumed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == getActivity()) BaseOnboarding.this.onActivityPaused(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity == getActivity()) BaseOnboarding.this.onActivityStopped(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            if (activity == getActivity()) BaseOnboarding.this.onActivitySaveInstanceState(activity, outState);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity != getActivity()) return;
            BaseOnboarding.this.onActivityDestroyed(activity);
            if (finishOnActivityDestroyed && activity == getActivity()) {
                finish(FINISH_ACTIVITY_DESTROYED, false);
            }
        }
    };

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public OnboardingManager getManager() {
        return manager != null ? manager : OnboardingManager.getInstance();
    }

    public FragmentActivity getActivity() {
        return activityRef.get();
    }

    public boolean isRunning() {
        return running;
    }

    /** The arguments the onboarding was started with. */
    public PayLoad getExecutionPayLoad() {
        return new PayLoad(args == null ? new Object[0] : args);
    }

    /** What the listeners get with the finish: the subclass may put values in it. */
    public PayLoad getResult() {
        return result;
    }

    public Handler getHandler() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return getHandler().postDelayed(runnable, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        getHandler().removeCallbacks(runnable);
    }

    public void setFinishOnActivityDestroyedEnable(boolean enable) {
        this.finishOnActivityDestroyed = enable;
    }

    /** Ends the onboarding; recorded as shown when onFinished accepts it. */
    public void notifyFinished(int code) {
        notifyFinished(code, new Object[0]);
    }

    /** Ends it with these result values (what the listeners get as PayLoad). */
    public void notifyFinished(int code, Object... results) {
        result = new PayLoad(results);
        finish(code, true);
    }

    public void notifyFailed(Exception e) {
        if (e != null) e.printStackTrace();
        finish(FINISH_FAILED, false);
    }

    /** Back to its initial state (onReset); a running onboarding keeps running. */
    public void reset() {
        onReset();
    }

    /** Plays the onboarding again from its beginning on the current activity. */
    public void restart() {
        onReset();
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (!running) getManager().resume(this, activity);
            onRestart();
        }
    }

    // ---- hooks ----

    protected boolean onPrepare(FragmentActivity activity, Object[] args) {
        return true;
    }

    protected void onStarted(FragmentActivity activity) {
    }

    /** Returns whether the end counts: the onboarding is then recorded as shown. */
    protected boolean onFinished(int code) {
        return true;
    }

    public void onReset() {
    }

    protected void onRestart() {
        onStarted(getActivity());
    }

    protected void onEventDispatched(int eventId, Bundle args) {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onActivityStarted(Activity activity) {
    }

    protected void onActivityResumed(Activity activity) {
    }

    protected void onActivityPaused(Activity activity) {
    }

    protected void onActivityStopped(Activity activity) {
    }

    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    protected void onActivityDestroyed(Activity activity) {
    }

    // ---- driven by the manager ----

    void init(OnboardingManager manager, String group, String name, Callback callback) {
        this.manager = manager;
        this.group = group;
        this.name = name;
        this.callback = callback;
    }

    /** Binds the onboarding to the activity and follows that activity's lifecycle. */
    void attach(FragmentActivity activity) {
        detach();
        activityRef = new WeakReference<>(activity);
        if (activity != null) {
            application = activity.getApplication();
            application.registerActivityLifecycleCallbacks(lifecycle);
        }
    }

    void detach() {
        if (application != null) application.unregisterActivityLifecycleCallbacks(lifecycle);
        application = null;
        activityRef = new WeakReference<>(null);
    }

    boolean prepare(FragmentActivity activity, Object[] args) {
        this.args = args;
        if (callback != null) callback.onPrepare(this);
        if (!onPrepare(activity, args)) return false;
        if (callback != null) callback.onPrepared(this);
        return true;
    }

    void start(FragmentActivity activity) {
        attach(activity);
        running = true;
        getManager().onStarted(this);
        if (callback != null) callback.onOnboardingStarted(this);
        onStarted(activity);
    }

    void finish(int code, boolean record) {
        if (!running) return;
        running = false;
        boolean accepted = onFinished(code);
        // stops following the activity; getActivity() still answers for the listeners and restart()
        if (application != null) application.unregisterActivityLifecycleCallbacks(lifecycle);
        application = null;
        getManager().onFinished(this, code, record && accepted);
        if (callback != null) callback.onOnboardingFinished(this, code, result);
    }
}
