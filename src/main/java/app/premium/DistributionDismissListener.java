package app.premium;

import android.content.DialogInterface;

 class DistributionDismissListener implements DialogInterface.OnDismissListener {

    final DistributionLinkListener linkListener;

        DistributionDismissListener(DistributionLinkListener distributionLinkListener)
        {

            this.linkListener = distributionLinkListener;

        }
    /**
     * Shows the juggling dialog again once the information dialog is dismissed.
     *
     * @param dialog the dialog that was dismissed
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reopens the juggling dialog on the same host once the info dialog closes.
        linkListener.dialog.show(linkListener.host);
    }
}
