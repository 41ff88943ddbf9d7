package app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A two-sided switch: a thumb covers the left half (state off) or the right half (state on) of
 * the view, behind its children (the labels of the two sides). A tap on a side slides the thumb
 * there and tells the listener.
 */
public class SlideSwitch extends FrameLayout {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean state;
    private SlideListener slideListener;

    public SlideSwitch(Context context) {
        this(context, null);
    }

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
        trackPaint.setColor(Color.LTGRAY);
        thumbPaint.setColor(Color.WHITE);
    }

    public boolean getState() {
        return state;
    }

    /** Sets the side (true = right) without telling the listener. */
    public void setState(boolean state) {
        this.state = state;
        invalidate();
    }

    public void setSlideListener(SlideListener listener) {
        this.slideListener = listener;
    }

    /** Slides to the side given and tells the listener. */
    public void slideTo(boolean right) {
        setState(right);
        if (slideListener != null) {
            if (right) slideListener.onSlideRight();
            else slideListener.onSlideLeft();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled())
            return false;
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            boolean right = ev.getX() > getWidth() / 2f;
            if (right != state)
                slideTo(right);
            performClick();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        float half = getWidth() / 2f;
        rect.set(state ? half : 0, 0, state ? getWidth() : half, getHeight());
        canvas.drawRoundRect(rect, radius, radius, thumbPaint);
        super.onDraw(canvas);
    }
}
