/*
 * Handles load events for a ZoomCropDialog. It sizes the zoom view from the bitmap and the
 * display, and switches zoom and pan on or off when loading completes.
 */
package app.dialog;

import android.graphics.Bitmap;

import app.image.ImageLoader;

import app.widget.ZoomImageView;

class ZoomLoadCallback implements ImageLoader.ImageCallback {
    final ZoomImageLoadTask zoomImageLoadTask;

    ZoomLoadCallback(ZoomImageLoadTask task) {
        this.zoomImageLoadTask = task;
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
        // Same rule as LoadCallback: a landscape bitmap takes the display width, and any other
        // takes the display height, with the other side scaled. For example, a 1080x1920 display
        // and a 3000x4000 bitmap give 1440 wide by 1920 high.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            this.zoomImageLoadTask.zoomDialog.zoomView.setMinimumHeight((bitmap.getHeight() * this.zoomImageLoadTask.size.x) / bitmap.getWidth());
            this.zoomImageLoadTask.zoomDialog.zoomView.setMinimumWidth(this.zoomImageLoadTask.size.x);
        } else {
            this.zoomImageLoadTask.zoomDialog.zoomView.setMinimumWidth((bitmap.getWidth() * this.zoomImageLoadTask.size.y) / bitmap.getHeight());
            this.zoomImageLoadTask.zoomDialog.zoomView.setMinimumHeight(this.zoomImageLoadTask.size.y);
        }
        return false;
    }

    @Override
    public void onComplete(ImageLoader.ImageHolder imageHolder, boolean enabled) {
        // The holder's view is cast to ZoomImageView. The load in ZoomImageLoadTask targets the
        // dialog's zoom view.
        ZoomImageView view = (ZoomImageView) imageHolder.view;
        view.setZoomable(enabled);
        view.setTranslatable(enabled);
    }
}
