package resources;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class Dimens {
    public static int dialog_max_width = R.dimen.dialog_max_width;
    public static int dialogButtonTextSize = R.dimen.dialogButtonTextSize;
    public static int dialogIconPadding = R.dimen.dialogIconPadding;
    public static int dialogIconSize = R.dimen.dialogIconSize;
    public static int iconSize = R.dimen.iconSize;
    public static int messageTextSize = R.dimen.messageTextSize;
    public static int messageTextSizeSmall = R.dimen.messageTextSizeSmall;
}
