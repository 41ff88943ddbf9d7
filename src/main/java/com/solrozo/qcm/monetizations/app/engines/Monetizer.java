/*
 * Gathers the app's monetization state behind static methods that screens and gates query. The
 * licence, trial, points and orchestrator managers are fetched only once they are initialized, so
 * a missing one reads as null, false or zero. The user's choices, timers and counters live in the
 * key-value store named by STORE_NAME. Many public methods are aliases that return another
 * method's result. State-changing writes call notifyListeners, which posts each event to the main
 * thread, while licence activation and restore go through ActivationCodeManager.verify and settle
 * a DeferredPromise from its answer.
 */
package com.solrozo.qcm.monetizations.app.engines;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.solrozo.qcm.monetizations.app.models.MonetizationConfiguration;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.core.AdManager;
import com.solrozo.qcm.monetizations.core.Licence;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.Monetization;
import com.solrozo.qcm.monetizations.core.PremiumPointManager;
import com.solrozo.qcm.monetizations.core.Subscription;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.solrozo.qcm.utils.Encoding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import app.cache.BackgroundTask;
import app.cache.DeferredPromise;
import app.cache.ImmediatePromise;
import app.core.AnalyticsProvider;
import app.events.EventArgs;
import app.premium.PremiumOrchestrator;
import app.promise.Task;
import app.promise.Task2;
import app.storage.FileStorageBase;
import async.AsyncTask;
import promise.Promise;

/**
 * The app's monetization state in one place, read by the screens and gates: the licence
 * (LicenceManager: a paid licence, or the trial one), the trial (TrialManager), the premium points
 * (PremiumPointManager), the ads (AdManager) and the monetization settings (MonetizationConfiguration,
 * kept in the "monetizer" store). Premium means a licence LicenceManager holds; no flag, setting or
 * date of this class grants it. The choices the user makes here (ads plan, no-ads request,
 * suggestion pauses) are kept in the same store.
 */
public final class Monetizer {
    /**
     * Name of the key-value store, got through AnalyticsProvider.getStore, that holds every key
     * below.
     */
    public static final String STORE_NAME = "monetizer";
    /**
     * Store keys; KEY_SUGGESTION_PAUSE is a prefix completed with an event name (see isPaused),
     * the others are used as they are.
     */
    static final String KEY_CONFIG = "config";
    static final String KEY_REWARD_CONFIGURATION = "reward_configuration";
    static final String KEY_REWARD_PROFILE = "reward_profile";
    static final String KEY_PREMIUM_OVERRIDE = "premium_override";
    static final String KEY_NO_ADS_REQUESTED = "no_ads_requested";
    static final String KEY_LAST_AD_SHOWN = "last_ad_shown_time";
    static final String KEY_ADS_ENABLED_AT = "ads_enabled_at";
    static final String KEY_LICENCE_END = "licence_end";
    static final String KEY_SUGGESTION_PAUSE = "suggestion_paused_until_";
    static final String KEY_MODE = "mode";
    static final String KEY_SUPPORTED = "supported";
    static final String KEY_REWARD_SUGGESTION = "reward_suggestion";
    static final String KEY_LAST_REWARD = "last_reward";
    static final String KEY_LAST_REWARD_TIME = "last_reward_time";
    static final String KEY_LAST_UNLOCK_TIME = "last_unlock_time";
    static final String KEY_REWARD_COUNT = "reward_count";
    static final String KEY_USAGE_COUNT = "usage_count";
    static final String KEY_AI_SUCCESS_COUNT = "ai_generation_success_count";
    static final String KEY_REMINDER_AT = "licence_reminder_time";
    /** The rewarded ad unit the app's code names. */
    public static final String REWARDED_AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";
    /**
     * The only state code this class sends to listeners; every notification it makes carries null
     * data.
     */
    static final int EVENT_STATE_CHANGED = 1;

    /**
     * The instance carries no state of its own: all data is static, so getInstance only gives
     * callers an object to hold.
     */
    static Monetizer instance;
    /**
     * A concurrent queue, so notifyListeners can iterate on the main thread while other threads
     * add or remove listeners.
     */
    static final ConcurrentLinkedQueue<EventListener> listeners = new ConcurrentLinkedQueue<>();
    /**
     * Guarded by synchronizing on the list itself in addShowCondition.
     */
    static final List<ShowCondition> showConditions = new ArrayList<>();
    /**
     * Cached settings, loaded lazily by getConfig and replaced by setConfig; both run under the
     * class lock.
     */
    static MonetizationConfiguration config;
    /**
     * Main-thread handler used for listener dispatch and for licence ends scheduled in the future.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Monetizer() {
    }

    public static synchronized Monetizer getInstance() {
        // Lazily created under the class lock, so concurrent first calls still share one instance.
        if (instance == null) instance = new Monetizer();
        return instance;
    }

    /** The session of that class PremiumOrchestrator keeps for the activity, or null. */
    @SuppressWarnings("unchecked")
    public <T> T getSessionFor(Activity activity, Class<T> sessionClass) {
        // Null while the orchestrator is not initialized; the cast to T is unchecked, so a session
        // of another type would fail only where the caller uses it.
        PremiumOrchestrator orchestrator = getOrchestrator();
        return orchestrator != null ? (T) orchestrator.getSessionFor(activity, sessionClass) : null;
    }

    // ------------------------------------------------------------------ stores and managers

    static FileStorageBase store() {
        // Fetched again on each call rather than cached, so every read and write goes to whatever
        // store AnalyticsProvider returns for this name.
        return AnalyticsProvider.getStore(STORE_NAME);
    }

    static LicenceManager licences() {
        // Null until LicenceManager has an instance; every licence query below treats null as no
        // licence.
        return LicenceManager.hasInstance() ? LicenceManager.getInstance() : null;
    }

    static AdManager ads() {
        // Unlike the other managers, not checked for initialization here; the callers in this
        // class test the result for null themselves.
        return AdManager.getInstance();
    }

    public static TrialManager getBillingState() {
        return TrialManager.isInitialized() ? TrialManager.getInstance() : null;
    }

    public static PremiumPointManager getPointsManager() {
        return PremiumPointManager.isInitialized() ? PremiumPointManager.getInstance() : null;
    }

    public static PremiumOrchestrator getOrchestrator() {
        return PremiumOrchestrator.isInitialized() ? PremiumOrchestrator.getInstance() : null;
    }

    public static PremiumOrchestrator getPremiumOrchestrator() {
        return getOrchestrator();
    }

    /** The monetization settings: those stored under "config", or none (every option off). */
    public static synchronized MonetizationConfiguration getConfig() {
        // Loaded once: a missing key, or JSON that fromJson turns into null, yields an empty
        // MonetizationConfiguration, which is cached as well, so later store changes are not seen
        // until setConfig runs.
        if (config == null) {
            String json = store().getString(KEY_CONFIG);
            MonetizationConfiguration read = json != null ? MonetizationConfiguration.fromJson(json) : null;
            config = read != null ? read : new MonetizationConfiguration();
        }
        return config;
    }

    public static synchronized void setConfig(MonetizationConfiguration configuration) {
        config = configuration;
        // The object's toString is what gets stored and what getConfig later parses with fromJson.
        // Passing null caches null, so the next getConfig reads the store again.
        store().putString(KEY_CONFIG, configuration != null ? configuration.toString() : null);
        notifyListeners(EVENT_STATE_CHANGED, null);
    }

    static boolean flag(String key) {
        // A settings flag; a key missing from the settings reads as false.
        return getConfig().getBoolean(key, false);
    }

    public static boolean isInitialized() {
        // Both managers are needed; isReady adds LicenceManager's own readiness on top of this.
        return LicenceManager.hasInstance() && TrialManager.isInitialized();
    }

    public static boolean isReady() {
        return isInitialized() && LicenceManager.isReady();
    }

    public static boolean isEnabled() {
        return isInitialized() && isMonetizationEnabled();
    }

    public static boolean isMonetizationEnabled() {
        return !flag("monetizationDisabled");
    }

    public static boolean isMonetizerActive() {
        return isInitialized();
    }

    public static boolean isBusy() {
        LicenceManager manager = licences();
        // True only while the licence manager reports STATUS_INITIALIZING; without a manager it is
        // never busy.
        return manager != null && manager.getStatus() == LicenceManager.STATUS_INITIALIZING;
    }

    // ------------------------------------------------------------------ licences

    public static Subscription getActiveLicence() {
        LicenceManager manager = licences();
        // LicenceManager's active licence; hasActiveLicence and the many aliases below rest on
        // this value alone.
        return manager != null ? manager.getActiveLicence() : null;
    }

    public static Subscription getCurrentSubscription() {
        // LicenceManager's current licence, the one the trial checks compare with TYPE_TRIAL.
        LicenceManager manager = licences();
        return manager != null ? manager.getCurrentLicence() : null;
    }

    public static boolean hasActiveLicence() {
        return getActiveLicence() != null;
    }

    static boolean isTrialLicence(Subscription licence) {
        // Objects.equals keeps a licence with a null type from counting as a trial.
        return licence != null && Objects.equals(licence.type, Subscription.TYPE_TRIAL);
    }

    /** A paid licence is running. */
    public static boolean isPremium() {
        // isPremium, isPaid, isPremiumUser, isPremiumEnabled and isFullVersion all run this same
        // test: an active licence is present.
        return hasActiveLicence();
    }

    public static boolean isPaid() {
        return hasActiveLicence();
    }

    public static boolean isPremiumUser() {
        return hasActiveLicence();
    }

    public static boolean isPremiumEnabled() {
        return hasActiveLicence();
    }

    public static boolean isFullVersion() {
        return hasActiveLicence();
    }

    /** A licence is running: a paid one or the trial. */
    public static boolean isPremiumActive() {
        // Keyed on the current licence rather than the active one; isActive, isUnlocked and
        // isPremiumUnlocked return this result.
        return getCurrentSubscription() != null;
    }

    public static boolean isActive() {
        return isPremiumActive();
    }

    public static boolean isUnlocked() {
        return isPremiumActive();
    }

    public static boolean isPremiumUnlocked() {
        return isPremiumActive();
    }

    /** A licence, or premium points enough for premium access. */
    public static boolean hasPremiumAccess() {
        PremiumPointManager points = getPointsManager();
        // Short-circuits: the points manager is asked only when no current licence exists.
        return isPremiumActive() || (points != null && points.hasPremiumAccess());
    }

    public static boolean isSubscribed() {
        LicenceManager manager = licences();
        // True only when LicenceManager holds a subscription licence; without a manager it is
        // false.
        return manager != null && manager.getSubscriptionLicence() != null;
    }

    public static boolean isSubscriptionActive() {
        return isSubscribed();
    }

    /** A licence bought for a period (not a subscription) is running. */
    public static boolean isPeriodLicenceActive() {
        LicenceManager manager = licences();
        // Asks LicenceManager for its consumable licence, which stands for a licence bought for a
        // period.
        return manager != null && manager.getConsumableLicence() != null;
    }

    public static boolean isFreeVersion() {
        // The exact inverse of hasActiveLicence.
        return !hasActiveLicence();
    }

    public static boolean isLicenceExpired() {
        Subscription licence = getCurrentSubscription();
        // No current licence counts as expired, so this is true for a user who never had one.
        return licence == null || licence.isExpired();
    }

    /** The running licence ends within three days. */
    public static boolean isLicenceExpiring() {
        Subscription licence = getCurrentSubscription();
        // Lifetime licences never count as expiring. For example, a licence with 2 days remaining
        // gives 2 <= 3, so it is expiring.
        return licence != null && !licence.isLifetime() && licence.getRemaining(TimeUnit.DAYS) <= 3;
    }

    public static boolean isReminderDue() {
        // Has a side effect. When more than one day (86,400,000 ms) has passed since the stored
        // time, it stores now and answers true, so a second call right after answers false. With
        // no stored time, the default 0 makes the first call true.
        long last = store().getLong(KEY_REMINDER_AT, 0);
        boolean due = System.currentTimeMillis() - last > TimeUnit.DAYS.toMillis(1);
        if (due) store().putLong(KEY_REMINDER_AT, System.currentTimeMillis());
        return due;
    }

    public enum LicenceType {
        /**
         * getLicenceType only ever yields TRIAL, SUBSCRIPTION_LICENCE, PERIOD_LICENCE or null; the
         * other values are not produced by this class.
         */
        TRIAL, SUBSCRIPTION_LICENCE, PERIOD_LICENCE, PER_FEATURE, LIMITLESS_LICENCE, ADS
    }

    public static LicenceType getLicenceType() {
        Subscription licence = getCurrentSubscription();
        if (licence == null) return null;
        // The trial is tested before auto-renewal, so a trial licence is TRIAL whatever its
        // autoRenewal flag says.
        if (isTrialLicence(licence)) return LicenceType.TRIAL;
        return licence.autoRenewal ? LicenceType.SUBSCRIPTION_LICENCE : LicenceType.PERIOD_LICENCE;
    }

    public static boolean isTrialLicence() {
        return isTrialLicence(getCurrentSubscription());
    }

    public static boolean isVerified() {
        LicenceManager manager = licences();
        // Verified means the manager's status is exactly STATUS_ACTIVE; any other status, or no
        // manager, gives false.
        return manager != null && manager.getStatus() == LicenceManager.STATUS_ACTIVE;
    }

    public static boolean isPremiumLocked() {
        return !isPremiumActive();
    }

    public static boolean isPremiumRequested() {
        // Reads the same key as isPremiumOverride, which setPremiumOverride writes.
        return store().getBoolean(KEY_PREMIUM_OVERRIDE, false);
    }

    /**
     * Kept for the dialogs that switch the plan shown to the user while a reward runs; it grants
     * nothing: premium stays the licence's.
     */
    public static void setPremiumOverride(boolean override) {
        // Only stores the flag and notifies listeners; none of the licence tests in this class
        // read it.
        store().putBoolean(KEY_PREMIUM_OVERRIDE, override);
        notifyListeners(EVENT_STATE_CHANGED, null);
    }

    public static boolean isPremiumOverride() {
        return store().getBoolean(KEY_PREMIUM_OVERRIDE, false);
    }

    public static boolean isOverridden() {
        return isPremiumOverride();
    }

    /** When a licence the server refused must stop: from then on it counts for nothing. */
    public static void setLicenceEnd(long time) {
        // The time is stored whatever its value, but the licence is revoked at once only when that
        // time has come. For example, now minus one second revokes, while now plus one hour only
        // stores the time.
        store().putLong(KEY_LICENCE_END, time);
        LicenceManager manager = licences();
        if (manager != null && time <= System.currentTimeMillis()) manager.revokeLicence();
    }

    public static void applyExpiry(long time) {
        setLicenceEnd(time);
    }

    public static void scheduleAutoDisable(long time) {
        long delay = time - System.currentTimeMillis();
        // A present or past time is applied at once. A future one is posted to the main handler,
        // and setLicenceEnd then runs when the time has come, so it revokes.
        if (delay <= 0) setLicenceEnd(time);
        else mainHandler.postDelayed(() -> setLicenceEnd(time), delay);
    }

    public static boolean isEndPremiumLicenceFeatureEnabled() {
        // A settings flag, false unless the settings turn it on.
        return flag("endPremiumLicenceFeatureEnabled");
    }

    // ------------------------------------------------------------------ licence activation

    /**
     * Registers a licence the store's web page gave (subscription id, token): the licence server
     * checks it; only its answer stores a licence.
     */
    public static Task2<Subscription> activateLicence(String subId, String token, String source) {
        return activateLicenceWithCallback(subId, token, source, null);
    }

    public static Task2 activateLicenceWithCallback(String subId, String token, String source, Task2.TaskHost onLicence) {
        DeferredPromise promise = new DeferredPromise();
        // Both parts must be non-empty; otherwise the promise rejects at once with flags 0 and the
        // server is never contacted.
        if (subId == null || subId.isEmpty() || token == null || token.isEmpty()) {
            promise.reject(new ValidationException("missing licence registration data", 0, null));
            return promise;
        }
        // The two parts are joined with a colon into the code-or-token that verify sends, e.g.
        // subId "monthly" and token "abc" give "monthly:abc". The licence comes from the server's
        // answer, not from these arguments.
        ActivationCodeManager.getInstance().verify(subId + ":" + token)
                .onSuccess(value -> {
                    // The callback sees the server's value before the returned promise resolves
                    // with it.
                    if (onLicence != null) onLicence.onPromise(value);
                    promise.resolve(value);
                })
                .onError(error -> promise.reject(new ValidationException(((Throwable) error).getMessage(), 0, null, (Throwable) error)));
        return promise;
    }

    /** Re-applies a licence read back from its JSON: valid only once the licence server confirms it. */
    public static Promise applyLicence(Object licenceJson, Object options, Object extras, Promise.Callback<Licence> onLicence) {
        // A Licence object is used as it is; anything else is turned into a string with
        // String.valueOf and parsed as licence JSON.
        Licence licence = licenceJson instanceof Licence ? (Licence) licenceJson : Licence.fromJson(String.valueOf(licenceJson));
        DeferredPromise promise = new DeferredPromise();
        // A value that parses to null rejects at once, without contacting the server.
        if (licence == null) {
            promise.reject(new InvalidLicenceException("unreadable licence", null));
            return promise;
        }
        // Only the licence's code goes to the server; the promise resolves with the server's
        // value, and nothing is stored here.
        ActivationCodeManager.getInstance().verify(licence.code)
                .onSuccess(value -> {
                    // The server's value is cast to Licence before it reaches the callback.
                    if (onLicence != null) onLicence.onPromise((Licence) value);
                    promise.resolve(value);
                })
                .onError(error -> promise.reject(new LicenceUnverifiedException(((Throwable) error).getMessage(), licence)));
        return promise;
    }

    /** applyLicence for a licence carried encoded (see {@link Encoding}). */
    public static Promise restore(String encodedLicence, Object options, Object extras, Promise.Callback<Licence> onLicence) {
        // Whatever Encoding.decode returns goes to applyLicence, which parses it as JSON unless it
        // is already a Licence.
        return applyLicence(Encoding.decode(encodedLicence), options, extras, onLicence);
    }

    /** Asks the licence server for a licence registered to this device. */
    public static Task2 checkRegisteredLicence() {
        // A null code-or-token asks for the licence registered to this device id.
        return ActivationCodeManager.getInstance().verify(null);
    }

    // ------------------------------------------------------------------ trial

    public static boolean isTrialActive() {
        TrialManager trial = getBillingState();
        // All five must hold: a manager, TrialManager's static active state, stored trial info,
        // validity at this moment, and no block.
        return trial != null && TrialManager.isActive() && trial.hasInfo() && trial.isValidNow() && !trial.isBlocked();
    }

    public static boolean isTrialPlanActive() {
        // Decided by the current licence's type alone, not by TrialManager; isTrialMode returns
        // the same.
        return isTrialLicence(getCurrentSubscription());
    }

    public static boolean isTrialMode() {
        return isTrialPlanActive();
    }

    /** A trial has been used and is over. */
    public static boolean isTrialConsumed() {
        TrialManager trial = getBillingState();
        // Needs a manager, stored info and a block; missing either of the first two reads as not
        // consumed.
        return trial != null && trial.hasInfo() && trial.isBlocked();
    }

    public static boolean isTrialEnded() {
        return isTrialConsumed();
    }

    /** A trial can still run: none was used, or the one started is running. */
    public static boolean isTrialAvailable() {
        TrialManager trial = getBillingState();
        // This is the exact negation of isTrialConsumed in every case. No manager or no info
        // counts as available, and only stored info with a block makes a trial unavailable.
        return trial == null || !trial.hasInfo() || !trial.isBlocked();
    }

    public static boolean isTrialStrict() {
        // Without a strategy in the settings the trial counts as strict, and isTrialRenewable
        // gives not renewable.
        TrialStrategy strategy = getConfig().getTrialStrategy();
        return strategy == null || strategy.strict;
    }

    public static boolean isTrialRenewable() {
        TrialStrategy strategy = getConfig().getTrialStrategy();
        return strategy != null && strategy.renewable;
    }

    public static boolean isTrialNoticeEnabled() {
        return flag("trialNoticeEnabled");
    }

    public static boolean isTrialRewardEnabled() {
        return flag("trialRewardEnabled");
    }

    /** How the trial runs, as the monetization settings give it. */
    public static class TrialStrategy {
        /**
         * Defaults apply when the settings leave a field out: strict on, renewable off, a duration
         * of 0 days.
         */
        public boolean strict = true;
        public boolean renewable;
        public int durationDays;
    }

    // ------------------------------------------------------------------ premium points

    public static boolean isPointsEnabled() {
        // Read straight from the settings; whether a points manager exists is checked only by
        // isPointModeEnabled.
        return getConfig().isPremiumPointsMonetizationAvailable();
    }

    public static boolean isPremiumPointsEnabled() {
        return isPointsEnabled();
    }

    public static boolean isPointModeEnabled() {
        // The setting alone is not enough: the points manager must be initialized too.
        return isPointsEnabled() && getPointsManager() != null;
    }

    public static boolean isPointsSystemActive() {
        return isPointModeEnabled();
    }

    /** Without a licence, premium features are paid with points. */
    public static boolean isPointsMode() {
        // A current licence turns points mode off, even when points are enabled.
        return isPointModeEnabled() && !isPremiumActive();
    }

    /** The premium points plan is the one applied (points, not a licence, pay premium features). */
    public static boolean isPremiumPlanActive() {
        return isPointsMode();
    }

    public static double getPointsTotal() {
        PremiumPointManager points = getPointsManager();
        // Reads 0 when the points manager is not initialized.
        return points != null ? points.getBalance() : 0;
    }

    public static boolean hasPendingPremiumPoints() {
        AdManager ads = ads();
        // An earned reward counts only when its value is positive; a missing AdManager means
        // nothing is pending.
        return ads != null && ads.hasRewardEarned(PremiumPointManager.PREMIUM_ACCESS_KEY)
                && ads.getRewardValue(PremiumPointManager.PREMIUM_ACCESS_KEY) > 0;
    }

    public static boolean isJugglingAvailable() {
        return getConfig().isAuthorizeAppDistributionJugglingPenalty();
    }

    public static boolean isPremiumPricing() {
        // The inverse of the settings' allowance to ignore the juggling penalty.
        return !getConfig().isAllowIgnoreAppDistributionJugglingPenalty();
    }

    public static boolean isCancelAllowed() {
        return getConfig().isPremiumPointsUserDeactivationAllowed();
    }

    public static boolean isDiscountActive() {
        return flag("premiumPointsDiscountActive");
    }

    public static boolean isInstalledSince(TimeUnit unit, long amount) {
        // For example, unit DAYS with amount 7 requires 604,800,000 ms since AnalyticsProvider's
        // install time.
        return System.currentTimeMillis() - AnalyticsProvider.getInstallTime() >= unit.toMillis(amount);
    }

    public static int getUsageCount() {
        PremiumOrchestrator orchestrator = getOrchestrator();
        // The orchestrator's count wins once it is initialized; before that the stored counter
        // answers, 0 by default.
        return orchestrator != null ? orchestrator.getUsageCount() : store().getInt(KEY_USAGE_COUNT, 0);
    }

    public static int getAiGenerationSuccessCount() {
        return store().getInt(KEY_AI_SUCCESS_COUNT, 0);
    }

    public static long getLastUnlockTime() {
        return store().getLong(KEY_LAST_UNLOCK_TIME, 0);
    }

    public static UsageTracker getUsageTracker() {
        // A new tracker on each call; it holds nothing and asks the orchestrator each time.
        return new UsageTracker();
    }

    /** The premium features used, as PremiumOrchestrator counted them. */
    public static class UsageTracker {
        public boolean hasAnyUsage(String... featureNames) {
            PremiumOrchestrator orchestrator = getOrchestrator();
            // False while the orchestrator is not initialized.
            return orchestrator != null && orchestrator.hasAnyFeature(featureNames);
        }

        public Collection getCycles() {
            // Always an empty collection.
            return Collections.emptyList();
        }
    }

    // ------------------------------------------------------------------ ads and rewards

    public static boolean isAdsAvailable() {
        // Ads need an AdManager instance and no active licence.
        return ads() != null && !hasActiveLicence();
    }

    public static boolean isAdsEnabled() {
        return isAdsAvailable() && !isNoAdsRequested();
    }

    public static boolean isIAdsEnabled() {
        // Interstitial ads also need the settings' enforce option on top of isAdsEnabled.
        return isAdsEnabled() && getConfig().isEnforceInterstitialAdsMonetizationEnabled();
    }

    public static boolean canShowAds() {
        // The stored enable time defaults to 0, so without a call to enableAdsAfterDelay, ads may
        // show as soon as isAdsEnabled holds.
        return isAdsEnabled() && System.currentTimeMillis() >= store().getLong(KEY_ADS_ENABLED_AT, 0);
    }

    public static boolean canShowAdsOn(Activity activity) {
        // A null or finishing activity never gets an ad, whatever the other checks say.
        return canShowAds() && activity != null && !activity.isFinishing();
    }

    public static boolean isAdsFreeForUser() {
        return hasActiveLicence();
    }

    public static boolean isNoAdsRequested() {
        return store().getBoolean(KEY_NO_ADS_REQUESTED, false);
    }

    public static void setAdFreeRequested(boolean requested) {
        // Stores the user's request and notifies listeners; isAdsEnabled reads it back to turn ads
        // off.
        store().putBoolean(KEY_NO_ADS_REQUESTED, requested);
        notifyListeners(EVENT_STATE_CHANGED, null);
    }

    public static boolean isNoAdsRequestAllowed() {
        return getConfig().isAdsUserFreeDeactivationAllowed();
    }

    public static boolean isNoAdsFeatureEnabled() {
        return flag("noAdsFeatureEnabled");
    }

    public static boolean isRemoveAdsPromoted() {
        return flag("removeAdsPromoted");
    }

    public static boolean isAdsBlocked() {
        AdManager ads = ads();
        // A missing AdManager counts as blocked, as does one that cannot request ads.
        return ads == null || !ads.canRequestAds();
    }

    public static boolean isAdsLocked() {
        // The inverse of canShowAds, so a pending enable time also locks the ads.
        return !canShowAds();
    }

    /** The ads plan (premium features unlocked by watching ads) is the plan applied. */
    public static boolean isAdsMode() {
        // Read from the stored plan; with no plan, or one whose JSON fails to parse, ads mode is
        // off.
        RewardProfile profile = getRewardProfileApplied();
        return profile != null && profile.adsPlan;
    }

    public static boolean isAdsPlanActive() {
        return isAdsMode();
    }

    public static boolean hasAdsPlan() {
        return isAdsMode();
    }

    public static boolean isAdsPlanAllowed() {
        // Needs ads to be available and the settings to treat the free app as a monetization
        // alternative.
        return isAdsAvailable() && getConfig().isConsiderFreeAppAsMonetizationAlternative();
    }

    public static boolean isAdsPlanAvailable() {
        return isAdsPlanAllowed();
    }

    public static boolean isAdsPlanSelectable() {
        // Offered only while the ads plan is not already on, since applying it again in applyPlan
        // would switch it off.
        return isAdsPlanAllowed() && !isAdsMode();
    }

    public static boolean hasAdsPlanOnly() {
        return isAdsPlanAllowed() && !isPointsEnabled();
    }

    public static boolean isAdsShown() {
        // The plan must be on and the ads showable right now, enable delay included.
        return isAdsMode() && canShowAds();
    }

    public static boolean isAdsNoticeEnabled() {
        return isAdsEnabled() && flag("adsNoticeEnabled");
    }

    public static boolean isRestartPending() {
        // Always false.
        return false;
    }

    public static boolean isRewardMode() {
        // The default interval of -1 means unset, so reward mode needs a stored configuration with
        // a positive interval.
        return getRewardConfiguration().getRewardedAdSuggestionIntervalMillisec() > 0;
    }

    public static boolean isRewardModeEnabled() {
        return isRewardMode();
    }

    public static boolean isRewardModeAvailable() {
        return isAdsAvailable();
    }

    public static boolean isRewardedAdOnly() {
        // Within ads mode this and isInterstitialSuggestionActive are complementary: the
        // interstitial flag picks which one holds.
        return isAdsMode() && !getRewardConfiguration().isRewardForInterstitialAdsSupported();
    }

    public static boolean isInterstitialSuggestionActive() {
        return isAdsMode() && getRewardConfiguration().isRewardForInterstitialAdsSupported();
    }

    /** A reward was earned and is not yet claimed. */
    public static boolean isRewardPending() {
        return hasPendingPremiumPoints();
    }

    public static boolean isRewardFlowActive() {
        // Both the ads plan and an earned, positive reward are needed.
        return isAdsMode() && isRewardPending();
    }

    public static boolean hasLastAdDisplayingAt() {
        // True once markAdShown has stored a time, whatever that time is.
        return store().contains(KEY_LAST_AD_SHOWN);
    }

    public static void markAdShown() {
        store().putLong(KEY_LAST_AD_SHOWN, System.currentTimeMillis());
    }

    public static void enableAdsAfterDelay(long delayMillis, boolean notify) {
        // For example, a delay of 60,000 ms stores now plus one minute, and canShowAds stays false
        // until then. Listeners are told only when notify is true.
        store().putLong(KEY_ADS_ENABLED_AT, System.currentTimeMillis() + delayMillis);
        if (notify) notifyListeners(EVENT_STATE_CHANGED, null);
    }

    public static long getLastRewardTime() {
        return store().getLong(KEY_LAST_REWARD_TIME, 0);
    }

    public static AdManager.RewardInfo getLastReward() {
        AdManager ads = ads();
        // Null without an AdManager; otherwise the info AdManager keeps for the app's rewarded
        // unit.
        return ads != null ? ads.getRewardedInfo(REWARDED_AD_UNIT_ID) : null;
    }

    /** The rewarded ad of the app's unit, loaded (the ad network may have none to give). */
    public static Task2 loadRewardedAd() {
        AdManager ads = ads();
        // Fails at once rather than returning null, so callers can always chain their error
        // handlers.
        if (ads == null) return ImmediatePromise.failed(new IllegalStateException("ads are not initialized"));
        return ads.fetchRewardedAd(REWARDED_AD_UNIT_ID);
    }

    public static Task2 loadReward() {
        return loadRewardedAd();
    }

    /** Shows the rewarded ad on the current activity; it ends with the reward, or fails. */
    public static Task2 watchRewardedAd() {
        AdManager ads = ads();
        // The activity is the first non-finishing one among the orchestrator's sessions; without
        // one, nothing is shown and the task fails.
        Activity activity = currentActivity();
        if (ads == null || activity == null)
            return ImmediatePromise.failed(new IllegalStateException("no ad can be shown now"));
        AsyncTask task = ads.showRewarded(activity, REWARDED_AD_UNIT_ID);
        // Recording is attached before the task is wrapped, so onRewarded runs on success however
        // the caller uses the returned task.
        task.onSuccess(reward -> onRewarded((AdManager.RewardInfo) reward));
        return new BackgroundTask(task);
    }

    public static Task2 showRewardedAd() {
        return watchRewardedAd();
    }

    /** The ads page's "watch an ad" action: loads and shows the rewarded ad. */
    public static AsyncTask showAdPrompt(Activity activity) {
        AdManager ads = ads();
        if (ads == null) {
            // Without ads the caller still gets an AsyncTask: one whose execute fails with the
            // error, run through a ManagerBase on the monetizer store.
            AsyncTask failed = new AsyncTask() {
                @Override
                protected void execute(PromiseArgs args) {
                    failWith(new IllegalStateException("ads are not initialized"));
                }
            };
            return new app.manager.ManagerBase(STORE_NAME).execute(failed);
        }
        // Unlike watchRewardedAd, the given activity is used as it is, and the AsyncTask is
        // returned unwrapped.
        AsyncTask task = ads.showRewarded(activity, REWARDED_AD_UNIT_ID);
        task.onSuccess(reward -> onRewarded((AdManager.RewardInfo) reward));
        return task;
    }

    /**
     * Asks the user whether to watch the rewarded ad: the choice goes to onChoice; on "watch" the
     * ad is loaded and the load result (1 loaded, 0 not) goes to onLoad.
     */
    public static void showRewardedAdOffer(AdManager adManager, Activity activity, DialogChoice onChoice, AsyncTask.PromiseCallback<Integer> onLoad) {
        // Nothing happens, and neither callback runs, when the activity is not a FragmentActivity
        // or is finishing.
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) return;
        new android.app.AlertDialog.Builder(activity)
                .setMessage(activity.getString(com.quasatro.quizzer.core.R.string.action_view_ads))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // onChoice runs first on both buttons, so it must not be null; onLoad is
                    // optional.
                    onChoice.onChoice(dialog);
                    // The manager passed in wins and ads() is the fallback; with neither, onLoad
                    // receives 0 at once.
                    AdManager manager = adManager != null ? adManager : ads();
                    if (manager == null) {
                        if (onLoad != null) onLoad.onPromise(0);
                        return;
                    }
                    // This only loads the ad; showing it is left to the caller, e.g. after onLoad
                    // receives 1.
                    manager.fetchRewardedAd(REWARDED_AD_UNIT_ID)
                            .onSuccess(value -> { if (onLoad != null) onLoad.onPromise(1); })
                            .onError(error -> { if (onLoad != null) onLoad.onPromise(0); });
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onChoice.onChoice(dialog))
                .show();
    }

    public interface DialogChoice {
        void onChoice(DialogInterface dialog);
    }

    /**
     * The reward's contents are not read. Each reward stores the time and adds one to the count
     * that the snapshot's getCount returns, e.g. 2 becomes 3, then listeners are told.
     */
    static void onRewarded(AdManager.RewardInfo reward) {
        store().putLong(KEY_LAST_REWARD_TIME, System.currentTimeMillis());
        store().putInt(KEY_REWARD_COUNT, store().getInt(KEY_REWARD_COUNT, 0) + 1);
        notifyListeners(EVENT_STATE_CHANGED, null);
    }

    /** The reward a rewarded ad ready to be watched gives: succeeds once one is loaded, or fails. */
    public static Task2 getPendingReward() {
        // Only loads the app's rewarded ad; its success is what signals that a reward can be
        // offered.
        return loadRewardedAd();
    }

    /** Shows the rewarded ad whose reward was offered; the reward earned goes to the points. */
    public static Task2 claimReward(Activity activity, AdManager.RewardInfo reward) {
        AdManager ads = ads();
        // All three must be non-null; the reward object is only checked, and the ad shown is
        // always the app's single rewarded unit.
        if (ads == null || activity == null || reward == null)
            return ImmediatePromise.failed(new IllegalStateException("no reward to claim"));
        AsyncTask task = ads.showRewarded(activity, REWARDED_AD_UNIT_ID);
        // Same recording as watchRewardedAd: the time and count are stored when the ad succeeds.
        task.onSuccess(value -> onRewarded((AdManager.RewardInfo) value));
        return new BackgroundTask(task);
    }

    public static Task2 grantReward(Activity activity, AdManager.RewardInfo reward) {
        return claimReward(activity, reward);
    }

    public static PremiumSnapshot getRewardSnapshot() {
        return getPremiumSnapshot();
    }

    // ------------------------------------------------------------------ reward configuration and plans

    /** How ads reward the user: suggestion intervals, interstitial rewards. */
    public static class RewardConfiguration {
        /**
         * -1 marks an unset value in every long field; the boolean defaults to false.
         */
        long rewardedIntervalMillisec = -1;
        long interstitialIntervalMillisec = -1;
        boolean rewardForInterstitialAdsSupported;
        long durationMillisec = -1;

        public long getRewardedAdSuggestionIntervalMillisec() {
            return rewardedIntervalMillisec;
        }

        public long getInterstitialIntervalMillisec() {
            return interstitialIntervalMillisec;
        }

        public boolean isRewardForInterstitialAdsSupported() {
            return rewardForInterstitialAdsSupported;
        }

        public long getDuration() {
            return durationMillisec;
        }

        /**
         * Copies all four fields into a fresh builder, so the builder can change them without
         * touching this object.
         */
        public Builder toBuilder() {
            Builder builder = new Builder();
            builder.configuration.rewardedIntervalMillisec = rewardedIntervalMillisec;
            builder.configuration.interstitialIntervalMillisec = interstitialIntervalMillisec;
            builder.configuration.rewardForInterstitialAdsSupported = rewardForInterstitialAdsSupported;
            builder.configuration.durationMillisec = durationMillisec;
            return builder;
        }

        @Override
        public String toString() {
            // Gson serializes by runtime class, so a RewardProfile's adsPlan is written as well.
            return new Gson().toJson(this);
        }

        public static class Builder {
            final RewardConfiguration configuration = new RewardConfiguration();

            public Builder setRewardedIntervalMillisec(long millis) {
                configuration.rewardedIntervalMillisec = millis;
                return this;
            }

            public Builder setInterstitialIntervalMillisec(long millis) {
                configuration.interstitialIntervalMillisec = millis;
                return this;
            }

            public Builder setRewardForInterstitialAdsSupported(boolean supported) {
                configuration.rewardForInterstitialAdsSupported = supported;
                return this;
            }

            public Builder setDuration(long millis) {
                configuration.durationMillisec = millis;
                return this;
            }

            public RewardConfiguration build() {
                // Returns a copy, not the builder's own object, so later setter calls on the
                // builder leave a built configuration unchanged.
                return configuration.toBuilder().configuration;
            }
        }
    }

    /** A plan: the ads plan or not, with the reward configuration it applies. */
    public static class RewardProfile extends RewardConfiguration {
        /**
         * True for the ads plan; applyPlan and isAdsMode read it from the stored plan.
         */
        boolean adsPlan;

        public boolean isAdsPlan() {
            return adsPlan;
        }

        /** The profile as it is applied (a copy). */
        public RewardProfile build() {
            // A Gson round trip through JSON gives a separate object holding every serialized
            // field, the inherited ones included.
            return new Gson().fromJson(new Gson().toJson(this), RewardProfile.class);
        }

        public static class Builder {
            final RewardProfile profile = new RewardProfile();

            public Builder setAdsPlan(boolean adsPlan) {
                profile.adsPlan = adsPlan;
                return this;
            }

            public Builder setRewardConfiguration(RewardConfiguration configuration) {
                // A null configuration leaves the four fields at their defaults.
                if (configuration != null) {
                    profile.rewardedIntervalMillisec = configuration.rewardedIntervalMillisec;
                    profile.interstitialIntervalMillisec = configuration.interstitialIntervalMillisec;
                    profile.rewardForInterstitialAdsSupported = configuration.rewardForInterstitialAdsSupported;
                    profile.durationMillisec = configuration.durationMillisec;
                }
                return this;
            }

            public RewardProfile build() {
                // The result is a copy, as with RewardConfiguration.Builder.
                return profile.build();
            }
        }
    }

    /** How a licence the server refused is retried: for how long it may still run (-1: not at all). */
    public static class RetryOptions extends RewardConfiguration {
        public static class Builder {
            final RetryOptions options;

            public Builder() {
                this(new RetryOptions());
            }

            /**
             * Package-private so Options.Builder can hand in an Options instance, which keeps the
             * cast in Options.Builder.build valid.
             */
            Builder(RetryOptions options) {
                this.options = options;
            }

            public Builder setDuration(long millis) {
                options.durationMillisec = millis;
                return this;
            }

            /**
             * Unlike the other builders, build returns the builder's own object, so later
             * setDuration calls change what was built.
             */
            public RetryOptions build() {
                return options;
            }
        }
    }

    public static class Options extends RetryOptions {
        public static class Builder extends RetryOptions.Builder {
            public Builder() {
                super(new Options());
            }

            @Override
            public Builder setDuration(long millis) {
                // Overridden only to narrow the return type, so chained calls keep an
                // Options.Builder.
                super.setDuration(millis);
                return this;
            }

            @Override
            public Options build() {
                // The options passed to the parent builder are always an Options, so the cast
                // holds.
                return (Options) options;
            }
        }
    }

    /** Settings of a rewarded-ad flow: shown at once or on demand, and how long to wait for an ad. */
    public static class RewardSettings {
        /**
         * Plain fields set only through the builder; build returns the builder's own object.
         */
        boolean autoShow;
        long timeoutMillis;

        public boolean isAutoShow() {
            return autoShow;
        }

        public long getTimeout() {
            return timeoutMillis;
        }

        public static class Builder {
            final RewardSettings settings = new RewardSettings();

            public Builder setAutoShow(boolean autoShow) {
                settings.autoShow = autoShow;
                return this;
            }

            public Builder setTimeout(long millis) {
                settings.timeoutMillis = millis;
                return this;
            }

            public RewardSettings build() {
                return settings;
            }
        }
    }

    /**
     * Held only in memory and never written to the store, so it starts null in each process.
     */
    static RewardSettings rewardSettings;

    public static void applyRewardSettings(RewardSettings settings) {
        rewardSettings = settings;
    }

    /** The reward settings applied last, or null. */
    public static RewardSettings getRewardSettings() {
        return rewardSettings;
    }

    public static RewardConfiguration getRewardConfiguration() {
        // Missing or unreadable JSON yields a fresh configuration with every interval at -1.
        RewardConfiguration configuration = read(KEY_REWARD_CONFIGURATION, RewardConfiguration.class);
        return configuration != null ? configuration : new RewardConfiguration();
    }

    public static void setRewardConfiguration(RewardConfiguration configuration) {
        // Null removes the stored configuration (see write).
        write(KEY_REWARD_CONFIGURATION, configuration);
        notifyListeners(EVENT_STATE_CHANGED, null);
    }

    static RewardProfile getRewardProfileApplied() {
        // Null when no plan is stored or its JSON fails to parse.
        return read(KEY_REWARD_PROFILE, RewardProfile.class);
    }

    /** The plan applied, or a plain reward configuration when none is. */
    public static RewardConfiguration getRewardProfile() {
        RewardProfile profile = getRewardProfileApplied();
        return profile != null ? profile : getRewardConfiguration();
    }

    public static void setRewardProfile(RewardConfiguration configuration, boolean notify) {
        // A RewardProfile is stored as the applied plan and leaves the reward configuration alone.
        // Any other configuration clears the plan and, when not null, replaces the reward
        // configuration, so null only clears the plan.
        if (configuration instanceof RewardProfile) write(KEY_REWARD_PROFILE, configuration);
        else {
            store().remove(KEY_REWARD_PROFILE);
            if (configuration != null) write(KEY_REWARD_CONFIGURATION, configuration);
        }
        if (notify) notifyListeners(EVENT_STATE_CHANGED, null);
    }

    public static void applyRewardProfile(RewardConfiguration configuration) {
        setRewardProfile(configuration, true);
    }

    /**
     * Applies a plan. Only the ads plan can be chosen by the user, and only where the settings
     * allow it; applying it again switches it off. True when the ads plan is on afterwards.
     */
    public static boolean applyPlan(RewardProfile plan) {
        if (plan == null) return false;
        // Applying the ads plan while it is on removes the stored plan and answers false, which
        // makes the ads plan a toggle.
        if (plan.adsPlan && isAdsMode()) {
            store().remove(KEY_REWARD_PROFILE);
            notifyListeners(EVENT_STATE_CHANGED, null);
            return false;
        }
        // A refused ads plan stores nothing and sends no event.
        if (plan.adsPlan && !isAdsPlanAllowed()) return false;
        // Any other plan replaces the stored one; a plan that is not the ads plan returns false
        // and leaves ads mode off.
        write(KEY_REWARD_PROFILE, plan);
        notifyListeners(EVENT_STATE_CHANGED, null);
        return plan.adsPlan;
    }

    public static boolean isPlanDefault() {
        // Default means no plan is stored, or the stored one cannot be read.
        return getRewardProfileApplied() == null;
    }

    public static void applyRewardSuggestion(boolean enabled, boolean notify) {
        store().putBoolean(KEY_REWARD_SUGGESTION, enabled);
        if (notify) notifyListeners(EVENT_STATE_CHANGED, null);
    }

    public static void setMode(String[] eventNames) {
        // Names are joined with commas, e.g. {"start", "feature"} becomes "start,feature"; a null
        // array passes null to the store.
        store().putString(KEY_MODE, eventNames != null ? String.join(",", eventNames) : null);
    }

    public static void setSupportedFlag(boolean supported) {
        store().putBoolean(KEY_SUPPORTED, supported);
    }

    public static boolean shouldShowSupportNote() {
        // Shown until setSupportedFlag(true), and never to a licence holder.
        return !store().getBoolean(KEY_SUPPORTED, false) && !hasActiveLicence();
    }

    // ------------------------------------------------------------------ suggestions (offers)

    public enum SuggestionMode {
        REQUEST_ON_START, REQUEST_ON_FEATURE_USAGE
    }

    public static SuggestionMode getSuggestionModeSetting() {
        // A missing setting, or a name no constant matches (valueOf is case-sensitive), falls back
        // to REQUEST_ON_FEATURE_USAGE.
        String mode = getConfig().getString("suggestionMode");
        try {
            return mode != null ? SuggestionMode.valueOf(mode) : SuggestionMode.REQUEST_ON_FEATURE_USAGE;
        } catch (IllegalArgumentException e) {
            return SuggestionMode.REQUEST_ON_FEATURE_USAGE;
        }
    }

    /** Offers follow this mode, and the user has no licence. */
    public static boolean isSuggestionMode(SuggestionMode mode) {
        // A licence holder never matches a mode, whatever the settings say.
        return getSuggestionModeSetting() == mode && !hasActiveLicence();
    }

    public static boolean isSuggestionModeEnabled(SuggestionMode mode) {
        return isSuggestionMode(mode);
    }

    public static boolean isRequestEnabled(SuggestionMode mode) {
        // A paused "premium_feature_used" event blocks requests in either mode.
        return isSuggestionMode(mode) && !isSuggestionDisabled();
    }

    static boolean isPaused(String event) {
        // The key is the prefix plus the event name. A stored end later than now means paused; a
        // missing key reads 0, which never pauses.
        return store().getLong(KEY_SUGGESTION_PAUSE + event, 0) > System.currentTimeMillis();
    }

    public static boolean isSuggestionDisabled() {
        // Only the pause of the "premium_feature_used" event counts here.
        return isPaused("premium_feature_used");
    }

    public static boolean isRequestBlocked() {
        return isSuggestionDisabled();
    }

    public static boolean isSuggestionAllowed() {
        return !hasActiveLicence() && !isSuggestionDisabled();
    }

    public static boolean hasSuggestionPlan() {
        return !hasActiveLicence();
    }

    public static boolean isNewDialogFlow() {
        return flag("newDialogFlow");
    }

    public static boolean isAdFreeSuggestionEnabled() {
        // Needs enabled ads and the settings' opt-out option.
        return isAdsEnabled() && getConfig().isAllowAutomaticRewardSuggestionOptOutOption();
    }

    public static boolean isUpgradeEnabled() {
        return flag("upgradeEnabled");
    }

    public static boolean isHighlightEnabled() {
        return flag("highlightEnabled");
    }

    public static boolean isFeaturesEnabled() {
        return getConfig().isUnitaryFeatureMonetizationAvailable();
    }

    public static boolean isFeatureSelectionEnabled() {
        return isFeaturesEnabled();
    }

    public static boolean isFreeAccessAllowed() {
        return getConfig().isAllowFreeAppDistributionPromotion();
    }

    public static boolean isFreePlanAvailable() {
        // Needs the settings to allow free promotion and no active licence.
        return isFreeAccessAllowed() && !hasActiveLicence();
    }

    public static boolean hasItemLimit() {
        return !hasActiveLicence();
    }

    public static boolean isFamilyEdition() {
        return flag("familyEdition");
    }

    /** No licence runs and none can be had from points or the trial: features are limited. */
    public static boolean isLimitedMode() {
        // True only with no current licence, points mode off and isTrialAvailable false, which
        // means a consumed trial (see isTrialConsumed).
        return !isPremiumActive() && !isPointsMode() && !isTrialAvailable();
    }

    public static boolean isStandardMode() {
        // Standard means neither points mode nor the ads plan applies.
        return !isPointsMode() && !isAdsMode();
    }

    public static boolean isOfferAvailable() {
        return !hasActiveLicence() && !isSuggestionDisabled();
    }

    public static SuggestionPolicy getSuggestionPolicy() {
        return new SuggestionPolicy();
    }

    /** Which products the settings put forward. */
    public static class SuggestionPolicy {
        public boolean isSuggested(String sku) {
            // The setting must be a Collection; any other type, or none, suggests nothing.
            // Matching uses the collection's contains.
            Object suggested = getConfig().get("suggestedSkus");
            return suggested instanceof Collection && ((Collection) suggested).contains(sku);
        }
    }

    /** Pauses the offers for these events during that time. */
    public static void disableSuggestionsFor(String[] events, long durationMillis) {
        // One end time is computed and written for every event; e.g. 3,600,000 ms pauses each
        // listed event for an hour from now. A repeated event just rewrites the same value, and no
        // listeners are told.
        long until = System.currentTimeMillis() + durationMillis;
        for (String event : events) store().putLong(KEY_SUGGESTION_PAUSE + event, until);
    }

    public static void disableSuggestionsForThen(String[] events, long durationMillis, Runnable then) {
        disableSuggestionsFor(events, durationMillis);
        // The follow-up runs synchronously, after the pauses are stored.
        if (then != null) then.run();
    }

    public static void suppressPromptsFor(String[] events, long durationMillis) {
        disableSuggestionsFor(events, durationMillis);
    }

    /** Asks for a pause of the ads; granted only to a licence holder, else it fails. */
    public static Task2 requestAdsQuietness() {
        // Granted only with an active licence, which records the no-ads request and notifies
        // listeners.
        if (hasActiveLicence()) {
            setAdFreeRequested(true);
            return ImmediatePromise.resolved(true);
        }
        // Without a licence it fails with flags 0 and stores nothing.
        return ImmediatePromise.failed(new ValidationException("no licence to pause the ads", 0, null));
    }

    // ------------------------------------------------------------------ show conditions

    /** Decides whether an offer screen may show over an activity. */
    public interface ShowCondition {
        boolean shouldShow(Object target);
    }

    public static void addShowCondition(ShowCondition condition) {
        // Null, and conditions already present by equals, are ignored.
        synchronized (showConditions) {
            if (condition != null && !showConditions.contains(condition)) showConditions.add(condition);
        }
    }

    /** Runs a condition over the current activity now; true when it says to show. */
    public static boolean applyShowCondition(ShowCondition condition) {
        // Uses only the condition passed in, not the registered list; no current activity means
        // false.
        Activity activity = currentActivity();
        return condition != null && activity != null && condition.shouldShow(activity);
    }

    // ------------------------------------------------------------------ snapshots

    /** The premium state at one moment, for the screens that show it. */
    public static class PremiumSnapshot {
        /**
         * premium means a current licence exists, so it follows isPremiumActive rather than
         * isPremium.
         */
        public final boolean premium;
        public final boolean trial;
        public final Subscription licence;
        public final Long expiry;
        public final double points;
        public final boolean offerActive;
        public final boolean eligible;
        /**
         * The stored reward count, exposed through getCount.
         */
        final int rewardCount;

        PremiumSnapshot(boolean premium, boolean trial, Subscription licence, Long expiry, double points,
                        boolean offerActive, boolean eligible, int rewardCount) {
            this.premium = premium;
            this.trial = trial;
            this.licence = licence;
            this.expiry = expiry;
            this.points = points;
            this.offerActive = offerActive;
            this.eligible = eligible;
            this.rewardCount = rewardCount;
        }

        public boolean hasLicence() {
            return licence != null;
        }

        public boolean isExpired() {
            // No licence counts as expired, as in isLicenceExpired.
            return licence == null || licence.isExpired();
        }

        public int getCount() {
            return rewardCount;
        }
    }

    public static PremiumSnapshot getPremiumSnapshot() {
        Subscription licence = getCurrentSubscription();
        // eligible is isTrialAvailable and offerActive is isOfferAvailable; expiry is the
        // licence's expiresAt, null without a licence.
        return new PremiumSnapshot(licence != null, isTrialLicence(licence), licence,
                licence != null ? licence.expiresAt : null, getPointsTotal(), isOfferAvailable(),
                isTrialAvailable(), store().getInt(KEY_REWARD_COUNT, 0));
    }

    /** The snapshot once the licences are loaded. */
    public static Task2 requestPremiumSnapshot() {
        DeferredPromise promise = new DeferredPromise();
        LicenceManager manager = licences();
        // Without a licence manager it resolves at once with what is known. Otherwise it resolves
        // once the licence fetch settles, success or failure, so the promise never rejects.
        if (manager == null) promise.resolve(getPremiumSnapshot());
        else manager.loadLicenceFetch().onSettled(result -> promise.resolve(getPremiumSnapshot()));
        return promise;
    }

    public static PremiumSource loadPremiumSnapshot() {
        return getPremiumSource();
    }

    public static PremiumSource getPremiumSource() {
        return new PremiumSource();
    }

    /** Hands the premium snapshot, once ready, to a callback. */
    public static class PremiumSource {
        public PremiumSource request(AsyncTask.PromiseCallback<PremiumSnapshot> callback) {
            // Only a success handler is attached, which is enough since requestPremiumSnapshot
            // always resolves.
            requestPremiumSnapshot().onSuccess(value -> callback.onPromise((PremiumSnapshot) value));
            return this;
        }

        public PremiumSource onComplete(AsyncTask.PromiseCallback<PremiumSnapshot> callback) {
            return request(callback);
        }
    }

    // ------------------------------------------------------------------ listeners

    /** Told when the monetization state changes (state code, details). */
    public interface EventListener {
        void onEvent(int state, EventArgs data);
    }

    public static boolean addListener(EventListener listener) {
        // Null and duplicates by equals are refused with false.
        if (listener == null || listeners.contains(listener)) return false;
        return listeners.add(listener);
    }

    public static boolean removeListener(EventListener listener) {
        return listener != null && listeners.remove(listener);
    }

    static void notifyListeners(int state, EventArgs data) {
        // With no listener nothing is posted. Otherwise one runnable on the main thread calls
        // every listener registered at the time it runs, not at the time of the event.
        if (listeners.isEmpty()) return;
        mainHandler.post(() -> {
            for (EventListener listener : listeners) listener.onEvent(state, data);
        });
    }

    // ------------------------------------------------------------------ screens

    static Activity currentActivity() {
        PremiumOrchestrator orchestrator = getOrchestrator();
        if (orchestrator != null) {
            // Each session is cast to ActivitySession; sessions are scanned in the orchestrator's
            // order and the first live activity wins.
            for (Object session : orchestrator.getSessions()) {
                Activity activity = ((PremiumOrchestrator.ActivitySession) session).getActivity();
                if (activity != null && !activity.isFinishing()) return activity;
            }
        }
        return null;
    }

    /** The products screen (plans, features, ads, activation code). */
    public static void openBillingScreen(Context context) {
        // Every open and show method here that takes a context starts this same products screen.
        BillingProductActivity.start(context);
    }

    public static void openPremiumScreen(Context context) {
        BillingProductActivity.start(context);
    }

    public static void showPurchase(Context context) {
        BillingProductActivity.start(context);
    }

    public static void showPlans(Context context) {
        BillingProductActivity.start(context);
    }

    public static void showPremiumOffer(Context context) {
        BillingProductActivity.start(context);
    }

    public static void showOffer() {
        Activity activity = currentActivity();
        // Without a current activity the offer is not shown and nothing is reported.
        if (activity != null) BillingProductActivity.start(activity);
    }

    /** The app's page on the Play Store. */
    public static void openStore(Context context) {
        // A web link to the Play Store details page for this package; a context that is not an
        // activity needs FLAG_ACTIVITY_NEW_TASK to start one.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            // When no app can open the link, the error is only logged.
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------ persistence helpers

    static <T> T read(String key, Class<T> type) {
        String json = store().getString(key);
        // An empty string counts as missing, like an absent key.
        if (json == null || json.isEmpty()) return null;
        try {
            return new Gson().fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void write(String key, Object value) {
        // Null removes the key instead of storing JSON null; other values are stored as Gson JSON
        // by their runtime class.
        if (value == null) store().remove(key);
        else store().putString(key, new Gson().toJson(value));
    }

    // ------------------------------------------------------------------ errors

    /** A monetization step refused, with flags telling what (2: the licence must end). */
    public static class MonetizationException extends Exception {
        final int flags;
        final Object payload;

        public MonetizationException(String message, int flags, Object payload) {
            this(message, flags, payload, null);
        }

        public MonetizationException(String message, int flags, Object payload, Throwable cause) {
            super(message, cause);
            this.flags = flags;
            this.payload = payload;
        }

        public boolean hasFlag(int flag) {
            // Every bit of the argument must be set, e.g. flags 3 has flag 2 but flags 1 does not;
            // hasFlag(0) is always true.
            return (flags & flag) == flag;
        }

        public boolean hasRequiredFlag(int flag) {
            return hasFlag(flag);
        }

        @SuppressWarnings("unchecked")
        public <T> T getPayload(Class<T> type) {
            // Null when the type is null or the payload is not an instance of it.
            return type != null && type.isInstance(payload) ? (T) payload : null;
        }

        public <T> T getValue(Class<T> type) {
            return getPayload(type);
        }
    }

    /** The licence server refused a licence. */
    public static class ValidationException extends MonetizationException {
        public ValidationException(String message, int flags, Object payload) {
            super(message, flags, payload);
        }

        public ValidationException(String message, int flags, Object payload, Throwable cause) {
            super(message, flags, payload, cause);
        }
    }

    public static class LicenceVerificationException extends ValidationException {
        public LicenceVerificationException(String message, int flags, Object payload) {
            super(message, flags, payload);
        }
    }

    /** A licence could not be confirmed by the licence server; it carries the licence. */
    public static class InvalidLicenceException extends MonetizationException {
        public final Licence licence;
        public final Monetization monetization;

        public InvalidLicenceException(String message, Licence licence) {
            super(message, 0, licence);
            this.licence = licence;
            // The licence also fills the monetization field and the payload, so
            // getPayload(Licence.class) returns it.
            this.monetization = licence;
        }
    }

    public static class LicenceUnverifiedException extends InvalidLicenceException {
        public LicenceUnverifiedException(String message, Licence licence) {
            super(message, licence);
        }
    }
}
