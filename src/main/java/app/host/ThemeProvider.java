package app.host;

import com.android.qmaker.exercise.activities.ExerciseActivity;

/**
 * The player screen as its pages see it: the style the pages are drawn with.
 */
public interface ThemeProvider {
    ExerciseActivity.ThemeStyle getThemeStyle();
}
