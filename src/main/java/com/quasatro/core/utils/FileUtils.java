package com.quasatro.core.utils;

import java.io.File;

/**
 * Files of the app.
 */
public final class FileUtils {
    /**
     * The name of the app's workspace folder.
     */
    public static final String APP_FILE_NAME = "QcmMaker";

    private FileUtils() {
    }

    /**
     * Deletes what the directory holds, keeping the directory; false when something stayed.
     */
    public static boolean clearDirectory(File directory) {
        File[] children = directory != null ? directory.listFiles() : null;
        if (children == null) return false;
        boolean cleared = true;
        for (File child : children) {
            if (child.isDirectory()) cleared &= clearDirectory(child);
            cleared &= child.delete();
        }
        return cleared;
    }
}
