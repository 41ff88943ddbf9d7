// Stand-in for androidx.preference.CheckBoxPreference (not served here): a two-state preference shown
// with a check box.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.CheckBox;

public class CheckBoxPreference extends TwoStatePreference {
    public CheckBoxPreference(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    void onCreateWidget(ViewGroup frame) {
        CheckBox box = new CheckBox(getContext());
        box.setId(android.R.id.checkbox);
        box.setClickable(false);
        box.setFocusable(false);
        frame.addView(box);
    }
}
