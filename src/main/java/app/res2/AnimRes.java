package app.res2;

import com.quasatro.quizzer.core.R;

/**
 * Animation resource ids; they must match the packaged resource table.
 */
public abstract class AnimRes
{
    public static int abc_grow_fade_in_from_bottom = 2131623939;
    public static int abc_fade_out = 2131623976;

    // Named resources read by callers: values from aapt's R.
    public static int quasatro_exit_quiz = R.menu.quasatro_exit_quiz;
    // End of named resources.
}
