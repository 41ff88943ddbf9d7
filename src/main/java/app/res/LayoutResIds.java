package app.res;

/**
 * Non-final static ints: reading any field triggers class initialization on first use, and a
 * reassignment is seen by all later readers.
 */
public abstract class LayoutResIds {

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
}
