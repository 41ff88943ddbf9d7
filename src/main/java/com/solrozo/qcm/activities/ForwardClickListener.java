/*
 * Makes a click on a summary row act as a click on that row's action button. It finds the button
 * inside the holder's root view and calls performClick, so the button's own listener runs.
 */
package com.solrozo.qcm.activities;

import app.adapters.PropertyAdapter;

import android.view.View;

import app.resources.ResIdsBlockF;

class ForwardClickListener implements View.OnClickListener {

    final ProjectViewerActivity.SummaryBinder outer;

    final PropertyAdapter.ViewHolder holder;

    ForwardClickListener(ProjectViewerActivity.SummaryBinder outer, PropertyAdapter.ViewHolder holder) {

        this.outer = outer;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {

        // forward the click to the row's action view
        holder.rootView
                .findViewById(ResIdsBlockF.row_action_button)
                .performClick();
    }
}
