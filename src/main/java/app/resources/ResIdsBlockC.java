/*
 * Keeps resource identifiers in public static int fields that other classes read by name. Twelve
 * literal fields come first, followed by fields that each copy one R.color entry when the class is
 * initialized. The class only stores values and computes or checks nothing. No field is final, so
 * any class may reassign one, and every later reader sees the new value.
 */
package app.resources;

import com.quasatro.quizzer.core.R;

// Android resource identifiers.
public abstract class ResIdsBlockC {
    /**
     * These are literal numbers, not read from R. They rise from idA to idL, so 2131099692 is the
     * smallest and 2131100461 the largest.
     */
    public static int idA = 2131099692;
    public static int idB = 2131099711;
    public static int idC = 2131099727;
    public static int idD = 2131099785;
    public static int idE = 2131099786;
    public static int idF = 2131100419;
    public static int idG = 2131100420;
    public static int idH = 2131100431;
    public static int idI = 2131100432;
    public static int idJ = 2131100433;
    public static int idK = 2131100451;
    public static int idL = 2131100461;

    // Named resources read by callers: values from aapt's R.
    public static int ads_notice_text = R.color.ads_notice_text;
    public static int badge_background = R.color.badge_background;
    public static int badge_text = R.color.badge_text;
    public static int badge_text_color = R.color.badge_text_color;
    public static int colorHighlight = R.color.colorHighlight;
    public static int colorNoMatch = R.color.colorNoMatch;
    public static int credit_gain = R.color.credit_gain;
    public static int dotActive = R.color.dotActive;
    public static int dotInactive = R.color.dotInactive;
    public static int error_text = R.color.error_text;
    public static int fk_tap_target = R.color.fk_tap_target;
    public static int fk_white_tap_target = R.color.fk_white_tap_target;
    /**
     * The fields i and k hold the badge_lock_background and badge_lock_text colors. Their names do
     * not match the R entries they read.
     */
    public static int i = R.color.badge_lock_background;
    public static int k = R.color.badge_lock_text;
    public static int link_warning = R.color.link_warning;
    public static int onboarding_primary = R.color.onboarding_primary;
    public static int onboarding_secondary = R.color.onboarding_secondary;
    public static int onboarding_target = R.color.onboarding_target;
    public static int onboarding_target_color = R.color.onboarding_target_color;
    /**
     * This field and tapTargetColor two lines down read different R entries despite the similar
     * names, so one cannot stand in for the other.
     */
    public static int tap_target_color = R.color.tap_target_color;
    public static int TAP_TEXT_COLOR = R.color.tap_text_color;
    public static int tapTargetColor = R.color.tapTargetColor;
    public static int text_warning = R.color.text_warning;
    public static int trial_normal = R.color.trial_normal;
    public static int trial_warning = R.color.trial_warning;
    public static int warningColor = R.color.warningColor;
    // End of named resources.
}
