/*
 * Shows an exercise's propositions as a list the user puts in order by dragging, then grades that
 * order. An ItemTouchHelper swaps entries in the adapter's proposition list while a row is
 * dragged. When the drag ends, syncPropositionTruth marks each proposition true when it matches
 * the correct answer at the same index, and the exercise state listener is told. getRatingView
 * reuses those truth flags to color each row, and the custom adapter labels wrong or correct rows
 * with their expected 1-based position.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import adapters.PropositionAdapter;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import app.image.ImageLoader;
import app.promise.ExerciseView;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class OrderablePropositionView extends PropositionRecyclerView {
    protected int itemLayoutRes;
    Runnable answerRunnable;
    ItemTouchHelper itemTouchHelper;

    public OrderablePropositionView(Context context) {
        this(context, null);
    }

    public OrderablePropositionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrderablePropositionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        propositionAdapter.setSelectionEnabled(true);

        // Drag directions are UP and DOWN, and the swipe directions are 0, so this callback
        // reports no swipe gestures.
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                0) {

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Removes the proposition at viewHolder.getAdapterPosition() from the adapter.
                propositionAdapter.removeProposition(viewHolder.getAdapterPosition());
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // clearView runs when a drag is released. The truth flags are recomputed only
                // then, not on every intermediate move.
                super.clearView(recyclerView, viewHolder);
                syncPropositionTruth();
                if (stateListener != null)
                    stateListener.onExerciseChanged(exercise);
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Defers to the superclass value while answering (no rating shown yet); otherwise
                // returns 0.
                if (!hasResult()) {
                    return super.getMovementFlags(recyclerView, viewHolder);
                } else return 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // The positions are read before the swap. Swapping the backing list and calling
                // notifyItemMoved moves the row without rebinding it. Example: dragging row 2 onto
                // row 1 swaps entries 2 and 1, then reports a move from 2 to 1.
                int to = target.getAdapterPosition(), from = viewHolder.getAdapterPosition();
                Collections.swap(propositionAdapter.getPropositions(), viewHolder.getAdapterPosition(), target.getAdapterPosition());
                propositionAdapter.notifyItemMoved(from, to);
                return true;
            }
        });

        itemTouchHelper.attachToRecyclerView(this);

    }

    /**
     * Builds the deferred coloring for one row. A selected right answer gets the success color. A
     * selected wrong answer gets the failure color, but only when good answers are not displayed;
     * otherwise its color is left as it was. An unselected right answer gets the failure color
     * when good answers are displayed. Every other row gets the adapter default.
     */
    private Runnable createAnswerRunnable(int position, boolean selected, boolean __good) {
        return new Runnable() {
            @Override
            public void run() {

                if (selected) {

                    if (__good) {
                        propositionAdapter.setItemColor(position, answerSuccessColor);
                    } else if (!isDisplayGoodAnswer() ) {
                        propositionAdapter.setItemColor(position, getContext().getResources().getColor(app.res2.ColorRes.colorFailure));
                    }

                } else {

                    if (isDisplayGoodAnswer() && __good)
                        propositionAdapter.setItemColor(position, getContext().getResources().getColor(app.res2.ColorRes.colorFailure));
                    else
                        propositionAdapter.setItemColor(position, propositionAdapter.getDefaultColor());
                }
            }
        };
    }

    /**
     * Finds where the proposition at pIndex belongs in the correct order. It compares a truth-true
     * clone against each correct answer with sameAs and returns the first matching index, or
     * goods.size() when none matches. Example: a match at index 2 gives 2, which the labels show
     * as "(3)".
     */
    private int indexOfCorrectAnswer(int pIndex) {

        Qcm.Proposition p = (Qcm.Proposition) propositionAdapter.getProposition(pIndex).clone();
        p.setTruth(true);
        List<Qcm.Proposition> goods = exercise.getCorrectAnswers();

        int idx = 0;
        while (idx < goods.size()) {
            if (goods.get(idx).sameAs(p))
                break;
            idx++;
        }

        return idx;

    }

    /**
     * Walks the correct answers by index and reads the adapter proposition at the same index. It
     * requires the adapter to hold at least as many propositions as there are correct answers. A
     * fresh copy is given the reference truth, so sameAs compares with equal truth values. The
     * adapter's own proposition then becomes true only if it matches its slot.
     */
    private void syncPropositionTruth() {
        int i = 0;

        for (Qcm.Proposition refAnswer : exercise.getCorrectAnswers()) {
            Qcm.Proposition unclonedAnswer = propositionAdapter.getProposition(i), clonedAnswer = new Qcm.Proposition();
            clonedAnswer.fillAsModel(unclonedAnswer);
            clonedAnswer.setTruth(refAnswer.getTruth());
            unclonedAnswer.setTruth(refAnswer.sameAs(clonedAnswer));
            i++;
        }
    }

    @Override
    protected PropositionAdapter createPropositionAdapter() {

        PropositionAdapter adapter = new PropositionAdapter(getItemLayout()) {

            @Override
            protected void styleHolder(PropositionViewHolder holder, int position, int color) {
                super.styleHolder(holder, position, color);

                // Rows painted with a grading color are made focusable and clickable again.
                if (color == answerFailureColor || color == answerMissingColor || color == answerSuccessColor) {
                    holder.editText.setFocusableInTouchMode(true);
                    holder.editText.setFocusable(true);
                    holder.editText.setClickable(true);
                    holder.editText.setFocusableInTouchMode(true);
                }

                // Labels are only added when good answers are displayed. Otherwise any error left
                // on the reused holder is cleared.
                if (isDisplayGoodAnswer()) {
                    Qcm.QcmEntity answer = exercise.getCorrectAnswer(position);
                    Qcm.QcmEntity entity = getProposition(position);
                    String answerLabel = answer.getLabel();

                    if (color == answerFailureColor) {
                        if (!TextUtils.isEmpty(answer.getLabel())) {

                            if (TextUtils.isEmpty(answerLabel)) {

                                int i = indexOfCorrectAnswer(position);
                                holder.editText.setError("(" + (i + 1) + ")");
                            } else holder.editText.setError(answerLabel);

                        }
                        // A wrong row with no label shows its expected 1-based position and a
                        // cross as text. A labeled row shows that position as the error. Example:
                        // a proposition that belongs first shows "(1)".
                        if (TextUtils.isEmpty(entity.getLabel())) {
                            int i = indexOfCorrectAnswer(position);
                            holder.editText.setText("(" + (i + 1) + ")\u2718");
                        } else {
                            int i = indexOfCorrectAnswer(position);
                            holder.editText.setError("(" + (i + 1) + ")");
                        }
                    } else if (color == answerSuccessColor) {
                        // A correct row with no label shows its position and a check mark, and any
                        // earlier error is cleared.
                        if (TextUtils.isEmpty(entity.getLabel())) {
                            int i = indexOfCorrectAnswer(position);
                            holder.editText.setText("(" + (i + 1) + ")\u2714");
                        }

                        holder.editText.setError(null);
                    } else {
                        holder.editText.setError(null);
                    }

                } else {
                    holder.editText.setError(null);
                }

            }

            @Override
            public void setupHolder(PropositionViewHolder holder, final int position) {
                super.setupHolder(holder, position);
                final View sortHandle = holder.getItemView().findViewById(app.res2.IdRes.sortHandle);
                final View checkHandle = holder.getItemView().findViewById(app.res2.IdRes.checkHandle);

                // Pressing down on either handle starts a drag of this holder. Returning false
                // lets the touch still reach the handle view.
                View.OnTouchListener adapterSideEffect = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            itemTouchHelper.startDrag(holder);
                        }
                        return false;
                    }
                };

                if (sortHandle != null)
                    sortHandle.setOnTouchListener(adapterSideEffect);
                if (checkHandle != null)
                    checkHandle.setOnTouchListener(adapterSideEffect);
                // Both handles are shown only while the view is draggable.
                if (sortHandle != null)
                    sortHandle.setVisibility(isDraggable() ? View.VISIBLE : View.GONE);
                if (checkHandle != null)
                    checkHandle.setVisibility(!isDraggable() ? View.GONE : View.VISIBLE);
            }

            @Override
            protected void onPropositionUpdated(List newPropositionSet, Qcm.Proposition proposition, int position) {
                Log.d("OrderablePpView", "proposition_changed");
            }

            @Override
            protected void onCheckChanged(PropositionViewHolder activeHolder, int position, CompoundButton button, boolean checked) {
                Log.d("OrderablePpView", "proposition_checked");
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Binding goes through setupHolder alone, so styling and drag handles are set up
                // on every bind.
                setupHolder((PropositionViewHolder) holder, position);
            }
        };
        adapter.setSelectorType(PropositionAdapter.SelectorType.NONE);
        // Drag stays enabled on the adapter, while the grading state controls movement through
        // getMovementFlags.
        adapter.setDraggable(true);

        return adapter;
    }

    /**
     * The first non-null result is cached and returned on every later call. The method returns
     * null when there is no adapter, no exercise or no proposition. The truth flags are synced
     * with the order before grading, treated exercises too.
     */
    @Override
    public ExerciseView.SheetRating getRatingView() {

        if (result != null)
            return result;

        if (propositionAdapter == null || exercise == null || !exercise.hasProposition())
            return null;
        // The flags must match the current order before the rows are colored, because the coloring
        // compares answer truths.
        syncPropositionTruth();
        setExerciseStateChangeListener(null);
        propositionAdapter.setPropositionListener(null);
        propositionAdapter.setCorrectionMode(false);
        Iterator<Qcm.Proposition> correctIterator = exercise.getCorrectAnswers().iterator();
        final List<Qcm.Proposition> userAnswers = exercise.getAnswers();
        Qcm.Proposition correct, answer;
        int idx = 0;
        boolean sel;

        // Pairs correct answers and user answers by index and stops at the shorter list. Example:
        // 4 correct answers and 3 user answers color only rows 0 to 2.
        while (correctIterator.hasNext()) {

            if (userAnswers.size() <= idx)
                break;

            correct = correctIterator.next();
            answer = userAnswers.get(idx);
            sel = answer.getTruth();

            // A selected row is painted black first, and the runnable then overwrites that color,
            // either at once or after the delay.
            if (sel)
                propositionAdapter.setItemColor(idx, Color.BLACK);

            answerRunnable = createAnswerRunnable(idx, sel, correct.getTruth());

            // Treated exercises show the correction after a fixed 200 ms delay; others are colored
            // immediately.
            if (exercise.isTreated())
                postDelayed(answerRunnable, 200);
            else answerRunnable.run();

            idx++;
        }

        // Stored in result, so the early return above skips regrading on later calls.
        return result = new ExerciseView.SheetRating(exercise);
    }

    public int getItemLayout() {
        // Any positive layout id set through setItemLayout wins. Zero or a negative id falls back
        // to the default item layout.
        return itemLayoutRes > 0 ? itemLayoutRes : app.res.DialogDefaults.defaultItemLayout;
    }

    @Override
    public void setExercise(Exercise exercise) {
        super.setExercise(exercise);
    }

    @Override
    public void setImageLoader(ImageLoader loader) {
        // The image loader goes to the adapter directly instead of being kept by this view.
        propositionAdapter.setImageLoader(loader);
    }

    public void setItemLayout(int itemLayoutRes) {
        this.itemLayoutRes = itemLayoutRes;
    }
}
