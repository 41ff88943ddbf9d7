/*
 * Sizes and places a badge shape inside a drawable's bounds and then paints it. draw scales the
 * bounds, trims one side to keep the width-to-height aspect, positions the result with the gravity
 * and hands it to drawShape. circle and oval build oval shapes.
 */
package app.badge;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

public abstract class BadgeShape {

    /**
     * Reused on every draw to receive the gravity-placed rectangle, which draw returns; callers
     * should read it before the next draw.
     */
    private final Rect bounds = new Rect();
    private final float scale;
    private final float aspect;
    private final int gravity;

    protected BadgeShape(float scale, float aspectScale, int gravity) {

        this.scale = scale;
        this.aspect = aspectScale;
        this.gravity = gravity;
    }

    private void applyGravity(int w, int h, Rect bounds, int layoutDirection) {
        Gravity.apply(gravity, w, h, bounds, this.bounds, layoutDirection);
    }

    protected abstract void drawShape(Canvas canvas, Rect bounds, Paint fillPaint);

    public static BadgeShape circle(float scale, int gravity) {
        return oval(scale, 1F, gravity);
    }

    public static BadgeShape oval(float scale, float aspectScale, int gravity) {
        return new BadgeShape(scale, aspectScale, gravity) {

            // drawOval needs a RectF, so the integer rectangle is copied into this reusable one;
            // it hides the outer field of the same name.
            private final RectF bounds = new RectF();

            @Override
            protected void drawShape(Canvas canvas, Rect bounds, Paint fillPaint) {
                this.bounds.set(bounds);
                canvas.drawOval(this.bounds, fillPaint);
            }
        };
    }

    public Rect draw(Canvas canvas, Rect bounds, Paint fillPaint, int layoutDirection) {
        float w = bounds.width() * scale;
        float h = bounds.height() * scale;

        // The shorter scaled side wins. Bounds 100x60, scale 0.5, aspect 1 give w 50 and h 30;
        // since 50 is not below 30, w becomes 30, producing a 30x30 shape.
        if (w < (h * aspect)) {
            h = w / aspect;
        } else {
            w = h * aspect;
        }

        applyGravity((int) w, (int) h, bounds, layoutDirection);
        drawShape(canvas, this.bounds, fillPaint);

        return this.bounds;
    }
}
