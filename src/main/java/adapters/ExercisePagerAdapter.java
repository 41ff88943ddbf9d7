package adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Test;

import app.exercise.ui.ExerciseFragment;

/**
 * The pages of a test: one exercise page per exercise, drawn with the page layout given.
 */
public class ExercisePagerAdapter extends FragmentPagerAdapter {
    protected final Test test;
    final FragmentManager fragmentManager;
    final SparseArray<ExerciseFragment> pages = new SparseArray<>();
    protected int layoutResId;

    public ExercisePagerAdapter(Test test, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.test = test;
        this.fragmentManager = fragmentManager;
    }

    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /**
     * Whether the questions' smart input is on unless a question says otherwise.
     */
    protected boolean isSmartChoiceEnabled() {
        QSummary.Config config = test.getQuestionnaire() != null ? test.getQuestionnaire().getConfig() : null;
        return config != null && config.isSmartChoiceEnable();
    }

    protected ExerciseFragment createPage(int position) {
        return ExerciseFragment.newInstance(position, isSmartChoiceEnabled(), layoutResId > 0 ? layoutResId : null);
    }

    @Override
    public Fragment getItem(int position) {
        return createPage(position);
    }

    @Override
    public int getCount() {
        return test != null ? test.getExerciseCount() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object page = super.instantiateItem(container, position);
        if (page instanceof ExerciseFragment)
            pages.put(position, (ExerciseFragment) page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        pages.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The page shown for the exercise, null when it is not attached (too far from the current
     * one).
     */
    public ExerciseFragment getPage(int position) {
        return pages.get(position);
    }

    /**
     * Drops every page from the pager, then gives the pager this adapter again: the pages are made
     * anew from the exercises as they are now.
     */
    public void detachFrom(ViewPager pager) {
        SparseArray<ExerciseFragment> shown = pages.clone();
        pager.setAdapter(null);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < shown.size(); i++)
            transaction.remove(shown.valueAt(i));
        pages.clear();
        transaction.commitNowAllowingStateLoss();
        pager.setAdapter(this);
    }
}
