/*
 * Saves a copy of a QcmFile under a name the user types, into the storage from AnalyticsProvider.
 * newInstance proposes a free name. afterTextChanged then keeps the Save button visible only while
 * the typed name is not already stored, and switches the message between its normal and warning
 * look. Pressing Save runs saveCopy, which unlocks owner permission first and encryption second.
 * When no password is given or stored, it asks through FileDialogs and calls itself again once one
 * is entered. The write runs on the shared executor behind a progress dialog that cannot be
 * cancelled, and results go to resultCallback and to toasts.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import async.AsyncTask;
import app.core.AnalyticsProvider;
import app.dialog.ProgressDialogFragment;
import app.promise.CompletionCallback;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;
import app.resources.ResourceIds;
import app.text.ClickableLinkMovement;
import utils.IconUtils;
import utils.StringUtils;
import app.utils.ViewUtils;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.ToolKits;

import java.io.IOException;

public class QcmSaveDialog extends BaseQcmDialog implements
        TextWatcher, ClickableLinkMovement.LinkClickListener {

    /**
     * Holds the message view's first text colour so it can be restored after a warning. -1 means
     * it has not been captured yet; onPostLayout sets it once.
     */
    int originalTextColor = -1;

    /**
     * resultCallback and selectedFile must be set here, because the name checks and saveCopy read
     * them.
     */
    public static QcmSaveDialog newInstance(final FragmentActivity owner, QcmFile file, Callback callback) {
        final QcmSaveDialog qcmSaveDialog = new QcmSaveDialog();
        qcmSaveDialog.resultCallback = callback;
        qcmSaveDialog.selectedFile = file;
        qcmSaveDialog.setIcon(ResIdsBlockE.saveCopyIcon);
        String targetName = file.getTitle();
        // Each attempt adds the counter to the original title, not to the previous attempt. If
        // Quiz and Quiz(1) both exist, the loop tries Quiz(1), then Quiz(2), and stops there.
        int count = 1;
        // Append a counter until the name is free
        while (AnalyticsProvider.getStorage().exists(targetName))
            targetName = file.getTitle() + "(" + count++ + ")";

        qcmSaveDialog.setInputText(targetName);
        qcmSaveDialog.setInputEnabled(true);
        qcmSaveDialog.setShowKeyboard(true);
        qcmSaveDialog.setMessage(owner.getString(ResourceIds.saveCopyMessage));
        qcmSaveDialog.setCheckboxVisible(true);
        qcmSaveDialog.setKeyboardVisible(true);
        qcmSaveDialog.showDialog(owner, "QDialog");
        return qcmSaveDialog;
    }


    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE) {

            // The raw input is passed on; trimming and sanitizing happen in saveCopy.
            String text = getInputText();

            saveWithTitle(text);

        }
    }

    /**
     * ownerPwd and userPwd are null on the first call from saveWithTitle and are filled in when
     * the method calls itself again from a password prompt. A given password replaces the provider
     * lookup for its kind.
     */
    private void saveCopy(final FragmentActivity owner, String targetTitle, String ownerPwd, String userPwd) {
        // Sanitized once here so that every retry and every message uses the same title.
        final String finalTargetTitle = IconUtils.sanitize(targetTitle.trim());
        final QcmFile source = selectedFile;
        try {
            // est-ce propriété?
            final boolean hasProtectedOwner = Quasatro.isPermissionProtected(source);
            // est ce un chiffrement?
            final boolean hasProtectedUser = Quasatro.isEncryptionProtected(source);
            final QcmMaker engine = QcmMaker.getInstance();

            // Owner permission is settled before encryption, so a file with both kinds of
            // protection may show two prompts in a row. Each prompt ends in a fresh call that
            // repeats the earlier checks.
            if (hasProtectedOwner) {
                final String appliedOwnerPwd = StringUtils.isEmpty(ownerPwd) ? engine.getOwnerPasswordProvider().getPassword(source) : ownerPwd;
                // Without a stored password, ask for it and retry the save afterwards
                if (TextUtils.isEmpty(appliedOwnerPwd)) {
                    FileDialogs.requestPermissionPassword(owner, source, new CompletionCallback<Pair<String, Boolean>>() {
                        @Override
                        public void onComplete(Pair<String, Boolean> result) {
                            // Only a positive result (second true) retries, with the typed
                            // password taken from first. A declined prompt ends the save with no
                            // callback and no toast.
                            if (result.second)
                                saveCopy(owner, finalTargetTitle, result.first, userPwd);
                        }
                    });
                    // Returning here leaves the rest of the save to the retry.
                    return;
                } else source.requestPermission(SecurityManager.PERMISSION_ALL, appliedOwnerPwd);
            }

            if (hasProtectedUser) {
                final String appliedUserPwd = StringUtils.isEmpty(userPwd) ? engine.getUserPasswordProvider().getPassword(source) : userPwd;

                if (TextUtils.isEmpty(appliedUserPwd)) {
                    FileDialogs.requestEncryptionPassword(owner, source, new CompletionCallback<Pair<String, Boolean>>() {
                        @Override
                        public void onComplete(Pair<String, Boolean> result) {
                            // The retry keeps the earlier ownerPwd, so an owner password typed
                            // before is reused and not asked for again.
                            if (result.second)
                                saveCopy(owner, finalTargetTitle, ownerPwd, result.first);
                        }
                    });
                    return;
                } else source.openEncryptionProtection(appliedUserPwd);

            }

            // The progress dialog appears only after both unlock steps pass, and the user cannot
            // cancel it. onFinally closes it however the write ends.
            final ProgressDialogFragment progressDialog = ProgressDialogFragment.show(owner, owner.getString(ResourceIds.savingProgressMessage));
            progressDialog.setIndeterminate(true);
            progressDialog.setShowProgressBar(true);
            progressDialog.setCancelable(false);

            // source and finalTargetTitle are read back as arguments 0 and 1, so their order must
            // match. A ticked checkbox passes a newly generated ID to writeQcm; otherwise null is
            // passed.
            AnalyticsProvider.getExecutor().execute(new AsyncTask() {
                @Override
                protected String doInBackground(AsyncTask.PromiseArgs args) throws IOException {
                    QcmFile file = (QcmFile) args.getArg(0);
                    String title = (String) args.getArg(1);
                    // The String that writeQcm returns becomes the value passed to the success
                    // handler below.
                    return AnalyticsProvider.getStorage().writeQcm(file, title,
                            QcmSaveDialog.this.getCheckBox().isChecked() ? ToolKits.generateID(AnalyticsProvider.getIdSeed()) : null);
                }

            }, source, finalTargetTitle)
                    .then(new AsyncTask.PromiseCallback<String>() {
                        @Override
                        public void onPromise(String args) {
                            // The callback gets the original source, the string that writeQcm
                            // returned, and whether the checkbox is ticked at that moment.
                            if (resultCallback != null)
                                resultCallback.onResult(source, args, getCheckBox().isChecked());
                            ToastUtils.makeToast(owner, owner.getString(ResourceIds.savedMessage) + "...", 1).show();
                        }
                    }).onError(new AsyncTask.PromiseCallback<Throwable>() {
                @Override
                public void onPromise(Throwable args) {
                    if (resultCallback != null)
                        resultCallback.onError(args);
                    // The failure text is filled with the source name first and the target title
                    // second.
                    ToastUtils.makeToast(owner,
                            String.format(owner.getString(ResourceIds.saveFailedMessage), source.getName(),
                                    finalTargetTitle), 1).show();
                }
            }).onFinally(new AsyncTask.PromiseCallback<AsyncTask>() {
                @Override
                public void onPromise(AsyncTask args) {
                    if (progressDialog.isDialogShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });

        } catch (Exception e) {
            // Any exception from the unlock steps or from starting the task lands here. It is
            // logged, passed to resultCallback, and toasted with the same two-name format as an
            // async failure.
            e.printStackTrace();
            if (resultCallback != null) {
                resultCallback.onError(e);
            }
            ToastUtils.makeToast(owner, String.format(owner.getString(ResourceIds.saveFailedMessage), this.selectedFile.getName(), finalTargetTitle), 1).show();
        }
    }


    /**
     * The dialog's current activity becomes the owner for every later prompt, progress dialog and
     * toast in the save.
     */
    private void saveWithTitle(String targetTitle) {
        final FragmentActivity owner = getActivity();
        saveCopy(owner, targetTitle, null, null);
    }

    @Override
    protected void onPostLayout(View view) {
        super.onPostLayout(view);
        // The checkbox row is shown and its label is parsed as HTML, so links in it reach
        // onLinkClicked through ClickableLinkMovement.
        getCheckboxContainer().setVisibility(View.VISIBLE);
        getCheckboxLabelView().setText(Html.fromHtml(getString(ResourceIds.saveOptionLabel)));
        getCheckboxLabelView().setLinksClickable(true);
        getCheckboxLabelView().setMovementMethod(new ClickableLinkMovement(this, getActivity()));

        getInputView().addTextChangedListener(this);

        // Captured only once, so a later layout pass that runs after the warning colour was
        // applied does not store the warning colour as the original.
        if (originalTextColor == -1)
            originalTextColor = getMessageView().getCurrentTextColor();
    }

    @Override
    protected void onDialogShown(View dialogView) {
        super.onDialogShown(dialogView);
        // Selecting the whole proposed name lets the first keystroke replace it.
        if (getInputView().length() > 0) {
            getInputView().setSelection(0, getInputView().length());
        }

        // The checkbox is ticked on every show, so unless the user unticks it, writeQcm receives a
        // newly generated ID.
        getCheckBox().setChecked(true);

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s != null) {
            String text = String.valueOf(s).trim();
            if (text.length() > 0) {
                // A taken name always hides Save. If the name is the source's own summary title,
                // in any letter case, only the normal message is restored; any other taken name
                // shows the warning.
                if (AnalyticsProvider.getStorage().exists(text)) {
                    getDialog().getButton(
                            DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

                    if (!text.equalsIgnoreCase(selectedFile.getSummary().getTitle())) {
                        getMessageView().setText(getString(ResourceIds.nameAlreadyExistsMessage));
                        getMessageView().setVisibility(View.VISIBLE);
                        getMessageView().setTextColor(getActivity().getResources().getColor(ResIdsBlockC.warningColor));

                    } else {
                        getMessageView().setText(getString(ResourceIds.saveCopyMessage));
                        // The guard skips the colour while it is still -1, before onPostLayout has
                        // captured it.
                        if (originalTextColor != -1)
                            getMessageView().setTextColor(originalTextColor);
                    }
                } else {
                    // A free name restores the normal text and colour and shows Save, for example
                    // Quiz(2) when only Quiz and Quiz(1) exist.
                    getMessageView().setTextColor(originalTextColor);
                    getMessageView().setText(getString(ResourceIds.saveCopyMessage));
                    getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);

                }
            } else {
                // Blank or whitespace-only text hides Save.
                getMessageView().setTextColor(originalTextColor);
                getMessageView().setText(getString(ResourceIds.saveCopyMessage));
                getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            }
        } else {

            getMessageView().setTextColor(originalTextColor);
            getMessageView().setText(getString(ResourceIds.saveCopyMessage));
            getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure while loading the label strings is only logged.
        try {
            setTitle(getString(ResourceIds.saveCopyTitle));
            setInputHint(getString(ResourceIds.nameHint) + "...");
            setPositiveButtonText(getString(ResourceIds.saveButton));
            setNegativeButtonText(getString(ResourceIds.cancelButton));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onLongClick(String url) {
    }

    @Override
    public void onLinkClicked(String url, ClickableLinkMovement.LinkInfo matchInfo, String oLabel) {
        // Runs only while the fragment is attached; the keyboard is hidden before the dialog
        // explaining the save option is shown.
        if (!isDetached()) {
            final FragmentActivity owner = getActivity();
            ViewUtils.hideKeyboard(getInputView());
            MessageDialog.showDialog(owner, ResIdsBlockE.infoIcon, getString(ResourceIds.saveOptionInfoTitle), getString(ResourceIds.saveOptionInfoMessage));
        }
    }
}
