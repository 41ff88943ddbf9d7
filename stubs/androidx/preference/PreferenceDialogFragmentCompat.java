// Stand-in for androidx.preference.PreferenceDialogFragmentCompat (not served here): the dialog
// fragment that edits a DialogPreference of its target PreferenceFragmentCompat (found by the key in
// its arguments) in an AlertDialog, and hears whether the dialog closed with its positive button.
package androidx.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

public abstract class PreferenceDialogFragmentCompat extends DialogFragment implements DialogInterface.OnClickListener {
    protected static final String ARG_KEY = "key";
    private DialogPreference preference;
    int whichButtonClicked;
    private boolean closed;

    static <F extends PreferenceDialogFragmentCompat> F withKey(F fragment, String key) {
        Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    public DialogPreference getPreference() {
        if (preference == null) {
            PreferenceFragmentCompat target = (PreferenceFragmentCompat) getTargetFragment();
            // This stub looks the preference up on first use and saves nothing; the library reads
            // the preference in onCreate and keeps the dialog's texts in the saved state.
            preference = target.findPreference(getArguments().getString(ARG_KEY));
        }
        return preference;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        whichButtonClicked = DialogInterface.BUTTON_NEGATIVE;
        DialogPreference p = getPreference();
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(p.getDialogTitle())
                .setPositiveButton(p.getPositiveButtonText(), this).setNegativeButton(p.getNegativeButtonText(), this);
        View content = onCreateDialogView(context);
        if (content != null) {
            onBindDialogView(content);
            builder.setView(content);
        } else {
            builder.setMessage(p.getDialogMessage());
        }
        onPrepareDialogBuilder(builder);
        return builder.create();
    }

    /** The dialog's content: android:dialogLayout when given. */
    protected View onCreateDialogView(Context context) {
        int layout = getPreference().getDialogLayoutResource();
        return layout == 0 ? null : LayoutInflater.from(context).inflate(layout, null);
    }

    /**
     * This stub does nothing here; the library's version puts the dialog message into a view with
     * id android:id/message, or hides that view.
     */
    protected void onBindDialogView(View view) { }

    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) { }

    @Override
    public void onClick(DialogInterface dialog, int which) { whichButtonClicked = which; }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (closed) return;
        closed = true;
        onDialogClosed(whichButtonClicked == DialogInterface.BUTTON_POSITIVE);
    }

    public abstract void onDialogClosed(boolean positiveResult);
}
