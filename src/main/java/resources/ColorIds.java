package resources;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class ColorIds {
    public static int error_text = R.color.error_text;
    public static int notificationColor = R.color.notificationColor;
    public static int onboarding_target = R.color.onboarding_target;
    public static int tap_target_color = R.color.tap_target_color;
}
