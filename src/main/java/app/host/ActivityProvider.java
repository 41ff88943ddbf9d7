package app.host;

import com.android.qmaker.exercise.activities.ExerciseActivity;

/**
 * The player screen as its pages see it: the play settings it runs with.
 */
public interface ActivityProvider {
    ExerciseActivity.ExerciseSettings getSettings();
}
