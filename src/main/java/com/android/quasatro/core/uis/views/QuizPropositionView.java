/*
 * Shows a quiz's propositions as tappable rows and grades the selection. The adapter reports each
 * tap to onPropositionChanged, which recolors the row with the selection color for single or
 * multiple choice. getRatingView then detaches the listeners, pairs each user answer with the
 * correct answer at the same index, and paints success, failure or missing colors. For treated
 * exercises, the painting can be delayed by a configurable suspense duration.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import adapters.PropositionAdapter;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import app.promise.ExerciseView;

import java.util.Iterator;
import java.util.List;

public class QuizPropositionView extends PropositionRecyclerView implements PropositionAdapter.PropositionListener {
    boolean smartInputEnabled;
    Runnable answerRunnable;
    int displayCorrectionSuspenseDuration;
    int singleAnswerSelectionColor, multipleAnswerSelectionColor, partialSuccessColor;

    public QuizPropositionView(Context context) {
        this(context, null);
    }

    public QuizPropositionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Defaults: smart input on, a 200 ms correction delay, and success, failure and selection
     * colors read from the resources.
     */
    public QuizPropositionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.smartInputEnabled = true;
        this.displayCorrectionSuspenseDuration = 200;
        setAnswerSuccessColorCode(getContext().getResources().getColor(app.res2.ColorRes.colorSuccess));
        setAnswerFailureColorCode(getContext().getResources().getColor(app.res2.ColorRes.colorFailure));
        setSingleAnswerSelectionColorCode(Color.BLACK);
        setMultipleAnswerSelectionColorCode(getContext().getResources().getColor(app.res2.ColorRes.colorAccent));
        setPartialSuccessColorCode(getContext().getResources().getColor(app.res2.ColorRes.colorAccent));
    }

    /**
     * Builds the deferred coloring for one row. Selected rows get success or failure depending on
     * whether the answer is right. An unselected right answer gets the missing color only when
     * good answers are displayed. Everything else goes back to the adapter default.
     */
    private Runnable createAnswerRunnable(final int position, final boolean selected, final boolean __good) {
        return new Runnable() {
            @Override
            public void run() {

                if (selected) {

                    if (__good)
                        propositionAdapter.setItemColor(position, answerSuccessColor);
                    else propositionAdapter.setItemColor(position, answerFailureColor);

                } else {

                    if (isDisplayGoodAnswer() && __good)
                        propositionAdapter.setItemColor(position, answerMissingColor);
                    else
                        propositionAdapter.setItemColor(position, propositionAdapter.getDefaultColor());
                }
            }
        };
    }

    @Override
    protected PropositionAdapter createPropositionAdapter() {
        PropositionAdapter adapter = new PropositionAdapter(app.res.DialogDefaults.quizItemLayout) {

            @Override
            protected void styleHolder(PropositionViewHolder holder, final int position, int color) {
                // Replaces the adapter's styling without calling the superclass. A non-default
                // color fills the row's parent background and uses the regular text color. The
                // default color gives a white background.
                View parent = (LinearLayout) holder.editText.getParent();
                if (color != getDefaultColor()) {
                    parent.setBackgroundColor(color);
                    holder.editText.setTextColor(getContext().getResources().getColor(app.res2.ColorRes.colorText));
                } else {
                    // The adapter default is used as the text color only when it is non-negative;
                    // otherwise the platform tab_indicator_text color is used.
                    int bgColor = propositionAdapter.getDefaultColor() >= 0 ? propositionAdapter.getDefaultColor() :
                            getContext().getResources().getColor(android.R.color.tab_indicator_text);

                    holder.editText.setTextColor(bgColor);
                    parent.setBackgroundColor(Color.WHITE);
                }

            }

            @Override
            protected void onPropositionUpdated(List newPropositionSet, Qcm.Proposition proposition, int position) {
                Log.d("QuizPropositionView", "proposition_changed");
            }

            @Override
            protected void onCheckChanged(PropositionViewHolder activeHolder, int position, CompoundButton button, boolean checked) {
                Log.d("QuizPropositionView", "proposition_checked");
            }
        };
        adapter.setSelectionEnabled(true);
        adapter.setCheckable(true);
        adapter.setSelectorType(PropositionAdapter.SelectorType.NONE);
        // Registers this view as the listener, so taps are routed to onPropositionChanged.
        adapter.setPropositionListener(this);
        return adapter;
    }

    @Override
    public ExerciseView.SheetRating getRatingView() {

        if (result != null)
            return result;

        if (propositionAdapter == null || exercise == null || !exercise.hasProposition())
            return null;

        // Clearing the listeners first means taps during the correction no longer reach
        // onPropositionChanged.
        setExerciseStateChangeListener(null);
        propositionAdapter.setPropositionListener(null);
        propositionAdapter.setCorrectionMode(false);

        Iterator<Qcm.Proposition> correctIterator = exercise.getCorrectAnswers().iterator();
        final List<Qcm.Proposition> userAnswers = exercise.getAnswers();
        Qcm.Proposition correct, answer;
        int idx = 0;
        boolean sel;

        while (correctIterator.hasNext()) {

            // Stops when the user answers run out, so only indexes present in both lists are
            // colored.
            if (userAnswers.size() <= idx)
                break;

            correct = correctIterator.next();
            answer = userAnswers.get(idx);
            sel = answer.getTruth();

            if (sel)
                propositionAdapter.setItemColor(idx, Color.BLACK);

            answerRunnable = createAnswerRunnable(idx, sel, correct.getTruth());

            // The delay applies only to treated exercises with a positive duration. Setting the
            // duration to zero or below makes the coloring immediate.
            if (exercise.isTreated() && displayCorrectionSuspenseDuration > 0)
                postDelayed(answerRunnable, displayCorrectionSuspenseDuration);
            else answerRunnable.run();

            idx++;
        }
        
        return result = new ExerciseView.SheetRating(exercise);
    }

    @Override
    public void onPropositionChanged(PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {

        // In single-choice mode with smart input, the previous selection is cleared before the new
        // row is colored, so only one row keeps a selection color.
        if (!propositionAdapter.isMultipleChoice() && smartInputEnabled)
            propositionAdapter.clearSelection();

        int color;
        // A selected proposition gets the multiple- or single-choice selection color. A deselected
        // one returns to the default.
        if (proposition.getTruth()) {
            if (propositionAdapter.isMultipleChoice())
                color = multipleAnswerSelectionColor;
            else color = singleAnswerSelectionColor;
        } else {
            color = propositionAdapter.getDefaultColor();
        }

        propositionAdapter.setItemColorAndNotify(position, color, true);
    }

    @Override
    public void bindPropositionHolder(PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {

    }

    public List<Integer> getSelectedIndexes() {
        return propositionAdapter.getSelectedIndexes();
    }

    public List<Qcm.Proposition> getSelectedPropositions() {
        return propositionAdapter.getSelectedPropositions();
    }

    @Override
    public void reset() {
        // Propositions are disabled before the superclass reset runs.
        if (propositionAdapter != null)
            propositionAdapter.setPropositionsEnabled(false);
        super.reset();
    }

    /**
     * The delay is in milliseconds and is read by getRatingView when the correction is painted.
     */
    public void setDisplayCorrectionSuspenseDuration(int displayCorrectionSuspenseDuration) {
        this.displayCorrectionSuspenseDuration = displayCorrectionSuspenseDuration;
    }

    public void setMultipleAnswerSelectionColorCode(int multipleAnswerSelectionColor) {
        this.multipleAnswerSelectionColor = multipleAnswerSelectionColor;
    }

    public void setPartialSuccessColorCode(int partialSuccessColor) {
        this.partialSuccessColor = partialSuccessColor;
    }

    public void setSingleAnswerSelectionColorCode(int singleAnswerSelectionColor) {
        this.singleAnswerSelectionColor = singleAnswerSelectionColor;
    }

    /**
     * When disabled, single-choice taps no longer clear the earlier selection.
     */
    public void setSmartInputEnable(boolean smartInputEnable) {
        this.smartInputEnabled = smartInputEnable;
    }
}
