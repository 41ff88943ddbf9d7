/*
 * Keeps resource identifiers in public static int fields: twenty-one literal fields, idA to idU,
 * then nine fields that each copy one R.menu entry when the class is initialized. No field is
 * final, so a reassignment by any class is seen by every reader.
 */
package app.resources;

import com.quasatro.quizzer.core.R;

// Android resource identifiers.
public abstract class ResIdsBlockH {
    /**
     * These literals are fixed in the source and not read from R. They rise from 2131623940 for
     * idA to 2131623975 for idU.
     */
    public static int idA = 2131623940;
    public static int idB = 2131623941;
    public static int idC = 2131623942;
    public static int idD = 2131623943;
    public static int idE = 2131623944;
    public static int idF = 2131623945;
    public static int idG = 2131623946;
    public static int idH = 2131623948;
    public static int idI = 2131623959;
    public static int idJ = 2131623960;
    public static int idK = 2131623961;
    public static int idL = 2131623963;
    public static int idM = 2131623964;
    public static int idN = 2131623966;
    public static int idO = 2131623967;
    public static int idP = 2131623968;
    public static int idQ = 2131623969;
    public static int idR = 2131623971;
    public static int idS = 2131623973;
    public static int idT = 2131623974;
    public static int idU = 2131623975;

    // Named resources read by callers: values from aapt's R.
    public static int confirm = R.menu.confirm;
    public static int contributor = R.menu.contributor;
    public static int editor_modes = R.menu.editor_modes;
    public static int icon_sources = R.menu.icon_sources;
    /**
     * menu_home and menu_project_item keep the menu prefix of their R names, unlike the other
     * seven menu fields.
     */
    public static int menu_home = R.menu.menu_home;
    public static int menu_project_item = R.menu.menu_project_item;
    public static int project_viewer = R.menu.project_viewer;
    public static int questions = R.menu.questions;
    public static int supports = R.menu.supports;
    // End of named resources.
}
