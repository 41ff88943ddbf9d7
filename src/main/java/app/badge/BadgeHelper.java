/*
 * Overlays a badge on an existing drawable by wrapping it in a LayerDrawable whose badge layer
 * carries a known id. A menu item icon or an image view drawable is replaced by the wrapped
 * result, and the badge is returned so the caller can update it. Attaching again to an already
 * wrapped drawable reuses the badge layer it finds instead of stacking another.
 */
package app.badge;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MenuItem;
import android.widget.ImageView;

public class BadgeHelper {


    public final AlphaDrawable badge;
    public final Drawable drawable;

    private BadgeHelper(Drawable d, AlphaDrawable badge) {
        this.drawable = d;
        this.badge = badge;
    }

    /**
     * Must run before the icon is needed with its badge, because the menu item's icon is replaced
     * by the layered drawable.
     */
    public static AlphaDrawable attachToMenuItem(MenuItem item, AlphaDrawable.Provider2 provider) {
        BadgeHelper helper = attach(item.getIcon(), provider);
        item.setIcon(helper.drawable);
        return helper.badge;
    }

    public static AlphaDrawable attachToImageView(ImageView imageView, AlphaDrawable.Provider2 provider) {
        BadgeHelper helper = attach(imageView.getDrawable(), provider);
        imageView.setImageDrawable(helper.drawable);
        return helper.badge;
    }

    public static BadgeHelper attach(Drawable drawable, AlphaDrawable.Provider2 provider) {

        // A plain drawable is wrapped with a new badge on top; the badge sits at index 1, which is
        // why that index gets the id.
        if (!(drawable instanceof LayerDrawable)) {
            //drawable not yet a badged drawable
            AlphaDrawable badge = provider.provide();
            LayerDrawable badgedDrawable = new LayerDrawable(new Drawable[]{drawable, badge});
            badgedDrawable.setId(1, BadgeIds.badgeId);

            return new BadgeHelper(badgedDrawable, badge);

        }

        LayerDrawable badged = (LayerDrawable) drawable;
        Drawable layer = badged.findDrawableByLayerId(BadgeIds.badgeId);

        if (layer == null) {

            //badged but no badge layer found, add a badge layer
            AlphaDrawable helperDrawable = provider.provide();
            // A LayerDrawable without the badge id keeps all its layers in order and gets the
            // badge appended last; with 2 existing layers the array has 3 slots and the id goes on
            // index 2.
            int currentLayerCount = badged.getNumberOfLayers();
            Drawable[] layers = new Drawable[currentLayerCount + 1];

            for (int i = 0; i < currentLayerCount; i++)
                layers[i] = badged.getDrawable(i);

            layers[currentLayerCount] = helperDrawable;
            LayerDrawable newBadgedDrawable = new LayerDrawable(layers);
            newBadgedDrawable.setId(currentLayerCount, BadgeIds.badgeId);

            return new BadgeHelper(newBadgedDrawable, helperDrawable);

        } else {

            //badged and with a badge layer
            try {
                // A layer already tagged with the id is reused, so repeated attach calls return
                // the same badge.
                return new BadgeHelper(badged, (AlphaDrawable) layer);
            } catch (ClassCastException ex) {
                // The message names the class of a freshly provided badge, so this path calls the
                // provider once just to read that name.
                throw new IllegalStateException("layer with id R.id.badger_drawable must be an instance of " + provider.provide().getClass().getSimpleName());
            }
        }
    }
}
