package app.res2;

/**
 * Colour resource ids. These must match the app's packaged resource table, or the wrong resource
 * loads or Resources.NotFoundException is thrown.
 */
public abstract class ColorRes
{
	public static int idPrimary = 2131099711;
	public static int idSecondary = 2131099777;
	public static int idAccent = 2131100432;
	public static int idDivider = 2131100433;
}
