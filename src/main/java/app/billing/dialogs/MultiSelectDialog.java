/*
 * Shows a dialog with a list of selectable items, where tapping a row either starts a purchase or
 * notifies registered listeners, depending on the id of the clicked view. The adapter is created
 * with the dialog and outlives its views. Items can therefore be added or removed at any time, and
 * they remain after the dialog is dismissed. onPostLayout builds the RecyclerView once per
 * showing, and onDismiss clears it so the next showing builds a new one around the same adapter.
 * newInstance configures and shows the dialog in a single call, and subclasses can adjust each row
 * through onBindItem.
 */
package app.billing.dialogs;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CommonDialog;

import app.res.IdResIds;

import app.resources.ResIdsBlockF;

import app.widget.DividerDecoration;

import app.items.SelectableItem;

import com.solrozo.qcm.monetizations.core.ProductItem;

import app.adapters.SelectionAdapter;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectDialog extends CommonDialog implements SelectionAdapter.SelectionListener {

    /**
     * Holds the listeners in registration order; addListener keeps duplicates out.
     */
    final List<ItemActionListener> listeners = new ArrayList<>();
    RecyclerView recyclerView;
    /**
     * The adapter is final and outlives the RecyclerView, so items added before the first show or
     * between showings are kept.
     */
    final SelectionAdapter adapter = new SelectionAdapter() {

        @Override
        public void bindItem(ItemHolder vh, int position) {
            super.bindItem(vh, position);
            // The subclass hook runs after the base binding, so it can override what that binding
            // set.
            onBindItem(vh, position);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemHolder) holder, position);
        }
    };
    /**
     * Three states: null lets the item count decide whether dividers are drawn, while true or
     * false forces the choice.
     */
    Boolean showDivider;

    /**
     * The listener is registered only if it is non-null. The items are added before showDialog,
     * and the built dialog is returned after it has been shown.
     */
    public static MultiSelectDialog newInstance(FragmentActivity activity, List<? extends SelectableItem> items, Object icon, String title, String message, String[] buttons, ButtonClickListener listener) {
        MultiSelectDialog dialog = new MultiSelectDialog();
        if (listener != null)
            dialog.addButtonListener(listener);
        dialog.setIcon(icon);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButtonTexts(buttons);
        dialog.addItems(items);
        dialog.showDialog(activity);
        return dialog;
    }

    /**
     * Button callback of the purchase dialog; any button but the positive one brings this list
     * back.
     */
    private void onChoiceMade(FragmentActivity activity, CommonDialog dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE)
            showDialog(activity);
    }

    private void onChoiceCancelled(FragmentActivity activity, DialogInterface dialog) {
        showDialog(activity);
    }

    @Override
    protected void onPostLayout(View dialogView) {
        super.onPostLayout(dialogView);
        ViewGroup container = dialogView.findViewById(IdResIds.content_container);

        // The view is built only once per showing, because onDismiss resets it to null.
        if (recyclerView == null) {
            recyclerView = new RecyclerView(getActivity());
            LinearLayoutManager lm = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(lm);
            recyclerView.setScrollBarSize(8);
            // The bottom padding is 50 when no button is visible and 0 otherwise; it works
            // together with setClipToPadding(false).
            recyclerView.setPadding(0, 15, 0, getVisibleButtons().isEmpty() ? 50 : 0);
            // A divider is drawn if explicitly enabled, or if unset and more than one item is
            // present. For example, unset with 3 items gives dividers between the rows.
            if ((showDivider != null && showDivider) || (showDivider == null && adapter.getItemCount() > 1)) {
                recyclerView.addItemDecoration(new DividerDecoration(getActivity(), LinearLayoutManager.VERTICAL).setShowLastDivider(false));
            }
            recyclerView.setClipToPadding(false);
            container.addView(recyclerView, -1, -2);
            // The list view is hidden when the adapter holds no items at layout time.
            if (adapter.isEmpty())
                recyclerView.setVisibility(View.GONE);
            adapter.setListener(this);
            recyclerView.setAdapter(adapter);
        }

    }

    @Override
    public void onItemClick(View itemView, SelectableItem item, int index) {
        // Which view inside the row was tapped decides the path: purchase_action, item_action, or
        // nothing for any other id.
        int id = itemView.getId();
        if(id== ResIdsBlockF.purchase_action) {
            FragmentActivity activity = getActivity();
            // If the fragment is detached, the method returns without opening the purchase dialog
            // and without dismissing.
            if (activity == null)
                return;
            PremiumDialogs.createPurchaseDialog(activity, item)
                    .addButtonListener((dialog, which) -> onChoiceMade(activity, dialog, which))
                    .addCancelListener((dialog) -> onChoiceCancelled(activity, dialog))
            ;
            dismiss();
        }else  if(id== ResIdsBlockF.item_action) {
            // Each listener is called in registration order with the item and its index.
            for (ItemActionListener listener : listeners) {
                listener.onAction(item ,index);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing the reference makes the next onPostLayout build a new RecyclerView that reuses
        // the same adapter.
        recyclerView = null;
    }

    /**
     * Returns true only when the listener was actually added; a listener already present, compared
     * with equals, returns false.
     */
    public boolean addListener(ItemActionListener itemActionListener) {
        if(!listeners.contains(itemActionListener))
            return listeners.add(itemActionListener);
        return false;
    }

    public boolean isListEmpty(){
        return adapter.isEmpty();
    }

    /**
     * Gives the same answer as isListEmpty and exists as a second name for it.
     */
    public boolean isEmpty() {
        return isListEmpty();
    }

    /** Whether rows show a check box to select them. */
    public MultiSelectDialog setSelectable(boolean selectable) {
        adapter.setSelectionEnabled(selectable);
        return this;
    }

    /** = addListener: told of a row's item action (a row tapped). */
    public boolean setOnItemSelectedListener(ItemActionListener listener) {
        return addListener(listener);
    }

    /** The positive and negative button labels (null hides a button). */
    public MultiSelectDialog setButtonTextPair(String positive, String negative) {
        setPositiveButtonText(positive);
        setNegativeButtonText(negative);
        return this;
    }
    /**
     * Empty by default; subclasses override it to change a row after the base binding.
     */
    protected void onBindItem(SelectionAdapter.ItemHolder vh, int position) {

    }
    public boolean removeItem(SelectableItem item) {
        // Only ProductItem instances are looked up, so any other item gets -1 and the method
        // returns false without touching the adapter.
        int i = item instanceof ProductItem ? adapter.indexOf(item) : -1;
        if(i>=0) {
            adapter.remove(item);
            return true;
        }
        return false;
    }


    public interface ItemActionListener{
        void onAction(SelectableItem item, int index);
    }

    public MultiSelectDialog addItems(List<? extends SelectableItem> items) {
        // Each item is cast to ProductItem, and whether the dialog is currently shown is passed to
        // the adapter.
        for(ProductItem item : (List<ProductItem>)items)
            adapter.addItem(item, isShown());
        return this;
    }
}
