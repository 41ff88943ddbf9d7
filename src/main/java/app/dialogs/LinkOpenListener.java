/*
 * Link listener that opens the uri stored as a string in pair.second when the link is clicked;
 * long clicks do nothing.
 */
package app.dialogs;

import android.net.Uri;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import app.analytics.AppUtils;
import app.text.ClickableLinkMovement;

class LinkOpenListener implements ClickableLinkMovement.LinkClickListener {
    final FragmentActivity fragmentActivity;
    final Pair pair;

    LinkOpenListener(FragmentActivity fragmentActivity, Pair pair) {
        this.fragmentActivity = fragmentActivity;
        this.pair = pair;
    }

    @Override
    public void onLinkClicked(String linkId, ClickableLinkMovement.LinkInfo linkInfo, String linkText) {
        // The cast requires pair.second to be a String; pair.first is not read.
        AppUtils.openUri(this.fragmentActivity, Uri.parse((String) this.pair.second));
    }

    @Override
    public void onLongClick(String linkId) {
    }
}
