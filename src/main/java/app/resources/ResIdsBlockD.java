package app.resources;

// Android resource identifiers.
public abstract class ResIdsBlockD {
    /**
     * 2131165271 is 0x7F070057, entry 0x57 of type 0x07. These fields are static but not final, so
     * callers read them at run time instead of inlining a copy.
     */
    public static int idA = 2131165271;
    public static int idB = 2131165347;
    public static int idC = 2131165348;
    public static int idD = 2131165350;
    public static int idE = 2131165351;
    public static int idF = 2131165379;
    public static int idG = 2131166019;
    public static int idH = 2131166023;
    public static int idI = 2131166024;
    public static int idJ = 2131166025;
    public static int idK = 2131166046;
    public static int idL = 2131166048;
    public static int idM = 2131166049;
    public static int idN = 2131166051;
    public static int idO = 2131166058;
    public static int idP = 2131166060;
    public static int idQ = 2131166063;
    public static int idR = 2131166064;
    public static int idS = 2131166065;
    public static int idT = 2131166066;
    public static int idU = 2131166067;
    public static int idV = 2131166068;
}
