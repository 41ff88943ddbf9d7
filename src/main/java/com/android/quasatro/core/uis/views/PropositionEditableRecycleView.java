package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.List;

import adapters.PropositionAdapter;
import app.image.ImageLoader;
import app.res.DialogConstants;
import app.res2.IdRes;
import codec.ValueDecoder;

/**
 * A list of propositions edited as text fields, one row each: the field shows the label and
 * writes what is typed back into it. Rows can be appended (by code, or by the keyboard's action on
 * the last field), cleared or removed, and coloured by state. Subclasses hear of every change
 * through onPropositionChanged and of every bind through onBindViewHolder.
 */
public class PropositionEditableRecycleView extends RecyclerView {

    /**
     * Told of each change an adapter's row makes to its proposition (edited, removed).
     */
    public interface OnItemChangeListener {
        void onItemChanged(List items, Qcm.Proposition proposition, int position);
    }

    /**
     * The id of the view holding a row's text field (the field itself, or its container).
     */
    protected int fieldIdentifier = IdRes.FIELD;
    protected EditablePropositionAdapter propositionAdapter;
    /**
     * The same adapter, when it is an EditableAdapter.
     */
    EditableAdapter adapter;
    int inputImeOptions = EditorInfo.IME_ACTION_DONE;
    boolean defaultCheckState = false;
    boolean cancelableItemEnable = true;
    boolean fieldRequestFocusOnAppend = true;
    String textHint;
    ValueDecoder<String, Integer> inputHint;
    RecyclerView.AdapterDataObserver dataObserver;
    PropositionAdapter.OnItemClickListener itemClickListener;
    PropositionAdapter.OnItemLongClickListener itemLongClickListener;
    final OnItemChangeListener itemChangeListener = new OnItemChangeListener() {
        @Override
        public void onItemChanged(List items, Qcm.Proposition proposition, int position) {
            onPropositionChanged(items, proposition, position);
        }
    };

    public PropositionEditableRecycleView(Context context) {
        this(context, null);
    }

    public PropositionEditableRecycleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PropositionEditableRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context));
        propositionAdapter = createAdapter();
        if (propositionAdapter instanceof EditableAdapter)
            adapter = (EditableAdapter) propositionAdapter;
        propositionAdapter.setOnItemChangeListener(itemChangeListener);
        propositionAdapter.setOnBindViewHolderListener(new PropositionAdapter.OnBindViewHolderListener() {
            @Override
            public void bindPropositionHolder(PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {
                onBindViewHolder(holder, proposition, position);
            }
        });
        setAdapter(propositionAdapter);
    }

    protected EditablePropositionAdapter createAdapter() {
        return new EditablePropositionAdapter();
    }

    /**
     * Called for each row bound: gives the field its hint, and shows the clear button only on
     * cancelable, editable rows.
     */
    public void onBindViewHolder(PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {
        if (holder.editText != null) {
            String hint = inputHint != null ? inputHint.decode(position) : textHint;
            if (hint != null)
                holder.editText.setHint(hint);
        }
        if (holder.trailingIcon != null)
            holder.trailingIcon.setVisibility(cancelableItemEnable && propositionAdapter.editable ? View.VISIBLE : View.GONE);
    }

    /**
     * Called after a row changed its proposition (typed text, or a removal).
     */
    protected void onPropositionChanged(List items, Qcm.Proposition proposition, int position) {
    }

    protected void onItemFocusChanged(View view, boolean focused, Qcm.Proposition proposition, int position) {
    }

    public void setOnBindViewHolderListener(PropositionAdapter.OnBindViewHolderListener listener) {
        propositionAdapter.setOnBindViewHolderListener(listener);
    }

    /**
     * Builds a row: the item layout when one is set, else a field with a selector before it, a
     * clear button after it and a divider under it.
     */
    public PropositionAdapter.PropositionViewHolder createViewHolder(int viewType) {
        int itemLayoutRes = propositionAdapter.itemLayoutRes;
        if (itemLayoutRes != 0)
            return new PropositionAdapter.PropositionViewHolder(LayoutInflater.from(getContext()).inflate(itemLayoutRes, this, false));
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        CheckBox selector = new CheckBox(context);
        selector.setId(android.R.id.checkbox);
        line.addView(selector);
        FrameLayout field = new FrameLayout(context);
        field.setId(propositionAdapter.fieldId);
        EditText editText = new EditText(context);
        editText.setId(android.R.id.text1);
        field.addView(editText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        line.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton clear = new ImageButton(context);
        clear.setId(android.R.id.icon2);
        clear.setImageResource(DialogConstants.deleteIcon);
        clear.setBackground(null);
        line.addView(clear);
        row.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View divider = new View(context);
        divider.setId(IdRes.DIVIDER);
        divider.setBackgroundColor(0x1F000000);
        row.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return new PropositionAdapter.PropositionViewHolder(row);
    }

    /**
     * Called for each row once it is bound and wired.
     */
    public void bindProposition(PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {
    }

    /**
     * A click on one of a row's own buttons: goes to the item click listener.
     */
    public void onPropositionClick(View view, PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {
        if (itemClickListener != null)
            itemClickListener.onItemViewClick(view, holder, proposition, position);
    }

    public void onPropositionLongClick(View view, PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {
        if (itemLongClickListener != null)
            itemLongClickListener.onItemViewLongClick(view, holder, proposition, position);
    }

    /**
     * True while rows are being bound: no change may be notified then.
     */
    public boolean isBlocked() {
        return propositionAdapter.binding;
    }

    /**
     * True when rows are shown, so a change of their options needs them bound again.
     */
    public boolean isDirty() {
        return getChildCount() > 0;
    }

    public EditablePropositionAdapter getPropositionAdapter() {
        return propositionAdapter;
    }

    public List<Qcm.Proposition> getItems() {
        return propositionAdapter.getItems();
    }

    public void setItemLayout(int layout) {
        setAdapterItemLayout(layout);
    }

    public void setOnItemViewClickListener(PropositionAdapter.OnItemClickListener listener) {
        this.itemClickListener = listener;
        propositionAdapter.setOnItemViewClickListener(listener);
    }

    public void setOnItemViewLongClickListener(PropositionAdapter.OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
        propositionAdapter.setOnItemViewLongClickListener(listener);
    }

    public void setImageLoader(ImageLoader imageLoader) {
        propositionAdapter.setImageLoader(imageLoader);
    }

    /**
     * Watches the adapter's changes in place of the observer set before.
     */
    public void setDataObserver(RecyclerView.AdapterDataObserver observer) {
        if (dataObserver != null)
            propositionAdapter.unregisterAdapterDataObserver(dataObserver);
        dataObserver = observer;
        if (observer != null)
            propositionAdapter.registerAdapterDataObserver(observer);
    }

    public void setInputImeOptions(int imeOptions) {
        this.inputImeOptions = imeOptions;
        propositionAdapter.notifyDataSetChanged();
    }

    public void setItemSelectorType(PropositionAdapter.SelectorType selectorType) {
        propositionAdapter.setSelectorType(selectorType);
    }

    /**
     * The truth appended propositions get.
     */
    public void setDefaultCheckState(boolean checked) {
        this.defaultCheckState = checked;
    }

    /**
     * On, the keyboard's action on the last field appends a new field.
     */
    public void setAppendEditableFieldOnImeValidationActionEnable(boolean enable) {
        propositionAdapter.setAutoAppendEnable(enable);
    }

    /**
     * On, each row shows a button that clears or removes it.
     */
    public void setCancelableItemEnable(boolean enable) {
        this.cancelableItemEnable = enable;
        propositionAdapter.notifyDataSetChanged();
    }

    /**
     * On, an appended field takes the focus.
     */
    public void setFieldRequestFocusOnAppendEnable(boolean enable) {
        this.fieldRequestFocusOnAppend = enable;
    }

    public void setTextHint(String hint) {
        this.textHint = hint;
        propositionAdapter.notifyDataSetChanged();
    }

    /**
     * A hint per row position, in place of the text hint.
     */
    public void setInputHint(ValueDecoder<String, Integer> hint) {
        this.inputHint = hint;
        propositionAdapter.notifyDataSetChanged();
    }

    public void setAdapterItemLayout(int layout) {
        propositionAdapter.itemLayoutRes = layout;
        // the rows are built again with the new layout
        setAdapter(propositionAdapter);
    }

    public void setInputEnable(boolean enable) {
        propositionAdapter.setEditable(enable);
        propositionAdapter.setInputEnable(enable);
    }

    /**
     * Binds the rows again; the propositions are left as they are.
     */
    public void clearAnswers() {
        propositionAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the list's empty state: a single blank field.
     */
    public void showEmptyView() {
        if (getItemCount() == 0)
            resetPropositions();
    }

    public void setPropositions(List<Qcm.Proposition> propositions) {
        propositionAdapter.setItems(propositions);
    }

    public List<Qcm.Proposition> getPropositions() {
        return propositionAdapter.getItems();
    }

    public Qcm.Proposition getPropositionAt(int position) {
        List<Qcm.Proposition> items = propositionAdapter.getItems();
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public int getItemCount() {
        return propositionAdapter.getItemCount();
    }

    /**
     * Appends a blank proposition (with the default truth) as a new field.
     */
    public Qcm.Proposition appendProposition() {
        Qcm.Proposition proposition = new Qcm.Proposition("", defaultCheckState);
        propositionAdapter.append(proposition);
        return proposition;
    }

    public Qcm.Proposition addEmptyProposition() {
        return appendProposition();
    }

    /**
     * Empties the list down to a single blank field.
     */
    public void resetPropositions() {
        List<Qcm.Proposition> items = propositionAdapter.getItems();
        items.clear();
        items.add(new Qcm.Proposition("", defaultCheckState));
        propositionAdapter.notifyDataSetChanged();
    }

    public void refresh() {
        propositionAdapter.notifyDataSetChanged();
    }

    public void refreshItems() {
        refresh();
    }

    public void applyAdapter(RecyclerView.Adapter adapter) {
        setAdapter(adapter);
    }

    public void bindAdapter(RecyclerView.Adapter adapter) {
        setAdapter(adapter);
    }

    public PropositionAdapter.PropositionViewHolder getViewHolder(int position) {
        RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(position);
        return holder instanceof PropositionAdapter.PropositionViewHolder ? (PropositionAdapter.PropositionViewHolder) holder : null;
    }

    public PropositionAdapter.PropositionViewHolder getViewHolderAt(int position) {
        return getViewHolder(position);
    }

    /**
     * The rows of the list: a field per proposition whose text is the proposition's label.
     */
    public class EditablePropositionAdapter extends PropositionAdapter {
        /**
         * The propositions shown (the list given, not a copy).
         */
        protected List items = propositions;
        final int fieldId;
        int itemLayoutRes;
        boolean editable = true;
        boolean autoAppendEnable = true;
        boolean binding;
        OnItemChangeListener onItemChangeListener;

        public EditablePropositionAdapter() {
            this(fieldIdentifier);
        }

        public EditablePropositionAdapter(int fieldIdentifier) {
            this.fieldId = fieldIdentifier;
        }

        @Override
        public void setPropositions(List<Qcm.Proposition> propositions) {
            super.setPropositions(propositions);
            items = this.propositions;
        }

        public void setItems(List<Qcm.Proposition> items) {
            setPropositions(items);
        }

        public void attachItems(List<Qcm.Proposition> items) {
            setPropositions(items);
        }

        public List<Qcm.Proposition> getItems() {
            return propositions;
        }

        public void append(Qcm.Proposition proposition) {
            propositions.add(proposition);
            notifyItemInserted(propositions.size() - 1);
            if (fieldRequestFocusOnAppend) {
                // The row of the new item exists only after the next layout.
                final int position = propositions.size() - 1;
                post(new Runnable() {
                    @Override
                    public void run() {
                        PropositionAdapter.PropositionViewHolder holder = getViewHolder(position);
                        if (holder != null && holder.editText != null)
                            holder.editText.requestFocus();
                    }
                });
            }
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
            notifyDataSetChanged();
        }

        public void setAutoAppendEnable(boolean enable) {
            this.autoAppendEnable = enable;
        }

        public void setOnItemChangeListener(OnItemChangeListener listener) {
            this.onItemChangeListener = listener;
        }

        /**
         * The colour of a row nobody coloured.
         */
        public int getDefaultItemColor() {
            return getDefaultColor();
        }

        @Override
        protected void onPropositionUpdated(List newPropositionSet, Qcm.Proposition proposition, int index) {
            if (onItemChangeListener != null)
                onItemChangeListener.onItemChanged(newPropositionSet, proposition, index);
        }

        /**
         * The row's clear button: removes the row.
         *
         * @return true when handled
         */
        protected boolean onItemClear(PropositionViewHolder holder, int index) {
            return onDeleteItem(holder, index);
        }

        protected boolean onDeleteItem(PropositionViewHolder holder, int index) {
            if (index < 0 || index >= propositions.size())
                return false;
            Qcm.Proposition removed = propositions.remove(index);
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, propositions.size() - index);
            onPropositionUpdated(propositions, removed, index);
            return true;
        }

        /**
         * Called at each bind with the row's colour.
         */
        protected void bindAnswerView(PropositionViewHolder holder, int position, int foreColor) {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return PropositionEditableRecycleView.this.createViewHolder(viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            onBindItemView((PropositionViewHolder) holder, position);
        }

        /**
         * Binds the proposition to the row, then wires its field: the typed text goes into the
         * label, the keyboard's action on the last field may append a field, and the clear
         * button clears the row.
         */
        public void onBindItemView(final PropositionViewHolder holder, int position) {
            binding = true;
            try {
                bindItem(holder, position);
            } finally {
                binding = false;
            }
        }

        private void bindItem(final PropositionViewHolder holder, int position) {
            TextView field = holder.editText;
            if (field == null) {
                setupHolder(holder, position);
                bindProposition(holder, propositions.get(position), position);
                return;
            }
            Object watcher = field.getTag(IdRes.FIELD);
            if (watcher instanceof TextWatcher)
                field.removeTextChangedListener((TextWatcher) watcher);
            setupHolder(holder, position);
            if (field instanceof EditText) {
                Object keys = field.getTag(IdRes.DIVIDER);
                if (!(keys instanceof KeyListener) && field.getKeyListener() != null) {
                    keys = field.getKeyListener();
                    field.setTag(IdRes.DIVIDER, keys);
                }
                field.setKeyListener(editable ? (KeyListener) keys : null);
                field.setCursorVisible(editable);
                field.setImeOptions(inputImeOptions);
                field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        int index = holder.getAdapterPosition();
                        if (editable && autoAppendEnable && index == propositions.size() - 1) {
                            appendProposition();
                            return true;
                        }
                        return false;
                    }
                });
                field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        int index = holder.getAdapterPosition();
                        if (index >= 0 && index < propositions.size())
                            onItemFocusChanged(view, focused, propositions.get(index), index);
                    }
                });
                TextWatcher textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        int index = holder.getAdapterPosition();
                        if (!editable || index < 0 || index >= propositions.size())
                            return;
                        Qcm.Proposition proposition = propositions.get(index);
                        proposition.setLabel(s.toString());
                        onPropositionUpdated(propositions, proposition, index);
                    }
                };
                field.addTextChangedListener(textWatcher);
                field.setTag(IdRes.FIELD, textWatcher);
            }
            if (holder.trailingIcon != null) {
                holder.trailingIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int index = holder.getAdapterPosition();
                        if (editable && index >= 0)
                            onItemClear(holder, index);
                    }
                });
            }
            bindProposition(holder, propositions.get(position), position);
            bindAnswerView(holder, position, getItemColor(position, getDefaultColor()));
        }
    }

    /**
     * The same rows under the names the answer lists use: an item's colour is its state.
     */
    public class EditableAdapter extends EditablePropositionAdapter {

        public EditableAdapter() {
            super();
        }

        public void setListener(OnItemChangeListener listener) {
            setOnItemChangeListener(listener);
        }

        public void add(Qcm.Proposition proposition) {
            propositions.add(proposition);
            notifyItemInserted(propositions.size() - 1);
        }

        public void setItemState(int index, int state) {
            setItemColor(index, state);
        }

        public int getNeutralState() {
            return getDefaultColor();
        }

        /**
         * Called at each bind with the row's state.
         */
        protected void onItemStateChanged(PropositionViewHolder holder, int index, int state) {
        }

        @Override
        protected void bindAnswerView(PropositionViewHolder holder, int position, int foreColor) {
            super.bindAnswerView(holder, position, foreColor);
            onItemStateChanged(holder, position, foreColor);
        }
    }
}
