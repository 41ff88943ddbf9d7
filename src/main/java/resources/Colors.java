package resources;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class Colors {
    public static int progressDefault = R.color.progressDefault;
    public static int progressError = R.color.progressError;
}
