/*
 * Opens the activity's language menu on the row's value view when the language row is clicked. The
 * LanguageCallback it creates reads back this listener's holder and config to apply the chosen
 * language.
 */
package com.solrozo.qcm.activities;

import app.adapters.PropertyAdapter;

import android.view.View;

import com.quasatro.core.entities.QSummary;

class LanguageClickListener implements View.OnClickListener {

    final ProjectViewerActivity.SummaryBinder outer;

    final PropertyAdapter.ViewHolder holder;

    final QSummary.Config config;

    LanguageClickListener(ProjectViewerActivity.SummaryBinder outer, PropertyAdapter.ViewHolder holder, QSummary.Config config) {

        this.outer = outer;
        this.holder = holder;
        this.config = config;
    }

    @Override
    public void onClick(View v) {
        outer.activity.showLanguageMenu(holder.valueView, new LanguageCallback(this));
    }
}
