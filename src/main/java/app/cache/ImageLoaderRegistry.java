package app.cache;

import android.content.Context;

import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import app.image.ImageLoader;

/**
 * Image loaders of packages, one per package: a loader reads the package's own images
 * ("res/..." entries, or "<package>#res/..." uris) from the package, and any other uri as the
 * default loader does. A registry that does not create loaders only answers for the loaders put
 * in it.
 */
public class ImageLoaderRegistry {
    final Map<String, ImageLoader> loaders = new HashMap<>();
    final Context context;
    final boolean createMissing;

    public ImageLoaderRegistry(Context context, boolean createMissing) {
        this.context = context;
        this.createMissing = createMissing;
    }

    public synchronized boolean hasLoaderFor(QPackage qPackage) {
        return qPackage != null && loaders.containsKey(qPackage.getUriString());
    }

    /**
     * Forgets the loader of the package at the uri.
     */
    public synchronized ImageLoader remove(String uri) {
        return loaders.remove(uri);
    }

    public synchronized void register(QPackage qPackage, ImageLoader loader) {
        loaders.put(qPackage.getUriString(), loader);
    }

    /**
     * The package's loader, made on first use by a creating registry; null otherwise.
     */
    public synchronized ImageLoader loaderFor(final QPackage qPackage) {
        ImageLoader loader = loaders.get(qPackage.getUriString());
        if (loader == null && createMissing) {
            loader = new ImageLoader(context);
            final SystemResourceHandler systemHandler = new SystemResourceHandler(qPackage.getSystem());
            loader.setStreamHandler(new ImageLoader.StreamHandler() {
                @Override
                public InputStream openStream(String uri) {
                    if (uri != null && uri.startsWith("res/")) {
                        try {
                            return qPackage.getResource().getEntry(uri).openInputStream();
                        } catch (IOException e) {
                            throw new IllegalStateException("Unable to read " + uri + " in " + qPackage.getUriString(), e);
                        }
                    }
                    if (uri != null && uri.contains("#"))
                        return systemHandler.openStream(uri);
                    return ImageLoader.defaultHandler.openStream(uri);
                }

                @Override
                public void writeStream(String uri, InputStream stream) throws IOException {
                    ImageLoader.defaultHandler.writeStream(uri, stream);
                }
            });
            loaders.put(qPackage.getUriString(), loader);
        }
        return loader;
    }
}
