/*
 * Reports the full list, the changed Qcm.Proposition and an int activity.
 */
package app.promise;

import com.quasatro.core.entities.Qcm;

import java.util.List;

public interface PropositionStateListener {
    void onStateChanged(List all, Qcm.Proposition proposition, int activity);
}
