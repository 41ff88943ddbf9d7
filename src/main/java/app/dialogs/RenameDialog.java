/*
 * Renames a quiz file from a text input, checking on each edit whether the new title is taken and
 * showing the rename button only for a usable title. On confirm, the file is unlocked with its
 * owner and open passwords, taken from the stored password providers or asked for through dialogs.
 * It is then renamed through the file manager, and stored passwords are moved from the old URI to
 * the renamed file. Results go to a RenameListener and a toast. When an OnNameChosenListener is
 * set, the dialog only reports the typed name and renames nothing.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import app.dialog.CommonDialog;
import app.core.AnalyticsProvider;
import app.promise.CompletionCallback;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockE;
import app.resources.ResourceIds;
import utils.IconUtils;
import utils.StringUtils;

import com.android.qmaker.core.uis.views.Toaster;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.QcmFileUtils;

import java.io.File;
import java.util.Objects;

@Deprecated
public class RenameDialog extends CommonDialog implements TextWatcher {
    QcmFile file;
    RenameListener listener;

    /**
     * In DUAL workspace mode the file manager decides by title. Otherwise the check looks next to
     * the current file on disk: a directory compares the bare title and a file adds .qcm, so for
     * /work/a.qcm the title b checks /work/b.qcm.
     */
    private boolean titleExists(String newTitle) {
        if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL) {
            return AnalyticsProvider.getFileManager().exists(newTitle);
        }

        Uri src = Uri.parse(file.getUriString());

        File currentFile = new File(src.getPath());
        File currentFileDir = currentFile.getParentFile();

        File newFile = currentFile.isDirectory() ? new File(currentFileDir, newTitle) : new File(currentFileDir, newTitle
                + "." + "qcm");

        return newFile.exists();
    }

    /**
     * Both passwords start null and are filled in by re-entering this method from the password
     * dialogs; each early return leaves the rename to that re-entry, with no toast from the first
     * call.
     */
    private void saveFile(final FragmentActivity activity, final String newTitle, final String permPass, final String openPass) {

        QcmFile file = this.file;

        String message = activity.getString(ResourceIds.msg_rename_done) + "...";

        // Trimmed and normalized once so recursive calls and the failure message use the same
        // title.
        final String finalNewTitle = IconUtils.normalize(newTitle.trim());

        try {
            boolean hasEditPermission = Quasatro.isPermissionProtected(file);
            boolean isOpenPassProtected = Quasatro.isEncryptionProtected(file);

            QcmMaker manager = QcmMaker.getInstance();

            // For an edit-protected file without permPass, a stored owner password is used
            // directly; only when none is stored is the user asked, and a true flag in the answer
            // retries with the entered password.
            if (hasEditPermission && StringUtils.isEmpty(permPass)) {
                if (TextUtils.isEmpty(manager.getOwnerPasswordProvider().getPassword(file))) {
                    FileDialogs.buildPackageDialog(activity, file, new CompletionCallback<Pair<String, Boolean>>() {
                        @Override
                        public void onComplete(Pair<String, Boolean> result) {
                            if (result.second) {
                                saveFile(activity, finalNewTitle, result.first, openPass);
                            }
                        }
                    });
                    return;

                } else
                    file.requestPermission(SecurityManager.PERMISSION_ALL, manager.getOwnerPasswordProvider().getPassword(file));

            } else if (hasEditPermission)
                file.requestPermission(SecurityManager.PERMISSION_ALL, permPass);

            // Same pattern for the open password, keeping whatever permPass was already resolved.
            if (isOpenPassProtected && StringUtils.isEmpty(openPass)) {
                if (TextUtils.isEmpty(manager.getUserPasswordProvider().getPassword(file))) {
                    FileDialogs.createPasswordDialog(activity, file, new CompletionCallback<Pair<String, Boolean>>() {
                        @Override
                        public void onComplete(Pair<String, Boolean> result) {
                            if (result.second)
                                saveFile(activity, finalNewTitle, permPass, result.first);

                        }
                    });

                    return;
                }else
                    file.openEncryptionProtection(manager.getUserPasswordProvider().getPassword(file));

            } else if (isOpenPassProtected)
                file.openEncryptionProtection(openPass);

            // Read before the rename because stored passwords are keyed by the old URI and are
            // moved to the renamed file afterwards.
            String src = file.getUriString();

            String userPass = QcmMaker.getInstance().getUserPasswordProvider().getPassword(file);

            AnalyticsProvider.getFileManager().rename(file, finalNewTitle);

            // The user password comes from its provider, so it is moved whenever one is stored;
            // the owner password is moved only when it arrived as permPass.
            if (!TextUtils.isEmpty(userPass)) {
                QcmMaker.getInstance().getUserPasswordProvider().removePassword(src);
                QcmMaker.getInstance().getUserPasswordProvider().savePassword(file, userPass);
            }

            if (!TextUtils.isEmpty(permPass)) {
                QcmMaker.getInstance().getOwnerPasswordProvider().removePassword(src);
                QcmMaker.getInstance().getOwnerPasswordProvider().savePassword(file, permPass);
            }

            if (listener != null)
                listener.onSaved(file);
        } catch (Exception e) {
            // Any exception goes to listener.onError and replaces the toast with the failure
            // message naming the old and new titles.
            e.printStackTrace();

            if (listener != null)
                listener.onError(e);

            message = String.format(activity.getString(ResourceIds.msg_rename_failed), StringUtils.forDisplay(file.getTitle()), finalNewTitle);
        }

        Toaster.makeToast(activity, message, 1).show();
    }

    private void saveWithTitle(String newTitle) {
        FragmentActivity activity = getActivity();

        saveFile(activity, newTitle, null, null);
    }

    /**
     * Shows the dialog immediately with the current title prefilled; title, hint and button texts
     * are set in onCreate.
     */
    public static RenameDialog newInstance(FragmentActivity activity, QcmFile file, RenameListener listener) {
        RenameDialog instance = new RenameDialog();
        instance.listener = listener;
        instance.file = file;
        instance.setIcon(ResIdsBlockE.ic_rename);
        instance.setInputText(file.getTitle());
        instance.setInputEnabled(false);
        instance.setShowKeyboard(true);
        instance.showDialog(activity, "QDialog");

        return instance;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // With nameListener set, the untrimmed input text is handed over and no rename
            // happens.
            if (nameListener != null) nameListener.onNameChosen(getInputText()); else saveWithTitle(getInputText());
        }
    }

    @Override
    protected void onPostLayout(View contentView) {
        super.onPostLayout(contentView);
        // The rename button starts hidden; afterTextChanged shows it only for a non-blank title
        // that is not taken.
        getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        getInputView().addTextChangedListener(this);
        getMessageView().setTextColor(getActivity().getResources().getColor(ResIdsBlockC.text_warning));
    }

    @Override
    protected void onDialogShown(View layout) {
        super.onDialogShown(layout);
        // Selects the prefilled title so the first keystroke replaces it.
        if (getInputView().length() > 0)
            getInputView().setSelection(0, getInputView().length());
    }

    @Override
    public void onTextChanged(CharSequence text, int i, int i1, int i2) {

    }

    @Override
    public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Blank input hides both warning and button. A taken title that differs, ignoring case,
        // from the current summary title shows a warning and hides the button; the warning names
        // the workspace when the file's folder is the workspace folder. A taken title equal to the
        // current one only hides the warning, leaving the button as it was. A free title shows the
        // button.
        String text = String.valueOf(editable);
        if (editable != null && text.trim().length() > 0) {
            text = text.trim();

            if (titleExists(text)) {
                String sameTitle = file.getSummary().getTitle();

                if (!text.equalsIgnoreCase(sameTitle)) {

                    File parentDir = QcmFileUtils.getIOFile(file).getParentFile();
                    File workspaceDir = AnalyticsProvider.getFileManager().getWorkspaceDir();

                    String message = Objects.equals(parentDir.getAbsoluteFile(), workspaceDir.getAbsoluteFile()) ? getString(ResourceIds.msg_title_exists_workspace) : getString(ResourceIds.msg_title_exists);

                    getMessageView().setText(message);
                    getMessageView().setVisibility(View.VISIBLE);

                    getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                } else
                    getMessageView().setVisibility(View.GONE);

            } else {
                getMessageView().setVisibility(View.GONE);
                getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            }
        } else {
            getMessageView().setVisibility(View.GONE);
            getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception here is printed and ignored, leaving the dialog's earlier texts in place.
        try {
            setTitle(getString(ResourceIds.title_rename));
            setInputHint(getString(ResourceIds.hint_new_title) + "...");

            setPositiveButtonText(getString(ResourceIds.action_rename));
            setNegativeButtonText(getString(ResourceIds.action_cancel));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface RenameListener {
        void onError(Throwable error);

        void onSaved(QcmFile file);
    }

    /** Told of the name the user chose (the dialog then renames nothing). */
    public interface OnNameChosenListener {
        void onNameChosen(String newName);
    }

    /**
     * When set, replaces the rename in onButtonClicked.
     */
    OnNameChosenListener nameListener;

    /** Asks another name for the package (PackageImporter, when the name is taken). */
    public static RenameDialog show(FragmentActivity activity, com.quasatro.core.io.QPackage qPackage, OnNameChosenListener listener) {
        // The package is cast to QcmFile to reuse this dialog; no RenameListener is set because
        // nothing is renamed here.
        RenameDialog dialog = newInstance(activity, (QcmFile) qPackage, null);
        dialog.nameListener = listener;
        return dialog;
    }
}
