/*
 * Holds the core R class's drawable ids under the names callers use, including aliases. icError
 * and p0 repeat ic_error, icInfo repeats ic_info, and s0 repeats ic_warning, so each group
 * resolves to one drawable when the class initializes.
 */
package resources;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class Drawables {
    /**
     * Every id here is written with the full package name of R because this class declares a
     * static field named R. Inside the class the simple name R refers to that int field, which
     * obscures the type, so R.drawable would not compile.
     */
    public static int bg_pack = com.quasatro.quizzer.core.R.drawable.bg_pack;
    public static int bg_pack_highlighted = com.quasatro.quizzer.core.R.drawable.bg_pack_highlighted;
    /**
     * ERROR_RESOURCE and LOADING_RESOURCE are upper case while the rest are not. The case only
     * changes how callers spell the field; the ids come from error_resource and loading_resource.
     */
    public static int ERROR_RESOURCE = com.quasatro.quizzer.core.R.drawable.error_resource;
    public static int ic_error = com.quasatro.quizzer.core.R.drawable.ic_error;
    public static int ic_help = com.quasatro.quizzer.core.R.drawable.ic_help;
    public static int ic_info = com.quasatro.quizzer.core.R.drawable.ic_info;
    public static int ic_juggling = com.quasatro.quizzer.core.R.drawable.ic_juggling;
    public static int ic_reset = com.quasatro.quizzer.core.R.drawable.ic_reset;
    public static int ic_warning = com.quasatro.quizzer.core.R.drawable.ic_warning;
    public static int ic_workspace_mode = com.quasatro.quizzer.core.R.drawable.ic_workspace_mode;
    public static int icAutoCorrection = com.quasatro.quizzer.core.R.drawable.ic_auto_correction;
    public static int icEditable = com.quasatro.quizzer.core.R.drawable.ic_editable;
    public static int icError = com.quasatro.quizzer.core.R.drawable.ic_error;
    public static int icInfo = com.quasatro.quizzer.core.R.drawable.ic_info;
    public static int icNoNetwork = com.quasatro.quizzer.core.R.drawable.ic_no_network;
    public static int iconError = com.quasatro.quizzer.core.R.drawable.icon_error;
    public static int iconInfo = com.quasatro.quizzer.core.R.drawable.icon_info;
    public static int iconLicence = com.quasatro.quizzer.core.R.drawable.icon_licence;
    public static int iconPoints = com.quasatro.quizzer.core.R.drawable.icon_points;
    public static int iconRewarded = com.quasatro.quizzer.core.R.drawable.icon_rewarded;
    public static int iconTrial = com.quasatro.quizzer.core.R.drawable.icon_trial;
    public static int iconValid = com.quasatro.quizzer.core.R.drawable.icon_valid;
    public static int iconWarning = com.quasatro.quizzer.core.R.drawable.icon_warning;
    public static int icPlayModeDefault = com.quasatro.quizzer.core.R.drawable.ic_play_mode_default;
    public static int icPlayModePerQuestion = com.quasatro.quizzer.core.R.drawable.ic_play_mode_per_question;
    public static int icReadOnly = com.quasatro.quizzer.core.R.drawable.ic_read_only;
    public static int icTimer = com.quasatro.quizzer.core.R.drawable.ic_timer;
    public static int LOADING_RESOURCE = com.quasatro.quizzer.core.R.drawable.loading_resource;
    public static int migrationIcon = com.quasatro.quizzer.core.R.drawable.migration_icon;
    public static int p0 = com.quasatro.quizzer.core.R.drawable.ic_error;
    /**
     * R holds the ic_save_location id, a drawable that no other field here names.
     */
    public static int R = com.quasatro.quizzer.core.R.drawable.ic_save_location;
    public static int s0 = com.quasatro.quizzer.core.R.drawable.ic_warning;
}
