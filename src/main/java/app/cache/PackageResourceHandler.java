/*
 * Opens image streams for an ImageLoader relative to one package location. Names with a scheme or
 * a leading slash go to ResourceImageLoader's shared handler. Any other name is joined to the
 * location with "#" and read through the system's IO interface.
 */
package app.cache;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import app.image.ImageLoader;

public abstract class PackageResourceHandler implements ImageLoader.StreamHandler {
    QSystem system;
    String location;

    public PackageResourceHandler(QPackage pack) {
        this(pack.getSystem(), pack);
    }

    public PackageResourceHandler(QSystem system, QPackage pack) {
        this(system, pack.getUriString());
    }

    public PackageResourceHandler(QSystem system, String location) {
        this.system = system;
        this.location = location;
    }

    @Override
    public InputStream openStream(String uri) {
        if (uri == null)
            return null;
        URI file = QFileUtils.createURI(uri);

        // Example: "res/a.png" with location P is opened as "P#res/a.png", while "/x/a.png" is
        // passed on unchanged.
        if (file.getScheme() != null || file.getPath().startsWith("/")) {
            return ResourceImageLoader.resourceHandler.openStream(uri);
        }

        Exception error = null;

        try {
            file = QFileUtils.createURI(location + "#" + uri);
            return system.getIoInterface().openInputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }

        // A failed read surfaces as an IOException with its cause attached, thrown unchecked
        // because openStream declares none.
        throw sneakyThrow(new IOException("File resource: " + location + " can not be decoded from qcmFile: " + (location == null ? "with bad uri location" : location) + " using the submitted resource uri=" + uri, error));

    }

    @Override
    public void writeStream(String uri, InputStream stream) throws IOException {
        URI file = QFileUtils.createURI(uri);
        if (file.getScheme() != null || file.getPath().startsWith("/")) {
            ResourceImageLoader.resourceHandler.writeStream(uri, stream);
            return;
        }
        // Relative names are never written into the package; their stream is only closed.
        stream.close();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        // The cast to the erased type T is unchecked, so the checked exception leaves without a
        // throws clause. The RuntimeException return type lets callers write throw.
        throw (T) error;
    }
}
