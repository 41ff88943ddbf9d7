package utils;

import android.graphics.Bitmap;

/**
 * Number checks and conversions of typed or stored text.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * Text that reads as a decimal number ("12", "-0.5", "1e5"); null and blank text do not.
     */
    public static boolean isNumeric(String text) {
        if (text == null || text.trim().isEmpty())
            return false;
        try {
            Double.parseDouble(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isNumber(String text) {
        return isNumeric(text);
    }

    public static int toInt(Object value) {
        return toInt(value, 0);
    }

    /**
     * The value as an int; defaultValue when it is null or no number.
     */
    public static int toInt(Object value, int defaultValue) {
        if (value instanceof Number)
            return ((Number) value).intValue();
        if (value != null && isNumeric(value.toString()))
            return (int) Double.parseDouble(value.toString().trim());
        return defaultValue;
    }

    public static int parseInt(String text) {
        return toInt(text, 0);
    }

    public static double parseDouble(String text) {
        return isNumeric(text) ? Double.parseDouble(text.trim()) : 0d;
    }

    /**
     * A whole value without decimals ("12"), otherwise at most two decimals ("12.5").
     */
    public static String format(double value) {
        return IconUtils.format(value);
    }

    /**
     * No bitmap, a recycled one, or one without pixels.
     */
    public static boolean isEmpty(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0;
    }
}
