/*
 * Continues the product query once billing connects. onPromise receives the BillingManager and
 * asks the product manager for a product source. On success, the ButtonSpec goes to the fragment
 * and the status layout is swapped for the list. A product-source failure goes to the same error
 * callback as the connection, the fragment's showError.
 */
package app.monetization.ui;

import android.view.View;

import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.core.BillingManager;

import app.cache.ButtonSpec;

import app.promise.Task2;

class ProductsLoadCallback implements Task2.TaskHost {
    final ProductsFragment fragment;
    final BillingProductManager manager;
    final Task2.TaskHost callback;

    ProductsLoadCallback(ProductsFragment fragment, BillingProductManager manager, Task2.TaskHost callback) {
        this.fragment = fragment;
        this.manager = manager;
        this.callback = callback;
    }

    private void onProductsLoaded(ButtonSpec res) {
        fragment.loadItems(res);

        fragment.productList.setVisibility(View.VISIBLE);
        fragment.contentLayout.setVisibility(View.GONE);
    }

    public void onBillingConnected(BillingManager result) {
        manager.createProductSource()
                .onSuccess(db -> onProductsLoaded((ButtonSpec) db))
                .onError(callback);
    }

    @Override
    public void onPromise(Object result) {
        onBillingConnected((BillingManager) result);
    }
}
