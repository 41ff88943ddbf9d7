package utils;

import android.text.TextUtils;

/**
 * Null-safe text helpers shared by the screens and dialogs.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence text) {
        return isEmpty(text);
    }

    /**
     * Empty, or only white space.
     */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    /**
     * A time stamp that was never set is 0 or negative (-1 when read back from a bundle without it).
     */
    public static boolean isUnset(long time) {
        return time <= 0;
    }

    public static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    /**
     * The text to put into a message: never null.
     */
    public static String forDisplay(String text) {
        return orEmpty(text);
    }

    public static String trim(String text) {
        return text == null ? null : text.trim();
    }

    public static String trimmed(String text) {
        return trim(text);
    }

    public static int length(CharSequence text) {
        return text == null ? 0 : text.length();
    }

    public static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Line breaks and the white space around them become one space.
     */
    public static String toSingleLine(String text) {
        return text == null ? null : text.replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
    }

    /**
     * A one-line, trimmed label (a shortcut's label); never null.
     */
    public static String toLabel(String text) {
        String label = toSingleLine(text);
        return label == null ? "" : label;
    }

    /**
     * The text escaped for an HTML message (&lt;, &gt;, &amp;, quotes); null gives "".
     */
    public static String escapeHtml(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    /**
     * A title put into an HTML message: one line, escaped.
     */
    public static String sanitize(String text) {
        return escapeHtml(toSingleLine(text));
    }
}
