/*
 * Receives the bitmap loaded for a CropDialog, puts it in the crop view and sizes the frame from
 * the display size that the task captured.
 */
package app.dialog;

import android.graphics.Bitmap;

import app.image.ImageLoader;

class LoadCallback implements ImageLoader.ImageCallback {
    final ImageLoadTask imageLoadTask;

    LoadCallback(ImageLoadTask task) {
        this.imageLoadTask = task;
    }

    @Override
    public boolean onStart(ImageLoader.ImageHolder imageHolder) {
        return false;
    }

    @Override
    public boolean onError(ImageLoader.ImageHolder imageHolder, Throwable error) {
        return false;
    }

    @Override
    public boolean onSuccess(ImageLoader.ImageHolder imageHolder, Bitmap bitmap) {
        this.imageLoadTask.cropDialog.cropView.setImageBitmap(bitmap);
        // Size the frame after the bitmap's proportions and the display size
        if (bitmap.getWidth() > bitmap.getHeight()) {
            // Landscape bitmaps take the display width and a proportional height. Others, squares
            // included, take the display height. For example, on a 1080x1920 display a 4000x3000
            // bitmap gives 1080 wide by 1080*3000/4000 = 810 high. A 3000x4000 bitmap gives 1920
            // high by 3000*1920/4000 = 1440 wide. Integer division truncates.
            this.imageLoadTask.cropDialog.frame.setMinimumHeight((this.imageLoadTask.size.x * bitmap.getHeight()) / bitmap.getWidth());
            this.imageLoadTask.cropDialog.frame.setMinimumWidth(this.imageLoadTask.size.x);
        } else {
            this.imageLoadTask.cropDialog.frame.setMinimumHeight(this.imageLoadTask.size.y);
            this.imageLoadTask.cropDialog.frame.setMinimumWidth((bitmap.getWidth() * this.imageLoadTask.size.y) / bitmap.getHeight());
        }
        return false;
    }

    @Override
    public void onComplete(ImageLoader.ImageHolder imageHolder, boolean enabled) {
    }
}
