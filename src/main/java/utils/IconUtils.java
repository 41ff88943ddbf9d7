package utils;

import android.text.Html;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Conversions of loosely typed values (icons given as resource ids or sources, numbers held as
 * text or boxed values) and the small text shaping the screens share.
 */
public final class IconUtils {

    private IconUtils() {
    }

    // ---- numbers from loosely typed values: null, blank or unparsable text give 0 ----

    public static double toDouble(Object value) {
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        if (value == null)
            return 0;
        String text = value.toString().trim().replace(',', '.');
        if (text.isEmpty())
            return 0;
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long toLong(Object value) {
        if (value instanceof Number)
            return ((Number) value).longValue();
        if (value != null) {
            try {
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                // a decimal text keeps its whole part
            }
        }
        return (long) toDouble(value);
    }

    public static int toInt(Object value) {
        return (int) toLong(value);
    }

    public static int parseInt(String text) {
        return toInt(text);
    }

    public static double parseDouble(String text) {
        return toDouble(text);
    }

    public static double toNumber(String text) {
        return toDouble(text);
    }

    /** A 1-based page number typed by the user. */
    public static int parsePageNumber(String text) {
        return toInt(text);
    }

    /** The position held by a link's text. */
    public static int parseIndex(String text) {
        return toInt(text);
    }

    public static int toCount(Object value) {
        return toInt(value);
    }

    /**
     * true for Boolean.TRUE, the text "true" (any case), and a number other than 0.
     */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        if (value == null)
            return false;
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || (!text.isEmpty() && TextUtils.isDigitsOnly(text) && toLong(text) != 0);
    }

    // ---- icons: a numeric icon is a drawable resource id; anything else is an image source ----

    public static int toIconRes(Object icon) {
        return toInt(icon);
    }

    public static int toIconResource(Object icon) {
        return toInt(icon);
    }

    public static int resolveResId(Object icon) {
        return toInt(icon);
    }

    /**
     * The image source an icon names (a URI or path as text); other objects (Drawable, Bitmap) are
     * passed on as they are.
     */
    public static Object toIconSource(Object icon) {
        return icon instanceof CharSequence ? icon.toString() : icon;
    }

    public static Object resolveIcon(Object icon) {
        return toIconSource(icon);
    }

    public static Object toIconDrawable(Object icon) {
        return toIconSource(icon);
    }

    // ---- numbers to text ----

    /**
     * A whole value without decimals ("12"), otherwise at most two decimals ("12.5", "0.33").
     */
    public static String format(Number value) {
        if (value == null)
            return "0";
        BigDecimal number = new BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        return number.scale() <= 0 ? number.toBigInteger().toString() : number.toPlainString();
    }

    public static String format(double value) {
        return format(Double.valueOf(value));
    }

    /**
     * The amount rounded to two decimals.
     */
    public static Double wrap(double value) {
        return new BigDecimal(Double.toString(value)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static String formatPoints(double points) {
        return format(points);
    }

    public static String numberToIcon(int number) {
        return String.valueOf(number);
    }

    public static String padTwoDigits(int number) {
        return String.format(Locale.US, "%02d", number);
    }

    // ---- text ----

    public static String orDefault(String text, String defaultText) {
        return text == null ? defaultText : text;
    }

    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text))
            return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Trimmed, each run of white space made one space, first letter in upper case.
     */
    public static String normalize(String text) {
        if (text == null)
            return null;
        return capitalize(text.trim().replaceAll("\\s+", " "));
    }

    public static String formatTitle(String title) {
        return normalize(title);
    }

    /**
     * At most max characters; a cut text ends with "…".
     */
    public static String truncate(String text, int max) {
        return truncate(text, max, "…");
    }

    /**
     * At most max characters, followed by ellipsis (when not null) if the text was cut.
     */
    public static String truncate(String text, int max, String ellipsis) {
        if (text == null || text.length() <= max)
            return text;
        return text.substring(0, max) + (ellipsis == null ? "" : ellipsis);
    }

    public static String shorten(String text, int max) {
        return truncate(text, max);
    }

    public static String ensureEndsWith(String text, String suffix) {
        if (text == null || suffix == null || text.endsWith(suffix))
            return text;
        return text + suffix;
    }

    public static String appendSuffix(String text, String suffix) {
        return ensureEndsWith(text, suffix);
    }

    public static String concat(String first, String second) {
        return (first == null ? "" : first) + (second == null ? "" : second);
    }

    public static String joinText(String first, String second) {
        return concat(first, second);
    }

    /**
     * The lines of text (a list written one item a line) joined with separator.
     */
    public static String join(String text, String separator) {
        if (text == null)
            return "";
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\\s*[\\r\\n]+\\s*")) {
            if (line.trim().isEmpty())
                continue;
            if (out.length() > 0)
                out.append(separator);
            out.append(line.trim());
        }
        return out.toString();
    }

    /**
     * The first letters of the first two words, in upper case ("Jane doe" gives "JD").
     */
    public static String getInitials(String name) {
        if (name == null)
            return "";
        StringBuilder out = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && out.length() < 2)
                out.append(Character.toUpperCase(word.charAt(0)));
        }
        return out.toString();
    }

    /**
     * The text of an HTML fragment, or defaultText when there is none.
     */
    public static String toPlainText(String html, String defaultText) {
        if (TextUtils.isEmpty(html))
            return defaultText;
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    // ---- file names ----

    /**
     * The characters a file name cannot hold (/ \ : * ? " < > | and controls) become "_".
     */
    public static String sanitize(String name) {
        if (name == null)
            return null;
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    public static String sanitizeFileName(String name) {
        return sanitize(name);
    }

    public static String toFileName(String name) {
        return sanitize(name);
    }
}
