/*
 * Shows an exercise's answers as editable text rows, then grades them when a rating is requested.
 * setExercise attaches the exercise's answer list to the adapter, and edits update each answer's
 * label and truth and notify the state listener. getRatingView compares each answer with the
 * correct answer at the same index, colours the rows, locks editing and caches one SheetRating
 * until reset clears it. ExerciseAnswerAdapter reads the colour codes and no-answer message held
 * here to decide what error text each row shows.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.promise.ExerciseStateListener;
import app.promise.ExerciseView;

import adapters.PropositionAdapter;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import codec.ValueDecoder;
import utils.StringUtils;
import app.res2.ColorRes;
import resources.Strings;

import java.util.List;

public class ExerciseAnswerView extends EmptyStateRecycleView implements ExerciseView {
    /**
     * Row results returned by applyAnswerState; getRatingView only checks for failureState.
     */
    final int fullSuccessState = 1;
    final int failureState = 3;
    final int neutralState = 0;
    /**
     * Built at most once between resets, so repeated rating requests return the same object
     * without grading again.
     */
    protected SheetRating cachedResult;
    Exercise exercise;
    ExerciseStateListener exerciseStateListener;
    protected int answerFullSuccessColorCode;
    protected int answerPartialSuccessColorCode;
    protected int answerFailureColorCode;
    protected int answerWarningColorCode;
    String noAnswerErrorMessage;
    private boolean displayGoodAnswerOnCorrection;
    /**
     * When on, labels are trimmed on focus loss, on each edit and again before grading.
     */
    private boolean allowInputTextAutoTrimming = false;

    public ExerciseAnswerView(Context context) {
        this(context, null);
    }

    public ExerciseAnswerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExerciseAnswerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Rows have no selector, typing does not add fields, and rows cannot be removed, so the
        // number of rows follows the exercise's answer list.
        setItemSelectorType(PropositionAdapter.SelectorType.NONE);
        setAppendEditableFieldOnImeValidationActionEnable(false);
        setCancelableItemEnable(false);
        setFieldRequestFocusOnAppendEnable(false);
        Resources res = getContext().getResources();
        answerFailureColorCode = res.getColor(ColorRes.FAILURE);
        answerFullSuccessColorCode = res.getColor(ColorRes.FULL_SUCCESS);
        answerPartialSuccessColorCode = res.getColor(ColorRes.PARTIAL_SUCCESS);
        answerWarningColorCode = getResources().getColor(ColorRes.WARNING);
        noAnswerErrorMessage = res.getString(Strings.NO_ANSWER_ERROR_MESSAGE);
    }

    @Override
    protected PropositionEditableRecycleView.EditablePropositionAdapter createAdapter() {
        // Auto-append is off so the adapter never adds rows beyond the exercise's answers.
        ExerciseAnswerAdapter adapter = new ExerciseAnswerAdapter(this);
        adapter.setAutoAppendEnable(false);
        return adapter;
    }

    /**
     * Grades one answer against its correct proposition and colours row gpos. It returns
     * fullSuccessState on a match, failureState on a mismatch when good answers are shown, and
     * neutralState otherwise. With trimming on, an answer of "  Paris " is stored and compared as
     * "Paris". Trimming writes back into the answer object, so the change stays after grading.
     */
    private int applyAnswerState(Qcm.Proposition grob, Qcm.Proposition action, int gpos) {
        if (allowInputTextAutoTrimming && action.getLabel() != null)
            action.setLabel(action.getLabel().trim());
        // The evaluator is chosen from the correct proposition, so that proposition decides how
        // equality is judged.
        if (Quasatro.retrievePropositionEvaluator(grob).equals(grob, action)) {
            propositionAdapter.setItemColor(gpos, answerFullSuccessColorCode);
            return fullSuccessState;
        } else if (isDisplayGoodAnswerOnCorrection()) {
            propositionAdapter.setItemColor(gpos, answerFailureColorCode);
            return failureState;
        }
        // This falls back to the platform tab text colour when the adapter reports a default item
        // colour of zero.
        if (propositionAdapter.getDefaultItemColor() != 0)
            propositionAdapter.setItemColor(gpos, propositionAdapter.getDefaultItemColor());
        else
            propositionAdapter.setItemColor(gpos, getContext().getResources().getColor(android.R.color.tab_indicator_text));
        // A mismatch with display off also ends here, so wrong answers are not marked when correct
        // answers are hidden.
        return neutralState;
    }

    public boolean isDisplayGoodAnswerOnCorrection() {
        return displayGoodAnswerOnCorrection;
    }

    public void setNoAnswerErrorMessage(String errorMessage) {
        noAnswerErrorMessage = errorMessage;
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswerOnCorrection) {
        this.displayGoodAnswerOnCorrection = displayGoodAnswerOnCorrection;
    }

    public void setAnswerFullSuccessColorCode(int answerFullSuccessColorCode) {
        this.answerFullSuccessColorCode = answerFullSuccessColorCode;
    }

    public void setAnswerPartialSuccessColorCode(int answerPartialSuccessColorCode) {
        this.answerPartialSuccessColorCode = answerPartialSuccessColorCode;
    }

    public void setAnswerFailureColorCode(int answerFailureColorCode) {
        this.answerFailureColorCode = answerFailureColorCode;
    }

    public void setAnswerWarningColorCode(int answerWarningColorCode) {
        this.answerWarningColorCode = answerWarningColorCode;
    }

    @Override
    protected void onItemFocusChanged(View view, boolean focused, Qcm.Proposition proposition, int position) {
        if (!focused) {
            if (allowInputTextAutoTrimming && proposition.getLabel() != null)
                proposition.setLabel(proposition.getLabel().trim());
        }
    }

    @Override
    protected void onPropositionChanged(List gps, Qcm.Proposition gp, int position) {
        // An empty list is replaced by resetPropositions before the edited proposition is handled,
        // so the view keeps at least its default rows.
        if (gps.isEmpty()) resetPropositions();

        String text = gp.getLabel();
        if (text != null && isAllowInputTextAutoTrimming())
            gp.setLabel(text = text.trim());
        // Truth marks whether the field holds text. "" or null gives false and "a" gives true. "
        // " gives true unless trimming is on, because then it is first trimmed to "".
        gp.setTruth(!StringUtils.isEmpty(text));

        // The listener is dropped once a rating is taken, so edits after grading notify no one.
        if (exerciseStateListener != null)
            exerciseStateListener.onExerciseChanged(exercise);
    }

    @Override
    public void setExercise(Exercise exercise) {
        this.exercise = exercise;
        // The adapter works on the exercise's own answer list, so edits in the rows become the
        // exercise's answers.
        if (exercise != null && propositionAdapter != null)
            propositionAdapter.attachItems(exercise.getAnswers());
        RecyclerView.Adapter adapter = getAdapter();
        // If a PropositionAdapter is already installed, it is only refreshed. Otherwise
        // propositionAdapter is installed so the attached answers appear.
        if (adapter != null && adapter instanceof PropositionAdapter) {
            adapter.notifyDataSetChanged();
        } else if (propositionAdapter != null) {
            applyAdapter(propositionAdapter);
        }
    }

    @Override
    public void reset() {
        // Clearing the cache makes the next getRatingView grade again instead of returning the old
        // result.
        cachedResult = null;
        if (exercise != null) {
            exercise.reset();
            if (propositionAdapter != null) this.propositionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public SheetRating getRatingView() {
        if (cachedResult != null) return cachedResult;
        if (propositionAdapter != null && exercise != null && exercise.hasProposition()) {
            // The listener, item callbacks and editing are turned off before grading so the
            // answers cannot change during or after the rating.
            setExerciseStateChangeListener(null);
            propositionAdapter.setOnItemChangeListener(null);
            propositionAdapter.setEditable(false);
            int eindex = 0;
            List<Qcm.Proposition> grobList = exercise.getCorrectAnswers();
            List<Qcm.Proposition> actionList = exercise.getAnswers();
            int firstInvalidPosition = -1;
            for (Qcm.Proposition grob : grobList) {
                // The loop stops at the shorter list. With three correct answers and two given,
                // rows 0 and 1 are graded and nothing is coloured for the third.
                if (actionList.size() > eindex) {
                    int anstate = applyAnswerState(grob, actionList.get(eindex), eindex);
                    // Only the first failing row is kept, so focus goes to the topmost wrong
                    // answer.
                    if (anstate == failureState && firstInvalidPosition < 0)
                        firstInvalidPosition = eindex;
                    eindex++;
                } else
                    break;
            }
            if (firstInvalidPosition >= 0) {
                // The holder is null when the row is not bound, for example when it is scrolled
                // off screen, and then focus is not moved.
                PropositionAdapter.PropositionViewHolder firstInvalidGpHolder = getViewHolderAt(firstInvalidPosition);
                if (firstInvalidGpHolder != null) {
                    firstInvalidGpHolder.editText.requestFocus();
                }
            }
            return cachedResult = new SheetRating(exercise);
        }
        // Null is also returned when there is no adapter, no exercise or no proposition, and
        // nothing is cached in that case.
        return null;
    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener exerciseStateListener) {
        this.exerciseStateListener = exerciseStateListener;
    }

    public boolean isAllowInputTextAutoTrimming() {
        return allowInputTextAutoTrimming;
    }

    public void setAllowInputTextAutoTrimming(boolean allowInputTextAutoTrimming) {
        this.allowInputTextAutoTrimming = allowInputTextAutoTrimming;
    }

    @Override
    public void onBindViewHolder(PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {
        super.onBindViewHolder(holder, proposition, position);
        if (holder.editText != null) {
            // A per-answer clue in the extras becomes the field hint. Rows without one keep
            // whatever hint the base binding set.
            String clue = proposition.getExtras().getString("quasatro_clue_text");
            if (clue != null) holder.editText.setHint(clue);
        }
    }

    /**
     * Installs a hint source that gives each position its "quasatro_clue_text" extra. It falls
     * back to defaultValue when that extra is absent or no proposition exists at the position.
     */
    public void setClueAsTextHint(final String defaultValue) {
        setInputHint(new ValueDecoder<String, Integer>() {

            String clueOf(Integer position) {
                Qcm.QcmEntity proposition = getPropositionAt(position);
                return proposition != null ? proposition.getExtras().getString("quasatro_clue_text", defaultValue) : defaultValue;
            }

            @Override
            public String decode(Integer position) {
                return clueOf(position);
            }
        });
    }

}
