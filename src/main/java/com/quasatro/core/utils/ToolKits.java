package com.quasatro.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Small helpers for ids, dates, durations and text.
 */
public final class ToolKits {
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private ToolKits() {
    }

    /** A new unique id. */
    public static String generateID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A new unique id, salted with the seed (a device id, a context...). */
    public static String generateID(Object seed) {
        String id = generateID();
        if (seed == null) return id;
        return Integer.toHexString(String.valueOf(seed).hashCode()) + id.substring(8);
    }

    /** A duration in millis as "mm:ss", or "h:mm:ss" from one hour. */
    public static String timeToString(long millis) {
        long total = Math.max(0, millis) / 1000;
        long hours = total / 3600, minutes = (total % 3600) / 60, seconds = total % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public static String dateTimeFormatted(long timeMillis) {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date(timeMillis));
    }

    public static String dateTimeFormatted(Date date) {
        return date == null ? null : dateTimeFormatted(date.getTime());
    }

    public static String dateNowFormatted() {
        return dateTimeFormatted(System.currentTimeMillis());
    }

    /** The date the text holds in the given format; null when absent or unreadable. */
    public static Date parseDate(String text, String format) {
        if (text == null || format == null) return null;
        try {
            return new SimpleDateFormat(format, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String beginByUpperCase(String text) {
        if (text == null || text.isEmpty()) return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /** The text trimmed, begun by an upper case letter and ended by the given end mark. */
    public static String toSentence(String text, String end) {
        if (text == null) return null;
        String sentence = beginByUpperCase(text.trim());
        if (end != null && !end.isEmpty() && !sentence.isEmpty() && !sentence.endsWith(end)
                && !sentence.matches("(?s).*[.!?]$"))
            sentence += end;
        return sentence;
    }

    static long[] splitTime(long millis) {
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        return new long[]{days, hours, minutes, seconds};
    }

    /**
     * A duration as a table of 5 rows (milliseconds, days, hours, minutes, seconds): column 0 holds
     * the unit's length in milliseconds, column 1 the count of it (TimePickerDialog reads rows 2-4).
     */
    public static app.math.Matrix getMatrixFromTime(long millis) {
        long[] parts = splitTime(millis);
        int[] units = {1, 86400000, 3600000, 60000, 1000};
        app.math.Matrix matrix = new app.math.Matrix(5, 2);
        for (int row = 0; row < 5; row++) {
            matrix.set(row, 0, units[row]);
            matrix.set(row, 1, (int) (row == 0 ? millis % 1000 : parts[row - 1]));
        }
        return matrix;
    }
}
