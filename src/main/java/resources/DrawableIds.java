/*
 * Gives callers the core R class's drawable ids under field names, one public static int per
 * drawable, so code outside this module reads an id by field name instead of naming R. Each field
 * is set from R when the class is first initialized, and nothing in this class reads or changes
 * them afterwards.
 */
package resources;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class DrawableIds {
    public static int contributionIcon = R.drawable.contribution_icon;
    public static int default_avatar = R.drawable.default_avatar;
    public static int default_icon = R.drawable.default_icon;
    /**
     * default_subject_icon and defaultSubjectIcon, on the next line, hold the same id, so a change
     * to one name's drawable has to be made to both to keep them alike.
     */
    public static int default_subject_icon = R.drawable.default_subject_icon;
    /**
     * Several fields, like this one, use a camelCase name for an underscored resource,
     * default_author_avatar here.
     */
    public static int defaultAuthorAvatar = R.drawable.default_author_avatar;
    public static int defaultPackageIcon = R.drawable.default_package_icon;
    public static int defaultSubjectIcon = R.drawable.default_subject_icon;
    public static int dismissIcon = R.drawable.dismiss_icon;
    public static int divider = R.drawable.divider;
    public static int errorIcon = R.drawable.error_icon;
    public static int ic_delete = R.drawable.ic_delete;
    public static int ic_dialog_error = R.drawable.ic_dialog_error;
    public static int ic_dialog_update = R.drawable.ic_dialog_update;
    public static int ic_info = R.drawable.ic_info;
    public static int ic_localization = R.drawable.ic_localization;
    public static int ic_onboarding_dialog = R.drawable.ic_onboarding_dialog;
    public static int ic_save = R.drawable.ic_save;
    public static int ic_warning = R.drawable.ic_warning;
    public static int iconBackgroundEmpty = R.drawable.icon_background_empty;
    public static int iconBackgroundFilled = R.drawable.icon_background_filled;
    public static int imageError = R.drawable.image_error;
    public static int imagePlaceholder = R.drawable.image_placeholder;
    public static int infoIcon = R.drawable.info_icon;
    public static int notificationIcon = R.drawable.notification_icon;
    public static int packageIcon = R.drawable.package_icon;
    public static int play_mode_one = R.drawable.play_mode_one;
    public static int previewIcon = R.drawable.preview_icon;
    public static int session_dialog_icon = R.drawable.session_dialog_icon;
    public static int urlDialogIcon = R.drawable.url_dialog_icon;
}
