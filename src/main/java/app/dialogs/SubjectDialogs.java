/*
 * Picks the subject's icon, builds a one-button message dialog from its fields, attaches the image
 * loader when one is given, and shows the dialog before returning it.
 */
package app.dialogs;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.entities.Subject;

import app.image.ImageLoader;
import utils.StringUtils;

/**
 * Shows a subject (or a knowledge level): its icon, title and description.
 */
public class SubjectDialogs {
    public static MessageDialog show(FragmentActivity activity, ImageLoader imageLoader, Subject subject) {
        // A null or empty icon uri falls back to the default subject drawable.
        Object icon = !StringUtils.isEmpty(subject.getIconUri()) ? subject.getIconUri() : (Object) com.quasatro.quizzer.core.R.drawable.ic_subject_default;
        // A null description is shown as empty text.
        MessageDialog dialog = MessageDialog.create(activity, icon, subject.getTitle(),
                subject.getDescription() != null ? subject.getDescription() : "",
                new String[]{activity.getString(android.R.string.ok)}, null);
        if (imageLoader != null)
            dialog.setImageLoader(imageLoader);
        dialog.show(activity.getSupportFragmentManager(), "subject_dialog");
        return dialog;
    }
}
