/*
 * Stand-in for androidx.appcompat.widget.SwitchCompat (androidx appcompat, not served here): the
 * platform android.widget.Switch under the name the app's layouts and code use.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SwitchCompat extends android.widget.Switch {
    public SwitchCompat(Context context) {
        super(context);
    }

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
