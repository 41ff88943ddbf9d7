/*
 * Opens the time picker for the duration row. It uses per-question mode when the summary extras
 * hold a positive per-question time, and total mode otherwise. DurationCallback receives the
 * result, and MarkdownLinkListener handles help links in the dialog.
 */
package com.solrozo.qcm.activities;

import app.adapters.PropertyAdapter;

import android.view.View;

import app.dialogs.TimePickerDialog;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;

class DurationClickListener implements View.OnClickListener {

    final ProjectViewerActivity.SummaryBinder outer;

    final QSummary.Config config;

    final QSummary summary;

    final PropertyAdapter.ViewHolder holder;

    DurationClickListener(ProjectViewerActivity.SummaryBinder outer, QSummary.Config config, QSummary summary, PropertyAdapter.ViewHolder holder) {

        this.outer = outer;
        this.config = config;
        this.summary = summary;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {

        final long duration = config.getDuration();
        // When the extra is missing this yields -1, which keeps mode 0 and shows the stored total
        // unchanged.
        final int durationPerQuestion = summary.getExtras().getInt(QcmMaker.DurationMetrics.computeDurationKey, -1);
        final int maxQuestionCountPerSession = config.getMaxQuestionCountPerSession();
        int mode = 0;
        long fixedTime = duration;

        // per-question mode: show the time of a single question
        if (durationPerQuestion > 0) {

            if (maxQuestionCountPerSession > 0) {
                // The stored total is split back into one question's share; for example, 600000 ms
                // over 10 questions gives 60000 ms.
                fixedTime = duration / maxQuestionCountPerSession;
            } else {
                fixedTime = durationPerQuestion;
            }

            // Integer division can give 0, for example 5 ms over 10 questions, so the picker gets
            // at least 1 ms.
            fixedTime = fixedTime > 0 ? fixedTime : 1;
            mode = 1;
        }

        TimePickerDialog.newInstance(outer.activity, mode, fixedTime, new DurationCallback(this)).setLinkListener(new MarkdownLinkListener(this));
    }
}
