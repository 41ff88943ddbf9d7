/*
 * Shows a question's propositions in a recycler list that can be reordered by dragging and that
 * decorates each row as it is bound. An ItemTouchHelper attached in the constructor swaps items in
 * the backing list, tells the adapter and reports the dragged proposition to listeners kept in a
 * concurrent queue. bindProposition reads the display flags at bind time to wire the cross, edit
 * and clue buttons, hide the media section and colour the label by evaluation type. Each setter
 * stores its flag and calls refresh only when the view is not blocked and is dirty; otherwise the
 * flag takes effect when rows are next bound.
 */
package app.quiz.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.StringMatcher;
import app.res.IdResIds;
import app.res.MiscResIds;
import app.res.StringResIds;
import adapters.PropositionAdapter;
import com.android.quasatro.core.uis.views.EmptyStateRecycleView;
import com.quasatro.core.entities.Qcm;
import app.utils.ViewUtils;

import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PropositionListView extends EmptyStateRecycleView {

    /**
     * Menu type one wires the cross button with click, long-click drag and visibility. Type two
     * wires only the edit button's click and visibility.
     */
    public static int ADVANCED_OPTION_TYPE_ONE = 1;
    public static int ADVANCED_OPTION_TYPE_TWO = 2;

    /**
     * These display flags are read in bindProposition, so a change reaches a row only when it is
     * bound again.
     */
    boolean mediaSectionEnabled = true;
    boolean advancedOptionEnabled = true;
    boolean supportClueIndicator = false;

    int advancedOptionMenuType = ADVANCED_OPTION_TYPE_ONE;
    ItemTouchHelper dragHelper;
    /**
     * Captured from the first bound label so every later bind can restore it before applying an
     * evaluation colour. null means no row has been bound yet.
     */
    Integer defaultTextColor = null;

    public PropositionListView(Context context) {
        this(context, null);
    }

    public PropositionListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PropositionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Dragging is allowed up and down only; the swipe direction mask is 0.
        dragHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.DOWN|ItemTouchHelper.UP, 0) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                getPropositionAdapter().removeProposition(viewHolder.getAdapterPosition());
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            // Swaps both items, then notifies the listeners with the dragged proposition.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int toPosition = target.getAdapterPosition();
                int fromPosition = viewHolder.getAdapterPosition();
                // Read at fromPosition before the swap, so listeners get the dragged proposition.
                // The lookup is skipped when nobody listens.
                Qcm.Proposition proposition;
                if(!itemMovedListeners.isEmpty())
                    proposition = getPropositionAt(fromPosition);
                else
                    proposition = null;
                Collections.swap(getItems(), viewHolder.getAdapterPosition(), target.getAdapterPosition());
                // notifyItemMoved after the swap keeps the adapter's rows in step with the list.
                // Returning true tells ItemTouchHelper the move to the target happened.
                getAdapter().notifyItemMoved(fromPosition, toPosition);
                if(null != proposition){
                    for(OnItemMovedListener listener : itemMovedListeners)
                        listener.onItemMoved(proposition, fromPosition, toPosition);
                }
                return true;
            }
        });

        dragHelper.attachToRecyclerView(this);
    }

    @Override
    public PropositionAdapter.PropositionViewHolder createViewHolder(int viewType) {
        return super.createViewHolder(viewType);
    }

    @Override
    public void bindProposition(final PropositionAdapter.PropositionViewHolder holder, final Qcm.Proposition proposition, final int position) {
        super.bindProposition(holder, proposition, position);

        final View crossButton = holder.getContentView().findViewById(IdResIds.crossButton);
        final View editButton = holder.getContentView().findViewById(IdResIds.editButton);
        final View clueButton = holder.getContentView().findViewById(IdResIds.clueButton);

        // Shared by the cross, edit and clue buttons, it forwards the row's holder, proposition
        // and bound position.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PropositionListView.this.onPropositionClick(v, holder, proposition, position);
            }
        };

        // A long press on the cross or edit button vibrates and starts a drag of this row. Any
        // other view it is set on, here the clue button, gets onPropositionLongClick instead.
        // Returning false reports the long click as not consumed.
        final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ViewUtils.vibrate(getContext(), 45L);
                if(v == crossButton || v == editButton)
                    dragHelper.startDrag(holder);
                else
                    PropositionListView.this.onPropositionLongClick(v, holder, proposition, position);
                return false;
            }
        };

        if(null != crossButton || null != editButton){

            // Only the button that matches advancedOptionMenuType is wired and shown or hidden.
            // The other keeps whatever state its layout or an earlier bind gave it.
            if(null != crossButton && advancedOptionMenuType == ADVANCED_OPTION_TYPE_ONE) {
                crossButton.setOnClickListener(onClickListener);

                crossButton.setOnLongClickListener(onLongClickListener);

                crossButton.setVisibility(advancedOptionEnabled ? View.VISIBLE : View.GONE);
            }

            if(null != editButton && advancedOptionMenuType == ADVANCED_OPTION_TYPE_TWO){
                editButton.setOnClickListener(onClickListener);

                editButton.setVisibility(advancedOptionEnabled ? View.VISIBLE : View.GONE);
            }

        }

        // Media views are only hidden; when the flag is true their visibility is left untouched
        // here.
        if(!mediaSectionEnabled){
            if(null != holder.mediaImage) holder.mediaImage.setVisibility(View.GONE);
            if(null != holder.mediaIcon) holder.mediaIcon.setVisibility(View.GONE);
        }

        if(null == defaultTextColor){
            defaultTextColor = holder.labelView.getCurrentTextColor();
        }

        // The colour is reset first because rows are recycled. Without it, a row bound after a
        // coloured one would keep the old colour.
        holder.labelView.setTextColor(defaultTextColor);
        String evalType = proposition.getEvalType();
        String answerLabel = null;
        // A proposition with an evaluation type may carry an example answer. "label_match_pattern"
        // and "label_contains" get their own colours, and any other type keeps the default.
        if(null !=evalType){
            Integer textColor = defaultTextColor;
                   answerLabel = proposition.getExtras().getString("quasatro_successful_answer_example");
                if(evalType.equals("label_match_pattern"))
                    textColor = getResources().getColor(MiscResIds.matchPatternColor);
                else if(evalType.equals("label_contains"))
                    textColor = getResources().getColor(MiscResIds.containsColor);

            holder.labelView.setTextColor(textColor);
        }

        final TextView t = (TextView) holder.findView(IdResIds.answerExample);

        // Shown only when the example answer is non-empty; the text is the localized prefix, ": "
        // and the example.
        if(null != t){
            t.setVisibility(TextUtils.isEmpty(answerLabel) ? View.GONE: View.VISIBLE);
            t.setText(getResources().getString(StringResIds.successfulAnswerExample)+": "+answerLabel);
        }

        if(null != clueButton){
            clueButton.setOnClickListener(onClickListener);
            clueButton.setOnLongClickListener(onLongClickListener);
            // The clue button appears only when clue indicators are supported and the proposition
            // has a non-empty clue text extra.
            clueButton.setVisibility(supportClueIndicator && !TextUtils.isEmpty(proposition.getExtras().getString("quasatro_clue_text")) ? View.VISIBLE: View.GONE);
        }
    }

    public Integer getDefaultTextColor() {
        return defaultTextColor;
    }

    /**
     * Iteration over this queue is weakly consistent, so listeners can be added or removed while
     * onMove is notifying them without a ConcurrentModificationException.
     */
    final ConcurrentLinkedQueue<OnItemMovedListener> itemMovedListeners = new ConcurrentLinkedQueue<OnItemMovedListener>();

    /**
     * The one-argument form passes position -1 to the positional overload.
     */
    public boolean addItemMovedListener(OnItemMovedListener listener){
        return addItemMovedListener(listener, -1);
    }

    public boolean addItemMovedListener(OnItemMovedListener listener, int position){
        return StringMatcher.addUnique(itemMovedListeners, listener, true, position);
    }

    /**
     * Removes one equal listener and returns whether one was found.
     */
    public boolean removeItemMovedListener(OnItemMovedListener listener){
        return itemMovedListeners.remove(listener);
    }

    public void setAdvancedOptionEnable(boolean advancedOptionEnabled) {
        this.advancedOptionEnabled = advancedOptionEnabled;
        if(!isBlocked() && isDirty()) refresh();
    }

    public void setAdvancedOptionMenuType(int advancedOptionMenuType) {
        this.advancedOptionMenuType = advancedOptionMenuType;
        // Any positive type enables the options, and zero or a negative type disables them,
        // overriding setAdvancedOptionEnable. A type other than the two constants enables them yet
        // wires neither button.
        this.advancedOptionEnabled = this.advancedOptionMenuType > 0;
        if(!isBlocked() && isDirty()) refresh();
    }

    public void setMediaSectionEnable(boolean mediaSectionEnabled){
        this.mediaSectionEnabled = mediaSectionEnabled;
        if(!isBlocked() && isDirty()) refresh();
    }

    public void setSupportClueIndicator(boolean support){
        this.supportClueIndicator = support;
        if(!isBlocked() && isDirty()) refresh();
    }

    /**
     * Called once per onMove, so a drag across several rows gives several calls, each with the
     * positions of that single step.
     */
    public interface OnItemMovedListener {
        void onItemMoved(Qcm.Proposition proposition, int oldPosition, int newPosition);
    }

}
