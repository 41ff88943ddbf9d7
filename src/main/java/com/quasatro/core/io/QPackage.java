package com.quasatro.core.io;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.utils.QFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A quiz package (".qcm"): a zip holding the questionnaire (entry "qcmbin"), its summary (entry
 * "qcmsum") and resources under "res/". An entry is addressed as {@code <package uri>#<path>}.
 */
public abstract class QPackage extends QFile {
    public static final String ENTRY_QUESTIONNAIRE = "qcmbin";
    public static final String ENTRY_SUMMARY = "qcmsum";
    public static final String SECTION_RESOURCES = "res/";

    /**
     * Operation flags: the package can be read, written in place, and its questions edited.
     */
    public static final int OPERATION_READ = 1;
    public static final int OPERATION_WRITE = 2;
    public static final int OPERATION_EDIT = 4;

    public abstract QSummary getSummary();

    public abstract Questionnaire getQuestionnaire();

    public abstract Resource getResource();

    public abstract QSystem getSystem();

    public abstract int getSupportedOperationFlags();

    public String getIconUri() {
        return getSummary().getIconUri();
    }

    protected abstract boolean entryExists(String path);

    protected abstract InputStream openEntry(String path) throws IOException;

    protected abstract void writeEntry(String path, InputStream in) throws IOException;

    protected abstract boolean deleteEntry(String path);

    protected abstract long entryLength(String path);

    /**
     * The paths of the entries (stored or pending) that begin with the prefix.
     */
    protected abstract List<String> listEntries(String prefix);

    /**
     * A folder of entries, such as "res/".
     */
    public static class Section {
        final QPackage container;
        final String path;

        Section(QPackage container, String path) {
            this.container = container;
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        /**
         * The entry at this path (a path of the package, or one relative to this section), whether
         * it exists or not yet. A path with a scheme (a remote uri) gives an entry standing for it.
         */
        public Entry getEntry(String path) {
            if (path == null) return null;
            if (path.startsWith(this.path) || QFileUtils.createURI(path).getScheme() != null)
                return new Entry(container, path);
            return new Entry(container, this.path + path);
        }

        /**
         * The entries under the sub-folder ("sounds" gives those under "res/sounds/").
         */
        public List<Entry> getEntries(String section) {
            String prefix = path + (section == null || section.isEmpty() ? "" : section.endsWith("/") ? section : section + "/");
            List<Entry> entries = new ArrayList<>();
            for (String entryPath : container.listEntries(prefix))
                entries.add(new Entry(container, entryPath));
            return entries;
        }

        /**
         * One file of a package.
         */
        public static class Entry {
            final QPackage container;
            final String path;

            Entry(QPackage container, String path) {
                this.container = container;
                this.path = path;
            }

            public QPackage getContainer() {
                return container;
            }

            public String getPath() {
                return path;
            }

            boolean isRemote() {
                return QFileUtils.createURI(path).getScheme() != null;
            }

            /**
             * {@code <package uri>#<path>}, or the uri itself for a remote entry.
             */
            public String getUriString() {
                return isRemote() ? path : container.getUriString() + "#" + path;
            }

            public URI getURI() {
                return QFileUtils.createURI(getUriString());
            }

            public String getAbsolutePath() {
                return getUriString();
            }

            public InputStream openInputStream() throws IOException {
                if (isRemote())
                    return container.getSystem().getIoInterface().openInputStream(getURI());
                return container.openEntry(path);
            }

            /**
             * Puts the content in the package; it is stored when the package is saved.
             */
            public void write(InputStream in) throws IOException {
                container.writeEntry(path, in);
            }

            public boolean exists() {
                return !isRemote() && container.entryExists(path);
            }

            public boolean delete() {
                return !isRemote() && container.deleteEntry(path);
            }

            /**
             * The content length; -1 when unknown or absent.
             */
            public long length() {
                return isRemote() ? -1 : container.entryLength(path);
            }

            @Override
            public boolean equals(Object o) {
                return o instanceof Entry && ((Entry) o).container == container && ((Entry) o).path.equals(path);
            }

            @Override
            public int hashCode() {
                return path.hashCode();
            }

            @Override
            public String toString() {
                return getUriString();
            }
        }
    }

    /**
     * The resources of a package (the "res/" section).
     */
    public static class Resource extends Section {

        public Resource(QPackage container) {
            super(container, SECTION_RESOURCES);
        }

        /**
         * The entry of the package icon; null when the package has none.
         */
        public Entry getIconEntry() {
            String icon = container.getIconUri();
            return icon == null || icon.isEmpty() ? null : getEntry(icon);
        }
    }

    /**
     * A file that is no readable package.
     */
    public static class InvalidQPackageException extends QException {
        public InvalidQPackageException(String message) {
            super(message);
        }

        public InvalidQPackageException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
