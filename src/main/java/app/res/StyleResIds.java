/*
 * Holds one integer ID in a public, non-final static field.
 */
package app.res;

public abstract class StyleResIds {

    public static int style1 = 2132017613;
}
