/*
 * Stand-in for androidx.appcompat.widget.ButtonBarLayout (androidx appcompat, not served here): a
 * horizontal LinearLayout of dialog buttons that stacks them vertically when they do not fit side
 * by side.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ButtonBarLayout extends LinearLayout {
    /**
     * Only the attributes LinearLayout reads take effect here. The library's ButtonBarLayout also
     * reads allowStacking, which this stub ignores, so it always stacks when the buttons do not
     * fit.
     */
    public ButtonBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean stack = false;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int total = getPaddingLeft() + getPaddingRight(), unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                child.measure(unspecified, unspecified);
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                total += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            }
            stack = total > MeasureSpec.getSize(widthMeasureSpec);
        }
        int orientation = stack ? VERTICAL : HORIZONTAL;
        if (getOrientation() != orientation) setOrientation(orientation);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
