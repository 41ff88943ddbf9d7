/*
 * Shows an image in a ZoomImageView dialog. showImage shows the dialog, captures the display size
 * and after 200 ms posts a ZoomImageLoadTask that loads the image into the view. ZoomLoadCallback
 * then sizes the view and switches zoom and pan on or off.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.WindowManager;

import app.image.ImageLoader;

import app.widget.ZoomImageView;

public class ZoomCropDialog extends Dialog {
    ImageLoader imageLoader;
    ZoomImageView zoomView;

    private void initViews() {
        this.requestWindowFeature(1);
        this.zoomView = new ZoomImageView(this.getContext());
        this.zoomView.setPadding(4, 2, 4, 2);
        // The view stays 200 by 200 until ZoomLoadCallback sizes it from the bitmap.
        this.zoomView.setMinimumHeight(200);
        this.zoomView.setMinimumWidth(200);
        this.setContentView(this.zoomView);
    }

    public ZoomCropDialog(Context context) {
        super(context);
        initViews();
    }

    public static final ZoomCropDialog create(Context context, ImageLoader loader, String imagePath)
    {
        ZoomCropDialog dialog = new ZoomCropDialog(context);
        dialog.setImageLoader(loader);
        dialog.showImage(imagePath);
        return dialog;
    }

    public void setImageLoader(ImageLoader loader)
    {
        // A null loader is replaced by a new one, so the posted task finds a loader once this has
        // run. create calls this before showImage.
        if (loader == null)
            loader = new ImageLoader(this.getContext());
        this.imageLoader = loader;
    }

    public void showImage(String imagePath)
    {
        super.show();
        Display display = ((WindowManager)this.getContext().getSystemService("window")).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        (new Handler()).postDelayed(new ZoomImageLoadTask(this, imagePath, size), 200L);
    }
}
