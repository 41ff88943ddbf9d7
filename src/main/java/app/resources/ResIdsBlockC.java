package app.resources;

// Android resource identifiers.
public abstract class ResIdsBlockC {
    /**
     * Every entry here has type byte 0x06. For example, 2131099692 is 0x7F06002C and idL,
     * 2131100461, is 0x7F06032D.
     */
    public static int idA = 2131099692;
    public static int idB = 2131099711;
    public static int idC = 2131099727;
    public static int idD = 2131099785;
    public static int idE = 2131099786;
    public static int idF = 2131100419;
    public static int idG = 2131100420;
    public static int idH = 2131100431;
    public static int idI = 2131100432;
    public static int idJ = 2131100433;
    public static int idK = 2131100451;
    public static int idL = 2131100461;
}
