package com.solrozo.qcm.engines;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.ZipFileIoInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.cache.DeferredPromise;
import app.core.AnalyticsProvider;
import app.promise.Task2;
import store.KeyValueStore;

/**
 * The application: the running instance the screens reach for their stores, workspace mode,
 * activity tracking and the main thread; it starts the engine and the services on creation.
 */
public class QcmMaker extends AnalyticsProvider {

    /** How the home screen shows the workspace: one list, or quizzes and projects apart. */
    public enum WorkspaceMode {SINGLE, DUAL}

    /** Why a package is opened: to edit it, to read (play) it, or to import it. */
    public enum AccessMode {EDITOR, READER, IMPORT}

    /** Told when the app comes to the foreground (true) or leaves it (false). */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean isVisibleComponent);
    }

    /** Keys of the duration extras of a package summary. */
    public static final class DurationMetrics {
        /** Summary extra: seconds per question the duration was computed from (-1 when set by hand). */
        public static final String computeDurationKey = "computed_duration_per_question";

        private DurationMetrics() {
        }
    }

    static final String PREFS_APP = "qcm_maker";
    static final String KEY_WORKSPACE_MODE = "workspace_mode";
    static final String SETTINGS_MONETIZER = "monetizer_settings";

    private static QcmMaker instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The activities alive, oldest first. */
    final List<WeakReference<Activity>> activities = new ArrayList<>();
    /** The last activity resumed (kept after it pauses). */
    Activity lastActivity;
    /** The activity resumed now; null while none is. */
    Activity currentActivity;
    Class previousActivityClass;
    int startedCount;
    final List<VisibilityListener> visibilityListeners = new ArrayList<>();

    final DeferredPromise<Object> engineReady = new DeferredPromise<>();
    EnsureEngineStartedProcess engineProcess;

    public static QcmMaker getInstance() {
        return instance;
    }

    public static QcmMaker get() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityTracker());
        registerQSystems();
        services.PlayModes.restoreDefault(this);
        registerOnboardings();
        startServices();
    }

    /** Settles with the first activity resumed (the one that may show the ads consent form). */
    final DeferredPromise<Object> firstActivity = new DeferredPromise<>();

    /**
     * What Application.onCreate must start, in the order the classes ask: the monetization
     * managers (TrialBootstrap), the premium gates (PremiumOrchestrator, once per process), the
     * analytics router (RunnerEventRouter), the integrity check (EngineVerifier), then the system
     * checks (SystemInitializer, which waits for the engine).
     */
    void startServices() {
        // The managers are process-wide singletons that refuse a second initialization.
        if (com.solrozo.qcm.monetizations.core.LicenceManager.getInstance() == null)
            com.solrozo.qcm.monetizations.core.TrialBootstrap.initialize(this, getInstallId(), trialManager -> null, () -> firstActivity);
        if (!app.premium.PremiumOrchestrator.isInitialized())
            app.premium.PremiumOrchestrator.initialize(this);
        app.analytics.RunnerEventRouter.install(app.analytics.AnalyticsTracker.getInstance(this));
        app.bootstrap.EngineVerifier.init(this);
        app.analytics.SystemInitializer.create(this);
    }

    // ---- main thread ----

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static boolean postOnMain(Runnable runnable) {
        return mainHandler.post(runnable);
    }

    public static boolean postDelayedOnMain(Runnable runnable, long delayMillis) {
        return mainHandler.postDelayed(runnable, delayMillis);
    }

    public static boolean postDelayed(Runnable runnable, long delayMillis) {
        return postDelayedOnMain(runnable, delayMillis);
    }

    public static boolean runDelayed(Runnable runnable, long delayMillis) {
        return postDelayedOnMain(runnable, delayMillis);
    }

    public static void removeMainCallback(Runnable runnable) {
        if (runnable != null)
            mainHandler.removeCallbacks(runnable);
    }

    public static void cancelDelayed(Runnable runnable) {
        removeMainCallback(runnable);
    }

    public static void removeCallbacks(Runnable runnable) {
        removeMainCallback(runnable);
    }

    // ---- workspace mode ----

    static KeyValueStore appPreferences() {
        return new KeyValueStore(instance).withNamespace(PREFS_APP);
    }

    /** SINGLE unless DUAL was chosen (or kept for an older install by the update). */
    public static WorkspaceMode getWorkspaceMode() {
        String mode = appPreferences().getString(KEY_WORKSPACE_MODE, WorkspaceMode.SINGLE.name());
        try {
            return WorkspaceMode.valueOf(mode);
        } catch (IllegalArgumentException e) {
            return WorkspaceMode.SINGLE;
        }
    }

    public static void setWorkspaceMode(WorkspaceMode mode) {
        appPreferences().putString(KEY_WORKSPACE_MODE, (mode != null ? mode : WorkspaceMode.SINGLE).name());
    }

    /** Sets the mode; with force false a mode already chosen stays. */
    public static void applyWorkspaceMode(WorkspaceMode mode, boolean force) {
        if (force || !appPreferences().contains(KEY_WORKSPACE_MODE))
            setWorkspaceMode(mode);
    }

    public static boolean isDualWorkspace() {
        return getWorkspaceMode() == WorkspaceMode.DUAL;
    }

    public static boolean isWorkspaceModeSupported(WorkspaceMode mode) {
        return mode != null;
    }

    // ---- stores ----

    /** The settings the app keeps for itself (versions, flags of the start-up jobs). */
    public KeyValueStore getMonetizerSettings() {
        return new KeyValueStore(this).withNamespace(SETTINGS_MONETIZER);
    }

    public KeyValueStore monetizerSettings() {
        return getMonetizerSettings();
    }

    /** The store of that name. */
    public KeyValueStore getKeyValueStore(String name) {
        return new KeyValueStore(this).withNamespace(name);
    }

    /** The settings the preference screens write. */
    public KeyValueStore getDefaultSettings() {
        return getKeyValueStore(getPackageName() + "_preferences");
    }

    /** The settings of the preference screen of that name. */
    public KeyValueStore getNamedSettings(String name) {
        return getKeyValueStore(name);
    }

    // ---- ids, times, locale ----

    public static String getInstallId() {
        return getIdSeed();
    }

    /** When the app was installed. */
    public static long getLastModifiedTime() {
        return getInstallTime();
    }

    /** How long ago the app was first launched. */
    public static long getElapsedTime(TimeUnit unit) {
        return getUptime(unit);
    }

    /** The locale the app shows. */
    public static Locale getLocale() {
        Configuration configuration = instance.getResources().getConfiguration();
        return !configuration.getLocales().isEmpty() ? configuration.getLocales().get(0) : Locale.getDefault();
    }

    public Locale getCurrentLocale() {
        return getLocale();
    }

    /** The device's locale. */
    public static Locale getSystemLocale() {
        return android.content.res.Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /** Another distribution of the app (a package of the same family) is installed. */
    public static boolean hasCompatibleSignature() {
        return !otherDistributions(false).isEmpty();
    }

    /** Another distribution of the app signed with the same key is installed. */
    public static boolean hasSameSignature() {
        return !otherDistributions(true).isEmpty();
    }

    private static List<String> otherDistributions(boolean sameSignature) {
        List<String> names = new ArrayList<>();
        PackageManager pm = instance.getPackageManager();
        String own = instance.getPackageName();
        String family = own.substring(0, own.lastIndexOf('.') + 1);
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            if (info.packageName.equals(own) || !info.packageName.startsWith(family))
                continue;
            if (!sameSignature || pm.checkSignatures(own, info.packageName) == PackageManager.SIGNATURE_MATCH)
                names.add(info.packageName);
        }
        return names;
    }

    // ---- activities ----

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The resumed activity, else the last one resumed that is still alive. */
    public Activity getActiveActivity() {
        if (currentActivity != null)
            return currentActivity;
        return lastActivity != null && !lastActivity.isDestroyed() ? lastActivity : null;
    }

    public Activity getLastActivity() {
        return lastActivity;
    }

    public Class getLastActivityClass() {
        return lastActivity != null ? lastActivity.getClass() : null;
    }

    public Class getCurrentActivityClass() {
        return currentActivity != null ? currentActivity.getClass() : null;
    }

    public Class getCurrentScreenClass() {
        Activity activity = getActiveActivity();
        return activity != null ? activity.getClass() : null;
    }

    /** The class of the activity resumed before the last one. */
    public Class getPreviousActivityClass() {
        return previousActivityClass;
    }

    /** The newest living activity that is a clazz: the last resumed one first. */
    public Activity getActivityOfClass(Class clazz) {
        if (lastActivity != null && !lastActivity.isDestroyed() && clazz.isInstance(lastActivity))
            return lastActivity;
        synchronized (activities) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity activity = activities.get(i).get();
                if (activity != null && !activity.isDestroyed() && clazz.isInstance(activity))
                    return activity;
            }
        }
        return null;
    }

    public Activity getLastActivityIgnoringClass(Class clazz) {
        return getActivityOfClass(clazz);
    }

    public Activity findActivity(Class clazz) {
        return getActivityOfClass(clazz);
    }

    public void addVisibilityListener(VisibilityListener listener) {
        synchronized (visibilityListeners) {
            visibilityListeners.add(listener);
        }
    }

    public boolean removeVisibilityListener(VisibilityListener listener) {
        synchronized (visibilityListeners) {
            return visibilityListeners.remove(listener);
        }
    }

    void notifyVisibility(boolean visible) {
        List<VisibilityListener> listeners;
        synchronized (visibilityListeners) {
            listeners = new ArrayList<>(visibilityListeners);
        }
        for (VisibilityListener listener : listeners)
            listener.onVisibilityChanged(visible);
    }

    /** Keeps the living activities, the resumed one and whether the app is in the foreground. */
    class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (activities) {
                activities.add(new WeakReference<>(activity));
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (startedCount++ == 0)
                notifyVisibility(true);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (lastActivity != null && lastActivity != activity)
                previousActivityClass = lastActivity.getClass();
            lastActivity = activity;
            currentActivity = activity;
            if (!firstActivity.isSettled())
                firstActivity.resolve(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (currentActivity == activity)
                currentActivity = null;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (startedCount > 0 && --startedCount == 0)
                notifyVisibility(false);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (activities) {
                for (int i = activities.size() - 1; i >= 0; i--) {
                    Activity a = activities.get(i).get();
                    if (a == null || a == activity)
                        activities.remove(i);
                }
            }
            if (lastActivity == activity)
                lastActivity = null;
        }
    }

    // ---- engine ----

    /** Starts the engine once; the task settles when it is ready. */
    public synchronized Task2 startEngine() {
        if (engineProcess == null) {
            engineProcess = new EnsureEngineStartedProcess(this);
            engineProcess.run();
        }
        return engineReady;
    }

    /** The engine's ready task (starting the engine if it is not yet). */
    public Task2 ensureEngineReady() {
        return startEngine();
    }

    /**
     * The engine's ready task, settled once the billing, licence and trial managers have answered
     * too (ready, failed or in fallback): the premium gates set themselves up on it. It waits at
     * most a minute; the gates then find the managers not ready and stay as they are.
     */
    public Task2 getReadyTask() {
        DeferredPromise<Object> ready = new DeferredPromise<>();
        startEngine().whenDone(result -> resolveWhenManagersReady(ready, 300));
        return ready;
    }

    void resolveWhenManagersReady(DeferredPromise<Object> ready, int attempts) {
        if (attempts <= 0 || com.solrozo.qcm.monetizations.core.BillingManager.isReady()
                && com.solrozo.qcm.monetizations.core.LicenceManager.isReady()
                && com.solrozo.qcm.monetizations.core.TrialManager.isReady())
            ready.resolve(null);
        else
            getMainHandler().postDelayed(() -> resolveWhenManagersReady(ready, attempts - 1), 200);
    }

    public Task2 whenReady() {
        return startEngine();
    }

    public boolean isInitialized() {
        return engineReady.isSettled();
    }

    /**
     * The start of the engine: old cache files go, the editor launcher gets its open handler, and
     * the engine is marked ready.
     */
    public static class EnsureEngineStartedProcess implements Runnable {
        final QcmMaker maker;

        EnsureEngineStartedProcess(QcmMaker maker) {
            this.maker = maker;
        }

        @Override
        public void run() {
            long now = System.currentTimeMillis();
            long lastCleanup = maker.getMonetizerSettings().getLong("last_environment_regularization_time", 0);
            if (now - lastCleanup >= TimeUnit.DAYS.toMillis(1))
                new Thread(new CacheCleanupTask(this, now)).start();
            com.android.qmaker.core.app.editor.EditorLauncher.setCallback(new ProjectOpenHandler(this));
            if (app.bootstrap.UpdateManager.getInstance() == null)
                app.bootstrap.UpdateManager.init(maker);
            maker.engineReady.resolve(null);
        }
    }

    // ---- package spaces ----

    /** Packages under content:// and android.resource:// uris are read (and content:// ones written) through the content resolver. */
    private void registerQSystems() {
        final QSystem contentSystem = new QSystem(new ContentIoInterface(getContentResolver()));
        Quasatro.registerQSystemProvider(-1, uri -> uri != null && (uri.startsWith(ContentResolver.SCHEME_CONTENT + ":")
                || uri.startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE + ":")) ? contentSystem : null);
    }

    /**
     * Reads the zip of a package (or one of its entries, named by the uri's fragment) from the content resolver,
     * and writes it there as one zip; a document is created in its folder (the document id before its last "/", or its volume's root),
     * replaced, renamed and deleted through the documents API.
     */
    static class ContentIoInterface implements IOInterface {
        final ContentResolver resolver;

        ContentIoInterface(ContentResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public InputStream openInputStream(URI uri) throws IOException {
            String fragment = uri.getRawFragment();
            String location = fragment != null ? uri.toString().substring(0, uri.toString().lastIndexOf('#')) : uri.toString();
            InputStream in = resolver.openInputStream(Uri.parse(location));
            if (in == null)
                throw new IOException("Unable to open " + location);
            if (TextUtils.isEmpty(fragment))
                return in;
            String entryName = URLDecoder.decode(fragment, "UTF-8");
            ZipInputStream zip = new ZipInputStream(in);
            try {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if (entry.getName().equals(entryName))
                        return zip;
                }
            } catch (IOException | RuntimeException e) {
                zip.close();
                throw e;
            }
            zip.close();
            throw new IOException("No entry " + entryName + " in " + location);
        }

        static Uri folderOf(Uri document) {
            String id = DocumentsContract.getDocumentId(document);
            int slash = id.lastIndexOf('/');
            // A document at the root of its volume ("primary:quiz.qcm") is in the root ("primary:").
            String folderId = id.substring(0, slash >= 0 ? slash : id.indexOf(':') + 1);
            return DocumentsContract.isTreeUri(document) ? DocumentsContract.buildDocumentUriUsingTree(document, folderId)
                    : DocumentsContract.buildDocumentUri(document.getAuthority(), folderId);
        }

        static String nameOf(Uri document) {
            String id = DocumentsContract.getDocumentId(document);
            int slash = id.lastIndexOf('/');
            return id.substring((slash >= 0 ? slash : id.indexOf(':')) + 1);
        }

        @Override
        public boolean delete(String uri) {
            try {
                return DocumentsContract.deleteDocument(resolver, Uri.parse(uri));
            } catch (Exception e) {
                return false;
            }
        }

        /** Puts the document in the place of another of its folder (a written part onto its package), replacing it. */
        @Override
        public boolean moveTo(String from, String to) {
            try {
                String name = nameOf(Uri.parse(to));
                Uri aside = null;
                if (exists(to)) {
                    aside = DocumentsContract.renameDocument(resolver, Uri.parse(to), name + ".old");
                    if (aside == null)
                        return false;
                }
                Uri moved = null;
                try {
                    moved = DocumentsContract.renameDocument(resolver, Uri.parse(from), name);
                } finally {
                    if (aside != null && moved == null)
                        DocumentsContract.renameDocument(resolver, aside, name);
                    else if (aside != null)
                        delete(aside.toString());
                }
                return moved != null;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /** Writes the package as the file space does, into its document (created in its folder when missing). */
        @Override
        public IOHandler.QWriter getWriter(QPackage qPackage) {
            return new ZipFileIoInterface() {
                @Override
                protected OutputStream openPackage(URI target) throws IOException {
                    Uri document = Uri.parse(target.toString());
                    if (!ContentIoInterface.this.exists(target.toString()))
                        document = DocumentsContract.createDocument(resolver, folderOf(document), "application/octet-stream", nameOf(document));
                    OutputStream out = document != null ? resolver.openOutputStream(document, "wt") : null;
                    if (out == null)
                        throw new IOException("Unable to write " + target);
                    return out;
                }
            }.getWriter(qPackage);
        }
    }

    // ---- analytics, storage, usage, start-up managers ----

    public static app.analytics.AnalyticsTracker getAnalytics() {
        return app.analytics.AnalyticsTracker.getInstance(instance);
    }

    public static app.analytics.AnalyticsTracker getTracker() {
        return getAnalytics();
    }

    public static app.analytics.AnalyticsTracker getAnalyticsTracker() {
        return getAnalytics();
    }

    /** The workspace folder and the storage grants. */
    public static app.bootstrap.WorkspaceStorage getAppStorage() {
        return app.bootstrap.WorkspaceStorage.getInstance(instance);
    }

    public static app.bootstrap.WorkspaceStorage getWorkspaceStorage() {
        return getAppStorage();
    }

    public static app.bootstrap.WorkspaceStorage getStorageManager() {
        return getAppStorage();
    }

    /** The user's feedback state (usage level, ratings given). */
    public static app.bootstrap.FeedbackManager getUserState() {
        return app.bootstrap.FeedbackManager.getInstance();
    }

    public static userprops.UserPropertyStore getUserProperties() {
        return new userprops.UserPropertyStore(instance);
    }

    public static UsageStats getUsageStats() {
        return new UsageStats();
    }

    /** What the user has made with the app (counted by the analytics) and the flags set on the user. */
    public static class UsageStats {
        /** The questions the user has built. */
        public int getQuestionCount() {
            return getAnalytics().totalBuildQaCount();
        }

        /** The packages the user has created. */
        public int getCreatedPackageCount() {
            return getAnalytics().qpEditionCount();
        }

        public void setFlag(String name) {
            instance.getMonetizerSettings().putBoolean("usage_flag_" + name, true);
        }

        public boolean hasFlag(String name) {
            return instance.getMonetizerSettings().getBoolean("usage_flag_" + name, false);
        }
    }

    /** The version updates of the app (run at the engine's start). */
    public app.bootstrap.UpdateManager getSessionManager() {
        return app.bootstrap.UpdateManager.getInstance();
    }

    /** Whether the app may open the store to ask for a rating. */
    public boolean canPromptRating() {
        return app.analytics.AppUtils.isPlayStoreInstalled((android.content.Context) this);
    }

    /** Suggest a review only to users who got the app from the store. */
    public boolean isReviewSuggestionAllowed() {
        return isInstalledFromStore();
    }

    // ---- monetization state (the managers TrialBootstrap initializes) ----

    public com.solrozo.qcm.monetizations.core.LicenceManager getMonetizerSession() {
        return com.solrozo.qcm.monetizations.core.LicenceManager.getInstance();
    }

    public com.solrozo.qcm.monetizations.core.LicenceManager getLicenceManager() {
        return getMonetizerSession();
    }

    public com.solrozo.qcm.monetizations.core.TrialManager getMonetizer() {
        return com.solrozo.qcm.monetizations.core.TrialManager.isInitialized() ? com.solrozo.qcm.monetizations.core.TrialManager.getInstance() : null;
    }

    public com.solrozo.qcm.monetizations.core.BillingManager getMonetizationProfile() {
        return com.solrozo.qcm.monetizations.core.BillingManager.getInstance();
    }

    /** The user holds an active licence. */
    public boolean isMonetizerEnabled() {
        return com.solrozo.qcm.monetizations.app.engines.Monetizer.hasActiveLicence();
    }

    public boolean isLicenceInactive() {
        return !com.solrozo.qcm.monetizations.app.engines.Monetizer.isPremiumActive();
    }

    /** The user's current licence; null without one. */
    public com.solrozo.qcm.monetizations.core.Subscription getSubscription() {
        com.solrozo.qcm.monetizations.core.LicenceManager manager = getMonetizerSession();
        return manager != null ? manager.getCurrentLicence() : null;
    }

    /** The user uses the free (ads) version: no active licence. */
    public static boolean isFreeApp() {
        return com.solrozo.qcm.monetizations.app.engines.Monetizer.isFreeVersion();
    }

    public com.solrozo.qcm.monetizations.core.TrialManager getTrialManager() {
        return getMonetizer();
    }

    /** The user holds a premium licence. */
    public static boolean isPro() {
        return com.solrozo.qcm.monetizations.app.engines.Monetizer.isPremium();
    }

    // ---- locale ----

    /** The device's language is one the app's resources are translated to. */
    public boolean isSystemLocaleSupported() {
        String language = getSystemLocale().getLanguage();
        if ("en".equals(language))
            return true;
        for (String locale : getAssets().getLocales())
            if (locale.equals(language) || locale.startsWith(language + "-"))
                return true;
        return false;
    }

    /**
     * Makes the locale the app's own (kept under "locale"); without force, a locale the user
     * already chose stays.
     */
    public boolean applyLocaleOptional(Locale locale, boolean force) {
        if (locale == null || (!force && getMonetizerSettings().contains("locale")))
            return false;
        getMonetizerSettings().putString("locale", locale.toLanguageTag());
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(locale);
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        return true;
    }

    /** An analytics event (QuizValidator's certificate fixes). */
    public void logEvent(String event) {
        getAnalytics().logEvent(event);
    }

    // ---- home ----

    /** The home screen of the workspace mode: one list (SINGLE) or quizzes and projects apart (DUAL). */
    public static Class getHomeActivityClass() {
        return getWorkspaceMode() == WorkspaceMode.DUAL ? com.solrozo.qcm.activities.MySpaceActivity.class : com.solrozo.qcm.activities.HomeActivity.class;
    }

    public static android.content.Intent getHomeIntent(android.content.Context context) {
        return new android.content.Intent(context, getHomeActivityClass());
    }

    public static void openHome(android.content.Context context) {
        startHome(context, 0);
    }

    public static void startHome(android.content.Context context, int flags) {
        android.content.Intent intent = getHomeIntent(context).addFlags(flags);
        if (!(context instanceof Activity))
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Starts home in a new task (a changed language or mode applies to every screen) and ends the activity. */
    public static void restartToHome(Activity activity) {
        startHome(activity, android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.finish();
    }

    /** The play settings (play mode per package) kept under the configurator's name. */
    public static app.bootstrap.PackagePlayConfig.PlayConfigAccess getPlaySettings(String name) {
        return app.bootstrap.PackagePlayConfig.getSettings(name);
    }

    // ---- links and routes ----

    /** The text with its ${...} placeholders (app.language, os.api, user.id...) replaced. */
    public static String translate(String text) {
        return new TemplateResolver().replacePlaceholders(text);
    }

    /** Opens links and the app's own routes, and hands the uris the app is opened with to their handlers. */
    public static UriRouter createUriRouter() {
        return new UriRouter(instance);
    }

    public static UriRouter getLinkHandler() {
        return createUriRouter();
    }

    public static UriRouter getLinkOpener() {
        return createUriRouter();
    }

    public static UriRouter getLinkRouter() {
        return createUriRouter();
    }

    public static UriRouter getRouter() {
        return createUriRouter();
    }

    public static UriRouter getNavigator() {
        return createUriRouter();
    }

    /**
     * Routes: "qcmmakerstd://activities/<Activity>?intent_data=<uri>" starts that activity of the app
     * with the uri as data; any other link is viewed by the app that handles it. The uris the app
     * is opened with go first to the handlers (the licence registration).
     */
    public static class UriRouter {
        static final String ROUTE_SCHEME = "qcmmakerstd";
        static final String ROUTE_HOST = "activities";
        static final String ACTIVITY_PACKAGE = "com.solrozo.qcm.activities.";
        final List<utils.BundleUtils.UriHandler> handlers = new ArrayList<>();

        UriRouter(QcmMaker maker) {
            handlers.add(new LicenceUriHandler(maker));
        }

        /** True when the activity's data was taken by a handler or a route of the app. */
        public boolean handle(Activity activity) {
            android.content.Intent intent = activity.getIntent();
            Uri data = intent != null ? intent.getData() : null;
            if (data == null)
                return false;
            for (utils.BundleUtils.UriHandler handler : handlers)
                if (handler.handleLicenceUri(activity, data, intent))
                    return true;
            if (new com.solrozo.qcm.engines.UriRouter(getInstance()).handle(activity))
                return true;
            return isRoute(data) && open(activity, data.toString());
        }

        static boolean isRoute(Uri uri) {
            return ROUTE_SCHEME.equals(uri.getScheme()) && ROUTE_HOST.equals(uri.getAuthority()) && !uri.getPathSegments().isEmpty();
        }

        public boolean route(android.content.Context context, String link) {
            return open(context, link);
        }

        public boolean openLink(android.content.Context context, String link) {
            return open(context, link);
        }

        public boolean open(android.content.Context context, Uri uri) {
            return uri != null && open(context, uri.toString());
        }

        public boolean open(android.content.Context context, String link) {
            if (TextUtils.isEmpty(link) || context == null)
                return false;
            Uri uri = Uri.parse(translate(link));
            android.content.Intent intent;
            if (isRoute(uri)) {
                intent = new android.content.Intent().setClassName(context, ACTIVITY_PACKAGE + uri.getPathSegments().get(0));
                String data = uri.getQueryParameter("intent_data");
                if (data != null)
                    intent.setData(Uri.parse(data));
            } else
                intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, uri);
            if (!(context instanceof Activity))
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return true;
            } catch (android.content.ActivityNotFoundException e) {
                return false;
            }
        }
    }

    /** The user bought the app (a paid licence). */
    public static boolean isPurchased() {
        return com.solrozo.qcm.monetizations.app.engines.Monetizer.isPaid();
    }

    /** The user has played a first test. */
    public static boolean isFirstTestDone() {
        return getAnalytics().quizPlayCount() > 0;
    }

    /** The user has made a first questionnaire. */
    public static boolean isFirstQuestioningDone() {
        return getAnalytics().qpEditionCount() > 0;
    }

    /** The user holds a subscription licence. */
    public static boolean isSubscribed() {
        return com.solrozo.qcm.monetizations.app.engines.Monetizer.isSubscribed();
    }

    /** The configuration last received from the server (kept under "remote_configuration"); empty before any. */
    public com.solrozo.qcm.entities.RemoteConfiguration getRemoteConfiguration() {
        String json = getMonetizerSettings().getString("remote_configuration");
        com.solrozo.qcm.entities.RemoteConfiguration configuration = json != null ? com.solrozo.qcm.entities.RemoteConfiguration.fromJson(json) : null;
        if (configuration == null)
            configuration = new com.solrozo.qcm.entities.RemoteConfiguration();
        // Its defaults: per-package bundles naming no download uri and no promoted app, so their
        // readers fall back on the caller's default.
        for (String key : new String[]{com.solrozo.qcm.entities.RemoteConfiguration.KEY_APK_DOWNLOAD_URI_BUNDLE, com.solrozo.qcm.entities.RemoteConfiguration.KEY_PROMOTED_APP_ON_SHARE_ACTION_BUNDLE})
            if (!configuration.containsKey(key))
                configuration.put(key, new com.quasatro.core.utils.Bundle());
        return configuration;
    }

    /** Writes the package's summary to its file in the background (after an import changed it). */
    public void syncPackageMetadata(QPackage qPackage) {
        if (qPackage instanceof com.quasatro.core.io.QcmFile)
            Quasatro.syncAsync((com.quasatro.core.io.QcmFile) qPackage, false);
    }

    /** Prepares packages of an older format before they leave the app. */
    public static task.ExportTask.Manager getExportManager() {
        return new task.ExportTask.Manager();
    }

    /** The uris the workspace knows for the source (its document, tree or file uri). */
    public app.bootstrap.WorkspaceStorage.UriAlternatives resolve(Uri uri) {
        return getAppStorage().resolveUriAlternatives(uri);
    }

    // ---- runtime state, passwords ----

    private Runtime runtime;
    private PasswordProvider userPasswordProvider, ownerPasswordProvider;

    /** The state of this run of the app (its context, whether storage access was refused). */
    public static Runtime getRuntime() {
        if (instance.runtime == null)
            instance.runtime = new Runtime(instance);
        return instance.runtime;
    }

    public static class Runtime {
        public final android.content.Context context;
        boolean storageAccessDenied;

        Runtime(android.content.Context context) {
            this.context = context;
        }

        public void setStorageAccessDenied(boolean denied) {
            storageAccessDenied = denied;
        }

        public boolean isStorageAccessDenied() {
            return storageAccessDenied;
        }
    }

    /** The passwords opening the packages protected against reading (kept per package uri). */
    public PasswordProvider getUserPasswordProvider() {
        if (userPasswordProvider == null)
            userPasswordProvider = new PasswordProvider(this, "user_passwords");
        return userPasswordProvider;
    }

    /** The passwords granting the editing of the packages protected against changes. */
    public PasswordProvider getOwnerPasswordProvider() {
        if (ownerPasswordProvider == null)
            ownerPasswordProvider = new PasswordProvider(this, "owner_passwords");
        return ownerPasswordProvider;
    }

    /** Passwords the user entered, by package uri, kept so a package opens again without asking. */
    public static class PasswordProvider {
        final KeyValueStore store;

        PasswordProvider(android.content.Context context, String name) {
            store = new KeyValueStore(context).withNamespace(name);
        }

        public String getPassword(QPackage qPackage) {
            return qPackage != null ? getPassword(qPackage.getUriString()) : null;
        }

        public String getPassword(String uri) {
            return uri != null ? store.getString(uri) : null;
        }

        public void savePassword(QPackage qPackage, String password) {
            savePassword(qPackage.getUriString(), password);
        }

        public void savePassword(String uri, String password) {
            if (TextUtils.isEmpty(password))
                store.remove(uri);
            else
                store.putString(uri, password);
        }

        public boolean removePassword(String uri) {
            return uri != null && store.remove(uri);
        }

        public boolean removePassword(QPackage qPackage) {
            return qPackage != null && removePassword(qPackage.getUriString());
        }
    }


    /**
     * Settles once the engine is ready, or when the time given has passed without it: the splash
     * goes on either way.
     */
    public Task2 ensureAppInitialized(long timeoutMillis) {
        final DeferredPromise initialized = new DeferredPromise();
        final Runnable timeout = () -> {
            if (!initialized.isSettled()) initialized.resolve(null);
        };
        postDelayedOnMain(timeout, timeoutMillis);
        startEngine().then(result -> {
            removeMainCallback(timeout);
            if (!initialized.isSettled()) initialized.resolve(result);
        });
        return initialized;
    }


    /** A tablet-sized screen (smallest width of 600 dp or more). */
    public static boolean isLargeScreen() {
        return getInstance().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** This build is the full edition: no lite flavor is built from this tree. */
    public static boolean isLiteEdition() {
        return false;
    }

    /** The user's right to the premium features (the player settings hide premium-only options without it). */
    public static services.Entitlement getEntitlement() {
        return new services.Entitlement();
    }

    /** Where the document picker opens: the workspace's default folder. */
    public static Uri getPickerOptions() {
        return app.bootstrap.WorkspaceStorage.getDefaultUri();
    }


    /** The engine's ready task (QMService starts its work once the engine is ready). */
    public static Task2 getInitializedEngine() {
        return getInstance().ensureEngineReady();
    }


    /** The user's projects (the DUAL mode's second page): counted, cleared from the home menu. */
    /** The recently opened files: the workspace's index, most recent first. */
    public static app.qcm.Workspace getRecentManager() {
        return app.qcm.Workspace.getInstance();
    }

    public static app.qcm.ProjectStore getNetworkClient() {
        return app.qcm.ProjectStore.getInstance();
    }

    /** The play settings of the package lists (the default configurator's). */
    public static app.bootstrap.PackagePlayConfig.PlayConfigAccess getPlayConfigAccess() {
        return app.bootstrap.PackagePlayConfig.getDefaultSettings();
    }

    public static app.bootstrap.PackagePlayConfig.PlayConfigAccess getPlaySettingsFactory() {
        return getPlayConfigAccess();
    }

    /** Whether the app was installed by the Play Store. */
    public static boolean isInstalledFromStore() {
        try {
            String installer = instance.getPackageManager().getInstallSourceInfo(instance.getPackageName()).getInstallingPackageName();
            return "com.android.vending".equals(installer);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Settings getSettings() {
        return new Settings();
    }

    /** The app's settings the screens read. */
    public static class Settings {
        public WorkspaceMode getWorkspaceMode() {
            return QcmMaker.getWorkspaceMode();
        }

        /** Whether a folder picked by the user is scanned for packages to add to the library. */
        public boolean isLibraryScanEnabled() {
            return instance.getDefaultSettings().getBoolean("library_scan_enabled", true);
        }
    }

    /** The app's onboardings, by group and name (classes named: loaded when first played). */
    static void registerOnboardings() {
        String p = "com.solrozo.qcm.onboardings.";
        String[][] table = {
                {"home", "welcome", "WelcomeOnboarding"}, {"home", "welcome_v1", "WelcomeV1Onboarding"},
                {"home", "welcome_v2", "WelcomeV2Onboarding"}, {"home", "create_first", "EditFirstOnboarding"},
                {"home", "update_info", "UpdateInfoOnboarding"}, {"home", "localization_update", "LocalisationUpdateOnboarding"},
                {"home", "saf_overview", "HomeBottomSheetOptionMenuOverviewOnboarding"}, {"home", "rate_us_later", "RateUsLaterOnboarding"},
                {"home", "more_feature", "MoreFeatureOnboarding"}, {"home", "activated_licence", "ActivatedLicenceOnboarding"},
                {"home", "edit_author_profile", "EditAuthorOnboarding"},
                {"home", "switch_premium_points_plan_onboarding", "PremiumPointPlanOverviewOnboarding"},
                {"preview", "overview", "PreviewOverviewOnboarding"}, {"preview", "network_open", "PreviewNetworkOpenOnboarding"},
                {"preview", "content_provider_open", "PreviewContentProviderOpenOnboarding"},
                {"project_viewer", "overview", "ProjectViewerOverviewOnboarding"}, {"project_viewer", "remove_patch", "RemovePatchOnboarding"},
                {"project_viewer", "manage_compatibility", "ManageCompatibilityOnboarding"},
                {"exercise", "overview_exam", "PLayExamOverviewOnboarding"}, {"exercise", "overview_challenge", "PLayChallengeOverviewOnboarding"},
                {"exercise", "overview_test_correction", "TestCorrectionOverviewOnboarding"},
                {"editor", "overview", "EditorPresentationOnboarding"},
                {"editor", "editor_premium_points_presentation", "EditorPremiumPointsPresentationOnboarding"},
                {"profile", "overview", "ProfileOverviewOnboarding"}, {"profile", "author_ready", "ProfileAuthorReadyOnboarding"}};
        for (String[] row : table)
            com.android.qmaker.core.uis.onboarding.OnboardingManager.register(row[0], row[1], p + row[2]);
    }

    /** A new editor launch (one builder under the names createEditorBuilder / editor / getLauncher). */
    public com.android.qmaker.core.app.editor.EditorBuilder createEditorBuilder() {
        return new com.android.qmaker.core.app.editor.EditorBuilder();
    }

    public com.android.qmaker.core.app.editor.EditorBuilder editor() {
        return createEditorBuilder();
    }

    public com.android.qmaker.core.app.editor.EditorBuilder getLauncher() {
        return createEditorBuilder();
    }

    /** A new direct launch into the question editor. */
    public com.android.qmaker.core.app.editor.PackageEditorBuilder getEditorFactory() {
        return new com.android.qmaker.core.app.editor.PackageEditorBuilder();
    }

    /** A new play flow (one flow under the names createPlayFlow / player / newPlayerLauncher). */
    public com.android.qmaker.core.app.editor.PlayFlow createPlayFlow() {
        return new com.android.qmaker.core.app.editor.PlayFlow();
    }

    public com.android.qmaker.core.app.editor.PlayFlow player() {
        return createPlayFlow();
    }

    public com.android.qmaker.core.app.editor.PlayFlow newPlayerLauncher() {
        return createPlayFlow();
    }


    private app.bootstrap.DemoDeployer profileManager;

    /** Whether the user holds a premium licence. */
    public static boolean isPremium() {
        return com.solrozo.qcm.monetizations.app.engines.Monetizer.isPremium();
    }

    /** The user's premium points. */
    public com.solrozo.qcm.monetizations.core.PremiumPointManager getPremiumSession() {
        return com.solrozo.qcm.monetizations.core.PremiumPointManager.getInstance();
    }

    /** Shows the licence state on the current screen. */
    public void showPremiumDialog() {
        Activity activity = getActiveActivity();
        if (activity instanceof androidx.fragment.app.FragmentActivity)
            app.billing.dialogs.BillingDialogs.createDefaultDialog((androidx.fragment.app.FragmentActivity) activity);
    }

    /** The demo and profile deployer, created on first use. */
    public synchronized app.bootstrap.DemoDeployer getProfileManager() {
        if (profileManager == null)
            profileManager = app.bootstrap.DemoDeployer.create(this);
        return profileManager;
    }


    /** The app's language: the one shown, the one chosen, and those its resources are translated to. */
    public static LocaleManager getLocaleManager() {
        return new LocaleManager();
    }

    public static class LocaleManager {
        public Locale getLocale() { return QcmMaker.getLocale(); }

        public void setLocale(Locale locale) { instance.applyLocaleOptional(locale, true); }

        public boolean isSystemLocaleSupported() { return instance.isSystemLocaleSupported(); }

        /** English and each language whose resources name it (string language_code). */
        public java.util.List<Locale> getSupportedLocales() {
            java.util.List<Locale> locales = new java.util.ArrayList<>();
            java.util.Set<String> languages = new java.util.LinkedHashSet<>();
            languages.add("en");
            for (String tag : instance.getAssets().getLocales())
                if (!tag.isEmpty()) languages.add(Locale.forLanguageTag(tag).getLanguage());
            for (String language : languages) {
                Locale locale = new Locale(language);
                String code = text.LocaleUtils.withLocale(instance, locale).getString(app.resources.ResourceIds.language_code);
                if (language.equalsIgnoreCase(code)) locales.add(locale);
            }
            return locales;
        }
    }

    /** The device's language is a translation the app holds (not its base English). */
    public boolean isLocalizationEnabled() {
        return isSystemLocaleSupported() && !"en".equals(getSystemLocale().getLanguage());
    }

    /** Opens the home screen, which plays the onboarding of that name, and ends the activity. */
    public static void relaunchWithOnboarding(Activity activity, String name) {
        playOnboarding(activity, name);
        activity.finish();
    }

    /** Opens the home screen, which plays the onboarding of that name (HomeActivity2.onNewIntent). */
    public static void playOnboarding(android.content.Context context, String name) {
        playOnboardingWithVars(context, name, null, 0);
    }

    /** The same with the onboarding's variables (as text) and more intent flags. */
    public static void playOnboardingWithVars(android.content.Context context, String name, Object[] vars, int flags) {
        android.content.Intent intent = getHomeIntent(context).setAction("action_play_onboarding")
                .putExtra("onboarding_name", name).putExtra("force_play", true)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP | flags);
        if (vars != null) {
            ArrayList<String> values = new ArrayList<>();
            for (Object var : vars) values.add(String.valueOf(var));
            intent.putStringArrayListExtra("onboarding_vars", values);
        }
        if (!(context instanceof Activity))
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /** A builder of the reward plan, to be given a reward configuration. */
    public com.solrozo.qcm.monetizations.app.engines.Monetizer.RewardProfile.Builder getMonetizerConfiguration() {
        return new com.solrozo.qcm.monetizations.app.engines.Monetizer.RewardProfile.Builder();
    }

    public com.solrozo.qcm.monetizations.app.engines.BillingProductManager getBillingProductManager() {
        return com.solrozo.qcm.monetizations.app.engines.BillingProductManager.getInstance();
    }

    /** Premium features are gated while no licence is active. */
    public boolean isGated() {
        return !com.solrozo.qcm.monetizations.app.engines.Monetizer.hasActiveLicence();
    }

    public static boolean isFullVersion() {
        return com.solrozo.qcm.monetizations.app.engines.Monetizer.isFullVersion();
    }

    public static boolean isLicensed() {
        return com.solrozo.qcm.monetizations.app.engines.Monetizer.isPremium();
    }

    /** Asks the licence store again for the user's licences. */
    public app.cache.BackgroundTask<java.util.HashMap> checkLicences() {
        return com.solrozo.qcm.monetizations.core.LicenceManager.getInstance().refreshLicence();
    }

    /** The named preferences file. */
    public storage.Preferences getPreferences(String name) {
        return new storage.Preferences(this, name);
    }

    /** The current activity when it is a clazz, else null. */
    public Activity getCurrentActivity(Class clazz) {
        Activity activity = getCurrentActivity();
        return clazz.isInstance(activity) ? activity : null;
    }

    /** The living premium (billing products) screen, or null. */
    public Activity getPremiumActivity() {
        return getActivityOfClass(com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity.class);
    }

    /** This build is the standard flavor (the tree builds no lite one). */
    public static boolean isStdFlavor() {
        return !isLiteEdition();
    }

    public static com.solrozo.qcm.monetizations.core.MonetizationManager getMonetizationEngine() {
        return com.solrozo.qcm.monetizations.core.MonetizationManager.getInstance();
    }

    public RewardConfig getRewardConfig() {
        return new RewardConfig();
    }

    /** A builder of a view intent handed to another screen or app (PremiumDialogs' get-standard button). */
    public IntentRouter getIntentRouter() {
        return new IntentRouter();
    }

    public static class IntentRouter {
        final android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);

        public IntentRouter setData(Uri uri) {
            intent.setData(uri);
            return this;
        }

        /** Lets the receiver read the data uri. */
        public IntentRouter grantReadPermission() {
            intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return this;
        }

        public IntentRouter addFlags(int flags) {
            intent.addFlags(flags);
            return this;
        }

        public IntentRouter putExtra(String name, String value) {
            intent.putExtra(name, value);
            return this;
        }

        public IntentRouter setComponent(android.content.ComponentName component) {
            intent.setComponent(component);
            return this;
        }

        /** Starts the intent; resolves with it, or rejects when nothing can open it. */
        public Task2 start(Activity activity) {
            try {
                activity.startActivity(intent);
                return app.cache.ImmediatePromise.resolved(intent);
            } catch (android.content.ActivityNotFoundException | SecurityException e) {
                return app.cache.ImmediatePromise.rejected(e);
            }
        }
    }

    /** The reward settings in force: those applied to the Monetizer, else the given defaults. */
    public static class RewardConfig {
        public com.solrozo.qcm.monetizations.app.engines.Monetizer.RewardSettings resolve(com.solrozo.qcm.monetizations.app.engines.Monetizer.RewardSettings defaults) {
            com.solrozo.qcm.monetizations.app.engines.Monetizer.RewardSettings applied = com.solrozo.qcm.monetizations.app.engines.Monetizer.getRewardSettings();
            return applied != null ? applied : defaults;
        }
    }

    /** Opens the app's home screen from outside an activity; false when it could not be started. */
    public static boolean openMainApp() {
        try {
            getInstance().startActivity(getHomeIntent(getInstance()).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            return false;
        }
    }

    /** The standard maker app (package com.solrozo.qcm.maker) is installed on the device. */
    public static boolean isMakerAppInstalled() {
        try {
            getInstance().getPackageManager().getPackageInfo("com.solrozo.qcm.maker", 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the store page of the standard maker app so the user can install it. */
    public static void promptMakerInstall() {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solrozo.qcm.maker"))
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getInstance().startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            getInstance().startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.solrozo.qcm.maker"))
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** The device's id (ANDROID_ID: the "instance_id" of the links); getInstallId() is the install's. */
    public String getInstanceId() {
        return android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /** Dispatches an intent's own action inside the app (a content screen's button without data). */
    public static IntentHandler getIntentHandler() {
        return new IntentHandler();
    }

    public static class IntentHandler {
        /**
         * Starts the app's screen answering the intent's action, with the extras found under the
         * prefix (without it); false when the intent has no such action or no screen answers it.
         */
        public boolean handle(Activity activity, android.content.Intent source, String extrasPrefix) {
            String action = source != null ? source.getAction() : null;
            if (action == null || android.content.Intent.ACTION_MAIN.equals(action) || android.content.Intent.ACTION_VIEW.equals(action))
                return false;
            android.content.Intent intent = new android.content.Intent(action).setPackage(activity.getPackageName())
                    .putExtras(utils.BundleUtils.filterByPrefix(extrasPrefix, source.getExtras()));
            if (intent.resolveActivity(activity.getPackageManager()) == null)
                return false;
            activity.startActivity(intent);
            return true;
        }
    }

    /** The folder of the app's own resources of a kind (res/<group>/<path>), not created here. */
    public java.io.File getResourceFile(String group, String path) {
        return app.storage.AppStorage.getResourceDirectory(this, group, path).getDirectory(false);
    }
}
