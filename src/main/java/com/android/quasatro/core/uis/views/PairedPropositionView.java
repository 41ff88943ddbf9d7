/*
 * An abstract editable list laid out as a two-column grid, where each pair of consecutive
 * propositions forms one row. Its adapter handles pair deletion and column hints. The data
 * observer puts back one empty pair whenever the list becomes empty. setPropositions and refresh
 * pad an odd-sized list with a blank proposition, so pairs are always complete. Subclasses receive
 * each bound row through onBindViewHolder after the selector and divider are set up.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.uis.views.LayoutManagerFactory;

import adapters.PropositionAdapter;

import com.quasatro.core.entities.Qcm;

import app.res2.IdRes;

import java.util.ArrayList;
import java.util.List;

public abstract class PairedPropositionView extends PropositionEditableRecycleView {
    String columnATextHint;
    String columnBTextHint;
    int itemColumnSpacing = 4;

    public PairedPropositionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The next-action key moves from column A to column B and then to the next pair.
        setInputImeOptions(EditorInfo.IME_ACTION_NEXT);
        // With two columns, item i lands in column i % 2, which matches the adapter's even and odd
        // split.
        setLayoutManager(LayoutManagerFactory.createGrid(getContext(), 2));
        setClipToPadding(true);
        setDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // When the last pair is deleted, one empty pair is added back so the user always
                // has fields to type in.
                if (getItemCount() == 0) {
                    PairedPropositionView.this.resetPropositions();
                    PairedPropositionView.this.refresh();
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {

                super.onItemRangeRemoved(positionStart, itemCount);
                if (getItemCount() == 0) {
                    PairedPropositionView.this.resetPropositions();
                    PairedPropositionView.this.refresh();
                }
            }
        });
        addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int childAdapterPos = parent.getChildAdapterPosition(view);
                // only the first item gets a top spacing
                if (childAdapterPos == 0) {
                    outRect.top = itemColumnSpacing;
                } else
                    outRect.top = 0;
                // Each cell gets the same horizontal inset, so with a spacing of 4 the gap between
                // columns is 8 pixels and the outer edges are 4 pixels.
                outRect.left = itemColumnSpacing;
                outRect.right = itemColumnSpacing;
                outRect.bottom = itemColumnSpacing;
            }
        });
        setOnBindViewHolderListener(new PropositionAdapter.OnBindViewHolderListener() {

            @Override
            public void bindPropositionHolder(PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {
                holder.getSelectorView().setVisibility(View.GONE);
                // The divider is shown only on column B, so it separates the two halves of a pair.
                holder.getContentView().findViewById(IdRes.DIVIDER).setVisibility(position % 2 == 0 ? View.GONE : View.VISIBLE);
                // Subclasses get their per-row binding hook only after this layout setup.
                PairedPropositionView.this.onBindViewHolder(holder, proposition, position);
            }
        });
        setItemSelectorType(PropositionAdapter.SelectorType.NONE);
        setDefaultCheckState(true);
    }

    public void setColumnTextHints(String columnATextHint, String columnBTextHint) {
        this.columnATextHint = columnATextHint;
        this.columnBTextHint = columnBTextHint;
    }

    @Override
    protected void onPropositionChanged(List list, Qcm.Proposition proposition, int position) {
        super.onPropositionChanged(list,proposition,position);
    }

    public void setColumnATextHint(String columnATextHint) {
        this.columnATextHint = columnATextHint;
    }

    public void setColumnBTextHint(String columnBTextHint) {
        this.columnBTextHint = columnBTextHint;
    }

    public void setItemColumnSpacing(int spacing) {
        this.itemColumnSpacing = spacing;
        // Spacing is read by the item decoration on each layout, so a refresh applies it at once;
        // a detached view picks it up when it is next laid out.
        if (isAttachedToWindow()) {
            refresh();
        }
    }

    @Override
    protected PropositionEditableRecycleView.EditablePropositionAdapter createAdapter() {
        return new PairedPropositionAdapter(this, fieldIdentifier);
    }

    @Override
    public void setPropositions(List<Qcm.Proposition> propositions) {
        // The caller's list is changed in place: an odd count such as 3 gets a blank fourth item
        // so the last pair is complete.
        if (propositions.size() % 2 != 0) {
            propositions.add(new Qcm.Proposition("", true));
        }
        super.setPropositions(propositions);
    }

    @Override
    public void resetPropositions() {
        List<Qcm.Proposition> propositions = new ArrayList<>();
        propositions.add(new Qcm.Proposition("", true));
        propositions.add(new Qcm.Proposition("", true));
        // One empty pair, both blank and with truth true, like the padding items.
        propositionAdapter.setItems(propositions);
    }

    @Override
    public void refresh() {
        // keeps the items in complete pairs
        if (propositionAdapter.getItemCount() % 2 != 0)
            propositionAdapter.getItems().add(new Qcm.Proposition("", true));
        // Padding happens before the base refresh so the rebind never shows a half pair.
        super.refresh();
    }
}
