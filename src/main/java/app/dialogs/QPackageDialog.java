/*
 * Builds and immediately shows a package dialog in one of two forms. Mode 1 is an update prompt
 * with a visible checkbox and a three-part positive label; every other mode shows only the decline
 * button. When a button is pressed, onButtonClicked reports one integer to the CompletionCallback,
 * built from the button code and the checkbox state. A negative press also shows a toast and calls
 * FeedbackManager.rateAndVote. Link clicks in the message open an information MessageDialog.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.bootstrap.FeedbackManager;
import app.dialog.CommonDialog;
import app.promise.CompletionCallback;
import resources.DrawableIds;
import app.resources.ResourceIds;
import app.utils.ViewUtils;
import app.text.ClickableLinkMovement;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.io.QPackage;

public class QPackageDialog extends CommonDialog implements ClickableLinkMovement.LinkClickListener {
    int mode;
    QPackage qPackage;
    CompletionCallback<Integer> callback;
    /**
     * -1 marks "not captured yet"; onPostLayout reads the message view's current color whenever
     * the stored value is negative.
     */
    int defaultTextColor = -1;

    public static QPackageDialog newInstance(final FragmentActivity activity, QPackage pack, int openMode, CompletionCallback<Integer> listener) {
        QPackageDialog dialog = new QPackageDialog();
        dialog.callback = listener;
        dialog.qPackage = pack;

        dialog.mode = openMode;

        // The title suffix comes from the package's build-tools version and is empty when pack is
        // null; the getSummary chain still runs for any non-null pack.
        String suffix = pack != null ? "(7.2/" + pack.getSummary().getConfig().getBuildToolsVersion() + ")" : "";
        dialog.setIcon(DrawableIds.packageIcon);
        dialog.setTitle(activity.getString(ResourceIds.packageDialogTitle) + suffix);
        dialog.setInputEnabled(false);
        dialog.setShowKeyboard(false);

        dialog.setMessage(activity.getString(openMode == 1 ? ResourceIds.packageUpdateMessage : ResourceIds.packageInfoMessage));
        dialog.setCancelableOnTouchOutside(false);
        dialog.setCheckboxVisible(openMode == 1);
        dialog.setCheckboxEnabled(true);
        dialog.setCheckboxLabel(activity.getString(ResourceIds.packageCheckboxLabel));

        // Mode 1 joins three strings with spaces into the positive label; other modes pass null
        // for it. Both arrays have two entries, so the neutral-button branch is never reached.
        String[] buttons = openMode == 1 ?
                new String[]{activity.getString(ResourceIds.positiveLabelStart) + " " + activity.getString(ResourceIds.positiveLabelMiddle) + " " + activity.getString(ResourceIds.positiveLabelEnd), activity.getString(ResourceIds.declineLabel)}
                : new String[]{null, activity.getString(ResourceIds.declineLabel)};
        if (buttons.length > 0) {
            dialog.setPositiveButtonText(buttons[0]);
        }
        if (buttons.length > 1) {
            dialog.setNegativeButtonText(buttons[1]);
        }
        if (buttons.length > 2) {
            dialog.setNeutralButtonText(buttons[2]);
        }
        dialog.showDialog(activity, "QDialog");


        return dialog;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        Activity ctx = getActivity();
        // Skips all reporting once the host is gone or finishing, so neither the toast nor the
        // callback fires on a closing activity.
        if (ctx != null && !ctx.isFinishing()) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                ToastUtils.makeToastFromResource(ctx, ResourceIds.declineLabel, Toast.LENGTH_SHORT).show();
                FeedbackManager.rateAndVote(ctx, false);
            }
            if (callback != null) {
                // The checkbox flag is ORed with the absolute button code. BUTTON_POSITIVE (-1)
                // gives 1|6 = 7 when checked or 1|8 = 9 when not; BUTTON_NEGATIVE (-2) gives 2|6 =
                // 6 or 2|8 = 10.
                int data = getCheckBox().isChecked() ? 6 : 8;
                callback.onComplete(Math.abs(which) | data);
            }
        }

    }

    @Override
    protected void onPostLayout(View view) {
        super.onPostLayout(view);
        if (defaultTextColor < 0) {
            defaultTextColor = getMessageView().getCurrentTextColor();
        }

    }

    @Override
    public void onLongClick(String link) {

    }

    @Override
    public void onLinkClicked(String link, ClickableLinkMovement.LinkInfo linkInfo, String selectedText) {

        // Hides the keyboard before the info dialog opens, and does nothing while the fragment is
        // detached.
        if (!isDetached()) {
            ViewUtils.hideKeyboard(getInputView());
            MessageDialog.showDialog(getActivity(), DrawableIds.infoIcon, getString(ResourceIds.linkInfoTitle), getString(ResourceIds.linkInfoMessage));
        }
    }


    /**
     * Plain alias of newInstance, so it also shows the dialog.
     */
    public static QPackageDialog show(FragmentActivity activity, QPackage pack, int openMode, CompletionCallback<Integer> listener) {
        return newInstance(activity, pack, openMode, listener);
    }
}
