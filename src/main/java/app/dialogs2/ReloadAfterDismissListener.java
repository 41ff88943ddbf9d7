/*
 * Reopens the owning list dialog for the same activity once the delete confirmation closes,
 * whichever button closed it.
 */
package app.dialogs2;

import android.content.DialogInterface;

class ReloadAfterDismissListener implements DialogInterface.OnDismissListener {
    final PolicyMenuClickListener menuListener;

    ReloadAfterDismissListener(PolicyMenuClickListener menuClickListener) {
        this.menuListener = menuClickListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        menuListener.dialog.showDialog(menuListener.activity);
    }
}
