/*
 * Null-safe emptiness test shared by any character sequence type.
 */
package app.common;

/**
 * Null-or-empty check for texts.
 */
public final class StringChecks {
    private StringChecks() {
    }

    public static boolean isEmpty(CharSequence text) {
        // A single space counts as not empty here.
        return text == null || text.length() == 0;
    }
}
