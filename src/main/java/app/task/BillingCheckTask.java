/*
 * Runs a chain of asynchronous billing checks and completes once the chain has run through, or
 * when an optional timeout fires. execute either follows the outcome of another running
 * BillingCheckTask or starts the chain: engine start, engine verification, billing init, product
 * load, trial preparation, licence load, a refund check for consumable subscriptions, premium
 * points, then a purchase refresh. Most steps move on whatever the previous result was, and most
 * return early once isFinished is true, so a fired timeout stops the chain. The chain's own
 * completion goes through onTimeout, which sets finished, and onFinished drops the pending timeout
 * runnable.
 */
package app.task;

import android.os.Handler;
import android.os.Looper;

import app.bootstrap.EngineVerifier;
import app.cache.DeferredPromise;
import app.promise.Task2;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.MonetizationManager;
import com.solrozo.qcm.monetizations.core.PremiumPointManager;
import com.solrozo.qcm.monetizations.core.SecureStorage;
import com.solrozo.qcm.monetizations.core.Subscription;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import async.AsyncTask;

public class BillingCheckTask extends AsyncTask {
    /**
     * SecureStorage opened on the QcmMaker instance under the name "DEFAULT"; every override only
     * calls super, so reads and writes behave exactly as in SecureStorage.
     */
    static class BillingPrefs extends SecureStorage {
        protected BillingPrefs() {
            super(QcmMaker.getInstance(), "DEFAULT");
        }

        @Override
        public Task2 putAsync(String key, Object value) {
            return super.putAsync(key, value);
        }

        @Override
        public long getLong(String key) {
            return super.getLong(key);
        }

        @Override
        public int getInt(String key) {
            return super.getInt(key);
        }

        @Override
        public String getString2(String key) {
            return super.getString2(key);
        }

        @Override
        public double getDouble(String key) {
            return super.getDouble(key);
        }

        @Override
        public boolean getBoolean(String key) {
            return super.getBoolean(key);
        }

        @Override
        protected Task2 getValueAsync(String key, Class clazz) {
            return super.getValueAsync(key, clazz);
        }

        @Override
        public Object getValue(String key, Class objectClass) {
            return super.getValue(key, objectClass);
        }
    }

    public Long getTimeout() {
        return timeout;
    }

    protected void handleOutcome(int stage, Void result, Exception error) {
        // Removing the runnable stops a pending timeout from firing after the task has ended.
        QcmMaker.removeMainCallback(timeoutRunnable);
    }

    BillingPrefs prefs = new BillingPrefs();
    Long timeout;
    /**
     * Set only by onTimeout and ORed into isCompleted and isFinished, so either this flag or the
     * base class state marks the task done.
     */
    boolean finished = false;

    @Override
    public boolean isCompleted() {
        return super.isCompleted() || finished;
    }

    @Override
    public boolean isFinished() {
        return super.isFinished() || finished;
    }

    private void checkEngine() {
        // whenDone moves on to engine verification whatever the start outcome.
        QcmMaker.getInstance().startEngine().whenDone(taskResult -> onEngineReady((Task2.TaskResult) taskResult));
    }

    private void onEngineReady(Task2.TaskResult taskResult) {
        verifyEngine();
    }

    private void initBilling() {
        if (!isFinished())
            BillingManager.initializeAsync(QcmMaker.getInstance()).whenDone(new Task2.TaskHost() {
                @Override
                public void onPromise(Object result) {
                    loadProducts();
                }
            });
    }

    private void onProductsLoaded(AsyncTask task) {
        checkPremium();

    }

    private void loadProducts() {
        if (isFinished()) return;
        BillingProductManager manager = BillingProductManager.getInstance();
        // Products already held are reused; otherwise subscription and in-app products are queried
        // first.
        if (manager.hasProducts())
            checkPremium();
        else
            manager.query("subs", "inapp").whenDone(task -> onProductsLoaded((AsyncTask) task));
    }

    private void saveRefundCheckTime(Boolean run) {
        // The current time is stored whatever the Boolean says, so a check that found no
        // revocation also delays the next one.
        prefs.putAsync("last_refund_check_time", System.currentTimeMillis());
    }

    private void onRefundCheckError(Throwable error) {
        // If the last check time cannot be read, the refund check is skipped for this run.
        checkPremiumPoints();
    }

    private void checkConsumable(LicenceManager licence) {
        Subscription licence2 = licence.getSubscriptionLicence();

        // Only a subscription whose type is "consumable" is checked for refunds; every other case,
        // including no subscription, goes straight to premium points.
        if (licence2 == null || !"consumable".equals(licence2.type))
            checkPremiumPoints();
        else
            prefs.getValueAsync("last_refund_check_time", Long.class)
                    .whenSucceeded(value -> checkRefunds(licence, licence2, (Long) value))
                    .whenFailed(error -> onRefundCheckError((Throwable) error));


    }

    private void checkRefunds(LicenceManager licence, Subscription subscription, Long value) {
        // 15 * 60 * 1000 is 900000 ms, so a check 10 minutes after the last one is skipped and one
        // after 20 minutes runs.
        boolean runCheck = System.currentTimeMillis() - value > 15 * 60 * 1000;

        // The refund check runs on its own; premium points are checked right away without waiting
        // for it.
        if (runCheck)
            checkRefundAsync(licence, subscription).whenSucceeded(v -> saveRefundCheckTime((Boolean) v));

        checkPremiumPoints();
    }

    private void checkLicence() {
        if (isFinished()) return;
        LicenceManager licence = QcmMaker.getInstance().getMonetizerSession();

        Runnable runnable = () -> checkConsumable(licence);

        // A licence still initialising or never loaded is fetched first; checkConsumable then runs
        // whatever the fetch result.
        if (licence.getStatus() == LicenceManager.STATUS_INITIALIZING || licence.getStatus() == LicenceManager.STATUS_NONE)
            licence.loadLicenceFetch().whenDone(taskResult -> runAfter(runnable, (Task2.TaskResult) taskResult));
        else
            runnable.run();
    }

    private void onLicenceChecked(Task2.TaskResult taskResult) {
        checkLicence();
    }

    private void onBillingRestored(Task2.TaskResult taskResult) {
        // Purchases are refreshed only if the task is still executing when the points stream
        // reports.
        if (isExecuting())
            checkPurchases();
    }

    private void checkPremiumPoints() {
        if (isFinished()) return;

        PremiumPointManager.getInstance()
                .getValueStream()
                .whenDone(taskResult -> onBillingRestored((Task2.TaskResult) taskResult));
    }

    private void checkPremium() {
        if (isFinished()) return;
        boolean modeFreqAsk = Monetizer.isSuggestionMode(Monetizer.SuggestionMode.REQUEST_ON_FEATURE_USAGE);

        TrialManager trial = Monetizer.getBillingState();

        if (Monetizer.isMonetizerActive()) {
            // With the monetizer active, the trial is prepared when its state is initial or
            // FLAGS_NONE, or in feature-usage request mode while the FETCHED flag is unset;
            // prepare gets 1 only in that mode when not yet fetched, e.g. mode on and wasFetched
            // false gives 1, anything else 0.
            if (trial.getState() == TrialManager.STATE_INITIAL || trial.getState() == TrialManager.FLAGS_NONE || (modeFreqAsk && (trial.getFlags() & TrialManager.FLAG_FETCHED) != TrialManager.FLAG_FETCHED)) {
                trial.prepare(modeFreqAsk && !trial.wasFetched() ? 1 : 0).whenDone(taskResult -> onLicenceChecked((Task2.TaskResult) taskResult));
            } else {
                checkLicence();
            }
        } else
            checkLicence();
    }

    private void onPurchaseCheck(Task2.TaskResult taskResult) {
        if (isExecuting()) {
            // A finished purchase refresh ends the chain through the same path as the timeout.
            onTimeout();
        }
    }

    private void checkPurchases() {
        if (isFinished()) return;
        MonetizationManager.getInstance().refreshPurchases().whenDone(taskResult -> onPurchaseCheck((Task2.TaskResult) taskResult));
    }

    /**
     * Kept in a field so the same instance posted in execute is the one removed in handleOutcome.
     */
    private final Runnable timeoutRunnable = this::onTimeout;

    /**
     * The task result is ignored, so the step runs after both a successful and a failed fetch.
     */
    private static void runAfter(Runnable task, Task2.TaskResult taskResult) {
        task.run();
    }

    /**
     * Runs when 15 s pass without a database reply: stops listening and cancels the promise.
     */
    private static void detachListener(Query query, ValueEventListener quest, DeferredPromise finalPromise) {
        query.removeEventListener(quest);
        finalPromise.cancel();
    }

    /**
     * Resolves true once a revocation for the subscription's orderId was applied and marked
     * consumed, and false when there is no matching revocation or no child to mark; rejects on
     * update or write errors, and cancels on timeout, database cancellation or a cancelled update.
     */
    private Task2 checkRefundAsync(LicenceManager licence, Subscription subscription) {
        DeferredPromise finalPromise = new DeferredPromise();

        String invoice_id = "" + subscription.get("orderId");

        // Main-looper handler carrying the 15 s timeout; both listener callbacks clear it.
        Handler handler = new Handler(Looper.getMainLooper());

        ValueEventListener quest = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Clears the pending timeout so it cannot cancel a promise this reply settles.
                handler.removeCallbacksAndMessages(null);

                if (snapshot.exists()) {

                    // The value is read as a map of revocation entries keyed by child key; the
                    // query limit leaves at most one.
                    Iterator iterator = ((HashMap) snapshot.getValue()).values().iterator();

                    HashMap<String, Object> revocation = null;

                    // Seule la première entrée est examinée.
                    if (iterator.hasNext()) {
                        Object item = iterator.next();
                        if (item != null && item instanceof HashMap)
                            revocation = (HashMap<String, Object>) item;
                    }

                    Object reason = revocation.get("reason");

                    // A missing reason is passed on as "refunded", while the analytics event
                    // concatenates the raw value, which gives lc_revoke_refund_null in that case.
                    licence.updateSubscriptionState(reason == null ? "refunded" : reason.toString(), revocation)
                            .whenSucceeded(new Task2.TaskHost() {
                                public void onRevoked(Void result) {
                                    QcmMaker.getAnalytics().logEvent("lc_revoke_refund_" + reason);

                                    Iterable<DataSnapshot> list = snapshot.getChildren();

                                    if (list.iterator().hasNext()) {
                                        DataSnapshot snapshot2 = list.iterator().next();

                                        // Stamps consumedAt on the first matching entry with the
                                        // current time; the promise settles from the write's
                                        // success, failure or cancellation.
                                        snapshot2.child("consumedAt")
                                                .getRef()
                                                .setValue(System.currentTimeMillis())
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void result) {
                                                        finalPromise.resolve(true);
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Exception e) {
                                                        finalPromise.reject(e);
                                                    }
                                                })
                                                .addOnCanceledListener(new OnCanceledListener() {
                                                    @Override
                                                    public void onCanceled() {
                                                        finalPromise.cancel();
                                                    }
                                                });
                                    } else finalPromise.resolve(false);
                                }

                                @Override
                                public void onPromise(Object result) {
                                    onRevoked((Void) result);
                                }
                            })
                            .whenFailed(new Task2.TaskHost() {
                                public void onRevokeFailed(Throwable error) {
                                    finalPromise.reject(error);
                                }

                                @Override
                                public void onPromise(Object result) {
                                    onRevokeFailed((Throwable) result);
                                }
                            })
                            .onCancel(new Task2.TaskHost() {
                                public void onRevokeCancelled(Void result) {
                                    finalPromise.cancel();
                                }

                                @Override
                                public void onPromise(Object result) {
                                    onRevokeCancelled((Void) result);
                                }
                            });

                } else
                    finalPromise.resolve(false);


            }

            @Override
            public void onCancelled(DatabaseError error) {
                handler.removeCallbacksAndMessages(null);

                finalPromise.cancel();
            }
        };

        // Looks up at most one entry under activations/revocations whose orderId child equals the
        // subscription's orderId.
        Query query = FirebaseDatabase.getInstance()
                .getReference("activations/revocations")
                .orderByChild("orderId")
                .equalTo(invoice_id)
                .limitToFirst(1);

        // Armed before the listener is attached, so a fast reply's removeCallbacksAndMessages
        // finds it to remove.
        handler.postDelayed(() -> detachListener(query, quest, finalPromise), 15000);

        // A single-value listener fires once and is then removed by Firebase.
        query.addListenerForSingleValueEvent(quest);

        return finalPromise;
    }

    private void verifyEngine() {
        EngineVerifier verifier = EngineVerifier.getInstance();

        // A checkup runs only while the verifier is checking or has not run; with no verifier or
        // any other state billing starts directly, and after a checkup it starts whatever the
        // result.
        if (verifier != null && (verifier.getState() == EngineVerifier.STATE_CHECKING || verifier.getState() == EngineVerifier.STATE_NONE))
            verifier.runCheckup().whenDone(new Task2.TaskHost() {
                @Override
                public void onPromise(Object result) {
                    initBilling();


                }
            });
        else
            initBilling();
    }

    private void onTimeout() {
        // The guard makes repeat calls from the timer and the chain notify completion once;
        // finished is set first so the guard already holds during notification.
        if (!isFinished()) {
            finished = true;
            notifyCompleted();

        }
    }

    @Override
    protected void execute(PromiseArgs args) {
        // Argument 0 is an optional timeout delay; zero or a negative value arms no timer.
        if (args.size() > 0) {
            timeout = args.getLong(0);
            if (timeout > 0)
                QcmMaker.postDelayedOnMain(timeoutRunnable, timeout);
        }

        List tasks = getLoop().getRunningTasks();
        AsyncTask other = null;

        // Only the first running task other than this one is examined: e.g. running tasks [X,
        // this, another BillingCheckTask] pick X, so this task runs its own chain.
        if (tasks.size() >= 2) {
            for (Object o : tasks) {
                if (o == this) continue;
                other = (AsyncTask) o;
                break;
            }

            // Another running BillingCheckTask is followed instead of repeating the checks: its
            // success completes this one via onTimeout, and its failure, error or completion is
            // passed on unless this task has already finished.
            if (other instanceof BillingCheckTask) {
                ((BillingCheckTask) other)
                        .then(new PromiseCallback() {
                            public void onDone(Void value) {
                                onTimeout();
                            }

                            @Override
                            public void onPromise(Object value) {
                                onDone((Void) value);
                            }
                        })
                        .catchFailure(new PromiseCallback() {
                            public void onFailed(Throwable error) {
                                if (!isFinished()) notifyFailed(error);
                            }

                            @Override
                            public void onPromise(Object value) {
                                onFailed((Throwable) value);
                            }
                        })
                        .catchError(new PromiseCallback() {
                            public void onError(Exception error) {
                                if (!isFinished()) notifyError(error);
                            }

                            @Override
                            public void onPromise(Object value) {
                                onError((Exception) value);
                            }
                        })
                        .addCompletionListener(new PromiseCallback() {
                            public void onFinished(Void value) {
                                if (!isFinished()) notifyCompleted();
                            }

                            @Override
                            public void onPromise(Object value) {
                                onFinished((Void) value);
                            }
                        });
            } else
                checkEngine();
        } else
            checkEngine();
    }

    @Override
    protected void onFinished(int stage, Object result, Throwable error) {
        // On finishing, handleOutcome drops the pending timeout.
        handleOutcome(stage, (Void) result, (Exception) error);
    }

}
