/*
 * List of editable answer fields for an exercise that expects several answers.
 * onPropositionChanged runs on each edit. It matches the text against the correct answers, records
 * each field's normalised text in labelsByIndex to mark duplicates with the warning colour, and
 * notifies the state listener. getRatingView grades every field once, colours each one as correct,
 * wrong or missing, and caches the rating in cachedResult. PropositionCallback is the adapter, and
 * it reads this view's colours and messages to build each field's error text.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import adapters.PropositionAdapter;
import app.promise.ExerciseView;
import app.res2.ColorRes;
import resources.Strings;
import app.cache.StringMatcher;
import utils.StringUtils;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.Evaluator;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

class AnswerRecyclerView extends ExerciseAnswerView {
    /**
     * Maps a field index to its text, lowercased unless the matched answer is case sensitive. It
     * is used to detect the same answer typed in two fields.
     */
    HashMap<Integer,String> labelsByIndex = new HashMap<>();

    /**
     * Grading outcomes of a field. Each one selects the colour passed to setItemState.
     */
    final int stateCorrect=1,stateWrong=3,stateMissing=4;
    int neutralColor;

    boolean allowDynamicInput = false;

    String duplicateMessage;
    /**
     * Text put into blank fields that were added only for grading.
     */
    String blankHint;

    public AnswerRecyclerView(Context context) {
        this(context, null);
    }

    public AnswerRecyclerView(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public AnswerRecyclerView(Context context, AttributeSet set, int style) {
        super(context, set, style);
        neutralColor = getResources().getColor(ColorRes.neutral);
        setDefaultCheckState(true);
        setAppendEditableFieldOnImeValidationActionEnable(true);
        setSaveEnabled(true);
        duplicateMessage = context.getString(Strings.duplicateMessage);
        blankHint = context.getString(Strings.blankHint);
    }

    /**
     * Returns " -" when a given answer has exactly this label, compared with case, and "~"
     * otherwise.
     */
    private String getAnswerMarker(Qcm.Proposition answer){
        String marker = "~";
        for(Qcm.Proposition proposition:exercise.getAnswers()){
            if(Objects.equals(answer.getLabel(), proposition.getLabel())){
                marker = " -";
                break;
            }
        }
        return marker;
    }

    /**
     * Numbered list of all correct labels. For example, correct answers A and B with only A given
     * yield "1 - A" and "2~ B".
     */
    final String getCorrectAnswersSummary(){
        int count = 0;
        String report = "";
        for(Qcm.Proposition proposition:exercise.getCorrectAnswers()){
            report += (TextUtils.isEmpty(report) ? "" : "\n") + (++count) + getAnswerMarker(proposition)+" "+proposition.getLabel();
        }
        return  report;
    }

    @Override
    protected PropositionEditableRecycleView.EditableAdapter createAdapter() {
        return new PropositionCallback(this);
    }

    @Override
    public ExerciseView.SheetRating getRatingView() {
        // Returns the cached rating if grading has already happened.
        if (cachedResult != null)
            return cachedResult;

        if (adapter == null || exercise == null || !exercise.hasProposition())
            return null;

        // The listeners are detached and the fields made read-only first, so the changes grading
        // makes do not go back through onPropositionChanged.
        setExerciseStateChangeListener(null);
        adapter.setListener(null);
        adapter.setEditable(false);

        int count = 0;
        int appendIndex = -1;
        int firstErrorIndex = -1;

        // When added fields are allowed, the list is padded with blank fields up to the number of
        // correct answers. appendIndex marks the user's last field. For example, 2 answers for 4
        // correct ones give appendIndex 1 and two added blank fields, which are then graded as
        // missing.
        if(isAllowDynamicInput()) {
            setAllowDynamicInput(false);
            if(getItemCount() < exercise.getCorrectAnswers().size()) {
                appendIndex = exercise.getAnswers().size() - 1;
                while (getItemCount() < exercise.getCorrectAnswers().size()) {
                    adapter.add(new Qcm.Proposition("", false));
                }
                adapter.notifyDataSetChanged();
            }
        }

        List<Qcm.Proposition> corrects = exercise.getCorrectAnswers();
        List<Qcm.Proposition> proses = exercise.getAnswers();

        for (Qcm.Proposition answer : proses) {
            // Trimming changes the stored labels themselves, so the exercise keeps the trimmed
            // text.
            if (isAllowInputTextAutoTrimming()) {
                String txt = answer.getLabel();
                if (txt != null)
                    answer.setLabel(txt.trim());
            }

            int state;

            // Fields appended only for the correction stay blank
            if (appendIndex >= 0 && count >appendIndex) {
                state = stateMissing;
            }
            else {
                state = stateWrong;
                // A field is correct as soon as the evaluator of one correct proposition accepts
                // it.
                LOOP_CORRECT: for (Qcm.Proposition correct : corrects) {
                    if (proses.size() > count) {
                        Evaluator eval = Quasatro.retrievePropositionEvaluator(correct);
                        boolean ok = eval.equals(correct, answer);

                        if (ok) {
                            state = stateCorrect;
                            break LOOP_CORRECT;
                        }
                    }
                    else
                        break LOOP_CORRECT;
                }
            }

           if (state == stateCorrect)
                adapter.setItemState(count, answerFullSuccessColorCode);
            else if(state == stateMissing)
                adapter.setItemState(count, neutralColor);
            else
                adapter.setItemState(count, answerFailureColorCode);

            // Only the first wrong field is remembered. It receives focus when good answers are to
            // be shown.
            if (stateWrong == state && firstErrorIndex < 0) {
                firstErrorIndex = count;
            }

            count++;
        }

        if(firstErrorIndex >=0 && isDisplayGoodAnswerOnCorrection()){
            PropositionAdapter.PropositionViewHolder viewHolder = getViewHolder(firstErrorIndex);
            if(viewHolder!=  null)
                viewHolder.input.requestFocus();
        }
        cachedResult = new ExerciseView.SheetRating(exercise);
        return cachedResult;
    }

    @Override
    protected void onPropositionChanged(List items, Qcm.Proposition answer, int index) {
        // An emptied list gets a new blank field. Any non-empty label marks the answer true before
        // matching.
        if(items.isEmpty())
            addEmptyProposition();

        answer.setTruth(!StringUtils.isEmpty(answer.getLabel()));

        String c = answer.getLabel();
        if (c != null && isAllowInputTextAutoTrimming())
            c = c.trim();
        boolean caseSensitive = false;
        boolean duplicate = false;

        for (Qcm.Proposition correct : exercise.getCorrectAnswers()) {

            // Each correct proposition whose label matches fills the answer from that model and
            // stores it at this index. The answer is a duplicate when its text is already a value
            // in labelsByIndex but is not this field's own entry.
            if (StringMatcher.matches(correct.getLabel(), c , correct.isCaseSensitive())) {
                answer.fillAsModel(correct);
                exercise.setAnswer(index, answer);
                caseSensitive = answer.isCaseSensitive();

                duplicate = labelsByIndex.containsValue(caseSensitive || c == null ? c : c.toLowerCase()) && !StringMatcher.matches(c, labelsByIndex.get(index), caseSensitive);

                answer.setTruth(!duplicate);
            }
        }
        if(!caseSensitive && c != null)
            c = c.toLowerCase();

        // A duplicate is not recorded, so the field that had the text first keeps it. A null label
        // removes the field's entry.
        if(!duplicate){
            if( c == null) {
                labelsByIndex.remove(index);
            }
            else {
                labelsByIndex.put(index, c);
            }
        }

        int state = duplicate
                ? answerWarningColorCode
                : adapter.getNeutralState();

        adapter.setItemState(index, state);
        if (this.exerciseStateListener != null)
            this.exerciseStateListener.onExerciseChanged(this.exercise);
    }

    @Override
    public void onBindViewHolder(PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition item, int position) {
        super.onBindViewHolder(holder, item, position);

        if(holder.leadingIcon != null)
            holder.leadingIcon.setVisibility(View.GONE);
        if(holder.trailingIcon != null)
            holder.trailingIcon.setVisibility(View.GONE);
    }


    public boolean isAllowDynamicInput() {
        return allowDynamicInput;
    }

    public void setAllowDynamicInput(boolean allowDynamicInput) {
        this.allowDynamicInput = allowDynamicInput;
        setFieldRequestFocusOnAppendEnable(allowDynamicInput);
        setCancelableItemEnable(allowDynamicInput);
        clearAnswers();
    }

    @Override
    public void setExercise(Exercise exercise) {
        this.exercise = exercise;
        if (this.exercise != null && this.adapter != null) {
            this.adapter.setItems(this.exercise.getAnswers());
        }

        // When added fields are allowed and the exercise is untreated, earlier answers are dropped
        // and one blank field is shown. Otherwise the adapter is bound or refreshed to show the
        // stored answers.
        if(allowDynamicInput && this.exercise != null && !this.exercise.isTreated()) {
            this.exercise.getAnswers().clear();
            addEmptyProposition();
        }
        else {
            RecyclerView.Adapter adptr = getAdapter();
            if(adptr instanceof PropositionAdapter)
                adptr.notifyDataSetChanged();
            else if(adapter != null)
                bindAdapter(adapter);
        }

        if(exercise != null){
            int count = 0;
            // Stored answers are registered again in labelsByIndex. A text that an earlier field
            // already holds is painted with the warning colour instead.
            for(Qcm.Proposition answer:exercise.getAnswers()){
                String c = answer.getLabel();
                if(c != null && !answer.isCaseSensitive())
                    c = c.toLowerCase();
                boolean duplicate = labelsByIndex.containsValue(c);
                duplicate = duplicate && !StringMatcher.matches(c, labelsByIndex.get(count), answer.isCaseSensitive());
                if(duplicate)
                    adapter.setItemState(count, answerWarningColorCode);
                else
                    labelsByIndex.put(count, c);
                count++;
            }

            adapter.notifyDataSetChanged();

        }
    }
}
