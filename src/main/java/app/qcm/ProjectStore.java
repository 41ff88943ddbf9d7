package app.qcm;

import android.content.Context;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.PayLoad;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.cache.PackageImageLoader;
import app.core.AnalyticsProvider;
import app.core.PreviewOptions;
import app.task.ClearTask;

/**
 * The user's projects (the quizzes kept for editing in the DUAL workspace mode): the packages of
 * the app's "projects" folder, newest first. It lists, searches, adds, deletes and clears them,
 * and tells its listeners what happens to them.
 */
public class ProjectStore {
    static ProjectStore instance;

    final Context context;
    final Map<PreviewOptions.PackageEventListener, QSystem.EventListener> listeners = new ConcurrentHashMap<>();
    PackageImageLoader thumbnailProvider;

    ProjectStore(Context context) {
        this.context = context;
    }

    public static synchronized ProjectStore getInstance() {
        if (instance == null)
            instance = new ProjectStore(AnalyticsProvider.getAppContext());
        return instance;
    }

    public File getDirectory() {
        return new File(context.getFilesDir(), "projects");
    }

    /** The space of the projects (PackagePlayConfig compares it with a package's own). */
    public QSystem getSystem() {
        return Quasatro.resolveQSystem(getDirectory().toURI().toString());
    }

    File[] files() {
        File[] files = getDirectory().listFiles();
        if (files == null)
            return new File[0];
        Arrays.sort(files, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
        return files;
    }

    /** The projects, newest first; a project that cannot be read is skipped. */
    public List<QProject> getProjects() {
        List<QProject> projects = new ArrayList<>();
        for (File file : files()) {
            try {
                QProject project = Quasatro.resolveQSystem(file.toURI().toString()).edit(file.toURI().toString(), AnalyticsProvider.defaultOptions());
                project.getSummary();
                projects.add(project);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return projects;
    }

    public int getCount() {
        return files().length;
    }

    public List<QProject> search(String text) {
        List<QProject> result = new ArrayList<>();
        for (QProject project : getProjects())
            if (matches(project.getSummary().getTitle(), text) || matches(project.getSummary().getDescription(), text))
                result.add(project);
        return result;
    }

    static boolean matches(String value, String text) {
        return value != null && text != null && value.toLowerCase().contains(text.toLowerCase());
    }

    public boolean existsWithTitle(String title) {
        for (QProject project : getProjects())
            if (title != null && title.equals(project.getSummary().getTitle()))
                return true;
        return false;
    }

    /** Whether a file of that name is in the projects folder. */
    public boolean hasName(String name) {
        return name != null && (new File(getDirectory(), name).exists() || new File(getDirectory(), name + ".qcm").exists());
    }

    /** Whether the package is one of the projects. */
    public boolean contains(QPackage qPackage) {
        File file = qPackage != null ? AnalyticsProvider.toFile(android.net.Uri.parse(qPackage.getUriString())) : null;
        return file != null && getDirectory().equals(file.getParentFile());
    }

    /** Copies a package into the projects folder (under its file name); listeners hear it written. */
    public QPackage addPackage(QPackage pack) {
        try {
            File dir = getDirectory();
            dir.mkdirs();
            String name = pack.getName() != null ? pack.getName() : pack.getSummary().getId() + ".qcm";
            QcmFile file = pack instanceof QcmFile ? (QcmFile) pack : Quasatro.read(pack.getUriString());
            QPackage copy = file.saveAs(new File(dir, name).toURI().toString());
            getSystem().notifyEvent(QSystem.EVENT_WRITTEN, copy.getUriString(), QSystem.CODE_SELF, new PayLoad(copy));
            return copy;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean delete(QPackage project) {
        QSystem system = project.getSystem() != null ? project.getSystem() : getSystem();
        return system.delete(project.getUriString());
    }

    /** Removes every project, on a worker; the result counts the projects removed and kept. */
    public ClearTask clear() {
        ClearTask task = new ClearTask();
        AnalyticsProvider.getTaskRunner().execute(task, this);
        return task;
    }

    /** The thumbnails of the projects' icons. */
    public synchronized PackageImageLoader getThumbnailProvider() {
        if (thumbnailProvider == null)
            thumbnailProvider = new PackageImageLoader(context, getSystem(), PackageImageLoader.httpUrlResolver);
        return thumbnailProvider;
    }

    public PreviewOptions.SubjectFilter getPreviewOptions() {
        return PreviewOptions.SubjectFilter.of(getProjects());
    }

    /** Tells the listener of the events of the projects' files (priority as QSystem's). */
    public void registerListener(final PreviewOptions.PackageEventListener listener, int priority) {
        final String dir = getDirectory().toURI().toString();
        QSystem.EventListener forward = (system, event, path, code, payload) -> {
            if (path != null && path.startsWith(dir))
                listener.onEvent(system, event, path, payload);
        };
        listeners.put(listener, forward);
        getSystem().registerEventListener(forward, priority);
    }

    public void unregisterListener(PreviewOptions.PackageEventListener listener) {
        QSystem.EventListener forward = listeners.remove(listener);
        if (forward != null)
            getSystem().unRegisterEventListener(forward);
    }

    /** Updates the listeners after a project's settings changed. */
    public void update(QPackage pack) {
        getSystem().notifyEvent(QSystem.EVENT_WRITTEN, pack.getUriString(), QSystem.CODE_SELF, new PayLoad(pack));
    }

    /**
     * Copies the package into the projects (opened with the password when it is encrypted), renamed
     * to the title when one is given; the task's result is the new project.
     */
    public async.AsyncTask<QProject> importPackage(final QPackage pack, final String title, final String password, final int mode) {
        async.AsyncTask<QProject> task = new async.AsyncTask<QProject>() {
            @Override
            protected QProject doInBackground(PromiseArgs args) throws Exception {
                if (password != null && pack instanceof com.quasatro.core.io.QPackageImpl
                        && ((com.quasatro.core.io.QPackageImpl) pack).isEncryptionProtected())
                    ((com.quasatro.core.io.QPackageImpl) pack).openEncryptionProtection(password);
                QPackage copy = addPackage(pack);
                if (copy == null)
                    throw new java.io.IOException("The package could not be copied into the projects");
                QProject project = Quasatro.resolveQSystem(copy.getUriString()).edit(copy.getUriString(), AnalyticsProvider.defaultOptions());
                if (title != null) {
                    project.getSummary().setTitle(title);
                    project.save();
                }
                return project;
            }
        };
        return async.CacheFactory.getInstance().execute(task);
    }

    /**
     * Applies (COMPAT_ENABLED) or clears the legacy "compat_bt_3_and_lower" flag on the file and
     * saves it (QcmCompatibilityDialog); the task's result is the file.
     */
    public async.AsyncTask<QcmFile> convert(final app.task.CompatibilityMode mode, final QcmFile qcmFile) {
        async.AsyncTask<QcmFile> task = new async.AsyncTask<QcmFile>() {
            @Override
            protected QcmFile doInBackground(PromiseArgs args) throws Exception {
                if (mode == app.task.CompatibilityMode.COMPAT_ENABLED)
                    app.analytics.CompatQuizHelper.applyCompatFlags(qcmFile, "compat_bt_3_and_lower");
                else
                    app.analytics.CompatQuizHelper.clearCompatFlags(qcmFile, "compat_bt_3_and_lower");
                qcmFile.save();
                return qcmFile;
            }
        };
        return async.CacheFactory.getInstance().execute(task);
    }

    /** Records how a project was imported (the choice made on the compatibility notice). */
    public void registerImport(int mode, QProject project) {
        if (project != null)
            AnalyticsProvider.getStore("project_imports").putInt(project.getUriString(), mode);
    }

    private volatile boolean silent;

    /**
     * Silences the store (the workspace takes its place) and, when silenced, copies its projects
     * into the workspace; the task's result counts them.
     */
    public async.AsyncTask setSilent(boolean silent) {
        this.silent = silent;
        migration.WorkspaceMigrationTask task = new migration.WorkspaceMigrationTask();
        AnalyticsProvider.getTaskRunner().execute(task, this);
        return task;
    }

    public boolean isSilent() {
        return silent;
    }
}
