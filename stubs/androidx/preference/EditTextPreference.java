// Stand-in for androidx.preference.EditTextPreference (not served here): a text value typed in a
// dialog and stored as a string.
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class EditTextPreference extends DialogPreference {
    private String text;

    public EditTextPreference(Context context, AttributeSet attrs) { super(context, attrs); }

    public String getText() { return text; }

    public void setText(String text) {
        this.text = text;
        persistString(text);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) { return a.getString(index); }

    @Override
    protected void onSetInitialValue(Object defaultValue) { setText(getPersistedString((String) defaultValue)); }
}
