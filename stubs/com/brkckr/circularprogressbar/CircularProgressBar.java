// Stand-in for com.brkckr.circularprogressbar.CircularProgressBar (not served by any registry here): a
// ring whose arc, drawn clockwise from the top, shows a progress value out of 100.
package com.brkckr.circularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressBar extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), progress = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float value;

    public CircularProgressBar(Context context) { this(context, null); }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 6 * context.getResources().getDisplayMetrics().density;
        for (Paint p : new Paint[]{track, progress}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(stroke);
            p.setStrokeCap(Paint.Cap.ROUND);
        }
        track.setColor(0x22000000);
        progress.setColor(0xFF3F51B5);
    }

    public void setProgressColor(int color) { progress.setColor(color); invalidate(); }

    public void setProgressValue(float value) { this.value = Math.max(0, Math.min(100, value)); invalidate(); }

    public float getProgressValue() { return value; }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = progress.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half, getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawOval(oval, track);
        canvas.drawArc(oval, -90, 360 * value / 100, false, progress);
    }
}
