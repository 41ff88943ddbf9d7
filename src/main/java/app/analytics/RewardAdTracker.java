/*
 * Tracks reward points earned from ads and tunes the ad manager's interstitial bid level from
 * point balance, earnings and cost figures. create builds the single instance, whose init wires up
 * a reward listener, an analytics subscription, activity lifecycle callbacks and, unless ads are
 * free for the user, a process listener on the ad cache manager. Each reward, and each finished
 * interstitial show once the ad manager is ready, leads to updateOffer, which picks one of two
 * rule sets depending on whether certain premium features exist. Half-day earnings persist in the
 * "reward_ad_tracker" storage under the key from todayKey, so they survive restarts within the
 * same half-day.
 */
package app.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.cache.BackgroundTask;
import app.events.Analytics;
import app.events.EventArgs;
import install.InstallInfo;
import tasks.SimpleTask;
import app.premium.PremiumOrchestrator;
import app.promise.Task2;
import app.storage.FileStorageBase;
import async.AsyncTask;
import utils.IconUtils;
import app.util.TimeUtils;
import processes.ProcessListener;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.AdManager;
import com.solrozo.qcm.monetizations.core.MonetizationManager;
import com.solrozo.qcm.monetizations.core.PremiumPointManager;
import com.solrozo.qcm.monetizations.core.SecureStorage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class RewardAdTracker implements Analytics.EventListener, Application.ActivityLifecycleCallbacks {
    /**
     * Set only by create, so getInstance returns null until create has been called.
     */
    static RewardAdTracker instance;
    /**
     * Once true, markRewardShown does nothing more; nothing in this class sets it back to false.
     */
    boolean rewardHandled = false;
    FileStorageBase preferences;
    /**
     * todayEarnings counts reward points within the current half-day from todayKey,
     * sessionEarnings counts them since this instance was built, and welcomePoints caches the
     * stored welcome reward.
     */
    private double welcomePoints = 0, todayEarnings = 0, sessionEarnings = 0;
    private final Application application;
    // values used for the last bid decision
    double[] lastSnapshot = new double[0];
    /**
     * While this is zero, maybeShowRewardAd returns early, so nothing is requested until
     * updateOffer or requestRewardAd has set it.
     */
    long lastRewardTime = 0;
    /**
     * Bound to the main looper, so the posted pendingCheck runs on the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the last scheduled maybeShowRewardAd so onActivityStarted can cancel it before posting
     * a new one.
     */
    Runnable pendingCheck;

    private RewardAdTracker(Application application) {
        this.application = application;
        init();
    }

    private void init() {
        this.preferences = QcmMaker.getInstance().getStorage("reward_ad_tracker");

        String todayKey = todayKey();

        // todayEarnings is restored only when the stored date key matches the current half-day;
        // otherwise it stays at 0.
        if (Objects.equals(todayKey, preferences.getString("last_known_today_half_earning_date")))
            todayEarnings = preferences.getDouble("last_known_today_half_earning_points_count", 0);

        Analytics.getInstance().subscribe(this, "premium_feature_used");

        final AdManager adManager = AdManager.getInstance();

        // Refresh once the engine is ready.
        QcmMaker.getInstance().ensureEngineReady().then(s -> {
            // The engine-ready result is cast to Void and not used by refreshFromMonetizer.
            refreshFromMonetizer(adManager, (Void) s);
        });

        adManager.addListener(new AdManager.RewardListener() {
            @Override
            public void onReward(AdManager.RewardInfo info, int network) {
                final boolean premiumUser = QcmMaker.getInstance().isMonetizerEnabled();
                // Rewards from network 1 are added on top of the analytics earnings; rewards from
                // other networks add nothing here.
                double earnings = QcmMaker.getAnalytics().getEarnings() + (network == 1 ? info.value : 0);
                // Cost is earnings minus the current point balance, e.g. earnings 40 and balance
                // 15 give 25.
                double workingCost = (earnings - PremiumPointManager.getInstance().getBalance());
                updateOffer(adManager, earnings, workingCost);
                // The trigger threshold is parsed as a double from a stored token.
                double minPointsToTrigger = IconUtils.parseDouble(SecureStorage.decodeToken("3MzE8="));

                // A network 1 reward at or above the threshold clears pending rewards and skips
                // the accumulation below; otherwise premium users add the reward to
                // e_p_points_since_last_active_l and other users have that counter removed.
                if (network == 1 && info.value >= minPointsToTrigger) {
                    AdManager.getInstance().clearRewards();
                } else if (premiumUser) {
                    double apPoloutsEarnings = preferences.getDouble("e_p_points_since_last_active_l", 0);
                    // The stored value is the old total plus info.value; the += also updates the
                    // local, which is then discarded.
                    preferences.putDouble("e_p_points_since_last_active_l", apPoloutsEarnings += info.value);

                } else if (preferences.contains("e_p_points_since_last_active_l"))
                    preferences.remove("e_p_points_since_last_active_l");

                // Welcome rewards are stored apart and never counted in session or today's
                // earnings.
                if (Objects.equals(info.source, "welcome")) {
                    preferences.putDouble("e_p_welcome", info.value);
                } else if (info.value > 0) {
                    String currentKey = RewardAdTracker.this.todayKey();
                    // If the half-day changed since the last stored key, todayEarnings restarts
                    // from 0 before the new reward is added.
                    if (!Objects.equals(currentKey, preferences.getString("last_known_today_half_earning_date")))
                        todayEarnings = 0;
                    sessionEarnings += info.value;
                    todayEarnings += info.value;
                    preferences.putString("last_known_today_half_earning_date", currentKey);
                    preferences.putDouble("last_known_today_half_earning_points_count", todayEarnings);
                }
            }
        });

        application.registerActivityLifecycleCallbacks(this);
        if (!Monetizer.isAdsFreeForUser()) {
            adManager.getCacheManager().addProcessListener(processListener);
        }
    }

    /**
     * Builds the date in the default locale and time zone, then appends "-1" for hours 00 to 12
     * and "-2" for 13 to 23; e.g. 12:30 gets "-1" and 13:00 gets "-2".
     */
    private String todayKey() {
        Date date = new Date();
        String basic = new SimpleDateFormat("yyy-MM-dd").format(date);
        int count = IconUtils.parseInt(new SimpleDateFormat("HH").format(date));
        if (count <= 12) {
            basic += "-1";
        } else basic += "-2";

        return basic;
    }

    /**
     * Returns a/b clamped to zero or more, and 0 when b is zero or negative; e.g. 25/40 gives
     * 0.625, while -5/40 gives 0.
     */
    private double safeRatio(double a, double b) {
        if (b <= 0) return 0;
        double d = a / b;
        return d > 0 ? d : 0;
    }

    /**
     * Removes the handler by key only on the first call.
     */
    private void markRewardShown() {
        if (!rewardHandled) {
            rewardHandled = true;
            MonetizationManager.getInstance().removeHandlersByKey("reward_handler_rewarded_ad_activity_life_cycle");
        }
    }

    public static RewardAdTracker getInstance() {
        return instance;
    }

    /**
     * Reads storage lazily; while the stored value is zero or less it is re-read on each call.
     */
    private double getWelcomePoints() {
        if (welcomePoints <= 0) {
            welcomePoints = preferences.getDouble("e_p_welcome", 0);
        }
        return welcomePoints;
    }

    /**
     * Each call builds a fresh instance, running init again, and replaces the static one.
     */
    public static RewardAdTracker create(Application application) {
        if (application == null) {
            throw new IllegalArgumentException("The submitted application can't be Null");
        }
        instance = new RewardAdTracker(application);
        return getInstance();
    }

    private void refreshFromMonetizer(AdManager manager, Void status) {
        refreshSnapshot(manager);
    }

    /**
     * Scheduled a second after an activity starts; it stops early unless the last activity class
     * and this activity belong to the app, ads are not free, lastRewardTime is set and at least
     * five minutes have passed since it.
     */
    private void maybeShowRewardAd(Activity activity) {

        Class lastClass = QcmMaker.getInstance().getLastActivityClass();
        if ((lastClass != null && !AppUtils.isAppClass(lastClass)))
            return;
        if (!AppUtils.isAppObject(activity)) return;
        if (Monetizer.isAdsFreeForUser() || lastRewardTime <= 0
                || (System.currentTimeMillis() - lastRewardTime) < 5 * 60 * 1000) return;

        boolean allow = false;
        if (AdManager.isReady()) {
            final double interstitialBid = AdManager.getInstance().getInterstitialBid();
            // High earners (session above 10 or today above 15) are allowed only for a bid of 3 or
            // more or a negative bid, and only then is lastRewardTime updated; others are allowed
            // for a bid in (0, 1], and lastRewardTime is updated regardless.
            if (sessionEarnings > 10 || todayEarnings > 15) {
                if (interstitialBid >= 3 || interstitialBid < 0) {
                    lastRewardTime = System.currentTimeMillis();
                    allow = true;
                }

            } else {
                if (interstitialBid > 0 && interstitialBid <= 1) {
                    allow = true;
                }
                lastRewardTime = System.currentTimeMillis();
            }
        }

        // requestRewardAd does not show an ad itself; it runs refreshIfNeeded on a background
        // task.
        if (allow) requestRewardAd();

    }


    /**
     * Does nothing while the ad manager is not ready.
     */
    private void refreshIfNeeded() {
        if (!AdManager.isReady()) return;
        AdManager adManager = AdManager.getInstance();
        if (adManager == null) return;
        refreshSnapshot(adManager);
    }

    private void refreshSnapshot(AdManager adManager) {
        updateOffer(adManager, QcmMaker.getAnalytics().getEarnings(), QcmMaker.getAnalytics().getCost());
    }

    /**
     * The score rules apply when the orchestrator has any one of these three features; otherwise
     * the plain rules apply.
     */
    private void updateOffer(AdManager adManager, double earnings, double workingCost) {
        boolean scoring = Monetizer.getOrchestrator().hasAnyFeature(
                "q_and_a_import", "qcm_change", "qcm_new_instance");
        if (scoring) applyScoreRules(adManager, earnings, workingCost);
        else applyPlainRules(adManager, earnings, workingCost);


        // Every bid update restarts the five-minute gate in maybeShowRewardAd.
        lastRewardTime = System.currentTimeMillis();
    }

    /**
     * lastRewardTime is set before scheduling, and the background task is returned to the caller.
     */
    private Task2 requestRewardAd() {
        lastRewardTime = System.currentTimeMillis();
        return BackgroundTask.execute(new SimpleTask() {
            @Override
            protected Void doInBackground(AsyncTask.PromiseArgs args) {
                refreshIfNeeded();
                return null;
            }
        });
    }


    private void applyScoreRules(AdManager adManager, double earnings, double workingCost) {

        // monetizedCost sums the session data costs and leftCost the committed session costs over
        // all sessions; null session data adds nothing.
        double monetizedCost = 0, leftCost = 0;
        for (PremiumOrchestrator.ActivitySession session : Monetizer.getOrchestrator().getSessions()) {
            PremiumOrchestrator.PremiumSession sData = session.getSessionData();
            PremiumOrchestrator.PremiumSession cData = session.getCommittedSession();
            if (sData != null) {
                monetizedCost += sData.getChangeTotalCost();
            }
            if (cData != null) {
                leftCost += cData.getChangeTotalCost();
            }
        }

        // When the two differ by more than 10, monetizedCost is used, else leftCost; e.g. 25 and
        // 12 give 25, while 15 and 12 give 12.
        double cDiff = Math.abs(monetizedCost - leftCost) > 10 ? monetizedCost : leftCost;


        double balance = PremiumPointManager.getInstance().getBalance();

        // The balance is reduced by cDiff only when monetizedCost lies in [10, 30] or there is any
        // committed cost.
        if ((10 <= monetizedCost && monetizedCost <= 30) || leftCost > 0) {
            balance -= cDiff;
        }

        final boolean premium = QcmMaker.getInstance().isMonetizerEnabled();
        double currentPerformance = safeRatio(workingCost, earnings);
        double strictWorkingCost = earnings - getWelcomePoints();
        Random random = new Random();
        // Tiers by balance: above 70 the bid is 1 or 2, and above 115 it is forced to 1; lower
        // tiers draw from weighted arrays, where -1 appears only in the last array, and the final
        // branch sets -1 when the current bid is not negative.
        if (70 < balance) {
            adManager.setBids(currentPerformance > 0.5 ? 2 : 1);
            if (90 < balance || currentPerformance < 0.5) {
                markRewardShown();
                if (115 <= balance) adManager.setBids(1);
            }
        } else if (50 < balance || (40 < balance && (earnings > 150 || currentPerformance < 0.5))) {
            // pickRandom draws from the array, so repeated entries weight the draw; here 1 holds
            // seven of ten slots.
            adManager.setBids((Integer) AppUtils.pickRandom(new Integer[]{1, 3, 1, 1, 2, 1, 1, 2, 1, 1}));
            if (currentPerformance <= 0.3) markRewardShown();
        } else if (premium && earnings > 60 && ((preferences.getDouble("e_p_points_since_last_active_l", 0) > (earnings > 100 ? 7 : 14) || balance > 30)) && (((balance < 5 && todayEarnings >= 5) || (15 < balance && random.nextBoolean()) || (20 < balance) || random.nextBoolean()))) {
            adManager.setBids((Integer) AppUtils.pickRandom(new Integer[]{1, 1, 1, 2, 2, 1, 1, 1, 2, 1}));
        } else if (20 < balance || premium) {
            adManager.setBids((Integer) AppUtils.pickRandom(new Integer[]{1, 2, 3, 2, 2, 2, 1, 1, 2, 1}));
        } else if ((15 <= strictWorkingCost && currentPerformance <= 0.35) || currentPerformance < 0.25) {
            adManager.setBids((Integer) AppUtils.pickRandom(new Integer[]{1, 1, 2, 1, 2, 2, 3, 1, 1, 1}));
        } else if (balance < 25) {
            adManager.setBids((Integer) AppUtils.pickRandom(new Integer[]{2, 2, 4, 2, 2, 3, 2, 2, 2, -1}));
        } else if (adManager.getInterstitialBid() >= 0) {
            adManager.setBids(-1);
        }


        long installElapsedDays = InstallInfo.elapsedSinceInstall(TimeUnit.DAYS);

        // For high earners, a bid that is zero or less or above 2 is replaced: 1 when today's
        // earnings reach 25 with a balance of at least 5, or after a recent unlock, and otherwise
        // a draw mostly of 1s and 2s.
        if (todayEarnings >= 15 || (currentPerformance < 0.6 && todayEarnings > 10)
                || (((installElapsedDays > 18 && earnings > 75) || (installElapsedDays <= 14 && earnings > 125) || earnings > 150)
                && (balance >= (todayEarnings >= 10 ? 40 : 45) || currentPerformance < 0.3))) {
            double interstitialBid = adManager.getInterstitialBid();
            if (interstitialBid <= 0 || interstitialBid > 2) {
                if (todayEarnings >= 25 && balance >= 5) {
                    adManager.setBids(1);
                    return;
                }
                long lastUnlockTime = Monetizer.getLastUnlockTime();
                // Recent means an unlock within three hours with balance 30 and today's earnings
                // 10, or any unlock today with balance 40.
                if (lastUnlockTime > 0 && ((System.currentTimeMillis() - lastUnlockTime < 3 * 60 * 60 * 1000L && balance >= 30 && todayEarnings >= 10)
                        || (TimeUtils.isToday(lastUnlockTime) && balance >= 40))) {
                    adManager.setBids(1);
                    return;
                }
                if (currentPerformance < 0.3 && balance > 55) {
                    // This value fills one slot of the draw below; e.g. today's earnings of 8 give
                    // 1.
                    interstitialBid = todayEarnings > 5 ? 1 : 2;
                }
                // The (int) cast truncates the current bid, e.g. 3.7 enters as 3 and -1 stays -1.
                adManager.setBids((Integer) AppUtils.pickRandom(new Integer[]{2, 1, 1, 1, (int) interstitialBid, 1, 2, 2, 2, 1, 2}));
            }
        }

        int usageCount = Monetizer.getOrchestrator().getUsageCount();
        // At six or more uses with enough balance or today's earnings, the bid drops to 1;
        // otherwise, on the earnings or balance thresholds, a bid of 2 or more is lowered by one,
        // e.g. 3 becomes 2.
        if (usageCount > 3 || (!Monetizer.isPremiumActive() && earnings >= 100)) {
            double interstitialBid = adManager.getInterstitialBid();
            if (usageCount >= 6 && (balance >= 45 || todayEarnings >= 7 || (todayEarnings >= 5 && currentPerformance < 0.7)
                    || (todayEarnings >= 3 && currentPerformance < 0.5))) {
                adManager.setBids(1);
            } else if (todayEarnings >= 10 || (todayEarnings >= 7 && interstitialBid > 2)
                    || (todayEarnings >= 3 && balance >= 47) || balance >= 50) {
                if (interstitialBid >= 2) adManager.setBids(interstitialBid - 1);
            }
        }

        // Order: current bid, adjusted balance, strictWorkingCost, earnings, workingCost,
        // performance, todayEarnings, rewardHandled flag and premium flag; only the score rules
        // write this array, and the early returns above skip it.
        lastSnapshot = new double[]{adManager.getInterstitialBid(), balance, strictWorkingCost, earnings, workingCost,
                currentPerformance, todayEarnings, rewardHandled ? 1 : 0, premium ? 1 : 0};
    }

    /**
     * Follows the same tier shape as the score rules, with higher balance thresholds and higher
     * bid draws, no session cost adjustment and no snapshot update.
     */
    private void applyPlainRules(AdManager adManager, double earnings, double workingCost) {



        double balance = PremiumPointManager.getInstance().getBalance();
        final boolean premium = QcmMaker.getInstance().isMonetizerEnabled();
        double currentPerformance = safeRatio(workingCost, earnings);
        // Here strictWorkingCost is a threshold, 20 when the welcome points exceed 2 and otherwise
        // 30, compared against earnedSinceWelcome.
        double strictWorkingCost = (getWelcomePoints() > 2) ? 20 : 30;
        double earnedSinceWelcome = earnings - getWelcomePoints();

        Random random = new Random();
        if (150 < balance) {
            adManager.setBids(2);
            if (200 < balance || currentPerformance < 0.5) markRewardShown();
        } else if (100 < balance || (80 < balance && (earnings > 300 || currentPerformance < 0.5))) {
            adManager.setBids((Integer) AppUtils.pickRandom(new Integer[]{2, 2, 2, 2, 3, 2, 2, 2, 2, 2}));
            if (currentPerformance <= 0.3) markRewardShown();
        } else if (premium && earnings > 150 && ((preferences.getDouble("e_p_points_since_last_active_l", 0) > (earnings > 200 ? 10 : 25) || balance > 80)) && ((balance < 10 || (30 < balance && random.nextBoolean()) || (40 < balance) || random.nextBoolean()))) {
            adManager.setBids((Integer) AppUtils.pickRandom(new Integer[]{2, 2, 2, 2, 3, 2, 2, 2, 3, 2}));
        } else if (80 < balance || (60 <= balance && premium)) {
            adManager.setBids((Integer) AppUtils.pickRandom(new Integer[]{2, 3, 3, 3, 3, 3, 2, 2, 3, 2}));
        } else if (75 < balance || (strictWorkingCost <= earnedSinceWelcome && currentPerformance <= 0.35) ||
                (60 < balance && (currentPerformance < 0.25))) {
            adManager.setBids((Integer) AppUtils.pickRandom(new Integer[]{2, 2, 3, 2, 3, 3, 4, 2, 2, 2}));
        } else if (60 < balance || (45 < balance && balance < 50)


                || (premium && 20 < balance && balance < 57)


        ) {
            adManager.setBids((Integer) AppUtils.pickRandom(new Integer[]{3, 3, 5, 3, 3, 4, 3, 3, 3, -1}));
        } else if (adManager.getInterstitialBid() >= 0) {
            adManager.setBids(-1);
        }

        long installElapsedDays = InstallInfo.elapsedSinceInstall(TimeUnit.DAYS);

        // Long-installed users and newer users with high earnings get a bid that is zero or less
        // or above 3 replaced by a draw mostly of 3s.
        if (((installElapsedDays > 18 && earnings > 150) || (installElapsedDays <= 14 && earnings > 250) || (installElapsedDays <= 7 && earnings > 300)) && (adManager.getInterstitialBid() <= 0 || adManager.getInterstitialBid() > 3)) {
            adManager.setBids((Integer) AppUtils.pickRandom(new Integer[]{3, 3, 3, 3, (int) adManager.getInterstitialBid(), 3, 3, 3, 3, 2, 3}));
        }

    }

    /**
     * Returns the held array itself; it stays empty until applyScoreRules has run.
     */
    public double[] getSnapshot() {
        return lastSnapshot;
    }


    @Override
    public void onActivityStarted(Activity activity) {
        // Debounces starts, so only the last activity started within one second is checked.
        mainHandler.removeCallbacks(pendingCheck);
        mainHandler.postDelayed(pendingCheck = () -> maybeShowRewardAd(activity), 1000);
    }


    private ProcessListener processListener = new ProcessListener() {


        @Override
        public void onProcessEnqueued(AsyncTask task, String s) {

        }

        @Override
        public void onProcessStarted(AsyncTask task, String s) {

        }

        @Override
        public void onProcessStateChanged(AsyncTask task, String s, int i) {

        }

        @Override
        public void onProcessFinished(AsyncTask task, String s) {
            // Only finished interstitial show tasks trigger a refresh.
            if (task instanceof AdManager.InterstitialShowTask) {
                requestRewardAd();
            }
        }
    };

    public double[] refreshAndGetSnapshot() {
        refreshIfNeeded();
        return getSnapshot();
    }

    /**
     * Refreshes only while the snapshot is empty; the refresh can still leave it empty when the
     * plain rules run or the ad manager is not ready.
     */
    public double[] getSnapshotOrRefresh() {
        double[] snap = getSnapshot();
        if (lastSnapshot.length == 0) return refreshAndGetSnapshot();
        return snap;

    }


    @Override
    public boolean onEvent(String eventName, EventArgs args) {
        switch (eventName) {
            case "premium_feature_used":
                PremiumOrchestrator.PremiumSession session = (PremiumOrchestrator.PremiumSession) args.getVariable(1);
                if (session == null || !session.isStarted()) {
                    Analytics.getInstance().dispatch("@app-0");
                }

                break;
        }
        return false;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }
}
