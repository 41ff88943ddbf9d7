/*
 * Stand-in for androidx.core.content.FileProvider (androidx core, not served here): a content
 * provider that serves the app's own files as content://<authority>/<root name>/<path>. The roots
 * come from the provider's "android.support.FILE_PROVIDER_PATHS" meta-data (files-path, cache-path,
 * external-path, external-files-path, external-cache-path, root-path; name and path attributes).
 * Like the real provider, it serves only those roots: without the meta-data, or for a file outside
 * them, it throws IllegalArgumentException.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";
    private String mAuthority;
    private Map<String, File> mRoots;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Unlike the library's FileProvider, which throws SecurityException in attachInfo when the
        // provider is exported or does not grant URI permissions, this stub accepts any manifest
        // entry.
        super.attachInfo(context, info);
        mAuthority = info.authority.split(";")[0];
        mRoots = roots(context, info);
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        String path = canonical(file).getPath();
        // Here the first root in meta-data order that contains the file wins. The library picks
        // the root with the longest matching path, so with nested roots the URIs can differ.
        for (Map.Entry<String, File> root : roots(context, info).entrySet()) {
            String rootPath = root.getValue().getPath();
            if (path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/")) {
                String rest = path.substring(rootPath.length()).replaceFirst("^/", "");
                return new Uri.Builder().scheme("content").authority(authority).encodedPath(Uri.encode(root.getKey()) + '/' + Uri.encode(rest, "/")).build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    private static Map<String, File> roots(Context context, ProviderInfo info) {
        Map<String, File> roots = new LinkedHashMap<>();
        XmlResourceParser paths = info.loadXmlMetaData(context.getPackageManager(), META_DATA);
        if (paths == null) throw new IllegalArgumentException("Missing " + META_DATA + " meta-data");
        try (XmlResourceParser in = paths) {
            for (int type; (type = in.next()) != XmlPullParser.END_DOCUMENT; ) {
                if (type != XmlPullParser.START_TAG) continue;
                File base = base(context, in.getName());
                String path = in.getAttributeValue(null, "path");
                if (base != null) roots.put(in.getAttributeValue(null, "name"), canonical(path == null ? base : new File(base, path)));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA + " meta-data", e);
        }
        return roots;
    }

    private static File base(Context context, String tag) {
        switch (tag) {
            case "root-path": return new File("/");
            case "files-path": return context.getFilesDir();
            case "cache-path": return context.getCacheDir();
            case "external-path": return Environment.getExternalStorageDirectory();
            case "external-files-path": return context.getExternalFilesDir(null);
            case "external-cache-path": return context.getExternalCacheDir();
            default: return null;
        }
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    private File fileFor(Uri uri) {
        String path = uri.getEncodedPath();
        int split = path.indexOf('/', 1);
        File root = mRoots.get(Uri.decode(path.substring(1, split < 0 ? path.length() : split)));
        if (root == null || !mAuthority.equals(uri.getAuthority())) throw new IllegalArgumentException("Unable to find configured root for " + uri);
        File file = canonical(new File(root, split < 0 ? "" : Uri.decode(path.substring(split + 1))));
        if (!file.getPath().startsWith(root.getPath())) throw new SecurityException("Resolved path jumped beyond configured root");
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileFor(uri);
        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++)
            row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName() : OpenableColumns.SIZE.equals(columns[i]) ? file.length() : null;
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = fileFor(uri).getName();
        int dot = name.lastIndexOf('.');
        String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return mime != null ? mime : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return fileFor(uri).delete() ? 1 : 0;
    }
}
