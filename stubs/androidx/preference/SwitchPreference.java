// Stand-in for androidx.preference.SwitchPreference (not served here): a two-state preference shown
// with a switch.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Switch;

public class SwitchPreference extends TwoStatePreference {
    public SwitchPreference(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    void onCreateWidget(ViewGroup frame) {
        Switch s = new Switch(getContext());
        s.setId(android.R.id.toggle);
        s.setClickable(false);
        s.setFocusable(false);
        frame.addView(s);
    }
}
