/*
 * Builds count-badge factories that draw a circle at the top end corner, switching to an enlarged
 * oval when the value's text has three or more characters.
 */
package app.analytics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

import app.badge.BadgeShape;

public abstract class BadgeUtils {

    /**
     * The shape depends on value.toString(), so a null value throws. For example, 99 keeps the
     * circle while 100 or "99+" gets the oval.
     */
    public static app.badge.CountBadge.Factory createBadge(Object value, float padding, int color, int textColor) {
        BadgeShape shape = BadgeShape.circle(padding, Gravity.END|Gravity.TOP);
        app.badge.CountBadge.Factory fac = new app.badge.CountBadge.Factory(shape, color, textColor);
        if (value.toString().length() >= 3) {
            // The oval variant reduces the padding by 0.08 to make room for the wider label.
            shape = new BadgeShape(padding-0.08f, 1f, Gravity.END| Gravity.TOP) {

                private final RectF bounds = new RectF();

                @Override
                protected void drawShape(Canvas canvas, Rect bounds, Paint paint) {
                    // Grows the given bounds by 4 on every side before drawing. The parameter
                    // shadows the field, hence this.bounds for the reused RectF.
                    bounds = new Rect(bounds.left - 4, bounds.top - 4, bounds.right + 4, bounds.bottom + 4);
                    this.bounds.set(bounds);
                    canvas.drawOval(this.bounds, paint);
                }

            };

            // Replaces the circle factory built above with one using the oval shape.
            fac = new app.badge.CountBadge.Factory(shape, color, textColor);
        }

        return fac;
    }
}
