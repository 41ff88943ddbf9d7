/*
 * An ImageLoader callback that rescales the displayed bitmap to the view's width once loading
 * completes and forwards every event to an optional delegate. Without a delegate, the start,
 * success and error hooks return false.
 */
package app.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.image.ImageLoader;
import app.util.BitmapUtils;

public class ScaledBitmapListener implements ImageLoader.ImageCallback {
    ImageLoader.ImageCallback delegate;
    int fallbackWidth;

    public ScaledBitmapListener() {
        this(0, null);
    }

    public ScaledBitmapListener(int fallbackWidth) {
        this(fallbackWidth, null);
    }

    public ScaledBitmapListener(int fallbackWidth, ImageLoader.ImageCallback callback) {
        this.fallbackWidth = fallbackWidth;
        this.delegate = callback;
    }

    @Override
    public boolean onError(ImageLoader.ImageHolder request, Throwable error) {
        if (delegate != null)
            return delegate.onError(request, error);
        return false;
    }

    @Override
    public boolean onStart(ImageLoader.ImageHolder request) {
        if (delegate != null)
            return delegate.onStart(request);

        return false;
    }

    @Override
    public boolean onSuccess(ImageLoader.ImageHolder request, Bitmap bitmap) {
        if (delegate != null)
            return delegate.onSuccess(request, bitmap);
        return false;
    }

    @Override
    public void onComplete(ImageLoader.ImageHolder holder, boolean success) {
        if (holder.view != null) {
            int width = holder.view.getWidth();
            // An unmeasured view reports width 0, so the fallback is used: width 0 with a fallback
            // of 300 scales the bitmap to 300.
            if (width <= 0)
                width = fallbackWidth;
            // A drawable that is missing or is not a BitmapDrawable makes this throw; the error is
            // printed and the image is left as shown.
            try {
                Bitmap bitmap = ((BitmapDrawable) holder.view.getDrawable()).getBitmap();
                holder.view.setImageBitmap(BitmapUtils.scaleToWidth(bitmap, width));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The delegate's onComplete runs after scaling, whether or not scaling worked.
        if (delegate != null)
            delegate.onComplete(holder, success);
    }
}
