package contracts;

import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Exercise;

import java.util.List;

import app.host.ActivityProvider;
import app.host.ThemeProvider;

/**
 * The player screen as the source of its pages: the exercises of the running test, its test
 * manager, and the settings and style the pages are drawn with.
 */
public interface ExerciseSource extends ActivityProvider, ThemeProvider {
    List<Exercise> getExercises();

    TestManager getTestManager();
}
