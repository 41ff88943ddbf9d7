/*
 * Maps names to R.id values of the core R class, the ids given to views and menu items in layouts
 * and menus, one public static int per id. Screens can find views and handle selections by these
 * field names, and each value is copied from R when the class initializes.
 */
package resources;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class Ids {
    /**
     * Most fields carry the resource's own name, underscored or camelCase as the resource was
     * declared, so a field's name is usually the name to search for in the layout or menu xml.
     */
    public static int action_help = R.id.action_help;
    public static int action_preview_exercise = R.id.action_preview_exercise;
    public static int action_preview_quiz = R.id.action_preview_quiz;
    public static int action_reset = R.id.action_reset;
    public static int actionAddToWorkspace = R.id.actionAddToWorkspace;
    public static int actionDelete = R.id.actionDelete;
    public static int actionDetails = R.id.actionDetails;
    public static int actionDownload = R.id.actionDownload;
    public static int actionEdit = R.id.actionEdit;
    public static int actionImport = R.id.actionImport;
    public static int actionLiveEdit = R.id.actionLiveEdit;
    public static int actionMove = R.id.actionMove;
    public static int actionMoveAndOpen = R.id.actionMoveAndOpen;
    public static int actionOpen = R.id.actionOpen;
    public static int actionOpenProject = R.id.actionOpenProject;
    /**
     * actionPlay does not follow that rule: it reads quizdroid_action_play, so a search for
     * actionPlay in the xml finds nothing.
     */
    public static int actionPlay = R.id.quizdroid_action_play;
    public static int actionShare = R.id.actionShare;
    public static int actionWorkspaceMenu = R.id.actionWorkspaceMenu;
    public static int activation_code_hint = R.id.activation_code_hint;
    public static int app_bar = R.id.app_bar;
    public static int banner = R.id.banner;
    public static int close_button = R.id.close_button;
    public static int collapsing_toolbar = R.id.collapsing_toolbar;
    public static int contributorsView = R.id.contributorsView;
    public static int descriptionRow = R.id.descriptionRow;
    public static int emailing_hint = R.id.emailing_hint;
    public static int exit_button = R.id.exit_button;
    public static int fab = R.id.fab;
    public static int fragment_container = R.id.fragment_container;
    public static int help_button = R.id.help_button;
    public static int hint_button = R.id.hint_button;
    public static int init_seg_text = R.id.init_seg_text;
    public static int invitation_text = R.id.invitation_text;
    public static int levelRow = R.id.levelRow;
    /**
     * licenceMenuItem likewise reads nav_info, so comparing an id against licenceMenuItem is
     * comparing it against nav_info.
     */
    public static int licenceMenuItem = R.id.nav_info;
    public static int main_container = R.id.main_container;
    public static int markdown_view = R.id.markdown_view;
    public static int message = R.id.message;
    /**
     * modeDefault and modePerQuestion are separate ids. Code that tells play modes apart by these
     * two values relies on them differing, which holds because aapt gives each declared id its own
     * value.
     */
    public static int modeDefault = R.id.modeDefault;
    public static int modePerQuestion = R.id.modePerQuestion;
    public static int percent = R.id.percent;
    public static int ph_content = R.id.ph_content;
    public static int ph_toolbar = R.id.ph_toolbar;
    public static int place_holder = R.id.place_holder;
    public static int play_mode_help = R.id.play_mode_help;
    public static int playButton = R.id.playButton;
    public static int playModeText = R.id.playModeText;
    public static int pro_bar_app_init = R.id.pro_bar_app_init;
    public static int progressBar = R.id.progressBar;
    public static int quiz_to_use_label = R.id.quiz_to_use_label;
    public static int ratingRow = R.id.ratingRow;
    public static int recycler_view = R.id.recycler_view;
    public static int scrollView = R.id.scrollView;
    public static int subjectRow = R.id.subjectRow;
    public static int swipe_refresh = R.id.swipe_refresh;
    public static int toolbar = R.id.toolbar;
    public static int version_seg_text = R.id.version_seg_text;
}
