/*
 * Button handler for the renewal dialog. A positive (Manage) press shows the licence dialog for
 * the captured subscription, either after the onboarding step through ShowPurchaseRunnable or
 * straight away. Other buttons do nothing.
 */
package app.billing.dialogs;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import app.dialog.CommonDialog;

import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.solrozo.qcm.monetizations.core.Subscription;

import resources.Ids;
import app.resources.ResourceIds;

class PurchaseInfoClickListener implements CommonDialog.ButtonClickListener {
    final FragmentActivity activity;
    /**
     * Subscription that the dialog is reopened with; it may differ from the one LicenceManager
     * currently holds.
     */
    final Subscription subscription;

    PurchaseInfoClickListener(FragmentActivity activity, Subscription subscription) {
        this.activity = activity;
        this.subscription = subscription;
    }

    @Override
    public void onClick(CommonDialog dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // the licence dialog is shown right away when no onboarding step is displayed
            if (!OnboardingManager.getInstance()
                    .showIfNeeded(activity, "home", "drawer_menu_item_info", false, Ids.licenceMenuItem, activity.getString(ResourceIds.onboardingLicenceTitle), activity.getString(ResourceIds.onboardingLicenceMessage), new ShowPurchaseRunnable(this))) {
                // Runs only when showIfNeeded returned false, so the licence dialog is not opened
                // twice.
                BillingDialogs.createDialogForLicense(activity, subscription);
            }
        }
    }
}
