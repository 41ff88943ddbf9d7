/*
 * Extends SlideSwitch so that a press on one half of the control is taken from its children before
 * they see it; every other touch follows the parent's rules.
 */
package com.solrozo.qcm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.widget.SlideSwitch;

public class SlidingSwitch extends SlideSwitch {
    public SlidingSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {


        // Only the first touch of a gesture is tested: when getState() is true, a press right of
        // the midpoint is intercepted, otherwise one left of it. Example: width 200, state true, x
        // 150 is past 100, so it is intercepted.
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            if(getState()){
                if(ev.getX()> getWidth()/2)
                    return true;
            }else {
                if(ev.getX()< getWidth()/2)
                    return true;
            }
        }

        // Later actions in the gesture and presses on the other half fall through to SlideSwitch's
        // own interception rule.
        return super.onInterceptTouchEvent(ev);

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        return super.onTouchEvent(ev);

    }
}
