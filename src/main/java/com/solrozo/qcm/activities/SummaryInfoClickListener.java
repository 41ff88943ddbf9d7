/*
 * Opens the questions menu anchored on the clicked view, passing the activity's current URI
 * string. The listener keeps only the binder and no row state.
 */
package com.solrozo.qcm.activities;

import android.view.View;

class SummaryInfoClickListener implements View.OnClickListener {

    final ProjectViewerActivity.SummaryBinder outer;

    SummaryInfoClickListener(ProjectViewerActivity.SummaryBinder outer) {

        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        outer.activity.showQuestionsMenu(v, outer.activity.getCurrentUriString());
    }
}
