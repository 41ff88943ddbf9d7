/*
 * Lets the user zoom an ImageView with a pinch and pan it with one finger, each of which can be
 * switched off. The image starts fitted (FIT_CENTER); the first zoom or pan copies the current
 * image matrix and switches to the MATRIX scale type, and every later gesture is applied to that
 * matrix with post-operations. The scale field holds the accumulated zoom, kept between 1 and
 * MAX_SCALE, and panning is only allowed above 1. resetZoom returns to the fitted image.
 */
package app.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can zoom into with two fingers (when zoomable) and pan with one (when
 * translatable). The image starts fitted to the view.
 */
public class ZoomImageView extends ImageView {

    /**
     * Upper bound of the accumulated zoom, relative to the fitted image.
     */
    static final float MAX_SCALE = 5f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private boolean zoomable = true;
    private boolean translatable = true;
    /**
     * Accumulated zoom since the fitted state; 1 means fitted.
     */
    private float scale = 1f;
    /**
     * Position of the panning pointer, updated on each event so moves are applied as deltas.
     */
    private float lastX, lastY;
    /**
     * Whether the view has switched to MATRIX with a copy of the fitted matrix.
     */
    private boolean transformed;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Clamps the new total: at scale 4 with a factor of 1.5 the target is min(5, 6) =
                // 5, so the factor becomes 5 / 4 = 1.25 and the image grows only up to MAX_SCALE.
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                scale = target;
                // Must come before postScale so the scale is applied on top of the fitted matrix,
                // not an empty one.
                startTransform();
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }

    public void setTranslatable(boolean translatable) {
        this.translatable = translatable;
    }

    public boolean isZoomable() {
        return zoomable;
    }

    public boolean isTranslatable() {
        return translatable;
    }

    /** Back to the image fitted in the view. */
    public void resetZoom() {
        scale = 1f;
        transformed = false;
        matrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** Switches from the fitted image to a matrix that keeps what is shown. */
    private void startTransform() {
        if (transformed)
            return;
        // Copies the matrix FIT_CENTER produced, so switching to MATRIX does not make the image
        // jump.
        matrix.set(getImageMatrix());
        setScaleType(ScaleType.MATRIX);
        transformed = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With both gestures off, touches go to ImageView's own handling.
        if (!zoomable && !translatable)
            return super.onTouchEvent(event);
        // The detector sees every event, including the ones the switch below handles.
        if (zoomable)
            scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning waits for a zoom in, and a second finger or a pinch in progress keeps it
                // from moving the image as well.
                if (translatable && event.getPointerCount() == 1 && !scaleDetector.isInProgress() && scale > 1f) {
                    startTransform();
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                // Updated even when no pan happened, so the next move's delta starts from here.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Takes the pointer that stays (index 1 when index 0 lifts, else index 0), so the
                // next move's delta does not jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        // Consumes every touch so the view keeps receiving the rest of the gesture.
        return true;
    }
}
