/*
 * A Runnable posted by ZoomCropDialog that loads the image at imagePath into the dialog's zoom
 * view. ZoomLoadCallback receives the load events.
 */
package app.dialog;

import android.graphics.Point;

class ZoomImageLoadTask implements Runnable {
    final ZoomCropDialog zoomDialog;
    final String imagePath;
    final Point size;

    ZoomImageLoadTask(ZoomCropDialog dialog, String path, Point point) {
        this.zoomDialog = dialog;
        this.imagePath = path;
        this.size = point;
    }

    @Override
    public void run() {
        this.zoomDialog.imageLoader.load(this.imagePath, this.zoomDialog.zoomView, new ZoomLoadCallback(this));
    }
}
