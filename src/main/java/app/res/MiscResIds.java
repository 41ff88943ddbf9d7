package app.res;

import com.quasatro.quizzer.core.R;

/**
 * Holds only static int fields and is abstract, so it is never instantiated; read the fields
 * through the class name. The fields are not final, so any code can reassign them, and every later
 * reader sees the new value.
 */
public abstract class MiscResIds {

    /**
     * Not final, so this is not a compile-time constant: readers load the current value at run
     * time rather than a copy inlined when they were compiled.
     */
    public static int misc1 = 2131099682;
    public static int misc2 = 2131099711;
    public static int misc3 = 2131100420;
    public static int misc4 = 2131100432;
    public static int misc5 = 2131100433;

    // Named resources read by callers: values from aapt's R.
    public static int containsColor = R.color.containsColor;
    public static int matchPatternColor = R.color.matchPatternColor;
    // End of named resources.
}
