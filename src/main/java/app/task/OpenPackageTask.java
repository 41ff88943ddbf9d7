/*
 * Opens a package for editing from the path string in argument 0, using the Author in argument 3
 * when given and the default author otherwise. A locally stored copy of the URI is preferred; if
 * opening that target throws, the raw path is tried once more, and the optional ScanFilter checks
 * the file before it is returned.
 */
package app.task;

import android.net.Uri;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Author;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import app.filter.ScanFilter;
import loaders.PackageLoadTask;
import app.core.AnalyticsProvider;

public class OpenPackageTask extends PackageLoadTask {
    ScanFilter callback;

    public OpenPackageTask(ScanFilter filter) {
        callback = filter;
    }

    @Override
    protected QPackage doInBackground(PromiseArgs args) throws QException {
        String path = args.getString(0);
        Author author = null;


        if (args.length() >= 4) author = (Author) args.get(3);


        if (author == null) author = AnalyticsProvider.getDefaultAuthor();
        Uri uri = Uri.parse(path);
        Uri local = QcmMaker.getAppStorage().findLocalUri(uri);
        QcmFile file;

        Uri target = local == null ? uri : local;
        try {
            file = Quasatro.edit(target.toString(), author);
        } catch (Exception error) {
            file = Quasatro.edit(path, author);
        }

        if (callback != null)
            callback.check(file);

        return file;
    }
}
