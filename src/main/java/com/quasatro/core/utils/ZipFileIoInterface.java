/*
 * Reads and manages packages stored as local zip files, where a uri's fragment names an entry
 * inside the zip and a uri without a fragment names the zip file itself. Each read opens its own
 * ZipFile and closes it when done, or, for a stream, when that stream is closed. Writing goes
 * through the QWriter from getWriter. It opens one ZipOutputStream through openPackage when a
 * transaction begins, then adds one zip entry per written uri, named by its fragment. The two
 * protected hooks let subclasses observe progress and completion.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packages stored as zip files on the local file system; an entry is read straight from the zip.
 */
public class ZipFileIoInterface implements IOInterface {

    /**
     * Told when a package was written (or failed to be).
     */
    protected void onWriteCompleted(QPackage qPackage, URI file, boolean success) {
    }

    /**
     * Told after each entry written; the result is not used to stop the writing.
     */
    protected boolean onEntryWritten(IOHandler.QEntry entry) {
        return true;
    }

    @Override
    public InputStream openInputStream(URI uri) throws IOException {
        File file = DirectoryFileIoInterface.resolveFile(uri);
        String entryName = uri.getFragment();
        // With no fragment, the raw bytes of the zip file itself are returned.
        if (entryName == null || entryName.isEmpty())
            return new FileInputStream(file);
        // This ZipFile stays open after the method returns; only the stream built below closes it.
        final ZipFile zip = new ZipFile(file);
        ZipEntry entry = zip.getEntry(entryName);
        if (entry == null) {
            // Closed before throwing, because no stream will exist to close it later.
            zip.close();
            throw new FileNotFoundException("No entry " + entryName + " in " + file);
        }
        // The wrapper closes the ZipFile once the entry stream is closed, and does so in finally,
        // so the zip is released even if closing the entry stream throws.
        return new FilterInputStream(zip.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    zip.close();
                }
            }
        };
    }

    @Override
    public long getContentLength(URI uri) throws IOException {
        File file = DirectoryFileIoInterface.resolveFile(uri);
        String entryName = uri.getFragment();
        if (entryName == null || entryName.isEmpty())
            return file.exists() ? file.length() : -1;
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry(entryName);
            // Gives -1 for a missing entry, and also when the zip does not record the entry's
            // size.
            return entry == null ? -1 : entry.getSize();
        }
    }

    @Override
    public long lastModified(URI uri) {
        File file = DirectoryFileIoInterface.resolveFile(uri);
        // The fragment is ignored, so an entry reports the modification time of its zip file.
        return file.exists() ? file.lastModified() : -1;
    }

    @Override
    public List<String> listEntries(URI uri) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(DirectoryFileIoInterface.resolveFile(uri))) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                // Directory entries are skipped, so only file entries are listed, in the order the
                // zip yields them.
                if (!entry.isDirectory()) names.add(entry.getName());
            }
        }
        return names;
    }

    /**
     * Whether the file (or, with a fragment, its entry) exists.
     */
    @Override
    public boolean exists(String uriString) {
        URI uri = QFileUtils.createURI(uriString);
        File file = DirectoryFileIoInterface.resolveFile(uri);
        if (uri.getFragment() == null || uri.getFragment().isEmpty())
            return file.exists();
        // A missing path or a folder cannot hold entries, so this answers false without trying to
        // open a ZipFile.
        if (!file.isFile()) return false;
        try (ZipFile zip = new ZipFile(file)) {
            return zip.getEntry(uri.getFragment()) != null;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean delete(String uriString) {
        File file = DirectoryFileIoInterface.resolveFile(uriString);
        return file.exists() && file.delete();
    }

    /**
     * Moves the file, replacing what is at the destination.
     */
    @Override
    public boolean moveTo(String from, String to) {
        File source = DirectoryFileIoInterface.resolveFile(from);
        File target = DirectoryFileIoInterface.resolveFile(to);
        if (!source.exists()) return false;
        // Missing parent folders are made first, so both the rename and the copy have a place to
        // land.
        if (target.getParentFile() != null && !target.getParentFile().exists())
            target.getParentFile().mkdirs();
        // If the existing target cannot be removed, the move stops and the source stays in place.
        if (target.exists() && !target.delete()) return false;
        // When the rename fails, the content is copied in 8 KB blocks instead, and the result is
        // whether the source could then be deleted.
        if (source.renameTo(target)) return true;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        } catch (IOException e) {
            return false;
        }
        return source.delete();
    }

    /**
     * Writes every entry into one zip file at the target.
     */
    @Override
    public IOHandler.QWriter getWriter(QPackage qPackage) {
        return new IOHandler.QWriter(qPackage) {
            // Set in onBeginTransaction, so openOutputStream relies on the transaction having
            // begun before any entry is opened.
            ZipOutputStream zipOutputStream;

            @Override
            protected OutputStream openOutputStream(URI uri) throws IOException {
                // Every entry returns the same stream. Each putNextEntry ends the previous entry,
                // so the bytes written next go into this entry.
                zipOutputStream.putNextEntry(new ZipEntry(uri.getFragment()));
                return zipOutputStream;
            }

            @Override
            protected boolean onEntryWritten(IOHandler.QEntry entry, boolean isBranch) {
                return ZipFileIoInterface.this.onEntryWritten(entry);
            }

            @Override
            protected void onBeginTransaction(QPackage qPackage, URI target) throws IOException {
                // Goes through openPackage, so a subclass can send the zip bytes somewhere other
                // than a local file.
                zipOutputStream = new ZipOutputStream(openPackage(target));
            }

            @Override
            protected void onTransactionEnded(QPackage qPackage, URI target, boolean succeeded) {
                ZipFileIoInterface.this.onWriteCompleted(qPackage, target, succeeded);
            }
        };
    }

    /**
     * Where the zip written at the target goes: its file (its folder made when missing).
     */
    protected OutputStream openPackage(URI target) throws IOException {
        File file = DirectoryFileIoInterface.resolveFile(target);
        if (file.getParentFile() != null && !file.getParentFile().exists())
            file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }
}
