package app.utils;

import java.io.File;

import codec.ValueDecoder;

/**
 * File path helpers: a path in its plain form, the size of a folder, deleting what a filter
 * selects.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /**
     * The path without repeated or trailing separators and without "." and ".." steps
     * ("/a//b/./c/../d/" -> "/a/b/d"); null for null.
     */
    public static String normalize(String path) {
        if (path == null)
            return null;
        boolean absolute = path.startsWith("/");
        java.util.ArrayDeque<String> parts = new java.util.ArrayDeque<>();
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals("."))
                continue;
            if (part.equals("..") && !parts.isEmpty() && !parts.peekLast().equals(".."))
                parts.removeLast();
            else if (!part.equals("..") || !absolute)
                parts.addLast(part);
        }
        String joined = String.join("/", parts);
        return absolute ? "/" + joined : joined;
    }

    /** The size in bytes of the file, or of every file under the folder; 0 when missing. */
    public static long getLength(File file) {
        if (file == null || !file.exists())
            return 0;
        if (!file.isDirectory())
            return file.length();
        long length = 0;
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                length += getLength(child);
        return length;
    }

    /**
     * Deletes the files under the folder (and under its sub-folders when recursive) that the filter
     * decodes to TRUE (every file without filter). Returns how many were deleted.
     */
    public static int delete(File dir, boolean recursive, ValueDecoder filter) {
        int deleted = 0;
        File[] children = dir != null ? dir.listFiles() : null;
        if (children == null)
            return 0;
        for (File child : children) {
            if (child.isDirectory() && recursive)
                deleted += delete(child, true, filter);
            if ((filter == null || Boolean.TRUE.equals(filter.decode(child))) && child.delete())
                deleted++;
        }
        return deleted;
    }
}
