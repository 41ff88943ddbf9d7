/*
 * Keeps resource identifiers in public static int fields for other classes to read. A block of
 * literal numeric fields in five alphabetic runs comes first. A long list of fields follows, each
 * taking one R.drawable value when the class is initialized. Callers read the fields by name
 * through the class. The class has no methods and does no lookup or checking, so a wrong field or
 * number is passed on unchanged. No field is final, so a reassignment made by any class is visible
 * to every reader after it.
 */
package app.resources;

import com.quasatro.quizzer.core.R;

// Android resource identifiers.
public abstract class ResIdsBlockE {
    /**
     * These literal values are fixed in the source and not read from R. The idUpper fields are
     * declared first but are not the lowest. Sorted by value, the runs go idA to idZ, idUpperA to
     * idUpperZ, idA0 to idZ0, idUpperA0 to idUpperZ0, then idA1 to idV1, and values rise within
     * each run.
     */
    public static int idUpperA = 2131231010;
    /**
     * Each idUpper field ending in 0 is larger than its partner without the 0. For example,
     * idUpperA is 2131231010 and idUpperA0 is 2131231192, a difference of 182.
     */
    public static int idUpperA0 = 2131231192;
    public static int idUpperB = 2131231011;
    public static int idUpperB0 = 2131231196;
    public static int idUpperC = 2131231024;
    public static int idUpperC0 = 2131231203;
    public static int idUpperD = 2131231025;
    public static int idUpperD0 = 2131231208;
    public static int idUpperE = 2131231026;
    public static int idUpperE0 = 2131231211;
    public static int idUpperF = 2131231029;
    public static int idUpperF0 = 2131231212;
    public static int idUpperG = 2131231032;
    public static int idUpperG0 = 2131231213;
    public static int idUpperH = 2131231033;
    public static int idUpperH0 = 2131231214;
    public static int idUpperI = 2131231034;
    public static int idUpperI0 = 2131231220;
    public static int idUpperJ = 2131231035;
    public static int idUpperJ0 = 2131231240;
    public static int idUpperK = 2131231036;
    public static int idUpperK0 = 2131231253;
    public static int idUpperL = 2131231040;
    public static int idUpperL0 = 2131231259;
    public static int idUpperM = 2131231042;
    public static int idUpperM0 = 2131231264;
    public static int idUpperN = 2131231045;
    public static int idUpperN0 = 2131231274;
    public static int idUpperO = 2131231046;
    public static int idUpperO0 = 2131231275;
    public static int idUpperP = 2131231047;
    public static int idUpperP0 = 2131231277;
    public static int idUpperQ = 2131231048;
    public static int idUpperQ0 = 2131231280;
    public static int idUpperR = 2131231049;
    public static int idUpperR0 = 2131231281;
    public static int idUpperS = 2131231050;
    public static int idUpperS0 = 2131231282;
    public static int idUpperT = 2131231052;
    public static int idUpperT0 = 2131231293;
    public static int idUpperU = 2131231054;
    public static int idUpperU0 = 2131231294;
    public static int idUpperV = 2131231055;
    public static int idUpperV0 = 2131231298;
    public static int idUpperW = 2131231056;
    public static int idUpperW0 = 2131231299;
    public static int idUpperX = 2131231057;
    public static int idUpperX0 = 2131231304;
    public static int idUpperY = 2131231058;
    public static int idUpperY0 = 2131231306;
    /**
     * idUpperZ is 2131231060, one below idA0 at 2131231061, so the idUpper run ends exactly where
     * the run of fields ending in 0 begins.
     */
    public static int idUpperZ = 2131231060;
    public static int idUpperZ0 = 2131231312;
    /**
     * idA, 2131230841, is the lowest literal in the class. This run ends with idZ at 2131231002,
     * which is still below idUpperA at 2131231010.
     */
    public static int idA = 2131230841;
    public static int idA0 = 2131231061;
    /**
     * idA1 is 2131231313, one above idUpperZ0 at 2131231312. The run of fields ending in 1
     * therefore starts right after the idUpper run ending in 0 stops.
     */
    public static int idA1 = 2131231313;
    public static int idB = 2131230843;
    public static int idB0 = 2131231063;
    public static int idB1 = 2131231315;
    public static int idC = 2131230844;
    public static int idC0 = 2131231065;
    public static int idC1 = 2131231317;
    public static int idD = 2131230845;
    public static int idD0 = 2131231066;
    public static int idD1 = 2131231318;
    public static int idE = 2131230851;
    public static int idE0 = 2131231072;
    public static int idE1 = 2131231321;
    public static int idF = 2131230890;
    public static int idF0 = 2131231073;
    public static int idF1 = 2131231325;
    public static int idG = 2131230891;
    public static int idG0 = 2131231080;
    public static int idG1 = 2131231404;
    public static int idH = 2131230894;
    public static int idH0 = 2131231081;
    public static int idH1 = 2131231407;
    public static int idI = 2131230896;
    public static int idI0 = 2131231083;
    public static int idI1 = 2131231408;
    public static int idJ = 2131230902;
    public static int idJ0 = 2131231087;
    public static int idJ1 = 2131231409;
    public static int idK = 2131230907;
    public static int idK0 = 2131231088;
    public static int idK1 = 2131231411;
    public static int idL = 2131230908;
    public static int idL0 = 2131231089;
    public static int idL1 = 2131231413;
    public static int idM = 2131230914;
    public static int idM0 = 2131231091;
    public static int idM1 = 2131231415;
    public static int idN = 2131230916;
    public static int idN0 = 2131231092;
    public static int idN1 = 2131231417;
    public static int idO = 2131230926;
    public static int idO0 = 2131231099;
    public static int idO1 = 2131231418;
    public static int idP = 2131230931;
    public static int idP0 = 2131231102;
    public static int idP1 = 2131231420;
    public static int idQ = 2131230933;
    public static int idQ0 = 2131231105;
    public static int idQ1 = 2131231422;
    public static int idR = 2131230936;
    public static int idR0 = 2131231106;
    public static int idR1 = 2131231439;
    public static int idS = 2131230938;
    public static int idS0 = 2131231107;
    public static int idS1 = 2131231444;
    public static int idT = 2131230955;
    public static int idT0 = 2131231108;
    public static int idT1 = 2131231445;
    public static int idU = 2131230986;
    public static int idU0 = 2131231110;
    public static int idU1 = 2131231446;
    public static int idV = 2131230987;
    public static int idV0 = 2131231118;
    /**
     * idV1, 2131231464, is the largest literal here. The run of fields ending in 1 stops at V,
     * after 22 fields.
     */
    public static int idV1 = 2131231464;
    public static int idW = 2131230991;
    public static int idW0 = 2131231149;
    public static int idX = 2131231000;
    public static int idX0 = 2131231172;
    public static int idY = 2131231001;
    public static int idY0 = 2131231177;
    public static int idZ = 2131231002;
    /**
     * idZ0 is 2131231190, two below idUpperA0 at 2131231192, so no literal field holds 2131231191.
     */
    public static int idZ0 = 2131231190;

    // Named resources read by callers: values from aapt's R.
    public static int authorEndIcon = R.drawable.author_end_icon;
    public static int bg_icon_default = R.drawable.bg_icon_default;
    public static int bg_icon_loaded = R.drawable.bg_icon_loaded;
    public static int bg_product = R.drawable.bg_product;
    public static int bg_product_highlighted = R.drawable.bg_product_highlighted;
    public static int bg_user_picture = R.drawable.bg_user_picture;
    /**
     * compatIcon reads compat_icon, which is a different drawable from ic_compatibility and
     * ic_compat_warning further down.
     */
    public static int compatIcon = R.drawable.compat_icon;
    public static int dialog_clock_corrupted = R.drawable.dialog_clock_corrupted;
    public static int dialog_icon = R.drawable.dialog_icon;
    public static int dialog_unavailable = R.drawable.dialog_unavailable;
    public static int divider = R.drawable.divider;
    /**
     * errorIcon, ic_error, ic_import_error, ic_permission_error and ic_share_error each read their
     * own R entry; none is an alias of another.
     */
    public static int errorIcon = R.drawable.error_icon;
    public static int fastSlideIcon = R.drawable.fast_slide_icon;
    public static int firstShareIcon = R.drawable.first_share_icon;
    public static int ic_activation_result = R.drawable.ic_activation_result;
    public static int ic_ads_plan = R.drawable.ic_ads_plan;
    public static int ic_arrow_drop_down = R.drawable.ic_arrow_drop_down;
    public static int ic_author = R.drawable.ic_author;
    public static int ic_build_tools = R.drawable.ic_build_tools;
    public static int ic_caution = R.drawable.ic_caution;
    public static int ic_clear = R.drawable.ic_clear;
    public static int ic_cloud = R.drawable.ic_cloud;
    public static int ic_compat_warning = R.drawable.ic_compat_warning;
    public static int ic_compatibility = R.drawable.ic_compatibility;
    public static int ic_copy_location = R.drawable.ic_copy_location;
    public static int ic_correction_color_code = R.drawable.ic_correction_color_code;
    public static int ic_delete_sweep = R.drawable.ic_delete_sweep;
    public static int ic_dialog_onboarding = R.drawable.ic_dialog_onboarding;
    public static int ic_directory = R.drawable.ic_directory;
    public static int ic_edit_small = R.drawable.ic_edit_small;
    public static int ic_empty = R.drawable.ic_empty;
    public static int ic_error = R.drawable.ic_error;
    public static int ic_export = R.drawable.ic_export;
    public static int ic_feature_locked = R.drawable.ic_feature_locked;
    public static int ic_features = R.drawable.ic_features;
    public static int ic_gift = R.drawable.ic_gift;
    public static int ic_image_edit = R.drawable.ic_image_edit;
    public static int ic_image_loading = R.drawable.ic_image_loading;
    public static int ic_import_error = R.drawable.ic_import_error;
    public static int ic_info = R.drawable.ic_info;
    public static int ic_invalid_code = R.drawable.ic_invalid_code;
    public static int ic_knowledge_level = R.drawable.ic_knowledge_level;
    public static int ic_limitation = R.drawable.ic_limitation;
    public static int ic_link = R.drawable.ic_link;
    /**
     * ic_lock, ic_locked and ic_feature_locked read three separate R entries despite their
     * near-identical names.
     */
    public static int ic_lock = R.drawable.ic_lock;
    public static int ic_locked = R.drawable.ic_locked;
    public static int ic_message = R.drawable.ic_message;
    public static int ic_message_default = R.drawable.ic_message_default;
    public static int ic_more = R.drawable.ic_more;
    public static int ic_no_network = R.drawable.ic_no_network;
    public static int ic_onboarding = R.drawable.ic_onboarding;
    public static int ic_permission = R.drawable.ic_permission;
    public static int ic_permission_error = R.drawable.ic_permission_error;
    public static int ic_play = R.drawable.ic_play;
    public static int ic_play_smart = R.drawable.ic_play_smart;
    public static int ic_points = R.drawable.ic_points;
    public static int ic_points_balance = R.drawable.ic_points_balance;
    public static int ic_points_cost = R.drawable.ic_points_cost;
    /**
     * The seven ic_premium fields read seven distinct entries. ic_premium_points is also read by
     * s0, while ICON_PREMIUM_POINTS reads a different entry, icon_premium_points.
     */
    public static int ic_premium = R.drawable.ic_premium;
    public static int ic_premium_badge = R.drawable.ic_premium_badge;
    public static int ic_premium_default = R.drawable.ic_premium_default;
    public static int ic_premium_ending = R.drawable.ic_premium_ending;
    public static int ic_premium_limited = R.drawable.ic_premium_limited;
    public static int ic_premium_points = R.drawable.ic_premium_points;
    public static int ic_premium_trial = R.drawable.ic_premium_trial;
    public static int ic_profile = R.drawable.ic_profile;
    public static int ic_rename = R.drawable.ic_rename;
    public static int ic_share_error = R.drawable.ic_share_error;
    public static int ic_success = R.drawable.ic_success;
    public static int ic_supports = R.drawable.ic_supports;
    public static int ic_survey = R.drawable.ic_survey;
    public static int ic_tap_here = R.drawable.ic_tap_here;
    /**
     * ic_trial_ended, ic_trial_expired and ic_trial_reminder are three distinct drawables, each
     * read from its own entry.
     */
    public static int ic_trial_ended = R.drawable.ic_trial_ended;
    public static int ic_trial_expired = R.drawable.ic_trial_expired;
    public static int ic_trial_reminder = R.drawable.ic_trial_reminder;
    public static int ic_user_default = R.drawable.ic_user_default;
    public static int ic_user_premium = R.drawable.ic_user_premium;
    public static int ic_warning = R.drawable.ic_warning;
    public static int ic_wrong_file = R.drawable.ic_wrong_file;
    /**
     * The name is upper-case, but this is an ordinary mutable int like the rest. It reads
     * icon_premium_points, not the ic_premium_points entry held by s0 and ic_premium_points.
     */
    public static int ICON_PREMIUM_POINTS = R.drawable.icon_premium_points;
    /**
     * iconBackground, iconBackgroundLoaded, bg_icon_default and bg_icon_loaded read four separate
     * entries, and selectedIconBackground and iconItemBackground read two more.
     */
    public static int iconBackground = R.drawable.icon_background;
    public static int iconBackgroundLoaded = R.drawable.icon_background_loaded;
    public static int iconItemBackground = R.drawable.icon_item_background;
    public static int infoIcon = R.drawable.info_icon;
    public static int integrityFailureIcon = R.drawable.integrity_failure_icon;
    public static int item_list_icon = R.drawable.item_list_icon;
    public static int migrationPageImage = R.drawable.migration_page_image;
    public static int onboarding_caution_icon = R.drawable.onboarding_caution_icon;
    public static int onboarding_info_icon = R.drawable.onboarding_info_icon;
    public static int onboarding_play_target_icon = R.drawable.onboarding_play_target_icon;
    public static int onboarding_retry_icon = R.drawable.onboarding_retry_icon;
    public static int openFileIcon = R.drawable.open_file_icon;
    public static int outdatedIcon = R.drawable.outdated_icon;
    public static int packageIconPlaceholder = R.drawable.package_icon_placeholder;
    public static int pagePresentationIcon = R.drawable.page_presentation_icon;
    public static int ratingPolicyIcon = R.drawable.rating_policy_icon;
    public static int renameIcon = R.drawable.rename_icon;
    /**
     * s0 starts equal to ic_premium_points because both read R.drawable.ic_premium_points. They
     * are still separate fields, so reassigning one leaves the other unchanged.
     */
    public static int s0 = R.drawable.ic_premium_points;
    public static int saveCopyIcon = R.drawable.save_copy_icon;
    public static int selectedIconBackground = R.drawable.selected_icon_background;
    public static int shortcut_icon = R.drawable.shortcut_icon;
    public static int skipMigrationIcon = R.drawable.skip_migration_icon;
    public static int subjectDefaultIcon = R.drawable.subject_default_icon;
    public static int updateDialogIcon = R.drawable.update_dialog_icon;
    /**
     * The welcome images come in three sets: welcomeV1Image alone, four welcomeV2 pages and three
     * welcomeV3 pages. Each page has its own field read from its own R entry.
     */
    public static int welcomeV1Image = R.drawable.welcome_v1_image;
    public static int welcomeV2Page1Image = R.drawable.welcome_v2_page1_image;
    public static int welcomeV2Page2Image = R.drawable.welcome_v2_page2_image;
    public static int welcomeV2Page3Image = R.drawable.welcome_v2_page3_image;
    public static int welcomeV2Page4Image = R.drawable.welcome_v2_page4_image;
    /**
     * The welcomeV3 set has page fields 1 to 3, while welcomeV2 has 1 to 4, so the two sets differ
     * in page count.
     */
    public static int welcomeV3Page1Image = R.drawable.welcome_v3_page1_image;
    public static int welcomeV3Page2Image = R.drawable.welcome_v3_page2_image;
    /**
     * This is the last named drawable. The list runs alphabetically by field name with case
     * ignored and underscore sorting low, so ic_wrong_file comes before ICON_PREMIUM_POINTS, which
     * comes before iconBackground.
     */
    public static int welcomeV3Page3Image = R.drawable.welcome_v3_page3_image;
    // End of named resources.
}
