/*
 * Opens the confirm menu on the random-choice row. RandomChoiceCallback applies the flag and,
 * through this listener's binder, adds or removes the max-random row at index 2 of the property
 * list.
 */
package com.solrozo.qcm.activities;

import app.adapters.PropertyAdapter;

import android.view.View;

import com.quasatro.core.entities.QSummary;

class RandomChoiceClickListener implements View.OnClickListener {

    final ProjectViewerActivity.SummaryBinder outer;

    final PropertyAdapter.ViewHolder holder;

    final QSummary.Config config;

    RandomChoiceClickListener(ProjectViewerActivity.SummaryBinder outer, PropertyAdapter.ViewHolder holder, QSummary.Config config) {

        this.outer = outer;
        this.holder = holder;
        this.config = config;
    }

    @Override
    public void onClick(View v) {
        outer.activity.showConfirmMenu(holder.valueView, new RandomChoiceCallback(this));
    }
}
