/*
 * Reopens the owning list dialog once the reorder help message closes, so the user can then drag
 * rows.
 */
package app.dialogs2;

import android.content.DialogInterface;

class ReorderDismissListener implements DialogInterface.OnDismissListener {
    final PolicyMenuClickListener menuListener;

    ReorderDismissListener(PolicyMenuClickListener menuClickListener) {
        this.menuListener = menuClickListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        menuListener.dialog.showDialog(menuListener.activity);
    }
}
