/*
 * Completes a QuestionnaireLoadTask at the pager's first page selection after loading, detaching
 * itself in that same call so later selections cannot complete it again.
 */
package com.android.qmaker.creator.activities;

import androidx.viewpager.widget.ViewPager;

class InitialPageListener implements ViewPager.OnPageChangeListener {
    final QuestionnaireLoadTask loadTask;
    InitialPageListener(QuestionnaireLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    @Override
    public void onPageSelected(int position) {
        loadTask.activity.pager.removeOnPageChangeListener(this);
        loadTask.setSuccess();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
