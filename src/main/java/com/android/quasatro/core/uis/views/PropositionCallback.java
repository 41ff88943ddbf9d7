/*
 * Adapter for AnswerRecyclerView fields with two changes in behaviour. Clearing the only field
 * empties its text instead of removing it. Each state change also sets the field's error text: the
 * failure and neutral colours show the owner's summary of correct answers when good answers are
 * displayed, the warning colour shows the duplicate message, and any other state clears the error.
 */
package com.android.quasatro.core.uis.views;

import android.widget.EditText;

import resources.Strings;
import utils.StringUtils;


class PropositionCallback extends PropositionEditableRecycleView.EditableAdapter {
    final AnswerRecyclerView owner;

    PropositionCallback(AnswerRecyclerView owner) {
        // EditableAdapter is an inner class, so it is built with the owner as its enclosing
        // instance.
        owner.super();
        this.owner = owner;
    }

    @Override
    protected boolean onItemClear(PropositionViewHolder holder, int index) {
        boolean consumed = false;

        // The last remaining field is emptied instead of removed, so at least one input stays.
        if(getItemCount() == 1){
            holder.input.setText("");
            consumed = true;
        }
        else
            consumed = super.onItemClear(holder, index);

        return consumed;
    }

    @Override
    protected void onItemStateChanged(PropositionViewHolder holder, int index, int state) {
        super.onItemStateChanged(holder, index, state);

        boolean hasError = (state == owner.answerFailureColorCode || state == owner.neutralColor);

        if (hasError){
            if(owner.isDisplayGoodAnswerOnCorrection()){
                String explain = owner.getCorrectAnswersSummary();

                if (owner.exercise.isCaseSensitive()) {
                    explain += "\n[" + owner.getContext().getString(Strings.caseSensitiveHint) + "]";
                }

                String txt = propositions.get(index).getLabel();
                if(StringUtils.isEmpty(txt))
                    holder.input.setText(state == owner.answerFailureColorCode ? owner.noAnswerErrorMessage : owner.blankHint);

                holder.input.setError(explain);
            }
        }
        else {
            // When selection is enabled, the cursor moves to the end of non-empty text.
            if(isSelectionEnabled() && holder.input.getText().length() > 0 && holder.input instanceof EditText)
                ((EditText) holder.input).setSelection(holder.input.getText().length());

            if(state == owner.answerWarningColorCode)
                holder.input.setError(owner.duplicateMessage);
            else
                holder.input.setError(null);
        }
    }
}
