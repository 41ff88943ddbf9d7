/*
 * Turns the success and failure counts of one exercise into a Rating, reading each rule afresh
 * from the definition's data, with a default when a key is absent. rate is the core; the static
 * factories and DefinitionBuilder write the same keys to produce definitions for common schemes,
 * and equals compares policies by those seven rule values only.
 */
package com.quasatro.core.utils;

import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.interfaces.MarksPolicy;

/**
 * The rating policy of definitions of type {@link #TYPE_NAME}. Its rules, read from the
 * definition data:
 * <ul>
 * <li>marksToAddPerSuccess: marks for each success; when partial success is not allowed, for a
 * fully successful exercise only;</li>
 * <li>marksToDeducePerFailure: marks taken off for each wrong choice, or once for a failed
 * exercise when partial success is not allowed;</li>
 * <li>marksOnEmptyAnswer: the marks of an exercise left without answer;</li>
 * <li>resetMarksOnSuccess: an exercise is worth marksToAddPerSuccess as a whole, not per
 * expected success;</li>
 * <li>cancelMarksOnFailure: any wrong choice cancels the marks of the successes;</li>
 * <li>allowNegativeFinalScore: the final total may go below zero.</li>
 * </ul>
 */
public class SimpleRatingPolicy implements MarksPolicy {
    /**
     * Written as the type of every built definition, with TYPE_VERSION as its version.
     */
    public static final String TYPE_NAME = "simple_rating_policy";
    public static final String TYPE_VERSION = "2.0";

    static final String KEY_MARKS_TO_ADD_PER_SUCCESS = "marksToAddPerSuccess";
    static final String KEY_MARKS_TO_DEDUCE_PER_FAILURE = "marksToDeducePerFailure";
    static final String KEY_MARKS_ON_EMPTY_ANSWER = "marksOnEmptyAnswer";
    static final String KEY_ALLOW_NEGATIVE_FINAL_SCORE = "allowNegativeFinalScore";
    static final String KEY_ALLOW_PARTIAL_SUCCESS = "allowPartialSuccess";
    static final String KEY_RESET_MARKS_ON_SUCCESS = "resetMarksOnSuccess";
    static final String KEY_CANCEL_MARKS_ON_FAILURE = "cancelMarksOnFailure";

    final RatingPolicyDefinition definition;

    public SimpleRatingPolicy(RatingPolicyDefinition definition) {
        this.definition = definition;
    }

    public double getMarksToAddPerSuccess() {
        // The defaults here match those the builder writes, so a definition missing a key rates as
        // one built without setting it.
        return definition.getData().getDouble(KEY_MARKS_TO_ADD_PER_SUCCESS, 1D);
    }

    public double getMarksToDeducePerFailure() {
        return definition.getData().getDouble(KEY_MARKS_TO_DEDUCE_PER_FAILURE, 0D);
    }

    public double getMarksToApplyOnEmptyAnswer() {
        return definition.getData().getDouble(KEY_MARKS_ON_EMPTY_ANSWER, 0D);
    }

    public boolean isAllowPartialSuccess() {
        return definition.getData().getBoolean(KEY_ALLOW_PARTIAL_SUCCESS, true);
    }

    public boolean isResetMarksOnSuccess() {
        return definition.getData().getBoolean(KEY_RESET_MARKS_ON_SUCCESS, false);
    }

    public boolean shouldCancelMarksOnFailure() {
        return definition.getData().getBoolean(KEY_CANCEL_MARKS_ON_FAILURE, false);
    }

    @Override
    public boolean isAllowNegativeFinalScore() {
        return definition.getData().getBoolean(KEY_ALLOW_NEGATIVE_FINAL_SCORE, false);
    }

    /**
     * The version the definition was written with, 1 when it names none.
     */
    public float getTypeVersionNumber() {
        // Any parse failure, including a null version, gives 1; "2.0" gives 2.0.
        try {
            return Float.parseFloat(definition.getTypeVersion());
        } catch (Exception e) {
            return 1f;
        }
    }

    public String getTitle() {
        return definition.getTitle();
    }

    public String getDescription() {
        return definition.getDescription();
    }

    @Override
    public Rating rate(int expectedSuccessCount, int successCount, int failureCount, boolean emptyAnswer) {
        // Worked example, with partial success allowed, no reset, no cancel, 2 marks per success
        // and 0.5 deducted per failure, for 3 expected, 2 successes and 1 failure: units is 3,
        // maximum is 6, marks is 6 * 2 / 3 = 4, and one deduction leaves 3.5.
        double add = getMarksToAddPerSuccess();
        // At least one unit, so an exercise expecting no success still has a maximum and the
        // partial share never divides by zero.
        int units = Math.max(1, expectedSuccessCount);
        boolean total = successCount >= expectedSuccessCount && failureCount == 0;
        // With reset the whole exercise is worth one award of marks, whatever the number of
        // expected successes.
        double maximum = isResetMarksOnSuccess() ? add : add * units;
        double marks;
        if (emptyAnswer) {
            // An empty answer takes the fixed empty-answer marks with no deduction, while the
            // maximum is still reported.
            marks = getMarksToApplyOnEmptyAnswer();
        } else {
            if (total)
                marks = maximum;
            else
                marks = isAllowPartialSuccess() ? maximum * successCount / units : 0;
            if (failureCount > 0 && shouldCancelMarksOnFailure())
                marks = 0;
            // Without partial success a failed exercise is deducted once, however many wrong
            // choices it holds; with it, each wrong choice is deducted.
            int failures = isAllowPartialSuccess() ? failureCount : (total ? 0 : 1);
            // Marks may go below zero here, and the Rating built below keeps negative reached
            // marks by default.
            marks -= failures * getMarksToDeducePerFailure();
        }
        return new Rating(marks, maximum, successCount, expectedSuccessCount, failureCount);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SimpleRatingPolicy)) return false;
        SimpleRatingPolicy p = (SimpleRatingPolicy) o;
        // Compares the seven rule values read from data; title, description and type version play
        // no part.
        return getMarksToAddPerSuccess() == p.getMarksToAddPerSuccess()
                && getMarksToDeducePerFailure() == p.getMarksToDeducePerFailure()
                && getMarksToApplyOnEmptyAnswer() == p.getMarksToApplyOnEmptyAnswer()
                && isAllowPartialSuccess() == p.isAllowPartialSuccess()
                && isResetMarksOnSuccess() == p.isResetMarksOnSuccess()
                && shouldCancelMarksOnFailure() == p.shouldCancelMarksOnFailure()
                && isAllowNegativeFinalScore() == p.isAllowNegativeFinalScore();
    }

    @Override
    public int hashCode() {
        // Built from two of the values equals compares, so equal policies always hash alike.
        return Double.hashCode(getMarksToAddPerSuccess()) * 31 + Double.hashCode(getMarksToDeducePerFailure());
    }

    /**
     * Full success gives the marks, anything else deducts.
     */
    public static RatingPolicyDefinition createDefinitionAllOrMinus(double marksToAdd, double marksToDeduce) {
        // Only a total answer earns the marks; otherwise marks become 0 and a single deduction
        // applies, so with 2 and 1 an exercise scores either 2 or -1.
        return new DefinitionBuilder().setAllowPartialSuccess(false).setResetMarksOnSuccess(true).setCancelMarksOnFailure(true)
                .setMarksToAddPerSuccess(marksToAdd).setMarksToDeducePerfailure(marksToDeduce).build();
    }

    public static RatingPolicyDefinition createDefinitionAllOrNothing(double marksToAdd) {
        return createDefinitionAllOrMinus(marksToAdd, 0);
    }

    public static RatingPolicyDefinition createDefinitionAddPerSuccessAnnulOnFailure(double marksToAdd) {
        return createDefinitionAddPerSuccessAnnulAndDeduceOnFailure(marksToAdd, 0);
    }

    /**
     * Partial marks per success, but any wrong choice zeroes them before each wrong choice
     * deducts; with 1 and 0.5, 3 expected, 2 successes and 1 failure score -0.5.
     */
    public static RatingPolicyDefinition createDefinitionAddPerSuccessAnnulAndDeduceOnFailure(double marksToAdd, double marksToDeduce) {
        return new DefinitionBuilder().setAllowPartialSuccess(true).setCancelMarksOnFailure(true)
                .setMarksToAddPerSuccess(marksToAdd).setMarksToDeducePerfailure(marksToDeduce).build();
    }

    public static RatingPolicyDefinition createDefinitionAddPerSuccessMinusPerFailure(double marksToAdd, double marksToDeduce) {
        // Each success adds and each wrong choice deducts, and the two simply net out.
        return new DefinitionBuilder().setAllowPartialSuccess(true).setCancelMarksOnFailure(false)
                .setMarksToAddPerSuccess(marksToAdd).setMarksToDeducePerfailure(marksToDeduce).build();
    }

    public static RatingPolicyDefinition createDefinitionAddMarksPerSuccess(double marksToAdd) {
        return createDefinitionAddPerSuccessMinusPerFailure(marksToAdd, 0);
    }

    public static class DefinitionBuilder {
        final Bundle data = new Bundle();
        String title;
        String description;

        /**
         * Writes every key with the same default its getter uses, so a built definition holds all
         * seven rules.
         */
        public DefinitionBuilder() {
            setMarksToAddPerSuccess(1D);
            setMarksToDeducePerfailure(0D);
            setMarksOnNoAnswer(0D);
            setAllowPartialSuccess(true);
            setResetMarksOnSuccess(false);
            setCancelMarksOnFailure(false);
            setAllowNegativeFinalScore(false);
        }

        public DefinitionBuilder setMarksToAddPerSuccess(double marks) {
            data.put(KEY_MARKS_TO_ADD_PER_SUCCESS, marks);
            return this;
        }

        public DefinitionBuilder setMarksToDeducePerfailure(double marks) {
            data.put(KEY_MARKS_TO_DEDUCE_PER_FAILURE, marks);
            return this;
        }

        /**
         * Stored under the empty-answer key that getMarksToApplyOnEmptyAnswer reads.
         */
        public DefinitionBuilder setMarksOnNoAnswer(double marks) {
            data.put(KEY_MARKS_ON_EMPTY_ANSWER, marks);
            return this;
        }

        public DefinitionBuilder setAllowPartialSuccess(boolean allow) {
            data.put(KEY_ALLOW_PARTIAL_SUCCESS, allow);
            return this;
        }

        public DefinitionBuilder setResetMarksOnSuccess(boolean reset) {
            data.put(KEY_RESET_MARKS_ON_SUCCESS, reset);
            return this;
        }

        public DefinitionBuilder setCancelMarksOnFailure(boolean cancel) {
            data.put(KEY_CANCEL_MARKS_ON_FAILURE, cancel);
            return this;
        }

        public DefinitionBuilder setAllowNegativeFinalScore(boolean allow) {
            data.put(KEY_ALLOW_NEGATIVE_FINAL_SCORE, allow);
            return this;
        }

        public DefinitionBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DefinitionBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public RatingPolicyDefinition build() {
            // Title and description are applied through the definition's own builder, after it is
            // made with the type name, version and a new Bundle built from the data.
            return new RatingPolicyDefinition(TYPE_NAME, TYPE_VERSION, new Bundle(data)).buildUpon()
                    .setTitle(title).setDescription(description).build();
        }
    }
}
