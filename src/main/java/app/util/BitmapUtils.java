package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmap conversions and shapes for icons and thumbnails.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** The drawable drawn into a bitmap of its intrinsic size (1x1 when it has none). */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Scaled, keeping its proportions, so that its larger side is size pixels. */
    public static Bitmap resize(Bitmap bitmap, int size) {
        if (bitmap == null || size <= 0)
            return bitmap;
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (Math.max(width, height) == size)
            return bitmap;
        float ratio = (float) size / Math.max(width, height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio)), true);
    }

    /** Scaled, keeping its proportions, to width pixels (unchanged for a width of 0 or less). */
    public static Bitmap scaleToWidth(Bitmap bitmap, int width) {
        if (bitmap == null || width <= 0 || bitmap.getWidth() == width)
            return bitmap;
        int height = Math.max(1, Math.round(bitmap.getHeight() * ((float) width / bitmap.getWidth())));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * A copy with its corners rounded by radius pixels; a radius of half the smaller side or more
     * gives a circle (or a pill).
     */
    public static Bitmap roundCorners(Bitmap bitmap, int radius) {
        if (bitmap == null)
            return null;
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        float r = Math.min(radius, Math.min(width, height) / 2f);
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, width, height), r, r, paint);
        return out;
    }
}
