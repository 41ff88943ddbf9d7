package app.res;

/**
 * Static holder of non-final int fields, like the other classes in this package; the abstract
 * modifier only blocks direct instantiation.
 */
public abstract class DimenResIds {

    public static int dimen1 = 2131165344;
    public static int dimen2 = 2131166074;
    public static int dimen3 = 2131166075;
    public static int dimen4 = 2131166078;
}
