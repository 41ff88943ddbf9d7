/*
 * Tunes the suggested maximum reward of the shared PointsProcess from the user's points, earnings
 * and usage history, and keeps the numbers behind the last decision. init builds the single
 * instance, which restores persisted half-day earnings, subscribes to two EventHub categories,
 * listens to dispatched signals and to points changes, and registers for activity lifecycle
 * callbacks. Every recompute reaches applyDecision, which picks the usage-based or the standard
 * ladder of thresholds, runs later adjustment passes and, unless a forced value is consumed,
 * records a nine-value snapshot. Activity starts schedule a debounced check that may recompute on
 * a background task.
 */
package com.solrozo.qcm.utils;

import app.promise.Task2;

import app.cache.BackgroundTask;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.AnalyticsLogger;
import com.solrozo.qcm.monetizations.core.StringDecoder;
import com.solrozo.qcm.monetizations.core.UserStats;
import com.solrozo.qcm.monetizations.core.PointsProcess;
import com.google.gson.reflect.TypeToken;
import com.quasatro.core.utils.Bundle;

import premium.PremiumFeatures;

import install.InstallInfo;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import storage.PreferenceStore;

import android.text.format.DateUtils;
import utils.NumberUtils;

import app.events.EventArgs;
import events.EventHub;
import events.Signal;

import async.AsyncTask;

import tasks.SimpleTask;

import processes.ProcessListener;

public class PrimeGuard implements EventHub.Subscriber, Application.ActivityLifecycleCallbacks {
    /**
     * Set only by init, so getInstance returns null until init has been called.
     */
    static PrimeGuard instance;
    /**
     * Latches true on the first triggerRewardedAd call and is never reset here, so the analytics
     * event is logged at most once per instance; it is also exported as 1 or 0 in the snapshot.
     */
    boolean rewardHandled = false;
    /**
     * Lazily loaded from the "e_p_welcome" preference by getWelcomePoints; a value of zero or less
     * causes a reread on the next call.
     */
    private double cachedWelcomePoints = 0;
    /**
     * Points earned in the current half-day bucket (see buildTodayKey); restored in initialize
     * when the stored bucket key matches, and reset to zero when a positive gain arrives in a new
     * bucket.
     */
    private double todayEarnings = 0;
    /**
     * Sum of positive non-welcome gains since this instance was built; unlike todayEarnings it is
     * never reset or persisted.
     */
    private double pendingEarnings = 0;
    /**
     * Snapshot of the last decision: suggestion, user points, gained points, total, available,
     * success rate, today's earnings, reward flag and assist flag. It stays empty until a decision
     * runs, which getDecisionDataOrRefresh uses to detect that none has.
     */
    double[] lastDecisionData = new double[0];
    /**
     * Time of the last decision or refresh; while it is zero maybeRunCheck never acts, so periodic
     * checks start only after a first decision.
     */
    long lastCheckTime = 0;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps the last posted check so onActivityStarted can cancel it before posting a new one.
     */
    Runnable pendingCheck;
    /**
     * Amount of the previous positive points change seen by processListener.
     */
    double lastEarnedPoints = 0.0d;
    /**
     * One-shot override: when non-null, the next applyDecision sets it as the suggestion, clears
     * it and skips every other rule, the lastCheckTime stamp and the snapshot.
     */
    Double forcedValue = null;
    PreferenceStore prefs;
    /**
     * Attached only for non-premium users, and only finish events are handled: refresh jobs queue
     * a background recompute, and the result of any points job feeds the forced-value rule.
     */
    private final ProcessListener processListener = new ProcessListener() {
        @Override
        public void onProcessEnqueued(AsyncTask<?> process, String processName) {

        }

        @Override
        public void onProcessStateChanged(AsyncTask<?> process, String processName, int state) {

        }

        @Override
        public void onProcessFinished(AsyncTask<?> process, String processName) {
            // The refresh-job test sits inside the PointsJob branch, so a refresh job also runs
            // the result handling below.
            if (process instanceof PointsProcess.PointsJob) {
                if (process instanceof PointsProcess.PointsRefreshJob) {
                    refreshAsync();
                }

                final PointsProcess.PointsChange delta = (PointsProcess.PointsChange) process.getResult();
                if (delta != null) {
                    final double added = delta.amount;
                    if (added > 0) {
                        // Example: a gain of 1 right after a gain of 1, with 12 user points,
                        // forces the next suggestion to 2; a gain of 2, or a user at 15 points,
                        // does not.
                        if (added == 1 && lastEarnedPoints == added && UserStats.getInstance().getPoints() < 15) {
                            forcedValue = 2D;
                        }
                        lastEarnedPoints = delta.amount;

                    }
                }

            }
        }

        @Override
        public void onProcessStarted(AsyncTask<?> process, String processName) {

        }
    };
    private final Application application;

    /**
     * initialize dereferences QcmMaker's preferences and PointsProcess.getInstance() immediately,
     * so both must be ready before init is called.
     */
    private PrimeGuard(Application application) {
        this.application = application;
        this.initialize();
    }

    public static PrimeGuard getInstance() {
        return instance;
    }

    /**
     * Each call builds a new instance and replaces the static one; a null application is rejected
     * before anything is built.
     */
    public static PrimeGuard init(Application application) {
        if (application == null) {
            throw new IllegalArgumentException("The submitted application can't be Null");
        }

        instance = new PrimeGuard(application);
        return instance;
    }

    // Levels from the remote bundle override the defaults; -1 keeps the current suggested value
    private Integer[] resolveLevels(PointsProcess process, String key, Integer... defaultLevels) {
        // Without a bundle, or without the key in it, the caller's defaults are returned
        // unchanged, so a -1 among them is not replaced here.
        final Bundle bundle = Monetizer.getConfig().getMaxRewardSuggestedPremiumPointBundle();
        if (bundle != null) {
            List customLevelsFromBundle = bundle.get(key, new TypeToken<List<?>>() {
            }.getType());
            if (customLevelsFromBundle != null) {
                // Stores the list under the key when bundle.contains reports no such entry.
                if (!bundle.contains(key, customLevelsFromBundle))
                    bundle.put(key, customLevelsFromBundle);
                final int size = customLevelsFromBundle.size();
                final Integer[] level = new Integer[size];
                for (int i = 0; i < size; i++) {
                    // Each entry is converted with 1 passed as the fallback; example: bundle
                    // entries [2, -1, 3] with a current suggestion of 4.0 give [2, 4, 3].
                    final int value = NumberUtils.toInt(customLevelsFromBundle.get(i), 1);
                    level[i] = value == -1 ? (int) process.getSuggestedMaxReward() : value;
                }

                return level;
            }
        }
        return defaultLevels;
    }

    /**
     * The signal itself is ignored; any dispatched signal recomputes on the caller's thread from
     * the current account totals.
     */
    private void onRewardEvent(PointsProcess process, Signal event) {
        applyCurrent(process);
    }

    /**
     * Needs an allowed screen and activity, a non-premium user, a prior decision and at least
     * 300000 ms (five minutes) since the last check.
     */
    private void maybeRunCheck(Activity activity) {
        final Class clazz = QcmMaker.getInstance().getCurrentScreenClass();
        final boolean allowed = (clazz == null || GuardUtils.isAllowedScreen(clazz)) && GuardUtils.isAllowedActivity(activity) && !Monetizer.isPremium() && lastCheckTime > 0 && System.currentTimeMillis() - lastCheckTime >= 5 * 60 * 1000L;
        if (allowed && PointsProcess.hasInstance()) {
            final PointsProcess process = PointsProcess.getInstance();
            final double availableFuel = process.getSuggestedMaxReward();
            boolean shouldRefresh = false;
            // Low earners (at most 10 pending and 15 today) refresh only when the suggestion lies
            // in (0, 1], and this branch stamps the check time even without a refresh, restarting
            // the five-minute wait; others refresh when it is 3 or more or negative.
            if (pendingEarnings <= 10 && todayEarnings <= 15) {
                shouldRefresh = availableFuel > 0 && availableFuel <= 1;
                lastCheckTime = System.currentTimeMillis();
            } else if (availableFuel >= 3 || availableFuel < 0) {
                shouldRefresh = true;
                lastCheckTime = System.currentTimeMillis();
            }

            if (shouldRefresh) {
                refreshAsync();
            }
        }
    }

    /**
     * Does nothing without a PointsProcess; otherwise recomputes on the calling thread, which is a
     * background thread when reached from refreshAsync.
     */
    private void refreshIfReady() {
        if (PointsProcess.hasInstance()) {
            PointsProcess process = PointsProcess.getInstance();
            if (process != null) applyCurrent(process);
        }
    }

    /**
     * Takes available straight from the points account, unlike the points-change listener, which
     * derives it as total minus user points.
     */
    private void applyCurrent(PointsProcess process) {
        final double total = QcmMaker.getPointsAccount().getTotal();
        final double available = QcmMaker.getPointsAccount().getAvailable();
        applyDecision(process, total, available);
    }

    /**
     * Once any of the three usage keys has been recorded the usage-based rules apply, and before
     * that the standard rules.
     */
    private void applyDecision(PointsProcess process, double total, double available) {
        if (forcedValue != null) {
            process.setSuggestedMaxReward(forcedValue);
            forcedValue = null;
            return;
        }

        if (Monetizer.getUsageTracker().hasAnyUsage("q_and_a_import", "qcm_change", "qcm_new_instance")) {
            applyMonetizerDecision(process, total, available);
        } else {
            applyStandardDecision(process, total, available);
        }

        lastCheckTime = System.currentTimeMillis();
    }

    /**
     * First matching rung of a ladder sets the suggestion, then three passes may overwrite it: an
     * earnings cap, an AI-success pass and the retake adjustment. Thresholds are lower than in
     * applyStandardDecision and levels mostly 1 or 2.
     */
    private void applyMonetizerDecision(PointsProcess process, double total, double available) {
        final Collection<PremiumFeatures.Cycle> cycles = Monetizer.getUsageTracker().getCycles();
        double pointsSpentOnEditionAI = 0;
        double pointsSpentOnReductionAI = 0;

        for (PremiumFeatures.Cycle cycle : cycles) {
            PremiumFeatures.Usage generate = cycle.getGeneration();
            PremiumFeatures.Usage reduce = cycle.getReduction();

            if (generate != null) pointsSpentOnEditionAI += generate.getPoints();
            if (reduce != null) pointsSpentOnReductionAI += reduce.getPoints();
        }

        // The adjusted count subtracts generation spend when the two spends differ by more than
        // 10, else reduction spend, and is used only when generation spend is within [10, 30] or
        // any reduction spend exists. Example: 60 points, generation 25, reduction 5 gives a
        // difference of 20, so 60 − 25 = 35.
        final double pointsSpentOnAiDegree = Math.abs(pointsSpentOnEditionAI - pointsSpentOnReductionAI);
        final double userPoints = UserStats.getInstance().getPoints();
        final double rawPoints = userPoints - (pointsSpentOnAiDegree > 10 ? pointsSpentOnEditionAI : pointsSpentOnReductionAI);
        final double userPointsDumbAIPredictionIgnored = 10 <= pointsSpentOnEditionAI && pointsSpentOnEditionAI <= 30 || pointsSpentOnReductionAI > 0 ? rawPoints : userPoints;
        double availableFuel;

        final boolean assistMode = QcmMaker.getInstance().isAssistModeEnabled();
        // Share of available over total, clamped to 0 for a non-positive total or a negative
        // result, so 0.0 also means no total.
        double successRate = safeRatio(available, total);
        // Points gained beyond the welcome grant; negative when the total is below it.
        final double gainedPoints = total - getWelcomePoints();

        final Random random = new Random();
        // Rungs: above 70 points sets 2 or 1 directly; above 50, or above 40 with a large total or
        // poor rate, uses level1; the assist-mode rung uses level2; above 20 or assist mode
        // level3; a poor rate level4; below 25 level5; otherwise -1 unless already negative.
        if (70 < userPointsDumbAIPredictionIgnored) {
            process.setSuggestedMaxReward(successRate > 0.5 ? 2 : 1);
            // Above 90 points or under a 0.5 rate also logs the reward event once; at 115 or more
            // the suggestion drops to 1.
            if (90 < userPointsDumbAIPredictionIgnored || successRate < 0.5) {
                triggerRewardedAd();
                if (115 <= userPointsDumbAIPredictionIgnored) process.setSuggestedMaxReward(1d);
            }
        } else if (50 < userPointsDumbAIPredictionIgnored || (40 < userPointsDumbAIPredictionIgnored && (total > 150 || successRate < 0.5))) {
            process.setSuggestedMaxReward(GuardUtils.pickRandom(resolveLevels(process, "level1", 1, 3, 1, 1, 2, 1, 1, 2, 1, 1)));
            if (successRate <= 0.3) {
                triggerRewardedAd();
            }
        } else if (assistMode && total > 60 && (prefs.getDouble("e_p_points_since_last_active_l", 0) > (total > 100 ? 7 : 14) || userPointsDumbAIPredictionIgnored > 30)
                && (userPointsDumbAIPredictionIgnored < 05 && this.todayEarnings >= 5 || 15 < userPointsDumbAIPredictionIgnored
                && random.nextBoolean() || 20 < userPointsDumbAIPredictionIgnored
                || random.nextBoolean())) {
            process.setSuggestedMaxReward(GuardUtils.pickRandom(resolveLevels(process, "level2", 1, 1, 1, 2, 2, 1, 1, 1, 2, 1)));
        } else if (20 < userPointsDumbAIPredictionIgnored || assistMode) {
            process.setSuggestedMaxReward(GuardUtils.pickRandom(resolveLevels(process, "level3", 1, 2, 3, 2, 2, 2, 1, 1, 2, 1)));
        } else if ((15 <= gainedPoints && successRate <= 0.35) || successRate < 0.25) {
            process.setSuggestedMaxReward(GuardUtils.pickRandom(resolveLevels(process, "level4", 1, 1, 2, 1, 2, 2, 3, 1, 1, 1)));
        } else if (userPointsDumbAIPredictionIgnored < 25) {
            process.setSuggestedMaxReward(GuardUtils.pickRandom(resolveLevels(process, "level5", 2, 2, 4, 2, 2, 3, 2, 2, 2, -1)));
        } else if (process.getSuggestedMaxReward() >= 0) {
            process.setSuggestedMaxReward(-1d);
        }

        final long timestamp = InstallInfo.getInstallAge(TimeUnit.DAYS);
        // Applies when today's earnings reach 15, exceed 10 with a rate under 0.6, or when install
        // age and total are high and the user has many points or a rate under 0.3; inside, only
        // suggestions of zero or less or above 2 are changed.
        if (
                (this.todayEarnings >= 15) ||
                        (successRate < 0.6 && this.todayEarnings > 10) ||
                        ((timestamp > 18 && total > 75)
                                || (timestamp <= 14 && total > 125)
                                || total > 150) && (userPointsDumbAIPredictionIgnored >= (this.todayEarnings >= 10 ? 40 : 45) || successRate < 0.3)
        ) {
            availableFuel = process.getSuggestedMaxReward();
            // The label lets each early rule set 1 and skip the level6 pick.
            levelSix:
            if (availableFuel <= 0 || (availableFuel > 2)) {
                if (this.todayEarnings >= 25
                        && userPointsDumbAIPredictionIgnored >= 5) {
                    process.setSuggestedMaxReward(1d);
                    break levelSix;
                }
                // Recent rewards count only when the config does not require internet for
                // ad-granted features: within 3 hours with 30+ points and 10+ earned today, or any
                // reward today with 40+ points, sets 1.
                if (!Monetizer.getConfig().shouldFreeGrantedAdsBasedPremiumFeaturesRequireInternet()) {
                    final long lastRewardTime = Monetizer.getLastRewardTime();
                    if (lastRewardTime > 0 && ((System.currentTimeMillis() - lastRewardTime) < 3 * 3600000L
                            && userPointsDumbAIPredictionIgnored >= 30
                            && this.todayEarnings >= 10 || DateUtils.isToday(lastRewardTime)
                            && userPointsDumbAIPredictionIgnored >= 40)) {
                        process.setSuggestedMaxReward(1d);
                        break levelSix;
                    }
                }
                // The current suggestion becomes one level6 entry; with a rate under 0.3 and over
                // 55 points it is first replaced by 1, or by 2 when today's earnings are at most
                // 5. Example: suggestion 4, rate 0.2, 60 points, 3 earned today puts 2 in that
                // slot.
                if (successRate < 0.3 && userPointsDumbAIPredictionIgnored > 55)
                    availableFuel = todayEarnings > 5 ? 1 : 2;
                process.setSuggestedMaxReward(GuardUtils.pickRandom(resolveLevels(process, "level6", 2, 1, 1, 1, (int) availableFuel, 1, 2, 2, 2, 1, 2)));
            }
        }

        final int successfulAiGeneratedExercise = Monetizer.getAiGenerationSuccessCount();
        // Runs after more than one successful AI generation, or for a non-subscriber with a total
        // of at least 100. Three or more successes with 45+ points or enough earnings today set 1;
        // otherwise high earnings or points lower a suggestion of 2 or more by one, e.g. 3 becomes
        // 2.
        if ((successfulAiGeneratedExercise > 1 || !Monetizer.isSubscribed() && total >= 100)) {
            availableFuel = process.getSuggestedMaxReward();
            if (successfulAiGeneratedExercise >= 3 && userPointsDumbAIPredictionIgnored >= 45) {
                process.setSuggestedMaxReward(1d);
            } else if (successfulAiGeneratedExercise >= 3
                    && (this.todayEarnings >= 7
                    || (this.todayEarnings >= 5
                    && successRate < 0.7)
                    || (this.todayEarnings >= 3
                    && successRate < 0.5))) {
                process.setSuggestedMaxReward(1d);
            } else {
                if ((todayEarnings >= 10) || (todayEarnings >= 7 && availableFuel > 2) || (todayEarnings >= 3 && userPointsDumbAIPredictionIgnored >= 47)
                        || (userPointsDumbAIPredictionIgnored >= 50))
                    if (availableFuel >= 2)
                        process.setSuggestedMaxReward(availableFuel - 1);
            }
        }

        // Runs last so its retake minimum is not overwritten by the passes above.
        applyRetakeAdjustment(process, total, available, userPointsDumbAIPredictionIgnored);

        // Readers of getDecisionData rely on this order: index 0 is the final suggestion, indexes
        // 7 and 8 are 0/1 flags.
        this.lastDecisionData = new double[]{
                process.getSuggestedMaxReward(),
                userPointsDumbAIPredictionIgnored,
                gainedPoints,
                total,
                available,
                successRate,
                this.todayEarnings,
                rewardHandled ? 1 : 0,
                assistMode ? 1 : 0
        };
    }

    /**
     * Standard ladder for users without the three usage keys: thresholds roughly double the
     * usage-based ones and levels mostly 2 or 3, chosen by pickRandomWeighted. No earnings cap or
     * AI pass follows, only the install-age pass and the retake adjustment.
     */
    private void applyStandardDecision(PointsProcess process, double total, double available) {
        final double rawPoints = UserStats.getInstance().getPoints();
        final double userPointsDumbAIPredictionIgnored = rawPoints;
        final boolean assistMode = QcmMaker.getInstance().isAssistModeEnabled();
        final double successRate = safeRatio(available, total);
        final double welcomePoints = getWelcomePoints();
        // Example: with a welcome grant of 5 the threshold is 20, so if no earlier rung matched,
        // 20 points gained with a rate of 0.35 or less reach level4; a grant of 2 or less needs
        // 30.
        final double threshold = welcomePoints > 2 ? 20 : 30;
        final double gainedPoints = total - welcomePoints;
        final Random random = new Random();
        if (150 < userPointsDumbAIPredictionIgnored) {
            process.setSuggestedMaxReward(2);
            if (200 < userPointsDumbAIPredictionIgnored || successRate < 0.5) {
                triggerRewardedAd();
            }
        } else if (100 < userPointsDumbAIPredictionIgnored || (80 < userPointsDumbAIPredictionIgnored && (total > 300 || successRate < 0.5))) {
            process.setSuggestedMaxReward(GuardUtils.pickRandomWeighted(resolveLevels(process, "level1", 2, 2, 2, 2, 3, 2, 2, 2, 2, 2)));
            if (successRate <= 0.3) {
                triggerRewardedAd();
            }
        } else if (assistMode && total > 150 && (prefs.getDouble("e_p_points_since_last_active_l", 0) > (total > 200 ? 10 : 25) || userPointsDumbAIPredictionIgnored > 80)
                && (userPointsDumbAIPredictionIgnored < 10 || 30 < userPointsDumbAIPredictionIgnored
                && random.nextBoolean() || 40 < userPointsDumbAIPredictionIgnored
                || random.nextBoolean())) {
            process.setSuggestedMaxReward(GuardUtils.pickRandomWeighted(resolveLevels(process, "level2", 2, 2, 2, 2, 3, 2, 2, 2, 3, 2)));
        } else if (80 < userPointsDumbAIPredictionIgnored || (60 <= userPointsDumbAIPredictionIgnored && assistMode)) {
            process.setSuggestedMaxReward(GuardUtils.pickRandomWeighted(resolveLevels(process, "level3", 2, 3, 3, 3, 3, 3, 2, 2, 3, 2)));
        } else if (75 < userPointsDumbAIPredictionIgnored || (threshold <= gainedPoints && successRate <= 0.35) || (60 < userPointsDumbAIPredictionIgnored && successRate < 0.25)) {
            process.setSuggestedMaxReward(GuardUtils.pickRandomWeighted(resolveLevels(process, "level4", 2, 2, 3, 2, 3, 3, 4, 2, 2, 2)));
        } else if (60 < userPointsDumbAIPredictionIgnored || (45 < userPointsDumbAIPredictionIgnored && userPointsDumbAIPredictionIgnored < 50) || (assistMode && (20 < userPointsDumbAIPredictionIgnored && userPointsDumbAIPredictionIgnored < 57))) {
            process.setSuggestedMaxReward(GuardUtils.pickRandomWeighted(resolveLevels(process, "level5", 3, 3, 5, 3, 3, 4, 3, 3, 3, -1)));

        } else if (process.getSuggestedMaxReward() >= 0) {
            process.setSuggestedMaxReward(-1);
        }

        final long timestamp = InstallInfo.getInstallAge(TimeUnit.DAYS);
        // Only replaces suggestions of zero or less or above 3, keeping the current value as one
        // of the level6 entries.
        if (
                ((timestamp > 18 && total > 150)
                        || (timestamp <= 14 && total > 250)
                        || (timestamp <= 7 && total > 300)) && (process.getSuggestedMaxReward() <= 0 || process.getSuggestedMaxReward() > 3)) {
            process.setSuggestedMaxReward(GuardUtils.pickRandomWeighted(resolveLevels(process, "level6", 3, 3, 3, 3, (int) process.getSuggestedMaxReward(), 3, 3, 3, 3, 2, 3)));
        }
        applyRetakeAdjustment(process, total, available, userPointsDumbAIPredictionIgnored);
        lastDecisionData = new double[]{process.getSuggestedMaxReward(), userPointsDumbAIPredictionIgnored, gainedPoints, total, available, successRate, this.todayEarnings, rewardHandled ? 1 : 0, assistMode ? 1 : 0};
    }

    /**
     * Restores today's earnings, subscribes, attaches listeners, then registers lifecycle
     * callbacks; processListener is attached only if the user is not premium at this moment.
     */
    private void initialize() {
        this.prefs = QcmMaker.getInstance().getPreferences();
        final String currentDateTime = buildTodayKey();
        // Earnings stored under another half-day key are ignored, so a start in a new half-day
        // begins from zero.
        if (Objects.equals(currentDateTime, this.prefs.getString("last_known_today_half_earning_date")))
            this.todayEarnings = this.prefs.getDouble("last_known_today_half_earning_points_count", 0);
        EventHub.getInstance().register(this, "premium_feature_used", "test_retake_handler_shown");
        final PointsProcess process = PointsProcess.getInstance();

        QcmMaker.getInstance().getSignalDispatcher().addListener(signal -> onRewardEvent(process, signal));


        // For reason 1 the delta is added to the account total, and available is that total minus
        // the user's points, before the decision runs.
        process.setOnPointsChangeListener(new PointsProcess.OnPointsChangeListener() {
            @Override
            public void onPointsChanged(PointsProcess.PointsChange delta, int reason) {
                final boolean assistMode = QcmMaker.getInstance().isAssistModeEnabled();
                final double totalPoints = QcmMaker.getPointsAccount().getTotal() + (reason == 1 ? delta.amount : 0);
                final double availableFuel = totalPoints - UserStats.getInstance().getPoints();
                applyDecision(process, totalPoints, availableFuel);

                // A reason-1 gain at or above the decoded threshold resets the PointsProcess and
                // skips the assist-mode bookkeeping.
                final double criticalPointThreshold = NumberUtils.parseDouble(StringDecoder.decode("3MzE8="));
                if (reason == 1 && delta.amount >= criticalPointThreshold)
                    PointsProcess.getInstance().reset();
                else if (assistMode) {
                    final double availablePointSinceLastExerciseStart = prefs.getDouble("e_p_points_since_last_active_l", 0) + delta.amount;
                    prefs.putDouble("e_p_points_since_last_active_l", availablePointSinceLastExerciseStart);
                } else if (prefs.contains("e_p_points_since_last_active_l"))
                    prefs.remove("e_p_points_since_last_active_l");

                // Welcome grants are stored for getWelcomePoints and excluded from earnings; once
                // getWelcomePoints has cached a positive value, later writes here do not change
                // it.
                if (Objects.equals(delta.source, "welcome")) {
                    prefs.putDouble("e_p_welcome", delta.amount);
                } else if (delta.amount > 0) {
                    final String todayKey = buildTodayKey();
                    // A gain in a new half-day resets today's total first; e.g. 8 stored under the
                    // morning key, then an afternoon gain of 2, leaves 2.
                    if (!Objects.equals(todayKey, prefs.getString("last_known_today_half_earning_date")))
                        todayEarnings = 0;
                    pendingEarnings += delta.amount;
                    todayEarnings += delta.amount;
                    prefs.putString("last_known_today_half_earning_date", todayKey);
                    prefs.putDouble("last_known_today_half_earning_points_count", todayEarnings);

                }


            }
        });


        application.registerActivityLifecycleCallbacks(this);
        if (!Monetizer.isPremium()) process.getProcessManager().registerListener(processListener);
    }

    // Current date suffixed with the half of the day: "-1" until 12h included, "-2" after
    private String buildTodayKey() {
        final Date time = new Date();
        final String currentDateTime = new SimpleDateFormat("yyy-MM-dd").format(time);
        final int hour = NumberUtils.parseInt(new SimpleDateFormat("HH").format(time));
        return hour <= 12 ? currentDateTime + "-1" : currentDateTime + "-2";
    }

    /**
     * Stamps lastCheckTime before the work starts, so even a slow refresh delays the next periodic
     * check; the task's result is the suggestion after recomputing.
     */
    private Task2 refreshAsync() {
        this.lastCheckTime = System.currentTimeMillis();
        return BackgroundTask.execute(new SimpleTask() {
            @Override
            protected Double doInBackground(AsyncTask.PromiseArgs context) {
                refreshIfReady();
                return PointsProcess.getInstance().getSuggestedMaxReward();
            }
        });

    }

    /**
     * Example: 30 of 120 gives 0.25; a base of 0 or a negative ratio gives 0.
     */
    private double safeRatio(double value, double base) {
        final double ratio = base <= 0 ? 0 : value / base;
        return ratio > 0 ? ratio : 0;
    }

    /**
     * Only logs an analytics event, at most once per instance.
     */
    private void triggerRewardedAd() {
        if (!rewardHandled) {
            rewardHandled = true;
            AnalyticsLogger.getInstance().log("reward_handler_rewarded_ad_activity_life_cycle");
        }
    }

    /**
     * While the current activity is an ExerciseActivity, a suggestion that with the user's points
     * cannot cover the retake cost becomes the shortfall, at least 2. Example: cost 10, 6 points,
     * suggestion 2 gives 8 < 10, so 4; with 9 points the shortfall of 1 becomes 2.
     */
    private void applyRetakeAdjustment(PointsProcess process, double total, double available, double userPoints) {
        final boolean retakable = QcmMaker.getInstance().getCurrentActivity() instanceof ExerciseActivity;
        if (retakable) {
            final PremiumFeatures features = PremiumFeatures.getInstance();
            if (features != null) {
                final double availableFuel = process.getSuggestedMaxReward();
                final double requiredFuelForRetake = features.getCost("smart_test_retake_handler");
                if (availableFuel + userPoints < requiredFuelForRetake) {
                    final double required = requiredFuelForRetake - userPoints;
                    process.setSuggestedMaxReward(required <= 1 ? 2 : required);
                }
            }
        }
    }

    @Override
    public boolean onEvent(String category, EventArgs payload) {
        switch (category) {
            case "test_retake_handler_shown":
                refreshAsync();
                break;
            case "premium_feature_used":
                final PremiumFeatures.Usage data = payload.getVariable(1);
                if (data == null || !data.isValid())
                    EventHub.getInstance().dispatch("@app-0");
                break;
        }
        return false;
    }

    /**
     * Returns the live array; each decision assigns a new array rather than mutating this one.
     */
    public double[] getDecisionData() {
        return lastDecisionData;
    }

    public double getWelcomePoints() {
        if (cachedWelcomePoints <= 0)
            cachedWelcomePoints = prefs.getDouble("e_p_welcome", 0);
        return cachedWelcomePoints;
    }

    /**
     * Recomputes synchronously when a PointsProcess exists; otherwise returns the previous
     * snapshot, which may be empty.
     */
    public double[] getDecisionDataRefreshed() {
        refreshIfReady();
        return getDecisionData();
    }

    /**
     * Computes only when no snapshot exists yet; a decision that consumes forcedValue leaves the
     * array empty, so the next call computes again.
     */
    public double[] getDecisionDataOrRefresh() {
        final double[] prepared = getDecisionData();
        return lastDecisionData.length == 0 ? getDecisionDataRefreshed() : prepared;
    }

    @Override
    public void onActivityCreated(Activity activity, android.os.Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Each start cancels the pending check, so rapid activity switches run only the last one,
        // one second after its start.
        mainHandler.removeCallbacks(pendingCheck);
        mainHandler.postDelayed(pendingCheck = () -> maybeRunCheck(activity), 1000);
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, android.os.Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
