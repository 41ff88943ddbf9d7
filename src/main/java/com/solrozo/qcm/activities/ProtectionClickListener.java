/*
 * Opens the confirm menu on the protection row's value view. ProtectionToggleCallback then enables
 * or disables protection, reading this listener's binder, holder and property through its parent
 * field.
 */
package com.solrozo.qcm.activities;

import app.adapters.PropertyAdapter;

import android.view.View;

import com.android.qmaker.core.entities.Property;

class ProtectionClickListener implements View.OnClickListener {

    final ProjectViewerActivity.SummaryBinder outer;

    final PropertyAdapter.ViewHolder holder;

    final Property property;

    ProtectionClickListener(ProjectViewerActivity.SummaryBinder outer, PropertyAdapter.ViewHolder holder, Property property) {

        this.outer = outer;
        this.holder = holder;
        this.property = property;
    }

    @Override
    public void onClick(View v) {
        outer.activity.showConfirmMenu(holder.valueView, new ProtectionToggleCallback(this));
    }
}
