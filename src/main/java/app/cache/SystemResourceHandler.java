/*
 * Opens image streams for an ImageLoader from URIs whose fragment names a file inside a package.
 * URIs that fail to parse, and schemes containing "http", go to ResourceImageLoader's shared
 * handler. Any other URI is opened whole through the IO interface of the given system, or of a
 * system resolved from the URI when none was given.
 */
package app.cache;

import android.net.Uri;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.utils.QFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;

import app.image.ImageLoader;

public class SystemResourceHandler implements ImageLoader.StreamHandler {
    QSystem system;

    public SystemResourceHandler(QSystem system) {
        this.system = system;
    }

    @Override
    public InputStream openStream(String resource) {
        URI uri = QFileUtils.createURI(resource);
        if (uri == null || (uri.getScheme() != null && uri.getScheme().contains("http"))) {
            return ResourceImageLoader.resourceHandler.openStream(resource);
        }
        String fragment = uri.getFragment();
        if (null == fragment) {
            // A URI without a fragment names no entry, so there is nothing to open and null is
            // returned.
            return null;
        }
        String systemFile = null;
        try {
            // Clearing the fragment leaves the package URI, which is used to resolve a system and
            // in the error message.
            systemFile = Uri.parse(resource)
                    .buildUpon()
                    .fragment("")
                    .build()
                    .toString();

            QSystem system = this.system;

            if (system == null)
                system = Quasatro.resolveQSystem(systemFile);

            // The IO interface opens the full URI, fragment included.
            return system.getIoInterface().openInputStream(QFileUtils.createURI(resource));
        } catch (Exception e) {
            e.printStackTrace();
            // The fragment is URL-decoded only to make the error message readable.
            fragment = URLDecoder.decode(fragment);
            throw sneakyThrow(new IOException("File resource: " + fragment + " can not be decoded from qcmFile: " + (systemFile == null ? "with bad uri location" : systemFile) + " using the submitted resource uri=" + resource, e));
        }
    }

    @Override
    public void writeStream(String uri, InputStream stream) throws IOException {
        // Only URIs that fail to parse or have a scheme containing "http" are passed on for
        // writing. For others the stream is just closed.
        URI xUri = QFileUtils.createURI(uri);

        if (xUri == null || (xUri.getScheme() != null && xUri.getScheme().contains("http"))) {
            ResourceImageLoader.resourceHandler.writeStream(uri, stream);
            return;
        }

        stream.close();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }
}
