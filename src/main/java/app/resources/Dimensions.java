package app.resources;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class Dimensions {
    public static int o = R.dimen.location_text_size;
    public static int p = R.dimen.location_text_size_large;
}
