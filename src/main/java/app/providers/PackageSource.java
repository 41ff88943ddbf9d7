package app.providers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.PayLoad;

import java.util.HashMap;
import java.util.Map;

import app.cache.ImageLoaderRegistry;
import app.cache.PackageImageLoader;
import app.core.PreviewOptions;
import app.image.ImageLoader;

/**
 * A source of packages for the screens that show them (the previewer, the lists): the events of
 * its storage system, whether a package exists, and the image loaders of its packages (kept per
 * package until the package's cache is cleared).
 */
public class PackageSource implements PreviewOptions {
    final Context context;
    final QSystem system;
    final ImageLoaderRegistry loaders;
    final Map<PackageEventListener, QSystem.EventListener> listeners = new HashMap<>();
    PackageImageLoader packageImageLoader;

    /**
     * @param systemUri a uri of the storage system the source serves (file:, content:...)
     */
    public PackageSource(Context context, String systemUri, ImageLoaderRegistry loaders) {
        this.context = context;
        this.system = Quasatro.resolveQSystem(systemUri);
        this.loaders = loaders;
    }

    @Override
    public synchronized void addPackageEventListener(final PackageEventListener listener) {
        if (listener == null || listeners.containsKey(listener))
            return;
        QSystem.EventListener systemListener = new QSystem.EventListener() {
            @Override
            public void onEvent(QSystem system, int event, String path, int code, PayLoad payload) {
                // the screens' listeners touch views: a save run in the background is told on the main thread
                if (Looper.myLooper() == Looper.getMainLooper())
                    listener.onEvent(system, event, path, payload);
                else
                    new Handler(Looper.getMainLooper()).post(() -> listener.onEvent(system, event, path, payload));
            }
        };
        listeners.put(listener, systemListener);
        system.registerEventListener(systemListener);
    }

    @Override
    public synchronized void removePackageEventListener(PackageEventListener listener) {
        QSystem.EventListener systemListener = listeners.remove(listener);
        if (systemListener != null)
            system.unRegisterEventListener(systemListener);
    }

    @Override
    public ImageLoader getImageLoader(QPackage pack) {
        return loaders.loaderFor(pack);
    }

    @Override
    public synchronized PackageImageLoader getPackageImageLoader() {
        if (packageImageLoader == null)
            packageImageLoader = new PackageImageLoader(context, system, PackageImageLoader.httpUrlResolver);
        return packageImageLoader;
    }

    /**
     * Whether a package is stored at the path (or uri).
     */
    public boolean exists(String path) {
        return Quasatro.resolveIoInterface(path).exists(path);
    }

    /**
     * Drops what the source keeps for the package at the uri (its image loader): the next use reads
     * it again.
     */
    public void clearCache(String uri) {
        loaders.remove(uri);
    }

    /**
     * The package at the uri could not be read: nothing kept for it is used again.
     */
    public void reportError(String uri) {
        clearCache(uri);
    }
}
