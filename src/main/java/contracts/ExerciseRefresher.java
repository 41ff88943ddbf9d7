package contracts;

import com.quasatro.core.entities.Exercise;

/**
 * The player screen as its pages and dialogs drive it: show an exercise's new state, go to a
 * page, ask for the end of the test (the score).
 */
public interface ExerciseRefresher {
    void updateExercise(Exercise exercise);

    void selectPage(int pageIndex);

    /**
     * @return true when the score is shown
     */
    boolean requestFinish();
}
