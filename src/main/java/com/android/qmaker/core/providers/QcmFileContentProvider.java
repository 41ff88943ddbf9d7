/*
 * Serves .qcm packages on disk, and single zip entries inside them, through a read-only content
 * provider. getContentUri builds the uri a client uses. Every request then goes through
 * resolveFile, which turns the uri path straight into a file path. The entry query parameter
 * decides whether getType, query and openFile act on the whole package or on one zip entry.
 * Insert, delete and update are refused.
 */
package com.android.qmaker.core.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.quasatro.core.io.QPackage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serves the app's .qcm files, and the entries inside them, to other components (a media player,
 * another app). A package is addressed as {@code content://<package name>.provider.qcm/<file path>},
 * an entry of it by adding the query parameter {@code entry=<entry path>}.
 */
public class QcmFileContentProvider extends ContentProvider {
    /**
     * MIME type reported for a whole package; any uri with an entry parameter is reported as
     * generic binary instead.
     */
    static final String MIME_TYPE = "application/vnd.quasatro.qcm";

    /**
     * Authority this provider is addressed under, built from the app's package name, so
     * com.example.app gives com.example.app.provider.qcm.
     */
    static String getAuthority(Context context) {
        return context.getPackageName() + ".provider.qcm";
    }

    /**
     * The uri this provider serves a package entry under, for an entry whose package is itself
     * addressed through this provider ({@code content://...file.qcm#res/...}).
     */
    public static Uri getContentUri(Context context, QPackage.Section.Entry entry) {
        String uriString = entry.getUriString();
        int hash = uriString.indexOf('#');
        Uri packageUri = Uri.parse(hash >= 0 ? uriString.substring(0, hash) : uriString);
        return new Uri.Builder().scheme("content").authority(getAuthority(context)).path(packageUri.getPath())
                .appendQueryParameter("entry", hash >= 0 ? uriString.substring(hash + 1) : entry.getPath()).build();
    }

    @Override
    public boolean onCreate() {
        // Nothing to prepare here, since files are resolved again on each request.
        return true;
    }

    /**
     * The uri path is used as a file path as it stands. It must end in .qcm in any letter case and
     * name an existing regular file, otherwise FileNotFoundException is thrown; query turns that
     * into null and openFile passes it on.
     */
    File resolveFile(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        if (path == null || !path.toLowerCase().endsWith(".qcm"))
            throw new FileNotFoundException("Not a .qcm file: " + uri);
        File file = new File(path);
        if (!file.isFile())
            throw new FileNotFoundException("No such file: " + file);
        return file;
    }

    @Override
    public String getType(Uri uri) {
        return uri.getQueryParameter("entry") != null ? "application/octet-stream" : MIME_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A uri that does not resolve yields a null cursor rather than an exception.
        File file;
        try {
            file = resolveFile(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        String entry = uri.getQueryParameter("entry");
        // Only the two openable columns are filled; projection, selection and sort order are
        // ignored.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        if (entry == null) {
            cursor.addRow(new Object[]{file.getName(), file.length()});
        } else {
            try (ZipFile zip = new ZipFile(file)) {
                ZipEntry zipEntry = zip.getEntry(entry);
                // A missing entry leaves the cursor empty rather than null. The size comes from
                // ZipEntry, which gives -1 when the zip does not record it.
                if (zipEntry != null)
                    cursor.addRow(new Object[]{new File(entry).getName(), zipEntry.getSize()});
            } catch (IOException e) {
                return null;
            }
        }
        return cursor;
    }

    /**
     * A package opens as its file; an entry is copied out of the package first, so that readers
     * get a seekable file.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = resolveFile(uri);
        String entry = uri.getQueryParameter("entry");
        // A whole package is opened with the mode the caller asked for.
        if (entry == null)
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry zipEntry = zip.getEntry(entry);
            if (zipEntry == null)
                throw new FileNotFoundException("No entry " + entry + " in " + file);
            // The entry is copied to a temp file in the cache dir, and that copy is opened
            // read-only whatever mode was asked.
            File copy = File.createTempFile("entry", null, getContext().getCacheDir());
            copy.deleteOnExit();
            try (InputStream in = zip.getInputStream(zipEntry); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the entry, which ends the copy loop.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every write operation throws, so callers can only read.
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }
}
