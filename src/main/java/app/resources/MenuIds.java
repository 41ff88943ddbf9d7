package app.resources;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class MenuIds {
    public static int subjectIconMenu = R.menu.subject_icon_menu;
}
