/*
 * Retry handler for the store check's connection-error prompt. The positive (Retry) button runs
 * BillingDialogs.checkStoreAndPurchase again with the same callback and filter. Any other button
 * ends the flow.
 */
package app.billing.dialogs;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import app.promise.CompletionCallback;

import functions.SortOrder;

class RetryPurchaseListener implements CompletionCallback<Integer> {
    final FragmentActivity activity;
    final CompletionCallback callback;
    final SortOrder filter;

    RetryPurchaseListener(FragmentActivity activity, CompletionCallback callback, SortOrder filter) {
        this.activity = activity;
        this.callback = callback;
        this.filter = filter;
    }

    @Override
    public void onComplete(Integer value) {
        if (value == DialogInterface.BUTTON_POSITIVE) {
            BillingDialogs.checkStoreAndPurchase(activity, callback, filter);
        }
    }
}
