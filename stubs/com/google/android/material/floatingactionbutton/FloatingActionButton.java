// Stand-in for com.google.android.material.floatingactionbutton.FloatingActionButton (Material
// components, not served here): the platform's ImageButton, shown and hidden on call.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {
    public FloatingActionButton(Context context) { super(context); }

    public FloatingActionButton(Context context, AttributeSet attrs) { super(context, attrs); }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public void show() { setVisibility(VISIBLE); }

    public void hide() { setVisibility(GONE); }
}
