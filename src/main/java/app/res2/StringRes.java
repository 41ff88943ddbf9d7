/*
 * Holds string resource ids as public static int fields, split into literal numbers and fields
 * copied from R.string. Callers pass them where an int string id is expected. Because the type is
 * plain int, nothing checks at compile time that a literal here names a string rather than some
 * other resource.
 */
package app.res2;

import com.quasatro.quizzer.core.R;

/**
 * Abstract with only static fields, so it cannot be created directly and holds no state beyond the
 * ids.
 */
public abstract class StringRes
{
    /**
     * Literal group, declared in ascending numeric order. These numbers are fixed in the source
     * and do not change when resources are rebuilt, unlike the R group below. A literal can
     * therefore end up naming a different string or none, and in the second case a lookup such as
     * getString throws Resources.NotFoundException.
     */
    public static int abc_action_bar_home_description = 2131951676;
    public static int abc_searchview_description_voice = 2131951686;
    public static int appbar_scrolling_view_behavior = 2131951834;
    public static int mtrl_picker_invalid_range = 2131951836;
    public static int mtrl_picker_navigate_to_today_description = 2131951841;
    public static int mtrl_picker_range_header_only_end_selected = 2131951855;
    public static int mtrl_picker_range_header_only_start_selected = 2131951859;
    public static int mtrl_picker_toggle_to_calendar_input_mode = 2131951879;
    public static int practice_methodContent = 2131951885;
    public static int pref_cat_sync_manage = 2131951983;
    public static int pref_title_firebase_remove_on_fail = 2131952088;
    /**
     * Title and summary of a setting are separate ids: pref_title_interface_type matches
     * pref_summary_interface_type further down by name, and each must be looked up on its own.
     */
    public static int pref_title_interface_type = 2131952110;
    public static int pref_title_interface_allow_type_switch = 2131952111;
    public static int pref_title_interface_display_unsolved_num = 2131952197;
    public static int pref_title_interface_force_centralize = 2131952198;
    public static int pref_title_exercises_note_after_mark = 2131952208;
    public static int pref_summary_cloud_use_offline_data = 2131952282;
    public static int pref_summary_interface_show_sound_control = 2131952294;
    public static int pref_title_exercises_allow_user_retry = 2131952308;
    public static int pref_summary_exercises_password = 2131952324;
    /**
     * privacy_policy_model and privacy_policy_model2 hold separate numbers and so name separate
     * resources.
     */
    public static int privacy_policy_model = 2131952329;
    public static int privacy_policy_model2 = 2131952338;
    public static int share_with = 2131952342;
    public static int shared_model = 2131952358;
    public static int version_format = 2131952421;
    public static int ac_add_title = 2131952422;
    public static int share = 2131952425;
    public static int application_name = 2131952428;
    public static int audio_info = 2131952472;
    public static int can_not_delete_database = 2131952590;
    public static int ac_edit_title = 2131952595;
    public static int image_info = 2131952607;
    public static int ac_result_title = 2131952608;
    public static int feature_separator = 2131952680;
    public static int ac_settings_title = 2131952726;
    /**
     * item_slide_duration_arg and item_slide_duration two lines below are distinct ids, and
     * neither value is derived from the other.
     */
    public static int item_slide_duration_arg = 2131952746;
    public static int ac_exercise_with_title = 2131952747;
    public static int item_slide_duration = 2131952749;
    public static int no_amount_index_file = 2131952751;
    public static int sync_success = 2131952752;
    public static int psg2sgt = 2131952767;
    public static int subject_default_title_format = 2131952813;
    public static int sgt2psg = 2131952970;
    public static int subject_title_format = 2131953001;
    public static int audio_help = 2131953376;
    public static int subject_badge = 2131953424;
    public static int image_help = 2131953446;
    public static int subject_badge_with_group_number = 2131953447;
    public static int config_file_path_format = 2131953493;
    /**
     * title_pref_label_shuffle and pref_title_shuffle two lines below hold different numbers, so
     * choosing one over the other picks a different string.
     */
    public static int title_pref_label_shuffle = 2131953494;
    public static int pref_label_interface = 2131953495;
    public static int pref_title_shuffle = 2131953507;
    public static int pref_label_exercise_list = 2131953536;
    public static int pref_title_remove_selected_item_feature = 2131953550;
    public static int pref_label_exercises = 2131953569;
    public static int last_generated = 2131953582;
    public static int pref_summary_interface_display_unsolved_num = 2131953586;
    public static int pref_summary_show_item_number = 2131953588;
    public static int pref_summary_remove_selected_item_feature = 2131953633;
    public static int pref_summary_interface_type = 2131953643;
    public static int pref_summary_exercises_note_after_mark = 2131953644;
    public static int pref_summary_interface_force_centralize = 2131953649;
    public static int pref_summary_exercises_allow_user_retry = 2131953654;
    public static int opt_in = 2131953664;
    public static int grid_text = 2131953666;
    public static int faker8A_method = 2131953679;

    // Named resources read by callers: values from aapt's R.
    public static int answerHint = R.string.answerHint;
    /**
     * R group: each field copies R.string when the class initializes, so it tracks renumbering. A
     * string removed from the resources makes this class fail to compile instead of failing at
     * lookup time.
     */
    public static int appendLabel = R.string.appendLabel;
    public static int errorMessage = R.string.errorMessage;
    public static int message_leaving_test = R.string.message_leaving_test;
    public static int message_test_not_started = R.string.message_test_not_started;
    public static int quasatro_action_not_applicable_in_current_state = R.string.quasatro_action_not_applicable_in_current_state;
    public static int quasatro_done = R.string.quasatro_done;
    public static int quasatro_finish = R.string.quasatro_finish;
    public static int quasatro_finish_current_session_deny = R.string.quasatro_finish_current_session_deny;
    public static int quasatro_finish_test = R.string.quasatro_finish_test;
    public static int quasatro_message_complete = R.string.quasatro_message_complete;
    public static int quasatro_message_incomplete = R.string.quasatro_message_incomplete;
    public static int quasatro_next = R.string.quasatro_next;
    public static int quasatro_reset = R.string.quasatro_reset;
    public static int quasatro_skip = R.string.quasatro_skip;
    public static int quasatro_stay_on_exercise_request = R.string.quasatro_stay_on_exercise_request;
    public static int quasatro_submit_test = R.string.quasatro_submit_test;
    // End of named resources.
}
