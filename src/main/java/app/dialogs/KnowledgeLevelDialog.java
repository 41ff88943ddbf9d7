/*
 * Shows a read-only dialog for one knowledge level: its icon, a title formatted from the level,
 * its description and an OK button. The factory sets the loader's placeholder and fallback only
 * when the caller left them unset. The dialog registers itself as the image callback so the icon
 * background reflects the load result.
 */
package app.dialogs;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import app.cache.DateFormatter;
import app.dialog.CommonDialog;
import app.resources.ResIdsBlockE;
import app.resources.ResourceIds;

import com.quasatro.core.entities.KnowledgeLevel;

import utils.StringUtils;
import app.image.ImageLoader;

public class KnowledgeLevelDialog extends CommonDialog implements ImageLoader.ImageCallback {

    KnowledgeLevel level;

    public static KnowledgeLevelDialog newKnowledgeLevelDialog(FragmentActivity activity, final ImageLoader imageLoader, final KnowledgeLevel level) {
        KnowledgeLevelDialog dialog = new KnowledgeLevelDialog();
        dialog.level = level;
        dialog.setImageLoader(imageLoader);
        // Throws if imageLoader or level is null, since both are read without checks.
        if (imageLoader.getPlaceholder() == null)
            imageLoader.setPlaceholder(ResIdsBlockE.ic_knowledge_level);

        if (imageLoader.getFallback() == null)
            imageLoader.setFallback(ResIdsBlockE.ic_knowledge_level);
        if (StringUtils.isEmpty(level.getIconUri()))
            dialog.setIcon(ResIdsBlockE.ic_knowledge_level);
        else
            dialog.setIcon(dialog.level.getIconUri());
        dialog.setTitle(DateFormatter.formatTitle(activity, level));
        dialog.setMessage(level.getDescription());
        dialog.setImageCallback(dialog);
        dialog.setPositiveButtonText(activity.getString(ResourceIds.ok));
        dialog.showDialog(activity, "QDialog");
        return dialog;
    }

    @Override
    public boolean onError(ImageLoader.ImageHolder imageHolder, Throwable throwable) {
        return false;
    }

    @Override
    public boolean onStart(ImageLoader.ImageHolder imageHolder) {
        return false;
    }

    @Override
    public boolean onSuccess(ImageLoader.ImageHolder imageHolder, Bitmap bitmap) {
        imageHolder.view.setBackgroundResource(ResIdsBlockE.bg_icon_loaded);
        return false;
    }


    @Override
    public void onComplete(ImageLoader.ImageHolder imageHolder, boolean loaded) {
        // The loaded background applies only when loading succeeded and the key is not digits
        // only; for example, a key of "42" gets the default background.
        imageHolder.view.setBackgroundResource(loaded && !TextUtils.isDigitsOnly(imageHolder.key) ? ResIdsBlockE.bg_icon_loaded : ResIdsBlockE.bg_icon_default);
    }
}
