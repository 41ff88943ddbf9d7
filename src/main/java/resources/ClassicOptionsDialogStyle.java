package resources;

import com.quasatro.quizzer.core.R;

/**
 * Icons of the classic option dialogs (storage request, information, feedback, rating, group, like).
 */
public final class ClassicOptionsDialogStyle {
    public static int STORAGE = R.drawable.ic_storage_grey_24dp;
    public static int INFO = R.drawable.ic_info;
    public static int FEEDBACK = R.drawable.ic_message;
    public static int RATE = R.drawable.ic_premium_support;
    public static int GROUP = R.drawable.ic_profile;
    public static int LIKE = R.drawable.ic_marketer_support;

    private ClassicOptionsDialogStyle() {
    }
}
