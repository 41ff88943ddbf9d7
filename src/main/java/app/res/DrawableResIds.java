package app.res;

/**
 * Each field is a plain static int, so callers get whatever value the field holds when they read
 * it, not a value fixed at compile time.
 */
public abstract class DrawableResIds {

    public static int drawable1 = 2131231215;
    public static int drawable2 = 2131231216;
    public static int drawable3 = 2131231217;
    public static int drawable4 = 2131231248;
    public static int drawable5 = 2131231250;
    public static int drawable6 = 2131231256;
    public static int drawable7 = 2131231257;
    public static int drawable8 = 2131231258;
    public static int drawable9 = 2131231263;
    public static int drawable10 = 2131231264;
    public static int drawable11 = 2131231265;
    public static int drawable12 = 2131231266;
    public static int drawable13 = 2131231267;
    public static int drawable14 = 2131231268;
    public static int drawable15 = 2131231271;
    public static int drawable16 = 2131231311;
    /**
     * The values below this point are lower than those above, so field number order does not
     * follow value order; do not assume either order when searching.
     */
    public static int drawable17 = 2131230890;
    public static int drawable18 = 2131230916;
    public static int drawable19 = 2131230918;
    public static int drawable20 = 2131230919;
    public static int drawable21 = 2131230967;
    public static int drawable22 = 2131230989;
    public static int drawable23 = 2131231015;
    public static int drawable24 = 2131231018;
    public static int drawable25 = 2131231025;
    public static int drawable26 = 2131231027;
    public static int drawable27 = 2131231033;
    public static int drawable28 = 2131231049;
    public static int drawable29 = 2131231052;
    public static int drawable30 = 2131231053;
    public static int drawable31 = 2131231059;
    public static int drawable32 = 2131231060;
    public static int drawable33 = 2131231083;
    public static int drawable34 = 2131231098;
    public static int drawable35 = 2131231106;
    public static int drawable36 = 2131231107;
    public static int drawable37 = 2131231159;
    public static int drawable38 = 2131231174;
    public static int drawable39 = 2131231175;
    public static int drawable40 = 2131231176;
    public static int drawable41 = 2131231184;
    public static int drawable42 = 2131231186;
}
