package app.res2;

/**
 * Animation resource ids; they must match the packaged resource table.
 */
public abstract class AnimRes
{
    public static int abc_grow_fade_in_from_bottom = 2131623939;
    public static int abc_fade_out = 2131623976;
}
