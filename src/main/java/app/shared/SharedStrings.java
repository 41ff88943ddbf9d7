package app.shared;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class SharedStrings {
    public static int z = R.string.message_no_location_chosen;
}
