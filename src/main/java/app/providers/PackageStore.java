package app.providers;

import android.content.Context;
import android.net.Uri;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QFileUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import async.AsyncTask;
import async.CacheFactory;

/**
 * Copies packages to new places (a file path or a document uri of the workspace), in the
 * background; the copy is read back as a package. A copy made as a bookmark is remembered among
 * the app's bookmarked packages.
 */
public class PackageStore {
    final Context context;

    public PackageStore(Context context) {
        this.context = context;
    }

    /**
     * @return the running copy, whose result is the copied package
     */
    public AsyncTask<QPackage> saveCopy(final QPackage source, final String path, final boolean bookmark) {
        return CacheFactory.getDefault().execute(new AsyncTask<QPackage>() {
            @Override
            protected QPackage doInBackground(PromiseArgs args) throws Exception {
                copy(source, path);
                if (bookmark)
                    app.core.AnalyticsProvider.getStore("bookmarks").putString(path, source.getSummary().getTitle());
                return Quasatro.read(path);
            }
        });
    }

    void copy(QPackage source, String path) throws IOException {
        try (InputStream in = Quasatro.resolveIoInterface(source.getUriString()).openInputStream(QFileUtils.createURI(source.getUriString()));
             OutputStream out = path.contains("://") && !path.startsWith("file:")
                     ? context.getContentResolver().openOutputStream(Uri.parse(path))
                     : new FileOutputStream(path.startsWith("file:") ? Uri.parse(path).getPath() : path)) {
            if (out == null)
                throw new IOException("Unable to write " + path);
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; )
                out.write(buffer, 0, read);
        }
    }
}
