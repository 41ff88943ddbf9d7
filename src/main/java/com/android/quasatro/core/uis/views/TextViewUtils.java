package com.android.quasatro.core.uis.views;

import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view helpers.
 */
public final class TextViewUtils {

    private TextViewUtils() {
    }

    /** Sets the text size to the dimension resource's size, in pixels. */
    public static void setTextSizeDimen(TextView textView, int dimenResId) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getResources().getDimension(dimenResId));
    }
}
