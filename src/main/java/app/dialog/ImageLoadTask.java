/*
 * A Runnable that CropDialog posts with a delay. It loads the image at imagePath through the
 * dialog's loader and hands the result to LoadCallback.
 */
package app.dialog;

import android.graphics.Point;

class ImageLoadTask implements Runnable {
    final CropDialog cropDialog;
    final String imagePath;
    final Point size;

    ImageLoadTask(CropDialog dialog, String path, Point point) {
        this.cropDialog = dialog;
        this.imagePath = path;
        this.size = point;
    }

    @Override
    public void run() {
        this.cropDialog.imageLoader.load(this.imagePath, new LoadCallback(this));
    }
}
