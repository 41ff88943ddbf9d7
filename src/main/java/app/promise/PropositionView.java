/*
 * A Resettable view that also takes a default color for proposition text.
 */
package app.promise;

public interface PropositionView extends Resettable{
    void setPropositionTextDefaultColor(int color);
}
