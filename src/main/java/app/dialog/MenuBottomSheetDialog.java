/*
 * A bottom sheet that lists menu items through a ListMenuPresenter bound to a RecyclerView.
 * createAndShow loads the items from a Menu or a List before showing. onCreateDialog hooks item
 * clicks and the show listener, and onCreateView builds or finds the list and attaches the
 * presenter. On show it can lock the activity orientation and keep the screen on. On dismiss it
 * detaches the presenter and notifies dismiss listeners, and onDestroy undoes any orientation
 * lock.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.quasatro.core.interfaces.Provider;

import app.menu.MenuListAdapter;
import app.media.ListMenuPresenter;
import utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class MenuBottomSheetDialog extends BottomSheetDialogFragment
{
    /**
     * Holds the items and click listeners. It is attached to a list in onCreateView and detached
     * in onDismiss.
     */
    final ListMenuPresenter menuItemManager = new ListMenuPresenter();
    Integer layoutId;
    Provider viewProvider;
    private final List dismissListeners = new ArrayList<>();
    private final List cancelListeners = new ArrayList<>();
    private final List showListeners = new ArrayList<>();
    private Dialog dialog;
    private FragmentActivity hostActivity;
    private boolean shown = false;
    /**
     * Holds the orientation that was requested before lockActivityOrientation locked it, or -1
     * when nothing is saved. restoreOrientation puts this value back.
     */
    int savedOrientation = -1;
    boolean orientationLocked = false;
    boolean lockOnShow = false;
    boolean keepScreenOn = false;

    /**
     * Hook for subclasses. It is registered with the presenter the first time onCreateDialog runs.
     */
    protected void onItemClicked(MenuListAdapter.ViewHolder holder, MenuItem item, int index)
    {
    }

    protected void onDialogShown(FragmentActivity activity, Dialog dialog)
    {
    }

    private void applyKeepScreenOn(Dialog dialog, boolean enabled)
    {
        // Does nothing when the dialog, its window or its decor view is missing.
        if (dialog != null && dialog.getWindow() != null && dialog.getWindow().getDecorView() != null)
            dialog.getWindow().getDecorView().setKeepScreenOn(enabled);
    }

    static MenuBottomSheetDialog createAndShow(FragmentActivity activity, Object menuOrItems)
    {
        MenuBottomSheetDialog dialog = new MenuBottomSheetDialog();
        // A null argument, or anything other than a Menu or a List, leaves the sheet without
        // items.
        if (menuOrItems != null) {
            if (menuOrItems instanceof Menu) {
                dialog.addMenu(((Menu) menuOrItems));
            } else if (menuOrItems instanceof List) {
                dialog.addItems((List) menuOrItems);
            }
        }
        dialog.show(activity.getSupportFragmentManager(), "MenuItemBottomSheetDialog");
        return dialog;
    }

    public static MenuBottomSheetDialog createForMenu(FragmentActivity activity, Menu menu)
    {
        return createAndShow(activity, menu);
    }

    @Override
    public Dialog getDialog()
    {
        // Returns the dialog stored by onCreateDialog, so it is null before that runs.
        return this.dialog;
    }

    private void handleShow(DialogInterface dialogInterface)
    {
        this.shown = true;
        this.hostActivity = getActivity();
        // lockOnShow and keepScreenOn are read only here, so they must be set before the dialog is
        // shown.
        if (lockOnShow)
            lockOrientation();

        if (keepScreenOn) {
            applyKeepScreenOn(dialog, true);
        }

        // The subclass hook runs before the show listeners, and null entries in that list are
        // skipped.
        onDialogShown(hostActivity, dialog);
        for (Object listener : showListeners) {
            if (listener != null) {
                ((DialogInterface.OnShowListener) listener).onShow(dialog);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle)
    {
        // Registers onItemClicked only on the first call, while dialog is still null, so a
        // recreated dialog does not register it twice.
        if (dialog == null)
            menuItemManager.onItemSelected(this::onItemClicked);

        dialog = super.onCreateDialog(bundle);
        dialog.setOnShowListener(this::handleShow);
        return dialog;
    }

    public boolean addItemClickListener(ListMenuPresenter.MenuItemClickListener listener)
    {
        return menuItemManager.addItemClickListener(listener, -1);
    }

    public MenuBottomSheetDialog addMenu(Menu menu)
    {
        return addVisibleMenuItems(menu, true);
    }

    public MenuBottomSheetDialog addVisibleMenuItems(Menu menu, boolean overrideItems)
    {
        // A menu with no visible items changes nothing, and any items set earlier stay in place.
        if (menu.hasVisibleItems()) {
            List<MenuItem> items = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible())
                    items.add(item);
            }
            return addItemsWithFlag(items, overrideItems);
        }
        return this;
    }

    public MenuBottomSheetDialog addItems(List<MenuItem> items)
    {
        return addItemsWithFlag(items, true);
    }

    public MenuBottomSheetDialog addItemsWithFlag(List<MenuItem> items, boolean overrideLabels)
    {
        // setItems receives the whole list along with the flag. addMenu and addItems both pass
        // true.
        menuItemManager.setItems(items, overrideLabels);
        return this;
    }

    public int lockOrientation()
    {
        return lockActivityOrientation(getActivity());
    }

    public int lockActivityOrientation(Activity activity)
    {
        // With no activity nothing is locked, and the saved value is returned, which is -1 if none
        // was saved.
        if (activity == null)
            return savedOrientation;
        // The current request is read before locking so that restoreOrientation can put it back.
        int requestedOrientation = activity.getRequestedOrientation();
        DeviceUtils.lockScreenOrientation(activity);
        savedOrientation = requestedOrientation;
        orientationLocked = true;
        return requestedOrientation;
    }

    void restoreOrientation()
    {
        Activity activity = getActivity();
        // Without an activity nothing is restored and the lock flag stays set.
        if (activity == null)
            return;
        activity.setRequestedOrientation(savedOrientation);
        savedOrientation = -1;
        orientationLocked = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = container;
        View customView = null;
        RecyclerView recyclerView = null;

        if (layoutId != null)
            customView = inflater.inflate(layoutId, container, false);

        // The list is set up only while the presenter is not attached. With a layoutId and a
        // viewProvider, the provider's view from the inflated layout becomes the list and that
        // layout is returned. Otherwise a new RecyclerView is added to the container. Once the
        // presenter is attached, later calls return the inflated layout, or null without a
        // layoutId.
        if (!menuItemManager.isAttached()) {
            Context context = getContext();
            if (viewProvider != null && customView != null) {
                // The provider locates the list inside the custom layout
                recyclerView = (RecyclerView) viewProvider.get(customView);
                view = customView;
            } else if (context != null) {
                recyclerView = new RecyclerView(context);
                recyclerView.setScrollBarSize(8);
                if (container != null)
                    container.addView(recyclerView, -1, -2);
                else
                    view = customView;
            } else
                return null;

            if (recyclerView != null)
                menuItemManager.attach(recyclerView, context);
            customView = view;
        }
        return customView != null ? customView : recyclerView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Restores the orientation locked at show, then drops the activity reference kept by
        // handleShow.
        if (orientationLocked)
            restoreOrientation();
        hostActivity = null;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        super.onCancel(dialogInterface);
        if (!cancelListeners.isEmpty()) {
            for (Object listener : cancelListeners) {
                ((DialogInterface.OnCancelListener) listener).onCancel(dialogInterface);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        this.shown = false;
        // The presenter is detached on every dismiss, so onCreateView attaches it again the next
        // time the view is built.
        menuItemManager.detach();
        Activity activity = getActivity();
        // Dismiss listeners run only while the activity is present and neither finishing nor
        // destroyed. super.onDismiss runs after them.
        if (!(dismissListeners.isEmpty() || activity == null || activity.isFinishing() || activity.isDestroyed())) {
            for (Object listener : dismissListeners) {
                ((DialogInterface.OnDismissListener) listener).onDismiss(dialogInterface);
            }
        }
        super.onDismiss(dialogInterface);
    }
}
