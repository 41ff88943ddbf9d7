/*
 * Holds view id numbers as public static int fields for callers to read, in two groups: fixed
 * literal integers, and fields copied from the generated R.id class. The fields are not final, so
 * each reader gets the field's current value at run time. Any code may also reassign a field, and
 * every later reader then sees the new value.
 */
package app.res2;

import com.quasatro.quizzer.core.R;

/**
 * The class is abstract and has no instance members, so it serves only as a holder of statics.
 * Being abstract stops direct creation with new IdRes(), but the implicit constructor still allows
 * a subclass.
 */
public abstract class IdRes
{
	/**
	 * Literal group: each value is written out as a number and does not follow R. If a resource
	 * build gives a name a different id, the field keeps its old number, and a lookup with it may
	 * find another view or none. The values are declared in ascending order.
	 */
	public static int createLayout = 2131296318;
	public static int import_export = 2131296363;
	public static int info = 2131296422;
	public static int help = 2131296433;
    public static int contentLayout = 2131296457;
    public static int versionName = 2131296486;
    public static int versionCode = 2131296494;
    public static int newTemplate = 2131296528;
    public static int lowProgressbar = 2131296561;
    public static int action_new = 2131296581;
    public static int toggle = 2131296582;
    public static int openFile = 2131296583;
    public static int openCloseViewList = 2131296584;
    public static int labelPosition = 2131296585;
    public static int gridAdapterPosition = 2131296587;
    public static int iconPosition = 2131296656;
    public static int iconFilled = 2131296657;
    /**
     * remove and delete further down hold different numbers, so a comparison against one never
     * matches the other.
     */
    public static int remove = 2131296721;
    public static int markListNotetext = 2131296770;
    public static int maxAnswerNumberNote = 2131296832;
    public static int awardMarkMax = 2131296865;
    public static int awardNote = 2131296866;
    public static int forbiddenTitle = 2131296868;
    public static int startCustomize = 2131296976;
    public static int astuceLayout = 2131296999;
    public static int textViewPropositionList = 2131297014;
    public static int settings = 2131297028;
    public static int markListNote = 2131297030;
    public static int markPreview = 2131297036;
    public static int checkBoxItemRange = 2131297037;
    public static int itemNumberNote = 2131297039;
    public static int value = 2131297057;
    /**
     * cancel is a literal separate from the R-backed cancelButton below; the two fields are not
     * interchangeable.
     */
    public static int cancel = 2131297064;
    public static int mediaPlayerRoot = 2131297074;
    public static int valueLabel = 2131297104;
    public static int validMinLabel = 2131297247;
    public static int validMinValueLabel = 2131297254;
    public static int validMaxLabel = 2131297273;
    public static int validMaxValueLabel = 2131297274;
    public static int adMarkLabel = 2131297281;
    public static int graphLayout = 2131297284;
    public static int title = 2131297300;
    public static int textAssistantLayout = 2131297302;
    public static int delete = 2131297306;
    public static int awardFullLabel = 2131297307;
    public static int tabLayout = 2131297308;
    public static int leftActionsLayout = 2131297310;
    public static int typeLayout = 2131297311;
    /**
     * pause is a literal distinct from the R-backed pauseButton below.
     */
    public static int pause = 2131297312;
    public static int textContainer = 2131297313;
    public static int message = 2131297317;

    // Named resources read by callers: values from aapt's R.
    public static int answerContainer = R.id.answerContainer;
    /**
     * R group: each field is set from R.id when IdRes initializes, so it keeps matching the built
     * resource table even when ids are renumbered. An id renamed or deleted in the resources makes
     * this class fail to compile, rather than failing at run time.
     */
    public static int answerFooter = R.id.answerFooter;
    public static int answerImage = R.id.answerImage;
    public static int answerImageCaption = R.id.answerImageCaption;
    public static int answerImageContainer = R.id.answerImageContainer;
    public static int answerSoundContainer = R.id.answerSoundContainer;
    public static int cancelButton = R.id.cancelButton;
    public static int commentView = R.id.commentView;
    public static int content_container = R.id.content_container;
    public static int contentPanel = R.id.contentPanel;
    public static int cropButton = R.id.cropButton;
    public static int cropFrame = R.id.cropFrame;
    public static int cropImageView = R.id.cropImageView;
    /**
     * DIVIDER and FIELD use upper-case names for R.id.divider and R.id.field, so searching callers
     * for the resource names will not find uses of these two fields.
     */
    public static int DIVIDER = R.id.divider;
    public static int FIELD = R.id.field;
    public static int iconPreview = R.id.iconPreview;
    public static int imageCaption = R.id.imageCaption;
    public static int imageContainer = R.id.imageContainer;
    public static int keyLabel = R.id.keyLabel;
    public static int magnifyingGlassView = R.id.magnifyingGlassView;
    public static int pauseButton = R.id.pauseButton;
    public static int playButton = R.id.playButton;
    public static int propositionContainer = R.id.propositionContainer;
    public static int propositionImageButton = R.id.propositionImageButton;
    public static int propositionSoundButton = R.id.propositionSoundButton;
    public static int quasatro_abort_test_button = R.id.quasatro_abort_test_button;
    public static int quasatro_close = R.id.quasatro_close;
    public static int quasatro_content_background = R.id.quasatro_content_background;
    public static int quasatro_exit = R.id.quasatro_exit;
    public static int quasatro_rating = R.id.quasatro_rating;
    public static int quasatro_swipe_container = R.id.quasatro_swipe_container;
    public static int quasatro_swipe_label = R.id.quasatro_swipe_label;
    public static int quasatro_swipe_progress = R.id.quasatro_swipe_progress;
    public static int quasatro_test_touch_area = R.id.quasatro_test_touch_area;
    public static int quasatro_time_progress = R.id.quasatro_time_progress;
    /**
     * IntegerRes also has a quasatro_timer field, but that one holds R.layout.quasatro_timer; the
     * two hold ids of different resource types and are not interchangeable.
     */
    public static int quasatro_timer = R.id.quasatro_timer;
    public static int questionImage = R.id.questionImage;
    public static int questionText = R.id.questionText;
    public static int scrollView = R.id.scrollView;
    public static int soundContainer = R.id.soundContainer;
    public static int spinner_hours = R.id.spinner_hours;
    public static int spinner_minutes = R.id.spinner_minutes;
    public static int spinner_seconds = R.id.spinner_seconds;
    public static int stopButton = R.id.stopButton;
    public static int time_picker_root = R.id.time_picker_root;
    /**
     * sortHandle, checkHandle and quasatro_mastery_score come after the alphabetical run above and
     * are out of its order; they still belong to the same R-backed group.
     */
    public static int sortHandle = R.id.sortHandle;
    public static int checkHandle = R.id.checkHandle;
    public static int quasatro_mastery_score = R.id.quasatro_mastery_score;
    // End of named resources.
}
