/*
 * Handles the buttons of the premium-feature error dialog that PrimeImportHandler builds after a
 * failed import. A positive click opens the feature-access dialog from PremiumDialogs for the
 * stored validation exception and waits for its task. When the task state equals 0xff, the
 * returned dialog gets a cancel listener that shows a toast and reshows the original dialog.
 * Otherwise an error toast appears and the original dialog is shown again. The handler supplies
 * the activity for every toast and dialog.
 */
package app.restriction;

import android.content.DialogInterface;
import android.widget.Toast;

import app.analytics.QuizValidator;
import app.billing.dialogs.PremiumDialogs;
import app.dialog.CommonDialog;
import app.promise.Task2.TaskResult;
import com.quasatro.quizzer.core.R;

import com.android.quasatro.core.uis.views.ToastUtils;

class PrimeImportRetryListener implements CommonDialog.ButtonClickListener {
    final ProUpgradeInviteManager.PrimeImportHandler handler;
    final QuizValidator.ValidationException exception;

    PrimeImportRetryListener(ProUpgradeInviteManager.PrimeImportHandler primeImportHandler, QuizValidator.ValidationException validationException) {
        this.handler = primeImportHandler;
        this.exception = validationException;
    }

    /**
     * Runs when the returned dialog is cancelled; takeButtonListeners is called before the new
     * listener is added, then the original dialog is shown again.
     */
    private void showRetryResult(final CommonDialog dialog, final CommonDialog retry, final DialogInterface state) {
        ToastUtils.makeToastFromResource(handler.activity, R.string.gotcha, Toast.LENGTH_SHORT).show();
        dialog.takeButtonListeners();
        dialog.addButtonListener((d, w) -> onConfirmChoice(retry, dialog, d, w));
        dialog.showDialog(handler.activity);
    }

    /**
     * A positive click reopens the returned dialog; any other button goes to onClick, which acts
     * only on the positive button, so nothing further happens.
     */
    private void onConfirmChoice(CommonDialog retry, CommonDialog dialog, CommonDialog d, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            retry.showDialog(this.handler.activity);
        } else {
            onClick(dialog, which);
        }
    }

    @Override
    public void onClick(CommonDialog dialog, int b) {
        if (b == DialogInterface.BUTTON_POSITIVE) {
            // The task result is handled asynchronously in onImportResult, which needs the
            // original dialog to reshow it.
            PremiumDialogs.createFeatureAccessDialog(this.handler.activity, this.exception).whenDone(r -> onImportResult(dialog, (TaskResult) r));
        }
    }

    private void onImportResult(CommonDialog dialog, TaskResult r) {
        // Only a state of 0xff carries a dialog as the result value; the cast relies on that.
        if (r.getState() == 0xff) {
            CommonDialog retry = (CommonDialog) r.getValue();
            retry.setCancelableOnTouchOutside(false).addCancelListener((d) -> showRetryResult(dialog, retry, d));
        } else {
            ToastUtils.makeToastFromResource(this.handler.activity, R.string.mstr_error, Toast.LENGTH_SHORT).show();
            dialog.showDialog(this.handler.activity);
        }
    }
}
