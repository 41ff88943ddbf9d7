/*
 * Opens the activity's supports menu on the row's value view. SupportsCallback applies the picked
 * string through this listener's binder.
 */
package com.solrozo.qcm.activities;

import app.adapters.PropertyAdapter;

import android.view.View;

class SupportsClickListener implements View.OnClickListener {

    final ProjectViewerActivity.SummaryBinder outer;

    final PropertyAdapter.ViewHolder holder;

    SupportsClickListener(ProjectViewerActivity.SummaryBinder outer, PropertyAdapter.ViewHolder holder) {

        this.outer = outer;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        outer.activity.showSupportsMenu(holder.valueView, new SupportsCallback(this));
    }
}
