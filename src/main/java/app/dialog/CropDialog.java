/*
 * Shows an image in a crop view and hands the crop result to a listener. showImage shows the
 * dialog, reads the display size and, 200 ms later, runs an ImageLoadTask that loads the bitmap
 * through imageLoader. LoadCallback then puts the bitmap in cropView and sizes frame from the
 * display. The crop button starts an asynchronous crop and dismisses the dialog, and the result
 * reaches cropCallback through the crop view's completion listener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageView;

import app.res.DialogDefaults;
import app.res2.IdRes;
import resources.Strings;

import app.image.ImageLoader;

public class CropDialog extends Dialog {
    CropImageView cropView;
    CropCompleteListener cropCallback;
    ImageLoader imageLoader;
    View frame = this.findViewById(IdRes.cropFrame);

    private void initViews()
    {
        this.setContentView(DialogDefaults.cropDialog);
        this.cropView = this.findViewById(IdRes.cropImageView);
        this.frame = this.findViewById(IdRes.cropFrame);
        // The callback is cleared after its first delivery, so each setCropCallback gets at most
        // one result.
        this.cropView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                CropCompleteListener callback = CropDialog.this.cropCallback;
                if (callback != null) {
                    callback.onCropImageComplete(view, result);
                    CropDialog.this.cropCallback = null;
                }
            }
        });
        TextView cancel = this.findViewById(IdRes.cancelButton);
        cancel.setText(this.getContext().getString(Strings.cancel).toUpperCase());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CropDialog.this.dismiss();
            }
        });
        TextView cropButton = this.findViewById(IdRes.cropButton);
        cropButton.setText(this.getContext().getString(Strings.crop).toUpperCase());
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The crop runs asynchronously and the dialog is dismissed right after starting
                // it. The result comes through the completion listener set above.
                cropView.getCroppedImageAsync();
                CropDialog.this.dismiss();
            }
        });
        // The frame stays 200 by 200 until LoadCallback resizes it from the loaded bitmap.
        this.frame.setMinimumHeight(200);
        this.frame.setMinimumWidth(200);
    }

    public CropDialog(Context context) {
        super(context);
        initViews();
    }

    public static final CropDialog create(Context context, ImageLoader loader, String imagePath, CropCompleteListener listener)
    {
        CropDialog dialog = new CropDialog(context);
        dialog.setImageLoader(loader);
        dialog.setCropCallback(listener);
        dialog.showImage(imagePath);
        return dialog;
    }

    public void setCropCallback(CropCompleteListener callback)
    {
        this.cropCallback = callback;
    }

    public void setImageLoader(ImageLoader loader)
    {
        this.imageLoader = loader;
    }

    public void showImage(String imagePath)
    {
        super.show();
        // A loader is created here when none was set, so the posted ImageLoadTask finds one.
        if (this.imageLoader == null)
            this.imageLoader = new ImageLoader(this.getContext());
        Display display = ((WindowManager)this.getContext().getSystemService("window")).getDefaultDisplay();
        Point size = new Point();
        // The display size is captured now and handed to the task, and LoadCallback later scales
        // the frame to it.
        display.getSize(size);
        (new Handler()).postDelayed(new ImageLoadTask(this, imagePath, size), 200L);
    }

    public interface CropCompleteListener extends CropImageView.OnCropImageCompleteListener {
        @Override
        void onCropImageComplete(CropImageView view, CropImageView.CropResult result);
    }
}
