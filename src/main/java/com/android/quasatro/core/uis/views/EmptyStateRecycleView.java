/*
 * Gives an editable proposition list an empty-state reaction. The constructor sets the keyboard
 * action to "next", installs a layout manager from LayoutManagerFactory and registers an adapter
 * data observer. When a removal leaves the adapter with no items, the observer shows the empty
 * view and clears the answers.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.uis.views.LayoutManagerFactory;

public abstract class EmptyStateRecycleView extends PropositionEditableRecycleView {

    public EmptyStateRecycleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputImeOptions(EditorInfo.IME_ACTION_NEXT);
        setLayoutManager(LayoutManagerFactory.create(context));
        setClipToPadding(true);
        // onChanged has an empty body, so a whole-data-set change never triggers the empty-state
        // check; only item removals do.
        setDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {

            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                // Checked after the removal has been applied, so removing the last item (for
                // example, the only remaining row) is what switches to the empty view.
                if (getItemCount() == 0) {
                    showEmptyView();
                    clearAnswers();
                }
            }
        });
    }

}
