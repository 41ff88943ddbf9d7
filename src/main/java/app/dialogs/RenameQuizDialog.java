/*
 * Renames a quiz file, or moves it into the workspace folder, from a dialog with a name input and
 * a workspace checkbox. newInstance configures and shows the dialog, and onCreate records the
 * file's base name and title for comparison. afterTextChanged enables confirm only when the input
 * differs from the name relevant to the checkbox state. Confirm runs onConfirmClick, which checks
 * workspace access and name conflicts before notifying the positive button; onButtonClicked then
 * starts performRename. buildRenameTask unlocks owner and encryption protection, falling back to
 * saved passwords, then renames in a background task. Failures coded owner_password or
 * user_password open a password dialog and retry with the entered password. Any other failure
 * shows a toast and reaches the callback's onError.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import app.dialog.CommonDialog;
import app.dialog.ProgressDialogFragment;

import app.bootstrap.WorkspaceStorage;
import app.cache.BackgroundTask;
import app.cache.ButtonSpec;
import app.cache.DeferredPromise;
import app.cache.DocumentFileUtils;
import app.cache.PromiseDialogHelper;
import async.AsyncTask;
import app.exception.CodedStateException;
import app.exception.TypedArgumentException;
import app.core.AnalyticsProvider;
import progress.DialogProgress;
import app.promise.Task2;
import app.resources.ResIdsBlockC;
import app.resources.ResIdsBlockD;
import app.resources.ResIdsBlockE;
import app.resources.ResourceIds;
import app.security.PasswordException;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;

import utils.IconUtils;
import utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RenameQuizDialog extends CommonDialog implements TextWatcher
{
    /**
     * Message color captured at the first layout; it stays null until then and is restored when
     * the checkbox is unchecked.
     */
    private Integer defaultTextColor;
    /**
     * Message text captured together with the color and shown again on uncheck when non-empty.
     */
    private CharSequence defaultErrorText;
    /**
     * File name without its trailing .qcm, compared with the input while the checkbox is checked.
     */
    String quizName;
    /**
     * File title, compared with the input while the checkbox is unchecked.
     */
    String quizTitle;
    RenameCallback listener;
    QcmFile quizFile;
    /**
     * Set in onPostLayout on API 29 and above when the app holds a persisted permission for the
     * file's URI. When true, toggling the checkbox changes no message, and the scoped name check
     * looks inside the document's own tree.
     */
    private boolean inWorkspace=false;

    /**
     * Dual mode asks the analytics index. Otherwise, under scoped storage, the name is looked up
     * as a child of the document's tree when inWorkspace is true, or of the workspace root when it
     * is false. On legacy storage, .qcm is appended if missing and the file is checked beside the
     * quiz. For example, "Biology" becomes "Biology.qcm" in the quiz's parent directory.
     */
    private boolean isNameTaken(String proposed) {
        if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL) {
            return AnalyticsProvider.getIndex().exists(proposed);
        } else {
            // Vérifier soit le dossier de travail, soit le dossier du document courant
            WorkspaceStorage storage = QcmMaker.getAppStorage();
            if (storage.isScopedStorage()) {
                Uri dirTree;
                if (inWorkspace) {
                    // On vérifie si le nom est pris dans l'arborescence du document courant
                    dirTree = DocumentFileUtils.getChildDocumentUri(DocumentFileUtils.toTreeUri(Uri.parse(quizFile.getUriString())), proposed);
                } else {
                    dirTree = storage.getChildUri(proposed);
                }
                return DocumentFileUtils.documentExists(getActivity(), dirTree);
            } else {
                String name = proposed.endsWith(".qcm") ? proposed : proposed + ".qcm";
                Uri uri = Uri.parse(quizFile.getUriString());
                File parent = new File(uri.getPath()).getParentFile();
                return new File(parent, name).exists();
            }
        }
    }

    /**
     * Replaces the default positive handling, so checks run before the dialog closes. Under scoped
     * storage without workspace access, it shows a permission notice and dismisses without
     * renaming. When the checkbox is checked and the name is taken, the error goes on the checkbox
     * label, which is made focusable so it can take focus, and the dialog stays open. Name
     * conflicts are checked only when the checkbox is checked.
     */
    private void onConfirmClick(@androidx.annotation.Nullable final FragmentActivity activity, View v)
    {
        final WorkspaceStorage storage=QcmMaker.getAppStorage();
        final boolean scopedStorage=storage.isScopedStorage();
        if(scopedStorage && !storage.hasWorkspaceAccess()){
            FileDialogs.buildPermissionNoticeDialog(activity).setMessage(activity.getString(ResourceIds.workspaceRequiredTitle) + " " + activity.getString(ResourceIds.workspaceRequiredHint));
            dismiss();
        }
        else
        {
            if(getCheckBox().isChecked() && isNameTaken(currentTargetName())){
                String msg = scopedStorage ?
                        getString(ResourceIds.nameConflictWorkspace) + " " + getString(ResourceIds.nameConflictHint) :
                        getString(ResourceIds.nameConflictDirectory);
                getCheckboxLabelView().setError(msg);

                getCheckboxLabelView().setFocusable(true);
                getCheckboxLabelView().setFocusableInTouchMode(true);
                getCheckboxLabelView().requestFocus();
            }
            else{
                notifyButtonClick(DialogInterface.BUTTON_POSITIVE);
                dismiss();
            }
        }
    }

    /**
     * Any toggle clears a conflict error. The rest applies only when the file is not already in
     * the workspace. Checking shows the move notice in the highlight color and relabels confirm as
     * move. Unchecking restores the rename label, the label's non-focusable state, the original
     * color, and either the original message or a hidden message.
     */
    private void onWorkspaceToggled(CompoundButton buttonView, boolean isChecked)
    {
        getCheckboxLabelView().setError(null);
        if(!inWorkspace){

            if(isChecked){
                getMessageView().setVisibility(View.VISIBLE);
                getMessageView().setTextColor(getActivity().getResources().getColor(ResIdsBlockC.colorHighlight));
                getMessageView().setText(getString(ResourceIds.workspaceMoveNotice));
                getButton(DialogInterface.BUTTON_POSITIVE).setText(ResourceIds.moveButtonLabel);
            }
            else{
                getButton(DialogInterface.BUTTON_POSITIVE).setText(ResourceIds.renameButtonLabel);
                getCheckboxLabelView().setFocusable(false);
                getCheckboxLabelView().setFocusableInTouchMode(false);
                if(defaultTextColor !=null){
                    getMessageView().setTextColor(defaultTextColor);
                }

                if(!StringUtils.isEmpty(defaultErrorText)){
                    getMessageView().setVisibility(View.VISIBLE);
                    getMessageView().setText(defaultErrorText);
                }
                else{
                    getMessageView().setVisibility(View.GONE);
                }
            }
        }


    }

    /**
     * Runs when the rename task succeeds: it shows a long toast, then hands the renamed file to
     * the listener if one is set.
     */
    private void notifyRenamed(final FragmentActivity activity, final QcmFile file) {
        ToastUtils.makeToast(activity, activity.getString(ResourceIds.renamingInProgress)+"...", Toast.LENGTH_LONG).show();
        if(listener !=null){
            listener.onRenamed(file);
        }
    }

    /**
     * Retries only when the pair's Boolean is true, using its String as the owner password and
     * keeping the user password already given.
     */
    private void retryWithOwnerPassword(final FragmentActivity activity, final String newName, final String userPassword, final Pair<String, Boolean> result) {
        if(result.second){
            performRename(activity, newName, result.first, userPassword);
        }
    }

    /**
     * Same as the owner retry, but the pair's String replaces the user password.
     */
    private void retryWithUserPassword(final FragmentActivity activity, final String newName, final String ownerPassword, final Pair<String, Boolean> result) {
        if(result.second){
            performRename(activity, newName, ownerPassword, result.first);
        }
    }


    /**
     * A coded state error supplies its own detail. A security error maps to user_password when it
     * is an EncryptionException, and to owner_password otherwise. Those two details open the
     * matching prompt, whose result retries through the helpers above, and return without a toast
     * or onError. Every other failure, including a coded error with another or null detail, shows
     * a toast with the old title and the sanitized new name, then reports to the listener.
     */
    private void onRenameFailed(final FragmentActivity activity, final String newName, final String userPassword, final String ownerPassword, final Throwable error) {
        if (error instanceof CodedStateException || error instanceof SecurityManager.SecurityException) {
            final String detail;
            if( error instanceof CodedStateException){
                detail = ((CodedStateException)error).detail;
            }
            else{
                detail = (error instanceof SecurityManager.EncryptionException) ? "user_password": "owner_password";
            }


            if (detail != null) {
                if (detail.equals("owner_password")) {

                    FileDialogs.buildPackageDialog(activity, quizFile,  result -> retryWithOwnerPassword(activity, newName, userPassword, (Pair<String, Boolean>) result));
                    return;
                }
                if (detail.equals("user_password")) {
                    FileDialogs.createPasswordDialog(activity, quizFile, result -> retryWithUserPassword(activity, newName, ownerPassword, (Pair<String, Boolean>) result));
                    return;
                }
            }
        }

        String safeName= IconUtils.sanitize(newName.trim());
        ToastUtils.makeToast(
                activity, String.format(activity.getString(ResourceIds.renameFailedFormat), StringUtils.orEmpty(quizFile.getTitle()), safeName),
                Toast.LENGTH_LONG).show();
        if(listener !=null){
            listener.onError(error);
        }

    }

    /**
     * Shows a non-cancelable progress dialog while the task runs. Success goes to notifyRenamed;
     * failure goes to onRenameFailed, which may call back here with a password supplied.
     */
    private void performRename(final FragmentActivity activity, final String newName, final String ownerPassword, final String userPassword)
    {
        ProgressDialogFragment dialog = ProgressDialogFragment.create(activity.getString(ResourceIds.renamingProgressMessage))
                .setCancelableOnTouchOutside(false)
                .disableCancelable();

        String successMessage = activity.getString(ResourceIds.renameSuccessMessage);
        Task2 promise = buildRenameTask(quizFile, newName, ownerPassword, userPassword)
                .onSuccess(file -> notifyRenamed(activity, (QcmFile)file))
                .onFailure(error->onRenameFailed(activity, newName, userPassword, ownerPassword, (Throwable) error));

        final ButtonSpec buttonSpec = new ButtonSpec
                (new DialogProgress(dialog),
                        successMessage,
                        1500L);

        PromiseDialogHelper.fromPromise(activity, promise, null, buttonSpec);
    }

    private void renameTo(String newName)
    {
        // The first attempt passes no passwords, so buildRenameTask falls back to saved ones.
        performRename(getActivity(), newName, null, null);
    }


    /**
     * Reached once onConfirmClick has notified the positive button; it starts the rename with the
     * current input.
     */
    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if(which== DialogInterface.BUTTON_POSITIVE){

            renameTo(getInputText());
        }
    }

    /**
     * Confirm starts disabled until afterTextChanged sees a differing name, and its click is
     * rerouted to onConfirmClick. The message's default color and text are captured only on the
     * first layout, before being switched to the highlight color.
     */
    @Override
    protected void onPostLayout(View dialogContentView) {
        super.onPostLayout(dialogContentView);
        final FragmentActivity activity=getActivity();
        View button = getDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(false);
        button.setOnClickListener(view -> onConfirmClick(activity,view));
        getInputView().addTextChangedListener(this);
        if(defaultTextColor==null){
            defaultTextColor=getMessageView().getCurrentTextColor();
            defaultErrorText=getMessageView().getText();
        }
        getMessageView().setTextColor(activity.getResources().getColor(ResIdsBlockC.colorHighlight));


        // Below API 29 the checkbox keeps its default state and inWorkspace stays false.
        if(quizFile!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            final Uri uri = Uri.parse(quizFile.getUriString());

            inWorkspace = QcmMaker.getAppStorage().hasPersistedPermission(uri);

            CompoundButton checkBox = getCheckBox();
            if(checkBox !=null){
                checkBox.setChecked(inWorkspace);
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onWorkspaceToggled(buttonView, isChecked));
            }
        }
    }

    @Override
    protected void onDialogShown(View parent)
    {
        super.onDialogShown(parent);
        // Selects the whole prefilled name so typing replaces it.
        if(getInputView().length()>0){
            getInputView().setSelection(0, getInputView().length());
        }
    }

    /**
     * Fields are set before showing so that onCreate can read quizFile. The input is prefilled
     * with the file's title. The dialog is shown under the tag "QDialog" before it is returned, so
     * callers receive a dialog already on screen.
     */
    public static RenameQuizDialog newInstance(final FragmentActivity activity, QcmFile file, RenameCallback listener)
    {
        RenameQuizDialog dialog=new RenameQuizDialog();
        dialog.listener=listener;
        dialog.quizFile=file;
        dialog.setIcon(ResIdsBlockE.renameIcon);

        dialog.setInputText(file.getTitle());
        dialog.setInputEnabled(false);
        dialog.setShowKeyboard(true);

        dialog.setCheckboxVisible(true);
        dialog.setCheckboxEnabled(true);
        dialog.setCheckboxLabel(activity.getString(ResourceIds.workspaceCheckboxLabel));

        dialog.showDialog(activity, "QDialog");



        return dialog;
    }

    /**
     * Unlocking runs on the calling thread before any background work. Every exception, including
     * the coded ones for missing passwords, rejects the returned promise instead of being thrown.
     * For each protection, a given password is used; otherwise the saved one is used; if neither
     * exists, a coded error names which password is needed.
     */
    private Task2 buildRenameTask(final QcmFile file,final String newName, final String ownerPassword, final String userPassword)
    {
        final DeferredPromise promise = new DeferredPromise();
        final String cleanName= IconUtils.sanitize(newName.trim());
        try {
            final boolean ownerPasswordRequired= Quasatro.isPermissionProtected(file);
            final boolean userPasswordRequired= Quasatro.isEncryptionProtected(file);
            final QcmMaker qcmMaker= QcmMaker.getInstance();
            String passwordTmp;

            if(ownerPasswordRequired && StringUtils.isEmpty(ownerPassword)){

                passwordTmp=qcmMaker.getOwnerPasswordProvider().getPassword(file);

                if(TextUtils.isEmpty(passwordTmp)){
                    throw new CodedStateException("The quiz is edit locked and no suitable owner password was found", "owner_password");
                }
                else{
                    file.requestPermission(SecurityManager.PERMISSION_ALL, passwordTmp);
                }
            }
            else if(ownerPasswordRequired){
                file.requestPermission(SecurityManager.PERMISSION_ALL, ownerPassword);
            }

            if(userPasswordRequired && StringUtils.isEmpty(userPassword)){

                passwordTmp=qcmMaker.getUserPasswordProvider().getPassword(file);

                if(TextUtils.isEmpty(passwordTmp)){
                    throw new CodedStateException("The quiz is read locked and no suitable decryption password was found", "user_password");
                }
                else{
                    file.openEncryptionProtection(passwordTmp);
                }
            }
            else if(userPasswordRequired){
                file.openEncryptionProtection(userPassword);
            }

            // The returned promise settles with the background task's outcome.
            promise.followPromise
            (
                BackgroundTask.start(new AsyncTask<QcmFile>()
                {
                    // With the checkbox checked, workspace access is required. Under scoped
                    // storage, for a file without a persisted permission, the title is set and the
                    // file is moved and saved as cleanName.qcm under the workspace root. Otherwise
                    // the analytics manager renames it. With the checkbox unchecked, only the
                    // title changes and the file is saved.
                    private void applyRename(QcmFile file,String cleanName) throws IOException
                    {
                        if (getCheckBox().isChecked()) {
                            WorkspaceStorage info = QcmMaker.getAppStorage();

                            if (!info.hasWorkspaceAccess()) {
                                throw new CodedStateException("You have not yet initialized any workspace directory");
                            }

                            if (info.isScopedStorage() && !info.hasPersistedPermission(Uri.parse(file.getUriString()))) {

                                Uri destUri = QcmMaker.getAppStorage().getChildUri(cleanName+".qcm");

                                if(destUri !=null){
                                    file.setTitle(cleanName);
                                    if(!file.moveAndSaveChangeTo(destUri.toString())){
                                        throw new IOException("Unable to move and save the given file from: "+file.getUriString()+", to "+destUri);
                                    }
                                }
                                else{
                                    throw new TypedArgumentException("Unable to get a destination uri for the given file regarding your current workspace directory");
                                }
                            }
                            else if (!AnalyticsProvider.getManager().rename(file, cleanName)) {
                                throw new QException("Unable to rename the given file at location: " + file);
                            }
                        }
                        else{

                            String oldTitle= file.getTitle();

                            try {
                                file.setTitle(cleanName);
                                file.save();

                            }
                            catch (Exception e){
                                // Restores the old title on a failed save so the in-memory file
                                // matches what is on disk.
                                file.setTitle(oldTitle);
                                throw e;
                            }
                        }
                    }

                    @Override
                    protected QcmFile doInBackground(AsyncTask.PromiseArgs args) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, PasswordException {

                        String uri = file.getUriString();
                        String userProtectionPassword = QcmMaker.getInstance().getUserPasswordProvider().getPassword(file);

                        applyRename(file, cleanName);

                        if (!TextUtils.isEmpty(userProtectionPassword)) {
                            QcmMaker.getInstance().getUserPasswordProvider().removePassword(uri);
                            QcmMaker.getInstance().getUserPasswordProvider().savePassword(file, userProtectionPassword);
                        }


                        if (!TextUtils.isEmpty(ownerPassword)) {
                            QcmMaker.getInstance().getOwnerPasswordProvider().removePassword(uri);
                            QcmMaker.getInstance().getOwnerPasswordProvider().savePassword(file, ownerPassword);
                        }
                        return file;
                    }
                }
            ));

        }
        catch (Exception e){
            promise.reject(e);
        }

        return promise;
    }

    /**
     * Dual mode returns the title unchanged. Otherwise .qcm is ensured and only the final name
     * part is kept; for example "Biology" gives "Biology.qcm", and "a/b" gives "b.qcm".
     */
    private String toWorkspaceFileName(String newTitle)
    {
        if(QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL) {
            return newTitle;
        }
        else {
            String name = newTitle.endsWith(".qcm") ? newTitle : newTitle + ".qcm";
            Uri uri = Uri.parse(quizFile.getUriString());
            File parent = new File(uri.getPath()).getParentFile();
            return new File(parent, name).getName();
        }
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Built from the raw, untrimmed input for the conflict check.
     */
    private String currentTargetName() {
        return toWorkspaceFileName(getInputView().getText().toString());
    }


    /**
     * Blank input disables confirm. Otherwise confirm is enabled when the trimmed input differs
     * from quizName (checked) or quizTitle (unchecked), or when that name is null. For example,
     * with title "Quiz 1", typing "Quiz 1 " keeps it disabled. Any edit clears a conflict error,
     * and the message hides when the file is in the workspace or the box is unchecked.
     */
    @Override
    public void afterTextChanged(Editable s) {
        View button = getDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        if(button !=null) {

            final CompoundButton checkBoxView = getCheckBox();
            if(s==null || String.valueOf(s).trim().length()<1){
                button.setEnabled(false);
            }
            else {
                String name=null;
                if (checkBoxView!=null && checkBoxView.isChecked()) {
                    name=quizName;
                }
                else{
                    name=quizTitle;
                }
                button.setEnabled(name==null || !Objects.equals(name.trim(),s.toString().trim()));
            }
        }


        if(getCheckboxLabelView().getError()!=null){
            getCheckboxLabelView().setError(null);
            getCheckboxLabelView().setFocusable(false);
            getCheckboxLabelView().setFocusableInTouchMode(false);
        }

        if(inWorkspace || !getCheckBox().isChecked()){
            getMessageView().setVisibility(View.GONE);
        }
    }

    /**
     * Exceptions here are printed and swallowed, so the dialog is still created. quizName drops a
     * trailing .qcm, so "bio.qcm" gives "bio".
     */
    @Override
    public void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            setTitle(getString(ResourceIds.renameDialogTitle));
            setInputHint(getString(ResourceIds.renameDialogHint)+"...");
            setPositiveButtonText(getString(ResourceIds.renameButtonLabel));
            setNegativeButtonText(getString(ResourceIds.cancelButtonLabel));

            setMessage(null);
            setMessageTextSize(getResources().getDimension(ResIdsBlockD.messageTextSize));
            quizName=quizFile !=null ? quizFile.getName().replaceAll("\\.qcm$", "") : null;
            quizTitle=quizFile !=null ? quizFile.getTitle() : null;
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * onRenamed follows a successful rename. onError receives every failure not handled by a
     * password retry.
     */
    public interface RenameCallback{
        void onRenamed(QcmFile file);
        void onError(Throwable error);
    }
}
