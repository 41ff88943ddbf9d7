/*
 * Keeps whole packages in memory as zip bytes, mapped by their uri without its fragment, so reads,
 * existence checks, deletes and moves act on that map. Writing goes through getWriter: each
 * transaction builds a fresh zip with one entry per uri opened for writing, and only a successful
 * end stores the result. Reading a uri that has a fragment scans the stored zip for the entry of
 * that name.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packages kept in memory, as zip bytes by uri, for packages that live only while the app runs.
 */
public class MemoryIoInterface implements IOInterface {
    /**
     * Shared instance returned by getDefault; an instance made with new keeps its own separate
     * map.
     */
    static final MemoryIoInterface DEFAULT = new MemoryIoInterface();

    /**
     * One stored package; modifiedAt is taken when the bytes are stored, and lastModified reports
     * it.
     */
    static final class Stored {
        final byte[] data;
        final long modifiedAt;

        Stored(byte[] data) {
            this.data = data;
            this.modifiedAt = System.currentTimeMillis();
        }
    }

    final ConcurrentHashMap<String, Stored> files = new ConcurrentHashMap<>();

    public static MemoryIoInterface getDefault() {
        return DEFAULT;
    }

    /**
     * The fragment is dropped, so "x:a.qcm#qcmbin" and "x:a.qcm" map to the same stored package.
     */
    static String key(URI uri) {
        return IOInterface.withoutFragment(uri).toString();
    }

    /**
     * Stores the package (with its questions and resources) under its uri.
     */
    public void append(QPackage qPackage) throws IOException {
        if (!(qPackage instanceof QcmFile))
            throw new IOException("Only a QcmFile can be stored: " + qPackage);
        QcmFile file = (QcmFile) qPackage;
        if (file.getSystem().getIoInterface() != this)
            throw new IOException(qPackage.getUriString() + " does not belong to the memory storage");
        file.save();
    }

    @Override
    public InputStream openInputStream(URI uri) throws IOException {
        Stored stored = files.get(key(uri));
        if (stored == null) throw new FileNotFoundException("No package at " + uri);
        // Without an entry name the whole zip is returned as bytes.
        if (uri.getFragment() == null || uri.getFragment().isEmpty())
            return new ByteArrayInputStream(stored.data);
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(stored.data));
        // The ZipInputStream is returned positioned at the matching entry, so reading it yields
        // only that entry's data.
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
            if (entry.getName().equals(uri.getFragment())) return zip;
        throw new FileNotFoundException("No entry " + uri.getFragment() + " in " + key(uri));
    }

    @Override
    public long lastModified(URI uri) {
        Stored stored = files.get(key(uri));
        return stored == null ? -1 : stored.modifiedAt;
    }

    @Override
    public boolean exists(String uri) {
        URI parsed = QFileUtils.createURI(uri);
        // Only a uri without an entry is answered from the map; one naming an entry goes to the
        // IOInterface default.
        if (parsed.getFragment() == null) return files.containsKey(key(parsed));
        return IOInterface.super.exists(uri);
    }

    @Override
    public boolean delete(String uri) {
        // The fragment is dropped, so deleting an entry uri removes the whole package.
        return files.remove(key(QFileUtils.createURI(uri))) != null;
    }

    @Override
    public boolean moveTo(String from, String to) {
        Stored stored = files.remove(key(QFileUtils.createURI(from)));
        if (stored == null) return false;
        // A package already stored at the target is replaced.
        files.put(key(QFileUtils.createURI(to)), stored);
        return true;
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage qPackage) {
        return new IOHandler.QWriter(qPackage) {
            ByteArrayOutputStream bytes;
            ZipOutputStream zip;

            @Override
            protected OutputStream openOutputStream(URI uri) throws IOException {
                // The entry is named by the uri fragment, and the caller writes its data into the
                // shared zip stream.
                zip.putNextEntry(new ZipEntry(uri.getFragment()));
                return zip;
            }

            @Override
            protected boolean onEntryWritten(IOHandler.QEntry entry, boolean isBranch) {
                return true;
            }

            @Override
            protected void onBeginTransaction(QPackage qPackage, URI target) {
                bytes = new ByteArrayOutputStream();
                zip = new ZipOutputStream(bytes);
            }

            @Override
            protected void onTransactionEnded(QPackage qPackage, URI target, boolean succeeded) {
                // Only a successful transaction stores its bytes, replacing the earlier package;
                // after a failed one the earlier bytes stay.
                if (succeeded) files.put(key(target), new Stored(bytes.toByteArray()));
            }
        };
    }
}
