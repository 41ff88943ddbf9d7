/*
 * Registered packages are looked up by the part of a uri before '#', and reads delegate to the
 * registered package's own IOInterface with the uri rewritten to that package's uri plus the same
 * fragment. The static instances map is guarded by the class lock and each packages map by its
 * instance's lock.
 */
package storage;

import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QFileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A storage of packages known under other uris (a copy sheet's "cpsx:" uri for the package its
 * test was played on): reading a registered uri, or one of its entries ("uri#path"), reads the
 * registered package. Named instances, shared by name; nothing can be written.
 */
public class VirtualStorage implements IOInterface {
    /**
     * One instance per name; get and release change it under the VirtualStorage.class lock.
     */
    static final Map<String, VirtualStorage> instances = new HashMap<>();

    final String name;
    /**
     * Keys never contain '#': register and unregister both strip the fragment through keyOf.
     */
    final Map<String, QPackage> packages = new HashMap<>();

    VirtualStorage(String name) {
        this.name = name;
    }

    public static synchronized VirtualStorage get(String name) {
        VirtualStorage storage = instances.get(name);
        if (storage == null) {
            storage = new VirtualStorage(name);
            instances.put(name, storage);
        }
        return storage;
    }

    public synchronized void register(String uri, QPackage qPackage) {
        packages.put(keyOf(uri), qPackage);
    }

    public synchronized QPackage unregister(String uri) {
        return packages.remove(keyOf(uri));
    }

    /**
     * Forgets every package and the instance itself.
     */
    public void release() {
        synchronized (this) {
            packages.clear();
        }
        synchronized (VirtualStorage.class) {
            // Removes the map entry only if it still holds this instance, so another instance
            // under the same name stays.
            if (instances.get(name) == this)
                instances.remove(name);
        }
    }

    /**
     * For example "a#b/c" gives "a", and a uri without '#' is returned whole.
     */
    static String keyOf(String uri) {
        int hash = uri.indexOf('#');
        return hash >= 0 ? uri.substring(0, hash) : uri;
    }

    /**
     * The uri in the registered package's own storage, with the same entry.
     */
    synchronized URI resolve(URI uri) throws FileNotFoundException {
        String text = uri.toString();
        QPackage qPackage = packages.get(keyOf(text));
        if (qPackage == null)
            throw new FileNotFoundException("No package registered at " + text + " in " + name);
        int hash = text.indexOf('#');
        // The fragment, '#' included, is appended unchanged: a package at "p" read through "v#e"
        // resolves to "p#e".
        return QFileUtils.createURI(qPackage.getUriString() + (hash >= 0 ? text.substring(hash) : ""));
    }

    IOInterface sourceOf(URI uri) throws FileNotFoundException {
        QPackage qPackage;
        synchronized (this) {
            // Only the lookup holds the lock; the delegated read runs outside it.
            qPackage = packages.get(keyOf(uri.toString()));
        }
        if (qPackage == null)
            throw new FileNotFoundException("No package registered at " + uri + " in " + name);
        return qPackage.getSystem().getIoInterface();
    }

    @Override
    public InputStream openInputStream(URI uri) throws IOException {
        return sourceOf(uri).openInputStream(resolve(uri));
    }

    @Override
    public long getContentLength(URI uri) throws IOException {
        return sourceOf(uri).getContentLength(resolve(uri));
    }

    @Override
    public long lastModified(URI file) {
        try {
            return sourceOf(file).lastModified(resolve(file));
        } catch (FileNotFoundException e) {
            // An unregistered uri gives -1 instead of an exception.
            return -1;
        }
    }

    @Override
    public boolean exists(String uri) {
        synchronized (this) {
            // Only the registration is checked, so "uri#anything" exists whenever "uri" is
            // registered.
            return packages.containsKey(keyOf(uri));
        }
    }

    @Override
    public List<String> listEntries(URI file) throws IOException {
        return sourceOf(file).listEntries(resolve(file));
    }
}
