package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.creator.entities.PropositionShortcut;
import com.quasatro.core.entities.Qcm;
import com.quasatro.quizzer.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The proposition shortcuts (layout item_shortcut): the name and the propositions of each. A tap on a row opens its actions
 * (edit, delete: views with ids editActionId and deleteActionId), a second tap closes them; an
 * action is told to the listener with the view pressed.
 */
public class ShortcutAdapter extends RecyclerView.Adapter<ShortcutAdapter.ShortcutHolder> {

    public interface ActionListener {
        void onItemAction(View view, PropositionShortcut shortcut, int position);
    }

    static class ShortcutHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView description;
        final View actions;
        final View edit;
        final View delete;

        ShortcutHolder(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.title);
            this.description = itemView.findViewById(R.id.description);
            this.actions = itemView.findViewById(R.id.action);
            this.edit = itemView.findViewById(R.id.editActionId);
            this.delete = itemView.findViewById(R.id.deleteActionId);
        }
    }

    final List<PropositionShortcut> items = new ArrayList<>();
    int openPosition = -1;
    ActionListener actionListener;

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    @SuppressWarnings("unchecked")
    public void setItems(List items) {
        this.items.clear();
        if (items != null)
            this.items.addAll(items);
        openPosition = -1;
        notifyDataSetChanged();
    }

    /** Hides the actions of the row. */
    public void closeItem(int position) {
        if (openPosition == position) {
            openPosition = -1;
            notifyItemChanged(position);
        }
    }

    /** Takes the shortcut out of the list (at position, or wherever it is). */
    public void removeItem(int position, PropositionShortcut shortcut) {
        int index = position >= 0 && position < items.size() && items.get(position) == shortcut ? position : items.indexOf(shortcut);
        if (index < 0)
            return;
        items.remove(index);
        openPosition = -1;
        notifyItemRemoved(index);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ShortcutHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShortcutHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shortcut, parent, false));
    }

    @Override
    public void onBindViewHolder(final ShortcutHolder holder, int position) {
        PropositionShortcut shortcut = items.get(position);
        holder.name.setText(shortcut.getName());
        StringBuilder labels = new StringBuilder();
        for (Qcm.Proposition proposition : shortcut.getPropositions())
            labels.append(labels.length() > 0 ? ", " : "").append(proposition.getLabel());
        holder.description.setText(labels);
        holder.actions.setVisibility(position == openPosition ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            int p = holder.getAdapterPosition();
            if (p < 0)
                return;
            int previous = openPosition;
            openPosition = previous == p ? -1 : p;
            if (previous >= 0)
                notifyItemChanged(previous);
            if (openPosition >= 0)
                notifyItemChanged(openPosition);
        });
        View.OnClickListener action = v -> {
            int p = holder.getAdapterPosition();
            if (actionListener != null && p >= 0)
                actionListener.onItemAction(v, items.get(p), p);
        };
        holder.edit.setOnClickListener(action);
        holder.delete.setOnClickListener(action);
    }
}
