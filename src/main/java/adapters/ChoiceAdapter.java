/*
 * Shows an array of strings in the platform's one-line list row and reports taps through an
 * optional listener, with the tapped text and its current adapter position. The array is held by
 * reference; setItems swaps it and rebinds every row.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list of choices, one line of text each; a click on a line is reported with its text and
 * position.
 */
public class ChoiceAdapter extends RecyclerView.Adapter<ChoiceAdapter.ChoiceHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, String text, int position);
    }

    public static class ChoiceHolder extends RecyclerView.ViewHolder {
        public final TextView textView;

        ChoiceHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(android.R.id.text1);
        }
    }

    /**
     * Starts empty, and setItems turns null into an empty array, so getItemCount always has a
     * length to read.
     */
    String[] items = new String[0];
    ItemClickListener listener;

    public void setItems(String[] items) {
        this.items = items != null ? items : new String[0];
        notifyDataSetChanged();
    }

    /**
     * There is no bounds check: a position outside 0..length-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getItem(int position) {
        return items[position];
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public ChoiceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ChoiceHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChoiceHolder holder, int position) {
        holder.textView.setText(items[position]);
        holder.itemView.setOnClickListener(v -> {
            // The position is read when the tap happens, not at bind. A negative value means the
            // row has no adapter position, and the tap is ignored.
            int p = holder.getAdapterPosition();
            if (listener != null && p >= 0)
                listener.onItemClick(v, items[p], p);
        });
    }
}
