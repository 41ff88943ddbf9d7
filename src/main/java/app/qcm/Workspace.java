package app.qcm;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.android.quasatro.core.utils.DocumentScanner;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.PayLoad;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import app.bootstrap.WorkspaceStorage;
import app.cache.DocumentUriUtils;
import app.cache.PackageImageLoader;
import app.core.AnalyticsProvider;
import app.core.PreviewOptions;
import app.image.ImageLoader;
import app.promise.ResultCallback2;
import app.storage.AppStorage;

/**
 * The user's space: the .qcm packages of the workspace folder (WorkspaceStorage) and of the
 * folders added to it. It scans them, keeps the packages read (the index), finds copies of a
 * quiz (same summary id), searches titles and descriptions, and tells its listeners when a package
 * of a space is written or deleted.
 */
public class Workspace implements PreviewOptions, QSystem.EventListener, library.PackageLibrary {
    static Workspace instance;

    final Context context;
    final List<File> addedDirectories = new CopyOnWriteArrayList<>();
    final List<QPackage> index = new CopyOnWriteArrayList<>();
    final List<PackageEventListener> listeners = new CopyOnWriteArrayList<>();
    final List<QSystem> observedSystems = new CopyOnWriteArrayList<>();
    /** Uris of the packages added to the library from outside its folders (kept by later scans). */
    final List<String> addedUris = new CopyOnWriteArrayList<>();
    PackageImageLoader imageLoader;

    Workspace(Context context) {
        this.context = context;
    }

    public static synchronized Workspace getInstance() {
        if (instance == null)
            instance = new Workspace(AnalyticsProvider.getAppContext());
        return instance;
    }

    /**
     * The workspace folder: the one WorkspaceStorage resolves, else the app's own "workspace"
     * folder.
     */
    public File getWorkspaceDir() {
        File dir = null;
        try {
            dir = WorkspaceStorage.getInstance(context).getWorkspaceFile();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (dir == null)
            dir = AppStorage.fromPath(context, "workspace").getDirectory(true);
        return dir;
    }

    /**
     * Adds the folder of a storage to the space.
     */
    public void attachStorage(AppStorage storage) {
        File dir = storage.getDirectory(false);
        if (dir != null && !addedDirectories.contains(dir))
            addedDirectories.add(dir);
    }

    public List<File> getLocalDirectories() {
        List<File> dirs = new ArrayList<>();
        dirs.add(getWorkspaceDir());
        dirs.add(new File(dirs.get(0), "qcm-files")); // where DemoDeployer puts the demo quiz
        for (File dir : addedDirectories)
            if (!dirs.contains(dir))
                dirs.add(dir);
        return dirs;
    }

    /**
     * The space's folders and the download and Bluetooth folders.
     */
    public List<File> getStorageDirs() {
        List<File> dirs = getLocalDirectories();
        dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        dirs.add(Environment.getExternalStoragePublicDirectory("Bluetooth"));
        return dirs;
    }

    public QSystem getQSystem() {
        return Quasatro.resolveQSystem(getWorkspaceDir().toURI().toString());
    }

    /**
     * Reads every .qcm file of the space's folders (and their sub-folders when recursive); the
     * packages read become the index. A file that cannot be read is skipped.
     */
    public List<QPackage> scan(String keyword, boolean recursive, ResultCallback2<QPackage> callback) {
        List<QPackage> result = new ArrayList<>();
        observe(getQSystem()); // from the first scan on, a package written in the space is heard, an empty folder's too
        for (File dir : getLocalDirectories())
            scanDirectory(dir, recursive, result, callback);
        for (String uri : addedUris) {
            QPackage pack = contains(result, uri) ? null : read(uri);
            if (pack != null) {
                result.add(pack);
                if (callback != null)
                    callback.onResult(pack);
            } else if (!contains(result, uri))
                addedUris.remove(uri);
        }
        index.clear();
        index.addAll(result);
        return keyword == null ? result : filter(result, keyword);
    }

    void scanDirectory(File dir, boolean recursive, List<QPackage> result, ResultCallback2<QPackage> callback) {
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive)
                    scanDirectory(file, true, result, callback);
            } else if (file.getName().toLowerCase().endsWith(".qcm")) {
                QPackage pack = read(file.toURI().toString());
                if (pack != null) {
                    result.add(pack);
                    if (callback != null)
                        callback.onResult(pack);
                }
            }
        }
    }

    QPackage read(String uri) {
        try {
            QcmFile file = Quasatro.read(uri);
            file.getSummary();
            observe(file.getSystem());
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    void observe(QSystem system) {
        if (system != null && !observedSystems.contains(system)) {
            observedSystems.add(system);
            system.registerEventListener(this);
        }
    }

    /**
     * The packages read by the last scan (or added since).
     */
    public List<QPackage> getIndexedPackages() {
        return new ArrayList<>(index);
    }

    public List<QPackage> loadCachedPackages(ResultCallback2<QPackage> callback) {
        List<QPackage> packages = getIndexedPackages();
        if (callback != null)
            for (QPackage pack : packages)
                callback.onResult(pack);
        return packages;
    }

    /**
     * Reads the packages of the given uris and adds them to the index.
     */
    public List<QPackage> readPackages(Uri[] uris, ResultCallback2<QPackage> callback) {
        List<QPackage> result = new ArrayList<>();
        for (Uri uri : uris) {
            if (DocumentUriUtils.isTreeUri(uri) && DocumentUriUtils.isScannable(uri)) { // a granted folder: the packages in it and its sub-folders
                List<Uri> found = DocumentScanner.builder(context).setFlattenTrees(true).setMapper((cursor, document) ->
                        DocumentsContract.getDocumentId(document).toLowerCase().endsWith(".qcm") ? document : null).scan(uri);
                result.addAll(readPackages(found.toArray(new Uri[0]), callback));
                continue;
            }
            QPackage pack = read(uri.toString());
            if (pack != null) {
                add(pack);
                result.add(pack);
                if (callback != null)
                    callback.onResult(pack);
            }
        }
        return result;
    }

    /**
     * Adds a package to the index (once per uri) and tells the listeners it was written.
     */
    public void add(QPackage pack) {
        if (getPackageKind(pack) != KIND_LIBRARY && !addedUris.contains(pack.getUriString()))
            addedUris.add(pack.getUriString());
        unindex(pack.getUriString());
        index.add(0, pack);
        notifyListeners(QSystem.EVENT_WRITTEN, pack.getUriString(), pack);
    }

    /** Drops the index's entries for the package at the given uri, matched by storage key; true when one was there. */
    private boolean unindex(String uri) {
        return index.removeIf(storedAt(uri));
    }

    /** A package stored at the given uri, whatever form either uri takes (matched by storage key). */
    private Predicate<QPackage> storedAt(String uri) {
        String key = DocumentUriUtils.getStorageKey(context, Uri.parse(uri));
        return p -> key.equals(DocumentUriUtils.getStorageKey(context, Uri.parse(p.getUriString())));
    }

    /**
     * Moves a package to the front of the index (the most recently used first).
     */
    public void touch(QPackage pack) {
        if (index.remove(pack))
            index.add(0, pack);
    }

    /**
     * Records a file just opened as the most recent (ProjectViewerActivity, through
     * QcmMaker.getRecentManager()): a file whose uri can be written back joins the index; any other
     * is only moved to the front when already indexed.
     */
    public void register(QPackage pack, boolean editable) {
        if (editable)
            add(pack);
        else
            touch(pack);
    }

    public List<QPackage> search(String... keywords) {
        List<QPackage> packages = index.isEmpty() ? scan(null, false, null) : getIndexedPackages();
        List<QPackage> result = new ArrayList<>();
        for (QPackage pack : packages)
            for (String keyword : keywords)
                if (matches(pack, keyword) && !result.contains(pack))
                    result.add(pack);
        return result;
    }

    public List<QPackage> search(String query) {
        return search(new String[]{query});
    }

    static boolean contains(List<QPackage> packages, String uri) {
        for (QPackage pack : packages)
            if (pack.getUriString().equals(uri))
                return true;
        return false;
    }

    static List<QPackage> filter(List<QPackage> packages, String keyword) {
        List<QPackage> result = new ArrayList<>();
        for (QPackage pack : packages)
            if (matches(pack, keyword))
                result.add(pack);
        return result;
    }

    static boolean matches(QPackage pack, String keyword) {
        if (keyword == null)
            return false;
        String k = keyword.toLowerCase();
        String title = pack.getSummary().getTitle(), description = pack.getSummary().getDescription();
        return (title != null && title.toLowerCase().contains(k)) || (description != null && description.toLowerCase().contains(k));
    }

    /**
     * The uris of the indexed copies of a quiz (packages with the same summary id).
     */
    public List<String> getGroupMembers(String id) {
        List<String> members = new ArrayList<>();
        for (QPackage pack : index)
            if (id != null && id.equals(pack.getSummary().getId()))
                members.add(pack.getUriString());
        return members;
    }

    public int getGroupSize(String id) {
        return getGroupMembers(id).size();
    }

    /**
     * 1 when the quiz has several copies in the space (they are shown as one row), else 0.
     */
    public int getGroupPolicy(QPackage pack) {
        return getGroupSize(pack.getSummary().getId()) > 1 ? 1 : 0;
    }

    public PreviewOptions.SubjectFilter getDefaultScope() {
        return PreviewOptions.SubjectFilter.of(getIndexedPackages());
    }

    /**
     * Renames the file of a package to "name.qcm" in its folder.
     */
    public boolean rename(QcmFile file, String name) {
        try {
            File current = new File(Uri.parse(file.getUriString()).getPath());
            File target = new File(current.getParentFile(), name + ".qcm");
            if (target.exists())
                return false;
            return file.moveAndSaveChangeTo(target.toURI().toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Whether the workspace folder holds a package "name.qcm".
     */
    public boolean exists(String name) {
        return new File(getWorkspaceDir(), name + ".qcm").exists();
    }

    /**
     * Writes a copy of a package as "title.qcm" in the workspace folder, under a new summary id
     * when one is given; returns the path written.
     */
    public String writeQcm(QcmFile file, String title, String newId) throws java.io.IOException {
        File target = new File(getWorkspaceDir(), title + ".qcm");
        QPackage copy = file.saveAs(target.toURI().toString());
        if (newId != null && copy instanceof QcmFile) {
            copy.getSummary().setId(newId);
            ((QcmFile) copy).save();
        }
        unindex(copy.getUriString());
        index.add(0, copy);
        notifyListeners(QSystem.EVENT_WRITTEN, copy.getUriString(), copy);
        return target.getAbsolutePath();
    }

    /**
     * Exports a package: it is written at the uri given, or in the workspace folder under its file
     * name; an existing file is replaced only when overwrite is set.
     */
    public QPackage export(QcmFile file, String uri, boolean overwrite) throws java.io.IOException {
        if (uri == null) {
            String name = file.getName().toLowerCase().endsWith(".qcm") ? file.getName() : file.getName() + ".qcm";
            uri = new File(getWorkspaceDir(), name).toURI().toString();
        }
        if (!overwrite && Quasatro.resolveQSystem(uri).getIoInterface().exists(uri))
            throw new java.io.IOException("The file already exists: " + uri);
        QPackage copy = file.saveAs(uri);
        unindex(copy.getUriString());
        index.add(0, copy);
        notifyListeners(QSystem.EVENT_WRITTEN, copy.getUriString(), copy);
        return copy;
    }

    /**
     * The package at a path (or uri), null when it cannot be read.
     */
    public QcmFile getFile(String path) {
        return (QcmFile) read(path.contains("://") || path.startsWith("file:") ? path : new File(path).toURI().toString());
    }

    /**
     * Deletes the file of a package through its space (which tells the listeners).
     */
    public boolean removeFile(QPackage pack) {
        QSystem system = pack.getSystem() != null ? pack.getSystem() : Quasatro.resolveQSystem(pack.getUriString());
        observe(system);
        return system.delete(pack.getUriString());
    }

    public PackageImageLoader getImageLoader() {
        if (imageLoader == null)
            imageLoader = createIconLoader();
        return imageLoader;
    }

    public PackageImageLoader createIconLoader() {
        return new PackageImageLoader(context, getQSystem(), PackageImageLoader.httpUrlResolver);
    }

    @Override
    public PackageImageLoader getPackageImageLoader() {
        return getImageLoader();
    }

    @Override
    public ImageLoader getImageLoader(QPackage pack) {
        return getImageLoader().getImageLoader();
    }

    @Override
    public void addPackageEventListener(PackageEventListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void removePackageEventListener(PackageEventListener listener) {
        listeners.remove(listener);
    }

    public void removePackageEventListener(PackageEventListener listener, boolean evenIfPending) {
        removePackageEventListener(listener);
    }

    /**
     * A package of an observed space was written or deleted: the index follows, then the
     * listeners are told.
     */
    @Override
    public void onEvent(QSystem system, int event, String path, int code, PayLoad payload) {
        boolean written = event == QSystem.EVENT_WRITTEN && payload != null && payload.isVarInstanceOf(0, QPackage.class);
        if (written || event == QSystem.EVENT_DELETED) {
            boolean listed = unindex(path);
            if (written && (listed || !index.isEmpty() && getPackageKind(payload.getVariable(0)) == KIND_LIBRARY))
                index.add(0, payload.getVariable(0));
        }
        tell(system, event, path, payload);
    }

    void notifyListeners(int event, String path, QPackage pack) {
        tell(getQSystem(), event, path, new PayLoad(pack));
    }

    /** The listeners (screens among them) are told on the main thread. */
    void tell(QSystem system, int event, String path, PayLoad payload) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> tell(system, event, path, payload));
            return;
        }
        for (PackageEventListener listener : listeners)
            listener.onEvent(system, event, path, payload);
    }

    public List<QPackage> getPackages() {
        return Collections.unmodifiableList(getIndexedPackages());
    }

    // ---- library.PackageLibrary (the background service QMService) ----

    @Override
    public void attachService(PackageEventListener service) {
        observe(getQSystem());
        addPackageEventListener(service);
    }

    @Override
    public void detachService(PackageEventListener service, boolean evenIfPending) {
        removePackageEventListener(service, evenIfPending);
    }

    @Override
    public QSystem getSystem() {
        return getQSystem();
    }

    @Override
    public QPackage loadPackage(String path) {
        QcmFile file = Quasatro.read(path);
        file.getSummary();
        return file;
    }

    @Override
    public ImageLoader createImageLoader(QPackage pack) {
        return new PackageImageLoader(context, pack.getSystem() != null ? pack.getSystem() : getQSystem(), PackageImageLoader.httpUrlResolver).getImageLoader();
    }

    @Override
    public int getPackageKind(QPackage pack) {
        String path = DocumentUriUtils.getPath(context, Uri.parse(pack.getUriString()));
        for (File dir : getLocalDirectories())
            if (path != null && dir != null && path.startsWith(dir.getAbsolutePath() + File.separator))
                return KIND_LIBRARY;
        return KIND_OUTSIDE;
    }

    @Override
    public List<File> getFiles() {
        List<File> files = new ArrayList<>();
        for (QPackage pack : index) {
            File file = AnalyticsProvider.toFile(Uri.parse(pack.getUriString()));
            if (file != null)
                files.add(file);
        }
        return files;
    }

    // ---- the space as AnalyticsProvider's registries name it (WorkspaceStorage, PackagePlayConfig) ----

    /** A package's settings changed: the listeners hear it written. */
    public void update(QPackage pack) {
        notifyListeners(QSystem.EVENT_WRITTEN, pack.getUriString(), pack);
    }

    /** The workspace folder moved: the packages of the old one are forgotten. */
    public void setWorkspacePath(String path) {
        invalidate();
    }

    /** Adds the folder of a storage to the space. */
    public void setFileResource(AppStorage storage) {
        if (storage != null)
            attachStorage(storage);
    }

    /** Forgets the packages read; the next scan reads them again. */
    public void invalidate() {
        index.clear();
    }

    /** Reads the packages of the space again, on a worker thread. */
    public void reload() {
        new Thread(() -> scan(null, false, null), "workspace-reload").start();
    }

    // ---- the index, as QcmFileManager names it ----

    /** Adds a package read elsewhere to the index (once per uri), without telling the listeners. */
    public void createIndex(QPackage pack) {
        if (pack == null)
            return;
        for (QPackage p : index)
            if (p.getUriString().equals(pack.getUriString()))
                index.remove(p);
        index.add(pack);
    }

    public void createIndex(File file) {
        if (file != null)
            createIndex(read(file.toURI().toString()));
    }

    public void createIndex(String path) {
        if (path != null)
            createIndex(read(path.contains("://") || path.startsWith("file:") ? path : new File(path).toURI().toString()));
    }

    /** A package of the library lies at that uri (matched by storage key, as add does). */
    public boolean contains(String uri) {
        if (uri == null)
            return false;
        Predicate<QPackage> stored = storedAt(uri);
        for (QPackage pack : getIndexedPackages())
            if (stored.test(pack))
                return true;
        return false;
    }

    /** Takes the package at that uri out of the index (its file was deleted); false when none was there. */
    public boolean remove(String uri) {
        addedUris.remove(uri);
        boolean removed = false;
        for (QPackage pack : index)
            if (uri != null && uri.equals(pack.getUriString()))
                removed |= index.remove(pack);
        return removed;
    }

    /** The knowledge levels met in the packages (KnowledgeLevelChooserDialog's icons). */
    public app.promise.ItemStore getIconRepository() {
        return QcmManager.getCatalog().getLevels();
    }

    /** The workspace package "title.qcm"; FileNotFoundException when there is none. */
    public QcmFile open(String title) throws java.io.FileNotFoundException {
        File target = new File(getWorkspaceDir(), title + ".qcm");
        if (!target.exists())
            throw new java.io.FileNotFoundException(target.getPath());
        return getFile(target.getPath());
    }

    /**
     * Writes a package at uri (an existing file is not replaced), or as "name.qcm" in the workspace
     * folder when uri is null, under a new summary id when one is given; returns the package written.
     */
    public QPackage writeFile(QcmFile file, String uri, String name, String newId) throws java.io.IOException {
        if (uri == null)
            uri = new File(getWorkspaceDir(), name + ".qcm").toURI().toString();
        QPackage copy = export(file, uri, false);
        if (newId != null && copy instanceof QcmFile) {
            copy.getSummary().setId(newId);
            ((QcmFile) copy).save();
        }
        return copy;
    }
}
