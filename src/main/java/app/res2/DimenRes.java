package app.res2;

/**
 * Dimension resource id; it must match the packaged resource table.
 */
public abstract class DimenRes
{
    public static int adjustedActionBarSize = 2131165361;
}
