/*
 * Holds two integer IDs in public, non-final static fields.
 */
package app.res;

public abstract class AnimatorResIds {

    public static int animator1 = 2131820544;
    public static int animator2 = 2131820546;
}
