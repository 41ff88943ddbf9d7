/*
 * Factory for FileStorageBase folders in app files, cache and external storage, each built by a
 * private constructor that hands a relative path or File to the base class. Callers pick a
 * location through a static method. Cache folders also get a .nomedia marker, and child resolves a
 * name inside the folder the base class returns.
 */
package app.storage;

import android.content.Context;
import android.os.Environment;

import com.quasatro.core.utils.FileUtils;

import app.cache.PermissionUtils;

import java.io.File;

import app.storage.FileStorageBase;

import utils.StringUtils;

public class AppStorage extends FileStorageBase {


    /**
     * The folder is placed under the default folder name, so "exports" becomes
     * APP_FILE_NAME/exports or Documents/APP_FILE_NAME/exports.
     */
    private AppStorage(Context context, String folder) {
        super(context, getDefaultFolderName(context) + "/" + folder);
    }

    private AppStorage(Context context) {
        super(context, getDefaultFolderName(context));
    }

    private AppStorage(Context context, File externalDir) {
        super(context, externalDir);
    }

    private AppStorage(Context context, File dir, String s) {
        super(context, dir, s);
    }

    /**
     * An empty root or segment becomes "data". Root "res" with segments "img" and "" gives
     * res/img/data/ under getFilesDir, and no segments gives res/data/. The path always ends in a
     * slash.
     */
    public static AppStorage getDirectory(Context context, String root, String... paths) {
        String path = "" + (StringUtils.isEmpty(root) ? "data" : root);
        if (paths != null && paths.length > 0) {
            for (String name : paths) {
                path += "/" + (StringUtils.isEmpty(name) ? "data" : name);
            }
        } else {
            path += "/data";
        }
        path += "/";
        return new AppStorage(context,new File(context.getFilesDir(), path));
    }

    /**
     * Failures are printed and ignored, so a missing marker does not stop the cache folder from
     * being returned.
     */
    private static void ensureNoMediaFile(AppStorage appStorage) {
        try {
            File out = new File(appStorage.getRootDir(true), ".nomedia");

            if (!out.exists()) out.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without strict storage access, the folder is nested under the public Documents directory
     * name; with it, the bare app folder name is used.
     */
    private static String getDefaultFolderName(Context context) {
        return !PermissionUtils.canAccessStorageStrict(context) ?
                Environment.DIRECTORY_DOCUMENTS+"/"+FileUtils.APP_FILE_NAME :
                FileUtils.APP_FILE_NAME;
    }

    /**
     * Uses external app files when external storage is mounted and internal files otherwise.
     */
    public static AppStorage getPreferredDirectory(Context context, String name) {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? getExternalFilesDirectory(context, name) : getInternalFilesDirectory(context, name);
    }

    public static AppStorage getDefaultCacheDirectory(Context context) {
        return getCacheDirectory(context, null);
    }

    public static AppStorage getCacheDirectory(Context context, String name) {
        // The external cache is used only when the cached permission check passes and storage is
        // mounted; otherwise the internal cache is used.
        File rootCacheDir = PermissionUtils.isStorageGrantedCached(context) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? context.getExternalCacheDir() : context.getCacheDir();
        AppStorage appStorage = new AppStorage(context, rootCacheDir, name);
        ensureNoMediaFile(appStorage);
        return appStorage;
    }

    public static AppStorage getExternalFilesDirectory(Context context, String name) {
        // accessible to user
        return new AppStorage(context, context.getExternalFilesDir(name));
    }

    public static AppStorage getRootDirectory(Context context) {
        return new AppStorage(context);
    }

    public static AppStorage fromFile(Context context, File file) {
        return new AppStorage(context, file);
    }

    public static AppStorage fromPath(Context context, String path) {
        return new AppStorage(context, path);
    }

    public static AppStorage getInternalFilesDirectory(Context context, String name) {
        return new AppStorage(context, context.getFilesDir(), name);
    }

    public static AppStorage getInternalCacheDirectory(Context context, String name) {
        // Never accessible to user
        return new AppStorage(context,  context.getCacheDir(), name);
    }

    public static AppStorage getResourceDirectory(Context context, String... resPath) {
        return getDirectory(context, "res", resPath);
    }

    /** The file of that name in this storage's folder (the folder is created when missing). */
    public File child(String name) {
        return new File(getDirectory(true), name);
    }
}
