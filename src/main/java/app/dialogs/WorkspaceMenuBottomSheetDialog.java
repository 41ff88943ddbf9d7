/*
 * Bottom sheet menu offering to create a workspace, open a file or grant access to a directory,
 * plus tutorial, help and FAQ entries that open info dialogs. Each primary click makes a fresh
 * DeferredPromise and hands it to the IndexMenuListener. The picker result in onActivityResult,
 * the preview flow in previewFile or the editor started from createPackageCallback later resolves,
 * rejects or cancels that same promise. The sheet keeps its own cancel, show and dismiss listener
 * lists and calls them from onCancel, onStart and onDismiss. The boolean returned by the listener
 * decides whether onActivityResult shows its own toasts.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import app.core.AnalyticsProvider;
import promise.Promise;
import async.AsyncTask;
import app.bootstrap.QcmFileManager;
import app.cache.ButtonSpec;
import app.cache.BackgroundTask;
import app.cache.DeferredPromise;
import app.cache.DocumentFileUtils;
import app.cache.DocumentUriUtils;
import app.cache.PermissionUtils;
import app.cache.PromiseDialogHelper;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialog.ProgressDialogFragment;
import app.promise.Task2;
import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResourceIds;

import progress.DialogProgress;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.CPSXReaderActivity;
import com.solrozo.qcm.activities.DialogActivity;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.quasatro.core.io.QPackage;

import store.KeyValueStore;

import app.utils.ViewUtils;

import app.text.ClickableLinkMovement;

import com.android.qmaker.core.app.editor.PlayFlow;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class WorkspaceMenuBottomSheetDialog extends BottomSheetDialogFragment
    implements DialogInterface {

    /**
     * Bit flags for menuFlags. A value of 0 shows all three primary buttons; any positive value
     * keeps only the buttons whose bit is set.
     */
    public static int FLAG_CREATE_WORKSPACE = 1;
    public static int FLAG_OPEN_FILE = 2;
    public static int FLAG_ADD_DIRECTORY = 4;

    /**
     * Used as the fragment tag when showing, and as the KeyValueStore namespace in
     * requestDirectoryAccess.
     */
    public static String DIALOG_TAG = "WorkspaceMenuBottomSheetDialog";

    View rootView;
    View addDirectoryButton;
    View openFileButton;
    View createWorkspaceButton;
    View tutorialButton;
    View helpButton;
    View faqButton;
    IndexMenuListener indexMenuListener;

    /**
     * Read only in onCreateView, so it must be set before the view is built.
     */
    int menuFlags;
    /**
     * The promise for the current action. It is replaced on each primary click and after a
     * cancelled pick, so anyone holding an older one keeps the promise they were given.
     */
    DeferredPromise pendingResult = new DeferredPromise();
    /**
     * These three lists are raw and each element is cast when notified; the add methods refuse an
     * element already present by equals.
     */
    private final List cancelListeners = new ArrayList<DialogInterface.OnCancelListener>();
    private final List showListeners = new ArrayList<DialogInterface.OnShowListener>();
    private final List dismissListeners = new ArrayList<DialogInterface.OnDismissListener>();

    /**
     * Read in onPause only while the dialog is showing; cancelOnResume takes precedence over
     * dismissOnResume.
     */
    boolean cancelOnResume = false;
    boolean dismissOnResume = false;
    /**
     * When true, onStart does not call the show listeners.
     */
    boolean skipShowHandling = false;

    /**
     * When set, onStart dismisses the sheet instead of notifying show listeners.
     */
    private boolean dismissOnStart = false;

    /**
     * Holds the result of the last IndexMenuListener call. When true, onActivityResult skips its own toasts.
     */
    private boolean indexMenuHandled = false;

    /**
     * Flags 0 means every primary button is visible.
     */
    public static WorkspaceMenuBottomSheetDialog show(FragmentActivity activity, IndexMenuListener indexMenuListener){
        return showWithFlags(activity, indexMenuListener, 0);
    }

    /**
     * Flags and listener are assigned before show so they are already set when the view is built.
     */
    public static WorkspaceMenuBottomSheetDialog showWithFlags(FragmentActivity activity, IndexMenuListener indexMenuListener, int flags){
        WorkspaceMenuBottomSheetDialog bottomSheetDialog = new WorkspaceMenuBottomSheetDialog();
        bottomSheetDialog.menuFlags = flags;
        bottomSheetDialog.indexMenuListener = indexMenuListener;
        // Shown through the activity's support FragmentManager under DIALOG_TAG.
        bottomSheetDialog.show(activity.getSupportFragmentManager(), DIALOG_TAG);
        return bottomSheetDialog;
    }

    /**
     * onStart runs again each time the host restarts, so the show listeners and the keyboard
     * hiding in notifyShow run on each restart, not only on first display.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if(dismissOnStart){
            dismiss();
        } else if(!skipShowHandling){
            notifyShow(dialog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept on the instance and reused if onCreateView runs again, while
        // the button lookups below are redone each time.
        if(rootView==null){
            rootView = inflater.inflate(ResIdsBlockG.bottom_sheet_workspace_menu, container, false);
        }

        addDirectoryButton = rootView.findViewById(ResIdsBlockF.add_directory);
        openFileButton = rootView.findViewById(ResIdsBlockF.open_file);
        createWorkspaceButton = rootView.findViewById(ResIdsBlockF.create_workspace);
        tutorialButton = rootView.findViewById(ResIdsBlockF.tutorial);
        helpButton = rootView.findViewById(ResIdsBlockF.help);
        faqButton = rootView.findViewById(ResIdsBlockF.faq);

        // Example: flags 3 (1|2) keeps create workspace and open file and hides add directory;
        // flags 4 keeps only add directory among the three. The tutorial, help and FAQ buttons are
        // never filtered here.
        if(menuFlags>0){
            if((menuFlags&FLAG_CREATE_WORKSPACE)!=FLAG_CREATE_WORKSPACE)
                createWorkspaceButton.setVisibility(View.GONE);
            if((menuFlags&FLAG_OPEN_FILE)!=FLAG_OPEN_FILE)
                openFileButton.setVisibility(View.GONE);
            if((menuFlags&FLAG_ADD_DIRECTORY)!=FLAG_ADD_DIRECTORY)
                addDirectoryButton.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Primary actions share one listener that settles pendingResult; the info entries share
        // another that only opens dialogs.
        addDirectoryButton.setOnClickListener(menuClickListener);
        openFileButton.setOnClickListener(menuClickListener);
        createWorkspaceButton.setOnClickListener(menuClickListener);
        tutorialButton.setOnClickListener(secondaryClickListener);
        helpButton.setOnClickListener(secondaryClickListener);
        faqButton.setOnClickListener(secondaryClickListener);


        // Runs after the flag filtering, so the add-directory entry is hidden whenever
        // canAccessStorageStrict reports access, even if FLAG_ADD_DIRECTORY was requested.
        if(PermissionUtils.canAccessStorageStrict(getContext())){
            addDirectoryButton.setVisibility(View.GONE);
        }
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Part of DialogInterface. It cancels the underlying Dialog, which reaches onCancel and the
     * cancel listeners; before the Dialog exists it does nothing.
     */
    @Override
    public void cancel() {
        Dialog dialog = getDialog();
        if(dialog != null){
            dialog.cancel();
        }
    }

    /**
     * A new pendingResult is created on every click, before any action starts, so the listener and
     * the later onActivityResult result share the same promise. The action passed on is 0 for create workspace,
     * 1 for open file, 2 for add directory and -1 otherwise.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final FragmentActivity activity = getActivity();

            // A fresh promise per click, so a result from an earlier action cannot settle the
            // promise handed out now.
            pendingResult = new DeferredPromise();
            int action = -1;
            if(v==createWorkspaceButton){
                action = 0;
                // One-shot listener: it removes itself, then posts the storage check, so the
                // workspace dialog or permission request starts only after the sheet has gone.
                DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        removeDismissListener(this);
                        QcmMaker.postDelayedOnMain(()->{checkStorage(activity);}, 100L);
                    }

                    private void checkStorage(FragmentActivity activity) {
                        checkStoragePermission(activity);
                    }
                };
                addDismissListener(listener);
                dismiss();
            } else if(v==openFileButton){
                action = 1;
                // The picked file comes back through onActivityResult.
                openFilePicker();
            }  else if(v==addDirectoryButton){
                // The directory grant also comes back through onActivityResult; the action number
                // is set after the request is started.
                requestDirectoryAccess();
                action = 2;
            }
            // Without a listener, indexMenuHandled is false, so onActivityResult shows its own toasts.
            if(indexMenuListener!=null){
                // For create workspace, dismiss has already been called before the listener
                // receives getDialog() and the promise.
                indexMenuHandled = indexMenuListener.onIndexMenuClicked(getDialog(), action, pendingResult);
            } else {
                indexMenuHandled = false;
            }
        }
    };

    /**
     * Info entries: the sheet dismisses itself and the matching dialog appears 100 ms later; any
     * button on that dialog brings the menu back.
     */
    View.OnClickListener secondaryClickListener = new View.OnClickListener() {
        // Whichever button is reported, a new sheet is shown with the same IndexMenuListener and
        // flags 0, so all primary buttons reappear.
        private void onMenuItemSelected(FragmentActivity activity, CommonDialog dialog, int action) {
            WorkspaceMenuBottomSheetDialog.show(activity, indexMenuListener);
        }

        // The create methods already show their dialog; here it only gets a large icon and the
        // listener that reopens the menu. A view that matches none of the three buttons shows
        // nothing.
        private void showMenuDialog(View v, FragmentActivity activity) {
            CommonDialog infoDialog;
            if(v==faqButton){
                infoDialog = createSettingsDialog(activity);
            } else if(v==helpButton){
                infoDialog = createHelpDialog(activity);
            } else if(v==tutorialButton){
                infoDialog = createInfoDialog(activity);
            } else infoDialog = null;
            if(infoDialog!=null){
                infoDialog.enableLargeIcon();
                infoDialog.addButtonListener((dialog,which)->onMenuItemSelected(activity, dialog, which));
            }
        }
        @Override
        public void onClick(View v) {
            final FragmentActivity activity = getActivity();
            // The delayed call is posted on rootView before dismiss; the view is captured in the
            // lambda.
            rootView.postDelayed(()->{showMenuDialog(v, activity); }, 100L);

            dismiss();
        }
    };

    /**
     * Results from both the file picker and the tree picker arrive here and are not told apart by
     * requestCode. Other result codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode== Activity.RESULT_OK){
            // For RESULT_OK the Intent is expected to be non-null.
            Uri selectedFileUri = data.getData();
            boolean permissionResponse = false;
            // Only a PERSISTED outcome counts as a granted permission; every other result leaves
            // permissionResponse false.
            if(PermissionUtils.persistUriPermission(getContext(), selectedFileUri, data.getFlags())== PermissionUtils.PersistResult.PERSISTED)
                permissionResponse = true;
            boolean followsScan = false;

            Context context = getContext();

            // A scan starts only when the permission was persisted, library scanning is enabled in
            // settings and the URI is scannable. Each package found is added to the package
            // library.
            if(permissionResponse && QcmMaker.getSettings().isLibraryScanEnabled() && DocumentUriUtils.isScannable(selectedFileUri)){
                AsyncTask scanTask = QcmFileManager.getInstance().scanUris(new Uri[]{selectedFileUri}, pack -> addPackageToLibrary(pack));
                // For a tree URI the scan task settles pendingResult and a non-cancelable progress
                // dialog stays until it ends; followsScan then keeps the code below from resolving
                // the promise a second time.
                if(DocumentFileUtils.isTreeUri(selectedFileUri)){
                    ProgressDialogFragment loadingDialog = ProgressDialogFragment.createAndShow(getActivity(), getString(ResourceIds.scan_progress_title) + "\n" + getString(ResourceIds.scan_progress_message))
                            .setKeepScreenOn(true)
                            .disableCancelable();
                    pendingResult.followPromise(new BackgroundTask(scanTask)).whenDone(o -> dismissDialog(loadingDialog, (Task2.TaskResult)o));
                    followsScan = true;
                }
            }

            try {
                // Any exception on this tree path, including one from fromTreeUri, sends the pick
                // to the single-document handling in the catch block.
                DocumentFile doc = DocumentFile.fromTreeUri(context, selectedFileUri);

                if(doc!=null){
                    // The toast reports success with the display name or a failure; when
                    // permission was not persisted, this branch leaves pendingResult unsettled.
                    if(!indexMenuHandled){
                        String fileName = DocumentUriUtils.getDisplayName(context, doc.getUri());
                        String msg = permissionResponse?context.getString(ResourceIds.msg_add_working_dir_2_success, fileName):context.getString(ResourceIds.msg_add_working_dir_2_failed);
                        ToastUtils.makeToast(getActivity(), msg, 0).show();
                    }
                    // pendingResult is resolved with the document only when the permission was
                    // persisted and no scan settles it.
                    if(permissionResponse){
                        if(!followsScan)
                            pendingResult.resolve(doc);
                        // The analytics event is sent only for a persisted grant, whether or not a
                        // scan follows.
                        QcmMaker.getAnalytics().trackEvent("add_working_dir", "sheet_dialog");
                    }
                } else {
                    // A null DocumentFile rejects the promise with a FileNotFoundException.
                    pendingResult.reject(new FileNotFoundException("The selected file path is not a valid local document file: isNULL"));
                }
                // The sheet closes after a tree pick, whatever the outcome.
                dismiss();
            } catch (Exception e) {
                Promise previewerTask;
                final FragmentActivity activity = getActivity();

                // The name check before the toast runs only when indexMenuHandled is false. The
                // check on doc.getName() below still sends .cpsx files to the reader in the handled
                // case.
                if(DocumentsContract.isDocumentUri(context, selectedFileUri)){
                    // Single-document view of the same URI, whose display name drives the toast
                    // and the .cpsx routing.
                    DocumentFile doc = DocumentFile.fromSingleUri(context, selectedFileUri);
                    if(!indexMenuHandled){
                        String fileName = DocumentUriUtils.getDisplayName(context, doc.getUri());
                        if(fileName != null){
                            ToastUtils.makeToast(getActivity(), context.getString(ResourceIds.msg_previwer_load_success, fileName), 0).show();
                            // Example: a display name "course.cpsx" shows the toast, then opens
                            // the reader and skips the preview.
                            if(fileName.endsWith(".cpsx")){
                                openCpsxFile(activity, selectedFileUri);
                                return;
                            }
                        }
                    }
                    if(doc.getName() != null && doc.getName().endsWith(".cpsx")){
                        openCpsxFile(activity, doc.getUri());
                        return;
                    }
                    // Other document files go through the preview flow, which also settles
                    // pendingResult.
                    previewerTask = previewFile(activity, doc.getUri());
                } else {
                    // URIs that are not document URIs are previewed as they are.
                    previewerTask = previewFile(activity, selectedFileUri);
                }

                // These callbacks are added to the promise previewFile returns, next to the ones
                // previewFile registered itself. Success only tracks the action; failure releases
                // the URI permission using the flags from the original Intent.
                previewerTask
                        .onSuccess(new Promise.PromiseCallback() {
                            public void onSucceeded(Intent next) {
                                QcmMaker.getAnalytics().trackAction("pick_qcm_file");
                            }

                            @Override
                            public void onPromise(Object o) {
                                onSucceeded((Intent) o);
                            }
                        })
                        .onFailure(new Promise.PromiseCallback() {
                            public void onFailed(Throwable next) {
                                PermissionUtils.releaseUriPermission(activity, selectedFileUri, data.getFlags());
                            }

                            @Override
                            public void onPromise(Object o) {
                                onFailed((Throwable) o);
                            }
                        });
            }
        } else if(resultCode==Activity.RESULT_CANCELED){
            // The cancelled promise is replaced right away, so the next pick in this sheet starts
            // from an unsettled one.
            pendingResult.cancel();
            pendingResult = new DeferredPromise();
            ToastUtils.makeToastFromResource(getActivity(), ResourceIds.msg_file_selection_operation_canceled, 0).show();
        }
    }

    /**
     * Returns false and adds nothing when an equal listener is already registered.
     */
    public boolean addCancelListener(DialogInterface.OnCancelListener listener){
        if(cancelListeners.contains(listener))
            return false;
        cancelListeners.add(listener);
        return true;
    }

    /**
     * Same duplicate rule as addCancelListener.
     */
    public boolean addDismissListener(DialogInterface.OnDismissListener listener){
        if(dismissListeners.contains(listener))
            return false;
        dismissListeners.add(listener);
        return true;
    }

    /**
     * Same duplicate rule as addCancelListener.
     */
    public boolean addShowListener(DialogInterface.OnShowListener listener){
        if(showListeners.contains(listener))
            return false;
        showListeners.add(listener);
        return true;
    }

    /**
     * False before the Dialog is created or after it is hidden.
     */
    public boolean isShowingDialog() {
        return getDialog()!=null && getDialog().isShowing();
    }

    /**
     * Listeners run after the superclass handling, in the order they were added.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(!cancelListeners.isEmpty()){
            for(Object listener : cancelListeners){
                ((DialogInterface.OnCancelListener)listener).onCancel(dialog);
            }
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        if(!dismissListeners.isEmpty()){
            // Iterates a copy, so a listener can remove itself during notification, as the
            // create-workspace listener does, without breaking the loop.
            for(Object listener : new ArrayList<Object>(dismissListeners)){
                ((DialogInterface.OnDismissListener)listener).onDismiss(dialog);
            }
        }
        // Listeners run before the superclass dismiss handling.
        super.onDismiss(dialog);
    }


    protected void notifyShow(Dialog dialog) {
        // The keyboard is hidden before any show listener runs.
        ViewUtils.hideKeyboard(getActivity());

        if(!showListeners.isEmpty()){
            for(Object listener : showListeners){
                ((DialogInterface.OnShowListener)listener).onShow(dialog);
            }
        }
    }

    /**
     * Returns whether the listener was present.
     */
    public boolean removeDismissListener(DialogInterface.OnDismissListener listener){
        return dismissListeners.remove(listener);
    }

    /**
     * Acts only while the Dialog is showing; a cancel goes through the Dialog so the cancel
     * listeners run, while a dismiss runs only the dismiss listeners.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(isShowingDialog()){
            if(cancelOnResume){
                Dialog d = getDialog();
                if(d!=null) d.cancel();
            } else if(dismissOnResume){
                dismiss();
            }
        }
    }

    private void openFilePicker() {
        Intent chooseFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        chooseFile.setType("application/*");
        startActivityForResult(PermissionUtils.createFilteredChooser(getActivity(), chooseFile, true),
                42);
    }

    private void requestDirectoryAccess() {
        // Document URI for the root of primary shared storage in the external storage provider,
        // passed to launchTreePicker in both branches.
        String authority = "com.android.externalstorage.documents";
        String documentId = "primary:";
        Uri uri = DocumentsContract.buildDocumentUri(authority, documentId);

        KeyValueStore kvs = QcmMaker.getInstance().getKeyValueStore(DIALOG_TAG);
        // The flag is read from the sheet's own KeyValueStore namespace, so the intro dialog
        // appears only for the first request.
        boolean alreadyRequested = kvs.getBoolean("has_already_requested_to_add_directory_to_scan", false);
        if(alreadyRequested){
            PermissionUtils.launchTreePicker(this, 24, uri);
        } else {
            // Stored before the picker is launched, so even when launching fails, later requests
            // skip the intro.
            kvs.putBoolean("has_already_requested_to_add_directory_to_scan", true);
            final FragmentActivity activity = getActivity();

            String title = activity.getString(ResourceIds.workspace_title);
            String message = activity.getString(ResourceIds.workspace_directory_intro)+"<br/><br/>"+activity.getString(ResourceIds.add_directory_hint);
            String[] buttons = new String[]{getString(ResourceIds.action_confirm)};
            // The message joins strings with "<br/>" and has one confirm button and no callback;
            // any link in it opens the workspace permissions settings route.
            MessageDialog dialog = MessageDialog.newInstance(ResIdsBlockE.ic_directory, title, message, buttons, null);
            dialog.setShowIndicator(false).setLinkListener(new ClickableLinkMovement.LinkClickListener() {
                @Override
                public void onLinkClicked(String linkTag, ClickableLinkMovement.LinkInfo info, String link) {
                    SettingActivity.startWithRoute(activity, "/workspace/permissions/");                }
                @Override
                public void onLongClick(String s) {
                }
            }).setCancelable(false);

            // The intro dialog is shown only when the picker was launched, after a delay, through
            // DialogActivity rather than this fragment.
            boolean launched = PermissionUtils.launchTreePicker(this, 24, uri);
            if(launched){
                QcmMaker.postDelayedOnMain(()->openDialogActivity(activity, dialog), 800L);            }
        }
    }

    /**
     * Starts the reader for the URI and closes the sheet; pendingResult is not settled on this
     * path.
     */
    private void openCpsxFile(final FragmentActivity activity, final Uri selectedFileUri) {
        CPSXReaderActivity.start(activity, selectedFileUri);

        dismiss();
    }

    /**
     * Starts the preview flow for the URI, shows a progress dialog tied to it, closes the sheet
     * and returns the flow's promise so onActivityResult can add its own callbacks.
     */
    private Promise previewFile(final FragmentActivity activity, final Uri selectedFileUri) {
        Promise loadTask = QcmMaker.getInstance().createPlayFlow()
                .target(PlayFlow.Target.PREVIEWER)
                .activity(PreviewerActivity.class)
                .uri(selectedFileUri)
                .onError(new PlayFlow.ErrorListener() {
                    @Override
                    public boolean onError(PlayFlow.LaunchError step, Throwable error) {
                        error.printStackTrace();
                        int errorMessageKey = ResourceIds.msg_there_is_error_on_file_hint;
                        String message = activity.getString(errorMessageKey);
                        // A URI whose text contains ".qcm" skips the name check. Otherwise only a
                        // document URI whose file name ends in ".qcm" avoids the extra
                        // invalid-format line; a null name adds it.
                        boolean isQcmFile = selectedFileUri.toString().contains(".qcm");
                        if(!isQcmFile){
                            if(DocumentsContract.isDocumentUri(activity, selectedFileUri)){
                                String fileName = DocumentFileUtils.getFileName(activity, selectedFileUri);
                                if(fileName==null || !fileName.endsWith(".qcm")){
                                    isQcmFile = false;
                                } else isQcmFile = true;
                            } else isQcmFile = false;
                        }
                        if(!isQcmFile){
                            message+="\n\n"+activity.getString(ResourceIds.msg_file_format_is_invalid);
                        }

                        // The error dialog shows the file error title, the base hint and possibly
                        // the invalid-format line.
                        Dialogs.createMessageDialog(activity, ResIdsBlockE.ic_error, activity.getString(ResourceIds.titre_erreur_de_lecture_du_fichier), message);
                        return false;
                    }
                })
                .onLaunch(new PlayFlow.LaunchListener() {
                    @Override
                    public boolean onLaunch(PlayFlow.LaunchEvent event) {
                        // A launch resolves the shared promise with the launch event's result.
                        pendingResult.resolve(event.getResult().getResult());
                        return false;
                    }
                })
                .start(activity)
                .onFailure(new Promise.PromiseCallback() {
                    public void onFailed(Throwable nextPromise) {
                        // Failure and cancellation of the flow reject or cancel the shared
                        // promise.
                        pendingResult.reject(nextPromise);
                    }

                    @Override
                    public void onPromise(Object o) {
                        onFailed((Throwable) o);
                    }
                }).onCancel(new Promise.PromiseCallback() {
                    public void onCanceled(Void nextPromise) {
                        pendingResult.cancel();
                    }

                    @Override
                    public void onPromise(Object o) {
                        onCanceled((Void) o);
                    }
                })
                ;

        // The loading dialog cannot be closed by an outside touch; cancelling it only shows the
        // selection-cancelled toast.
        ProgressDialogFragment loadingDialog = new ProgressDialogFragment();
        loadingDialog.setDismissOnTouchOutside(false);
        loadingDialog.setKeepScreenOn(true);
        loadingDialog.addOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ToastUtils.makeToastFromResource(activity, ResourceIds.msg_file_selection_operation_canceled, 0).show();
            }
        });

        ButtonSpec cancelButton = new ButtonSpec(new DialogProgress(loadingDialog), activity.getString(ResourceIds.loading_message), 1000L);
        // PromiseDialogHelper receives the flow's promise with the loading dialog and text wrapped
        // in a ButtonSpec.
        PromiseDialogHelper.fromPromise(activity, loadTask, null, cancelButton);

        dismiss();

        return loadTask;
    }

    /**
     * The scan result is ignored; the progress dialog is closed whatever the outcome.
     */
    private static void dismissDialog(ProgressDialogFragment loadingDialog, Task2.TaskResult taskResult) {
        loadingDialog.dismiss();
    }

    private static void openDialogActivity(FragmentActivity activity, MessageDialog dialog) {
        DialogActivity.showDialog(activity, dialog);
    }

    /**
     * Newlines become "<br/>" before display; links open the settings route named by the link.
     */
    private CommonDialog createHelpDialog(FragmentActivity activity) {
        String string = activity.getString(ResourceIds.help_message).replace("\n", "<br/>");
        CommonDialog helpDialog = MessageDialog.showDialog(activity, ResIdsBlockE.ic_info, activity.getString(ResourceIds.titre_Aide), string);
        helpDialog.setLinkListener(new ClickableLinkMovement.LinkClickListener() {
            @Override
            public void onLinkClicked(String linkTag, ClickableLinkMovement.LinkInfo info, String link) {
                SettingActivity.startWithRoute(activity, link);
            }
            @Override
            public void onLongClick(String s) {
            }
        });
        return helpDialog;
    }

    /**
     * Called for each package the scan in onActivityResult finds.
     */
    private static void addPackageToLibrary(QPackage pack) {
        AnalyticsProvider.getPackageLibrary().add(pack);
    }

    /**
     * Wraps an optional callback: loaded packages are forwarded first, then the editor opens on
     * them after a delay and its outcome settles pendingResult.
     */
    private BasePackageDialog.PackageCallback createPackageCallback(final FragmentActivity activity, BasePackageDialog.PackageCallback callback) {
        return new BasePackageDialog.PackageCallback() {
            @Override
            public void onPackageLoaded(final QPackage pack) {
                if(callback!=null){
                    callback.onPackageLoaded(pack);
                }
                // The Handler is bound to the looper of the thread calling onPackageLoaded and
                // runs the editor launch after 800 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        QPackage qPackage = pack;
                        QcmMaker.getInstance().createEditorBuilder()
                                .setActivity(ProjectViewerActivity.class)
                                .setPackage(qPackage)
                                .setContext(activity)
                                .onSuccess(new Promise.PromiseCallback() {
                                    public void onSucceeded(Intent next) {
                                        // The Intent from the editor builder resolves the shared
                                        // promise; failure rejects it and cancellation cancels it.
                                        pendingResult.resolve(next);
                                    }

                                    @Override
                                    public void onPromise(Object o) {
                                        onSucceeded((Intent) o);
                                    }
                                }).onFailure(new Promise.PromiseCallback() {
                                    public void onFailed(Throwable next) {
                                        pendingResult.reject(next);
                                    }

                                    @Override
                                    public void onPromise(Object o) {
                                        onFailed((Throwable) o);
                                    }
                                }).onCancel(new Promise.PromiseCallback() {
                                    public void onCanceled(Void next) {
                                        pendingResult.cancel();
                                    }

                                    @Override
                                    public void onPromise(Object o) {
                                        onCanceled((Void) o);
                                    }
                                });
                    }
                }, 800L);

            }

            @Override
            public void onPackageError(String s, Uri uri, Throwable e) {
                // Errors are only forwarded; pendingResult is not settled here.
                if(callback!=null){
                    callback.onPackageError(s, uri, e);
                }
            }
        };
    }

    /**
     * With storage ready the workspace dialog opens. Otherwise, on Android R and later a message
     * dialog built from id 123 is shown, and on earlier versions all-files access is requested
     * with code 123.
     */
    private void checkStoragePermission(final FragmentActivity activity) {
        if(PermissionUtils.isStorageReady(activity)){
            createWorkspaceDialog(activity);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            FileDialogs.buildMessageDialogById(activity, 123);
        } else {
            PermissionUtils.requestAllFilesAccess(activity, 123);
        }
    }

    /**
     * Every workspace dialog gets the wrapping package callback, so loading a package opens the
     * editor and settles pendingResult.
     */
    private CommonDialog createWorkspaceDialog(FragmentActivity activity, BasePackageDialog.PackageCallback callback) {
        return FileDialogs.showWorkspaceDialog(activity, createPackageCallback(activity, callback));
    }

    private CommonDialog createWorkspaceDialog(FragmentActivity activity) {
        return createWorkspaceDialog(activity, null);
    }

    /**
     * Joins the workspace intro and the tutorial text with a blank line, then turns newlines into
     * "<br/>"; links open the matching settings route.
     */
    private CommonDialog createInfoDialog(FragmentActivity activity) {
        String string = (activity.getString(ResourceIds.workspace_directory_intro)+"\n\n"+activity.getString(ResourceIds.tutorial_message)).replace("\n", "<br/>");
        CommonDialog infoDialog = MessageDialog.showDialog(activity, ResIdsBlockE.ic_info, activity.getString(ResourceIds.workspace_title), string);
        infoDialog.setLinkListener(new ClickableLinkMovement.LinkClickListener() {
            @Override
            public void onLinkClicked(String linkTag, ClickableLinkMovement.LinkInfo info, String link) {
                SettingActivity.startWithRoute(activity, link);
            }
            @Override
            public void onLongClick(String s) {
            }
        });
        return infoDialog;
    }

    /**
     * Opened for the FAQ entry: the settings title with the end-of-session message and an OK
     * button.
     */
    private CommonDialog createSettingsDialog(FragmentActivity activity) {
        String title = activity.getString(ResourceIds.action_settings);
        String message = activity.getString(ResourceIds.end_of_total_session);
        return MessageDialog.showDialog(activity, ResIdsBlockE.ic_info, title, message);
    }



    /**
     * item is the action from menuClickListener: 0, 1, 2 or -1. Returning true makes onActivityResult skip its
     * own toasts.
     */
    public interface IndexMenuListener {
        /**
         * Called on each primary click with the sheet's dialog, the action and the fresh
         * pendingResult.
         */
        public boolean onIndexMenuClicked(DialogInterface dialog, int item, Task2 pendingResult);
    }

    /** The onboardings' name of IndexMenuListener. */
    public interface OnIndexMenuClickListener extends IndexMenuListener {
    }
}
