// Stand-in for androidx.preference.MultiSelectListPreferenceDialogFragmentCompat (not served here):
// ticks entries of a MultiSelectListPreference; the set is stored on OK when the change listener agrees.
package androidx.preference;

import android.app.AlertDialog;

import java.util.HashSet;
import java.util.Set;

public class MultiSelectListPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    private final Set<String> chosen = new HashSet<>();

    public static MultiSelectListPreferenceDialogFragmentCompat newInstance(String key) { return withKey(new MultiSelectListPreferenceDialogFragmentCompat(), key); }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        MultiSelectListPreference p = (MultiSelectListPreference) getPreference();
        final CharSequence[] values = p.getEntryValues();
        chosen.clear();
        chosen.addAll(p.getValues());
        boolean[] checked = new boolean[values == null ? 0 : values.length];
        for (int i = 0; i < checked.length; i++) checked[i] = chosen.contains(values[i].toString());
        builder.setMultiChoiceItems(p.getEntries(), checked, (dialog, which, isChecked) -> {
            if (isChecked) chosen.add(values[which].toString());
            else chosen.remove(values[which].toString());
        });
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        MultiSelectListPreference p = (MultiSelectListPreference) getPreference();
        Set<String> values = new HashSet<>(chosen);
        // This stub asks the change listener on every OK; the library's dialog does so only when a
        // toggled box really changed the set.
        if (positiveResult && p.callChangeListener(values)) p.setValues(values);
    }
}
