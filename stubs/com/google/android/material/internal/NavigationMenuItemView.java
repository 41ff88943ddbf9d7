// Stand-in for com.google.android.material.internal.NavigationMenuItemView (Material components, not
// served here): one menu item row of a NavigationView, showing the item's icon and title.
package com.google.android.material.internal;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * A single TextView with the icon as its start drawable, unlike Material's row, which is a layout
 * holding a separate checked text view.
 */
public class NavigationMenuItemView extends TextView {
    private MenuItem itemData;

    public NavigationMenuItemView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setGravity(Gravity.CENTER_VERTICAL);
        setMinHeight((int) (48 * density));
        setPadding((int) (16 * density), 0, (int) (16 * density), 0);
        setCompoundDrawablePadding((int) (32 * density));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }

    public void initialize(MenuItem item) {
        itemData = item;
        setText(item.getTitle());
        setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
        setEnabled(item.isEnabled());
        setActivated(item.isChecked());
        setBackgroundColor(item.isChecked() ? 0x1F000000 : 0);
    }

    public MenuItem getItemData() { return itemData; }
}
