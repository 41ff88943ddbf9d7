package app.list;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * A RecyclerView adapter over a list of items, with a multi-selection (indexes) and one
 * highlighted item. Subclasses create and bind the rows.
 */
public abstract class SimpleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List items = new ArrayList();
    final TreeSet<Integer> selection = new TreeSet<>();
    boolean selectionMode = false;
    int highlighted = -1;

    public SimpleListAdapter() {
    }

    public SimpleListAdapter(List items) {
        if (items != null)
            this.items = items;
    }

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        setItems(items, true);
    }

    public void setItems(List items, boolean notify) {
        this.items = items != null ? items : new ArrayList();
        selection.clear();
        highlighted = -1;
        if (notify)
            notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * The item at position when it is an instance of type, else null.
     */
    public Object getItemAs(int position, Class type) {
        Object item = getItem(position);
        return type.isInstance(item) ? item : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void add(int index, Object item) {
        items.add(index, item);
        notifyItemInserted(index);
    }

    public void insert(int index, Object item, boolean notify) {
        items.add(index, item);
        if (notify)
            notifyItemInserted(index);
    }

    public void update(int index, Object item) {
        items.set(index, item);
        notifyItemChanged(index);
    }

    public Object remove(int index) {
        Object item = items.remove(index);
        selection.remove(index);
        List<Integer> above = new ArrayList<>(selection.tailSet(index, false));
        selection.removeAll(above);
        for (int i : above)
            selection.add(i - 1);
        if (highlighted == index)
            highlighted = -1;
        else if (highlighted > index)
            highlighted--;
        notifyItemRemoved(index);
        return item;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    /**
     * Highlights the item (one at a time); detailMode also selects it.
     */
    public void selectItem(Object item, boolean detailMode) {
        highlighted = items.indexOf(item);
        if (detailMode && highlighted >= 0)
            selection.add(highlighted);
        notifyDataSetChanged();
    }

    public boolean isHighlighted(int position) {
        return position == highlighted || selection.contains(position);
    }

    public void toggleSelection(int position) {
        if (!selection.remove(position))
            selection.add(position);
        notifyItemChanged(position);
    }

    public void select(Integer... indexes) {
        for (Integer i : indexes)
            if (i != null && i >= 0 && i < items.size())
                selection.add(i);
        notifyDataSetChanged();
    }

    public void selectAll() {
        for (int i = 0; i < items.size(); i++)
            selection.add(i);
        notifyDataSetChanged();
    }

    /**
     * Clears the selection, keeping the first keep selected indexes.
     */
    public void deselectAll(int keep) {
        List<Integer> kept = new ArrayList<>(selection).subList(0, Math.min(keep, selection.size()));
        selection.retainAll(kept);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selection.clear();
        highlighted = -1;
        notifyDataSetChanged();
    }

    public boolean hasSelection() {
        return !selection.isEmpty();
    }

    public int getSelectedCount() {
        return selection.size();
    }

    public List<Integer> getSelectedIndexes() {
        return new ArrayList<>(selection);
    }

    public List getSelectedItems() {
        List selected = new ArrayList();
        for (int i : selection)
            if (i < items.size())
                selected.add(items.get(i));
        return Collections.unmodifiableList(selected);
    }

    public Object getSelectedItem(int index) {
        List selected = getSelectedItems();
        return index < selected.size() ? selected.get(index) : null;
    }
}
