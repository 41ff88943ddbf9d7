package app.base;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class BaseStrings {
    public static int duration = R.string.duration;
    public static int unlimited = R.string.unlimited;
}
