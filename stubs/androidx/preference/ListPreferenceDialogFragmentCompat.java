// Stand-in for androidx.preference.ListPreferenceDialogFragmentCompat (not served here): picks one
// entry of a ListPreference; the value is set when the change listener agrees.
package androidx.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class ListPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    private int clickedIndex;

    public static ListPreferenceDialogFragmentCompat newInstance(String key) { return withKey(new ListPreferenceDialogFragmentCompat(), key); }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        ListPreference p = (ListPreference) getPreference();
        // This stub recomputes the index each time the dialog is built; the library keeps the
        // clicked index and entries across recreation in the saved instance state.
        clickedIndex = p.findIndexOfValue(p.getValue());
        builder.setSingleChoiceItems(p.getEntries(), clickedIndex, (dialog, which) -> {
            clickedIndex = which;
            onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            dialog.dismiss();
        });
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        ListPreference p = (ListPreference) getPreference();
        if (!positiveResult || clickedIndex < 0 || p.getEntryValues() == null) return;
        String value = p.getEntryValues()[clickedIndex].toString();
        if (p.callChangeListener(value)) p.setValue(value);
    }
}
