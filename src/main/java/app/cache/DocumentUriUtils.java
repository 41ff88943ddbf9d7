package app.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Between the forms a file takes: a path, a file:// uri, and a document uri of the external
 * storage provider ("com.android.externalstorage.documents", document ids such as
 * "primary:Documents/quiz.qcm"); and what such a uri allows (open, write, scan, persist).
 */
public final class DocumentUriUtils {

    public static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    static final String PRIMARY = "primary";

    private DocumentUriUtils() {
    }

    /** A size with its unit. */
    public static class Size {
        final double value;
        final String unit;

        Size(double value, String unit) {
            this.value = value;
            this.unit = unit;
        }

        public double getValue() {
            return value;
        }

        public String getUnit() {
            return unit;
        }
    }

    /** bytes in "b", "Kb", "Mb" or "Gb" (steps of 1024), rounded to that many decimals. */
    public static Size convertSize(String unit, long bytes, int decimals) {
        int power;
        switch (unit == null ? "b" : unit.toLowerCase()) {
            case "kb":
                power = 1;
                break;
            case "mb":
                power = 2;
                break;
            case "gb":
                power = 3;
                break;
            default:
                power = 0;
        }
        double value = bytes / Math.pow(1024, power);
        return new Size(new BigDecimal(value).setScale(Math.max(0, decimals), RoundingMode.HALF_UP).doubleValue(), unit);
    }

    // ---- kinds of uri ----

    private static boolean isContent(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    private static boolean isFile(Uri uri) {
        return uri != null && (uri.getScheme() == null || "file".equals(uri.getScheme()));
    }

    /** A file of the device: a file uri, or a document of its own shared storage (a path can be had for it). */
    public static boolean isLocalFile(Uri uri) {
        return isFile(uri) || isLocalDocument(uri);
    }

    /** A document or tree uri of a documents provider. */
    public static boolean isDocumentUri(Uri uri) {
        if (!isContent(uri))
            return false;
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 2 && ("document".equals(segments.get(0)) || "tree".equals(segments.get(0)));
    }

    public static boolean isDocumentUri(String uri) {
        return uri != null && isDocumentUri(Uri.parse(uri));
    }

    public static boolean isTreeUri(Uri uri) {
        if (!isContent(uri))
            return false;
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 2 && "tree".equals(segments.get(0));
    }

    /** A folder: a tree uri not pointing at a document inside it, or a file uri of a folder. */
    public static boolean isDirectoryUri(Uri uri) {
        if (isFile(uri))
            return uri.getPath() != null && new File(uri.getPath()).isDirectory();
        if (isTreeUri(uri)) {
            List<String> segments = uri.getPathSegments();
            return segments.size() < 4 || segments.get(3).equals(segments.get(1)) || segments.get(3).endsWith("/");
        }
        return false;
    }

    /** A document that can be opened (not a folder). */
    public static boolean isOpenable(Uri uri) {
        return uri != null && !isDirectoryUri(uri);
    }

    /** A document of the external storage provider. */
    public static boolean isStorageDocument(Uri uri) {
        return isContent(uri) && EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority());
    }

    public static boolean isExternalUri(String uri) {
        return uri != null && isStorageDocument(Uri.parse(uri));
    }

    private static String documentId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 4 && "document".equals(segments.get(2)))
            return segments.get(3);
        return segments.size() >= 2 ? segments.get(1) : null;
    }

    /** On the device's own shared storage: a "primary:" document, or a file below it. */
    public static boolean isInternalUri(Uri uri) {
        if (isFile(uri))
            return uri.getPath() != null && uri.getPath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (!isStorageDocument(uri))
            return false;
        String id = documentId(uri);
        return id != null && id.startsWith(PRIMARY + ":");
    }

    public static boolean isLocalDocument(Uri uri) {
        return isStorageDocument(uri) && isInternalUri(uri);
    }

    public static boolean isLocalDocument(Context context, Uri uri) {
        return isLocalDocument(uri);
    }

    public static boolean isExternalStorageUri(Context context, Uri uri) {
        return isStorageDocument(uri) || (isFile(uri) && isInternalUri(uri));
    }

    /** Whether files can be written there: a writable file, or a document uri. */
    public static boolean isWritable(Uri uri) {
        if (isFile(uri)) {
            if (uri.getPath() == null)
                return false;
            File file = new File(uri.getPath());
            return file.exists() ? file.canWrite() : file.getParentFile() != null && file.getParentFile().canWrite();
        }
        return isDocumentUri(uri);
    }

    /** Whether a library scan can walk it: a folder. */
    public static boolean isScannable(Uri uri) {
        return isDirectoryUri(uri);
    }

    /** Whether a granted access to it can be kept across restarts (documents provider uris). */
    public static boolean isPersistable(Context context, Uri uri) {
        return isDocumentUri(uri);
    }

    /** Inside the app's own folders (internal or external files and caches). */
    public static boolean isInsideAppStorage(Context context, Uri uri) {
        String path = getPath(context, uri);
        if (path == null)
            return false;
        File[] roots = {context.getFilesDir(), context.getCacheDir(), context.getExternalFilesDir(null), context.getExternalCacheDir()};
        for (File root : roots) {
            File appRoot = root == null ? null : root.getParentFile();
            if (appRoot != null && path.startsWith(appRoot.getAbsolutePath() + File.separator))
                return true;
        }
        return false;
    }

    // ---- conversions ----

    /** The document uri of a file of the shared storage; the file:// uri of any other file. */
    public static Uri fromFile(Context context, File file) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = file.getAbsolutePath();
        if (path.equals(root) || path.startsWith(root + "/")) {
            String relative = path.length() > root.length() ? path.substring(root.length() + 1) : "";
            return DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_AUTHORITY, PRIMARY + ":" + relative);
        }
        return Uri.fromFile(file);
    }

    /** The document uri of uri: itself for a document, the document of a tree, fromFile for a file. */
    public static Uri findDocumentUri(Context context, Uri uri) {
        if (isFile(uri))
            return uri.getPath() == null ? null : fromFile(context, new File(uri.getPath()));
        if (isTreeUri(uri))
            return DocumentsContract.buildDocumentUriUsingTree(uri, documentId(uri));
        return isDocumentUri(uri) ? uri : null;
    }

    /** The path of the file uri names: a file uri's path, or the file of a "primary:" document. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        if (isFile(uri))
            return uri.getPath();
        if (isStorageDocument(uri)) {
            String id = documentId(uri);
            if (id != null && id.startsWith(PRIMARY + ":"))
                return new File(Environment.getExternalStorageDirectory(), id.substring(PRIMARY.length() + 1)).getAbsolutePath();
        }
        return null;
    }

    public static File getFile(Context context, Uri uri) {
        String path = getPath(context, uri);
        return path == null ? null : new File(path);
    }

    public static File toFile(Context context, Uri uri) {
        return getFile(context, uri);
    }

    public static File getFileForUri(Context context, Uri uri) {
        return getFile(context, uri);
    }

    public static File toLocalFile(Context context, Uri uri) {
        return getFile(context, uri);
    }

    /** The name shown for the document or file; the last path segment when the provider tells none. */
    public static String getDisplayName(Context context, Uri uri) {
        if (uri == null)
            return null;
        if (isContent(uri)) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                    return cursor.getString(0);
            } catch (RuntimeException e) {
                // no provider or no access: the name comes from the uri
            }
            String id = isDocumentUri(uri) ? documentId(uri) : uri.getLastPathSegment();
            if (id != null) {
                int cut = Math.max(id.lastIndexOf('/'), id.lastIndexOf(':'));
                return id.substring(cut + 1);
            }
        }
        return uri.getLastPathSegment();
    }

    // ---- members of the storage permission helpers ----

    /** A uri of the external storage's documents provider (the one whose grants are managed). */
    public static boolean isSupportedUri(Uri uri) {
        return isStorageDocument(uri) && isDocumentUri(uri);
    }

    /** A document or tree uri of any documents provider. */
    public static boolean isProviderUri(Uri uri) {
        return isDocumentUri(uri);
    }

    /** Whether the document (or the tree's root) the uri names can still be read. */
    public static boolean isAccessible(Context context, Uri uri) {
        Uri document = isFile(uri) ? uri : findDocumentUri(context, uri);
        if (document == null)
            return false;
        if (isFile(document))
            return document.getPath() != null && new File(document.getPath()).canRead();
        try (Cursor cursor = context.getContentResolver().query(document, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            return cursor != null && cursor.moveToFirst();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * What names one place of the storage whatever the form of the uri: the document id
     * ("primary:Quiz") of a document or tree uri, the document id of a file below the shared
     * storage, the path of any other file; no trailing "/".
     */
    public static String getStorageKey(Context context, Uri uri) {
        if (uri == null)
            return null;
        String key;
        if (isDocumentUri(uri))
            key = documentId(isTreeUri(uri) ? findDocumentUri(context, uri) : uri);
        else if (isFile(uri) && uri.getPath() != null) {
            Uri document = fromFile(context, new File(uri.getPath()));
            key = isDocumentUri(document) ? documentId(document) : uri.getPath();
        } else
            key = uri.toString();
        while (key != null && key.length() > 1 && key.endsWith("/"))
            key = key.substring(0, key.length() - 1);
        return key;
    }

    /** The path of the file the uri names (see getPath). */
    public static String resolvePath(Context context, Uri uri) {
        return getPath(context, uri);
    }

    /** The document uri of a file (see fromFile). */
    public static Uri getDocumentUri(Context context, File file) {
        return fromFile(context, file);
    }
}
