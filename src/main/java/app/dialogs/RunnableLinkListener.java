/*
 * Turns a Runnable into a link listener: tapping any link runs the action, and long clicks do
 * nothing.
 */
package app.dialogs;

import app.text.ClickableLinkMovement;

class RunnableLinkListener implements ClickableLinkMovement.LinkClickListener {
    final Runnable action;

    RunnableLinkListener(Runnable action) {
        this.action = action;
    }

    @Override
    public void onLinkClicked(String link, ClickableLinkMovement.LinkInfo info, String content) {
        action.run();
    }

    @Override
    public void onLongClick(String link) {
    }
}
