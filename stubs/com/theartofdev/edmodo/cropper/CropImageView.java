// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (not served by any registry here): shows a
// bitmap fitted in the view with a crop window (initially the middle 80%) that the user moves by
// dragging inside it and resizes by dragging a corner; getCroppedImageAsync cuts that window out of
// the bitmap off the main thread and hands the result to the OnCropImageCompleteListener.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Extends View and draws the bitmap and crop window itself, whereas the library's CropImageView is
 * a FrameLayout that also offers rotation, a fixed aspect ratio and guidelines, none of which
 * exist here.
 */
public class CropImageView extends View {
    private Bitmap bitmap;
    private final RectF crop = new RectF(); // in bitmap pixels
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float scale = 1, left, top, lastX, lastY;
    private int corner; // 0 move, 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right, -1 none
    private OnCropImageCompleteListener listener;

    public CropImageView(Context context) { this(context, null); }

    public CropImageView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) crop.set(bitmap.getWidth() * .1f, bitmap.getHeight() * .1f, bitmap.getWidth() * .9f, bitmap.getHeight() * .9f);
        invalidate();
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) { this.listener = listener; }

    /** Crops on a background thread; the listener hears the result on the main thread. */
    public void getCroppedImageAsync() {
        final Bitmap source = bitmap;
        final Rect r = new Rect();
        crop.round(r);
        new Thread(() -> {
            Bitmap out = null;
            Exception error = null;
            try {
                if (source == null) throw new IllegalStateException("No image to crop");
                r.intersect(0, 0, source.getWidth(), source.getHeight());
                out = Bitmap.createBitmap(source, r.left, r.top, Math.max(1, r.width()), Math.max(1, r.height()));
            } catch (Exception e) {
                error = e;
            }
            // The result holds only the cropped bitmap and the error, while the library's
            // CropResult also reports the original image, the crop rectangle and the rotation.
            final CropResult result = new CropResult(out, error);
            post(() -> { if (listener != null) listener.onCropImageComplete(this, result); });
        }).start();
    }

    private void fit() {
        scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        left = (getWidth() - bitmap.getWidth() * scale) / 2;
        top = (getHeight() - bitmap.getHeight() * scale) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0) return;
        fit();
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x88000000);
        canvas.drawRect(0, 0, bitmap.getWidth(), crop.top, paint);
        canvas.drawRect(0, crop.bottom, bitmap.getWidth(), bitmap.getHeight(), paint);
        canvas.drawRect(0, crop.top, crop.left, crop.bottom, paint);
        canvas.drawRect(crop.right, crop.top, bitmap.getWidth(), crop.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 / scale);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(crop, paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (bitmap == null || getWidth() == 0) return false;
        fit();
        float x = (e.getX() - left) / scale, y = (e.getY() - top) / scale;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float slop = 24 * getResources().getDisplayMetrics().density / scale;
                boolean l = Math.abs(x - crop.left) < slop, r = Math.abs(x - crop.right) < slop;
                boolean t = Math.abs(y - crop.top) < slop, b = Math.abs(y - crop.bottom) < slop;
                corner = l && t ? 1 : r && t ? 2 : l && b ? 3 : r && b ? 4 : crop.contains(x, y) ? 0 : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX, dy = y - lastY, min = 16 / scale;
                if (corner == 0) {
                    dx = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, dx));
                    dy = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, dy));
                    crop.offset(dx, dy);
                } else if (corner > 0) {
                    if (corner == 1 || corner == 3) crop.left = Math.max(0, Math.min(crop.right - min, x));
                    else crop.right = Math.min(bitmap.getWidth(), Math.max(crop.left + min, x));
                    if (corner <= 2) crop.top = Math.max(0, Math.min(crop.bottom - min, y));
                    else crop.bottom = Math.min(bitmap.getHeight(), Math.max(crop.top + min, y));
                }
                invalidate();
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;
        private final Exception error;

        CropResult(Bitmap bitmap, Exception error) {
            this.bitmap = bitmap;
            this.error = error;
        }

        public Bitmap getBitmap() { return bitmap; }

        public Exception getError() { return error; }
    }
}
