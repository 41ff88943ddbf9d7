package com.quasatro.core.utils;

import java.io.File;
import java.net.URI;

/**
 * Finds the local file a uri names ("file:" or a plain path); the entry (fragment) is ignored.
 */
public final class DirectoryFileIoInterface {

    private DirectoryFileIoInterface() {
    }

    public static File resolveFile(String uri) {
        return resolveFile(QFileUtils.createURI(uri));
    }

    public static File resolveFile(URI uri) {
        if (uri.getScheme() != null && !"file".equals(uri.getScheme()))
            throw new IllegalArgumentException("Not a local file: " + uri);
        String path = uri.getPath() != null ? uri.getPath() : uri.getSchemeSpecificPart();
        return new File(path);
    }
}
