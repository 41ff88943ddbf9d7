package com.quasatro.core.io;

import com.quasatro.core.engines.IOHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads and writes packages in one kind of storage. A package is addressed by its uri, and one
 * of its entries by the uri's fragment ({@code <file>#<entry>}).
 */
public interface IOInterface {

    /**
     * The content of the package (no fragment) or of one of its entries.
     */
    InputStream openInputStream(URI uri) throws IOException;

    /**
     * The length of the package or of one of its entries; -1 when unknown.
     */
    default long getContentLength(URI uri) throws IOException {
        try (InputStream in = openInputStream(uri)) {
            long length = 0;
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) length += read;
            return length;
        }
    }

    /**
     * When the package was last changed in this storage (millis); -1 when unknown.
     */
    default long lastModified(URI file) {
        return -1;
    }

    default boolean exists(String uri) {
        try (InputStream in = openInputStream(com.quasatro.core.utils.QFileUtils.createURI(uri))) {
            return in != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes the package; false when it cannot be (read-only storage).
     */
    default boolean delete(String uri) {
        return false;
    }

    default boolean moveTo(String from, String to) {
        return false;
    }

    /**
     * The writer that stores a package; null for read-only storage.
     */
    default IOHandler.QWriter getWriter(QPackage qPackage) {
        return null;
    }

    /**
     * The names of the entries the package at this uri (fragment ignored) holds.
     */
    default List<String> listEntries(URI file) throws IOException {
        List<String> names = new ArrayList<>();
        InputStream in = openInputStream(withoutFragment(file));
        try (ZipInputStream zip = in instanceof ZipInputStream ? (ZipInputStream) in : new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
                if (!entry.isDirectory()) names.add(entry.getName());
        }
        return names;
    }

    static URI withoutFragment(URI uri) {
        if (uri.getFragment() == null) return uri;
        try {
            return new URI(uri.getScheme(), uri.getSchemeSpecificPart(), null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }
}
