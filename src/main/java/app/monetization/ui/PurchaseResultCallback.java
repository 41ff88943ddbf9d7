/*
 * Receives the outcome of one purchase flow started by ProductPurchaseRunnable. Only success has
 * an effect: the product at the stored position is added to the fragment's owned items and
 * reported to its listener. Errors are cast to BillingException and passed to an empty handler.
 */
package app.monetization.ui;

import com.solrozo.qcm.monetizations.core.BillingManager;

import com.solrozo.qcm.monetizations.core.ProductItem;

import app.items.SelectableItem;

class PurchaseResultCallback implements BillingManager.PurchaseCallback {
    final ProductPurchaseRunnable runnable;

    PurchaseResultCallback(ProductPurchaseRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onError(Throwable e) {
        onPurchaseFailed(((BillingManager.BillingException) e));
    }

    @Override
    public void onStateChanged(int progress) {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onFailure(Throwable w) {
    }

    public void onPurchaseSucceeded(BillingManager.PurchaseInfo info) {
        // The position is checked against the current item count because the list may have
        // reloaded during the purchase flow; an out-of-range position records nothing.
        if (runnable.fragment.productAdapter.getItemCount() > runnable.position) {
            SelectableItem selected = (SelectableItem) runnable.fragment.productAdapter.getItemAt(runnable.position);

            if (selected instanceof ProductItem) {
                runnable.fragment.ownedItems.add(selected);

                if (runnable.fragment.itemListener != null)
                    runnable.fragment.itemListener.onItemPurchased((ProductItem) selected);
            }
        }
    }

    public void onPurchaseFailed(BillingManager.BillingException be) {
    }

    @Override
    public void onSuccess(Object result) {
        onPurchaseSucceeded((BillingManager.PurchaseInfo) result);
    }
}
