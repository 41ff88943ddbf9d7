package app.premium;

import android.content.DialogInterface;

 class DistributionDismissListener implements DialogInterface.OnDismissListener {

    final DistributionLinkListener this$1;

        DistributionDismissListener(DistributionLinkListener distributionLinkListener)
        {

            this.this$1 = distributionLinkListener;

        }
    /**
     * Shows the juggling dialog again once the information dialog is dismissed.
     *
     * @param dialog the dialog that was dismissed
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reopens the juggling dialog on the same host once the info dialog closes.
        this$1.val$dialog.show(this$1.val$host);
    }
}
