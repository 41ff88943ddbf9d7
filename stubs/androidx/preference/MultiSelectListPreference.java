// Stand-in for androidx.preference.MultiSelectListPreference (not served here): a set of values chosen
// from android:entries / android:entryValues in a dialog, stored as a string set.
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MultiSelectListPreference extends DialogPreference {
    private CharSequence[] entries, entryValues;
    private final Set<String> values = new HashSet<>();

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null) return;
        // This stub reads only android:entries and android:entryValues; the library also takes the
        // app: forms.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries, android.R.attr.entryValues});
        entries = a.getTextArray(0);
        entryValues = a.getTextArray(1);
        a.recycle();
    }

    public CharSequence[] getEntries() { return entries; }

    public CharSequence[] getEntryValues() { return entryValues; }

    public Set<String> getValues() { return values; }

    public void setValues(Set<String> values) {
        this.values.clear();
        this.values.addAll(values);
        persistStringSet(values);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        CharSequence[] defaults = a.getTextArray(index);
        Set<String> set = new HashSet<>();
        if (defaults != null) for (CharSequence d : defaults) set.add(d.toString());
        return set;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onSetInitialValue(Object defaultValue) {
        setValues(getPersistedStringSet(defaultValue == null ? Collections.<String>emptySet() : (Set<String>) defaultValue));
    }
}
