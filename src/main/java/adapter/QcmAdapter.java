/*
 * Turns a list of Qcm objects into RecyclerView rows inflated from a layout the caller gives,
 * filling in the row number and question label and sending clicks to two optional listeners. The
 * list is held by reference and can be swapped through setItems, which rebinds every row, while
 * removeItem only edits the list. Each bind installs new click handlers that read the holder's
 * adapter position when the click happens, so a row that moved after binding still reports the
 * right item.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.Qcm;
import com.quasatro.quizzer.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The questions of a questionnaire as rows: the 1-based number, the question text, and a menu
 * button. Clicks on a row or on its menu button go to the click listener (with the view clicked).
 */
public class QcmAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view passed in is either the row or its menu button, so one handler can tell them apart.
     * The qcm comes from getItem and is null for a position outside the list.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, Qcm qcm, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(ItemHolder holder, Qcm qcm, int position);
    }

    /**
     * Views are looked up by id once. If the layout lacks text1, text2 or the menu, that field
     * stays null, and bindItem checks for it.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        public final View contentView;
        public final TextView positionText;
        public final TextView labelText;
        public final View menuButton;

        public ItemHolder(View itemView) {
            super(itemView);
            contentView = itemView;
            positionText = itemView.findViewById(android.R.id.text1);
            labelText = itemView.findViewById(android.R.id.text2);
            menuButton = itemView.findViewById(R.id.item_menu);
        }
    }

    final int layoutRes;
    List items;
    OnItemClickListener onItemClickListener;
    OnItemLongClickListener onItemLongClickListener;

    public QcmAdapter(int layoutRes, List items) {
        this.layoutRes = layoutRes;
        // A null list becomes an empty ArrayList, so getItemCount and getItem do not meet a null
        // list.
        this.items = items != null ? items : new ArrayList();
    }

    public QcmAdapter setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
        return this;
    }

    public QcmAdapter setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
        return this;
    }

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items != null ? items : new ArrayList();
        notifyDataSetChanged();
    }

    /**
     * Returns null instead of throwing for a position outside 0..size-1. bindItem and the click
     * handlers rely on this.
     */
    public Qcm getItem(int position) {
        return position >= 0 && position < items.size() ? (Qcm) items.get(position) : null;
    }

    /**
     * Positions out of range are ignored. No notify call is made here, so the caller tells the
     * RecyclerView about the removal.
     */
    public void removeItem(int position) {
        if (position >= 0 && position < items.size())
            items.remove(position);
    }

    /** Binds again the rows from one position to another, both included. */
    public void refreshItems(int from, int to) {
        // Both ends are included: refreshItems(3, 5) rebinds 3 rows (3, 4 and 5). When to is less
        // than from, nothing happens.
        if (to >= from)
            notifyItemRangeChanged(from, to - from + 1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemHolder) holder, position);
    }

    public void bindItem(final ItemHolder holder, int position) {
        final Qcm qcm = getItem(position);
        // Rows are numbered from 1, so position 0 shows "1".
        if (holder.positionText != null)
            holder.positionText.setText(String.valueOf(position + 1));
        // A null qcm, question or label gives an empty string, so a recycled row does not keep the
        // label it showed before.
        if (holder.labelText != null)
            holder.labelText.setText(qcm != null && qcm.getQuestion() != null && qcm.getQuestion().getLabel() != null ? qcm.getQuestion().getLabel() : "");
        View.OnClickListener click = v -> {
            // The position is read at click time, not captured at bind, because rows can move
            // without rebinding. A negative value means the row has no adapter position, and the
            // click is dropped.
            int p = holder.getAdapterPosition();
            if (onItemClickListener != null && p >= 0)
                onItemClickListener.onItemClick(v, getItem(p), p);
        };
        // The row and the menu button share one handler; the listener tells them apart by the view
        // it receives.
        holder.contentView.setOnClickListener(click);
        if (holder.menuButton != null)
            holder.menuButton.setOnClickListener(click);
        holder.contentView.setOnLongClickListener(v -> {
            int p = holder.getAdapterPosition();
            // Returns false, leaving the long press unconsumed, when there is no listener or no
            // position.
            return onItemLongClickListener != null && p >= 0 && onItemLongClickListener.onItemLongClick(holder, getItem(p), p);
        });
    }
}
