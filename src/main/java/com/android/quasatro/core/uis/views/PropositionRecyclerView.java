/*
 * Shows an exercise's propositions as a selectable list and grades them. setExercise feeds the
 * exercise's answers to a PropositionAdapter whose bind, check, click and long-click callbacks all
 * come back to this view, and each check change is forwarded to the state listener. getRatingView
 * freezes input, colours each item by comparing it with the correct answer at the same index, and
 * caches the rating; bindPropositionHolder then turns those colours into tick or cross marks.
 * reset undoes the freeze, reconnects the listeners and resets the exercise.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.uis.views.LayoutManagerFactory;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import java.util.List;

import adapters.PropositionAdapter;
import app.dialog.ZoomCropDialog;
import app.promise.ExerciseStateListener;
import app.promise.ExerciseView;
import app.promise.TextSizeTarget;
import app.image.ImageLoader;
import app.res2.ColorRes;

public class PropositionRecyclerView extends RecyclerView implements ExerciseView, CompoundButton.OnCheckedChangeListener,
        PropositionAdapter.OnBindViewHolderListener, PropositionAdapter.OnItemClickListener, PropositionAdapter.OnItemLongClickListener, TextSizeTarget {

    Exercise exercise;
    boolean shuffle = false;
    PropositionAdapter propositionAdapter;
    /**
     * stateListener receives changes; while a rating is shown it is parked in ratedStateListener
     * so reset can reconnect it.
     */
    ExerciseStateListener stateListener;
    private ExerciseStateListener ratedStateListener;
    private boolean displayGoodAnswer;
    protected int answerFailureColor;
    protected int answerSuccessColor;
    protected int answerMissingColor;
    /**
     * Cached rating; while it is non-null the list is in rated state.
     */
    protected ExerciseView.SheetRating result;
    PropositionAdapter.OnItemClickListener itemClickListener;
    PropositionAdapter.OnItemLongClickListener itemLongClickListener;

    public PropositionRecyclerView(Context context) {
        this(context, null, 0);
    }

    /**
     * loadColors runs before the adapter exists. The layout manager and adapter hooks are called
     * from this constructor, so overrides run before a subclass's own field initialisers.
     */
    public PropositionRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadColors();

        setLayoutManager(createLayoutManager());
        this.propositionAdapter = createPropositionAdapter();
        propositionAdapter.setOnBindViewHolderListener(this);
        propositionAdapter.setOnCheckedChangeListener(this);
        propositionAdapter.setOnItemViewClickListener(this);
        propositionAdapter.setOnItemViewLongClickListener(this);
        setAdapter(propositionAdapter);
    }

    protected PropositionAdapter createPropositionAdapter() {
        return new PropositionAdapter() {
        };
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        return LayoutManagerFactory.create(getContext());
    }

    /**
     * Default answer colours. The setters below replace them, and bindPropositionHolder compares
     * item colours against the current values, so changing them after rating changes which marks
     * match.
     */
    protected void loadColors() {

        final Resources resources = getContext().getResources();

        answerFailureColor = resources.getColor(ColorRes.answerFailure);
        answerSuccessColor = resources.getColor(ColorRes.answerSuccess);
        answerMissingColor = resources.getColor(ColorRes.answerMissing);

    }

    public boolean hasResult() {
        return result != null;
    }

    public boolean isDisplayGoodAnswer() {
        return displayGoodAnswer;
    }

    public boolean isEmpty() {
        return propositionAdapter.isEmpty();
    }

    /**
     * Returns this for chaining and also reaches the adapter when one exists.
     */
    public PropositionRecyclerView setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
        if (propositionAdapter != null)
            propositionAdapter.setShuffle(shuffle);
        return this;
    }

    public void selectProposition(PropositionAdapter.SelectorType type, boolean selected) {
        propositionAdapter.select(type, selected, true);
    }

    /**
     * Locks the input, colours every answer according to its correctness and returns the rating,
     * computed only once until {@link #reset()}.
     */
    @Override
    public SheetRating getRatingView() {
        if (null != result)
            return result;

        // Without an adapter, exercise or propositions, nothing is cached and null is returned, so
        // a later call tries again.
        if (propositionAdapter != null && exercise != null && exercise.hasProposition()) {
            // The listener is parked and detached, and the checked-change hook is removed, so
            // toggles made while rated report nothing.
            ratedStateListener = stateListener;
            setExerciseStateChangeListener(null);
            propositionAdapter.setOnCheckedChangeListener(null);
            propositionAdapter.setInputEnable(false);
            final List<Qcm.Proposition> correctAnswers = exercise.getCorrectAnswers();
            final List<Qcm.Proposition> answers = exercise.getAnswers();

            int i = 0;
            // Correct answers and displayed answers are walked in step by index, and the loop
            // stops at the shorter list.
            for (Qcm.Proposition answer : correctAnswers) {
                if (answers.size() <= i)
                    break;
                final Qcm.Proposition value = answers.get(i);
                final boolean m = value.getTruth();
                final boolean answerTrue = answer.getTruth();
                // When m is true, a true correct answer turns the success colour, and a false one
                // turns the failure colour only if good answers are displayed; otherwise the item
                // keeps its colour. When m is false, a true correct answer turns the missing
                // colour under the same condition. Every other item gets the adapter's default
                // colour when that is above zero, or else the platform tab_indicator_text colour.
                if (m) {
                    if (answerTrue) {
                        propositionAdapter.setItemColor(i, answerSuccessColor);
                    } else {
                        if (isDisplayGoodAnswer())
                            propositionAdapter.setItemColor(i, answerFailureColor);
                    }
                } else {
                    if (isDisplayGoodAnswer() && answerTrue){
                        propositionAdapter.setItemColor(i, answerMissingColor);
                    }else{
                        if(propositionAdapter.getDefaultColor() > 0){
                            propositionAdapter.setItemColor(i, propositionAdapter.getDefaultColor());
                        }
                        else{
                            propositionAdapter.setItemColor(i, getContext().getResources().getColor(android.R.color.tab_indicator_text));
                        }
                    }
                }
                i++;
            }
            // The cached rating is returned by every later call until reset.
            return result = new ExerciseView.SheetRating(exercise);
        }
        return null;
    }

    @Override
    public boolean onItemViewClick(View view, PropositionAdapter.PropositionViewHolder viewHolder, Qcm.Proposition proposition, int totalClick) {
        // An external listener gets the click first and can consume it. Otherwise a tap on the
        // item's image opens the zoom dialog for the proposition's image with the adapter's
        // loader, and any other tap returns false.
        if (itemClickListener != null) {
            if (itemClickListener.onItemViewClick(view, viewHolder, proposition, totalClick))
                return true;
        }

        if (view == viewHolder.imageView) {
            ZoomCropDialog.create(getContext(), propositionAdapter.getImageLoader(), proposition.getImageUri());
            return true;
        }

        return false;
    }

    @Override
    public boolean onItemViewLongClick(View view, PropositionAdapter.PropositionViewHolder viewHolder, Qcm.Proposition proposition, int totalClick) {
        // Handled only when an external listener exists and consumes the long click.
        return itemLongClickListener != null && itemLongClickListener.onItemViewLongClick(view, viewHolder, proposition, totalClick);
    }

    @Override
    public void bindPropositionHolder(PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {

        // Marks appear only after rating; each bind first clears the mark view, so a recycled
        // holder never keeps another position's mark. An item whose colour matches none of the
        // three answer colours gets a visible but empty mark.
        if (holder.markView != null)
            holder.markView.setText("");
        if (hasResult() && holder.markView != null && TextUtils.isEmpty(holder.markView.getText())) {
            holder.markView.setVisibility(VISIBLE);
            // The -1 fallback is what is compared when the item has no colour set.
            final int color = propositionAdapter.getItemColor(position, -1);
            if (color == answerFailureColor || color == answerMissingColor) {
                holder.markView.setText("\u2718");
            } else if (color == answerSuccessColor) {
                holder.markView.setText("\u2714");
            }
        }
    }


    public PropositionAdapter getPropositionAdapter() {
        return propositionAdapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any check toggle reports the whole exercise as changed.
        if (stateListener != null)
            stateListener.onExerciseChanged(exercise);
    }

    @Override
    public void reset() {
        // Runs only after a rating: input and the check hook come back, and the parked listener is
        // restored unless a new one was set in the meantime.
        if (null != result && propositionAdapter != null) {
            propositionAdapter.setInputEnable(true);
            propositionAdapter.setOnCheckedChangeListener(this);
            if (stateListener == null)
                setExerciseStateChangeListener(ratedStateListener);
        }
        // Cleared in every case, so the next getRatingView recomputes the rating.
        result = null;

        // The exercise is reset, the list rebound and the listener notified, whether or not a
        // rating existed.
        if (null != exercise) {
            exercise.reset();

            if (propositionAdapter != null)
                propositionAdapter.notifyDataSetChanged();

            if (stateListener != null)
                stateListener.onExerciseChanged(exercise);
        }
    }

    public void setAnswerFailureColorCode(int answerFailureColorCode) {
        this.answerFailureColor = answerFailureColorCode;
    }

    public void setAnswerMissingColorCode(int answerMissingColorCode) {
        this.answerMissingColor = answerMissingColorCode;
    }

    public void setAnswerSuccessColorCode(int answerSuccessColorCode) {
        this.answerSuccessColor = answerSuccessColorCode;
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswer) {
        this.displayGoodAnswer = displayGoodAnswer;
    }

    @Override
    public void setExercise(Exercise exercise) {
        // A null exercise is stored, but the adapter keeps its previous propositions.
        this.exercise = exercise;
        if (this.exercise != null && propositionAdapter != null)
            propositionAdapter.setPropositions(exercise.getAnswers());

        // Any installed PropositionAdapter is refreshed; otherwise, including when no adapter is
        // set, this view's own adapter is installed again.
        if (null != getAdapter() && getAdapter() instanceof PropositionAdapter)
            getAdapter().notifyDataSetChanged();
        else if (propositionAdapter != null)
            setAdapter(propositionAdapter);
    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener exerciseStateChangeListener) {
        this.stateListener = exerciseStateChangeListener;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        propositionAdapter.setImageLoader(imageLoader);
    }

    @Override
    public void setInputEnable(boolean enable) {
        propositionAdapter.setInputEnable(enable);
    }

    public void setInputMode(int inputSelectionMode) {
        propositionAdapter.setInputMode(inputSelectionMode);
    }

    @Override
    public void clearAnswers() {

        // Only rebinds the rows; the exercise's answers are not touched here.
        propositionAdapter.notifyDataSetChanged();

    }

    public void setOnItemViewClickListener(PropositionAdapter.OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public void setOnItemViewLongClickListener(PropositionAdapter.OnItemLongClickListener onItemLongClickListener) {
        this.itemLongClickListener = onItemLongClickListener;
    }

    @Override
    public void setTextSize(float spSize) {
        if (propositionAdapter != null) {
            propositionAdapter.setTextSize(spSize);
        }
    }
}
