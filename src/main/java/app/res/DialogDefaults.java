package app.res;

import com.quasatro.quizzer.core.R;

/**
 * Layouts of the common dialogs: the full-screen loading overlay, the crop dialog, the time
 * picker's spinners and a key of the exercise input panel.
 */
public abstract class DialogDefaults {

    public static int full_screen_loading = R.layout.full_screen_loading;
    public static int cropDialog = R.layout.crop_dialog;
    public static int layout_time_spinners = R.layout.layout_time_spinners;
    public static int keyItem = R.layout.key_item;
    // Named resources read by callers: values from aapt's R.
    public static int quizItemLayout = R.layout.quiz_proposition_item;
    public static int defaultItemLayout = R.layout.orderable_proposition_item;
    // End of named resources.
}
