/*
 * Lets the user import questions either from a packaged .qcm file or from a QXT text file, each
 * picked with the system file chooser. The picker's answer arrives in onActivityResult, which
 * either reads the package (asking for permission or a password first when needed) and then runs a
 * background task, or starts a QXT extraction task. Both paths end in handleExtractedResult, which
 * shows a count toast, builds an ImportResult and, through completeImport, hands it to the
 * completion callback. Failures from either path end in reportImportError. The four queues of
 * filters, entity listeners and error handlers are shared by both paths and are read each time an
 * import starts. The codes 10 and 11 serve at once as picker request codes, error types and the
 * "qcm"/"qxt" source tags.
 */
package app.dialogs2;

import adapters.ChoiceAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CommonDialog;
import app.dialog.ConfirmDialog2;
import app.dialog.Dialogs;
import app.dialog.InputDialog;

import app.cache.BackgroundTask;
import app.cache.DateFormatter;
import app.cache.FileLoader;

import app.promise.CompletionCallback;
import app.promise.Mapper;
import app.promise.Task2;

import com.quasatro.quizzer.core.R;

import app.widget.DividerDecoration;

import app.async.AsyncJob;
import tasks.AsyncTask2;
import functions.ResultProvider;
import app.core.AnalyticsProvider;
import qxt.QxtExtractionTask;
import qxt.QxtExtractor;

import com.android.qmaker.core.uis.views.Toaster;
import com.android.quasatro.creator.entities.ImportResult;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QxtParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.events.Analytics;
import app.text.ClickableLinkMovement;

/**
 * A dialog offering the two import modes. It also receives list item clicks from its own
 * ChoiceAdapter.
 */
public class QcmImportDialog extends CommonDialog implements ChoiceAdapter.ItemClickListener {

    /**
     * Handlers are asked in queue order. The first one that returns true stops the loop and
     * suppresses the default error dialog.
     */
    public interface ImportErrorHandler {
        /**
         * @param error     the error that had occurred
         * @param errorType 10 for a .qcm package import, 11 for a QXT text import
         * @return true when the error has been handled
         */
        boolean handleError(Throwable error, Uri resource, int errorType);
    }

    /**
     * Each filter gets the previous filter's output, in queue order, for every imported Qcm.
     */
    final ConcurrentLinkedQueue<Mapper> qcmFilters = new ConcurrentLinkedQueue<>();

    /**
     * Chained like the Qcm filters, but each filter receives the whole list of Qcms.
     */
    final ConcurrentLinkedQueue<Mapper> listFilters = new ConcurrentLinkedQueue<>();

    final ConcurrentLinkedQueue<FileLoader.EntityListener> entityListeners = new ConcurrentLinkedQueue<>();

    /**
     * Consulted by reportImportError before any default error dialog is built.
     */
    final ConcurrentLinkedQueue<ImportErrorHandler> errorHandlers = new ConcurrentLinkedQueue<>();

    ChoiceAdapter adapter;

    RecyclerView recyclerView;

    /**
     * Set by newInstance. It may be null, and every use checks for that first.
     */
    CompletionCallback listener;

    /**
     * The import runs only while the activity is alive and the check succeeded. A null result
     * would throw here, since it is unboxed in the condition. The import action is passed to
     * dispatch as well, and it runs directly only when dispatch returns true.
     */
    private void runAfterEncryptionCheck(final FragmentActivity activity, final QPackage qPackage, final Uri uri, final Boolean result) {
        if (activity != null && !activity.isFinishing() && result) {
            final Runnable importAction = () -> runImport(activity, qPackage, uri);
            if (Analytics.getInstance().dispatch("qcm_file_q_and_a_importing", qPackage, uri, importAction))
                importAction.run();
        }
    }

    /**
     * Reached when the QXT explanation preference is not set. A BaseFragment handles the
     * explanation and extraction, and its callback delivers a (task, uri) pair that finishes like
     * a direct QXT import.
     */
    private void showQxtImportStep() {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        // Only the list filters and entity listeners are handed to the explanation step. Its
        // extraction (task, uri) ends as a direct QXT import does, without the Qcm filters.
        BaseFragment explanationDialog = BaseFragment.newInstance(activity, value -> {
            // Unchecked cast: the callback value must be a Pair whose first element is the
            // extraction task and whose second element is its Uri.
            final Pair<QxtExtractionTask, Uri> picked = (Pair<QxtExtractionTask, Uri>) value;
            picked.first.onSuccess(qcms -> importQxtResult(activity, picked.first, picked.second, (List<Qcm>) qcms))
                    .onError(error -> onQxtImportFailure(activity, picked.second, (Throwable) error));
        });
        if (!listFilters.isEmpty())
            explanationDialog.addListFilters(listFilters);
        if (!entityListeners.isEmpty())
            explanationDialog.addEntityListeners(entityListeners);

        // The explanation fragment is handed to dispatch, and this dialog is dismissed whatever
        // dispatch returns.
        Analytics.getInstance().dispatch("editor.signal", null, "q_and_a_import_qxt_explanation", explanationDialog);
        dismiss();
    }

    /**
     * Builds the worker for a package import. It returns the package entries referenced by the
     * Qcms and, on the way, feeds entities and Qcms to the optional wrappers built by runImport.
     */
    private BackgroundTask buildImportTask(FragmentActivity activity, final QPackage qPackage, Uri uri,
                                           final FileLoader.EntityListener entityListener,
                                           final Mapper qcmMapper,
                                           final Mapper packageMapper) {

        return BackgroundTask.of(new AsyncTask2() {
            @Override
            protected List doInBackground(AsyncJob.PromiseArgs args) {
                final List resources = new ArrayList<>();
                final QPackage.Resource res = qPackage.getResource();
                final List<Qcm> qcms = qPackage.getQuestionnaire().getQcms();
                // Looping over a copy keeps the loop from failing if a listener or mapper changes
                // the questionnaire's own list.
                for (final Qcm qcm : new ArrayList<>(qcms)) {
                    for (final String resName : qcm.getResourceUris()) {
                        // Only package-relative names are collected. For example, "res/a.png" is
                        // looked up in the package resource and added, while "img/a.png" is
                        // skipped.
                        if (resName.startsWith("res/")) {
                            resources.add(res.getEntry(resName));
                        }
                    }
                    if (entityListener != null) {
                        // Entities read from a package are always reported with fromFile set to
                        // true.
                        for (final Qcm.QcmEntity qcme : qcm.getEntities())
                            entityListener.onEntity(qcme, true);
                    }
                    if (qcmMapper != null)
                        qcmMapper.map(qcm);
                }
                // The list mapper runs once, after every Qcm has been visited.
                if (packageMapper != null)
                    packageMapper.map(qcms);

                return resources;
            }
        });
    }

    /**
     * The task result is ignored. The isShowing check avoids dismissing a dialog that is already
     * closed.
     */
    private static void dismissIfShowing(final CommonDialog dialog, final Task2.TaskResult result) {
        if (dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * The loading dialog cannot be cancelled and keeps the screen on. The onFinally step closes it
     * after either success or error.
     */
    private void runImport(final FragmentActivity activity, final QPackage qPackage, final Uri uri) {
        final CommonDialog progressDialog = Dialogs.createLoadingDialog(activity)
                .setKeepScreenOn(true)
                .makeNotCancelable();

        final FileLoader.EntityListener entityListener;
        // A wrapper is built only when its queue is non-empty at import start. A null wrapper
        // makes the worker skip that step entirely.
        if (entityListeners.isEmpty())
            entityListener = null;
        else
            entityListener = (qcmEntity, fromFile) ->
                    notifyEntityListeners(qcmEntity, fromFile);
        final Mapper qcmMapper;
        if (qcmFilters.isEmpty())
            qcmMapper = null;
        else
            qcmMapper = (Mapper) value -> applyQcmFilters((Qcm) value);

        final Mapper listMapper;
        if (listFilters.isEmpty())
            listMapper = null;
        else
            listMapper = (Mapper) value -> applyListFilters((List) value);

        // On success the collected resources go on to importQcmPackage, and on error the failure
        // is reported as a package import (type 10).
        buildImportTask(activity, qPackage, uri, entityListener, qcmMapper, listMapper)
                .onSuccess(resources -> importQcmPackage(activity, qPackage, uri, (List) resources))
                .onError(error -> onImportFailure(activity, uri, (Throwable) error))
                .onFinally(result -> dismissIfShowing(progressDialog, (Task2.TaskResult) result));
    }

    /**
     * Package Qcms have no separate name, so null is passed where the QXT parser passes the Qcm
     * name.
     */
    private Qcm applyQcmFilters(final Qcm qcm) {
        return applyQcmInterceptors(null, qcm);
    }

    /**
     * Completes a package import with the questionnaire's Qcms, the collected resources and the
     * summary's contributors, and with no load failure. A RuntimeException raised during
     * completion is reported as a type 10 error.
     */
    private void importQcmPackage(FragmentActivity activity, QPackage qPackage, Uri uri, List resources) {
        try {
            handleExtractedResult(
                    activity,
                    qPackage.getQuestionnaire().getQcms(),
                    resources,
                    qPackage.getSummary().getContributors(),
                    null, uri, 10);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reportImportError(activity, e, uri, 10);
        }
    }

    private void onImportFailure(FragmentActivity activity, Uri uri, Throwable error) {
        error.printStackTrace();
        reportImportError(activity, error, uri, 10);
    }

    /**
     * Wraps the list in an ImportResult built with the single-argument constructor, without
     * resources, contributors or source.
     */
    private void notifyImportComplete(List qcms) {
        if (listener != null)
            listener.onComplete(new ImportResult(qcms));
    }

    private static void dismissProgress(final ProgressDialog progressDialog, final AsyncJob job) {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * A QXT import carries no resources or contributors. It passes the task's load failure so that
     * partly unreadable input can be reviewed in completeImport.
     */
    private void importQxtResult(final FragmentActivity activity, final QxtExtractionTask task, final Uri uri,
                                 final List<Qcm> qcms) {
        handleExtractedResult(activity, qcms, null, null,
                task.getLoadFailure(), uri, 11);
    }

    private void onQxtImportFailure(final FragmentActivity activity, final Uri uri, final Throwable throwable) {
        reportImportError(activity, throwable, uri, 11);
    }

    /**
     * The second parameter only fits the Void callback signature. The toast is skipped once the
     * activity is finishing.
     */
    private static void showImportSuccessToast(final FragmentActivity activity, final Void v) {
        if (activity != null && !activity.isFinishing())
            Toaster.makeToast(activity, activity.getString(R.string.message_import_collection_success), Toast.LENGTH_LONG)
                    .show();
    }

    /**
     * Used as the progress dialog's cancel listener, so cancelling that dialog stops the
     * extraction task.
     */
    private static void cancelParsing(QxtExtractionTask task, DialogInterface dialog) {
        task.cancel();
    }

    /**
     * Called after the issue review. The reviewed list replaces the Qcms, and resources are
     * replaced by an empty list.
     */
    private void completeWithResults(List qcms, List contributors, String importSource) {
        if (listener != null)
            listener.onComplete(new ImportResult(qcms,
                    new ArrayList<>(), contributors, importSource));
    }

    /**
     * Returns TRUE only when the callback was notified. It returns FALSE when completion is
     * deferred to ImportIssuesDialog, whose callback later finishes through completeWithResults,
     * or when dispatch vetoes.
     */
    private Boolean completeImport(FileLoader.Failure failure, ImportResult result, String source, Uri uri,
                                   FragmentActivity activity, List qcms, List contributors) {
        // Part of the content could not be read: let the user review it before completing.
        if (failure != null && !failure.isEmpty()) {
            ImportIssuesDialog.show(activity, qcms, failure, uri,
                    value -> completeWithResults((List) value, contributors, source));
            return Boolean.FALSE;
        }
        // A false return from dispatch means the import is handled elsewhere, so the callback is
        // not notified here.
        if (!Analytics.getInstance().dispatch("q_and_a_import_completed", result, failure, source, uri, listener))
            return Boolean.FALSE;
        if (listener != null)
            listener.onComplete(result);
        return Boolean.TRUE;
    }

    /**
     * Reads the package on the calling thread from the Uri's string form. Any exception, including
     * one thrown during the permission flow, is reported as a package error.
     */
    private void importQcmFromUri(final Uri uri) {
        try {
            importPackage(getActivity(), Quasatro.read(uri.toString()), uri);
        } catch (Exception e) {
            reportImportError(getActivity(), e, uri, 10);
            e.printStackTrace();
        }
    }

    /**
     * There are three outcomes. Without permission 20, a package dialog is shown. With permission
     * while decrypted is true, a password dialog is shown. Otherwise the import goes straight
     * ahead.
     */
    private void importPackage(final FragmentActivity activity, final QPackage qPackage, final Uri uri) {
        final boolean decrypted = !Quasatro.isEncryptionProtectionOpened(qPackage);
        boolean editPermitted = Quasatro.isUserHasPermission(qPackage, 20);
        if (!editPermitted) {
            final CommonDialog dialog = EntityDialogBase.createPackageDialog(activity, qPackage, new CompletionCallback<Pair<Boolean, Object>>() {
                @Override
                public void onComplete(Pair<Boolean, Object> result) {
                    // If the protection is still not opened after the dialog, importPackage runs
                    // again and can show the dialog once more.
                    if (Quasatro.isEncryptionProtectionOpened(qPackage))
                        runAfterEncryptionCheck(activity, qPackage, uri, (Boolean) result.second);
                    else
                        importPackage(activity, qPackage, uri);
                }
            });
            Analytics.getInstance().dispatch("editor.signal", null, "caution_edit_encrypted", dialog, qPackage);
        } else if (decrypted) {
            InputDialog dialog = Dialogs.createPasswordDialog(activity,
                    qPackage, new CompletionCallback<Pair<Boolean, Object>>() {

                        @Override
                        public void onComplete(Pair<Boolean, Object> result) {
                            runAfterEncryptionCheck(activity, qPackage, uri, (Boolean) result.second);
                        }

                    });

            Analytics.getInstance().dispatch("editor.signal", null, "caution_edit_locked", dialog, qPackage);
        } else
            runAfterEncryptionCheck(activity, qPackage, uri, true);
    }

    /**
     * The progress dialog is shown before extraction starts. Outside touches cannot close it, but
     * a cancel closes it and triggers the cancel listener set below.
     */
    private void importQxtFromUri(final Uri uri) {
        final FragmentActivity activity = getActivity();
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.message_working_hold_back));
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.show();

        try {
            final QxtExtractor extractor = AnalyticsProvider.getQxtExtractor();

            // A null Uri gives the extractor a null name.
            final String name = uri != null ? uri.toString() : null;
            final QxtParser.ParsingInterceptor parsingInterceptor;

            // The parser passes each Qcm together with its name. Only the Qcm goes through the
            // filters, because applyQcmInterceptors ignores the name.
            if (qcmFilters.isEmpty())
                parsingInterceptor = null;
            else
                parsingInterceptor = (QxtParser.ParsingInterceptor) (qcmName, qcm)
                        -> applyQcmInterceptors(qcmName, qcm);

            final FileLoader.EntityListener entityListener;
            if (entityListeners.isEmpty())
                entityListener = null;
            else
                entityListener = (qcmEntity, fromFile) -> notifyEntityListeners(qcmEntity, fromFile);

            final Mapper listMapper;
            if (listFilters.isEmpty())
                listMapper = null;
            else
                listMapper = (Mapper) value -> applyListFilters((List) value);

            // The extractor returns a task that takes the callbacks below. onFinally closes the
            // progress dialog, and onDone shows the success toast.
            final QxtExtractionTask asyncTask = extractor.extract(name, parsingInterceptor, entityListener, listMapper);
            asyncTask
                    .onFinally(value -> dismissProgress(progressDialog, (AsyncJob) value))

                    .onSuccess(qcms -> importQxtResult(activity, asyncTask, uri, (List<Qcm>) qcms))

                    .onError(error -> onQxtImportFailure(activity, uri, (Throwable) error))

                    .onDone(empty -> showImportSuccessToast(activity, (Void) empty));

            // The cancel listener is installed only after the callbacks are attached, so it always
            // has a task to cancel.
            progressDialog.setOnCancelListener(dialog -> cancelParsing(asyncTask, dialog));

        } catch (Exception e) {
            e.printStackTrace();
            // cancel() is used rather than dismiss(). If the cancel listener was already
            // installed, this also cancels the extraction task.
            if (progressDialog.isShowing())
                progressDialog.cancel();
            reportImportError(activity, e, uri, 11);
        }

    }

    /**
     * Nothing is shown when the activity is null or finishing. If no handler returns true, code 10
     * gets a generic error dialog and any other code gets a QXT error dialog built from the error
     * and the Uri. For example, code 11 with no handler yields a QxtImportErrorDialog tagged
     * "qxt".
     */
    private void reportImportError(FragmentActivity activity, Throwable error, Uri uri, int resultCode) {
        if (error != null)
            error.printStackTrace();

        if (activity != null && !activity.isFinishing()) {
            boolean handled = false;
            for (ImportErrorHandler handler : errorHandlers) {
                if (handler.handleError(error, uri, resultCode)) {
                    handled = true;
                    break;
                }
            }

            if (!handled) {
                final CommonDialog dialog;
                if (resultCode == 10)
                    dialog = ConfirmDialog2.createDialog(activity,
                            R.drawable.msg_error_face,
                            activity.getString(R.string.message_error_occurred_title),
                            activity.getString(R.string.message_error_occurred_description),
                            new String[]{activity.getString(R.string.button_close_label)},
                            null
                    );
                else
                    dialog = QxtImportErrorDialog.newInstance(activity, error, uri, null);

                Analytics.getInstance().dispatch("editor.signal", null, "q_and_a_import_failure",
                        dialog, error, resultCode == 10 ? "qcm" : "qxt");
            }
        }
    }

    /**
     * The completion is wrapped as a ResultProvider and handed to dispatch. When dispatch returns
     * true, the completion runs here and its boolean is returned. Otherwise false is returned
     * without running it, which is also the result when the activity is gone.
     */
    private boolean handleExtractedResult(FragmentActivity activity,
                                          List<Qcm> qcms, List resources,
                                          List contributors,
                                          FileLoader.Failure error, Uri uri, int importSource) {
        if (activity != null && !activity.isFinishing()) {
            // The toast uses the plural resource with the list size. For example, three Qcms
            // select the plural form for 3.
            if (qcms != null)
                Toaster.makeToast(activity, activity.getResources().getQuantityString(
                        R.plurals.message_qcm_added, qcms.size(), qcms.size()),
                        Toast.LENGTH_LONG)
                        .show();

            final String source = importSource == 10 ? "qcm" : "qxt";
            final ImportResult result = new ImportResult(qcms, resources, contributors, source);
            final ResultProvider completion = () -> completeImport(error, result, source, uri, activity, qcms, contributors);

            if (Analytics.getInstance().dispatch("import_qcm_extracted", result,
                    error, source, uri, listener, completion))
                return (Boolean) completion.get();
            return false;
        }
        return false;
    }

    /**
     * With filters A then B, the result is B(A(original)). An empty queue returns the original
     * list itself.
     */
    private List applyListFilters(final List original) {
        List result = original;
        for (final Mapper filter : listFilters)
            result = (List) filter.map(result);
        return result;
    }

    /**
     * qcmName is not used. The filters chain exactly as in applyListFilters.
     */
    private Qcm applyQcmInterceptors(final String qcmName, final Qcm qcm) {
        Qcm result = qcm;
        for (final Mapper filter : qcmFilters)
            result = (Qcm) filter.map(result);
        return result;
    }

    private void notifyEntityListeners(final Qcm.QcmEntity entity, final boolean fromFile) {
        // Every registered listener sees every entity, in queue order.
        for (final FileLoader.EntityListener entityListener : entityListeners)
            entityListener.onEntity(entity, fromFile);
    }

    /**
     * Each single-argument add method forwards index -1 to its indexed overload. That overload
     * passes the queue, the item, true and the index to DateFormatter.add and returns its result.
     * Emptiness is checked when an import starts, so items added later count only for later
     * imports.
     */
    public boolean addListFilter(final Mapper listFilter) {
        return addListFilter(listFilter, -1);
    }

    public boolean addListFilter(final Mapper listFilter, int index) {
        return DateFormatter.add(listFilters, listFilter, true, index);
    }

    public boolean addErrorHandler(final ImportErrorHandler handler) {
        return addErrorHandler(handler, -1);
    }

    public boolean addErrorHandler(final ImportErrorHandler handler, int index) {
        return DateFormatter.add(errorHandlers, handler, true, index);
    }

    public boolean addEntityListener(final FileLoader.EntityListener listener) {
        return addEntityListener(listener, -1);
    }

    public boolean addEntityListener(final FileLoader.EntityListener listener, final int index) {
        return DateFormatter.add(entityListeners, listener, true, index);
    }

    public boolean addQcmFilter(final Mapper qcmFilter) {
        return addQcmFilter(qcmFilter, -1);
    }

    public boolean addQcmFilter(final Mapper qcmFilter, int index) {
        return DateFormatter.add(qcmFilters, qcmFilter, true, index);
    }

    @Override
    protected void onPostLayout(View v) {
        // Position 0 is the file option (package import) and position 1 is the source option (QXT
        // import).
        adapter = new ChoiceAdapter();
        adapter.setOnItemClickListener(this);
        adapter.setItems(new String[]{getString(R.string.share_as_file), getString(R.string.share_as_source)});

        recyclerView = v.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 1));
        recyclerView.setClipToPadding(true);
    }

    @Override
    public void onItemClick(View view, String text, int position) {
        // The preference defaults to false. Until it is set, the QXT choice goes through the
        // explanation step instead of opening the picker directly.
        if (position == 0)
            chooseImportType(10);
        else if (AnalyticsProvider.getPreferences().getBoolean("show_qxt_explanation_dialog", false))
            chooseImportType(11);
        else
            showQxtImportStep();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code matches the code the picker was started with. data is dereferenced
        // without a null check, so a RESULT_OK answer must carry an Intent.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10) {
                final Uri uri = data.getData();
                importQcmFromUri(uri);
            } else if (requestCode == 11)
                importQxtFromUri(data.getData());

            // The dialog is dismissed after the import has been started, for either request code.
            dismiss();
        } else
            Toaster.makeToastFromResource(getActivity(), R.string.message_operation_cancelled, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Announces the import request to the analytics dispatcher, passing this dialog.
        Analytics.getInstance().dispatch("editor.signal", null, "request_q_and_a_import", this);
    }

    // 10: .qcm package import, 11: QXT text import
    void chooseImportType(int resultCode) {
        // A false return from dispatch cancels the selection, and no picker is opened.
        if (!Analytics.getInstance().dispatch("editor.signal", null, "q_and_a_import_type_selected", resultCode,
                resultCode == 10 ? "qcm" : "qxt"))
            return;
        if (resultCode == 11)
            launchQxtPicker();
        else
            launchQcmPicker();
    }

    /**
     * The extension text is inserted into the message string. The dialog is handed back by
     * createDialog and not kept here.
     */
    private void showInvalidFileDialog(String supportedExtensions) {
        ConfirmDialog2.createDialog(getActivity(), R.drawable.msg_error_face,
                getString(R.string.message_invalid_import_file_title),
                getString(R.string.message_invalid_import_file, supportedExtensions),
                new String[]{getString(R.string.button_close_label)},
                null);
    }

    private void launchQcmPicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/octet-stream",
                    "application/zip",
                    "application/vnd.quasatro.qcm"});
            startActivityForResult(intent, 10);
            Toaster.makeToastFromResource(getActivity(), R.string.message_collection_import_thanks, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            showInvalidFileDialog("*.qcm");
            dismiss();
        }
    }

    /**
     * Accepts any text MIME type and uses request code 11. It fails the same way as the package
     * picker, naming the QXT file type instead.
     */
    private void launchQxtPicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("text/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            startActivityForResult(intent, 11);
            Toaster.makeToastFromResource(getActivity(), R.string.message_calc_qxt_time_thanks, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            showInvalidFileDialog(getString(R.string.list_item_quasatro_txt));
            dismiss();
        }
    }

    /**
     * The completion callback is set before the dialog is shown, and the returned instance is
     * already showing under the tag "ImportQcmInviteDialog". A link click opens the QXT
     * documentation only if dispatch allows it, and long clicks are ignored.
     */
    public static final QcmImportDialog newInstance(final FragmentActivity activity, CompletionCallback completionCallback) {
        final QcmImportDialog dlg = new QcmImportDialog();
        dlg.listener = completionCallback;
        dlg.setContentLayout(R.layout.fr_q_and_a_import_choice);
        dlg.setTitle(activity.getString(R.string.message_import_q_and_a_title));
        dlg.setMessage(activity.getString(R.string.dialog_message_import_qa));
        dlg.setLinkListener(new ClickableLinkMovement.LinkClickListener() {
            @Override
            public void onLinkClicked(String url, ClickableLinkMovement.LinkInfo linkInfo, String title) {
                if (Analytics.getInstance().dispatch("editor.signal", null, "q_and_a_import_show_qxt_doc", "on_init"))
                    BaseFragment.showDocumentation(activity);
            }

            @Override
            public void onLongClick(String url) {

            }
        });
        dlg.setIcon(R.drawable.msg_in);
        dlg.setPositiveButtonText(activity.getString(R.string.button_retry_label));
        dlg.showDialog(activity, "ImportQcmInviteDialog");
        return dlg;
    }
}
