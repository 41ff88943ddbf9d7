package app.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.image.ImageLoader;
import events.ActivityWatcher;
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

    public static ImageLoader defaultImageLoader() {
        return getImageLoader();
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
}
