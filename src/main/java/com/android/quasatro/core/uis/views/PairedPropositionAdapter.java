/*
 * Binds the items of a PairedPropositionView as a flat list in which positions 2k and 2k+1 form
 * one pair, the even item in column A and the odd item in column B. Deleting any item removes its
 * whole pair, and binding gives each column its own hint and hides the divider on column A.
 */
package com.android.quasatro.core.uis.views;

import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import adapters.PropositionAdapter;

import app.res2.IdRes;

class PairedPropositionAdapter extends PropositionEditableRecycleView.EditablePropositionAdapter {
    final PairedPropositionView pairedPropositionView;

    PairedPropositionAdapter(PairedPropositionView pairedPropositionView, int fieldIdentifier) {
        pairedPropositionView.super(fieldIdentifier);
        this.pairedPropositionView = pairedPropositionView;
    }

    @Override
    protected boolean onDeleteItem(PropositionAdapter.PropositionViewHolder holder, int origin) {
        // The field loses focus before the list changes, so no focused editor stays tied to a row
        // that is being removed.
        holder.itemView.findViewById(IdRes.FIELD).clearFocus();
        // removes the whole pair the item belongs to
        int position = holder.getAdapterPosition();
        if (position >= 0) {
            // Position 5 gives pairStart 4, which removes items 5 and 4. The higher index is
            // removed first so that pairStart still points at the right item. A lone trailing item
            // has no partner, so only that item is removed.
            int pairStart = position - position % 2;
            if (pairStart + 1 < items.size())
                items.remove(pairStart + 1);
            items.remove(pairStart);
            // The whole list is rebound because two rows vanish and every later row changes
            // column.
            notifyDataSetChanged();
        }
        // True is returned even when the holder had no adapter position and nothing was removed.
        return true;
    }


    @Override
    public void onBindItemView(PropositionAdapter.PropositionViewHolder holder, int position) {
        super.onBindItemView(holder, position);
        // Even positions are column A, the left cell of the two-column grid.
        if (position % 2 == 0) {
            holder.getContentView().findViewById(IdRes.DIVIDER).setVisibility(View.GONE);
            if (!TextUtils.isEmpty(pairedPropositionView.columnATextHint))
                holder.editText.setHint(pairedPropositionView.columnATextHint);
        } else {
            if (!TextUtils.isEmpty(pairedPropositionView.columnBTextHint))
                holder.editText.setHint(pairedPropositionView.columnBTextHint);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder is bound through onBindItemView, so the pair layout and hints apply to each
        // row.
        onBindItemView((PropositionAdapter.PropositionViewHolder) holder, position);
    }
}
