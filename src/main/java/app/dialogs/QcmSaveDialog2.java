/*
 * Asks for a name and saves a QcmFile into the app workspace as "<name>.qcm". A checkbox, when
 * checked, makes the write use a generated id. newInstance prefills a name not yet used in the
 * project store and, under scoped storage, puts a permission note with a settings link in front of
 * the message. onPostLayout connects the checkbox help link, the live name check in
 * afterTextChanged, and a positive button handler that keeps the dialog open while the name is
 * taken. saveFile asks for the owner and encryption passwords when needed, calling itself again
 * from the password dialogs. It then writes on a background executor behind a progress dialog and
 * reports to the result callback.
 */
package app.dialogs;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import app.analytics.AppUtils;
import app.bootstrap.WorkspaceStorage;
import app.cache.DocumentFileUtils;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialog.ProgressDialogFragment;
import app.promise.CompletionCallback;
import resources.ColorIds;
import resources.DrawableIds;
import app.resources.ResourceIds;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.core.utils.DocumentScanner;
import com.solrozo.qcm.activities.SettingActivity;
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

/**
 * Acts as its own TextWatcher for the name check and as the link listener for the help link in the
 * checkbox label.
 */
public class QcmSaveDialog2 extends BaseQcmDialog implements TextWatcher, ClickableLinkMovement.LinkClickListener
{

    public static QcmSaveDialog2 newInstance(final FragmentActivity activity, QcmFile persistFile, BaseQcmDialog.Callback callback)
    {

        QcmSaveDialog2 qcmDlg = new QcmSaveDialog2();
        qcmDlg.resultCallback = callback;
        qcmDlg.selectedFile = persistFile;
        qcmDlg.setIcon(DrawableIds.ic_save);
        String name = persistFile.getTitle();

        // The suffix is always added to the original title: if "Quiz" is taken, it tries
        // "Quiz(1)", then "Quiz(2)", and so on.
        int copy = 1;
        while (AnalyticsProvider.getProjectStore().hasName(name))
        {
            name = persistFile.getTitle() + "(" + copy + ")";
            copy++;
        }

        String message = "";
        // Under scoped storage the message starts with a permission note, and its link opens the
        // workspace permission settings.
        if (QcmMaker.getAppStorage().isScopedStorage())
        {
            message = activity.getString(ResourceIds.message_storage_permission) + " ";
            qcmDlg.setLinkListener(new ClickableLinkMovement.LinkClickListener()
            {
                @Override
                public void onLinkClicked(String link, ClickableLinkMovement.LinkInfo spans, String content)
                {
                    SettingActivity.startWithRoute(qcmDlg.getActivity(), "settings:///workspace/permissions");

                }

                @Override
                public void onLongClick(String link)
                {

                }
            });

        }

        message += activity.getString(ResourceIds.message_save_file);

        qcmDlg.setInputText(name);
        qcmDlg.setInputEnabled(true);
        qcmDlg.setShowKeyboard(true);
        qcmDlg.setMessage(message);
        qcmDlg.setCheckboxVisible(true);
        qcmDlg.setKeyboardVisible(true);

        qcmDlg.showDialog(activity, "QDialog");

        return qcmDlg;
    }

    /**
     * Starts below zero so that onPostLayout reads the message view's current colour;
     * afterTextChanged uses it to restore the normal colour after an error.
     */
    int defaultTextColor = -1;
    /**
     * The original message text, stored the first time onPostLayout runs, so that it can be
     * restored after the name-exists error replaces it.
     */
    CharSequence defaultHint;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {


        super.onCreate(savedInstanceState);

        // Failures here are only logged; the dialog stays up.
        try
        {

            setTitle(getString(ResourceIds.title_save_file));

            setInputHint(getString(ResourceIds.hint_file_name) + "...");
            setPositiveButtonText(getString(ResourceIds.action_save));
            setNegativeButtonText(getString(ResourceIds.action_cancel));

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPostLayout(View view)
    {
        super.onPostLayout(view);
        if (this.defaultHint == null)
        {
            // Saved before afterTextChanged can overwrite the message with error text.
            this.defaultHint = getMessageText();
        }

        getCheckboxContainer().setVisibility(View.VISIBLE);
        getCheckboxLabelView().setText(Html.fromHtml(getString(ResourceIds.label_save_checkbox)));
        getCheckboxLabelView().setLinksClickable(true);
        // The label is rendered from HTML, and this ClickableLinkMovement sends taps on its links
        // to this dialog's onLinkClicked.
        getCheckboxLabelView().setMovementMethod(new ClickableLinkMovement(this, getActivity()));
        getInputView().addTextChangedListener(this);
        if (this.defaultTextColor < 0)
        {
            this.defaultTextColor = getMessageView().getCurrentTextColor();
        }

        final FragmentActivity activity = getActivity();
        final QcmSaveDialog2 dialog = this;
        // Replacing the button's listener sends the click to onSaveClicked, which dismisses only
        // when saveNamedFile returns true. An existing name therefore leaves the dialog open so
        // the user can change it.
        getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.onSaveClicked(activity, view);
            }
        });

    }

    private void onSaveClicked(FragmentActivity activity, View view)
    {
        try
        {
            // False means the target already exists; the input shows an error and the dialog stays
            // open.
            if (saveNamedFile(getInputText()))
            {
                dismiss();
            }

        } catch (Exception e)
        {
            // On an exception, a warning dialog opens with a show-file action wired to its buttons
            // and to its file link, and this dialog is dismissed.
            final QcmSaveDialog2 dialog = this;
            final Runnable showFileAction = new Runnable()
            {
                @Override
                public void run()
                {
                    dialog.showSavedFile(activity);
                }
            };

            Dialogs.createMessageDialog(activity,
                    DrawableIds.ic_warning,
                    activity.getString(ResourceIds.title_save_error),
                    activity.getString(ResourceIds.message_save_error, AppUtils.buildPackageLinkHtml(activity, selectedFile, "#browse")),
                    new String[]{
                            activity.getString(ResourceIds.action_show_file),
                            activity.getString(ResourceIds.action_close),

                    },
                    new CommonDialog.OnClickedListener()
                    {
                        @Override
                        public void onClick(CommonDialog dlg, int index)
                        {
                            showFileAction.run();

                        }
                    })
                    .setLinkListener(new RunnableLinkListener(showFileAction));

            dismiss();

        }
    }

    private void showSavedFile(FragmentActivity activity)
    {
        ToastUtils.makeToastFromResource(activity, ResourceIds.please_wait, Toast.LENGTH_SHORT).show();
        AppUtils.canOpenPackage(activity, selectedFile);
    }

    @Override
    protected void onDialogShown(View view)
    {
        super.onDialogShown(view);
        // Selects the prefilled name so that typing replaces it.
        if (getInputView().length() > 0)
        {
            getInputView().setSelection(0, getInputView().length());
        }

        // A null state means the checkbox has not been set yet, so it starts checked.
        if (getCheckboxChecked() == null)
        {
            getCheckBox().setChecked(true);
        }
    }

    private boolean saveNamedFile(String name)
    {

        // For example, the name "Quiz" becomes a document URI for "Quiz.qcm" in the app storage.
        final Uri destinationUri = QcmMaker.getAppStorage().buildDocumentUri(name + ".qcm");
        return saveIfNotExists(name, destinationUri);
    }

    private boolean saveIfNotExists(final String name, final Uri destinationUri)
    {
        // The existence check runs only when an authorized URI resolves; otherwise the save goes
        // ahead without it.
        final WorkspaceStorage.UriAlternatives alter = QcmMaker.getAppStorage().resolveUriAlternatives(destinationUri);
        if (alter.getAuthorizedUri() != null)
        {
            if (DocumentFileUtils.documentExists(getActivity(), alter.getAuthorizedUri()))
            {
                getInputView().setError(getString(ResourceIds.error_file_exists));
                return false;
            }
        }

        // saveFile may only start work, waiting on password dialogs or a background task, so true
        // means the save has started, not that it finished.
        saveFile(getActivity(), name, destinationUri, null, null);
        return true;
    }
    private void saveFile(final FragmentActivity activity, final String name, final Uri destinationUri, final String permissionPassword, final String encryptionPassword)
    {

        // The trimmed and sanitized name is used as the file name and is passed back in when
        // password prompts call this method again.
        final String displayName = IconUtils.sanitizeFileName(name.trim());
        final QcmFile qcmFile = selectedFile;

        try
        {


            // Argument errors are thrown into the catch below, which reports them like any other
            // save failure.
            if(destinationUri==null)
                throw new IllegalArgumentException("The destination uri can't be null");

            if(StringUtils.isEmpty(name))
                throw new IllegalArgumentException("The destination file name can't be null or empty");


            boolean requestPermission = Quasatro.isPermissionProtected(qcmFile);
            boolean requestEncryption = Quasatro.isEncryptionProtected(qcmFile);

            QcmMaker qcmMaker = QcmMaker.getInstance();

            if (requestPermission)
            {
                // With no password passed in and none from the owner provider, it asks the user
                // and returns. The callback calls saveFile again with the entered password only
                // when data.second is true; otherwise the save stops without a message.
                if (StringUtils.isEmpty(permissionPassword) && TextUtils.isEmpty(qcmMaker.getOwnerPasswordProvider().getPassword(qcmFile)))
                {
                    FileDialogs.requestPermissionPassword(activity, qcmFile, new CompletionCallback<Pair<String, Boolean>>()
                    {
                        @Override
                        public void onComplete(Pair<String, Boolean> data)
                        {
                            if (data.second)
                                saveFile(activity, displayName, destinationUri, data.first, encryptionPassword);


                        }
                    });

                    return;
                } else
                {
                    // A password passed in takes priority over the provider's password.
                    qcmFile.requestPermission(SecurityManager.PERMISSION_ALL, StringUtils.isEmpty(permissionPassword) ? qcmMaker.getOwnerPasswordProvider().getPassword(qcmFile) : permissionPassword);
                }
            }

            if (requestEncryption)
            {
                // Same pattern for encryption. The permission password already obtained is carried
                // into the new call, so the owner step uses it instead of asking again.
                if (StringUtils.isEmpty(encryptionPassword) && TextUtils.isEmpty(qcmMaker.getUserPasswordProvider().getPassword(qcmFile)))
                {
                    FileDialogs.requestEncryptionPassword(activity, qcmFile, new CompletionCallback<Pair<String, Boolean>>()
                    {
                        @Override
                        public void onComplete(Pair<String, Boolean> result)
                        {
                            if (result.second)
                                saveFile(activity, displayName, destinationUri, permissionPassword, result.first);
                        }
                    });
                    return;
                } else
                {
                    qcmFile.openEncryptionProtection(StringUtils.isEmpty(encryptionPassword) ? qcmMaker.getUserPasswordProvider().getPassword(qcmFile) : encryptionPassword);
                }
            }


            // The progress dialog appears only after the password steps, so it never covers a
            // password prompt.
            final ProgressDialogFragment progressDialog = ProgressDialogFragment
                    .createAndShow(activity, activity.getString(ResourceIds.please_wait));
            progressDialog.setKeepScreenOn(true);
            progressDialog.setLockOnShow(true);
            progressDialog.setCancelableOnTouchOutside(false);

            // The background task receives qcmFile and displayName as arguments, writes to the
            // destination with a generated id only when the checkbox is checked, and returns the
            // saved URI string.
            AnalyticsProvider.getExecutor().execute(new async.AsyncTask()
            {
                @Override
                protected String doInBackground(async.AsyncTask.PromiseArgs args) throws IOException
                {

                    QcmFile file = (QcmFile) args.get(0);
                    String fileName = (String) args.get(1);
                    return AnalyticsProvider.getFileOps()
                            .writeFile(file, destinationUri.toString(), fileName, getCheckBox().isChecked() ? ToolKits.generateID(AnalyticsProvider.getIdSeed()) : null).getUriString();
                }
            }, qcmFile, displayName)
                    .then(new async.AsyncTask.PromiseCallback<String>()
                    {
                        @Override
                        public void onPromise(String savedUriString)
                        {
                            // On success the callback gets the source file, the saved URI and the
                            // checkbox state.
                            if (resultCallback != null)
                            {
                                resultCallback.onResult(qcmFile, savedUriString, getCheckBox().isChecked());
                            }

                            ToastUtils.makeToast(activity, activity.getString(ResourceIds.message_file_saved) + "...", Toast.LENGTH_LONG).show();


                        }
                    })
                    .catchError(new async.AsyncTask.PromiseCallback<Throwable>()
                    {
                        @Override
                        public void onPromise(Throwable error)
                        {
                            error.printStackTrace();
                            // A background failure goes to the callback's onError and shows a
                            // toast with both the source name and the target name.
                            if (resultCallback != null)
                            {
                                resultCallback.onError(error);
                            }

                            ToastUtils.makeToast(activity, String.format(activity.getString(ResourceIds.error_save_file), qcmFile.getName(), displayName), Toast.LENGTH_LONG).show();

                        }
                    })
                    .addCompletionListener(new async.AsyncTask.PromiseCallback<async.AsyncTask>()
                    {
                        // Runs after either success or failure, so the progress dialog is always
                        // cancelled if it is still showing.
                        @Override
                        public void onPromise(async.AsyncTask promiseTask)
                        {
                            if (progressDialog.isDialogShowing())
                            {
                                progressDialog.cancelDialog();
                            }
                        }
                    });
        } catch (Exception e)
        {
            // Covers failures before the background task starts, such as argument checks or
            // password handling, and reports them the same way as background failures.
            e.printStackTrace();
            if (resultCallback != null)
                resultCallback.onError(e);
            ToastUtils.makeToast(activity, String.format(activity.getString(ResourceIds.error_save_file), selectedFile.getName(), displayName), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {

    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        // An empty or blank name restores the normal message and hides the save button.
        if (editable == null || String.valueOf(editable).trim().length() <= 0)
        {
            getMessageView().setTextColor(defaultTextColor);
            getMessageView().setText(defaultHint);
            getAlertDialog().getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        } else
        {
            String name = String.valueOf(editable).trim();
            // The lowercased name is looked up: typing "Quiz " checks for "quiz.qcm" in the
            // workspace.
            String fileName = name.toLowerCase() + ".qcm";
            Uri parentUri = QcmMaker.getAppStorage().getWorkspaceUri();
            // A match hides the save button and shows the name-exists message in the error colour;
            // otherwise the normal message and the button come back.
            if (DocumentScanner.containsName(getActivity().getContentResolver(), parentUri, fileName))
            {
                getAlertDialog().getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                getMessageView().setText(getString(ResourceIds.error_name_exists));
                getMessageView().setVisibility(View.VISIBLE);
                getMessageView().setTextColor(getActivity().getResources().getColor(ColorIds.error_text));
            } else
            {
                getMessageView().setTextColor(defaultTextColor);
                getMessageView().setText(defaultHint);
                getAlertDialog().getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void onLinkClicked(String href, ClickableLinkMovement.LinkInfo info, String linkText)
    {
        // The help dialog opens only when isDetached() is false. The keyboard is hidden first so it does
        // not sit over the dialog.
        if (!isDetached())
        {
            ViewUtils.hideKeyboard(getInputView());
            MessageDialog.showDialog(getActivity(),
                    DrawableIds.ic_info,
                    getString(ResourceIds.title_checkbox_help),
                    getString(ResourceIds.message_checkbox_help));

        }
    }

    @Override
    public void onLongClick(String s)
    {

    }


}
