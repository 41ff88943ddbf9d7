/*
 * Applies the result of the time picker that DurationClickListener opens. It turns the picked time
 * into the total session duration in the config and updates the row's text. It also records or
 * clears the per-question time in the summary extras, animates the label and schedules a save.
 * DurationClickListener reads that extra to reopen the picker in per-question mode.
 */
package com.solrozo.qcm.activities;

import android.view.animation.CycleInterpolator;

import androidx.core.util.Pair;

import app.dialogs.TimePickerDialog;
import app.promise.CompletionCallback;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.utils.ToolKits;

import resources.Strings;

class DurationCallback implements CompletionCallback<Pair<Integer,TimePickerDialog.Duration>> {

    final DurationClickListener parent;

    DurationCallback(DurationClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onComplete(Pair<Integer, TimePickerDialog.Duration> result) {
        applyDuration(result);
    }

    private void applyDuration(Pair<Integer, TimePickerDialog.Duration> result) {

        TimePickerDialog.Duration duration = result.second;
        QSummary summary = parent.outer.property.getSummary();
        QSummary.Config config = summary.getConfig();
        long duration_ = duration.toMillis();
        // Mode 1 from the picker means the time is per question; any other value is treated as a
        // total.
        boolean perQuestion = result.first == 1;

        // A negative time is stored unchanged, without the multiplication, and is later shown as
        // no duration.
        if (duration_ < 0) {
            config.setDuration(duration_);
        } else {

            long totalDuration = duration_;

            if (perQuestion) {

                int timeFactor = config.getMaxQuestionCountPerSession() > 0 ? config.getMaxQuestionCountPerSession() : Math.max(config.getTotalQuestionCount(), 1);
                // For example, 60000 ms per question times 10 questions stores 600000 ms. With no
                // maximum set, every question is played, so the factor is the question count.
                totalDuration = timeFactor * duration_;
            }

            config.setDuration(totalDuration);
        }

        if (config.getDuration() < 0) {
            parent.holder.valueView.setText(parent.outer.activity.getString(Strings.no_duration));
        } else {
            // In per-question mode the row shows the single-question time that was picked, not the
            // multiplied total.
            parent.holder.valueView.setText(ToolKits.timeToString(perQuestion ? duration_ : config.getDuration()));
        }

        if (perQuestion) {
            summary.putExtra(QcmMaker.DurationMetrics.computeDurationKey, duration_);
        } else {
            summary.getExtras().remove(QcmMaker.DurationMetrics.computeDurationKey);
        }

        // CycleInterpolator(1) follows sin(2πt). At 500 ms of the 2000 ms run the alpha reaches 0,
        // which is when DurationAnimationListener swaps the text. By the end the alpha is back at
        // its start.
        parent.holder.labelView
                .animate()
                .alpha(0)
                .setInterpolator(new CycleInterpolator(1))
                .setDuration(2000)
                .setUpdateListener(new DurationAnimationListener(this, perQuestion))
                .start();

        parent.outer.activity.scheduleSave();
    }
}
