/*
 * Imports a quiz package into the project list through a chain of dialogs. launchImport checks
 * access, then startImporter builds a one-off instance that holds the activity, callback and
 * source name. checkAndImport picks a route: a permission dialog, a password dialog, or straight
 * on. Every route reaches askNameAndImport, which asks for a new title only when the name clashes.
 * importWithName waits on the analytics event, importForEngine may add a compatibility dialog, and
 * startImport runs the import behind a progress dialog and an activity lock, then logs it and
 * hands the project to the callback.
 */
package app.analytics;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import async.AsyncTask;
import app.cache.DeferredPromise;
import app.events.Analytics;
import app.text.ClickableLinkMovement;
import app.core.AnalyticsProvider;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialogs.FileDialogs;
import app.dialogs.MessageDialog;
import app.dialogs.RenameDialog;
import app.promise.CompletionCallback;
import app.promise.Task2;
import app.resources.ResIdsBlockE;
import app.resources.ResourceIds;
import app.dialog.DialogFactory;
import app.util.ActivityLocks;
import utils.IconUtils;
import utils.StringUtils;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.security.SecurityManager;

import java.util.Arrays;

public class PackageImporter {
    /**
     * Receives the imported QProject on success. When it is null, the success is only logged.
     */
    CompletionCallback callback;
    /**
     * Source name passed to the import log; it comes from launchImport's srcCtx.
     */
    String targetName;
    /**
     * Hosts every dialog. Results and cleanup act only while it is not finishing.
     */
    FragmentActivity activity;

    /**
     * Event key passed to Analytics.dispatch before each import.
     */
    public static String importActionKey = "import_to_editor";

    /**
     * Instances come only from startImporter, which fills the fields before any dialog runs.
     */
    private PackageImporter() {
    }

    /**
     * Only in DUAL workspace mode does a package flagged compat_bt_3_and_lower go through the
     * compatibility dialog first. Every other case imports at once.
     */
    private void importForEngine(final QPackage qPackage, String title, String password, int mode) {
        if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL) {
            String[] compatFlags = CompatQuizHelper.getCompatFlags(qPackage);
            if (compatFlags.length != 0 && Arrays.asList(compatFlags).contains("compat_bt_3_and_lower")) {
                showLinkDialogAndImport(qPackage, title, password, mode);
                return;
            }
        }

        startImport(qPackage, title, password, mode);
    }

    /**
     * Passes a null title when the package title is free, so the import keeps its own name, and
     * startImport then logs isEmpty(title) as true. On a clash the rename dialog supplies a
     * normalized new name.
     */
    private void askNameAndImport(final QPackage qPackage, final String password, final int mode) {
        String name = qPackage.getSummary().getTitle();
        boolean isNameCollision = false;


        if (AnalyticsProvider.getProjectManager().existsWithTitle(name)) {
            isNameCollision = true;
        }

        if (!isNameCollision) {
            importWithName(qPackage, null, password, mode);
        } else {
            RenameDialog.show(activity, qPackage, new RenameDialog.OnNameChosenListener() {
                @Override
                public void onNameChosen(String newName) {
                    newName = IconUtils.normalize(newName);
                    importWithName(qPackage, newName, password, mode);
                }
            });
        }
    }

    /**
     * Shows a non-cancelable progress dialog and locks the activity before starting. It returns
     * the promise so that registerProject can chain onto the resulting project.
     */
    private AsyncTask startImport(final QPackage qPackage, final String title, final String password, final int mode) {
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(activity.getString(ResourceIds.message_importing));
        progress.setCancelable(false);
        progress.show();

        ActivityLocks.lock(activity);

        return AnalyticsProvider.getImporter().importPackage(qPackage, title, password, mode).then(new AsyncTask.PromiseCallback<QProject>() {
            @Override
            public void onPromise(QProject qProject) {
                // Logging runs even if the activity has finished since the import began; the
                // metadata sync and the callback do not.
                AnalyticsTracker.getInstance(activity).logImport(targetName, qPackage, StringUtils.isEmpty(title));

                if (activity != null && !activity.isFinishing()) {
                    ((QcmMaker) AnalyticsProvider.getComponent(QcmMaker.class)).syncPackageMetadata(qPackage);
                    if (callback != null) {
                        callback.onComplete(qProject);
                    }
                }

            }
        }).catchError(new AsyncTask.PromiseCallback<Throwable>() {
            @Override
            public void onPromise(Throwable throwable) {
                // A failure shows an error naming the package title, but only while the activity
                // is alive.
                if (activity != null && !activity.isFinishing()) {
                    MessageDialog.showDialog(activity, ResIdsBlockE.ic_import_error, activity.getString(ResourceIds.title_import_failed),
                            String.format(activity.getString(ResourceIds.message_import_failed), qPackage.getSummary().getTitle()));
                }
            }
        }).anyway(new AsyncTask.PromiseCallback<AsyncTask>() {
            @Override
            public void onPromise(AsyncTask asyncTask) {

                // Runs after either outcome to close the progress dialog and release the activity
                // lock, as long as the activity is still alive.
                if (activity != null && !activity.isFinishing()) {
                    Dialog dialog = progress;
                    if (dialog != null && dialog.isShowing())
                        dialog.cancel();

                    if (activity != null)
                        ActivityLocks.unlock(activity);
                }
            }
        });
    }

    /**
     * Builds the instance for a single import and starts the permission and password checks.
     */
    private static void startImporter(CompletionCallback completion, FragmentActivity sourceCtx, String name, QPackage pack, QuizValidator.CheckState state) {
        PackageImporter importer = new PackageImporter();
        importer.callback = completion;
        importer.activity = sourceCtx;
        importer.targetName = name;
        importer.checkAndImport(pack);
    }

    /**
     * Once the import resolves, reports the project to the network client with the user's
     * compatibility choice. A null task is ignored.
     */
    private void registerProject(AsyncTask task, final int mode) {
        if (task == null) {
            return;
        }
        task.then(new AsyncTask.PromiseCallback<QProject>() {
            @Override
            public void onPromise(QProject project) {
                QcmMaker.getNetworkClient().registerImport(mode, project);
            }
        });
    }

    /**
     * If dispatch returns true, the import goes ahead at once. Otherwise it runs only when a
     * handler resolves eventPromise.
     */
    private void importWithName(final QPackage qPackage, final String title, final String password, final int mode) {
        DeferredPromise<Void> eventPromise = new DeferredPromise<>();
        if (Analytics.getInstance().dispatch(importActionKey, eventPromise, qPackage, title, password, mode)) {
            importForEngine(qPackage, title, password, mode);
        } else {
            eventPromise.then(new Task2.TaskHost<Void>() {
                @Override
                public void onPromise(Void var) {
                    importForEngine(qPackage, title, password, mode);
                }
            });
        }
    }

    /**
     * Both buttons start the import. The choice only changes the action code sent to the network
     * client: the positive button gives ACTION_ACCEPT and any other button gives ACTION_DECLINE.
     */
    private void showLinkDialogAndImport(final QPackage qPackage, final String title, final String password, final int mode) {

        final CommonDialog dialog = Dialogs.createMessageDialog(activity, ResIdsBlockE.ic_compat_warning,
                activity.getString(ResourceIds.title_compatibility),
                activity.getString(ResourceIds.message_compatibility_notice)
                        + "<br/><br/>" + activity.getString(ResourceIds.message_compatibility_choice),
                new String[]{activity.getString(ResourceIds.compat_option_positive),
                        activity.getString(ResourceIds.compat_option_negative)}
                , new CommonDialog.ButtonClickListener() {
                    @Override
                    public void onClick(CommonDialog dialog, int which) {
                        int action = which == DialogInterface.BUTTON_POSITIVE ? DialogFactory.ACTION_ACCEPT
                                : DialogFactory.ACTION_DECLINE;
                        registerProject(startImport(qPackage, title, password, mode), action);
                    }
                });

        dialog.setLinkListener(new ClickableLinkMovement.LinkClickListener() {
            @Override
            public void onLinkClicked(String key, ClickableLinkMovement.LinkInfo linkInfo, String link) {
                // A link containing build_tools opens a dialog showing the package's build tools
                // version; any other link goes to the router.
                if (link != null && link.contains("build_tools")) {
                    String version = activity.getString(ResourceIds.label_build_tools_version) + " : ("
                            + qPackage.getSummary().getConfig().getBuildToolsVersion() + ")";
                    String hint = activity.getString(ResourceIds.message_build_tools_hint);
                    MessageDialog.showDialogWithButtons(activity, ResIdsBlockE.ic_build_tools, version, hint, new String[]{activity.getString(ResourceIds.action_ok)}, null);
                } else
                    QcmMaker.getRouter().openLink(activity, link);

            }

            @Override
            public void onLongClick(String key) {

            }
        });
    }

    /**
     * Whatever choice the dialog reports, checkAndImport runs again, so the permission or password
     * dialog appears once more.
     */
    private void showPermissionError(final FragmentActivity activity, final QPackage qPackage) {
        MessageDialog.showDialogWithButtons(activity, ResIdsBlockE.ic_permission_error,
                activity.getString(ResourceIds.title_permission_denied),
                activity.getString(ResourceIds.message_permission_denied),
                new String[]{activity.getString(ResourceIds.action_ok)},
                new CompletionCallback<Integer>() {
                    @Override
                    public void onComplete(Integer choice) {
                        checkAndImport(qPackage);
                    }
                });
    }

    /**
     * Passes mode 3 after the permission dialog, 2 after the password dialog, and 0 when neither
     * is needed. dr.first carries the entered password; dr.second true lets the import go on, and
     * false shows the permission error.
     */
    private void checkAndImport(final QPackage qPackage) {


        if (!qPackage.getSummary().isUserHasPermission(SecurityManager.PERMISSION_ALL)) {
            FileDialogs.buildPackageDialog(activity, qPackage, new CompletionCallback<Pair<String, Boolean>>() {
                @Override
                public void onComplete(Pair<String, Boolean> dr) {
                    if (dr.second) {
                        // An exception while asking for a name also falls back to the permission
                        // error.
                        try {
                            askNameAndImport(qPackage, dr.first, 3);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showPermissionError(activity, qPackage);
                        }
                    } else {
                        showPermissionError(activity, qPackage);
                    }
                }
            });

        } else if (!Quasatro.isEncryptionProtectionOpened(qPackage)) {

            FileDialogs.createPasswordDialog(activity, qPackage, new CompletionCallback<Pair<String, Boolean>>() {
                @Override
                public void onComplete(Pair<String, Boolean> dr) {
                    if (dr.second) {
                        try {
                            askNameAndImport(qPackage, dr.first, 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showPermissionError(activity, qPackage);
                        }
                    } else {
                        showPermissionError(activity, qPackage);
                    }
                }
            });

        } else {

            askNameAndImport(qPackage, null, 0);
        }
    }

    /**
     * The import starts only after QuizValidator.checkAccess calls back for IMPORT access.
     */
    public static final void launchImport(final String srcCtx, final FragmentActivity sourceCtx,
                                          final QPackage pack,
                                          final CompletionCallback completion) {
        QuizValidator.checkAccess(sourceCtx, QcmMaker.AccessMode.IMPORT, pack, input -> {
            startImporter(completion, sourceCtx, srcCtx, pack, (QuizValidator.CheckState) input);
        });
    }
}
