/*
 * Shows menu items in a RecyclerView through a MenuListAdapter whose item clicks come back to
 * onItemClick, a link made in the constructor. attach or attachView must run first, because they
 * store the context that popups, dialogs and started intents use; detach only drops the
 * RecyclerView reference. A click on an item's menu button first offers the item to listeners
 * added with addItemClickListener, then invokes it, opens its visible submenu as a popup, or
 * starts its intent. A click on its info button shows its content description in a message dialog.
 * setItems and onItemSelected forward items to the adapter.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.Dialogs;

import app.cache.StringMatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.res.DialogConstants;

import app.promise.Checkable;

import app.menu.MenuListAdapter;

import utils.StringUtils;

/**
 * Presents menu items in a list. Clicking an item's menu button shows its submenu in a popup menu,
 * clicking its info button shows its content description in a dialog.
 */
public class ListMenuPresenter implements Checkable, MenuListAdapter.OnItemClickListener {

    /**
     * One adapter instance is installed on whichever view attachView receives, so items set before
     * attaching appear once a view is attached.
     */
    final MenuListAdapter adapter = new MenuListAdapter();
    Context context;
    RecyclerView recyclerView;
    private final List items = new ArrayList<>();

    private final ConcurrentLinkedQueue selectionListeners = new ConcurrentLinkedQueue<>();

    private final ConcurrentLinkedQueue menuListeners = new ConcurrentLinkedQueue<>();
    /**
     * Consulted in queue order before the presenter's own handling of a menu-button click; the
     * concurrent queue lets listeners be added while a click is iterating it.
     */
    private final ConcurrentLinkedQueue<MenuItemClickListener> itemClickListeners = new ConcurrentLinkedQueue<>();

    public ListMenuPresenter() {
        // Registering here means clicks reach onItemClick even before any view is attached.
        adapter.setOnItemClickListener(this);
    }

    @Override
    public boolean isChecked() {
        // Each check resets the adapter as a side effect and always reports true.
        adapter.reset();
        return true;
    }

    @Override
    public void onItemClick(MenuListAdapter.ViewHolder holder, View view, MenuItem menuItem, int position) {
        for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
            iterator.next();
            throw null;
        }

        for (Iterator iterator = menuListeners.iterator(); iterator.hasNext(); ) {
            iterator.next();
            throw null;
        }

        // The two buttons are told apart by identity against the holder's views; a click on any
        // other view does nothing.
        if (view == holder.getMenuButton()) {
            new MenuItemClickListener() {

                // Every listener is called even after one returns true, because |= neither
                // short-circuits nor stops the loop; any true result skips all default handling
                // below.
                public boolean onMenuItemClick(MenuItem item) {
                    boolean result = false;
                    Iterator iterator = itemClickListeners.iterator();
                    while (iterator.hasNext()) {
                        MenuItemClickListener listener = (MenuItemClickListener) iterator.next();
                        result |= listener.onMenuItemClick(item);
                    }

                    if (!result) {
                        // Only the item whose row was clicked is invoked directly; popup items
                        // that come back through here fail this identity test, so only the submenu
                        // and intent steps apply to them.
                        if (item == menuItem) {
                            if (item instanceof MenuItemImpl) {
                                result = ((MenuItemImpl) item)
                                        .invoke();
                            }
                        }
                        // The submenu opens whenever it has visible items, even if invoke returned
                        // true; a submenu whose items are all hidden gets no popup.
                        Menu menu = item.getSubMenu();
                        if (menu != null && menu.hasVisibleItems()) {
                            PopupMenu popupMenu = new PopupMenu(context, view, 8388661);
                            // Popup clicks go back through onMenuItemClick, so registered listeners
                            // see them first.
                            popupMenu.setOnMenuItemClickListener(popupItem -> onMenuItemClick(popupItem));
                            // Copy each submenu item into the popup menu
                            for (int i = 0; i < menu.size(); i++) {
                                MenuItem mnu = menu.getItem(i);
                                // Group, id, order and title are kept so that listeners receiving
                                // popup clicks can recognise the copies; the properties set below
                                // mirror the source item one by one.
                                MenuItem menuItem = popupMenu.getMenu().add(
                                        mnu.getGroupId(),
                                        mnu.getItemId(),
                                        mnu.getOrder(),
                                        mnu.getTitle());

                                menuItem.setVisible(mnu.isVisible());
                                menuItem.setActionView(mnu.getActionView());
                                MenuItemCompat.setActionProvider(menuItem, MenuItemCompat.getActionProvider(mnu));
                                int sdkVersion = Build.VERSION.SDK_INT;
                                menuItem.setAlphabeticShortcut(
                                        mnu.getAlphabeticShortcut(),
                                        mnu.getAlphabeticModifiers());
                                menuItem.setContentDescription(mnu.getContentDescription());
                                menuItem.setIconTintList(mnu.getIconTintList());
                                menuItem.setIconTintMode(mnu.getIconTintMode());
                                // Blend mode is copied only on API 29 and above, where MenuItem
                                // supports it.
                                if (sdkVersion >= 29) {
                                    menuItem.setIconTintBlendMode(mnu.getIconTintBlendMode());
                                }

                                menuItem.setCheckable(mnu.isCheckable());
                                menuItem.setChecked(mnu.isChecked());
                                menuItem.setEnabled(mnu.isEnabled());
                                menuItem.setIcon(mnu.getIcon());
                                menuItem.setIntent(mnu.getIntent());
                                menuItem.setTitleCondensed(mnu.getTitleCondensed());
                                menuItem.hasSubMenu();
                            }

                            popupMenu.show();
                        }

                        // The intent is the last fallback, used only when neither a listener nor
                        // invoke handled the item, and skipped while no context has been stored,
                        // as before attach.
                        if (!result) {
                            final Intent intent = item.getIntent();
                            if (intent != null) {
                                if (context != null) {
                                    context.startActivity(intent);
                                }
                            }
                        }
                    }

                    return result;
                }
            }.onMenuItemClick(menuItem);
        } else if (view == holder.getInfoButton()) {
            // A null description is treated as empty, so such items show no dialog; the dialog
            // also needs the context to be a FragmentActivity.
            final String contentDesc = menuItem.getContentDescription() == null ? "" : menuItem.getContentDescription().toString();
            if (!StringUtils.isEmpty(contentDesc)) {
                if (context instanceof FragmentActivity) {
                    Dialogs.createMessageDialog((FragmentActivity) context,
                            DialogConstants.messageDialog,
                            "" + menuItem.getTitle(),
                            contentDesc);
                }
            }
        }
    }

    public boolean onItemSelected(MenuListAdapter.Item item) {
        // Passes -1 as the position to the adapter's insert and returns its result.
        return adapter.insert(item, -1);
    }

    /**
     * Adds a listener for menu item clicks at the given priority
     * @param listener the listener to add
     * @param priority the priority of the listener
     * @return whether the listener was added
     */
    public boolean addItemClickListener(MenuItemClickListener listener, int priority) {
        // Returns whatever StringMatcher.insert reports for this listener queue, the listener and
        // the given priority.
        return StringMatcher.insert(itemClickListeners, listener, true, priority);
    }


    /**
     * Detaches the presenter from its view
     */
    public void detach() {
        // Only the reference is dropped: the view keeps this adapter and layout manager, and the
        // stored context remains for later clicks.
        this.recyclerView = null;
    }

    public boolean isAttached() {
        return recyclerView != null;
    }


    /**
     * Attaches the current presenter to the given view.
     * It throws an exception if the presenter is already attached to a view
     * @param view the list that presents the data
     * @param context the context to use, or null to use the view's
     */
    public void attach(RecyclerView view, Context context) {
        // Passes override as false, so attaching a second time without detach throws.
        attachView(view, context, false);
    }

    public void attachView(RecyclerView view, Context context, boolean override) {
        // With override true an existing view is replaced without being detached, and that old
        // view keeps showing the same adapter.
        if (this.recyclerView != null && !override) {
            throw new IllegalStateException("The current Presenter is already presenting is data on a view");
        }
        this.recyclerView = view;
        // A null context falls back to the view's own; for example attach(list, null) stores
        // list.getContext().
        this.context = context != null ? context : view.getContext();
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        this.recyclerView.setAdapter(adapter);
    }

    public ListMenuPresenter setItems(List items, boolean add) {
        // The add flag is passed to the adapter unchanged, and returning this lets calls be
        // chained.
        adapter.setItems(items, add);
        return this;
    }

    /**
     * A named subtype, so only listeners declared against this presenter can be registered.
     */
    public interface MenuItemClickListener extends MenuItem.OnMenuItemClickListener {

    }
}
