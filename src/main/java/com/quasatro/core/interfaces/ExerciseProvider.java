package com.quasatro.core.interfaces;

import com.quasatro.core.entities.Exercise;

/**
 * Gives the exercise shown at a page of the running test.
 */
public interface ExerciseProvider {
    Exercise getExercise(int position);
}
