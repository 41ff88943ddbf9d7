/*
 * Builds and shows a confirm dialog on top of CommonDialog, with an icon, title, message and up to
 * three buttons. Once CommonDialog has handled a click, it reports the clicked button to a
 * CompletionCallback.
 */
package app.dialog;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import app.promise.CompletionCallback;

import utils.IconUtils;
import utils.NumberUtils;

import app.res.DialogConstants;

public class ConfirmDialog2 extends CommonDialog
{
    CompletionCallback callback;

    public static ConfirmDialog2 createDialog(FragmentActivity activity, Object icon, String title, String message, String[] buttons, CompletionCallback completionCallback)
    {
        ConfirmDialog2 dialog = new ConfirmDialog2();
        dialog.callback = completionCallback;
        // A null icon falls back to the default icon. An icon whose string form is numeric is
        // treated as a resource, and anything else as an icon source.
        if (icon == null) {
            dialog.setIcon(DialogConstants.defaultIcon);
        } else if (NumberUtils.isNumeric(icon.toString())) {
            dialog.setIcon(IconUtils.toIconRes(icon));
        } else {
            dialog.setIconSource(IconUtils.toIconSource(icon));
        }
        dialog.setInputEnabled(false);
        dialog.showDialog(activity, "QDialog");
        dialog.setTitleText(title);
        dialog.setMessage(message);
        // Buttons map by index: 0 is positive, 1 is negative and 2 is neutral. Any further entries
        // are ignored.
        if (buttons != null) {
            if (buttons.length > 0)
                dialog.setPositiveButtonText(buttons[0]);
            if (buttons.length > 1)
                dialog.setNegativeButtonText(buttons[1]);
            if (buttons.length > 2)
                dialog.setNeutralButtonText(buttons[2]);
        }
        return dialog;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialogInterface, int which)
    {
        super.onButtonClicked(dialogInterface, which);
        if (callback != null)
            callback.onComplete(which);
    }
}
