/*
 * Binds the editable answer rows of an ExerciseAnswerView and adds grading feedback based on the
 * colour the owning view assigned to each row. A row coloured as a failure gets the correct answer
 * as its error text, and a warning row gets the no-answer message.
 */
package com.android.quasatro.core.uis.views;

import adapters.PropositionAdapter;

import com.quasatro.core.entities.Qcm;

import utils.StringUtils;
import resources.Strings;

class ExerciseAnswerAdapter extends PropositionEditableRecycleView.EditablePropositionAdapter {
    final ExerciseAnswerView exerciseAnswerView;

    ExerciseAnswerAdapter(ExerciseAnswerView exerciseAnswerView) {
        // EditablePropositionAdapter is an inner class of PropositionEditableRecycleView, so the
        // qualified super call binds this adapter to the given view as its enclosing instance.
        exerciseAnswerView.super();
        this.exerciseAnswerView = exerciseAnswerView;
    }

    @Override
    protected void bindAnswerView(PropositionAdapter.PropositionViewHolder holder, int gpPosition, int foreColor) {
        super.bindAnswerView(holder, gpPosition, foreColor);
        // The failure colour is set by the view's applyAnswerState only when good answers are
        // shown on correction, so this branch runs just in that mode. If the failure and warning
        // codes are equal, this branch wins.
        if (foreColor == exerciseAnswerView.answerFailureColorCode) {
            // A blank answer would leave an empty field beside the error, so the no-answer message
            // is written into it instead.
            if (StringUtils.isEmpty(((Qcm.Proposition) items.get(gpPosition)).getLabel())) {
                holder.editText.setText(exerciseAnswerView.noAnswerErrorMessage);
            }
            // The correct answer is read at the same index as the row, so the exercise must have a
            // correct answer for every position being bound.
            String hint = exerciseAnswerView.exercise.getCorrectAnswer(gpPosition).getLabel();
            if (exerciseAnswerView.exercise.isCaseSensitive())
                hint += "\n[" + exerciseAnswerView.getContext().getString(Strings.CASE_SENSITIVE_HINT) + "]";
            holder.editText.setError(hint);
        } else {
            // Any other colour clears the error, so a row graded again after a failure loses its
            // old hint.
            if (foreColor == exerciseAnswerView.answerWarningColorCode)
                holder.editText.setText(exerciseAnswerView.noAnswerErrorMessage);
            holder.editText.setError(null);
        }
    }
}
