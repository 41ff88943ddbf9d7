package app.resources;

import com.quasatro.quizzer.core.R;

// Android resource identifiers.
public abstract class ResIdsBlockI {
    /**
     * 2131820545 is 0x7F110001, and idK, 2131820557, is entry 0x0D of the same type.
     */
    public static int idA = 2131820545;
    public static int idB = 2131820547;
    public static int idC = 2131820549;
    public static int idD = 2131820550;
    public static int idE = 2131820551;
    public static int idF = 2131820552;
    public static int idG = 2131820553;
    public static int idH = 2131820554;
    public static int idI = 2131820555;
    public static int idJ = 2131820556;
    public static int idK = 2131820557;

    // Named resources read by callers: values from aapt's R.
    public static int item_count = R.plurals.item_count;
    public static int points_spent = R.plurals.points_spent;
    public static int trial_days = R.plurals.trial_days;
    // End of named resources.
}
