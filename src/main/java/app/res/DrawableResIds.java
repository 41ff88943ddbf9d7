/*
 * Gathers drawable identifiers into one place so callers read them as static fields instead of
 * reaching into R directly. The numbered fields hold literal integers written into this class. The
 * named fields copy their values from the generated R drawable entries when the class initializes.
 * Every field is public static and not final, so any caller can reassign it, and each later read
 * in the process sees the new value. None of the fields is a constant expression, so none can
 * serve as a switch case label.
 */
package app.res;

import com.quasatro.quizzer.core.R;

/**
 * Being abstract, the class cannot be instantiated with new, yet it can still be subclassed
 * through the default constructor. Its fields are all static, so no instance is ever needed.
 */
public abstract class DrawableResIds {

    /**
     * These literals are fixed integers. They do not follow later changes to R, and the order of
     * declaration does not follow numeric order: drawable17 is smaller than drawable16.
     */
    public static int drawable1 = 2131231215;
    public static int drawable2 = 2131231216;
    public static int drawable3 = 2131231217;
    public static int drawable4 = 2131231248;
    public static int drawable5 = 2131231250;
    public static int drawable6 = 2131231256;
    public static int drawable7 = 2131231257;
    public static int drawable8 = 2131231258;
    public static int drawable9 = 2131231263;
    public static int drawable10 = 2131231264;
    public static int drawable11 = 2131231265;
    public static int drawable12 = 2131231266;
    public static int drawable13 = 2131231267;
    public static int drawable14 = 2131231268;
    public static int drawable15 = 2131231271;
    public static int drawable16 = 2131231311;
    public static int drawable17 = 2131230890;
    public static int drawable18 = 2131230916;
    public static int drawable19 = 2131230918;
    public static int drawable20 = 2131230919;
    public static int drawable21 = 2131230967;
    public static int drawable22 = 2131230989;
    public static int drawable23 = 2131231015;
    public static int drawable24 = 2131231018;
    public static int drawable25 = 2131231025;
    public static int drawable26 = 2131231027;
    public static int drawable27 = 2131231033;
    public static int drawable28 = 2131231049;
    public static int drawable29 = 2131231052;
    public static int drawable30 = 2131231053;
    public static int drawable31 = 2131231059;
    public static int drawable32 = 2131231060;
    public static int drawable33 = 2131231083;
    public static int drawable34 = 2131231098;
    public static int drawable35 = 2131231106;
    public static int drawable36 = 2131231107;
    public static int drawable37 = 2131231159;
    public static int drawable38 = 2131231174;
    public static int drawable39 = 2131231175;
    public static int drawable40 = 2131231176;
    public static int drawable41 = 2131231184;
    public static int drawable42 = 2131231186;

    // Named resources read by callers: values from aapt's R.
    public static int commentBlankIcon = R.drawable.comment_blank_icon;
    /**
     * The camelCase fields use different names from the resources they point to (commentIcon reads
     * R.drawable.comment_icon). The snake_case fields use the resource name unchanged, so a search
     * by resource name finds only the snake_case fields.
     */
    public static int commentIcon = R.drawable.comment_icon;
    public static int deleteIcon = R.drawable.delete_icon;
    /**
     * The field name dialog_icon matches its resource name. The camelCase fields around it do not
     * follow that pattern.
     */
    public static int dialog_icon = R.drawable.dialog_icon;
    public static int ic_case_sensitive = R.drawable.ic_case_sensitive;
    public static int ic_go_to = R.drawable.ic_go_to;
    public static int ic_image_add = R.drawable.ic_image_add;
    public static int ic_image_edit = R.drawable.ic_image_edit;
    public static int ic_image_link = R.drawable.ic_image_link;
    public static int ic_info = R.drawable.ic_info;
    public static int ic_max_propositions = R.drawable.ic_max_propositions;
    public static int ic_microphone = R.drawable.ic_microphone;
    /**
     * Seven consecutive fields, from ic_qcm_type_auto to ic_qcm_type_put_in_order, keep the same
     * order as their resource names. Callers look each one up by field name, so reordering them
     * does not change any value.
     */
    public static int ic_qcm_type_auto = R.drawable.ic_qcm_type_auto;
    public static int ic_qcm_type_default = R.drawable.ic_qcm_type_default;
    public static int ic_qcm_type_enumerate_each = R.drawable.ic_qcm_type_enumerate_each;
    public static int ic_qcm_type_fill_in_each_blank = R.drawable.ic_qcm_type_fill_in_each_blank;
    public static int ic_qcm_type_match_each_column = R.drawable.ic_qcm_type_match_each_column;
    public static int ic_qcm_type_open = R.drawable.ic_qcm_type_open;
    public static int ic_qcm_type_put_in_order = R.drawable.ic_qcm_type_put_in_order;
    public static int ic_quit = R.drawable.ic_quit;
    public static int ic_randomization = R.drawable.ic_randomization;
    public static int ic_save = R.drawable.ic_save;
    public static int ic_smart_input = R.drawable.ic_smart_input;
    public static int ic_sound_add = R.drawable.ic_sound_add;
    public static int ic_sound_edit = R.drawable.ic_sound_edit;
    public static int ic_sound_link = R.drawable.ic_sound_link;
    public static int ic_warning = R.drawable.ic_warning;
    public static int iconError = R.drawable.icon_error;
    public static int iconHelp = R.drawable.icon_help;
    public static int iconMarksDef = R.drawable.icon_marks_def;
    /**
     * listDivider is a plain int like the other fields here. Whatever code reads it decides how it
     * is used.
     */
    public static int listDivider = R.drawable.list_divider;
    public static int messageIcon = R.drawable.message_icon;
    public static int permissionIcon = R.drawable.permission_icon;
    public static int ratingPolicyIcon = R.drawable.rating_policy_icon;
    public static int recordIcon = R.drawable.record_icon;
    public static int recordingIcon = R.drawable.recording_icon;
    public static int shortcutIcon = R.drawable.shortcut_icon;
    public static int soundSetIcon = R.drawable.sound_set_icon;
    public static int soundUnsetIcon = R.drawable.sound_unset_icon;
    public static int webIcon = R.drawable.web_icon;
    // End of named resources.
}
