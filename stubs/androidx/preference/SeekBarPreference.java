// Stand-in for androidx.preference.SeekBarPreference (not served here): an int value between min
// and android:max set with a seek bar in its row (the value shown beside it with
// app:showSeekBarValue), stored as an int once the user lets go of the bar.
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference {
    /**
     * Only max, min and showSeekBarValue are read; app:seekBarIncrement, app:updatesContinuously
     * and app:adjustable, which androidx honours, are ignored, so a value changed by keys is never
     * stored.
     */
    private int min, max = 100, value;
    private final boolean showValue;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max, android.R.attr.min});
            max = a.getInt(0, 100);
            min = a.getInt(1, attrs.getAttributeIntValue(AUTO, "min", 0));
            a.recycle();
        }
        showValue = attrs != null && attrs.getAttributeBooleanValue(AUTO, "showSeekBarValue", false);
    }

    public int getValue() { return value; }

    /**
     * Persists and notifies even when the clamped value is unchanged, where androidx does neither
     * then; nothing here keeps max at or above min.
     */
    public void setValue(int value) {
        this.value = Math.max(min, Math.min(max, value));
        persistInt(this.value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) { return a.getInt(index, 0); }

    @Override
    protected void onSetInitialValue(Object defaultValue) { setValue(getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue)); }

    @Override
    View createView(ViewGroup parent) {
        View row = super.createView(parent);
        TextView summary = row.findViewById(android.R.id.summary);
        if (row.findViewById(android.R.id.progress) == null && summary != null && summary.getParent() instanceof ViewGroup) {
            LinearLayout line = new LinearLayout(getContext());
            SeekBar bar = new SeekBar(getContext());
            bar.setId(android.R.id.progress);
            line.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView valueView = new TextView(getContext());
            valueView.setId(android.R.id.text2);
            valueView.setVisibility(showValue ? View.VISIBLE : View.GONE);
            line.addView(valueView);
            ((ViewGroup) summary.getParent()).addView(line);
        }
        return row;
    }

    @Override
    void bindView(View row) {
        super.bindView(row);
        SeekBar bar = row.findViewById(android.R.id.progress);
        final TextView valueView = row.findViewById(android.R.id.text2);
        if (valueView != null) valueView.setText(String.valueOf(value));
        if (bar == null) return;
        bar.setOnSeekBarChangeListener(null);
        bar.setMax(max - min);
        bar.setProgress(value - min);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { if (valueView != null) valueView.setText(String.valueOf(progress + min)); }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int newValue = seekBar.getProgress() + min;
                if (newValue == value) return;
                if (callChangeListener(newValue)) setValue(newValue);
                else seekBar.setProgress(value - min);
            }
        });
    }
}
