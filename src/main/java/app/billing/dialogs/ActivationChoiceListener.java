/*
 * Handles the choice made in the no-licence prompt. The positive button opens
 * BillingProductActivity, the negative button opens ActivationCodeActivity, and any other value
 * does nothing.
 */
package app.billing.dialogs;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.monetizations.app.uis.activities.ActivationCodeActivity;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;

import app.promise.CompletionCallback;

class ActivationChoiceListener implements CompletionCallback<Integer> {
    /**
     * Launch context for whichever of the two screens is chosen.
     */
    final FragmentActivity activity;

    ActivationChoiceListener(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Integer choice) {

        if (choice == DialogInterface.BUTTON_POSITIVE) {
            BillingProductActivity.start(activity);
        } else if (choice == DialogInterface.BUTTON_NEGATIVE) {
            ActivationCodeActivity.start(activity);
        }

    }
}
