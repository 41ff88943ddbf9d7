/*
 * Asks for a new project name and a save location, then creates an empty .qcm project there. When
 * a workspace URI exists, the spinner offers the workspace at position 0 and a custom location as
 * the last item. Without one, the spinner is hidden and every save goes through a system picker.
 * Picking the workspace checks for a duplicate name and then starts a save task right away.
 * Picking a custom location launches ACTION_CREATE_DOCUMENT (request 2) or
 * ACTION_OPEN_DOCUMENT_TREE (request 3), and onActivityResult persists the granted permission
 * before saving. Every save runs through buildSaveTask behind a cancellable progress dialog,
 * ending in notifyPackageLoaded or reportError.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import app.analytics.AppUtils;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;

import async.AsyncTask;
import app.cache.ButtonSpec;
import app.cache.DateFormatter;
import app.cache.DocumentFileUtils;
import app.cache.DocumentUriUtils;
import app.cache.NullableParcelable;
import app.cache.PermissionUtils;
import app.cache.PromiseDialogHelper;
import app.functions.UriMapper;
import progress.DialogProgress;
import app.promise.CompletionCallback;
import app.resources.ContentView;
import app.resources.Dimensions;
import resources.Drawables;
import app.resources.Id;
import resources.Strings;
import app.core.AnalyticsProvider;
import app.shared.SharedStrings;
import app.text.ClickableLinkMovement;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.utils.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.bootstrap.WorkspaceStorage;

public class LocationPickerDialog extends BasePackageDialog implements  TextWatcher, AdapterView.OnItemSelectedListener{
    Spinner dialogSpinner;
    FragmentActivity activity;
    /**
     * Null until onCreate fills it from the storage mode, unless it was set earlier.
     */
    PickMode pickMode;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or empty picker result only shows a toast, and the dialog stays open for
        // another try.
        if(resultCode == Activity.RESULT_OK && data != null) {
            // Falls back to the host activity when the fragment is no longer attached.
            FragmentActivity host = getActivity() != null ? getActivity() : getHostActivity();

            switch (requestCode) {
                case 2:
                    handleDocumentResult(host, data);
                    break;

                default:
                    handleFileResult(host, data);
                    break;
            }

            dismiss();
            // Request code 2 is logged as "file"; every other code is logged as "dir".
            QcmMaker.getAnalytics().logAction("custom_location_qcm_" + (requestCode == 2 ? "file" : "dir"));
        }else {
            ToastUtils.makeToastFromResource(activity, SharedStrings.z, 0).show();
        }
    }

    private void handleFileResult(FragmentActivity host,Intent data){
        Uri uri = data.getData();
        PermissionUtils.persistUriPermission(host, uri, data.getFlags());

        // When this returns null nothing is saved, but onActivityResult still dismisses the dialog.
        DocumentFile selectedFile = DocumentFile.fromTreeUri(host, uri);
        if(selectedFile != null) {
            String qcmName = getInputText();
            // Saves a child of the chosen tree named after the input, e.g. input "Quiz" becomes
            // "Quiz.qcm" inside the picked folder.
            saveToFile(qcmName, DocumentFileUtils.getChildDocumentUri(uri, qcmName + ".qcm"));
        }
    }

    private void handleDocumentResult(FragmentActivity host,Intent data){
        Uri uri = data.getData();

        PermissionUtils.persistUriPermission(host, uri, data.getFlags());
        DocumentFile documentFile = DocumentFile.fromSingleUri(host, uri);

        if(documentFile != null) {
            String name = documentFile.getName();

            // The user may rename the file in the create-document picker. If the extension was
            // dropped, the picker's new document is deleted and the user is asked again instead of
            // saving.
            if(name != null && name.endsWith(".qcm")) {
                final String qcmName = getInputText();
                saveToFile(qcmName, uri);

            }else {
                showExtensionRemovedDialog(host, documentFile);
            }
        }
    }

    private void showExtensionRemovedDialog(final FragmentActivity host, final DocumentFile documentFile) {
        QcmMaker.getAnalytics().logEvent("create_extension_removed");
        // The name is read before delete() is called, because it is put back into the input box
        // afterwards.
        final String uriName = documentFile.getName();

        documentFile.delete();

        // Once the message is acknowledged, the old name is restored and this dialog is shown
        // again on the same host.
        MessageDialog.showDialogWithButtons(host, Drawables.s0, host.getString(Strings.vg), host.getString(Strings.g6), new String[]{host.getString(Strings.i0)}, new CompletionCallback<Integer>() {
            @Override
            public void onComplete(Integer result) {
                LocationPickerDialog.this.setInputText(uriName);
                reshow(host);
            }
        });


    }
    private void saveInDocumentTree(String name, String fileName, Uri parentUri){


		// The mapper creates the document only inside the background task. Passing true means a
		// document created before a cancellation is deleted again.
		saveToFileWithCallback(name, parentUri, result -> createDocumentUri(parentUri, fileName, name, (Uri) result), true);

    }

    private void saveToFileAt(String name, String fileName, Uri parentUri) {

            // Only computes the child URI; no document is created here, and createQcmFile resolves
            // it to a local file when possible.
            saveToFile(name, DocumentFileUtils.getChildDocumentUri(parentUri, fileName));

    }

    private Uri createDocumentUri(Uri parentUri, String fileName, String name, Uri result) {
        DocumentFile createDoc = DocumentFileUtils.createFileWithMime(activity, parentUri, fileName, "application/octet-stream");

        // Throwing makes the save task fail, so onSaveFailed reports the parent URI and file name.
        if (createDoc == null) {
            throw new UnsupportedOperationException("Unable to create Document at location: " + parentUri + ", with fileName=" + fileName + ", for the project named=" + name);
        }

        return createDoc.getUri();

    }

    private AsyncTask saveToFileWithCallback(String qcmName, Uri source, UriMapper callback) {


        // Without the flag, a cancelled task keeps whatever the mapper already created.
        return saveToFileWithCallback(qcmName, source, callback, false);

    }

    private AsyncTask saveToFile(final String qcmName, final Uri source) {
       return  saveToFileWithCallback(qcmName, source, null);
    }

    private AsyncTask saveToFileWithCallback(final String qcmName, final Uri source, final UriMapper callback, boolean deleteOnCancel) {

        FragmentActivity activity = getActivity();

        final AsyncTask addTask = buildSaveTask(activity, qcmName, source, callback, deleteOnCancel);

        CommonDialog progressDialog = Dialogs.createDefaultDialog()
                .setCancelableOnTouchOutside(false);

        // Cancelling the progress dialog cancels the save task; the dialog cannot be closed by
        // touching outside it.
        progressDialog.addCancelListener(di -> LocationPickerDialog.cancelTask(addTask, di));

        PromiseDialogHelper
                .fromTask(activity, addTask, new ButtonSpec(new DialogProgress(progressDialog), null, 500L))
                ;


        return addTask;
    }



    private AsyncTask buildSaveTask(final FragmentActivity activity, final String qcmName, final Uri source, final UriMapper callback, boolean cancellable) {

        // Records the URI the task actually writes to, so onSaveFailed can report it rather than
        // the requested source.
        final NullableParcelable holder = new NullableParcelable();

        final AsyncTask addTask = new AsyncTask() {

            // Both fields are volatile because the background task writes them while onCancelled
            // and the deletion thread read them.
            volatile Uri createdUri;

            volatile boolean cancelled;

            private void deleteCreated() {
                try {
                    Uri createdUri = this.createdUri;

                    if (createdUri != null) {
                        String uri = createdUri.toString();
                        Quasatro.resolveQSystem(uri).delete(uri);
                        AnalyticsProvider.getIndex().remove(uri);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected QcmFile doInBackground(AsyncTask.PromiseArgs args) throws IOException {

                if (callback != null) {
                    createdUri = (Uri) callback.map(source);
                    // A cancellation that arrives while the mapper is creating the document is
                    // only seen here, so the new document is removed and no project is built.
                    if (cancelled && cancellable) {
                        deleteCreated();
                        return null;
                    }
                }


                // When there is no mapper, the source URI itself is the target.
                Uri target = createdUri != null ? createdUri : source;
                holder.setValue(target);

                QcmFile qcmFile = createQcmFile(activity, qcmName, target);

                return qcmFile;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                cancelled = true;

                // Deletion runs on a separate thread. It may also run from doInBackground;
                // deleteCreated catches and prints its own failures, so a second attempt is
                // harmless.
                if (cancellable && callback != null) {

                    new Thread(() -> deleteCreated()).start();

                }
            }
        };


        // Registered with the session tracker so the task is known outside this dialog.
        QcmMaker.getSessionTracker().getTasks().add(addTask);


        addTask.onSuccess(qcmFile -> {
                    onFileSaved((QcmFile) qcmFile);
                    showSavedToast(activity, null);
                })
                .catchError(tError -> onSaveFailed(holder, qcmName, source, (Throwable) tError));

        return addTask;
    }



    /**
     * Builds the project with default settings: smart choice on, the default locale's language
     * upper-cased (e.g. "en" becomes "EN"), and a duration of 1000*60 = 60000.
     */
    static QcmFile createQcmFile(Context context, String qcmName, Uri source) throws IOException {


        Author author = AnalyticsProvider.getAuthor();
        QSummary.Config info=new QSummary.Config();
        info.setSmartChoiceEnable(true);
        info.setLanguage(Locale.getDefault().getLanguage().toUpperCase());
        info.setDuration(1000*60);

        Bundle attributes = new Bundle();
        Uri toUri = source;

        // Only for non-scoped storage with a local-file URI is the URI turned into a File path;
        // scoped storage and other URIs pass through unchanged to Quasatro.newQcmFile.
        if(!QcmMaker.getAppStorage().isScopedStorage() && DocumentUriUtils.isLocalFile(source)) {
            File selectedFile = DocumentUriUtils.toFile(context, source);

            if (selectedFile != null) {
                File parent = selectedFile.getParentFile();

                // If the parent folder neither exists nor can be created, toUri stays the original
                // source unless the collision branch below replaces it.
                if (parent.exists() || parent.mkdirs()) {
                    toUri = Uri.fromFile(selectedFile);
                }


                // Collision handling starts from the project name, not from the selected file's
                // name. For example, with "Quiz.qcm" and "Quiz(1).qcm" already present, the loop
                // settles on "Quiz(2).qcm".
                if (selectedFile.exists()) {

                    String name = qcmName + ".qcm";
                    int count = 1;
                    // pick the first free "name(n).qcm" next to the selected file
                    while (new File(parent, name).exists()) {
                        name = qcmName + "(" + count + ").qcm";
                        count++;
                    }

                    toUri = Uri.parse("file://" + new File(parent, name).getAbsolutePath());
                }

            }
        }

        return Quasatro.newQcmFile(toUri.toString(), author, qcmName, info, attributes);
    }

    private static void cancelTask(AsyncTask addTask, DialogInterface di) {
        addTask.cancel();
    }

    private void onFileSaved(QcmFile qcmFile) {
        notifyPackageLoaded(qcmFile);
    }

    private void onSaveFailed(NullableParcelable tHolder, String filename, Uri source, Throwable throwable) {

        // The holder is empty when the task failed before choosing a target, e.g. when the mapper
        // threw, so the requested source is reported instead.
        Uri uri = (Uri) tHolder.getValue(Uri.class);

        if (uri == null) {
            uri = source;
        }

        reportError(filename, uri, throwable);

    }

    private static void showSavedToast(FragmentActivity activity, Void aVoid) {
        // No toast once the activity is finishing.
        if (!activity.isFinishing())
            ToastUtils.makeToastFromResource(activity, Strings.M2, 0).show();
    }



    /**
     * The dialog is shown immediately with the tag "QDialog", and the callback receives the
     * created project through notifyPackageLoaded.
     */
    public static LocationPickerDialog newInstance(FragmentActivity activity, PackageCallback callback) {

        LocationPickerDialog dialog = new LocationPickerDialog();

        dialog.setContentLayout(ContentView.e0);
        dialog.resultListener=callback;
        dialog.setIcon(Drawables.R);
        dialog.setInputEnabled(true);
        dialog.showDialog(activity, "QDialog");


        return dialog;
    }

    /**
     * These are the kind of picker that are supported by this dialog
     * */
    public enum PickMode{
        FILE,
        DIRECTORY
    }


    private static void openDocumentTree(LocationPickerDialog dialog, Uri rUri) {

        // Without a workspace, the picker starts at the primary external storage root. A tree URI
        // is converted to a document URI before being used as the initial location.
        if (rUri == null) {
            rUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:");
        }

        if (DocumentFileUtils.isTreeUri(rUri)) {
            rUri = DocumentFileUtils.asDocumentUri(rUri);
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        intent.putExtra(DocumentsContract.EXTRA_EXCLUDE_SELF, true);

        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);


        if (rUri != null)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, rUri);

        // Code 3 is handled by the default branch in onActivityResult.
        dialog.startActivityForResult(intent, 3);
    }

    private static void createDocument(LocationPickerDialog dialog, Uri rUri) {
        String filename = dialog.getInputText();

        if (rUri == null) {
            rUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:");
        }

        if (DocumentFileUtils.isTreeUri(rUri)) {
            rUri = DocumentFileUtils.asDocumentUri(rUri);
        }

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");

        // The picker suggests the typed name plus ".qcm" only when a name was entered.
        if (!TextUtils.isEmpty(filename))
            intent.putExtra(Intent.EXTRA_TITLE, filename + ".qcm");

        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, rUri);

        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Code 2 is handled in onActivityResult, which checks the returned name for the ".qcm" extension.
        dialog.startActivityForResult(intent, 2);

    }

    @Override
    protected void onDialogShown(View dialogView) {
        super.onDialogShown(dialogView);

        // Kept for createDocumentUri and the toast in onActivityResult.
        activity = getActivity();

    }


    /**
     * TextWatcher
     *
     */
    @Override
    public void afterTextChanged(Editable qcmName) {
        // A name of only spaces disables the positive button. With a workspace, the label follows
        // the spinner: the last item, custom, uses Strings.q and the workspace item uses
        // Strings.A; without a workspace, it is always Strings.q.
        if (qcmName != null && String.valueOf(qcmName).trim().length() > 0) {

            boolean hasLocationPath = QcmMaker.getAppStorage().hasWorkspaceUri();
            Button positiveButton = getDialog().getButton(DialogInterface.BUTTON_POSITIVE);

            positiveButton.setEnabled(true);

            if (hasLocationPath) {

                boolean custom = dialogSpinner.getSelectedItemPosition() == dialogSpinner.getCount() - 1;

                positiveButton.setText(getString(custom ? Strings.q : Strings.A));

            } else {
                positiveButton.setText(getString(Strings.q));
            }
        } else {

            getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        Button btn = getDialog().getButton(DialogInterface.BUTTON_POSITIVE);

        // Position 0 is the workspace entry. The input error from a previous duplicate-name check
        // is cleared whenever the selection changes.
        btn.setText(position == 0 ? Strings.A : Strings.q);

        getInputView().setError(null);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onTextChanged(CharSequence qcmName, int start, int before, int count) {

    }






    @Override
    protected void onPostLayout(View dialogView) {
        super.onPostLayout(dialogView);

        dialogSpinner = (Spinner) dialogView.findViewById(Id.T2);

        final FragmentActivity dialogActivity = getActivity();

        final List<HashMap<String,String>> data= new ArrayList<>();

        final Uri workspaceUri = QcmMaker.getAppStorage().getWorkspaceUri();

        final float textSize;


        // Without a workspace, the spinner is hidden and the message becomes HTML text at a
        // different size dimension.
        if (workspaceUri == null) {

            dialogSpinner.setVisibility(View.GONE);
            getMessageView().setText(Html.fromHtml(getString(Strings.C4)));


            textSize = getResources().getDimension(Dimensions.p);

        } else {
            textSize = getResources().getDimension(Dimensions.o);

            // Exactly two entries: the workspace's display path and the custom-location entry, so
            // the "last item" checks mean position 1.
            data.add(new HashMap<String, String>() {{
               String stringPath= AppUtils.getStringDisplayPath(getContext(), workspaceUri.toString());
                put("path", stringPath);
            }});

            data.add(new HashMap<String, String>() {{
                put("path", getString(Strings.mj) + "...");
            }});


        }

        // getDimension returns pixels; dividing by density gives the density-independent size that
        // setTextSize expects in scaled pixels.
        getMessageView().setTextSize(textSize / getResources().getDisplayMetrics().density);


        final SimpleAdapter adapter=new SimpleAdapter(getContext(),data,
                ContentView.f0,
                new String[]{"path"}, new int[]{
                android.R.id.text1
        });

        dialogSpinner.setAdapter(adapter);
        dialogSpinner.setOnItemSelectedListener(this);
       final  boolean hasLocationPath = QcmMaker.getAppStorage().hasWorkspaceUri();
        // Checks both the stored inputText and the view, so a name set before layout enables the
        // button. Unlike afterTextChanged, this check does not trim spaces.
        final boolean hasName = !TextUtils.isEmpty(inputText) || !TextUtils.isEmpty(getInputView().getText());

        getDialog().getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
        getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(hasName);

        /** listen for text input changes*/
        getInputView().addTextChangedListener(this);



        getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker path is taken when no workspace exists or the custom entry is
                // selected.
                boolean saveToUri = !hasLocationPath || dialogSpinner.getSelectedItemPosition() == dialogSpinner.getCount() - 1;

                if (!saveToUri) {

                    // The formatted name is used both as the project name and as the file name
                    // before ".qcm".
                    String qcmName = DateFormatter.format(getInputText());
                    String filename = qcmName + ".qcm";

                    WorkspaceStorage storage = QcmMaker.getAppStorage();

                    Uri fileUri = DocumentFileUtils.getChildDocumentUri(workspaceUri, filename);

                    boolean alreadyExists = false;


                    // Under scoped storage, a duplicate is detected through the index; otherwise
                    // through the file on disk. On a duplicate, an error is shown and the dialog
                    // stays open.
                    if (fileUri != null) {

                        if (storage.isScopedStorage()) {

                            alreadyExists = AnalyticsProvider.getIndex().contains(fileUri.toString());

                        } else {
                            File file = DocumentUriUtils.toFile(dialogActivity, fileUri);
                            alreadyExists = file != null && file.exists();

                        }

                        if (alreadyExists) {
                            getInputView().setError(getString(Strings.i6));
                            return;
                        }
                    }


                    // Scoped storage creates the document inside the task, where cancellation can
                    // remove it; otherwise only a child URI is passed on.
                    if (storage.isScopedStorage()) {

                        saveInDocumentTree(qcmName, filename, workspaceUri);

                    } else {

                        saveToFileAt(qcmName, filename, workspaceUri);

                    }

                    EditText inputView = getInputView();

                    if (inputView != null) {
                        ViewUtils.hideKeyboardFrom(inputView);

                    } else if (getActivity() != null) {

                        ViewUtils.hideKeyboard(getActivity());

                    }


                    // The listener is notified and the dialog dismissed while the save task keeps
                    // running behind its own progress dialog.
                    notifyButtonClick(DialogInterface.BUTTON_POSITIVE);

                    dismiss();
                } else {
                    try {
                        // FILE lets the user name a single document; DIRECTORY lets the user pick
                        // a folder, and the file is named from the input in onActivityResult.
                        if (pickMode == PickMode.FILE) {
                            createDocument(LocationPickerDialog.this, workspaceUri);
                        } else {
                            openDocumentTree(LocationPickerDialog.this, workspaceUri);
                        }

                    } catch (Exception e) {
                        // Failing to start a picker, e.g. when no app handles the intent, is
                        // logged and explained in a message dialog instead of crashing.
                        QcmMaker.getAnalytics().logError("failed_start_file_picker", e);

                        Dialogs.createMessageDialog(dialogActivity,
                                Drawables.p0,
                                dialogActivity.getString(Strings.xf),
                                dialogActivity.getString(Strings.Y4),
                                new String[]{dialogActivity.getString(Strings.i0)}, null);

                    }
                }
            }
        });
    }



    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (pickMode == null) {
            // Scoped storage defaults to picking a single file; otherwise the default is picking a
            // directory.
            pickMode = QcmMaker.getAppStorage().isScopedStorage() ? PickMode.FILE : PickMode.DIRECTORY;
        }
        try{
            boolean hasAppStorage = QcmMaker.getAppStorage().hasWorkspaceUri();

            setTitle(getString(Strings.Ih));
            setMessage(getString(Strings.B4));

            setInputHint(getString(Strings.Zd) + "...");

            // Without a workspace, the positive button starts with a different label, since it can
            // only open a picker.
            setPositiveButtonText(getString(hasAppStorage ? Strings.A : Strings.r1));
            setNegativeButtonText(getString(Strings.n));

            setLinkListener(new ClickableLinkMovement.LinkClickListener() {
                @Override
                public void onLinkClicked(String id, ClickableLinkMovement.LinkInfo info, String s) {

                    ViewUtils.hideKeyboardFrom(LocationPickerDialog.this.getInputView());
                    // A clicked link opens the matching settings route, and this dialog closes.
                    SettingActivity.startWithRoute(getActivity(), s);

                    LocationPickerDialog.this.dismiss();
                }

                @Override
                public void onLongClick(String s) {

                }
            });



        }catch (Exception e){
            // A failure while setting texts is printed, and the dialog is still created.
            e.printStackTrace();
        }
    }

}
