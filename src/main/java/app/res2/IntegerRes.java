/*
 * Holds resource ids as public static ints: literal numbers first, then three fields that, despite
 * the class name, take their values from R.layout when the class initializes.
 */
package app.res2;

import com.quasatro.quizzer.core.R;

public abstract class IntegerRes
{
    public static int abc_config_activityShortDur = 2131492899;
    public static int abc_config_activityDefaultDur = 2131492913;
    public static int abc_cancel_button_image_alpha = 2131493020;
    public static int status_bar_notification_info_maxnum = 2131493062;
    public static int default_width_percent = 2131493158;
    public static int default_padding_percent = 2131493160;
    public static int default_margin_percent = 2131493161;
    public static int default_action_layout_width_percent = 2131493162;
    // Named resources read by callers: values from aapt's R.
    public static int quasatro_activity_quiz = R.layout.quasatro_activity_quiz;
    public static int quasatro_timer = R.layout.quasatro_timer;
    /**
     * quizPageLayout maps to R.layout.qm_page_container_basic_green, so the field name differs
     * from the resource name a search would look for.
     */
    public static int quizPageLayout = R.layout.qm_page_container_basic_green;
    // End of named resources.
}
