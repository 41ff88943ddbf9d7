/*
 * Initializes the Mobile Ads SDK, first gathering UMP consent when AppUtils reports a European
 * country, then loads rewarded and interstitial ads per ad unit, shows them, and keeps a running
 * total per reward type. Every operation runs as an AsyncTask through cacheManager. Load and init
 * tasks are keyed by a string, so a task still held in the cache is returned instead of a second
 * one being started. A successful show goes through handleEarned, buildReward, AddRewardTask and
 * accumulateReward to update rewardCache, which is backed by SecureStorage, and dispatchReward
 * then notifies the RewardListeners. The static init must run before getInstance returns anything,
 * and state moves from none to initializing to ready or failed; bids cap and floors raise the
 * reward values that ads report.
 */
package com.solrozo.qcm.monetizations.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.analytics.AppUtils;
import app.cache.BackgroundTask;
import app.cache.DateFormatter;
import app.cache.DeferredPromise;
import app.cache.ImmediatePromise;
import app.cache.MemoryCache;
import app.promise.Task2;

import com.google.android.gms.ads.initialization.InitializationStatus;

import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import callbacks.InitCallback;

import store.FlagStore;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import async.AsyncTask;
import async.ObjectCache;

import app.manager.ManagerBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Extends SecureStorage, opened under storeName2, so EarnedRewardStore can keep the reward totals
 * through contains, getDouble and putSafe.
 */
public class AdManager extends SecureStorage {

    /**
     * Values held in state: setup sets initializing, and onInitResult or InitTask set ready or
     * failed.
     */
    public static int STATE_NONE = 0;
    public static int STATE_INITIALIZING = 1;
    public static int STATE_READY = 2;
    public static int STATE_FAILED = 3;
    /**
     * One name is used for the SecureStorage store, for the ManagerBase and for the init cache
     * key, so all three stay tied to the same store.
     */
    public static String storeName2 = "reward_manager";
    static List pending = new ArrayList<>();
    /**
     * Replaced on every init call; getInstance and the static checks read this field, so they see
     * null until init has run.
     */
    static AdManager instance;
    int state = STATE_NONE;
    /**
     * A concurrent queue, so notifyListeners can iterate while other threads add listeners without
     * a ConcurrentModificationException.
     */
    ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue<>();
    /**
     * Per-type reward totals: a memory layer in front of prefixed SecureStorage keys.
     */
    FlagStore rewardCache = new EarnedRewardStore();
    /**
     * When true, a show task whose listened outcome fires drops the cached ad and starts a new
     * load for the same unit.
     */
    boolean reloadOnFailure = true;
    /**
     * Read only by the interstitial click handler; when true, a click does not schedule the
     * delayed reward.
     */
    boolean childDirected = false;
    /**
     * A bid of -1 or 0 means no cap, because createBounded and the setters only apply a bid that
     * is greater than 0.
     */
    double rewardedBid = -1;
    double interstitialBid = -1;
    /**
     * Floors start at 0, so non-negative values are not raised until a floor is set.
     */
    double rewardedFloor = 0;
    double interstitialFloor = 0;
    /**
     * Delay before a clicked interstitial grants its reward through mainHandler.
     */
    long reloadDelayMillis = 500;
    /**
     * Runs every task in this manager; executeCached keys let callers share one running task.
     */
    ManagerBase cacheManager = new ManagerBase(storeName2);
    /**
     * Maps an ad unit id to its loaded ad. Load tasks fill it, and the failure handlers remove the
     * entry so the next show loads a fresh ad.
     */
    private final ConcurrentHashMap rewardedAds = new ConcurrentHashMap();
    private final ConcurrentHashMap interstitialAds = new ConcurrentHashMap();
    /**
     * Replaced by consent fetches and flows; canRequestAds treats null as no consent inside
     * Europe.
     */
    private ConsentInformation consentInfo;
    /**
     * A form loaded during init when consent is required; showConsentForm shows it once, and
     * setConsentInfo clears it afterwards.
     */
    private ConsentForm consentForm;

    /**
     * Protected, so callers obtain the shared instance through init.
     */
    protected AdManager(Context context) {
        super(context, storeName2);
    }

    /**
     * Records the shown ad's reward as an earned one with operation 1, so its value is added as it
     * stands.
     */
    private void handleEarned(RewardInfo rewardInfo, String str) {
        createRewardFromInfo(rewardInfo);
    }

    /**
     * The key is fixed per store, so calling ensureInitialized again while an InitTask is cached
     * returns a wrapper around that same task instead of initializing twice. If the cache refuses
     * the task, the task runs uncached, so init still happens.
     */
    private Task2 initialize(InitCallback context) {
        String key = "pid:initialize:" + storeName2;
        InitTask task = cacheManager.getCache().get(key, InitTask.class);
        if (task != null) return new BackgroundTask(task);
        task = new InitTask();
        try {
            cacheManager.executeCached(key, task, getContext(), context);
        } catch (ObjectCache.CacheException e) {
            cacheManager.execute(task, getContext(), context);
            e.printStackTrace();
        }
        // onInitResult is registered for the listed outcome codes. It marks the manager ready if
        // the task succeeded or the state was already ready, and failed otherwise.
        task.addListenerFor(it -> onInitResult((AsyncTask) it), 111, 127);
        return new BackgroundTask(task);
    }

    /**
     * Keyed by activity.toString(), so concurrent fetches for one activity share a task; if
     * executeCached throws, the task runs uncached. On success only consentInfo is replaced, and
     * any loaded consentForm is kept.
     */
    private ConsentInfoTask requestConsentInfo(Activity activity, ConsentInformation consentInformation) {
        ConsentInfoTask task = new ConsentInfoTask();
        try {
            cacheManager.executeCached(activity.toString(), task, activity, consentInformation);
        } catch (Exception e) {
            cacheManager.execute(task, activity, consentInformation);
        }
        task.onSuccess(it -> setConsentInfoOnly((ConsentInformation) it));
        return task;
    }

    /**
     * Synchronized with consumeReward, so the read, the add and the write cannot interleave. A
     * type with no entry starts from 0: a stored 5 plus a value of -2 writes and returns 3.
     */
    private synchronized double accumulateReward(String rewardType, double value) {
        Double current = (Double) rewardCache.get(rewardType);
        double newValue = (current != null ? current : 0) + value;
        rewardCache.put(rewardType, newValue);
        return newValue;
    }

    /**
     * Passes no source, so the RewardInfo that listeners receive has source "undefined".
     */
    private AddRewardTask createReward(String str, double value, int operation) {
        return buildReward(str, value, operation, null);
    }

    /**
     * AddRewardTask receives the type, value and operation. Once it succeeds, listeners are told
     * about the value as given by the caller; the new total is what the task itself resolves with.
     */
    private AddRewardTask buildReward(String str, double value, int operation, String source) {
        AddRewardTask task = new AddRewardTask();
        cacheManager.execute(task, str, value, operation);
        task.onSuccess((newValue) -> dispatchReward(str, value, source, operation, (Double) newValue));
        return task;
    }

    /**
     * Calls listeners in queue order on the thread that finished the task, and skips null entries.
     */
    private void notifyListeners(RewardInfo rewardInfo, int operation) {
        if (!listeners.isEmpty()) {
            for (Iterator it = listeners.iterator(); it.hasNext(); ) {
                RewardListener listener = (RewardListener) it.next();
                if (listener != null) listener.onReward(rewardInfo, operation);
            }
        }
    }

    /**
     * Return the default instance
     */
    public static AdManager getInstance() {
        return instance;
    }

    /**
     * Operation 1 keeps positive values positive in AddRewardTask, and the info's source travels
     * on to the listeners.
     */
    private AddRewardTask createRewardFromInfo(RewardInfo rewardInfo) {
        return buildReward(rewardInfo.type, rewardInfo.value, 1, rewardInfo.source);
    }

    /*
     * Initialize the manager instance.
     */
    public static AdManager init(Context context, String identifier, InitCallback promise) {
        if (context == null) throw new IllegalArgumentException("given context can't be null");
        instance = new AdManager(context);
        if (!TextUtils.isEmpty(identifier))
            instance.assignInstanceId(identifier, false);
        instance.setup(promise);
        return instance;
    }

    /**
     * state is set before initialize so that isReady is false while the task runs.
     */
    private void setup(InitCallback promise) {
        state = STATE_INITIALIZING;
        initialize(promise);
    }

    /* Return true if this instance is ready for use  */
    public static final boolean isReady() {
        // False both before init and while the init task runs or after it has failed.
        return (instance != null && instance.state == STATE_READY);
    }

    /* Return true if this instance is initalized and, possibly, ready */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Example: if MobileAds was already initialized, initMobileAds sets STATE_READY and then fails
     * the task, and this check keeps STATE_READY because state was already ready.
     */
    private void onInitResult(AsyncTask res) {
        state = res.isSuccessful() || state == STATE_READY ? STATE_READY : STATE_FAILED;
    }

    /**
     * Builds a fresh RewardInfo from the parts, so listeners get the caller's value and source
     * rather than the running total.
     */
    private void dispatchReward(String rewardType, double value, String source, int operation, Double num) {
        RewardInfo rewardInfo = new RewardInfo(rewardType, value, source);
        notifyListeners(rewardInfo, operation);
    }

    /**
     * Runs when an interstitial show task succeeds, sending its RewardInfo into the reward totals.
     */
    private void onRewardLoaded(String unitId, RewardInfo info) {
        handleEarned(info, unitId);
    }

    /**
     * Drops the cached interstitial so the next show cannot reuse it, then reloads it when
     * reloadOnFailure is set.
     */
    private void onInterstitialFailed(String unitId, AsyncTask it) {
        interstitialAds.remove(unitId);
        if (reloadOnFailure)
            loadInterstitial(unitId);
    }

    /**
     * Runs after a fresh consent fetch, so the reset applies to the information the SDK just
     * returned; the promise always resolves with null.
     */
    private static void finishConsent(DeferredPromise promise, ConsentInformation consentInformation) {
        consentInformation.reset();
        promise.resolveNull();
    }

    /**
     * In this file, load failures use TYPE_INTERNAL and show failures use TYPE_NO_FILL; code
     * carries the SDK error code.
     */
    public static class AdException extends Exception {
        public static int TYPE_INTERNAL = 0;
        public static int TYPE_NO_FILL = 1;
        int code;
        int type;

        public AdException(String message, int type, int code) {
            super(message);
            this.code = code;
            this.type = type;
        }

    }

    /**
     * Tells which consent step a ConsentException came from.
     */
    public enum ConsentAction {
        unknown, requestConsentInfoUpdate, showConsentForm, loadConsentForm, loadAndShowConsentFormIfRequired
    }

    /**
     * operation is 1 for rewards earned from ads or rewardFor, and 2 for addReward.
     */
    public interface RewardListener {
        void onReward(RewardInfo rewardInfo, int operation);
    }

    /**
     * Runs when a rewarded show task succeeds; the reward item bounded by the rewarded floor and
     * bid becomes an earned reward.
     */
    private void onInterstitialEarned(String str, RewardInfo rewardInfo) {
        handleEarned(rewardInfo, str);
    }

    /**
     * Same recovery as for interstitials: evict the rewarded ad for this unit, then reload it if
     * reloadOnFailure is set.
     */
    private void onRewardedFailed(String str, AsyncTask it) {
        rewardedAds.remove(str);
        if (reloadOnFailure)
            loadRewarded(str);
    }

    /**
     * Clearing the form after a finished flow sends the next showConsentForm down the
     * privacy-options path instead of re-showing a form that has already been used.
     */
    private void setConsentInfo(ConsentInformation information) {
        this.consentInfo = information;
        this.consentForm = null;
    }

    private void setConsentInfoOnly(ConsentInformation information) {
        this.consentInfo = information;
    }

    /**
     * Keyed by unit id, so repeated calls during a load return the same task. The task does not
     * look at interstitialAds, so it loads again even when an ad is already stored.
     */
    public InterstitialLoadTask loadInterstitial(String str) {
        String id = "ad:interstitial:" + str;
        InterstitialLoadTask task = cacheManager.getCache().get(id, InterstitialLoadTask.class);
        if (task != null) return task;
        task = new InterstitialLoadTask();
        try {
            cacheManager.executeCached(id, task, str);
        } catch (ObjectCache.CacheException e) {
            e.printStackTrace();
            cacheManager.execute(task, str);
        }
        return task;
    }

    /**
     * Mirrors loadInterstitial for rewarded ads, but the task resolves with the bounded RewardInfo
     * of the loaded ad.
     */
    public RewardedLoadTask loadRewarded(String s) {
        String id = "ad:rewarded:" + s;
        RewardedLoadTask task = cacheManager.getCache().get(id, RewardedLoadTask.class);
        if (task != null) return task;
        task = new RewardedLoadTask();
        try {
            cacheManager.executeCached(id, task, s);
        } catch (ObjectCache.CacheException e) {
            e.printStackTrace();
            cacheManager.execute(task, s);
        }
        return task;
    }

    /**
     * Runs the lookup as a task; it resolves with -1 when the type has no stored total.
     */
    public FetchRewardTask fetchReward(String rewardType) {
        FetchRewardTask task = new FetchRewardTask();
        cacheManager.execute(task, rewardType);
        return task;
    }

    /**
     * Passes index -1 to addListenerAt; where the listener goes and how a duplicate is handled are
     * decided by DateFormatter.addItem.
     */
    public boolean addListener(RewardListener listener) {
        return addListenerAt(listener, -1);
    }

    public boolean addListenerAt(RewardListener listener, int index) {
        return DateFormatter.addItem(listeners, listener, true, index);
    }

    /**
     * The reward is fixed before showing, from the caller's value bounded by the interstitial bid
     * and floor. For example, value 10 with bid 4 gives 4, and value 0.5 with floor 1 and no bid
     * gives 1. Success sends it to the totals; the listened outcomes evict the ad and reload it.
     */
    public InterstitialShowTask showInterstitial(Activity activity, String str, String rewardType, double value) {
        InterstitialShowTask task = new InterstitialShowTask();
        RewardInfo rewardInfo = RewardInfo.create(rewardType, value, interstitialFloor, interstitialBid, "interstitial_ad");
        cacheManager.execute(task, activity, str, rewardInfo);
        task.onSuccess(it -> onRewardLoaded(str, (RewardInfo) it)).addListenerFor(it -> onInterstitialFailed(str, (AsyncTask) it), 111, 127);
        return task;
    }

    /**
     * Resets at once when consent information is already held. If there is none, or reset throws,
     * consent information is fetched first and then reset. A fetch error rejects the returned
     * promise.
     */
    public Task2 resetConsent(Activity activity) {
        try {
            if (consentInfo != null) {
                consentInfo.reset();
                return ImmediatePromise.resolved(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DeferredPromise promise = new DeferredPromise();
        AsyncTask p = getConsentInfo(activity).onSuccess((it) -> finishConsent(promise, (ConsentInformation) it));
        Objects.requireNonNull(promise);
        p.catchError(it -> promise.reject((Throwable) it));
        return promise;
    }

    /**
     * Unlike showInterstitial, the reward value comes from the ad's own reward item at the moment
     * it is earned.
     */
    public RewardedShowTask showRewarded(Activity activity, String str) {
        RewardedShowTask task = new RewardedShowTask();
        cacheManager.execute(task, activity, str);
        task.onSuccess((it) -> onInterstitialEarned(str, (RewardInfo) it))
                .addListenerFor((it) -> onRewardedFailed(str, (AsyncTask) it), 111, 127);
        return task;
    }

    /** Consent to ads was gathered (or is not needed): ads may be requested. */
    public boolean hasConsent() {
        // Outside Europe this is always true.
        return canRequestAds();
    }

    /** Shows the consent form; the task succeeds with the consent information once ads may be requested. */
    public ConsentFlowTask requestConsent(Activity activity) {
        return showConsentForm(activity);
    }

    /**
     * Passes true, so a consent form loaded during init is shown if one is held.
     */
    public ConsentFlowTask showConsentForm(Activity activity) {
        return showConsentFormIf(activity, true);
    }

    /**
     * With checkConsentInfo false the form argument is null, so the task goes straight to fetching
     * consent information and showing the privacy options form. The task is keyed by
     * activity.toString(), so it shares that key with the other consent tasks for the same
     * activity.
     */
    public ConsentFlowTask showConsentFormIf(Activity activity, boolean checkConsentInfo) {
        ConsentFlowTask task = new ConsentFlowTask();
        try {
            cacheManager.executeCached(activity.toString(), task, activity, checkConsentInfo ? this.consentForm : null);
        } catch (Exception e) {
            cacheManager.execute(task, activity);
        }
        // On success the fresh consent information is stored and the used form is dropped.
        task.onSuccess((it) -> setConsentInfo((ConsentInformation) it));
        return task;
    }

    /**
     * Does not update consentForm; consentInfo only changes through the getConsentInfo call inside
     * the task.
     */
    public ConsentFormTask loadAndShowConsentForm(Activity s) {
        ConsentFormTask task = new ConsentFormTask();
        try {
            cacheManager.executeCached(s.toString(), task, s);
        } catch (Exception e) {
            cacheManager.execute(task, s);
        }
        return task;
    }

    /**
     * Reuses the stored ConsentInformation when one is held; otherwise ConsentInfoTask asks
     * UserMessagingPlatform for it.
     */
    public ConsentInfoTask getConsentInfo(Activity s) {
        return requestConsentInfo(s, consentInfo);
    }

    /**
     * Returns the total before resetting it to 0, and is synchronized with accumulateReward so no
     * addition is lost between the two steps. An unknown type returns null but still gets a 0
     * written, so hasRewardEarned becomes true for it.
     */
    public synchronized Double consumeReward(String s) {
        Double reward = (Double) rewardCache.get(s);
        rewardCache.put(s, 0d);
        return reward;
    }

    public void clearRewards() {
        rewardCache.clear();
    }

    public void setChildDirected(boolean value) {
        childDirected = value;
    }

    /**
     * A positive bid below the current floor resets the floor to 0, so the floor never exceeds a
     * working cap. For example, floor 5 then bid 3 gives floor 0. A bid of 0 or less removes the
     * cap and leaves the floor alone.
     */
    public void setRewardedBid(double bid) {
        rewardedBid = bid;
        if (bid > 0 && bid < rewardedFloor) rewardedFloor = 0;
    }

    /**
     * Applies the same value to both rewarded and interstitial bids.
     */
    public void setBids(double rewarded) {
        setRewardedBid(rewarded);
        setInterstitialBid(rewarded);
    }

    public void setInterstitialBid(double interstitial) {
        interstitialBid = interstitial;
        if (interstitial > 0 && interstitial < interstitialFloor) interstitialFloor = 0;
    }

    /**
     * Negative floors become 0. A floor above a positive bid turns the bid off with -1; for
     * example, bid 3 then floor 5 gives bid -1 and floor 5.
     */
    public void setRewardedFloor(double rewarded) {
        rewardedFloor = rewarded >= 0 ? rewarded : 0;
        if (rewardedBid > 0 && rewarded > rewardedBid) rewardedBid = -1;
    }

    /**
     * Applies the same value to both floors.
     */
    public void setFloors(double rewarded) {
        setRewardedFloor(rewarded);
        setInterstitialFloor(rewarded);
    }

    /**
     * European detection is left to AppUtils. There, ads need consent information that has been
     * fetched and that allows requests; a null consentInfo means no.
     */
    public boolean canRequestAds() {
        Context context = getContext();
        if (AppUtils.isEuropeanCountry(context))
            return consentInfo != null && consentInfo.canRequestAds();
        else return true;
    }

    /**
     * Same rules as setRewardedFloor, applied to the interstitial pair.
     */
    public void setInterstitialFloor(double interstitial) {
        interstitialFloor = interstitial >= 0 ? interstitial : 0;
        if (interstitialBid > 0 && interstitial > interstitialBid) interstitialBid = -1;
    }

    /**
     * Operation 2 makes AddRewardTask subtract: addReward("coins", 5) accumulates -5, and a
     * negative value is subtracted as well.
     */
    public AddRewardTask addReward(String rewardType, double value) {
        return createReward(rewardType, value, 2);
    }

    /**
     * Resolves at once only when ready; otherwise it reuses or starts the cached InitTask, which
     * also retries after a failed init.
     */
    public Task2 ensureInitialized(InitCallback promise) {
        if (state == STATE_READY) return ImmediatePromise.resolved(null);
        return initialize(promise);
    }

    /**
     * Returns null when no rewarded ad is loaded for the unit; otherwise the ad's reward is
     * bounded by the rewarded floor and bid.
     */
    public RewardInfo getRewardedInfo(String unitId) {
        RewardedAd ad = (RewardedAd) rewardedAds.get(unitId);
        return ad != null ? RewardInfo.fromRewardItem(ad.getRewardItem(), rewardedFloor, rewardedBid) : null;
    }

    /**
     * Answers from an ad that is already loaded; otherwise it wraps the shared load task for the
     * unit, which resolves with the same kind of RewardInfo.
     */
    public Task2 fetchRewardedAd(String unitId) {
        RewardedAd ad = (RewardedAd) rewardedAds.get(unitId);
        if (ad != null) return ImmediatePromise.resolved(RewardInfo.fromRewardItem(ad.getRewardItem(), rewardedFloor, rewardedBid));
        return new BackgroundTask(loadRewarded(unitId));
    }

    /**
     * The synchronous form of FetchRewardTask, also returning -1 for a type with no stored total.
     */
    public double getRewardValue(String rewardType) {
        Double value = (Double) rewardCache.get(rewardType);
        return value != null ? value : -1;
    }

    public double getRewardedBid() {
        return rewardedBid;
    }

    public double getInterstitialBid() {
        return interstitialBid;
    }

    public ManagerBase getCacheManager() {
        return cacheManager;
    }

    /**
     * Adds the value as given, with str as the source that listeners see.
     */
    public AddRewardTask rewardFor(String rewardType, double value, String str) {
        return createRewardFromInfo(new RewardInfo(rewardType, value, str));
    }

    public boolean hasInterstitial(String interstitialId) {
        return interstitialAds.containsKey(interstitialId);
    }

    /**
     * True once any value has been stored for the type, even 0, because contains looks at keys
     * rather than values.
     */
    public boolean hasRewardEarned(String rewardType) {
        return rewardCache.contains(rewardType);
    }

    public boolean hasRewardedAd(String rewardedId) {
        return rewardedAds.containsKey(rewardedId);
    }

    /**
     * Gives the show tasks a CallbackQueue that their full-screen callbacks fire into.
     */
    public static abstract class AdTask extends AsyncTask {
        CallbackQueue callbacks = new CallbackQueue();

        public CallbackQueue getCallbacks() {
            return callbacks;
        }
    }

    /**
     * The show tasks fire these lists as follows: a shown ad runs success, a dismissal runs done,
     * an impression runs cancel and a click runs error.
     */
    public static class CallbackQueue {
        final List doneCallbacks = new ArrayList<>();
        final List successCallbacks = new ArrayList<>();
        final List errorCallbacks = new ArrayList<>();
        final List finishCallbacks = new ArrayList<>();
        final List cancelCallbacks = new ArrayList<>();

        /**
         * Runs callbacks in the order they were added, on the calling thread; an exception from
         * one callback stops the rest and reaches the caller.
         */
        private void runAll(List callbacks) {
            if (!callbacks.isEmpty()) {
                for (Object obj : callbacks) {
                    Runnable runnable = (Runnable) obj;
                    runnable.run();
                }
            }
        }

        public CallbackQueue addOnDone(Runnable callback) {
            doneCallbacks.add(callback);
            return this;
        }

        /**
         * Puts the one callback into both the done list and the finish list.
         */
        public CallbackQueue addOnEnd(Runnable callback) {
            addOnDone(callback);
            addOnFinish(callback);
            return this;
        }

        public CallbackQueue addOnFinish(Runnable callback) {
            finishCallbacks.add(callback);
            return this;
        }

        public CallbackQueue addOnError(Runnable callback) {
            errorCallbacks.add(callback);
            return this;
        }

        void runOnSuccess() {
            runAll(successCallbacks);
        }

        void runOnDone() {
            runAll(doneCallbacks);
        }

        void runOnCancel() {
            runAll(cancelCallbacks);
        }

        void runOnError() {
            runAll(errorCallbacks);
        }
    }

    /**
     * Argument 0 is the ad unit id. The task ends from the SDK load callback, failing with a
     * TYPE_INTERNAL AdException or succeeding with the bounded reward.
     */
    public class RewardedLoadTask extends AsyncTask {
        @Override
        protected void execute(PromiseArgs promiseArgs) {
            String unitId = (String) promiseArgs.get(0);
            AdRequest request = new AdRequest.Builder().build();
            RewardedAd.load(AdManager.this.context, unitId, request, new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    fail(new AdException(error.getMessage() + "; domain=" + error.getDomain(), AdException.TYPE_INTERNAL, error.getCode()));
                }

                @Override
                public void onAdLoaded(RewardedAd o) {
                    storeAd(o);
                }

                public void storeAd(RewardedAd ad) {
                    // The ad is stored before succeed, so onRewardedLoaded in the show task finds
                    // it when it reads the map back.
                    rewardedAds.put(unitId, ad);
                    succeed(RewardInfo.fromRewardItem(ad.getRewardItem(), rewardedFloor, rewardedBid));
                }
            });
        }
    }

    /**
     * Holds the failing consent step and the UMP error code, or 403 when consent is refused.
     */
    public static class ConsentException extends Exception {
        public final ConsentAction action;
        public int code;
        public String message;

        /**
         * The text is kept in the public message field; the superclass is built without it, so
         * getMessage() returns null.
         */
        ConsentException(ConsentAction action, int code, String message) {
            this.action = action;
            this.code = code;
            this.message = message;
        }
    }

    /**
     * Argument 0 is the ad unit id. On success the ad is stored in interstitialAds and the task
     * resolves with null.
     */
    public class InterstitialLoadTask extends AsyncTask {
        @Override
        protected void execute(PromiseArgs promiseArgs) {
            String unitId = (String) promiseArgs.get(0);
            AdRequest request = new AdRequest.Builder().build();
            InterstitialAd.load(AdManager.this.context, unitId, request, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    fail(new AdException(error.getMessage() + "; domain=" + error.getDomain(), AdException.TYPE_INTERNAL, error.getCode()));
                }

                @Override
                public void onAdLoaded(InterstitialAd o) {
                    storeAd(o);
                }

                public void storeAd(InterstitialAd ad) {
                    // The ad is stored before succeed, because onInterstitialLoaded reads it back
                    // from the map.
                    interstitialAds.put(unitId, ad);
                    succeed(null);
                }
            });
        }
    }

    /**
     * Ends with the reward info given to showInterstitial, either after a delayed click reward or
     * at dismissal, whichever comes first.
     */
    public class InterstitialShowTask extends AdTask {
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        /**
         * Cancels this show task with the value that the load task's onDone delivers.
         */
        private void succeedWith(AdException ex) {
            cancel(ex);
        }

        private void failLoad(Throwable throwable) {
            fail(throwable);
        }

        /**
         * Reads the ad back from the map after the load; if it is missing, the show fails with
         * IllegalStateException.
         */
        private void onInterstitialLoaded(String unitId, Activity activity, RewardInfo rewardInfo, Object o) {
            InterstitialAd ad = (InterstitialAd) interstitialAds.get(unitId);
            if (ad != null) showInterstitialAd(activity, ad, rewardInfo);
            else fail(new IllegalStateException("Unable to found the just loaded interstitialAd from the preloaded ads cache."));
        }

        /**
         * Example with the 500 ms default: a click schedules succeed(info) after 500 ms, and a
         * dismissal after that only clears the handler because the task is done. A dismissal
         * before then succeeds directly and removes the pending post.
         */
        private void showInterstitialAd(Activity activity, InterstitialAd ad, RewardInfo info) {
            ad.show(activity);
            ad.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        private void onReward(RewardInfo rewardInfo) {
                            succeed(rewardInfo);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            /* Called when fullscreen content is shown. */
                            callbacks.runOnSuccess();
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            /* Called when fullscreen content is dismissed. */
                            if (!isDone()) {
                                // Only succeeds if no click reward or show failure has already
                                // finished the task.
                                succeed(info);
                            }
                            // Drops a click reward that is still pending, so it cannot fire after
                            // the dismissal.
                            mainHandler.removeCallbacksAndMessages(null);
                            callbacks.runOnDone();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            /* Called when fullscreen context fails to be displayed */
                            fail(new AdException(adError.getMessage() + "; domain=" + adError.getDomain(), AdException.TYPE_NO_FILL, adError.getCode()));
                        }

                        @Override
                        public void onAdImpression() {
                            // Called when an impression is recorded for an ad.
                            callbacks.runOnCancel();
                        }

                        @Override
                        public void onAdClicked() {
                            /* Called when ad is clicked */
                            callbacks.runOnError();
                            // Child-directed mode skips the click reward; otherwise the reward is
                            // posted to the main thread after reloadDelayMillis.
                            if (!outer().childDirected)
                                mainHandler.postDelayed(() -> onReward(info), reloadDelayMillis);
                        }
                    });
        }

        @Override
        protected void execute(PromiseArgs promiseArgs) {
            Activity activity = (Activity) promiseArgs.get(0);
            String unitId = promiseArgs.getString(1);
            RewardInfo rewardInfo = (RewardInfo) promiseArgs.get(2);
            InterstitialAd interstitial = (InterstitialAd) interstitialAds.get(unitId);
            if (interstitial == null) {
                loadInterstitial(unitId)
                        .onDone(it -> succeedWith((AdException) it))
                        .onError(it -> failLoad((Throwable) it))
                        .onSuccess((no) -> onInterstitialLoaded(unitId, activity, rewardInfo, no));

            } else showInterstitialAd(activity, interstitial, rewardInfo);

        }

        /**
         * Lets the anonymous callback reach the manager's childDirected flag.
         */
        final AdManager outer() {
            return AdManager.this;
        }
    }

    /**
     * Looks up a reward total off the calling thread; it returns -1 for a type with no total.
     */
    public class FetchRewardTask extends AsyncTask {
        @Override
        protected Double doInBackground(AsyncTask.PromiseArgs promiseArgs) {
            String rewardType = promiseArgs.getString(0);
            Double reward = (Double) rewardCache.get(rewardType);
            return reward != null ? reward : -1;
        }
    }

    /**
     * Reward totals are kept in memoryCache and in SecureStorage under "reward_earned_" plus the
     * type. Only put, get, contains and remove touch the stored data.
     */
    class EarnedRewardStore implements FlagStore {
        String keyPrefix = "reward_earned_";
        FlagStore memoryCache = new MemoryCache();

        @Override
        public Object put(String key, Object value) {
            return putReward(key, (Double) value);
        }

        @Override
        public int clear() {
            return 0;
        }

        @Override
        public boolean contains(String key) {
            // Checks memory first and then storage, so a total written by an earlier run still
            // counts.
            return memoryCache.contains(key) || AdManager.this.contains(keyPrefix + key);
        }

        /**
         * A memory miss falls back to storage and caches the result. For example, if "coins" is
         * missing in memory but reward_earned_coins holds 7.0, then 7.0 is cached and returned.
         */
        @Override
        public Double get(String key) {
            Double value = (Double) memoryCache.get(key);
            String id = keyPrefix + key;
            if (value == null && AdManager.this.contains(id))
                memoryCache.put(key, value = AdManager.this.getDouble(id));
            return value;
        }

        /**
         * Writes storage first and then memory, so a later memory miss still finds the value.
         */
        public Double putReward(String key, Double value) {
            AdManager.this.putSafe(keyPrefix + key, value);
            memoryCache.put(key, value);
            return value;
        }

        /**
         * Writes null to the storage key, removes the memory entry and always returns null.
         */
        @Override
        public Double remove(String key) {
            AdManager.this.putSafe(keyPrefix + key, null);
            memoryCache.remove(key);
            return null;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public Collection values() {
            return null;
        }
    }

    /**
     * Serves as both the full-screen callback and the earned-reward listener, so one object can be
     * passed to show and to setFullScreenContentCallback.
     */
    abstract static class RewardedAdCallback extends FullScreenContentCallback implements OnUserEarnedRewardListener {
        RewardItem ad;
    }

    public class RewardedShowTask extends AdTask {
        private void succeedWith(AdException ex) {
            cancel(ex);
        }

        private void failLoad(Throwable throwable) {
            fail(throwable);
        }

        /**
         * Re-reads the just-loaded ad from rewardedAds; if it is missing, the show fails with
         * IllegalStateException.
         */
        private void onRewardedLoaded(String unitId, Activity activity, RewardInfo rewardInfo) {
            RewardedAd ad = (RewardedAd) rewardedAds.get(unitId);
            if (ad != null) showRewardedAd(activity, ad);
            else fail(new IllegalStateException("Unable to found the just loaded RewardedAd from the preloaded ads cache."));
        }

        /**
         * An earned reward completes the task with the bounded reward. A dismissal calls
         * setSuccess only while the callback's ad field is null and then runs the done callbacks.
         */
        private void showRewardedAd(Activity activity, RewardedAd rewardedAd) {
            RewardedAdCallback callback = new RewardedAdCallback() {
                @Override
                public void onUserEarnedReward(RewardItem item) {
                    RewardedShowTask task = RewardedShowTask.this;
                    AdManager mgr = task.outer();
                    // The source is "rewarded_ad" and extra is the unit id. For example, an amount
                    // of 10 with rewardedBid 4 gives 4, and an amount of 2 with floor 6 and no bid
                    // gives 6.
                    task.succeed(RewardInfo.fromRewardItemWith(item, mgr.rewardedFloor, mgr.rewardedBid, "rewarded_ad", rewardedAd.getAdUnitId()));
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    callbacks.runOnSuccess();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    if (ad == null) setSuccess();
                    callbacks.runOnDone();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    fail(new AdException(adError.getMessage() + "; domain=" + adError.getDomain(), AdException.TYPE_NO_FILL, adError.getCode()));
                }

                @Override
                public void onAdImpression() {
                    callbacks.runOnCancel();
                }

                @Override
                public void onAdClicked() {
                    callbacks.runOnError();
                }

            };
            rewardedAd.show(activity, callback);
            rewardedAd.setFullScreenContentCallback(callback);
        }

        @Override
        protected void execute(PromiseArgs promiseArgs) {
            Activity activity = (Activity) promiseArgs.get(0);
            String unitId = promiseArgs.getString(1);
            RewardedAd ad = (RewardedAd) rewardedAds.get(unitId);
            if (ad == null) {
                loadRewarded(unitId)
                        .onDone(it -> succeedWith((AdException) it))
                        .onError(it -> failLoad((Throwable) it))
                        .onSuccess(rewardInfo -> onRewardedLoaded(unitId, activity, (RewardInfo) rewardInfo));
            } else showRewardedAd(activity, ad);
        }

        /**
         * Narrows the result to RewardInfo and the error to AdException, then hands them to the
         * base onFinished through dispatchResult, which subclasses can override.
         */
        @Override
        protected void onFinished(int result, Object value, Throwable error) {
            dispatchResult(result, (RewardInfo) value, (AdException) error);
        }

        protected void dispatchResult(int result, RewardInfo rewardInfo, AdException exception) {
            super.onFinished(result, rewardInfo, exception);
        }

        final AdManager outer() {
            return AdManager.this;
        }
    }

    /**
     * Fetches consent information, then lets UMP load and show a form only if one is required.
     * Form errors and cancelled fetches cancel the task, while fetch errors fail it.
     */
    public class ConsentFormTask extends AsyncTask {
        private static void propagateError(ConsentFormTask task, Throwable throwable) {
            task.fail(throwable);
        }

        private static void propagateFailure(ConsentFormTask task, Throwable throwable) {
            task.cancel(throwable);
        }

        /**
         * Succeeds with the consent information that was fetched before the form, not with a
         * re-read of it.
         */
        private void onLoadFormResult(ConsentInformation consentInformation, FormError error) {
            if (error != null) {
                cancel(new ConsentException(ConsentAction.loadAndShowConsentFormIfRequired, error.getErrorCode(), error.getMessage()));
            } else {
                succeed(consentInformation);
            }
        }

        private void loadConsentFormFor(Activity activity, ConsentInformation consentInformation) {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, (error) -> onLoadFormResult(consentInformation, error));
        }

        @Override
        protected void execute(PromiseArgs promiseArgs) {
            Activity activity = (Activity) promiseArgs.get(0);
            getConsentInfo(activity)
                    .onSuccess((consentInformation) -> loadConsentFormFor(activity, (ConsentInformation) consentInformation))
                    .onError((throwable) -> propagateError(this, (Throwable) throwable))
                    .onDone((cancellationSignal) -> propagateFailure(this, (Throwable) cancellationSignal));
        }
    }

    /**
     * Argument 1 is optional existing information; without it the information comes from
     * UserMessagingPlatform. An update error cancels the task rather than failing it.
     */
    static class ConsentInfoTask extends AsyncTask {
        private void onConsentInfoReady(ConsentInformation consentInformation) {
            succeed(consentInformation);
        }

        private void onConsentInfoError(FormError formError) {
            cancel(new ConsentException(ConsentAction.requestConsentInfoUpdate, formError.getErrorCode(), formError.getMessage()));
        }

        @Override
        protected void execute(PromiseArgs promiseArgs) {
            Activity activity = (Activity) promiseArgs.get(0);
            ConsentInformation information;
            if (promiseArgs.has(1))
                information = (ConsentInformation) promiseArgs.get(1);
            else
                information = UserMessagingPlatform.getConsentInformation(activity);
            // Copies into final locals because information is assigned in two branches, and the
            // lambdas need variables that are effectively final.
            ConsentInfoTask task = this;
            ConsentInformation consentInformation = information;
            information.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(), () -> task.onConsentInfoReady(consentInformation), (e) -> task.onConsentInfoError(e)
            );
        }
    }

    /**
     * With a held form, shows it and ends according to canRequestAds; otherwise it fetches consent
     * information and shows the privacy options form.
     */
    public class ConsentFlowTask extends AsyncTask {
        private static void flowError(ConsentFlowTask flow, Throwable throwable) {
            flow.fail(throwable);
        }

        private static void flowFailure(ConsentFlowTask flow, Throwable throwable) {
            flow.cancel(throwable);
        }

        private void onShowFormResult(FormError error) {
            if (error != null) {
                cancel(new ConsentException(ConsentAction.showConsentForm, error.getErrorCode(), error.getMessage()));
            } else if (consentInfo.canRequestAds()) {
                succeed(instance.consentInfo);
            } else {
                cancel(new ConsentException(ConsentAction.loadAndShowConsentFormIfRequired, 403, "The consent was not granted or has been denied"));
            }
        }

        private void onFlowLoadResult(ConsentInformation consentInformation, FormError error) {
            if (error != null) {
                cancel(new ConsentException(ConsentAction.loadAndShowConsentFormIfRequired, error.getErrorCode(), error.getMessage()));
            } else {
                succeed(consentInformation);
            }
        }

        private void loadFlowFor(Activity activity, ConsentInformation consentInformation) {
            UserMessagingPlatform.showPrivacyOptionsForm(activity, (error) -> onFlowLoadResult(consentInformation, error));
        }

        @Override
        protected void execute(PromiseArgs promiseArgs) {
            Activity activity = (Activity) promiseArgs.get(0);
            ConsentForm form = (ConsentForm) promiseArgs.get(1);
            // Refreshes the stored consent information before either path runs, so
            // onShowFormResult checks the current SDK state.
            consentInfo = UserMessagingPlatform.getConsentInformation(activity);
            if (form != null) {
                try {
                    // If show throws, the catch falls through to the privacy-options path; the
                    // return skips that path after a show call that did not throw.
                    form.show(activity, (error) -> onShowFormResult(error));
                    return;
                } catch (Exception e) {

                }
            }
            getConsentInfo(activity)
                    .onSuccess((consentInformation) -> loadFlowFor(activity, (ConsentInformation) consentInformation))
                    .onError((throwable) -> flowError(this, (Throwable) throwable))
                    .onDone((cancellationSignal) -> flowFailure(this, (Throwable) cancellationSignal));

        }
    }

    /**
     * An immutable reward record; a null source becomes "undefined".
     */
    public static class RewardInfo {
        public final String source;
        public final String type;
        public final double value;
        public final String extra;

        RewardInfo(String str, double value, String source) {
            this(str, value, source, null);
        }

        RewardInfo(String str, double value, String source, String extra) {
            this.source = source != null ? source : "undefined";
            this.type = str;
            this.value = value;
            this.extra = extra;
        }

        static RewardInfo create(String str, double value, double floor, double bid, String source) {
            return createBounded(str, value, floor, bid, source, null);
        }

        // Caps the value at the bid (when positive), then raises it to the floor.
        static RewardInfo createBounded(String str, double value, double floor, double bid, String source, String extra) {
            // For example, value 10 with bid 4 and floor 1 gives 4. If the floor is above the bid,
            // the floor wins, since it is applied second.
            double cappedValue = bid > 0 && value > bid ? bid : value;
            return new RewardInfo(str, cappedValue < floor ? floor : cappedValue, source, extra);
        }

        static RewardInfo fromRewardItem(RewardItem rewardItem, double floor, double bid) {
            return fromRewardItemWith(rewardItem, floor, bid, "rewarded_ad", null);
        }

        /**
         * Takes the type and amount from the SDK reward item, then applies the same bounds.
         */
        static RewardInfo fromRewardItemWith(RewardItem rewardItem, double floor, double bid, String source, String extra) {
            return createBounded(rewardItem.getType(), rewardItem.getAmount(), floor, bid, source, extra);
        }
    }

    /*
     * Raw reward earner task
     */
    public class AddRewardTask extends AsyncTask {
        @Override
        protected Double doInBackground(AsyncTask.PromiseArgs promiseArgs) {
            // Arguments are type, value and operation. A zero value returns 0 without touching the
            // store; otherwise the signed value is added to the stored total.
            double reward = 0;
            String type = promiseArgs.getString(0);
            reward = promiseArgs.getDouble(1);
            if (promiseArgs.getInt(2) == 2 && reward > 0) reward *= -1;
            return reward != 0 ? accumulateReward(type, reward) : 0;
        }
    }

    /**
     * Outside Europe it initializes MobileAds at once. Inside Europe it waits for the activity
     * that the InitCallback's task supplies, fetches consent information, loads a consent form
     * when one is required, and then initializes.
     */
    public class InitTask extends AsyncTask {
        private static void reportError(InitTask task, Throwable throwable) {
            task.fail(throwable);
        }

        private static void reportCancel(InitTask task, Throwable throwable) {
            task.cancel(throwable);
        }

        /**
         * Fetch errors fail the init, a cancelled fetch cancels it, and success continues to
         * onConsentInfo.
         */
        private void loadConsentThenInit(Activity activity) {
            getConsentInfo(activity)
                    .onSuccess((consentInformation) -> onConsentInfo((ConsentInformation) consentInformation))
                    .onError((throwable) -> reportError(InitTask.this, (Throwable) throwable))
                    .onDone((cancellationSignal) -> reportCancel(InitTask.this, (Throwable) cancellationSignal));

        }

        private void initMobileAds() {
            try {
                // Throws when MobileAds has not been initialized yet.
                MobileAds.getInitializationStatus();
                // A previous initialization counts as ready, but this task still fails;
                // onInitResult keeps STATE_READY because state is already ready.
                AdManager.this.state = STATE_READY;
                fail(new IllegalStateException("The MobileAds instance is already initialized"));
            } catch (Exception e) {
                // The task only succeeds when the SDK reports completion through onMobileAdsReady.
                MobileAds.initialize(AdManager.this.context, (it) -> onMobileAdsReady(it));
            }
        }

        private void onMobileAdsReady(InitializationStatus initializationStatus) {
            // state is set before setSuccess so that listeners on the task see isReady as true.
            AdManager.this.state = STATE_READY;
            setSuccess();
        }

        private void onActivityReady(Task2.TaskResult taskResult) {
            loadConsentThenInit((Activity) taskResult.getValue());
        }

        /**
         * Keeps the form so showConsentForm can show it later, then continues with initialization.
         */
        private void onConsentFormLoaded(ConsentForm form) {
            AdManager.this.consentForm = form;
            initMobileAds();
        }

        /**
         * A form load error cancels init before MobileAds.initialize is reached.
         */
        private void onConsentFormError(FormError formError) {
            cancel(new ConsentException(ConsentAction.loadConsentForm, formError.getErrorCode(), formError.getMessage()));
        }

        private void onConsentInfo(ConsentInformation consentInformation) {
            // 2: a consent form has to be shown
            if (consentInformation.getConsentStatus() == 2) {
                UserMessagingPlatform.loadForm(AdManager.this.context, (form) -> onConsentFormLoaded(form), (error) -> onConsentFormError(error));
            } else {
                initMobileAds();
            }
        }

        @Override
        protected void execute(PromiseArgs promiseArgs) {
            // Arguments are the context and an optional InitCallback.
            Context context = (Context) promiseArgs.get(0);
            InitCallback promise = (InitCallback) promiseArgs.get(1);
            if (!AppUtils.isEuropeanCountry(context)) {
                initMobileAds();
                return;
            }
            // The callback's task is expected to complete with an Activity; without a callback or
            // a task, consent is requested with a null activity.
            Task2 activityTask = promise != null ? promise.get() : null;
            if (activityTask == null) {
                loadConsentThenInit(null);
            } else {
                activityTask.onComplete(taskResult -> onActivityReady((Task2.TaskResult) taskResult));
            }
        }
    }
}
