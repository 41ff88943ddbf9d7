package media;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import app.dialog.CropDialog;
import app.image.ImageLoader;

/**
 * Replaces the icon image of a package by a cropped copy of it: the current icon is shown in a
 * crop dialog, and the cropped picture becomes the package's icon entry (stored with the next
 * save) and is shown in the target view.
 */
public class ImageReplacer {

    public interface Listener {
        /** The icon now is this entry, holding this picture. */
        boolean onImageReplaced(QPackage.Section.Entry entry, Bitmap bitmap);

        /** Nothing was replaced (the crop was dismissed or failed). */
        boolean onCancelled(QPackage.Section.Entry entry);
    }

    public static class Builder {
        ImageLoader sizeProvider;
        QcmFile.ResEditor resEditor;
        FragmentActivity activity;

        public Builder setSizeProvider(ImageLoader sizeProvider) {
            this.sizeProvider = sizeProvider;
            return this;
        }

        public Builder setResEditor(QcmFile.ResEditor resEditor) {
            this.resEditor = resEditor;
            return this;
        }

        public Builder setActivity(FragmentActivity activity) {
            this.activity = activity;
            return this;
        }

        public CropDialog start(final ImageView target, final Listener listener) {
            final QPackage.Section.Entry entry = resEditor.getImageResEntry();
            final boolean[] done = {false};
            CropDialog dialog = CropDialog.create(activity, sizeProvider, entry.getUriString(), (view, result) -> {
                done[0] = true;
                Bitmap bitmap = result != null ? result.getBitmap() : null;
                if (bitmap == null) {
                    listener.onCancelled(entry);
                    return;
                }
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    QPackage.Section.Entry replaced = resEditor.setIcon(new ByteArrayInputStream(out.toByteArray()), "icon_" + System.currentTimeMillis() + ".png");
                    if (target != null)
                        target.setImageBitmap(bitmap);
                    listener.onImageReplaced(replaced, bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onCancelled(entry);
                }
            });
            dialog.setOnDismissListener(d -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!done[0])
                    listener.onCancelled(entry);
            }, 1000));
            return dialog;
        }
    }
}
