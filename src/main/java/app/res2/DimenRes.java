package app.res2;

import com.quasatro.quizzer.core.R;

/**
 * Dimension resource id; it must match the packaged resource table.
 */
public abstract class DimenRes
{
    public static int adjustedActionBarSize = 2131165361;

    // Named resources read by callers: values from aapt's R.
    public static int defaultTextSize = R.dimen.defaultTextSize;
    // End of named resources.
}
