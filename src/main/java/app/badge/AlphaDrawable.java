/*
 * Gives badge drawables one shared place to store alpha and color filter, repainting only when a
 * value changes; subclasses do the drawing. setAlpha clamps its input to 0–255, and getOpacity
 * reports opaque, transparent or translucent from the stored alpha. Provider2 is the factory that
 * the attaching code calls to create a badge.
 */
package app.badge;

import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public abstract class AlphaDrawable
        extends Drawable {

    /**
     * A constant state whose newDrawable returns this same drawable instance rather than a new
     * one, and which reports no changing configurations.
     */
    private class AlphaConstantState extends ConstantState {

        AlphaConstantState() {}

        @Override
        public int getChangingConfigurations() {
            return 0;
        }

        @Override
        public Drawable newDrawable() {
            return AlphaDrawable.this;
        }
    }

    /**
     * Supplies a new badge drawable.
     */
    public interface Provider2 {
        public AlphaDrawable provide();
    }

    private ColorFilter mColorFilter;
    /**
     * Starts fully opaque, so getOpacity reports OPAQUE until setAlpha changes it.
     */
    private int mAlpha = 0xFF;

    @Override
    public int getAlpha() {
        return mAlpha;
    }

    @Override
    public ColorFilter getColorFilter() {
        return mColorFilter;
    }

    @Override
    public ConstantState getConstantState() {
        return new AlphaConstantState();
    }

    @Override
    public int getOpacity() {
        // Only the two extremes map to fixed formats: 255 gives OPAQUE, 0 gives TRANSPARENT, and
        // any value between, such as 128, gives TRANSLUCENT.
        switch (mAlpha) {
            case 0xFF:
                return PixelFormat.OPAQUE;

            case 0:
                return PixelFormat.TRANSPARENT;
        }

        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        /*
         * Ensure the alpha is between 0 and 255;
         */
        if (alpha > 0xFF) {
            alpha = 0xFF;
        } else if (alpha < 0) {
            alpha = 0;
        }

        // Checked after clamping, so setting 300 on an already opaque drawable becomes 255 and
        // neither stores nor invalidates.
        if (mAlpha != alpha) {
            mAlpha = alpha;
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (mColorFilter != cf) {
            mColorFilter = cf;
            invalidateSelf();
        }
    }
}
