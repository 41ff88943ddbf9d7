/*
 * Helpers for opening, saving and committing questionnaire packages. The open methods either
 * return a loader already held in a cache under a key or start a new one, caching it when a key is
 * given. showSnackbarPromise runs a task behind a snackbar and escalates to a dialog if the task
 * outlasts it. Named file savers are looked up in a shared map.
 */
package app.editor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.cache.DecodingPromise;
import app.cache.ImmediatePromise;
import app.cache.NullableParcelable;
import app.promise.DialogHost;
import app.promise.Task2;

import com.android.qmaker.core.app.editor.PackageEditor;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Pair;

import app.utils.FileUtils2;

import loader.PackageLoader;
import loader.QuestionnaireLoader;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import async.AsyncTask;
import async.CacheFactory;
import editing.EditorHost;
import storage.CommitHelper;
import storage.SaveHelper;
import async.ObjectCache;

/**
 * This class Provide easy interface to preload/create and edit a {@link Questionnaire}.
 */
public abstract class QuestionnaireOpener {

    public interface FileSaver {
        void save(Context context, QcmFile qcm, String newfilepath, boolean overwrite) throws IOException;
    }

    /**
     * An empty target path saves the package in place using the overwrite flag; otherwise saveAs
     * is called with the path alone.
     */
    public static final FileSaver defaultSaver = new FileSaver() {
        @Override
        public void save(Context context, QcmFile filePackage, String newfilepath, boolean overwrite) throws IOException {
            if (TextUtils.isEmpty(newfilepath)) filePackage.save(overwrite);
            else filePackage.saveAs(newfilepath);
        }
    };

    /**
     * Registry of named savers, holding only the default saver under "default" as initialized
     * here.
     */
    final static ConcurrentHashMap savers = new ConcurrentHashMap() {{
        put("default", defaultSaver);
    }};


    public static PackageLoader openPackage(QPackage qPackage, String mtd, String xFor, long key, String preload, boolean useCache, boolean usePredefinedEvaluator) throws ObjectCache.CacheException {
        return openPackageWithList(qPackage, mtd, xFor, key, preload, useCache, usePredefinedEvaluator, null);
    }

    public static PackageLoader openPackageWithList(QPackage qPackage, String mtd, String xFor, long key, String preload, boolean useCache, boolean usePredefinedEvaluator, List list) throws ObjectCache.CacheException {
        ObjectCache cache = CacheFactory.getDefaultCache();
        final PackageLoader loader;
        // A cached loader is returned only when caching is enabled, a key is present and the cache
        // holds one; the assignment in the condition runs only after the first two checks pass.
        if (!useCache || preload == null || (loader = cache.get(preload, PackageLoader.class)) == null) {
            final PackageLoader newloader = new PackageLoader();
            if (preload != null)
                cache.executeAndCache(preload, newloader, qPackage, mtd, xFor, key, usePredefinedEvaluator, list);
            else cache.execute(newloader, qPackage, mtd, xFor, key, usePredefinedEvaluator, list);

            return newloader;
        }

        return loader;
    }

    public static Task2 showSnackbarPromise(final FragmentActivity activity, final DialogHost dialogHost, final View view, long delay, int duration, final Callable callable, final String message, final String dialogTag, final Runnable post) {

        Task2 promised;
        // A null callable returns a failed promise early, before onTaskStarted, so no matching
        // onTaskFinished is expected.
        if (callable == null)
            return ImmediatePromise.failed(new IllegalArgumentException("Unable to retrieve the task promised task. The submitted callable can't be Null!"));

        try {
            // A throwing callable is turned into a failed task, which still goes through the
            // snackbar and settle flow below.
            promised = (Task2) callable.call();
        } catch (Exception e) {
            e.printStackTrace();
            promised = ImmediatePromise.failed(e);
        }
        final Task2 task = promised;


        // Paired with onTaskFinished in the settle callback, which is skipped if the activity is
        // finishing.
        FileUtils2.onTaskStarted(activity);

        final NullableParcelable isDialogShown = new NullableParcelable(Boolean.FALSE);
        // Delayed posts go to the view's handler when it is attached, otherwise to the main
        // thread.
        final Handler handler = view != null && view.getHandler() != null ? view.getHandler() : new Handler(Looper.getMainLooper());

        final BaseTransientBottomBar.BaseCallback<Snackbar> dismissListener = new BaseTransientBottomBar.BaseCallback<Snackbar>() {

            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // Only a timeout dismissal of a still-running task opens the dialog; a swipe or
                // other dismissal does not, and the flag records that the dialog was shown.
                if (event == DISMISS_EVENT_TIMEOUT && dialogHost != null
                        && !task.isCompleted() && !activity.isFinishing()) {
                    isDialogShown.setValue(Boolean.TRUE);
                    dialogHost.showDialog(activity, dialogTag, task);
                }
            }
        };

        final Snackbar snackbar;
        // Without a view there is no snackbar, and the runnable acts as if a snackbar had timed
        // out, so the dialog appears after the delay.
        if (view != null)
            snackbar = Snackbar
                    .make(view, message, duration);
        else snackbar = null;

        final Runnable showSnackbarPromiseTask = new Runnable() {
            @Override
            public void run() {
                if (snackbar != null) {
                    snackbar.addCallback(dismissListener);
                    snackbar.show();
                } else dismissListener.onDismissed(null, BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_TIMEOUT);
            }
        };

        // A delay of 0 or less shows the snackbar, or the dialog path, on the calling thread right
        // away.
        if (delay > 0)
            handler.postDelayed(showSnackbarPromiseTask, delay);
        else showSnackbarPromiseTask.run();

        task.onSettled(new Task2.TaskHost() {
            public void onResult(Task2.TaskResult taskResult) {
                if (snackbar != null)
                    snackbar.removeCallback(dismissListener);
                // Cancels a still-pending delayed show, so a task that finishes within the delay
                // never shows the snackbar or the dialog.
                handler.removeCallbacks(showSnackbarPromiseTask);

                // When the activity is finishing, post, dialog dismissal and onTaskFinished are all
                // skipped.
                if (activity.isFinishing()) {
                    return;
                }
                // Runs before the dialog is dismissed and before onTaskFinished.
                if (post != null) post.run();
                if (dialogHost != null && dialogHost.isShowing())
                    dialogHost.dismiss();

                FileUtils2.onTaskFinished(activity);
            }

            @Override
            public void onPromise(Object promise) {
                onResult((Task2.TaskResult) promise);
            }
        });

        // Resolves with a pair of the task's data and whether the dialog was shown, as read when
        // decoding runs.
        return new DecodingPromise(task, new Decoder() {
            @Override
            public Pair decode(Object data) {
                boolean shown = (Boolean) isDialogShown.getValue();
                return new Pair<>(data, shown);
            }
        });

    }

    public static CacheFactory getLogger() {
        return CacheFactory.getInstance(QuestionnaireOpener.class.getCanonicalName());
    }

    public static FileSaver getSaver(String id) {
        // Null or empty ids give null without looking in the map.
        return TextUtils.isEmpty(id) ? null : (FileSaver) savers.get(id);
    }

    public static FileSaver getSaverOrDefault(String id, FileSaver d) {
        FileSaver saver = getSaver(id);
        return saver != null ? saver : d;
    }


    public static QuestionnaireLoader openQuestionnaire(Context c, PackageEditor editor, Questionnaire extra,
                                                  String mtd, String loadCrit, boolean prepareForEditor,
                                                  String correct, String xFor, boolean useDefaultPolicy, List list) throws ObjectCache.CacheException {


        final QuestionnaireLoader loader;
        CacheFactory service = getLogger();
        final ObjectCache ce = service.getCache();

        // Here prepareForEditor, not a separate cache flag, decides whether a cached loader may be
        // reused, and the cache comes from the class-named CacheFactory instance.
        if (loadCrit == null || !prepareForEditor || (loader =
                ce.get(loadCrit, QuestionnaireLoader.class)) == null) {
            final QuestionnaireLoader newloader = new QuestionnaireLoader();
            if (loadCrit != null) {
                ce.executeAndCache(loadCrit, newloader, c, editor, extra, mtd, correct, xFor, useDefaultPolicy, list);
            } else ce.execute(newloader, c, editor, extra, mtd, correct, xFor, useDefaultPolicy, list);
            return newloader;
        } else return loader;
    }

    /**
     * Starts the save of an editor's questionnaire, registered under the tag in the shared
     * registry (where a screen looks for a running save of the same package). The task resolves
     * with a SaveHelper.SaveResult. Fails with CacheException while a save holds the tag.
     */
    public static AsyncTask save(Context context, EditorHost host, Questionnaire questionnaire, String baseSignature, String tag, boolean force, String destinationUri, String savingStrategy, boolean committed, List resourcesToDelete) throws ObjectCache.CacheException {
        // The base signature is passed to the save task only for committed saves, and null
        // otherwise.
        SaveHelper.SaveTask task = new SaveHelper.SaveTask(context, host, questionnaire, committed ? baseSignature : null, force, destinationUri, savingStrategy, resourcesToDelete);
        return CacheFactory.getRegistry().execute(tag, task);
    }

    /**
     * Starts the commit of an editing session under the tag; it resolves with whether it wrote the
     * package, or fails with CommitHelper.CommitFailure.
     */
    public static AsyncTask commit(QcmFile file, String initialSignature, String editingSignature, long savedChangeTime, String tag, boolean force, boolean allowCancel) throws ObjectCache.CacheException {
        CommitHelper.CommitTask task = new CommitHelper.CommitTask(file, initialSignature, editingSignature, savedChangeTime, force);
        return CacheFactory.getRegistry().execute(tag, task);
    }

}
