package com.quasatro.core.engines;

import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * What writes a package: its entries (QEntry) and the writer a storage gives (QWriter).
 */
public final class IOHandler {

    private IOHandler() {
    }

    /**
     * One entry of a package to write: its path in the package and where its content comes from.
     */
    public static class QEntry {
        final QPackage qPackage;
        final String path;
        final ContentSource source;

        public interface ContentSource {
            InputStream open() throws IOException;
        }

        public QEntry(QPackage qPackage, String path, ContentSource source) {
            this.qPackage = qPackage;
            this.path = path;
            this.source = source;
        }

        public QPackage getQPackage() {
            return qPackage;
        }

        public String getPath() {
            return path;
        }

        public InputStream openInputStream() throws IOException {
            return source.open();
        }

        @Override
        public String toString() {
            return path;
        }
    }

    /**
     * Writes the entries of one package to a target uri, in one transaction: it begins, each entry
     * goes to the stream opened for {@code <target>#<entry path>}, and it ends (succeeded or
     * not). Streams are flushed after each entry and closed once, at the end.
     */
    public static abstract class QWriter {
        protected final QPackage qPackage;

        public QWriter(QPackage qPackage) {
            this.qPackage = qPackage;
        }

        protected abstract OutputStream openOutputStream(URI uri) throws IOException;

        /**
         * Told after each entry; isBranch is true for an entry that only groups others.
         */
        protected abstract boolean onEntryWritten(QEntry entry, boolean isBranch);

        protected abstract void onBeginTransaction(QPackage qPackage, URI target) throws IOException;

        protected abstract void onTransactionEnded(QPackage qPackage, URI target, boolean succeeded);

        public QPackage getQPackage() {
            return qPackage;
        }

        public void write(URI target, List<QEntry> entries) throws IOException {
            Map<OutputStream, Boolean> opened = new IdentityHashMap<>();
            boolean succeeded = false;
            onBeginTransaction(qPackage, target);
            try {
                byte[] buffer = new byte[8192];
                for (QEntry entry : entries) {
                    OutputStream out = openOutputStream(new URI(target.getScheme(), target.getSchemeSpecificPart(), entry.getPath()));
                    opened.put(out, Boolean.TRUE);
                    try (InputStream in = entry.openInputStream()) {
                        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
                    }
                    out.flush();
                    onEntryWritten(entry, false);
                }
                for (OutputStream out : opened.keySet()) out.close();
                opened.clear();
                succeeded = true;
            } catch (URISyntaxException e) {
                throw new IOException(e);
            } finally {
                for (OutputStream out : opened.keySet()) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                        // the transaction already failed
                    }
                }
                onTransactionEnded(qPackage, target, succeeded);
            }
        }
    }
}
