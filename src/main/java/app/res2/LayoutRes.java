package app.res2;

import com.quasatro.quizzer.core.R;

/**
 * Layout ids that callers read by name. The layouts come with the screens that inflate them.
 */
public abstract class LayoutRes {
    // Named resources read by callers: values from aapt's R.
    public static int layoutDefault = R.layout.qm_page_container_basic_green;
    public static int layoutInvalid = R.layout.exercise_page_invalid;
    // End of named resources.
}
