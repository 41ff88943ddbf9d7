/*
 * Builds an HTML message dialog from an import failure: each load error becomes a bulleted line,
 * numbered by question index when known. Questions tied to an error are tracked by identity. The
 * button listener then either filters the given list or hands back the merged list.
 */
package app.dialogs2;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.entities.Qcm;
import com.quasatro.quizzer.core.R;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import app.cache.FileLoader;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.promise.CompletionCallback;
import app.qcm.util.QcmTypeResources;

/**
 * Shows the issues an import met (one line per question in error) and lets the user import the
 * questions without issue, import all of them, or cancel. The callback gets the questions kept.
 */
final class ImportIssuesDialog {

    private ImportIssuesDialog() {
    }

    static CommonDialog show(FragmentActivity activity, final List<Qcm> qcms, FileLoader.Failure failure, Uri uri,
                             final CompletionCallback callback) {
        // Keyed by identity, so two equal but distinct question objects count separately, here and
        // in the later containsKey filter.
        final Map<Qcm, Boolean> inError = new IdentityHashMap<>();
        // The questions read: those given, and those in error that the import left out, at their index.
        final List<Qcm> all = qcms != null ? new ArrayList<>(qcms) : new ArrayList<>();
        StringBuilder message = new StringBuilder();
        for (FileLoader.LoadError error : failure.getErrors()) {
            message.append("<br/>&#8226; ");
            if (error instanceof FileLoader.QcmLoadError) {
                FileLoader.QcmLoadError qcmError = (FileLoader.QcmLoadError) error;
                // put returns null only on the first error for a question, so a question with
                // several errors is inserted once. An index outside 0..size appends instead: with
                // 3 questions and index 5, it goes in at position 3.
                if (qcmError.getQcm() != null && inError.put(qcmError.getQcm(), Boolean.TRUE) == null && !all.contains(qcmError.getQcm()))
                    all.add(qcmError.getIndex() >= 0 && qcmError.getIndex() <= all.size() ? qcmError.getIndex() : all.size(), qcmError.getQcm());
                // Shown one-based: index 0 prints "#1: ".
                if (qcmError.getIndex() >= 0)
                    message.append('#').append(qcmError.getIndex() + 1).append(": ");
            }
            message.append(QcmTypeResources.getErrorMessage(activity, error));
        }
        int total = all.size();
        // Counts distinct questions in error, falling back to failure.size() when no error named a
        // question.
        String text = activity.getString(R.string.import_issues_message, inError.isEmpty() ? failure.size() : inError.size(), total) + message;
        String[] buttons = {activity.getString(R.string.import_issues_keep_valid), activity.getString(R.string.action_cancel),
                activity.getString(R.string.import_issues_keep_all)};
        CommonDialog dialog = Dialogs.createMessageDialog(activity, null, activity.getString(R.string.import_issues_title), text, buttons,
                (dlg, which) -> {
                    // With qcms null, nothing is reported for any button, keep-all included.
                    // Cancel and other buttons also report nothing.
                    if (callback == null || qcms == null)
                        return;
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        List<Qcm> kept = new ArrayList<>();
                        for (Qcm qcm : qcms)
                            if (!inError.containsKey(qcm))
                                kept.add(qcm);
                        callback.onComplete(kept);
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        // Copied so the callback gets a list separate from all.
                        callback.onComplete(new ArrayList<>(all));
                    }
                });
        // Required because the message carries <br/> tags and the bullet entity.
        dialog.setHtmlEnabled(true);
        return dialog;
    }
}
