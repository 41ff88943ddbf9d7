/*
 * Wraps a Play Billing client as a process-wide singleton. Static initializers create the instance
 * and connect it, and initializeAsync returns a promise that resolves with the manager once setup
 * succeeds. Purchase reads go through queryPurchasesBlocking, which parks the caller on a latch
 * until the client's callback fills a holder; the results are then filtered to acknowledged
 * purchases. Consume, acknowledge, purchase flow and product details are AsyncTask subclasses run
 * on taskExecutor. Each one finishes from a billing callback by calling notifySuccess,
 * notifyError, notifyCanceled or notifyFailure. Three listener queues fan out connection events,
 * raw purchase updates and completed purchases.
 */
package com.solrozo.qcm.monetizations.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.quasatro.core.interfaces.Decoder;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesUpdatedListener;

import callbacks.TaskCallback;

import app.exception.TypedArgumentException;

import app.manager.ManagerBase;

import functions.SortOrder;

import app.promise.Task2;

import jobs.ComputeTask;

import app.cache.DecodingPromise;
import app.cache.DeferredPromise;
import app.cache.NullableParcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import async.AsyncTask;

import utils.StringUtils;

/**
 * Registered as the client's PurchasesUpdatedListener in connect, so every update from the store
 * arrives in onPurchasesUpdated below. The storage base is opened under the name "billingManager",
 * and initializeWithSku calls assignInstanceId on it.
 */
public class BillingManager extends SecureStorage implements PurchasesUpdatedListener {
    /**
     * Set by initializeWithSku, by onConnected after each setup, and by the waiting listeners in
     * initializeAsync when it is still null. getInstance throws while it is null.
     */
    static BillingManager instance;

    /**
     * Always the application context, so the long-lived singleton holds no Activity.
     */
    Context appContext;
    /**
     * Runs every task this class starts, whether it comes from consume, acknowledge, history,
     * purchase queries, purchase flow or product details.
     */
    ManagerBase taskExecutor;
    /**
     * Null until connect runs, and rebuilt on each connect. Every query and task here dereferences
     * it, so connect must have run first.
     */
    BillingClient billingClient;
    /**
     * Starts at STATE_DISCONNECTED, which is 0 because that constant has no initializer. connect
     * sets CONNECTING, setup sets CONNECTED or FAILED, and a service drop sets DISCONNECTED.
     */
    int state = STATE_DISCONNECTED;

    /**
     * Hear each purchase that launchPurchaseFlow completes, through dispatchPurchase.
     */
    ConcurrentLinkedQueue<PurchaseEventListener> purchaseObservers = new ConcurrentLinkedQueue<>();
    /**
     * Receive every raw client update from onPurchasesUpdated. A PurchaseFlowTask adds itself only
     * after its flow launched and removes itself on the first update.
     */
    ConcurrentLinkedQueue<PurchaseUpdateListener> purchaseUpdateListeners = new ConcurrentLinkedQueue<>();
    /**
     * Hear setup results and disconnects. initializeAsync adds one-shot listeners that remove
     * themselves while the queue is being iterated, which a ConcurrentLinkedQueue tolerates
     * without throwing.
     */
    ConcurrentLinkedQueue<BillingClientStateListener> connectionListeners = new ConcurrentLinkedQueue<>();

    /**
     * Only the static initializers construct it, and they call connect afterwards; the constructor
     * itself starts no connection.
     */
    private BillingManager(Context appContext) {
        super(appContext, "billingManager");
        this.appContext = appContext.getApplicationContext();
        this.taskExecutor = new ManagerBase("billingManager");
    }

    public ManagerBase getTaskExecutor() {
        return taskExecutor;
    }


    /**
     * Returns true only when the listener was added. A null listener, or one already present by
     * equals, gives false.
     */
    public boolean addConnectionListener(BillingClientStateListener connectionListener) {
        if (connectionListener != null && !connectionListeners.contains(connectionListener)) {
            connectionListeners.add(connectionListener);
            return true;
        }

        return false;
    }

    /**
     * Returns false for null or for a listener that is not registered.
     */
    public boolean removeConnectionListener(BillingClientStateListener connectionListener) {
        if (connectionListener != null && connectionListeners.contains(connectionListener)) {
            connectionListeners.remove(connectionListener);
            return true;
        }

        return false;
    }


    /**
     * Private because only PurchaseFlowTask registers here, and only once its billing flow has
     * launched.
     */
    private boolean addUpdateListener(PurchaseUpdateListener updateListener) {
        if (updateListener != null && !purchaseUpdateListeners.contains(updateListener)) {
            purchaseUpdateListeners.add(updateListener);
            return true;
        }

        return false;
    }

    private boolean removeUpdateListener(PurchaseUpdateListener updateListener) {
        if (updateListener != null && purchaseUpdateListeners.contains(updateListener)) {
            purchaseUpdateListeners.remove(updateListener);
            return true;
        }
        return false;
    }

    public int getState() {
        return state;
    }

    /**
     * Same duplicate and null rule as addConnectionListener.
     */
    public boolean addPurchaseObserver(PurchaseEventListener observer) {
        if (observer != null && !purchaseObservers.contains(observer)) {
            purchaseObservers.add(observer);
            return true;
        }

        return false;
    }

    public boolean removePurchaseObserver(PurchaseEventListener observer) {
        if (observer != null && purchaseObservers.contains(observer)) {
            purchaseObservers.remove(observer);
            return true;
        }

        return false;
    }

    /**
     * Queues a ConsumeTask whose only argument is the token producer. ConsumeTask.execute calls
     * the producer, so a token lookup runs on the executor rather than on the caller. The callback
     * is attached before the task is queued.
     */
    private ConsumeTask runTask(Callable producer, ActionCallback callback) {
        final ConsumeTask task = new ConsumeTask();
        task.addCallback(callback);
        taskExecutor.execute(task, producer);
        return task;
    }


    /**
     * Consumes the Purchase wrapped in a package-level PurchaseInfo, reading its token when the
     * task runs.
     */
    public ConsumeTask consumePurchase(com.solrozo.qcm.monetizations.core.PurchaseInfo ownedPurchase, ActionCallback callback) {
        return consumePurchase(ownedPurchase.purchase, callback);
    }

    /**
     * The token is looked up only when the task runs. If no acknowledged INAPP purchase matches,
     * getFirstPurchase returns null, and getPurchaseToken then throws NullPointerException inside
     * ConsumeTask.execute.
     */
    public ConsumeTask consumeInAppPurchase(final String sku, ActionCallback callback) {
        return runTask(() -> getInAppPurchaseToken(sku), callback);
    }

    /**
     * Objects.requireNonNull rejects a null sku before any query, because the method reference is
     * built first. sku::equals then tests each acknowledged purchase's first SKU.
     */
    private String getInAppPurchaseToken(final String sku) {
        return getFirstPurchase(BillingClient.SkuType.INAPP, Objects.requireNonNull(sku)::equals).getPurchaseToken();
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    /**
     * Blocks the calling thread on a latch until the client answers.
     */
    public boolean isInAppPurchased(final String sku) {
        return isPurchased(BillingClient.SkuType.INAPP, sku);
    }

    /**
     * Blocks on a purchases query. True only for a purchase whose first SKU equals sku and whose
     * isAcknowledged() is true. A null sku matches only a null first SKU.
     */
    public boolean isPurchased(String skuType, final String sku) {
        final Pair<BillingResult, List<Purchase>> result = queryPurchasesBlocking(skuType);
        if (result.second != null && !result.second.isEmpty()) {
            for (Purchase purchase : result.second) {
                if (Objects.equals(sku, com.solrozo.qcm.monetizations.core.PurchaseInfo.firstSku(purchase)) && purchase.isAcknowledged()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * startActivity from an application context needs FLAG_ACTIVITY_NEW_TASK, so the store's
     * subscription page opens as a new task for this package and sku.
     */
    public void openSubscriptions(final String sku) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions?package=" + appContext.getPackageName() + "&sku=" + sku));
        appContext.startActivity(intent);
    }

    /**
     * Queries each SKU type in turn, parking until that type's callback has run, and collects
     * every record into one list passed to notifySuccess. An empty skuTypes array succeeds at once
     * with an empty list.
     */
    public AsyncTask queryPurchaseHistory(final String... skuTypes) {
        final AsyncTask task = new AsyncTask() {
            // Replaced for each SKU type; collectRecords counts down the latch of the type in
            // progress.
            CountDownLatch latch;

            @Override
            protected void execute(AsyncTask.PromiseArgs args) throws InterruptedException {
                final List<PurchaseRecord> records = new ArrayList<>();
                for (String STYPE : skuTypes) {
                    latch = new CountDownLatch(1);

                    billingClient.queryPurchaseHistoryAsync(STYPE, (result, list) -> collectRecords(records, STYPE, result, list));

                    latch.await();
                    // Stops as soon as the task is no longer pending, for example after
                    // collectRecords reported USER_CANCELED or an error. Later types are then not
                    // queried, and notifySuccess is not reached.
                    if (isCancelled()) {
                        return;
                    }

                    if (isDone()) {
                        return;
                    }

                    if (isFailed()) {
                        return;
                    }
                }

                notifySuccess(records);
            }

            // On OK, appends one PurchaseRecord per history entry, tagged with stype.
            // USER_CANCELED cancels the task, and any other code fails it with a BillingException
            // carrying the code and debug message. The latch is counted down after the response is
            // handled, which lets execute move on.
            private void collectRecords(List<PurchaseRecord> records, String stype, BillingResult result, List<PurchaseHistoryRecord> list) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (PurchaseHistoryRecord nativeRecord : list) {
                        records.add(new PurchaseRecord(nativeRecord, stype));
                    }
                } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    notifyCanceled();
                } else {
                    notifyError(new BillingException(result.getDebugMessage(), result.getResponseCode()));
                }

                latch.countDown();
            }
        };

        taskExecutor.execute(task);

        return task;
    }

    /**
     * Runs queryPurchases on the executor with no comparator, so matches keep the client's order;
     * the task's result is that list.
     */
    public AsyncTask queryPurchasesAsync(final String skuType, final SortOrder<String> filter) {
        return queryPurchasesAsyncSorted(skuType, filter, null);
    }

    /**
     * Same as queryPurchasesAsync, but the result list is sorted by comparator when one is given.
     */
    public AsyncTask queryPurchasesAsyncSorted(final String skuType, final SortOrder<String> filter, final Comparator<com.solrozo.qcm.monetizations.core.PurchaseInfo> comparator) {
        ComputeTask task = new ComputeTask() {

            @Override
            protected List doInBackground(AsyncTask.PromiseArgs args) {
                return queryPurchases(skuType, filter, comparator);
            }
        };

        taskExecutor.execute(task);
        return task;
    }

    /**
     * Blocking: returns all acknowledged purchases of skuType, unfiltered and in the client's
     * order.
     */
    public List<com.solrozo.qcm.monetizations.core.PurchaseInfo> getPurchases(final String skuType) {
        return getFilteredPurchases(skuType, null);
    }

    public List<com.solrozo.qcm.monetizations.core.PurchaseInfo> getFilteredPurchases(String skuType, final SortOrder<String> filter) {
        return getSortedPurchases(skuType, filter, null);
    }

    public List<com.solrozo.qcm.monetizations.core.PurchaseInfo> getSortedPurchases(String skuType, final SortOrder<String> filter, final Comparator<com.solrozo.qcm.monetizations.core.PurchaseInfo> comparator) {
        return queryPurchases(skuType, filter, comparator);
    }

    /**
     * Keeps only acknowledged purchases, and among them those whose first SKU the filter accepts;
     * a null filter accepts all. Each match is wrapped in a package-level PurchaseInfo tagged with
     * skuType. Only the list of the query is read, so an interrupted query or a null or empty list
     * gives an empty result.
     */
    private List<com.solrozo.qcm.monetizations.core.PurchaseInfo> queryPurchases(String skuType, final SortOrder<String> filter, final Comparator<com.solrozo.qcm.monetizations.core.PurchaseInfo> comparator) {
        List<com.solrozo.qcm.monetizations.core.PurchaseInfo> list = new ArrayList<>();

        Pair<BillingResult, List<Purchase>> result = queryPurchasesBlocking(skuType);

        if (result.second != null && !result.second.isEmpty()) {
            for (Purchase purchase : result.second) {
                if (purchase.isAcknowledged() && (filter == null || filter.apply(com.solrozo.qcm.monetizations.core.PurchaseInfo.firstSku(purchase)))) {
                    list.add(new com.solrozo.qcm.monetizations.core.PurchaseInfo(purchase, skuType));
                }
            }
        }

        if (!list.isEmpty() && comparator != null) {
            Collections.sort(list, comparator);
        }

        return list;
    }

    /**
     * Returns null when no acknowledged purchase passes the filter.
     */
    public com.solrozo.qcm.monetizations.core.PurchaseInfo getFirstPurchase(String type, SortOrder<String> filter) {
        return findFirstMatchingPurchase(type, filter);
    }

    /**
     * Filters like queryPurchases, but returns at the first match in the client's order instead of
     * collecting them all.
     */
    private com.solrozo.qcm.monetizations.core.PurchaseInfo findFirstMatchingPurchase(String skuType, final SortOrder<String> filter) {
        Pair<BillingResult, List<Purchase>> result = queryPurchasesBlocking(skuType);

        if (result.second != null && !result.second.isEmpty()) {
            for (Purchase purchase : result.second) {
                if (purchase.isAcknowledged() && (filter == null || filter.apply(com.solrozo.qcm.monetizations.core.PurchaseInfo.firstSku(purchase)))) {
                    return new com.solrozo.qcm.monetizations.core.PurchaseInfo(purchase, skuType);
                }
            }
        }

        return null;
    }


    // Waits until the billing client has delivered the purchases of the given type.
    private Pair<BillingResult, List<Purchase>> queryPurchasesBlocking(String skuType) {
        // The callback stores the (result, list) pair in the holder and releases the latch, and
        // the cast relies on storeQueryResult being the only writer. On interrupt, the stack trace
        // is printed and a pair with a null BillingResult and an empty list is returned, so
        // callers must not expect result.first to be set.
        try {
            NullableParcelable result = new NullableParcelable();
            CountDownLatch latch = new CountDownLatch(1);
            billingClient.queryPurchasesAsync(skuType, (r, l) -> storeQueryResult(result, latch, r, l));

            latch.await();
            return (Pair<BillingResult, List<Purchase>>) result.getValue();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return Pair.create(null, new ArrayList<>());
    }

    /**
     * The value is set before the count-down. A thread returning from latch.await therefore sees
     * it, because the latch orders the two.
     */
    private static void storeQueryResult(NullableParcelable target, CountDownLatch latch, BillingResult result, List<Purchase> list) {
        target.setValue(Pair.create(result, list));
        latch.countDown();
    }


    /**
     * Hands the purchase's token getter to runTask, so the token is read when the task runs.
     */
    private ConsumeTask consumePurchase(Purchase

                                               purchase, ActionCallback callback) {
        return runTask(purchase::getPurchaseToken, callback);
    }

    /**
     * Passes the token itself as the task argument; AcknowledgeTask reads it back with
     * args.getString(0).
     */
    private AcknowledgeTask acknowledgePurchase(Purchase purchase, ActionCallback
            callback) {
        AcknowledgeTask task = new AcknowledgeTask();
        task.addCallback(callback);
        taskExecutor.execute(task, purchase.getPurchaseToken());
        return task;
    }

    /**
     * Acknowledges when getAcknowledgeState returns 0 and consumes otherwise. No callback is
     * attached here; both branches return a ResultTask, so callers chain onSuccess and the other
     * handlers the same way.
     */
    private ResultTask confirmPurchase(Purchase purchase) {
        ResultTask rt;
        if (getAcknowledgeState(purchase) == 0) {
            Log.d("billingManager", "confirmation_acknowledge");
            rt = acknowledgePurchase(purchase, null);
        } else {
            Log.d("billingManager", "confirmation_consume");
            rt = consumePurchase(purchase, null);
        }
        return rt;
    }

    /**
     * Called from the client's disconnect callback after state has been set to STATE_DISCONNECTED.
     */
    private void notifyDisconnected() {
        for (BillingClientStateListener connectionListener : connectionListeners) {
            connectionListener.onBillingServiceDisconnected();
        }

        Log.d("billingManager", "session disconnected");
    }

    /**
     * Called by the success handler that launchPurchaseFlow attaches, with the nested PurchaseInfo
     * the flow produced.
     */
    private void dispatchPurchase(final PurchaseInfo purchaseInfo) {
        if (!purchaseObservers.isEmpty()) {
            for (PurchaseEventListener observer : purchaseObservers) {
                observer.onPurchased(purchaseInfo);
            }
        }
    }

    /**
     * Fires for every client update, including updates that no flow started. A PurchaseFlowTask
     * that removes itself during this loop does not break the iteration.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List list) {
        for (PurchaseUpdateListener updateListener : purchaseUpdateListeners) {
            updateListener.onPurchasesUpdated(result, list);
        }
    }

    /**
     * Gets the nested BillingManager.PurchaseInfo, which carries the SkuDetails as well as the
     * Purchase.
     */
    public interface PurchaseEventListener {
        void onPurchased(PurchaseInfo purchaseInfo);
    }

    public interface ActionCallback extends TaskCallback {

    }

    public interface PurchaseCallback extends TaskCallback {

    }

    // Connection states of the billing client.
    public static int STATE_DISCONNECTED;
    /**
     * Values 1 to 3; STATE_DISCONNECTED above holds the default 0.
     */
    public static int STATE_CONNECTING = 1;
    public static int STATE_CONNECTED = 2;
    public static int STATE_FAILED = 3;


    /**
     * Works on the static instance, which need not be this object. With no instance the promise
     * rejects at once, because no context is passed.
     */
    public Task2 getReadyInstanceAsync() {
        return initializeAsync(null);
    }

    /**
     * Builds a new client with this object as its update listener and with pending purchases
     * enabled, then starts the connection. The returned promise resolves with null on OK and
     * otherwise rejects with the response code and debug message.
     */
    public synchronized Task2 connect() {
        final DeferredPromise promise = new DeferredPromise();
        this.state = STATE_CONNECTING;

        billingClient = BillingClient.newBuilder(appContext)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // onConnected runs whether setup succeeded or failed, and before the promise
                // settles. Connection listeners and the purchase sweep therefore come first.
                state = result.getResponseCode() == BillingClient.BillingResponseCode.OK ? STATE_CONNECTED : STATE_FAILED;
                onConnected(result);
                if (state == STATE_CONNECTED) {
                    promise.resolveNull();
                } else {
                    promise.reject(new IllegalStateException("Unable to connect to the billing service: code=" + result.getResponseCode() + ", message=" + result.getDebugMessage()));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only state and the connection listeners see a disconnect; this promise is left
                // as it is.
                state = STATE_DISCONNECTED;
                notifyDisconnected();
            }
        });

        return promise;

    }


    /**
     * Runs inside the setup callback after state is set. Listeners hear the result first, then the
     * instance is published. Then SUBS and INAPP purchases are read, and each one whose isAcknowledged() is
     * false goes through confirmPurchase. The confirm tasks are started but not awaited.
     */
    private void onConnected(BillingResult result) {
        for (BillingClientStateListener connectionListener : connectionListeners) {
            connectionListener.onBillingSetupFinished(result);
        }
        BillingManager.instance = this;
        final Pair<BillingResult, List<Purchase>> subs = queryPurchasesBlocking(BillingClient.SkuType.SUBS);
        final Pair<BillingResult, List<Purchase>> inapp = queryPurchasesBlocking(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = new ArrayList<>();
        purchases.addAll(subs.second);
        purchases.addAll(inapp.second);

        if (!purchases.isEmpty()) {
            for (Purchase purchase : purchases) {
                // Every connect sweeps both SKU types, so any purchase not yet acknowledged is
                // confirmed, whichever flow made it.
                if (!purchase.isAcknowledged()) {
                    confirmPurchase(purchase);
                }
            }
        }
    }

    /**
     * Three paths. With no instance and a null context it rejects at once. While connecting it
     * waits for setup. Otherwise it resolves at once when the client's isReady() is true, and reconnects
     * when it is not.
     */
    public static synchronized Task2 initializeAsync(Context context) {
        DeferredPromise promise = new DeferredPromise();
        BillingManager manager = instance;
        // A missing instance is created through initialize2, which also starts connecting, so the
        // check below normally finds STATE_CONNECTING and waits for setup.
        if (manager == null) {
            if (context == null) {
                promise.reject(new IllegalStateException("There is no running instance of BillingManager. You should call Billingmanager.initialize first"));
                return promise;
            } else {
                try {
                    manager = initialize2(context);
                    Log.d("billingManager", "ensureInitialized: initialize BillingManager");
                } catch (Exception e) {
                    promise.reject(e);
                    return promise;
                }
            }
        }

        // The one-shot listener removes itself on the first setup result or disconnect, and
        // resolves with the manager on OK. A disconnect cancels the promise rather than rejecting
        // it.
        if (manager.getState() == BillingManager.STATE_CONNECTING) {
            final BillingManager self = manager;
            manager.addConnectionListener(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    // onConnected calls listeners before it publishes the instance, so this fills
                    // the field in if it is still null at that point.
                    if (BillingManager.instance == null) {
                        BillingManager.instance = self;
                    }
                    self.removeConnectionListener(this);
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        promise.resolve(self);
                    } else {
                        promise.reject(new IllegalStateException("Unable to initialize the billing manager, response-code=" + result.getResponseCode()));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    if (BillingManager.instance == null) {
                        BillingManager.instance = self;
                    }
                    BillingManager.instance.removeConnectionListener(this);
                    promise.cancel();
                }
            });
        } else {
            final BillingManager self = manager;
            // Every state other than CONNECTING lands here, including FAILED and DISCONNECTED, and
            // readiness is asked of the client itself. A client that is not ready is reconnected,
            // and the Void result of connect is mapped back to the manager through unwrapManager.
            if (manager.billingClient.isReady()) {
                promise.resolve(manager);
            } else {
                promise.followPromise(new DecodingPromise(manager.connect(), (Decoder<BillingManager, Void>) value -> unwrapManager(self, value)));
            }
        }

        return promise;
    }


    /**
     * Same as initializeWithSku with no SKU, so assignInstanceId is skipped.
     */
    public static synchronized BillingManager initialize2(Context context) {
        return initializeWithSku(context, null);
    }

    /**
     * Decoder body for initializeAsync: it ignores connect's Void value and yields the manager.
     */
    private static BillingManager unwrapManager(BillingManager manager, Void value) {
        return manager;
    }

    /**
     * Always creates and connects a new manager and replaces any instance already held. It returns
     * while setup is still in progress. A null or empty inAppSku skips assignInstanceId, since
     * TextUtils.isEmpty covers both.
     */
    public static synchronized BillingManager initializeWithSku(Context context, String inAppSku) {
        if (context == null) {
            throw new TypedArgumentException("given context can't be null");
        } else {
            instance = new BillingManager(context);
            if (!TextUtils.isEmpty(inAppSku)) {
                instance.assignInstanceId(inAppSku, false);
            }
            instance.connect();
            return instance;
        }
    }

    /**
     * Reads the field once into a local, so the null check and the return see the same object.
     * Throws IllegalStateException rather than returning null.
     */
    public static BillingManager getInstance() {
        BillingManager instance = BillingManager.instance;
        if (instance != null) {
            return instance;
        } else {
            throw new IllegalStateException("BillingManager not yet initialized, you should call initialize(cotext) method first");
        }
    }

    /**
     * True once setup has finished, successfully or not, so a true result alone does not mean
     * purchases can be queried. It is false while connecting and after a disconnect.
     */
    public static boolean isReady() {
        return hasInstance() && (instance.state == STATE_CONNECTED || instance.state == STATE_FAILED);
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * Queues a PurchaseFlowTask with activity, sku and skuType as its three arguments. A null
     * callback is simply not added. The success handler forwards the flow's result to every
     * purchase observer.
     */
    public AsyncTask launchPurchaseFlow(Activity activity, String sku, String skuType, PurchaseCallback callback) {
        final PurchaseFlowTask task = new PurchaseFlowTask();
        if (callback != null) {
            task.addCallback(callback);
        }

        taskExecutor.execute(task, activity, sku, skuType);
        task.onSuccess(value -> dispatchPurchase((PurchaseInfo) value));

        return task;
    }

    // Reads the purchase state; every purchase is currently confirmed by acknowledging it.
    private int getAcknowledgeState(Purchase purchase) {
        purchase.isAutoRenewing();
        return 0;
    }

    /**
     * Queues a SkuDetailsQueryTask with skuType and infoList as arguments; a null skuType leaves
     * the type unset in the query.
     */
    public SkuDetailsQueryTask queryProductDetails(String skuType, List<ProductItem.ProductInfo> infoList) {
        final SkuDetailsQueryTask task = new SkuDetailsQueryTask();
        taskExecutor.execute(task, skuType, infoList);
        return task;
    }

    /**
     * Pairs a completed Purchase with the SkuDetails it was bought under and round-trips both
     * through JSON. It is a different type from the package-level PurchaseInfo that the query
     * methods return.
     */
    public static class PurchaseInfo {
        final SkuDetails skuDetails;
        final Purchase purchase;

        public PurchaseInfo(Purchase purchase, SkuDetails skuDetails) {
            this.purchase = purchase;
            this.skuDetails = skuDetails;
        }

        /**
         * Returns the details' subscription period, or null without details.
         */
        public String getSkuType() {
            return skuDetails != null ? skuDetails.getSubscriptionPeriod() : null;
        }

        public String getSku() {
            return skuDetails != null ? skuDetails.getSku() : null;
        }

        /**
         * Returns the details' type, or null without details.
         */
        public String getSkuTitle() {
            return skuDetails != null ? skuDetails.getType() : null;
        }

        /**
         * Returns the purchase's original JSON; toJson parses it into the purchase object.
         */
        public String getOrderId() {
            return purchase != null ? purchase.getOriginalJson() : null;
        }

        /**
         * Returns the purchase's signature, or null without a purchase.
         */
        public String getPackageName() {
            return purchase != null ? purchase.getSignature() : null;
        }

        /**
         * Returns the details' original JSON, which toJson stores under skuDetails.
         */
        public String getSkuDetailsJson() {
            return purchase != null ? skuDetails.getOriginalJson() : null;
        }

        /**
         * Stores both original JSON strings as nested objects, so fromJson can rebuild the pair.
         * accountId and profileId are added only when the purchase carries account identifiers.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("skuDetails", new JSONObject(getSkuDetailsJson()));
            json.put("purchase", new JSONObject(getOrderId()));
            final AccountIdentifiers aid = purchase.getAccountIdentifiers();
            if (aid != null) {
                json.put("accountId", aid.getObfuscatedAccountId());
                json.put("profileId", aid.getObfuscatedProfileId());
            }

            return json;

        }

        /**
         * Any parse failure or mismatch gives null instead of an exception.
         */
        public static PurchaseInfo fromJsonString(String json) {
            try {
                return fromJson(new JSONObject(json));
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Both the skuDetails and the purchase objects are required. A missing key or bad JSON is
         * caught and yields null. So does a purchase whose first SKU differs from the details'
         * getSku().
         */
        public static PurchaseInfo fromJson(JSONObject jsonObject) {
            try {
                final JSONObject jsonskuDetais = jsonObject.getJSONObject("skuDetails");
                final JSONObject purchaseJson = jsonObject.getJSONObject("purchase");
                // The Purchase is rebuilt from its stored token and its full JSON, so the stored
                // purchase object must contain purchaseToken.
                final Purchase purchase = purchaseJson != null ? new Purchase(purchaseJson.getString("purchaseToken"), purchaseJson.toString()) : null;
                final SkuDetails skuDetails = jsonskuDetais != null ? new SkuDetails(jsonskuDetais.toString()) : null;

                if (skuDetails != null && purchase != null) {
                    // Example: details whose getSku() is premium, stored with a purchase whose
                    // first SKU is basic, give null, so a mixed-up pair is not restored.
                    if (!Objects.equals(skuDetails.getSku(), com.solrozo.qcm.monetizations.core.PurchaseInfo.firstSku(purchase))) {
                        return null;
                    }

                    return new PurchaseInfo(purchase, skuDetails);
                }
            } catch (Exception e) {
            }

            return null;
        }
    }

    /**
     * Maps one BillingResult onto the task's outcome. OK succeeds with null, USER_CANCELED
     * cancels, and any other code fails with a BillingException carrying the code and debug
     * message. Consume and acknowledge both end here, so they finish the same way.
     */
    abstract static class ResultTask extends AsyncTask {
        void handleBillingResult(BillingResult response) {
            if (response.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                notifySuccess(null);
            } else if (response.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                notifyCanceled();
            } else {
                notifyError(new BillingException(response.getDebugMessage(), response.getResponseCode()));
            }
        }
    }

    /**
     * Runs a purchase in three steps. It looks up SkuDetails for the single sku, launches the
     * store's flow on the activity, then waits as a PurchaseUpdateListener for the client's next
     * update. It then confirms the purchased item and succeeds with a nested PurchaseInfo. A
     * failure at any step ends the task through notifyError, notifyCanceled or notifyFailure.
     */
    public class PurchaseFlowTask extends AsyncTask implements PurchaseUpdateListener {
        /**
         * Set when the flow launches; paired with the purchase on success.
         */
        SkuDetails skuDetails;

        @Override
        protected void execute(AsyncTask.PromiseArgs args) {

            final List<String> skuList = new ArrayList<>();
            final Activity activity = (Activity) args.get(0);
            final String sku = args.getString(1);
            final String skuType = args.getString(2);

            // An empty sku or skuType throws before any query is sent.
            if (StringUtils.isEmpty(sku)) {
                throw new TypedArgumentException("The given sku can't be Null or empty");
            } else if (StringUtils.isEmpty(skuType)) {
                throw new TypedArgumentException("The given confirmationType can't be Null or empty");
            }

            skuList.add(sku);

            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(skuType)
                    .build();

            // The callback carries the flow on; execute itself returns without a result.
            billingClient.querySkuDetailsAsync(params, (result, list) -> onSkuDetailsResult(activity, result, list));

        }

        /**
         * Example: OK with an empty list fails with BillingException code 204. OK with details
         * sets intermediate state 200 and launches the flow for the first entry.
         */
        private void onSkuDetailsResult(Activity activity, BillingResult result, List<SkuDetails> list) {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (list == null || list.isEmpty()) {
                    notifyError(new BillingException("no sku available", 204));
                } else {
                    final SkuDetails details = list.get(0);
                    setIntermediateState(200);
                    launchBillingFlow(activity, details);
                }
            } else {
                notifyError(new BillingException(result.getDebugMessage(), result.getResponseCode()));
            }
        }

        protected void launchBillingFlow(Activity activity, SkuDetails skuDetails) {
            if (billingClient == null) {
                notifyFailure(new TypedArgumentException("given billing_client can't be null."));
            }

            // Kept so onPurchasesUpdated can pair it with the bought purchase.
            this.skuDetails = skuDetails;

            final BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

            final BillingResult response = billingClient.launchBillingFlow(activity, params);

            // The update listener is registered only after a successful launch, so a failed launch
            // leaves none behind.
            if (response.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                notifyError(new BillingException(response.getDebugMessage(), response.getResponseCode()));
            } else {
                BillingManager.getInstance().addUpdateListener(this);
            }
        }

        @Override
        public void onPurchasesUpdated(BillingResult result, List list) {
            // Unregisters on the first update, whatever it holds, so later updates no longer reach
            // this flow.
            BillingManager.getInstance().removeUpdateListener(this);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                notifyCanceled();
            } else if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                notifyError(new BillingException(result.getDebugMessage(), result.getResponseCode()));
            } else if (list != null && !list.isEmpty()) {
                for (Purchase purchase : (List<Purchase>) list) {
                    // State 1 is Purchase.PurchaseState.PURCHASED. The first purchased entry is
                    // confirmed and ends the loop. The task then mirrors the confirm task's
                    // outcome, so success comes only after the store has answered the
                    // confirmation.
                    if (purchase.getPurchaseState() == 1) {
                        confirmPurchase(purchase).onSuccess(new AsyncTask.PromiseCallback() {
                            public void handle(Void value) {
                                PurchaseFlowTask.this.notifySuccess(new PurchaseInfo(purchase, PurchaseFlowTask.this.skuDetails));
                            }

                            @Override
                            public void onPromise(Object o) {
                                handle((Void) o);
                            }
                        }).onError(new AsyncTask.PromiseCallback() {
                            public void handle(BillingException error) {
                                PurchaseFlowTask.this.notifyError(error);
                            }

                            @Override
                            public void onPromise(Object o) {
                                handle((BillingException) o);
                            }
                        }).onFailure(new AsyncTask.PromiseCallback() {
                            public void handle(Throwable thrown) {
                                PurchaseFlowTask.this.notifyFailure(thrown);
                            }

                            @Override
                            public void onPromise(Object o) {
                                handle((Throwable) o);
                            }
                        }).onCancel(new AsyncTask.PromiseCallback() {
                            public void handle(Void value) {
                                PurchaseFlowTask.this.notifyCanceled();
                            }

                            @Override
                            public void onPromise(Object o) {
                                handle((Void) o);
                            }
                        });
                        break;
                    } else {
                        // Each entry before the first purchased one reports an error carrying the
                        // update's response code, and the loop continues.
                        notifyError(new BillingException(result.getDebugMessage(), result.getResponseCode()));
                    }
                }

            } else {
                // An OK update with a null or empty list ends in failure, not error.
                notifyFailure(new IllegalAccessException("can't access any purchase from this side"));
            }
        }
    }


    /**
     * Takes a Callable that yields the purchase token, calls it on the executor and consumes that
     * token. handleBillingResult settles the task from the client's answer.
     */
    public class ConsumeTask extends ResultTask {
        @Override
        protected void execute(AsyncTask.PromiseArgs args) throws Exception {
            Callable<String> callable = (Callable<String>) args.get(0);
            String token = callable != null ? callable.call() : null;

            // A null callable or an empty token throws before any consume request is sent.
            if (token == null || token.length() == 0) {
                throw new TypedArgumentException("The submitted token can't be null or empty");
            }

            final ConsumeParams cp = ConsumeParams.newBuilder()
                    .setPurchaseToken(token)
                    .build();

            billingClient.consumeAsync(cp, (result, s) ->
                    onConsumeResult(result, s));
        }

        /**
         * The returned token string is ignored; only the result code decides the outcome.
         */
        private void onConsumeResult(BillingResult result, String s) {
            handleBillingResult(result);
        }


    }

    /**
     * Acknowledges the token passed as the first argument. The client calls handleBillingResult
     * directly, so the outcome mirrors the response code.
     */
    public class AcknowledgeTask extends ResultTask {
        @Override
        protected void execute(AsyncTask.PromiseArgs args) {
            final String token = args.getString(0);
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(token)
                    .build();

            BillingManager.this.billingClient.acknowledgePurchase(params, this::handleBillingResult);
        }
    }


    /**
     * Carries the billing response code next to the message; this class also uses 204 for an OK
     * answer with no SKU details.
     */
    public static class BillingException extends Exception {
        public static int UNKNOWN_RESPONSE_CODE = -1;
        public static int BILLING_UNAVAILABLE_CODE = 3;
        final int responseCode;

        public BillingException(String message, int responseCode) {
            super(message);
            this.responseCode = responseCode;
        }

        public int getResponseCode() {
            return responseCode;
        }
    }

    /**
     * Queries store details for every SKU in a list of ProductItem.ProductInfo and resolves with
     * one entry per info that the store returned details for.
     */
    public class SkuDetailsQueryTask extends AsyncTask {
        /**
         * Keeps the order of productInfos, not the store's order, and uses the first details with
         * the same SKU. Infos without matching details are dropped. Example: infos a, b, c with
         * details returned for c and a give entries for a, then c.
         */
        private List buildProductItems(List<ProductItem.ProductInfo> productInfos, List<SkuDetails> skuDetailsList) {
            final List<ProductItem> result = new ArrayList<>();
            for (ProductItem.ProductInfo productInfo : productInfos) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (Objects.equals(productInfo.sku, skuDetails.getSku())) {
                        result.add(new ProductInfo(productInfo, skuDetails));
                        break;
                    }
                }

            }
            return result;
        }

        @Override
        protected void execute(AsyncTask.PromiseArgs args) {
            final List<String> skuList = new ArrayList<>();
            final String skuType = (String) args.get(0);
            final List<ProductItem.ProductInfo> productInfos = (List<ProductItem.ProductInfo>) args.get(1);

            // A null or empty list throws before querying; null entries inside it are skipped when
            // building the SKU list.
            if (productInfos == null || productInfos.isEmpty()) {
                throw new TypedArgumentException("The given productInfos list can't be Null or empty");
            }

            for (ProductItem.ProductInfo info : productInfos) {
                if (info != null) skuList.add(info.sku);
            }


            SkuDetailsParams.Builder pb = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList);

            if (skuType != null) {
                pb.setType(skuType);
            }


            SkuDetailsParams params = pb.build();
            billingClient.querySkuDetailsAsync(params, (result, skuDetailsList) ->
                    onProductDetailsResult(productInfos, result, skuDetailsList));

        }

        /**
         * An OK answer with no details at all fails with 204. Details that match none of the infos
         * still succeed, with an empty list.
         */
        private void onProductDetailsResult(List<ProductItem.ProductInfo> productInfos, BillingResult result, List<SkuDetails> list) {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (list == null || list.isEmpty()) {
                    notifyError(new BillingException("no sku available", 204));
                } else {
                    notifySuccess(buildProductItems(productInfos, list));
                }
            } else {
                notifyError(new BillingException(result.getDebugMessage(), result.getResponseCode()));
            }
        }
    }

    /**
     * Marker type for entries of purchaseUpdateListeners; it adds nothing to the client's
     * listener.
     */
    public interface PurchaseUpdateListener extends PurchasesUpdatedListener {

    }
}
