// Stand-in for androidx.preference.ListPreference (not served here): one value chosen from
// android:entries (shown) / android:entryValues (stored), picked in a dialog; a "%s" in the summary
// shows the chosen entry.
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class ListPreference extends DialogPreference {
    private CharSequence[] entries, entryValues;
    private String value;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null) return;
        // This stub reads only android:entries and android:entryValues, where the library also
        // accepts the app: forms.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries, android.R.attr.entryValues});
        entries = a.getTextArray(0);
        entryValues = a.getTextArray(1);
        a.recycle();
    }

    public CharSequence[] getEntries() { return entries; }

    public void setEntries(CharSequence[] entries) { this.entries = entries; }

    public CharSequence[] getEntryValues() { return entryValues; }

    public void setEntryValues(CharSequence[] entryValues) { this.entryValues = entryValues; }

    public String getValue() { return value; }

    /**
     * This stub persists and notifies on every call; the library's ListPreference skips both when
     * the value is unchanged after its first set.
     */
    public void setValue(String value) {
        this.value = value;
        persistString(value);
        notifyChanged();
    }

    public void setValueIndex(int index) { if (entryValues != null) setValue(entryValues[index].toString()); }

    public int findIndexOfValue(String value) {
        if (value != null && entryValues != null)
            for (int i = entryValues.length - 1; i >= 0; i--) if (entryValues[i].toString().equals(value)) return i;
        return -1;
    }

    public CharSequence getEntry() {
        int i = findIndexOfValue(value);
        return i >= 0 && entries != null && i < entries.length ? entries[i] : null;
    }

    @Override
    public CharSequence getSummary() {
        CharSequence summary = super.getSummary();
        if (summary == null || !summary.toString().contains("%s")) return summary;
        CharSequence entry = getEntry();
        return String.format(summary.toString(), entry == null ? "" : entry);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) { return a.getString(index); }

    @Override
    protected void onSetInitialValue(Object defaultValue) { setValue(getPersistedString((String) defaultValue)); }
}
