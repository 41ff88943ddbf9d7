/*
 * Lets the user toggle a quiz file's compatibility mode and start a conversion in that mode. The
 * factory stores the file and callback and shows the dialog. onPostLayout reads the file's legacy
 * flag to set the switch, status text and help text. The positive button starts the conversion on
 * the network client behind a progress indicator and hands the result to ConvertCallback. Either
 * button reports its id to the completion callback right away, before the conversion ends.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.analytics.CompatQuizHelper;
import app.dialog.CommonDialog;
import app.dialog.ProgressDialogFragment;
import app.promise.CompletionCallback;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResourceIds;
import app.task.CompatibilityMode;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QcmFile;

import app.utils.ViewUtils;
import app.text.ClickableLinkMovement;

public class QcmCompatibilityDialog extends CommonDialog implements ClickableLinkMovement.LinkClickListener {

    TextView statusText;
    TextView helpText;
    Switch compatSwitch;
    CompletionCallback completionCallback;
    /**
     * Also read by RetryClickListener to reopen the dialog for the same file.
     */
    QcmFile qcmFile;


    /**
     * The mode is read from the switch at click time. ConvertCallback cancels the progress
     * indicator once the task finishes.
     */
    private void convertQcm(final FragmentActivity activity) {


        final ProgressDialogFragment progressDialog = ProgressDialogFragment.createAndShow(activity, activity.getString(ResourceIds.please_wait));
        CompatibilityMode mode = compatSwitch.isChecked() ? CompatibilityMode.COMPAT_ENABLED : CompatibilityMode.COMPAT_DISABLED;


        QcmMaker.getNetworkClient().convert(mode, qcmFile).onFinally(new ConvertCallback(this, activity, progressDialog));
    }

    public static QcmCompatibilityDialog newQcmCompatibilityDialog(FragmentActivity activity, QcmFile qcmFile, CompletionCallback completionCallback) {
        QcmCompatibilityDialog dialog = new QcmCompatibilityDialog();
        dialog.completionCallback = completionCallback;
        dialog.qcmFile = qcmFile;
        dialog.setIcon(ResIdsBlockE.ic_compatibility);
        dialog.setTitle(activity.getString(ResourceIds.compatibility_title));
        dialog.setContentLayout(ResIdsBlockG.dialog_compatibility);
        dialog.setInputEnabled(false);
        dialog.setShowKeyboard(false);
        dialog.setCancelableOnTouchOutside(false);
        // The positive button, labelled close, starts the conversion; the negative one only shows
        // a cancelled toast.
        dialog.setPositiveButtonText(activity.getString(ResourceIds.close));
        dialog.setNegativeButtonText(activity.getString(ResourceIds.dismiss));
        dialog.showDialog(activity, "QDialog");

        return dialog;
    }


    @Override
    protected void onButtonClicked(DialogInterface dialogInterface, int buttonId) {
        super.onButtonClicked(dialogInterface, buttonId);
        FragmentActivity activity = getHostActivity();
        // Nothing happens, not even the callback, when the host is missing or finishing.
        if (activity != null && !activity.isFinishing()) {
            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                ToastUtils.makeToastFromResource(activity, ResourceIds.conversion_started, Toast.LENGTH_SHORT).show();
                convertQcm(activity);

            } else {
                ToastUtils.makeToastFromResource(activity, ResourceIds.conversion_cancelled, Toast.LENGTH_SHORT).show();
            }

            if (completionCallback != null)
                completionCallback.onComplete(buttonId);
        }


    }

    @Override
    protected void onPostLayout(View view) {
        super.onPostLayout(view);
        // The initial switch state comes from the file's legacy flag. The listener compares
        // against it, labelling the negative button dismiss when unchanged and discard when
        // changed.
        final boolean compatFlag = CompatQuizHelper.isLegacyFlagSet(qcmFile, "compat_bt_3_and_lower");
        compatSwitch = view.findViewById(ResIdsBlockF.compat_switch);
        statusText = (TextView) view.findViewById(ResIdsBlockF.compat_status);
        helpText = view.findViewById(ResIdsBlockF.compat_help);
        compatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                statusText.setText(isChecked ? ResourceIds.compat_enabled : ResourceIds.compat_disabled);
                setNegativeButtonText(getStringById(compatFlag == isChecked ? ResourceIds.dismiss : ResourceIds.discard));

            }
        });
        // The listener is attached first, so this call updates the labels if it flips the switch.
        // The status text is then set explicitly for the case where it does not flip.
        compatSwitch.setChecked(compatFlag);
        statusText.setText(compatFlag ? ResourceIds.compat_enabled : ResourceIds.compat_disabled);
        Spanned htmlText = Html.fromHtml(getStringById(ResourceIds.compat_help));
        helpText.setText(htmlText);
        helpText.setMovementMethod(new LinkMovementMethod());

    }

    @Override
    public void onLinkClicked(String linkLabel, ClickableLinkMovement.LinkInfo linkInfo, String link) {
        // Ignored while the host is finishing; otherwise the keyboard is hidden before the link is
        // routed.
        if (isHostFinishing()) return;
        ViewUtils.hideKeyboard(getInputView());
        QcmMaker.createUriRouter().route(getHostContext(), link);
    }

    @Override
    public void onLongClick(String linkLabel) {

    }


}
