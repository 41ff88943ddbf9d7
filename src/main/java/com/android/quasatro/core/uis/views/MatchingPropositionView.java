/*
 * Shows a matching exercise's answers as tappable cells, read in pairs (0,1), (2,3) and so on,
 * where each pair is one match the user makes. Taps go through select: the first tap picks a cell
 * and colours it, and the second tap swaps the two answers in the exercise's answer list and tells
 * the state listener. getRatingView then locks the view, compares each pair with the pairs of the
 * correct answers and colours both cells of each pair. It keeps its result until reset, which
 * resets the exercise, reloads its answers and unlocks input. Rows are built in code, and the
 * cells are neither editable nor cancelable.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import java.util.Collections;
import java.util.List;

import adapters.PropositionAdapter;
import app.promise.ExerciseStateListener;
import app.promise.ExerciseView;
import app.res2.ColorRes;
import app.res2.IdRes;

/**
 * Answers of a matching question, shown by pairs on two columns: the answers (0,1), (2,3)... are
 * the pairs the user makes. Tapping two cells swaps them; once rated, each pair is coloured by
 * whether it is one of the question's pairs.
 */
public class MatchingPropositionView extends PairedPropositionView implements ExerciseView {
    Exercise exercise;
    ExerciseStateListener stateListener;
    /**
     * Non-null once rated; while set, select ignores taps and getRatingView returns it again.
     */
    SheetRating result;
    boolean displayGoodAnswer;
    boolean inputEnabled = true;
    /**
     * -1 means no cell is picked; otherwise this is the position of the first tap, shown in
     * selectionColor.
     */
    int selectedPosition = -1;
    int successColor, failureColor, selectionColor;

    public MatchingPropositionView(Context context) {
        this(context, null);
    }

    public MatchingPropositionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MatchingPropositionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources resources = context.getResources();
        successColor = resources.getColor(ColorRes.answerSuccess);
        failureColor = resources.getColor(ColorRes.answerFailure);
        selectionColor = resources.getColor(ColorRes.colorAccent);
        // Cells can only be tapped: no clear button, no field appended from the keyboard and no
        // text editing.
        setCancelableItemEnable(false);
        setAppendEditableFieldOnImeValidationActionEnable(false);
        propositionAdapter.setEditable(false);
    }

    @Override
    public PropositionAdapter.PropositionViewHolder createViewHolder(int viewType) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout cell = new LinearLayout(context);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        // Minimum height of 48 dp, e.g. 144 px at density 3; the checkbox and image start hidden,
        // so the label fills the cell.
        cell.setMinimumHeight((int) (48 * context.getResources().getDisplayMetrics().density));
        CheckBox selector = new CheckBox(context);
        selector.setId(android.R.id.checkbox);
        selector.setVisibility(View.GONE);
        cell.addView(selector);
        TextView label = new TextView(context);
        label.setId(android.R.id.text1);
        label.setPadding(16, 16, 16, 16);
        cell.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView image = new ImageView(context);
        image.setId(android.R.id.icon);
        image.setVisibility(View.GONE);
        cell.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(cell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View divider = new View(context);
        divider.setId(IdRes.DIVIDER);
        row.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return new PropositionAdapter.PropositionViewHolder(row);
    }

    @Override
    public void bindProposition(final PropositionAdapter.PropositionViewHolder holder, final Qcm.Proposition proposition, final int position) {
        super.bindProposition(holder, proposition, position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1 once the row has left the adapter; the tap is then ignored.
                int index = holder.getAdapterPosition();
                if (index < 0)
                    return;
                // The item click listener hears every tap, even one that select then ignores
                // because the view is rated or locked.
                onPropositionClick(view, holder, getPropositionAt(index), index);
                select(index);
            }
        });
    }

    /**
     * The first tap picks a cell, the second swaps the two cells (or drops the pick when it is the
     * same cell).
     */
    void select(int position) {
        // No picks without an exercise, while input is off or once rated.
        if (!inputEnabled || exercise == null || result != null)
            return;
        if (selectedPosition < 0) {
            selectedPosition = position;
            propositionAdapter.setItemColor(position, selectionColor);
            return;
        }
        // The pick is cleared before swapping, so the next tap starts a new pick. For example,
        // tapping 1 and then 4 restores cell 1's colour and swaps answers 1 and 4, which changes
        // pairs (0,1) and (4,5).
        int first = selectedPosition;
        selectedPosition = -1;
        propositionAdapter.setItemColor(first, propositionAdapter.getDefaultColor());
        if (first == position)
            return;
        List<Qcm.Proposition> answers = exercise.getAnswers();
        if (first < answers.size() && position < answers.size()) {
            Collections.swap(answers, first, position);
            propositionAdapter.notifyItemChanged(first);
            propositionAdapter.notifyItemChanged(position);
            // The listener hears of each swap; a second tap on the same cell only drops the pick
            // and reports nothing.
            if (stateListener != null)
                stateListener.onExerciseChanged(exercise);
        }
    }

    private boolean isPair(Qcm.Proposition a, Qcm.Proposition b) {
        List<Qcm.Proposition> corrects = exercise.getCorrectAnswers();
        // The correct answers are taken two at a time; an odd last one is never paired. The order
        // inside a pair does not matter, since sameAs is tried both ways.
        for (int i = 0; i + 1 < corrects.size(); i += 2) {
            Qcm.Proposition left = corrects.get(i), right = corrects.get(i + 1);
            if ((left.sameAs(a) && right.sameAs(b)) || (left.sameAs(b) && right.sameAs(a)))
                return true;
        }
        return false;
    }

    /**
     * Locks the cells and colours each pair: right pairs as successes, wrong ones as failures when
     * good answers are shown. Computed once until reset.
     */
    @Override
    public SheetRating getRatingView() {
        if (result != null)
            return result;
        // Without an exercise or propositions nothing is locked and null is returned.
        if (exercise == null || !exercise.hasProposition())
            return null;
        // The listener is dropped, so later changes go unreported until a listener is set again.
        setExerciseStateChangeListener(null);
        inputEnabled = false;
        selectedPosition = -1;
        List<Qcm.Proposition> answers = exercise.getAnswers();
        for (int i = 0; i + 1 < answers.size(); i += 2) {
            boolean right = isPair(answers.get(i), answers.get(i + 1));
            // Wrong pairs show the failure colour only when good answers are displayed; otherwise
            // they keep the default colour. Six answers give three pairs, and both cells of a pair
            // always share one colour.
            int color = right ? successColor : displayGoodAnswer ? failureColor : propositionAdapter.getDefaultColor();
            propositionAdapter.setItemColor(i, color);
            propositionAdapter.setItemColor(i + 1, color);
        }
        return result = new SheetRating(exercise);
    }

    @Override
    public void setExercise(Exercise exercise) {
        this.exercise = exercise;
        // A null exercise is stored, but the previous cells stay on screen.
        if (exercise != null)
            setPropositions(exercise.getAnswers());
    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean display) {
        this.displayGoodAnswer = display;
    }

    @Override
    public void reset() {
        // Clearing result, pick and lock lets select work again; the exercise is reset before its
        // answers are shown again.
        result = null;
        selectedPosition = -1;
        inputEnabled = true;
        if (exercise != null) {
            exercise.reset();
            setPropositions(exercise.getAnswers());
            if (stateListener != null)
                stateListener.onExerciseChanged(exercise);
        }
    }

    @Override
    public void clearAnswers() {
        // Only rebinds the cells; the answer order is left as it is.
        propositionAdapter.notifyDataSetChanged();
    }

    @Override
    public void setInputEnable(boolean enable) {
        // This does not touch result, so a rated view stays locked to taps even when input is
        // enabled.
        this.inputEnabled = enable;
    }
}
