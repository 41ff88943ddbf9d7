/*
 * Shows the summary of a quiz package and offers actions on it: play, choose a play mode, share,
 * delete, move, import into the workspace, open in an editor and download. onCreate picks the
 * package source from the launching intent's scheme, and the hooks readPackageAsync,
 * onPackageRead, interceptDisplay and onSummaryUpdated fill in the screen and record the operation
 * flags and workspace URI alternatives. onCreateOptionsMenu uses those values to decide which menu
 * items are visible, and onOptionsItemSelected runs the chosen action, often behind a permission
 * or confirmation dialog. Moves and imports end by either reloading this screen at the new URI
 * through createTask or opening the project viewer. The play mode lives in a per-package config
 * that is loaded from a named settings store and redrawn by setPlayMode.
 */
package com.solrozo.qcm.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.NestedScrollView;

import app.adapters.PropertyAdapter;
import app.analytics.AnalyticsTracker;
import app.analytics.PackageImporter;
import app.analytics.PackagePlayer;
import app.analytics.PackagePreviewLauncher;
import app.analytics.QuizValidator;
import app.analytics.ShareHelper;
import async.AsyncTask;
import app.base.BaseStrings;
import app.bootstrap.PackagePlayConfig;
import app.bootstrap.QcmFileManager;
import app.bootstrap.WorkspaceStorage;
import app.cache.ButtonSpec;
import app.cache.DateFormatter;
import app.cache.DocumentUriUtils;
import app.cache.PermissionUtils;
import app.cache.PromiseDialogHelper;
import app.card.PackageSummaryView;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialogs.FileDialogs;
import app.dialogs.MessageDialog;
import app.dialogs.PackageDeleteDialog;
import app.events.Analytics;
import app.events.DialogResult;
import app.events.EventArgs;
import app.image.ImageLoader;
import network.NetworkUtils;
import app.promise.CompletionCallback;
import app.promise.ResultCallback;
import app.promise.Task2;
import app.promise.TaskFactory;
import app.core.AnalyticsProvider;
import app.providers.PackageSource;
import app.core.PreviewOptions;
import app.resources.Anims;
import resources.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Menus;
import resources.Strings;
import app.storage.AppStorage;
import progress.DialogProgress;
import app.utils.ActivityUtils;
import utils.DeviceUtils;
import utils.IconUtils;
import utils.StringUtils;

import com.android.qmaker.core.app.editor.EditorBuilder;
import com.android.qmaker.core.entities.Property;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.android.qmaker.core.uis.onboarding.OnboardingStep;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.qmaker.core.uis.views.ViewEffects;
import com.android.qmaker.creator.activities.EditorActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.QPackageConfig;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.PayLoad;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.core.utils.ToolKits;
import com.quasatro.quizzer.core.entities.Quiz;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Objects;

/**
 * Listens to clicks on the play-mode text and the info button itself, and acts as a TaskFactory
 * whose createTask reloads the preview, optionally at a new URI.
 */
public class PreviewerActivity extends BasePreviewActivity implements View.OnClickListener, TaskFactory {

    /**
     * Shared by all instances and used only in onSummaryUpdated to format the updated-at time.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    /**
     * Play settings of the current package, loaded in interceptDisplay; it is null until then,
     * which is why onSummaryUpdated and onPropertyIntercept check it before use.
     */
    QPackageConfig packageConfig;
    /**
     * Other URIs the workspace knows for the current package, looked up in onPackageRead;
     * createTask clears it when the URI changes, and while it is null the menu falls back to
     * persisted permissions.
     */
    WorkspaceStorage.UriAlternatives alternatives;
    /**
     * Assigned in onCreateOptionsMenu; the scroll listener toggles the play item on it and skips
     * its work while this is still null.
     */
    Menu optionsMenu;
    /**
     * Cached operation flags of the package; 0 means unknown, so resolveSupportedFlags reads them
     * again whenever the cache holds 0, and createTask resets it to force that.
     */
    int supportedFlags;

    TextView playModeView;
    NestedScrollView scrollView;
    AnalyticsTracker tracker;
    OnboardingManager onboarding;
    /**
     * Kept in a field so the same instance given to subscribe in onCreate can be passed to
     * unsubscribe in onDestroy.
     */
    private Analytics.EventHandler closeListener = (eventName, args) -> onCloseSelf(eventName, args);


    public PreviewerActivity() {
        supportedFlags = 0;

    }

    /**
     * Reloads the preview at the location carried by the chosen button spec (its first element),
     * after logging the choice.
     */
    private void addToWorkspace(ButtonSpec buttonSpec) {
        tracker.logSafEventName("add_to_workspace_0");
        this.createTask(buttonSpec.first);
    }

    /**
     * Asks where to add the package; the chosen ButtonSpec goes to addToWorkspace.
     */
    private void showAddToWorkspaceDialog() {
        FileDialogs.buildStorageChoiceDialog(
                this,
                getPackage(),
                buttonSpec -> addToWorkspace((ButtonSpec) buttonSpec)
        );
    }

    /**
     * When persistable permission was granted, the current URI is reloaded as it is (createTask
     * with no arguments keeps currentUri); otherwise runnable runs instead, which is the
     * storage-choice dialog.
     */
    private void runAfterConfirm(Runnable runnable, Boolean granted) {
        if (granted) {
            tracker.logSafEventName("add_to_workspace_1");
            createTask();
        } else {
            runnable.run();
        }
    }

    /**
     * Opens the move dialog; PackageMoveCallback then reloads this screen at the moved copy when
     * triggeredByPlayMenu is true, which onOptionsItemSelected sets for the move-and-open item,
     * and otherwise offers to preview it.
     */
    private void openQcmPackage(QPackage target, boolean triggeredByPlayMenu) {
        FileDialogs.createPackageDialog(
                this,
                target,
                triggeredByPlayMenu,
                new PackageMoveCallback(this, triggeredByPlayMenu)
        );
    }

    /**
     * Hooked to the wait dialog's cancel, so backing out of the dialog also cancels the pending
     * editor start.
     */
    private static void cancelOnDismiss(EditorBuilder.EditorHandle editorHandle, DialogInterface dialog) {
        editorHandle.cancel();
    }

    /**
     * Close listener of the project viewer started after an import: closing that viewer also
     * finishes this previewer, and false is handed back to the editor builder.
     */
    private boolean closeOnCancel(EditorBuilder.EditorCloseEvent event) {
        finish();
        return false;
    }

    /**
     * Logs the import together with whether the copy's name differs from the source's, then opens
     * the copy in the project viewer with closeOnCancel as its close listener.
     */
    private void startProjectViewer(QPackage qpk, QPackage moved) {
        tracker.logQpImport(
                "PreviewerActivity",
                qpk,
                !Objects.equals(qpk.getName(), moved.getName())
        );

        QcmMaker.getInstance().createEditorBuilder()
                .withActivity(ProjectViewerActivity.class)
                .withPackage(moved)
                .setCloseListener(event -> closeOnCancel(event))
                .start(this);
    }

    /**
     * Points the intent data at the loaded package's URI while keeping the MIME type, so later
     * getIntent() calls in this activity see the new location.
     */
    private void setIntentUri(QPackage moved) {
        Intent newIntent = new Intent(this.getIntent());
        newIntent.setDataAndType(Uri.parse(moved.getUriString()), newIntent.getType());
        this.setIntent(newIntent);
    }

    /**
     * Passes the path on only for the positive button; other buttons and a null callback do
     * nothing.
     */
    private static void notifyOnOk(CompletionCallback callback, String path, CommonDialog dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE && callback != null) {
            callback.onComplete(path);
        }
    }

    /**
     * Copies target to path through the package store behind a non-cancelable progress dialog and
     * with the orientation locked, so a rotation cannot recreate the activity mid-copy. The copy
     * goes to callback, and an error shows a dialog naming the package title.
     */
    private void exportPackage(QPackage target, String path, boolean isBookmarkTarget, CompletionCallback callback) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(this.getString(Strings.progressMessage));
        dialog.setCancelable(false);
        dialog.show();
        ActivityUtils.lockOrientation(this);
        AnalyticsProvider.getPackageStore().saveCopy(
                        target,
                        path,
                        isBookmarkTarget
                ).then(new AsyncTask.PromiseCallback<QPackage>() {
                    @Override
                    public void onPromise(QPackage copy) {
                        // A null callback is accepted; the copy is then simply not passed on.
                        CompletionCallback completionCallback = callback;
                        if (completionCallback != null) {
                            completionCallback.onComplete(copy);
                        }
                    }
                })
                .onError(new AsyncTask.PromiseCallback<Throwable>() {
                    @Override
                    public void onPromise(Throwable throwable) {
                        throwable.printStackTrace();
                        MessageDialog.showDialog(
                                PreviewerActivity.this,
                                Drawables.icError,
                                PreviewerActivity.this.getString(Strings.exportErrorTitle),
                                String.format(PreviewerActivity.this.getString(Strings.exportErrorMessage), target.getSummary().getTitle())
                        );
                    }
                })
                .onFinally(new AsyncTask.PromiseCallback<AsyncTask>() {
                    @Override
                    public void onPromise(AsyncTask task) {
                        // The finally branch runs after success or error, so the progress dialog
                        // is closed and the orientation released in both cases.
                        dialog.cancel();
                        if (PreviewerActivity.this != null) {
                            ActivityUtils.unlockOrientation(PreviewerActivity.this);
                        }
                    }
                });
    }

    /**
     * Flashes the action button as feedback, then plays the package with the mode stored under the
     * current settings name.
     */
    private void launchPlayer(QPackage target) {
        ViewEffects.flash(previewController.actionButton, 2000);
        PackagePlayer.playPackageWithMode(
                PreviewerActivity.this,
                target,
                "PreviewerActivity",
                getPlaySettingsName()
        );
    }

    /**
     * Called by PackageMoveCallback after a plain move; accepting starts the preview of the moved
     * copy and finishes this activity, so only the copy's preview remains open.
     */
    final void confirmEdit(QPackage target) {
        MessageDialog.showDialogWithButtons(
                this,
                Drawables.icInfo,
                getString(Strings.movedDialogTitle),
                getString(Strings.movedDialogMessage),
                new String[]{getString(Strings.previewAction), getString(Strings.laterAction)},
                new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer which) {
                        // The positive button opens the preview of the moved copy.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            PackagePreviewLauncher.previewPackage(PreviewerActivity.this, target);
                            PreviewerActivity.this.finish();
                        }
                    }
                }
        );
    }

    /**
     * Called after a non-scoped import; the positive button opens the imported project in the
     * project viewer and finishes the previewer, while the other button leaves both as they are.
     */
    private void confirmProjectOpen(QProject target) {
        MessageDialog.showDialogWithButtons(
                this,
                Drawables.icInfo,
                getString(Strings.importedDialogTitle),
                getString(Strings.importedDialogMessage),
                new String[]{getString(Strings.openProjectAction), getString(Strings.laterAction)},
                new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            QcmMaker.getInstance().createEditorBuilder()
                                    .withActivity(ProjectViewerActivity.class)
                                    .withPackage(target)
                                    .start(PreviewerActivity.this);

                            PreviewerActivity.this.finish();
                        }
                    }
                }
        );
    }

    /**
     * Anchors the play-mode popup to the mode text.
     */
    private PopupMenu showPlayMenu() {
        return this.createPlayMenu(playModeView);
    }

    /**
     * Same as start.
     */
    public static final void launch(Context context, String uri, boolean newTask) {
        start(context, uri, newTask);
    }

    /**
     * Does nothing for a null or empty URI; newTask adds FLAG_ACTIVITY_NEW_TASK, which Android
     * needs when context is not an activity.
     */
    public static final void start(Context context, String uri, boolean newTask) {
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        Intent intent = new Intent(context, PreviewerActivity.class);
        intent.setData(Uri.parse(uri));
        if (newTask) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // Finds a free ".qcm" path, appending "(n)" to the title until no package exists there.
    private void resolveTargetFile(QPackage target, Provider provider, CompletionCallback callback) {
        PackageSource packageSource = AnalyticsProvider.getDefault();
        WorkspaceStorage workspaceStorage = QcmMaker.getWorkspaceStorage();
        String title = target.getSummary().getTitle();
        String path;
        // Scoped storage names children of the workspace tree; otherwise the file goes into the
        // app's "imports" directory. In both cases a title "Quiz" tries "Quiz.qcm", then
        // "Quiz(1).qcm", "Quiz(2).qcm" and so on.
        if (workspaceStorage.isScopedStorage()) {
            path = workspaceStorage.createChildUri(title + ".qcm").toString();
            int index = 1;
            // The loop stops at the first candidate for which exists() is false; index counts up
            // from 1.
            while (packageSource.exists(path)) {
                path = workspaceStorage.createChildUri(title + "(" + index + ").qcm").toString();
                index++;
            }
        } else {
            AppStorage importsDir = AppStorage.getDirectory(this, "imports");
            path = importsDir.getFile(title + ".qcm").getAbsolutePath();
            int index = 1;
            while (packageSource.exists(path)) {
                path = importsDir.getFile(title + "(" + index + ").qcm").getAbsolutePath();
                index++;
            }
        }
        // With a provider the path is only proposed: provider.get builds a dialog from the
        // (package, path) pair, and the callback fires only on its positive button. Without a
        // provider the path is passed on at once.
        if (provider != null) {
            // path is reassigned above, so it is copied into an effectively final local that the
            // lambda can capture.
            String targetPath = path;
            ((CommonDialog) provider.get(Pair.create(target, path)))
                    .setOnButtonClickListener((dialog, which) -> notifyOnOk(callback, targetPath, dialog, which));
        } else {
            callback.onComplete(path);
        }
    }

    @Override
    protected void onViewsInitialized() {
        super.onViewsInitialized();
        this.scrollView = (NestedScrollView) this.findViewById(Ids.scrollView);
        // On every scroll, the toolbar play item is hidden while the in-page play button is
        // visible and shown otherwise.
        this.scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Skipped until the options menu exists; `^ true` negates isFooterVisible().
                if (optionsMenu != null)
                    optionsMenu.findItem(Ids.actionPlay).setVisible(isFooterVisible() ^ true);
            }
        });
        // A tap on the mode text reaches onClick, which opens the play menu.
        this.playModeView = (TextView) this.findViewById(Ids.playModeText);
        this.playModeView.setOnClickListener(this);
    }

    /**
     * Records the package in the session and loads its play config. When no onboarding is pending
     * and this settings store has no play mode yet, it animates the mode text to draw attention to
     * it.
     */
    @Override
    protected boolean interceptDisplay(QPackage target, boolean success) {
        QcmMaker.getSessionTracker().trackPackage(target);
        this.packageConfig = this.getPlaySettingsStore().load(target);
        if (!this.onboarding.isPending(this) && this.previewController != null && !this.getPlaySettingsStore().hasPlayMode())
            this.playModeView.setAnimation(AnimationUtils.loadAnimation(this, Anims.attention));
        // checkPackage returns a state at once and can also report through the listener; a result
        // of 2 finishes the previewer, with an invalid-package toast first for states -3 and 6.
        int state = QuizValidator.checkPackage(target, this, new QuizValidator.ResultListener2() {
            @Override
            public void onResult(int state, int result) {
                if (result == 2) {
                    if (state == -3 || state == 6)
                        ToastUtils.makeToastFromResource(PreviewerActivity.this, Strings.invalidPackage, Toast.LENGTH_SHORT).show();
                    PreviewerActivity.this.finish();
                }
            }
        });
        // Rebuilds the menu now that the flags and config are known.
        refreshLayout();
        // The file sync runs only when the check did not return 2, the package is a QcmFile and
        // the read succeeded; when the sync reports an upgrade, refresh() runs and the menu is
        // rebuilt.
        if (state != 2 && target instanceof QcmFile && success)
            QcmFileManager.getInstance().syncFile((QcmFile) target).then(new AsyncTask.PromiseCallback<Boolean>() {
                @Override
                public void onPromise(Boolean upgraded) {
                    if (upgraded) {
                        PreviewerActivity.this.refresh();
                        PreviewerActivity.this.refreshLayout();
                    }
                }
            });
        Uri targetUri = Uri.parse(target.getUriString());
        // Only content URIs are logged here: this app's own file-provider authority counts as a
        // file shortcut open, and otherwise, unless the intent came from a shortcut, a
        // content-provider view may be logged.
        if (Objects.equals(targetUri.getScheme(), "content")) {
            String packageName = this.getPackageName();
            String authority = targetUri.getAuthority();
            if (authority != null && (authority.equals(packageName + ".provider.file"))) {
                tracker.logShortcutOpened("file");
            } else if (!this.getIntent().getBooleanExtra("from_shortcut", false)) {
                // Under scoped storage, a URI the workspace already authorizes is not logged, and
                // a tree URI is logged only when this activity has no parent; without scoped
                // storage every such URI is logged.
                boolean isScoped = QcmMaker.getWorkspaceStorage().isScopedStorage();
                boolean isRootIntent = false;
                if (isScoped) {
                    boolean isTreeIntent =
                            alternatives != null
                                    && alternatives.isSourceAuthorized();

                    if (DocumentUriUtils.isTreeUri(targetUri)) {
                        isRootIntent = !isTreeIntent && this.getParent() == null;
                    } else {
                        isRootIntent = !isTreeIntent;
                    }
                }
                if (!isScoped || isRootIntent) {
                    tracker.logContentProviderView(targetUri);
                }

            } else {
                tracker.logShortcutOpened("file");
            }

        }
        return super.interceptDisplay(target, success);
    }

    /**
     * Caches the package's flags and looks up workspace alternatives for its URI; both feed
     * onCreateOptionsMenu, and the alternatives also feed the logging in interceptDisplay.
     */
    @Override
    protected void onPackageRead(QPackage target) {
        this.supportedFlags = target.getSupportedOperationFlags();
        this.alternatives = QcmMaker.getWorkspaceStorage()
                .findAlternatives(Uri.parse(target.getUriString()));

        Log.d("PreviewerActivity",
                "target=" + target + ", supportedFlags=" + supportedFlags
        );

        Log.d("PreviewerActivity", "alternatives=" + alternatives);
    }

    /**
     * Besides the base dialog, removes the cached package for this URI and reports the URI to the
     * default source.
     */
    @Override
    protected void showErrorDialog(String uri, Throwable e) {
        super.showErrorDialog(uri, e);
        BasePreviewActivity.removeCachedPackage(uri);
        AnalyticsProvider.getDefault().reportError(uri);
    }

    @Override
    protected AsyncTask readPackageAsync(String uriString) {
        Uri uri = Uri.parse(uriString);
        WorkspaceStorage workspaceStorage = QcmMaker.getWorkspaceStorage();

        if (
                PermissionUtils.hasAllFilesAccess(this)
                        && !workspaceStorage.isDocumentTreeOnly()
        ) {
            if (AnalyticsProvider.isLocalUri(uri)) {
                File qpkFile = AnalyticsProvider.toFile(uri);
                if (qpkFile != null && qpkFile.exists()) {
                    uri = Uri.parse("file://" + qpkFile.getAbsolutePath());
                }
            } else if (uri != null && Objects.equals(uri.getScheme(), "content")) {
                // A failing content-to-file lookup is only printed, and the URI is then read
                // unchanged.
                try {
                    File file = DocumentUriUtils.getFileForUri(this, uri);
                    // Content URIs are rewritten only when the file exists and its path ends with
                    // "qcm".
                    if (this.isLocalQcmFile(file)) {
                        uri = Uri.parse("file://" + file.getAbsolutePath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return super.readPackageAsync(uri.toString());
    }

    /**
     * Routes the info button to this activity's onClick.
     */
    @Override
    protected void onPreviewCreated(PackageSummaryView sumView) {
        sumView.infoButton.setOnClickListener(this);
        sumView.actionButton.setOnClickListener(sumView); // its onClick hands the play button to onViewClick
        // Lets links in the package description be followed.
        sumView.descriptionView.setLinksClickable(true);
        super.onPreviewCreated(sumView);
    }

    /**
     * Builds and shows the play-mode popup for the current package. When flag 8 is set, the timer
     * variant is used: with only 8 set, mode 0 is stored and the per-question item hidden; with 8
     * and 1 set, mode 1 is stored and the default item hidden. For example, flags 9 give 9 & 8 = 8
     * and 9 & 1 = 1, so mode 1 is saved.
     */
    public PopupMenu createPlayMenu(View anchor) {
        QPackage target = previewController.getPackage();
        int playModeFlags = PackagePlayConfig.getPlayModeOf(target);
        final PopupMenu playMenu = new PopupMenu(this, anchor);
        if ((playModeFlags & 8) == 8) {
            playMenu.inflate(Menus.playModesWithTimer);
            if (playModeFlags == 8) {
                getPlaySettingsStore().setPlayModeFor(target, 0);
                playMenu.getMenu().findItem(Ids.modePerQuestion).setVisible(false);
            } else if ((playModeFlags & 1) == 1) {
                getPlaySettingsStore().setPlayModeFor(target, 1);
                playMenu.getMenu().findItem(Ids.modeDefault).setVisible(false);
            }
        } else {
            playMenu.inflate(Menus.playModes);
        }

        playMenu.show();
        playMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any item other than per-question maps to mode 0; the choice is logged, then
                // drawn and saved by setPlayMode.
                int playMode = item.getItemId() == Ids.modePerQuestion ? 1 : 0;
                tracker.logPlayModeSet(getPackage(), "preview", playMode);
                setPlayMode(playMode, true);
                return false;
            }
        });

        return playMenu;
    }

    /**
     * Shares the package with default options behind a non-cancelable progress dialog and locked
     * orientation. Success and failure are logged, and a failure also shows a snackbar on the
     * action button.
     */
    protected void downloadAndSave(QPackage qPack) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(Strings.progressMessage));
        dialog.setCancelable(false);
        dialog.show();
        ActivityUtils.lockOrientation(this);

        ShareHelper.shareWithDefaults(
                qPack,
                new ResultCallback<QPackage>() {

                    @Override
                    public void onSuccess(QPackage qPackage) {
                        tracker.logQpShare("PreviewerActivity", qPackage);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        tracker.logQpShareFailed("PreviewerActivity");
                        Snackbar.make(
                                        previewController.actionButton,
                                        Strings.shareFailed,
                                        Snackbar.LENGTH_LONG
                                )
                                .setAction("Action", null)
                                .show();
                    }

                    @Override
                    public void onFinished(boolean success) {
                        // The dialog is cancelled only while the activity is not finishing and the
                        // dialog is still showing; the orientation is released in every case.
                        if (!isFinishing() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        ActivityUtils.unlockOrientation(PreviewerActivity.this);
                    }
                }
        );
    }

    /**
     * Shows the mode's label and icon, updates the duration row and, with saveMode, stores the
     * mode for the package; modes other than 0 and 1 get the default label and icon. packageConfig
     * must already be loaded by interceptDisplay, since it is read here without a check.
     */
    private void setPlayMode(int playMode, boolean saveMode) {
        String displayMode;
        if (playMode == 0) {
            displayMode = getString(Strings.playModeDefault);
            this.playModeView.setText(Strings.playModeDefault);
        } else if (playMode == 1)
            displayMode = this.getString(Strings.playModePerQuestion);
        else
            displayMode = this.getString(Strings.playModeDefault);

        // This runs before the config is updated below, so the comparison is against the
        // previously saved mode; a change clears the default source's cache for the current URI.
        if (playMode != this.packageConfig.getPlayMode()) {
            AnalyticsProvider.getDefault().clearCache(this.getCurrentUriString());
        }

        this.playModeView.setText(displayMode);
        Drawable drawable = this.getResources().getDrawable(playMode == 1 ? Drawables.icPlayModePerQuestion : Drawables.icPlayModeDefault);
        this.playModeView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
        this.updateDurationProperty(playMode);
        // Negative modes are never stored; onSummaryUpdated passes false, so redrawing the saved
        // mode does not save it again.
        if (saveMode && playMode >= 0) {
            this.packageConfig.setPlayMode(playMode);
            this.getPlaySettingsStore().save(previewController.getPackage(), this.packageConfig);
        }

    }

    /**
     * Rewrites the "duration" row for the given mode and does nothing when the row or the summary
     * config is missing. Per-question mode relabels the row as time per question; default mode
     * shows the whole duration.
     */
    private void updateDurationProperty(int playMode) {
        PropertyAdapter adapter = previewController.getAdapter();
        Property property = adapter.findProperty("duration");
        QSummary.Config summaryConfig = previewController.getConfig();
        if (property != null && summaryConfig != null) {
            if (playMode == 1) {
                property.name = getString(Strings.timePerQuestion);
                long timePerQuestion = summaryConfig.getDuration();
                // A duration at or below 0, or at or above 18000000, shows no time limit.
                if (timePerQuestion <= 0 || timePerQuestion >= 18000000L) {
                    property.value = getString(Strings.noTimeLimit);
                } else {
                    // When no per-session question count is set, each question gets the time the
                    // quiz gives it (as set per question in the project viewer, else the whole).
                    if (summaryConfig.getMaxQuestionCountPerSession() > 0) {
                        // Integer division: for example 600000 over 10 questions gives 60000; a
                        // quotient of 0, when the duration is smaller than the count, becomes 1 so
                        // no zero time is shown.
                        timePerQuestion /= summaryConfig.getMaxQuestionCountPerSession();
                        if (timePerQuestion <= 0)
                            timePerQuestion = 1;
                        property.value = ToolKits.timeToString(timePerQuestion);
                    }
                    else
                        property.value = ToolKits.timeToString(Quiz.from(previewController.getPackage()).getTimePerExercise());
                }
            } else {
                // Default mode shows the duration when it lies in [0, 18000000) and otherwise the
                // unlimited label.
                property.value = summaryConfig.getDuration() < 18000000L
                        && summaryConfig.getDuration() >= 0 ? ToolKits.timeToString(summaryConfig.getDuration()) : getString(BaseStrings.unlimited);
                property.name = getString(BaseStrings.duration);
            }

            // Redraws only the row that changed.
            adapter.notifyPropertyChanged(adapter.indexOf(property));
        }

    }

    /**
     * The play button starts the player; the contributors view only logs, with a separate event
     * when the package has no contributors.
     */
    @Override
    public boolean onViewClick(View view, PreviewOptions options, QPackage target) {
        if (view.getId() == Ids.playButton) {
            launchPlayer(target);
        } else if (view.getId() == Ids.contributorsView) {
            if (target.getSummary().getContributorCount() > 0) {
                tracker.logContributorsClick("preview", target);
            } else {
                tracker.logNoContributorsClick(target);
            }
        }
        return false;
    }

    /**
     * In per-question mode, a tap on the duration row shows an explanation dialog and returns
     * true; every other tap is logged and returns false.
     */
    @Override
    public boolean onPropertyIntercept(View view, Property property, int position) {
        QPackageConfig config = packageConfig;
        if (config != null && config.getPlayMode() == 1 && "duration".equals(property.getExtra())) {
            String title = getString(Strings.timePerQuestion) + ": " + property.value;
            String message = getString(Strings.timePerQuestionInfo);
            MessageDialog.showDialogWithButtons(this, Drawables.icTimer, title, message, new String[]{getString(Strings.okAction)}, null);
            return true;
        }
        AnalyticsTracker analyticsTracker = tracker;
        if (analyticsTracker != null) {
            analyticsTracker.logPropertyClick("preview", property.getExtra());
        }
        return false;
    }

    /**
     * The mode text opens the play menu; the info button opens the file-location dialog.
     */
    @Override
    public void onClick(View view) {
        if (view == playModeView) {
            showPlayMenu();
        } else if (this.previewController != null && this.previewController.infoButton == view) {
            FileDialogs.buildFileLocationDialog(this, this.previewController.getPackage());
        }
    }

    /**
     * Intents that are neither VIEW nor SEND load through setContentFromIntent with the default
     * source. For VIEW and SEND, file URIs are resolved to a local file, content URIs use the web
     * default source, and other schemes load like the first case and log a shortcut or web-link
     * open; a URI with no scheme shows a toast and finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.getInstance().subscribe(this.closeListener, "close_self");
        this.tracker = AnalyticsTracker.getInstance(this);
        this.onboarding = OnboardingManager.getInstance();
        Intent intent = this.getIntent();
        // By operator precedence this reads: no action, or an action that is neither VIEW nor
        // SEND.
        if (intent.getAction() == null || !intent.getAction().equals("android.intent.action.VIEW") && !intent.getAction().equals("android.intent.action.SEND")) {
            this.setContentFromIntent(Layouts.activityPreviewer, AnalyticsProvider.getDefault());
        } else {
            // EXTRA_STREAM is the fallback for any VIEW or SEND intent without data.
            Uri intentUri = intent.getData() != null ? intent.getData() : intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (intentUri != null && intentUri.getScheme() != null) {
                String scheme = intentUri.getScheme();
                File localFile;
                switch (scheme) {
                    case "file":
                        localFile = DocumentUriUtils.toLocalFile(this, intentUri);
                        QcmMaker.getSessionTracker().trackFile(localFile);
                        this.initPreview(Layouts.activityPreviewer, AnalyticsProvider.getDefault(), "file://" + localFile.getAbsolutePath() + (localFile.isDirectory() ? "/" : ""));
                        break;
                    case "content":
                        this.initPreview(Layouts.activityPreviewer, AnalyticsProvider.getWebDefault(), intentUri.toString());
                        break;
                    default:
                        this.setContentFromIntent(Layouts.activityPreviewer, AnalyticsProvider.getDefault());
                        if (this.getIntent().getBooleanExtra("from_shortcut", false))
                            this.tracker.logShortcutOpened("http");
                        else if (intentUri.getScheme() != null && intentUri.getScheme().startsWith("http"))
                            this.tracker.logWebLinkView(intentUri);
                }
            } else {
                ToastUtils.makeToastFromResource(this, Strings.invalidUri, Toast.LENGTH_SHORT).show();
                this.finish();
            }
        }

    }

    /**
     * Sets menu visibility from the package URI, the cached operation flags, storage permissions
     * and the workspace alternatives. With no URI, share, delete, details and download are hidden
     * and the other items keep the menu resource defaults.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(Menus.previewer, menu);
        this.optionsMenu = menu;
        String targetUri = previewController.getUriString();
        if (!StringUtils.isEmpty(targetUri)) {
            Uri uri = Uri.parse(targetUri);
            int operationFlags = getSupportedFlags();
            // True for any URI whose scheme is not file, such as content or http; a URI without a
            // scheme gives false.
            boolean hasFileLocation =
                    uri.getScheme() != null
                            && !uri.getScheme().equals("file");
            // Matches authorities that start with this app's package name.
            boolean hasLocalAuthority =
                    uri.getAuthority() != null
                            && uri.getAuthority().startsWith(this.getPackageName());
            boolean hasNetworkLocation =
                    targetUri.startsWith("http://")
                            || targetUri.startsWith("https://");

            boolean liveEditorAllowed = this.allowsLiveEdition();
            boolean appIsLocalStorageManager =
                    PermissionUtils.hasAllFilesAccess(this);
            // The edit flags count only with a package and either no all-files access or a URI
            // whose scheme is file or missing.
            boolean proceedWithWebAlts = getPackage() != null
                    && (
                    !appIsLocalStorageManager
                            || (!hasFileLocation && !hasNetworkLocation)
            );

            // Bit 4 of the operation flags gates canEditQuiz and bit 2 gates canEditSpeqFile.
            boolean canEditQuiz =
                    proceedWithWebAlts && (operationFlags & 4) != 0;

            boolean canEditSpeqFile =
                    proceedWithWebAlts && (operationFlags & 2) != 0;

            WorkspaceStorage.UriAlternatives uriAlternatives = this.alternatives;

            boolean currentScoped;
            boolean currentEditable;
            boolean canAddToWorkspace;

            // Without alternatives, currentScoped falls back to whether a persisted permission
            // exists for the URI, and currentEditable and canAddToWorkspace are false.
            if (uriAlternatives != null) {
                currentScoped = uriAlternatives.isSourceAuthorized();
                currentEditable = uriAlternatives.hasTreeOrDocument();
                canAddToWorkspace = uriAlternatives.hasFileUri();
            } else {
                currentScoped = PermissionUtils.hasPersistedAccess(this, uri);
                currentEditable = false;
                canAddToWorkspace = false;
            }
            // True only when live edition is allowed and canEditSpeqFile holds.
            boolean isLocalEditingDisallowed =
                    liveEditorAllowed
                            && canEditSpeqFile;

            boolean isDocumentUri = DocumentsContract.isDocumentUri(this, uri);
            // A document URI counts as a SAF document when it can be added to the workspace or its
            // permission can be persisted; a writable one also sets sourceDocumentEditable.
            boolean hasSafDocument =
                    isDocumentUri
                            && (canAddToWorkspace || DocumentUriUtils.isPersistable(this, uri));
            boolean sourceDocumentEditable = hasSafDocument
                    && DocumentUriUtils.isWritable(uri);

            boolean fromShortcut =
                    this.getIntent() != null
                            && this.getIntent().getBooleanExtra("from_shortcut", false);

            // A document URI that is neither a SAF document nor scoped hides the details item.
            boolean unreachableDocument = isDocumentUri && !hasSafDocument && !currentScoped;

            // The open item is hidden only when all of these hold: isLocalEditingDisallowed, not a
            // web URI, a file or scheme-less URI or own authority or SAF document, and
            // currentScoped.
            boolean allowsEditViewMenu = !(isLocalEditingDisallowed
                    && !hasNetworkLocation
                    && (!hasFileLocation || hasLocalAuthority || hasSafDocument)
                    && currentScoped);

            menu.findItem(Ids.actionShare).setVisible(!hasNetworkLocation);
            menu.findItem(Ids.actionOpen).setVisible(allowsEditViewMenu);
            // Delete shows when quiz editing is allowed or the URI has a file scheme or none; for
            // non-file URIs that are not SAF documents it is also promoted to the action bar when
            // there is room.
            menu.findItem(Ids.actionDelete).setVisible(canEditQuiz || !hasFileLocation && !hasNetworkLocation);
            if (hasFileLocation && !hasSafDocument) {
                menu.findItem(Ids.actionDelete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            menu.findItem(Ids.actionDownload).setVisible(hasNetworkLocation);
            menu.findItem(Ids.actionMove).setVisible(!hasNetworkLocation);
            menu.findItem(Ids.actionImport).setVisible(!liveEditorAllowed && !hasNetworkLocation);
            // Details shows only for reachable documents not opened from a shortcut or through
            // this app's authority, and then only for web URIs, non-SAF sources or packages
            // without flag 4.
            menu.findItem(Ids.actionDetails).setVisible(
                    !unreachableDocument
                            && !fromShortcut
                            && !hasLocalAuthority
                            && (!hasSafDocument || !canEditQuiz || hasNetworkLocation)
            );
            menu.findItem(Ids.actionLiveEdit).setVisible(liveEditorAllowed);
            // The live-edit icon reflects whether canEditSpeqFile holds.
            menu.findItem(Ids.actionLiveEdit).setIcon(
                    canEditSpeqFile
                            ? Drawables.icEditable
                            : Drawables.icReadOnly
            );
            menu.findItem(Ids.actionEdit).setVisible(isLocalEditingDisallowed);
            menu.findItem(Ids.actionOpenProject).setVisible(isLocalEditingDisallowed);
            boolean isScoped = QcmMaker.getWorkspaceStorage().isScopedStorage();

            // Move, add-to-workspace and move-and-open are reconsidered only when the open item is
            // shown, editing is possible (isLocalEditingDisallowed with flag 2, or an editable
            // alternative under scoped storage) and the workspace is accessible. Otherwise the
            // last two are hidden and move keeps the visibility set above.
            if ((
                    allowsEditViewMenu
                            && ((isLocalEditingDisallowed && canEditSpeqFile)
                            || (currentEditable && isScoped))
            )
                    && QcmMaker.getWorkspaceStorage().hasWorkspaceAccess()
            ) {

                // A bookmark target is one whose workspace alternative differs from the URI being
                // shown; move is hidden for it and whenever the alternative has a file URI.
                boolean isBookmarkUriTarget = this.alternatives != null && !Objects.equals(
                        getCurrentUriString(),
                        this.alternatives.getUri().toString()
                );

                menu.findItem(Ids.actionMove).setVisible(!isBookmarkUriTarget && !canAddToWorkspace);
                // Add-to-workspace needs scoped storage, a source that can be added or written,
                // and no all-files access; move-and-open needs the same source plus
                // canEditSpeqFile.
                menu.findItem(Ids.actionAddToWorkspace).setVisible(isScoped && (canAddToWorkspace || sourceDocumentEditable) && !appIsLocalStorageManager);
                menu.findItem(Ids.actionMoveAndOpen).setVisible(isScoped && (canAddToWorkspace || sourceDocumentEditable) && canEditSpeqFile);

            } else {
                menu.findItem(Ids.actionAddToWorkspace).setVisible(false);
                menu.findItem(Ids.actionMoveAndOpen).setVisible(false);
            }

        } else {
            menu.findItem(Ids.actionShare).setVisible(false);
            menu.findItem(Ids.actionDelete).setVisible(false);
            menu.findItem(Ids.actionDetails).setVisible(false);
            menu.findItem(Ids.actionDownload).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Unsubscribes the same listener instance, detaches onboarding when it was created, and
     * refreshes the preview controller.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Analytics.getInstance().unsubscribe(this.closeListener);
        if (this.onboarding != null)
            this.onboarding.detach(this);

        if (this.previewController != null)
            this.previewController.refreshAll();
    }

    /**
     * Dispatches menu actions; several are wrapped in a Runnable so the same step can run at once
     * or be handed to a permission dialog, and every path ends in the base handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Ids.actionDelete) {
            // Once the package is deleted, the previewer closes.
            PackageDeleteDialog.show(this, this.previewController.getPackage(), result -> finishIfConfirmed((DialogResult) result));
        } else if (item.getItemId() == Ids.actionShare) {
            this.downloadAndSave(this.previewController.getPackage());
        } else {
            Runnable r;
            if (item.getItemId() == Ids.actionAddToWorkspace) {
                Intent intentSource = getIntent();
                int flags = intentSource.getFlags();
                // Each grant check uses (flags & F) == F, so it is true only when that grant bit
                // is set on the launching intent.
                boolean readRequested = (flags & Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        ==
                        Intent.FLAG_GRANT_READ_URI_PERMISSION;


                boolean writeRequested = (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        ==
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                ;

                boolean persistRequested = (flags & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                        ==
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;

                // True only when flag 2 is set in the operation flags.
                boolean isWebpage = hasOperationFlag(2);

                r = () -> showAddToWorkspaceDialog();
                // The persist-permission dialog appears only when flag 2 is set and all three
                // grants were requested; its answer goes to runAfterConfirm, which reloads or
                // falls back to r.
                if (isWebpage && readRequested && writeRequested && persistRequested) {
                    FileDialogs.buildPersistPermissionDialog(
                            this,
                            getPackage(),
                            granted -> runAfterConfirm(r, (Boolean) granted)
                    );
                } else {
                    r.run();
                }
            } else {
                // Move and move-and-open share one path; requestOpenDialog chooses which follow-up
                // PackageMoveCallback runs.
                if (item.getItemId() == Ids.actionMove || item.getItemId() == Ids.actionMoveAndOpen) {
                    boolean requestOpenDialog = item.getItemId() == Ids.actionMoveAndOpen;
                    QPackage target = previewController.getPackage();
                    WorkspaceStorage workspaceStorage = QcmMaker.getWorkspaceStorage();
                    r = () -> openQcmPackage(target, requestOpenDialog);
                    // In single-workspace mode without workspace access, r is handed to the
                    // permission dialog; otherwise it runs at once.
                    if (workspaceStorage.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE
                            && !workspaceStorage.hasWorkspaceAccess()) {
                        FileDialogs.buildPermissionDialog(this, r);
                    } else r.run();
                } else if (
                        item.getItemId() == Ids.actionOpenProject
                                || item.getItemId() == Ids.actionOpen
                                || item.getItemId() == Ids.actionEdit
                                || (
                                (this.getSupportedFlags() & 2) == 0
                                        && item.getItemId() == Ids.actionLiveEdit
                        )
                ) {
                    QPackage target = previewController.getPackage();
                    EditorBuilder editorConfig =
                            QcmMaker.getInstance().createEditorBuilder()
                                    .withPackage(target);

                    // The edit item opens the editor; the other three items open the project
                    // viewer.
                    if (item.getItemId() == Ids.actionEdit) {
                        editorConfig.withActivity(EditorActivity.class);
                    } else editorConfig.withActivity(ProjectViewerActivity.class);

                    // The editor starts first; a dialog that ignores outside taps then tracks its
                    // handle through PromiseDialogHelper, and cancelling that dialog cancels the
                    // handle.
                    EditorBuilder.EditorHandle editorHandle = editorConfig.start(this);
                    CommonDialog dialog =
                            Dialogs.createDefaultDialog()
                                    .setCancelableOnTouchOutside(false);

                    dialog.addCancelListener(canceledDialog -> cancelOnDismiss(editorHandle, canceledDialog));

                    ButtonSpec waitTask = new ButtonSpec(new DialogProgress(dialog), null, 500L);
                    PromiseDialogHelper.fromTask(this, editorHandle, waitTask);

                } else if (item.getItemId() == Ids.actionImport) {
                    QPackage target = previewController.getPackage();
                    WorkspaceStorage workspaceStorage = QcmMaker.getWorkspaceStorage();
                    // Scoped storage exports and opens the copy; otherwise the importer runs, in
                    // both cases behind the same permission check as move.
                    r = () -> addToWorkspaceOrOpen(workspaceStorage, target);
                    if (workspaceStorage.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE
                            && !workspaceStorage.hasWorkspaceAccess()) {
                        FileDialogs.buildPermissionDialog(
                                this,
                                r
                        );
                    } else r.run();

                } else if (item.getItemId() == Ids.actionPlay) {
                    launchPlayer(previewController.getPackage());
                } else if (item.getItemId() == Ids.actionDownload) {
                    // Download runs only for URIs whose scheme contains "http", which matches both
                    // http and https.
                    URI target = QFileUtils.createURI(previewController.getUriString());
                    if (target != null
                            && target.getScheme() != null
                            && target.getScheme().contains("http")) {
                        downloadToOpen();
                    }
                } else if (item.getItemId() == Ids.actionDetails) {
                    ImageLoader widthAdapter = previewController.getWidthAdapter();
                    PackageSummaryView summaryView = previewController;
                    FileDialogs.confirmSummaryAction(
                            "previewer",
                            this,
                            widthAdapter,
                            summaryView.actionButton,
                            summaryView.getPackage()
                    );
                }


            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Under scoped storage, picks a free path with no confirmation dialog (null provider), exports
     * there and opens the copy in the project viewer. Otherwise the importer runs and
     * confirmProjectOpen offers to open the resulting project.
     */
    private void addToWorkspaceOrOpen(WorkspaceStorage workspaceStorage, QPackage target) {
        if (workspaceStorage.isScopedStorage()) {
            resolveTargetFile(target, null, targetPath -> exportAndOpen(target, (String) targetPath));
        } else {
            PackageImporter.launchImport(
                    "PreviewerActivity",
                    this,
                    target,
                    values -> confirmProjectOpen((QProject) values)
            );
        }
    }

    /**
     * Finishes only when the delete dialog reports a confirmation.
     */
    private void finishIfConfirmed(DialogResult result) {
        if (result.isConfirmed()) {
            finish();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Asks the preview controller to rebind when the activity comes back after being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (previewController != null)
            previewController.notifyBound();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Returns the cached flags when they are non-zero.
     */
    public int getSupportedFlags() {
        return resolveSupportedFlags(true);
    }

    /**
     * With allowCache and a non-zero cache, the cached value is returned; otherwise the flags are
     * read from the current package, or are 0 without one. A package whose flags really are 0 is
     * therefore read again on every call.
     */
    public int resolveSupportedFlags(boolean allowCache) {
        if (allowCache && this.supportedFlags != 0) {
            return this.supportedFlags;
        } else {
            this.supportedFlags = previewController != null
                    && previewController.getPackage() != null
                    ? previewController.getPackage().getSupportedOperationFlags()
                    : 0;

            return this.supportedFlags;
        }
    }

    /**
     * Fills the title, action label and rows from the summary and hides rows that have nothing to
     * show. It then redraws the saved play mode without saving it and starts the preview
     * onboarding.
     */
    @Override
    public void onSummaryUpdated(View view, PreviewOptions options, QPackage target) {
        QSummary summary = target.getSummary();
        String newTitle = summary.getTitle();
        setTitle(IconUtils.formatTitle(newTitle));
        this.collapsingToolbar.setTitle(newTitle);
        this.previewController.actionButton.setText(this.getString(Strings.actionLabel).toUpperCase());

        if (DeviceUtils.isTablet(this)) {
            // On tablets the info button shows the updated-at label followed by the date in
            // yyyy/MM/dd HH:mm.
            String desc = this.getString(Strings.updatedAt) + " " + DateFormatter.format(dateFormat, summary.getUpdatedAt(), summary.getUpdatedAt());
            this.previewController.infoButton.setText(desc);
        }

        if (StringUtils.isEmpty(summary.getDescription())) {
            view.findViewById(Ids.descriptionRow).setVisibility(View.GONE);
        }

        QSummary.Config summaryConfig = summary.getConfig();
        // With no rating policy, auto-correction takes over the rating row's text and icon; when
        // there is neither, the row is hidden.
        if (summaryConfig.getRatingPolicyDefinition() == null) {
            if (summaryConfig.isAutoCorrectionEnable()) {
                this.previewController.levelView.setText(Strings.autoCorrection);
                this.previewController.ratingIcon.setImageResource(Drawables.icAutoCorrection);
            } else {
                view.findViewById(Ids.ratingRow).setVisibility(View.GONE);
            }
        }

        if (summary.getSubject() == null || StringUtils.isEmpty(summary.getSubject().getTitle())) {
            view.findViewById(Ids.subjectRow).setVisibility(View.GONE);
        }

        if (summary.getLevel() == null || StringUtils.isEmpty(summary.getLevel().getTitle())) {
            view.findViewById(Ids.levelRow).setVisibility(View.GONE);
        }

        if (this.packageConfig != null)
            this.setPlayMode(this.packageConfig.getPlayMode(), false);

        // When onboarding starts, external-open tracking waits for it to finish and then 800 more
        // milliseconds; when it does not start, tracking runs at once.
        if (this.onboarding != null
                && !this.onboarding.startOnboarding(
                this,
                "preview",
                "overview",
                false,
                new Object[]{target},
                new OnboardingStep.Listener() {
                    @Override
                    public void onOnboardingFinished(OnboardingStep step, int status, PayLoad result) {
                        PreviewerActivity.this.trackOpenDelayed(target, 800);
                    }

                    @Override
                    public void onOnboardingStarted(OnboardingStep step) {

                    }

                    @Override
                    public void onPrepare(OnboardingStep step) {

                    }

                    @Override
                    public void onPrepared(OnboardingStep step) {

                    }
                })
        ) {
            this.trackExternalOpen(target);
        }

    }

    /**
     * Defaults to true in single-workspace mode with flag 2, or when the source URI lies inside
     * app storage; an "allows_live_edition" intent extra overrides that default.
     */
    public boolean allowsLiveEdition() {
        boolean appScopedSource = (
                (
                        QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE
                                && (this.getSupportedFlags() & 2) != 0
                )
                        || DocumentUriUtils.isInsideAppStorage(this, this.getSourceUri())
        );
        return this.getIntent().getBooleanExtra("allows_live_edition", appScopedSource);
    }

    /**
     * True only when every bit of flag is set; for example, flags 6 with flag 2 give 6 & 2 = 2, so
     * the result is true.
     */
    public boolean hasOperationFlag(int flag) {
        return (getSupportedFlags() & flag) == flag;
    }

    /**
     * Clears the flag cache and the cached package for the current URI. When the first argument is
     * a different URI, it switches currentUri to it, drops the alternatives that belonged to the
     * old URI and removes that URI's cache entry as well. After the reload succeeds, the intent is
     * repointed at the loaded package; with no arguments the current URI is reloaded.
     */
    @Override
    public Task2 createTask(Object... args) {
        supportedFlags = 0;
        BasePreviewActivity.removeCachedPackage(currentUri);
        // Only the first argument is read, as a string.
        EventArgs eventArgs = new PayLoad(args);
        if (eventArgs.length() > 0) {
            String target = eventArgs.getStringVariable(0);
            if (target != null && !(target.equals(currentUri))) {
                this.alternatives = null;
                currentUri = target;
                BasePreviewActivity.removeCachedPackage(target);
            }
        }

        return this.reload()
                .onSuccess(target -> setIntentUri((QPackage) target));
    }

    /**
     * Measures the play button against the root view's hit rectangle; getLocalVisibleRect returns
     * true while any part of the button is on screen.
     */
    private boolean isFooterVisible() {
        Rect scrollBounds = new Rect();
        View footer = findViewById(Ids.playButton);
        footer.getRootView().getHitRect(scrollBounds);
        return footer.getLocalVisibleRect(scrollBounds) == true;
    }

    /**
     * Needs all-files access and an existing file whose path ends with "qcm"; a null file gives
     * false.
     */
    private boolean isLocalQcmFile(File file) {
        return PermissionUtils.hasAllFilesAccess(this)
                && file != null
                && file.exists()
                && file.getAbsolutePath().endsWith("qcm");
    }

    /**
     * Handles the "close_self" event: finishes only when the first argument is this class and the
     * activity is not already finishing.
     */
    private boolean onCloseSelf(String event, EventArgs args) {
        Class<?> sender = args.getVariable(0, Class.class);
        if (sender == PreviewerActivity.class && !isFinishing()) {
            this.finish();
        }
        return false;
    }

    /**
     * Exports a copy that is not a bookmark target, then opens that copy in the project viewer.
     */
    private void exportAndOpen(QPackage target, String targetPath) {
        exportPackage(
                target,
                targetPath,
                false,
                moved -> startProjectViewer(target, (QPackage) moved)
        );
    }

    /**
     * Reports open events to onboarding: nothing for URIs without a scheme or with this app's
     * authority, network_open for schemes containing "http", and content_provider_open for content
     * URIs that DocumentUriUtils does not count as external.
     */
    private void trackExternalOpen(QPackage target) {
        URI targetUri = QFileUtils.createURI(target.getUriString());
        if (targetUri != null && targetUri.getScheme() != null) {
            if (targetUri.getAuthority() != null
                    && targetUri.getAuthority().startsWith(getPackageName())
            ) {
                return;
            }

            if (targetUri.getScheme().contains("http")) {
                this.onboarding.trackEvent(this, "preview", "network_open", false, target);
            } else if (targetUri.getScheme().equals("content")
                    && !DocumentUriUtils.isExternalUri(target.getUriString())
            ) {
                this.onboarding.trackEvent(this, "preview", "content_provider_open", false, target);
            }

        }
    }

    /**
     * Posting through the scroll view runs the tracking on the UI thread after delay milliseconds.
     */
    private void trackOpenDelayed(QPackage target, int delay) {
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                trackExternalOpen(target);
            }
        }, delay);
    }

    /**
     * Online, it starts the download activity for the web URI, shows a toast and logs the preview;
     * offline, it shows a no-network dialog and starts nothing.
     */
    private void downloadToOpen() {
        if (NetworkUtils.isOnline(this)) {
            DownloadToOpenActivity.download(this, Uri.parse(previewController.getUriString()));
            ToastUtils.makeToastFromResource(
                    this,
                    Strings.downloadStarted,
                    Toast.LENGTH_SHORT
            ).show();

            tracker.logWebPreview(previewController.getPackage());
        } else {
            MessageDialog.showDialog(
                    this,
                    Drawables.icNoNetwork,
                    this.getString(Strings.noNetworkTitle),
                    getString(Strings.noNetworkMessage)
            );
        }
    }

    /**
     * Looks up the store by the current settings name on each call.
     */
    private PackagePlayConfig.PlayConfigAccess getPlaySettingsStore() {
        return QcmMaker.getPlaySettings(getPlaySettingsName());
    }

    /**
     * The intent extra names the settings store; when it is missing or empty a fixed name is used,
     * so launches without the extra share one store.
     */
    private String getPlaySettingsName() {
        String settings = this.getIntent().getStringExtra("play_setting_configurator_name");
        if (StringUtils.isEmpty(settings))
            settings = "play_settings_configurator_storage_latest";

        return settings;
    }

    /**
     * The package was checked or upgraded: the menu, which depends on its flags, is made again.
     */
    void refreshLayout() {
        // invalidateOptionsMenu makes the system call onCreateOptionsMenu again, which recomputes
        // every visibility from the current flags.
        invalidateOptionsMenu();
    }

    /**
     * The uri the package was opened from.
     */
    public Uri getSourceUri() {
        // Used by allowsLiveEdition to check whether the package lies inside app storage.
        return getCurrentUri();
    }
}
