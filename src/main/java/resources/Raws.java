package resources;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class Raws {
    public static int default_document = R.raw.default_document;
    public static int demo_quiz_properties = R.raw.demo_quiz_properties;
}
