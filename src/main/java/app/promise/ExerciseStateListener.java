/*
 * Is handed the Exercise each time onExerciseChanged is called.
 */
package app.promise;

import com.quasatro.core.entities.Exercise;

public interface ExerciseStateListener {
    void onExerciseChanged(Exercise exercise);
}
