/*
 * Opens the activity's confirm menu, anchored on the row's value view, when the auto-correction
 * row is clicked. The binder, holder and config kept here are read back by AutoCorrectionCallback
 * through its parent field to apply the choice.
 */
package com.solrozo.qcm.activities;

import app.adapters.PropertyAdapter;

import android.view.View;

import com.quasatro.core.entities.QSummary;

class AutoCorrectionClickListener implements View.OnClickListener {

    final ProjectViewerActivity.SummaryBinder outer;

    final PropertyAdapter.ViewHolder holder;

    final QSummary.Config config;

    AutoCorrectionClickListener(ProjectViewerActivity.SummaryBinder outer, PropertyAdapter.ViewHolder holder, QSummary.Config config) {

        this.outer = outer;
        this.holder = holder;
        this.config = config;
    }

    @Override
    public void onClick(View v) {
        outer.activity.showConfirmMenu(holder.valueView, new AutoCorrectionCallback(this));
    }
}
