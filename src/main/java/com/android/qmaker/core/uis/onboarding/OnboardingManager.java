/*
 * Keeps a static registry from "group.name" keys to onboarding classes or class names, creates a
 * fresh instance on each play, and drives it through init, prepare and start. The instance reports
 * back through onStarted and onFinished, which maintain the list of running onboardings and write
 * the shown flag. Shown state lives as boolean entries in the "onboarding" shared preferences,
 * read through the QcmMaker instance or else the application context saved by the last play. A
 * second, one-target path highlights a single view with TapTargetSequence and tracks it per
 * activity. Both paths count when checking whether an activity already shows an onboarding.
 */
package com.android.qmaker.core.uis.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.solrozo.qcm.engines.QcmMaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Plays the onboardings. An onboarding class is registered under a group and a name; playing it
 * over an activity creates it, prepares it (it may refuse), starts it and, once it ends with an
 * accepted result, records it as shown in the "onboarding" preferences, so that the
 * show-if-needed calls do not play it again unless it is forced or marked pending again. One
 * onboarding runs over an activity at a time.
 */
public class OnboardingManager extends Onboarding {
    /**
     * The preferences file name; each key in it is built by key(group, name).
     */
    static final String PREFERENCES = "onboarding";
    /**
     * Created on the first getInstance() call; Onboarding.getInstance() returns this same object.
     */
    private static OnboardingManager instance;
    /**
     * Set by each play call so that preferences() still has a Context when QcmMaker.getInstance()
     * returns null.
     */
    private static Context appContext;
    /**
     * Values are either a Class or a class-name String. A later register for the same key replaces
     * the earlier entry, whichever form it had.
     */
    private static final Map<String, Object> registry = new HashMap<>();
    /**
     * Onboardings between start and finish; getRunning finds one by activity with a linear scan.
     */
    private final List<BaseOnboarding> running = new ArrayList<>();
    /**
     * Activities currently showing a one-target highlight. Weak keys let an activity drop out once
     * nothing else references it, even if the sequence never reports back.
     */
    private final Map<Activity, Boolean> highlighting = new WeakHashMap<>();

    public static OnboardingManager getInstance() {
        if (instance == null) instance = new OnboardingManager();
        return instance;
    }

    public static OnboardingManager get() {
        return getInstance();
    }

    // ---- registry ----

    public static void register(String group, String name, Class<? extends BaseOnboarding> type) {
        registry.put(key(group, name), type);
    }

    /** Registers by class name; the class is loaded when the onboarding is first played. */
    public static void register(String group, String name, String className) {
        registry.put(key(group, name), className);
    }

    @SuppressWarnings("unchecked")
    BaseOnboarding create(String group, String name) {
        // A String entry is resolved with Class.forName on every create and is not cached back.
        // newInstance then needs an accessible no-argument constructor.
        Object type = registry.get(key(group, name));
        try {
            if (type instanceof String) type = Class.forName((String) type);
            if (type instanceof Class) return ((Class<? extends BaseOnboarding>) type).newInstance();
        } catch (Exception e) {
            // An unknown key, a failed class load or a failed construction all end as null, which
            // startOnboarding turns into false.
            e.printStackTrace();
        }
        return null;
    }

    // ---- shown state ----

    static String key(String group, String name) {
        // Example: group "home" and name "intro" give "home.intro". The dot is not escaped, so
        // group "a.b" with name "c" and group "a" with name "b.c" share one key.
        return group + "." + name;
    }

    static SharedPreferences preferences() {
        Context context = QcmMaker.getInstance() != null ? QcmMaker.getInstance() : appContext;
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean isShown(String group, String name) {
        // A missing key reads as false, so an onboarding never marked, or since marked pending,
        // counts as not shown.
        return preferences().getBoolean(key(group, name), false);
    }

    public static boolean isCompleted(String group, String name) {
        return isShown(group, name);
    }

    public static boolean wasPlayed(String group, String name) {
        return isShown(group, name);
    }

    public static void markCompleted(String group, String name) {
        // apply() writes to disk asynchronously, but the in-memory preferences hold the value at
        // once, so an isShown right after returns true.
        preferences().edit().putBoolean(key(group, name), true).apply();
    }

    public static void markCompleted(BaseOnboarding onboarding) {
        markCompleted(onboarding.getGroup(), onboarding.getName());
    }

    public static void markStepShown(String group, String name) {
        markCompleted(group, name);
    }

    /** To be played again by the next show-if-needed call. */
    public static void markPending(String group, String name) {
        // Removing the key instead of writing false makes it read exactly like a never-set key.
        preferences().edit().remove(key(group, name)).apply();
    }

    public boolean isEnabled(String group, String name) {
        return !isShown(group, name);
    }

    // ---- playing ----

    public boolean startOnboarding(FragmentActivity activity, String group, String name, boolean force, Object[] vars, BaseOnboarding.Callback callback) {
        if (activity == null || activity.isFinishing()) return false;
        // Saved before the shown check because isShown reads preferences through this context when
        // QcmMaker has no instance.
        appContext = activity.getApplicationContext();
        if (!force && isShown(group, name)) return false;
        // Refuses when a registered onboarding or a one-target highlight is already over this
        // activity, even when forced.
        if (isOnboardingShowing(activity)) return false;
        BaseOnboarding onboarding = create(group, name);
        if (onboarding == null) return false;
        // init must come before prepare: prepare calls the callback, and start reaches the manager
        // set here.
        onboarding.init(this, group, name, callback);
        // A refusing onPrepare leaves the onboarding unstarted and unrecorded. Its callback got
        // onPrepare but not onPrepared.
        if (!onboarding.prepare(activity, vars)) return false;
        // start attaches to the activity's lifecycle and enters the running list via onStarted. It
        // then calls the callback and the subclass's onStarted.
        onboarding.start(activity);
        return true;
    }

    public boolean startOnboarding(FragmentActivity activity, String group, String name, boolean force, BaseOnboarding.Callback callback) {
        return startOnboarding(activity, group, name, force, null, callback);
    }

    /**
     * With no extra arguments, vars is an empty array, which getExecutionPayLoad treats the same
     * as null.
     */
    public boolean startOnboarding(FragmentActivity activity, String group, String name, boolean force, Object... vars) {
        return startOnboarding(activity, group, name, force, vars, null);
    }

    public boolean start(FragmentActivity activity, String group, String name, BaseOnboarding.Callback callback) {
        return startOnboarding(activity, group, name, false, null, callback);
    }

    public boolean start(FragmentActivity activity, String group, String name) {
        return startOnboarding(activity, group, name, false, null, null);
    }

    public boolean start(FragmentActivity activity, String group, String name, boolean force, Object... vars) {
        return startOnboarding(activity, group, name, force, vars, null);
    }

    public boolean start(FragmentActivity activity, String group, String name, boolean force, Object[] vars, BaseOnboarding.Callback callback) {
        return startOnboarding(activity, group, name, force, vars, callback);
    }

    public boolean show(FragmentActivity activity, String group, String name, boolean force, Object... vars) {
        return startOnboarding(activity, group, name, force, vars, null);
    }

    public boolean showWithListener(Activity activity, String group, String name, boolean force, Object[] vars, BaseOnboarding.Callback callback) {
        // An Activity that is not a FragmentActivity makes this return false before any other
        // check.
        return activity instanceof FragmentActivity && startOnboarding((FragmentActivity) activity, group, name, force, vars, callback);
    }

    public boolean showOnboarding(FragmentActivity activity, String group, String name, boolean force, BaseOnboarding.Callback callback) {
        return startOnboarding(activity, group, name, force, null, callback);
    }

    public boolean showOnboardingFor(FragmentActivity activity, String group, String name, boolean force, Object... vars) {
        return startOnboarding(activity, group, name, force, vars, null);
    }

    public boolean showOnboardingIfPending(FragmentActivity activity, String group, String name, boolean force) {
        return startOnboarding(activity, group, name, force, null, null);
    }

    public boolean showIfNeeded(FragmentActivity activity, String group, String name, boolean force) {
        return startOnboarding(activity, group, name, force, null, null);
    }

    public boolean playOnboarding(FragmentActivity activity, String group, String name, boolean force, Object... vars) {
        return startOnboarding(activity, group, name, force, vars, null);
    }

    public boolean launch(FragmentActivity activity, String group, String name) {
        // Always forced: it plays even when already recorded as shown, but still only if the
        // activity is alive and free.
        return startOnboarding(activity, group, name, true, null, null);
    }

    /** An event that may lead to its onboarding: played once. */
    public boolean trackEvent(FragmentActivity activity, String group, String name, boolean force, Object... vars) {
        return startOnboarding(activity, group, name, force, vars, null);
    }

    @Override
    public boolean play(FragmentActivity activity, String group, String name, boolean force, Object[] vars) {
        return startOnboarding(activity, group, name, force, vars, null);
    }

    @Override
    public boolean playIfNeeded(FragmentActivity activity, String group, String name, boolean force) {
        return startOnboarding(activity, group, name, force, null, null);
    }

    /**
     * A one-target onboarding: highlights the view of that id with the title and message, once
     * (unless forced); then runs onDone. False when not shown.
     */
    public boolean showIfNeeded(FragmentActivity activity, final String group, final String name, boolean force, int viewId, String title, String message, final Runnable onDone) {
        if (activity == null || activity.isFinishing()) return false;
        appContext = activity.getApplicationContext();
        // The same checks as startOnboarding; forcing skips only the shown check.
        if (!force && isShown(group, name)) return false;
        View view = activity.findViewById(viewId);
        // A missing view counts as not shown and records nothing.
        if (view == null || isOnboardingShowing(activity)) return false;
        final FragmentActivity host = activity;
        // Marked before start so that isOnboardingShowing refuses any other onboarding while the
        // highlight is up.
        highlighting.put(host, Boolean.TRUE);
        new TapTargetSequence(activity)
                .target(TapTarget.forView(view, title, message).dimColor(Color.BLACK).transparentTarget(true))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        highlighting.remove(host);
                        // Finishing and cancelling both record the key as shown. It returns only
                        // if forced or marked pending; only finishing runs onDone.
                        markCompleted(group, name);
                        if (onDone != null) onDone.run();
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        highlighting.remove(host);
                        markCompleted(group, name);
                    }
                }).start();
        return true;
    }

    // ---- running onboardings ----

    BaseOnboarding getRunning(Activity activity) {
        // Matching is by identity. A detached onboarding reports a null activity, so it matches
        // only a null argument.
        for (BaseOnboarding onboarding : running)
            if (onboarding.getActivity() == activity) return onboarding;
        return null;
    }

    public boolean isOnboardingShowing(Activity activity) {
        return getRunning(activity) != null || highlighting.containsKey(activity);
    }

    /** Whether an onboarding is running over the activity. */
    public boolean isPending(Activity activity) {
        return isOnboardingShowing(activity);
    }

    /** The onboarding can show over the activity: alive, and not used by another onboarding. */
    public boolean canShow(BaseOnboarding onboarding, FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) return false;
        BaseOnboarding other = getRunning(activity);
        // An onboarding already over this activity does not block itself.
        return other == null || other == onboarding;
    }

    /** Moves a running onboarding over another activity (it follows that one's lifecycle). */
    public void attach(BaseOnboarding onboarding, FragmentActivity activity) {
        // BaseOnboarding.attach first unregisters from the previous application, so lifecycle
        // events then come only from the new activity. The running flag and the running list are
        // untouched.
        onboarding.attach(activity);
    }

    public void attachToActivity(BaseOnboarding onboarding, FragmentActivity activity) {
        attach(onboarding, activity);
    }

    /** The activity goes: its onboarding stops following it (and keeps its state). */
    public void detach(Activity activity) {
        BaseOnboarding onboarding = getRunning(activity);
        // Only the lifecycle link and the activity reference go. The onboarding stays in running,
        // but getRunning can no longer find it by this activity.
        if (onboarding != null) onboarding.detach();
    }

    @Override
    public void dismiss(Activity activity) {
        BaseOnboarding onboarding = getRunning(activity);
        // Code 0 with record false: listeners are told of the end, but nothing is recorded and the
        // onboarding will play again.
        if (onboarding != null) onboarding.finish(0, false);
    }

    public void dismissOnboarding(Activity activity, String group, String name) {
        BaseOnboarding onboarding = getRunning(activity);
        // Compares the composed keys, so a null group or name takes part as the text "null".
        if (onboarding != null && key(group, name).equals(key(onboarding.getGroup(), onboarding.getName())))
            onboarding.finish(0, false);
    }

    @Override
    public void onPermissionResult(Activity activity, int eventId, Bundle data) {
        BaseOnboarding onboarding = getRunning(activity);
        // Forwarded to the subclass hook; nothing happens when no onboarding runs over that
        // activity.
        if (onboarding != null) onboarding.onEventDispatched(eventId, data);
    }

    void onStarted(BaseOnboarding onboarding) {
        // Skips an onboarding already listed, so repeated start or resume calls leave a single
        // entry.
        if (!running.contains(onboarding)) running.add(onboarding);
    }

    void resume(BaseOnboarding onboarding, FragmentActivity activity) {
        // Repeats start's attach and running flag, but calls neither the callback nor onStarted.
        // restart() follows with onRestart, which by default calls onStarted.
        onboarding.attach(activity);
        onboarding.running = true;
        onStarted(onboarding);
    }

    void onFinished(BaseOnboarding onboarding, int code, boolean record) {
        // Removed before BaseOnboarding.finish calls its callback, so a finish listener can
        // already play another onboarding over the same activity.
        running.remove(onboarding);
        // record combines BaseOnboarding's record flag with its onFinished answer. Only
        // notifyFinished passes true, so dismissals, failures and activity destruction are never
        // recorded.
        if (record) markCompleted(onboarding.getGroup(), onboarding.getName());
    }
}
