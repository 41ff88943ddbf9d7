package storage;

import com.quasatro.core.io.QcmFile;

import java.util.Objects;

import async.AsyncTask;

/**
 * Committing an editing session: the changes saved since the package was opened are made sure to
 * be in its storage before the editor is left.
 */
public final class CommitHelper {
    private CommitHelper() {
    }

    /** The saved changes could not be put in the storage of the package. */
    public static class CommitFailure extends Exception {
        public CommitFailure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Resolves with true when it wrote the package, false when the storage already held the
     * saved changes (or nothing was changed and the commit is not forced).
     */
    public static class CommitTask extends AsyncTask<Boolean> {
        final QcmFile file;
        final String initialSignature, editingSignature;
        final long savedChangeTime;
        final boolean force;

        public CommitTask(QcmFile file, String initialSignature, String editingSignature, long savedChangeTime, boolean force) {
            this.file = file;
            this.initialSignature = initialSignature;
            this.editingSignature = editingSignature;
            this.savedChangeTime = savedChangeTime;
            this.force = force;
        }

        @Override
        protected Boolean doInBackground(PromiseArgs args) throws Exception {
            if (file == null)
                throw new CommitFailure("There is no package to commit", null);
            boolean changed = !Objects.equals(initialSignature, editingSignature);
            if (!force && (!changed || file.lastModifiedAt(true) >= savedChangeTime))
                return false;
            try {
                file.commitChanges();
            } catch (Exception e) {
                throw new CommitFailure("Unable to commit " + file.getUriString(), e);
            }
            return true;
        }
    }
}
