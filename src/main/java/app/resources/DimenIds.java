package app.resources;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class DimenIds {
    public static int authorPhotoSize = R.dimen.authorPhotoSize;
    public static int subject_icon_size = R.dimen.subject_icon_size;
}
