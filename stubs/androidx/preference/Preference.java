// Stand-in for androidx.preference.Preference (not served here): one setting of a preference screen,
// read from a preferences XML (android:key, title, summary, icon, enabled, selectable, persistent,
// defaultValue, layout, widgetLayout, fragment, app:isPreferenceVisible), stored under its key in the default
// SharedPreferences and shown as one row of the screen's list.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Set;

public class Preference {
    static final String AUTO = "http://schemas.android.com/apk/res-auto";
    // sorted by attribute id, as obtainStyledAttributes needs
    private static final int[] ATTRS = {android.R.attr.icon, android.R.attr.persistent, android.R.attr.enabled, android.R.attr.layout,
            android.R.attr.title, android.R.attr.selectable, android.R.attr.key, android.R.attr.summary, android.R.attr.widgetLayout,
            android.R.attr.defaultValue, android.R.attr.fragment};

    private final Context context;
    private String key, fragment;
    private CharSequence title, summary;
    private Drawable icon;
    private boolean enabled = true, selectable = true, persistent = true, visible = true;
    private Object defaultValue;
    int layoutResource, widgetLayoutResource;
    PreferenceManager manager;
    PreferenceGroup parent;
    private OnPreferenceChangeListener changeListener;
    private OnPreferenceClickListener clickListener;

    public Preference(Context context, AttributeSet attrs) {
        this.context = context;
        if (attrs == null) return;
        // This stub reads only the android: forms of these attributes, plus
        // app:isPreferenceVisible; the library also accepts the app: forms, such as app:key and
        // app:title.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        icon = a.getDrawable(0);
        persistent = a.getBoolean(1, true);
        enabled = a.getBoolean(2, true);
        layoutResource = a.getResourceId(3, 0);
        title = a.getText(4);
        selectable = a.getBoolean(5, true);
        key = a.getString(6);
        summary = a.getText(7);
        widgetLayoutResource = a.getResourceId(8, 0);
        if (a.hasValue(9)) defaultValue = onGetDefaultValue(a, 9);
        fragment = a.getString(10);
        a.recycle();
        visible = attrs.getAttributeBooleanValue(AUTO, "isPreferenceVisible", true);
    }

    public Preference(Context context) { this(context, null); }

    public Context getContext() { return context; }

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    /** The class name of the fragment that a click on this preference opens (android:fragment). */
    public String getFragment() { return fragment; }

    public CharSequence getTitle() { return title; }

    /**
     * This stub notifies even when the title is unchanged; the library's setter does nothing for
     * an equal title.
     */
    public void setTitle(CharSequence title) { this.title = title; notifyChanged(); }

    public void setTitle(int titleResId) { setTitle(context.getText(titleResId)); }

    public CharSequence getSummary() { return summary; }

    /**
     * The library throws here when a summary provider is set, and it skips an equal summary; this
     * stub has no summary providers and always notifies.
     */
    public void setSummary(CharSequence summary) { this.summary = summary; notifyChanged(); }

    public void setSummary(int summaryResId) { setSummary(context.getText(summaryResId)); }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; notifyChanged(); }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) {
        if (this.visible == visible) return;
        this.visible = visible;
        if (manager != null) manager.fragment.onHierarchyChanged();
    }

    public PreferenceManager getPreferenceManager() { return manager; }

    public SharedPreferences getSharedPreferences() { return manager == null ? null : manager.getSharedPreferences(); }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) { changeListener = listener; }

    public OnPreferenceChangeListener getOnPreferenceChangeListener() { return changeListener; }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) { clickListener = listener; }

    /** Asks the change listener whether the new value may be set. */
    public boolean callChangeListener(Object newValue) { return changeListener == null || changeListener.onPreferenceChange(this, newValue); }

    // ---- storage ----

    protected Object onGetDefaultValue(TypedArray a, int index) { return null; }

    /** Gives the preference its stored value, or its default value when none is stored. */
    protected void onSetInitialValue(Object defaultValue) { }

    void onAttached(PreferenceManager manager) {
        this.manager = manager;
        // This stub needs a key even to apply a default value, and it passes the default even when
        // a value is stored. The library sets a key-less preference from its default, and it
        // passes null when reading a stored value.
        if (key != null && (defaultValue != null || shouldPersist() && getSharedPreferences().contains(key))) onSetInitialValue(defaultValue);
    }

    /**
     * An empty key counts as a key in this stub; the library's shouldPersist needs a non-empty
     * key.
     */
    protected boolean shouldPersist() { return manager != null && persistent && key != null; }

    protected boolean persistString(String value) { if (!shouldPersist()) return false; getSharedPreferences().edit().putString(key, value).apply(); return true; }

    protected String getPersistedString(String defaultReturnValue) { return shouldPersist() ? getSharedPreferences().getString(key, defaultReturnValue) : defaultReturnValue; }

    protected boolean persistStringSet(Set<String> values) { if (!shouldPersist()) return false; getSharedPreferences().edit().putStringSet(key, values).apply(); return true; }

    protected Set<String> getPersistedStringSet(Set<String> defaultReturnValue) { return shouldPersist() ? getSharedPreferences().getStringSet(key, defaultReturnValue) : defaultReturnValue; }

    protected boolean persistInt(int value) { if (!shouldPersist()) return false; getSharedPreferences().edit().putInt(key, value).apply(); return true; }

    protected int getPersistedInt(int defaultReturnValue) { return shouldPersist() ? getSharedPreferences().getInt(key, defaultReturnValue) : defaultReturnValue; }

    protected boolean persistBoolean(boolean value) { if (!shouldPersist()) return false; getSharedPreferences().edit().putBoolean(key, value).apply(); return true; }

    protected boolean getPersistedBoolean(boolean defaultReturnValue) { return shouldPersist() ? getSharedPreferences().getBoolean(key, defaultReturnValue) : defaultReturnValue; }

    // ---- click ----

    protected void onClick() { }

    /** Runs a click on the row: the preference's own action, then its click listener, then the screen's tree click. */
    public void performClick() {
        if (!enabled || !selectable) return;
        onClick();
        if (clickListener != null && clickListener.onPreferenceClick(this)) return;
        if (manager != null) manager.fragment.onPreferenceTreeClick(this);
    }

    // ---- row view ----

    protected void notifyChanged() { if (manager != null) manager.fragment.onPreferenceChanged(this); }

    /** The row: android:layout when given, else icon, title and summary with a widget frame at the end. */
    View createView(ViewGroup parent) {
        // This stub builds its own row when android:layout is absent, in place of the library's
        // default preference layout and view holder.
        LayoutInflater inflater = LayoutInflater.from(context);
        View row;
        if (layoutResource != 0) {
            row = inflater.inflate(layoutResource, parent, false);
        } else {
            float d = context.getResources().getDisplayMetrics().density;
            LinearLayout line = new LinearLayout(context);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setMinimumHeight((int) (56 * d));
            line.setPadding((int) (16 * d), (int) (8 * d), (int) (16 * d), (int) (8 * d));
            ImageView iconView = new ImageView(context);
            iconView.setId(android.R.id.icon);
            line.addView(iconView, new LinearLayout.LayoutParams((int) (40 * d), ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView titleView = new TextView(context, null, android.R.attr.textAppearanceListItem);
            titleView.setId(android.R.id.title);
            texts.addView(titleView);
            TextView summaryView = new TextView(context, null, android.R.attr.textAppearanceSmall);
            summaryView.setId(android.R.id.summary);
            texts.addView(summaryView);
            line.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            FrameLayout widget = new FrameLayout(context);
            widget.setId(android.R.id.widget_frame);
            line.addView(widget, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row = line;
        }
        ViewGroup frame = row.findViewById(android.R.id.widget_frame);
        if (frame != null) {
            if (widgetLayoutResource != 0) inflater.inflate(widgetLayoutResource, frame);
            else onCreateWidget(frame);
            frame.setVisibility(frame.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }
        return row;
    }

    /** Adds the widget shown at the end of the row (none for a plain preference). */
    void onCreateWidget(ViewGroup frame) { }

    /** Shows the current state in the row. */
    void bindView(View row) {
        TextView titleView = row.findViewById(android.R.id.title);
        if (titleView != null) { titleView.setText(title); titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE); }
        CharSequence s = getSummary();
        TextView summaryView = row.findViewById(android.R.id.summary);
        if (summaryView != null) { summaryView.setText(s); summaryView.setVisibility(s == null || s.length() == 0 ? View.GONE : View.VISIBLE); }
        ImageView iconView = row.findViewById(android.R.id.icon);
        if (iconView != null) { iconView.setImageDrawable(icon); iconView.setVisibility(icon == null ? View.GONE : View.VISIBLE); }
        setEnabledDeep(row, enabled);
        row.setOnClickListener(selectable ? v -> performClick() : null);
        row.setClickable(selectable);
    }

    private static void setEnabledDeep(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) setEnabledDeep(((ViewGroup) v).getChildAt(i), enabled);
    }

    @Override
    public String toString() { return String.valueOf(title) + " " + summary; }

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }
}
