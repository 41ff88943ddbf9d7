package resources;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class Plurals {
    public static int days = R.plurals.days;
    public static int daysLeft = R.plurals.daysLeft;
    public static int hours = R.plurals.hours;
    public static int hoursLeft = R.plurals.hoursLeft;
    public static int minutes = R.plurals.minutes;
    public static int minutesLeft = R.plurals.minutesLeft;
    public static int packages_count = R.plurals.packages_count;
    public static int points = R.plurals.points;
}
