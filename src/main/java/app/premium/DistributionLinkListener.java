/*
 * Routes clicks on links inside a message dialog's text to actions: "#more_about" swaps the dialog
 * for an info message and reopens it when that message is dismissed, "#std_app" opens a
 * documentation page, and "#billing" starts the billing screen.
 */
package app.premium;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;

import app.dialogs.MessageDialog;

import app.text.ClickableLinkMovement;

import java.util.Objects;

import resources.Drawables;
import resources.Strings;

class DistributionLinkListener implements ClickableLinkMovement.LinkClickListener {
    final PremiumOrchestrator orchestrator;

    /**
     * Read by DistributionDismissListener to show this same dialog again on this host.
     */
    final MessageDialog dialog;
    final FragmentActivity host;

    DistributionLinkListener(PremiumOrchestrator premiumOrchestrator, MessageDialog dialog, FragmentActivity host)
    {

        this.orchestrator = premiumOrchestrator;
        this.dialog = dialog;
        this.host = host;
    }



    @Override
    public void onLinkClicked(String action, ClickableLinkMovement.LinkInfo target, String link) {
        // Objects.equals tolerates a null link; any unmatched link does nothing.
        if (Objects.equals(link, "#more_about")) {
            // Dismissed first so the info dialog does not stack over it; its dismiss listener
            // brings it back.
            this.dialog.dismiss();

            MessageDialog.show(this.host, Drawables.ic_info, this.host.getString(Strings.title_more_about), this.host.getString(Strings.message_more_about), new String[]{this.host.getString(Strings.action_got_it)}, null)
                    .setOnDismissListener(new DistributionDismissListener(this));
        } else if (Objects.equals(link, "#std_app")) {
            QcmMaker.getLinkOpener().open(
                    this.host, "https://docs.example/documentations/app-distributions/read-me-${app.language}.md"
            );
        } else if (Objects.equals(link, "#billing")) {
            BillingProductActivity.start(this.host);
        }
    }

    /**
     * Long presses are ignored.
     */
    @Override
    public void onLongClick(String text) {

    }

}
