// Stand-in for androidx.preference.EditTextPreferenceDialogFragmentCompat (not served here): edits the
// text of an EditTextPreference (in the android:dialogLayout's android:id/edit field, else a plain
// field); the text is stored on OK when the change listener agrees.
package androidx.preference;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

public class EditTextPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    private EditText editText;

    public static EditTextPreferenceDialogFragmentCompat newInstance(String key) { return withKey(new EditTextPreferenceDialogFragmentCompat(), key); }

    @Override
    protected View onCreateDialogView(Context context) {
        View view = super.onCreateDialogView(context);
        return view != null ? view : new EditText(context);
    }

    @Override
    protected void onBindDialogView(View view) {
        editText = view instanceof EditText ? (EditText) view : view.findViewById(android.R.id.edit);
        if (editText == null) throw new IllegalStateException("Dialog view must contain an EditText with id @android:id/edit");
        editText.setText(((EditTextPreference) getPreference()).getText());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) return;
        String value = editText.getText().toString();
        EditTextPreference p = (EditTextPreference) getPreference();
        if (p.callChangeListener(value)) p.setText(value);
    }
}
