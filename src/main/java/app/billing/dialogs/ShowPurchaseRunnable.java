/*
 * Deferred step run after onboarding; it opens the licence dialog for the subscription held by the
 * outer listener.
 */
package app.billing.dialogs;

class ShowPurchaseRunnable implements Runnable {
    final PurchaseInfoClickListener outer;

    ShowPurchaseRunnable(PurchaseInfoClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {

        BillingDialogs.createDialogForLicense(outer.activity, outer.subscription);
    }
}
