// Stand-in for androidx.preference.TwoStatePreference (not served here): an on/off preference stored as
// a boolean; a click flips it when the change listener agrees.
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

public abstract class TwoStatePreference extends Preference {
    private boolean checked;

    public TwoStatePreference(Context context, AttributeSet attrs) { super(context, attrs); }

    public boolean isChecked() { return checked; }

    /**
     * Persists and notifies on every call; androidx does so only when the state changes or is set
     * for the first time.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        persistBoolean(checked);
        notifyChanged();
    }

    @Override
    protected void onClick() {
        boolean newValue = !checked;
        if (callChangeListener(newValue)) setChecked(newValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) { return a.getBoolean(index, false); }

    @Override
    protected void onSetInitialValue(Object defaultValue) { setChecked(getPersistedBoolean(defaultValue == null ? false : (Boolean) defaultValue)); }

    @Override
    void bindView(View row) {
        super.bindView(row);
        View widget = row.findViewById(android.R.id.checkbox);
        if (widget == null) widget = row.findViewById(android.R.id.toggle);
        if (widget instanceof CompoundButton) ((CompoundButton) widget).setChecked(checked);
    }
}
