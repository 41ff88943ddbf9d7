package app.resources;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class Anims {
    public static int attention = R.anim.attention;
}
