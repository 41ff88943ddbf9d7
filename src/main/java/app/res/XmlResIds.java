/*
 * Holds one integer ID in a public, non-final static field.
 */
package app.res;

public abstract class XmlResIds {

    public static int xml1 = 2131886087;
}
