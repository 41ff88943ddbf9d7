/*
 * Static helpers that move media between the device and a QPackage. They start camera, gallery and
 * sound-recorder activities whose results come back through startActivityForResult request codes,
 * and they copy local icon and author-photo files into package entries under res/images/. They
 * also load, import or delete package entries in background tasks. Loading runs loadPromise →
 * loadPromiseWithOptions → loadCachedData, and the filled CachedPackageData is wrapped in a
 * BackgroundTask; bindPromise, loadWithProgress and importResources put such a Task2 behind a
 * progress dialog that closes when it settles. Recording goes through the shared recorderHandlers
 * queue, which registerRecorder extends and recordAudio walks in order.
 */
package app.qcm.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.cache.BackgroundTask;
import app.cache.DateFormatter;
import app.cache.ImmediatePromise;
import app.cache.RatingTextFormatter;
import app.core.AnalyticsProvider;
import app.data.CachedPackageData;
import app.dialog.DialogFactory;
import app.dialog.ProgressDialogFragment;
import async.CacheFactory;
import async.ObjectCache;
import app.promise.DialogHost;
import app.promise.Task2;
import app.res.DrawableResIds;
import app.res.StringResIds;
import utils.StringUtils;
import app.utils.ViewUtils;

import com.android.qmaker.core.app.editor.PackageEditor;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.interfaces.IDHolder;
import com.quasatro.core.interfaces.IconItem;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.quasatro.core.utils.ToolKits;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class MediaUtils {

    /**
     * Shows the progress dialog bound to the chained promise; its then callback dismisses that
     * dialog and prints any load error, and the same chained promise is returned to the caller.
     */
    public static Task2 bindPromise(FragmentActivity activity, DialogHost dialogHost, String progressDialogMessage, List<String> entriesPathToLoad, QPackage using) {
        Task2 promise = loadPromise(entriesPathToLoad, using).then(taskResult -> {
            dismissWithError(dialogHost, (Task2.TaskResult) taskResult);
        });

        dialogHost.showDialog(activity, progressDialogMessage, promise);

        return promise;
    }

    /**
     * Joins the entity's lowercased canonical class name, the entry folder ("images" renamed
     * "picture") and the Qcm id, then appends the index for propositions and comments with no
     * separator. A Qcm with an empty id gets a generated id stored on it, so later keys for it
     * stay stable; a null qcm gets a fresh id on each call and no index. Example: an entity of
     * class Qcm.Proposition, entryDir "images", qcm id "q7" and index 2 give
     * "com.quasatro.core.entities.qcm.proposition_picture_q72". entity must be non-null.
     */
    public static String buildEntityKey(Qcm qcm, Qcm.QcmEntity entity, String entryDir, String entryExt) {

        String qcmId;
        if (qcm != null) {
            if (StringUtils.isEmpty(qcm.getId())) {
                qcm.setId(ToolKits.generateID(AnalyticsProvider.getIdSeed()));
            }
            qcmId = qcm.getId();
        } else {
            qcmId = ToolKits.generateID(AnalyticsProvider.getIdSeed());
        }

        String fileDirName = "images".equals(entryDir) ? "picture" : entryDir;

        String fileName = entity.getClass().getCanonicalName().toLowerCase() + "_" + fileDirName + "_" + qcmId;

        if (qcm != null) {
            if (entity instanceof Qcm.Proposition) {
                fileName += qcm.indexOfProposition((Qcm.Proposition) entity);
            } else if (entity instanceof Qcm.Comment) {
                fileName += qcm.indexOfComment((Qcm.Comment) entity);
            }
        }

        return fileName;
    }

    /**
     * Delegates to EntityRef.from with the same arguments and returns its value.
     */
    public static int getEntityValue(Qcm qcm, Qcm.QcmEntity entity, int totalQuestion, int totalPropositions) {
        return EntityRef.from(qcm, entity, totalQuestion, totalPropositions).getValue();
    }

    /**
     * Returns a File in the cache directory's pictures/ folder and creates that folder if it is
     * missing; the file itself is not created. A null fileName becomes "JPEG_" followed by the
     * current time in the yyyyMMdd_HHmmss pattern.
     */
    private static File createPictureFile(Context context, String fileName) {
        if (fileName == null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String currentDateandTime = formatter.format(new Date());
            fileName = "JPEG_" + currentDateandTime;
        }
        File tempDir = context.getCacheDir();
        File file = new File(tempDir, "pictures/" + fileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return file;
    }

    /**
     * Counts only paths whose entry exists in the resource section and whose delete() reports
     * true. Unknown paths are skipped, so the result can be smaller than subjects.size().
     */
    public static int deleteEntries(List<String> subjects, QPackage file) {
        int n = 0;
        for (String path : subjects) {
            QPackage.Section.Entry entry = file.getResource().getEntry(path);
            if (null != entry && entry.delete()) {
                n++;
            }
        }

        return n;
    }

    /**
     * Starts a recording activity for owner with requestCode and returns true once it has handled
     * the request, which stops recordAudio from trying further handlers.
     */
    public static interface RecorderHandler {
        boolean handle(Object owner, int requestCode);
    }

    /**
     * Both flags are true here. The first call copies a local photo into the package and rewrites
     * the author's photoUri to the entry path; later calls hit the res/images/ branch and return
     * that entry without copying again.
     */
    public static QPackage.Section.Entry getAuthorPhotoEntry(QPackage in) throws IOException {
        return storeAuthorPhoto(in, in.getSummary().getAuthor(), true, true);
    }

    /**
     * Copies the author's photo to res/images/authors/<author id>, but only for a URI with no
     * scheme or the file scheme. A photoUri already under res/images/ is returned as the existing
     * entry. Any other scheme, a null author or an empty photoUri yields null. An existing entry
     * is rewritten only when overrides is true.
     */
    public static QPackage.Section.Entry storeAuthorPhoto(QPackage in, Author author, boolean updateAuthor, boolean overrides) throws IOException {
        if (author != null && !StringUtils.isEmpty(author.photoUri)) {

            URI uri = QFileUtils.createURI(author.photoUri);

            if (author.photoUri.startsWith("res/images/")) {
                return in.getResource().getEntry(author.photoUri);
            }
            if (uri.getScheme() == null || uri.getScheme().equals("file")) {
                String entryPath = "res/images/authors/" + author.id;
                QPackage.Section.Entry entry = in.getResource().getEntry(entryPath);

                if (!entry.exists() || overrides) {
                    entry.write(new FileInputStream(uri.getPath()));
                }

                // Pointing photoUri at the entry makes the author refer to the packaged copy
                // instead of the device file.
                if (updateAuthor) {
                    author.photoUri = entryPath;
                }

                return entry;
            }
        }

        return null;
    }

    /**
     * Runs storeIcon on the editor's package and passes the editor's pending-append and
     * pending-delete lists, so the stored path is recorded as added and taken off the deletion
     * list.
     */
    public static QPackage.Section.Entry storeIconForEditor(PackageEditor editor, IDHolder idHolder, String entryDir, boolean updateIc, boolean override) throws IOException {
        return storeIcon(editor.getQPackage(), idHolder, entryDir, updateIc, override, editor.getPendingAppendUris(), editor.getPendingDeleteUris());
    }

    /**
     * Stores the holder's local icon file as res/images/<entryDir><id>. idHolder must also be an
     * IconItem, and an EditableIconItem when updateIc is true. entryDir is joined without a
     * separator: "questions/" with id "42" gives res/images/questions/42, while "questions" gives
     * res/images/questions42. Icon URIs already starting with "res/" return the existing entry,
     * and other schemes return null.
     */
    public static QPackage.Section.Entry storeIcon(QPackage out, IDHolder idHolder, String entryDir, boolean updateIc, boolean override, List addedNewEntries, List oldEntriesDeleteList) throws IOException {
        if (idHolder != null && !StringUtils.isEmpty(((IconItem) idHolder).getIconUri())) {
            if (((IconItem) idHolder).getIconUri().startsWith("res/")) {
                return out.getResource().getEntry(((IconItem) idHolder).getIconUri());
            }

            URI uri = QFileUtils.createURI(((IconItem) idHolder).getIconUri());
            if (uri.getScheme() == null || uri.getScheme().equals("file")) {

                String entryPath = "res/images/" + entryDir + idHolder.getId();
                if (updateIc) {
                    ((EditableIconItem) idHolder).setIconUri(entryPath);
                }
                // The entry is looked up by entryPath, whether or not the holder's icon URI was
                // updated above.
                QPackage.Section.Entry entry = out.getResource().getEntry(entryPath);

                if (!entry.exists() || override) {
                    entry.write(new FileInputStream(uri.getPath()));
                }

                // The path is recorded as newly added and removed from the deletion list if it was
                // queued there, so the freshly written entry is no longer marked for deletion.
                if (null != addedNewEntries) {
                    addedNewEntries.add(entry.getPath());
                }

                if (null != oldEntriesDeleteList) {
                    oldEntriesDeleteList.remove(entry.getPath());
                }

                return entry;
            }
        }
        return null;
    }

    /**
     * Any type other than the three below returns null. Exceptions, such as the one from a null
     * qcm, are printed and also end in null.
     */
    public static Qcm.QcmEntity resolveEntity(EntityRef ref, Qcm qcm) {

        try {
            // 0: question, 1: proposition, 2: comment
            switch (ref.type) {
                case 0:
                    return qcm.getQuestion();
                case 1:
                    return qcm.optProposition(ref.index);
                case 2:
                    return qcm.optComment(ref.index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getRatingLabel(Context context, SimpleRatingPolicy p) {

        return RatingTextFormatter.describePolicy(context, p);
    }

    /**
     * Closes the dialog only if it is still showing, then prints the task's error, if any.
     * taskResult must be non-null.
     */
    private static void dismissWithError(DialogHost dialogHost, Task2.TaskResult taskResult) {
        if (null != dialogHost && dialogHost.isShowing()) {
            dialogHost.dismiss();
        }

        if (null != taskResult.getError()) {
            taskResult.getError().printStackTrace();
        }

    }

    /**
     * Default recorder: launches the system RECORD_SOUND_ACTION activity from an Activity or
     * Fragment owner. It returns false for other owner types, for a Fragment not attached to an
     * activity, and when no installed activity answers the intent. That lets the next handler, or
     * the no-recorder dialog, take over.
     */
    final static RecorderHandler recorderHandler = (o, requestCode) -> {
        Intent i = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        Context context;
        if (o instanceof Context) {
            context = ((Context) o);
        } else if (o instanceof Fragment) {
            context = ((Fragment) o).getActivity();
        } else {
            return false;
        }

        if (context == null) {
            return false;
        }

        if (context.getPackageManager().queryIntentActivities(i, 0).isEmpty()) {
            return false;
        } else {

            if (o instanceof Activity) {
                ((Activity) o).startActivityForResult(i, requestCode);
            } else if (o instanceof Fragment) {
                ((Fragment) o).startActivityForResult(i, requestCode);
            }

            return true;
        }
    };

    /**
     * Handlers that recordAudio tries in queue order, seeded with recorderHandler. Static fields
     * initialize in textual order and that field is declared above this one, so it is already set
     * when added; a ConcurrentLinkedQueue rejects null with a NullPointerException.
     */
    final static ConcurrentLinkedQueue<RecorderHandler> recorderHandlers = new ConcurrentLinkedQueue<RecorderHandler>() {
        {
            this.add(recorderHandler);
        }
    };

    /**
     * Loads the listed entries with force and useFile both off.
     */
    public static Task2 loadPromise(List<String> entriesPathToLoad, QPackage using) {
        return loadPromiseWithOptions(entriesPathToLoad, using, false, false);
    }

    /**
     * force and useFile are passed to loadCachedData as read and requireNew, with a null cache
     * key, so no cached copy is read and the entries are loaded into a new CachedPackageData. A
     * failure while starting that load returns an already-failed promise instead of throwing.
     */
    public static Task2 loadPromiseWithOptions(List<String> entriesPathToLoad, QPackage using, boolean force, boolean useFile) {
        try {
            CachedPackageData cd = loadCachedData(entriesPathToLoad, using, null, force, useFile);
            return new BackgroundTask(cd);
        } catch (Exception e) {
            e.printStackTrace();
            return ImmediatePromise.failed(e);
        }
    }

    /**
     * With read set and a non-null cacheKey, a cached CachedPackageData is returned when one
     * exists. Otherwise a new one is filled by the default ObjectCache, which also stores it under
     * cacheKey when a key is given. requireNew is passed to the factory unchanged.
     */
    public static CachedPackageData loadCachedData(List<String> entriesPathToLoad, QPackage using, String cacheKey, boolean read, boolean requireNew) throws ObjectCache.CacheException {
        ObjectCache factory = CacheFactory.getDefault();
        if (read && cacheKey != null) {
            CachedPackageData data = factory.get(cacheKey, CachedPackageData.class);
            if (data != null) {
                return data;
            }
        }

        CachedPackageData cd = new CachedPackageData();

        if (cacheKey != null) {
            factory.executeAndCache(cacheKey, cd, entriesPathToLoad, using, requireNew);
        } else {
            factory.execute(cd, entriesPathToLoad, using, requireNew);
        }

        return cd;
    }

    /**
     * Adds recordHandler to the shared handler queue through DateFormatter.insert, passing true
     * and requestCode as given, and returns that call's result.
     */
    public static boolean registerRecorder(RecorderHandler recordHandler, int requestCode) {
        return DateFormatter.insert(recorderHandlers, recordHandler, true, requestCode);
    }

    /**
     * Opens a single-item audio picker; the chosen content arrives in the fragment's
     * onActivityResult under fileChooserRequestCode.
     */
    public static void pickAudio(final Fragment f, final int fileChooserRequestCode) {
        Intent i;
        i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("audio/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        f.startActivityForResult(i, fileChooserRequestCode);
    }

    /**
     * Returns true only when some handler accepted the request. A null fragment, or one without an
     * activity, returns false with no dialog. A device without a microphone gets the no-microphone
     * dialog and no handler is tried; otherwise, if every handler declines, a dialog says no
     * recorder app is available.
     */
    public static boolean recordAudio(final Fragment f, final int requestCode) {
        if (f == null) {
            return false;
        }
        FragmentActivity activity = f.getActivity();
        if (activity == null) {
            return false;
        }

        if (ViewUtils.hasSystemFeature(activity, PackageManager.FEATURE_MICROPHONE)) {
            Iterator<RecorderHandler> iterator = recorderHandlers.iterator();
            while (iterator.hasNext()) {
                // An exception from one handler is printed and the next handler is tried.
                try {
                    if (iterator.next().handle(f, requestCode)) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            DialogFactory.createDialog(activity, DrawableResIds.ic_microphone,
                    f.getString(StringResIds.no_recorder_title),
                    f.getString(StringResIds.no_recorder_message),
                    new String[]{f.getString(StringResIds.no_recorder_button)},
                    null);
        } else {
            DialogFactory.createDialog(activity, DrawableResIds.ic_microphone,
                    f.getString(StringResIds.no_microphone_title),
                    f.getString(StringResIds.no_microphone_message),
                    new String[]{f.getString(StringResIds.no_microphone_button)},
                    null);
        }

        return false;
    }

    /**
     * Starts the camera app writing to outputFile, or to a new cache file from createPictureFile
     * when outputFile is null. It returns that file's absolute path so the caller can read the
     * photo when the result for fileChooserRequestCode arrives. The file is shared through
     * FileProvider with authority <package name>.provider.file, which must match a provider
     * configured for that location. On any exception a generated file is deleted (a
     * caller-supplied one is kept), an error toast is shown and null is returned.
     */
    public static String captureFragmentImage(final Fragment f, final int fileChooserRequestCode, File outputFile, String fileName) {

        File photoFile = null;
        boolean needDelete = false;
        try {
            Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            if (outputFile == null) {
                photoFile = createPictureFile(f.getActivity(), fileName);
                needDelete = true;
            } else {
                photoFile = outputFile;
            }

            if (photoFile != null) {
                String packageName = f.getActivity().getPackageName();

                Uri uri = FileProvider.getUriForFile(f.getActivity(), packageName + ".provider.file", photoFile);
                i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                f.startActivityForResult(i, fileChooserRequestCode);

            }

            return photoFile != null ? photoFile.getAbsolutePath() : null;
        } catch (Exception e) {
            if (needDelete && photoFile != null) {
                photoFile.delete();
            }
            ToastUtils.makeToastFromResource(f.getActivity(), StringResIds.image_capture_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Captures into a generated cache file named fileName, or a timestamped name when fileName is
     * null.
     */
    public static String captureFragmentImageAuto(final Fragment f, final int fileChooserRequestCode, String fileName) {
        return captureFragmentImage(f, fileChooserRequestCode, null, fileName);
    }

    /**
     * Activity variant of captureFragmentImage with the same file, authority and failure rules;
     * the result comes to this activity's onActivityResult.
     */
    public static String captureActivityImage(final FragmentActivity f, final int fileChooserRequestCode, File outputFile, String fileName) {

        File photoFile = null;
        boolean needDelete = false;
        try {
            Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

            if (outputFile == null) {
                photoFile = createPictureFile(f, fileName);
                needDelete = true;
            } else {
                photoFile = outputFile;
            }

            if (photoFile != null) {
                String packageName = f.getPackageName();

                Uri uri = FileProvider.getUriForFile(f, packageName + ".provider.file", photoFile);
                i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                f.startActivityForResult(i, fileChooserRequestCode);
            }

            return photoFile != null ? photoFile.getAbsolutePath() : null;
        } catch (Exception e) {
            if (needDelete && photoFile != null) {
                photoFile.delete();
            }
            ToastUtils.makeToastFromResource(f, StringResIds.image_capture_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return null;
        }
    }

    public static String captureActivityImageAuto(final FragmentActivity f, final int fileChooserRequestCode, String fileName) {
        return captureActivityImage(f, fileChooserRequestCode, null, fileName);
    }

    public static void pickImage(final Fragment f, final int fileChooserRequestCode) {
        Intent i;
        i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        f.startActivityForResult(i, fileChooserRequestCode);
    }

    /**
     * Shows a progress dialog that back and outside touches cannot cancel and that keeps the
     * screen on, then starts the load with force off. The returned promise is the chained one,
     * whose callback closes the dialog if it is still showing and prints any error.
     */
    public static Task2 loadWithProgress(FragmentActivity activity, String message, List<String> entries, QPackage file, boolean useFile) {
        final ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.createAndShow(activity, message);
        progressDialogFragment.disableCancelable().setKeepScreenOn(true).setCancelableOnTouchOutside(false);

        Task2 promise = loadPromiseWithOptions(entries, file, false, useFile);
        return promise.then(new Task2.TaskHost() {

            private void handleResult(Task2.TaskResult taskResult) {
                if (progressDialogFragment != null && progressDialogFragment.isDialogShowing()) {
                    progressDialogFragment.cancelDialog();
                }

                if (null != taskResult.getError()) {
                    taskResult.getError().printStackTrace();
                }
            }

            @Override
            public void onPromise(Object o) {
                handleResult((Task2.TaskResult) o);
            }
        });

    }

    /**
     * The media of a question that are entries of the package (all of its media without a
     * package).
     */
    public static int countResources(Qcm qcm, QPackage file) {
        if (qcm == null)
            return 0;
        int n = 0;
        // A URI counts when the package has an existing entry at that path, and every URI counts
        // when file is null. For example, three URIs of which only one has an entry give 1.
        for (String uri : qcm.getResourceUris()) {
            if (file == null || file.getResource().getEntry(uri).exists())
                n++;
        }
        return n;
    }

    /**
     * Copies the entries (resources of another package) into the target package, at the same
     * paths, in the background, behind the progress of dialogHost. They are stored with the next
     * save of the target.
     */
    public static Task2 importResources(FragmentActivity activity, DialogHost dialogHost, String message, final List<QPackage.Section.Entry> entries, final QPackage target) {
        // Runs the copy off the main thread and resolves with the number of entries written.
        Task2 promise = BackgroundTask.start(new async.AsyncTask<Integer>() {
            @Override
            protected Integer doInBackground(PromiseArgs args) throws Exception {
                int n = 0;
                if (entries == null)
                    return n;
                for (QPackage.Section.Entry entry : entries) {
                    // Null entries and entries whose container is this same target object are
                    // skipped and not counted.
                    if (entry == null || entry.getContainer() == target)
                        continue;
                    java.io.InputStream in = entry.openInputStream();
                    // The source stream is closed even when the write throws; such a failure ends
                    // the loop and rejects the promise.
                    try {
                        target.getResource().getEntry(entry.getPath()).write(in);
                        n++;
                    } finally {
                        in.close();
                    }
                }
                return n;
            }
        });
        // Registered before showDialog, so the dialog is dismissed whether the import succeeds or
        // fails.
        promise.onSettled(result -> {
            if (dialogHost.isShowing())
                dialogHost.dismiss();
        });
        dialogHost.showDialog(activity, message, promise);
        return promise;
    }

    /**
     * The same, behind a progress dialog; with save set, the target package (a QcmFile) is saved
     * once the entries are in.
     */
    public static Task2 importResources(FragmentActivity activity, String message, List<QPackage.Section.Entry> entries, final QPackage target, boolean save) {
        // Uses a fresh progress.DialogProgress as the dialog host. Without save, or when target is
        // not a QcmFile, the import promise itself is returned.
        Task2 promise = importResources(activity, new progress.DialogProgress(), message, entries, target);
        if (!save || !(target instanceof com.quasatro.core.io.QcmFile))
            return promise;
        // saved settles only after the save. It resolves with the import count once QcmFile.save
        // succeeds in a second background task, and it rejects if either the import or the save
        // fails.
        app.cache.DeferredPromise saved = new app.cache.DeferredPromise();
        promise.onSuccess(count -> BackgroundTask.start(new async.AsyncTask<Object>() {
            @Override
            protected Object doInBackground(PromiseArgs args) throws Exception {
                ((com.quasatro.core.io.QcmFile) target).save();
                return count;
            }
        }).onSuccess(value -> saved.resolve(value)).onError(error -> saved.reject((Throwable) error)));
        promise.onError(error -> saved.reject((Throwable) error));
        return saved;
    }
}
