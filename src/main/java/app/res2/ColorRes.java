/*
 * Holds color resource ids as public static int fields: four literal numbers and a group copied
 * from R.color when the class initializes. The fields are ids, not ARGB colors, so getting a color
 * from one takes a resource lookup.
 */
package app.res2;

import com.quasatro.quizzer.core.R;

public abstract class ColorRes
{
	public static int idPrimary = 2131099711;
	public static int idSecondary = 2131099777;
	public static int idAccent = 2131100432;
	public static int idDivider = 2131100433;

    // Named resources read by callers: values from aapt's R.
    public static int answerFailure = R.color.answerFailure;
    public static int answerMissing = R.color.answerMissing;
    public static int answerSuccess = R.color.answerSuccess;
    public static int failure = R.color.failure;
    /**
     * FAILURE and failure both read R.color.failure, so they start out with the same value.
     */
    public static int FAILURE = R.color.failure;
    /**
     * FULL_SUCCESS reads R.color.full_success while fullSuccess reads R.color.fullSuccess, so they
     * are two different resources; PARTIAL_SUCCESS and partialSuccess differ in the same way.
     */
    public static int FULL_SUCCESS = R.color.full_success;
    public static int fullSuccess = R.color.fullSuccess;
    public static int indicatorText = R.color.indicatorText;
    public static int neutral = R.color.neutral;
    public static int PARTIAL_SUCCESS = R.color.partial_success;
    public static int partialSuccess = R.color.partialSuccess;
    public static int WARNING = R.color.warning;
    public static int colorSuccess = R.color.colorSuccess;
    public static int colorFailure = R.color.colorFailure;
    public static int colorAccent = R.color.colorAccent;
    public static int colorText = R.color.colorText;
    // End of named resources.
}
