/*
 * Opens a numeric, single-line input dialog for the per-session question limit, prefilled with the
 * current limit. MaxQuestionCallback applies the confirmed text. DurationCallback multiplies
 * per-question times by this limit.
 */
package com.solrozo.qcm.activities;

import app.adapters.PropertyAdapter;

import android.text.InputType;
import android.view.View;

import app.dialog.InputDialog;
import app.resources.ResourceIds;

import com.quasatro.core.entities.QSummary;

class MaxQuestionClickListener implements View.OnClickListener {

    final ProjectViewerActivity.SummaryBinder outer;

    final PropertyAdapter.ViewHolder holder;

    final QSummary.Config config;

    MaxQuestionClickListener(ProjectViewerActivity.SummaryBinder outer, PropertyAdapter.ViewHolder holder, QSummary.Config config) {

        this.outer = outer;
        this.holder = holder;
        this.config = config;
    }

    @Override
    public void onClick(View v) {

        InputDialog confirm = InputDialog.newInputDialog(
                        outer.activity,
                        outer.activity.getString(ResourceIds.max_question_dialog_title),
                        null,
                        null,
                        outer.activity.getString(ResourceIds.max_question_dialog_hint), new MaxQuestionCallback(this));

        // The current limit is prefilled as decimal text, so 0 becomes "0". The duration code
        // divides or multiplies by the limit only when it is above 0.
        confirm.setInputText("" + config.getMaxQuestionCountPerSession());
        confirm.setInputType(InputType.TYPE_CLASS_NUMBER);
        confirm.setInputHint(outer.activity.getString(ResourceIds.max_question_dialog_hint));
        confirm.setInputMaxLines(1);
    }
}
