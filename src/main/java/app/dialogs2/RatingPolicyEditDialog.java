/*
 * Lists rating policies from an ItemStore so the user can pick one, edit one, create one, delete
 * one or reorder them. With no store given, the store falls back to an
 * EditorRatingPolicyRepository. A choice made by clicking a row or by the positive button goes
 * through notifyPolicySelected, which calls the CompletionCallbacks in listeners. Opening the
 * editor dismisses this dialog; a fresh list dialog is built through createDialog when the editor
 * ends, and it carries over the listeners and maxHeight. A long click opens a popup menu run by
 * PolicyMenuClickListener, and drag reordering is enabled only for stores that support it.
 */
package app.dialogs2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.RatingPolicyAdapter;

import app.events.Analytics;

import app.dialog.CommonDialog;
import app.editor.EditorRatingPolicyRepository;
import app.promise.CompletionCallback;
import app.promise.ItemStore;
import app.res.DrawableResIds;
import app.res.IdResIds;
import app.res.LayoutResIds;
import app.res.RawResIds;
import app.res.StringResIds;

import com.quasatro.core.entities.RatingPolicyDefinition;

import app.widget.DividerDecoration;

import reflection.GenericTypes;

import storage.ModifiableStore;
import storage.PolicySerializer;
import storage.ReorderableStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RatingPolicyEditDialog extends CommonDialog implements RatingPolicyAdapter.OnItemClickListener, View.OnClickListener, RatingPolicyAdapter.OnItemLongClickListener {

    /**
     * The policy shown as selected. When null, the negative button shows its no-selection text and
     * the positive button notifies nothing.
     */
    RatingPolicyDefinition policy;

    /**
     * Upper bound for the scroll container's height, applied through layout params and so in
     * pixels. Null means no cap; the value survives state saving under SCROLL_HEIGHT_KEY.
     */
    Integer maxHeight;
    RecyclerView policyList;
    RatingPolicyAdapter policyAdapter;
    /**
     * CompletionCallbacks called on selection. createDialog copies them into each new list dialog,
     * so callers keep hearing about selections across editor round trips.
     */
    final List listeners = new ArrayList();
    /**
     * May stay null until getPolicyProvider first fills it in.
     */
    ItemStore policyProvider;
    private View scrollContainer;
    private static String SCROLL_HEIGHT_KEY = "nested_scrollview_height_extra";

    public RatingPolicyAdapter getPolicyAdapter() {
        return policyAdapter;
    }

    public RatingPolicyEditDialog setMaxHeight(Integer maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    /**
     * Passes a null store, so getPolicyProvider later supplies the repository default.
     */
    public static RatingPolicyEditDialog newInstance(FragmentActivity activity, RatingPolicyDefinition policy, CompletionCallback listener) {
        return newInstanceWithListener(activity, null, policy, listener);
    }

    public static RatingPolicyEditDialog newInstanceWithListener(FragmentActivity activity, ItemStore ratingPolicyDefinitionProvider, RatingPolicyDefinition policy, CompletionCallback completionCallback) {
        // Wraps the single callback in a list; a null callback gives a null list, and createDialog
        // then adds no listeners.
        return createDialog(activity, ratingPolicyDefinitionProvider, policy, completionCallback != null ? new ArrayList() {{
            add(completionCallback);
        }} : null);
    }

    /**
     * Opens the editor for policy, or for a new one when it is null, and dismisses this list. The
     * previous selection, the activity and the store are captured first so the callbacks below can
     * still use them after this dialog is gone. An OK result opens a new list with the edited
     * definition selected and Select and Cancel buttons. Any other result notifies the definition
     * straight away. Cancel or the neutral button reopens the list with the previous selection.
     * The editor is returned so callers can change its buttons and hint, as the copy menu item
     * does.
     */
    final MarksDefEditDialog showEditor(RatingPolicyDefinition policy) {
        final RatingPolicyDefinition previous = policyAdapter.getSelectedPolicy();
        final FragmentActivity activity = getActivity();
        final ItemStore provider = getPolicyProvider();
        MarksDefEditDialog.ResultListener2 resultListener = new MarksDefEditDialog.ResultListener2() {
            @Override
            public void onResult(int code, RatingPolicyDefinition definition) {
                if (code == Activity.RESULT_OK) {
                    // display the ratingpolicyeditdialog to allow user select the scoring policy
                    final RatingPolicyEditDialog editDialog = createDialog(activity, provider, definition, RatingPolicyEditDialog.this.listeners);
                    editDialog.setMaxHeight(maxHeight);
                    editDialog.setPositiveButtonText(activity.getString(StringResIds.selectButton));
                    editDialog.setNegativeButtonText(activity.getString(StringResIds.cancelButton));
                } else {
                    notifyPolicySelected(definition);
                }
            }
        };
        final MarksDefEditDialog marksDialog = MarksDefEditDialog.newInstance(activity, provider, policy, true, null);
        marksDialog.setResultListener(resultListener);
        marksDialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                RatingPolicyEditDialog editDialog = createDialog(activity, provider, previous, RatingPolicyEditDialog.this.listeners);
                editDialog.setMaxHeight(maxHeight);
            }
        });

        marksDialog.addButtonListener(new CommonDialog.ButtonClickListener() {
            @Override
            public void onClick(CommonDialog dlg, int which) {
                if (which == Dialog.BUTTON_NEUTRAL) {
                    RatingPolicyEditDialog editDialog = createDialog(activity, provider, previous, RatingPolicyEditDialog.this.listeners);
                    editDialog.setMaxHeight(maxHeight);
                }
            }
        });

        Analytics.getInstance().dispatch("start_rating_policy_editor", policy, marksDialog, this);

        dismiss();
        return marksDialog;
    }


    /**
     * Every new list dialog is built here and shown at once. The negative button text depends on
     * whether a policy is preselected.
     */
    private static RatingPolicyEditDialog createDialog(final FragmentActivity activity, ItemStore ratingPolicyDefinitionProvider, RatingPolicyDefinition policy, List listeners) {
        RatingPolicyEditDialog dialog = new RatingPolicyEditDialog();
        dialog.setTitle(activity.getString(StringResIds.ratingPolicyTitle));
        dialog.setContentLayout(LayoutResIds.ratingPolicyDialog);
        dialog.policy = policy;
        dialog.policyProvider = ratingPolicyDefinitionProvider;

        if (listeners != null && !listeners.isEmpty())
            dialog.listeners.addAll(listeners);


        dialog.setIcon(DrawableResIds.ratingPolicyIcon);
        dialog.setNegativeButtonText(activity.getString(policy != null ? StringResIds.negativeWithSelection : StringResIds.negativeWithoutSelection));

        dialog.show(activity.getSupportFragmentManager(), "MarksDefEditDialog");
        return dialog;
    }

    private void notifyPolicySelected(RatingPolicyDefinition definition) {
        // Callbacks run only when the dispatch returns true, that is when no subscriber took the
        // choice over (the premium gate does so for a custom policy that the user may not use).
        if (Analytics.getInstance().dispatch("scoring_policy_selected", definition, this)) {
            if (!listeners.isEmpty())
                for (Object o : listeners)
                    ((CompletionCallback) o).onComplete(definition);
        }
    }

    /**
     * Adds only maxHeight to the saved state; this method does not store the selection, the store
     * or the listeners.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (maxHeight != null)
            outState.putInt(SCROLL_HEIGHT_KEY, maxHeight);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restored before super.onCreateDialog so the cap is already set when the layout is built.
        if (savedInstanceState != null && savedInstanceState.containsKey(SCROLL_HEIGHT_KEY))
            maxHeight = savedInstanceState.getInt(SCROLL_HEIGHT_KEY);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        // A positive click with no selected policy does nothing beyond the base handling.
        if (which == Dialog.BUTTON_POSITIVE && policy != null) {
            notifyPolicySelected(policy);
        }
    }

    @Override
    protected void onPostLayout(View view) {
        super.onPostLayout(view);
        TextView help = (TextView) view.findViewById(IdResIds.createPolicyLink);
        help.setText(Html.fromHtml(getString(StringResIds.createPolicyLink)));
        help.setOnClickListener(this);
        scrollContainer = view.findViewById(IdResIds.scrollContainer);
        policyList = (RecyclerView) view.findViewById(IdResIds.policyList);
        policyList.setLayoutManager(new LinearLayoutManager(getActivity()));
        policyList.setScrollBarSize(8);
        policyList.addItemDecoration(new DividerDecoration(getActivity(), DrawableResIds.listDivider, 1));
        ItemStore itemStore = getPolicyProvider();

        // Drag reordering is attached only when the store is a ReorderableStore whose type
        // argument resolves to Integer. Any exception from that lookup is printed, and reordering
        // then stays off.
        if (itemStore instanceof ReorderableStore) {
            try {
                if (GenericTypes.getTypeArgument(itemStore.getClass(), 0, 0) == Integer.class) {
                    reorderTouchHelper.attachToRecyclerView(policyList);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The adapter is filled once from findAll(), so later store changes reach the list only
        // through explicit adapter updates such as the delete path.
        policyAdapter = new RatingPolicyAdapter(itemStore.findAll());
        policyAdapter.setOnItemClickListener(this);
        policyAdapter.setOnItemLongClickListener(this);
        policyAdapter.setSelectedPolicy(policy);
        policyList.setAdapter(policyAdapter);
        // Estimates the content height as 150 per item (getItemCount()) plus the space around the
        // list. For example, with 10 items and a surround of 200 the estimate is 1700; with
        // maxHeight 1200 the container is fixed at 1200. A null maxHeight means no cap.
        int height = (this.scrollContainer.getHeight() - ((View) policyList.getParent()).getHeight());
        if (maxHeight != null && ((policyAdapter.getItemCount() * 150) + height) > maxHeight) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) scrollContainer.getLayoutParams();
            lp.height = maxHeight;
            scrollContainer.setLayoutParams(lp);
        }
    }

    /**
     * Applies the cap again after the dialog is shown, for the case where the real height exceeds
     * it.
     */
    @Override
    protected void onDialogShown(View contentView) {
        super.onDialogShown(contentView);
        if (this.scrollContainer != null && maxHeight != null) {
            // Waits for layout changes to settle. Each change cancels the pending run and
            // schedules a new one 10 ms later. For example, three layout passes 3 ms apart produce
            // a single run 10 ms after the third.
            this.scrollContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                // Created on the thread that runs onDialogShown and posts to that thread's looper.
                Handler handler = new Handler();

                private void applyMaxHeight() {
                    // change the layout params of the scroll view container
                    if (scrollContainer.getHeight() > maxHeight) {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) scrollContainer.getLayoutParams();
                        lp.height = maxHeight;
                        scrollContainer.setLayoutParams(lp);
                    }
                }


                private void removeAndRun(View.OnLayoutChangeListener listener, Runnable runnable) {
                    // The listener is removed before setLayoutParams runs, so the relayout that
                    // call causes does not start another round.
                    scrollContainer.removeOnLayoutChangeListener(listener);
                    runnable.run();
                }

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    final View.OnLayoutChangeListener self = this;
                    final Runnable runnable = () -> applyMaxHeight();

                    // A null token clears every pending callback and message of this handler,
                    // which are only the delayed runs posted here.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> removeAndRun(self, runnable), 10);
                }
            });
        }
    }

    /**
     * Dismisses first, then reports the clicked policy through the same gated notification as the
     * positive button.
     */
    @Override
    public void onItemClick(RatingPolicyDefinition item, int position) {
        // selects the clicked policy
        policy = item;
        dismiss();
        notifyPolicySelected(policy);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdResIds.createPolicyLink) {
            // A null policy makes showEditor open the editor for a brand new policy.
            showEditor(null);
        }
    }

    @Override
    public void onItemLongClick(final View v, final RatingPolicyDefinition def, final int position) {
        // shows the popup menu of the long clicked policy
        final FragmentActivity activity = getActivity();
        final PopupMenu popupMenu = new PopupMenu(activity, v);
        popupMenu.inflate(RawResIds.policyPopupMenu);

        try {
            // When the store is not a PolicySerializer, the cast throws; the exception is printed
            // and the delete item keeps its inflated visibility.
            PolicySerializer provider = (PolicySerializer) policyProvider;

            popupMenu.getMenu().findItem(IdResIds.menuDelete).setVisible(provider != null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean operational;
        try {
            // Edit and delete get an " (X)" suffix when the store reports the policy as not
            // modifiable. If the store is not a ModifiableStore, or the check throws, operational
            // falls back to true and nothing is blocked.
            operational = ((ModifiableStore) policyProvider).isModifiable(def);
            MenuItem editMenu = popupMenu.getMenu().findItem(IdResIds.menuEdit);
            MenuItem removeMenu = popupMenu.getMenu().findItem(IdResIds.menuDelete);
            if (!operational) {
                editMenu.setTitle(getString(StringResIds.editLabel) + " (X)");
                removeMenu.setTitle(getString(StringResIds.deleteLabel) + " (X)");
            }
        } catch (Exception e) {
            e.printStackTrace();
            operational = true;
        }
        popupMenu.show();
        final boolean finalOperational = operational;
        popupMenu.setOnMenuItemClickListener(new PolicyMenuClickListener(this,finalOperational,activity,position,def));
        Analytics.getInstance().dispatch("show_rating_policy_popup_menu", def, position, getPolicyProvider(), popupMenu, v, this);
    }

    /**
     * Lazily creates the default repository on first use and keeps it, so later calls return the
     * same store.
     */
    public ItemStore getPolicyProvider() {
        if (policyProvider == null) {
            policyProvider = new EditorRatingPolicyRepository(getActivity());
        }
        return policyProvider;
    }

    // drag up and down, no swipe
    ItemTouchHelper reorderTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(3, 0) {

        // Swaps the two rows in the adapter's list, tints the dragged row, and mirrors the move in
        // a ReorderableStore so the new order is kept in the store.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Notify the adapter of the move
            final int from = target.getAdapterPosition();
            final int to = viewHolder.getAdapterPosition();
            Collections.swap(policyAdapter.getItems(), to, from);
            ((RatingPolicyAdapter.PolicyViewHolder) viewHolder).itemView.setBackgroundColor(Color.LTGRAY);
            policyAdapter.notifyItemMoved(to, from);
            if (policyProvider != null && (policyProvider instanceof ReorderableStore)) {
                ((ReorderableStore) policyProvider).move(to, from);
            }
            return true;
        }

        // Clears the drag tint when the drag ends.
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            ((RatingPolicyAdapter.PolicyViewHolder) viewHolder).itemView.setBackground(null);
        }

        // Left empty because the callback is built with no swipe directions.
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

        }

    });

    /**
     * Shows the policy list with policy selected; the listener gets the policy chosen, unless a
     * subscriber of "scoring_policy_selected" takes the choice over.
     */
    public static RatingPolicyEditDialog show(FragmentActivity activity, RatingPolicyDefinition policy, CompletionCallback listener) {
        return newInstance(activity, policy, listener);
    }
}
