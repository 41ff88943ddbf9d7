package app.filter;

import com.quasatro.core.entities.RatingPolicyDefinition;

/**
 * A store of rating (scoring) policies that tells which of its policies are premium ones: the
 * premium session (ProjectViewerEventHandler) badges and prices only the policies it accepts.
 */
public interface RatingPolicyFilter {
    boolean accepts(RatingPolicyDefinition policy);
}
