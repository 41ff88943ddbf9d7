package com.quasatro.core.utils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the content put in its cache for a uri, and reads anything else from the interface it
 * wraps (keeping what it reads when asked to cache reads).
 */
public class CachedStreamIoInterface implements IOInterface {
    final IOInterface source;
    final boolean cacheReads;
    final ConcurrentHashMap<String, byte[]> cache = new ConcurrentHashMap<>();

    public CachedStreamIoInterface(IOInterface source, boolean cacheReads) {
        this.source = source;
        this.cacheReads = cacheReads;
    }

    /**
     * Keeps the whole content for the uri (package or entry).
     */
    public void putInCache(String uri, InputStream in) throws IOException {
        cache.put(QFileUtils.createURI(uri).toString(), IOInterface.readAll(in));
    }

    @Override
    public InputStream openInputStream(URI uri) throws IOException {
        byte[] cached = cache.get(uri.toString());
        if (cached != null) return new ByteArrayInputStream(cached);
        if (!cacheReads) return source.openInputStream(uri);
        byte[] read = IOInterface.readAll(source.openInputStream(uri));
        cache.put(uri.toString(), read);
        return new ByteArrayInputStream(read);
    }

    @Override
    public long getContentLength(URI uri) throws IOException {
        byte[] cached = cache.get(uri.toString());
        return cached != null ? cached.length : source.getContentLength(uri);
    }

    @Override
    public List<String> listEntries(URI file) throws IOException {
        return source.listEntries(file);
    }

    @Override
    public long lastModified(URI file) {
        return source.lastModified(file);
    }

    @Override
    public boolean exists(String uri) {
        return cache.containsKey(QFileUtils.createURI(uri).toString()) || source.exists(uri);
    }

    @Override
    public boolean delete(String uri) {
        cache.remove(QFileUtils.createURI(uri).toString());
        return source.delete(uri);
    }

    @Override
    public boolean moveTo(String from, String to) {
        cache.remove(QFileUtils.createURI(from).toString());
        // The package moved onto (a saved part put in place) drops what was kept of it.
        String target = QFileUtils.createURI(to).toString();
        cache.keySet().removeIf(key -> key.equals(target) || key.startsWith(target + "#"));
        return source.moveTo(from, to);
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage qPackage) {
        return source.getWriter(qPackage);
    }
}
