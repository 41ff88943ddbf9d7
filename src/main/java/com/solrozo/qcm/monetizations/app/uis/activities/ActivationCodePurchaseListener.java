/*
 * Carries out the code delivery for one pack after the purchase engine reports a successful
 * purchase. It shows a progress dialog and asks the licence store to generate activation codes for
 * the product and purchase. It then shows the codes, or an error dialog that offers a retry.
 * Retrying calls purchase again with the same request, which repeats the whole sequence with a new
 * progress dialog.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import promise.Promise;

import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialog.ProgressDialogFragment;

import async.PromiseResult;

import android.content.DialogInterface;

import com.solrozo.qcm.monetizations.app.engines.LicenceStoreManager;
import com.solrozo.qcm.monetizations.core.PurchaseEngine;
import com.solrozo.qcm.monetizations.core.ShopProduct;

import resources.Drawables;
import resources.Strings;

import java.util.List;

import licensing.ActivationCodesViewer;

class ActivationCodePurchaseListener implements PurchaseEngine.PurchaseCallback
{
    final ActivationCodeShopActivity activity;
    final ShopProduct product;

    ActivationCodePurchaseListener(ActivationCodeShopActivity activity, ShopProduct product)
    {
        this.activity = activity;
        this.product = product;
    }

    private void showPurchaseResult(List codes) {
        ActivationCodesViewer.show(activity, codes);
    }

    private static void dismissProgress(ProgressDialogFragment progress, Promise.TaskResult ignored) {
        progress.dismiss();
    }

    private static void ignoreError(Throwable error, PromiseResult generationResult) {

    }

    @Override
    public void onSuccess(Object result) {
        purchase((PurchaseEngine.Purchase) result);
    }

    private void onRetryChoice(PurchaseEngine.Purchase request, CommonDialog dialog, int which) {
        // Only the positive button re-runs generation with the same request; any other choice just
        // closes the dialog without doing anything more.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            purchase(request);
        }
    }

    private void showPurchaseError(PurchaseEngine.Purchase request, Throwable error) {
        // The stack trace goes to the log only; the dialog shows the generic failure strings,
        // never the error's own message.
        error.printStackTrace();
        String errorMessage = activity.getString(Strings.purchase_failed_message);
        final ActivationCodePurchaseListener listener = this;
        Dialogs.createMessageDialog(activity, Drawables.ic_error, activity.getString(Strings.purchase_failed_title), errorMessage,
                new String[]{activity.getString(Strings.retry), activity.getString(Strings.cancel)},
                (dialog, which) -> listener.onRetryChoice(request, dialog, which));
    }

    public void purchase(PurchaseEngine.Purchase request)
    {
        ProgressDialogFragment progress = ProgressDialogFragment.createAndShow(activity, activity.getString(Strings.please_wait));
        // whenComplete runs after either then or catchError has handled the outcome, so the
        // progress dialog is dismissed on success and on failure alike.
        LicenceStoreManager.getInstance2().requestActivationCodesGeneration(product, request, (error, generationResult) -> ignoreError(error, generationResult))
                .then(codes -> showPurchaseResult((List) codes))
                .catchError(error -> showPurchaseError(request, (Throwable) error))
                .whenComplete((Promise.Callback) outcome -> dismissProgress(progress, (Promise.TaskResult) outcome));
    }
}
