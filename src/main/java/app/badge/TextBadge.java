/*
 * Draws a badge shape and centers a short trimmed text on it, drawing nothing while the text is
 * empty. Colors are set on two paints at construction, and alpha and color filter changes go to
 * both paints before the stored base value. Builder keeps the shape and colors so that subclasses
 * can create badges on demand.
 */
package app.badge;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

public abstract class TextBadge extends AlphaDrawable {

    private static final boolean antiAlias = true;
    private static final boolean verbose = false;
    private final Paint backgroundPaint = new Paint();
    private final Paint textPaint = new Paint();
    /**
     * Paints are prepared lazily by the overridable init hooks on the first draw that has text,
     * not in the constructor.
     */
    private boolean firstDraw = true;
    private String text = "";
    private final BadgeShape shape;

    protected TextBadge(BadgeShape shape, int backgroundColor, int textColor) {

        this.shape = shape;
        backgroundPaint.setColor(backgroundColor);
        textPaint.setColor(textColor);
    }

    protected void initFillPaint(Paint backgroundPaint) {

        if (antiAlias) {
            backgroundPaint.setAntiAlias(true);
        }
    }

    protected void initTextPaint(Paint textPaint) {

        if (antiAlias) {
            textPaint.setAntiAlias(true);
        }

        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public final void setText(CharSequence text) {

        // Null and whitespace-only input both become empty text, which hides the badge;
        // invalidation happens only when the trimmed value differs.
        String val = (text == null) ? "" : text.toString().trim();

        if (!this.text.equals(val)) {
            this.text = val;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {

        // Returns before the shape is drawn, so an empty badge shows no background either.
        if (text.length() == 0) {
            return;
        }

        if (firstDraw) {
            firstDraw = false;
            initFillPaint(backgroundPaint);
            initTextPaint(textPaint);
        }

        Rect bounds = shape.draw(canvas, getBounds(), backgroundPaint, getLayoutDirection());
        // Text size follows the placed shape, not the full bounds: a 30 pixel high shape gives 18
        // pixel text.
        textPaint.setTextSize(bounds.height() * 0.6F);

        float x = bounds.exactCenterX();
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down to center the glyphs vertically on the shape.
        float y = bounds.exactCenterY() - (textPaint.ascent() + textPaint.descent()) * 0.5F;

        canvas.drawText(text, x, y, textPaint);
    }

    @Override
    public int getLayoutDirection() {
        return super.getLayoutDirection();
    }

    @Override
    public boolean onLayoutDirectionChanged(int layoutDirection) {
        // The shape's gravity placement depends on layout direction, so a change requires a
        // redraw.
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {

        if (getAlpha() != alpha) {

            // Both paints get the value before the base class stores it and invalidates, so the
            // redraw uses the new alpha.
            backgroundPaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
            super.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {

        if (getColorFilter() != cf) {
            backgroundPaint.setColorFilter(cf);
            textPaint.setColorFilter(cf);

            super.setColorFilter(cf);
        }
    }

    /**
     * A factory base for text badges; also implements Provider2.
     */
    public static abstract class Builder implements Provider2 {

        protected final BadgeShape shape;
        protected final int backgroundColor, textColor;

        public Builder(BadgeShape shape, int backgroundColor, int textColor) {
            this.shape = shape;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
        }

    }
}
