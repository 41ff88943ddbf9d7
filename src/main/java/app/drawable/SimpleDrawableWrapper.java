/*
 * Concrete wrapper made through wrap, which returns null for a null drawable rather than letting
 * the constructor throw.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

final class SimpleDrawableWrapper extends DrawableWrapper {
    static Resource<Drawable> wrap(Drawable drawable) {
        return drawable != null ? new SimpleDrawableWrapper(drawable) : null;
    }

    private SimpleDrawableWrapper(Drawable drawable) {
        super(drawable);
    }

    @Override
    public int getSize() {
        // Estimates 4 bytes per pixel, so a 100x50 intrinsic size gives 20000. A size of -1 (no
        // intrinsic size) or 0 can make the product 4, zero or negative, and max keeps it at least
        // 1.
        return Math.max(1, this.drawable.getIntrinsicWidth() * this.drawable.getIntrinsicHeight() * 4);
    }

    @Override
    public void recycle() {
    }

    @Override
    public Class getResourceClass() {
        return this.drawable.getClass();
    }
}
