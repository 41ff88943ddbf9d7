package app.res;

import com.quasatro.quizzer.core.R;

/**
 * Static holder of non-final int fields, like the other classes in this package; the abstract
 * modifier only blocks direct instantiation.
 */
public abstract class DimenResIds {

    public static int dimen1 = 2131165344;
    public static int dimen2 = 2131166074;
    public static int dimen3 = 2131166075;
    public static int dimen4 = 2131166078;

    // Named resources read by callers: values from aapt's R.
    public static int audioEditMinWidth = R.dimen.audioEditMinWidth;
    public static int idleTimerTextSize = R.dimen.idleTimerTextSize;
    public static int permissionMessageTextSize = R.dimen.permissionMessageTextSize;
    public static int recordingTimerTextSize = R.dimen.recordingTimerTextSize;
    // End of named resources.
}
