package library;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.QPackage;

import java.io.File;
import java.util.List;

import app.core.PreviewOptions;
import app.image.ImageLoader;

/**
 * The package library as the background service (QMService) sees it: it tells an attached
 * service about the packages written in its space, reads them, and lists its files.
 */
public interface PackageLibrary {

    /** The service is told about every package written or deleted in the library's space. */
    void attachService(PreviewOptions.PackageEventListener service);

    void detachService(PreviewOptions.PackageEventListener service, boolean evenIfPending);

    /** The storage space the library's packages are written through. */
    QSystem getSystem();

    /** Reads the package at the path (or uri); throws when it can not be read. */
    QPackage loadPackage(String path) throws Exception;

    /** A loader for the images of the package. */
    ImageLoader createImageLoader(QPackage pack);

    /** {@link #KIND_OUTSIDE} for a package outside the library's folders, else {@link #KIND_LIBRARY}. */
    int getPackageKind(QPackage pack);

    int KIND_LIBRARY = 1, KIND_OUTSIDE = 3;

    /** The files of the library's packages (for a media scan). */
    List<File> getFiles();
}
