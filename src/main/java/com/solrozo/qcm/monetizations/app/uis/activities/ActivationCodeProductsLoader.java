/*
 * Loads the in-app products once the purchase engine is connected. onPromise receives the engine
 * and queries the manager for "inapp" products. A successful query resolves the shared
 * DeferredPromise, then passes the list to the activity to rebuild its packs and shows the list
 * view. A failed query goes to the supplied error callback.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import promise.Promise;

import app.cache.DeferredPromise;

import android.view.View;

import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.core.PurchaseEngine;

import java.util.List;

class ActivationCodeProductsLoader implements Promise.Callback
{
    final ActivationCodeShopActivity activity;
    final BillingProductManager manager;
    final DeferredPromise result;
    final Promise.Callback onError;

    ActivationCodeProductsLoader(ActivationCodeShopActivity activity, BillingProductManager manager, DeferredPromise result, Promise.Callback onError)
    {
        this.activity = activity;
        this.manager = manager;
        this.result = result;
        this.onError = onError;
    }

    private void onProductsLoaded(DeferredPromise result, List products) {
        // The shared promise is resolved before loadPacks starts, so callers waiting on it see
        // success while the list is still being rebuilt in the background.
        result.resolve(products);
        activity.loadPacks(products);
        activity.recyclerView.setVisibility(View.VISIBLE);
    }

    public void loadProducts(PurchaseEngine engine)
    {
        manager.query("inapp").onSuccess(products -> onProductsLoaded(result, (List) products)).onFailure(onError);
    }

    @Override
    public void onPromise(Object result) {
        loadProducts((PurchaseEngine) result);
    }
}
