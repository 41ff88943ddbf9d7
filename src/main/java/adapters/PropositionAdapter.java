/*
 * Binds a list of propositions to RecyclerView rows where a pick sets a proposition's truth, and
 * each row's label can take a colour. Indexes into the list are kept apart from row positions:
 * reorder builds a shuffled row-to-index table, indexAt maps a bound row to its index, and rowOf
 * maps an index back for notify calls. A selector toggle or a checkable row tap goes to
 * changePick, which sets the truth and then calls the hook and listeners while activePosition
 * marks the changing index. Five flags decide whether picks may change.
 */
package adapters;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.Qcm;

import app.image.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a list of propositions, one row each: the label, the image, a selector that holds the
 * proposition's truth (the user's choice), and a colour per row (the correction).
 * <p>
 * Every index of this API is an index in the proposition list. With shuffle on, rows show the
 * list in a shuffled order, but the list itself keeps its order.
 * <p>
 * Rows are an item layout (or a built-in row when none is given) whose views carry framework ids:
 * label {@code @android:id/text1}, selector {@code @android:id/checkbox}, image
 * {@code @android:id/icon}, mark {@code @android:id/summary}, leading and trailing icons
 * {@code @android:id/icon1} and {@code icon2}, text input {@code @android:id/input}, second label
 * {@code @android:id/text2}, media image {@code @android:id/background}, media icon
 * {@code @android:id/icon_frame}, content {@code @android:id/content}.
 */
public class PropositionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The input mode where the user picks propositions (sets their truth).
     */
    public static final int INPUT_MODE_SELECTION = 2;

    /**
     * How a row shows that it is picked: by its selector box, or (NONE) by the row itself.
     */
    public enum SelectorType {NONE, CHECKBOX}

    /**
     * Runs before the adapter's own tap handling. Returning true stops a checkable row from
     * toggling its pick.
     */
    public interface OnItemClickListener {
        /**
         * @return true when the click was consumed
         */
        boolean onItemViewClick(View view, PropositionViewHolder viewHolder, Qcm.Proposition proposition, int position);
    }

    /**
     * Whatever this returns is what the row's long-click handler returns, so true consumes the
     * long press.
     */
    public interface OnItemLongClickListener {
        boolean onItemViewLongClick(View view, PropositionViewHolder viewHolder, Qcm.Proposition proposition, int position);
    }

    /**
     * Called last in setupHolder, after the label, image, selector, click handlers and colour are
     * set, so it can override any of them.
     */
    public interface OnBindViewHolderListener {
        void bindPropositionHolder(PropositionViewHolder holder, Qcm.Proposition proposition, int position);
    }

    /**
     * Called at the end of changePick, after onPropositionUpdated, while activePosition still
     * holds the index being changed.
     */
    public interface PropositionListener {
        void onPropositionChanged(PropositionViewHolder holder, Qcm.Proposition proposition, int position);
    }

    /**
     * Held by reference: setPropositions keeps the caller's list, and picks call setTruth on its
     * elements.
     */
    protected List<Qcm.Proposition> propositions = new ArrayList<>();
    final int itemLayout;
    /**
     * Colours are keyed by proposition index, not by row. Replacing or removing propositions
     * shifts indexes, so both clear this map.
     */
    final Map<Integer, Integer> itemColors = new HashMap<>();
    /**
     * Marks "no colour set": styleHolder puts the label's own colours back instead of applying
     * this value.
     */
    final int defaultColor = -1;
    /**
     * The row-to-index table when shuffled, null otherwise; order[row] is the index shown at that
     * row.
     */
    int[] order;
    SelectorType selectorType = SelectorType.CHECKBOX;
    int inputMode = INPUT_MODE_SELECTION;
    boolean multipleChoice = true;
    boolean selectionEnabled = true;
    boolean checkable;
    boolean inputEnable = true;
    boolean correctionMode = true;
    boolean propositionsEnabled = true;
    boolean draggable;
    boolean shuffle;
    float textSize = -1;
    /**
     * The index whose pick changePick is reporting; -1 at all other times.
     */
    int activePosition = -1;
    ImageLoader imageLoader;
    OnBindViewHolderListener onBindViewHolderListener;
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    OnItemClickListener onItemClickListener;
    OnItemLongClickListener onItemLongClickListener;
    PropositionListener propositionListener;

    public PropositionAdapter() {
        this(0);
    }

    /**
     * @param itemLayout the row layout, 0 for the built-in row
     */
    public PropositionAdapter(int itemLayout) {
        this.itemLayout = itemLayout;
    }

    /**
     * Shows the given list itself: choices made in the rows land in it.
     */
    public void setPropositions(List<Qcm.Proposition> propositions) {
        // Colours are dropped and a new shuffle is drawn, because old indexes do not match the new
        // list.
        this.propositions = propositions != null ? propositions : new ArrayList<Qcm.Proposition>();
        itemColors.clear();
        reorder();
        notifyDataSetChanged();
    }

    public List<Qcm.Proposition> getPropositions() {
        return propositions;
    }

    public Qcm.Proposition getProposition(int index) {
        return propositions.get(index);
    }

    public Qcm.Proposition removeProposition(int index) {
        // Indexes after the removed one shift down by one, so colours keyed by index are cleared
        // and the shuffle table is rebuilt. The hook then receives the removed proposition with
        // its former index.
        Qcm.Proposition removed = propositions.remove(index);
        itemColors.clear();
        reorder();
        notifyDataSetChanged();
        onPropositionUpdated(propositions, removed, index);
        return removed;
    }

    public boolean isEmpty() {
        return propositions.isEmpty();
    }

    @Override
    public int getItemCount() {
        return propositions.size();
    }

    private void reorder() {
        // Without shuffle, each row shows the index equal to its position.
        if (!shuffle) {
            order = null;
            return;
        }
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < propositions.size(); i++)
            indexes.add(i);
        // Example: for 3 propositions the shuffle may give [2, 0, 1], so row 0 shows index 2 and
        // row 1 shows index 0.
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = indexes.get(i);
    }

    int indexAt(int row) {
        // If the list size differs from the table's length (the list belongs to the caller and can
        // change elsewhere), a row maps to its own position instead of reading the table.
        return order != null && order.length == propositions.size() ? order[row] : row;
    }

    int rowOf(int index) {
        if (order == null || order.length != propositions.size())
            return index;
        // A linear search for the row showing the index: with order [2, 0, 1], rowOf(0) is 1. An
        // index not in the table returns itself.
        for (int row = 0; row < order.length; row++)
            if (order[row] == index)
                return row;
        return index;
    }

    public void setItemColor(int index, int color) {
        setItemColorAndNotify(index, color, true);
    }

    public void setItemColorAndNotify(int index, int color, boolean notify) {
        // The colour is stored even for an index outside the list. Only the notify is guarded, and
        // it targets the row where the index is shown.
        itemColors.put(index, color);
        if (notify && index >= 0 && index < propositions.size())
            notifyItemChanged(rowOf(index));
    }

    public int getItemColor(int index, int defaultValue) {
        // Returns defaultValue for an index that was never coloured or whose colour was cleared.
        Integer color = itemColors.get(index);
        return color != null ? color : defaultValue;
    }

    /**
     * The colour of a row nobody coloured: -1.
     */
    public int getDefaultColor() {
        return defaultColor;
    }

    public void setSelectorType(SelectorType selectorType) {
        // Rebinds all rows because the selector's visibility is worked out in setupHolder.
        this.selectorType = selectorType;
        notifyDataSetChanged();
    }

    /**
     * Sets how rows show a pick and whether several propositions may be picked.
     */
    public void select(SelectorType selectorType, boolean multipleChoice, boolean notify) {
        this.selectorType = selectorType;
        // multipleChoice is only stored and returned; changePick does not read it. A listener
        // keeps a single pick by calling clearSelection.
        this.multipleChoice = multipleChoice;
        if (notify)
            notifyDataSetChanged();
    }

    public boolean isMultipleChoice() {
        return multipleChoice;
    }

    public List<Integer> getSelectedIndexes() {
        List<Integer> indexes = new ArrayList<>();
        // Indexes come in list order, not row order, whatever the shuffle.
        for (int i = 0; i < propositions.size(); i++)
            if (propositions.get(i).getTruth())
                indexes.add(i);
        return indexes;
    }

    public List<Qcm.Proposition> getSelectedPropositions() {
        List<Qcm.Proposition> selected = new ArrayList<>();
        for (Qcm.Proposition proposition : propositions)
            if (proposition.getTruth())
                selected.add(proposition);
        return selected;
    }

    /**
     * Unpicks every proposition but the one whose change is being reported, so a listener can keep
     * a single pick. Unpicked rows lose their colour.
     */
    public void clearSelection() {
        // Example: with picks at 0 and 2 while the change to 2 is being reported, index 0 is
        // unpicked, loses its colour and has its row rebound, and index 2 keeps its pick. Called
        // outside changePick, activePosition is -1, so every pick is cleared.
        for (int i = 0; i < propositions.size(); i++) {
            if (i != activePosition && propositions.get(i).getTruth()) {
                propositions.get(i).setTruth(false);
                itemColors.remove(i);
                notifyItemChanged(rowOf(i));
            }
        }
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
        notifyDataSetChanged();
    }

    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    /**
     * With a checkable adapter a tap on a row picks or unpicks it.
     */
    public void setCheckable(boolean checkable) {
        // No rebind is needed: the row click handler reads this flag at tap time.
        this.checkable = checkable;
    }

    /**
     * Off, the user can no longer change picks.
     */
    public void setCorrectionMode(boolean correctionMode) {
        this.correctionMode = correctionMode;
        notifyDataSetChanged();
    }

    public void setInputEnable(boolean inputEnable) {
        this.inputEnable = inputEnable;
        notifyDataSetChanged();
    }

    public void setInputMode(int inputMode) {
        this.inputMode = inputMode;
        notifyDataSetChanged();
    }

    public void setPropositionsEnabled(boolean enabled) {
        this.propositionsEnabled = enabled;
        notifyDataSetChanged();
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
        // A new shuffle is drawn on every call, even when the flag does not change.
        reorder();
        notifyDataSetChanged();
    }

    public void setTextSize(float spSize) {
        this.textSize = spSize;
        notifyDataSetChanged();
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setOnBindViewHolderListener(OnBindViewHolderListener listener) {
        this.onBindViewHolderListener = listener;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    public void setOnItemViewClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemViewLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    public void setPropositionListener(PropositionListener listener) {
        this.propositionListener = listener;
    }

    boolean canChangePicks() {
        // Picks can change only when all five conditions hold. The result sets the selector's
        // enabled state and gates row taps.
        return selectionEnabled && inputEnable && correctionMode && propositionsEnabled && inputMode == INPUT_MODE_SELECTION;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row;
        if (itemLayout != 0) {
            // A custom layout needs a view with id text1, because setupHolder writes the label to
            // it without a null check.
            row = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        } else {
            // The built-in row holds a checkbox, a label that takes the spare width (weight 1), an
            // image and a hidden mark view, each with the id the holder looks up.
            LinearLayout layout = new LinearLayout(parent.getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            CheckBox selector = new CheckBox(parent.getContext());
            selector.setId(android.R.id.checkbox);
            layout.addView(selector);
            TextView label = new TextView(parent.getContext());
            label.setId(android.R.id.text1);
            layout.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageView image = new ImageView(parent.getContext());
            image.setId(android.R.id.icon);
            layout.addView(image);
            TextView mark = new TextView(parent.getContext());
            mark.setId(android.R.id.summary);
            mark.setVisibility(View.GONE);
            layout.addView(mark);
            row = layout;
        }
        return new PropositionViewHolder(row);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The bound row is turned into its proposition index, and everything from here on works
        // with that index.
        setupHolder((PropositionViewHolder) holder, indexAt(position));
    }

    /**
     * Binds the proposition at index to the row, styles it with its colour, then lets the bind
     * listener add its own.
     */
    public void setupHolder(final PropositionViewHolder holder, final int index) {
        final Qcm.Proposition proposition = propositions.get(index);
        holder.editText.setText(proposition.getLabel());
        // textSize stays -1 until it is set, and until then the label keeps its layout's size.
        if (textSize > 0)
            holder.editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        if (holder.imageView != null) {
            // The image view is hidden when the proposition has no image URI.
            boolean hasImage = !TextUtils.isEmpty(proposition.getImageUri());
            holder.imageView.setVisibility(hasImage ? View.VISIBLE : View.GONE);
            if (hasImage && imageLoader != null)
                imageLoader.displayImage(proposition.getImageUri(), holder.imageView);
        }

        final CompoundButton selector = holder.selector;
        if (selector != null) {
            // The listener is removed first, so that setChecked during binding does not call
            // changePick with the recycled row's old index.
            selector.setOnCheckedChangeListener(null);
            selector.setChecked(proposition.getTruth());
            // The selector is hidden in NONE mode or in any input mode other than selection.
            selector.setVisibility(selectorType != SelectorType.NONE && inputMode == INPUT_MODE_SELECTION ? View.VISIBLE : View.GONE);
            selector.setEnabled(canChangePicks());
            selector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // The index is captured at bind. Removals call notifyDataSetChanged, which
                    // rebinds every row with its new index.
                    changePick(holder, index, checked);
                }
            });
        }
        holder.itemView.setEnabled(propositionsEnabled);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The outside click listener runs first and can consume the tap.
                if (onItemClickListener != null && onItemClickListener.onItemViewClick(view, holder, proposition, index))
                    return;
                // Only a tap on the row itself toggles the pick. The image view shares this
                // handler, but a tap on it does not pick.
                if (view == holder.itemView && checkable && canChangePicks())
                    changePick(holder, index, !proposition.getTruth());
            }
        };
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return onItemLongClickListener != null && onItemLongClickListener.onItemViewLongClick(view, holder, proposition, index);
            }
        };
        holder.itemView.setOnClickListener(clickListener);
        holder.itemView.setOnLongClickListener(longClickListener);
        if (holder.imageView != null)
            holder.imageView.setOnClickListener(clickListener);

        // The colour is applied on every bind, so a recycled row shows its own index's colour or
        // gets the label's colours back.
        styleHolder(holder, index);
        if (onBindViewHolderListener != null)
            onBindViewHolderListener.bindPropositionHolder(holder, proposition, index);
    }

    private void changePick(PropositionViewHolder holder, int index, boolean checked) {
        Qcm.Proposition proposition = propositions.get(index);
        proposition.setTruth(checked);
        // On a row tap the selector still shows the old state. It is set without a listener, and
        // the row is rebound, which attaches the listener again through setupHolder.
        if (holder.selector != null && holder.selector.isChecked() != checked) {
            holder.selector.setOnCheckedChangeListener(null);
            holder.selector.setChecked(checked);
            notifyItemChanged(rowOf(index));
        }
        // activePosition is reset in finally, so an exception from a listener does not leave
        // clearSelection sparing an old index.
        activePosition = index;
        try {
            // holder.selector is null when the layout has no checkbox, and it is passed on as it
            // is to the hook and to the checked-change listener.
            onCheckChanged(holder, index, holder.selector, checked);
            if (onCheckedChangeListener != null)
                onCheckedChangeListener.onCheckedChanged(holder.selector, checked);
            onPropositionUpdated(propositions, proposition, index);
            if (propositionListener != null)
                propositionListener.onPropositionChanged(holder, proposition, index);
        } finally {
            activePosition = -1;
        }
    }

    protected void styleHolder(PropositionViewHolder holder, int index) {
        // Falls back to -1, so an index that was never coloured gets the label's original colours.
        styleHolder(holder, index, getItemColor(index, defaultColor));
    }

    /**
     * Colours the label with the row colour, or gives it back its own colours for the default.
     */
    protected void styleHolder(PropositionViewHolder holder, int index, int color) {
        // Example: after setItemColor(1, c), the row showing index 1 gets colour c. With -1, the
        // colours saved when the holder was created are put back.
        if (color != defaultColor)
            holder.editText.setTextColor(color);
        else if (holder.defaultTextColors != null)
            holder.editText.setTextColor(holder.defaultTextColors);
    }

    /**
     * Called after a proposition was picked, unpicked or removed.
     */
    protected void onPropositionUpdated(List newPropositionSet, Qcm.Proposition proposition, int index) {
    }

    /**
     * Called when a row is picked or unpicked, before the listeners.
     */
    protected void onCheckChanged(PropositionViewHolder activeHolder, int index, CompoundButton button, boolean checked) {
    }

    /**
     * Looks up each view by framework id once. A view missing from the layout leaves its field
     * null, except labelView and input, which fall back to the text1 view, and contentView, which
     * falls back to the row.
     */
    public static class PropositionViewHolder extends RecyclerView.ViewHolder {
        public final TextView editText;
        public final TextView labelView;
        public final TextView input;
        public final TextView markView;
        public final ImageView imageView;
        public final View leadingIcon;
        public final View trailingIcon;
        public final View mediaImage;
        public final View mediaIcon;
        final CompoundButton selector;
        final View contentView;
        final ColorStateList defaultTextColors;

        public PropositionViewHolder(View itemView) {
            super(itemView);
            editText = itemView.findViewById(android.R.id.text1);
            TextView label = itemView.findViewById(android.R.id.text2);
            labelView = label != null ? label : editText;
            TextView field = itemView.findViewById(android.R.id.input);
            input = field != null ? field : editText;
            markView = itemView.findViewById(android.R.id.summary);
            imageView = itemView.findViewById(android.R.id.icon);
            leadingIcon = itemView.findViewById(android.R.id.icon1);
            trailingIcon = itemView.findViewById(android.R.id.icon2);
            mediaImage = itemView.findViewById(android.R.id.background);
            mediaIcon = itemView.findViewById(android.R.id.icon_frame);
            selector = itemView.findViewById(android.R.id.checkbox);
            View content = itemView.findViewById(android.R.id.content);
            contentView = content != null ? content : itemView;
            // Saved before any bind colours the label, so styleHolder can restore the layout's own
            // colours.
            defaultTextColors = editText != null ? editText.getTextColors() : null;
        }

        public View getItemView() {
            return itemView;
        }

        public View getContentView() {
            return contentView;
        }

        public View getSelectorView() {
            return selector;
        }

        public View findView(int id) {
            return itemView.findViewById(id);
        }
    }
}
