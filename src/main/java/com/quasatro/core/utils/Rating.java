package com.quasatro.core.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks reached against the marks a full answer gives, with the success counts behind them.
 * An exercise's rating keeps negative marks so that a test total can add them up; the test
 * total clamps at zero unless its policy allows a negative final score.
 */
public class Rating {
    double reachedMarks;
    double maximumMarks;
    int successCount;
    int expectedSuccessCount;
    int failureCount;
    boolean allowNegativeReachedScore = true;

    public Rating(double reachedMarks, double maximumMarks, int successCount, int expectedSuccessCount, int failureCount) {
        this.reachedMarks = reachedMarks;
        this.maximumMarks = maximumMarks;
        this.successCount = successCount;
        this.expectedSuccessCount = expectedSuccessCount;
        this.failureCount = failureCount;
    }

    public double getReachedMarks() {
        return allowNegativeReachedScore ? reachedMarks : Math.max(0, reachedMarks);
    }

    public double getMaximumMarks() {
        return maximumMarks;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getExpectedSuccessCount() {
        return expectedSuccessCount;
    }

    public Rating appendMarks(double marks) {
        reachedMarks += marks;
        return this;
    }

    /**
     * Adds another rating's marks, maximum and counts to this one.
     */
    public Rating append(Rating rating) {
        reachedMarks += rating.reachedMarks;
        maximumMarks += rating.maximumMarks;
        successCount += rating.successCount;
        expectedSuccessCount += rating.expectedSuccessCount;
        failureCount += rating.failureCount;
        return this;
    }

    public Rating setAllowNegativeReachedScore(boolean allowNegativeReachedScore) {
        this.allowNegativeReachedScore = allowNegativeReachedScore;
        return this;
    }

    /**
     * True when every expected success was reached without a wrong choice.
     */
    public boolean isTotal() {
        return successCount >= expectedSuccessCount && failureCount == 0;
    }

    /**
     * The share of the maximum reached: 1 for a full score, 0 when there is no maximum.
     */
    public double eval() {
        return maximumMarks > 0 ? getReachedMarks() / maximumMarks : 0;
    }

    /**
     * A copy to build on, for example to append marks to.
     */
    public Rating buildUpon() {
        return new Rating(reachedMarks, maximumMarks, successCount, expectedSuccessCount, failureCount)
                .setAllowNegativeReachedScore(allowNegativeReachedScore);
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("reached", reachedMarks).put("maximum", maximumMarks)
                .put("success", successCount).put("expected", expectedSuccessCount)
                .put("failure", failureCount).put("allowNegative", allowNegativeReachedScore);
    }

    public static Rating fromJson(JSONObject json) {
        return new Rating(json.optDouble("reached", 0), json.optDouble("maximum", 0), json.optInt("success"),
                json.optInt("expected"), json.optInt("failure"))
                .setAllowNegativeReachedScore(json.optBoolean("allowNegative", true));
    }
}
