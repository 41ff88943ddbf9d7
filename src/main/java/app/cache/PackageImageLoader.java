/*
 * Loads and caches images that live inside packages or at absolute URIs. An image with a scheme is
 * keyed by its location. Any other image is keyed by the package URI, a "#" and the relative
 * location. The same key names the image in the memory cache and in the disk cache under an
 * internal "pictures" directory. Streams are opened through a SystemResourceHandler bound to the
 * given system. The evict, onEntryAdded and reload methods drop stale copies so that the next load
 * reads the package again.
 */
package app.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import app.storage.AppStorage;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QFileUtils;

import java.io.File;
import java.net.URI;

import app.storage.FileStorageBase;
import app.image.ImageLoader;
import resolver.UrlResolver;
import resources.Drawables;
import utils.StringUtils;

public class PackageImageLoader {
    /**
     * Maps any string starting with "http" to its local storage path and returns null for
     * everything else, such as package-relative names.
     */
    public static final UrlResolver httpUrlResolver = new UrlResolver() {
        @Override
        public String resolve(String url) {
            if (url == null || !url.startsWith("http"))
                return null;
            return FileStorageBase.INSTANCE.toLocalPath(url);
        }
    };

    ImageLoader imageLoader;
    AppStorage pictureCache;
    QSystem system;
    Context context;

    public PackageImageLoader(Context context, QSystem system, UrlResolver cacheNameResolver) {
        this.system = system;
        this.context = context;
        // Disk cache file names come from the given resolver, so every getFile result below
        // depends on it.
        this.pictureCache = AppStorage.getInternalCacheDirectory(context, "pictures");
        this.pictureCache.setFileResolver(cacheNameResolver);

        imageLoader = new ImageLoader(context, Drawables.LOADING_RESOURCE, Drawables.ERROR_RESOURCE);
        imageLoader.setDiskCache(this.pictureCache);
        imageLoader.setStreamHandler(new SystemResourceHandler(system));
    }

    /**
     * Deletes the entry's disk-cached file when one is named; the memory copy is left in place
     * here.
     */
    public void evict(QPackage.Section.Entry entry) {
        File file = getEntryFile(entry);
        if (file != null)
            file.delete();
        getCachedBitmap(entry);
    }

    /**
     * An entry was written into a package: an image cached under its uri is stale.
     */
    public void onEntryAdded(QPackage.Section.Entry entry) {
        // Removing the memory copy before evict means the next load cannot be served from memory.
        imageLoader.getMemoryCache().remove(entry.getUriString());
        evict(entry);
    }

    public synchronized void load(QPackage pack, String location, ImageView view, ImageLoader.ImageCallback callback) {
        loadFrom(pack.getUriString(), location, view, callback);
    }

    public synchronized void loadFrom(String contextLocation, String location, ImageView view, ImageLoader.ImageCallback callback) {
        URI uri = QFileUtils.createURI(location);

        // Example: package URI P with location "res/a.png" is loaded as "P#res/a.png", while a
        // location with a scheme is loaded unchanged.
        if (uri.getScheme() != null) {
            imageLoader.load(location, view, callback);
        } else {
            imageLoader.load(contextLocation + "#" + location, view, callback);
        }
    }

    public Bitmap getCachedBitmap(QPackage.Section.Entry entry) {
        return (Bitmap) imageLoader.getMemoryCache().get(entry.getUriString());
    }

    public Bitmap getBitmap(QPackage pack, String location) {
        if (StringUtils.isEmpty(location))
            return null;
        URI uri = QFileUtils.createURI(location);
        // A null package falls back to the bare location as the key, so a relative name then
        // misses any package-keyed copy.
        return uri.getScheme() != null || pack == null ?
                (Bitmap) imageLoader.getMemoryCache().get(location) :
                (Bitmap) imageLoader.getMemoryCache().get(pack.getUriString() + "#" + location);
    }

    public File getEntryFile(QPackage.Section.Entry entry) {
        return pictureCache.getFile(entry.getUriString());
    }

    public File getResourceFile(QPackage pack, String location) {
        return getFileFor(pack.getUriString(), location);
    }

    public File getFileFor(String packageLocation, String fileLocation) {
        // Uses the package key for any fileLocation, even one with a scheme, unlike getBitmap and
        // loadFrom.
        String cacheUri = packageLocation + "#" + fileLocation;
        return pictureCache.getFile(cacheUri);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * The disk cached file of a package's image (getResourceFile under the name the file manager
     * uses).
     */
    public File getCachedFile(QPackage pack, String location) {
        return getResourceFile(pack, location);
    }

    /**
     * Drops the cached copies (memory and disk) of a package's image, so its next load reads the
     * package again.
     */
    public void reload(QPackage pack, String location) {
        if (StringUtils.isEmpty(location))
            return;
        URI uri = QFileUtils.createURI(location);
        // Builds the same key getBitmap uses, so the memory copy removed is the one getBitmap
        // would return.
        imageLoader.getMemoryCache().remove(uri.getScheme() != null || pack == null ? location : pack.getUriString() + "#" + location);
        if (pack != null) {
            // The disk file is deleted only when a package is given, since getResourceFile needs
            // its URI.
            File file = getResourceFile(pack, location);
            if (file != null && file.exists())
                file.delete();
        }
    }

    public void setLoadingResource(int loadingResource) {
        imageLoader.setPlaceholder(loadingResource);
    }

    public void setErrorResource(int errorResource) {
        imageLoader.setFallback(errorResource);
    }
}
