/*
 * Maps layout names to integer IDs for callers that inflate views. The numbered fields are literal
 * integers. The named fields copy R.layout entries when the class initializes. The fully qualified
 * com.quasatro.quizzer.core.R and the imported R are the same class, so both styles read the same
 * table. The fields are public and non-final, so any code can overwrite them at runtime.
 */
package app.res;

import com.quasatro.quizzer.core.R;

/**
 * Abstract only blocks direct instantiation; every member is static and is reached through the
 * class name.
 */
public abstract class LayoutResIds {

    /**
     * Literal values fixed in this source; they stay the same even if R is regenerated with
     * different numbers.
     */
    public static int layout1 = 2131492898;
    public static int layout2 = 2131492981;
    public static int layout3 = 2131492982;
    public static int layout4 = 2131492991;
    public static int layout5 = 2131493000;
    public static int layout6 = 2131493002;
    public static int layout7 = 2131493006;
    public static int layout8 = 2131493010;
    public static int layout9 = 2131493012;
    public static int layout10 = 2131493013;
    public static int layout11 = 2131493014;
    public static int layout12 = 2131493018;
    public static int layout13 = 2131493024;
    public static int layout14 = 2131493026;
    public static int layout15 = 2131493041;
    public static int layout16 = 2131493060;
    public static int layout17 = 2131493061;
    public static int layout18 = 2131493063;
    public static int layout19 = 2131493064;
    public static int layout20 = 2131493074;
    public static int layout21 = 2131493079;
    public static int layout22 = 2131493156;
    public static int layout23 = 2131493157;

    // Named resources read by callers
    public static int ratingPolicyDialog = com.quasatro.quizzer.core.R.layout.dialog_rating_policy;
    /**
     * The field names here often differ from the resource names: ratingPolicyDialog reads
     * dialog_rating_policy and audioRecordLayout reads dialog_audio_record. Look up the right-hand
     * side before renaming a resource.
     */
    public static int activity_editor = com.quasatro.quizzer.core.R.layout.activity_editor;
    public static int editor_dashboard = com.quasatro.quizzer.core.R.layout.editor_dashboard;
    public static int item_qcm = com.quasatro.quizzer.core.R.layout.item_qcm;
    public static int audioRecordLayout = com.quasatro.quizzer.core.R.layout.dialog_audio_record;
    public static int audioEditLayout = com.quasatro.quizzer.core.R.layout.dialog_audio_edit;
    public static int ambianceEditLayout = com.quasatro.quizzer.core.R.layout.bottom_sheet_ambiance_edit;
    public static int commentLayout = com.quasatro.quizzer.core.R.layout.dialog_entity_comment;
    public static int dialog_proposal_settings = com.quasatro.quizzer.core.R.layout.dialog_proposal_settings;
    public static int dialogMarksDefEdit = com.quasatro.quizzer.core.R.layout.dialog_marks_def_edit;
    public static int search_item = com.quasatro.quizzer.core.R.layout.search_item;
    public static int shortcutManagerLayout = com.quasatro.quizzer.core.R.layout.dialog_shortcut_manager;
    public static int shortcutEditLayout = com.quasatro.quizzer.core.R.layout.dialog_shortcut_edit;
    /**
     * The field propositionItemLayout points at item_shortcut_proposition, not at
     * simple_proposition_item. The simplePropositionItem field below holds that second layout.
     */
    public static int propositionItemLayout = com.quasatro.quizzer.core.R.layout.item_shortcut_proposition;
    // Named resources read by callers: values from aapt's R.
    public static int simplePropositionItem = R.layout.simple_proposition_item;
    // End of named resources.
}
