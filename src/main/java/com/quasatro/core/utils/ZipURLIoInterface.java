/*
 * Reads zip archives from URLs and writes zip archives to local files, with an optional "#entry"
 * fragment naming one entry inside the archive. openInputStream and getContentLength open a URL
 * connection, check the status when it is HTTP, then scan zip entries in order until one's name
 * equals the fragment. delete, exists and moveTo hand paths beginning with "file", or with no
 * scheme, to the parent class and return false for anything else. The writer from getWriter needs
 * onBeginTransaction to run first, because that call creates the ZipOutputStream that every later
 * openOutputStream call adds entries to.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.QPackage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import utils.IOUtils;

public class ZipURLIoInterface extends ZipFileIoInterface {
    @Override
    protected void onWriteCompleted(QPackage qPackage, URI file, boolean success) {

    }

    @Override
    protected boolean onEntryWritten(IOHandler.QEntry entry) {
        // Every entry written through getWriter gets this false back from the writer's own
        // onEntryWritten.
        return false;
    }

    public static boolean isSuccessCode(int code) {
        // Only 200 through 299 pass; for example 204 succeeds while 304 or -1 fail.
        return code > 0 && (code >= HttpURLConnection.HTTP_OK && code <= 299);
    }

    @Override
    public boolean delete(String path) {
        // This is a plain prefix test, so any string starting with "file" goes to the parent,
        // whatever follows.
        if (path.startsWith("file"))
            return super.delete(path);

        final URI uri = QFileUtils.createURI(path);
        if (uri.getScheme() == null)
            return super.delete(path);

        return false;
    }

    @Override
    public boolean exists(String path) {
        if (path.startsWith("file"))
            return super.exists(path);

        final URI uri = QFileUtils.createURI(path);
        if (uri.getScheme() == null)
            return super.exists(path);

        return false;
    }

    @Override
    public boolean moveTo(String from, String to) {
        if (from.startsWith("file"))
            return super.moveTo(from, to);

        final URI uri = QFileUtils.createURI(from);
        if (uri.getScheme() == null)
            return super.moveTo(from, to);

        return false;
    }

    @Override
    public InputStream openInputStream(URI file) {
        try {
            String entryName = file.getFragment();

            final String filepath = file.toString().replace(("#" + file.getFragment()), "");
            URL url = new URL(filepath);

            URLConnection urlConnection = url.openConnection();
            urlConnection.setUseCaches(true);

            if (urlConnection instanceof HttpURLConnection) {
                HttpURLConnection conn = (HttpURLConnection) urlConnection;

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String nwUrl = conn.getHeaderField("Location");
                    // The original fragment is appended to the redirect target so the entry lookup
                    // still happens after recursing.
                    nwUrl = file.getFragment() == null ? nwUrl : (nwUrl + "#" + file.getFragment());
                    return openInputStream(QFileUtils.createURI(nwUrl));
                }

                if (!isSuccessCode(responseCode)) {
                    // The server's error body becomes the exception message.
                    throw new IOException(IOUtils.readToString(conn.getErrorStream()));
                }
            }

            String[] tokens = file.toString().split("#");
            final ZipInputStream is = new ZipInputStream(urlConnection.getInputStream());

            // With no fragment the stream is returned before its first entry, so the caller must
            // call getNextEntry itself.
            if (tokens.length <= 1) {
                return is;
            }

            // Each getNextEntry skips the rest of the previous entry; once a name matches, reads
            // from the stream return that entry's bytes. If none matches, the loop stops at null
            // and the stream is at the end of the archive.
            for (ZipEntry zipEntry = is.getNextEntry(); ; zipEntry = is.getNextEntry()) {
                if (zipEntry == null || zipEntry.getName().equals(entryName)) {
                    break;
                }
            }

            return is;
        } catch (Throwable e) {
            // Lets checked exceptions such as IOException leave a method that declares none.
            throw sneakyThrow(e);
        }

    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is.
        throw (T) thrown;
    }

    @Override
    public long getContentLength(URI f) throws IOException {
        String entryName = f.getFragment();
        URL url = f.toURL();
        URLConnection urlConnection = url.openConnection();

        if (urlConnection instanceof HttpURLConnection) {
            HttpURLConnection conn = (HttpURLConnection) urlConnection;

            if (!isSuccessCode(conn.getResponseCode())) {
                throw new IOException(IOUtils.readToString(conn.getErrorStream()));
            }
        }

        String[] tokens = f.toString().split("#");
        ZipEntry zipEntry;

        if (tokens.length <= 1) {
            // Without a fragment this is the whole resource's header length, or -1 if the server
            // gave none.
            return urlConnection.getContentLength();
        }

        ZipInputStream is = new ZipInputStream(urlConnection.getInputStream());

        try {
            // Entries are read from the start of the download until the name matches; the finally
            // closes the stream on both success and failure.
            do zipEntry = is.getNextEntry();
            while (zipEntry != null && !zipEntry.getName().equals(entryName));
        } finally {
            is.close();
        }

        if (zipEntry == null)
            throw new FileNotFoundException(entryName);

        // ZipInputStream reports -1 here when the entry's size is not stored in its local header.
        return zipEntry.getSize();
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage qPackage) {
        return new IOHandler.QWriter(qPackage) {
            // Created in onBeginTransaction and shared by every entry of one transaction.
            ZipOutputStream zipOutputStream;

            @Override
            protected OutputStream openOutputStream(URI f) throws IOException {
                String entryName = f.getFragment();

                // The fragment becomes the entry name, and putNextEntry closes any entry still
                // open.
                ZipEntry localEntry = new ZipEntry(entryName);
                zipOutputStream.putNextEntry(localEntry);

                // The archive stream itself is returned, so each entry's bytes land in the same
                // zip file.
                return zipOutputStream;
            }

            @Override
            protected boolean onEntryWritten(IOHandler.QEntry entry, boolean isBranch) {
                return ZipURLIoInterface.this.onEntryWritten(entry);
            }

            @Override
            protected void onBeginTransaction(QPackage qPackage, URI t) throws FileNotFoundException {
                File file = DirectoryFileIoInterface.resolveFile(t);

                // Make sure destination path exist prior to file creation
                if (!file.getParentFile().exists())
                    file.getParentFile().mkdirs();

                FileOutputStream fileOutputStream = new FileOutputStream(file);
                zipOutputStream = new ZipOutputStream(fileOutputStream);
            }

            @Override
            protected void onTransactionEnded(QPackage qPackage, URI t, boolean transactionSucceeded) {
                // Passes the outcome to onWriteCompleted, which does nothing in this class.
                ZipURLIoInterface.this.onWriteCompleted(qPackage, t, transactionSucceeded);
            }
        };
    }
}
