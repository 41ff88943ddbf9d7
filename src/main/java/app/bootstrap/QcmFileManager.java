/*
 * Runs quiz package work as background promise tasks through one lazily created manager: scanning
 * the workspace, reading URIs, opening, saving, syncing and indexing files, and merging summary
 * metadata into the catalog. Workspace scans from scanWorkspaceFull are cached under a key built
 * from the flags, sort order and current list hash, so equal requests share one ScanProcess and
 * only add their listener to it. A ScanProcess either lists indexed packages, runs a full scan
 * through ScanTask and ScanJob, or reads cached packages first and then runs the full scan. It
 * reports batches to ScanListener objects along with a signature summed from package signature
 * hashes. saveWithAuthor goes through ensureAccess first, which requests permission or opens
 * encryption with passwords from the QcmMaker password providers.
 */
package app.bootstrap;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import app.task.DeletePackagesTask;
import app.task.FileOpenTask;
import app.task.OpenPackageTask;

import app.analytics.AppUtils;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;

import app.cache.BackgroundTask;
import app.cache.DocumentUriUtils;
import app.cache.NullableParcelable;
import app.cache.PackageImageLoader;
import app.cache.PermissionUtils;

import app.qcm.QcmManager;
import app.qcm.util.MediaUtils;

import app.promise.ItemStore;
import app.promise.ResultCallback2;
import app.promise.Task2;

import async.ObjectCache;
import app.async.PromiseTask;
import async.AsyncTask.PromiseArgs;
import async.AsyncTask.PromiseCallback;
import jobs.CallableTask;
import tasks.CancelableTask;
import app.filter.ScanFilter;
import app.manager.ManagerBase;
import app.result.SortedResultList;
import app.thread.ThreadTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import functions.SortOrder;

/**
 * execute, executeCached and getCache used throughout come from ManagerBase; cached variants
 * register a task under a string key so later calls with the same key can fetch it back through
 * getCache().get.
 */
public class QcmFileManager extends ManagerBase {
    /**
     * Set once by getInstance and reused by every later call.
     */
    static QcmFileManager instance;

    /**
     * Private so instances come only from getInstance; the tag passed up matches the one used in
     * Log calls below.
     */
    private QcmFileManager() {
        super("qcmfilemanager");
    }

    /**
     * The argument order is a contract: ScanTask reads index 0 as ScanOptions, and runScan
     * forwards indices 0 to 4 to ScanJob, which reads 1 as SortOrder, 2 as the current result, 3
     * as the filter and 4 as the per-package listener.
     */
    private ScanTask createScanTask(SortOrder sortOrder, ScanOptions scanOptions, List currentResult, ScanFilter signatureObserverImpl, ResultCallback2<QPackage> onReadListener) {
        ScanTask task = new ScanTask();
        execute(task, scanOptions, sortOrder, currentResult, signatureObserverImpl,
                onReadListener
        );
        return task;
    }

    /**
     * Reads the workspace's cached packages off the main thread, reporting each one to
     * onReadListener as it is loaded.
     */
    private PromiseTask createCachedScan(ResultCallback2<QPackage> onReadListener, ScanFilter signatureObserverImpl) {

        CallableTask task = new CallableTask() {
            @Override
            protected List doInBackground(PromiseArgs args) {
                List currentList = QcmManager.getWorkspace().loadCachedPackages(onReadListener);

                // A filter returning true discards the cached list; ScanProcess passes a filter
                // that returns true when nothing changed, so an unchanged cache yields an empty
                // list and its then-callback adds no batch.
                if (signatureObserverImpl == null || !signatureObserverImpl.check(currentList)) {

                    return currentList;
                } else {
                    return new ArrayList();
                }
            }


        };

        execute(task);
        return task;
    }

    /**
     * Lazily creates the manager on first call and returns the same object afterwards.
     */
    public static final QcmFileManager getInstance() {
        if (instance == null)
            instance = new QcmFileManager();

        return instance;
    }

    /**
     * When onPackageRead is given, each package is posted to the main thread through
     * QcmMaker.postOnMain before reaching it; with null, readPackages receives null.
     */
    public PromiseTask scanUris(Uri[] uris, ResultCallback2<QPackage> onPackageRead) {
        // Forwards each read package to the main thread.
        ResultCallback2<QPackage> task = onPackageRead != null ? new ResultCallback2<QPackage>() {

            @Override
            public void onResult(final QPackage qPackage) {
                QcmMaker.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        onPackageRead.onResult(qPackage);
                    }
                });
            }

        } : null;
        // The task's result is whatever list readPackages returns for the given URIs.
        CallableTask asyncTask = new CallableTask() {
            @Override
            protected List doInBackground(PromiseArgs promiseArgs) {
                return QcmManager.getWorkspace().readPackages(uris, task);
            }
        };

        execute(asyncTask);
        return asyncTask;
    }

    /**
     * Same as scanWorkspaceFull with no filter and no per-package callback.
     */
    public ScanProcess scanWorkspaceTo(int termsLimit, SortOrder sortOrder, List currentList, ScanListener observer) {
        return scanWorkspaceWithFilter(termsLimit, sortOrder, currentList, observer, null);
    }

    public ScanProcess scanWorkspaceWithFilter(int termsLimit, SortOrder sortOrder, List currentList, ScanListener observer, ScanFilter filter) {

        return scanWorkspaceFull(termsLimit, sortOrder, currentList, observer, filter, null);
    }

    /**
     * The cache key has no filter and no callback in it, so a second call with equal flags, sort
     * order and list reuses the running process and only its observer is added. currentList must
     * be non-null since its toString is hashed.
     */
    public ScanProcess scanWorkspaceFull(int termsLimit, SortOrder sortOrder, List currentList, ScanListener observer, ScanFilter filter, ResultCallback2<QPackage> onPackageRead) {

        // Example: termsLimit 0xC0 with an empty list gives "192:" + sortOrder + ":2914", since
        // "[]".hashCode() is 91*31+93.
        String pid = termsLimit + ":" + sortOrder + ":" + currentList.toString().hashCode();
        ScanProcess process = getCache().get(pid, ScanProcess.class);

        if (process == null) {
            Log.d("qcmfilemanager", "ScanWorkspaceProcess-start:pid=" + pid);
            process = new ScanProcess();
            // Argument order here must match what ScanProcess.execute reads: flags, sort order,
            // list, filter, callback.
            try {
                executeCached(pid, process, termsLimit, sortOrder, currentList, filter, onPackageRead);
            } catch (ObjectCache.CacheException e) {
                // Without a cache entry the process still runs, but later identical calls cannot
                // find and share it.
                execute(process, termsLimit, sortOrder, currentList, filter, onPackageRead);
            }
        }

        // Added after start; addListener skips null and duplicate observers.
        process.addListener(observer);
        return process;
    }

    public void attachAuthor(QPackage qPackage, Author author) {

        updateAuthor(qPackage, author, false);
    }

    /**
     * A null author does nothing. Otherwise the author is set when the summary has no contributor
     * with that id, the existing one's photo URI has the file scheme, or the existing one is
     * older, or when applyEvenIfSame forces it.
     */
    public void updateAuthor(QPackage installed, Author author, boolean applyEvenIfSame) {

        QSummary summary = installed.getSummary();

        if (author != null) {
            Author current = summary.getContributorById(author.getId());

            boolean addNew = current == null;

            // Example: existing contributor updated at 100 with a content photo, new author at
            // 200, so addNew becomes true.
            if (!addNew) {
                Uri currentPhoto = current.photoUri == null ? null : Uri.parse(current.photoUri);


                addNew = (currentPhoto != null && Objects.equals(
                        currentPhoto.getScheme(),
                        "file"
                ))
                        || current.getUpdatedAtTimeStamp() < author.getUpdatedAtTimeStamp();
            }

            if (addNew || applyEvenIfSame) {
                try {
                    summary.setAuthor(author);
                    // Runs after setAuthor, so an IOException here is only printed and the new
                    // author stays on the summary.
                    MediaUtils.getAuthorPhotoEntry(installed);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true after saving, or throws when ensureAccess returns false; the author is attached
     * only after access is granted.
     */
    public boolean saveWithAuthor(QcmFile qcmFile, Author author) throws IOException, IllegalAccessException {
        if (ensureAccess(qcmFile)) {
            attachAuthor(qcmFile, author);
            qcmFile.save();
            return true;
        } else
            throw new IllegalAccessException(
                    "It seems that you don't have yet a full access to the given qcm file, no suitable unlock password (read and/or write) was found for this quiz."
            );
    }

    /**
     * Runs saveWithAuthor on a background task and exposes it as a Task2 through BackgroundTask.
     */
    public Task2<Boolean> saveWithAuthorAsync(final QcmFile qcmFile, final Author author) {
        return new BackgroundTask<>(execute(new CallableTask<Boolean>() {
            @Override
            protected Boolean doInBackground(PromiseArgs promiseArgs) throws IOException, IllegalAccessException {
                return saveWithAuthor(qcmFile, author);
            }
        }));
    }

    public PromiseTask syncFile(QcmFile qcmFile) {
        return syncFileIfChanged(qcmFile, false);
    }

    /**
     * Concurrent sync requests for the same URI share one task through the "sync:" key. The task's
     * result is true when the summary's last computed signature differs after sync.
     */
    public PromiseTask syncFileIfChanged(final QcmFile qcmFile, boolean checkSame) {
        String uid = "sync:" + qcmFile.getUriString();
        PromiseTask task = getCache().get(uid);
        if (task == null) {
            task = new CallableTask<Boolean>() {
                @Override
                protected Boolean doInBackground(PromiseArgs promiseArgs) {
                    // With checkSame, equal modification times make the task fail with
                    // IllegalArgumentException instead of syncing.
                    if (checkSame && qcmFile.lastModifiedAt(false) == qcmFile.lastModifiedAt(true))
                        throw new IllegalArgumentException("There is no change into file.lastModified");

                    String old = qcmFile.getSummary().getLastComputedSignature();
                    if (!DocumentUriUtils.isDocumentUri(qcmFile.getUriString())) {
                        qcmFile.lastModifiedAt();
                    }
                    qcmFile.sync();
                    // Objects.equals treats two null signatures as equal, so null before and after
                    // gives false.
                    return !Objects.equals(old, qcmFile.getSummary().getLastComputedSignature());
                }
            };
            try {
                executeCached(uid, task);
            } catch (ObjectCache.CacheException cacheException) {
                execute(task);
            }
        }
        return task;
    }


    /**
     * Reconciles the package's subject and level with the catalog stores by updatedAt timestamp,
     * running as a cached background task.
     */
    public PromiseTask mergeSummaryMetadata(final QPackage pkg, final boolean overwriteIfOlder) {


        // Uses the same "create_index:" prefix as createIndex, so both share keys in the manager
        // cache for one package URI.
        String pid = "create_index:" + (pkg == null ? "unknown" : pkg.getUriString());

        CallableTask<Void> task = new CallableTask<Void>() {

            @Override
            protected Void doInBackground(PromiseArgs promiseArgs) {
                QSummary summary = pkg.getSummary();
                Subject subject = summary.getSubject();
                KnowledgeLevel level = summary.getLevel();

                if (subject != null) {
                    ItemStore<Subject> subjectItemStore = QcmManager.getCatalog().getSubjects();
                    Subject cachedSubject = subjectItemStore.getItem(subject.getId());

                    // Catalog missing or older: store the package's item. Else the summary takes
                    // the catalog's item unless overwriteIfOlder is set and the timestamps are
                    // equal. Example: catalog 200, package 100 gives the catalog's item in both
                    // modes; both at 100 changes nothing when overwriteIfOlder is true.
                    if (cachedSubject == null || cachedSubject.getUpdatedAtTimeStamp() < subject.getUpdatedAtTimeStamp()) {
                        subjectItemStore.putItem(subject);
                    } else if (!overwriteIfOlder || cachedSubject.getUpdatedAtTimeStamp() > subject.getUpdatedAtTimeStamp()) {
                        summary.setSubject(cachedSubject);
                    }
                }

                if (level != null) {
                    ItemStore<KnowledgeLevel> levelItemStore = QcmManager.getCatalog().getLevels();
                    KnowledgeLevel cachedLevel = levelItemStore.getItem(level.getId());

                    // The stored item is a clone with difficulty -1, so the package's own level
                    // object keeps its difficulty.
                    if (cachedLevel == null || cachedLevel.getUpdatedAtTimeStamp() < level.getUpdatedAtTimeStamp()) {
                        level = level.clone();
                        level.setDifficulty(-1);
                        levelItemStore.putItem(level);
                    } else if (!overwriteIfOlder || cachedLevel.getUpdatedAtTimeStamp() > level.getUpdatedAtTimeStamp()) {
                        // The catalog's level, read afresh from its store, takes this package's
                        // difficulty before being set on the summary; the stored item is unchanged.
                        cachedLevel.setDifficulty(level.getDifficulty());
                        summary.setKnowledgeLevel(cachedLevel);
                    }
                }
                return null;
            }
        };
        try {
            // On CacheException the trace is printed and whatever task the cache already holds
            // under pid is returned.
            return executeCached(pid, task);
        } catch (ObjectCache.CacheException e) {
            e.printStackTrace();
            return getCache().get(pid);
        }
    }

    /**
     * Returns false when the permission request or encryption opening fails; saveWithAuthor turns
     * false into IllegalAccessException.
     */
    public boolean ensureAccess(QcmFile qcmFile) {
        // The same PERMISSION_ALL is passed here and in requestPermission, so the check and the request
        // cover the same permissions. Encryption is looked at only when the permission is already
        // held.
        if (!qcmFile.isUserHasPermission(SecurityManager.PERMISSION_ALL)) {
            return requestPermission(qcmFile);
        } else if (qcmFile.isEncryptionProtected() && !qcmFile.isEncryptionProtectionOpened())
            return openEncryption(qcmFile);

        return true;
    }

    /**
     * The owner password provider supplies the password for the permission request.
     */
    public boolean requestPermission(QcmFile qcmFile) {
        return qcmFile.requestPermission(SecurityManager.PERMISSION_ALL, QcmMaker.getInstance().getOwnerPasswordProvider().getPassword(qcmFile));
    }

    /**
     * The user password provider supplies the password that opens encryption protection.
     */
    public boolean openEncryption(QcmFile qcmFile) {
        return qcmFile.openEncryptionProtection(QcmMaker.getInstance().getUserPasswordProvider().getPassword(qcmFile));
    }

    /**
     * Indexes one package in the workspace under a key per package URI; a null package gives the
     * key "create_index:null".
     */
    public PromiseTask createIndex(QPackage pkg) {
        String pid = "create_index:" + (pkg == null ? "null" : pkg.getUriString());
        CallableTask<Void> task = new CallableTask<Void>() {

            @Override
            protected Void doInBackground(PromiseArgs promiseArgs) {
                QcmManager.getWorkspace().createIndex(pkg);
                return null;
            }
        };
        try {
            return executeCached(pid, task);
        } catch (ObjectCache.CacheException e) {
            e.printStackTrace();
            return getCache().get(pid);
        }
    }

    /**
     * Keyed by absolute path; a null file gives "create_index:null", the same key as a null
     * package or path.
     */
    public PromiseTask createIndexFromFile(File file) {
        String pid = "create_index:" + (file == null ? "null" : file.getAbsolutePath());
        CallableTask<Void> task = new CallableTask<Void>() {

            @Override
            protected Void doInBackground(PromiseArgs promiseArgs) {
                QcmManager.getWorkspace().createIndex(file);
                return null;
            }
        };
        try {
            return executeCached(pid, task);
        } catch (ObjectCache.CacheException e) {
            e.printStackTrace();
            return getCache().get(pid);
        }
    }

    /**
     * The path is concatenated as is, so createIndexFromPath(null) shares the key
     * "create_index:null" with the other index methods.
     */
    public PromiseTask createIndexFromPath(String path) {
        String pid = "create_index:" + (path);
        CallableTask<Void> task = new CallableTask<Void>() {

            @Override
            protected Void doInBackground(PromiseArgs promiseArgs) {
                QcmManager.getWorkspace().createIndex(path);
                return null;
            }
        };
        try {
            return executeCached(pid, task);
        } catch (ObjectCache.CacheException e) {
            e.printStackTrace();
            return getCache().get(pid);
        }
    }

    public OpenPackageTask createQuizTask(
            String packageUriString,
            String password, String iconUri,
            Author author) {

        return createQuizTaskWithFilter(packageUriString, password, iconUri, author, null);
    }

    /**
     * OpenPackageTask receives the filter at construction and its arguments in the order URI,
     * password, icon URI, author.
     */
    public OpenPackageTask createQuizTaskWithFilter(
            String packageUriString,
            String password, String iconUri,
            Author author, ScanFilter filter) {
        OpenPackageTask task = new OpenPackageTask(filter);
        execute(task, packageUriString, password, iconUri, author);


        return task;
    }

    /**
     * QcmMaker's instance serves as the Context, used for media scanning and permission checks.
     */
    public Context getContext() {
        return QcmMaker.getInstance();
    }

    public DeletePackagesTask runCallable(Callable callable) {
        return runCallableWithListener(callable, null);
    }

    /**
     * Despite the type, the task just runs the given Callable; runCallable passes a null listener
     * to addCallback.
     */
    public DeletePackagesTask runCallableWithListener(Callable callable, DeletePackagesTask.DeleteCallback listener) {
        DeletePackagesTask task = new DeletePackagesTask();
        task.addCallback(listener);
        execute(task, callable);
        return task;
    }

    /**
     * Lists indexed workspace packages on a background task through runCallable.
     */
    public DeletePackagesTask listQuizzes() {

        return runCallable(new Callable() {
            @Override
            public List call() {
                return QcmManager.getWorkspace().getIndexedPackages();
            }
        });
    }

    public PromiseTask save(final QcmFile qcmFile) {
        return saveAs(qcmFile, null);
    }

    /**
     * With null outputUri the file is saved in place and returned; otherwise the result is what
     * qcmFile.saveAs returns. Unlike saveWithAuthor, no access check runs first.
     */
    public PromiseTask saveAs(final QcmFile qcmFile, final String outputUri) {

        return execute(new CallableTask<QPackage>() {
            @Override
            protected QPackage doInBackground(PromiseArgs promiseArgs) throws IOException {
                // The early return skips the in-place save entirely.
                if (outputUri != null)
                    return qcmFile.saveAs(outputUri);
                qcmFile.save();
                return qcmFile;
            }
        });
    }

    /**
     * A null Uri is passed on as a null path string.
     */
    public FileOpenTask openUri(Uri uri) {
        return openPath(uri != null ? uri.toString() : null);
    }

    public FileOpenTask openPath(String uri) {

        return openPathWithName(uri, null);
    }

    public FileOpenTask openPathWithName(String uri, String fileName) {
        return openPathWithCallback(uri, fileName, null);
    }

    /**
     * FileOpenTask receives its arguments in the order URI, file name, callback.
     */
    public FileOpenTask openPathWithCallback(String uri, String fileName, ResultCallback2<QPackage> onPackage) {


        FileOpenTask task = new FileOpenTask();
        execute(task, uri, fileName, onPackage);
        return task;
    }

    /** openPathWithCallback that also attaches the author to the package read (the editor's). */
    public FileOpenTask open(String uri, String fileName, ResultCallback2<QPackage> onPackage, Author author) {
        FileOpenTask task = new FileOpenTask();
        // Same as openPathWithCallback with the author as a fourth task argument.
        execute(task, uri, fileName, onPackage, author);
        return task;
    }

    /**
     * Starts a ScanTask with no per-package listener.
     */
    public ScanTask scanWithOptions(SortOrder sortOrder, ScanOptions scanOptions, List currentResult, ScanFilter filter) {

        return createScanTask(sortOrder, scanOptions, currentResult, filter,
                null
        );
    }

    /**
     * Describes one scan: paths fed to the media scanner and keywords that switch ScanJob to a
     * search.
     */
    public static class ScanOptions {
        public ScanOptions() {
        }

        public ScanOptions addPath(String path) {
            paths.add(path);
            return this;
        }

        public String[] getKeywords() {
            return (String[]) keywords.toArray(new String[keywords.size()]);
        }

        public String[] getPaths() {
            return (String[]) paths.toArray(new String[paths.size()]);
        }

        /**
         * unique true makes ScanJob scan the workspace; false makes it list indexed packages.
         * recursive is passed to the workspace scan.
         */
        boolean unique = true;
        boolean recursive = false;

        public boolean isUnique() {
            return unique;
        }

        public void setUnique(boolean unique) {
            this.unique = unique;
        }

        /**
         * Only addPath appends here; getPaths and getKeywords return array copies of these lists.
         */
        final List paths = new ArrayList<String>();
        final List keywords = new ArrayList<String>();


        public boolean hasPaths() {
            return !paths.isEmpty();
        }
    }

    /**
     * Waits for the media scanner on the option paths when it may, then runs a ScanJob and relays
     * its outcome as its own.
     */
    public class ScanTask extends PromiseTask {

        /**
         * Set by runScan; onCancelling cancels it only once it exists.
         */
        ScanJob worker;

        @Override
        protected void onCancelling() {
            if (worker != null)
                worker.cancel();
        }

        @Override
        protected void execute(final PromiseArgs args) {
            final ScanOptions scanOptions = (ScanOptions) args.get(0);
            final Context context = QcmFileManager.this.getContext();

            // Paths go through the media scanner only when there are paths and the app has
            // all-files access; otherwise the scan starts at once.
            boolean searchInLocalPaths = scanOptions.hasPaths() && PermissionUtils.hasAllFilesAccess(context);

            if (searchInLocalPaths) {
                final String paths[] = scanOptions.getPaths();
                // Runs the scan once the media scanner has processed every path.
                MediaScannerConnection.scanFile(
                        context, paths, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            // Counts completion callbacks. The condition reads paths == null ||
                            // (paths.length <= scanned && !isCancelled()); with three paths,
                            // runScan starts on the third callback unless the task was cancelled.
                            int scanned = 0;

                            @Override
                            public void onScanCompleted(String s, Uri uri) {
                                scanned++;

                                if (paths == null || paths.length <= scanned && !isCancelled()) {
                                    runScan(args);
                                }
                            }
                        }
                );
            } else
                runScan(args);
        }

        /**
         * Relays outcomes: an error becomes a failure, cancelling the worker cancels this task, a
         * non-null list succeeds, a null list or a -200 state completes with -200.
         */
        private void runScan(final PromiseArgs args) {
            worker = new ScanJob();

            // Forwards the same five arguments ScanTask was started with, in the same order.
            QcmFileManager.this
                    .execute(worker, args.get(0), args.get(1), args.get(2), args.get(3), args.get(4))
                    .catchError(new PromiseCallback<Throwable>() {
                        @Override
                        public void onPromise(Throwable throwable) {
                            notifyFailure(throwable);
                        }
                    }).addCancelListener(new PromiseCallback<Void>() {
                        @Override
                        public void onPromise(Void input) {
                            cancel();
                        }
                    })
                    .then(new PromiseCallback<List>() {
                        @Override
                        public void onPromise(List list) {
                            if (!isCancelled()) {
                                if (list != null)
                                    notifySuccess(list);
                                else
                                    notifyCompletion(-200, true);
                            }
                        }
                    })
                    .addListenerFor(new PromiseCallback<PromiseTask>() {
                        @Override
                        public void onPromise(PromiseTask listAsyncTask) {
                            notifyCompletion(-200, true);
                        }
                    }, -200);
        }
    }

    /**
     * Runs the search, listing or scan on its own thread and reports a sorted result.
     */
    static class ScanJob extends ThreadTask {
        @Override
        protected Thread createThread(final PromiseArgs args) {
            return new Thread() {
                @Override
                public void run() {
                    try {
                        final ScanOptions scanOptions = (ScanOptions) args.get(0);
                        final String[] keywords = scanOptions.getKeywords();
                        final SortOrder sortOrder = (SortOrder) args.get(1);
                        final List currentResult = (List) args.get(2);
                        final ResultCallback2<QPackage> onReadListener = (ResultCallback2<QPackage>) args.get(4);

                        // Non-empty keywords search the workspace; otherwise unique false lists
                        // indexed packages and unique true scans with the recursive flag and read
                        // listener.
                        final List result = keywords != null && keywords.length > 0 ? QcmManager.getWorkspace().search(keywords) :

                                (!scanOptions.isUnique() ?

                                        QcmManager.getWorkspace().getIndexedPackages() :

                                        QcmManager.getWorkspace().scan(null,
                                                scanOptions.recursive, onReadListener
                                        ));

                        if (keywords != null && keywords.length > 0) {
                            Log.d("qcmfilemanager", "search");
                        } else if (!scanOptions.isUnique())
                            Log.d("qcmfilemanager", "list NOT unique");
                        else
                            Log.d("qcmfilemanager", "list scan");

                        // The result is wrapped and sorted by the requested order before
                        // comparison.
                        final SortedResultList scanResult = new SortedResultList(result, sortOrder);
                        if (!isCancelled() && !isInterrupted()) {
                            // Compares signatures of the new result against the caller's current
                            // list to decide whether anything changed.
                            boolean resultChanged = AppUtils.hasSignatureChanges(scanResult, currentResult);
                            ScanFilter signatureObserver = (ScanFilter) getVariable(3);

                            // The filter from argument index 3 returning true cancels the job
                            // instead of reporting.
                            if (signatureObserver != null && signatureObserver.check(scanResult)) {
                                cancel();
                            } else if (!isCancelled() && !isInterrupted()) {

                                // Unchanged results complete with -200; the following
                                // notifySuccess then carries null, which ScanTask treats as
                                // completion too.
                                if (resultChanged) {

                                    notifySuccess(scanResult);
                                } else {
                                    notifyCompletion(-200, true);
                                }
                                notifySuccess(resultChanged ? scanResult : null);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception in the thread, including a wrong argument type, is
                        // reported through notifyError.
                        notifyError(e);
                    }
                }
            };
        }
    }

    /**
     * One workspace scan request: it holds its listeners, the signatures summed from cached and
     * full reads, and the last cached batch.
     */
    public class ScanProcess extends CancelableTask {

        /**
         * Filled by addListener; each gets every batch through notifyListeners.
         */
        private List listeners = new ArrayList<>();
        /**
         * While false, notifyListeners delivers batches; it becomes true only when a batch is sent
         * with lastTime false.
         */
        private boolean finished = false;

        /**
         * currentSignature sums the full scan's package signature hashes; pendingSignature sums
         * those from the cached read. Example: hashes 5 and 7 give 12, with int wraparound on
         * overflow.
         */
        final NullableParcelable<Integer> currentSignature = new NullableParcelable<>();
        final NullableParcelable<Integer> pendingSignature = new NullableParcelable<>();
        /**
         * Set from the cached read and sent again at -200 when the full scan's signature differs
         * from the cached one.
         */
        List lastResult;


        /**
         * Listeners get the list, the lastTime flag and the signature sum.
         */
        private void notifyListeners(List list, boolean lastTime, int signature) {
            if (!finished)
                for (Object ul : listeners)
                    ((ScanListener) ul).onBatch(list, lastTime, signature);
            if (!lastTime)
                finished = true;
        }

        /**
         * Used by the non-unique path, posted after the indexed list was checked.
         */
        private void processBatch(final List result, final List processed, final SortOrder sortOrder, final int signature) {
            collectResults(result, processed, sortOrder, signature);
        }


        /**
         * Runs the full scan, adding each package's signature hash to currentSignature and
         * forwarding it to callback. The result goes to listeners with that sum; at -200 the
         * cached batch is resent if signatures differ.
         */
        private void scanAndNotify(SortOrder sortOrder, ScanOptions scanOptions, final List processed, ScanFilter filter, ResultCallback2<QPackage> callback) {


            final long time = System.currentTimeMillis();

            createScanTask(sortOrder, scanOptions, processed, filter, new ResultCallback2<QPackage>() {
                @Override
                public void onResult(QPackage qPackage) {
                    // getOrDefault starts the sum at 0 for the first package.
                    currentSignature.setValue(currentSignature.<Integer>getOrDefault(Integer.class, 0) + qPackage.getSummary().getLastComputedSignature().hashCode());

                    if (callback != null) {


                        callback.onResult(qPackage);
                    }
                }
            })
                    .then(new PromiseCallback<List>() {
                        @Override
                        public void onPromise(List list) {
                            // Listeners get the full scan's list with the accumulated signature
                            // before the process succeeds.
                            notifyListeners(list, true, currentSignature.<Integer>getOrDefault(Integer.class, 0));
                            notifySuccess(list);
                        }
                    }).catchError(new PromiseCallback<Throwable>() {
                        @Override
                        public void onPromise(Throwable throwable) {
                            notifyError(throwable);
                        }
                    })
                    .onAbort(new PromiseCallback<Void>() {
                        @Override
                        public void onPromise(Void aVoid) {
                            ScanProcess.this.cancel();
                        }
                    })
                    .onState(new PromiseCallback<ScanTask>() {
                        @Override
                        public void onPromise(ScanTask scanTask) {
                            // Resends the cached batch only when the cached and full signatures
                            // differ and that batch was non-empty; otherwise completes with -200.
                            if (!pendingSignature.equals(currentSignature) && lastResult != null && !lastResult.isEmpty())
                                notifySuccess(lastResult);
                            else
                                notifyCompletion(-200, true);
                        }
                    }, -200);
        }

        /**
         * Sorts the list, appends it to the shared processed list so later signature checks
         * compare against it, notifies listeners and succeeds with it.
         */
        private List collectResults(List list, List processed, SortOrder sortOrder, int signature) {

            SortedResultList sortedResultList = new SortedResultList(list, sortOrder);
            processed.addAll(sortedResultList);
            notifyListeners(sortedResultList, true, signature);
            notifySuccess(sortedResultList);
            return sortedResultList;
        }

        /**
         * Reads arguments in the order scanWorkspaceFull passed them: flags, sort order, current
         * list, filter, per-package callback.
         */
        @Override
        protected void execute(PromiseArgs args) {
            final int termsLimit = args.getInt(0);
            final SortOrder sortOrder = (SortOrder) args.get(1);
            final List currentList = (List) args.get(2);
            final ScanFilter filter = (ScanFilter) args.get(3);
            final ResultCallback2<QPackage> onPackageRead = (ResultCallback2<QPackage>) args.get(4);


            // A copy, so addAll and clear on processed never touch the caller's list.
            final List processed = currentList == null || currentList.isEmpty() ? new ArrayList() : new ArrayList(currentList);

            // Example: termsLimit 0xC0 adds the local directories plus the Downloads and Bluetooth
            // folders; 0x200 alone adds no paths and lists indexed packages.
            ScanOptions scanOptions = new ScanOptions();

            // 0x80: local workspace directories
            if ((termsLimit & 0x80) != 0) {
                List<File> localPaths = QcmManager.getWorkspace().getLocalDirectories();
                for (File f : localPaths)
                    scanOptions.addPath(f.getAbsolutePath());

            }

            // 0x40: download and Bluetooth folders
            if ((termsLimit & 0x40) != 0) {
                scanOptions.addPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                scanOptions.addPath(Environment.getExternalStoragePublicDirectory("Bluetooth").getAbsolutePath());

            }

            // 0x200: list the indexed packages instead of a unique scan
            if ((termsLimit & 0x200) != 0) {

                scanOptions.setUnique(false);
            }

            // In non-unique mode no scan runs. Indexed packages are batched only when they differ
            // from processed and no filter accepts them (as on the scan paths); otherwise the
            // process completes with -200.
            if (!scanOptions.isUnique()) {
                // An empty indexed list goes straight to completion -200.
                List stored = QcmManager.getWorkspace().getIndexedPackages();
                if (!stored.isEmpty()) {

                    try {


                        // Compares the indexed list against processed so an unchanged list is not
                        // batched again.
                        if (AppUtils.hasSignatureChanges(stored, processed)) {
                            if (filter == null || !filter.check(stored)) {

                                // The signature is computed before posting so the posted batch
                                // carries it.
                                final int signature = AppUtils.computeSignatureHash(stored);
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ScanProcess.this
                                                .processBatch(stored, processed, sortOrder, signature);
                                    }
                                });
                                // Returning skips the completion below; the posted batch reports
                                // instead.
                                return;
                            }

                        }
                    } catch (Exception e) {
                        // An exception from the checks is printed and the process falls through to
                        // completion -200.
                        e.printStackTrace();
                    }
                }
                notifyCompletion(-200, true);


            } else if (PermissionUtils.canAccessStorageStrict(QcmFileManager.this.getContext()) || !scanOptions.isUnique()) {


                // With strict storage access the full scan runs directly and passes onPackageRead
                // on for each package.
                scanAndNotify(sortOrder, scanOptions, processed, filter, onPackageRead);
            } else {

                // Without strict storage access, cached packages are served first and the full
                // scan follows.
                final long time = System.currentTimeMillis();

                // Serves the cached packages first, then runs a full scan.
                PromiseTask task = createCachedScan(new ResultCallback2<QPackage>() {
                    @Override
                    public void onResult(QPackage qPackage) {
                        // Sums the cached packages' signature hashes, later compared with the full
                        // scan's sum.
                        pendingSignature.setValue(pendingSignature.<Integer>getOrDefault(Integer.class, 0) + qPackage.getSummary().getLastComputedSignature().hashCode());


                        PackageImageLoader imageLoader = QcmManager.getWorkspace().getImageLoader();
                        File cache = imageLoader.getCachedFile(qPackage, qPackage.getSummary().getIconUri());

                        // Example: package updated at 2000 with a cached icon file last modified
                        // at 1500, so the icon file is deleted and reloaded; reload runs only if
                        // deletion succeeds.
                        if (cache != null && cache.exists() && qPackage.getSummary().getUpdatedAtTimeStamp() > cache.lastModified()) {
                            if (cache.delete())
                                imageLoader.reload(qPackage, qPackage.getSummary().getIconUri());
                        }

                        if (onPackageRead != null) {

                            onPackageRead.onResult(qPackage);
                        }
                    }
                }, new ScanFilter() {
                    // Changed signatures clear processed and keep the list unless the outer filter
                    // rejects it; unchanged signatures return true, so createCachedScan yields an
                    // empty list.
                    @Override
                    public boolean check(Object list) {
                        // Clearing processed means collectResults rebuilds it from the cached
                        // list.
                        if (AppUtils.hasSignatureChanges((List) list, processed)) {
                            processed.clear();
                            return filter != null && filter.check((List) list);

                        }
                        return true;
                    }
                });

                // A non-empty cached list becomes the first batch, stored in lastResult with the
                // cached signature.
                task.then(new PromiseCallback<List>() {
                    @Override
                    public void onPromise(List list) {
                        // Logs elapsed time formatted as seconds and milliseconds.
                        Log.d("qcmfilemanager", "=========>cached-scan time spent=" + new SimpleDateFormat("ss:SSS").format(new Date(System.currentTimeMillis() - time)) + " , size" + list.size());
                        // An empty list, including one emptied by the filter, adds no batch.
                        if (!list.isEmpty()) {

                            lastResult = collectResults(list, processed, sortOrder, pendingSignature.<Integer>getOrDefault(Integer.class, 0));
                        }
                    }
                }).addCompletionListener(new PromiseCallback<PromiseTask>() {
                    @Override
                    public void onPromise(PromiseTask cachedFetch) {
                        // The full scan gets a null callback, so onPackageRead is reported per
                        // package only during the cached read.
                        scanAndNotify(sortOrder, scanOptions, processed, filter, null);
                    }
                });
            }

        }

        /**
         * Returns true only when the listener was non-null and not already present.
         */
        boolean addListener(ScanListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
                return true;
            }
            return false;
        }
    }

    /**
     * Receives each sorted batch, a lastTime flag and the summed signature hash of the packages
     * read.
     */
    public interface ScanListener {
        public void onBatch(List result, boolean lastTime, int signature);
    }
}
