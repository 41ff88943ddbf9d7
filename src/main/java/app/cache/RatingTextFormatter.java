/*
 * Builds a one-line localized description of a SimpleRatingPolicy by joining space-separated
 * sentences. They say what a correct answer adds, what a wrong answer deducts or cancels, what an
 * empty answer applies, and whether the final score may go below zero.
 */
package app.cache;

import android.content.Context;

import com.quasatro.core.utils.SimpleRatingPolicy;

import resources.Strings;
import utils.NumberUtils;

public abstract class RatingTextFormatter {
    private static String formatMarks(Context context, double marks) {
        // Plural only when the magnitude exceeds 1: 1 and -1 are singular, 1.5 and -2 are plural.
        return context.getString(Math.abs(marks) > 1 ? Strings.MARKS_PLURAL : Strings.MARK_SINGULAR, NumberUtils.format(marks));
    }

    public static String describePolicy(Context context, SimpleRatingPolicy policy) {
        String description = "";
        if (policy.isAllowPartialSuccess()) {
            description += context.getString(Strings.PARTIAL_ADD_MARKS, formatMarks(context, policy.getMarksToAddPerSuccess()));

            // With partial success, the deduction sentence depends on cancelling. When failures
            // cancel marks, a sentence is added even for a deduction of 0. Without cancelling,
            // nothing is added unless something is deducted.
            if (policy.shouldCancelMarksOnFailure()) {
                if (policy.getMarksToDeducePerFailure() > 0)
                    description += " " + context.getString(Strings.PARTIAL_DEDUCT_MARKS, formatMarks(context, policy.getMarksToDeducePerFailure()));
                else
                    description += " " + context.getString(Strings.PARTIAL_NO_DEDUCTION);
            } else if (policy.getMarksToDeducePerFailure() > 0) {
                description += " " + context.getString(Strings.PARTIAL_DEDUCT_NO_CANCEL, formatMarks(context, policy.getMarksToDeducePerFailure()));
            }
        } else {
            description += context.getString(Strings.ADD_MARKS, formatMarks(context, policy.getMarksToAddPerSuccess()));

            if (policy.getMarksToDeducePerFailure() > 0)
                description += " " + context.getString(Strings.DEDUCT_MARKS, formatMarks(context, policy.getMarksToDeducePerFailure()));
            else
                description += " " + context.getString(Strings.NO_DEDUCTION);
        }

        if (policy.getMarksToApplyOnEmptyAnswer() != 0) {
            // Only a positive amount gets a "+" prefix; a negative amount is passed to formatMarks
            // as it is.
            description += " " + context.getString(Strings.EMPTY_ANSWER_MARKS, (policy.getMarksToApplyOnEmptyAnswer() > 0 ? "+" : "") + formatMarks(context, policy.getMarksToApplyOnEmptyAnswer()));
        }

        // The negative-score note appears only when something can lower the score: a negative
        // empty-answer amount or a deduction per failure.
        if (policy.isAllowNegativeFinalScore() && (policy.getMarksToApplyOnEmptyAnswer() < 0 || policy.getMarksToDeducePerFailure() > 0)) {
            description += " " + context.getString(Strings.NEGATIVE_FINAL_SCORE);
        }
        return description;
    }
}
