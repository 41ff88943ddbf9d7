package app.resources;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class Id {
    public static int L2 = R.id.loading_progress;
    public static int T2 = R.id.location_spinner;
    public static int w3 = R.id.loading_error_text;
}
