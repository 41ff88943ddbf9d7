/*
 * Reopens the owning list dialog once the "not allowed" message closes, so the user comes back to
 * the list.
 */
package app.dialogs2;

import android.content.DialogInterface;

class ReloadOnDismissListener implements DialogInterface.OnDismissListener {
    final PolicyMenuClickListener menuListener;

    ReloadOnDismissListener(PolicyMenuClickListener menuClickListener) {
        this.menuListener = menuClickListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        menuListener.dialog.showDialog(menuListener.activity);
    }
}
