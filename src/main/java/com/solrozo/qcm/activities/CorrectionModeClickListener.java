/*
 * Opens the activity's sort menu on the row's value view when the correction-mode row is clicked.
 * It hands the menu a CorrectionModeCallback, which reads this listener's binder, holder and
 * config to apply the picked mode.
 */
package com.solrozo.qcm.activities;

import app.adapters.PropertyAdapter;

import android.view.View;

import com.quasatro.core.entities.QSummary;

class CorrectionModeClickListener implements View.OnClickListener {

    final ProjectViewerActivity.SummaryBinder outer;

    final PropertyAdapter.ViewHolder holder;

    final QSummary.Config config;

    CorrectionModeClickListener(ProjectViewerActivity.SummaryBinder outer, PropertyAdapter.ViewHolder holder, QSummary.Config config) {

        this.outer = outer;
        this.holder = holder;
        this.config = config;
    }

    @Override
    public void onClick(View v) {
        outer.activity.showSortMenu(holder.valueView, new CorrectionModeCallback(this));
    }
}
