package app.promise;

import java.util.List;

/**
 * A resettable list of propositions with a listener for per-proposition state changes.
 */
public interface PropositionList extends Resettable {
    void setPropositionStateChangeListener(PropositionStateListener listener);

    void setPropositions(List propositions);

    List getPropositions();

    void refreshPropositions();

    /** Adds an empty proposition to the list. */
    void addProposition();
}
