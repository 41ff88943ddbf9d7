/*
 * Stand-in for androidx.appcompat.widget.LinearLayoutCompat (androidx appcompat, not served here):
 * the platform LinearLayout, with LayoutParams that are LinearLayout's.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LinearLayoutCompat extends LinearLayout {
    public LinearLayoutCompat(Context context) {
        super(context);
    }

    public LinearLayoutCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
