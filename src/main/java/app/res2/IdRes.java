package app.res2;

/**
 * View id resource ids used to look up views in layouts. Every value must equal the id in the
 * packaged resource table, otherwise a lookup returns no view or a different one. The fields are
 * static and not final, so any class can reassign them; every caller then sees the new value.
 */
public abstract class IdRes
{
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
    public static int pause = 2131297312;
    public static int textContainer = 2131297313;
    public static int message = 2131297317;
}
