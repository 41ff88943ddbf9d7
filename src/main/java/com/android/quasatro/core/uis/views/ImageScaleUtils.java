package com.android.quasatro.core.uis.views;

import android.widget.ImageView;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.utils.Bundle;

/**
 * Shows an entity's image with the scale type stored in its extras ("quasatro_image_scale_type",
 * the name of an ImageView.ScaleType); without one, or with an unknown name, the default
 * FIT_CENTER.
 */
public final class ImageScaleUtils {

    public static final String EXTRA_SCALE_TYPE = "quasatro_image_scale_type";

    private ImageScaleUtils() {
    }

    public static ImageView.ScaleType getScaleType(Qcm.QcmEntity entity) {
        Bundle extras = entity != null ? entity.getExtras() : null;
        String name = extras != null ? extras.getString(EXTRA_SCALE_TYPE) : null;
        if (name != null) {
            try {
                return ImageView.ScaleType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // unknown name: the default
            }
        }
        return ImageView.ScaleType.FIT_CENTER;
    }

    public static void apply(ImageView imageView, Qcm.QcmEntity entity) {
        if (imageView != null)
            imageView.setScaleType(getScaleType(entity));
    }
}
