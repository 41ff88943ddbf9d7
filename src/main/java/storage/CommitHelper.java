package storage;

import com.quasatro.core.io.QcmFile;

import java.util.Objects;

import async.AsyncTask;

/**
 * Committing an editing session: the changes made since the package was opened (saved or only
 * typed) are made sure to be in its storage before the editor is left.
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
     * changes (or nothing was changed and the commit is not forced). The package's questionnaire
     * is the editor's, so a change typed since the last save is compared and written too.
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
            boolean typed = !Objects.equals(editingSignature, SaveHelper.signatureOf(file.getQuestionnaire()));
            if (!force && !typed && (!changed || file.lastModifiedAt(true) >= savedChangeTime))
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
