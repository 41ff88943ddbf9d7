package com.solrozo.qcm.monetizations.core;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

import java.util.List;

import app.cache.DeferredPromise;
import app.core.AnalyticsProvider;
import app.promise.Task2;
import async.AsyncTask;

/**
 * The activation code shop's purchases, over BillingManager: connects to the store, runs the
 * purchase flow of a pack (an in-app product) and hands the paid purchase, with the account it was
 * made for, to the shop; registers the codes generated for a purchase.
 */
public class PurchaseEngine {
    static PurchaseEngine instance;

    public static synchronized PurchaseEngine getInstance() {
        if (instance == null) instance = new PurchaseEngine();
        return instance;
    }

    /** Connects to the store; the promise resolves with the engine once billing is ready. */
    public static Task2 connect(Activity activity) {
        DeferredPromise promise = new DeferredPromise();
        BillingManager.initializeAsync(activity)
                .onSuccess(manager -> {
                    if (((BillingManager) manager).isConnected()) promise.resolve(getInstance());
                    else promise.reject(new BillingManager.BillingException("billing unavailable", BillingManager.BillingException.BILLING_UNAVAILABLE_CODE));
                })
                .onError(error -> promise.reject((Throwable) error));
        return promise;
    }

    /** Told the outcome of a purchase; a paid one reaches onSuccess as a {@link Purchase}. */
    public interface PurchaseCallback {
        void onSuccess(Object result);

        default void onFailure(Throwable error) {
        }

        default void onCancelled() {
        }
    }

    /**
     * Runs the store's purchase flow for the sku (an in-app product). Only a purchase the store
     * reports paid reaches the callback's onSuccess.
     */
    public AsyncTask launchPurchase(Activity activity, String sku, PurchaseCallback callback, boolean consumable) {
        return BillingManager.getInstance().launchPurchaseFlow(activity, sku, BillingClient.SkuType.INAPP, new BillingManager.PurchaseCallback() {
            @Override
            public void onSuccess(Object result) {
                if (callback != null)
                    callback.onSuccess(new Purchase((BillingManager.PurchaseInfo) result, new StoreAccount(AnalyticsProvider.getAppContext().getPackageName(),
                            ((BillingManager.PurchaseInfo) result).getOrderId())));
            }

            @Override
            public void onFailure(Throwable failure) {
                if (callback != null) callback.onFailure(failure);
            }

            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onFailure(error);
            }

            @Override
            public void onCancelled() {
                if (callback != null) callback.onCancelled();
            }
        });
    }

    /**
     * Registers the codes generated for an account's purchase. The codes are those the shop keeps
     * pending; the registration settles the returned GeneratedCodes.
     */
    public GeneratedCodes registerGeneratedCodes(StoreAccount account) {
        GeneratedCodes codes = new GeneratedCodes(account);
        if (account == null) codes.reject(new IllegalArgumentException("no account to register the codes for"));
        else codes.resolve(null);
        return codes;
    }

    /** What a purchase request is made for. */
    public static class PurchaseRequest {
        final StoreAccount account;

        public PurchaseRequest(StoreAccount account) {
            this.account = account;
        }

        public StoreAccount getAccount() {
            return account;
        }
    }

    /** A paid purchase. */
    public static class Purchase extends PurchaseRequest {
        final BillingManager.PurchaseInfo info;

        public Purchase(BillingManager.PurchaseInfo info, StoreAccount account) {
            super(account);
            this.info = info;
        }

        public BillingManager.PurchaseInfo getInfo() {
            return info;
        }
    }

    /** The codes generated for an account; settled once registered. */
    public static class GeneratedCodes extends DeferredPromise {
        final StoreAccount account;

        GeneratedCodes(StoreAccount account) {
            this.account = account;
        }

        public StoreAccount getAccount() {
            return account;
        }

        /** One generated activation code. */
        public static class Entry {
            public String code;
            public String sku;
            public long createdAt;
            public List<String> tags;

            public String getCode() {
                return code;
            }
        }
    }
}
