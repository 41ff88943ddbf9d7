/*
 * Fragment that shows an editable list of Qcm items in a RecyclerView and reports changes to
 * registered AdapterListener callbacks. Long-pressing a row vibrates and starts a drag through an
 * ItemTouchHelper. onMove swaps items in the adapter's list and notifies listeners, and clearView
 * sends them the list when the gesture ends. The row menu button opens a popup whose remove action
 * listeners can veto. setup must run after onViewCreated, since setupAdapter uses the recyclerView
 * field found there.
 */
package com.android.quasatro.creator.pages;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.DateFormatter;
import app.dialog.Dialogs;
import app.res.DrawableResIds;
import app.res.IdResIds;
import app.res.LayoutResIds;
import app.res.RawResIds;
import app.res.StringResIds;

import com.quasatro.core.entities.Qcm;

import app.fragment.BaseQcmFragment;

import app.widget.DividerDecoration;

import adapter.QcmAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.utils.ViewUtils;

public class EditorDashBoard extends BaseQcmFragment implements View.OnClickListener, QcmAdapter.OnItemLongClickListener, QcmAdapter.OnItemClickListener {

    /**
     * A concurrent queue lets callbacks iterate listeners while others are added or removed,
     * without a ConcurrentModificationException.
     */
    ConcurrentLinkedQueue<AdapterListener> listeners = new ConcurrentLinkedQueue();
    final java.util.concurrent.ConcurrentLinkedQueue pendingListeners = new java.util.concurrent.ConcurrentLinkedQueue();
    RecyclerView recyclerView;
    QcmAdapter adapter;

    {
        // The callback is built in an instance initializer so it exists before setupAdapter
        // attaches it. It allows up and down drags and passes 0 swipe directions.
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                adapter.removeItem(viewHolder.getAdapterPosition());
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // clearView runs when the drag interaction ends, so listeners get the whole list
                // once per gesture rather than once per step.
                super.clearView(recyclerView, viewHolder);
                for (AdapterListener listener : listeners) {
                    listener.onListUpdated(adapter.getItems());
                }
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Both positions are read before the swap and notifyItemMoved, so the labels and
                // listener callbacks use the pre-move indices.
                int targetPosition = target.getAdapterPosition(), fromPosition = viewHolder.getAdapterPosition();
                Collections.swap(adapter.getItems(), viewHolder.getAdapterPosition(), target.getAdapterPosition());
                QcmAdapter.ItemHolder itemHolder = (QcmAdapter.ItemHolder) viewHolder, otherItemHolder = (QcmAdapter.ItemHolder) target;
                // For adjacent rows this gives 1-based labels. Moving index 3 up to 2 labels the
                // dragged row 3 and the displaced row 4. Moving 2 down to 3 labels them 4 and 3.
                if (targetPosition < fromPosition) {
                    itemHolder.positionText.setText(fromPosition + "");
                    otherItemHolder.positionText.setText((fromPosition + 1) + "");
                } else {
                    itemHolder.positionText.setText((targetPosition + 1) + "");
                    otherItemHolder.positionText.setText((fromPosition + 1) + "");
                }
                // notifyItemMoved does not rebind the two rows, so their position labels were set
                // directly above.
                adapter.notifyItemMoved(fromPosition, targetPosition);
                for (AdapterListener listener : listeners) {
                    listener.onItemMoved(adapter.getItems(), fromPosition, targetPosition);
                }
                // Returning true tells ItemTouchHelper the move was accepted.
                return true;
            }
        });
    }

    ItemTouchHelper touchHelper;

    /**
     * Creates an adapter whose rows start a drag on long press and routes both click listeners to
     * this fragment. It then attaches a layout manager and divider, only when an activity is
     * available, plus the touch helper, to the RecyclerView.
     */
    private void setupAdapter(final List items) {
        FragmentActivity activity = getActivity();
        (this.adapter = new QcmAdapter(LayoutResIds.item_qcm, items) {
            @Override
            public void bindItem(final QcmAdapter.ItemHolder holder, int position) {
                super.bindItem(holder, position);
                holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ViewUtils.vibrate(EditorDashBoard.this.getContext(), 45L);
                        touchHelper.startDrag(holder);
                        // Returning false leaves the long click unconsumed, so the view's other
                        // handling still runs.
                        return false;
                    }
                });
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Every bind goes through bindItem, so each recycled holder gets a new long-click
                // listener tied to that holder.
                bindItem((QcmAdapter.ItemHolder) holder, position);
            }
        }).setOnItemClickListener(this);
        this.adapter.setOnItemLongClickListener(this);
        if (activity != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new DividerDecoration(activity, 1));
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setClipToPadding(true);
        touchHelper.attachToRecyclerView(recyclerView);
        // setItems is called only with a non-empty list.
        if (items != null && items.size() > 0) {
            adapter.setItems(items);
        }
        this.recyclerView.setAdapter(adapter);
    }

    /**
     * Remove passes action 1 to every listener. Because |= does not short-circuit, all of them are
     * called, and if any returns true the item is kept. The info action only shows a message
     * dialog.
     */
    private boolean onMenuItemSelected(final Qcm qcm, final int position, final MenuItem item) {
        if (item.getItemId() == IdResIds.action_remove) {
            boolean preserved = false;
            for (AdapterListener listener : listeners) {
                preserved |= listener.onItemAction(qcm, position, 1);
            }
            if (!preserved) {
                adapter.removeItem(position);
                adapter.notifyItemRemoved(position);
            }
        } else if (item.getItemId() == IdResIds.action_info) {
            Dialogs.createMessageDialog(getActivity(), DrawableResIds.dialog_icon, getString(StringResIds.info_title), getString(StringResIds.info_message));
        }
        return false;
    }

    @Override
    public boolean onItemLongClick(final QcmAdapter.ItemHolder holder, final Qcm qcm, final int position) {
        // Not consumed here; dragging is started by the long-click listener set in bindItem.
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.recyclerView = (RecyclerView) findViewById(IdResIds.recycler_view);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(View v, Qcm qcm, int position) {
        // The row's menu button opens the popup and skips the selection path below.
        if (v.getId() == IdResIds.item_menu) {
            // An option menu
            showItemMenu(v, qcm, position);
            return;
        }
        // Any other click tells listeners the clicked position, then rebinds that row if the
        // RecyclerView exists.
        for (AdapterListener adapterListener : listeners) {
            adapterListener.onPositionChanged(position);
        }
        if (recyclerView != null) {
            this.adapter.notifyItemChanged(position);
        }
    }

    public boolean addListener(AdapterListener l) {
        return addListenerAt(l, -1);
    }

    public boolean addListenerAt(AdapterListener l, int index) {
        return DateFormatter.add(listeners, l, true, index);
    }

    public QcmAdapter getAdapter() {
        return adapter;
    }

    public List getItems() {
        // Before setup this returns a new empty list, so callers never get null, but changes to it
        // reach no adapter.
        return adapter != null ? adapter.getItems() : new ArrayList();
    }

    public void setup(List items, AdapterListener listener) {
        if (listener != null) {
            // The listener given to setup is added at index 0 rather than with the -1 used by
            // addListener.
            addListenerAt(listener, 0);
        }
        findViewById(IdResIds.action_button).setOnClickListener(this);
        this.setupAdapter(items);

    }

    public boolean removeListener(AdapterListener l) {
        return listeners.remove(l);
    }

    public void refreshItem(int position) {
        // Does nothing until setup has built the adapter and onViewCreated has found the
        // RecyclerView; otherwise it rebinds the row and scrolls it into view.
        if (adapter != null && recyclerView != null) {
            this.adapter.notifyItemChanged(position);
            recyclerView.scrollToPosition(position);
        }
    }

    public void showItemMenu(View anchor, final Qcm qcm, final int position) {
        PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
        popupMenu.inflate(RawResIds.item_menu);
        popupMenu.show();
        final EditorDashBoard dashBoard = this;
        // The listener is set after show(); it only has to be in place before the user picks an
        // item.
        popupMenu.setOnMenuItemClickListener(item -> dashBoard.onMenuItemSelected(qcm, position, item));
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout id before the view is created, so the view found in onViewCreated and
        // setup comes from editor_dashboard.
        setLayoutId(LayoutResIds.editor_dashboard);
    }

    public interface AdapterListener {

        /**
         * Called on each drag step, after the list has already been swapped, with the pre-move
         * indices.
         */
        void onItemMoved(List items, int srcPosition, int destPosition);

        /**
         * @param action The action
         * @return returns true if the function want the adapter not to modify the list else returns false because the adapter must modify the list
         */
        boolean onItemAction(Qcm qcm, int position, int action);

        /**
         * Called when a drag gesture ends, with the adapter's current list.
         */
        void onListUpdated(List items);

        void onPositionChanged(int position);
    }

    /**
     * Lets implementers override only onItemMoved; the other callbacks default to doing nothing
     * and to allowing removal.
     */
    public interface DefaultAdapterListener extends AdapterListener {

        /**
         * Returning false lets the dashboard remove the item itself.
         */
        default boolean onItemAction(Qcm qcm, int position, int action) {
            return false;
        }

        default void onListUpdated(List items) {

        }

        default void onPositionChanged(int position) {

        }
    }
}
