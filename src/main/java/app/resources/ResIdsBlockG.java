/*
 * Keeps resource identifiers in public static int fields. Fifty-nine literal fields come first,
 * then twenty-five fields that each copy an R.layout value. Those fields use the fully qualified R
 * class because this file imports nothing. The class only stores values. No field is final, so any
 * reassignment is seen by all later readers.
 */
package app.resources;

// Android resource identifiers.
public abstract class ResIdsBlockG {
    /**
     * These literals are fixed in the source and not read from R. Sorted by value, the runs are
     * idA to idZ, idUpperA to idUpperZ, then idA0 to idG0, rising within each run.
     */
    public static int idUpperA = 2131492943;
    public static int idUpperB = 2131492944;
    public static int idUpperC = 2131492945;
    public static int idUpperD = 2131492946;
    public static int idUpperE = 2131492947;
    public static int idUpperF = 2131492948;
    /**
     * Values jump from idUpperF at 2131492948 to idUpperG at 2131492993, a gap of 45 with no
     * literal field between them.
     */
    public static int idUpperG = 2131492993;
    public static int idUpperH = 2131492994;
    public static int idUpperI = 2131492997;
    public static int idUpperJ = 2131492998;
    public static int idUpperK = 2131492999;
    public static int idUpperL = 2131493001;
    public static int idUpperM = 2131493003;
    public static int idUpperN = 2131493004;
    public static int idUpperO = 2131493007;
    public static int idUpperP = 2131493011;
    public static int idUpperQ = 2131493015;
    public static int idUpperR = 2131493021;
    public static int idUpperS = 2131493023;
    public static int idUpperT = 2131493025;
    public static int idUpperU = 2131493027;
    public static int idUpperV = 2131493028;
    public static int idUpperW = 2131493029;
    public static int idUpperX = 2131493030;
    public static int idUpperY = 2131493031;
    /**
     * idUpperZ is 2131493032 and the next run starts at idA0, 2131493035, so no field here holds
     * 2131493033 or 2131493034.
     */
    public static int idUpperZ = 2131493032;
    /**
     * idA at 2131492892 is the smallest literal here, and idZ at 2131492942 sits one below
     * idUpperA at 2131492943.
     */
    public static int idA = 2131492892;
    public static int idA0 = 2131493035;
    public static int idB = 2131492893;
    public static int idB0 = 2131493036;
    public static int idC = 2131492894;
    public static int idC0 = 2131493042;
    public static int idD = 2131492895;
    public static int idD0 = 2131493054;
    public static int idE = 2131492896;
    public static int idE0 = 2131493055;
    public static int idF = 2131492897;
    public static int idF0 = 2131493077;
    public static int idG = 2131492902;
    /**
     * idG0, 2131493159, is the largest literal and ends the run of fields ending in 0 at G.
     */
    public static int idG0 = 2131493159;
    public static int idH = 2131492903;
    public static int idI = 2131492904;
    public static int idJ = 2131492905;
    public static int idK = 2131492906;
    public static int idL = 2131492907;
    public static int idM = 2131492908;
    public static int idN = 2131492909;
    public static int idO = 2131492910;
    public static int idP = 2131492912;
    public static int idQ = 2131492914;
    public static int idR = 2131492915;
    public static int idS = 2131492917;
    public static int idT = 2131492919;
    public static int idU = 2131492920;
    public static int idV = 2131492921;
    public static int idW = 2131492937;
    public static int idX = 2131492940;
    public static int idY = 2131492941;
    public static int idZ = 2131492942;
    /**
     * Unlike the literals above, these fields are not sorted by name. Each is copied from R.layout
     * once, when the class is initialized.
     */
    public static int activity_home = com.quasatro.quizzer.core.R.layout.activity_home;
    /**
     * message_default and messagePlaceholder below both read R.layout.message_default, so they
     * start equal. They are still separate fields, and reassigning one does not change the other.
     */
    public static int message_default = com.quasatro.quizzer.core.R.layout.message_default;
    public static int activity_welcome = com.quasatro.quizzer.core.R.layout.activity_welcome;
    public static int activityUpdateWelcome = com.quasatro.quizzer.core.R.layout.activity_update_welcome;
    public static int messagePlaceholder = com.quasatro.quizzer.core.R.layout.message_default;
    public static int project_list = com.quasatro.quizzer.core.R.layout.project_list;
    public static int bottom_sheet_workspace_menu = com.quasatro.quizzer.core.R.layout.bottom_sheet_workspace_menu;
    public static int activity_activation_code = com.quasatro.quizzer.core.R.layout.activity_activation_code;
    public static int fragment_subscription = com.quasatro.quizzer.core.R.layout.fragment_subscription;
    public static int remove_ads_bottom_sheet = com.quasatro.quizzer.core.R.layout.remove_ads_bottom_sheet;
    public static int fragment_products = com.quasatro.quizzer.core.R.layout.fragment_products;
    public static int fragment_premium_info = com.quasatro.quizzer.core.R.layout.fragment_premium_info;
    public static int dialog_export = com.quasatro.quizzer.core.R.layout.dialog_export;
    /**
     * dialog_message2 reads its own layout entry, distinct from message_default.
     */
    public static int dialog_message2 = com.quasatro.quizzer.core.R.layout.dialog_message2;
    public static int activity_markdown = com.quasatro.quizzer.core.R.layout.activity_markdown;
    public static int activity_download_to_open = com.quasatro.quizzer.core.R.layout.activity_download_to_open;
    public static int dialog_survey_form = com.quasatro.quizzer.core.R.layout.dialog_survey_form;
    public static int storage_access_page = com.quasatro.quizzer.core.R.layout.storage_access_page;
    public static int directory_item = com.quasatro.quizzer.core.R.layout.directory_item;
    public static int dialog_knowledge_level = com.quasatro.quizzer.core.R.layout.dialog_knowledge_level;
    /**
     * dialog_knowledge_level and dialog_knowledge_level_chooser are two separate layouts, not one
     * layout under two names.
     */
    public static int dialog_knowledge_level_chooser = com.quasatro.quizzer.core.R.layout.dialog_knowledge_level_chooser;
    public static int dialog_compatibility = com.quasatro.quizzer.core.R.layout.dialog_compatibility;
    public static int dialog_time_picker = com.quasatro.quizzer.core.R.layout.dialog_time_picker;
    public static int activity_project_viewer = com.quasatro.quizzer.core.R.layout.activity_project_viewer;
    public static int item_summary_entry = com.quasatro.quizzer.core.R.layout.item_summary_entry;
}
