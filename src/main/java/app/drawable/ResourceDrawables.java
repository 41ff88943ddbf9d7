package app.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

/**
 * Static helpers that load drawables and fall back to other loaders.
 */
public abstract class ResourceDrawables {

    /**
     * The same context serves for both resource lookup and loading. Any IllegalStateException from
     * the AppCompat loader is therefore always rethrown.
     */
    public static Drawable getDrawable(Context context, int id, Resources.Theme theme) {
        return loadDrawable(context, context, id, theme);
    }

    /**
     * Passes no theme. The framework fallback then uses xmlContext's own theme.
     */
    public static Drawable getDrawableWithContext(Context resourceContext, Context xmlContext, int id) {
        return loadDrawable(resourceContext, xmlContext, id, null);
    }

    /**
     * Tries the AppCompat loader first and falls back to the framework loader when
     * AppCompat is unavailable or cannot find the resource.
     */
    private static Drawable loadDrawable(
            Context resourceContext, Context xmlContext, int id, Resources.Theme theme) {
        // Order matters: the AppCompat loader runs first while enabled, and every other case ends
        // in the framework loader below.
        try {
            // Once this flag turns false, the AppCompat loader is skipped for the rest of the
            // process. Nothing sets it back to true.
            if (appCompatEnabled) {
                return loadAppCompatDrawable(xmlContext, id, theme);
            }
        } catch (NoClassDefFoundError e) {
            // AppCompat is not available; skip it from now on.
            appCompatEnabled = false;
        } catch (IllegalStateException e) {
            // Same package: the failure is not a cross-package case, so it propagates to the
            // caller.
            if (resourceContext.getPackageName().equals(xmlContext.getPackageName())) {
                throw e;
            } else { // The drawable comes from another package; load it without AppCompat.
                // The theme argument is not applied on this path.
                return ContextCompat.getDrawable(xmlContext, id);
            }
        } catch (Resources.NotFoundException e) {
            // Fall through to the framework loader.
        }

        // A null theme falls back to xmlContext's theme. This path runs when AppCompat is
        // disabled, was just found missing, or could not find the resource.
        return loadCompatDrawable(xmlContext, id, theme == null ? xmlContext.getTheme() : theme);
    }

    private static Drawable loadCompatDrawable(Context context, int id, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), id, theme);
    }

    /**
     * Only a non-null theme is wrapped around the context; otherwise the context is used
     * unchanged.
     */
    private static Drawable loadAppCompatDrawable(Context context, int iconId, Resources.Theme theme) {
        return androidx.appcompat.content.res.AppCompatResources.getDrawable(
                theme != null ? new ContextThemeWrapper(context, theme) : context, iconId);
    }
    /**
     * Volatile, so a change made on one thread is visible to loads on other threads.
     */
    private static volatile boolean appCompatEnabled = true;
}
