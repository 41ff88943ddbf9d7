package app.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.cache.ImageLoaderRegistry;
import app.providers.PackageSource;
import app.providers.PackageStore;
import app.image.ImageLoader;
import com.android.qmaker.core.entities.User;
import com.google.gson.Gson;
import com.quasatro.core.entities.Author;
import events.ActivityWatcher;
import app.events.Analytics;
import async.CacheFactory;
import androidx.core.content.FileProvider;
import qxt.QxtExtractor;
import app.storage.FileStorageBase;

/**
 * The base of the app's Application (QcmMaker extends it): the running instance and its context,
 * the named stores kept in the app's files, the times of install, first and last launch, the
 * installation's id, and the image loader the screens share.
 */
public class AnalyticsProvider extends Application {

    static final String LIFECYCLE_STORE = "app_lifecycle";
    static final String DEFAULT_STORE = "app_preferences";

    private static AnalyticsProvider instance;
    private static long processStart = SystemClock.elapsedRealtime();
    private static ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        processStart = SystemClock.elapsedRealtime();
        ActivityWatcher.install(this);
        recordLaunch();
    }

    /** Keeps the first and the previous launch times. */
    private void recordLaunch() {
        FileStorageBase store = getStore(LIFECYCLE_STORE);
        long now = System.currentTimeMillis();
        if (!store.contains("first_open_time"))
            store.putLong("first_open_time", now);
        store.putLong("last_open_time", store.getLong("current_open_time", now));
        store.putLong("current_open_time", now);
        store.putInt("launch_count", store.getInt("launch_count", 0) + 1);
    }

    /** How many times the app was launched (process starts), this one included. */
    public static int getLaunchCount() {
        return getStore(LIFECYCLE_STORE).getInt("launch_count", 0);
    }

    public static AnalyticsProvider getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    // ---- named stores in the app's files ----

    /** The values of the store of that name, kept across restarts. */
    public static FileStorageBase getStore(String name) {
        return new FileStorageBase(instance).named(name);
    }

    public static FileStorageBase getStorage(String name) {
        return getStore(name);
    }

    public static FileStorageBase getPrefs(String name) {
        return getStore(name);
    }

    public static FileStorageBase getStorageFor(String name) {
        return getStore(name);
    }

    public static FileStorageBase forName(String name) {
        return getStore(name);
    }

    /** The app's general preferences. */
    public static FileStorageBase getPreferences() {
        return getStore(DEFAULT_STORE);
    }

    // ---- times ----

    private static PackageInfo packageInfo() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** When the app was installed (the first launch when the system does not say). */
    public static long getInstallTime() {
        PackageInfo info = packageInfo();
        return info != null && info.firstInstallTime > 0 ? info.firstInstallTime : firstOpenTime();
    }

    /** When the app was last installed or updated. */
    public static long lastUpdateTime() {
        PackageInfo info = packageInfo();
        return info != null && info.lastUpdateTime > 0 ? info.lastUpdateTime : getInstallTime();
    }

    public static long firstOpenTime() {
        return getStore(LIFECYCLE_STORE).getLong("first_open_time", System.currentTimeMillis());
    }

    public static long getFirstLaunchTime() {
        return firstOpenTime();
    }

    /** When the app was launched before this launch (this launch for the first one). */
    public static long lastOpenTime() {
        return getStore(LIFECYCLE_STORE).getLong("last_open_time", System.currentTimeMillis());
    }

    /** How long ago the app was first launched. */
    public static long getUptime(TimeUnit unit) {
        return unit.convert(Math.max(0, System.currentTimeMillis() - firstOpenTime()), TimeUnit.MILLISECONDS);
    }

    /** How long this launch has been running. */
    public static long getElapsed(TimeUnit unit) {
        return unit.convert(SystemClock.elapsedRealtime() - processStart, TimeUnit.MILLISECONDS);
    }

    /** The current time (the device's clock). */
    public static long getServerTime() {
        return System.currentTimeMillis();
    }

    // ---- ids ----

    /** A random id made once for this installation: the seed of the ids the app generates. */
    public static String getIdSeed() {
        FileStorageBase store = getStore(LIFECYCLE_STORE);
        String id = store.getString("installation_id");
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.putString("installation_id", id);
        }
        return id;
    }

    // ---- images ----

    /** The image loader the screens share. */
    public static ImageLoader getImageLoader() {
        if (imageLoader == null)
            imageLoader = new ImageLoader(instance);
        return imageLoader;
    }

    /**
     * The image loader of a package's pictures: streams are opened through the package's storage
     * system (editor search, AppUtils).
     */
    public static ImageLoader getImageLoader(com.quasatro.core.io.QPackage pack) {
        if (pack == null || pack.getSystem() == null)
            return getImageLoader();
        return new app.cache.PackageImageLoader(getContext(), pack.getSystem(), app.cache.PackageImageLoader.httpUrlResolver).getImageLoader();
    }

    public static ImageLoader defaultImageLoader() {
        return getImageLoader();
    }

    private static ImageLoaderRegistry localLoaders, contentLoaders, fileLoaders;

    /** Image loaders registered for packages by a screen (none made on demand). */
    public static synchronized ImageLoaderRegistry localLoaders() {
        if (localLoaders == null)
            localLoaders = new ImageLoaderRegistry(instance, false);
        return localLoaders;
    }

    /** Image loaders of packages read through a content provider. */
    public static synchronized ImageLoaderRegistry contentLoaders() {
        if (contentLoaders == null)
            contentLoaders = new ImageLoaderRegistry(instance, true);
        return contentLoaders;
    }

    /** Image loaders of packages read from files (or any other source). */
    public static synchronized ImageLoaderRegistry fileLoaders() {
        if (fileLoaders == null)
            fileLoaders = new ImageLoaderRegistry(instance, true);
        return fileLoaders;
    }

    private static PackageSource defaultSource, webDefaultSource;

    /** The app's source of packages (stored files). */
    public static synchronized PackageSource getDefault() {
        if (defaultSource == null)
            defaultSource = new PackageSource(instance, "file:///", fileLoaders());
        return defaultSource;
    }

    /** The source of packages opened from other apps (content providers) and the web. */
    public static synchronized PackageSource getWebDefault() {
        if (webDefaultSource == null)
            webDefaultSource = new PackageSource(instance, "content://" + (instance != null ? instance.getPackageName() : "app"), contentLoaders());
        return webDefaultSource;
    }

    private static PackageStore packageStore;

    /** Copies of packages made to other places (the previewer's import). */
    public static synchronized PackageStore getPackageStore() {
        if (packageStore == null)
            packageStore = new PackageStore(instance);
        return packageStore;
    }

    /** A loader of its own, for a screen that changes its settings. */
    public static ImageLoader createImageLoader() {
        return new ImageLoader(instance);
    }

    // ---- files ----

    /** Whether the uri names a file of this device (file:// or a path). */
    public static boolean isLocalUri(Uri uri) {
        return uri != null && (uri.getScheme() == null || "file".equals(uri.getScheme()));
    }

    /** The file a local uri names; null for any other uri. */
    public static File toFile(Uri uri) {
        return isLocalUri(uri) && uri.getPath() != null ? new File(uri.getPath()) : null;
    }

    // ---- the user and the author profile ----

    static final String PROFILE_STORE = "user_profile";

    /** The signed-in user kept by the session; null when nobody signed in. */
    public static User getCurrentUser() {
        String json = getStore(PROFILE_STORE).getString("current_user");
        if (json == null)
            return null;
        try {
            return new Gson().fromJson(json, User.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Keeps the signed-in user (null signs out). */
    public static void setCurrentUser(User user) {
        if (user == null)
            getStore(PROFILE_STORE).remove("current_user");
        else
            getStore(PROFILE_STORE).putString("current_user", new Gson().toJson(user));
    }

    public static boolean isSignedIn() {
        return getCurrentUser() != null;
    }

    public static boolean isUserLoggedIn() {
        return isSignedIn();
    }

    /** The author the user's quizzes are signed with: the signed-in user; null when none. */
    public static Author getCurrentAuthor() {
        User user = getCurrentUser();
        if (user == null)
            return null;
        Author author = new Author(user.getId(), user.getDisplayName());
        author.photoUri = user.getPictureUri();
        author.email = user.getEmail();
        author.webSite = user.getWebSite();
        author.bibliography = user.getBibliography();
        author.exposed = user.isExposed();
        return author;
    }

    /** Whether the user's quizzes are signed: an author with a name. */
    public static boolean isAuthorDefined() {
        Author author = getCurrentAuthor();
        return author != null && author.getDisplayName() != null && !author.getDisplayName().isEmpty();
    }

    /** The author new quizzes get: the current author with a name; null (an anonymous quiz) when none. */
    public static Author getDefaultAuthor() {
        return isAuthorDefined() ? getCurrentAuthor() : null;
    }

    public static Author getAuthor() {
        return getDefaultAuthor();
    }

    /** The author a package is opened for editing with. */
    public static Author defaultOptions() {
        return getDefaultAuthor();
    }

    // ---- importing ----

    /** Reads questions and answers from QXT text files. */
    public static QxtExtractor getQxtExtractor() {
        return new QxtExtractor(getAppContext());
    }

    // ---- tasks and ids ----

    /** Runs the app's background tasks. */
    public static CacheFactory getTaskRunner() {
        return CacheFactory.getInstance();
    }

    public static CacheFactory getExecutor() {
        return getTaskRunner();
    }

    /** A new unique id (for a subject, a level...). */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /** This launch's session (QcmMaker.getSessionTracker(), AnalyticsTracker): its id, and the ids it gives new items. */
    public static final class SessionTracker {
        private final String sessionId = UUID.randomUUID().toString();

        public String getSessionId() {
            return sessionId;
        }

        public String nextId() {
            return generateId();
        }

        /** The tasks of this session (LocationPickerDialog's save): a task added runs in the background. */
        public static final class SessionTasks {
            public boolean add(async.AsyncTask<?> task) {
                async.CacheFactory.getInstance().execute(task);
                return true;
            }
        }

        private final SessionTasks tasks = new SessionTasks();

        public SessionTasks getTasks() {
            return tasks;
        }

        /** The packages and files opened in this session, by uri. */
        private final java.util.Set<String> opened = java.util.Collections.synchronizedSet(new java.util.LinkedHashSet<>());

        public void trackPackage(com.quasatro.core.io.QPackage pkg) {
            if (pkg != null)
                opened.add(pkg.getUriString());
        }

        public void trackFile(java.io.File file) {
            if (file != null)
                opened.add(android.net.Uri.fromFile(file).toString());
        }

        public boolean isTracked(String uri) {
            return opened.contains(uri);
        }
    }

    private static final SessionTracker TRACKER = new SessionTracker();

    public static SessionTracker getSessionTracker() {
        return TRACKER;
    }

    /** The analytics tracker; its session id and new ids come from getSessionTracker(). */
    public static app.analytics.AnalyticsTracker getTracker() {
        return app.analytics.AnalyticsTracker.getInstance(instance);
    }

    /** A content uri other apps may read for a file of the app (the app's FileProvider). */
    public static Uri getUriForFile(File file) {
        return FileProvider.getUriForFile(instance, instance.getPackageName() + ".provider.file", file);
    }

    /** Shares the installed APK through the chooser: a copy in the cache, served by the FileProvider. */
    public void shareApk() {
        File copy = new File(getCacheDir(), getPackageName() + ".apk");
        try (java.io.InputStream in = new java.io.FileInputStream(getApplicationInfo().sourceDir);
             java.io.OutputStream out = new java.io.FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return;
        }
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND)
                .setType("application/vnd.android.package-archive")
                .putExtra(android.content.Intent.EXTRA_STREAM, getUriForFile(copy))
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(android.content.Intent.createChooser(send, null).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // ---- the app's knowledge of its storage ----

    /** The running app. */
    public static AnalyticsProvider getCurrent() {
        return instance;
    }

    /**
     * Re-reads what the app knows of its storage after an access to it changed: tells the
     * subscribers of the "refresh" event (the app subclass reloads its library).
     */
    public void refresh() {
        Analytics.getInstance().dispatch("refresh", this);
    }


    /** The packages an earlier version left in the app's files. */
    public static RecoveredStore getRecoveredStore() {
        return new RecoveredStore(getAppContext());
    }

    /** The packages waiting for migration; empty when there are none or they cannot be read. */
    public java.util.List listMigrationItems() {
        try {
            return getRecoveredStore().listRecovered();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new java.util.ArrayList();
        }
    }

    /** Writes a copy of the package at the path and gives the copy. */
    public com.quasatro.core.io.QPackage copyPackage(com.quasatro.core.io.QPackage pkg, String path) throws java.io.IOException {
        com.quasatro.core.io.QcmFile file = pkg instanceof com.quasatro.core.io.QcmFile ? (com.quasatro.core.io.QcmFile) pkg
                : com.quasatro.core.engines.Quasatro.read(pkg.getUriString());
        return file.saveAs(Uri.fromFile(new File(path)).toString());
    }


    /** Where the packages opened from other apps to be previewed are told of. */
    public static PreviewOptions getPreviewEvents() {
        return getWebDefault();
    }

    /** The user's projects (the DUAL workspace mode's second page). */
    public static app.qcm.ProjectStore getEngine() {
        return app.qcm.ProjectStore.getInstance();
    }

    public static app.qcm.ProjectStore getProjectStore() {
        return getEngine();
    }

    public static app.qcm.ProjectStore getProjectManager() {
        return getEngine();
    }

    public static app.qcm.ProjectStore getInternal() {
        return getEngine();
    }

    /** The projects, read again from their folder. */
    public java.util.List<com.quasatro.core.io.QPackage> loadPackages(boolean reload) {
        return new java.util.ArrayList<>(getEngine().getProjects());
    }

    /** The image loader the lists share for pictures that are not in a package. */
    public static ImageLoader getImageCache() {
        return getImageLoader();
    }

    /** The app's general preferences (the drawer's reset clears them). */
    public static FileStorageBase getStore() {
        return getPreferences();
    }

    /** The marks policies of the older versions, by their description. */
    public java.util.Map<String, com.quasatro.core.interfaces.MarksPolicyDefinition> getMarksPolicies() {
        java.util.Map<String, com.quasatro.core.interfaces.MarksPolicyDefinition> policies = new java.util.LinkedHashMap<>();
        for (com.quasatro.core.interfaces.MarksPolicyDefinition definition : new com.quasatro.core.interfaces.MarksPolicyDefinition[]{
                com.quasatro.core.interfaces.MarksPolicyDefinition.SUCCESS_PLUS__MINUS_ON_ERROR,
                com.quasatro.core.interfaces.MarksPolicyDefinition.SUCCESS_PLUS__ANNUL_ON_ERROR,
                com.quasatro.core.interfaces.MarksPolicyDefinition.SUCCESS_PLUS__FAIL_MINUS,
                com.quasatro.core.interfaces.MarksPolicyDefinition.ALL_OR_NOTHING,
                com.quasatro.core.interfaces.MarksPolicyDefinition.ALL_OR_MINUS,
                com.quasatro.core.interfaces.MarksPolicyDefinition.ONE_PER_SUCCESS})
            policies.put(definition.getDescription(), definition);
        return policies;
    }

    // ---- the workspace ----
    /** The user's space of packages (the workspace folder and the folders added to it). */
    public static app.qcm.Workspace getManager() {
        return app.qcm.QcmManager.getWorkspace();
    }

    public static app.qcm.Workspace getPackageLibrary() {
        return getManager();
    }

    public static app.qcm.Workspace getLocalSpace() {
        return getManager();
    }

    public static app.qcm.Workspace getFileOps() {
        return getManager();
    }

    public static app.qcm.Workspace getFileManager() {
        return getManager();
    }

    public static app.qcm.Workspace getIndex() {
        return getManager();
    }

    public static app.qcm.Workspace getStorage() {
        return getManager();
    }

    public static app.qcm.Workspace getExporter() {
        return getManager();
    }

    /** The space of the packages shown on the home pages (the workspace). */
    public static app.qcm.Workspace getExternal() {
        return getManager();
    }

    /** Where the packages that are played and changed are told of: the workspace. */
    public static PreviewOptions getPlayEvents() {
        return getManager();
    }

    public static PreviewOptions getPackageEvents() {
        return getManager();
    }

    /** The registries of the workspace folder and of its documents: the space itself. */
    public static app.qcm.Workspace getWorkspaceRegistry() {
        return getManager();
    }

    public static app.qcm.Workspace getDocumentDataSet() {
        return getManager();
    }

    public static app.qcm.Workspace getFileDataSet() {
        return getManager();
    }



    public static app.qcm.Workspace getPackageRepository() {
        return getManager();
    }

    public static app.qcm.Workspace getFileRepository() {
        return getManager();
    }

    public static app.qcm.ProjectStore getProjectRepository() {
        return app.qcm.ProjectStore.getInstance();
    }

    public static app.qcm.Workspace getRemoteSpace() {
        return getManager();
    }

    public static app.qcm.Workspace getSharedSpace() {
        return getManager();
    }

    public static app.qcm.Workspace getBackupSpace() {
        return getManager();
    }

    /** A uri other apps may read for the package: its FileProvider uri for a file, else its own uri. */
    private Uri shareableUri(com.quasatro.core.io.QPackage qPackage) {
        Uri uri = Uri.parse(qPackage.getUriString());
        File file = toFile(uri);
        return file != null ? getUriForFile(file) : uri;
    }

    /** Shares the packages through the chooser. */
    public void sharePackages(java.util.List packages) {
        java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
        for (Object item : packages)
            uris.add(shareableUri((com.quasatro.core.io.QPackage) item));
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND_MULTIPLE)
                .setType("application/octet-stream")
                .putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris)
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(android.content.Intent.createChooser(send, null).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Shares one package through the chooser: the quiz file (a uri other apps may read, with the
     * quiz type) and, as text, a link to the app that opens it (the promoted distribution's store
     * page). isFile (a publish share) does not change what is sent.
     */
    public void shareDistribution(com.quasatro.core.io.QPackage qPackage, boolean isFile, String promotedPackageName) {
        String appLink = "https://play.google.com/store/apps/details?id=" + (promotedPackageName != null ? promotedPackageName : getPackageName());
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND)
                .putExtra(android.content.Intent.EXTRA_TEXT, appLink)
                .setType(com.solrozo.qcm.engines.UriRouter.MIME_QCM).putExtra(android.content.Intent.EXTRA_STREAM, shareableUri(qPackage))
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(android.content.Intent.createChooser(send, null).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The demo quiz just written (DemoDeployer): remembered, and handed to the library, which lists it. */
    public void recordDemoUri(Uri uri) {
        getPreferences().putString("demo_package_uri", uri.toString());
        getManager().readPackages(new Uri[]{uri}, null);
    }

    public void recordDemoFile(File file) {
        recordDemoUri(Uri.fromFile(file));
    }

    /** Imports packages into the user's projects. */
    public static app.qcm.ProjectStore getImporter() {
        return app.qcm.ProjectStore.getInstance();
    }

    /** The app's component of that class (the running application itself); null for another class. */
    public static Object getComponent(Class<?> type) {
        return type.isInstance(instance) ? instance : null;
    }

    /** The root folders of the device's storage volumes. */
    public java.util.List<File> getStorageVolumes() {
        java.util.List<File> roots = new java.util.ArrayList<>();
        android.os.storage.StorageManager manager = (android.os.storage.StorageManager) getSystemService(STORAGE_SERVICE);
        if (manager != null)
            for (android.os.storage.StorageVolume volume : manager.getStorageVolumes())
                if (volume.getDirectory() != null)
                    roots.add(volume.getDirectory());
        return roots;
    }


    /** Brings a package to the current format by saving it again; false when it is not a .qcm file or cannot be saved. */
    public boolean updateStatus(com.quasatro.core.io.QPackage pkg, boolean save) {
        if (!(pkg instanceof com.quasatro.core.io.QcmFile))
            return false;
        try {
            if (save)
                ((com.quasatro.core.io.QcmFile) pkg).save();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The DUAL mode's project store is in use (not silenced by a switch to SINGLE). */
    public boolean isEnabled() {
        return !app.qcm.ProjectStore.getInstance().isSilent();
    }

    /** What a subject's name must match in the subject editor: any text with a visible character. */
    public String getRegex() {
        return "(?s).*\\S.*";
    }

    /** The indexed packages whose summary id is the key (the demo's copies, under DemoDeployer.TASK_ID). */
    public java.util.List<com.quasatro.core.io.QPackage> getListByKey(String key) {
        java.util.List<com.quasatro.core.io.QPackage> packages = new java.util.ArrayList<>();
        for (com.quasatro.core.io.QPackage pack : getManager().getIndexedPackages())
            if (key.equals(pack.getSummary().getId()))
                packages.add(pack);
        return packages;
    }
}
