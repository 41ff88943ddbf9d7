package app.resources;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class RawResources {
    public static int database = R.raw.database;
    public static int demo = R.raw.demo;
}
