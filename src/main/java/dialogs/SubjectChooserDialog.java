/*
 * Builds a single-choice dialog listing the offered subjects that have a title, plus a last entry
 * for entering a new subject. Picking an existing entry passes that subject to the callback.
 * Picking the last entry opens SubjectIconDialog and passes on the new subject only if it has a
 * title. Cancel closes without calling back.
 */
package dialogs;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.entities.Subject;
import com.quasatro.quizzer.core.R;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.SubjectIconDialog;
import app.image.ImageLoader;
import app.promise.CompletionCallback;
import utils.StringUtils;

/**
 * Chooses the subject of a quiz: one of the subjects offered (the current one checked), or a new
 * subject given its title and icon. The callback gets the subject chosen.
 */
public final class SubjectChooserDialog {
    private SubjectChooserDialog() {
    }

    public static AlertDialog show(final FragmentActivity activity, Subject current, List options, final CompletionCallback callback) {
        final List<Subject> subjects = new ArrayList<>();
        // Entries that are not subjects or have an empty title are dropped, so each index in
        // labels matches the same index in subjects.
        if (options != null)
            for (Object option : options)
                if (option instanceof Subject && !StringUtils.isEmpty(((Subject) option).getTitle()))
                    subjects.add((Subject) option);
        // One extra slot holds the new-subject entry, always at index subjects.size().
        String[] labels = new String[subjects.size() + 1];
        // Stays -1, so nothing is checked, when current is null, has no id, or matches no option.
        int checked = -1;
        for (int i = 0; i < subjects.size(); i++) {
            labels[i] = subjects.get(i).getTitle();
            // Matches by id, not by instance; if several options share that id, the last one is
            // checked.
            if (current != null && current.getId() != null && current.getId().equals(subjects.get(i).getId()))
                checked = i;
        }
        labels[subjects.size()] = activity.getString(R.string.subjectInputLabel);
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.subjectDialogTitle)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    dialog.dismiss();
                    // With two subjects, which 0 or 1 returns a subject and which 2 opens the
                    // input dialog.
                    if (which < subjects.size()) {
                        if (callback != null)
                            callback.onComplete(subjects.get(which));
                    } else {
                        // a new subject: its title and its icon (camera, gallery or link)
                        SubjectIconDialog.newInstanceWithTitle(activity, new ImageLoader(activity), null, subject -> {
                            // A null callback is allowed; the choice is then dropped.
                            if (!StringUtils.isEmpty(subject.getTitle()) && callback != null)
                                callback.onComplete(subject);
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
