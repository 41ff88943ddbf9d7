// Stand-in for com.google.android.material.navigation.NavigationView (Material components, not served
// here): a FrameLayout whose first child is a RecyclerView listing its header views and then the
// visible items of its menu (app:menu, app:headerLayout or inflateMenu/inflateHeaderView) as
// NavigationMenuItemViews; a tap on an item calls the OnNavigationItemSelectedListener and, when it
// returns true, checks a checkable item. The list follows later changes to the menu's items.
package com.google.android.material.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.internal.NavigationMenuItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Material's NavigationView, this one reads only the headerLayout and menu attributes and
 * ignores item colours, tints and backgrounds. It draws no dividers between menu groups, and a
 * submenu's title becomes a plain text row.
 */
public class NavigationView extends FrameLayout {
    private static final String AUTO = "http://schemas.android.com/apk/res-auto";
    private final Menu menu;
    private final LinearLayout headers;
    private final RecyclerView list;
    private final List<Object> rows = new ArrayList<>(); // the headers container, MenuItem rows, CharSequence subheaders
    private String shown = "";
    private OnNavigationItemSelectedListener listener;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public int getItemViewType(int position) {
            Object row = rows.get(position);
            return row == headers ? 0 : row instanceof MenuItem ? 1 : 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            if (viewType == 0) {
                if (headers.getParent() instanceof ViewGroup) ((ViewGroup) headers.getParent()).removeView(headers);
                v = headers;
            } else if (viewType == 1) {
                v = new NavigationMenuItemView(getContext());
            } else {
                TextView t = new TextView(getContext());
                int pad = (int) (16 * getResources().getDisplayMetrics().density);
                t.setPadding(pad, pad / 2, pad, pad / 2);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                v = t;
            }
            v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(v) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object row = rows.get(position);
            if (row instanceof MenuItem) {
                final MenuItem item = (MenuItem) row;
                ((NavigationMenuItemView) holder.itemView).initialize(item);
                holder.itemView.setOnClickListener(v -> select(item));
            } else if (row instanceof CharSequence) {
                ((TextView) holder.itemView).setText((CharSequence) row);
            }
        }

        @Override
        public int getItemCount() { return rows.size(); }
    };

    public NavigationView(Context context) { this(context, null); }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The menu belongs to a platform PopupMenu rather than being Material's own navigation
        // menu, so item changes reach the list only through refresh.
        menu = new PopupMenu(context, this).getMenu();
        headers = new LinearLayout(context);
        headers.setOrientation(LinearLayout.VERTICAL);
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        addView(list, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (attrs != null) {
            int header = attribute(attrs, "headerLayout");
            if (header != 0) inflateHeaderView(header);
            int menuRes = attribute(attrs, "menu");
            if (menuRes != 0) inflateMenu(menuRes);
        }
        // Material's menu tells its presenter of each change; here a summary of the visible items
        // is compared before every draw, and a changed list cancels that frame.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() { return !refresh(); }
        });
    }

    private int attribute(AttributeSet attrs, String name) {
        int v = attrs.getAttributeResourceValue(AUTO, name, 0);
        return v != 0 ? v : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/" + getContext().getPackageName(), name, 0);
    }

    public Menu getMenu() { return menu; }

    public void inflateMenu(int resId) {
        new android.view.MenuInflater(getContext()).inflate(resId, menu);
        refresh();
    }

    public View inflateHeaderView(int res) {
        View v = LayoutInflater.from(getContext()).inflate(res, headers, false);
        addHeaderView(v);
        return v;
    }

    public void addHeaderView(View view) {
        headers.addView(view);
        refresh();
    }

    public int getHeaderCount() { return headers.getChildCount(); }

    public View getHeaderView(int index) { return headers.getChildAt(index); }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) { this.listener = listener; }

    /**
     * Checks the item through the platform menu alone, so another checked item is unchecked only
     * by an exclusive group; Material's version also unchecks the item it last checked.
     */
    public void setCheckedItem(int id) {
        MenuItem item = menu.findItem(id);
        if (item != null) item.setChecked(true);
        refresh();
    }

    public MenuItem getCheckedItem() {
        for (Object row : rows) if (row instanceof MenuItem && ((MenuItem) row).isChecked()) return (MenuItem) row;
        return null;
    }

    void select(MenuItem item) {
        boolean handled = listener != null && listener.onNavigationItemSelected(item);
        if (handled && item.isCheckable()) item.setChecked(true);
        refresh();
    }

    /** Rebuilds the rows from the menu when its visible items changed; returns true if it did. */
    boolean refresh() {
        List<Object> now = new ArrayList<>();
        StringBuilder sig = new StringBuilder();
        if (headers.getChildCount() > 0) now.add(headers);
        sig.append(headers.getChildCount());
        collect(menu, now, sig);
        if (sig.toString().equals(shown)) return false;
        shown = sig.toString();
        rows.clear();
        rows.addAll(now);
        adapter.notifyDataSetChanged();
        return true;
    }

    private static void collect(Menu menu, List<Object> rows, StringBuilder sig) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            sig.append('|').append(item.getItemId()).append(item.getTitle()).append(item.isChecked()).append(item.isEnabled())
                    .append(System.identityHashCode(item.getIcon()));
            if (item.hasSubMenu()) {
                if (item.getTitle() != null) rows.add(item.getTitle());
                collect(item.getSubMenu(), rows, sig);
            } else {
                rows.add(item);
            }
        }
    }

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }
}
