package app.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.quizzer.core.R;

import app.bootstrap.WorkspaceStorage;
import app.cache.ButtonSpec;
import app.cache.DateFormatter;
import app.cache.ImmediatePromise;
import app.cache.PermissionUtils;
import app.core.AnalyticsProvider;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.dialog.InputDialog;
import app.events.Analytics;
import app.image.ImageLoader;
import app.promise.CompletionCallback;
import app.promise.Task2;
import utils.StringUtils;

import java.io.File;

/**
 * The dialogs about a quiz file and the storage that holds it: its details, location and dates,
 * its passwords, renaming, export and compatibility, adding or moving it to the workspace, and
 * the storage and notification permissions. The builders of Dialogs (the password dialogs) are
 * FileDialogs' too. Each builder shows its dialog and returns it.
 */
public class FileDialogs extends Dialogs {

    static final int REQUEST_NOTIFICATIONS = 1301;

    // ---- the file ----

    /** Saves a copy of the file under a name the user gives (QcmSaveDialog2). */
    public static CommonDialog buildFileActionDialog(FragmentActivity activity, QcmFile file, BaseQcmDialog.Callback callback) {
        return QcmSaveDialog2.newInstance(activity, file, callback);
    }

    /** The file's details: title, location, size and dates. The callback gets the button pressed. */
    public static CommonDialog buildFileDialog(FragmentActivity activity, QcmFile file, CompletionCallback callback) {
        String message = StringUtils.escapeHtml(StringUtils.orEmpty(file.getTitle())) + "<br/><br/>"
                + activity.getString(R.string.message_file_location, locationOf(file)) + "<br/>"
                + activity.getString(R.string.file_dialogs_size, Formatter.formatShortFileSize(activity, Math.max(0, file.length()))) + "<br/>"
                + datesOf(activity, file);
        return MessageDialog.show(activity, R.drawable.ic_info, activity.getString(R.string.file_dialogs_info_title), message,
                new String[]{activity.getString(R.string.action_ok)}, callback).setHtmlEnabled(true);
    }

    /** Where the file is; it can be copied to the clipboard. */
    public static CommonDialog buildFileLocationDialog(final FragmentActivity activity, QPackage qPackage) {
        final String location = locationOf(qPackage);
        return MessageDialog.show(activity, R.drawable.ic_save_location, activity.getString(R.string.copy_location_title),
                activity.getString(R.string.message_file_location, location),
                new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.copy_location_button)},
                which -> {
                    if (Integer.valueOf(DialogInterface.BUTTON_NEGATIVE).equals(which)) {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null)
                            clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.copy_location_title), location));
                    }
                });
    }

    /** When the quiz was created and last updated. */
    public static CommonDialog buildDatesDialog(FragmentActivity activity, QPackage qPackage) {
        return MessageDialog.show(activity, R.drawable.ic_time, activity.getString(R.string.file_dialogs_dates_title), datesOf(activity, qPackage),
                new String[]{activity.getString(R.string.action_ok)}, null).setHtmlEnabled(true);
    }

    /** The details of the package whose summary is shown (the file's details for a quiz file). */
    public static CommonDialog confirmSummaryAction(String origin, FragmentActivity activity, Object widthAdapter, View anchor, QPackage qPackage) {
        Analytics.getInstance().dispatch("summary_details", origin, qPackage);
        if (qPackage instanceof QcmFile)
            return buildFileDialog(activity, (QcmFile) qPackage, null);
        return buildFileLocationDialog(activity, qPackage);
    }

    /** A quiz without question cannot be played: the user is offered to delete it. */
    public static CommonDialog buildRemoveConfirmDialog(FragmentActivity activity, QPackage qPackage, String origin) {
        Analytics.getInstance().dispatch("remove_empty_package", origin, qPackage);
        CommonDialog dialog = PackageDeleteDialog.newDialogForPackage(activity, qPackage, null);
        dialog.setMessage(activity.getString(R.string.file_dialogs_remove_empty_message, titleOf(qPackage)));
        return dialog;
    }

    /** The quiz has no question yet. */
    public static CommonDialog showNoQuestionDialog(FragmentActivity activity, QcmFile file, String origin) {
        Analytics.getInstance().dispatch("no_question_notice", origin, file);
        return MessageDialog.show(activity, R.drawable.ic_empty, activity.getString(R.string.file_dialogs_no_question_title),
                activity.getString(R.string.file_dialogs_no_question_message, titleOf(file)), new String[]{activity.getString(R.string.action_ok)}, null);
    }

    public static CommonDialog showRenameDialog(FragmentActivity activity, QcmFile file, RenameQuizDialog.RenameCallback callback) {
        return RenameQuizDialog.newInstance(activity, file, callback);
    }

    /** Exports the file as a file to share, under a name the user types; the callback gets whether it was written. */
    public static CommonDialog showExportDialog(FragmentActivity activity, QcmFile file, CompletionCallback callback) {
        return QcmExportDialog.newQcmExportDialog(activity, file, new BaseQcmDialog.Callback() {
            @Override
            public void onResult(QcmFile qcmFile, String outputFile, boolean withNewId) {
                if (callback != null)
                    callback.onComplete(true);
            }

            @Override
            public void onError(Throwable error) {
                if (callback != null)
                    callback.onComplete(false);
            }
        });
    }

    /** Converts the file to or from compatibility mode; the callback gets the button pressed. */
    public static CommonDialog showFixCompatibilityDialog(FragmentActivity activity, QcmFile file, CompletionCallback callback) {
        return QcmCompatibilityDialog.newQcmCompatibilityDialog(activity, file, callback);
    }

    public static CommonDialog buildConfirmDeleteDialog(FragmentActivity activity, QcmFile file, CompletionCallback callback) {
        return showFixCompatibilityDialog(activity, file, callback);
    }

    /** The author of the package, or its contributors when it has any. */
    public static CommonDialog showAuthorOrContributorInfo(FragmentActivity activity, ImageLoader imageLoader, QPackage qPackage) {
        QSummary summary = qPackage.getSummary();
        if (summary.getContributionSummary() != null && !summary.getContributionSummary().isEmpty())
            return AuthorContributionDialog.newInstance(activity, imageLoader, qPackage);
        return AuthorDialog.newAuthorDialogForPackage(activity, imageLoader, qPackage);
    }

    /** Opens a quiz file the user picks. */
    public static CommonDialog show(FragmentActivity activity) {
        return OpenFileDialog.newInstance(activity, null);
    }

    /** Tells which file to pick next. */
    public static void showMessage(Activity activity, String fileName) {
        Toast.makeText(activity, activity.getString(R.string.file_dialogs_pick_file, StringUtils.orEmpty(fileName)), Toast.LENGTH_LONG).show();
    }

    /** The naming dialog of a copy of the file: the promise gives the dialog, the callback the copy. */
    public static Task2 createNamingDialogProvider(FragmentActivity activity, QcmFile file, boolean openAfter, final CompletionCallback callback) {
        CommonDialog dialog = QcmSaveDialog.newInstance(activity, file, new BaseQcmDialog.Callback() {
            @Override
            public void onResult(QcmFile qcmFile, String sessionId, boolean asSurvey) {
                if (callback != null)
                    callback.onComplete(qcmFile);
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
            }
        });
        return ImmediatePromise.resolved(dialog);
    }

    // ---- passwords ----

    public static InputDialog requestEncryptionPassword(FragmentActivity activity, QPackage qPackage, CompletionCallback callback) {
        return createPasswordDialog(activity, qPackage, callback);
    }

    /** Asks the owner password; the callback gets Pair(password, granted). */
    public static InputDialog buildPackageDialog(FragmentActivity activity, QPackage qPackage, CompletionCallback callback) {
        return showPermissionDialog(activity, qPackage, activity.getString(R.string.file_dialogs_permission_message), true, callback);
    }

    public static InputDialog requestPermissionPassword(FragmentActivity activity, QPackage qPackage, CompletionCallback callback) {
        return buildPackageDialog(activity, qPackage, callback);
    }

    /**
     * Opens the package for editing: at once (Pair(password, true)) when the user has the
     * permission, else after asking its owner password.
     */
    public static CommonDialog openPackageEditorChecked(FragmentActivity activity, QPackage qPackage, String password, boolean retry, CompletionCallback callback) {
        if (Quasatro.isUserHasPermission(qPackage, 63)) {
            if (callback != null)
                callback.onComplete(new Pair<>(password, true));
            return null;
        }
        return showPermissionDialog(activity, qPackage, activity.getString(R.string.file_dialogs_permission_message), retry, callback);
    }

    /**
     * Asks a new owner password that protects the package against changes once saved; the
     * callback gets Pair(password, protected).
     */
    public static CommonDialog buildUnlockPasswordDialog(FragmentActivity activity, final QPackage qPackage, String title, String message, final CompletionCallback callback) {
        InputDialog dialog = InputDialog.newInputDialog(activity, R.drawable.ic_lock, title, message, null,
                activity.getString(R.string.file_dialogs_protection_hint),
                new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)},
                new CompletionCallback<String>() {
                    @Override
                    public void onComplete(String password) {
                        boolean set = !StringUtils.isEmpty(password) && qPackage.getSummary().getConfig() != null;
                        if (set)
                            qPackage.getSummary().getConfig().setOwnerPassword(password);
                        if (callback != null)
                            callback.onComplete(new Pair<>(password, set));
                    }
                });
        dialog.setHtmlEnabled(true);
        return dialog;
    }

    // ---- the author ----

    /**
     * Asks before sharing packages without author (those given, or any when the user has no
     * author profile). Returns whether it asked: the callback then gets the button pressed.
     */
    public static boolean confirmShareWithoutAuthor(FragmentActivity activity, CompletionCallback<Integer> callback, QPackage... packages) {
        if ((packages == null || packages.length == 0) && AnalyticsProvider.isAuthorDefined())
            return false;
        MessageDialog.show(activity, R.drawable.ic_author, activity.getString(R.string.file_dialogs_author_title),
                activity.getString(R.string.file_dialogs_author_share_message),
                new String[]{activity.getString(R.string.action_continue), activity.getString(R.string.action_cancel)}, callback);
        return true;
    }

    /** Asks before building a quiz while the user has no author profile; whether it asked. */
    public static boolean confirmBuildWithoutAuthor(FragmentActivity activity, CompletionCallback<Integer> callback) {
        if (AnalyticsProvider.isAuthorDefined())
            return false;
        MessageDialog.show(activity, R.drawable.ic_author, activity.getString(R.string.file_dialogs_author_title),
                activity.getString(R.string.file_dialogs_author_build_message),
                new String[]{activity.getString(R.string.action_continue), activity.getString(R.string.action_cancel)}, callback);
        return true;
    }

    /**
     * Tells free users how shared quizzes look before sharing; returns whether it asked. The
     * callback then gets Activity.RESULT_OK to go on, RESULT_CANCELED otherwise.
     */
    public static boolean showSharePrompt(FragmentActivity activity, final CompletionCallback callback) {
        MessageDialog.show(activity, R.drawable.ic_premium, activity.getString(R.string.firstShareTitle),
                activity.getString(R.string.file_dialogs_share_prompt_message),
                new String[]{activity.getString(R.string.action_continue), activity.getString(R.string.action_cancel)},
                which -> {
                    if (callback != null)
                        callback.onComplete(Integer.valueOf(DialogInterface.BUTTON_POSITIVE).equals(which) ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                });
        return true;
    }

    // ---- storage ----

    /**
     * Asks for the workspace folder; the callback gets its uri once granted (null when refused).
     */
    public static CommonDialog buildStorageAccessDialog(final FragmentActivity activity, final CompletionCallback<Uri> callback) {
        return MessageDialog.show(activity, R.drawable.ic_storage_grey_24dp, activity.getString(R.string.title_storage_access),
                activity.getString(R.string.file_dialogs_workspace_access_message),
                new String[]{activity.getString(R.string.action_allow), activity.getString(R.string.action_cancel)},
                which -> {
                    if (!Integer.valueOf(DialogInterface.BUTTON_POSITIVE).equals(which))
                        return;
                    final WorkspaceStorage storage = WorkspaceStorage.getInstance(activity);
                    storage.requestAccess(activity, granted -> {
                        if (callback != null)
                            callback.onComplete(Boolean.TRUE.equals(granted) ? storage.getWorkspaceUri() : null);
                    });
                });
    }

    /** Asks for the workspace folder (from the storage settings). */
    public static CommonDialog buildStorageUnlockDialog(FragmentActivity activity) {
        return buildStorageAccessDialog(activity, null);
    }

    /** Runs the action once the workspace folder is granted. */
    public static CommonDialog buildPermissionDialog(FragmentActivity activity, final Runnable action) {
        return buildStorageAccessDialog(activity, uri -> {
            if (uri != null && action != null)
                action.run();
        });
    }

    /** The workspace is required (the caller gives the message). */
    public static CommonDialog buildPermissionNoticeDialog(FragmentActivity activity) {
        return MessageDialog.show(activity, R.drawable.ic_permission, activity.getString(R.string.title_storage_access),
                activity.getString(R.string.file_dialogs_workspace_access_message), new String[]{activity.getString(R.string.action_ok)}, null);
    }

    /** Android 11 and later: asks access to all files, then opens its settings page. */
    public static CommonDialog buildMessageDialogById(final FragmentActivity activity, final int requestCode) {
        return MessageDialog.show(activity, R.drawable.ic_storage_grey_24dp, activity.getString(R.string.title_storage_access),
                activity.getString(R.string.file_dialogs_all_files_message),
                new String[]{activity.getString(R.string.action_settings), activity.getString(R.string.action_cancel)},
                which -> {
                    if (Integer.valueOf(DialogInterface.BUTTON_POSITIVE).equals(which))
                        PermissionUtils.openAllFilesSettings(activity, requestCode);
                });
    }

    /** As buildMessageDialogById, the settings result going to the fragment. */
    public static CommonDialog buildFragmentDialog(final Fragment fragment, final int requestCode) {
        FragmentActivity activity = fragment.getActivity();
        return MessageDialog.show(activity, R.drawable.ic_storage_grey_24dp, activity.getString(R.string.title_storage_access),
                activity.getString(R.string.file_dialogs_all_files_message),
                new String[]{activity.getString(R.string.action_settings), activity.getString(R.string.action_cancel)},
                which -> {
                    if (Integer.valueOf(DialogInterface.BUTTON_POSITIVE).equals(which))
                        PermissionUtils.openFragmentAllFilesSettings(fragment, requestCode);
                });
    }

    /** Picks a place in the workspace for a new package (LocationPickerDialog). */
    public static BasePackageDialog buildWorkspaceDialog(FragmentActivity activity, BasePackageDialog.PackageCallback callback) {
        return LocationPickerDialog.newInstance(activity, callback);
    }

    public static CommonDialog showWorkspaceDialog(FragmentActivity activity, BasePackageDialog.PackageCallback callback) {
        return buildWorkspaceDialog(activity, callback);
    }

    /**
     * Adds a copy of the package to the workspace; the callback gets ButtonSpec(uri of the copy,
     * the copy).
     */
    public static CommonDialog buildStorageChoiceDialog(final FragmentActivity activity, final QPackage qPackage, final CompletionCallback callback) {
        return MessageDialog.show(activity, R.drawable.ic_save_location, activity.getString(R.string.title_storage_access),
                activity.getString(R.string.file_dialogs_add_workspace_message, titleOf(qPackage)),
                new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)},
                which -> {
                    if (Integer.valueOf(DialogInterface.BUTTON_POSITIVE).equals(which))
                        copyToWorkspace(activity, qPackage, false, copy -> {
                            if (callback != null)
                                callback.onComplete(ButtonSpec.of(copy.getUriString(), copy, null));
                        });
                });
    }

    /** Moves the package into the workspace; the callback gets the moved package. */
    public static CommonDialog createPackageDialog(final FragmentActivity activity, final QPackage qPackage, boolean openAfter, final CompletionCallback callback) {
        return MessageDialog.show(activity, R.drawable.ic_save_location, activity.getString(R.string.title_storage_access),
                activity.getString(R.string.file_dialogs_move_workspace_message, titleOf(qPackage)),
                new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)},
                which -> {
                    if (Integer.valueOf(DialogInterface.BUTTON_POSITIVE).equals(which))
                        copyToWorkspace(activity, qPackage, true, moved -> {
                            if (callback != null)
                                callback.onComplete(moved);
                        });
                });
    }

    /**
     * Keeps the access the app was given to the package's uri; the callback gets whether it is
     * kept.
     */
    public static CommonDialog buildPersistPermissionDialog(final FragmentActivity activity, final QPackage qPackage, final CompletionCallback callback) {
        return MessageDialog.show(activity, R.drawable.ic_permission, activity.getString(R.string.title_storage_access),
                activity.getString(R.string.file_dialogs_persist_message, titleOf(qPackage)),
                new String[]{activity.getString(R.string.action_allow), activity.getString(R.string.action_cancel)},
                which -> {
                    boolean kept = false;
                    if (Integer.valueOf(DialogInterface.BUTTON_POSITIVE).equals(which)) {
                        try {
                            activity.getContentResolver().takePersistableUriPermission(Uri.parse(qPackage.getUriString()),
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            kept = true;
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                    if (callback != null)
                        callback.onComplete(kept);
                });
    }

    // ---- notices ----

    /** A generic error notice (the caller may change its texts and buttons). */
    public static CommonDialog buildDismissDialog(FragmentActivity activity) {
        return MessageDialog.show(activity, R.drawable.ic_error, activity.getString(R.string.title_error),
                activity.getString(R.string.message_error), new String[]{activity.getString(R.string.action_dismiss)}, null);
    }

    /** No app of the device can open what was asked. */
    public static CommonDialog buildInfoDialog(FragmentActivity activity) {
        return MessageDialog.show(activity, R.drawable.ic_info, activity.getString(R.string.title_error),
                activity.getString(R.string.file_dialogs_no_app_message), new String[]{activity.getString(R.string.action_ok)}, null);
    }

    /** Offline: the action runs when the user retries. */
    public static CommonDialog buildRunOnOkDialog(FragmentActivity activity, Runnable action) {
        return NetworkDialogs.showOfflineRetryDialog(activity, action);
    }

    /** The outcome of a task (a migration, a cleaning). */
    public static CommonDialog buildResultDialog(FragmentActivity activity, Object result, CommonDialog.ButtonClickListener listener) {
        return Dialogs.createMessageDialog(activity, R.drawable.ic_info, activity.getString(R.string.action_details), String.valueOf(result),
                new String[]{activity.getString(R.string.action_ok)}, listener);
    }

    /** The editor cannot open the package before an action of the user: the reason. */
    public static CommonDialog buildEditorActionDialog(FragmentActivity activity, Throwable error, Object openInfo, boolean fromPreviewer) {
        String message = error != null && error.getMessage() != null ? error.getMessage() : activity.getString(R.string.message_error);
        return MessageDialog.show(activity, R.drawable.ic_caution, activity.getString(R.string.title_error), message,
                new String[]{activity.getString(R.string.action_ok)}, null);
    }

    /**
     * Asks to allow notifications (Android 13 and later ask the permission); the callback gets
     * whether they are allowed or asked for.
     */
    public static CommonDialog buildNotificationPermissionDialog(final FragmentActivity activity, final CompletionCallback callback) {
        return MessageDialog.show(activity, R.drawable.notification_icon, activity.getString(R.string.file_dialogs_notification_title),
                activity.getString(R.string.file_dialogs_notification_message),
                new String[]{activity.getString(R.string.action_allow), activity.getString(R.string.action_cancel)},
                which -> {
                    boolean allowed = false;
                    if (Integer.valueOf(DialogInterface.BUTTON_POSITIVE).equals(which)) {
                        allowed = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED)
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
                    }
                    if (callback != null)
                        callback.onComplete(allowed);
                });
    }

    // ---- helpers ----

    static String titleOf(QPackage qPackage) {
        try {
            return StringUtils.orEmpty(qPackage.getSummary().getTitle());
        } catch (RuntimeException e) {
            return StringUtils.orEmpty(qPackage.getName());
        }
    }

    /** The file's path for a file uri, else its uri. */
    static String locationOf(QPackage qPackage) {
        String uri = qPackage.getUriString();
        Uri parsed = uri != null ? Uri.parse(uri) : null;
        if (parsed != null && "file".equals(parsed.getScheme()) && parsed.getPath() != null)
            return parsed.getPath();
        return StringUtils.orEmpty(uri);
    }

    static String datesOf(Context context, QPackage qPackage) {
        QSummary summary = qPackage.getSummary();
        return context.getString(R.string.createdOn) + ": " + DateFormatter.format(summary.getCreatedAt(), "-") + "<br/>"
                + context.getString(R.string.updatedOn) + ": " + DateFormatter.format(summary.getUpdatedAt(), "-");
    }

    /**
     * Saves a copy of the package (or moves it) into the workspace folder under its title, on a
     * worker thread; the callback gets the copy on the main thread. A failure is told in a toast.
     */
    static void copyToWorkspace(final FragmentActivity activity, final QPackage qPackage, final boolean move, final CompletionCallback<QPackage> callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                QcmFile file = (QcmFile) qPackage;
                String name = StringUtils.isEmpty(file.getName()) ? titleOf(file) : file.getName();
                WorkspaceStorage storage = WorkspaceStorage.getInstance(activity);
                // with all-files access the workspace is a folder written as files, else a granted tree
                File folder = storage.isScopedStorage() ? null : storage.getWorkspaceFile();
                if (folder != null && folder.mkdirs())
                    folder = storage.getWorkspaceFile(); // made now: the workspace resolves by the folders there are
                Uri target = folder != null ? Uri.fromFile(new File(folder, name + ".qcm")) : storage.buildChildUri(name + ".qcm");
                QPackage result;
                if (move) {
                    if (!file.moveAndSaveChangeTo(target.toString()))
                        throw new java.io.IOException("The package could not be moved to " + target);
                    result = file;
                } else
                    result = file.saveAs(target.toString());
                handler.post(() -> callback.onComplete(result));
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(() -> Toast.makeText(activity, R.string.message_error, Toast.LENGTH_LONG).show());
            }
        }, "FileDialogs.copy").start();
    }
}
