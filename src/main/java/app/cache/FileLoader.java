package app.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.quizzer.core.R;

import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.promise.ResultCallback;

/**
 * Loads a package's questions and reports what could not be loaded; checks what a package or a
 * question still lacks (the rules the editor and the players rest on); counts the issues a package
 * raises on opening.
 */
public final class FileLoader {

    /** Error codes of check(): a package summary without title, level, description, scoring. */
    public static final int CODE_MISSING_TITLE = 1000;
    public static final int CODE_MISSING_LEVEL = 1001;
    public static final int CODE_MISSING_DESCRIPTION = 1004;
    public static final int CODE_MISSING_RATING_POLICY = 1005;

    static final List<Qcm.Proposition> cachedPropositions = new ArrayList<>();

    private FileLoader() {
    }

    /** Told of each question, proposition and comment read by an import (fromFile: from a package). */
    public interface EntityListener {
        void onEntity(Qcm.QcmEntity entity, boolean fromFile);
    }

    // ---- questions ----

    /** Whether the question holds anything (text or media in any of its parts). */
    public static boolean hasContent(Qcm qcm) {
        return qcm != null && !qcm.isBlank();
    }

    /** A complete question: its question has text or media, and one right proposition at least does. */
    public static boolean isComplete(Qcm qcm) {
        if (qcm == null || qcm.getQuestion() == null || qcm.getQuestion().isBlank())
            return false;
        for (Qcm.Proposition proposition : qcm.getPropositions())
            if (proposition != null && proposition.getTruth() && !proposition.isBlank())
                return true;
        return false;
    }

    /** Whether the question can be played: a complete question. */
    public static boolean isValid(Qcm qcm) {
        return isComplete(qcm);
    }

    /**
     * Takes the blank questions out of the questionnaire (also the incomplete ones with
     * incomplete) and the blank propositions out of the questions kept.
     */
    public static void removeBlanks(Questionnaire questionnaire, boolean incomplete) {
        if (questionnaire == null || questionnaire.getQcms() == null)
            return;
        for (Iterator<Qcm> it = questionnaire.getQcms().iterator(); it.hasNext(); ) {
            Qcm qcm = it.next();
            if (qcm == null || !hasContent(qcm) || (incomplete && !isComplete(qcm))) {
                it.remove();
                continue;
            }
            qcm.getPropositions().removeIf(p -> p == null || p.isBlank());
        }
    }

    /** Keeps a copy of the propositions last written in a shortcut. */
    public static void cachePropositions(List<Qcm.Proposition> propositions) {
        synchronized (cachedPropositions) {
            cachedPropositions.clear();
            if (propositions != null)
                for (Qcm.Proposition proposition : propositions)
                    cachedPropositions.add(Qcm.QcmEntity.copy(proposition));
        }
    }

    // ---- packages ----

    /**
     * Reads the package's questions.
     *
     * @throws LoadFailures what could not be read: the file missing, a password or permission
     *                      needed, or unreadable content
     */
    public static QcmFile load(QcmFile file) throws LoadFailures {
        try {
            file.getQuestionnaire();
            return file;
        } catch (UncheckedIOException e) {
            boolean missing = e.getCause() instanceof FileNotFoundException || e.getCause() instanceof NoSuchFileException;
            throw new LoadFailures(missing ? new MissingFileFailure(e.getCause()) : new Failure(e.getCause()));
        } catch (SecurityManager.SecurityException e) {
            throw new LoadFailures(new PermissionFailure(e));
        } catch (RuntimeException e) {
            throw new LoadFailures(new Failure(e));
        }
    }

    /** Reads the package's questions on a worker thread; the callback is called on the main thread. */
    public static Thread load(final QcmFile file, final ResultCallback<QcmFile> callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            try {
                load(file);
                handler.post(() -> {
                    callback.onSuccess(file);
                    callback.onFinished(true);
                });
            } catch (final LoadFailures e) {
                handler.post(() -> {
                    callback.onError(e);
                    callback.onFinished(false);
                });
            }
        }, "FileLoader");
        thread.start();
        return thread;
    }

    /**
     * Checks the package's summary before it is shared.
     *
     * @throws LoadException listing a missing title (1000), level (1001), description (1004) or
     *                       scoring policy (1005); unrecoverable when the summary cannot be read
     */
    public static void check(QPackage qPackage) throws LoadException {
        QSummary summary;
        try {
            summary = qPackage != null ? qPackage.getSummary() : null;
        } catch (RuntimeException e) {
            throw new LoadException("The package summary is not readable", e, true, null);
        }
        if (summary == null)
            throw new LoadException("No package to check", null, true, null);
        List<ErrorItem> errors = new ArrayList<>();
        if (TextUtils.isEmpty(summary.getTitle()))
            errors.add(new ErrorItem(CODE_MISSING_TITLE, "title", "The package has no title"));
        if (summary.getMinLevel() == null)
            errors.add(new ErrorItem(CODE_MISSING_LEVEL, "level", "The package has no level"));
        if (TextUtils.isEmpty(summary.getDescription()))
            errors.add(new ErrorItem(CODE_MISSING_DESCRIPTION, "description", "The package has no description"));
        if (summary.getConfig() == null || summary.getConfig().getRatingPolicyDefinition() == null)
            errors.add(new ErrorItem(CODE_MISSING_RATING_POLICY, "ratingPolicy", "The package has no scoring policy"));
        if (!errors.isEmpty())
            throw new LoadException(errors.size() + " field(s) to complete", null, false, errors);
    }

    /**
     * How many issues the package raises whatever the user holds: QuizValidator's check reports a
     * soundtrack always, and the questions' features (types, case sensitivity, media...) only as
     * premium features a gated user lacks, which the editor's premium gates handle. A package still
     * locked by its user password is not read, and counts none.
     */
    public static int count(QPackage qPackage) {
        if (!Quasatro.isEncryptionProtectionOpened(qPackage))
            return 0;
        return TextUtils.isEmpty(qPackage.getQuestionnaire().getSoundUri()) ? 0 : 1;
    }

    /**
     * Deletes the package's file.
     *
     * @throws LoadException when it could not be deleted
     */
    public static void deleteFile(QPackage qPackage) throws LoadException {
        boolean deleted;
        try {
            deleted = qPackage.delete();
        } catch (RuntimeException e) {
            throw new LoadException("Could not delete " + qPackage.getUriString(), e, true, null);
        }
        if (!deleted)
            throw new LoadException("Could not delete " + qPackage.getUriString(), null, true, null);
    }

    // ---- what went wrong ----

    /** An error found while loading: its code and message. */
    public static class LoadError {
        final int code;
        final String message;

        public LoadError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return code + ": " + message;
        }
    }

    /** An error of one question (its index in the source, -1 when unknown). */
    public static class QcmLoadError extends LoadError {
        final Qcm qcm;
        final int index;

        public QcmLoadError(int code, String message, Qcm qcm, int index) {
            super(code, message);
            this.qcm = qcm;
            this.index = index;
        }

        public Qcm getQcm() {
            return qcm;
        }

        public int getIndex() {
            return index;
        }
    }

    /** An error of one field of a package summary. */
    public static class ErrorItem extends LoadError {
        final String field;

        public ErrorItem(int code, String field, String message) {
            super(code, message);
            this.field = field;
        }

        public String getField() {
            return field;
        }
    }

    /**
     * What could not be loaded from a source: its cause and the errors of its parts. An empty
     * failure (no cause, no error) means everything was loaded.
     */
    public static class Failure {
        final Throwable cause;
        final List<LoadError> errors = new ArrayList<>();

        public Failure() {
            this(null);
        }

        public Failure(Throwable cause) {
            this.cause = cause;
        }

        public Failure add(LoadError error) {
            errors.add(error);
            return this;
        }

        public List<LoadError> getErrors() {
            return Collections.unmodifiableList(errors);
        }

        public Throwable getCause() {
            return cause;
        }

        public boolean isEmpty() {
            return cause == null && errors.isEmpty();
        }

        public boolean isValid() {
            return isEmpty();
        }

        public int size() {
            return errors.size();
        }

        /** The message shown to the user. */
        public String describe(Context context) {
            if (cause != null && cause.getMessage() != null)
                return cause.getMessage();
            return context.getString(R.string.file_loader_unreadable);
        }
    }

    /** The file cannot be read without a password or permission. */
    public static class PermissionFailure extends Failure {
        public PermissionFailure(Throwable cause) {
            super(cause);
        }

        @Override
        public String describe(Context context) {
            return context.getString(R.string.message_permission_denied);
        }
    }

    /** The file is not where it was. */
    public static class MissingFileFailure extends Failure {
        public MissingFileFailure(Throwable cause) {
            super(cause);
        }

        @Override
        public String describe(Context context) {
            return context.getString(R.string.file_loader_missing_file);
        }
    }

    /** A load or a check failed; its errors tell what is to fix, unless it is unrecoverable. */
    public static class LoadException extends Exception {
        final boolean unrecoverable;
        final List<ErrorItem> errors;

        public LoadException(String message, Throwable cause, boolean unrecoverable, List<ErrorItem> errors) {
            super(message, cause);
            this.unrecoverable = unrecoverable;
            this.errors = errors != null ? errors : new ArrayList<>();
        }

        public List<ErrorItem> getErrors() {
            return errors;
        }

        public boolean isUnrecoverable() {
            return unrecoverable;
        }

        /** The message shown to the user. */
        public String describe(Context context) {
            if (!errors.isEmpty()) {
                StringBuilder text = new StringBuilder();
                for (ErrorItem item : errors)
                    text.append(text.length() > 0 ? "\n" : "").append(item.getMessage());
                return text.toString();
            }
            return getMessage();
        }
    }

    /** The failures of a load, in the order met. */
    public static class LoadFailures extends LoadException {
        final List<Failure> failures = new ArrayList<>();

        public LoadFailures(Failure... failures) {
            super("The package could not be loaded", failures.length > 0 ? failures[0].getCause() : null, true, null);
            Collections.addAll(this.failures, failures);
        }

        public boolean contains(Class<? extends Failure> failureClass) {
            for (Failure failure : failures)
                if (failureClass.isInstance(failure))
                    return true;
            return false;
        }

        public Failure get(int index) {
            return index < failures.size() ? failures.get(index) : null;
        }

        public int count() {
            return failures.size();
        }

        @Override
        public String describe(Context context) {
            StringBuilder text = new StringBuilder();
            for (Failure failure : failures)
                text.append(text.length() > 0 ? "\n" : "").append(failure.describe(context));
            return text.toString();
        }
    }

    /** An import whose source holds no question list. */
    public static class MissingSourceException extends Exception {
        final QPackage source;

        public MissingSourceException(QPackage source) {
            super("No question list in " + source);
            this.source = source;
        }

        public QPackage getSource() {
            return source;
        }
    }

    /** An import whose source holds no question the app can take. */
    public static class UnsupportedSourceException extends Exception {
        final QPackage source;

        public UnsupportedSourceException(QPackage source) {
            super("No supported question in " + source);
            this.source = source;
        }

        public QPackage getSource() {
            return source;
        }
    }
}
