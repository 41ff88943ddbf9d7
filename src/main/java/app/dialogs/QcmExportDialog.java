/*
 * Exports a quiz file under a name the user chooses, on top of a base file dialog that holds the
 * selected file and the result callback. The factory proposes a free name and shows the dialog,
 * and afterTextChanged hides the save button for empty or taken names as the user types. Saving
 * first unlocks permission and encryption protection, asking for passwords through other dialogs
 * and re-entering saveQcm when needed. It then writes the file on a background task behind a
 * non-cancellable progress indicator. Results, errors and the checkbox state reach the result
 * callback.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import app.dialog.ProgressDialogFragment;
import app.promise.CompletionCallback;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;
import app.resources.ResourceIds;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.ToolKits;

import java.io.IOException;

import utils.IconUtils;
import utils.StringUtils;
import app.utils.ViewUtils;
import app.text.ClickableLinkMovement;
import app.core.AnalyticsProvider;
import async.AsyncTask;

@Deprecated
public class QcmExportDialog extends BaseQcmDialog implements TextWatcher, ClickableLinkMovement.LinkClickListener {
    /**
     * The message view's normal color, captured in onPostLayout and restored whenever the error
     * color is cleared.
     */
    int originalTextColor = -1;

    private void saveQcm(final FragmentActivity activity, String fileName, final String passwordForEdit, final String passwordForExecution) {

        // The name is trimmed and converted to a file name once; retries through the password
        // dialogs pass this converted name back in.
        final String safeFileName = IconUtils.toFileName(fileName.trim());
        final QcmFile qcmFile = this.selectedFile;

        try {
            boolean permissionProtected = Quasatro.isPermissionProtected(qcmFile);
            boolean encryptionProtected = Quasatro.isEncryptionProtected(qcmFile);

            QcmMaker qcmMaker = QcmMaker.getInstance();

            // An explicit edit password takes precedence. Without one, a stored owner password is
            // used; if none is stored, the package dialog asks for it. Only when that dialog
            // reports true as the pair's second value does saveQcm run again, with the pair's
            // first value as the edit password; this call returns either way.
            if (permissionProtected && StringUtils.isEmpty(passwordForEdit)) {
                if (TextUtils.isEmpty(qcmMaker.getOwnerPasswordProvider().getPassword(qcmFile))) {
                    FileDialogs.buildPackageDialog(activity, qcmFile, new CompletionCallback() {
                        @Override
                        public void onComplete(Object o) {
                            Pair result = (Pair) o;
                            if ((Boolean) result.second) {
                                saveQcm(activity, safeFileName, (String) result.first, passwordForExecution);
                            }
                        }
                    });
                    return;
                } else {
                    qcmFile.requestPermission(SecurityManager.PERMISSION_ALL, qcmMaker.getOwnerPasswordProvider().getPassword(qcmFile));
                }
            } else if (permissionProtected) {
                qcmFile.requestPermission(SecurityManager.PERMISSION_ALL, passwordForEdit);
            }

            // Encryption follows the same pattern, using the user password and the password
            // dialog, and the edit password already obtained is carried into the retry.
            if (encryptionProtected && StringUtils.isEmpty(passwordForExecution)) {
                if (TextUtils.isEmpty(qcmMaker.getUserPasswordProvider().getPassword(qcmFile))) {
                    FileDialogs.createPasswordDialog(activity, qcmFile, new CompletionCallback() {
                        @Override
                        public void onComplete(Object o) {
                            Pair result = (Pair) o;
                            if ((Boolean) result.second) {
                                saveQcm(activity, safeFileName, passwordForEdit, (String) result.first);
                            }

                        }
                    });
                    return;
                } else {
                    qcmFile.openEncryptionProtection(qcmMaker.getUserPasswordProvider().getPassword(qcmFile));
                }
            } else if (encryptionProtected) {
                qcmFile.openEncryptionProtection(passwordForExecution);
            }

            // Reached only after both protections are handled. The indicator keeps the screen on
            // and cannot be cancelled by the user, so only onFinally closes it.
            final ProgressDialogFragment progressDialog = ProgressDialogFragment.createAndShow(activity, activity.getString(ResourceIds.please_wait));
            progressDialog.setKeepScreenOn(true);
            progressDialog.setLockOnShow(true);
            progressDialog.setCancelable(false);
            ToastUtils.makeToast(activity, activity.getString(ResourceIds.export_in_progress) + "...", Toast.LENGTH_LONG).show();

            AnalyticsProvider.getTaskRunner().execute(new AsyncTask() {

                @Override
                protected String doInBackground(AsyncTask.PromiseArgs args) throws IOException {

                    QcmFile file = (QcmFile) args.getArg(0);
                    String title = (String) args.getArg(1);
                    // Argument 0 is the file and argument 1 the name, matching the order passed to
                    // execute. A checked box makes the write include a generated ID; otherwise it
                    // passes null.
                    return AnalyticsProvider.getStorage().writeQcm(file, title, getCheckBox().isChecked() ? ToolKits.generateID(AnalyticsProvider.getAppContext()) : null);
                }
            }, qcmFile, safeFileName).then(new AsyncTask.PromiseCallback() {
                @Override
                public void onPromise(Object o) {
                    String outputFile = (String) o;
                    // The callback also gets the checkbox state, read when the task completes.
                    if (resultCallback != null)
                        resultCallback.onResult(qcmFile, outputFile, getCheckBox().isChecked());
                }
            }).onError(new AsyncTask.PromiseCallback() {
                @Override
                public void onPromise(Object o) {
                    Throwable e = (Throwable) o;
                    if (resultCallback != null)
                        resultCallback.onError(e);
                    // Background errors reach the callback and show a toast naming the file and
                    // the target name.
                    ToastUtils.makeToast(activity, String.format(activity.getString(ResourceIds.export_failed_format), qcmFile.getName(), safeFileName), Toast.LENGTH_LONG).show();
                }
            }).onFinally(new AsyncTask.PromiseCallback() {
                @Override
                public void onPromise(Object o) {
                    // Runs after success or error; the check avoids cancelling an indicator that
                    // is no longer showing.
                    if (progressDialog.isDialogShowing())
                        progressDialog.cancelDialog();
                }


            });


        } catch (Exception e) {
            // Exceptions thrown before or while starting the task, such as from unlocking, are
            // reported the same way as background errors.
            e.printStackTrace();
            if (resultCallback != null)
                resultCallback.onError(e);
            ToastUtils.makeToast(activity, String.format(activity.getString(ResourceIds.export_failed_format), selectedFile.getName(), safeFileName), Toast.LENGTH_LONG).show();

        }
    }


    private void saveQcmWithDefaults(String fileName) {
        saveQcm(getHostActivity(), fileName, null, null);
    }

    public static QcmExportDialog newQcmExportDialog(FragmentActivity activity, QcmFile qcmFile, Callback resultCallback) {
        QcmExportDialog dialog = new QcmExportDialog();
        dialog.resultCallback = resultCallback;
        dialog.selectedFile = qcmFile;
        dialog.setIcon(ResIdsBlockE.ic_export);
        String label = qcmFile.getTitle();
        // The counter starts at 1: if "Quiz" and "Quiz(1)" both exist, the proposal becomes
        // "Quiz(2)". The suffix is always added to the original title, never chained.
        int i = 1;
        // Suffix the title with a counter until it no longer clashes with a stored file
        while (AnalyticsProvider.getStorage().exists(label)) {
            label = qcmFile.getTitle() + "(" + (i++) + ")";
        }
        dialog.setInputText(label);
        dialog.setInputEnabled(true);
        dialog.setShowKeyboard(true);
        dialog.setCheckboxVisible(true);
        dialog.setKeyboardVisible(true);
        dialog.setMessage(activity.getString(ResourceIds.export_message));
        dialog.showDialog(activity, "QDialog");
        return dialog;
    }


    @Override
    protected void onButtonClicked(DialogInterface dialogInterface, int buttonId) {
        super.onButtonClicked(dialogInterface, buttonId);
        // Only the positive button saves, using the typed name and no passwords, so protection
        // falls back to stored passwords or prompts.
        if (buttonId == DialogInterface.BUTTON_POSITIVE)
            saveQcmWithDefaults(getInputText());

    }

    @Override
    protected void onPostLayout(View view) {
        super.onPostLayout(view);
        // The checkbox label is HTML whose link goes to onLinkClicked, which shows an info dialog
        // instead of following the url.
        getCheckboxContainer().setVisibility(View.VISIBLE);
        getCheckboxLabelView().setText(Html.fromHtml(getStringById(ResourceIds.export_checkbox_label)));
        getCheckboxLabelView().setLinksClickable(true);
        getCheckboxLabelView().setMovementMethod(new ClickableLinkMovement(this, getHostActivity()));
        // Registers this dialog as the watcher, so each edit revalidates the name in
        // afterTextChanged.
        getInputView().addTextChangedListener(this);
        if (originalTextColor < 0)
            originalTextColor = getMessageView().getCurrentTextColor();

    }

    @Override
    protected void onDialogShown(View view) {
        super.onDialogShown(view);
        // Selecting the whole proposed name lets typing replace it. The checkbox starts checked
        // each time the dialog is shown.
        if (getInputView().length() > 0)
            getInputView().setSelection(0, getInputView().length());
        getCheckBox().setChecked(true);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // A free name shows save. A taken name hides save and shows the normal message if it
        // matches the selected file's title ignoring case, or the error message in the error color
        // otherwise.
        if (s != null) {
            String typed = String.valueOf(s).trim();
            if (typed.length() > 0) {
                if (AnalyticsProvider.getStorage().exists(typed)) {
                    getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                    if (typed.equalsIgnoreCase(selectedFile.getSummary().getTitle())) {
                        getMessageView().setText(getStringById(ResourceIds.export_message));
                        getMessageView().setTextColor(originalTextColor);
                    } else {
                        getMessageView().setText(getStringById(ResourceIds.name_already_used));
                        getMessageView().setVisibility(View.VISIBLE);
                        getMessageView().setTextColor(getHostActivity().getResources().getColor(ResIdsBlockC.error_text));
                    }

                } else {
                    getMessageView().setTextColor(originalTextColor);
                    getMessageView().setText(getStringById(ResourceIds.export_message));
                    getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);

                }
                return;
            }
        }

        // Reached for null input or for text that trims to empty, such as "   ": save is hidden
        // and the normal message is restored.
        getMessageView().setTextColor(originalTextColor);
        getMessageView().setText(getStringById(ResourceIds.export_message));
        getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Texts are set from resources during creation; a failure is only logged and creation
        // continues.
        try {
            setTitle(getStringById(ResourceIds.export_title));
            setInputHint(getStringById(ResourceIds.file_name_hint) + "...");
            setPositiveButtonText(getStringById(ResourceIds.save));
            setNegativeButtonText(getStringById(ResourceIds.cancel));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onLinkClicked(String text, ClickableLinkMovement.LinkInfo info, String url) {

        if (isHostFinishing()) return;

        ViewUtils.hideKeyboard(getInputView());
        // Every link in the checkbox label shows the same info message, and the url is ignored.
        MessageDialog.showDialog(getHostActivity(), ResIdsBlockE.ic_info, getStringById(ResourceIds.export_info_title), getStringById(ResourceIds.export_info_message));

    }

    @Override
    public void onLongClick(String url) {
    }

}
