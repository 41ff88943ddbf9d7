package com.solrozo.qcm.monetizations.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.analytics.AppUtils;
import app.cache.BackgroundTask;
import app.cache.ButtonSpec;
import app.cache.DeferredPromise;
import app.exception.TypedArgumentException;
import app.promise.Task2;

import async.AsyncTask;
import async.CacheFactory;
import async.ObjectCache;


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import functions.SortOrder;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import tasks.CancelableTask;
import worker.WorkerTask;

@SuppressWarnings({"JavaDoc", "unused", "ConditionCoveredByFurtherCondition", "DuplicateExpressions"})
public class LicenceManager extends SecureStorage implements BillingManager.PurchaseEventListener {

    /**
     * The time key of the last query of the purchase history.
     * The purchase history is only queried after a well-defined time.
     */
    protected static final String KEY_LAST_PURCHASE_RECORD_QUERY_TIME = "last_purchase_record_query_time";
    /**
     * The key for the last known activation licence of the user
     */
    public static final String KEY_LAST_KNOWN_ACTIVATION_LICENCE = "lst_knw_alc";

    /**
     * Initialization isn't started
     */
    public static int STATUS_NONE = 0;
    /**
     * Initialization is in progress
     */
    public static int STATUS_INITIALIZING = 1;
    /**
     * The initialization is finished, the licence fetch succeeded
     */
    public static int STATUS_ACTIVE = 2;
    /**
     * The initialization is finished, the licence fetch failed
     */
    public static int STATUS_INACTIVE = 3;

    /* *************
     *  CONSTANTS  *
     **************/
    // Storage name
    public static String STORE_NAME = "licence_manager";
    // Key for licence storage
    private static final String KEY_LICENCE_PREFIX = "llc_";
    // Key prefix for the stored purchase info
    private static final String KEY_INSTANCE_PREFIX = "p_sk_b_";

    // the singleton instance
    static LicenceManager INSTANCE;

    // the licence resolver
    LicenceResolver resolver;

    // The primary license
    Subscription primaryLicence;
    // The consumable licence
    Subscription consumableLicence;
    // The subscription licence
    Subscription subscriptionLicence;
    // The trial licence
    Subscription trialLicence;

    // In-memory copy of the last known activation licence. It is filled from the store or by state
    // updates.
    Subscription lastKnownLicence;

    // The registered licence listeners.
    final ConcurrentLinkedQueue listeners = new ConcurrentLinkedQueue<>();
    // The status of the instance.
    int status = STATUS_NONE;

    private LicenceManager(Context context) {
        super(context, STORE_NAME);
    }

    // The type only picks the storage key. In memory, the consumable slot is cleared whatever the
    // type, and the primary licence is dropped only when it is that same object.
    private boolean removeLicence(String type) {
        // remove the licence
        if (consumableLicence == primaryLicence) {
            primaryLicence = null;
        }
        consumableLicence = null;
        // clear the storage
        return putSafe(KEY_LICENCE_PREFIX + type, null);
    }

    // For example, instance id "42" with key "fetch_licences" gives
    // "licence_manager:fetch_licences:42".
    private String buildStoreKey(String key) {
        return STORE_NAME + ":" + key + ":" + getInstanceId();
    }

    // Waits briefly for billing, then collects the activation and trial licences into a map keyed
    // by type. An absent entry means no such licence.
    private class LicenceFetchTask extends WorkerTask<HashMap> {

        @Override
        protected HashMap doInBackground(AsyncTask.PromiseArgs args) throws InterruptedException {
            BillingManager billing = BillingManager.getInstance();
            // The fetch waits only while billing is disconnected or connecting. In any other state
            // it reads the licences at once.
            if (billing.getState() == BillingManager.STATE_DISCONNECTED ||
                    billing.getState() == BillingManager.STATE_CONNECTING) {
                final CountDownLatch latch = new CountDownLatch(1);
                billing.addConnectionListener(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult result) {
                        latch.countDown();
                        billing.removeConnectionListener(this);
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // nothing to do while waiting for the connection
                    }
                });
                // The wait lasts at most 7 seconds and its result is ignored, so after a timeout
                // the licences are read with billing still unconnected.
                latch.await(7, TimeUnit.SECONDS);
            }

            HashMap result = new HashMap();
            // get the activation licence
            Subscription activation = LicenceManager.this.getActiveLicence();
            // get the trial licence
            Subscription trial = LicenceManager.this.getTrialLicence();
            if (activation != null) {
                result.put(Subscription.TYPE_ACTIVATION, activation);
            }
            if (trial != null) {
                result.put(Subscription.TYPE_TRIAL, trial);
            }
            return result;
        }
    }

    // Builds a licence from a purchase, with its expiry derived from the product period. Returns
    // null when no expiry can be derived, the consumable has expired, or anything fails.
    private Subscription createLicenceFromPurchase(PurchaseInfo info, String target) {
        try {
            String licenceType = info.getTag();
            // The stored purchase info is looked up under "p_sk_b_" plus the signed decimal hash
            // of the developer payload, so a negative hash puts a minus sign in the key.
            BillingManager.PurchaseInfo purchaseInfo = BillingManager.PurchaseInfo.fromJsonString(getString2(KEY_INSTANCE_PREFIX + (info.getDeveloperPayload().hashCode())));
            String productId = purchaseInfo != null ? purchaseInfo.getSkuType() : null;
            if (productId == null && this.resolver != null) {
                // The resolver is consulted only when no stored purchase info gives a product id.
                ResolvedLicence resolvedLicence = this.resolver.resolveLicence(info.getTag(), info.getSku());
                if (resolvedLicence != null) {
                    productId = resolvedLicence.getProductId();
                }
            }
            GregorianCalendar calendar = null;
            if (productId != null) {
                // Build the purchase time
                calendar = new GregorianCalendar();
                calendar.setTime(new Date(info.getPurchaseTime()));

                // compute the expiration time
                ButtonSpec<Integer, Integer, Integer> spec = AppUtils.parsePeriodOrDefault(productId, null);
                // When the period can't be parsed, the calendar keeps the purchase time, so
                // expiresAt equals the purchase time.
                if (spec != null) {
                    if (spec.first != null && spec.first > 0) {
                        // The period is added as years, then months, then days, and the order
                        // changes the result. For a purchase on 31 January with one month and one
                        // day, the month step clamps to 28 February (or 29 in a leap year), and
                        // the day step then moves it to 1 March. Null or non-positive parts are
                        // skipped.
                        calendar.add(Calendar.YEAR, spec.first);
                    }
                    if (spec.second != null && spec.second > 0) {
                        calendar.add(Calendar.MONTH, spec.second);
                    }
                    if (spec.third != null && spec.third > 0) {
                        calendar.add(Calendar.DAY_OF_YEAR, spec.third);
                    }
                }
            } else if (BillingClient.SkuType.INAPP.equals(licenceType)) {
                // An in-app purchase without a known period never expires.
                return Subscription.ofPurchase(info, target, Long.MAX_VALUE);
            }
            // The calendar is null only when no product id was found and the type is not INAPP,
            // for example a SUBS purchase with no stored info and no resolver match.
            if (calendar == null) {
                return null;
            }
            long expiresAt = calendar.getTimeInMillis();
            if (BillingClient.SkuType.SUBS.equals(licenceType)) {
                return Subscription.ofPurchase(info, target, expiresAt);
            } else {
                Subscription subscription = Subscription.create(info, target, expiresAt, "consumable");
                if (subscription != null && subscription.isExpired()) {
                    // One consume task per sku is kept in the executor store, so repeated lookups
                    // of the same expired purchase don't start a second consumption.
                    final String key = "pid_consumption_sku_" + info.getSku();
                    // expired licence, we consume it
                    BillingManager manager = BillingManager.getInstance();
                    if (!manager.taskExecutor.getStore().contains(key)) {
                        BillingManager.ConsumeTask task = manager.consumePurchase(info, null);
                        try {
                            manager.taskExecutor.getStore().put(key, task);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // An expired consumable yields null right away, even while its consumption is
                    // still pending.
                    return null;
                }
                return subscription;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // An activation subscription wins over an activation in-app purchase. Returns null when none
    // is found or the lookup throws.
    private PurchaseInfo findActivationPurchase() {
        try {
            PurchaseInfo purchaseInfo = BillingManager.getInstance().getFirstPurchase(BillingClient.SkuType.SUBS, new SortOrder<String>() {
                @Override
                public boolean apply(String sku) {
                    return sku.startsWith("activation_subscription");
                }
            });
            if (purchaseInfo != null) {
                return purchaseInfo;
            }
            List<PurchaseInfo> purchases = BillingManager.getInstance().getFilteredPurchases(BillingClient.SkuType.INAPP, new SortOrder<String>(){
                @Override
                public boolean apply(String sku) {
                    return sku.startsWith("one_time_activation_licence")
                            || sku.startsWith("activation_single_purchase");
                }
            });
            if (!purchases.isEmpty()) {
                if (purchases.size() > 1) {
                    Collections.sort(purchases, new Comparator<PurchaseInfo>() {
                        int compareInfos(PurchaseInfo info1, PurchaseInfo info2) {
                            // One-time activation entries sort ahead of single-purchase ones, so
                            // get(0) prefers them.
                            return info1.getSku().startsWith("one_time_activation_licence") ? -1 : 1;
                        }

                        @Override
                        public int compare(PurchaseInfo info1, PurchaseInfo info2) {
                            return compareInfos(info1, info2);
                        }
                    });
                }

                return purchases.get(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * the singleton instance
     *
     * @return the singleton instance, null if not initialized
     */
    public static LicenceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Initialize the LicenceManager.
     *
     * @param context the context to use to initialize the manager
     * @param id optional instance id to assign, ignored if empty
     * @return the LicenceManager initialized
     */
    public static LicenceManager initialize3(Context context, String id) {
        if (context == null) {
            throw new TypedArgumentException("given context can't be null");
        }
        // An instance that exists but is not ready yet (status NONE or INITIALIZING) is silently
        // replaced by a new one.
        if (INSTANCE != null && isReady()) {
            throw new IllegalStateException("The LicenceManager is already initialized, you should call getInstance() first.");
        }
        // The instance id must be assigned before setUp, because the fetch task is cached under a
        // key that includes getInstanceId().
        INSTANCE = new LicenceManager(context);
        if (!TextUtils.isEmpty(id)) {
            // assign our instance id
            INSTANCE.assignInstanceId(id, false);
        }
        INSTANCE.setUp();
        return INSTANCE;
    }

    // Registers for purchase events, restores the last known licence in the background and starts
    // the licence fetch.
    private void setUp() {
        // isReady() stays false until the fetch callback sets ACTIVE or INACTIVE.
        status = STATUS_INITIALIZING;
        final BillingManager billingManager = BillingManager.getInstance();
        billingManager.addPurchaseObserver(this);
        // restore the last known licence from query
        CacheFactory.getInstance().execute(new CancelableTask() {
            @Override
            protected void execute(AsyncTask.PromiseArgs args) {
                // We query the last known licence based on the activation purchase found in the purchase history.
                if (LicenceManager.this.contains(KEY_LAST_KNOWN_ACTIVATION_LICENCE)) {
                    complete(LicenceManager.this.getLastKnownLicence());
                    return;
                }
                final long lastQueryTime = LicenceManager.this.getLong(KEY_LAST_PURCHASE_RECORD_QUERY_TIME);
                // make sure more than a minute has elapsed since the last query
                if (System.currentTimeMillis() - lastQueryTime > 60 * 1000) {
                    billingManager.queryPurchaseHistory(BillingClient.SkuType.SUBS, BillingClient.SkuType.INAPP).onSuccess(new AsyncTask.PromiseCallback<List<PurchaseRecord>>() {
                        @Override
                        public void onPromise(List<PurchaseRecord> purchaseRecords) {
                            Subscription licence = null;
                            try {
                                // The first record in list order with an activation sku decides.
                                // The loop stops there even when no licence could be built from
                                // it.
                                for (PurchaseRecord record : purchaseRecords) {
                                    if (record.getFirstSku() != null
                                            && (record.getFirstSku().startsWith("one_time_activation_licence")
                                            || record.getFirstSku().startsWith("activation_subscription")
                                            || record.getFirstSku().startsWith("activation_single_purchase"))) {
                                        // we find the first activation
                                        licence = createLicenceFromPurchase(record.toPurchase(), Subscription.TYPE_ACTIVATION);
                                        if (licence != null) {
                                            LicenceManager.this.putAsync(KEY_LAST_KNOWN_ACTIVATION_LICENCE, licence);
                                        }
                                        break;
                                    }
                                }
                                complete(licence);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                fail(ex);
                            } finally {
                                LicenceManager.this.putAsync(KEY_LAST_PURCHASE_RECORD_QUERY_TIME, System.currentTimeMillis());
                            }
                            Log.d(STORE_NAME, "getLastKnowActivationLicence process completed");
                        }
                    });
                } else {
                    LicenceManager.this.putAsync(KEY_LAST_PURCHASE_RECORD_QUERY_TIME, System.currentTimeMillis());
                    complete(LicenceManager.this.getLastKnownLicence());
                }
            }
        });
        // get the active licence
        loadLicenceFetch();
    }

    // One fetch task per instance id. When the cache rejects the put because the key is taken, the
    // cached task is reused, so a forced refresh may return a task that already ran.
    private LicenceFetchTask fetchLicences() {
        String key = buildStoreKey("fetch_licences");
        LicenceFetchTask task = null;
        try {
            task = new LicenceFetchTask();
            CacheFactory.getInstance().put(key, task);
        } catch (ObjectCache.CacheException ex) {
            task = (LicenceFetchTask)CacheFactory.getInstance().get(key, LicenceFetchTask.class);
        }
        // Each call adds another callback, so a reused task runs every callback registered on it.
        task.addCallback(new AsyncTask.PromiseCallback<AsyncTask<HashMap>>() {
            @Override
            public void onPromise(AsyncTask<HashMap> task) {
                HashMap licences = null;
                if (task.getResult() != null) {
                    licences = task.getResult();
                }
                if (licences != null) {
                    LicenceManager.this.primaryLicence = (Subscription) licences.get(Subscription.TYPE_ACTIVATION);
                    LicenceManager.this.trialLicence = (Subscription) licences.get(Subscription.TYPE_TRIAL);
                    if (LicenceManager.this.primaryLicence != null) {
                        // SUBS and INAPP licences fill the subscription slot, "consumable" and
                        // "rewarded" ones the consumable slot. Other types are kept only as
                        // primary.
                        if (BillingClient.SkuType.SUBS.equals(LicenceManager.this.primaryLicence.type)
                                || BillingClient.SkuType.INAPP.equals(LicenceManager.this.primaryLicence.type)) {
                            LicenceManager.this.subscriptionLicence = LicenceManager.this.primaryLicence;
                        } else if ("consumable".equals(LicenceManager.this.primaryLicence.type)
                                || "rewarded".equals(LicenceManager.this.primaryLicence.type)) {
                            LicenceManager.this.consumableLicence = LicenceManager.this.primaryLicence;
                        }
                    }
                }
                // The status depends only on task success. A successful fetch with no licences
                // still counts as ACTIVE.
                LicenceManager.this.status = task.isSuccessful() ? STATUS_ACTIVE : STATUS_INACTIVE;
            }
        });
        return task;
    }

    /**
     * Check if the manager is ready
     *
     * @return true if the manager is ready false otherwise.
     */
    public static boolean isReady() {
        return INSTANCE != null && (INSTANCE.status == STATUS_ACTIVE || INSTANCE.status == STATUS_INACTIVE);
    }

    /**
     * Check if the singleton instance is initialized
     *
     * @return true if the manager has an instance, false otherwise.
     */
    public static boolean hasInstance() {
        return INSTANCE != null;
    }

    private void onLicencesFetched(Subscription licence, HashMap result) {
        notifyListeners(licence);
    }

    private void completeStore(final DeferredPromise promise, final Subscription licence, Void result) {
        // A stored licence is followed by a forced refetch. Listeners receive the stored licence
        // only after that refetch succeeds.
        promise.followPromise(this.fetchLicence(true).onSuccess(licences -> LicenceManager.this.onLicencesFetched(licence, (HashMap) licences)));
    }

    private static void failStore(DeferredPromise promise, Throwable result) {
        promise.reject(result);
    }

    private BackgroundTask<HashMap> fetchLicence(boolean update) {
        // The cached trial and primary licences are cleared first, so the next getters rebuild
        // them instead of returning stale values.
        trialLicence = null;
        primaryLicence = null;
        if (update) {
            return new BackgroundTask<>(fetchLicences());
        } else {
            return loadLicenceFetch();
        }
    }

    /**
     * Load the stored licence for the given target.
     *
     * @param productId the target of the stored licence
     * @return the stored licence if found, null otherwise
     */
    private synchronized Subscription loadStoredLicence(String productId) {
        String key = KEY_LICENCE_PREFIX + productId;
        try {
            // A missing key returns null and leaves the store untouched. A key that reads back as
            // null is erased.
            if (!contains(key)) {
                return null;
            }
            Subscription licence = (Subscription) getValue(key, Subscription.class);
            if (licence == null) {
                putAsync(key, null);
            }
            return licence;
        } catch (Exception ex) {
            // remove the unreadable stored licence
            putAsync(key, null);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * notify all listeners
     *
     * @param licence the changed licence, may be null
     */
    void notifyListeners(Subscription licence) {
        if (!listeners.isEmpty()) {
            // Iterating a ConcurrentLinkedQueue tolerates listeners being added or removed during
            // notification.
            for (LicenceListener listener : (ConcurrentLinkedQueue<LicenceListener>)listeners) {
                listener.onLicenceChanged(licence);
            }
        }
    }

    /* ******************
     * Asynchronous calls
     ********************/

    /**
     * Retrieve the background task that run the license fetch.
     * A fetch task already cached under the store key is reused.
     *
     * @return the background task that fetch the license.
     */
    public BackgroundTask<HashMap> loadLicenceFetch() {
        String key = buildStoreKey("fetch_licences");
        if (CacheFactory.getInstance().contains(key)) {
            return new BackgroundTask<>(CacheFactory.getInstance().get(key, LicenceFetchTask.class));
        } else {
            return new BackgroundTask<>(fetchLicences());
        }
    }

    /**
     * Get the active licence.
     *
     * @return the active licence if any, null otherwise
     */
    public synchronized Subscription getActiveLicence() {
        // reuse the primary licence while it is valid
        if (primaryLicence == null || (primaryLicence.isExpired() && !primaryLicence.isInGrace())) {
            // try get from subscription
            primaryLicence = getSubscriptionLicence();
            if (primaryLicence == null) {
                primaryLicence = getConsumableLicence();
            }
        } else {
            return primaryLicence;
        }
        if (primaryLicence != null) {
            // Every rebuilt non-null licence is also saved as the last known activation licence.
            putAsync(KEY_LAST_KNOWN_ACTIVATION_LICENCE, primaryLicence);
        }
        return primaryLicence;
    }

    /**
     * Get the active product Id.
     *
     * @return The active product Id, or null if none
     */
    public String getActiveSku() {
        Subscription current = getActiveLicence();
        return  current != null ? current.sku : null;
    }

    /**
     * Get the active product Type.
     *
     * @return The active product Type, or null if none
     */
    public String getActiveType() {
        Subscription current = getActiveLicence();
        return current != null ? current.type : null;
    }

    /**
     * Retrieve the current license.
     *
     * @return the current license, either the permanent or the trial license
     */
    public Subscription getCurrentSubscription() {
        return getCurrentLicence();
    }

    /** Records a new state (type) for the last known activation licence (see updateLicenceState). */
    public Task2 markType(String type) {
        return updateLicenceState(type);
    }

    public synchronized Subscription getCurrentLicence() {
        Subscription licence = getActiveLicence();
        if (licence != null) {
            return licence;
        }
        Subscription trial = getTrialLicence();
        // A trial counts only while it is not expired or is in grace.
        return trial == null || (trial.isExpired() && !trial.isInGrace()) ? null : trial;
    }

    /**
     * Retrieve the last known activation licence, it can be expired or valid at this point.
     *
     * @return the primary licence, the last known activation licence or null.
     */
    public synchronized Subscription getLastKnownLicence() {
        // The in-memory primary licence wins over the cached last-known copy, and both win over
        // the store.
        Subscription result = primaryLicence != null ? primaryLicence : lastKnownLicence != null ? lastKnownLicence : null;
        if (result == null) {
            // try restore from store
           try {
               if (contains(KEY_LAST_KNOWN_ACTIVATION_LICENCE)) {
                   lastKnownLicence = result = (Subscription) getValue(KEY_LAST_KNOWN_ACTIVATION_LICENCE, Subscription.class);
               }
           } catch (Exception ex) {
               ex.printStackTrace();
           }
        }
        return result;
    }

    /**
     * Get the subscription licence.
     *
     * @return The subscription licence, null otherwise.
     */
    public synchronized Subscription getSubscriptionLicence() {
        if (subscriptionLicence == null || (subscriptionLicence.isExpired() && !subscriptionLicence.isInGrace())) {
            // try find the purchase record of the activation
            PurchaseInfo activationPurchase = findActivationPurchase();
            if (activationPurchase != null) {
                subscriptionLicence = createLicenceFromPurchase(activationPurchase, Subscription.TYPE_ACTIVATION);
            } else {
                return null;
            }
        }
        return subscriptionLicence;
    }

    /**
     * Get the consumable licence.
     *
     * @return The consumable licence, null otherwise.
     */
    public synchronized Subscription getConsumableLicence() {
        if (consumableLicence == null || (consumableLicence.isExpired() && !consumableLicence.isInGrace())) {
            consumableLicence = loadStoredLicence(Subscription.TYPE_ACTIVATION);
            if (consumableLicence != null) {
                // A stored licence that is past expiry or targets anything other than activation
                // is erased, and listeners are notified through clearLicence.
                if (consumableLicence.isExpired() || !Objects.equals(consumableLicence.target, Subscription.TYPE_ACTIVATION)) {
                    clearLicence(Subscription.TYPE_ACTIVATION);
                    return null;
                }
            } else {
                return null;
            }
        }
        return consumableLicence;
    }

    /**
     * Get the status of the manager.
     *
     * @return The status of the manager.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Retrieve or create a trial licence
     *
     * @return the trial licence if any, null otherwise
     */
    public synchronized Subscription getTrialLicence() {
        // reuse the trial licence while it is not expired
        if (trialLicence == null || trialLicence.isExpired()) {
            // Create the trial licence from TrialManager, if valid info is provided
            TrialManager manager = TrialManager.getInstance();
            // No trial is built without TrialManager info, or while it needs a sync.
            if (manager == null || !manager.hasInfo() || manager.needsSync()) {
                return null;
            }
            // get the duration
            int days = manager.getDurationDays();
            trialLicence = new Subscription(
                    /*target*/ Subscription.TYPE_ACTIVATION,
                    /*type*/ Subscription.TYPE_TRIAL,
                    /*sku*/    "P"+days+"D",
                    /*signature*/ manager.getSignature(),
                    /*autoRenewal*/ false,
                    /*createdAt*/ manager.getStartTime(),
                    /*expiresAt*/ manager.getExpirationTime(),
                    /*inGrace*/ false) {
                /**
                 * Get the remaining time of the trial licence.
                 *
                 * @return the remaining time, or 0 once it has elapsed.
                 */
                @Override
                public long getRemaining(TimeUnit unit) {
                    // The remaining time is measured from the last touch time, not the clock. With
                    // expiresAt 1000 and a last touch at 400, 600 ms remain.
                    long r = this.expiresAt - manager.getLastTouchTime();
                    if (r <= 0) {
                        return 0;
                    }
                    return unit.convert(r, TimeUnit.MILLISECONDS);
                }

                @Override
                public boolean isExpired() {
                    // Trial expiry follows the TrialManager sync flag, not expiresAt.
                    return manager.needsSync();
                }

                @Override
                public String toString() {
                    return new Subscription(this).toString();
                }
            };
        }
        return trialLicence;
    }

    /**
     * Check if an active license is available.
     *
     * @return true if an active license is available, false otherwise.
     */
    public synchronized boolean hasActiveLicence() {
        return getActiveLicence() != null;
    }

    /**
     * Check if a current license, active or trial, is available.
     *
     * @return true if a current license is available, false otherwise.
     */
    public synchronized boolean hasCurrentLicence() {
        return getCurrentLicence() != null;
    }

    /**
     * Check if the manager has a last known activation licence
     *
     * @return true if a last known activation licence is cached or stored.
     */
    public boolean hasKnownLicence() {
        return lastKnownLicence != null || contains(KEY_LAST_KNOWN_ACTIVATION_LICENCE);
    }

    /**
     * Whether a licence is waiting to become active: one is known, not expired, but not active
     * (HomeActivity2 then opens the purchase screen rather than the offer).
     */
    public synchronized boolean hasPendingLicence() {
        Subscription known = getLastKnownLicence();
        return known != null && !known.isExpired() && !hasActiveLicence();
    }

    @Override
    public void onPurchased(BillingManager.PurchaseInfo ownedItem) {
        // persist the purchase info
        if (ownedItem != null) {
            // This key hashes the package name, while createLicenceFromPurchase hashes the
            // developer payload.
            String key = KEY_INSTANCE_PREFIX + (ownedItem.getPackageName().hashCode());
            try {
                putSafe(key, ownedItem.toJson().toString());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            Subscription current = LicenceManager.this.getCurrentLicence();
            // Listeners hear about a purchase only when its sku matches the current primary
            // licence. They receive the current licence, which may be the trial.
            if (primaryLicence != null && Objects.equals(primaryLicence.sku, ownedItem.getSku())) {
                LicenceManager.this.notifyListeners(current);
            }
        }
    }

    /**
     * Refresh the licence
     *
     * @return the licence refresh task
     */
    public BackgroundTask<HashMap> refreshLicence() {
        return this.fetchLicence(true);
    }

    /**
     * add a listener to the manager
     * @param listener the listener
     * @return true if the listener has been added, false otherwise
     */
    public boolean addListener(LicenceListener listener) {
        // Duplicate and null listeners are rejected.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            return true;
        }
        return false;
    }

    /**
     * Store the given license.
     *
     * @param licence the licence to store
     * @return the promise holding the operations
     */
    public synchronized Task2 storeLicence(Subscription licence) {
        final DeferredPromise promise = new DeferredPromise();
        if (licence == null) {
            promise.reject(new TypedArgumentException("The submitted licence can't be Null."));
            return promise;
        } else if (licence.isExpired() && !licence.isInGrace()) {
            promise.reject(new TypedArgumentException("The submitted licence can't be expired.", licence, null));
            return promise;
        }
        final Subscription subscription = licence;
        // store the licence in place of the previous one
        putAsync(KEY_LICENCE_PREFIX + Subscription.TYPE_ACTIVATION, licence)
                .onSuccess(value -> completeStore(promise, subscription, (Void) value))
                .onError(value -> failStore(promise, (Throwable) value));
        return promise;
    }

    /**
     * Create and store the given licences
     *
     * @param target the target of the licence
     * @param type the type of the licence
     * @param sku the licence targeted product sku
     * @param expiresAt the expiration time of the licence
     * @param extras optional extra data may be null
     * @return a task for storing the licence
     */
    public synchronized Task2 createAndStoreLicence(String target, String type, String sku, long expiresAt, HashMap extras) {
        // create the licence
        Subscription licence = new Subscription(
                /*target*/ target,
                /*type*/ type,
                /*sku*/ sku,
                /*signature*/ target+":"+this.getInstanceId(),
                /*autoRenewal*/false,
                /*createdAt*/System.currentTimeMillis(),
                /*expiresAt*/expiresAt,
                /*inGrace*/false,
                /*extras*/extras);
        // store the licence
        return storeLicence(licence);
    }

    /**
     * create and store the given licence
     *
     * @param target the target of the licence
     * @param type the type of the licence
     * @param sku the licence targeted product sku
     * @param expiresAt the expiration date of the licence
     * @param extras optional extra data may be null
     * @return a task for storing the licence
     */
    public synchronized Task2 createAndStoreLicenceAt(String target, String type, String sku, Date expiresAt, HashMap extras) {
        // A null expiresAt throws a NullPointerException here.
        return createAndStoreLicence(target, type, sku, expiresAt.getTime(), extras);
    }

    /**
     * Revoke the current licence.
     *
     * @return the revocation task
     */
    public Task2 revokeLicence() {
        // A null state skips the last-known update but still resets the licences and notifies
        // listeners with null.
        return this.updateLicenceState(null);
    }

    /**
     * Update the current licence and consume it when needed.
     *
     * @param state the new state of the licence
     * @return the task notifying the state
     */
    public Task2 updateLicenceState(final String state) {
        return this.updateLicenceStateWithExtras(state, null);
    }

    /**
     * Update the current licence and consume it when needed.
     *
     * @param state the new state of the licence
     * @param extras the extra data to add or update to the licence
     * @return the task notifying the state
     */
    public Task2 updateLicenceStateWithExtras(final String state, final HashMap extras) {
        final DeferredPromise promise = new DeferredPromise();
        try {
            // ensure we reset the trial licence
            TrialManager.getInstance().clear();
            removeLicence(Subscription.TYPE_ACTIVATION);

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // create a new licence based on the previous licence by changing the state property
                    if (state != null && primaryLicence != null) {
                        HashMap<String, Object> newExtras;
                        if (primaryLicence.extras == null) {
                            newExtras = new HashMap<>();
                        } else {
                            // The extras are copied, so the previous licence's map is left
                            // unchanged.
                            newExtras = new HashMap<>(primaryLicence.extras);
                        }
                        newExtras.put("state", state);
                        newExtras.put("lastModifiedAt", System.currentTimeMillis());
                        // Caller extras are applied last, so they can override "state" and
                        // "lastModifiedAt".
                        if (extras != null) newExtras.putAll(extras);
                        Subscription subscription = new Subscription(
                                /*target*/primaryLicence.target,
                                /*type*/ primaryLicence.type,
                                /*sku*/ primaryLicence.sku,
                                /*signature*/ primaryLicence.signature,
                                /*autoRenewal*/ primaryLicence.autoRenewal,
                                /*createdAt*/ primaryLicence.createdAt,
                                /*expiresAt*/ primaryLicence.expiresAt,
                                /*inGrace*/ primaryLicence.inGrace,
                                /*extras*/ newExtras);
                        // update the store
                        lastKnownLicence = subscription;
                        putAsync(KEY_LAST_KNOWN_ACTIVATION_LICENCE, subscription);
                    }

                    // reset values
                    consumableLicence = null;
                    subscriptionLicence = null;
                    trialLicence = null;
                    primaryLicence = null;

                    notifyListeners(null);
                    promise.resolveNull();
                }
            };

            if (subscriptionLicence != null) {
                // Only these three states consume the purchase first. If consumption fails, the
                // promise is rejected and the reset below never runs. Any other state resets at
                // once.
                if ("refunded".equals(state)
                        || "fraud".equals(state)
                        || "system".equals(state)
                ) {
                    BillingManager billingManager = BillingManager.getInstance();
                    // consume the purchase behind the subscription licence before resetting
                    billingManager.consumeInAppPurchase(subscriptionLicence.sku, null)
                            .onSuccess(new AsyncTask.PromiseCallback<Void>() {
                                @Override
                                public void onPromise(Void result) {
                                    runnable.run();
                                }
                            })
                            .onFailure(new AsyncTask.PromiseCallback<Throwable>() {
                                @Override
                                public void onPromise(Throwable error) {
                                    promise.reject(error);
                                }
                            })
                            .onCancel(new AsyncTask.PromiseCallback<Void>() {
                                @Override
                                public void onPromise(Void result) {
                                    promise.cancel();
                                }
                            });
                } else {
                    runnable.run();
                }
            } else {
                runnable.run();
            }
        } catch (Exception e) {
            promise.reject(e);
        }
        return promise;
    }

    /**
     * Update the current subscription and acknowledge the update.
     *
     * @param state the new state of the subscription
     * @param extras the extra data to add or update to the subscription
     * @return the task notifying the state
     */
    public Task2 updateSubscriptionState(final String state, final HashMap extras) {
        // Unlike updateLicenceStateWithExtras, this path leaves the trial, the stored licence and
        // the primary and consumable fields alone. Only subscriptionLicence is reset, but
        // listeners still receive null.
        final DeferredPromise promise = new DeferredPromise();
        try {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // create a new licence based on the previous licence by changing the state property
                    if (state != null && subscriptionLicence != null) {
                        HashMap<String, Object> newExtras;
                        if (subscriptionLicence.extras == null) {
                            newExtras = new HashMap<>();
                        } else {
                            newExtras = new HashMap<>(subscriptionLicence.extras);
                        }
                        newExtras.put("state", state);
                        newExtras.put("lastModifiedAt", System.currentTimeMillis());
                        if (extras != null) newExtras.putAll(extras);
                        Subscription subscription = new Subscription(
                                /*target*/subscriptionLicence.target,
                                /*type*/ subscriptionLicence.type,
                                /*sku*/ subscriptionLicence.sku,
                                /*signature*/ subscriptionLicence.signature,
                                /*autoRenewal*/ subscriptionLicence.autoRenewal,
                                /*createdAt*/ subscriptionLicence.createdAt,
                                /*expiresAt*/ subscriptionLicence.expiresAt,
                                /*inGrace*/ subscriptionLicence.inGrace,
                                /*extras*/ newExtras);
                        // update the store
                        lastKnownLicence = subscription;
                        putAsync(KEY_LAST_KNOWN_ACTIVATION_LICENCE, subscription);
                    }

                    // reset values
                    subscriptionLicence = null;

                    notifyListeners(null);
                    promise.resolveNull();
                }
            };

            if (subscriptionLicence != null) {
                if ("refunded".equals(state)
                        || "fraud".equals(state)
                        || "system".equals(state)
                ) {
                    BillingManager billingManager = BillingManager.getInstance();
                    // consume the purchase behind the subscription licence before resetting
                    billingManager.consumeInAppPurchase(subscriptionLicence.sku, null)
                            .onSuccess(new AsyncTask.PromiseCallback<Void>() {
                                @Override
                                public void onPromise(Void result) {
                                    runnable.run();
                                }
                            })
                            .onFailure(new AsyncTask.PromiseCallback<Throwable>() {
                                @Override
                                public void onPromise(Throwable error) {
                                    promise.reject(error);
                                }
                            })
                            .onCancel(new AsyncTask.PromiseCallback<Void>() {
                                @Override
                                public void onPromise(Void result) {
                                    promise.cancel();
                                }
                            });
                } else {
                    runnable.run();
                }
            } else {
                runnable.run();
            }
        } catch (Exception e) {
            promise.reject(e);
        }
        return promise;
    }

    /**
     * Clear the given type licence.
     *
     * @param type the type of the licence to clear
     * @return true if the licence has been cleared.
     */
    public boolean clearLicence(String type) {
        boolean cleared = removeLicence(type);
        // Listeners are notified only when removing the stored entry reports success.
        if (cleared) {
            // notify the removal of the licence
            notifyListeners(null);
        }
        return cleared;
    }

    /**
     * Set the licence resolver used when no stored purchase info is found for a purchase.
     *
     * @param resolver the resolver to use
     */
    public void setLicenceResolver(LicenceResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * remove a listener from the manager
     * @param listener the listener
     * @return true if the listener has been removed, false otherwise
     */
    public boolean removeListener(LicenceListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
            return true;
        }
        return false;
    }

    /**
     * The licence resolver
     */
    public static interface LicenceResolver {
        /**
         * Resolve the licence based on the given parameters
         *
         * @param type the billing API type of the resolved licence
         * @param productId the product Id obtained during the purchase
         *
         * @return the resolved licence, may be null
         */
        ResolvedLicence resolveLicence(String type, String productId);
    }

    /**
     * Represent the resolved licence that can be used to solve the activation licence purchase.
     */
    public static class ResolvedLicence {
        /** The sku details to resolve, may be null **/
        final SkuDetails skuDetails;
        /** The product Id to resolve, may be null **/
        final String productId;

        /**
         * Build the resolved licence from the given product item.
         *
         * @param item the product item containing a sku details and a purchase information
         */
        public ResolvedLicence(ProductItem item) {
            // A null item leaves both fields null, so getProductId returns null.
            this.skuDetails = item != null ? item.skuDetails : null;
            this.productId = item != null ? item.info.sku : null;
        }

        /**
         * Get the resolved value, taken from the sku details when available.
         *
         * @return the non-empty value of the sku details, the product identifier otherwise.
         */
        public String getProductId() {
            if (skuDetails == null) {
                return productId;
            }
            String sku = skuDetails.getSubscriptionPeriod();
            if (sku != null && sku.length() > 0) {
                return sku;
            }
            return productId;
        }
    }

    /**
     * The licence manager listener.
     */
    public static interface LicenceListener {
        void onLicenceChanged(Subscription subscription);
    }


    public String getLicenceSku() {
        Subscription licence = getCurrentLicence();
        return licence != null ? licence.sku : null;
    }

    public String getLicenceType() {
        Subscription licence = getCurrentLicence();
        return licence != null ? licence.type : null;
    }
}
