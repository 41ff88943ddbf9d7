/*
 * Shows a dialog that lists purchasable items, with a message that can start with a red
 * "items/selected" count, and lets the user tap one to buy it. The chained setters fill the
 * fields, which are then read by onCreateDialog (icon, title and message) and by onPostLayout (the
 * list of rows), so they must be set before the dialog is shown. A tap on a row opens the purchase
 * dialog from PremiumDialogs and dismisses this one. If that purchase dialog closes with any
 * button other than positive, or is cancelled, showDialog brings this list back.
 */
package app.billing.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CommonDialog;

import app.res.IdResIds;

import app.resources.ResIdsBlockD;
import app.resources.ResIdsBlockE;
import app.resources.ResourceIds;

import app.widget.DividerDecoration;

import app.items.SelectableItem;

import com.solrozo.qcm.monetizations.core.ProductItem;

import app.adapters.SelectionAdapter;

import java.util.List;

public class ItemListDialog extends CommonDialog implements SelectionAdapter.SelectionListener {

    /**
     * Three states: null lets the item count decide whether dividers are drawn, while true or
     * false forces the choice.
     */
    Boolean showDivider;
    /**
     * Null and empty are treated alike: no count line, no item message and no list are shown.
     */
    List<? extends SelectableItem> items;
    List<ProductItem> selected;
    /** The "items/selected" count line is shown (PremiumDialogs sets it for more than one item). */
    boolean showCount;

    public ItemListDialog setShowCount(boolean showCount) {
        this.showCount = showCount;
        return this;
    }

    /**
     * Button callback of the purchase dialog opened by onItemClick; any button but the positive
     * one reopens this list so the user can choose again.
     */
    private void onItemChosen(FragmentActivity activity, CommonDialog dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE)
            showDialog(activity);
    }

    /**
     * Cancelling the purchase dialog also reopens this list.
     */
    private void onChoiceCancelled(FragmentActivity activity, DialogInterface dialog) {
        showDialog(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // x is the item count and y the selected count, so 3 items with 1 selected give "3/1".
        int x = items!=null?items.size():0;
        int y = selected!=null?selected.size():0;
        String xy = x+"/"+y;


        setIcon(ResIdsBlockE.item_list_icon);
        setTitle(getString(ResourceIds.item_list_title));
        String msg = "";
        // The count line appears only when there are items and showCount is set. The footer is always appended.
        if(x>0) {
            if (showCount)
                msg += getString(ResourceIds.item_count_format, "<font color='red'>" + xy + "</font>") + " ";
            msg += getString(ResourceIds.item_list_message);
        }
        msg += getString(ResourceIds.item_list_footer);
        setMessage(msg);

         // getDimension returns the resource value in pixels.
         setMessageTextSize(this.getResources().getDimension(ResIdsBlockD.message_text_size));

         enableLinks();
         setShowIndicator(false);

        // The setters above run before the call to the base class.
        return super.onCreateDialog(savedInstanceState);

    }

    @Override
    protected boolean allowConfigurationChange(Configuration newConfig) {
        return super.allowConfigurationChange(newConfig);
    }

    @Override
    protected void onPreLayout(View dialogView) {
    }
    @Override
    protected void onPostLayout(View dialogView) {
        super.onPostLayout(dialogView);




        // The list is added as a child of this container from the base layout.
        ViewGroup container = dialogView.findViewById(IdResIds.content_container);
        if(items!=null&&!items.isEmpty()) {

            RecyclerView recyclerView = new RecyclerView(getActivity());
            LinearLayoutManager lm = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(lm);
            recyclerView.setScrollBarSize(8);
            // The bottom padding is 50 only when no button is visible, and 0 otherwise;
            // setClipToPadding(false) below lets rows scroll through that padding.
            recyclerView.setPadding(0, 15, 0, getVisibleButtons().isEmpty() ? 50 : 0);
            // Divider shown if explicitly enabled, or if unset and there is more than one item.
            if ((showDivider != null && showDivider) || (showDivider == null && items.size() > 1)) {
                recyclerView.addItemDecoration(new DividerDecoration(getActivity(), LinearLayoutManager.VERTICAL).setShowLastDivider(false));
            }
            recyclerView.setClipToPadding(false);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            container.addView(recyclerView, -1, -2);
            // Every row shows the same action text with its icon hidden, and after the base
            // binding the action view's own click listener is removed.
            SelectionAdapter adapter = new SelectionAdapter(){
                @Override
                public void bindItem(ItemHolder vh, int position) {
                    super.bindItem(vh, position);
                    vh.actionView.setOnClickListener(null);
                    vh.textView.setText(getString(ResourceIds.item_action_text));
                    vh.iconView.setVisibility(View.GONE);

                }

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    bindItem((ItemHolder) holder,position);
                }
            };
            if(items!=null) {
                // Each item is cast to ProductItem and added with false as the second argument.
                for (ProductItem item : (List<ProductItem>) items)
                    adapter.addItem(item, false);
            }
            // Row taps reach onItemClick through this listener.
            adapter.setListener(this);
            recyclerView.setAdapter(adapter);
        }

    }


    @Override
    public void onItemClick(View itemView, SelectableItem item, int index) {
        FragmentActivity activity = getActivity();
        // The purchase dialog's positive button text is set to null, and its button and cancel
        // callbacks route back to this dialog.
        PremiumDialogs.createPurchaseDialog(activity, item)
                .addButtonListener((dialog, which) -> onItemChosen(activity, dialog, which))
                .setPositiveButtonText(null)
                .addCancelListener((dialog) -> onChoiceCancelled(activity, dialog))
        ;
        // This dialog closes while the purchase dialog is open; onItemChosen or onChoiceCancelled
        // may show it again.
        dismiss();
    }

    public ItemListDialog setShowDivider(boolean value){
        this.showDivider = value;
       return this;
    }

    /**
     * The list is stored as given and is only read when the dialog builds its view.
     */
    public ItemListDialog setItems(List<? extends SelectableItem> items) {
        this.items = items;
     return this;
    }

    public ItemListDialog setSelected(List<ProductItem> selected) {
        this.selected = selected;
     return this;
    }

    @Override
    protected void onDialogShown(View dialogView) {

    }
}
