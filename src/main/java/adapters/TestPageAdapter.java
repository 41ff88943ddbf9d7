package adapters;

import androidx.fragment.app.FragmentManager;

import com.quasatro.core.entities.Test;

import app.exercise.ui.ExerciseFragment;
import app.exercise.ui.QuizPageFragment;

/**
 * The pages of a timed quiz: one quiz page per exercise.
 */
public class TestPageAdapter extends ExercisePagerAdapter {

    public TestPageAdapter(Test test, FragmentManager fragmentManager) {
        super(test, fragmentManager);
    }

    @Override
    protected ExerciseFragment createPage(int position) {
        return QuizPageFragment.newInstanceWithLayout(position, isSmartChoiceEnabled(), layoutResId > 0 ? layoutResId : null);
    }
}
