package storage;

import android.content.Context;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.cache.FileLoader;
import app.editor.QuestionnaireOpener;
import async.AsyncTask;
import editing.EditorHost;

/**
 * Saving the questionnaire of an editor into its package: the blank questions and propositions
 * are left out, the resources queued for deletion are taken out of the package, and the package
 * is written by the saver of the chosen strategy (in place, or at the destination given).
 */
public final class SaveHelper {
    private SaveHelper() {
    }

    /** What a save did: the signature of the saved content, and whether anything was written. */
    public static class SaveResult {
        final String signature;
        final boolean written;
        final QcmFile file;

        public SaveResult(String signature, boolean written, QcmFile file) {
            this.signature = signature;
            this.written = written;
            this.file = file;
        }

        public String getSignature() {
            return signature;
        }

        public boolean isWritten() {
            return written;
        }

        public QcmFile getFile() {
            return file;
        }
    }

    /** The package could not be written. */
    public static class SaveFailure extends Exception {
        public SaveFailure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The signature of a questionnaire without its blank questions and propositions. */
    public static String signatureOf(Questionnaire questionnaire) {
        Questionnaire clean = questionnaire.clone();
        clean.setQcms(new ArrayList<>(questionnaire.getQcms()));
        FileLoader.removeBlanks(clean, false);
        return clean.computeSignature();
    }

    /**
     * The save of an editor's questionnaire. Nothing is written when the content still has the
     * base signature and no resource is to delete, unless forced or the base is null.
     */
    public static class SaveTask extends AsyncTask<SaveResult> {
        final Context context;
        final EditorHost host;
        final Questionnaire questionnaire;
        final String baseSignature;
        final boolean force;
        final String destinationUri;
        final String savingStrategy;
        final List resourcesToDelete;

        public SaveTask(Context context, EditorHost host, Questionnaire questionnaire, String baseSignature, boolean force, String destinationUri, String savingStrategy, List resourcesToDelete) {
            this.context = context.getApplicationContext();
            this.host = host;
            this.questionnaire = questionnaire;
            this.baseSignature = baseSignature;
            this.force = force;
            this.destinationUri = destinationUri;
            this.savingStrategy = savingStrategy;
            this.resourcesToDelete = resourcesToDelete;
        }

        @Override
        protected SaveResult doInBackground(PromiseArgs args) throws Exception {
            QcmFile file = host.getEditingFile();
            if (file == null || questionnaire == null)
                throw new SaveFailure("There is no package to save", null);
            List<String> deletions = resourcesToDelete != null ? new ArrayList<String>(resourcesToDelete) : new ArrayList<String>();
            String signature = signatureOf(questionnaire);
            if (!force && baseSignature != null && Objects.equals(signature, baseSignature) && deletions.isEmpty())
                return new SaveResult(signature, false, file);

            List<Qcm> all = new ArrayList<>(questionnaire.getQcms());
            List<Qcm> kept = new ArrayList<>();
            for (Qcm qcm : all)
                if (FileLoader.hasContent(qcm)) kept.add(qcm);
            boolean swapped = kept.size() != all.size();
            try {
                if (swapped) questionnaire.setQcms(kept);
                file.setQuestionnaire(questionnaire);
                for (String path : deletions) {
                    QPackage.Section.Entry entry = file.getResource().getEntry(path);
                    if (entry != null) entry.delete();
                }
                QuestionnaireOpener.getSaverOrDefault(savingStrategy, QuestionnaireOpener.defaultSaver)
                        .save(context, file, destinationUri, true);
            } catch (Exception e) {
                throw new SaveFailure("Unable to save " + file.getUriString(), e);
            } finally {
                if (swapped) questionnaire.setQcms(all);
            }
            if (resourcesToDelete != null) resourcesToDelete.removeAll(deletions);
            return new SaveResult(signatureOf(questionnaire), true, file);
        }
    }
}
