/*
 * Keeps five literal int identifiers, idA to idE, fixed in the source and not read from R.
 */
package app.resources;

// Android resource identifiers.
public abstract class ResIdsBlockJ {
    public static int idA = 2131886080;
    public static int idB = 2131886081;
    public static int idC = 2131886082;
    public static int idD = 2131886085;
    public static int idE = 2131886087;
}
