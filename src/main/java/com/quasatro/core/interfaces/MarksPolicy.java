package com.quasatro.core.interfaces;

import com.quasatro.core.utils.SimpleRatingPolicy;

/**
 * The legacy marks policies, named by {@link MarksPolicyDefinition}. Each one rates as the
 * matching {@link SimpleRatingPolicy} with one mark per success and one per failure.
 */
public interface MarksPolicy extends RatingPolicy {
    MarksPolicy SUCCESS_PLUS__ANNUL_ON_ERROR = new SimpleRatingPolicy(SimpleRatingPolicy.createDefinitionAddPerSuccessAnnulOnFailure(1D));
    MarksPolicy SUCCESS_PLUS__MINUS_ON_ERROR = new SimpleRatingPolicy(SimpleRatingPolicy.createDefinitionAddPerSuccessMinusPerFailure(1D, 1D));
    MarksPolicy SUCCESS_PLUS__FAIL_ANNUL_AND_MINUS = new SimpleRatingPolicy(SimpleRatingPolicy.createDefinitionAddPerSuccessAnnulAndDeduceOnFailure(1D, 1D));
    MarksPolicy ALL_OR_NOTHING = new SimpleRatingPolicy(SimpleRatingPolicy.createDefinitionAllOrNothing(1D));
    MarksPolicy ALL_OR_MINUS = new SimpleRatingPolicy(SimpleRatingPolicy.createDefinitionAllOrMinus(1D, 1D));
    MarksPolicy ONE_PER_SUCCESS = new SimpleRatingPolicy(SimpleRatingPolicy.createDefinitionAddMarksPerSuccess(1D));
}
