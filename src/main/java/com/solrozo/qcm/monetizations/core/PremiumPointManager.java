/*
 * Keeps a point balance stored under the key "premium_access" and hands every read and write to
 * the AdManager singleton. It forwards reward events for that key to registered BalanceListener
 * objects on the main thread. initialize5 must run first, because getInstance throws until the
 * static instance is set, and each call to initialize5 replaces that instance. setUp registers
 * this object with AdManager and BillingManager and starts a reward fetch whose outcome sets
 * state. A reward event travels from onReward to postBalanceUpdate, then through the main Handler
 * to dispatchToListeners and finally notifyListeners.
 */
package com.solrozo.qcm.monetizations.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quasatro.core.interfaces.Decoder;

import app.cache.BackgroundTask;
import app.cache.DecodingPromise;
import app.cache.ImmediatePromise;
import app.cache.StringMatcher;
import app.promise.Task2;

import java.util.concurrent.ConcurrentLinkedQueue;

import async.AsyncTask;

public class PremiumPointManager extends SecureStorage
        implements BillingManager.PurchaseEventListener, AdManager.RewardListener {

    /**
     * Value of state once the fetch started in setUp completes successfully; FREE_STATUS is the
     * value for any other outcome.
     */
    public static int PREMIUM_STATUS = 2;
    public static int FREE_STATUS = 3;
    public static String PREMIUM_ACCESS_KEY = "premium_access";
    static PremiumPointManager instance;
    /**
     * Has no initializer, so it is 0, and that is the value state holds until setUp sets
     * INITIAL_STATE.
     */
    public static int UNKNOWN_STATE;
    public static int INITIAL_STATE = 1;
    AdManager pointsManager;
    /**
     * The fetch task started in setUp; getValueStream reads it to decide whether a stream is still
     * available.
     */
    private AsyncTask premiumPromise;

    @Override
    public void onReward(AdManager.RewardInfo pointInfo, int stateCode) {
        // Only positive rewards for PREMIUM_ACCESS_KEY are forwarded. prev is the balance read
        // from AdManager at that moment and current is the reward's own value, so a reward of 5 on
        // a balance of 20 is reported as (20, 5, stateCode).
        if (PREMIUM_ACCESS_KEY.equals(pointInfo.type) && pointInfo.value > 0) {
            postBalanceUpdate(getBalance(), pointInfo.value, stateCode);
        }

    }

    /**
     * Raw queue that only ever receives BalanceListener objects through addListener, which is what
     * makes the cast in notifyListeners hold. Its iterator is weakly consistent, so listeners
     * added or removed on other threads during a dispatch do not throw.
     */
    ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue();
    int state = UNKNOWN_STATE;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whatever thread the
     * reward event arrives on.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    protected PremiumPointManager(Context context) {
        super(context, "access_manager");
    }

    private void notifyListeners(double prev, double current, int stateCode) {
        if (!listeners.isEmpty()) {
            for (Object bListener : listeners) {
                ((BalanceListener) bListener).onBalanceChanged(prev, current, stateCode);
            }
        }
    }

    private void postBalanceUpdate(final double prev, final double current, final int stateCode) {
        mainHandler.post(() -> dispatchToListeners(prev, current, stateCode));
    }

    public static PremiumPointManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "There is not yet any instance of the PremiumPointManager running. Please call initialize first.");
        }
        return instance;
    }

    /**
     * A null context throws before any instance is created. A null or empty deviceId skips
     * assignInstanceId, and setUp then runs in either case.
     */
    public static PremiumPointManager initialize5(Context context, String deviceId) {
        if (context == null) {
            throw new IllegalArgumentException("given context can't be null");
        }
        instance = new PremiumPointManager(context);
        if (!TextUtils.isEmpty(deviceId)) {
            instance.assignInstanceId(deviceId, false);
        }
        instance.setUp();
        return instance;
    }

    private void setUp() {
        state = INITIAL_STATE;
        pointsManager = AdManager.getInstance();
        pointsManager.addListener(this);

        // The result passed to onFinally is cast to AsyncTask. A null result or an unsuccessful
        // one gives FREE_STATUS.
        premiumPromise = pointsManager.fetchReward(PREMIUM_ACCESS_KEY)
                .onFinally(new AsyncTask.PromiseCallback() {
                    @Override
                    public void onPromise(Object result) {
                        final AsyncTask value = (AsyncTask) result;
                        state =
                                value != null && value.isSuccessful() ? PREMIUM_STATUS : FREE_STATUS;
                    }
                });
        BillingManager.getInstance().addPurchaseObserver(this);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    private void dispatchToListeners(double prev, double current, int stateCode) {
        notifyListeners(prev, current, stateCode);
    }

    @Override
    public void onPurchased(BillingManager.PurchaseInfo product) {
    }

    public AdManager.AddRewardTask createPurchaseRequest(double value) {
        return pointsManager.addReward(PREMIUM_ACCESS_KEY, value);
    }

    /**
     * When setUp has not run or the fetch is no longer running, this returns a pending
     * ImmediatePromise. Otherwise it wraps the running fetch in a BackgroundTask, with a decoder
     * that turns any Double into null.
     */
    public Task2 getValueStream() {
        if (premiumPromise == null || !premiumPromise.isRunning()) {
            return ImmediatePromise.pending();
        }

        return new DecodingPromise(new BackgroundTask(premiumPromise), new Decoder<Void, Double>() {
            @Override
            public Void decode(Double response) {
                return null;
            }
        });
    }

    public double getBalance() {
        return pointsManager.getRewardValue(PREMIUM_ACCESS_KEY);
    }

    public boolean hasPremiumAccess() {
        return pointsManager.hasRewardEarned(PREMIUM_ACCESS_KEY);
    }

    public boolean addListener(BalanceListener listener) {
        return addListener(listener, -1);
    }

    /**
     * The one-argument overload passes -1 as listenerIndex.
     */
    public boolean addListener(BalanceListener listener, int listenerIndex) {
        return StringMatcher.add(listeners, listener, true, listenerIndex);
    }

    public Double consumeReward() {
        return pointsManager.consumeReward(PREMIUM_ACCESS_KEY);
    }

    public boolean removeListener(BalanceListener listener) {
        // A null listener returns false without touching the queue.
        return listener != null && listeners.remove(listener);
    }

    // The names other callers give the members above.

    public double getPoints() {
        return getBalance();
    }

    /** Takes that many points from the balance. */
    public Task2 consume(double points) {
        // Builds the task through createPurchaseRequest(points), which calls addReward on
        // AdManager, and wraps it in a BackgroundTask.
        return new BackgroundTask(createPurchaseRequest(points));
    }

    /** Empties the points balance. */
    public void reset() {
        // Calls consumeReward and discards the Double it returns.
        pointsManager.consumeReward(PREMIUM_ACCESS_KEY);
    }

    /**
     * Starts at -1 and is only changed through setRequiredPoints.
     */
    double requiredPoints = -1;

    /** The points the user was told a feature needs (-1: none asked). */
    public void setRequiredPoints(double points) {
        requiredPoints = points;
    }

    public double getRequiredPoints() {
        return requiredPoints;
    }

    public interface BalanceListener {
        void onBalanceChanged(double prev, double current, int stateCode);
    }
}
