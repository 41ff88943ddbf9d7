package dialogs;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.entities.Subject;
import com.quasatro.quizzer.core.R;

import java.util.ArrayList;
import java.util.List;

import app.dialog.InputDialog;
import app.promise.CompletionCallback;
import utils.StringUtils;

/**
 * Chooses the subject of a quiz: one of the subjects offered (the current one checked), or a new
 * subject typed by its title. The callback gets the subject chosen.
 */
public final class SubjectChooserDialog {
    private SubjectChooserDialog() {
    }

    public static AlertDialog show(final FragmentActivity activity, Subject current, List options, final CompletionCallback callback) {
        final List<Subject> subjects = new ArrayList<>();
        if (options != null)
            for (Object option : options)
                if (option instanceof Subject && !StringUtils.isEmpty(((Subject) option).getTitle()))
                    subjects.add((Subject) option);
        String[] labels = new String[subjects.size() + 1];
        int checked = -1;
        for (int i = 0; i < subjects.size(); i++) {
            labels[i] = subjects.get(i).getTitle();
            if (current != null && current.getId() != null && current.getId().equals(subjects.get(i).getId()))
                checked = i;
        }
        labels[subjects.size()] = activity.getString(R.string.subjectInputLabel);
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.subjectDialogTitle)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    dialog.dismiss();
                    if (which < subjects.size()) {
                        if (callback != null)
                            callback.onComplete(subjects.get(which));
                    } else {
                        InputDialog.newInputDialog(activity, activity.getString(R.string.subjectDialogTitle), activity.getString(R.string.subjectDialogMessage).replace("%charCount", "1"), null, activity.getString(R.string.subjectInputHint).replace("%charCount", "1"), result -> {
                            String title = result != null ? result.toString().trim() : "";
                            if (title.isEmpty() || callback == null)
                                return;
                            Subject subject = new Subject();
                            subject.setId(title.toLowerCase().replaceAll("\\s+", "_"));
                            subject.setTitle(title);
                            callback.onComplete(subject);
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
