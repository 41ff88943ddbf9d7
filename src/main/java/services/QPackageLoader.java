package services;

import android.net.Uri;

import com.quasatro.core.io.QPackage;

import app.cache.BackgroundTask;
import app.task.FileOpenTask;
import promise.Promise;

/**
 * Reads a .qcm package from a uri in the background.
 */
public class QPackageLoader {
    static QPackageLoader instance;

    public static synchronized QPackageLoader getInstance() {
        if (instance == null)
            instance = new QPackageLoader();
        return instance;
    }

    /** Resolves with the package read; fails when the uri holds no readable package. */
    public Promise<QPackage> load(Uri uri) {
        return BackgroundTask.start(new FileOpenTask(), uri.toString());
    }
}
