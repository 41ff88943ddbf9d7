package com.quasatro.core.interfaces;

import com.quasatro.core.utils.Rating;

/**
 * Turns the outcome of one exercise into marks.
 */
public interface RatingPolicy {

    boolean isAllowNegativeFinalScore();

    /**
     * @param expectedSuccessCount the successes a full answer reaches
     * @param successCount         the successes the answer reached
     * @param failureCount         the wrong choices the answer holds
     * @param emptyAnswer          true when nothing was answered
     * @return the rating of the exercise; its reached marks may be negative
     */
    Rating rate(int expectedSuccessCount, int successCount, int failureCount, boolean emptyAnswer);
}
