/*
 * Runs ad-based monetization through one shared instance and an event bus keyed by event name.
 * create builds the AdManager engine, attaches an ActivityTracker module and starts
 * refreshPurchases. Modules call emit, which reaches dispatchEvent. That looks up the handlers
 * registered under a group equal to the event name and calls them in order until one returns true.
 * Each handler gets a shared PurchaseRequest through which it can show an interstitial or rewarded
 * ad via launchPurchase. The enabled flag gates both dispatch and isAvailable, and setEnabled
 * tells the registered state listeners when it is set.
 */
package com.solrozo.qcm.monetizations.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import app.analytics.AppUtils;
import async.AsyncTask;
import app.cache.CachedPromise;
import app.cache.DateFormatter;
import callbacks.InitCallback;
import app.dialog.ProgressDialogFragment;
import app.events.EventArgs;
import app.promise.Task2;
import app.resources.ResourceIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressWarnings("ALL")


/**
 * Central manager for monetization (ads) in the app.
 */
public class MonetizationManager {


    /**
     * Stays null until create is called, so getInstance returns null before that.
     */
    private static MonetizationManager instance;
    private AdManager engine;
    /**
     * Registering an existing name again replaces its entry here, but the earlier handler stays in
     * its group lists.
     */
    private HashMap handlers = new HashMap(); // name => handler
    /**
     * The group names double as event names: dispatchEvent looks up this map by the emitted event
     * string.
     */
    private HashMap groupedHandlers = new HashMap(); // group => List<handler>
    ActivityTracker activityTracker;
    private boolean enabled = true;
    private Application application;
    private InitCallback settings;

    public interface EventHandler {
        boolean handle(FragmentActivity activity, String event, PurchaseRequest request, EventArgs args);
    }

    public interface StateListener {
        void onEnabledChanged(boolean enabled);
    }

    /**
     * A concurrent queue, so setEnabled can iterate it while listeners are being added.
     */
    ConcurrentLinkedQueue stateListeners = new ConcurrentLinkedQueue();


    public static MonetizationManager getInstance() {
        return instance;
    }

    /** Settles once the licences are loaded, as Monetizer.isReady needs (ProductsFragment waits on it). */
    public Task2 whenReady() {
        return com.solrozo.qcm.monetizations.app.engines.Monetizer.requestPremiumSnapshot();
    }

    /**
     * Each call replaces the shared instance. The instance is assigned before initialize runs.
     */
    public static MonetizationManager create(Application application, String analyticsToken, InitCallback settings) {
        if (application == null) {
            throw new IllegalArgumentException("given application can't be null");
        }
        instance = new MonetizationManager(application, analyticsToken, settings);
        instance.initialize();
        return instance;
    }

    private void initialize() {
        refreshPurchases();
    }

    public static boolean isInitialized() {
        // Both this manager and the AdManager engine must be initialized.
        return instance != null && AdManager.isInitialized();
    }

    private MonetizationManager(Application application, String analyticsToken, InitCallback settings) {
        this.settings = settings;
        engine = AdManager.init(application, analyticsToken, settings);
        // The application must be stored before attachModule, because bind passes
        // manager.application to onAttach.
        this.application = application;
        attachModule(activityTracker = new ActivityTracker());
    }

    private static void dismissDialog(ProgressDialogFragment dialog, AsyncTask res) {
        if (dialog != null && dialog.isDialogShowing()) {
            dialog.dismiss();
        }
    }

    public boolean addStateListener(StateListener l) {
        return DateFormatter.addToCollection(stateListeners, l, true, -1);
    }

    public Task2 refreshPurchases() {
        // The empty continuation only gives callers a Task2 that settles after
        // engine.ensureInitialized completes with the stored settings.
        return engine.ensureInitialized(settings).then(new Task2.TaskHost<Void>() {
            @Override
            public void onPromise(Void aVoid) {

            }
        });
    }

    public AdManager getEngine() {
        return engine;
    }

    public boolean isAvailable() {
        return enabled && engine != null && engine.canRequestAds();
    }

    /**
     * A null group is accepted as a HashMap key. A handler is added to a group's list only once,
     * no matter how many names it is registered under.
     */
    public MonetizationManager addHandler(String name, EventHandler handler, String group) {
        this.handlers.put(name, handler);
        List list = (List) this.groupedHandlers.get(group);
        if (list == null) {
            list = new ArrayList();
            this.groupedHandlers.put(group, list);
        }
        if (!list.contains(handler)) {
            list.add(handler);
        }
        return this;
    }

    /**
     * With no groups this registers nothing, not even the name.
     */
    public MonetizationManager addHandlers(String name, EventHandler handler, String... groups) {
        for (String group : groups) {
            addHandler(name, handler, group);
        }
        return this;
    }

    public boolean attachModule(ManagerModule module) {
        // A module already bound to any manager is left as it is, and the call returns false.
        if (module.manager == null) {
            module.bind(this);
            return true;
        }
        return false;
    }

    private boolean dispatchEvent(FragmentActivity activity, String event, Object... args) {
        if (!enabled) {
            return false;
        }
        List list = (List) groupedHandlers.get(event);
        if (list != null && !list.isEmpty()) {
            // Handlers run over a copy, so a handler may add or remove handlers during dispatch
            // without breaking the loop.
            list = new ArrayList(list);
            // All handlers of one dispatch share this request, while each gets its own EventArgs
            // wrapping the same arguments.
            PurchaseRequest req = new PurchaseRequest(this);
            for (Object o : list) {
                if (((EventHandler) o).handle(activity, event, req, new EventArgs(args))) {
                    return true;
                }
            }
        }
        return false;
    }

    public int removeHandlersByKey(String name) {
        return removeHandlers(name, null);
    }

    public int removeHandlers(String name, String group) {
        int cnt = 0;
        if (name != null) {
            EventHandler handler = (EventHandler) handlers.get(name);
            // Without a group, the handler is taken out of every group and the count is how many
            // lists held it. For example, a handler in groups "a" and "b" returns 2. Groups that
            // become empty are dropped, which is why the loop walks a copy of the map.
            if (group == null) {
                if (!groupedHandlers.isEmpty()) {
                    for (Iterator iterator = new HashMap(groupedHandlers).entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        if (entry.getValue() != null) {
                            if (((List) entry.getValue()).remove(handler)) {
                                cnt++;
                            }
                        }
                        if (((List) entry.getValue()).isEmpty()) {
                            groupedHandlers.remove(entry.getKey());
                        }
                    }
                }
            } else {
                List list = (List) groupedHandlers.get(group);
                if (list != null && list.remove(handler)) {
                    cnt++;
                }
            }
            // The name mapping is removed even when only one group was targeted.
            handlers.remove(name);
        } else if (group != null) {
            // Only a group was given: all of its handlers are cleared and counted, but the
            // now-empty list stays mapped.
            List list = (List) groupedHandlers.get(group);
            if (list != null) {
                cnt += list.size();
                list.clear();
            }
        } else {
            // Neither a name nor a group was given: every group's size is summed and then both
            // maps are cleared.
            if (!groupedHandlers.isEmpty()) {
                for (Object o : groupedHandlers.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    if (entry.getValue() != null) {
                        cnt += ((List) entry.getValue()).size();
                    }
                }
            }
            handlers.clear();
            groupedHandlers.clear();
        }
        return cnt;
    }

    public AsyncTask launchPurchase(FragmentActivity activity, int itemType, String adsId, String provider, double ecpm) {
        boolean hasAd;
        AsyncTask promise;
        // Item type 1 shows an interstitial. Every other value shows a rewarded ad, which ignores
        // provider and ecpm.
        if (itemType == 1) {
            hasAd = engine.hasInterstitial(adsId);
            promise = engine.showInterstitial(activity, adsId, provider, ecpm);
        } else {
            hasAd = engine.hasRewardedAd(adsId);
            promise = engine.showRewarded(activity, adsId);
        }
        // The progress dialog is shown only when no ad was ready and the getSupportFragmentManager().isStateSaved() check is false.
        ProgressDialogFragment dialog = !hasAd && !activity.getSupportFragmentManager().isStateSaved() ? ProgressDialogFragment.createAndShow(activity, activity.getString(ResourceIds.progress_message)) : null;
        return promise.then(res -> dismissDialog(dialog, (AsyncTask) res));
    }

    public void setEnabled(boolean b) {
        // Listeners are notified on the calling thread even when the value does not change.
        enabled = b;
        ConcurrentLinkedQueue listeners = stateListeners;
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            StateListener stateListener = (StateListener) iterator.next();
            stateListener.onEnabledChanged(b);
        }
    }

    /**
     * Links one dispatch to the ad it launches: a handler may ask for getPromise before or after
     * another handler calls launch.
     */
    public static class PurchaseRequest {
        CachedPromise promise;
        MonetizationManager manager;
        AsyncTask result;

        PurchaseRequest(MonetizationManager manager) {
            this.manager = manager;
        }

        @SuppressWarnings("all")
        public Task2 getPromise() {
            if (promise != null) {
                return promise;
            }
            // The promise is built lazily, and its callable returns whatever result holds when it
            // runs.
            promise = new CachedPromise(new Callable() {
                @Override
                public AsyncTask call() {
                    return result;
                }
            });
            return promise;
        }

        @SuppressWarnings("all")
        public AsyncTask launch(FragmentActivity activity, int itemType, String adsId, String provider) {
            return launchWithPrice(activity, itemType, adsId, provider, -1);
        }

        @SuppressWarnings("all")
        public AsyncTask launchWithPrice(FragmentActivity activity, int itemType, String adsId, String provider, double ecpm) {
            // result is assigned before resolve, so the promise's callable sees the launched ad
            // task.
            result = manager.launchPurchase(activity, itemType, adsId, provider, ecpm);
            if (promise != null) {
                promise.resolve();
            }
            return result;
        }
    }

    /**
     * A module is attached through attachModule. It receives the manager in bind and can emit
     * events only while it is bound and enabled.
     */
    public abstract static class ManagerModule {
        MonetizationManager manager;
        boolean enabled = true;

        private void bind(MonetizationManager manager) {
            this.manager = manager;
            onAttach(manager, manager.application);
        }

        @SuppressWarnings("all")
        protected boolean emit(FragmentActivity activity, String event, Object... args) {
            // The module's own enabled flag is checked here; the manager's flag is checked again
            // in dispatchEvent.
            if (activity != null && manager != null && enabled) {
                return manager.dispatchEvent(activity, event, args);
            }
            return false;
        }

        public abstract void onAttach(MonetizationManager manager, Application application);
    }

    /**
     * Turns activity lifecycle callbacks into manager events. No event is emitted until an
     * activity has resumed once, so the first activity's created, started and resumed events are
     * skipped. created, started and resumed are also skipped when the activity's class matches the
     * last resumed class, which covers an activity being recreated.
     */
    public static class ActivityTracker extends ManagerModule implements Application.ActivityLifecycleCallbacks {

        public static String destroyedEvent = "activity_destroyed";
        public static String createdEvent = "activity_created";
        public static String resumedEvent = "activity_resumed";
        public static String pausedEvent = "activity_paused";
        public static String stoppedEvent = "activity_stopped";
        public static String startedEvent = "activity_started";
        public static String saveInstanceStateEvent = "activity_save_instance_state";


        /**
         * Set by onActivityResumed. It is cleared 3000 ms after the resumed activity stops, unless
         * another activity starts first.
         */
        boolean active = false;
        /**
         * Bound to the main looper, so deactivateRunnable runs on the main thread.
         */
        Handler handler = new Handler(Looper.getMainLooper());

        Activity resumedActivity;
        Class resumedClass;

        @Override
        public void onAttach(MonetizationManager manager, Application application) {
            application.registerActivityLifecycleCallbacks(this);
        }

        Runnable deactivateRunnable = new Runnable() {
            @Override
            public void run() {
                active = false;
            }
        };

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Activities for which AppUtils.isAppObject is false are ignored in every callback.
            if (!AppUtils.isAppObject(activity)) {
                return;
            }
            boolean reload = activity != null && activity.getClass() == resumedClass;
            if (activity instanceof FragmentActivity && !reload && active) {
                emit((FragmentActivity) activity, createdEvent, savedInstanceState);
            }
        }

        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (!AppUtils.isAppObject(activity)) {
                return;
            }
            if (activity instanceof FragmentActivity && active) {
                emit((FragmentActivity) activity, destroyedEvent);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (!AppUtils.isAppObject(activity)) {
                return;
            }

            if (activity instanceof FragmentActivity && active) {
                emit((FragmentActivity) activity, pausedEvent);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (!AppUtils.isAppObject(activity)) {
                return;
            }
            boolean reload = activity != null && activity.getClass() == resumedClass;
            if (activity instanceof FragmentActivity && !reload && active) {
                emit((FragmentActivity) activity, resumedEvent);
            }
            // These are recorded after the emit check, so the check compares against the previous
            // resume.
            resumedActivity = activity;
            resumedClass = activity != null ? activity.getClass() : null;
            active = true;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            if (!AppUtils.isAppObject(activity)) {
                return;
            }
            if (activity instanceof FragmentActivity && active) {
                emit((FragmentActivity) activity, saveInstanceStateEvent, outState);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (!AppUtils.isAppObject(activity)) {
                return;
            }
            boolean reload = activity != null && activity.getClass() == resumedClass;
            if (activity instanceof FragmentActivity && !reload && active) {
                emit((FragmentActivity) activity, startedEvent);
            }
            // Starting any tracked activity cancels a pending deactivation. For example, activity
            // A stops, and B starts within 3 s, so active stays true.
            handler.removeCallbacks(deactivateRunnable);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (!AppUtils.isAppObject(activity)) {
                return;
            }

            if (activity instanceof FragmentActivity && active) {
                emit((FragmentActivity) activity, stoppedEvent);
            }
            // wait for an activity restart:
            if (active && activity == resumedActivity) {
                // After 3 s with no start, active becomes false. The next start and resume then
                // emit nothing and only set active again.
                handler.postDelayed(deactivateRunnable, 3000);
            }
        }
    }
}
