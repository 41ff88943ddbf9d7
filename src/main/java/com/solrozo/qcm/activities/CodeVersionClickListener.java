/*
 * Opens a numeric, single-line input dialog for the code version when the row is clicked,
 * prefilled with the current value. The CodeVersionCallback created here applies whatever text the
 * user confirms.
 */
package com.solrozo.qcm.activities;

import app.adapters.PropertyAdapter;

import android.text.InputType;
import android.view.View;

import app.dialog.InputDialog;
import app.resources.ResourceIds;

import com.quasatro.core.entities.QSummary;

class CodeVersionClickListener implements View.OnClickListener {

    final ProjectViewerActivity.SummaryBinder outer;

    final PropertyAdapter.ViewHolder holder;

    final QSummary.Config config;

    CodeVersionClickListener(ProjectViewerActivity.SummaryBinder outer, PropertyAdapter.ViewHolder holder, QSummary.Config config) {

        this.outer = outer;
        this.holder = holder;
        this.config = config;
    }

    @Override
    public void onClick(View v) {
        InputDialog confirm = InputDialog.newInputDialog(
                        outer.activity,
                        outer.activity.getString(ResourceIds.code_version_dialog_title),
                        null,
                        null,
                        outer.activity.getString(ResourceIds.code_version_dialog_hint), new CodeVersionCallback(this));

        // These setters adjust the dialog returned by newInputDialog after it is built. Joining
        // with an empty string turns the int version into its decimal text, so 3 becomes "3" in
        // the field.
        confirm.setInputText("" + config.getCodeVersion());
        confirm.setInputType(InputType.TYPE_CLASS_NUMBER);
        confirm.setInputHint(outer.activity.getString(ResourceIds.code_version_dialog_hint));
        confirm.setInputMaxLines(1);
    }
}
